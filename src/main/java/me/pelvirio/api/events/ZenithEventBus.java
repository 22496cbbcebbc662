package me.pelvirio.api.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

/**
 * Event bus for Zenith events.
 * Provides a simple publish-subscribe mechanism for event handling.
 * 
 * <p>This is a singleton that manages all event subscriptions and publications.
 * Events are automatically dispatched to the primary thread using BukkitRunnable.</p>
 * 
 * @see ZenithEvent
 */
public class ZenithEventBus {
    
    /**
     * Created lazily in getInstance(), which is synchronized so only one instance is ever built.
     */
    private static ZenithEventBus instance;
    
    @NotNull
    private final ZenithLogger logger;
    /**
     * The map is concurrent. Each per-type list is a plain ArrayList created on the first
     * subscription for that type.
     */
    @NotNull
    private final Map<Class<? extends ZenithEvent>, List<Consumer<? extends ZenithEvent>>> handlers;
    
    private ZenithEventBus() {
        this.logger = ZenithLogger.getInstance();
        this.handlers = new ConcurrentHashMap<>();
    }
    
    /**
     * Gets the singleton instance of the event bus.
     * 
     * @return The event bus instance
     */
    @NotNull
    public static synchronized ZenithEventBus getInstance() {
        if (instance == null) {
            instance = new ZenithEventBus();
        }
        return instance;
    }
    
    /**
     * Subscribes a handler to an event type.
     * 
     * @param eventClass The event class to subscribe to
     * @param handler The handler function
     * @param <T> The event type
     */
    public <T extends ZenithEvent> void subscribe(@NotNull Class<T> eventClass, 
                                                  @NotNull Consumer<T> handler) {
        // Handlers run in subscription order. Subscribing the same handler twice makes it run
        // twice.
        handlers.computeIfAbsent(eventClass, k -> new ArrayList<>()).add(handler);
        logger.debug("Subscribed handler for " + eventClass.getSimpleName());
    }
    
    /**
     * Unsubscribes a handler from an event type.
     * 
     * @param eventClass The event class
     * @param handler The handler to remove
     * @param <T> The event type
     */
    public <T extends ZenithEvent> void unsubscribe(@NotNull Class<T> eventClass, 
                                                    @NotNull Consumer<T> handler) {
        List<Consumer<? extends ZenithEvent>> eventHandlers = handlers.get(eventClass);
        if (eventHandlers != null) {
            // Matches by equals, which for lambdas is identity, so pass the same instance that was
            // subscribed. Only one copy is removed per call.
            eventHandlers.remove(handler);
            // Empty lists are dropped so publish() finds null and returns early.
            if (eventHandlers.isEmpty()) {
                handlers.remove(eventClass);
            }
            logger.debug("Unsubscribed handler for " + eventClass.getSimpleName());
        }
    }
    
    /**
     * Publishes an event to all subscribed handlers.
     * Events are automatically dispatched to the primary thread for Bukkit API compatibility.
     * 
     * @param event The event to publish
     * @param <T> The event type
     */
    @SuppressWarnings("unchecked")
    public <T extends ZenithEvent> void publish(@NotNull T event) {
        // Lookup uses the exact runtime class. Handlers subscribed to a superclass such as
        // ZenithEvent are not called for subclasses.
        Class<? extends ZenithEvent> eventClass = (Class<? extends ZenithEvent>) event.getClass();
        List<Consumer<? extends ZenithEvent>> eventHandlers = handlers.get(eventClass);
        
        if (eventHandlers == null || eventHandlers.isEmpty()) {
            return;
        }
        
        // Dispatch to primary thread for Bukkit API compatibility
        if (!Bukkit.isPrimaryThread()) {
            ZenithMod plugin = ZenithMod.getInstance();
            if (plugin != null) {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        publishInternal(event, eventHandlers);
                    }
                }.runTask(plugin);
            } else {
                // Fallback: call directly if plugin instance is not available
                publishInternal(event, eventHandlers);
            }
        } else {
            publishInternal(event, eventHandlers);
        }
    }
    
    /**
     * Internal method to publish event to handlers.
     * 
     * @param event The event to publish
     * @param eventHandlers The list of handlers
     * @param <T> The event type
     */
    @SuppressWarnings("unchecked")
    private <T extends ZenithEvent> void publishInternal(@NotNull T event, 
                                                          @NotNull List<Consumer<? extends ZenithEvent>> eventHandlers) {
        // Each handler is isolated. An Exception is logged and the remaining handlers still run,
        // while an Error propagates.
        for (Consumer<? extends ZenithEvent> handler : new ArrayList<>(eventHandlers)) {
            try {
                ((Consumer<T>) handler).accept(event);
            } catch (Exception e) {
                logger.error("Error handling " + event.getClass().getSimpleName() + " event", e);
            }
        }
    }
    
    /**
     * Clears all event handlers.
     */
    public void clear() {
        // Removes every subscriber's handlers for every event type.
        handlers.clear();
        logger.debug("Cleared all event handlers");
    }
    
    /**
     * Gets the number of handlers for a specific event type.
     * 
     * @param eventClass The event class
     * @param <T> The event type
     * @return The number of handlers
     */
    public <T extends ZenithEvent> int getHandlerCount(@NotNull Class<T> eventClass) {
        List<Consumer<? extends ZenithEvent>> eventHandlers = handlers.get(eventClass);
        // Zero for types that never had a subscriber or whose last handler was unsubscribed.
        return eventHandlers != null ? eventHandlers.size() : 0;
    }
}
