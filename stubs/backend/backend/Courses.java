/*
 * 本机运行和测试 App 用的后端替身（a replacement of the app's own backend, for running and testing the app on
 * this machine）的首页和专栏课接口：轮播图、今日课程、观看历史、学习记录、搜索、课程详情、
 * 观看初始化、访问数、答题、红包、评论。目录数据来自 catalog.json，用户的状态在 Store 里。
 * 微信商家转账不重建：领取红包只把状态记为 3（领取中），不会变成已领，除非测试自己改 Store.redClaims。
 */
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.num;
import static backend.BackendServer.ok;
import static backend.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Courses {
    /** 每道题最多答几次。 */
    static final int MAX_ANSWERS = 3;

    private Courses() {
    }

    static void register(BackendServer s) {
        s.on("/apiC2/index/banner", Courses::banner);
        s.on("/apiC2/index/courseList", Courses::courseList);
        s.on("/apiC2/index/historyList", Courses::historyList);
        s.on("/apiC2/series/recordList", Courses::seriesRecordList);
        s.on("/apiC2/index/search", Courses::search);
        s.on("/apiC2/course/getDetail", Courses::getDetail);
        s.on("/apiC2/course/columnCoursePlanVisits", Courses::visits);
        s.on("/apiC2/course/columnCoursePlanAnswer", Courses::answer);
        s.on("/apiC2/course/isRedEnvelope", Courses::isRedEnvelope);
        s.on("/apiC2/course/claimRedEnvelope", Courses::claimRedEnvelope);
        s.on("/apiC2/user/isChangeBinding", Courses::isChangeBinding);
        s.on("/apiC2/wxLogin/createQrcode", Courses::createQrcode);
        s.on("/apiC2/course/getCommentList", Courses::commentList);
    }

    // ---- 列表 ----

    static JsonObject banner(JsonObject r, BackendServer.Ctx c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : c.store.list("banners")) {
            JsonObject b = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("img_url", c.store.url(str(b, "img_url")));
            o.addProperty("h5_url", c.store.url(str(b, "h5_url")));
            out.add(o);
        }
        return ok(out);
    }

    /** 今日课程：目录里的全部排课，开课时间新的在前，分页。 */
    static JsonObject courseList(JsonObject r, BackendServer.Ctx c) {
        c.needUser();
        List<JsonObject> plans = new ArrayList<>();
        for (JsonElement e : c.store.list("column_course_plans")) plans.add(e.getAsJsonObject());
        plans.sort((a, b) -> Integer.compare(num(b, "starts_in"), num(a, "starts_in")));
        return ok(page(r, plans, c.store));
    }

    /** 观看历史：用户做过观看初始化或上报过进度的排课。 */
    static JsonObject historyList(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        List<JsonObject> plans = new ArrayList<>();
        for (Map.Entry<String, Store.Watch> w : c.store.watches.entrySet()) {
            String[] k = w.getKey().split(":");
            if (Integer.parseInt(k[0]) != u.id || !"1".equals(k[1])) continue;
            JsonObject plan = c.store.find("column_course_plans", "id", Integer.parseInt(k[2]));
            if (plan != null) plans.add(plan);
        }
        return ok(page(r, plans, c.store));
    }

    private static JsonObject page(JsonObject r, List<JsonObject> plans, Store store) {
        int size = num(r, "size") > 0 ? num(r, "size") : 10;
        int from = (Math.max(num(r, "page"), 1) - 1) * size;
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(plans.size(), from + size); i++) list.add(courseItem(plans.get(i), store));
        JsonObject d = new JsonObject();
        d.add("list", list);
        d.addProperty("count", plans.size());
        return d;
    }

    private static JsonObject courseItem(JsonObject plan, Store store) {
        JsonObject course = store.find("courses", "id", num(plan, "course_id"));
        long start = start(plan, store);
        JsonObject o = new JsonObject();
        o.addProperty("id", num(plan, "id"));
        o.addProperty("course_id", num(plan, "course_id"));
        o.addProperty("column_id", num(plan, "column_id"));
        o.addProperty("column_plan_id", num(plan, "column_plan_id"));
        o.addProperty("type", num(plan, "type"));
        o.addProperty("lecturer_name", str(course, "lecturer_name"));
        o.addProperty("visits", String.valueOf(visitCount(plan, store)));
        o.addProperty("start_datetime", start);
        o.addProperty("end_datetime", start + num(course, "resource_total_times"));
        o.addProperty("lave_lang_at", start + num(plan, "access_hours") * 3600L);
        JsonObject info = new JsonObject();
        info.addProperty("title", str(course, "title"));
        info.addProperty("thumbnail", store.url(str(course, "thumbnail")));
        o.add("course_info", info);
        return o;
    }

    /** 系列课学习记录：用户看过的系列课程（course socket 上 course_type 2 的进度）。 */
    static JsonObject seriesRecordList(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonArray all = new JsonArray();
        for (Map.Entry<String, Store.Watch> w : c.store.watches.entrySet()) {
            String[] k = w.getKey().split(":");
            if (Integer.parseInt(k[0]) != u.id || !"2".equals(k[1])) continue;
            JsonObject sc = c.store.find("series_courses", "id", Integer.parseInt(k[2]));
            if (sc == null) continue;
            JsonObject column = c.store.find("series_columns", "id", num(sc, "series_column_id"));
            JsonObject o = new JsonObject();
            o.addProperty("series_column_id", num(sc, "series_column_id"));
            o.addProperty("course_id", num(sc, "id"));
            JsonObject course = new JsonObject();
            course.addProperty("id", num(sc, "id"));
            course.addProperty("title", str(sc, "title"));
            course.addProperty("course_number", num(sc, "course_number"));
            course.addProperty("thumbnail", c.store.url(str(sc, "thumbnail")));
            o.add("course", course);
            o.addProperty("resource_total_times", num(sc, "resource_total_times"));
            o.addProperty("times", w.getValue().times);
            o.addProperty("updated_at", w.getValue().completePlaybackAt > 0 ? Sockets.dateTime(w.getValue().completePlaybackAt) : "");
            o.addProperty("merchant_name", str(column, "merchant_name"));
            all.add(o);
        }
        int size = num(r, "size") > 0 ? num(r, "size") : 10;
        int from = (Math.max(num(r, "page"), 1) - 1) * size;
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) list.add(all.get(i));
        JsonObject d = new JsonObject();
        d.addProperty("count", all.size());
        d.add("list", list);
        return ok(d);
    }

    /** 搜索系列课：名称或其中某一节的标题含关键字。 */
    static JsonObject search(JsonObject r, BackendServer.Ctx c) {
        String kw = str(r, "keyword").trim();
        if (kw.isEmpty()) return fail(-1, "请输入搜索内容");
        JsonArray out = new JsonArray();
        for (JsonElement e : c.store.list("series_columns")) {
            JsonObject col = e.getAsJsonObject();
            int count = 0;
            boolean hit = str(col, "name").contains(kw);
            for (JsonElement x : c.store.list("series_courses")) {
                JsonObject sc = x.getAsJsonObject();
                if (num(sc, "series_column_id") != num(col, "id")) continue;
                count++;
                hit |= str(sc, "title").contains(kw);
            }
            if (!hit) continue;
            JsonObject o = new JsonObject();
            o.addProperty("series_column_id", num(col, "id"));
            o.addProperty("title", str(col, "name"));
            o.addProperty("thumbnail", c.store.url(str(col, "thumbnail")));
            o.addProperty("lecturer_name", str(col, "lecturer_name"));
            o.addProperty("visit", String.valueOf(num(col, "visit")));
            o.addProperty("course_number", count);
            o.addProperty("payment_type", num(col, "payment_type"));
            out.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("series_course", out);
        return ok(d);
    }

    // ---- 课程详情和观看 ----

    /** 课程详情；排课不存在 → -1（客户端显示红色的“视频无效”面板）。 */
    static JsonObject getDetail(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject plan = plan(r, c);
        JsonObject course = c.store.find("courses", "id", num(plan, "course_id"));
        JsonObject column = c.store.find("columns", "id", num(plan, "column_id"));
        JsonObject merchant = c.store.find("merchants", "m_id", num(column, "m_id"));
        JsonObject service = c.store.find("services", "service_id", num(column, "service_id"));
        int planId = num(plan, "id");
        String key = u.id + ":" + planId;
        Store.Watch w = c.store.watches.get(u.id + ":1:" + planId);
        long start = start(plan, c.store);

        JsonObject d = new JsonObject();
        d.addProperty("id", num(course, "id"));
        d.addProperty("title", str(course, "title"));
        d.addProperty("link_url", c.store.url(str(course, "link_url")));
        d.addProperty("thumbnail", c.store.url(str(course, "thumbnail")));
        d.addProperty("desc", str(course, "desc"));
        d.addProperty("created_at", Sockets.dateTime(c.store.startedAt));
        d.addProperty("updated_at", Sockets.dateTime(c.store.startedAt));
        JsonObject stemDef = course.has("stem") && course.get("stem").isJsonObject() ? course.getAsJsonObject("stem") : null;
        d.addProperty("is_questions", stemDef == null ? 0 : 1);
        JsonObject wx = new JsonObject();
        wx.addProperty("wx_appid", str(merchant, "wx_appid"));
        wx.addProperty("wx_merchant_id", num(merchant, "wx_merchant_id"));
        d.add("wx", wx);
        int claim = c.store.redClaims.getOrDefault(key, 0);
        d.addProperty("user_claim_red_envelope_state", claim);
        d.addProperty("red_user_package_info", claim == 3 ? packageInfo(u.id, planId) : "");
        d.addProperty("start_datetime", start);
        d.addProperty("start_datetime_d", new java.text.SimpleDateFormat("MM月dd日").format(new java.util.Date(start * 1000)));
        d.addProperty("start_datetime_d1", new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(start * 1000)));
        d.addProperty("m_id", num(column, "m_id"));
        int[] ans = c.store.planAnswers.getOrDefault(key, new int[2]);
        if (stemDef == null) {
            d.add("stem", JsonNull.INSTANCE);
        } else {
            JsonObject stem = stemDef.deepCopy();
            stem.remove("answer");
            stem.addProperty("answer_count", ans[0]);
            stem.addProperty("is_right", ans[1]);
            d.add("stem", stem);
        }
        d.addProperty("visits", String.valueOf(visitCount(plan, c.store)));
        d.addProperty("lave_lang_at", start + num(plan, "access_hours") * 3600L);
        d.addProperty("resource_total_times", num(course, "resource_total_times"));
        d.addProperty("progress_times", w == null ? 0 : w.progressTimes);
        d.addProperty("complete_playback_at", w == null ? 0 : w.completePlaybackAt);
        d.addProperty("red_envelope_state", num(plan, "red_envelope_state"));
        d.addProperty("times", w == null ? 0 : w.times);
        d.addProperty("column_plan_id", num(plan, "column_plan_id"));
        d.addProperty("column_course_plan_id", planId);
        JsonObject columnInfo = new JsonObject();
        columnInfo.addProperty("title", str(column, "title"));
        columnInfo.addProperty("desc", str(column, "desc"));
        d.add("column_info", columnInfo);
        d.addProperty("enterprise_name", str(column, "enterprise_name"));
        JsonObject si = new JsonObject();
        si.addProperty("id", num(service, "service_id"));
        si.addProperty("name", str(service, "name"));
        si.addProperty("head_img", c.store.url(str(service, "head_img")));
        si.addProperty("qr_img", c.store.url(str(service, "qr_img")));
        d.add("service_info", si);
        float sum = 0;
        int n = 0;
        boolean rated = false;
        for (JsonObject cm : c.store.comments) {
            if (num(cm, "column_course_plan_id") != planId || num(cm, "parent_id") != 0 || num(cm, "is_forum") != 0) continue;
            sum += cm.get("rating").getAsFloat();
            n++;
            rated |= num(cm, "user_id") == u.id;
        }
        d.addProperty("service_rating", n == 0 ? 0f : Math.round(sum / n * 10));
        d.addProperty("service_count", n);
        d.addProperty("is_rating", rated ? 1 : 0);
        d.addProperty("lave_type", Store.now() > start + num(plan, "access_hours") * 3600L ? 1 : 0);
        // 还能不能再答：没答对，且答的次数不到 3 次
        d.addProperty("is_continue_answer", ans[1] == 0 && ans[0] < MAX_ANSWERS);
        return ok(d);
    }

    static JsonObject visits(JsonObject r, BackendServer.Ctx c) {
        int id = num(plan(r, c), "id");
        c.store.planVisits.merge(id, 1, Integer::sum);
        return ok("");
    }

    /** 答题：看完课（complete_playback_at）之前 → 0；答对后或三次答错后不能再答。 */
    static JsonObject answer(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject plan = plan(r, c);
        JsonObject course = c.store.find("courses", "id", num(plan, "course_id"));
        if (!course.has("stem") || !course.get("stem").isJsonObject()) return fail(-1, "本课程没有题目");
        Store.Watch w = c.store.watches.get(u.id + ":1:" + num(plan, "id"));
        if (w == null || w.completePlaybackAt == 0) return fail(0, "现在还不能答题哦");
        int[] ans = c.store.planAnswers.computeIfAbsent(u.id + ":" + num(plan, "id"), k -> new int[2]);
        if (ans[1] == 1) return fail(-1, "你已经答对了");
        if (ans[0] >= MAX_ANSWERS) return fail(-1, "你已答错三次,再无答题机会");
        ans[0]++;
        String right = str(course.getAsJsonObject("stem"), "answer");
        if (str(r, "answer").replace(" ", "").equalsIgnoreCase(right)) ans[1] = 1;
        JsonObject d = new JsonObject();
        d.addProperty("is_right", ans[1] == 1);
        d.addProperty("remaining_count", ans[1] == 1 ? 0 : MAX_ANSWERS - ans[0]);
        return ok(d, ans[1] == 1 ? "回答正确" : "回答错误");
    }

    /** 有没有可领的红包：排课开了红包、答对了、还没领完。 */
    static JsonObject isRedEnvelope(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject plan = plan(r, c);
        String key = u.id + ":" + num(plan, "id");
        boolean can = num(plan, "red_envelope_state") == 1 && c.store.planAnswers.getOrDefault(key, new int[2])[1] == 1
                && c.store.redClaims.getOrDefault(key, 0) != 5;
        return ok(String.valueOf(can));
    }

    /** 领红包：发起商家转账（不重建），状态记为 3（领取中），回复客户端拉起微信要的参数。 */
    static JsonObject claimRedEnvelope(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject plan = plan(r, c);
        String key = u.id + ":" + num(plan, "id");
        if (num(plan, "red_envelope_state") != 1 || c.store.planAnswers.getOrDefault(key, new int[2])[1] != 1) {
            return fail(-1, "暂无可领取的红包");
        }
        if (c.store.redClaims.getOrDefault(key, 0) == 5) return fail(-1, "红包已领取");
        c.store.redClaims.put(key, 3);
        JsonObject merchant = c.store.find("merchants", "m_id",
                num(c.store.find("columns", "id", num(plan, "column_id")), "m_id"));
        JsonObject d = new JsonObject();
        d.addProperty("wx_pay_m_id", num(merchant, "wx_merchant_id"));
        d.addProperty("app_id", str(merchant, "wx_appid"));
        d.addProperty("package_info", packageInfo(u.id, num(plan, "id")));
        return ok(d);
    }

    /** 用户在这个商户下还没绑定微信（没有 unionid，也没扫过码）→ true，客户端走二维码。 */
    static JsonObject isChangeBinding(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject d = new JsonObject();
        d.addProperty("is_change_binding", u.unionid.isEmpty() && !c.store.merchantBindings.contains(u.id + ":" + num(r, "m_id")));
        return ok(d);
    }

    /** 商户公众号的绑定二维码：一张本服务上的图片地址。 */
    static JsonObject createQrcode(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        int id = num(plan(r, c), "id");
        return ok(c.store.url("/files/qrcode_" + u.id + "_" + id + ".png"));
    }

    // ---- 评论 ----

    static JsonObject commentList(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        int planId = num(r, "course_plan_id");
        JsonArray list = new JsonArray();
        for (int i = c.store.comments.size() - 1; i >= 0; i--) {
            JsonObject cm = c.store.comments.get(i);
            if (num(cm, "column_course_plan_id") != planId || num(cm, "parent_id") != 0 || num(cm, "is_forum") != 0) continue;
            JsonObject o = commentView(cm, u, c.store);
            JsonArray replies = new JsonArray();
            for (JsonObject rp : c.store.comments) {
                if (num(rp, "parent_id") == num(cm, "id")) replies.add(commentView(rp, u, c.store));
            }
            o.add("replyList", replies);
            o.add("reply_list", replies);
            JsonObject detail = new JsonObject();
            detail.addProperty("id", num(cm, "course_id"));
            detail.addProperty("title", str(c.store.find("courses", "id", num(cm, "course_id")), "title"));
            o.add("course_detail", detail);
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return ok(d);
    }

    /** 评论的显示字段（论坛的那份，Messages.commentView），加上评分。 */
    private static JsonObject commentView(JsonObject cm, Store.User viewer, Store store) {
        JsonObject o = Messages.commentView(store, cm, viewer.id);
        o.add("rating", cm.get("rating"));
        return o;
    }

    // ---- 工具 ----

    /** 请求里的排课（column_course_plan_id），不存在 → -1。 */
    private static JsonObject plan(JsonObject r, BackendServer.Ctx c) {
        JsonObject plan = c.store.find("column_course_plans", "id", num(r, "column_course_plan_id"));
        if (plan == null) throw new BackendServer.ApiError(-1, "课程不存在或您暂无观看权限");
        return plan;
    }

    private static long start(JsonObject plan, Store store) {
        return store.startedAt + num(plan, "starts_in");
    }

    private static int visitCount(JsonObject plan, Store store) {
        return num(plan, "visits") + store.planVisits.getOrDefault(num(plan, "id"), 0);
    }

    private static String packageInfo(int userId, int planId) {
        return "RED_" + userId + "_" + planId;
    }
}
