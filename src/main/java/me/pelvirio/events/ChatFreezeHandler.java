/*
 * Cancels chat messages while the chat freeze module is enabled and has chat frozen. Players with
 * the zenith.chatfreeze.bypass permission are exempt. A blocked player is told why with the
 * configured short or long message.
 */
package me.pelvirio.events;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.pelvirio.ZenithMod;
import me.pelvirio.modules.chatfreeze.ChatFreezeModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatFreezeHandler implements Listener {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Fetched once in the constructor, so the module must already exist when this handler is
     * built.
     */
    private final ChatFreezeModule chatFreezeModule;

    public ChatFreezeHandler(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.chatFreezeModule = plugin.getChatFreezeModule();
    }

    /**
     * HIGHEST runs after every lower priority, so a listener at those levels cannot undo this
     * cancel.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncChatEvent event) {
        if (!chatFreezeModule.isEnabled()) {
            return;
        }

        if (!chatFreezeModule.isChatFrozen()) {
            return;
        }

        Player player = event.getPlayer();
        
        // Check if player has bypass permission
        if (player.hasPermission("zenith.chatfreeze.bypass")) {
            logger.debug("Player " + player.getName() + " bypassed chat freeze");
            return;
        }

        event.setCancelled(true);

        // Send a message to the player that their chat is frozen
        String message;
        if (chatFreezeModule.getConfig().getUseShortMessage()) {
            message = chatFreezeModule.getConfig().getPlayerChatFrozenShortMessage();
        } else {
            message = chatFreezeModule.getConfig().getPlayerChatFrozenMessage();
        }
        Component messageComponent = LegacyComponentSerializer.legacySection()
                .deserialize(ColorUtils.colorize(message));
        
        // AsyncChatEvent normally fires off the main thread, so the reply is handed to the
        // scheduler to send on the main thread. A synchronous event sends it directly.
        if (event.isAsynchronous()) {
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(messageComponent));
        } else {
            player.sendMessage(messageComponent);
        }

        logger.debug("Blocked chat message from " + player.getName() + " - chat is frozen");
    }
}
