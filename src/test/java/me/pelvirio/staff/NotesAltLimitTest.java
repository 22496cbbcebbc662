/*
 * Checks the staff notes commands and the alt limit commands against the shared test server, then
 * reads the notes and alt limit repositories to confirm what the commands stored or left alone.
 * The notes tests follow one player's notes through add, list, remove and clear, and also cover
 * refusals for a missing permission, missing text, an offline target and an unknown subcommand.
 * The alt limit test sets, overrides, checks, lists and removes limits for an online and an
 * offline player, then cycles through the invalid inputs. Repository futures are joined directly,
 * so each read blocks until its result is ready.
 */
package me.pelvirio.staff;

import java.util.List;
import java.util.UUID;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.Note;
import me.pelvirio.data.repositories.AltLimitRepository;
import me.pelvirio.data.repositories.NotesRepository;

import org.junit.jupiter.api.Test;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NotesAltLimitTest {

    private final StandInServer server = TestServer.get();

    @Test
    void notesAreAddedListedRemovedAndCleared() {
        StandInPlayer staff = TestServer.join("NoteT_Staff1", "10.163.1.1", "zenith.notes.add", "zenith.notes.list",
                "zenith.notes.remove", "zenith.notes.clear", "zenith.notifications.notes");
        StandInPlayer other = TestServer.join("NoteT_Other1", "10.163.1.2");
        UUID target = TestServer.join("NoteT_Target1", "10.163.1.3").getUniqueId();
        // Reads stored notes straight from the repository, so each command's effect can be checked
        // apart from its chat output.
        NotesRepository notes = TestServer.plugin().getNotesRepository();

        server.command("NoteT_Staff1", "/notes add NoteT_Target1 uses fly hacks");
        TestServer.awaitMessage(staff, "Successfully added note for NoteT_Target1!");
        TestServer.awaitMessage(staff, "NoteT_Staff1 added a note for NoteT_Target1");
        server.console("notes add NoteT_Target1 second warning given");
        // Waits until both notes are stored, the second having come from the console, before the
        // stored list is read.
        TestServer.await("two notes stored", () -> notes.getNotesByPlayer(target).join().size() == 2);
        List<Note> stored = notes.getNotesByPlayer(target).join();
        // The note is picked by its text, not by position, because the order of the returned list
        // is not relied on.
        Note fly = stored.stream().filter(n -> n.getNote().equals("uses fly hacks")).findFirst().orElseThrow();
        assertEquals("NoteT_Staff1", fly.getStaffName());

        // Messages are cleared first so the list checks below match only this command's output.
        staff.clearMessages();
        server.command("NoteT_Staff1", "/notes list NoteT_Target1");
        TestServer.awaitMessage(staff, "Total: 2 notes");
        assertTrue(staff.messages().stream().anyMatch(m -> m.contains("=== Notes for NoteT_Target1 ===")));
        // Each listed line has the form "<id>. <text> - by <staff>", so the note's stored ID has
        // to appear in front of its text.
        assertTrue(staff.messages().stream().anyMatch(m -> m.contains(fly.getId() + ". uses fly hacks - by NoteT_Staff1")));
        assertTrue(staff.messages().stream().anyMatch(m -> m.contains("second warning given - by Console")));

        server.command("NoteT_Staff1", "/notes add NoteT_Other1 unrelated");
        TestServer.await("other note", () -> notes.getNotesByPlayer(other.getUniqueId()).join().size() == 1);
        int otherId = notes.getNotesByPlayer(other.getUniqueId()).join().get(0).getId();
        staff.clearMessages();
        // The ID belongs to NoteT_Other1's note, so removing it under NoteT_Target1 is refused;
        // the check below confirms that note survived.
        server.command("NoteT_Staff1", "/notes remove NoteT_Target1 " + otherId);
        TestServer.awaitMessage(staff, "Note not found!");
        // A non-numeric ID is rejected before any lookup is made.
        server.command("NoteT_Staff1", "/notes remove NoteT_Target1 first");
        TestServer.awaitMessage(staff, "Invalid note ID!");
        server.command("NoteT_Staff1", "/notes remove NoteT_Target1 " + fly.getId());
        TestServer.awaitMessage(staff, "Successfully removed note for NoteT_Target1!");
        TestServer.awaitMessage(staff, "NoteT_Staff1 removed a note for NoteT_Target1");
        assertEquals(List.of("second warning given"), notes.getNotesByPlayer(target).join().stream().map(Note::getNote).toList());
        assertEquals(1, notes.getNotesByPlayer(other.getUniqueId()).join().size());

        server.command("NoteT_Staff1", "/notes clear NoteT_Target1");
        TestServer.awaitMessage(staff, "Successfully cleared all notes for NoteT_Target1!");
        TestServer.awaitMessage(staff, "NoteT_Staff1 cleared all notes for NoteT_Target1");
        assertEquals(0, notes.getNotesByPlayer(target).join().size());
        server.command("NoteT_Staff1", "/notes list NoteT_Target1");
        TestServer.awaitMessage(staff, "No notes found for NoteT_Target1!");
    }

    @Test
    void notesNeedPermissionOnlineTargetAndText() {
        StandInPlayer user = TestServer.join("NoteT_User2", "10.163.2.1", "zenith.notes.list");
        TestServer.join("NoteT_Target2", "10.163.2.2");
        server.command("NoteT_User2", "/notes add NoteT_Target2 sneaky");
        TestServer.awaitMessage(user, "You don't have permission to use this command!");
        user.grant("zenith.notes.add");
        server.command("NoteT_User2", "/notes add NoteT_Target2");
        TestServer.awaitMessage(user, "Usage: /notes add <player> <note>");
        // The target leaves before the list command, so the refusal shows that notes commands need
        // the named player online.
        server.quit("NoteT_Target2");
        server.command("NoteT_User2", "/notes list NoteT_Target2");
        TestServer.awaitMessage(user, "Player 'NoteT_Target2' not found or not online!");
        server.command("NoteT_User2", "/notes wipe NoteT_Target2");
        TestServer.awaitMessage(user, "Unknown subcommand!");
        // uuidFor gives the offline player's UUID; no notes are stored, because the one add
        // attempt with text came before the permission was granted.
        assertEquals(0, TestServer.plugin().getNotesRepository().getNotesByPlayer(StandInServer.uuidFor("NoteT_Target2")).join().size());
    }

    @Test
    void altLimitsAreSetCheckedListedAndRemoved() {
        StandInPlayer staff = TestServer.join("AltT_Staff1", "10.163.3.1", "zenith.limiter.manage");
        StandInPlayer user = TestServer.join("AltT_User1", "10.163.3.2");
        UUID online = TestServer.join("AltT_Online1", "10.163.3.3").getUniqueId();
        TestServer.join("AltT_Offline1", "10.163.3.4");
        server.quit("AltT_Offline1");
        // The alt limit repository belongs to the limiter module, not the database manager used
        // for notes.
        AltLimitRepository limits = TestServer.plugin().getLimiterModule().getAltLimitRepository();
        // The finally block removes the offline player's limit, so it does not stay in the shared
        // repository after the test.
        try {
            server.command("AltT_Staff1", "/altlimit check AltT_Online1");
            // With no stored limit, check reports the default of 3.
            TestServer.awaitMessage(staff, "AltT_Online1 has no specific alt limit (using default: 3)");
            server.command("AltT_Staff1", "/altlimit set AltT_Online1 5");
            TestServer.awaitMessage(staff, "Set alt limit for AltT_Online1 to 5");
            // Setting a second time replaces the first value, so the stored limit for AltT_Online1
            // is 2, not 5.
            server.command("AltT_Staff1", "/altlimit set AltT_Online1 2");
            TestServer.awaitMessage(staff, "Set alt limit for AltT_Online1 to 2");
            assertEquals(2, limits.getAltLimit(online).join());
            // A limit can be set from the console for a player who has left, and -1 is stored and
            // shown as "unlimited".
            server.console("altlimit set AltT_Offline1 -1");
            TestServer.awaitConsole("Set alt limit for AltT_Offline1 to unlimited");
            assertEquals(-1, limits.getAltLimit(StandInServer.uuidFor("AltT_Offline1")).join());

            server.command("AltT_Staff1", "/altlimit check AltT_Online1");
            TestServer.awaitMessage(staff, "AltT_Online1's alt limit: 2");
            server.command("AltT_Staff1", "/altlimit check AltT_Offline1");
            TestServer.awaitMessage(staff, "AltT_Offline1's alt limit: unlimited");
            server.command("AltT_Staff1", "/altlimit list");
            TestServer.awaitMessage(staff, "=== Alt Limits ===");
            TestServer.awaitMessage(staff, "AltT_Online1 - 2");
            TestServer.awaitMessage(staff, "AltT_Offline1 - unlimited");

            server.command("AltT_Staff1", "/altlimit remove AltT_Online1");
            TestServer.awaitMessage(staff, "Removed alt limit for AltT_Online1");
            // After removal the repository returns -2 for this player, and check goes back to
            // reporting the default.
            assertEquals(-2, limits.getAltLimit(online).join());
            staff.clearMessages();
            server.command("AltT_Staff1", "/altlimit check AltT_Online1");
            TestServer.awaitMessage(staff, "AltT_Online1 has no specific alt limit (using default: 3)");

            // The set command refuses, in order, a non-number, -2 (only -1 or 0 and above are
            // allowed), a name that never joined and a check with no name.
            server.command("AltT_Staff1", "/altlimit set AltT_Online1 many");
            TestServer.awaitMessage(staff, "Invalid number: many");
            server.command("AltT_Staff1", "/altlimit set AltT_Online1 -2");
            TestServer.awaitMessage(staff, "Max alts must be -1 (unlimited) or 0 or higher.");
            server.command("AltT_Staff1", "/altlimit set AltT_Nobody1 1");
            TestServer.awaitMessage(staff, "Player not found: AltT_Nobody1");
            server.command("AltT_Staff1", "/altlimit check");
            TestServer.awaitMessage(staff, "Usage: /altlimit check <player>");
            // A player without zenith.limiter.manage is refused, and the check below confirms
            // nothing was stored for AltT_Online1.
            server.command("AltT_User1", "/altlimit set AltT_Online1 0");
            TestServer.awaitMessage(user, "You don't have permission to use this command!");
            assertEquals(-2, limits.getAltLimit(online).join());
        } finally {
            server.console("altlimit remove AltT_Offline1");
        }
    }
}
