/*
 * Handles the Discord altlimit slash command, which lets permitted Discord users check, set or
 * clear a per-player cap on alternate accounts on the game server. getCommandData builds the
 * command definition for registration. onSlashCommandInteraction filters events by name, checks a
 * per-subcommand permission key and dispatches to one handler per subcommand. Each handler defers
 * an ephemeral reply, runs its repository calls on a Bukkit async task while blocking on their
 * futures, and ends by editing the deferred reply with an embed or an error text. Stored limits
 * are read with -2 as no custom value (the config default applies), -1 as unlimited and any other
 * value as a count.
 */
package me.pelvirio.discord.commands;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.AltLimitRepository;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.modules.limiter.LimiterConfig;
import me.pelvirio.utils.ZenithLogger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Registered as a JDA listener, so it is offered every slash command interaction and must ignore
 * the ones not named altlimit.
 */
public class AltLimitSlashCommand extends ListenerAdapter {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Reads, writes and clears the per-player custom limits; taken from the limiter module rather
     * than created here.
     */
    private final AltLimitRepository altLimitRepository;
    /**
     * Resolves player input to PlayerData and lists a player's alt accounts for the check output.
     */
    private final PlayerRepository playerRepository;
    /**
     * Supplies the default limit shown whenever a player has no custom value stored.
     */
    private final LimiterConfig config;

