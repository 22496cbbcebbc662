/*
 * Checks the history and check staff commands, including the clickable and hover parts of their
 * chat output. The run helper dispatches a command as a Mockito spy of a staff player and waits
 * for the last expected line. It then captures every Component passed to sendMessage and flattens
 * each one into a list of itself and its children, which click and hoverOf search by plain text.
 * History entries are created directly through the repository, so the tests control types, reasons
 * and durations. The check tests build alt accounts by joining names from shared IPs and compare
 * displayed dates with values read back from the player repository.
 */
package me.pelvirio.staff;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.HistoryRepository;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

/**
 * The chat components (hover text, click commands) are read through a Mockito spy of the staff
 * player, which the command is dispatched as.
 */
class HistoryCheckTest {

    private final StandInServer server = TestServer.get();

    /**
     * Clears earlier invocations and messages so the captured components belong to this command
     * only, and waits for the last line before verifying so every part has been sent. Fails if the
     * sender is not a Mockito spy.
     */
    private List<Component> run(StandInPlayer sender, String line, String last) {
        clearInvocations(sender);
        sender.clearMessages();
        server.runOnMain(() -> server.dispatchCommand(sender, line));
        TestServer.awaitMessage(sender, last);
        ArgumentCaptor<Component> sent = ArgumentCaptor.forClass(Component.class);
        verify(sender, atLeastOnce()).sendMessage(sent.capture());
        List<Component> parts = new ArrayList<>();
        sent.getAllValues().forEach(c -> flatten(c, parts));
        return parts;
    }

    /**
     * Pre-order walk: a parent comes before its children, and a parent's plain text includes its
     * children's text.
     */
    private static void flatten(Component component, List<Component> into) {
        into.add(component);
        component.children().forEach(child -> flatten(child, into));
    }

    /**
     * Plain hover text, or null when there is none; the cast expects a show-text hover whose value
     * is a Component.
     */
    private static String hover(Component component) {
        HoverEvent<?> hover = component.hoverEvent();
        return hover == null ? null : StandInServer.plain((Component) hover.value());
    }

    /**
     * A parent line and the button inside it both contain the text, so the shortest match is taken
     * as the button itself; orElseThrow fails the test if no component has the text, and null
     * means that part has no click action.
     */
    private static String click(List<Component> parts, String text) {
        ClickEvent event = parts.stream().filter(c -> StandInServer.plain(c).contains(text))
                .min(Comparator.comparingInt(c -> StandInServer.plain(c).length())).orElseThrow().clickEvent();
        return event == null ? null : event.value();
    }

    /**
     * First component in walk order that has hover text and contains the given text.
     */
    private static String hoverOf(List<Component> parts, String text) {
        return parts.stream().filter(c -> hover(c) != null && StandInServer.plain(c).contains(text))
                .map(HistoryCheckTest::hover).findFirst().orElse(null);
    }

