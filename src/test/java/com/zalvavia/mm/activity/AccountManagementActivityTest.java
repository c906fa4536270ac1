/*
 * Drives the account-management screen end to end against the backend replacement. Each test logs
 * a user in by SMS code and reaches the screen from settings. It then clicks and types through the
 * verification or WeChat flow. It reads the outcome from toasts, the userInfo preferences and the
 * backend's store. The helpers build on one another: accountManagement reaches the screen,
 * verifyOwnPhone passes the own-phone check and returns the follow-up screen, and the test
 * completes that screen. The tests treat store.users.get(3) and the user with phone 13900000003 as
 * the same record.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.content.Context;
import android.widget.EditText;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AccountManagementActivityTest extends AppTest {

    /** Settings → 账号管理, for a user logged in with an SMS code. */
    private static Activity accountManagement(String phone) throws Exception {
        Activity settings = SignIn.fromUserTab(SignIn.withSmsCode(phone), R.id.ll_user_setting);
        AppRun.click(settings, R.id.ll_account_management);
        return AppRun.next(settings);
    }

    /** A user's second between taps (the screen drops a tap within 500 ms of the last one). */
    private static void pause() {
        // Advancing the main looper's clock by one second runs anything due and puts the next tap
        // well past the 500 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Types the SMS code (sent to the user's own phone) into the 4 boxes, which submits it. */
    private static Activity verifyOwnPhone(Activity account, int row, String phone) throws Exception {
        AppRun.click(account, row);
        Activity verify = AppRun.next(account);
        pause();
        // The click that requests the code is passed in, so the helper can return the code sent to
        // this phone in answer to that request.
        String code = AppRun.smsCode(phone, () -> verify.findViewById(R.id.tv_get_code).performClick());
        pause();
        ((EditText) verify.findViewById(R.id.et_hidden_code)).setText(code);
        AppRun.waitUntil(verify::isFinishing);
        // The screen that verification starts depends on the row clicked: setting a password or
        // entering a new phone.
        return AppRun.next(verify);
    }

    /** A logged-in user without a password verifies their phone and sets one, which then logs in. */
    @Test
    public void userSetsPassword() throws Exception {
        Activity account = accountManagement("13900000003");
        Activity setPassword = verifyOwnPhone(account, R.id.ll_set_phone, "13900000003");
        ((EditText) setPassword.findViewById(R.id.et_set_new_password)).setText("zhao2024");
        ((EditText) setPassword.findViewById(R.id.et_again_set_new_password)).setText("zhao2024");
        AppRun.click(setPassword, R.id.tv_sure);
        AppRun.waitUntil(setPassword::isFinishing);
        assertTrue(ShadowToast.showedToast("密码设置成功"));
        // Under password the app keeps the marker "1", not the typed text. This check proves the
        // flag was set, not what was stored.
        assertEquals("1", setPassword.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("password", ""));
        assertEquals(server.store.users.get(3), server.store.userByPhone("13900000003"));
        // The password itself reaches only the backend, as a hash on the same user record.
        assertTrue(server.store.users.get(3).passwordHash != null);
    }

    /** Changing the phone: the old phone's code first, then the new phone and its code. */
    @Test
    public void userChangesPhone() throws Exception {
        Activity account = accountManagement("13900000003");
        Activity newPhone = verifyOwnPhone(account, R.id.ll_change_phone, "13900000003");
        ((EditText) newPhone.findViewById(R.id.et_code_phone)).setText("13955556666");
        String code = AppRun.smsCode("13955556666", () -> newPhone.findViewById(R.id.tv_code_time).performClick());
        ((EditText) newPhone.findViewById(R.id.et_code_number)).setText(code);
        AppRun.click(newPhone, R.id.ll_sure);
        // No toast is checked here. The change counts as done once the app has stored the new
        // phone in its preferences.
        AppRun.waitUntil(() -> "13955556666".equals(newPhone.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("phone", "")));
        // Id 3 is now found by the new number, so the phone moved on the existing account rather
        // than creating a new one.
        assertEquals(3, server.store.userByPhone("13955556666").id);
    }

    /** From 账号管理: back from WeChat the screen asks to confirm the rebinding, then binds the WeChat identity. */
    @Test
    public void userRebindsWeChat() throws Exception {
        // Called only for its effect: after it, an account owns wx-code-9. The rebinding below
        // therefore meets the second confirmation, which the free-identity test does not see.
        server.store.userByWx("wx-code-9");
        Activity account = accountManagement("13900000003");
        // WeChat must be present before the click, otherwise the screen never starts the WeChat
        // authorization that weChatAnswersTo answers.
        SignIn.installWeChat();
        AppRun.click(account, R.id.ll_bind_status);
        SignIn.confirm(account, "是否换绑微信？");
        SignIn.weChatAnswersTo(account, "wx-code-9");
        SignIn.confirm(account, "确认绑定当前账号？");
        AppRun.waitUntil(() -> "换绑成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("wx-code-9", server.store.users.get(3).wxCode);
    }

    /** From 账号管理: back from a WeChat identity that no account has, the screen rebinds it without the conflict dialog. */
    @Test
    public void userRebindsToFreeWeChat() throws Exception {
        Activity account = accountManagement("13900000003");
        SignIn.installWeChat();
        AppRun.click(account, R.id.ll_bind_status);
        SignIn.confirm(account, "是否换绑微信？");
        SignIn.weChatAnswersTo(account, "wx-code-10");
        // Checked straight after WeChat answers and before waiting for the toast. This is the
        // moment the conflict dialog would be on screen.
        assertFalse(AppRun.screenTexts(account).contains("当前微信已绑定其他账号"));
        AppRun.waitUntil(() -> "换绑成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("wx-code-10", server.store.users.get(3).wxCode);
    }
}
