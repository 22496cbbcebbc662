/*
 * Drives the ipban command end to end on the test server. A console IP ban of an online player is
 * checked through its console reply, the notice to a watching staff member, the kick screen, the
 * stored history, the proxy message and the refusal of a second account on the same address. The
 * ban is then lifted with unban. A second test sends commands that each fail one check and
 * confirms that none of them records anything.
 */
package me.pelvirio.ban;

import java.util.List;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.HistoryEntry;

import org.junit.jupiter.api.Test;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static me.pelvirio.TestServer.awaitMessage;
import static me.pelvirio.TestServer.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IpBanTest {

    private final StandInServer server = TestServer.get();

    @Test
    void ipBanRefusesEveryAccountOnTheAddressUntilUnbanned() throws Exception {
        // The watcher holds only zenith.ban.notifications, so the line it gets comes from the
        // broadcast, not from running the command.
        StandInPlayer watcher = join("IpBanT_Watcher", "10.62.0.1", "zenith.ban.notifications");
        StandInPlayer target = join("IpBanT_Main", "10.62.0.2");

        server.console("ipban IpBanT_Main 1d Ban evasion");

        // awaitBanned yields the case id that the console reply, the broadcast, the kick screen
        // and the refusal screen must all carry.
        int caseId = BanTests.awaitBanned(target);
        TestServer.awaitConsole("Successfully IP banned IpBanT_Main! Reason: Ban evasion Duration: 1 day Case ID: " + caseId);
        awaitMessage(watcher, "Console IP banned IpBanT_Main (Ban evasion) Duration: 1 day Case ID: " + caseId);
        assertTrue(BanTests.player("IpBanT_Main").isIpBanned());
        assertTrue(target.kickMessage().startsWith("Your IP has been banned!\nReason: Ban evasion\nDuration: 1 day\n"
                + "IP Banned by: Console\n"), target.kickMessage());
        HistoryEntry entry = BanTests.entry(caseId);
        assertEquals("IP_BAN", entry.getPunishmentType());
        assertEquals("10.62.0.2", entry.getTargetIp());
        // Exactly one proxy message is expected: BanIP with the target's UUID and name.
        assertEquals(List.of(List.of("BanIP", target.getUniqueId().toString(), "IpBanT_Main")), BanTests.proxyMessages(target));

        // A null from server.join means the login was refused; IpBanT_Alt is a new account on the
        // banned address, so only the IP ban can refuse it.
        assertNull(server.join("IpBanT_Alt", "10.62.0.2"));
        String screen = server.refusal("IpBanT_Alt");
        // The refusal shows time left, not the ban length: 1 day less the seconds already elapsed
        // is shown as 23 hours, 59 minutes.
        assertTrue(screen.startsWith("Your IP has been banned!\nReason: Ban evasion\nDuration: 23 hours, 59 minutes\n"
                + "IP Banned by: Console\nTime: "), screen);
        assertTrue(screen.endsWith("\nCase ID: " + caseId + "\nAppeal at: your-server.com/appeal"), screen);

        server.console("unban IpBanT_Main Appeal accepted");
        BanTests.awaitLifted("IpBanT_Main", caseId);
        // Both accounts on the address join again once the case is lifted.
        join("IpBanT_Alt", "10.62.0.2");
        join("IpBanT_Main", "10.62.0.2");
    }

    @Test
    void refusesWithoutPermissionArgumentsOrAnOnlineTarget() {
        StandInPlayer mod = join("IpBanT_Mod", "10.62.1.1", "zenith.ipban");
        StandInPlayer plain = join("IpBanT_Plain", "10.62.1.2");

        // Each command fails one check: no permission, a missing reason, an offline name, a
        // self-ban, then an unparsable duration.
        server.command("IpBanT_Plain", "/ipban IpBanT_Mod 1d Spam");
        awaitMessage(plain, "You don't have permission to use this command!");
        server.command("IpBanT_Mod", "/ipban IpBanT_Plain 1d");
        awaitMessage(mod, "Usage: /ipban <player> <duration> <reason>");
        server.command("IpBanT_Mod", "/ipban IpBanT_Gone 1d Spam");
        awaitMessage(mod, "Player 'IpBanT_Gone' not found or not online!");
        server.command("IpBanT_Mod", "/ipban IpBanT_Mod 1d Spam");
        awaitMessage(mod, "You cannot ban yourself!");
        server.command("IpBanT_Mod", "/ipban IpBanT_Plain later Spam");
        awaitMessage(mod, "Invalid duration format! Use: 1d, 2h, 30m, 45s or permanent");
        assertFalse(BanTests.player("IpBanT_Plain").isIpBanned());
        assertEquals(List.of(), BanTests.history("IpBanT_Plain"));
    }
}
