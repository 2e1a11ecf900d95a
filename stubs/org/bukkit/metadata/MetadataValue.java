// Bukkit API stand-in (stubs/).
package org.bukkit.metadata;

public interface MetadataValue {
    String asString();
}
