/*
 * Immutable value object for one player note as the API exposes it. Every field is final and set
 * once by the constructor. The getters return the stored values unchanged, and toString prints the
 * text fields in single quotes.
 */
package me.pelvirio.api.notes;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Note {

    private final int id;
    private final @NotNull UUID playerUuid;
    private final @NotNull String playerName;
    private final @NotNull String note;
    private final @NotNull String staffName;
    private final long timestamp;
    private final @Nullable String additionalData;

    public Note(int id, @NotNull UUID playerUuid, @NotNull String playerName,
                @NotNull String note, @NotNull String staffName, long timestamp,
                @Nullable String additionalData) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.note = note;
        this.staffName = staffName;
        this.timestamp = timestamp;
        this.additionalData = additionalData;
    }

    public int getId() {
        return id;
    }

    public @NotNull UUID getPlayerUuid() {
        return playerUuid;
    }

    public @NotNull String getPlayerName() {
        return playerName;
    }

    public @NotNull String getNote() {
        return note;
    }

    public @NotNull String getStaffName() {
        return staffName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public @Nullable String getAdditionalData() {
        return additionalData;
    }

    @Override
    public String toString() {
        // A null additionalData is concatenated as the text null, giving additionalData='null' in
        // the output.
        return "Note{" +
                "id=" + id +
                ", playerUuid=" + playerUuid +
                ", playerName='" + playerName + '\'' +
                ", note='" + note + '\'' +
                ", staffName='" + staffName + '\'' +
                ", timestamp=" + timestamp +
                ", additionalData='" + additionalData + '\'' +
                '}';
    }
}
