/*
 * Owns the god, fly, heal, feed and teleport message configuration, building a GodConfig only in
 * initialize, so getConfig is null and isEnabled is false until then; a reloadConfig before
 * initialize falls back to initialize.
 */
package me.pelvirio.modules.essentials;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

public class GodModule {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Null until initialize, and replaced by a new GodConfig on each initialize call.
     */
    private GodConfig config;
    
    public GodModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    public void initialize() {
        this.config = new GodConfig(plugin);
        logger.info("God module initialized");
    }
    
    public void reloadConfig() {
        if (config != null) {
            config.reloadConfig();
            logger.info("God module configuration reloaded");
        } else {
            logger.warning("Attempted to reload God module config before it was initialized.");
            initialize();
        }
    }
    
    public GodConfig getConfig() {
        return config;
    }
    
    public boolean isEnabled() {
        return config != null && config.isEnabled();
    }
}
