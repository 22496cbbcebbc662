package me.pelvirio.api.template.warn;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a warning template in the system.
 *
 * <p>A template has a name, a default reason, a description, and a flag
 * telling whether an escalation policy applies to it.
 *
 * <p>Example template:
 * <pre>
 * Template: HACKING
 * Reason: Using unfair advantages
 * Description: Must not use hacks
 * Has escalation: true
 * </pre>
 */
public class WarnTemplate {

    /**
     * Plain immutable snapshot of a template's text fields, built by WarnTemplateAPI from the
     * internal template model.
     */
    @NotNull
    private final String name;
    @NotNull
    private final String reason;
    @NotNull
    private final String description;
    /**
     * Only a flag; this class holds no escalation levels. Read those with
     * WarnTemplateAPI.getAutoActions, which reads warn.yml separately.
     */
    private final boolean hasEscalation;

    /**
     * Creates a new warn template.
     *
     * @param name The template key/name (e.g., "HACKING")
     * @param reason The default reason for warnings using this template
     * @param description Optional detailed description
     * @param hasEscalation Whether this template has an escalation policy
     */
    public WarnTemplate(@NotNull String name, @NotNull String reason, @NotNull String description, boolean hasEscalation) {
        // Values are stored without validation; the @NotNull annotations are not enforced at
        // runtime.
        this.name = name;
        this.reason = reason;
        this.description = description;
        this.hasEscalation = hasEscalation;
    }

    /**
     * Gets the template key/name.
     *
     * @return The template key (e.g., "HACKING")
     */
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Gets the default reason for this template.
     *
     * @return The default reason
     */
    @NotNull
    public String getReason() {
        return reason;
    }

    /**
     * Gets the detailed description of this template.
     *
     * @return The description
     */
    @NotNull
    public String getDescription() {
        return description;
    }

    /**
     * Checks if this template has an escalation policy.
     *
     * @return True if this template has escalation levels
     */
    public boolean hasEscalation() {
        return hasEscalation;
    }

    @Override
    public String toString() {
        return "WarnTemplate{" +
                "name='" + name + '\'' +
                ", reason='" + reason + '\'' +
                ", description='" + description + '\'' +
                ", hasEscalation=" + hasEscalation +
                '}';
    }
}
