package me.pelvirio.staff;

import java.util.List;
import java.util.UUID;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.modules.chatfreeze.ChatFreezeModule;

import org.junit.jupiter.api.Test;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChatModerationTest {

    private final StandInServer server = TestServer.get();

    /**
     * Reads the history stored under one fixed UUID and keeps entries of a single punishment type
     * in the repository's order; the freeze test reads get(0) as the case it has just created.
     */
    private List<HistoryEntry> serverCases(String type) {
        HistoryRepository history = TestServer.plugin().getDatabaseManager().getHistoryRepository();
        return history.getPlayerHistory(new UUID(0, 0)).join().stream().filter(e -> e.getPunishmentType().equals(type)).toList();
    }

    @Test
    void frozenChatBlocksPlayersWithoutBypassUntilUnfrozen() {
        StandInPlayer staff = TestServer.join("CfzT_Staff1", "10.165.1.1", "zenith.chatfreeze");
        StandInPlayer talker = TestServer.join("CfzT_Talker1", "10.165.1.2");
        TestServer.join("CfzT_Vip1", "10.165.1.3", "zenith.chatfreeze.bypass");
        ChatFreezeModule module = TestServer.plugin().getChatFreezeModule();
        // Counted first, so the later wait looks for exactly one new CHAT_FREEZE case however many
        // earlier runs left behind.
        int freezesBefore = serverCases("CHAT_FREEZE").size();
        try {
            // Status, a redundant unfreeze and a freeze attempt by a player without permission all
            // run before any change of state, so each refusal path is covered while chat is open.
            server.command("CfzT_Staff1", "/chatfreeze status");
            TestServer.awaitMessage(staff, "Chat is currently UNFROZEN!");
            server.command("CfzT_Staff1", "/chatfreeze unfreeze");
            TestServer.awaitMessage(staff, "Chat is already UNFROZEN!");
            server.command("CfzT_Talker1", "/chatfreeze freeze");
            TestServer.awaitMessage(talker, "You don't have permission to use this command!");
            assertTrue(server.chat("CfzT_Talker1", "still open"));

            server.command("CfzT_Staff1", "/chatfreeze freeze");
            TestServer.awaitMessage(staff, "Chat has been FROZEN!");
            TestServer.awaitMessage(talker, "Chat has been FROZEN by CfzT_Staff1!");
            assertFalse(server.chat("CfzT_Talker1", "hello?"));
            TestServer.awaitMessage(talker, "Chat is currently FROZEN! Please wait for staff to unfreeze it.");
            // The bypass player's message is both allowed and delivered to the talker who is
            // frozen out.
            assertTrue(server.chat("CfzT_Vip1", "I may speak"));
            assertTrue(talker.messages().contains("<CfzT_Vip1> I may speak"));
            // A second freeze reports it is already frozen; together with the count check below,
            // it must not add a second case.
            server.command("CfzT_Staff1", "/chatfreeze freeze");
            TestServer.awaitMessage(staff, "Chat is already FROZEN!");
            server.command("CfzT_Staff1", "/chatfreeze status");
            TestServer.awaitMessage(staff, "Chat is currently FROZEN!");
            // Polled, since the case may not be stored yet when the command returns. The case
            // targets SERVER and records the staff member's UUID.
            TestServer.await("CHAT_FREEZE case", () -> serverCases("CHAT_FREEZE").size() == freezesBefore + 1);
            HistoryEntry freeze = serverCases("CHAT_FREEZE").get(0);
            assertEquals("SERVER", freeze.getTargetName());
            assertEquals(staff.getUniqueId(), freeze.getStaffUuid());

            // /cf reaches the same command as /chatfreeze.
            server.command("CfzT_Staff1", "/cf unfreeze");
            TestServer.awaitMessage(staff, "Chat has been UNFROZEN!");
            TestServer.awaitMessage(talker, "Chat has been UNFROZEN by CfzT_Staff1!");
            assertTrue(server.chat("CfzT_Talker1", "thanks"));
            // The unfreeze case must point back to the freeze case through related_freeze_case_id
            // in its additional data JSON.
            TestServer.await("CHAT_UNFREEZE case", () -> !serverCases("CHAT_UNFREEZE").isEmpty()
                    && serverCases("CHAT_UNFREEZE").get(0).getAdditionalData().contains("\"related_freeze_case_id\":" + freeze.getCaseId()));
        } finally {
            // Runs even when an assertion fails part-way, so chat is never left frozen for the
            // other tests on the shared server.
            if (module.isChatFrozen()) {
                module.unfreezeChat();
            }
        }
    }

    @Test
    void wordFilterBlocksBannedWordsAndAlertsStaff() {
        StandInPlayer staff = TestServer.join("AmT_Staff1", "10.165.2.1", "zenith.automod.alerts");
        StandInPlayer bystander = TestServer.join("AmT_Bystander1", "10.165.2.2");
        StandInPlayer talker = TestServer.join("AmT_Talker1", "10.165.2.3");
        TestServer.join("AmT_Trusted1", "10.165.2.4", "zenith.automod.bypass");

        // Matching ignores case (IDIOT is reported as idiot) and maps digit swaps back (b4dw0rd is
        // reported as badword).
        assertFalse(server.chat("AmT_Talker1", "you are an IDIOT"));
        TestServer.awaitMessage(talker, "Your message was blocked by AutoMod!");
        TestServer.awaitMessage(staff, "[AutoMod] AmT_Talker1 triggered word filter! Word: idiot | Message: you are an IDIOT");
        assertFalse(server.chat("AmT_Talker1", "such a b4dw0rd"));
        TestServer.awaitMessage(staff, "Word: badword | Message: such a b4dw0rd");
        // Only whole words match, so idiotically and badwordy pass and are delivered.
        assertTrue(server.chat("AmT_Talker1", "that was idiotically badwordy"));
        assertTrue(bystander.messages().contains("<AmT_Talker1> that was idiotically badwordy"));
        // The bypass player may use a banned word, and neither alerts nor blocked text reach the
        // bystander.
        assertTrue(server.chat("AmT_Trusted1", "idiot"));
        assertTrue(bystander.messages().stream().noneMatch(m -> m.contains("[AutoMod]") || m.contains("IDIOT")));
    }

    @Test
    void antiSpamBlocksRepeatsAndFloods() {
        StandInPlayer staff = TestServer.join("AmT_Staff2", "10.165.3.1", "zenith.automod.alerts");
        StandInPlayer repeater = TestServer.join("AmT_Repeater2", "10.165.3.2");
        TestServer.join("AmT_Flooder2", "10.165.3.3");

        // Two identical messages pass; the third, differing only in case and a trailing space, is
        // blocked as a duplicate, so the comparison normalises both, and the alert shows the
        // trimmed text.
        assertTrue(server.chat("AmT_Repeater2", "buy cheap ranks"));
        assertTrue(server.chat("AmT_Repeater2", "buy cheap ranks"));
        assertFalse(server.chat("AmT_Repeater2", "Buy cheap ranks "));
        TestServer.awaitMessage(repeater, "Your message was blocked by AutoMod!");
        TestServer.awaitMessage(staff, "[AutoMod] Spam detected from AmT_Repeater2 (duplicate) | Message: Buy cheap ranks");
        // A different message passes straight after, so the duplicate check compares content.
        assertTrue(server.chat("AmT_Repeater2", "something else"));

        // Five distinct messages in a row pass and the sixth is blocked as rate spam.
        for (int i = 1; i <= 5; i++) {
            assertTrue(server.chat("AmT_Flooder2", "message number " + i), "message " + i);
        }
        assertFalse(server.chat("AmT_Flooder2", "message number 6"));
        TestServer.awaitMessage(staff, "Spam detected from AmT_Flooder2 (rate) | Message: message number 6");
    }

    @Test
    void staffCanTurnTheirOwnAlertsOffAndOn() {
        StandInPlayer quiet = TestServer.join("AmT_Quiet3", "10.165.4.1", "zenith.automod.alerts", "zenith.automod.manage");
        StandInPlayer other = TestServer.join("AmT_Other3", "10.165.4.2", "zenith.automod.alerts");
        StandInPlayer user = TestServer.join("AmT_User3", "10.165.4.3");

        // /automod alerts toggles only the sender's own alerts: while they are off, other staff
        // still get the alert and the toggler does not.
        server.command("AmT_Quiet3", "/automod alerts");
        TestServer.awaitMessage(quiet, "AutoMod alerts are now disabled for you.");
        assertFalse(server.chat("AmT_User3", "idiot one"));
        TestServer.awaitMessage(other, "Message: idiot one");
        assertTrue(quiet.messages().stream().noneMatch(m -> m.contains("idiot one")));

        server.command("AmT_Quiet3", "/automod alerts");
        TestServer.awaitMessage(quiet, "AutoMod alerts are now enabled for you.");
        assertFalse(server.chat("AmT_User3", "idiot two"));
        TestServer.awaitMessage(quiet, "Message: idiot two");

        // Without the manage permission the toggle is refused, and the console is rejected as
        // players-only.
        server.command("AmT_User3", "/automod alerts");
        TestServer.awaitMessage(user, "permission");
        server.console("automod alerts");
        TestServer.awaitConsole("This command can only be used by players!");
    }
}
