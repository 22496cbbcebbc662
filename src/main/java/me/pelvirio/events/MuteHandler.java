/*
 * Blocks chat from players whose account or IP address is muted, tells the player why, and alerts
 * staff. onPlayerChat loads the sender's record and checks for an IP mute first: the record's own
 * flag, then the sender's current address. Only after that does it check the account mute. A hit
 * cancels the event, sends the matching staff notification, and builds the player's message from
 * configured lines whose placeholders are filled from the active history case. Remaining time
 * comes from an expiry timestamp in milliseconds stored in the case's additional JSON data, and an
 * expiry already past makes the handler call the mute manager to unmute instead of messaging.
 * Repository futures are mostly awaited with get(), some steps continue in async callbacks, and
 * onPlayerChat's own sends move to the main thread through the scheduler when the event is
 * asynchronous.
 */
package me.pelvirio.events;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.modules.mute.MuteModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.DurationParser;
import me.pelvirio.utils.IPUtils;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Holds no per-chat state; each chat event is handled on its own using the plugin's module,
 * repositories and config.
 */
public class MuteHandler implements Listener {
    
    /**
     * Gives access to the mute module, database repositories, config manager and mute manager used
     * by every method here.
     */
    private final ZenithMod plugin;
    /**
     * Singleton fetched once at construction; debug and warning output goes through it, while
     * staff notification copies go to the plugin's own logger instead.
     */
    private final ZenithLogger logger;
    
