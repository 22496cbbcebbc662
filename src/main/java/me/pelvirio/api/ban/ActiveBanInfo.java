package me.pelvirio.api.ban;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents information about an active ban.
 * 
 * This class contains all details about a currently active ban, including
 * the case ID, reason, duration, timestamp, and who issued it.
 */
public class ActiveBanInfo {
    
    private final int caseId;
    @NotNull
    private final String reason;
    private final long duration;
    private final long timestamp;
    /**
     * Derived in the constructor from duration and timestamp, and final, so it can never disagree
     * with them.
     */
    private final long expiresAt;
    private final boolean permanent;
    @NotNull
    private final String staffName;
    @NotNull
    private final UUID staffUuid;
    private final boolean ipBan;
    @Nullable
    private final String additionalData;
    
    /**
     * Creates a new ActiveBanInfo.
     * 
     * @param caseId The case ID
     * @param reason The ban reason
     * @param duration The ban duration in milliseconds (-1 or 0 for permanent)
     * @param timestamp The timestamp when the ban was issued
     * @param staffName The name of the staff member who issued the ban
     * @param staffUuid The UUID of the staff member who issued the ban
     * @param ipBan Whether this is an IP ban
     * @param additionalData Flexible JSON field for extra metadata (can be null)
     */
    public ActiveBanInfo(int caseId, @NotNull String reason, long duration, long timestamp,
                         @NotNull String staffName, @NotNull UUID staffUuid, boolean ipBan,
                         @Nullable String additionalData) {
        this.caseId = caseId;
        this.reason = reason;
        this.duration = duration;
        this.timestamp = timestamp;
        this.staffName = staffName;
        this.staffUuid = staffUuid;
        this.ipBan = ipBan;
        this.additionalData = additionalData;
        // Both -1 and 0 mean permanent. Any other value, even another negative one, gives a timed
        // ban.
        this.permanent = duration == -1 || duration == 0;
        // A permanent ban gets the sentinel -1 here. Otherwise it is issue time plus duration:
        // timestamp 1,000,000 with duration 3,600,000 gives expiresAt 4,600,000.
        this.expiresAt = permanent ? -1 : (timestamp + duration);
    }
    
    /**
     * Gets the case ID.
     * 
     * @return The case ID
     */
    public int getCaseId() {
        return caseId;
    }
    
    /**
     * Gets the ban reason.
     * 
     * @return The reason
     */
    @NotNull
    public String getReason() {
        return reason;
    }
    
    /**
     * Gets the ban duration in milliseconds.
     * 
     * @return The duration in milliseconds, or -1 or 0 for permanent
     */
    public long getDuration() {
        // Returned raw, so a permanent ban shows as -1 or 0. Use isPermanent() rather than
        // comparing this value.
        return duration;
    }
    
    /**
     * Gets the timestamp when the ban was issued.
     * 
     * @return The timestamp in milliseconds
     */
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * Gets the expiration timestamp.
     * 
     * @return The expiration timestamp in milliseconds, or -1 for permanent bans
     */
    public long getExpiresAt() {
        // Check isPermanent() before comparing this with the current time, since -1 would read as
        // long expired.
        return expiresAt;
    }
    
    /**
     * Checks if this is a permanent ban.
     * 
     * @return true if the ban is permanent, false otherwise
     */
    public boolean isPermanent() {
        return permanent;
    }
    
    /**
     * Gets the staff name who issued the ban.
     * 
     * @return The staff name
     */
    @NotNull
    public String getStaffName() {
        return staffName;
    }
    
    /**
     * Gets the staff UUID who issued the ban.
     * 
     * @return The staff UUID
     */
    @NotNull
    public UUID getStaffUuid() {
        return staffUuid;
    }
    
    /**
     * Checks if this is an IP ban.
     * 
     * @return true if this is an IP ban, false otherwise
     */
    public boolean isIpBan() {
        return ipBan;
    }
    
    /**
     * Gets additional data (flexible JSON field).
     * This can store any extra metadata in JSON format.
     * 
     * @return The additional data (can be null)
     */
    @Nullable
    public String getAdditionalData() {
        return additionalData;
    }
    
    /**
     * Leaves out the timestamp, staff UUID and additional data.
     */
    @Override
    public String toString() {
        return "ActiveBanInfo{" +
                "caseId=" + caseId +
                ", reason='" + reason + '\'' +
                ", duration=" + duration +
                ", expiresAt=" + expiresAt +
                ", permanent=" + permanent +
                ", staffName='" + staffName + '\'' +
                ", ipBan=" + ipBan +
                '}';
    }
}
