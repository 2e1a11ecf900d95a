// Bukkit API stand-in (stubs/).
package org.bukkit.event;

public interface Listener {
}
