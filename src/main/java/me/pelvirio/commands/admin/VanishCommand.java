/*
 * Toggles vanish for the sender or for a named online player through the vanish module. It first
 * checks that the module is enabled and that the sender holds the module's configured use
 * permission. With no argument a player toggles themselves; with one argument a player also needs
 * the configured vanish-others permission, but the console does not. More than one argument prints
 * help. Each toggle reads the target's current state, calls the opposite action, and picks a
 * success or warning message from that call's boolean result.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Vanish Command Handler - Vanish management commands
 * 
 * Features:
 * - /vanish - Toggle own vanish
 * - /vanish <player> - Toggle another player's vanish
 * - Permission-based access
 */
public class VanishCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    
    public VanishCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The module is fetched from the plugin on each use, so this null and enabled check must
        // stay ahead of every later call on it.
        if (plugin.getVanishModule() == null || !plugin.getVanishModule().isEnabled()) {
            sender.sendMessage(ColorUtils.colorize("&#FF0000Vanish module is disabled!"));
            return true;
        }
        
        // The required permission name comes from the module's config, not from a fixed string.
        if (!sender.hasPermission(plugin.getVanishModule().getConfig().getUsePermission())) {
            sender.sendMessage(ColorUtils.colorize("&#FF0000You don't have permission to use this command!"));
            return true;
        }
        
        if (args.length == 0) {
            // Toggle own vanish
            if (!(sender instanceof Player)) {
                // The console has nobody to vanish, so the no-argument form only works for
                // players.
                sender.sendMessage(ColorUtils.colorize("&#FF0000Only players can use this command!"));
                return true;
            }
            
            Player player = (Player) sender;
            handleVanishToggle(player, player);
            
        } else if (args.length == 1) {
            // Toggle another player's vanish
            String targetName = args[0];
            // Only online players are considered, and Bukkit.getPlayer may match one by name
            // prefix. An offline name gets the not-found message.
            Player target = Bukkit.getPlayer(targetName);
            
            if (target == null) {
                sender.sendMessage(ColorUtils.colorize("&#FF0000Player '" + targetName + "' not found!"));
                return true;
            }
            
            if (sender instanceof Player) {
                Player player = (Player) sender;
                
                // Check permission to vanish others
                if (!player.hasPermission(plugin.getVanishModule().getConfig().getVanishOthersPermission())) {
                    player.sendMessage(ColorUtils.colorize("&#FF0000You don't have permission to vanish other players!"));
                    return true;
                }
                
                handleVanishToggle(player, target);
            } else {
                // Console can vanish anyone
                handleVanishToggleConsole(sender, target);
            }
            
        } else {
            // Show usage
            showHelp(sender);
        }
        
        return true;
    }
    
    /**
     * Handle vanish toggle for a player sender
     */
    private void handleVanishToggle(Player sender, Player target) {
        // The current state decides which way to toggle. A false return from the module call is
        // reported as the target already being in that state.
        if (plugin.getVanishModule().isVanished(target)) {
            // Unvanish
            if (plugin.getVanishModule().unvanishPlayer(target)) {
                sender.sendMessage(ColorUtils.colorize("&#00FF00" + target.getName() + " is no longer vanished!"));
            } else {
                sender.sendMessage(ColorUtils.colorize("&#FFAA00" + target.getName() + " is not vanished!"));
            }
        } else {
            // Vanish
            if (plugin.getVanishModule().vanishPlayer(target)) {
                sender.sendMessage(ColorUtils.colorize("&#00FF00" + target.getName() + " is now vanished!"));
            } else {
                sender.sendMessage(ColorUtils.colorize("&#FFAA00" + target.getName() + " is already vanished!"));
            }
        }
    }
    
    /**
     * Handle vanish toggle for console
     */
    private void handleVanishToggleConsole(CommandSender sender, Player target) {
        // Same logic as for a player sender
        if (plugin.getVanishModule().isVanished(target)) {
            // Unvanish
            if (plugin.getVanishModule().unvanishPlayer(target)) {
                sender.sendMessage(ColorUtils.colorize("&#00FF00" + target.getName() + " is no longer vanished!"));
            } else {
                sender.sendMessage(ColorUtils.colorize("&#FFAA00" + target.getName() + " is not vanished!"));
            }
        } else {
            // Vanish
            if (plugin.getVanishModule().vanishPlayer(target)) {
                sender.sendMessage(ColorUtils.colorize("&#00FF00" + target.getName() + " is now vanished!"));
            } else {
                sender.sendMessage(ColorUtils.colorize("&#FFAA00" + target.getName() + " is already vanished!"));
            }
        }
    }
    
    /**
     * Show help message
     */
    private void showHelp(CommandSender sender) {
        // The help text is fixed, so the permission names it lists are not read from the module
        // config and may differ from the configured ones.
        sender.sendMessage(ColorUtils.colorize("&#FFAA00Vanish Command Help:"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFF/vanish - Toggle your own vanish"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFF/vanish <player> - Toggle another player's vanish"));
        sender.sendMessage(ColorUtils.colorize("&#FFAA00Permissions:"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFFzenith.vanish - Use vanish command"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFFzenith.vanish.see - See vanished players"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFFzenith.vanish.bypass - Bypass vanish effects"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFFzenith.vanish.others - Vanish other players"));
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // No module or permission check is made here, so names are offered even to senders the
        // command would refuse. Arguments after the first get no suggestions.
        if (args.length == 1) {
            // Tab complete player names
            String partial = args[0].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Matching is a case-insensitive prefix test, so an empty first argument offers
                // every online player.
                if (player.getName().toLowerCase().startsWith(partial)) {
                    completions.add(player.getName());
                }
            }
        }
        
        return completions;
    }
}
