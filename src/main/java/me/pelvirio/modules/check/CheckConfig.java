/*
 * Loads the alt-check module's settings from modules/check.yml in the plugin data folder, first
 * copying the bundled file there if it is missing. loadConfig parses the file, loadSettings copies
 * every value into a field with a default for absent keys, and validateConfig then fixes
 * out-of-range values. After that the getters return only these cached fields, so file edits take
 * effect only through reload. If any step throws, the error is logged and the fields keep whatever
 * they held before: the previous values on a reload, or Java defaults (null, false, 0) on the
 * first load.
 */
package me.pelvirio.modules.check;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class CheckConfig {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private File configFile;
    /**
     * Parsed YAML, read only while loadSettings runs; the getters never consult it directly.
     */
    private FileConfiguration config;
    
    // Configuration values
    private boolean enabled;
    private String headerMessage;
    private String footerMessage;
    private String noAltsMessage;
    private String playerNotFoundMessage;
    private String noPermissionMessage;
    private String errorMessage;
    
    // Player info settings
    private boolean playerInfoEnabled;
    private List<String> playerInfoFormat;
    private String playerInfoPosition;
    
    // Alt account display settings
    private String altFormat;
    private Map<String, String> statusColors;
    private Map<String, String> statusTexts;
    private String separator;
    private int maxDisplay;
    
    // Hover settings
    private boolean hoverEnabled;
    private List<String> hoverText;
    
    // Legend settings
    private boolean legendEnabled;
    private String legendFormat;
    private String legendPosition;
    
    // Accuracy settings
    private boolean accuracyEnabled;
    private String accuracyFormat;
    private String accuracyPosition;
    private int displayAccuracy;
    private String detectionMethod;
    
    // Spacing settings
    private boolean aboveHeaderSpacing;
    private boolean belowFooterSpacing;
    private boolean betweenLegendAltsSpacing;
    private boolean betweenAltsAccuracySpacing;
    
    // Permission settings
    private String usePermission;
    private String bypassPermission;
    
    public CheckConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        loadConfig();
    }
    
    /**
     * Steps must run in this order: loadSettings reads the freshly parsed config, and
     * validateConfig corrects the fields it has just filled.
     */
    public void loadConfig() {
        try {
            File modulesDir = new File(plugin.getDataFolder(), "modules");
            if (!modulesDir.exists()) {
                modulesDir.mkdirs();
            }
            
            configFile = new File(modulesDir, "check.yml");
            
            // The bundled copy is written only when no file exists, so an edited check.yml is
            // never overwritten.
            if (!configFile.exists()) {
                plugin.saveResource("modules/check.yml", false);
            }
            
            config = YamlConfiguration.loadConfiguration(configFile);
            loadSettings();
            validateConfig();
            
        } catch (Exception e) {
            logger.error("Failed to load check configuration", e);
        }
    }
    
    /**
     * Each getString, getBoolean or getInt default applies only when its key is absent, so an
     * incomplete file still yields a full set of values.
     */
    private void loadSettings() {
        // Basic settings
        enabled = config.getBoolean("enabled", true);
        
        // Message settings
        headerMessage = config.getString("check.messages.header", "{prefix}&#FFAA00Alt Check for &#FFFF00{player}");
        footerMessage = config.getString("check.messages.footer", "{prefix}&#7F7F7FClick on usernames for more information");
        noAltsMessage = config.getString("check.messages.no_alts", "{prefix}&#FFAA00No alt accounts found for &#FFFF00{player}");
        playerNotFoundMessage = config.getString("check.messages.player_not_found", "{prefix}&#FF0000Player &#FFFF00{player} &#FF0000not found!");
        noPermissionMessage = config.getString("check.messages.no_permission", "{prefix}&#FF0000You don't have permission to use this command!");
        errorMessage = config.getString("check.messages.error", "{prefix}&#FF0000An error occurred while checking alt accounts!");
        
        // Player info settings
        playerInfoEnabled = config.getBoolean("check.player_info.enabled", true);
        // These two lists have no code default; a missing key gives an empty list rather than
        // null.
        playerInfoFormat = config.getStringList("check.player_info.format");
        playerInfoPosition = config.getString("check.player_info.position", "top");
        
        // Alt display settings
        altFormat = config.getString("check.alt_display.format", "{status_color}{username}&#7F7F7F ({status_text})");
        separator = config.getString("check.alt_display.separator", "&#7F7F7F, ");
        // Read without bounds here; validateConfig later turns a negative value such as -3 into 0,
        // which the code treats as unlimited.
        maxDisplay = config.getInt("check.alt_display.max_display", 10);
        
        // Status colors and texts
        statusColors = new HashMap<>();
        statusColors.put("online", config.getString("check.alt_display.status_colors.online", "&#00FF00"));
        statusColors.put("muted", config.getString("check.alt_display.status_colors.muted", "&#FFAA00"));
        statusColors.put("banned", config.getString("check.alt_display.status_colors.banned", "&#FF0000"));
        statusColors.put("offline", config.getString("check.alt_display.status_colors.offline", "&#7F7F7F"));
        statusColors.put("unknown", config.getString("check.alt_display.status_colors.unknown", "&#FFFFFF"));
        
        statusTexts = new HashMap<>();
        statusTexts.put("online", config.getString("check.alt_display.status_text.online", "Online"));
        statusTexts.put("muted", config.getString("check.alt_display.status_text.muted", "Muted"));
        statusTexts.put("banned", config.getString("check.alt_display.status_text.banned", "Banned"));
        statusTexts.put("offline", config.getString("check.alt_display.status_text.offline", "Offline"));
        statusTexts.put("unknown", config.getString("check.alt_display.status_text.unknown", "Unknown"));
        
        // Hover settings
        hoverEnabled = config.getBoolean("check.hover.enabled", true);
        hoverText = config.getStringList("check.hover.text");
        
        // Legend settings
        legendEnabled = config.getBoolean("check.legend.enabled", true);
        legendFormat = config.getString("check.legend.format", "&#7F7F7FLegend: {online_color}Online &#7F7F7F| {muted_color}Muted &#7F7F7F| {banned_color}Banned &#7F7F7F| {offline_color}Offline");
        legendPosition = config.getString("check.legend.position", "bottom");
        
        // Accuracy settings
        accuracyEnabled = config.getBoolean("check.accuracy.enabled", true);
        accuracyFormat = config.getString("check.accuracy.format", "&#7F7F7FAccuracy: &#FFFF00{accuracy}% &#7F7F7F({method})");
        accuracyPosition = config.getString("check.accuracy.position", "top");
        displayAccuracy = config.getInt("check.accuracy.display_accuracy", 95);
        detectionMethod = config.getString("check.accuracy.detection_method", "IP Analysis");
        
        // Spacing settings
        aboveHeaderSpacing = config.getBoolean("check.spacing.above_header", true);
        belowFooterSpacing = config.getBoolean("check.spacing.below_footer", true);
        betweenLegendAltsSpacing = config.getBoolean("check.spacing.between_legend_alts", true);
        betweenAltsAccuracySpacing = config.getBoolean("check.spacing.between_alts_accuracy", true);
        
        // Permission settings
        usePermission = "zenith.check";
        bypassPermission = "zenith.check.bypass";
    }
    
    /**
     * Only max_display, display_accuracy and the legend and accuracy positions are checked;
     * player_info position and all text values pass through as read.
     */
    private void validateConfig() {
        // Validate max_display
        if (maxDisplay < 0) {
            maxDisplay = 0; // Unlimited
            logger.warning("max_display cannot be negative, setting to 0 (unlimited)");
        }
        
        // Validate display_accuracy
        if (displayAccuracy < 0 || displayAccuracy > 100) {
            displayAccuracy = 95;
            logger.warning("display_accuracy must be between 0 and 100, setting to 95");
        }
        
        // Validate positions
        if (!legendPosition.equals("top") && !legendPosition.equals("bottom")) {
            legendPosition = "bottom";
            logger.warning("legend_position must be 'top' or 'bottom', setting to 'bottom'");
        }
        
        // Same rule as for the legend, but an invalid value falls back to "top", matching this
        // setting's own default.
        if (!accuracyPosition.equals("top") && !accuracyPosition.equals("bottom")) {
            accuracyPosition = "top";
            logger.warning("accuracy_position must be 'top' or 'bottom', setting to 'top'");
        }
    }
    
    /**
     * Re-runs the whole load, including creating the file if it has been deleted, and logs through
     * the logger's reload channel.
     */
    public void reload() {
        loadConfig();
        logger.reload("Check module configuration reloaded");
    }
    
    // Getters
    public boolean isEnabled() { return enabled; }
    public String getHeaderMessage() { return headerMessage; }
    public String getFooterMessage() { return footerMessage; }
    public String getNoAltsMessage() { return noAltsMessage; }
    public String getPlayerNotFoundMessage() { return playerNotFoundMessage; }
    public String getNoPermissionMessage() { return noPermissionMessage; }
    public String getErrorMessage() { return errorMessage; }
    
    public boolean isPlayerInfoEnabled() { return playerInfoEnabled; }
    public List<String> getPlayerInfoFormat() { return playerInfoFormat; }
    public String getPlayerInfoPosition() { return playerInfoPosition; }
    
    public String getAltFormat() { return altFormat; }
    /**
     * Both getters return the live maps rather than copies, so a caller's change persists until
     * the next load replaces them.
     */
    public Map<String, String> getStatusColors() { return statusColors; }
    public Map<String, String> getStatusTexts() { return statusTexts; }
    public String getSeparator() { return separator; }
    public int getMaxDisplay() { return maxDisplay; }
    
    public boolean isHoverEnabled() { return hoverEnabled; }
    public List<String> getHoverText() { return hoverText; }
    
    public boolean isLegendEnabled() { return legendEnabled; }
    public String getLegendFormat() { return legendFormat; }
    public String getLegendPosition() { return legendPosition; }
    
    public boolean isAccuracyEnabled() { return accuracyEnabled; }
    public String getAccuracyFormat() { return accuracyFormat; }
    public String getAccuracyPosition() { return accuracyPosition; }
    public int getDisplayAccuracy() { return displayAccuracy; }
    public String getDetectionMethod() { return detectionMethod; }
    
    public boolean isAboveHeaderSpacing() { return aboveHeaderSpacing; }
    public boolean isBelowFooterSpacing() { return belowFooterSpacing; }
    public boolean isBetweenLegendAltsSpacing() { return betweenLegendAltsSpacing; }
    public boolean isBetweenAltsAccuracySpacing() { return betweenAltsAccuracySpacing; }
    
    public String getUsePermission() { return usePermission; }
    public String getBypassPermission() { return bypassPermission; }
}
