/*
 * Process-wide logger that sends each message to the server console with ANSI colors and appends a
 * plain, timestamped line to logs/latest.log in the plugin data folder. initialize must run once
 * before getInstance. The constructor reads per-level console and file switches from the config,
 * creates the log directory and renames a latest.log last modified on an earlier day to a dated
 * file. File writes run on one daemon thread in the order they were queued, while console output
 * goes out on the calling thread. reloadSettings rereads the switches and shutdown stops the file
 * thread.
 */
package me.pelvirio.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import me.pelvirio.ZenithMod;

import org.bukkit.Bukkit;

public class ZenithLogger {
    
    /**
     * Set once by initialize; getInstance throws until then, and initialize throws if called
     * again.
     */
    private static ZenithLogger instance;
    
    private final ZenithMod plugin;
    private final File logDirectory;
    private final File latestLogFile;
    /**
     * A single thread means file lines are written in queue order and never interleave within
     * latest.log.
     */
    private final ExecutorService executor;
    private final DateTimeFormatter timeFormatter;
    private final DateTimeFormatter dateFormatter;
    private final DateTimeFormatter dateTimeFormatter;
    
    private boolean debugConsoleEnabled;
    private boolean debugFileEnabled;
    
    /**
     * Indexed by LogLevel.ordinal() and sized to the enum, so a level with no line in
     * initializeLogLevelSettings keeps false in both arrays and is never printed or written.
     */
    private boolean[] consoleEnabled;
    private boolean[] fileEnabled;
    
    /**
     * Uses the &#RRGGBB color form, which createCleanFileMessage strips for the file and
     * ColorUtils converts to ANSI for the console.
     */
    private static final String PLUGIN_PREFIX = "&#00FFAA[Zenith-Mod]";
    
    /**
     * Each level carries its colored tag, and its ordinal picks which console and file switches
     * apply.
     */
    public enum LogLevel {
        DEBUG("&#00FF00[DEBUG]", "&#00FF00"),
        INFO("&#00AAFF[INFO]", "&#00AAFF"),
        WARNING("&#FFAA00[WARNING]", "&#FFAA00"),
        ERROR("&#FF0000[ERROR]", "&#FF0000"),
        CRITICAL("&#FF0088[CRITICAL]", "&#FF0088"),
        DATABASE("&#8800FF[DATABASE]", "&#8800FF"),
        COMMAND("&#00FFFF[COMMAND]", "&#00FFFF"),
        CONFIG("&#FF8800[CONFIG]", "&#FF8800"),
        RELOAD("&#00FF88[RELOAD]", "&#00FF88");
        
        private final String prefix;
        private final String color;
        
        LogLevel(String prefix, String color) {
            this.prefix = prefix;
            this.color = color;
        }
        
        public String getPrefix() {
            return prefix;
        }
        
