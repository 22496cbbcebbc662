/*
 * Handles the warn command and its tab completion. After checking that the module is enabled and
 * that the sender has the base permission, it routes on the second argument to one of three
 * actions: a template warning, a listing of the player's warnings, or a manual warning whose
 * reason is every remaining argument. Each branch checks its own permission, then calls an
 * asynchronous WarnManager method and replies to the sender from the future's callback. All reply
 * text comes from the warn module's config and is colorized. Tab completion mirrors this routing,
 * offering online player names first and then "list" and the template names the sender may use.
 */
package me.pelvirio.commands.admin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.WarnData;
import me.pelvirio.managers.WarnManager;
import me.pelvirio.managers.WarnTemplateManager;
import me.pelvirio.modules.warn.WarnModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class WarnCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final WarnModule warnModule;
    private final WarnManager warnManager;
    private final WarnTemplateManager templateManager;
    
    /**
     * Fetches the logger, module and managers once and keeps them in final fields, so the plugin's
     * getters must already return usable objects when this command is built.
     */
    public WarnCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.warnModule = plugin.getWarnModule();
        this.warnManager = plugin.getWarnManager();
        this.templateManager = plugin.getWarnTemplateManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The enabled check runs before any permission check, so even a fully permitted sender
        // only gets the disabled message.
        if (!warnModule.isEnabled()) {
            sender.sendMessage("§cWarn module is disabled!");
            return true;
        }
        
        // Check permission (console always has permission)
        if (!(sender instanceof ConsoleCommandSender) && !sender.hasPermission("zenith.warn.use")) {
            sender.sendMessage(ColorUtils.colorize(warnModule.getConfig().getNoPermissionMessage()));
            return true;
        }
        
        // Check if command has at least 2 arguments
        if (args.length < 2) {
            sendUsage(sender);
            return true;
        }
        
        // A first argument that matches no known player is still passed on unchanged; the warn
        // manager's futures decide success or failure.
        String playerName = args[0];
        String secondArg = args[1];
        
        // Check if it's a template
        if (templateManager.templateExists(secondArg)) {
            handleTemplateWarn(sender, playerName, secondArg);
        }
        // Check if it's the list command
        else if (secondArg.equalsIgnoreCase("list")) {
            handleListWarnings(sender, playerName);
        }
        // Manual warn
        else {
            handleManualWarn(sender, playerName, args);
        }
        
        return true;
    }
    
    private void handleTemplateWarn(CommandSender sender, String playerName, String templateName) {
        // Check template permission
        if (!sender.hasPermission("zenith.warn.template." + templateName)) {
            sender.sendMessage(ColorUtils.colorize(warnModule.getConfig().getNoTemplatePermissionMessage()));
            return;
        }
        
        String staffName = sender.getName();
        
        // onCommand has already returned by the time this runs, so the reply arrives only when the
        // future completes. A future that completes exceptionally skips thenAccept, and the sender
        // gets no message.
        warnManager.warnPlayerWithTemplate(playerName, templateName, staffName).thenAccept(success -> {
            if (success) {
                String message = warnModule.getConfig().getTemplateWarnSuccessMessage(
                    playerName, templateName);
                sender.sendMessage(ColorUtils.colorize(message));
            } else {
                sender.sendMessage(ColorUtils.colorize(warnModule.getConfig().getWarnFailedMessage()));
            }
        });
    }
    
    private void handleManualWarn(CommandSender sender, String playerName, String[] args) {
        // Check manual warn permission
        if (!sender.hasPermission("zenith.warn.manual")) {
            sender.sendMessage(ColorUtils.colorize(warnModule.getConfig().getNoManualPermissionMessage()));
            return;
        }
        
        // Build reason from remaining arguments
        StringBuilder reasonBuilder = new StringBuilder();
        // Index 0 is the player, so the reason starts at index 1, and a space goes only before
        // later words. For example, ["Steve", "griefing", "spawn"] gives "griefing spawn". The
        // earlier length check guarantees at least one word.
        for (int i = 1; i < args.length; i++) {
            if (i > 1) reasonBuilder.append(" ");
            reasonBuilder.append(args[i]);
        }
        String reason = reasonBuilder.toString();
        String staffName = sender.getName();
        
        warnManager.warnPlayerManually(playerName, reason, staffName).thenAccept(success -> {
            if (success) {
                String message = warnModule.getConfig().getWarnSuccessMessage(
                    playerName, reason);
                sender.sendMessage(ColorUtils.colorize(message));
            } else {
                sender.sendMessage(ColorUtils.colorize(warnModule.getConfig().getWarnFailedMessage()));
            }
        });
    }
    
    private void handleListWarnings(CommandSender sender, String playerName) {
        // Check list permission
        if (!sender.hasPermission("zenith.warn.list")) {
            sender.sendMessage(ColorUtils.colorize(warnModule.getConfig().getNoPermissionMessage()));
            return;
        }
        
        warnManager.getPlayerWarnings(playerName).thenAccept(warnings -> {
            if (warnings.isEmpty()) {
                String message = warnModule.getConfig().getListEmptyMessage(playerName);
                sender.sendMessage(ColorUtils.colorize(message));
            } else {
                String header = warnModule.getConfig().getListHeaderMessage(playerName);
                sender.sendMessage(ColorUtils.colorize(header));
                
                // A local formatter is created per listing because SimpleDateFormat is not
                // thread-safe and this code runs inside an asynchronous callback. It formats in
                // the JVM's default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // Items are sent in the order the manager's list returns them, one chat line per
                // warning, after the header.
                for (WarnData warning : warnings) {
                    String message = warnModule.getConfig().getListItemMessage(
                        String.valueOf(warning.getCaseId()),
                        warning.getReason(),
                        dateFormat.format(warning.getTimestamp()),
                        warning.getStaffName()
                    );
                    sender.sendMessage(ColorUtils.colorize(message));
                }
            }
        });
    }
    
    /**
     * Sends the header and then one usage line for each of the template, manual and list forms.
     */
    private void sendUsage(CommandSender sender) {
        sender.sendMessage(ColorUtils.colorize(warnModule.getConfig().getUsageHeaderMessage()));
        sender.sendMessage(ColorUtils.colorize(warnModule.getConfig().getTemplateUsageMessage()));
        sender.sendMessage(ColorUtils.colorize(warnModule.getConfig().getManualUsageMessage()));
        sender.sendMessage(ColorUtils.colorize(warnModule.getConfig().getListUsageMessage()));
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Check permission (console always has permission)
        if (!(sender instanceof ConsoleCommandSender) && !sender.hasPermission("zenith.warn.use")) {
            return new ArrayList<>();
        }
        
        // Player names are not filtered by any prefix typed so far.
        if (args.length == 1) {
            // First argument: player name
            List<String> playerNames = new ArrayList<>();
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                playerNames.add(player.getName());
            }
            return playerNames;
        } else if (args.length == 2) {
            // Second argument: templates or "list"
            List<String> completions = new ArrayList<>();
            
            // Add "list" if player has list permission
            if (sender.hasPermission("zenith.warn.list")) {
                completions.add("list");
            }
            
            // Add templates if player has template permissions
            for (String template : templateManager.getTemplateNames()) {
                // Each template is offered only if the sender holds the permission
                // handleTemplateWarn requires for it.
                if (sender.hasPermission("zenith.warn.template." + template)) {
                    completions.add(template);
                }
            }
            
            return completions;
        }
        
        // The third and later arguments are free-text reason words, so they get no suggestions.
        return new ArrayList<>();
    }
}
