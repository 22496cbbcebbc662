/*
 * Runs an alt check on a named player by handing the name to a CheckModule that this command
 * creates, and suggests online player names as the first argument. The module's configuration
 * supplies the permission node and the messages for missing permission and for errors. Failures of
 * the asynchronous check are logged and reported back to the sender.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.modules.check.CheckModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command to run an alt check on a player.
 */
public class CheckCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final CheckModule checkModule;

    
    public CheckCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        // This command builds its own CheckModule rather than taking one from the plugin, so the
        // enabled state and configuration come from that instance.
        this.checkModule = new CheckModule(plugin);
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check if module is enabled
        if (!checkModule.isEnabled()) {
            sender.sendMessage(ColorUtils.colorize("&#FF0000Check module is disabled!"));
            return true;
        }

        // The console skips the permission check entirely; any other sender needs the configured
        // permission node.
        if (!(sender instanceof ConsoleCommandSender) && !sender.hasPermission(checkModule.getConfig().getUsePermission())) {
            String message = checkModule.getConfig().getNoPermissionMessage();
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(ColorUtils.colorize("&#FF5555Usage: /check <player>"));
            return true;
        }
        
        // Only the first argument is used, and any further arguments are ignored. The name is
        // passed as typed, so the player does not need to be online.
        String targetPlayerName = args[0];
        
        // Show the check information using the CheckModule
        checkModule.showAltCheck(sender, targetPlayerName).exceptionally(throwable -> {
            // Only failures of the returned future reach this handler, which logs them and sends
            // the configured error message. A normal result is left to the module to report.
            logger.error("Error executing check command for player: " + targetPlayerName, throwable);
            sender.sendMessage(ColorUtils.colorize(checkModule.getConfig().getErrorMessage()));
            return null;
        });
        
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            // Suggest online player names
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                // The prefix match ignores case, but the name is added with its real casing. For
                // example, "st" matches a player named "Steve".
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
        }
        
        return completions;
    }
}
