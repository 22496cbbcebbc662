/*
 * Toggles invulnerability on players for staff, putting them in survival mode while it is on and
 * restoring their previous game mode when it is turned off. A player counts as in god mode exactly
 * when their UUID is in godPlayers. Both maps are plain HashMaps with no locking and are kept only
 * in memory. The god module reference is stored and returned but not used by the toggle.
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

public class PlayerGodManager {
    private final ZenithMod plugin;
    private final ZenithLogger logger;

    // God module reference
    private GodModule godModule;

    // Active god mode players (UUID -> boolean)
    private final Map<UUID, Boolean> godPlayers;

    // Store original game modes for players
    private final Map<UUID, org.bukkit.GameMode> originalGameModes;

    public PlayerGodManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.godModule = null;
        this.godPlayers = new HashMap<>(); // Active god mode players
        this.originalGameModes = new HashMap<>(); // Store original modes
    }

    public void setGodModule(GodModule godModule) {
        this.godModule = godModule;
    }

    /**
     * Returns the new state: true when god mode was just enabled, and false when it was disabled
     * or an exception was caught and logged. staffPlayer is not read, and staffName appears only
     * in the log.
     */
    public boolean toggleGodMode(Player target, Player staffPlayer, String staffName) {
        try {
            UUID targetUuid = target.getUniqueId();
            String targetName = target.getName();
            boolean isCurrentlyGod = isGod(targetUuid);

            if (isCurrentlyGod) {
                // Disable god mode
                godPlayers.remove(targetUuid);
                target.setInvulnerable(false);

                // Restore original game mode
                org.bukkit.GameMode originalGameMode = originalGameModes.remove(targetUuid);
                // remove both reads and clears the saved mode. If none was saved, the player keeps
                // their current mode.
                if (originalGameMode != null) {
                    target.setGameMode(originalGameMode);
                }

                logger.info("Player " + targetName + " god mode disabled by " + staffName);
                return false; // Now not in god mode
            } else {
                // Enable god mode
                godPlayers.put(targetUuid, true);

                // Save original game mode and set to survival
                originalGameModes.put(targetUuid, target.getGameMode());
                // Forcing survival takes away any creative or spectator immunity while this is on,
                // so setInvulnerable is what protects the player. The old mode is saved first so
                // it can be put back.
                target.setGameMode(org.bukkit.GameMode.SURVIVAL);
                target.setInvulnerable(true);

                logger.info("Player " + targetName + " god mode enabled by " + staffName);
                return true; // Now in god mode
            }

        } catch (Exception e) {
            logger.error("Error toggling god mode for player " + target.getName(), e);
            return false;
        }
    }

    public boolean isGod(UUID playerUuid) {
        return godPlayers.containsKey(playerUuid);
    }

    public boolean isGod(Player player) {
        return isGod(player.getUniqueId());
    }

    public GodModule getGodModule() {
        return godModule;
    }

    /**
     * Null when god mode is off, since disabling removes the entry.
     */
    public org.bukkit.GameMode getOriginalGameMode(UUID playerUuid) {
        return originalGameModes.get(playerUuid);
    }

    public org.bukkit.GameMode getOriginalGameMode(Player player) {
        return getOriginalGameMode(player.getUniqueId());
    }
}
