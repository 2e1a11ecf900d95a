/*
 * Makes the first player to open each chest its owner. When another player without the owner's
 * grant opens it, breaks it or it vanishes, the plugin announces this in chat and on a Discord
 * channel and adds a line to a log file for that owner. Ownership is kept in chest_data.yml under
 * "world,x,y,z" keys and cached in block metadata; grants are kept in chestPermissions and saved
 * as one YAML file per owner under chestpermissions. onEnable must run first: it creates the
 * folders, loads grants and chest data, connects the Discord client and starts the repeating
 * checkForMissingChests task. The event handlers, the timer and onCommand all read and change
 * chestData and chestPermissions, and saveChestData rewrites both.
 */
package cap.apoapio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class ChestAlertPlugin extends JavaPlugin implements Listener {

    private JDA jda;  // Instancia del bot de Discord
    private String channelId;  // Canal de Discord donde se enviarán los mensajes
    /**
     * Path of chest_data.yml in the plugin data folder; saveChestData writes chestData back to it.
     */
    private File chestDataFile;
    private FileConfiguration chestData;  // Archivo donde se guarda el dueño de cada cofre registrado
    /**
     * Maps an owner name to the player names that owner allowed, compared with List.contains,
     * which is exact. onEnable replaces it before loading, so the initializer only covers the time
     * before enable.
     */
    private Map<String, List<String>> chestPermissions = new HashMap<>();  // Permisos para abrir cofres
    private Map<String, List<String>> chestLogs;  // Registro de accesos a cofres
    private File playerChestLogsFolder;  // Carpeta donde se guardan los logs
    /**
     * Holds one <owner>.yml per owner with a permissions list; loadAllChestPermissions reads it
     * and saveChestPermissions writes it.
     */
    private File chestPermissionsFolder;

    /**
     * Order matters here: the folders and the empty chestPermissions map must exist before
     * loadAllChestPermissions, and chestData must be loaded before the timer starts, because the
     * first run reads chestData.
     */
    @Override
    public void onEnable() {
        // Crear o cargar el archivo de configuración
        this.saveDefaultConfig();
        this.getServer().getPluginManager().registerEvents(this, this);

        // Cargar los valores de configuración desde config.yml
        String token = getConfig().getString("discord.token");
        // Kept as a field because sendDiscordMessage looks up the channel by this ID for every
        // message; an ID that matches no channel only produces a warning there.
        this.channelId = getConfig().getString("discord.channel-id");
        // Optional: another Discord API and gateway
        String apiUrl = getConfig().getString("discord.api-url");
        // Both URLs are optional; when a key is absent getString returns null, and the builder
        // keeps its default endpoints.
        String gatewayUrl = getConfig().getString("discord.gateway-url");

        // Cargar o crear el archivo chest_data.yml
        this.chestDataFile = new File(getDataFolder(), "chest_data.yml");
        // saveResource copies the chest_data.yml bundled in the plugin jar, and false means an
        // existing file is never overwritten; mkdirs first makes sure the data folder exists.
        if (!chestDataFile.exists()) {
            chestDataFile.getParentFile().mkdirs();
            saveResource("chest_data.yml", false);
        }

        // Preparar los permisos de cofres
        this.chestPermissions = new HashMap<>();
        this.chestPermissionsFolder = new File(getDataFolder(), "chestpermissions");
        if (!chestPermissionsFolder.exists()) {
            chestPermissionsFolder.mkdirs();
        }

        // Cargar todos los archivos de permisos de los jugadores
        loadAllChestPermissions();

        // Carpeta de registros de apertura de cofres
        this.playerChestLogsFolder = new File(getDataFolder(), "playerchestlogs");
        if (!playerChestLogsFolder.exists()) {
            playerChestLogsFolder.mkdirs();
        }

        // Cargar datos de los cofres
        this.chestData = YamlConfiguration.loadConfiguration(chestDataFile);
        this.chestLogs = new HashMap<>();

        try {
            JDABuilder builder = JDABuilder.createDefault(token);
            if (apiUrl != null) {
                builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
            }
            if (gatewayUrl != null) {
                // Overriding getGateway makes the client connect to the configured gateway URL
                // instead of the one it would otherwise use.
                builder.setSessionController(new ConcurrentSessionController() {
                    @Override
                    public String getGateway() {
                        return gatewayUrl;
                    }
                });
            }
            // If build throws, jda stays null, and sendDiscordMessage then sends nothing, so
            // alerts reach in-game chat only.
            this.jda = builder.build();
            // Blocks onEnable until the client has finished logging in, so lookups by channel ID
            // can succeed from the first alert.
            this.jda.awaitReady();
            getLogger().info("Connected to Discord successfully!");
        } catch (Exception e) {
            getLogger().severe("Failed to connect to Discord: " + e.getMessage());
        }

        // Cargar el intervalo de verificación de los cofres desde la configuración
        long checkIntervalTicks = getConfig().getLong("check-interval-ticks", 6000L);  // 5 minutos por defecto

        // Verificar periódicamente los cofres
        Bukkit.getScheduler().runTaskTimer(this, this::checkForMissingChests, 0L, checkIntervalTicks);

        getLogger().info("ChestAlertPlugin has been enabled!");
    }

    @Override
    public void onDisable() {
        // jda is null when build failed in onEnable.
        if (this.jda != null) {
            this.jda.shutdown();
        }
        // Final write of chestData and of every owner's grant file.
        saveChestData();
        getLogger().info("ChestAlertPlugin has been disabled!");
    }

    /**
     * The file name minus .yml is the owner name, e.g. chestpermissions/Steve.yml gives owner
     * Steve with the list stored under permissions. A file without that key gives an empty list
     * from getStringList.
     */
    private void loadAllChestPermissions() {
        // Filtrar solo archivos .yml
        File[] files = chestPermissionsFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        // listFiles returns null when the folder cannot be listed; no grants are loaded then.
        if (files != null) {
            for (File file : files) {
                String owner = file.getName().replace(".yml", "");
                FileConfiguration config = YamlConfiguration.loadConfiguration(file);
                List<String> permissions = config.getStringList("permissions");
                chestPermissions.put(owner, permissions != null ? permissions : new ArrayList<>());
            }
        }
    }

    /**
     * Reads the owner from block metadata, then from chest_data.yml. If neither has one, the
     * opener becomes the owner, is stored in both places and saved to disk at once, and no alert
     * follows because the owner check then matches. Example: Alex opens an unowned chest and
     * becomes its owner; later Steve, who is not in Alex's list, opens it, so chat and Discord get
     * the alert and Alex's log gets an entry.
     */
    @EventHandler
    public void onChestOpen(InventoryOpenEvent event) {
        // A double chest is owned and keyed by its left side.
        InventoryHolder holder = event.getInventory().getHolder();
        if (holder instanceof DoubleChest) {
            holder = ((DoubleChest) holder).getLeftSide();
        }
        if (holder instanceof Chest) {
            Chest chest = (Chest) holder;
            Location chestLocation = chest.getLocation();
            String chestKey = getLocationKey(chestLocation);
            String playerName = event.getPlayer().getName();

            // Obtener el dueño del cofre a través de metadatos
            String owner = getOwnerOfChest(chest);

            if (owner == null) {
                // Si no tiene dueño, el primer jugador en abrirlo es el dueño
                owner = playerName;
                // Metadata caches the owner for later opens while the server runs; chestData keeps
                // it across restarts.
                setOwnerOfChest(chest, owner);
                chestData.set(chestKey, owner);
                saveChestData();
            }

            // Comprobar si el jugador no es el dueño y no tiene permisos
            if (!playerName.equalsIgnoreCase(owner)) {
                // getOrDefault with a new list avoids storing an entry for owners who never
                // granted anyone.
                List<String> permissions = chestPermissions.getOrDefault(owner, new ArrayList<>());

                if (!permissions.contains(playerName)) {
                    // Mensaje en rojo si no tiene permiso
                    String message = ChatColor.RED + playerName + " ha abierto el cofre de " + owner + " sin su permiso.";
                    Bukkit.broadcastMessage(message);
                    sendDiscordMessage(ChatColor.stripColor(message));

                    // Registrar el acceso en el log
                    logChestAccess(owner, playerName, chestKey);
                }
            }
        }
    }

    /**
     * Only chests recorded in chest_data.yml cause an alert, and any breaker does, the owner
     * included. The record and the metadata are then removed, so the periodic check does not
     * report the same chest again as missing.
     */
    @EventHandler
    public void onChestBreak(BlockBreakEvent event) {
        if (event.getBlock().getState() instanceof Chest) {
            Chest chest = (Chest) event.getBlock().getState();
            Location chestLocation = chest.getLocation();
            String chestKey = getLocationKey(chestLocation);

            // Verificar si el cofre está registrado
            if (chestData.contains(chestKey)) {
                String owner = chestData.getString(chestKey);
                String breakerName = event.getPlayer().getName();

                // Mensaje en rojo cuando el cofre es roto
                String message = ChatColor.RED + breakerName + " ha roto el cofre de " + owner + "!";
                Bukkit.broadcastMessage(message);
                sendDiscordMessage(ChatColor.stripColor(message));

                // Registrar la destrucción del cofre
                logChestBreak(owner, breakerName, chestKey);

                // Eliminar el cofre de los datos
                chestData.set(chestKey, null);
                event.getBlock().removeMetadata("owner", this);
                saveChestData();
            }
        }
    }

    /**
     * Adds one line to playerchestlogs/<owner>.yml by reading the whole file, appending the entry
     * and writing it all back. The file holds plain lines, one per event, not YAML. logChestAccess
     * writes to the same file, and /chestcheck reads it.
     */
    private void logChestBreak(String owner, String breaker, String chestKey) {
        // An entry reads "Steve broke chest at world,10,64,-3 on " followed by Date.toString in
        // the server's default time zone.
        String logEntry = breaker + " broke chest at " + chestKey + " on " + new Date().toString();
        File playerLogFile = new File(playerChestLogsFolder, owner + ".yml");

        try {
            if (!playerLogFile.exists()) {
                playerLogFile.createNewFile();
            }

            List<String> logs = Files.readAllLines(playerLogFile.toPath());
            logs.add(logEntry);
            // Files.write with no options creates or truncates the file, then writes every line.
            Files.write(playerLogFile.toPath(), logs);
        } catch (IOException e) {
            getLogger().severe("Could not save log for player " + owner + ": " + e.getMessage());
        }
    }

    /**
     * Metadata is used when present. After a restart it is empty, so the owner comes from
     * chest_data.yml, and null is returned when neither holds one. Only the first metadata value
     * is read.
     */
    private String getOwnerOfChest(Chest chest) {
        List<MetadataValue> metadata = chest.getMetadata("owner");
        if (metadata.isEmpty()) {
            // Si no hay metadatos, consultar chest_data.yml
            Location chestLocation = chest.getLocation();
            String chestKey = getLocationKey(chestLocation);
            return chestData.getString(chestKey);
        }
        return metadata.get(0).asString();
    }

    private void setOwnerOfChest(Chest chest, String owner) {
        // FixedMetadataValue ties the value to this plugin; Bukkit metadata lives in memory only.
        chest.setMetadata("owner", new FixedMetadataValue(this, owner));
    }

    /**
     * Runs on the timer. For each recorded key, it rebuilds the location, and if the world is
     * loaded and the block is no longer a chest, it alerts with the nearest player's name, logs
     * the event as a break by that player and drops the record. Example: the key "world,10,64,-3"
     * splits into four parts; if that block is now air and Steve is the nearest player in that
     * world, the alert and the log name Steve.
     */
    private void checkForMissingChests() {
        // Obtener todas las llaves como una lista para evitar problemas de modificación durante la iteración
        List<String> existingChestKeys = chestData.getKeys(false).stream().collect(Collectors.toList());

        for (String chestKey : existingChestKeys) {
            // Keys that do not split into exactly four parts are skipped and kept.
            String[] parts = chestKey.split(",");
            if (parts.length == 4) {  // Asegurar que la llave tiene el formato correcto
                String worldName = parts[0];
                // getLocationKey stores block coordinates, so these integers point back to the
                // same block.
                int x = Integer.parseInt(parts[1]);
                int y = Integer.parseInt(parts[2]);
                int z = Integer.parseInt(parts[3]);
                // If the world is not loaded, getWorld returns null, and the chest is skipped and kept.
                Location chestLocation = new Location(Bukkit.getWorld(worldName), x, y, z);

                // Verificar si el cofre sigue existiendo
                if (chestLocation.getWorld() != null && !(chestLocation.getBlock().getState() instanceof Chest)) {
                    // El cofre ha desaparecido
                    Player closestPlayer = getClosestPlayer(chestLocation);
                    // "desconocido" is used when no online player is in that world.
                    String closestPlayerName = closestPlayer != null ? closestPlayer.getName() : "desconocido";
                    String owner = chestData.getString(chestKey);

                    // Mensaje en rojo cuando el cofre desaparece
                    String message = ChatColor.RED + "El cofre de " + owner + " ha desaparecido. " +
                            "El jugador más cercano fue " + closestPlayerName + ".";
                    Bukkit.broadcastMessage(message);
                    sendDiscordMessage(ChatColor.stripColor(message));

                    // Registrar la desaparición del cofre
                    logChestBreak(owner, closestPlayerName, chestKey);

                    // Eliminar el cofre registrado
                    chestData.set(chestKey, null);
                    // Removes the cached owner too, so a chest placed later at this spot is
                    // treated as unowned.
                    chestLocation.getBlock().removeMetadata("owner", this);
                }
            }
        }

        // Guardar los datos después de la iteración
        saveChestData();
    }

    /**
     * This returns the online player in the chest's world with the smallest distance, or null when
     * there is none.
     */
    private Player getClosestPlayer(Location location) {
        Player closestPlayer = null;
        // Starts at MAX_VALUE, so the first player found in that world always replaces it.
        double closestDistance = Double.MAX_VALUE;

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Location.distance throws across worlds, so only players in the chest's world count.
            if (player.getLocation().getWorld() != location.getWorld()) {
                continue;
            }
            double distance = player.getLocation().distance(location);
            // Strict less-than keeps the first player found when two are at the same distance.
            if (distance < closestDistance) {
                closestDistance = distance;
                closestPlayer = player;
            }
        }

        return closestPlayer;
    }

    /**
     * Writes chest_data.yml first, then every owner's grant file. An IOException from
     * chestData.save skips the grant files, while saveChestPermissions catches its own errors.
     */
    private void saveChestData() {
        try {
            chestData.save(chestDataFile);
            for (String owner : chestPermissions.keySet()) {
                saveChestPermissions(owner);
            }
        } catch (IOException e) {
            getLogger().severe("Could not save chest data: " + e.getMessage());
        }
    }

    /**
     * queue() sends without waiting for a reply. Callers strip the color codes first, so Discord
     * gets plain text.
     */
    private void sendDiscordMessage(String message) {
        if (jda != null) {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                channel.sendMessage(message).queue();
            } else {
                getLogger().warning("Could not find Discord channel with ID: " + channelId);
            }
        }
    }

    /**
     * Builds the key in the form "world,x,y,z" from block coordinates, e.g. world "world" at 10.7,
     * 64.0, -2.3 gives "world,10,64,-3" because getBlockX, getBlockY and getBlockZ round down.
     * checkForMissingChests splits this key on commas, so both must keep the same format. The
     * location must have a world.
     */
    private String getLocationKey(Location location) {
        return location.getWorld().getName() + "," +
                location.getBlockX() + "," +
                location.getBlockY() + "," +
                location.getBlockZ();
    }

    /**
     * Works like logChestBreak, reading and rewriting the same owner file, but writes "opened"
     * instead of "broke".
     */
    private void logChestAccess(String owner, String player, String chestKey) {
        String logEntry = player + " opened chest at " + chestKey + " on " + new Date().toString();
        File playerLogFile = new File(playerChestLogsFolder, owner + ".yml");

        try {
            if (!playerLogFile.exists()) {
                playerLogFile.createNewFile();
            }

            List<String> logs = Files.readAllLines(playerLogFile.toPath());
            logs.add(logEntry);
            Files.write(playerLogFile.toPath(), logs);
        } catch (IOException e) {
            getLogger().severe("Could not save log for player " + owner + ": " + e.getMessage());
        }
    }

    /**
     * Returns the owner's log lines oldest first, since entries are only ever appended. A missing
     * or unreadable file gives an empty list that cannot be changed.
     */
    private List<String> getChestLogs(String owner) {
        // Recuperar los registros de accesos
        File playerLogFile = new File(playerChestLogsFolder, owner + ".yml");
        if (!playerLogFile.exists()) {
            return Collections.emptyList();
        }

        try {
            return Files.readAllLines(playerLogFile.toPath());
        } catch (IOException e) {
            getLogger().severe("Could not read logs for player " + owner + ": " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Builds a new YAML holding only the permissions key and overwrites <owner>.yml, so the file
     * matches the list in memory; loadAllChestPermissions reads the same key back.
     */
    private void saveChestPermissions(String owner) {
        // Guardar permisos del jugador en un archivo separado
        File playerPermFile = new File(chestPermissionsFolder, owner + ".yml");
        FileConfiguration config = new YamlConfiguration();
        config.set("permissions", chestPermissions.get(owner));

        try {
            config.save(playerPermFile);
        } catch (IOException e) {
            getLogger().severe("Could not save chest permissions for player " + owner + ": " + e.getMessage());
        }
    }

    /**
     * Handles four commands by name, for players only; grants, revocations and log views always
     * use the sender's own name. Returning false for any other command lets Bukkit show that
     * command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Este comando solo puede ser ejecutado por jugadores.");
            return true;
        }

        Player player = (Player) sender;
        String playerName = player.getName();

        if (command.getName().equalsIgnoreCase("chestpermission")) {
            if (args.length != 1) {
                player.sendMessage(ChatColor.RED + "Uso: /chestpermission <jugador>");
                return true;
            }

            String targetPlayer = args[0];
            // computeIfAbsent creates and stores the list on the first grant, so this owner also
            // gets a file from now on.
            List<String> permissions = chestPermissions.computeIfAbsent(playerName, k -> new ArrayList<>());

            // A name already in the list is not added again; names are stored exactly as typed.
            if (!permissions.contains(targetPlayer)) {
                permissions.add(targetPlayer);
                saveChestPermissions(playerName);
                player.sendMessage(ChatColor.GREEN + "Has dado permiso a " + targetPlayer + " para abrir tus cofres.");
            } else {
                player.sendMessage(ChatColor.YELLOW + targetPlayer + " ya tenía permiso para abrir tus cofres.");
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("chestunpermission")) {
            if (args.length != 1) {
                player.sendMessage(ChatColor.RED + "Uso: /chestunpermission <jugador>");
                return true;
            }

            String targetPlayer = args[0];
            List<String> permissions = chestPermissions.get(playerName);

            // remove returns false when the name is absent, and an owner with no list never
            // granted anyone, so both cases give the same reply.
            if (permissions != null && permissions.remove(targetPlayer)) {
                saveChestPermissions(playerName);
                player.sendMessage(ChatColor.GREEN + "Has revocado el permiso de " + targetPlayer + " para abrir tus cofres.");
            } else {
                player.sendMessage(ChatColor.RED + targetPlayer + " no tenía permiso para abrir tus cofres.");
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("chestcheck")) {
            if (args.length == 1 && args[0].equalsIgnoreCase("everything")) {
                // Logs are read by the sender's name, so each player sees only entries for chests
                // they own.
                List<String> logs = getChestLogs(playerName);
                if (logs.isEmpty()) {
                    player.sendMessage(ChatColor.YELLOW + "No hay registros de apertura de tus cofres.");
                } else {
                    player.sendMessage(ChatColor.GREEN + "Registros de apertura de tus cofres:");
                    logs.forEach(log -> player.sendMessage(ChatColor.GRAY + log));
                }
                return true;
            }

            if (args.length == 2 && args[0].equalsIgnoreCase("last")) {
                try {
                    int count = Integer.parseInt(args[1]);
                    List<String> logs = getChestLogs(playerName);
                    if (logs.isEmpty()) {
                        player.sendMessage(ChatColor.YELLOW + "No hay registros de apertura de tus cofres.");
                    } else {
                        player.sendMessage(ChatColor.GREEN + "Últimos " + count + " registros de apertura de tus cofres:");
                        // skip keeps the last count lines, e.g. with 10 lines and a count of 3 it
                        // skips 7 and shows the last 3. A count larger than the list shows every
                        // line, and a count of zero or less shows none.
                        logs.stream().skip(Math.max(0, logs.size() - count)).forEach(log -> player.sendMessage(ChatColor.GRAY + log));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(ChatColor.RED + "El segundo argumento debe ser un número.");
                }
                return true;
            }

            player.sendMessage(ChatColor.RED + "Uso: /chestcheck everything | /chestcheck last <número>");
            return true;
        }

        // Matches only when a command named help reaches this plugin with the single argument
        // ChestAlertPlugin, ignoring case.
        if (command.getName().equalsIgnoreCase("help") && args.length == 1 && args[0].equalsIgnoreCase("ChestAlertPlugin")) {
            player.sendMessage(ChatColor.GREEN + "Comandos disponibles:");
            player.sendMessage(ChatColor.YELLOW + "/chestpermission <jugador> - Da permiso a otro jugador para abrir tus cofres.");
            player.sendMessage(ChatColor.YELLOW + "/chestunpermission <jugador> - Revoca el permiso para abrir tus cofres.");
            player.sendMessage(ChatColor.YELLOW + "/chestcheck everything - Muestra todos los registros de apertura de tus cofres.");
            player.sendMessage(ChatColor.YELLOW + "/chestcheck last <número> - Muestra los últimos registros de apertura de tus cofres.");
            return true;
        }

        return false;
    }
}
