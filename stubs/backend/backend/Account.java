/*
 * 本机运行和测试 App 用的后端替身（a replacement of the app's own backend, for running and testing the app on
 * this machine）的启动配置和账号接口：getConfig、短信验证码、验证码登录、密码登录、微信登录、刷新 Token、
 * 个人信息、上传；验证码校验、设置和找回密码、绑定手机、换绑微信、修改资料、注销、打开统计。微信登录不重建：WeChat SDK 交回的 code 就当作微信身份。
 */
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.num;
import static backend.BackendServer.ok;
import static backend.BackendServer.str;

import com.google.gson.JsonObject;

final class Account {
    private Account() {
    }

    static void register(BackendServer s) {
        s.onPlain("/apiC2/common/getConfig", Account::getConfig);
        s.on("/apiC2/common/startControl", Account::startControl);
        s.on("/apiC2/common/getNotice", Account::getNotice);
        s.on("/apiC2/getPhoneVCode", Account::getPhoneVCode);
        s.on("/apiC2/login", Account::login);
        s.on("/apiC2/passwordLogin", Account::passwordLogin);
        s.on("/apiC2/wxLogin", Account::wxLogin);
        s.onPlain("/apiC2/refresh", Account::refresh);
        s.on("/apiC2/user/getInfo", Account::getInfo);
        s.on("/apiC2/common/upload", Account::upload);
        s.on("/apiC2/verifyPhoneVCode", Account::verifyPhoneVCode);
        s.on("/apiC2/user/setPassword", Account::setPassword);
        s.on("/apiC2/common/forgetPassword", Account::forgetPassword);
        s.on("/apiC2/user/bindPhone", Account::bindPhone);
        s.on("/apiC2/user/wxChangeBinding", Account::wxChangeBinding);
        s.on("/apiC2/user/updateUser", Account::updateUser);
        s.on("/apiC2/user/logOut", Account::logOut);
        s.on("/apiC2/stat/un_app", Account::statUnApp);
    }

    /** 明文。每个键都要给（缺的键会删掉客户端的配置）；socket 地址是本服务自己的回环地址。 */
    static JsonObject getConfig(JsonObject r, BackendServer.Ctx c) {
        JsonObject cfg = c.store.catalog.getAsJsonObject("config");
        JsonObject d = new JsonObject();
        d.addProperty("deal", str(cfg, "deal"));
        d.addProperty("userPrivacy", str(cfg, "userPrivacy"));
        d.addProperty("qw_customer", c.store.url(str(cfg, "qw_customer")));
        d.addProperty("about_us", str(cfg, "about_us"));
        d.addProperty("decrypt_key", c.store.key);
        d.addProperty("ip", "127.0.0.1");
        d.addProperty("app_id", str(cfg, "app_id"));
        d.addProperty("share_backup_domain", c.store.baseUrl);
        d.addProperty("watch_record_time", num(cfg, "watch_record_time"));
        d.addProperty("chat_ip", "127.0.0.1");
        d.addProperty("watch_service_domain", c.server.sockets.courseUrl());
        return ok(d);
    }

    /** 首页开关（show_pick 决定有没有论坛页），来自 catalog 的 start_control。 */
    static JsonObject startControl(JsonObject r, BackendServer.Ctx c) {
        return ok(c.store.catalog.getAsJsonObject("start_control"));
    }

    static JsonObject getNotice(JsonObject r, BackendServer.Ctx c) {
        JsonObject d = new JsonObject();
        d.addProperty("content", str(c.store.catalog, "notice"));
        return ok(d);
    }

    /** 手机号不对时 200 + 空 data（客户端提示“请输入正确的手机号”）；验证码只打到日志。 */
    static JsonObject getPhoneVCode(JsonObject r, BackendServer.Ctx c) {
        String phone = str(r, "phone");
        if (!phone.matches("1[3-9]\\d{9}")) return ok("", "请输入正确的手机号");
        c.store.issueSms(phone);
        return ok("1", "验证码已发送");
    }

    /** 验证码登录：新手机号注册。 */
    static JsonObject login(JsonObject r, BackendServer.Ctx c) {
        String phone = str(r, "phone");
        if (!c.store.checkSms(phone, num(r, "vcode"))) return fail(-1, "验证码错误或已过期");
        Store.User u = c.store.userByPhone(phone);
        return ok(c.store.login(u != null ? u : c.store.newUser(phone)), "登录成功");
    }

    static JsonObject passwordLogin(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.store.userByPhone(str(r, "phone"));
        if (u == null) return fail(20005, "当前手机号暂未注册");
        if (u.passwordHash == null) return fail(20006, "当前账户未设置密码");
        if (!u.passwordHash.equals(Store.hash(str(r, "password")))) return fail(-1, "密码错误");
        return ok(c.store.login(u), "登录成功");
    }

    static JsonObject wxLogin(JsonObject r, BackendServer.Ctx c) {
        String code = str(r, "code");
        if (code.isEmpty()) return fail(-1, "微信授权失败");
        // WeChat authorization codes can be exchanged only once and expire soon after they are
        // issued. Here the code is never sent to WeChat, and the same code logs in the same user
        // on every call.
        return ok(c.store.login(c.store.userByWx(code)), "登录成功");
    }

