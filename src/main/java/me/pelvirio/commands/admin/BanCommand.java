/*
 * Handles the ban command and its tab completion. onCommand runs its checks first: module enabled,
 * base permission, template system present. It then asks the template manager whether the second
 * argument names a template. A match leads to a template ban; otherwise a sender with full access
 * gets a manual duration ban. Each path splits on whether the target is online: online bans call
 * the ban manager directly, while offline bans go through asynchronous results and report back
 * inside callbacks. Template bans take their reason, duration and case id from a TemplateManager
 * result keyed by UUID or IP, and then send a configurable notification to holders of
 * zenith.ban.notifications.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.BanTemplate;
import me.pelvirio.managers.TemplateManager;
import me.pelvirio.modules.ban.BanModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.DurationParser;
import me.pelvirio.utils.IPUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves as both executor and tab completer, so one instance is registered for both roles and
 * shares the three fields below.
 */
public class BanCommand implements CommandExecutor, TabCompleter {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Read once at construction, so the plugin's ban module must already exist when this command
     * is created; every later call starts with banModule.isEnabled().
     */
    private final BanModule banModule;

    public BanCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.banModule = plugin.getBanModule();
    }

    /**
     * Every path returns true, including failures, so Bukkit never falls back to printing the
     * usage text registered for the command. The checks run in a fixed order: module state, base
     * permission, template system, argument count, then template-or-manual dispatch.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before any permission, so even senders without ban rights are told the module is
        // off.
        if (!banModule.isEnabled()) {
            sender.sendMessage("§cBan module is disabled!");
            return true;
        }

        // Check base permission - allow console to bypass
        if (!(sender instanceof ConsoleCommandSender) && !sender.hasPermission("zenith.ban.use")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        // Check if template manager is available
        if (plugin.getTemplateManager() == null) {
            sender.sendMessage("§cTemplate system is not available!");
            return true;
        }

        // Check for manual ban permission vs template-only permission
        boolean hasFullAccess = sender instanceof ConsoleCommandSender || sender.hasPermission("zenith.ban");
        boolean hasTemplateOnly = sender.hasPermission("zenith.ban.template.only") && !hasFullAccess;

        // At least a target and a second argument are needed. The usage text shows the manual form
        // only to senders with full access.
        if (args.length < 2) {
            if (hasFullAccess) {
                sender.sendMessage("§cUsage: /ban <player> <duration> <reason> OR /ban <player> <template> [reason]");
            } else {
                sender.sendMessage("§cUsage: /ban <player> <template> [reason]");
            }
            return true;
        }

        // Determine if this is a manual ban or template ban
        String secondArg = args[1];
        // The raw second argument is tried as a template identifier first. For example, in "/ban
        // Player1 7d cheating" a null lookup for "7d" falls through to the manual path. A template
        // whose identifier matches a duration string would therefore always win over the manual
        // ban.
        BanTemplate template = plugin.getTemplateManager().getTemplate(secondArg);

        if (template != null) {
            // This is a template ban
            if ("ERROR_DISPLAY_NAME".equals(template.getKey())) {
                // A key of "ERROR_DISPLAY_NAME" is how the template manager reports that a display
                // name matched. In that case the template's name field carries the identifier the
                // sender should type, and nothing is banned.
                String correctIdentifier = template.getName(); // This will contain the actual identifier
                sender.sendMessage("§cYou entered the display name '" + secondArg + "' instead of the identifier!");
                sender.sendMessage("§cPlease use the identifier: §e" + correctIdentifier);
                return true;
            }

            // Check template-specific permission
            if (sender instanceof Player && !sender.hasPermission("zenith.ban.template." + secondArg)) {
                // Only Player senders need the per-template node, so console and other non-player
                // senders skip it. The node is built from the argument as typed, not from
                // template.getKey().
                sender.sendMessage(banModule.getConfig().getNoTemplatePermissionMessage());
                return true;
            }

            // The whole args array is passed on, because the optional custom reason begins at
            // index 2.
            return handleTemplateBan(sender, args[0], template, args);
        }

        // Not a template - check if they have permission for manual bans
        if (!hasFullAccess) {
            // Reached by senders whose second argument matched no template and who lack
            // zenith.ban, which includes every template-only sender.
            sender.sendMessage("§cYou can only use ban templates! Usage: /ban <player> <template> [reason]");
            return true;
        }

        // This is a manual ban - requires zenith.ban permission
        return handleManualBan(sender, args);
    }

    /**
     * Requires target, duration and at least one reason word. The reason is args[2..] joined by
     * single spaces, so ["Player1","7d","x","ray"] gives the reason "x ray".
     */
    private boolean handleManualBan(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /ban <player> <duration> <reason>");
            return true;
        }

        String targetName = args[0];
        String durationStr = args[1];
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        // A non-null player means the target is online now and can be banned directly. Otherwise
        // the name is handed to the offline path, which resolves it through the ban manager.
        Player targetPlayer = Bukkit.getPlayer(targetName);

        if (targetPlayer != null) {
            // Online player ban
            return handleOnlineManualBan(sender, targetPlayer, durationStr, reason);
        } else {
            // Offline player ban
            return handleOfflineManualBan(sender, targetName, durationStr, reason);
        }
    }

    /**
     * The self-ban and bypass checks apply only to Player senders, so the console can ban a player
     * who holds zenith.ban.bypass. Duration parsing comes after these checks, so they take effect
     * even when the duration is invalid.
     */
    private boolean handleOnlineManualBan(CommandSender sender, Player targetPlayer, String durationStr, String reason) {
        // Check if player is trying to ban themselves
        if (sender instanceof Player staff && targetPlayer.equals(staff)) {
            String message = banModule.getConfig().getCannotBanSelfMessage();
            staff.sendMessage(ColorUtils.colorize(message));
            return true;
        }

        // Check if target player has bypass permission
        if (targetPlayer.hasPermission("zenith.ban.bypass") && sender instanceof Player) {
            String message = "§cYou cannot ban this player! They have ban bypass permission!";
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }

        long durationSeconds;
        try {
            // Any exception from the parser is treated as bad input. The sender sees the format
            // hint and no ban is issued.
            durationSeconds = DurationParser.parseDuration(durationStr);
        } catch (Exception e) {
            sender.sendMessage("§cInvalid duration format! Use formats like: 1d, 2h, 30m, 45s, permanent");
            return true;
        }

        // Non-player senders are recorded under the console name from the config, and staffPlayer
        // stays null to mark that the ban was not issued by a player.
        String staffName = sender instanceof Player ? ((Player) sender).getName() : plugin.getConfigManager().getConsoleName();
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;
        plugin.getBanManager().banPlayerWithCaseId(targetPlayer, staffPlayer, staffName, reason, (int) durationSeconds);

        // Both 0 and -1 are shown as "Permanent". Any other count, such as 7200 seconds, goes
        // through formatDuration for display only; the raw seconds were already passed to the ban
        // manager.
        String formattedDuration = durationSeconds == 0 || durationSeconds == -1 ? "Permanent" : DurationParser.formatDuration(durationSeconds);
        String message = "§aSuccessfully banned " + targetPlayer.getName() + "! §7Reason: " + reason + " §7Duration: " + formattedDuration;
        sender.sendMessage(ColorUtils.colorize(message));

        // Notify online players with permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The broadcast text is fixed here rather than taken from config. An issuer who holds
            // the notification permission receives this as well as the success message.
            if (player.hasPermission("zenith.ban.notifications")) {
                String notification = "§e" + staffName + " banned " + targetPlayer.getName() + " §7(" + reason + ") §7Duration: " + formattedDuration;
                player.sendMessage(ColorUtils.colorize(notification));
            }
        }

        return true;
    }

    /**
     * The duration is parsed before the asynchronous call, so bad input is reported at once. The
     * method returns true before the ban finishes, and the sender learns the outcome from the
     * callback.
     */
    private boolean handleOfflineManualBan(CommandSender sender, String targetName, String durationStr, String reason) {
        long durationSeconds;
        try {
            durationSeconds = DurationParser.parseDuration(durationStr);
        } catch (Exception e) {
            sender.sendMessage("§cInvalid duration format! Use formats like: 1d, 2h, 30m, 45s, permanent");
            return true;
        }

        String staffName = sender instanceof Player ? ((Player) sender).getName() : plugin.getConfigManager().getConsoleName();
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;

        // Handle offline player ban asynchronously
        plugin.getBanManager().banOfflinePlayerWithCaseId(targetName, staffPlayer, staffName, reason, (int) durationSeconds)
            .thenAccept(caseId -> {
                // A positive case id means the ban was stored. Zero or below is reported as the
                // player not being in the database.
                if (caseId > 0) {
                    String formattedDuration = durationSeconds == 0 || durationSeconds == -1 ? "Permanent" : DurationParser.formatDuration(durationSeconds);
                    String message = "§aSuccessfully banned offline player " + targetName + "! §7Reason: " + reason + " §7Duration: " + formattedDuration + " §7Case ID: " + caseId;
                    sender.sendMessage(ColorUtils.colorize(message));

                    // Notify online players with permission
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.hasPermission("zenith.ban.notifications")) {
                            String notification = "§e" + staffName + " banned offline player " + targetName + " §7(" + reason + ") §7Duration: " + formattedDuration;
                            player.sendMessage(ColorUtils.colorize(notification));
                        }
                    }
                } else {
                    sender.sendMessage("§cFailed to ban offline player " + targetName + "! Player not found in database.");
                }
            })
            .exceptionally(ex -> {
                // Runs when the ban future fails instead of completing. The failure is logged with
                // the target name and the sender gets a generic failure message.
                logger.warning("[BanCommand] Offline ban failed for " + targetName + ": " + ex);
                sender.sendMessage("§cFailed to ban offline player " + targetName + "!");
                return null;
            });

        return true;
    }

    /**
     * The custom reason stays null when only two arguments are given, so the template's default
     * reason is used later. Otherwise args[2..] are joined with single spaces.
     */
    private boolean handleTemplateBan(CommandSender sender, String targetName, BanTemplate template, String[] args) {
        String customReason = null;
        if (args.length > 2) {
            StringBuilder reasonBuilder = new StringBuilder();
            for (int i = 2; i < args.length; i++) {
                if (reasonBuilder.length() > 0) reasonBuilder.append(" ");
                reasonBuilder.append(args[i]);
            }
            customReason = reasonBuilder.toString();
        }

        // Handle both online and offline players for template bans
        Player targetPlayer = Bukkit.getPlayer(targetName);
        if (targetPlayer != null) {
            return handleOnlineTemplateBan(sender, targetPlayer, template, customReason);
        } else {
            return handleOfflineTemplateBan(sender, targetName, template, customReason);
        }
    }

    /**
     * This follows the same self and bypass rules as the manual online ban, but the bypass message
     * comes from config with {player} replaced by the target's name.
     */
    private boolean handleOnlineTemplateBan(CommandSender sender, Player targetPlayer, BanTemplate template, String customReason) {
        // Check if player is trying to ban themselves
        if (sender instanceof Player staff && targetPlayer.equals(staff)) {
            String message = banModule.getConfig().getCannotBanSelfMessage();
            staff.sendMessage(ColorUtils.colorize(message));
            return true;
        }

        // Check if target player has bypass permission
        if (targetPlayer.hasPermission("zenith.ban.bypass") && sender instanceof Player) {
            String message = banModule.getConfig().getCannotBanBypassMessage().replace("{player}", targetPlayer.getName());
            sender.sendMessage(ColorUtils.colorize(message));
            return true;
        }

        String staffName = sender instanceof Player ? ((Player) sender).getName() : plugin.getConfigManager().getConsoleName();
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;

        // Both identifiers are gathered because the template's escalation setting decides which
        // one keys the offence history.
        String playerUuid = targetPlayer.getUniqueId().toString();
        String playerIp = getPlayerIp(targetPlayer);

        // Determine tracking key for history (IP or UUID based on escalation setting)
        boolean trackByIp = template.getEscalation() != null && template.getEscalation().isTrackByIp();
        // A template with no escalation config always tracks by UUID. With trackByIp on, two
        // accounts sharing an IP build one history, so their second offence can escalate the
        // penalty.
        String trackingKey = trackByIp ? playerIp : playerUuid;

        // Compute the template result synchronously
        TemplateManager.TemplateResult result = plugin.getTemplateManager().getTemplateResultSync(
            trackingKey, template.getKey(), customReason != null ? customReason : template.getDefaultReason(), trackByIp);

        // A null result stops the ban. The debug lines record the template, tracking key, mode and
        // available templates to help explain why the lookup failed.
        if (result == null) {
            // Debug logging
            logger.debug("[BanCommand] Failed to process template for online player: " + targetPlayer.getName());
            logger.debug("[BanCommand] Template name: " + template.getName());
            logger.debug("[BanCommand] Template key: " + template.getName().toLowerCase());
            logger.debug("[BanCommand] Tracking key: " + trackingKey);
            logger.debug("[BanCommand] Track by IP: " + trackByIp);
            logger.debug("[BanCommand] Available templates: " + plugin.getTemplateManager().getTemplateNames());
            sender.sendMessage("§cError: Could not process template '" + template.getName() + "'!");
            return true;
        }

        // The reason comes from the template result rather than directly from customReason or the
        // default, and so do the duration, its display text and the case id.
        String finalReason = result.getReason();

        // Check if template has auto IP ban enabled
        if (template.isAutoIpBan()) {
            // IP Ban the player
            plugin.getBanManager().ipBanPlayerWithCaseId(targetPlayer, staffPlayer, staffName, finalReason, result.getDurationSeconds());

            // The case id used in the notification comes from the template result, not from the
            // ipBanPlayerWithCaseId call, whose return value is not read here.
            String message = "§aSuccessfully IP banned " + targetPlayer.getName() + " using template '" + template.getName() + "'! §7Reason: " + finalReason + " §7Duration: " + result.getFormattedDuration();
            sender.sendMessage(ColorUtils.colorize(message));

            // Use IP ban notification message
            sendTemplateNotifications(staffName, targetPlayer.getName(), template.getName(), finalReason, result.getFormattedDuration(), result.getCaseId(), true);
        } else {
            // Regular UUID ban
            plugin.getBanManager().banPlayerWithCaseId(targetPlayer, staffPlayer, staffName, finalReason, result.getDurationSeconds());

            // This uses the same reporting pattern as the IP branch, but issues a UUID ban through
            // banPlayerWithCaseId.
            String message = "§aSuccessfully banned " + targetPlayer.getName() + " using template '" + template.getName() + "'! §7Reason: " + finalReason + " §7Duration: " + result.getFormattedDuration();
            sender.sendMessage(ColorUtils.colorize(message));

            // Use regular ban notification message
            sendTemplateNotifications(staffName, targetPlayer.getName(), template.getName(), finalReason, result.getFormattedDuration(), result.getCaseId(), false);
        }

        return true;
    }

    /**
     * The player repository resolves the name first, and the stored UUID and latest IP stand in
     * for a live Player. The template result and the ban both happen inside the lookup callback.
     * The method returns true at once, before any of this completes.
     */
    private boolean handleOfflineTemplateBan(CommandSender sender, String targetName, BanTemplate template, String customReason) {
        String staffName = sender instanceof Player ? ((Player) sender).getName() : plugin.getConfigManager().getConsoleName();
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;

        // Check if player exists in database first
        plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(targetName).thenAccept(playerData -> {
            // Unknown names end here with a message, and no template history is touched and
            // nothing is banned.
            if (playerData == null) {
                sender.sendMessage("§cPlayer " + targetName + " not found in database!");
                return;
            }

            String playerUuid = playerData.getUuid().toString();
            // The IP is the latest one stored for the player, which is the value used when the
            // template tracks by IP.
            String playerIp = playerData.getLatestIp();

            // Determine tracking key for history (IP or UUID based on escalation setting)
            boolean trackByIp = template.getEscalation() != null && template.getEscalation().isTrackByIp();
            // The tracking key follows the same UUID-or-IP rule as the online template path.
            String trackingKey = trackByIp ? playerIp : playerUuid;

            // Compute the template result synchronously
            TemplateManager.TemplateResult result = plugin.getTemplateManager().getTemplateResultSync(
                trackingKey, template.getKey(), customReason != null ? customReason : template.getDefaultReason(), trackByIp);

            // On a null result the same debug lines are logged as in the online path, and the
            // callback returns without banning.
            if (result == null) {
                // Debug logging
                logger.debug("[BanCommand] Failed to process template for offline player: " + targetName);
                logger.debug("[BanCommand] Template name: " + template.getName());
                logger.debug("[BanCommand] Template key: " + template.getName().toLowerCase());
                logger.debug("[BanCommand] Tracking key: " + trackingKey);
                logger.debug("[BanCommand] Track by IP: " + trackByIp);
                logger.debug("[BanCommand] Available templates: " + plugin.getTemplateManager().getTemplateNames());
                sender.sendMessage("§cError: Could not process template '" + template.getName() + "'!");
                return;
            }

            // As in the online path, the ban uses the reason supplied by the template result.
            String finalReason = result.getReason();

            // Check if template has auto IP ban enabled
            if (template.isAutoIpBan()) {
                // IP Ban the offline player
                plugin.getBanManager().ipBanOfflinePlayerWithCaseId(targetName, staffPlayer, staffName, finalReason, result.getDurationSeconds())
                    .thenAccept(caseId -> {
                        // In this path the case id comes from the ban manager's future, unlike the
                        // online path, which uses result.getCaseId(). A non-positive id is
                        // reported as failure.
                        if (caseId > 0) {
                            String message = "§aSuccessfully IP banned offline player " + targetName + " using template '" + template.getName() + "'! §7Reason: " + finalReason + " §7Duration: " + result.getFormattedDuration() + " §7Case ID: " + caseId;
                            sender.sendMessage(ColorUtils.colorize(message));

                            // Use IP ban notification message
                            sendTemplateNotifications(staffName, targetName, template.getName(), finalReason, result.getFormattedDuration(), caseId, true);
                        } else {
                            // Only the sender is told of the failure; no notification is sent to
                            // other players.
                            sender.sendMessage("§cFailed to IP ban offline player " + targetName + "!");
                        }
                    });
            } else {
                // Regular UUID ban
                plugin.getBanManager().banOfflinePlayerWithCaseId(targetName, staffPlayer, staffName, finalReason, result.getDurationSeconds())
                    .thenAccept(caseId -> {
                        // A non-positive case id from banOfflinePlayerWithCaseId is treated as
                        // failure, the same rule the IP branch uses.
                        if (caseId > 0) {
                            String message = "§aSuccessfully banned offline player " + targetName + " using template '" + template.getName() + "'! §7Reason: " + finalReason + " §7Duration: " + result.getFormattedDuration() + " §7Case ID: " + caseId;
                            sender.sendMessage(ColorUtils.colorize(message));

                            // Use regular ban notification message
                            sendTemplateNotifications(staffName, targetName, template.getName(), finalReason, result.getFormattedDuration(), caseId, false);
                        } else {
                            // Only the sender is told; no notification goes to other players.
                            sender.sendMessage("§cFailed to ban offline player " + targetName + "!");
                        }
                    });
            }
        }).exceptionally(ex -> {
            // Attached to the lookup future, so it fires when the repository lookup fails or the
            // callback body throws.
            logger.warning("[BanCommand] Offline template ban failed for " + targetName + ": " + ex);
            sender.sendMessage("§cFailed to ban offline player " + targetName + "!");
            return null;
        });

        return true;
    }

    /**
     * Picks the IP-ban or regular message template from config, then fills every placeholder with
     * String.replace, which replaces each occurrence literally. For example, "{staff} banned
     * {player} ({caseid})" becomes "Admin banned Player1 (42)". colorize runs on the text after
     * substitution, so the placeholder values pass through it too.
     */
    private void sendTemplateNotifications(String staffName, String playerName, String templateName, String reason, String duration, int caseId, boolean isIpBan) {
        String message = isIpBan ?
            banModule.getConfig().getTemplateIpBanNotificationMessage() :
            banModule.getConfig().getTemplateNotificationMessage();

        // Replace placeholders in the notification
        message = message
            .replace("{staff}", staffName)
            .replace("{player}", playerName)
            .replace("{template}", templateName)
            .replace("{reason}", reason)
            .replace("{duration}", duration)
            .replace("{caseid}", String.valueOf(caseId));

        // Notify online players with permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Sent only to online players who hold the notification permission, the issuer
            // included.
            if (player.hasPermission("zenith.ban.notifications")) {
                player.sendMessage(ColorUtils.colorize(message));
            }
        }
    }

    /**
     * Delegates to IPUtils with the plugin instance, and is used only for online targets.
     */
    private String getPlayerIp(Player player) {
        return IPUtils.getPlayerIp(plugin, player);
    }

    /**
     * Unlike onCommand, no console exception is made here: both the base check and full access
     * depend on hasPermission alone. Nothing is suggested past the third argument.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (!banModule.isEnabled()) {
            return completions;
        }

        // Check base permission
        if (!sender.hasPermission("zenith.ban.use")) {
            return completions;
        }

        boolean hasFullAccess = sender.hasPermission("zenith.ban");
        boolean hasTemplateOnly = sender.hasPermission("zenith.ban.template.only") && !hasFullAccess;

        // The first argument is completed with online player names that match the typed prefix,
        // ignoring case.
        if (args.length == 1) {
            // First argument - player names
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
        } else if (args.length == 2) {
            // Second argument - templates or duration (if they have full access)
            if (hasTemplateOnly) {
                // Only show templates
                List<String> templates = getAllowedTemplates(sender);
                // Template-only senders are offered just the templates they hold a per-template
                // permission for.
                for (String template : templates) {
                    if (template.toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(template);
                    }
                }
            } else if (hasFullAccess) {
                // Show templates and duration suggestions
                List<String> templates = getAllowedTemplates(sender);
                // Full-access senders are offered their allowed templates followed by the fixed
                // duration suggestions, both filtered by prefix. A sender with neither flag gets
                // no suggestions for the second argument.
                for (String template : templates) {
                    if (template.toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(template);
                    }
                }

                // Add duration suggestions
                String[] durations = {"1d", "2d", "7d", "30d", "permanent", "1h", "2h", "6h", "12h", "1m", "5m", "15m", "30m"};
                // This is a fixed list of suggestions, matched against the typed prefix ignoring
                // case.
                for (String duration : durations) {
                    if (duration.toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(duration);
                    }
                }
            }
        } else if (args.length == 3) {
            // Third argument - reason (for template bans) or continue manual ban reason
            String secondArg = args[1];
            // The third argument uses the same template lookup as onCommand. Both branches offer
            // the same fixed reason words, and the template branch does not check the per-template
            // permission.
            BanTemplate template = plugin.getTemplateManager().getTemplate(secondArg);

            if (template != null) {
                // Template ban - suggest common reasons
                String[] commonReasons = {"cheating", "griefing", "spam", "harassment", "inappropriate", "behavior", "hacking", "exploiting"};
                for (String reason : commonReasons) {
                    if (reason.toLowerCase().startsWith(args[2].toLowerCase())) {
                        completions.add(reason);
                    }
                }
            } else if (hasFullAccess) {
                // Manual ban - continue reason input
                String[] commonReasons = {"cheating", "griefing", "spam", "harassment", "inappropriate", "behavior", "hacking", "exploiting"};
                // Without a template match, reason words are suggested only to senders with full
                // access.
                for (String reason : commonReasons) {
                    if (reason.toLowerCase().startsWith(args[2].toLowerCase())) {
                        completions.add(reason);
                    }
                }
            }
        }

        return completions;
    }

    /**
     * Non-player senders get the template manager's name list unchanged. Players get only the
     * names for which they hold zenith.ban.template.<name>, which matches the node onCommand
     * checks when the typed identifier equals the listed name.
     */
    private List<String> getAllowedTemplates(CommandSender sender) {
        List<String> allowedTemplates = new ArrayList<>();

        // Non-player senders have access to all templates
        if (!(sender instanceof Player)) {
            return plugin.getTemplateManager().getTemplateNames();
        }

        List<String> allTemplates = plugin.getTemplateManager().getTemplateNames();

        for (String templateName : allTemplates) {
            // Check if player has permission for this specific template
            if (sender.hasPermission("zenith.ban.template." + templateName)) {
                allowedTemplates.add(templateName);
            }
        }

        return allowedTemplates;
    }
}
