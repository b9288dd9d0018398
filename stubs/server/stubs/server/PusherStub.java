/*
 * Stand-in for the Pusher websocket service (protocol 7, as pusher-java-client speaks it):
 * connection_established with a socket_id, pusher:subscribe with the auth signature checked for
 * private-/presence- channels, presence member lists and member_added/removed, client events
 * relayed to the channel's other subscribers (and kept, see getClientEvents), ping/pong, members
 * that no connection holds (addMember: the heart-rate users of a group class), and publish() for
 * server events (called by RestStub's HTTP publish endpoint). The app key in the connection URL
 * is not checked.
 */
package stubs.server;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Runs a websocket server that speaks the Pusher protocol for tests. Each connection gets a socket
 * id when it opens, and the channels map, read and changed under the object's lock, records who is
 * subscribed where along with their presence member; publish, addMember, relay and the member
 * notices all read it. Call startAndWait before clients connect: it blocks until onStart releases
 * the latch, and throws if that takes more than ten seconds. Unlike the Pusher service,
 * member_added and member_removed are sent once per connection rather than once per user_id. So a
 * user with two connections, or one also added through addMember, is announced twice, and is
 * reported gone when either connection leaves.
 */
public class PusherStub extends WebSocketServer {

    /** presence member of one connection: user_id and user_info */
    private static final class Member {
        final String id;
        final JsonElement info;

        Member(String id, JsonElement info) {
            this.id = id;
            this.info = info;
        }
    }

    private static final Member NO_MEMBER = new Member(null, null);

    private final String key;
    private final String secret;
    private final AtomicLong socketIds = new AtomicLong(1000);
    private final CountDownLatch started = new CountDownLatch(1);
    /** channel -> subscribed connections (with their presence member, else NO_MEMBER) */
    private final Map<String, Map<WebSocket, Member>> channels = new HashMap<>();
    /** presence channel -> members without a connection (user_id -> user_info) */
    private final Map<String, Map<String, JsonElement>> extraMembers = new HashMap<>();
    /** the client events relayed so far, as sent on */
    private final List<String> clientEvents = new ArrayList<>();

    public PusherStub(InetSocketAddress address, String key, String secret) {
        super(address);
        this.key = key;
        this.secret = secret;
        setReuseAddr(true);
    }

