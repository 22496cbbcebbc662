/*
 * Handles the /zenith admin command and its tab completion on a Bukkit server. onCommand first
 * refuses to act while the plugin is disabled. It then sends the first argument to one of three
 * paths: a full configuration reload, a database reconnect or status action, or a help listing
 * filtered by permission. The reload path re-reads configuration and pushes it into each module
 * the plugin object exposes. It then reconciles the bot module's running state and reconnects the
 * database asynchronously if the configured database type differs from the one active before the
 * reload. The reload and database paths and the tab completer all require the zenith.reload
 * permission, and every handler shares the configuration, logger and database singletons captured
 * in the constructor.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.config.ConfigManager;
import me.pelvirio.database.DatabaseManager;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * /zenith command and its subcommands
 * - Main admin command (reload, database & help)
 */
public class ZenithCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Owning plugin; the enabled check, the module lookups and the help version string all go
     * through it.
     */
    private final ZenithMod plugin;
    private final ConfigManager configManager;
    private final ZenithLogger logger;
    private final DatabaseManager databaseManager;
    
    public ZenithCommand(ZenithMod plugin) {
        this.plugin = plugin;
        // The singletons are looked up once here, and the final fields keep the references
        // returned at construction for every later command.
        this.configManager = ConfigManager.getInstance();
        this.logger = ZenithLogger.getInstance();
        this.databaseManager = DatabaseManager.getInstance();
    }
    
    /**
     * Every path returns true, so Bukkit never falls back to printing the plugin.yml usage text
     * for this command.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        
        // Guard against use while the plugin is disabled; the null check covers construction with
        // a null plugin.
        if (plugin == null || !plugin.isEnabled()) {
            sender.sendMessage("§cZenith-Mod is currently disabled. Please check the server logs for errors.");
            return true;
        }
        
        // A bare /zenith behaves like /zenith help.
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }
        
        // The subcommand is lowercased, so "RELOAD" and "reload" both match; args[0] exists
        // because the empty case has already returned.
        String subcommand = args[0].toLowerCase();
        
        switch (subcommand) {
            case "reload":
                // Reload requires zenith.reload.
                if (!sender.hasPermission("zenith.reload")) {
                    sender.sendMessage("§cYou don't have permission to use this command!");
                    return true;
                }
                return handleReloadCommand(sender, args);
                
            case "database":
                // The database subcommand is gated by the same zenith.reload permission as reload;
                // there is no separate database permission.
                if (!sender.hasPermission("zenith.reload")) {
                    sender.sendMessage("§cYou don't have permission to use this command!");
                    return true;
                }
                return handleDatabaseCommand(sender, args);
                
            case "help":
                showHelp(sender);
                return true;
                
            default:
                // Only senders with zenith.reload see the "unknown subcommand" error; for example,
                // a player without it who types /zenith foo just gets the help text.
                if (sender.hasPermission("zenith.reload")) {
                    sender.sendMessage("§cUnknown subcommand: " + subcommand);
                    showHelp(sender);
                } else {
                    showHelp(sender);
                }
                return true;
        }
    }
    
    /**
     * The database type is captured before the configuration is re-read so it can be compared with
     * the type named in the freshly loaded config at the end of the method.
     */
    private boolean handleReloadCommand(CommandSender sender, String[] args) {
        try {
            logger.reload("Reload command executed by: " + sender.getName());
            sender.sendMessage("§eReloading configuration...");
            
            DatabaseManager.DatabaseType oldDbType = databaseManager.getCurrentType();
            
            // Reload all configurations
            configManager.reloadAllConfigs();
            
            // Update debug settings
            plugin.updateDebugSettings();
            
            // Reload logger settings
            ZenithLogger.getInstance().reloadSettings();
            
            // Every module lookup is null-checked, so modules that were never created are skipped.
            // The reloads run one after another, and an exception from any of them jumps to the
            // catch below, leaving the modules after it on their old settings.
            if (plugin.getLimiterModule() != null) {
                plugin.getLimiterModule().reload();
            }
            
            // Reload other modules
            if (plugin.getFreezeModule() != null) {
                plugin.getFreezeModule().reloadConfig();
            }
            
            if (plugin.getKickModule() != null) {
                plugin.getKickModule().reloadConfig();
            }
            
            if (plugin.getGodModule() != null) {
                plugin.getGodModule().reloadConfig();
            }
            
            if (plugin.getGameModeModule() != null) {
                plugin.getGameModeModule().reloadConfig();
            }
            
            if (plugin.getNotesModule() != null) {
                plugin.getNotesModule().reloadConfig();
            }
            
            if (plugin.getEssentialsModule() != null) {
                plugin.getEssentialsModule().reloadConfig();
            }
            
            // Ban templates are reloaded only when the ban module exists, and only after that
            // module's config has been refreshed.
            if (plugin.getBanModule() != null) {
                plugin.getBanModule().reloadConfig();
                if (plugin.getTemplateManager() != null) {
                    plugin.getTemplateManager().loadTemplates();
                    logger.reload("Ban templates reloaded");
                }
            }
            
            // Mute templates follow the same pattern: module config first, then templates, both
            // skipped if the module is absent.
            if (plugin.getMuteModule() != null) {
                plugin.getMuteModule().reloadConfig();
                if (plugin.getMuteTemplateManager() != null) {
                    plugin.getMuteTemplateManager().loadTemplates();
                    logger.reload("Mute templates reloaded");
                }
            }
            
            // The warn module is refreshed through reload() rather than reloadConfig(), followed
            // by its templates.
            if (plugin.getWarnModule() != null) {
                plugin.getWarnModule().reload();
                if (plugin.getWarnTemplateManager() != null) {
                    plugin.getWarnTemplateManager().loadTemplates();
                    logger.reload("Warn templates reloaded");
                }
            }
            
            if (plugin.getVanishModule() != null) {
                plugin.getVanishModule().reload();
            }
            
            if (plugin.getChatFreezeModule() != null) {
                plugin.getChatFreezeModule().reloadConfig();
            }
            
            if (plugin.getClientDetectorModule() != null) {
                plugin.getClientDetectorModule().reloadConfig();
            }
            
            if (plugin.getHistoryModule() != null) {
                plugin.getHistoryModule().reload();
            }
            
            // Reload Discord Bot module
            handleDiscordBotReload(sender);
            
            // The bot reload called just above catches its own exceptions, so a bot failure does
            // not stop this channel logger reload or the database check.
            if (plugin.getDiscordChannelLogger() != null) {
                plugin.getDiscordChannelLogger().reloadConfig();
            }
            
            // Check and handle database type change asynchronously
            String newDbTypeString = plugin.getConfig().getString("database.type", "h2");
            // The type string comes from database.type and defaults to "h2" when the key is
            // missing.
            DatabaseManager.DatabaseType newDbType = DatabaseManager.DatabaseType.fromString(newDbTypeString);
            
            // A reconnect is triggered only when a previous type was known and differs from the
            // configured one. For example, if the config was edited from one type to another, this
            // reconnects; if the type is unchanged, or no type was active before, nothing happens.
            if (oldDbType != null && !oldDbType.equals(newDbType)) {
                sender.sendMessage("§eDatabase type changed, reconnecting...");
                logger.reload("Database type changed from " + oldDbType.name() + " to " + newDbType.name());
                
                // reconnect() returns a future, and these callbacks run whenever it completes,
                // which can be after the success message below. The sender may therefore see
                // "reloaded successfully" before learning whether the reconnect worked.
                databaseManager.reconnect().thenAccept(success -> {
                    if (success) {
                        sender.sendMessage("§aDatabase reconnected with new type: " + newDbType.name());
                        logger.database("Database reconnected with new type: " + newDbType.name());
                    } else {
                        sender.sendMessage("§cFailed to reconnect to database with new type!");
                        sender.sendMessage("§cPlease check your database configuration");
                        logger.error("Failed to reconnect to database with new type: " + newDbType.name());
                    }
                }).exceptionally(throwable -> {
                    sender.sendMessage("§cError reconnecting to database: " + throwable.getMessage());
                    logger.error("Error reconnecting to database with new type", throwable);
                    return null;
                });
            }
            
            // Success is reported once every synchronous step has finished, regardless of a
            // reconnect that may still be pending.
            logger.reload("Configuration reload completed successfully");
            sender.sendMessage("§aConfiguration reloaded successfully!");
            
            return true;
        } catch (Exception e) {
            logger.error("Error during reload command execution", e);
            sender.sendMessage("§cError during reload: " + e.getMessage());
            return true;
        }
    }
    
    /**
     * Handles /zenith database <action>, which needs args[1]; /zenith database alone only prints
     * usage.
     */
    private boolean handleDatabaseCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /zenith database <reconnect|status|help>");
            return true;
        }
        
        // The action is lowercased for case-insensitive matching.
        String action = args[1].toLowerCase();
        
        switch (action) {
            case "reconnect":
                return handleDatabaseReconnect(sender);
                
            case "status":
                return handleDatabaseStatus(sender);
                
            case "help":
                showDatabaseHelp(sender);
                return true;
                
            // Unknown actions get an error but no help; /zenith database help lists the valid
            // ones.
            default:
                sender.sendMessage("§cUnknown database action: " + action);
                return true;
        }
    }
    
    /**
     * Returns as soon as the reconnect has started; the result reaches the sender later through
     * the future's callbacks.
     */
    private boolean handleDatabaseReconnect(CommandSender sender) {
        try {
            sender.sendMessage("§eReconnecting to database...");
            
            // Store current database type for comparison
            DatabaseManager.DatabaseType oldType = databaseManager.getCurrentType();
            
            // oldType was captured before reconnecting so that a type switch picked up by the
            // reconnect can be reported alongside the success.
            databaseManager.reconnect().thenAccept(success -> {
                if (success) {
                    // The current type is read after a successful reconnect, so it reflects the
                    // connection just made.
                    DatabaseManager.DatabaseType newType = databaseManager.getCurrentType();
                    
                    if (oldType != null && !oldType.equals(newType)) {
                        sender.sendMessage("§aDatabase reconnected successfully!");
                        sender.sendMessage("§aDatabase type changed from " + oldType.name() + " to " + newType.name());
                        logger.database("Database reconnected and type changed from " + oldType.name() + " to " + newType.name() + " by: " + sender.getName());
                    } else {
                        sender.sendMessage("§aDatabase reconnected successfully!");
                        logger.database("Database reconnected by: " + sender.getName());
                    }
                } else {
                    sender.sendMessage("§cFailed to reconnect to database!");
                    sender.sendMessage("§cPlease check your database configuration in config.yml");
                    logger.error("Database reconnection failed for user: " + sender.getName());
                }
            }).exceptionally(throwable -> {
                sender.sendMessage("§cError during database reconnection: " + throwable.getMessage());
                sender.sendMessage("§cPlease check your database configuration in config.yml");
                logger.error("Database reconnection error", throwable);
                return null;
            });
            
            return true;
        } catch (Exception e) {
            logger.error("Error during database reconnect command", e);
            sender.sendMessage("§cError during database reconnection: " + e.getMessage());
            return true;
        }
    }
    
    /**
     * Reads the connection flag, type and stats synchronously. Stats are shown only when
     * connected, and a null type while disconnected prints "Unknown".
     */
    private boolean handleDatabaseStatus(CommandSender sender) {
        try {
            boolean connected = databaseManager.isConnected();
            DatabaseManager.DatabaseType type = databaseManager.getCurrentType();
            String stats = databaseManager.getStats();
            
            if (connected) {
                sender.sendMessage("§aDatabase Status: §2Connected");
                sender.sendMessage("§aType: §2" + type.name());
                sender.sendMessage("§aStats: §2" + stats);
            } else {
                sender.sendMessage("§cDatabase Status: §4Disconnected");
                sender.sendMessage("§cType: §4" + (type != null ? type.name() : "Unknown"));
            }
            
            return true;
        } catch (Exception e) {
            logger.error("Error during database status check", e);
            sender.sendMessage("§cError checking database status: " + e.getMessage());
            return true;
        }
    }
    
    /**
     * Handle Discord Bot module reload
     * @param sender The command sender
     */
    private void handleDiscordBotReload(CommandSender sender) {
        // Creates the bot module if it is missing and reloads its config. It then compares the
        // module's enabled flag with the bot's connection state and acts on the four combinations.
        // It is called from the reload path, and its own catch keeps failures local.
        try {
            // Initialize Discord Bot module if not exists
            if (plugin.getDiscordBotModule() == null) {
                sender.sendMessage("§eDiscord Bot module not initialized, creating module...");
                logger.reload("Discord Bot module not initialized, creating module during reload");
                // Initialization may still leave the module null, which is why the next step
                // checks again before reloading its config.
                plugin.initializeDiscordBotModule();
            }
            
            // Reload module config first
            if (plugin.getDiscordBotModule() != null) {
                plugin.getDiscordBotModule().reloadConfig();
            }
            
            // Check current states (after config reload)
            boolean isEnabled = plugin.getDiscordBotModule() != null && plugin.getDiscordBotModule().isEnabled();
            // The connection state is sampled after the config reload but before any start or
            // stop, so it describes the bot as it was running before this reload.
            boolean wasConnected = plugin.getDiscordBot() != null && plugin.getDiscordBot().isConnected();
            
            // Case 1: Module is enabled but bot is not running
            if (isEnabled && !wasConnected) {
                sender.sendMessage("§eDiscord Bot module enabled, starting bot...");
                logger.reload("Discord Bot module enabled during reload, starting bot");
                
                // Start the bot if it exists
                if (plugin.getDiscordBot() != null) {
                    // The connection state is checked immediately after initialize(), so it counts
                    // as a success only if initialize() has connected by the time it returns.
                    plugin.getDiscordBot().initialize();
                    
                    if (plugin.getDiscordBot().isConnected()) {
                        sender.sendMessage("§aDiscord Bot started successfully!");
                        logger.reload("Discord Bot started successfully during reload");
                    } else {
                        sender.sendMessage("§cFailed to start Discord Bot! Check console for errors.");
                        logger.error("Failed to start Discord Bot during reload");
                    }
                }
            }
            // Case 2: Module is disabled but bot is still running
            else if (!isEnabled && wasConnected) {
                sender.sendMessage("§eDiscord Bot module disabled, stopping bot...");
                logger.reload("Discord Bot module disabled during reload, stopping bot");
                
                if (plugin.getDiscordBot() != null) {
                    // The success message follows shutdown() unconditionally; the connection state
                    // is not re-checked afterwards.
                    plugin.getDiscordBot().shutdown();
                    sender.sendMessage("§aDiscord Bot stopped successfully!");
                    logger.reload("Discord Bot stopped successfully during reload");
                }
            }
            // Case 3: Module is enabled and bot is running - just reload config
            else if (isEnabled && wasConnected) {
                // Config already reloaded above, just log
                sender.sendMessage("§eDiscord Bot configuration reloaded");
                // Enabled and already connected: the config was refreshed above, so this branch
                // only reports. Disabled and not connected falls through with no message.
                logger.reload("Discord Bot configuration reloaded");
            }
            // Case 4: Module is disabled and bot is not running - do nothing
            
        } catch (Exception e) {
            // Exceptions are reported and logged here instead of propagating, so the caller's
            // reload continues.
            sender.sendMessage("§cError handling Discord Bot reload: " + e.getMessage());
            logger.error("Error handling Discord Bot reload", e);
        }
    }
    
    /**
     * Prints a help page built from the sender's permissions, headed by the plugin version; any
     * failure reading plugin metadata is ignored and the version stays "Unknown".
     */
    private void showHelp(CommandSender sender) {
        String version = "Unknown";
        try {
            if (plugin != null && plugin.getPluginMeta() != null) {
                version = plugin.getPluginMeta().getVersion();
            }
        } catch (Exception e) {
        }
        
        sender.sendMessage("§bZenith-Mod §7v" + version + " §7- Commands");
        sender.sendMessage("");
        
        // Moderation commands
        boolean hasModeration = sender.hasPermission("zenith.ban.use") || 
                               sender.hasPermission("zenith.mute.use") ||
                               sender.hasPermission("zenith.warn.use") ||
                               sender.hasPermission("zenith.kick") ||
                               sender.hasPermission("zenith.freeze");
        
        // A section header appears only if the sender holds at least one permission from the set
        // above. Some lines inside check permissions outside that set, so a sender holding only
        // zenith.ipban sees neither the header nor the /ipban line.
        if (hasModeration) {
            sender.sendMessage("§c§lModeration Commands:");
            
            if (sender.hasPermission("zenith.ban.use")) {
                sender.sendMessage("  §a/ban §7<player> <duration> <reason>");
                sender.sendMessage("  §a/ban §7<player> <template> [reason]");
            }
            
            if (sender.hasPermission("zenith.ipban")) {
                sender.sendMessage("  §a/ipban §7<player> <duration> <reason>");
            }
            
            if (sender.hasPermission("zenith.unban")) {
                sender.sendMessage("  §a/unban §7<player> [reason]");
            }
            
            if (sender.hasPermission("zenith.mute.use")) {
                sender.sendMessage("  §a/mute §7<player> <duration> <reason>");
                sender.sendMessage("  §a/mute §7<player> <template> [reason]");
            }
            
            if (sender.hasPermission("zenith.ipmute")) {
                sender.sendMessage("  §a/ipmute §7<player> <duration> <reason>");
            }
            
            if (sender.hasPermission("zenith.unmute")) {
                sender.sendMessage("  §a/unmute §7<player> [reason]");
            }
            
            if (sender.hasPermission("zenith.warn.use")) {
                sender.sendMessage("  §a/warn §7<player> <template>");
                sender.sendMessage("  §a/warn §7<player> <reason>");
                sender.sendMessage("  §a/warn list §7<player>");
            }
            
            if (sender.hasPermission("zenith.kick")) {
                sender.sendMessage("  §a/kick §7<player> [reason]");
            }
            
            if (sender.hasPermission("zenith.freeze")) {
                sender.sendMessage("  §a/freeze §7<player> [reason]");
                sender.sendMessage("  §a/unfreeze §7<player> [reason]");
            }
            
            sender.sendMessage("");
        }
        
        // Essentials commands
        boolean hasEssentials = sender.hasPermission("zenith.god") ||
                                sender.hasPermission("zenith.fly") ||
                                sender.hasPermission("zenith.heal") ||
                                sender.hasPermission("zenith.feed") ||
                                sender.hasPermission("zenith.clear") ||
                                sender.hasPermission("zenith.gamemode.creative") ||
                                sender.hasPermission("zenith.tp2p");
        
        // The gamemode.survival, gamemode.spectator and tphere permissions are not part of the set
        // above. Their lines appear only when some listed essentials permission also opens the
        // section.
        if (hasEssentials) {
            sender.sendMessage("§d§lEssentials Commands:");
            
            if (sender.hasPermission("zenith.god")) {
                sender.sendMessage("  §a/god §7[player]");
            }
            
            if (sender.hasPermission("zenith.fly")) {
                sender.sendMessage("  §a/fly §7[player]");
            }
            
            if (sender.hasPermission("zenith.heal")) {
                sender.sendMessage("  §a/heal §7[player]");
            }
            
            if (sender.hasPermission("zenith.feed")) {
                sender.sendMessage("  §a/feed §7[player]");
            }
            
            if (sender.hasPermission("zenith.clear")) {
                sender.sendMessage("  §a/clear §7[player]");
            }
            
            if (sender.hasPermission("zenith.gamemode.creative")) {
                sender.sendMessage("  §a/gmc §7[player]");
            }
            
            if (sender.hasPermission("zenith.gamemode.survival")) {
                sender.sendMessage("  §a/gms §7[player]");
            }
            
            if (sender.hasPermission("zenith.gamemode.spectator")) {
                sender.sendMessage("  §a/gmsp §7[player]");
            }
            
            if (sender.hasPermission("zenith.tp2p")) {
                sender.sendMessage("  §a/tp2p §7<target> [player]");
            }
            
            if (sender.hasPermission("zenith.tphere")) {
                sender.sendMessage("  §a/tphere §7<player>");
            }
            
            sender.sendMessage("");
        }
        
        // Management commands
        boolean hasManagement = sender.hasPermission("zenith.notes") ||
                                sender.hasPermission("zenith.history") ||
                                sender.hasPermission("zenith.check") ||
                                sender.hasPermission("zenith.vanish") ||
                                sender.hasPermission("zenith.chatfreeze") ||
                                sender.hasPermission("zenith.limiter.manage");
        
        // The management section opens on any of notes, history, check, vanish, chatfreeze or
        // limiter.manage, and each of those also controls its own line.
        if (hasManagement) {
            sender.sendMessage("§b§lManagement Commands:");
            
            if (sender.hasPermission("zenith.history")) {
                sender.sendMessage("  §a/history §7<player> [page]");
            }
            
            if (sender.hasPermission("zenith.check")) {
                sender.sendMessage("  §a/check §7<player>");
            }
            
            if (sender.hasPermission("zenith.notes")) {
                sender.sendMessage("  §a/notes §7<add|list|remove|clear> <player> [note|id]");
            }
            
            if (sender.hasPermission("zenith.vanish")) {
                sender.sendMessage("  §a/vanish §7[player] §7(alias: /v)");
            }
            
            if (sender.hasPermission("zenith.chatfreeze")) {
                sender.sendMessage("  §a/chatfreeze §7<freeze|unfreeze|status> §7(alias: /cf)");
            }
            
            // Alt Account Limiter
            if (sender.hasPermission("zenith.limiter.manage")) {
                sender.sendMessage("  §a/altlimit §7<set|remove|list|check|help> <player> [max_alts]");
            }
            
            sender.sendMessage("");
        }
        
        // Admin commands
        if (sender.hasPermission("zenith.reload")) {
            // The admin section requires zenith.reload. The token and bot lines are nested inside
            // it, so each needs both zenith.reload and its own permission.
            sender.sendMessage("§e§lAdmin Commands:");
            
            sender.sendMessage("  §a/zenith reload §7- Reload all configuration files");
            sender.sendMessage("  §a/zenith database reconnect §7- Reconnect to database");
            sender.sendMessage("  §a/zenith database status §7- Show database status");
            sender.sendMessage("  §a/zenith help §7- Show this help");
            
            // WebAPI Token command
            if (sender.hasPermission("zenith.webapi.token.use")) {
                sender.sendMessage("  §a/token §7<generate|list|revoke|revoke-all> [options]");
            }
            
            // Discord Bot command
            if (sender.hasPermission("zenith.discord.admin")) {
                sender.sendMessage("  §a/dcbot §7<start|stop|restart|status|reload|register>");
            }
            
            sender.sendMessage("");
        }
        
        // The closing tip is printed to every sender, including one who saw no sections.
        sender.sendMessage("§7Tip: Use §a/zenith help §7to see this help again");
    }
    
    /**
     * Reached only through /zenith database help; it lists the same actions handleDatabaseCommand
     * accepts.
     */
    private void showDatabaseHelp(CommandSender sender) {
        sender.sendMessage("§6=== Database Commands ===");
        sender.sendMessage("§e/zenith database reconnect §7- Reconnect to database");
        sender.sendMessage("§e/zenith database status §7- Show database connection status");
        sender.sendMessage("§e/zenith database help §7- Show this help");
    }
    
    /**
     * Tab completion for /zenith command
     * @param sender Command sender
     * @param command Command being executed
     * @param alias Command alias used
     * @param args Command arguments
     * @return List of tab completion suggestions
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list, rather than null, means no suggestions; in Bukkit a null return would
        // fall back to suggesting player names.
        List<String> completions = new ArrayList<>();
        
        // Check base permission
        if (!sender.hasPermission("zenith.reload")) {
            // Senders without zenith.reload get no suggestions at all, matching the permission
            // gate in onCommand.
            return completions;
        }
        
        if (args.length == 1) {
            // First argument - main subcommands
            List<String> mainCommands = Arrays.asList("reload", "database", "help");
            // Input is lowercased before prefix matching; for example, "Re" becomes "re" and
            // suggests "reload", while an empty argument suggests all three subcommands.
            String input = args[0].toLowerCase();
            
            for (String cmd : mainCommands) {
                if (cmd.startsWith(input)) {
                    completions.add(cmd);
                }
            }
        }
        
        else if (args.length == 2 && args[0].equalsIgnoreCase("database")) {
            // Database subcommands
            List<String> dbCommands = Arrays.asList("reconnect", "status", "help");
            // The second level is offered only after "database", matched case-insensitively; for
            // example, /zenith database s suggests "status". Arguments beyond the second get no
            // suggestions.
            String input = args[1].toLowerCase();
            
            for (String cmd : dbCommands) {
                if (cmd.startsWith(input)) {
                    completions.add(cmd);
                }
            }
        }
        
        return completions;
    }
}
