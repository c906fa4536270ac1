/*
 * Covers the home tab and the study lists built from watch records. That means today's course
 * list, banner and first-run guide, the study centre's history and my-class lists, and the same
 * lists on their own screens from the user tab. It also checks paging of the column classes. setUp
 * signs one user in before each test, and watchedBefore seeds that user's watch records in the
 * backend store. filled waits until a list holds exactly one item, while title and find read views
 * back by position or by text.
 */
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

import com.google.gson.JsonObject;
import com.youth.banner.Banner;
import com.zalvavia.mm.activity.BannerWebActivity;
import com.zalvavia.mm.activity.ColumnClassActivity;
import com.zalvavia.mm.activity.CourseMessageInfoActivity;
import com.zalvavia.mm.activity.SeriesLessonsMessageInfoActivity;
import com.zalvavia.mm.activity.StudyHistoryActivity;
import android.os.Looper;
import java.time.Duration;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.Before;
import org.junit.Test;

import backend.Store;

public class TodayCourseFragmentTest extends AppTest {

    /**
     * Set in setUp before each test; its id keys the watch records the tests seed.
     */
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        // Signing in before each test lets the tests launch straight into the signed-in home.
        user = SignedIn.as(server, "13900000001");
    }

    /**
     * The home tab shows the banner and today's courses with the first-run guide; the banner opens its page,
     * a course opens the course's screen, and the home switches and notice are stored.
     */
    @Test
    public void homeListsTodaysCoursesAndOpensThem() throws Exception {
        // next after launch gives the screen the launch moves on to, the home with its tabs.
        Activity show = AppRun.next(AppRun.launch());
        RecyclerView list = AppRun.view(show, R.id.rv_today_course);
        // The list must hold exactly five courses before the test reads any of them.
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        AppRun.waitUntil(() -> AppRun.screenTexts(show).contains("一日三餐怎么吃才均衡"));
        SharedPreferences sp = show.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Both values are stored by the home screen while loading; the test reads them back from
        // userInfo.
        assertTrue(sp.getBoolean("is_show_forum", false));
        assertEquals("五一假期课程照常更新，客服工作时间 9:00-18:00。", sp.getString("content", ""));

        AppRun.waitUntil(() -> AppRun.screenTexts(show).contains("左右滑动查看更多课程"));
        // The guide's button is found by its text 我知道了 through find, which walks the whole window
        // tree.
        find(show.getWindow().getDecorView(), "我知道了").performClick();
        AppRun.idle();
        // Dismissing the guide sets has_guided_today_course and removes the guide text from the
        // screen.
        assertTrue(sp.getBoolean("has_guided_today_course", false));
        assertFalse(AppRun.screenTexts(show).contains("左右滑动查看更多课程"));

        Banner<?, ?> banner = AppRun.view(show, R.id.banner);
        // The banner's ViewPager2 holds a RecyclerView as its first child, and its pages are
        // clicked through that.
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
        // The first of today's courses opens plan 1003.
        assertEquals(1003, course.getIntExtra("column_course_plan_id", 0));
    }

    /** What the user watched before: a column course and a series lesson, as the course socket recorded them. */
    private void watchedBefore(Store.User user) {
        synchronized (server.store) {
            // Each call gets the watch record for the given arguments and sets its times;
            // afterwards each study list is expected to hold one item, plan 1002 among the courses
            // and series 1 in the history.
            server.store.watch(user.id, 1, 1002).times = 120;
            server.store.watch(user.id, 2, 301).times = 100;
        }
    }

    /**
     * Returns the list once its adapter reports exactly one item, matching the single record of
     * each kind that watchedBefore seeds.
     */
    private static RecyclerView filled(Activity activity, int id) throws InterruptedException {
        RecyclerView list = AppRun.view(activity, id);
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        return list;
    }

    /** The home study centre lists the series lessons and the courses the user watched, and opens them. */
    @Test
    public void studyCentreListsWhatTheUserWatched() throws Exception {
        watchedBefore(user);
        Activity show = AppRun.next(AppRun.launch());
        RecyclerView today = AppRun.view(show, R.id.rv_today_course);
        AppRun.waitUntil(() -> today.getAdapter() != null);
        // idleFor moves the main looper's clock 600 ms ahead, so work posted with delays up to
        // that runs before the study centre is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppRun.click(show, R.id.ll_study_center);
        RecyclerView history = filled(show, R.id.rv_study_history);
        AppRun.waitUntil(() -> AppRun.screenTexts(show).contains("春季养肝：早睡与清淡饮食"));
        // The history's first item must open SeriesLessonsMessageInfoActivity with seriesId 1.
        history.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent series = shadowOf(show).getNextStartedActivity();
        assertEquals(SeriesLessonsMessageInfoActivity.class.getName(), series.getComponent().getClassName());
        assertEquals(1, series.getIntExtra("seriesId", 0));

        AppRun.click(show, R.id.tv_my_class);
        RecyclerView courses = filled(show, R.id.rv_my_class);
        AppRun.waitUntil(() -> AppRun.screenTexts(show).contains("睡不好？从调整作息开始"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        courses.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent course = shadowOf(show).getNextStartedActivity();
        assertEquals(CourseMessageInfoActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(1002, course.getIntExtra("column_course_plan_id", 0));
    }

    /** The user tab's study history and column classes list the same, each on its own screen. */
    @Test
    public void userTabOpensStudyHistoryAndColumnClasses() throws Exception {
        watchedBefore(user);
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, R.id.ll_study_history);
        Activity history = AppRun.next(show);
        assertEquals(StudyHistoryActivity.class, history.getClass());
        filled(history, R.id.rv_study_history);
        AppRun.waitUntil(() -> AppRun.screenTexts(history).contains("春季养肝：早睡与清淡饮食"));

        AppRun.click(show, R.id.ll_column_class);
        Activity columns = AppRun.next(show);
        assertEquals(ColumnClassActivity.class, columns.getClass());
        filled(columns, R.id.rv_my_class);
        AppRun.waitUntil(() -> AppRun.screenTexts(columns).contains("睡不好？从调整作息开始"));
    }

    /** The column classes of a user who watched 11 courses load the 11th on scrolling down, after the first 10. */
    @Test
    public void columnClassesLoadTheNextPageAtTheBottom() throws Exception {
        synchronized (server.store) { // eleven courses of their own, scheduled like 1002, that the user watched
            for (int i = 1; i <= 11; i++) {
                // Each copy starts from course 102 and plan 1002, then gets ids 901 to 911 and
                // 9001 to 9011 and titles 第1课 to 第11课. Its plan points at its own course, and a
                // watch record with times 60 marks it as watched.
                JsonObject course = server.store.find("courses", "id", 102).deepCopy();
                course.addProperty("id", 900 + i);
                course.addProperty("title", "第" + i + "课");
                server.store.list("courses").add(course);
                JsonObject plan = server.store.find("column_course_plans", "id", 1002).deepCopy();
                plan.addProperty("id", 9000 + i);
                plan.addProperty("course_id", 900 + i);
                server.store.list("column_course_plans").add(plan);
                server.store.watch(user.id, 1, 9000 + i).times = 60;
            }
        }
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, R.id.ll_column_class);
        Activity columns = AppRun.next(show);
        RecyclerView courses = AppRun.view(columns, R.id.rv_my_class);
        // The first page holds ten items; a 10,000-pixel scroll reaches the bottom, which must
        // load the eleventh.
        AppRun.waitUntil(() -> courses.getAdapter() != null && courses.getAdapter().getItemCount() == 10);
        String first = title(courses, 0);
        courses.scrollBy(0, 10_000);
        AppRun.waitUntil(() -> courses.getAdapter().getItemCount() == 11);
        // The second scroll brings item 10, the eleventh, into view, so its view holder exists for
        // title.
        courses.scrollBy(0, 10_000);
        AppRun.idle();
        assertTrue(AppRun.screenTexts(columns).contains(title(courses, 10)));
        courses.scrollToPosition(0);
        AppRun.idle();
        // Back at the top, the first title is unchanged, so the next page was appended rather than
        // replacing the list.
        assertEquals(first, title(courses, 0));
    }

    /**
     * findViewHolderForAdapterPosition returns null for items not laid out, so title works only
     * for visible positions and otherwise throws NullPointerException.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_history_title)).getText().toString();
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly, in child order;
     * returns null when none matches, and a caller that clicks the result then throws.
     */
    static View find(View v, String text) {
        // contentEquals compares characters against the CharSequence directly, so styled text
        // matches by its characters alone.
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
