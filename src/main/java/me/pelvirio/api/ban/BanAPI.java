/*
 * Exposes ban, offline ban, IP ban, template ban, unban and active-ban lookups as
 * CompletableFuture calls over the plugin's ban manager, template manager, user-info API and
 * history API. Each name-based overload resolves the player to a UUID, and the staff member too
 * unless that name is blank or "Console", then hands off to its UUID overload. The UUID ban
 * overloads check API availability and the ban module before running the work on an async pool.
 * Ban results are a case id, with -1 for refusals and caught errors, while an unavailable API
 * fails the future with APIUnavailableException instead. A ban whose case id is above zero
 * triggers a configurable message, sent on the server thread to online players who hold the
 * notifications permission.
 */
package me.pelvirio.api.ban;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.api.history.HistoryEntry;
import me.pelvirio.api.userinfo.UserInfoAPI;
import me.pelvirio.data.models.BanTemplate;
import me.pelvirio.managers.TemplateManager;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.DurationParser;
import me.pelvirio.utils.IPUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps no per-call state; each method works only through the plugin and API references held
 * below.
 */
public class BanAPI {
    /**
     * Source of the ban module, ban manager, template manager, config manager and logger. Each is
     * fetched fresh on every call, so a module disabled after construction is seen by the next
     * call.
     */
    @NotNull
    private final ZenithMod plugin;
    /**
     * Used for the availability check and for the user-info and history APIs that resolve names,
     * UUIDs, IPs and active punishments.
     */
    @NotNull
    private final ZenithAPI api;

    /**
     * Only stores the references; nothing is checked or fetched until a method is called.
     */
    public BanAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    /**
     * Bans an online player and completes with the ban manager's case id. It gives -1 when the ban
     * module is missing or disabled, the target is offline, the target has the bypass permission,
     * or any step throws. The guards before supplyAsync run on the caller's thread, so an
     * unavailable API fails the future at once instead of completing it with -1.
     */
    @NotNull
    public CompletableFuture<Integer> ban(@NotNull UUID playerUuid, @Nullable UUID staffUuid, @NotNull String reason, @NotNull String duration) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        if (plugin.getBanModule() == null || !plugin.getBanModule().isEnabled()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(-1);
            return future;
        }

        // No executor is given, so the body runs on the common ForkJoinPool and blocks there on
        // join(); the parser and the ban manager run off the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Parsed before the target lookup, so if the parser throws on this string, the
                // catch below turns it into -1 even for an online player.
                long durationSeconds = DurationParser.parseDuration(duration);

                Player target = Bukkit.getPlayer(playerUuid);
                // Bukkit.getPlayer returns null for a player who is not online; such targets need
                // banOffline.
                if (target == null) {
                    return -1;
                }

                if (target.hasPermission("zenith.ban.bypass")) {
                    return -1;
                }

                // A staff UUID whose player is offline is treated like no staff at all:
                // staffPlayer is null and the configured console name is recorded and announced.
                Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();

                int caseId = plugin.getBanManager()
                        .banPlayerWithCaseId(target, staffPlayer, staffName, reason, durationSeconds)
                        .join();

                // Only a positive case id triggers the broadcast; -1, or any zero or negative id
                // from the manager, returns without a message.
                if (caseId > 0) {
                    String formattedDuration = DurationParser.formatDuration(durationSeconds);
                    sendBanNotification(staffName, target.getName(), reason, formattedDuration, caseId, false);
                }

