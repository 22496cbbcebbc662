/*
 * Switches either the sender or a named online player into survival mode. onCommand checks the
 * base permission and whether the GameModeModule is enabled, then branches on the argument count.
 * With no argument it calls changeGamemodeForSelf. With one argument it checks the others
 * permission, looks up the player, refuses when the name resolves to the sender, and then calls
 * changeGamemodeForOther. Config templates supply all feedback with {player} and {staff} filled
 * in, and each change is logged. onTabComplete offers online names only to senders holding both
 * permissions.
 */
package me.pelvirio.commands.gamemode;

import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.modules.gamemodes.GameModeModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Gamemode Survival Command executor
 * Uses configurable gamemode messages
 * 
 * Permission requirements:
 * - zenith.gamemode.survival (base permission)
 * - zenith.gamemode.survival.others (to change another player's gamemode)
 * 
 * Features: staff notifications, specific gamemode permissions
 */
public class GmsCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final GameModeModule gamemodeModule;
    
    public GmsCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        // The module is captured once here, so isEnabled and getConfig are read from this same
        // object on every command.
        this.gamemodeModule = plugin.getGameModeModule();
    }
    
    /**
     * Every path returns true, so Bukkit never prints the usage text, and failures are reported by
     * messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permission
        if (!sender.hasPermission("zenith.gamemode.survival")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        // Check if gamemode module is enabled
        if (!gamemodeModule.isEnabled()) {
            // The permission check runs first, so a sender without permission sees the permission
            // message even while the module is disabled.
            sender.sendMessage("§cGameModes module is disabled!");
            return true;
        }
        
        // Any non-player sender is named Console in messages and logs, and staffPlayer stays null
        // to mark that case.
        String staffName = sender instanceof Player ? ((Player) sender).getName() : "Console";
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;
        
        if (args.length == 0) {
            // Change own gamemode
            if (staffPlayer == null) {
                sender.sendMessage("§cConsole cannot change its own gamemode!");
                return true;
            }
            
            // Switching oneself needs only the base permission.
            changeGamemodeForSelf(staffPlayer, staffName);
            return true;
        }
        
        // Check permission for changing others' gamemode
        if (!sender.hasPermission("zenith.gamemode.survival.others")) {
            sender.sendMessage("§cYou don't have permission to change gamemode for other players!");
            return true;
        }
        
        // Find target player
        String targetName = args[0];
        // Only args[0] is read and any further arguments are ignored; null means no online player
        // matched the name.
        Player target = Bukkit.getPlayer(targetName);
        
        if (target == null) {
            // Player not found
            String message = gamemodeModule.getConfig().getPlayerNotFoundMessage()
                    .replace("{player}", targetName);
            // The typed name is echoed back: /gms Alex with nobody named Alex online sends the
            // template with {player} replaced by Alex.
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        // Check if trying to change own gamemode with args
        if (staffPlayer != null && target.equals(staffPlayer)) {
            // Naming yourself is refused rather than treated as the no-argument form, and the
            // console never reaches this refusal because staffPlayer is null.
            String message = gamemodeModule.getConfig().getCannotGamemodeSelfMessage();
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        changeGamemodeForOther(target, staffPlayer, staffName, sender);
        return true;
    }
    
    /**
     * Sets survival, confirms to the player and logs, with no broadcast to staff.
     */
    private void changeGamemodeForSelf(Player staff, String staffName) {
        // Change staff's own gamemode
        staff.setGameMode(GameMode.SURVIVAL);
        
        // Send message to staff
        String message = gamemodeModule.getConfig().getSurvivalSelfStaffMessage();
        staff.sendMessage(ColorUtils.colorize(message));
        
        logger.info(staffName + " changed their gamemode to SURVIVAL");
    }
    
    /**
     * The steps run in this order: mode change, message to the target with {staff} filled,
     * confirmation to the sender with {player} filled, broadcast, then log. The confirmation uses
     * the CommandSender, so console callers receive it.
     */
    private void changeGamemodeForOther(Player target, Player staffPlayer, String staffName, CommandSender sender) {
        // Change target's gamemode
        target.setGameMode(GameMode.SURVIVAL);
        
        // Send message to target player
        String targetMessage = gamemodeModule.getConfig().getSurvivalOtherMessage()
                .replace("{staff}", staffName);
        target.sendMessage(ColorUtils.colorize(targetMessage));
        
        // Send message to staff
        String staffMessage = gamemodeModule.getConfig().getSurvivalOtherStaffMessage()
                .replace("{player}", target.getName());
        sender.sendMessage(ColorUtils.colorize(staffMessage));
        
        // Send notification to all staff with permission
        String notification = gamemodeModule.getConfig().getSurvivalNotificationMessage()
                .replace("{staff}", staffName)
                .replace("{player}", target.getName());
        // The text is colorized once before the loop; a sender or target who holds the
        // notification permission also receives this besides their own message.
        notifyStaff(ColorUtils.colorize(notification));
        
        logger.info(staffName + " changed " + target.getName() + "'s gamemode to SURVIVAL");
    }
    
    /**
     * Sends to each online player with zenith.notifications.gamemode; when none qualify, nothing
     * is sent.
     */
    private void notifyStaff(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.gamemode")) {
                player.sendMessage(message);
            }
        }
    }
    
    /**
     * An empty list comes back when the sender lacks the base permission.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (!sender.hasPermission("zenith.gamemode.survival")) {
            return completions;
        }
        
        // Only the first argument is completed, and only with the others permission. Matching is a
        // lowercase prefix test, so st finds Steve, and an empty partial lists every online
        // player.
        if (args.length == 1 && sender.hasPermission("zenith.gamemode.survival.others")) {
            // Player name completion
            String partial = args[0].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(partial)) {
                    completions.add(player.getName());
                }
            }
        }
        
        return completions;
    }
}
