// Bukkit API stand-in (stubs/).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest extends BlockState implements InventoryHolder {
    Chest(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() {
        return new Inventory(this);
    }
}
