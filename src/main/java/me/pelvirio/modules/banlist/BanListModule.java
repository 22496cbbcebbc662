/*
 * Holds the ban list configuration. initialize creates a BanListConfig, which loads the file
 * immediately, and reloadConfig reloads it or, when initialize has not run yet, initializes
 * instead. Until then getConfig returns null and isEnabled reports false.
 */
package me.pelvirio.modules.banlist;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

public class BanListModule {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private BanListConfig config;
    
    public BanListModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    public void initialize() {
        config = new BanListConfig(plugin);
        logger.info("BanList module initialized successfully");
    }
    
    public void reloadConfig() {
        if (config != null) {
            config.reloadConfig();
            logger.info("BanList module configuration reloaded");
        } else {
            logger.warning("Attempted to reload BanList module config before it was initialized.");
            // Initialize now since it was not done yet
            initialize();
        }
    }
    
    public BanListConfig getConfig() {
        return config;
    }
    
    public boolean isEnabled() {
        return config != null && config.isEnabled();
    }
}
