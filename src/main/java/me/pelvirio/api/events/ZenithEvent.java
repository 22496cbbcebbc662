package me.pelvirio.api.events;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for all Zenith events.
 * 
 * <p>All events in Zenith extend this class to provide type-safe event handling
 * with automatic thread dispatching to primary thread.</p>
 * 
 * @see ZenithEventBus
 */
public abstract class ZenithEvent {
    
    /**
     * Set once in the constructor. Only the cancelled flag can change afterwards.
     */
    @NotNull
    private final UUID playerUuid;
    @NotNull
    private final String playerName;
    /**
     * Null means console. staffName is never null, even for console.
     */
    @Nullable
    private final UUID staffUuid;
    @NotNull
    private final String staffName;
    @NotNull
    private final String reason;
    private final int caseId;
    /**
     * ZenithEventBus keeps calling later handlers after one sets this, so each handler must check
     * it itself.
     */
    private boolean cancelled = false;
    
    protected ZenithEvent(@NotNull UUID playerUuid, @NotNull String playerName,
                         @Nullable UUID staffUuid, @NotNull String staffName,
                         @NotNull String reason, int caseId) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.staffUuid = staffUuid;
        this.staffName = staffName;
        this.reason = reason;
        this.caseId = caseId;
    }
    
    /**
     * Gets the UUID of the player involved in this event.
     * 
     * @return The player UUID
     */
    @NotNull
    public UUID getPlayerUuid() {
        return playerUuid;
    }
    
    /**
     * Gets the name of the player involved in this event.
     * 
     * @return The player name
     */
    @NotNull
    public String getPlayerName() {
        return playerName;
    }
    
    /**
     * Gets the Player object involved in this event.
     * 
     * @return The Player, or null if offline
     */
    @Nullable
    public Player getPlayer() {
        // Looked up on every call, so it reflects the current online state and returns null once
        // the player leaves.
        return Bukkit.getPlayer(playerUuid);
    }
    
    /**
     * Gets the UUID of the staff member who performed the action.
     * 
     * @return The staff UUID, or null if console
     */
    @Nullable
    public UUID getStaffUuid() {
        return staffUuid;
    }
    
    /**
     * Gets the name of the staff member who performed the action.
     * 
     * @return The staff name
     */
    @NotNull
    public String getStaffName() {
        return staffName;
    }
    
    /**
     * Gets the Player object of the staff member.
     * 
     * @return The staff Player, or null if console or offline
     */
    @Nullable
    public Player getStaffPlayer() {
        // Console (null UUID) returns null without a lookup.
        return staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
    }
    
    /**
     * Gets the reason for this action.
     * 
     * @return The reason
     */
    @NotNull
    public String getReason() {
        return reason;
    }
    
    /**
     * Gets the case ID associated with this action.
     * 
     * @return The case ID
     */
    public int getCaseId() {
        return caseId;
    }
    
    /**
     * Checks if this event has been cancelled.
     * 
     * @return true if cancelled, false otherwise
     */
    public boolean isCancelled() {
        return cancelled;
    }
    
    /**
     * Sets the cancelled state of this event.
     * 
     * @param cancelled Whether to cancel this event
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
