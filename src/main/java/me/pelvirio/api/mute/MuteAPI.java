/*
 * Turns mute, IP-mute, template-mute and unmute requests from other code into calls on the
 * plugin's mute manager, and reads a player's current mute back from the history API. Each
 * name-based overload resolves the player name and optional staff name to UUIDs through the
 * user-info API, then calls its UUID-based twin. The twin repeats the guard checks, does the work
 * inside CompletableFuture.supplyAsync, and joins the manager's future. Results are case IDs or
 * booleans, where -1 or false marks a refusal or a caught error; the guard clauses complete a
 * future exceptionally only when the API reports itself unavailable. After a positive case ID, the
 * mute, offline mute, online IP mute and template paths broadcast a colorized notification to
 * online players holding the notification permission.
 */
package me.pelvirio.api.mute;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.api.history.HistoryEntry;
import me.pelvirio.api.userinfo.UserInfoAPI;
import me.pelvirio.data.models.MuteTemplate;
import me.pelvirio.managers.MuteTemplateManager;
import me.pelvirio.utils.DurationParser;
import me.pelvirio.utils.IPUtils;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mute API for programmatic punishment operations.
 * Provides methods to mute players, manage mutes, and query mute information.
 */
public class MuteAPI {
    
    /**
     * Source of the mute module, mute and template managers, config manager and logger that every
     * operation reaches through; it is set once in the constructor.
     */
    @NotNull
    private final ZenithMod plugin;
    
    /**
     * Gives the availability flag that each public method checks first, plus the user-info API
     * used for name, UUID and IP lookups and the history API read by getActiveMuteInfo.
     */
    @NotNull
    private final ZenithAPI api;
    
