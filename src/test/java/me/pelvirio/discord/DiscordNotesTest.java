/*
 * Drives the /notes slash command and its page buttons through the fake Discord listeners, and
 * checks both the embeds sent back and the rows NotesRepository stores. Each helper builds a fresh
 * Reply and fires one event at every listener. The Reply's accessors then wait for the handlers'
 * answer, so assertions read the latest embed or text once the asynchronous work has landed. Both
 * tests share TestServer's plugin and database, so they use player names unique to this class.
 */
package me.pelvirio.discord;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.Note;
import me.pelvirio.data.repositories.NotesRepository;
import me.pelvirio.discord.FakeDiscord.Reply;

import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import static me.pelvirio.discord.DiscordLookupCommandsTest.joined;
import static me.pelvirio.discord.FakeDiscord.button;
import static me.pelvirio.discord.FakeDiscord.field;
import static me.pelvirio.discord.FakeDiscord.slash;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /notes list, add, remove, clear and search, and the page buttons. */
class DiscordNotesTest {

    /**
     * Built with administrator false and no role ids. It is shared across tests because the mock
     * is only ever read.
     */
    private static final Member STAFF = FakeDiscord.member(false);
    /**
     * JUnit creates a new instance per test, so each test gets its own listener objects, all bound
     * to the one shared plugin.
     */
    private final List<ListenerAdapter> listeners = FakeDiscord.listeners(TestServer.plugin());

    /**
     * The options are name/value pairs, read two at a time by slash. The Reply is returned before
     * any answer arrives, and its embed or text accessors wait for one.
     */
    private Reply notes(String sub, String... options) {
        Reply reply = new Reply();
        FakeDiscord.fire(listeners, slash(reply, STAFF, "notes", sub, options));
        return reply;
    }

    /**
     * Presses a button by custom id and returns the last embed the handlers sent for it.
     */
    private MessageEmbed click(String id) {
        Reply reply = new Reply();
        FakeDiscord.fire(listeners, button(reply, id));
        return reply.embed();
    }

    @Test
    void notesAreAddedListedPagedSearchedRemovedAndCleared() {
        UUID uuid = joined("NoteT_Nia", null).getUuid();
        NotesRepository repo = TestServer.plugin().getDatabaseManager().getNotesRepository();

        // The add embed names the Discord user id of the member as staff, and the stored note's
        // staff name is that raw id.
        MessageEmbed added = notes("add", "player", "NoteT_Nia", "note", "t6 first note").embed();
        assertEquals("Added note for NoteT_Nia", added.getTitle());
        assertTrue(field(added, "Staff (Discord)").contains(FakeDiscord.USER_ID));
        notes("add", "player", "NoteT_Nia", "note", "t6 second note").embed();
        // join blocks on the repository's future. The test takes index 1 to be the first note
        // added, so it relies on newest-first order.
        List<Note> stored = repo.getNotesByPlayer(uuid).join();
        assertEquals(2, stored.size());
        assertEquals(FakeDiscord.USER_ID, stored.get(0).getStaffName());

        Reply list = notes("list", "player", "NoteT_Nia");
        assertTrue(field(list.embed(), "Content").contains("t6 second note"));
        assertTrue(field(list.embed(), "Staff").endsWith("<@" + FakeDiscord.USER_ID + ">"));
        // The button at index 3 carries "notes_next:<uuid>:<page>" with the current page, 0 here.
        // Clicking it shows page 1, which holds the older note, and "notes_first" from page 1 goes
        // back to page 0. So each page here holds one note.
        Button next = list.row().getButtons().get(3);
        assertEquals("notes_next:" + uuid + ":0", next.getCustomId());
        assertTrue(field(click(next.getCustomId()), "Content").contains("t6 first note"));
        assertTrue(field(click("notes_first:" + uuid + ":1"), "Content").contains("t6 second note"));

        int firstId = stored.get(1).getId();
        // A note-text search and an id search must both resolve to the same case, shown as
        // "#<id>".
        assertEquals("#" + firstId, field(notes("search", "query", "note", "value", "t6 first").embed(), "Note ID"));
        assertEquals("#" + firstId, field(notes("search", "query", "id", "value", String.valueOf(firstId)).embed(), "Note ID"));
        assertEquals("No notes found for this search.", notes("search", "query", "note", "value", "t6 nothing").text());

        MessageEmbed removed = notes("remove", "id", String.valueOf(firstId)).embed();
        assertEquals("Removed note #" + firstId, removed.getTitle());
        assertEquals("✅ Removed", field(removed, "Status"));
        assertEquals(1, repo.getNotesByPlayer(uuid).join().size());

        // Only the second note was left after the removal, so clear reports 1 removed.
        MessageEmbed cleared = notes("clear", "player", "NoteT_Nia").embed();
        assertEquals("1", field(cleared, "Removed"));
        assertEquals(0, repo.getNotesByPlayer(uuid).join().size());
        // An unknown player name yields a text reply rather than an embed.
        assertTrue(notes("list", "player", "NoteT_Nobody").text().contains("Player not found"));
    }

    @Test
    void searchResultsOfTwoPlayersArePagedThroughThemselves() {
        // Both players get a note with the same text, so one search matches notes of two different
        // players.
        joined("NoteT_Ola", null);
        joined("NoteT_Per", null);
        notes("add", "player", "NoteT_Ola", "note", "t6 shared remark").embed();
        notes("add", "player", "NoteT_Per", "note", "t6 shared remark").embed();

        Reply search = notes("search", "query", "note", "value", "t6 shared");
        // Per's note was added last and is shown first. The next button moves to Ola's note, and
        // the title follows the player of the note on that page.
        assertEquals("NoteT_Per", field(search.embed(), "Player"));
        MessageEmbed next = click(search.row().getButtons().get(3).getCustomId());
        assertEquals("NoteT_Ola", field(next, "Player"));
        assertEquals("Notes for NoteT_Ola", next.getTitle());
    }
}
