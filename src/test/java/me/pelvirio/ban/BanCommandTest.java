/*
 * Drives /ban from the console and from players on the shared test server, and checks replies,
 * staff notifications, kick screens, history rows and zenith:ban proxy messages. Each test uses
 * its own name prefix and 10.61.x address block, and players join with only the permissions
 * listed. Bans take effect asynchronously, so BanTests helpers wait for the kick and the database
 * flag before history is read. Two tests change modules/ban.yml through BanTests.withConfig, which
 * reloads the plugin and restores the file afterwards.
 */
package me.pelvirio.ban;

import java.util.List;
import java.util.Map;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.HistoryEntry;

import org.junit.jupiter.api.Test;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static me.pelvirio.TestServer.awaitMessage;
import static me.pelvirio.TestServer.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BanCommandTest {

    private final StandInServer server = TestServer.get();

    @Test
    void consoleBansAnOnlinePlayerForATime() throws Exception {
        // The watcher holds the notification permission, so it receives the staff broadcast for
        // the ban.
        StandInPlayer watcher = join("BanT_Watcher", "10.61.0.1", "zenith.ban.notifications");
        StandInPlayer target = join("BanT_Timed", "10.61.0.2");

        String reply = server.console("ban BanT_Timed 2h Griefing the spawn");

        assertTrue(reply.contains("Successfully banned BanT_Timed! Reason: Griefing the spawn Duration: 2 hours"), reply);
        awaitMessage(watcher, "Console banned BanT_Timed (Griefing the spawn) Duration: 2 hours");
        // awaitBanned returns the active case, which the player's message and kick screen must
        // both quote.
        int caseId = BanTests.awaitBanned(target);
        awaitMessage(target, "You have been banned by Console! Reason: Griefing the spawn Duration: 2 hours Case ID: " + caseId);
        assertTrue(target.kickMessage().startsWith("You have been banned!\nReason: Griefing the spawn\nDuration: 2 hours\n"
                + "Banned by: Console\nTime: "), target.kickMessage());
        assertTrue(target.kickMessage().contains("\nCase ID: " + caseId + "\n"), target.kickMessage());
        HistoryEntry entry = BanTests.entry(caseId);
        assertEquals("BAN", entry.getPunishmentType());
        // 2 hours is stored as 7200 seconds.
        assertEquals(7200, entry.getDuration());
        assertTrue(entry.isActive());
        // expiry_time is pulled out of the JSON additional data with a regex; it must be the entry
        // timestamp plus 7,200,000 ms, within 5,000 ms.
        long expiry = Long.parseLong(entry.getAdditionalData().replaceAll(".*\"expiry_time\":(\\d+).*", "$1"));
        assertTrue(Math.abs(expiry - entry.getTimestamp() - 7_200_000) < 5_000, entry.getAdditionalData());
        // Exactly one zenith:ban message is sent, carrying the action, the target UUID and the
        // name.
        assertEquals(List.of(List.of("BanPlayer", target.getUniqueId().toString(), "BanT_Timed")), BanTests.proxyMessages(target));
    }

    @Test
    void staffBansPermanentlyAndOfflinePlayersByName() {
        // The moderator holds both zenith.ban.use and zenith.ban; compare BanT_Helper below, who
        // is refused duration bans.
        StandInPlayer staff = join("BanT_Mod", "10.61.1.1", "zenith.ban.use", "zenith.ban");
        StandInPlayer target = join("BanT_Perm", "10.61.1.2");
        // BanT_Away joins and then quits, so it has a database row but is offline and takes the
        // offline ban path.
        join("BanT_Away", "10.61.1.3");
        server.quit("BanT_Away");

        server.command("BanT_Mod", "/ban BanT_Perm permanent X-ray");
        awaitMessage(staff, "Successfully banned BanT_Perm! Reason: X-ray Duration: Permanent");
        HistoryEntry perm = BanTests.entry(BanTests.awaitBanned(target));
        // A permanent ban is stored with duration 0 and expiry_time 0.
        assertEquals(0, perm.getDuration());
        assertTrue(perm.getAdditionalData().contains("\"expiry_time\":0}"), perm.getAdditionalData());
        assertEquals(staff.getUniqueId(), perm.getStaffUuid());
        assertTrue(target.kickMessage().contains("\nDuration: Permanent\nBanned by: BanT_Mod\n"), target.kickMessage());

        server.command("BanT_Mod", "/ban BanT_Away 3d Spam bots");
        String reply = awaitMessage(staff, "Successfully banned offline player BanT_Away! Reason: Spam bots Duration: 3 days Case ID: ");
        // The offline reply ends with the case ID, which is parsed out of the message text.
        int caseId = Integer.parseInt(reply.replaceAll(".*Case ID: (\\d+).*", "$1"));
        // 3 days is 259200 seconds.
        assertEquals(259200, BanTests.entry(caseId).getDuration());
        // The offline player's flag is set asynchronously and its active case must be the case
        // from the reply.
        TestServer.await("BanT_Away flagged", () -> BanTests.player("BanT_Away").isBanned()
                && Integer.valueOf(caseId).equals(BanTests.player("BanT_Away").getActiveCase()));

        // BanT_Unknown never joined, so there is no row and the offline ban fails.
        server.command("BanT_Mod", "/ban BanT_Unknown 1d Spam");
        awaitMessage(staff, "Failed to ban offline player BanT_Unknown! Player not found in database.");
    }

    @Test
    void templateBansEscalateWithTheOffenceCount() {
        // The judge may use only the toxicity and cheating templates.
        StandInPlayer judge = join("BanT_Judge", "10.61.2.1", "zenith.ban.use",
                "zenith.ban.template.toxicity", "zenith.ban.template.cheating");
        StandInPlayer toxic = join("BanT_Toxic", "10.61.2.2");

        server.command("BanT_Judge", "/ban BanT_Toxic toxicity");
        awaitMessage(judge, "Successfully banned BanT_Toxic using template 'Toxicity'! Reason: Toxicity Duration: 1 day");
        // A first Toxicity offence gives 1 day, 86400 seconds.
        assertEquals(86400, BanTests.entry(BanTests.awaitBanned(toxic)).getDuration());
        // The first ban kicked the target, so after the unban the second ban takes the offline
        // path and escalates to a second offence of 1 week, 604800 seconds.
        server.console("unban BanT_Toxic");
        TestServer.await("BanT_Toxic unbanned", () -> !BanTests.player("BanT_Toxic").isBanned());
        server.command("BanT_Judge", "/ban BanT_Toxic toxicity");
        String second = awaitMessage(judge, "Successfully banned offline player BanT_Toxic using template 'Toxicity'! "
                + "Reason: Toxicity (2nd offense) Duration: 1 week Case ID: ");
        assertEquals(604800, BanTests.entry(Integer.parseInt(second.replaceAll(".*Case ID: (\\d+).*", "$1"))).getDuration());

        StandInPlayer first = join("BanT_CheatA", "10.61.2.3");
        // BanT_CheatB shares BanT_CheatA's address; although it has no earlier ban of its own, its
        // ban is reported as a 2nd offence with 1 month, 2592000 seconds.
        StandInPlayer alt = join("BanT_CheatB", "10.61.2.3");
        server.command("BanT_Judge", "/ban BanT_CheatA cheating");
        awaitMessage(judge, "Successfully banned BanT_CheatA using template 'Cheating'! Reason: Cheating Duration: 1 week");
        BanTests.awaitBanned(first);
        server.command("BanT_Judge", "/ban BanT_CheatB cheating");
        awaitMessage(judge, "Successfully banned BanT_CheatB using template 'Cheating'! Reason: Cheating (2nd offense) Duration: 1 month");
        assertEquals(2592000, BanTests.entry(BanTests.awaitBanned(alt)).getDuration());
    }

    @Test
    void refusesWithoutPermissionArgumentsOrABannableTarget() {
        StandInPlayer plain = join("BanT_Plain", "10.61.3.1");
        StandInPlayer sheriff = join("BanT_Sheriff", "10.61.3.2", "zenith.ban.use", "zenith.ban");
        StandInPlayer helper = join("BanT_Helper", "10.61.3.3", "zenith.ban.use", "zenith.ban.template.only");
        StandInPlayer guard = join("BanT_Guard", "10.61.3.4", "zenith.ban.bypass");

        server.command("BanT_Plain", "/ban BanT_Guard 1d Spam");
        awaitMessage(plain, "You don't have permission to use this command!");
        // With only a target, the reply shows both usage forms.
        server.command("BanT_Sheriff", "/ban BanT_Guard");
        awaitMessage(sheriff, "Usage: /ban <player> <duration> <reason> OR /ban <player> <template> [reason]");
        // A duration without a reason gets the duration-form usage.
        server.command("BanT_Sheriff", "/ban BanT_Guard 1d");
        awaitMessage(sheriff, "Usage: /ban <player> <duration> <reason>");
        server.command("BanT_Sheriff", "/ban BanT_Sheriff 1d Spam");
        awaitMessage(sheriff, "You cannot ban yourself!");
        server.command("BanT_Sheriff", "/ban BanT_Guard 1d Spam");
        awaitMessage(sheriff, "You cannot ban this player! They have ban bypass permission!");
        // "soon" is rejected with the list of accepted duration formats.
        server.command("BanT_Sheriff", "/ban BanT_Plain soon Spam");
        awaitMessage(sheriff, "Invalid duration format! Use formats like: 1d, 2h, 30m, 45s, permanent");
        // A holder of zenith.ban.template.only is refused a duration ban.
        server.command("BanT_Helper", "/ban BanT_Plain 1d Spam");
        awaitMessage(helper, "You can only use ban templates! Usage: /ban <player> <template> [reason]");
        // The helper holds no zenith.ban.template.toxicity permission, so the template ban is
        // refused too.
        server.command("BanT_Helper", "/ban BanT_Plain toxicity");
        awaitMessage(helper, "You don't have permission to use any ban templates!");
        // None of the refused commands wrote a history entry.
        assertEquals(List.of(), BanTests.history("BanT_Plain"));
        assertEquals(List.of(), BanTests.history("BanT_Guard"));

        // The console bans a player with the bypass permission that a staff member could not ban.
        assertTrue(server.console("ban BanT_Guard 1h Console ignores bypass").contains("Successfully banned BanT_Guard!"));
        BanTests.awaitBanned(guard);
    }

    @Test
    void networkWideOffSendsNoProxyMessage() throws Exception {
        // With network_wide.enabled set to false, the ban still kicks but sends no zenith:ban
        // message.
        BanTests.withConfig("modules/ban.yml", () -> {
            StandInPlayer target = join("BanT_Local", "10.61.4.1");
            server.console("ban BanT_Local 1h Local only");
            BanTests.awaitBanned(target);
            assertEquals(List.of(), BanTests.proxyMessages(target));
        }, "network_wide.enabled", false);
    }

    @Test
    void templateKeyWithACapitalIsFoundInLowerCase() throws Exception {
        // The config key is "Griefing" while the command uses "griefing"; escalation is off and
        // the only level is 3d, so the ban lasts 259200 seconds.
        BanTests.withConfig("modules/ban.yml", () -> {
            StandInPlayer target = join("BanT_Griefer", "10.61.5.1");
            String reply = server.console("ban BanT_Griefer griefing");
            assertTrue(reply.contains("Successfully banned BanT_Griefer using template 'Griefing'! Reason: Griefing Duration: 3 days"), reply);
            assertEquals(259200, BanTests.entry(BanTests.awaitBanned(target)).getDuration());
        }, "templates.configs.Griefing.escalation.enabled", false,
                "templates.configs.Griefing.durations", List.of(Map.of("level", 1, "duration", "3d")));
    }
}
