/*
 * 本机运行和测试 App 用的后端替身（a replacement of the app's own backend, for running and testing the app on
 * this machine）的直播和直播间购物接口：直播列表、分类、详情、关注、直播间商品、聊天室入场和历史、
 * 结算、下单、收货地址。直播场次的状态按 catalog 的 starts_in / expected_duration_minutes 和当前时间算出；
 * 关注、地址、订单存在内存里。微信支付不重建：订单建好后一直是未支付，除非测试自己把它标成已支付。
 */
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.num;
import static backend.BackendServer.ok;
import static backend.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Live {
    private Live() {
    }

    static void register(BackendServer s) {
        s.on("/apiC2/index/liveList", Live::liveList);
        s.on("/apiC2/live/category", Live::category);
        s.on("/apiC2/live/list", Live::typeList);
        s.on("/apiC2/live/detail", Live::detail);
        s.on("/apiC2/live/follow/status", Live::follow);
        s.on("/apiC2/live/goods/list", Live::goodsList);
        s.on("/api/chat/room/connect-info", Live::connectInfo);
        s.on("/api/chat/room/history", Live::history);
        s.on("/apiC2/user/cart/settlement", Live::settlement);
        s.on("/apiC2/order/create", Live::createOrder);
        s.on("/apiC2/user/address/addressList", Live::addressList);
        s.on("/apiC2/user/address/addressEdit", Live::addressEdit);
        s.on("/apiC2/user/address/addressDelet", Live::addressDelete);
    }

    // ---- 直播场次 ----

    /** 场次的开始时刻（epoch 秒）。 */
    private static long startAt(Store st, JsonObject session) {
        return st.startedAt + num(session, "starts_in");
    }

    /** 1 未开始，2 直播中，3 已结束。 */
    static int status(Store st, JsonObject session) {
        long start = startAt(st, session);
        long end = start + 60L * num(session, "expected_duration_minutes");
        long now = Store.now();
        return now < start ? 1 : now < end ? 2 : 3;
    }

    private static JsonObject room(Store st, JsonObject session) {
        JsonObject r = st.find("live_rooms", "live_room_id", num(session, "live_room_id"));
        return r == null ? new JsonObject() : r;
    }

    private static JsonObject session(Store st, int id) {
        JsonObject s = st.find("live_sessions", "live_session_id", id);
        if (s == null) throw new BackendServer.ApiError(-1, "直播不存在");
        return s;
    }

    private static boolean matches(JsonObject session, String keyword) {
        return keyword.isEmpty() || str(session, "title").contains(keyword);
    }

    /** 首页直播页：全部场次（关键字按标题过滤），直播中 play_url、已结束 playback_url。 */
    static JsonObject liveList(JsonObject r, BackendServer.Ctx c) {
        Store st = c.store;
        int limit = num(r, "limit") > 0 ? num(r, "limit") : 10;
        JsonArray list = new JsonArray();
        int total = 0;
        for (JsonElement e : st.list("live_sessions")) {
            JsonObject s = e.getAsJsonObject();
            if (!matches(s, str(r, "keyword"))) continue;
            total++;
            if (list.size() >= limit) continue;
            JsonObject room = room(st, s);
            int status = status(st, s);
            long start = startAt(st, s);
            JsonObject o = new JsonObject();
            o.addProperty("live_session_id", num(s, "live_session_id"));
            o.addProperty("title", str(s, "title"));
            o.addProperty("cover", st.url(str(s, "cover")));
            o.addProperty("live_room_id", num(s, "live_room_id"));
            o.addProperty("live_room_name", str(room, "live_room_name"));
            o.addProperty("status", status);
            o.addProperty("live_type", num(s, "live_type"));
            o.addProperty("status_key", status == 1 ? "upcoming" : status == 2 ? "living" : "ended");
            o.addProperty("status_text", status == 1 ? "预告" : status == 2 ? "直播中" : "回放");
            o.addProperty("anchor_id", num(room, "anchor_id"));
            o.addProperty("anchor_name", str(room, "anchor_name"));
            o.addProperty("anchor_avatar", st.url(str(room, "anchor_avatar")));
            o.addProperty("reserve_time", Sockets.dateTime(start));
            o.addProperty("scheduled_start_at", start);
            o.addProperty("start_at", status == 1 ? 0 : start);
            o.addProperty("end_at", status == 3 ? start + 60L * num(s, "expected_duration_minutes") : 0);
            o.addProperty("expected_duration_minutes", num(s, "expected_duration_minutes"));
            o.addProperty("viewer_count", String.valueOf(num(s, "viewer_count")));
            o.addProperty("is_playback", str(s, "playback_url").isEmpty() ? 0 : 1);
            o.addProperty("play_url", st.url(str(s, "play_url")));
            o.addProperty("playback_url", st.url(str(s, "playback_url")));
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("live_list", list);
        d.addProperty("live_total", total);
        return ok(d);
    }

    static JsonObject category(JsonObject r, BackendServer.Ctx c) {
        return ok(c.store.list("live_categories"));
    }

    /** 更多直播：按分类（category_id 0 为全部）、关键字分页。 */
    static JsonObject typeList(JsonObject r, BackendServer.Ctx c) {
        Store st = c.store;
        int limit = num(r, "limit") > 0 ? num(r, "limit") : 10;
        int skip = (Math.max(1, num(r, "page")) - 1) * limit;
        JsonArray list = new JsonArray();
        for (JsonElement e : st.list("live_sessions")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject room = room(st, s);
            if (num(r, "category_id") != 0 && num(room, "category_id") != num(r, "category_id")) continue;
            if (!matches(s, str(r, "keyword")) || skip-- > 0 || list.size() >= limit) continue;
            JsonObject o = new JsonObject();
            o.addProperty("live_room_id", num(s, "live_room_id"));
            o.addProperty("live_session_id", num(s, "live_session_id"));
            o.addProperty("title", str(s, "title"));
            o.addProperty("teacher_name", str(room, "anchor_name"));
            o.addProperty("display_count", String.valueOf(num(s, "viewer_count")));
            o.addProperty("cover", st.url(str(s, "cover")));
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return ok(d);
    }

    static JsonObject detail(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject s = session(c.store, num(r, "live_session_id"));
        JsonObject room = room(c.store, s);
        JsonObject d = new JsonObject();
        d.addProperty("cover", c.store.url(str(s, "cover")));
        d.addProperty("teacher_name", str(room, "anchor_name"));
        d.addProperty("is_followed", c.store.follows.contains(u.id + ":" + num(s, "live_room_id")) ? 1 : 0);
        d.addProperty("anchor_id", num(room, "anchor_id"));
        d.addProperty("intro", str(c.store.catalog.getAsJsonObject("live_intros"), String.valueOf(num(s, "live_session_id"))));
        return ok(d);
    }

    /** is_followed 是想要的状态：1 关注直播间，0 取消；回复关注后的状态。 */
    static JsonObject follow(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject s = session(c.store, num(r, "live_session_id"));
        String key = u.id + ":" + num(s, "live_room_id");
        if (num(r, "is_followed") == 1) c.store.follows.add(key);
        else c.store.follows.remove(key);
        JsonObject d = new JsonObject();
        d.addProperty("is_followed", c.store.follows.contains(key) ? 1 : 0);
        return ok(d, num(r, "is_followed") == 1 ? "关注成功" : "取消关注成功");
    }

    private static boolean onSession(JsonObject goods, int sessionId) {
        for (JsonElement e : goods.getAsJsonArray("live_session_ids")) {
            if (e.getAsInt() == sessionId) return true;
        }
        return false;
    }

    /** 本场次上架的商品，关键字按标题过滤，分页。 */
    static JsonObject goodsList(JsonObject r, BackendServer.Ctx c) {
        int limit = num(r, "limit") > 0 ? num(r, "limit") : 10;
        int skip = (Math.max(1, num(r, "page")) - 1) * limit;
        JsonArray list = new JsonArray();
        for (JsonElement e : c.store.list("goods")) {
            JsonObject g = e.getAsJsonObject();
            if (!onSession(g, num(r, "live_session_id")) || !str(g, "title").contains(str(r, "keyword"))) continue;
            if (skip-- > 0 || list.size() >= limit) continue;
            JsonObject o = new JsonObject();
            o.addProperty("goods_id", num(g, "goods_id"));
            o.addProperty("title", str(g, "title"));
            o.addProperty("cover", c.store.url(str(g, "cover")));
            o.addProperty("price", str(g, "price"));
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return ok(d);
    }

    // ---- 聊天室 ----

    /** 发一个群聊 token（房间的主播入场为 owner），回复群聊 socket 地址。 */
    static JsonObject connectInfo(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject s = session(c.store, num(r, "room_id"));
        JsonObject who = new JsonObject();
        who.addProperty("user_id", u.id);
        who.addProperty("nickname", str(r, "nickname").isEmpty() ? u.nickname : str(r, "nickname"));
        who.addProperty("avatar", str(r, "avatar"));
        who.addProperty("user_role", num(room(c.store, s), "anchor_id") == u.id ? "owner" : "member");
        String token = Store.random(32);
        c.store.roomTokens.put(token, who);
        JsonObject d = new JsonObject();
        d.addProperty("ws_url", c.server.sockets.groupUrl());
        d.addProperty("token", token);
        return ok(d);
    }

    /** 房间的消息，最新一页（page 1 为最新的 limit 条），按时间先后。 */
    static JsonObject history(JsonObject r, BackendServer.Ctx c) {
        java.util.List<JsonObject> all = c.store.roomMessages.getOrDefault(num(r, "room_id"), new java.util.ArrayList<>());
        int limit = num(r, "limit") > 0 ? num(r, "limit") : 50;
        int to = Math.max(0, all.size() - (Math.max(1, num(r, "page")) - 1) * limit);
        JsonArray list = new JsonArray();
        for (JsonObject m : all.subList(Math.max(0, to - limit), to)) list.add(m);
        JsonObject d = new JsonObject();
        d.add("list", list);
        return ok(d);
    }

    // ---- 结算和下单 ----

    /** 立即购买：用户的默认地址（没有默认时第一条，没有地址时 null）和这件商品。 */
    static JsonObject settlement(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject g = c.store.find("goods", "goods_id", num(r, "goods_id"));
        if (g == null) return fail(-1, "商品不存在");
        JsonObject a = null;
        for (JsonObject x : c.store.addresses) {
            if (num(x, "user_id") != u.id) continue;
            if (a == null || num(x, "is_default") == 1 && num(a, "is_default") == 0) a = x;
        }
        JsonObject d = new JsonObject();
        if (a == null) {
            d.add("address", null);
        } else {
            JsonObject ad = new JsonObject();
            for (String k : new String[]{"receiver_name", "receiver_phone", "province_name", "city_name", "district_name", "detail_address"}) {
                ad.addProperty(k, str(a, k));
            }
            ad.addProperty("full_address", str(a, "province_name") + str(a, "city_name") + str(a, "district_name") + str(a, "detail_address"));
            d.add("address", ad);
        }
        JsonObject item = new JsonObject();
        item.addProperty("goods_id", num(g, "goods_id"));
        item.addProperty("goods_name", str(g, "title"));
        item.addProperty("cover_image", c.store.url(str(g, "cover")));
        item.addProperty("unit_price", str(g, "price"));
        item.addProperty("goods_num", 1);
        item.add("sku_options", g.getAsJsonArray("skus"));
        JsonArray goods = new JsonArray();
        goods.add(item);
        d.add("goods_list", goods);
        return ok(d);
    }

    /** 建一张未支付的订单（金额按 SKU 单价 × 数量），回复微信支付参数（假的，微信支付不重建）。 */
    static JsonObject createOrder(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        if (str(r, "receiver_name").isEmpty()) return fail(-1, "请先选择收货地址");
        JsonArray items = r.has("item_list") && r.get("item_list").isJsonArray() ? r.getAsJsonArray("item_list") : new JsonArray();
        if (items.size() == 0) return fail(-1, "请选择商品");
        java.math.BigDecimal total = java.math.BigDecimal.ZERO;
        for (JsonElement e : items) {
            JsonObject it = e.getAsJsonObject();
            JsonObject g = c.store.find("goods", "goods_id", num(it, "goods_id"));
            JsonObject sku = null;
            if (g != null) {
                for (JsonElement k : g.getAsJsonArray("skus")) {
                    if (num(k.getAsJsonObject(), "sku_id") == num(it, "sku_id")) sku = k.getAsJsonObject();
                }
            }
            if (sku == null || num(it, "goods_num") < 1) return fail(-1, "商品规格不存在");
            total = total.add(new java.math.BigDecimal(str(sku, "price")).multiply(java.math.BigDecimal.valueOf(num(it, "goods_num"))));
        }
        JsonObject order = r.deepCopy();
        order.remove("common");
        order.addProperty("order_id", c.store.nextSeq());
        order.addProperty("order_no", "SO" + System.currentTimeMillis() + Store.random(4));
        order.addProperty("user_id", u.id);
        order.addProperty("pay_money", total.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        order.addProperty("paid", false);
        String prepay = "wx" + Store.random(28);
        order.addProperty("prepayid", prepay);
        c.store.shopOrders.add(order);
        // The pay parameters carry a fixed partnerid, and their sign is derived from the prepay id
        // alone, unlike WeChat Pay's app payment sign, which covers appid, partnerid, prepayid,
        // package, noncestr and timestamp and is made with the merchant's key.
        JsonObject pay = new JsonObject();
        pay.addProperty("appid", str(c.store.catalog.getAsJsonObject("config"), "app_id"));
        pay.addProperty("partnerid", "1900000001");
        pay.addProperty("prepayid", prepay);
        pay.addProperty("noncestr", Store.random(16));
        pay.addProperty("timestamp", String.valueOf(Store.now()));
        pay.addProperty("sign", Store.hash(prepay).substring(0, 32).toUpperCase());
        JsonObject d = new JsonObject();
        d.add("pay_params", pay);
        return ok(d, "下单成功");
    }

    // ---- 收货地址 ----

    static JsonObject addressList(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonArray list = new JsonArray();
        for (JsonObject a : c.store.addresses) {
            if (num(a, "user_id") == u.id) list.add(a);
        }
        return ok(list);
    }

    /** id 为 "" 时新建，否则改这一条；设为默认时其余地址取消默认。 */
    static JsonObject addressEdit(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject a = null;
        if (!str(r, "id").isEmpty()) {
            for (JsonObject x : c.store.addresses) {
                if (num(x, "user_id") == u.id && str(x, "id").equals(str(r, "id"))) a = x;
            }
            if (a == null) return fail(-1, "地址不存在");
        } else {
            a = new JsonObject();
            a.addProperty("id", c.store.nextSeq());
            a.addProperty("user_id", u.id);
            c.store.addresses.add(a);
        }
        for (String k : new String[]{"receiver_name", "receiver_phone", "province_name", "city_name", "district_name", "district_code", "detail_address"}) {
            a.addProperty(k, str(r, k));
        }
        a.addProperty("is_default", num(r, "is_default") == 1 ? 1 : 0);
        if (num(a, "is_default") == 1) {
            for (JsonObject x : c.store.addresses) {
                if (x != a && num(x, "user_id") == u.id) x.addProperty("is_default", 0);
            }
        }
        return ok("", "保存成功");
    }

    static JsonObject addressDelete(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        boolean removed = c.store.addresses.removeIf(x -> num(x, "user_id") == u.id && num(x, "id") == num(r, "id"));
        return removed ? ok("", "删除成功") : fail(-1, "地址不存在");
    }
}
