/*
 * Lifts a player's ban when the unban command runs. It checks permission, arguments and an
 * optional required reason, resolves the name to a player who has joined before, and confirms a
 * ban in either the server ban list or the database player record. It then pardons the profile and
 * writes an UNBAN history entry, linked to the active IP_BAN or BAN case when one is found. Next
 * it clears the stored ban flags, deactivates IP bans on the player's latest recorded address, and
 * messages the sender and notified staff. Tab completion offers banned names for the first
 * argument and stock reasons for the second.
 */
package me.pelvirio.commands.admin;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.ban.BanListType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.managers.BanManager;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class UnbanCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    private final BanManager banManager;
    private final ZenithLogger logger;
    
    public UnbanCommand(ZenithMod plugin) {
        this.plugin = plugin;
        // Fetched once here, so the plugin's ban manager must already exist when this command
        // object is created.
        this.banManager = plugin.getBanManager();
        this.logger = ZenithLogger.getInstance();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every invocation is logged with its raw arguments before the permission check, so
        // refused attempts also reach the log.
        logger.info("Unban command executed by " + sender.getName() + " with " + args.length + " arguments: " + String.join(" ", args));
        
        // Check permissions
        if (!(sender instanceof ConsoleCommandSender) && !sender.hasPermission("zenith.unban")) {
            // Console senders skip the zenith.unban check; any other sender without that
            // permission is refused here.
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /unban <player> [reason]");
            return true;
        }
        
        String targetName = args[0];
        
        // Check if reason is required
        boolean requireReason = plugin.getConfig().getBoolean("modules.ban.unban.require_reason", false);
        // The require_reason setting defaults to false. When it is on, a bare "/unban Steve" stops
        // here; otherwise a missing reason becomes "No reason provided" below.
        if (requireReason && args.length < 2) {
            String message = plugin.getConfig().getString("modules.ban.unban.reason_required_message", 
                "§cReason is required for unbanning! Usage: /unban <player> <reason>");
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        // Get reason (combine all remaining arguments)
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "No reason provided";
        
        // Get target (online or offline)
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        
        // Only names with a join record on this server are accepted, and the refusal happens
        // before any database work.
        if (target == null || !target.hasPlayedBefore()) {
            sender.sendMessage("§cPlayer '" + targetName + "' has never joined this server!");
            return true;
        }
        
        // Check if player is actually banned (check both Bukkit and database)
        boolean isBukkitBanned = target.isBanned();
        // Starts false, so a failed database lookup leaves the decision to the server ban list
        // alone. With no ban-list entry and a lookup error, the command reports that the player is
        // not banned.
        boolean isDatabaseBanned = false;

        try {
            var playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(target.getUniqueId());
            // get() blocks the calling thread until the repository lookup finishes. On the
            // returned record, either the normal ban flag or the IP ban flag counts as banned.
            var playerData = playerDataFuture.get();
            if (playerData != null) {
                isDatabaseBanned = playerData.isBanned() || playerData.isIpBanned();
            }
        } catch (Exception e) {
            logger.warning("Failed to check database ban status for " + targetName + ": " + e.getMessage());
        }

        // A ban from either source is enough to proceed. For example, an IP-only ban stored in the
        // database with no ban-list entry still passes this check.
        if (!isBukkitBanned && !isDatabaseBanned) {
            sender.sendMessage("§cPlayer '" + targetName + "' is not banned!");
            return true;
        }
        
        // Pardon the player's profile on the server ban list
        PlayerProfile profile = target.getPlayerProfile();
        // The pardon uses the resolved player's own profile, as BanManager does.
        Bukkit.getBanList(BanListType.PROFILE).pardon(profile);
        
        // Get staff information
        String staffName = sender instanceof Player ? ((Player) sender).getName() : plugin.getConfigManager().getConsoleName();
        // Non-player senders have no Player here, so the history below records the configured
        // console name and new UUID(0, 0) as the staff identity.
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;
        UUID staffUuid = staffPlayer != null ? staffPlayer.getUniqueId() : new UUID(0, 0);

        // Always create unban history entry (even for IP-only bans)
        logger.info("Starting unban history creation for player: " + target.getName());
        // An active IP_BAN case is preferred over a BAN case. A case ID of zero or less means none
        // was found. Any exception in this block, other than one from channel logging, falls
        // through to the fallback below.
        try {
            // Try to get original ban case ID - first check for IP_BAN, then BAN
            int originalCaseIdTemp = plugin.getDatabaseManager().getHistoryRepository()
                    .getActiveBanOrMuteCaseId(target.getUniqueId(), "IP_BAN").get();

            // Only when the IP_BAN lookup returns zero or less is a BAN case looked up, so at most
            // one original case is linked to this unban.
            if (originalCaseIdTemp <= 0) {
                originalCaseIdTemp = plugin.getDatabaseManager().getHistoryRepository()
                        .getActiveBanOrMuteCaseId(target.getUniqueId(), "BAN").get();
            }

            final int originalCaseId = originalCaseIdTemp; // Make effectively final for lambda
            String additionalData;
            if (originalCaseId > 0) {
                // The extra data ties the UNBAN entry to the case it lifts, e.g.
                // {"action":"unban","original_case_id":42} when case 42 was the active ban.
                additionalData = "{\"action\":\"unban\",\"original_case_id\":" + originalCaseId + "}";
                logger.info("Found original ban case ID " + originalCaseId + " for unban");

                // Deactivate the original ban entry
                plugin.getDatabaseManager().getHistoryRepository().deactivateCase(originalCaseId)
                        .thenAccept(deactivated -> {
                            // Deactivation completes asynchronously and is not waited for. Its
                            // result only reaches the log, and the UNBAN entry below is written
                            // whether or not it succeeds.
                            if (deactivated) {
                                logger.info("Deactivated original ban case ID " + originalCaseId + " for unban");
                            } else {
                                logger.warning("Failed to deactivate original ban case ID " + originalCaseId);
                            }
                        });
            } else {
                additionalData = "{\"action\":\"unban\"}";
                logger.info("No original ban case ID found for unban");
            }

            // Create the UNBAN history entry
            int unbanCaseId = plugin.getDatabaseManager().getHistoryRepository().createHistoryEntry(
                    target.getUniqueId(),
                    target.getName(),
                    "0.0.0.0",
                    staffUuid,
                    staffName,
                    "UNBAN",
                    reason,
                    0, // No duration for unban
                    additionalData
            ).get();

            logger.info("Created unban history entry with case ID: " + unbanCaseId);

            // Log to Discord channels if available
            if (plugin.getDiscordChannelLogger() != null && unbanCaseId > 0) {
                // Channel logging runs only when a channel logger exists and the write returned a
                // positive case ID.
                logger.debug("Attempting to log unban to Discord channel");
                // Mirrors the fields just stored, adding the returned case ID, the current time
                // and a true flag, so the channel logger gets the same data as the history table.
                HistoryEntry unbanEntry = new HistoryEntry(
                        unbanCaseId,
                        target.getUniqueId(),
                        target.getName(),
                        "0.0.0.0",
                        staffUuid,
                        staffName,
                        "UNBAN",
                        reason,
                        System.currentTimeMillis(),
                        0, // No duration for unban
                        true,
                        additionalData
                );
                try {
                    plugin.getDiscordChannelLogger().logUnban(unbanEntry);
                } catch (Exception logException) {
                    logger.warning("Failed to log unban to Discord channel: " + logException.getMessage());
                }
            }

        } catch (Exception e) {
            logger.warning("Failed to create unban history entry: " + e.getMessage());
            e.printStackTrace();

            // Create a minimal fallback unban entry
            try {
                // The fallback drops the original case ID and makes one more write attempt. If it
                // also fails, the unban still carries on without a history entry.
                int unbanCaseId = plugin.getDatabaseManager().getHistoryRepository().createHistoryEntry(
                        target.getUniqueId(),
                        target.getName(),
                        "0.0.0.0",
                        staffUuid,
                        staffName,
                        "UNBAN",
                        reason,
                        0,
                        "{\"action\":\"unban\"}"
                ).get();
                logger.info("Created unban history entry (fallback) with case ID: " + unbanCaseId);
            } catch (Exception fallbackException) {
                logger.critical("Failed to create unban history entry (fallback): " + fallbackException.getMessage());
                fallbackException.printStackTrace();
            }
        }

        // Get player IP for IP ban deactivation (if available)
        String playerIp = null;
        // The player record is fetched again, this time for its latest IP. Any failure or a
        // missing record leaves the IP null, which skips IP-ban deactivation below.
        try {
            var playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(target.getUniqueId());
            var playerData = playerDataFuture.get();
            if (playerData != null) {
                playerIp = playerData.getLatestIp();
            }
        } catch (Exception e) {
            logger.warning("Failed to get player IP for unban: " + e.getMessage());
        }
        // Copied into a final local for the callbacks below. The status update that follows clears
        // both stored ban flags and does not wait for its result.
        final String finalPlayerIp = playerIp;

        // Now update player status in database after history entry is created
        plugin.getDatabaseManager().getPlayerRepository().updatePlayerBanStatus(
                target.getUniqueId(),
                false,
                false,
                null
        );

        // Deactivate IP bans if we have the player's IP
        if (finalPlayerIp != null && !finalPlayerIp.isEmpty()) {
            // Deactivates IP-ban history entries on the player's latest address without waiting.
            // Only a positive count or an error is logged.
            plugin.getDatabaseManager().getHistoryRepository().deactivateIpBans(finalPlayerIp)
                    .thenAccept(deactivatedCount -> {
                        if (deactivatedCount > 0) {
                            logger.info("Deactivated " + deactivatedCount + " IP ban entries for IP: " + finalPlayerIp);
                        }
                    })
                    .exceptionally(throwable -> {
                        logger.warning("Failed to deactivate IP bans for IP " + finalPlayerIp + ": " + throwable.getMessage());
                        return null;
                    });
        }
        
        // Send success message
        String message = "§aSuccessfully unbanned " + target.getName() + "! §7Reason: " + reason;
        // Sent as soon as the database calls have been issued, so it can appear even if a later
        // asynchronous deactivation fails.
        sender.sendMessage(ColorUtils.colorize(message));
        
        // Notify staff members
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Every online holder of zenith.unban.notifications is told, which can include the
            // sender who already got the success message.
            if (player.hasPermission("zenith.unban.notifications")) {
                String notification = "§e" + staffName + " unbanned " + target.getName() + " §7(" + reason + ")";
                player.sendMessage(ColorUtils.colorize(notification));
            }
        }
        
        // Every path through this method returns true, so Bukkit never shows the command's
        // registered usage text.
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Unlike onCommand, this check has no console exception: any sender without zenith.unban
        // gets an empty list.
        if (!sender.hasPermission("zenith.unban")) {
            return completions;
        }
        
        if (args.length == 1) {
            // Tab complete banned player names
            for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
                // Offers only banned players who have joined before and have a known name, matched
                // by case-insensitive prefix. For example, "st" offers a banned "Steve" but not
                // "Alex".
                if (player.hasPlayedBefore() && player.isBanned() && player.getName() != null && player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
        } else if (args.length == 2) {
            // Suggest common unban reasons
            completions.add("Appeal accepted");
            completions.add("False ban");
            completions.add("Staff mistake");
            completions.add("Time served");
            completions.add("No reason provided");
        }
        
        return completions;
    }
}
