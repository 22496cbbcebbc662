package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.managers.PlayerKickManager;
import me.pelvirio.modules.kick.KickConfig;
import me.pelvirio.modules.kick.KickModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Kicks an online player: "/kick <player> [reason]". The Web API and warn escalation dispatch
 * this command as the console, so the console needs no permission here.
 */
public class KickCommand implements CommandExecutor, TabCompleter {

    private final ZenithMod plugin;
    private final ZenithLogger logger;

    public KickCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }

    /**
     * Always returns true, so Bukkit never prints the usage from plugin.yml. The kick itself,
     * history entry, proxy message, Discord log and event are done by PlayerKickManager.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        KickModule kickModule = plugin.getKickModule();
        if (kickModule == null || !kickModule.isEnabled()) {
            sender.sendMessage(ColorUtils.colorize("&#FF5555Kick module is disabled!"));
            return true;
        }

        // Check permissions - allow console to bypass
        if (!(sender instanceof ConsoleCommandSender) && !sender.hasPermission("zenith.kick")) {
            sender.sendMessage(ColorUtils.colorize("&#FF5555You don't have permission to use this command!"));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ColorUtils.colorize("&#FFAAAAUsage: /kick <player> [reason]"));
            return true;
        }

        KickConfig config = kickModule.getConfig();
        String targetName = args[0];

        // Only online players can be kicked. Bukkit.getPlayer also accepts a prefix of an online
        // name.
        Player targetPlayer = Bukkit.getPlayer(targetName);
        if (targetPlayer == null) {
            sender.sendMessage(ColorUtils.colorize(config.getPlayerNotFoundMessage().replace("{player}", targetName)));
            return true;
        }
        String resolvedName = targetPlayer.getName();

        if (sender instanceof Player && ((Player) sender).getUniqueId().equals(targetPlayer.getUniqueId())) {
            sender.sendMessage(ColorUtils.colorize(config.getCannotKickSelfMessage()));
            return true;
        }

        // The bypass applies to every sender, console included, as in KickAPI.
        if (targetPlayer.hasPermission("zenith.kick.bypass")) {
            sender.sendMessage(ColorUtils.colorize(config.getCannotKickBypassMessage().replace("{player}", resolvedName)));
            return true;
        }

        PlayerKickManager kickManager = plugin.getKickManager();
        if (kickManager.isKicking(targetPlayer)) {
            sender.sendMessage(ColorUtils.colorize(config.getPlayerAlreadyKickedMessage().replace("{player}", resolvedName)));
            return true;
        }

        // Every word after the name is joined with single spaces; with none, the configured
        // default reason is used.
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : config.getDefaultReason();

        // Get staff information
        String staffName = sender instanceof Player ? ((Player) sender).getName() : plugin.getConfigManager().getConsoleName();
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;

        // Runs on whichever thread completes the future. The manager schedules the actual kick a
        // tick later, so the target normally still receives its chat message.
        kickManager.kickPlayerWithCaseId(targetPlayer, staffPlayer, staffName, reason).thenAccept(caseId -> {
            if (caseId > 0) {
                String playerMsg = config.getPlayerKickedMessage()
                        .replace("{staff}", staffName)
                        .replace("{reason}", reason)
                        .replace("{caseid}", String.valueOf(caseId));
                if (targetPlayer.isOnline()) {
                    targetPlayer.sendMessage(ColorUtils.colorize(playerMsg));
                }

                String successMsg = config.getKickSuccessMessage()
                        .replace("{player}", resolvedName)
                        .replace("{reason}", reason)
                        .replace("{caseid}", String.valueOf(caseId));
                sender.sendMessage(ColorUtils.colorize(successMsg));

                String notification = config.getKickNotificationMessage()
                        .replace("{staff}", staffName)
                        .replace("{player}", resolvedName)
                        .replace("{reason}", reason)
                        .replace("{caseid}", String.valueOf(caseId));
                String coloredNotification = ColorUtils.colorize(notification);

                // Only holders of zenith.notifications.kick see the broadcast, as in KickAPI.
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online.hasPermission("zenith.notifications.kick")) {
                        online.sendMessage(coloredNotification);
                    }
                }
            } else {
                sender.sendMessage(ColorUtils.colorize(config.getKickFailedMessage().replace("{player}", resolvedName)));
            }
        }).exceptionally(throwable -> {
            logger.error("Error executing kick command for player: " + resolvedName, throwable);
            sender.sendMessage(ColorUtils.colorize(config.getKickFailedMessage().replace("{player}", resolvedName)));
            return null;
        });

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (!sender.hasPermission("zenith.kick")) {
            return completions;
        }

        // Suggests online players whose names start with the typed text, ignoring case.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(partial)) {
                    completions.add(player.getName());
                }
            }
        }

        return completions;
    }
}
