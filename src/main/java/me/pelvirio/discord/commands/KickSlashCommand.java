/*
 * Handles the Discord "kick" slash command: it checks permission, defers an ephemeral reply, then
 * on a Bukkit async task resolves the player and checks that the kick module is enabled, the
 * target is online and lacks the bypass permission. The kick goes through the kick manager under
 * the configured console name, along with a small JSON string describing the Discord user who
 * issued it. A positive case id yields a confirmation embed; every other outcome edits the
 * deferred reply with an error message.
 */
package me.pelvirio.discord.commands;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.managers.PlayerKickManager;
import me.pelvirio.modules.kick.KickModule;
import me.pelvirio.utils.ZenithLogger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class KickSlashCommand extends ListenerAdapter {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final PlayerKickManager kickManager;
    private final PlayerRepository playerRepository;
    private final KickModule kickModule;

    public KickSlashCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.kickManager = plugin.getKickManager();
        this.playerRepository = plugin.getDatabaseManager().getPlayerRepository();
        this.kickModule = plugin.getKickModule();
    }

    /**
     * The reason option is optional; the handler fills in a default when it is absent.
     */
    public static SlashCommandData getCommandData() {
        return Commands.slash("kick", "Kick a player from the server")
                      .addOption(OptionType.STRING, "player", "Player name or UUID", true)
                      .addOption(OptionType.STRING, "reason", "Reason for the kick", false);
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        if (!event.getName().equals("kick")) return;

        if (!plugin.getDiscordPermissionManager().hasPermission(event, "kick")) {
            event.reply(plugin.getDiscordPermissionManager().getPermissionDeniedMessage("kick")).setEphemeral(true).queue();
            return;
        }

        String playerInput = event.getOption("player").getAsString();
        // getOption returns null for an omitted optional option, which is why it is checked before
        // being read.
        String reason = event.getOption("reason") != null ? 
                       event.getOption("reason").getAsString() : 
                       "No reason provided";

        // Deferred before the async task starts, so every result, including a disabled module, is
        // sent as a hook edit.
        event.deferReply().setEphemeral(true).queue();

        // Runs off the server's main thread because the player lookup below blocks with get().
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                if (!kickModule.isEnabled()) {
                    event.getHook().editOriginal("❌ Kick module is disabled!").queue();
                    return;
                }
                
                // Waits for the lookup; null means no stored player matched or the input could not
                // be parsed.
                PlayerData playerData = getPlayerData(playerInput).get();
                if (playerData == null) {
                    event.getHook().editOriginal("❌ Player not found: " + playerInput).queue();
                    return;
                }

                // Bukkit.getPlayer returns null for offline players, so only players currently on
                // the server can be kicked.
                Player targetPlayer = Bukkit.getPlayer(playerData.getUuid());
                if (targetPlayer == null) {
                    event.getHook().editOriginal("❌ Player **" + playerData.getPlayerName() + "** is not online!").queue();
                    return;
                }

                if (targetPlayer.hasPermission("zenith.kick.bypass")) {
                    event.getHook().editOriginal("❌ Cannot kick **" + playerData.getPlayerName() + "** - they have kick bypass permission!").queue();
                    return;
                }

                String additionalData = createDiscordAdditionalData(event);
                String consoleName = plugin.getConfigManager().getConsoleName();
                // The kicker argument is null and the staff name is the configured console name,
                // which the embed shows with "(Discord)" appended.
                kickManager.kickPlayerWithCaseId(targetPlayer, null, consoleName, reason, additionalData).thenAccept(caseId -> {
                    // Only a positive case id counts as a successful kick; zero or less gets the
                    // failure message.
                    if (caseId > 0) {
                        net.dv8tion.jda.api.EmbedBuilder embed = new net.dv8tion.jda.api.EmbedBuilder()
                                .setTitle("✅ Player Kicked")
                                .setDescription("Successfully kicked **" + playerData.getPlayerName() + "** from the server")
                                .setColor(0xFF6B35)
                                .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
                                .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/f78a4d8d-d51b-4b39-98a3-230f2de0c670?size=32");

                        embed.addField("Player", "**" + playerData.getPlayerName() + "**", true)
                             .addField("UUID", "`" + playerData.getUuid().toString() + "`", true)
                             .addField("Case ID", "**#" + caseId + "**", true)
                             .addField("Reason", "**" + reason + "**", false)
                             .addField("Staff", "**" + consoleName + "** (Discord)", true)
                             .addField("Time", "<t:" + System.currentTimeMillis() / 1000 + ":F>", true)
                             .addField("Note", "Player has been disconnected from the server", false);

                        event.getHook().editOriginalEmbeds(embed.build()).queue();
                        logger.info("Discord user kicked " + playerData.getPlayerName() + " (Case #" + caseId + ") - Reason: " + reason);
                    } else {
                        event.getHook().editOriginal("❌ Failed to kick **" + playerData.getPlayerName() + "**").queue();
                    }
                }).exceptionally(throwable -> {
                    logger.error("Error kicking player: " + playerData.getPlayerName(), throwable);
                    event.getHook().editOriginal("❌ Error kicking player: " + throwable.getMessage()).queue();
                    return null;
                });

            } catch (Exception e) {
                logger.error("Error in kick command for: " + playerInput, e);
                event.getHook().editOriginal("❌ Error processing kick command: " + e.getMessage()).queue();
            }
        });
    }

    /**
     * Resolves input by shape: 36 characters with a dash is a dashed UUID, 32 characters is an
     * undashed UUID, and any other length is looked up as a name; any exception becomes null.
     */
    private CompletableFuture<PlayerData> getPlayerData(String input) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (input.length() == 36 && input.contains("-")) {
                    UUID uuid = UUID.fromString(input);
                    return playerRepository.getPlayerByUuid(uuid).get();
                }

                // 32 characters: a UUID written without dashes
                if (input.length() == 32) {
                    // Dashes go in at offsets 8, 12, 16 and 20, so
                    // "0123456789abcdef0123456789abcdef" becomes
                    // "01234567-89ab-cdef-0123-456789abcdef"; non-hex input makes fromString
                    // throw, and that throw ends as null.
                    String uuidWithDashes = input.substring(0, 8) + "-" + 
                                          input.substring(8, 12) + "-" + 
                                          input.substring(12, 16) + "-" + 
                                          input.substring(16, 20) + "-" + 
                                          input.substring(20, 32);
                    UUID uuid = UUID.fromString(uuidWithDashes);
                    return playerRepository.getPlayerByUuid(uuid).get();
                }

                return playerRepository.getPlayerByName(input).get();
                
            } catch (Exception e) {
                logger.error("Failed to parse player input: " + input, e);
                return null;
            }
        });
    }

    /**
     * Builds the JSON by hand, escaping each string field; the timestamp is the time this string
     * was built, in milliseconds.
     */
    private String createDiscordAdditionalData(SlashCommandInteractionEvent event) {
        try {
            String discordUserId = event.getUser().getId();
            String discordUsername = event.getUser().getName();
            String discordDisplayName = event.getUser().getEffectiveName();
            String discordAvatar = event.getUser().getAvatarId();
            long timestamp = System.currentTimeMillis();
            
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"source\":\"discord\",");
            json.append("\"discord_user_id\":\"").append(escapeJson(discordUserId)).append("\",");
            json.append("\"discord_username\":\"").append(escapeJson(discordUsername)).append("\",");
            json.append("\"discord_display_name\":\"").append(escapeJson(discordDisplayName)).append("\",");
            // A user without a custom avatar has a null avatar id, stored as an empty string.
            json.append("\"discord_avatar\":\"").append(escapeJson(discordAvatar != null ? discordAvatar : "")).append("\",");
            json.append("\"timestamp\":").append(timestamp);
            json.append("}");

            return json.toString();
        } catch (Exception e) {
            logger.error("Failed to create Discord additional data", e);
            // Fallback keeps the "source" field so the data still marks the kick as coming from
            // Discord.
            return "{\"source\":\"discord\",\"error\":\"failed_to_create_data\"}";
        }
    }

    /**
     * Backslashes are replaced first so the backslashes added by the later replacements are not
     * doubled; for example a"b becomes a\"b, and null becomes an empty string.
     */
    private String escapeJson(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\")
                   .replace("\"", "\\\"")
                   .replace("\b", "\\b")
                   .replace("\f", "\\f")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t");
    }
}
