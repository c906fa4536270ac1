package com.zalvavia.mm.series;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.R;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

/** Series-lesson tests (issue 11): a seed user logged in through the backend, and the home screen. */
final class SeriesRun {

    private SeriesRun() {
    }

    /** Logs the seed user with this phone in through the backend and stores what the app's login stores. */
    static Store.User login(BackendServer server, String phone) {
        Store.User u;
        JsonObject token;
        synchronized (server.store) {
            u = server.store.userByPhone(phone);
            token = server.store.login(u).getAsJsonObject("token");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putBoolean("privacy_agreed", true)
                .putBoolean("has_shown_pwd_dialog", true)
                .putInt("ID", u.id)
                .putString("phone", u.phone)
                .putString("password", "1")
                .putString("unionid", "u-" + u.id)
                .putInt("is_department", u.isDepartment)
                .putString("access_token", token.get("access_token").getAsString())
                .putString("refresh_token", token.get("refresh_token").getAsString())
                .putInt("expires_in", token.get("expires_in").getAsInt())
                .putLong("last_token_refresh_time", System.currentTimeMillis() / 1000)
                .commit();
        return u;
    }

    /** Home (from the launcher) → 听课 tab → the series card at this position → the series page. */
    static Activity openSeries(int position) throws Exception {
        Activity show = home();
        AppRun.click(show, R.id.ll_class);
        RecyclerView cards = show.findViewById(R.id.rv_class);
        AppRun.waitUntil(() -> cards.getAdapter() != null && cards.getChildCount() > position);
        cards.getChildAt(position).performClick();
        return AppRun.next(show);
    }

    /** The launcher, which for a logged-in user opens the home screen. */
    static Activity home() throws Exception {
        Activity main = AppRun.launch();
        return AppRun.next(main);
    }
}
