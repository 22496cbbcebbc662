/*
 * Builds and opens a 54-slot chest inventory describing one ban history entry: a head of the
 * banned player, information items and action buttons, each at slots read from BanListConfig.
 * openBanDetail fills them in a fixed order (head, then info items, then actions), so a later item
 * configured on the same slot overwrites an earlier one. Each builder takes names, lore and
 * materials from the config, fills placeholders from the HistoryEntry and drops items whose slot
 * is negative or outside the inventory.
 */
package me.pelvirio.modules.banlist.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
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

public class BanDetailGUI {
    
    public static void openBanDetail(Player player, ZenithMod plugin, BanListModule module, 
                                   HistoryEntry ban, BanListGUI.FilterType filter, int page) {
        // module.getConfig() is null until the module has been initialized; this method
        // dereferences it without a check.
        BanListConfig config = module.getConfig();
        String title = config.getDetailGuiTitle();
        // A null holder creates an inventory that is not tied to any block or entity.
        Inventory gui = Bukkit.createInventory(null, 54, ColorUtils.colorize(title));
        
        // Head of the banned player
        ItemStack playerHead = createPlayerHead(ban, config);
        // With no config loaded the slot is -1, so safeSetItem leaves the head out.
        safeSetItem(gui, config.getDetailInfoSlot("player_head"), playerHead);
        
        // Information items
        addInfoItems(gui, ban, config, plugin);
        
        // Action buttons
        addActionButtons(gui, ban, config, filter, page);
        
        player.openInventory(gui);
    }
    
    /**
     * Central guard for placement: null inventories or items, and slots outside 0 to size-1, are
     * ignored without reaching setItem.
     */
    private static void safeSetItem(Inventory gui, int slot, ItemStack item) {
        if (gui == null || item == null) return;
        if (slot < 0 || slot >= gui.getSize()) return;
        gui.setItem(slot, item);
    }
    
    private static ItemStack createPlayerHead(HistoryEntry ban, BanListConfig config) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        
        if (meta != null) {
            // Any exception while filling the meta, such as a null target name reaching
            // String.replace, is swallowed. Because the meta is only applied at the end, the head
            // then comes back as a plain, unnamed head.
            try {
                // Set the player as the owner
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(ban.getTargetUuid());
                meta.setOwningPlayer(offlinePlayer);
                
                // Set custom name
                String name = config.getDetailInfoName("player_head")
                    .replace("{player_name}", ban.getTargetName());
                meta.setDisplayName(ColorUtils.colorize(name));
                
                // Set lore with player info
                List<String> lore = new ArrayList<>();
                for (String loreLine : config.getDetailInfoLore("player_head")) {
                    String formatted = loreLine
                        .replace("{player_name}", ban.getTargetName())
                        .replace("{player_uuid}", ban.getTargetUuid().toString())
                        .replace("{ip}", ban.getTargetIp() != null ? ban.getTargetIp() : "Unknown");
                    lore.add(ColorUtils.colorize(formatted));
                }
                meta.setLore(lore);
                
                // Reached only when every earlier step succeeded, so a partly filled meta is never
                // applied.
                head.setItemMeta(meta);
            } catch (Exception e) {
                // Errors are ignored silently; the head is returned without the custom meta
            }
        }
        