        public String getColor() {
            return color;
        }
    }
    

    
    private ZenithLogger(ZenithMod plugin) {
        this.plugin = plugin;
        this.logDirectory = new File(plugin.getDataFolder(), "logs");
        this.latestLogFile = new File(logDirectory, "latest.log");
        // A daemon thread does not keep the JVM running when the server stops.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "ZenithLogger-Thread");
            thread.setDaemon(true);
            return thread;
        });
        this.timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        this.dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        this.dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        this.debugConsoleEnabled = true;
        this.debugFileEnabled = true;
        
        // Must run before rotateLogFileIfNeeded, because a successful rotation calls info(), which
        // reads the switch arrays.
        initializeLogLevelSettings();
        
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }
        
        rotateLogFileIfNeeded();
    }
    
    /**
     * Reads logging.console.<level> and logging.file.<level>; every default is true except console
     * output for CONFIG.
     */
    private void initializeLogLevelSettings() {
        consoleEnabled = new boolean[LogLevel.values().length];
        fileEnabled = new boolean[LogLevel.values().length];
        
        consoleEnabled[LogLevel.DEBUG.ordinal()] = plugin.getConfig().getBoolean("logging.console.debug", true);
        consoleEnabled[LogLevel.INFO.ordinal()] = plugin.getConfig().getBoolean("logging.console.info", true);
        consoleEnabled[LogLevel.WARNING.ordinal()] = plugin.getConfig().getBoolean("logging.console.warning", true);
        consoleEnabled[LogLevel.ERROR.ordinal()] = plugin.getConfig().getBoolean("logging.console.error", true);
        consoleEnabled[LogLevel.CRITICAL.ordinal()] = plugin.getConfig().getBoolean("logging.console.critical", true);
        consoleEnabled[LogLevel.DATABASE.ordinal()] = plugin.getConfig().getBoolean("logging.console.database", true);
        consoleEnabled[LogLevel.COMMAND.ordinal()] = plugin.getConfig().getBoolean("logging.console.command", true);
        consoleEnabled[LogLevel.CONFIG.ordinal()] = plugin.getConfig().getBoolean("logging.console.config", false);
        consoleEnabled[LogLevel.RELOAD.ordinal()] = plugin.getConfig().getBoolean("logging.console.reload", true);
        
        fileEnabled[LogLevel.DEBUG.ordinal()] = plugin.getConfig().getBoolean("logging.file.debug", true);
        fileEnabled[LogLevel.INFO.ordinal()] = plugin.getConfig().getBoolean("logging.file.info", true);
        fileEnabled[LogLevel.WARNING.ordinal()] = plugin.getConfig().getBoolean("logging.file.warning", true);
        fileEnabled[LogLevel.ERROR.ordinal()] = plugin.getConfig().getBoolean("logging.file.error", true);
        fileEnabled[LogLevel.CRITICAL.ordinal()] = plugin.getConfig().getBoolean("logging.file.critical", true);
        fileEnabled[LogLevel.DATABASE.ordinal()] = plugin.getConfig().getBoolean("logging.file.database", true);
        fileEnabled[LogLevel.COMMAND.ordinal()] = plugin.getConfig().getBoolean("logging.file.command", true);
        fileEnabled[LogLevel.CONFIG.ordinal()] = plugin.getConfig().getBoolean("logging.file.config", true);
        fileEnabled[LogLevel.RELOAD.ordinal()] = plugin.getConfig().getBoolean("logging.file.reload", true);
    }
    

    public static ZenithLogger getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ZenithLogger not initialized! Call initialize() first.");
        }
        return instance;
    }
    
    public void reloadSettings() {
        initializeLogLevelSettings();
    }
    
    
    /**
     * Builds the single instance; a second call throws instead of replacing it.
     */
    public static void initialize(ZenithMod plugin) {
        if (instance != null) {
            throw new IllegalStateException("ZenithLogger already initialized!");
        }
        instance = new ZenithLogger(plugin);
    }
    
    /**
     * Lets already queued writes finish but does not wait for them; after this, any log call with
     * file output enabled has its task rejected by the executor with RejectedExecutionException.
     */
    public void shutdown() {
        executor.shutdown();
    }

    public void log(LogLevel level, String message) {
        log(level, message, null);
    }
    
    /**
     * The file line is built before queuing, so its timestamp is the time of the call, not of the
     * write; a failure in the file task is reported through the plugin's standard logger instead.
     */
    public void log(LogLevel level, String message, Throwable throwable) {
        String cleanMessage = createCleanFileMessage(level, message);
        
        if (fileEnabled[level.ordinal()]) {
            CompletableFuture.runAsync(() -> {
                try {
                    writeToFile(cleanMessage, throwable);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to write to log file", e);
                }
            }, executor);
        }
        
        if (consoleEnabled[level.ordinal()]) {
            String consoleMessage = createConsoleMessage(level, message);
            Bukkit.getConsoleSender().sendMessage(consoleMessage);
        }
    }
    /**
     * isDebugEnabled always returns true, so debug output is governed only by the DEBUG entries of
     * the console and file switch arrays.
     */
    public void debug(String message) {
        if (isDebugEnabled()) {
            debugLog(LogLevel.DEBUG, message, null);
        }
    }
    
    public void debug(String message, Throwable throwable) {
        if (isDebugEnabled()) {
            debugLog(LogLevel.DEBUG, message, throwable);
        }
    }
    
    private void debugLog(LogLevel level, String message, Throwable throwable) {
        String cleanMessage = createCleanFileMessage(level, message);
        
        if (fileEnabled[level.ordinal()]) {
            CompletableFuture.runAsync(() -> {
                try {
                    writeToFile(cleanMessage, throwable);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to write debug message to file", e);
                }
            }, executor);
        }
        
        if (consoleEnabled[level.ordinal()]) {
            String consoleMessage = createConsoleMessage(level, message);
            Bukkit.getConsoleSender().sendMessage(consoleMessage);
        }
    }
    
    private String createConsoleMessage(LogLevel level, String message) {
        StringBuilder consoleMessage = new StringBuilder();
        
        consoleMessage.append(ColorUtils.toAnsi(PLUGIN_PREFIX)).append(" ");
        consoleMessage.append(ColorUtils.toAnsi(level.getPrefix())).append(" ");
        consoleMessage.append(ColorUtils.toAnsi(message));
        consoleMessage.append(ColorUtils.resetAnsi());
        
        return consoleMessage.toString();
    }
    
    /**
     * Produces lines of the form "[yyyy-MM-dd HH:mm:ss] [Zenith-Mod] [INFO] message". The regex
     * removes each &# code with six hex digits, so "&#00AAFF[INFO]" becomes "[INFO]", and the
     * message itself goes through ColorUtils.stripColors.
     */
    private String createCleanFileMessage(LogLevel level, String message) {
        String dateTime = LocalDateTime.now().format(dateTimeFormatter);
        String cleanMessage = ColorUtils.stripColors(message);
        String cleanLevelPrefix = level.getPrefix().replaceAll("&#[A-Fa-f0-9]{6}", "");
        return String.format("[%s] [Zenith-Mod] %s %s", dateTime, cleanLevelPrefix, cleanMessage);
    }
    
    /**
     * Removes ANSI SGR sequences: ESC, "[", any digits and semicolons, then "m".
     */
    private String stripAnsiCodes(String text) {
        return text.replaceAll("\u001B\\[[;\\d]*m", "");
    }
    
    
    public void info(String message) {
        log(LogLevel.INFO, message);
    }
    
    public void warning(String message) {
        log(LogLevel.WARNING, message);
    }
    
    public void error(String message) {
        log(LogLevel.ERROR, message);
    }
    
    public void error(String message, Throwable throwable) {
        log(LogLevel.ERROR, message, throwable);
    }
    
    public void critical(String message) {
        log(LogLevel.CRITICAL, message);
    }
    
    public void critical(String message, Throwable throwable) {
        log(LogLevel.CRITICAL, message, throwable);
    }
    
    public void database(String message) {
        log(LogLevel.DATABASE, message);
    }
    
    public void command(String message) {
        log(LogLevel.COMMAND, message);
    }
    
    public void config(String message) {
        log(LogLevel.CONFIG, message);
    }
    
    public void reload(String message) {
        log(LogLevel.RELOAD, message);
    }
    
    /**
     * Opens the file in append mode for each message and closes it on return, so rotation can
     * rename it between writes. A throwable is recorded as its simple class name, its message and
     * its own stack frames, one per line.
     */
    private void writeToFile(String message, Throwable throwable) throws IOException {
        try (FileWriter writer = new FileWriter(latestLogFile, true)) {
            writer.write(message + System.lineSeparator());
            
            if (throwable != null) {
                writer.write("Exception: " + throwable.getClass().getSimpleName() + 
                           ": " + throwable.getMessage() + System.lineSeparator());
                for (StackTraceElement element : throwable.getStackTrace()) {
                    writer.write("  at " + element.toString() + System.lineSeparator());
                }
            }
        }
    }
    
    /**
     * Compares the last-modified day of latest.log, in the system time zone, with today; a file
     * from an earlier day is renamed to <that day>.log. If the rename fails, later lines keep
     * being appended to the old file. The info line after a successful rename starts a new
     * latest.log.
     */
    private void rotateLogFileIfNeeded() {
        if (latestLogFile.exists()) {
            LocalDate lastModified = LocalDate.from(
                Instant.ofEpochMilli(latestLogFile.lastModified())
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate()
            );
            
            LocalDate today = LocalDate.now();
            
            if (!lastModified.equals(today)) {
                String dateString = lastModified.format(dateFormatter);
                File oldLogFile = new File(logDirectory, dateString + ".log");
                
                if (latestLogFile.renameTo(oldLogFile)) {
                    info("Log file rotated: " + dateString + ".log");
                }
            }
        }
    }
    
    /**
     * Queued on the log thread, so the rename happens after every write queued before it and
     * before any queued after it.
     */
    public void rotateLogFile() {
        CompletableFuture.runAsync(this::rotateLogFileIfNeeded, executor);
    }
    
    public File getLogDirectory() {
        return logDirectory;
    }
    
    public File getLatestLogFile() {
        return latestLogFile;
    }
    
    private boolean isDebugEnabled() {
        return true;
    }
    
    /**
     * Stores the two flags that the getters below return, then logs the change through debug().
     */
    public void updateDebugSettings(boolean consoleEnabled, boolean fileEnabled) {
        this.debugConsoleEnabled = consoleEnabled;
        this.debugFileEnabled = fileEnabled;
        debug("Debug settings updated - Console: " + consoleEnabled + ", File: " + fileEnabled);
    }
    
    public boolean isDebugConsoleEnabled() {
        return debugConsoleEnabled;
    }
    
    public boolean isDebugFileEnabled() {
        return debugFileEnabled;
    }
}
