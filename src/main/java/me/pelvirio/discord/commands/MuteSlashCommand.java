/*
 * Handles the Discord /mute slash command for a Bukkit server: it builds the command definition
 * for registration, then for each interaction checks the permission, defers an ephemeral reply and
 * moves the work to a Bukkit async task. That task checks the mute module and the template,
 * resolves the target from a name or UUID, and refuses online targets that hold the bypass
 * permission. It then applies the template mute through an online or an offline path, each of
 * which blocks on the mute manager's case-id future. After success it builds escalation text and
 * edits the deferred reply with an embed, and failures edit that reply with an error line instead.
 */
package me.pelvirio.discord.commands;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.MuteTemplate;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.managers.MuteTemplateManager;
import me.pelvirio.modules.mute.MuteModule;
import me.pelvirio.utils.IPUtils;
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
import org.bukkit.entity.Player;

/**
 * Slash command handler for /mute command via Discord
 * Allows staff to mute players using predefined templates
 */
public class MuteSlashCommand extends ListenerAdapter {
    
    /**
     * Kept so that the scheduler, config, mute manager and database manager can be looked up again
     * at call time, not only in the constructor.
     */
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * These three are read from the plugin once in the constructor, so the plugin's managers and
     * database must already be set up when this listener is created.
     */
    private final MuteTemplateManager templateManager;
    private final PlayerRepository playerRepository;
    private final MuteModule muteModule;
    
