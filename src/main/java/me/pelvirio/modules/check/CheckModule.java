/*
 * Builds and sends the alt-account report for one named player. It loads that player's record,
 * asks the player repository for the records stored under the player's latest IP, and prints a
 * sectioned chat report whose layout, texts and colors all come from CheckConfig. showAltCheck
 * drives the whole flow on a background task and calls the private senders in a fixed order:
 * header, then the optional player info, accuracy and legend sections, then the clickable alt
 * line, then the footer. The helpers below it turn records into status keys, dates, counts and
 * shared-IP numbers for that report, and the database lookups wait with join inside the task.
 */
package me.pelvirio.modules.check;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CheckModule {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final CheckConfig config;
    private final DateTimeFormatter dateFormatter;

    public CheckModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.config = new CheckConfig(plugin);
        // Dates shown in the hover always use this pattern and Berlin time, whatever the server's
        // own zone is.
        this.dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
                .withZone(ZoneId.of("Europe/Berlin"));
    }

    public void initialize() {
        logger.info("Check module initialized");
    }

    public void reload() {
        config.reload();
        logger.reload("Check module configuration reloaded");
    }

    public CheckConfig getConfig() {
        return config;
    }

    public boolean isEnabled() {
        return config.isEnabled();
    }

    public CompletableFuture<Void> showAltCheck(CommandSender sender, String targetPlayerName) {
        // Runs on the common async pool. Every exception is caught inside, so the returned future
        // always completes with null, and callers learn of a failure only through the chat
        // message.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Get target player data
                PlayerData targetData = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(targetPlayerName).join();
                // An unknown name stops here with the not-found text, so no header or footer is
                // sent.
                if (targetData == null) {
                    String message = config.getPlayerNotFoundMessage()
                            .replace("{player}", targetPlayerName);
                    sender.sendMessage(ColorUtils.colorize(message));
                    return null;
                }

                // Get alt accounts by IP
                List<PlayerData> altAccounts = getAltAccountsByIp(targetData.getLatestIp());
                // A lookup error is thrown on to the catch below, so the sender sees the error
                // text rather than the no-alts text.
                if (altAccounts == null || altAccounts.isEmpty()) {
                    String message = config.getNoAltsMessage()
                            .replace("{player}", targetPlayerName);
                    sender.sendMessage(ColorUtils.colorize(message));
                    return null;
                }

                // Send above header spacing
                if (config.isAboveHeaderSpacing()) {
                    sender.sendMessage("");
                }

                // Send header
                sendHeader(sender, targetPlayerName);

                // Send player info at top if enabled
                if (config.isPlayerInfoEnabled() && config.getPlayerInfoPosition().equals("top")) {
                    sendPlayerInfo(sender, targetData);
                }

                // Send accuracy info at top if enabled
                if (config.isAccuracyEnabled() && config.getAccuracyPosition().equals("top")) {
                    sendAccuracyInfo(sender);
                }

                // Send legend at top if enabled
                if (config.isLegendEnabled() && config.getLegendPosition().equals("top")) {
                    sendLegend(sender);
                }

                // Send between legend and alts spacing
                if (config.isBetweenLegendAltsSpacing() && config.isLegendEnabled() && config.getLegendPosition().equals("top")) {
                    sender.sendMessage("");
                }

                // Send alt accounts
                sendAltAccounts(sender, altAccounts, targetData);

                // Send between alts and accuracy spacing
                if (config.isBetweenAltsAccuracySpacing() && config.isAccuracyEnabled() && config.getAccuracyPosition().equals("bottom")) {
                    sender.sendMessage("");
                }

                if (config.isAccuracyEnabled() && config.getAccuracyPosition().equals("bottom")) {
                    sendAccuracyInfo(sender);
                }

                // Send player info at bottom if enabled
                if (config.isPlayerInfoEnabled() && config.getPlayerInfoPosition().equals("bottom")) {
                    sendPlayerInfo(sender, targetData);
                }

                // Send legend at bottom if enabled
                if (config.isLegendEnabled() && config.getLegendPosition().equals("bottom")) {
                    sendLegend(sender);
                }

                // Send footer
                sendFooter(sender);

                // Send below footer spacing
                if (config.isBelowFooterSpacing()) {
                    sender.sendMessage("");
                }

            } catch (Exception e) {
                // Lines already sent stay in chat, so the error text is appended after whatever
                // part of the report got through.
                logger.error("Error showing alt check for player: " + targetPlayerName, e);
                String message = config.getErrorMessage();
                sender.sendMessage(ColorUtils.colorize(message));
            }
            return null;
        });
    }

    private void sendHeader(CommandSender sender, String targetPlayerName) {
        String message = config.getHeaderMessage()
                .replace("{player}", targetPlayerName);
        sender.sendMessage(ColorUtils.colorize(message));
    }

    private void sendFooter(CommandSender sender) {
        String message = config.getFooterMessage();
        sender.sendMessage(ColorUtils.colorize(message));
    }

    private void sendLegend(CommandSender sender) {
        // All four status keys must be present in the color map. A missing entry gives a null
        // replacement, which throws and ends the check with the error text.
        String message = config.getLegendFormat()
                .replace("{online_color}", config.getStatusColors().get("online"))
                .replace("{muted_color}", config.getStatusColors().get("muted"))
                .replace("{banned_color}", config.getStatusColors().get("banned"))
                .replace("{offline_color}", config.getStatusColors().get("offline"));
        sender.sendMessage(ColorUtils.colorize(message));
    }

    private void sendAccuracyInfo(CommandSender sender) {
        String message = config.getAccuracyFormat()
                .replace("{accuracy}", String.valueOf(config.getDisplayAccuracy()))
                .replace("{method}", config.getDetectionMethod());
        sender.sendMessage(ColorUtils.colorize(message));
    }

    private void sendPlayerInfo(CommandSender sender, PlayerData playerData) {
        try {
            // Get total warns and history for player
            int totalWarns = getTotalWarns(playerData.getUuid());
            int totalHistory = getTotalHistory(playerData.getUuid());

            for (String line : config.getPlayerInfoFormat()) {
                String message = line
                        .replace("{banned}", String.valueOf(playerData.isBanned() || playerData.isIpBanned()))
                        .replace("{muted}", String.valueOf(playerData.isMuted() || playerData.isIpMuted()))
                        .replace("{total_warns}", String.valueOf(totalWarns))
                        .replace("{total_history}", String.valueOf(totalHistory));
                sender.sendMessage(ColorUtils.colorize(message));
            }
        } catch (Exception e) {
            // Failures here are logged and swallowed, so the rest of the report still prints
            // without the info lines.
            logger.error("Error sending player info", e);
        }
    }

    /**
     * Shows the first maxDisplay alts in list order. For example, a limit of 5 with 8 alts shows
     * 5, and a limit of 10 with 3 alts shows 3. A limit of 0 or less shows all of them.
     */
    private void sendAltAccounts(CommandSender sender, List<PlayerData> altAccounts, PlayerData targetData) {
        // Calculate display limit
        int displayCount = config.getMaxDisplay() > 0 ? 
                Math.min(config.getMaxDisplay(), altAccounts.size()) : 
                altAccounts.size();

        // All alts are joined into one component and sent as a single message, with a separator
        // only between neighbours, so 3 alts get 2 separators.
        Component message = Component.empty();
        
        for (int i = 0; i < displayCount; i++) {
            PlayerData altData = altAccounts.get(i);
            
            // Determine player status
            String status = determinePlayerStatus(altData);
            // The status key from determinePlayerStatus selects both the color and the label text.
            String statusColor = config.getStatusColors().get(status);
            String statusText = config.getStatusTexts().get(status);
            
            // Format alt username  
            String altFormat = config.getAltFormat()
                    .replace("{username}", altData.getPlayerName())
                    .replace("{status_color}", statusColor)
                    .replace("{status_text}", statusText);
            
            Component altComponent = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(altFormat));
            
            // Apply hover if enabled
            if (config.isHoverEnabled()) {
                Component hoverComponent = createHoverComponent(altData, targetData, status);
                altComponent = altComponent.hoverEvent(HoverEvent.showText(hoverComponent));
            }
            
            // Apply click event
            altComponent = altComponent.clickEvent(ClickEvent.runCommand("/history " + altData.getPlayerName()));
            
            // By this point the name already carries its click action, which runs /history for
            // that alt.
            message = message.append(altComponent);
            
            // Add separator except for last alt
            if (i < displayCount - 1) {
                Component separator = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(config.getSeparator()));
                message = message.append(separator);
            }
        }
        
        // Send single message with all alts
        sender.sendMessage(message);
    }

    /**
     * Builds the alt's hover from the configured lines, and every line, including the last, ends
     * with a newline.
     */
    private Component createHoverComponent(PlayerData altData, PlayerData targetData, String status) {
        StringBuilder hoverText = new StringBuilder();
        
        // Calculate shared IPs
        int sharedIps = 0;
        // If the comparison fails or there is no checked player's data, {shared_ips} shows 0 and
        // the hover is still built.
        try {
            // The alt's IPs are compared with the checked player's
            if (targetData != null) {
                sharedIps = calculateSharedIps(altData, targetData);
            }
        } catch (Exception e) {
            logger.error("Error calculating shared IPs for hover", e);
        }
        
        for (String line : config.getHoverText()) {
            // The IP falls back to "Unknown" when none is stored, and {shared_ips} is the pair
            // count from calculateSharedIps against the checked player's IP list.
            String processedLine = line
                    .replace("{username}", altData.getPlayerName())
                    .replace("{uuid}", altData.getUuid().toString())
                    .replace("{ip}", altData.getLatestIp() != null ? altData.getLatestIp() : "Unknown")
                    .replace("{status}", config.getStatusTexts().get(status))
                    .replace("{last_seen}", formatDate(altData.getLastSeen()))
                    .replace("{first_seen}", formatDate(altData.getFirstSeen()))
                    .replace("{shared_ips}", String.valueOf(sharedIps));
            
            hoverText.append(processedLine).append("\n");
        }
        
        return LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(hoverText.toString()));
    }

    /**
     * Returns the key used in the status color and text maps. Online players get only "muted" or
     * "online", so bans are never checked for them. Offline players are tested for banned first,
     * then muted, then fall to offline.
     */
    private String determinePlayerStatus(PlayerData playerData) {
        // Check if player is online
        Player onlinePlayer = Bukkit.getPlayer(playerData.getUuid());
        if (onlinePlayer != null) {
            // Check if player is muted
            if (playerData.isMuted() || playerData.isIpMuted()) return "muted";
            return "online";
        }
        
        // Check if player is banned
        if (playerData.isBanned() || playerData.isIpBanned()) return "banned";
        
        // Check if player is muted
        if (playerData.isMuted() || playerData.isIpMuted()) return "muted";
        
        return "offline";
    }

    private String formatDate(long timestamp) {
        // A timestamp of 0 is read as "never recorded". Other values are epoch milliseconds, as
        // stored.
        if (timestamp == 0) return "Never";
        // For example, 86400000 ms formats as 02.01.1970 01:00:00, one hour ahead of UTC in Berlin
        // winter time.
        return dateFormatter.format(Instant.ofEpochMilli(timestamp));
    }

    private List<PlayerData> getAltAccountsByIp(String ipAddress) {
        try {
            // Blocks the async task until the repository's future completes.
            return plugin.getDatabaseManager().getPlayerRepository().getPlayersByIp(ipAddress).join();
        } catch (Exception e) {
            // The error is logged and thrown on, so the caller shows its error message.
            logger.error("Error getting alt accounts by IP: " + ipAddress, e);
            throw e;
        }
    }

    private int getTotalWarns(UUID playerUuid) {
        try {
            // Counts the list returned for this player. On failure the info line shows 0 instead
            // of the whole check ending.
            return plugin.getDatabaseManager().getWarnRepository().getWarningsByPlayer(playerUuid, Integer.MAX_VALUE, 0).join().size();
        } catch (Exception e) {
            logger.error("Error getting total warns for player: " + playerUuid, e);
            return 0;
        }
    }

    private int getTotalHistory(UUID playerUuid) {
        try {
            // Counts the player's history entries, with the same fallback to 0 on failure.
            return plugin.getDatabaseManager().getHistoryRepository().getPlayerHistory(playerUuid).join().size();
        } catch (Exception e) {
            logger.error("Error getting total history for player: " + playerUuid, e);
            return 0;
        }
    }

    /**
     * Counts matching pairs, not distinct IPs: each equal pair of entries adds one, so ["a","a"]
     * against ["a"] gives 2. Null entries are skipped, and a null list gives 0.
     */
    private int calculateSharedIps(PlayerData player1, PlayerData player2) {
        try {
            // Get IP lists from the models
            List<String> ips1 = player1.getIpArray();
            List<String> ips2 = player2.getIpArray();
            
            if (ips1 == null || ips2 == null) {
                return 0;
            }
            
            int sharedCount = 0;
            for (String ip1 : ips1) {
                for (String ip2 : ips2) {
                    if (ip1 != null && ip2 != null && ip1.equals(ip2)) {
                        sharedCount++;
                    }
                }
            }
            
            return sharedCount;
        } catch (Exception e) {
            logger.error("Error calculating shared IPs", e);
            return 0;
        }
    }
}
