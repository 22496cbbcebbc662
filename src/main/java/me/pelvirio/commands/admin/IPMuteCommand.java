/*
 * Permanently IP-mutes a player named in the first argument, with the reason built from every
 * later argument. Online targets pass a bypass-permission check and a status lookup by UUID before
 * the mute manager mutes them by Player. Offline targets are looked up by name and muted through
 * the offline path, and a missing record stops the command. Both paths block on the database
 * lookup, then hand the mute to the mute manager asynchronously and report from its callback. A
 * positive case id sends the success message, notifies online holders of the notification
 * permission and logs an uncoloured copy; any other result sends a failure line.
 */
package me.pelvirio.commands.admin;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.modules.mute.MuteModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * IP Mute Command
 * Mutes a player's IP address
 * No duration - permanent only
 */
public class IPMuteCommand implements CommandExecutor {
    private final ZenithMod plugin;
    /**
     * Shared logger instance, used for lookup failures in both branches.
     */
    private final ZenithLogger logger;

    public IPMuteCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }

    /**
     * Always returns true, so Bukkit never prints the usage from plugin.yml. The player name and
     * at least one reason word are required. There is no duration argument: both paths pass 0L
     * (permanent), which pairs with the "Permanent" text in the messages.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The module is fetched on every call, so a null or disabled module is reported before any
        // argument is read.
        MuteModule muteModule = plugin.getMuteModule();
        if (muteModule == null || !muteModule.isEnabled()) {
            sender.sendMessage(ColorUtils.colorize("&#FF5555Mute module is not enabled!"));
            return true;
        }

        // Name plus at least one reason word: "/ipmute Steve spam links" gives target "Steve" and
        // reason "spam links".
        if (args.length < 2) {
            sender.sendMessage(ColorUtils.colorize(muteModule.getConfig().getUsageIpMuteMessage()));
            return true;
        }

        String targetName = args[0];
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        // The result decides the branch: null takes the offline path, otherwise the online checks
        // below run; all messages use the name as typed.
        Player targetPlayer = Bukkit.getPlayer(targetName);
        if (targetPlayer == null) {
            try {
                CompletableFuture<PlayerData> dataFuture = plugin.getDatabaseManager()
                        .getPlayerRepository()
                        .getPlayerByName(targetName);
                
                // get() blocks the calling thread until the repository lookup finishes; a failed
                // or interrupted future throws into the catch below.
                PlayerData targetData = dataFuture.get();
                if (targetData == null) {
                    sender.sendMessage(ColorUtils.colorize("&#FF5555Player '" + targetName + "' not found!"));
                    return true;
                }
                
                if (targetData.isIpMuted()) {
                    sender.sendMessage(ColorUtils.colorize("&#FF5555Player '" + targetName + "' is already IP muted!"));
                    return true;
                }
                
                // A console sender is passed as a null Player, but its name still goes along as
                // the staff name.
                CompletableFuture<Integer> result = plugin.getMuteManager().ipMuteOfflinePlayerWithCaseId(
                    targetName,
                    sender instanceof Player ? (Player) sender : null,
                    sender.getName(),
                    reason,
                    0L
                );

                // This runs once the mute future completes, after onCommand has already returned;
                // a case id of 0 or less counts as failure.
                result.thenAccept(caseId -> {
                    if (caseId > 0) {
                        String successMsg = muteModule.getConfig().getIpMuteSuccessMessage()
                                .replace("{player}", targetName)
                                .replace("{reason}", reason)
                                .replace("{duration}", "Permanent")
                                .replace("{caseid}", String.valueOf(caseId));

                        // The success text is coloured and then turned into an Adventure
                        // Component, while the staff broadcast below is sent as a coloured String.
                        Component successComponent = LegacyComponentSerializer.legacySection()
                                .deserialize(ColorUtils.colorize(successMsg));
                        sender.sendMessage(successComponent);

                        String broadcastMsg = muteModule.getConfig().getIpMuteNotificationMessage()
                                .replace("{staff}", sender.getName())
                                .replace("{player}", targetName)
                                .replace("{duration}", "Permanent")
                                .replace("{reason}", reason);

                        for (Player online : Bukkit.getOnlinePlayers()) {
                            if (online.hasPermission("zenith.mute.notifications")) {
                                online.sendMessage(ColorUtils.colorize(broadcastMsg));
                            }
                        }

                        // The console log gets the broadcast text with colour codes removed.
                        plugin.getLogger().info(ColorUtils.stripColors(broadcastMsg));
                    } else {
                        sender.sendMessage(ColorUtils.colorize("&#FF5555Failed to IP mute " + targetName + "!"));
                    }
                });
                return true;
            } catch (Exception e) {
                logger.error("Error checking player data for IP mute", e);
                sender.sendMessage(ColorUtils.colorize("&#FF5555Error checking player data!"));
                return true;
            }
        }

        // Check if target has bypass permission
        if (targetPlayer.hasPermission("zenith.mute.bypass")) {
            sender.sendMessage(ColorUtils.colorize(muteModule.getConfig().getCannotMuteBypassMessage()
                    .replace("{player}", targetName)));
            return true;
        }

        // Check if already IP muted
        try {
            CompletableFuture<PlayerData> dataFuture = plugin.getDatabaseManager()
                    .getPlayerRepository()
                    .getPlayerByUuid(targetPlayer.getUniqueId());
            
            // Unlike the offline branch, a null record does not stop the command here; the mute
            // still goes ahead.
            PlayerData targetData = dataFuture.get();
            if (targetData != null && targetData.isIpMuted()) {
                sender.sendMessage(ColorUtils.colorize("&#FF5555Player '" + targetName + "' is already IP muted!"));
                return true;
            }
        } catch (Exception e) {
            // A failed status lookup only logs a warning, and the mute still proceeds.
            logger.warning("Failed to check IP mute status for " + targetName + ": " + e.getMessage());
        }

        CompletableFuture<Integer> result = plugin.getMuteManager().ipMutePlayerWithCaseId(
            targetPlayer,
            sender instanceof Player ? (Player) sender : null,
            sender.getName(),
            reason,
            0L
        );

        // Same reporting as the offline branch: success message, permission-filtered broadcast and
        // console log, or a failure line.
        result.thenAccept(caseId -> {
            if (caseId > 0) {
                String successMsg = muteModule.getConfig().getIpMuteSuccessMessage()
                        .replace("{player}", targetName)
                        .replace("{reason}", reason)
                        .replace("{duration}", "Permanent")
                        .replace("{caseid}", String.valueOf(caseId));

                Component successComponent = LegacyComponentSerializer.legacySection()
                        .deserialize(ColorUtils.colorize(successMsg));
                sender.sendMessage(successComponent);

                String broadcastMsg = muteModule.getConfig().getIpMuteNotificationMessage()
                        .replace("{staff}", sender.getName())
                        .replace("{player}", targetName)
                        .replace("{duration}", "Permanent")
                        .replace("{reason}", reason);

                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online.hasPermission("zenith.mute.notifications")) {
                        online.sendMessage(ColorUtils.colorize(broadcastMsg));
                    }
                }

                plugin.getLogger().info(ColorUtils.stripColors(broadcastMsg));
            } else {
                sender.sendMessage(ColorUtils.colorize("&#FF5555Failed to IP mute " + targetName + "!"));
            }
        });

        // Returns before the mute has completed; the outcome reaches the sender only through the
        // callback.
        return true;
    }
}
