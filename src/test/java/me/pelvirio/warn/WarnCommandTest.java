/*
 * Runs /warn end to end on the shared test server. Each test joins its own uniquely named staff
 * and targets, so warnings and history never mix between tests. A test issues commands as a player
 * and waits for the chat replies. It then reads the results straight from the plugin's warn
 * manager, player repository and history repository, blocking on their futures. Escalation runs a
 * few ticks after the warn reply, so escalation tests go through warn(), which waits past that
 * delay before the next step.
 */
package me.pelvirio.warn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.models.WarnData;
import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /warn with a template, a free reason or list; escalation by warn count to a kick, mute or ban. */
class WarnCommandTest {

    /**
     * TestServer.get starts the server once per JVM, so every test class shares it and its
     * database; only the distinct player names keep the tests apart.
     */
    private final StandInServer server = TestServer.get();

    /**
     * Blocks on the asynchronous lookup. Callers take element 0 only where the player has exactly
     * one warning.
     */
    private static List<WarnData> warnings(String name) {
        return TestServer.plugin().getWarnManager().getPlayerWarnings(name).join();
    }

    private static PlayerData data(String name) {
        return TestServer.plugin().getDatabaseManager().getPlayerRepository().getPlayerByName(name).join();
    }

    /**
     * Takes the first entry of the type in the order the repository returns them, and orElseThrow
     * fails the test when there is none. Types are compared case-sensitively: "WARN", "MUTE",
     * "BAN".
     */
    private static HistoryEntry latest(String name, String type) {
        return TestServer.plugin().getDatabaseManager().getHistoryRepository()
                .getPlayerHistory(StandInServer.uuidFor(name)).join().stream()
                .filter(e -> e.getPunishmentType().equals(type)).findFirst().orElseThrow();
    }

    /** Runs the warn and waits past its reply and the escalation check scheduled 5 ticks after it. */
    private void warn(StandInPlayer staff, String line) {
        // Clearing first means awaitMessage can only match this warn's reply, not a "has been
        // warned" line left by an earlier warn.
        staff.clearMessages();
        server.command(staff.getName(), line);
        TestServer.awaitMessage(staff, "has been warned");
        // Ten ticks is twice the five-tick escalation delay, so the check has run before the next
        // warn or assertion.
        server.waitTicks(10);
    }

    @Test
    void templateWarnTellsTargetAndStaffAndStoresIt() {
        StandInPlayer staff = TestServer.join("WarnT_Staff1", null, "zenith.warn.use",
                "zenith.warn.template.language", "zenith.warn.notifications");
        StandInPlayer target = TestServer.join("WarnT_Tpl1", null);
        server.command("WarnT_Staff1", "/warn WarnT_Tpl1 language");
        TestServer.awaitMessage(staff, "Player WarnT_Tpl1 has been warned with template: language");
        TestServer.awaitMessage(staff, "WarnT_Staff1 warned WarnT_Tpl1 using template 'language' (Inappropriate language)");
        TestServer.awaitMessage(target, "[WARN] You have been warned: Inappropriate language");
        WarnData warn = warnings("WarnT_Tpl1").get(0);
        assertEquals(StandInServer.uuidFor("WarnT_Tpl1"), warn.getPlayerUuid());
        assertEquals("Inappropriate language", warn.getReason());
        assertEquals("WarnT_Staff1", warn.getStaffName());
        // Records how the warn was given: "template:" plus the template name here, and "manual"
        // for a free reason.
        assertEquals("template:language", warn.getAdditionalData());
        assertEquals("Inappropriate language", latest("WarnT_Tpl1", "WARN").getReason());
    }

