/*
 * Holds frozen players in place by cancelling each move event while the freeze manager reports
 * them frozen. It sends the configured frozen message once per freeze instead of on every movement
 * event. The notified set links consecutive events: the first blocked move adds the player's id,
 * and the first move seen after they are no longer frozen removes it, so a later freeze notifies
 * again.
 */
package me.pelvirio.events;

import me.pelvirio.ZenithMod;
import me.pelvirio.managers.PlayerFreezeManager;
import me.pelvirio.modules.freeze.FreezeModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class PlayerMoveHandler implements Listener {

    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final PlayerFreezeManager freezeManager;
    private final FreezeModule freezeModule;
    /**
     * Ids of frozen players already told; a plain HashSet, read and changed only in the move
     * handler.
     */
    private final Set<UUID> notifiedPlayers = new HashSet<>();

    public PlayerMoveHandler(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.freezeManager = plugin.getFreezeManager();
        this.freezeModule = plugin.getFreezeModule();
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        
        Player player = event.getPlayer();
        
        // Move events also fire for head rotation, so the message is sent only once while the
        // player stays frozen.
        if (freezeManager.isFrozen(player)) {
            event.setCancelled(true);
            // add returns false when the id is already present, which suppresses the repeat
            // message.
            if (!notifiedPlayers.add(player.getUniqueId())) {
                return;
            }

            String message = freezeModule.getConfig().getPlayerFrozenMoveMessage();
            
            player.sendMessage(ColorUtils.colorize(message));
            logger.debug("Frozen player " + player.getName() + " attempted to move");
        } else {
            notifiedPlayers.remove(player.getUniqueId());
        }
    }
}
