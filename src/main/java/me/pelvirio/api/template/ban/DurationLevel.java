package me.pelvirio.api.template.ban;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a duration level in a ban template.
 */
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
     * Checks if this duration level represents a permanent ban.
     *
     * @return true if duration is "0", false otherwise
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
