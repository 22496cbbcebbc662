/*
 * Owns the AutoMod configuration and caches whether the module is on. initialize builds an
 * AutoModConfig, which loads the file, and copies its enabled flag. Any exception leaves the
 * module disabled. reloadConfig refreshes the file and the flag, but only after initialize has
 * created the configuration, and before that it does nothing.
 */
package me.pelvirio.modules.automod;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

public class AutoModModule {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private AutoModConfig config;
    /**
     * Cached copy of config.isEnabled(), refreshed only by initialize and reloadConfig, so edits
     * to the file take effect only after a reload.
     */
    private boolean enabled;
    
    public AutoModModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.enabled = false;
    }
    
    public void initialize() {
        try {
            config = new AutoModConfig(plugin);
            enabled = config.isEnabled();
            
            if(enabled) {
                logger.info("AutoMod module initialized successfully");
            } else {
                logger.info("AutoMod module is disabled");
            }
        } catch (Exception e) {
            logger.error("Failed to initialize AutoMod module", e);
            // If the AutoModConfig constructor throws, the field keeps its earlier value, which is
            // null on a first initialize, so getConfig can return null.
            enabled = false;
        }
    }
    
    public void reloadConfig() {
        if(config != null) {
            config.reloadConfig();
            enabled = config.isEnabled();
        }
    }
    
    public AutoModConfig getConfig() {
        return config;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
