package me.pelvirio.api.statistics.user;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;

import org.jetbrains.annotations.NotNull;

/**
 * API for user punishment statistics.
 */
public class UserStatisticsAPI {

    /**
     * Supplies the database manager whose repositories back every count.
     */
    private final @NotNull ZenithMod plugin;
    /**
     * Gates each call through isAvailable and resolves player names to UUIDs.
     */
    private final @NotNull ZenithAPI api;

    public UserStatisticsAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    /**
     * Gets the total number of punishments for a player.
     *
     * @param playerUuid The UUID of the player.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getPunishmentCount(@NotNull UUID playerUuid) {
        // An unavailable API gives a future completed exceptionally with APIUnavailableException.
        // An unknown name gives 0 instead. Every method in this class follows the same pattern.
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Only this player's history is fetched, and each count filters it in memory.
        return plugin.getDatabaseManager().getHistoryRepository().getPlayerHistory(playerUuid).thenApply(history -> {
            if (history == null) return 0;

            // UNBAN and UNMUTE entries are excluded; every other type counts, including entries
            // with a null type. For example, a history of BAN, UNBAN, WARN counts 2.
            return (int) history.stream()
                    .filter(entry -> !("UNBAN".equals(entry.getPunishmentType()) || "UNMUTE".equals(entry.getPunishmentType())))
                    .count();
        });
    }
    /**
     * Gets the total number of punishments for a player.
     *
     * @param playerName The name of the player.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getPunishmentCount(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // The UUID overload checks availability again. A name getUuid cannot resolve yields 0.
        return api.getUserInfoAPI().getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(0);
                return future;
            }
            return getPunishmentCount(uuid);
        });
    }

    /**
     * Gets the number of bans for a player.
     *
     * @param playerUuid The UUID of the player.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getBanCount(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository().getPlayerHistory(playerUuid).thenApply(history -> {
            if (history == null) return 0;

            // The type match is exact and case-sensitive. Entries with a null type are skipped
            // without error.
            return (int) history.stream()
                    .filter(entry -> "BAN".equals(entry.getPunishmentType()))
                    .count();
        });
    }

    /**
     * Gets the number of bans for a player.
     *
     * @param playerName The name of the player.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getBanCount(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(0);
                return future;
            }
            return getBanCount(uuid);
        });
    }

    /**
     * Gets the number of mutes for a player.
     *
     * @param playerUuid The UUID of the player.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getMuteCount(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository().getPlayerHistory(playerUuid).thenApply(history -> {
            if (history == null) return 0;

            return (int) history.stream()
                    .filter(entry -> "MUTE".equals(entry.getPunishmentType()))
                    .count();
        });
    }

    /**
     * Gets the number of mutes for a player.
     *
     * @param playerName The name of the player.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getMuteCount(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(0);
                return future;
            }
            return getMuteCount(uuid);
        });
    }

    /**
     * Gets the number of warnings for a player.
     *
     * @param playerUuid The UUID of the player.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getWarnCount(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository().getPlayerHistory(playerUuid).thenApply(history -> {
            if (history == null) return 0;

            return (int) history.stream()
                    .filter(entry -> "WARN".equals(entry.getPunishmentType()))
                    .count();
        });
    }

    /**
     * Gets the number of warnings for a player.
     *
     * @param playerName The name of the player.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getWarnCount(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(0);
                return future;
            }
            return getWarnCount(uuid);
        });
    }

    /**
     * Gets the number of kicks for a player.
     *
     * @param playerUuid The UUID of the player.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getKickCount(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository().getPlayerHistory(playerUuid).thenApply(history -> {
            if (history == null) return 0;

            return (int) history.stream()
                    .filter(entry -> "KICK".equals(entry.getPunishmentType()))
                    .count();
        });
    }

    /**
     * Gets the number of kicks for a player.
     *
     * @param playerName The name of the player.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getKickCount(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(0);
                return future;
            }
            return getKickCount(uuid);
        });
    }
    /**
     * Gets the number of notes for a player.
     *
     * @param playerUuid The UUID of the player.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getNoteCount(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Notes come from the notes repository, while getPunishmentCount reads only the history
        // repository.
        return plugin.getDatabaseManager().getNotesRepository().getNotesByPlayer(playerUuid).thenApply(notes -> {
            // A null result counts as no notes.
            if (notes == null) return 0;
            return notes.size();
        });
    }

    /**
     * Gets the number of notes for a player.
     *
     * @param playerName The name of the player.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getNoteCount(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(0);
                return future;
            }
            return getNoteCount(uuid);
        });
    }
}
