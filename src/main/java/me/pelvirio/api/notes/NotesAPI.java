/*
 * Asynchronous facade over the notes repository that the plugin's database manager provides. Every
 * public method first checks api.isAvailable(). If that check fails, the method returns a future
 * already failed with APIUnavailableException and never reaches the database. The overloads that
 * take a name resolve it to a UUID through UserInfoAPI and then call the UUID overload, which
 * repeats the availability check. An unknown name ends in an empty list or false, not an
 * exception. Repository results are mapped from the data-model Note to this package's Note by
 * convertToApiNote and convertToApiNotes.
 */
package me.pelvirio.api.notes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.api.userinfo.UserInfoAPI;

import org.jetbrains.annotations.NotNull;

public class NotesAPI {

    /**
     * Used only to reach getDatabaseManager() and, through it, the notes repository.
     */
    private final @NotNull ZenithMod plugin;
    /**
     * Supplies the availability flag and the UserInfoAPI used for name and UUID lookups.
     */
    private final @NotNull ZenithAPI api;

    public NotesAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    public @NotNull CompletableFuture<List<Note>> getNotes(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            // The failure is delivered inside the returned future rather than thrown, so callers
            // see it through join(), get() or exceptionally(). Every other method in this class
            // repeats the same pattern.
            CompletableFuture<List<Note>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // The repository's list goes through convertToApiNotes, so a null or empty result reaches
        // the caller as an empty list.
        return plugin.getDatabaseManager().getNotesRepository()
                .getNotesByPlayer(uuid)
                .thenApply(this::convertToApiNotes);
    }

    public @NotNull CompletableFuture<List<Note>> getNotes(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<List<Note>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        // thenCompose is needed here because the lambda returns a future of its own. With
        // thenApply the caller would get a nested future instead of the list.
        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            // A null UUID means UserInfoAPI does not know the name. The caller gets an empty list,
            // which looks the same as a known player who has no notes.
            if (uuid == null) {
                CompletableFuture<List<Note>> future = new CompletableFuture<>();
                future.complete(new ArrayList<>());
                return future;
            }

            // This re-enters the UUID overload. If the API went unavailable between the name
            // lookup and this call, the combined future fails with APIUnavailableException.
            return getNotes(uuid);
        });
    }

    public @NotNull CompletableFuture<Note> getNoteById(int noteId) {
        if (!api.isAvailable()) {
            CompletableFuture<Note> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getNotesRepository()
                .getNoteById(noteId)
                .thenApply(dataNote -> dataNote != null ? convertToApiNote(dataNote) : null);
    }

    public @NotNull CompletableFuture<Boolean> addNote(@NotNull UUID uuid, @NotNull String note, @NotNull String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // The player's name is looked up because the repository stores it alongside the note. An
        // unknown UUID completes with false and nothing is written.
        return api.getUserInfoAPI().getPlayerName(uuid).thenCompose(playerName -> {
            if (playerName == null) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }

            return plugin.getDatabaseManager().getNotesRepository()
                    .addNote(uuid, playerName, note, staffName);
        });
    }

    /**
     * The name is resolved to a UUID, and addNote(uuid, …) then looks the name up again. The
     * stored playerName is therefore whatever getPlayerName returns for that UUID, not necessarily
     * the string passed in here.
     */
    public @NotNull CompletableFuture<Boolean> addNote(@NotNull String playerName, @NotNull String note, @NotNull String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }

            // Resolving a name can take up to two lookups before the insert. If either lookup
            // returns null, the result is false.
            return addNote(uuid, note, staffName);
        });
    }

    public @NotNull CompletableFuture<Boolean> removeNote(int noteId) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // The repository's Boolean is returned as is; this layer does not interpret what true or
        // false means.
        return plugin.getDatabaseManager().getNotesRepository()
                .removeNote(noteId);
    }

    public @NotNull CompletableFuture<Boolean> clearNotes(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // The notes are cleared by UUID only. No name lookup is needed, so an unknown UUID still
        // reaches the repository.
        return plugin.getDatabaseManager().getNotesRepository()
                .clearNotesForPlayer(uuid);
    }

    public @NotNull CompletableFuture<Boolean> clearNotes(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            // An unresolvable name completes with false, the same value a failed clear would give.
            // The caller cannot tell the two apart.
            if (uuid == null) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }

            return clearNotes(uuid);
        });
    }

    public @NotNull CompletableFuture<List<Note>> searchNotesByContent(@NotNull String query) {
        if (!api.isAvailable()) {
            CompletableFuture<List<Note>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // The matching rules for query are left to the repository. This method only converts the
        // rows it returns.
        return plugin.getDatabaseManager().getNotesRepository()
                .searchNotesByContent(query)
                .thenApply(this::convertToApiNotes);
    }

    public @NotNull CompletableFuture<List<Note>> getNotesByStaff(@NotNull String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<List<Note>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getNotesRepository()
                .getNotesByStaff(staffName)
                .thenApply(this::convertToApiNotes);
    }

    /**
     * How days maps to a cutoff time is decided inside the repository. The value is forwarded
     * unchanged.
     */
    public @NotNull CompletableFuture<List<Note>> getNotesSinceDays(int days) {
        if (!api.isAvailable()) {
            CompletableFuture<List<Note>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getNotesRepository()
                .getNotesSinceDays(days)
                .thenApply(this::convertToApiNotes);
    }

    /**
     * Builds the API's Note with the data model's seven field values. The UUID and strings are
     * shared with the repository's object, not duplicated.
     */
    private @NotNull Note convertToApiNote(@NotNull me.pelvirio.data.models.Note dataNote) {
        return new Note(
                dataNote.getId(),
                dataNote.getPlayerUuid(),
                dataNote.getPlayerName(),
                dataNote.getNote(),
                dataNote.getStaffName(),
                dataNote.getTimestamp(),
                dataNote.getAdditionalData()
        );
    }

    private @NotNull List<Note> convertToApiNotes(@NotNull List<me.pelvirio.data.models.Note> dataNotes) {
        // A null or empty input gives a new ArrayList rather than the repository's own list.
        // Otherwise the stream keeps the repository's order, one API Note per data Note.
        if (dataNotes == null || dataNotes.isEmpty()) {
            return new ArrayList<>();
        }

        return dataNotes.stream()
                .map(this::convertToApiNote)
                .collect(Collectors.toList());
    }
}
