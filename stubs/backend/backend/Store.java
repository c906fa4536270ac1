/*
 * 本机运行和测试 App 用的后端替身（a replacement of the app's own backend, for running and testing the app on
 * this machine）的状态：全部在内存里（用户、短信验证码、Token、上传的文件、观看进度、聊天消息 …），
 * 外加只读的目录数据 catalog.json（课程、系列课、直播、商品 …）。访问前先 synchronized (store)；
 * HTTP 接口和 socket 消息都已在这个锁里运行。
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
    static final int ACCESS_TTL = 86400;
    static final int REFRESH_TTL = 30 * 86400;
    static final int SMS_TTL = 600;
    private static final SecureRandom RND = new SecureRandom();

    /** AES 密钥（getConfig 的 decrypt_key），每次启动重新生成。 */
    public final String key = random(16);
    /** 启动时刻（epoch 秒）；目录里的 starts_in 等相对时间以它为准。 */
    public final long startedAt = now();
    public String baseUrl;
    public final JsonObject catalog = loadCatalog();

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Sms> smsCodes = new HashMap<>();
    public final Map<String, Token> accessTokens = new HashMap<>();
    public final Map<String, Token> refreshTokens = new HashMap<>();
    public final Map<String, Blob> files = new HashMap<>();
    /** 观看进度，键 userId:courseType:courseId（1 = 专栏课，courseId 为排课 id；2 = 系列课，courseId 为系列课程 id）。 */
    public final Map<String, Watch> watches = new HashMap<>();
    /** 群聊 token → {user_id, nickname, avatar, user_role}，由聊天室 connect-info 发放。 */
    public final Map<String, JsonObject> roomTokens = new HashMap<>();
    /** 客服消息 {id, user_id, service_id, type, content, source(0 用户 / 1 客服), created_at(秒), is_read}。 */
    public final List<JsonObject> chatMessages = new ArrayList<>();
    /** 直播间群聊消息，键 room_id（= live_session_id）。 */
    public final Map<Integer, List<JsonObject>> roomMessages = new HashMap<>();
    private int nextUserId = 1;
    private int nextSession = 1;
    private int seq = 1;

    public static final class User {
        public int id;
        public String phone = "";
        public String name = "";
        public String nickname = "";
        public String headimgurl = "";
        public String openid = "";
        public String unionid = "";
        public String wxCode;
        public String passwordHash;
        public int isDepartment;
        public int identityService;
        public boolean deleted;
        /** 当前登录会话；更早会话的 Token 回复 20002。 */
        public int session;

        /** /apiC2/user/getInfo 的 data；password 只是“已设置”标志。 */
        public JsonObject profile() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", name);
            o.addProperty("headimgurl", headimgurl);
            o.addProperty("phone", phone);
            o.addProperty("nickname", nickname);
            o.addProperty("openid", openid);
            o.addProperty("password", passwordHash == null ? "0" : "1");
            o.addProperty("identification", 100000 + id);
            o.addProperty("unionid", unionid);
            o.addProperty("is_department", isDepartment);
            o.addProperty("identity_service", identityService);
            o.addProperty("mobile", phone);
            return o;
        }
    }

    public static final class Token {
        final int userId;
        final int session;
        final long expiresAt;

        Token(int userId, int session, long expiresAt) {
            this.userId = userId;
            this.session = session;
            this.expiresAt = expiresAt;
        }
    }

    public static final class Sms {
        final int code;
        final long expiresAt;

        Sms(int code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    public static final class Blob {
        public final String type;
        public final byte[] bytes;

        Blob(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    public static final class Watch {
        public int progressTimes;
        public int times;
        public long completePlaybackAt;
    }

    Store() {
        for (JsonElement e : list("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(BackendServer.str(o, "phone"));
            if (!BackendServer.str(o, "name").isEmpty()) u.name = u.nickname = BackendServer.str(o, "name");
            if (!BackendServer.str(o, "password").isEmpty()) u.passwordHash = hash(BackendServer.str(o, "password"));
            u.headimgurl = BackendServer.str(o, "headimgurl");
            u.isDepartment = BackendServer.num(o, "is_department");
            u.identityService = BackendServer.num(o, "identity_service");
        }
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public int nextSeq() {
        return seq++;
    }

    /** 目录里的相对路径（/files/...）补成本服务的绝对地址。 */
    public String url(String path) {
        return path.startsWith("/") ? baseUrl + path : path;
    }

    /** 目录里的一张表，没有时为空表。 */
    public JsonArray list(String name) {
        return catalog.has(name) ? catalog.getAsJsonArray(name) : new JsonArray();
    }

    /** 目录表里 idKey == id 的那一行，没有时为 null。 */
    public JsonObject find(String list, String idKey, int id) {
        for (JsonElement e : list(list)) {
            if (BackendServer.num(e.getAsJsonObject(), idKey) == id) return e.getAsJsonObject();
        }
        return null;
    }

    // ---- 用户和登录 ----

    public User newUser(String phone) {
        User u = new User();
        u.id = nextUserId++;
        u.phone = phone;
        u.name = u.nickname = phone.length() >= 4 ? "用户" + phone.substring(phone.length() - 4) : "微信用户" + u.id;
        users.put(u.id, u);
        return u;
    }

    public User userByPhone(String phone) {
        for (User u : users.values()) {
            if (!u.deleted && !phone.isEmpty() && phone.equals(u.phone)) return u;
        }
        return null;
    }

    /** 微信身份：WeChat SDK 交回的 code 就当作这个微信号；新的微信号得到一个没有手机号的新账号。 */
    public User userByWx(String code) {
        for (User u : users.values()) {
            if (!u.deleted && code.equals(u.wxCode)) return u;
        }
        User u = newUser("");
        u.wxCode = code;
        u.openid = "o" + hash("openid:" + code).substring(0, 27);
        u.unionid = "u" + hash("unionid:" + code).substring(0, 27);
        return u;
    }

    /** 发一个 4 位验证码（客户端按 4 位整数输入），不发短信，打到日志里。 */
    public int issueSms(String phone) {
        int code = 1000 + RND.nextInt(9000);
        smsCodes.put(phone, new Sms(code, now() + SMS_TTL));
        System.out.println("SMS code for " + phone + ": " + code);
        return code;
    }

    /** 验证码不按用途区分，也不因校验而失效（verifyPhoneVCode 之后 setPassword 还要用同一个）。 */
    public boolean checkSms(String phone, int code) {
        Sms s = smsCodes.get(phone);
        return s != null && s.code == code && now() < s.expiresAt;
    }

    /** 新登录：开一个新会话（顶掉其他设备上的旧会话），返回登录接口的 data {id, token}。 */
    public JsonObject login(User u) {
        u.session = nextSession++;
        JsonObject d = new JsonObject();
        d.addProperty("id", u.id);
        d.add("token", tokens(u));
        return d;
    }

    private JsonObject tokens(User u) {
        String access = random(32);
        String refresh = random(32);
        accessTokens.put(access, new Token(u.id, u.session, now() + ACCESS_TTL));
        refreshTokens.put(refresh, new Token(u.id, u.session, now() + REFRESH_TTL));
        JsonObject t = new JsonObject();
        t.addProperty("access_token", access);
        t.addProperty("refresh_token", refresh);
        t.addProperty("expires_in", ACCESS_TTL);
        return t;
    }

    /** Token 对应的用户；顶掉的会话 → 20002，未知、过期或已注销 → 206。 */
    public User userByToken(String token) {
        return check(accessTokens.get(token));
    }

    /** /apiC2/refresh：换一对新 Token（旧 access token 到期前仍可用，旧 refresh token 作废）。 */
    public JsonObject refresh(String refreshToken) {
        Token t = refreshTokens.get(refreshToken);
        if (t == null || now() >= t.expiresAt) throw new BackendServer.ApiError(-1, "refresh_token 已失效，请重新登录");
        User u = check(t);
        refreshTokens.remove(refreshToken);
        JsonObject d = new JsonObject();
        d.add("token", tokens(u));
        return d;
    }

    private User check(Token t) {
        User u = t == null ? null : users.get(t.userId);
        if (u == null || u.deleted || now() >= t.expiresAt) {
            throw new BackendServer.ApiError(206, "个人消息已失效，请重新登录");
        }
        if (u.session != t.session) {
            throw new BackendServer.ApiError(20002, "您的账号已在其他设备登录，请重新登录");
        }
        return u;
    }

    // ---- 客服消息 ----

    /** 存一条客服消息（source 0 用户发 / 1 客服发），返回它。 */
    public JsonObject addChat(int userId, int serviceId, int type, String content, int source) {
        JsonObject m = new JsonObject();
        m.addProperty("id", nextSeq());
        m.addProperty("user_id", userId);
        m.addProperty("service_id", serviceId);
        m.addProperty("type", type);
        m.addProperty("content", content);
        m.addProperty("source", source);
        m.addProperty("created_at", now());
        m.addProperty("is_read", 0);
        chatMessages.add(m);
        return m;
    }

    // ---- 观看进度 ----

    public Watch watch(int userId, int courseType, int courseId) {
        return watches.computeIfAbsent(userId + ":" + courseType + ":" + courseId, k -> new Watch());
    }

    /** 视频总时长（秒）：专栏课按排课找课程，系列课按系列课程；未知时为 0。 */
    public int resourceTotal(int courseType, int courseId) {
        if (courseType == 2) {
            return BackendServer.num(find("series_courses", "id", courseId), "resource_total_times");
        }
        JsonObject plan = find("column_course_plans", "id", courseId);
        return plan == null ? 0 : BackendServer.num(find("courses", "id", BackendServer.num(plan, "course_id")), "resource_total_times");
    }

    // ---- 工具 ----

    static String random(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(abc.charAt(RND.nextInt(abc.length())));
        return b.toString();
    }

    static String hash(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** catalog.json：-Dbackend.catalog=<文件>，否则当前目录下的 stubs/backend/catalog.json，否则相对 target/classes 找。 */
    private static JsonObject loadCatalog() {
        List<Path> tries = new ArrayList<>();
        if (System.getProperty("backend.catalog") != null) tries.add(Paths.get(System.getProperty("backend.catalog")));
        tries.add(Paths.get("stubs/backend/catalog.json"));
        try {
            Path classes = Paths.get(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            tries.add(classes.getParent().getParent().resolve("stubs/backend/catalog.json"));
        } catch (Exception ignored) {
            // 取不到类路径位置时只看前两处
        }
        for (Path p : tries) {
            if (Files.isRegularFile(p)) {
                try {
                    return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
                } catch (Exception e) {
                    throw new IllegalStateException("cannot read " + p, e);
                }
            }
        }
        throw new IllegalStateException("catalog.json not found, tried " + tries);
    }

    // ---- 用户中心（UserCentre）的状态 ----

    /** 积分记录 {user_id, points(int), desc, created_at(秒)}。 */
    public final List<JsonObject> pointsRecords = new ArrayList<>();
    /** 到账的红包 {user_id, amount(分), content, updated_at(秒)}。 */
    public final List<JsonObject> redEnvelopes = new ArrayList<>();
    /** 激活码绑定记录 {user_id, code, column_id, column_plan_id, state(0 审核中/1 已绑定/2 已拒绝), created_at, updated_at}。 */
    public final List<JsonObject> inviteUses = new ArrayList<>();
    /** 系列课订单 {order_id, order_no, user_id, series_column_id, pay_money, paid, created_at, paid_at}：createPayOrder 下的单，支付记录和已购课程读它。 */
    public final List<JsonObject> payOrders = new ArrayList<>();
    /** 运营发布的最新版本 {version, desc, apk, forced}；null 时用 catalog 的 app_release。 */
    public JsonObject latestRelease;

    // ---- 直播关注、收货地址、直播间订单 ----

    /** 关注，键 userId:liveRoomId。 */
    public final java.util.Set<String> follows = new java.util.HashSet<>();
    /** 收货地址 {id, user_id, receiver_name, receiver_phone, province_name, city_name, district_name, district_code, detail_address, is_default}。 */
    public final List<JsonObject> addresses = new ArrayList<>();
    /** 直播间订单（下单请求的字段 + order_id, order_no, pay_money, paid, prepayid）；paid 只由测试自己设。 */
    public final List<JsonObject> shopOrders = new ArrayList<>();

    // ---- 论坛评论、举报、意见反馈、用户的系统通知 ----

    /** 评论和回复 {id, user_id, course_id, parent_id(0 顶层), content, rating, created_at, liked_by[]}，先有 catalog 的 forum_comments。 */
    public final List<JsonObject> comments = new ArrayList<>();
    public final List<JsonObject> reports = new ArrayList<>();
    public final List<JsonObject> feedbacks = new ArrayList<>();
    /** 给某个用户的系统通知（反馈回复，notice_type 4），getUserSms 里和 catalog 的 system_notices 一起给出。 */
    public final List<JsonObject> notices = new ArrayList<>();

    {
        for (JsonElement e : list("forum_comments")) {
            JsonObject o = e.getAsJsonObject();
            JsonObject m = addComment(BackendServer.num(o, "user_id"), BackendServer.num(o, "course_id"),
                    BackendServer.num(o, "reply_to") == 0 ? 0 : comments.get(BackendServer.num(o, "reply_to") - 1).get("id").getAsInt(),
                    BackendServer.str(o, "content"));
            m.addProperty("rating", BackendServer.num(o, "rating"));
            m.addProperty("created_at", startedAt + BackendServer.num(o, "created_in"));
        }
    }

    public JsonObject addComment(int userId, int courseId, int parentId, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("id", nextSeq());
        m.addProperty("user_id", userId);
        m.addProperty("course_id", courseId);
        m.addProperty("parent_id", parentId);
        m.addProperty("content", content);
        m.addProperty("rating", 0);
        m.addProperty("created_at", now());
        m.add("liked_by", new JsonArray());
        comments.add(m);
        return m;
    }
    // ---- 系列课和内部课程的状态 ----

    /** 用户在一个栏目上次打开的课，键 userId:series_column_id（内部课程为 userId:d<栏目 id>）。 */
    public final Map<String, Integer> seriesLast = new HashMap<>();
    /** 系列课程的播放数。 */
    public final Map<Integer, Integer> seriesVisits = new HashMap<>();
    /** 点赞、收藏的系列课程 id，键 userId（按先后）。 */
    public final Map<Integer, java.util.Set<Integer>> seriesLikes = new HashMap<>();
    public final Map<Integer, java.util.Set<Integer>> seriesCollects = new HashMap<>();
    /** 答题，键 userId:系列课程 id → {已答次数, 答对 1}。 */
    public final Map<String, int[]> seriesAnswers = new HashMap<>();
    /** 系列课评论 {id, user_id, series_column_id, course_id, headimgurl, user_name, created_at, content, course_detail, rating}，新的在前。 */
    public final List<JsonObject> seriesComments = new ArrayList<>();
    /** 用户是否已付款买下这个系列课。 */
    public boolean seriesPaid(int userId, int seriesColumnId) {
        for (JsonObject o : payOrders) {
            if (BackendServer.num(o, "user_id") == userId && BackendServer.num(o, "series_column_id") == seriesColumnId
                    && o.get("paid").getAsBoolean()) return true;
        }
        return false;
    }

    // ---- 答题、红包、访问数、商户绑定 ----

    /** 答题记录，键 userId:planId → {answer_count, is_right}。 */
    public final Map<String, int[]> planAnswers = new HashMap<>();
    /** 红包领取状态，键 userId:planId → 0 未领 / 3 领取中（等微信商家转账确认）/ 5 已领。 */
    public final Map<String, Integer> redClaims = new HashMap<>();
    /** 排课的访问次数（目录里的 visits 之外新增的）。 */
    public final Map<Integer, Integer> planVisits = new HashMap<>();
    /** 已在商户公众号下绑定微信的用户，键 userId:mId。 */
    public final java.util.Set<String> merchantBindings = new java.util.HashSet<>();
    // 打开 App 的统计（/apiC2/stat/un_app）
    public int appOpens;
    public final java.util.Set<String> appDevices = new java.util.HashSet<>();
}
