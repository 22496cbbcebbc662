// Part of the stand-in for the Paper server (not the real thing): the server, its main thread, and what a test drives.
package paperstandin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import io.papermc.paper.ban.BanListType;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.StandInItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

public final class StandInServer implements Server {
    private static final Pattern CODES = Pattern.compile("(?i)§[0-9A-FK-ORX]");
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private static final long WAIT_SECONDS = 120;

    private final File runDir;
    private final List<String> lines = new ArrayList<>();
    private final ScheduledThreadPoolExecutor main;
    private volatile Thread mainThread;
    private final ExecutorService async;
    private final AtomicInteger threadIds = new AtomicInteger();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInCommandMap commandMap = new StandInCommandMap();
    private final StandInMessenger messenger = new StandInMessenger();
    private final StandInConsole console = new StandInConsole(this);
    private final StandInWorld world = new StandInWorld("world");
    private final StandInBanList banList;
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Set<StandInPlayer> leaving = ConcurrentHashMap.newKeySet();
    private final Map<UUID, StandInOfflinePlayer> known = new ConcurrentHashMap<>();
    private final Map<String, String> refusals = new ConcurrentHashMap<>();
    private final Map<UUID, Kept> kept = new ConcurrentHashMap<>();
    private final LicenseServerStandIn licence = new LicenseServerStandIn();
    private final VersionListStandIn versions = new VersionListStandIn();
    private volatile StandInPermissions permissions = new StandInPermissions(null);
    private volatile StandInPluginMeta meta;
    private volatile JavaPlugin plugin;
    private volatile URLClassLoader loader;
    private volatile boolean stopped;

