// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    /** The title as a legacy (section-sign coded) string. */
    String getTitle();

    Inventory getTopInventory();

    HumanEntity getPlayer();
}
