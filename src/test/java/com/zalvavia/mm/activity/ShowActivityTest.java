package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignIn;
import com.zalvavia.mm.SignedIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import backend.BackendServer;

public class ShowActivityTest extends AppTest {

    /** A shared link as the backend makes it: the payload encrypted with the key that getConfig hands out. */
    private Intent link(String json) throws Exception {
        String data = URLEncoder.encode(BackendServer.encrypt(server.store.key, json), "UTF-8");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("qihuangxueshe://open?data=" + data));
        return intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), ShowActivity.class));
    }

    private static SharedPreferences userInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    /** A login link (on a device where the app has run once) logs its user in. */
    @Test
    public void loginLinkLogsUserIn() throws Exception {
        AppRun.launch();
        Activity show = AppRun.open(link("{\"type\":\"login\",\"uid\":\"2\"}"));
        AppRun.waitUntil(() -> userInfo().getInt("ID", 0) == 2);
        assertEquals("陈主播", userInfo().getString("name", ""));
        // the screen builds its tabs once the user's profile has arrived
        SignedIn.withTabs(show);
        AppRun.click(show, R.id.rb_user);
        AppRun.waitUntil(() -> AppRun.screenTexts(show).contains("陈主播"));
    }

    /** A login link for a user the backend doesn't know, and a course link with no valid ids, still set up the tabs. */
    @Test
    public void unusableLinksStillShowTheTabs() throws Exception {
        SignedIn.as(server, "13900000001");
        Activity unknownUser = AppRun.open(link("{\"type\":\"login\",\"uid\":\"999\"}"));
        AppRun.waitUntil(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        SignedIn.withTabs(unknownUser);
        SignedIn.withTabs(AppRun.open(link("{\"type\":\"share\",\"service_share_column_id\":\"x\",\"course_plan_id\":\"y\"}")));
    }

    /** A course link while logged out keeps the course for after login, which then opens it. */
    @Test
    public void courseLinkWaitsForLogin() throws Exception {
        AppRun.launch();
        Activity show = AppRun.open(link("{\"type\":\"share\",\"service_share_column_id\":\"11\",\"course_plan_id\":\"1001\"}"));
        assertEquals(NewLoginActivity.class, AppRun.next(show).getClass());
        assertEquals(1001, userInfo().getInt("courseId", 0));

        Activity phoneLogin = SignIn.phoneLoginScreen();
        SignIn.submitPassword(phoneLogin, "13900000001", "study2024");
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity home = AppRun.next(phoneLogin);
        Intent course = shadowOf(home).getNextStartedActivity();
        assertEquals(CourseMessageInfoActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(1001, course.getIntExtra("courseId", 0));
        assertEquals(11, course.getIntExtra("column_course_plan_id", 0));
    }

    /** On a later start, a user without a password is asked to set one; 去设置 opens the phone check. */
    @Test
    public void userWithoutPasswordIsAskedOnNextStart() throws Exception {
        SignIn.withSmsCode("13900000003");
        AppRun.newProcess();
        Activity welcome = AppRun.launch();
        Activity show = AppRun.next(welcome);
        assertTrue(AppRun.screenTexts(show).contains("您还未设置账户密码"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        Activity verify = AppRun.next(show);
        assertEquals(VerificationPhoneActivity.class, verify.getClass());
    }
}
