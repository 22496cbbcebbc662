// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
    void setFoodLevel(int value);

    int getFoodLevel();

    void setSaturation(float value);

    PlayerInventory getInventory();

    void setGameMode(GameMode mode);

    GameMode getGameMode();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