        return head;
    }
    
    private static void addInfoItems(Inventory gui, HistoryEntry ban, BanListConfig config, ZenithMod plugin) {
        // Calculate duration and status
        long currentTime = System.currentTimeMillis();
        boolean expired = false;
        
        // A duration of 0 means permanent. Any timed ban past its end time is marked expired, and
        // inactive entries still read "unbanned" in the status below.
        if (ban.getDuration() != 0) {
            // Duration is in seconds and the timestamp in milliseconds, hence the *1000L. Example:
            // a timestamp of 1,000,000 ms with a 60 s duration ends at 1,060,000 ms; at that exact
            // current time the ban counts as expired because the test uses <=.
            long banEndTime = ban.getTimestamp() + (ban.getDuration() * 1000L);
            expired = banEndTime <= currentTime;
        }
        
        // Date
        SimpleDateFormat dateFormat = new SimpleDateFormat(config.getDateFormat());
        String date = dateFormat.format(new Date(ban.getTimestamp()));
        
        // Duration display
        String duration;
        if (ban.getDuration() == 0) {
            duration = config.getDurationPermanent();
        } else if (expired) {
            duration = config.getDurationExpired();
        } else {
            // Recomputes the same end time. Integer division truncates, so 1,999 ms remaining
            // shows as 1 second. This branch runs only when the ban is not expired, so the value
            // is never negative.
            long remainingSeconds = (ban.getTimestamp() + (ban.getDuration() * 1000L) - currentTime) / 1000;
            duration = DurationParser.formatDuration(remainingSeconds);
        }
        
        // Status
        String status;
        // A manual unban takes precedence: an inactive entry reads unbanned even if its time has
        // also run out, while an active permanent ban is never expired.
        if (!ban.isActive()) {
            status = config.getStatusUnbanned();
        } else if (expired) {
            status = config.getStatusExpired();
        } else {
            status = config.getStatusActive();
        }
        
        // Add information items
        if (config.isDetailInfoEnabled("reason")) {
            addInfoItem(gui, "reason", ban.getReason(), config);
        }
        
        if (config.isDetailInfoEnabled("staff")) {
            // The embedded newline is later split by addInfoItem, putting the UUID on its own lore
            // line.
            String staffLore = ban.getStaffName() + "\nUUID: " + ban.getStaffUuid().toString();
            addInfoItem(gui, "staff", staffLore, config);
        }
        
        if (config.isDetailInfoEnabled("case_id")) {
            addInfoItem(gui, "case_id", String.valueOf(ban.getCaseId()), config);
        }
        
        if (config.isDetailInfoEnabled("date")) {
            addInfoItem(gui, "date", date, config);
        }
        
        if (config.isDetailInfoEnabled("duration")) {
            addInfoItem(gui, "duration", duration, config);
        }
        
        if (config.isDetailInfoEnabled("status")) {
            addInfoItem(gui, "status", status, config);
        }
    }
    
    private static void addInfoItem(Inventory gui, String infoName, String value, BanListConfig config) {
        int slot = config.getDetailInfoSlot(infoName);
        // Bounds are checked before the item is built, so no work is done for an item that would
        // be discarded.
        if (slot < 0 || slot >= gui.getSize()) return;
        
        String materialName = config.getDetailInfoMaterial(infoName);
        Material material;
        try {
            // Names must match a Material constant exactly, for example RED_CONCRETE. Any other
            // name falls back to paper.
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            material = Material.PAPER;
        }
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        
        meta.setDisplayName(ColorUtils.colorize(config.getDetailInfoName(infoName)));
        
        List<String> lore = new ArrayList<>();
        for (String loreLine : config.getDetailInfoLore(infoName)) {
            // Every placeholder receives the same value, so whichever placeholder the configured
            // lore uses shows this item's value. A line containing two different placeholders
            // shows the value twice.
            String formatted = loreLine
                .replace("{value}", value)
                .replace("{reason}", value) // For reason items
                .replace("{staff_name}", value) // For staff items  
                .replace("{case_id}", value) // For case ID items
                .replace("{date}", value) // For date items
                .replace("{duration}", value) // For duration items
                .replace("{status_display}", value); // For status items
            // Splitting after substitution lets a multi-line value, such as staff name plus UUID,
            // become several lore lines.
            for (String part : formatted.split("\n")) {
                lore.add(ColorUtils.colorize(part));
            }
        }
        meta.setLore(lore);
        
        item.setItemMeta(meta);
        safeSetItem(gui, slot, item);
    }
    
    private static void addActionButtons(Inventory gui, HistoryEntry ban, BanListConfig config, 
                                      BanListGUI.FilterType filter, int page) {
        // Unban button
        if (config.isActionEnabled("unban") && ban.isActive()) {
            int slot = config.getActionSlot("unban");
            // 54 matches the inventory size created in openBanDetail; safeSetItem repeats the
            // check against the actual size.
            if (slot >= 0 && slot < 54) {
                ItemStack item = createActionButton(config, "unban");
                safeSetItem(gui, slot, item);
            }
        }
        
        // Back button
        if (config.isActionEnabled("back")) {
            int slot = config.getActionSlot("back");
            if (slot >= 0 && slot < 54) {
                ItemStack item = createActionButton(config, "back");
                safeSetItem(gui, slot, item);
            }
        }
        
        // Close button
        if (config.isActionEnabled("close")) {
            int slot = config.getActionSlot("close");
            if (slot >= 0 && slot < 54) {
                ItemStack item = createActionButton(config, "close");
                safeSetItem(gui, slot, item);
            }
        }
    }
    
    private static ItemStack createActionButton(BanListConfig config, String actionName) {
        String materialName = config.getActionItemMaterial(actionName);
        Material material;
        try {
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            material = Material.PAPER;
        }
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Materials without meta, such as air, are returned bare instead of being skipped.
        if (meta == null) return item;
        
        meta.setDisplayName(ColorUtils.colorize(config.getActionItemName(actionName)));
        
        List<String> lore = config.getActionItemLore(actionName);
        meta.setLore(lore.stream()
            .map(ColorUtils::colorize)
            .collect(Collectors.toList()));
        
        item.setItemMeta(meta);
        return item;
    }
}
