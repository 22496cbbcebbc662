/*
 * Creates its GameModeConfig lazily in initialize, so until initialize has run, getConfig returns
 * null and isEnabled returns false. reloadConfig reloads the existing config, or runs initialize
 * instead if the module has not been initialized yet.
 */
package me.pelvirio.modules.gamemodes;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

public class GameModeModule {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private GameModeConfig config;
    
    public GameModeModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    public void initialize() {
        // Each call replaces the config with a freshly loaded instance, so anyone holding the old
        // instance stops seeing later reloads.
        this.config = new GameModeConfig(plugin);
        logger.info("GameModes module initialized successfully");
    }
    
    public void reloadConfig() {
        if (config != null) {
            config.reloadConfig();
            logger.info("GameModes module configuration reloaded");
        } else {
            logger.warning("Attempted to reload GameModes module config before it was initialized.");
            initialize(); 
        }
    }
    
    public GameModeConfig getConfig() {
        return config;
    }
    
    public boolean isEnabled() {
        return config != null && config.isEnabled();
    }
}
