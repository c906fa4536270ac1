/*
 * Gives the series tests one route to a series page: home screen, then the 听课 tab, then a series
 * card. It waits for the home live list before tapping the tab, and for the card row to be laid
 * out before clicking it.
 */
package com.zalvavia.mm.series;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

/** Series-lesson tests: the way to a series page. */
final class SeriesRun {

    private SeriesRun() {
    }

    /** Home (from the launcher) → 听课 tab → the series card at this position → the series page. */
    static Activity openSeries(int position) throws Exception {
        Activity show = SignedIn.home();
        // The home has loaded its live list, which sets the tabs' lists, before the user taps 听课.
        RecyclerView live = show.findViewById(R.id.rv_broadcast);
        AppRun.waitUntil(() -> live.getAdapter() != null);
        AppRun.click(show, R.id.ll_class);
        RecyclerView cards = show.findViewById(R.id.rv_class);
        AppRun.waitUntil(() -> cards.getAdapter() != null && cards.getChildCount() > position);
        cards.getChildAt(position).performClick();
        // Returns the activity that the card click started.
        return AppRun.next(show);
    }
}
