/*
 * 本机运行和测试 App 用的后端替身（a replacement of the app's own backend, for running and testing the app on
 * this machine）的三个 WebSocket 服务，都只监听 127.0.0.1，帧是不加密的 JSON 文本：
 *  - 课程/观看 socket（任意空闲端口，getConfig 的 watch_service_domain）：play 绑定用户和课程，
 *    progress/pause/close 记录进度并回 ack(is_complete)，看完时另推 act(allow_answering)，ping → pong；
 *  - 客服聊天 socket（端口 8382 由客户端写死，getConfig 的 chat_ip）：login 登记，回 connected(未读客服消息)，
 *    userService 存下并转给客服端；客服端（测试或工具，App 里没有）先发 {"type":"serviceLogin","service_id":N}，
 *    再发 {"type":"serviceUser","data":{"user_id","type","content"}}，存下并以 forwardService 推给用户；
 *  - 直播间群聊 socket（任意空闲端口，聊天室 connect-info 的 ws_url）：live_join(token) 入房并广播
 *    live_online_count，live_message 存下并广播 live_broadcast，房主（user_role owner）离开时广播 live_owner_left。
 */
package backend;

import static backend.BackendServer.num;
import static backend.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Sockets {
    /** 客户端写死的客服聊天端口。 */
    public static final int CHAT_PORT = 8382;
    /** 本 JVM 里当前占着 8382 的聊天服务；新的后端启动时先停掉旧的。 */
    private static Ws chatInThisJvm;

    private final Store store;
    private final Ws course;
    private final Ws chat;
    private final Ws group;

    /** 每个连接的身份。 */
    static final class Peer {
        int userId;
        int serviceId;
        int agentOf;
        int courseType;
        int courseId;
        int roomId;
        JsonObject who;
    }

    interface OnFrame {
        void accept(WebSocket conn, Peer peer, JsonObject frame);
    }

    private final class Ws extends WebSocketServer {
        final int port;
        final OnFrame onFrame;
        final OnFrame onLeave;
        final ServerSocketChannel channel;

        Ws(ServerSocketChannel channel, OnFrame onFrame, OnFrame onLeave) {
            super(channel);
            this.channel = channel;
            this.port = channel.socket().getLocalPort();
            this.onFrame = onFrame;
            this.onLeave = onLeave;
            setDaemon(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.setAttachment(new Peer());
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JsonObject frame;
            try {
                JsonElement e = JsonParser.parseString(text);
                if (!e.isJsonObject()) return;
                frame = e.getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            synchronized (store) {
                onFrame.accept(conn, conn.getAttachment(), frame);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            if (onLeave != null && conn.getAttachment() != null) {
                synchronized (store) {
                    onLeave.accept(conn, conn.getAttachment(), null);
                }
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            System.out.println("socket " + port + ": " + ex);
        }

        @Override
        public void onStart() {
        }

        /** 停下并放开端口（服务线程没在一秒内停下时，端口也要马上能给下一个后端用）。 */
        void shutdown() {
            // 连接一起关掉，而且不留 TIME_WAIT（SO_LINGER 0）：不然端口还占着，下一个后端就绑不上写死的聊天端口
            for (WebSocket c : getConnections()) {
                try {
                    ((SocketChannel) ((WebSocketImpl) c).getChannel()).setOption(StandardSocketOptions.SO_LINGER, 0);
                } catch (IOException | ClassCastException ignored) {
                    // 没有 TCP 通道可设
                }
                c.closeConnection(CloseFrame.GOING_AWAY, "后端已停止");
            }
            try {
                stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                channel.close();
            } catch (IOException ignored) {
                // 已经关了
            }
        }
    }

    Sockets(Store store) throws IOException {
        this.store = store;
        // 帧在 store 锁里处理，构造完之前到的帧等着
        synchronized (store) {
            course = open(0, this::course, null);
            group = open(0, this::group, this::groupLeft);
            chat = openChat();
        }
    }

    private Ws openChat() {
        Ws c = null;
        synchronized (Sockets.class) {
            if (chatInThisJvm != null) {
                System.out.println("port " + CHAT_PORT + " is held by an earlier backend in this JVM: stopping its chat socket");
                chatInThisJvm.shutdown();
                chatInThisJvm = null;
            }
            // 刚退出的进程（比如上一个测试的 JVM）可能还占着端口几秒：等一会再试
            for (int i = 0; c == null && i < 50; i++) {
                try {
                    c = open(CHAT_PORT, this::chat, null);
                    chatInThisJvm = c;
                } catch (IOException e) {
                    if (i == 49) {
                        System.out.println("WARNING: chat socket not started, port " + CHAT_PORT + " is taken by another process: " + e);
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
        }
        return c;
    }

    private Ws open(int port, OnFrame onFrame, OnFrame onLeave) throws IOException {
        ServerSocketChannel ch = ServerSocketChannel.open();
        try {
            ch.socket().setReuseAddress(true);
            ch.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            ch.close();
            throw e;
        }
        Ws ws = new Ws(ch, onFrame, onLeave);
        ws.start();
        return ws;
    }

    public String courseUrl() {
        return "ws://127.0.0.1:" + course.port;
    }

    /** 客服聊天 socket 地址；8382 被别的进程占着时为 ""。 */
    public String chatUrl() {
        return chat == null ? "" : "ws://127.0.0.1:" + CHAT_PORT;
    }

    public String groupUrl() {
        return "ws://127.0.0.1:" + group.port;
    }

    void stop() {
        course.shutdown();
        group.shutdown();
        synchronized (Sockets.class) {
            if (chat != null) {
                chat.shutdown();
                if (chatInThisJvm == chat) chatInThisJvm = null;
            }
        }
    }

    // ---- 课程/观看 socket ----

    private void course(WebSocket conn, Peer p, JsonObject m) {
        switch (str(m, "type")) {
            case "ping":
                send(conn, frame("pong"));
                break;
            case "play":
                // 认证帧（带 device_id）和首次上报帧都是 play：绑定用户和 (course_type, course_id)
                p.userId = num(m, "user_id");
                p.courseType = num(m, "course_type");
                p.courseId = num(m, "course_id");
                send(conn, frame("connected"));
                break;
            case "progress":
            case "pause":
            case "close":
                if (p.userId == 0) return;
                Store.Watch w = store.watch(p.userId, p.courseType, p.courseId);
                w.progressTimes = num(m, "progress_times");
                w.times = Math.max(w.times, w.progressTimes);
                int total = store.resourceTotal(p.courseType, p.courseId);
                // 客户端按整秒（向下取整）上报，最后一次上报是 时长/1000
                if (w.completePlaybackAt == 0 && total > 0 && w.times >= total - 1) {
                    w.completePlaybackAt = Store.now();
                    JsonObject act = frame("act");
                    JsonObject d = new JsonObject();
                    d.addProperty("allow_answering", true);
                    act.add("data", d);
                    send(conn, act);
                }
                JsonObject ack = frame("ack");
                ack.addProperty("is_complete", w.completePlaybackAt > 0);
                send(conn, ack);
                break;
            default:
                break;
        }
    }

    // ---- 客服聊天 socket ----

    private void chat(WebSocket conn, Peer p, JsonObject m) {
        JsonObject d = m.has("data") && m.get("data").isJsonObject() ? m.getAsJsonObject("data") : new JsonObject();
        switch (str(m, "type")) {
            case "ping":
                send(conn, frame("pong"));
                break;
            case "login": {
                p.userId = num(m, "user_id");
                p.serviceId = num(m, "service_id");
                JsonArray unread = new JsonArray();
                for (JsonObject msg : store.chatMessages) {
                    if (num(msg, "user_id") == p.userId && num(msg, "source") == 1 && num(msg, "is_read") == 0) {
                        JsonObject item = new JsonObject();
                        item.addProperty("service_id", num(msg, "service_id"));
                        item.addProperty("content", str(msg, "content"));
                        item.addProperty("created_at", dateTime(msg.get("created_at").getAsLong()));
                        item.addProperty("type", num(msg, "type"));
                        unread.add(item);
                    }
                }
                JsonObject f = frame("connected");
                f.add("data", unread);
                send(conn, f);
                break;
            }
            case "userService": {
                int userId = p.userId != 0 ? p.userId : num(d, "user_id");
                if (userId == 0 || str(d, "content").isEmpty()) return;
                JsonObject msg = store.addChat(userId, num(d, "service_id"), Math.max(1, num(d, "type")), str(d, "content"), 0);
                JsonObject f = frame("userService");
                f.add("data", msg);
                for (WebSocket c : chat.getConnections()) {
                    Peer q = c.getAttachment();
                    if (q != null && q.agentOf != 0 && q.agentOf == num(msg, "service_id")) send(c, f);
                }
                break;
            }
            case "serviceLogin":
                p.agentOf = num(m, "service_id");
                send(conn, frame("connected"));
                break;
            case "serviceUser":
                if (p.agentOf != 0) serviceMessage(p.agentOf, num(d, "user_id"), Math.max(1, num(d, "type")), str(d, "content"));
                break;
            default:
                break;
        }
    }

    /**
     * 客服发给用户的一条消息：存下，以 forwardService 推给该用户的聊天连接（没有聊天连接时推给他的课程连接，
     * 课程页也转发 forwardService）。测试也可直接调用（先 synchronized (store)）。
     */
    public JsonObject serviceMessage(int serviceId, int userId, int type, String content) {
        JsonObject msg = store.addChat(userId, serviceId, type, content, 1);
        JsonObject d = new JsonObject();
        d.addProperty("service_id", serviceId);
        d.addProperty("user_id", userId);
        d.addProperty("type", type);
        d.addProperty("content", content);
        d.addProperty("source", 1);
        d.addProperty("created_at", msg.get("created_at").getAsLong());
        d.addProperty("title", "");
        d.addProperty("lecturer_name", "");
        d.addProperty("thumbnail", "");
        d.addProperty("start_datetime", "");
        JsonObject f = frame("forwardService");
        f.add("data", d);
        if (sendToUser(chat, userId, f) == 0) sendToUser(course, userId, f);
        return msg;
    }

    private int sendToUser(Ws ws, int userId, JsonObject f) {
        int n = 0;
        if (ws == null) return 0;
        for (WebSocket c : ws.getConnections()) {
            Peer q = c.getAttachment();
            if (q != null && q.userId == userId && q.agentOf == 0 && c.isOpen()) {
                send(c, f);
                n++;
            }
        }
        return n;
    }

    // ---- 直播间群聊 socket ----

    private void group(WebSocket conn, Peer p, JsonObject m) {
        JsonObject d = m.has("data") && m.get("data").isJsonObject() ? m.getAsJsonObject("data") : new JsonObject();
        switch (str(m, "type")) {
            case "ping":
                send(conn, frame("pong"));
                break;
            case "live_join": {
                JsonObject who = store.roomTokens.get(str(d, "token"));
                if (who == null) {
                    conn.close(4001, "invalid token");
                    return;
                }
                p.who = who;
                p.userId = num(who, "user_id");
                p.roomId = num(d, "room_id");
                onlineCount(p.roomId);
                break;
            }
            case "live_message": {
                if (p.who == null || str(d, "content").isEmpty()) return;
                JsonObject msg = new JsonObject();
                msg.addProperty("msg_id", "m" + store.nextSeq());
                msg.addProperty("room_id", p.roomId);
                msg.addProperty("user_id", p.userId);
                msg.addProperty("nickname", str(p.who, "nickname"));
                msg.addProperty("avatar", str(p.who, "avatar"));
                msg.addProperty("content", str(d, "content"));
                msg.addProperty("msg_type", Math.max(1, num(d, "msg_type")));
                msg.addProperty("created_at", dateTime(Store.now()));
                store.roomMessages.computeIfAbsent(p.roomId, k -> new java.util.ArrayList<>()).add(msg);
                JsonObject f = frame("live_broadcast");
                f.add("data", msg);
                toRoom(p.roomId, f);
                break;
            }
            default:
                break;
        }
    }

    private void groupLeft(WebSocket conn, Peer p, JsonObject unused) {
        JsonObject who = p.who;
        if (who == null) return;
        p.who = null;
        onlineCount(p.roomId);
        if ("owner".equals(str(who, "user_role"))) toRoom(p.roomId, frame("live_owner_left"));
    }

    private void onlineCount(int roomId) {
        int n = 0;
        for (WebSocket c : group.getConnections()) {
            Peer q = c.getAttachment();
            if (q != null && q.who != null && q.roomId == roomId && c.isOpen()) n++;
        }
        JsonObject f = frame("live_online_count");
        JsonObject d = new JsonObject();
        d.addProperty("viewer_total_count", n);
        f.add("data", d);
        toRoom(roomId, f);
    }

    private void toRoom(int roomId, JsonObject f) {
        for (WebSocket c : group.getConnections()) {
            Peer q = c.getAttachment();
            if (q != null && q.who != null && q.roomId == roomId && c.isOpen()) send(c, f);
        }
    }

    // ---- 工具 ----

    private static JsonObject frame(String type) {
        JsonObject f = new JsonObject();
        f.addProperty("type", type);
        return f;
    }

    private static void send(WebSocket conn, JsonObject f) {
        if (conn.isOpen()) conn.send(BackendServer.GSON.toJson(f));
    }

    static String dateTime(long epochSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochSeconds * 1000));
    }
}
