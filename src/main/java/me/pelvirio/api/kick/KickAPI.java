/*
 * Kicks online players and reports the resulting case id. The name-based entry point resolves
 * names to UUIDs through UserInfoAPI and then calls the UUID-based kick. The shorter overloads
 * fill in null staff or null additional data. The UUID path checks API availability and then the
 * kick module. It then runs the kick asynchronously through the plugin's kick manager and
 * broadcasts a notification when a positive case id comes back. A result of -1 comes from an
 * unresolved name, an offline or exempt target, or a missing or disabled kick module.
 */
package me.pelvirio.api.kick;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.api.userinfo.UserInfoAPI;
import me.pelvirio.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KickAPI {

    @NotNull
    private final ZenithMod plugin;
    @NotNull
    private final ZenithAPI api;

    public KickAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    /**
     * The overloads funnel into the four-argument versions with null additional data, or with null
     * staff as well, which the UUID path reports as Console.
     */
    @NotNull
    public CompletableFuture<Integer> kick(@NotNull UUID playerUuid, @Nullable UUID staffUuid, @NotNull String reason) {
        return kick(playerUuid, staffUuid, reason, null);
    }

    @NotNull
    public CompletableFuture<Integer> kick(@NotNull String playerName, @Nullable String staffName, @NotNull String reason) {
        return kick(playerName, staffName, reason, null);
    }

    @NotNull
    public CompletableFuture<Integer> kick(@NotNull UUID playerUuid, @NotNull String reason) {
        return kick(playerUuid, null, reason);
    }

    @NotNull
    public CompletableFuture<Integer> kick(@NotNull String playerName, @NotNull String reason) {
        return kick(playerName, null, reason);
    }

    @NotNull
    public CompletableFuture<Integer> kick(@NotNull UUID playerUuid, @Nullable UUID staffUuid, @NotNull String reason, @Nullable String additionalData) {
        // An unavailable API fails the future, while a missing or disabled kick module completes
        // it normally with -1.
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        if (plugin.getKickModule() == null || !plugin.getKickModule().isEnabled()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(-1);
            return future;
        }

        // The kick runs on supplyAsync's default executor. join blocks that thread until the kick
        // manager's future finishes, and an exception there fails the returned future.
        return CompletableFuture.supplyAsync(() -> {
            Player target = Bukkit.getPlayer(playerUuid);
            // Only online players can be kicked; an offline target, or one holding the bypass
            // permission, yields -1 without creating a case.
            if (target == null) {
                return -1;
            }

            if (target.hasPermission("zenith.kick.bypass")) {
                return -1;
            }

            // A staff UUID that is null or belongs to an offline player is reported as Console,
            // and staffPlayer stays null when passed to the kick manager.
            Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
            String staffName = staffPlayer != null ? staffPlayer.getName() : "Console";

            // A null or empty reason falls back to the kick module's configured default reason, or
            // to a fixed text when there is no config.
            String finalReason = reason != null && !reason.isEmpty() ? reason :
                    (plugin.getKickModule().getConfig() != null ? plugin.getKickModule().getConfig().getDefaultReason() : "No reason provided");
            // Missing additional data becomes an empty JSON object string.
            String finalAdditionalData = additionalData != null ? additionalData : "{}";

            int caseId = plugin.getKickManager().kickPlayerWithCaseId(target, staffPlayer, staffName, finalReason, finalAdditionalData).join();

            // Only positive case ids trigger the broadcast.
            if (caseId > 0) {
                sendKickNotification(staffName, target.getName(), finalReason, caseId);
            }

            return caseId;
        });
    }

    /**
     * Fills the {staff}, {player}, {reason} and {caseid} placeholders of the configured message
     * (case id 42 turns {caseid} into 42), colorizes the result and sends it to every online
     * player holding the kick notification permission.
     */
    private void sendKickNotification(@NotNull String staffName, @NotNull String playerName, @NotNull String reason, int caseId) {
        if (plugin.getKickModule() == null) {
            return;
        }

        String notification = plugin.getKickModule().getConfig().getKickNotificationMessage()
                .replace("{staff}", staffName)
                .replace("{player}", playerName)
                .replace("{reason}", reason)
                .replace("{caseid}", String.valueOf(caseId));

        String coloredNotification = ColorUtils.colorize(notification);

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.kick")) {
                player.sendMessage(coloredNotification);
            }
        }
    }

    /**
     * Resolves the player name, and any staff name other than Console, to UUIDs before delegating;
     * a staff name that cannot be resolved ends the kick with -1 instead of falling back to
     * Console.
     */
    @NotNull
    public CompletableFuture<Integer> kick(@NotNull String playerName, @Nullable String staffName, @NotNull String reason, @Nullable String additionalData) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName)
                .thenCompose(playerUuid -> {
                    if (playerUuid == null) {
                        CompletableFuture<Integer> future = new CompletableFuture<>();
                        future.complete(-1);
                        return future;
                    }

                    // The comparison with Console ignores case, so console or CONSOLE also skip
                    // the staff lookup.
                    if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                        return userInfoAPI.getUuid(staffName)
                                .thenCompose(staffUuidResult -> {
                                    if (staffUuidResult == null) {
                                        CompletableFuture<Integer> staffFuture = new CompletableFuture<>();
                                        staffFuture.complete(-1);
                                        return staffFuture;
                                    }
                                    return kick(playerUuid, staffUuidResult, reason, additionalData);
                                });
                    } else {
                        return kick(playerUuid, null, reason, additionalData);
                    }
                });
    }
}
