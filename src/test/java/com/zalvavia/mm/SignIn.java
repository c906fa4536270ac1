/*
 * Walks the login flows a user takes, built on AppRun. phoneLoginScreen goes from the launcher to
 * the phone login screen. withPassword and withSmsCode fill that screen in, decline the WeChat
 * binding dialog, and hand the main screen to SignedIn.withTabs. WeChat sign-in is faked by
 * weChatAnswers, which builds the SDK's auth response and sends it through the SDK, so the app's
 * entry activity receives it as if from WeChat. installWeChat and weChatAnswersTo serve screens
 * that need the WeChat app present, or paused while it answers.
 */
package com.zalvavia.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Account steps that several tests take on their way to a screen: logging in as a user does. */
public final class SignIn {

    private SignIn() {
    }

    /** Launcher → welcome → login screen → the phone login screen. */
    public static Activity phoneLoginScreen() throws Exception {
        Activity welcome = AppRun.launch();
        // Tapping the welcome title is the step that starts the login screen picked up by next.
        AppRun.click(welcome, R.id.welcome_title);
        Activity login = AppRun.next(welcome);
        AppRun.click(login, R.id.ll_phone_login);
        return AppRun.next(login);
    }

    /** On the phone login screen: the password tab, the phone and password, the agreement ticked, 登录. */
    public static void submitPassword(Activity phoneLogin, String phone, String password) throws Exception {
        // The password tab is chosen first so that its fields, not the code tab's, are the ones
        // filled in.
        AppRun.click(phoneLogin, R.id.ll_password);
        ((EditText) phoneLogin.findViewById(R.id.et_password_phone)).setText(phone);
        ((EditText) phoneLogin.findViewById(R.id.et_password_number)).setText(password);
        ((CheckBox) phoneLogin.findViewById(R.id.cb_password_check)).setChecked(true);
        AppRun.click(phoneLogin, R.id.tv_password_login);
    }

    /** Logs in from the launcher with phone and password, declines binding WeChat and returns the main screen with its tabs. */
    public static Activity withPassword(String phone, String password) throws Exception {
        Activity phoneLogin = phoneLoginScreen();
        submitPassword(phoneLogin, phone, password);
        // The login answer ends in a dialog asking to bind WeChat, so its appearance shows the
        // backend has answered.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return SignedIn.withTabs(AppRun.next(phoneLogin));
    }

    /** Logs in (or registers) from the launcher with phone and SMS code, declines binding WeChat: the main screen. */
    public static Activity withSmsCode(String phone) throws Exception {
        Activity phoneLogin = phoneLoginScreen();
        ((EditText) phoneLogin.findViewById(R.id.et_code_phone)).setText(phone);
        ((CheckBox) phoneLogin.findViewById(R.id.cb_code_check)).setChecked(true);
        // Clicking the code button makes the backend produce a code; smsCode captures it from the
        // backend's log line while the click runs.
        String code = AppRun.smsCode(phone, () -> phoneLogin.findViewById(R.id.tv_code_time).performClick());
        ((EditText) phoneLogin.findViewById(R.id.et_code_number)).setText(code);
        AppRun.click(phoneLogin, R.id.tv_code_login);
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return SignedIn.withTabs(AppRun.next(phoneLogin));
    }

    /** Logs in from the launcher with WeChat, which answers with code; returns the screen WXEntryActivity opens. */
    public static Activity withWeChat(String code) throws Exception {
        Activity welcome = AppRun.launch();
        AppRun.click(welcome, R.id.welcome_title);
        Activity login = AppRun.next(welcome);
        ((CheckBox) login.findViewById(R.id.cb_check)).setChecked(true);
        AppRun.click(login, R.id.ll_wx_login);
        // No WeChat app is there to answer, so its reply is delivered by opening the intent that
        // weChatAnswers recorded.
        Activity entry = AppRun.open(weChatAnswers(code));
        // A positive ID in userInfo shows the entry activity finished the login with the backend
        // before next reads the screen it started.
        AppRun.waitUntil(() -> entry.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("ID", 0) > 0);
        return AppRun.next(entry);
    }

    /** Presses the positive button of the dialog on top, once it shows text. */
    public static void confirm(Activity screen, String text) throws InterruptedException {
        AppRun.waitUntil(() -> AppRun.screenTexts(screen).contains(text));
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Screens use either the AndroidX or the framework AlertDialog, so the cast follows the
        // dialog's type; any other dialog type throws ClassCastException.
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppRun.idle();
    }

    /** The main screen's 我的 tab, then a row of it: returns the screen that row opens. */
    public static Activity fromUserTab(Activity show, int row) throws Exception {
        // The 我的 tab is selected first so that the row is shown; view waits for it to appear
        // before clicking.
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, row);
        return AppRun.next(show);
    }

    /** Puts the WeChat app on the device, so that screens send their auth request instead of offering a download. */
    public static void installWeChat() {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("00")};
        // Installed through the package manager's shadow, the package stays visible to lookups by
        // name for the rest of the test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The user switches to the WeChat app (which answers with code) and back to the screen. */
    public static void weChatAnswersTo(Activity screen, String code) throws Exception {
        android.app.Instrumentation inst = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pausing the screen first mirrors leaving the app, so the screen's resume handling runs
        // when the user returns.
        inst.runOnMainSync(() -> inst.callActivityOnPause(screen));
        Activity entry = AppRun.open(weChatAnswers(code));
        // isFinishing shows the entry activity has handled the response and closed itself, before
        // the screen is resumed.
        AppRun.waitUntil(entry::isFinishing);
        inst.runOnMainSync(() -> inst.callActivityOnResume(screen));
        AppRun.idle();
    }

    /** What the WeChat app hands back after the user allows sign-in: the SDK's own auth response, sent by the SDK. */
    public static Intent weChatAnswers(String code) {
        Context app = RuntimeEnvironment.getApplication();
        SendAuth.Resp resp = new SendAuth.Resp();
        // errCode 0 marks the response as a success; code is the value the app passes on to the
        // backend.
        resp.errCode = 0;
        resp.code = code;
        resp.state = "wechat_sdk_demo_test";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The same message token value goes into the bundle and into args.token, as the SDK's send
        // path carries both.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // The target is the app's wxapi.WXEntryActivity, the class the WeChat SDK delivers
        // responses to.
        args.targetClassName = app.getPackageName() + ".wxapi.WXEntryActivity";
        args.bundle = bundle;
        args.token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG;
        MMessageActV2.send(app, args);
        // send starts an activity from the application context; Robolectric only records it, so
        // that recorded intent is returned for AppRun.open.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
