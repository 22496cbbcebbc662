package me.pelvirio.mute;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.PlayerData;
import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /mute (timed, permanent, template), /ipmute, /unmute. */
class MuteCommandTest {

    private final StandInServer server = TestServer.get();

    static PlayerData data(String name) {
        // join blocks until the repository returns the player's row.
        return TestServer.plugin().getDatabaseManager().getPlayerRepository().getPlayerByName(name).join();
    }

    static HistoryEntry entry(int caseId) {
        return TestServer.plugin().getDatabaseManager().getHistoryRepository().getHistoryEntryByCaseId(caseId).join();
    }

    static List<HistoryEntry> history(String name, String type) {
        return TestServer.plugin().getDatabaseManager().getHistoryRepository()
                .getPlayerHistory(StandInServer.uuidFor(name)).join().stream()
                .filter(e -> e.getPunishmentType().equals(type)).toList();
    }

    /** Waits until the player's muted flag is set and returns the active case. */
    static int awaitMuted(String name) {
        // The muted flag is written asynchronously, so the test polls for it and only then reads
        // the active case id.
        TestServer.await(name + " muted", () -> data(name).isMuted());
        return data(name).getActiveCase();
    }

    static int caseIdOf(String message) {
        // Takes the text after the last space, e.g. "... Case ID: 42" gives 42.
        return Integer.parseInt(message.substring(message.lastIndexOf(' ') + 1).trim());
    }

    static long expiry(HistoryEntry entry) {
        // Fails with the whole additional data in the message if expiry_time is missing.
        Matcher m = Pattern.compile("\"expiry_time\":(\\d+)").matcher(entry.getAdditionalData());
        assertTrue(m.find(), entry.getAdditionalData());
        return Long.parseLong(m.group(1));
    }

    @Test
    void timedMuteByStaffTellsTargetAndStaffAndStoresTheCase() {
        StandInPlayer staff = TestServer.join("MuteT_Staff1", null, "zenith.mute.use", "zenith.mute",
                "zenith.mute.notifications");
        StandInPlayer target = TestServer.join("MuteT_Target1", null);
        server.command("MuteT_Staff1", "/mute MuteT_Target1 1h Flooding the chat");
        int caseId = caseIdOf(TestServer.awaitMessage(staff,
                "Successfully muted MuteT_Target1! Reason: Flooding the chat Duration: 1 hour Case ID:"));
        TestServer.awaitMessage(staff, "MuteT_Staff1 muted MuteT_Target1 (Flooding the chat) Duration: 1 hour");
        TestServer.awaitMessage(target,
                "You have been MUTED by MuteT_Staff1! Reason: Flooding the chat Duration: 1 hour Case ID: " + caseId);
        assertEquals(caseId, awaitMuted("MuteT_Target1"));
        HistoryEntry mute = entry(caseId);
        assertEquals("MUTE", mute.getPunishmentType());
        assertEquals(3600, mute.getDuration());
        assertEquals("MuteT_Staff1", mute.getStaffName());
        // One hour ahead is 3,600,000 ms from now, with 60 s of slack for the time the command
        // took.
        assertEquals(System.currentTimeMillis() + 3_600_000, expiry(mute), 60_000);

        // A second mute of a muted player is refused and adds no MUTE case.
        server.command("MuteT_Staff1", "/mute MuteT_Target1 2h Again");
        TestServer.awaitMessage(staff, "Player MuteT_Target1 is already muted!");
        assertEquals(1, history("MuteT_Target1", "MUTE").size());
    }

    @Test
    void permanentMuteAndUnmuteOfAnOfflinePlayerFromTheConsole() {
        TestServer.join("MuteT_Off1", null);
        server.quit("MuteT_Off1");
        // A console mute of an offline player with "permanent" stores duration 0, expiry_time 0
        // and the staff name "Console".
        server.console("mute MuteT_Off1 permanent Being rude");
        TestServer.awaitConsole("Successfully muted offline player MuteT_Off1! Reason: Being rude Duration: Permanent Case ID:");
        HistoryEntry mute = entry(awaitMuted("MuteT_Off1"));
        assertEquals(0, mute.getDuration());
        assertEquals("Console", mute.getStaffName());
        assertEquals(0, expiry(mute));

        server.console("unmute MuteT_Off1 Served");
        TestServer.awaitConsole("Successfully unmuted offline player MuteT_Off1! Reason: Served Case ID:");
        TestServer.await("MuteT_Off1 unmuted", () -> !data("MuteT_Off1").isMuted());

        // For an unknown name, the mute refusal cannot tell "already muted" from "not found",
        // while unmute reports the missing player.
        server.console("mute MuteT_Nobody1 1h Nothing");
        TestServer.awaitConsole("Player MuteT_Nobody1 is already muted or not found in database!");
        server.console("unmute MuteT_Nobody1");
        TestServer.awaitConsole("Failed to unmute offline player MuteT_Nobody1! Player not found in database.");
    }

