package me.pelvirio.api.template.warn;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a single escalation level in an escalation policy.
 *
 * <p>An escalation level defines what action should be taken when a player
 * reaches a certain number of warnings.
 *
 * <p>Example:
 * <pre>
 * Level 2: After 2 warnings → Mute for 24h
 * Level 3: After 3 warnings → Ban for 7d
 * </pre>
 */
public class EscalationLevel {

    /**
     * Threshold is stored as given, with no range check; zero or negative counts are accepted.
     * Levels read from config are sorted ascending by this value.
     */
    private final int warningCount;
    @NotNull
    private final String action;
    @NotNull
    private final String duration;
    @NotNull
    private final String reason;

    /**
     * Creates a new escalation level.
     *
     * @param warningCount The warning count threshold for this level
     * @param action The action to take (e.g., "mute", "tempban", "ban", "kick", "none")
     * @param duration The duration (e.g., "24h", "7d")
     * @param reason The reason message for the auto-action
     */
    public EscalationLevel(int warningCount, @NotNull String action, @NotNull String duration, @NotNull String reason) {
        // No null checks are made here; the @NotNull annotations only document the contract.
        this.warningCount = warningCount;
        this.action = action;
        this.duration = duration;
        this.reason = reason;
    }

    /**
     * Gets the warning count threshold for this level.
     *
     * @return The warning count
     */
    public int getWarningCount() {
        return warningCount;
    }

    /**
     * Gets the action to take at this level.
     *
     * @return The action (e.g., "mute", "tempban", "ban", "kick", "none")
     */
    @NotNull
    public String getAction() {
        return action;
    }

    /**
     * Gets the duration for this action.
     *
     * @return The duration (e.g., "24h", "7d")
     */
    @NotNull
    public String getDuration() {
        return duration;
    }

    /**
     * Gets the reason message for this escalation level.
     *
     * @return The reason message
     */
    @NotNull
    public String getReason() {
        return reason;
    }

    /**
     * Checks if this is a permanent action.
     *
     * @return True if duration is "0" or "permanent" (case-insensitive)
     */
    public boolean isPermanent() {
        // "0" must match exactly, while "permanent" ignores case. So "PERMANENT" is permanent, but
        // "0d" and the empty default duration are not.
        return "0".equals(duration) || "permanent".equalsIgnoreCase(duration);
    }

    /**
     * Checks if this level has an auto-action.
     *
     * @return True if action is not "none"
     */
    public boolean hasAction() {
        // Case-insensitive: "none", "None" and "NONE" all mean no auto-action. Any other string,
        // including an empty one, counts as an action.
        return !"none".equalsIgnoreCase(action);
    }

    @Override
    public String toString() {
        return "EscalationLevel{" +
                "warningCount=" + warningCount +
                ", action='" + action + '\'' +
                ", duration='" + duration + '\'' +
                ", reason='" + reason + '\'' +
                '}';
    }
}
