package me.pelvirio.api.chatfreeze;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * API for freezing and unfreezing server-wide chat.
 * Consumer classes can use this API to freeze/unfreeze chat programmatically.
 */
public class ChatFreezeAPI {
    
    @NotNull
    private final ZenithMod plugin;
    @NotNull
    private final ZenithAPI api;
    @NotNull
    private final ZenithLogger logger;
    @NotNull
    private final HistoryRepository historyRepository;
    
    /**
     * Case ID of the last freeze made through this instance, used to link the matching unfreeze
     * entry. It stays null when no freeze was recorded here, and unfreeze clears it.
     */
    private Integer currentFreezeCaseId = null;
    
    public ChatFreezeAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
        this.logger = ZenithLogger.getInstance();
        this.historyRepository = plugin.getDatabaseManager().getHistoryRepository();
    }
    
    /**
     * Freezes chat for a staff member.
     * 
     * @param staffUuid The UUID of the staff member freezing chat (can be null for console)
     * @param reason The reason for freezing chat
     * @return A CompletableFuture that completes with true if successful, false if already frozen
     */
    @NotNull
    public CompletableFuture<Boolean> freezeChat(@Nullable UUID staffUuid, @NotNull String reason) {
        // An unavailable API completes exceptionally rather than with false, so callers can tell
        // it apart from "already frozen".
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        // A missing or disabled module completes with false at once, which looks the same to
        // callers as "already frozen".
        if (plugin.getChatFreezeModule() == null || !plugin.getChatFreezeModule().isEnabled()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }
        
        // supplyAsync without an executor runs on the common pool. The blocking join() calls below
        // stall that thread, not the caller's.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) {
            try {
                // Check if chat is already frozen
                if (plugin.getChatFreezeModule().isChatFrozen()) {
                    return false;
                }
                
                // Get staff name
                String staffName;
                if (staffUuid != null) {
                    org.bukkit.entity.Player staffPlayer = Bukkit.getPlayer(staffUuid);
                    if (staffPlayer != null) {
                        staffName = staffPlayer.getName();
                    } else {
                        // Staff member is offline - look up the stored name, falling back to the console name
                        staffName = api.getUserInfoAPI().getPlayerName(staffUuid).join();
                        if (staffName == null) {
                            staffName = plugin.getConfigManager().getConsoleName();
                        }
                    }
                } else {
                    // UUID is null - use console name
                    staffName = plugin.getConfigManager().getConsoleName();
                }
                
                // Freeze chat
                plugin.getChatFreezeModule().freezeChat();
                
                // Create history entry
                UUID actualStaffUuid = staffUuid != null ? staffUuid : new UUID(0, 0);
                UUID targetUuid = new UUID(0, 0); // Chat freeze is not player-specific
                String targetName = "SERVER";
                String targetIp = "0.0.0.0";
                // Marks the entry as server-wide. The unfreeze entry points back to this case
                // through related_freeze_case_id.
                String additionalData = "{\"action\":\"chat_freeze\",\"server_wide\":true}";
                
                int caseId = historyRepository.createHistoryEntry(
                    targetUuid,
                    targetName,
                    targetIp,
                    actualStaffUuid,
                    staffName,
                    "CHAT_FREEZE",
                    reason,
                    -1, // Permanent
                    additionalData
                ).join();
                
                // Only a positive case ID counts as a stored entry. Zero or negative is treated as
                // a failed write.
                if (caseId > 0) {
                    // Remembered so the next unfreeze can reference this case.
                    currentFreezeCaseId = caseId;
                    logger.info(staffName + " froze the chat via API (Case ID: " + caseId + ")");
                    
                    // Send notification to all players
                    if (plugin.getChatFreezeModule().getConfig().getNotifyPlayers()) {
                        sendChatFrozenNotification(staffName);
                    }
                    
                    return true;
                } else {
                    // Rollback
                    plugin.getChatFreezeModule().unfreezeChat();
                    logger.error("Failed to create history entry for chat freeze");
                    return false;
                }
            } catch (Exception e) {
                // Any failure, including one thrown by join(), ends in false rather than an
                // exceptional future. The unfreeze keeps the call from leaving chat frozen.
                logger.error("Error freezing chat: " + e.getMessage(), e);
                if (plugin.getChatFreezeModule() != null) {
                    plugin.getChatFreezeModule().unfreezeChat();
                }
                return false;
            }
            }
        });
    }
    
    /**
     * Freezes chat for a staff member (by name).
     * 
     * @param staffName The name of the staff member freezing chat (can be "Console" for console)
     * @param reason The reason for freezing chat
     * @return A CompletableFuture that completes with true if successful, false if already frozen or staff not found
     */
    @NotNull
    public CompletableFuture<Boolean> freezeChat(@Nullable String staffName, @NotNull String reason) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        // Handle console
        if (staffName == null || staffName.isEmpty() || staffName.equalsIgnoreCase("Console")) {
            // The cast picks the UUID overload. A bare null would be ambiguous between the two
            // overloads.
            return freezeChat((UUID) null, reason);
        }
        
        // Try to find staff UUID
        return api.getUserInfoAPI().getUuid(staffName)
            .thenCompose(staffUuid -> {
                // An unknown name completes with false, the same result as "already frozen".
                if (staffUuid == null) {
                    // Staff not found
                    CompletableFuture<Boolean> future = new CompletableFuture<>();
                    future.complete(false);
                    return future;
                }
                // thenCompose flattens the nested future so callers get a single
                // CompletableFuture<Boolean>.
                return freezeChat(staffUuid, reason);
            });
    }
    
    /**
     * Unfreezes chat for a staff member.
     * 
     * @param staffUuid The UUID of the staff member unfreezing chat (can be null for console)
     * @param reason The reason for unfreezing chat
     * @return A CompletableFuture that completes with true if successful, false if not frozen
     */
    @NotNull
    public CompletableFuture<Boolean> unfreezeChat(@Nullable UUID staffUuid, @NotNull String reason) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        if (plugin.getChatFreezeModule() == null || !plugin.getChatFreezeModule().isEnabled()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }
        
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) {
            try {
                // Check if chat is frozen
                if (!plugin.getChatFreezeModule().isChatFrozen()) {
                    return false;
                }
                
                // Get staff name
                String staffName;
                if (staffUuid != null) {
                    org.bukkit.entity.Player staffPlayer = Bukkit.getPlayer(staffUuid);
                    if (staffPlayer != null) {
                        staffName = staffPlayer.getName();
                    } else {
                        // Staff member is offline - look up the stored name, falling back to the console name
                        staffName = api.getUserInfoAPI().getPlayerName(staffUuid).join();
                        if (staffName == null) {
                            staffName = plugin.getConfigManager().getConsoleName();
                        }
                    }
                } else {
                    // UUID is null - use console name
                    staffName = plugin.getConfigManager().getConsoleName();
                }
                
                // Unfreeze chat
                plugin.getChatFreezeModule().unfreezeChat();
                
                // Create history entry
                UUID actualStaffUuid = staffUuid != null ? staffUuid : new UUID(0, 0);
                UUID targetUuid = new UUID(0, 0); // Chat freeze is not player-specific
                String targetName = "SERVER";
                String targetIp = "0.0.0.0";
                // related_freeze_case_id is written as JSON null when no freeze was recorded
                // through this instance.
                String additionalData = currentFreezeCaseId != null 
                    ? "{\"action\":\"chat_unfreeze\",\"server_wide\":true,\"related_freeze_case_id\":" + currentFreezeCaseId + "}"
                    : "{\"action\":\"chat_unfreeze\",\"server_wide\":true,\"related_freeze_case_id\":null}";
                
                int caseId = historyRepository.createHistoryEntry(
                    targetUuid,
                    targetName,
                    targetIp,
                    actualStaffUuid,
                    staffName,
                    "CHAT_UNFREEZE",
                    reason,
                    -1, // Permanent
                    additionalData
                ).join();
                
                // Captured before clearing so the log line can still show it. The field is cleared
                // whether or not the write succeeded.
                Integer relatedCaseId = currentFreezeCaseId;
                currentFreezeCaseId = null;
                
                if (caseId > 0) {
                    logger.info(staffName + " unfroze the chat via API (Case ID: " + caseId + ", related to freeze Case ID: " + relatedCaseId + ")");
                    
                    // Send notification to all players
                    if (plugin.getChatFreezeModule().getConfig().getNotifyPlayers()) {
                        sendChatUnfrozenNotification(staffName);
                    }
                    
                    return true;
                } else {
                    logger.error("Failed to create history entry for chat unfreeze");
                    return false;
                }
            } catch (Exception e) {
                logger.error("Error unfreezing chat: " + e.getMessage(), e);
                // No rollback here. Chat may already have been unfrozen when the error occurred.
                return false;
            }
            }
        });
    }
    
    /**
     * Unfreezes chat for a staff member (by name).
     * 
     * @param staffName The name of the staff member unfreezing chat (can be "Console" for console)
     * @param reason The reason for unfreezing chat
     * @return A CompletableFuture that completes with true if successful, false if not frozen or staff not found
     */
    @NotNull
    public CompletableFuture<Boolean> unfreezeChat(@Nullable String staffName, @NotNull String reason) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        // Handle console
        if (staffName == null || staffName.isEmpty() || staffName.equalsIgnoreCase("Console")) {
            return unfreezeChat((UUID) null, reason);
        }
        
        // Try to find staff UUID
        return api.getUserInfoAPI().getUuid(staffName)
            .thenCompose(staffUuid -> {
                if (staffUuid == null) {
                    // Staff not found
                    CompletableFuture<Boolean> future = new CompletableFuture<>();
                    future.complete(false);
                    return future;
                }
                return unfreezeChat(staffUuid, reason);
            });
    }
    
    /**
     * Checks if chat is currently frozen.
     * 
     * @return A CompletableFuture that completes with true if chat is frozen, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> isChatFrozen() {
        // Completes synchronously on the caller's thread. A missing module reports false.
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        if (plugin.getChatFreezeModule() == null) {
            future.complete(false);
        } else {
            future.complete(plugin.getChatFreezeModule().isChatFrozen());
        }
        return future;
    }
    
    /**
     * Sends notification when chat is frozen.
     */
    private void sendChatFrozenNotification(@NotNull String staffName) {
        if (plugin.getChatFreezeModule() == null) {
            return;
        }
        
        // The {staff} placeholder is replaced before colorize, so the staff name also passes
        // through colorize.
        String notification = plugin.getChatFreezeModule().getConfig().getChatFrozenNotificationMessage()
            .replace("{staff}", staffName);
        String coloredNotification = ColorUtils.colorize(notification);
        
        for (org.bukkit.entity.Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(coloredNotification);
        }
    }
    
    /**
     * Sends notification when chat is unfrozen.
     */
    private void sendChatUnfrozenNotification(@NotNull String staffName) {
        if (plugin.getChatFreezeModule() == null) {
            return;
        }
        
        String notification = plugin.getChatFreezeModule().getConfig().getChatUnfrozenNotificationMessage()
            .replace("{staff}", staffName);
        String coloredNotification = ColorUtils.colorize(notification);
        
        for (org.bukkit.entity.Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(coloredNotification);
        }
    }
}
