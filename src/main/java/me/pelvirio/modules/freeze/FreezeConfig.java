/*
 * Reads the freeze module's settings and message templates from modules/freeze.yml, which it gets
 * through the plugin's config manager, and serves them through getters. The constructor loads the
 * file at once, so the getters work right after construction, and reloadConfig replaces the held
 * configuration in place. Each message getter passes its key and a built-in default to getMessage,
 * which swaps {prefix} for the shared prefix and colorizes the text. {staff}, {player} and
 * {reason} are left for the caller to fill, and when the configuration is null each getter falls
 * back to its hard-coded default.
 */
package me.pelvirio.modules.freeze;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class FreezeConfig {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Null when the config manager returned null; after an exception it keeps its previous value,
     * because the assignment never runs.
     */
    private FileConfiguration config;
    
    public FreezeConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        loadConfig();
    }
    
    /**
     * Failures are logged rather than thrown, so the getters must cope with a null or stale
     * config.
     */
    public void loadConfig() {
        try {
            config = plugin.getConfigManager().loadModuleConfig("modules/freeze.yml");
            if (config == null) {
                logger.error("Failed to load freeze configuration - config is null");
            } else {
                logger.debug("Freeze configuration loaded");
            }
        } catch (Exception e) {
            logger.error("Failed to load freeze configuration", e);
        }
    }
    
    public void reloadConfig() {
        // The reload message is logged even when loadConfig has just logged a failure.
        loadConfig();
        logger.debug("Freeze configuration reloaded");
    }
    
    /**
     * The module counts as enabled both when there is no config and when the enabled key is
     * absent.
     */
    public boolean isEnabled() {
        if (config == null) {
            return true;
        }
        return config.getBoolean("enabled", true);
    }
    
    public String getDefaultReason() {
        if (config == null) {
            return "No reason provided";
        }
        return config.getString("default_reason", "No reason provided");
    }
    
    // Player messages
    public String getPlayerFrozenMessage() {
        return getMessage("messages.freeze.player_frozen", "&#FF5555You have been frozen by {staff}! &#FFAAAAReason: {reason}");
    }
    
    public String getPlayerUnfrozenMessage() {
        return getMessage("messages.freeze.player_unfrozen", "&#55FF55You have been unfrozen by {staff}! &#AAFFAAReason: {reason}");
    }
    
    public String getPlayerFrozenMoveMessage() {
        return getMessage("messages.freeze.player_frozen_move", "&#FF5555You are frozen and cannot move!");
    }
    
    // Staff messages
    public String getFreezeSuccessMessage() {
        return getMessage("messages.staff.freeze_success", "&#55FF55Successfully froze {player}! &#AAFFAAReason: {reason}");
    }
    
    public String getUnfreezeSuccessMessage() {
        return getMessage("messages.staff.unfreeze_success", "&#55FF55Successfully unfroze {player}! &#AAFFAAReason: {reason}");
    }
    
    public String getFreezeFailedMessage() {
        return getMessage("messages.staff.freeze_failed", "&#FF5555Failed to freeze {player}!");
    }
    
    public String getUnfreezeFailedMessage() {
        return getMessage("messages.staff.unfreeze_failed", "&#FF5555Failed to unfreeze {player}!");
    }
    
    public String getPlayerNotFoundMessage() {
        return getMessage("messages.staff.player_not_found", "&#FF5555Player '{player}' not found or not online!");
    }
    
    public String getCannotFreezeSelfMessage() {
        return getMessage("messages.staff.cannot_freeze_self", "&#FF5555You cannot freeze yourself!");
    }
    
    public String getPlayerAlreadyFrozenMessage() {
        return getMessage("messages.staff.player_already_frozen", "&#FFAA55Player {player} is already frozen!");
    }
    
    public String getPlayerNotFrozenMessage() {
        return getMessage("messages.staff.player_not_frozen", "&#FFAA55Player {player} is not frozen!");
    }
    
    // Notification messages
    public String getFreezeNotificationMessage() {
        return getMessage("messages.notifications.freeze_notification", "&#FFFF55{staff} froze {player} &#AAAAAA({reason})");
    }
    
    public String getUnfreezeNotificationMessage() {
        return getMessage("messages.notifications.unfreeze_notification", "&#FFFF55{staff} unfroze {player} &#AAAAAA({reason})");
    }
    
    // Helper method to get formatted messages
    private String getMessage(String path, String defaultValue) {
        // With no config the default comes back exactly as written: no {prefix} swap and no
        // colorizing, unlike on the loaded path.
        if (config == null) {
            return defaultValue;
        }
        
        // A missing key yields the same default, which then goes through the same formatting as a
        // configured value; e.g. a missing player_frozen_move key gives the colorized "You are
        // frozen and cannot move!" text.
        String message = config.getString(path, defaultValue);
        
        // Replace placeholders
        String prefix = plugin.getConfigManager().getMessage("prefix");
        // Only {prefix} is replaced here, and none of the freeze defaults contain it, so the
        // prefix appears only if a configured message includes it.
        message = message.replace("{prefix}", prefix);
        
        // Apply color formatting
        message = ColorUtils.colorize(message);
        
        return message;
    }
}
