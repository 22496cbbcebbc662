/*
 * Wraps a YAML file under the plugin's data folder that holds the logging switch, the Discord
 * channel ID for each punishment type and the embed display flags used by the channel logger. The
 * constructor loads the file at once, first copying the bundled default resource when the file is
 * missing. Every getter reads the in-memory configuration, so edits to the file take effect only
 * after reloadConfig. Missing keys fall back to defaults: true for the switch and the flags, and
 * an empty string for channel IDs.
 */
package me.pelvirio.modules.discord;

import java.io.File;
import java.io.IOException;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class DiscordChannelConfig {
    private final File configFile;
    private FileConfiguration config;
    private final ZenithLogger logger;
    private final ZenithMod plugin;

    public DiscordChannelConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.configFile = new File(plugin.getDataFolder(), "modules/discord/channels.yml");
        loadConfig();
    }

    public void loadConfig() {
        if (!configFile.exists()) {
            // Runs only when the file is absent, and the false argument means an existing file is
            // never overwritten, so a user's edited copy survives.
            plugin.saveResource("modules/discord/channels.yml", false);
        }

        // Replaces the whole configuration object, so any in-memory changes that were not saved
        // are discarded.
        config = YamlConfiguration.loadConfiguration(configFile);
        logger.info("Discord channel configuration loaded");
    }

    public void saveConfig() {
        try {
            config.save(configFile);
            logger.info("Discord channel configuration saved");
        } catch (IOException e) {
            logger.error("Could not save Discord channel configuration", e);
        }
    }

    public void reloadConfig() {
        // Reloading is the same as loading, so it logs both the load message and this one.
        loadConfig();
        logger.info("Discord channel configuration reloaded");
    }

    public boolean isEnabled() {
        return config.getBoolean("enabled", true);
    }

    public String getKickLogChannel() {
        // An empty default is how callers recognise an unconfigured channel and skip sending.
        return config.getString("channels.kick_log", "");
    }

    public String getBanLogChannel() {
        return config.getString("channels.ban_log", "");
    }

    public String getUnbanLogChannel() {
        return config.getString("channels.unban_log", "");
    }

    public String getMuteLogChannel() {
        return config.getString("channels.mute_log", "");
    }

    public String getUnmuteLogChannel() {
        return config.getString("channels.unmute_log", "");
    }

    public String getWarnLogChannel() {
        return config.getString("channels.warn_log", "");
    }

    public String getAutoModLogChannel() {
        return config.getString("channels.automod_log", "");
    }

    public boolean showDiscordInfo() {
        return config.getBoolean("embed.show_discord_info", true);
    }

    public boolean showDiscordStaffAvatar() {
        return config.getBoolean("embed.show_discord_staff_avatar", true);
    }

    public boolean showTargetAvatar() {
        return config.getBoolean("embed.show_target_avatar", true);
    }
}
