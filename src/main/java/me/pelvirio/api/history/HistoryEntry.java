/*
 * Holds one punishment-history record as handed out by HistoryAPI, built only through the
 * constructor and read through getters. Every field is final, so an entry is a snapshot that does
 * not change after it is built. The @NotNull and @Nullable annotations mark additionalData as the
 * only field meant to be absent; the constructor stores every value as given without checking it.
 */
package me.pelvirio.api.history;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HistoryEntry {
    /**
     * The key looked up by HistoryAPI.getHistoryByCaseId and getCaseById.
     */
    private final int caseId;
    @NotNull
    private final UUID targetUuid;
    @NotNull
    private final String targetName;
    @NotNull
    private final String targetIp;
    @NotNull
    private final UUID staffUuid;
    @NotNull
    private final String staffName;
    @NotNull
    private final String punishmentType;
    @NotNull
    private final String reason;
    private final long timestamp;
    private final long duration;
    /**
     * Copied when the entry is built, so it does not follow later changes to the stored record.
     */
    private final boolean active;
    @Nullable
    private final String additionalData;

    public HistoryEntry(int caseId, @NotNull UUID targetUuid, @NotNull String targetName, @NotNull String targetIp, @NotNull UUID staffUuid, @NotNull String staffName, @NotNull String punishmentType, @NotNull String reason, long timestamp, long duration, boolean active, @Nullable String additionalData) {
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
    }

    public int getCaseId() {
        return this.caseId;
    }

    @NotNull
    public UUID getTargetUuid() {
        return this.targetUuid;
    }

    @NotNull
    public String getTargetName() {
        return this.targetName;
    }

    @NotNull
    public String getTargetIp() {
        return this.targetIp;
    }

    @NotNull
    public UUID getStaffUuid() {
        return this.staffUuid;
    }

    @NotNull
    public String getStaffName() {
        return this.staffName;
    }

    @NotNull
    public String getPunishmentType() {
        return this.punishmentType;
    }

    @NotNull
    public String getReason() {
        return this.reason;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public long getDuration() {
        return this.duration;
    }

    public boolean isActive() {
        return this.active;
    }

    @Nullable
    public String getAdditionalData() {
        return this.additionalData;
    }

    @Override
    public String toString() {
        // Prints every field, including targetIp; a null additionalData appears as
        // additionalData='null', because string concatenation renders null as the text null.
        return "HistoryEntry{caseId=" + this.caseId + ", targetUuid=" + this.targetUuid + ", targetName='" + this.targetName + "', targetIp='" + this.targetIp + "', staffUuid=" + this.staffUuid + ", staffName='" + this.staffName + "', punishmentType='" + this.punishmentType + "', reason='" + this.reason + "', timestamp=" + this.timestamp + ", duration=" + this.duration + ", active=" + this.active + ", additionalData='" + this.additionalData + "'}";
    }
}
