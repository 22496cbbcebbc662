/*
 * Holds one stored warning as an unchangeable value: the warned player, the reason, the staff
 * name, when it was given, its case id and optional extra data.
 */
package me.pelvirio.data.models;

import java.util.UUID;

/**
 * Represents one stored warning from the warns table
 */
public class WarnData {
    
    /**
     * All fields are final. additionalData may be null.
     */
    private final UUID playerUuid;
    /**
     * The name stored with the warning, kept apart from playerUuid.
     */
    private final String playerName;
    private final String reason;
    private final String staffName;
    /**
     * A raw long with no unit enforced by this class.
     */
    private final long timestamp;
    /**
     * Stored as given; this class does not check that it is positive or unique.
     */
    private final int caseId;
    private final String additionalData;
    
    /**
     * Copies each argument unchecked, so any null passed in is kept.
     */
    public WarnData(UUID playerUuid, String playerName, String reason, String staffName, long timestamp,
                    int caseId, String additionalData) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.reason = reason;
        this.staffName = staffName;
        this.timestamp = timestamp;
        this.caseId = caseId;
        this.additionalData = additionalData;
    }
    
    /**
     * Each getter returns its stored field directly.
     */
    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public String getReason() { return reason; }
    public String getStaffName() { return staffName; }
    public long getTimestamp() { return timestamp; }
    public int getCaseId() { return caseId; }
    public String getAdditionalData() { return additionalData; }
}
