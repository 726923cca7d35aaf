/*
 * A plain stand-in, on this machine only, for the outside services the app talks to: the game's
 * server that keeps users, rooms and won games and commands the claw machines (game API over HTTP
 * at http://localhost:8086/, claw control over WebSocket at ws://localhost:8087/game), the video
 * signaling server without IM, with each machine's camera as a peer (ws://localhost:8087/ws), and
 * the video client config (http://localhost:8086/rtc/config). In-memory state from the seed data
 * /standin-seed.json, the rules of shared/PROTOCOL.md and nothing more; payments stay unpaid.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the app's game server and video signaling in one in-memory object, so nothing
 * outlives the JVM. HTTP routing, WebSocket messages and closes all run under this instance's
 * lock. Login gives a token; startGame then hands out a one-time auth code for the /game socket
 * and a video token for rtc/config and the /ws connect message. On /game, each move shifts the
 * claw by one step, and a grab wins only at the room's exact seeded prize point. Both a grab and a
 * dropped connection free the room. A room id sent as a signaling target is answered here in place
 * of a camera, with no media behind it; messages to any other connected uid are relayed to that
 * peer.
 */
public class StandInServer implements HttpHandler {
    static final String HTTP = "http://localhost:8086/";
    static final String WS = "ws://localhost:8087/";
    static final String TURN_URL = "turn:localhost:3478";

    static class User {
        int id;
        String uid, nickname, inviteCode;
        int golds, tryCards;
        JSONArray addresses = new JSONArray();
        List<JSONObject> games = new ArrayList<>();
    }

    /** One started game: the claw of room, played by user. */
    static class Play {
        User user;
        JSONObject room;
        int x, y;
        boolean done;
    }

    /** A WebSocket connection: its path, the signaling uid once connected, the game once authed. */
    static class Session {
        String path, uid;
        Play play;
    }

    private final JSONObject seed;
    private final Map<String, JSONObject> rooms = new LinkedHashMap<>();
    private final Map<String, User> usersByDevice = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, User> videoTokens = new HashMap<>();
    private final Map<String, Play> authCodes = new HashMap<>();
    private final Map<String, WebSocket> peers = new HashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final CountDownLatch listening = new CountDownLatch(1);
    private int nextUser = 1001, nextAddress = 5001, nextGame = 7001, nextOrder = 1;

    StandInServer(JSONObject seed) {
        this.seed = seed;
        for (Object o : seed.getJSONArray("rooms")) {
            JSONObject room = (JSONObject) o;
            rooms.put(room.getString("id"), room);
        }
    }

    /** Starts both servers once per JVM: Robolectric loads this class anew in each sandbox. */
    public static void start() {
        synchronized (System.class) {
            if (System.getProperty("standin.started") != null) {
                return;
            }
            try (InputStream in = StandInServer.class.getResourceAsStream("/standin-seed.json")) {
                StandInServer server = new StandInServer(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 8086), 0);
                http.createContext("/", server);
                http.setExecutor(Executors.newCachedThreadPool());
                http.start();
                Sockets sockets = server.new Sockets();
                sockets.setReuseAddr(true);
                sockets.start();
                server.listening.await(10, TimeUnit.SECONDS);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stand-in server failed to start", e);
            }
            System.setProperty("standin.started", "true");
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("game API and rtc/config: " + HTTP);
        System.out.println("claw control: " + WS + "game, video signaling: " + WS + "ws");
    }

