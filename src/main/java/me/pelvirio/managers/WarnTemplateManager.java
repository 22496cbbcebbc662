/*
 * Reads warn templates from modules/warn.yml and answers lookups about them by name, each template
 * living under "templates.<name>" with a "reason", an optional "description" and an optional
 * "escalation.enabled" flag. loadTemplates must run first, because it stores the configuration
 * that every accessor reads. Until then, or when the load returned null, the accessors return
 * null, false or an empty list. loadTemplates only counts and logs templates. What later calls see
 * comes straight from the stored configuration on each call.
 */
package me.pelvirio.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.WarnTemplate;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class WarnTemplateManager {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Set by loadTemplates and read by every accessor. It is null before the first load, and a
     * load that returns null replaces earlier templates with null.
     */
    private FileConfiguration config;
    
    public WarnTemplateManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    public void loadTemplates() {
        try {
            // The assignment comes before the null check, so a failed reload clears previously
            // loaded templates instead of keeping them.
            config = plugin.getConfigManager().loadModuleConfig("modules/warn.yml");
            if (config == null) {
                logger.error("Failed to load warn.yml configuration");
                return;
            }
            
            int templateCount = 0;
            if (config.contains("templates")) {
                // getKeys(false) gives only the direct children of "templates", i.e. the template
                // names, not their nested reason or description keys.
                Set<String> templateKeys = config.getConfigurationSection("templates").getKeys(false);
                for (String templateName : templateKeys) {
                    String reason = config.getString("templates." + templateName + ".reason");
                    // Templates with a missing or empty reason are left out of the count, which is
                    // used for logging only.
                    if (reason != null && !reason.isEmpty()) {
                        templateCount++;
                        logger.debug("Loaded warn template: " + templateName);
                    }
                }
            }
            logger.debug("Loaded " + templateCount + " warn templates");
        } catch (Exception e) {
            logger.error("Failed to load warn templates", e);
        }
    }
    
    public String getTemplateReason(String templateName) {
        if (config == null) {
            logger.error("Warn templates not loaded");
            return null;
        }
        
        String reason = config.getString("templates." + templateName + ".reason");
        // An empty reason is treated the same as a missing template and logged as not found.
        if (reason == null || reason.isEmpty()) {
            logger.error("Template not found: " + templateName);
            return null;
        }
        
        return reason;
    }
    
    public boolean templateExists(String templateName) {
        if (config == null) return false;
        // Only checks that a reason key is present, so a template whose reason is an empty string
        // counts as existing here while getTemplateReason returns null for it.
        return config.contains("templates." + templateName + ".reason");
    }
    
    public List<String> getTemplateNames() {
        List<String> templateNames = new ArrayList<>();
        // A new list is built on each call, so callers may modify it. It is empty when nothing is
        // loaded.
        if (config != null && config.contains("templates")) {
            Set<String> templateKeys = config.getConfigurationSection("templates").getKeys(false);
            templateNames.addAll(templateKeys);
        }
        return templateNames;
    }
    
    public String getTemplateInfo(String templateName) {
        if (config == null) return null;
        
        String reason = config.getString("templates." + templateName + ".reason");
        if (reason == null) return null;
        // The description defaults to "", so the parenthesised suffix below is skipped when it is
        // absent.
        String description = config.getString("templates." + templateName + ".description", "");
        
        StringBuilder info = new StringBuilder();
        // Example: name "spam", reason "Spamming chat", description "chat" gives
        // "&#FFFF00spam&#FFFFFF: Spamming chat &#FFAA00(chat)". The colour codes are left
        // untranslated here.
        info.append("&#FFFF00").append(templateName).append("&#FFFFFF: ").append(reason);
        
        if (!description.isEmpty()) {
            info.append(" &#FFAA00(").append(description).append(")");
        }
        
        return info.toString();
    }
    
    public WarnTemplate getTemplate(String templateName) {
        if (config != null && templateExists(templateName)) {
            String reason = config.getString("templates." + templateName + ".reason");
            String description = config.getString("templates." + templateName + ".description", "");
            // Only the enabled flag of the escalation section is read, and a missing key means no
            // escalation.
            boolean hasEscalation = config.getBoolean("templates." + templateName + ".escalation.enabled", false);
            return new WarnTemplate(templateName, reason, description, hasEscalation);
        }
        return null;
    }
    
    public List<WarnTemplate> getAllTemplates() {
        List<WarnTemplate> templates = new ArrayList<>();
        if (config != null && config.contains("templates")) {
            Set<String> templateKeys = config.getConfigurationSection("templates").getKeys(false);
            for (String templateName : templateKeys) {
                // getTemplate re-reads the configuration for each name and returns null when the
                // name has no reason key, so those entries are skipped.
                WarnTemplate template = getTemplate(templateName);
                if (template != null) {
                    templates.add(template);
                }
            }
        }
        return templates;
    }
}
