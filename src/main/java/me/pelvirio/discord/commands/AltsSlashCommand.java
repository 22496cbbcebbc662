/*
 * Serves a Discord slash command that finds a Minecraft player and pages through the accounts the
 * player repository links to them as alts, with one alt per embed page. The slash handler checks
 * permission and defers a private reply. On a Bukkit async task it then resolves the player, loads
 * the alts and edits the reply to show the first page and five pagination buttons. Each button's
 * component ID carries its action, the player's UUID and the page shown, so the button handler
 * keeps no state: it reloads the player and alt list and recomputes the page. Both handlers share
 * the embed and button builders.
 */
package me.pelvirio.discord.commands;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.modules.check.CheckConfig;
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
import org.bukkit.entity.Player;

public class AltsSlashCommand extends ListenerAdapter {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final PlayerRepository playerRepository;
    private final CheckConfig checkConfig;

    /**
     * The repository is fetched from the database manager here, once, so that manager must be set
     * up before this listener is built.
     */
    public AltsSlashCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.playerRepository = plugin.getDatabaseManager().getPlayerRepository();
        this.checkConfig = new CheckConfig(plugin);
    }

    /**
     * The handler reads the "player" option without a null check and relies on it being marked
     * required here.
     */
    public static SlashCommandData getCommandData() {
        return Commands.slash("alts", "Get alternative accounts (alts) of a Minecraft player")
                .addOption(OptionType.STRING, "player", "Player name or UUID", true);
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Every slash event reaches every registered listener, so events for other commands are
        // ignored by name.
        if (!event.getName().equals("alts")) {
            return;
        }

        if (!plugin.getDiscordPermissionManager().hasPermission(event, "alts")) {
            event.reply(plugin.getDiscordPermissionManager().getPermissionDeniedMessage("alts"))
                    .setEphemeral(true)
                    .queue();
            return;
        }

        String playerInput = event.getOption("player").getAsString();

        // Discord expects an acknowledgement within three seconds, so the reply is deferred before
        // the slow lookup. Later edits through getHook change this deferred message, which only
        // the caller can see.
        event.deferReply().setEphemeral(true).queue();

        // The blocking get() calls run on a worker thread, so they never stall the server's main
        // thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                PlayerData playerData = getPlayerData(playerInput).get();
                if (playerData == null) {
                    event.getHook().editOriginal("❌ Player not found: " + playerInput).queue();
                    return;
                }

                List<PlayerData> altAccounts = playerRepository.getAltAccounts(playerData.getUuid()).get();

                if (altAccounts.isEmpty()) {
                    EmbedBuilder embed = new EmbedBuilder()
                            .setTitle("🔍 Alt Accounts")
                            .setDescription("No alternative accounts found for **" + playerData.getPlayerName() + "**")
                            .setColor(0x7F7F7F)
                            .setThumbnail("https://render.crafty.gg/2d/head/" + playerData.getUuid().toString() + "?size=128")
                            .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/00000000-0000-4000-8000-000000000000?size=32");

                    event.getHook().editOriginalEmbeds(embed.build()).queue();
                    return;
                }

                // Each page shows one alt, so the page count equals the alt count. For example, 3
                // alts give pages 0 to 2, and the first title reads "1 of 3".
                int totalPages = altAccounts.size();
                int currentPage = 0;

                EmbedData embedData = createAltEmbed(altAccounts, currentPage, totalPages, playerData.getPlayerName()).get();
                List<Button> buttons = createPaginationButtons(currentPage, totalPages, playerData.getUuid().toString());

                event.getHook().editOriginalEmbeds(embedData.embed.build())
                        .setComponents(ActionRow.of(buttons))
                        .queue();

            } catch (Exception e) {
                logger.error("Error getting alt accounts for: " + playerInput, e);
                event.getHook().editOriginal("❌ Error getting alt accounts: " + e.getMessage()).queue();
            }
        });
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        if (!event.getComponentId().startsWith("alts_")) {
            return;
        }

        // An ID such as "alts_next_<uuid>_2" splits into four parts: "alts", "next", the UUID and
        // "2". The UUID's hyphens are not split. IDs with fewer parts are dropped without a reply.
        String[] parts = event.getComponentId().split("_");
        if (parts.length < 4) return;

        String action = parts[1];
        String playerUuid = parts[2];
        int currentPage = Integer.parseInt(parts[3]);

        // deferEdit acknowledges the click, and the hook then edits the message the button is on
        // rather than sending a new one.
        event.deferEdit().queue();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                PlayerData playerData = getPlayerDataByUuid(UUID.fromString(playerUuid)).get();
                if (playerData == null) {
                    event.getHook().editOriginal("❌ Player not found").queue();
                    return;
                }

                // The alt list is reloaded on every click, so the page count reflects current data
                // and not the data from when the message was posted.
                List<PlayerData> altAccounts = playerRepository.getAltAccounts(playerData.getUuid()).get();
                int totalPages = altAccounts.size();
                int newPage;

                // The stored page is the one on screen, and the target page comes from it. Suppose
                // page 4 was shown but only 3 alts remain: "prev" gives max(0, min(2, 3)) = 2 and
                // "next" gives min(2, 5) = 2.
                switch (action) {
                    case "first" -> newPage = 0;
                    case "prev" -> newPage = Math.max(0, Math.min(totalPages - 1, currentPage - 1));
                    case "next" -> newPage = Math.min(totalPages - 1, currentPage + 1);
                    case "last" -> newPage = totalPages - 1;
                    default -> newPage = currentPage;
                }

                EmbedData embedData = createAltEmbed(altAccounts, newPage, totalPages, playerData.getPlayerName()).get();
                List<Button> buttons = createPaginationButtons(newPage, totalPages, playerUuid);

                event.getHook().editOriginalEmbeds(embedData.embed.build())
                        .setComponents(ActionRow.of(buttons))
                        .queue();

            } catch (Exception e) {
                logger.error("Error handling alt pagination", e);
                event.getHook().editOriginal("❌ Error updating alt accounts: " + e.getMessage()).queue();
            }
        });
    }

    /**
     * Wraps the synchronous result in an already-completed future, so get() on it returns at once.
     */
    private CompletableFuture<EmbedData> createAltEmbed(List<PlayerData> altAccounts, int currentPage, int totalPages, String originalPlayerName) {
        return CompletableFuture.completedFuture(createAltEmbedSync(altAccounts, currentPage, totalPages, originalPlayerName));
    }

    private EmbedData createAltEmbedSync(List<PlayerData> altAccounts, int currentPage, int totalPages, String originalPlayerName) {
        // The slash handler deals with an empty list itself, so this branch is reached from a
        // button click after all alts have gone.
        if (altAccounts.isEmpty()) {
            EmbedBuilder embed = new EmbedBuilder()
                    .setTitle("🔍 Alt Accounts")
                    .setDescription("No alternative accounts found for **" + originalPlayerName + "**")
                    .setColor(0x7F7F7F)
                    .setThumbnail("https://render.crafty.gg/2d/head/" + originalPlayerName + "?size=128")
                    .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/00000000-0000-4000-8000-000000000000?size=32");
            return new EmbedData(embed);
        }

        // currentPage indexes the list directly, so callers must keep it between 0 and size minus
        // 1.
        PlayerData altAccount = altAccounts.get(currentPage);
        Player onlinePlayer = Bukkit.getPlayer(altAccount.getUuid());
        // Bukkit.getPlayer finds a player only if they are connected to this server. Green marks
        // online and orange marks offline.
        boolean isOnline = onlinePlayer != null;

        int accuracy = calculateAccuracy(altAccount, altAccounts);

        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("🔍 Alt Account #" + (currentPage + 1) + " of " + totalPages)
                .setDescription("Alternative account for **" + originalPlayerName + "**")
                .setColor(isOnline ? 0x00FF00 : 0xFF6B35)
                .setThumbnail("https://render.crafty.gg/2d/head/" + altAccount.getUuid().toString() + "?size=128")
                .setFooter("Zenith-Mod", "https://render.crafty.gg/2d/head/" + altAccount.getUuid().toString() + "?size=32");

        embed.addField("Player", "**" + altAccount.getPlayerName() + "**", true);
        embed.addField("UUID", "`" + altAccount.getUuid().toString() + "`", true);
        embed.addField("Latest IP", "||" + altAccount.getLatestIp() + "||", true);
        embed.addField("🟢 Online Status", isOnline ? "**Online**" : "**Offline**", true);

        // The accuracy value is computed whether or not it is shown, and this field is added only
        // when the config enables it.
        if (checkConfig.isAccuracyEnabled()) {
            embed.addField("Accuracy", "**" + accuracy + "%** (" + checkConfig.getDetectionMethod() + ")", true);
        }

        // Each active punishment flag adds its own line. If no flag is set, the field shows a
        // single Clean marker instead.
        StringBuilder punishmentStatus = new StringBuilder();
        if (altAccount.isBanned()) punishmentStatus.append("🔴 **Banned**\n");
        if (altAccount.isIpBanned()) punishmentStatus.append("🔴 **IP Banned**\n");
        if (altAccount.isMuted()) punishmentStatus.append("**Muted**\n");
        if (altAccount.isIpMuted()) punishmentStatus.append("**IP Muted**\n");
        if (punishmentStatus.length() == 0) punishmentStatus.append("✅ **Clean**");
        embed.addField("⚖️ Punishment Status", punishmentStatus.toString(), true);

        long firstSeen = altAccount.getFirstSeen();
        long lastSeen = altAccount.getLastSeen();
        // Seen times are stored in epoch milliseconds, but Discord's timestamp markup takes
        // seconds. For example, 12345000 becomes <t:12345:F>, which each viewer sees in their own
        // local time.
        embed.addField("📅 First Seen", "<t:" + (firstSeen / 1000L) + ":F>", true);
        embed.addField("🕒 Last Seen", "<t:" + (lastSeen / 1000L) + ":F>", true);

        List<String> ipArray = altAccount.getIpArray();
        if (ipArray != null && !ipArray.isEmpty()) {
            StringBuilder ipHistory = new StringBuilder();
            // Shows at most the first five IPs in list order, each hidden behind spoiler markup.
            // With 8 IPs, five lines are shown and then "... and 3 more".
            for (int i = 0; i < Math.min(ipArray.size(), 5); i++) {
                ipHistory.append("||").append(ipArray.get(i)).append("||\n");
            }
            if (ipArray.size() > 5) {
                ipHistory.append("... and ").append(ipArray.size() - 5).append(" more");
            }
            embed.addField("IP History", ipHistory.toString(), false);
        }

        // Notes that are null, empty or only whitespace get no field.
        if (altAccount.getNotes() != null && !altAccount.getNotes().trim().isEmpty()) {
            String notes = altAccount.getNotes();
            // Discord caps a field value at 1024 characters: 1015 kept plus "..." gives 1018,
            // and the six code-block fence characters bring it to 1024.
            if (notes.length() > 1018) {
                notes = notes.substring(0, 1015) + "...";
            }
            embed.addField("Notes", "```" + notes + "```", false);
        }

        return new EmbedData(embed);
    }

    /**
     * The IDs carry the page being shown, not the target page, and the button handler works out
     * the target from the action. On page 0, first and prev are disabled; on the last page, next
     * and last are. The middle button is always disabled and only shows the position, for example
     * "3/5" on page 2 of 5.
     */
    private List<Button> createPaginationButtons(int currentPage, int totalPages, String playerUuid) {
        return List.of(
                Button.primary("alts_first_" + playerUuid + "_" + currentPage, "⏮️")
                        .withDisabled(currentPage == 0),
                Button.primary("alts_prev_" + playerUuid + "_" + currentPage, "◀️")
                        .withDisabled(currentPage == 0),
                Button.secondary("alts_page_" + playerUuid + "_" + currentPage, (currentPage + 1) + "/" + totalPages)
                        .withDisabled(true),
                Button.primary("alts_next_" + playerUuid + "_" + currentPage, "▶️")
                        .withDisabled(currentPage >= totalPages - 1),
                Button.primary("alts_last_" + playerUuid + "_" + currentPage, "⏭️")
                        .withDisabled(currentPage >= totalPages - 1)
        );
    }

    /**
     * Input is tried as a dashed UUID first, then as a bare 32-character UUID, and finally as a
     * player name.
     */
    private CompletableFuture<PlayerData> getPlayerData(String input) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (input.length() == 36 && input.contains("-")) {
                    UUID uuid = UUID.fromString(input);
                    return playerRepository.getPlayerByUuid(uuid).get();
                }

                // A bare UUID gets dashes in the 8-4-4-4-12 layout. For example,
                // "0123456789abcdef0123456789abcdef" becomes
                // "01234567-89ab-cdef-0123-456789abcdef".
                if (input.length() == 32) {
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
     * Unlike getPlayerData, this catches nothing. Repository failures come out of get() in the
     * button handler and reach its catch block.
     */
    private CompletableFuture<PlayerData> getPlayerDataByUuid(UUID uuid) {
        return playerRepository.getPlayerByUuid(uuid);
    }

    /**
     * Both branches return the configured display accuracy, so the account and list arguments do
     * not affect the result.
     */
    private int calculateAccuracy(PlayerData altAccount, List<PlayerData> allAlts) {
        if (!checkConfig.isAccuracyEnabled()) {
            return checkConfig.getDisplayAccuracy();
        }

        return checkConfig.getDisplayAccuracy();
    }

    /**
     * Holds the unbuilt EmbedBuilder, and both handlers call build() on it just before editing the
     * message.
     */
    private static class EmbedData {
        final EmbedBuilder embed;

        EmbedData(EmbedBuilder embed) {
            this.embed = embed;
        }
    }
}
