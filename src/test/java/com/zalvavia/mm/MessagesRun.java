package com.zalvavia.mm;

import android.content.Context;

import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

/** Issue 12 test helpers: a seed user logged in through the backend replacement, as the login screens store it. */
public final class MessagesRun {

    private MessagesRun() {
    }

    /** Logs the seed user with the phone in (the backend's login) and stores what the app's login stores. */
    public static int login(BackendServer server, String phone) {
        JsonObject data;
        synchronized (server.store) {
            Store.User u = server.store.userByPhone(phone);
            data = server.store.login(u);
        }
        JsonObject token = data.getAsJsonObject("token");
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putBoolean("privacy_agreed", true)
                .putInt("ID", data.get("id").getAsInt())
                .putString("phone", phone)
                .putString("access_token", token.get("access_token").getAsString())
                .putString("refresh_token", token.get("refresh_token").getAsString())
                .putInt("expires_in", token.get("expires_in").getAsInt())
                .putLong("last_token_refresh_time", System.currentTimeMillis() / 1000)
                .commit();
        return data.get("id").getAsInt();
    }
}