    /**
     * Only stores both references. No work happens here, so the plugin's modules may still be null
     * when this object is built; each method checks them when it is called.
     */
    public MuteAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }
    
    /**
     * Mutes a player.
     * @param playerUuid Player's UUID
     * @param staffUuid Staff member's UUID (null if system)
     * @param reason Mute reason
     * @param duration Human-readable duration string
     * @return CompletableFuture with case ID (returns -1 if player is offline or has bypass permission)
     */
    @NotNull
    public CompletableFuture<Integer> mute(
        @NotNull UUID playerUuid,
        @Nullable UUID staffUuid,
        @NotNull String reason,
        @NotNull String duration) {
        
        // The availability check comes before every other check. A caller can therefore tell an
        // unusable API, which arrives as an APIUnavailableException, apart from a refused mute,
        // which arrives as a normal -1.
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        // A missing or disabled mute module returns an already-completed future holding -1, and no
        // async task is started.
        if (plugin.getMuteModule() == null || !plugin.getMuteModule().isEnabled()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(-1);
            return future;
        }
        
        // With no executor argument, supplyAsync runs on the common ForkJoinPool. Each exception
        // inside the task is caught below, so this future always completes normally, either with a
        // case ID or with -1.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The duration is parsed before the target is looked up. If the parser throws on a
                // bad string, the catch block turns that into -1 and no mute is attempted.
                long durationSeconds = DurationParser.parseDuration(duration);
                
                // Bukkit.getPlayer(UUID) finds only players who are online now. An offline target
                // therefore gives -1 here; muteOffline is the path for players who are not
                // connected.
                Player target = org.bukkit.Bukkit.getPlayer(playerUuid);
                if (target == null) {
                    return -1;
                }
                
                // A target with the bypass permission is refused with the same -1 as an offline
                // target, so callers cannot tell the two cases apart from the result.
                if (target.hasPermission("zenith.mute.bypass")) {
                    return -1;
                }
                
                // The staff member is used only if they are online. A null UUID or an offline
                // staff UUID both leave staffPlayer null, and the mute is credited to the console
                // name from config. For example, a moderator who logged off before the call is
                // recorded under the console name.
                Player staffPlayer = staffUuid != null ? org.bukkit.Bukkit.getPlayer(staffUuid) : null;
                String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();
                
                // join blocks this pool thread until the manager finishes, which keeps the
                // manager's case ID as this future's result. An exception from the manager is
                // caught below.
                int caseId = plugin.getMuteManager().mutePlayerWithCaseId(
                    target, staffPlayer, staffName, reason, durationSeconds
                ).join();
                
                // Only a positive case ID counts as a mute that took effect, so a result of 0 or
                // below is passed back to the caller without any staff broadcast.
                if (caseId > 0) {
                    String formattedDuration = DurationParser.formatDuration(durationSeconds);
                    sendMuteNotification(staffName, target.getName(), reason, formattedDuration, false);
                }
                return caseId;
            } catch (Exception e) {
                // Only the exception message is logged, with no stack trace, and the caller sees
                // just -1.
                plugin.getLogger().severe("Error muting player: " + e.getMessage());
                return -1;
            }
        });
    }
    
    /**
     * Mutes a player by name.
     * @param playerName Player's name
     * @param staffName Staff member's name (null if system)
     * @param reason Mute reason
     * @param duration Human-readable duration string
     * @return CompletableFuture with case ID
     */
    @NotNull
    public CompletableFuture<Integer> mute(
        @NotNull String playerName,
        @Nullable String staffName,
        @NotNull String reason,
        @NotNull String duration) {
        
        // Same early guard as the UUID overload. The module check is left to the UUID overload,
        // which this method ends up calling.
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        // An unknown player name completes with -1 before any staff lookup takes place.
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName).thenCompose(playerUuid -> {
            if (playerUuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(-1);
                return future;
            }
            
            // A staff name that is null, empty, or "Console" in any letter case, such as
            // "console", is treated as a system mute: null is passed as the staff UUID, and the
            // UUID overload turns that into the configured console name. Any other staff name must
            // resolve to a UUID, or the call gives -1 without trying to mute.
            if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                return userInfoAPI.getUuid(staffName).thenCompose(staffUuidResult -> {
                    if (staffUuidResult == null) {
                        CompletableFuture<Integer> staffFuture = new CompletableFuture<>();
                        staffFuture.complete(-1);
                        return staffFuture;
                    }
                    // thenCompose flattens the nested future, so the caller receives the UUID
                    // overload's own result, including its exceptional completion if the API
                    // became unavailable in the meantime.
                    return mute(playerUuid, staffUuidResult, reason, duration);
                });
            } else {
                return mute(playerUuid, null, reason, duration);
            }
        });
    }
    
    /**
     * Mutes an offline player.
     * @param playerUuid Player's UUID
     * @param staffUuid Staff member's UUID (null if system)
     * @param reason Mute reason
     * @param duration Human-readable duration string
     * @return CompletableFuture with case ID (returns -1 if player not found)
     */
    @NotNull
    public CompletableFuture<Integer> muteOffline(
        @NotNull UUID playerUuid,
        @Nullable UUID staffUuid,
        @NotNull String reason,
        @NotNull String duration) {
        
        // Same guard order as mute: availability first, which fails the future, then the module,
        // which gives -1.
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        if (plugin.getMuteModule() == null || !plugin.getMuteModule().isEnabled()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(-1);
            return future;
        }
        
        // Unlike mute, there is no online lookup and no bypass-permission check here. The target
        // is handed to the manager by name, so the player does not need to be connected.
        return CompletableFuture.supplyAsync(() -> {
            try {
                long durationSeconds = DurationParser.parseDuration(duration);
                
                // The name comes from the user-info API's stored data. A UUID it has never seen
                // gives null, and so -1.
                String playerName = api.getUserInfoAPI().getPlayerName(playerUuid).join();
                if (playerName == null) {
                    return -1;
                }
                
                Player staffPlayer = staffUuid != null ? org.bukkit.Bukkit.getPlayer(staffUuid) : null;
                // Staff resolution follows the same rule as mute: an offline or absent staff
                // member is recorded under the console name.
                String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();
                
                int caseId = plugin.getMuteManager().muteOfflinePlayerWithCaseId(
                    playerName, staffPlayer, staffName, reason, durationSeconds
                ).join();
                
                if (caseId > 0) {
                    String formattedDuration = DurationParser.formatDuration(durationSeconds);
                    // The notification uses the stored name, because there is no Player object to
                    // take a name from.
                    sendMuteNotification(staffName, playerName, reason, formattedDuration, false);
                }
                return caseId;
            } catch (Exception e) {
                plugin.getLogger().severe("Error muting offline player: " + e.getMessage());
                return -1;
            }
        });
    }
    
    /**
     * Mutes an offline player by name.
     * @param playerName Player's name
     * @param staffName Staff member's name (null if system)
     * @param reason Mute reason
     * @param duration Human-readable duration string
     * @return CompletableFuture with case ID
     */
    @NotNull
    public CompletableFuture<Integer> muteOffline(
        @NotNull String playerName,
        @Nullable String staffName,
        @NotNull String reason,
        @NotNull String duration) {
        
        // Name overload with the same staff-name rules as mute by name; it ends in the UUID-based
        // muteOffline.
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName).thenCompose(playerUuid -> {
            if (playerUuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(-1);
                return future;
            }
            
            if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                return userInfoAPI.getUuid(staffName).thenCompose(staffUuidResult -> {
                    if (staffUuidResult == null) {
                        CompletableFuture<Integer> staffFuture = new CompletableFuture<>();
                        staffFuture.complete(-1);
                        return staffFuture;
                    }
                    return muteOffline(playerUuid, staffUuidResult, reason, duration);
                });
            } else {
                return muteOffline(playerUuid, null, reason, duration);
            }
        });
    }
    
    /**
     * Follows the online mute path step for step, including the online-only target and the bypass
     * check. The differences are the manager's IP-mute call and the IP-mute notification message.
     */
    public @NotNull CompletableFuture<Integer> ipMute(
        @NotNull UUID playerUuid,
        @Nullable UUID staffUuid,
        @NotNull String reason,
        @NotNull String duration) {
        
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        if (plugin.getMuteModule() == null || !plugin.getMuteModule().isEnabled()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(-1);
            return future;
        }
        
        return CompletableFuture.supplyAsync(() -> {
            try {
                long durationSeconds = DurationParser.parseDuration(duration);
                
                // As in mute, an offline target gives -1; ipMuteOffline handles players who are
                // not connected.
                Player target = org.bukkit.Bukkit.getPlayer(playerUuid);
                if (target == null) {
                    return -1;
                }
                
                if (target.hasPermission("zenith.mute.bypass")) {
                    return -1;
                }
                
                Player staffPlayer = staffUuid != null ? org.bukkit.Bukkit.getPlayer(staffUuid) : null;
                String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();
                
                int caseId = plugin.getMuteManager().ipMutePlayerWithCaseId(
                    target, staffPlayer, staffName, reason, durationSeconds
                ).join();
                
                if (caseId > 0) {
                    String formattedDuration = DurationParser.formatDuration(durationSeconds);
                    // Passing true selects the IP-mute notification text from the module config
                    // instead of the plain mute text.
                    sendMuteNotification(staffName, target.getName(), reason, formattedDuration, true);
                }
                return caseId;
            } catch (Exception e) {
                plugin.getLogger().severe("Error IP muting player: " + e.getMessage());
                return -1;
            }
        });
    }
    
    /**
     * Resolves names the same way as the other name overloads; an unknown player or an unknown
     * non-console staff name gives -1.
     */
    @NotNull
    public CompletableFuture<Integer> ipMute(
        @NotNull String playerName,
        @Nullable String staffName,
        @NotNull String reason,
        @NotNull String duration) {
        
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName).thenCompose(playerUuid -> {
            if (playerUuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(-1);
                return future;
            }
            
            if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                return userInfoAPI.getUuid(staffName).thenCompose(staffUuidResult -> {
                    if (staffUuidResult == null) {
                        CompletableFuture<Integer> staffFuture = new CompletableFuture<>();
                        staffFuture.complete(-1);
                        return staffFuture;
                    }
                    return ipMute(playerUuid, staffUuidResult, reason, duration);
                });
            } else {
                return ipMute(playerUuid, null, reason, duration);
            }
        });
    }
    
    /**
     * Offline IP mute by UUID. It has the same guards as muteOffline, with no online or bypass
     * check.
     */
    @NotNull
    public CompletableFuture<Integer> ipMuteOffline(
        @NotNull UUID playerUuid,
        @Nullable UUID staffUuid,
        @NotNull String reason,
        @NotNull String duration) {
        
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        if (plugin.getMuteModule() == null || !plugin.getMuteModule().isEnabled()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(-1);
            return future;
        }
        
        return CompletableFuture.supplyAsync(() -> {
            try {
                long durationSeconds = DurationParser.parseDuration(duration);
                
                // The stored player name is what the manager receives; an unknown UUID gives -1.
                String playerName = api.getUserInfoAPI().getPlayerName(playerUuid).join();
                if (playerName == null) {
                    return -1;
                }
                
                Player staffPlayer = staffUuid != null ? org.bukkit.Bukkit.getPlayer(staffUuid) : null;
                String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();
                
                // The manager's case ID is returned straight to the caller, and no staff
                // notification is sent on this path.
                return plugin.getMuteManager().ipMuteOfflinePlayerWithCaseId(
                    playerName, staffPlayer, staffName, reason, durationSeconds
                ).join();
            } catch (Exception e) {
                plugin.getLogger().severe("Error IP muting offline player: " + e.getMessage());
                return -1;
            }
        });
    }
    
    /**
     * Name overload that ends in the UUID-based ipMuteOffline, with the usual console and
     * unknown-staff rules.
     */
    @NotNull
    public CompletableFuture<Integer> ipMuteOffline(
        @NotNull String playerName,
        @Nullable String staffName,
        @NotNull String reason,
        @NotNull String duration) {
        
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName).thenCompose(playerUuid -> {
            if (playerUuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(-1);
                return future;
            }
            
            if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                return userInfoAPI.getUuid(staffName).thenCompose(staffUuidResult -> {
                    if (staffUuidResult == null) {
                        CompletableFuture<Integer> staffFuture = new CompletableFuture<>();
                        staffFuture.complete(-1);
                        return staffFuture;
                    }
                    return ipMuteOffline(playerUuid, staffUuidResult, reason, duration);
                });
            } else {
                return ipMuteOffline(playerUuid, null, reason, duration);
            }
        });
    }
    
    /**
     * Template mute for both online and offline targets in one method. The template decides the
     * reason, the duration and the IP behaviour through escalation, while the caller can only
     * override the reason.
     */
    @NotNull
    public CompletableFuture<Integer> muteWithTemplate(
        @NotNull UUID playerUuid,
        @Nullable UUID staffUuid,
        @NotNull String templateKey,
        @Nullable String customReason) {
        
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        if (plugin.getMuteModule() == null || !plugin.getMuteModule().isEnabled()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(-1);
            return future;
        }
        
        // Without a template manager there is nothing to look templates up in, so the call gives
        // -1 before the async task starts.
        if (plugin.getMuteTemplateManager() == null) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(-1);
            return future;
        }
        
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The key is lowercased before lookup, so "Spam" and "spam" find the same
                // template. An unknown key gives -1.
                MuteTemplate template = plugin.getMuteTemplateManager().getTemplate(templateKey.toLowerCase());
                if (template == null) {
                    return -1;
                }
                
                Player target = org.bukkit.Bukkit.getPlayer(playerUuid);
                // Whether the target is online picks the branch. The online branch can IP mute and
                // checks bypass; the offline branch does neither.
                boolean isOnline = target != null;
                
                if (isOnline) {
                    // The bypass permission can only be checked on a connected Player, so it is
                    // tested in this branch alone.
                    if (target.hasPermission("zenith.mute.bypass")) {
                        return -1;
                    }
                    
                    Player staffPlayer = staffUuid != null ? org.bukkit.Bukkit.getPlayer(staffUuid) : null;
                    String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();
                    
                    String playerIp;
                    // The IP here comes from the live player through IPUtils, whereas the offline
                    // branch reads the latest stored IP.
                    playerIp = IPUtils.getPlayerIp(plugin, target);
                    
                    // IP tracking applies only when the template has escalation settings that ask
                    // for it. The tracking key is then the IP string; otherwise it is the UUID
                    // string. This key is what getTemplateResultSync counts earlier offences
                    // under, so players sharing an IP share one escalation count when tracking is
                    // by IP.
                    boolean trackByIp = template.getEscalation() != null && template.getEscalation().isTrackByIp();
                    String trackingKey = trackByIp ? playerIp : playerUuid.toString();
                    
                    // The custom reason, when given, replaces the template's default reason. The
                    // manager returns the final reason, the duration in seconds and a formatted
                    // duration for this offence level. This is a synchronous call made on the pool
                    // thread.
                    MuteTemplateManager.TemplateResult result = plugin.getMuteTemplateManager()
                        .getTemplateResultSync(trackingKey, template.getKey(), customReason != null ? customReason : template.getDefaultReason(), trackByIp);
                    
                    // A null result means the template manager produced no outcome for this key,
                    // and the call gives -1 without muting.
                    if (result == null) {
                        return -1;
                    }
                    
                    String finalReason = result.getReason();
                    long durationSeconds = result.getDurationSeconds();
                    // The template's auto-IP-mute flag alone decides between the IP-mute and
                    // plain-mute manager calls for an online player.
                    boolean isIpMute = template.isAutoIpMute();
                    
                    int caseId;
                    if (isIpMute) {
                        caseId = plugin.getMuteManager().ipMutePlayerWithCaseId(
                            target, staffPlayer, staffName, finalReason, durationSeconds
                        ).join();
                    } else {
                        caseId = plugin.getMuteManager().mutePlayerWithCaseId(
                            target, staffPlayer, staffName, finalReason, durationSeconds
                        ).join();
                    }
                    
                    if (caseId > 0) {
                        // The duration text comes from the template result rather than from
                        // DurationParser, so it matches what the template manager computed.
                        String formattedDuration = result.getFormattedDuration();
                        sendTemplateMuteNotification(staffName, target.getName(), template.getName(), finalReason, formattedDuration, isIpMute);
                    }
                    return caseId;
                } else {
                    // Offline branch: the target must still be known to the user-info API, or the
                    // call gives -1.
                    String playerName = api.getUserInfoAPI().getPlayerName(playerUuid).join();
                    if (playerName == null) {
                        return -1;
                    }
                    
                    Player staffPlayer = staffUuid != null ? org.bukkit.Bukkit.getPlayer(staffUuid) : null;
                    String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();
                    // join waits for the stored IP. A null IP is allowed here and is handled by
                    // the trackByIp condition that follows.
                    String playerIp = api.getUserInfoAPI().getLatestIp(playerUuid).join();
                    
                    boolean trackByIp = template.getEscalation() != null && template.getEscalation().isTrackByIp() && playerIp != null;
                    // An offline player has no live connection, so the IP from getLatestIp is
                    // used. When that is null, escalation is counted per player UUID instead.
                    String trackingKey = trackByIp ? playerIp : playerUuid.toString();
                    
                    // Same call as in the online branch. Only the tracking key and the IP flag can
                    // differ, because the IP source differs.
                    MuteTemplateManager.TemplateResult result = plugin.getMuteTemplateManager()
                        .getTemplateResultSync(trackingKey, template.getKey(), customReason != null ? customReason : template.getDefaultReason(), trackByIp);
                    
                    if (result == null) {
                        return -1;
                    }
                    
                    String finalReason = result.getReason();
                    long durationSeconds = result.getDurationSeconds();
                    
                    // Offline targets always get a plain offline mute, even when the template sets
                    // auto-IP-mute, and the notification below is sent with false.
                    int caseId = plugin.getMuteManager().muteOfflinePlayerWithCaseId(
                        playerName, staffPlayer, staffName, finalReason, durationSeconds
                    ).join();
                    
                    if (caseId > 0) {
                        String formattedDuration = result.getFormattedDuration();
                        sendTemplateMuteNotification(staffName, playerName, template.getName(), finalReason, formattedDuration, false);
                    }
                    return caseId;
                }
            } catch (Exception e) {
                // Any exception in either branch, including from template lookup or the joins, is
                // logged by message and gives -1.
                plugin.getLogger().severe("Error muting player with template: " + e.getMessage());
                return -1;
            }
        });
    }
    
    /**
     * Name overload. The template key and the custom reason pass through unchanged, so lowercasing
     * still happens in the UUID overload.
     */
    @NotNull
    public CompletableFuture<Integer> muteWithTemplate(
        @NotNull String playerName,
        @Nullable String staffName,
        @NotNull String templateKey,
        @Nullable String customReason) {
        
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName).thenCompose(playerUuid -> {
            if (playerUuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(-1);
                return future;
            }
            
            if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                return userInfoAPI.getUuid(staffName).thenCompose(staffUuidResult -> {
                    if (staffUuidResult == null) {
                        CompletableFuture<Integer> staffFuture = new CompletableFuture<>();
                        staffFuture.complete(-1);
                        return staffFuture;
                    }
                    return muteWithTemplate(playerUuid, staffUuidResult, templateKey, customReason);
                });
            } else {
                return muteWithTemplate(playerUuid, null, templateKey, customReason);
            }
        });
    }
    
    /**
     * Unmutes a player.
     * @param playerUuid Player's UUID
     * @param staffUuid Staff member's UUID (null if system)
     * @param reason Unmute reason
     * @return CompletableFuture with true if unmuted, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> unmute(
        @NotNull UUID playerUuid,
        @Nullable UUID staffUuid,
        @NotNull String reason) {
        // Passes null as the additional data, which the four-argument overload replaces with its
        // default JSON payload.
        return unmute(playerUuid, staffUuid, reason, null);
    }
    
    /**
     * Unmutes a player by name.
     * @param playerName Player's name
     * @param staffName Staff member's name (null if system)
     * @param reason Unmute reason
     * @return CompletableFuture with true if unmuted, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> unmute(
        @NotNull String playerName,
        @Nullable String staffName,
        @NotNull String reason) {
        // Name-based shortcut with the same null additional data, handled by the four-argument
        // name overload.
        return unmute(playerName, staffName, reason, null);
    }
    
    /**
     * Unmutes a player with additional Discord data.
     * @param playerUuid Player's UUID
     * @param staffUuid Staff member's UUID (null if system)
     * @param reason Unmute reason
     * @param additionalData Additional Discord response data (JSON string, optional)
     * @return CompletableFuture with true if unmuted, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> unmute(
        @NotNull UUID playerUuid,
        @Nullable UUID staffUuid,
        @NotNull String reason,
        @Nullable String additionalData) {
        
        // Unlike the mute methods, unmute does not check whether the mute module exists or is
        // enabled. Only API availability is tested before the async task.
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The target is looked up by stored name, so unmuting works whether or not the
                // player is online. An unknown UUID gives false.
                String playerName = api.getUserInfoAPI().getPlayerName(playerUuid).join();
                if (playerName == null) {
                    return false;
                }
                
                Player staffPlayer = staffUuid != null ? org.bukkit.Bukkit.getPlayer(staffUuid) : null;
                // Staff resolution matches the mute paths: an offline or absent staff member is
                // credited as the console name.
                String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();
                
                // When the caller gives no additional data, a fixed JSON object marking the action
                // as an unmute is sent in its place, so the manager always receives a non-null
                // payload.
                String finalAdditionalData = additionalData != null ? additionalData : "{\"action\":\"unmute\"}";
                
                // join keeps the manager's true or false as this future's result.
                return plugin.getMuteManager().unmutePlayerWithDiscordData(
                    playerName, staffPlayer, staffName, reason, finalAdditionalData
                ).join();
            } catch (Exception e) {
                // Errors become false, which looks the same to the caller as "not unmuted".
                plugin.getLogger().severe("Error unmuting player: " + e.getMessage());
                return false;
            }
        });
    }
    
    /**
     * Unmutes a player by name with additional Discord data.
     * @param playerName Player's name
     * @param staffName Staff member's name (null if system)
     * @param reason Unmute reason
     * @param additionalData Additional Discord response data (JSON string, optional)
     * @return CompletableFuture with true if unmuted, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> unmute(
        @NotNull String playerName,
        @Nullable String staffName,
        @NotNull String reason,
        @Nullable String additionalData) {
        
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        // An unknown player name completes with false instead of throwing.
        return userInfoAPI.getUuid(playerName).thenCompose(playerUuid -> {
            if (playerUuid == null) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }
            
            // Same staff-name rules as the mute overloads: null, empty or any casing of "Console"
            // means a system unmute, and an unknown staff name gives false.
            if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                return userInfoAPI.getUuid(staffName).thenCompose(staffUuidResult -> {
                    if (staffUuidResult == null) {
                        CompletableFuture<Boolean> staffFuture = new CompletableFuture<>();
                        staffFuture.complete(false);
                        return staffFuture;
                    }
                    return unmute(playerUuid, staffUuidResult, reason, additionalData);
                });
            } else {
                return unmute(playerUuid, null, reason, additionalData);
            }
        });
    }
    
    /**
     * Gets active mute information for a player.
     * @param playerUuid Player's UUID
     * @return CompletableFuture with ActiveMuteInfo, or null if not muted
     */
    @NotNull
    public CompletableFuture<ActiveMuteInfo> getActiveMuteInfo(@NotNull UUID playerUuid) {
        // Only API availability is checked. The result comes entirely from the history API and
        // does not consult the mute module.
        if (!api.isAvailable()) {
            CompletableFuture<ActiveMuteInfo> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        // The first MUTE or IP mute entry, in the order the history API returns them, wins.
        // Entries of other punishment types are skipped.
        // History durations are in seconds and ActiveMuteInfo takes milliseconds; -1 and 0 stay
        // as they are, meaning permanent.
        return api.getHistoryAPI().getActiveHistory(playerUuid).thenCompose(activeHistory -> {
            for (HistoryEntry entry : activeHistory) {
                if ("MUTE".equals(entry.getPunishmentType())) {
                    // For example, a history entry with a duration of 600 is reported as 600000
                    // milliseconds, with the IP flag set to false.
                    return CompletableFuture.completedFuture(new ActiveMuteInfo(
                        entry.getCaseId(),
                        entry.getReason(),
                        entry.getDuration() > 0 ? entry.getDuration() * 1000L : entry.getDuration(),
                        entry.getTimestamp(),
                        entry.getStaffName(),
                        entry.getStaffUuid(),
                        false,
                        entry.getAdditionalData()
                    ));
                }
                // Both the "IP_MUTE" and "IPMUTE" spellings of the punishment type are accepted,
                // and either one sets the IP flag to true.
                if ("IP_MUTE".equals(entry.getPunishmentType()) || "IPMUTE".equals(entry.getPunishmentType())) {
                    return CompletableFuture.completedFuture(new ActiveMuteInfo(
                        entry.getCaseId(),
                        entry.getReason(),
                        entry.getDuration() > 0 ? entry.getDuration() * 1000L : entry.getDuration(),
                        entry.getTimestamp(),
                        entry.getStaffName(),
                        entry.getStaffUuid(),
                        true,
                        entry.getAdditionalData()
                    ));
                }
            }
            // An empty history, or one with no mute-type entry, completes normally with null
            // instead of failing the future.
            return CompletableFuture.completedFuture(null);
        });
    }
    
    /**
     * Gets active mute information for a player by name.
     * @param playerName Player's name
     * @return CompletableFuture with ActiveMuteInfo, or null if not muted
     */
    @NotNull
    public CompletableFuture<ActiveMuteInfo> getActiveMuteInfo(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<ActiveMuteInfo> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        // An unknown name also completes with null, so callers cannot tell "no such player" from
        // "not muted".
        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<ActiveMuteInfo> future = new CompletableFuture<>();
                future.complete(null);
                return future;
            }
            return getActiveMuteInfo(uuid);
        });
    }
    
    /**
     * Sends mute notification to staff.
     */
    private void sendMuteNotification(
        @NotNull String staffName,
        @NotNull String playerName,
        @NotNull String reason,
        @NotNull String duration,
        boolean isIpMute) {
        
        // Without a mute module there is no config to take the message from, so the notification
        // is skipped silently.
        if (plugin.getMuteModule() == null) {
            return;
        }
        
        String notification;
        // The IP flag selects which of the two configured messages is used as the template.
        if (isIpMute) {
            notification = plugin.getMuteModule().getConfig().getIpMuteNotificationMessage();
        } else {
            notification = plugin.getMuteModule().getConfig().getMuteNotificationMessage();
        }
        
        // String.replace substitutes every literal occurrence of each placeholder, without regex
        // handling. Placeholders missing from the configured message are simply not filled.
        notification = notification.replace("{staff}", staffName)
                .replace("{player}", playerName)
                .replace("{reason}", reason)
                .replace("{duration}", duration);
        
        // Colorizing happens after substitution, so color codes inside the staff name, player name
        // or reason are also turned into colors.
        String coloredNotification = me.pelvirio.utils.ColorUtils.colorize(notification);
        
        // The message goes only to online players with the notification permission; it is not sent
        // to the console, and the staff member sees it only if they hold that permission too.
        for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.mute.notifications")) {
                player.sendMessage(coloredNotification);
            }
        }
    }
    
    /**
     * Sends template mute notification to staff.
     */
    private void sendTemplateMuteNotification(
        @NotNull String staffName,
        @NotNull String playerName,
        @NotNull String templateName,
        @NotNull String reason,
        @NotNull String duration,
        boolean isIpMute) {
        
        // Same silent skip as sendMuteNotification when the mute module is absent.
        if (plugin.getMuteModule() == null) {
            return;
        }
        
        // One configured template message is used here; it adds a {template} placeholder, which is
        // filled with the template's display name.
        String notification = plugin.getMuteModule().getConfig().getTemplateNotificationMessage();
        
        notification = notification.replace("{staff}", staffName)
                .replace("{player}", playerName)
                .replace("{template}", templateName)
                .replace("{reason}", reason)
                .replace("{duration}", duration);
        
        // Substituted values are colorized together with the message text, as in
        // sendMuteNotification.
        String coloredNotification = me.pelvirio.utils.ColorUtils.colorize(notification);
        
        // The broadcast goes to the same audience as plain mute notifications: online players
        // holding the notification permission.
        for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.mute.notifications")) {
                player.sendMessage(coloredNotification);
            }
        }
    }
}
