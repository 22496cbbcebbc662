/*
 * Wraps a FreezeConfig built in the constructor, so the configuration is already loaded before
 * initialize runs. initialize only logs whether the module is on, and reloadConfig and isEnabled
 * pass straight through to the config.
 */
package me.pelvirio.modules.freeze;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

public class FreezeModule {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final FreezeConfig config;
    
    public FreezeModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.config = new FreezeConfig(plugin);
    }
    
    public void initialize() {
        try {
            if (config.isEnabled()) {
                logger.info("Freeze module initialized successfully");
            } else {
                logger.info("Freeze module is disabled");
            }
        } catch (Exception e) {
            logger.error("Failed to initialize freeze module", e);
        }
    }
    
    public void reloadConfig() {
        try {
            // The same config object is kept and only its contents change; anything thrown is
            // logged so it does not reach the caller.
            config.reloadConfig();
            logger.debug("Freeze module configuration reloaded");
        } catch (Exception e) {
            logger.error("Failed to reload freeze module configuration", e);
        }
    }
    
    public boolean isEnabled() {
        return config.isEnabled();
    }
    
    public FreezeConfig getConfig() {
        return config;
    }
}
