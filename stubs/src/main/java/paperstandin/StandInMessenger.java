// Part of the stand-in for the Paper server (not the real thing): keeps the outgoing plugin channels.
package paperstandin;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInMessenger implements Messenger {
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Reserved channels such as minecraft:register pass this check here, whereas Bukkit's
        // messenger throws ReservedChannelException for them.
        if (plugin == null || channel == null || !channel.equals("BungeeCord") && !channel.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || channel.length() > 64) {
            throw new IllegalArgumentException("Invalid channel name " + channel);
        }
        outgoing.computeIfAbsent(plugin, p -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    void unregisterAll(Plugin plugin) {
        outgoing.remove(plugin);
    }
}
