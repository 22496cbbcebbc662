/*
 * Offers two console diagnostics over the shared database pool, which must already be connected.
 * testConnection creates a scratch table if needed, inserts one row, then lists up to five of the
 * newest rows, logging each step; showStats logs the backend type and pool counters. Both only log
 * and never throw.
 */
package me.pelvirio.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

public class TestDatabaseConnection {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final DatabaseManager databaseManager;
    
    /**
     * Fetches the singleton at construction, so DatabaseManager.initialize must already have run
     * or this constructor throws IllegalStateException.
     */
    public TestDatabaseConnection(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.databaseManager = DatabaseManager.getInstance();
    }
    
    public void testConnection() {
        if (!databaseManager.isConnected()) {
            logger.error("Database not connected! Cannot run test.");
            return;
        }
        
        // All three statements share one connection, which try-with-resources returns to the pool
        // even if a step fails.
        try (Connection connection = databaseManager.getConnection()) {
            logger.database("Testing database connection...");
            
            // Uses the fixed name zenith_test, without the configured table prefix, and never
            // drops it, so every run adds one row to the same table.
            String createTableSQL = "CREATE TABLE IF NOT EXISTS zenith_test (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY, " +
                    "name VARCHAR(50), " +
                    "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
            
            try (PreparedStatement stmt = connection.prepareStatement(createTableSQL)) {
                stmt.executeUpdate();
                logger.database("Test table created successfully");
            }
            
            String insertSQL = "INSERT INTO zenith_test (name) VALUES (?)";
            try (PreparedStatement stmt = connection.prepareStatement(insertSQL)) {
                // The current time in milliseconds makes each inserted name differ between runs.
                stmt.setString(1, "Test Entry " + System.currentTimeMillis());
                int rowsAffected = stmt.executeUpdate();
                logger.database("Inserted " + rowsAffected + " test row(s)");
            }
            
            // Shows at most the five newest rows by creation time; only SQLException is caught, so
            // any other error leaves this method.
            String selectSQL = "SELECT * FROM zenith_test ORDER BY created_at DESC LIMIT 5";
            try (PreparedStatement stmt = connection.prepareStatement(selectSQL);
                 ResultSet rs = stmt.executeQuery()) {
                
                logger.database("Recent test entries:");
                while (rs.next()) {
                    int id = rs.getInt("id");
                    String name = rs.getString("name");
                    String createdAt = rs.getTimestamp("created_at").toString();
                    logger.database("  ID: " + id + ", Name: " + name + ", Created: " + createdAt);
                }
            }
            
            logger.database("Database test completed successfully!");
            
        } catch (SQLException e) {
            logger.error("Database test failed", e);
        }
    }
    
    /**
     * getStats falls back to its not-connected text, but this check already stops early when there
     * is no pool.
     */
    public void showStats() {
        if (!databaseManager.isConnected()) {
            logger.error("Database not connected!");
            return;
        }
        
        logger.database("Database Statistics:");
        logger.database("  Type: " + databaseManager.getCurrentType().name());
        logger.database("  Status: Connected");
        logger.database("  Pool Stats: " + databaseManager.getStats());
    }
}
