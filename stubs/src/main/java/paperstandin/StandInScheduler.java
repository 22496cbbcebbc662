// Part of the stand-in for the Paper server (not the real thing): the scheduler, on the real main thread and a real async pool.
package paperstandin;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public final class StandInScheduler implements BukkitScheduler {
    /** One tick, as on a server running at 20 ticks per second. */
    public static final long TICK_MILLIS = 50;

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Set<Task> pending = ConcurrentHashMap.newKeySet();

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    public final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final boolean sync;
        private volatile boolean cancelled;
        private volatile Future<?> future;

        private Task(Plugin owner, boolean sync) {
            this.owner = owner;
            this.sync = sync;
        }

        @Override
        public void cancel() {
            cancelled = true;
            pending.remove(this);
            Future<?> f = future;
            if (f != null) {
                f.cancel(false);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        public Plugin getOwner() {
            return owner;
        }

        public boolean isSync() {
            return sync;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period becomes 1 here and repeats every tick, while CraftBukkit turns any
        // negative period into no repeat and raises only a period of 0 to 1.
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period, boolean sync) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // CraftBukkit throws IllegalPluginAccessException here, not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, sync);
        Runnable run = () -> {
            if (task.cancelled) {
                return;
            }
            try {
                body.run();
            } catch (Throwable t) {
                server.log(Level.WARNING, "Task #" + task.id + " for " + server.pluginName() + " generated an exception", t);
            } finally {
                if (period <= 0) {
                    pending.remove(task);
                }
            }
        };
        pending.add(task);
        long first = Math.max(1, delay) * TICK_MILLIS; // a delay of 0 ticks still means the next tick
        if (!sync) {
            // Starts at once on the pool, while CraftBukkit hands an async task to its pool on the
            // next tick.
            task.future = server.async().submit(run);
        } else if (period > 0) {
            task.future = server.mainExecutor().scheduleAtFixedRate(run, first, period * TICK_MILLIS, TimeUnit.MILLISECONDS);
        } else {
            task.future = server.mainExecutor().schedule(run, first, TimeUnit.MILLISECONDS);
        }
        if (task.cancelled) {
            task.future.cancel(false);
        }
        return task;
    }

    /** Cancels every task the plug-in still has queued or repeating (done when it is disabled). */
    public void cancelTasks(Plugin plugin) {
        for (Task task : pending) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    public int pendingTasks() {
        return pending.size();
    }
}
