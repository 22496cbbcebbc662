// Part of the stand-in for the Paper server (not the real thing): an open inventory window (top = the opened inventory).
package paperstandin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public record StandInInventoryView(HumanEntity player, Inventory top, Inventory bottom, String title) implements InventoryView {
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }
}
