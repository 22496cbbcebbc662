/*
 * Produces the text the warn feature shows to players and staff. Each public getter asks
 * getMessage for a path in modules/warn.yml, with a built-in default, and then fills in its own
 * placeholders. loadConfig runs once from the constructor and can be called again to swap in fresh
 * settings. If the loader returns null, config becomes null: every getter then returns its default
 * text and isEnabled reports false.
 */
package me.pelvirio.modules.warn;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Configuration manager for warn module
 */
public class WarnConfig {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Null when the loader returned null; if the load throws, it keeps its previous value, which
     * is null on the first load.
     */
    private FileConfiguration config;

    public WarnConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        // Loading here means every getter works as soon as the object exists, without a separate
        // setup call.
        loadConfig();
    }

    /**
     * Load warn configuration
     */
    public void loadConfig() {
        try {
            // The field is assigned before the null check, so a reload that returns null replaces
            // a good earlier config with null.
            config = plugin.getConfigManager().loadModuleConfig("modules/warn.yml");
            if (config == null) {
                logger.error("Failed to load warn.yml configuration");
                return;
            }
            logger.info("Warn configuration loaded successfully");
        } catch (Exception e) {
            logger.error("Failed to load warn configuration", e);
        }
    }

    /**
     * Check if warn module is enabled
     */
    public boolean isEnabled() {
        // A missing file counts as disabled, but a loaded file without an enabled key counts as
        // enabled.
        return config != null && config.getBoolean("enabled", true);
    }

    /**
     * Get player warning notification message
     */
    public String getPlayerWarnMessage(String staff, String reason, String duration, String caseId) {
        String message = getMessage("messages.warn.player_notification", 
            "&#FF0000[WARN] &#FFFFFFYou have been warned: &#FFFF00{reason}");
        // String.replace swaps every occurrence and throws if an argument is null, so callers must
        // pass non-null values. The default text only uses {reason}: staff, duration and caseId
        // show up only if the configured text contains {staff}, {duration} or {caseid}.
        return message.replace("{staff}", staff)
                     .replace("{reason}", reason)
                     .replace("{duration}", duration)
                     .replace("{caseid}", caseId);
    }

    /**
     * Get warn success message
     */
    public String getWarnSuccessMessage(String player, String reason) {
        String message = getMessage("messages.warn_success", 
            "&#00FF00Player {player} has been warned: &#FFFF00{reason}");
        // Example: player "Steve" and reason "spam" turn the default into "&#00FF00Player Steve
        // has been warned: &#FFFF00spam".
        return message.replace("{player}", player).replace("{reason}", reason);
    }

    /**
     * Get template warn success message
     */
    public String getTemplateWarnSuccessMessage(String player, String template) {
        String message = getMessage("messages.warn_template_success", 
            "&#00FF00Player {player} has been warned with template: &#FFFF00{template}");
        return message.replace("{player}", player).replace("{template}", template);
    }

    /**
     * Get player not found message
     */
    public String getPlayerNotFoundMessage(String player) {
        String message = getMessage("messages.player_not_found", 
            "&#FF0000Player not found: {player}");
        // Only {player} is replaced, so other braces in the configured text are shown as written.
        return message.replace("{player}", player);
    }

    /**
     * Get template not found message
     */
    public String getTemplateNotFoundMessage(String template) {
        String message = getMessage("messages.template_not_found", 
            "&#FF0000Template not found: {template}");
        return message.replace("{template}", template);
    }

    /**
     * Get warn failed message
     */
    public String getWarnFailedMessage() {
        // The messages from here to the usage lines take no arguments and go out exactly as
        // configured, after any {prefix} swap.
        return getMessage("messages.warn_failed", 
            "&#FF0000Failed to warn player");
    }

    /**
     * Get no permission message
     */
    public String getNoPermissionMessage() {
        return getMessage("messages.no_permission", 
            "&#FF0000You don't have permission to warn players!");
    }

    /**
     * Get no template permission message
     */
    public String getNoTemplatePermissionMessage() {
        return getMessage("messages.no_permission_template", 
            "&#FF0000You don't have permission to use warning templates!");
    }

    /**
     * Get no manual permission message
     */
    public String getNoManualPermissionMessage() {
        return getMessage("messages.no_permission_manual", 
            "&#FF0000You don't have permission to issue manual warnings!");
    }

    /**
     * Get usage header message
     */
    public String getUsageHeaderMessage() {
        return getMessage("messages.usage_header", 
            "&#00FF00Warning Commands:");
    }

    /**
     * Get template usage message
     */
    public String getTemplateUsageMessage() {
        return getMessage("messages.usage_template", 
            "&#FFFF00/warn <player> <template> &#FFFFFF- Warn player with template");
    }

    /**
     * Get manual usage message
     */
    public String getManualUsageMessage() {
        return getMessage("messages.usage_manual", 
            "&#FFFF00/warn <player> <reason> &#FFFFFF- Warn player with custom reason");
    }

    /**
     * Get list usage message
     */
    public String getListUsageMessage() {
        return getMessage("messages.usage_list", 
            "&#FFFF00/warn list <player> &#FFFFFF- List player's warnings");
    }

    /**
     * Get list header message
     */
    public String getListHeaderMessage(String player) {
        String message = getMessage("messages.list_header", 
            "&#00FF00Warnings for {player}:");
        return message.replace("{player}", player);
    }

    /**
     * Get list empty message
     */
    public String getListEmptyMessage(String player) {
        String message = getMessage("messages.list_empty", 
            "&#FFAA00No warnings found for {player}");
        return message.replace("{player}", player);
    }

    /**
     * Get list item message
     */
    public String getListItemMessage(String caseId, String reason, String date, String staff) {
        String message = getMessage("messages.list_item", 
            "&#FFFF00#{case_id} &#FFFFFF- {reason} &#FFAA00({date}) &#FFFFFFby {staff}");
        // This line uses {case_id}, while the player notification uses {caseid}, so configured
        // text must use the token that belongs to each message.
        return message.replace("{case_id}", caseId)
                     .replace("{reason}", reason)
                     .replace("{date}", date)
                     .replace("{staff}", staff);
    }

    /**
     * Get message from config with default value
     */
    private String getMessage(String path, String defaultValue) {
        // Without a config the default goes back unchanged, with no prefix lookup.
        if (config == null) return defaultValue;
        
        // The default is used when the path is missing, so message is only null if the configured
        // value itself resolves to null.
        String message = config.getString(path, defaultValue);
        
        // Replace prefix if needed
        if (message.contains("{prefix}")) {
            String prefix = plugin.getConfigManager().getMessage("prefix");
            message = message.replace("{prefix}", prefix);
        }
        
        return message;
    }
}
