package me.pelvirio.discord;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads modules/discord/discord-bot.yml. Every getter copes with a failed load (config null) by
 * returning a fallback instead of throwing.
 */
public class DiscordConfig {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private FileConfiguration config;

    public DiscordConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        loadConfig();
    }

    /**
     * Load the discord-bot.yml configuration
     */
    public void loadConfig() {
        try {
            // If loading throws, the previous configuration stays in place. If it returns null,
            // config becomes null and all getters switch to their fallbacks.
            config = plugin.getConfigManager().loadModuleConfig("modules/discord/discord-bot.yml");
            if (config == null) {
                logger.error("Failed to load Discord Bot configuration - config is null");
            } else {
                logger.debug("Discord Bot configuration loaded");
            }
        } catch (Exception e) {
            logger.error("Failed to load Discord Bot configuration", e);
        }
    }

    /**
     * Reload the configuration
     */
    public void reloadConfig() {
        loadConfig();
        logger.debug("Discord Bot configuration reloaded");
    }

    /**
     * Check if Discord Bot module is enabled
     */
    public boolean isEnabled() {
        if (config == null) {
            logger.warning("Discord Bot config is null, defaulting to disabled");
            return false;
        }
        // A missing "enabled" key means disabled.
        return config.getBoolean("enabled", false);
    }

    /**
     * Get the bot token
     */
    public String getBotToken() {
        if (config == null) return null;
        // There is no default, so a missing token comes back as null, which initialize treats as
        // unconfigured.
        return config.getString("bot.token");
    }

    /**
     * Get the bot online status
     */
    public String getBotStatus() {
        if (config == null) return "online";
        return config.getString("bot.status", "online");
    }

    /**
     * Check if bot activity is enabled
     */
    public boolean isActivityEnabled() {
        if (config == null) return false;
        // A loaded file without this key enables the activity. A failed load disables it, for
        // example true versus false for the same missing key.
        return config.getBoolean("bot.activity.enabled", true);
    }

    /**
     * Get the activity type
     */
    public String getActivityType() {
        if (config == null) return "WATCHING";
        return config.getString("bot.activity.type", "WATCHING");
    }

    /**
     * Get the activity text
     */
    public String getActivityText() {
        if (config == null) return "Zenith-Mod Server";
        return config.getString("bot.activity.text", "Zenith-Mod Server");
    }

    /**
     * Get the Discord guild ID
     */
    public String getGuildId() {
        if (config == null) return null;
        // IDs are read as strings with no default. A missing key gives null, which getGuild and
        // getChannel treat like "0".
        return config.getString("server.guild_id");
    }

    /**
     * Get the general chat channel ID
     */
    public String getGeneralChannelId() {
        if (config == null) return null;
        return config.getString("server.channels.general");
    }

    /**
     * Get the staff chat channel ID
     */
    public String getStaffChannelId() {
        if (config == null) return null;
        return config.getString("server.channels.staff");
    }

    /**
     * Get the logs channel ID
     */
    public String getLogsChannelId() {
        if (config == null) return null;
        return config.getString("server.channels.logs");
    }

    /**
     * Get the console channel ID
     */
    public String getConsoleChannelId() {
        if (config == null) return null;
        return config.getString("server.channels.console");
    }

    /**
     * Get the staff role ID
     */
    public String getStaffRoleId() {
        if (config == null) return null;
        return config.getString("server.roles.staff");
    }

    /**
     * Get the admin role ID
     */
    public String getAdminRoleId() {
        if (config == null) return null;
        return config.getString("server.roles.admin");
    }

    /**
     * Get the player role ID
     */
    public String getPlayerRoleId() {
        if (config == null) return null;
        return config.getString("server.roles.player");
    }

    /**
     * Get the underlying configuration
     */
    public FileConfiguration getConfig() {
        return config;
    }
}
