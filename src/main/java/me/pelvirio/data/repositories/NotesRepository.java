/*
 * Keeps staff notes about players, any number per player, in a table whose name is the configured
 * prefix plus notes. Each row holds the author, an epoch-millisecond timestamp and optional
 * additional_data. initializeTable creates the table, tries to add additional_data to an existing
 * one, and has to finish before other calls find the table. addNote leaves additional_data null;
 * addNoteFromDiscord puts the Discord user id in staff_name and a JSON string in additional_data.
 * Each method runs in supplyAsync on its own connection and turns SQLExceptions into false, null
 * or a list.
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
import me.pelvirio.data.models.Note;
import me.pelvirio.utils.ZenithLogger;

public class NotesRepository {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Default prefix gives zn_notes; the name is interpolated directly into each SQL string.
     */
    private final String tableName;

    public NotesRepository(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        String prefix = plugin.getConfig().getString("database.table_prefix", "zn_");
        this.tableName = prefix + "notes";
    }

    /**
     * Initialize the notes table in the database
     */
    public CompletableFuture<Boolean> initializeTable() {
        // No executor is given, so the work runs on the common ForkJoinPool. The connection is
        // closed by try-with-resources on every path.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                // The lowercased enum constant name is compared with the literals below; any
                // unmatched type falls to the AUTO_INCREMENT default.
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
                    // Default fallback
                    autoIncrementSyntax = "AUTO_INCREMENT";
                }
                String createTableSQL;
                // SQLite accepts AUTOINCREMENT only on a column declared exactly INTEGER PRIMARY
                // KEY. player_uuid has no UNIQUE here, so a player can have any number of notes.
                // staff_name holds either a staff name from addNote or the Discord user id from
                // addNoteFromDiscord.
                if (dbType.equals("sqlite")) {
                    createTableSQL = String.format(
                            "CREATE TABLE IF NOT EXISTS %s (" +
                                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                    "player_uuid VARCHAR(36) NOT NULL, " +
                                    "player_name VARCHAR(16) NOT NULL, " +
                                    "note TEXT NOT NULL, " +
                                    "staff_name VARCHAR(64) NOT NULL, " +
                                    "timestamp BIGINT NOT NULL, " +
                                    "additional_data TEXT" +
                                    ")",
                            tableName
                    );
                } else {
                    // Besides SQLite, only the id clause differs between database types.
                    createTableSQL = String.format(
                            "CREATE TABLE IF NOT EXISTS %s (" +
                                    "id INTEGER PRIMARY KEY %s, " +
                                    "player_uuid VARCHAR(36) NOT NULL, " +
                                    "player_name VARCHAR(16) NOT NULL, " +
                                    "note TEXT NOT NULL, " +
                                    "staff_name VARCHAR(64) NOT NULL, " +
                                    "timestamp BIGINT NOT NULL, " +
                                    "additional_data TEXT" +
                                    ")",
                            tableName, autoIncrementSyntax
                    );
                }

                try (PreparedStatement statement = connection.prepareStatement(createTableSQL)) {
                    // Because of IF NOT EXISTS, an existing table keeps its old columns, which is
                    // why the ALTER step follows.
                    statement.executeUpdate();
                    logger.database("Notes table '" + tableName + "' initialized successfully");
                }

                // Try to add additional_data column if table existed without it
                try (PreparedStatement alter = connection.prepareStatement(
                        "ALTER TABLE " + tableName + " ADD COLUMN additional_data TEXT")) {
                    // A table created by the statement above already has additional_data, so this
                    // ALTER succeeds only against a table that existed without the column.
                    alter.executeUpdate();
                    logger.database("Notes table '" + tableName + "' added column additional_data");
                } catch (SQLException ignored) {
                    // Column already exists or alter not supported - safe to ignore
                }

                // Reaching this point means the CREATE step succeeded; whether the ALTER worked
                // does not change the true returned.
                return true;

            } catch (SQLException e) {
                logger.error("Failed to initialize notes table", e);
                return false;
            }
        });
    }

    /**
     * Add a new note for a player
     */
    public CompletableFuture<Boolean> addNote(UUID playerUuid, String playerName, String note, String staffName) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                // id is left out so the database assigns it; the generated id is not read back, so
                // callers must query to learn it.
                String insertSQL = String.format(
                        "INSERT INTO %s (player_uuid, player_name, note, staff_name, timestamp, additional_data) " +
                                "VALUES (?, ?, ?, ?, ?, ?)",
                        tableName
                );

                try (PreparedStatement statement = connection.prepareStatement(insertSQL)) {
                    statement.setString(1, playerUuid.toString());
                    statement.setString(2, playerName);
                    statement.setString(3, note);
                    statement.setString(4, staffName);
                    // The timestamp comes from the application's clock in epoch milliseconds, not
                    // from a database default, and is what the DESC orderings and the cutoff in
                    // getNotesSinceDays compare.
                    statement.setLong(5, System.currentTimeMillis());
                    // additional_data default null for standard addNote
                    statement.setObject(6, null);

                    // False when no row was inserted as well as after a logged SQLException.
                    int rowsAffected = statement.executeUpdate();
                    if (rowsAffected > 0) {
                        logger.database("Added note for player: " + playerName + " by " + staffName);
                        return true;
                    }
                }

            } catch (SQLException e) {
                logger.error("Failed to add note for player: " + playerUuid, e);
            }
            return false;
        });
    }

    /**
     * Add a new note for a player from Discord with additional_data containing discord metadata
     */
    public CompletableFuture<Boolean> addNoteFromDiscord(UUID playerUuid, String playerName, String note, String discordUserId, String discordUserName) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String insertSQL = String.format(
                        "INSERT INTO %s (player_uuid, player_name, note, staff_name, timestamp, additional_data) " +
                                "VALUES (?, ?, ?, ?, ?, ?)",
                        tableName
                );

                // additional_data is a JSON object assembled by String.format. Only double quotes
                // in the user name get a backslash, so a"b becomes a\"b; a null name becomes an
                // empty string, and the id is inserted unchanged.
                String additionalJson = String.format("{\"source\":\"discord\",\"discord_user_id\":\"%s\",\"discord_user_name\":\"%s\"}",
                        discordUserId, discordUserName == null ? "" : discordUserName.replace("\"","\\\"") );

                try (PreparedStatement statement = connection.prepareStatement(insertSQL)) {
                    statement.setString(1, playerUuid.toString());
                    statement.setString(2, playerName);
                    statement.setString(3, note);
                    statement.setString(4, discordUserId); // store discord user id as staff_name
                    statement.setLong(5, System.currentTimeMillis());
                    // Unlike addNote, this binds a JSON string here, so Discord notes are the ones
                    // with non-null additional_data.
                    statement.setString(6, additionalJson);

                    int rowsAffected = statement.executeUpdate();
                    if (rowsAffected > 0) {
                        logger.database("Added discord note for player: " + playerName + " by " + discordUserId);
                        return true;
                    }
                }

            } catch (SQLException e) {
                logger.error("Failed to add discord note for player: " + playerUuid, e);
            }
            return false;
        });
    }

    /**
     * Get all notes for a player
     */
    public CompletableFuture<List<Note>> getNotesByPlayer(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            List<Note> notes = new ArrayList<>();

            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                // Newest first by the stored millisecond timestamp; id is selected so callers can
                // pass it to removeNote or getNoteById.
                String selectSQL = String.format(
                        "SELECT id, player_uuid, player_name, note, staff_name, timestamp, additional_data FROM %s " +
                                "WHERE player_uuid = ? ORDER BY timestamp DESC",
                        tableName
                );

                try (PreparedStatement statement = connection.prepareStatement(selectSQL)) {
                    // Bound as the canonical UUID string, the same form both insert methods write.
                    statement.setString(1, playerUuid.toString());

                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            int id = resultSet.getInt("id");
                            String playerName = resultSet.getString("player_name");
                            String note = resultSet.getString("note");
                            String staffName = resultSet.getString("staff_name");
                            // Handle timestamp as either timestamp or long value
                            long timestamp = getTimestampAsLong(resultSet, "timestamp");
                            // additional_data is read in its own try, so an error on that column
                            // leaves it null instead of ending the whole lookup.
                            String additional = null;
                            try {
                                additional = resultSet.getString("additional_data");
                            } catch (SQLException ignored) { }

                            // Uses the playerUuid parameter rather than reading the column; the
                            // WHERE clause guarantees they are equal.
                            notes.add(new Note(id, playerUuid, playerName, note, staffName, timestamp, additional));
                        }
                    }
                }

            } catch (SQLException e) {
                logger.error("Failed to get notes for player: " + playerUuid, e);
            }

            // Rows read before a SQLException are kept, so the list may be partial; no matches and
            // an early failure both give an empty list.
            return notes;
        });
    }

    /**
     * Remove a specific note by ID
     */
    public CompletableFuture<Boolean> removeNote(int noteId) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String deleteSQL = String.format(
                        "DELETE FROM %s WHERE id = ?",
                        tableName
                );

                try (PreparedStatement statement = connection.prepareStatement(deleteSQL)) {
                    // The id is the database-generated primary key; parseNoteIdFlexible turns user
                    // input such as #12 into this int.
                    statement.setInt(1, noteId);

                    // False when no note had that id as well as on error.
                    int rowsAffected = statement.executeUpdate();
                    if (rowsAffected > 0) {
                        logger.database("Removed note with ID: " + noteId);
                        return true;
                    }
                }

            } catch (SQLException e) {
                logger.error("Failed to remove note with ID: " + noteId, e);
            }
            return false;
        });
    }

    /**
     * Clear all notes for a player
     */
    public CompletableFuture<Boolean> clearNotesForPlayer(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String deleteSQL = String.format(
                        "DELETE FROM %s WHERE player_uuid = ?",
                        tableName
                );

                try (PreparedStatement statement = connection.prepareStatement(deleteSQL)) {
                    statement.setString(1, playerUuid.toString());

                    // Returns true even when zero rows were deleted, unlike removeNote, so true
                    // only means the DELETE ran.
                    int rowsAffected = statement.executeUpdate();
                    logger.database("Cleared " + rowsAffected + " notes for player: " + playerUuid);
                    return true;
                }

            } catch (SQLException e) {
                logger.error("Failed to clear notes for player: " + playerUuid, e);
            }
            return false;
        });
    }

    /**
     * Get note by ID
     */
    public CompletableFuture<Note> getNoteById(int noteId) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                String selectSQL = String.format(
                        "SELECT id, player_uuid, player_name, note, staff_name, timestamp, additional_data FROM %s WHERE id = ?",
                        tableName
                );

                try (PreparedStatement statement = connection.prepareStatement(selectSQL)) {
                    statement.setInt(1, noteId);

                    try (ResultSet resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            // A player_uuid value that UUID.fromString cannot parse throws
                            // IllegalArgumentException, which is not caught here, so the future
                            // completes exceptionally instead of yielding null.
                            UUID playerUuid = UUID.fromString(resultSet.getString("player_uuid"));
                            String playerName = resultSet.getString("player_name");
                            String note = resultSet.getString("note");
                            String staffName = resultSet.getString("staff_name");
                            // Handle timestamp as either timestamp or long value
                            long timestamp = getTimestampAsLong(resultSet, "timestamp");

                            String additional = null;
                            try {
                                additional = resultSet.getString("additional_data");
                            } catch (SQLException ignored) {}

                            // Built with the requested noteId, which equals the row's id because
                            // of the WHERE clause.
                            return new Note(noteId, playerUuid, playerName, note, staffName, timestamp, additional);
                        }
                    }
                }

            } catch (SQLException e) {
                logger.error("Failed to get note by ID: " + noteId, e);
            }
            // Null both when no note has the id and after a logged SQLException, so callers must
            // null-check the completed value.
            return null;
        });
    }

    // Parses an id given as "#id" or "id"; null if it is not a number
    public Integer parseNoteIdFlexible(String rawId) {
        // Null input returns null straight away rather than throwing.
        if (rawId == null) return null;
        String cleaned = rawId.trim();
        // Trimming before and after the # lets " # 12 " reduce to "12" and parse as 12; a lone "#"
        // leaves an empty string and returns null.
        if (cleaned.startsWith("#")) cleaned = cleaned.substring(1).trim();
        try {
            // parseInt also accepts a sign, so "-3" gives -3 and "+5" gives 5. Decimals such as
            // "12.5", and values beyond int range such as "99999999999", throw and return null.
            return Integer.parseInt(cleaned);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public CompletableFuture<Note> getNoteByIdFlexible(String rawId) {
        Integer id = parseNoteIdFlexible(rawId);
        // Unparseable input gets an already-completed future holding null, without opening a
        // connection, so callers handle both cases the same way.
        if (id == null) return CompletableFuture.completedFuture(null);
        return getNoteById(id);
    }

    /**
     * Search notes by content
     */
    public CompletableFuture<List<Note>> searchNotesByContent(String query) {
        return CompletableFuture.supplyAsync(() -> {
            List<Note> notes = new ArrayList<>();

            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                // additional_data is not selected, so these results are built with the
                // six-argument Note constructor and carry no additional data.
                String selectSQL = String.format(
                        "SELECT id, player_uuid, player_name, note, staff_name, timestamp FROM %s " +
                                "WHERE note LIKE ? ORDER BY timestamp DESC",
                        tableName
                );

                try (PreparedStatement statement = connection.prepareStatement(selectSQL)) {
                    // The query is wrapped in % so it matches anywhere in the note text; % or _
                    // inside it keep their LIKE meaning, and a null query becomes the pattern
                    // %null%. Case sensitivity follows the database's collation.
                    statement.setString(1, "%" + query + "%");

                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            int id = resultSet.getInt("id");
                            UUID playerUuid = UUID.fromString(resultSet.getString("player_uuid"));
                            String playerName = resultSet.getString("player_name");
                            String noteText = resultSet.getString("note");
                            String staffName = resultSet.getString("staff_name");
                            // Handle timestamp as either timestamp or long value
                            long timestamp = getTimestampAsLong(resultSet, "timestamp");

                            notes.add(new Note(id, playerUuid, playerName, noteText, staffName, timestamp));
                        }
                    }
                }

            } catch (SQLException e) {
                logger.error("Failed to search notes by content", e);
            }

            return notes;
        });
    }

    /**
     * Get all notes by a staff member
     */
    public CompletableFuture<List<Note>> getNotesByStaff(String staffNameQuery) {
        return CompletableFuture.supplyAsync(() -> {
            List<Note> notes = new ArrayList<>();

            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                // As in searchNotesByContent, additional_data is not selected here.
                String selectSQL = String.format(
                        "SELECT id, player_uuid, player_name, note, staff_name, timestamp FROM %s " +
                                "WHERE staff_name = ? ORDER BY timestamp DESC",
                        tableName
                );

                try (PreparedStatement statement = connection.prepareStatement(selectSQL)) {
                    // Exact match on staff_name; notes from addNoteFromDiscord store the Discord
                    // user id there, so they match that id, not the Discord user name.
                    statement.setString(1, staffNameQuery);

                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            int id = resultSet.getInt("id");
                            UUID playerUuid = UUID.fromString(resultSet.getString("player_uuid"));
                            String playerName = resultSet.getString("player_name");
                            String noteText = resultSet.getString("note");
                            String staffName = resultSet.getString("staff_name");
                            // Handle timestamp as either timestamp or long value
                            long timestamp = getTimestampAsLong(resultSet, "timestamp");

                            notes.add(new Note(id, playerUuid, playerName, noteText, staffName, timestamp));
                        }
                    }
                }

            } catch (SQLException e) {
                logger.error("Failed to get notes by staff", e);
            }

            return notes;
        });
    }

    /**
     * Get notes from the last given number of days
     */
    public CompletableFuture<List<Note>> getNotesSinceDays(int daysAgo) {
        return CompletableFuture.supplyAsync(() -> {
            List<Note> notes = new ArrayList<>();

            try (Connection connection = plugin.getDatabaseManager().getConnection()) {
                // daysAgo is widened to long before multiplying, so large day counts do not
                // overflow int; daysAgo 7 gives 7 × 86,400,000 = 604,800,000 ms before now. Zero
                // keeps only notes stamped from now on, and a negative value puts the cutoff in
                // the future.
                long cutoff = System.currentTimeMillis() - (daysAgo * 24L * 60L * 60L * 1000L);
                String selectSQL = String.format(
                        "SELECT id, player_uuid, player_name, note, staff_name, timestamp FROM %s " +
                                "WHERE timestamp >= ? ORDER BY timestamp DESC",
                        tableName
                );

                try (PreparedStatement statement = connection.prepareStatement(selectSQL)) {
                    // Compared directly against the stored epoch-millisecond values, so the cutoff
                    // must use the same unit.
                    statement.setLong(1, cutoff);

                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            int id = resultSet.getInt("id");
                            UUID playerUuid = UUID.fromString(resultSet.getString("player_uuid"));
                            String playerName = resultSet.getString("player_name");
                            String noteText = resultSet.getString("note");
                            String staffName = resultSet.getString("staff_name");
                            // Handle timestamp as either timestamp or long value
                            long timestamp = getTimestampAsLong(resultSet, "timestamp");

                            notes.add(new Note(id, playerUuid, playerName, noteText, staffName, timestamp));
                        }
                    }
                }

            } catch (SQLException e) {
                logger.error("Failed to get notes since days", e);
            }

            return notes;
        });
    }

    /**
     * Helper method to safely get timestamp as long value
     */
    private long getTimestampAsLong(ResultSet resultSet, String columnName) throws SQLException {
        // getLong comes first because both insert paths write epoch milliseconds into a BIGINT
        // column; JDBC returns 0 for an SQL NULL. Only when getLong throws does the Timestamp path
        // run, and a null Timestamp or a second failure gives the current time, so such a note
        // shows its read time.
        try {
            // First try to get it as a long directly
            return resultSet.getLong(columnName);
        } catch (SQLException e) {
            // If that fails, try to get it as a timestamp
            try {
                Timestamp timestamp = resultSet.getTimestamp(columnName);
                return timestamp != null ? timestamp.getTime() : System.currentTimeMillis();
            } catch (SQLException e2) {
                // If both fail, return current time as fallback
                logger.warning("Could not read timestamp from column " + columnName + ", using current time");
                return System.currentTimeMillis();
            }
        }
    }
}
