package com.zalvavia.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalvavia.mm.activity.NewLoginActivity;
import com.zalvavia.mm.activity.SystemSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The upkeep every screen does (BaseActivity): settings and key from getConfig, token refresh, forced logout. */
public class BaseActivityTest extends AppTest {

    private static SharedPreferences userInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    /** getConfig's settings and key are stored; a token near its expiry is exchanged for a new one. */
    @Test
    public void configIsStoredAndTokenRefreshed() throws Exception {
        Activity show = SignIn.withPassword("13900000001", "study2024");
        assertEquals(server.store.key, userInfo().getString("decrypt_key", ""));
        assertEquals(server.store.catalog.getAsJsonObject("config").get("deal").getAsString(), userInfo().getString("deal", ""));

        String old = userInfo().getString("access_token", "");
        userInfo().edit().putLong("last_token_refresh_time", System.currentTimeMillis() / 1000 - 86400).commit();
        AppRun.click(show, R.id.rb_user);
        AppRun.waitUntil(() -> !old.equals(userInfo().getString("access_token", "")));
        assertNotEquals(0, server.store.userByToken(userInfo().getString("access_token", "")).id);
    }

    /**
     * The account logged in on another device (20002): the next request (here a nickname change) is refused, the
     * screen says so, and 确认 sends the user to log in.
     */
    @Test
    public void loginElsewhereLogsOut() throws Exception {
        Activity show = SignIn.withPassword("13900000001", "study2024");
        server.store.login(server.store.users.get(1));
        Activity setting = SignIn.fromUserTab(show, R.id.iv_user_edit);
        AppRun.click(setting, R.id.ll_user_nick_name);
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) sheet.findViewById(R.id.et_change_name)).setText("晓明");
        sheet.findViewById(R.id.tv_sure).performClick();
        SignIn.confirm(setting, "您的账号已在其他设备登录");
        assertEquals(NewLoginActivity.class, AppRun.next(setting).getClass());
        assertEquals(0, userInfo().getInt("ID", 0));
    }

    /** A screen that is closed unregisters the download receiver it registered when it opened. */
    @Test
    public void closedScreenUnregistersItsReceiver() throws Exception {
        SignedIn.as(server, "13900000001");
        int before = downloadReceivers();
        ActivityController<SystemSettingActivity> screen = Robolectric.buildActivity(SystemSettingActivity.class).setup();
        assertEquals(before + 1, downloadReceivers());
        screen.pause().stop().destroy();
        assertEquals(before, downloadReceivers());
    }

    private static int downloadReceivers() {
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).count();
    }
}
