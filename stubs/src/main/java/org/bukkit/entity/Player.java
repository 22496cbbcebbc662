// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface Player extends HumanEntity, OfflinePlayer, PluginMessageRecipient {
    void updateInventory();

    void kick(Component message);

    void setAllowFlight(boolean flight);

    boolean getAllowFlight();

    void setFlying(boolean value);

    boolean isFlying();

    void setFlySpeed(float value);

    String getClientBrandName();

    int getPing();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    void playerListName(Component name);

    InetSocketAddress getAddress();
}
