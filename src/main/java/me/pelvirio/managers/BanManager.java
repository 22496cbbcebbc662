/*
 * Bans, IP-bans and unbans players, online or offline, doing each request off the server thread
 * inside a CompletableFuture. Every ban method follows the same path: claim the target's UUID in
 * banningPlayers, check the stored player record for an existing ban, write a history entry whose
 * positive ID becomes the case ID, log it to the Discord channel logger when one exists, update
 * the player's ban flags and, for an online target, schedule a server-thread task that notifies
 * the proxy and kicks the player. The ban messages and kick screen come from banModule's config,
 * so setBanModule has to be called before online bans run. Each ban method completes with -1 on
 * failure.
 */
package me.pelvirio.managers;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.ban.BanListType;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.events.ZenithEventBus;
import me.pelvirio.api.events.ban.PlayerBanEvent;
import me.pelvirio.api.events.ban.PlayerUnbanEvent;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.modules.ban.BanModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.DurationParser;
import me.pelvirio.utils.IPUtils;
import me.pelvirio.utils.ProxyMessaging;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class BanManager {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final HistoryRepository historyRepository;
    /**
     * Left null by the constructor until setBanModule assigns it; the chat messages, disconnect
     * lines, until and permanent texts and the network-wide setting are all read from its config.
     */
    private BanModule banModule;

    // Players whose ban is currently being processed
    private final Map<UUID, Boolean> banningPlayers;

    public BanManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        // The history repository is fetched once here and reused by every method, so
        // getDatabaseManager() must already return a working manager when this object is built.
        this.historyRepository = plugin.getDatabaseManager().getHistoryRepository();
        this.banModule = null; 
        // A ConcurrentHashMap is used because the ban methods run on pool threads and claim
        // entries with putIfAbsent; the stored value is always true, so the map acts as a set of
        // UUIDs whose ban is in progress.
        this.banningPlayers = new ConcurrentHashMap<>();
    }
    
    
    public void setBanModule(BanModule banModule) {
        this.banModule = banModule;
    }

    /**
     * Bans an online player by UUID and kicks them; durationSeconds of 0 means permanent. The
     * future completes with the new case ID, or -1 when another ban on the same UUID is running,
     * the database already marks the player banned or IP-banned, the history write returns no
     * positive ID, or any step throws.
     */
    public CompletableFuture<Integer> banPlayerWithCaseId(Player target, Player staffPlayer, String staffName, String reason, long durationSeconds) {
        // supplyAsync without an executor runs on the common ForkJoinPool, so the blocking join
        // and get calls below wait on a pool thread and not on the server thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                UUID targetUuid = target.getUniqueId();
                String targetName = target.getName();
                String targetIp = getPlayerIp(target);
                // For a console ban the history entry and Discord entry get new UUID(0, 0) as the
                // staff UUID, while the PlayerBanEvent further down gets null instead.
                UUID staffUuid = (staffPlayer != null) ? staffPlayer.getUniqueId() : new UUID(0, 0); 
                // When staffPlayer is null the staffName argument is ignored and the configured
                // console name is recorded in its place.
                String actualStaffName = (staffPlayer != null) ? staffName : plugin.getConfigManager().getConsoleName();

                
                // putIfAbsent returns null only to the first caller, so of two concurrent bans on
                // one UUID only the first continues; the second returns -1 and leaves the flag
                // alone because it belongs to the first.
                if (banningPlayers.putIfAbsent(targetUuid, true) != null) {
                    logger.warning("Player " + targetName + " is already being banned");
                    return -1;
                }

                // From this point on, every exit removes the flag again; otherwise the UUID would
                // stay claimed and all later bans on it would stop at the putIfAbsent check.
                if (isAlreadyBanned(targetUuid)) {
                    logger.warning("Player " + targetName + " is already banned");
                    banningPlayers.remove(targetUuid);
                    return -1;
                }

                
                
                String durationDisplay = DurationParser.formatDuration(durationSeconds);
                // Expiry is absolute milliseconds: for durationSeconds 3600 and a current time of
                // T ms it is T + 3,600,000, while 0 keeps the expiry at 0 to mark a permanent ban.
                long expiryTime = (durationSeconds == 0) ? 0 : System.currentTimeMillis() + (durationSeconds * 1000);
                // join blocks until the repository has stored the row and returns its ID. The
                // duration column takes an int, so the long is cast, and the extra data is a JSON
                // object built by string concatenation, for example
                // {"action":"ban","duration_seconds":3600,"expiry_time":T+3600000}.
                int caseId = historyRepository.createHistoryEntry(
                    targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                    "BAN", reason, (int)((durationSeconds == 0) ? 0 : durationSeconds),
                    "{\"action\":\"ban\",\"duration_seconds\":" + durationSeconds + ",\"expiry_time\":" + expiryTime + "}"
                ).join();

                // The repository's ID is treated as a case ID only when it is positive; zero or a
                // negative value takes the else branch and returns -1.
                if (caseId > 0) {
                    logger.info("Created ban history entry with case ID: " + caseId);

                    
                    // The Discord entry rebuilds the same fields as the stored row with the
                    // current time as its timestamp and active set to true, so it carries the case
                    // ID just returned.
                    if (plugin.getDiscordChannelLogger() != null) {
                        logger.debug(" Attempting to log ban to Discord channel");
                        HistoryEntry historyEntry = new HistoryEntry(
                                caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                                "BAN", reason, System.currentTimeMillis(), (int)((durationSeconds == 0) ? 0 : durationSeconds), true,
                                "{\"action\":\"ban\",\"duration_seconds\":" + durationSeconds + ",\"expiry_time\":" + expiryTime + "}"
                        );
                        plugin.getDiscordChannelLogger().logBan(historyEntry);
                    } else {
                        logger.warning("DEBUG: Discord Channel Logger is null!");
                    }

                    
                    // The ban flags (banned true, IP-banned false) are written asynchronously and
                    // never awaited; the outcome is only logged, and the case ID can be returned
                    // before the write has finished.
                    plugin.getDatabaseManager().getPlayerRepository().updatePlayerBanStatus(targetUuid, true, false, caseId)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player ban status for " + targetName);
                            } else {
                                logger.warning("Failed to update player ban status for " + targetName);
                            }
                        });

                    
                    // Each placeholder is replaced literally; with staff "Mod", duration "1h" and
                    // case 42, a template "{staff} banned you for {duration} (#{caseid})" becomes
                    // "Mod banned you for 1h (#42)".
                    String playerMessage = banModule.getConfig().getPlayerBannedMessage()
                            .replace("{staff}", actualStaffName)
                            .replace("{reason}", reason)
                            .replace("{duration}", durationDisplay)
                            .replace("{caseid}", String.valueOf(caseId));
                    Component messageComponent = LegacyComponentSerializer.legacySection()
                            .deserialize(ColorUtils.colorize(playerMessage));
                    
                    
                    // Sending chat and kicking a player are handed to runTask so they happen on
                    // the server thread; within that task the proxy notice goes out first, then
                    // the chat message.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        
                        if (banModule != null && banModule.getConfig() != null && banModule.getConfig().isNetworkWideEnabled()) {
                            // The last argument, false, marks this proxy notice as a normal ban;
                            // the IP-ban methods pass true.
                            ProxyMessaging.sendBanMessage(plugin, targetUuid, targetName, false);
                        }
                        
                        target.sendMessage(messageComponent);
                        // The kick waits one tick so the chat message sent just before it can
                        // reach the player before the connection closes.
                        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                            disconnectPlayerWithBanScreen(target, actualStaffName, reason, durationDisplay, caseId, false);
                        }, 1L);
                    });

                    
                    // Console bans publish null as the staff UUID in the event, unlike the zero
                    // UUID stored in the history entry above.
                    UUID actualStaffUuid = (staffPlayer != null) ? staffPlayer.getUniqueId() : null;
                    PlayerBanEvent banEvent = new PlayerBanEvent(targetUuid, targetName, actualStaffUuid, actualStaffName, reason, caseId, false, durationSeconds);
                    ZenithEventBus.getInstance().publish(banEvent);
                    
                    
                    // The flag is cleared as soon as the records are written and the kick is
                    // scheduled, not after the scheduled kick has run.
                    banningPlayers.remove(targetUuid);
                    
                    return caseId;
                } else {
                    logger.error("Failed to create ban history entry");
                    
                    banningPlayers.remove(targetUuid);
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error in banPlayerWithCaseId", e);
                
                // target.getUniqueId() is called again here because targetUuid is declared inside
                // the try block and cannot be seen from the catch.
                banningPlayers.remove(target.getUniqueId());
                return -1;
            }
        });
    }


    /**
     * Same flow as banPlayerWithCaseId with IP-ban values: the history type is IP_BAN, the JSON
     * also stores the IP, the flags are written as banned false and IP-banned true, and the chat
     * message, kick lines and proxy notice use their IP-ban forms. Completes with the case ID or
     * -1.
     */
    public CompletableFuture<Integer> ipBanPlayerWithCaseId(Player target, Player staffPlayer, String staffName, String reason, long durationSeconds) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                UUID targetUuid = target.getUniqueId();
                String targetName = target.getName();
                String targetIp = getPlayerIp(target);
                UUID staffUuid = (staffPlayer != null) ? staffPlayer.getUniqueId() : new UUID(0, 0); 
                String actualStaffName = (staffPlayer != null) ? staffName : plugin.getConfigManager().getConsoleName();

                
                if (banningPlayers.putIfAbsent(targetUuid, true) != null) {
                    logger.warning("Player " + targetName + " is already being IP banned");
                    return -1;
                }

                if (isAlreadyBanned(targetUuid)) {
                    logger.warning("Player " + targetName + " is already banned");
                    banningPlayers.remove(targetUuid);
                    return -1;
                }

                
                long expiryTime = (durationSeconds == 0) ? 0 : System.currentTimeMillis() + (durationSeconds * 1000);
                String durationDisplay = DurationParser.formatDuration(durationSeconds);
                // The target IP is inserted between quotes in the JSON by plain concatenation, so
                // the stored extra data has the shape {"action":"ip_ban",...,"ip":"<address>"}.
                int caseId = historyRepository.createHistoryEntry(
                    targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                    "IP_BAN", reason, (int)((durationSeconds == 0) ? 0 : durationSeconds),
                    "{\"action\":\"ip_ban\",\"duration_seconds\":" + durationSeconds + ",\"expiry_time\":" + expiryTime + ",\"ip\":\"" + targetIp + "\"}"
                ).join();

                if (caseId > 0) {
                    logger.info("Created IP ban history entry with case ID: " + caseId);

                    
                    if (plugin.getDiscordChannelLogger() != null) {
                        HistoryEntry historyEntry = new HistoryEntry(
                                caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                                "IP_BAN", reason, System.currentTimeMillis(), (int)((durationSeconds == 0) ? 0 : durationSeconds), true,
                                "{\"action\":\"ip_ban\",\"duration_seconds\":" + durationSeconds + ",\"expiry_time\":" + expiryTime + ",\"ip\":\"" + targetIp + "\"}"
                        );
                        plugin.getDiscordChannelLogger().logBan(historyEntry);
                    }

                    
                    // The flag pair is reversed compared with a normal ban: banned false and
                    // IP-banned true, again written without waiting for the result.
                    plugin.getDatabaseManager().getPlayerRepository().updatePlayerBanStatus(targetUuid, false, true, caseId)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player IP ban status for " + targetName);
                            } else {
                                logger.warning("Failed to update player IP ban status for " + targetName);
                            }
                        });

                    
                    // The IP-ban template from the config is used here, with the same four
                    // placeholders as the normal ban message.
                    String playerMessage = banModule.getConfig().getPlayerIpBannedMessage()
                            .replace("{staff}", actualStaffName)
                            .replace("{reason}", reason)
                            .replace("{duration}", durationDisplay)
                            .replace("{caseid}", String.valueOf(caseId));
                    Component messageComponent = LegacyComponentSerializer.legacySection()
                            .deserialize(ColorUtils.colorize(playerMessage));
                    
                    
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        
                        // The final true tells the proxy this is an IP ban.
                        if (banModule != null && banModule.getConfig() != null && banModule.getConfig().isNetworkWideEnabled()) {
                            ProxyMessaging.sendBanMessage(plugin, targetUuid, targetName, true);
                        }
                        
                        target.sendMessage(messageComponent);
                        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                            disconnectPlayerWithBanScreen(target, actualStaffName, reason, durationDisplay, caseId, true);
                        }, 1L);
                    });

                    
                    UUID actualStaffUuid = (staffPlayer != null) ? staffPlayer.getUniqueId() : null;
                    PlayerBanEvent banEvent = new PlayerBanEvent(targetUuid, targetName, actualStaffUuid, actualStaffName, reason, caseId, true, durationSeconds);
                    ZenithEventBus.getInstance().publish(banEvent);
                    
                    
                    banningPlayers.remove(targetUuid);
                    
                    return caseId;
                } else {
                    logger.error("Failed to create IP ban history entry");
                    
                    banningPlayers.remove(targetUuid);
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error in ipBanPlayerWithCaseId", e);
                
                banningPlayers.remove(target.getUniqueId());
                return -1;
            }
        });
    }


    
    
    /**
     * Builds the kick screen from the configured disconnect lines and kicks the player, and must
     * run on the server thread because it calls player.kick. If anything in building it throws,
     * the player is still kicked with a plain fallback text.
     */
    private void disconnectPlayerWithBanScreen(Player player, String staffName, String reason, String duration, int caseId, boolean isIpBan) {
        try {
            
            // This flag only decides whether the kick is logged; both branches below kick the
            // player the same way.
            boolean networkWide = banModule != null && banModule.getConfig().isNetworkWideEnabled();
            
            
            // IP bans and normal bans have separate line lists in the config; isIpBan picks which
            // one is filled in.
            List<String> disconnectLines = isIpBan ? 
                banModule.getConfig().getIpDisconnectLines() : 
                banModule.getConfig().getDisconnectLines();
            
            
            // The {time} placeholder gets the server's local time formatted as year-month-day
            // hour:minute:second.
            String currentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            
            
            String untilMessage;
            // Only a formatted duration exactly equal to "Permanent" selects the permanent text;
            // every other duration fills the {duration} placeholder of the until template.
            if (duration != null && duration.equals("Permanent")) {
                untilMessage = banModule.getConfig().getPermanentMessage();
            } else {
                untilMessage = banModule.getConfig().getUntilMessage().replace("{duration}", duration);
            }
            
            
            StringBuilder disconnectMessage = new StringBuilder();
            // Each configured line gets all six placeholders replaced; {until} is filled with the
            // text chosen just above, and that text has already had its own {duration} replaced.
            for (String line : disconnectLines) {
                String processedLine = line
                        .replace("{staff}", staffName)
                        .replace("{reason}", reason)
                        .replace("{duration}", duration)
                        .replace("{until}", untilMessage)
                        .replace("{time}", currentTime)
                        .replace("{caseid}", String.valueOf(caseId));
                
                // A newline is added only between lines, so the lines "A" and "B" become "A\nB"
                // with no leading or trailing break, and an empty list gives an empty kick
                // message.
                if (disconnectMessage.length() > 0) {
                    disconnectMessage.append("\n");
                }
                disconnectMessage.append(processedLine);
            }
            
            
            // The joined text is parsed as legacy section-sign formatted text into a single
            // component used as the kick reason.
            Component component = LegacyComponentSerializer.legacySection().deserialize(disconnectMessage.toString());
            
            
            if (networkWide) {
                
                player.kick(component);
                logger.info("Kicked player " + player.getName() + " from network due to ban (Case ID: " + caseId + ")");
            } else {
                
                player.kick(component);
            }
            
        } catch (Exception e) {
            logger.error("Error creating ban disconnect screen", e);
            
            // Any failure while building the screen, such as a missing config, still removes the
            // player, just with this plain text in place of the configured lines.
            player.kick(net.kyori.adventure.text.Component.text("You have been banned!"));
        }
    }

    
    /**
     * Looks up the stored player record and blocks on it; true means the record is marked as
     * banned or IP-banned. A missing record or a failed lookup both give false, so the ban methods
     * go ahead in those cases.
     */
    private boolean isAlreadyBanned(UUID playerUuid) {
        try {
            CompletableFuture<PlayerData> playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(playerUuid);
            PlayerData playerData = playerDataFuture.get();
            
            if (playerData == null) {
                return false; 
            }
            
            
            return playerData.isBanned() || playerData.isIpBanned();
        } catch (Exception e) {
            logger.warning("Failed to check if player is already banned: " + e.getMessage());
            return false;
        }
    }

    /**
     * Bans a player found by name in the player repository without needing them online; it sends
     * no message and kicks no one, only storing the case, logging it and publishing the event.
     * Completes with -1 when the name is unknown or with the same failures as the online ban.
     */
    public CompletableFuture<Integer> banOfflinePlayerWithCaseId(String targetName, Player staffPlayer, String staffName, String reason, long durationSeconds) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                
                CompletableFuture<PlayerData> playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(targetName);
                PlayerData playerData = playerDataFuture.get();
                
                if (playerData == null) {
                    logger.warning("Player " + targetName + " not found in database");
                    return -1;
                }
                
                UUID targetUuid = playerData.getUuid();
                // The IP saved in the history entry is the most recent one stored for the player,
                // since no live connection is available to read.
                String targetIp = playerData.getLatestIp();
                UUID staffUuid = (staffPlayer != null) ? staffPlayer.getUniqueId() : new UUID(0, 0);
                String actualStaffName = (staffPlayer != null) ? staffName : plugin.getConfigManager().getConsoleName();

                
                // The claim can happen only after the name lookup because the UUID is what gets
                // claimed; an unknown name returns -1 before any flag exists.
                if (banningPlayers.putIfAbsent(targetUuid, true) != null) {
                    logger.warning("Player " + targetName + " is already being banned");
                    return -1;
                }

                if (isAlreadyBanned(targetUuid)) {
                    logger.warning("Player " + targetName + " is already banned");
                    banningPlayers.remove(targetUuid);
                    return -1;
                }

                
                
                String durationDisplay = DurationParser.formatDuration(durationSeconds);
                long expiryTime = (durationSeconds == 0) ? 0 : System.currentTimeMillis() + (durationSeconds * 1000);
                int caseId = historyRepository.createHistoryEntry(
                    targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                    "BAN", reason, (int)((durationSeconds == 0) ? 0 : durationSeconds),
                    "{\"action\":\"ban\",\"duration_seconds\":" + durationSeconds + ",\"expiry_time\":" + expiryTime + "}"
                ).join();

                if (caseId > 0) {
                    logger.info("Offline player " + targetName + " banned by " + actualStaffName + " for " + durationDisplay + " - Case ID: " + caseId);

                    
                    if (plugin.getDiscordChannelLogger() != null) {
                        HistoryEntry historyEntry = new HistoryEntry(
                                caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                                "BAN", reason, System.currentTimeMillis(), (int)((durationSeconds == 0) ? 0 : durationSeconds), true,
                                "{\"action\":\"ban\",\"duration_seconds\":" + durationSeconds + ",\"expiry_time\":" + expiryTime + "}"
                        );
                        plugin.getDiscordChannelLogger().logBan(historyEntry);
                    }

                    
                    plugin.getDatabaseManager().getPlayerRepository().updatePlayerBanStatus(targetUuid, true, false, caseId)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player ban status for " + targetName);
                            } else {
                                logger.warning("Failed to update player ban status for " + targetName);
                            }
                        });

                    
                    // Here the flag is cleared before the event is published, the reverse of the
                    // online methods, so event listeners run with the UUID already free.
                    banningPlayers.remove(targetUuid);
                    
                    UUID actualStaffUuid = (staffPlayer != null) ? staffPlayer.getUniqueId() : null;
                    PlayerBanEvent banEvent = new PlayerBanEvent(targetUuid, targetName, actualStaffUuid, actualStaffName, reason, caseId, false, durationSeconds);
                    ZenithEventBus.getInstance().publish(banEvent);

                    return caseId;
                } else {
                    logger.error("Failed to create ban history entry for offline player");
                    
                    banningPlayers.remove(targetUuid);
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error in banOfflinePlayerWithCaseId", e);
                
                // The UUID is not in scope in the catch, so the name is looked up again to clear
                // the flag; if that lookup throws or returns no record, the failure is logged and
                // the flag is not removed.
                try {
                    banningPlayers.remove(plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(targetName).join().getUuid());
                } catch (Exception lookupError) {
                    logger.warning("Failed to look up " + targetName + " to clear ban flag: " + lookupError.getMessage());
                }
                return -1;
            }
        });
    }

    
    /**
     * Offline form of the IP ban: the target is found by name, the stored latest IP goes into the
     * IP_BAN history entry and its JSON, and the flags are written as banned false and IP-banned
     * true, with no message or kick.
     */
    public CompletableFuture<Integer> ipBanOfflinePlayerWithCaseId(String targetName, Player staffPlayer, String staffName, String reason, long durationSeconds) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                
                CompletableFuture<PlayerData> playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(targetName);
                PlayerData playerData = playerDataFuture.get();
                
                if (playerData == null) {
                    logger.warning("Player " + targetName + " not found in database");
                    return -1;
                }
                
                UUID targetUuid = playerData.getUuid();
                String targetIp = playerData.getLatestIp();
                UUID staffUuid = (staffPlayer != null) ? staffPlayer.getUniqueId() : new UUID(0, 0);
                String actualStaffName = (staffPlayer != null) ? staffName : plugin.getConfigManager().getConsoleName();

                
                if (banningPlayers.putIfAbsent(targetUuid, true) != null) {
                    logger.warning("Player " + targetName + " is already being IP banned");
                    return -1;
                }

                if (isAlreadyBanned(targetUuid)) {
                    logger.warning("Player " + targetName + " is already banned");
                    banningPlayers.remove(targetUuid);
                    return -1;
                }

                
                
                String durationDisplay = DurationParser.formatDuration(durationSeconds);
                long expiryTime = (durationSeconds == 0) ? 0 : System.currentTimeMillis() + (durationSeconds * 1000);
                int caseId = historyRepository.createHistoryEntry(
                    targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                    "IP_BAN", reason, (int)((durationSeconds == 0) ? 0 : durationSeconds),
                    "{\"action\":\"ip_ban\",\"duration_seconds\":" + durationSeconds + ",\"expiry_time\":" + expiryTime + ",\"ip\":\"" + targetIp + "\"}"
                ).join();

                if (caseId > 0) {
                    logger.info("Offline player " + targetName + " IP banned by " + actualStaffName + " for " + durationDisplay + " - Case ID: " + caseId);

                    
                    if (plugin.getDiscordChannelLogger() != null) {
                        HistoryEntry historyEntry = new HistoryEntry(
                                caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                                "IP_BAN", reason, System.currentTimeMillis(), (int)((durationSeconds == 0) ? 0 : durationSeconds), true,
                                "{\"action\":\"ip_ban\",\"duration_seconds\":" + durationSeconds + ",\"expiry_time\":" + expiryTime + ",\"ip\":\"" + targetIp + "\"}"
                        );
                        plugin.getDiscordChannelLogger().logBan(historyEntry);
                    }

                    
                    plugin.getDatabaseManager().getPlayerRepository().updatePlayerBanStatus(targetUuid, false, true, caseId)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player IP ban status for " + targetName);
                            } else {
                                logger.warning("Failed to update player IP ban status for " + targetName);
                            }
                        });

                    
                    // The event is published with isIpBan true before the flag is removed,
                    // matching the online IP-ban order.
                    UUID actualStaffUuid = (staffPlayer != null) ? staffPlayer.getUniqueId() : null;
                    PlayerBanEvent banEvent = new PlayerBanEvent(targetUuid, targetName, actualStaffUuid, actualStaffName, reason, caseId, true, durationSeconds);
                    ZenithEventBus.getInstance().publish(banEvent);
                    
                    
                    banningPlayers.remove(targetUuid);
                    
                    return caseId;
                } else {
                    logger.error("Failed to create IP ban history entry for offline player");
                    
                    banningPlayers.remove(targetUuid);
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error in ipBanOfflinePlayerWithCaseId", e);
                
                try {
                    banningPlayers.remove(plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(targetName).join().getUuid());
                } catch (Exception lookupError) {
                    logger.warning("Failed to look up " + targetName + " to clear ban flag: " + lookupError.getMessage());
                }
                return -1;
            }
        });
    }

    
    /**
     * Bans an online player with caller-supplied extra data in place of the generated JSON,
     * kicking them at once on the server thread. Unlike banPlayerWithCaseId it sends no chat
     * message, has no one-tick delay before the kick, and publishes no PlayerBanEvent.
     */
    public CompletableFuture<Integer> banPlayerWithDiscordData(Player target, Player staffPlayer, String staffName, String reason, long durationSeconds, String additionalData) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                UUID targetUuid = target.getUniqueId();
                String targetName = target.getName();
                String targetIp = getPlayerIp(target);
                UUID staffUuid = (staffPlayer != null) ? staffPlayer.getUniqueId() : new UUID(0, 0); 
                String actualStaffName = (staffPlayer != null) ? staffName : plugin.getConfigManager().getConsoleName();

                
                if (banningPlayers.putIfAbsent(targetUuid, true) != null) {
                    logger.warning("Player " + targetName + " is already being banned");
                    return -1;
                }

                if (isAlreadyBanned(targetUuid)) {
                    logger.warning("Player " + targetName + " is already banned");
                    banningPlayers.remove(targetUuid);
                    return -1;
                }

                
                
                String durationDisplay = DurationParser.formatDuration(durationSeconds);
                // additionalData is stored exactly as passed and no expiry time is computed here,
                // so any expiry details must already be inside that string.
                int caseId = historyRepository.createHistoryEntry(
                        targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                        "BAN", reason, (int)((durationSeconds == 0) ? 0 : durationSeconds), additionalData
                ).join();

                if (caseId > 0) {
                    logger.info("Created ban history entry with case ID: " + caseId);

                    
                    if (plugin.getDiscordChannelLogger() != null) {
                        logger.debug(" Attempting to log Discord ban to Discord channel");
                        HistoryEntry historyEntry = new HistoryEntry(
                                caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                                "BAN", reason, System.currentTimeMillis(), (int)((durationSeconds == 0) ? 0 : durationSeconds), true, additionalData
                        );
                        plugin.getDiscordChannelLogger().logBan(historyEntry);
                    } else {
                        logger.warning("DEBUG: Discord Channel Logger is null!");
                    }

                    
                    plugin.getDatabaseManager().getPlayerRepository().updatePlayerBanStatus(targetUuid, true, false, caseId)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player ban status for " + targetName);
                            } else {
                                logger.warning("Failed to update player ban status for " + targetName);
                            }
                        });

                    
                    // With no chat message to deliver first, the kick runs in the same
                    // server-thread task right after the proxy notice.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        
                        if (banModule != null && banModule.getConfig() != null && banModule.getConfig().isNetworkWideEnabled()) {
                            ProxyMessaging.sendBanMessage(plugin, targetUuid, targetName, false);
                        }
                        
                        disconnectPlayerWithBanScreen(target, actualStaffName, reason, durationDisplay, caseId, false);
                    });
                    
                    
                    banningPlayers.remove(targetUuid);
                    
                    return caseId;
                } else {
                    logger.error("Failed to create history entry for ban");
                    
                    banningPlayers.remove(targetUuid);
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error banning player", e);
                
                banningPlayers.remove(target.getUniqueId());
                return -1;
            }
        });
    }

    
    /**
     * Offline form of banPlayerWithDiscordData: the target is found by name, the caller's extra
     * data is stored verbatim, and the event is published, with no message or kick.
     */
    public CompletableFuture<Integer> banOfflinePlayerWithDiscordData(String targetName, Player staffPlayer, String staffName, String reason, long durationSeconds, String additionalData) {
        return CompletableFuture.supplyAsync(() -> {
            // Declared outside the try so the catch can clear the flag with the UUID it already
            // has, without the second name lookup the other offline methods need.
            UUID targetUuid = null;
            try {
                
                CompletableFuture<PlayerData> playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(targetName);
                PlayerData playerData = playerDataFuture.get();
                
                if (playerData == null) {
                    logger.warning("Player " + targetName + " not found in database");
                    return -1;
                }
                
                targetUuid = playerData.getUuid();
                String targetIp = playerData.getLatestIp();
                UUID staffUuid = (staffPlayer != null) ? staffPlayer.getUniqueId() : new UUID(0, 0);
                String actualStaffName = (staffPlayer != null) ? staffName : plugin.getConfigManager().getConsoleName();

                
                if (banningPlayers.putIfAbsent(targetUuid, true) != null) {
                    logger.warning("Player " + targetName + " is already being banned");
                    return -1;
                }

                if (isAlreadyBanned(targetUuid)) {
                    logger.warning("Player " + targetName + " is already banned");
                    banningPlayers.remove(targetUuid);
                    return -1;
                }

                
                
                String durationDisplay = DurationParser.formatDuration(durationSeconds);
                int caseId = historyRepository.createHistoryEntry(
                        targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                        "BAN", reason, (int)((durationSeconds == 0) ? 0 : durationSeconds), additionalData
                ).join();

                if (caseId > 0) {
                    logger.info("Offline player " + targetName + " banned by " + actualStaffName + " for " + durationDisplay + " - Case ID: " + caseId);

                    
                    if (plugin.getDiscordChannelLogger() != null) {
                        logger.debug(" Attempting to log Discord offline ban to Discord channel");
                        HistoryEntry historyEntry = new HistoryEntry(
                                caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                                "BAN", reason, System.currentTimeMillis(), (int)((durationSeconds == 0) ? 0 : durationSeconds), true, additionalData
                        );
                        plugin.getDiscordChannelLogger().logBan(historyEntry);
                    } else {
                        logger.warning("DEBUG: Discord Channel Logger is null!");
                    }

                    
                    plugin.getDatabaseManager().getPlayerRepository().updatePlayerBanStatus(targetUuid, true, false, caseId)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player ban status for " + targetName);
                            } else {
                                logger.warning("Failed to update player ban status for " + targetName);
                            }
                        });

                    
                    UUID actualStaffUuid = (staffPlayer != null) ? staffPlayer.getUniqueId() : null;
                    PlayerBanEvent banEvent = new PlayerBanEvent(targetUuid, targetName, actualStaffUuid, actualStaffName, reason, caseId, false, durationSeconds);
                    ZenithEventBus.getInstance().publish(banEvent);
                    
                    
                    banningPlayers.remove(targetUuid);
                    
                    return caseId;
                } else {
                    logger.error("Failed to create history entry for offline ban");
                    
                    banningPlayers.remove(targetUuid);
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error banning offline player", e);
                // targetUuid is still null when the failure came before or during the name lookup,
                // and then no flag was claimed, so there is nothing to remove.
                if (targetUuid != null) {
                    
                    banningPlayers.remove(targetUuid);
                }
                return -1;
            }
        });
    }


    /**
     * All IP lookups for online players go through IPUtils with the plugin instance.
     */
    private String getPlayerIp(Player player) {
        return IPUtils.getPlayerIp(plugin, player);
    }

    
    /**
     * Lifts a ban by player name: pardons the Paper profile ban list entry, deactivates the active
     * ban case, writes an UNBAN history entry, clears the stored ban flags and deactivates IP-ban
     * entries for the player's latest IP. Completes with false when the player never joined, is
     * banned in neither place, or a step throws; otherwise true.
     */
    public CompletableFuture<Boolean> unbanPlayerWithDiscordData(String playerName, Player staffPlayer, String staffName, String reason, String additionalData) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                
                OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);

                
                // Only players this server has recorded before can be unbanned; an unknown name
                // stops here with false.
                if (target == null || !target.hasPlayedBefore()) {
                    logger.warning("Player '" + playerName + "' has never joined this server!");
                    return false;
                }

                
                // The ban list is checked with the offline player's profile, the same profile that
                // is pardoned below.
                boolean isBukkitBanned = Bukkit.getBanList(BanListType.PROFILE).isBanned(target.getPlayerProfile());
                boolean isDatabaseBanned = false;

                
                try {
                    CompletableFuture<PlayerData> playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(target.getUniqueId());
                    PlayerData playerData = playerDataFuture.get();
                    if (playerData != null) {
                        isDatabaseBanned = playerData.isBanned() || playerData.isIpBanned();
                    }
                } catch (Exception e) {
                    logger.warning("Failed to check database ban status for " + playerName + ": " + e.getMessage());
                }

                // Being banned in either place is enough to continue; a failed database check
                // counts as not banned there, leaving the decision to the ban list result.
                if (!isBukkitBanned && !isDatabaseBanned) {
                    logger.warning("Player '" + playerName + "' is not banned!");
                    return false;
                }

                
                // The pardon uses the offline player's own profile, as the ban check above does.
                PlayerProfile profile = target.getPlayerProfile();
                // The pardon happens before any history work, so the ban list entry is gone even
                // if a later step throws and the method returns false.
                Bukkit.getBanList(BanListType.PROFILE).pardon(profile);

                
                Integer originalCaseIdTemp = null;
                try {
                    
                    // An active IP_BAN case is looked for first, and only if none is found (null
                    // or -1) is an active BAN case looked up; a failure in either lookup leaves no
                    // original case.
                    originalCaseIdTemp = historyRepository.getActiveBanOrMuteCaseId(target.getUniqueId(), "IP_BAN").get();
                    if (originalCaseIdTemp == null || originalCaseIdTemp == -1) {
                        
                        originalCaseIdTemp = historyRepository.getActiveBanOrMuteCaseId(target.getUniqueId(), "BAN").get();
                    }
                } catch (Exception e) {
                    logger.warning("Failed to find original ban case ID for unban: " + e.getMessage());
                }
                // Copied into a variable assigned once so the deactivateCase callback below can
                // capture it.
                Integer originalCaseId = originalCaseIdTemp;

                
                // As in the ban methods, a console unban stores the zero UUID as staff, but here
                // staffName is recorded as passed, without the console-name substitution.
                UUID staffUuid = (staffPlayer != null) ? staffPlayer.getUniqueId() : new UUID(0, 0); 

                
                String unbanAdditionalData = additionalData;
                if (originalCaseId != null && originalCaseId > 0) {
                    
                    // String.replace changes every closing brace, so {"source":"discord"} with
                    // case 42 becomes {"source":"discord","original_case_id":42}; a JSON value
                    // with nested objects would get the field added inside each of them too.
                    unbanAdditionalData = additionalData.replace("}", ",\"original_case_id\":" + originalCaseId + "}");
                    
                    
                    
                    // Deactivating the original case runs without waiting; its result is only
                    // logged and does not affect the unban outcome.
                    historyRepository.deactivateCase(originalCaseId).thenAccept(deactivated -> {
                        if (deactivated) {
                            logger.info("Deactivated original ban case ID " + originalCaseId + " for unban");
                        } else {
                            logger.warning("Failed to deactivate original ban case ID " + originalCaseId);
                        }
                    });
                }

                
                // get blocks until the UNBAN row is stored; it has a duration of 0 and a fixed
                // address string in place of the player's IP.
                int unbanCaseId = historyRepository.createHistoryEntry(
                        target.getUniqueId(), target.getName(), "0.0.0.0", staffUuid, staffName,
                        "UNBAN", reason, 0, unbanAdditionalData
                ).get(); 

                // The event and the Discord entry follow only a positive case ID, but the cleanup
                // after this block and the true result happen either way.
                if (unbanCaseId > 0) {
                    logger.info("Created unban history entry with case ID: " + unbanCaseId);

                    
                    UUID actualStaffUuid = (staffPlayer != null) ? staffPlayer.getUniqueId() : null;
                    PlayerUnbanEvent unbanEvent = new PlayerUnbanEvent(
                            target.getUniqueId(), target.getName(), actualStaffUuid, staffName, reason, unbanCaseId);
                    ZenithEventBus.getInstance().publish(unbanEvent);

                    
                    if (plugin.getDiscordChannelLogger() != null) {
                        HistoryEntry historyEntry = new HistoryEntry(
                                unbanCaseId, target.getUniqueId(), target.getName(), "0.0.0.0", staffUuid, staffName,
                                "UNBAN", reason, System.currentTimeMillis(), 0, false, unbanAdditionalData
                        );
                        plugin.getDiscordChannelLogger().logUnban(historyEntry);
                    }
                }

                
                // The latest stored IP is fetched so that IP-ban history entries for that address
                // can be deactivated below; a failed lookup leaves it null and skips that step.
                String playerIp = null;
                try {
                    CompletableFuture<PlayerData> playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(target.getUniqueId());
                    PlayerData playerData = playerDataFuture.get();
                    if (playerData != null) {
                        playerIp = playerData.getLatestIp();
                    }
                } catch (Exception e) {
                    logger.warning("Failed to get player IP for unban: " + e.getMessage());
                }

                
                // Both ban flags are cleared with a null case ID, and the write is not awaited, so
                // the method can return true before the record is updated.
                plugin.getDatabaseManager().getPlayerRepository().updatePlayerBanStatus(target.getUniqueId(), false, false, null);

                
                // IP-ban entries are deactivated by address rather than by player, so every active
                // IP ban stored for this IP is affected; only a non-zero count is logged.
                if (playerIp != null && !playerIp.isEmpty()) {
                    final String finalPlayerIp = playerIp; 
                    historyRepository.deactivateIpBans(finalPlayerIp).thenAccept(deactivatedCount -> {
                        if (deactivatedCount > 0) {
                            logger.info("Deactivated " + deactivatedCount + " IP ban entries for IP: " + finalPlayerIp);
                        }
                    });
                }

                logger.info("Player " + playerName + " unbanned by " + staffName + " - Reason: " + reason);
                // true means the pardon and cleanup steps ran without throwing; it does not depend
                // on whether the UNBAN history entry got a positive ID.
                return true;

            } catch (Exception e) {
                logger.error("Error unbanning player " + playerName, e);
                return false;
            }
        });
    }
}
