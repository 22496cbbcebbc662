/*
 * Posts moderation events as embeds to Discord text channels, choosing the channel for each event
 * type from DiscordChannelConfig. Each public log method follows the same path. It stops unless
 * the config is enabled and a JDA client has been supplied through setJda, then looks up the
 * configured channel ID and warns when that ID matches no channel. Finally it builds the embed and
 * queues the send. Punishment embeds come from createPunishmentEmbed, whose Discord-specific
 * helpers pull keys out of the entry's JSON-like additional data with regular expressions.
 */
package me.pelvirio.modules.discord;

import java.time.Instant;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.utils.ZenithLogger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

public class DiscordChannelLogger {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final DiscordChannelConfig config;
    /**
     * Stays null until setJda is called, and every log method silently does nothing until then.
     */
    private JDA jda;

    public DiscordChannelLogger(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.config = new DiscordChannelConfig(plugin);
    }

    public void setJda(JDA jda) {
        this.jda = jda;
    }

    public void reloadConfig() {
        config.reloadConfig();
        logger.info("Discord Channel Logger configuration reloaded");
    }

    public void logKick(HistoryEntry entry) {
        if (!config.isEnabled() || jda == null) return;

        String channelId = config.getKickLogChannel();
        // An empty ID means this event type is not configured, so the method returns quietly; only
        // an ID that resolves to no channel produces a warning.
        if (channelId == null || channelId.isEmpty()) return;

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("Kick log channel not found: " + channelId);
            return;
        }

