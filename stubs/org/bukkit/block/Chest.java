// Bukkit API stand-in (stubs/).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest extends BlockState implements InventoryHolder {
    Chest(Block block) {
        super(block);
    }

    /** Beside another chest on x, this is half of a double chest, whose left side is at the lower x. */
    @Override
    public Inventory getInventory() {
        Location at = getLocation();
        // Neighbours on z never pair here, unlike Minecraft.
        for (int side = -1; side <= 1; side += 2) {
            if (at.getWorld().getBlockAt(at.getBlockX() + side, at.getBlockY(), at.getBlockZ()).getState() instanceof Chest other) {
                return new Inventory(new DoubleChest(side < 0 ? other : this));
            }
        }
        return new Inventory(this);
    }
}
