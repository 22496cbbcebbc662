// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    void setHelmet(ItemStack helmet);

    void setChestplate(ItemStack chestplate);

    void setLeggings(ItemStack leggings);

    void setBoots(ItemStack boots);

    void setItemInOffHand(ItemStack item);
}
