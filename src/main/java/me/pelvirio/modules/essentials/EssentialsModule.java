/*
 * Owns the essentials configuration, creating it in initialize rather than in the constructor, so
 * getConfig returns null and isEnabled returns false until initialize has run.
 */
package me.pelvirio.modules.essentials;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

public class EssentialsModule {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private EssentialsConfig config;
    
    public EssentialsModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    public void initialize() {
        this.config = new EssentialsConfig(plugin);
        logger.info("Essentials module initialized successfully");
    }
    
    public void reloadConfig() {
        if (config != null) {
            config.reloadConfig();
            logger.info("Essentials module configuration reloaded");
        } else {
            logger.warning("Attempted to reload Essentials module config before it was initialized.");
            // A reload before initialize falls back to a full initialize, which loads the file
            // through a new EssentialsConfig.
            initialize();
        }
    }
    
    public EssentialsConfig getConfig() {
        return config;
    }
    
    public boolean isEnabled() {
        return config != null && config.isEnabled();
    }
}
