/*
 * Exercises the phone login screen end to end against the test server. It covers SMS-code login
 * for a new user, password login for a registered one, the screen's local field checks, the
 * server's refusal answers and the forgotten-password reset. Helpers from SignIn and SignedIn open
 * the screens and submit credentials, while AppRun clicks views, follows started activities and
 * polls for asynchronous results. Each test reads its outcome from toasts, the latest dialog, the
 * userInfo preferences or the user tab's name field.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignIn;
import com.zalvavia.mm.SignedIn;

import org.junit.Test;
import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NewPhoneLoginActivityTest extends AppTest {

    /** A new user logs in with a phone number and the SMS code the backend logs, and sees their profile. */
    @Test
    public void newUserLogsInWithSmsCode() throws Exception {
        Activity welcome = AppRun.launch();
        AppRun.click(welcome, R.id.welcome_title);
        Activity login = AppRun.next(welcome);
        AppRun.click(login, R.id.ll_phone_login);
        Activity phoneLogin = AppRun.next(login);

        ((EditText) phoneLogin.findViewById(R.id.et_code_phone)).setText("13912345678");
        ((CheckBox) phoneLogin.findViewById(R.id.cb_code_check)).setChecked(true);
        // AppRun.smsCode runs the click that requests the code and returns the code the server
        // issued for that number, so the test types the real code rather than a fixed one.
        String code = AppRun.smsCode("13912345678", () -> phoneLogin.findViewById(R.id.tv_code_time).performClick());
        ((EditText) phoneLogin.findViewById(R.id.et_code_number)).setText(code);
        AppRun.click(phoneLogin, R.id.tv_code_login);
        // Login has succeeded once an AlertDialog appears, and only then are the stored phone and
        // the dialog's buttons read.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        assertEquals("13912345678", phoneLogin.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("phone", ""));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity show = SignedIn.withTabs(AppRun.next(phoneLogin));
        AppRun.click(show, R.id.rb_user);
        // The expected name is a fixed prefix followed by the last four digits of the number, 5678
        // here.
        assertEquals("用户5678", ((TextView) AppRun.view(show, R.id.tv_user_name)).getText().toString());
    }

    /** The SMS login's checks: the backend's empty answer for a number it refuses, empty fields, a short number. */
    @Test
    public void smsLoginChecks() throws Exception {
        Activity phoneLogin = SignIn.phoneLoginScreen();
        EditText phone = phoneLogin.findViewById(R.id.et_code_phone);
        ((CheckBox) phoneLogin.findViewById(R.id.cb_code_check)).setChecked(true);
        phone.setText("12345678901");
        AppRun.click(phoneLogin, R.id.tv_code_time);
        // The server's empty answer for this number reaches the user only asynchronously, hence
        // the polling. The checks after it are local, so they assert the toast directly.
        AppRun.waitUntil(() -> "请输入正确的手机号".equals(ShadowToast.getTextOfLatestToast()));

        // The next three clicks hit local checks in order: an empty phone, then an empty code with
        // a valid phone, then a seven-digit phone with a code filled in.
        phone.setText("");
        AppRun.click(phoneLogin, R.id.tv_code_login);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        phone.setText("13912345678");
        AppRun.click(phoneLogin, R.id.tv_code_login);
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        phone.setText("1391234");
        ((EditText) phoneLogin.findViewById(R.id.et_code_number)).setText("1234");
        AppRun.click(phoneLogin, R.id.tv_code_login);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
    }

    /** A registered user logs in with phone and password and reaches the main screen with their profile. */
    @Test
    public void userLogsInWithPassword() throws Exception {
        // SignIn.withPassword performs the whole login and returns the main screen.
        Activity show = SignIn.withPassword("13900000001", "study2024");
        assertEquals(ShowActivity.class, show.getClass());
        AppRun.click(show, R.id.rb_user);
        assertEquals("王晓明", ((TextView) AppRun.view(show, R.id.tv_user_name)).getText().toString());
    }

    /** The empty password check, and the backend's 20005, 20006 and -1 answers each show their own dialog. */
    @Test
    public void passwordLoginRefusals() throws Exception {
        Activity phoneLogin = SignIn.phoneLoginScreen();
        // An empty password is rejected locally before any request is sent, so the toast can be
        // asserted without waiting.
        SignIn.submitPassword(phoneLogin, "13900000001", "");
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());

        // Each refusal opens its own dialog, which is dismissed so the next submit starts from a
        // clean screen. The three submits produce the 20005, 20006 and -1 answers in that order.
        SignIn.submitPassword(phoneLogin, "13911112222", "abc123");
        AppRun.waitUntil(() -> AppRun.screenTexts(phoneLogin).contains("当前手机号暂未注册"));
        ShadowDialog.getLatestDialog().dismiss();
        SignIn.submitPassword(phoneLogin, "13900000003", "abc123");
        AppRun.waitUntil(() -> AppRun.screenTexts(phoneLogin).contains("当前账户未设置密码"));
        ShadowDialog.getLatestDialog().dismiss();
        SignIn.submitPassword(phoneLogin, "13900000001", "wrong123");
        AppRun.waitUntil(() -> AppRun.screenTexts(phoneLogin).contains("密码错误，请重试"));
        // Confirming the wrong-password dialog leads to the phone verification screen rather than
        // to another attempt.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertEquals(VerificationPhoneNumberActivity.class, AppRun.next(phoneLogin).getClass());
    }

    /** Forgot password: an SMS code, a new password, then the new password logs in. */
    @Test
    public void forgottenPasswordIsReset() throws Exception {
        Activity phoneLogin = SignIn.phoneLoginScreen();
        AppRun.click(phoneLogin, R.id.ll_password);
        AppRun.click(phoneLogin, R.id.tv_forget_password);
        Activity verify = AppRun.next(phoneLogin);
        ((EditText) verify.findViewById(R.id.et_code_phone)).setText("13900000003");
        // The verification screen uses the same field ids as the SMS login, so the same smsCode
        // helper captures the issued code.
        String code = AppRun.smsCode("13900000003", () -> verify.findViewById(R.id.tv_code_time).performClick());
        ((EditText) verify.findViewById(R.id.et_code_number)).setText(code);
        AppRun.click(verify, R.id.ll_sure);
        Activity setPassword = AppRun.next(verify);

        ((EditText) setPassword.findViewById(R.id.et_set_new_password)).setText("new2024a");
        ((EditText) setPassword.findViewById(R.id.et_again_set_new_password)).setText("new2024b");
        // Mismatched entries are refused first. The second pair matches but has no digit, so it
        // fails the format rule. Only the third pair, six to ten characters mixing letters and
        // digits, is accepted.
        AppRun.click(setPassword, R.id.tv_sure);
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        ((EditText) setPassword.findViewById(R.id.et_set_new_password)).setText("abcdefg");
        ((EditText) setPassword.findViewById(R.id.et_again_set_new_password)).setText("abcdefg");
        AppRun.click(setPassword, R.id.tv_sure);
        assertEquals("密码由6-10位英文字母、数字组成，且必须包含英文字母和数字", ShadowToast.getTextOfLatestToast());
        ((EditText) setPassword.findViewById(R.id.et_set_new_password)).setText("new2024a");
        ((EditText) setPassword.findViewById(R.id.et_again_set_new_password)).setText("new2024a");
        AppRun.click(setPassword, R.id.tv_sure);
        // The reset screen closes on success, which shows the server accepted the new password.
        AppRun.waitUntil(setPassword::isFinishing);
        assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());

        // The password-login screen is still underneath, so the new password is submitted there
        // directly.
        SignIn.submitPassword(phoneLogin, "13900000003", "new2024a");
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // A stored positive ID shows that the new password logged the user in.
        assertTrue(phoneLogin.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("ID", 0) > 0);
    }
}
