/*
 * Drives the /banlist inventory: who may open it, clicking a banned player's head to unban,
 * paging, cycling the status filter and searching by case ID through chat. The GUI is observed as
 * the text lines of server.describeInventory, picked apart with BanTests.awaitInventory and slot.
 * Slots 0 to 44 hold player heads and the bottom row holds the controls: 45 previous page, 46
 * filter, 48 search, 49 info book, 53 next page.
 */
package me.pelvirio.ban;

import java.util.List;
import java.util.UUID;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.repositories.HistoryRepository;

import org.junit.jupiter.api.Test;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static me.pelvirio.TestServer.awaitMessage;
import static me.pelvirio.TestServer.join;
import static me.pelvirio.ban.BanTests.awaitInventory;
import static me.pelvirio.ban.BanTests.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BanlistGuiTest {

    private final StandInServer server = TestServer.get();

    @Test
    void onlyPlayersWithThePermissionOpenIt() {
        // The console is refused because the command is for players only, and a player without
        // zenith.ban.list is refused too.
        assertTrue(server.console("banlist").contains("Dieser Befehl kann nur von einem Spieler ausgeführt werden."));
        StandInPlayer plain = join("ListT_Plain", "10.65.0.1");
        server.command("ListT_Plain", "/banlist");
        awaitMessage(plain, "Du hast keine Berechtigung für diesen Befehl!");
        // The refused player has no inventory open.
        assertEquals(List.of("ListT_Plain has no inventory open"), server.describeInventory("ListT_Plain"));
    }

    @Test
    void opensWithTheBansAndUnbansAClickedActiveBan() {
        StandInPlayer staff = join("ListT_Staff", "10.65.1.1", "zenith.ban.list");
        StandInPlayer target = join("ListT_Banned", "10.65.1.2");
        server.console("ban ListT_Banned 1d Hacking");
        int caseId = BanTests.awaitBanned(target);

        server.command("ListT_Staff", "/banlist");

        // The list loads asynchronously: the loading message comes first, then the inventory.
        awaitMessage(staff, "Loading ban list...");
        // Only the page-1 title prefix is matched because the page count depends on bans from
        // other tests.
        List<String> inventory = awaitInventory("ListT_Staff", "Ban List (1/");
        String head = slot(inventory, 0);
        assertTrue(head.startsWith("  0: PLAYER_HEAD \"ListT_Banned\" (head of ListT_Banned) |") && head.endsWith("| Click to Unban"), head);
        // A one-day ban shows 23 hours, 59 minutes remaining because time has passed since it was
        // given.
        assertTrue(head.contains("| Status: ● Banned | Reason: Hacking | Type: Ban | Remaining: 23 hours, 59 minutes"
                + " | Banned by: Console | Case-ID: #" + caseId + " |"), head);
        assertTrue(slot(inventory, 49).startsWith("  49: BOOK \"Ban List\" | Active Bans: "), slot(inventory, 49));

        assertFalse(server.click("ListT_Staff", 0, false));

        awaitMessage(staff, "ListT_Banned has been successfully unbanned!");
        // The click lifts the ban and writes an UNBAN entry with the GUI's reason.
        BanTests.awaitLifted("ListT_Banned", caseId);
        HistoryEntry unban = BanTests.history("ListT_Banned").stream()
                .filter(e -> e.getPunishmentType().equals("UNBAN")).findFirst().orElseThrow();
        assertEquals("Unbanned via BanlistGUI", unban.getReason());
        // After the unban the list is open at page 1 again.
        awaitInventory("ListT_Staff", "Ban List (1/");
        // The lifted player can join again.
        join("ListT_Banned", "10.65.1.2");
    }

    @Test
    void pagesFiltersAndSearchesByCaseId() {
        HistoryRepository repository = TestServer.plugin().getDatabaseManager().getHistoryRepository();
        // 46 inactive bans are seeded, more than the 45 head slots, so the list has at least two
        // pages whatever else the database holds.
        for (int i = 0; i < 46; i++) {
            int id = repository.createHistoryEntry(StandInServer.uuidFor("ListT_Old" + i), "ListT_Old" + i, "10.65.2.9",
                    new UUID(0, 0), "Console", "BAN", "Old case", 0, "{\"action\":\"ban\",\"duration_seconds\":0,\"expiry_time\":0}").join();
            repository.deactivateCase(id).join();
        }
        StandInPlayer staff = join("ListT_Pager", "10.65.2.1", "zenith.ban.list");
        StandInPlayer bystander = join("ListT_Bystander", "10.65.2.2");
        StandInPlayer target = join("ListT_Wanted", "10.65.2.3");
        server.console("ban ListT_Wanted permanent Duping");
        int caseId = BanTests.awaitBanned(target);

        server.command("ListT_Pager", "/banlist");
        // The page count is taken from the title "Ban List (1/N)".
        String pages = awaitInventory("ListT_Pager", "Ban List (1/").get(0).replaceAll(".*\\(1/(\\d+)\\).*", "$1");
        assertTrue(Integer.parseInt(pages) >= 2, pages);
        assertFalse(server.click("ListT_Pager", 53, false));
        assertTrue(slot(awaitInventory("ListT_Pager", "Ban List (2/" + pages + ")"), 45).endsWith("\"← Previous Page\""));
        server.click("ListT_Pager", 45, false);
        assertTrue(slot(awaitInventory("ListT_Pager", "Ban List (1/" + pages + ")"), 53).endsWith("\"Next Page →\""));

        // Each filter click cycles All, Active only, Inactive only and back to All, and only
        // matching heads are shown.
        server.click("ListT_Pager", 46, false);
        List<String> active = server.describeInventory("ListT_Pager");
        assertEquals("  46: HOPPER \"Filter\" | Active: Active Bans Only |  | Click to switch", slot(active, 46));
        assertTrue(heads(active).stream().allMatch(head -> head.contains("| Status: ● Banned |")), String.join("\n", active));
        server.click("ListT_Pager", 46, false);
        List<String> inactive = server.describeInventory("ListT_Pager");
        assertTrue(slot(inactive, 46).contains("| Active: Inactive Bans Only |"), slot(inactive, 46));
        assertTrue(heads(inactive).stream().allMatch(head -> head.contains("| Status: ● Unbanned / Expired |")));
        server.click("ListT_Pager", 46, false);
        assertTrue(slot(server.describeInventory("ListT_Pager"), 46).contains("| Active: All Bans |"));

        // The search button asks for a case ID in chat.
        server.click("ListT_Pager", 48, false);
        awaitMessage(staff, "Type the Case-ID or cancel to abort:");
        // The chat answer is captured by the search; the bystander check below shows it is never
        // broadcast.
        assertFalse(server.chat("ListT_Pager", "#" + caseId));
        List<String> found = awaitInventory("ListT_Pager", "[#" + caseId + "]");
        assertTrue(slot(found, 48).contains("| Active search: #" + caseId + " |"), slot(found, 48));
        assertTrue(heads(found).stream().anyMatch(head -> head.contains("\"ListT_Wanted\"") && head.contains("Case-ID: #" + caseId + " |")));
        // Every head shown has a case ID containing the typed digits.
        assertTrue(heads(found).stream().allMatch(head -> head.replaceAll(".*Case-ID: #(\\d+).*", "$1").contains(String.valueOf(caseId))));
        assertTrue(bystander.messages().stream().noneMatch(message -> message.contains("#" + caseId)));

        // Right-clicking the search button clears the search, so the title loses its "[#" suffix.
        server.click("ListT_Pager", 48, true);
        assertFalse(server.describeInventory("ListT_Pager").get(0).contains("[#"));
    }

    /**
     * Keeps only the player-head lines of a description.
     */
    private static List<String> heads(List<String> inventory) {
        return inventory.stream().filter(line -> line.contains(": PLAYER_HEAD ")).toList();
    }
}
