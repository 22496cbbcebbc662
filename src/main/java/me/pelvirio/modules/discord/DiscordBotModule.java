/*
 * Owns the lifecycle of the Discord bot. initialize reads DiscordConfig and builds and starts a
 * DiscordBot only when that config says enabled. reloadConfig re-reads the config and either
 * creates the bot or passes the reload on to it. shutdown stops whatever bot exists. The config
 * and bot fields stay null until initialize runs, so it should be called first; reloadConfig falls
 * back to it when it has not been called.
 */
package me.pelvirio.modules.discord;

import me.pelvirio.ZenithMod;
import me.pelvirio.discord.DiscordBot;
import me.pelvirio.discord.DiscordConfig;
import me.pelvirio.utils.ZenithLogger;

public class DiscordBotModule {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Null until initialize runs; reloadConfig uses that null to tell that initialization never
     * happened.
     */
    private DiscordConfig config;
    private DiscordBot discordBot;
    /**
     * Mirrors the config's enabled flag after the last initialize or reload, and is forced to
     * false when initialize throws.
     */
    private boolean enabled;

    public DiscordBotModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.enabled = false;
    }

    public void initialize() {
        try {
            config = new DiscordConfig(plugin);
            enabled = config.isEnabled();
            if (enabled) {
                discordBot = new DiscordBot(plugin, config);
                discordBot.initialize();
                logger.info("Discord Bot module initialized successfully");
            } else {
                logger.info("Discord Bot module is disabled");
            }
        } catch (Exception e) {
            logger.error("Failed to initialize Discord Bot module", e);
            // Any failure, including one thrown by the bot's own initialize, leaves the module
            // reported as disabled; discordBot may still hold a bot that was constructed before
            // the failure.
            enabled = false;
        }
    }

    public void reloadConfig() {
        if (config != null) {
            config.reloadConfig();
            enabled = config.isEnabled();
            // A bot that already exists is kept even when the reload turns enabled off; it only
            // has its config reloaded.
            if (enabled && discordBot == null) {
                // If we just enabled it and the bot didn't exist, initialize it
                discordBot = new DiscordBot(plugin, config);
                discordBot.initialize();
                logger.info("Discord Bot created during reload");
            } else if (discordBot != null) {
                // If it already existed, just reload its config
                discordBot.reloadConfig();
            }
            logger.info("Discord Bot module configuration reloaded");
        } else {
            logger.warning("Attempted to reload Discord Bot module config before it was initialized.");
            initialize();
        }
    }

    public DiscordConfig getConfig() {
        return config;
    }

    public DiscordBot getDiscordBot() {
        return discordBot;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void shutdown() {
        if (discordBot != null) {
            discordBot.shutdown();
        }
        logger.info("Discord Bot module shutdown");
    }
}
