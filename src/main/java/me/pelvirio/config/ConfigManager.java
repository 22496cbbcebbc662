/*
 * Holds the plugin's YAML settings in one shared instance that initialize creates and getInstance
 * hands out, so initialize must run before any other use. Loading reads config.yml and
 * messages.yml from the plugin's data folder, first copying the bundled resource of the same name
 * when a file is missing. Parsed files are cached in two maps keyed by file name, and the getters,
 * message lookup and settings helpers all read that cache. Reloading re-reads the files from disk
 * and then asks each present module to reload its own settings. Saving writes messages.yml back
 * and skips every other name.
 */
package me.pelvirio.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Configuration Manager for Zenith-Mod
 */
public class ConfigManager {
    
    /**
     * Null until initialize runs; getInstance throws while it is null.
     */
    private static ConfigManager instance;
    private final ZenithMod plugin;
    /**
     * Filled together with configFiles in loadConfig under the same file name, and saveConfig
     * needs both entries for a name before it writes anything.
     */
    private final Map<String, FileConfiguration> configs;
    private final Map<String, File> configFiles;
    
    // Flag to control verbose logging of config operations
    private static boolean suppressConfigLogs = true;
    
    // Configuration file names
    public static final String MAIN_CONFIG = "config.yml";
    public static final String MESSAGES_CONFIG = "messages.yml";
    
