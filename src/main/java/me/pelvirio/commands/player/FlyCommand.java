/*
 * Toggles flight for the sender or for another named online player, with the state change handed
 * to the fly manager, whose return value says whether flight is now on. onCommand checks
 * permission, module state, the console case and not-found names, in that order. When the argument
 * names the sender, it refuses with a configured message instead of toggling. The self path only
 * messages the sender. The other-player path messages target and sender and notifies staff,
 * choosing enabled or disabled wording from the returned state.
 */
package me.pelvirio.commands.player;

import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.managers.PlayerFlyManager;
import me.pelvirio.modules.essentials.GodModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class FlyCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Performs each toggle. The command keeps no flight state of its own and learns the outcome
     * only from toggleFlyMode's return value.
     */
    private final PlayerFlyManager flyManager;
    private final GodModule essentialsModule;
    
    public FlyCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.flyManager = plugin.getFlyManager();
        this.essentialsModule = plugin.getGodModule();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permission
        if (!sender.hasPermission("zenith.fly")) {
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
        // Null for console. It is passed to the manager as the acting player, so console-initiated
        // toggles reach it with a null staff player and the name Console.
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;
        
        if (args.length == 0) {
            // Toggle fly mode for self
            if (staffPlayer == null) {
                sender.sendMessage("§cConsole cannot use fly mode on itself!");
                return true;
            }
            
            // Only the no-argument form reaches the self path; /fly with the sender's own name is
            // refused below, so self toggles send no staff notification from this class.
            toggleFlyModeForSelf(staffPlayer, staffName);
            return true;
        }
        
        // Check permission for others fly mode
        if (!sender.hasPermission("zenith.fly.others")) {
            sender.sendMessage("§cYou don't have permission to use fly mode on other players!");
            return true;
        }
        
        String targetName = args[0];
        // Only args[0] is read; extra arguments are ignored, and a name matching no online player
        // ends with the configured not-found message, where {player} is the name as typed.
        Player target = Bukkit.getPlayer(targetName);
        
        if (target == null) {
            // Player not found
            String message = essentialsModule.getConfig().getPlayerNotFoundMessage()
                    .replace("{player}", targetName);
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        // Check if trying to fly self
        if (staffPlayer != null && target.equals(staffPlayer)) {
            String message = essentialsModule.getConfig().getCannotFlySelfMessage();
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        // No additional permission check needed for other players fly mode
        
        toggleFlyModeForOther(target, staffPlayer, staffName, sender);
        return true;
    }
    
    /**
     * The sender is passed to the manager as both target and actor. True from toggleFlyMode
     * selects the enabled-self wording and false the disabled-self wording, and only the sender is
     * told.
     */
    private void toggleFlyModeForSelf(Player staff, String staffName) {
        // Toggle fly mode using manager
        boolean isNowFlying = flyManager.toggleFlyMode(staff, staff, staffName);
        
        if (isNowFlying) {
            // Fly mode enabled
            String message = essentialsModule.getConfig().getFlyEnabledSelfMessage();
            staff.sendMessage(ColorUtils.colorize(message));
        } else {
            // Fly mode disabled
            String message = essentialsModule.getConfig().getFlyDisabledSelfMessage();
            staff.sendMessage(ColorUtils.colorize(message));
        }
    }
    
    /**
     * Each resulting state produces three outputs: a message to the target, a message to the
     * sender with {player} filled, and a notification with {staff} and {player} filled. For
     * example, Alice turning Bob's flight off sends Bob the disabled message and Alice the
     * disabled-other message. Every holder of the fly notify permission gets the disabled
     * notification. Nothing here catches exceptions from the toggle, so a throw there stops before
     * any message is sent.
     */
    private void toggleFlyModeForOther(Player target, Player staffPlayer, String staffName, CommandSender sender) {
        // Toggle fly mode using manager
        boolean isNowFlying = flyManager.toggleFlyMode(target, staffPlayer, staffName);
        
        if (isNowFlying) {
            // Fly mode enabled
            String targetMessage = essentialsModule.getConfig().getFlyEnabledMessage();
            target.sendMessage(ColorUtils.colorize(targetMessage));
            
            String staffMessage = essentialsModule.getConfig().getFlyEnabledOtherMessage()
                    .replace("{player}", target.getName());
            // Sent to sender rather than staffPlayer, so console issuers get the reply too.
            sender.sendMessage(ColorUtils.colorize(staffMessage));
            
            // Notify other staff
            String notification = essentialsModule.getConfig().getFlyEnabledNotificationMessage()
                    .replace("{staff}", staffName)
                    .replace("{player}", target.getName());
            
            notifyStaff(ColorUtils.colorize(notification));
        } else {
            // Fly mode disabled
            String targetMessage = essentialsModule.getConfig().getFlyDisabledMessage();
            target.sendMessage(ColorUtils.colorize(targetMessage));
            
            String staffMessage = essentialsModule.getConfig().getFlyDisabledOtherMessage()
                    .replace("{player}", target.getName());
            sender.sendMessage(ColorUtils.colorize(staffMessage));
            
            // Notify other staff
            String notification = essentialsModule.getConfig().getFlyDisabledNotificationMessage()
                    .replace("{staff}", staffName)
                    .replace("{player}", target.getName());
            
            notifyStaff(ColorUtils.colorize(notification));
        }
    }
    
    private void notifyStaff(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.fly")) {
                player.sendMessage(message);
            }
        }
    }


    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (!sender.hasPermission("zenith.fly")) {
            return completions;
        }
        
        // Names are offered only for the first argument and only with the others permission, since
        // another player's name is the only argument onCommand accepts. Prefix matching ignores
        // case, so an empty argument lists everyone online.
        if (args.length == 1 && sender.hasPermission("zenith.fly.others")) {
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
