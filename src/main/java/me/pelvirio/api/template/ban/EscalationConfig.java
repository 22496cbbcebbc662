/*
 * Carries a template's escalation settings as three final values: whether escalation is on,
 * whether offenses are counted by the player's latest IP address instead of their UUID, and the
 * highest level. It has no behavior beyond getters and a text form.
 */
package me.pelvirio.api.template.ban;

/**
 * Represents escalation configuration for a ban template.
 */
public class EscalationConfig {
    private final boolean enabled;
    private final boolean trackByIp;
    private final int maxLevel;

    public EscalationConfig(boolean enabled, boolean trackByIp, int maxLevel) {
        this.enabled = enabled;
        this.trackByIp = trackByIp;
        this.maxLevel = maxLevel;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isTrackByIp() {
        return trackByIp;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return "EscalationConfig{" +
                "enabled=" + enabled +
                ", trackByIp=" + trackByIp +
                ", maxLevel=" + maxLevel +
                '}';
    }
}
