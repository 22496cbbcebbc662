/*
 * Handles the /altlimit admin command. After a permission check, onCommand passes the first
 * argument to a handler for set, remove, list or check. Those that take a player first turn the
 * name into a UUID through getPlayerUuid, then each calls the alt-limit repository, which answers
 * asynchronously. Results reach the sender from the repository's completion callbacks, so each of
 * these handlers returns true before the outcome is known. Limits use -1 for unlimited, and a
 * lookup result of -2 means no per-player limit is stored, in which case the limiter module's
 * configured default is shown.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.repositories.AltLimitRepository;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AltLimitCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Fetched once in the constructor, so the limiter module must already exist when this command
     * is built.
     */
    private final AltLimitRepository altLimitRepository;
    
    public AltLimitCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.altLimitRepository = plugin.getLimiterModule().getAltLimitRepository();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permission
        if (!sender.hasPermission("zenith.limiter.manage")) {
            sender.sendMessage(ColorUtils.colorize("&#FF6B6BYou don't have permission to use this command!"));
            return true;
        }
        
        // With no arguments the sender gets the help text rather than an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // Lowercased so subcommands match in any case, e.g. SET and Set both reach the set
        // handler.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "set":
                return handleSetCommand(sender, args);
            case "remove":
                return handleRemoveCommand(sender, args);
            case "list":
                return handleListCommand(sender, args);
            case "check":
                return handleCheckCommand(sender, args);
            case "help":
                sendHelp(sender);
                return true;
            default:
                sender.sendMessage(ColorUtils.colorize("&#FF6B6BUnknown subcommand. Use /altlimit help for help."));
                return true;
        }
    }
    
    private boolean handleSetCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(ColorUtils.colorize("&#FF6B6BUsage: /altlimit set <player> <max_alts>"));
            return true;
        }
        
        String playerName = args[1];
        int maxAlts;
        
        try {
            maxAlts = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(ColorUtils.colorize("&#FF6B6BInvalid number: " + args[2]));
            return true;
        }
        
        // Only -1 is allowed below zero, meaning unlimited; values such as -2 are rejected here,
        // and check reads -2 from the repository as no stored limit.
        if (maxAlts < -1) {
            sender.sendMessage(ColorUtils.colorize("&#FF6B6BMax alts must be -1 (unlimited) or 0 or higher."));
            return true;
        }
        
        // Get player UUID
        UUID playerUuid = getPlayerUuid(playerName);
        if (playerUuid == null) {
            sender.sendMessage(ColorUtils.colorize("&#FF6B6BPlayer not found: " + playerName));
            return true;
        }
        
        // Set alt limit
        altLimitRepository.setAltLimit(playerUuid, playerName, maxAlts).thenAccept(success -> {
            if (success) {
                String message = maxAlts == -1 ? "unlimited" : String.valueOf(maxAlts);
                sender.sendMessage(ColorUtils.colorize("&#00FF00Set alt limit for " + playerName + " to " + message));
                logger.info(sender.getName() + " set alt limit for " + playerName + " to " + message);
            } else {
                sender.sendMessage(ColorUtils.colorize("&#FF6B6BFailed to set alt limit for " + playerName));
            }
        });
        
        return true;
    }
    
    private boolean handleRemoveCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ColorUtils.colorize("&#FF6B6BUsage: /altlimit remove <player>"));
            return true;
        }
        
        String playerName = args[1];
        
        // Get player UUID
        UUID playerUuid = getPlayerUuid(playerName);
        if (playerUuid == null) {
            sender.sendMessage(ColorUtils.colorize("&#FF6B6BPlayer not found: " + playerName));
            return true;
        }
        
        // Remove alt limit
        altLimitRepository.removeAltLimit(playerUuid).thenAccept(success -> {
            if (success) {
                sender.sendMessage(ColorUtils.colorize("&#00FF00Removed alt limit for " + playerName));
                logger.info(sender.getName() + " removed alt limit for " + playerName);
            } else {
                sender.sendMessage(ColorUtils.colorize("&#FF6B6BFailed to remove alt limit for " + playerName));
            }
        });
        
        return true;
    }
    
    private boolean handleListCommand(CommandSender sender, String[] args) {
        // list takes no further arguments and ignores any extra ones. An empty result prints a
        // single notice instead of the header.
        altLimitRepository.getAllAltLimits().thenAccept(limits -> {
            if (limits.isEmpty()) {
                sender.sendMessage(ColorUtils.colorize("&#FFD93DNo alt limits set."));
                return;
            }
            
            sender.sendMessage(ColorUtils.colorize("&#FFD93D=== Alt Limits ==="));
            
            for (AltLimitRepository.AltLimitEntry limit : limits) {
                // Each entry prints its stored name and limit, with -1 shown as unlimited, e.g. a
                // limit of 3 prints as the name followed by 3.
                String maxAltsStr = limit.getMaxAlts() == -1 ? "unlimited" : String.valueOf(limit.getMaxAlts());
                sender.sendMessage(ColorUtils.colorize("&#FFFFFF" + limit.getPlayerName() + " &#FFD93D- &#FFFFFF" + maxAltsStr));
            }
        });
        
        return true;
    }
    
    private boolean handleCheckCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ColorUtils.colorize("&#FF6B6BUsage: /altlimit check <player>"));
            return true;
        }
        
        String playerName = args[1];
        
        // Get player UUID
        UUID playerUuid = getPlayerUuid(playerName);
        if (playerUuid == null) {
            sender.sendMessage(ColorUtils.colorize("&#FF6B6BPlayer not found: " + playerName));
            return true;
        }
        
        // Get alt limit
        altLimitRepository.getAltLimit(playerUuid).thenAccept(maxAlts -> {
            // A result of -2 is read as no per-player entry, so the default from the limiter
            // config is shown instead, itself rendered as unlimited when it is -1.
            if (maxAlts == -2) {
                // No specific limit set, using default
                int defaultLimit = plugin.getLimiterModule().getConfig().getDefaultMaxAlts();
                String defaultStr = defaultLimit == -1 ? "unlimited" : String.valueOf(defaultLimit);
                sender.sendMessage(ColorUtils.colorize("&#FFD93D" + playerName + " has no specific alt limit (using default: &#FFFFFF" + defaultStr + "&#FFD93D)"));
            } else if (maxAlts == -1) {
                sender.sendMessage(ColorUtils.colorize("&#FFD93D" + playerName + "'s alt limit: &#FFFFFFunlimited"));
            } else {
                sender.sendMessage(ColorUtils.colorize("&#FFD93D" + playerName + "'s alt limit: &#FFFFFF" + maxAlts));
            }
        });
        
        return true;
    }
    
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ColorUtils.colorize("&#FFD93D=== Alt Limit Commands ==="));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFF/altlimit set <player> <max_alts> &#FFD93D- Set alt limit for a player"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFF/altlimit remove <player> &#FFD93D- Remove alt limit for a player"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFF/altlimit list &#FFD93D- List all alt limits"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFF/altlimit check <player> &#FFD93D- Check a player's alt limit"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFF/altlimit help &#FFD93D- Show this help"));
        sender.sendMessage(ColorUtils.colorize("&#FFD93DNote: Use -1 for unlimited alts"));
    }
    
    /**
     * Resolves a name to a UUID, preferring an online player and otherwise asking the player
     * repository. It returns null when the lookup fails, which every caller reports as Player not
     * found.
     */
    private UUID getPlayerUuid(String playerName) {
        // Try online players first
        Player onlinePlayer = Bukkit.getPlayer(playerName);
        if (onlinePlayer != null) {
            return onlinePlayer.getUniqueId();
        }
        
        // Try database lookup
        try {
            return plugin.getDatabaseManager().getPlayerRepository()
                    .getPlayerByName(playerName)
                    .get()
                    .getUuid();
        } catch (Exception e) {
            return null;
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("zenith.limiter.manage")) {
            return new ArrayList<>();
        }
        
        // The argument count includes the word being typed, so 1 means the subcommand is being
        // entered. These suggestions are not filtered by what has been typed so far.
        if (args.length == 1) {
            return Arrays.asList("set", "remove", "list", "check", "help");
        } else if (args.length == 2) {
            // Only the subcommands that take a player name get online-player suggestions for the
            // second argument; list and help get none.
            if (args[0].equalsIgnoreCase("set") || args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("check")) {
                // Return online players
                List<String> playerNames = new ArrayList<>();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    playerNames.add(player.getName());
                }
                return playerNames;
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
            // Sample limit values offered for set, including -1 for unlimited.
            return Arrays.asList("0", "1", "2", "3", "5", "10", "-1");
        }
        
        return new ArrayList<>();
    }
}
