/*
 * Reads the ban list module's YAML file and turns its entries into ready-to-show values for the
 * ban list and ban detail inventories. The constructor loads the file straight away through the
 * plugin's config manager, and reloadConfig just repeats that load. The loaded FileConfiguration
 * is shared by every getter. Each getter first checks whether it is null and, if so, returns a
 * hard-coded default, so a missing or broken file degrades the GUI instead of failing it. Text
 * getters replace {prefix} with the plugin's global prefix message and then colorize. Slot getters
 * use -1 to mean that nothing is placed.
 */
package me.pelvirio.modules.banlist;

import java.util.List;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class BanListConfig {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Replaced on every load. It becomes null when the config manager returns null, but keeps its
     * previous value when the load call throws, because the assignment never happens.
     */
    private FileConfiguration config;
    
    public BanListConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        // Loading in the constructor makes the object usable right away. Failures are only logged,
        // so a bad first load leaves every getter on its defaults.
        loadConfig();
    }
    
    public void loadConfig() {
        try {
            config = plugin.getConfigManager().loadModuleConfig("modules/banlist.yml");
            
            // Ensure config is not null
            if (config == null) {
                logger.error("Failed to load banlist configuration - config is null");
                return;
            }
            
            logger.debug("BanList configuration loaded");
            
        } catch (Exception e) {
            // Logged rather than rethrown so a malformed file cannot abort module start-up.
            logger.error("Failed to load banlist configuration", e);
        }
    }
    
    public void reloadConfig() {
        loadConfig();
        logger.debug("BanList configuration reloaded");
    }
    
    // Getters for GUI
    public boolean isEnabled() {
        // Ensure config is loaded
        if (config == null) {
            // Unlike the slot and flag getters, which default to off, a missing config leaves the
            // whole module switched on.
            logger.warning("BanList config is null, defaulting to enabled");
            return true; // Default to enabled if config is missing
        }
        return config.getBoolean("enabled", true);
    }
    
    public String getGuiTitle() {
        return getMessage("gui.title", "&#00FFAA%smcaps%BAN LIST%smreset%");
    }
    
    public int getItemsPerPage() {
        if (config == null) return 45;
        // 45 is used both when no config is loaded and when the key is absent from a loaded file.
        return config.getInt("gui.items_per_page", 45);
    }
    
    public int getFilterSlot(String filterName) {
        if (config == null) return -1;
        // A negative result means no slot is configured for this filter.
        return config.getInt("gui.filters." + filterName + ".slot", -1);
    }
    
    public boolean isFilterEnabled(String filterName) {
        if (config == null) return false;
        // Filters are off unless the file explicitly enables them.
        return config.getBoolean("gui.filters." + filterName + ".enabled", false);
    }
    
    public String getFilterItemName(String filterName) {
        return getMessage("gui.filters." + filterName + ".item.name", "Filter");
    }
    
    public List<String> getFilterItemLore(String filterName) {
        if (config == null) return List.of();
        // This lore stream does its own {prefix} replacement and colorizing for each line.
        // Bukkit's getStringList returns an empty list for a missing key, so an unconfigured
        // filter simply gets no lore.
        return config.getStringList("gui.filters." + filterName + ".item.lore")
            .stream()
            .map(line -> {
                String prefix = plugin.getConfigManager().getMessage("prefix");
                line = line.replace("{prefix}", prefix);
                return ColorUtils.colorize(line);
            })
            .collect(Collectors.toList());
    }
    
    public String getFilterItemMaterial(String filterName) {
        if (config == null) return "PAPER";
        return config.getString("gui.filters." + filterName + ".item.material", "PAPER");
    }
    
    public int getNavigationSlot(String buttonName) {
        if (config == null) return -1;
        return config.getInt("gui.navigation." + buttonName + ".slot", -1);
    }
    
    public boolean isNavigationEnabled(String buttonName) {
        if (config == null) return false;
        return config.getBoolean("gui.navigation." + buttonName + ".enabled", false);
    }
    
    public String getNavigationItemName(String buttonName) {
        // The button name itself is the fallback label. For example, getNavigationItemName("back")
        // yields "back" when no name is configured.
        return getMessage("gui.navigation." + buttonName + ".item.name", buttonName);
    }
    
    public List<String> getNavigationItemLore(String buttonName) {
        if (config == null) return List.of();
        return config.getStringList("gui.navigation." + buttonName + ".item.lore")
            .stream()
            .map(line -> {
                String prefix = plugin.getConfigManager().getMessage("prefix");
                line = line.replace("{prefix}", prefix);
                return ColorUtils.colorize(line);
            })
            .collect(Collectors.toList());
    }
    
    public String getNavigationItemMaterial(String buttonName) {
        if (config == null) return "PAPER";
        return config.getString("gui.navigation." + buttonName + ".item.material", "PAPER");
    }
    
    public String getBanItemName() {
        return getMessage("gui.ban_item.name", "&#FF5555{player_name}");
    }
    
    public List<String> getBanItemLore() {
        // Only this lore getter has non-empty defaults, and they apply only when no config is
        // loaded. They are returned as written, without prefix replacement or colorizing. A loaded
        // file that lacks gui.ban_item.lore gives an empty list instead.
        if (config == null) return List.of(
            "&#AAAAAAReason: &#FFFFFF{reason}",
            "&#AAAAAAStaff: &#FFFFFF{staff_name}",
            "&#AAAAAACase ID: &#FFFFFF{case_id}",
            "&#AAAAAADate: &#FFFFFF{date}",
            "&#AAAAAADuration: &#FFFFFF{duration}",
            "&#AAAAAAStatus: {status}",
            "",
            "&#FFFF55Click to view details"
        );
        return config.getStringList("gui.ban_item.lore")
            .stream()
            .map(line -> {
                String prefix = plugin.getConfigManager().getMessage("prefix");
                line = line.replace("{prefix}", prefix);
                return ColorUtils.colorize(line);
            })
            .collect(Collectors.toList());
    }
    
    /**
     * IP bans take precedence over the active flag, so an expired IP ban still gets the IP
     * material, not the expired one.
     */
    public String getBanItemMaterial(boolean active, boolean isIpBan) {
        if (config == null) {
            if (isIpBan) {
                return "ORANGE_CONCRETE";
            }
            return active ? "RED_CONCRETE" : "GRAY_CONCRETE";
        }
        
        if (isIpBan) {
            return config.getString("gui.ban_item.ip_ban_material", "ORANGE_CONCRETE");
        }
        
        return active ? 
            config.getString("gui.ban_item.active_material", "RED_CONCRETE") :
            config.getString("gui.ban_item.expired_material", "GRAY_CONCRETE");
    }
    
    // Detail GUI getters
    public String getDetailGuiTitle() {
        return getMessage("detail_gui.title", "&#00FFAA%smcaps%BAN DETAILS%smreset%");
    }
    
    public int getDetailInfoSlot(String infoName) {
        if (config == null) return -1;
        // The head is configured directly under detail_gui rather than under info_items, so its
        // lookups are routed to a separate key.
        if ("player_head".equals(infoName)) {
            return config.getInt("detail_gui.player_head.slot", -1);
        }
        return config.getInt("detail_gui.info_items." + infoName + ".slot", -1);
    }
    
    public String getDetailInfoName(String infoName) {
        if ("player_head".equals(infoName)) {
            return getMessage("detail_gui.player_head.name", infoName);
        }
        return getMessage("detail_gui.info_items." + infoName + ".name", infoName);
    }
    
    public List<String> getDetailInfoLore(String infoName) {
        if (config == null) return List.of();
        String path = "player_head".equals(infoName) ? 
            "detail_gui.player_head.lore" : 
            "detail_gui.info_items." + infoName + ".lore";
        return config.getStringList(path)
            .stream()
            .map(line -> {
                String prefix = plugin.getConfigManager().getMessage("prefix");
                line = line.replace("{prefix}", prefix);
                return ColorUtils.colorize(line);
            })
            .collect(Collectors.toList());
    }
    
    public String getDetailInfoMaterial(String infoName) {
        if (config == null) return "PAPER";
        if ("player_head".equals(infoName)) {
            // With a config loaded, the head's material is fixed and never read from the file.
            // With no config, even the head falls back to PAPER.
            return "PLAYER_HEAD";
        }
        return config.getString("detail_gui.info_items." + infoName + ".material", "PAPER");
    }
    
    public boolean isDetailInfoEnabled(String infoName) {
        // With no config, every info item, the head included, reports disabled.
        if (config == null) return false;
        if ("player_head".equals(infoName)) {
            return true; // Player head is always enabled
        }
        // Info items default to enabled when the key is absent, the opposite of filters,
        // navigation buttons and actions.
        return config.getBoolean("detail_gui.info_items." + infoName + ".enabled", true);
    }
    
    public int getActionSlot(String actionName) {
        if (config == null) return -1;
        return config.getInt("detail_gui.actions." + actionName + ".slot", -1);
    }
    
    public boolean isActionEnabled(String actionName) {
        if (config == null) return false;
        // Action buttons must be enabled explicitly.
        return config.getBoolean("detail_gui.actions." + actionName + ".enabled", false);
    }
    
    public String getActionItemName(String actionName) {
        return getMessage("detail_gui.actions." + actionName + ".name", actionName);
    }
    
    public List<String> getActionItemLore(String actionName) {
        if (config == null) return List.of();
        return config.getStringList("detail_gui.actions." + actionName + ".lore")
            .stream()
            .map(line -> {
                String prefix = plugin.getConfigManager().getMessage("prefix");
                line = line.replace("{prefix}", prefix);
                return ColorUtils.colorize(line);
            })
            .collect(Collectors.toList());
    }
    
    public String getActionItemMaterial(String actionName) {
        if (config == null) return "PAPER";
        return config.getString("detail_gui.actions." + actionName + ".material", "PAPER");
    }
    
    // Date and duration formatting
    public String getDateFormat() {
        if (config == null) return "yyyy-MM-dd HH:mm:ss";
        // The pattern is passed to SimpleDateFormat by the detail GUI, so it must follow that
        // class's pattern syntax; an invalid pattern fails there, not here.
        return config.getString("date_format", "yyyy-MM-dd HH:mm:ss");
    }
    
    public String getDurationPermanent() {
        return getMessage("duration_display.permanent", "&#FF5555Permanent");
    }
    
    public String getDurationExpired() {
        return getMessage("duration_display.expired", "&#AAAAAAExpired");
    }
    
    public String getDurationActive() {
        return getMessage("duration_display.active", "&#55FF55Active");
    }
    
    public String getStatusActive() {
        return getMessage("status_display.active", "&#55FF55Active");
    }
    
    public String getStatusExpired() {
        return getMessage("status_display.expired", "&#AAAAAAExpired");
    }
    
    public String getStatusUnbanned() {
        return getMessage("status_display.unbanned", "&#FFFF55Unbanned");
    }
    
    // Messages
    public String getNoBansMessage() {
        return getMessage("messages.no_bans", "&#FF5555No bans found!");
    }
    
    public String getNoPermissionMessage() {
        return getMessage("messages.no_permission", "&#FF5555You do not have permission to use this command!");
    }
    
    public String getUnbanSuccessMessage() {
        return getMessage("messages.unban_success", "&#55FF55Successfully unbanned {player_name}!");
    }
    
    public String getUnbanFailedMessage() {
        return getMessage("messages.unban_failed", "&#FF5555Failed to unban {player_name}!");
    }
    
    public String getFilterAppliedMessage() {
        return getMessage("messages.filter_applied", "&#55FF55Filter applied: {filter}");
    }
    
    public String getPageInfoMessage() {
        return getMessage("messages.page_info", "&#AAAAAAPage {current} of {total}");
    }
    
    public String getLoadingMessage() {
        return getMessage("messages.loading", "&#FFFF55Loading ban list...");
    }
    
    /**
     * Shared path for single-line text. With no config, the default is returned exactly as
     * written, without {prefix} substitution or colorizing. Otherwise the configured value, or the
     * default when the key is absent, gets the global prefix swapped in and colour codes applied.
     * For example, "{prefix} done" becomes the prefix text followed by " done", then colorized.
     */
    private String getMessage(String path, String defaultValue) {
        if (config == null) return defaultValue;
        String message = config.getString(path, defaultValue);
        
        // Replace {prefix} with the actual prefix from config
        String prefix = plugin.getConfigManager().getMessage("prefix");
        message = message.replace("{prefix}", prefix);
        
        message = ColorUtils.colorize(message);
        return message;
    }
    
    /**
     * Exposes the raw configuration, which is null after a failed load, so callers must check it
     * before use.
     */
    public FileConfiguration getConfig() {
        return config;
    }
}
