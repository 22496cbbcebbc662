/*
 * Holds one player mute record: its case id, reason, the staff member who issued it, whether it
 * targets an IP, and optional extra text. The constructor derives two fields from duration and
 * timestamp, permanence and absolute expiry, so callers read them without repeating that rule. All
 * fields are set once and are only exposed through getters, with toString giving a short summary.
 */
package me.pelvirio.api.mute;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the information of an active mute for a player.
 * Contains details like case ID, reason, duration, expiration time, etc.
 * This class is immutable and thread-safe.
 */
public class ActiveMuteInfo {
    private final int caseId;
    @NotNull
    private final String reason;
    /**
     * A value of -1 or 0 marks a permanent mute; any other value is an offset added to timestamp.
     */
    private final long duration;
    private final long timestamp;
    private final long expiresAt;
    private final boolean permanent;
    @NotNull
    private final String staffName;
    @NotNull
    private final UUID staffUuid;
    private final boolean ipMute;
    @Nullable
    private final String additionalData;

    public ActiveMuteInfo(int caseId, @NotNull String reason, long duration, long timestamp,
                          @NotNull String staffName, @NotNull UUID staffUuid, boolean ipMute,
                          @Nullable String additionalData) {
        this.caseId = caseId;
        this.reason = reason;
        this.duration = duration;
        this.timestamp = timestamp;
        this.staffName = staffName;
        this.staffUuid = staffUuid;
        this.ipMute = ipMute;
        this.additionalData = additionalData;
        // Permanence must be set before expiresAt, because the next line reads it.
        this.permanent = duration == -1 || duration == 0;
        // Example: timestamp 1000 with duration 500 gives expiresAt 1500, while duration 0 gives
        // -1.
        this.expiresAt = permanent ? -1 : timestamp + duration;
    }

    public int getCaseId() {
        return caseId;
    }

    @NotNull
    public String getReason() {
        return reason;
    }

    public long getDuration() {
        return duration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns -1 for permanent mutes, so check isPermanent before comparing this value with a
     * time.
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isPermanent() {
        return permanent;
    }

    @NotNull
    public String getStaffName() {
        return staffName;
    }

    @NotNull
    public UUID getStaffUuid() {
        return staffUuid;
    }

    public boolean isIpMute() {
        return ipMute;
    }

    @Nullable
    public String getAdditionalData() {
        return additionalData;
    }

    @Override
    public String toString() {
        // Leaves out timestamp, staffUuid and additionalData.
        return "ActiveMuteInfo{" +
               "caseId=" + caseId +
               ", reason='" + reason + '\'' +
               ", duration=" + duration +
               ", expiresAt=" + expiresAt +
               ", permanent=" + permanent +
               ", staffName='" + staffName + '\'' +
               ", ipMute=" + ipMute +
               '}';
    }
}
