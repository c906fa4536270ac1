/*
 * 本机运行和测试 App 用的后端替身（a replacement of the app's own backend, for running and testing the app on
 * this machine）的消息和社区接口：客服通讯录、会话列表、客服消息历史、已读、举报、系统通知、
 * 意见反馈和反馈列表、论坛评论列表以及论坛里用到的评论、点赞、删除。客服消息本身走聊天 socket（Sockets）。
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
import java.util.List;

public final class Messages {
    private Messages() {
    }

    static void register(BackendServer s) {
        s.on("/apiC2/user/getUserServerContacts", Messages::contacts);
        s.on("/apiC2/user/getUserChatList", Messages::chatList);
        s.on("/apiC2/message/getServiceMessageList", Messages::serviceMessages);
        s.on("/apiC2/message/setRead", Messages::setRead);
        s.on("/apiC2/message/report", Messages::report);
        s.on("/apiC2/user/getUserSms", Messages::userSms);
        s.on("/apiC2/user/feedback", Messages::feedback);
        s.on("/apiC2/user/getFeedbackList", Messages::feedbackList);
        s.on("/apiC2/forum/getCommentList", Messages::forumList);
        s.on("/apiC2/course/addComment", Messages::addComment);
        s.on("/apiC2/course/commentLike", Messages::commentLike);
        s.on("/apiC2/course/delComment", Messages::delComment);
    }

    // ---- 客服 ----

    /** 客服通讯录，keyword 按昵称或名字过滤。 */
    static JsonObject contacts(JsonObject r, BackendServer.Ctx c) {
        c.needUser();
        String kw = str(r, "keyword").trim();
        JsonArray out = new JsonArray();
        for (JsonElement e : c.store.list("services")) {
            JsonObject s = e.getAsJsonObject();
            if (!kw.isEmpty() && !str(s, "nickname").contains(kw) && !str(s, "name").contains(kw)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("service_id", num(s, "service_id"));
            o.addProperty("nickname", str(s, "nickname"));
            o.addProperty("name", str(s, "name"));
            o.addProperty("head_img", c.store.url(str(s, "head_img")));
            out.add(o);
        }
        return ok(out);
    }

    /** 会话列表：用户和每个客服的最后一条消息，未读 = 客服发来且未读的条数；最近的会话在前。 */
    static JsonObject chatList(JsonObject r, BackendServer.Ctx c) {
        int userId = c.needUser().id;
        List<JsonObject> last = new ArrayList<>();
        JsonArray out = new JsonArray();
        for (int i = c.store.chatMessages.size() - 1; i >= 0; i--) {
            JsonObject m = c.store.chatMessages.get(i);
            if (num(m, "user_id") != userId) continue;
            int sid = num(m, "service_id");
            if (last.stream().anyMatch(x -> num(x, "service_id") == sid)) continue;
            last.add(m);
            int unread = 0;
            for (JsonObject x : c.store.chatMessages) {
                if (num(x, "user_id") == userId && num(x, "service_id") == sid && num(x, "source") == 1 && num(x, "is_read") == 0) unread++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("customer_ser_id", sid);
            o.addProperty("name", str(c.store.find("services", "service_id", sid), "nickname"));
            o.addProperty("last_message", str(m, "content"));
            o.addProperty("last_message_at", Sockets.dateTime(m.get("created_at").getAsLong()));
            o.addProperty("last_message_type", num(m, "type"));
            o.addProperty("unread", unread);
            out.add(o);
        }
        return ok(out);
    }

    /** 和一个客服的消息历史，按页（limit 条，最新的在第 1 页），每页内按时间先后。 */
    static JsonObject serviceMessages(JsonObject r, BackendServer.Ctx c) {
        int userId = c.needUser().id;
        int sid = num(r, "service_id");
        int limit = Math.max(1, num(r, "limit"));
        int page = Math.max(1, num(r, "page"));
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject m : c.store.chatMessages) {
            if (num(m, "user_id") == userId && num(m, "service_id") == sid) all.add(m);
        }
        int to = Math.max(0, all.size() - (page - 1) * limit);
        JsonArray list = new JsonArray();
        for (JsonObject m : all.subList(Math.max(0, to - limit), to)) {
            JsonObject o = m.deepCopy();
            o.addProperty("created_at", Sockets.dateTime(m.get("created_at").getAsLong()));
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return ok(d);
    }

    /** 用户读了和这个客服的消息：客服发来的都记为已读。 */
    static JsonObject setRead(JsonObject r, BackendServer.Ctx c) {
        int userId = c.needUser().id;
        int n = 0;
        for (JsonObject m : c.store.chatMessages) {
            if (num(m, "user_id") == userId && num(m, "service_id") == num(r, "service_id") && num(m, "source") == 1 && num(m, "is_read") == 0) {
                m.addProperty("is_read", 1);
                n++;
            }
        }
        return ok(String.valueOf(n));
    }

    /** 举报客服：至少一份证据。 */
    static JsonObject report(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        if (c.store.find("services", "service_id", num(r, "be_report_user_id")) == null) return fail(-1, "被举报的客服不存在");
        if (str(r, "evidence_materials").isEmpty()) return fail(-1, "请至少上传一张图片作为证据");
        if (num(r, "type") < 1 || num(r, "type") > 6) return fail(-1, "请选择举报类型");
        JsonObject o = r.deepCopy();
        o.remove("common");
        o.addProperty("report_user_id", u.id);
        o.addProperty("created_at", Store.now());
        c.store.reports.add(o);
        return ok("1", "举报已提交");
    }

    // ---- 系统通知和意见反馈 ----

    /** 系统通知：catalog 的 system_notices（课程通知带上排课的 id），再加上这个用户自己的通知（反馈回复），最新的在前。 */
    static JsonObject userSms(JsonObject r, BackendServer.Ctx c) {
        int userId = c.needUser().id;
        JsonArray out = new JsonArray();
        for (int i = c.store.notices.size() - 1; i >= 0; i--) {
            if (num(c.store.notices.get(i), "user_id") == userId) out.add(c.store.notices.get(i));
        }
        for (JsonElement e : c.store.list("system_notices")) {
            JsonObject n = e.getAsJsonObject().deepCopy();
            n.addProperty("publish_at", Sockets.dateTime(c.store.startedAt + num(n, "published_in")));
            n.addProperty("time", str(n, "publish_at"));
            n.remove("published_in");
            JsonObject plan = c.store.find("column_course_plans", "id", num(n, "column_course_plan_id"));
            if (plan != null) {
                // 通知没有 playStatus，客户端走 extras 分支，把 course_id 当排课 id 读（同分享链接的 courseId）。
                n.addProperty("course_id", num(plan, "id"));
                n.addProperty("column_id", num(plan, "column_id"));
                n.addProperty("column_plan_id", num(plan, "column_plan_id"));
            }
            n.addProperty("thumbnail", c.store.url(str(n, "thumbnail")));
            out.add(n);
        }
        return ok(out);
    }

    static JsonObject feedback(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        String content = str(r, "content").trim();
        if (content.isEmpty()) return fail(-1, "请填写反馈内容");
        if (content.length() > 200) return fail(-1, "反馈内容不能超过200字");
        if (num(r, "type") < 1 || num(r, "type") > 4) return fail(-1, "请选择反馈类型");
        JsonObject f = new JsonObject();
        f.addProperty("id", c.store.nextSeq());
        f.addProperty("user_id", u.id);
        f.addProperty("type", num(r, "type"));
        f.addProperty("content", content);
        f.addProperty("img_url", str(r, "img_url"));
        f.addProperty("status", 1);
        f.addProperty("created_at", Sockets.dateTime(Store.now()));
        f.addProperty("reply_content", "");
        f.addProperty("reply_name", "");
        f.addProperty("reply_at", "");
        f.addProperty("reply_headimgurl", "");
        c.store.feedbacks.add(f);
        return ok("1", "反馈已提交");
    }

    /** 这个用户的反馈，最新的在前。 */
    static JsonObject feedbackList(JsonObject r, BackendServer.Ctx c) {
        int userId = c.needUser().id;
        JsonArray out = new JsonArray();
        for (int i = c.store.feedbacks.size() - 1; i >= 0; i--) {
            if (num(c.store.feedbacks.get(i), "user_id") == userId) out.add(c.store.feedbacks.get(i));
        }
        return ok(out);
    }

    /**
     * 客服回复一条反馈（App 里没有回复的一方；测试或工具先 synchronized (store) 再调用）：反馈记为已回复，
     * 用户的系统通知里多一条 notice_type 4。
     */
    public static void replyFeedback(Store store, int feedbackId, int serviceId, String reply) {
        for (JsonObject f : store.feedbacks) {
            if (num(f, "id") != feedbackId) continue;
            JsonObject s = store.find("services", "service_id", serviceId);
            f.addProperty("status", 2);
            f.addProperty("reply_content", reply);
            f.addProperty("reply_name", str(s, "nickname"));
            f.addProperty("reply_at", Sockets.dateTime(Store.now()));
            f.addProperty("reply_headimgurl", store.url(str(s, "head_img")));
            JsonObject n = new JsonObject();
            n.addProperty("user_id", num(f, "user_id"));
            n.addProperty("notice_type", 4);
            n.addProperty("detail_view_mode", 1);
            n.addProperty("title", "您的反馈有了回复");
            n.addProperty("summary", reply);
            n.addProperty("content", reply);
            n.addProperty("thumbnail", "");
            n.addProperty("publish_at", str(f, "reply_at"));
            n.addProperty("time", str(f, "reply_at"));
            n.addProperty("feedback", str(f, "content"));
            JsonArray img = new JsonArray();
            for (String u : str(f, "img_url").split(",")) {
                if (!u.isEmpty()) img.add(u);
            }
            n.add("img", img);
            store.notices.add(n);
        }
    }

    // ---- 论坛 ----

    /** 论坛：所有课程的顶层评论，最新的在前，按页；每条带它下面的全部回复（回复的回复也在内），先后排列。 */
    static JsonObject forumList(JsonObject r, BackendServer.Ctx c) {
        int userId = c.needUser().id;
        int size = Math.max(1, num(r, "size"));
        int page = Math.max(1, num(r, "page"));
        List<JsonObject> top = new ArrayList<>();
        for (int i = c.store.comments.size() - 1; i >= 0; i--) {
            if (num(c.store.comments.get(i), "parent_id") == 0) top.add(c.store.comments.get(i));
        }
        JsonArray list = new JsonArray();
        for (JsonObject t : top.subList(Math.min(top.size(), (page - 1) * size), Math.min(top.size(), page * size))) {
            JsonObject o = commentView(c.store, t, userId);
            o.addProperty("rating", num(t, "rating"));
            JsonObject course = new JsonObject();
            course.addProperty("id", num(t, "course_id"));
            course.addProperty("title", str(c.store.find("courses", "id", num(t, "course_id")), "title"));
            o.add("course_detail", course);
            JsonArray replies = new JsonArray();
            for (JsonObject x : c.store.comments) {
                if (x != t && rootOf(c.store, x) == t) replies.add(commentView(c.store, x, userId));
            }
            o.add("reply_list", replies);
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return ok(d);
    }

    static JsonObject commentView(Store store, JsonObject m, int userId) {
        Store.User u = store.users.get(num(m, "user_id"));
        JsonObject o = new JsonObject();
        o.addProperty("id", num(m, "id"));
        o.addProperty("user_id", num(m, "user_id"));
        o.addProperty("user_name", u == null ? "" : u.nickname);
        o.addProperty("headimgurl", u == null ? "" : store.url(u.headimgurl));
        o.addProperty("content", str(m, "content"));
        o.addProperty("created_at", num(m, "created_at"));
        o.addProperty("likes", m.getAsJsonArray("liked_by").size());
        o.addProperty("user_like_status", m.getAsJsonArray("liked_by").contains(new com.google.gson.JsonPrimitive(userId)) ? 1 : 0);
        return o;
    }

    private static JsonObject comment(Store store, int id) {
        for (JsonObject m : store.comments) {
            if (num(m, "id") == id) return m;
        }
        return null;
    }

    private static JsonObject rootOf(Store store, JsonObject m) {
        JsonObject p = m;
        while (p != null && num(p, "parent_id") != 0) p = comment(store, num(p, "parent_id"));
        return p;
    }

    /** 评论或回复（parent_id 为被回复的评论或回复）。data 是字符串（CommentSuccessBean）。 */
    static JsonObject addComment(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        String content = str(r, "content").trim();
        if (content.isEmpty()) return fail(-1, "评论内容不能为空");
        JsonObject parent = num(r, "parent_id") == 0 ? null : comment(c.store, num(r, "parent_id"));
        if (num(r, "parent_id") != 0 && parent == null) return fail(-1, "评论不存在");
        int courseId = parent != null ? num(parent, "course_id") : num(r, "course_id");
        if (c.store.find("courses", "id", courseId) == null) return fail(-1, "课程不存在");
        JsonObject m = c.store.addComment(u.id, courseId, parent == null ? 0 : num(parent, "id"), content);
        m.addProperty("rating", Math.round(r.has("rating") ? r.get("rating").getAsFloat() : 0));
        m.addProperty("column_course_plan_id", num(r, "column_course_plan_id"));
        m.addProperty("is_forum", num(r, "is_forum"));
        return ok(String.valueOf(num(m, "id")), "评论成功");
    }

    /** 点赞（type 1）或取消点赞（type 2）一条评论或回复（comment_id）。 */
    static JsonObject commentLike(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject m = comment(c.store, num(r, "comment_id"));
        if (m == null) return fail(-1, "评论不存在");
        JsonArray by = m.getAsJsonArray("liked_by");
        com.google.gson.JsonPrimitive me = new com.google.gson.JsonPrimitive(u.id);
        if (num(r, "type") == 2) {
            by.remove(me);
            return ok("0", "已取消点赞");
        }
        if (!by.contains(me)) by.add(me);
        return ok("1", "点赞成功");
    }

    /** 删除自己的评论或回复（连同它下面的回复）。 */
    static JsonObject delComment(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        JsonObject m = comment(c.store, num(r, "id"));
        if (m == null) return fail(-1, "评论不存在");
        if (num(m, "user_id") != u.id) return fail(-1, "只能删除自己的评论");
        c.store.comments.removeIf(x -> {
            for (JsonObject p = x; p != null; p = num(p, "parent_id") == 0 ? null : comment(c.store, num(p, "parent_id"))) {
                if (p == m) return true;
            }
            return false;
        });
        return ok("1", "删除成功");
    }
}
