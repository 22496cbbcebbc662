/*
 * Computes server-wide counts, each returned as a future. After the same availability check the
 * other API classes use, the methods draw on four sources. Player counts load the full player list
 * from the player repository and count players with a given flag set. Punishment counts load every
 * history entry and filter on the punishment type string. The online count reads Bukkit's online
 * player collection. The notes count runs a COUNT(*) query on a connection taken straight from the
 * database manager. A null list from any repository is counted as 0.
 */
package me.pelvirio.api.statistics.global;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.data.models.PlayerData;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.NotNull;

public class GlobalStatisticsAPI {

    private final @NotNull ZenithMod plugin;
    private final @NotNull ZenithAPI api;

    public GlobalStatisticsAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    public @NotNull CompletableFuture<Integer> getTotalUsers() {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // The total is just the size of getAllPlayers(), so each call loads every player record to
        // count them.
        return plugin.getDatabaseManager().getPlayerRepository()
                .getAllPlayers()
                .thenApply(players -> players != null ? players.size() : 0);
    }

    public @NotNull CompletableFuture<Integer> getOnlineCount() {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // supplyAsync without an executor runs on the common ForkJoinPool.
        // Bukkit.getOnlinePlayers() is therefore read from that pool's thread, not the caller's.
        return CompletableFuture.supplyAsync(() ->
                Bukkit.getOnlinePlayers().size()
        );
    }

    public @NotNull CompletableFuture<Integer> getBannedCount() {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository()
                .getAllPlayers()
                .thenApply(players -> {
                    if (players == null) return 0;
                    // Stream.count() returns a long, which is narrowed to int here. For example,
                    // if three players are loaded and one has isBanned() true, the result is 1.
                    return (int) players.stream()
                            .filter(PlayerData::isBanned)
                            .count();
                });
    }

    public @NotNull CompletableFuture<Integer> getIpBannedCount() {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository()
                .getAllPlayers()
                .thenApply(players -> {
                    if (players == null) return 0;
                    // This filters on isIpBanned independently of isBanned. A player with both
                    // flags set is counted both here and in getBannedCount.
                    return (int) players.stream()
                            .filter(PlayerData::isIpBanned)
                            .count();
                });
    }

    public @NotNull CompletableFuture<Integer> getMutedCount() {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository()
                .getAllPlayers()
                .thenApply(players -> {
                    if (players == null) return 0;
                    // This counts the isMuted flag only; IP mutes are counted separately in
                    // getIpMutedCount.
                    return (int) players.stream()
                            .filter(PlayerData::isMuted)
                            .count();
                });
    }

    public @NotNull CompletableFuture<Integer> getIpMutedCount() {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository()
                .getAllPlayers()
                .thenApply(players -> {
                    if (players == null) return 0;
                    return (int) players.stream()
                            .filter(PlayerData::isIpMuted)
                            .count();
                });
    }

    public @NotNull CompletableFuture<Integer> getTotalPunishments() {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository()
                .getAllHistory()
                .thenApply(history -> {
                    if (history == null) return 0;
                    // Every entry counts except UNBAN and UNMUTE, so any other type string counts,
                    // including a null type, because "UNBAN".equals(null) is false. For example,
                    // types BAN, UNBAN, WARN and null give 3.
                    return (int) history.stream()
                            .filter(entry -> !"UNBAN".equals(entry.getPunishmentType())
                                    && !"UNMUTE".equals(entry.getPunishmentType()))
                            .count();
                });
    }

    public @NotNull CompletableFuture<Integer> getTotalBans() {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository()
                .getAllHistory()
                .thenApply(history -> {
                    if (history == null) return 0;
                    return (int) history.stream()
                            .filter(entry -> "BAN".equals(entry.getPunishmentType()))
                            .count();
                });
    }

    public @NotNull CompletableFuture<Integer> getTotalMutes() {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository()
                .getAllHistory()
                .thenApply(history -> {
                    if (history == null) return 0;
                    return (int) history.stream()
                            .filter(entry -> "MUTE".equals(entry.getPunishmentType()))
                            .count();
                });
    }

    public @NotNull CompletableFuture<Integer> getTotalWarns() {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository()
                .getAllHistory()
                .thenApply(history -> {
                    if (history == null) return 0;
                    return (int) history.stream()
                            .filter(entry -> "WARN".equals(entry.getPunishmentType()))
                            .count();
                });
    }

    public @NotNull CompletableFuture<Integer> getTotalKicks() {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository()
                .getAllHistory()
                .thenApply(history -> {
                    if (history == null) return 0;
                    return (int) history.stream()
                            .filter(entry -> "KICK".equals(entry.getPunishmentType()))
                            .count();
                });
    }

    public @NotNull CompletableFuture<Integer> getTotalNotes() {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // This is the only count here that queries SQL directly instead of going through a
        // repository. It runs on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> {
            // try-with-resources closes the result set, the statement and the connection in that
            // order, even when the query throws.
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String tableName = plugin.getDatabaseManager().getTableName("notes");
                // The table name is formatted into the SQL because JDBC parameters can bind values
                // but not table identifiers.
                String selectSQL = String.format("SELECT COUNT(*) FROM %s", tableName);
                try (PreparedStatement statement = connection.prepareStatement(selectSQL);
                     ResultSet resultSet = statement.executeQuery()) {
                    // COUNT(*) returns one row, so the fallback 0 below is not expected to be
                    // reached.
                    if (resultSet.next()) {
                        // JDBC columns are 1-based, so index 1 is the COUNT(*) value.
                        return resultSet.getInt(1);
                    }
                }
            } catch (SQLException e) {
                // A database error is logged and the future completes exceptionally, so a failed
                // query is distinguishable from a table with no notes.
                plugin.getLogger().severe("Failed to get total notes: " + e.getMessage());
                throw new CompletionException(e);
            }
            return 0;
        });
    }
}
