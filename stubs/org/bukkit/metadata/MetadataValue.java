// Stand-in (stubs/) for the Bukkit API of a Minecraft server.
package org.bukkit.metadata;

public interface MetadataValue {
    String asString();
}
