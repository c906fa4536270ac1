/*
 * 本机运行和测试 App 用的后端替身（a replacement of the app's own backend, for running and testing the app on
 * this machine）的系列课接口：首页系列课、分类、列表和搜索、栏目和课程详情、章节列表、点赞、收藏、
 * 我的收藏、答题、评论、下单（微信支付不重建：订单一直未支付，只有测试自己的调用能标成已支付），
 * 观看初始化，以及内部（部门）课程。
 */
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.num;
import static backend.BackendServer.ok;
import static backend.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class Series {
    /** 每节课的答题机会。 */
    static final int ANSWER_TRIES = 3;

    private Series() {
    }

    static void register(BackendServer s) {
        s.on("/apiC2/index/indexSeriesColumn", Series::indexSeriesColumn);
        s.on("/apiC2/series/seriesColumnSort", Series::seriesColumnSort);
        s.on("/apiC2/series/seriesColumnList", Series::seriesColumnList);
        s.on("/apiC2/series/seriesColumnSearch", Series::seriesColumnList);
        s.on("/apiC2/series/seriesColumnInfo", Series::seriesColumnInfo);
        s.on("/apiC2/series/seriesCourseInfo", Series::seriesCourseInfo);
        s.on("/apiC2/series/seriesCourseList", Series::seriesCourseList);
        s.on("/apiC2/series/seriesCourseLike", Series::seriesCourseLike);
        s.on("/apiC2/series/seriesCourseCollect", Series::seriesCourseCollect);
        s.on("/apiC2/series/seriesCourseCollectList", Series::seriesCourseCollectList);
        s.on("/apiC2/series/seriesCourseAnswer", Series::seriesCourseAnswer);
        s.on("/apiC2/series/seriesColumnCommentList", Series::seriesColumnCommentList);
        s.on("/apiC2/series/seriesCourseComment", Series::seriesCourseComment);
        s.on("/apiC2/series/createPayOrder", Series::createPayOrder);
        s.on("/apiC2/user/watch/init", Series::watchInit);
        s.on("/apiC2/department/columnList", Series::departmentColumnList);
        s.on("/apiC2/department/columnInfo", Series::departmentColumnInfo);
        s.on("/apiC2/department/courseList", Series::departmentCourseList);
        s.on("/apiC2/department/courseInfo", Series::departmentCourseInfo);
    }

    // ---- 列表 ----

    /** 首页“听课”：系列课卡片，裸列表，按 page/size 分页。 */
    static JsonObject indexSeriesColumn(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.user();
        JsonArray out = new JsonArray();
        for (JsonObject col : page(columns(c.store, 0, ""), num(r, "page"), size(r))) out.add(card(c.store, u, col));
        return ok(out);
    }

    /** 系列课分类（客户端自己在前面加“全部”）。 */
    static JsonObject seriesColumnSort(JsonObject r, BackendServer.Ctx c) {
        return ok(c.store.list("series_categories"));
    }

    /** seriesColumnList 和 seriesColumnSearch：sort_id 0 为全部，keyword 按名称、讲师、机构找。 */
    static JsonObject seriesColumnList(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.user();
        JsonArray list = new JsonArray();
        for (JsonObject col : page(columns(c.store, num(r, "sort_id"), str(r, "keyword").trim()), num(r, "page"), size(r))) {
            JsonObject o = card(c.store, u, col);
            o.add("free_period", col.get("free_period"));
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return ok(d);
    }

    // ---- 详情 ----

    /** 栏目详情；user_series_arr.course_id 是用户上次看的一节，没看过时是第一节。 */
    static JsonObject seriesColumnInfo(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject col = c.store.find("series_columns", "id", num(r, "id"));
        if (col == null) return fail(-1, "系列课不存在");
        int id = num(col, "id");
        List<JsonObject> courses = courses(c.store, id);
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("lecturer_name", str(col, "lecturer_name"));
        Integer last = c.store.seriesLast.get(u.id + ":" + id);
        if (last != null || !courses.isEmpty()) {
            JsonObject arr = new JsonObject();
            arr.addProperty("course_id", last != null ? last : num(courses.get(0), "id"));
            d.add("user_series_arr", arr);
        }
        d.addProperty("service_rating", rating(c.store, id));
        d.addProperty("series_column_count", courses.size());
        d.addProperty("price", str(col, "price"));
        d.addProperty("guide_price", str(col, "guide_price"));
        return ok(d);
    }

    /** 一节课的详情；付费没买的课 is_payment 0，不给播放地址。打开一节就记成用户在这个栏目上次看的课，播放数加一。 */
    static JsonObject seriesCourseInfo(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject sc = c.store.find("series_courses", "id", num(r, "id"));
        if (sc == null) return fail(-1, "课程不存在");
        int id = num(sc, "id");
        int payment = payment(c.store, u, sc);
        c.store.seriesLast.put(u.id + ":" + num(sc, "series_column_id"), id);
        if (payment != 0) c.store.seriesVisits.merge(id, 1, Integer::sum);
        Store.Watch w = c.store.watch(u.id, 2, id);
        int[] tries = c.store.seriesAnswers.getOrDefault(u.id + ":" + id, new int[2]);
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("series_column_id", num(sc, "series_column_id"));
        JsonObject course = new JsonObject();
        course.addProperty("id", num(sc, "course_id"));
        d.add("course", course);
        d.addProperty("title", str(sc, "title"));
        d.addProperty("desc", str(sc, "desc"));
        d.addProperty("link_url", payment == 0 ? "" : c.store.url(str(sc, "link_url")));
        d.addProperty("course_number", num(sc, "course_number"));
        d.addProperty("visit", String.valueOf(c.store.seriesVisits.getOrDefault(id, 0)));
        d.addProperty("progress_times", w.progressTimes);
        d.addProperty("complete_playback_at", w.completePlaybackAt);
        d.addProperty("is_payment", payment);
        d.addProperty("is_like", c.store.seriesLikes.getOrDefault(u.id, Set.of()).contains(id) ? 1 : 2);
        d.addProperty("is_collect", c.store.seriesCollects.getOrDefault(u.id, new LinkedHashSet<>()).contains(id) ? 1 : 2);
        d.addProperty("is_answe", tries[1] == 0 && tries[0] < ANSWER_TRIES ? 1 : 0);
        d.addProperty("type", num(sc, "type"));
        for (String k : new String[] {"option_a", "option_b", "option_c", "option_d"}) d.addProperty(k, str(sc, k));
        d.addProperty("service_rating", rating(c.store, num(sc, "series_column_id")));
        return ok(d);
    }

    /** 章节列表：{id, title, is_payment}（0 未购买，1 免费，2 已购买），按 page/limit 分页。 */
    static JsonObject seriesCourseList(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        List<JsonObject> all = courses(c.store, num(r, "series_column_id"));
        JsonArray list = new JsonArray();
        for (JsonObject sc : page(all, num(r, "page"), size(r))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", num(sc, "id"));
            o.addProperty("title", str(sc, "title"));
            o.addProperty("is_payment", payment(c.store, u, sc));
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        d.addProperty("count", all.size());
        return ok(d);
    }

    // ---- 点赞、收藏 ----

    static JsonObject seriesCourseLike(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        Set<Integer> likes = c.store.seriesLikes.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
        List<Integer> ids = ids(c.store, r);
        if (ids.isEmpty()) return fail(-1, "课程不存在");
        boolean on = status(r) == 1;
        if (on) likes.addAll(ids); else likes.removeAll(ids);
        return ok(on ? "点赞成功" : "已取消点赞", on ? "点赞成功" : "已取消点赞");
    }

    /** 单个（course_id）或批量（course_ids "12,15"）收藏 / 取消收藏。 */
    static JsonObject seriesCourseCollect(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        Set<Integer> collects = c.store.seriesCollects.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
        List<Integer> ids = ids(c.store, r);
        if (ids.isEmpty()) return fail(-1, "课程不存在");
        boolean on = status(r) == 1;
        if (on) collects.addAll(ids); else collects.removeAll(ids);
        String msg = on ? "收藏成功" : "已取消收藏";
        return ok(msg, msg);
    }

    /** 我的收藏：最近收藏的在前，按 page/size 分页。 */
    static JsonObject seriesCourseCollectList(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        List<JsonObject> all = new ArrayList<>();
        for (int id : c.store.seriesCollects.getOrDefault(u.id, new LinkedHashSet<>())) {
            JsonObject sc = c.store.find("series_courses", "id", id);
            if (sc != null) all.add(0, sc);
        }
        JsonArray list = new JsonArray();
        for (JsonObject sc : page(all, num(r, "page"), size(r))) {
            int id = num(sc, "id");
            JsonObject col = c.store.find("series_columns", "id", num(sc, "series_column_id"));
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("series_column_id", num(sc, "series_column_id"));
            o.addProperty("series_course_id", id);
            o.addProperty("course_title", str(sc, "title"));
            o.addProperty("lecturer_name", str(col, "lecturer_name"));
            o.addProperty("course_number", num(sc, "course_number"));
            o.addProperty("thumbnail", c.store.url(str(sc, "thumbnail")));
            JsonObject uswr = new JsonObject();
            uswr.addProperty("resource_total_times", num(sc, "resource_total_times"));
            uswr.addProperty("progress_times", c.store.watch(u.id, 2, id).progressTimes);
            o.add("uswr", uswr);
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return ok(d);
    }

    // ---- 答题、评论 ----

    /** 没题或没买的课 → 0（“现在还不能答题哦”）；答对或机会用完后 → -1。 */
    static JsonObject seriesCourseAnswer(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject sc = c.store.find("series_courses", "id", num(r, "course_id"));
        if (sc == null || num(sc, "type") == 0 || payment(c.store, u, sc) == 0) return fail(0, "现在还不能答题哦");
        int[] tries = c.store.seriesAnswers.computeIfAbsent(u.id + ":" + num(sc, "id"), k -> new int[2]);
        if (tries[1] != 0 || tries[0] >= ANSWER_TRIES) return fail(-1, "答题机会已用完");
        tries[0]++;
        boolean right = normalize(str(r, "answer")).equals(normalize(str(sc, "answer")));
        if (right) tries[1] = 1;
        JsonObject d = new JsonObject();
        d.addProperty("is_right", right);
        d.addProperty("remaining_count", right ? 0 : ANSWER_TRIES - tries[0]);
        return ok(d, right ? "回答正确" : "回答错误");
    }

    /** 栏目的评论，最新的在前。 */
    static JsonObject seriesColumnCommentList(JsonObject r, BackendServer.Ctx c) {
        int columnId = num(r, "column_id");
        JsonArray list = new JsonArray();
        for (JsonObject m : c.store.seriesComments) {
            if (num(m, "series_column_id") == columnId) list.add(m);
        }
        JsonObject d = new JsonObject();
        d.addProperty("count", list.size());
        d.add("list", list);
        return ok(d);
    }

    /** 对一节课发评论，带星级（1-5）。 */
    static JsonObject seriesCourseComment(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject sc = c.store.find("series_courses", "id", num(r, "course_id"));
        if (sc == null) return fail(-1, "课程不存在");
        float rating = r.has("rating") ? r.get("rating").getAsFloat() : 0;
        JsonObject m = new JsonObject();
        m.addProperty("id", c.store.nextSeq());
        m.addProperty("user_id", u.id);
        m.addProperty("series_column_id", num(sc, "series_column_id"));
        m.addProperty("course_id", num(sc, "id"));
        m.addProperty("headimgurl", u.headimgurl);
        m.addProperty("user_name", u.name);
        m.addProperty("created_at", Store.now());
        m.addProperty("content", str(r, "content"));
        JsonObject detail = new JsonObject();
        detail.addProperty("title", str(sc, "title"));
        m.add("course_detail", detail);
        m.addProperty("rating", Math.max(0, Math.min(5, rating)));
        c.store.seriesComments.add(0, m);
        return ok("评论成功", "评论成功");
    }

    // ---- 购买 ----

    /** 下一个未支付的订单，回复调起微信支付的参数（假的：支付不重建，订单一直未支付）。 */
    static JsonObject createPayOrder(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject col = c.store.find("series_columns", "id", num(r, "series_column_id"));
        if (col == null) return fail(-1, "系列课不存在");
        if (num(col, "payment_type") != 0) return fail(-1, "该系列课免费，无需购买");
        if (c.store.seriesPaid(u.id, num(col, "id"))) return fail(-1, "您已购买该系列课");
        int orderId = UserCentre.createOrder(c.store, u.id, num(col, "id"));
        JsonObject pay = new JsonObject();
        pay.addProperty("appid", str(c.store.catalog.getAsJsonObject("config"), "app_id"));
        pay.addProperty("partnerid", "1900000001");
        // The prepayid is random text rather than one issued by WeChat Pay, and the sign below is
        // cut from a hash of the order id alone rather than computed over these parameters with a
        // merchant key as WeChat Pay requires, so a real WeChat client cannot complete a payment
        // with these values.
        pay.addProperty("prepayid", "wx" + Store.random(30));
        pay.addProperty("package", "Sign=WXPay");
        pay.addProperty("packageX", "Sign=WXPay");
        pay.addProperty("noncestr", Store.random(32));
        pay.addProperty("timestamp", String.valueOf(Store.now()));
        pay.addProperty("sign", Store.hash(String.valueOf(orderId)).substring(0, 32).toUpperCase());
        JsonObject d = new JsonObject();
        d.addProperty("order_id", orderId);
        d.add("pay_params", pay);
        return ok(d);
    }

    // ---- 观看初始化 ----

    /** 播放前的初始化：type 1 专栏排课、type 2 系列课程；课程不存在或系列课没买 → -1（客户端不播放）。 */
    static JsonObject watchInit(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        int id = num(r, "course_id");
        if (num(r, "type") == 2) {
            JsonObject sc = c.store.find("series_courses", "id", id);
            if (sc == null) return fail(-1, "课程不存在");
            if (payment(c.store, u, sc) == 0) return fail(-1, "请先购买该系列课");
        } else if (c.store.find("column_course_plans", "id", id) == null) {
            return fail(-1, "课程不存在");
        }
        c.store.watch(u.id, Math.max(1, num(r, "type")), id);
        return ok("", "初始化成功");
    }

    // ---- 内部（部门）课程：只给 is_department 为 1 的用户 ----

    static JsonObject departmentColumnList(JsonObject r, BackendServer.Ctx c) {
        department(c);
        String keyword = str(r, "keyword").trim();
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : c.store.list("department_columns")) {
            JsonObject col = e.getAsJsonObject();
            if (keyword.isEmpty() || str(col, "name").contains(keyword)) all.add(col);
        }
        JsonArray list = new JsonArray();
        for (JsonObject col : page(all, num(r, "page"), size(r))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", num(col, "id"));
            o.addProperty("name", str(col, "name"));
            o.addProperty("thumbnail", c.store.url(str(col, "thumbnail")));
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return ok(d);
    }

    static JsonObject departmentColumnInfo(JsonObject r, BackendServer.Ctx c) {
        Store.User u = department(c);
        JsonObject col = c.store.find("department_columns", "id", num(r, "id"));
        if (col == null) return fail(-1, "课程不存在");
        List<JsonObject> courses = departmentCourses(c.store, num(col, "id"));
        JsonObject d = new JsonObject();
        d.addProperty("id", num(col, "id"));
        d.addProperty("lecturer_name", courses.isEmpty() ? "" : str(courses.get(0), "lecturer_name"));
        Integer last = c.store.seriesLast.get(u.id + ":d" + num(col, "id"));
        if (last != null || !courses.isEmpty()) {
            JsonObject arr = new JsonObject();
            arr.addProperty("course_id", last != null ? last : num(courses.get(0), "id"));
            d.add("user_series_arr", arr);
        }
        d.addProperty("service_rating", 0);
        d.addProperty("series_column_count", courses.size());
        d.addProperty("price", "0.00");
        d.addProperty("guide_price", "0.00");
        return ok(d);
    }

    static JsonObject departmentCourseList(JsonObject r, BackendServer.Ctx c) {
        department(c);
        List<JsonObject> all = departmentCourses(c.store, num(r, "series_column_id"));
        JsonArray list = new JsonArray();
        for (JsonObject dc : page(all, num(r, "page"), size(r))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", num(dc, "id"));
            o.addProperty("title", str(dc, "title"));
            o.addProperty("is_payment", 1);
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        d.addProperty("count", all.size());
        return ok(d);
    }

    static JsonObject departmentCourseInfo(JsonObject r, BackendServer.Ctx c) {
        Store.User u = department(c);
        JsonObject dc = c.store.find("department_courses", "id", num(r, "id"));
        if (dc == null) return fail(-1, "课程不存在");
        c.store.seriesLast.put(u.id + ":d" + num(dc, "department_column_id"), num(dc, "id"));
        JsonObject d = new JsonObject();
        d.addProperty("id", num(dc, "id"));
        d.addProperty("series_column_id", num(dc, "department_column_id"));
        JsonObject course = new JsonObject();
        course.addProperty("id", num(dc, "id"));
        d.add("course", course);
        d.addProperty("title", str(dc, "title"));
        d.addProperty("desc", str(dc, "desc"));
        d.addProperty("link_url", c.store.url(str(dc, "link_url")));
        d.addProperty("course_number", num(dc, "course_number"));
        d.addProperty("visit", "0");
        d.addProperty("is_payment", 1);
        return ok(d);
    }

    // ---- 工具 ----

    private static Store.User department(BackendServer.Ctx c) {
        Store.User u = c.needUser();
        if (u.isDepartment != 1) throw new BackendServer.ApiError(-1, "您没有查看内部课程的权限");
        return u;
    }

    private static List<JsonObject> departmentCourses(Store store, int columnId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.list("department_courses")) {
            if (num(e.getAsJsonObject(), "department_column_id") == columnId) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** 系列课栏目：sort_id 0 为全部；keyword 空为全部。 */
    private static List<JsonObject> columns(Store store, int sortId, String keyword) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.list("series_columns")) {
            JsonObject col = e.getAsJsonObject();
            if (sortId != 0 && num(col, "sort_id") != sortId) continue;
            if (!keyword.isEmpty() && !(str(col, "name").contains(keyword) || str(col, "lecturer_name").contains(keyword)
                    || str(col, "merchant_name").contains(keyword))) continue;
            out.add(col);
        }
        return out;
    }

    private static List<JsonObject> courses(Store store, int columnId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.list("series_courses")) {
            if (num(e.getAsJsonObject(), "series_column_id") == columnId) out.add(e.getAsJsonObject());
        }
        out.sort((a, b) -> num(a, "course_number") - num(b, "course_number"));
        return out;
    }

    /** 栏目卡片；payment_type 0 付费未购买，1 免费，2 已购买。 */
    private static JsonObject card(Store store, Store.User u, JsonObject col) {
        int id = num(col, "id");
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", str(col, "name"));
        o.addProperty("thumbnail", store.url(str(col, "thumbnail")));
        o.addProperty("merchant_name", str(col, "merchant_name"));
        o.addProperty("visit", String.valueOf(num(col, "visit")));
        o.addProperty("series_column_count", courses(store, id).size());
        int type = num(col, "payment_type");
        o.addProperty("payment_type", type == 0 && u != null && store.seriesPaid(u.id, id) ? 2 : type);
        return o;
    }

    /** 一节课对用户：0 付费未购买，1 免费（栏目免费或试听课），2 已购买。 */
    private static int payment(Store store, Store.User u, JsonObject sc) {
        JsonObject col = store.find("series_columns", "id", num(sc, "series_column_id"));
        if (col == null || num(col, "payment_type") != 0) return 1;
        if (store.seriesPaid(u.id, num(col, "id"))) return 2;
        return num(sc, "is_free") == 1 ? 1 : 0;
    }

    /** 栏目评分，十分制（评论星级平均 × 10），没有评论时 0。 */
    private static int rating(Store store, int columnId) {
        float sum = 0;
        int n = 0;
        for (JsonObject m : store.seriesComments) {
            if (num(m, "series_column_id") == columnId) {
                sum += m.get("rating").getAsFloat();
                n++;
            }
        }
        return n == 0 ? 0 : Math.round(sum * 10 / n);
    }

    /** 单个用 course_id，否则拆 course_ids 逗号列表；只留存在的系列课程。 */
    private static List<Integer> ids(Store store, JsonObject r) {
        List<Integer> out = new ArrayList<>();
        if (num(r, "course_id") != 0) {
            if (store.find("series_courses", "id", num(r, "course_id")) != null) out.add(num(r, "course_id"));
            return out;
        }
        for (String s : str(r, "course_ids").split(",")) {
            try {
                int id = Integer.parseInt(s.trim());
                if (id != 0 && store.find("series_courses", "id", id) != null) out.add(id);
            } catch (NumberFormatException ignored) {
                // 空项或非数字的项不算
            }
        }
        return out;
    }

    /** 动作：status 1 做，2 取消。 */
    private static int status(JsonObject r) {
        return num(r, "status");
    }

    /** 多选答案不论顺序和分隔符（"A;C" 与 "C,A" 相同）。 */
    private static String normalize(String answer) {
        char[] letters = answer.toUpperCase().replaceAll("[^A-D]", "").toCharArray();
        java.util.Arrays.sort(letters);
        return new String(letters);
    }

    private static int size(JsonObject r) {
        int n = num(r, "limit") != 0 ? num(r, "limit") : num(r, "size");
        return n <= 0 ? 10 : n;
    }

    private static List<JsonObject> page(List<JsonObject> all, int page, int size) {
        int from = Math.max(0, (Math.max(1, page) - 1) * size);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
    }
}
