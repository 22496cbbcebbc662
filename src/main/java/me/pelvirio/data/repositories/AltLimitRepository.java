/*
 * Stores one alt-account limit per player in a table whose name is the configured prefix plus
 * alt_limits, and reads it back. Each public method does its work inside
 * CompletableFuture.supplyAsync and opens its own connection from the plugin's database manager,
 * closing it before the future completes. initializeTable has to finish before the other methods
 * can find the table. SQLExceptions are logged and turned into sentinel results (false, -2 or a
 * possibly empty list); other exceptions are not caught and complete the future exceptionally.
 */
package me.pelvirio.data.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

public class AltLimitRepository {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Built once in the constructor; with the default prefix it is zn_alt_limits. It is spliced
     * into every SQL string with String.format rather than bound as a parameter.
     */
    private final String tableName;

    public AltLimitRepository(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        // The prefix is read once at construction, so a later config change only reaches
        // repositories created afterward. NotesRepository reads the same key and default, so both
        // tables share one prefix.
        String prefix = plugin.getConfig().getString("database.table_prefix", "zn_");
        this.tableName = prefix + "alt_limits";
    }

    /**
     * Initialize the alt limits table in the database
     */
    public CompletableFuture<Boolean> initializeTable() {
        // No executor is passed, so the lambda runs on the common ForkJoinPool. The
        // try-with-resources closes the connection on every path, including the false returned
        // after a SQLException.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                // The enum constant's name is lowercased so the string comparisons below can match
                // it; a type that matches none of them falls to the AUTO_INCREMENT default.
                String dbType = plugin.getDatabaseManager().getCurrentType().name().toLowerCase();
                String autoIncrementSyntax;
                if (dbType.equals("mysql") || dbType.equals("mariadb")) {
                    autoIncrementSyntax = "AUTO_INCREMENT";
                } else if (dbType.equals("h2")) {
                    // H2 takes AUTO_INCREMENT after PRIMARY KEY; its GENERATED ... AS IDENTITY
                    // would have to come before it.
                    autoIncrementSyntax = "AUTO_INCREMENT";
                } else if (dbType.equals("sqlite")) {
                    autoIncrementSyntax = "AUTOINCREMENT";
                } else {
                    autoIncrementSyntax = "AUTO_INCREMENT";
                }
                String createTableSQL;
                // SQLite accepts AUTOINCREMENT only on a column declared exactly INTEGER PRIMARY
                // KEY, so its statement is written out in full. The UNIQUE on player_uuid is what
                // lets the upserts in setAltLimit find an existing row; without it each call would
                // add another row for the same player.
                if (dbType.equals("sqlite")) {
                    createTableSQL = String.format(
                            "CREATE TABLE IF NOT EXISTS %s (" +
                                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                    "player_uuid VARCHAR(36) NOT NULL UNIQUE, " +
                                    "player_name VARCHAR(16) NOT NULL, " +
                                    "max_alts INTEGER NOT NULL DEFAULT 3, " +
                                    "created_at BIGINT NOT NULL, " +
                                    "updated_at BIGINT NOT NULL" +
                                    ")",
                            tableName
                    );
                } else {
                    // Every type except SQLite, including unrecognized ones, gets the id clause
                    // from autoIncrementSyntax. created_at and updated_at hold epoch milliseconds
                    // as BIGINT, which is what setAltLimit writes and getTimestampAsLong reads
                    // back.
                    createTableSQL = String.format(
                            "CREATE TABLE IF NOT EXISTS %s (" +
                                    "id INTEGER PRIMARY KEY %s, " +
                                    "player_uuid VARCHAR(36) NOT NULL UNIQUE, " +
                                    "player_name VARCHAR(16) NOT NULL, " +
                                    "max_alts INTEGER NOT NULL DEFAULT 3, " +
                                    "created_at BIGINT NOT NULL, " +
                                    "updated_at BIGINT NOT NULL" +
                                    ")",
                            tableName, autoIncrementSyntax
                    );
                }

                try (PreparedStatement statement = connection.prepareStatement(createTableSQL)) {
                    // IF NOT EXISTS makes a repeat call a no-op on an existing table; it does not
                    // change the columns of a table that already exists.
                    statement.executeUpdate();
                    logger.database("Alt limits table '" + tableName + "' initialized successfully");
                    return true;
                }

            } catch (SQLException e) {
                logger.error("Failed to initialize alt limits table", e);
                return false;
            }
        });
    }

    /**
     * Set alt limit for a player
     */
    public CompletableFuture<Boolean> setAltLimit(UUID playerUuid, String playerName, int maxAlts) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String dbType = plugin.getDatabaseManager().getCurrentType().name().toLowerCase();
                String upsertSQL;
                // On conflict MySQL/MariaDB updates only name, limit and updated_at, so id and the
                // original created_at survive. H2 gets MERGE ... KEY, which updates the row in
                // place (id kept, created_at reset). Every other type gets INSERT OR REPLACE; on
                // SQLite that deletes the old row and inserts a new one, so created_at is reset to
                // now and id changes.
                if (dbType.equals("h2")) {
                    upsertSQL = String.format(
                            "MERGE INTO %s (player_uuid, player_name, max_alts, created_at, updated_at) " +
                                    "KEY (player_uuid) VALUES (?, ?, ?, ?, ?)",
                            tableName
                    );
                } else if (dbType.equals("mysql") || dbType.equals("mariadb")) {
                    upsertSQL = String.format(
                            "INSERT INTO %s (player_uuid, player_name, max_alts, created_at, updated_at) " +
                                    "VALUES (?, ?, ?, ?, ?) " +
                                    "ON DUPLICATE KEY UPDATE " +
                                    "player_name = VALUES(player_name), " +
                                    "max_alts = VALUES(max_alts), " +
                                    "updated_at = VALUES(updated_at)",
                            tableName
                    );
                } else {
                    upsertSQL = String.format(
                            "INSERT OR REPLACE INTO %s (player_uuid, player_name, max_alts, created_at, updated_at) " +
                                    "VALUES (?, ?, ?, ?, ?)",
                            tableName
                    );
                }

                try (PreparedStatement statement = connection.prepareStatement(upsertSQL)) {
                    // One clock reading feeds both timestamp parameters, so a newly inserted row
                    // has created_at equal to updated_at. On MySQL/MariaDB an update ignores
                    // parameter 4 and keeps the stored created_at.
                    long currentTime = System.currentTimeMillis();

                    statement.setString(1, playerUuid.toString());
                    statement.setString(2, playerName);
                    // maxAlts has no range check, so zero or negative values are stored as given.
                    statement.setInt(3, maxAlts);
                    statement.setLong(4, currentTime);
                    statement.setLong(5, currentTime);

                    // The result is false both when the statement reports zero affected rows and
                    // after a SQLException.
                    int rowsAffected = statement.executeUpdate();
                    if (rowsAffected > 0) {
                        logger.database("Set alt limit for " + playerName + " to " + maxAlts);
                        return true;
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to set alt limit for player: " + playerUuid, e);
            }
            return false;
        });
    }

    /**
     * Get alt limit for a player
     */
    public CompletableFuture<Integer> getAltLimit(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            // Logged on every lookup before the connection is opened, so it shows up even when the
            // query later fails.
            logger.debug("Attempting to get alt limit for player UUID: " + playerUuid);
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String selectSQL = String.format(
                        "SELECT max_alts FROM %s WHERE player_uuid = ?",
                        tableName
                );

                try (PreparedStatement statement = connection.prepareStatement(selectSQL)) {
                    // The UUID is bound as its canonical 36-character string, which matches
                    // VARCHAR(36) and the form setAltLimit writes.
                    statement.setString(1, playerUuid.toString());

                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            // Any stored value passes through unchanged, including 0 or negative
                            // limits.
                            int maxAlts = resultSet.getInt("max_alts");
                            return maxAlts;
                        }
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get alt limit for player: " + playerUuid, e);
            }
            // -2 is returned both when the player has no row and after a logged SQLException, so
            // the result alone cannot tell the two apart.
            return -2;
        });
    }

    /**
     * Remove alt limit for a player
     */
    public CompletableFuture<Boolean> removeAltLimit(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String deleteSQL = String.format(
                        "DELETE FROM %s WHERE player_uuid = ?",
                        tableName
                );

                try (PreparedStatement statement = connection.prepareStatement(deleteSQL)) {
                    statement.setString(1, playerUuid.toString());

                    // False when no row matched the UUID as well as on error, so removing a player
                    // who never had a limit reports false.
                    int rowsAffected = statement.executeUpdate();
                    if (rowsAffected > 0) {
                        logger.database("Removed alt limit for player: " + playerUuid);
                        return true;
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to remove alt limit for player: " + playerUuid, e);
            }
            return false;
        });
    }

    /**
     * Get all alt limit entries
     */
    public CompletableFuture<List<AltLimitEntry>> getAllAltLimits() {
        return CompletableFuture.supplyAsync(() -> {
            List<AltLimitEntry> limits = new ArrayList<>();

            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                // Sorted by player_name in the database's collation and not paged, so every row is
                // loaded into memory.
                String selectSQL = String.format(
                        "SELECT player_uuid, player_name, max_alts, created_at, updated_at FROM %s ORDER BY player_name",
                        tableName
                );

                try (PreparedStatement statement = connection.prepareStatement(selectSQL);
                     ResultSet resultSet = statement.executeQuery()) {

                    while (resultSet.next()) {
                        // A player_uuid value that UUID.fromString cannot parse throws
                        // IllegalArgumentException, which the SQLException catch does not handle,
                        // so the future completes exceptionally.
                        UUID playerUuid = UUID.fromString(resultSet.getString("player_uuid"));
                        String playerName = resultSet.getString("player_name");
                        int maxAlts = resultSet.getInt("max_alts");
                        long createdAt = getTimestampAsLong(resultSet, "created_at");
                        long updatedAt = getTimestampAsLong(resultSet, "updated_at");

                        limits.add(new AltLimitEntry(playerUuid, playerName, maxAlts, createdAt, updatedAt));
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get all alt limits", e);
            }

            // Rows read before a SQLException stay in the list, so a failure partway through the
            // scan returns a partial list; a failure before the first row returns an empty one.
            return limits;
        });
    }

    /**
     * Helper method to safely get timestamp as long value
     */
    private long getTimestampAsLong(ResultSet resultSet, String columnName) throws SQLException {
        // Tries getLong first; for the BIGINT columns created above this normally succeeds, and
        // JDBC returns 0 for an SQL NULL. Only when getLong throws does it retry with getTimestamp
        // and convert the result to epoch milliseconds. A null Timestamp, or a second failure,
        // yields the current time, so that value is the time of reading rather than the stored
        // time.
        try {
            return resultSet.getLong(columnName);
        } catch (SQLException e) {
            try {
                Timestamp timestamp = resultSet.getTimestamp(columnName);
                return timestamp != null ? timestamp.getTime() : System.currentTimeMillis();
            } catch (SQLException e2) {
                logger.warning("Could not read timestamp from column " + columnName + ", using current time");
                return System.currentTimeMillis();
            }
        }
    }

    /**
     * Data class for alt limit entries
     */
    public static class AltLimitEntry {
        /**
         * Every field is final and set only by the constructor, so each entry is a fixed snapshot
         * of one row as read by getAllAltLimits.
         */
        private final UUID playerUuid;
        private final String playerName;
        private final int maxAlts;
        /**
         * Epoch milliseconds; when getTimestampAsLong had to fall back, this holds the time the
         * row was read.
         */
        private final long createdAt;
        private final long updatedAt;

        public AltLimitEntry(UUID playerUuid, String playerName, int maxAlts, long createdAt, long updatedAt) {
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.maxAlts = maxAlts;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
        }

        public UUID getPlayerUuid() { return playerUuid; }
        public String getPlayerName() { return playerName; }
        public int getMaxAlts() { return maxAlts; }
        public long getCreatedAt() { return createdAt; }
        public long getUpdatedAt() { return updatedAt; }
    }
}
