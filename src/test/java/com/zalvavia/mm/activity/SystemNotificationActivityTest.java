/*
 * Seeds a reply to the signed-in user's own feedback in the backend store, then opens the notice
 * screen from the message tab. It checks the order of the rows and that the unread counter is
 * reset. It also checks that each kind of row (reply, announcement, new course) opens its own
 * screen. open clicks one row's see-info view and idles, so the started activity is recorded
 * before the test fetches it.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.Messages;

public class SystemNotificationActivityTest extends AppTest {

    /**
     * Only rows already laid out exist as RecyclerView children, so row here is a child index,
     * which matches the adapter position only while the list is unscrolled.
     */
    private static void open(Activity notices, int row) {
        ((RecyclerView) notices.findViewById(R.id.rv_system)).getChildAt(row).findViewById(R.id.ll_see_info).performClick();
        AppRun.idle();
    }

    /** The notices (a reply to one's feedback, an announcement, a new course) each open their screen. */
    @Test
    public void noticesOpenTheirScreens() throws Exception {
        int userId = SignedIn.as(server, "13900000001").id;
        JsonObject f = new JsonObject();
        f.addProperty("id", 900);
        f.addProperty("user_id", userId);
        f.addProperty("content", "希望增加倍速播放");
        f.addProperty("img_url", "");
        // The feedback is added under the store's lock before replyFeedback, which refers to it by
        // id 900.
        synchronized (server.store) {
            server.store.feedbacks.add(f);
            Messages.replyFeedback(server.store, 900, 1, "下个版本就会加上");
        }
        Activity show = SignedIn.home();
        // The counter is preset to 3, so the later check that it reads 0 shows the notice screen
        // cleared it rather than that it was never set.
        show.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putInt("numberSysMessage", 3).commit();
        AppRun.click(show, R.id.rb_today_message);
        AppRun.click(show, R.id.ll_system_notifications);
        Activity notices = AppRun.next(show);
        AppRun.waitUntil(() -> AppRun.screenTexts(notices).contains("新课上线"));
        String texts = AppRun.screenTexts(notices);
        assertTrue(texts, texts.indexOf("您的反馈有了回复") < texts.indexOf("春节期间客服安排"));
        // The default -1 tells a missing key apart from a counter cleared to 0.
        assertEquals(0, notices.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("numberSysMessage", -1));

        open(notices, 0);
        Activity reply = AppRun.next(notices);
        assertTrue(AppRun.screenTexts(reply).contains("希望增加倍速播放"));

        open(notices, 1);
        Activity info = AppRun.next(notices);
        assertTrue(shadowOf((WebView) info.findViewById(R.id.webView_system_info)).getLastLoadDataWithBaseURL().data.contains("其余时间的留言节后回复"));

        open(notices, 2);
        // The course notice is read as a started intent, checked for plan 1002, then opened by
        // hand to see that the course screen loads its title.
        Intent course = shadowOf(notices).getNextStartedActivity();
        assertEquals(CourseMessageInfoActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(1002, course.getIntExtra("column_course_plan_id", 0));
        Activity courseScreen = AppRun.open(course);
        AppRun.waitUntil(() -> AppRun.screenTexts(courseScreen).contains("睡不好？从调整作息开始"));

        // Opened with a bare intent carrying no extras, the notice screen must still come up and
        // be shown.
        Activity empty = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), SystemNotificationsActivity.class));
        assertTrue(empty.getWindow().getDecorView().isShown());
    }
}