    @Test
    void historyPagesCasesWithDetailsAndPageButtons() {
        StandInPlayer target = TestServer.join("HistT_Target1", "10.162.1.1");
        UUID id = target.getUniqueId();
        HistoryRepository history = TestServer.plugin().getDatabaseManager().getHistoryRepository();
        // Four kicks, a one-hour mute and a ban give six cases; kicks use duration -1, and the ban
        // uses 0, which the hover shows as Permanent.
        for (int i = 1; i <= 4; i++) {
            history.createHistoryEntry(id, "HistT_Target1", "10.162.1.1", new UUID(0, 0), "Console", "KICK", "kick " + i, -1, "{}").join();
        }
        history.createHistoryEntry(id, "HistT_Target1", "10.162.1.1", new UUID(0, 0), "Console", "MUTE", "toxic chat", 3600, "{}").join();
        int banCase = history.createHistoryEntry(id, "HistT_Target1", "10.162.1.1", new UUID(0, 0), "Console", "BAN", "cheating", 0, "{}").join();
        // Read back so the test can format the ban's stored timestamp.
        HistoryEntry ban = history.getHistoryEntryByCaseId(banCase).join();
        StandInPlayer staff = spy(TestServer.join("HistT_Staff1", "10.162.1.2", "zenith.history"));

        // Six cases split into five on page 1 and one on page 2; the regex counts lines shaped
        // like "[id] Type - reason".
        List<Component> page1 = run(staff, "history HistT_Target1", "to view other pages");
        TestServer.awaitMessage(staff, "History for HistT_Target1 (Page 1/2)");
        assertEquals(5, staff.messages().stream().filter(m -> m.matches("\\[\\d+] \\S+ - .*")).count());
        // Page 1 has no Previous action. Its Next command is reused to open page 2, with the
        // leading slash dropped because dispatchCommand takes the bare line.
        assertNull(click(page1, "[← Previous]"));
        String next = click(page1, "[Next →]");
        assertEquals("/history HistT_Target1 2", next);

        List<Component> page2 = run(staff, next.substring(1), "to view other pages");
        TestServer.awaitMessage(staff, "History for HistT_Target1 (Page 2/2)");
        assertEquals(1, staff.messages().stream().filter(m -> m.matches("\\[\\d+] \\S+ - .*")).count());
        assertEquals("/history HistT_Target1 1", click(page2, "[← Previous]"));
        assertNull(click(page2, "[Next →]"));

        List<Component> all = new ArrayList<>(page1);
        all.addAll(page2);
        String banHover = hoverOf(all, "[" + banCase + "] Ban - cheating");
        // The history hover shows the date in UTC with this pattern.
        String date = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(ban.getTimestamp()));
        assertTrue(banHover.contains("Date: " + date), banHover);
        assertTrue(banHover.contains("Duration: Permanent"), banHover);
        assertTrue(banHover.contains("Status: Active"), banHover);
        String muteHover = hoverOf(all, "Mute - toxic chat");
        // The remaining mute time shows as 59m plus some seconds or as exactly 1h 0m, depending on
        // how much time passed since the mute was created.
        assertTrue(muteHover.matches("(?s).*Duration: (59m \\d+s|1h 0m).*"), muteHover);
        assertTrue(hoverOf(all, "Kick - kick 1").contains("Staff: Console"));
    }

    @Test
    void historyRefusesBadPagesUnknownPlayersAndNonStaff() {
        TestServer.join("HistT_Target2", "10.162.2.1");
        StandInPlayer staff = TestServer.join("HistT_Staff2", "10.162.2.2", "zenith.history");
        StandInPlayer user = TestServer.join("HistT_User2", "10.162.2.3");
        TestServer.plugin().getDatabaseManager().getHistoryRepository()
                .createHistoryEntry(StandInServer.uuidFor("HistT_Target2"), "HistT_Target2", "10.162.2.1", new UUID(0, 0), "Console", "KICK", "afk", -1, "{}").join();

        // With one case there is a single page, so page 2 and the non-numeric "two" both get the
        // 1-1 range; messages are cleared in between so the second wait cannot match the first
        // reply.
        server.command("HistT_Staff2", "/history HistT_Target2 2");
        TestServer.awaitMessage(staff, "Invalid page number! Available pages: 1-1");
        staff.clearMessages();
        server.command("HistT_Staff2", "/history HistT_Target2 two");
        TestServer.awaitMessage(staff, "Invalid page number! Available pages: 1-1");
        // A known player with no cases gets a different reply from a name that was never seen.
        server.command("HistT_Staff2", "/history HistT_User2");
        TestServer.awaitMessage(staff, "No history found for HistT_User2");
        server.command("HistT_Staff2", "/history HistT_Nobody2");
        TestServer.awaitMessage(staff, "Player HistT_Nobody2 not found!");
        server.command("HistT_Staff2", "/history");
        TestServer.awaitMessage(staff, "Usage: /history <player> [page]");
        server.command("HistT_User2", "/history HistT_Target2");
        TestServer.awaitMessage(user, "You don't have permission to use this command!");
        // Console senders are refused by history.
        server.console("history HistT_Target2");
        TestServer.awaitConsole("This command can only be used by players!");
    }

    @Test
    void checkListsAccountsOnTheIpWithStatusDatesAndHistoryLinks() {
        // AltOff1 first joins from another IP, then from Main1's IP, and quits, so it ends offline
        // with two stored IPs; the await makes sure both are stored before the check runs.
        StandInPlayer main = TestServer.join("ChkT_Main1", "10.162.3.1");
        TestServer.join("ChkT_AltOff1", "10.162.3.5");
        server.quit("ChkT_AltOff1");
        TestServer.join("ChkT_AltOff1", "10.162.3.1");
        server.quit("ChkT_AltOff1");
        TestServer.await("both IPs stored", () -> TestServer.plugin().getDatabaseManager().getPlayerRepository()
                .getPlayerByName("ChkT_AltOff1").join().getIpArray().size() == 2);
        // AltOn1 shares Main1's IP and stays online; Other1 uses an unrelated IP and must not be
        // listed.
        TestServer.join("ChkT_AltOn1", "10.162.3.1");
        TestServer.join("ChkT_Other1", "10.162.3.9");
        StandInPlayer staff = spy(TestServer.join("ChkT_Staff1", "10.162.3.2", "zenith.check"));

        List<Component> parts = run(staff, "check ChkT_Main1", "Click on usernames for more information");
        TestServer.awaitMessage(staff, "Alt Check for ChkT_Main1");
        TestServer.awaitMessage(staff, "Banned: false | Muted: false");
        // All accounts on the IP appear on one line, each marked Online or Offline.
        String alts = staff.messages().stream().filter(m -> m.contains("ChkT_AltOff1")).findFirst().orElseThrow();
        assertTrue(alts.contains("ChkT_AltOff1 (Offline)"), alts);
        assertTrue(alts.contains("ChkT_AltOn1 (Online)"), alts);
        assertTrue(alts.contains("ChkT_Main1 (Online)"), alts);
        assertTrue(!alts.contains("ChkT_Other1"), alts);
        // Each listed name opens that account's history when clicked.
        assertEquals("/history ChkT_AltOff1", click(parts, "ChkT_AltOff1 (Offline)"));

        PlayerData stored = TestServer.plugin().getDatabaseManager().getPlayerRepository().getPlayerByName("ChkT_AltOff1").join();
        // first_seen must be within ten minutes (600000 ms) of now; a value stored in seconds
        // would be about a thousandth as large and fail.
        assertTrue(Math.abs(System.currentTimeMillis() - stored.getFirstSeen()) < 600_000, "first_seen in ms: " + stored.getFirstSeen());
        // The check hover formats dates with this pattern in the fixed Europe/Berlin zone, unlike
        // the UTC history hover.
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.of("Europe/Berlin"));
        String hover = hoverOf(parts, "ChkT_AltOff1 (Offline)");
        assertTrue(hover.contains("First seen: " + shown.format(Instant.ofEpochMilli(stored.getFirstSeen()))), hover);
        assertTrue(hover.contains("Last seen: " + shown.format(Instant.ofEpochMilli(stored.getLastSeen()))), hover);
        assertTrue(hover.contains("IP: 10.162.3.1"), hover);
        assertTrue(hover.contains("Shared IPs: 1"), hover);
        assertTrue(main.isOnline());
    }

    @Test
    void checkRefusesUnknownPlayersAndNonStaff() {
        StandInPlayer staff = TestServer.join("ChkT_Staff2", "10.162.4.1", "zenith.check");
        StandInPlayer user = TestServer.join("ChkT_User2", "10.162.4.2");
        server.command("ChkT_Staff2", "/check ChkT_Nobody2");
        TestServer.awaitMessage(staff, "Player ChkT_Nobody2 not found!");
        server.command("ChkT_Staff2", "/check");
        TestServer.awaitMessage(staff, "Usage: /check <player>");
        server.command("ChkT_User2", "/check ChkT_Staff2");
        TestServer.awaitMessage(user, "You don't have permission to use this command!");
        // Unlike history, check accepts the console as sender.
        server.console("check ChkT_User2");
        TestServer.awaitConsole("Alt Check for ChkT_User2");
    }
}
