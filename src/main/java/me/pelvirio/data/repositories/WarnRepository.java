/*
 * Stores player warnings in one table and looks them up by stored player name, by UUID (all rows,
 * a page or a count) and by a template tag kept in additional_data. The table name is the main
 * config's database.table_prefix, default "zn_", plus "warns", fixed at construction. Each method
 * runs on the common ForkJoinPool through supplyAsync, opens its own connection from the plugin's
 * database manager and closes it with try-with-resources. Query methods build WarnData objects
 * through mapResultSetToWarnData. An SQLException is logged and turns into false, 0 or the rows
 * gathered so far, so callers cannot tell a failure from an empty result. initializeTable must
 * complete before the other methods can find the table.
 */
package me.pelvirio.data.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.WarnData;
import me.pelvirio.utils.ZenithLogger;

public class WarnRepository {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final String tableName;
    
    public WarnRepository(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        // The prefix is read through the config manager's main config, once, when the repository
        // is built.
        this.tableName = plugin.getConfigManager().getMainConfig().getString("database.table_prefix", "zn_") + "warns";
    }
    
    /**
     * Creates the warns table when it is absent: SQLite gets AUTOINCREMENT and every other
     * configured type the AUTO_INCREMENT form. Completes with false on an SQLException.
     */
    public CompletableFuture<Boolean> initializeTable() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String dbType = plugin.getDatabaseManager().getCurrentType().name().toLowerCase();
                String createTableSQL;
                
