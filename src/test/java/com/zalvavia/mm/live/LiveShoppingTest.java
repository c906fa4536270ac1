/*
 * Buys goods from a live room's goods sheet against the test backend. The flow opens the room,
 * filters the goods list and opens the pay sheet. It then is either refused for lack of an
 * address, or adds, edits and uses one to place an order. Address deletion in AdressActivity is
 * checked as well. The helpers wait for dialogs and rows because both appear asynchronously, and
 * lists inside dialogs are laid out only when measured by hand.
 */
package com.zalvavia.mm.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;
import com.zalvavia.mm.activity.LiveBroadcastInfoActivity;
import com.zalvavia.mm.dialog.LiveBroadcastShopCarDialog;
import com.zalvavia.mm.dialog.PayShopDialog;
import com.zalvavia.mm.dialog.RegionPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LiveShoppingTest extends AppTest {

    /**
     * Set by buyBloodPressureMeter. addressThenOrder reuses it to open a second pay sheet after
     * the first one is dismissed.
     */
    private LiveBroadcastShopCarDialog goods;

    @Before
    public void setUp() throws Exception {
        // Every test runs as this user, and storeAddress attaches its address to the same user.
        SignedIn.as(server, "13900000003");
    }

    /**
     * Unlike the room tests elsewhere, this passes a play_url pointing at the backend's
     * live1.m3u8.
     */
    private Activity room() throws Exception {
        return AppRun.open(new Intent(RuntimeEnvironment.getApplication(), LiveBroadcastInfoActivity.class)
                .putExtra("live_session_id", 1).putExtra("live_room_id", 1).putExtra("play_url", server.baseUrl() + "/files/live1.m3u8"));
    }

    /**
     * Polls until the latest dialog is of the wanted type and showing, then casts it. A different
     * dialog on top keeps it waiting.
     */
    private static <T extends Dialog> T dialog(Class<T> type) throws InterruptedException {
        AppRun.waitUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /**
     * Measures and lays out the list on each poll until it has exactly rows children, so both more
     * and fewer keep it waiting.
     */
    private static RecyclerView list(Dialog d, int id, int rows) throws InterruptedException {
        RecyclerView rv = d.findViewById(id);
        AppRun.waitUntil(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            rv.layout(0, 0, 1080, 1920);
            return rv.getAdapter() != null && rv.getChildCount() == rows;
        });
        return rv;
    }

    /** Opens the room's goods, filters them, and asks to buy the one left: the pay sheet. */
    private PayShopDialog buyBloodPressureMeter(Activity room) throws Exception {
        AppRun.click(room, R.id.iv_shop_car);
        goods = dialog(LiveBroadcastShopCarDialog.class);
        // Two goods before filtering. Typing 血压 into the search field narrows the list to one row.
        list(goods, R.id.rv_shop_list, 2);
        ((EditText) goods.findViewById(R.id.et_search_shop)).setText("血压");
        RecyclerView rv = list(goods, R.id.rv_shop_list, 1);
        assertEquals("电子血压计", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        // tv_pay on the row opens the pay sheet, while a click on the row itself opens the goods
        // page, as ShopScreensTest shows.
        rv.getChildAt(0).findViewById(R.id.tv_pay).performClick();
        return dialog(PayShopDialog.class);
    }

    /** With no shipping address the order is refused and nothing is ordered. */
    @Test
    public void noAddressRefusesOrder() throws Exception {
        PayShopDialog pay = buyBloodPressureMeter(room());
        // With no stored address the sheet shows its prompt in tv_where.
        assertEquals("请选择收货地址", ((TextView) pay.findViewById(R.id.tv_where)).getText().toString());
        pay.findViewById(R.id.tv_shop_pay).performClick();
        AppRun.idle();
        assertEquals("请先选择收货地址", ShadowToast.getTextOfLatestToast());
        synchronized (server.store) {
            // The refusal happens in the app, so no request reaches shopOrders.
            assertTrue(server.store.shopOrders.isEmpty());
        }
    }

    /** Add an address from the pay sheet (region picker), edit it, then buy: an unpaid order. */
    @Test
    public void addressThenOrder() throws Exception {
        Activity room = room();
        PayShopDialog pay = buyBloodPressureMeter(room);
        pay.findViewById(R.id.rl_where).performClick();
        // rl_where opens the address list as a new activity over the room.
        Activity addresses = AppRun.next(room);
        AppRun.click(addresses, R.id.ll_add_address);
        Activity form = AppRun.next(addresses);
        assertEquals("新建收货地址", ((TextView) form.findViewById(R.id.tv_title)).getText().toString());
        AppRun.click(form, R.id.ll_select_address);
        RegionPickerDialog picker = dialog(RegionPickerDialog.class);
        // Each pass taps the first region row at the current level, and the picker closes after
        // the last level, which ends the loop. Rows holding tv_letter are index headers, which
        // firstRegion skips.
        while (picker.isShowing()) {
            RecyclerView rv = picker.findViewById(R.id.rv_cities);
            String before = ((TextView) picker.findViewById(R.id.tv_breadcrumb)).getText().toString();
            AppRun.waitUntil(() -> {
                rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
                rv.layout(0, 0, 1080, 1920);
                return firstRegion(rv) != null;
            });
            firstRegion(rv).performClick();
            AppRun.idle();
        }
        String region = ((TextView) form.findViewById(R.id.tv_address)).getText().toString();
        assertEquals(3, region.split(" ").length);
        ((EditText) form.findViewById(R.id.et_name)).setText("赵敏");
        ((EditText) form.findViewById(R.id.et_phone)).setText("13900000003");
        ((EditText) form.findViewById(R.id.et_address)).setText("幸福路 8 号");
        ((CheckBox) form.findViewById(R.id.cb_address)).setChecked(true);
        AppRun.click(form, R.id.tv_add_address);
        // Saving finishes the form, and the toast is read once it has.
        AppRun.waitUntil(form::isFinishing);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

        // Opened afresh, so the list loads from the backend with the new address in it.
        addresses = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), com.zalvavia.mm.activity.AdressActivity.class));
        RecyclerView rv = AppRun.view(addresses, R.id.rv_address);
        AppRun.waitUntil(() -> rv.getChildCount() == 1);
        assertTrue(AppRun.screenTexts(addresses).contains("幸福路 8 号"));
        rv.getChildAt(0).findViewById(R.id.ll_address_edit).performClick();
        Activity edit = AppRun.next(addresses);
        assertEquals("编辑收货地址", ((TextView) edit.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_address)).setText("幸福路 9 号");
        AppRun.click(edit, R.id.tv_add_address);
        AppRun.waitUntil(edit::isFinishing);
        synchronized (server.store) {
            assertEquals(1, server.store.addresses.size());
            JsonObject a = server.store.addresses.get(0);
            assertEquals("幸福路 9 号", a.get("detail_address").getAsString());
            // The stored names joined together must equal the picked region with its spaces
            // removed.
            assertEquals(region.replace(" ", ""), a.get("province_name").getAsString() + a.get("city_name").getAsString() + a.get("district_name").getAsString());
        }

        // The first pay sheet was built before any address existed. A new one is opened from the
        // still-open goods sheet so that it shows the saved receiver.
        pay.dismiss();
        goods.<RecyclerView>findViewById(R.id.rv_shop_list).getChildAt(0).findViewById(R.id.tv_pay).performClick();
        pay = dialog(PayShopDialog.class);
        assertEquals("赵敏", ((TextView) pay.findViewById(R.id.tv_name)).getText().toString());
        // One plus tap raises the quantity to 2, and 2 × 199.00 = 398.00 shows on the button and
        // in the order's pay_money.
        pay.findViewById(R.id.iv_shop_add).performClick();
        assertEquals("立即支付398.00", ((TextView) pay.findViewById(R.id.tv_shop_pay)).getText().toString());
        pay.findViewById(R.id.tv_shop_pay).performClick();
        AppRun.waitUntil(() -> {
            synchronized (server.store) {
                return server.store.shopOrders.size() == 1;
            }
        });
        synchronized (server.store) {
            JsonObject order = server.store.shopOrders.get(0);
            assertEquals("398.00", order.get("pay_money").getAsString());
            // The order is created unpaid, because no payment step follows here.
            assertFalse(order.get("paid").getAsBoolean());
            assertEquals("赵敏", order.get("receiver_name").getAsString());
        }
    }

    /** Deleting an address removes it from the list and from the backend. */
    @Test
    public void deletesAddress() throws Exception {
        storeAddress();
        Activity addresses = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), com.zalvavia.mm.activity.AdressActivity.class));
        RecyclerView rv = AppRun.view(addresses, R.id.rv_address);
        AppRun.waitUntil(() -> rv.getChildCount() == 1);
        rv.getChildAt(0).findViewById(R.id.ll_address_del).performClick();
        AppRun.waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // The toast can come before the list update, so the item count is waited for on its own.
        AppRun.waitUntil(() -> rv.getAdapter().getItemCount() == 0);
        synchronized (server.store) {
            assertTrue(server.store.addresses.isEmpty());
        }
    }

    /** A quantity typed as 0 counts as 1: the pay button and the order are for one item. */
    @Test
    public void typedZeroQuantityOrdersOne() throws Exception {
        storeAddress();
        PayShopDialog pay = buyBloodPressureMeter(room());
        ((EditText) pay.findViewById(R.id.et_shop_number)).setText("0");
        assertEquals("立即支付199.00", ((TextView) pay.findViewById(R.id.tv_shop_pay)).getText().toString());
        pay.findViewById(R.id.tv_shop_pay).performClick();
        AppRun.waitUntil(() -> {
            synchronized (server.store) {
                return server.store.shopOrders.size() == 1;
            }
        });
        synchronized (server.store) {
            assertEquals("199.00", server.store.shopOrders.get(0).get("pay_money").getAsString());
        }
    }

    /** The user's shipping address, put straight into the backend. */
    private void storeAddress() {
        // The row gets id 77 and the signed-in user's id, so it is that user's only address. Its
        // receiver_name is the name later shown on the pay sheet.
        synchronized (server.store) {
            JsonObject a = new JsonObject();
            a.addProperty("id", 77);
            a.addProperty("user_id", server.store.userByPhone("13900000003").id);
            a.addProperty("receiver_name", "赵敏");
            a.addProperty("detail_address", "幸福路 8 号");
            server.store.addresses.add(a);
        }
    }

    /**
     * Returns the first laid-out child that has tv_name and no tv_letter. It returns null while
     * none exists, which keeps the caller polling.
     */
    private static View firstRegion(RecyclerView rv) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (row.findViewById(R.id.tv_name) != null && row.findViewById(R.id.tv_letter) == null) return row;
        }
        return null;
    }
}
