/*
 * Reads the chat freeze module's settings from modules/chat-freeze.yml through the plugin's config
 * manager and hands them out as ready-to-send strings and flags. The constructor loads at once,
 * and reloadConfig simply repeats that load. Every message getter goes through getMessage, which
 * uses the configured text or a built-in default, swaps {prefix} for the shared prefix message and
 * then colorizes the result. While config is null, each getter falls back to its hard-coded
 * default.
 */
package me.pelvirio.modules.chatfreeze;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class ChatFreezeConfig {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Null after a load whose config manager returned null; every getter checks for this before
     * reading.
     */
    private FileConfiguration config;
    
    public ChatFreezeConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        loadConfig();
    }
    
    /**
     * If loadModuleConfig throws, the assignment never happens, so a failed reload keeps the
     * previously loaded config, while a null result clears it.
     */
    public void loadConfig() {
        try {
            // Load the chat-freeze.yml from modules folder
            config = plugin.getConfigManager().loadModuleConfig("modules/chat-freeze.yml");
            
            if (config == null) {
                logger.error("Failed to load chat freeze configuration - config is null");
                return;
            }
            
            logger.debug("Chat freeze configuration loaded");
        } catch (Exception e) {
            logger.error("Failed to load chat freeze configuration", e);
        }
    }
    
    public void reloadConfig() {
        loadConfig();
        logger.debug("Chat freeze configuration reloaded");
    }
    
    public boolean isEnabled() {
        // A missing config leaves the module on, matching the file default of true, but logs a
        // warning on every call.
        if (config == null) {
            logger.warning("Chat freeze config is null, defaulting to enabled");
            return true;
        }
        return config.getBoolean("enabled", true);
    }
    
    public String getChatFrozenMessage() {
        return getMessage("messages.staff.chat_frozen", "{prefix}&#55FF55Chat has been %smcaps%FROZEN%smreset%!");
    }
    
    public String getChatUnfrozenMessage() {
        return getMessage("messages.staff.chat_unfrozen", "{prefix}&#55FF55Chat has been %smcaps%UNFROZEN%smreset%!");
    }
    
    public String getChatAlreadyFrozenMessage() {
        return getMessage("messages.staff.chat_already_frozen", "{prefix}&#FF5555Chat is already %smcaps%FROZEN%smreset%!");
    }
    
    public String getChatAlreadyUnfrozenMessage() {
        return getMessage("messages.staff.chat_already_unfrozen", "{prefix}&#FF5555Chat is already %smcaps%UNFROZEN%smreset%!");
    }
    
    public String getChatStatusFrozenMessage() {
        return getMessage("messages.staff.chat_status_frozen", "{prefix}&#FF5555Chat is currently %smcaps%FROZEN%smreset%!");
    }
    
    public String getChatStatusUnfrozenMessage() {
        return getMessage("messages.staff.chat_status_unfrozen", "{prefix}&#55FF55Chat is currently %smcaps%UNFROZEN%smreset%!");
    }
    
    public String getUsageMessage() {
        return getMessage("messages.staff.usage", "{prefix}&#FF5555Usage: /chatfreeze <freeze|unfreeze|status>");
    }
    
    public String getPlayerChatFrozenMessage() {
        return getMessage("messages.player.chat_frozen_message", "{prefix}&#FF5555Chat is currently %smcaps%FROZEN%smreset%! Please wait for staff to unfreeze it.");
    }
    
    public String getPlayerChatFrozenShortMessage() {
        return getMessage("messages.player.chat_frozen_short", "{prefix}&#FF5555Chat is %smcaps%FROZEN%smreset%!");
    }
    
    /**
     * getMessage fills only {prefix}, so the caller must still replace {staff} with the staff
     * member's name.
     */
    public String getChatFrozenNotificationMessage() {
        return getMessage("messages.notifications.chat_frozen_notification", "{prefix}&#FFFF55Chat has been %smcaps%FROZEN%smreset% by {staff}!");
    }
    
    public String getChatUnfrozenNotificationMessage() {
        return getMessage("messages.notifications.chat_unfrozen_notification", "{prefix}&#55FF55Chat has been %smcaps%UNFROZEN%smreset% by {staff}!");
    }
    
    public boolean getUseShortMessage() {
        // These null fallbacks match the defaults passed to getBoolean, so a missing file and a
        // missing key behave alike.
        if (config == null) return false;
        return config.getBoolean("settings.use_short_message", false);
    }
    
    public boolean getNotifyPlayers() {
        if (config == null) return true;
        return config.getBoolean("settings.notify_players", true);
    }
    
    private String getMessage(String path, String defaultValue) {
        // With no config the default is returned raw: {prefix} stays in place and no colorizing is
        // done.
        if (config == null) {
            return defaultValue;
        }
        String message = config.getString(path, defaultValue);
        // The prefix is fetched on each call rather than cached, so a changed shared prefix shows
        // up without reloading this class.
        String prefix = plugin.getConfigManager().getMessage("prefix");
        message = message.replace("{prefix}", prefix);
        message = ColorUtils.colorize(message);
        return message;
    }
}