                if(dbType.equals("sqlite")) {
                    createTableSQL = String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "player_uuid VARCHAR(36) NOT NULL, " +
                        "player_name VARCHAR(16) NOT NULL, " +
                        "reason VARCHAR(255) NOT NULL, " +
                        "staff_name VARCHAR(16) NOT NULL, " +
                        "timestamp BIGINT NOT NULL, " +
                        "case_id INTEGER NOT NULL, " +
                        "additional_data TEXT" +
                        ")", 
                        tableName
                    );
                }
                else {
                    createTableSQL = String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "id INTEGER PRIMARY KEY %s, " +
                        "player_uuid VARCHAR(36) NOT NULL, " +
                        "player_name VARCHAR(16) NOT NULL, " +
                        "reason VARCHAR(255) NOT NULL, " +
                        "staff_name VARCHAR(16) NOT NULL, " +
                        "timestamp BIGINT NOT NULL, " +
                        "case_id INTEGER NOT NULL, " +
                        "additional_data TEXT" +
                        ")", 
                        // H2, MySQL and MariaDB all take AUTO_INCREMENT after PRIMARY KEY (H2's own
                        // GENERATED ... AS IDENTITY would have to come before it). It is not taken
                        // from the type configured at construction, which a later switch outdates.
                        tableName, "AUTO_INCREMENT"
                    );
                }
                
                // IF NOT EXISTS lets this run on every start; an existing table keeps its own
                // columns even if they differ from this schema.
                try (Statement statement = connection.createStatement()) {
                    statement.execute(createTableSQL);
                    logger.database("Warns table '" + tableName + "' initialized successfully");
                    return true;
                }
            } catch (SQLException e) {
                logger.error("Failed to initialize warns table", e);
                return false;
            }
        });
    }
    
    /**
     * Writes one row. The UUID is stored as its 36-character toString text, which the UUID lookups
     * compare against, and the database assigns id. case_id is taken from the caller, not
     * generated here. A null UUID throws NullPointerException, which is not an SQLException, so
     * the future completes exceptionally instead of with false.
     */
    public CompletableFuture<Boolean> addWarning(WarnData warnData) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String sql = String.format("INSERT INTO %s (player_uuid, player_name, reason, staff_name, timestamp, case_id, additional_data) VALUES (?, ?, ?, ?, ?, ?, ?)", tableName);
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, warnData.getPlayerUuid().toString());
                    statement.setString(2, warnData.getPlayerName());
                    statement.setString(3, warnData.getReason());
                    statement.setString(4, warnData.getStaffName());
                    statement.setLong(5, warnData.getTimestamp());
                    statement.setInt(6, warnData.getCaseId());
                    statement.setString(7, warnData.getAdditionalData());
                    
                    int rowsAffected = statement.executeUpdate();
                    // A one-row INSERT reports 1 on success.
                    return rowsAffected > 0;
                }
            } catch (SQLException e) {
                logger.error("Failed to add warning", e);
                return false;
            }
        });
    }
    
    /**
     * Matches player_name exactly as it was stored when each warning was written, so warnings
     * recorded under an earlier name are found only by UUID. Newest first.
     */
    public CompletableFuture<List<WarnData>> getPlayerWarnings(String playerName) {
        return CompletableFuture.supplyAsync(() -> {
            List<WarnData> warnings = new ArrayList<>();
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String sql = String.format("SELECT * FROM %s WHERE player_name = ? ORDER BY timestamp DESC", tableName);
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, playerName);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            WarnData warnData = mapResultSetToWarnData(resultSet);
                            warnings.add(warnData);
                        }
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get player warnings", e);
            }
            return warnings;
        });
    }
    
    /**
     * Takes the UUID as text, which must be in the same form UUID.toString() wrote in addWarning
     * for rows to match.
     */
    public CompletableFuture<List<WarnData>> getPlayerWarningsByUuid(String playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            List<WarnData> warnings = new ArrayList<>();
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String sql = String.format("SELECT * FROM %s WHERE player_uuid = ? ORDER BY timestamp DESC", tableName);
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, playerUuid);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            WarnData warnData = mapResultSetToWarnData(resultSet);
                            warnings.add(warnData);
                        }
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get player warnings by UUID", e);
            }
            return warnings;
        });
    }
    
    public CompletableFuture<Integer> getPlayerWarningCount(String playerName) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String sql = String.format("SELECT COUNT(*) FROM %s WHERE player_name = ?", tableName);
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, playerName);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        // COUNT(*) always returns one row, even when nothing matches.
                        if (resultSet.next()) {
                            return resultSet.getInt(1);
                        }
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get player warning count", e);
            }
            // Reached only after an SQLException, so a failed query also reads as zero warnings.
            return 0;
        });
    }
    
    /**
     * One page of a player's warnings, newest first: limit 10 with offset 20 returns the 21st to
     * 30th newest.
     */
    public CompletableFuture<List<WarnData>> getWarningsByPlayer(UUID playerUuid, int limit, int offset) {
        return CompletableFuture.supplyAsync(() -> {
            List<WarnData> warnings = new ArrayList<>();
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String sql = String.format("SELECT * FROM %s WHERE player_uuid = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?", tableName);
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, playerUuid.toString());
                    statement.setInt(2, limit);
                    statement.setInt(3, offset);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            WarnData warnData = mapResultSetToWarnData(resultSet);
                            warnings.add(warnData);
                        }
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get warnings by player UUID", e);
            }
            return warnings;
        });
    }
    
    /**
     * Pairs with getWarningsByPlayer for paging: with 23 warnings and limit 10, the pages start at
     * offsets 0, 10 and 20, and the last one holds 3 rows.
     */
    public CompletableFuture<Integer> getWarningCountByPlayer(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String sql = String.format("SELECT COUNT(*) FROM %s WHERE player_uuid = ?", tableName);
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, playerUuid.toString());
                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            return resultSet.getInt(1);
                        }
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get warning count by player UUID", e);
            }
            return 0;
        });
    }
    
    public CompletableFuture<List<WarnData>> getWarningsByPlayerAndTemplate(UUID playerUuid, String templateName) {
        return CompletableFuture.supplyAsync(() -> {
            List<WarnData> warnings = new ArrayList<>();
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                // Two stored shapes of additional_data are accepted: the exact text
                // "template:<name>", or JSON containing "template":"<name>". For templateName
                // "spam", both "template:spam" and {"template":"spam"} match.
                String sql = String.format("SELECT * FROM %s WHERE player_uuid = ? AND (additional_data LIKE ? OR additional_data LIKE ?) ORDER BY timestamp DESC", tableName);
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, playerUuid.toString());
                    // No % here, so this pattern matches only when the whole column equals
                    // "template:" plus the name.
                    statement.setString(2, "template:" + templateName);
                    // Wrapped in %, so the pair may sit anywhere in the text, but only with no
                    // space around the colon; {"template": "spam"} would not match "spam".
                    statement.setString(3, "%\"template\":\"" + templateName + "\"%");

                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            WarnData warnData = mapResultSetToWarnData(resultSet);
                            warnings.add(warnData);
                        }
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get warnings by player UUID and template", e);
            }
            return warnings;
        });
    }
    
    /**
     * Uses the same two patterns as getWarningsByPlayerAndTemplate, so its count equals the size
     * of that method's list for the same player and template.
     */
    public CompletableFuture<Integer> getWarningCountByTemplate(UUID playerUuid, String templateName) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String sql = String.format("SELECT COUNT(*) FROM %s WHERE player_uuid = ? AND (additional_data LIKE ? OR additional_data LIKE ?)", tableName);
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, playerUuid.toString());
                    statement.setString(2, "template:" + templateName);
                    statement.setString(3, "%\"template\":\"" + templateName + "\"%");

                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            return resultSet.getInt(1);
                        }
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to get warning count by template for UUID: " + playerUuid, e);
            }
            return 0;
        });
    }
    
    /**
     * Reads columns by name and never reads id. A stored player_uuid that is not a valid UUID
     * makes UUID.fromString throw IllegalArgumentException; that is not an SQLException, so it
     * escapes the callers' catch blocks and completes their futures exceptionally.
     */
    private WarnData mapResultSetToWarnData(ResultSet resultSet) throws SQLException {
        return new WarnData(UUID.fromString(resultSet.getString("player_uuid")), 
            resultSet.getString("player_name"), 
            resultSet.getString("reason"), 
            resultSet.getString("staff_name"), 
            resultSet.getLong("timestamp"), 
            resultSet.getInt("case_id"), 
            resultSet.getString("additional_data"));
    }
}