        EmbedBuilder embed = createPunishmentEmbed(entry, "Player Kicked", 0xFF6B35);
        // queue sends asynchronously and returns at once, so a failed send is not reported back to
        // this method.
        channel.sendMessageEmbeds(embed.build()).queue();
    }

    public void logBan(HistoryEntry entry) {
        logger.debug(" logBan called - enabled: " + config.isEnabled() + ", jda: " + (jda != null));

        if (!config.isEnabled() || jda == null) return;

        String channelId = config.getBanLogChannel();
        logger.debug(" Ban channel ID: " + channelId);

        if (channelId == null || channelId.isEmpty()) return;

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("Ban log channel not found: " + channelId);
            return;
        }

        logger.debug(" Sending ban embed to channel: " + channel.getName());
        EmbedBuilder embed = createPunishmentEmbed(entry, "\uD83D\uDD28 Player Banned", 0xFF0000);
        channel.sendMessageEmbeds(embed.build()).queue();
    }

    public void logUnban(HistoryEntry entry) {
        if (!config.isEnabled() || jda == null) return;

        String channelId = config.getUnbanLogChannel();
        if (channelId == null || channelId.isEmpty()) return;

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("Unban log channel not found: " + channelId);
            return;
        }

        EmbedBuilder embed = createPunishmentEmbed(entry, "\uD83D\uDD13 Player Unbanned", 0x00FF00);
        channel.sendMessageEmbeds(embed.build()).queue();
    }

    public void logMute(HistoryEntry entry) {
        if (!config.isEnabled() || jda == null) return;

        String channelId = config.getMuteLogChannel();
        if (channelId == null || channelId.isEmpty()) return;

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("Mute log channel not found: " + channelId);
            return;
        }

        EmbedBuilder embed = createPunishmentEmbed(entry, "Player Muted", 0xFFA500);
        channel.sendMessageEmbeds(embed.build()).queue();
    }

    public void logUnmute(HistoryEntry entry) {
        if (!config.isEnabled() || jda == null) return;

        String channelId = config.getUnmuteLogChannel();
        if (channelId == null || channelId.isEmpty()) return;

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("Unmute log channel not found: " + channelId);
            return;
        }

        EmbedBuilder embed = createPunishmentEmbed(entry, "\uD83D\uDD0A Player Unmuted", 0x00FF00);
        channel.sendMessageEmbeds(embed.build()).queue();
    }

    public void logWarn(HistoryEntry entry) {
        if (!config.isEnabled() || jda == null) return;

        String channelId = config.getWarnLogChannel();
        if (channelId == null || channelId.isEmpty()) return;

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("Warn log channel not found: " + channelId);
            return;
        }

        EmbedBuilder embed = createPunishmentEmbed(entry, "\u26A0\uFE0F Player Warned", 0xFFFF00);
        channel.sendMessageEmbeds(embed.build()).queue();
    }

    public void logAutoMod(String playerName, String message, String detected, String type) {
        if (!config.isEnabled() || jda == null) return;

        String channelId = config.getAutoModLogChannel();
        if (channelId == null || channelId.isEmpty()) return;

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            logger.warning("AutoMod log channel not found: " + channelId);
            return;
        }

        // Any type other than exactly word_filter is rendered as spam, with detected shown as the
        // spam kind in the Type field rather than as a separate Detected Word field.
        boolean isWordFilter = type.equals("word_filter");

        EmbedBuilder embed = new EmbedBuilder()
            .setTitle(isWordFilter ? "\uD83D\uDEA8 AutoMod - Word Filter" : "\u26A0\uFE0F AutoMod - AntiSpam")
            .setColor(isWordFilter ? 0xFF0000 : 0xFF8800)
            .setTimestamp(Instant.now());

        embed.addField("Player", playerName, true);
        embed.addField("Type", isWordFilter ? "Word Filter" : "Spam (" + detected + ")", true);
        // The backticks make Discord show the message as inline code.
        embed.addField("Message", "`" + message + "`", false);

        if (isWordFilter) {
            embed.addField("Detected Word", "`" + detected + "`", true);
        }

        embed.setFooter("Zenith-Mod AutoMod");

        channel.sendMessageEmbeds(embed.build()).queue();
    }

    /**
     * Fields appear in call order: player, UUID and type; then the optional original case, reason,
     * staff, duration and expiry; then the case ID and Discord source details. The embed timestamp
     * is the entry's epoch-millisecond timestamp, not the current time.
     */
    private EmbedBuilder createPunishmentEmbed(HistoryEntry entry, String title, int color) {
        EmbedBuilder embed = new EmbedBuilder()
            .setTitle(title)
            .setColor(color)
            .setTimestamp(Instant.ofEpochMilli(entry.getTimestamp()));

        embed.addField("Player", entry.getTargetName(), true);
        embed.addField("UUID", "`" + entry.getTargetUuid().toString() + "`", true);
        embed.addField("\uD83D\uDD28 Type", entry.getPunishmentType(), true);

        String additionalData = entry.getAdditionalData();
        logger.debug("Additional data for " + entry.getPunishmentType() + ": " + additionalData);

        // original_case_id is stored as an unquoted number, which extractFromJson cannot match
        // because it captures only quoted strings, so this uses its own pattern; for example
        // "original_case_id":42 adds the field #42.
        if (additionalData != null && additionalData.contains("original_case_id")) {
            try {
                java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("\"original_case_id\":(\\d+)");
                java.util.regex.Matcher matcher = pattern.matcher(additionalData);
                if (matcher.find()) {
                    int originalCaseId = Integer.parseInt(matcher.group(1));
                    embed.addField("Original Ban Case", "#" + originalCaseId, true);
                } else {
                    logger.warning("Could not match original_case_id pattern in: " + additionalData);
                }
            } catch (Exception e) {
                logger.warning("Failed to parse original_case_id from additionalData: " + e.getMessage());
                e.printStackTrace();
            }
        }
        String reason = entry.getReason();
        // A null or empty reason leaves out the field instead of showing a blank value.
        if (reason != null && !reason.isEmpty()) {
            embed.addField("Reason", reason, false);
        }

        String staffDisplay = getStaffDisplay(entry);
        embed.addField("Staff", staffDisplay, true);

        // Duration is in seconds and the timestamp in milliseconds, hence the multiplication by
        // 1000; a duration of zero or less skips both the duration and the expiry fields.
        if (entry.getDuration() > 0) {
            String duration = formatDuration(entry.getDuration());
            embed.addField("\u23F1\uFE0F Duration", duration, true);

            // Example: a timestamp of 1,000,000 ms and a duration of 60 s give an expiryTime of
            // 1,060,000 ms, which becomes 1060 seconds for Discord's <t:...> timestamp markup.
            long expiryTime = entry.getTimestamp() + (entry.getDuration() * 1000L);
            long currentTime = System.currentTimeMillis();
            // An entry that is active and not yet expired shows a relative countdown through the
            // :R style; otherwise the absolute expiry time is shown.
            if (entry.isActive() && expiryTime > currentTime) {
                long expiryTimestamp = expiryTime / 1000;
                embed.addField("Expiring in", "<t:" + expiryTimestamp + ":R>", true);
            } else if (!entry.isActive() || expiryTime <= currentTime) {
                long expiryTimestamp = expiryTime / 1000;
                embed.addField("Expired at", "<t:" + expiryTimestamp + ">", true);
            }
        }
        embed.addField("Case ID", "#" + entry.getCaseId(), true);

        if (config.showDiscordInfo()) {
            addDiscordInfo(embed, entry);
        }

        // The thumbnail is a head render looked up by the target's UUID.
        if (config.showTargetAvatar()) {
            String targetAvatarUrl = "https://render.crafty.gg/2d/head/" + entry.getTargetUuid().toString() + "?size=128";
            embed.setThumbnail(targetAvatarUrl);
        }

        // The footer icon is the Discord staff avatar when one is available, otherwise a fixed
        // fallback head image.
        embed.setFooter("Zenith-Mod", getStaffAvatarUrl(entry));

        return embed;
    }

    /**
     * Adds source details only when the additional data contains the exact text "source":"discord"
     * with no spaces around the colon; without a discord_user_id nothing is added.
     */
    private void addDiscordInfo(EmbedBuilder embed, HistoryEntry entry) {
        String additionalData = entry.getAdditionalData();

        if (additionalData == null || !additionalData.contains("\"source\":\"discord\"")) {
            return;
        }

        try {
            String discordUserId = extractFromJson(additionalData, "discord_user_id");
            String discordUsername = extractFromJson(additionalData, "discord_username");
            String discordDisplayName = extractFromJson(additionalData, "discord_display_name");

            if (discordUserId != null) {
                embed.addField("Source", "Discord Bot", true);
                embed.addField("Discord User", "<@" + discordUserId + ">", true);

                // The display name is shown only when it differs from the username, which includes
                // the case where no username was stored.
                if (discordDisplayName != null && !discordDisplayName.equals(discordUsername)) {
                    embed.addField("Display Name", discordDisplayName, true);
                }
            }
        } catch (Exception e) {
            logger.warning("Failed to parse Discord additional data: " + e.getMessage());
        }
    }

    /**
     * A Discord-sourced entry with a user ID shows a Discord mention tagged (Discord) instead of
     * the stored staff name; every other entry falls back to getStaffName.
     */
    private String getStaffDisplay(HistoryEntry entry) {
        String additionalData = entry.getAdditionalData();

        if (additionalData != null && additionalData.contains("\"source\":\"discord\"")) {
            try {
                String discordUserId = extractFromJson(additionalData, "discord_user_id");
                if (discordUserId != null) {
                    return "<@" + discordUserId + "> (Discord)";
                }
            } catch (Exception ignored) {}
        }

        return entry.getStaffName();
    }

    private String getStaffAvatarUrl(HistoryEntry entry) {
        String additionalData = entry.getAdditionalData();

        // Requires the flag to be on, the discord source marker, a user ID and a non-empty avatar
        // hash; the Discord avatar address is then built from the user ID and hash at size 32, the
        // same size as the fallback.
        if (config.showDiscordStaffAvatar() && additionalData != null && additionalData.contains("\"source\":\"discord\"")) {
            try {
                String discordUserId = extractFromJson(additionalData, "discord_user_id");
                String discordAvatar = extractFromJson(additionalData, "discord_avatar");

                if (discordUserId != null && discordAvatar != null && !discordAvatar.isEmpty()) {
                    return "https://cdn.discordapp.com/avatars/" + discordUserId + "/" + discordAvatar + ".png?size=32";
                }
            } catch (Exception ignored) {}
        }

        return "https://render.crafty.gg/2d/head/f78a4d8d-d51b-4b39-98a3-230f2de0c670?size=32";
    }

    /**
     * Finds the first "key": "value" pair, allowing whitespace around the colon, and returns the
     * value without quotes. An absent key, a non-string value or an empty string value all give
     * null. The key goes into the pattern unescaped, so it must not contain regex metacharacters.
     */
    private String extractFromJson(String json, String key) {
        try {
            java.util.regex.Pattern p = java.util.regex.Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]+)\"");
            java.util.regex.Matcher m = p.matcher(json);
            if (m.find()) {
                return m.group(1);
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and leaves out zero units; for example
     * 90061 gives 1d 1h 1m 1s and 3600 gives 1h. -1 is rendered as Permanent, and zero yields an
     * empty string.
     */
    private String formatDuration(long seconds) {
        if (seconds == -1) {
            return "Permanent";
        }

        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        StringBuilder result = new StringBuilder();
        if (days > 0) result.append(days).append("d ");
        if (hours > 0) result.append(hours).append("h ");
        if (minutes > 0) result.append(minutes).append("m ");
        if (secs > 0) result.append(secs).append("s");

        // trim removes the trailing space left when the last unit printed is not seconds.
        return result.toString().trim();
    }
}
