package com.zalvavia.mm.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import androidx.viewpager.widget.ViewPager;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.R;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

/** Issue 13 test helper: a seed user of the backend logs in (the backend issues the tokens), then the app starts. */
public final class LiveRun {

    private LiveRun() {
    }

    /**
     * A new process starts with the click guard unset; Robolectric restarts the clock for each test while the guard's
     * static time stays, so it is unset here as a new process would have it.
     */
    public static void resetClickGuard() throws Exception {
        java.lang.reflect.Field last = com.alivc.live.commonutils.FastClickUtil.class.getDeclaredField("lastAcceptedTime");
        last.setAccessible(true);
        last.setLong(null, -1);
    }

    /** Logs the seed user with this phone in through the backend and stores what the app's login stores. */
    public static Store.User login(BackendServer server, String phone) throws Exception {
        resetClickGuard();
        Store.User u;
        JsonObject token;
        synchronized (server.store) {
            u = server.store.userByPhone(phone);
            token = server.store.login(u).getAsJsonObject("token");
        }
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
        e.putInt("ID", u.id).putString("name", u.name).putString("nickname", u.nickname).putString("phone", u.phone)
                .putString("mobile", u.phone).putString("password", "1").putInt("identity_service", u.identityService)
                .putString("unionid", "u1").putBoolean("privacy_agreed", true)
                .putString("access_token", token.get("access_token").getAsString())
                .putString("refresh_token", token.get("refresh_token").getAsString())
                .putInt("expires_in", token.get("expires_in").getAsInt())
                .putLong("last_token_refresh_time", System.currentTimeMillis() / 1000).commit();
        return u;
    }

    /** Launcher → home (ShowActivity) as the logged-in user, once its tabs are set up (after startControl answers). */
    public static Activity home() throws Exception {
        Activity main = AppRun.launch();
        Activity home = AppRun.next(main);
        AppRun.waitUntil(() -> ((ViewPager) home.findViewById(R.id.view_pager)).getAdapter() != null);
        return home;
    }
}
