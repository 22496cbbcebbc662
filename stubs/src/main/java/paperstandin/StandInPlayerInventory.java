// Part of the stand-in for the Paper server (not the real thing): a player's inventory, slots laid out as Bukkit's.
package paperstandin;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots 0-35 storage (0-8 hotbar), 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off-hand. */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public StandInPlayerInventory(InventoryHolder holder) {
        super(holder, 41, "Crafting", Component.text("Crafting"));
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(39, helmet);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setItem(38, chestplate);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setItem(37, leggings);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setItem(36, boots);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    public ItemStack getHelmet() {
        return getItem(39);
    }

    public ItemStack getChestplate() {
        return getItem(38);
    }

    public ItemStack getLeggings() {
        return getItem(37);
    }

    public ItemStack getBoots() {
        return getItem(36);
    }

    public ItemStack getItemInOffHand() {
        return getItem(40);
    }
}
