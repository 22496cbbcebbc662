/*
 * Decides whether a player's warnings under one template call for an automatic punishment, and
 * applies it. checkAndExecuteEscalation runs on a pool thread. It reads the template's escalation
 * block from modules/warn.yml, turns the player name into a UUID and counts that player's warnings
 * under the template. When the count reaches the configured maximum, it schedules a ban, mute or
 * kick console command on the main thread. After a command is dispatched with a true result,
 * online players holding the notification permission get a message. No per-player state is kept
 * between calls; settings are fetched again on every check.
 */
package me.pelvirio.managers;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.models.WarnData;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Warning Escalation Manager for Zenith
 * 
 * Handles automatic escalation actions when players receive too many warnings
 * for the same template
 */
public class WarnEscalationManager {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Read once here, so the plugin's warn manager must exist before this constructor runs; if it
     * were null, every check would throw inside the try block and return false.
     */
    private final WarnManager warnManager;
    
    public WarnEscalationManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.warnManager = plugin.getWarnManager();
    }
    
    /**
     * Check if a player should be escalated and execute the escalation action
     */
    public CompletableFuture<Boolean> checkAndExecuteEscalation(String playerName, String templateName, String staffName) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Get escalation settings from config
                EscalationSettings escalationSettings = getEscalationSettings(templateName);
                // A null result covers three cases: no config, no enabled key for the template, or
                // a failure while loading.
                if (escalationSettings == null || !escalationSettings.isEnabled()) {
                    return false;
                }
                
                // Get warnings for this template
                List<WarnData> templateWarnings = warnManager.getWarnRepository()
                    .getWarningsByPlayerAndTemplate(getPlayerUuid(playerName), templateName).join();
                
                // Check if escalation threshold is reached
                if (templateWarnings.size() >= escalationSettings.getMaxWarnings()) {
                    logger.info("Escalation triggered for " + playerName + " with template " + templateName + 
                              " (" + templateWarnings.size() + "/" + escalationSettings.getMaxWarnings() + " warnings)");
                    
                    // Execute escalation action
                    return executeEscalationAction(playerName, escalationSettings, staffName);
                }
                
                return false;
            } catch (Exception e) {
                logger.error("Failed to check escalation for " + playerName, e);
                return false;
            }
        });
    }
    
    /**
     * Execute the escalation action
     */
    private boolean executeEscalationAction(String playerName, EscalationSettings settings, String staffName) {
        // A true result only means the action was handed to the scheduler; whether the command
        // succeeded is only logged.
        try {
            // Lowercasing lets "Ban" or "KICK" match the switch cases. The config default "none"
            // falls to the default branch and logs an unknown-action warning.
            String action = settings.getAction().toLowerCase();
            String reason = settings.getReason();
            String duration = settings.getDuration();
            
            // Dispatch the action on the main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    switch (action) {
                        case "ban":
                            executeBan(playerName, reason, duration, staffName);
                            break;
                        case "mute":
                            executeMute(playerName, reason, duration, staffName);
                            break;
                        case "kick":
                            executeKick(playerName, reason, staffName);
                            break;
                        default:
                            logger.warning("Unknown escalation action: " + action);
                            break;
                    }
                } catch (Exception e) {
                    logger.error("Failed to execute escalation action: " + action, e);
                }
            });
            
            return true;
        } catch (Exception e) {
            logger.error("Failed to execute escalation action", e);
            return false;
        }
    }
    
    /**
     * Execute ban escalation
     */
    private void executeBan(String playerName, String reason, String duration, String staffName) {
        try {
            // Use server command execution instead of direct manager calls
            String command = "ban " + playerName + " " + reason;
            if (duration != null && !duration.isEmpty() && !duration.equals("permanent")) {
                command += " " + duration;
            }
            
            // The command runs as the console, and the staff name only appears in the log line.
            boolean success = plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
            
            if (success) {
                logger.info("Escalation ban executed for " + playerName + " by " + staffName);
                sendEscalationNotification(playerName, "banned", reason, staffName);
            } else {
                logger.warning("Failed to execute escalation ban for " + playerName);
            }
        } catch (Exception e) {
            logger.error("Failed to execute escalation ban", e);
        }
    }
    
    /**
     * Execute mute escalation
     */
    private void executeMute(String playerName, String reason, String duration, String staffName) {
        try {
            // Use server command execution instead of direct manager calls
            String command = "mute " + playerName + " " + reason;
            // Unlike executeBan, this passes any non-empty duration through, including
            // "permanent".
            if (duration != null && !duration.isEmpty()) {
                command += " " + duration;
            }
            
            boolean success = plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
            
            if (success) {
                logger.info("Escalation mute executed for " + playerName + " by " + staffName);
                sendEscalationNotification(playerName, "muted", reason, staffName);
            } else {
                logger.warning("Failed to execute escalation mute for " + playerName);
            }
        } catch (Exception e) {
            logger.error("Failed to execute escalation mute", e);
        }
    }
    
    /**
     * Execute kick escalation
     */
    private void executeKick(String playerName, String reason, String staffName) {
        try {
            // Use server command execution instead of direct manager calls
            String command = "kick " + playerName + " " + reason;
            
            boolean success = plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
            
            if (success) {
                logger.info("Escalation kick executed for " + playerName + " by " + staffName);
                sendEscalationNotification(playerName, "kicked", reason, staffName);
            } else {
                logger.warning("Failed to execute escalation kick for " + playerName);
            }
        } catch (Exception e) {
            logger.error("Failed to execute escalation kick", e);
        }
    }
    
    /**
     * Send escalation notification to staff
     */
    private void sendEscalationNotification(String playerName, String action, String reason, String staffName) {
        // Send to all online staff
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each online player is checked separately, and those without the permission get
            // nothing. The staff name is left out of the message.
            if (player.hasPermission("zenith.warn.escalation.notifications")) {
                String notification = "&#FF8800[ESCALATION] &#FF0000" + playerName + " has been " + action +
                            " due to repeated warnings: &#FFFF00" + reason;
                
                player.sendMessage(ColorUtils.colorize(notification));
            }
        }
    }
    
    /**
     * Get escalation settings from config for specific template
     */
    private EscalationSettings getEscalationSettings(String templateName) {
        try {
            // Settings go through the config manager on every check rather than being stored in a
            // field.
            FileConfiguration config = plugin.getConfigManager().loadModuleConfig("modules/warn.yml");
            if (config == null) {
                return null;
            }
            
            // The template name goes into the path as given, so "spam" reads
            // "templates.spam.escalation". Its case must match the key in warn.yml.
            String basePath = "templates." + templateName + ".escalation";
            // Without an explicit enabled key, the template never escalates, even when its other
            // escalation keys are set.
            if (!config.contains(basePath + ".enabled")) {
                return null;
            }
            
            // Missing keys fall back to these defaults: three warnings, action "none", an empty
            // duration and the reason "Repeated warnings".
            return new EscalationSettings(
                config.getBoolean(basePath + ".enabled", false),
                config.getInt(basePath + ".max_warnings", 3),
                config.getString(basePath + ".action", "none"),
                config.getString(basePath + ".duration", ""),
                config.getString(basePath + ".reason", "Repeated warnings")
            );
        } catch (Exception e) {
            logger.error("Failed to load escalation settings for template: " + templateName, e);
            return null;
        }
    }
    
    /**
     * Get player UUID by name
     */
    private UUID getPlayerUuid(String playerName) {
        // An online player is resolved without touching the database.
        Player player = Bukkit.getPlayer(playerName);
        if (player != null) {
            return player.getUniqueId();
        }
        
        // Try to get from database
        try {
            CompletableFuture<PlayerData> playerDataFuture = 
                plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(playerName);
            // get() blocks until the repository lookup finishes. A name that isn't found, or a
            // failed lookup, yields null.
            PlayerData playerData = playerDataFuture.get();
            return playerData != null ? playerData.getUuid() : null;
        } catch (Exception e) {
            logger.warning("Failed to get player UUID for " + playerName + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Escalation settings data class
     */
    private static class EscalationSettings {
        /**
         * An immutable snapshot of one template's escalation keys, built fresh by
         * getEscalationSettings on each check.
         */
        private final boolean enabled;
        private final int maxWarnings;
        private final String action;
        private final String duration;
        private final String reason;
        
        public EscalationSettings(boolean enabled, int maxWarnings, String action, String duration, String reason) {
            this.enabled = enabled;
            this.maxWarnings = maxWarnings;
            this.action = action;
            this.duration = duration;
            this.reason = reason;
        }
        
        public boolean isEnabled() { return enabled; }
        public int getMaxWarnings() { return maxWarnings; }
        public String getAction() { return action; }
        public String getDuration() { return duration; }
        public String getReason() { return reason; }
    }
}
