/*
 * Reads the essentials module settings from modules/essentials.yml through the plugin's config
 * manager and serves an enabled flag plus inventory-clear and player-lookup messages. loadConfig
 * runs from the constructor and again from reloadConfig, replacing the config field that every
 * getter reads. Messages get the prefix inserted and are passed through ColorUtils.colorize, while
 * {player} and {staff} are left for the caller to fill.
 */
package me.pelvirio.modules.essentials;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class EssentialsConfig {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private FileConfiguration config;
    
    public EssentialsConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        loadConfig();
    }
    
    public void loadConfig() {
        try {
            // The result is assigned before the null check, so a null result also discards a
            // previously loaded configuration; an exception leaves the old value in place.
            this.config = plugin.getConfigManager().loadModuleConfig("modules/essentials.yml");
            
            if (config == null) {
                logger.error("Failed to load essentials configuration - config is null");
                return;
            }
            
            logger.debug("Essentials configuration loaded");
        } catch (Exception e) {
            logger.error("Failed to load essentials configuration", e);
        }
    }
    
    public void reloadConfig() {
        loadConfig();
        // Logged even when loadConfig failed, because loadConfig reports nothing back.
        logger.debug("Essentials configuration reloaded");
    }
    
    public boolean isEnabled() {
        // A file that failed to load reads as enabled, the same as a file with no enabled key.
        if (config == null) {
            logger.warning("Essentials config is null, defaulting to enabled");
            return true;
        }
        return config.getBoolean("enabled", true);
    }
    
    public String getClearOwnMessage() {
        return getMessage("messages.clear.own", "{prefix}&#55FF55Your inventory has been cleared!");
    }
    
    public String getClearStaffMessage() {
        return getMessage("messages.clear.staff", "{prefix}&#55FF55Cleared {player}'s inventory!");
    }
    
    public String getClearPlayerMessage() {
        return getMessage("messages.clear.player", "{prefix}&#55FF55Your inventory has been cleared by {staff}!");
    }
    
    public String getPlayerNotFoundMessage() {
        return getMessage("messages.player_not_found", "{prefix}&#FF5555Player '{player}' not found or not online!");
    }
    
    private String getMessage(String path, String defaultValue) {
        // Without a configuration the default is returned as-is, skipping prefix insertion and
        // colorizing.
        if (config == null) {
            return defaultValue;
        }
        
        String message = config.getString(path, defaultValue);
        String prefix = plugin.getConfigManager().getMessage("prefix");
        message = message.replace("{prefix}", prefix);
        message = ColorUtils.colorize(message);
        return message;
    }
}
