/*
 * Teleports the sender to another online player, or, given two names, teleports the first player
 * to the second. onCommand dispatches on argument count: none prints usage, one takes the self
 * path for player senders, and two or more need the others permission. Both paths refuse when the
 * mover and destination are the same player, then call a helper that teleports first and messages
 * afterwards. Only the two-player path sends staff notifications; both log.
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

public class Tp2pCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final GodModule essentialsModule;
    
    public Tp2pCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.essentialsModule = plugin.getGodModule();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permission
        if (!sender.hasPermission("zenith.tp2p")) {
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
        // Null for console. Console can use only the two-name form, where staffName supplies
        // Console for the {staff} placeholders.
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;
        
        if (args.length == 0) {
            sender.sendMessage("§cUsage: /tp2p <target> [player]");
            return true;
        }
        
        // One argument means the sender moves to the named player, so a player sender is required
        // and the others permission is not checked.
        if (args.length == 1) {
            // No player specified - teleport self to target
            if (staffPlayer == null) {
                sender.sendMessage("§cConsole cannot teleport itself!");
                return true;
            }
            
            String targetName = args[0];
            Player target = Bukkit.getPlayer(targetName);
            
            // A missing destination uses the target-not-found message with {target}, separate from
            // the player-not-found message used for the player being moved.
            if (target == null) {
                String message = essentialsModule.getConfig().getTargetNotFoundMessage()
                        .replace("{target}", targetName);
                sender.sendMessage(ColorUtils.colorize(message));
                return true;
            }
            
            // Check if trying to teleport to self
            if (target.equals(staffPlayer)) {
                String message = essentialsModule.getConfig().getCannotTpSelfMessage();
                sender.sendMessage(ColorUtils.colorize(message));
                return true;
            }
            
            teleportSelfToTarget(staffPlayer, target, staffName);
            return true;
        }
        
        // Two arguments: teleport player to target
        if (!sender.hasPermission("zenith.tp2p.others")) {
            sender.sendMessage("§cYou don't have permission to teleport other players!");
            return true;
        }
        
        // Reached with two or more arguments: args[0] is the player to move, args[1] the
        // destination, and any further arguments are ignored.
        String playerName = args[0];
        String targetName = args[1];
        
        // Both names are looked up before either is checked. The player is reported first, so when
        // both are unknown only the player-not-found message is sent.
        Player player = Bukkit.getPlayer(playerName);
        Player target = Bukkit.getPlayer(targetName);
        
        if (player == null) {
            String message = essentialsModule.getConfig().getPlayerNotFoundMessage()
                    .replace("{player}", playerName);
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        if (target == null) {
            String message = essentialsModule.getConfig().getTargetNotFoundMessage()
                    .replace("{target}", targetName);
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        // Check if trying to teleport player to self
        if (player.equals(target)) {
            String message = essentialsModule.getConfig().getCannotTpSelfMessage();
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        teleportPlayerToTarget(player, target, staffPlayer, staffName, sender);
        return true;
    }
    
    /**
     * Sends the staff message with {target} and tells the destination who arrived via {staff}.
     * This path sends no staff notification, only the log line.
     */
    private void teleportSelfToTarget(Player staff, Player target, String staffName) {
        // Teleport staff to target
        staff.teleport(target.getLocation());
        
        // Send message to staff
        String staffMessage = essentialsModule.getConfig().getTpSelfStaffMessage()
                .replace("{target}", target.getName());
        staff.sendMessage(ColorUtils.colorize(staffMessage));
        
        // Notify target
        String targetMessage = essentialsModule.getConfig().getTargetNotifiedMessage()
                .replace("{staff}", staffName);
        target.sendMessage(ColorUtils.colorize(targetMessage));
        
        logger.info(staffName + " teleported to " + target.getName());
    }
    
    /**
     * After the move, sends four messages: to the moved player with {target} and {staff}, to the
     * sender with {player} and {target}, to the destination with {staff}, and to notify-permission
     * holders with all three. For example, console moving Bob to Carol gives Bob a message naming
     * Carol and Console, console one naming Bob and Carol, and Carol one naming Console.
     */
    private void teleportPlayerToTarget(Player player, Player target, Player staffPlayer, String staffName, CommandSender sender) {
        // Teleport player to target
        player.teleport(target.getLocation());
        
        // Send message to player
        String playerMessage = essentialsModule.getConfig().getTpOtherMessage()
                .replace("{target}", target.getName())
                .replace("{staff}", staffName);
        player.sendMessage(ColorUtils.colorize(playerMessage));
        
        // Send message to staff
        String staffMessage = essentialsModule.getConfig().getTpOtherStaffMessage()
                .replace("{player}", player.getName())
                .replace("{target}", target.getName());
        // When the sender is also the destination, as in Alice running /tp2p Bob Alice, both this
        // reply and the target notification below reach Alice.
        sender.sendMessage(ColorUtils.colorize(staffMessage));
        
        // Notify target
        String targetMessage = essentialsModule.getConfig().getTargetNotifiedMessage()
                .replace("{staff}", staffName);
        target.sendMessage(ColorUtils.colorize(targetMessage));
        
        // Notify other staff
        String notification = essentialsModule.getConfig().getTpNotificationMessage()
                .replace("{staff}", staffName)
                .replace("{player}", player.getName())
                .replace("{target}", target.getName());
        
        notifyStaff(ColorUtils.colorize(notification));
        
        logger.info(staffName + " teleported " + player.getName() + " to " + target.getName());
    }
    
    private void notifyStaff(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.tp2p")) {
                player.sendMessage(message);
            }
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (!sender.hasPermission("zenith.tp2p")) {
            return completions;
        }
        
        // The first position is offered to anyone with the base permission, because it may be a
        // destination or a player to move. The second position needs the others permission.
        if (args.length == 1) {
            // Complete first argument (target or player to move)
            String input = args[0].toLowerCase();
            // Case-insensitive prefix match on the typed text: "ca" offers Carol and Cam, and an
            // empty argument offers every online player.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(input)) {
                    completions.add(player.getName());
                }
            }
        } else if (args.length == 2 && sender.hasPermission("zenith.tp2p.others")) {
            // Complete second argument (target)
            String input = args[1].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(input)) {
                    completions.add(player.getName());
                }
            }
        }
        
        return completions;
    }
}
