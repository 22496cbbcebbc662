/*
 * Listens for clicks and closes on the ban list and its detail view, recognising them by comparing
 * colour-stripped inventory titles with the configured titles. Clicks are matched against
 * configured slot numbers. Filter and page buttons reopen the list through BanListGUI.openBanList.
 * A ban item re-queries and re-filters history to find its entry and opens BanDetailGUI, and
 * detail buttons unban, go back or close. Filter, page and selected ban are kept per player in a
 * session map, created on first use with defaults and discarded whenever that player closes an
 * inventory.
 */
package me.pelvirio.modules.banlist.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.modules.banlist.BanListConfig;
import me.pelvirio.modules.banlist.BanListModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Handles inventory click events for the ban list GUI.
 */
public class BanListGUIHandler implements Listener {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    
    // Store player sessions (player UUID -> session data)
    private final Map<UUID, BanListSession> playerSessions = new HashMap<>();
    
    /**
     * Session data for a player's ban list view.
     */
    private static class BanListSession {
        /**
         * These defaults mean a new session shows all bans from page 1 with no ban selected.
         */
        BanListGUI.FilterType currentFilter = BanListGUI.FilterType.ALL;
        int currentPage = 1;
        /**
         * The detail view acts on this entry, which is set when a ban item is clicked or through
         * setSessionBan.
         */
        HistoryEntry currentBan = null;
    }
    
    public BanListGUIHandler(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players have sessions and views to handle.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        
        // Check if this is our ban list GUI
        BanListModule module = plugin.getBanListModule();
        // With the module missing or disabled, no click is intercepted, even on a matching title.
        if (module == null || !module.isEnabled()) {
            return;
        }
        
        BanListConfig config = module.getConfig();
        // Titles are compared with colour codes stripped on both sides, because the inventory was
        // created with the colourised configured title.
        String guiTitle = ColorUtils.stripColors(config.getGuiTitle());
        String detailTitle = ColorUtils.stripColors(config.getDetailGuiTitle());
        String strippedTitle = ColorUtils.stripColors(title);
        
        // Any other inventory is left alone and its event is not cancelled; for the two matching
        // views every click is cancelled, so items can't be moved.
        if (!strippedTitle.equals(guiTitle) && !strippedTitle.equals(detailTitle)) {
            return;
        }
        
        // Cancel the event
        event.setCancelled(true);
        
        // Handle based on which GUI is open
        if (strippedTitle.equals(guiTitle)) {
            handleBanListClick(event, player, module, config);
        } else if (strippedTitle.equals(detailTitle)) {
            handleDetailClick(event, player, module, config);
        }
    }
    
