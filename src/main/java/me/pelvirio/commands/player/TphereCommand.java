/*
 * Pulls a named online player to the sender's location. onCommand requires, in order, the base
 * permission, an enabled module, at least one argument, a player sender and the others permission,
 * then refuses a failed lookup or the sender's own name. teleportPlayerToStaff moves the target
 * first and then messages the target, the sender twice, and every holder of the tphere notify
 * permission before logging.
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

public class TphereCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final GodModule essentialsModule;
    
    public TphereCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.essentialsModule = plugin.getGodModule();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permission
        if (!sender.hasPermission("zenith.tphere")) {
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
        // Null for console; console is refused below, so every later step can treat staffPlayer as
        // a real player.
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;
        
        if (args.length == 0) {
            sender.sendMessage("§cUsage: /tphere <player>");
            return true;
        }
        
        // One argument: teleport player to staff
        if (staffPlayer == null) {
            sender.sendMessage("§cConsole cannot use /tphere command!");
            return true;
        }
        
        // The only working form moves someone else, so every successful use needs the others
        // permission on top of the base one.
        if (!sender.hasPermission("zenith.tphere.others")) {
            sender.sendMessage("§cYou don't have permission to teleport other players!");
            return true;
        }
        
        // Only args[0] is read. Unknown or offline names get the tphere-specific not-found message
        // with {player} filled as typed.
        String playerName = args[0];
        Player target = Bukkit.getPlayer(playerName);
        
        if (target == null) {
            String message = essentialsModule.getConfig().getPlayerNotFoundTphereMessage()
                    .replace("{player}", playerName);
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        // Check if trying to teleport self to self
        if (target.equals(staffPlayer)) {
            String message = essentialsModule.getConfig().getCannotTphereSelfMessage();
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        teleportPlayerToStaff(target, staffPlayer, staffName, sender);
        return true;
    }
    
    /**
     * staff and sender are the same player here, since onCommand only calls this with a player
     * sender, so that player receives both the staff message and the staff-notified message. The
     * destination is the staff's location read at call time.
     */
    private void teleportPlayerToStaff(Player target, Player staff, String staffName, CommandSender sender) {
        // Teleport target to staff
        target.teleport(staff.getLocation());
        
        // Send message to target
        String targetMessage = essentialsModule.getConfig().getTphereOtherMessage()
                .replace("{staff}", staffName);
        target.sendMessage(ColorUtils.colorize(targetMessage));
        
        // Send message to staff
        String staffMessage = essentialsModule.getConfig().getTphereSelfStaffMessage()
                .replace("{player}", target.getName());
        sender.sendMessage(ColorUtils.colorize(staffMessage));
        
        // Tell staff who was teleported
        String staffNotification = essentialsModule.getConfig().getStaffNotifiedMessage()
                .replace("{player}", target.getName());
        staff.sendMessage(ColorUtils.colorize(staffNotification));
        
        // Notify other staff
        String notification = essentialsModule.getConfig().getTphereNotificationMessage()
                .replace("{staff}", staffName)
                .replace("{player}", target.getName());
        
        // notifyStaff reaches every online holder of the tphere notify permission, including the
        // sender or target if they hold it.
        notifyStaff(ColorUtils.colorize(notification));
        
        logger.info(staffName + " teleported " + target.getName() + " to them");
    }
    
    private void notifyStaff(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.tphere")) {
                player.sendMessage(message);
            }
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (!sender.hasPermission("zenith.tphere")) {
            return completions;
        }
        
        // Unlike onCommand, suggestions need only the base permission. The first argument is
        // prefix-matched ignoring case, so an empty argument lists every online player, the sender
        // included.
        if (args.length == 1) {
            // Complete player to teleport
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
