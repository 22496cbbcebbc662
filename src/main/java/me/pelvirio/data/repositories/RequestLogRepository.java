/*
 * Stores request records (address, endpoint, method, status code, response time, user agent) in
 * one table and reads back the newest ones. The table name is the configured
 * database.table_prefix, default "zn_", plus "request_logs", fixed once at construction. Each
 * method runs its JDBC work on the common ForkJoinPool through supplyAsync, borrows its own
 * connection from the plugin's database manager and closes it before completing. initializeTable
 * must have completed before logRequest or getRecentLogs can find the table. An SQLException is
 * logged and becomes false or the rows gathered so far, not a failed future.
 */
package me.pelvirio.data.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.RequestLogEntry;
import me.pelvirio.utils.ZenithLogger;

public class RequestLogRepository {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Spliced into each SQL string with String.format, because JDBC can bind only values as
     * parameters, not table names.
     */
    private final String tableName;
    
    public RequestLogRepository(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        // The prefix comes from plugin.getConfig(), so changing it later does not move an already
        // built repository to another table.
        this.tableName = plugin.getConfig().getString("database.table_prefix", "zn_") + "request_logs";
    }
    
    /**
     * Initializes the request logs table
     */
    public CompletableFuture<Boolean> initializeTable() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                // The enum constant's name, lowercased; only "sqlite" takes the first branch, and
                // every other type gets the AUTO_INCREMENT form.
                String dbType = plugin.getDatabaseManager().getCurrentType().name().toLowerCase();
                String createTableSQL;
                
                // SQLite wants AUTOINCREMENT as one word, directly after INTEGER PRIMARY KEY.
                if(dbType.equals("sqlite")) {
                    createTableSQL = String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "timestamp BIGINT NOT NULL, " +
                        "ip_address VARCHAR(45) NOT NULL, " +
                        "endpoint VARCHAR(255) NOT NULL, " +
                        "method VARCHAR(10) NOT NULL, " +
                        "query_params TEXT, " +
                        "response_code INTEGER NOT NULL, " +
                        "response_time BIGINT NOT NULL, " +
                        "user_agent TEXT" +
                        ")", 
                        tableName
                    );
                }
                else {
                    createTableSQL = String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                        "id INTEGER PRIMARY KEY %s, " +
                        "timestamp BIGINT NOT NULL, " +
                        "ip_address VARCHAR(45) NOT NULL, " +
                        "endpoint VARCHAR(255) NOT NULL, " +
                        "method VARCHAR(10) NOT NULL, " +
                        "query_params TEXT, " +
                        "response_code INTEGER NOT NULL, " +
                        "response_time BIGINT NOT NULL, " +
                        "user_agent TEXT" +
                        ")", 
                        // H2, MySQL and MariaDB all take AUTO_INCREMENT after PRIMARY KEY (H2's own
                        // GENERATED ... AS IDENTITY would have to come before it). It is not taken
                        // from the type configured at construction, which a later switch outdates.
                        tableName, "AUTO_INCREMENT"
                    );
                }
                
                // IF NOT EXISTS makes repeated calls harmless, but it leaves an existing table
                // untouched even if its columns differ from this schema.
                try (Statement statement = connection.createStatement()) {
                    statement.execute(createTableSQL);
                    logger.debug("Request logs table initialized successfully");
                    return true;
                }
            } catch (SQLException e) {
                logger.error("Failed to initialize request logs table", e);
                return false;
            }
        });
    }
    
    /**
     * Logs a request
     */
    public CompletableFuture<Boolean> logRequest(RequestLogEntry entry) {
        // The id column is left out so the database assigns it; query_params and user_agent are
        // the only columns the schema lets be NULL.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String sql = String.format("INSERT INTO %s (timestamp, ip_address, endpoint, method, query_params, response_code, response_time, user_agent) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", tableName);
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setLong(1, entry.getTimestamp());
                    statement.setString(2, entry.getIpAddress());
                    statement.setString(3, entry.getEndpoint());
                    statement.setString(4, entry.getMethod());
                    statement.setString(5, entry.getQueryParams());
                    statement.setInt(6, entry.getResponseCode());
                    statement.setLong(7, entry.getResponseTime());
                    statement.setString(8, entry.getUserAgent());
                    
                    int rowsAffected = statement.executeUpdate();
                    // A one-row INSERT reports 1 on success, so true means the row was written.
                    return rowsAffected > 0;
                }
            } catch (SQLException e) {
                logger.error("Failed to log request", e);
                return false;
            }
        });
    }
    
    /**
     * Gets recent request logs
     */
    public CompletableFuture<List<RequestLogEntry>> getRecentLogs(int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<RequestLogEntry> logs = new ArrayList<>();
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                // Rows come newest first by timestamp, with the count bound as a parameter, e.g.
                // limit 50 gives at most the 50 latest; the id column is not read back.
                String sql = String.format("SELECT * FROM %s ORDER BY timestamp DESC LIMIT ?", tableName);
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setInt(1, limit);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            RequestLogEntry entry = new RequestLogEntry(
                                resultSet.getLong("timestamp"),
                                resultSet.getString("ip_address"),
                                resultSet.getString("endpoint"),
                                resultSet.getString("method"),
                                resultSet.getString("query_params"),
                                resultSet.getInt("response_code"),
                                resultSet.getLong("response_time"),
                                resultSet.getString("user_agent")
                            );
                            logs.add(entry);
                        }
                    }
                }
            } catch (SQLException e) {
                // Entries added before the error stay in the list that is returned.
                logger.error("Failed to get recent request logs", e);
            }
            return logs;
        });
    }
}
