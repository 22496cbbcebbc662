/*
 * Lets admins control the Discord bot through subcommands: start, stop, restart, status, reload
 * and register. Each command first checks the permission. It initializes the plugin's Discord
 * module on demand if that module is missing, then fetches the bot into the discordBot field, and
 * only then dispatches the subcommand. Every handler relies on that field having been set by the
 * current call. Start, stop and register look at the bot's connection state first. Restart and
 * reload run whatever the connection state, and any exception is reported to the sender and
 * logged.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.discord.DiscordBot;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Command handler for Discord Bot management
 */
public class DiscordBotCommand implements CommandExecutor, TabCompleter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Refreshed from the plugin on each command before a handler runs; the handlers assume it is
     * non-null.
     */
    private DiscordBot discordBot;
    
    public DiscordBotCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permissions
        if (!sender.hasPermission("zenith.discord.admin")) {
            sender.sendMessage(ColorUtils.colorize("&#FF0000You don't have permission to use this command!"));
            return true;
        }
        
        // Check if Discord Bot module is initialized
        if (plugin.getDiscordBotModule() == null) {
            // A missing module is initialized on demand, and the command still continues.
            sender.sendMessage(ColorUtils.colorize("&#FFAA00Discord Bot module not initialized, initializing..."));
            plugin.initializeDiscordBotModule();
        }
        
        // Check if Discord Bot module is enabled
        if (plugin.getDiscordBotModule() == null || !plugin.getDiscordBotModule().isEnabled()) {
            // Initialization can still leave the module missing or disabled, so both cases are
            // checked after that attempt.
            sender.sendMessage(ColorUtils.colorize("&#FF0000Discord Bot module is disabled!"));
            return true;
        }
        
        discordBot = plugin.getDiscordBot();
        if (discordBot == null) {
            sender.sendMessage(ColorUtils.colorize("&#FF0000Discord Bot is not initialized!"));
            return true;
        }
        
        // Usage is shown only after the bot is known to exist, so a disabled module or a missing
        // bot hides it.
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }
        
        // Lowercased so subcommands match regardless of case; any unrecognized word shows the
        // usage list.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "start":
                handleStart(sender);
                break;
                
            case "stop":
                handleStop(sender);
                break;
                
            case "restart":
                handleRestart(sender);
                break;
                
            case "status":
                handleStatus(sender);
                break;
                
            case "reload":
                handleReload(sender);
                break;
                
            case "register":
                handleRegister(sender);
                break;
                
            default:
                sendUsage(sender);
                break;
        }
        
        return true;
    }
    
    /**
     * Handle the start subcommand
     */
    private void handleStart(CommandSender sender) {
        // Starting a bot that is already connected is refused, so initialize is never called twice
        // on a live connection.
        if (discordBot.isConnected()) {
            sender.sendMessage(ColorUtils.colorize("&#FFAA00Discord Bot is already running!"));
            return;
        }
        
        sender.sendMessage(ColorUtils.colorize("&#00AAFFStarting Discord Bot..."));
        
        try {
            discordBot.initialize();
            
            // Success is judged by the connection state after initialize returns. A start that
            // fails without throwing is therefore reported as a failure and not as an error.
            if (discordBot.isConnected()) {
                sender.sendMessage(ColorUtils.colorize("&#00FF00Discord Bot started successfully!"));
                logger.info("Discord Bot started by " + sender.getName());
            } else {
                sender.sendMessage(ColorUtils.colorize("&#FF0000Failed to start Discord Bot! Check console for errors."));
            }
        } catch (Exception e) {
            sender.sendMessage(ColorUtils.colorize("&#FF0000Error starting Discord Bot: " + e.getMessage()));
            logger.error("Error starting Discord Bot", e);
        }
    }
    
    /**
     * Handle the stop subcommand
     */
    private void handleStop(CommandSender sender) {
        // A bot that is not connected is never shut down, so this subcommand cannot be used to
        // clean up a half-started bot.
        if (!discordBot.isConnected()) {
            sender.sendMessage(ColorUtils.colorize("&#FFAA00Discord Bot is not running!"));
            return;
        }
        
        sender.sendMessage(ColorUtils.colorize("&#00AAFFStopping Discord Bot..."));
        
        try {
            discordBot.shutdown();
            sender.sendMessage(ColorUtils.colorize("&#00FF00Discord Bot stopped successfully!"));
            logger.info("Discord Bot stopped by " + sender.getName());
        } catch (Exception e) {
            sender.sendMessage(ColorUtils.colorize("&#FF0000Error stopping Discord Bot: " + e.getMessage()));
            logger.error("Error stopping Discord Bot", e);
        }
    }
    
    /**
     * Handle the restart subcommand
     */
    private void handleRestart(CommandSender sender) {
        sender.sendMessage(ColorUtils.colorize("&#00AAFFRestarting Discord Bot and reloading configuration..."));
        
        try {
            // Unlike start and stop, restart runs whatever the connection state. Success only
            // means the call returned, which is why the message says "initiated".
            discordBot.restart();
            sender.sendMessage(ColorUtils.colorize("&#00FF00Discord Bot restart initiated with fresh configuration!"));
            logger.info("Discord Bot restart initiated by " + sender.getName() + " (configuration reloaded)");
        } catch (Exception e) {
            sender.sendMessage(ColorUtils.colorize("&#FF0000Error restarting Discord Bot: " + e.getMessage()));
            logger.error("Error restarting Discord Bot", e);
        }
    }
    
    /**
     * Handle the status subcommand
     */
    private void handleStatus(CommandSender sender) {
        // The connected check comes first. When it is true, guild and user details are shown only
        // if the JDA object is present.
        if (discordBot.isConnected()) {
            sender.sendMessage(ColorUtils.colorize("&#00FF00Discord Bot Status: &#FFFFFFOnline"));
            
            if (discordBot.getJDA() != null) {
                // "Unknown" is shown when the bot has a JDA connection but no guild.
                String guildName = "Unknown";
                if (discordBot.getGuild() != null) {
                    guildName = discordBot.getGuild().getName();
                }
                sender.sendMessage(ColorUtils.colorize("&#00AAFFConnected to Guild: &#FFFFFF" + guildName));
                sender.sendMessage(ColorUtils.colorize("&#00AAFFBot User: &#FFFFFF" + discordBot.getJDA().getSelfUser().getName()));
            }
        } else {
            sender.sendMessage(ColorUtils.colorize("&#FF0000Discord Bot Status: &#FFFFFFOffline"));
        }
    }
    
    /**
     * Handle the reload subcommand
     */
    private void handleReload(CommandSender sender) {
        // Reload runs whether the bot is connected or not; only thrown exceptions count as
        // failure.
        sender.sendMessage(ColorUtils.colorize("&#00AAFFReloading Discord Bot configuration..."));
        
        try {
            discordBot.reloadConfig();
            sender.sendMessage(ColorUtils.colorize("&#00FF00Discord Bot configuration reloaded!"));
            logger.info("Discord Bot configuration reloaded by " + sender.getName());
        } catch (Exception e) {
            sender.sendMessage(ColorUtils.colorize("&#FF0000Error reloading Discord Bot configuration: " + e.getMessage()));
            logger.error("Error reloading Discord Bot configuration", e);
        }
    }
    
    /**
     * Handle the register subcommand - Manually register Discord slash commands
     */
    private void handleRegister(CommandSender sender) {
        // Slash commands can be registered only while the bot is connected.
        if (!discordBot.isConnected()) {
            sender.sendMessage(ColorUtils.colorize("&#FFAA00Discord Bot is not running!"));
            return;
        }
        
        sender.sendMessage(ColorUtils.colorize("&#00AAFFRegistering Discord slash commands..."));
        
        try {
            // A normal return only means registration was started, so the sender is told it was
            // initiated rather than finished.
            discordBot.registerSlashCommandsManually();
            sender.sendMessage(ColorUtils.colorize("&#00FF00Discord slash commands registration initiated!"));
            logger.info("Discord slash commands registration initiated by " + sender.getName());
        } catch (Exception e) {
            sender.sendMessage(ColorUtils.colorize("&#FF0000Error registering Discord slash commands: " + e.getMessage()));
            logger.error("Error registering Discord slash commands", e);
        }
    }
    
    /**
     * Send usage information
     */
    private void sendUsage(CommandSender sender) {
        // The usage lines always show /dcbot, even if the command was run through another label.
        sender.sendMessage(ColorUtils.colorize("&#00AAFFDiscord Bot Commands:"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFF/dcbot start &#AAAAAA- Start the Discord Bot"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFF/dcbot stop &#AAAAAA- Stop the Discord Bot"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFF/dcbot restart &#AAAAAA- Restart the Discord Bot"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFF/dcbot status &#AAAAAA- Check Discord Bot status"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFF/dcbot reload &#AAAAAA- Reload Discord Bot configuration"));
        sender.sendMessage(ColorUtils.colorize("&#FFFFFF/dcbot register &#AAAAAA- Register Discord slash commands"));
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the admin permission no completions are offered at all.
        if (!sender.hasPermission("zenith.discord.admin")) {
            return new ArrayList<>();
        }
        
        if (args.length == 1) {
            // Only the first argument is completed, by prefix after lowercasing. For example, "re"
            // yields restart, reload and register.
            List<String> completions = Arrays.asList("start", "stop", "restart", "status", "reload", "register");
            String input = args[0].toLowerCase();
            List<String> result = new ArrayList<>();
            
            for (String completion : completions) {
                if (completion.startsWith(input)) {
                    result.add(completion);
                }
            }
            
            return result;
        }
        
        return new ArrayList<>();
    }
}
