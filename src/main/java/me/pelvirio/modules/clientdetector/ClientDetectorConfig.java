/*
 * Loads the client detector's settings from modules/client-detector.yml into fields that
 * ClientDetectorModule reads through the getters. loadConfig copies the bundled file into the data
 * folder when it is missing, reads each key with a fallback, and falls back to setDefaults on any
 * failure. reload simply runs loadConfig again into the same object.
 */
package me.pelvirio.modules.clientdetector;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.config.ConfigManager;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class ClientDetectorConfig {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private FileConfiguration config;
    
    private boolean enabled;
    private boolean notificationsEnabled;
    private String permission;
    private String messageFormat;
    private boolean logToFile;
    private boolean hoverEnabled;
    private List<String> hoverText;

    public ClientDetectorConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        loadConfig();
    }

    public void loadConfig() {
        try {
            // Get config file
            File configFile = new File(plugin.getDataFolder(), "modules/client-detector.yml");
            if (!configFile.exists()) {
                plugin.saveResource("modules/client-detector.yml", false);
            }

            // The file is read through ConfigManager after the copy, so a freshly copied default
            // is the one that gets loaded.
            config = ConfigManager.getInstance().loadModuleConfig("modules/client-detector.yml");
            
            // Load settings
            enabled = config.getBoolean("enabled", true);
            notificationsEnabled = config.getBoolean("notifications.enabled", true);
            permission = "zenith.join.client.notify"; // Fixed permission
            messageFormat = config.getString("notifications.message_format", 
                "{prefix}&#FFFFFF{player} &#7F7F7Fjoined using &#FFFF00{client}");
            
            // Load hover settings
            hoverEnabled = config.getBoolean("notifications.hover.enabled", true);
            // A missing key yields an empty list, which triggers the built-in lines below.
            hoverText = config.getStringList("notifications.hover.text");
            
            // If hover text is empty, set default values
            if (hoverText.isEmpty()) {
                logger.warning("Hover text is empty! Check client-detector.yml configuration.");
                // These seven lines use only placeholders that ClientDetectorModule's hover filler
                // replaces.
                hoverText = Arrays.asList(
                    "&#FFAA00Player Information",
                    "&#FFFFFFName: &#FFFF00{player} &#FFFFFF| &#FFFF00{uuid}",
                    "&#FFFFFFIP: &#FFFF00{ip} &#FFFFFF| Ping: &#FFFF00{ping}ms",
                    "&#FFFFFFClient: &#FFFF00{client} &#FFFFFF| Version: &#FFFF00{version}",
                    "&#FFFFFFWorld: &#FFFF00{world} &#FFFFFF| Mode: &#FFFF00{gamemode}",
                    "&#FFFFFFHealth: &#FFFF00{health}/20 &#FFFFFF| Food: &#FFFF00{food}/20",
                    "&#FFFFFFLocation: &#FFFF00{x}, {y}, {z}"
                );
            }
            
            logToFile = config.getBoolean("logging.log_to_file", true);
            
            logger.debug("Client Detector configuration loaded successfully");
        } catch (Exception e) {
            logger.error("Failed to load Client Detector configuration", e);
            // Hover settings keep whatever values they held before this call; hover text is only
            // set when it was never loaded.
            setDefaults();
        }
    }

    private void setDefaults() {
        // After a failed first load, hoverEnabled keeps Java's default of false, so notifications
        // go out as plain text.
        enabled = true;
        notificationsEnabled = true;
        permission = "zenith.join.client.notify";
        messageFormat = "{prefix}&#FFFFFF{player} &#7F7F7Fjoined using &#FFFF00{client} &#FF5555{cheat_status}";
        logToFile = true;
        if (hoverText == null) {
            // An empty list makes the module send its short player-name fallback hover.
            hoverText = Arrays.asList();
        }
    }

    public void reload() {
        loadConfig();
    }

    // Getters
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public String getPermission() {
        return permission;
    }

    public String getMessageFormat() {
        return messageFormat;
    }

    public boolean isLogToFile() {
        return logToFile;
    }

    public boolean isHoverEnabled() {
        return hoverEnabled;
    }

    public List<String> getHoverText() {
        return hoverText;
    }
}
