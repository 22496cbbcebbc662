/*
 * Stops muted or IP-muted players from running configured commands and tells them why. The command
 * handler normalizes the typed command and checks it against the mute module's blocked list. It
 * then looks up the stored player data and takes the IP-mute route when the stored flag or an IP
 * lookup says so, and the ordinary-mute route otherwise. Both routes cancel the event at once,
 * then resolve the active case through the history repository and work out the remaining time from
 * the entry's stored expiry. They fill the configured message template, or lift an expired mute
 * instead of reporting it.
 */
package me.pelvirio.events;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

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

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandBlocker implements Listener {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    
    public CommandBlocker(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    /**
     * HIGHEST priority sets the cancellation after lower-priority listeners have run; nothing
     * happens when the mute module is absent or disabled, or when the player has the bypass
     * permission.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        MuteModule muteModule = plugin.getMuteModule();
        if (muteModule == null || !muteModule.isEnabled()) {
            return;
        }

        Player player = event.getPlayer();

        if (player.hasPermission("zenith.mute.bypass")) {
            return;
        }

        // Normalization example: "/MSG  Bob hi" is lowercased to "/msg  bob hi", the slash is
        // dropped, and splitting on runs of whitespace gives "msg" as the base command.
        String command = event.getMessage().toLowerCase().trim();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        // The blocked check comes before any database work, so a command that is not on the list
        // triggers no lookup.
        if (!isCommandBlocked(command.split("\\s+")[0], muteModule)) {
            return;
        }

        // The mute status is resolved before the handler returns so that cancelling the event takes effect
        try {
            // get() waits on the lookup on the event's thread; a null result means no stored
            // record, which both routes below accept.
            PlayerData playerData = plugin.getDatabaseManager().getPlayerRepository()
                    .getPlayerByUuid(player.getUniqueId()).get();

            // First check if we have local data and IP mute status
            boolean isIpMuted = false;
            // The stored flag is checked first; only when there is no record or the flag is false
            // is the player's current IP looked up, and a null or empty IP leaves isIpMuted false.
            if (playerData != null && playerData.isIpMuted()) {
                isIpMuted = true;
            } else {
                // Check IP mute status via IP lookup
                String playerIp = getPlayerIp(player);
                if (playerIp != null && !playerIp.isEmpty()) {
                    // Boolean.TRUE.equals treats a null lookup result as not muted.
                    isIpMuted = Boolean.TRUE.equals(
                            plugin.getDatabaseManager().getPlayerRepository().isIpMuted(playerIp).get());
                }
            }

            // An IP mute takes precedence, so a player who is both IP-muted and muted gets only
            // the IP-mute message.
            if (isIpMuted) {
                handleIpMuteCheck(player, playerData, event, muteModule);
            } else {
                checkNormalMute(player, playerData, event, muteModule);
            }
        } catch (Exception e) {
            // Any exception from the lookups only logs a warning; the event is left uncancelled,
            // so the command runs.
            logger.warning("Failed to check mute status for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Re-derives the base command from the event text the same way the caller does and rechecks
     * the blocked list before cancelling. The case lookup and the message are then deferred to a
     * server task, so the message arrives after the command has already been refused.
     */
    private void handleIpMuteCheck(Player player, PlayerData playerData, PlayerCommandPreprocessEvent event, MuteModule muteModule) {
        String command = event.getMessage().toLowerCase().trim();
        
        // Remove leading slash for consistency
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        
        String[] parts = command.split("\\s+");
        String baseCommand = parts[0];

        if (isCommandBlocked(baseCommand, muteModule)) {
            event.setCancelled(true);

            // Inside this main-thread task, join() waits for the case id; with no stored record,
            // no case is looked up and the generic IP-mute message is sent.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // An IP-muted player may have no stored data yet
                Integer activeCaseId = playerData != null ? plugin.getDatabaseManager().getHistoryRepository()
                        .getActiveCaseIdOr(player.getUniqueId(), "IP_MUTE", playerData.getActiveCase()).join() : null;
                // Only a positive id counts as a case; null, zero or negative ids fall through to
                // the generic message, which shows "N/A" as the case id.
                if (activeCaseId != null && activeCaseId > 0) {

                    // The entry callback runs asynchronously, off the main thread, so both
                    // outcomes below are handed back to the server scheduler before the player is
                    // messaged.
                    plugin.getDatabaseManager().getHistoryRepository().getHistoryEntryByCaseId(activeCaseId)
                        .thenAcceptAsync(historyEntry -> {
                            // The entry must exist and have the IP_MUTE type; a missing entry or a
                            // case of any other type gets the generic message instead.
                            if (historyEntry != null && "IP_MUTE".equals(historyEntry.getPunishmentType())) {

                                plugin.getServer().getScheduler().runTask(plugin, () -> {
                                    String staffName = historyEntry.getStaffName();
                                    String reason = historyEntry.getReason();
                                    long durationSeconds = historyEntry.getDuration();
                                    String currentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

                                    long remainingSeconds = 0;
                                    String originalDuration;
                                    // A stored duration of -1 is shown as "Permanent" for the
                                    // original duration; any other value, including zero, goes
                                    // through the duration formatter.
                                    if (durationSeconds == -1) {
                                        originalDuration = "Permanent";
                                    } else {
                                        originalDuration = DurationParser.formatDuration(durationSeconds);
                                    }

                                    // These defaults stay for any duration of zero or below, so
                                    // only positive durations get a remaining time and an until
                                    // line.
                                    String durationDisplay = "Permanent";
                                    String untilMessage = muteModule.getConfig().getPermanentMessage();

                                    if (durationSeconds > 0) {
                                        String jsonData = historyEntry.getAdditionalData();
                                        if (jsonData != null && jsonData.contains("expiry_time")) {
                                            try {
                                                // Takes the text after the 14-character key
                                                // "expiry_time": up to the first closing brace, so
                                                // {"expiry_time":123456} yields "123456", which is
                                                // compared as epoch milliseconds. Extra fields after
                                                // the value or non-numeric text make the parse
                                                // throw; the exception is caught below and the
                                                // defaults are left for the fallback.
                                                String expiryStr = jsonData.substring(jsonData.indexOf("\"expiry_time\":") + 14);
                                                expiryStr = expiryStr.substring(0, expiryStr.indexOf("}"));
                                                long expiryTime = Long.parseLong(expiryStr);
                                                long currentTimeMs = System.currentTimeMillis();

                                                // An expired mute is lifted through the mute manager
                                                // with "System" as the actor, and no message is
                                                // sent; the event was cancelled earlier, so this
                                                // command stays blocked.
                                                if (expiryTime <= currentTimeMs) {
                                                    plugin.getMuteManager().unmutePlayerWithCaseId(player, null, "System", "IP Mute expired");
                                                    return;
                                                } else {
                                                    // Integer division drops the fraction: an expiry 90
                                                    // 500 ms ahead gives 90 seconds, and one under 1000
                                                    // ms ahead gives 0.
                                                    remainingSeconds = (expiryTime - currentTimeMs) / 1000;
                                                    durationDisplay = DurationParser.formatDuration(remainingSeconds);
                                                    untilMessage = muteModule.getConfig().getFormattedUntilMessage(remainingSeconds);
                                                }
                                            } catch (Exception e) {
                                                logger.warning("Failed to parse expiry time for IP mute case " + activeCaseId + ": " + e.getMessage());
                                            }
                                        }

                                        // Falls back to the full original duration when no
                                        // remaining time was set, which happens with no expiry
                                        // field, a failed parse, or under one second left. For a
                                        // 3600-second mute this shows the formatted 3600 seconds
                                        // instead of a live remainder.
                                        if (remainingSeconds == 0 && durationSeconds > 0) {
                                            durationDisplay = DurationParser.formatDuration(durationSeconds);
                                            untilMessage = muteModule.getConfig().getFormattedUntilMessage(durationSeconds);
                                        }
                                    }

                                    sendIpMuteBlockedCommandMessage(player, staffName, reason, originalDuration, durationDisplay, untilMessage, currentTime, activeCaseId, baseCommand, muteModule);
                                });
                            } else {
                                // Sent only when the case entry is missing or not an IP_MUTE.
                                plugin.getServer().getScheduler().runTask(plugin, () ->
                                    sendIpMuteBlockedCommandMessage(player, plugin.getConfigManager().getConsoleName(), "IP Muted", "Permanent", "Permanent",
                                            muteModule.getConfig().getPermanentMessage(),
                                            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                                            0, baseCommand, muteModule));
                            }
                        });
                } else {
                    // This generic message is sent only when no active case is found.
                    sendIpMuteBlockedCommandMessage(player, plugin.getConfigManager().getConsoleName(), "IP Muted", "Permanent", "Permanent",
                            muteModule.getConfig().getPermanentMessage(),
                            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                            0, baseCommand, muteModule);
                }
            });
        }
    }

    /**
     * Mirrors the IP-mute route for ordinary mutes, but only runs when a stored record has its
     * muted flag set; with no record, or with the flag false, the command goes through. Here the
     * case id is awaited with join() directly on the event's thread, and the entry's type is
     * checked inside the main-thread task.
     */
    private void checkNormalMute(Player player, PlayerData playerData, PlayerCommandPreprocessEvent event, MuteModule muteModule) {
        if (playerData != null && playerData.isMuted()) {
            String command = event.getMessage().toLowerCase().trim();
            
            if (command.startsWith("/")) {
                command = command.substring(1);
            }
            
            String[] parts = command.split("\\s+");
            String baseCommand = parts[0];

            if (isCommandBlocked(baseCommand, muteModule)) {
                event.setCancelled(true);

                // The case lookup is keyed by the "MUTE" type and the record's stored active case.
                Integer activeCaseId = plugin.getDatabaseManager().getHistoryRepository()
                        .getActiveCaseIdOr(player.getUniqueId(), "MUTE", playerData.getActiveCase()).join();
                if (activeCaseId != null && activeCaseId > 0) {

                    // The async entry callback always hands off to the scheduler before the type
                    // check, so both messages below are sent from the main thread.
                    plugin.getDatabaseManager().getHistoryRepository().getHistoryEntryByCaseId(activeCaseId)
                        .thenAcceptAsync(historyEntry -> {
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                // The entry must exist and have the MUTE type; an IP_MUTE case or
                                // any other type gets the generic "Muted" message.
                                if (historyEntry != null && "MUTE".equals(historyEntry.getPunishmentType())) {
                                    String staffName = historyEntry.getStaffName();
                                    String reason = historyEntry.getReason();
                                    long durationSeconds = historyEntry.getDuration();
                                    String currentTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

                                    long remainingSeconds = 0;
                                    String originalDuration;
                                    if (durationSeconds == -1) {
                                        originalDuration = "Permanent";
                                    } else {
                                        originalDuration = DurationParser.formatDuration(durationSeconds);
                                    }

                                    String durationDisplay = "Permanent";
                                    String untilMessage = muteModule.getConfig().getPermanentMessage();

                                    if (durationSeconds > 0) {
                                        String jsonData = historyEntry.getAdditionalData();
                                        if (jsonData != null && jsonData.contains("expiry_time")) {
                                            try {
                                                String expiryStr = jsonData.substring(jsonData.indexOf("\"expiry_time\":") + 14);
                                                expiryStr = expiryStr.substring(0, expiryStr.indexOf("}"));
                                                long expiryTime = Long.parseLong(expiryStr);
                                                long currentTimeMs = System.currentTimeMillis();
                                                
                                                // The return leaves only this scheduled task, so
                                                // no message is sent.
                                                if (expiryTime <= currentTimeMs) {
                                                    plugin.getMuteManager().unmutePlayerWithCaseId(player, null, "System", "Mute expired");
                                                    return; 
                                                } else {
                                                    remainingSeconds = (expiryTime - currentTimeMs) / 1000;
                                                    durationDisplay = DurationParser.formatDuration(remainingSeconds);
                                                    untilMessage = muteModule.getConfig().getFormattedUntilMessage(remainingSeconds);
                                                }
                                            } catch (Exception e) {
                                                logger.warning("Failed to parse expiry time for case " + activeCaseId + ": " + e.getMessage());
                                            }
                                        }
                                        
                                        // Same fallback as the IP-mute route: the full duration is
                                        // shown when no remaining time could be worked out.
                                        if (remainingSeconds == 0 && durationSeconds > 0) {
                                            durationDisplay = DurationParser.formatDuration(durationSeconds);
                                            untilMessage = muteModule.getConfig().getFormattedUntilMessage(durationSeconds);
                                        }
                                    }

                                    sendBlockedCommandMessage(player, staffName, reason, originalDuration, durationDisplay, untilMessage, currentTime, activeCaseId, baseCommand, muteModule);
                                } else {
                                    // Sent only when the case entry is missing or not a MUTE.
                                    sendBlockedCommandMessage(player, plugin.getConfigManager().getConsoleName(), "Muted", "Permanent", "Permanent",
                                            muteModule.getConfig().getPermanentMessage(),
                                            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                                            0, baseCommand, muteModule);
                                }
                            });
                        });
                } else {
                    // With no positive case id, the generic message shows the console name as
                    // staff, "Permanent" for both durations and "N/A" for the case.
                    sendBlockedCommandMessage(player, plugin.getConfigManager().getConsoleName(), "Muted", "Permanent", "Permanent",
                            muteModule.getConfig().getPermanentMessage(),
                            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                            0, baseCommand, muteModule);
                }
            }
        }
    }
    
    /**
     * Checks the base command against the configured list, first by exact match on the lowercased
     * command, then through entries containing "*". Entries are compared as stored, so an
     * upper-case entry without a wildcard cannot match a lowercased command.
     */
    private boolean isCommandBlocked(String command, MuteModule muteModule) {
        List<String> blockedCommands = muteModule.getConfig().getBlockedCommands();
        
        // Check exact match
        if (blockedCommands.contains(command.toLowerCase())) {
            return true;
        }
        
        // Check wildcard patterns
        for (String blockedCommand : blockedCommands) {
            if (blockedCommand.contains("*")) {
                // Each "*" becomes ".*" and the rest of the entry is used as a regular expression
                // unchanged; matches() needs the whole command to fit, so "tell*" matches "tell"
                // and "tellraw" but not "xtell".
                String pattern = blockedCommand.replace("*", ".*");
                if (command.matches(pattern)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Fills each configured blocked-command line's placeholders and joins the lines with newlines.
     * It then passes the text through ColorUtils.colorize and parses it as legacy section-sign
     * formatting into a component. A null placeholder value makes String.replace throw, and that
     * error, like any other here, is only logged.
     */
    private void sendBlockedCommandMessage(Player player, String staffName, String reason, String originalDuration, String remainingDuration, String untilMessage, String currentTime, int caseId, String command, MuteModule muteModule) {
        try {
            List<String> messageLines = muteModule.getConfig().getBlockedCommandMessageLines();
            StringBuilder message = new StringBuilder();
            
            for (String line : messageLines) {
                // {caseid} becomes "N/A" for zero or negative ids, which is what the generic
                // messages pass as 0.
                String processedLine = line.replace("{staff}", staffName)
                        .replace("{reason}", reason)
                        .replace("{duration}", originalDuration)
                        .replace("{remaining}", remainingDuration)
                        .replace("{until}", untilMessage)
                        .replace("{time}", currentTime)
                        .replace("{caseid}", caseId > 0 ? String.valueOf(caseId) : "N/A")
                        .replace("{command}", command);
                
                // A newline goes only between lines, so an empty template list sends an empty
                // component.
                if (message.length() > 0) {
                    message.append("\n");
                }
                message.append(processedLine);
            }
            
            Component messageComponent = LegacyComponentSerializer.legacySection()
                    .deserialize(ColorUtils.colorize(message.toString()));
            
            player.sendMessage(messageComponent);
            
        } catch (Exception e) {
            logger.error("Error sending blocked command message to " + player.getName(), e);
        }
    }
    
    /**
     * Uses the same template lines and placeholders as sendBlockedCommandMessage; only the error
     * log text differs, so both routes share one configured message.
     */
    private void sendIpMuteBlockedCommandMessage(Player player, String staffName, String reason, String originalDuration, String remainingDuration, String untilMessage, String currentTime, int caseId, String command, MuteModule muteModule) {
        try {
            List<String> messageLines = muteModule.getConfig().getBlockedCommandMessageLines();
            StringBuilder message = new StringBuilder();
            
            for (String line : messageLines) {
                String processedLine = line.replace("{staff}", staffName)
                        .replace("{reason}", reason)
                        .replace("{duration}", originalDuration)
                        .replace("{remaining}", remainingDuration)
                        .replace("{until}", untilMessage)
                        .replace("{time}", currentTime)
                        .replace("{caseid}", caseId > 0 ? String.valueOf(caseId) : "N/A")
                        .replace("{command}", command);
                
                if (message.length() > 0) {
                    message.append("\n");
                }
                message.append(processedLine);
            }

            Component messageComponent = LegacyComponentSerializer.legacySection()
                    .deserialize(ColorUtils.colorize(message.toString()));
            
            player.sendMessage(messageComponent);

        } catch (Exception e) {
            logger.error("Error sending IP mute blocked command message to " + player.getName(), e);
        }
    }
    
    /**
     * Delegates to IPUtils with the plugin; the caller treats a null or empty result as an unknown
     * IP.
     */
    private String getPlayerIp(Player player) {
        return IPUtils.getPlayerIp(plugin, player);
    }
}