    @Test
    void manualWarnIsStoredAndListed() {
        StandInPlayer staff = TestServer.join("WarnT_Staff2", null, "zenith.warn.use", "zenith.warn.manual",
                "zenith.warn.list", "zenith.warn.notifications");
        StandInPlayer target = TestServer.join("WarnT_Man1", null);
        server.command("WarnT_Staff2", "/warn WarnT_Man1 Stop spamming please");
        TestServer.awaitMessage(staff, "Player WarnT_Man1 has been warned: Stop spamming please");
        TestServer.awaitMessage(staff, "WarnT_Staff2 warned WarnT_Man1 (Stop spamming please)");
        TestServer.awaitMessage(target, "[WARN] You have been warned: Stop spamming please");
        WarnData warn = warnings("WarnT_Man1").get(0);
        assertEquals("manual", warn.getAdditionalData());
        assertEquals("Stop spamming please", latest("WarnT_Man1", "WARN").getReason());

        server.command("WarnT_Staff2", "/warn WarnT_Man1 list");
        TestServer.awaitMessage(staff, "Warnings for WarnT_Man1:");
        // Rebuilds the expected line from the stored case id and timestamp, formatted to the
        // minute.
        TestServer.awaitMessage(staff, "#" + warn.getCaseId() + " - Stop spamming please ("
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(warn.getTimestamp())) + ") by WarnT_Staff2");
        // A player with no warnings gets a plain reply instead of an empty list header.
        server.command("WarnT_Staff2", "/warn WarnT_Nobody1 list");
        TestServer.awaitMessage(staff, "No warnings found for WarnT_Nobody1");
    }

    @Test
    void warnRefusesWithoutPermissionAndArguments() {
        StandInPlayer none = TestServer.join("WarnT_NoPerm", null);
        StandInPlayer limited = TestServer.join("WarnT_Limited", null, "zenith.warn.use");
        TestServer.join("WarnT_Target3", null);
        server.command("WarnT_NoPerm", "/warn WarnT_Target3 spam");
        TestServer.awaitMessage(none, "You don't have permission to warn players!");
        // With only a target and no reason or template, the command answers with its usage help.
        server.command("WarnT_Limited", "/warn WarnT_Target3");
        TestServer.awaitMessage(limited, "Warning Commands:");
        TestServer.awaitMessage(limited, "/warn <player> <template> - Warn player with template");
        // "spam" names a template, so it is checked against the template permission. "being rude"
        // below is a free reason, so it needs the manual permission instead.
        server.command("WarnT_Limited", "/warn WarnT_Target3 spam");
        TestServer.awaitMessage(limited, "You don't have permission to use warning templates!");
        server.command("WarnT_Limited", "/warn WarnT_Target3 being rude");
        TestServer.awaitMessage(limited, "You don't have permission to issue manual warnings!");
        // Cleared so that only the reply to the list command is examined.
        limited.clearMessages();
        server.command("WarnT_Limited", "/warn WarnT_Target3 list");
        TestServer.awaitMessage(limited, "You don't have permission to warn players!");
        // Gives any late write time to land before asserting that none of the refused commands
        // stored a warning.
        server.waitTicks(5);
        assertEquals(List.of(), warnings("WarnT_Target3"));
    }

    @Test
    void templateWarnsEscalateToKickThenMuteThenBan() {
        StandInPlayer staff = TestServer.join("WarnT_EscStaff", null, "zenith.warn.use",
                "zenith.warn.template.spam", "zenith.warn.escalation.notifications");
        StandInPlayer target = TestServer.join("WarnT_Esc1", null);
        // Traced levels: the first spam warn does nothing, the second kicks, the third mutes for
        // 3600 s, the fourth does nothing, and the fifth bans for 86400 s.
        warn(staff, "/warn WarnT_Esc1 spam");
        assertNull(target.kickMessage());
        warn(staff, "/warn WarnT_Esc1 spam");
        TestServer.await("kick at 2 warns", () -> target.kickMessage() != null);
        assertTrue(target.kickMessage().startsWith("You have been kicked!\nReason: Repeated spam"), target.kickMessage());
        TestServer.awaitMessage(staff, "WarnT_Esc1 has been kick due to spam warnings (Level 2): Repeated spam");

        // The kicked player joins again, so the later mute and ban act on an online player while
        // the earlier warnings still count.
        StandInPlayer back = TestServer.join("WarnT_Esc1", null);
        warn(staff, "/warn WarnT_Esc1 spam");
        TestServer.await("mute at 3 warns", () -> data("WarnT_Esc1").isMuted());
        HistoryEntry mute = latest("WarnT_Esc1", "MUTE");
        assertEquals(3600, mute.getDuration());
        assertEquals("Repeated spam", mute.getReason());

        warn(staff, "/warn WarnT_Esc1 spam");
        // At four warnings no level applies, so the player stays connected.
        assertNull(back.kickMessage());
        warn(staff, "/warn WarnT_Esc1 spam");
        TestServer.await("ban at 5 warns", () -> back.kickMessage() != null);
        assertTrue(back.kickMessage().startsWith("You have been banned!\nReason: Repeated spam"), back.kickMessage());
        TestServer.await("banned flag", () -> data("WarnT_Esc1").isBanned());
        HistoryEntry ban = latest("WarnT_Esc1", "BAN");
        assertEquals(86400, ban.getDuration());
        // the mute is lifted first, and the ban keeps its case
        assertFalse(data("WarnT_Esc1").isMuted());
        // The player's active case must point at the ban's case rather than the lifted mute's.
        assertEquals(ban.getCaseId(), data("WarnT_Esc1").getActiveCase());
    }

    @Test
    void templateWarnsOfAnOfflinePlayerMuteButDoNotKick() {
        StandInPlayer staff = TestServer.join("WarnT_OffStaff", null, "zenith.warn.use",
                "zenith.warn.template.spam", "zenith.warn.escalation.notifications");
        TestServer.join("WarnT_Off1", null);
        // Leaving before the warns means the level-2 kick has no one to act on and sends no
        // escalation notice. The level-3 mute is still stored.
        server.quit("WarnT_Off1");
        warn(staff, "/warn WarnT_Off1 spam");
        warn(staff, "/warn WarnT_Off1 spam");
        // An extra wait before asserting that something did not happen, so a late notice would
        // still be caught.
        server.waitTicks(5);
        assertFalse(staff.messages().stream().anyMatch(m -> m.contains("[ESCALATION]")), staff.messages().toString());
        warn(staff, "/warn WarnT_Off1 spam");
        TestServer.await("mute at 3 warns", () -> data("WarnT_Off1").isMuted());
        assertEquals(3600, latest("WarnT_Off1", "MUTE").getDuration());
        TestServer.awaitMessage(staff, "WarnT_Off1 has been mute due to spam warnings (Level 3): Repeated spam");
    }

    @Test
    void manualWarnsReachingMaxWarningsBanThroughTheConsoleBanCommand() throws Exception {
        // The file is saved before editing and written back in finally, so later tests in this JVM
        // see the original settings even when an assertion fails.
        Path file = TestServer.dataFolder().toPath().resolve("modules/warn.yml");
        String saved = Files.readString(file);
        try {
            // With max_warnings 2, the second manual warn triggers the global escalation: a ban of
            // "1d", stored as 86400 seconds.
            TestServer.setConfig("modules/warn.yml", "settings.max_warnings", 2,
                    "settings.escalation.action", "ban", "settings.escalation.duration", "1d");
            StandInPlayer staff = TestServer.join("WarnT_GlobStaff", null, "zenith.warn.use", "zenith.warn.manual");
            StandInPlayer target = TestServer.join("WarnT_Glob1", null);
            warn(staff, "/warn WarnT_Glob1 Rude language");
            assertNull(target.kickMessage());
            warn(staff, "/warn WarnT_Glob1 Rude language again");
            TestServer.await("ban at max_warnings", () -> target.kickMessage() != null);
            // The reason is the global "Repeated warnings" rather than a template's text, since no
            // template was used.
            assertTrue(target.kickMessage().startsWith("You have been banned!\nReason: Repeated warnings"), target.kickMessage());
            TestServer.await("banned flag", () -> data("WarnT_Glob1").isBanned());
            assertEquals(86400, latest("WarnT_Glob1", "BAN").getDuration());
        } finally {
            Files.writeString(file, saved);
        }
    }
}
