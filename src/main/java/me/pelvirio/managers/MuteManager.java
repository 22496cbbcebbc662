/*
 * Records mutes, IP mutes and unmutes as history cases and keeps each player's stored mute flags
 * in step with them. Each action method works inside CompletableFuture.supplyAsync, blocks on
 * repository futures, and completes with the case id. It completes with -1 (false for the boolean
 * unmute) when the target is missing, fails its status check, the entry gets no positive id, or an
 * exception reaches its catch. The usual order is: check, create the history entry, log to the
 * Discord channel if one exists, write the player flags, then message the player and publish an
 * event where the method does so.
 */
package me.pelvirio.managers;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.events.ZenithEventBus;
import me.pelvirio.api.events.mute.PlayerMuteEvent;
import me.pelvirio.api.events.mute.PlayerUnmuteEvent;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.modules.mute.MuteModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Holds no mute state of its own: every check and flag lives in the database reached through
 * plugin, and the instance is used from the pool threads that run its futures.
 */
public class MuteManager {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * The constructor leaves this null until setMuteModule runs. The methods that format a player
     * message or kick text read its config, so while it is null they fail into their catch blocks.
     */
    private MuteModule muteModule;

    public MuteManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }

    /**
     * Must run before any online mute or IP mute that messages the player, since those read
     * muteModule after the history entry has been written.
     */
    public void setMuteModule(MuteModule muteModule) {
        this.muteModule = muteModule;
    }

    /**
     * Blocks the calling worker thread on the lookup with get(). A missing record and any failure
     * both answer false, so a lookup error lets the mute go ahead instead of stopping it.
     */
    private boolean isAlreadyMuted(UUID playerUuid) {
        try {
            var playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(playerUuid);
            PlayerData playerData = playerDataFuture.get();
            
            if (playerData == null) {
                return false;
            }
            
            // Reads only the normal mute flag; an IP mute does not count here, so an IP-muted
            // player can still be muted normally.
            return playerData.isMuted();
        } catch (Exception e) {
            logger.warning("Failed to check if player is already muted: " + e.getMessage());
            return false;
        }
    }

    /**
     * Same lookup and failure rule as isAlreadyMuted, but for the IP mute flag. The IP mute
     * methods check only this, so a normally muted player can still be IP muted.
     */
    private boolean isAlreadyIpMuted(UUID playerUuid) {
        try {
            var playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(playerUuid);
            PlayerData playerData = playerDataFuture.get();
            
            if (playerData == null) {
                return false;
            }
            
            return playerData.isIpMuted();
        } catch (Exception e) {
            logger.warning("Failed to check if player is already IP muted: " + e.getMessage());
            return false;
        }
    }

    
    /**
     * Mutes an online player and completes with the new case id, or -1 if the player is already
     * muted, the entry gets no positive id, or an exception reaches the catch. A durationSeconds
     * of 0 means permanent. reason must be non-null because it is passed to String.replace when
     * the player message is built.
     */
    public CompletableFuture<Integer> mutePlayerWithCaseId(Player target, Player staffPlayer, String staffName, String reason, long durationSeconds) {
        // supplyAsync without an executor runs this on the common ForkJoinPool, so each blocking
        // join below occupies a pool thread until the database answers.
        return CompletableFuture.supplyAsync(() -> {
            try {
                UUID targetUuid = target.getUniqueId();
                String targetName = target.getName();
                String targetIp = getPlayerIp(target);
                // Without a staff player the history row gets new UUID(0, 0) and the configured
                // console name, and the staffName argument is ignored.
                UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0, 0);
                String actualStaffName = staffPlayer != null ? staffName : plugin.getConfigManager().getConsoleName();


                // The check comes before the entry is written, so an already-muted player yields
                // -1 and no history row is created.
                if (isAlreadyMuted(targetUuid)) {
                    logger.warning("Player " + targetName + " is already muted");
                    return -1;
                }

                // Expiry is an absolute epoch time in milliseconds, kept at 0 for permanent.
                // Example: 3600 seconds at now = 1,000,000 ms gives 1,000,000 + 3,600,000 =
                // 4,600,000.
                long expiryTime = durationSeconds == 0 ? 0 : System.currentTimeMillis() + (durationSeconds * 1000);

                // join() waits for the id and rethrows a failed insert as CompletionException,
                // which the outer catch turns into -1. The extra data is JSON built by
                // concatenation; for 600 seconds it reads
                // {"action":"mute","duration_seconds":600,"expiry_time":<epoch ms>}.
                int caseId = plugin.getDatabaseManager().getHistoryRepository().createHistoryEntry(
                    targetUuid,
                    targetName,
                    targetIp,
                    staffUuid,
                    actualStaffName,
                    "MUTE",
                    reason,
                    durationSeconds,
                    "{\"action\":\"mute\",\"duration_seconds\":" + durationSeconds + ",\"expiry_time\":" + expiryTime + "}"
                ).join();

                // Only an id above zero counts as a created case; 0 or a negative id falls to the
                // else branch and returns -1.
                if (caseId > 0) {
                    logger.info("Created mute history entry with case ID: " + caseId);



                    if (plugin.getDiscordChannelLogger() != null) {
                        logger.debug("Attempting to log Discord mute to Discord channel");

                        // The channel copy is built here rather than read back. Its timestamp is
                        // taken now and its data string lacks expiry_time, so it can differ
                        // slightly from the stored row.
                        var historyEntry = new me.pelvirio.data.models.HistoryEntry(
                            caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                            "MUTE", reason, System.currentTimeMillis(),
                            durationSeconds, true, "{\"action\":\"mute\",\"duration_seconds\":" + durationSeconds + "}"
                        );

                        plugin.getDiscordChannelLogger().logMute(historyEntry);
                    } else {
                        logger.warning("Discord Channel Logger is null!");
                    }

                    // The flag write is not joined, so the case id can be returned, and the event
                    // published, before the player record shows the mute. Its outcome is only
                    // logged.
                    plugin.getDatabaseManager().getPlayerRepository().updatePlayerMuteStatus(targetUuid, true, caseId)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player mute status for " + targetName);
                            } else {
                                logger.warning("Failed to update player mute status for " + targetName);
                            }
                        });

                    String durationDisplay = durationSeconds == 0 ? "Permanent" : me.pelvirio.utils.DurationParser.formatDuration(durationSeconds);


                    // Reads muteModule, so setMuteModule must have run. Each placeholder is
                    // replaced literally wherever it appears. Example: "{staff} muted you:
                    // {reason} ({duration}, #{caseid})" with the console, reason "spam", 0 seconds
                    // and case 7 becomes "<console name> muted you: spam (Permanent, #7)".
                    String playerMessage = muteModule.getConfig().getPlayerMutedMessage()
                            .replace("{staff}", actualStaffName)
                            .replace("{reason}", reason)
                            .replace("{duration}", durationDisplay)
                            .replace("{caseid}", String.valueOf(caseId));

                    // ColorUtils converts the colour codes, and the result is parsed as
                    // section-sign legacy text into an Adventure component on this worker thread.
                    net.kyori.adventure.text.Component messageComponent = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection()
                        .deserialize(ColorUtils.colorize(playerMessage));
                    // Only the send is handed to the main thread through the scheduler. The method
                    // does not wait for it, so the case id may be returned before the player sees
                    // the message.
                    org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                        target.sendMessage(messageComponent);
                    });

                    // Publish mute event
                    UUID actualStaffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : null;
                    // The event carries a null staff id for console actions, while the history row
                    // stores new UUID(0, 0); false marks a normal mute rather than an IP mute.
                    PlayerMuteEvent muteEvent = new PlayerMuteEvent(targetUuid, targetName, actualStaffUuid, actualStaffName, reason, caseId, false, durationSeconds);
                    // Listeners run from this worker thread, after the message task is scheduled
                    // but possibly before it has run.
                    ZenithEventBus.getInstance().publish(muteEvent);

                    return caseId;
                } else {
                    logger.error("Failed to create history entry for mute");
                    return -1;
                }

            } catch (Exception e) {
                // Any exception from the steps above ends here, including join failures. If it
                // comes after the entry was created, the case still exists but the caller gets -1.
                logger.error("Error muting player", e);
                return -1;
            }
        });
    }

    
    /**
     * Lifts any normal and IP mute on an online player and completes with the new unmute case id,
     * or -1. It does not first check that the player is muted, so an UNMUTE entry is written even
     * when no active case is found.
     */
    public CompletableFuture<Integer> unmutePlayerWithCaseId(Player target, Player staffPlayer, String staffName, String reason) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                UUID targetUuid = target.getUniqueId();
                String targetName = target.getName();
                String targetIp = getPlayerIp(target);
                UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0, 0);
                String actualStaffName = staffPlayer != null ? staffName : plugin.getConfigManager().getConsoleName();



                // Three lookups are made, for the types MUTE, IP_MUTE and IPMUTE, and a result
                // above zero means an active case of that type was found. Each join blocks in turn
                // before the next lookup starts.
                int originalCaseId = plugin.getDatabaseManager().getHistoryRepository().getActiveBanOrMuteCaseId(targetUuid, "MUTE").join();
                int originalIpMuteCaseId = plugin.getDatabaseManager().getHistoryRepository().getActiveBanOrMuteCaseId(targetUuid, "IP_MUTE").join();
                int originalIpmuteCaseId = plugin.getDatabaseManager().getHistoryRepository().getActiveBanOrMuteCaseId(targetUuid, "IPMUTE").join();
                
                String additionalData;
                // Only the first positive id in the order MUTE, IP_MUTE, IPMUTE goes into the
                // extra data, though every positive one is deactivated later. Example: MUTE 0 and
                // IP_MUTE 42 give {"action":"unmute","original_case_id":42,"type":"ip_mute"}.
                if (originalCaseId > 0) {
                    additionalData = "{\"action\":\"unmute\",\"original_case_id\":" + originalCaseId + "}";
                    logger.debug("Found original mute case ID " + originalCaseId + " for unmute");
                } else if (originalIpMuteCaseId > 0) {
                    additionalData = "{\"action\":\"unmute\",\"original_case_id\":" + originalIpMuteCaseId + ",\"type\":\"ip_mute\"}";
                    logger.debug("Found original IP mute case ID " + originalIpMuteCaseId + " for unmute");
                } else if (originalIpmuteCaseId > 0) {
                    additionalData = "{\"action\":\"unmute\",\"original_case_id\":" + originalIpmuteCaseId + ",\"type\":\"ip_mute\"}";
                    logger.debug("Found original IPMUTE case ID " + originalIpmuteCaseId + " for unmute");
                } else {
                    additionalData = "{\"action\":\"unmute\"}";
                    logger.debug("No original mute or IP mute case ID found for unmute");
                }

                // The duration is 0 for an unmute. A failed insert makes join throw into the outer
                // catch, so no case is deactivated and no flag is changed.
                int caseId = plugin.getDatabaseManager().getHistoryRepository().createHistoryEntry(
                    targetUuid,
                    targetName,
                    targetIp,
                    staffUuid,
                    actualStaffName,
                    "UNMUTE",
                    reason,
                    0,
                    additionalData
                ).join();

                // Deactivation, channel logging and the flag updates all happen only after the
                // unmute entry has a positive id.
                if (caseId > 0) {
                    logger.info("Created unmute history entry with case ID: " + caseId);
                    // The unmute closes every mute case it lifts.
                    deactivateCases(originalCaseId, originalIpMuteCaseId, originalIpmuteCaseId);



                    if (plugin.getDiscordChannelLogger() != null) {

                        // The channel copy reuses the stored extra data and passes false where the
                        // mute entries pass true.
                        var historyEntry = new me.pelvirio.data.models.HistoryEntry(
                            caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                            "UNMUTE", reason, System.currentTimeMillis(),
                            0, false, additionalData
                        );

                        plugin.getDiscordChannelLogger().logUnmute(historyEntry);
                    }

                    var currentPlayerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(targetUuid);
                    // The flags are read again after the history entry exists, and updated before
                    // the case ID is returned, so what follows the unmute finds them cleared.
                    currentPlayerDataFuture.thenAccept(currentPlayerData -> {
                        try {
                            // The IP flag is read from this fresh record; a missing record counts
                            // as not IP muted.
                            boolean isCurrentlyIpMuted = currentPlayerData != null && currentPlayerData.isIpMuted();
                            
                            // The false flag is passed with a null case id, and join makes this
                            // write finish before the IP step below starts.
                            plugin.getDatabaseManager().getPlayerRepository().updatePlayerMuteStatus(targetUuid, false, null)
                                .thenAccept(success -> {
                                    if (success) {
                                        logger.database("Updated player mute status for " + targetName);
                                    } else {
                                        logger.warning("Failed to update player mute status for " + targetName);
                                    }
                                }).join();
                                
                            // The IP flag is cleared when the record says IP muted or when either
                            // IP case type was active. Example: a record not flagged as IP muted,
                            // with IPMUTE case 15 active, still gets the clear.
                            if (isCurrentlyIpMuted || originalIpMuteCaseId > 0 || originalIpmuteCaseId > 0) {
                                plugin.getDatabaseManager().getPlayerRepository().setIpMuted(targetUuid, false, null)
                                    .thenAccept(success -> {
                                        if (success) {
                                            logger.database("Updated player IP mute status for " + targetName);
                                        } else {
                                            logger.warning("Failed to update player IP mute status for " + targetName);
                                        }
                                    }).join();
                            }
                        } catch (Exception e) {
                            // Failures inside the flag step are only logged here and do not change
                            // the result; the event is still published and the case id returned.
                            logger.error("Failed to check current player data for unmute", e);
                        }
                    }).join();

                    // Publish unmute event
                    UUID actualStaffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : null;
                    // The unmute event has no duration or IP flag, so listeners cannot tell from
                    // it which kinds of mute were lifted.
                    PlayerUnmuteEvent unmuteEvent = new PlayerUnmuteEvent(targetUuid, targetName, actualStaffUuid, actualStaffName, reason, caseId);
                    ZenithEventBus.getInstance().publish(unmuteEvent);

                    return caseId;
                } else {
                    logger.error("Failed to create history entry for unmute");
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error unmuting player", e);
                return -1;
            }
        });
    }

    
    /**
     * Mutes by name from the stored record, so it works while the target is offline, and completes
     * with the case id or -1. It writes the history row and the flag and publishes the event, but
     * does no channel logging and sends no message.
     */
    public CompletableFuture<Integer> muteOfflinePlayerWithCaseId(String targetName, Player staffPlayer, String staffName, String reason, long durationSeconds) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The name lookup blocks with get(), and a missing record ends with -1 before any
                // check or write.
                var playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(targetName);
                PlayerData playerData = playerDataFuture.get();
                
                if (playerData == null) {
                    logger.warning("Player " + targetName + " not found in database");
                    return -1;
                }
                
                UUID targetUuid = playerData.getUuid();
                // The IP comes from the latest address stored on the record, not from a live
                // connection.
                String targetIp = playerData.getLatestIp();
                UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0, 0);
                String actualStaffName = staffPlayer != null ? staffName : plugin.getConfigManager().getConsoleName();


                // This reads the same player again by UUID instead of reusing the record already
                // in hand.
                if (isAlreadyMuted(targetUuid)) {
                    logger.warning("Player " + targetName + " is already muted");
                    return -1;
                }

                long expiryTime = durationSeconds == 0 ? 0 : System.currentTimeMillis() + (durationSeconds * 1000);


                // The name stored is the targetName argument as passed, not a name read from the
                // record.
                int caseId = plugin.getDatabaseManager().getHistoryRepository().createHistoryEntry(
                    targetUuid,
                    targetName,
                    targetIp,
                    staffUuid,
                    actualStaffName,
                    "MUTE",
                    reason,
                    durationSeconds,
                    "{\"action\":\"mute\",\"duration_seconds\":" + durationSeconds + ",\"expiry_time\":" + expiryTime + "}"
                ).join();

                if (caseId > 0) {
                    String durationDisplay = durationSeconds == 0 ? "Permanent" : me.pelvirio.utils.DurationParser.formatDuration(durationSeconds);
                    // The duration text serves only this log line, since no player is messaged.
                    logger.info("Offline player " + targetName + " muted by " + actualStaffName + " for " + durationDisplay + " - Case ID: " + caseId);

                    // As in the online mute, this write is not awaited before the case id is
                    // returned.
                    plugin.getDatabaseManager().getPlayerRepository().updatePlayerMuteStatus(targetUuid, true, caseId)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player mute status for " + targetName);
                            } else {
                                logger.warning("Failed to update player mute status for " + targetName);
                            }
                        });

                    // Publish mute event
                    UUID actualStaffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : null;
                    PlayerMuteEvent muteEvent = new PlayerMuteEvent(targetUuid, targetName, actualStaffUuid, actualStaffName, reason, caseId, false, durationSeconds);
                    ZenithEventBus.getInstance().publish(muteEvent);

                    return caseId;
                } else {
                    logger.error("Failed to create history entry for offline mute");
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error muting offline player", e);
                return -1;
            }
        });
    }

    
    /**
     * Offline counterpart of unmutePlayerWithCaseId that finds the player by name. Like the online
     * unmute, it writes an UNMUTE entry without checking that a mute exists, and completes with
     * the case id or -1.
     */
    public CompletableFuture<Integer> unmuteOfflinePlayerWithCaseId(String targetName, Player staffPlayer, String staffName, String reason) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(targetName);
                PlayerData playerData = playerDataFuture.get();
                
                if (playerData == null) {
                    logger.warning("Player " + targetName + " not found in database");
                    return -1;
                }
                
                UUID targetUuid = playerData.getUuid();
                String targetIp = playerData.getLatestIp();
                UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0, 0);
                String actualStaffName = staffPlayer != null ? staffName : plugin.getConfigManager().getConsoleName();



                // Same three-type lookup and first-match choice of extra data as the online
                // unmute; here the choice is logged at info level.
                int originalCaseId = plugin.getDatabaseManager().getHistoryRepository().getActiveBanOrMuteCaseId(targetUuid, "MUTE").join();
                int originalIpMuteCaseId = plugin.getDatabaseManager().getHistoryRepository().getActiveBanOrMuteCaseId(targetUuid, "IP_MUTE").join();
                int originalIpmuteCaseId = plugin.getDatabaseManager().getHistoryRepository().getActiveBanOrMuteCaseId(targetUuid, "IPMUTE").join();
                
                String additionalData;
                if (originalCaseId > 0) {
                    additionalData = "{\"action\":\"unmute\",\"original_case_id\":" + originalCaseId + "}";
                    logger.info("Found original mute case ID " + originalCaseId + " for offline unmute");
                } else if (originalIpMuteCaseId > 0) {
                    additionalData = "{\"action\":\"unmute\",\"original_case_id\":" + originalIpMuteCaseId + ",\"type\":\"ip_mute\"}";
                    logger.info("Found original IP mute case ID " + originalIpMuteCaseId + " for offline unmute");
                } else if (originalIpmuteCaseId > 0) {
                    additionalData = "{\"action\":\"unmute\",\"original_case_id\":" + originalIpmuteCaseId + ",\"type\":\"ip_mute\"}";
                    logger.info("Found original IPMUTE case ID " + originalIpmuteCaseId + " for offline unmute");
                } else {
                    additionalData = "{\"action\":\"unmute\"}";
                    logger.info("No original mute case ID found for offline unmute");
                }

                // As in the offline mute, the row stores the caller's targetName and the record's
                // latest IP.
                int caseId = plugin.getDatabaseManager().getHistoryRepository().createHistoryEntry(
                    targetUuid,
                    targetName,
                    targetIp,
                    staffUuid,
                    actualStaffName,
                    "UNMUTE",
                    reason,
                    0,
                    additionalData
                ).join();

                if (caseId > 0) {
                    logger.info("Offline player " + targetName + " unmuted by " + actualStaffName + " - Case ID: " + caseId);
                    // The unmute closes every mute case it lifts.
                    deactivateCases(originalCaseId, originalIpMuteCaseId, originalIpmuteCaseId);



                    if (plugin.getDiscordChannelLogger() != null) {

                        var historyEntry = new me.pelvirio.data.models.HistoryEntry(
                            caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                            "UNMUTE", reason, System.currentTimeMillis(),
                            0, false, additionalData
                        );

                        plugin.getDiscordChannelLogger().logUnmute(historyEntry);
                    }

                    // The IP flag comes from the record read at the start of this call, not from a
                    // fresh read after the entry is written as in the online unmute.
                    boolean isCurrentlyIpMuted = playerData != null && playerData.isIpMuted();

                    // The flags are updated before the case ID is returned, as in the online unmute.
                    plugin.getDatabaseManager().getPlayerRepository().updatePlayerMuteStatus(targetUuid, false, null)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player mute status for " + targetName);
                            } else {
                                logger.warning("Failed to update player mute status for " + targetName);
                            }
                        }).join();

                    // Same rule as the online unmute: cleared when the stored flag or either IP
                    // case type says so.
                    if (isCurrentlyIpMuted || originalIpMuteCaseId > 0 || originalIpmuteCaseId > 0) {
                        plugin.getDatabaseManager().getPlayerRepository().setIpMuted(targetUuid, false, null)
                            .thenAccept(success -> {
                                if (success) {
                                    logger.database("Updated player IP mute status for " + targetName);
                                } else {
                                    logger.warning("Failed to update player IP mute status for " + targetName);
                                }
                            }).join();
                    }

                    // Publish unmute event
                    UUID actualStaffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : null;
                    PlayerUnmuteEvent unmuteEvent = new PlayerUnmuteEvent(targetUuid, targetName, actualStaffUuid, actualStaffName, reason, caseId);
                    ZenithEventBus.getInstance().publish(unmuteEvent);

                    return caseId;
                } else {
                    logger.error("Failed to create history entry for offline unmute");
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error unmuting offline player", e);
                return -1;
            }
        });
    }

    
    /**
     * Builds a multi-line kick text from the configured mute lines and kicks player with it.
     * duration is display text such as "Permanent" or a formatted duration, and it is parsed back
     * to seconds only for the {until} placeholder.
     */
    private void disconnectPlayerWithMuteMessage(Player player, String staffName, String reason, String duration, int caseId) {
        try {
            // Reads muteModule, so setMuteModule must have run; otherwise the catch logs the error
            // and no kick happens.
            List<String> muteLines = muteModule.getConfig().getMuteMessageLines();
            // Local time in the JVM's default zone, as year-month-day followed by 24-hour time
            // with seconds.
            String currentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            

            // Seconds stay 0 for null, for "Permanent" and for any text DurationParser rejects, so
            // all three give the config the same input for the until text.
            long durationSeconds = 0;
            if (duration != null && !duration.equals("Permanent")) {
                try {
                    durationSeconds = me.pelvirio.utils.DurationParser.parseDuration(duration);
                } catch (Exception e) {
                    durationSeconds = 0;
                }
            }
            String untilMessage = muteModule.getConfig().getFormattedUntilMessage(durationSeconds);
            
            StringBuilder muteMessage = new StringBuilder();
            for (String line : muteLines) {
                // All six placeholders are replaced in every line. Each value must be non-null,
                // since String.replace throws on null and the catch would then skip the kick.
                String processedLine = line
                        .replace("{staff}", staffName)
                        .replace("{reason}", reason)
                        .replace("{duration}", duration)
                        .replace("{until}", untilMessage)
                        .replace("{time}", currentTime)
                        .replace("{caseid}", String.valueOf(caseId));
                
                // A newline goes between lines but not before the first, so the lines "A" and "B"
                // become "A\nB".
                if (!muteMessage.isEmpty()) {
                    muteMessage.append("\n");
                }
                muteMessage.append(processedLine);
            }
            
            // The joined text is parsed as section-sign legacy text without passing through
            // ColorUtils, unlike the chat messages built elsewhere in this class.
            Component component = LegacyComponentSerializer.legacySection().deserialize(muteMessage.toString());
            
            player.kick(component);
            
        } catch (Exception e) {
            // Any failure, in config access, parsing or the kick itself, is only logged; nothing
            // is thrown to the caller.
            logger.error("Error creating mute message", e);
        }
    }

    
    /**
     * Same steps as mutePlayerWithCaseId, with three differences. The stored extra data is the
     * caller's additionalData unchanged, the message goes straight from the worker thread as a
     * colorized string, and no mute event is published. It completes with the case id or -1.
     */
    public CompletableFuture<Integer> mutePlayerWithDiscordData(Player target, Player staffPlayer, String staffName, String reason, long durationSeconds, String additionalData) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                UUID targetUuid = target.getUniqueId();
                String targetName = target.getName();
                String targetIp = getPlayerIp(target);
                UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0, 0);
                String actualStaffName = staffPlayer != null ? staffName : plugin.getConfigManager().getConsoleName();


                if (isAlreadyMuted(targetUuid)) {
                    logger.warning("Player " + targetName + " is already muted");
                    return -1;
                }


                int caseId = plugin.getDatabaseManager().getHistoryRepository().createHistoryEntry(
                    targetUuid,
                    targetName,
                    targetIp,
                    staffUuid,
                    actualStaffName,
                    "MUTE",
                    reason,
                    durationSeconds,
                    additionalData
                ).join();

                if (caseId > 0) {
                    logger.info("Created mute history entry with case ID: " + caseId);



                    if (plugin.getDiscordChannelLogger() != null) {
                        logger.debug(" Attempting to log Discord mute to Discord channel");

                        // The channel copy uses generated data holding only the action and
                        // duration, not the caller's additionalData that the row stores.
                        var historyEntry = new me.pelvirio.data.models.HistoryEntry(
                            caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                            "MUTE", reason, System.currentTimeMillis(),
                            durationSeconds, true, "{\"action\":\"mute\",\"duration_seconds\":" + durationSeconds + "}"
                        );

                        plugin.getDiscordChannelLogger().logMute(historyEntry);
                    } else {
                        logger.warning("DEBUG: Discord Channel Logger is null!");
                    }

                    plugin.getDatabaseManager().getPlayerRepository().updatePlayerMuteStatus(targetUuid, true, caseId)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player mute status for " + targetName);
                            } else {
                                logger.warning("Failed to update player mute status for " + targetName);
                            }
                        });

                    String durationDisplay = durationSeconds == 0 ? "Permanent" : me.pelvirio.utils.DurationParser.formatDuration(durationSeconds);


                    String playerMessage = muteModule.getConfig().getPlayerMutedMessage()
                            .replace("{staff}", actualStaffName)
                            .replace("{reason}", reason)
                            .replace("{duration}", durationDisplay)
                            .replace("{caseid}", String.valueOf(caseId));
                    
                    // sendMessage is called directly here, instead of being scheduled with runTask
                    // as in mutePlayerWithCaseId.
                    target.sendMessage(ColorUtils.colorize(playerMessage));

                    return caseId;
                } else {
                    logger.error("Failed to create history entry for mute");
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error muting player", e);
                return -1;
            }
        });
    }

    
    /**
     * Offline mute with caller-supplied extra data. Unlike muteOfflinePlayerWithCaseId, it logs to
     * the channel and publishes no event, and it completes with the case id or -1.
     */
    public CompletableFuture<Integer> muteOfflinePlayerWithDiscordData(String targetName, Player staffPlayer, String staffName, String reason, long durationSeconds, String additionalData) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(targetName);
                PlayerData playerData = playerDataFuture.get();
                
                if (playerData == null) {
                    logger.warning("Player " + targetName + " not found in database");
                    return -1;
                }
                
                UUID targetUuid = playerData.getUuid();
                String targetIp = playerData.getLatestIp();
                UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0, 0);
                String actualStaffName = staffPlayer != null ? staffName : plugin.getConfigManager().getConsoleName();


                if (isAlreadyMuted(targetUuid)) {
                    logger.warning("Player " + targetName + " is already muted");
                    return -1;
                }


                int caseId = plugin.getDatabaseManager().getHistoryRepository().createHistoryEntry(
                    targetUuid,
                    targetName,
                    targetIp,
                    staffUuid,
                    actualStaffName,
                    "MUTE",
                    reason,
                    durationSeconds,
                    additionalData
                ).join();

                if (caseId > 0) {
                    String durationDisplay = durationSeconds == 0 ? "Permanent" : me.pelvirio.utils.DurationParser.formatDuration(durationSeconds);
                    logger.info("Offline player " + targetName + " muted by " + actualStaffName + " for " + durationDisplay + " - Case ID: " + caseId);



                    if (plugin.getDiscordChannelLogger() != null) {
                        logger.debug(" Attempting to log Discord offline mute to Discord channel");

                        // Here the channel copy carries the caller's additionalData, matching the
                        // stored row.
                        var historyEntry = new me.pelvirio.data.models.HistoryEntry(
                            caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                            "MUTE", reason, System.currentTimeMillis(),
                            durationSeconds, true, additionalData
                        );

                        plugin.getDiscordChannelLogger().logMute(historyEntry);
                    } else {
                        logger.warning("DEBUG: Discord Channel Logger is null!");
                    }

                    plugin.getDatabaseManager().getPlayerRepository().updatePlayerMuteStatus(targetUuid, true, caseId)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player mute status for " + targetName);
                            } else {
                                logger.warning("Failed to update player mute status for " + targetName);
                            }
                        });

                    return caseId;
                } else {
                    logger.error("Failed to create history entry for offline mute");
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error muting offline player", e);
                return -1;
            }
        });
    }

    
    /**
     * Delegates to IPUtils with the plugin. Its result is what the online methods store as the
     * target IP in history rows.
     */
    private String getPlayerIp(Player player) {
        return me.pelvirio.utils.IPUtils.getPlayerIp(plugin, player);
    }



    
    /**
     * Unmutes by name and completes with true only when the history entry, the deactivation of any
     * original case and the mute flag write all succeed, and with false otherwise. It checks only
     * the normal mute flag and MUTE cases, and it records staffName as given even when staffPlayer
     * is null.
     */
    public CompletableFuture<Boolean> unmutePlayerWithDiscordData(String playerName, Player staffPlayer, 
                                                                  String staffName, String reason, String additionalData) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Bukkit resolves the name to an OfflinePlayer, and hasPlayedBefore rejects names
                // that have not joined this server before any database access is made.
                OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
                
                if (target == null || !target.hasPlayedBefore()) {
                    logger.warning("Player '" + playerName + "' has never joined this server!");
                    return false;
                }
                

                // A lookup failure leaves this false, so the method then answers false as if the
                // player were not muted.
                boolean isDatabaseMuted = false;
                try {
                    var playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(target.getUniqueId());
                    PlayerData playerData = playerDataFuture.get();
                    if (playerData != null) {
                        isDatabaseMuted = playerData.isMuted();
                    }
                } catch (Exception e) {
                    logger.warning("Failed to check database mute status for " + playerName + ": " + e.getMessage());
                }
                
                if (!isDatabaseMuted) {
                    logger.warning("Player '" + playerName + "' is not muted!");
                    return false;
                }
                

                // Stays null if the lookup throws, and the unmute then goes ahead without an
                // original id.
                Integer originalCaseId = null;
                try {
                    originalCaseId = plugin.getDatabaseManager().getHistoryRepository()
                        .getActiveBanOrMuteCaseId(target.getUniqueId(), "MUTE").get();
                } catch (Exception e) {
                    logger.warning("Failed to find original mute case ID for unmute: " + e.getMessage());
                }
                

                var staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new java.util.UUID(0, 0);
                String unmuteAdditionalData = additionalData;
                // Only a result above zero is appended, as in the other unmute paths.
                if (originalCaseId != null && originalCaseId > 0) {

                    // Inserts the field before every closing brace in additionalData, which must
                    // be non-null JSON object text. Example: {"action":"unmute"} with case 12
                    // becomes {"action":"unmute","original_case_id":12}.
                    unmuteAdditionalData = additionalData.replace("}", ",\"original_case_id\":" + originalCaseId + "}");
                }
                
                var unmuteCaseIdFuture = plugin.getDatabaseManager().getHistoryRepository()
                    .createHistoryEntry(target.getUniqueId(), target.getName(), "0.0.0.0", staffUuid, staffName, 
                                      "UNMUTE", reason, 0, unmuteAdditionalData);
                
                // get() waits for the id, and any exception here ends in the outer catch with
                // false.
                int unmuteCaseId = unmuteCaseIdFuture.get();
                
                if (unmuteCaseId > 0) {
                    logger.info("Created unmute history entry with case ID: " + unmuteCaseId);
                    if (originalCaseId != null && originalCaseId > 0) {
                        // The original case is deactivated only after the unmute row exists; a
                        // failed join throws to the outer catch, so the method answers false.
                        plugin.getDatabaseManager().getHistoryRepository().deactivateCase(originalCaseId).join();
                    }
                    
                    if (plugin.getDiscordChannelLogger() != null) {
                        logger.debug(" Attempting to log Discord unmute to Discord channel");
                        var historyEntry = new me.pelvirio.data.models.HistoryEntry(
                            unmuteCaseId, target.getUniqueId(), target.getName(), "0.0.0.0", staffUuid, staffName,
                            "UNMUTE", reason, System.currentTimeMillis(), 
                            0, false, unmuteAdditionalData
                        );
                        
                        plugin.getDiscordChannelLogger().logUnmute(historyEntry);
                    } else {
                        logger.warning("DEBUG: Discord Channel Logger is null!");
                    }
                } else {
                    logger.error("Failed to create history entry for unmute");
                    return false;
                }
                
                // This runs only once the history entry exists, and its result is awaited. Only the
                // normal mute flag is cleared here; the IP mute flag is left as stored.
                boolean updated = plugin.getDatabaseManager().getPlayerRepository().updatePlayerMuteStatus(target.getUniqueId(), false, null).join();
                // If this write reports failure the method returns false, even though the unmute
                // entry and the deactivation have already happened.
                if (!updated) {
                    logger.warning("Failed to update player mute status for " + playerName);
                    return false;
                }
                
                logger.info("Player " + playerName + " unmuted by " + staffName + " - Reason: " + reason);
                
                return true;

            } catch (Exception e) {
                logger.error("Error unmuting player " + playerName, e);
                return false;
            }
        });
    }

    
    /**
     * Records an IP mute for an online player and completes with the case id or -1. It follows
     * mutePlayerWithCaseId step for step, but checks and sets the IP mute flag instead of the
     * normal one and uses the IP mute message template.
     */
    public CompletableFuture<Integer> ipMutePlayerWithCaseId(Player target, Player staffPlayer, String staffName, String reason, long durationSeconds) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                UUID targetUuid = target.getUniqueId();
                String targetName = target.getName();
                String targetIp = getPlayerIp(target);
                UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0, 0);
                String actualStaffName = staffPlayer != null ? staffName : plugin.getConfigManager().getConsoleName();





                // Only the IP flag is checked, so a player already under a normal mute can still
                // get an IP mute, leaving two active cases.
                if (isAlreadyIpMuted(targetUuid)) {
                    logger.warning("Player " + targetName + " is already IP muted");
                    return -1;
                }

                // Same expiry rule as the normal mute: 0 for permanent, otherwise now plus
                // durationSeconds × 1000 ms.
                long expiryTime = durationSeconds == 0 ? 0 : System.currentTimeMillis() + (durationSeconds * 1000);

                // Create history entry with IP mute
                int caseId = plugin.getDatabaseManager().getHistoryRepository().createHistoryEntry(
                    targetUuid,
                    targetName,
                    targetIp,
                    staffUuid,
                    actualStaffName,
                    "IP_MUTE", // Use IP_MUTE type
                    reason,
                    durationSeconds,
                    "{\"action\":\"ip_mute\",\"duration_seconds\":" + durationSeconds + ",\"expiry_time\":" + expiryTime + "}"
                ).join();

                if (caseId > 0) {
                    logger.info("Created IP mute history entry with case ID: " + caseId);



                    if (plugin.getDiscordChannelLogger() != null) {
                        logger.debug("Attempting to log Discord IP mute to Discord channel");

                        // The IP mute goes to the channel through logMute, the same call as a
                        // normal mute; the type IP_MUTE is what tells them apart.
                        var historyEntry = new me.pelvirio.data.models.HistoryEntry(
                            caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                            "IP_MUTE", reason, System.currentTimeMillis(),
                            durationSeconds, true, "{\"action\":\"ip_mute\",\"duration_seconds\":" + durationSeconds + "}"
                        );

                        plugin.getDiscordChannelLogger().logMute(historyEntry);
                    } else {
                        logger.warning("Discord Channel Logger is null!");
                    }

                    // Set IP mute status in player database (database sync)
                    plugin.getDatabaseManager().getPlayerRepository().setIpMuted(targetUuid, true, caseId)
                        .thenAccept(success -> {
                            // The IP flag write is not awaited, so the case id and the event can
                            // come before the record shows the IP mute.
                            if (success) {
                                logger.database("Updated player IP mute status for " + targetName);
                            } else {
                                logger.warning("Failed to update player IP mute status for " + targetName);
                            }
                        });

                    String durationDisplay = durationSeconds == 0 ? "Permanent" : me.pelvirio.utils.DurationParser.formatDuration(durationSeconds);

                    // Use IP mute message from config
                    String playerMessage = muteModule.getConfig().getPlayerIpMutedMessage()
                            .replace("{staff}", actualStaffName)
                            .replace("{reason}", reason)
                            .replace("{duration}", durationDisplay)
                            .replace("{caseid}", String.valueOf(caseId));

                    net.kyori.adventure.text.Component messageComponent = net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection()
                        .deserialize(ColorUtils.colorize(playerMessage));
                    // As in the normal mute, only the send runs on the main thread, and the method
                    // does not wait for it.
                    org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                        target.sendMessage(messageComponent);
                    });

                    // Publish IP mute event
                    UUID actualStaffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : null;
                    PlayerMuteEvent muteEvent = new PlayerMuteEvent(targetUuid, targetName, actualStaffUuid, actualStaffName, reason, caseId, true, durationSeconds); // true = isIpMute
                    ZenithEventBus.getInstance().publish(muteEvent);

                    return caseId;
                } else {
                    logger.error("Failed to create history entry for IP mute");
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error IP muting player", e);
                return -1;
            }
        });
    }

    /**
     * Offline IP mute by name, using the stored latest IP. It logs to the channel and sets the IP
     * flag but sends no message and publishes no event, and it completes with the case id or -1.
     */
    public CompletableFuture<Integer> ipMuteOfflinePlayerWithCaseId(String targetName, Player staffPlayer, String staffName, String reason, long durationSeconds) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(targetName);
                PlayerData playerData = playerDataFuture.get();

                if (playerData == null) {
                    logger.warning("Player " + targetName + " not found in database");
                    return -1;
                }

                UUID targetUuid = playerData.getUuid();
                // This stored address is what the IP_MUTE row records for an offline target.
                String targetIp = playerData.getLatestIp();
                UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0, 0);
                String actualStaffName = staffPlayer != null ? staffName : plugin.getConfigManager().getConsoleName();


                if (isAlreadyIpMuted(targetUuid)) {
                    logger.warning("Player " + targetName + " is already IP muted");
                    return -1;
                }

                long expiryTime = durationSeconds == 0 ? 0 : System.currentTimeMillis() + (durationSeconds * 1000);

                // Create history entry
                int caseId = plugin.getDatabaseManager().getHistoryRepository().createHistoryEntry(
                    targetUuid,
                    targetName,
                    targetIp,
                    staffUuid,
                    actualStaffName,
                    "IP_MUTE", // Use IP_MUTE type
                    reason,
                    durationSeconds,
                    "{\"action\":\"ip_mute\",\"duration_seconds\":" + durationSeconds + ",\"expiry_time\":" + expiryTime + "}"
                ).join();

                if (caseId > 0) {
                    String durationDisplay = durationSeconds == 0 ? "Permanent" : me.pelvirio.utils.DurationParser.formatDuration(durationSeconds);
                    logger.info("Offline player " + targetName + " IP muted by " + actualStaffName + " for " + durationDisplay + " - Case ID: " + caseId);

                    // Discord logging for IP mute
                    if (plugin.getDiscordChannelLogger() != null) {
                        logger.debug("Attempting to log Discord offline IP mute to Discord channel");
                        var historyEntry = new me.pelvirio.data.models.HistoryEntry(
                            caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                            "IP_MUTE", reason, System.currentTimeMillis(),
                            durationSeconds, true, "{\"action\":\"ip_mute\",\"duration_seconds\":" + durationSeconds + "}"
                        );
                        
                        plugin.getDiscordChannelLogger().logMute(historyEntry);
                    } else {
                        logger.warning("Discord Channel Logger is null!");
                    }

                    // Set IP mute status in player database (database sync)
                    plugin.getDatabaseManager().getPlayerRepository().setIpMuted(targetUuid, true, caseId)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player IP mute status for " + targetName);
                            } else {
                                logger.warning("Failed to update player IP mute status for " + targetName);
                            }
                        });

                    return caseId;
                } else {
                    logger.error("Failed to create history entry for offline IP mute");
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error IP muting offline player", e);
                return -1;
            }
        });
    }

    /**
     * Online IP mute with caller-supplied extra data, which is stored as given and also sent in
     * the channel copy. The message goes directly from the worker thread and no event is
     * published.
     */
    public CompletableFuture<Integer> ipMutePlayerWithDiscordData(Player target, Player staffPlayer, String staffName, String reason, long durationSeconds, String additionalData) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                UUID targetUuid = target.getUniqueId();
                String targetName = target.getName();
                String targetIp = getPlayerIp(target);
                UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0, 0);
                String actualStaffName = staffPlayer != null ? staffName : plugin.getConfigManager().getConsoleName();


                if (isAlreadyIpMuted(targetUuid)) {
                    logger.warning("Player " + targetName + " is already IP muted");
                    return -1;
                }


                int caseId = plugin.getDatabaseManager().getHistoryRepository().createHistoryEntry(
                    targetUuid,
                    targetName,
                    targetIp,
                    staffUuid,
                    actualStaffName,
                    "IP_MUTE", // Use IP_MUTE type
                    reason,
                    durationSeconds,
                    additionalData
                ).join();

                if (caseId > 0) {
                    logger.info("Created IP mute history entry with case ID: " + caseId);



                    if (plugin.getDiscordChannelLogger() != null) {
                        logger.debug("Attempting to log Discord IP mute to Discord channel");

                        var historyEntry = new me.pelvirio.data.models.HistoryEntry(
                            caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                            "IP_MUTE", reason, System.currentTimeMillis(),
                            durationSeconds, true, additionalData
                        );

                        plugin.getDiscordChannelLogger().logMute(historyEntry);
                    } else {
                        logger.warning("Discord Channel Logger is null!");
                    }

                    // Set IP mute status in player database (database sync)
                    plugin.getDatabaseManager().getPlayerRepository().setIpMuted(targetUuid, true, caseId)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player IP mute status for " + targetName);
                            } else {
                                logger.warning("Failed to update player IP mute status for " + targetName);
                            }
                        });

                    String durationDisplay = durationSeconds == 0 ? "Permanent" : me.pelvirio.utils.DurationParser.formatDuration(durationSeconds);

                    // Use IP mute message from config
                    String playerMessage = muteModule.getConfig().getPlayerIpMutedMessage()
                            .replace("{staff}", actualStaffName)
                            .replace("{reason}", reason)
                            .replace("{duration}", durationDisplay)
                            .replace("{caseid}", String.valueOf(caseId));

                    // Sent straight from this worker thread as a colorized string, not scheduled
                    // onto the main thread.
                    target.sendMessage(ColorUtils.colorize(playerMessage));

                    return caseId;
                } else {
                    logger.error("Failed to create history entry for IP mute");
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error IP muting player", e);
                return -1;
            }
        });
    }

    /**
     * Offline IP mute with caller-supplied extra data. Same steps as
     * ipMuteOfflinePlayerWithCaseId, except that additionalData replaces the generated JSON in
     * both the row and the channel copy.
     */
    public CompletableFuture<Integer> ipMuteOfflinePlayerWithDiscordData(String targetName, Player staffPlayer, String staffName, String reason, long durationSeconds, String additionalData) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(targetName);
                PlayerData playerData = playerDataFuture.get();

                if (playerData == null) {
                    logger.warning("Player " + targetName + " not found in database");
                    return -1;
                }

                UUID targetUuid = playerData.getUuid();
                String targetIp = playerData.getLatestIp();
                UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0, 0);
                String actualStaffName = staffPlayer != null ? staffName : plugin.getConfigManager().getConsoleName();


                if (isAlreadyIpMuted(targetUuid)) {
                    logger.warning("Player " + targetName + " is already IP muted");
                    return -1;
                }


                int caseId = plugin.getDatabaseManager().getHistoryRepository().createHistoryEntry(
                    targetUuid,
                    targetName,
                    targetIp,
                    staffUuid,
                    actualStaffName,
                    "IP_MUTE", // Use IP_MUTE type
                    reason,
                    durationSeconds,
                    additionalData
                ).join();

                if (caseId > 0) {
                    String durationDisplay = durationSeconds == 0 ? "Permanent" : me.pelvirio.utils.DurationParser.formatDuration(durationSeconds);
                    logger.info("Offline player " + targetName + " IP muted by " + actualStaffName + " for " + durationDisplay + " - Case ID: " + caseId);



                    if (plugin.getDiscordChannelLogger() != null) {
                        logger.debug("Attempting to log Discord offline IP mute to Discord channel");

                        var historyEntry = new me.pelvirio.data.models.HistoryEntry(
                            caseId, targetUuid, targetName, targetIp, staffUuid, actualStaffName,
                            "IP_MUTE", reason, System.currentTimeMillis(),
                            durationSeconds, true, additionalData
                        );

                        plugin.getDiscordChannelLogger().logMute(historyEntry);
                    } else {
                        logger.warning("Discord Channel Logger is null!");
                    }

                    // Set IP mute status in player database (database sync)
                    plugin.getDatabaseManager().getPlayerRepository().setIpMuted(targetUuid, true, caseId)
                        .thenAccept(success -> {
                            if (success) {
                                logger.database("Updated player IP mute status for " + targetName);
                            } else {
                                logger.warning("Failed to update player IP mute status for " + targetName);
                            }
                        });

                    // Returned without waiting for the IP flag write started above.
                    return caseId;
                } else {
                    logger.error("Failed to create history entry for offline IP mute");
                    return -1;
                }

            } catch (Exception e) {
                logger.error("Error IP muting offline player", e);
                return -1;
            }
        });
    }

    /**
     * Marks each case id above zero inactive, waiting for each update.
     */
    private void deactivateCases(int... caseIds) {
        // Ids run in argument order. Zero and negative ids are skipped, so the three lookup
        // results can be passed straight in when some found nothing. Example: (0, 42, 0)
        // deactivates only 42.
        for (int caseId : caseIds) {
            if (caseId > 0) {
                // Each join blocks until that update finishes. An exception stops the loop, leaves
                // later ids active and propagates to the calling unmute's catch.
                plugin.getDatabaseManager().getHistoryRepository().deactivateCase(caseId).join();
            }
        }
    }
}
