/*
 * Seeds a signed-in user with two points records and two red-envelope records, then checks the
 * totals on the user tab, the points and money pages, and the withdrawal screen's amount handling.
 * setUp writes the records through UserCentre before any screen opens and keeps the user in a
 * field. depositingScreen walks from the user tab to the withdrawal screen for the tests that only
 * need that screen.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Store;
import backend.UserCentre;

/** Points, red-envelope money and withdrawal, from the user tab. */
public class PointsAndMoneyTest extends AppTest {

    /**
     * Set by setUp before each test. Its id keys the records seeded for this user.
     */
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        user = SignedIn.as(server, "13900000003");
        // The 10 and 5 points add up to the 15分 total the tests expect.
        UserCentre.addPoints(server.store, user.id, 10, "完成课程答题");
        UserCentre.addPoints(server.store, user.id, 5, "每日学习");
        // Red-envelope amounts are given in hundredths of a yuan: 188 + 88 = 276, shown as 2.76元
        // on the screens.
        UserCentre.addRedEnvelope(server.store, user.id, 188, "领取课程红包1.88元");
        UserCentre.addRedEnvelope(server.store, user.id, 88, "领取课程红包0.88元");
    }

    /** The user tab shows the totals; the points page lists the records; the money page leads to withdrawal. */
    @Test
    public void userSeesPointsAndMoneyAndWithdraws() throws Exception {
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_user);
        // The user tab fills in its totals after the server replies, so both values are polled.
        AppRun.waitUntil(() -> "15分".contentEquals(((TextView) show.findViewById(R.id.tv_points_number)).getText()));
        AppRun.waitUntil(() -> "2.76元".contentEquals(((TextView) show.findViewById(R.id.tv_money_record)).getText()));

        AppRun.click(show, R.id.ll_points_info);
        Activity points = AppRun.next(show);
        AppRun.waitUntil(() -> AppRun.screenTexts(points).contains("完成课程答题"));
        assertTrue(AppRun.screenTexts(points).contains("+5"));
        assertEquals("15分", ((TextView) points.findViewById(R.id.tv_points_number)).getText().toString());

        AppRun.click(show, R.id.ll_money_record);
        Activity money = AppRun.next(show);
        AppRun.waitUntil(() -> AppRun.screenTexts(money).contains("领取课程红包1.88元"));
        AppRun.click(money, R.id.tv_depositing);
        Activity depositing = AppRun.next(money);
        // The available balance shown is the same 2.76 total, so entering exactly 2.76 is the
        // largest amount accepted.
        assertTrue(AppRun.screenTexts(depositing).contains("可转出2.76元"));

        ((EditText) depositing.findViewById(R.id.et_money_depositing)).setText("2.76");
        AppRun.click(depositing, R.id.tv_depositing_yes);
        assertTrue(ShadowToast.showedToast("你可以体现了"));
    }

    /** An amount above the balance swaps in the over-limit hint and the disabled button. */
    @Test
    public void amountAboveBalanceIsRefused() throws Exception {
        Activity depositing = depositingScreen();
        ((EditText) depositing.findViewById(R.id.et_money_depositing)).setText("2.77");
        // 2.77 is one hundredth over the 2.76 balance. Typing it alone shows the hint and replaces
        // the confirm button with the disabled one, without any click.
        assertEquals(View.VISIBLE, depositing.findViewById(R.id.tv_depositing_toast).getVisibility());
        assertEquals(View.GONE, depositing.findViewById(R.id.tv_depositing_yes).getVisibility());
        assertEquals(View.VISIBLE, depositing.findViewById(R.id.tv_depositing_no).getVisibility());
    }

    /** An amount of just "." leaves the withdrawal screen open. */
    @Test
    public void lonePointKeepsTheScreenOpen() throws Exception {
        Activity depositing = depositingScreen();
        ((EditText) depositing.findViewById(R.id.et_money_depositing)).setText(".");
        AppRun.idle();
        assertFalse(depositing.isFinishing());
    }

    /** User tab → money page (its total loaded) → withdrawal screen. */
    private static Activity depositingScreen() throws Exception {
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, R.id.ll_money_record);
        Activity money = AppRun.next(show);
        // The money page reuses the tv_points_number id for its total. Waiting for it makes sure
        // the balance is loaded before the withdrawal screen opens.
        AppRun.waitUntil(() -> "2.76元".contentEquals(((TextView) money.findViewById(R.id.tv_points_number)).getText()));
        AppRun.click(money, R.id.tv_depositing);
        return AppRun.next(money);
    }
}
