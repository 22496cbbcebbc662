// Part of the stand-in for the Paper server (not the real thing): a chest-like inventory holding item stacks.
package paperstandin;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import java.util.Arrays;

/**
 * Fixed-size array of stacks; item access is synchronized, and getContents returns a shallow copy,
 * so the stacks themselves stay shared.
 */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    private final Component titleComponent;

    public StandInInventory(InventoryHolder holder, int size, String title, Component titleComponent) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
        this.titleComponent = titleComponent;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(items, null);
    }

    public synchronized ItemStack[] getContents() {
        return items.clone();
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** The legacy (section-sign coded) title. */
    public String title() {
        return title;
    }

    public Component titleComponent() {
        return titleComponent;
    }
}
