// Bukkit API stand-in (stubs/).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
