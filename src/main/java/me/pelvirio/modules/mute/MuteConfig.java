/*
 * Serves the mute module's settings and message templates from the module's own config file. Each
 * getter falls back to a built-in default when the file failed to load or the key is missing.
 * Message getters route through getMessage, which swaps the formatting tokens but leaves
 * placeholders such as {player}, {reason} and {caseid} for the caller to fill. The constructor
 * loads the file once. reloadConfig swaps in a fresh copy, so later getter calls see the new
 * values.
 */
package me.pelvirio.modules.mute;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.DurationParser;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class MuteConfig {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Replaced on every reload; null when loading failed, which every getter checks before reading
     * it.
     */
    private FileConfiguration config;

    public MuteConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        // Loading here means the getters return file values from the first call rather than only
        // defaults.
        reloadConfig();
    }

    public void reloadConfig() {
        // The field is overwritten even when the load yields null, so a failed reload throws away
        // previously loaded values and every getter drops back to its default.
        this.config = plugin.getConfigManager().loadModuleConfig("modules/mutes.yml");
        if (config == null) {
            logger.warning("Failed to load mutes configuration");
        }
    }

    public String getCurrentTime() {
        // Uses the JVM's default time zone and a 24-hour clock, giving zero-padded year-month-day
        // followed by hour:minute:second.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public String getUntilMessage() {
        return getMessage("duration_display.until_message", "Unmuted in: {duration}");
    }

    public String getPermanentMessage() {
        return getMessage("duration_display.permanent_message", "Permanent mute - No expiration");
    }

    public String getFormattedUntilMessage(long durationSeconds) {
        // Zero or a negative value means no expiry: both 0 and -1 give the permanent message
        // instead of a formatted time.
        if (durationSeconds <= 0) {
            return getPermanentMessage();
        }
        String duration = DurationParser.formatDuration(durationSeconds);
        // Only {duration} is filled here; getUntilMessage has already passed through getMessage,
        // so its formatting tokens are swapped before this replacement.
        return getUntilMessage().replace("{duration}", duration);
    }

    public String getPlayerMutedMessage() {
        return getMessage("messages.mute.player_muted", 
            "&#FF5555You have been %smcaps%MUTED%smreset% by {staff}! &#FFAAAAReason: {reason} &#FFAAAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public String getPlayerIpMutedMessage() {
        return getMessage("messages.mute.player_ip_muted", 
            "&#FF5555Your IP has been %smcaps%MUTED%smreset% by {staff}! &#FFAAAAReason: {reason} &#FFAAAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public String getMuteSuccessMessage() {
        return getMessage("messages.staff.mute_success", 
            "&#00FF00Successfully muted {player}! &#FFAAAAReason: {reason} &#FFAAAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public String getIpMuteSuccessMessage() {
        return getMessage("messages.staff.ip_mute_success", 
            "&#00FF00Successfully IP muted {player}! &#FFAAAAReason: {reason} &#FFAAAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public String getUnmuteSuccessMessage() {
        return getMessage("messages.staff.unmute_success", 
            "&#00FF00Successfully unmuted {player}! &#FFAAAAReason: {reason} &#AAAAAACase ID: {caseid}");
    }

    public String getPlayerNotMutedMessage() {
        return getMessage("messages.staff.player_not_muted", 
            "&#FF5555Player '{player}' is not muted!");
    }

    public String getPlayerNotIpMutedMessage() {
        return getMessage("messages.staff.player_not_ip_muted", 
            "&#FF5555Player '{player}' is not IP muted!");
    }

    public String getCannotMuteBypassMessage() {
        return getMessage("messages.staff.cannot_mute_bypass", 
            "&#FF5555You cannot mute {player}! They have mute bypass permission!");
    }

    public String getInvalidDurationMessage() {
        return getMessage("messages.staff.invalid_duration", 
            "&#FF5555Invalid duration format! Use formats like: 1d, 2h, 30m, 45s, permanent");
    }

    public String getDurationRequiredMessage() {
        return getMessage("messages.staff.duration_required", 
            "&#FF5555Duration is required! Use formats like: 1d, 2h, 30m, 45s, permanent");
    }

    public String getReasonRequiredMessage() {
        return getMessage("messages.staff.reason_required", 
            "&#FF5555Reason is required!");
    }

    public String getUsageMuteMessage() {
        return getMessage("messages.staff.usage_mute", 
            "&#FF5555Usage: /mute <player> <duration> <reason> OR /mute <player> <template> [reason]");
    }

    public String getUsageIpMuteMessage() {
        return getMessage("messages.staff.usage_ipmute", 
            "&#FF5555Usage: /ipmute <player> <duration> <reason> OR /ipmute <player> <template> [reason]");
    }

    public String getUsageUnmuteMessage() {
        return getMessage("messages.staff.usage_unmute", 
            "&#FF5555Usage: /unmute <player> [reason]");
    }

    public String getMuteNotificationMessage() {
        return getMessage("messages.notifications.mute_notification", 
            "&#FFAA00{staff} muted {player} for {duration} - {reason}");
    }

    public String getIpMuteNotificationMessage() {
        return getMessage("messages.notifications.ip_mute_notification", 
            "&#FFAA00{staff} IP muted {player} for {duration} - {reason}");
    }

    public String getUnmuteNotificationMessage() {
        return getMessage("messages.notifications.unmute_notification", 
            "&#FFAA00{staff} unmuted {player} - {reason}");
    }

    /**
     * A missing file or missing key both make a duration required.
     */
    public boolean isDurationRequired() {
        if (config == null) return true;
        return config.getBoolean("duration.required", true);
    }

    public boolean isReasonRequired() {
        if (config == null) return true;
        // Same rule as duration: a missing file or missing key both make a reason required.
        return config.getBoolean("reason.required", true);
    }

    public String getMaxDuration() {
        if (config == null) return "1y";
        // Returned as raw duration text such as the "1y" default; it is not parsed or checked
        // here.
        return config.getString("duration.max_duration", "1y");
    }

    public String getDefaultReason() {
        if (config == null) return "No reason provided";
        return config.getString("reason.default", "No reason provided");
    }

    public List<String> getMuteMessageLines() {
        // The single fallback line is used only when the file is missing. A loaded file without
        // the key gives an empty list from getStringList. These lines skip getMessage, so their
        // %smcaps%/%smreset% tokens are not replaced here.
        if (config == null) return java.util.List.of("&#FF5555You are %smcaps%MUTED%smreset%!");
        return config.getStringList("mute_messages.lines");
    }

    public List<String> getIpMuteMessageLines() {
        // Same rules as the mute lines: fallback only for a missing file, and the tokens are left
        // unreplaced.
        if (config == null) return java.util.List.of("&#FF5555Your IP is %smcaps%MUTED%smreset%!");
        return config.getStringList("ip_mute_messages.lines");
    }

    public boolean isTemplatesEnabled() {
        // Templates stay off unless the loaded file turns them on explicitly.
        if (config == null) return false;
        return config.getBoolean("templates.enabled", false);
    }

    public String getTemplateNotFoundMessage() {
        return getMessage("messages.staff.template_not_found", 
            "&#FF5555Template '{template}' not found!");
    }

    public String getTemplateUsageMessage() {
        return getMessage("messages.staff.template_usage", 
            "&#FF5555Usage: /mute <player> <template> [reason]");
    }

    public String getTemplateListHeaderMessage() {
        return getMessage("messages.staff.template_list_header", 
            "&#FFAA00Available mute templates:");
    }

    public String getTemplateListItemMessage() {
        return getMessage("messages.staff.template_list_item", 
            "&#FFAAAA- {template}: {description}");
    }

    public String getTemplateMuteSuccessMessage() {
        return getMessage("messages.staff.template_mute_success", 
            "&#00FF00Successfully muted {player} using template '{template}'! &#FFAAAAReason: {reason} &#FFAAAADuration: {duration} &#AAAAAACase ID: {caseid}");
    }

    public String getTemplateNotificationMessage() {
        return getMessage("messages.notifications.template_mute_notification", 
            "&#FFAA00{staff} muted {player} using template '{template}' for {duration} - {reason}");
    }

    public String getTemplateOnlyUsageMessage() {
        return getMessage("messages.staff.template_only_usage", 
            "&#FF5555You can only use templates! Usage: /mute <player> <template> [reason]");
    }

    public String getNoTemplatePermissionMessage() {
        return getMessage("messages.staff.no_template_permission", 
            "&#FF5555You don't have permission to use template '{template}'!");
    }

    /**
     * Central lookup for every message getter: it reads the path, falls back to the supplied
     * default, then swaps the formatting tokens.
     */
    private String getMessage(String path, String defaultValue) {
        if (config == null) return defaultValue;
        
        String message = config.getString(path, defaultValue);
        // An empty configured value counts as unset, so blanking a message in the file restores
        // the built-in text rather than sending nothing.
        if (message == null || message.isEmpty()) {
            return defaultValue;
        }
        
        // Swaps the %smcaps% and %smreset% tokens for section-sign formatting codes. The &# hex
        // colour codes are returned untranslated.
        message = message.replace("%smcaps%", "§l");
        message = message.replace("%smreset%", "§r");
        
        return message;
    }

    /**
     * Returns null when loading failed, so callers reading the raw config must check for it.
     */
    public FileConfiguration getConfig() {
        return config;
    }

    public boolean isEnabled() {
        // The module stays off unless the loaded file sets enabled to true.
        if (config == null) return false;
        return config.getBoolean("enabled", false);
    }

    public List<String> getBlockedCommands() {
        // Each call with no config returns a new, empty, mutable list.
        if (config == null) return new ArrayList<>();
        return config.getStringList("blocked_commands");
    }

    public List<String> getBlockedCommandMessageLines() {
        if (config == null) return new ArrayList<>();
        // Returned as stored; these lines do not pass through getMessage.
        return config.getStringList("blocked_command_messages.lines");
    }

    public boolean isStaffNotificationEnabled() {
        if (config == null) return false;
        // The defaults differ by case: a missing file gives false, but a loaded file without the
        // key gives true.
        return config.getBoolean("staff_notifications.chat_attempt.enabled", true);
    }

    public String getStaffNotificationMessage() {
        // Returns null rather than the built-in text when the file is missing, so callers must
        // check for null. The result does not pass through getMessage, so its tokens are not
        // swapped.
        if (config == null) return null;
        return config.getString("staff_notifications.chat_attempt.message", "&#FF8800{player} &#FF0000tried to chat but is muted &#FFAAAA({duration_left})");
    }
}
