/*
 * Exercises unban. A staff player lifts a console ban, and the test checks both messages, the
 * lifted case and the UNBAN history entry that points back to the ban. A second test walks the
 * refusal paths, including the one turned on by the require_reason setting.
 */
package me.pelvirio.ban;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.HistoryEntry;

import org.junit.jupiter.api.Test;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static me.pelvirio.TestServer.awaitMessage;
import static me.pelvirio.TestServer.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UnbanTest {

    private final StandInServer server = TestServer.get();

    @Test
    void unbanLiftsTheBanAndRecordsIt() {
        // The mod holds zenith.unban.notifications as well as zenith.unban, so it receives both
        // the success reply and the broadcast line.
        StandInPlayer staff = join("UnbanT_Mod", "10.63.0.1", "zenith.unban", "zenith.unban.notifications");
        StandInPlayer target = join("UnbanT_Target", "10.63.0.2");
        server.console("ban UnbanT_Target 1d Spam");
        int caseId = BanTests.awaitBanned(target);

        server.command("UnbanT_Mod", "/unban UnbanT_Target Appeal accepted");

        awaitMessage(staff, "Successfully unbanned UnbanT_Target! Reason: Appeal accepted");
        awaitMessage(staff, "UnbanT_Mod unbanned UnbanT_Target (Appeal accepted)");
        BanTests.awaitLifted("UnbanT_Target", caseId);
        HistoryEntry unban = BanTests.history("UnbanT_Target").stream()
                .filter(e -> e.getPunishmentType().equals("UNBAN")).findFirst().orElseThrow();
        assertEquals("Appeal accepted", unban.getReason());
        assertEquals(staff.getUniqueId(), unban.getStaffUuid());
        // additionalData is JSON text; the check looks for the original_case_id key set to the
        // ban's case id.
        assertTrue(unban.getAdditionalData().contains("\"original_case_id\":" + caseId), unban.getAdditionalData());
        join("UnbanT_Target", "10.63.0.2");
    }

    @Test
    void refusesWithoutPermissionArgumentsOrABannedTarget() throws Exception {
        StandInPlayer staff = join("UnbanT_Admin", "10.63.1.1", "zenith.unban");
        StandInPlayer plain = join("UnbanT_Plain", "10.63.1.2");
        // Joining then quitting leaves UnbanT_Clean known to the server but offline and never
        // banned, unlike UnbanT_Stranger, who never joined.
        join("UnbanT_Clean", "10.63.1.3");
        server.quit("UnbanT_Clean");

        server.command("UnbanT_Plain", "/unban UnbanT_Admin");
        awaitMessage(plain, "You don't have permission to use this command!");
        server.command("UnbanT_Admin", "/unban");
        awaitMessage(staff, "Usage: /unban <player> [reason]");
        server.command("UnbanT_Admin", "/unban UnbanT_Stranger");
        awaitMessage(staff, "Player 'UnbanT_Stranger' has never joined this server!");
        server.command("UnbanT_Admin", "/unban UnbanT_Clean");
        awaitMessage(staff, "Player 'UnbanT_Clean' is not banned!");

        // With require_reason on, unbanning the unbanned UnbanT_Clean without a reason gets the
        // reason message rather than "is not banned", so the reason check comes before the ban
        // check; withConfig applies the setting only for the block.
        BanTests.withConfig("config.yml", () -> {
            server.command("UnbanT_Admin", "/unban UnbanT_Clean");
            awaitMessage(staff, "Reason is required for unbanning! Usage: /unban <player> <reason>");
        }, "modules.ban.unban.require_reason", true);
        // None of the refused commands may write history for UnbanT_Clean.
        assertEquals(0, BanTests.history("UnbanT_Clean").size());
    }
}
