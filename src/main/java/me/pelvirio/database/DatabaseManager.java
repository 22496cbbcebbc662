/*
 * Builds and owns the plugin's single JDBC connection pool and the repositories that read and
 * write through it. initialize must run once before getInstance; connect then reads the database
 * section of the plugin config, picks one of four backends, builds a HikariCP pool for it on a
 * background thread, checks it with a test connection and starts table creation in every
 * repository. Other code borrows connections through getConnection and builds table names with
 * getTableName and formatTableName, both of which depend on the chosen type and config. reconnect
 * and close tear the pool down, and reconnect builds a new one from freshly reloaded config.
 */
package me.pelvirio.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.repositories.AltLimitRepository;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.data.repositories.NotesRepository;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.data.repositories.RequestLogRepository;
import me.pelvirio.data.repositories.WarnRepository;
import me.pelvirio.utils.ZenithLogger;

public class DatabaseManager {
    
    /**
     * The one process-wide instance, set only by initialize; it stays null until then, and
     * getInstance throws while it is null.
     */
    private static DatabaseManager instance;
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    
    /**
     * Replaced with a new pool on every successful or failed connect attempt, so callers must not
     * keep a reference to it; getConnection hands out connections from whichever pool is current.
     */
    private HikariDataSource dataSource;
    private DatabaseType currentType;
    /**
     * Volatile because connect writes it on an async pool thread while other threads read it
     * through isConnected and getConnection.
     */
    private volatile boolean isConnected;
    
    /**
     * The repositories are created once in the constructor and kept across reconnects; a reconnect
     * only asks them to create their tables again in the new database.
     */
    private PlayerRepository playerRepository;
    private HistoryRepository historyRepository;
    private NotesRepository notesRepository;
    private AltLimitRepository altLimitRepository;
    private RequestLogRepository requestLogRepository;
    private WarnRepository warnRepository;
    
    public enum DatabaseType {
        H2("h2"),
        SQLITE("sqlite"), 
        MYSQL("mysql"),
        MARIADB("mariadb");
        
        private final String configKey;
        
        DatabaseType(String configKey) {
            this.configKey = configKey;
        }
        
        public String getConfigKey() {
            return configKey;
        }
        
        /**
         * Matches the config key case-insensitively, so "MySQL" or "MYSQL" both give MYSQL; any
         * other text, including null, throws IllegalArgumentException, which connect and reconnect
         * turn into a false result.
         */
        public static DatabaseType fromString(String type) {
            for (DatabaseType dbType : values()) {
                if (dbType.getConfigKey().equalsIgnoreCase(type)) {
                    return dbType;
                }
            }
            throw new IllegalArgumentException("Unsupported database type: " + type);
        }
    }
    
    private DatabaseManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.isConnected = false;
        
        this.playerRepository = new PlayerRepository(plugin);
        this.historyRepository = new HistoryRepository(plugin);
        this.notesRepository = new NotesRepository(plugin);
        this.altLimitRepository = new AltLimitRepository(plugin);
        this.requestLogRepository = new RequestLogRepository(plugin);
        this.warnRepository = new WarnRepository(plugin);
        
