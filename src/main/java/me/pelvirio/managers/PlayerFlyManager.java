/*
 * Toggles staff-granted flight on a player and remembers the player's game mode so it can be
 * restored when flight is turned off. State lives only in two in-memory HashMaps keyed by player
 * UUID, with no locking. A player counts as flying exactly when their UUID is in flyingPlayers.
 * The stored module reference is only kept and handed back; toggling does not use it.
 */
package me.pelvirio.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.pelvirio.ZenithMod;
import me.pelvirio.modules.essentials.GodModule;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class PlayerFlyManager {
    private final ZenithMod plugin;
    private final ZenithLogger logger;

    private GodModule essentialsModule;
    private final Map<UUID, Boolean> flyingPlayers;
    /**
     * Filled when flight is enabled and emptied when it is disabled. It is separate from the map
     * PlayerGodManager keeps.
     */
    private final Map<UUID, org.bukkit.GameMode> originalGameModes;

    public PlayerFlyManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.essentialsModule = null;
        this.flyingPlayers = new HashMap<>();
        this.originalGameModes = new HashMap<>();
    }

    public void setEssentialsModule(GodModule essentialsModule) {
        this.essentialsModule = essentialsModule;
    }

    /**
     * Returns the new state: true when flight was just enabled, and false when it was disabled or
     * an exception was caught. So false alone does not tell success from failure. staffPlayer is
     * not read.
     */
    public boolean toggleFlyMode(Player target, Player staffPlayer, String staffName) {
        try {
            UUID targetUuid = target.getUniqueId();
            String targetName = target.getName();
            boolean isCurrentlyFlying = isFlying(targetUuid);

            if (isCurrentlyFlying) {
                flyingPlayers.remove(targetUuid);
                target.setAllowFlight(false);
                target.setFlying(false);

                // Restoring the old mode after revoking flight lets a creative or spectator player
                // regain that mode's own flight.
                org.bukkit.GameMode originalGameMode = originalGameModes.remove(targetUuid);
                if (originalGameMode != null) {
                    target.setGameMode(originalGameMode);
                }

                logger.info("Player " + targetName + " fly mode disabled by " + staffName);
                return false;
            } else {
                flyingPlayers.put(targetUuid, true);

                // Save original game mode
                originalGameModes.put(targetUuid, target.getGameMode());

                // The game mode is switched before flight is allowed, because a game mode change
                // in Bukkit resets the flight permission and would undo setAllowFlight if it came
                // afterwards.
                target.setGameMode(org.bukkit.GameMode.SURVIVAL);
                target.setAllowFlight(true);
                target.setFlying(true);

                logger.info("Player " + targetName + " fly mode enabled by " + staffName);
                return true;
            }

        } catch (Exception e) {
            logger.error("Error toggling fly mode for player " + target.getName(), e);
            return false;
        }
    }

    /**
     * Only the presence of the UUID counts; the stored value is always true.
     */
    public boolean isFlying(UUID playerUuid) {
        return flyingPlayers.containsKey(playerUuid);
    }

    public boolean isFlying(Player player) {
        return isFlying(player.getUniqueId());
    }

    public GodModule getEssentialsModule() {
        return essentialsModule;
    }

    /**
     * Null when flight is off, since disabling removes the entry.
     */
    public org.bukkit.GameMode getOriginalGameMode(UUID playerUuid) {
        return originalGameModes.get(playerUuid);
    }

    public org.bukkit.GameMode getOriginalGameMode(Player player) {
        return getOriginalGameMode(player.getUniqueId());
    }
}
