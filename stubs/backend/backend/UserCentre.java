/*
 * 本机运行和测试 App 用的后端替身（a replacement of the app's own backend, for running and testing the app on
 * this machine）的用户中心接口：检查更新、积分和红包记录、激活码、已购课程和购买记录。
 * 状态在 Store 末尾用户中心的那一段里；目录数据来自 catalog.json（app_release、invite_codes、series_*）。
 * 支付不重建：订单建好后未支付，只有测试自己调用 markPaid 才算已付。
 */
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.num;
import static backend.BackendServer.ok;
import static backend.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class UserCentre {
    private UserCentre() {
    }

    static void register(BackendServer s) {
        s.on("/apiC2/common/hotUpdate", UserCentre::hotUpdate);
        s.on("/apiC2/user/getPointsRecord", UserCentre::getPointsRecord);
        s.on("/apiC2/user/redEnvelopeRecord", UserCentre::redEnvelopeRecord);
        s.on("/apiC2/user/useInviteCode", UserCentre::useInviteCode);
        s.on("/apiC2/user/userServiceShere", UserCentre::userServiceShere);
        s.on("/apiC2/series/purchasedCourseList", UserCentre::purchasedCourseList);
        s.on("/apiC2/series/payOrderList", UserCentre::payOrderList);
        s.on("/apiC2/series/payOrderDetail", UserCentre::payOrderDetail);
    }

    // ---- 检查更新 ----

    /** 请求 {version, channel}；发布的版本（publishRelease，否则 catalog 的 app_release）比客户端新时 is_update。 */
    static JsonObject hotUpdate(JsonObject r, BackendServer.Ctx c) {
        JsonObject rel = c.store.latestRelease != null ? c.store.latestRelease : c.store.catalog.getAsJsonObject("app_release");
        JsonObject d = new JsonObject();
        d.addProperty("apk_url", c.store.url(str(rel, "apk")));
        d.addProperty("is_update", compareVersions(str(rel, "version"), str(r, "version")) > 0);
        d.addProperty("is_forced_updating", num(rel, "forced"));
        d.addProperty("desc", str(rel, "desc"));
        d.addProperty("version", str(rel, "version"));
        return ok(d);
    }

    /** 运营发布一个新版本（App 里没有这个入口；测试和本机运行时调用）。 */
    public static void publishRelease(BackendServer s, String version, String desc, boolean forced) {
        synchronized (s.store) {
            JsonObject rel = new JsonObject();
            rel.addProperty("version", version);
            rel.addProperty("desc", desc);
            rel.addProperty("apk", "/files/app_update_" + version + ".apk");
            rel.addProperty("forced", forced ? 1 : 0);
            s.store.latestRelease = rel;
        }
    }

    /** 按点分的数字逐段比较；缺的段当 0，不是数字的段当 0。 */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- 积分和红包 ----

    static JsonObject getPointsRecord(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        int total = 0;
        JsonArray list = new JsonArray();
        for (JsonObject p : c.store.pointsRecords) {
            if (num(p, "user_id") != u.id) continue;
            int points = num(p, "points");
            total += points;
            JsonObject o = new JsonObject();
            o.addProperty("desc", str(p, "desc"));
            o.addProperty("points", (points >= 0 ? "+" : "") + points);
            o.addProperty("created_at", time(p.get("created_at").getAsLong()));
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.addProperty("user_points", total);
        d.add("list", reversed(list));
        return ok(d);
    }

    static JsonObject redEnvelopeRecord(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        int cents = 0;
        JsonArray list = new JsonArray();
        for (JsonObject e : c.store.redEnvelopes) {
            if (num(e, "user_id") != u.id) continue;
            cents += num(e, "amount");
            JsonObject o = new JsonObject();
            o.addProperty("content", str(e, "content"));
            o.addProperty("updated_at", time(e.get("updated_at").getAsLong()));
            list.add(o);
        }
        JsonObject d = new JsonObject();
        // 带“元”：我的页原样显示它，转出页取“元”之前的部分作余额
        d.addProperty("transfer_amount_sum", yuan(cents) + "元");
        d.add("list", reversed(list));
        return ok(d);
    }

    /** 记一笔积分（答题、签到等加分的接口调用它）。 */
    public static void addPoints(Store store, int userId, int points, String desc) {
        synchronized (store) {
            JsonObject p = new JsonObject();
            p.addProperty("user_id", userId);
            p.addProperty("points", points);
            p.addProperty("desc", desc);
            p.addProperty("created_at", Store.now());
            store.pointsRecords.add(p);
        }
    }

    /** 记一笔到账的红包，金额单位分（领红包的接口调用它）。 */
    public static void addRedEnvelope(Store store, int userId, int cents, String content) {
        synchronized (store) {
            JsonObject e = new JsonObject();
            e.addProperty("user_id", userId);
            e.addProperty("amount", cents);
            e.addProperty("content", content);
            e.addProperty("updated_at", Store.now());
            store.redEnvelopes.add(e);
        }
    }

    // ---- 激活码 ----

    /** 有效码第一次用：绑定到码对应的专栏班期 → 200；同一用户再用同一专栏的码 → 20053（已加入，去专栏课程）。 */
    static JsonObject useInviteCode(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        String code = str(r, "invite_code").trim();
        if (code.isEmpty()) return fail(-1, "请输入激活码");
        JsonObject invite = null;
        for (JsonElement e : c.store.list("invite_codes")) {
            if (code.equalsIgnoreCase(str(e.getAsJsonObject(), "code"))) invite = e.getAsJsonObject();
        }
        if (invite == null) return fail(-1, "激活码不存在");
        for (JsonObject use : c.store.inviteUses) {
            if (num(use, "user_id") == u.id && num(use, "column_id") == num(invite, "column_id")) {
                return fail(20053, "你已加入该专栏，请到专栏课程中学习");
            }
        }
        JsonObject use = new JsonObject();
        use.addProperty("user_id", u.id);
        use.addProperty("code", str(invite, "code"));
        use.addProperty("column_id", num(invite, "column_id"));
        use.addProperty("column_plan_id", num(invite, "column_plan_id"));
        use.addProperty("state", 1);
        use.addProperty("created_at", Store.now());
        use.addProperty("updated_at", Store.now());
        c.store.inviteUses.add(use);
        return ok("", "绑定成功");
    }

    static JsonObject userServiceShere(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonArray list = new JsonArray();
        for (JsonObject use : c.store.inviteUses) {
            if (num(use, "user_id") != u.id) continue;
            JsonObject column = c.store.find("columns", "id", num(use, "column_id"));
            String planTitle = "";
            for (JsonElement p : column == null ? new JsonArray() : column.getAsJsonArray("plans")) {
                if (num(p.getAsJsonObject(), "id") == num(use, "column_plan_id")) planTitle = str(p.getAsJsonObject(), "title");
            }
            int state = num(use, "state");
            JsonObject o = new JsonObject();
            o.addProperty("column_title", str(column, "title"));
            o.addProperty("state_text", state == 0 ? "审核中" : state == 1 ? "已绑定" : "已拒绝");
            o.addProperty("column_plan_title", planTitle);
            o.addProperty("state", state);
            o.addProperty("created_at", time(use.get("created_at").getAsLong()));
            o.addProperty("updated_at", time(use.get("updated_at").getAsLong()));
            list.add(o);
        }
        return ok(reversed(list));
    }

    // ---- 订单、已购课程 ----

    /** 为系列课建一个未支付的订单，返回订单 id（下单接口调用它）。 */
    public static int createOrder(Store store, int userId, int seriesColumnId) {
        synchronized (store) {
            JsonObject series = store.find("series_columns", "id", seriesColumnId);
            if (series == null) throw new BackendServer.ApiError(-1, "课程不存在");
            JsonObject o = new JsonObject();
            int id = store.nextSeq();
            o.addProperty("order_id", id);
            o.addProperty("order_no", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", id));
            o.addProperty("user_id", userId);
            o.addProperty("series_column_id", seriesColumnId);
            o.addProperty("pay_money", str(series, "price"));
            o.addProperty("paid", false);
            o.addProperty("created_at", Store.now());
            store.payOrders.add(o);
            return id;
        }
    }

    /** 把订单记为已支付（支付不重建：只有测试自己的调用走到这里）。 */
    public static void markPaid(Store store, int orderId) {
        synchronized (store) {
            JsonObject o = order(store, orderId);
            if (o == null) throw new IllegalArgumentException("no order " + orderId);
            o.addProperty("paid", true);
            o.addProperty("paid_at", Store.now());
        }
    }

    static JsonObject purchasedCourseList(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        List<JsonObject> paid = paidOrders(c.store, u.id);
        JsonArray list = new JsonArray();
        for (JsonObject o : page(paid, r)) {
            JsonObject series = c.store.find("series_columns", "id", num(o, "series_column_id"));
            JsonObject item = new JsonObject();
            item.addProperty("series_column_id", num(o, "series_column_id"));
            item.addProperty("course_title", str(series, "name"));
            item.addProperty("updated_course_count", courseCount(c.store, num(o, "series_column_id")));
            item.addProperty("purchase_time", time(o.get("paid_at").getAsLong()));
            item.addProperty("lecturer_name", str(series, "lecturer_name"));
            item.addProperty("thumbnail", c.store.url(str(series, "thumbnail")));
            list.add(item);
        }
        JsonObject d = new JsonObject();
        d.addProperty("count", paid.size());
        d.add("list", list);
        return ok(d);
    }

    static JsonObject payOrderList(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonArray list = new JsonArray();
        for (JsonObject o : page(paidOrders(c.store, u.id), r)) {
            JsonObject series = c.store.find("series_columns", "id", num(o, "series_column_id"));
            int count = courseCount(c.store, num(o, "series_column_id"));
            JsonObject item = new JsonObject();
            item.addProperty("order_id", num(o, "order_id"));
            item.addProperty("course_name", str(series, "name"));
            item.addProperty("lecturer_name", str(series, "lecturer_name"));
            item.addProperty("total_course_count", count);
            item.addProperty("updated_course_count", count);
            item.addProperty("purchase_time", time(o.get("paid_at").getAsLong()));
            item.addProperty("pay_money", str(o, "pay_money"));
            item.addProperty("thumbnail", c.store.url(str(series, "thumbnail")));
            list.add(item);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return ok(d);
    }

    static JsonObject payOrderDetail(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject o = order(c.store, num(r, "order_id"));
        if (o == null || num(o, "user_id") != u.id || !o.get("paid").getAsBoolean()) return fail(-1, "订单不存在");
        JsonObject series = c.store.find("series_columns", "id", num(o, "series_column_id"));
        int count = courseCount(c.store, num(o, "series_column_id"));
        JsonObject d = new JsonObject();
        d.addProperty("thumbnail", c.store.url(str(series, "thumbnail")));
        d.addProperty("course_name", str(series, "name"));
        d.addProperty("lecturer_name", str(series, "lecturer_name"));
        d.addProperty("total_course_count", count);
        d.addProperty("updated_course_count", count);
        d.addProperty("purchase_time", time(o.get("paid_at").getAsLong()));
        d.addProperty("pay_money", str(o, "pay_money"));
        d.addProperty("guide_price", str(series, "guide_price"));
        d.addProperty("order_no", str(o, "order_no"));
        d.addProperty("current_price", str(o, "pay_money"));
        d.addProperty("pay_channel_text", "微信支付");
        return ok(d);
    }

    private static JsonObject order(Store store, int orderId) {
        for (JsonObject o : store.payOrders) {
            if (num(o, "order_id") == orderId) return o;
        }
        return null;
    }

    /** 用户已支付的订单，最近支付的在前。 */
    private static List<JsonObject> paidOrders(Store store, int userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : store.payOrders) {
            if (num(o, "user_id") == userId && o.get("paid").getAsBoolean()) out.add(0, o);
        }
        return out;
    }

    /** 请求的 page（从 1 起）和 size 取一页；size 缺省 10。 */
    private static List<JsonObject> page(List<JsonObject> all, JsonObject r) {
        int size = num(r, "size") > 0 ? num(r, "size") : 10;
        int from = (Math.max(num(r, "page"), 1) - 1) * size;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
    }

    private static int courseCount(Store store, int seriesColumnId) {
        int n = 0;
        for (JsonElement e : store.list("series_courses")) {
            if (num(e.getAsJsonObject(), "series_column_id") == seriesColumnId) n++;
        }
        return n;
    }

    private static JsonArray reversed(JsonArray a) {
        JsonArray out = new JsonArray();
        for (int i = a.size() - 1; i >= 0; i--) out.add(a.get(i));
        return out;
    }

    static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
    }

    static String yuan(int cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }
}
