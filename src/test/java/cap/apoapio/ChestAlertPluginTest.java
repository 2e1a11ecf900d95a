/*
 * Drives the chest alert plugin end to end: each test builds a Server in a fresh temp folder and
 * feeds it console lines through ServerConsole.run. It then checks players' messages, the printed
 * output, the YAML files under plugins/ChestAlertPlugin and the posts a local Discord server
 * received on ports 18090 (REST) and 18091 (gateway). That Discord server is started once for the
 * class, so its message list is shared and is cleared in setUp. After start(), setUp joins Alex
 * and Bob and has Alex open the chest at world 10,64,-5 first, which makes Alex its owner. A
 * restart is disablePlugin followed by start, which drops the online players but keeps the files.
 */
package cap.apoapio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DiscordStandIn;
import standin.ServerConsole;

/** The plugin on the stand-in server, driven by console lines, posting to the Discord stand-in. */
class ChestAlertPluginTest {
    /**
     * Expected both in Alex's chat, in red, and as the Discord post when Bob opens Alex's chest
     * without permission.
     */
    private static final String OPENED = "Bob ha abierto el cofre de Alex sin su permiso.";
    /**
     * Prefix of the missing-chest report, which the tests complete with the nearest player's name
     * and a period, or with desconocido. when no one is online.
     */
    private static final String GONE = "El cofre de Alex ha desaparecido. El jugador más cercano fue ";
    /**
     * Static so that one server on fixed ports serves every test; as a result its messages list
     * outlives each test.
     */
    private static DiscordStandIn discord;
    @TempDir
    File folder;
    /**
     * Collects everything the Server prints: console replies, broadcasts and each player's lines
     * with colour codes stripped.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeAll
    static void startDiscord() throws IOException {
        // The ports must match api-url and gateway-url in start(). Channel 300 is the only one it
        // answers, so a config naming 999 gets 404 on every post.
        discord = new DiscordStandIn(18090, 18091, "300");
    }

    @BeforeEach
    void setUp() throws Exception {
        discord.messages.clear();
        start("test", "300");
        run("join Alex world 0 64 0", "join Bob world 30 64 0", "open Alex world 10 64 -5");
    }

    @AfterEach
    void tearDown() {
        // Only calls onDisable; start() builds a new Server afterwards.
        server.disablePlugin();
    }

    @Test
    void startMakesTheDataFilesAndFirstOpenerClaims() throws IOException {
        for (String name : List.of("config.yml", "chestpermissions", "playerchestlogs")) {
            assertTrue(file(name).exists(), name);
        }
        // One line per chest, as world,x,y,z: owner.
        assertEquals("world,10,64,-5: Alex\n", data("chest_data.yml"));
        run("open Alex world 10 64 -5");
        assertEquals(List.of(), told("Alex"));
    }

    @Test
    void openWithoutLeaveAlerts() throws Exception {
        run("open Bob world 10 64 -5");
        assertEquals(List.of(ChatColor.RED + OPENED), told("Alex"));
        awaitDiscord(OPENED);
        assertTrue(data("playerchestlogs/Alex.yml").startsWith("Bob opened chest at world,10,64,-5 on "));
        // The chest at 11 sits beside the one at 10 on x, so its inventory belongs to a double
        // chest whose left side, at the lower x, is Alex's chest at 10; Bob's open therefore
        // counts as opening Alex's chest and raises a second alert.
        run("chest world 11 64 -5", "open Bob world 11 64 -5");
        assertEquals(2, told("Alex").size());
    }

    @Test
    void noTokenOrUnknownChannelLeavesTheInGameAlert() throws Exception {
        // The empty-token run is disabled before any open, so only the run with channel 999 sees
        // Bob's open; the new Server has no players, so Bob joins again and Alex stays offline.
        server.disablePlugin();
        start("", "300");
        server.disablePlugin();
        start("test", "999");
        run("join Bob world 30 64 0", "open Bob world 10 64 -5");
        assertTrue(out.toString().contains("[Broadcast] " + OPENED));
        // An absence cannot be awaited, so the test waits half a second before checking that
        // nothing was posted.
        Thread.sleep(500);
        assertEquals(List.of(), discord.messages);
    }

    @Test
    void breakAlertsOnlyForRegisteredChests() throws Exception {
        run("break Bob world 10 64 -5");
        assertEquals(List.of(ChatColor.RED + "Bob ha roto el cofre de Alex!"), told("Alex"));
        awaitDiscord("Bob ha roto el cofre de Alex!");
        assertTrue(data("playerchestlogs/Alex.yml").startsWith("Bob broke chest at world,10,64,-5 on "));
        // The break is expected to unregister the chest, so placing one again at the same spot
        // lets Bob's open claim it.
        run("chest world 10 64 -5", "open Bob world 10 64 -5");
        assertEquals("world,10,64,-5: Bob\n", data("chest_data.yml"));
        // No one opened the chest at 20, so it is unregistered and breaking it must leave Alex
        // with only the first message.
        run("chest world 20 64 -5", "break Bob world 20 64 -5");
        assertEquals(1, told("Alex").size());
    }

    @Test
    void checkReportsMissingChestWithNearestPlayer() throws Exception {
        // After one tick the missing chest is expected to be reported: Alex at 0,64,0 is about
        // 11.2 blocks from 10,64,-5 (sqrt(100 + 25)) and Bob at 30,64,0 about 20.6 (sqrt(400 +
        // 25)), so Alex is named and logged as the breaker.
        run("remove world 10 64 -5", "tick 1");
        awaitDiscord(GONE + "Alex.");
        assertTrue(data("playerchestlogs/Alex.yml").startsWith("Alex broke chest at world,10,64,-5 on "));
        run("chest world 10 64 -5", "open Bob world 10 64 -5");
        assertEquals("world,10,64,-5: Bob\n", data("chest_data.yml"));
    }

    @Test
    void checkNamesNoOneWhenNoPlayerIsOnlineAndKeepsChestsOfUnloadedWorlds() throws Exception {
        server.disablePlugin();
        // Written while the plugin is off, so the restart loads two chests, one of them in end, a
        // world this Server never adds.
        Files.writeString(file("chest_data.yml").toPath(), "world,10,64,-5: Alex\nend,0,64,0: Alex\n");
        start("test", "300");
        run("remove world 10 64 -5", "tick 1");
        // No one joined the new Server, so no player can be named.
        awaitDiscord(GONE + "desconocido.");
        assertEquals("end,0,64,0: Alex\n", data("chest_data.yml"));
    }

    @Test
    void checkSkipsPlayersInOtherWorlds() throws Exception {
        // join on an existing name only teleports, so Alex moves to world_nether;
        // Location.distance throws across worlds, so only Bob, about 20.6 blocks away, can be
        // named.
        run("world world_nether", "join Alex world_nether 10 64 -5", "remove world 10 64 -5", "tick 1");
        awaitDiscord(GONE + "Bob.");
        // With no chests left, save writes an empty file.
        assertEquals("", data("chest_data.yml"));
    }

    @Test
    void chestPermissionGrantsOnce() throws Exception {
        assertEquals(ChatColor.GREEN + "Has dado permiso a Bob para abrir tus cofres.", command("Alex /chestpermission Bob"));
        assertEquals(ChatColor.YELLOW + "Bob ya tenía permiso para abrir tus cofres.", command("Alex /chestpermission Bob"));
        assertEquals("permissions:\n- Bob\n", data("chestpermissions/Alex.yml"));
        run("open Bob world 10 64 -5");
        assertEquals(List.of(), told("Bob"));
    }

    @Test
    void chestUnpermissionRevokesListedNames() throws Exception {
        run("Alex /chestpermission Bob");
        assertEquals(ChatColor.GREEN + "Has revocado el permiso de Bob para abrir tus cofres.", command("Alex /chestunpermission Bob"));
        assertEquals(ChatColor.RED + "Bob no tenía permiso para abrir tus cofres.", command("Alex /chestunpermission Bob"));
        // Revoking the only name leaves an empty list, which is dumped as [].
        assertEquals("permissions: []\n", data("chestpermissions/Alex.yml"));
    }

    @Test
    void chestCheckShowsTheLog() {
        // Alex's own open in setUp left no log entry.
        assertEquals(ChatColor.YELLOW + "No hay registros de apertura de tus cofres.", command("Alex /chestcheck everything"));
        run("open Bob world 10 64 -5", "join Carl world 5 64 0", "open Carl world 10 64 -5", "join Dave world 5 64 0", "open Dave world 10 64 -5");
        told("Alex").clear();
        // last 2 is expected to give three lines: one leading line, then Carl, then Dave, with the
        // older entry first.
        assertTrue(command("Alex /chestcheck last 2").startsWith(ChatColor.GRAY + "Dave opened chest"));
        assertTrue(told("Alex").get(1).startsWith(ChatColor.GRAY + "Carl opened chest"));
        assertEquals(3, told("Alex").size());
        assertEquals(ChatColor.RED + "El segundo argumento debe ser un número.", command("Alex /chestcheck last dos"));
        assertEquals(ChatColor.RED + "Uso: /chestcheck everything | /chestcheck last <número>", command("Alex /chestcheck all"));
    }

    @Test
    void helpListsTheCommands() {
        assertTrue(command("Alex /help ChestAlertPlugin").startsWith(ChatColor.YELLOW + "/chestcheck last <número>"));
        assertEquals(5, told("Alex").size());
        assertEquals("/help ChestAlertPlugin", command("Alex /help"));
    }

    @Test
    void consoleIsRefused() {
        // A line with no player name first runs as the console, whose replies print with
        // [Console].
        run("/chestcheck everything");
        assertTrue(out.toString().contains("[Console] Este comando solo puede ser ejecutado por jugadores."));
    }

    @Test
    void restartKeepsOwnersAndPermissions() throws Exception {
        run("Alex /chestpermission Bob");
        server.disablePlugin();
        start("test", "300");
        run("join Bob world 30 64 0", "open Bob world 10 64 -5", "join Carl world 5 64 0", "open Carl world 10 64 -5");
        awaitDiscord("Carl ha abierto el cofre de Alex sin su permiso.");
        // Bob was granted permission before the restart, so his open posts nothing and Carl's
        // alert is the only post.
        assertEquals(1, discord.messages.size());
    }

    private void start(String token, String channelId) throws Exception {
        file("").mkdirs();
        // The quotes keep an empty token an empty string rather than a YAML null, and keep 300 a
        // string.
        Files.writeString(file("config.yml").toPath(), "discord: {token: '" + token + "', channel-id: '" + channelId
                + "', api-url: 'http://127.0.0.1:18090/', gateway-url: 'ws://127.0.0.1:18091'}\n");
        // The new Server registers itself with Bukkit, so the plugin's static Bukkit calls reach
        // it.
        server = new Server(folder, new PrintStream(out, true));
        server.addWorld("world");
        server.enablePlugin();
        // A new Server has no blocks, so the chest line is replayed on every start; the owner
        // comes back from chest_data.yml.
        run("chest world 10 64 -5");
    }

    private void run(String... lines) {
        for (String line : lines) {
            ServerConsole.run(server, line);
        }
    }

    private List<String> told(String player) {
        return server.getPlayer(player).messages;
    }

    /** Runs the command line and gives the last thing its player was told. */
    private String command(String line) {
        run(line);
        // The first word of the line is the player.
        List<String> told = told(line.split(" ")[0]);
        return told.get(told.size() - 1);
    }

    private File file(String path) {
        // Matches the data folder Server.enablePlugin builds: plugins/ plus the name in
        // plugin.yml.
        return new File(folder, "plugins/ChestAlertPlugin/" + path);
    }

    private String data(String path) throws IOException {
        return Files.readString(file(path).toPath());
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, because posts arrive on the HTTP server's
     * thread rather than the test's.
     */
    private static void awaitDiscord(String message) throws InterruptedException {
        for (int i = 0; i < 100 && !discord.messages.contains(message); i++) {
            Thread.sleep(50);
        }
        assertTrue(discord.messages.contains(message), message + " not in " + discord.messages);
    }
}
