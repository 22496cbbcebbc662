/*
 * Drives the kick, freeze and unfreeze commands through console and player input on the shared
 * test server, then checks what each side sees: the kick screen, chat lines, staff notifications,
 * console output and the stored history entries. Each test joins players under its own names and
 * addresses so entries and notifications from one test cannot satisfy another's checks. Kick
 * checks read the stored KICK entry first and build the expected notification text from its case
 * ID. Freeze checks use server.move, whose boolean result tells whether the player was allowed to
 * move, together with the active FREEZE punishment in the repository.
 */
package me.pelvirio.staff;

import java.util.UUID;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.repositories.HistoryRepository;

import org.junit.jupiter.api.Test;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KickFreezeTest {

    /**
     * One server instance from TestServer.get() serves all tests, so state such as a frozen player
     * or a stored history entry carries over unless a test undoes it.
     */
    private final StandInServer server = TestServer.get();
    /**
     * The history repository is reached through the plugin's database manager, so assertions read
     * what the commands actually stored, not what they printed.
     */
    private final HistoryRepository history = TestServer.plugin().getDatabaseManager().getHistoryRepository();

    /**
     * Blocks on the history future and returns the first entry of the given type, in the order
     * getPlayerHistory supplies them, or null when the player has none; the refusal test relies on
     * that null to prove no KICK was written.
     */
    private HistoryEntry latest(UUID id, String type) {
        return history.getPlayerHistory(id).join().stream()
                .filter(e -> e.getPunishmentType().equals(type)).findFirst().orElse(null);
    }

    @Test
    void consoleKickWritesCaseKicksWithScreenAndNotifiesStaff() {
        StandInPlayer staff = TestServer.join("KickT_Staff1", "10.161.1.1", "zenith.notifications.kick");
        StandInPlayer bystander = TestServer.join("KickT_Bystander1", "10.161.1.2");
        StandInPlayer target = TestServer.join("KickT_Target1", "10.161.1.3");

        server.console("kick KickT_Target1 griefing at spawn");

        // The kick is awaited, not asserted at once, because the checks below call contains on
        // kickMessage(), which would throw while it is still null.
        TestServer.await("KickT_Target1 kicked", () -> target.kickMessage() != null);
        TestServer.await("KickT_Target1 offline", () -> !target.isOnline());
        assertTrue(target.kickMessage().contains("Reason: griefing at spawn"), target.kickMessage());
        assertTrue(target.kickMessage().contains("Kicked by: Console"), target.kickMessage());
        assertTrue(target.messages().stream().anyMatch(m -> m.contains("You have been kicked by Console")));
        // The case ID exists only once the entry is stored, so this lookup has to come before the
        // two awaits that embed it in the expected staff and console text.
        HistoryEntry kick = latest(target.getUniqueId(), "KICK");
        assertNotNull(kick);
        assertEquals("griefing at spawn", kick.getReason());
        assertEquals("Console", kick.getStaffName());
        // The stored target IP is the address the target was joined with, 10.161.3.
        assertEquals("10.161.1.3", kick.getTargetIp());
        TestServer.awaitMessage(staff, "Console kicked KickT_Target1 (griefing at spawn) Case ID: " + kick.getCaseId());
        TestServer.awaitConsole("Successfully kicked KickT_Target1! Reason: griefing at spawn Case ID: " + kick.getCaseId());
        // The bystander lacks zenith.notifications.kick, so none of its messages may mention the
        // kick that the staff member was notified of.
        assertTrue(bystander.messages().stream().noneMatch(m -> m.contains("kicked KickT_Target1")));
    }

    @Test
    void playerKickChecksPermissionSelfBypassAndTarget() {
        StandInPlayer mod = TestServer.join("KickT_Mod2", "10.161.2.1");
        StandInPlayer target = TestServer.join("KickT_Target2", "10.161.2.2");
        StandInPlayer guarded = TestServer.join("KickT_Guarded2", "10.161.2.3", "zenith.kick.bypass");

        // The checks run in order: no permission first, then after the grant, missing arguments,
        // kicking oneself, a target with zenith.kick.bypass (refused even from console) and a name
        // nobody is using.
        server.command("KickT_Mod2", "/kick KickT_Target2");
        TestServer.awaitMessage(mod, "You don't have permission to use this command!");
        mod.grant("zenith.kick");
        server.command("KickT_Mod2", "/kick");
        TestServer.awaitMessage(mod, "Usage: /kick <player> [reason]");
        server.command("KickT_Mod2", "/kick KickT_Mod2 test");
        TestServer.awaitMessage(mod, "You cannot kick yourself!");
        server.command("KickT_Mod2", "/kick KickT_Guarded2 test");
        TestServer.awaitMessage(mod, "You cannot kick KickT_Guarded2! They have kick bypass permission!");
        server.console("kick KickT_Guarded2 test");
        TestServer.awaitConsole("You cannot kick KickT_Guarded2!");
        server.command("KickT_Mod2", "/kick KickT_Nobody2");
        TestServer.awaitMessage(mod, "Player 'KickT_Nobody2' not found or not online!");
        // None of the refused attempts may have removed anyone or written a KICK entry for the
        // protected player.
        assertTrue(target.isOnline());
        assertTrue(guarded.isOnline());
        assertNull(latest(guarded.getUniqueId(), "KICK"));

        // With no reason given, the default text "No reason provided" appears on the kick screen
        // and in the success message.
        server.command("KickT_Mod2", "/kick KickT_Target2");
        TestServer.await("KickT_Target2 kicked", () -> target.kickMessage() != null);
        assertTrue(target.kickMessage().contains("Reason: No reason provided"), target.kickMessage());
        assertTrue(target.kickMessage().contains("Kicked by: KickT_Mod2"), target.kickMessage());
        HistoryEntry kick = latest(target.getUniqueId(), "KICK");
        // A player-issued kick records the issuer's UUID, while the console kick above is recorded
        // under the staff name "Console".
        assertEquals(mod.getUniqueId(), kick.getStaffUuid());
        TestServer.awaitMessage(mod, "Successfully kicked KickT_Target2! Reason: No reason provided Case ID: " + kick.getCaseId());
    }

    @Test
    void frozenPlayerCannotMoveUntilUnfrozen() {
        StandInPlayer staff = TestServer.join("FrzT_Staff1", "10.161.3.1", "zenith.freeze", "zenith.freeze.notifications");
        StandInPlayer target = TestServer.join("FrzT_Target1", "10.161.3.2");
        // Movement succeeds before the freeze, so the false results later come from the freeze
        // alone.
        assertTrue(server.move("FrzT_Target1"));

        server.command("FrzT_Staff1", "/freeze FrzT_Target1 suspected xray");
        TestServer.awaitMessage(staff, "Successfully froze FrzT_Target1! Reason: suspected xray");
        TestServer.awaitMessage(staff, "FrzT_Staff1 froze FrzT_Target1 (suspected xray)");
        TestServer.awaitMessage(target, "You have been frozen by FrzT_Staff1! Reason: suspected xray");
        HistoryEntry freeze = history.getActivePunishment(target.getUniqueId(), "FREEZE").join();
        assertEquals("suspected xray", freeze.getReason());
        assertEquals(staff.getUniqueId(), freeze.getStaffUuid());

        // Two refused moves must leave X unchanged and produce the frozen warning only once, so a
        // second attempt in a row must not send it again.
        double x = target.getLocation().getX();
        assertFalse(server.move("FrzT_Target1"));
        assertFalse(server.move("FrzT_Target1"));
        assertEquals(x, target.getLocation().getX());
        assertEquals(1, target.messages().stream().filter(m -> m.contains("You are frozen and cannot move!")).count());
        // A second freeze with no reason is refused as already frozen, not stored as a new entry.
        server.command("FrzT_Staff1", "/freeze FrzT_Target1");
        TestServer.awaitMessage(staff, "Player FrzT_Target1 is already frozen!");

        server.command("FrzT_Staff1", "/unfreeze FrzT_Target1 cleared");
        TestServer.awaitMessage(staff, "Successfully unfroze FrzT_Target1! Reason: cleared");
        TestServer.awaitMessage(staff, "FrzT_Staff1 unfroze FrzT_Target1 (cleared)");
        TestServer.awaitMessage(target, "You have been unfrozen by FrzT_Staff1! Reason: cleared");
        // Unfreezing ends the active FREEZE entry, so the lookup returns null and movement is
        // allowed again.
        assertNull(history.getActivePunishment(target.getUniqueId(), "FREEZE").join());
        assertTrue(server.move("FrzT_Target1"));
        server.command("FrzT_Staff1", "/unfreeze FrzT_Target1");
        TestServer.awaitMessage(staff, "Player FrzT_Target1 is not frozen!");
    }

    @Test
    void freezeFromConsoleAndRefusals() {
        StandInPlayer target = TestServer.join("FrzT_Target2", "10.161.4.1");
        StandInPlayer user = TestServer.join("FrzT_User2", "10.161.4.2");
        // The finally block unfreezes FrzT_Target2 even if an assertion fails, so the frozen state
        // does not outlast this test on the shared server.
        try {
            server.console("freeze FrzT_Target2");
            TestServer.awaitConsole("Successfully froze FrzT_Target2! Reason: No reason provided");
            TestServer.awaitMessage(target, "You have been frozen by Console! Reason: No reason provided");
            assertFalse(server.move("FrzT_Target2"));

            server.command("FrzT_User2", "/unfreeze FrzT_Target2");
            TestServer.awaitMessage(user, "You don't have permission to use this command!");
            user.grant("zenith.freeze");
            server.command("FrzT_User2", "/freeze FrzT_User2");
            TestServer.awaitMessage(user, "You cannot freeze yourself!");
            server.command("FrzT_User2", "/freeze FrzT_Nobody2");
            TestServer.awaitMessage(user, "Player 'FrzT_Nobody2' not found or not online!");
            server.command("FrzT_User2", "/unfreeze");
            TestServer.awaitMessage(user, "Usage: /unfreeze <player> [reason]");
            // The refused commands must not have frozen the user, and the target stays frozen
            // throughout.
            assertTrue(server.move("FrzT_User2"));
            assertFalse(server.move("FrzT_Target2"));
        } finally {
            server.console("unfreeze FrzT_Target2");
        }
        // Waited for after the finally block, so the unfreeze is confirmed before the last move
        // check.
        TestServer.awaitConsole("Successfully unfroze FrzT_Target2!");
        assertTrue(server.move("FrzT_Target2"));
    }
}
