// Part of the stand-in for the Paper server (not the real thing): @EventHandler discovery and event dispatch by priority.
package paperstandin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority,
                           boolean ignoreCancelled) {
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException for a disabled plug-in, where Bukkit throws
        // IllegalPluginAccessException with the same message.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        // as Bukkit: the public methods (inherited too) and every method the class itself declares
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                server.log(Level.SEVERE, server.pluginName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass(), null);
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, params[0], annotation.priority(), annotation.ignoreCancelled()));
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            server.log(Level.INFO, "[" + server.pluginName() + "] Disabling " + server.pluginName() + " v" + server.pluginVersion(), null);
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable t) {
                server.log(Level.SEVERE, "Error occurred (in the plugin loader) while disabling " + server.pluginName(), t);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        server.getMessenger().unregisterAll(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }

    @Override
    public void callEvent(Event event) {
        String name = event.getClass().getSimpleName();
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(name + " cannot be triggered asynchronously from primary server thread.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(name + " cannot be triggered asynchronously from another thread.");
        }
        // A handler gets every event that is an instance of its parameter type, so one declared
        // for a supertype also receives its subtypes; Bukkit instead files it under the
        // HandlerList its event class resolves to, so a subtype with its own HandlerList never
        // reaches it, and it refuses event classes that have no HandlerList.
        List<Handler> matching = handlers.stream().filter(h -> h.type.isInstance(event))
                .sorted(Comparator.comparing(Handler::priority)).toList();
        for (Handler h : matching) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.log(Level.SEVERE, "Could not pass event " + name + " to " + server.pluginName() + " v" + server.pluginVersion(), e.getCause());
            } catch (IllegalAccessException e) {
                server.log(Level.SEVERE, "Could not pass event " + name + " to " + server.pluginName(), e);
            }
        }
    }

    /** How many handler methods are registered for this event type (or its subtypes' handlers that accept it). */
    public int handlerCount(Class<? extends Event> type) {
        return (int) handlers.stream().filter(h -> h.type.isAssignableFrom(type)).count();
    }
}
