/*
 * Answers queries about an IP address by reading player records from the plugin's database
 * repository. Every public method first checks that the API is available. If it is not, the method
 * returns a future already failed with APIUnavailableException and makes no repository call. Ban
 * and mute status of the address come straight from the repository. The remaining methods fetch
 * every player record seen on the address with getPlayersByIp and reduce them inside thenApply to
 * a count, a list, a timestamp or a flag, always handed back through a CompletableFuture.
 */
package me.pelvirio.api.ip;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.AltInfo;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.data.models.PlayerData;

import org.jetbrains.annotations.NotNull;

public class IPAPI {

    /**
     * Source of the database manager whose player repository every query reads.
     */
    private final ZenithMod plugin;
    /**
     * Checked through isAvailable at the start of every method to decide whether the query may run
     * at all.
     */
    private final ZenithAPI api;

    public IPAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    @NotNull
    public CompletableFuture<Boolean> isIpBanned(@NotNull String ipAddress) {
        // Failing the future instead of throwing keeps the error on the caller's future chain; the
        // same guard opens every method below.
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository().isIpBanned(ipAddress);
    }

    @NotNull
    public CompletableFuture<Boolean> isIpMuted(@NotNull String ipAddress) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository().isIpMuted(ipAddress);
    }

    @NotNull
    public CompletableFuture<List<Integer>> getActiveCasesForIp(@NotNull String ipAddress) {
        if (!api.isAvailable()) {
            CompletableFuture<List<Integer>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Collects the active case ids of all accounts seen on the address, ordered by most recent
        // activity.
        return plugin.getDatabaseManager().getPlayerRepository().getPlayersByIp(ipAddress)
                .thenApply(players -> {
                    // A null or empty repository result gives an empty list rather than a failure;
                    // each method below handles that case in the same place.
                    if (players == null || players.isEmpty()) {
                        return new ArrayList<>();
                    }

                    // Sorting by lastSeen descending before distinct keeps each case id at the
                    // position of its most recently seen account: records (lastSeen 300, case 7),
                    // (200, case 5) and (100, case 7) give [7, 5].
                    return players.stream()
                            .filter(player -> player.getActiveCase() != null)
                            .sorted((p1, p2) -> Long.compare(p2.getLastSeen(), p1.getLastSeen()))
                            .map(PlayerData::getActiveCase)
                            .distinct()
                            .collect(Collectors.toList());
                });
    }

    @NotNull
    public CompletableFuture<Integer> getPlayerCountForIp(@NotNull String ipAddress) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository().getPlayersByIp(ipAddress)
                .thenApply(players -> {
                    if (players == null || players.isEmpty()) {
                        return 0;
                    }

                    // Counts distinct UUIDs, so several records for one account count once: three
                    // records with two sharing a UUID give 2.
                    return (int) players.stream()
                            .map(PlayerData::getUuid)
                            .distinct()
                            .count();
                });
    }

    @NotNull
    public CompletableFuture<List<AltInfo>> getPlayersForIp(@NotNull String ipAddress) {
        if (!api.isAvailable()) {
            CompletableFuture<List<AltInfo>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository().getPlayersByIp(ipAddress)
                .thenApply(players -> {
                    if (players == null || players.isEmpty()) {
                        return new ArrayList<>();
                    }

                    // The descending lastSeen sort, together with a merge function that keeps the
                    // first value, leaves each UUID with the name from its most recently seen
                    // record; the list is then built from the map's values, so the sort does not
                    // set its order.
                    return players.stream()
                            .sorted((p1, p2) -> Long.compare(p2.getLastSeen(), p1.getLastSeen()))
                            .collect(Collectors.toMap(
                                    PlayerData::getUuid,
                                    player -> new AltInfo(player.getUuid(), player.getPlayerName()),
                                    (existing, replacement) -> existing
                            ))
                            .values()
                            .stream()
                            .collect(Collectors.toList());
                });
    }

    /**
     * Gives the earliest firstSeen across the address's records, or null when the repository
     * returns none.
     */
    @NotNull
    public CompletableFuture<Long> getFirstSeenForIp(@NotNull String ipAddress) {
        if (!api.isAvailable()) {
            CompletableFuture<Long> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository().getPlayersByIp(ipAddress)
                .thenApply(players -> {
                    if (players == null || players.isEmpty()) {
                        return null;
                    }

                    // orElse(-1L) is not reached here because the list is non-empty, and the next
                    // stage turns both null and a real minimum of -1 into null; firstSeen values
                    // 1000 and 500 give 500.
                    return players.stream()
                            .mapToLong(PlayerData::getFirstSeen)
                            .min()
                            .orElse(-1L);
                })
                .thenApply(firstSeen -> firstSeen == null || firstSeen == -1L ? null : firstSeen);
    }

    /**
     * Gives the latest lastSeen among the address's records, handling empty results and -1 the
     * same way as getFirstSeenForIp.
     */
    @NotNull
    public CompletableFuture<Long> getLastSeenForIp(@NotNull String ipAddress) {
        if (!api.isAvailable()) {
            CompletableFuture<Long> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository().getPlayersByIp(ipAddress)
                .thenApply(players -> {
                    if (players == null || players.isEmpty()) {
                        return null;
                    }

                    return players.stream()
                            .mapToLong(PlayerData::getLastSeen)
                            .max()
                            .orElse(-1L);
                })
                .thenApply(lastSeen -> lastSeen == null || lastSeen == -1L ? null : lastSeen);
    }

    /**
     * True when any record on the address carries an account ban or an IP ban; an empty result
     * gives false.
     */
    @NotNull
    public CompletableFuture<Boolean> hasBannedAccounts(@NotNull String ipAddress) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository().getPlayersByIp(ipAddress)
                .thenApply(players -> {
                    if (players == null || players.isEmpty()) {
                        return false;
                    }

                    return players.stream()
                            .anyMatch(player -> player.isBanned() || player.isIpBanned());
                });
    }

    /**
     * Same test as hasBannedAccounts, using the account and IP mute flags instead.
     */
    @NotNull
    public CompletableFuture<Boolean> hasMutedAccounts(@NotNull String ipAddress) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository().getPlayersByIp(ipAddress)
                .thenApply(players -> {
                    if (players == null || players.isEmpty()) {
                        return false;
                    }

                    return players.stream()
                            .anyMatch(player -> player.isMuted() || player.isIpMuted());
                });
    }
}