    /**
     * Private constructor for singleton pattern
     */
    private ConfigManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.configs = new HashMap<>();
        this.configFiles = new HashMap<>();
    }
    
    /**
     * Get the singleton instance of ConfigManager
     */
    public static ConfigManager getInstance() {
        // Fails fast instead of returning null, so a call made before initialize surfaces at once.
        if (instance == null) {
            throw new IllegalStateException("ConfigManager not initialized! Call initialize() first.");
        }
        return instance;
    }
    
    /**
     * Initialize the ConfigManager with the plugin instance
     */
    public static void initialize(ZenithMod plugin) {
        // A second call throws rather than replacing the cache; use reloadAllConfigs to refresh
        // files.
        if (instance != null) {
            throw new IllegalStateException("ConfigManager already initialized!");
        }
        // The instance is assigned before loading, so if loading throws it stays set and a later
        // initialize call fails with "already initialized".
        instance = new ConfigManager(plugin);
        instance.loadAllConfigs();
    }
    
    /**
     * Enable verbose configuration logging (call this to see config load messages)
     */
    public static void enableConfigLogs() {
        // Only switches logging on; the static flag starts as true and applies to every load, save
        // and create message guarded by it.
        suppressConfigLogs = false;
    }
    
    /**
     * Load all configuration files
     */
    public void loadAllConfigs() {
        // The main file loads first, so an exception from it stops messages.yml from loading at
        // all.
        loadConfig(MAIN_CONFIG);
        loadConfig(MESSAGES_CONFIG);
        
        if (!suppressConfigLogs) {
            ZenithLogger.getInstance().config("All configuration files loaded successfully");
        }
    }
    
    /**
     * Load a specific configuration file
     */
    public void loadConfig(String configName) {
        try {
            File configFile = new File(plugin.getDataFolder(), configName);
            
            // Debug logging for config.yml
            if (configName.equals("config.yml")) {
                ZenithLogger.getInstance().debug("Loading config.yml from: " + configFile.getAbsolutePath());
                if (configFile.exists()) {
                    ZenithLogger.getInstance().debug("Config file exists, loading...");
                } else {
                    ZenithLogger.getInstance().debug("Config file does not exist, will create default");
                }
            }
            
            // The default is copied only when the file is absent, so a file already on disk,
            // edited or not, is never overwritten.
            if (!configFile.exists()) {
                // Create default config from resources
                createDefaultConfig(configName);
            }
            
            FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            // Replaces any earlier entry, so code still holding the previous FileConfiguration
            // object keeps the old values after a reload.
            configs.put(configName, config);
            configFiles.put(configName, configFile);
            
            // Debug: Check what was actually loaded for config.yml
            if (configName.equals("config.yml")) {
                String dbType = config.getString("database.type", "unknown");
                ZenithLogger.getInstance().debug("Loaded config.yml with database.type: " + dbType);
            }
            
            if (!suppressConfigLogs) {
                ZenithLogger.getInstance().config("Loaded configuration: " + configName);
            }
            
        } catch (Exception e) {
            // Every failure, for example the IOException for a missing bundled resource, is logged
            // and rethrown unchecked, so a failed load aborts initialize or reload.
            ZenithLogger.getInstance().error("Failed to load configuration: " + configName, e);
            throw new RuntimeException("Failed to load configuration: " + configName, e);
        }
    }
    
    /**
     * Load a module-specific configuration file
     */
    public FileConfiguration loadModuleConfig(String modulePath) {
        try {
            // Unlike loadConfig, the parsed result is only returned and never stored in configs,
            // so getConfig and getModuleConfig do not find it.
            File configFile = new File(plugin.getDataFolder(), modulePath);
            
            if (!configFile.exists()) {
                // Create default module config from resources
                createDefaultModuleConfig(modulePath);
            }
            
            FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            
            if (!suppressConfigLogs) {
                ZenithLogger.getInstance().config("Loaded module configuration: " + modulePath);
            }
            
            return config;
            
        } catch (Exception e) {
            ZenithLogger.getInstance().error("Failed to load module configuration: " + modulePath, e);
            // Failures give null instead of throwing, so callers must check the result.
            return null;
        }
    }
    
    /**
     * Create default configuration from resources
     */
    private void createDefaultConfig(String configName) throws IOException {
        File configFile = new File(plugin.getDataFolder(), configName);
        
        // Debug logging for config.yml
        if (configName.equals("config.yml")) {
            ZenithLogger.getInstance().debug("Creating default config.yml from resources");
        }
        
        // Ensure parent directories exist
        if (!configFile.getParentFile().exists()) {
            configFile.getParentFile().mkdirs();
        }
        
        // Copy resource file to config location
        try (InputStream resource = plugin.getResource(configName)) {
            if (resource == null) {
                // Thrown when the jar has no resource of that name; loadConfig turns it into a
                // RuntimeException.
                throw new IOException("Resource not found: " + configName);
            }
            // Called only when the target is absent, since Files.copy without options throws if
            // the file already exists.
            Files.copy(resource, configFile.toPath());
            
            if (!suppressConfigLogs) {
                ZenithLogger.getInstance().config("Created default configuration: " + configName);
            }
            
            // Debug: Verify what was copied for config.yml
            if (configName.equals("config.yml")) {
                // Read back the default config to verify its content
                FileConfiguration tempConfig = YamlConfiguration.loadConfiguration(configFile);
                String dbType = tempConfig.getString("database.type", "unknown");
                ZenithLogger.getInstance().debug("Created default config.yml with database.type: " + dbType);
            }
        }
    }
    
    /**
     * Create default module configuration from resources
     */
    private void createDefaultModuleConfig(String modulePath) throws IOException {
        File configFile = new File(plugin.getDataFolder(), modulePath);
        
        // Ensure parent directories exist
        if (!configFile.getParentFile().exists()) {
            configFile.getParentFile().mkdirs();
        }
        
        // Copy resource file to config location
        try (InputStream resource = plugin.getResource(modulePath)) {
            if (resource == null) {
                throw new IOException("Resource not found: " + modulePath);
            }
            Files.copy(resource, configFile.toPath());
            
            if (!suppressConfigLogs) {
                ZenithLogger.getInstance().config("Created default module configuration: " + modulePath);
            }
        }
    }
    
    /**
     * Save a configuration file
     */
    public void saveConfig(String configName) {
        try {
            FileConfiguration config = configs.get(configName);
            File configFile = configFiles.get(configName);
            
            // If either map lacks the name (never loaded or misspelled), an error is logged and
            // nothing is written.
            if (config != null && configFile != null) {
                // Debug: Check what we're about to save
                if (configName.equals("config.yml")) {
                    String dbType = config.getString("database.type", "unknown");
                    ZenithLogger.getInstance().debug("Saving config.yml with database.type: " + dbType);
                }
                
                // Only save main config files, not module configs
                if (configName.equals(MAIN_CONFIG) || configName.equals(MESSAGES_CONFIG)) {
                    // The main config file is kept read-only
                    if (configName.equals(MAIN_CONFIG)) {
                        // Returns before writing, so changes made in memory to the main config
                        // last only until the next reload or restart.
                        ZenithLogger.getInstance().warning("Skipping save for config.yml to keep it read-only");
                        return;
                    }
                    
                    // Reached only for messages.yml, the one name that passes both checks.
                    config.save(configFile);
                    
                    if (!suppressConfigLogs) {
                        ZenithLogger.getInstance().config("Saved configuration: " + configName);
                    }
                } else {
                    // Module configs are not saved
                    ZenithLogger.getInstance().warning("Skipping save for module config to prevent YAML formatting issues: " + configName);
                }
            } else {
                ZenithLogger.getInstance().error("Configuration not found: " + configName);
            }
        } catch (Exception e) {
            // Unlike loading, save errors are logged but not rethrown, so callers get no signal of
            // failure.
            ZenithLogger.getInstance().error("Failed to save configuration: " + configName, e);
        }
    }
    
    /**
     * Save all configuration files
     */
    public void saveAllConfigs() {
        ZenithLogger.getInstance().debug("Saving all configuration files...");
        // saveConfig never changes the configs map, so looping over its live key set is fine.
        for (String configName : configs.keySet()) {
            saveConfig(configName);
        }
        if (!suppressConfigLogs) {
            ZenithLogger.getInstance().config("All configuration files saved");
        }
    }
    
    /**
     * Reload a specific configuration file
     */
    public void reloadConfig(String configName) {
        // Re-reads from disk, discarding unsaved in-memory changes to that file.
        loadConfig(configName);
        ZenithLogger.getInstance().reload("Reloaded configuration: " + configName);
    }
    
    /**
     * Reload all configuration files
     */
    public void reloadAllConfigs() {
        loadAllConfigs();
        // Runs after the main files reload, so modules read fresh values; if loadAllConfigs
        // throws, modules are not reloaded.
        reloadModuleConfigs();
        ZenithLogger.getInstance().reload("All configuration files reloaded");
    }
    
    /**
     * Reload the configurations of all loaded modules
     */
    public void reloadModuleConfigs() {
        try {
            // Each module is null-checked so absent ones are skipped, but all share one try block,
            // so an exception in one stops the later ones.
            if (plugin.getFreezeModule() != null) {
                plugin.getFreezeModule().reloadConfig();
            }
            
            if (plugin.getKickModule() != null) {
                plugin.getKickModule().reloadConfig();
            }
            
            if (plugin.getGodModule() != null) {
                plugin.getGodModule().reloadConfig();
            }
            
            if (plugin.getGameModeModule() != null) {
                plugin.getGameModeModule().reloadConfig();
            }
            
            if (plugin.getNotesModule() != null) {
                plugin.getNotesModule().reloadConfig();
            }
            
            ZenithLogger.getInstance().reload("Module configurations reloaded");
            
        } catch (Exception e) {
            ZenithLogger.getInstance().error("Failed to reload module configurations", e);
        }
    }
    
    /**
     * Get a configuration file
     */
    public FileConfiguration getConfig(String configName) {
        // Returns null for any name that loadConfig has not stored.
        return configs.get(configName);
    }
    
    /**
     * Get the main configuration
     */
    public FileConfiguration getMainConfig() {
        return getConfig(MAIN_CONFIG);
    }
    
    /**
     * Get the messages configuration
     */
    public FileConfiguration getMessagesConfig() {
        return getConfig(MESSAGES_CONFIG);
    }
    
    /**
     * Get a module configuration
     */
    public FileConfiguration getModuleConfig(String moduleName) {
        // Appends the extension, e.g. "freeze" looks up "freeze.yml", which exists only if
        // loadConfig was called with that name.
        return getConfig(moduleName + ".yml");
    }
    
    /**
     * Get a message from the messages configuration
     */
    public String getMessage(String path) {
        // Passes an empty map so only {prefix} is replaced; the two-argument form needs a non-null
        // map.
        return getMessage(path, new HashMap<>());
    }
    
    /**
     * Get a message with variable substitution
     */
    public String getMessage(String path, Map<String, String> variables) {
        FileConfiguration messagesConfig = getMessagesConfig();
        if (messagesConfig == null) {
            // Returns readable placeholder text instead of null, so callers can always send the
            // result.
            return "Message not found: " + path;
        }
        
        String message = messagesConfig.getString(path);
        if (message == null) {
            return "Message not found: " + path;
        }
        
        // Replace prefix
        String prefix = messagesConfig.getString("prefix", "&c[Zenith-Mod] ");
        // The prefix is substituted before variables, so a {name} placeholder inside the prefix is
        // also filled, but a {prefix} inside a variable value is left as is.
        message = message.replace("{prefix}", prefix);
        
        // Replace variables
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            // E.g. "{prefix}{player} was muted" with player=Steve and no prefix key gives
            // "&c[Zenith-Mod] Steve was muted".
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        
        return message;
    }
    
    /**
     * Check if debug mode is enabled
     */
    public boolean isDebugEnabled() {
        FileConfiguration config = getMainConfig();
        // Missing key or unloaded main config both give false.
        return config != null && config.getBoolean("debug.enabled", false);
    }
    
    /**
     * Check if debug console logging is enabled
     */
    public boolean isDebugConsoleEnabled() {
        FileConfiguration config = getMainConfig();
        // The key defaults to true, but with no main config loaded this still returns false.
        return config != null && config.getBoolean("debug.console", true);
    }
    
    /**
     * Check if debug file logging is enabled
     */
    public boolean isDebugFileEnabled() {
        FileConfiguration config = getMainConfig();
        return config != null && config.getBoolean("debug.file", true);
    }
    
    /**
     * Get console name
     */
    public String getConsoleName() {
        FileConfiguration config = getMainConfig();
        // Falls back to "Console" both when the key is missing and when no main config is loaded.
        return config != null ? config.getString("console.name", "Console") : "Console";
    }
    
    /**
     * Get server name
     */
    public String getServerName() {
        FileConfiguration config = getMainConfig();
        if (config == null) {
            return String.valueOf(plugin.getServer().getPort());
        }
        
        String serverName = config.getString("server.name", "");
        // An empty or missing name falls back to the server's port as text, e.g. "25565" for a
        // server on that port.
        if (serverName == null || serverName.isEmpty()) {
            // Use port number as default
            return String.valueOf(plugin.getServer().getPort());
        }
        
        return serverName;
    }
}
