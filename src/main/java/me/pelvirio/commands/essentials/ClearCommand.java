package me.pelvirio.commands.essentials;

import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.modules.essentials.EssentialsModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Inventory clearing command
 * Handles /clear [player] command with custom messages and permission-based access control
 * 
 * Features:
 * - Clear own inventory (no arguments)
 * - Clear other players' inventories (with permission)
 * - Custom messages from the essentials module configuration
 * - Permission-based access control
 * - Input validation and error handling
 * - Tab completion for player names
 */
public class ClearCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithLogger logger;
    /**
     * Looked up once at construction, so the plugin must already hold its essentials module when
     * this command is created.
     */
    private final EssentialsModule essentialsModule;
    
    public ClearCommand(ZenithMod plugin) {
        this.logger = ZenithLogger.getInstance();
        this.essentialsModule = plugin.getEssentialsModule();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The module check runs before any permission check, so every sender, permitted or not,
        // learns that the module is disabled.
        if (!essentialsModule.isEnabled()) {
            sender.sendMessage(ColorUtils.colorize("§cEssentials module is disabled!"));
            return true;
        }
        
        Player target;
        
        // Console is rejected before the permission check, so it gets the "specify a player" hint
        // rather than a permission error.
        if (args.length == 0) {
            // Clear own inventory
            if (!(sender instanceof Player)) {
                sender.sendMessage(ColorUtils.colorize("§cYou must specify a player when using this command from console!"));
                return true;
            }
            
            target = (Player) sender;
            
            // Only clearing your own inventory needs zenith.clear. Clearing someone else's needs
            // only zenith.clear.others.
            if (!sender.hasPermission("zenith.clear")) {
                sender.sendMessage(ColorUtils.colorize("§cYou don't have permission to use this command!"));
                return true;
            }
        } else {
            // Clear other player's inventory
            if (!sender.hasPermission("zenith.clear.others")) {
                sender.sendMessage(ColorUtils.colorize("§cYou don't have permission to clear other players' inventories!"));
                return true;
            }
            
            // Only the first argument is read. Any further arguments are ignored.
            String targetName = args[0];
            // Null when no online player matches, which leads to the not-found message below.
            target = Bukkit.getPlayer(targetName);
            
            if (target == null) {
                // Player not found
                String message = essentialsModule.getConfig().getPlayerNotFoundMessage()
                        .replace("{player}", args[0]);
                // {player} is filled with the argument exactly as typed, since there is no player
                // object to take a name from.
                sender.sendMessage(ColorUtils.colorize(message));
                return true;
            }
        }
        
        // Clear the inventory
        clearInventory(target);
        
        // Send appropriate messages
        if (sender.equals(target)) {
            // Cleared own inventory
            String message = essentialsModule.getConfig().getClearOwnMessage();
            // Also reached when a player names themselves, e.g. Steve typing "/clear Steve". They
            // get the own-inventory message, not the staff and player pair.
            sender.sendMessage(ColorUtils.colorize(message));
            logger.info(sender.getName() + " cleared their own inventory");
        } else {
            // Cleared other player's inventory
            
            // Send message to staff
            String staffMessage = essentialsModule.getConfig().getClearStaffMessage()
                    .replace("{player}", target.getName());
            sender.sendMessage(ColorUtils.colorize(staffMessage));
            
            // Send message to target player
            String playerMessage = essentialsModule.getConfig().getClearPlayerMessage()
                    .replace("{staff}", sender.getName());
            // {staff} takes sender.getName(), so the target sees the console sender's name when
            // console runs the clear.
            target.sendMessage(ColorUtils.colorize(playerMessage));
            
            logger.info(sender.getName() + " cleared " + target.getName() + "'s inventory");
        }
        
        return true;
    }
    
    /**
     * Clears all items from a player's inventory including armor and off-hand
     * @param player The player to clear
     */
    private void clearInventory(Player player) {
        // Clear main inventory
        player.getInventory().clear();
        
        // Clear armor slots
        player.getInventory().setHelmet(null);
        // Armor and off-hand are nulled explicitly so they end up empty whatever clear() itself
        // covers.
        player.getInventory().setChestplate(null);
        player.getInventory().setLeggings(null);
        player.getInventory().setBoots(null);
        
        // Clear off-hand
        player.getInventory().setItemInOffHand(null);
        
        // Update inventory to send changes to client
        player.updateInventory();
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Completions need zenith.clear as well as zenith.clear.others, although running /clear
        // <player> checks only the latter.
        if (!sender.hasPermission("zenith.clear")) {
            return completions;
        }
        
        if (args.length == 1 && sender.hasPermission("zenith.clear.others")) {
            // Tab complete player names
            String input = args[0].toLowerCase();
            
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Case-insensitive prefix match. An empty first argument lists every online
                // player.
                if (player.getName().toLowerCase().startsWith(input)) {
                    completions.add(player.getName());
                }
            }
        }
        
        return completions;
    }
}
