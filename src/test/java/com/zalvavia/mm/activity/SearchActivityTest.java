/*
 * Covers the home search. setUp signs a user in, searchScreen opens the search screen from the
 * home tab, and resultsFor types a keyword and opens the results screen. The tests check the
 * results list and the series it opens, the keyword history kept in the search_history preferences
 * and its clearing, the empty-keyword toast, and that an edited keyword survives a pause and
 * resume.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.as(server, "13900000001");
    }

    private Activity searchScreen() throws Exception {
        // The launcher moves straight on to the home screen because setUp has already signed in.
        Activity show = AppRun.next(AppRun.launch());
        AppRun.click(show, R.id.ll_home_search);
        return AppRun.next(show);
    }

    /** The search screen → keyword typed → 搜索: the results screen. */
    private Activity resultsFor(String keyword) throws Exception {
        Activity search = searchScreen();
        ((EditText) search.findViewById(R.id.et_home_search)).setText(keyword);
        AppRun.click(search, R.id.tv_search_button);
        return AppRun.next(search);
    }

    /**
     * A search from the home tab lists the matching series and opens one; the keyword is kept in the search
     * history, which the user can clear.
     */
    @Test
    public void searchFindsSeriesAndKeepsHistory() throws Exception {
        Activity results = resultsFor("基金");
        RecyclerView list = AppRun.view(results, R.id.rv_class);
        // The adapter is attached only after the results arrive, so the wait checks it for null
        // before counting the single match.
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        AppRun.waitUntil(() -> AppRun.screenTexts(results).contains("基金定投实战课"));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent series = shadowOf(results).getNextStartedActivity();
        assertEquals(SeriesLessonsMessageInfoActivity.class.getName(), series.getComponent().getClassName());
        // The series screen is started with the seriesId extra, and 2 is the matching series on
        // the test server.
        assertEquals(2, series.getIntExtra("seriesId", 0));

        // Opening the search screen again shows the history, which now holds the keyword from the
        // earlier search.
        Activity again = searchScreen();
        AppRun.waitUntil(() -> AppRun.screenTexts(again).contains("基金"));
        AppRun.click(again, R.id.iv_del);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.screenTexts(again).contains("确认清空历史记录吗？"));
        // The confirm dialog's text has been read from the screen, and its tv_sure button now
        // clears the history.
        dialog.findViewById(R.id.tv_sure).performClick();
        AppRun.idle();
        // Clearing hides the history block, shows the empty-state view and removes the keyword
        // from the stored history string.
        assertFalse(again.findViewById(R.id.rl_history).isShown());
        assertTrue(again.findViewById(R.id.ll_no_live_broadcast).isShown());
        assertFalse(again.getSharedPreferences("search_history", Context.MODE_PRIVATE).getString("history_list", "").contains("基金"));
    }

    /** Searching with nothing typed asks for a keyword. */
    @Test
    public void emptySearchAsksForAKeyword() throws Exception {
        Activity search = searchScreen();
        AppRun.click(search, R.id.tv_search_button);
        AppRun.next(search);
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
    }

    /** A keyword edited on the results screen stays there after the user opens a result and comes back. */
    @Test
    public void editedKeywordStaysAfterReturning() throws Exception {
        Activity results = resultsFor("基金");
        EditText field = AppRun.view(results, R.id.et_home_search);
        field.setText("养生");
        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        // Pause and resume are run on the main thread through Instrumentation, which imitates
        // leaving the screen and coming back.
        inst.runOnMainSync(() -> inst.callActivityOnPause(results));
        inst.runOnMainSync(() -> inst.callActivityOnResume(results));
        assertEquals("养生", field.getText().toString());
        // After resume the results load for the edited keyword, so a series matching 养生 appears.
        AppRun.waitUntil(() -> AppRun.screenTexts(results).contains("四季养生十讲"));
    }
}
