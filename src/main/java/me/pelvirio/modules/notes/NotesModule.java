/*
 * Holds the notes module's NotesConfig, creating it in initialize. reloadConfig refreshes the
 * existing config, or falls back to a first initialize if none exists yet. The module counts as
 * enabled only once a config exists and reports enabled.
 */
package me.pelvirio.modules.notes;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

public class NotesModule {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private NotesConfig config;

    public NotesModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }

    public void initialize() {
        // Constructing NotesConfig loads the file at once; calling initialize again replaces the
        // old instance.
        config = new NotesConfig(plugin);
        logger.info("Notes module initialized successfully");
    }

    public void reloadConfig() {
        if (config != null) {
            config.reloadConfig();
            logger.info("Notes module configuration reloaded");
        } else {
            logger.warning("Attempted to reload Notes module config before it was initialized.");
            // Falling back to initialize means a reload before startup still leaves the module
            // with a loaded config.
            initialize();
        }
    }

    public NotesConfig getConfig() {
        return config;
    }

    public boolean isEnabled() {
        // Returns false before initialize, even though NotesConfig itself defaults to enabled.
        return config != null && config.isEnabled();
    }
}
