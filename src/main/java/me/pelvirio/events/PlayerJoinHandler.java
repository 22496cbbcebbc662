package me.pelvirio.events;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.utils.IPUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Keeps its own PlayerRepository instance, which is exposed through getPlayerRepository.
 */
public class PlayerJoinHandler implements Listener {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final PlayerRepository playerRepository;

    public PlayerJoinHandler(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.playerRepository = new PlayerRepository(plugin);
    }

    /**
     * MONITOR runs after all other join listeners. This handler only reacts and never changes the
     * event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        try {
            UUID uuid = event.getPlayer().getUniqueId();
            String playerName = event.getPlayer().getName();

            String playerIp = getPlayerIp(event);
            if (playerIp == null || playerIp.isEmpty()) {
                logger.warning("Could not determine IP address for player: " + playerName);
                // Without an IP, the module hooks and the player record are both skipped for this
                // join.
                return;
            }
            
            continueNormalJoinProcess(event, playerName, uuid, playerIp);
            
        } catch (Exception e) {
            logger.error("Error in PlayerJoinHandler", e);
        }
    }
    
    private void continueNormalJoinProcess(PlayerJoinEvent event, String playerName, UUID uuid, String playerIp) {
        // These module hooks run before the database work, so they cannot rely on this join's
        // last-seen or IP update.
        if (plugin.getClientDetectorModule() != null && plugin.getClientDetectorModule().isEnabled()) {
            plugin.getClientDetectorModule().handlePlayerJoin(event.getPlayer());
        }
        
        if (plugin.getVanishModule() != null && plugin.getVanishModule().isEnabled()) {
            plugin.getVanishModule().handlePlayerJoin(event.getPlayer());
        }
        
        boolean firstJoin = false;
        try {
            CompletableFuture<PlayerData> existingPlayerFuture = playerRepository.getPlayerByUuid(uuid);
            PlayerData existingPlayer = existingPlayerFuture.get(5, TimeUnit.SECONDS);
            firstJoin = existingPlayer == null;
            
            if (existingPlayer != null) {
                // Existing players are updated asynchronously; the join does not wait for the
                // write.
                playerRepository.updatePlayerLastSeenAndIp(uuid, playerIp)
                        .thenAccept(success -> {
                            if (!success) {
                                logger.warning("Failed to update last seen for: " + playerName);
                            }
                        });
            } else {
                // New players are saved while the server thread waits, for up to 5 s as for the
                // lookup. This lets a record exist once the join handler returns.
                boolean success = playerRepository.saveOrUpdatePlayer(uuid, playerName, playerIp).get(5, TimeUnit.SECONDS);
                if (success) {
                    logger.debug("Created new player synchronously: " + playerName + " (" + uuid + ")");
                } else {
                    logger.warning("Failed to create player synchronously: " + playerName);
                }
            }
        } catch (Exception e) {
            logger.error("Error checking/creating player data for: " + playerName, e);

            // After any lookup or save exception or timeout, the save is retried once
            // asynchronously, and the result is only logged.
            playerRepository.saveOrUpdatePlayer(uuid, playerName, playerIp).thenAccept(success -> {
                if (success) {
                    logger.debug("Fallback: Successfully saved player data for: " + playerName);
                } else {
                    logger.warning("Fallback: Failed to save player data for: " + playerName);
                }
            });
        }
        
        // The alt check starts once a new player's record is saved or its wait ends, and is told
        // of a first join
        if (plugin.getLimiterModule() != null) {
            plugin.getLimiterModule().checkForAlts(event.getPlayer(), firstJoin);
        }
    }

    private String getPlayerIp(PlayerJoinEvent event) {
        return IPUtils.getPlayerIp(plugin, event.getPlayer());
    }
    
    public PlayerRepository getPlayerRepository() {
        return playerRepository;
    }
}
