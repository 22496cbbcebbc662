/*
 * Owns the mute module's MuteConfig and decides once, at initialize, whether the module is
 * enabled. Before initialize runs, getConfig returns null and isEnabled returns false. Reloading
 * refreshes the config values but leaves the enabled flag as it was.
 */
package me.pelvirio.modules.mute;

import me.pelvirio.ZenithMod;
import me.pelvirio.config.ConfigManager;
import me.pelvirio.utils.ZenithLogger;

public class MuteModule {
    private final ZenithMod plugin;
    private final ConfigManager configManager;
    private final ZenithLogger logger;
    private MuteConfig config;
    /**
     * A snapshot of config.isEnabled() taken during initialize. Reloads do not update it.
     */
    private boolean enabled;

    public MuteModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.logger = ZenithLogger.getInstance();
        this.enabled = false;
    }

    /**
     * Must run before getConfig is used; constructing MuteConfig loads the file immediately.
     */
    public void initialize() {
        try {
            this.config = new MuteConfig(plugin);
            this.enabled = config.isEnabled();
            
            if (enabled) {
                logger.info("Mute module initialized successfully");
            } else {
                logger.info("Mute module is disabled");
            }
        } catch (Exception e) {
            // Any failure while building the config leaves the module disabled. The config field
            // may then still be null or hold the new instance.
            logger.error("Failed to initialize mute module", e);
            this.enabled = false;
        }
    }

    public void reloadConfig() {
        // Does nothing before initialize. After it, only the config values change, not the enabled
        // flag.
        if (config != null) {
            config.reloadConfig();
        }
    }

    public MuteConfig getConfig() {
        return config;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
