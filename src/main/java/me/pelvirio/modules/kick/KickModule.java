/*
 * Owns the kick module's KickConfig and creates it together with the module, so the file is loaded
 * at construction. Reload requests and enabled checks are forwarded to it.
 */
package me.pelvirio.modules.kick;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

public class KickModule {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final KickConfig config;

    public KickModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.config = new KickConfig(plugin);
    }

    /**
     * Only logs. No setup happens here beyond what construction already did.
     */
    public void initialize() {
        try {
            logger.info("Kick module initialized successfully");
        } catch (Exception e) {
            logger.error("Failed to initialize kick module", e);
        }
    }

    public void reloadConfig() {
        // Errors during reload are logged and not passed on to the caller.
        try {
            config.reloadConfig();
            logger.info("Kick module configuration reloaded");
        } catch (Exception e) {
            logger.error("Failed to reload kick module configuration", e);
        }
    }

    public boolean isEnabled() {
        return config.isEnabled();
    }

    public KickConfig getConfig() {
        return config;
    }
}
