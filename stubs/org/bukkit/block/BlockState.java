// Bukkit API stand-in (stubs/).
package org.bukkit.block;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.metadata.MetadataValue;

public class BlockState {
    final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    public Location getLocation() {
        return block.location;
    }

    public List<MetadataValue> getMetadata(String key) {
        return block.metadata.getOrDefault(key, List.of());
    }

    /**
     * Replaces the values of every plugin; Bukkit keeps one per plugin.
     */
    public void setMetadata(String key, MetadataValue value) {
        block.metadata.put(key, List.of(value));
    }
}
