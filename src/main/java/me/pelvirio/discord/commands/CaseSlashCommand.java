/*
 * Answers the "case" slash command by looking up one moderation history entry by its numeric ID
 * and showing it as an ephemeral embed. After the permission check, the reply is deferred and the
 * work moves to a Bukkit async task, where the case is fetched, then any linked unban or unmute
 * entry is looked up. The original deferred reply is edited with either an error text or the embed
 * built by createCaseEmbed. Optional unban/unmute details are appended by addUnbanUnmuteInfo when
 * found.
 */
package me.pelvirio.discord.commands;

import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.utils.ZenithLogger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class CaseSlashCommand extends ListenerAdapter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final HistoryRepository historyRepository;
    
    public CaseSlashCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.historyRepository = plugin.getDatabaseManager().getHistoryRepository();
    }
    
    /**
     * The option is declared required, so Discord always sends "caseid" and the lookup of it below
     * relies on that.
     */
    public static SlashCommandData getCommandData() {
        return Commands.slash("case", "View detailed information about a case ID")
                .addOption(OptionType.STRING, "caseid", "Case ID (with or without # prefix)", true);
    }
    
    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        if (!event.getName().equals("case")) return;
        if (!plugin.getDiscordPermissionManager().hasPermission(event, "case")) {
            event.reply(plugin.getDiscordPermissionManager().getPermissionDeniedMessage("case"))
                 .setEphemeral(true)
                 .queue();
            return;
        }
        
        // Read before deferring so the raw text is also available for the error log in the catch
        // block.
        String caseIdInput = event.getOption("caseid").getAsString();
        
        // Deferring acknowledges the interaction before the slow database work, since Discord
        // expects a response within a few seconds. Making it ephemeral here keeps every later edit
        // visible only to the caller.
        event.deferReply().setEphemeral(true).queue();
        // Runs off the server's main thread because future.get() below blocks until the database
        // answers.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                int caseId = parseCaseId(caseIdInput);
                // parseCaseId returns -1 for unparsable text, and zero or negative IDs such as
                // "#0" or "#-5" are rejected here too.
                if (caseId <= 0) {
                    event.getHook().editOriginal("❌ Invalid case ID format. Use a number like `123` or `#123`").queue();
                    return;
                }
                CompletableFuture<HistoryEntry> future = historyRepository.getHistoryEntryByCaseId(caseId);
                
                // A failed lookup surfaces as an ExecutionException, which the outer catch turns
                // into an error reply.
                HistoryEntry entry = future.get();
                if (entry == null) {
                    event.getHook().editOriginal("❌ Case **#" + caseId + "** not found!").queue();
                    return;
                }
                // The second lookup is not blocked on. Its callbacks run on whichever thread
                // completes the future, after this task has already returned.
                historyRepository.getUnbanUnmuteEntry(entry.getCaseId())
                    .thenAccept(unbanUnmuteEntry -> {
                        EmbedBuilder embed = createCaseEmbed(entry);
                        
                        if (unbanUnmuteEntry != null) {
                            addUnbanUnmuteInfo(embed, unbanUnmuteEntry);
                        }
                        
                        event.getHook().editOriginalEmbeds(embed.build()).queue();
                    })
                    .exceptionally(throwable -> {
                        logger.warning("Error getting unban/unmute entry for case ID " + entry.getCaseId() + ": " + throwable.getMessage());
                        EmbedBuilder embed = createCaseEmbed(entry);
                        event.getHook().editOriginalEmbeds(embed.build()).queue();
                        return null;
                    });
            } catch (Exception e) {
                logger.error("Error in case command for: " + caseIdInput, e);
                event.getHook().editOriginal("❌ Error processing case command: " + e.getMessage()).queue();
            }
        });
    }
    
    /**
     * Strips at most one leading '#' and does not trim spaces, so " 12" or values beyond int range
     * fall into the catch and give -1.
     */
    private int parseCaseId(String input) {
        try {
            String cleaned = input.startsWith("#") ? input.substring(1) : input;
            return Integer.parseInt(cleaned);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    private EmbedBuilder createCaseEmbed(HistoryEntry entry) {
        EmbedBuilder embed = new EmbedBuilder();
        String punishmentType = entry.getPunishmentType();
        
        embed.setTitle("📜 Case #" + entry.getCaseId());
        
        int color = getPunishmentColor(punishmentType);
        embed.setColor(color);
        
        String thumbnailUrl = getStaffThumbnailUrl(entry.getStaffName());
        embed.setThumbnail(thumbnailUrl);
        
        embed.setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/f78a4d8d-d51b-4b39-98a3-230f2de0c670?size=32");

        embed.addField("Case ID", "**#" + entry.getCaseId() + "**", true);
        embed.addField("Action", "**" + getPunishmentDisplayName(punishmentType) + "**", true);
        embed.addField("🟢 Status", entry.isActive() ? "**Active**" : "**Inactive**", true);
        embed.addField("Target", "**" + entry.getTargetName() + "**", true);
        embed.addField("Target UUID", "`" + entry.getTargetUuid().toString() + "`", true);
        
        org.bukkit.entity.Player onlinePlayer = Bukkit.getPlayer(entry.getTargetUuid());
        String onlineStatus = onlinePlayer != null ? "🟢 **Online**" : "🔴 **Offline**";
        embed.addField("Online Status", onlineStatus, true);
        
        embed.addField("Staff", "**" + entry.getStaffName() + "**", true);
        embed.addField("Reason", "**" + entry.getReason() + "**", false);
        
        long timestamp = entry.getTimestamp();
        // Timestamps are stored in milliseconds while Discord's <t:...> markup takes seconds, e.g.
        // 90500 ms becomes <t:90:F>. F renders a full date and R a relative time.
        embed.addField("Issued", "<t:" + (timestamp / 1000) + ":F>", true);
        embed.addField("Issued (Relative)", "<t:" + (timestamp / 1000) + ":R>", true);
        
        // Duration 0 (or -1) means permanent. Any other value is a length in seconds.
        if (entry.getDuration() <= 0) {
            embed.addField("⏱️ Duration", "**Permanent**", true);
        } else {
            // Example: duration 90000 s gives 90,000,000 ms. formatDuration turns that into "1
            // day", because 25 hours floor to one day.
            long durationMs = entry.getDuration() * 1000L;
            String durationText = formatDuration(durationMs);
            embed.addField("⏱️ Duration", "**" + durationText + "**", true);
            
            // For example, timestamp 1000 with duration 3600 s expires at 3601000 ms.
            long expirationTime = timestamp + durationMs;
            long currentTime = System.currentTimeMillis();
            if (currentTime >= expirationTime) {
                // The plain <t:x> form uses Discord's default short date-time style.
                embed.addField("Expired At", "<t:" + (expirationTime / 1000) + ">", true);
            } else {
                embed.addField("Expiring In", "<t:" + (expirationTime / 1000) + ":R>", true);
            }
        }
        
        // Null, empty and "{}" are all treated as no extra data.
        if (entry.getAdditionalData() != null && !entry.getAdditionalData().isEmpty() && !entry.getAdditionalData().equals("{}")) {
            String additionalData = entry.getAdditionalData();
            // The patterns only match string values written with no spaces around the colon. Any
            // other spacing or a non-string value is shown unchanged.
            additionalData = additionalData.replaceAll("\"ip\":\"[^\"]*\"", "\"ip\":\"[REDACTED]\"");
            additionalData = additionalData.replaceAll("\"target_ip\":\"[^\"]*\"", "\"target_ip\":\"[REDACTED]\"");
            embed.addField("Additional Data", "```json\n" + additionalData + "\n```", false);
        }
        
        return embed;
    }
    
    /**
     * Only an exact "UNBAN" is labelled Unbanned. Any other type, in any case, is labelled
     * Unmuted.
     */
    private void addUnbanUnmuteInfo(EmbedBuilder embed, HistoryEntry unbanUnmuteEntry) {
        String action = unbanUnmuteEntry.getPunishmentType().equals("UNBAN") ? "Unbanned" : "Unmuted";
        String emoji = unbanUnmuteEntry.getPunishmentType().equals("UNBAN") ? "🔓" : "🔊";
        embed.addField(emoji + " " + action, "**" + unbanUnmuteEntry.getStaffName() + "**", true);
        embed.addField(action + " At", "<t:" + (unbanUnmuteEntry.getTimestamp() / 1000) + ":F>", true);
        embed.addField(action + " (Relative)", "<t:" + (unbanUnmuteEntry.getTimestamp() / 1000) + ":R>", true);
        
        // The unban/unmute reason field is left out when blank rather than shown as empty bold
        // text.
        if (unbanUnmuteEntry.getReason() != null && !unbanUnmuteEntry.getReason().isEmpty()) {
            embed.addField(action + " Reason", "**" + unbanUnmuteEntry.getReason() + "**", false);
        }
    }
    
    private int getPunishmentColor(String punishmentType) {
        // Upper-casing lets "ban" and "BAN" match alike. The type must be non-null because
        // toUpperCase is called on it.
        return switch (punishmentType.toUpperCase()) {
            case "BAN", "IP_BAN", "IPBAN" -> 0xFF0000; // Red
            case "MUTE" -> 0xFFA500; // Orange
            case "WARN" -> 0xFFFF00; // Yellow
            case "KICK" -> 0xFF6B35; // Orange-red
            case "UNBAN", "UNMUTE" -> 0x00FF00; // Green
            default -> 0x808080; // Gray
        };
    }
    
    private String getPunishmentDisplayName(String punishmentType) {
        return switch (punishmentType.toUpperCase()) {
            case "BAN" -> "Ban";
            case "IP_BAN", "IPBAN" -> "IP Ban";
            case "MUTE" -> "Mute";
            case "WARN" -> "Warning";
            case "KICK" -> "Kick";
            case "UNBAN" -> "Unban";
            case "UNMUTE" -> "Unmute";
            // Unknown types are shown exactly as stored, keeping their original casing.
            default -> punishmentType;
        };
    }
    
    /**
     * The fixed default head image is used for CONSOLE, for staff not online on this server
     * (getPlayer matches online players only), and if the lookup throws.
     */
    private String getStaffThumbnailUrl(String staffName) {
        if ("CONSOLE".equals(staffName)) {
            return "https://render.crafty.gg/2d/head/f78a4d8d-d51b-4b39-98a3-230f2de0c670?size=128";
        }
        
        try {
            org.bukkit.entity.Player player = Bukkit.getPlayer(staffName);
            if (player == null) {
                return "https://render.crafty.gg/2d/head/f78a4d8d-d51b-4b39-98a3-230f2de0c670?size=128";
            }
            
            return "https://render.crafty.gg/2d/head/" + player.getUniqueId().toString() + "?size=128";
        } catch (Exception e) {
            return "https://render.crafty.gg/2d/head/f78a4d8d-d51b-4b39-98a3-230f2de0c670?size=128";
        }
    }
    
    /**
     * Only the largest non-zero unit is shown and the remainder is dropped, e.g. 3 h 59 min gives
     * "3 hours". 59 s gives "59 seconds".
     */
    private String formatDuration(long durationMs) {
        long seconds = durationMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        if (days > 0) {
            return days + " day" + (days != 1 ? "s" : "");
        } else if (hours > 0) {
            return hours + " hour" + (hours != 1 ? "s" : "");
        } else if (minutes > 0) {
            return minutes + " minute" + (minutes != 1 ? "s" : "");
        } else {
            return seconds + " second" + (seconds != 1 ? "s" : "");
        }
    }
}
