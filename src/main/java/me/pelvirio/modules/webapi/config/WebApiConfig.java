package me.pelvirio.modules.webapi.config;

import me.pelvirio.ZenithMod;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Wraps modules/webapi.yml. Every getter has a built-in fallback, so it still works when the file
 * failed to load and config is null; the server then stays off.
 */
public class WebApiConfig {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private FileConfiguration config;
    
    public WebApiConfig(WebApiModule module) {
        this.plugin = module.getPlugin();
        this.logger = ZenithLogger.getInstance();
        // Loads right away, so getters work without a separate load call.
        loadConfig();
    }
    
    /**
     * If loading throws, config keeps its previous value. A failed first load leaves it null.
     */
    public void loadConfig() {
        try {
            config = plugin.getConfigManager().loadModuleConfig("modules/webapi.yml");
            if (config == null) {
                logger.error("Failed to load Web API configuration - config is null");
            } else {
                logger.debug("Web API configuration loaded");
            }
        } catch (Exception e) {
            logger.error("Failed to load Web API configuration", e);
        }
    }
    
    /**
     * Off both when no config is loaded and when the key is missing.
     */
    public boolean isEnabled() {
        if (config == null) {
            return false;
        }
        return config.getBoolean("enabled", false);
    }
    
    public String getServerHost() {
        if (config == null) {
            return "localhost";
        }
        return config.getString("server.host", "localhost");
    }
    
    public int getServerPort() {
        if (config == null) {
            return 8080;
        }
        return config.getInt("server.port", 8080);
    }
    
    /**
     * Takes the full path, e.g. "messages.token_revoked". {prefix} is replaced before colorizing
     * so colour codes inside the prefix are translated too; other placeholders are left for the
     * caller. With no config the default is returned as it is.
     */
    public String getMessage(String path, String defaultValue) {
        if (config == null) {
            return defaultValue;
        }
        
        String message = config.getString(path, defaultValue);
        String prefix = plugin.getConfigManager().getMessage("prefix");
        message = message.replace("{prefix}", prefix);
        message = ColorUtils.colorize(message);
        return message;
    }
}