    private StandInServer(File runDir) {
        this.runDir = runDir;
        new File(runDir, "plugins").mkdirs();
        main = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "Server thread");
            t.setDaemon(true);
            mainThread = t;
            return t;
        });
        main.setRemoveOnCancelPolicy(true);
        main.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        main.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        main.prestartCoreThread();
        async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Craft Scheduler Thread - " + threadIds.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        banList = new StandInBanList(new File(runDir, "banned-players.json"));
        loadUserCache();
    }

    // ---- start and stop

    /**
     * Starts the server with the plug-in in pluginSource (a jar, or a classes folder holding plugin.yml) and
     * runDir as the server folder (data folder = runDir/plugins/name). Returns once onEnable has run.
     */
    public static StandInServer start(File pluginSource, File runDir) {
        StandInServer server = new StandInServer(runDir);
        server.boot(pluginSource);
        return server;
    }

    private void boot(File source) {
        Bukkit.setServer(this);
        installLogging();
        log(Level.INFO, "Starting the stand-in Paper server " + getVersion() + " in " + runDir.getAbsolutePath(), null);
        try {
            licence.start();
            versions.start();
        } catch (IOException e) {
            log(Level.WARNING, "Could not start the licence/version-list stand-ins: " + e, null);
        }
        try {
            meta = new StandInPluginMeta(readPluginYml(source));
        } catch (Exception e) {
            log(Level.SEVERE, "Could not load plugin.yml from '" + source + "'", e);
            return;
        }
        permissions = new StandInPermissions(meta);
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        ClassLoader parentLoader = parent != null ? parent : StandInServer.class.getClassLoader();
        runOnMain(() -> {
            try {
                log(Level.INFO, "[" + pluginName() + "] Loading server plugin " + pluginName() + " v" + pluginVersion(), null);
                loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, parentLoader);
                JavaPlugin p = Class.forName(meta.getMainClass(), true, loader).asSubclass(JavaPlugin.class)
                        .getDeclaredConstructor().newInstance();
                p.init(this, meta, meta.getCommands(), new File(new File(runDir, "plugins"), meta.getName()), loader);
                plugin = p;
                p.onLoad();
            } catch (Throwable t) {
                log(Level.SEVERE, "Could not load '" + source + "' in folder 'plugins'", t);
                return;
            }
            log(Level.INFO, "[" + pluginName() + "] Enabling " + pluginName() + " v" + pluginVersion(), null);
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                log(Level.SEVERE, "Error occurred while enabling " + pluginName() + " v" + pluginVersion() + " (Is it up to date?)", t);
                pluginManager.disablePlugin(plugin);
            }
        });
        log(Level.INFO, "Done! For help, type \"help\"", null);
    }

    private static Map<String, Object> readPluginYml(File source) throws IOException {
        String text;
        if (source.isDirectory()) {
            text = Files.readString(new File(source, "plugin.yml").toPath(), StandardCharsets.UTF_8);
        } else {
            try (JarFile jar = new JarFile(source)) {
                if (jar.getJarEntry("plugin.yml") == null) {
                    throw new FileNotFoundException("Jar does not contain plugin.yml");
                }
                try (InputStream in = jar.getInputStream(jar.getJarEntry("plugin.yml"))) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        if (!(new Yaml(new SafeConstructor(new LoaderOptions())).load(text) instanceof Map<?, ?> root)) {
            throw new IOException("plugin.yml is not a map");
        }
        Map<String, Object> yml = new LinkedHashMap<>();
        root.forEach((k, v) -> yml.put(String.valueOf(k), v));
        return yml;
    }

    /** Disables the plug-in, disconnects everyone, stops the threads and the stand-in web services. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        log(Level.INFO, "Stopping server", null);
        try {
            runOnMain(() -> {
                if (plugin != null) {
                    pluginManager.disablePlugin(plugin);
                }
                for (StandInPlayer p : online) {
                    p.kick(Component.text("Server closed"));
                }
            });
        } catch (RuntimeException e) {
            log(Level.SEVERE, "Error while stopping", e);
        }
        main.shutdown();
        async.shutdown();
        try {
            if (!isPrimaryThread()) {
                main.awaitTermination(10, TimeUnit.SECONDS);
            }
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
        licence.stop();
        versions.stop();
        try {
            if (loader != null) {
                loader.close();
            }
        } catch (IOException ignored) {
            // nothing left to release
        }
        saveUserCache();
        log(Level.INFO, "Server stopped", null);
    }

    public boolean isStopped() {
        return stopped;
    }

    // ---- output

    void out(String line) {
        synchronized (lines) {
            lines.add(line);
            System.out.println(line);
        }
    }

    void log(Level level, String message, Throwable thrown) {
        String tag = level.intValue() >= Level.SEVERE.intValue() ? "ERROR " : level == Level.WARNING ? "WARN " : level + " ";
        synchronized (lines) { // keep a stack trace together
            out(tag + message);
            if (thrown != null) {
                StringWriter trace = new StringWriter();
                thrown.printStackTrace(new PrintWriter(trace));
                for (String line : trace.toString().split("\\R")) {
                    out(line);
                }
            }
        }
    }

    /** java.util.logging (the plug-in's getLogger()) prints to this console as "LEVEL [logger] message". */
    private void installLogging() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        SimpleFormatter formatter = new SimpleFormatter();
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    String logger = record.getLoggerName();
                    String prefix = logger == null || logger.isEmpty() ? "" : "[" + logger + "] ";
                    log(record.getLevel(), prefix + strip(formatter.formatMessage(record)), record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Everything printed so far (console lines, player messages as "[Name] text", logs). */
    public List<String> consoleLines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public static String strip(String text) {
        return text == null ? "" : CODES.matcher(text).replaceAll("");
    }

    public static String plain(Component component) {
        return component == null ? "" : strip(PlainTextComponentSerializer.plainText().serialize(component));
    }

    // ---- threads

    /** Runs the task on the main thread (directly if already there) and waits for it. */
    public <T> T callOnMain(Callable<T> task) {
        if (isPrimaryThread()) {
            try {
                return task.call();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return await(main.submit(task));
    }

    public void runOnMain(Runnable task) {
        callOnMain(() -> {
            task.run();
            return null;
        });
    }

    /** Waits until the main thread has passed this many more ticks (tasks due by then have run). */
    public void waitTicks(int ticks) {
        if (isPrimaryThread()) {
            throw new IllegalStateException("waitTicks would block the main thread");
        }
        await(main.schedule(() -> null, Math.max(0, ticks) * StandInScheduler.TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    private <T> T onNewThread(String name, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        Thread thread = new Thread(future, name);
        thread.setDaemon(true);
        thread.start();
        return await(future);
    }

    private static <T> T await(Future<T> future) {
        try {
            return future.get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting", e);
        } catch (TimeoutException e) {
            throw new IllegalStateException("No answer within " + WAIT_SECONDS + " s (is the main thread blocked?)", e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(e.getCause());
        }
    }

    ScheduledExecutorService mainExecutor() {
        return main;
    }

    ExecutorService async() {
        return async;
    }

    // ---- players

    public static UUID uuidFor(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A player logs in from ip (null = 127.0.0.1): AsyncPlayerPreLoginEvent on a login thread, the vanilla ban
     * list, then PlayerJoinEvent on the main thread. Returns null if the login was refused (see refusal(name)).
     */
    public StandInPlayer join(String name, String ip) {
        StandInPlayer old = player(name);
        if (old != null) {
            runOnMain(() -> old.kick(Component.text("You logged in from another location")));
        }
        UUID id = uuidFor(name);
        InetAddress address;
        try {
            address = InetAddress.getByName(ip == null ? "127.0.0.1" : ip);
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad address " + ip, e);
        }
        AsyncPlayerPreLoginEvent pre = onNewThread("User Authenticator #" + threadIds.incrementAndGet(), () -> {
            AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address, id);
            pluginManager.callEvent(event);
            return event;
        });
        String refusal = null;
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            refusal = plain(pre.getKickMessage());
        } else {
            // No PlayerLoginEvent is fired, so the ban result is final here; on Paper the ban
            // check goes through PlayerLoginEvent, where a plug-in can still allow the login or
            // change its message.
            StandInBanList.Entry ban = banList.getBanEntry(new StandInProfile(id, name));
            if (ban != null) {
                refusal = "You are banned from this server.\nReason: " + ban.reason() + (ban.expires() == null ? ""
                        : "\nYour ban will be removed on " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(ban.expires()));
            }
        }
        if (refusal != null) {
            refusals.put(name.toLowerCase(Locale.ROOT), refusal);
            out("[" + name + "] refused: " + refusal);
            return null;
        }
        refusals.remove(name.toLowerCase(Locale.ROOT));
        return callOnMain(() -> {
            StandInPlayer p = new StandInPlayer(this, id, name, address, known.containsKey(id), world);
            known.put(id, new StandInOfflinePlayer(this, id, name, true));
            saveUserCache();
            online.add(p);
            out(name + "[/" + address.getHostAddress() + ":50000] logged in");
            pluginManager.callEvent(new PlayerJoinEvent(p));
            if (p.isOnline()) {
                // The join line is fixed and printed whether or not a plug-in changed or cleared
                // the event's join message; Paper broadcasts joinMessage() instead, and nothing
                // when it is null.
                out(name + " joined the game");
            }
            return p;
        });
    }

    /** The refusal text of the last refused login of that name, or null. */
    public String refusal(String name) {
        return refusals.get(name.toLowerCase(Locale.ROOT));
    }

    /** The player leaves (PlayerQuitEvent on the main thread). */
    public void quit(String name) {
        StandInPlayer p = player(name);
        if (p != null) {
            runOnMain(() -> disconnect(p));
        }
    }

    void disconnect(StandInPlayer p) {
        if (!online.contains(p) || !leaving.add(p)) {
            return;
        }
        try {
            p.closeInventory();
            pluginManager.callEvent(new PlayerQuitEvent(p));
        } finally {
            online.remove(p);
            p.online = false;
            leaving.remove(p);
            // Likewise fixed: the PlayerQuitEvent's quit message is ignored, where Paper
            // broadcasts quitMessage() unless it is null.
            out(p.getName() + " left the game");
        }
    }

    /** The online player of exactly that name (any case), or null. */
    public StandInPlayer player(String name) {
        for (StandInPlayer p : online) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** What stays with a player for the server's life, online or not, and applies from the next join on. */
    static final class Kept {
        volatile boolean op;
        volatile String brand = "vanilla";
        final Map<String, Boolean> nodes = new ConcurrentHashMap<>();
    }

    Kept kept(UUID id) {
        return kept.computeIfAbsent(id, k -> new Kept());
    }

    /** The kept state of the online player of that name (any case), else of that name as typed. */
    private Kept keptFor(String name) {
        StandInPlayer p = player(name);
        return kept(p != null ? p.getUniqueId() : uuidFor(name));
    }

    private StandInPlayer need(String name) {
        StandInPlayer p = player(name);
        if (p == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return p;
    }

    /**
     * The player chats: AsyncChatEvent on a chat thread; unless cancelled "<name> text" is printed and sent to
     * every viewer left in the event. Returns false if cancelled.
     */
    public boolean chat(String name, String text) {
        StandInPlayer p = need(name);
        return onNewThread("Async Chat Thread - #" + threadIds.incrementAndGet(), () -> {
            Set<Audience> viewers = new LinkedHashSet<>(online);
            viewers.add(console);
            AsyncChatEvent event = new AsyncChatEvent(true, p, viewers, Component.text(text));
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
            // The line is built here and event.renderer() is never used, so a renderer a plug-in
            // sets changes nothing; Paper renders each viewer's line through it.
            Component line = Component.text("<" + name + "> ").append(event.message());
            out(plain(line));
            for (Audience viewer : event.viewers()) {
                if (viewer != console) {
                    viewer.sendMessage(line);
                }
            }
            return true;
        });
    }

    /**
     * The player types a command ("/" optional): PlayerCommandPreprocessEvent, then unless cancelled it is
     * dispatched as that player. Returns what dispatchCommand returned (false if cancelled).
     */
    public boolean command(String name, String line) {
        StandInPlayer p = need(name);
        String message = line.startsWith("/") ? line : "/" + line;
        return callOnMain(() -> {
            out(name + " issued server command: " + message);
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, message);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
            String typed = event.getMessage();
            return dispatchCommand(p, typed.startsWith("/") ? typed.substring(1) : typed);
        });
    }

    /** Tab completion of a command line as that sender (the completer runs on the main thread). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        Command command = commandMap.getCommand(parts[0]);
        if (command == null) {
            return List.of();
        }
        return callOnMain(() -> command.tabComplete(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length)));
    }

    /** The player walks one block (+x): PlayerMoveEvent; cancelled -> stays. Returns true if moved. */
    public boolean move(String name) {
        StandInPlayer p = need(name);
        return callOnMain(() -> {
            Location from = p.getLocation();
            Location to = new Location(from.getWorld(), from.getX() + 1, from.getY(), from.getZ());
            PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                out(name + " was held in place at " + from.getX() + ", " + from.getY() + ", " + from.getZ());
                return false;
            }
            // Moves to the local to, so a destination changed with event.setTo is ignored;
            // CraftBukkit sends the player to event.getTo() when a plug-in changed it.
            p.teleport(to);
            out(name + " moved to " + to.getX() + ", " + to.getY() + ", " + to.getZ());
            return true;
        });
    }

    /**
     * The player clicks raw slot `slot` of the open inventory: InventoryClickEvent; if not cancelled an item in
     * the top inventory is taken out of it. Returns true if not cancelled.
     */
    public boolean click(String name, int slot, boolean rightClick) {
        StandInPlayer p = need(name);
        return callOnMain(() -> {
            InventoryView view = p.getOpenInventory();
            if (view == null) {
                out(name + " has no inventory open");
                return false;
            }
            InventoryClickEvent event = new InventoryClickEvent(view, slot, rightClick);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                out(name + " clicked slot " + slot + " (cancelled)");
                return false;
            }
            Inventory top = view.getTopInventory();
            ItemStack item = slot >= 0 && slot < top.getSize() ? top.getItem(slot) : null;
            if (item != null && !item.getType().isAir() && p.getOpenInventory() == view) {
                // The item simply leaves the top inventory here, for a right click too; on a
                // server a left click puts the whole stack on the cursor and a right click half of
                // it.
                top.setItem(slot, null);
                out(name + " clicked slot " + slot + " and took " + item.getType());
            } else {
                out(name + " clicked slot " + slot);
            }
            return true;
        });
    }

    /** The open inventory of the player, as printed by the console's "inv" line. */
    public List<String> describeInventory(String name) {
        StandInPlayer p = need(name);
        InventoryView view = p.getOpenInventory();
        if (view == null) {
            return List.of(name + " has no inventory open");
        }
        Inventory top = view.getTopInventory();
        List<String> text = new ArrayList<>();
        text.add("Inventory \"" + strip(view.getTitle()) + "\" (" + top.getSize() + " slots)");
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            StringBuilder line = new StringBuilder("  " + i + ": " + item.getType());
            if (item.getItemMeta() instanceof StandInItemMeta meta) {
                if (meta.displayName() != null) {
                    line.append(" \"").append(plain(meta.displayName())).append('"');
                }
                if (meta.getOwningPlayer() != null) {
                    line.append(" (head of ").append(meta.getOwningPlayer().getName()).append(')');
                }
                if (meta.lore() != null) {
                    for (Component lore : meta.lore()) {
                        line.append(" | ").append(plain(lore));
                    }
                }
            }
            text.add(line.toString());
        }
        return text;
    }

    // ---- the console

    /**
     * Handles one console line as typed at stdin and returns what it printed meanwhile. A plain line (or any
     * line starting with "/") is a console command; else: join name [ip] | quit name | chat name text |
     * cmd name command | op name | deop name | perm name node | move name | click name slot [right] | inv name |
     * brand name brand | publish version | stop. op, deop, perm and brand take a player online or not, and last
     * across joins.
     */
    public String console(String line) {
        int from;
        synchronized (lines) {
            from = lines.size();
        }
        try {
            handle(line.trim());
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            out("Usage: join <name> [ip] | quit <name> | chat <name> <text> | cmd <name> <command> | op <name> | deop <name>"
                    + " | perm <name> <node> | move <name> | click <name> <slot> [right] | inv <name> | brand <name> <brand>"
                    + " | publish <version> | stop | <console command>");
        } catch (RuntimeException e) {
            log(Level.SEVERE, "Could not handle '" + line + "': " + e, e instanceof IllegalArgumentException ? null : e);
        }
        synchronized (lines) {
            return String.join("\n", lines.subList(from, lines.size()));
        }
    }

    private void handle(String line) {
        if (line.isEmpty()) {
            return;
        }
        String[] a = line.split(" +", 3);
        switch (line.startsWith("/") ? "/" : a[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(a[1], a.length > 2 ? a[2].trim() : null);
            case "quit" -> quit(a[1]);
            case "chat" -> chat(a[1], a[2]);
            case "cmd" -> command(a[1], a[2]);
            case "op" -> {
                // Operator status lives only in memory for this server's life; a real server
                // stores it in ops.json, so it survives a restart.
                keptFor(a[1]).op = true;
                out("Made " + a[1] + " a server operator");
            }
            case "deop" -> {
                keptFor(a[1]).op = false;
                out("Made " + a[1] + " no longer a server operator");
            }
            case "perm" -> {
                keptFor(a[1]).nodes.put(a[2].trim(), true);
                out("Granted " + a[2].trim() + " to " + a[1]);
            }
            case "move" -> move(a[1]);
            case "click" -> {
                String[] b = a[2].trim().split(" +");
                click(a[1], Integer.parseInt(b[0]), b.length > 1 && b[1].equalsIgnoreCase("right"));
            }
            case "inv" -> describeInventory(a[1]).forEach(this::out);
            case "brand" -> {
                keptFor(a[1]).brand = a[2].trim();
                out(a[1] + " now uses client brand " + a[2].trim());
            }
            case "publish" -> {
                VersionListStandIn.publish(a[1]);
                out("Version list now offers " + a[1] + " as the newest version");
            }
            case "stop" -> stop();
            default -> {
                String command = line.startsWith("/") ? line.substring(1) : line;
                callOnMain(() -> dispatchCommand(console, command));
            }
        }
    }

    // ---- Server

    @Override
    public StandInPlayer getPlayer(UUID id) {
        for (StandInPlayer p : online) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** As Bukkit: the exact name (any case), else the online name that starts with it and is shortest. */
    @Override
    public StandInPlayer getPlayer(String name) {
        StandInPlayer exact = player(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        StandInPlayer found = null;
        for (StandInPlayer p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && (found == null || p.getName().length() < found.getName().length())) {
                found = p;
            }
        }
        return found;
    }

    /** As Bukkit: the exact name, in any case, with no prefix match. */
    @Override
    public StandInPlayer getPlayerExact(String name) {
        return player(name);
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer p = player(name);
        if (p != null) {
            return p;
        }
        for (StandInOfflinePlayer o : known.values()) {
            if (o.getName().equalsIgnoreCase(name)) {
                return o;
            }
        }
        return new StandInOfflinePlayer(this, uuidFor(name), name, false);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer p = getPlayer(id);
        if (p != null) {
            return p;
        }
        StandInOfflinePlayer o = known.get(id);
        return o != null ? o : new StandInOfflinePlayer(this, id, null, false);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public StandInProfile createProfile(String name) {
        return new StandInProfile(null, name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <B extends BanList<E>, E> B getBanList(BanListType<B> type) {
        // Paper also hands out the IP ban list for BanListType.IP; here that request is refused.
        if (type != BanListType.PROFILE) {
            throw new IllegalArgumentException("Only the PROFILE ban list is kept by the stand-in");
        }
        return (B) banList;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        checkChestSize(size);
        return new StandInInventory(owner, size, LEGACY.serialize(title), title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        checkChestSize(size);
        return new StandInInventory(owner, size, title, LEGACY.deserialize(title));
    }

    private static void checkChestSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
    }

    /**
     * As Paper: called off the main thread it complains and runs on the main thread, waiting. Unknown label ->
     * "Unknown command" to the sender and false; found -> true (whatever the executor returned, as Bukkit's
     * command map); an exception is printed with its stack trace and gives false.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) {
            log(Level.SEVERE, "Command Dispatched Async: " + commandLine, null);
            log(Level.SEVERE, "Please notify author of plugin causing this execution to fix this bug!", new Throwable());
            return callOnMain(() -> dispatchCommand(sender, commandLine));
        }
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = commandMap.getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
            return true;
        } catch (Throwable t) {
            log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command.getName(), t);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    @Override
    public String getVersion() {
        return "1.21.4-standin (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20, with no server.properties read; Paper takes max-players from that file.
        return 20;
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public StandInMessenger getMessenger() {
        return messenger;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public int getPort() {
        // Fixed at 25565; Paper reports the server-port set in server.properties.
        return 25565;
    }

    /** Offline mode: players' ids come from their names (uuidFor). */
    @Override
    public boolean getOnlineMode() {
        // Always false here; Paper reads online-mode from server.properties, true by default, and
        // then takes players' ids from their Mojang accounts rather than from their names.
        return false;
    }

    // ---- for tests and the other stand-in classes

    /** The loaded plug-in (null if it could not be loaded). */
    public JavaPlugin plugin() {
        return plugin;
    }

    public StandInBanList banList() {
        return banList;
    }

    public File runDir() {
        return runDir;
    }

    StandInPermissions permissions() {
        return permissions;
    }

    String pluginName() {
        return meta == null ? "?" : meta.getName();
    }

    String pluginVersion() {
        return meta == null ? "?" : meta.getVersion();
    }

    private record CachedUser(String name, String uuid) {
    }

    private void loadUserCache() {
        File file = new File(runDir, "usercache.json");
        try {
            if (file.isFile()) {
                List<CachedUser> users = new Gson().fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8),
                        new TypeToken<List<CachedUser>>() { }.getType());
                for (CachedUser u : users == null ? List.<CachedUser>of() : users) {
                    known.put(UUID.fromString(u.uuid()), new StandInOfflinePlayer(this, UUID.fromString(u.uuid()), u.name(), true));
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not read " + file + ": " + e);
        }
    }

    private void saveUserCache() {
        List<CachedUser> users = known.values().stream().map(o -> new CachedUser(o.getName(), o.getUniqueId().toString())).toList();
        try {
            Files.writeString(new File(runDir, "usercache.json").toPath(), new Gson().toJson(users), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Could not save usercache.json: " + e);
        }
    }
}
