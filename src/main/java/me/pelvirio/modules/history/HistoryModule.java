/*
 * Shows a named player's punishment history to a requesting player as a paged chat listing with
 * clickable page buttons and optional hover details. A request first looks the target up by name,
 * then loads that player's history by UUID, checks the page number, and sends a header, the page's
 * entries with optional separators, a navigation line, a footer and optional blank spacer lines.
 * All text comes from templates in HistoryConfig, and placeholders such as {player}, {type} and
 * {duration} are filled in by plain string replacement. Durations count down from each entry's
 * timestamp against the current clock.
 */
package me.pelvirio.modules.history;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

/**
 * History Module for Zenith
 * Manages player punishment history viewing functionality
 */
public class HistoryModule {
    
    /**
     * Kept so the module can hand it on; the config and both repositories below are built from it.
     */
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final HistoryConfig config;
    private final HistoryRepository historyRepository;
    private final PlayerRepository playerRepository;
    
    /**
     * Each module instance builds its own config and repositories, while the logger is the shared
     * singleton.
     */
    public HistoryModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.config = new HistoryConfig(plugin);
        this.historyRepository = new HistoryRepository(plugin);
        this.playerRepository = new PlayerRepository(plugin);
    }
    
    /**
     * Initialize the history module
     */
    public void initialize() {
        // Only logs whether the module is on. Any exception thrown while reading the config is
        // caught and logged, so startup carries on.
        try {
            if (config.isEnabled()) {
                this.logger.info("History module initialized successfully");
            } else {
                this.logger.info("History module disabled");
            }
            
        } catch (Exception e) {
            this.logger.error("Failed to initialize history module", e);
        }
    }
    
    /**
     * Get history configuration
     */
    public HistoryConfig getConfig() {
        return this.config;
    }

    
    /**
     * Check if module is enabled
     */
    public boolean isEnabled() {
        // The field is final and set in the constructor, so the null check only matters if the
        // field is read before construction finishes.
        return this.config != null && this.config.isEnabled();
    }
    
    /**
     * Reload module configuration
     */
    public void reload() {
        try {
            if (this.config != null) {
                // showHistory and its helpers call the config getters on every request and never
                // cache them, so values changed by a reload are used from the next request on.
                this.config.loadConfig();
                this.logger.info("History module configuration reloaded");
            }
        } catch (Exception e) {
            this.logger.error("Failed to reload history module configuration", e);
        }
    }
    
    /**
     * Show player's punishment history
     */
    public void showHistory(Player sender, String targetPlayerName, int page) {
        // Checked before any repository call so that a disabled module never starts a lookup.
        if (!this.config.isEnabled()) {
            sender.sendMessage(ColorUtils.colorize("&#FF0000History module is disabled!"));
            return;
        }
        
        // Find target player
        this.playerRepository.getPlayerByName(targetPlayerName).thenCompose(playerData -> {
            // A null result means no stored player has this name. A completed null future keeps
            // the chain going without a history query, so the final exceptionally handler still
            // covers both steps.
            if (playerData == null) {
                String message = this.config.getPlayerNotFoundMessage().replace("{player}", targetPlayerName);
                sender.sendMessage(ColorUtils.colorize(message));
                return CompletableFuture.completedFuture(null);
            }
            
            // Get history entries
            return this.historyRepository.getPlayerHistory(playerData.getUuid()).thenAccept(historyEntries -> {
                this.logger.debug("History entries found: " + (historyEntries != null ? historyEntries.size() : "null"));
                
                // The entry list is treated as empty whether it is null or has no entries, and
                // that check comes before paging, so totalPages below is at least 1 whenever
                // entries-per-page is positive.
                if (historyEntries == null || historyEntries.isEmpty()) {
                    String message = this.config.getNoHistoryMessage().replace("{player}", targetPlayerName);
                    sender.sendMessage(ColorUtils.colorize(message));
                    return;
                }
                
                // Debug: Log first entry details
                if (!historyEntries.isEmpty()) {
                    HistoryEntry firstEntry = historyEntries.get(0);
                    this.logger.debug("First entry - Case ID: " + firstEntry.getCaseId() + 
                        ", Type: " + firstEntry.getPunishmentType() + 
                        ", Reason: " + firstEntry.getReason());
                }
                
                // Calculate pagination
                int totalPages = (int) Math.ceil((double) historyEntries.size() / this.config.getEntriesPerPage());
                
                // Page numbers start at 1. For example, 23 entries with 10 per page give ceil(2.3)
                // = 3 pages, so page 0 or page 4 gets the invalid-page message with {max_pages}
                // set to 3.
                if (page < 1 || page > totalPages) {
                    String message = this.config.getInvalidPageMessage().replace("{max_pages}", String.valueOf(totalPages));
                    sender.sendMessage(ColorUtils.colorize(message));
                    return;
                }
                
                // Get entries for current page
                int startIndex = (page - 1) * this.config.getEntriesPerPage();
                int endIndex = Math.min(startIndex + this.config.getEntriesPerPage(), historyEntries.size());
                // subList is a view of the loaded list, not a copy. It is only read here while the
                // callback runs.
                List<HistoryEntry> pageEntries = historyEntries.subList(startIndex, endIndex);
                
                // Send header with spacing
                if (this.config.isAboveHeaderSpacing()) {
                    sender.sendMessage("");
                }
                this.sendHeader(sender, targetPlayerName, page, totalPages);
                
                // Send entries with separators
                for (int i = 0; i < pageEntries.size(); i++) {
                    HistoryEntry entry = pageEntries.get(i);
                    // Skipped entries do not stop the page, so a page can show fewer lines than
                    // entries-per-page.
                    if (entry == null) {
                        this.logger.warning("Null history entry found at index " + i);
                        continue;
                    }
                    
                    // Validate entry data
                    if (entry.getCaseId() <= 0 || entry.getPunishmentType() == null || entry.getReason() == null) {
                        this.logger.warning("Invalid history entry found - Case ID: " + entry.getCaseId() + 
                            ", Type: " + entry.getPunishmentType() + ", Reason: " + entry.getReason());
                        continue;
                    }
                    
                    this.sendHistoryEntry(sender, entry);
                    
                    // Add separator between entries if configured
                    if (i < pageEntries.size() - 1 && this.config.isSeparatorsEnabled()) {
                        this.sendSeparators(sender);
                    }
                }
                // Navigation and footer are sent even when every entry on the page was skipped.
                this.sendNavigation(sender, targetPlayerName, page, totalPages);
                this.sendFooter(sender, targetPlayerName);
                
                // Add spacing below footer
                if (this.config.isBelowFooterSpacing()) {
                    sender.sendMessage("");
                }
            });
            
        }).exceptionally(throwable -> {
            this.logger.error("Error showing history for player: " + targetPlayerName, throwable);
            sender.sendMessage(ColorUtils.colorize("&#FF0000An error occurred while loading history!"));
            return null;
        });
    }
    
    /**
     * Send header message
     */
    private void sendHeader(Player sender, String targetPlayerName, int currentPage, int totalPages) {
        // Replaces {player}, {current_page} and {total_pages}. Page numbers are 1-based, matching
        // what showHistory checked.
        String message = this.config.getHeaderMessage()
            .replace("{player}", targetPlayerName)
            .replace("{current_page}", String.valueOf(currentPage))
            .replace("{total_pages}", String.valueOf(totalPages));
        sender.sendMessage(ColorUtils.colorize(message));
    }
    
    /**
     * Send history entry
     */
    private void sendHistoryEntry(Player sender, HistoryEntry entry) {
        String message = this.formatEntryMessage(entry);
        
        // With hover on, the colorized string is parsed by the section-sign legacy serializer into
        // a Component, so that the hover event can be attached. Without hover, the same colorized
        // string is sent as plain text.
        if (this.config.isHoverEnabled()) {
            Component hoverComponent = createHoverComponent(entry);
            Component messageComponent = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(message))
                .hoverEvent(HoverEvent.showText(hoverComponent));
            sender.sendMessage(messageComponent);
        } else {
            sender.sendMessage(ColorUtils.colorize(message));
        }
    }
    
    /**
     * Format entry message
     */
    private String formatEntryMessage(HistoryEntry entry) {
        // The template is fetched on every call. Each replace returns a new string and the
        // template is left unchanged.
        String message = this.config.getEntryMessageFormat();
        
        // Debug: Log entry details
        this.logger.debug("Formatting entry - Case ID: " + entry.getCaseId() + 
            ", Type: " + entry.getPunishmentType() + 
            ", Reason: " + entry.getReason() + 
            ", Staff: " + entry.getStaffName());
        
        // Validate entry data
        if (entry.getCaseId() <= 0) {
            this.logger.warning("Invalid case ID: " + entry.getCaseId());
            return "&#FF0000[ERROR] Invalid case ID";
        }
        
        if (entry.getPunishmentType() == null || entry.getPunishmentType().isEmpty()) {
            this.logger.warning("Invalid punishment type: " + entry.getPunishmentType());
            return "&#FF0000[ERROR] Invalid punishment type";
        }
        
        if (entry.getReason() == null || entry.getReason().isEmpty()) {
            this.logger.warning("Invalid reason: " + entry.getReason());
            return "&#FF0000[ERROR] Invalid reason";
        }
        
        // Replace placeholders
        message = message.replace("{case_id}", String.valueOf(entry.getCaseId()));
        // The type is turned into its configured, possibly coloured, display name before being
        // inserted.
        message = message.replace("{type}", this.getTypeDisplayName(entry.getPunishmentType()));
        message = message.replace("{reason}", entry.getReason() != null ? entry.getReason() : "Unknown");
        message = message.replace("{staff}", entry.getStaffName() != null ? entry.getStaffName() : "Unknown");
        message = message.replace("{date}", this.formatDate(entry.getTimestamp()));
        message = message.replace("{duration}", this.formatDuration(entry));
        // Shows whether the entry's stored flag is active. formatDuration works this out
        // separately from the clock, so the two placeholders come from different sources.
        message = message.replace("{active}", entry.isActive() ? this.config.getActiveText() : this.config.getExpiredText());
        
        this.logger.debug("Final formatted message: " + message);
        return message;
    }
    
    /**
     * Create hover component
     */
    private Component createHoverComponent(HistoryEntry entry) {
        // Uses the same placeholders as the entry line plus {ip}, which only the hover text fills
        // in.
        List<String> hoverText = this.config.getHoverText();
        StringBuilder hoverContent = new StringBuilder();
        
        for (int i = 0; i < hoverText.size(); i++) {
            String line = hoverText.get(i);
            line = line.replace("{case_id}", String.valueOf(entry.getCaseId()));
            line = line.replace("{type}", this.getTypeDisplayName(entry.getPunishmentType()));
            line = line.replace("{reason}", entry.getReason());
            line = line.replace("{staff}", entry.getStaffName() != null ? entry.getStaffName() : "Unknown");
            line = line.replace("{date}", this.formatDate(entry.getTimestamp()));
            line = line.replace("{duration}", this.formatDuration(entry));
            line = line.replace("{active}", entry.isActive() ? this.config.getActiveText() : this.config.getExpiredText());
            line = line.replace("{ip}", entry.getTargetIp() != null ? entry.getTargetIp() : "Unknown");
            
            hoverContent.append(line);
            
            // Add new line if not the last line
            if (i < hoverText.size() - 1) {
                hoverContent.append("\n");
            }
        }
        
        // Colorized first and then parsed with the section-sign serializer, the same way the entry
        // line is built.
        return LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(hoverContent.toString()));
    }
    
    /**
     * Send separators
     */
    private void sendSeparators(Player sender) {
        List<String> separatorLines = this.config.getSeparatorLines();
        for (String line : separatorLines) {
            // Handle empty lines (just send empty string to create blank line)
            if (line.isEmpty()) {
                sender.sendMessage("");
            } else {
                // Process non-empty lines with color codes
                sender.sendMessage(ColorUtils.colorize(line));
            }
        }
    }
    
    /**
     * Send navigation buttons
     */
    private void sendNavigation(Player sender, String targetPlayerName, int currentPage, int totalPages) {
        // Built up as one Component so that the previous button, page separator and next button
        // all appear on a single chat line.
        Component navigation = Component.empty();
        
        // Previous button
        if (currentPage > 1) {
            String prevText = this.config.getPreviousPageText();
            // Clicking runs /history with the target name and the previous page number. The yellow
            // hover hint names that page.
            Component prevButton = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(prevText))
                .clickEvent(ClickEvent.runCommand("/history " + targetPlayerName + " " + (currentPage - 1)))
                .hoverEvent(HoverEvent.showText(Component.text("Click to go to page " + (currentPage - 1)).color(NamedTextColor.YELLOW)));
            navigation = navigation.append(prevButton);
        } else {
            String noPrevText = this.config.getNoPreviousText();
            Component noPrevButton = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(noPrevText));
            navigation = navigation.append(noPrevButton);
        }
        
        // Page separator
        String separatorText = this.config.getPageSeparatorText();
        Component separator = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(separatorText));
        navigation = navigation.append(separator);
        
        // Next button
        if (currentPage < totalPages) {
            String nextText = this.config.getNextPageText();
            Component nextButton = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(nextText))
                .clickEvent(ClickEvent.runCommand("/history " + targetPlayerName + " " + (currentPage + 1)))
                .hoverEvent(HoverEvent.showText(Component.text("Click to go to page " + (currentPage + 1)).color(NamedTextColor.YELLOW)));
            navigation = navigation.append(nextButton);
        } else {
            String noNextText = this.config.getNoNextText();
            Component noNextButton = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(noNextText));
            navigation = navigation.append(noNextButton);
        }
        
        sender.sendMessage(navigation);
    }
    
    /**
     * Send footer message
     */
    private void sendFooter(Player sender, String targetPlayerName) {
        // Only {player} is replaced here. The footer has no page placeholders.
        String message = this.config.getFooterMessage().replace("{player}", targetPlayerName);
        sender.sendMessage(ColorUtils.colorize(message));
    }
    
    /**
     * Get type display name with color
     */
    private String getTypeDisplayName(String type) {
        // Looks up by the raw stored type string, so the lookup succeeds only if the configured
        // key matches it exactly, including case. A type with no display name is shown as it is
        // stored, uncoloured.
        String displayName = this.config.getTypeDisplayNames().get(type);
        if (displayName == null) {
            return type;
        }
        
        String color = this.config.getTypeColors().get(type);
        if (color == null) {
            return displayName;
        }
        
        // The colour text is put before the name and then goes through colorize with the rest of
        // the line. For example, colour "&c" and name "Ban" give "&cBan".
        return color + displayName;
    }
    
    /**
     * Format duration for display
     */
    private String formatDuration(HistoryEntry entry) {
        // A duration of -1 or 0 (what a permanent /ban stores) means permanent. Any other value is
        // in seconds and is added to the entry timestamp, taken from epoch milliseconds to seconds.
        if (entry.getDuration() <= 0) {
            // Permanent punishment
            return this.config.getPermanentText();
        } else {
            // Check if punishment is still active
            long currentTime = Instant.now().getEpochSecond();
            // For example, a timestamp of 1000000 ms with a duration of 3600 ends at second 4600. At
            // second 2000 that leaves 2600 seconds, shown as "43m 20s".
            long endTime = entry.getTimestamp() / 1000 + entry.getDuration();
            
            // If the current second equals the end second, the punishment is not yet treated as
            // expired. It shows as "0s" remaining.
            if (currentTime > endTime) {
                return this.config.getExpiredText();
            } else {
                // Calculate remaining time
                long remainingSeconds = endTime - currentTime;
                String duration = formatTime(remainingSeconds);
                // The formatted remaining time is inserted into the configured duration template
                // at {duration}.
                return this.config.getDurationFormat().replace("{duration}", duration);
            }
        }
    }
    
    /**
     * Format time in seconds to readable format
     */
    private String formatTime(long seconds) {
        // Only the two largest units are shown, and smaller parts are dropped rather than rounded.
        // For example, 3599 gives "59m 59s", 5400 gives "1h 30m" and 90061 gives "1d 1h".
        if (seconds < 60) {
            return seconds + "s";
        } else if (seconds < 3600) {
            long minutes = seconds / 60;
            long remainingSeconds = seconds % 60;
            return minutes + "m " + remainingSeconds + "s";
        } else if (seconds < 86400) {
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            return hours + "h " + minutes + "m";
        } else {
            long days = seconds / 86400;
            long hours = (seconds % 86400) / 3600;
            return days + "d " + hours + "h";
        }
    }
    
    /**
     * Format date for display
     */
    private String formatDate(long timestamp) {
        // The stored timestamp is read as epoch milliseconds, the same unit formatDuration divides
        // by 1000, and the pattern and zone come from the configured formatter.
        return this.config.getDateFormatter().format(java.time.Instant.ofEpochMilli(timestamp));
    }
}
