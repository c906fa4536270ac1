/*
 * Exercises RegisterActivity by starting it with an explicit intent. One test walks the password
 * login: an empty phone is refused with a toast, the bind question is declined with its negative
 * button, and the user ID is stored. The other test signs in by SMS code first and expects the
 * screen to forward to ShowActivity and finish.
 */
package com.zalvavia.mm.registerandlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignIn;
import com.zalvavia.mm.activity.ShowActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** RegisterActivity, the older login screen that the manifest declares (exported; nothing in the app starts it). */
public class RegisterActivityTest extends AppTest {

    /** A user logs in with phone and password (an empty phone is refused first) and reaches the main screen. */
    @Test
    public void userLogsInWithPassword() throws Exception {
        Activity register = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
        ((CheckBox) register.findViewById(R.id.cb_check)).setChecked(true);
        // cb_check is ticked before any login tap, and this click switches to the
        // phone-and-password form.
        AppRun.click(register, R.id.tv_number_login);
        AppRun.click(register, R.id.tv_login);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) register.findViewById(R.id.et_register_phone)).setText("13900000001");
        ((EditText) register.findViewById(R.id.et_password_number)).setText("study2024");
        Thread.sleep(1100); // the button takes no second tap within a second (of the real clock)
        AppRun.click(register, R.id.tv_login);
        // The bind question appears only after the login answer, so the test polls the screen
        // texts instead of checking once.
        AppRun.waitUntil(() -> AppRun.screenTexts(register).contains("是否绑定微信？"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the navigation that follows the declined dialog run before AppRun.next reads
        // the started activity.
        AppRun.idle();
        assertEquals(ShowActivity.class, AppRun.next(register).getClass());
        // 0 is the default for a missing key, so reading 1 shows that the login wrote the user's
        // ID.
        assertEquals(1, register.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("ID", 0));
    }

    /** A user who has logged in by phone and then opens this screen (the deep-link target) lands on the main screen. */
    @Test
    public void loggedInUserGoesToMainScreen() throws Exception {
        // The sign-in state exists before the screen is created, so the forwarding happens during
        // the screen's own startup.
        SignIn.withSmsCode("13900000001");
        Activity register = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
        assertEquals(ShowActivity.class, AppRun.next(register).getClass());
        // isFinishing shows that the screen closed itself after forwarding.
        assertTrue(register.isFinishing());
    }
}
