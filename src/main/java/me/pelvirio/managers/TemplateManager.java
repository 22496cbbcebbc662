package me.pelvirio.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.BanTemplate;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.utils.DurationParser;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Template Manager for Zenith
 * 
 * Manages ban templates with escalation tracking
 * and per-template IP ban state
 */
public class TemplateManager {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final HistoryRepository historyRepository;
    
    // Template cache
    private final Map<String, BanTemplate> templates;
    /**
     * An example key is "<uuid>:vpn". Lookups use the template name exactly as the caller passed
     * it.
     */
    private final Map<String, Integer> offenseCounts; // Key: "identifier:templateName"
    
    public TemplateManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.historyRepository = plugin.getDatabaseManager().getHistoryRepository();
        this.templates = new HashMap<>();
        this.offenseCounts = new HashMap<>();
    }
    
    /**
     * Load ban templates from configuration
     */
    public synchronized void loadTemplates() {
        // The cache is cleared first, so a reload with templates disabled or missing leaves no
        // stale entries.
        templates.clear();
        
        if (!plugin.getBanModule().getConfig().isTemplatesEnabled()) {
            logger.debug("Ban templates are disabled");
            return;
        }
        
        ConfigurationSection templatesSection = plugin.getBanModule().getConfig().getConfig().getConfigurationSection("templates.configs");
        if (templatesSection == null) {
            logger.warning("No ban templates found in configuration");
            return;
        }
        
        // Keys are stored lowercased, as getTemplate looks them up (the mute manager does the same).
        for (String templateKey : templatesSection.getKeys(false)) {
            try {
                ConfigurationSection templateSection = templatesSection.getConfigurationSection(templateKey);
                if (templateSection == null) continue;
                
                BanTemplate template = loadTemplate(templateKey, templateSection);
                if (template != null) {
                    templates.put(templateKey.toLowerCase(), template);
                    logger.debug("Loaded ban template: " + templateKey);
                }
            } catch (Exception e) {
                // A failing template is skipped; the rest still load.
                logger.error("Failed to load ban template: " + templateKey, e);
            }
        }
        
        logger.info("Loaded " + templates.size() + " ban templates");
    }
    
    /**
     * Load a single template from configuration
     */
    private BanTemplate loadTemplate(String templateKey, ConfigurationSection templateSection) {
        try {
            // The name falls back to the key, and a blank default reason falls back to the name.
            String name = templateSection.getString("name", templateKey);
            String description = templateSection.getString("description", "");
            boolean autoIpBan = templateSection.getBoolean("auto_ip_ban", false);
            String defaultReason = templateSection.getString("default_reason", null);
            if (defaultReason == null || defaultReason.trim().isEmpty()) {
                defaultReason = name;
            }
            
            // Load escalation configuration
            ConfigurationSection escalationSection = templateSection.getConfigurationSection("escalation");
            BanTemplate.EscalationConfig escalation = null;
            // Without an escalation section the template's escalation stays null, which every
            // check here treats as disabled.
            if (escalationSection != null) {
                boolean enabled = escalationSection.getBoolean("enabled", false);
                // Tracking by IP defaults to on, and max_level defaults to 5.
                boolean trackByIp = escalationSection.getBoolean("track_by_ip", true);
                int maxLevel = escalationSection.getInt("max_level", 5);
                escalation = new BanTemplate.EscalationConfig(enabled, trackByIp, maxLevel);
            }
            
            // Load duration levels
            List<BanTemplate.DurationLevel> durations = new ArrayList<>();
            List<?> durationsList = templateSection.getMapList("durations");
            for (Object durationObj : durationsList) {
                if (durationObj instanceof Map) {
                    Map<?, ?> durationMap = (Map<?, ?>) durationObj;
                    // A missing or non-integer level throws here. The catch below then returns
                    // null, so the whole template is dropped.
                    int level = (Integer) durationMap.get("level");
                    String duration = (String) durationMap.get("duration");
                    String reasonSuffix = (String) durationMap.get("reason_suffix");
                    // A missing reason_suffix becomes "", so later concatenation never appends
                    // "null".
                    durations.add(new BanTemplate.DurationLevel(level, duration, reasonSuffix != null ? reasonSuffix : ""));
                }
            }
            
            return new BanTemplate(templateKey, name, description, autoIpBan, defaultReason, escalation, durations);
            
        } catch (Exception e) {
            logger.error("Failed to parse template: " + templateKey, e);
            return null;
        }
    }
    
    /**
     * Get template by name (lowercased key lookup)
     * Returns null if not found, or an error template if user used display name instead of identifier
     */
    public synchronized BanTemplate getTemplate(String templateName) {
        // First try the lowercased name as key
        BanTemplate template = templates.get(templateName.toLowerCase());
        if (template != null) {
            return template;
        }
        
        // Check if it matches a display name - if so, return error template
        for (Map.Entry<String, BanTemplate> entry : templates.entrySet()) {
            BanTemplate t = entry.getValue();
            if (t.getName().equalsIgnoreCase(templateName)) {
                // User used display name instead of identifier - return error template
                return createDisplayNameErrorTemplate(entry.getKey(), templateName);
            }
        }
        
        return null;
    }
    
    /**
     * Create an error template for display name usage
     */
    private BanTemplate createDisplayNameErrorTemplate(String correctKey, String userInput) {
        // Escalation and durations are both null, so getDurationLevelForOffense gives this
        // template the built-in fallback level.
        return new BanTemplate(
            "ERROR_DISPLAY_NAME",
            correctKey,
            "Use identifier",
            false,
            "Use identifier: " + correctKey,
            null,
            null
        );
    }
    
    /**
     * Get all templates
     */
    public synchronized Map<String, BanTemplate> getAllTemplates() {
        // This is a copy of the map only; the BanTemplate objects are shared with the cache.
        return new HashMap<>(templates);
    }
    
    /**
     * Get current offense level for tracking key (IP or UUID)
     */
    public CompletableFuture<Integer> getOffenseLevel(String identifier, String templateName, boolean isIp) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                BanTemplate template = getTemplate(templateName);
                if (template == null || template.getEscalation() == null || !template.getEscalation().isEnabled()) {
                    // Templates without active escalation always report level 1.
                    return 1; // No escalation, always start at level 1
                }
                
                String key = identifier + ":" + templateName;
                Integer count = offenseCounts.get(key);
                // With no cached count, the level is counted from the history as getTemplateResultSync does.
                if (count == null) {
                    // Try to load from database
                    return loadOffenseCountFromDatabase(identifier, templateName, isIp);
                }
                
                // A cached count n means n previous offenses, so the next level is n + 1. For
                // example, a count of 2 gives level 3.
                return count + 1;
                
            } catch (Exception e) {
                logger.error("Error getting offense level for " + identifier + " with template " + templateName, e);
                // Errors degrade to level 1 instead of failing the future.
                return 1;
            }
        });
    }
    
    /**
     * Load offense count from database
     */
    private int loadOffenseCountFromDatabase(String identifier, String templateName, boolean isIp) {
        // Earlier offenses in the history, the same count getTemplateResultSync uses, plus one.
        return getCurrentOffenseCount(identifier, templateName, isIp) + 1;
    }
    
    /**
     * Get template result based on offense level
     */
    public CompletableFuture<TemplateResult> getTemplateResult(String identifier, String templateName, 
                                                               String customReason, boolean isIp) {
        return getOffenseLevel(identifier, templateName, isIp).thenApply(offenseLevel -> {
            BanTemplate template = getTemplate(templateName);
            if (template == null) {
                return null;
            }
            
            // If neither this level nor level 1 exists, durationLevel stays null. The suffix check
            // below then throws and the future completes exceptionally.
            BanTemplate.DurationLevel durationLevel = template.getDurationLevel(offenseLevel);
            if (durationLevel == null) {
                // Use first level if no specific level found
                durationLevel = template.getDurationLevel(1);
            }
            
            // A blank custom reason counts as absent here. The sync path treats only null as
            // absent.
            String reason = customReason != null && !customReason.trim().isEmpty() 
                ? customReason : template.getDefaultReason();
            
            // Add escalation reason suffix
            if (durationLevel.getReasonSuffix() != null && !durationLevel.getReasonSuffix().isEmpty()) {
                reason += durationLevel.getReasonSuffix();
            }
            
            // Permanent levels are stored as -1 seconds.
            long durationSeconds = durationLevel.isPermanent() ? -1 : 
                DurationParser.parseDuration(durationLevel.getDuration());
            
            return new TemplateResult(template, durationLevel, durationSeconds, reason, offenseLevel);
        });
    }
    
    /**
     * Template result containing all template-related information
     */
    public static class TemplateResult {
        private final BanTemplate template;
        private final BanTemplate.DurationLevel durationLevel;
        private final long durationSeconds;
        private final String reason;
        private final int offenseLevel;
        private final int caseId;
        
        public TemplateResult(BanTemplate template, BanTemplate.DurationLevel durationLevel, 
                           long durationSeconds, String reason, int offenseLevel) {
            this.template = template;
            this.durationLevel = durationLevel;
            this.durationSeconds = durationSeconds;
            this.reason = reason;
            this.offenseLevel = offenseLevel;
            // Template-based results carry no case ID, and 0 marks that.
            this.caseId = 0;
        }
        
        public TemplateResult(String reason, long durationSeconds, BanTemplate.DurationLevel durationLevel, int caseId) {
            // Results built by the sync path have no template; their offense level is the level used.
            this.template = null;
            this.durationLevel = durationLevel;
            this.durationSeconds = durationSeconds;
            this.reason = reason;
            this.offenseLevel = durationLevel.getLevel();
            this.caseId = caseId;
        }
        
        public BanTemplate getTemplate() { return template; }
        public BanTemplate.DurationLevel getDurationLevel() { return durationLevel; }
        public long getDurationSeconds() { return durationSeconds; }
        public String getReason() { return reason; }
        public int getOffenseLevel() { return offenseLevel; }
        /**
         * This throws if the result was built with a null duration level.
         */
        public boolean isPermanent() { return durationLevel.isPermanent(); }
        public String getFormattedDuration() { return DurationParser.formatDuration(durationSeconds); }
        public int getCaseId() { return caseId; }
    }
    
    /**
     * Get all template names for tab completion
     */
    public synchronized List<String> getTemplateNames() {
        return new ArrayList<>(templates.keySet());
    }
    
    /**
     * Get template result synchronously for command execution
     */
    public TemplateResult getTemplateResultSync(String trackingKey, String templateName, String customReason, boolean trackByIp) {
        // This path counts offenses from the history repository; the async getOffenseLevel reuses
        // this count.
        BanTemplate template = getTemplate(templateName);
        if (template == null) {
            logger.warning("Template not found: " + templateName + " (searched as: " + templateName.toLowerCase() + ")");
            logger.warning("Available templates: " + templates.keySet());
            return null;
        }
        
        // Get current offense count from database
        boolean isIpBan = template.isAutoIpBan();
        int offenseCount = getCurrentOffenseCount(trackingKey, templateName, isIpBan);
        
        // Get appropriate duration level based on offense count and escalation enabled
        BanTemplate.DurationLevel durationLevel = getDurationLevelForOffense(template, offenseCount);
        
        if (durationLevel == null) {
            return null;
        }
        
        // Use custom reason if given, otherwise the template's default reason
        String reason = customReason != null ? customReason : template.getDefaultReason();
        // An empty custom reason is kept here, because only null falls back to the default.
        if (durationLevel.getReasonSuffix() != null && !durationLevel.getReasonSuffix().isEmpty()) {
            reason += durationLevel.getReasonSuffix();
        }
        
        // Generate case ID
        int caseId = historyRepository.getNextCaseId();
        
        // Parse duration
        String durationString = durationLevel.getDuration();
        long durationSeconds;
        try {
            durationSeconds = DurationParser.parseDuration(durationString);
        } catch (Exception e) {
            logger.error("[TemplateManager] Failed to parse duration '" + durationString + "': " + e.getMessage());
            durationSeconds = -1; // Default to permanent on parse error
        }
        
        return new TemplateResult(reason, durationSeconds, durationLevel, caseId);
    }
    
    /**
     * Get current offense count from database
     */
    private int getCurrentOffenseCount(String trackingKey, String templateName, boolean isIpBan) {
        try {
            // Use actual punishment type for query
            String punishmentType = isIpBan ? "IP_BAN" : "BAN";
            
            // Query count of previous punishments for this identifier and template with correct type
            int count = historyRepository.getOffenseCountByType(trackingKey, templateName, punishmentType);
            return count;
        } catch (Exception e) {
            // If query fails, fall back to in-memory cache
            logger.warning("Failed to get offense count from database: " + e.getMessage());
            String key = trackingKey + ":" + templateName;
            // Same key format as offenseCounts. With no entry the count is 0, so escalation starts
            // at level 1.
            return offenseCounts.getOrDefault(key, 0);
        }
    }
    
    /**
     * Get appropriate duration level based on offense count and escalation settings
     */
    private BanTemplate.DurationLevel getDurationLevelForOffense(BanTemplate template, int offenseCount) {
        // A template with no durations gets level 1 with duration "0" instead of null.
        if (template.getDurations() == null || template.getDurations().isEmpty()) {
            logger.warning("Template has no durations configured, using default");
            return new BanTemplate.DurationLevel(1, "0", "");
        }
        
        // If escalation is disabled, return the FIRST level
        if (template.getEscalation() == null || !template.getEscalation().isEnabled()) {
            // With escalation off this is the first listed entry, whatever its level number.
            return template.getDurations().get(0);
        }
        
        // Escalation enabled - find the appropriate level
        // offenseCount is the number of previous offenses, so the next level is offenseCount + 1
        int targetLevel = offenseCount + 1;
        
        // Find the duration level that matches the target level
        for (BanTemplate.DurationLevel level : template.getDurations()) {
            // Levels are matched exactly, and max_level is not consulted. With levels 1, 2 and 3,
            // two previous offenses give level 3. Five previous offenses find no match and fall
            // through to the last listed entry.
            if (level.getLevel() == targetLevel) {
                return level;
            }
        }
        
        // If not found, return the last duration level
        return template.getDurations().get(template.getDurations().size() - 1);
    }
}
