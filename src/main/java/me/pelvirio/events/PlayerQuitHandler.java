/*
 * Passes each quitting player to the vanish module when it is loaded and enabled, and logs any
 * exception so it does not escape the quit event.
 */
package me.pelvirio.events;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitHandler implements Listener {

    private final ZenithMod plugin;
    private final ZenithLogger logger;

    public PlayerQuitHandler(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }

    /**
     * MONITOR runs after every other priority level.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            if (plugin.getVanishModule() != null && plugin.getVanishModule().isEnabled()) {
                plugin.getVanishModule().handlePlayerQuit(event.getPlayer());
            }
        } catch (Exception e) {
            logger.error("Error in PlayerQuitHandler", e);
        }
    }
}
