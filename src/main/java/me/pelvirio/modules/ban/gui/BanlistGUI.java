/*
 * Shows ban history entries to a staff player as a paged 54-slot chest inventory, with a filter by
 * active state, a case-ID search typed in chat, and unbanning by clicking an active entry. open
 * fetches all bans asynchronously, then on the main thread stores them for the viewer and calls
 * applyFilterAndOpen, which filters into viewerFiltered and hands one page to buildAndOpen for
 * rendering. All per-viewer state sits in concurrent maps keyed by player UUID. openInventories
 * marks the inventory this GUI last opened for each player, so the click handler skips every other
 * inventory. startChatSearch sets a waiting flag that the chat listener consumes, after which bans
 * are re-fetched and the filtered view reopens.
 */
package me.pelvirio.modules.ban.gui;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.DurationParser;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class BanlistGUI implements Listener {

    /**
     * Six rows of nine: slots 0 to 44 hold entries and the bottom row, slots 45 to 53, holds the
     * controls.
     */
    private static final int GUI_SIZE = 54;
    /**
     * Equal to the first control slot, so a top-area slot number is directly the offset within the
     * page.
     */
    private static final int ITEMS_PER_PAGE = 45;
    private static final int PREV_BUTTON_SLOT = 45;
    private static final int FILTER_BUTTON_SLOT = 46;
    private static final int SEARCH_BUTTON_SLOT = 48;
    private static final int INFO_SLOT = 49;
    private static final int CLOSE_BUTTON_SLOT = 50;
    private static final int NEXT_BUTTON_SLOT = 53;

    private final ZenithMod plugin;
    private final ZenithLogger logger;

    private enum FilterMode {
        ALL,
        ACTIVE_ONLY,
        INACTIVE_ONLY;

        /**
         * Cycles ALL to ACTIVE_ONLY to INACTIVE_ONLY and back to ALL by taking the next ordinal
         * modulo the number of constants.
         */
        public FilterMode next() {
            FilterMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        public String displayName() {
            return switch (this) {
                case ALL -> "&#FFFF55All Bans";
                case ACTIVE_ONLY -> "&#FF5555Active Bans Only";
                case INACTIVE_ONLY -> "&#55FF55Inactive Bans Only";
            };
        }
    }

    /**
     * Zero-based page index per viewer.
     */
    private final Map<UUID, Integer> viewerPages = new ConcurrentHashMap<>();
    /**
     * Unfiltered bans as last fetched for each viewer; also the source of the active and inactive
     * totals on the info item.
     */
    private final Map<UUID, List<HistoryEntry>> viewerBans = new ConcurrentHashMap<>();
    /**
     * The list the current page is cut from; click positions index into this list, not into the
     * unfiltered one.
     */
    private final Map<UUID, List<HistoryEntry>> viewerFiltered = new ConcurrentHashMap<>();
    /**
     * Removed on close, so clicks in unrelated inventories are not treated as GUI clicks.
     */
    private final Map<UUID, Inventory> openInventories = new ConcurrentHashMap<>();
    /**
     * Survives reopening because open only sets it when absent.
     */
    private final Map<UUID, FilterMode> viewerFilter = new ConcurrentHashMap<>();
    /**
     * Holds digits only, as cleaned by the chat handler; open clears it.
     */
    private final Map<UUID, String> viewerSearch = new ConcurrentHashMap<>();
    /**
     * True while the player's next chat message is to be read as a case-ID.
     */
    private final Map<UUID, Boolean> waitingForChatInput = new ConcurrentHashMap<>();

    public BanlistGUI(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        // Registers itself as a listener here, so every constructed instance receives click, close
        // and chat events.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player player) {
        player.sendMessage(color("&#AAAAAA&oLoading ban list..."));
        // The fetch completes as a future; its callback hops back with runTask because Bukkit
        // inventory calls belong on the main server thread.
        plugin.getDatabaseManager().getHistoryRepository().getAllBans()
            .thenAccept(bans -> {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    viewerBans.put(player.getUniqueId(), bans);
                    viewerPages.put(player.getUniqueId(), 0);
                    // putIfAbsent keeps the filter mode from an earlier session, while the page is
                    // reset to 0 and any search is dropped.
                    viewerFilter.putIfAbsent(player.getUniqueId(), FilterMode.ALL);
                    viewerSearch.remove(player.getUniqueId());
                    applyFilterAndOpen(player);
                });
            }).exceptionally(throwable -> {
                logger.error("Failed to load ban list", throwable);
                Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage("Failed to load the ban list."));
                return null;
            });
    }

    private void applyFilterAndOpen(Player player) {
        UUID uuid = player.getUniqueId();
        List<HistoryEntry> all = viewerBans.getOrDefault(uuid, List.of());
        FilterMode mode = viewerFilter.getOrDefault(uuid, FilterMode.ALL);
        String search = viewerSearch.get(uuid);

        // The search is a substring test on the decimal case ID, so a search of 12 matches cases
        // 12, 112 and 1203.
        List<HistoryEntry> filtered = all.stream()
            .filter(e -> {
                boolean passesFilter = switch (mode) {
                    case ALL -> true;
                    case ACTIVE_ONLY -> e.isActive();
                    case INACTIVE_ONLY -> !e.isActive();
                };

                boolean passesSearch = search == null || search.isBlank() ||
                    String.valueOf(e.getCaseId()).contains(search.trim());

                return passesFilter && passesSearch;
            })
            .collect(Collectors.toList());

        viewerFiltered.put(uuid, filtered);
        // Reset to the first page because the old page may lie past the end of the newly filtered
        // list.
        viewerPages.put(uuid, 0);
        buildAndOpen(player, filtered, 0);
    }

    private void buildAndOpen(Player player, List<HistoryEntry> entries, int page) {
        UUID uuid = player.getUniqueId();
        FilterMode mode = viewerFilter.getOrDefault(uuid, FilterMode.ALL);
        String search = viewerSearch.get(uuid);

        // With search 42, the page 2 of 3 title reads "Ban List (2/3) [#42]".
        String titleSuffix = (search != null && !search.isBlank()) ? " &#FFFF55[#" + search + "]" : "";
        Component title = color(
                "&#FF5555&lBan List &#AAAAAA(" + (page + 1) + "/" + totalPages(entries) + ")" + titleSuffix);

        Inventory inv = Bukkit.createInventory(null, GUI_SIZE, title);

        ItemStack filler = buildFiller();
        // The whole bottom row is filled first; buttons placed afterwards overwrite their own
        // slots.
        for (int i = PREV_BUTTON_SLOT; i < GUI_SIZE; i++) {
            inv.setItem(i, filler);
        }

        // Page 2 starts at index 90 and shows entries 90 to 134, stopping early when the list runs
        // out.
        int startIndex = page * ITEMS_PER_PAGE;
        for (int slot = 0; slot < ITEMS_PER_PAGE; slot++) {
            int idx = startIndex + slot;
            if (idx >= entries.size())
                break;
            inv.setItem(slot, buildBanItem(entries.get(idx)));
        }

        if (page > 0) {
            inv.setItem(PREV_BUTTON_SLOT, buildSimpleButton(Material.ARROW, "&#55FF55&l← Previous Page"));
        }
        // Shown only if entries remain past this page: with 90 entries, page 1 gives 2 * 45 = 90,
        // which is not below 90, so no next button.
        if ((page + 1) * ITEMS_PER_PAGE < entries.size()) {
            inv.setItem(NEXT_BUTTON_SLOT, buildSimpleButton(Material.ARROW, "&#55FF55&lNext Page →"));
        }

        inv.setItem(FILTER_BUTTON_SLOT, buildFilterButton(mode));
        inv.setItem(SEARCH_BUTTON_SLOT, buildSearchButton(search));

        // Active and inactive counts cover all fetched bans, while the "Showing" figure is the
        // filtered list size.
        long activeCnt = viewerBans.getOrDefault(uuid, List.of()).stream().filter(HistoryEntry::isActive).count();
        long inactiveCnt = viewerBans.getOrDefault(uuid, List.of()).size() - activeCnt;
        inv.setItem(INFO_SLOT, buildInfoItem((int) activeCnt, (int) inactiveCnt, entries.size()));
        inv.setItem(CLOSE_BUTTON_SLOT, buildSimpleButton(Material.BARRIER, "&#FF5555&lClose"));

        // Stored before openInventory: opening closes the previous GUI inventory, and that close
        // event then no longer matches the tracked entry, so onInventoryClose leaves the new one
        // in place.
        openInventories.put(uuid, inv);
        player.openInventory(inv);
    }

    private ItemStack buildBanItem(HistoryEntry entry) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();

        // The target UUID sets the skull owner so the head shows that player's skin.
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(entry.getTargetUuid());
        meta.setOwningPlayer(offlinePlayer);

        boolean active = entry.isActive();
        // Both the IP_BAN and IPBAN type strings are shown as an IP ban.
        boolean isIpBan = "IP_BAN".equals(entry.getPunishmentType()) || "IPBAN".equals(entry.getPunishmentType());
        String timeLeft = getTimeLeft(entry);

        String nameColor = active ? "&#FF5555" : "&#55FF55";
        String statusLabel = active ? "&#FF5555● Banned" : "&#55FF55● Unbanned / Expired";

        meta.displayName(color(nameColor + "&l" + entry.getTargetName()));

        List<Component> lore = new ArrayList<>();
        lore.add(color("&#AAAAAA&m                    "));
        lore.add(color("&#AAAAAAStatus: " + statusLabel));
        lore.add(color("&#FFAAAAReason: &#FFFFFF" + entry.getReason()));
        lore.add(color("&#FFAAAAType: " + (isIpBan ? "&#FF5555IP-Ban" : "&#FFAA55Ban")));
        lore.add(color("&#FFAAAARemaining: &#FFFFFF" + timeLeft));
        lore.add(color("&#FFAAAABanned by: &#FFFFFF" + entry.getStaffName()));
        lore.add(color("&#FFAAAACase-ID: &#FFFFFF#" + entry.getCaseId()));
        lore.add(color("&#AAAAAA&m                    "));

        // The last lore line matches the click handler, which unbans only active entries.
        if (active) {
            lore.add(color("&#FF5555&lClick to Unban"));
        } else {
            lore.add(color("&#AAAAAA&oThis player is no longer banned"));
        }

        meta.lore(lore);
        skull.setItemMeta(meta);
        return skull;
    }

    private ItemStack buildFilterButton(FilterMode mode) {
        ItemStack item = new ItemStack(Material.HOPPER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(color("&#FFFF55&lFilter"));
        meta.lore(List.of(
                color("&#AAAAAAActive: " + mode.displayName()),
                color("&#AAAAAA"),
                color("&#FFFFFFClick to switch")));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildSearchButton(String currentSearch) {
        ItemStack item = new ItemStack(Material.SPYGLASS);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(color("&#55FFFF&lSearch by Case-ID"));

        List<Component> lore = new ArrayList<>();
        // Lore matches the click handler: left-click starts a new chat search, right-click clears
        // the current one.
        if (currentSearch != null && !currentSearch.isBlank()) {
            lore.add(color("&#AAAAAAActive search: &#FFFF55#" + currentSearch));
            lore.add(color("&#FFFFFFLeft-click to change"));
            lore.add(color("&#FF5555Right-click to reset"));
        } else {
            lore.add(color("&#AAAAAAClick to search by Case-ID"));
            lore.add(color("&#AAAAAAType the Case-ID in chat"));
        }

        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildSimpleButton(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(color(name));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildInfoItem(int active, int inactive, int shown) {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(color("&#FFFF55&lBan List"));
        meta.lore(List.of(
                color("&#FF5555Active Bans: &#FFFFFF" + active),
                color("&#55FF55Inactive Bans: &#FFFFFF" + inactive),
                color("&#AAAAAAShowing: &#FFFFFF" + shown)));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack buildFiller() {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        // An empty name hides the default item name on hover.
        meta.displayName(Component.empty());
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player))
            return;
        UUID uuid = player.getUniqueId();

        Inventory tracked = openInventories.get(uuid);
        // Only the inventory this GUI last opened for this player is handled; other inventories
        // keep their normal behavior.
        if (tracked == null || !tracked.equals(event.getInventory()))
            return;

        // Cancelled before the slot check, so clicks on the player's own inventory below are
        // blocked too, and items cannot be moved in or out while the GUI is open.
        event.setCancelled(true);

        int slot = event.getRawSlot();
        // Raw slots 54 and above belong to the player's inventory in this view and trigger
        // nothing.
        if (slot < 0 || slot >= GUI_SIZE)
            return;

        List<HistoryEntry> filtered = viewerFiltered.getOrDefault(uuid, List.of());
        int page = viewerPages.getOrDefault(uuid, 0);

        // Paging acts only when its button is shown; a click on the filler in slot 45 on page 0
        // falls through and matches nothing, since the entry check below needs a slot under 45.
        if (slot == PREV_BUTTON_SLOT && page > 0) {
            viewerPages.put(uuid, page - 1);
            buildAndOpen(player, filtered, page - 1);
            return;
        }

        if (slot == NEXT_BUTTON_SLOT && (page + 1) * ITEMS_PER_PAGE < filtered.size()) {
            viewerPages.put(uuid, page + 1);
            buildAndOpen(player, filtered, page + 1);
            return;
        }

        if (slot == FILTER_BUTTON_SLOT) {
            // Advancing the mode re-filters the stored bans and resets to page 0 without fetching
            // again.
            viewerFilter.put(uuid, viewerFilter.getOrDefault(uuid, FilterMode.ALL).next());
            applyFilterAndOpen(player);
            return;
        }

        if (slot == SEARCH_BUTTON_SLOT) {
            // Right-click clears the search; any other click type starts chat input.
            if (event.isRightClick()) {
                viewerSearch.remove(uuid);
                applyFilterAndOpen(player);
            } else {
                startChatSearch(player);
            }
            return;
        }

        if (slot == CLOSE_BUTTON_SLOT) {
            player.closeInventory();
            return;
        }

        // Page 1, slot 3 gives index 45 + 3 = 48 in the filtered list.
        int banIndex = (page * ITEMS_PER_PAGE) + slot;
        if (slot < ITEMS_PER_PAGE && banIndex < filtered.size()) {
            HistoryEntry entry = filtered.get(banIndex);
            if (entry.isActive()) {
                handleUnban(player, entry);
            } else {
                player.sendMessage(color("&#FFAA55This player is already unbanned!"));
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player))
            return;
        UUID uuid = player.getUniqueId();
        Inventory tracked = openInventories.get(uuid);
        // The entry is removed only when the closed inventory is the tracked one, so closing an
        // older view does not clear a newer one.
        if (tracked != null && tracked.equals(event.getInventory())) {
            openInventories.remove(uuid);
        }
    }

    private void startChatSearch(Player player) {
        UUID uuid = player.getUniqueId();
        // Closed first so the player can type in chat; the flag set next makes their following
        // message count as the search.
        player.closeInventory();
        waitingForChatInput.put(uuid, true);
        player.sendMessage(color("&#55FFFF&lCase-ID Search"));
        player.sendMessage(color("&#AAAAAAType the Case-ID or &#FF5555cancel&#AAAAAA to abort:"));
    }

    /**
     * LOWEST priority runs this before higher-priority chat handlers. The event arrives off the
     * main thread, so all GUI work below is scheduled with runTask.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (!waitingForChatInput.getOrDefault(uuid, false))
            return;

        event.setCancelled(true);
        // Cancelled, with its viewer set emptied, so the typed case-ID is not broadcast as a chat
        // message.
        event.viewers().clear();
        // Cleared straight away so only one message is taken as input.
        waitingForChatInput.remove(uuid);

        String input = PlainTextComponentSerializer.plainText()
                .serialize(event.message()).trim();

        if (input.equalsIgnoreCase("cancel")) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(color("&#AAAAAA&oSearch cancelled."));
                // With no stored bans there is nothing to filter, so a full open fetches them.
                if (viewerBans.containsKey(uuid))
                    applyFilterAndOpen(player);
                else
                    open(player);
            });
            return;
        }

        // Every non-digit is removed, so "#12a3" becomes "123".
        String cleanQuery = input.replaceAll("[^0-9]", "").trim();
        // Input that contained no digits at all ends up empty here.
        if (cleanQuery.isBlank()) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(color("&#FF5555Invalid Case-ID! Please enter numbers only."));
                applyFilterAndOpen(player);
            });
            return;
        }

        // Stored before the fetch; the callback calls applyFilterAndOpen rather than open, because
        // open would clear the search.
        viewerSearch.put(uuid, cleanQuery);
        Bukkit.getScheduler().runTask(plugin, () -> {
            player.sendMessage(color("&#AAAAAA&oSearching for Case-ID &#FFFF55#" + cleanQuery + "&#AAAAAA..."));
            // Bans are fetched again so the search runs against current data.
            plugin.getDatabaseManager().getHistoryRepository().getAllBans()
                .thenAccept(bans -> Bukkit.getScheduler().runTask(plugin, () -> {
                    viewerBans.put(uuid, bans);
                    applyFilterAndOpen(player);
                }));
        });
    }

    private void handleUnban(Player staff, HistoryEntry entry) {
        staff.sendMessage(color("&#FFAA55Unbanning &#FFFFFF" + entry.getTargetName() + "&#FFAA55..."));
        staff.closeInventory();

        // The ban manager is called with the target name; its boolean result decides the message
        // sent back.
        plugin.getBanManager().unbanPlayerWithDiscordData(
                entry.getTargetName(),
                staff,
                staff.getName(),
                "Unbanned via BanlistGUI",
                "{\"action\":\"unban\",\"source\":\"banlist_gui\"}").thenAccept(success -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (success) {
                            staff.sendMessage(color("&#55FF55&l✔ &#FFFFFF" + entry.getTargetName()
                                    + " &#55FF55has been successfully unbanned!"));
                            // open fetches again and resets page and search, so the unbanned entry
                            // shows its new state.
                            open(staff); // Re-open updated GUI
                        } else {
                            staff.sendMessage(color("&#FF5555&l✘ &#FFFFFFFailed to unban &#FF5555"
                                    + entry.getTargetName() + "&#FFFFFF!"));
                        }
                    });
                });
    }

    private String getTimeLeft(HistoryEntry entry) {
        try {
            if (!entry.isActive())
                return "Unbanned / Expired";

            String additionalData = entry.getAdditionalData();
            // The expiry is read from the text after the "expiry_time": key up to the next comma
            // or closing brace; a value of 5000 yields 5000.
            if (additionalData != null && additionalData.contains("\"expiry_time\":")) {
                String expiryStr = additionalData.split("\"expiry_time\":")[1].split("[,}]")[0].trim();
                long expiryTime = Long.parseLong(expiryStr);

                // An expiry of zero means a permanent ban.
                if (expiryTime == 0)
                    return "Permanent";

                long remaining = expiryTime - System.currentTimeMillis();
                if (remaining <= 0)
                    return "Expired";

                // The remaining time is in milliseconds and is divided by 1000 before formatting.
                return DurationParser.formatDuration(remaining / 1000);
            }

            // With no expiry in the additional data, the stored duration is used, and both 0 and
            // -1 mean permanent.
            long duration = entry.getDuration();
            if (duration == 0 || duration == -1)
                return "Permanent";
            return DurationParser.formatDuration(duration);
        } catch (Exception e) {
            return "Unknown";
        }
    }

    private int totalPages(List<HistoryEntry> entries) {
        // Rounds up and never returns less than 1: 0 entries gives 1 page, 45 gives 1 and 46 gives
        // 2.
        return Math.max(1, (int) Math.ceil((double) entries.size() / ITEMS_PER_PAGE));
    }

    /**
     * Runs the text through ColorUtils.colorize, then parses it as legacy section-coded text into
     * a component.
     */
    private Component color(String text) {
        return LegacyComponentSerializer.legacySection()
                .deserialize(ColorUtils.colorize(text));
    }
}