    // ---- game API over HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        Object reply;
        byte[] body;
        synchronized (this) {
            reply = route(ex.getRequestURI().getPath().substring(1), p);
            body = (reply == null ? "not found" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", (reply instanceof JSONObject ? "application/json" : "text/html") + "; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(String path, Map<String, String> p) {
        switch (path) {
            case "user/login":
                return login(p.get("deviceId"));
            case "rtc/config":
                return videoTokens.containsKey(p.get("token"))
                        ? new JSONObject().fluentPut("code", 0).fluentPut("iceServers", iceServers(true))
                        : new JSONObject().fluentPut("code", 1);
            case "share/friends":
                return html("邀请好友", "用户 " + p.get("uid") + " 邀请你一起抓娃娃");
        }
        User u = tokens.get(p.get("token"));
        if (u == null) {
            return error(3001, "登录已失效，请重新登录");
        }
        JSONObject room = rooms.get(p.get("id"));
        switch (path) {
            case "device/getDeviceList": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject r : rooms.values()) {
                    list.add(roomOut(r));
                }
                return ok("deviceList", page(list, p));
            }
            case "device/getDeviceDetail":
                if (room == null) {
                    return error(1, "设备不存在");
                }
                JSONObject game = seed.getJSONObject("game");
                return ok("detail", roomOut(room).fluentPut("myGolds", "" + u.golds)
                                .fluentPut("myBalance", u.tryCards)
                                .fluentPut("rtmp_bf", "rtmp://localhost:1935/live/" + room.get("id"))
                                .fluentPut("flv_bf", HTTP + "live/" + room.get("id") + ".flv")
                                .fluentPut("winning_time", game.get("winning_time"))
                                .fluentPut("delay_time", game.get("delay_time")),
                        "invitaMaxGold", seed.getJSONObject("invite").get("invitaMaxGold"),
                        "discount", room.get("discount"));
            case "game/startGame":
                return startGame(u, room, false);
            case "game/startFreeGame":
                return startGame(u, room, true);
            case "product/getProductList":
                return ok("productList", seed.get("productList"), "monthlyCardList", seed.get("monthlyCardList"));
            case "user/getUserDetail":
                return ok("blackList", 0);
            case "gold/unifiedorder": {
                JSONObject order = order(u, p);
                // The sign is only the hex hash code of the order's JSON, at most eight
                // characters, and is not computed with any merchant key, so no payment service can
                // verify it.
                return order == null ? error(1, "商品不存在") : ok("partnerid", "1900000001",
                        "prepayid", "wx" + order.get("id"),
                        "noncestr", UUID.randomUUID().toString().replace("-", ""),
                        "timestamp", "" + System.currentTimeMillis() / 1000,
                        "package", "Sign=WXPay",
                        "sign", Integer.toHexString(order.toJSONString().hashCode()));
            }
            case "gold/alipayUnifiedorder": {
                JSONObject order = order(u, p);
                return order == null ? error(1, "商品不存在") : ok("payInfo",
                        "out_trade_no=" + order.get("id") + "&total_amount=" + order.get("price") + "&paid=false");
            }
            case "winning/receive": {
                String activity = p.get("activity_id");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject g : u.games) {
                    if (activity == null || activity.equals(activityOf(g))) {
                        list.add(g);
                    }
                }
                return ok("gameList", page(list, p), "product", seed.get("shipping"));
            }
            case "pay/baoyouNotify": {
                List<String> ids = Arrays.asList(p.getOrDefault("gameIds", "").split(","));
                u.games.removeIf(g -> ids.contains(g.getString("id")) || ids.contains(activityOf(g)));
                return ok();
            }
            case "banner/listInProgress":
            case "winning/gameResultAppeal":
            case "communicate/feedback":
            case "message/setSystemMessageRead":
                return ok();
            case "share/createInviteCode":
                JSONObject invite = seed.getJSONObject("invite");
                return ok("golds", invite.get("golds"), "inviteCode", u.inviteCode,
                        "shareGold", invite.get("shareGold"), "invitaMaxGold", invite.get("invitaMaxGold"));
            case "share/acceptInvite": {
                User inviter = null;
                for (User other : usersByDevice.values()) {
                    if (other.inviteCode.equalsIgnoreCase(p.getOrDefault("invitedCode", "").trim())) {
                        inviter = other;
                    }
                }
                if (inviter == null || inviter == u) {
                    return error(1, "邀请码无效");
                }
                int golds = seed.getJSONObject("invite").getIntValue("golds");
                inviter.golds += golds;
                u.golds += golds;
                return ok("golds", golds);
            }
            case "message/getSystemMessageList":
                return ok("msgList", page(seed.getJSONArray("msgList"), p));
            case "address/getAddressList":
                return ok("addressList", u.addresses);
            case "activity/view":
                return html("活动", "活动 " + p.get("id"));
            case "device/pic":
                return html("机器图片", room == null ? "设备不存在" : "机器 " + room.get("id") + "：" + room.get("name"));
        }
        return null;
    }

    private JSONObject login(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return error(1, "缺少设备号");
        }
        User u = usersByDevice.get(deviceId);
        if (u == null) {
            JSONObject template = seed.getJSONObject("user");
            u = new User();
            u.id = nextUser++;
            u.uid = "u" + u.id;
            u.nickname = "玩家" + u.id;
            u.inviteCode = "INV" + u.id;
            u.golds = template.getIntValue("golds");
            u.tryCards = template.getIntValue("tryCards");
            u.addresses.add(((JSONObject) template.getJSONObject("address").clone()).fluentPut("id", nextAddress++));
            u.games.add(wonGame(rooms.get(template.getString("wonRoom"))));
            usersByDevice.put(deviceId, u);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return ok("token", token, "user", new JSONObject()
                .fluentPut("id", u.id).fluentPut("uid", u.uid).fluentPut("nickname", u.nickname));
    }

    /** The price is paid in gold, or in try cards for a free game; the room is busy until the result. */
    private JSONObject startGame(User u, JSONObject room, boolean free) {
        if (room == null) {
            return error(1, "设备不存在");
        }
        if (room.getIntValue("is_game") == 1 || room.getIntValue("state") == 0) {
            return error(4003, "机器正在使用中，请稍后再试");
        }
        int price = room.getIntValue("golds");
        if ((free ? u.tryCards : u.golds) < price) {
            return error(4001, free ? "试玩卡不足" : "金币不足");
        }
        if (free) {
            u.tryCards -= price;
        } else {
            u.golds -= price;
        }
        room.fluentPut("is_game", 1).fluentPut("nickname", u.nickname);
        Play play = new Play();
        play.user = u;
        play.room = room;
        String authCode = UUID.randomUUID().toString();
        String videoToken = UUID.randomUUID().toString();
        authCodes.put(authCode, play);
        videoTokens.put(videoToken, u);
        return ok("authCode", authCode, "telteriaToken", videoToken, "socketUrl", WS + "game",
                "register_time", "" + System.currentTimeMillis() / 1000,
                "down_time", seed.getJSONObject("game").getString("down_time"));
    }

    /** A new unpaid order of a gold package, monthly card or shipping, or null for an unknown product. */
    private JSONObject order(User u, Map<String, String> p) {
        List<Object> products = new ArrayList<>(seed.getJSONArray("productList"));
        products.addAll(seed.getJSONArray("monthlyCardList"));
        products.add(seed.getJSONObject("shipping"));
        for (Object o : products) {
            JSONObject product = (JSONObject) o;
            if (product.getString("id").equals(p.get("id"))) {
                JSONObject order = new JSONObject().fluentPut("id", nextOrder++).fluentPut("user", u.id)
                        .fluentPut("product", product.get("id")).fluentPut("price", product.get("price"))
                        .fluentPut("purpose", p.get("purpose")).fluentPut("paid", false);
                orders.add(order);
                return order;
            }
        }
        return null;
    }

    private JSONObject wonGame(JSONObject room) {
        JSONArray dolls = new JSONArray();
        for (Object d : room.getJSONArray("dolls")) {
            dolls.add(((JSONObject) ((JSONObject) d).clone()).fluentPut("selected", 0));
        }
        return new JSONObject().fluentPut("id", nextGame++).fluentPut("name", room.get("name"))
                .fluentPut("url", room.get("url")).fluentPut("create_time", System.currentTimeMillis())
                .fluentPut("dollList", dolls).fluentPut("activityList", room.get("activityList"));
    }

    private static String activityOf(JSONObject game) {
        JSONArray list = game.getJSONArray("activityList");
        return list == null || list.isEmpty() ? null : list.getJSONObject(0).getString("activity_id");
    }

    /** A room as the app sees it: without the prize position and dolls that only the machine knows. */
    private static JSONObject roomOut(JSONObject room) {
        JSONObject out = (JSONObject) room.clone();
        out.remove("prize");
        out.remove("dolls");
        return out;
    }

    private static List<?> page(List<?> list, Map<String, String> p) {
        int start = Math.min(number(p.get("start"), 0), list.size());
        return list.subList(start, Math.min(list.size(), start + number(p.get("size"), list.size())));
    }

    private static int number(String s, int otherwise) {
        try {
            return Math.max(0, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** code 0 with data made of the given keys and values */
    private static JSONObject ok(Object... keysAndValues) {
        JSONObject data = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return error(0, "ok").fluentPut("data", data);
    }

    private static JSONObject error(int code, String info) {
        return new JSONObject().fluentPut("code", code).fluentPut("info", info);
    }

    private static String html(String title, String text) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>";
    }

    private static JSONArray iceServers(boolean credentials) {
        JSONObject turn = new JSONObject().fluentPut("url", TURN_URL).fluentPut("type", "turn");
        if (credentials) {
            turn.fluentPut("username", "standin").fluentPut("credential", UUID.randomUUID().toString());
        }
        return new JSONArray().fluentAdd(turn);
    }

    // ---- claw control and video signaling over WebSocket ----

    class Sockets extends WebSocketServer {
        Sockets() {
            super(new InetSocketAddress("localhost", 8087));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            StandInServer.this.onOpen(conn, handshake);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            StandInServer.this.onClose(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            StandInServer.this.onMessage(conn, text);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }

        @Override
        public void onStart() {
            listening.countDown();
        }
    }

    private void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session s = new Session();
        s.path = handshake.getResourceDescriptor();
        conn.setAttachment(s);
        if (!s.path.startsWith("/game") && !s.path.startsWith("/ws")) {
            conn.close();
        }
    }

    private synchronized void onClose(WebSocket conn) {
        Session s = conn.getAttachment();
        if (s != null && s.uid != null && peers.get(s.uid) == conn) {
            peers.remove(s.uid);
        }
        if (s != null && s.play != null && !s.play.done) {
            // a game left without a grab ends with its connection
            s.play.done = true;
            s.play.room.fluentPut("is_game", 0).remove("nickname");
        }
    }

    private synchronized void onMessage(WebSocket conn, String text) {
        if (!text.trim().startsWith("{")) {
            return; // heartbeats
        }
        Session s = conn.getAttachment();
        JSONObject m = JSON.parseObject(text);
        if (s.path.startsWith("/game")) {
            claw(conn, s, m);
        } else {
            signal(conn, s, m);
        }
    }

    /** The claw starts at (0,0); up and right count up, down and left count down. */
    private void claw(WebSocket conn, Session s, JSONObject m) {
        String type = m.getString("type");
        if ("auth".equals(type)) {
            s.play = authCodes.remove(m.getString("authCode"));
            if (s.play == null) {
                conn.close();
            }
            return;
        }
        Play play = s.play;
        if (play == null || play.done) {
            return;
        }
        if ("move".equals(type)) {
            String direction = m.getString("direction");
            play.x += "right".equals(direction) ? 1 : "left".equals(direction) ? -1 : 0;
            play.y += "up".equals(direction) ? 1 : "down".equals(direction) ? -1 : 0;
        } else if ("grab".equals(type)) {
            JSONObject prize = play.room.getJSONObject("prize");
            int winning = play.x == prize.getIntValue("x") && play.y == prize.getIntValue("y") ? 1 : 0;
            if (winning == 1) {
                play.user.games.add(wonGame(play.room));
            }
            play.done = true;
            play.room.fluentPut("is_game", 0).remove("nickname");
            conn.send(new JSONObject().fluentPut("type", "result").fluentPut("winning", winning).toJSONString());
        }
    }

    private void signal(WebSocket conn, Session s, JSONObject m) {
        String type = m.getString("type");
        String cid = m.getString("cid");
        if ("connect".equals(type)) {
            JSONObject msg = m.getJSONObject("msg");
            User u = msg == null ? null : videoTokens.get(msg.getString("token"));
            JSONObject ack = new JSONObject().fluentPut("code", u == null ? 1 : 0);
            if (u != null) {
                s.uid = u.uid;
                peers.put(u.uid, conn);
                ack.put("iceServers", iceServers(false));
            }
            send(conn, "connack", null, null, null, ack);
            return;
        }
        if (s.uid == null) {
            return;
        }
        if ("device".equals(type) || "start".equals(type) || "end".equals(type)) {
            send(conn, type + "ack", cid, null, s.uid, new JSONObject().fluentPut("code", 0));
            return;
        }
        String to = m.getString("to");
        if (rooms.containsKey(to)) {
            // the machine's camera answers as a peer
            if ("call".equals(type)) {
                send(conn, "accept", cid, to, s.uid, new JSONObject().fluentPut("turnCredential",
                        new JSONObject().fluentPut("username", "device" + to).fluentPut("credential", UUID.randomUUID().toString())));
            } else if ("offer".equals(type)) {
                send(conn, "answer", cid, to, s.uid, new JSONObject().fluentPut("sdp",
                        answerSdp(to, m.getJSONObject("msg").getString("sdp"))));
            }
        } else if (to != null && peers.containsKey(to)) {
            peers.get(to).send(m.fluentPut("from", s.uid).toJSONString());
        }
    }

    private static void send(WebSocket conn, String type, String cid, String from, String to, JSONObject msg) {
        conn.send(new JSONObject().fluentPut("type", type).fluentPut("cid", cid).fluentPut("from", from)
                .fluentPut("to", to).fluentPut("msg", msg).toJSONString());
    }

    /** The device's answer: the offer's media, with the device as origin, active DTLS role and directions mirrored. */
    static String answerSdp(String device, String offer) {
        // A real WebRTC answerer writes its own ICE username, password and DTLS fingerprint and
        // picks its own codecs; this answer copies the offer's lines unchanged apart from the four
        // rewrites below. A client can set it as the remote description, but no media connection
        // can form with it.
        StringBuilder answer = new StringBuilder();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("o=")) {
                line = "o=device" + device + line.substring(Math.max(2, line.indexOf(' ')));
            } else if (line.equals("a=setup:actpass")) {
                line = "a=setup:active";
            } else if (line.equals("a=sendonly")) {
                line = "a=recvonly";
            } else if (line.equals("a=recvonly")) {
                line = "a=sendonly";
            }
            answer.append(line).append("\r\n");
        }
        return answer.toString();
    }
}
