/*
 * Immutable outcome of applying a mute template to one player: the final reason, the duration in
 * seconds and as display text, the offense level used, a permanent flag and a case id.
 * MuteTemplateAPI builds it from the manager's result and works out the permanent flag itself from
 * whether the chosen duration string is "0".
 */
package me.pelvirio.api.template.mute;

import org.jetbrains.annotations.NotNull;

public class TemplateResult {
    @NotNull
    private final String reason;
    /**
     * Taken as given from the manager. The permanent flag is computed separately, so the two
     * values are not checked against each other.
     */
    private final long durationSeconds;
    @NotNull
    private final String formattedDuration;
    private final int offenseLevel;
    private final boolean permanent;
    /**
     * Passed through from the manager's result without validation.
     */
    private final int caseId;
    
    public TemplateResult(
            @NotNull String reason,
            long durationSeconds,
            @NotNull String formattedDuration,
            int offenseLevel,
            boolean permanent,
            int caseId) {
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
