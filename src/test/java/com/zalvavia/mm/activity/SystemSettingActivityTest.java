package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SystemSettingActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.backend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** J11: deleting the account signs the user out, and the backend no longer knows the phone. */
    @Test
    public void userDeletesAccount() throws Exception {
        Activity settings = SignIn.fromUserTab(SignIn.withPassword("13900000001", "study2024"), R.id.ll_user_setting);
        AppRun.click(settings, R.id.ll_user_out);
        SignIn.confirm(settings, "是否注销账号？");
        AppRun.waitUntil(() -> "注销成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(NewLoginActivity.class, AppRun.next(settings).getClass());
        assertEquals(0, settings.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("ID", 0));
        assertEquals(null, server.store.userByPhone("13900000001"));
    }

    /** J8: back from WeChat the screen asks to confirm the rebinding, then binds the WeChat identity here. */
    @Test
    public void userRebindsWeChat() throws Exception {
        server.store.userByWx("wx-code-8");
        Activity settings = SignIn.fromUserTab(SignIn.withPassword("13900000001", "study2024"), R.id.ll_user_setting);
        SignIn.installWeChat();
        assertEquals("未绑定", ((TextView) settings.findViewById(R.id.tv_bind_status)).getText().toString());
        AppRun.click(settings, R.id.ll_bind_status);
        SignIn.confirm(settings, "是否换绑微信？");
        SignIn.weChatAnswersTo(settings, "wx-code-8");

        SignIn.confirm(settings, "确认绑定当前账号？");
        AppRun.waitUntil(() -> "换绑成功".equals(ShadowToast.getTextOfLatestToast()));
        AppRun.waitUntil(() -> !settings.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("unionid", "").isEmpty());
        assertEquals("wx-code-8", server.store.users.get(1).wxCode);
    }
}
