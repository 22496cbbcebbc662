/*
 * Immutable record of one staff note about a player: which player, the text, the staff name, an
 * optional extra data string and the creation time. getFormattedDate turns the stored time into a
 * readable local date string.
 */
package me.pelvirio.data.models;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * Note Data Model
 */
public class Note {
    
    private final int id;
    private final UUID playerUuid;
    private final String playerName;
    private final String note;
    private final String staffName;
    private final String additionalData;
    /**
     * Milliseconds since the epoch, as getFormattedDate reads it through Instant.ofEpochMilli.
     */
    private final long timestamp;
    
    public Note(int id, UUID playerUuid, String playerName, String note, String staffName, long timestamp) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.note = note;
        this.staffName = staffName;
        this.timestamp = timestamp;
        // The short constructor always leaves the extra data null, so readers of getAdditionalData
        // must allow null.
        this.additionalData = null; // No additional data
    }
    
    public Note(int id, UUID playerUuid, String playerName, String note, String staffName, long timestamp, String additionalData) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.note = note;
        this.staffName = staffName;
        this.timestamp = timestamp;
        this.additionalData = additionalData;
    }
    
    public int getId() { return id; }
    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getNote() { return note; }
    public String getStaffName() { return staffName; }
    public long getTimestamp() { return timestamp; }
    public String getAdditionalData() { return additionalData; }
    
    public String getFormattedDate() {
        // Uses the JVM's default zone, so timestamp 0 prints "1970-01-01 00:00:00" on a UTC host
        // and a different hour elsewhere.
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
        return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
    
    @Override
    public String toString() {
        return "Note{" +
                "id=" + id +
                ", playerUuid=" + playerUuid +
                ", playerName='" + playerName + '\'' +
                ", note='" + note + '\'' +
                ", staffName='" + staffName + '\'' +
                ", additionalData='" + additionalData + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
