package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.modules.history.HistoryModule;
import me.pelvirio.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Shows a player's punishment history: "/history <player> [page]". The page buttons of the output
 * and the names in /check run this command again. Player only, because
 * HistoryModule.showHistory sends clickable components to a Player.
 */
public class HistoryCommand implements CommandExecutor, TabCompleter {

    private final ZenithMod plugin;

    public HistoryCommand(ZenithMod plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        HistoryModule historyModule = plugin.getHistoryModule();
        if (historyModule == null || !historyModule.isEnabled()) {
            sender.sendMessage(ColorUtils.colorize("&#FF0000History module is disabled!"));
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtils.colorize("&#FF5555This command can only be used by players!"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("zenith.history")) {
            player.sendMessage(ColorUtils.colorize(historyModule.getConfig().getNoPermissionMessage()));
            return true;
        }

        if (args.length < 1) {
            player.sendMessage(ColorUtils.colorize("&#FF5555Usage: /history <player> [page]"));
            return true;
        }

        String targetPlayerName = args[0];
        int page = 1;
        if (args.length > 1) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                // A page that is not a number is passed on as 0, so showHistory answers with its
                // invalid-page message, which names the available pages.
                page = 0;
            }
        }

        // The lookup and output run asynchronously inside the module.
        historyModule.showHistory(player, targetPlayerName, page);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (!sender.hasPermission("zenith.history")) {
            return completions;
        }

        // Only online players are suggested, even though offline players have a history too.
        if (args.length == 1) {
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
