package me.pelvirio.api.status;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.api.history.HistoryAPI;
import me.pelvirio.api.history.HistoryEntry;
import me.pelvirio.api.ip.IPAPI;
import me.pelvirio.api.userinfo.UserInfoAPI;
import me.pelvirio.data.models.PlayerData;

import org.jetbrains.annotations.NotNull;

/**
 * API for checking player punishment statuses.
 *
 * <p>All methods complete exceptionally with {@link APIUnavailableException}
 * when the API is not available.
 */
public class PunishmentStatusAPI {

    @NotNull
    private final ZenithMod plugin;

    @NotNull
    private final ZenithAPI api;

    /**
     * Holds only these two references. Every call reads fresh data from the repositories and
     * sub-APIs, so nothing is cached between calls.
     */
    public PunishmentStatusAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    /**
     * Checks if a player is banned (by UUID).
     *
     * <p>Checks the stored player data for ban status.
     *
     * @param uuid The player's UUID
     * @return CompletableFuture that completes with true if banned, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> isBanned(@NotNull UUID uuid) {
        // An unavailable API fails the returned future instead of throwing, so callers see
        // APIUnavailableException only in the future chain. Every public method here starts with
        // this same check.
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // A UUID with no stored player data counts as not banned. Unknown players give false, not
        // an error.
        return plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(uuid)
                .thenApply(playerData -> playerData != null && playerData.isBanned());
    }

    /**
     * Checks if a player is banned (by username).
     *
     * <p>Looks up player UUID first, then checks ban status.
     *
     * @param playerName The player's username
     * @return CompletableFuture that completes with true if banned, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> isBanned(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Use UserInfoAPI to get UUID
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();

        // An unknown name completes with false rather than failing. The UUID overload checks
        // availability again, so the API becoming unavailable after the lookup still fails the
        // future.
        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }
            return isBanned(uuid);
        });
    }

    /**
     * Checks if a player is muted (by UUID).
     *
     * <p>Checks the stored player data for mute status.
     *
     * @param uuid The player's UUID
     * @return CompletableFuture that completes with true if muted, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> isMuted(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // As with isBanned, a player with no stored data counts as not muted.
        return plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(uuid)
                .thenApply(playerData -> playerData != null && playerData.isMuted());
    }

    /**
     * Checks if a player is muted (by username).
     *
     * <p>Looks up player UUID first, then checks mute status.
     *
     * @param playerName The player's username
     * @return CompletableFuture that completes with true if muted, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> isMuted(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Use UserInfoAPI to get UUID
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();

        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }
            return isMuted(uuid);
        });
    }

    /**
     * Checks if a player's IP is banned (by UUID).
     *
     * <p>Checks if the player's latest known IP is banned.
     *
     * @param uuid The player's UUID
     * @return CompletableFuture that completes with true if IP is banned, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> isIpBanned(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Use UserInfoAPI to get IP, then check if IP is banned
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        IPAPI ipAPI = api.getIPAPI();

        // Only the latest known IP is checked; earlier addresses are never consulted. A null or
        // empty IP gives false without calling IPAPI.
        return userInfoAPI.getLatestIp(uuid).thenCompose(ip -> {
            if (ip == null || ip.isEmpty()) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }
            return ipAPI.isIpBanned(ip);
        });
    }

    /**
     * Checks if a player's IP is banned (by username).
     *
     * <p>Looks up player UUID, then checks if their IP is banned.
     *
     * @param playerName The player's username
     * @return CompletableFuture that completes with true if IP is banned, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> isIpBanned(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Use UserInfoAPI to get UUID
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();

        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }
            return isIpBanned(uuid);
        });
    }

    /**
     * Checks if a player's IP is muted (by UUID).
     *
     * <p>Checks if the player's latest known IP is muted.
     *
     * @param uuid The player's UUID
     * @return CompletableFuture that completes with true if IP is muted, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> isIpMuted(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Use UserInfoAPI to get IP, then check if IP is muted
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        IPAPI ipAPI = api.getIPAPI();

        // Same latest-IP rule as isIpBanned. A null or empty IP gives false without asking IPAPI.
        return userInfoAPI.getLatestIp(uuid).thenCompose(ip -> {
            if (ip == null || ip.isEmpty()) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }
            return ipAPI.isIpMuted(ip);
        });
    }

    /**
     * Checks if a player's IP is muted (by username).
     *
     * <p>Looks up player UUID, then checks if their IP is muted.
     *
     * @param playerName The player's username
     * @return CompletableFuture that completes with true if IP is muted, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> isIpMuted(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Use UserInfoAPI to get UUID
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();

        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }
            return isIpMuted(uuid);
        });
    }

    /**
     * Gets the full punishment status for a player (by UUID).
     *
     * <p>Returns comprehensive status including:
     * <ul>
     *   <li>Player-specific bans and mutes</li>
     *   <li>Bans and mutes on the player's latest IP</li>
     *   <li>Active case IDs</li>
     * </ul>
     *
     * @param uuid The player's UUID
     * @return CompletableFuture that completes with PunishmentStatus, or null if player not found
     */
    @NotNull
    public CompletableFuture<PunishmentStatus> getPunishmentStatus(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<PunishmentStatus> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Get all status information in parallel
        CompletableFuture<PlayerData> playerDataFuture = plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(uuid);
        CompletableFuture<Boolean> ipBannedFuture = isIpBanned(uuid);
        CompletableFuture<Boolean> ipMutedFuture = isIpMuted(uuid);
        // Case IDs of zero or less become null, so PunishmentStatus never holds a non-positive ban
        // or mute case. For example, 0 becomes null and 17 stays 17.
        CompletableFuture<Integer> activeBanCaseFuture = plugin.getDatabaseManager().getHistoryRepository().getActiveBanOrMuteCaseId(uuid, "BAN")
                .thenApply(caseId -> caseId > 0 ? caseId : null);
        CompletableFuture<Integer> activeMuteCaseFuture = plugin.getDatabaseManager().getHistoryRepository().getActiveBanOrMuteCaseId(uuid, "MUTE")
                .thenApply(caseId -> caseId > 0 ? caseId : null);

        // Wait for all futures to complete
        return CompletableFuture.allOf(playerDataFuture, ipBannedFuture, ipMutedFuture, activeBanCaseFuture, activeMuteCaseFuture)
                .thenApply(v -> {
                    // join does not block here because allOf has already completed. If any of the
                    // five futures failed, this stage is skipped and the returned future fails
                    // with that cause.
                    PlayerData playerData = playerDataFuture.join();
                    // Missing player data gives null even when the latest IP is banned or muted.
                    // IP punishments are not reported for players with no stored data.
                    if (playerData == null) {
                        return null;
                    }

                    boolean banned = playerData.isBanned();
                    boolean muted = playerData.isMuted();
                    boolean ipBanned = ipBannedFuture.join();
                    boolean ipMuted = ipMutedFuture.join();
                    // activeCase comes from player data, while the ban and mute case IDs come from
                    // history, so the two sources can disagree.
                    Integer activeCase = playerData.getActiveCase();

                    Integer activeBanCase = activeBanCaseFuture.join();
                    Integer activeMuteCase = activeMuteCaseFuture.join();

                    // The argument order must match the constructor: ipBanned sits between banned
                    // and muted, not after muted.
                    return new PunishmentStatus(banned, ipBanned, muted, ipMuted, activeCase, activeBanCase, activeMuteCase);
                });
    }

