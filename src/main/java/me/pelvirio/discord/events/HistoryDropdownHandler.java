/*
 * Responds to Discord select-menu choices whose component ID is "history_select_" plus a player
 * UUID by showing one punishment case from that player's history as an ephemeral embed. The static
 * createHistorySelectMenus builds those menus, and each option's value is a case ID that the
 * handler parses back to find the entry. The handler defers the reply first, loads the player's
 * history, picks the matching entry, then makes a second lookup for a linked unban or unmute entry
 * before editing the reply through the interaction hook. createHistoryEntryEmbed assembles the
 * embed, drawing on helpers for the staff display, the avatar, duration text and JSON clean-up.
 */
package me.pelvirio.discord.events;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.utils.ZenithLogger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.selections.SelectOption;
import net.dv8tion.jda.api.components.selections.StringSelectMenu;
import net.dv8tion.jda.api.events.interaction.component.StringSelectInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public class HistoryDropdownHandler extends ListenerAdapter {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Fetched once from the plugin's database manager, so that manager must already be set up when
     * this handler is constructed.
     */
    private final HistoryRepository historyRepository;

    public HistoryDropdownHandler(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.historyRepository = plugin.getDatabaseManager().getHistoryRepository();
    }

    /**
     * Every select interaction reaches this listener, so menus with other IDs are ignored by the
     * prefix check.
     */
    @Override
    public void onStringSelectInteraction(StringSelectInteractionEvent event) {
        String componentId = event.getComponentId();

        if (!componentId.startsWith("history_select_")) {
            return;
        }

        // The prefix is 15 characters, so the rest of the ID is the UUID text written by
        // createHistorySelectMenus; malformed text makes UUID.fromString throw here, before any
        // reply is deferred.
        String playerUuidString = componentId.substring("history_select_".length());
        UUID playerUuid = UUID.fromString(playerUuidString);

        // Only the first selected value is used, and it holds a case ID as a decimal string.
        String selectedValue = event.getValues().get(0);

        // Deferring acknowledges the interaction before the async lookups, and every later branch
        // then edits this deferred reply through the hook.
        event.deferReply().setEphemeral(true).queue();

        historyRepository.getPlayerHistory(playerUuid).thenAcceptAsync(history -> {
            try {
                // A non-numeric value is caught below with its own message, while other exceptions
                // in this lambda fall through to the outer exceptionally handler.
                int caseId = Integer.parseInt(selectedValue);

                // The whole history is scanned for the case ID, and if IDs repeat only the first
                // match is shown.
                HistoryEntry selectedEntry = history.stream()
                        .filter(entry -> entry.getCaseId() == caseId)
                        .findFirst()
                        .orElse(null);

                if (selectedEntry == null) {
                    event.getHook().editOriginal("❌ History entry not found!").queue();
                    return;
                }

                // A null result means no linked unban or unmute exists, and if this lookup fails
                // the base embed is still sent without the extra fields.
                historyRepository.getUnbanUnmuteEntry(selectedEntry.getCaseId()).thenAcceptAsync(unbanUnmuteEntry -> {
                    EmbedBuilder embedBuilder = createHistoryEntryEmbed(selectedEntry);

                    if (unbanUnmuteEntry != null) {
                        addUnbanUnmuteInfo(embedBuilder, unbanUnmuteEntry);
                    }

                    event.getHook().editOriginalEmbeds(embedBuilder.build()).queue();

                }).exceptionally(throwable -> {
                    logger.warning("Error getting unban/unmute entry for case ID " + selectedEntry.getCaseId() + ": " + throwable.getMessage());
                    EmbedBuilder embedBuilder = createHistoryEntryEmbed(selectedEntry);
                    event.getHook().editOriginalEmbeds(embedBuilder.build()).queue();
                    return null;
                });

            } catch (NumberFormatException e) {
                logger.warning("Invalid case ID in history dropdown: " + selectedValue);
                event.getHook().editOriginal("❌ Invalid history entry selected!").queue();
            }
        }).exceptionally(throwable -> {
            // Reached when the history load fails or the first lambda throws anything other than
            // NumberFormatException.
            logger.error("Error getting history for dropdown: " + throwable.getMessage(), throwable);
            event.getHook().editOriginal("❌ Error loading history entry!").queue();
            return null;
        });
    }

    private EmbedBuilder createHistoryEntryEmbed(HistoryEntry entry) {
        EmbedBuilder embed = new EmbedBuilder();
        String punishmentType = entry.getPunishmentType();

        embed.setTitle("📜 History Entry #" + entry.getCaseId());

        // The colour comes from the upper-cased type, so "ban" and "BAN" both give red, and any
        // type not listed gets grey.
        switch (punishmentType.toUpperCase()) {
            case "WARN":
                embed.setColor(0xFFA500);
                break;
            case "MUTE":
                embed.setColor(0xFF8C00);
                break;
            case "BAN":
            case "IP_BAN":
            case "IPBAN":
                embed.setColor(0xFF0000);
                break;
            case "KICK":
                embed.setColor(0xFFFF00);
                break;
            default:
                embed.setColor(0x808080);
                break;
        }

        embed.addField("🔨 Punishment Type", punishmentType, true);
        embed.addField("Player", entry.getTargetName(), true);

        String staffDisplay = getStaffDisplay(entry);
        embed.addField("Staff", staffDisplay, true);

        String reason = entry.getReason();
        if (reason != null && !reason.isEmpty()) {
            embed.addField("Reason", reason, false);
        }

        String ip = entry.getTargetIp();
        if (ip != null && !ip.isEmpty()) {
            // The double bars are Discord spoiler markup, which hides the IP until the viewer
            // clicks it.
            embed.addField("IP Address", "||" + ip + "||", true);
        }

        // Stored timestamps are in milliseconds, while Discord's <t:…:F> markup needs Unix seconds
        // and renders them as a full local date and time.
        long timestamp = entry.getTimestamp() / 1000;
        embed.addField("Started", "<t:" + timestamp + ":F>", true);

        long duration = entry.getDuration();
        boolean isActive = entry.isActive();

        String statusText = "";
        String durationText = "";
        String expiringText = "";

        // Warnings and kicks take effect at once, so they get no duration or expiry fields.
        if ("WARN".equals(punishmentType) || "KICK".equals(punishmentType)) {
            durationText = "Immediate";
            statusText = "✅ Completed";
        } else if ("UNBAN".equals(punishmentType) || "UNMUTE".equals(punishmentType)) {
            durationText = "N/A";
            statusText = "✅ Completed";
        } else {
            // A duration of 0 (or -1) means permanent. Any other value is a length in seconds
            // counted from the entry timestamp.
            if (duration <= 0) {
                durationText = "Permanent";
                statusText = isActive ? "🟢 Active" : "🔴 Removed";
            } else {
                long durationSeconds = duration;
                // For example, a timestamp of 1000000 ms plus a duration of 3600 s gives an
                // expiry at 4600 s.
                long expirationTimestamp = entry.getTimestamp() / 1000 + duration;
                long currentTimestamp = System.currentTimeMillis() / 1000;

                // The comparison is strict, so during the exact expiry second the entry still
                // counts as not expired.
                boolean isExpired = currentTimestamp > expirationTimestamp;

                if (isExpired) {
                    durationText = formatDuration(durationSeconds);
                    statusText = "🔴 Expired";
                    // A plain <t:x> renders a fixed date for past expiries, while :R below renders
                    // relative text such as "in 2 hours".
                    expiringText = "<t:" + expirationTimestamp + ">";
                } else {
                    durationText = formatDuration(durationSeconds);
                    statusText = isActive ? "🟢 Active" : "🔴 Removed";
                    expiringText = "<t:" + expirationTimestamp + ":R>";
                }
            }
        }

        embed.addField("⏱️ Duration", durationText, true);
        embed.addField("🟢 Status", statusText, true);

        if (!expiringText.isEmpty()) {
            long currentTimestamp = System.currentTimeMillis() / 1000;
            // The expiry is worked out again only to choose the field label, matching the Expired
            // or Expiring branch above.
            long expirationTimestamp = entry.getTimestamp() / 1000 + duration;
            boolean isExpired = currentTimestamp > expirationTimestamp;

            String fieldName = isExpired ? "Expired at" : "Expiring in";
            embed.addField(fieldName, expiringText, true);
        }

        String additionalData = entry.getAdditionalData();
        if (additionalData != null && !additionalData.isEmpty()) {
            // This is a plain substring test, so it only matches the compact form with no spaces
            // around the colon.
            boolean isDiscordPunishment = additionalData.contains("\"source\":\"discord\"");

            // For example "template:mute_spam" shows "mute_spam" in a code block.
            if (additionalData.startsWith("template:")) {
                String templateName = additionalData.substring("template:".length());
                String sourceText = isDiscordPunishment ? "Discord Template" : "Template Used";
                embed.addField("" + sourceText, "```\n" + templateName + "\n```", true);
            } else if (additionalData.startsWith("manual")) {
                String sourceText = isDiscordPunishment ? "Discord Manual" : "Manual";
                embed.addField("Type", "```\n" + sourceText + "\n```", true);
            } else if (additionalData.startsWith("{")) {
                try {
                    // The IP is stripped from the JSON block because any non-empty IP on the entry
                    // is already shown above as a spoiler field.
                    String displayData = removeIpFromJson(additionalData);

                    if (isDiscordPunishment) {
                        embed.addField("Source", "```\nDiscord Bot\n```", true);
                    }

                    if (displayData.contains("\"original_case_id\"")) {
                        try {
                            String caseIdValue = extractOriginalCaseId(displayData);
                            if (caseIdValue != null) {
                                embed.addField("Original Case ID", "```\n#" + caseIdValue + "\n```", true);
                                // Removes the key together with a preceding comma:
                                // {"a":1,"original_case_id":42} becomes {"a":1}.
                                displayData = displayData.replaceAll(",\\s*\\\"original_case_id\\\"\\s*:\\s*\\d+", "");
                                // Handles the key in first position along with its trailing comma:
                                // {"original_case_id":42,"a":1} becomes {"a":1}.
                                displayData = displayData.replaceAll("\\\"original_case_id\\\"\\s*:\\s*\\d+\\s*,?", "");
                            }

                            embed.addField("Additional Data", "```json\n" + displayData + "\n```", false);
                        } catch (Exception e) {
                            embed.addField("Additional Data", "```json\n" + displayData + "\n```", false);
                        }
                    } else {
                        embed.addField("Additional Data", "```json\n" + displayData + "\n```", false);
                    }
                } catch (Exception e) {
                    // If clean-up throws, the raw string is shown in a plain code block instead of
                    // JSON-highlighted text.
                    embed.addField("Additional Data", "```\n" + additionalData + "\n```", false);
                }
            } else {
                embed.addField("Additional Data", "```\n" + additionalData + "\n```", false);
            }
        }

        String staffAvatarUrl = getStaffAvatarUrl(entry);
        if (staffAvatarUrl != null) {
            embed.setThumbnail(staffAvatarUrl);
        }

        // The footer icon is a 32-pixel head render of the punished player, built from the target
        // UUID.
        String playerAvatarUrl = "https://render.crafty.gg/2d/head/" + entry.getTargetUuid().toString() + "?size=32";
        embed.setFooter("Case ID: " + entry.getCaseId(), playerAvatarUrl);

        return embed;
    }

    /**
     * Console-like staff names map to one fixed head image, other staff use their UUID, and with
     * neither the embed gets no thumbnail.
     */
    private String getStaffAvatarUrl(HistoryEntry entry) {
        String staffName = entry.getStaffName();
        UUID staffUuid = entry.getStaffUuid();

        if (isConsoleStaff(staffName)) {
            return "https://render.crafty.gg/2d/head/f78a4d8d-d51b-4b39-98a3-230f2de0c670?size=128";
        }

        if (staffUuid != null) {
            return "https://render.crafty.gg/2d/head/" + staffUuid.toString() + "?size=128";
        }

        return null;
    }

    /**
     * The match is exact and case-sensitive against four names, so "console" in lower case is not
     * treated as console staff.
     */
    private boolean isConsoleStaff(String staffName) {
        if (staffName == null) return false;
        return staffName.equals("CONSOLE") || staffName.equals("Console") ||
                staffName.equals("Server") || staffName.equals("System");
    }

    private String getStaffDisplay(HistoryEntry entry) {
        String additionalData = entry.getAdditionalData();

        if (additionalData != null && additionalData.contains("\"source\":\"discord\"")) {
            try {
                String discordUserId = extractDiscordUserId(additionalData);
                if (discordUserId != null && !discordUserId.isEmpty()) {
                    return "<@" + discordUserId + ">";
                }
            } catch (Exception e) {
                logger.warning("Failed to extract Discord user ID from additional data: " + e.getMessage());
            }
        }

        return entry.getStaffName();
    }

    /**
     * Two spacings are accepted, no space or one space after the colon, and the result is the text
     * up to the next quote: {"discord_user_id":"123"} gives "123".
     */
    private String extractDiscordUserId(String jsonData) {
        try {
            int startIndex = jsonData.indexOf("\"discord_user_id\":\"");
            if (startIndex == -1) {
                startIndex = jsonData.indexOf("\"discord_user_id\": \"");
                if (startIndex == -1) {
                    return null;
                }
                startIndex += "\"discord_user_id\": \"".length();
            } else {
                startIndex += "\"discord_user_id\":\"".length();
            }

            int endIndex = jsonData.indexOf("\"", startIndex);
            if (endIndex == -1) {
                return null;
            }

            // An empty value such as "discord_user_id":"" returns an empty string, which
            // getStaffDisplay treats as missing.
            return jsonData.substring(startIndex, endIndex);
        } catch (Exception e) {
            logger.warning("Error extracting Discord user ID: " + e.getMessage());
            return null;
        }
    }

    private String removeIpFromJson(String jsonData) {
        // Removes an "ip" pair that follows a comma: {"a":1, "ip":"v"} becomes {"a":1}.
        String result = jsonData.replaceAll(", *\"ip\" *: *\"[^\"]*\"", "");
        // Removes an "ip" pair in first position together with its trailing comma:
        // {"ip":"v","a":1} becomes {"a":1}.
        result = result.replaceAll("\"ip\" *: *\"[^\"]*\" *,?", "");
        // These last two passes tidy any comma left dangling next to a brace after the removals
        // above.
        result = result.replaceAll(", *}", "}");
        result = result.replaceAll("\\{ *,", "{");
        return result;
    }

    private String extractOriginalCaseId(String jsonData) {
        try {
            // Only an unquoted run of digits matches, so a quoted value yields null and the key
            // stays in the displayed JSON.
            Pattern pattern = Pattern.compile("\"original_case_id\" *: *(\\d+)");
            Matcher matcher = pattern.matcher(jsonData);
            if (matcher.find()) {
                return matcher.group(1);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private void addUnbanUnmuteInfo(EmbedBuilder embed, HistoryEntry unbanUnmuteEntry) {
        String type = unbanUnmuteEntry.getPunishmentType();
        // Any type other than exactly "UNBAN" is labelled as an unmute.
        String action = "UNBAN".equals(type) ? "Unbanned" : "Unmuted";
        String emoji = "UNBAN".equals(type) ? "🔓" : "🔊";

        String staffDisplay = getStaffDisplay(unbanUnmuteEntry);
        embed.addField(emoji + " " + action + " by", staffDisplay, true);

        String reason = unbanUnmuteEntry.getReason();
        // The default "No reason provided" text is left out as carrying no information.
        if (reason != null && !reason.isEmpty() && !reason.equals("No reason provided")) {
            embed.addField(emoji + " " + action + " Reason", reason, true);
        }

        long timestamp = unbanUnmuteEntry.getTimestamp() / 1000;
        embed.addField(emoji + " " + action + " on", "<t:" + timestamp + ":F>", true);
        embed.addField(emoji + " " + action + " Case ID", "#" + unbanUnmuteEntry.getCaseId(), true);

        String additionalData = unbanUnmuteEntry.getAdditionalData();
        if (additionalData != null && additionalData.contains("\"source\":\"discord\"")) {
            embed.addField(emoji + " " + action + " Source", "Discord Bot", true);
        }
    }

    /**
     * At most two units are shown and smaller units are dropped: 3661 gives "1 hour 1 minute" and
     * 90061 gives "1 day 1 hour".
     */
    private String formatDuration(long seconds) {
        if (seconds < 60) {
            return seconds + " second" + (seconds == 1 ? "" : "s");
        }

        if (seconds < 3600) {
            long minutes = seconds / 60;
            long remainingSeconds = seconds % 60;

            if (remainingSeconds == 0) {
                return minutes + " minute" + (minutes == 1 ? "" : "s");
            } else {
                return minutes + " minute" + (minutes == 1 ? "" : "s") + " " + remainingSeconds + " second" + (remainingSeconds == 1 ? "" : "s");
            }
        }

        if (seconds < 86400) {
            long hours = seconds / 3600;
            long remainingMinutes = (seconds % 3600) / 60;

            if (remainingMinutes == 0) {
                return hours + " hour" + (hours == 1 ? "" : "s");
            } else {
                return hours + " hour" + (hours == 1 ? "" : "s") + " " + remainingMinutes + " minute" + (remainingMinutes == 1 ? "" : "s");
            }
        }

        long days = seconds / 86400;
        long remainingHours = (seconds % 86400) / 3600;

        if (remainingHours == 0) {
            return days + " day" + (days == 1 ? "" : "s");
        } else {
            return days + " day" + (days == 1 ? "" : "s") + " " + remainingHours + " hour" + (remainingHours == 1 ? "" : "s");
        }
    }

    /**
     * The work is synchronous and the future is already complete, so callers can chain on it
     * without waiting.
     */
    public static CompletableFuture<List<ActionRow>> createHistorySelectMenus(List<HistoryEntry> history, UUID playerUuid) {
        List<ActionRow> actionRows = new ArrayList<>();

        // Unban and unmute records are left out of the menus and only appear as extra fields on
        // the case they reverse.
        List<HistoryEntry> punishmentHistory = history.stream()
                .filter(entry -> !"UNBAN".equals(entry.getPunishmentType()) && !"UNMUTE".equals(entry.getPunishmentType()))
                .collect(Collectors.toList());

        // Entries are split into groups of 25, one menu per group, so 60 entries give menus of 25,
        // 25 and 10, all sharing the same component ID.
        for (int i = 0; i < punishmentHistory.size(); i += 25) {
            int endIndex = Math.min(i + 25, punishmentHistory.size());
            List<HistoryEntry> chunk = punishmentHistory.subList(i, endIndex);

            List<SelectOption> options = chunk.stream()
                    .map(entry -> {
                        String description = entry.getPunishmentType();
                        if (entry.getReason() != null && !entry.getReason().isEmpty()) {
                            String reason = entry.getReason();
                            // The reason is cut to 100 characters, 97 plus "...", before being
                            // joined to the type.
                            if (reason.length() > 100) {
                                reason = reason.substring(0, 97) + "...";
                            }
                            description += " - " + reason;
                        }

                        // The value is the case ID as a string, which the handler parses back with
                        // Integer.parseInt.
                        return SelectOption.of(
                                "History #" + entry.getCaseId(),
                                String.valueOf(entry.getCaseId())
                        ).withDescription(description);
                    })
                    .collect(Collectors.toList());

            StringSelectMenu selectMenu = StringSelectMenu.create("history_select_" + playerUuid.toString())
                    .setPlaceholder("Select a history entry to view details...")
                    .addOptions(options)
                    .build();

            actionRows.add(ActionRow.of(selectMenu));
        }

        return CompletableFuture.completedFuture(actionRows);
    }
}
