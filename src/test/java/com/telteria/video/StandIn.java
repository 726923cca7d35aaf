package com.telteria.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import standin.StandInServer;

/**
 * The SDK tests' side of the stand-in server: its start with the SDK settings, a user with a video
 * token, and a bare WebSocket peer.
 */
public class StandIn {

    public static void start() {
        StandInServer.start();
        System.setProperty("telteria.rtc.url", "ws://localhost:8087/ws");
        System.setProperty("telteria.config.url", "http://localhost:8086/rtc/config");
    }

    public static JSONObject get(String pathAndQuery) throws Exception {
        try (InputStream in = new URL("http://localhost:8086/" + pathAndQuery).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /**
     * Logs a new device in and starts a game in the room: {uid, telteriaToken}. The claw is let go
     * at once, so the room is free again.
     */
    public static String[] videoUser(String deviceId, String roomId) throws Exception {
        JSONObject login = get("user/login?deviceId=" + deviceId).getJSONObject("data");
        JSONObject game = get("game/startGame?id=" + roomId + "&token=" + login.getString("token")).getJSONObject("data");
        Peer claw = new Peer("game");
        claw.send(new JSONObject().put("type", "auth").put("authCode", game.getString("authCode")));
        claw.send(new JSONObject().put("type", "grab"));
        claw.await("result");
        claw.close();
        return new String[]{login.getJSONObject("user").getString("uid"), game.getString("telteriaToken")};
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A WebSocket client that keeps what it receives.
     */
    public static class Peer extends WebSocketClient {
        private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

        public Peer(String path) throws Exception {
            super(new URI("ws://localhost:8087/" + path));
            assertTrue(connectBlocking(10, TimeUnit.SECONDS));
        }

        /**
         * Signaling as the user of this token; fails unless the server answers connack code 0.
         */
        public static Peer signaling(String token) throws Exception {
            Peer peer = new Peer("ws");
            peer.send(new JSONObject().put("type", "connect").put("msg", new JSONObject().put("token", token)));
            assertTrue(peer.await("connack").getJSONObject("msg").getInt("code") == 0);
            return peer;
        }

        public void send(JSONObject message) {
            send(message.toString());
        }

        /**
         * The next message of this type, skipping others; fails after ten seconds.
         */
        public JSONObject await(String type) throws Exception {
            for (JSONObject m; (m = received.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (m.getString("type").equals(type)) {
                    return m;
                }
            }
            throw new AssertionError("no " + type + " message");
        }

        @Override
        public void onMessage(String message) {
            try {
                received.add(new JSONObject(message));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
