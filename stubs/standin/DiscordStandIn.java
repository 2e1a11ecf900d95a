// Discord stand-in (stubs/): REST and gateway, one guild with one text channel, for JDA to post to.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import net.dv8tion.jda.api.utils.data.DataObject;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DiscordStandIn extends WebSocketServer {
    private static final String BOT = "{\"id\":\"200\",\"username\":\"ChestAlert\",\"discriminator\":\"0000\",\"avatar\":null,\"bot\":true}";
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final String channelId;
    private final AtomicLong sequence = new AtomicLong(1000);

    public DiscordStandIn(int restPort, int gatewayPort, String channelId) throws IOException {
        super(new InetSocketAddress("127.0.0.1", gatewayPort));
        this.channelId = channelId;
        HttpServer rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        rest.createContext("/", this::answer);
        rest.start();
        setReuseAddr(true);
        start();
    }

    public static void main(String[] args) throws IOException {
        new DiscordStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = "{\"code\":0,\"message\":\"404: Not Found\"}";
        int status = 200;
        // Answers without checking the Authorization header, whereas Discord rejects a bad bot
        // token with 401.
        if (path.endsWith("/users/@me")) {
            body = BOT;
        } else if (path.endsWith("/channels/" + channelId + "/messages") && exchange.getRequestMethod().equals("POST")) {
            DataObject message = DataObject.fromJson(exchange.getRequestBody());
            messages.add(message.getString("content"));
            System.out.println("[Discord #" + channelId + "] " + message.getString("content"));
            body = message.put("id", sequence.incrementAndGet()).put("channel_id", channelId).put("type", 0)
                    .put("author", DataObject.fromJson(BOT)).put("timestamp", OffsetDateTime.now().toString())
                    .put("mentions", List.of()).put("mention_roles", List.of()).put("attachments", List.of())
                    .put("embeds", List.of()).toString();
        } else {
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        socket.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        int op = DataObject.fromJson(text).getInt("op");
        if (op == 1) {
            socket.send("{\"op\":11}");
        } else if (op == 2) {
            dispatch(socket, "READY", """
                    {"v":10,"session_id":"standin","resume_gateway_url":"ws://127.0.0.1:%d","user":%s,
                    "guilds":[{"id":"100","unavailable":true}],"private_channels":[],"application":{"id":"200","flags":0}}"""
                    .formatted(getPort(), BOT));
            dispatch(socket, "GUILD_CREATE", """
                    {"id":"100","name":"Minecraft","owner_id":"200","member_count":1,"afk_timeout":300,
                    "roles":[{"id":"100","name":"@everyone","permissions":"3072","position":0,"color":0}],
                    "channels":[{"id":"%s","type":0,"name":"alertas","position":0,"permission_overwrites":[]}],
                    "members":[{"user":%s,"roles":[],"joined_at":"2026-01-01T00:00:00Z"}],"threads":[],"emojis":[],
                    "stickers":[],"voice_states":[],"presences":[],"guild_scheduled_events":[],"features":[]}"""
                    .formatted(channelId, BOT));
        }
    }

    private void dispatch(WebSocket socket, String type, String data) {
        socket.send("{\"op\":0,\"t\":\"" + type + "\",\"s\":" + sequence.incrementAndGet() + ",\"d\":" + data + "}");
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        System.err.println("Discord stand-in: " + e);
    }

    @Override
    public void onStart() {
    }
}
