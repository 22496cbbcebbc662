/*
 * Immutable holder for a template's escalation settings: whether escalation is on, whether
 * offenses are counted per IP instead of per player, and a maximum level.
 */
package me.pelvirio.api.template.mute;

public class EscalationConfig {
    private final boolean enabled;
    /**
     * MuteTemplateAPI reads this to choose between the latest IP and the UUID string as the key
     * for counting offenses.
     */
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