    /** 明文请求和回复：{"refresh_token"} → {"token":{...}}；失效 → -1（客户端回登录页）。 */
    static JsonObject refresh(JsonObject r, BackendServer.Ctx c) {
        return ok(c.store.refresh(str(r, "refresh_token")));
    }

    static JsonObject getInfo(JsonObject r, BackendServer.Ctx c) {
        return ok(c.needUser().profile());
    }

    /** multipart：文件存在内存里，回复本服务上的地址（GET /files/<name>）。 */
    static JsonObject upload(JsonObject r, BackendServer.Ctx c) {
        if (c.file == null || c.file.bytes.length == 0) return fail(-1, "请选择要上传的文件");
        String name = c.file.name == null ? "" : c.file.name;
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".jpg";
        String stored = "u" + c.store.nextSeq() + "_" + Store.random(6) + ext;
        c.store.files.put(stored, new Store.Blob(c.file.type, c.file.bytes));
        JsonObject d = new JsonObject();
        d.addProperty("url", c.store.baseUrl + "/files/" + stored);
        return ok(d, "上传成功");
    }

    // ---- 密码、绑定手机和微信、资料、注销、打开统计 ----

    /** 只校验，不作废（setPassword、bindPhone 还要用同一个验证码）。 */
    static JsonObject verifyPhoneVCode(JsonObject r, BackendServer.Ctx c) {
        if (!c.store.checkSms(str(r, "phone"), num(r, "vcode"))) return fail(-1, "验证码错误或已过期");
        return ok("1", "验证成功");
    }

    /** 客户端已校验密码规则（6-10 位，含字母和数字）；这里只存散列。 */
    static JsonObject setPassword(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        if (!c.store.checkSms(str(r, "phone"), num(r, "vcode"))) return fail(-1, "验证码错误或已过期");
        if (str(r, "password").isEmpty()) return fail(-1, "请输入密码");
        u.passwordHash = Store.hash(str(r, "password"));
        return ok("1", "密码设置成功");
    }

    static JsonObject forgetPassword(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.store.userByPhone(str(r, "phone"));
        if (u == null) return fail(20005, "当前手机号暂未注册");
        if (!c.store.checkSms(str(r, "phone"), num(r, "vcode"))) return fail(-1, "验证码错误或已过期");
        if (str(r, "password").isEmpty()) return fail(-1, "请输入密码");
        u.passwordHash = Store.hash(str(r, "password"));
        return ok("1", "密码设置成功");
    }

    /** 手机号已属于另一个账号时回复 20011；repeat_confirm "1" 时把它从那个账号移到当前账号。 */
    static JsonObject bindPhone(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        String phone = str(r, "phone");
        if (!phone.matches("1[3-9]\\d{9}")) return fail(-1, "请输入正确的手机号码");
        if (!c.store.checkSms(phone, num(r, "vcode"))) return fail(-1, "验证码错误或已过期");
        Store.User other = c.store.userByPhone(phone);
        if (other != null && other != u) {
            if (!"1".equals(str(r, "repeat_confirm"))) return fail(20011, "该手机号已绑定其他账号，是否改绑到当前账号？");
            other.phone = "";
        }
        u.phone = phone;
        return ok("1", "绑定成功");
    }

    /** code 是 WeChat SDK 交回的微信身份；它已属于另一个账号时回复 20001，repeat_confirm 1 时移到当前账号。 */
    static JsonObject wxChangeBinding(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        String code = str(r, "code");
        if (code.isEmpty()) return fail(-1, "微信授权失败");
        for (Store.User other : c.store.users.values()) {
            if (other != u && !other.deleted && code.equals(other.wxCode)) {
                if (num(r, "repeat_confirm") != 1) return fail(20001, "当前微信已绑定其他账号");
                other.wxCode = null;
                other.openid = other.unionid = "";
            }
        }
        u.wxCode = code;
        // WeChat hands out openid and unionid only when a server exchanges the authorization code
        // for an access token. Here both are derived from a hash of the code itself, so rebinding
        // with the same code always gives the same pair.
        u.openid = "o" + Store.hash("openid:" + code).substring(0, 27);
        u.unionid = "u" + Store.hash("unionid:" + code).substring(0, 27);
        return ok("1", "换绑成功");
    }

    /** "" 表示不改。 */
    static JsonObject updateUser(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        if (!str(r, "name").isEmpty()) u.name = u.nickname = str(r, "name");
        if (!str(r, "headimgurl").isEmpty()) u.headimgurl = str(r, "headimgurl");
        return ok("1", "修改成功");
    }

    /** 注销：账号作废，它的 Token 随之失效（206）。 */
    static JsonObject logOut(JsonObject r, BackendServer.Ctx c) {
        Store.User u = c.needUser();
        u.deleted = true;
        u.phone = "";
        u.wxCode = null;
        return ok("1", "注销成功");
    }

    /** 打开 App 的统计：pv 每次加一，uv 按设备号去重。 */
    static JsonObject statUnApp(JsonObject r, BackendServer.Ctx c) {
        c.store.appOpens++;
        String device = c.device().isEmpty() ? str(r, "android_id") : c.device();
        c.store.appDevices.add(device);
        JsonObject android = new JsonObject();
        android.addProperty("pv", c.store.appOpens);
        android.addProperty("uv", c.store.appDevices.size());
        JsonObject d = new JsonObject();
        d.add("android", android);
        return ok(d);
    }
}
