/*
 * Sets up a logged-in state without going through the login screens. as finds or creates the
 * backend user, logs it in at the store, and writes the resulting tokens, key and profile into the
 * app's userInfo preferences. home can then launch straight to the main screen. withTabs waits for
 * the main screen's ViewPager adapter.
 */
package com.zalvavia.mm;

import android.app.Activity;
import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

/**
 * A user of the backend replacement who has logged in on this device before: what the app's login stores, and the
 * key that getConfig stored on that run (a screen opened first sends its requests before getConfig answers again).
 */
public final class SignedIn {

    private SignedIn() {
    }

    /** Logs the user with this phone in at the backend (a new user when none has it) and stores the login. */
    public static Store.User as(BackendServer server, String phone) {
        Store.User u;
        // The store is locked because the backend's own threads use it too; lookup and creation in
        // one block keep two callers from creating the same phone twice.
        synchronized (server.store) {
            u = server.store.userByPhone(phone);
            if (u == null) {
                u = server.store.newUser(phone);
            }
        }
        return as(server, u);
    }

    /** Logs this user in at the backend and stores what the app's login stores. */
    public static Store.User as(BackendServer server, Store.User u) {
        JsonObject token;
        synchronized (server.store) {
            // The login result holds a token object whose access, refresh and expiry fields are
            // copied below.
            token = server.store.login(u).getAsJsonObject("token");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putInt("ID", u.id)
                .putString("access_token", token.get("access_token").getAsString())
                .putString("refresh_token", token.get("refresh_token").getAsString())
                .putInt("expires_in", token.get("expires_in").getAsInt())
                .putLong("last_token_refresh_time", System.currentTimeMillis() / 1000)
                .putString("decrypt_key", server.store.key)
                .putBoolean("privacy_agreed", true)
                .putBoolean("has_shown_pwd_dialog", true)
                .putString("phone", u.phone).putString("mobile", u.phone)
                .putString("name", u.name).putString("nickname", u.nickname)
                .putString("unionid", u.unionid).putString("openid", u.openid)
                .putString("password", u.passwordHash == null ? "0" : "1")
                .putInt("identification", 100000 + u.id)
                .putInt("is_department", u.isDepartment)
                .putInt("identity_service", u.identityService)
                .commit();
        return u;
    }

    /** Launcher → home (ShowActivity) as the logged-in user, once its tabs are set up (after startControl answers). */
    public static Activity home() throws Exception {
        return withTabs(AppRun.next(AppRun.launch()));
    }

    /** The main screen once startControl has answered and its tabs are set up, as a user sees it before tapping one. */
    public static Activity withTabs(Activity home) throws InterruptedException {
        // The cast assumes view_pager is a ViewPager; a null adapter means the tabs are not built
        // yet, so the wait goes on.
        AppRun.waitUntil(() -> ((ViewPager) home.findViewById(R.id.view_pager)).getAdapter() != null);
        return home;
    }
}
