package me.pelvirio.managers;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.events.ZenithEventBus;
import me.pelvirio.api.events.kick.PlayerKickEvent;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.modules.kick.KickModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.IPUtils;
import me.pelvirio.utils.ProxyMessaging;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

/**
 * Player Kick Manager
 * 
 * 1. Saves a history entry before the player is kicked
 * 2. Sends a kick message to the proxy
 * 3. Kicks the player with the configured disconnect message
 * 4. Logs the kick to Discord and fires PlayerKickEvent
 */
public class PlayerKickManager {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final HistoryRepository historyRepository;
    private KickModule kickModule;
    
    // Track players being kicked to prevent double-kicking
    private final Map<UUID, Boolean> kickingPlayers;
    
    public PlayerKickManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.historyRepository = plugin.getDatabaseManager().getHistoryRepository();
        this.kickModule = null; // Will be set by KickModule after initialization
        this.kickingPlayers = new ConcurrentHashMap<>();
    }
    
    /**
     * Set the kick module for config access
     */
    public void setKickModule(KickModule kickModule) {
        this.kickModule = kickModule;
    }
    
    /**
     * Kick a player and report whether a history entry was created
     */
    public CompletableFuture<Boolean> kickPlayer(Player target, Player staff, String reason) {
        // A null staff is recorded as "Console". The result is true only when the history entry
        // got a positive case ID.
        return kickPlayerWithCaseId(target, staff, staff != null ? staff.getName() : "Console", reason)
            .thenApply(caseId -> caseId > 0);
    }
    
    /**
     * Kick player - the history entry is saved before the visual kick
     * Also returns case ID for punishment history
     */
    public CompletableFuture<Integer> kickPlayerWithCaseId(Player target, Player staffPlayer, String staffName, String reason) {
        // "{}" is the additional data stored when the caller gives none.
        return kickPlayerWithCaseId(target, staffPlayer, staffName, reason, "{}");
    }
    
    /**
     * Kick player with additional data
     * Also returns case ID for punishment history
     */
    public CompletableFuture<Integer> kickPlayerWithCaseId(Player target, Player staffPlayer, String staffName, String reason, String additionalData) {
        // Read target values before going async
        final UUID targetUuid = target.getUniqueId();
        final String targetName = target.getName();
        
        // The future yields the new case ID. It yields -1 for a player already being kicked, a
        // failed history insert, or any exception.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Get target IP using IPUtils
                String targetIp = getPlayerIp(target);
                
                // Get staff information
                UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0, 0);
                
                // Check if player is already being kicked, marking the player in the same step
                if (kickingPlayers.putIfAbsent(targetUuid, true) != null) {
                    logger.warning("Player " + targetName + " is already being kicked");
                    // This shares -1 with the failure paths, so callers cannot tell a duplicate
                    // kick from a failed one.
                    return -1; // Return -1 for already being kicked
                }
                
                // Get kick module - try instance field first, then plugin reference
                KickModule currentKickModule = kickModule;
                // This covers the time before setKickModule has been called.
                if (currentKickModule == null) {
                    currentKickModule = plugin.getKickModule();
                }
                
                // These built-in lines are used only when no KickModule is found. They use the
                // same placeholders as the configured lines.
                List<String> disconnectLines = currentKickModule != null ? 
                    currentKickModule.getConfig().getDisconnectLines() :
                    List.of("&#FF5555You have been kicked!", "&#FFAAAAReason: {reason}", "&#AAAAAAKicked by: {staff}", "&#AAAAAATime: {time}");
                
                // Prepare disconnect message
                Component disconnectComponent = Component.empty();
                // The time is computed once, so every line of the message shows the same
                // timestamp.
                String currentTime = currentKickModule != null ? 
                    currentKickModule.getConfig().getCurrentTime() : 
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                
                // {caseid} is always "N/A" because the message is built before the history entry
                // exists. Placeholders are replaced in sequence, so a staff name or reason
                // containing a later placeholder such as {time} is expanded too. A null staffName
                // or reason throws here and ends in the catch with -1.
                for (String line : disconnectLines) {
                    String processedLine = line
                        .replace("{staff}", staffName)
                        .replace("{reason}", reason)
                        .replace("{caseid}", "N/A")
                        .replace("{time}", currentTime);
                    
                    // Use Adventure API for proper text handling
                    Component lineComponent = LegacyComponentSerializer.legacySection()
                        .deserialize(ColorUtils.colorize(processedLine));
                    // Every line, including the last, is followed by a newline.
                    disconnectComponent = disconnectComponent.append(lineComponent).append(Component.newline());
                }
                
                // Create history entry for kick
                int caseId = historyRepository.createHistoryEntry(
                    targetUuid,
                    targetName,
                    targetIp,
                    staffUuid,
                    staffName,
                    "KICK",
                    reason,
                    -1,
                    additionalData
                ).join();
                
                // Log kick
                if (caseId > 0) {
                    // This is logged before the scheduled kick has run.
                    logger.info("Player " + targetName + " kicked by " + staffName + " (Case #" + caseId + ")");
                    
                    // Kick the player on main thread
                    Component finalDisconnectComponent = disconnectComponent;
                    // The kick must run on the server thread. The kick is delayed one tick after
                    // the proxy message, so the message is dispatched while the player is still
                    // connected.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        // Send to proxy immediately for visual notification
                        ProxyMessaging.sendKickMessage(plugin, targetUuid, targetName, reason, staffName, caseId);
                        
                        // Kick the player
                        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                            target.kick(finalDisconnectComponent);
                        }, 1L);
                    });
                    
                    // Send Discord log
                    if (plugin.getDiscordChannelLogger() != null) {
                        // This entry is rebuilt locally with the current time rather than read
                        // back from the repository.
                        HistoryEntry historyEntry = new HistoryEntry(
                            caseId,
                            targetUuid,
                            targetName,
                            targetIp,
                            staffUuid,
                            staffName,
                            "KICK",
                            reason,
                            System.currentTimeMillis(),
                            -1,
                            false,
                            additionalData
                        );
                        plugin.getDiscordChannelLogger().logKick(historyEntry);
                    }
                    
                    // Fire events (handled by ZenithEventBus)
                    UUID actualStaffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : null;
                    // The history row stores new UUID(0, 0) when staffPlayer is null, but the
                    // event gets null instead. The event is published before the scheduled kick
                    // runs.
                    PlayerKickEvent kickEvent = 
                        new PlayerKickEvent(
                            targetUuid, targetName, actualStaffUuid, staffName, reason, caseId
                        );
                    ZenithEventBus.getInstance().publish(kickEvent);
                    
                    // Remove from kick tracking
                    kickingPlayers.remove(targetUuid);
                    
                    // Tracking is cleared before the scheduled kick runs, so isKicking is already
                    // false during that tick.
                    return caseId;
                } else {
                    // Remove from kick tracking on failure
                    kickingPlayers.remove(targetUuid);
                    logger.error("Failed to create history entry for kick");
                    return -1;
                }
                
            } catch (Exception e) {
                logger.error("Error kicking player " + target.getName(), e);
                // Remove from kick tracking on exception
                kickingPlayers.remove(targetUuid);
                return -1;
            }
        });
    }
    
    /**
     * Check if a player is currently being kicked
     */
    public boolean isKicking(Player player) {
        return kickingPlayers.containsKey(player.getUniqueId());
    }
    
    /**
     * Check if a player is currently being kicked by UUID
     */
    public boolean isKicking(UUID playerUuid) {
        return kickingPlayers.containsKey(playerUuid);
    }
    
    
    /**
     * Get player IP address
     */
    private String getPlayerIp(Player player) {
        return IPUtils.getPlayerIp(plugin, player);
    }
}
