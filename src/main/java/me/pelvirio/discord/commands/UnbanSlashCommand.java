/*
 * Handles the Discord /unmute slash command. It checks the caller's permission and privately
 * acknowledges the interaction. Then, on a Bukkit async thread, it resolves the "player" option to
 * stored player data and asks the mute manager to lift the mute. The caller's Discord identity is
 * packed into a JSON string that is passed along with the unmute. Each result (module disabled,
 * not found, not muted, success embed, failure or error) is written by editing the one deferred
 * ephemeral reply, so the defer must happen before any hook edit.
 */
package me.pelvirio.discord.commands;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.managers.BanManager;
import me.pelvirio.modules.ban.BanModule;
import me.pelvirio.utils.ZenithLogger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

import org.bukkit.Bukkit;

public class UnbanSlashCommand extends ListenerAdapter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final BanManager banManager;
    private final PlayerRepository playerRepository;
    private final BanModule banModule;

    public UnbanSlashCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.banManager = plugin.getBanManager();
        this.playerRepository = plugin.getDatabaseManager().getPlayerRepository();
        this.banModule = plugin.getBanModule();
    }

    /**
     * Describes the command for registration: a required "player" string and an optional "reason".
     * The name "unban" must match the check in the handler.
     */
    public static SlashCommandData getCommandData() {
        return Commands.slash("unban", "Unban a player from the server")
                .addOption(OptionType.STRING, "player", "Player name or UUID", true)
                .addOption(OptionType.STRING, "reason", "Reason for the unban", false);
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Every slash command reaches this listener, so anything other than "unban" is ignored.
        if (!event.getName().equals("unban")) return;

        // Check permission
        if (!plugin.getDiscordPermissionManager().hasPermission(event, "unban")) {
            // The denial uses a direct ephemeral reply, not the hook, because the interaction has
            // not been acknowledged yet.
            event.reply(plugin.getDiscordPermissionManager().getPermissionDeniedMessage("unban"))
                .setEphemeral(true).queue();
            return;
        }

        // "player" is declared required, so the option is present. "reason" may be absent and then
        // falls back to a fixed text.
        String playerInput = event.getOption("player").getAsString();
        String reason = event.getOption("reason") != null ? event.getOption("reason").getAsString() : "No reason provided";

        // Defer reply since we need to check database
        event.deferReply().setEphemeral(true).queue();

        // The deferral is queued before leaving the JDA thread, so the interaction is acknowledged
        // while the lookup and unban run. Later messages replace the deferred reply through the
        // hook.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Check if ban module is enabled
                if (!banModule.isEnabled()) {
                    event.getHook().editOriginal("❌ Ban module is disabled!").queue();
                    return;
                }

                // Get player data
                PlayerData playerData = getPlayerData(playerInput).get();
                // A null result covers both an unknown player and input that failed as a UUID,
                // because getPlayerData logs the exception and returns null.
                if (playerData == null) {
                    event.getHook().editOriginal("❌ Player not found: " + playerInput).queue();
                    return;
                }

                // Check if player is banned
                if (!playerData.isBanned() && !playerData.isIpBanned()) {
                    // The command goes on when either the regular or the IP ban flag is set. It
                    // stops here only when both are clear.
                    event.getHook().editOriginal("❌ Player **" + playerData.getPlayerName() + "** is not banned!").queue();
                    return;
                }

                // Get staff name from config
                String consoleName = plugin.getConfigManager().getConsoleName();
                // The caller's Discord details go to the ban manager as this JSON string. The
                // configured console name is what the embed shows as staff.
                String additionalData = createDiscordAdditionalData(event);

                // Unban the player with Discord data
                banManager.unbanPlayerWithDiscordData(
                    playerData.getPlayerName(),
                    null,
                    consoleName,
                    reason,
                    additionalData
                ).thenAccept(success -> {
                    // This runs when the ban manager's future completes, possibly on another
                    // thread. False means the manager reported no unban without throwing.
                    if (success) {
                        // Create success embed
                        EmbedBuilder embed = new EmbedBuilder()
                            .setTitle("✅ Player Unbanned")
                            .setDescription("Successfully unbanned **" + playerData.getPlayerName() + "** from the server")
                            .setColor(0x00FF00) // Green color
                            .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
                            .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/00000000-0000-4000-8000-000000000000?size=32");

                        embed.addField("Player", "**" + playerData.getPlayerName() + "**", true);
                        embed.addField("UUID", "`" + playerData.getUuid().toString() + "`", true);
                        embed.addField("Reason", "**" + reason + "**", false);
                        embed.addField("Staff", "**" + consoleName + "** (Discord)", true);
                        // Discord's <t:seconds:F> markup renders in each viewer's local time, so
                        // milliseconds are divided by 1000; for example, 1234567 ms becomes 1234
                        // s.
                        embed.addField("Time", "<t:" + (System.currentTimeMillis() / 1000) + ":F>", true);
                        embed.addField("Note", "Player can now join the server again", false);

                        event.getHook().editOriginalEmbeds(embed.build()).queue();
                        
                        logger.info("Discord user unbanned " + playerData.getPlayerName() + " - Reason: " + reason);
                    } else {
                        event.getHook().editOriginal("❌ Failed to unban **" + playerData.getPlayerName() + "**").queue();
                    }
                }).exceptionally(throwable -> {
                    // Exceptions raised inside the unban future arrive here rather than in the
                    // outer catch, which has already exited once the chain was set up. Returning
                    // null completes the chain.
                    logger.error("Error unbanning player: " + playerData.getPlayerName(), throwable);
                    event.getHook().editOriginal("❌ Error unbanning player: " + throwable.getMessage()).queue();
                    return null;
                });

            } catch (Exception e) {
                // Catches failures before the unban starts, such as an interrupted wait on the
                // lookup future or an error from the module or config.
                logger.error("Error in unban command for: " + playerInput, e);
                event.getHook().editOriginal("❌ Error processing unban command: " + e.getMessage()).queue();
            }
        });
    }

    /**
     * Get player data from database
     */
    private CompletableFuture<PlayerData> getPlayerData(String input) {
        // Runs on the common ForkJoin pool and blocks on the repository futures. Any parse or
        // lookup exception is logged and turned into null rather than a failed future.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Try to parse as UUID first (with dashes)
                if (input.length() == 36 && input.contains("-")) {
                    UUID uuid = UUID.fromString(input);
                    return playerRepository.getPlayerByUuid(uuid).get();
                }
                
                // Try to parse as UUID without dashes
                if (input.length() == 32) {
                    // A 32-character input is split 8-4-4-4-12 and rejoined with dashes, so
                    // "0123456789abcdef0123456789abcdef" becomes
                    // "01234567-89ab-cdef-0123-456789abcdef". Input of that length that is not hex
                    // fails in fromString and yields null.
                    String uuidWithDashes = input.substring(0, 8) + "-" + 
                                          input.substring(8, 12) + "-" + 
                                          input.substring(12, 16) + "-" + 
                                          input.substring(16, 20) + "-" + 
                                          input.substring(20, 32);
                    UUID uuid = UUID.fromString(uuidWithDashes);
                    return playerRepository.getPlayerByUuid(uuid).get();
                }
                
                // Otherwise treat as player name
                return playerRepository.getPlayerByName(input).get();
                
            } catch (Exception e) {
                logger.error("Failed to parse player input: " + input, e);
                return null;
            }
        });
    }

    /**
     * Create additional data for Discord unbans
     */
    private String createDiscordAdditionalData(SlashCommandInteractionEvent event) {
        // Any exception while reading the user or building the string returns a fixed fallback
        // object with an error marker, so the unban still proceeds with some source data.
        try {
            // Get Discord user information
            String discordUserId = event.getUser().getId();
            String discordUsername = event.getUser().getName();
            String discordDisplayName = event.getUser().getEffectiveName();
            String discordAvatar = event.getUser().getAvatarId();
            long timestamp = System.currentTimeMillis();
            
            // Create JSON string with Discord information
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"source\":\"discord\",");
            json.append("\"discord_user_id\":\"").append(escapeJson(discordUserId)).append("\",");
            json.append("\"discord_username\":\"").append(escapeJson(discordUsername)).append("\",");
            json.append("\"discord_display_name\":\"").append(escapeJson(discordDisplayName)).append("\",");
            // The avatar id is null when the user has no custom avatar, so an empty string is
            // written. The timestamp is left unquoted as a JSON number in milliseconds.
            json.append("\"discord_avatar\":\"").append(escapeJson(discordAvatar != null ? discordAvatar : "")).append("\",");
            json.append("\"timestamp\":").append(timestamp);
            json.append("}");
            
            return json.toString();
        } catch (Exception e) {
            logger.error("Failed to create Discord additional data", e);
            return "{\"source\":\"discord\",\"error\":\"failed_to_create_data\"}";
        }
    }

    /**
     * Escape JSON string values to prevent injection
     */
    private String escapeJson(String value) {
        // Null becomes an empty string. Backslashes are doubled first so the backslashes added by
        // the later replacements are not doubled again; for example, a"b becomes a\"b and a
        // newline becomes \n.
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
