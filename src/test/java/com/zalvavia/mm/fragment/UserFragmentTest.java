/*
 * Drives the log-out flow from start to finish under Robolectric. It signs in with a password,
 * switches to the user tab and taps the log-out row. It then confirms the AlertDialog and checks
 * the toast, the next activity and the stored user id.
 */
package com.zalvavia.mm.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignIn;
import com.zalvavia.mm.activity.NewLoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserFragmentTest extends AppTest {

    /** 退出登录 asks first, then forgets the user here and opens the login screen. */
    @Test
    public void userLogsOut() throws Exception {
        Activity show = SignIn.withPassword("13900000001", "study2024");
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, R.id.ll_out_login);
        // The cast works only if the log-out row shows an androidx AlertDialog. ShadowDialog hands
        // back the most recent dialog shown.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(true, AppRun.screenTexts(show).contains("是否要退出登录？"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets queued main-looper work run, so the confirm handler's toast and activity start
        // happen before the checks below.
        AppRun.idle();
        assertEquals(true, ShadowToast.showedToast("退出登录"));
        assertEquals(NewLoginActivity.class, AppRun.next(show).getClass());
        // 0 is both the default passed to getInt and the expected value, so this passes whether
        // the ID key was removed or set to 0.
        assertEquals(0, show.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("ID", 0));
    }
}
