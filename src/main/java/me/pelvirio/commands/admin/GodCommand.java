/*
 * Toggles god mode for the sender, or for another online player named in the first argument. Each
 * toggle is passed to the plugin's PlayerGodManager, whose returned new state picks the messages.
 * Checks run in a fixed order: base permission, module enabled, then self or other. Targeting
 * another player also needs the "others" permission. Toggles on another player send messages to
 * the target and the sender, and notify every online player who holds the god notification
 * permission.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.managers.PlayerGodManager;
import me.pelvirio.modules.essentials.GodModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command handler for god mode functionality
 */
public class GodCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final PlayerGodManager godManager;
    private final GodModule godModule;
    
    public GodCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.godManager = plugin.getGodManager();
        this.godModule = plugin.getGodModule();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permissions
        if (!sender.hasPermission("zenith.god")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        // Check if module is enabled
        if (!godModule.isEnabled()) {
            sender.sendMessage("§cGod module is disabled!");
            return true;
        }
        
        // A non-player sender gets the name "Console" and a null staffPlayer. That null is passed
        // to the manager as the acting staff for toggles on other players.
        String staffName = sender instanceof Player ? ((Player) sender).getName() : "Console";
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;
        
        // Handle command arguments
        if (args.length == 0) {
            // Toggle god mode for self
            if (staffPlayer == null) {
                // A console sender has no player to protect, so the form with no arguments is
                // refused.
                sender.sendMessage("§cConsole cannot use god mode on itself!");
                return true;
            }
            
            toggleGodModeForSelf(staffPlayer, staffName);
            return true;
        }
        
        // Check if other permission is required
        if (!sender.hasPermission("zenith.god.others")) {
            // Any argument at all counts as a request to target another player, so this permission
            // is checked before the name is resolved.
            sender.sendMessage("§cYou don't have permission to use god mode on other players!");
            return true;
        }
        
        // Get target player
        String targetName = args[0];
        Player target = Bukkit.getPlayer(targetName);
        
        // The {player} placeholder gets the name exactly as typed, because no player was found.
        if (target == null) {
            String message = godModule.getConfig().getPlayerNotFoundMessage()
                    .replace("{player}", targetName);
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        // Don't allow staff to use god mode on themselves when using the other permission
        if (staffPlayer != null && target.equals(staffPlayer)) {
            // A player naming themselves is refused here, so a self toggle is possible only
            // through the form with no arguments and the self messages.
            String message = godModule.getConfig().getCannotGodSelfMessage();
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        // Toggle god mode for other player
        toggleGodModeForOther(target, staffPlayer, staffName, sender);
        return true;
    }
    
    /**
     * Toggle god mode for staff member themselves
     */
    private void toggleGodModeForSelf(Player staff, String staffName) {
        // The staff member is passed as both target and actor, and the returned boolean is the
        // state after the toggle.
        boolean isNowGod = godManager.toggleGodMode(staff, staff, staffName);
        
        if (isNowGod) {
            // God mode enabled
            String message = godModule.getConfig().getGodEnabledSelfMessage();
            staff.sendMessage(ColorUtils.colorize(message));
        } else {
            // God mode disabled
            String message = godModule.getConfig().getGodDisabledSelfMessage();
            staff.sendMessage(ColorUtils.colorize(message));
        }
    }
    
    /**
     * Toggle god mode for another player
     */
    private void toggleGodModeForOther(Player target, Player staffPlayer, String staffName, CommandSender sender) {
        // The returned boolean is the target's state after the toggle. It decides which set of
        // three messages is sent.
        boolean isNowGod = godManager.toggleGodMode(target, staffPlayer, staffName);
        
        if (isNowGod) {
            // God mode enabled for target
            String targetMessage = godModule.getConfig().getGodEnabledMessage();
            target.sendMessage(ColorUtils.colorize(targetMessage));
            
            String staffMessage = godModule.getConfig().getGodEnabledOtherMessage()
                    .replace("{player}", target.getName());
            sender.sendMessage(ColorUtils.colorize(staffMessage));
            
            // Notify staff
            String notification = godModule.getConfig().getGodEnabledNotificationMessage()
                    .replace("{staff}", staffName)
                    .replace("{player}", target.getName());
            // The sender may receive both the direct reply and this notification if they hold the
            // notification permission.
            notifyStaff(ColorUtils.colorize(notification));
        } else {
            // God mode disabled for target
            String targetMessage = godModule.getConfig().getGodDisabledMessage();
            target.sendMessage(ColorUtils.colorize(targetMessage));
            
            String staffMessage = godModule.getConfig().getGodDisabledOtherMessage()
                    .replace("{player}", target.getName());
            sender.sendMessage(ColorUtils.colorize(staffMessage));
            
            // Notify staff
            String notification = godModule.getConfig().getGodDisabledNotificationMessage()
                    .replace("{staff}", staffName)
                    .replace("{player}", target.getName());
            notifyStaff(ColorUtils.colorize(notification));
        }
    }
    
    /**
     * Notify all online staff members with god notification permission
     */
    private void notifyStaff(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Every online player with this permission is notified, including the target or the
            // acting staff member if they hold it.
            if (player.hasPermission("zenith.notifications.god")) {
                player.sendMessage(message);
            }
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (!sender.hasPermission("zenith.god")) {
            return completions;
        }
        
        // Player names are suggested only to senders who may target others, since the first
        // argument is used only for that.
        if (args.length == 1 && sender.hasPermission("zenith.god.others")) {
            String input = args[0].toLowerCase();
            
            // Add online player names
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(input)) {
                    completions.add(player.getName());
                }
            }
        }
        
        return completions;
    }
}
