/*
 * Drives the signed-in app through Robolectric to check invitation and activation codes against
 * the shared test server. setUp signs one user in before each test. The tests then open the home
 * screen and its user tab, and enterCode fills and confirms the invitation screen's code dialog.
 * The second test depends on order: the same code is entered twice, so the first entry binds it
 * and the second meets the already-joined answer.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Activation code from the user tab, and the invitation-code screen with its history and the 20053 answer. */
public class InvitationCodeActivityTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so both tests start from the same signed-in account on the shared
        // server.
        SignedIn.as(server, "13900000003");
    }

    /** A code from the user tab binds the user to its column; the invitation screen lists the binding. */
    @Test
    public void activationCodeBindsAndIsListed() throws Exception {
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, R.id.ll_activation_code);
        // The activation dialog is taken as the newest dialog Robolectric recorded, so it must be
        // read right after the click that opens it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_activation_code)).setText("ZXJK2024");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Binding goes through the server asynchronously, so the test polls for the confirmation
        // toast instead of asserting at once.
        AppRun.waitUntil(() -> ShadowToast.showedToast("你的激活码已成功绑定"));

        AppRun.click(show, R.id.ll_invitation_code);
        Activity invitation = AppRun.next(show);
        // Once one column title shows, the list has loaded, and the checks that follow read the
        // same rendered texts.
        AppRun.waitUntil(() -> AppRun.screenTexts(invitation).contains("家庭健康管理"));
        assertTrue(AppRun.screenTexts(invitation).contains("春季班"));
        assertTrue(AppRun.screenTexts(invitation).contains("已绑定"));
    }

    /** On the invitation screen: an unknown code is refused; a code of a column already joined (20053) leads to the columns. */
    @Test
    public void unknownAndRepeatedCodes() throws Exception {
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, R.id.ll_invitation_code);
        Activity invitation = AppRun.next(show);

        enterCode(invitation, "NOPE0000");
        AppRun.waitUntil(() -> ShadowToast.showedToast("激活码不存在"));
        enterCode(invitation, "ZXLC2024");
        AppRun.waitUntil(() -> ShadowToast.showedToast("你的激活码已成功绑定"));
        AppRun.waitUntil(() -> AppRun.screenTexts(invitation).contains("家庭理财入门"));

        // This second entry of a code the first entry already bound is what produces the 20053
        // answer. The screen then finishes and starts the column course screen.
        enterCode(invitation, "ZXLC2024");
        AppRun.waitUntil(invitation::isFinishing);
        assertTrue(ShadowToast.showedToast("你已加入该专栏，请到专栏课程中学习"));
        Intent next = shadowOf(invitation).getNextStartedActivity();
        assertEquals(ColumnClassActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void enterCode(Activity invitation, String code) throws Exception {
        AppRun.click(invitation, R.id.tv_write_code);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(code);
        dialog.findViewById(R.id.tv_sure).performClick();
        // Drains pending work so the code's request and its response handling have run before the
        // caller waits or asserts.
        AppRun.idle();
    }
}
