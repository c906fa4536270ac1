/*
 * Runs the WeChat login from the welcome screen. A tap without the agreement ticked gives a toast.
 * With the agreement ticked, the request finds no WeChat app. A simulated WeChat answer then
 * reaches WXEntryActivity. The test waits for a stored user ID and expects the phone-binding
 * screen with an empty stored phone.
 */
package com.zalvavia.mm.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignIn;
import com.zalvavia.mm.activity.BingPnoneNumberActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WXEntryActivityTest extends AppTest {

    /**
     * WeChat login asks for the agreement first; with it, the auth request goes out (no WeChat app here, so the
     * app offers to download it), and WeChat's answer logs a new account in, which has no phone: bind one.
     */
    @Test
    public void weChatLoginOfNewAccountAsksToBindPhone() throws Exception {
        Activity welcome = AppRun.launch();
        // Tapping the welcome title leads to the login screen.
        AppRun.click(welcome, R.id.welcome_title);
        Activity login = AppRun.next(welcome);
        AppRun.click(login, R.id.ll_wx_login);
        assertEquals("请同意隐私政策和用户协议", ShadowToast.getTextOfLatestToast());

        ((CheckBox) login.findViewById(R.id.cb_check)).setChecked(true);
        // Idling lets the checkbox change be handled before the next tap.
        AppRun.idle();
        Thread.sleep(2000); // the button takes no second tap within 2 s (of the real clock)
        AppRun.click(login, R.id.ll_wx_login);
        assertTrue(AppRun.screenTexts(login).contains("未安装微信"));

        // SignIn.weChatAnswers builds the intent WeChat would deliver for this code, and opening
        // it runs WXEntryActivity.
        Activity entry = AppRun.open(SignIn.weChatAnswers("wx-code-new"));
        // The ID is polled because it is stored only after the backend answers.
        AppRun.waitUntil(() -> entry.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("ID", 0) > 0);
        Activity bind = AppRun.next(entry);
        assertEquals(BingPnoneNumberActivity.class, bind.getClass());
        assertTrue(AppRun.screenTexts(bind).contains("绑定手机号"));
        // The default "x" differs from "", so a match proves that the phone is stored as empty
        // rather than missing.
        assertEquals("", entry.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("phone", "x"));
    }
}
