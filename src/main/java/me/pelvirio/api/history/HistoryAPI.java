/*
 * Read-only query access to punishment history, reached on every call through
 * plugin.getDatabaseManager().getHistoryRepository(). Each public method first checks
 * api.isAvailable() and, if it is false, returns a future already failed with
 * APIUnavailableException instead of throwing. Overloads taking a UUID ask the repository and turn
 * each data-model record into an API HistoryEntry through convertToApiEntries. Overloads taking a
 * player name resolve it with UserInfoAPI.getUuid and then call the matching UUID overload, which
 * checks availability again. A name that resolves to no UUID gives an empty list, or 0 for counts,
 * rather than a failed future.
 */
package me.pelvirio.api.history;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.api.userinfo.UserInfoAPI;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no mutable state: both fields are set once in the constructor, and the repository is
 * looked up anew on each query rather than kept in a field.
 */
public class HistoryAPI {
    @NotNull
    private final ZenithMod plugin;
    @NotNull
    private final ZenithAPI api;

    public HistoryAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    /**
     * Same result as getHistoryByCaseId, including its availability check and its null result for
     * an unknown case.
     */
    @NotNull
    public CompletableFuture<HistoryEntry> getCaseById(int caseId) {
        return getHistoryByCaseId(caseId);
    }

    @NotNull
    public CompletableFuture<List<HistoryEntry>> getHistory(@NotNull UUID uuid) {
        // Failing the returned future, rather than throwing, lets callers handle unavailability in
        // the same exceptionally/handle stage as database errors.
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // thenApply turns the repository's data-model list into API entries once the repository
        // future completes; a failed repository future passes through unchanged.
        return plugin.getDatabaseManager().getHistoryRepository()
                .getPlayerHistory(uuid)
                .thenApply(this::convertToApiEntries);
    }

    @NotNull
    public CompletableFuture<List<HistoryEntry>> getHistory(@NotNull String playerName) {
        // Checked here as well as in the UUID overload, so no name lookup is started while the API
        // is unavailable.
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        // thenCompose flattens the nested future returned by the UUID overload; if the name lookup
        // itself fails, that failure becomes the result.
        return userInfoAPI.getUuid(playerName)
                .thenCompose(uuid -> {
                    // A null UUID means the name did not resolve, so callers receive an empty list
                    // and cannot tell an unknown player from one with no history.
                    if (uuid == null) {
                        CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
                        future.complete(new ArrayList<>());
                        return future;
                    }
                    // Goes through the public UUID overload, so if the API became unavailable
                    // while the name was being resolved, the result fails with
                    // APIUnavailableException.
                    return getHistory(uuid);
                });
    }

    @NotNull
    public CompletableFuture<List<HistoryEntry>> getHistoryByType(@NotNull UUID uuid, @NotNull String punishmentType) {
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository()
                .getPlayerHistoryByType(uuid, punishmentType)
                .thenApply(this::convertToApiEntries);
    }

