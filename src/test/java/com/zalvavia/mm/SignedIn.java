package com.zalvavia.mm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

/** A user of the backend replacement who has logged in on this device before (the tokens a login stores). */
public final class SignedIn {

    private SignedIn() {
    }

    /**
     * The click guard (FastClickUtil) keeps its last accepted time in a static field, which outlives a test in
     * this JVM while the clock starts again: a new test starts as a newly started app would.
     */
    public static void freshClickGuard() {
        try {
            java.lang.reflect.Field f = com.alivc.live.commonutils.FastClickUtil.class.getDeclaredField("lastAcceptedTime");
            f.setAccessible(true);
            f.setLong(null, -1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs the seed user with this phone in at the backend and stores what the app's login stores. */
    public static Store.User as(BackendServer server, String phone) {
        Store.User u;
        synchronized (server.store) {
            u = server.store.userByPhone(phone);
        }
        return as(server, u);
    }

    /** Logs this user in at the backend and stores what the app's login stores. */
    public static Store.User as(BackendServer server, Store.User u) {
        freshClickGuard();
        JsonObject login;
        synchronized (server.store) {
            login = server.store.login(u);
        }
        JsonObject token = login.getAsJsonObject("token");
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
        e.putInt("ID", u.id)
                .putString("access_token", token.get("access_token").getAsString())
                .putString("refresh_token", token.get("refresh_token").getAsString())
                .putInt("expires_in", token.get("expires_in").getAsInt())
                .putLong("last_token_refresh_time", System.currentTimeMillis() / 1000)
                .putBoolean("privacy_agreed", true)
                .putString("phone", u.phone).putString("mobile", u.phone)
                .putString("name", u.name).putString("nickname", u.nickname)
                .putString("unionid", u.unionid).putString("openid", u.openid)
                .putString("password", u.passwordHash == null ? "0" : "1")
                .putInt("identification", 100000 + u.id)
                .commit();
        return u;
    }
}
