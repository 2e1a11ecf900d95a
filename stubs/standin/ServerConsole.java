// Minecraft server console stand-in (stubs/): enables the plugin, then takes lines from stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;

public class ServerConsole {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(new File(args[0]), System.out);
        server.addWorld("world");
        server.enablePlugin();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                run(server, line.trim());
            } catch (RuntimeException e) {
                System.out.println("Cannot read \"" + line + "\": " + e.getMessage());
            }
        }
        server.disablePlugin();
    }

    /** Carries out one console line. */
    public static void run(Server server, String line) {
        String[] words = line.split("\\s+");
        if (line.startsWith("/") || words.length > 1 && words[1].startsWith("/")) {
            server.dispatchCommand(line.startsWith("/") ? server.console : player(server, words[0]), line.substring(line.indexOf('/') + 1));
            return;
        }
        switch (words[0]) {
            case "world" -> server.addWorld(words[1]);
            case "join" -> server.join(words[1], location(server, words, 2));
            case "chest", "remove" -> location(server, words, 1).getBlock().setChest(words[0].equals("chest"));
            case "open" -> server.getPluginManager().callEvent(new InventoryOpenEvent(player(server, words[1]),
                    ((Chest) location(server, words, 2).getBlock().getState()).getInventory()));
            case "break" -> {
                Block block = location(server, words, 2).getBlock();
                server.getPluginManager().callEvent(new BlockBreakEvent(block, player(server, words[1])));
                // The chest is removed even when a listener has cancelled the BlockBreakEvent,
                // unlike a Bukkit server, which leaves the block in place after a cancelled break.
                block.setChest(false);
            }
            case "tick" -> server.getScheduler().tick(Long.parseLong(words[1]));
            case "" -> { }
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    private static Player player(Server server, String name) {
        return Objects.requireNonNull(server.getPlayer(name), name + " is not online");
    }

    private static Location location(Server server, String[] words, int index) {
        return new Location(Objects.requireNonNull(server.getWorld(words[index]), "no world " + words[index]),
                Double.parseDouble(words[index + 1]), Double.parseDouble(words[index + 2]), Double.parseDouble(words[index + 3]));
    }
}
