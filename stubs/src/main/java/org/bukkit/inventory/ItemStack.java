// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StandInItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /**
     * Returns the stored meta, not Paper's copy, so edits apply without setItemMeta.
     */
    public ItemMeta getItemMeta() {
        if (meta == null) {
            meta = new StandInItemMeta();
        }
        return meta;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta;
        return true;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + (meta == null ? "" : ", " + meta) + "}";
    }
}
