/*
 * Decides at pre-login whether a connecting player may join. It checks first for an IP ban on the
 * connecting address, then for a ban on the player's own record. Each check finds a history case
 * and parses an expiry from the case's additional data. A ban that has run out is lifted by
 * clearing the stored flag and deactivating the case, and a ban issued on another server is let
 * through when network-wide enforcement is off. A ban still in force ends in event.disallow with a
 * disconnect screen built from configured lines and placeholders, or a generic screen when the
 * case data cannot be read.
 */
package me.pelvirio.events;

import java.util.List;
import java.util.UUID;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Holds only final references set in the constructor and no per-login state, so one instance
 * serves every concurrent pre-login callback.
 */
public class AsyncPlayerPreLoginHandler implements Listener {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Reads go through this instance, built here from the plugin: the IP-ban flag, the player
     * record and the fallback case for an IP. Clearing flags after expiry goes through the
     * database manager's player repository instead.
     */
    private final PlayerRepository playerRepository;

    public AsyncPlayerPreLoginHandler(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.playerRepository = new PlayerRepository(plugin);
    }

    /**
     * Bukkit fires this event off the main server thread, which is why the checks below can block
     * on database futures with get() without stalling the server tick.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        // An earlier listener may already have refused the login; returning keeps its result and
        // message rather than overwriting them with a ban screen.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }

        UUID uuid = event.getUniqueId();
        String playerName = event.getName();
        String playerIp = event.getAddress().getHostAddress();

        // With no usable address string, neither the IP-ban check nor the player-ban check runs,
        // so the player is let in.
        if (playerIp == null || playerIp.isEmpty()) {
            logger.warning("Could not determine IP address for player: " + playerName);
            return;
        }

        // With no ban module, or one that is disabled, no ban of either kind is enforced.
        if (plugin.getBanModule() == null || !plugin.getBanModule().isEnabled()) {
            return;
        }

        try {
            // Blocks until the repository answers. An exception here lands in the outer catch,
            // which only logs, so the event stays allowed.
            boolean isIpBanned = playerRepository.isIpBanned(playerIp).get();
            
            if (isIpBanned) {
                // Check if IP ban has expired before kicking
                try {
                    // A value of zero or less means no active case exists for this IP.
                    // The newest active IP ban case kept for this address; the row's case only when none is.
                    int caseId = plugin.getDatabaseManager().getHistoryRepository().getHistoryByIp(playerIp).get().stream()
                            .filter(h -> h.isActive() && ("IP_BAN".equals(h.getPunishmentType()) || "IPBAN".equals(h.getPunishmentType())))
                            .mapToInt(HistoryEntry::getCaseId).findFirst().orElse(-1);
                    // A history search that yields -1 falls back to the case the player repository
                    // records for this IP. A result still zero or below goes to the cleanup
                    // branch.
                    if (caseId <= 0) caseId = playerRepository.getActiveCaseIdForIp(playerIp).get();
                    if (caseId <= 0) {
                        // No active ban found, but IP is marked as banned in database
                        // This indicates a database inconsistency - clean up the ip_banned flag
                        logger.info("No active IP ban case found for IP " + playerIp + " but ip_banned=true in players table - removing ban status");
                        plugin.getDatabaseManager().getPlayerRepository().setIpBanned(uuid, false, null);
                        return; // Allow connection
                    }
                    
                    if (caseId > 0) {
                        // Blocks for the case row. A null row, or one no longer active, takes the
                        // else branch, which clears the flag and lets the player in.
                        HistoryEntry historyEntry = plugin.getDatabaseManager().getHistoryRepository().getHistoryEntryByCaseId(caseId).get();
                        if (historyEntry != null && historyEntry.isActive()) {
                            // Check if the IP ban has expired
                            if (historyEntry.getDuration() > 0) {
                                // Only timed bans, with a duration above zero, are checked for
                                // expiry. Zero is treated as permanent here and on the disconnect
                                // screen.
                                String additionalData = historyEntry.getAdditionalData();
                                if (additionalData != null && additionalData.contains("\"expiry_time\"")) {
                                    try {
                                        // The offset 14 is the length of the quoted key plus its
                                        // colon. For {"expiry_time":5000,"x":1} the slice starts
                                        // at the value and reads 5000,"x":1}.
                                        String expiryStr = additionalData.substring(additionalData.indexOf("\"expiry_time\":") + 14);
                                        // The value ends at the next comma. When expiry_time is
                                        // the last key there is no comma, so it ends at the
                                        // closing brace: 5000} has the brace at index 4, giving
                                        // 5000.
                                        int endIndex = expiryStr.indexOf(",");
                                        if (endIndex == -1) endIndex = expiryStr.indexOf("}");
                                        // An index of 0 means an empty value, and -1 means neither
                                        // delimiter was found. Both skip the expiry check, so the
                                        // ban is then enforced.
                                        if (endIndex > 0) {
                                            expiryStr = expiryStr.substring(0, endIndex).trim();
                                            // A non-numeric value throws NumberFormatException,
                                            // caught below, and the ban is treated as still
                                            // running.
                                            long expiryTime = Long.parseLong(expiryStr);
                                            long currentTime = System.currentTimeMillis();
                                            // The expiry is compared as epoch milliseconds, and a
                                            // value equal to now already counts as expired.
                                            if (expiryTime <= currentTime) {
                                                // IP ban has expired, auto-unban the IP
                                                logger.info("Auto-unbanning expired IP ban for IP " + playerIp + " (Case ID: " + caseId + ")");
                                                
                                                // Update player's IP ban status
                                                plugin.getDatabaseManager().getPlayerRepository().setIpBanned(uuid, false, null);
                                                
                                                // Deactivate the history case
                                                plugin.getDatabaseManager().getHistoryRepository().deactivateCase(caseId);
                                                
                                                // Returning without calling disallow leaves the
                                                // event allowed, so the player joins on this same
                                                // attempt.
                                                return; // Allow connection
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A parse failure falls through to enforcement rather than
                                        // lifting the ban.
                                        logger.warning("Failed to parse expiry time for IP ban case " + caseId + ": " + e.getMessage());
                                    }
                                }
                            }
                            
                            // IP ban still active - check if it should be enforced on this server
                            if (plugin.getBanModule() != null && plugin.getBanModule().getConfig() != null) {
                                // With network-wide enforcement on, the ban is enforced here
                                // whichever server issued it.
                                boolean networkWide = plugin.getBanModule().getConfig().isNetworkWideEnabled();
                                
                                if (!networkWide) {
                                    // Network-wide is disabled, check if ban is from this server
                                    String currentServerName = plugin.getConfigManager().getServerName();
                                    String banServerName = historyEntry.getServerName();
                                    
                                    // A case with no server name recorded is enforced on every
                                    // server. Only a named server that differs from this one lets
                                    // the player through.
                                    if (banServerName != null && !banServerName.equals(currentServerName)) {
                                        // Ban is from different server, allow connection
                                        logger.debug("IP " + playerIp + " has ban from different server (" + banServerName + "), allowing connection (network-wide disabled)");
                                        return; // Allow connection
                                    }
                                }
                            }
                            
                            // IP ban still active and should be enforced - use case data
                            handleIpBanWithData(event, uuid, playerName, playerIp, historyEntry, caseId);
                            // An enforced IP ban decides the login on its own, so the player-ban
                            // check below is not reached.
                            return;
                        } else {
                            // Case is not active, remove IP ban status
                            logger.info("Removing IP ban status for IP " + playerIp + " - history case not active (Case ID: " + caseId + ")");
                            plugin.getDatabaseManager().getPlayerRepository().setIpBanned(uuid, false, null);
                            return; // Allow connection
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the case lookups ends here and falls through to the
                    // generic IP-ban screen below, so the address stays blocked.
                    logger.warning("Failed to check IP ban expiry for " + playerIp + ": " + e.getMessage());
                }
                
                // If we get here, something went wrong, but IP is still banned
                handleIpBan(event, uuid, playerName, playerIp);
                return;
            }
            
            // Check if the player is banned (not IP banned)
            checkPlayerBan(event, uuid, playerName, playerIp);
            
        } catch (Exception e) {
            // Errors from the IP-ban flag lookup or from the player-ban path are only logged. The
            // event is not disallowed, so the player may join.
            logger.error("Error checking ban for " + playerName, e);
        }
    }

    /**
     * Builds the IP-ban kick screen from the case. It fills the configured IP disconnect lines by
     * replacing {staff}, {reason}, {duration}, {until}, {time} and {caseid}, joins them with
     * newlines, colorizes the text and parses it as section-sign legacy text. Any exception falls
     * back to the generic IP-ban screen, so the login is refused either way.
     */
    private void handleIpBanWithData(AsyncPlayerPreLoginEvent event, UUID uuid, String playerName, String playerIp, HistoryEntry historyEntry, int caseId) {
        try {
            List<String> defaultLines = plugin.getBanModule().getConfig().getIpDisconnectLines();
            // {time} is the server's local time when the screen is built, not when the ban was
            // issued.
            String currentTime = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            
            // Calculate remaining duration from expiry time if available
            long remainingSeconds = historyEntry.getDuration();
            // The stored duration is the default shown. When a future expiry_time can be parsed,
            // it is replaced by the whole seconds left: an expiry 90,500 ms ahead gives 90.
            if (historyEntry.getDuration() > 0) {
                String additionalData = historyEntry.getAdditionalData();
                if (additionalData != null && additionalData.contains("\"expiry_time\"")) {
                    try {
                        String expiryStr = additionalData.substring(additionalData.indexOf("\"expiry_time\":") + 14);
                        int endIndex = expiryStr.indexOf(",");
                        if (endIndex == -1) endIndex = expiryStr.indexOf("}");
                        if (endIndex > 0) {
                            expiryStr = expiryStr.substring(0, endIndex).trim();
                            long expiryTime = Long.parseLong(expiryStr);
                            long currentTimeMs = System.currentTimeMillis();
                            // An expiry already past leaves the stored duration in place rather
                            // than a computed zero, which the display would read as permanent.
                            if (expiryTime > currentTimeMs) {
                                remainingSeconds = (expiryTime - currentTimeMs) / 1000;
                            }
                        }
                    } catch (Exception e) {
                        logger.warning("Failed to parse expiry time for ban case " + caseId + ": " + e.getMessage());
                    }
                }
            }
            
            // Only a value of exactly zero prints the permanent text; every other value is
            // formatted by DurationParser.
            String durationDisplay = remainingSeconds == 0 ? 
                "Permanent ban - No expiration" : 
                me.pelvirio.utils.DurationParser.formatDuration(remainingSeconds);
            // The until text comes from the ban config and uses the same remaining value as
            // {duration}, so the two placeholders agree.
            String untilMessage = plugin.getBanModule().getConfig().getFormattedUntilMessage(remainingSeconds);
            
            StringBuilder disconnectMessage = new StringBuilder();
            for (String line : defaultLines) {
                // A null staff name or reason on the case falls back to "Admin" and "IP Banned".
                // Each replace swaps every occurrence of its placeholder in the line.
                String processedLine = line
                    .replace("{staff}", historyEntry.getStaffName() != null ? historyEntry.getStaffName() : "Admin")
                    .replace("{reason}", historyEntry.getReason() != null ? historyEntry.getReason() : "IP Banned")
                    .replace("{duration}", durationDisplay)
                    .replace("{until}", untilMessage)
                    .replace("{time}", currentTime)
                    .replace("{caseid}", String.valueOf(caseId));
                
                // A newline goes only between lines, so the screen has no trailing blank line, and
                // an empty line list yields an empty message.
                if (disconnectMessage.length() > 0) {
                    disconnectMessage.append("\n");
                }
                disconnectMessage.append(processedLine);
            }
            
            // Colorize runs on the whole joined text before the legacy section serializer turns it
            // into a Component.
            Component kickComponent = LegacyComponentSerializer.legacySection()
                .deserialize(ColorUtils.colorize(disconnectMessage.toString()));
            
            // KICK_BANNED refuses the login and shows the component as the disconnect screen.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, kickComponent);
            
            logger.info("Kicked player " + playerName + " due to IP ban from IP: " + playerIp + " (Case ID: " + caseId + ")");
            logger.info("Reason: " + historyEntry.getReason() + " | Staff: " + historyEntry.getStaffName());
            
        } catch (Exception e) {
            // The generic builder needs no case data, so a failure reading the case still ends in
            // a refused login.
            logger.error("Error creating IP ban disconnect screen for " + playerName, e);
            // Fallback to generic message
            handleIpBan(event, uuid, playerName, playerIp);
        }
    }
    
