package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NewPhoneLoginActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.backend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** J3: a new user logs in with a phone number and the SMS code the backend logs, and sees their profile. */
    @Test
    public void newUserLogsInWithSmsCode() throws Exception {
        Activity welcome = AppRun.launch();
        AppRun.click(welcome, R.id.welcome_title);
        Activity login = AppRun.next(welcome);
        AppRun.click(login, R.id.ll_phone_login);
        Activity phoneLogin = AppRun.next(login);

        ((EditText) phoneLogin.findViewById(R.id.et_code_phone)).setText("13912345678");
        ((CheckBox) phoneLogin.findViewById(R.id.cb_code_check)).setChecked(true);
        String code = AppRun.smsCode("13912345678", () -> phoneLogin.findViewById(R.id.tv_code_time).performClick());
        ((EditText) phoneLogin.findViewById(R.id.et_code_number)).setText(code);
        AppRun.click(phoneLogin, R.id.tv_code_login);
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        assertEquals("13912345678", phoneLogin.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("phone", ""));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity show = AppRun.next(phoneLogin);
        AppRun.click(show, R.id.rb_user);
        assertEquals("用户5678", ((TextView) AppRun.view(show, R.id.tv_user_name)).getText().toString());
    }
}
