package me.pelvirio.data.models;

/**
 * Represents a warn template
 */
public class WarnTemplate {
    
    /**
     * Immutable. hasEscalation is only a flag, and unlike BanTemplate this class holds no
     * escalation levels or durations.
     */
    private final String name;
    private final String reason;
    private final String description;
    private final boolean hasEscalation;
    
    public WarnTemplate(String name, String reason, String description, boolean hasEscalation) {
        this.name = name;
        this.reason = reason;
        this.description = description;
        this.hasEscalation = hasEscalation;
    }
    
    /**
     * Get the name of this template
     * @return the template name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Get the reason for this warning
     * @return the warning reason
     */
    public String getReason() {
        return reason;
    }
    
    /**
     * Get the description for staff reference
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Check if this template has escalation
     * @return true if escalation applies
     */
    public boolean hasEscalation() {
        return hasEscalation;
    }
}
