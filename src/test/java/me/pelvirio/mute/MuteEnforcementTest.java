package me.pelvirio.mute;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.HistoryEntry;
import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static me.pelvirio.mute.MuteCommandTest.awaitMuted;
import static me.pelvirio.mute.MuteCommandTest.data;
import static me.pelvirio.mute.MuteCommandTest.history;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A muted player's chat and listed commands are blocked; a run-out mute is lifted. */
class MuteEnforcementTest {

    private final StandInServer server = TestServer.get();

    /**
     * Substring match over every message the player has received so far, so a negative check also
     * catches text inside a longer line; it cannot see messages that arrive later.
     */
    private static boolean sent(StandInPlayer player, String text) {
        return player.messages().stream().anyMatch(m -> m.contains(text));
    }

    /**
     * Makes a mute run out by overwriting the history row's additional_data JSON with an expiry
     * one second before now; duration_seconds stays 3600, so only expiry_time decides. The table
     * name comes from the database manager and is concatenated, because an identifier cannot be
     * bound as a parameter.
     */
    private static void expire(int caseId) throws Exception {
        String table = TestServer.plugin().getDatabaseManager().getTableName("history");
        try (Connection connection = TestServer.plugin().getDatabaseManager().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + table + " SET additional_data = ? WHERE case_id = ?")) {
            statement.setString(1, "{\"action\":\"mute\",\"duration_seconds\":3600,\"expiry_time\":"
                    + (System.currentTimeMillis() - 1000) + "}");
            statement.setInt(2, caseId);
            // Exactly one row must match the case id; zero would mean the case was not stored, and
            // the test would go on with a live mute.
            assertEquals(1, statement.executeUpdate());
        }
    }

    @Test
    void mutedChatIsBlockedWithTheCaseAndStaffAreTold() {
        StandInPlayer staff = TestServer.join("MuteE_Staff", null, "zenith.mute.chat.notifications");
        StandInPlayer other = TestServer.join("MuteE_Other", null);
        StandInPlayer muted = TestServer.join("MuteE_Chat1", null);
        // The bypass player is muted too, so its later allowed chat shows the permission
        // overriding an active mute rather than there being no mute at all.
        TestServer.join("MuteE_Vip", null, "zenith.mute.bypass");
        server.console("mute MuteE_Chat1 1h Shouting");
        server.console("mute MuteE_Vip 1h Shouting");
        int caseId = awaitMuted("MuteE_Chat1");
        awaitMuted("MuteE_Vip");

        assertFalse(server.chat("MuteE_Chat1", "can anyone hear me"));
        // A one-hour mute shows as 59 minutes because a few seconds have passed since it was
        // issued, and the expectation relies on whole minutes being rounded down.
        TestServer.awaitMessage(muted,
                "You are muted!\nReason: Shouting\nRemaining: 59 minutes\nMuted by: Console | Case ID: " + caseId);
        assertFalse(sent(muted, "Case ID: N/A"));
        TestServer.awaitMessage(staff, "MuteE_Chat1 tried to chat but is muted (59 minutes)");
        // Neither the blocked text nor the staff notice may reach a player without the
        // notification permission.
        assertFalse(sent(other, "can anyone hear me"));
        assertFalse(sent(other, "tried to chat"));

        assertTrue(server.chat("MuteE_Vip", "bypassing"));
        assertTrue(server.chat("MuteE_Other", "not muted"));
        TestServer.awaitMessage(staff, "<MuteE_Other> not muted");
    }

    @Test
    void listedCommandsAreBlockedForMutedPlayersOnly() {
        StandInPlayer muted = TestServer.join("MuteE_Cmd1", null);
        StandInPlayer free = TestServer.join("MuteE_Cmd2", null);
        server.console("mute MuteE_Cmd1 1h Spam");
        int caseId = awaitMuted("MuteE_Cmd1");

        // Upper-case /MSG is blocked and reported as /msg, so command matching ignores case; the
        // namespaced /minecraft:tell is blocked and reported under its full label.
        assertFalse(server.command("MuteE_Cmd1", "/MSG MuteE_Cmd2 hello"));
        TestServer.awaitMessage(muted, "You cannot use /msg while muted!\nRemaining: 59 minutes | Case ID: " + caseId);
        assertFalse(sent(muted, "Case ID: N/A"));
        assertFalse(server.command("MuteE_Cmd1", "/minecraft:tell MuteE_Cmd2 hello"));
        TestServer.awaitMessage(muted, "You cannot use /minecraft:tell while muted!");
        // A blocked command must not fall through to the server's Unknown command reply.
        assertFalse(sent(muted, "Unknown command"));

        // /zenith is not a listed command, so a muted player can still run it.
        assertTrue(server.command("MuteE_Cmd1", "/zenith"));
        server.command("MuteE_Cmd2", "/msg MuteE_Cmd1 hello");
        TestServer.awaitMessage(free, "Unknown command");
        assertFalse(sent(free, "while muted"));
    }

    @Test
    void runOutMuteIsLiftedAtTheNextChatOrBlockedCommand() throws Exception {
        TestServer.join("MuteE_Exp1", null);
        StandInPlayer commander = TestServer.join("MuteE_Exp2", null);
        server.console("mute MuteE_Exp1 1h Spam");
        server.console("mute MuteE_Exp2 1h Spam");
        // Both mutes are expired directly in the database, so the plugin only learns of it when it
        // checks at the player's next action.
        expire(awaitMuted("MuteE_Exp1"));
        expire(awaitMuted("MuteE_Exp2"));

        // The chat that finds the expired mute is still cancelled; the mute is lifted while
        // handling it, an UNMUTE case with reason "Mute expired" is written, and only the next
        // message passes.
        assertFalse(server.chat("MuteE_Exp1", "first"));
        TestServer.await("MuteE_Exp1 unmuted", () -> !data("MuteE_Exp1").isMuted());
        HistoryEntry unmute = history("MuteE_Exp1", "UNMUTE").get(0);
        assertEquals("Mute expired", unmute.getReason());
        assertTrue(server.chat("MuteE_Exp1", "second"));

        // A blocked command behaves the same way: the first attempt is cancelled and lifts the
        // mute, and the retry goes through uncaught and ends in Unknown command.
        assertFalse(server.command("MuteE_Exp2", "/msg MuteE_Exp1 hi"));
        TestServer.await("MuteE_Exp2 unmuted", () -> !data("MuteE_Exp2").isMuted());
        assertEquals("Mute expired", history("MuteE_Exp2", "UNMUTE").get(0).getReason());
        server.command("MuteE_Exp2", "/msg MuteE_Exp1 hi");
        TestServer.awaitMessage(commander, "Unknown command");
    }
}
