// Bukkit API stand-in (stubs/).
package org.bukkit.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class Block {
    final Location location;
    final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private boolean chest;

    public Block(World world, int x, int y, int z) {
        this.location = new Location(world, x, y, z);
    }

    /** Host side: a chest is placed (true) or the block is gone (false). */
    public void setChest(boolean chest) {
        this.chest = chest;
    }

    /**
     * Drops all values of the key; Bukkit removes only this plugin's.
     */
    public void removeMetadata(String key, JavaPlugin plugin) {
        metadata.remove(key);
    }

    public BlockState getState() {
        return chest ? new Chest(this) : new BlockState(this);
    }
}
