/*
 * Switches the plugin's live database among H2, SQLite, MariaDB and MySQL, and after each switch
 * writes and reads through every repository and the token manager. Each switch rewrites config.yml
 * and triggers a console reconnect or reload. It then waits for the success line and one init line
 * per repository, counting only console lines logged after the trigger, and fails on any [ERROR]
 * line in that span. The finally blocks put back the saved config.yml and reconnect, which must
 * land on H2, so every test leaves the plugin on its starting database.
 */
package me.pelvirio.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.models.RequestLogEntry;
import me.pelvirio.data.models.WarnData;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.modules.webapi.security.ApiToken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatabaseTypesTest {

    /**
     * The MariaDB server and database the mariadb test connects to; the mysql test is given the
     * same host, port and database.
     */
    private static final String MARIADB_URL = "jdbc:mariadb://127.0.0.1:3306/zenith_test";
    /**
     * Base table names; the drop statement adds the zn_ prefix the plugin stores them under.
     */
    private static final List<String> TABLES = List.of("players", "history", "notes", "alt_limits", "warns",
            "request_logs", "api_tokens");

    /**
     * Dropping the zn_ tables first makes the MariaDB switch create every table on an empty
     * database rather than find rows left from an earlier run.
     */
    @BeforeAll
    static void dropMariaDbTables() throws Exception {
        try (Connection connection = DriverManager.getConnection(MARIADB_URL, "zenith", "zenith");
             Statement statement = connection.createStatement()) {
            for (String table : TABLES) {
                statement.execute("DROP TABLE IF EXISTS zn_" + table);
            }
        }
    }

    @Test
    void h2() throws IOException {
        switchAndUse("h2", true);
        // a second table prefix on the H2 file that already holds the zn_ tables (a prefix is read at start)
        ZenithMod plugin = TestServer.plugin();
        Path config = TestServer.dataFolder().toPath().resolve("config.yml");
        String original = Files.readString(config);
        try {
            // A repository built after this reload uses zv_, so initializeTable must create its
            // table beside the zn_ ones, and a save followed by a lookup by name must round-trip
            // through it.
            TestServer.setConfig("config.yml", "database.table_prefix", "zv_");
            plugin.getConfigManager().reloadConfig("config.yml");
            PlayerRepository players = new PlayerRepository(plugin);
            assertTrue(players.initializeTable().join());
            UUID uuid = UUID.randomUUID();
            assertTrue(players.saveOrUpdatePlayer(uuid, "DbT_zv", "10.9.8.6").join());
            assertEquals(uuid, players.getPlayerByName("DbT_zv").join().getUuid());
        } finally {
            // Restoring the text and reloading puts zn_ back for repositories built later.
            Files.writeString(config, original);
            plugin.getConfigManager().reloadConfig("config.yml");
        }
    }

    @Test
    void sqlite() throws IOException {
        switchAndUse("sqlite", false);
    }

    @Test
    void mariadb() throws IOException {
        switchAndUse("mariadb", true);
    }

    @Test
    void mysql() throws IOException {
        switchAndUse("mysql", false);
    }

    /** Switches through console reconnect or reload, then writes and reads through every repository. */
    private static void switchAndUse(String type, boolean byReconnect) throws IOException {
        ZenithMod plugin = TestServer.plugin();
        Path config = TestServer.dataFolder().toPath().resolve("config.yml");
        String original = Files.readString(config);
        try {
            TestServer.setConfig("config.yml", "database.type", type, "database.host", "127.0.0.1",
                    "database.port", 3306, "database.database", "zenith_test", "database.username", "zenith",
                    "database.password", "zenith");
            // from marks where this switch's console output begins, so the waits and the error
            // scan ignore lines from earlier switches.
            int from = TestServer.get().consoleLines().size();
            // Each command prints its own success line; reload names the new type in upper case,
            // such as SQLITE.
            TestServer.get().console(byReconnect ? "zenith database reconnect" : "zenith reload");
            awaitSince(from, byReconnect ? "Database reconnected successfully!"
                    : "Database reconnected with new type: " + type.toUpperCase());
            // Six repositories report under these names; the API token table has its own line
            // below.
            for (String repository : List.of("Player", "History", "Notes", "Alt limit", "Warn", "Request log")) {
                awaitSince(from, repository + " repository initialized successfully");
            }
            awaitSince(from, "API tokens table initialized successfully");
            // The active type's enum name must equal the upper-cased config value, such as MARIADB
            // for mariadb.
            assertEquals(type.toUpperCase(), plugin.getDatabaseManager().getCurrentType().name());
            useRepositories(plugin, "DbT_" + type);
            // Any console line containing [ERROR] after from fails the test, even when every
            // repository call returned success.
            assertEquals(List.of(), TestServer.get().consoleLines().subList(from, TestServer.get().consoleLines().size())
                    .stream().filter(l -> l.contains("[ERROR]")).toList());
        } finally {
            Files.writeString(config, original);
            int from = TestServer.get().consoleLines().size();
            TestServer.get().console("zenith database reconnect");
            awaitSince(from, "Database reconnected successfully!");
            // The saved config.yml selects H2, so after the reconnect the type must be H2 again
            // before the next test switches.
            assertEquals("H2", plugin.getDatabaseManager().getCurrentType().name());
        }
    }

    /**
     * Writes one record through each repository for a fresh UUID and reads it back, blocking on
     * each future with join; name is DbT_ plus the type.
     */
    private static void useRepositories(ZenithMod plugin, String name) {
        DatabaseManager db = plugin.getDatabaseManager();
        UUID uuid = UUID.randomUUID();
        UUID staff = UUID.randomUUID();

        assertTrue(db.getPlayerRepository().saveOrUpdatePlayer(uuid, name, "10.9.8.7").join());
        int caseId = db.getHistoryRepository().createHistoryEntry(uuid, name, "10.9.8.7", staff, "DbT_Staff", "BAN",
                "db " + name, 3600, "{\"action\":\"ban\"}").join();
        // The history insert must return a generated case id above zero, which then links the ban
        // flag, the active-case lookup and the warning.
        assertTrue(caseId > 0, "case id " + caseId);
        assertTrue(db.getPlayerRepository().setBanned(uuid, true, caseId).join());
        PlayerData player = db.getPlayerRepository().getPlayerByName(name).join();
        assertEquals(uuid, player.getUuid());
        assertTrue(player.isBanned());
        assertEquals(caseId, player.getActiveCase());
        HistoryEntry entry = db.getHistoryRepository().getHistoryEntryByCaseId(caseId).join();
        assertEquals("db " + name, entry.getReason());
        assertTrue(entry.isActive());
        assertEquals(caseId, db.getHistoryRepository().getActiveBanOrMuteCaseId(uuid, "BAN").join());

        assertTrue(db.getNotesRepository().addNote(uuid, name, "note " + name, "DbT_Staff").join());
        assertEquals("note " + name, db.getNotesRepository().getNotesByPlayer(uuid).join().get(0).getNote());
        // Setting 2 and then 5 for the same player must leave a limit of 5, so setAltLimit
        // replaces the earlier value.
        assertTrue(db.getAltLimitRepository().setAltLimit(uuid, name, 2).join());
        assertTrue(db.getAltLimitRepository().setAltLimit(uuid, name, 5).join());
        assertEquals(5, db.getAltLimitRepository().getAltLimit(uuid).join());
        assertTrue(db.getWarnRepository().addWarning(new WarnData(uuid, name, "warn " + name, "DbT_Staff",
                System.currentTimeMillis(), caseId, null)).join());
        assertEquals(1, db.getWarnRepository().getWarningCountByPlayer(uuid).join());
        assertTrue(db.getRequestLogRepository().logRequest(new RequestLogEntry(System.currentTimeMillis(), "10.9.8.7",
                "/" + name, "GET", null, 200, 5, "test")).join());
        // The log is found among the 50 most recent entries by its endpoint, / plus the name.
        assertTrue(db.getRequestLogRepository().getRecentLogs(50).join().stream()
                .anyMatch(log -> log.getEndpoint().equals("/" + name)));
        // A permanent token is generated and must then validate, which exercises the api_tokens
        // table.
        ApiToken token = plugin.getTokenManager().generateToken(name, "permanent").join();
        assertNotNull(token, "token generated");
        assertNotNull(plugin.getTokenManager().validateToken(token.getToken()).join(), "token valid");
    }

    /**
     * Polls through TestServer.await until a console line at or after index from contains text;
     * the first argument labels what is awaited.
     */
    private static void awaitSince(int from, String text) {
        TestServer.await("console line \"" + text + "\"", () -> {
            List<String> lines = TestServer.get().consoleLines();
            return lines.subList(from, lines.size()).stream().anyMatch(line -> line.contains(text));
        });
    }
}
