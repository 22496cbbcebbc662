/*
 * Reads the kick module's settings from modules/kick.yml through the plugin's config manager, and
 * serves disconnect-screen lines and player and staff messages from them. The file is loaded in
 * the constructor and again on each reloadConfig. While no configuration is held, every getter
 * falls back to a built-in default. The message getters share getMessage, which fills in the
 * {prefix} placeholder and colorizes the text. Placeholders such as {player}, {staff}, {reason},
 * {time} and {caseid} are left for the caller to fill.
 */
package me.pelvirio.modules.kick;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class KickConfig {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Null until a load returns a configuration. A load that throws leaves the previous value in
     * place, so after a failed reload an earlier successful configuration stays in use.
     */
    private FileConfiguration config;
    
    public KickConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        // Loading here means the getters work as soon as the object exists.
        loadConfig();
    }
    
    public void loadConfig() {
        try {
            config = plugin.getConfigManager().loadModuleConfig("modules/kick.yml");
            // A null result is logged but still stored, which switches every getter to its
            // fallback.
            if (config == null) {
                logger.error("Failed to load kick configuration - config is null");
            } else {
                logger.debug("Kick configuration loaded");
            }
        } catch (Exception e) {
            logger.error("Failed to load kick configuration", e);
        }
    }
    
    public void reloadConfig() {
        loadConfig();
        logger.debug("Kick configuration reloaded");
    }
    
    public boolean isEnabled() {
        if (config == null) {
            // This warning is logged on every call for as long as no configuration is held.
            logger.warning("Kick config is null, defaulting to enabled");
            return true;
        }
        return config.getBoolean("enabled", true);
    }
    
    public String getDefaultReason() {
        if (config == null) {
            return "No reason provided";
        }
        return config.getString("default_reason", "No reason provided");
    }
    
    public List<String> getDisconnectLines() {
        if (config == null) {
            // Fallback lines. Every placeholder except {prefix} stays in the text for the caller
            // to fill.
            List<String> defaultLines = List.of(
                "&#FF5555You have been kicked!",
                "&#FFAAAAReason: {reason}",
                "&#AAAAAAKicked by: {staff}",
                "&#AAAAAATime: {time}",
                "&#AAAAAACase ID: {caseid}",
                "&#AAAAAAAppeal at: your-server.com/appeal"
            );
            return defaultLines.stream()
                .map(line -> {
                // The prefix is inserted before colorizing, so any color codes it contains are
                // converted as well.
                line = line.replace("{prefix}", plugin.getConfigManager().getMessage("prefix"));
                return ColorUtils.colorize(line);
            })
                .collect(Collectors.toList());
        }
        // If the disconnect_screen.lines key is missing, Bukkit returns an empty list, not the
        // fallback lines above.
        return config.getStringList("disconnect_screen.lines").stream()
            .map(line -> {
            line = line.replace("{prefix}", plugin.getConfigManager().getMessage("prefix"));
            return ColorUtils.colorize(line);
        })
            .collect(Collectors.toList());
    }

    public String getPlayerKickedMessage() {
        return getMessage("messages.kick.player_kicked", 
            "&#FF5555You have been kicked by {staff}! &#FFAAAAReason: {reason} &#AAAAAACase ID: {caseid}");
    }

    public String getKickSuccessMessage() {
        return getMessage("messages.staff.kick_success", 
            "&#55FF55Successfully kicked {player}! &#AAFFAAReason: {reason} &#AAAAAACase ID: {caseid}");
    }

    public String getKickFailedMessage() {
        return getMessage("messages.staff.kick_failed", 
            "&#FF5555Failed to kick {player}!");
    }

    public String getPlayerNotFoundMessage() {
        return getMessage("messages.staff.player_not_found", 
            "&#FF5555Player '{player}' not found or not online!");
    }

    public String getCannotKickSelfMessage() {
        return getMessage("messages.staff.cannot_kick_self", 
            "&#FF5555You cannot kick yourself!");
    }

    public String getCannotKickBypassMessage() {
        return getMessage("messages.staff.cannot_kick_bypass", 
            "&#FF5555You cannot kick {player}! They have kick bypass permission!");
    }

    public String getPlayerAlreadyKickedMessage() {
        return getMessage("messages.staff.player_already_kicked", 
            "&#FFAA55Player {player} is already being kicked!");
    }

    public String getKickNotificationMessage() {
        return getMessage("messages.notifications.kick_notification", 
            "&#FFFF55{staff} kicked {player} &#AAAAAA({reason}) &#AAAAAACase ID: {caseid}");
    }
    
    public String getCurrentTime() {
        // Uses the JVM's default time zone, a 24-hour clock and whole seconds.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
    
    /**
     * Looks up path and uses defaultValue when the key is missing. It then fills in {prefix} and
     * colorizes the result.
     */
    private String getMessage(String path, String defaultValue) {
        if (config == null) {
            // With no configuration, the default is returned unchanged, so neither {prefix} nor
            // the color codes are processed on this path.
            return defaultValue;
        }
        
        String message = config.getString(path, defaultValue);
        String prefix = plugin.getConfigManager().getMessage("prefix");
        message = message.replace("{prefix}", prefix);
        message = ColorUtils.colorize(message);
        return message;
    }
}
