/*
 * Freezes and unfreezes players on a background thread. Each freeze is recorded as a FREEZE
 * history entry, and the target is told through the freeze module's configured messages, or
 * through a built-in message when no module is available. Frozen state is held only in a
 * concurrent map keyed by UUID, so it starts empty and is not rebuilt from history. freezePlayer
 * claims the map slot before writing history and releases it if the write reports failure;
 * unfreezePlayer deactivates the active FREEZE entry and clears the slot. Both return futures that
 * complete with false when an exception is caught.
 */
package me.pelvirio.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.modules.freeze.FreezeModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.IPUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.entity.Player;

public class PlayerFreezeManager {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final HistoryRepository historyRepository;

    // Freeze module reference
    private FreezeModule freezeModule;

    // Active frozen players (UUID -> frozen flag)
    private final Map<UUID, Boolean> frozenPlayers;

    public PlayerFreezeManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.historyRepository = plugin.getDatabaseManager().getHistoryRepository();
        this.freezeModule = null;
        // Concurrent because freeze and unfreeze tasks run on pool threads and can overlap.
        this.frozenPlayers = new ConcurrentHashMap<>(); // Active frozen players
    }

    public void setFreezeModule(FreezeModule freezeModule) {
        this.freezeModule = freezeModule;
    }

    /**
     * A null staff is recorded under the name Console with the all-zero UUID.
     */
    public CompletableFuture<Boolean> freezePlayer(Player target, Player staff, String reason) {
        return freezePlayer(target, staff, staff != null ? staff.getName() : "Console", reason);
    }

    public CompletableFuture<Boolean> freezePlayer(Player target, Player staffPlayer, String staffName, String reason) {
        // supplyAsync without an executor runs on the common ForkJoinPool. The join calls below
        // block that worker until the repository futures finish.
        return CompletableFuture.supplyAsync(() -> {
            try {
                UUID targetUuid = target.getUniqueId();
                String targetName = target.getName();
                String targetIp = getPlayerIp(target);
                UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0L, 0L);

                // putIfAbsent claims the slot atomically, so two concurrent freezes of the same
                // player cannot both proceed. The one that loses returns false without touching
                // history.
                if (frozenPlayers.putIfAbsent(targetUuid, true) != null) {
                    logger.warning("Player " + targetName + " is already frozen");
                    return false;
                }

                // Create history entry
                int caseId = historyRepository.createHistoryEntry(
                        targetUuid, targetName, targetIp,
                        staffUuid, staffName,
                        "FREEZE", reason, -1L, "{}"
                ).join();

                // A case id of zero or less is treated as a failed write. The slot claimed above
                // is then released, so the player is not left frozen without a record.
                if (caseId > 0) {
                    logger.info("Player " + targetName + " frozen by " + staffName + " (Case #" + caseId + ")");

                    // Get freeze module for messages
                    FreezeModule currentFreezeModule = freezeModule != null ? freezeModule : plugin.getFreezeModule();
                    // A module set through setFreezeModule is used first; otherwise the plugin's
                    // module is looked up on each call, so messages work even if setFreezeModule
                    // was never called.
                    if (currentFreezeModule != null) {
                        // Only {staff} and {reason} are substituted in the configured message.
                        String message = currentFreezeModule.getConfig().getPlayerFrozenMessage()
                                .replace("{staff}", staffName)
                                .replace("{reason}", reason);
                        target.sendMessage(ColorUtils.colorize(message));
                    } else {
                        target.sendMessage(ColorUtils.colorize("&#FF5555You have been frozen by " + staffName + "! &#FFAAAAReason: " + reason));
                    }

                    return true;
                } else {
                    frozenPlayers.remove(targetUuid);
                    logger.error("Failed to create history entry for freeze");
                    return false;
                }

            } catch (Exception e) {
                logger.error("Error freezing player " + target.getName(), e);
                return false;
            }
        });
    }

    public CompletableFuture<Boolean> unfreezePlayer(Player target, Player staff, String reason) {
        return unfreezePlayer(target, staff, staff != null ? staff.getName() : "Console", reason);
    }

    /**
     * Returns true whenever the player was marked frozen and no exception occurred, even if no
     * active history entry exists or deactivating it fails. It returns false only when the player
     * is not frozen or an exception is caught.
     */
    public CompletableFuture<Boolean> unfreezePlayer(Player target, Player staffPlayer, String staffName, String reason) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                UUID targetUuid = target.getUniqueId();
                String targetName = target.getName();
                getPlayerIp(target);
                UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0L, 0L);

                // Only the in-memory flag decides. A player with an active FREEZE entry but no map
                // entry, as after a restart, is reported as not frozen.
                if (!isFrozen(targetUuid)) {
                    logger.warning("Player " + targetName + " is not frozen");
                    return false;
                }

                // Get the active freeze entry
                HistoryEntry freezeEntry = historyRepository.getActivePunishment(targetUuid, "FREEZE").join();
                if (freezeEntry != null) {
                    // Deactivate the history entry
                    boolean deactivated = historyRepository.updateHistoryEntry(freezeEntry.getCaseId(), false).join();
                    // When deactivation succeeds, the slot is freed and the case id from the entry
                    // is logged. Any other outcome falls through to the code below.
                    if (deactivated) {
                        // Unfreeze the player
                        frozenPlayers.remove(targetUuid);

                        logger.info("Player " + targetName + " unfrozen by " + staffName + " (Case #" + freezeEntry.getCaseId() + ")");

                        // Get freeze module for messages
                        FreezeModule currentFreezeModule = freezeModule != null ? freezeModule : plugin.getFreezeModule();
                        if (currentFreezeModule != null) {
                            String message = currentFreezeModule.getConfig().getPlayerUnfrozenMessage()
                                    .replace("{staff}", staffName)
                                    .replace("{reason}", reason);
                            target.sendMessage(ColorUtils.colorize(message));
                        } else {
                            target.sendMessage(ColorUtils.colorize("&#55FF55You have been unfrozen by " + staffName + "! &#AAFFAAReason: " + reason));
                        }

                        return true;
                    }
                }

                // If we get here, something went wrong - remove from frozen list as fallback
                frozenPlayers.remove(targetUuid);
                // Reached when no active entry exists or when deactivation returned false. Either
                // way the player is released and told, and the caller sees success.
                logger.warning("No active freeze history entry found for " + targetName + ", removing from frozen players");

                // Send unfreeze message even if no history entry found
                FreezeModule currentFreezeModule = freezeModule != null ? freezeModule : plugin.getFreezeModule();
                if (currentFreezeModule != null) {
                    String message = currentFreezeModule.getConfig().getPlayerUnfrozenMessage()
                            .replace("{staff}", staffName)
                            .replace("{reason}", reason);
                    target.sendMessage(ColorUtils.colorize(message));
                } else {
                    target.sendMessage(ColorUtils.colorize("&#55FF55You have been unfrozen by " + staffName + "! &#AAFFAAReason: " + reason));
                }

                return true;

            } catch (Exception e) {
                logger.error("Error unfreezing player " + target.getName(), e);
                return false;
            }
        });
    }

    /**
     * getOrDefault treats an absent UUID as not frozen; only true is ever stored.
     */
    public boolean isFrozen(UUID playerUuid) {
        return frozenPlayers.getOrDefault(playerUuid, false);
    }

    public boolean isFrozen(Player player) {
        return isFrozen(player.getUniqueId());
    }

    private String getPlayerIp(Player player) {
        return IPUtils.getPlayerIp(plugin, player);
    }

    /**
     * Only logs, leaving the map as it is.
     */
    public void loadFrozenPlayers() {
        try {
            // Frozen state is kept only in memory, so there is nothing to load
            logger.info("PlayerFreezeManager initialized");
        } catch (Exception e) {
            logger.error("Error loading frozen players", e);
        }
    }

    /**
     * Returns a snapshot copy, so callers cannot change frozen state through it, and later changes
     * do not show in it.
     */
    public Map<UUID, Boolean> getFrozenPlayers() {
        return new HashMap<>(frozenPlayers);
    }
}
