/*
 * Tests the phone-binding screen reached by signing in with WeChat. Each test uses its own WeChat
 * code. The flow fills the phone field, requests an SMS code through the countdown button and
 * submits. Outcomes come from toasts, the userInfo preferences, the next started activity and the
 * backend store.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BingPnoneNumberActivityTest extends AppTest {

    /**
     * The phone is typed first because the code request reads it from the field. The helper
     * returns the code the backend sent to that number.
     */
    private static String code(Activity bind, String phone) throws InterruptedException {
        ((EditText) bind.findViewById(R.id.et_phone_number)).setText(phone);
        return AppRun.smsCode(phone, () -> bind.findViewById(R.id.tv_time).performClick());
    }

    /** A WeChat account without a phone binds one (an empty code is refused first) and reaches the main screen. */
    @Test
    public void weChatAccountBindsPhone() throws Exception {
        Activity bind = SignIn.withWeChat("wx-code-7");
        String code = code(bind, "13922223333");
        // Submitting before the code box is filled must be refused with a toast. The test then
        // fills it and submits again.
        AppRun.click(bind, R.id.tv_submit);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        ((EditText) bind.findViewById(R.id.et_number_code)).setText(code);
        AppRun.click(bind, R.id.tv_submit);
        // Binding is done once the app has saved the phone locally. Only then is the next
        // activity, the main screen, checked.
        AppRun.waitUntil(() -> "13922223333".equals(bind.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("phone", "")));
        assertEquals(ShowActivity.class, AppRun.next(bind).getClass());
    }

    /** A phone that another account has: the conflict dialog; 确认 moves the phone to this account. */
    @Test
    public void phoneOfAnotherAccountAsksBeforeMoving() throws Exception {
        Activity bind = SignIn.withWeChat("wx-code-7b");
        String code = code(bind, "13900000003");
        ((EditText) bind.findViewById(R.id.et_number_code)).setText(code);
        AppRun.click(bind, R.id.tv_submit);
        // screenTexts includes the dialog, so this waits for the conflict message.
        AppRun.waitUntil(() -> AppRun.screenTexts(bind).contains("该手机号已绑定其他账号"));

        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming starts the main screen asynchronously. next() is called only after
        // Robolectric has recorded a started activity.
        AppRun.waitUntil(() -> org.robolectric.Shadows.shadowOf(bind).peekNextStartedActivity() != null);
        assertEquals(ShowActivity.class, AppRun.next(bind).getClass());
        // After the move, the signed-in ID equals the phone's owner, and the account that had the
        // phone, users.get(3), keeps an empty phone.
        assertEquals(bind.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("ID", 0),
                server.store.userByPhone("13900000003").id);
        assertTrue(server.store.users.get(3).phone.isEmpty());
    }

    /** A malformed 11-digit number is refused on the screen; no code is requested (no countdown). */
    @Test
    public void malformedPhoneIsRefused() throws Exception {
        Activity bind = SignIn.withWeChat("wx-code-7c");
        ((EditText) bind.findViewById(R.id.et_phone_number)).setText("12345678901");
        AppRun.click(bind, R.id.tv_time);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // The button still shows its initial label, which proves no countdown was started for the
        // refused number.
        assertEquals("获取验证码", ((TextView) bind.findViewById(R.id.tv_time)).getText().toString());
    }
}
