// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    void clear();
}
