/*
 * Lifts a player's mute through the mute manager. The command checks that the mute module is on,
 * then checks permission and an optional required reason. A name matching an online player goes to
 * the online unmute, and any other name goes to the offline unmute by name. Both paths fire an
 * asynchronous request and return at once. The completion callback reports success with the
 * returned case ID, or failure, and notifies staff holding the mute notification permission on
 * success. Tab completion offers online names first and matching reason words after.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.modules.mute.MuteModule;
import me.pelvirio.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Unmute command for unmuting players
 */
public class UnmuteCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    
    public UnmuteCommand(ZenithMod plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MuteModule muteModule = plugin.getMuteModule();
        
        // The module check comes before the permission check, so every sender sees the disabled
        // message while the module is missing or off.
        if (muteModule == null || !muteModule.isEnabled()) {
            sender.sendMessage("§cMute module is not enabled!");
            return true;
        }
        
        // Check permissions
        if (!(sender instanceof ConsoleCommandSender) && !sender.hasPermission("zenith.unmute")) {
            // Console senders bypass zenith.unmute; any other sender without it stops here.
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        if (args.length < 1) {
            // The usage text comes from the mute module's config, not from a fixed string in this
            // class.
            sender.sendMessage(muteModule.getConfig().getUsageUnmuteMessage());
            return true;
        }
        
        String targetName = args[0];

        // Check if reason is required
        boolean requireReason = plugin.getConfig().getBoolean("modules.mutes.unmute.require_reason", false);
        // Read from modules.mutes.unmute and off by default. When it is on, a command with only a
        // name is refused with the configurable message.
        if (requireReason && args.length < 2) {
            String message = plugin.getConfig().getString("modules.mutes.unmute.reason_required_message",
                "§cReason is required for unmuting! Usage: /unmute <player> <reason>");
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }

        // Get reason (combine all remaining arguments)
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "No reason provided";
        
        // Find target player
        Player targetPlayer = Bukkit.getPlayer(targetName);
        
        // Bukkit.getPlayer may return an online player whose name only starts with the typed text,
        // so "Ste" can unmute an online "Steve". Only when no online player matches does the typed
        // name go to the offline path unchanged.
        if (targetPlayer != null) {
            // Online player unmute
            return handleOnlineUnmute(sender, targetPlayer, reason);
        } else {
            // Offline player unmute
            return handleOfflineUnmute(sender, targetName, reason);
        }
    }
    
    /**
     * Returns true at once, and the outcome is reported from the future's callback. A case ID of
     * zero or less is reported to the sender as a failed unmute, and staff are not notified.
     */
    private boolean handleOnlineUnmute(CommandSender sender, Player targetPlayer, String reason) {

        // Get staff information
        String staffName = sender instanceof Player ? ((Player) sender).getName() : plugin.getConfigManager().getConsoleName();
        // A console sender is passed as a null staff player, leaving the mute manager only the
        // staff name to record.
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;

        // Unmute the player with case ID
        plugin.getMuteManager().unmutePlayerWithCaseId(targetPlayer, staffPlayer, staffName, reason)
            .thenAccept(caseId -> {
                if (caseId > 0) {
                    // Send success message
                    String message = "§aSuccessfully unmuted " + targetPlayer.getName() + "! §7Reason: " + reason + " §7Case ID: " + caseId;
                    sender.sendMessage(ColorUtils.colorize(message));

                    // Notify staff members
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.hasPermission("zenith.mute.notifications")) {
                            // Staff get the reason but not the case ID, which only the sender
                            // sees.
                            String notification = "§e" + staffName + " unmuted " + targetPlayer.getName() + " §7(" + reason + ")";
                            player.sendMessage(ColorUtils.colorize(notification));
                        }
                    }
                } else {
                    // Failed to unmute
                    sender.sendMessage("§cFailed to unmute " + targetPlayer.getName() + "! Player may not be muted.");
                }
            });

        return true;
    }
    
    /**
     * Unmutes by name and, like the online path, returns true before the result is known. The
     * callback reports the case ID, or a not-found message when the case ID is zero or less.
     */
    private boolean handleOfflineUnmute(CommandSender sender, String targetName, String reason) {

        // Get staff information
        String staffName = sender instanceof Player ? ((Player) sender).getName() : plugin.getConfigManager().getConsoleName();
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;

        // Attempt to unmute the offline player
        plugin.getMuteManager().unmuteOfflinePlayerWithCaseId(targetName, staffPlayer, staffName, reason)
            .thenAccept(caseId -> {
                if (caseId > 0) {
                    // Send success message
                    String message = "§aSuccessfully unmuted offline player " + targetName + "! §7Reason: " + reason + " §7Case ID: " + caseId;
                    sender.sendMessage(ColorUtils.colorize(message));

                    // Notify staff members
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        // Notification uses the same zenith.mute.notifications permission as the
                        // online path.
                        if (player.hasPermission("zenith.mute.notifications")) {
                            String notification = "§e" + staffName + " unmuted offline player " + targetName + " §7(" + reason + ")";
                            player.sendMessage(ColorUtils.colorize(notification));
                        }
                    }
                } else {
                    // Failed to unmute
                    sender.sendMessage("§cFailed to unmute offline player " + targetName + "! Player not found in database.");
                }
            });

        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        MuteModule muteModule = plugin.getMuteModule();
        // Nothing is suggested while the mute module is missing or off, or to senders without
        // zenith.unmute.
        if (muteModule == null || !muteModule.isEnabled()) {
            return completions;
        }
        
        if (!sender.hasPermission("zenith.unmute")) {
            return completions;
        }
        
        if (args.length == 1) {
            // Player names for unmuting - show all online players
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Every online player whose name starts with the typed text, ignoring case, is
                // offered whether muted or not.
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
        } else if (args.length >= 2) {
            // Reason suggestions
            String[] commonReasons = {"appeal", "accepted", "mistake", "resolved", "forgiven", "cleared"};
            for (String reason : commonReasons) {
                // Only the last argument is matched, so each word of a reason is completed on its
                // own. For example, "/unmute Steve appeal ac" suggests only "accepted", and an
                // empty last word offers all six.
                if (reason.toLowerCase().startsWith(args[args.length - 1].toLowerCase())) {
                    completions.add(reason);
                }
            }
        }
        
        return completions;
    }
}
