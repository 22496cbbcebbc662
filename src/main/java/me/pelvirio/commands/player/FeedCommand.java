/*
 * Restores hunger for the sender or for a named online player. onCommand runs its gates in a fixed
 * order: base permission, module enabled, then either the no-argument self path or the others
 * permission and a name lookup. Both paths end in feedPlayer. feedPlayer picks self or other
 * message variants by comparing the target with the sending player, and only the other case
 * reaches notifyStaff.
 */
package me.pelvirio.commands.player;

import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.modules.essentials.GodModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class FeedCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final GodModule essentialsModule;
    
    public FeedCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.essentialsModule = plugin.getGodModule();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permission
        if (!sender.hasPermission("zenith.feed")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        // Check if essentials module is enabled
        if (!essentialsModule.isEnabled()) {
            sender.sendMessage("§cEssentials module is disabled!");
            return true;
        }
        
        // Get staff name
        String staffName = sender instanceof Player ? ((Player) sender).getName() : "Console";
        // Null for console and any other non-player sender. feedPlayer treats a null staff player
        // as a feed of someone else, so console feeds always use the other wording and notify
        // staff.
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;
        
        if (args.length == 0) {
            // Feed self
            if (staffPlayer == null) {
                sender.sendMessage("§cConsole cannot feed itself!");
                return true;
            }
            
            // The sender is passed as both target and staffPlayer, so feedPlayer takes its self
            // branches and sends no notification.
            feedPlayer(staffPlayer, staffPlayer, staffName, sender);
            return true;
        }
        
        // Check permission for feeding others
        if (!sender.hasPermission("zenith.feed.others")) {
            sender.sendMessage("§cYou don't have permission to feed other players!");
            return true;
        }
        
        // Only args[0] is read and extra arguments are ignored. Naming yourself still needs the
        // others permission, but feedPlayer then treats it as a self feed with self messages and
        // no notification.
        String targetName = args[0];
        Player target = Bukkit.getPlayer(targetName);
        
        if (target == null) {
            // Player not found
            String message = essentialsModule.getConfig().getPlayerNotFoundMessage()
                    .replace("{player}", targetName);
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        feedPlayer(target, staffPlayer, staffName, sender);
        return true;
    }
    
    /**
     * Applies the feed, then sends a target message, a sender message, possibly a staff
     * notification, and a log line. For example, console feeding Steve gives Steve the fed-by
     * message with {staff} as Console, and console the other-staff message with {player} as Steve,
     * plus a notification. Steve running /feed gets both self messages instead.
     */
    private void feedPlayer(Player target, Player staffPlayer, String staffName, CommandSender sender) {
        try {
            // Set food level and saturation to maximum
            target.setFoodLevel(20);
            // 20 is the game's highest food level, and saturation cannot rise above the food
            // level, so 20.0f is the most that takes effect.
            target.setSaturation(20.0f);
            
            // Send message to target
            String targetMessage;
            if (staffPlayer != null && target.equals(staffPlayer)) {
                targetMessage = essentialsModule.getConfig().getFeedSelfMessage();
            } else {
                targetMessage = essentialsModule.getConfig().getFeedOtherMessage()
                        .replace("{staff}", staffName);
            }
            target.sendMessage(ColorUtils.colorize(targetMessage));
            
            // Send message to staff
            String staffMessage;
            if (staffPlayer != null && target.equals(staffPlayer)) {
                staffMessage = essentialsModule.getConfig().getFeedSelfStaffMessage();
            } else {
                staffMessage = essentialsModule.getConfig().getFeedOtherStaffMessage()
                        .replace("{player}", target.getName());
            }
            sender.sendMessage(ColorUtils.colorize(staffMessage));
            
            // Notify other staff
            if (staffPlayer == null || !target.equals(staffPlayer)) {
                String notification = essentialsModule.getConfig().getFeedNotificationMessage()
                        .replace("{staff}", staffName)
                        .replace("{player}", target.getName());
                
                notifyStaff(ColorUtils.colorize(notification));
            }
            
            logger.info(staffName + " fed " + target.getName());
        } catch (Exception e) {
            // Everything runs inside one try block, so an exception partway can leave hunger
            // already set while the later messages and the success log line are skipped; the
            // sender then gets a generic error.
            logger.error("Error feeding player " + target.getName(), e);
            sender.sendMessage("§cError feeding player!");
        }
    }
    
    private void notifyStaff(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.feed")) {
                player.sendMessage(message);
            }
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (!sender.hasPermission("zenith.feed")) {
            return completions;
        }
        
        if (args.length == 1 && sender.hasPermission("zenith.feed.others")) {
            // Prefix matching ignores case: "st" offers Steve and Stella, and an empty first
            // argument offers every online player, each added with the name as the server reports
            // it.
            String input = args[0].toLowerCase();
            
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(input)) {
                    completions.add(player.getName());
                }
            }
        }
        
        return completions;
    }
}
