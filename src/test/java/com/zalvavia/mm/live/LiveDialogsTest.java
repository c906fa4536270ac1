/*
 * Opens HostLiveActivity before each test only to have a host Activity. Each dialog is then built
 * directly against it and driven through its own views with performClick. The search test also
 * seeds SharedPreferences first, and it lays out the dialog's RecyclerView by hand, because
 * nothing lays it out under Robolectric.
 */
package com.zalvavia.mm.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.activity.SearchResultActivity;
import com.zalvavia.mm.bean.GoodsListResultBean;
import com.zalvavia.mm.dialog.LiveBroadcastSearchDialog;
import com.zalvavia.mm.dialog.LiveMoreDialog;
import com.zalvavia.mm.dialog.ShopListDialog;
import com.zalvavia.mm.live.activity.HostLiveActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The host-side dialogs that nothing in the code opens yet (the host's push screen stops at the licence check): each works when opened. */
public class LiveDialogsTest extends AppTest {

    /**
     * Set anew in setUp for every test, so each dialog is built against a fresh activity.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        host = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), HostLiveActivity.class));
    }

    @Test
    public void moreDialogHandsOnShopManagement() {
        // Records which listener callbacks fire. Only the shop one should, and only once.
        List<String> actions = new ArrayList<>();
        LiveMoreDialog more = new LiveMoreDialog(host);
        more.setOnMoreActionListener(new LiveMoreDialog.OnMoreActionListener() {
            public void onShareClick() {
                actions.add("share");
            }

            public void onShopManagementClick() {
                actions.add("shop");
            }

            public void onFlipClick() {
                actions.add("flip");
            }
        });
        more.show();
        // The shop-management row must both call back and dismiss the dialog.
        more.findViewById(R.id.ll_shop_management).performClick();
        assertEquals(List.of("shop"), actions);
        assertFalse(more.isShowing());
    }

    /** Nothing selected → "请先选择商品"; all on-shelf goods selected → their ids are handed on to be taken off the shelf. */
    @Test
    public void shopListSelectsGoodsForShelfAction() {
        // Goods 5 and 6 have status 1, and 7 has status 0 and no price_text. After select-all only
        // [5, 6] come back with type 0, so goods with status 0 are left out of the batch.
        GoodsListResultBean.Data data = new Gson().fromJson("{\"list\":[{\"relation_id\":5,\"title\":\"有机红枣\",\"status\":1,\"price_text\":\"39.90\"},"
                + "{\"relation_id\":6,\"title\":\"电子血压计\",\"status\":1,\"price_text\":\"199.00\"},{\"relation_id\":7,\"title\":\"菊花茶\",\"status\":0}]}",
                GoodsListResultBean.Data.class);
        List<Object> batch = new ArrayList<>();
        ShopListDialog shop = new ShopListDialog(host, data);
        shop.setOnBatchActionListener((ids, type) -> {
            batch.add(ids);
            batch.add(type);
        });
        shop.show();
        // Idles so the dialog's list is bound before its buttons are used.
        AppRun.idle();
        shop.findViewById(R.id.tv_del_all).performClick();
        assertEquals("请先选择商品", ShadowToast.getTextOfLatestToast());
        ((CheckBox) shop.findViewById(R.id.checkBoxall)).setChecked(true);
        shop.findViewById(R.id.tv_del_all).performClick();
        assertEquals(List.of(List.of(5, 6), 0), batch);
    }

    @Test
    public void searchDialogOpensSavedKeyword() throws Exception {
        // commit rather than apply, so the history is written before the dialog reads it. The
        // value is a JSON array of objects with a keyword field.
        host.getSharedPreferences("search_history", Context.MODE_PRIVATE).edit()
                .putString("history_list", "[{\"keyword\":\"养生\"}]").commit();
        LiveBroadcastSearchDialog search = new LiveBroadcastSearchDialog(host);
        search.show();
        RecyclerView rv = search.findViewById(R.id.rv_search_history);
        // Each poll measures the list at exactly 1080 wide and at most 1920 high, then lays it
        // out, until a row holding tv_keyword exists.
        AppRun.waitUntil(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            rv.layout(0, 0, 1080, 1920);
            return rv.getChildCount() > 0 && rv.getChildAt(0).findViewById(R.id.tv_keyword) != null;
        });
        assertEquals("养生", ((android.widget.TextView) rv.getChildAt(0).findViewById(R.id.tv_keyword)).getText().toString());
        rv.getChildAt(0).performClick();
        // A history row's click starts SearchResultActivity with its keyword in the search extra.
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("养生", next.getStringExtra("search"));
    }
}
