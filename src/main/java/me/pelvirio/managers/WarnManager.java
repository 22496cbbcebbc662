/*
 * Records player warnings and reacts to them. Both warn methods run on a background pool. Each one
 * takes the next case id, stores a WarnData through WarnRepository, writes a matching history
 * entry, passes that entry to the Discord logger when one exists, tells the warned player and
 * permitted staff, and publishes a PlayerWarnEvent. A template warning then schedules a template
 * escalation check five ticks later on the server thread, while a manual warning checks the global
 * threshold at once. Escalation reads modules/warn.yml, counts stored warnings and hands a ban,
 * mute or kick to the server scheduler, either as a console command or through the ban, mute and
 * kick managers.
 */
package me.pelvirio.managers;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.events.ZenithEventBus;
import me.pelvirio.api.events.warn.PlayerWarnEvent;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.models.WarnData;
import me.pelvirio.data.repositories.WarnRepository;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.DurationParser;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages warnings for players
 */
public class WarnManager {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final WarnRepository warnRepository;
    private final WarnEscalationManager escalationManager;
    
    /**
     * Each instance builds its own WarnRepository and WarnEscalationManager, so every later
     * storage call made here goes through that repository instance.
     */
    public WarnManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.warnRepository = new WarnRepository(plugin);
        this.escalationManager = new WarnEscalationManager(plugin);
    }
    
    /**
     * Warn a player using a template
     */
    public CompletableFuture<Boolean> warnPlayerWithTemplate(String playerName, String templateName, String staffName) {
        // Tags the warning's additional data with the template name, so a template called spam is
        // stored with "template:spam".
        return warnPlayerWithTemplate(playerName, templateName, staffName, "template:" + templateName);
    }
    
    /**
     * Warn a player using a template with additional data
     */
    public CompletableFuture<Boolean> warnPlayerWithTemplate(String playerName, String templateName, String staffName, String additionalData) {
        // The whole warn runs in CompletableFuture.supplyAsync, so every join below blocks a pool
        // thread and not the caller. The future yields false for an unknown template, a failed
        // store or any exception, which is logged here and never thrown to the caller.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A null reason means the template manager does not know the name, so the method
                // stops before any case id is taken or any data is written.
                String reason = plugin.getWarnTemplateManager().getTemplateReason(templateName);
                if (reason == null) {
                    logger.error("Template not found: " + templateName);
                    return false;
                }
                
                // This case id goes on the WarnData and later on the event. The history entry gets
                // its own id from createHistoryEntry, and that id is the one sent to Discord.
                int caseId = plugin.getHistoryRepository().getNextCaseId();
                // getPlayerUuid is resolved once here and reused for the event. For a name that is
                // neither online nor in the database, it returns a random UUID.
                WarnData warnData = new WarnData(getPlayerUuid(playerName), playerName, reason, staffName, System.currentTimeMillis(), caseId, additionalData);
                
                // The store is joined before anything else happens, so a false result skips the
                // history entry, every notification, the event and escalation.
                boolean success = warnRepository.addWarning(warnData).join();
                
                if (success) {
                    // Create unified history entry
                    int historyCaseId = plugin.getHistoryRepository().createHistoryEntry(
                        warnData.getPlayerUuid(),
                        warnData.getPlayerName(),
                        "", // IP unknown for warns
                        UUID.randomUUID(), // Generate new UUID for staff
                        warnData.getStaffName(),
                        "WARN",
                        warnData.getReason(),
                        0, // No duration for warns
                        warnData.getAdditionalData()
                    ).join();
                    
                    // Send unified Discord webhook notification
                    if (historyCaseId > 0 && plugin.getDiscordChannelLogger() != null) {
                        // The Discord entry is rebuilt with the id the history call returned. It
                        // gets a fresh timestamp, a new random staff UUID, an empty IP and a
                        // duration of 0. Only a positive history id counts as a created entry.
                        HistoryEntry historyEntry = new HistoryEntry(
                            historyCaseId, warnData.getPlayerUuid(), warnData.getPlayerName(), "", 
                            UUID.randomUUID(), warnData.getStaffName(), "WARN", warnData.getReason(), 
                            System.currentTimeMillis(), 0, false, warnData.getAdditionalData()
                        );
                        plugin.getDiscordChannelLogger().logWarn(historyEntry);
                    }
                    
                    // Notify player
                    Player player = Bukkit.getPlayer(playerName);
                    if (player != null) {
                        // The text comes from warn.player_notification in the messages config,
                        // with a built-in default. Both {reason} and {staff} are replaced, but the
                        // default text has no {staff}, so the second replace only matters when the
                        // configured text contains it.
                        String message = plugin.getConfigManager().getMessagesConfig().getString("warn.player_notification", "&#FF0000[WARN] &#FFFFFFYou have been warned: &#FFFF00{reason}")
                            .replace("{reason}", reason)
                            .replace("{staff}", staffName);
                        player.sendMessage(ColorUtils.colorize(message));
                    }
                    
                    // Notify online staff
                    sendWarnNotifications(playerName, templateName, staffName, reason);
                    
                    // Publish PlayerWarnEvent
                    UUID playerUuid = warnData.getPlayerUuid();
                    // The event carries the case id taken before storing, a null third argument
                    // and the template name. The manual path passes null as the template.
                    PlayerWarnEvent warnEvent = new PlayerWarnEvent(
                        playerUuid, playerName, null, staffName, reason, caseId, templateName
                    );
                    ZenithEventBus.getInstance().publish(warnEvent);
                    
                    // Check template escalation (with delay)
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // This runs on the server thread after the five-tick delay. The warning
                        // was already stored through the joined addWarning call, so it is included
                        // in the count that escalation reads.
                        logger.debug(" Running escalation check for " + playerName + " with template " + templateName);
                        checkTemplateEscalation(playerName, templateName, staffName);
                    }, 5L); // 5 ticks delay (0.25 seconds)
                    
                    // Logged only after a successful store, once the notifications, the event and
                    // the escalation scheduling are done.
                    logger.info("Player " + playerName + " warned with template " + templateName + " by " + staffName);
                }
                
                // The result reflects only the repository store. Discord, message or event steps
                // that do not throw never change it.
                return success;
            } catch (Exception e) {
                logger.error("Failed to warn player with template", e);
                return false;
            }
        });
    }
    
    /**
     * Warn a player manually
     */
    public CompletableFuture<Boolean> warnPlayerManually(String playerName, String reason, String staffName) {
        // Same flow as the template path but without a template lookup, so the reason is used
        // exactly as given.
        return CompletableFuture.supplyAsync(() -> {
            try {
                int caseId = plugin.getHistoryRepository().getNextCaseId();
                // Manual warnings carry "manual" as additional data instead of a template tag.
                WarnData warnData = new WarnData(getPlayerUuid(playerName), playerName, reason, staffName, System.currentTimeMillis(), caseId, "manual");
                
                boolean success = warnRepository.addWarning(warnData).join();
                
                if (success) {
                    // Create unified history entry
                    int historyCaseId = plugin.getHistoryRepository().createHistoryEntry(
                        warnData.getPlayerUuid(),
                        warnData.getPlayerName(),
                        "", // IP unknown for warns
                        UUID.randomUUID(), // Generate new UUID for staff
                        warnData.getStaffName(),
                        "WARN",
                        warnData.getReason(),
                        0, // No duration for warns
                        warnData.getAdditionalData()
                    ).join();
                    
                    // Send unified Discord webhook notification
                    if (historyCaseId > 0 && plugin.getDiscordChannelLogger() != null) {
                        HistoryEntry historyEntry = new HistoryEntry(
                            historyCaseId, warnData.getPlayerUuid(), warnData.getPlayerName(), "", 
                            UUID.randomUUID(), warnData.getStaffName(), "WARN", warnData.getReason(), 
                            System.currentTimeMillis(), 0, false, warnData.getAdditionalData()
                        );
                        plugin.getDiscordChannelLogger().logWarn(historyEntry);
                    }
                    
                    // Notify player
                    Player player = Bukkit.getPlayer(playerName);
                    if (player != null) {
                        String message = plugin.getConfigManager().getMessagesConfig().getString("warn.player_notification", "&#FF0000[WARN] &#FFFFFFYou have been warned: &#FFFF00{reason}")
                            .replace("{reason}", reason)
                            .replace("{staff}", staffName);
                        player.sendMessage(ColorUtils.colorize(message));
                    }
                    
                    // Notify online staff
                    sendWarnNotifications(playerName, null, staffName, reason);
                    
                    // Publish PlayerWarnEvent
                    UUID playerUuid = warnData.getPlayerUuid();
                    PlayerWarnEvent warnEvent = new PlayerWarnEvent(
                        playerUuid, playerName, null, staffName, reason, caseId, null
                    );
                    ZenithEventBus.getInstance().publish(warnEvent);
                    
                    // Check global escalation
                    checkGlobalEscalation(playerName, staffName);
                    
                    // Global escalation has already run synchronously on this pool thread by this
                    // point. Its config read and count query block here, and only the resulting
                    // action is handed to the server thread.
                    logger.info("Player " + playerName + " warned manually: " + reason + " by " + staffName);
                }
                
                // As in the template path, true means the repository accepted the warning.
                return success;
            } catch (Exception e) {
                logger.error("Failed to warn player manually", e);
                return false;
            }
        });
    }
    
    /**
     * Get all warnings for a player
     */
    public CompletableFuture<List<WarnData>> getPlayerWarnings(String playerName) {
        // Delegates to the repository by name, so the lookup is not resolved to a UUID here.
        return warnRepository.getPlayerWarnings(playerName);
    }
    
    /**
     * Get warning count for a player
     */
    public CompletableFuture<Integer> getPlayerWarningCount(String playerName) {
        // Also by name. checkGlobalEscalation compares this same count against its threshold.
        return warnRepository.getPlayerWarningCount(playerName);
    }
    
    /**
     * Get player UUID from name
     */
    private UUID getPlayerUuid(String playerName) {
        // Resolution order is an online player first, then the player repository by name, then a
        // random UUID.
        Player player = Bukkit.getPlayer(playerName);
        if (player != null) {
            return player.getUniqueId();
        }
        
        // For offline players, try to get UUID from database
        try {
            // The join blocks whichever thread calls this. That is a pool thread for the warn
            // methods and the server thread for the delayed template escalation.
            PlayerData playerData = plugin.getDatabaseManager().getPlayerRepository()
                    .getPlayerByName(playerName).join();
            if (playerData != null) {
                return playerData.getUuid();
            }
        } catch (Exception e) {
            // A failed lookup is only logged and then falls through to the random fallback, so
            // this method never returns null.
            logger.error("Failed to get UUID for offline player: " + playerName, e);
        }
        
        // Generate a random UUID as fallback
        return UUID.randomUUID();
    }
    
    /**
     * Check template escalation rules
     */
    public void checkTemplateEscalation(String playerName, String templateName, String staffName) {
        // Checks run in this order: a missing config, no escalation section for the template,
        // escalation disabled, then a levels section, which takes precedence, and finally the
        // single max_warnings threshold. Any exception is logged and swallowed.
        try {
            logger.debug(" Checking template escalation for " + playerName + " with template " + templateName);
            
            // Load warn config
            FileConfiguration config = plugin.getConfigManager().loadModuleConfig("modules/warn.yml");
            if (config == null) {
                // loadModuleConfig returning null ends the check without an error, so the warning
                // still stands with no escalation.
                logger.debug(" Config is null, skipping escalation");
                return;
            }
            
            // Check if template has escalation rules
            String escalationPath = "templates." + templateName + ".escalation";
            // The section is looked up under templates.<name>.escalation, for example
            // templates.spam.escalation for the template spam.
            if (!config.contains(escalationPath)) {
                logger.debug(" No escalation path found for " + escalationPath);
                return;
            }
            
            // Check if escalation is enabled
            boolean enabled = config.getBoolean(escalationPath + ".enabled", false);
            if (!enabled) {
                // enabled defaults to false, so a section without that key never escalates.
                logger.debug(" Escalation not enabled for template " + templateName);
                return;
            }
            
            // Handle level-based escalation system
            if (config.contains(escalationPath + ".levels")) {
                // When levels exists, max_warnings, action, duration and reason directly under the
                // escalation section are not read at all.
                logger.debug("Using level-based escalation system");
                checkLevelBasedEscalation(config, escalationPath, playerName, templateName, staffName);
                return;
            }
            
            // Get escalation settings (single threshold)
            int maxWarnings = config.getInt(escalationPath + ".max_warnings", 0);
            // A missing max_warnings reads as 0, and zero or negative values stop the check here.
            if (maxWarnings <= 0) {
                logger.debug("Invalid max_warnings: " + maxWarnings);
                return;
            }
            
            logger.debug("Escalation settings - max_warnings: " + maxWarnings + ", enabled: " + enabled);
            
            // Defaults are action none, an empty duration and the reason "Repeated warnings".
            String action = config.getString(escalationPath + ".action", "none");
            String duration = config.getString(escalationPath + ".duration", "");
            String reason = config.getString(escalationPath + ".reason", "Repeated warnings");
            
            // Skip if action is "none"
            if ("none".equals(action)) {
                return;
            }
            
            // Get player's warnings from the same template
            UUID playerUuid = getPlayerUuid(playerName);
            // The count covers stored warnings for this UUID and this template only.
            List<WarnData> templateWarnings = warnRepository.getWarningsByPlayerAndTemplate(playerUuid, templateName).join();
            
            logger.debug("Found " + templateWarnings.size() + " warnings for template " + templateName + " (need " + maxWarnings + ")");
            
            // Check if player has exactly maxWarnings from this template
            if (templateWarnings.size() == maxWarnings) {
                // The check uses equality, so with max_warnings 3 the third warning triggers and a
                // fourth does not trigger again.
                logger.info("Template escalation triggered for " + playerName + " with template " + templateName + " (" + templateWarnings.size() + "/" + maxWarnings + " warnings)");
                
                // Execute escalation action
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        // The action is lowercased, so BAN and Ban also match. An action that
                        // matches no case dispatches nothing, but staff are still notified below.
                        switch (action.toLowerCase()) {
                            case "ban":
                                // The ban command format is "ban <name> <duration> <reason>". An
                                // empty duration is sent as "permanent".
                                String banCommand = "ban " + playerName + " " + (duration.isEmpty() ? "permanent" : duration) + " " + reason;
                                // The command is run as the console, so it goes to whichever ban
                                // command the server has registered.
                                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), banCommand);
                                break;
                            case "mute":
                                // The mute command takes the same order as the ban command.
                                String muteCommand = "mute " + playerName + " " + (duration.isEmpty() ? "permanent" : duration) + " " + reason;
                                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), muteCommand);
                                break;
                            case "kick":
                                String kickCommand = "kick " + playerName + " " + reason;
                                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), kickCommand);
                                break;
                        }
                        
                        // Notify staff
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            if (player.hasPermission("zenith.warn.escalation.notifications")) {
                                // The action word is inserted as it appears in the config, so ban
                                // reads "has been ban".
                                String notification = "&#FF8800[ESCALATION] &#FF0000" + playerName + " has been " + action + " due to repeated " + templateName + " warnings: &#FFFF00" + reason;
                                player.sendMessage(ColorUtils.colorize(notification));
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Failed to execute template escalation", e);
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Failed to check template escalation", e);
        }
    }
    
    /**
     * Check level-based escalation rules
     */
    private void checkLevelBasedEscalation(FileConfiguration config, String escalationPath, String playerName, String templateName, String staffName) {
        // Finds the highest configured level the player has reached. On the server thread it
        // settles the combined reason and any prior punishment to lift, then schedules the action.
        // It re-reads the config it was given and the repository, and any exception is logged and
        // swallowed.
        try {
            // Get player's warnings from the same template
            UUID playerUuid = getPlayerUuid(playerName);
            logger.debug(" Looking for warnings for player " + playerName + " (UUID: " + playerUuid + ") with template " + templateName);
            // The warnings are looked up by UUID and template, the same way as in the
            // single-threshold check.
            List<WarnData> templateWarnings = warnRepository.getWarningsByPlayerAndTemplate(playerUuid, templateName).join();
            int warningCount = templateWarnings.size();
            logger.debug("Found " + warningCount + " warnings for template " + templateName);
            
            // Debug: Check what warnings were found
            for (WarnData warn : templateWarnings) {
                // Each warning found is logged at debug level with its case id and additional
                // data.
                logger.debug(" Warning found: caseId=" + warn.getCaseId() + ", additionalData=" + warn.getAdditionalData());
            }
            
            // Find the appropriate escalation level
            int highestLevel = 0;
            // The action starts at none and highestLevel at 0, so nothing runs unless a level
            // matches below.
            String action = "none";
            String duration = "";
            String reason = "";
            
            // Check each level to find the highest applicable one
            if (config.contains(escalationPath + ".levels")) {
                // Only the direct children of levels are read, and each key must parse as an
                // integer. With levels 3, 5 and 10 and seven warnings, level 5 is chosen. Unlike
                // the single threshold, the chosen level keeps firing on later warnings, so an
                // eighth warning selects level 5 again.
                for (String levelKey : config.getConfigurationSection(escalationPath + ".levels").getKeys(false)) {
                    try {
                        int level = Integer.parseInt(levelKey);
                        // Because highestLevel starts at 0, keys of zero or below can never be
                        // chosen.
                        if (warningCount >= level && level > highestLevel) {
                            highestLevel = level;
                            // A level without an action reads as none but still counts as the
                            // highest. With a ban at level 3, a level 5 lacking an action and six
                            // warnings, nothing runs.
                            action = config.getString(escalationPath + ".levels." + levelKey + ".action", "none");
                            duration = config.getString(escalationPath + ".levels." + levelKey + ".duration", "");
                            reason = config.getString(escalationPath + ".levels." + levelKey + ".reason", "Repeated warnings");
                        }
                    } catch (NumberFormatException e) {
                        // A key that is not a number is logged and skipped, and the remaining keys
                        // are still checked.
                        logger.warning("Invalid level key: " + levelKey);
                    }
                }
            }
            
            // Execute escalation action if applicable
            if (highestLevel > 0 && !"none".equals(action)) {
                // Reached only when some level matched and its action is not none.
                logger.info("Level-based escalation triggered for " + playerName + " with template " + templateName + " at level " + highestLevel + " (" + warningCount + " warnings)");
                
                // Combine template reason with escalation reason for better context
                String templateReason = config.getString("templates." + templateName + ".reason", templateName);
                // The template reason comes from templates.<name>.reason and falls back to the
                // template name itself.
                logger.debug(" Template reason: '" + templateReason + "', Escalation reason: '" + reason + "'");
                
                // Use escalation reason if it already contains the template reason, otherwise combine both
                String combinedReason;
                // Containment is tested case-insensitively. With template reason Spam, "spam level
                // 3" is kept as it is, while "Repeated warnings" becomes "Spam - Repeated
                // warnings".
                if (reason.toLowerCase().contains(templateReason.toLowerCase())) {
                    // Escalation reason already contains the template reason, use it as is
                    combinedReason = reason;
                    logger.debug(" Using escalation reason as is: '" + combinedReason + "'");
                } else {
                    // Combine template reason with escalation reason
                    combinedReason = templateReason + " - " + reason;
                    logger.debug(" Combined reason: '" + combinedReason + "'");
                }
                
                // Check if player is currently muted and action is ban
                boolean needsUnpunish = false;
                // Only a ban on a muted player or a mute on a banned player sets the flag, and a
                // kick never does. A failed status lookup leaves the flag false, and escalation
                // goes ahead.
                if ("ban".equals(action.toLowerCase())) {
                    try {
                        PlayerData playerData = plugin.getDatabaseManager().getPlayerRepository()
                                .getPlayerByName(playerName).join();
                        if (playerData != null && playerData.isMuted()) {
                            needsUnpunish = true;
                            logger.debug("Player " + playerName + " is currently muted, will unmute before banning");
                        }
                    } catch (Exception e) {
                        logger.warning("Failed to check mute status for " + playerName + ": " + e.getMessage());
                    }
                }
                // Check if player is currently banned and action is mute
                else if ("mute".equals(action.toLowerCase())) {
                    try {
                        PlayerData playerData = plugin.getDatabaseManager().getPlayerRepository()
                                .getPlayerByName(playerName).join();
                        if (playerData != null && playerData.isBanned()) {
                            needsUnpunish = true;
                            logger.debug("Player " + playerName + " is currently banned, will unban before muting");
                        }
                    } catch (Exception e) {
                        logger.warning("Failed to check ban status for " + playerName + ": " + e.getMessage());
                    }
                }
                
                // Execute escalation action
                final String finalAction = action;
                // These final copies exist because action, duration, reason, highestLevel and
                // needsUnpunish are reassigned above, and only effectively final locals can be
                // captured by the lambda.
                final String finalDuration = duration;
                final String finalReason = combinedReason;
                final int finalHighestLevel = highestLevel;
                final boolean finalNeedsUnpunish = needsUnpunish;
                // The action itself is scheduled on the server thread, while the count and level
                // choice above ran on the calling thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        // Staff are told once the action has been applied
                        Runnable notifyStaff = () -> Bukkit.getScheduler().runTask(plugin, () -> {
                            // notifyStaff schedules yet another server task, so the player loop
                            // runs on the server thread whichever thread completes the manager
                            // futures below. It is only run after a positive case id.
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                if (player.hasPermission("zenith.warn.escalation.notifications")) {
                                    String notification = "&#FF8800[ESCALATION] &#FF0000" + playerName + " has been " + finalAction + " due to " + templateName + " warnings (Level " + finalHighestLevel + "): &#FFFF00" + finalReason;
                                    // The flag adds a note that an earlier punishment was
                                    // replaced.
                                    if (finalNeedsUnpunish) {
                                        notification += " &#FFAA00[Previous punishment overridden]";
                                    }
                                    player.sendMessage(ColorUtils.colorize(notification));
                                }
                            }
                        });
                        // Null for an offline player: the managers' offline forms are used then
                        Player target = plugin.getServer().getPlayer(playerName);

                        // First remove the existing punishment if needed (the mute is lifted in the ban branch)
                        if (finalNeedsUnpunish) {
                            // Only the mute path lifts the earlier punishment here, through a
                            // console unban command. The ban path lifts the mute through the mute
                            // manager, chained ahead of the ban.
                            if ("mute".equals(finalAction.toLowerCase())) {
                                // Remove ban before muting using the existing command system
                                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), 
                                        "unban " + playerName);
                                logger.info("Unbanned " + playerName + " before applying mute escalation");
                            }
                        }
                        
                        // Now apply the escalation action using the proper manager methods
                        // Note: We use Console as executor since this is an automatic escalation system
                        switch (finalAction.toLowerCase()) {
                            case "ban":
                                // Bans go through the ban manager with a null staff player and
                                // "Console" as the staff name.
                                logger.debug(" Executing ban escalation with reason: '" + finalReason + "'");
                                
                                // Make sure the player is known before banning
                                try {
                                    // The player must exist in the player repository, or the ban
                                    // is skipped with a warning.
                                    PlayerData playerData = plugin.getDatabaseManager().getPlayerRepository()
                                            .getPlayerByName(playerName).join();
                                    if (playerData != null) {
                                        // Parse duration for escalation
                                        long durationSeconds = 0; // Permanent by default
                                        // An empty duration, "0" or "permanent" all mean
                                        // permanent, stored as 0.
                                        if (finalDuration != null && !finalDuration.isEmpty() && 
                                            !finalDuration.equals("0") && !finalDuration.equals("permanent")) {
                                            try {
                                                // A value that cannot be parsed leaves
                                                // durationSeconds at 0, which is a permanent ban.
                                                durationSeconds = DurationParser.parseDuration(finalDuration);
                                            } catch (Exception e) {
                                                logger.warning("Failed to parse duration '" + finalDuration + "', using permanent ban");
                                            }
                                        }
                                        
                                        // A muted player is unmuted first, and the ban follows the finished unmute
                                        CompletableFuture<Integer> unmuted = !finalNeedsUnpunish ? CompletableFuture.completedFuture(0)
                                                : target != null ? plugin.getMuteManager().unmutePlayerWithCaseId(target, null, "Console", finalReason)
                                                : plugin.getMuteManager().unmuteOfflinePlayerWithCaseId(playerName, null, "Console", finalReason);
                                        // The ban waits for the unmute future to finish. When no
                                        // unmute is needed, an already completed future with 0
                                        // stands in. The unmute case id is not used, and
                                        // banSeconds is a final copy so it can be captured.
                                        long banSeconds = durationSeconds;
                                        // Use the proper ban manager method for escalation with Console as executor
                                        unmuted.thenCompose(unmuteCaseId -> target != null
                                            ? plugin.getBanManager().banPlayerWithCaseId(target, null, "Console", finalReason, banSeconds)
                                            : plugin.getBanManager().banOfflinePlayerWithCaseId(playerName, null, "Console", finalReason, banSeconds)
                                        ).thenAccept(caseId -> {
                                            // A case id of 0 or below is treated as a failed ban
                                            // and only logged. Staff are told only after a
                                            // success.
                                            if (caseId > 0) {
                                                logger.info("Player " + playerName + " banned due to escalation (Case ID: " + caseId + ")");
                                                notifyStaff.run();
                                            } else {
                                                logger.warning("Failed to ban " + playerName + " due to escalation");
                                            }
                                        });
                                    } else {
                                        logger.warning("Player data not found for " + playerName + ", cannot apply ban escalation");
                                    }
                                } catch (Exception e) {
                                    logger.error("Failed to execute ban escalation for " + playerName, e);
                                }
                                break;
                            case "mute":
                                // Mutes go through the mute manager, online or offline, with no
                                // extra step before them.
                                logger.debug(" Executing mute escalation with reason: '" + finalReason + "'");
                                
                                // Make sure the player is known before muting
                                try {
                                    // An unknown player is skipped with a warning, the same as in
                                    // the ban branch.
                                    PlayerData playerData = plugin.getDatabaseManager().getPlayerRepository()
                                            .getPlayerByName(playerName).join();
                                    if (playerData != null) {
                                        // Parse duration for escalation
                                        long durationSeconds = 0; // Permanent by default
                                        // The same duration rules as the ban branch apply: an
                                        // empty value, "0", "permanent" or an unparsable value all
                                        // give 0.
                                        if (finalDuration != null && !finalDuration.isEmpty() && 
                                            !finalDuration.equals("0") && !finalDuration.equals("permanent")) {
                                            try {
                                                // A parse failure here also falls back to 0, which
                                                // means a permanent mute.
                                                durationSeconds = DurationParser.parseDuration(finalDuration);
                                            } catch (Exception e) {
                                                logger.warning("Failed to parse duration '" + finalDuration + "', using permanent mute");
                                            }
                                        }
                                        
                                        // Use the proper mute manager method for escalation with Console as executor
                                        (target != null
                                            ? plugin.getMuteManager().mutePlayerWithCaseId(target, null, "Console", finalReason, durationSeconds)
                                            : plugin.getMuteManager().muteOfflinePlayerWithCaseId(playerName, null, "Console", finalReason, durationSeconds)
                                        ).thenAccept(caseId -> {
                                            // As with bans, only a positive case id counts as
                                            // success and notifies staff.
                                            if (caseId > 0) {
                                                logger.info("Player " + playerName + " muted due to escalation (Case ID: " + caseId + ")");
                                                notifyStaff.run();
                                            } else {
                                                logger.warning("Failed to mute " + playerName + " due to escalation");
                                            }
                                        });
                                    } else {
                                        logger.warning("Player data not found for " + playerName + ", cannot apply mute escalation");
                                    }
                                } catch (Exception e) {
                                    logger.error("Failed to execute mute escalation for " + playerName, e);
                                }
                                break;
                            case "kick":
                                // A kick needs the player to be both known to the database and
                                // online.
                                logger.debug(" Executing kick escalation with reason: '" + finalReason + "'");
                                
                                // Make sure the player is known before kicking
                                try {
                                    // This lookup only confirms the player is known, and the
                                    // returned data is not used beyond that check.
                                    PlayerData playerData = plugin.getDatabaseManager().getPlayerRepository()
                                            .getPlayerByName(playerName).join();
                                    // Kick takes no duration, so only the reason is passed. An
                                    // offline player has nothing to be kicked from.
                                    if (playerData != null && target != null) {
                                        // Use the proper kick manager method for escalation with Console as executor
                                        plugin.getKickManager().kickPlayerWithCaseId(
                                            target,
                                            null, // Staff player
                                            "Console", // Staff name (Console for automatic escalation)
                                            finalReason // Escalation reason
                                        ).thenAccept(caseId -> {
                                            // A positive case id is treated as a completed kick
                                            // and triggers the staff notification.
                                            if (caseId > 0) {
                                                logger.info("Player " + playerName + " kicked due to escalation (Case ID: " + caseId + ")");
                                                notifyStaff.run();
                                            } else {
                                                logger.warning("Failed to kick " + playerName + " due to escalation");
                                            }
                                        });
                                    } else if (playerData == null) {
                                        // A known but offline player matches neither branch, so
                                        // nothing is logged for that case.
                                        logger.warning("Player data not found for " + playerName + ", cannot apply kick escalation");
                                    }
                                } catch (Exception e) {
                                    logger.error("Failed to execute kick escalation for " + playerName, e);
                                }
                                break;
                        }
                        
                    } catch (Exception e) {
                        // An exception thrown while scheduling or inside a branch is logged here,
                        // and the remaining steps of this task are dropped.
                        logger.error("Failed to execute level-based escalation", e);
                    }
                });
            } else {
                // Reached when no level was at or below the count, or when the chosen level's
                // action is none.
                logger.debug("No escalation action needed for " + warningCount + " warnings");
            }
        } catch (Exception e) {
            logger.error("Failed to check level-based escalation", e);
        }
    }
    
    /**
     * Check global escalation rules
     */
    private void checkGlobalEscalation(String playerName, String staffName) {
        // The global rule counts all of the player's warnings by name, not per template. It runs
        // only after manual warnings and uses console commands, like the single template
        // threshold.
        try {
            // Load warn config
            FileConfiguration config = plugin.getConfigManager().loadModuleConfig("modules/warn.yml");
            // Without a config the method returns silently, with no log entry.
            if (config == null) {
                return;
            }
            
            // Read global escalation settings
            int maxWarnings = config.getInt("settings.max_warnings", 3);
            // max_warnings is read from settings with a default of 3, while the action and
            // duration are read from settings.escalation. The reason is always "Repeated warnings"
            // and cannot be set in the config.
            String action = config.getString("settings.escalation.action", "none");
            String duration = config.getString("settings.escalation.duration", "");
            String reason = "Repeated warnings";
            
            // Skip if action is "none"
            if ("none".equals(action)) {
                // With the default action none, global escalation is off unless the config sets an
                // action.
                return;
            }
            
            // Get player's total warning count
            int warningCount = warnRepository.getPlayerWarningCount(playerName).join();
            
            // Check if player has exactly maxWarnings warnings
            if (warningCount == maxWarnings) {
                // Equality again, so with the default of 3 only the third warning triggers it.
                logger.info("Global escalation triggered for " + playerName + " (" + warningCount + "/" + maxWarnings + " warnings)");
                
                // Execute escalation action
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        switch (action.toLowerCase()) {
                            case "ban":
                                // This uses the same command format as the template
                                // single-threshold ban, "ban <name> <duration> <reason>".
                                String banCommand = "ban " + playerName + " " + (duration.isEmpty() ? "permanent" : duration) + " " + reason;
                                // The duration is sent as "permanent" when empty, or passed
                                // through as written otherwise.
                                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), banCommand);
                                break;
                            case "mute":
                                String muteCommand = "mute " + playerName + " " + (duration.isEmpty() ? "permanent" : duration) + " " + reason;
                                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), muteCommand);
                                break;
                            case "kick":
                                String kickCommand = "kick " + playerName + " " + reason;
                                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), kickCommand);
                                break;
                        }
                        
                        // Notify staff
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            if (player.hasPermission("zenith.warn.escalation.notifications")) {
                                // The action word and the fixed reason go into the notification as
                                // they stand.
                                String notification = "&#FF8800[ESCALATION] &#FF0000" + playerName + " has been " + action + " due to repeated warnings: &#FFFF00" + reason;
                                player.sendMessage(ColorUtils.colorize(notification));
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Failed to execute global escalation", e);
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Failed to check global escalation", e);
        }
    }
    
    /**
     * Send warn notifications to online staff with permission
     */
    private void sendWarnNotifications(String playerName, String templateName, String staffName, String reason) {
        // Only online players holding zenith.warn.notifications receive the message. Section-sign
        // colour codes are written inline and still passed through colorize.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.warn.notifications")) {
                String notification;
                if (templateName != null) {
                    // Template warnings name the template in quotes, and the reason follows in
                    // grey in both forms.
                    notification = "§e" + staffName + " warned " + playerName + " using template '" + templateName + "' §7(" + reason + ")";
                } else {
                    notification = "§e" + staffName + " warned " + playerName + " §7(" + reason + ")";
                }
                player.sendMessage(ColorUtils.colorize(notification));
            }
        }
    }
    
    
    /**
     * Create a warning (for API)
     */
    public WarnData createWarning(UUID playerUuid, String playerName, String templateName, String reason) {
        // Synchronous, so both joins block the caller. The staff name is always "API". No player
        // message, staff notification, Discord entry, event or escalation follows.
        try {
            int caseId = plugin.getHistoryRepository().getNextCaseId();
            // The additional data is built by string concatenation, so a null template name is
            // stored as "template:null".
            WarnData warnData = new WarnData(
                playerUuid, playerName, reason, "API", System.currentTimeMillis(), caseId, "template:" + templateName
            );
            
            boolean success = warnRepository.addWarning(warnData).join();
            if (success) {
                // Create unified history entry
                plugin.getHistoryRepository().createHistoryEntry(
                    playerUuid, playerName, "", UUID.randomUUID(), "API", "WARN", reason, 0, "template:" + templateName
                ).join();
                // The WarnData is returned as soon as the store succeeds. The history call is
                // joined, but its id is ignored.
                return warnData;
            }
            // A rejected store gives null, and so does any exception caught below.
            return null;
        } catch (Exception e) {
            logger.error("Failed to create warning", e);
            return null;
        }
    }
    
    /**
     * Get the warn repository
     */
    public WarnRepository getWarnRepository() {
        // Gives callers direct access to the same repository this manager writes to.
        return warnRepository;
    }
    
}