    @Test
    void templateMuteEscalatesWithEachEarlierMute() {
        StandInPlayer target = TestServer.join("MuteT_Tpl1", null);
        // The spam template gives 10 minutes (600 s) with reason Spam on a first offense.
        server.console("mute MuteT_Tpl1 spam");
        TestServer.awaitConsole("Successfully muted MuteT_Tpl1 using template 'Spam'! Reason: Spam Duration: 10 minutes");
        TestServer.awaitMessage(target, "Reason: Spam Duration: 10 minutes");
        assertEquals(600, entry(awaitMuted("MuteT_Tpl1")).getDuration());

        server.console("unmute MuteT_Tpl1");
        TestServer.await("MuteT_Tpl1 unmuted", () -> !data("MuteT_Tpl1").isMuted());
        // After an unmute, the same template counts the earlier mute: the reason gains "(2nd
        // offense)" and the duration rises to 3600 s.
        server.console("mute MuteT_Tpl1 spam");
        HistoryEntry second = entry(awaitMuted("MuteT_Tpl1"));
        assertEquals("Spam (2nd offense)", second.getReason());
        assertEquals(3600, second.getDuration());
        // A third template mute while the second is active is refused.
        server.console("mute MuteT_Tpl1 spam");
        TestServer.awaitConsole("Player MuteT_Tpl1 is already muted!");
    }

    @Test
    void muteRefusesWithoutPermissionForSelfBypassAndBadArguments() {
        StandInPlayer none = TestServer.join("MuteT_NoPerm", null);
        StandInPlayer staff = TestServer.join("MuteT_Staff2", null, "zenith.mute.use", "zenith.mute");
        StandInPlayer helper = TestServer.join("MuteT_Helper", null, "zenith.mute.use", "zenith.mute.template.only");
        TestServer.join("MuteT_Target2", null);
        TestServer.join("MuteT_Vip", null, "zenith.mute.bypass");

        // Each refusal below is checked by its message. After a few ticks, neither target is
        // muted.
        server.command("MuteT_NoPerm", "/mute MuteT_Target2 1h x");
        TestServer.awaitMessage(none, "You don't have permission to use this command!");
        // With only a player name the full usage is shown; with a duration but no reason, the
        // timed usage is shown.
        server.command("MuteT_Staff2", "/mute MuteT_Target2");
        TestServer.awaitMessage(staff, "Usage: /mute <player> <duration> <reason> OR /mute <player> <template> [reason]");
        server.command("MuteT_Staff2", "/mute MuteT_Target2 1h");
        TestServer.awaitMessage(staff, "Usage: /mute <player> <duration> <reason>");
        // "soon" is taken as a duration rather than a template name and rejected.
        server.command("MuteT_Staff2", "/mute MuteT_Target2 soon Spam");
        TestServer.awaitMessage(staff, "Invalid duration format!");
        server.command("MuteT_Staff2", "/mute MuteT_Staff2 1h Test");
        TestServer.awaitMessage(staff, "You cannot mute yourself!");
        server.command("MuteT_Staff2", "/mute MuteT_Vip 1h Test");
        TestServer.awaitMessage(staff, "You cannot mute this player! They have mute bypass permission!");
        // The helper may use templates only, and even so needs a permission for each template.
        server.command("MuteT_Helper", "/mute MuteT_Target2 1h Test");
        TestServer.awaitMessage(helper, "You can only use mute templates!");
        server.command("MuteT_Helper", "/mute MuteT_Target2 spam");
        TestServer.awaitMessage(helper, "You don't have permission to use template 'spam'!");

        // Five ticks give any queued work time to run before the test checks that nothing was
        // muted.
        server.waitTicks(5);
        assertFalse(data("MuteT_Target2").isMuted());
        assertFalse(data("MuteT_Vip").isMuted());
    }

