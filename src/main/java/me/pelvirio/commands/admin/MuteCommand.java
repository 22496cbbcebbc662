/*
 * Handles the /mute command and its tab completion. A player can be muted either with a raw
 * duration and reason, or with a named template whose result supplies the duration. onCommand
 * checks the module, the permissions and the template system, then tries the second argument as a
 * template key. It falls back to a manual duration mute only for senders with full access. Each
 * path splits on whether the target is online, and the mute manager returns a future holding the
 * case id. Replies and staff notifications are sent from those future callbacks, so every handler
 * returns true before the mute has finished.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.MuteTemplate;
import me.pelvirio.managers.MuteTemplateManager;
import me.pelvirio.modules.mute.MuteModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.DurationParser;
import me.pelvirio.utils.IPUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command execution and tab completion apply the same module and zenith.mute.use gates and derive
 * full access the same way.
 */
public class MuteCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Every manager, module and config value is fetched through this plugin handle at each call
     * rather than kept in fields.
     */
    private final ZenithMod plugin;
    
    public MuteCommand(ZenithMod plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Logs the argument count and text on every invocation before any check runs, so rejected
        // attempts also reach the server log.
        plugin.getLogger().info(" MuteCommand executed with " + args.length + " args: " + String.join(" ", args));
        
        MuteModule muteModule = plugin.getMuteModule();
        // A disabled module rejects the command before any permission is considered. Returning
        // true keeps Bukkit from also printing the command's usage text.
        if (!muteModule.isEnabled()) {
            sender.sendMessage("§cMute module is disabled!");
            return true;
        }
        
        // The console always passes this gate. Any other sender, including command blocks, needs
        // zenith.mute.use.
        if (!(sender instanceof ConsoleCommandSender) && !sender.hasPermission("zenith.mute.use")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        // Check if template system is available
        if (plugin.getMuteTemplateManager() == null) {
            sender.sendMessage("§cTemplate system is not available!");
            return true;
        }
        
        // Full access (console or zenith.mute) is what unlocks manual duration mutes. Without it,
        // a sender can only reach the template path below.
        boolean hasFullAccess = sender instanceof ConsoleCommandSender || sender.hasPermission("zenith.mute");
        boolean hasTemplateOnly = sender.hasPermission("zenith.mute.template.only") && !hasFullAccess;
        
        plugin.getLogger().info(" hasFullAccess=" + hasFullAccess + ", hasTemplateOnly=" + hasTemplateOnly + ", args.length=" + args.length);
        
        // With fewer than two arguments neither form is possible, since both need a target and a
        // second token. The usage text shown depends on whether the manual form is open to this
        // sender.
        if (args.length < 2) {
            if (hasFullAccess) {
                sender.sendMessage("§cUsage: /mute <player> <duration> <reason> OR /mute <player> <template> [reason]");
            } else {
                sender.sendMessage("§cUsage: /mute <player> <template> [reason]");
            }
            return true;
        }
        String secondArg = args[1];
        // The second argument is tried as a template key first, so a template key that looks like
        // a duration shadows the manual form. "/mute Steve 2h spam" reaches the manual path only
        // when getTemplate("2h") returns null.
        MuteTemplate template = plugin.getMuteTemplateManager().getTemplate(secondArg);
        if (template != null) {
            // Check for special error key indicating user entered display name instead of identifier
            if ("ERROR_DISPLAY_NAME".equals(template.getKey())) {
                String correctIdentifier = template.getName();
                sender.sendMessage("§cYou entered the display name '" + secondArg + "' instead of the identifier!");
                sender.sendMessage("§cPlease use the identifier: §e" + correctIdentifier);
                return true;
            }
            
            // Check template permission for players
            if (sender instanceof Player && !sender.hasPermission("zenith.mute.template." + secondArg)) {
                sender.sendMessage("§cYou don't have permission to use template '" + secondArg + "'!");
                return true;
            }
            // The full argument array is passed so the template handler can read an optional
            // custom reason from index 2 onward.
            return handleTemplateMute(sender, args[0], template, args);
        }
        // Reached only when the second argument is not a template, so it is treated as a duration.
        if (hasFullAccess) {
            return handleManualMute(sender, args);
        }
        sender.sendMessage("§cYou can only use mute templates! Usage: /mute <player> <template> [reason]");
        return true;
    }
    
    private boolean handleManualMute(CommandSender sender, String[] args) {
        // The manual form requires a reason, so three tokens are the minimum.
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /mute <player> <duration> <reason>");
            return true;
        }
        
        String targetName = args[0];
        String durationStr = args[1];
        // Every token after the duration becomes the reason: ["Steve", "2h", "chat", "flood"]
        // gives "chat flood".
        String reason = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
        
        // Try to find a player online first
        Player targetPlayer = Bukkit.getPlayer(targetName);
        
        // A null result from Bukkit.getPlayer sends the mute down the offline path, which works
        // only from the typed name.
        if (targetPlayer != null) {
            return handleOnlineManualMute(sender, targetPlayer, durationStr, reason);
        } else {
            return handleOfflineManualMute(sender, targetName, durationStr, reason);
        }
    }
    
    private boolean handleOnlineManualMute(CommandSender sender, Player targetPlayer, String durationStr, String reason) {
        // Self-mutes and bypass holders are refused only when a player issues the command. The
        // console can mute a player holding zenith.mute.bypass.
        if (sender instanceof Player && targetPlayer.equals(sender)) {
            sender.sendMessage("§cYou cannot mute yourself!");
            return true;
        }
        
        if (targetPlayer.hasPermission("zenith.mute.bypass") && sender instanceof Player) {
            sender.sendMessage("§cYou cannot mute this player! They have mute bypass permission!");
            return true;
        }
        
        long durationSeconds;
        try {
            // Any parse failure becomes one format hint, and no mute is attempted.
            durationSeconds = DurationParser.parseDuration(durationStr);
        } catch (Exception e) {
            sender.sendMessage("§cInvalid duration format! Use formats like: 1d, 2h, 30m, 45s, permanent");
            return true;
        }
        
        // Console mutes are attributed to the configured console name. The staff Player passed on
        // is null for any non-player sender.
        String staffName = sender instanceof Player ? ((Player) sender).getName() : plugin.getConfigManager().getConsoleName();
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;
        // The duration is narrowed to int for the manager. The callback reads a case id of -1 as
        // "already muted" and reports any other value as a success with that id.
        plugin.getMuteManager().mutePlayerWithCaseId(targetPlayer, staffPlayer, staffName, reason, (int) durationSeconds)
            .thenAccept(caseId -> {
                if (caseId == -1) {
                    sender.sendMessage("§cPlayer " + targetPlayer.getName() + " is already muted!");
                } else {
                    // Both 0 and -1 seconds are shown as Permanent; every other value goes through
                    // formatDuration.
                    String formattedDuration = (durationSeconds == 0 || durationSeconds == -1) ? "Permanent" : 
                        DurationParser.formatDuration(durationSeconds);
                    String message = "§aSuccessfully muted " + targetPlayer.getName() + "! §7Reason: " + reason + " §7Duration: " + formattedDuration + " §7Case ID: " + caseId;
                    sender.sendMessage(me.pelvirio.utils.ColorUtils.colorize(message));
                    // Every online holder of zenith.mute.notifications gets the notice, including
                    // the issuing staff member if they hold it. That member then sees both the
                    // success reply and the notice.
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.hasPermission("zenith.mute.notifications")) {
                            String notification = "§e" + staffName + " muted " + targetPlayer.getName() + " §7(" + reason + ") §7Duration: " + formattedDuration;
                            player.sendMessage(me.pelvirio.utils.ColorUtils.colorize(notification));
                        }
                    }
                }
            });
        return true;
    }
    
    private boolean handleOfflineManualMute(CommandSender sender, String targetName, String durationStr, String reason) {
        long durationSeconds;
        try {
            // The duration is parsed before the online re-check, so a bad duration is rejected
            // here even if the target has just joined.
            durationSeconds = DurationParser.parseDuration(durationStr);
        } catch (Exception e) {
            sender.sendMessage("§cInvalid duration format! Use formats like: 1d, 2h, 30m, 45s, permanent");
            return true;
        }
        
        String staffName = sender instanceof Player ? ((Player) sender).getName() : plugin.getConfigManager().getConsoleName();
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;
        
        // Try to find the player online first
        Player onlinePlayer = Bukkit.getPlayer(targetName);
        // The name is looked up again because the player may have joined since handleManualMute
        // checked. If found, the online handler takes over and parses the duration a second time.
        if (onlinePlayer != null) {
            return handleOnlineManualMute(sender, onlinePlayer, durationStr, reason);
        }
        
        // Use offline player mute method
        plugin.getMuteManager().muteOfflinePlayerWithCaseId(targetName, staffPlayer, staffName, reason, (int) durationSeconds)
            .thenAccept(caseId -> {
                // Here -1 covers both an existing mute and an unknown name. Success is reported
                // only for positive ids, and other values send no reply.
                if (caseId == -1) {
                    sender.sendMessage("§cPlayer " + targetName + " is already muted or not found in database!");
                } else if (caseId > 0) {
                    String formattedDuration = (durationSeconds == 0 || durationSeconds == -1) ? "Permanent" : 
                        DurationParser.formatDuration(durationSeconds);
                    String message = "§aSuccessfully muted offline player " + targetName + "! §7Reason: " + reason + " §7Duration: " + formattedDuration + " §7Case ID: " + caseId;
                    sender.sendMessage(me.pelvirio.utils.ColorUtils.colorize(message));
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.hasPermission("zenith.mute.notifications")) {
                            String notification = "§e" + staffName + " muted offline player " + targetName + " §7(" + reason + ") §7Duration: " + formattedDuration;
                            player.sendMessage(me.pelvirio.utils.ColorUtils.colorize(notification));
                        }
                    }
                }
            });
        return true;
    }
    
    private boolean handleTemplateMute(CommandSender sender, String targetName, MuteTemplate template, String[] args) {
        String customReason = null;
        // Tokens after the template key form an optional custom reason joined by single spaces.
        // With only two arguments customReason stays null, which later means the template's own
        // reason is used.
        if (args.length > 2) {
            StringBuilder reasonBuilder = new StringBuilder();
            for (int i = 2; i < args.length; i++) {
                if (reasonBuilder.length() > 0) {
                    reasonBuilder.append(" ");
                }
                reasonBuilder.append(args[i]);
            }
            customReason = reasonBuilder.toString();
        }

        Player targetPlayer = Bukkit.getPlayer(targetName);

        if (targetPlayer != null) {
            return handleOnlineTemplateMute(sender, targetPlayer, template, customReason);
        } else {
            return handleOfflineTemplateMute(sender, targetName, template, customReason);
        }
    }
    
    /**
     * Applies a template to an online target. The reply and the notifications are sent once the
     * mute call completes.
     */
    private boolean handleOnlineTemplateMute(CommandSender sender, Player targetPlayer, MuteTemplate template, String customReason) {
        if (sender instanceof Player && targetPlayer.equals(sender)) {
            sender.sendMessage("§cYou cannot mute yourself!");
            return true;
        }
        
        if (targetPlayer.hasPermission("zenith.mute.bypass") && sender instanceof Player) {
            sender.sendMessage("§cYou cannot mute this player! They have mute bypass permission!");
            return true;
        }
        
        String staffName = sender instanceof Player ? ((Player) sender).getName() : plugin.getConfigManager().getConsoleName();
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;
        
        // The escalation lookup key is the player's IP when the template's escalation tracks by
        // IP, and the UUID string otherwise. A template without escalation always uses the UUID.
        String playerUuid = targetPlayer.getUniqueId().toString();
        String playerIp = getPlayerIp(targetPlayer);
        boolean trackByIp = template.getEscalation() != null && template.getEscalation().isTrackByIp();
        String trackingKey = trackByIp ? playerIp : playerUuid;
        // The template result supplies the duration and its formatted text. The reason passed in
        // is the custom one when given, otherwise the template's default.
        MuteTemplateManager.TemplateResult result = plugin.getMuteTemplateManager().getTemplateResultSync(
            trackingKey, template.getKey(), customReason != null ? customReason : template.getDefaultReason(), trackByIp);
        
        if (result == null) {
            sender.sendMessage("§cError: Could not process template '" + template.getName() + "'!");
            return true;
        }
        // A custom reason always takes precedence over the reason carried by the template result.
        String finalReason = customReason != null ? customReason : result.getReason();
        boolean ipMute = template.isAutoIpMute();
        // Templates with auto IP mute go through the IP mute call. Both calls yield a future of
        // the case id, handled by the single callback below.
        java.util.concurrent.CompletableFuture<Integer> muteFuture = ipMute
            ? plugin.getMuteManager().ipMutePlayerWithCaseId(targetPlayer, staffPlayer, staffName, finalReason, result.getDurationSeconds())
            : plugin.getMuteManager().mutePlayerWithCaseId(targetPlayer, staffPlayer, staffName, finalReason, result.getDurationSeconds());
        muteFuture.thenAccept(caseId -> {
            // Positive ids are successes. A -1 is read as "already muted" only for a plain mute;
            // for an IP mute, every non-positive id is reported as a failure.
            if (caseId > 0) {
                String message = "§aSuccessfully " + (ipMute ? "IP muted " : "muted ") + targetPlayer.getName() + " using template '" + template.getName() + "'! §7Reason: " + finalReason + " §7Duration: " + result.getFormattedDuration() + " §7Case ID: " + caseId;
                sender.sendMessage(me.pelvirio.utils.ColorUtils.colorize(message));
                sendTemplateNotifications(staffName, targetPlayer.getName(), template.getName(), finalReason, result.getFormattedDuration(), caseId);
            } else if (!ipMute && caseId == -1) {
                sender.sendMessage("§cPlayer " + targetPlayer.getName() + " is already muted!");
            } else {
                sender.sendMessage("§cFailed to " + (ipMute ? "IP mute " : "mute ") + targetPlayer.getName() + "!");
            }
        });
        
        return true;
    }
    
    /**
     * Offline template mutes skip the self and bypass checks, which need a live Player.
     */
    private boolean handleOfflineTemplateMute(CommandSender sender, String targetName, MuteTemplate template, String customReason) {
        String staffName = sender instanceof Player ? ((Player) sender).getName() : plugin.getConfigManager().getConsoleName();
        Player staffPlayer = sender instanceof Player ? (Player) sender : null;
        
        // The target is resolved from the stored player records by name. The whole mute runs
        // inside that lookup's callback, so nothing further happens until the lookup completes.
        plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(targetName).thenAccept(playerData -> {
            if (playerData == null) {
                sender.sendMessage("§cPlayer " + targetName + " not found in database!");
                return;
            }
            
            String playerUuid = playerData.getUuid().toString();
            // The stored latest IP takes the role the live connection IP has for online targets,
            // and it becomes the tracking key when the escalation tracks by IP.
            String playerIp = playerData.getLatestIp();
            boolean trackByIp = template.getEscalation() != null && template.getEscalation().isTrackByIp();
            String trackingKey = trackByIp ? playerIp : playerUuid;
            MuteTemplateManager.TemplateResult result = plugin.getMuteTemplateManager().getTemplateResultSync(
                trackingKey, template.getKey(), customReason != null ? customReason : template.getDefaultReason(), trackByIp);
            
            if (result == null) {
                sender.sendMessage("§cError: Could not process template '" + template.getName() + "'!");
                return;
            }
            String finalReason = customReason != null ? customReason : result.getReason();

            // Unlike the online path, neither offline call has an "already muted" reply: every
            // non-positive id is reported as a failure.
            if (template.isAutoIpMute()) {
                plugin.getMuteManager().ipMuteOfflinePlayerWithCaseId(targetName, staffPlayer, staffName, finalReason, result.getDurationSeconds())
                    .thenAccept(caseId -> {
                        if (caseId > 0) {
                            String message = "§aSuccessfully IP muted offline player " + targetName + " using template '" + template.getName() + "'! §7Reason: " + finalReason + " §7Duration: " + result.getFormattedDuration() + " §7Case ID: " + caseId;
                            sender.sendMessage(me.pelvirio.utils.ColorUtils.colorize(message));
                            sendTemplateNotifications(staffName, targetName, template.getName(), finalReason, result.getFormattedDuration(), caseId);
                        } else {
                            sender.sendMessage("§cFailed to IP mute offline player " + targetName + "!");
                        }
                    });
            } else {
                plugin.getMuteManager().muteOfflinePlayerWithCaseId(targetName, staffPlayer, staffName, finalReason, result.getDurationSeconds())
                    .thenAccept(caseId -> {
                        if (caseId > 0) {
                            String message = "§aSuccessfully muted offline player " + targetName + " using template '" + template.getName() + "'! §7Reason: " + finalReason + " §7Duration: " + result.getFormattedDuration() + " §7Case ID: " + caseId;
                            sender.sendMessage(me.pelvirio.utils.ColorUtils.colorize(message));
                            sendTemplateNotifications(staffName, targetName, template.getName(), finalReason, result.getFormattedDuration(), caseId);
                        } else {
                            sender.sendMessage("§cFailed to mute offline player " + targetName + "!");
                        }
                    });
            }
        });
        
        return true;
    }
    
    /**
     * Builds one message from the mute module's configured template and sends it to each online
     * player holding zenith.mute.notifications.
     */
    private void sendTemplateNotifications(String staffName, String playerName, String templateName, String reason, String duration, int caseId) {
        // Each placeholder is replaced literally. For example, "{staff} muted {player} ({caseid})"
        // with staff Admin, player Steve and case 12 becomes "Admin muted Steve (12)".
        String message = plugin.getMuteModule().getConfig().getTemplateNotificationMessage()
            .replace("{staff}", staffName)
            .replace("{player}", playerName)
            .replace("{template}", templateName)
            .replace("{reason}", reason)
            .replace("{duration}", duration)
            .replace("{caseid}", String.valueOf(caseId));
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.mute.notifications")) {
                player.sendMessage(me.pelvirio.utils.ColorUtils.colorize(message));
            }
        }
    }
    
    private String getPlayerIp(Player player) {
        // Delegates to IPUtils with the plugin. It is used only for online targets, where a live
        // Player exists.
        return IPUtils.getPlayerIp(plugin, player);
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list is returned whenever the module is off or the sender lacks
        // zenith.mute.use.
        List<String> completions = new ArrayList<>();
        
        MuteModule muteModule = plugin.getMuteModule();
        if (!muteModule.isEnabled()) {
            return completions;
        }
        
        if (!(sender instanceof ConsoleCommandSender) && !sender.hasPermission("zenith.mute.use")) {
            return completions;
        }
        
        boolean hasFullAccess = sender instanceof ConsoleCommandSender || sender.hasPermission("zenith.mute");
        // Template-only means holding zenith.mute.template.only without full access. A sender with
        // neither gets no second-argument suggestions.
        boolean hasTemplateOnly = sender.hasPermission("zenith.mute.template.only") && !hasFullAccess;
        
        // For the first argument, online names starting with the typed text are offered, ignoring
        // case. Offline names are never suggested.
        if (args.length == 1) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
        } else if (args.length == 2) {
            if (hasTemplateOnly) {
                List<String> templates = getAllowedTemplates(sender);
                for (String template : templates) {
                    if (template.toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(template);
                    }
                }
            } else if (hasFullAccess) {
                // Full-access senders see their permitted templates followed by fixed duration
                // examples, all filtered by the same case-insensitive prefix.
                List<String> templates = getAllowedTemplates(sender);
                for (String template : templates) {
                    if (template.toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(template);
                    }
                }
                String[] durations = {"1d", "2d", "7d", "30d", "permanent", "1h", "2h", "6h", "12h", "1m", "5m", "15m", "30m"};
                for (String duration : durations) {
                    if (duration.toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(duration);
                    }
                }
            }
        } else if (args.length == 3) {
            // For the third argument, fixed reason words are offered when the second token is a
            // template key, or when the sender has full access and the token is taken as a
            // duration.
            String secondArg = args[1];
            MuteTemplate template = plugin.getMuteTemplateManager().getTemplate(secondArg);
            if (template != null) {
                String[] commonReasons = {"spam", "griefing", "harassment", "inappropriate", "behavior", "cheating", "exploiting"};
                for (String reason : commonReasons) {
                    if (reason.toLowerCase().startsWith(args[2].toLowerCase())) {
                        completions.add(reason);
                    }
                }
            }
            else if (hasFullAccess) {
                String[] commonReasons = {"spam", "griefing", "harassment", "inappropriate", "behavior", "cheating", "exploiting"};
                for (String reason : commonReasons) {
                    if (reason.toLowerCase().startsWith(args[2].toLowerCase())) {
                        completions.add(reason);
                    }
                }
            }
        }
        
        return completions;
    }
    
    private List<String> getAllowedTemplates(CommandSender sender) {
        List<String> allowedTemplates = new ArrayList<>();
        
        // Non-players get the manager's name list directly, unfiltered. Players get only the names
        // for which they hold zenith.mute.template.<name>, the same node onCommand checks.
        if (!(sender instanceof Player)) {
            return plugin.getMuteTemplateManager().getTemplateNames();
        }
        
        List<String> allTemplates = plugin.getMuteTemplateManager().getTemplateNames();
        for (String templateName : allTemplates) {
            if (sender.hasPermission("zenith.mute.template." + templateName)) {
                allowedTemplates.add(templateName);
            }
        }
        
        return allowedTemplates;
    }
}
