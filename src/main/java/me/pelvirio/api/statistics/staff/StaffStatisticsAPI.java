package me.pelvirio.api.statistics.staff;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;

import org.jetbrains.annotations.NotNull;

/**
 * API for staff punishment statistics.
 */
public class StaffStatisticsAPI {

    /**
     * Supplies the database manager and the logger. Every count in this class reads through its
     * database manager.
     */
    private final @NotNull ZenithMod plugin;
    /**
     * Gates each call through isAvailable and converts between staff names and UUIDs.
     */
    private final @NotNull ZenithAPI api;

    public StaffStatisticsAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    /**
     * Gets the number of punishments given by a staff member.
     *
     * @param staffUuid The UUID of the staff member.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getPunishmentsGiven(@NotNull UUID staffUuid) {
        // An unavailable API completes the future exceptionally with APIUnavailableException
        // instead of returning 0, so callers can tell "no data" apart from "cannot ask". Every
        // method in this class starts with this same check.
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Each call loads the full history and filters it in memory; no filter is pushed into the
        // query.
        return plugin.getDatabaseManager().getHistoryRepository().getAllHistory().thenApply(history -> {
            // A null history counts as zero entries.
            if (history == null) return 0;

            // There is no type filter here, so every entry this staff member recorded counts,
            // whatever its type. Entries with a null staff UUID never match. The long from count()
            // is narrowed to int for the Integer result.
            return (int) history.stream()
                    .filter(entry -> staffUuid.equals(entry.getStaffUuid()))
                    .count();
        });
    }

    /**
     * Gets the number of punishments given by a staff member.
     *
     * @param staffName The name of the staff member.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getPunishmentsGiven(@NotNull String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Availability is checked here and again inside the UUID overload called below.
        return api.getUserInfoAPI().getUuid(staffName).thenCompose(uuid -> {
            // A name that getUuid cannot resolve yields 0, not an exception.
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(0);
                return future;
            }
            return getPunishmentsGiven(uuid);
        });
    }

    /**
     * Gets the number of bans given by a staff member.
     *
     * @param staffUuid The UUID of the staff member.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getBansGiven(@NotNull UUID staffUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository().getAllHistory().thenApply(history -> {
            if (history == null) return 0;

            // The type match is exact and case-sensitive. Calling equals on the literal also lets
            // entries with a null type through without error; they just don't count.
            return (int) history.stream()
                    .filter(entry -> "BAN".equals(entry.getPunishmentType()) && staffUuid.equals(entry.getStaffUuid()))
                    .count();
        });
    }

    /**
     * Gets the number of bans given by a staff member.
     *
     * @param staffName The name of the staff member.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getBansGiven(@NotNull String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUuid(staffName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(0);
                return future;
            }
            return getBansGiven(uuid);
        });
    }

    /**
     * Gets the number of mutes given by a staff member.
     *
     * @param staffUuid The UUID of the staff member.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getMutesGiven(@NotNull UUID staffUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository().getAllHistory().thenApply(history -> {
            if (history == null) return 0;

            return (int) history.stream()
                    .filter(entry -> "MUTE".equals(entry.getPunishmentType()) && staffUuid.equals(entry.getStaffUuid()))
                    .count();
        });
    }

    /**
     * Gets the number of mutes given by a staff member.
     *
     * @param staffName The name of the staff member.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getMutesGiven(@NotNull String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUuid(staffName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(0);
                return future;
            }
            return getMutesGiven(uuid);
        });
    }

    /**
     * Gets the number of warnings given by a staff member.
     *
     * @param staffUuid The UUID of the staff member.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getWarnsGiven(@NotNull UUID staffUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository().getAllHistory().thenApply(history -> {
            if (history == null) return 0;

            return (int) history.stream()
                    .filter(entry -> "WARN".equals(entry.getPunishmentType()) && staffUuid.equals(entry.getStaffUuid()))
                    .count();
        });
    }

    /**
     * Gets the number of warnings given by a staff member.
     *
     * @param staffName The name of the staff member.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getWarnsGiven(@NotNull String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUuid(staffName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(0);
                return future;
            }
            return getWarnsGiven(uuid);
        });
    }

    /**
     * Gets the number of kicks given by a staff member.
     *
     * @param staffUuid The UUID of the staff member.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getKicksGiven(@NotNull UUID staffUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getHistoryRepository().getAllHistory().thenApply(history -> {
            if (history == null) return 0;

            return (int) history.stream()
                    .filter(entry -> "KICK".equals(entry.getPunishmentType()) && staffUuid.equals(entry.getStaffUuid()))
                    .count();
        });
    }

    /**
     * Gets the number of kicks given by a staff member.
     *
     * @param staffName The name of the staff member.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getKicksGiven(@NotNull String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUuid(staffName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(0);
                return future;
            }
            return getKicksGiven(uuid);
        });
    }

    /**
     * Gets the number of notes given by a staff member.
     *
     * @param staffUuid The UUID of the staff member.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getNotesGiven(@NotNull UUID staffUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // First get the staff member's name to use in the query
        return api.getUserInfoAPI().getPlayerName(staffUuid).thenCompose(staffName -> {
            // The notes table is matched by name, so a UUID with no known name counts as 0 notes.
            if (staffName == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(0);
                return future;
            }

            // With no executor given, supplyAsync runs this blocking JDBC work on the common
            // ForkJoinPool.
            return CompletableFuture.supplyAsync(() -> {
                try (java.sql.Connection connection = plugin.getDatabaseManager().getConnection()) {
                    String tableName = plugin.getDatabaseManager().getTableName("notes");
                    // The table name is formatted into the SQL because JDBC placeholders bind only
                    // values, not identifiers. The staff name is bound as a parameter below.
                    String sql = String.format("SELECT COUNT(*) FROM %s WHERE staff_name = ?", tableName);
                    try (java.sql.PreparedStatement stmt = connection.prepareStatement(sql)) {
                        // Only rows whose staff_name text equals exactly the name returned by
                        // getPlayerName are counted.
                        stmt.setString(1, staffName);
                        try (java.sql.ResultSet resultSet = stmt.executeQuery()) {
                            if (resultSet.next()) {
                                return resultSet.getInt(1);
                            }
                        }
                    }
                } catch (java.sql.SQLException e) {
                    // An SQL failure is logged and the future completes exceptionally, so callers
                    // can tell it apart from "no notes".
                    plugin.getLogger().severe("Failed to get notes given by staff: " + e.getMessage());
                    throw new java.util.concurrent.CompletionException(e);
                }
                // Also reached when the query returns no row.
                return 0;
            });
        });
    }

    /**
     * Gets the number of notes given by a staff member.
     *
     * @param staffName The name of the staff member.
     * @return A future with the count.
     */
    public @NotNull CompletableFuture<Integer> getNotesGiven(@NotNull String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // This overload passes the name straight into the query with no UUID lookup. A name
        // unknown to getUuid can therefore still match rows here, whereas the other name overloads
        // would return 0.
        return CompletableFuture.supplyAsync(() -> {
            try (java.sql.Connection connection = plugin.getDatabaseManager().getConnection()) {
                String tableName = plugin.getDatabaseManager().getTableName("notes");
                String sql = String.format("SELECT COUNT(*) FROM %s WHERE staff_name = ?", tableName);
                try (java.sql.PreparedStatement stmt = connection.prepareStatement(sql)) {
                    stmt.setString(1, staffName);
                    try (java.sql.ResultSet resultSet = stmt.executeQuery()) {
                        if (resultSet.next()) {
                            return resultSet.getInt(1);
                        }
                    }
                }
            } catch (java.sql.SQLException e) {
                plugin.getLogger().severe("Failed to get notes given by staff: " + e.getMessage());
                throw new java.util.concurrent.CompletionException(e);
            }
            return 0;
        });
    }
}
