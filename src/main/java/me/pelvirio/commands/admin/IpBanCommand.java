/*
 * Handles an IP-ban command and tab completion for it. onCommand checks the permission and whether
 * the ban module is enabled, then handleIpBanCommand reads the config's duration and reason
 * requirement flags to split the arguments into target, duration and reason. The target must be
 * online and not the sender, and the duration is parsed to seconds and checked against the
 * configured maximum before the ban manager is called asynchronously. Its result reports the case
 * id to the sender and to staff holding the notification permission, or sends the configured
 * failure message when the case id is not positive or the future fails.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.modules.ban.BanModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.DurationParser;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * IP Ban Command Implementation
 */
public class IpBanCommand implements CommandExecutor, TabCompleter {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Fetched once in the constructor, so a module that is null at that point makes every
     * onCommand call throw on isEnabled.
     */
    private final BanModule banModule;

    public IpBanCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.banModule = plugin.getBanModule();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permissions
        if (!sender.hasPermission("zenith.ipban")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        // Check if module is enabled
        if (!banModule.isEnabled()) {
            sender.sendMessage("§cBan module is disabled!");
            return true;
        }

        return handleIpBanCommand(sender, args);
    }

    /**
     * Always returns true after sending a message, so the usage text comes from the config rather
     * than from Bukkit.
     */
    private boolean handleIpBanCommand(CommandSender sender, String[] args) {
        var config = banModule.getConfig();
        boolean durationRequired = config.isDurationRequired();
        boolean reasonRequired = config.isReasonRequired();
        
        // Calculate minimum required arguments based on config
        int minArgs = 1; // player name always required
        // With both flags on, minArgs is 3: name, duration and at least one reason word.
        if (durationRequired) minArgs++;
        if (reasonRequired) minArgs++;
        
        if (args.length < minArgs) {
            String usageMessage = config.getUsageIpBanMessage();
            sender.sendMessage(ColorUtils.colorize(usageMessage));
            return true;
        }

        String targetName = args[0];
        String duration;
        String reason;
        
        // Parse arguments based on required settings
        if (durationRequired && reasonRequired) {
            // Format: /ipban <player> <duration> <reason>
            duration = args[1];
            // "/ipban Steve 1d cheating again" gives duration "1d" and reason "cheating again".
            reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        } else if (durationRequired && !reasonRequired) {
            // Format: /ipban <player> <duration> [reason]
            duration = args[1];
            // With only two arguments, the configured default reason is used.
            reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : config.getDefaultReason();
        } else if (!durationRequired && reasonRequired) {
            // Format: /ipban <player> [duration] <reason>
            boolean hasDuration = args.length > 2 && isDuration(args[1]);
            duration = hasDuration ? args[1] : "permanent";
            reason = String.join(" ", Arrays.copyOfRange(args, hasDuration ? 2 : 1, args.length));
        } else {
            // Format: /ipban <player> [duration] [reason]
            duration = args.length > 1 ? args[1] : "permanent";
            reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : config.getDefaultReason();
        }

        // Check if target player exists and is online
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            String playerNotFoundMessage = config.getPlayerNotFoundMessage().replace("{player}", targetName);
            sender.sendMessage(ColorUtils.colorize(playerNotFoundMessage));
            return true;
        }

        // Check if trying to IP ban self
        if (sender instanceof Player && target.equals((Player) sender)) {
            String message = config.getCannotBanSelfMessage();
            ((Player) sender).sendMessage(ColorUtils.colorize(message));
            return true;
        }

        // Validate duration requirement
        if (durationRequired && (duration == null || duration.trim().isEmpty())) {
            String durationRequiredMessage = config.getDurationRequiredMessage();
            sender.sendMessage(ColorUtils.colorize(durationRequiredMessage));
            return true;
        }

        // Validate reason requirement
        if (reasonRequired && (reason == null || reason.trim().isEmpty())) {
            String reasonRequiredMessage = config.getReasonRequiredMessage();
            sender.sendMessage(ColorUtils.colorize(reasonRequiredMessage));
            return true;
        }

