/*
 * Walks from the home 听课 tab to the 更多 screen. It checks the series list against category and
 * keyword filters, then opens a series. setUp signs in one account before each test, and the
 * counts (3 series, 4 category rows) follow the backend data for it.
 */
package com.zalvavia.mm.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;
import com.zalvavia.mm.activity.SearchMoreActivity;

import org.junit.Before;
import org.junit.Test;

public class SearchMoreActivityTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.as(server, "13900000003");
    }

    /** Home 听课 → 更多 lists every series; a category and a keyword narrow it; a card opens its series page. */
    @Test
    public void browsesSortsAndSearchesSeries() throws Exception {
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.ll_class);
        AppRun.click(show, R.id.ll_more_type);
        Activity more = AppRun.next(show);
        assertEquals(SearchMoreActivity.class, more.getClass());
        RecyclerView list = more.findViewById(R.id.rv_list);
        RecyclerView sorts = more.findViewById(R.id.rv_type);
        // Both adapters must exist before any row is read. The next wait requires all four
        // category rows to be laid out, so that child indices match categories.
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 3 && sorts.getAdapter() != null
                && sorts.getAdapter().getItemCount() == 4);
        AppRun.waitUntil(() -> sorts.getChildCount() == 4);

        // One series matches this category.
        sorts.getChildAt(2).performClick();   // 全部, 健康养生, 理财规划, 亲子教育
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertTrue(AppRun.screenTexts(more).contains("基金定投实战课"));

        // Index 0 restores all 3 series before the keyword is typed, so the search runs across
        // every category.
        sorts.getChildAt(0).performClick();
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        ((EditText) more.findViewById(R.id.et_home_search)).setText("孩子");
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1
                && AppRun.screenTexts(more).contains("和孩子好好说话"));

        // tv_title on the opened page shows a lesson title, so the wait is on the first lesson of
        // the tapped series.
        list.getChildAt(0).performClick();
        Activity series = AppRun.next(more);
        TextView title = series.findViewById(R.id.tv_title);
        AppRun.waitUntil(() -> "先听后说：倾听的力量".contentEquals(title.getText()));
    }
}