    @NotNull
    public CompletableFuture<List<HistoryEntry>> getHistoryByType(@NotNull String playerName, @NotNull String punishmentType) {
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName)
                .thenCompose(uuid -> {
                    if (uuid == null) {
                        CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
                        future.complete(new ArrayList<>());
                        return future;
                    }
                    return getHistoryByType(uuid, punishmentType);
                });
    }

    /**
     * The future completes with null, not exceptionally, when the repository finds no entry for
     * the case id.
     */
    @NotNull
    public CompletableFuture<HistoryEntry> getHistoryByCaseId(int caseId) {
        if (!api.isAvailable()) {
            CompletableFuture<HistoryEntry> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository()
                .getHistoryEntryByCaseId(caseId)
                .thenApply(dataEntry -> dataEntry != null ? convertToApiEntry(dataEntry) : null);
    }

    /**
     * Which punishments count as active is decided by the repository's getActivePunishments.
     */
    @NotNull
    public CompletableFuture<List<HistoryEntry>> getActiveHistory(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository()
                .getActivePunishments(uuid)
                .thenApply(this::convertToApiEntries);
    }

    @NotNull
    public CompletableFuture<List<HistoryEntry>> getActiveHistory(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName)
                .thenCompose(uuid -> {
                    if (uuid == null) {
                        CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
                        future.complete(new ArrayList<>());
                        return future;
                    }
                    return getActiveHistory(uuid);
                });
    }

    /**
     * Filters by the staff member who issued the entries, not by the punished player.
     */
    @NotNull
    public CompletableFuture<List<HistoryEntry>> getHistoryByStaff(@NotNull UUID staffUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository()
                .getHistoryByStaff(staffUuid)
                .thenApply(this::convertToApiEntries);
    }

    /**
     * Here the name is resolved to the staff member's UUID, then handled as in the UUID overload.
     */
    @NotNull
    public CompletableFuture<List<HistoryEntry>> getHistoryByStaff(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName)
                .thenCompose(uuid -> {
                    if (uuid == null) {
                        CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
                        future.complete(new ArrayList<>());
                        return future;
                    }
                    return getHistoryByStaff(uuid);
                });
    }

    @NotNull
    public CompletableFuture<List<HistoryEntry>> getHistoryByDateRange(@NotNull UUID uuid, long fromTimestamp, long toTimestamp) {
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository()
                .getPlayerHistoryByDateRange(uuid, fromTimestamp, toTimestamp)
                .thenApply(this::convertToApiEntries);
    }

    @NotNull
    public CompletableFuture<List<HistoryEntry>> getHistoryByDateRange(@NotNull String playerName, long fromTimestamp, long toTimestamp) {
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName)
                .thenCompose(uuid -> {
                    if (uuid == null) {
                        CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
                        future.complete(new ArrayList<>());
                        return future;
                    }
                    return getHistoryByDateRange(uuid, fromTimestamp, toTimestamp);
                });
    }

    /**
     * Returns the repository's future directly, since an Integer count needs no conversion.
     */
    @NotNull
    public CompletableFuture<Integer> getHistoryCount(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository().getHistoryCount(uuid);
    }

    @NotNull
    public CompletableFuture<Integer> getHistoryCount(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName)
                .thenCompose(uuid -> {
                    // The count analogue of the empty list: an unresolved name completes with 0.
                    if (uuid == null) {
                        CompletableFuture<Integer> future = new CompletableFuture<>();
                        future.complete(0);
                        return future;
                    }
                    return getHistoryCount(uuid);
                });
    }

    @NotNull
    public CompletableFuture<List<HistoryEntry>> getHistoryByReason(@NotNull UUID uuid, @NotNull String query) {
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository()
                .getHistoryByReason(uuid, query)
                .thenApply(this::convertToApiEntries);
    }

    @NotNull
    public CompletableFuture<List<HistoryEntry>> getHistoryByReason(@NotNull String playerName, @NotNull String query) {
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName)
                .thenCompose(uuid -> {
                    if (uuid == null) {
                        CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
                        future.complete(new ArrayList<>());
                        return future;
                    }
                    return getHistoryByReason(uuid, query);
                });
    }

    @NotNull
    public CompletableFuture<List<HistoryEntry>> getRecentHistory(int limit) {
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository()
                .getRecentHistory(limit)
                .thenApply(this::convertToApiEntries);
    }

    @NotNull
    public CompletableFuture<List<HistoryEntry>> getHistorySinceDays(@NotNull UUID uuid, int days) {
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository()
                .getHistorySinceDays(uuid, days)
                .thenApply(this::convertToApiEntries);
    }

    @NotNull
    public CompletableFuture<List<HistoryEntry>> getHistorySinceDays(@NotNull String playerName, int days) {
        if (!api.isAvailable()) {
            CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName)
                .thenCompose(uuid -> {
                    if (uuid == null) {
                        CompletableFuture<List<HistoryEntry>> future = new CompletableFuture<>();
                        future.complete(new ArrayList<>());
                        return future;
                    }
                    return getHistorySinceDays(uuid, days);
                });
    }

    /**
     * Copies each data-model field into the public API type in constructor order, so callers never
     * hold the data-model object; additionalData may be null.
     */
    @NotNull
    private HistoryEntry convertToApiEntry(@NotNull me.pelvirio.data.models.HistoryEntry dataEntry) {
        return new HistoryEntry(
                dataEntry.getCaseId(),
                dataEntry.getTargetUuid(),
                dataEntry.getTargetName(),
                dataEntry.getTargetIp(),
                dataEntry.getStaffUuid(),
                dataEntry.getStaffName(),
                dataEntry.getPunishmentType(),
                dataEntry.getReason(),
                dataEntry.getTimestamp(),
                dataEntry.getDuration(),
                dataEntry.isActive(),
                dataEntry.getAdditionalData()
        );
    }

    @NotNull
    private List<HistoryEntry> convertToApiEntries(@NotNull List<me.pelvirio.data.models.HistoryEntry> dataEntries) {
        // A null or empty input gives a new empty ArrayList; otherwise the stream keeps list
        // order, so three data entries become three API entries in the same order.
        if (dataEntries == null || dataEntries.isEmpty()) {
            return new ArrayList<>();
        }
        return dataEntries.stream()
                .map(this::convertToApiEntry)
                .collect(Collectors.toList());
    }
}