                return caseId;

            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace; a CompletionException
                // thrown by a failed join() also ends up here.
                plugin.getLogger().severe("Error banning player: " + e.getMessage());
                return -1;
            }
        });
    }

    /**
     * Resolves names to UUIDs and chains into the UUID overload with thenCompose, so the returned
     * future completes only after the ban itself does. An unresolved player name gives -1. An
     * unresolved staff name also gives -1 and no ban is attempted; it does not fall back to the
     * console.
     */
    @NotNull
    public CompletableFuture<Integer> ban(@NotNull String playerName, @Nullable String staffName, @NotNull String reason, @NotNull String duration) {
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

            // A null, empty or any-case "Console" staff name skips the second lookup and passes a
            // null staff UUID, which the UUID overload turns into the configured console name.
            if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                return userInfoAPI.getUuid(staffName).thenCompose(staffUuidResult -> {
                    if (staffUuidResult == null) {
                        CompletableFuture<Integer> staffFuture = new CompletableFuture<>();
                        staffFuture.complete(-1);
                        return staffFuture;
                    }
                    // The ban-module check happens only inside the UUID overload, after both name
                    // lookups have already run.
                    return ban(playerUuid, staffUuidResult, reason, duration);
                });
            } else {
                return ban(playerUuid, null, reason, duration);
            }
        });
    }

    /**
     * Bans by stored name rather than by a Player object, so no online Player is needed. With no
     * Player fetched, there is no bypass-permission check. Completes with the case id, or -1 if
     * the module is off, the UUID has no known name, or a step throws.
     */
    @NotNull
    public CompletableFuture<Integer> banOffline(@NotNull UUID playerUuid, @Nullable UUID staffUuid, @NotNull String reason, @NotNull String duration) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        if (plugin.getBanModule() == null || !plugin.getBanModule().isEnabled()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(-1);
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                long durationSeconds = DurationParser.parseDuration(duration);

                // Blocks this pool thread on the user-info lookup; a UUID the API has no name for
                // gives null and so -1.
                String playerName = api.getUserInfoAPI().getPlayerName(playerUuid).join();
                if (playerName == null) {
                    return -1;
                }

                Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                // Same staff rule as ban: an offline or absent staff member is recorded under the
                // console name.
                String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();

                int caseId = plugin.getBanManager()
                        .banOfflinePlayerWithCaseId(playerName, staffPlayer, staffName, reason, durationSeconds)
                        .join();

                if (caseId > 0) {
                    String formattedDuration = DurationParser.formatDuration(durationSeconds);
                    // The announced player name is the stored one from the lookup above, not a
                    // live Player's name.
                    sendBanNotification(staffName, playerName, reason, formattedDuration, caseId, false);
                }

                return caseId;

            } catch (Exception e) {
                plugin.getLogger().severe("Error banning offline player: " + e.getMessage());
                return -1;
            }
        });
    }

    /**
     * Name-resolving wrapper for the UUID banOffline. The player name must still resolve to a UUID
     * through the user-info API, so a name with no stored record gives -1.
     */
    @NotNull
    public CompletableFuture<Integer> banOffline(@NotNull String playerName, @Nullable String staffName, @NotNull String reason, @NotNull String duration) {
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

            // Same staff rule as ban(String): blank or "Console" means console, and an unknown
            // staff name aborts with -1.
            if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                return userInfoAPI.getUuid(staffName).thenCompose(staffUuidResult -> {
                    if (staffUuidResult == null) {
                        CompletableFuture<Integer> staffFuture = new CompletableFuture<>();
                        staffFuture.complete(-1);
                        return staffFuture;
                    }
                    return banOffline(playerUuid, staffUuidResult, reason, duration);
                });
            } else {
                return banOffline(playerUuid, null, reason, duration);
            }
        });
    }

    /**
     * Same flow and refusals as ban for an online player, but it calls the manager's IP-ban method
     * and announces with the IP-ban message.
     */
    @NotNull
    public CompletableFuture<Integer> ipBan(@NotNull UUID playerUuid, @Nullable UUID staffUuid, @NotNull String reason, @NotNull String duration) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        if (plugin.getBanModule() == null || !plugin.getBanModule().isEnabled()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(-1);
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                long durationSeconds = DurationParser.parseDuration(duration);

                Player target = Bukkit.getPlayer(playerUuid);
                if (target == null) {
                    return -1;
                }

                // The bypass permission exempts the target from IP bans as well as plain bans.
                if (target.hasPermission("zenith.ban.bypass")) {
                    return -1;
                }

                Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();

                int caseId = plugin.getBanManager()
                        .ipBanPlayerWithCaseId(target, staffPlayer, staffName, reason, durationSeconds)
                        .join();

                if (caseId > 0) {
                    String formattedDuration = DurationParser.formatDuration(durationSeconds);
                    // true makes sendBanNotification pick the IP-ban message instead of the plain
                    // ban message.
                    sendBanNotification(staffName, target.getName(), reason, formattedDuration, caseId, true);
                }

                return caseId;

            } catch (Exception e) {
                plugin.getLogger().severe("Error IP banning player: " + e.getMessage());
                return -1;
            }
        });
    }

    /**
     * Name-resolving wrapper for the UUID ipBan, with the same -1 results for unresolved player or
     * staff names.
     */
    @NotNull
    public CompletableFuture<Integer> ipBan(@NotNull String playerName, @Nullable String staffName, @NotNull String reason, @NotNull String duration) {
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
                    return ipBan(playerUuid, staffUuidResult, reason, duration);
                });
            } else {
                return ipBan(playerUuid, null, reason, duration);
            }
        });
    }

    /**
     * Offline counterpart of ipBan. Only the stored name is passed to the manager's offline IP-ban
     * method; no IP is read in this method, and there is no bypass check.
     */
    @NotNull
    public CompletableFuture<Integer> ipBanOffline(@NotNull UUID playerUuid, @Nullable UUID staffUuid, @NotNull String reason, @NotNull String duration) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        if (plugin.getBanModule() == null || !plugin.getBanModule().isEnabled()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(-1);
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                long durationSeconds = DurationParser.parseDuration(duration);

                // An unknown UUID gives a null name and ends the task with -1 before the manager
                // is called.
                String playerName = api.getUserInfoAPI().getPlayerName(playerUuid).join();
                if (playerName == null) {
                    return -1;
                }

                Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();

                int caseId = plugin.getBanManager()
                        .ipBanOfflinePlayerWithCaseId(playerName, staffPlayer, staffName, reason, durationSeconds)
                        .join();

                if (caseId > 0) {
                    String formattedDuration = DurationParser.formatDuration(durationSeconds);
                    sendBanNotification(staffName, playerName, reason, formattedDuration, caseId, true);
                }

                return caseId;

            } catch (Exception e) {
                plugin.getLogger().severe("Error IP banning offline player: " + e.getMessage());
                return -1;
            }
        });
    }

    /**
     * Name-resolving wrapper for the UUID ipBanOffline; unresolved names give -1 without any ban
     * attempt.
     */
    @NotNull
    public CompletableFuture<Integer> ipBanOffline(@NotNull String playerName, @Nullable String staffName, @NotNull String reason, @NotNull String duration) {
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
                    return ipBanOffline(playerUuid, staffUuidResult, reason, duration);
                });
            } else {
                return ipBanOffline(playerUuid, null, reason, duration);
            }
        });
    }

    /**
     * Applies a stored ban template. Reason and duration come from the template manager's result,
     * not from the caller. It chooses online or offline handling by presence, and plain or IP ban
     * by the template. Gives -1 for a missing module or template manager, an unknown key, an
     * online target with bypass, an offline target with no stored name, a null result, or any
     * exception.
     */
    @NotNull
    public CompletableFuture<Integer> banWithTemplate(@NotNull UUID playerUuid, @Nullable UUID staffUuid, @NotNull String templateKey, @Nullable String customReason) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        if (plugin.getBanModule() == null || !plugin.getBanModule().isEnabled()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(-1);
            return future;
        }

        // Checked on the caller's thread because the task below calls getTemplateManager() without
        // a null check of its own.
        if (plugin.getTemplateManager() == null) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(-1);
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                // Keys are lowercased before the lookup, so "Hacking" and "hacking" select the
                // same template.
                BanTemplate template = plugin.getTemplateManager().getTemplate(templateKey.toLowerCase());
                if (template == null) {
                    return -1;
                }

                Player target = Bukkit.getPlayer(playerUuid);
                // Online status decides the whole branch. Online targets use IPUtils and the
                // Player-based manager methods; offline ones use the stored name and the latest
                // stored IP.
                boolean isOnline = target != null;

                if (isOnline) {
                    if (target.hasPermission("zenith.ban.bypass")) {
                        return -1;
                    }

                    Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                    String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();

                    String playerIp = IPUtils.getPlayerIp(plugin, target);
                    // A template with no escalation block is tracked by UUID.
                    boolean trackByIp = template.getEscalation() != null && template.getEscalation().isTrackByIp();

                    // The tracking key, either the IP or the UUID string, is the identity handed
                    // to the template manager together with the trackByIp flag.
                    String trackingKey = trackByIp ? playerIp : playerUuid.toString();
                    // A non-null customReason replaces the template's default reason. The result
                    // supplies the final reason, the duration in seconds and the formatted
                    // duration used below.
                    TemplateManager.TemplateResult result = plugin.getTemplateManager()
                            .getTemplateResultSync(trackingKey, template.getKey(), customReason != null ? customReason : template.getDefaultReason(), trackByIp);

                    if (result == null) {
                        return -1;
                    }

                    String finalReason = result.getReason();
                    long durationSeconds = result.getDurationSeconds();
                    // The template, not the caller, decides between an IP ban and a plain ban.
                    boolean isIpBan = template.isAutoIpBan();

                    int caseId;
                    if (isIpBan) {
                        caseId = plugin.getBanManager().ipBanPlayerWithCaseId(target, staffPlayer, staffName, finalReason, durationSeconds).join();
                    } else {
                        caseId = plugin.getBanManager().banPlayerWithCaseId(target, staffPlayer, staffName, finalReason, durationSeconds).join();
                    }

                    if (caseId > 0) {
                        // Uses the result's own formatted text rather than DurationParser, so the
                        // message shows what the template manager computed.
                        String formattedDuration = result.getFormattedDuration();
                        sendTemplateBanNotification(staffName, target.getName(), template.getName(), finalReason, formattedDuration, caseId, isIpBan);
                    }

                    return caseId;

                } else {
                    // Offline branch: no Player is available, so the target is identified by its
                    // stored name from here on.
                    String playerName = api.getUserInfoAPI().getPlayerName(playerUuid).join();
                    if (playerName == null) {
                        return -1;
                    }

                    Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                    String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();

                    String playerIp = api.getUserInfoAPI().getLatestIp(playerUuid).join();
                    // With no stored IP, tracking falls back to the UUID even when the template's
                    // escalation asks for IP tracking.
                    boolean trackByIp = playerIp != null && template.getEscalation() != null && template.getEscalation().isTrackByIp();

                    String trackingKey = trackByIp ? playerIp : playerUuid.toString();
                    TemplateManager.TemplateResult result = plugin.getTemplateManager()
                            .getTemplateResultSync(trackingKey, template.getKey(), customReason != null ? customReason : template.getDefaultReason(), trackByIp);

                    if (result == null) {
                        return -1;
                    }

                    String finalReason = result.getReason();
                    long durationSeconds = result.getDurationSeconds();
                    boolean isIpBan = template.isAutoIpBan();

                    int caseId;
                    if (isIpBan) {
                        // The offline manager methods take the stored name instead of a Player,
                        // mirroring the online branch's choice.
                        caseId = plugin.getBanManager().ipBanOfflinePlayerWithCaseId(playerName, staffPlayer, staffName, finalReason, durationSeconds).join();
                    } else {
                        caseId = plugin.getBanManager().banOfflinePlayerWithCaseId(playerName, staffPlayer, staffName, finalReason, durationSeconds).join();
                    }

                    if (caseId > 0) {
                        String formattedDuration = result.getFormattedDuration();
                        sendTemplateBanNotification(staffName, playerName, template.getName(), finalReason, formattedDuration, caseId, isIpBan);
                    }

                    return caseId;
                }

            } catch (Exception e) {
                plugin.getLogger().severe("Error banning player with template: " + e.getMessage());
                return -1;
            }
        });
    }

    /**
     * Resolves names, then delegates. Template lookup, module checks and online detection all
     * happen in the UUID overload.
     */
    @NotNull
    public CompletableFuture<Integer> banWithTemplate(@NotNull String playerName, @Nullable String staffName, @NotNull String templateKey, @Nullable String customReason) {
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
                    return banWithTemplate(playerUuid, staffUuidResult, templateKey, customReason);
                });
            } else {
                return banWithTemplate(playerUuid, null, templateKey, customReason);
            }
        });
    }

    /**
     * Delegates with null additional data, which the four-argument form replaces with its default
     * unban payload.
     */
    @NotNull
    public CompletableFuture<Boolean> unban(@NotNull UUID playerUuid, @Nullable UUID staffUuid, @NotNull String reason) {
        return unban(playerUuid, staffUuid, reason, null);
    }

    /**
     * Delegates with null additional data to the name-based four-argument unban.
     */
    @NotNull
    public CompletableFuture<Boolean> unban(@NotNull String playerName, @Nullable String staffName, @NotNull String reason) {
        return unban(playerName, staffName, reason, null);
    }

    /**
     * Lifts a ban by stored player name and completes with the ban manager's boolean, or false
     * when the UUID has no stored name or a step throws. Only the API availability gate applies
     * before going async; this method makes no ban-module check.
     */
    @NotNull
    public CompletableFuture<Boolean> unban(@NotNull UUID playerUuid, @Nullable UUID staffUuid, @NotNull String reason, @Nullable String additionalData) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                String playerName = api.getUserInfoAPI().getPlayerName(playerUuid).join();
                if (playerName == null) {
                    return false;
                }

                Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                // Staff resolution matches the ban methods: an offline or absent staff member
                // becomes the configured console name.
                String staffName = staffPlayer != null ? staffPlayer.getName() : plugin.getConfigManager().getConsoleName();

                // A non-null additionalData goes to unbanPlayerWithDiscordData as given; a null
                // one is replaced by a small JSON object with action "unban".
                String finalAdditionalData = additionalData != null ? additionalData : "{\"action\":\"unban\"}";

                return plugin.getBanManager()
                        .unbanPlayerWithDiscordData(playerName, staffPlayer, staffName, reason, finalAdditionalData)
                        .join();

            } catch (Exception e) {
                plugin.getLogger().severe("Error unbanning player: " + e.getMessage());
                return false;
            }
        });
    }

    /**
     * Name-resolving form. An unresolved player or staff name completes with false, not -1, and no
     * unban is attempted.
     */
    @NotNull
    public CompletableFuture<Boolean> unban(@NotNull String playerName, @Nullable String staffName, @NotNull String reason, @Nullable String additionalData) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName).thenCompose(playerUuid -> {
            if (playerUuid == null) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }

            if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                return userInfoAPI.getUuid(staffName).thenCompose(staffUuidResult -> {
                    if (staffUuidResult == null) {
                        CompletableFuture<Boolean> staffFuture = new CompletableFuture<>();
                        staffFuture.complete(false);
                        return staffFuture;
                    }
                    return unban(playerUuid, staffUuidResult, reason, additionalData);
                });
            } else {
                return unban(playerUuid, null, reason, additionalData);
            }
        });
    }

    /**
     * Looks up the current ban from the history API's active entries and completes with an
     * ActiveBanInfo, or with null when none matches. No case-id or -1 convention applies here.
     */
    @NotNull
    public CompletableFuture<ActiveBanInfo> getActiveBanInfo(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<ActiveBanInfo> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // The first active entry of a ban type, in the order the history API returns them, wins.
        // Other punishment types are skipped.
        // History durations are in seconds and ActiveBanInfo takes milliseconds; -1 and 0 stay
        // as they are, meaning permanent.
        return api.getHistoryAPI().getActiveHistory(playerUuid).thenCompose(activeHistory -> {
            for (HistoryEntry entry : activeHistory) {
                // Both "IP_BAN" and "IPBAN" count as IP bans, and only these three types are
                // matched. Example: a "BAN" entry with duration 3600 gives 3600000 with the IP
                // flag false.
                if ("BAN".equals(entry.getPunishmentType())) {
                    return CompletableFuture.completedFuture(new ActiveBanInfo(
                            entry.getCaseId(),
                            entry.getReason(),
                            entry.getDuration() > 0 ? entry.getDuration() * 1000L : entry.getDuration(),
                            entry.getTimestamp(),
                            entry.getStaffName(),
                            entry.getStaffUuid(),
                            false,
                            entry.getAdditionalData()
                    ));
                } else if ("IP_BAN".equals(entry.getPunishmentType()) || "IPBAN".equals(entry.getPunishmentType())) {
                    return CompletableFuture.completedFuture(new ActiveBanInfo(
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
            // The cast gives the null result the future's ActiveBanInfo type; callers get null
            // when no active ban entry exists.
            return CompletableFuture.completedFuture((ActiveBanInfo) null);
        });
    }

    /**
     * An unknown name completes with null, the same as a player with no active ban, so callers
     * cannot tell the two apart.
     */
    @NotNull
    public CompletableFuture<ActiveBanInfo> getActiveBanInfo(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<ActiveBanInfo> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<ActiveBanInfo> future = new CompletableFuture<>();
                future.complete(null);
                return future;
            }
            return getActiveBanInfo(uuid);
        });
    }

    /**
     * Builds the staff broadcast from the configured plain or IP ban message and schedules its
     * delivery. It is called from the async ban tasks, so only the string work happens on the
     * calling thread.
     */
    private void sendBanNotification(@NotNull String staffName, @NotNull String playerName, @NotNull String reason, @NotNull String duration, int caseId, boolean isIpBan) {
        // Re-read here because the module is fetched fresh from the plugin on each call; a null
        // module skips the message without error.
        if (plugin.getBanModule() == null) {
            return;
        }

        String notification;
        if (isIpBan) {
            notification = plugin.getBanModule().getConfig().getIpBanNotificationMessage();
        } else {
            notification = plugin.getBanModule().getConfig().getBanNotificationMessage();
        }

        // Each placeholder is replaced literally at every occurrence. For example, "{player}
        // banned (#{caseid})" with case id 42 becomes the player's name followed by " banned
        // (#42)". Placeholders not listed stay as written.
        notification = notification
                .replace("{staff}", staffName)
                .replace("{player}", playerName)
                .replace("{reason}", reason)
                .replace("{duration}", duration)
                .replace("{caseid}", String.valueOf(caseId));

        // Colours are applied after substitution, so colour codes inside a reason or name are
        // converted too.
        String coloredNotification = ColorUtils.colorize(notification);

        // runTask moves the player loop to the main server thread on a later tick, since this
        // method runs on a pool thread. The message is fixed before scheduling, so the task only
        // reads it.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Only online players with the notifications permission get the message; nothing
                // is sent to the console here.
                if (player.hasPermission("zenith.ban.notifications")) {
                    player.sendMessage(coloredNotification);
                }
            }
        });
    }

    /**
     * Works like sendBanNotification, but uses the template-specific plain and IP messages and
     * adds the template's display name as a {template} placeholder.
     */
    private void sendTemplateBanNotification(@NotNull String staffName, @NotNull String playerName, @NotNull String templateName, @NotNull String reason, @NotNull String duration, int caseId, boolean isIpBan) {
        if (plugin.getBanModule() == null) {
            return;
        }

        String notification;
        if (isIpBan) {
            notification = plugin.getBanModule().getConfig().getTemplateIpBanNotificationMessage();
        } else {
            notification = plugin.getBanModule().getConfig().getTemplateNotificationMessage();
        }

        // The duration here is the template result's formatted text, passed in by banWithTemplate;
        // the caseid is substituted as its decimal string.
        notification = notification
                .replace("{staff}", staffName)
                .replace("{player}", playerName)
                .replace("{template}", templateName)
                .replace("{reason}", reason)
                .replace("{duration}", duration)
                .replace("{caseid}", String.valueOf(caseId));

        String coloredNotification = ColorUtils.colorize(notification);

        // Delivered on the main server thread for the same reason as in sendBanNotification, and
        // only to holders of the notifications permission.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("zenith.ban.notifications")) {
                    player.sendMessage(coloredNotification);
                }
            }
        });
    }
}