    /**
     * Builds the screen the same way as handleIpBanWithData, but with the player disconnect lines
     * and "Banned" as the default reason. On failure it shows a fixed "You have been banned!"
     * screen rather than calling another builder.
     */
    private void handlePlayerBanWithData(AsyncPlayerPreLoginEvent event, UUID uuid, String playerName, String playerIp, HistoryEntry historyEntry, int caseId) {
        try {
            List<String> defaultLines = plugin.getBanModule().getConfig().getDisconnectLines();
            String currentTime = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            
            // Calculate remaining duration from expiry time if available
            long remainingSeconds = historyEntry.getDuration();
            if (historyEntry.getDuration() > 0) {
                String additionalData = historyEntry.getAdditionalData();
                if (additionalData != null && additionalData.contains("\"expiry_time\"")) {
                    try {
                        String expiryStr = additionalData.substring(additionalData.indexOf("\"expiry_time\":") + 14);
                        int endIndex = expiryStr.indexOf(",");
                        if (endIndex == -1) endIndex = expiryStr.indexOf("}");
                        if (endIndex > 0) {
                            expiryStr = expiryStr.substring(0, endIndex).trim();
                            long expiryTime = Long.parseLong(expiryStr);
                            long currentTimeMs = System.currentTimeMillis();
                            if (expiryTime > currentTimeMs) {
                                remainingSeconds = (expiryTime - currentTimeMs) / 1000;
                            }
                        }
                    } catch (Exception e) {
                        logger.warning("Failed to parse expiry time for ban case " + caseId + ": " + e.getMessage());
                    }
                }
            }
            
            String durationDisplay = remainingSeconds == 0 ? 
                "Permanent ban - No expiration" : 
                me.pelvirio.utils.DurationParser.formatDuration(remainingSeconds);
            String untilMessage = plugin.getBanModule().getConfig().getFormattedUntilMessage(remainingSeconds);
            
            StringBuilder disconnectMessage = new StringBuilder();
            for (String line : defaultLines) {
                String processedLine = line
                    .replace("{staff}", historyEntry.getStaffName() != null ? historyEntry.getStaffName() : "Admin")
                    .replace("{reason}", historyEntry.getReason() != null ? historyEntry.getReason() : "Banned")
                    .replace("{duration}", durationDisplay)
                    .replace("{until}", untilMessage)
                    .replace("{time}", currentTime)
                    .replace("{caseid}", String.valueOf(caseId));
                
                if (disconnectMessage.length() > 0) {
                    disconnectMessage.append("\n");
                }
                disconnectMessage.append(processedLine);
            }
            
            Component kickComponent = LegacyComponentSerializer.legacySection()
                .deserialize(ColorUtils.colorize(disconnectMessage.toString()));
            
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, kickComponent);
            
            logger.info("Kicked player " + playerName + " due to ban (Case ID: " + caseId + ")");
            logger.info("Reason: " + historyEntry.getReason() + " | Staff: " + historyEntry.getStaffName());
            
        } catch (Exception e) {
            // The fallback still calls disallow, so an error while building the screen never
            // admits a banned player.
            logger.error("Error creating ban disconnect screen for " + playerName, e);
            // Fallback to generic message
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, 
                LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize("You have been banned!")));
        }
    }

    /**
     * Generic IP-ban screen, used when the case data is unavailable: every placeholder gets a
     * fixed value and the login is refused at once. The case lookup that follows only feeds the
     * log and runs asynchronously, so the refusal does not wait for it.
     */
    private void handleIpBan(AsyncPlayerPreLoginEvent event, UUID uuid, String playerName, String playerIp) {
        // Get the IP disconnect screen configuration
        List<String> defaultLines = plugin.getBanModule().getConfig().getIpDisconnectLines();
        
        // Get current time
        String currentTime = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        
        // Build the disconnect message with placeholders (generic values for IP bans)
        StringBuilder disconnectMessage = new StringBuilder();
        for (String line : defaultLines) {
            // Fixed values are used because no case has been read on this path; {caseid} shows
            // N/A.
            String processedLine = line
                .replace("{staff}", "Admin") // Generic staff for IP bans
                .replace("{reason}", "IP Banned") // Generic reason for IP bans
                .replace("{duration}", "Permanent")
                .replace("{until}", "No expiration")
                .replace("{time}", currentTime)
                .replace("{caseid}", "N/A"); // No specific case ID for general IP bans
            
            if (disconnectMessage.length() > 0) {
                disconnectMessage.append("\n");
            }
            disconnectMessage.append(processedLine);
        }
        
        // Format the message with colors
        Component kickComponent = LegacyComponentSerializer.legacySection()
            .deserialize(ColorUtils.colorize(disconnectMessage.toString()));
        
        // Disallow the player from joining
        event.disallow(
            AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
            kickComponent
        );
        
        // Log the attempted join
        playerRepository.getActiveCaseIdForIp(playerIp)
            .thenAcceptAsync(caseId -> {
                // The case ID found for the IP feeds the history fetch. Each stage has its own
                // exceptionally handler, so a failure in either only logs a warning.
                plugin.getDatabaseManager().getHistoryRepository().getHistoryEntryByCaseId(caseId)
                    .thenAcceptAsync(historyEntry -> {
                        // Nothing is logged when no case row is found for the ID.
                        if (historyEntry != null) {
                            logger.info("Kicked player " + playerName + " due to IP ban from IP: " + playerIp + " (Case ID: " + caseId + ")");
                            logger.info("Reason: " + historyEntry.getReason() + " | Staff: " + historyEntry.getStaffName());
                        }
                    })
                    .exceptionally(throwable -> {
                        logger.warning("Failed to get history entry for IP ban: " + playerIp + " - " + throwable.getMessage());
                        return null;
                    });
            })
            .exceptionally(throwable -> {
                logger.warning("Failed to get case ID for IP ban: " + playerIp + " - " + throwable.getMessage());
                return null;
            });
    }

    /**
     * Checks the player's own record. Only a record marked banned leads to a case lookup, after
     * which the same expiry, deactivation and server-scope rules as the IP path apply, ending in
     * handlePlayerBanWithData or a generic screen. A missing record, or one not marked banned,
     * leaves the login allowed.
     */
    private void checkPlayerBan(AsyncPlayerPreLoginEvent event, UUID uuid, String playerName, String playerIp) {
        // Check if the player is currently banned by looking at their player record
        // and then checking if there's an active history case for that ban
        try {
            PlayerData playerData = playerRepository.getPlayerByUuid(uuid).get();
            if (playerData != null && playerData.isBanned()) {
                // Get the active case ID and check if the ban has expired
                Integer activeCaseId = plugin.getDatabaseManager().getHistoryRepository()
                        .getActiveCaseIdOr(uuid, "BAN", playerData.getActiveCase()).get();
                // The lookup is passed the UUID, the type BAN and the record's stored active case.
                // A null or non-positive result skips the case checks and goes straight to the
                // generic screen below.
                if (activeCaseId != null && activeCaseId > 0) {
                    try {
                        // Blocks for the case. An exception here is caught below and leads to the
                        // generic screen, keeping the player out.
                        HistoryEntry historyEntry = plugin.getDatabaseManager().getHistoryRepository().getHistoryEntryByCaseId(activeCaseId).get();
                        if (historyEntry != null && historyEntry.isActive()) {
                            // Check if the ban has expired
                            if (historyEntry.getDuration() > 0) {
                                String additionalData = historyEntry.getAdditionalData();
                                if (additionalData != null && additionalData.contains("\"expiry_time\"")) {
                                    try {
                                        // Same offset-14 slice and comma-or-brace end as the IP
                                        // path. Equal to now counts as expired.
                                        String expiryStr = additionalData.substring(additionalData.indexOf("\"expiry_time\":") + 14);
                                        int endIndex = expiryStr.indexOf(",");
                                        if (endIndex == -1) endIndex = expiryStr.indexOf("}");
                                        if (endIndex > 0) {
                                            expiryStr = expiryStr.substring(0, endIndex).trim();
                                            long expiryTime = Long.parseLong(expiryStr);
                                            long currentTime = System.currentTimeMillis();
                                            if (expiryTime <= currentTime) {
                                                // Ban has expired, auto-unban the player
                                                logger.info("Auto-unbanning expired ban for player " + playerName + " (Case ID: " + activeCaseId + ")");
                                                
                                                // Update player's ban status
                                                plugin.getDatabaseManager().getPlayerRepository().updatePlayerBanStatus(uuid, false, false, null);
                                                
                                                // Deactivate the history case
                                                plugin.getDatabaseManager().getHistoryRepository().deactivateCase(activeCaseId);
                                                
                                                // The record's ban flags were cleared through
                                                // updatePlayerBanStatus, and returning leaves the
                                                // event allowed.
                                                return; // Allow the player to join
                                            }
                                        }
                                    } catch (Exception e) {
                                        logger.warning("Failed to parse expiry time for ban case " + activeCaseId + ": " + e.getMessage());
                                    }
                                }
                            }
                            
                            // Ban still active - check if it should be enforced on this server
                            if (plugin.getBanModule() != null && plugin.getBanModule().getConfig() != null) {
                                boolean networkWide = plugin.getBanModule().getConfig().isNetworkWideEnabled();
                                
                                if (!networkWide) {
                                    // Network-wide is disabled, check if ban is from this server
                                    String currentServerName = plugin.getConfigManager().getServerName();
                                    String banServerName = historyEntry.getServerName();
                                    
                                    // A ban with no recorded server name is enforced everywhere,
                                    // as on the IP path.
                                    if (banServerName != null && !banServerName.equals(currentServerName)) {
                                        // Ban is from different server, allow connection
                                        logger.debug("Player " + playerName + " has ban from different server (" + banServerName + "), allowing connection (network-wide disabled)");
                                        return; // Allow connection
                                    }
                                }
                            }
                            
                            // Ban still active and should be enforced - use actual data
                            handlePlayerBanWithData(event, uuid, playerName, playerIp, historyEntry, activeCaseId);
                            return;
                        } else {
                            // Case is not active, remove ban status
                            logger.info("Removing ban status for " + playerName + " - history case not active (Case ID: " + activeCaseId + ")");
                            // The record says banned but the case is missing or inactive, so the
                            // record is reset and the player joins.
                            plugin.getDatabaseManager().getPlayerRepository().updatePlayerBanStatus(uuid, false, false, null);
                            return; // Allow the player to join
                        }
                    } catch (Exception e) {
                        // A lookup failure here drops through to the generic screen below, so the
                        // player stays refused.
                        logger.warning("Failed to check ban expiry for " + playerName + ": " + e.getMessage());
                    }
                }
                
                // If we get here, something went wrong, but player is still banned
                // Use player data as fallback (using generic values)
                List<String> defaultLines = plugin.getBanModule().getConfig().getDisconnectLines();
                
                // Reached when no positive case ID was found or the case lookup threw; the login
                // is refused with generic values.
                String currentTime = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                
                StringBuilder disconnectMessage = new StringBuilder();
                // {caseid} shows the looked-up ID whenever it is non-null, even if it is zero or
                // negative. Only a null ID prints N/A.
                for (String line : defaultLines) {
                    String processedLine = line
                        .replace("{staff}", "Admin") // Generic staff
                        .replace("{reason}", "Banned") // Generic reason
                        .replace("{duration}", "Permanent")
                        .replace("{until}", "No expiration")
                        .replace("{time}", currentTime)
                        .replace("{caseid}", activeCaseId != null ? String.valueOf(activeCaseId) : "N/A");
                    
                    if (disconnectMessage.length() > 0) {
                        disconnectMessage.append("\n");
                    }
                    disconnectMessage.append(processedLine);
                }
                
                Component kickComponent = LegacyComponentSerializer.legacySection()
                    .deserialize(ColorUtils.colorize(disconnectMessage.toString()));
                
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, kickComponent);
                
                // Log the attempted join with case info if available
                if (activeCaseId != null) {
                    // The history lookup runs only for the log. It is asynchronous and cannot
                    // change the kick already applied.
                    plugin.getDatabaseManager().getHistoryRepository().getHistoryEntryByCaseId(activeCaseId)
                        .thenAcceptAsync(historyEntry -> {
                            if (historyEntry != null) {
                                logger.info("Kicked player " + playerName + " due to ban (Case ID: " + activeCaseId + ")");
                                logger.info("Reason: " + historyEntry.getReason() + " | Staff: " + historyEntry.getStaffName());
                            }
                        })
                        .exceptionally(throwable -> {
                            logger.warning("Failed to get ban history for player " + playerName + " - " + throwable.getMessage());
                            return null;
                        });
                }
            }
        } catch (Exception e) {
            // Errors here are only warned about, and the event stays allowed unless disallow had
            // already run.
            logger.warning("Error checking player ban for " + playerName + " - " + e.getMessage());
        }
    }
}
