/*
 * Connects a Discord bot through JDA using settings from DiscordConfig and lets the rest of the
 * plugin look up the guild and channels and send messages. initialize() checks the config, builds
 * the connection and blocks until it is ready. It then passes the JDA instance to the plugin's
 * channel logger, applies presence, and schedules slash command registration 20 ticks later on the
 * Bukkit scheduler. The shared fields jda and isConnected gate every lookup and send. restart()
 * shuts down, then reloads the config and calls initialize() again after a delay.
 */
package me.pelvirio.discord;

import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.discord.commands.AltLimitSlashCommand;
import me.pelvirio.discord.commands.AltsSlashCommand;
import me.pelvirio.discord.commands.BanSlashCommand;
import me.pelvirio.discord.commands.CaseSlashCommand;
import me.pelvirio.discord.commands.DiscordCommandManager;
import me.pelvirio.discord.commands.GetInfoSlashCommand;
import me.pelvirio.discord.commands.KickSlashCommand;
import me.pelvirio.discord.commands.MuteSlashCommand;
import me.pelvirio.discord.commands.NotesSlashCommand;
import me.pelvirio.discord.commands.UnbanSlashCommand;
import me.pelvirio.discord.commands.UnmuteSlashCommand;
import me.pelvirio.discord.commands.WarnSlashCommand;
import me.pelvirio.discord.events.HistoryDropdownHandler;
import me.pelvirio.utils.ZenithLogger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.ExceptionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.cache.CacheFlag;

import org.bukkit.Bukkit;

/**
 * The instance adds itself as a JDA listener in initialize(), which is how onException receives
 * errors from the bot's threads.
 */
public class DiscordBot extends ListenerAdapter {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final DiscordConfig config;
    private DiscordCommandManager commandManager;
    private JDA jda;
    /**
     * True only after initialize() finishes every step; shutdown() and any initialization failure
     * set it back to false.
     */
    private boolean isConnected;

    /**
     * DiscordConfig loads the yml in its own constructor, so settings are read here, but no
     * connection is opened until initialize().
     */
    public DiscordBot(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.config = new DiscordConfig(plugin);
        this.commandManager = new DiscordCommandManager(plugin);
        this.isConnected = false;
    }

