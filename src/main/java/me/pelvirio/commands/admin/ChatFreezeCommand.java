/*
 * Handles the chat freeze staff command with the freeze, unfreeze and status subcommands, and
 * offers those names as tab completions. Freezing and unfreezing switch the module's state first,
 * then start an asynchronous history write, then reply to the sender and optionally broadcast to
 * everyone online. The ID returned for a freeze record is kept in currentFreezeCaseId so the next
 * unfreeze record can link to it. freezeGeneration stops a freeze callback that finishes after an
 * unfreeze from storing a stale ID. Both fields are read and written only while synchronized on
 * this.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.modules.chatfreeze.ChatFreezeModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command handler for chat freeze functionality
 */
public class ChatFreezeCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithLogger logger;
    private final ChatFreezeModule chatFreezeModule;
    private final HistoryRepository historyRepository;

    /**
     * Case ID of the history record for the freeze now in force, or null. It stays null until that
     * record's callback succeeds, and each unfreeze clears it.
     */
    private Integer currentFreezeCaseId = null;

    /**
     * Incremented on each unfreeze so a late freeze callback from an earlier freeze is ignored.
     * Guarded by this, together with currentFreezeCaseId.
     */
    private long freezeGeneration = 0;

    /**
     * The module and repository are looked up once here, so this handler keeps using the instances
     * the plugin held at construction.
     */
    public ChatFreezeCommand(ZenithMod plugin) {
        this.logger = ZenithLogger.getInstance();
        this.chatFreezeModule = plugin.getChatFreezeModule();
        this.historyRepository = plugin.getDatabaseManager().getHistoryRepository();
    }

    /**
     * The permission check runs before the module-enabled check, so senders without permission are
     * never told whether the module is on. Every path returns true, so Bukkit never adds its own
     * usage reply.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permissions
        if (!sender.hasPermission("zenith.chatfreeze")) {
            sender.sendMessage(ColorUtils.colorize("§cYou don't have permission to use this command!"));
            return true;
        }
        
        // Check if module is enabled
        if (!chatFreezeModule.isEnabled()) {
            sender.sendMessage(ColorUtils.colorize("§cChat freeze module is disabled!"));
            return true;
        }
        
        // Handle command arguments
        if (args.length == 0) {
            String message = chatFreezeModule.getConfig().getUsageMessage();
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        // Lowercased so that "FREEZE" and "Freeze" reach the same case. Any unknown word falls to
        // the usage message, like an empty argument list.
        String subCommand = args[0].toLowerCase();
        // Only a Player has a name of its own; every other sender, the console included, is
        // recorded as "Console".
        String staffName = sender instanceof Player ? ((Player) sender).getName() : "Console";
        
        switch (subCommand) {
            case "freeze":
                handleFreezeCommand(sender, staffName);
                break;
                
            case "unfreeze":
                handleUnfreezeCommand(sender, staffName);
                break;
                
            case "status":
                handleStatusCommand(sender);
                break;
                
            default:
                String message = chatFreezeModule.getConfig().getUsageMessage();
                sender.sendMessage(ColorUtils.colorize(message));
                break;
        }
        
        return true;
    }
    
    /**
     * Handle the freeze command
     */
    private void handleFreezeCommand(CommandSender sender, String staffName) {
        // Check if chat is already frozen
        if (chatFreezeModule.isChatFrozen()) {
            String message = chatFreezeModule.getConfig().getChatAlreadyFrozenMessage();
            sender.sendMessage(ColorUtils.colorize(message));
            return;
        }
        
        // Freeze the chat
        chatFreezeModule.freezeChat();
        
        // Create history entry
        createChatFreezeHistoryEntry(sender, staffName, "CHAT_FREEZE", "Chat frozen by staff", null);
        
        // Send success message to staff
        String staffMessage = chatFreezeModule.getConfig().getChatFrozenMessage();
        // At this point the chat is frozen, but the history write has only been started, so this
        // reply does not wait for the case ID.
        sender.sendMessage(ColorUtils.colorize(staffMessage));
        
        // Notify all players if enabled
        if (chatFreezeModule.getConfig().getNotifyPlayers()) {
            // Only the {staff} placeholder is filled in; any other placeholder in the configured
            // text is sent as it is.
            String notification = chatFreezeModule.getConfig().getChatFrozenNotificationMessage()
                    .replace("{staff}", staffName);
            
            notifyAllPlayers(ColorUtils.colorize(notification));
        }
        
        logger.info(staffName + " froze the chat");
    }
    
    /**
     * Handle the unfreeze command
     */
    private void handleUnfreezeCommand(CommandSender sender, String staffName) {
        // Check if chat is already unfrozen
        if (!chatFreezeModule.isChatFrozen()) {
            String message = chatFreezeModule.getConfig().getChatAlreadyUnfrozenMessage();
            sender.sendMessage(ColorUtils.colorize(message));
            return;
        }
        
        // Unfreeze the chat
        chatFreezeModule.unfreezeChat();
        
        // Create history entry with linked freeze case
        Integer relatedFreezeCaseId;
        // Reading and clearing the ID and bumping the generation happen under one lock. Example:
        // the generation is 0 and a freeze's write is still pending, so the ID is null and the
        // generation becomes 1. When the pending callback later arrives with 0, it no longer
        // matches and the ID is not stored.
        synchronized (this) {
            relatedFreezeCaseId = currentFreezeCaseId;
            // Clear the freeze case ID
            currentFreezeCaseId = null;
            freezeGeneration++;
        }
        // The ID captured above is passed on, so this unfreeze record links to the freeze it ends.
        // It is null when the freeze record's ID never arrived or was discarded.
        createChatFreezeHistoryEntry(sender, staffName, "CHAT_UNFREEZE", "Chat unfrozen by staff", relatedFreezeCaseId);
        
        // Send success message to staff
        String staffMessage = chatFreezeModule.getConfig().getChatUnfrozenMessage();
        sender.sendMessage(ColorUtils.colorize(staffMessage));
        
        // Notify all players if enabled
        if (chatFreezeModule.getConfig().getNotifyPlayers()) {
            String notification = chatFreezeModule.getConfig().getChatUnfrozenNotificationMessage()
                    .replace("{staff}", staffName);
            
            notifyAllPlayers(ColorUtils.colorize(notification));
        }
        
        logger.info(staffName + " unfroze the chat");
    }
    
    /**
     * Handle the status command
     */
    private void handleStatusCommand(CommandSender sender) {
        String message;
        
        // The reply reflects the module's live state only; no history is read.
        if (chatFreezeModule.isChatFrozen()) {
            message = chatFreezeModule.getConfig().getChatStatusFrozenMessage();
        } else {
            message = chatFreezeModule.getConfig().getChatStatusUnfrozenMessage();
        }
        
        sender.sendMessage(ColorUtils.colorize(message));
    }
    
    /**
     * Create a history entry for chat freeze/unfreeze actions
     */
    private void createChatFreezeHistoryEntry(CommandSender sender, String staffName, String actionType, String reason, Integer relatedFreezeCaseId) {
        // Only a Player sender supplies its own UUID; every other sender gets the same fixed UUID
        // that is used for the target.
        UUID staffUuid = sender instanceof Player ? ((Player) sender).getUniqueId() : new UUID(0, 0);
        UUID targetUuid = new UUID(0, 0); // No specific target for server-wide chat freeze
        String targetName = "SERVER"; // Special name for server-wide actions
        String targetIp = "0.0.0.0"; // No IP for server-wide actions
        String additionalData;
        
        // The JSON is built by hand. An unfreeze with a related ID gets a bare number, for example
        // "related_freeze_case_id":42, and one without gets JSON null. Any other action type falls
        // back to the freeze payload.
        if (actionType.equals("CHAT_FREEZE")) {
            additionalData = "{\"action\":\"chat_freeze\",\"server_wide\":true}";
        } else if (actionType.equals("CHAT_UNFREEZE")) {
            if (relatedFreezeCaseId != null) {
                additionalData = "{\"action\":\"chat_unfreeze\",\"server_wide\":true,\"related_freeze_case_id\":" + relatedFreezeCaseId + "}";
            } else {
                additionalData = "{\"action\":\"chat_unfreeze\",\"server_wide\":true,\"related_freeze_case_id\":null}";
            }
        } else {
            additionalData = "{\"action\":\"chat_freeze\",\"server_wide\":true}";
        }
        
        // The generation is captured before the write starts. A freeze callback may store its ID
        // only if no unfreeze has run in the meantime.
        final long generation;
        synchronized (this) {
            generation = freezeGeneration;
        }
        
        // Create history entry asynchronously
        CompletableFuture<Integer> historyFuture = historyRepository.createHistoryEntry(
                targetUuid, targetName, targetIp, staffUuid, staffName,
                actionType, reason, -1L, additionalData
        );
        
        // This runs whenever the repository future completes. Storing the ID is therefore guarded
        // by the same lock as the unfreeze handler.
        historyFuture.thenAccept(caseId -> {
            // A case ID of zero or less counts as a failed write. It is logged, and no ID is
            // stored.
            if (caseId > 0) {
                logger.database("Created " + actionType + " history entry with case ID: " + caseId);
                
                // Store the freeze case ID for linking with unfreeze actions
                if (actionType.equals("CHAT_FREEZE")) {
                    synchronized (this) {
                        // Example: a freeze captures generation 3. If an unfreeze has since raised
                        // the generation to 4, the case ID is dropped, and the chat, now unfrozen,
                        // has no current freeze ID.
                        if (generation == freezeGeneration) {
                            currentFreezeCaseId = caseId;
                            logger.debug("Stored freeze case ID: " + caseId);
                        }
                    }
                }
            } else {
                logger.error("Failed to create " + actionType + " history entry");
            }
        }).exceptionally(throwable -> {
            // An exception from the write or from the callback above ends here. It is only logged,
            // and the staff member is never told.
            logger.error("Error creating " + actionType + " history entry", throwable);
            return null;
        });
    }
    
    /**
     * Notify all online players with a specific message
     */
    private void notifyAllPlayers(String message) {
        // Every online player receives the message, staff included, whatever their permissions.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Senders without the permission get an empty list, so the subcommand names are not shown
        // to them.
        if (!sender.hasPermission("zenith.chatfreeze")) {
            return completions;
        }
        
        // Completion applies only to the first argument and matches by prefix against lowercased
        // input. For example, "UN" offers "unfreeze", and an empty argument offers all three
        // names.
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            String[] subCommands = {"freeze", "unfreeze", "status"};
            
            for (String subCommand : subCommands) {
                if (subCommand.startsWith(input)) {
                    completions.add(subCommand);
                }
            }
        }
        
        return completions;
    }
}
