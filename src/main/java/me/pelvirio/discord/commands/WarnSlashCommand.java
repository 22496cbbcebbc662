/*
 * Handles the Discord warn slash command by building its definition, checking the caller's
 * permission, then resolving the target player off the server thread and applying a configured
 * warning template through the warn manager. The deferred, ephemeral reply is later edited with a
 * result embed or an error text, so every message after the defer goes through the interaction
 * hook. After a successful warning, a delayed task counts the player's warnings for that template
 * and matches them against the escalation levels in the warn module config, adding any reached
 * action to the embed. Details of the Discord caller travel with the warning as a hand-built JSON
 * string.
 */
package me.pelvirio.discord.commands;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.models.WarnData;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.managers.WarnManager;
import me.pelvirio.managers.WarnTemplateManager;
import me.pelvirio.modules.warn.WarnModule;
import me.pelvirio.utils.ZenithLogger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.OptionData;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Registered as a JDA listener; the managers and repository it uses are taken from the plugin
 * once, at construction.
 */
public class WarnSlashCommand extends ListenerAdapter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    
    private final WarnManager warnManager;
    private final WarnTemplateManager templateManager;
    private final PlayerRepository playerRepository;
    private final WarnModule warnModule;

    /**
     * The plugin's managers, database manager and warn module must already exist when this runs,
     * because each field keeps the reference it reads here.
     */
    public WarnSlashCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.warnManager = plugin.getWarnManager();
        this.templateManager = plugin.getWarnTemplateManager();
        this.playerRepository = plugin.getDatabaseManager().getPlayerRepository();
        this.warnModule = plugin.getWarnModule();
    }
    
    /**
     * Template is a free-text option in this variant; the handler checks it with templateExists at
     * run time.
     */
    public static SlashCommandData getCommandData() {
        return Commands.slash("warn", "Warn a player using a template")
                .addOption(OptionType.STRING, "template", "Warning template name", true)
                .addOption(OptionType.STRING, "player", "Player name or UUID", true);
    }
    
    /**
     * Same command shape, but the template option offers the currently loaded template names as
     * fixed choices.
     */
    public static SlashCommandData getCommandData(ZenithMod plugin) {
        SlashCommandData command = Commands.slash("warn", "Warn a player using a template");
        OptionData templateOption = new OptionData(OptionType.STRING, "template", "Warning template name", true);
        
        // Add template choices from the template manager
        try {
            WarnTemplateManager templateManager = plugin.getWarnTemplateManager();
            List<String> templateNames = templateManager.getTemplateNames();
            
            for (String templateName : templateNames) {
                // Choice label and value are the same string, so the handler receives the template
                // name itself.
                templateOption.addChoice(templateName, templateName);
            }
            
            plugin.getZenithLogger().info("Added " + templateNames.size() + " warn template choices to Discord command");
        } catch (Exception e) {
            // A failure here only loses the choices; the option is still added below, so the
            // command can be registered without them.
            plugin.getZenithLogger().warning("Failed to load warn templates for Discord command choices: " + e.getMessage());
        }
        
        // Template is added before player, matching the option order of the plain variant.
        command.addOptions(templateOption)
                .addOption(OptionType.STRING, "player", "Player name or UUID", true);
        
        return command;
    }
    
    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // ListenerAdapter gets every slash interaction, so anything other than warn is ignored
        // here.
        if (!event.getName().equals("warn")) return;
        
        // Permission is checked before deferring, so a denial is sent as an immediate ephemeral
        // reply rather than an edit.
        if (!plugin.getDiscordPermissionManager().hasPermission(event, "warn")) {
            event.reply(plugin.getDiscordPermissionManager().getPermissionDeniedMessage("warn"))
                    .setEphemeral(true)
                    .queue();
            return;
        }
        
        // Both options are registered as required, so getOption is expected to return a value
        // here.
        String templateName = event.getOption("template").getAsString();
        String playerInput = event.getOption("player").getAsString();
        
        // Deferring acknowledges the interaction inside Discord's short response window; the
        // ephemeral flag carries over to every later editOriginal.
        event.deferReply().setEphemeral(true).queue();
        
        // Handle the warning asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // This check comes after the defer, so even a disabled module is reported through
                // the hook.
                if (!warnModule.isEnabled()) {
                    event.getHook().editOriginal("❌ Warn module is disabled!").queue();
                    return;
                }
                
                // Check if template exists
                if (!templateManager.templateExists(templateName)) {
                    event.getHook().editOriginal("❌ Template **" + templateName + "** not found!").queue();
                    return;
                }
                
                // Get player data
                CompletableFuture<PlayerData> playerFuture = getPlayerData(playerInput);
                // Blocks this worker until the lookup ends; getPlayerData turns parse and lookup
                // failures into null, so they show as player not found.
                PlayerData playerData = playerFuture.get();
                
                if (playerData == null) {
                    event.getHook().editOriginal("❌ Player not found: " + playerInput).queue();
                    return;
                }
                
                // Check if player is online
                Player onlinePlayer = Bukkit.getPlayer(playerData.getUuid());
                if (onlinePlayer == null) {
                    event.getHook().editOriginal("❌ Player **" + playerData.getPlayerName() + "** is not online!").queue();
                    return;
                }
                
                // Get template info
                String reason = templateManager.getTemplateReason(templateName);
                String description = templateManager.getTemplate(templateName).getDescription();
                
                // Create Discord-specific additional data
                String additionalData = createDiscordAdditionalData(templateName, event);
                
                // Get custom console name from config
                String consoleName = plugin.getConfigManager().getConsoleName();
                
                // Warn the player
                CompletableFuture<Boolean> warnFuture = warnManager.warnPlayerWithTemplate(
                    playerData.getPlayerName(), templateName, consoleName, additionalData);
                
                warnFuture.thenAccept(success -> {
                    if (success) {
                        // Wait a bit, then check for escalation
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            // Check if escalation was triggered by checking warn count
                            CompletableFuture<String> escalationFuture = checkEscalationInfo(
                                playerData.getPlayerName(), templateName);
                        
                        escalationFuture.thenAccept(escalationInfo -> {
                            EmbedBuilder embed = new EmbedBuilder()
                                    .setTitle("⚠️ Player Warned")
                                    .setDescription("Successfully warned **" + playerData.getPlayerName() + 
                                                  "** with template **" + templateName + "**")
                                    .setColor(0xFFFF00) // Yellow for warning
                                    .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
                                    .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/f78a4d8d-d51b-4b39-98a3-230f2de0c670?size=32");
                            
                            embed.addField("Player", "**" + playerData.getPlayerName() + "**", true);
                            embed.addField("UUID", "`" + playerData.getUuid().toString() + "`", true);
                            embed.addField("Template", "**" + templateName + "**", true);
                            embed.addField("Reason", "**" + reason + "**", false);
                            if (description != null && !description.isEmpty()) {
                                embed.addField("Description", "**" + description + "**", false);
                            }
                            embed.addField("Staff", "**" + consoleName + "** (Discord)", true);
                            // Discord renders this markup as a full local date and time from epoch
                            // seconds, for example 12345 ms becomes 12.
                            embed.addField("Time", "<t:" + (System.currentTimeMillis() / 1000) + ":F>", true);
                            
                            // Add escalation info if triggered
                            if (escalationInfo != null && !escalationInfo.isEmpty()) {
                                embed.addField("🚨 Auto Action Triggered", escalationInfo, false);
                                embed.setColor(0xFF6B35); // Orange-red for escalation
                            } else {
                                embed.addField("Note", "Warning has been logged and player has been notified", false);
                            }
                            
                            event.getHook().editOriginalEmbeds(embed.build()).queue();
                            logger.info("Discord user warned " + playerData.getPlayerName() + " with template " + templateName + " - Reason: " + reason);
                        }).exceptionally(throwable -> {
                            logger.warning("Error checking escalation info: " + throwable.getMessage());
                            
                            // Send basic success message without escalation info
                            EmbedBuilder embed = createBasicWarnEmbed(playerData, templateName, reason, description);
                            event.getHook().editOriginalEmbeds(embed.build()).queue();
                            return null;
                        });
                        }, 10L); // 10 ticks (500ms)
                    } else {
                        event.getHook().editOriginal("❌ Failed to warn **" + playerData.getPlayerName() + "**").queue();
                    }
                }).exceptionally(throwable -> {
                    logger.error("Error warning player: " + playerData.getPlayerName(), throwable);
                    event.getHook().editOriginal("❌ Error warning player: " + throwable.getMessage()).queue();
                    return null;
                });
                
            } catch (Exception e) {
                // Also catches ExecutionException and InterruptedException from the blocking get
                // on the player lookup.
                logger.error("Error in warn command for: " + playerInput, e);
                event.getHook().editOriginal("❌ Error processing warn command: " + e.getMessage()).queue();
            }
        });
    }
    
    /**
     * Check escalation info for a warned player
     */
    private CompletableFuture<String> checkEscalationInfo(String playerName, String templateName) {
        // supplyAsync without an executor runs on the common ForkJoinPool, so the sleep and
        // blocking reads occupy a pool thread, not the server thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Small delay before reading the warnings
                Thread.sleep(200); // 200ms delay
                
                // Get current warn count for this template and player
                UUID playerUuid = getPlayerUuid(playerName);
                List<WarnData> templateWarnings = plugin.getDatabaseManager().getWarnRepository()
                    .getWarningsByPlayerAndTemplate(playerUuid, templateName).get();
                // Counts every stored warning of this player under this template, including the
                // one just given once it is stored.
                int warningCount = templateWarnings.size();
                
                // Load warn configuration to check escalation
                FileConfiguration config = 
                    plugin.getConfigManager().loadModuleConfig("modules/warn.yml");
                
                // No config, no escalation section, escalation disabled or no levels all yield
                // null, which the caller shows as the plain note.
                if (config == null) {
                    return null;
                }
                
                // Check if escalation is enabled for this template
                String escalationPath = "templates." + templateName + ".escalation";
                if (!config.contains(escalationPath)) {
                    return null;
                }
                
                boolean escalationEnabled = config.getBoolean(escalationPath + ".enabled", false);
                if (!escalationEnabled) {
                    return null;
                }
                
                // Check escalation levels
                if (!config.contains(escalationPath + ".levels")) {
                    return null;
                }
                
                // Find the highest escalation level that was reached
                int highestTriggeredLevel = 0;
                String highestAction = "none";
                String highestDuration = "";
                String highestReason = "";
                
                for (String levelKey : config.getConfigurationSection(escalationPath + ".levels").getKeys(false)) {
                    try {
                        int level = Integer.parseInt(levelKey);
                        // Levels of 0 or below can never be chosen, since highestTriggeredLevel
                        // starts at 0.
                        if (warningCount >= level && level > highestTriggeredLevel) {
                            highestTriggeredLevel = level;
                            highestAction = config.getString(escalationPath + ".levels." + levelKey + ".action", "none");
                            highestDuration = config.getString(escalationPath + ".levels." + levelKey + ".duration", "");
                            highestReason = config.getString(escalationPath + ".levels." + levelKey + ".reason", "Repeated warnings");
                        }
                    } catch (NumberFormatException e) {
                        // Skip invalid level keys
                    }
                }
                
                // If we found a triggered escalation level, return the info
                if (highestTriggeredLevel > 0 && !"none".equals(highestAction)) {
                    StringBuilder escalationInfo = new StringBuilder();
                    escalationInfo.append("**").append(highestAction.toUpperCase()).append("**");
                    
                    // A duration of 0 or permanent both show as Permanent, an empty one adds
                    // nothing, and any other text such as 7d is shown as given in brackets.
                    if (highestDuration != null && !highestDuration.isEmpty() && !highestDuration.equals("0")) {
                        if (highestDuration.equals("permanent")) {
                            escalationInfo.append(" (Permanent)");
                        } else {
                            escalationInfo.append(" (").append(highestDuration).append(")");
                        }
                    } else if (highestDuration != null && highestDuration.equals("0")) {
                        escalationInfo.append(" (Permanent)");
                    }
                    
                    // Level 5 with a ban for 7d and 6 warnings yields BAN (7d), then Level 5 (6
                    // warnings), then the reason, each label in bold.
                    escalationInfo.append("\n**Level ").append(highestTriggeredLevel).append("** (").append(warningCount).append(" warnings)");
                    escalationInfo.append("\n**Reason:** ").append(highestReason);
                    
                    return escalationInfo.toString();
                }
                
                return null;
                
            } catch (Exception e) {
                // Any failure is logged and turned into null, so escalation problems never replace
                // the success embed with an error.
                logger.warning("Error checking escalation info for " + playerName + ": " + e.getMessage());
                return null;
            }
        });
    }
    
    /**
     * Create a basic warn embed without escalation info
     */
    private EmbedBuilder createBasicWarnEmbed(PlayerData playerData, String templateName, String reason, String description) {
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("⚠️ Player Warned")
                .setDescription("Successfully warned **" + playerData.getPlayerName() + 
                              "** with template **" + templateName + "**")
                .setColor(0xFFFF00) // Yellow for warning
                .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
                .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/f78a4d8d-d51b-4b39-98a3-230f2de0c670?size=32");
        
        embed.addField("Player", "**" + playerData.getPlayerName() + "**", true);
        embed.addField("UUID", "`" + playerData.getUuid().toString() + "`", true);
        embed.addField("Template", "**" + templateName + "**", true);
        embed.addField("Reason", "**" + reason + "**", false);
        if (description != null && !description.isEmpty()) {
            embed.addField("Description", "**" + description + "**", false);
        }
        embed.addField("Staff", "**Discord Bot**", true);
        embed.addField("Time", "<t:" + (System.currentTimeMillis() / 1000) + ":F>", true);
        embed.addField("Note", "Warning has been logged and player has been notified", false);
        
        return embed;
    }
    
    /**
     * Get player UUID for escalation check
     */
    private UUID getPlayerUuid(String playerName) {
        // Try to get from online player first
        Player player = Bukkit.getPlayerExact(playerName);
        if (player != null) {
            return player.getUniqueId();
        }
        
        // Try to get from database synchronously (this is only called from async context)
        try {
            // Blocking on the future is acceptable here only because the sole caller runs on a
            // pool thread.
            PlayerData playerData = plugin.getDatabaseManager().getPlayerRepository()
                .getPlayerByName(playerName).get();
            if (playerData != null) {
                return playerData.getUuid();
            }
        } catch (Exception e) {
            logger.error("Failed to get UUID for offline player: " + playerName, e);
        }
        
        return UUID.randomUUID(); // Fallback
    }
    
    /**
     * Get player data from input string (UUID without dashes, UUID with dashes, or player name)
     */
    private CompletableFuture<PlayerData> getPlayerData(String input) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Check if input is a UUID with dashes (36 characters with dashes)
                if (input.length() == 36 && input.contains("-")) {
                    // UUID.fromString throws on a malformed value, which the catch below turns
                    // into null.
                    UUID uuid = UUID.fromString(input);
                    return playerRepository.getPlayerByUuid(uuid).get();
                }
                
                // Check if input is a UUID without dashes (32 characters)
                if (input.length() == 32) {
                    // Convert UUID without dashes to UUID with dashes
                    String uuidWithDashes = input.substring(0, 8) + "-" + 
                                          input.substring(8, 12) + "-" + 
                                          input.substring(12, 16) + "-" + 
                                          input.substring(16, 20) + "-" + 
                                          input.substring(20, 32);
                    UUID uuid = UUID.fromString(uuidWithDashes);
                    return playerRepository.getPlayerByUuid(uuid).get();
                }
                
                // Assume it's a player name
                return playerRepository.getPlayerByName(input).get();
                
            } catch (Exception e) {
                // Every failure returns null instead of completing exceptionally, so the caller
                // cannot tell a bad UUID from an unknown name.
                logger.error("Failed to parse player input: " + input, e);
                return null;
            }
        });
    }
    
    /**
     * Create Discord-specific additional data JSON string
     */
    private String createDiscordAdditionalData(String templateName, SlashCommandInteractionEvent event) {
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
            // Handle null avatar ID - use empty string if null
            String avatarId = discordAvatar != null ? discordAvatar : "";
            json.append("\"discord_avatar\":\"").append(escapeJson(avatarId)).append("\",");
            json.append("\"template\":\"").append(escapeJson(templateName)).append("\",");
            json.append("\"timestamp\":").append(timestamp);
            json.append("}");
            
            return json.toString();
            
        } catch (Exception e) {
            logger.error("Failed to create Discord additional data", e);
            // On any failure a fixed JSON object with an error marker is returned, so the warning
            // still carries some additional data.
            return "{\"source\":\"discord\",\"error\":\"failed_to_create_data\"}";
        }
    }
    
    /**
     * Simple JSON string escaping
     */
    private String escapeJson(String str) {
        if (str == null) return "";
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\b", "\\b")
                  .replace("\f", "\\f")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
}
