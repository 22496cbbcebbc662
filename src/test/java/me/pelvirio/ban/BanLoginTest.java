/*
 * Checks what a banned player sees when joining again: a permanent ban refused with the full ban
 * screen, a timed ban lifted once its expiry time is rewritten into the past, and a timed ban that
 * still refuses with its own case after a later, shorter mute expires. Expiry is moved directly in
 * the history table through BanTests.update instead of waiting.
 */
package me.pelvirio.ban;

import me.pelvirio.TestServer;

import org.junit.jupiter.api.Test;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static me.pelvirio.TestServer.join;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BanLoginTest {

    private final StandInServer server = TestServer.get();

    @Test
    void bannedPlayerIsRefusedWithTheBanScreen() {
        StandInPlayer target = join("LoginT_Perm", "10.64.0.1");
        server.console("ban LoginT_Perm permanent Duping items");
        int caseId = BanTests.awaitBanned(target);

        // The server's join returns null when login is refused; the refusal text is then read
        // separately.
        assertNull(server.join("LoginT_Perm", "10.64.0.2"));

        String screen = server.refusal("LoginT_Perm");
        assertTrue(screen.startsWith("You have been banned!\nReason: Duping items\nDuration: Permanent ban - No expiration\n"
                + "Banned by: Console\nTime: "), screen);
        assertTrue(screen.endsWith("\nCase ID: " + caseId + "\nAppeal at: your-server.com/appeal"), screen);
    }

    @Test
    void timedBanThatHasRunOutIsLiftedAtTheNextJoin() throws Exception {
        StandInPlayer target = join("LoginT_Timed", "10.64.1.1");
        server.console("ban LoginT_Timed 1h Spam");
        int caseId = BanTests.awaitBanned(target);
        assertNull(server.join("LoginT_Timed", "10.64.1.1"));
        // The one-hour ban shows 59 minutes because some time has passed and only whole minutes
        // are shown.
        assertTrue(server.refusal("LoginT_Timed").contains("\nDuration: 59 minutes\n"), server.refusal("LoginT_Timed"));

        // Rewrites the ban's additional data so its expiry_time lies one second in the past.
        BanTests.update("UPDATE {history} SET additional_data = ? WHERE case_id = ?",
                "{\"action\":\"ban\",\"duration_seconds\":3600,\"expiry_time\":" + (System.currentTimeMillis() - 1000) + "}", caseId);

        join("LoginT_Timed", "10.64.1.1");
        BanTests.awaitLifted("LoginT_Timed", caseId);
    }

    @Test
    void timedBanHoldsWithItsOwnCaseAfterAShorterMuteHasRunOut() throws Exception {
        StandInPlayer target = join("LoginT_Both", "10.64.2.1");
        server.console("ban LoginT_Both 1d Griefing");
        int banCaseId = BanTests.awaitBanned(target);
        server.console("mute LoginT_Both 1h Chat spam");
        TestServer.await("LoginT_Both muted", () -> BanTests.player("LoginT_Both").isMuted());
        // The mute became the player's active case, so it is that case's expiry that is moved into
        // the past.
        BanTests.update("UPDATE {history} SET additional_data = ? WHERE case_id = ?",
                "{\"action\":\"mute\",\"duration_seconds\":3600,\"expiry_time\":" + (System.currentTimeMillis() - 1000) + "}",
                BanTests.player("LoginT_Both").getActiveCase());

        assertNull(server.join("LoginT_Both", "10.64.2.1"));
        String screen = server.refusal("LoginT_Both");
        // The ban must still refuse the join with its own case and the remaining time of the
        // one-day ban, not the expired mute.
        assertTrue(screen.startsWith("You have been banned!\nReason: Griefing\nDuration: 23 hours, 59 minutes\n"), screen);
        assertTrue(screen.contains("\nCase ID: " + banCaseId + "\n"), screen);
    }
}
