/*
 * Builds mute templates from the mute module's configuration and turns a chosen template into a
 * concrete mute: the reason, the duration in seconds, the escalation level and a case id.
 * loadTemplates must run first. It rebuilds the in-memory map keyed by the lowercased config key,
 * and getTemplate, getTemplateNames and getTemplateResultSync read that map. getTemplateResultSync
 * counts earlier mutes through the history repository, picks a duration level from that count,
 * appends that level's reason suffix and reads the next case id. Loading, lookup and name listing
 * synchronize on the manager, so a reload cannot interleave with them.
 */
package me.pelvirio.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.MuteTemplate;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.modules.mute.MuteModule;
import me.pelvirio.utils.DurationParser;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.ConfigurationSection;

public class MuteTemplateManager {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final HistoryRepository historyRepository;

    /**
     * Keyed by the lowercased config key. It is cleared and refilled on each loadTemplates call,
     * so it stays empty until the first load and after any load that returns early.
     */
    private final Map<String, MuteTemplate> templates = new HashMap<>();

    public MuteTemplateManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.historyRepository = plugin.getDatabaseManager().getHistoryRepository();
    }

    /**
     * The map is cleared first, so a disabled module, disabled templates or a missing
     * templates.configs section all leave no templates rather than stale ones. Each template loads
     * in its own try, so one malformed entry is logged and skipped while the rest still load.
     */
    public synchronized void loadTemplates() {
        templates.clear();
        
        MuteModule muteModule = plugin.getMuteModule();
        if (muteModule == null || !muteModule.isEnabled()) {
            logger.warning("Mute module not available for template loading");
            return;
        }

        if (!muteModule.getConfig().isTemplatesEnabled()) {
            logger.info("Mute templates are disabled");
            return;
        }

        try {
            ConfigurationSection templatesSection = muteModule.getConfig().getConfig().getConfigurationSection("templates.configs");
            if (templatesSection == null) {
                logger.warning("No mute templates found in configuration");
                return;
            }
            
            for (String templateName : templatesSection.getKeys(false)) {
                try {
                    MuteTemplate template = loadTemplate(templateName, templatesSection.getConfigurationSection(templateName));
                    if (template != null) {
                        templates.put(templateName.toLowerCase(), template);
                        logger.debug("Loaded mute template: " + templateName);
                    }

                } catch (Exception e) {
                    logger.error("Failed to load mute template: " + templateName, e);
                }
            }

            logger.debug("Loaded " + templates.size() + " mute templates");
        } catch (Exception e) {
            logger.error("Failed to load mute templates", e);
        }
    }

    /**
     * Returns null only when the section is absent, which is what Bukkit gives when a key under
     * templates.configs holds a plain value instead of a section.
     */
    private MuteTemplate loadTemplate(String name, ConfigurationSection section) {
        if (section == null) {
            return null;
        }

        String description = section.getString("description", "");
        String defaultReason = section.getString("default_reason", "No reason provided");
        boolean autoIpMute = section.getBoolean("auto_ip_mute", false);

        ConfigurationSection escalationSection = section.getConfigurationSection("escalation");
        // A missing escalation block gives escalation off, no IP tracking and max level 5. These
        // are the same defaults an existing block gets when those keys are absent.
        MuteTemplate.Escalation escalation = new MuteTemplate.Escalation(
                escalationSection != null ? escalationSection.getBoolean("enabled", false) : false,
                escalationSection != null ? escalationSection.getBoolean("track_by_ip", false) : false,
                escalationSection != null ? escalationSection.getInt("max_level", 5) : 5
        );

        List<MuteTemplate.DurationLevel> durations = new ArrayList<>();
        List<Map<?, ?>> durationMaps = section.getMapList("durations");
        for (Map<?, ?> durationMap : durationMaps) {
            // level must be present and an Integer: a missing one throws on unboxing and a
            // non-integer throws ClassCastException. Both are caught in loadTemplates, so that
            // whole template is skipped. duration and reason_suffix stay null when absent.
            int level = (Integer) durationMap.get("level");
            String duration = (String) durationMap.get("duration");
            String reasonSuffix = (String) durationMap.get("reason_suffix");
            durations.add(new MuteTemplate.DurationLevel(level, duration, reasonSuffix));
        }

        // The display name falls back to the config key when no name is set.
        String displayName = section.getString("name", name);

        return new MuteTemplate(name, displayName, description, defaultReason, autoIpMute, escalation, durations);
    }

    /**
     * The exact lookup lowercases the input, so 'Spam' and 'SPAM' both find the key 'spam'.
     * Otherwise it scans for a template whose getName matches ignoring case and returns the marker
     * from createDisplayNameErrorTemplate instead of that template. Null means nothing matched. A
     * null name throws.
     */
    public synchronized MuteTemplate getTemplate(String name) {
        MuteTemplate template = templates.get(name.toLowerCase());
        if (template != null) {
            return template;
        }
        
        for (Map.Entry<String, MuteTemplate> entry : templates.entrySet()) {
            MuteTemplate t = entry.getValue();
            if (t.getName().equalsIgnoreCase(name)) {
                logger.debug("[MuteTemplateManager] User entered display name '" + name + "' instead of identifier '" + entry.getKey() + "'");
                return createDisplayNameErrorTemplate(entry.getKey(), name);
            }
        }
        
        logger.debug("[MuteTemplateManager] Template not found for: '" + name + "'");
        logger.debug("[MuteTemplateManager] Available template keys: " + templates.keySet());
        return null;
    }
    
    /**
     * Callers recognise the marker by its name ERROR_DISPLAY_NAME and can read the key to suggest
     * from its display name. Its escalation and durations are null, so getDurationLevelForOffense
     * would give it the default level.
     */
    private MuteTemplate createDisplayNameErrorTemplate(String correctKey, String userInput) {
        return new MuteTemplate(
                "ERROR_DISPLAY_NAME",
                correctKey,
                "Use identifier",
                "Use identifier",
                false,
                null,
                null
        );
    }

    /**
     * Returns a copy of the lowercased keys, so callers can keep or change the list without
     * touching the map.
     */
    public synchronized List<String> getTemplateNames() {
        return new ArrayList<>(templates.keySet());
    }

    /**
     * Not synchronized itself; only the getTemplate call runs under the lock. Returns null when
     * neither a template nor a marker matches, and a marker result is processed like a real
     * template.
     */
    public TemplateResult getTemplateResultSync(String trackingKey, String templateName, String customReason, boolean trackByIp) {
        MuteTemplate template = getTemplate(templateName);
        if (template == null) {
            logger.warning("Template not found: " + templateName + " (searched as: " + templateName.toLowerCase() + ")");
            logger.warning("Available templates: " + templates.keySet());
            return null;
        }

        boolean isMute = true;
        // Earlier mutes are counted by their reason, which starts with the template's default reason.
        int offenseCount = getCurrentOffenseCount(trackingKey, template.getDefaultReason(), isMute);
        MuteTemplate.DurationLevel durationLevel = getDurationLevelForOffense(template, offenseCount);

        // A custom reason replaces the default but still gets the level suffix. For example,
        // reason 'Spam' with suffix ' (2nd)' gives 'Spam (2nd)'.
        String reason = (customReason != null) ? customReason : template.getDefaultReason();
        if (durationLevel.getReasonSuffix() != null && !durationLevel.getReasonSuffix().isEmpty()) {
            reason += durationLevel.getReasonSuffix();
        }

        // The case id is read from the repository when the result is built; this method records no
        // history itself.
        int caseId = historyRepository.getNextCaseId();

        return new TemplateResult(
                reason,
                DurationParser.parseDuration(durationLevel.getDuration()), // Convert to seconds
                durationLevel,
                caseId
        );
    }

    /**
     * templateName here holds the reason prefix passed by the caller, and isMute is not read, so
     * the type is always MUTE. A database failure counts as zero earlier offenses, so the mute
     * still goes ahead at the lowest applicable level instead of failing.
     */
    private int getCurrentOffenseCount(String trackingKey, String templateName, boolean isMute) {
        try {
            String punishmentType = "MUTE";
            return historyRepository.getOffenseCountByType(trackingKey, templateName, punishmentType);
        } catch (Exception e) {
            logger.warning("Failed to get offense count from database: " + e.getMessage());
            return 0;
        }
    }

    /**
     * offenseCount is the number of earlier mutes, so this is offense offenseCount + 1. Example with
     * levels 1, 3, 5: a count of 0 gives level 1, 3 gives level 3, and 9 gives level 5; max_level
     * is not consulted.
     */
    private MuteTemplate.DurationLevel getDurationLevelForOffense(MuteTemplate template, int offenseCount) {
        // With no durations, the fallback is level 1 with duration string '0' and an empty suffix,
        // so getTemplateResultSync parses '0' and appends nothing.
        if (template.getDurations() == null || template.getDurations().isEmpty()) {
            logger.warning("Template has no durations configured, using default");
            return new MuteTemplate.DurationLevel(1, "0", "");
        }

        // With escalation off, the first listed level is used whatever the offense count.
        if (template.getEscalation() == null || !template.getEscalation().isEnabled()) {
            return template.getDurations().get(0);
        }

        // Levels must be listed in ascending order, because the loop stops at the first level
        // above offenseCount + 1 and an out-of-order list hides later entries. If even the first
        // level is above that, the first level is still returned.
        MuteTemplate.DurationLevel bestLevel = template.getDurations().get(0);
        
        for (MuteTemplate.DurationLevel level : template.getDurations()) {
            if (level.getLevel() <= offenseCount + 1) {
                bestLevel = level;
            } else {
                break;
            }
        }

        return bestLevel;
    }

    /**
     * Immutable result of getTemplateResultSync. getOffenseLevel reports the configured level that
     * was chosen, not the raw count of earlier mutes.
     */
    public static class TemplateResult {
        private final String reason;
        private final long durationSeconds;
        private final MuteTemplate.DurationLevel durationLevel;
        private final int caseId;

        public TemplateResult(String reason, long durationSeconds, MuteTemplate.DurationLevel durationLevel, int caseId) {
            this.reason = reason;
            this.durationSeconds = durationSeconds;
            this.durationLevel = durationLevel;
            this.caseId = caseId;
        }

        public String getReason() { return reason; }
        public long getDurationSeconds() { return durationSeconds; }
        public String getFormattedDuration() { return DurationParser.formatDuration(durationSeconds); }
        public MuteTemplate.DurationLevel getDurationLevel() { return durationLevel; }
        public int getCaseId() { return caseId; }
        public int getOffenseLevel() { return durationLevel.getLevel(); }
    }

}
