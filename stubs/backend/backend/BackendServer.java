/*
 * 本机运行和测试 App 用的后端替身（a replacement of the app's own backend, for running and testing the app on
 * this machine; the real backend can't be had）。这里是 HTTP 服务、传输层（AES 加解密、信封、multipart）和路由。
 * 只监听 127.0.0.1；状态只在内存里（Store），课程目录来自 stubs/backend/catalog.json。
 *
 * 加一个接口：在某个领域类的 register(s) 里写一行 s.on("/apiC2/xxx", Area::xxx)，再写一个
 * static JsonObject xxx(JsonObject req, Ctx c) 方法，返回 ok(data) 或 fail(code, message)。
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class BackendServer {

    /** 一个接口：拿到解密后的请求 JSON，返回信封 {code, message, data}（time 由传输层补上）。 */
    public interface Handler {
        JsonObject handle(JsonObject req, Ctx ctx) throws Exception;
    }

    /** 处理中随时抛出，变成 fail(code, message) 的回复。 */
    public static final class ApiError extends RuntimeException {
        final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** multipart 里的文件部分。 */
    public static final class Upload {
        public final String name;
        public final String type;
        public final byte[] bytes;

        Upload(String name, String type, byte[] bytes) {
            this.name = name;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** 每个请求的上下文。 */
    public static final class Ctx {
        public final BackendServer server;
        public final Store store;
        public final String token;
        public final JsonObject req;
        public final Upload file;

        Ctx(BackendServer server, String token, JsonObject req, Upload file) {
            this.server = server;
            this.store = server.store;
            this.token = token;
            this.req = req;
            this.file = file;
        }

        /**
         * 当前用户：Token 有效时按 Token；Token 被另一台设备的新登录顶掉 → 20002；Token 未知、过期或账号已注销
         * → 206；没有 Token 时按 user_id / common.user_id（深链登录、扫码登录不带 Token）；都没有 → null。
         */
        public Store.User user() {
            if (token != null && !token.isEmpty()) {
                return store.userByToken(token);
            }
            int id = num(req, "user_id");
            if (id == 0 && req.has("common") && req.get("common").isJsonObject()) {
                id = num(req.getAsJsonObject("common"), "user_id");
            }
            Store.User u = store.users.get(id);
            return u == null || u.deleted ? null : u;
        }

        /** 同 user()，但没有用户时回复 -1。 */
        public Store.User needUser() {
            Store.User u = user();
            if (u == null) throw new ApiError(-1, "用户不存在");
            return u;
        }

        /** common.android_id（设备号），没有时为 ""。 */
        public String device() {
            return req.has("common") && req.get("common").isJsonObject() ? str(req.getAsJsonObject("common"), "android_id") : "";
        }
    }

    static final Gson GSON = new Gson();

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Set<String> plainReplies = new HashSet<>();
    public final Store store;
    public final Sockets sockets;
    private final HttpServer http;

    private BackendServer(int httpPort) throws IOException {
        store = new Store();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        }));
        store.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        sockets = new Sockets(store);
        Account.register(this);
        UserCentre.register(this);
        Live.register(this);
        Messages.register(this);
        Series.register(this);
        Courses.register(this);
        http.start();
    }

    /** 启动 HTTP 服务和三个 socket 服务；httpPort 为 0 时取一个空闲端口。 */
    public static BackendServer start(int httpPort) throws IOException {
        return new BackendServer(httpPort);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return store.baseUrl;
    }

    public void stop() {
        http.stop(0);
        sockets.stop();
    }

    /** 注册一个接口，回复加密。 */
    public void on(String path, Handler h) {
        routes.put(path, h);
    }

    /** 注册一个回复明文的接口（getConfig、/apiC2/refresh、ticketData）。 */
    public void onPlain(String path, Handler h) {
        routes.put(path, h);
        plainReplies.add(path);
    }

    public static JsonObject ok(Object data) {
        return ok(data, "成功");
    }

    public static JsonObject ok(Object data, String message) {
        JsonObject env = new JsonObject();
        env.addProperty("code", 200);
        env.addProperty("message", message);
        env.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        return env;
    }

    public static JsonObject fail(int code, String message) {
        JsonObject env = new JsonObject();
        env.addProperty("code", code);
        env.addProperty("message", message);
        return env;
    }

    /** 取整数字段，缺失或不是数字时为 0。 */
    public static int num(JsonObject o, String key) {
        try {
            return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** 取字符串字段，缺失时为 ""。 */
    public static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    // ---- AES/ECB/PKCS5，密钥为 getConfig 发出的 decrypt_key ----

    public static String encrypt(String key, String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String key, String base64) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(c.doFinal(Base64.getDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
    }

    // ---- 传输 ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Upload file = null;
            JsonObject req;
            if (type.startsWith("multipart/form-data")) {
                Map<String, Upload> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9));
                file = parts.get("file");
                Upload data = parts.get("data");
                req = readRequest(data == null ? "{}" : "{\"data\":" + GSON.toJson(new String(data.bytes, StandardCharsets.UTF_8)) + "}");
            } else {
                req = readRequest(new String(body, StandardCharsets.UTF_8));
            }
            boolean plain = plainReplies.contains(path);
            JsonObject env;
            if (req == null) {
                env = fail(-1, "数据解密失败");
                plain = true;
            } else {
                Handler h = routes.get(path);
                if (h == null) {
                    env = fail(404, "接口不存在");
                } else {
                    Ctx ctx = new Ctx(this, ex.getRequestHeaders().getFirst("Token"), req, file);
                    try {
                        synchronized (store) {
                            env = h.handle(req, ctx);
                        }
                    } catch (ApiError e) {
                        env = fail(e.code, e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        env = fail(500, "服务器错误");
                    }
                }
            }
            env.addProperty("time", String.valueOf(System.currentTimeMillis()));
            String json = GSON.toJson(env);
            System.out.println("POST " + path + " -> " + env.get("code") + " " + env.get("message").getAsString());
            send(ex, 200, plain ? "application/json;charset=utf-8" : "text/plain;charset=utf-8",
                    (plain ? json : encrypt(store.key, json)).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json;charset=utf-8", "{\"code\":500,\"message\":\"服务器错误\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** 请求体：{"data":"<Base64 AES>"} 先解密；解开后顶层有对象型 data 时取它（WRAPPED）。解密失败返回 null。 */
    private JsonObject readRequest(String text) {
        JsonObject o;
        try {
            JsonElement e = JsonParser.parseString(text.isEmpty() ? "{}" : text);
            o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            o = new JsonObject();
        }
        if (o.has("data") && o.get("data").isJsonPrimitive()) {
            try {
                JsonElement e = JsonParser.parseString(decrypt(store.key, o.get("data").getAsString()));
                o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                return null;
            }
        }
        if (o.has("data") && o.get("data").isJsonObject()) {
            o = o.getAsJsonObject("data");
        }
        return o;
    }

    private static Map<String, Upload> multipart(byte[] body, String boundary) {
        Map<String, Upload> parts = new java.util.HashMap<>();
        byte[] delim = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0 || start > body.length) break;
            int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (split > 0 && split < next) {
                String head = new String(body, start, split - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, split + 4, next - 2);
                String name = headerParam(head, "name");
                String type = "application/octet-stream";
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
                }
                if (name != null) parts.put(name, new Upload(headerParam(head, "filename"), type, content));
            }
            at = next;
        }
        return parts;
    }

    private static String headerParam(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** GET /files/<name>：上传的文件；目录里引用但没有的图片给一张按名字着色的占位图。 */
    private void serveFile(HttpExchange ex, String name) throws IOException {
        Store.Blob blob;
        synchronized (store) {
            blob = store.files.get(name);
        }
        if (blob != null) {
            send(ex, 200, blob.type, blob.bytes);
            return;
        }
        String fmt = name.endsWith(".png") ? "png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "jpg" : null;
        if (fmt == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage img = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.9f)));
        g.fillRect(0, 0, 240, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, fmt, out);
        send(ex, 200, "image/" + ("png".equals(fmt) ? "png" : "jpeg"), out.toByteArray());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        // App 的类路径上有 slf4j-android（Java-WebSocket 经它记日志），在普通 JVM 里它调用 android.util.Log 的
        // native 方法而崩溃；单独运行时改用 slf4j 自带的空实现。（在 Robolectric 里 Log 有影子实现，不受影响。）
        if (System.getProperty("slf4j.provider") == null) {
            System.setProperty("slf4j.provider", "org.slf4j.helpers.NOP_FallbackServiceProvider");
        }
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8010);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Backend replacement listening at " + s.baseUrl());
        System.out.println("  course/watch socket  " + s.sockets.courseUrl() + "   (getConfig watch_service_domain)");
        System.out.println("  customer-service chat " + s.sockets.chatUrl() + "   (getConfig chat_ip)");
        System.out.println("  live group chat      " + s.sockets.groupUrl() + "   (chat-room connect-info ws_url)");
        Thread.currentThread().join();
    }
}
