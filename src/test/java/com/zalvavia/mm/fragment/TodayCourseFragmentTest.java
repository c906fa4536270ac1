package com.zalvavia.mm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youth.banner.Banner;
import com.zalvavia.mm.activity.BannerWebActivity;
import com.zalvavia.mm.activity.CourseMessageInfoActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TodayCourseFragmentTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.backend();
        SignedIn.as(server, "13900000001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * J14: the home tab shows the banner and today's courses with the first-run guide; the banner opens its page,
     * a course opens the course's screen, and the home switches and notice are stored.
     */
    @Test
    public void homeListsTodaysCoursesAndOpensThem() throws Exception {
        Activity show = AppRun.next(AppRun.launch());
        RecyclerView list = AppRun.view(show, R.id.rv_today_course);
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        AppRun.waitUntil(() -> AppRun.screenTexts(show).contains("一日三餐怎么吃才均衡"));
        SharedPreferences sp = show.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        assertTrue(sp.getBoolean("is_show_forum", false));
        assertEquals("五一假期课程照常更新，客服工作时间 9:00-18:00。", sp.getString("content", ""));

        AppRun.waitUntil(() -> AppRun.screenTexts(show).contains("左右滑动查看更多课程"));
        find(show.getWindow().getDecorView(), "我知道了").performClick();
        AppRun.idle();
        assertTrue(sp.getBoolean("has_guided_today_course", false));
        assertFalse(AppRun.screenTexts(show).contains("左右滑动查看更多课程"));

        Banner<?, ?> banner = AppRun.view(show, R.id.banner);
        RecyclerView pages = (RecyclerView) banner.getViewPager2().getChildAt(0);
        AppRun.waitUntil(() -> pages.getChildCount() > 0);
        pages.getChildAt(0).performClick();
        Activity web = AppRun.next(show);
        assertEquals(BannerWebActivity.class, web.getClass());
        assertTrue(web.getIntent().getStringExtra("url").endsWith("/files/banner1.html"));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppRun.idle();
        Intent course = shadowOf(show).getNextStartedActivity();
        assertEquals(CourseMessageInfoActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(1003, course.getIntExtra("column_course_plan_id", 0));
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
