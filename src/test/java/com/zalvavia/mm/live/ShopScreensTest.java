/*
 * Robolectric tests walk the shop screens. They go from the home user tab into ShopActivity, and
 * from a live room's goods dialog into ShopInfoActivity and its cart sheet. They also check the
 * cart's selection, delete, clear and total. A @Before signs in the same user for every test. The
 * checks rely on the backend's cart holding a "5G手机 小米 红米" row at quantity 1 and 3849.0. Lists
 * inside dialogs are measured and laid out by hand before each look, so that they bind rows that
 * can be found by index.
 */
package com.zalvavia.mm.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;
import com.zalvavia.mm.activity.LiveBroadcastInfoActivity;
import com.zalvavia.mm.dialog.LiveBroadcastShopCarDialog;
import com.zalvavia.mm.shop.activity.AllOrdersActivity;
import com.zalvavia.mm.shop.activity.ShopActivity;
import com.zalvavia.mm.shop.activity.ShopInfoActivity;
import com.zalvavia.mm.shop.dialog.CustomBottomSheetDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopScreensTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // Every test here runs as this user, so they share one backend cart.
        SignedIn.as(server, "13900000003");
    }

    /** The shop from the user tab: the cart's items, then the orders screen. */
    @Test
    public void shopTabsAndOrders() throws Exception {
        Activity home = SignedIn.home();
        // The shop entry sits on the user tab, so that tab is selected first.
        AppRun.click(home, R.id.rb_user);
        AppRun.click(home, R.id.ll_user_shop);
        Activity shop = AppRun.next(home);
        assertTrue(shop instanceof ShopActivity);
        AppRun.click(shop, R.id.rb_shop_car);
        // The cart tab's rows come from the backend, hence the wait for the row title.
        AppRun.waitUntil(() -> AppRun.screenTexts(shop).contains("5G手机 小米 红米"));
        AppRun.click(shop, R.id.rb_shop_user);
        AppRun.click(shop, R.id.ll_all_orders);
        // all-orders is reached from the shop's own user tab.
        assertTrue(AppRun.next(shop) instanceof AllOrdersActivity);
    }

    /** A live room's goods row opens the goods page; its cart sheet reports the chosen row; "cart" opens the shop's cart. */
    @Test
    public void goodsPageFromLiveRoom() throws Exception {
        // The room is opened straight from an Intent with session 1 and room 1.
        Activity room = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), LiveBroadcastInfoActivity.class)
                .putExtra("live_session_id", 1).putExtra("live_room_id", 1));
        AppRun.click(room, R.id.iv_shop_car);
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof LiveBroadcastShopCarDialog);
        RecyclerView goods = ShadowDialog.getLatestDialog().findViewById(R.id.rv_shop_list);
        AppRun.waitUntil(() -> {
            // The list is measured at exactly 1080 wide and at most 1920 high, then laid out, on
            // every poll. This lets rows bound after the goods data arrives show up as children.
            goods.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            goods.layout(0, 0, 1080, 1920);
            return goods.getChildCount() > 0;
        });
        // The first goods row opens the goods page, ShopInfoActivity.
        goods.getChildAt(0).performClick();
        Activity info = AppRun.next(room);
        assertTrue(info instanceof ShopInfoActivity);

        AppRun.click(info, R.id.rl_add_shop_car);
        // The add-to-cart sheet is a fragment, found by its tag "cart_operation_dialog".
        CustomBottomSheetDialog sheet = (CustomBottomSheetDialog) ((FragmentActivity) info).getSupportFragmentManager()
                .findFragmentByTag("cart_operation_dialog");
        RecyclerView menu = sheet.getDialog().findViewById(R.id.rv_set_menu);
        AppRun.waitUntil(() -> {
            menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            menu.layout(0, 0, 1080, 1920);
            // More than one child is needed because the row at index 1 is tapped below.
            return menu.getChildCount() > 1;
        });
        EditText quantity = sheet.getDialog().findViewById(R.id.et_shop_number);
        quantity.setText("12345678901"); // more digits than a quantity holds
        // Eleven digits go in, and only the first nine are kept: "123456789".
        assertEquals("123456789", quantity.getText().toString());
        menu.getChildAt(1).performClick();
        AppRun.idle();
        // The sheet's toast starts with "点击了1个，" for the row at index 1.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("点击了1个，"));

        AppRun.click(info, R.id.ll_go_to_shop_car);
        // The cart button starts ShopActivity with id=1, the extra that openedOnCartChecksCartTab
        // shows selects the cart tab.
        Intent cart = shadowOf(info).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals(1, cart.getIntExtra("id", 0));
    }

    /** The cart shows each row's quantity; deleting the ticked row, then 清空, recompute the total and untick 全选. */
    @Test
    public void cartQuantityAndTotal() throws Exception {
        Activity shop = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class));
        AppRun.click(shop, R.id.rb_shop_car);
        RecyclerView rows = AppRun.view(shop, R.id.recyclerView);
        AppRun.waitUntil(() -> rows.getChildCount() > 0);
        // The only cart row shows quantity "1".
        assertEquals("1", ((EditText) rows.getChildAt(0).findViewById(R.id.et_num)).getText().toString());
        // Ticking the row makes the total its price at quantity 1: "3849.0元".
        rows.getChildAt(0).findViewById(R.id.radio).performClick();
        TextView total = AppRun.view(shop, R.id.priceall);
        assertEquals("3849.0元", total.getText().toString());
        // Deleting the ticked row brings the total back to "0.0元".
        AppRun.click(shop, R.id.delect);
        assertEquals("0.0元", total.getText().toString());
        CheckBox all = AppRun.view(shop, R.id.checkBoxall);
        // 全选 is ticked and then 清空 is tapped; the total must stay "0.0元" and 全选 must end unticked.
        all.performClick();
        AppRun.click(shop, R.id.clear);
        assertEquals("0.0元", total.getText().toString());
        assertFalse(all.isChecked());
    }

    /** Opened on the cart (extra id=1, as the order screen's back button does): the cart's tab is the checked one. */
    @Test
    public void openedOnCartChecksCartTab() throws Exception {
        // id=1 is the extra that asks the shop to open on its cart.
        Activity shop = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra("id", 1));
        AppRun.waitUntil(() -> AppRun.screenTexts(shop).contains("5G手机 小米 红米"));
        // Only the cart's radio button is checked, and the commodities one is not.
        assertTrue(((RadioButton) shop.findViewById(R.id.rb_shop_car)).isChecked());
        assertFalse(((RadioButton) shop.findViewById(R.id.rb_shop_commodities)).isChecked());
    }
}
