package me.pelvirio.discord.commands;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.managers.MuteManager;
import me.pelvirio.modules.mute.MuteModule;
import me.pelvirio.utils.ZenithLogger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

import org.bukkit.Bukkit;

public class UnmuteSlashCommand extends ListenerAdapter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final MuteManager muteManager;
    private final PlayerRepository playerRepository;
    private final MuteModule muteModule;

    public UnmuteSlashCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.muteManager = plugin.getMuteManager();
        this.playerRepository = plugin.getDatabaseManager().getPlayerRepository();
        this.muteModule = plugin.getMuteModule();
    }

    /**
     * Builds the registration data: a required "player" string and an optional "reason". The name
     * "unmute" has to match the filter in the handler.
     */
    public static SlashCommandData getCommandData() {
        return Commands.slash("unmute", "Unmute a player from the server")
                .addOption(OptionType.STRING, "player", "Player name or UUID", true)
                .addOption(OptionType.STRING, "reason", "Reason for the unmute", false);
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // JDA delivers every slash command to each listener, so names other than "unmute" are
        // dropped here.
        if (!event.getName().equals("unmute")) return;

        // Check permission
        if (!plugin.getDiscordPermissionManager().hasPermission(event, "unmute")) {
            // Nothing has been acknowledged yet, so a denied caller gets a direct ephemeral reply
            // rather than a hook edit.
            event.reply(plugin.getDiscordPermissionManager().getPermissionDeniedMessage("unmute"))
                .setEphemeral(true).queue();
            return;
        }

        // "player" is registered as required and can be read directly. "reason" is optional and
        // falls back to fixed text when omitted.
        String playerInput = event.getOption("player").getAsString();
        String reason = event.getOption("reason") != null ? event.getOption("reason").getAsString() : "No reason provided";

        // Defer reply since we need to check database
        event.deferReply().setEphemeral(true).queue();

        // The deferral above is queued first so Discord sees the interaction acknowledged while
        // the lookup and unmute run off the JDA thread. Every later message replaces that deferred
        // reply through the hook.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Check if mute module is enabled
                if (!muteModule.isEnabled()) {
                    event.getHook().editOriginal("❌ Mute module is disabled!").queue();
                    return;
                }

                // Get player data
                PlayerData playerData = getPlayerData(playerInput).get();
                // Null means either that the repository found no player or that getPlayerData
                // swallowed a parse or lookup exception. Both cases give the same reply.
                if (playerData == null) {
                    event.getHook().editOriginal("❌ Player not found: " + playerInput).queue();
                    return;
                }

                // Check if player is muted
                if (!playerData.isMuted()) {
                    // Only the mute flag is checked. A player who is not muted stops here before
                    // the manager is called.
                    event.getHook().editOriginal("❌ Player **" + playerData.getPlayerName() + "** is not muted!").queue();
                    return;
                }

                // Get staff name from config
                String consoleName = plugin.getConfigManager().getConsoleName();
                // The configured console name is passed as the staff identity and shown in the
                // embed. The Discord caller is recorded only through this JSON string.
                String additionalData = createDiscordAdditionalData(event);

                // Unmute the player with Discord data
                muteManager.unmutePlayerWithDiscordData(
                    playerData.getPlayerName(),
                    null,
                    consoleName,
                    reason,
                    additionalData
                ).thenAccept(success -> {
                    // This callback runs once the manager's future completes, possibly on another
                    // thread. A false result means the manager declined without throwing.
                    if (success) {
                        // Create success embed
                        EmbedBuilder embed = new EmbedBuilder()
                            .setTitle("🔊 Player Unmuted")
                            .setDescription("Successfully unmuted **" + playerData.getPlayerName() + "** from the server")
                            .setColor(0x00FF00) // Green color
                            .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
                            .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/00000000-0000-4000-8000-000000000000?size=32");

                        embed.addField("Player", "**" + playerData.getPlayerName() + "**", true);
                        embed.addField("UUID", "`" + playerData.getUuid().toString() + "`", true);
                        embed.addField("Reason", "**" + reason + "**", false);
                        embed.addField("Staff", "**" + consoleName + "** (Discord)", true);
                        // Discord's <t:seconds:F> markup is shown in each viewer's local time, so
                        // the milliseconds are divided by 1000; 1234567 ms gives 1234.
                        embed.addField("Time", "<t:" + (System.currentTimeMillis() / 1000) + ":F>", true);
                        embed.addField("Note", "Player can now speak in chat again", false);

                        event.getHook().editOriginalEmbeds(embed.build()).queue();
                        
                        logger.info("Discord user unmuted " + playerData.getPlayerName() + " - Reason: " + reason);
                    } else {
                        event.getHook().editOriginal("❌ Failed to unmute **" + playerData.getPlayerName() + "**").queue();
                    }
                }).exceptionally(throwable -> {
                    // Failures inside the unmute future land here, not in the outer catch, because
                    // the try block has already left once the chain was attached. Returning null
                    // ends the chain normally.
                    logger.error("Error unmuting player: " + playerData.getPlayerName(), throwable);
                    event.getHook().editOriginal("❌ Error unmuting player: " + throwable.getMessage()).queue();
                    return null;
                });

            } catch (Exception e) {
                // Covers failures before the unmute starts, such as an interrupted wait on the
                // lookup future or an error reading the module or config.
                logger.error("Error in unmute command for: " + playerInput, e);
                event.getHook().editOriginal("❌ Error processing unmute command: " + e.getMessage()).queue();
            }
        });
    }

    /**
     * Get player data from database
     */
    private CompletableFuture<PlayerData> getPlayerData(String input) {
        // Runs on the common ForkJoin pool and blocks on the repository futures. Every exception
        // is logged and becomes a null result instead of a failed future.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Try to parse as UUID first (with dashes)
                if (input.length() == 36 && input.contains("-")) {
                    UUID uuid = UUID.fromString(input);
                    return playerRepository.getPlayerByUuid(uuid).get();
                }
                
                // Try to parse as UUID without dashes
                if (input.length() == 32) {
                    // Thirty-two characters are cut at 8, 12, 16 and 20 and rejoined with dashes,
                    // so "0123456789abcdef0123456789abcdef" becomes
                    // "01234567-89ab-cdef-0123-456789abcdef". Non-hex input of that length fails
                    // in fromString and yields null.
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
     * Create additional data for Discord unmutes
     */
    private String createDiscordAdditionalData(SlashCommandInteractionEvent event) {
        // If reading the user or building the string throws, a fixed object with only the source
        // and an error marker is returned, so the unmute still goes ahead.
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
            // JDA returns a null avatar id when the user has no custom avatar, so an empty string
            // is written instead. The timestamp is appended unquoted as a millisecond number.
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
        // A null value becomes an empty string. Backslashes are doubled before the other
        // replacements so that the escapes those replacements add stay single; for example, tab
        // becomes \t and a"b becomes a\"b.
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
