// Bukkit API stand-in (stubs/).
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    /** Host side: every message this player was told. */
    public final List<String> messages = new ArrayList<>();
    private final String name;
    private final PrintStream out;
    private Location location;

    public Player(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Only moves the player; Bukkit also fires PlayerTeleportEvent.
     */
    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        out.println("[" + name + "] " + ChatColor.stripColor(message));
    }
}
