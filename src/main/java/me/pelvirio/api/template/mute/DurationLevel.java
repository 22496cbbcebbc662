/*
 * Holds one escalation step of a mute template: the offense level it applies to, a duration string
 * and a reason suffix. Instances are immutable, and MuteTemplate looks them up by level. A
 * duration of exactly "0" marks the step as permanent.
 */
package me.pelvirio.api.template.mute;

import org.jetbrains.annotations.NotNull;

public class DurationLevel {
    private final int level;
    @NotNull
    private final String duration;
    @NotNull
    private final String reasonSuffix;
    
    public DurationLevel(int level, @NotNull String duration, @NotNull String reasonSuffix) {
        this.level = level;
        this.duration = duration;
        this.reasonSuffix = reasonSuffix;
    }
    
    public int getLevel() {
        return level;
    }
    
    @NotNull
    public String getDuration() {
        return duration;
    }
    
    @NotNull
    public String getReasonSuffix() {
        return reasonSuffix;
    }
    
    /**
     * Only the exact string "0" counts, so values such as "00" or " 0" are not permanent.
     */
    public boolean isPermanent() {
        return "0".equals(duration);
    }
    
    @Override
    public String toString() {
        return "DurationLevel{" +
                "level=" + level +
                ", duration='" + duration + '\'' +
                ", reasonSuffix='" + reasonSuffix + '\'' +
                ", permanent=" + isPermanent() +
                '}';
    }
}
