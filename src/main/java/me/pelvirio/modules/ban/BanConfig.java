/*
 * Reads modules/ban.yml and turns it into settings and ready-to-send messages for ban and IP-ban
 * commands, disconnect screens, templates and staff notifications. The constructor loads the file,
 * and reloadConfig loads it again. Most message getters go through getMessage, which replaces
 * {prefix} with the plugin's main prefix message and colorizes the result. The other placeholders,
 * such as {player}, {reason}, {duration}, {staff}, {caseid} and {template}, are left for callers
 * to fill in. When no configuration is loaded, every getter returns a hard-coded default.
 */
package me.pelvirio.modules.ban;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.DurationParser;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class BanConfig {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Null until a load succeeds. If the loader throws, the previous configuration stays in place,
     * because the assignment never happens.
     */
    private FileConfiguration config;

    public BanConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        loadConfig();
    }

    public void loadConfig() {
        try {
            // The assignment comes before the null check, so a null result replaces a
            // configuration that loaded earlier.
            config = plugin.getConfigManager().loadModuleConfig("modules/ban.yml");
            if (config == null) {
                logger.error("Failed to load ban configuration - config is null");
            } else {
                logger.debug("Ban configuration loaded");
            }
        } catch (Exception e) {
            logger.error("Failed to load ban configuration", e);
        }
    }

    public void reloadConfig() {
        loadConfig();
        logger.debug("Ban configuration reloaded");
    }

    public boolean isEnabled() {
        if (config == null) {
            // A missing configuration counts as enabled, and the warning is logged on every call.
            logger.warning("Ban config is null, defaulting to enabled");
            return true;
        }
        return config.getBoolean("enabled", true);
    }

    public String getDefaultReason() {
        if (config == null)
            return "No reason provided";
        return config.getString("default_reason", "No reason provided");
    }

    public List<String> getDisconnectLines() {
        if (config == null) {
            List<String> defaultLines = List.of(
                    "&#FF5555You have been banned!",
                    "&#FFAAAAReason: {reason}",
                    "&#FFAAAADuration: {duration}",
                    "&#AAAAAABanned by: {staff}",
                    "&#AAAAAATime: {time}",
                    "&#AAAAAACase ID: {caseid}",
                    "&#AAAAAAAppeal at: your-server.com/appeal");
            // The default lines go through the same prefix replacement and colorizing as
            // configured lines, so both paths return display-ready text.
            return defaultLines.stream()
                    .map(line -> {
                        // The prefix is looked up once per line, so a configured line can use
                        // {prefix} anywhere.
                        line = line.replace("{prefix}", plugin.getConfigManager().getMessage("prefix"));
                        return ColorUtils.colorize(line);
                    })
                    .collect(Collectors.toList());
        }

        // Bukkit returns an empty list for a missing key, so a loaded file without
        // disconnect_screen.lines yields an empty screen rather than the defaults above.
        return config.getStringList("disconnect_screen.lines").stream()
                .map(line -> {
                    line = line.replace("{prefix}", plugin.getConfigManager().getMessage("prefix"));
                    return ColorUtils.colorize(line);
                })
                .collect(Collectors.toList());
    }

    public List<String> getIpDisconnectLines() {
        if (config == null) {
            List<String> defaultLines = List.of(
                    "&#FF5555Your IP has been banned!",
                    "&#FFAAAAReason: {reason}",
                    "&#FFAAAADuration: {duration}",
                    "&#AAAAAAIP Banned by: {staff}",
                    "&#AAAAAATime: {time}",
                    "&#AAAAAACase ID: {caseid}",
                    "&#AAAAAAAppeal at: your-server.com/appeal");

            return defaultLines.stream()
                    .map(line -> {
                        line = line.replace("{prefix}", plugin.getConfigManager().getMessage("prefix"));
                        return ColorUtils.colorize(line);
                    })
                    .collect(Collectors.toList());
        }

        // Same pipeline as getDisconnectLines, but it reads the IP-ban screen section.
        return config.getStringList("ip_disconnect_screen.lines").stream()
                .map(line -> {
                    line = line.replace("{prefix}", plugin.getConfigManager().getMessage("prefix"));
                    return ColorUtils.colorize(line);
                })
                .collect(Collectors.toList());
    }

    public String getPlayerBannedMessage() {
        return getMessage("messages.ban.player_banned",
                "&#FF5555You have been banned by {staff}! &#FFAAAAReason: {reason} &#FFAAAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public String getPlayerIpBannedMessage() {
        return getMessage("messages.ban.player_ip_banned",
                "&#FF5555Your IP has been banned by {staff}! &#FFAAAAReason: {reason} &#FFAAAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public String getBanSuccessMessage() {
        return getMessage("messages.staff.ban_success",
                "&#55FF55Successfully banned {player}! &#AAFFAAReason: {reason} &#AAFFAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public String getIpBanSuccessMessage() {
        return getMessage("messages.staff.ip_ban_success",
                "&#55FF55Successfully IP banned {player}! &#AAFFAAReason: {reason} &#AAFFAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public String getBanFailedMessage() {
        return getMessage("messages.staff.ban_failed", "&#FF5555Failed to ban {player}!");
    }

    public String getIpBanFailedMessage() {
        return getMessage("messages.staff.ip_ban_failed", "&#FF5555Failed to IP ban {player}!");
    }

    public String getPlayerNotFoundMessage() {
        return getMessage("messages.staff.player_not_found", "&#FF5555Player '{player}' not found or not online!");
    }

    public String getCannotBanSelfMessage() {
        return getMessage("messages.staff.cannot_ban_self", "&#FF5555You cannot ban yourself!");
    }

    public String getPlayerAlreadyBannedMessage() {
        return getMessage("messages.staff.player_already_banned", "&#FFAA55Player {player} is already banned!");
    }

    public String getInvalidDurationMessage() {
        return getMessage("messages.staff.invalid_duration",
                "&#FF5555Invalid duration format! Use: 1d, 2h, 30m, 45s or permanent");
    }

    public String getDurationRequiredMessage() {
        return getMessage("messages.staff.duration_required",
                "&#FF5555Duration is required! Use: 1d, 2h, 30m, 45s or permanent");
    }

    public String getReasonRequiredMessage() {
        return getMessage("messages.staff.reason_required", "&#FF5555Reason is required!");
    }

    public String getUsageBanMessage() {
        return getMessage("messages.staff.usage_ban", "&#FF5555Usage: /ban <player> <duration> <reason>");
    }

    public String getUsageIpBanMessage() {
        return getMessage("messages.staff.usage_ipban", "&#FF5555Usage: /ipban <player> <duration> <reason>");
    }

    public String getBanNotificationMessage() {
        return getMessage("messages.notifications.ban_notification",
                "&#FFFF55{staff} banned {player} &#AAAAAA({reason}) &#AAAAAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public String getIpBanNotificationMessage() {
        return getMessage("messages.notifications.ip_ban_notification",
                "&#FFFF55{staff} IP banned {player} &#AAAAAA({reason}) &#AAAAAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public long getDefaultDuration() {
        if (config == null)
            return -1L;
        // When a value like -1 reaches getFormattedUntilMessage, it is shown as the permanent
        // message, because that method treats any duration of zero or less as permanent.
        return config.getLong("duration.default_duration", -1L);
    }

    public long getMaxDuration() {
        if (config == null)
            return 0L;
        return config.getLong("duration.max_duration", 0L);
    }

    public boolean isDurationRequired() {
        if (config == null)
            return true;
        return config.getBoolean("duration.required", true);
    }

    public boolean isReasonRequired() {
        if (config == null)
            return true;
        return config.getBoolean("reason.required", true);
    }

    // Utility methods
    public String getCurrentTime() {
        // Uses the system's local time with a 24-hour clock and zero-padded fields, so midday is
        // shown as 12:00:00.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public String getUntilMessage() {
        return getMessage("duration_display.until_message", "Unbanned in: {duration}");
    }

    public String getPermanentMessage() {
        return getMessage("duration_display.permanent_message", "Permanent ban - No expiration");
    }

    // === STAFF NOTIFICATION METHODS ===

    public boolean isStaffNotificationEnabled() {
        if (config == null)
            return false;
        // Join-attempt notifications are off without a configuration but on when a loaded file
        // lacks the key.
        return config.getBoolean("staff_notifications.join_attempt.enabled", true);
    }

    public String getStaffNotificationMessage() {
        // Unlike the getMessage-based getters, this returns null without a configuration and
        // returns the raw string, with no {prefix} replacement or colorizing.
        if (config == null)
            return null;
        return config.getString("staff_notifications.join_attempt.message",
                "&#FF8800{player} &#FF0000tried to join but is banned &#FFAAAA({duration_left})");
    }

    public String getFormattedUntilMessage(long durationSeconds) {
        // Zero and negative durations both select the permanent text. For example, -1 gives
        // "Permanent ban - No expiration" when nothing is configured.
        if (durationSeconds <= 0) {
            return getPermanentMessage();
        }

        String duration = DurationParser.formatDuration(durationSeconds);
        // The duration is inserted after getMessage has already colorized the template, so the
        // formatted duration text itself is not colorized.
        return getUntilMessage().replace("{duration}", duration);
    }

    // Helper method for getting messages with prefix support
    private String getMessage(String path, String defaultValue) {
        if (config == null)
            return defaultValue;

        String message = config.getString(path, defaultValue);
        // The prefix is fetched on every call, so a changed main prefix shows up here without
        // reloading ban.yml.
        String prefix = plugin.getConfigManager().getMessage("prefix");
        message = message.replace("{prefix}", prefix);
        message = ColorUtils.colorize(message);
        return message;
    }

    public boolean isTemplatesEnabled() {
        if (config == null)
            return false;
        // Templates are off unless a loaded file explicitly enables them.
        return config.getBoolean("templates.enabled", false);
    }

    public String getTemplateNotFoundMessage() {
        return getMessage("messages.staff.template_not_found", "&#FF5555Template '{template}' not found!");
    }

    public String getTemplateUsageMessage() {
        return getMessage("messages.staff.template_usage", "&#FF5555Usage: /ban <player> <template> [reason]");
    }

    public String getTemplateOnlyUsageMessage() {
        return getMessage("messages.staff.template_only_usage",
                "&#FF5555You can only use ban templates! Usage: /ban <player> <template> [reason]");
    }

    public String getNoTemplatePermissionMessage() {
        return getMessage("messages.staff.no_template_permission",
                "&#FF5555You don't have permission to use any ban templates!");
    }

    public String getCannotBanBypassMessage() {
        return getMessage("messages.staff.cannot_ban_bypass",
                "&#FF5555You cannot ban this player! They have ban bypass permission!");
    }

    public String getTemplateListHeaderMessage() {
        return getMessage("messages.staff.template_list_header", "&#55FF55Available ban templates:");
    }

    public String getTemplateListItemMessage() {
        return getMessage("messages.staff.template_list_item", "&#AAAAAA- {template} &#AAAAAA({description})");
    }

    public String getTemplateBanSuccessMessage() {
        return getMessage("messages.staff.template_ban_success",
                "&#55FF55Successfully banned {player} using template '{template}'! &#AAFFAAReason: {reason} &#AAAAAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public String getTemplateIpBanSuccessMessage() {
        return getMessage("messages.staff.template_ip_ban_success",
                "&#55FF55Successfully IP banned {player} using template '{template}'! &#AAFFAAReason: {reason} &#AAAAAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public String getTemplateNotificationMessage() {
        return getMessage("messages.notifications.template_ban_notification",
                "&#FFFF55{staff} banned {player} using template '{template}' &#AAAAAA({reason}) &#AAAAAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public String getTemplateIpBanNotificationMessage() {
        return getMessage("messages.notifications.template_ip_ban_notification",
                "&#FFFF55{staff} IP banned {player} using template '{template}' &#AAAAAA({reason}) &#AAAAAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public boolean isNetworkWideEnabled() {
        if (config == null)
            return true;
        // Network-wide bans default to on, both without a configuration and for a missing key.
        return config.getBoolean("network_wide.enabled", true);
    }

    /**
     * Returns the raw configuration, which may be null after a failed load.
     */
    public FileConfiguration getConfig() {
        return config;
    }
}
