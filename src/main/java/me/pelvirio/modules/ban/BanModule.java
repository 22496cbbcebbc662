/*
 * Owns the ban module's BanConfig. initialize creates it, which also loads the file, and
 * reloadConfig reloads it or, if it does not exist yet, initializes instead. isEnabled is false
 * until initialize runs and afterwards follows BanConfig.
 */
package me.pelvirio.modules.ban;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

public class BanModule {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private BanConfig config;

    public BanModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }

    public void initialize() {
        this.config = new BanConfig(plugin);
        logger.info("Ban module initialized successfully");
    }

    public void reloadConfig() {
        if (config != null) {
            config.reloadConfig();
            logger.info("Ban module configuration reloaded");
        } else {
            logger.warning("Attempted to reload Ban module config before it was initialized.");
            // Falling back to initialize means that a reload issued before startup still leaves a
            // usable configuration.
            initialize();
        }
    }
    
    public BanConfig getConfig() {
        return config;
    }
    
    public boolean isEnabled() {
        // False only before initialize, since BanConfig.isEnabled itself returns true when its
        // file failed to load.
        return config != null && config.isEnabled();
    }
}
