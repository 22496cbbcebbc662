/*
 * Builds the 54-slot ban list inventory. openBanList loads every history record asynchronously and
 * keeps only ban and IP-ban types. applyFilters narrows that list, and then, on the server's main
 * thread, one page of ban items is laid out with filter, navigation and page-info buttons.
 * createBanItem builds each ban item, and formatLoreLine fills its lore placeholders from the
 * entry and the module configuration. Every method uses the same expiry rule: a duration of zero
 * is permanent, and otherwise the ban ends at the timestamp plus the duration times 1000.
 * BanListGUIHandler reads clicks on this inventory by matching slots against the same
 * configuration keys.
 */
package me.pelvirio.modules.banlist.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.modules.banlist.BanListConfig;
import me.pelvirio.modules.banlist.BanListModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.DurationParser;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Main ban list GUI implementation.
 */
public class BanListGUI {
    
    /**
     * Filter types for the ban list.
     */
    public enum FilterType {
        /**
         * ALL keeps every entry; TEMPLATE has no case of its own in applyFilters, so its default
         * branch keeps every entry too.
         */
        ALL,
        ACTIVE,
        EXPIRED,
        PLAYER_BANS,
        IP_BANS,
        TEMPLATE
    }
    
    /**
     * Opens the ban list GUI for a player.
     */
    public static void openBanList(Player player, ZenithMod plugin, BanListModule module, 
                                   FilterType filter, int page) {
        BanListConfig config = module.getConfig();
        HistoryRepository historyRepository = plugin.getDatabaseManager().getHistoryRepository();
        
        // Show loading message
        player.sendMessage(config.getLoadingMessage());
        
        // Get all ban entries from database
        historyRepository.getAllHistory().thenAccept(allHistory -> {
            // Filter for BAN and IP_BAN entries
            List<HistoryEntry> bans = allHistory.stream()
                .filter(entry -> {
                    // These three strings are the punishment types treated as bans, with both
                    // IP_BAN and IPBAN counting as IP bans; equals is called on the literal, so a
                    // null type is simply dropped.
                    String type = entry.getPunishmentType();
                    return "BAN".equals(type) || "IP_BAN".equals(type) || "IPBAN".equals(type);
                })
                .collect(Collectors.toList());
            
            // Apply filter
            List<HistoryEntry> filteredBans = applyFilters(bans, filter, plugin);
            
            // Create and show GUI on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Inventory creation and opening are done on the main thread, so the filtered list
                // is handed to the scheduler instead of being used inside the repository callback.
                Inventory gui = createBanListGUI(player, plugin, module, filteredBans, filter, page);
                player.openInventory(gui);
            });
        }).exceptionally(throwable -> {
            // A failure in loading or filtering ends up here; the player message is also scheduled
            // on the main thread, and null is returned to complete the recovered stage.
            plugin.getLogger().log(Level.SEVERE, "Failed to load ban list", throwable);
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage("Failed to load the ban list."));
            return null;
        });
    }
    
    /**
     * Applies filters to the ban list.
     */
    public static List<HistoryEntry> applyFilters(List<HistoryEntry> bans, FilterType filter, ZenithMod plugin) {
        // A null or ALL filter returns the same list instance unchanged, so callers get every ban
        // and IP ban.
        if (filter == null || filter == FilterType.ALL) {
            return bans;
        }
        
        // The clock is read once, so every entry in this pass is judged against the same instant.
        long currentTime = System.currentTimeMillis();
        
        return bans.stream()
            .filter(entry -> {
                switch (filter) {
                    case ACTIVE:
                        // Active bans: not expired and still active
                        if (!entry.isActive()) {
                            return false;
                        }
                        // Check if not expired (duration 0 = permanent)
                        if (entry.getDuration() == 0) {
                            return true; // Permanent ban is always active
                        }
                        // Duration is in seconds and the timestamp in milliseconds: a ban at
                        // 1,000,000 ms with duration 60 ends at 1,060,000 ms and stays active only
                        // while the current time is below that.
                        long banEndTime = entry.getTimestamp() + (entry.getDuration() * 1000);
                        return banEndTime > currentTime;
                        
                    case EXPIRED:
                        // Expired bans: inactive or expired duration
                        if (!entry.isActive()) {
                            // An inactive entry counts as expired whatever its duration.
                            return true;
                        }
                        if (entry.getDuration() == 0) {
                            return false; // Permanent is never expired
                        }
                        long banEndTime2 = entry.getTimestamp() + (entry.getDuration() * 1000);
                        // EXPIRED is the exact complement of ACTIVE for every entry, since this
                        // boundary uses <= where ACTIVE uses >.
                        return banEndTime2 <= currentTime;
                        
                    case PLAYER_BANS:
                        // Only the exact BAN type counts as a player ban.
                        return "BAN".equals(entry.getPunishmentType());
                        
                    case IP_BANS:
                        String type = entry.getPunishmentType();
                        return "IP_BAN".equals(type) || "IPBAN".equals(type);
                        
                    // TEMPLATE reaches this branch and keeps the entry.
                    default:
                        return true;
                }
            })
            .collect(Collectors.toList());
    }
    
    /**
     * Creates the ban list GUI inventory.
     */
    private static Inventory createBanListGUI(Player player, ZenithMod plugin, BanListModule module,
                                             List<HistoryEntry> bans, FilterType currentFilter, int page) {
        BanListConfig config = module.getConfig();
        
        // Create inventory with title
        String title = config.getGuiTitle();
        // The inventory has no holder and a fixed size of 54 slots (six rows), the same bound
        // every configured button slot is checked against below.
        Inventory gui = Bukkit.createInventory(null, 54, ColorUtils.colorize(title));
        
        // Calculate pagination
        int itemsPerPage = config.getItemsPerPage();
        // Example: 50 bans at 28 per page gives ceil(50/28) = 2 pages, and an empty list gives 0
        // pages.
        int totalPages = (int) Math.ceil((double) bans.size() / itemsPerPage);
        if (page < 1) page = 1;
        // The requested page is clamped into 1..totalPages; with no bans totalPages is 0, so the
        // page is only raised to at least 1.
        if (page > totalPages && totalPages > 0) page = totalPages;
        
        // Continuing the example, page 2 starts at index 28 and endIndex is trimmed to 50, so the
        // page shows 22 items.
        int startIndex = (page - 1) * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, bans.size());
        
        // Add ban items
        List<HistoryEntry> pageBans = bans.subList(startIndex, endIndex);
        // Ban items fill slots from 0 upward, so slot n holds entry startIndex + n; the click
        // handler uses this rule to find the clicked ban.
        int slot = 0;
        for (HistoryEntry ban : pageBans) {
            // This break matches the subList bound and keeps ban items within the first
            // itemsPerPage slots.
            if (slot >= itemsPerPage) break;
            
            ItemStack banItem = createBanItem(ban, config, plugin);
            gui.setItem(slot, banItem);
            slot++;
        }
        
        // Add filter buttons
        addFilterButtons(gui, config, currentFilter);
        
        // Add navigation buttons
        addNavigationButtons(gui, config, page, totalPages);
        
        return gui;
    }
    
    /**
     * Creates an item representing a ban.
     */
    private static ItemStack createBanItem(HistoryEntry ban, BanListConfig config, ZenithMod plugin) {
        // Determine if ban is active and expired
        boolean isActive = ban.isActive();
        // Both IP-ban spellings select the IP-ban material variant.
        boolean isIpBan = "IP_BAN".equals(ban.getPunishmentType()) || "IPBAN".equals(ban.getPunishmentType());
        
        // Check if ban is expired based on duration
        long currentTime = System.currentTimeMillis();
        boolean expired = false;
        // Permanent and inactive entries are never marked expired here; only an active timed ban
        // past its end time is.
        if (isActive && ban.getDuration() != 0) {
            long banEndTime = ban.getTimestamp() + (ban.getDuration() * 1000);
            expired = banEndTime <= currentTime;
        }
        
        // Get material from config
        String materialName = config.getBanItemMaterial(isActive && !expired, isIpBan);
        Material material;
        try {
            // The configured value must be an exact Material constant name; an unknown name falls
            // back to red concrete.
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            material = Material.RED_CONCRETE;
        }
        
        ItemStack item = new ItemStack(material);
        
        // If it's a player head, set skull owner
        if (material == Material.PLAYER_HEAD) {
            // A player head shows the banned player's skin because its owning player is set from
            // the stored target UUID.
            SkullMeta skullMeta = (SkullMeta) item.getItemMeta();
            if (skullMeta != null) {
                // Set the owner to the banned player
                try {
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(ban.getTargetUuid());
                    skullMeta.setOwningPlayer(offlinePlayer);
                    item.setItemMeta(skullMeta);
                } catch (Exception e) {
                    // If setting the skull owner fails, rebuild a plain item from the configured material
                    String fallbackMaterialName = config.getBanItemMaterial(isActive && !expired, isIpBan);
                    try {
                        material = Material.valueOf(fallbackMaterialName);
                    } catch (IllegalArgumentException ex) {
                        material = Material.RED_CONCRETE;
                    }
                    // The replacement item has no owner, and its meta is fetched afresh below.
                    item = new ItemStack(material);
                }
            }
        }
        
        ItemMeta meta = item.getItemMeta();
        // A material without item meta is returned as a bare item with no name or lore.
        if (meta == null) return item;
        
        // Set display name
        String name = config.getBanItemName()
            .replace("{player_name}", ban.getTargetName());
        meta.setDisplayName(ColorUtils.colorize(name));
        
        // Set lore
        List<String> lore = new ArrayList<>();
        for (String loreLine : config.getBanItemLore()) {
            // Each configured lore line is expanded separately, so formatLoreLine recomputes
            // expiry and the date for every line.
            String formatted = formatLoreLine(loreLine, ban, config, plugin);
            lore.add(ColorUtils.colorize(formatted));
        }
        meta.setLore(lore);
        
        item.setItemMeta(meta);
        return item;
    }
    
    /**
     * Formats a lore line with placeholders.
     */
    private static String formatLoreLine(String line, HistoryEntry ban, BanListConfig config, ZenithMod plugin) {
        // Expiry follows the same rule as applyFilters and createBanItem: only an active timed ban
        // whose end has passed is expired.
        long currentTime = System.currentTimeMillis();
        boolean isActive = ban.isActive();
        boolean expired = false;
        
        if (isActive && ban.getDuration() != 0) {
            long banEndTime = ban.getTimestamp() + (ban.getDuration() * 1000);
            expired = banEndTime <= currentTime;
        }
        
        // Replace placeholders
        String formatted = line
            .replace("{player_name}", ban.getTargetName())
            .replace("{reason}", ban.getReason())
            .replace("{staff_name}", ban.getStaffName())
            .replace("{case_id}", String.valueOf(ban.getCaseId()))
            .replace("{ip}", ban.getTargetIp() != null ? ban.getTargetIp() : "Unknown");
        
        // Format date
        SimpleDateFormat dateFormat = new SimpleDateFormat(config.getDateFormat());
        // The date pattern comes from configuration and is applied to the ban's millisecond
        // timestamp in the JVM's default time zone.
        String date = dateFormat.format(new Date(ban.getTimestamp()));
        formatted = formatted.replace("{date}", date);
        
        // Format duration
        String duration;
        // Duration text has three cases in priority order: permanent, then expired, then remaining
        // time.
        if (ban.getDuration() == 0) {
            duration = config.getDurationPermanent();
        } else if (expired) {
            duration = config.getDurationExpired();
        } else {
            // Remaining time is converted back to seconds: a ban ending at 1,060,000 ms viewed at
            // 1,000,000 ms passes 60 to DurationParser.formatDuration.
            long remainingSeconds = (ban.getTimestamp() + (ban.getDuration() * 1000) - currentTime) / 1000;
            duration = DurationParser.formatDuration(remainingSeconds);
        }
        formatted = formatted.replace("{duration}", duration);
        
        // Format status
        String status;
        // Status separates inactive entries (unbanned) from active ones past their end (expired);
        // an active permanent ban always shows as active.
        if (!isActive) {
            status = config.getStatusUnbanned();
        } else if (expired) {
            status = config.getStatusExpired();
        } else {
            status = config.getStatusActive();
        }
        formatted = formatted.replace("{status}", status);
        
        // Template
        String template = extractTemplate(ban.getReason(), plugin);
        // extractTemplate always returns null, so {template} is always replaced by None.
        formatted = formatted.replace("{template}", template != null ? template : "None");
        
        return formatted;
    }
    
    /**
     * Extracts template info from the reason. Not supported; always returns null.
     */
    private static String extractTemplate(String reason, ZenithMod plugin) {
        return null;
    }
    
    /**
     * Adds filter buttons to the GUI.
     */
    private static void addFilterButtons(Inventory gui, BanListConfig config, FilterType currentFilter) {
        // Active bans filter
        if (config.isFilterEnabled("active_bans")) {
            // Each filter button is keyed by its configuration name, and only five exist, with no
            // button for TEMPLATE.
            int slot = config.getFilterSlot("active_bans");
            // Slots outside 0 to 53 are skipped, so a configured slot is never used beyond the
            // 54-slot inventory.
            if (slot >= 0 && slot < 54) {
                ItemStack item = createFilterButton(config, "active_bans", currentFilter == FilterType.ACTIVE);
                gui.setItem(slot, item);
            }
        }
        
        // Expired bans filter
        if (config.isFilterEnabled("expired_bans")) {
            int slot = config.getFilterSlot("expired_bans");
            if (slot >= 0 && slot < 54) {
                ItemStack item = createFilterButton(config, "expired_bans", currentFilter == FilterType.EXPIRED);
                gui.setItem(slot, item);
            }
        }
        
        // All bans filter
        if (config.isFilterEnabled("all_bans")) {
            int slot = config.getFilterSlot("all_bans");
            if (slot >= 0 && slot < 54) {
                // The all-bans button is also highlighted for a null filter, matching applyFilters
                // treating null as ALL.
                ItemStack item = createFilterButton(config, "all_bans", currentFilter == FilterType.ALL || currentFilter == null);
                gui.setItem(slot, item);
            }
        }
        
        // Player bans filter
        if (config.isFilterEnabled("player_bans")) {
            int slot = config.getFilterSlot("player_bans");
            if (slot >= 0 && slot < 54) {
                ItemStack item = createFilterButton(config, "player_bans", currentFilter == FilterType.PLAYER_BANS);
                gui.setItem(slot, item);
            }
        }
        
        // IP bans filter
        if (config.isFilterEnabled("ip_bans")) {
            int slot = config.getFilterSlot("ip_bans");
            if (slot >= 0 && slot < 54) {
                ItemStack item = createFilterButton(config, "ip_bans", currentFilter == FilterType.IP_BANS);
                gui.setItem(slot, item);
            }
        }
    }
    
    /**
     * Creates a filter button.
     */
    private static ItemStack createFilterButton(BanListConfig config, String filterName, boolean active) {
        String materialName = config.getFilterItemMaterial(filterName);
        Material material;
        try {
            // An unknown material name for a button falls back to paper.
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            material = Material.PAPER;
        }
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        
        String name = config.getFilterItemName(filterName);
        if (active) {
            // The highlighted button gets a colour prefix and an (Active) suffix before
            // colourising; the configured name stays unchanged.
            name = "&#55FF55" + name + " &#FFFFFF(Active)";
        }
        meta.setDisplayName(ColorUtils.colorize(name));
        
        List<String> lore = config.getFilterItemLore(filterName);
        // Lore lines are colourised one by one into a new list; the configured list is only read.
        meta.setLore(lore.stream()
            .map(ColorUtils::colorize)
            .collect(Collectors.toList()));
        
        item.setItemMeta(meta);
        return item;
    }
    
    /**
     * Adds navigation buttons to the GUI.
     */
    private static void addNavigationButtons(Inventory gui, BanListConfig config, int currentPage, int totalPages) {
        // Previous page button
        if (config.isNavigationEnabled("previous_page") && currentPage > 1) {
            // Previous is shown only past page 1 and next only before the last page, so neither
            // appears when there is one page or none.
            int slot = config.getNavigationSlot("previous_page");
            if (slot >= 0 && slot < 54) {
                ItemStack item = createNavigationButton(config, "previous_page");
                gui.setItem(slot, item);
            }
        }
        
        // Next page button
        if (config.isNavigationEnabled("next_page") && currentPage < totalPages) {
            int slot = config.getNavigationSlot("next_page");
            if (slot >= 0 && slot < 54) {
                ItemStack item = createNavigationButton(config, "next_page");
                gui.setItem(slot, item);
            }
        }
        
        // Close button
        if (config.isNavigationEnabled("close")) {
            int slot = config.getNavigationSlot("close");
            if (slot >= 0 && slot < 54) {
                ItemStack item = createNavigationButton(config, "close");
                gui.setItem(slot, item);
            }
        }
        
        // Page info
        if (totalPages > 0) {
            // Page info is added only when there is at least one page, always at slot 40 whatever
            // the configuration says, and after the navigation buttons.
            ItemStack pageInfo = new ItemStack(Material.PAPER);
            ItemMeta meta = pageInfo.getItemMeta();
            if (meta != null) {
                String pageInfoText = config.getPageInfoMessage()
                    .replace("{current}", String.valueOf(currentPage))
                    .replace("{total}", String.valueOf(totalPages));
                meta.setDisplayName(ColorUtils.colorize(pageInfoText));
                pageInfo.setItemMeta(meta);
                gui.setItem(40, pageInfo);
            }
        }
    }
    
    /**
     * Creates a navigation button.
     */
    private static ItemStack createNavigationButton(BanListConfig config, String buttonName) {
        String materialName = config.getNavigationItemMaterial(buttonName);
        Material material;
        try {
            // Navigation buttons use the same material lookup and paper fallback as filter
            // buttons.
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            material = Material.PAPER;
        }
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        
        meta.setDisplayName(ColorUtils.colorize(config.getNavigationItemName(buttonName)));
        
        List<String> lore = config.getNavigationItemLore(buttonName);
        meta.setLore(lore.stream()
            .map(ColorUtils::colorize)
            .collect(Collectors.toList()));
        
        item.setItemMeta(meta);
        return item;
    }
}
