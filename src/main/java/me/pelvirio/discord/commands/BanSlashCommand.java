/*
 * Handles a Discord "ban" slash command that bans a game server player using a named ban template.
 * onSlashCommandInteraction filters by command name and permission, then defers an ephemeral
 * reply. On a Bukkit async task it checks that the module is enabled and the template exists,
 * resolves the player through getPlayerData, and refuses online players who hold the bypass
 * permission. banPlayerWithTemplate then picks the online or offline path, and each path builds
 * JSON source data and waits for the ban manager's case id. After a successful ban,
 * checkEscalationInfo reads the player's history to build the result embed, and every outcome is
 * written back through the deferred reply's hook.
 */
package me.pelvirio.discord.commands;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.BanTemplate;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.managers.TemplateManager;
import me.pelvirio.modules.ban.BanModule;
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
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Sees every slash command interaction but acts only on "ban". Its collaborators are fetched once
 * in the constructor, so the plugin's template manager, database manager and ban module must
 * already exist when this object is built.
 */
public class BanSlashCommand extends ListenerAdapter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final TemplateManager templateManager;
    private final PlayerRepository playerRepository;
    private final BanModule banModule;
    
    public BanSlashCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.templateManager = plugin.getTemplateManager();
        // This cached repository is used by getPlayerData, while banOfflinePlayer and
        // getPlayerUuid fetch the repository from the plugin again on each call.
        this.playerRepository = plugin.getDatabaseManager().getPlayerRepository();
        this.banModule = plugin.getBanModule();
    }
    
    /**
     * Definition without template choices: Discord accepts any string for "template", and an
     * unknown name is rejected later by the handler's template lookup.
     */
    public static SlashCommandData getCommandData() {
        return Commands.slash("ban", "Ban a player using a template")
                .addOption(OptionType.STRING, "template", "Ban template name", true)
                .addOption(OptionType.STRING, "player", "Player name or UUID", true);
    }
    
    /**
     * Builds the same command but restricts "template" to the template names known when this runs.
     * Templates added afterwards are not offered until the data is rebuilt and registered again.
     * If loading names throws, the option keeps whatever choices were added before the failure and
     * the command is still returned.
     */
    public static SlashCommandData getCommandData(ZenithMod plugin) {
        SlashCommandData command = Commands.slash("ban", "Ban a player using a template");
        OptionData templateOption = new OptionData(OptionType.STRING, "template", "Ban template name", true);
        
        // Dynamically add ban template choices
        try {
            TemplateManager templateManager = plugin.getTemplateManager();
            List<String> templateNames = templateManager.getTemplateNames();
            
            // Choice label and value are the same string, so the handler receives exactly the name
            // the template manager returned.
            for (String templateName : templateNames) {
                templateOption.addChoice(templateName, templateName);
            }
            
            plugin.getZenithLogger().info("Added " + templateNames.size() + " ban template choices to Discord command");
        } catch (Exception e) {
            plugin.getZenithLogger().warning("Failed to load ban templates for Discord command choices: " + e.getMessage());
        }
        
        // The template option goes first and the player option second, the same order the
        // no-argument variant declares.
        command.addOptions(templateOption)
                .addOption(OptionType.STRING, "player", "Player name or UUID", true);
        
        return command;
    }
    
    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Every slash command reaches this listener, so anything other than "ban" is ignored
        // without replying.
        if (!event.getName().equals("ban")) return;
        
        // Check permissions
        if (!plugin.getDiscordPermissionManager().hasPermission(event, "ban")) {
            event.reply(plugin.getDiscordPermissionManager().getPermissionDeniedMessage("ban"))
                 .setEphemeral(true)
                 .queue();
            return;
        }
        
        // Both options are declared required in getCommandData, which is why getOption is read
        // without a null check.
        String templateName = event.getOption("template").getAsString();
        String playerInput = event.getOption("player").getAsString();
        
        // Defer reply as this might take a while
        event.deferReply().setEphemeral(true).queue();
        
        // Process the ban off the main thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Check if ban module is enabled
                if (!banModule.isEnabled()) {
                    event.getHook().editOriginal("❌ Ban module is disabled!").queue();
                    return;
                }
                
                // Validate template exists
                BanTemplate template = templateManager.getTemplate(templateName);
                if (template == null) {
                    event.getHook().editOriginal("❌ Ban template **" + templateName + "** not found.").queue();
                    return;
                }
                
                // Parse player input (UUID or name)
                CompletableFuture<PlayerData> playerFuture = getPlayerData(playerInput);
                PlayerData playerData = playerFuture.get();
                if (playerData == null) {
                    event.getHook().editOriginal("❌ Player not found: " + playerInput).queue();
                    return;
                }
                
                // Check bypass permission
                Player targetPlayer = Bukkit.getPlayer(playerData.getUuid());
                if (targetPlayer != null && targetPlayer.hasPermission("zenith.ban.bypass")) {
                    event.getHook().editOriginal("❌ Cannot ban **" + playerData.getPlayerName() + "** (has bypass permission).").queue();
                    return;
                }
                
                // Get template reason and description for display
                BanTemplate banTemplate = templateManager.getTemplate(templateName);
                String templateDescription = banTemplate.getDescription();
                String templateReason = banTemplate.getDefaultReason();
                
                // Apply ban with template and Discord source tracking
                CompletableFuture<Boolean> banFuture = banPlayerWithTemplate(playerData.getPlayerName(), templateName, "Discord Bot", event);
                
                // banPlayerWithTemplate turns its own exceptions into false. The exceptionally
                // handler below therefore mainly receives exceptions thrown inside this callback.
                banFuture.thenAccept(success -> {
                    if (success) {
                        // Check for escalation information
                        CompletableFuture<String> escalationFuture = checkEscalationInfo(playerData.getPlayerName(), templateName);
                        
                        escalationFuture.thenAccept(escalationInfo -> {
                            // Check if player is online
                            boolean wasOnline = targetPlayer != null;
                            String statusText = wasOnline ? "online" : "offline";
                            
                            EmbedBuilder embed = new EmbedBuilder()
                                    .setTitle("🔨 Player Banned")
                                    .setDescription("Successfully banned **" + playerData.getPlayerName() + "** (" + statusText + ") with template **" + templateName + "**")
                                    .setColor(0xFF0000)
                                    .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
                                    .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/f78a4d8d-d51b-4b39-98a3-230f2de0c670?size=32");
                            
                            embed.addField("Player", "**" + playerData.getPlayerName() + "**", true);
                            embed.addField("UUID", "`" + playerData.getUuid().toString() + "`", true);
                            embed.addField("Template", "**" + templateName + "**", true);
                            embed.addField("Reason", "**" + templateReason + "**", false);
                            
                            // Add description if available
                            if (templateDescription != null && !templateDescription.isEmpty()) {
                                embed.addField("Description", "**" + templateDescription + "**", false);
                            }
                            
                            embed.addField("Staff", "**Discord Bot**", true);
                            // Discord renders <t:seconds:F> as a full date in each viewer's local
                            // time. Milliseconds are divided down to seconds, so 90,500 ms becomes
                            // 90.
                            embed.addField(" Time", "<t:" + (System.currentTimeMillis() / 1000) + ":F>", true);
                            
                            // Add escalation information if applicable
                            if (escalationInfo != null && !escalationInfo.isEmpty()) {
                                embed.addField("🚨 Auto Action Triggered", escalationInfo, false);
                                embed.setColor(0xFF6600); // Orange color for escalations
                            } else {
                                embed.addField("Note", "Ban has been applied and player has been disconnected", false);
                            }
                            
                            event.getHook().editOriginalEmbeds(embed.build()).queue();
                            
                            logger.info("Discord user banned " + playerData.getPlayerName() + " with template " + templateName + " - Reason: " + templateReason);
                        }).exceptionally(throwable -> {
                            logger.warning("Error checking escalation info: " + throwable.getMessage());
                            // Fall back to basic success message without escalation info
                            
                            boolean wasOnline = targetPlayer != null;
                            String statusText = wasOnline ? "online" : "offline";
                            EmbedBuilder embed = createBasicBanEmbed(playerData, templateName, templateReason, templateDescription, statusText);
                            event.getHook().editOriginalEmbeds(embed.build()).queue();
                            return null;
                        });
                    } else {
                        // False means the chosen ban path failed, or the ban manager returned a
                        // case id of zero or less.
                        event.getHook().editOriginal("❌ Failed to ban **" + playerData.getPlayerName() + "**").queue();
                    }
                }).exceptionally(throwable -> {
                    // Errors are told apart by searching their message text. A wrapping
                    // exception's message still contains the inner message, so substring matching
                    // works on it.
                    logger.error("Error banning player: " + playerData.getPlayerName(), throwable);
                    // Provide more specific error messages
                    String errorMessage = throwable.getMessage();
                    // When the throwable has no message, this branch's text ends with the word
                    // null, produced by string concatenation.
                    if (errorMessage != null) {
                        if (errorMessage.contains("already banned")) {
                            event.getHook().editOriginal("❌ **" + playerData.getPlayerName() + "** is already banned!").queue();
                        } else if (errorMessage.contains("already being banned")) {
                            event.getHook().editOriginal("❌ **" + playerData.getPlayerName() + "** is already being banned!").queue();
                        } else {
                            event.getHook().editOriginal("❌ Error banning player: " + errorMessage).queue();
                        }
                    } else {
                        event.getHook().editOriginal("❌ Error banning player: " + throwable.getMessage()).queue();
                    }
                    return null;
                });
                
            } catch (Exception e) {
                // This catches exceptions thrown synchronously in the task, including interruption
                // or execution failures from playerFuture.get().
                logger.error("Error in ban command for: " + playerInput, e);
                event.getHook().editOriginal("❌ Error processing ban command: " + e.getMessage()).queue();
            }
        });
    }
    
    /**
     * The online or offline path is chosen by exact name match among connected players, using the
     * stored player name rather than the raw input. The work runs through
     * CompletableFuture.supplyAsync on the common pool, and the result is only true or false.
     */
    private CompletableFuture<Boolean> banPlayerWithTemplate(String playerName, String templateName, String staffName, SlashCommandInteractionEvent event) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Player targetPlayer = Bukkit.getPlayerExact(playerName);
                if (targetPlayer != null) {
                    // Online player
                    return banOnlinePlayer(targetPlayer, templateName, staffName, event);
                } else {
                    // Offline player
                    return banOfflinePlayer(playerName, templateName, staffName, event);
                }
            } catch (Exception e) {
                // Any exception from either path becomes false, so the returned future does not
                // complete exceptionally from this code.
                logger.error("Failed to ban player with template", e);
                return false;
            }
        });
    }
    
    /**
     * The template result is tracked by the player's IP or UUID, as the template's trackByIp
     * setting selects, with no reason override. Success means the ban manager returned a case id
     * greater than zero.
     */
    private boolean banOnlinePlayer(Player targetPlayer, String templateName, String staffName, SlashCommandInteractionEvent event) {
        try {
            // Get template result synchronously
            BanTemplate template = templateManager.getTemplate(templateName);
            // IP tracking is off whenever the template or its escalation block is missing.
            boolean trackByIp = template != null && template.getEscalation() != null && template.getEscalation().isTrackByIp();
            TemplateManager.TemplateResult templateResult = templateManager.getTemplateResultSync(trackByIp ? me.pelvirio.utils.IPUtils.getPlayerIp(plugin, targetPlayer) : targetPlayer.getUniqueId().toString(), templateName, null, trackByIp);
            // A null template result stops the ban before the ban manager is called.
            if (templateResult == null) {
                logger.error("Failed to get template result for " + templateName);
                return false;
            }
            
            // Get duration in seconds
            long durationSeconds = templateResult.getDurationSeconds();
            
            // Create Discord-specific additional data
            String additionalData = createDiscordAdditionalData(templateName, event, durationSeconds);
            
            // Apply ban with Discord source tracking and get the result
            return plugin.getBanManager().banPlayerWithDiscordData(targetPlayer, null, staffName, templateResult.getReason(), durationSeconds, additionalData)
                    .thenApply(caseId -> caseId > 0).get();
        } catch (Exception e) {
            // Exceptions here include failures from the ban manager future's get(). All of them
            // are reported to the caller as false.
            logger.error("Failed to ban online player with template", e);
            return false;
        }
    }
    
    /**
     * Used for players not connected to the server. It re-reads the player by name, passes the
     * template's default reason as the reason argument, and, when the template tracks by IP, uses
     * the latest IP stored for the player as the escalation identifier.
     */
    private boolean banOfflinePlayer(String playerName, String templateName, String staffName, SlashCommandInteractionEvent event) {
        try {
            // Get player data synchronously since this is already async
            PlayerData playerData = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(playerName).get();
            if (playerData == null) {
                logger.error("Player " + playerName + " not found in database");
                return false;
            }
            
            // Get template configuration for punish-ip setting
            BanTemplate template = templateManager.getTemplate(templateName);
            // The template is looked up again, so it is checked again rather than relying on the
            // earlier check in the handler.
            if (template == null) {
                logger.error("Template " + templateName + " not found");
                return false;
            }
            
            // Determine what to use for escalation based on template punish-ip configuration
            String playerUuid = playerData.getUuid().toString();
            String playerIp = playerData.getLatestIp();
            
            // Check if this template uses IP-based punishment (per-template setting)
            boolean shouldPunishIp = template.getEscalation() != null && template.getEscalation().isTrackByIp();
            // For example, with trackByIp enabled, the identifier is the stored latest IP. Without
            // it, the identifier is the UUID string.
            String identifier = shouldPunishIp ? playerIp : playerUuid;
            
            // Get template result (duration, description, reason) based on punishment mode
            TemplateManager.TemplateResult templateResult = templateManager.getTemplateResultSync(identifier, templateName, template.getDefaultReason(), shouldPunishIp);
            // As in the online path, a missing template result yields false before anything is
            // written.
            if (templateResult == null) {
                logger.error("Failed to get template result for " + templateName);
                return false;
            }
            
            // Create Discord-specific additional data
            String additionalData = createDiscordAdditionalData(templateName, event, templateResult.getDurationSeconds());
            
            // Apply ban with Discord source tracking and get the result
            return plugin.getBanManager().banOfflinePlayerWithDiscordData(
                playerName,
                null,
                staffName,
                templateResult.getReason(),
                templateResult.getDurationSeconds(),
                additionalData
            ).thenApply(caseId -> caseId > 0).get();
        } catch (Exception e) {
            // Failures from both database reads and the ban manager future end here as false.
            logger.error("Failed to ban offline player with template", e);
            return false;
        }
    }
    
    /**
     * Counts this player's earlier template bans of the same template and reports the highest
     * configured escalation level that count has reached. It never completes exceptionally: any
     * failure is logged and yields null, which the caller shows as no escalation.
     */
    private CompletableFuture<String> checkEscalationInfo(String playerName, String templateName) {
        return CompletableFuture.supplyAsync(() -> {
            // The whole lookup runs inside one try block, so any failure, including an interrupted
            // sleep, ends in the catch and yields null.
            try {
                // Small delay to allow database transaction to settle
                Thread.sleep(200);
                
                // Get player's UUID
                UUID playerUuid = getPlayerUuid(playerName);
                
                // Check how many bans of this type the player has had (only template bans)
                CompletableFuture<List<HistoryEntry>> banCountFuture = 
                    plugin.getDatabaseManager().getHistoryRepository().getPlayerHistory(playerUuid);
                
                // Blocks on the history query; this is acceptable because it runs inside
                // supplyAsync.
                List<HistoryEntry> allBans = banCountFuture.get();
                
                // Count template-specific bans of the same template (exclude manual bans)
                List<HistoryEntry> templateBans = allBans.stream()
                    .filter(entry -> {
                        // Only entries with punishment type exactly "BAN" count. A null type would
                        // throw here and make the whole lookup return null.
                        if (!entry.getPunishmentType().equals("BAN")) {
                            return false;
                        }
                        
                        // Only count bans that came from templates (have source data with template name)
                        String additionalData = entry.getAdditionalData();
                        // Template bans are recognised by substring match against the fragment
                        // "template":"name" that createDiscordAdditionalData writes. Other
                        // writers' entries count only if they spell that key the same way, with no
                        // space after the colon.
                        if (additionalData == null) {
                            return false; // Exclude manual bans without source data
                        }
                        
                        // Check if this ban came from a template
                        return additionalData.contains("\"template\":\"" + templateName + "\"");
                    })
                    .collect(Collectors.toList());
                
                // This count includes the ban just applied only if that ban is already stored,
                // which is why the lookup waits briefly first.
                int templateBanCount = templateBans.size();
                
                // Get escalation config from ban module
                FileConfiguration config = plugin.getConfigManager().loadModuleConfig("modules/ban.yml");
                // The module config is loaded from file on every call, so edits to the escalation
                // levels apply on the next ban.
                if (config == null) return null;
                
                // Check if any escalation level matches
                ConfigurationSection escalationSection = config.getConfigurationSection("escalation.levels");
                if (escalationSection != null) {
                    // The reached level with the highest count wins. With level 1 at count 2 and
                    // level 2 at count 4, five bans report level 2. A level without a count
                    // defaults to 0 and matches even an empty history. A level with an empty
                    // action is skipped.
                    String bestInfo = null;
                    int bestCount = -1;
                    // Only direct child keys are read. Each key is used verbatim as the level
                    // label.
                    for (String levelKey : escalationSection.getKeys(false)) {
                        ConfigurationSection levelSection = escalationSection.getConfigurationSection(levelKey);
                        if (levelSection != null) {
                            // When "count" is missing it defaults to 0, and when "action" is
                            // missing it defaults to an empty string, so a level without an action
                            // never matches.
                            int requiredCount = levelSection.getInt("count", 0);
                            String action = levelSection.getString("action", "");
                            
                            if (templateBanCount >= requiredCount && !action.isEmpty() && requiredCount > bestCount) {
                                // Found matching escalation level
                                StringBuilder escalationInfo = new StringBuilder();
                                escalationInfo.append("**Level ").append(levelKey).append("** - ");
                                // For example, key 2 with count 4 and action A produces "**Level
                                // 2** - 4 offenses triggered **A**".
                                escalationInfo.append(requiredCount).append(" offenses triggered **").append(action).append("**");
                                bestInfo = escalationInfo.toString();
                                bestCount = requiredCount;
                            }
                        }
                    }
                    // When no level is reached, the method continues to the null return below.
                    if (bestInfo != null) return bestInfo;
                }
                
                return null; // No escalation levels configured or none triggered
            } catch (Exception e) {
                // Failures are logged as warnings only and become null, which the caller treats as
                // no escalation.
                logger.warning("Error checking escalation info for " + playerName + ": " + e.getMessage());
                return null;
            }
        });
    }
    
    /**
     * Accepts three forms of input. A 36-character input containing a dash is parsed as a dashed
     * UUID. A 32-character input gets dashes inserted in the 8-4-4-4-12 pattern. Anything else is
     * looked up as a name. The future always completes normally, with null on any failure.
     */
    private CompletableFuture<PlayerData> getPlayerData(String input) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Try to parse as UUID first
                if (input.length() == 36 && input.contains("-")) {
                    // Standard UUID format with dashes
                    UUID uuid = UUID.fromString(input);
                    CompletableFuture<PlayerData> future = playerRepository.getPlayerByUuid(uuid);
                    // Blocks on the repository future; this is acceptable because it runs inside
                    // supplyAsync.
                    return future.get();
                } else if (input.length() == 32) {
                    // UUID without dashes
                    String uuidWithDashes = input.substring(0, 8) + "-" + 
                                           input.substring(8, 12) + "-" + 
                                           input.substring(12, 16) + "-" + 
                                           input.substring(16, 20) + "-" + 
                                           input.substring(20, 32);
                    // For example, "0123456789abcdef0123456789abcdef" becomes
                    // "01234567-89ab-cdef-0123-456789abcdef". An input that is not hex makes
                    // fromString throw, which leads to null.
                    UUID uuid = UUID.fromString(uuidWithDashes);
                    CompletableFuture<PlayerData> future = playerRepository.getPlayerByUuid(uuid);
                    return future.get();
                } else {
                    // Try as player name
                    CompletableFuture<PlayerData> future = playerRepository.getPlayerByName(input);
                    return future.get();
                }
            } catch (Exception e) {
                // A malformed UUID and a failed query both end here, and the handler shows them as
                // "Player not found".
                logger.error("Failed to parse player input: " + input, e);
                return null;
            }
        });
    }
    
    /**
     * Used by checkEscalationInfo. It tries the connected player first, then the database. If both
     * fail it returns a random UUID, which has no history, so the count is 0 and only levels with
     * count 0 can match.
     */
    private UUID getPlayerUuid(String playerName) {
        // First try to get from online players
        Player player = Bukkit.getPlayerExact(playerName);
        if (player != null) {
            return player.getUniqueId();
        }
        
        // If player is offline, get UUID from database
        try {
            // Get player data synchronously since this is already async
            PlayerData playerData = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(playerName).get();
            // A player missing from the database falls through to the random UUID below.
            if (playerData != null) {
                return playerData.getUuid();
            }
        } catch (Exception e) {
            // A lookup error is logged and also falls through to the random UUID.
            logger.error("Failed to get UUID for offline player: " + playerName, e);
        }
        
        // If all else fails, return a random UUID
        return UUID.randomUUID();
    }
    
    /**
     * Create Discord-specific additional data for ban entries using JSON format
     */
    private String createDiscordAdditionalData(String templateName, SlashCommandInteractionEvent event, long durationSeconds) {
        try {
            // These describe the Discord user who ran the command, not the banned player, and are
            // stored with the ban as its source.
            String discordUserId = event.getUser().getId();
            String discordUsername = event.getUser().getName();
            String discordDisplayName = event.getUser().getEffectiveName();
            // JDA returns null when the user has no custom avatar, and that case is written as an
            // empty string below.
            String discordAvatar = event.getUser().getAvatarId();
            
            // Get current timestamp
            long timestamp = System.currentTimeMillis();
            
            // Create JSON string with Discord source data
            StringBuilder json = new StringBuilder();
            // The JSON is assembled by hand. Every string value goes through escapeJson so that
            // quotes or backslashes in Discord names keep the output well formed.
            json.append("{");
            json.append("\"source\":\"discord\",");
            json.append("\"discord_user_id\":\"").append(escapeJson(discordUserId)).append("\",");
            json.append("\"discord_username\":\"").append(escapeJson(discordUsername)).append("\",");
            json.append("\"discord_display_name\":\"").append(escapeJson(discordDisplayName)).append("\",");
            json.append("\"discord_avatar\":\"").append(escapeJson(discordAvatar != null ? discordAvatar : "")).append("\",");
            // checkEscalationInfo finds template bans by searching for exactly this
            // "template":"name" form. Changing the key or adding spacing would stop these bans
            // from counting toward escalation.
            json.append("\"template\":\"").append(escapeJson(templateName)).append("\",");
            // Login reads the ban's end from expiry_time (epoch ms, 0 = permanent), as the
            // manager's own ban paths write it.
            json.append("\"expiry_time\":").append(durationSeconds == 0 ? 0 : timestamp + (durationSeconds * 1000)).append(",");
            // The same instant feeds expiry_time. For example, durationSeconds 3600 puts
            // expiry_time exactly 3,600,000 ms after this timestamp.
            json.append("\"timestamp\":").append(timestamp);
            json.append("}");
            
            return json.toString();
        } catch (Exception e) {
            logger.error("Failed to create Discord additional data", e);
            // This fallback has no "template" key, so a ban stored with it is not counted by
            // checkEscalationInfo.
            return "{\"source\":\"discord\",\"error\":\"failed_to_create_data\"}";
        }
    }
    
    /**
     * Escape JSON string values
     */
    private String escapeJson(String value) {
        // A null value becomes an empty string. Backslashes are doubled first, so the backslashes
        // added by the later replacements are not doubled again. For example, a"b becomes a\"b.
        // Only these five characters are rewritten.
        if (value == null) return "";
        return value.replace("\\", "\\\\")
                   .replace("\"", "\\\"")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t");
    }
    
    /**
     * Create basic ban embed when escalation info is not available
     */
    private EmbedBuilder createBasicBanEmbed(PlayerData playerData, String templateName, String templateReason, String templateDescription, String statusText) {
        // Builds the same layout as the main success embed, but it is always red, has no
        // escalation field and always ends with the "Note" field. The time field uses the same
        // seconds conversion.
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("🔨 Player Banned")
                .setDescription("Successfully banned **" + playerData.getPlayerName() + "** (" + statusText + ") with template **" + templateName + "**")
                .setColor(0xFF0000)
                .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
                .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/f78a4d8d-d51b-4b39-98a3-230f2de0c670?size=32");
        
        embed.addField("Player", "**" + playerData.getPlayerName() + "**", true);
        embed.addField("UUID", "`" + playerData.getUuid().toString() + "`", true);
        embed.addField("Template", "**" + templateName + "**", true);
        embed.addField("Reason", "**" + templateReason + "**", false);
        
        // Add description if available
        if (templateDescription != null && !templateDescription.isEmpty()) {
            embed.addField("Description", "**" + templateDescription + "**", false);
        }
        
        embed.addField("Staff", "**Discord Bot**", true);
        embed.addField("Time", "<t:" + (System.currentTimeMillis() / 1000) + ":F>", true);
        embed.addField("Note", "Ban has been applied and player has been disconnected", false);
        
        return embed;
    }
}
