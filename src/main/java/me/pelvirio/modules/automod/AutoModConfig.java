/*
 * Typed getters over modules/automod.yml for the general AutoMod settings, the word filter and
 * anti-spam. The constructor loads the file immediately, and reloadConfig replaces it. Each getter
 * falls back to a hard-coded default both when no configuration is loaded and when its key is
 * missing, and the two defaults match in every getter except isEnabled. isEnabled returns false
 * without a configuration but true for a missing key. Message getters return templates containing
 * placeholders such as {player}, {word}, {message} and {type} plus hex colour codes, none of which
 * are substituted here.
 */
package me.pelvirio.modules.automod;

import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class AutoModConfig {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private FileConfiguration config;

    public AutoModConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        // A null result from the loader is only logged, so the object is still constructed and
        // every getter serves its defaults.
        reloadConfig();
    }

    public void reloadConfig() {
        // The field is overwritten even with null, so a failed reload drops the earlier settings
        // and the getters revert to their defaults.
        this.config = plugin.getConfigManager().loadModuleConfig("modules/automod.yml");
        if (this.config == null) {
            logger.warning("Failed to load AutoMod configuration");
        }
    }

    public boolean isEnabled() {
        // A missing file disables the module, while a loaded file without an "enabled" key enables
        // it.
        if (config == null)
            return false;
        return config.getBoolean("enabled", true);
    }

    public String getBypassPermission() {
        if (config == null)
            return "zenith.automod.bypass";
        return config.getString("bypass_permission", "zenith.automod.bypass");
    }

    public String getAlertPermission() {
        if (config == null)
            return "zenith.automod.alerts";
        return config.getString("alert_permission", "zenith.automod.alerts");
    }

    public String getBlockedMessage() {
        if (config == null)
            return "&#FF5555Your message was blocked by AutoMod!";
        return config.getString("blocked_message", "&#FF5555Your message was blocked by AutoMod!");
    }

    // ==========================================
    // WORD FILTER
    // ==========================================
    public boolean isWordFilterEnabled() {
        // Without a configuration the word filter reports enabled, although isEnabled reports the
        // whole module disabled in that case.
        if (config == null)
            return true;
        return config.getBoolean("word_filter.enabled", true);
    }

    public boolean isLeetSpeakEnabled() {
        if (config == null)
            return true;
        return config.getBoolean("word_filter.leetspeak_enabled", true);
    }

    public String getWordFilterAlertMessage() {
        if (config == null)
            return "&#FF5555[AutoMod] {player} triggered word filter! Word: {word} | Message: {message}";
        return config.getString("word_filter.alert_message",
                "&#FF5555[AutoMod] {player} triggered word filter! Word: {word} | Message: {message}");
    }

    public String getWordFilterDiscordAlert() {
        // The Discord text uses Markdown emphasis and code spans, with "\n" line breaks, and takes
        // the same placeholders as the in-game alert.
        if (config == null)
            return "🚨 **AutoMod** | **{player}** triggered the filter!\n📝 Message: `{message}`\n🔍 Detected: `{word}`";
        return config.getString("word_filter.discord_alert",
                "🚨 **AutoMod** | **{player}** triggered the filter!\n📝 Message: `{message}`\n🔍 Detected: `{word}`");
    }

    public List<String> getBannedWords() {
        if (config == null)
            return new ArrayList<>();
        // Bukkit's getStringList returns an empty list for a missing key, so no banned words means
        // nothing to match.
        return config.getStringList("word_filter.banned_words");
    }

    // ==========================================
    // ANTI SPAM
    // ==========================================
    public boolean isAntiSpamEnabled() {
        if (config == null)
            return true;
        return config.getBoolean("anti_spam.enabled", true);
    }

    public boolean isDuplicateDetectionEnabled() {
        if (config == null)
            return true;
        return config.getBoolean("anti_spam.duplicate.enabled", true);
    }

    public int getDuplicateMaxCount() {
        if (config == null)
            return 2;
        // With the defaults, a duplicate limit of 2 pairs with a window of 10 from
        // getDuplicateTimeWindow.
        return config.getInt("anti_spam.duplicate.max_duplicates", 2);
    }

    public int getDuplicateTimeWindow() {
        if (config == null)
            return 10;
        return config.getInt("anti_spam.duplicate.time_window", 10);
    }

    public boolean isRateDetectionEnabled() {
        if (config == null)
            return true;
        return config.getBoolean("anti_spam.rate.enabled", true);
    }

    public int getRateMaxMessages() {
        if (config == null)
            return 5;
        // The defaults allow 5 messages within a rate window of 5 from getRateTimeWindow.
        return config.getInt("anti_spam.rate.max_messages", 5);
    }

    public int getRateTimeWindow() {
        if (config == null)
            return 5;
        return config.getInt("anti_spam.rate.time_window", 5);
    }

    public String getSpamAlertMessage() {
        if (config == null)
            return "&#FFAA00[AutoMod] Spam detected from {player} ({type}) | Message: {message}";
        return config.getString("anti_spam.alert_message",
                "&#FFAA00[AutoMod] Spam detected from {player} ({type}) | Message: {message}");
    }

    public String getSpamDiscordAlert() {
        if (config == null)
            return "⚠️ **AutoMod - AntiSpam** | **{player}** is spamming!\n📝 Message: `{message}`\n🔍 Type: `{type}`";
        return config.getString("anti_spam.discord_alert",
                "⚠️ **AutoMod - AntiSpam** | **{player}** is spamming!\n📝 Message: `{message}`\n🔍 Type: `{type}`");
    }

    /**
     * Returns the raw configuration, which is null when the last load failed.
     */
    public FileConfiguration getConfig() {
        return config;
    }
}
