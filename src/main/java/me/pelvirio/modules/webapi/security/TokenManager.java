/*
 * Keeps API tokens in a SQL table named from the configured prefix plus "api_tokens" (by default
 * "zn_api_tokens") and offers create, look-up, revoke and list operations on it. Each database
 * operation runs inside CompletableFuture.supplyAsync on its own connection from the plugin's
 * database manager, so the caller's thread never waits on the query itself. initializeTable has to
 * have run before the other operations find their table. Times are stored as ISO local date-time
 * text and turned back into ApiToken objects. Whether a token is still usable is decided in Java
 * by ApiToken.isValid rather than in SQL.
 */
package me.pelvirio.modules.webapi.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.database.DatabaseManager;
import me.pelvirio.utils.ZenithLogger;

public class TokenManager {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Read once at construction; a later change to the configured prefix does not change the table
     * used here.
     */
    private final String tableName;

    public TokenManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.tableName = plugin.getConfigManager().getMainConfig().getString("database.table_prefix", "zn_") + "api_tokens";
    }

    public ZenithMod getPlugin() {
        return plugin;
    }

    /**
     * Because of IF NOT EXISTS, repeated calls leave an existing table untouched and still
     * complete with true; only an SQLException gives false.
     */
    public CompletableFuture<Boolean> initializeTable() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String createTableSQL = String.format(
                        "CREATE TABLE IF NOT EXISTS %s (" +
                                "id INTEGER PRIMARY KEY %s, " +
                                "token VARCHAR(50) UNIQUE NOT NULL, " +
                                "creator VARCHAR(36) NOT NULL, " +
                                "created_at VARCHAR(30) NOT NULL, " +
                                "expires_at VARCHAR(30), " +
                                "is_permanent BOOLEAN NOT NULL DEFAULT FALSE, " +
                                "is_revoked BOOLEAN NOT NULL DEFAULT FALSE" +
                                ")",
                        // MySQL, MariaDB and H2 use AUTO_INCREMENT, only SQLite AUTOINCREMENT. The type
                        // is the connected one, not the one configured at construction, which a
                        // later switch outdates (a reconnect creates this table again).
                        tableName, plugin.getDatabaseManager().getCurrentType() == DatabaseManager.DatabaseType.SQLITE
                                ? "AUTOINCREMENT" : "AUTO_INCREMENT"
                );

                try (PreparedStatement statement = connection.prepareStatement(createTableSQL)) {
                    statement.execute();
                    logger.info("API tokens table initialized successfully");
                    return true;
                }
            } catch (SQLException e) {
                logger.error("Failed to initialize API tokens table", e);
                return false;
            }
        });
    }

    /**
     * Completes with the new token, or with null if anything fails, including the insert.
     */
    public CompletableFuture<ApiToken> generateToken(String creator, String duration) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                LocalDateTime expiresAt = null;
                boolean isPermanent = false;

                // Null, empty or "permanent" in any letter case gives a permanent token with no
                // expiry; anything else goes through parseDuration, so "2h" expires two hours from
                // now.
                if (duration != null && !duration.isEmpty() && !"permanent".equalsIgnoreCase(duration)) {
                    expiresAt = parseDuration(duration);
                } else {
                    isPermanent = true;
                }

                // Uniqueness rests on the UNIQUE column: a repeated string makes the insert fail,
                // and the catch below turns that into null.
                String tokenString = ApiToken.generateTokenString();

                try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                    String sql = String.format(
                            "INSERT INTO %s (token, creator, created_at, expires_at, is_permanent, is_revoked) " +
                                    "VALUES (?, ?, ?, ?, ?, ?)",
                            tableName
                    );

                    try (PreparedStatement statement = connection.prepareStatement(sql)) {
                        statement.setString(1, tokenString);
                        statement.setString(2, creator);
                        // Written as ISO local date-time text, the format that validateToken and
                        // getActiveTokens parse back; the returned object takes its own creation
                        // time from its constructor, so that time may differ slightly from the
                        // stored one.
                        statement.setString(3, LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                        // Permanent tokens store NULL in expires_at.
                        statement.setString(4, expiresAt != null ? expiresAt.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) : null);
                        statement.setBoolean(5, isPermanent);
                        statement.setBoolean(6, false);

                        statement.executeUpdate();
                        logger.info("Generated new API token for " + creator);
                        return new ApiToken(tokenString, creator, expiresAt, isPermanent);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to generate API token", e);
                return null;
            }
        });
    }

    /**
     * Completes with the token only when its row exists, is not revoked and passes
     * ApiToken.isValid; an unknown, revoked or expired token gives null.
     */
    public CompletableFuture<ApiToken> validateToken(String token) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String sql = String.format(
                        "SELECT * FROM %s WHERE token = ? AND is_revoked = FALSE",
                        tableName
                );

                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, token);

                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            String creator = resultSet.getString("creator");
                            // Only SQLException is caught, so an unparsable stored time makes the
                            // returned future complete exceptionally instead of with null.
                            LocalDateTime createdAt = LocalDateTime.parse(
                                    resultSet.getString("created_at"),
                                    DateTimeFormatter.ISO_LOCAL_DATE_TIME
                            );
                            String expiresAtStr = resultSet.getString("expires_at");
                            LocalDateTime expiresAt = expiresAtStr != null ?
                                    LocalDateTime.parse(expiresAtStr, DateTimeFormatter.ISO_LOCAL_DATE_TIME) : null;
                            boolean isPermanent = resultSet.getBoolean("is_permanent");
                            boolean isRevoked = resultSet.getBoolean("is_revoked");

                            // isRevoked is false here because the query already excludes revoked
                            // rows, so isValid only checks permanence and expiry.
                            ApiToken apiToken = new ApiToken(token, creator, createdAt, expiresAt, isPermanent, isRevoked);

                            if (apiToken.isValid()) {
                                return apiToken;
                            } else {
                                // An expired token is marked revoked so that later look-ups skip
                                // it at the SQL level; the revocation runs as its own async task,
                                // and its result is not awaited.
                                revokeToken(token);
                                return null;
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to validate API token", e);
            }
            return null;
        });
    }

    /**
     * Completes with true when the update reports at least one affected row, and with false for an
     * unknown token or an SQL error.
     */
    public CompletableFuture<Boolean> revokeToken(String token) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String sql = String.format("UPDATE %s SET is_revoked = TRUE WHERE token = ?", tableName);

                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, token);
                    int rowsAffected = statement.executeUpdate();

                    if (rowsAffected > 0) {
                        logger.info("Revoked API token");
                        return true;
                    }
                }
            } catch (SQLException e) {
                logger.error("Failed to revoke API token", e);
            }
            return false;
        });
    }

    /**
     * Revokes every token of the creator regardless of expiry; the result is true only if the
     * update reports at least one affected row, and the count is logged on success.
     */
    public CompletableFuture<Boolean> revokeAllTokens(String creator) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String sql = String.format("UPDATE %s SET is_revoked = TRUE WHERE creator = ?", tableName);

                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, creator);
                    int rowsAffected = statement.executeUpdate();

                    logger.info("Revoked " + rowsAffected + " API tokens for " + creator);
                    return rowsAffected > 0;
                }
            } catch (SQLException e) {
                logger.error("Failed to revoke all API tokens", e);
                return false;
            }
        });
    }

    /**
     * Lists the creator's unrevoked tokens, newest first, keeping only those that pass isValid;
     * expired ones are left out but, unlike in validateToken, are not revoked.
     */
    public CompletableFuture<List<ApiToken>> getActiveTokens(String creator) {
        return CompletableFuture.supplyAsync(() -> {
            List<ApiToken> tokens = new ArrayList<>();

            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                // Sorting the stored ISO text also orders it by time, since its fields run from
                // year down to fraction at fixed widths, and a missing fraction sorts before any
                // present one.
                String sql = String.format(
                        "SELECT * FROM %s WHERE creator = ? AND is_revoked = FALSE ORDER BY created_at DESC",
                        tableName
                );

                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, creator);

                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            String token = resultSet.getString("token");
                            String tokenCreator = resultSet.getString("creator");
                            LocalDateTime createdAt = LocalDateTime.parse(
                                    resultSet.getString("created_at"),
                                    DateTimeFormatter.ISO_LOCAL_DATE_TIME
                            );
                            String expiresAtStr = resultSet.getString("expires_at");
                            LocalDateTime expiresAt = expiresAtStr != null ?
                                    LocalDateTime.parse(expiresAtStr, DateTimeFormatter.ISO_LOCAL_DATE_TIME) : null;
                            boolean isPermanent = resultSet.getBoolean("is_permanent");
                            boolean isRevoked = resultSet.getBoolean("is_revoked");

                            ApiToken apiToken = new ApiToken(token, tokenCreator, createdAt, expiresAt, isPermanent, isRevoked);

                            if (apiToken.isValid()) {
                                tokens.add(apiToken);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                // The list is created outside the try, so an SQL error partway through completes
                // with the tokens read so far, or with an empty list.
                logger.error("Failed to get active tokens", e);
            }

            return tokens;
        });
    }

    /**
     * Turns a duration such as "90s", "30m", "12h" or "7d" into an expiry time counted from now; a
     * bare number means minutes, so "45" gives 45 minutes. Input is lower-cased and trimmed first,
     * so "2H" means two hours.
     */
    private LocalDateTime parseDuration(String duration) {
        try {
            duration = duration.toLowerCase().trim();

            // Only the last character is the unit, and the rest must parse as an int: "5 m" leaves
            // "5 ", which fails, and "-5m" gives an expiry in the past, so the token is invalid at
            // once.
            if (duration.endsWith("s")) {
                int seconds = Integer.parseInt(duration.substring(0, duration.length() - 1));
                return LocalDateTime.now().plusSeconds(seconds);
            } else if (duration.endsWith("m")) {
                int minutes = Integer.parseInt(duration.substring(0, duration.length() - 1));
                return LocalDateTime.now().plusMinutes(minutes);
            } else if (duration.endsWith("h")) {
                int hours = Integer.parseInt(duration.substring(0, duration.length() - 1));
                return LocalDateTime.now().plusHours(hours);
            } else if (duration.endsWith("d")) {
                int days = Integer.parseInt(duration.substring(0, duration.length() - 1));
                return LocalDateTime.now().plusDays(days);
            } else {
                // Any other unit letter, such as "2w", also reaches this parse and fails.
                int minutes = Integer.parseInt(duration);
                return LocalDateTime.now().plusMinutes(minutes);
            }
        } catch (NumberFormatException e) {
            // Any unparsable text, or a number beyond the int range, falls back to one hour from
            // now.
            return LocalDateTime.now().plusHours(1);
        }
    }
}
