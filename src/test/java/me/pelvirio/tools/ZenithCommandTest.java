/*
 * Checks the /zenith root command: the help output filtered by permission, reloading config from
 * disk, and the database subcommands. Players get only the help sections that match their
 * permissions, while the console gets every section. Config edits made through
 * TestServer.setConfig only take effect after /zenith reload, and each edit is undone in a finally
 * block followed by another reload.
 */
package me.pelvirio.tools;

import java.util.List;

import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import me.pelvirio.database.DatabaseManager;
import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZenithCommandTest {

    private final StandInServer server = TestServer.get();

    private static boolean has(StandInPlayer player, String text) {
        return player.messages().stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void helpListsOnlyTheSectionsTheSenderMayUse() {
        StandInPlayer none = TestServer.join("ZenT_None", "10.1.0.1");
        StandInPlayer god = TestServer.join("ZenT_God", "10.1.0.2", "zenith.god", "zenith.vanish");
        // Headers of the four help sections; the first two tests check which of them appear.
        List<String> sections = List.of("Moderation Commands:", "Essentials Commands:", "Management Commands:", "Admin Commands:");

        server.command("ZenT_None", "/zenith");
        assertTrue(has(none, "Zenith-Mod v1.0.0 - Commands"));
        assertTrue(has(none, "Tip: Use /zenith help to see this help again"));
        // A player with no permissions still gets the help header and tip but no sections.
        assertTrue(sections.stream().noneMatch(s -> has(none, s)));

        server.command("ZenT_God", "/zenith help");
        // zenith.god unlocks the Essentials section, but only the lines for granted commands
        // appear, so /fly is missing; zenith.vanish unlocks the Management section with /vanish.
        assertTrue(has(god, "Essentials Commands:") && has(god, "/god [player]"));
        assertTrue(has(god, "Management Commands:") && has(god, "/vanish [player] (alias: /v)"));
        assertFalse(has(god, "/fly") || has(god, "Moderation Commands:") || has(god, "Admin Commands:"));
        // A player who gives an unknown subcommand gets no error line, only the help again, so the
        // header has now appeared twice.
        server.command("ZenT_God", "/zenith nonsense");
        assertFalse(has(god, "Unknown subcommand"));
        assertEquals(2, god.messages().stream().filter(m -> m.contains("- Commands")).count());

        // The console gets the unknown-subcommand error along with every section, including the
        // token and dcbot usage lines.
        String console = server.console("/zenith nonsense");
        assertTrue(console.contains("Unknown subcommand: nonsense"));
        assertTrue(sections.stream().allMatch(console::contains));
        assertTrue(console.contains("/token <generate|list|revoke|revoke-all> [options]"));
        assertTrue(console.contains("/dcbot <start|stop|restart|status|reload|register>"));
        server.quit("ZenT_None");
        server.quit("ZenT_God");
    }

    @Test
    void reloadRereadsTheModuleFilesAndNeedsPermission() {
        StandInPlayer staff = TestServer.join("ZenT_Reload", "10.2.0.1", "zenith.god");
        server.command("ZenT_Reload", "/zenith reload");
        server.command("ZenT_Reload", "/zenith database status");
        // zenith.god does not cover reload or database status, so each of the two commands
        // produces one denial message.
        assertEquals(2, staff.messages().stream().filter(m -> m.contains("You don't have permission to use this command!")).count());
        try {
            // A custom god message written to the module file must show up after reload; setting
            // it to null in finally removes the key again before reloading.
            TestServer.setConfig("modules/essentials.yml", "messages.staff.god_enabled_self", "Reloaded god line");
            String out = server.console("/zenith reload");
            assertTrue(out.contains("Reloading configuration..."));
            assertTrue(out.contains("Configuration reloaded successfully!"));
            server.command("ZenT_Reload", "/god");
            assertTrue(has(staff, "Reloaded god line"));
        } finally {
            TestServer.setConfig("modules/essentials.yml", "messages.staff.god_enabled_self", null);
            server.console("/zenith reload");
        }
        server.command("ZenT_Reload", "/god");
        server.quit("ZenT_Reload");
    }

    @Test
    void databaseStatusAndReconnectKeepTheData() {
        String status = server.console("/zenith database status");
        assertTrue(status.contains("Database Status: Connected"));
        // The status check expects an H2 database connection and a line starting with "Stats: ".
        assertTrue(status.contains("Type: H2"));
        assertTrue(status.contains("Stats: "));
        assertTrue(server.console("/zenith database").contains("Usage: /zenith database <reconnect|status|help>"));
        assertTrue(server.console("/zenith database help").contains("=== Database Commands ==="));
        assertTrue(server.console("/zenith database drop").contains("Unknown database action: drop"));

        // zenith.reload is enough to run the database subcommands as a player.
        StandInPlayer admin = TestServer.join("ZenT_Db", "10.3.0.1", "zenith.reload");
        server.command("ZenT_Db", "/zenith database reconnect");
        assertTrue(has(admin, "Reconnecting to database..."));
        // The "Reconnecting" line is checked at once, but the success line is awaited, because it
        // is not expected to be there right after the command returns.
        TestServer.awaitMessage(admin, "Database reconnected successfully!");
        DatabaseManager database = TestServer.plugin().getDatabaseManager();
        assertTrue(database.isConnected());
        // The player's record can still be read through the repository after the reconnect, so the
        // data survived it.
        assertNotNull(database.getPlayerRepository().getPlayerByUuid(admin.getUniqueId()).join());
        assertTrue(server.console("/zenith database status").contains("Database Status: Connected"));
        server.quit("ZenT_Db");
    }
}
