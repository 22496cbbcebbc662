/*
 * Holds the outcome of resolving a ban template for one player: the reason text, the ban length in
 * seconds and in readable form, the offense level used, a permanence flag and a case id. Every
 * value is set once in the constructor and exposed through getters. The class computes nothing
 * itself.
 */
package me.pelvirio.api.template.ban;

import org.jetbrains.annotations.NotNull;

/**
 * Result of resolving a template with context (offense level, duration, etc.).
 */
public class TemplateResult {
    @NotNull
    private final String reason;
    private final long durationSeconds;
    @NotNull
    private final String formattedDuration;
    private final int offenseLevel;
    /**
     * Set independently of durationSeconds, and this class never derives one from the other, so
     * whoever builds the result keeps them consistent.
     */
    private final boolean permanent;
    private final int caseId;

    public TemplateResult(@NotNull String reason, long durationSeconds,
                          @NotNull String formattedDuration, int offenseLevel,
                          boolean permanent, int caseId) {
        this.reason = reason;
        this.durationSeconds = durationSeconds;
        this.formattedDuration = formattedDuration;
        this.offenseLevel = offenseLevel;
        this.permanent = permanent;
        this.caseId = caseId;
    }

    @NotNull
    public String getReason() {
        return reason;
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    @NotNull
    public String getFormattedDuration() {
        return formattedDuration;
    }

    public int getOffenseLevel() {
        return offenseLevel;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public int getCaseId() {
        return caseId;
    }

    @Override
    public String toString() {
        return "TemplateResult{" +
                "reason='" + reason + '\'' +
                ", durationSeconds=" + durationSeconds +
                ", formattedDuration='" + formattedDuration + '\'' +
                ", offenseLevel=" + offenseLevel +
                ", permanent=" + permanent +
                ", caseId=" + caseId +
                '}';
    }
}
