/*
 * Checks the first-launch path: launch the app, tap the welcome title to reach the login screen,
 * accept the privacy dialog, and confirm the acceptance is stored in the userInfo preferences.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.CheckBox;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.dialog.UserAgreementDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NewLoginActivityTest extends AppTest {

    /** A first run goes from the launcher to the login screen, which asks for the privacy agreement. */
    @Test
    public void firstRunAcceptsPrivacyAgreement() throws Exception {
        Activity welcome = AppRun.launch();
        AppRun.click(welcome, R.id.welcome_title);
        Activity login = AppRun.next(welcome);
        assertEquals(NewLoginActivity.class, login.getClass());
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement instanceof UserAgreementDialog && agreement.isShowing());

        ((CheckBox) login.findViewById(R.id.cb_check)).setChecked(true);
        agreement.findViewById(R.id.tv_agree).performClick();
        AppRun.idle();
        // The default of false makes the assertion fail unless accepting wrote the flag.
        assertTrue(login.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false));
    }
}
