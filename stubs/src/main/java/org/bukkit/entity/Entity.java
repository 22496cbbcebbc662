// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;

public interface Entity extends Metadatable, CommandSender {
    void setFireTicks(int ticks);

    boolean teleport(Location location);

    Location getLocation();

    void setInvulnerable(boolean flag);

    World getWorld();
}