    /**
     * Same as the other constructor, but uses the given config object instead of loading a new
     * one.
     */
    public DiscordBot(ZenithMod plugin, DiscordConfig config) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.config = config;
        this.commandManager = new DiscordCommandManager(plugin);
        this.isConnected = false;
    }

    /**
     * Initialize the Discord bot connection
     */
    public void initialize() {
        try {
            // Returning here leaves jda and isConnected unchanged, so after a restart with the
            // module disabled jda can still point at the shut-down instance.
            if (!config.isEnabled()) {
                logger.info("Discord Bot module is disabled");
                return;
            }

            String token = config.getBotToken();
            // A null token, an empty one or the literal value shown ends initialization with only
            // a warning, so no connection is attempted.
            if (token == null || token.isEmpty() || token.equals("YOUR_BOT_TOKEN_HERE")) {
                logger.warning("Discord Bot token not configured! Please set your bot token in discord-bot.yml");
                return;
            }

            // Build JDA with necessary intents and cache flags
            JDABuilder builder = JDABuilder.createDefault(token)
                    .enableIntents(
                            GatewayIntent.MESSAGE_CONTENT,
                            GatewayIntent.GUILD_MESSAGES,
                            GatewayIntent.GUILD_MEMBERS,
                            GatewayIntent.GUILD_PRESENCES
                    )
                    .enableCache(
                            CacheFlag.MEMBER_OVERRIDES
                    )
                    .addEventListeners(this);

            // Build and connect
            this.jda = builder.build();
            // Blocks the calling thread until JDA has logged in and loaded its cache. When
            // restart() runs this through the Bukkit scheduler, that is the server main thread. A
            // login failure or an interrupt lands in the catch below.
            this.jda.awaitReady();

            // Set JDA in channel logger
            plugin.getDiscordChannelLogger().setJda(jda);

            // Set bot presence/activity
            setBotPresence();

            // Register slash commands using modern commands
            Bukkit.getScheduler().runTaskLater(plugin, this::registerSlashCommands, 20L); // Wait 1 second

            // Initialize Discord channel logger
            if (plugin.getDiscordChannelLogger() != null) {
                plugin.getDiscordChannelLogger().setJda(jda);
            }

            // The flag is set only when every step above succeeded. isConnected() requires it.
            this.isConnected = true;
            // Reached only after presence is set and command registration has been scheduled; the
            // commands themselves are registered later.
            logger.info("Discord Bot connected successfully!");

        } catch (Exception e) {
            logger.error("Failed to initialize Discord Bot", e);
            // jda may already hold a built instance here, and shutdown() will still close it
            // because it checks jda rather than this flag.
            this.isConnected = false;
        }
    }

    /**
     * Shutdown the Discord bot connection
     */
    public void shutdown() {
        // Any built connection is closed, even one whose initialize() did not finish.
        // jda.shutdown() returns without waiting for the socket to close.
        if (jda != null) {
            try {
                jda.shutdown();
                // Cleared only if jda.shutdown() does not throw; on an exception the flag keeps
                // its old value.
                isConnected = false;
                logger.info("Discord Bot disconnected");
            } catch (Exception e) {
                logger.error("Error shutting down Discord Bot", e);
            }
        }
    }

    /**
     * Restart the Discord bot connection
     */
    public void restart() {
        logger.info("Restarting Discord Bot...");
        // jda is not set to null, so isConnected() relies on the flag to report the old connection
        // as down.
        shutdown();

        // Wait a bit before reconnecting
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Reloading inside the delayed task means the new connection reads any edited token,
            // status or activity settings. 20L is about one second at the normal 20 ticks per
            // second.
            config.reloadConfig();
            initialize();
        }, 20L); // Wait 1 second
    }

    /**
     * Get the JDA instance
     */
    public JDA getJDA() {
        return jda;
    }

    /**
     * Check if the bot is connected
     */
    public boolean isConnected() {
        // Both the flag and a non-null jda are required; the flag alone separates a live
        // connection from a shut-down one.
        return isConnected && jda != null;
    }

    /**
     * Get the Discord config
     */
    public DiscordConfig getConfig() {
        return config;
    }

    /**
     * Get the configured Discord guild
     */
    public Guild getGuild() {
        if (!isConnected() || jda == null) {
            return null;
        }

        String guildId = config.getGuildId();
        // "0" is treated the same as an unset id, so the method returns null without asking JDA.
        if (guildId == null || guildId.equals("0")) {
            return null;
        }

        return jda.getGuildById(guildId);
    }

    /**
     * Get a text channel by ID
     */
    public TextChannel getChannel(String channelId) {
        if (!isConnected() || jda == null) {
            return null;
        }

        // Same rule as getGuild(): a null or "0" channel id means no channel.
        if (channelId == null || channelId.equals("0")) {
            return null;
        }

        return jda.getTextChannelById(channelId);
    }

    /**
     * Send a message to a Discord channel
     */
    public CompletableFuture<Void> sendMessage(String channelId, String message) {
        // Runs on the common fork-join pool. queue() is asynchronous, so the future completes once
        // the send is queued, not when Discord accepts it. A missing channel or a caught exception
        // still completes the future normally, so callers cannot detect failure from it.
        return CompletableFuture.runAsync(() -> {
            try {
                TextChannel channel = getChannel(channelId);
                if (channel != null) {
                    channel.sendMessage(message).queue();
                }
            } catch (Exception e) {
                logger.warning("Failed to send Discord message: " + e.getMessage());
            }
        });
    }

    /**
     * Send a message to the general chat channel
     */
    public CompletableFuture<Void> sendToGeneral(String message) {
        // If the config has no value for this channel, getChannel() gets null and nothing is sent.
        return sendMessage(config.getGeneralChannelId(), message);
    }

    /**
     * Send a message to the staff chat channel
     */
    public CompletableFuture<Void> sendToStaff(String message) {
        return sendMessage(config.getStaffChannelId(), message);
    }

    /**
     * Send a message to the logs channel
     */
    public CompletableFuture<Void> sendToLogs(String message) {
        return sendMessage(config.getLogsChannelId(), message);
    }

    /**
     * Set bot presence/activity based on configuration
     */
    private void setBotPresence() {
        try {
            if (jda == null) return;

            OnlineStatus status = getOnlineStatus();
            Activity activity = getActivity();

            // Passing a null activity clears any activity the bot had before.
            jda.getPresence().setPresence(status, activity);
            logger.debug("Bot presence set: " + status + " - " + (activity != null ? activity.getName() : "No activity"));

        } catch (Exception e) {
            logger.warning("Error setting bot presence: " + e.getMessage());
        }
    }

    /**
     * Get the online status from configuration
     */
    private OnlineStatus getOnlineStatus() {
        String statusString = config.getBotStatus();
        // Matching ignores case, e.g. "DND" gives DO_NOT_DISTURB. Any unlisted value, such as
        // "away", falls back to ONLINE.
        return switch (statusString.toLowerCase()) {
            case "idle" -> OnlineStatus.IDLE;
            case "dnd", "do_not_disturb" -> OnlineStatus.DO_NOT_DISTURB;
            case "invisible" -> OnlineStatus.INVISIBLE;
            case "online" -> OnlineStatus.ONLINE;
            default -> OnlineStatus.ONLINE;
        };
    }

    /**
     * Get the activity from configuration
     */
    private Activity getActivity() {
        // Returning null here makes setBotPresence() show no activity at all.
        if (!config.isActivityEnabled()) {
            return null;
        }

        String type = config.getActivityType();
        String text = config.getActivityText();

        if (text == null || text.isEmpty()) {
            text = "Zenith-Mod Server";
        }

        // Matching ignores case, e.g. "listening" gives a listening activity. Unknown types fall
        // back to watching, the same as the config default.
        return switch (type.toUpperCase()) {
            case "PLAYING" -> Activity.playing(text);
            case "STREAMING" -> {
                // For streaming, we need a URL - this is a placeholder
                String streamUrl = "https://twitch.tv/examplestream";
                yield Activity.streaming(text, streamUrl);
            }
            case "LISTENING" -> Activity.listening(text);
            case "WATCHING" -> Activity.watching(text);
            default -> Activity.watching(text);
        };
    }

    /**
     * Reload the bot configuration and apply changes
     */
    public void reloadConfig() {
        config.reloadConfig();
        // Only presence is reapplied to a live connection; a changed token or guild id takes
        // effect only through restart().
        if (isConnected && jda != null) {
            setBotPresence();
        }
        logger.info("Discord Bot configuration reloaded");
    }

    /**
     * Register Discord slash commands
     */
    private void registerSlashCommands() {
        try {
            if (commandManager != null && jda != null) {
                logger.info("Registering Discord slash commands...");
                // Sends the command definitions first; the listeners added next handle the
                // interaction events those commands produce.
                commandManager.updateCommands(jda);

                // Register slash command event listeners
                jda.addEventListener(new GetInfoSlashCommand(plugin));
                jda.addEventListener(new HistoryDropdownHandler(plugin));
                jda.addEventListener(new NotesSlashCommand(plugin));
                jda.addEventListener(new AltsSlashCommand(plugin));
                jda.addEventListener(new AltLimitSlashCommand(plugin));
                jda.addEventListener(new KickSlashCommand(plugin));
                jda.addEventListener(new CaseSlashCommand(plugin));
                jda.addEventListener(new WarnSlashCommand(plugin));
                jda.addEventListener(new MuteSlashCommand(plugin));
                jda.addEventListener(new UnbanSlashCommand(plugin));
                jda.addEventListener(new UnmuteSlashCommand(plugin));
                jda.addEventListener(new BanSlashCommand(plugin));
                logger.info("Discord slash command listeners added successfully");
            } else {
                logger.warning("Cannot register slash commands: commandManager or jda is null");
            }
        } catch (Exception e) {
            logger.error("Failed to register Discord slash commands", e);
        }
    }

    /**
     * Manually register slash commands
     */
    public void registerSlashCommandsManually() {
        // Each call adds a fresh set of listener instances to jda on top of any added before.
        registerSlashCommands();
    }

    /**
     * Handle unhandled exceptions from Discord bot threads
     */
    @Override
    public void onException(ExceptionEvent event) {
        // Ignore the "zip file closed" error from old plugin instances
        if (event.getCause() instanceof IllegalStateException &&
            event.getCause().getMessage() != null &&
            event.getCause().getMessage().contains("zip file closed")) {
            // Returning here keeps this matched error out of the warning log; it appears only at
            // debug level.
            logger.debug("Ignoring 'zip file closed' error from old plugin instance: " + event.getCause().getMessage());
            return;
        }

        // Log other exceptions
        logger.warning("Unhandled exception in Discord event: " + event.getCause().getMessage());
        // The message goes to the warning log and the full stack trace only to the debug log.
        logger.debug("Exception stack trace:", event.getCause());
    }
}
