/*
 * Runs the /freeze and /unfreeze staff commands. It checks that the freeze module is enabled and
 * that the sender may use the command, resolves an online target, and builds the reason and staff
 * name. It then passes the work to PlayerFreezeManager, whose future reports the outcome later.
 * Results go to the sender and to notification holders through FreezeConfig templates with
 * {player}, {reason} and {staff} placeholders. Tab completion offers online names for the first
 * argument only.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.managers.PlayerFreezeManager;
import me.pelvirio.modules.freeze.FreezeConfig;
import me.pelvirio.modules.freeze.FreezeModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles both /freeze and /unfreeze. The same class is registered for the two commands, so the
 * action is chosen from the command's name, not from the label typed.
 */
public class FreezeCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of the freeze module, freeze manager and config manager, all fetched again on each
     * call rather than cached.
     */
    private final ZenithMod plugin;
    /**
     * Used only to record exceptions raised by the freeze manager's futures.
     */
    private final ZenithLogger logger;

    public FreezeCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }

    /**
     * Always returns true, so Bukkit never prints the usage from plugin.yml. Only online players
     * can be frozen or unfrozen, because the frozen state lives in memory.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The module is looked up on every run, so a command built before the module exists
        // still works.
        FreezeModule freezeModule = plugin.getFreezeModule();
        // The message here is fixed text, because the configurable messages come from the module's
        // config, which cannot be reached without the module.
        if (freezeModule == null || !freezeModule.isEnabled()) {
            sender.sendMessage(ColorUtils.colorize("&#FF5555Freeze module is disabled!"));
            return true;
        }

        // Check permissions - allow console to bypass
        if (!(sender instanceof ConsoleCommandSender) && !sender.hasPermission("zenith.freeze")) {
            // Reached by any non-console sender without zenith.freeze, command blocks included.
            sender.sendMessage(ColorUtils.colorize("&#FF5555You don't have permission to use this command!"));
            return true;
        }

        // Any registered name other than "unfreeze", in any case, is treated as a freeze.
        boolean unfreeze = command.getName().equalsIgnoreCase("unfreeze");

        // Checked after the permission test, so senders without access never see the usage line,
        // e.g. "/unfreeze <player> [reason]".
        if (args.length < 1) {
            sender.sendMessage(ColorUtils.colorize("&#FFAAAAUsage: /" + command.getName() + " <player> [reason]"));
            return true;
        }

        // The config is read only after the arguments pass, since every later reply uses its
        // templates.
        FreezeConfig config = freezeModule.getConfig();
        String targetName = args[0];

        // Bukkit.getPlayer also accepts a prefix of an online name.
        Player targetPlayer = Bukkit.getPlayer(targetName);
        // The not-found reply echoes the name exactly as typed, not a resolved one.
        if (targetPlayer == null) {
            sender.sendMessage(ColorUtils.colorize(config.getPlayerNotFoundMessage().replace("{player}", targetName)));
            return true;
        }

        // The self check applies only to freezing, so staff may run /unfreeze on themselves. A
        // console sender never matches.
        if (!unfreeze && sender instanceof Player && ((Player) sender).getUniqueId().equals(targetPlayer.getUniqueId())) {
            sender.sendMessage(ColorUtils.colorize(config.getCannotFreezeSelfMessage()));
            return true;
        }

        // Every word after the name is joined with single spaces; with none, the configured
        // default reason is used.
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : config.getDefaultReason();

        // Get staff information
        String staffName = sender instanceof Player ? ((Player) sender).getName() : plugin.getConfigManager().getConsoleName();
        // Null for the console and other non-player senders; staffName still gives the manager a
        // name to record.
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;

        if (unfreeze) {
            handleUnfreeze(sender, config, targetPlayer, staffPlayer, staffName, reason);
        } else {
            handleFreeze(sender, config, targetPlayer, staffPlayer, staffName, reason);
        }

        // Returns before the manager's future completes, so the result does not depend on whether
        // the freeze succeeded.
        return true;
    }

    /**
     * The outcome is reported from the future's callback, which runs off the server thread.
     */
    private void handleFreeze(CommandSender sender, FreezeConfig config, Player targetPlayer, Player staffPlayer, String staffName, String reason) {
        PlayerFreezeManager freezeManager = plugin.getFreezeManager();
        // The resolved full name, e.g. typing "Ste" may give "Steve", is the one used in every
        // reply.
        String targetName = targetPlayer.getName();

        // Checked before calling the manager, so the sender gets the specific already-frozen
        // message rather than the generic failure text.
        if (freezeManager.isFrozen(targetPlayer)) {
            sender.sendMessage(ColorUtils.colorize(config.getPlayerAlreadyFrozenMessage().replace("{player}", targetName)));
            return;
        }

        // exceptionally is chained after thenAccept, so it catches an exception from the manager's
        // work and also one thrown inside the success callback.
        freezeManager.freezePlayer(targetPlayer, staffPlayer, staffName, reason).thenAccept(success -> {
            if (success) {
                // Colour codes typed in the reason are translated too, because colorize runs after
                // the placeholders are replaced.
                String successMsg = config.getFreezeSuccessMessage()
                        .replace("{player}", targetName)
                        .replace("{reason}", reason);
                sender.sendMessage(ColorUtils.colorize(successMsg));

                String notification = config.getFreezeNotificationMessage()
                        .replace("{staff}", staffName)
                        .replace("{player}", targetName)
                        .replace("{reason}", reason);
                // A sender who also holds the notification permission receives both the success
                // message and this broadcast.
                notifyStaff(notification);
            } else {
                sender.sendMessage(ColorUtils.colorize(config.getFreezeFailedMessage().replace("{player}", targetName)));
            }
        }).exceptionally(throwable -> {
            logger.error("Error executing freeze command for player: " + targetName, throwable);
            sender.sendMessage(ColorUtils.colorize(config.getFreezeFailedMessage().replace("{player}", targetName)));
            // Returning null completes the recovered stage normally, so the failure goes no
            // further.
            return null;
        });
    }

    /**
     * Mirrors handleFreeze with the state check reversed and the unfreeze templates. With no
     * reason given, the freeze config's default reason is used here as well.
     */
    private void handleUnfreeze(CommandSender sender, FreezeConfig config, Player targetPlayer, Player staffPlayer, String staffName, String reason) {
        PlayerFreezeManager freezeManager = plugin.getFreezeManager();
        String targetName = targetPlayer.getName();

        // Prevents calling the manager for a player who is not frozen.
        if (!freezeManager.isFrozen(targetPlayer)) {
            sender.sendMessage(ColorUtils.colorize(config.getPlayerNotFrozenMessage().replace("{player}", targetName)));
            return;
        }

        // As with freezing, the exceptionally stage also covers exceptions thrown inside the
        // success callback.
        freezeManager.unfreezePlayer(targetPlayer, staffPlayer, staffName, reason).thenAccept(success -> {
            if (success) {
                String successMsg = config.getUnfreezeSuccessMessage()
                        .replace("{player}", targetName)
                        .replace("{reason}", reason);
                sender.sendMessage(ColorUtils.colorize(successMsg));

                String notification = config.getUnfreezeNotificationMessage()
                        .replace("{staff}", staffName)
                        .replace("{player}", targetName)
                        .replace("{reason}", reason);
                notifyStaff(notification);
            } else {
                sender.sendMessage(ColorUtils.colorize(config.getUnfreezeFailedMessage().replace("{player}", targetName)));
            }
        }).exceptionally(throwable -> {
            logger.error("Error executing unfreeze command for player: " + targetName, throwable);
            sender.sendMessage(ColorUtils.colorize(config.getUnfreezeFailedMessage().replace("{player}", targetName)));
            return null;
        });
    }

    /**
     * Sends the notification to online holders of zenith.freeze.notifications, as FreezeAPI does.
     */
    private void notifyStaff(String notification) {
        // Colourised once, outside the loop, rather than once for each recipient.
        String coloredNotification = ColorUtils.colorize(notification);
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("zenith.freeze.notifications")) {
                online.sendMessage(coloredNotification);
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Returns an empty list, not null, so Bukkit does not fall back to its own player-name
        // suggestions.
        if (!sender.hasPermission("zenith.freeze")) {
            return completions;
        }

        // Suggests online players whose names start with the typed text, ignoring case.
        if (args.length == 1) {
            // Lowercasing both sides makes the prefix match ignore case, e.g. "st" suggests
            // "Steve".
            String partial = args[0].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(partial)) {
                    completions.add(player.getName());
                }
            }
        }

        // Arguments after the first, the reason words, get no suggestions.
        return completions;
    }
}