    @Test
    void ipMuteBlocksEveryAccountOnTheAddress() {
        StandInPlayer staff = TestServer.join("MuteT_IpStaff", null, "zenith.mute.notifications");
        StandInPlayer first = TestServer.join("MuteT_IpA", "192.168.77.41");
        // Both accounts share one address, so the IP mute of the first also covers the second.
        StandInPlayer second = TestServer.join("MuteT_IpB", "192.168.77.41");
        server.command("MuteT_IpStaff", "/ipmute MuteT_IpA Alt spam");
        int caseId = caseIdOf(TestServer.awaitMessage(staff,
                "Successfully IP muted MuteT_IpA! Reason: Alt spam Duration: Permanent Case ID:"));
        TestServer.awaitMessage(staff, "MuteT_IpStaff IP muted MuteT_IpA for Permanent - Alt spam");
        TestServer.awaitMessage(first, "Your IP has been MUTED by MuteT_IpStaff! Reason: Alt spam Duration: Permanent Case ID: " + caseId);
        TestServer.await("MuteT_IpA IP-muted", () -> data("MuteT_IpA").isIpMuted());
        assertEquals("IP_MUTE", entry(caseId).getPunishmentType());
        // An IP mute given without a duration is permanent, stored as duration 0 and expiry_time
        // 0, and the case records the target's address.
        assertEquals(0, entry(caseId).getDuration());
        assertEquals(0, expiry(entry(caseId)));
        assertEquals("192.168.77.41", entry(caseId).getTargetIp());

        // The second account's chat is blocked and names the staff member and case of the first
        // account's IP mute.
        assertFalse(server.chat("MuteT_IpB", "is this thing on"));
        TestServer.awaitMessage(second, "Your IP is muted!");
        TestServer.awaitMessage(second, "Muted by: MuteT_IpStaff | Case ID: " + caseId);

        server.command("MuteT_IpStaff", "/ipmute MuteT_IpA Again");
        TestServer.awaitMessage(staff, "Player 'MuteT_IpA' is already IP muted!");
        server.command("MuteT_IpStaff", "/ipmute MuteT_Nobody2 Spam");
        TestServer.awaitMessage(staff, "Player 'MuteT_Nobody2' not found!");
        TestServer.join("MuteT_IpVip", null, "zenith.mute.bypass");
        server.command("MuteT_IpStaff", "/ipmute MuteT_IpVip Spam");
        TestServer.awaitMessage(staff, "You cannot mute MuteT_IpVip! They have mute bypass permission!");
        // Without a reason the command only prints its usage.
        server.command("MuteT_IpStaff", "/ipmute MuteT_IpA");
        TestServer.awaitMessage(staff, "Usage: /ipmute");

        // an IP mute of a banned player leaves the ban in force
        TestServer.join("MuteT_IpBanned", null);
        // The player goes offline, is banned for a day and then IP-muted from the console.
        server.quit("MuteT_IpBanned");
        server.console("ban MuteT_IpBanned 1d Griefing");
        TestServer.await("MuteT_IpBanned banned", () -> data("MuteT_IpBanned").isBanned());
        server.console("ipmute MuteT_IpBanned Spamming");
        TestServer.await("MuteT_IpBanned IP-muted", () -> data("MuteT_IpBanned").isIpMuted());
        assertTrue(data("MuteT_IpBanned").isBanned());
        assertNull(server.join("MuteT_IpBanned", null));
    }

    @Test
    void unmuteLiftsTheMuteAndLinksTheOriginalCase() {
        StandInPlayer staff = TestServer.join("MuteT_UnStaff", null, "zenith.unmute", "zenith.mute.notifications");
        StandInPlayer none = TestServer.join("MuteT_UnNoPerm", null);
        TestServer.join("MuteT_Un1", null);
        server.console("mute MuteT_Un1 1d Caps");
        int muteCase = awaitMuted("MuteT_Un1");
        // The console mute is in force before the unmute attempts below, so chat is blocked.
        assertFalse(server.chat("MuteT_Un1", "HELLO"));

        server.command("MuteT_UnNoPerm", "/unmute MuteT_Un1");
        TestServer.awaitMessage(none, "You don't have permission to use this command!");
        server.command("MuteT_UnStaff", "/unmute");
        TestServer.awaitMessage(staff, "Usage: /unmute <player> [reason]");

        // The unmute gets its own case id, taken from the staff message.
        server.command("MuteT_UnStaff", "/unmute MuteT_Un1 Appeal accepted");
        int caseId = caseIdOf(TestServer.awaitMessage(staff, "Successfully unmuted MuteT_Un1! Reason: Appeal accepted Case ID:"));
        TestServer.awaitMessage(staff, "MuteT_UnStaff unmuted MuteT_Un1 (Appeal accepted)");
        TestServer.await("MuteT_Un1 unmuted", () -> !data("MuteT_Un1").isMuted());
        HistoryEntry unmute = entry(caseId);
        assertEquals("UNMUTE", unmute.getPunishmentType());
        assertEquals("MuteT_UnStaff", unmute.getStaffName());
        // The UNMUTE case links back to the mute through original_case_id, and the mute case is
        // marked inactive.
        assertTrue(unmute.getAdditionalData().contains("\"original_case_id\":" + muteCase), unmute.getAdditionalData());
        assertFalse(entry(muteCase).isActive());
        assertTrue(server.chat("MuteT_Un1", "hello"));
    }
}
