/*
 * Fully restores a player's health, hunger and saturation and puts out any fire, for the sender or
 * for a named online player. onCommand gates on permission and module state, then either heals the
 * sender or, with the others permission, looks up the named player. Naming yourself is allowed and
 * simply heals you. healPlayer picks self or other messages by comparing the target with the
 * sending player, notifies staff only in the other case, and logs the action.
 */
package me.pelvirio.commands.player;

import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.modules.essentials.GodModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class HealCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final GodModule essentialsModule;
    
    public HealCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.essentialsModule = plugin.getGodModule();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permission
        if (!sender.hasPermission("zenith.heal")) {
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
        // Null for console; healPlayer treats a null staff player as healing someone else, so
        // console heals always use the other wording and notify staff.
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;
        
        if (args.length == 0) {
            // Heal self
            if (staffPlayer == null) {
                sender.sendMessage("§cConsole cannot heal itself!");
                return true;
            }
            
            healPlayer(staffPlayer, staffPlayer, staffName, sender);
            return true;
        }
        
        // Check permission for healing others
        if (!sender.hasPermission("zenith.heal.others")) {
            sender.sendMessage("§cYou don't have permission to heal other players!");
            return true;
        }
        
        // Only args[0] is read. /heal with the sender's own name still needs the others
        // permission, but then reaches healPlayer with target equal to staffPlayer, producing the
        // self messages and no notification.
        String targetName = args[0];
        Player target = Bukkit.getPlayer(targetName);
        
        if (target == null) {
            // Player not found
            String message = essentialsModule.getConfig().getPlayerNotFoundMessage()
                    .replace("{player}", targetName);
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        // No self-target restriction
        
        healPlayer(target, staffPlayer, staffName, sender);
        return true;
    }
    
    /**
     * Health is set to the current value of the max-health attribute, so modifiers count: base
     * 20.0 plus a +10 modifier heals to 30.0. All state changes run before any message inside one
     * try block. A thrown exception can leave some changes applied while messages and the log line
     * are skipped, and the sender gets a generic error instead.
     */
    private void healPlayer(Player target, Player staffPlayer, String staffName, CommandSender sender) {
        try {
            // Set health to maximum
            target.setHealth(target.getAttribute(Attribute.MAX_HEALTH).getValue());
            
            // Set hunger to maximum
            target.setFoodLevel(20);
            // Food level 20 is the game's maximum and saturation is limited by the food level, so
            // these two calls leave hunger full alongside health.
            target.setSaturation(20.0f);
            
            // Extinguish fire
            target.setFireTicks(0);
            
            // Send message to target
            String targetMessage;
            // The self case needs a non-null staffPlayer equal to the target. The same test picks
            // the sender message below, and its negation gates the notification.
            if (staffPlayer != null && target.equals(staffPlayer)) {
                targetMessage = essentialsModule.getConfig().getHealSelfMessage();
            } else {
                targetMessage = essentialsModule.getConfig().getHealOtherMessage()
                        .replace("{staff}", staffName);
            }
            target.sendMessage(ColorUtils.colorize(targetMessage));
            
            // Send message to staff
            String staffMessage;
            if (staffPlayer != null && target.equals(staffPlayer)) {
                staffMessage = essentialsModule.getConfig().getHealSelfStaffMessage();
            } else {
                staffMessage = essentialsModule.getConfig().getHealOtherStaffMessage()
                        .replace("{player}", target.getName());
            }
            // Goes to sender, which on a self heal is the same player as the target, so that
            // player receives both self messages.
            sender.sendMessage(ColorUtils.colorize(staffMessage));
            
            // Notify other staff
            if (staffPlayer == null || !target.equals(staffPlayer)) {
                String notification = essentialsModule.getConfig().getHealNotificationMessage()
                        .replace("{staff}", staffName)
                        .replace("{player}", target.getName());
                
                // notifyStaff sends to every online player holding the heal notify permission,
                // which can include the sender and the target themselves.
                notifyStaff(ColorUtils.colorize(notification));
            }
            
            logger.info(staffName + " healed " + target.getName());
        } catch (Exception e) {
            logger.error("Error healing player " + target.getName(), e);
            sender.sendMessage("§cError healing player!");
        }
    }
    
    private void notifyStaff(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.heal")) {
                player.sendMessage(message);
            }
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (!sender.hasPermission("zenith.heal")) {
            return completions;
        }
        
        // Names are suggested only for the first argument and only to senders allowed to heal
        // others. Matching is a case-insensitive prefix test, so an empty argument lists everyone
        // online.
        if (args.length == 1 && sender.hasPermission("zenith.heal.others")) {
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
