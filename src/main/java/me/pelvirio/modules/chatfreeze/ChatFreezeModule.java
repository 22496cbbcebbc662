/*
 * Tracks whether chat is frozen in a single in-memory flag that starts false, next to a
 * ChatFreezeConfig that exists only after initialize. freezeChat and unfreezeChat set the flag and
 * log, while setChatFrozen sets it silently.
 */
package me.pelvirio.modules.chatfreeze;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

public class ChatFreezeModule {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private ChatFreezeConfig config;
    private boolean chatFrozen = false;
    
    public ChatFreezeModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    public void initialize() {
        // Load configuration
        this.config = new ChatFreezeConfig(plugin);
        
        logger.info("Chat freeze module initialized successfully");
    }
    
    /**
     * Called before initialize, this logs a warning and runs initialize instead, so the config
     * gets created either way.
     */
    public void reloadConfig() {
        if (config != null) {
            config.reloadConfig();
            logger.info("Chat freeze module configuration reloaded");
        } else {
            logger.warning("Attempted to reload Chat freeze module config before it was initialized.");
            initialize();
        }
    }
    
    public ChatFreezeConfig getConfig() {
        return config;
    }
    
    /**
     * Reports false until initialize has built the config, even though the config itself defaults
     * to enabled.
     */
    public boolean isEnabled() {
        return config != null && config.isEnabled();
    }
    
    public boolean isChatFrozen() {
        return chatFrozen;
    }
    
    public void setChatFrozen(boolean frozen) {
        this.chatFrozen = frozen;
    }
    
    public void freezeChat() {
        this.chatFrozen = true;
        logger.info("Chat has been frozen");
    }
    
    public void unfreezeChat() {
        this.chatFrozen = false;
        logger.info("Chat has been unfrozen");
    }
}
