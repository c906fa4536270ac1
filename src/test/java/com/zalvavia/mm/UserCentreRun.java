package com.zalvavia.mm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

/** Issue 14's test helper: a user logged in through the backend replacement, and the app started as they'd start it. */
public final class UserCentreRun {

    private UserCentreRun() {
    }

    /** Logs phone in at the backend and stores what the app's login stores (ids, tokens, profile, privacy accepted). */
    public static Store.User login(BackendServer server, String phone) {
        Store.User u;
        JsonObject tokens;
        synchronized (server.store) {
            u = server.store.userByPhone(phone);
            if (u == null) {
                u = server.store.newUser(phone);
            }
            tokens = server.store.login(u).getAsJsonObject("token");
        }
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
        e.putInt("ID", u.id).putString("phone", u.phone).putString("name", u.name).putString("nickname", u.nickname)
                .putInt("identification", 100000 + u.id)
                .putString("access_token", tokens.get("access_token").getAsString())
                .putString("refresh_token", tokens.get("refresh_token").getAsString())
                .putInt("expires_in", tokens.get("expires_in").getAsInt())
                .putLong("last_token_refresh_time", System.currentTimeMillis() / 1000)
                .putBoolean("privacy_agreed", true).commit();
        return u;
    }

    /** Starts the app from its launcher as the logged-in user: the home screen (ShowActivity). */
    public static Activity home() throws Exception {
        return AppRun.next(AppRun.launch());
    }
}