    /**
     * Handles clicks in the main ban list GUI.
     */
    private void handleBanListClick(InventoryClickEvent event, Player player, BanListModule module, BanListConfig config) {
        // Clicks in the player's own lower inventory are ignored, since their slot numbers would
        // otherwise collide with the list's slots.
        if (event.getClickedInventory() != event.getView().getTopInventory()) {
            return;
        }
        int slot = event.getSlot();
        ItemStack item = event.getCurrentItem();
        
        // Empty slots do nothing, which also covers clicks on unused button positions.
        if (item == null || item.getType().isAir()) {
            return;
        }
        
        BanListSession session = getOrCreateSession(player.getUniqueId());
        
        // Handle filter buttons
        if (slot == config.getFilterSlot("active_bans")) {
            session.currentFilter = BanListGUI.FilterType.ACTIVE;
            session.currentPage = 1;
            BanListGUI.openBanList(player, plugin, module, BanListGUI.FilterType.ACTIVE, 1);
            return;
        }
        
        if (slot == config.getFilterSlot("expired_bans")) {
            session.currentFilter = BanListGUI.FilterType.EXPIRED;
            session.currentPage = 1;
            BanListGUI.openBanList(player, plugin, module, BanListGUI.FilterType.EXPIRED, 1);
            return;
        }
        
        if (slot == config.getFilterSlot("all_bans")) {
            session.currentFilter = BanListGUI.FilterType.ALL;
            session.currentPage = 1;
            BanListGUI.openBanList(player, plugin, module, BanListGUI.FilterType.ALL, 1);
            return;
        }
        
        if (slot == config.getFilterSlot("player_bans")) {
            session.currentFilter = BanListGUI.FilterType.PLAYER_BANS;
            session.currentPage = 1;
            BanListGUI.openBanList(player, plugin, module, BanListGUI.FilterType.PLAYER_BANS, 1);
            return;
        }
        
        if (slot == config.getFilterSlot("ip_bans")) {
            session.currentFilter = BanListGUI.FilterType.IP_BANS;
            session.currentPage = 1;
            BanListGUI.openBanList(player, plugin, module, BanListGUI.FilterType.IP_BANS, 1);
            return;
        }
        
        // Handle navigation buttons
        if (slot == config.getNavigationSlot("previous_page")) {
            // The page never drops below 1.
            if (session.currentPage > 1) {
                session.currentPage--;
                BanListGUI.openBanList(player, plugin, module, session.currentFilter, session.currentPage);
            }
            return;
        }
        
        if (slot == config.getNavigationSlot("next_page")) {
            // The incremented page goes to openBanList, which clamps it to the last page when it
            // builds the inventory.
            session.currentPage++;
            BanListGUI.openBanList(player, plugin, module, session.currentFilter, session.currentPage);
            return;
        }
        
        if (slot == config.getNavigationSlot("close")) {
            player.closeInventory();
            return;
        }
        
        // Handle ban item click (slots below the items-per-page count hold ban items)
        if (slot < config.getItemsPerPage()) {
            // Get the ban entry from the current page
            HistoryRepository historyRepository = plugin.getDatabaseManager().getHistoryRepository();
            // The clicked entry is found by repeating the query and filter of openBanList and
            // indexing the result with the layout rule that slot n holds entry startIndex + n.
            historyRepository.getAllHistory().thenAccept(allHistory -> {
                List<HistoryEntry> bans = allHistory.stream()
                    .filter(entry -> {
                        String type = entry.getPunishmentType();
                        return "BAN".equals(type) || "IP_BAN".equals(type) || "IPBAN".equals(type);
                    })
                    .collect(Collectors.toList());
                
                // Apply filter
                List<HistoryEntry> filteredBans = BanListGUI.applyFilters(bans, session.currentFilter, plugin);
                
                // Calculate which ban was clicked based on slot and current page
                int itemsPerPage = config.getItemsPerPage();
                // Example: page 3 at 28 per page starts at index 56, so slot 4 selects entry 60.
                int startIndex = (session.currentPage - 1) * itemsPerPage;
                int endIndex = Math.min(startIndex + itemsPerPage, filteredBans.size());
                
                // A click beyond the last entry on a partly filled page selects nothing.
                if (slot >= 0 && (startIndex + slot) < endIndex && (startIndex + slot) < filteredBans.size()) {
                    HistoryEntry ban = filteredBans.get(startIndex + slot);
                    session.currentBan = ban;
                    
                    // Open detail GUI on main thread
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // The detail view is opened through the scheduler because this callback
                        // runs on whatever thread completes the repository query.
                        BanDetailGUI.openBanDetail(player, plugin, module, ban, session.currentFilter, session.currentPage);
                    });
                }
            });
        }
    }
    
    /**
     * Handles clicks in the ban detail GUI.
     */
    private void handleDetailClick(InventoryClickEvent event, Player player, BanListModule module, BanListConfig config) {
        int slot = event.getSlot();
        ItemStack item = event.getCurrentItem();
        
        if (item == null || item.getType().isAir()) {
            return;
        }
        
        BanListSession session = getOrCreateSession(player.getUniqueId());
        HistoryEntry ban = session.currentBan;
        
        // With no selected ban there is nothing to act on, so the view is closed.
        if (ban == null) {
            player.closeInventory();
            return;
        }
        
        // Handle action buttons
        if (slot == config.getActionSlot("unban")) {
            // Check permission
            if (!player.hasPermission("zenith.banlist.unban")) {
                // Permission is checked only for unbanning; back and close need none.
                player.sendMessage(config.getNoPermissionMessage());
                return;
            }
            
            // Unban the player
            plugin.getBanManager().unbanPlayerWithDiscordData(
                ban.getTargetName(),
                player,
                player.getName(),
                "Unbanned from ban list GUI",
                "{\"source\":\"banlist_gui\"}"
            ).thenAccept(success -> {
                // The ban manager gets the target name, the clicking player and a small JSON
                // source tag; because the result arrives asynchronously, messages and reopening
                // the list are scheduled back on the main thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (success) {
                        String message = config.getUnbanSuccessMessage()
                            .replace("{player_name}", ban.getTargetName());
                        player.sendMessage(ColorUtils.colorize(message));
                        
                        // Return to ban list
                        BanListGUI.openBanList(player, plugin, module, session.currentFilter, session.currentPage);
                    } else {
                        // On failure the detail view stays open and only a message is sent.
                        String message = config.getUnbanFailedMessage()
                            .replace("{player_name}", ban.getTargetName());
                        player.sendMessage(ColorUtils.colorize(message));
                    }
                });
            });
            return;
        }
        
        // Back reopens the list with the session's filter and page.
        if (slot == config.getActionSlot("back")) {
            // Return to ban list
            BanListGUI.openBanList(player, plugin, module, session.currentFilter, session.currentPage);
            return;
        }
        
        if (slot == config.getActionSlot("close")) {
            player.closeInventory();
            return;
        }
    }
    
    /**
     * Handles inventory close event by discarding the player's session.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getPlayer();
        // Closing any inventory discards the player's session, so a later click or setter starts a
        // fresh default one.
        playerSessions.remove(player.getUniqueId());
    }
    
    /**
     * Gets or creates a session for a player.
     */
    private BanListSession getOrCreateSession(UUID playerUuid) {
        // computeIfAbsent creates at most one session per player until close removes it.
        return playerSessions.computeIfAbsent(playerUuid, k -> new BanListSession());
    }
    
    /**
     * Sets the current ban for a player's session.
     */
    public void setSessionBan(UUID playerUuid, HistoryEntry ban) {
        // These setters let other code fill in a session around opening a view, and each one
        // creates the session if it is missing.
        BanListSession session = getOrCreateSession(playerUuid);
        session.currentBan = ban;
    }
    
    /**
     * Sets the current filter for a player's session.
     */
    public void setSessionFilter(UUID playerUuid, BanListGUI.FilterType filter) {
        BanListSession session = getOrCreateSession(playerUuid);
        // A null filter is stored as given, and applyFilters treats it as ALL.
        session.currentFilter = filter;
    }
    
    /**
     * Sets the current page for a player's session.
     */
    public void setSessionPage(UUID playerUuid, int page) {
        BanListSession session = getOrCreateSession(playerUuid);
        session.currentPage = page;
    }
}