        // Runs before any pool exists, so Hikari's own loggers are already silenced when the first
        // pool starts.
        suppressHikariLogs();
    }
    
    public static DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DatabaseManager not initialized! Call initialize() first.");
        }
        return instance;
    }
    
    /**
     * A second call throws instead of replacing the instance, so repositories and pools built by
     * the first instance are never orphaned.
     */
    public static void initialize(ZenithMod plugin) {
        if (instance != null) {
            throw new IllegalStateException("DatabaseManager already initialized!");
        }
        instance = new DatabaseManager(plugin);
    }
    
    private void suppressHikariLogs() {
        try {
            // Logging is silenced unless the config sets this key to false; a missing key counts
            // as true.
            boolean suppressLogs = plugin.getConfig().getBoolean("database.suppress_hikari_logs", true);
            if (suppressLogs) {
                Logger.getLogger("com.zaxxer.hikari.pool.PoolBase").setLevel(Level.OFF);
                Logger.getLogger("com.zaxxer.hikari.pool.HikariPool").setLevel(Level.OFF);
                Logger.getLogger("com.zaxxer.hikari.HikariDataSource").setLevel(Level.OFF);
                Logger.getLogger("com.zaxxer.hikari.HikariConfig").setLevel(Level.OFF);
                Logger.getLogger("com.zaxxer.hikari.util.DriverDataSource").setLevel(Level.OFF);
                Logger.getLogger("com.zaxxer.hikari.pool.PoolUtilities").setLevel(Level.OFF);
                Logger.getLogger("com.zaxxer.hikari.util.PropertyElf").setLevel(Level.OFF);
                
                Logger.getLogger("org.slf4j").setLevel(Level.OFF);
            }
        } catch (Exception e) {
            logger.warning("Failed to configure HikariCP logs: " + e.getMessage());
        }
    }
    
    /**
     * Runs the whole connect on CompletableFuture's default async executor, and the future
     * completes true only when a test connection opens; every failure, including an unknown type
     * or a pool that cannot start, is logged and completes it false rather than exceptionally.
     * Table creation is only started, not awaited, so true does not mean the tables exist yet.
     */
    public CompletableFuture<Boolean> connect() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Closes a pool left open by an earlier connect so its connections are released
                // before the new one opens.
                if (dataSource != null && !dataSource.isClosed()) {
                    dataSource.close();
                }
                
                // The type is read again on every call, so a changed config takes effect on the
                // next connect; a missing key gives H2.
                String dbTypeString = plugin.getConfig().getString("database.type", "h2");
                this.currentType = DatabaseType.fromString(dbTypeString);
                
                logger.database("Connecting to " + currentType.name() + " database...");
                
                HikariConfig config = createHikariConfig();
                dataSource = new HikariDataSource(config);
                
                // Borrows one connection only to prove the pool works; try-with-resources returns
                // it to the pool straight away.
                try (Connection connection = dataSource.getConnection()) {
                    if (connection != null && !connection.isClosed()) {
                        isConnected = true;
                        logger.database("Successfully connected to " + currentType.name() + " database");
                        
                        initializeRepositories();
                        return true;
                    }
                }
                
                // Reached only if the pool handed back a null or already closed connection; a
                // failure to get one at all throws and lands in the catch below.
                isConnected = false;
                logger.error("Failed to connect to database - connection test failed");
                return false;
                
            } catch (Exception e) {
                isConnected = false;
                logger.error("Failed to connect to database", e);
                return false;
            }
        });
    }
    
    /**
     * Requires currentType to be set first, since both the pool name and the backend settings
     * depend on it.
     */
    private HikariConfig createHikariConfig() {
        HikariConfig config = new HikariConfig();
        
        // Hikari takes these times in milliseconds: a 30 s wait for a free connection, idle
        // connections dropped after 10 min, every connection replaced after 30 min, and a leak
        // warning for any connection held longer than 60 s; the pool keeps between 2 and 10
        // connections.
        config.setMaximumPoolSize(10);
        config.setMinimumIdle(2);
        config.setConnectionTimeout(30000);  
        config.setIdleTimeout(600000);  
        config.setMaxLifetime(1800000);  
        config.setLeakDetectionThreshold(60000);
        
        // The pool name carries the backend, for example ZenithMod-H2, which getStats reports.
        config.setPoolName("ZenithMod-" + currentType.name());
        
        switch (currentType) {
            case H2:
                configureH2(config);
                break;
            case SQLITE:
                configureSQLite(config);
                break;
            case MYSQL:
                configureMySQL(config);
                break;
            case MARIADB:
                configureMariaDB(config);
                break;
            default:
                throw new IllegalArgumentException("Unsupported database type: " + currentType);
        }
        
        return config;
    }
    
    private void configureH2(HikariConfig config) {
        String fileName = plugin.getConfig().getString("database.file", "zenith");
        String h2User = plugin.getConfig().getString("database.h2_user", "zenith");
        String h2Password = plugin.getConfig().getString("database.h2_password", "zenith123");
        // An absolute path, when set, takes the place of database.file and the plugin's data
        // folder entirely.
        String absolutePath = plugin.getConfig().getString("database.absolute_path", "");
        File dbFile;
        if (!absolutePath.isEmpty()) {
            // The suffix is added only when missing, so /srv/shared/zenith and
            // /srv/shared/zenith.h2.db both give /srv/shared/zenith.h2.db.
            dbFile = new File(absolutePath.endsWith(".h2.db") ? absolutePath : absolutePath + ".h2.db");
            logger.database("Using absolute database path: " + dbFile.getAbsolutePath());
        } else {
            File dataDir = new File(plugin.getDataFolder(), "data");
            dbFile = new File(dataDir, fileName + ".h2.db");
            
            // Only the default data folder is created here; for an absolute path the parent
            // directories must already exist.
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }
        }
        
        // DB_CLOSE_DELAY=-1 keeps the database open while the JVM runs, even with no connections
        // left. AUTO_SERVER=TRUE lets a second process open the same file through an automatically
        // started server; H2 refuses it together with DB_CLOSE_ON_EXIT=FALSE, so that is not set.
        // LOCK_TIMEOUT lets the repositories' concurrent CREATE TABLEs wait for each other. The
        // credentials are given both in the URL and on the config.
        String jdbcUrl = String.format("jdbc:h2:file:%s;DB_CLOSE_DELAY=-1;AUTO_SERVER=TRUE;LOCK_TIMEOUT=10000;USER=%s;PASSWORD=%s", 
                dbFile.getAbsolutePath(), h2User, h2Password);
        
        config.setJdbcUrl(jdbcUrl);
        config.setDriverClassName("org.h2.Driver");
        config.setUsername(h2User);
        config.setPassword(h2Password);
        
        logger.database("H2 database file: " + dbFile.getAbsolutePath());
        logger.database("H2 database user: " + h2User);
        logger.debug("H2 database configured with password protection and AUTO_SERVER mode");
    }
    
    private void configureSQLite(HikariConfig config) {
        String fileName = plugin.getConfig().getString("database.file", "zenith");
        String absolutePath = plugin.getConfig().getString("database.absolute_path", "");
        File dbFile;
        if (!absolutePath.isEmpty()) {
            // The same suffix rule as for H2 with .db, so /srv/zenith becomes /srv/zenith.db.
            dbFile = new File(absolutePath.endsWith(".db") ? absolutePath : absolutePath + ".db");
            logger.warning("Using absolute SQLite path: " + dbFile.getAbsolutePath());
            logger.warning("WARNING: SQLite does not support concurrent access from multiple processes!");
            logger.warning("If multiple servers access this file, use MySQL/MariaDB or H2 instead.");
        } else {
            File dataDir = new File(plugin.getDataFolder(), "data");
            dbFile = new File(dataDir, fileName + ".db");
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }
        }
        
        // SQLite needs no user or password, so only the URL and driver are set.
        String jdbcUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();
        
        config.setJdbcUrl(jdbcUrl);
        config.setDriverClassName("org.sqlite.JDBC");
        
        logger.database("SQLite database file: " + dbFile.getAbsolutePath());
    }
    
    private void configureMySQL(HikariConfig config) {
        String host = plugin.getConfig().getString("database.host", "localhost");
        int port = plugin.getConfig().getInt("database.port", 3306);
        String database = plugin.getConfig().getString("database.database", "zenith");
        String username = plugin.getConfig().getString("database.username", "root");
        String password = plugin.getConfig().getString("database.password", "password");
        boolean ssl = plugin.getConfig().getBoolean("database.ssl", false);
        
        // The boolean is written into the URL as true or false, and the server timezone is fixed
        // to UTC so timestamps do not shift with the host's zone.
        String jdbcUrl = String.format("jdbc:mysql://%s:%d/%s?useSSL=%s&serverTimezone=UTC&allowPublicKeyRetrieval=true", 
                host, port, database, ssl);
        
        config.setJdbcUrl(jdbcUrl);
        config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        config.setUsername(username);
        config.setPassword(password);
        
        logger.database("MySQL connection: " + host + ":" + port + "/" + database + " (SSL: " + ssl + ")");
    }
    
    private void configureMariaDB(HikariConfig config) {
        String host = plugin.getConfig().getString("database.host", "localhost");
        int port = plugin.getConfig().getInt("database.port", 3306);
        String database = plugin.getConfig().getString("database.database", "zenith");
        String username = plugin.getConfig().getString("database.username", "root");
        String password = plugin.getConfig().getString("database.password", "password");
        boolean ssl = plugin.getConfig().getBoolean("database.ssl", false);
        
        // Reads the same config keys as MySQL, so switching between the two only needs a change of
        // database.type.
        String jdbcUrl = String.format("jdbc:mariadb://%s:%d/%s?useSSL=%s&serverTimezone=UTC", 
                host, port, database, ssl);
        
        config.setJdbcUrl(jdbcUrl);
        config.setDriverClassName("org.mariadb.jdbc.Driver");
        config.setUsername(username);
        config.setPassword(password);
        
        logger.database("MariaDB connection: " + host + ":" + port + "/" + database + " (SSL: " + ssl + ")");
    }
    
    /**
     * Throws instead of returning null when no pool is ready, so callers must handle SQLException;
     * the caller owns the returned connection and must close it to give it back to the pool.
     */
    public Connection getConnection() throws SQLException {
        if (!isConnected || dataSource == null || dataSource.isClosed()) {
            throw new SQLException("Database not connected");
        }
        return dataSource.getConnection();
    }
    
    /**
     * Checks the pool itself as well as the flag, since close can shut the pool while the flag was
     * set by an earlier connect.
     */
    public boolean isConnected() {
        return isConnected && dataSource != null && !dataSource.isClosed();
    }
    
    public DatabaseType getCurrentType() {
        return currentType;
    }
    
    /**
     * A null or empty name comes back unchanged; otherwise, for example, zn_players becomes
     * `zn_players` on MySQL or MariaDB and stays zn_players on H2 and SQLite.
     */
    public String formatTableName(String tableName) {
        if (tableName == null || tableName.isEmpty()) {
            return tableName;
        }
        
        String dbType = currentType.name().toLowerCase();
        
        // MySQL and MariaDB get backtick-quoted names unless already quoted
        if (dbType.equals("mysql") || dbType.equals("mariadb")) {
            if (!tableName.startsWith("`") && !tableName.endsWith("`")) {
                return "`" + tableName + "`";
            }
        }
        
        return tableName;
    }
    
    /**
     * Prepends the configured prefix, read fresh from config on each call, so players becomes
     * zn_players by default; the result is not quoted, which is left to formatTableName.
     */
    public String getTableName(String tableName) {
        String prefix = plugin.getConfig().getString("database.table_prefix", "zn_");
        return prefix + tableName;
    }
    
    /**
     * Order matters: the old pool is closed before the config is reloaded, so the new connect sees
     * updated settings and never runs two pools at once.
     */
    public CompletableFuture<Boolean> reconnect() {
        logger.database("Reconnecting to database...");
        
        close();
        
        plugin.getConfigManager().reloadConfig("config.yml");
        
        String dbTypeString = plugin.getConfig().getString("database.type", "h2");
        try {
            // The type is checked here first so that an unsupported value fails fast with a
            // completed false future instead of reaching connect.
            this.currentType = DatabaseType.fromString(dbTypeString);
        } catch (IllegalArgumentException e) {
            this.isConnected = false;
            logger.error("Failed to connect to database", e);
            return CompletableFuture.completedFuture(false);
        }
        
        // Cleared explicitly because close leaves the flag unchanged when there was no open pool.
        this.isConnected = false;
        
        return connect();
    }
    
    /**
     * Does nothing when no pool is open, so calling it twice or before connect is harmless.
     */
    public void close() {
        if (dataSource != null && !dataSource.isClosed()) {
            logger.database("Closing database connection...");
            dataSource.close();
            isConnected = false;
            logger.database("Database connection closed");
        }
    }
    
    /**
     * Reads live counters from the pool's management bean, for example Pool: ZenithMod-H2 |
     * Active: 1 | Idle: 2 | Total: 3 | Waiting: 0.
     */
    public String getStats() {
        if (dataSource != null && !dataSource.isClosed()) {
            return String.format("Pool: %s | Active: %d | Idle: %d | Total: %d | Waiting: %d",
                    dataSource.getPoolName(),
                    dataSource.getHikariPoolMXBean().getActiveConnections(),
                    dataSource.getHikariPoolMXBean().getIdleConnections(),
                    dataSource.getHikariPoolMXBean().getTotalConnections(),
                    dataSource.getHikariPoolMXBean().getThreadsAwaitingConnection());
        }
        return "Database not connected";
    }
    
    /**
     * Starts each repository's table creation and attaches logging, but waits for none of them, so
     * the six creations can run at the same time and finish after connect has already returned
     * true.
     */
    private void initializeRepositories() {
        try {
            playerRepository.initializeTable().thenAccept(success -> {
                if (success) {
                    logger.database("Player repository initialized successfully");
                } else {
                    logger.error("Failed to initialize player repository");
                }
            }).exceptionally(throwable -> {
                logger.error("Error initializing player repository", throwable);
                return null;
            });
            
            historyRepository.initializeTable().thenAccept(success -> {
                if (success) {
                    logger.database("History repository initialized successfully");
                } else {
                    logger.error("Failed to initialize history repository");
                }
            }).exceptionally(throwable -> {
                logger.error("Error initializing history repository", throwable);
                return null;
            });
            
            notesRepository.initializeTable().thenAccept(success -> {
                if (success) {
                    logger.database("Notes repository initialized successfully");
                } else {
                    logger.error("Failed to initialize notes repository");
                }
            }).exceptionally(throwable -> {
                logger.error("Error initializing notes repository", throwable);
                return null;
            });
            
            altLimitRepository.initializeTable().thenAccept(success -> {
                if (success) {
                    logger.database("Alt limit repository initialized successfully");
                } else {
                    logger.error("Failed to initialize alt limit repository");
                }
            }).exceptionally(throwable -> {
                logger.error("Error initializing alt limit repository", throwable);
                return null;
            });
            
            requestLogRepository.initializeTable().thenAccept(success -> {
                if (success) {
                    logger.database("Request log repository initialized successfully");
                } else {
                    logger.error("Failed to initialize request log repository");
                }
            }).exceptionally(throwable -> {
                logger.error("Error initializing request log repository", throwable);
                return null;
            });
            
            warnRepository.initializeTable().thenAccept(success -> {
                if (success) {
                    logger.database("Warn repository initialized successfully");
                } else {
                    logger.error("Failed to initialize warn repository");
                }
            }).exceptionally(throwable -> {
                logger.error("Error initializing warn repository", throwable);
                return null;
            });
            
            // onEnable builds the TokenManager after the first connect and creates its table then;
            // on a reconnect (possibly to another type) the table is created here. It logs its own
            // outcome.
            if (plugin.getTokenManager() != null) {
                plugin.getTokenManager().initializeTable();
            }
        } catch (Exception e) {
            logger.error("Error during repository initialization", e);
        }
    }
    
    public PlayerRepository getPlayerRepository() {
        return playerRepository;
    }
    
    public HistoryRepository getHistoryRepository() {
        return historyRepository;
    }
    
    public NotesRepository getNotesRepository() {
        return notesRepository;
    }
    
    public AltLimitRepository getAltLimitRepository() {
        return altLimitRepository;
    }
    
    public RequestLogRepository getRequestLogRepository() {
        return requestLogRepository;
    }
    
    public WarnRepository getWarnRepository() {
        return warnRepository;
    }
}
