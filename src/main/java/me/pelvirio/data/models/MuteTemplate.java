/*
 * Holds one mute template as a value object: its key, display text, default reason and
 * auto-IP-mute flag. It also holds two nested types, Escalation for the escalation settings and
 * DurationLevel for one escalation step's duration and reason suffix. The template only stores
 * these values, and none are checked or parsed here.
 */
package me.pelvirio.data.models;

import java.util.List;

/**
 * Represents a mute template configuration
 */
public class MuteTemplate {
    
    /**
     * Fields are set once. The durations list is stored as given, so changes made to it by the
     * caller show through getDurations. escalation and durations may be null (the manager's
     * display-name error placeholder has both null).
     */
    private final String key;
    private final String name;
    private final String description;
    private final String defaultReason;
    private final boolean autoIpMute;
    /**
     * Null when the template has no escalation settings, so callers must check before reading its
     * flags.
     */
    private final Escalation escalation;
    private final List<DurationLevel> durations;
    
    public MuteTemplate(String key, String name, String description, String defaultReason,
                        boolean autoIpMute, Escalation escalation, List<DurationLevel> durations) {
        this.key = key;
        this.name = name;
        this.description = description;
        this.defaultReason = defaultReason;
        this.autoIpMute = autoIpMute;
        this.escalation = escalation;
        this.durations = durations;
    }
    
    public String getKey() {
        return key;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getDefaultReason() {
        return defaultReason;
    }
    
    public boolean isAutoIpMute() {
        return autoIpMute;
    }
    
    public Escalation getEscalation() {
        return escalation;
    }
    
    public List<DurationLevel> getDurations() {
        return durations;
    }
    
    /**
     * Configuration for escalation settings
     */
    public static class Escalation {
        private final boolean enabled;
        /**
         * Only a flag stored here; this class does not use it.
         */
        private final boolean trackByIp;
        /**
         * Stored as given; this class does not compare it with the levels in durations.
         */
        private final int maxLevel;
        
        /**
         * All three values are final and set only here.
         */
        public Escalation(boolean enabled, boolean trackByIp, int maxLevel) {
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
    }
    
    /**
     * Represents a duration level for escalation
     */
    public static class DurationLevel {
        /**
         * Nothing here ties a level number to its position in the durations list or keeps it
         * unique.
         */
        private final int level;
        /**
         * Held as unparsed text, so it is not checked for a valid format here.
         */
        private final String duration;
        /**
         * Stored as given; this class does not join it to any reason.
         */
        private final String reasonSuffix;
        
        /**
         * Copies the three values unchecked, so null strings are kept as null.
         */
        public DurationLevel(int level, String duration, String reasonSuffix) {
            this.level = level;
            this.duration = duration;
            this.reasonSuffix = reasonSuffix;
        }
        
        public int getLevel() {
            return level;
        }
        
        public String getDuration() {
            return duration;
        }
        
        public String getReasonSuffix() {
            return reasonSuffix;
        }
    }
}
