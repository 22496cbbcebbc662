/*
 * Checks the /dcbot command while the Discord bot module is off, and while it is on but no token
 * is configured. Turning the module on means writing enabled to discord-bot.yml and running
 * /zenith reload; the finally block restores both so later tests find the module off again. Each
 * subcommand's console reply is asserted, and the no-token warning count shows that a restart
 * really tried to connect.
 */
package me.pelvirio.tools;

import java.util.List;

import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscordBotCommandTest {

    private static final String NO_TOKEN = "Discord Bot token not configured!";

    private final StandInServer server = TestServer.get();

    /**
     * Counts console lines containing the no-token warning; the restart check compares this count
     * before and after.
     */
    private long noTokenWarnings() {
        return server.consoleLines().stream().filter(l -> l.contains(NO_TOKEN)).count();
    }

    @Test
    void dcbotWithTheBotOffSaysTheModuleIsDisabled() {
        StandInPlayer plain = TestServer.join("DcbT_Plain", "10.45.0.1");
        server.command("DcbT_Plain", "/dcbot status");
        // Comparing the whole list proves that the permission refusal was the only message sent.
        assertEquals(List.of("You don't have permission to use this command!"), plain.messages());
        for (String sub : List.of("status", "start", "stop", "restart", "reload", "register")) {
            assertTrue(server.console("/dcbot " + sub).contains("Discord Bot module is disabled!"), sub);
        }
        server.quit("DcbT_Plain");
    }

    @Test
    void dcbotWithoutATokenAnswersEachSubcommandAndNeverConnects() {
        try {
            TestServer.setConfig("modules/discord/discord-bot.yml", "enabled", true);
            String reload = server.console("/zenith reload");
            assertTrue(reload.contains("Discord Bot module enabled, starting bot..."));
            assertTrue(reload.contains("Failed to start Discord Bot! Check console for errors."));
            assertTrue(reload.contains("Configuration reloaded successfully!"));

            assertTrue(server.console("/dcbot status").contains("Discord Bot Status: Offline"));
            String start = server.console("/dcbot start");
            assertTrue(start.contains("Starting Discord Bot..."));
            assertTrue(start.contains(NO_TOKEN));
            assertTrue(start.contains("Failed to start Discord Bot! Check console for errors."));
            assertTrue(server.console("/dcbot stop").contains("Discord Bot is not running!"));
            assertTrue(server.console("/dcbot register").contains("Discord Bot is not running!"));
            assertTrue(server.console("/dcbot reload").contains("Discord Bot configuration reloaded!"));
            assertTrue(server.console("/dcbot").contains("Discord Bot Commands:"));

            // The count is taken before the restart; a rise afterwards shows the restarted bot
            // tried to start again and met the missing token, while the check below confirms it
            // never connected.
            long warnings = noTokenWarnings();
            assertTrue(server.console("/dcbot restart").contains("Discord Bot restart initiated with fresh configuration!"));
            TestServer.await("the restart to try connecting again", () -> noTokenWarnings() > warnings);
            assertFalse(TestServer.plugin().getDiscordBot().isConnected());
        } finally {
            TestServer.setConfig("modules/discord/discord-bot.yml", "enabled", false);
            server.console("/zenith reload");
        }
        // After the reload in finally, the module is reported disabled again.
        assertTrue(server.console("/dcbot start").contains("Discord Bot module is disabled!"));
    }
}
