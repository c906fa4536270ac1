/*
 * Tests the collection screen against the backend store. setUp signs in and writes two collected
 * lesson ids straight into server.store.seriesCollects. openCollection goes from home to the user
 * tab to the collection and waits for both rows. One test selects all and deletes, then expects an
 * empty list and an empty stored set. The other deletes with nothing selected and expects both ids
 * to remain. Every store access here locks on server.store.
 */
package com.zalvavia.mm.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;
import com.zalvavia.mm.activity.MyCollectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashSet;

import backend.Store;

public class MyCollectionActivityTest extends AppTest {

    /**
     * The signed-in user's id keys the collected set that is seeded and checked.
     */
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        user = SignedIn.as(server, "13900000003");
        // The LinkedHashSet keeps 301 before 321. The lock is the same one that every later store
        // read here takes.
        synchronized (server.store) {
            // two lessons the user collected on the series page
            server.store.seriesCollects.put(user.id, new LinkedHashSet<>(Arrays.asList(301, 321)));
        }
    }

    private Activity openCollection() throws Exception {
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, R.id.ll_user_collection);
        Activity collection = AppRun.next(show);
        assertEquals(MyCollectionActivity.class, collection.getClass());
        RecyclerView list = collection.findViewById(R.id.rv_collection);
        // Two laid-out children mean that both seeded ids have become rows.
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 2);
        return collection;
    }

    /** The collected lessons are listed; managing, selecting all and deleting removes them. */
    @Test
    public void removesAllCollectedLessons() throws Exception {
        Activity collection = openCollection();
        String texts = AppRun.screenTexts(collection);
        assertTrue(texts.contains("先听后说：倾听的力量") && texts.contains("春季养肝：早睡与清淡饮食"));

        // Management mode is entered before the select-all box is ticked, and delete then covers
        // every row.
        AppRun.click(collection, R.id.tv_management);
        ((CheckBox) collection.findViewById(R.id.checkBoxall)).setChecked(true);
        AppRun.click(collection, R.id.tv_del_all);
        // The store is read only after the success toast, so the delete has been handled by then.
        AppRun.waitUntil(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView list = collection.findViewById(R.id.rv_collection);
        // The item count is used because an empty adapter lays out no children, so a child count
        // could not show that the list was cleared.
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 0);
        synchronized (server.store) {
            // The user's set is emptied rather than removed, so get still returns a set here.
            assertTrue(server.store.seriesCollects.get(user.id).isEmpty());
        }
    }

    /** Deleting with nothing selected only asks for a selection. */
    @Test
    public void deleteNeedsSelection() throws Exception {
        Activity collection = openCollection();
        AppRun.click(collection, R.id.tv_management);
        // No box is ticked before delete is tapped.
        AppRun.click(collection, R.id.tv_del_all);
        assertEquals("请先选择要删除的项", ShadowToast.getTextOfLatestToast());
        synchronized (server.store) {
            // Both ids remain, so the refusal did not remove anything from the store.
            assertEquals(2, server.store.seriesCollects.get(user.id).size());
        }
    }
}
