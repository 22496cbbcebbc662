/*
 * Immutable description of one ban template: display text, whether an IP ban is applied
 * automatically, escalation settings and a list of per-level durations. getDurationLevel picks the
 * duration entry for an offense number, preferring an exact level and otherwise using the highest
 * one, and getMaxOffenseLevel reports the top level in that list. EscalationConfig and
 * DurationLevel are nested value holders built alongside the template.
 */
package me.pelvirio.data.models;

import java.util.List;

/**
 * Represents a ban template configuration
 */
public class BanTemplate {
    
    private final String key;
    private final String name;
    private final String description;
    private final boolean autoIpBan;
    private final String defaultReason;
    private final EscalationConfig escalation;
    /**
     * Stored by reference as given; may be null, which both lookup methods treat like an empty
     * list.
     */
    private final List<DurationLevel> durations;
    
    public BanTemplate(String key, String name, String description, boolean autoIpBan, 
                      String defaultReason, EscalationConfig escalation, List<DurationLevel> durations) {
        this.key = key;
        this.name = name;
        this.description = description;
        this.autoIpBan = autoIpBan;
        this.defaultReason = defaultReason;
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
    
    public boolean isAutoIpBan() {
        return autoIpBan;
    }
    
    public String getDefaultReason() {
        return defaultReason;
    }
    
    public EscalationConfig getEscalation() {
        return escalation;
    }
    
    public List<DurationLevel> getDurations() {
        return durations;
    }
    
    /**
     * Get the duration level for a specific offense level
     */
    public DurationLevel getDurationLevel(int offenseLevel) {
        if (durations == null || durations.isEmpty()) {
            // With no duration entries there is nothing to apply, so callers must handle null.
            return null;
        }
        
        // Find the exact level or the highest available level
        DurationLevel exactMatch = durations.stream()
                .filter(d -> d.getLevel() == offenseLevel)
                .findFirst()
                .orElse(null);
        
        if (exactMatch != null) {
            return exactMatch;
        }
        
        // If no exact match, use the highest level available
        return durations.stream()
                .max((d1, d2) -> Integer.compare(d1.getLevel(), d2.getLevel()))
                .orElse(durations.get(0));
    }
    
    /**
     * Get the maximum offense level for this template
     */
    public int getMaxOffenseLevel() {
        if (durations == null || durations.isEmpty()) {
            // An absent or empty list reports 1, e.g. levels 1, 2 and 4 report 4; escalation's
            // maxLevel is not consulted here.
            return 1;
        }
        
        return durations.stream()
                .mapToInt(DurationLevel::getLevel)
                .max()
                .orElse(1);
    }
    
    /**
     * Configuration for escalation settings
     */
    public static class EscalationConfig {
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
    }
    
    /**
     * Represents a duration level for escalation
     */
    public static class DurationLevel {
        private final int level;
        private final String duration;
        private final String reasonSuffix;
        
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
        
        public boolean isPermanent() {
            // Only the exact string "0" counts as permanent; null or any other text, even " 0",
            // does not.
            return "0".equals(duration);
        }
    }
}
