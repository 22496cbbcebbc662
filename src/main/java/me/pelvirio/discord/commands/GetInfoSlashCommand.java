/*
 * Answers a Discord slash command that looks up a Minecraft player by name or UUID and replies
 * privately with an embed of their online, ban and mute status, punishment counts and note, and
 * also handles the button that follows it to list the player's history. The command path checks
 * permission, defers the reply, resolves the input to a stored player record asynchronously,
 * builds the embed and then edits the deferred reply. The button path reads the UUID back out of
 * the button id and fills a new deferred reply with history select menus. The "get_history_" id
 * prefix is what ties the two handlers together, and every later message goes through the
 * interaction hook.
 */
package me.pelvirio.discord.commands;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.discord.events.HistoryDropdownHandler;
import me.pelvirio.utils.DatabaseStatsUtils;
import me.pelvirio.utils.ZenithLogger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * As a JDA listener it receives every slash command and button event, so each handler first
 * filters on the command name or the button id prefix.
 */
public class GetInfoSlashCommand extends ListenerAdapter {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final DatabaseStatsUtils databaseStats;
    /**
     * Used only by the button path to load the entries behind the history dropdown.
     */
    private final HistoryRepository historyRepository;

    public GetInfoSlashCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        // Supplies the punishment counts, the given counts and the note shown in the embed, and
        // the total that decides whether the history button appears.
        this.databaseStats = new DatabaseStatsUtils(plugin);
        this.historyRepository = plugin.getDatabaseManager().getHistoryRepository();
    }

    /**
     * The single required "player" option is the one the handler reads without a null check.
     */
    public static SlashCommandData getCommandData() {
        return Commands.slash("getinfo", "Get detailed information about a Minecraft player")
                .addOption(OptionType.STRING, "player", "Player name or UUID", true);
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Every registered listener sees every slash command, so any name other than "getinfo" is
        // left to the other listeners.
        if (!event.getName().equals("getinfo")) return;

        // Permission is checked before deferring so the denial can go out as a direct ephemeral
        // reply; once deferred, only hook edits can answer.
        if (!plugin.getDiscordPermissionManager().hasPermission(event, "getinfo")) {
            event.reply(plugin.getDiscordPermissionManager().getPermissionDeniedMessage("getinfo"))
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // Deferring acknowledges the interaction before the slow lookups start; from here on all
        // output is an edit of this deferred message.
        event.deferReply().setEphemeral(true).queue();
        String playerInput = event.getOption("player").getAsString();

        // A null player covers both an unknown name and a failed lookup, since getPlayerDataAsync
        // turns both into a completed null; the async stage keeps the blocking joins inside
        // createPlayerInfoEmbed off the lookup's completing thread.
        getPlayerDataAsync(playerInput).thenAcceptAsync(playerData -> {
            if (playerData == null) {
                event.getHook().editOriginal("❌ Player not found: " + playerInput).queue();
                return;
            }

            // The embed is built once, before the count check, so all three outcomes (button, no
            // button, count failure) send the same embed.
            EmbedBuilder embed = createPlayerInfoEmbed(playerData);

            // The history button is only offered for players with fewer than 50 punishments
            databaseStats.getTotalPunishments(playerData.getUuid()).thenAccept(totalPunishments -> {
                // For example a total of 49 shows the button and a total of 50 sends the embed
                // alone.
                if (totalPunishments < 50) {
                    // The id is the prefix plus the 36-character UUID, 48 characters in all, and
                    // onButtonInteraction strips the prefix to recover the UUID.
                    Button historyButton = 
                        Button.primary("get_history_" + playerData.getUuid().toString(), "📜 Get History");
                    
                    event.getHook().editOriginalEmbeds(embed.build())
                        .setComponents(ActionRow.of(historyButton))
                        .queue();
                } else {
                    event.getHook().editOriginalEmbeds(embed.build()).queue();
                }
            }).exceptionally(throwable -> {
                logger.warning("Error checking total punishments for button display: " + throwable.getMessage());
                event.getHook().editOriginalEmbeds(embed.build()).queue();
                return null;
            });
        }).exceptionally(throwable -> {
            logger.error("Error getting player info for: " + playerInput, throwable);
            event.getHook().editOriginal("❌ Error getting player information: " + throwable.getMessage()).queue();
            return null;
        });
    }

    /**
     * Same resolution as getPlayerDataAsync, but it waits on the repository future and turns any
     * exception, including a failed wait, into null.
     */
    private PlayerData getPlayerData(String input) {
        try {
            UUID uuid;
            try {
                uuid = UUID.fromString(input);
            } catch (IllegalArgumentException e) {
                // Not a UUID, treat the input as a player name
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(input);
                // getOfflinePlayer by name returns an object even for names the server has never
                // seen, so this check is what rejects unknown names.
                if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
                    return null;
                }
                uuid = offlinePlayer.getUniqueId();
            }

            CompletableFuture<PlayerData> future = plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(uuid);
            return future.get();
        } catch (Exception e) {
            logger.error("Error getting player data for: " + input, e);
            return null;
        }
    }

    /**
     * A string that parses as a UUID is looked up directly; anything else goes through the
     * server's record of known players, and unknown names or thrown exceptions give an already
     * completed null.
     */
    private CompletableFuture<PlayerData> getPlayerDataAsync(String input) {
        try {
            UUID uuid;
            try {
                uuid = UUID.fromString(input);
            } catch (IllegalArgumentException e) {
                // Not a UUID, treat the input as a player name
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(input);
                if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
                    return CompletableFuture.completedFuture(null);
                }
                uuid = offlinePlayer.getUniqueId();
            }

            return plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(uuid);
        } catch (Exception e) {
            logger.error("Error getting player data for: " + input, e);
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Blocks on each statistics future in turn and always returns an embed: on any exception it
     * logs and returns a red error embed whose description carries the exception message.
     */
    private EmbedBuilder createPlayerInfoEmbed(PlayerData playerData) {
        try {
            String playerName = playerData.getPlayerName();
            String uuidString = playerData.getUuid().toString();
            String crafatarUuid = uuidString;

            Player onlinePlayer = Bukkit.getPlayer(playerData.getUuid());
            boolean isOnline = onlinePlayer != null;
            // This plug-in's bans are kept in the player's row, not in the server's ban list
            boolean isBanned = playerData.isBanned() || playerData.isIpBanned();

            // The double bars are Discord spoiler markup, so the IP stays hidden until the viewer
            // clicks it.
            String ipAddress = playerData.getLatestIp() != null ? "||" + playerData.getLatestIp() + "||" : "||Unknown||";

            String firstJoinTimestamp = "";
            // The stored value is divided by 1000 because Discord timestamp markup takes seconds:
            // 1700000000000 becomes "<t:1700000000:F>", which Discord shows as a full date and
            // time in the viewer's zone; zero or less shows "Unknown".
            if (playerData.getFirstSeen() > 0) {
                long firstJoinSeconds = playerData.getFirstSeen() / 1000;
                firstJoinTimestamp = "<t:" + firstJoinSeconds + ":F>";
            } else {
                firstJoinTimestamp = "Unknown";
            }

            String lastSeenTimestamp = "";
            if (playerData.getLastSeen() > 0) {
                long lastSeenSeconds = playerData.getLastSeen() / 1000;
                lastSeenTimestamp = "<t:" + lastSeenSeconds + ":F>";
            } else {
                lastSeenTimestamp = "Unknown";
            }

            // Each join waits for its query before the next one starts, so the nine lookups in
            // this method run one after another on the calling thread.
            int totalWarns = databaseStats.getTotalWarns(playerData.getUuid()).join();
            int totalMutes = databaseStats.getTotalMutes(playerData.getUuid()).join();
            int totalBans = databaseStats.getTotalBans(playerData.getUuid()).join();
            int totalKicks = databaseStats.getTotalKicks(playerData.getUuid()).join();

            int warnsGiven = databaseStats.getWarnsGiven(playerData.getUuid()).join();
            int mutesGiven = databaseStats.getMutesGiven(playerData.getUuid()).join();
            int bansGiven = databaseStats.getBansGiven(playerData.getUuid()).join();
            int kicksGiven = databaseStats.getKicksGiven(playerData.getUuid()).join();

            // A null or non-positive case number is shown as "None".
            String activeCaseId = playerData.getActiveCase() != null && playerData.getActiveCase() > 0 ? String.valueOf(playerData.getActiveCase()) : "None";

            String playerNote = databaseStats.getPlayerNote(playerData.getUuid()).join();

            // Green marks an online player and red an offline one; the thumbnail and footer images
            // are built from the player's UUID.
            EmbedBuilder embedBuilder = new EmbedBuilder()
                    .setTitle("🔍 Player Information")
                    .setColor(isOnline ? 0x00FF00 : 0xFF0000)
                    .setThumbnail("https://render.crafty.gg/2d/head/" + crafatarUuid + "?size=128")
                    .addField("Player", playerName, true)
                    .addField("UUID", "`" + uuidString + "`", true)
                    .addField("Status", isOnline ? "🟢 Online" : "🔴 Offline", true)
                    .addField("Ban Status", isBanned ? "🔴 Banned" : "🟢 Not Banned", true)
                    .addField("Mute Status", playerData.isMuted() ? "🔴 Muted" : "🟢 Not Muted", true)
                    .addField("⚠️ Active Case ID", activeCaseId, true)
                    .addField("IP Address", ipAddress, true)
                    .addField("📅 First Join", firstJoinTimestamp, true)
                    .addField("📅 Last Seen", lastSeenTimestamp, true)
                    .addField("Total Warns", String.valueOf(totalWarns), true)
                    .addField("Total Mutes", String.valueOf(totalMutes), true)
                    .addField("Total Bans", String.valueOf(totalBans), true)
                    .addField("Total Kicks", String.valueOf(totalKicks), true);

            // The four given counts are added together or not at all: counts of 0, 0, 1, 0 still
            // show all four fields.
            if (warnsGiven > 0 || mutesGiven > 0 || bansGiven > 0 || kicksGiven > 0) {
                embedBuilder.addField("Warns Given", String.valueOf(warnsGiven), true)
                        .addField("Mutes Given", String.valueOf(mutesGiven), true)
                        .addField("Bans Given", String.valueOf(bansGiven), true)
                        .addField("Kicks Given", String.valueOf(kicksGiven), true);
            }

            if (playerNote != null && !playerNote.isEmpty()) {
                // Discord caps a field value at 1024 characters: 1021 kept plus "..." gives 1024.
                embedBuilder.addField("Note", playerNote.length() > 1024 ? playerNote.substring(0, 1021) + "..." : playerNote, false);
            }

            embedBuilder.setFooter("Zenith-Mod on Modrinth", "https://render.crafty.gg/2d/head/" + crafatarUuid + "?size=32")
                    .setTimestamp(Instant.now());

            return embedBuilder;
        } catch (Exception e) {
            logger.error("Error creating player info embed", e);
            EmbedBuilder errorEmbed = new EmbedBuilder();
            errorEmbed.setTitle("❌ Error");
            errorEmbed.setDescription("Failed to get player information: " + e.getMessage());
            errorEmbed.setColor(0xFF0000);
            return errorEmbed;
        }
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // Buttons without this prefix belong to other listeners.
        if (!event.getComponentId().startsWith("get_history_")) {
            return;
        }

        String uuidString = event.getComponentId().substring("get_history_".length());
        // UUID.fromString throws on a malformed suffix, and it runs before deferReply, so in that
        // case no reply is sent.
        UUID playerUuid = UUID.fromString(uuidString);

        event.deferReply().setEphemeral(true).queue();

        // An empty history and an empty set of menus get different messages, so either case can be
        // told apart in the reply.
        historyRepository.getPlayerHistory(playerUuid).thenAccept(history -> {
            if (history.isEmpty()) {
                logger.warning("No history entries found for player: " + playerUuid);
                event.getHook().editOriginal("📜 **No history found for this player!**").queue();
                return;
            }

            // Building the menus is asynchronous too, so it needs its own error handler; the outer
            // one only covers the repository future and this lambda.
            HistoryDropdownHandler.createHistorySelectMenus(history, playerUuid)
                .thenAccept(actionRows -> {
                    if (actionRows.isEmpty()) {
                        event.getHook().editOriginal("📜 **No history entries available!**").queue();
                        return;
                    }
                    
                    event.getHook().editOriginal("📜 **Select a history entry to view details:**")
                        .setComponents(actionRows).queue();
                }).exceptionally(throwable -> {
                    logger.error("Error building history dropdown: " + throwable.getMessage(), throwable);
                    event.getHook().editOriginal("❌ **Error loading history!**").queue();
                    return null;
                });
        }).exceptionally(throwable -> {
            logger.error("Error getting history for dropdown: " + throwable.getMessage(), throwable);
            event.getHook().editOriginal("❌ **Error loading history!**").queue();
            return null;
        });

        // Runs right after the async work is started, not after the reply has been edited.
        logger.debug("History button clicked for player: " + uuidString);
    }
}
