/*
 * Loads the history command's display settings from modules/history.yml in the plugin's data
 * folder, first copying the bundled default there if the file is absent. Every value is kept in a
 * field, so the getters never touch the YAML after loading. Loading runs in a fixed order: read
 * the file, copy the values with their defaults into fields, then validate and write the file
 * back. Messages are returned exactly as written, leaving placeholders such as {prefix}, {player}
 * and {current_page}, and any color codes, to the caller.
 */
package me.pelvirio.modules.history;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class HistoryConfig {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private File configFile;
    /**
     * Null until the first successful read; isEnabled treats null as disabled.
     */
    private FileConfiguration config;
    
    // Configuration values
    private boolean enabled;
    /**
     * Forced to 5 by validateConfig when the file gives zero or a negative value.
     */
    private int entriesPerPage;
    private String headerMessage;
    private String footerMessage;
    private String noHistoryMessage;
    private String invalidPageMessage;
    private String noPermissionMessage;
    private String playerNotFoundMessage;
    private String entryMessageFormat;
    private boolean hoverEnabled;
    /**
     * Bukkit's getStringList yields an empty list when the key is missing, so this is non-null
     * once the settings have loaded.
     */
    private List<String> hoverText;
    private boolean separatorsEnabled;
    private List<String> separatorLines;
    private String previousPageText;
    private String nextPageText;
    private String pageSeparatorText;
    private String noPreviousText;
    private String noNextText;
    private boolean aboveHeaderSpacing;
    private boolean belowFooterSpacing;
    /**
     * Keyed by the child names under history.types. Both maps are rebuilt on every load, so a map
     * fetched before a reload keeps the old entries.
     */
    private Map<String, String> typeColors;
    private Map<String, String> typeDisplayNames;
    private String permanentText;
    private String expiredText;
    private String activeText;
    private String durationFormat;
    /**
     * Kept as read even when it fails to parse; only dateFormatter reflects the fallback.
     */
    private String dateFormat;
    private String timezone;
    private DateTimeFormatter dateFormatter;
    
    public HistoryConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        loadConfig();
    }
    
    /**
     * Any exception is logged and skips the remaining steps, so fields not yet reached keep their
     * previous values, or Java defaults such as false, 0 and null on the first load.
     */
    public void loadConfig() {
        try {
            // Create modules directory if it doesn't exist
            File modulesDir = new File(plugin.getDataFolder(), "modules");
            if (!modulesDir.exists()) {
                modulesDir.mkdirs();
            }
            
            // Load history configuration
            configFile = new File(modulesDir, "history.yml");
            
            // Create default config if it doesn't exist
            if (!configFile.exists()) {
                // Passing false keeps an existing file from being overwritten, and the exists
                // check above already skips this call when the file is present.
                plugin.saveResource("modules/history.yml", false);
            }
            
            config = YamlConfiguration.loadConfiguration(configFile);
            // Settings must load before validation, because validateConfig reads entriesPerPage.
            loadSettings();
            validateConfig();
            
        } catch (Exception e) {
            logger.error("Failed to load history configuration", e);
        }
    }
    
    private void loadSettings() {
        enabled = config.getBoolean("enabled", true);
        entriesPerPage = config.getInt("history.entries_per_page", 5);
        headerMessage = config.getString("history.messages.header", "{prefix}&#FFAA00History for &#FFFF00{player} &#FFAA00(Page {current_page}/{total_pages})");
        footerMessage = config.getString("history.messages.footer", "{prefix}&#7F7F7FUse &#FFFF00/history {player} <page> &#7F7F7Fto view other pages");
        noHistoryMessage = config.getString("history.messages.no_history", "{prefix}&#FFAA00No history found for &#FFFF00{player}");
        invalidPageMessage = config.getString("history.messages.invalid_page", "{prefix}&#FF0000Invalid page number! Available pages: 1-{max_pages}");
        noPermissionMessage = config.getString("history.messages.no_permission", "{prefix}&#FF0000You don't have permission to use this command!");
        playerNotFoundMessage = config.getString("history.messages.player_not_found", "{prefix}&#FF0000Player &#FFFF00{player} &#FF0000not found!");
        entryMessageFormat = config.getString("history.entry_format.message", "&#FFAA00[{case_id}] &#FFFFFF{type} &#7F7F7F- {reason}");
        hoverEnabled = config.getBoolean("history.entry_format.hover.enabled", true);
        hoverText = config.getStringList("history.entry_format.hover.text");
        separatorsEnabled = config.getBoolean("history.entry_format.separators.enabled", true);
        separatorLines = config.getStringList("history.entry_format.separators.lines");
        previousPageText = config.getString("history.messages.navigation.previous_page", "&#FFAA00[\u2190 Previous]");
        nextPageText = config.getString("history.messages.navigation.next_page", "&#FFAA00[Next \u2192]");
        pageSeparatorText = config.getString("history.messages.navigation.page_separator", "&#7F7F7F | ");
        noPreviousText = config.getString("history.messages.navigation.no_previous", "&#555555[\u2190 Previous]");
        noNextText = config.getString("history.messages.navigation.no_next", "&#555555[Next \u2192]");
        aboveHeaderSpacing = config.getBoolean("history.messages.spacing.above_header", true);
        belowFooterSpacing = config.getBoolean("history.messages.spacing.below_footer", true);
        
        // Load type colors and display names
        typeColors = new HashMap<>();
        typeDisplayNames = new HashMap<>();
        ConfigurationSection typesSection = config.getConfigurationSection("history.types");
        if (typesSection != null) {
            // getKeys(false) takes only direct children; e.g. an entry history.types.ban with no
            // color or display_name gets the color &#FFFFFF and the display name ban.
            for (String type : typesSection.getKeys(false)) {
                typeColors.put(type, config.getString("history.types." + type + ".color", "&#FFFFFF"));
                typeDisplayNames.put(type, config.getString("history.types." + type + ".display_name", type));
            }
        }
        
        permanentText = config.getString("history.duration.permanent", "&#FF0000Permanent");
        expiredText = config.getString("history.duration.expired", "&#7F7F7FExpired");
        activeText = config.getString("history.duration.active", "&#00FF00Active");
        durationFormat = config.getString("history.duration.format", "&#FFFF00{duration}");
        dateFormat = config.getString("history.date.format", "yyyy-MM-dd HH:mm:ss");
        timezone = config.getString("history.date.timezone", "UTC");
        // Initialize date formatter
        try {
            // An invalid pattern or zone ID throws here; e.g. a timezone of "Mars/Base" falls back
            // to yyyy-MM-dd HH:mm:ss in UTC.
            dateFormatter = DateTimeFormatter.ofPattern(dateFormat).withZone(ZoneId.of(timezone));
        } catch (Exception e) {
            logger.warning("Invalid date format or timezone, using default");
            dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("UTC"));
        }
    }
    
    /**
     * Fills in an absent enabled key and a non-positive page size, then saves the whole
     * configuration back to history.yml on every load, whether or not anything changed.
     */
    private void validateConfig() {
        if (config == null) {
            logger.error("History configuration is null");
            return;
        }
        
        // Validate required settings
        if (!config.contains("enabled")) {
            // Only the file gains the key here, since the enabled field already defaulted to true
            // in loadSettings.
            config.set("enabled", true);
        }
        
        if (entriesPerPage <= 0) {
            entriesPerPage = 5;
            config.set("history.entries_per_page", 5);
        }
        
        // Save any changes
        try {
            // A failed save is logged here and never reaches loadConfig's handler, so the loaded
            // values stay in use.
            config.save(configFile);
        } catch (IOException e) {
            logger.error("Failed to save history configuration", e);
        }
    }
    
    public boolean isEnabled() {
        // Requires a loaded configuration as well as the enabled flag, so a first load that fails
        // before the file is read counts as disabled.
        return config != null && enabled;
    }
    
    public int getEntriesPerPage() {
        return entriesPerPage;
    }
    
    public String getHeaderMessage() {
        return headerMessage;
    }
    
    public String getFooterMessage() {
        return footerMessage;
    }
    
    public String getNoHistoryMessage() {
        return noHistoryMessage;
    }
    
    public String getInvalidPageMessage() {
        return invalidPageMessage;
    }
    
    public String getNoPermissionMessage() {
        return noPermissionMessage;
    }
    
    public String getPlayerNotFoundMessage() {
        return playerNotFoundMessage;
    }
    
    public String getEntryMessageFormat() {
        return entryMessageFormat;
    }
    
    public boolean isHoverEnabled() {
        return hoverEnabled;
    }
    
    /**
     * The same list object is handed to every caller until the next load, so a change made by one
     * caller is seen by the others.
     */
    public List<String> getHoverText() {
        return hoverText;
    }
    
    public Map<String, String> getTypeColors() {
        return typeColors;
    }
    
    public Map<String, String> getTypeDisplayNames() {
        return typeDisplayNames;
    }
    
    public String getPermanentText() {
        return permanentText;
    }
    
    public String getExpiredText() {
        return expiredText;
    }
    
    public String getActiveText() {
        return activeText;
    }
    
    public String getDurationFormat() {
        return durationFormat;
    }
    
    /**
     * Once loadSettings has finished this is a usable formatter, because an invalid pattern or
     * zone is replaced by the default one.
     */
    public DateTimeFormatter getDateFormatter() {
        return dateFormatter;
    }
    
    public boolean isSeparatorsEnabled() {
        return separatorsEnabled;
    }
    
    public List<String> getSeparatorLines() {
        return separatorLines;
    }
    
    public String getPreviousPageText() {
        return previousPageText;
    }
    
    public String getNextPageText() {
        return nextPageText;
    }
    
    public String getPageSeparatorText() {
        return pageSeparatorText;
    }
    
    public String getNoPreviousText() {
        return noPreviousText;
    }
    
    public String getNoNextText() {
        return noNextText;
    }
    
    public boolean isAboveHeaderSpacing() {
        return aboveHeaderSpacing;
    }
    
    public boolean isBelowFooterSpacing() {
        return belowFooterSpacing;
    }
}
