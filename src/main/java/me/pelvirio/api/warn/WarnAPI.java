/*
 * Asynchronous facade for issuing warnings and reading a player's warning history. The issue
 * methods work out the player and staff names, call the warn manager, and on success schedule a
 * broadcast to permitted online players on the server's main thread. The name overloads turn names
 * into UUIDs through UserInfoAPI and chain to the UUID overloads with thenCompose. An unresolved
 * name gives false, 0 or an empty list. The read methods query the warn repository and turn each
 * WarnData into a Warn. Every entry point returns an already-failed future when the API is
 * unavailable.
 */
package me.pelvirio.api.warn;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.api.userinfo.UserInfoAPI;
import me.pelvirio.data.models.WarnData;
import me.pelvirio.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps no state beyond the plugin and API handles. Modules, managers and the repository are
 * fetched from the plugin on every call.
 */
public class WarnAPI {

    @NotNull private final ZenithMod plugin;
    @NotNull private final ZenithAPI api;

    public WarnAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    @NotNull
    public CompletableFuture<Boolean> warn(@NotNull UUID playerUuid, @Nullable UUID staffUuid, @NotNull String reason) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // This runs on the calling thread before scheduling. A missing or disabled warn module
        // completes with false at once, without any lookup.
        if (plugin.getWarnModule() == null || !plugin.getWarnModule().isEnabled()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                // join blocks the async worker until the name lookup finishes. A stored name wins,
                // and the online player's name is used only when that lookup gives null. A player
                // who is both unknown and offline gives false.
                String playerName = api.getUserInfoAPI().getPlayerName(playerUuid).join();
                if (playerName == null) {
                    Player target = Bukkit.getPlayer(playerUuid);
                    if (target == null) return false;
                    playerName = target.getName();
                }

                String staffName;
                // The staff name is taken from the online player's current name first. If the
                // staff member is offline, their stored name is used. If that is also unknown, the
                // configured console name is used. A null staffUuid goes straight to the console
                // name.
                if (staffUuid != null) {
                    Player staffPlayer = Bukkit.getPlayer(staffUuid);
                    if (staffPlayer != null) {
                        staffName = staffPlayer.getName();
                    } else {
                        staffName = api.getUserInfoAPI().getPlayerName(staffUuid).join();
                        if (staffName == null) {
                            staffName = plugin.getConfigManager().getConsoleName();
                        }
                    }
                } else {
                    staffName = plugin.getConfigManager().getConsoleName();
                }

                // The manager is given the player's name, not the UUID. The call is joined so that
                // the result is known before deciding whether to notify.
                boolean success = plugin.getWarnManager().warnPlayerManually(playerName, reason, staffName).join();

                if (success) {
                    // playerName and staffName were reassigned above, so they are copied into
                    // final locals that the main-thread lambda can capture.
                    String finalStaffName = staffName;
                    String finalPlayerName = playerName;
                    String finalReason = reason;
                    // The broadcast is scheduled on the main thread and happens after this task
                    // returns. The returned future can therefore complete before anyone is
                    // notified.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sendWarnNotification(finalStaffName, finalPlayerName, finalReason, null);
                    });
                }

                return success;
            } catch (Exception e) {
                // Only the exception message is logged, without a stack trace. Returning false
                // means this future never completes exceptionally once scheduled.
                plugin.getLogger().severe("Error warning player: " + e.getMessage());
                return false;
            }
        });
    }

    @NotNull
    public CompletableFuture<Boolean> warn(@NotNull String playerName, @Nullable String staffName, @NotNull String reason) {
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

            // A null, empty or "Console" staff name, in any case, is treated as console. It passes
            // a null staff UUID, so the UUID overload uses the configured console name. For
            // example, "console" leads to warn(playerUuid, null, reason).
            if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                return userInfoAPI.getUuid(staffName).thenCompose(staffUuidResult -> {
                    // An unresolved staff name gives false and issues no warning. This differs
                    // from the UUID overload, which falls back to the console name for an unknown
                    // staff UUID.
                    if (staffUuidResult == null) {
                        CompletableFuture<Boolean> staffFuture = new CompletableFuture<>();
                        staffFuture.complete(false);
                        return staffFuture;
                    }
                    // Re-entering the UUID overload repeats the availability and module checks
                    // before any work is scheduled.
                    return warn(playerUuid, staffUuidResult, reason);
                });
            }

            return warn(playerUuid, null, reason);
        });
    }

    @NotNull
    public CompletableFuture<Boolean> warnWithTemplate(@NotNull UUID playerUuid, @Nullable UUID staffUuid, @NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        if (plugin.getWarnModule() == null || !plugin.getWarnModule().isEnabled()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }

        // Without a template manager the call completes with false, before anything is scheduled.
        if (plugin.getWarnTemplateManager() == null) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                // An unknown template key gives false inside the task, before any name lookup or
                // warning.
                if (!plugin.getWarnTemplateManager().templateExists(templateKey)) {
                    return false;
                }

                String playerName = api.getUserInfoAPI().getPlayerName(playerUuid).join();
                if (playerName == null) {
                    Player target = Bukkit.getPlayer(playerUuid);
                    if (target == null) return false;
                    playerName = target.getName();
                }

                String staffName;
                if (staffUuid != null) {
                    Player staffPlayer = Bukkit.getPlayer(staffUuid);
                    if (staffPlayer != null) {
                        staffName = staffPlayer.getName();
                    } else {
                        staffName = api.getUserInfoAPI().getPlayerName(staffUuid).join();
                        if (staffName == null) {
                            staffName = plugin.getConfigManager().getConsoleName();
                        }
                    }
                } else {
                    staffName = plugin.getConfigManager().getConsoleName();
                }

                // Takes the same path as warn, but hands the template key to the manager instead
                // of a free-text reason.
                boolean success = plugin.getWarnManager().warnPlayerWithTemplate(playerName, templateKey, staffName).join();

                if (success) {
                    String finalStaffName = staffName;
                    String finalPlayerName = playerName;
                    String finalTemplateKey = templateKey;
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // The reason is null and the template key is passed as the template name.
                        // This makes sendWarnNotification use its template wording.
                        sendWarnNotification(finalStaffName, finalPlayerName, null, finalTemplateKey);
                    });
                }

                return success;
            } catch (Exception e) {
                plugin.getLogger().severe("Error warning player with template: " + e.getMessage());
                return false;
            }
        });
    }

    @NotNull
    public CompletableFuture<Boolean> warnWithTemplate(@NotNull String playerName, @Nullable String staffName, @NotNull String templateKey) {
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

            // Uses the same console rule as warn: a null, empty or "Console" name, in any case,
            // means no staff UUID and so the configured console name.
            if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                return userInfoAPI.getUuid(staffName).thenCompose(staffUuidResult -> {
                    if (staffUuidResult == null) {
                        CompletableFuture<Boolean> staffFuture = new CompletableFuture<>();
                        staffFuture.complete(false);
                        return staffFuture;
                    }
                    return warnWithTemplate(playerUuid, staffUuidResult, templateKey);
                });
            }

            return warnWithTemplate(playerUuid, null, templateKey);
        });
    }

    @NotNull
    public CompletableFuture<Integer> getWarningCount(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Returns the repository's future directly. The warn module is not checked, so counts can
        // still be read while warnings are disabled.
        return plugin.getDatabaseManager().getWarnRepository().getWarningCountByPlayer(playerUuid);
    }

    @NotNull
    public CompletableFuture<Integer> getWarningCount(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();

        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                // An unknown name counts as zero warnings rather than an error.
                future.complete(0);
                return future;
            }
            return getWarningCount(uuid);
        });
    }

    @NotNull
    public CompletableFuture<Integer> getWarningCountByTemplate(@NotNull UUID playerUuid, @NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Like getWarningCount, this reads the repository without checking whether the warn module
        // is enabled.
        return plugin.getDatabaseManager().getWarnRepository().getWarningCountByTemplate(playerUuid, templateKey);
    }

    @NotNull
    public CompletableFuture<Integer> getWarningCountByTemplate(@NotNull String playerName, @NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();

        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(0);
                return future;
            }
            return getWarningCountByTemplate(uuid, templateKey);
        });
    }

    @NotNull
    public CompletableFuture<List<Warn>> getWarningsByTemplate(@NotNull UUID playerUuid, @NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<List<Warn>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getWarnRepository()
                .getWarningsByPlayerAndTemplate(playerUuid, templateKey)
                .thenApply(warnDataList -> {
                    // A null or empty repository result becomes a new empty list, so callers never
                    // receive null.
                    if (warnDataList == null || warnDataList.isEmpty()) {
                        return new ArrayList<>();
                    }
                    return warnDataList.stream()
                            .map(this::convertToApiWarn)
                            .collect(Collectors.toList());
                });
    }

    @NotNull
    public CompletableFuture<List<Warn>> getWarningsByTemplate(@NotNull String playerName, @NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<List<Warn>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();

        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<List<Warn>> future = new CompletableFuture<>();
                future.complete(new ArrayList<>());
                return future;
            }
            return getWarningsByTemplate(uuid, templateKey);
        });
    }

    @NotNull
    public CompletableFuture<List<Warn>> getWarnings(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<List<Warn>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // This repository method takes the UUID as a string, while the count and template queries
        // take the UUID itself.
        return plugin.getDatabaseManager().getWarnRepository()
                .getPlayerWarningsByUuid(playerUuid.toString())
                .thenApply(warnDataList -> {
                    if (warnDataList == null || warnDataList.isEmpty()) {
                        return new ArrayList<>();
                    }
                    return warnDataList.stream()
                            .map(this::convertToApiWarn)
                            .collect(Collectors.toList());
                });
    }

    @NotNull
    public CompletableFuture<List<Warn>> getWarnings(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<List<Warn>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();

        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<List<Warn>> future = new CompletableFuture<>();
                future.complete(new ArrayList<>());
                return future;
            }
            return getWarnings(uuid);
        });
    }

    /**
     * Copies every field, including additionalData, so that Warn.getTemplateName works on warnings
     * read back from the repository.
     */
    @NotNull
    private Warn convertToApiWarn(@NotNull WarnData dataWarn) {
        return new Warn(
                dataWarn.getPlayerUuid(),
                dataWarn.getPlayerName(),
                dataWarn.getReason(),
                dataWarn.getStaffName(),
                dataWarn.getTimestamp(),
                dataWarn.getCaseId(),
                dataWarn.getAdditionalData()
        );
    }

    /**
     * Must run on the main thread, which the callers ensure through runTask. Only online players
     * holding the zenith.warn.notifications permission receive the message.
     */
    private void sendWarnNotification(@NotNull String staffName, @NotNull String playerName,
                                       @Nullable String reason, @Nullable String templateName) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.warn.notifications")) {
                String notification;
                // A non-null template name takes priority over the reason. The "No reason"
                // fallback only applies when both are null.
                if (templateName != null) {
                    notification = "§e" + staffName + " warned " + playerName + " using template '" + templateName + "'";
                } else {
                    notification = "§e" + staffName + " warned " + playerName + " §7(" + (reason != null ? reason : "No reason") + ")";
                }
                player.sendMessage(ColorUtils.colorize(notification));
            }
        }
    }
}
