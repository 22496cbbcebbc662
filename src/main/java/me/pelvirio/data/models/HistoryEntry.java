/*
 * Holds one stored case as an unchangeable value: who was punished and by whom, the punishment
 * type and reason, timing, whether it is active, extra data and the server it came from.
 */
package me.pelvirio.data.models;

import java.util.UUID;

/**
 * Represents one stored case from the history table
 */
public class HistoryEntry {
    
    /**
     * All fields are final. staffUuid, targetIp, additionalData and serverName may be null; the
     * constructor without a server name always leaves serverName null.
     */
    private final int caseId;
    /**
     * A null here is stored as is, since the constructor does not check it.
     */
    private final UUID targetUuid;
    private final String targetName;
    private final String targetIp;
    private final UUID staffUuid;
    private final String staffName;
    private final String punishmentType;
    private final String reason;
    /**
     * Stored as a plain long; this class applies no unit or range to it.
     */
    private final long timestamp;
    /**
     * Kept separate from timestamp, and not checked against it or against active.
     */
    private final long duration;
    private final boolean active;
    /**
     * Free text held as given and never parsed by this class.
     */
    private final String additionalData;
    private final String serverName;
    
    /**
     * Used when no server name is known; it delegates to the full constructor with a null
     * serverName.
     */
    public HistoryEntry(int caseId, UUID targetUuid, String targetName, String targetIp, UUID staffUuid,
                        String staffName, String punishmentType, String reason, long timestamp, long duration,
                        boolean active, String additionalData) {
        this(caseId, targetUuid, targetName, targetIp, staffUuid, staffName, punishmentType, reason,
                timestamp, duration, active, additionalData, null);
    }
    
    /**
     * Copies each argument into its field unchecked, so nulls and any values given are stored
     * exactly as passed.
     */
    public HistoryEntry(int caseId, UUID targetUuid, String targetName, String targetIp, UUID staffUuid,
                        String staffName, String punishmentType, String reason, long timestamp, long duration,
                        boolean active, String additionalData, String serverName) {
        this.caseId = caseId;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.targetIp = targetIp;
        this.staffUuid = staffUuid;
        this.staffName = staffName;
        this.punishmentType = punishmentType;
        this.reason = reason;
        this.timestamp = timestamp;
        this.duration = duration;
        this.active = active;
        this.additionalData = additionalData;
        this.serverName = serverName;
    }
    
    /**
     * Each getter returns its field directly. The UUID and String values are themselves immutable,
     * so entries can be shared between threads.
     */
    public int getCaseId() { return caseId; }
    public UUID getTargetUuid() { return targetUuid; }
    public String getTargetName() { return targetName; }
    public String getTargetIp() { return targetIp; }
    public UUID getStaffUuid() { return staffUuid; }
    public String getStaffName() { return staffName; }
    public String getPunishmentType() { return punishmentType; }
    public String getReason() { return reason; }
    public long getTimestamp() { return timestamp; }
    public long getDuration() { return duration; }
    public boolean isActive() { return active; }
    public String getAdditionalData() { return additionalData; }
    public String getServerName() { return serverName; }
}