        // Parse duration
        long durationSeconds;
        try {
            // Converts the duration text to seconds, and the same value is passed to the ban
            // manager; IllegalArgumentException is the parser's rejection signal.
            durationSeconds = DurationParser.parseDuration(duration);
        } catch (IllegalArgumentException e) {
            String invalidDurationMessage = config.getInvalidDurationMessage();
            sender.sendMessage(ColorUtils.colorize(invalidDurationMessage));
            return true;
        }

        // Check max duration
        long maxDuration = config.getMaxDuration();
        // A maximum of 0 or less turns the cap off, and a parsed duration of 0 or less is never
        // capped; with a maximum of 3600, a duration of 7200 is refused.
        if (maxDuration > 0 && durationSeconds > 0 && durationSeconds > maxDuration) {
            String message = "§cDuration exceeds maximum allowed duration!";
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }

        // Get staff info
        String staffName = sender instanceof Player ? ((Player) sender).getName() : "Console";
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;

        // Format duration for display
        String formattedDuration = DurationParser.formatDuration(durationSeconds);

        // Execute the IP ban with case ID
        CompletableFuture<Integer> result = plugin.getBanManager().ipBanPlayerWithCaseId(target, staffPlayer, staffName, reason, durationSeconds);

        // A positive case id counts as success; any other value sends the configured failure
        // message.
        result.thenAccept(caseId -> {
            if (caseId > 0) {
                // Success message with case ID
                String ipSuccessMessage = config.getIpBanSuccessMessage()
                    .replace("{player}", target.getName())
                    .replace("{reason}", reason)
                    .replace("{duration}", formattedDuration)
                    .replace("{caseid}", String.valueOf(caseId));
                sender.sendMessage(ColorUtils.colorize(ipSuccessMessage));

                // Broadcast to staff
                String ipNotificationMessage = config.getIpBanNotificationMessage()
                    .replace("{staff}", staffName)
                    .replace("{player}", target.getName())
                    .replace("{reason}", reason)
                    .replace("{duration}", formattedDuration)
                    .replace("{caseid}", String.valueOf(caseId));

                String finalBroadcastMessage = ColorUtils.colorize(ipNotificationMessage);
                // The message is coloured before notifyStaff, which sends it unchanged.
                notifyStaff(finalBroadcastMessage);
            } else {
                // Failed
                String ipFailedMessage = config.getIpBanFailedMessage()
                    .replace("{player}", target.getName());
                sender.sendMessage(ColorUtils.colorize(ipFailedMessage));
            }
        }).exceptionally(throwable -> {
            String ipFailedMessage = config.getIpBanFailedMessage().replace("{player}", target.getName());
            sender.sendMessage(ColorUtils.colorize(ipFailedMessage));
            logger.error("Error in ipban command", throwable);
            return null;
        });

        return true;
    }

    /**
     * True when the value is accepted by the duration parser.
     */
    private boolean isDuration(String value) {
        try {
            DurationParser.parseDuration(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Sends to every online player holding the ban-notification permission; the sender sees it too
     * if they hold it.
     */
    private void notifyStaff(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.ban.notifications")) {
                player.sendMessage(message);
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // An empty list means no suggestions, for senders without the command permission.
        if (!sender.hasPermission("zenith.ipban")) {
            return completions;
        }

        if (args.length == 1) {
            // Complete player names
            String partial = args[0].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(partial)) {
                    completions.add(player.getName());
                }
            }
        } else if (args.length == 2) {
            // Complete duration examples
            String partial = args[1].toLowerCase();
            // Fixed suggestions for the second argument; from the third argument on, nothing is
            // suggested.
            String[] durationExamples = {"1d", "2h", "30m", "45s", "permanent", "1d2h30m"};
            for (String example : durationExamples) {
                if (example.toLowerCase().startsWith(partial)) {
                    completions.add(example);
                }
            }
        }

        return completions;
    }
}