    /**
     * Gets the full punishment status for a player (by username).
     *
     * <p>Returns comprehensive status including:
     * <ul>
     *   <li>Player-specific bans and mutes</li>
     *   <li>Bans and mutes on the player's latest IP</li>
     *   <li>Active case IDs</li>
     * </ul>
     *
     * @param playerName The player's username
     * @return CompletableFuture that completes with PunishmentStatus, or null if player not found
     */
    @NotNull
    public CompletableFuture<PunishmentStatus> getPunishmentStatus(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<PunishmentStatus> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Use UserInfoAPI to get UUID
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();

        // An unknown name completes with null, the same result the UUID overload gives for a
        // player with no stored data.
        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<PunishmentStatus> future = new CompletableFuture<>();
                future.complete(null);
                return future;
            }
            return getPunishmentStatus(uuid);
        });
    }

    /**
     * Gets the active punishment of the given type for a player.
     *
     * <p>Returns the first active history entry whose punishment type matches (case-insensitive).
     *
     * @param uuid The player's UUID
     * @param punishmentType The punishment type, e.g. "BAN" or "MUTE"
     * @return CompletableFuture that completes with HistoryEntry, or null if no active punishment
     */
    @NotNull
    public CompletableFuture<HistoryEntry> getActivePunishment(@NotNull UUID uuid, @NotNull String punishmentType) {
        if (!api.isAvailable()) {
            CompletableFuture<HistoryEntry> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        HistoryAPI historyAPI = api.getHistoryAPI();

        // Returns the first match in the order getActiveHistory yields. Because equalsIgnoreCase
        // is called on punishmentType, an entry with a null type does not match, and no
        // NullPointerException is thrown.
        return historyAPI.getActiveHistory(uuid).thenApply(activeHistory -> {
            // Null and empty history both give null, the same as having no entry of the requested
            // type.
            if (activeHistory == null || activeHistory.isEmpty()) {
                return null;
            }

            // Filter by punishment type
            return activeHistory.stream()
                    .filter(entry -> punishmentType.equalsIgnoreCase(entry.getPunishmentType()))
                    .findFirst()
                    .orElse(null);
        });
    }

    /**
     * Gets the active punishment of the given type for a player (by username).
     *
     * <p>Looks up player UUID, then returns the first matching active history entry.
     *
     * @param playerName The player's username
     * @param punishmentType The punishment type, e.g. "BAN" or "MUTE"
     * @return CompletableFuture that completes with HistoryEntry, or null if no active punishment
     */
    @NotNull
    public CompletableFuture<HistoryEntry> getActivePunishment(@NotNull String playerName, @NotNull String punishmentType) {
        if (!api.isAvailable()) {
            CompletableFuture<HistoryEntry> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Use UserInfoAPI to get UUID
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();

        // An unknown name completes with null rather than failing, matching the case of no active
        // punishment.
        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<HistoryEntry> future = new CompletableFuture<>();
                future.complete(null);
                return future;
            }
            return getActivePunishment(uuid, punishmentType);
        });
    }

    /**
     * Checks if a player has any active punishment (ban, mute, IP ban, or IP mute).
     *
     * <p>Convenience method that checks all punishment types.
     *
     * @param uuid The player's UUID
     * @return CompletableFuture that completes with true if player has active punishment, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> hasActivePunishment(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Runs the full status query, including both history lookups, just to get one boolean. A
        // player with no stored data gives false even if the latest IP is punished, because
        // getPunishmentStatus returns null for them.
        return getPunishmentStatus(uuid).thenApply(status -> status != null && status.hasActivePunishment());
    }

    /**
     * Checks if a player has any active punishment (by username).
     *
     * <p>Convenience method that checks all punishment types.
     *
     * @param playerName The player's username
     * @return CompletableFuture that completes with true if player has active punishment, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> hasActivePunishment(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Use UserInfoAPI to get UUID
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();

        // An unknown name gives false. The UUID overload re-checks availability before it builds
        // the status.
        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }
            return hasActivePunishment(uuid);
        });
    }
}
