// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public final class AsyncChatEvent extends AbstractChatEvent {
    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(async, player, viewers, message);
    }
}