    void startAndWait() {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("websocket server did not start");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** "key:HMAC-SHA256(secret, socketId:channel[:channelData])", as the auth endpoint signs it */
    public String sign(String socketId, String channel, String channelData) {
        String text = socketId + ":" + channel + (channelData == null ? "" : ":" + channelData);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder(key).append(':');
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a server event to every subscriber of the channel; returns how many got it. */
    public synchronized int publish(String channel, String event, String data) {
        Map<WebSocket, Member> subscribers = channels.get(channel);
        if (subscribers == null) {
            return 0;
        }
        String msg = message(event, channel, new JsonPrimitive(data), null);
        for (WebSocket ws : subscribers.keySet()) {
            ws.send(msg);
        }
        return subscribers.size();
    }

    /** Puts a member on a presence channel without a connection; the channel's subscribers get member_added. */
    public synchronized void addMember(String channel, String userId, JsonElement info) {
        extraMembers.computeIfAbsent(channel, c -> new LinkedHashMap<>()).put(userId, info);
        JsonObject added = new JsonObject();
        added.addProperty("user_id", userId);
        added.add("user_info", info);
        sendOthers(null, channel, message("pusher_internal:member_added", channel, new JsonPrimitive(added.toString()), null));
    }

    /** the client events relayed so far (the messages as sent on: event, channel, data, user_id) */
    public synchronized List<String> getClientEvents() {
        return new ArrayList<>(clientEvents);
    }

    /** names of the channels that have subscribers */
    public synchronized List<String> getChannels() {
        return new ArrayList<>(channels.keySet());
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String socketId = socketIds.incrementAndGet() + "." + (long) (Math.random() * 1_000_000);
        conn.setAttachment(socketId);
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", socketId);
        data.addProperty("activity_timeout", 120);
        conn.send(message("pusher:connection_established", null, new JsonPrimitive(data.toString()), null));
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (String channel : new ArrayList<>(channels.keySet())) {
            unsubscribe(conn, channel);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("stub pusher: " + ex);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            error(conn, 4200, "invalid JSON");
            return;
        }
        String event = msg.has("event") ? msg.get("event").getAsString() : "";
        JsonElement data = msg.get("data");
        if (data != null && data.isJsonPrimitive()) {
            try {
                data = JsonParser.parseString(data.getAsString());
            } catch (RuntimeException ignore) {
                // plain string data
            }
        }
        switch (event) {
            case "pusher:ping":
                conn.send(message("pusher:pong", null, new JsonPrimitive("{}"), null));
                break;
            case "pusher:subscribe":
                subscribe(conn, data.getAsJsonObject());
                break;
            case "pusher:unsubscribe":
                unsubscribe(conn, data.getAsJsonObject().get("channel").getAsString());
                break;
            default:
                if (event.startsWith("client-")) {
                    relay(conn, event, msg.get("channel").getAsString(), msg.get("data"));
                }
        }
    }

    private void subscribe(WebSocket conn, JsonObject data) {
        String channel = data.get("channel").getAsString();
        boolean presence = channel.startsWith("presence-");
        Member member = NO_MEMBER;
        if (presence || channel.startsWith("private-")) {
            String channelData = presence && data.has("channel_data") ? data.get("channel_data").getAsString() : null;
            String auth = data.has("auth") ? data.get("auth").getAsString() : "";
            if ((presence && channelData == null) || !auth.equals(sign(conn.getAttachment(), channel, channelData))) {
                error(conn, 4009, "Invalid signature for channel " + channel);
                return;
            }
            if (presence) {
                JsonObject cd = JsonParser.parseString(channelData).getAsJsonObject();
                member = new Member(cd.get("user_id").getAsString(), cd.get("user_info"));
            }
        }
        Map<WebSocket, Member> subscribers = channels.computeIfAbsent(channel, c -> new LinkedHashMap<>());
        if (subscribers.put(conn, member) != null) {
            return;
        }
        JsonObject succeeded = new JsonObject();
        if (presence) {
            JsonArray ids = new JsonArray();
            JsonObject hash = new JsonObject();
            for (Member m : subscribers.values()) {
                if (!hash.has(m.id)) {
                    ids.add(m.id);
                }
                hash.add(m.id, m.info);
            }
            for (Map.Entry<String, JsonElement> m : extraMembers.getOrDefault(channel, Map.of()).entrySet()) {
                if (!hash.has(m.getKey())) {
                    ids.add(m.getKey());
                }
                hash.add(m.getKey(), m.getValue());
            }
            JsonObject p = new JsonObject();
            p.add("ids", ids);
            p.add("hash", hash);
            p.addProperty("count", ids.size());
            succeeded.add("presence", p);

            JsonObject added = new JsonObject();
            added.addProperty("user_id", member.id);
            added.add("user_info", member.info);
            sendOthers(conn, channel, message("pusher_internal:member_added", channel, new JsonPrimitive(added.toString()), null));
        }
        conn.send(message("pusher_internal:subscription_succeeded", channel, new JsonPrimitive(succeeded.toString()), null));
    }

    private void unsubscribe(WebSocket conn, String channel) {
        Map<WebSocket, Member> subscribers = channels.get(channel);
        if (subscribers == null) {
            return;
        }
        Member member = subscribers.remove(conn);
        if (subscribers.isEmpty()) {
            channels.remove(channel);
        }
        if (member != null && member != NO_MEMBER) {
            JsonObject removed = new JsonObject();
            removed.addProperty("user_id", member.id);
            sendOthers(conn, channel, message("pusher_internal:member_removed", channel, new JsonPrimitive(removed.toString()), null));
        }
    }

    private void relay(WebSocket conn, String event, String channel, JsonElement data) {
        Map<WebSocket, Member> subscribers = channels.get(channel);
        if (subscribers == null || !subscribers.containsKey(conn) || !(channel.startsWith("private-") || channel.startsWith("presence-"))) {
            error(conn, 4301, "Client event rejected: not subscribed to a private or presence channel " + channel);
            return;
        }
        String msg = message(event, channel, data, subscribers.get(conn).id);
        clientEvents.add(msg);
        sendOthers(conn, channel, msg);
    }

    private void sendOthers(WebSocket conn, String channel, String msg) {
        Map<WebSocket, Member> subscribers = channels.get(channel);
        if (subscribers == null) {
            return;
        }
        for (WebSocket ws : subscribers.keySet()) {
            if (ws != conn) {
                ws.send(msg);
            }
        }
    }

    private static void error(WebSocket conn, int code, String text) {
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        data.addProperty("message", text);
        conn.send(message("pusher:error", null, data, null));
    }

    private static String message(String event, String channel, JsonElement data, String userId) {
        JsonObject m = new JsonObject();
        m.addProperty("event", event);
        if (channel != null) {
            m.addProperty("channel", channel);
        }
        m.add("data", data);
        if (userId != null) {
            m.addProperty("user_id", userId);
        }
        return m.toString();
    }
}
