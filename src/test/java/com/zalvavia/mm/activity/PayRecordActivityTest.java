/*
 * Seeds the server with one paid and one unpaid order for a signed-in user. It then checks that
 * only the paid series appears under my courses and in the payment records, and that opening the
 * record shows the order's details. setUp writes the orders through UserCentre on server.store
 * before any screen opens, so the screens find them when they load.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.Before;
import org.junit.Test;

import backend.Store;
import backend.UserCentre;

/** Purchased courses (MyClassActivity) and payment records (PayRecordActivity → PayRecordInfoActivity). */
public class PayRecordActivityTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        Store.User user = SignedIn.as(server, "13900000003");
        // The order for series 2 is created and marked paid at once. The order for series 3 is
        // never paid, so it must appear nowhere.
        UserCentre.markPaid(server.store, UserCentre.createOrder(server.store, user.id, 2));
        UserCentre.createOrder(server.store, user.id, 3); // stays unpaid
    }

    /** The paid series shows under my courses and in the payment records, whose detail shows the order; the unpaid one nowhere. */
    @Test
    public void paidCourseAndItsRecord() throws Exception {
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, R.id.ll_user_class);
        Activity myClass = AppRun.next(show);
        AppRun.waitUntil(() -> AppRun.screenTexts(myClass).contains("基金定投实战课"));
        // This is checked only after the paid title shows, so its absence means the unpaid series
        // was filtered out rather than not yet loaded.
        assertFalse(AppRun.screenTexts(myClass).contains("和孩子好好说话"));

        AppRun.click(show, R.id.ll_pay_record);
        Activity records = AppRun.next(show);
        AppRun.waitUntil(() -> AppRun.screenTexts(records).contains("基金定投实战课"));
        assertFalse(AppRun.screenTexts(records).contains("和孩子好好说话"));
        RecyclerView list = records.findViewById(R.id.rv_pay_record);
        // Exactly one adapter item confirms the unpaid order is left out of the list, not merely
        // hidden.
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_pay).performClick();

        Activity detail = AppRun.next(records);
        AppRun.waitUntil(() -> "基金定投实战课".contentEquals(((TextView) detail.findViewById(R.id.tv_pay_title)).getText()));
        assertEquals("郑可", ((TextView) detail.findViewById(R.id.tv_pay_teacher)).getText().toString());
        // The paid amount and the amount in tv_pay_authenticity_money are expected to differ, and
        // both are formatted with the yuan sign and two decimals.
        assertEquals("￥99.00", ((TextView) detail.findViewById(R.id.tv_pay_money)).getText().toString());
        assertEquals("￥199.00", ((TextView) detail.findViewById(R.id.tv_pay_authenticity_money)).getText().toString());
        assertEquals("微信支付", ((TextView) detail.findViewById(R.id.tv_pay_type)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tv_pay_number)).getText().length() > 0);
    }
}
