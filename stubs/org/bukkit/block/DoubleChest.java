// Bukkit API stand-in (stubs/).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final Chest left;

    DoubleChest(Chest left) {
        this.left = left;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    @Override
    public Inventory getInventory() {
        return new Inventory(this);
    }
}
