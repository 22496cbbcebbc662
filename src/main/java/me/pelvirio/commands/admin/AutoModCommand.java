/*
 * Provides the /automod command, whose only subcommand, alerts, toggles whether the calling player
 * has AutoMod alerts muted. The muted set lives in memory on this command instance and is exposed
 * through hasAlertsMuted for other code to query. Only players with the manage permission can use
 * it, and console senders are refused.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ColorUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AutoModCommand extends Command {
    
    private final ZenithMod plugin;
    /**
     * Holds the UUIDs of players who turned alerts off; absence means alerts are on, so every
     * player starts unmuted.
     */
    private final Set<UUID> mutedAlerts = new HashSet<>();
    
    public AutoModCommand(ZenithMod plugin) {
        super("automod");
        this.plugin = plugin;
        setDescription("Manage AutoMod settings");
        setPermission("zenith.automod.manage");
    }
    
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ColorUtils.colorize("&#FF5555This command can only be used by players!"));
            return true;
        }
        
        if (!player.hasPermission("zenith.automod.manage")) {
            player.sendMessage(ColorUtils.colorize("&#FF5555You don't have permission to use this command!"));
            return true;
        }
        
        if (args.length == 0) {
            player.sendMessage(ColorUtils.colorize("&#FFAAAAUsage: /automod alerts"));
            return true;
        }
        
        if (args[0].equalsIgnoreCase("alerts")) {
            UUID uuid = player.getUniqueId();
            // Each call flips the state: a muted player is removed and unmuted, and anyone else is
            // added and muted.
            if (mutedAlerts.contains(uuid)) {
                mutedAlerts.remove(uuid);
                player.sendMessage(ColorUtils.colorize("&#55FF55AutoMod alerts are now &#FFFFFF&lenabled&#55FF55 for you."));
            } else {
                mutedAlerts.add(uuid);
                player.sendMessage(ColorUtils.colorize("&#FF5555AutoMod alerts are now &#FFFFFF&ldisabled&#FF5555 for you."));
            }
            return true;
        }
        
        player.sendMessage(ColorUtils.colorize("&#FFAAAAUsage: /automod alerts"));
        return true;
    }
    
    public boolean hasAlertsMuted(UUID uuid) {
        return mutedAlerts.contains(uuid);
    }
    
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Offers alerts only for the first argument, and only when what was typed is a prefix of
        // it, e.g. al completes to alerts.
        if (args.length == 1) {
            if ("alerts".startsWith(args[0].toLowerCase())) {
                completions.add("alerts");
            }
        }
        return completions;
    }
}
