/*
 * Holds the gamemode module's settings and message templates, loaded from modules/gamemodes.yml
 * through the plugin's config manager at construction and again on reloadConfig. Each getter pairs
 * a key with a built-in default and hands both to getMessage, which picks the configured text or
 * the default, swaps {prefix} for the shared prefix and colorizes the result. There are three key
 * families: messages.gamemode for the affected player, messages.staff for the sender and
 * messages.notifications for broadcasts, each with creative, survival and spectator variants.
 * {player}, {staff} and the %smcaps%/%smreset% tokens pass through untouched for callers to
 * resolve.
 */
package me.pelvirio.modules.gamemodes;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class GameModeConfig {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Null when loading returned null; after an exception it keeps whatever it held before.
     */
    private FileConfiguration config;
    
    public GameModeConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        loadConfig();
    }
    
    public void loadConfig() {
        try {
            config = plugin.getConfigManager().loadModuleConfig("modules/gamemodes.yml");
            if (config == null) {
                logger.error("Failed to load gamemodes configuration - config is null");
            } else {
                logger.debug("GameModes configuration loaded");
            }
        } catch (Exception e) {
            // Errors stay inside this class, and callers see them only as a null or stale config.
            logger.error("Failed to load gamemodes configuration", e);
        }
    }
    
    public void reloadConfig() {
        loadConfig();
        logger.debug("GameModes configuration reloaded");
    }
    
    /**
     * Returns true both when the config is missing, logging a warning on every such call, and when
     * the enabled key is absent.
     */
    public boolean isEnabled() {
        if (config == null) {
            logger.warning("GameModes config is null, defaulting to enabled");
            return true;
        }
        return config.getBoolean("enabled", true);
    }
    
    // Player gamemode messages
    public String getCreativeSelfMessage() {
        return getMessage("messages.gamemode.creative_self", "{prefix}&#55FF55Your gamemode has been changed to %smcaps%CREATIVE%smreset%!");
    }
    
    public String getCreativeOtherMessage() {
        return getMessage("messages.gamemode.creative_other", "{prefix}&#55FF55Your gamemode has been changed to %smcaps%CREATIVE%smreset% by {staff}!");
    }
    
    public String getSurvivalSelfMessage() {
        return getMessage("messages.gamemode.survival_self", "{prefix}&#55FF55Your gamemode has been changed to %smcaps%SURVIVAL%smreset%!");
    }
    
    public String getSurvivalOtherMessage() {
        return getMessage("messages.gamemode.survival_other", "{prefix}&#55FF55Your gamemode has been changed to %smcaps%SURVIVAL%smreset% by {staff}!");
    }
    
    public String getSpectatorSelfMessage() {
        return getMessage("messages.gamemode.spectator_self", "{prefix}&#55FF55Your gamemode has been changed to %smcaps%SPECTATOR%smreset%!");
    }
    
    public String getSpectatorOtherMessage() {
        return getMessage("messages.gamemode.spectator_other", "{prefix}&#55FF55Your gamemode has been changed to %smcaps%SPECTATOR%smreset% by {staff}!");
    }
    
    // Staff messages
    public String getCreativeSelfStaffMessage() {
        // The staff self messages default to the same text as the player self messages, so their
        // wording differs only if the file overrides it.
        return getMessage("messages.staff.creative_self", "{prefix}&#55FF55Your gamemode has been changed to %smcaps%CREATIVE%smreset%!");
    }
    
    public String getCreativeOtherStaffMessage() {
        // The other-player staff messages confirm the change to the sender and name the target
        // through {player}, which the caller must fill.
        return getMessage("messages.staff.creative_other", "{prefix}&#55FF55Successfully changed {player}'s gamemode to %smcaps%CREATIVE%smreset%!");
    }
    
    public String getSurvivalSelfStaffMessage() {
        return getMessage("messages.staff.survival_self", "{prefix}&#55FF55Your gamemode has been changed to %smcaps%SURVIVAL%smreset%!");
    }
    
    public String getSurvivalOtherStaffMessage() {
        return getMessage("messages.staff.survival_other", "{prefix}&#55FF55Successfully changed {player}'s gamemode to %smcaps%SURVIVAL%smreset%!");
    }
    
    public String getSpectatorSelfStaffMessage() {
        return getMessage("messages.staff.spectator_self", "{prefix}&#55FF55Your gamemode has been changed to %smcaps%SPECTATOR%smreset%!");
    }
    
    public String getSpectatorOtherStaffMessage() {
        return getMessage("messages.staff.spectator_other", "{prefix}&#55FF55Successfully changed {player}'s gamemode to %smcaps%SPECTATOR%smreset%!");
    }
    
    public String getPlayerNotFoundMessage() {
        return getMessage("messages.staff.player_not_found", "{prefix}&#FF5555Player '{player}' not found or not online!");
    }
    
    public String getCannotGamemodeSelfMessage() {
        // Sent when a player names themselves as the target; the default points them to the form
        // of the command without a player name.
        return getMessage("messages.staff.cannot_gamemode_self", "{prefix}&#FF5555You cannot use gamemode commands on yourself! Use the command without a player name.");
    }
    
    // Notification messages
    public String getCreativeNotificationMessage() {
        // Notifications name both {staff} and {player}, and their defaults have no trailing
        // punctuation, unlike the direct messages.
        return getMessage("messages.notifications.creative_notification", "{prefix}&#FFFF55{staff} changed {player}'s gamemode to %smcaps%CREATIVE%smreset%");
    }
    
    public String getSurvivalNotificationMessage() {
        return getMessage("messages.notifications.survival_notification", "{prefix}&#FFFF55{staff} changed {player}'s gamemode to %smcaps%SURVIVAL%smreset%");
    }
    
    public String getSpectatorNotificationMessage() {
        return getMessage("messages.notifications.spectator_notification", "{prefix}&#FFFF55{staff} changed {player}'s gamemode to %smcaps%SPECTATOR%smreset%");
    }
    
    // Helper method to get formatted messages
    private String getMessage(String path, String defaultValue) {
        // With no config, the default is used and still gets the prefix and color formatting.
        String message = defaultValue;
        if (config != null) {
            message = config.getString(path, defaultValue);
        }
        
        // Replace placeholders
        String prefix = plugin.getConfigManager().getMessage("prefix");
        // Every default here starts with {prefix}, so the shared prefix reaches the player even on
        // the fallback path; e.g. the creative_self default becomes the prefix followed by the
        // green "Your gamemode has been changed" text before colorizing.
        message = message.replace("{prefix}", prefix);
        
        // Apply color formatting
        message = ColorUtils.colorize(message);
        
        return message;
    }
}