    public MuteSlashCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.templateManager = plugin.getMuteTemplateManager();
        this.playerRepository = plugin.getDatabaseManager().getPlayerRepository();
        // Checked again on every interaction inside the async task, so disabling the module after
        // registration still blocks later mutes.
        this.muteModule = plugin.getMuteModule();
    }
    
    /**
     * Gets the slash command data for registration
     */
    public static SlashCommandData getCommandData() {
        // Registers the template option as free text with no choices; both options are required,
        // so the handler can read them without a null check.
        SlashCommandData command = Commands.slash("mute", "Mute a player using a template")
                .addOption(OptionType.STRING, "template", "Mute template name", true)
                .addOption(OptionType.STRING, "player", "Player name or UUID", true);
        
        return command;
    }
    
    /**
     * Gets the slash command data for registration with dynamic choices
     */
    public static SlashCommandData getCommandData(ZenithMod plugin) {
        // Builds the same two required options as the other overload, but also attaches each known
        // template name as a fixed choice.
        SlashCommandData command = Commands.slash("mute", "Mute a player using a template");
        OptionData templateOption = new OptionData(OptionType.STRING, "template", "Mute template name", true);
        
        // Add template choices dynamically
        try {
            MuteTemplateManager templateManager = plugin.getMuteTemplateManager();
            // Choices go onto the template option before it is added to the command. Choices are
            // fixed at registration, so templates added later are not
            // offered until the command is registered again.
            List<String> templateNames = templateManager.getTemplateNames();
            
            // Add choices to the template option
            for (String templateName : templateNames) {
                // Name and value are the same string, so the handler receives the template name
                // itself rather than a separate key.
                templateOption.addChoice(templateName, templateName);
            }
            
            // Only reached when the lookup and every addChoice call succeeded; the number logged
            // is the count of names read.
            plugin.getZenithLogger().info("Added " + templateNames.size() + " mute template choices to Discord command");
        } catch (Exception e) {
            // Any exception from the lookup or from adding a choice only logs a warning, and the
            // command is still built with whatever choices were added before the failure.
            plugin.getZenithLogger().warning("Failed to load mute templates for Discord command choices: " + e.getMessage());
        }
        
        // Added after the try block, so the command always carries both options even when loading
        // the template names fails.
        command.addOptions(templateOption)
                .addOption(OptionType.STRING, "player", "Player name or UUID", true);
        
        return command;
    }
    
    /**
     * Runs for every slash command event. It does only cheap checks here, defers, and hands the
     * rest to a Bukkit async task, and every later outcome is delivered by editing the deferred
     * reply through the interaction hook. The order is permission, defer, module check, template
     * check, player lookup, bypass check, mute, escalation lookup, then the embed.
     */
    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Only handle mute commands
        if (!event.getName().equals("mute")) {
            // Other command names are left alone without any reply, so other listeners can answer
            // them.
            return;
        }
        
        // Check Discord permissions
        if (!plugin.getDiscordPermissionManager().hasPermission(event, "mute")) {
            // A denial is sent as a direct ephemeral reply because nothing has been deferred yet;
            // the return keeps the later deferReply from acknowledging the same interaction a
            // second time.
            event.reply(plugin.getDiscordPermissionManager().getPermissionDeniedMessage("mute"))
                 .setEphemeral(true).queue();
            return;
        }
        
        // Both option values are read as raw strings here on the event thread and captured by the
        // async task below.
        String templateName = event.getOption("template").getAsString();
        String playerInput = event.getOption("player").getAsString();
        
        // Defer reply to give us time to process
        event.deferReply().setEphemeral(true).queue();
        
        // Process the mute command asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Check if mute module is enabled
            if (!muteModule.isEnabled()) {
                // After the deferral, results can only be delivered through editOriginal on the
                // hook, which is why every branch below uses it.
                event.getHook().editOriginal("❌ Mute module is disabled!").queue();
                return;
            }
            
            // Check if template exists
            if (!templateManager.getTemplateNames().contains(templateName.toLowerCase())) {
                // The lower-cased input is compared against the manager's name list, so stored
                // template names are expected in lower case for a match.
                event.getHook().editOriginal("❌ Mute template **" + templateName + "** not found.").queue();
                return;
            }
            
            // Get player data
            getPlayerData(playerInput).thenAccept(playerData -> {
                // getPlayerData yields null both for an unknown player and for input that failed
                // to parse, so both cases show this message.
                if (playerData == null) {
                    event.getHook().editOriginal("❌ Player not found: " + playerInput).queue();
                    return;
                }
                
                // Check if player is online and has bypass permission
                Player targetPlayer = Bukkit.getPlayer(playerData.getUuid());
                // Bypass can only be checked for online players, because hasPermission needs a
                // live Player; offline targets skip this check. The same targetPlayer later
                // decides the online/offline text in the embed.
                if (targetPlayer != null && targetPlayer.hasPermission("zenith.mute.bypass")) {
                    event.getHook().editOriginal("❌ Cannot mute **" + playerData.getPlayerName() + "** (has bypass permission).").queue();
                    return;
                }
                
                // Template information
                MuteTemplate template = templateManager.getTemplate(templateName);
                // The template's display fields are read here for the embed, after the existence
                // check above.
                String templateDescription = template.getDescription();
                String templateReason = template.getDefaultReason();
                // The configured console name is recorded as the staff name; the Discord user's
                // own identity goes into the additional data JSON instead.
                String consoleName = plugin.getConfigManager().getConsoleName();
                
                // Mute the player using template with Discord user data
                mutePlayerWithTemplate(playerData.getPlayerName(), templateName, consoleName, event).thenAccept(success -> {
                    // success is true only when the mute manager returned a positive case id;
                    // false produces the plain failure line in the else branch.
                    if (success) {
                        // Check escalation info after successful mute
                        checkEscalationInfo(playerData.getPlayerName(), templateName).thenAccept(escalationInfo -> {
                            // Create dynamic embed with escalation info
                            boolean wasOnline = targetPlayer != null;
                            // The status reflects whether the player was online at the bypass
                            // check, not when the mute was actually applied.
                            String statusText = wasOnline ? "online" : "offline";
                            
                            EmbedBuilder embed = new EmbedBuilder()
                                .setTitle("Player Muted")
                                .setDescription("Successfully muted **" + playerData.getPlayerName() + "** (" + statusText + ") with template **" + templateName + "**")
                                .setColor(0xFFA500) // Orange for mute
                                .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
                                .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/00000000-0000-4000-8000-000000000001?size=32");
                            
                            // Add basic information
                            embed.addField("Player", "**" + playerData.getPlayerName() + "**", true);
                            embed.addField("UUID", "`" + playerData.getUuid().toString() + "`", true);
                            embed.addField("Template", "**" + templateName + "**", true);
                            embed.addField("Reason", "**" + templateReason + "**", false);
                            if (templateDescription != null && !templateDescription.isEmpty()) {
                                embed.addField("Description", "**" + templateDescription + "**", false);
                            }
                            embed.addField("Staff", "**" + consoleName + "** (Discord)", true);
                            // Discord renders the <t:seconds:F> markup in each viewer's local
                            // time; dividing milliseconds by 1000 gives whole seconds, for example
                            // 12345 ms becomes 12.
                            embed.addField("Time", "<t:" + (System.currentTimeMillis() / 1000) + ":F>", true);
                            
                            // Add escalation info if available
                            if (escalationInfo != null && !escalationInfo.isEmpty()) {
                                // Non-empty escalation text replaces the generic note and switches
                                // the embed colour to orange-red.
                                embed.addField("🚨 Escalation Applied", escalationInfo, false);
                                embed.setColor(0xFF6B35); // Orange-red for escalation
                            } else {
                                embed.addField("Note", "Mute has been applied and player has been notified", false);
                            }
                            
                            // Send the final embed
                            event.getHook().editOriginalEmbeds(embed.build()).queue();
                            
                            logger.info("Discord user muted " + playerData.getPlayerName() + " with template " + templateName + " - Reason: " + templateReason);
                        }).exceptionally(throwable -> {
                            // Because exceptionally is chained after thenAccept, this also catches
                            // failures thrown while building or sending the escalation embed, and
                            // it falls back to the embed without escalation fields.
                            logger.warning("Error checking escalation info: " + throwable.getMessage());
                            // Send basic embed without escalation info
                            boolean wasOnline = targetPlayer != null;
                            String statusText = wasOnline ? "online" : "offline";
                            EmbedBuilder embed = createBasicMuteEmbed(playerData, templateName, templateReason, templateDescription, statusText);
                            event.getHook().editOriginalEmbeds(embed.build()).queue();
                            return null;
                        });
                    } else {
                        event.getHook().editOriginal("❌ Failed to mute **" + playerData.getPlayerName() + "**").queue();
                    }
                }).exceptionally(throwable -> {
                    // Reached when the mute future completes exceptionally or the success/failure
                    // callback throws; mutePlayerWithTemplate catches its own exceptions and
                    // returns false, so this is not the normal failure route.
                    logger.error("Error muting player: " + playerData.getPlayerName(), throwable);
                    // Check if it's an "already muted" error
                    String errorMessage = throwable.getMessage();
                    if (errorMessage != null) {
                        // contains is used rather than equals because the throwable usually
                        // arrives wrapped in a CompletionException, whose message is built from
                        // the cause's class name and message.
                        if (errorMessage.contains("already muted")) {
                            event.getHook().editOriginal("❌ **" + playerData.getPlayerName() + "** is already muted!").queue();
                        } else {
                            event.getHook().editOriginal("❌ Error muting player: " + errorMessage).queue();
                        }
                    } else {
                        event.getHook().editOriginal("❌ Error muting player: " + throwable.getMessage()).queue();
                    }
                    return null;
                });
            }).exceptionally(throwable -> {
                // Because exceptionally is chained after thenAccept, this also catches exceptions
                // thrown inside the player callback above, such as from the template reads, and
                // not only a failed lookup.
                logger.error("Error getting player data for: " + playerInput, throwable);
                event.getHook().editOriginal("❌ Error processing player data: " + throwable.getMessage()).queue();
                return null;
            });
        });
    }
    
    /**
     * Mutes a player using a template with Discord user data
     */
    private CompletableFuture<Boolean> mutePlayerWithTemplate(String playerName, String templateName, String staffName, SlashCommandInteractionEvent event) {
        // Runs on the common pool, since supplyAsync is given no executor, which is a different
        // thread from the Bukkit async task. The online or offline path is chosen by exact name,
        // and any exception is turned into false, so this future normally completes with a value.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Check if player is online
                Player targetPlayer = Bukkit.getPlayerExact(playerName);
                
                // Online status is checked again here by name, so it can differ from the bypass
                // check if the player joined or left in between.
                if (targetPlayer != null) {
                    // Player is online
                    return muteOnlinePlayer(targetPlayer, templateName, staffName, event);
                } else {
                    // Player is offline
                    return muteOfflinePlayer(playerName, templateName, staffName, event);
                }
                
            } catch (Exception e) {
                logger.error("Failed to mute player with template", e);
                return false;
            }
        });
    }
    
    /**
     * Resolves the tracking key, asks the template manager for the escalated duration and reason,
     * builds the Discord JSON, then calls the mute manager and blocks until it returns a case id.
     */
    private boolean muteOnlinePlayer(Player targetPlayer, String templateName, String staffName, SlashCommandInteractionEvent event) {
        try {
            // Get escalated duration and reason from template
            MuteTemplate template = templateManager.getTemplate(templateName);
            // Tracking falls back to the UUID when the template or its escalation settings are
            // missing.
            boolean trackByIp = template != null && template.getEscalation() != null && template.getEscalation().isTrackByIp();
            // Passes null as the third argument, while the offline path passes the template's
            // default reason; the reason used for the mute is whatever the TemplateResult returns.
            MuteTemplateManager.TemplateResult templateResult = templateManager.getTemplateResultSync(
                trackByIp ? IPUtils.getPlayerIp(plugin, targetPlayer) : targetPlayer.getUniqueId().toString(), templateName, null, trackByIp);
            
            if (templateResult == null) {
                logger.error("Failed to get template result for " + templateName);
                return false;
            }
            
            // Seconds; 0 is later written to the JSON as a permanent mute via expiry_time 0.
            long durationSeconds = templateResult.getDurationSeconds();
            
            // Create Discord additional data as JSON
            String additionalData = createDiscordAdditionalData(templateName, event, durationSeconds);
            
            logger.debug(" Calling mutePlayerWithDiscordData for online player");
            CompletableFuture<Integer> future = plugin.getMuteManager().mutePlayerWithDiscordData(
                targetPlayer, null, staffName, templateResult.getReason(), durationSeconds, additionalData);
            
            // Wait for the result and return success status
            try {
                // get() blocks this pool thread until the mute manager finishes; a case id of 0 or
                // below counts as failure, and any exception from the wait is caught below and
                // returns false.
                return future.thenApply(caseId -> {
                    logger.debug(" mutePlayerWithDiscordData returned caseId: " + caseId);
                    return caseId > 0;
                }).get(); // This blocks until the async operation completes
            } catch (Exception e) {
                logger.error("Failed to get mute result", e);
                return false;
            }
            
        } catch (Exception e) {
            logger.error("Failed to mute online player with template", e);
            return false;
        }
    }
    
    /**
     * Reads the stored PlayerData by name to get the UUID and latest IP, resolves the escalated
     * result with the template's default reason, and mutes by name, blocking for the case id.
     */
    private boolean muteOfflinePlayer(String playerName, String templateName, String staffName, SlashCommandInteractionEvent event) {
        try {
            // Get player data from database
            CompletableFuture<PlayerData> playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(playerName);
            // Blocks until the repository answers; a null result means there is no stored record
            // for that name.
            PlayerData playerData = playerDataFuture.get();
            
            if (playerData == null) {
                logger.error("Player " + playerName + " not found in database");
                return false;
            }
            
            // Get template
            MuteTemplate template = templateManager.getTemplate(templateName);
            if (template == null) {
                logger.error("Template " + templateName + " not found");
                return false;
            }
            
            // Get player UUID and IP for proper template discovery
            String playerUuid = playerData.getUuid().toString();
            String playerIp = playerData.getLatestIp();
            
            // Check if template requires IP tracking
            boolean trackByIp = template.getEscalation() != null && template.getEscalation().isTrackByIp();
            // The IP or UUID string picked here must match the key form the history uses, so
            // escalation counts stay consistent with the online path.
            String trackingKey = trackByIp ? playerIp : playerUuid;
            
            // Get template result with proper tracking key
            MuteTemplateManager.TemplateResult templateResult = templateManager.getTemplateResultSync(
                trackingKey, templateName, template.getDefaultReason(), trackByIp);
            
            if (templateResult == null) {
                logger.error("Failed to get template result for " + templateName);
                return false;
            }
            
            // Create Discord additional data as JSON
            String additionalData = createDiscordAdditionalData(templateName, event, templateResult.getDurationSeconds());
            
            // Apply offline mute
            CompletableFuture<Integer> future = plugin.getMuteManager().muteOfflinePlayerWithDiscordData(
                playerName, null, staffName, templateResult.getReason(), templateResult.getDurationSeconds(), additionalData);
            
            // Wait for the result and return success status
            return future.thenApply(caseId -> caseId > 0).get();
            
        } catch (Exception e) {
            logger.error("Failed to mute offline player with template", e);
            return false;
        }
    }
    
    /**
     * Checks escalation info for a player after applying a mute
     */
    private CompletableFuture<String> checkEscalationInfo(String playerName, String templateName) {
        // Called only after a successful mute. It sleeps 200 ms on a pool thread so the new
        // history entry can be counted, then returns null when there is no template, no matching
        // level or any error, which the caller treats as no escalation.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Small delay to ensure mute is fully applied before checking escalation
                Thread.sleep(200);
                
                // Get the template to check escalation levels
                MuteTemplate template = templateManager.getTemplate(templateName);
                if (template == null) {
                    return null;
                }
                
                // Get the current offense count for this player; mutes are counted by their
                // reason, which starts with the template's default reason
                int offenseCount = getOffenseCount(playerName, template.getDefaultReason(), template.getEscalation().isTrackByIp());
                
                // Get the current escalation level
                MuteTemplate.DurationLevel escalationLevel = template.getDurations().stream()
                        .filter(level -> offenseCount >= level.getLevel())
                        .max((a, b) -> Integer.compare(a.getLevel(), b.getLevel()))
                        .orElse(null);
                
                // The stream above keeps the levels whose threshold is at most the offense count
                // and takes the highest; with levels 1, 3 and 5 and a count of 4, levels 1 and 3
                // pass and level 3 is chosen, while a count below every threshold gives null.
                if (escalationLevel == null) {
                    return null;
                }
                
                StringBuilder escalationInfo = new StringBuilder();
                
                // Check if it's a permanent mute
                String duration = escalationLevel.getDuration();
                // A duration string of "0" marks a permanent mute; any other string is shown
                // exactly as the template stores it.
                if ("0".equals(duration)) {
                    escalationInfo.append("**PERMANENT MUTE**");
                } else {
                    escalationInfo.append("**Duration:** ").append(duration);
                }
                
                // With level 3 and 4 offenses this appends a line reading Level 3 with (4
                // offenses) after it.
                escalationInfo.append("\n**Level ").append(escalationLevel.getLevel()).append("** (").append(offenseCount).append(" offenses)");
                
                if (escalationLevel.getReasonSuffix() != null && !escalationLevel.getReasonSuffix().isEmpty()) {
                    escalationInfo.append("\n**Suffix:** ").append(escalationLevel.getReasonSuffix());
                }
                
                return escalationInfo.toString();
                
            } catch (Exception e) {
                logger.warning("Error checking escalation info for " + playerName + ": " + e.getMessage());
                return null;
            }
        });
    }
    
    /**
     * Gets the offense count for a player
     */
    private int getOffenseCount(String playerName, String templateName, boolean trackByIp) {
        // Resolves the UUID from the name, picks the IP or the UUID string as the key, and asks
        // the history repository for the count of MUTE entries matching that key and the given
        // string; any exception gives 0.
        try {
            // getPlayerUuid never returns null, so calling toString on its result cannot fail for
            // a missing player.
            UUID playerUuid = getPlayerUuid(playerName);
            
            // Track by IP or by UUID depending on the template
            String trackingKey = trackByIp ? getPlayerIp(playerUuid) : playerUuid.toString();
            
            return plugin.getDatabaseManager().getHistoryRepository()
                    .getOffenseCountByType(trackingKey, templateName, "MUTE");
        } catch (Exception e) {
            logger.warning("Failed to get offense count for " + playerName + ": " + e.getMessage());
            return 0;
        }
    }
    
    /**
     * Gets player IP address from PlayerData or online player
     */
    private String getPlayerIp(java.util.UUID playerUuid) {
        // Prefers the live connection address for an online player and otherwise falls back to the
        // stored latest IP; a missing record or an error gives the literal "unknown".
        try {
            // First try to get from online player
            Player player = Bukkit.getPlayer(playerUuid);
            if (player != null) {
                return IPUtils.getPlayerIp(plugin, player);
            }
            
            // If offline, try to get from PlayerData repository
            CompletableFuture<PlayerData> playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(playerUuid);
            PlayerData playerData = playerDataFuture.get();
            if (playerData == null) {
                return "unknown";
            }
            
            return playerData.getLatestIp();
        } catch (Exception e) {
            logger.warning("Failed to get IP for player " + playerUuid + ": " + e.getMessage());
            return "unknown";
        }
    }
    
    /**
     * Creates Discord additional data as JSON string
     */
    private String createDiscordAdditionalData(String templateName, SlashCommandInteractionEvent event, long durationSeconds) {
        // Builds the JSON by hand with a fixed field order, escaping each string value, and
        // returns a short fallback object if any step throws.
        try {
            String discordUserId = event.getUser().getId();
            String discordUsername = event.getUser().getName();
            String discordDisplayName = event.getUser().getEffectiveName();
            String discordAvatar = event.getUser().getAvatarId();
            // One timestamp read serves both the timestamp field and the base of expiry_time, so
            // the two agree; with timestamp 1000000 and 600 seconds, expiry_time is 1000000 +
            // 600000 = 1600000.
            long timestamp = System.currentTimeMillis();
            
            // Create JSON structure for Discord data
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"source\":\"discord\",");
            json.append("\"discord_user_id\":\"").append(escapeJson(discordUserId)).append("\",");
            json.append("\"discord_username\":\"").append(escapeJson(discordUsername)).append("\",");
            json.append("\"discord_display_name\":\"").append(escapeJson(discordDisplayName)).append("\",");
            // JDA returns a null avatar id for users without a custom avatar, which is written as
            // an empty string here.
            json.append("\"discord_avatar\":\"").append(escapeJson(discordAvatar != null ? discordAvatar : "")).append("\",");
            json.append("\"template\":\"").append(escapeJson(templateName)).append("\",");
            json.append("\"timestamp\":").append(timestamp).append(",");
            // Chat reads the mute's end from expiry_time (epoch ms, 0 = permanent), as the
            // manager's own mute paths write it: last, since the chat and command readers cut the
            // value at the closing brace.
            json.append("\"expiry_time\":").append(durationSeconds == 0 ? 0 : timestamp + (durationSeconds * 1000));
            json.append("}");
            
            return json.toString();
        } catch (Exception e) {
            logger.error("Failed to create Discord additional data", e);
            // This fallback object has no expiry_time field.
            return "{\"source\":\"discord\",\"error\":\"failed_to_create_data\"}";
        }
    }
    
    /**
     * Escapes JSON string values
     */
    private String escapeJson(String value) {
        // Backslashes are replaced first so that the backslashes added for quotes and control
        // characters are not doubled; for example a"b becomes a\"b. Other control characters are
        // passed through unchanged.
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\")
                   .replace("\"", "\\\"")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t");
    }
    
    /**
     * Creates a basic mute embed without escalation info
     */
    private EmbedBuilder createBasicMuteEmbed(PlayerData playerData, String templateName, String templateReason, String templateDescription, String statusText) {
        // Used when the escalation step fails; it builds the same layout as the success embed
        // without escalation fields and reads the console name from config again.
        EmbedBuilder embed = new EmbedBuilder()
            .setTitle("Player Muted")
            .setDescription("Successfully muted **" + playerData.getPlayerName() + "** (" + statusText + ") with template **" + templateName + "**")
            .setColor(0xFFA500) // Orange for mute
            .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
            .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/00000000-0000-4000-8000-000000000001?size=32");
        
        embed.addField("Player", "**" + playerData.getPlayerName() + "**", true);
        embed.addField("UUID", "`" + playerData.getUuid().toString() + "`", true);
        embed.addField("Template", "**" + templateName + "**", true);
        embed.addField("Reason", "**" + templateReason + "**", false);
        if (templateDescription != null && !templateDescription.isEmpty()) {
            embed.addField("Description", "**" + templateDescription + "**", false);
        }
        
        // Get the actual console name from config
        String consoleName = plugin.getConfigManager().getConsoleName();
        embed.addField("Staff", "**" + consoleName + "** (Discord)", true);
        embed.addField("Time", "<t:" + (System.currentTimeMillis() / 1000) + ":F>", true);
        embed.addField("Note", "Mute has been applied and player has been notified", false);
        
        return embed;
    }
    
    /**
     * Gets UUID from player name, works for both online and offline players
     */
    private UUID getPlayerUuid(String playerName) {
        // First try to get from online player
        Player player = Bukkit.getPlayerExact(playerName);
        // Tries an exact-name online match first, then the stored record by name; any lookup error
        // is logged and falls through to the final return.
        if (player != null) {
            return player.getUniqueId();
        }
        
        // If offline, get from PlayerData
        try {
            CompletableFuture<PlayerData> playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(playerName);
            PlayerData playerData = playerDataFuture.get();
            if (playerData != null) {
                return playerData.getUuid();
            }
        } catch (Exception e) {
            logger.error("Failed to get UUID for offline player: " + playerName, e);
        }
        
        // Fall back to a random UUID when the player cannot be found
        return java.util.UUID.randomUUID();
    }
    
    /**
     * Sorts the input by shape: 36 characters containing a dash are parsed as a dashed UUID,
     * exactly 32 characters get dashes inserted in 8-4-4-4-12 groups, and anything else is looked
     * up as a name. For example, 0123456789abcdef0123456789abcdef becomes
     * 01234567-89ab-cdef-0123-456789abcdef.
     */
    private CompletableFuture<PlayerData> getPlayerData(String input) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Try to parse as UUID first
                if (input.length() == 36 && input.contains("-")) {
                    // Full UUID format (36 characters with dashes)
                    UUID uuid = UUID.fromString(input);
                    // Blocks this pool thread on the repository future; the value it returns, or
                    // null, becomes the result of this method.
                    return playerRepository.getPlayerByUuid(uuid).get();
                } else if (input.length() == 32) {
                    // Short UUID format (32 characters without dashes)
                    String uuidWithDashes = input.substring(0, 8) + "-" + 
                                          input.substring(8, 12) + "-" + 
                                          input.substring(12, 16) + "-" + 
                                          input.substring(16, 20) + "-" + 
                                          input.substring(20, 32);
                    UUID uuid = UUID.fromString(uuidWithDashes);
                    return playerRepository.getPlayerByUuid(uuid).get();
                } else {
                    // Try by name
                    return playerRepository.getPlayerByName(input).get();
                }
            } catch (Exception e) {
                // A bad UUID string, such as 32 characters that are not hex, throws here and
                // becomes null, which the caller reports as player not found.
                logger.error("Failed to parse player input: " + input, e);
                return null;
            }
        });
    }
}
