// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);

    OfflinePlayer getOwningPlayer();
}
