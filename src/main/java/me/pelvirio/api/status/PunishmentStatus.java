package me.pelvirio.api.status;

import org.jetbrains.annotations.Nullable;

/**
 * Represents the current punishment status of a player.
 *
 * <p>Includes information about:
 * <ul>
 *   <li>Player-specific bans and mutes</li>
 *   <li>Bans and mutes on the player's latest IP</li>
 *   <li>Active case IDs</li>
 * </ul>
 */
public class PunishmentStatus {
    /**
     * Immutable snapshot. The constructor does not check the flags against the case IDs, so a
     * banned status may still carry a null ban case, and the reverse.
     */
    private final boolean banned;
    private final boolean ipBanned;
    private final boolean muted;
    private final boolean ipMuted;
    /**
     * Null means no case applies; toString prints it as "null".
     */
    @Nullable
    private final Integer activeCase;
    @Nullable
    private final Integer activeBanCase;
    @Nullable
    private final Integer activeMuteCase;

    /**
     * The booleans come in banned, ipBanned, muted, ipMuted order. Swapping two of them still
     * compiles without warning, so callers must keep this order.
     */
    public PunishmentStatus(boolean banned, boolean ipBanned, boolean muted, boolean ipMuted,
                           @Nullable Integer activeCase, @Nullable Integer activeBanCase, @Nullable Integer activeMuteCase) {
        this.banned = banned;
        this.ipBanned = ipBanned;
        this.muted = muted;
        this.ipMuted = ipMuted;
        this.activeCase = activeCase;
        this.activeBanCase = activeBanCase;
        this.activeMuteCase = activeMuteCase;
    }

    /**
     * Gets whether the player is banned
     *
     * @return true if banned
     */
    public boolean isBanned() {
        return banned;
    }

    /**
     * Gets whether the player's IP is banned
     *
     * @return true if IP is banned
     */
    public boolean isIpBanned() {
        return ipBanned;
    }

    /**
     * Gets whether the player is muted
     *
     * @return true if muted
     */
    public boolean isMuted() {
        return muted;
    }

    /**
     * Gets whether the player's IP is muted
     *
     * @return true if IP is muted
     */
    public boolean isIpMuted() {
        return ipMuted;
    }

    /**
     * Gets whether the player has any active punishment
     *
     * @return true if banned, muted, IP banned, or IP muted
     */
    public boolean hasActivePunishment() {
        // Also true when only the player's latest IP is banned or muted. A player with no personal
        // ban or mute can still count as punished.
        return banned || ipBanned || muted || ipMuted;
    }

    /**
     * Gets the active case ID if the player has one
     *
     * @return the case ID, or null if no active case
     */
    @Nullable
    public Integer getActiveCase() {
        return activeCase;
    }

    /**
     * Gets the active ban case ID
     *
     * @return the ban case ID, or null if not banned
     */
    @Nullable
    public Integer getActiveBanCase() {
        return activeBanCase;
    }

    /**
     * Gets the active mute case ID
     *
     * @return the mute case ID, or null if not muted
     */
    @Nullable
    public Integer getActiveMuteCase() {
        return activeMuteCase;
    }

    @Override
    public String toString() {
        return "PunishmentStatus{" +
                "banned=" + banned +
                ", ipBanned=" + ipBanned +
                ", muted=" + muted +
                ", ipMuted=" + ipMuted +
                ", activeCase=" + activeCase +
                ", activeBanCase=" + activeBanCase +
                ", activeMuteCase=" + activeMuteCase +
                '}';
    }
}
