package me.pelvirio.modules.warn;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

/**
 * Warn module that manages all warning-related functionality
 */
public class WarnModule {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Null until initialize() runs, so reload() must not be called before that.
     */
    private WarnConfig config;

    public WarnModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }

    /**
     * Initialize warn module
     */
    public void initialize() {
        config = new WarnConfig(plugin);
        logger.info("Warn module initialized successfully");
    }

    /**
     * Reload warn module configuration
     */
    public void reload() {
        config.loadConfig();
        logger.info("Warn module configuration reloaded");
    }

    /**
     * Get warn configuration
     */
    public WarnConfig getConfig() {
        return config;
    }

    /**
     * Check if warn module is enabled
     */
    public boolean isEnabled() {
        // Returns false before initialize() instead of failing on the null config.
        return config != null && config.isEnabled();
    }
}