    public MuteHandler(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    /**
     * HIGHEST priority makes this run after listeners at lower priorities, so its cancellation is
     * decided after theirs.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncChatEvent event) {
        MuteModule muteModule = plugin.getMuteModule();
        // A missing or disabled module leaves chat untouched and nothing is looked up.
        if (muteModule == null || !muteModule.isEnabled()) {
            return;
        }
        
        Player player = event.getPlayer();
        
        logger.debug(" Chat event from " + player.getName() + " (UUID: " + player.getUniqueId() + ")");
        
        // Bypass holders skip every database lookup, so this handler does not cancel their chat
        // even when they are muted.
        if (player.hasPermission("zenith.mute.bypass")) {
            logger.debug(" Player " + player.getName() + " has mute bypass permission");
            return;
        }
        
        
        // Any exception from here on, including a failed or interrupted get(), is caught at the
        // end and only logged; if it happens before setCancelled, the message goes through.
        try {
            CompletableFuture<PlayerData> playerDataFuture = plugin.getDatabaseManager()
                    .getPlayerRepository()
                    .getPlayerByUuid(player.getUniqueId());
            
            // get() holds the chat thread until the repository finishes; a null result means no
            // stored record, which rules out the account-mute branch but still allows the address
            // check.
            PlayerData playerData = playerDataFuture.get();
            logger.debug(" Player data for " + player.getName() + ": " + (playerData != null ? "found" : "null"));
            if (playerData != null) {
                logger.debug(" Player " + player.getName() + " muted status: " + playerData.isMuted() + ", ip_muted status: " + playerData.isIpMuted() + ", active case: " + playerData.getActiveCase());
            }
            
            // The record's own IP flag is consulted first; only when it is unset is the current
            // address resolved and checked against the repository, which catches accounts sharing
            // a muted address.
            boolean isIpMuted = false;
            if (playerData != null && playerData.isIpMuted()) {
                isIpMuted = true;
                logger.debug(" Player " + player.getName() + " is directly IP muted");
            } else {
                String playerIp = getPlayerIp(player);
                // A null or empty address skips the address check, leaving isIpMuted false.
                if (playerIp != null && !playerIp.isEmpty()) {
                    CompletableFuture<Boolean> ipMutedFuture = plugin.getDatabaseManager()
                            .getPlayerRepository()
                            .isIpMuted(playerIp);
                    isIpMuted = ipMutedFuture.get();
                    if (isIpMuted) {
                        logger.debug(" Player " + player.getName() + " is IP muted due to IP " + playerIp + " being IP muted");
                    }
                }
            }
            
            // IP mutes are checked before account mutes, so a player with both gets only the IP
            // message and IP staff notice, and the account branch below is not reached.
            if (isIpMuted) {
                event.setCancelled(true);
                
                // The notification is triggered before the player message; it takes only the name
                // and re-loads the record by name rather than reusing playerData.
                sendStaffNotificationForIpMutedChat(player.getName());
                
                // The message builder resolves the case from the address again, not from
                // playerData, so a directly flagged record is not passed along.
                handleIpMuteMessageForPlayer(event, player, muteModule);
                return;
            }
            
            if (playerData != null && playerData.isMuted()) {
                event.setCancelled(true);
                
                sendStaffNotificationForMutedChat(player.getName());
                
                // Resolves the active MUTE case id, passing the record's stored active case to
                // getActiveCaseIdOr; this id is awaited here, while the entry itself is fetched
                // asynchronously.
                Integer activeCaseId = plugin.getDatabaseManager().getHistoryRepository()
                        .getActiveCaseIdOr(player.getUniqueId(), "MUTE", playerData.getActiveCase()).get();
                // Only a positive id starts the case lookup; null, zero or negative ids fall
                // through to the generic message.
                if (activeCaseId != null && activeCaseId > 0) {
                    CompletableFuture<HistoryEntry> historyFuture = plugin.getDatabaseManager()
                            .getHistoryRepository()
                            .getHistoryEntryByCaseId(activeCaseId);
                    
                    // This callback runs on the default async executor after the lookup finishes,
                    // and the chat is already cancelled by then. The generic message below is not
                    // sent when this lookup is started.
                    historyFuture.thenAcceptAsync(historyEntry -> {
                        // A null entry or one of another type sends nothing to the player from
                        // this branch.
                        if (historyEntry != null && ("MUTE".equals(historyEntry.getPunishmentType()) || 
                                                   "IP_MUTE".equals(historyEntry.getPunishmentType()))) {
                            // Null staff name and reason get defaults so the replace calls below
                            // never receive null.
                            String staffName = historyEntry.getStaffName() != null ? historyEntry.getStaffName() : plugin.getConfigManager().getConsoleName();
                            String reason = historyEntry.getReason() != null ? historyEntry.getReason() : "Muted";
                            long durationSeconds = historyEntry.getDuration();
                            // Server-local time in yyyy-MM-dd HH:mm:ss form fills {time}.
                            String historyCurrentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                            
                            long remainingSeconds = 0;
                            // Only -1 is shown as Permanent for {duration}; every other value,
                            // including 0, goes through formatDuration.
                            String originalDuration = durationSeconds == -1 ? "Permanent" : DurationParser.formatDuration(durationSeconds);
                            String durationDisplay = "Permanent";
                            String untilMessage = muteModule.getConfig().getPermanentMessage();
                            
                            // Only positive durations have a remaining time; for 0 or negative
                            // ones {remaining} stays Permanent and {until} stays the permanent
                            // message.
                            if (durationSeconds > 0) {
                                String jsonData = historyEntry.getAdditionalData();
                                if (jsonData != null && jsonData.contains("expiry_time")) {
                                    try {
                                        // Offset 14 is the length of the quoted key plus its
                                        // colon, so the value starts right after it; for
                                        // {"expiry_time":125000} this leaves 125000}.
                                        String expiryStr = jsonData.substring(jsonData.indexOf("\"expiry_time\":") + 14);
                                        // Cutting at the first } works when expiry_time is the
                                        // last key; with a later key, as in
                                        // {"expiry_time":125000,"a":1}, the text keeps the
                                        // trailing part, parseLong throws, and the catch below
                                        // handles it.
                                        expiryStr = expiryStr.substring(0, expiryStr.indexOf("}"));
                                        long expiryTime = Long.parseLong(expiryStr);
                                        long currentTimeMs = System.currentTimeMillis();
                                        
                        // An expiry at or before now makes the mute manager lift the mute, passing
                        // null, System and a fixed reason, and returns without sending the player
                        // any text.
                        if (expiryTime <= currentTimeMs) {
                            plugin.getMuteManager().unmutePlayerWithCaseId(player, null, "System", "Mute expired");
                            return;
                        }
                                        
                                        // The millisecond gap is divided down to whole seconds
                                        // with truncation: an expiry 125400 ms away gives 125.
                                        remainingSeconds = (expiryTime - currentTimeMs) / 1000;
                                        durationDisplay = DurationParser.formatDuration(remainingSeconds);
                                        untilMessage = muteModule.getConfig().getFormattedUntilMessage(remainingSeconds);
                                    } catch (Exception e) {
                                        logger.warning("Failed to parse expiry time for case " + activeCaseId + ": " + e.getMessage());
                                    }
                                }
                                
                                // Zero remaining means no expiry was read or less than a second is
                                // left (400 ms gives 400 / 1000 = 0); the full original duration
                                // is then shown for {remaining} and {until}.
                                if (remainingSeconds == 0 && durationSeconds > 0) {
                                    durationDisplay = DurationParser.formatDuration(durationSeconds);
                                    untilMessage = muteModule.getConfig().getFormattedUntilMessage(durationSeconds);
                                }
                            }
                            
                            List<String> historyMuteLines = muteModule.getConfig().getMuteMessageLines();
                            
                            StringBuilder historyMuteMessage = new StringBuilder();
                            // Lines are joined with a newline only between them, so a single
                            // configured line gets no newline and an empty list gives an empty
                            // message.
                            for (String historyLine : historyMuteLines) {
                                String historyProcessedLine = historyLine
                                    .replace("{staff}", staffName)
                                    .replace("{reason}", reason)
                                    .replace("{duration}", originalDuration)
                                    .replace("{remaining}", durationDisplay)
                                    .replace("{until}", untilMessage)
                                    .replace("{time}", historyCurrentTime)
                                    .replace("{caseid}", String.valueOf(activeCaseId));
                            
                                if (historyMuteMessage.length() > 0) {
                                    historyMuteMessage.append("\n");
                                }
                                historyMuteMessage.append(historyProcessedLine);
                            }
                            
                            // The colorized text is read by the section-sign legacy serializer
                            // into an Adventure component before sending.
                            Component historyComponent = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(historyMuteMessage.toString()));
                            
                            // For an asynchronous event the send is scheduled as a main-thread
                            // task on the next tick; otherwise it is sent at once on the current
                            // thread.
                            if (event.isAsynchronous()) {
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    player.sendMessage(historyComponent);
                                });
                            } else {
                                player.sendMessage(historyComponent);
                            }
                        }
                    }).exceptionally(throwable -> {
                        logger.warning("Failed to get history entry for case " + activeCaseId + ": " + throwable.getMessage());
                        return null;
                    });
                    return;
                }
                
                // This generic message is sent when the account is muted and no case lookup was
                // started. Its placeholders get fixed values: the console name,
                // "Muted", "Permanent" and "N/A".
                List<String> muteLines = muteModule.getConfig().getMuteMessageLines();
                
                // Same timestamp format as the case-based message.
                String currentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                
                String consoleName = plugin.getConfigManager().getConsoleName();
                
                StringBuilder muteMessage = new StringBuilder();
                for (String line : muteLines) {
                    String processedLine = line
                        .replace("{staff}", consoleName)
                        .replace("{reason}", "Muted")
                        .replace("{duration}", "Permanent")
                        .replace("{remaining}", "Permanent")
                        .replace("{until}", muteModule.getConfig().getPermanentMessage())
                        .replace("{time}", currentTime)
                        .replace("{caseid}", "N/A");
                
                    if (muteMessage.length() > 0) {
                        muteMessage.append("\n");
                    }
                    muteMessage.append(processedLine);
                }
                
                Component messageComponent = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(muteMessage.toString()));
                
                // Same main-thread hand-off as in the case-based branch.
                if (event.isAsynchronous()) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage(messageComponent);
                    });
                } else {
                    player.sendMessage(messageComponent);
                }
            }
            
        } catch (Exception e) {
            // Only the exception message is logged; the player receives no mute text when this
            // catch is reached.
            logger.warning("Failed to check mute status for " + player.getName() + ": " + e.getMessage());
        }
    }
    
    /**
     * Alerts staff who hold the notifications permission that a muted player tried to chat, with
     * the time left on the mute. It returns right after starting the name lookup, and the rest
     * runs in chained async callbacks, whose failures are logged by the inner catch blocks or the
     * exceptionally handlers.
     */
    private void sendStaffNotificationForMutedChat(String playerName) {
        try {
            MuteModule muteModule = plugin.getMuteModule();
            if (muteModule == null || !muteModule.isEnabled()) {
                return;
            }
            
            // Three gates each return silently: module present and enabled, notifications switched
            // on, and a non-empty template.
            if (!muteModule.getConfig().isStaffNotificationEnabled()) {
                return;
            }
            
            String messageTemplate = muteModule.getConfig().getStaffNotificationMessage();
            if (messageTemplate == null || messageTemplate.isEmpty()) {
                return;
            }
            
            // Looks the player up by name rather than UUID, so the record used is whichever one
            // the repository returns for that name.
            CompletableFuture<PlayerData> playerDataFuture = plugin.getDatabaseManager()
                    .getPlayerRepository()
                    .getPlayerByName(playerName);
            
            playerDataFuture.thenAcceptAsync(playerData -> {
                try {
                    // Staff hear nothing when the record found by name is missing or not flagged
                    // as muted.
                    if (playerData != null && playerData.isMuted()) {
                        // This get() holds the async callback's worker thread, not the chat
                        // thread.
                        Integer activeCaseId = plugin.getDatabaseManager().getHistoryRepository()
                                .getActiveCaseIdOr(playerData.getUuid(), "MUTE", playerData.getActiveCase()).get();
                        if (activeCaseId != null && activeCaseId > 0) {
                            CompletableFuture<HistoryEntry> historyFuture = plugin.getDatabaseManager()
                                    .getHistoryRepository()
                                    .getHistoryEntryByCaseId(activeCaseId);
                            
                            historyFuture.thenAcceptAsync(historyEntry -> {
                                try {
                                    String durationLeft = "Unknown";
                                    
                                    // A null entry or one of another type keeps durationLeft as
                                    // Unknown, but the notice is still sent.
                                    if (historyEntry != null && ("MUTE".equals(historyEntry.getPunishmentType()) || 
                                                               "IP_MUTE".equals(historyEntry.getPunishmentType()))) {
                                        long durationSeconds = historyEntry.getDuration();
                                        
                                        // Unlike the player message, here 0 and every negative
                                        // duration read as Permanent, not only -1.
                                        if (durationSeconds <= 0) {
                                            durationLeft = "Permanent";
                                        } else {
                                            long remainingSeconds = 0;
                                            String jsonData = historyEntry.getAdditionalData();
                                            if (jsonData != null && !jsonData.isEmpty()) {
                                                try {
                                                    // Parsing with Gson means the key's position inside
                                                    // the JSON does not matter.
                                                    JsonObject json = JsonParser.parseString(jsonData).getAsJsonObject();
                                                    // The mute stores its expiry under "expiry_time". If the
                                                    // key is absent, remainingSeconds stays 0 and formats as zero.
                                                    if (json.has("expiry_time")) {
                                                        long expiryTimeMs = json.get("expiry_time").getAsLong();
                                                        long currentTimeMs = System.currentTimeMillis();
                                                        // Truncating division then a clamp: an expiry 90500
                                                        // ms ahead gives 90, while one 1500 ms past gives
                                                        // -1, clamped to 0, so an expired mute shows zero
                                                        // time left here rather than being lifted.
                                                        remainingSeconds = Math.max(0, (expiryTimeMs - currentTimeMs) / 1000);
                                                    }
                                                } catch (Exception e) {
                                                    // Malformed JSON or a non-numeric value falls back
                                                    // to the full original duration.
                                                    remainingSeconds = durationSeconds;
                                                }
                                            } else {
                                                remainingSeconds = durationSeconds;
                                            }
                                            
                                            durationLeft = DurationParser.formatDuration(remainingSeconds);
                                        }
                                    }
                                    
                                    // Only {player} and {duration_left} are filled; any other
                                    // placeholder in the template stays as written.
                                    String historyMessage = messageTemplate
                                        .replace("{player}", playerName)
                                        .replace("{duration_left}", durationLeft);
                                    
                                    // Each online player with the notifications permission
                                    // receives the colorized text.
                                    for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                                        if (onlinePlayer.hasPermission("zenith.mute.chat.notifications")) {
                                            onlinePlayer.sendMessage(ColorUtils.colorize(historyMessage));
                                        }
                                    }
                                    
                                    // A colour-stripped copy goes to the plugin logger; the
                                    // Unknown branch below notifies staff without this console
                                    // line.
                                    plugin.getLogger().info(ColorUtils.stripColors(historyMessage));
                                    
                                } catch (Exception e) {
                                    logger.warning("Failed to process staff notification: " + e.getMessage());
                                }
                            }).exceptionally(throwable -> {
                                logger.warning("Failed to get history entry: " + throwable.getMessage());
                                return null;
                            }); 
                        } else {
                            // Reached when no positive case id is found: staff still get the
                            // notice, with Unknown as the time left.
                            String message = messageTemplate
                                .replace("{player}", playerName)
                                .replace("{duration_left}", "Unknown");
                            
                            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                                if (onlinePlayer.hasPermission("zenith.mute.chat.notifications")) {
                                    onlinePlayer.sendMessage(ColorUtils.colorize(message));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warning("Failed to process staff notification: " + e.getMessage());
                }
            }).exceptionally(throwable -> {
                logger.warning("Failed to get player data: " + throwable.getMessage());
                return null;
            });
            
        } catch (Exception e) {
            logger.warning("Failed to send staff notification for muted player chat: " + e.getMessage());
        }
    }
    
    /**
     * Builds the IP-mute message from the record's stored active case, awaiting the history entry
     * with get(). Only an IP_MUTE entry fills placeholders from the case; a missing id, a null
     * entry or another type leads to the generic text built at the end with fixed values.
     */
    private void handleIpMuteMessage(AsyncChatEvent event, Player player, PlayerData playerData, MuteModule muteModule) {
        try {
            Integer activeCaseId = playerData.getActiveCase();
            if (activeCaseId != null && activeCaseId > 0) {
                CompletableFuture<HistoryEntry> historyFuture = plugin.getDatabaseManager()
                        .getHistoryRepository()
                        .getHistoryEntryByCaseId(activeCaseId);
                
                HistoryEntry historyEntry = historyFuture.get();
                if (historyEntry != null && "IP_MUTE".equals(historyEntry.getPunishmentType())) {
                    // Staff name and reason are used without defaults; String.replace throws on a
                    // null replacement, the outer catch logs it, and no message is sent.
                    String staffName = historyEntry.getStaffName();
                    String reason = historyEntry.getReason();
                    long durationSeconds = historyEntry.getDuration();
                    String currentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                    
                    long remainingSeconds = 0;
                    // Only -1 becomes Permanent for {duration}, as in the chat handler.
                    String originalDuration = durationSeconds == -1 ? "Permanent" : DurationParser.formatDuration(durationSeconds);
                    String durationDisplay = "Permanent";
                    String untilMessage = muteModule.getConfig().getPermanentMessage();
                    
                    if (durationSeconds > 0) {
                        String jsonData = historyEntry.getAdditionalData();
                        if (jsonData != null && jsonData.contains("expiry_time")) {
                            try {
                                // Same offset-14 extraction ending at the first } as in the chat
                                // handler, so it reads the value only when expiry_time is the last
                                // key.
                                String expiryStr = jsonData.substring(jsonData.indexOf("\"expiry_time\":") + 14);
                                expiryStr = expiryStr.substring(0, expiryStr.indexOf("}"));
                                long expiryTime = Long.parseLong(expiryStr);
                                long currentTimeMs = System.currentTimeMillis();
                                
                        // An expiry in the past lifts the mute through the mute manager and
                        // returns without a message.
                        if (expiryTime <= currentTimeMs) {
                            plugin.getMuteManager().unmutePlayerWithCaseId(player, null, "System", "IP Mute expired");
                            return;
                        }
                                
                                remainingSeconds = (expiryTime - currentTimeMs) / 1000;
                                durationDisplay = DurationParser.formatDuration(remainingSeconds);
                                untilMessage = muteModule.getConfig().getFormattedUntilMessage(remainingSeconds);
                            } catch (Exception e) {
                                logger.warning("Failed to parse expiry time for IP mute case " + activeCaseId + ": " + e.getMessage());
                            }
                        }
                        
                        // With nothing parsed, or under one second left, the full duration is
                        // shown instead.
                        if (remainingSeconds == 0 && durationSeconds > 0) {
                            durationDisplay = DurationParser.formatDuration(durationSeconds);
                            untilMessage = muteModule.getConfig().getFormattedUntilMessage(durationSeconds);
                        }
                    }
                    
                    // Uses the IP-mute lines from config rather than the account-mute lines.
                    List<String> ipMuteLines = muteModule.getConfig().getIpMuteMessageLines();
                    StringBuilder ipMuteMessage = new StringBuilder();
                    
                    for (String line : ipMuteLines) {
                        String processedLine = line
                            .replace("{staff}", staffName)
                            .replace("{reason}", reason)
                            .replace("{duration}", originalDuration)
                            .replace("{remaining}", durationDisplay)
                            .replace("{until}", untilMessage)
                            .replace("{time}", currentTime)
                            .replace("{caseid}", String.valueOf(activeCaseId));
                        
                        if (ipMuteMessage.length() > 0) {
                            ipMuteMessage.append("\n");
                        }
                        ipMuteMessage.append(processedLine);
                    }
                    
                    Component messageComponent = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(ipMuteMessage.toString()));
                    
                    if (event.isAsynchronous()) {
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            player.sendMessage(messageComponent);
                        });
                    } else {
                        player.sendMessage(messageComponent);
                    }
                    // Returning skips the generic message below.
                    return;
                }
            }
            
            // Generic fallback: reason is fixed as IP Muted, duration and remaining as Permanent,
            // and case id as N/A.
            List<String> ipMuteLines = muteModule.getConfig().getIpMuteMessageLines();
            String currentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            String consoleName = plugin.getConfigManager().getConsoleName();
            
            StringBuilder ipMuteMessage = new StringBuilder();
            for (String line : ipMuteLines) {
                String processedLine = line
                    .replace("{staff}", consoleName)
                    .replace("{reason}", "IP Muted")
                    .replace("{duration}", "Permanent")
                    .replace("{remaining}", "Permanent")
                    .replace("{until}", muteModule.getConfig().getPermanentMessage())
                    .replace("{time}", currentTime)
                    .replace("{caseid}", "N/A");
                
                if (ipMuteMessage.length() > 0) {
                    ipMuteMessage.append("\n");
                }
                ipMuteMessage.append(processedLine);
            }
            
            Component messageComponent = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(ipMuteMessage.toString()));
            
            if (event.isAsynchronous()) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(messageComponent);
                });
            } else {
                player.sendMessage(messageComponent);
            }
            
        } catch (Exception e) {
            logger.warning("Failed to handle IP mute message for " + player.getName() + ": " + e.getMessage());
        }
    }
    
    /**
     * Unlike the account-mute notifier, this awaits every lookup with get() on the calling thread.
     * It sends the notice whether or not a record or case is found, with Unknown as the time left
     * when none is.
     */
    private void sendStaffNotificationForIpMutedChat(String playerName) {
        try {
            MuteModule muteModule = plugin.getMuteModule();
            if (muteModule == null || !muteModule.isEnabled()) {
                return;
            }
            
            if (!muteModule.getConfig().isStaffNotificationEnabled()) {
                return;
            }
            
            String messageTemplate = muteModule.getConfig().getStaffNotificationMessage();
            if (messageTemplate == null || messageTemplate.isEmpty()) {
                return;
            }
            
            CompletableFuture<PlayerData> playerDataFuture = plugin.getDatabaseManager()
                    .getPlayerRepository()
                    .getPlayerByName(playerName);
            
            // Holds the chat thread for the name lookup.
            PlayerData playerData = playerDataFuture.get();
            
            String durationLeft = "Unknown";
            
            // A missing record, or one without its own IP flag, such as an account muted only
            // through a shared address, leaves durationLeft as Unknown.
            if (playerData != null && playerData.isIpMuted()) {
                // Asks for an IP_MUTE case rather than a MUTE case.
                Integer activeCaseId = plugin.getDatabaseManager().getHistoryRepository()
                        .getActiveCaseIdOr(playerData.getUuid(), "IP_MUTE", playerData.getActiveCase()).get();
                if (activeCaseId != null && activeCaseId > 0) {
                    CompletableFuture<HistoryEntry> historyFuture = plugin.getDatabaseManager()
                            .getHistoryRepository()
                            .getHistoryEntryByCaseId(activeCaseId);
                    
                    HistoryEntry historyEntry = historyFuture.get();
                    // Both IP_MUTE and IPMUTE are accepted as the entry type.
                    if (historyEntry != null && ("IP_MUTE".equals(historyEntry.getPunishmentType()) || 
                                               "IPMUTE".equals(historyEntry.getPunishmentType()))) {
                        long durationSeconds = historyEntry.getDuration();
                        
                        // 0 and negative durations read as Permanent.
                        if (durationSeconds <= 0) {
                            durationLeft = "Permanent";
                        } else {
                            long remainingSeconds = 0;
                            String jsonData = historyEntry.getAdditionalData();
                            if (jsonData != null && !jsonData.isEmpty()) {
                                try {
                                    // A plain text scan is used when the exact quoted key and
                                    // colon appear; otherwise the data goes to Gson.
                                    if (jsonData.contains("\"expiry_time\":")) {
                                        int expiryStart = jsonData.indexOf("\"expiry_time\":") + 14;
                                        String expiryStr = jsonData.substring(expiryStart);
                                        
                                        // The value ends at the first comma, else the first },
                                        // else the end of the string, and trim drops surrounding
                                        // spaces: {"expiry_time": 125000, "a":1} gives 125000.
                                        int expiryEnd = expiryStr.contains(",") ? expiryStr.indexOf(",") : 
                                                       expiryStr.contains("}") ? expiryStr.indexOf("}") : expiryStr.length();
                                        expiryStr = expiryStr.substring(0, expiryEnd).trim();
                                        
                                        // The clamp keeps a past expiry at 0 seconds left instead
                                        // of a negative count.
                                        long expiryTimeMs = Long.parseLong(expiryStr);
                                        long currentTimeMs = System.currentTimeMillis();
                                        remainingSeconds = Math.max(0, (expiryTimeMs - currentTimeMs) / 1000);
                                    } else {
                                        // Without the quoted snake-case key, the data is parsed as
                                        // a JSON object and read under expiryTime instead.
                                        JsonObject json = JsonParser.parseString(jsonData).getAsJsonObject();
                                        if (json.has("expiryTime")) {
                                            long expiryTimeMs = json.get("expiryTime").getAsLong();
                                            long currentTimeMs = System.currentTimeMillis();
                                            remainingSeconds = Math.max(0, (expiryTimeMs - currentTimeMs) / 1000);
                                        } else {
                                            // No expiry under either key falls back to the full
                                            // duration.
                                            remainingSeconds = durationSeconds;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any parse error is logged and the full duration is shown
                                    // instead.
                                    logger.warning("Failed to parse expiry time for IP mute: " + e.getMessage());
                                    remainingSeconds = durationSeconds;
                                }
                            } else {
                                remainingSeconds = durationSeconds;
                            }
                            
                            durationLeft = DurationParser.formatDuration(remainingSeconds);
                        }
                    }
                }
            }
            
            // {player} gets an (IP Muted) suffix, which sets this notice apart from the
            // account-mute one that shares the template.
            String message = messageTemplate
                .replace("{player}", playerName + " (IP Muted)")
                .replace("{duration_left}", durationLeft);
            
            // Each online player with the notifications permission receives the colorized text.
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                if (onlinePlayer.hasPermission("zenith.mute.chat.notifications")) {
                    onlinePlayer.sendMessage(ColorUtils.colorize(message));
                }
            }
            
            // The console copy is colour-stripped.
            plugin.getLogger().info(ColorUtils.stripColors(message));
            
        } catch (Exception e) {
            // Errors, including failed lookups, are logged and no notice is sent.
            logger.warning("Failed to send staff notification for IP muted player chat: " + e.getMessage());
        }
    }
    
    /**
     * Both the mute check and the message builder resolve the sender's address through this single
     * delegation to IPUtils.
     */
    private String getPlayerIp(Player player) {
        return IPUtils.getPlayerIp(plugin, player);
    }
    
    /**
     * Finds the IP-mute case behind the sender's address by scanning the accounts recorded with
     * that address, then sends the filled IP-mute lines. All lookups are awaited with get(), and
     * messages go out through player.sendMessage on the current thread, without the scheduler hop
     * used in onPlayerChat.
     */
    private void handleIpMuteMessageForPlayer(AsyncChatEvent event, Player player, MuteModule muteModule) {
        try {
            String playerIp = getPlayerIp(player);
            // No address means no message, even though the caller has already cancelled the chat.
            if (playerIp == null || playerIp.isEmpty()) {
                return;
            }
            
            CompletableFuture<List<PlayerData>> playersWithIpFuture = plugin.getDatabaseManager()
                    .getPlayerRepository()
                    .getPlayersByIp(playerIp);
            
            // An empty list skips the loop and leads to the unfilled fallback message.
            List<PlayerData> playersWithIp = playersWithIpFuture.get();
            
            // Find the active IP mute entry among all accounts sharing this IP
            HistoryEntry historyEntry = null;
            for (PlayerData playerData : playersWithIp) {
                // Only accounts carrying their own IP flag are asked for an IP_MUTE case; the
                // others get null and are skipped.
                Integer caseId = playerData.isIpMuted() ? plugin.getDatabaseManager().getHistoryRepository()
                        .getActiveCaseIdOr(playerData.getUuid(), "IP_MUTE", playerData.getActiveCase()).get() : null;
                if (caseId != null) {
                    CompletableFuture<HistoryEntry> historyFuture = plugin.getDatabaseManager()
                            .getHistoryRepository()
                            .getHistoryEntryByCaseId(caseId);
                    
                    HistoryEntry entry = historyFuture.get();
                    // The first account in list order whose case is an IP_MUTE entry wins; later
                    // accounts are not checked.
                    if (entry != null && "IP_MUTE".equals(entry.getPunishmentType())) {
                        historyEntry = entry;
                        break;
                    }
                }
            }
            
            // With no matching case, the configured lines are sent as written, so placeholders
            // such as {reason} stay unreplaced.
            if (historyEntry == null) {
                List<String> ipMuteLines = muteModule.getConfig().getIpMuteMessageLines();
                StringBuilder ipMuteMessage = new StringBuilder();
                for (String line : ipMuteLines) {
                    if (ipMuteMessage.length() > 0) {
                        ipMuteMessage.append("\n");
                    }
                    ipMuteMessage.append(line);
                }
                Component messageComponent = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(ipMuteMessage.toString()));
                player.sendMessage(messageComponent);
                return;
            }
            
            // Defaults for a null staff name and reason keep the replace calls from receiving
            // null.
            String staffName = historyEntry.getStaffName() != null ? historyEntry.getStaffName() : plugin.getConfigManager().getConsoleName();
            String reason = historyEntry.getReason() != null ? historyEntry.getReason() : "IP Muted";
            long durationSeconds = historyEntry.getDuration();
            // The case id comes from the entry rather than the sender's record, since the case may
            // belong to another account on the same address.
            int caseId = historyEntry.getCaseId();
            String currentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            
            long remainingSeconds = 0;
            // Only -1 becomes Permanent for {duration}; other values are formatted.
            String originalDuration = durationSeconds == -1 ? "Permanent" : DurationParser.formatDuration(durationSeconds);
            String durationDisplay = "Permanent";
            String untilMessage = muteModule.getConfig().getPermanentMessage();
            
            if (durationSeconds > 0) {
                String jsonData = historyEntry.getAdditionalData();
                if (jsonData != null && jsonData.contains("expiry_time")) {
                    try {
                        // Offset-14 extraction up to the first }, as in onPlayerChat.
                        String expiryStr = jsonData.substring(jsonData.indexOf("\"expiry_time\":") + 14);
                        expiryStr = expiryStr.substring(0, expiryStr.indexOf("}"));
                        long expiryTime = Long.parseLong(expiryStr);
                        long currentTimeMs = System.currentTimeMillis();
                        
                        // A past expiry calls the mute manager with the sender, not the account
                        // that holds the case, and nothing is sent.
                        if (expiryTime <= currentTimeMs) {
                            plugin.getMuteManager().unmutePlayerWithCaseId(player, null, "System", "IP Mute expired");
                            return;
                        }
                        
                        remainingSeconds = (expiryTime - currentTimeMs) / 1000;
                        durationDisplay = DurationParser.formatDuration(remainingSeconds);
                        untilMessage = muteModule.getConfig().getFormattedUntilMessage(remainingSeconds);
                    } catch (Exception e) {
                        logger.warning("Failed to parse expiry time for IP mute case " + caseId + ": " + e.getMessage());
                    }
                }
                
                // With nothing parsed, or under one second left, the full duration is shown
                // instead.
                if (remainingSeconds == 0 && durationSeconds > 0) {
                    durationDisplay = DurationParser.formatDuration(durationSeconds);
                    untilMessage = muteModule.getConfig().getFormattedUntilMessage(durationSeconds);
                }
            }
            
            List<String> ipMuteLines = muteModule.getConfig().getIpMuteMessageLines();
            StringBuilder ipMuteMessage = new StringBuilder();
            // A newline goes before every line except the first.
            for (String line : ipMuteLines) {
                if (ipMuteMessage.length() > 0) {
                    ipMuteMessage.append("\n");
                }
                // Unlike the other player messages, {player} is also filled here, with the (IP
                // Muted) suffix.
                String processedLine = line
                    .replace("{player}", player.getName() + " (IP Muted)")
                    .replace("{staff}", staffName)
                    .replace("{reason}", reason)
                    .replace("{duration}", originalDuration)
                    .replace("{remaining}", durationDisplay)
                    .replace("{until}", untilMessage)
                    .replace("{time}", currentTime)
                    .replace("{caseid}", String.valueOf(caseId));
                ipMuteMessage.append(processedLine);
            }
            
            Component messageComponent = LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(ipMuteMessage.toString()));
            // Sent from the current thread, with no scheduler hop.
            player.sendMessage(messageComponent);
            
        } catch (Exception e) {
            // Errors, including failed lookups, are logged and no message is sent.
            logger.warning("Failed to handle IP mute message for " + player.getName() + ": " + e.getMessage());
        }
    }
}