    /**
     * Pulls every collaborator from the plugin once, so the limiter module and database manager
     * must already be set up when this listener is built.
     */
    public AltLimitSlashCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.altLimitRepository = plugin.getLimiterModule().getAltLimitRepository();
        this.playerRepository = plugin.getDatabaseManager().getPlayerRepository();
        this.config = plugin.getLimiterModule().getConfig();
    }

    /**
     * Declares three subcommands, each requiring a player given as name or UUID, with set also
     * requiring an integer max_alts; these option names must match the getOption calls in the
     * handlers, which assume the options are present.
     */
    public static SlashCommandData getCommandData() {
        return Commands.slash("altlimit", "Manage alt limits for players")
                .addSubcommands(
                        new SubcommandData("check", "Check a player's alt limit")
                                .addOption(OptionType.STRING, "player", "Player name or UUID", true),
                        new SubcommandData("set", "Set alt limit for a player")
                                .addOption(OptionType.STRING, "player", "Player name or UUID", true)
                                .addOption(OptionType.INTEGER, "max_alts", "Maximum number of alt accounts (-1 for unlimited)", true),
                        new SubcommandData("remove", "Remove custom alt limit for a player (revert to default)")
                                .addOption(OptionType.STRING, "player", "Player name or UUID", true)
                );
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Every slash command reaches every listener, so anything not named altlimit is left for
        // other handlers.
        if (!event.getName().equals("altlimit")) {
            return;
        }

        String subcommand = event.getSubcommandName();
        // An interaction without a subcommand is dropped without any reply.
        if (subcommand == null) {
            return;
        }

        // Check permission
        String permissionKey = "altlimit." + subcommand;
        // Keys are built per subcommand, for example altlimit.set, so check, set and remove can be
        // granted separately.
        if (!plugin.getDiscordPermissionManager().hasPermission(event, permissionKey)) {
            // The denial text comes from the permission manager and is sent ephemerally, so only
            // the invoker sees it.
            event.reply(plugin.getDiscordPermissionManager().getPermissionDeniedMessage(permissionKey)).setEphemeral(true).queue();
            return;
        }

        switch (subcommand) {
            case "check":
                handleCheckCommand(event);
                break;
            case "set":
                handleSetCommand(event);
                break;
            case "remove":
                handleRemoveCommand(event);
                break;
            default:
                // Covers any subcommand name not handled above; the reply is immediate because
                // nothing was deferred yet.
                event.reply("\u274c Unknown subcommand").setEphemeral(true).queue();
                break;
        }
    }

    /**
     * Shows a player's effective limit; only when a numeric limit is stored does it also count the
     * alts, compare them to the limit and list them.
     */
    private void handleCheckCommand(SlashCommandInteractionEvent event) {
        String playerInput = event.getOption("player").getAsString();

        // Deferring acknowledges the interaction before the slow database work, so every later
        // answer must go through getHook() edits rather than reply.
        event.deferReply().setEphemeral(true).queue();

        // Run database operations asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Get player data
                PlayerData playerData = getPlayerData(playerInput).get();
                // getPlayerData yields null both for an unknown player and for input it failed to
                // parse, so both end in this message.
                if (playerData == null) {
                    event.getHook().editOriginal("\u274c Player not found: " + playerInput).queue();
                    return;
                }

                // Get alt limit from database
                int maxAlts = altLimitRepository.getAltLimit(playerData.getUuid()).get();

                // Check if player is online
                Player onlinePlayer = Bukkit.getPlayer(playerData.getUuid());
                // Online status sets the embed colour: green when online, orange otherwise.
                boolean isOnline = onlinePlayer != null;

                // Create a richer response embed
                EmbedBuilder embed = new EmbedBuilder()
                        .setTitle("\ud83d\udd0d Alt Limit Check")
                        .setDescription("Alt limit information for **" + playerData.getPlayerName() + "**")
                        .setColor(isOnline ? 0x00FF00 : 0xFF6B35)
                        .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
                        .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/00000000-0000-4000-8000-000000000000?size=32");

                // Add basic player information
                embed.addField("Player", "**" + playerData.getPlayerName() + "**", true);
                embed.addField("UUID", "`" + playerData.getUuid().toString() + "`", true); // UUID in code block format

                // Add online status with emoji
                embed.addField("\ud83d\udfe2 Online Status",
                        isOnline ? "**Online**" :
                                "**Offline**",
                        true);

                // No custom limit is stored here; the config default is shown, printed as
                // Unlimited when it is -1, and alts are not counted in this branch.
                if (maxAlts == -2) {
                    // Player uses default alt limit from config
                    embed.addField("Alt Limit", "**" + (config.getDefaultMaxAlts() == -1 ? "Unlimited" : config.getDefaultMaxAlts()) + "** (Using default from config)", false);
                    embed.addField("Note", "This player uses the default alt limit from configuration", false);
                } else if (maxAlts == -1) {
                    embed.addField("Alt Limit", "**Unlimited** (Explicitly set)", false);
                    embed.addField("Note", "This player has been explicitly granted unlimited alt accounts", false);
                    event.getHook().editOriginalEmbeds(embed.build()).queue();
                    return; // No need to check current alts for unlimited
                } else {
                    embed.addField("Alt Limit", "**" + maxAlts + "** alt accounts allowed", false);

                    // Get current alt count for limited players
                    List<PlayerData> altAccounts = playerRepository.getAltAccounts(playerData.getUuid()).get();
                    int currentAlts = altAccounts.size();
                    // A count equal to the limit is still within it: with limit 2 and 2 alts the
                    // field reads 2 / 2 with no warning, while 3 alts adds a warning reporting 1
                    // extra.
                    String status = currentAlts <= maxAlts ? "\u2705 Within limit" : "\u26a0\ufe0f Over limit";
                    String statusColor = currentAlts <= maxAlts ? "\ud83d\udfe2" : "\ud83d\udd34";

                    embed.addField("\ud83d\udcc8 Current Alts", statusColor + " **" + currentAlts + "** / " + maxAlts, true);
                    embed.addField("Status", status, true);

                    // Add warning if over limit
                    if (currentAlts > maxAlts) {
                        embed.addField("\u26a0\ufe0f Warning", "This player has **" + (currentAlts - maxAlts) + "** more alt accounts than allowed!", false);
                    }

                    // Add alternative accounts information with online indicators (limit to 5 accounts)
                    if (!altAccounts.isEmpty()) {
                        StringBuilder altList = new StringBuilder();
                        // Names at most five alts, each with a live online marker; with 8 alts,
                        // five are named and the line ... and 3 more is appended.
                        for (int i = 0; i < Math.min(altAccounts.size(), 5); i++) {
                            PlayerData alt = altAccounts.get(i);
                            Player altOnlinePlayer = Bukkit.getPlayer(alt.getUuid());
                            String onlineStatus = altOnlinePlayer != null ? "\ud83d\udfe2" : "\ud83d\udd34";
                            altList.append(onlineStatus).append(" **").append(alt.getPlayerName()).append("**\n");
                        }
                        if (altAccounts.size() > 5) {
                            altList.append("... and ").append(altAccounts.size() - 5).append(" more");
                        }
                        embed.addField("\ud83d\udd0d Alt Accounts", altList.toString(), false);
                    }

                    event.getHook().editOriginalEmbeds(embed.build()).queue();
                    return;
                }

                // If we reach here, player uses the default limit, so we can send the embed
                event.getHook().editOriginalEmbeds(embed.build()).queue();

            } catch (Exception e) {
                // Any failure, including an ExecutionException wrapping a repository error, is
                // logged and its message shown in the deferred reply.
                logger.error("Error getting alt limit info for: " + playerInput, e);
                event.getHook().editOriginal("\u274c Error getting alt limit information: " + e.getMessage()).queue();
            }
        });
    }

    /**
     * Stores an explicit limit for a resolved player; the value is checked before any database
     * work starts.
     */
    private void handleSetCommand(SlashCommandInteractionEvent event) {
        String playerInput = event.getOption("player").getAsString();
        int maxAlts = event.getOption("max_alts").getAsInt();

        event.deferReply().setEphemeral(true).queue();

        // Validate max alts
        if (maxAlts < -1) {
            // Rejecting values below -1 keeps stored limits out of -2, which the check and remove
            // handlers read as no custom limit; the reply was already deferred, so the error edits
            // it.
            event.getHook().editOriginal("\u274c Max alts must be -1 (unlimited) or 0 or higher.").queue();
            return;
        }

        // Run database operations asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Get player data
                PlayerData playerData = getPlayerData(playerInput).get();
                if (playerData == null) {
                    event.getHook().editOriginal("\u274c Player not found: " + playerInput).queue();
                    return;
                }

                // Set alt limit in database (async)
                boolean success = altLimitRepository.setAltLimit(playerData.getUuid(), playerData.getPlayerName(), maxAlts).get();

                // setAltLimit also receives the current player name; a false result gets a plain
                // error text and no log entry.
                if (success) {
                    // -1 is rendered as unlimited and any other value as its number, in the embed
                    // and in the log line alike.
                    String message = maxAlts == -1 ? "unlimited" : String.valueOf(maxAlts);

                    EmbedBuilder embed = new EmbedBuilder()
                            .setTitle("\u2705 Alt Limit Set")
                            .setDescription("Successfully set alt limit for **" + playerData.getPlayerName() + "**")
                            .setColor(0x00FF00)
                            .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
                            .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/00000000-0000-4000-8000-000000000000?size=32");

                    embed.addField("Player", "**" + playerData.getPlayerName() + "**", true);
                    embed.addField("UUID", "`" + playerData.getUuid().toString() + "`", true); // UUID in code block
                    embed.addField("New Limit", "**" + message + "** alt accounts", true);

                    if (maxAlts == -1) {
                        embed.addField("Note", "This player now has unlimited alt accounts", false);
                    } else {
                        embed.addField("Note", "This player can now have up to " + maxAlts + " alt accounts", false);
                    }

                    event.getHook().editOriginalEmbeds(embed.build()).queue();

                    logger.info("Discord user set alt limit for " + playerData.getPlayerName() + " to " + message);
                } else {
                    event.getHook().editOriginal("\u274c Failed to set alt limit for " + playerData.getPlayerName()).queue();
                }

            } catch (Exception e) {
                logger.error("Error setting alt limit for: " + playerInput, e);
                event.getHook().editOriginal("\u274c Error setting alt limit: " + e.getMessage()).queue();
            }
        });
    }

    /**
     * Clears a custom limit, but reads it first so a player already on the default gets an
     * informational reply instead of a removal.
     */
    private void handleRemoveCommand(SlashCommandInteractionEvent event) {
        String playerInput = event.getOption("player").getAsString();

        event.deferReply().setEphemeral(true).queue();

        // Run database operations asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Get player data
                PlayerData playerData = getPlayerData(playerInput).get();
                if (playerData == null) {
                    event.getHook().editOriginal("\u274c Player not found: " + playerInput).queue();
                    return;
                }

                // Check current alt limit
                int currentLimit = altLimitRepository.getAltLimit(playerData.getUuid()).get();

                // With no custom value stored there is nothing to remove, so removeAltLimit is
                // never called on this path.
                if (currentLimit == -2) {
                    // Player already uses default
                    EmbedBuilder embed = new EmbedBuilder()
                            .setTitle("No Custom Limit Found")
                            .setDescription("**" + playerData.getPlayerName() + "** already uses the default alt limit")
                            .setColor(0xFFA500)
                            .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
                            .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/00000000-0000-4000-8000-000000000000?size=32");

                    embed.addField("Player", "**" + playerData.getPlayerName() + "**", true);
                    embed.addField("UUID", "`" + playerData.getUuid().toString() + "`", true);
                    embed.addField("Current Limit", "**" + (config.getDefaultMaxAlts() == -1 ? "Unlimited" : config.getDefaultMaxAlts()) + "** (Default from config)", true);
                    embed.addField("Note", "This player already uses the default alt limit from configuration", false);

                    event.getHook().editOriginalEmbeds(embed.build()).queue();
                    return;
                }

                // Remove the custom alt limit (sets it to default)
                boolean success = altLimitRepository.removeAltLimit(playerData.getUuid()).get();

                // On success the embed shows the old value, with -1 as Unlimited, next to the
                // config default now in force.
                if (success) {
                    EmbedBuilder embed = new EmbedBuilder()
                            .setTitle("\u2705 Alt Limit Removed")
                            .setDescription("Successfully removed custom alt limit for **" + playerData.getPlayerName() + "**")
                            .setColor(0x00FF00)
                            .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
                            .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/00000000-0000-4000-8000-000000000000?size=32");

                    embed.addField("Player", "**" + playerData.getPlayerName() + "**", true);
                    embed.addField("UUID", "`" + playerData.getUuid().toString() + "`", true);
                    embed.addField("Previous Limit", "**" + (currentLimit == -1 ? "Unlimited" : currentLimit) + "** alt accounts", true);
                    embed.addField("New Limit", "**" + (config.getDefaultMaxAlts() == -1 ? "Unlimited" : config.getDefaultMaxAlts()) + "** (Default from config)", true);

                    if (config.getDefaultMaxAlts() == -1) {
                        embed.addField("Note", "This player now uses the default unlimited alt limit from configuration", false);
                    } else {
                        embed.addField("Note", "This player now uses the default alt limit of " + config.getDefaultMaxAlts() + " from configuration", false);
                    }

                    event.getHook().editOriginalEmbeds(embed.build()).queue();

                    // The log line prints the default as its raw number, so an unlimited default
                    // appears as -1 here.
                    logger.info("Discord user removed custom alt limit for " + playerData.getPlayerName() + " (reverted to default: " + config.getDefaultMaxAlts() + ")");
                } else {
                    event.getHook().editOriginal("\u274c Failed to remove alt limit for " + playerData.getPlayerName()).queue();
                }

            } catch (Exception e) {
                logger.error("Error removing alt limit for: " + playerInput, e);
                event.getHook().editOriginal("\u274c Error removing alt limit: " + e.getMessage()).queue();
            }
        });
    }

    /**
     * Chooses a lookup by the shape of the input: 36 characters containing a dash are parsed as a
     * dashed UUID, exactly 32 characters as an undashed UUID, and anything else is looked up as a
     * player name. It runs through supplyAsync on the common pool and blocks there on the
     * repository future.
     */
    private CompletableFuture<PlayerData> getPlayerData(String input) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Check if input is UUID
                if (input.length() == 36 && input.contains("-")) {
                    java.util.UUID uuid = java.util.UUID.fromString(input);
                    return playerRepository.getPlayerByUuid(uuid).get();
                } else if (input.length() == 32) {
                    // UUID without dashes
                    String uuidWithDashes = input.substring(0, 8) + "-" +
                            input.substring(8, 12) + "-" +
                            input.substring(12, 16) + "-" +
                            input.substring(16, 20) + "-" +
                            input.substring(20, 32);
                    // Dashes are inserted in 8-4-4-4-12 groups, so
                    // 0123456789abcdef0123456789abcdef becomes
                    // 01234567-89ab-cdef-0123-456789abcdef before parsing; any 32-character input
                    // takes this path rather than the name lookup.
                    java.util.UUID uuid = java.util.UUID.fromString(uuidWithDashes);
                    return playerRepository.getPlayerByUuid(uuid).get();
                } else {
                    // Assume it's a player name
                    return playerRepository.getPlayerByName(input).get();
                }
            } catch (Exception e) {
                // Errors are logged and turned into null, so callers answer Player not found
                // instead of showing an error message.
                logger.error("Failed to parse player input: " + input, e);
                return null;
            }
        });
    }
}
