/*
 * Opens the two comment screens directly, with Intents carrying the signed-in user, course 101,
 * plan 1001 and the course title. Setup signs in and launches the app through to its next screen
 * before a test opens its own. The evaluate screen posts a comment into store.comments. The list
 * screen reads comments for the course back and posts replies.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

/** CommentAllActivity and EvaluateActivity, which nothing in the app starts: opened by an Intent with their extras. */
public class CommentActivitiesTest extends AppTest {

    private Store.User user;

    @Before
    public void setUp() throws Exception {
        user = SignedIn.as(server, "13900000001");
        // The launch and the screen after it run first, so the app has gone through its usual
        // start before a screen is opened by Intent.
        AppRun.next(AppRun.launch());
    }

    /**
     * Both screens read these extras. Putting a key again replaces its value, which the second
     * test uses to make userId the other user's.
     */
    private Intent course(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("userId", user.id).putExtra("courseId", 101).putExtra("columnCoursePlanId", 1001)
                .putExtra("title", "一日三餐怎么吃才均衡");
    }

    /** EvaluateActivity: the user rates the course with stars and words; the rating is stored with the course. */
    @Test
    public void evaluateRatesTheCourse() throws Exception {
        Activity evaluate = AppRun.open(course(EvaluateActivity.class));
        assertTrue(AppRun.screenTexts(evaluate).contains("一日三餐怎么吃才均衡"));
        ((RatingBar) evaluate.findViewById(R.id.rb_evaluate)).setRating(4);
        ((EditText) evaluate.findViewById(R.id.et_comment)).setText("膳食宝塔讲得清楚");
        AppRun.click(evaluate, R.id.rl_send_evaluate);
        AppRun.waitUntil(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.store) {
            JsonObject c = server.store.comments.get(server.store.comments.size() - 1);
            assertEquals("膳食宝塔讲得清楚", c.get("content").getAsString());
            // The four stars arrive as a float; a delta of 0 demands exactly 4.
            assertEquals(4f, c.get("rating").getAsFloat(), 0f);
            // The plan id from the extra is what ties the stored comment to the course.
            assertEquals(1001, c.get("column_course_plan_id").getAsInt());
        }
    }

    /** CommentAllActivity: all comments of the course, here another user's; a reply needs words, then shows under it. */
    @Test
    public void commentAllListsAndReplies() throws Exception {
        Store.User other;
        synchronized (server.store) {
            other = server.store.userByPhone("13900000003");
        }
        SignedIn.as(server, other);
        Activity evaluate = AppRun.open(course(EvaluateActivity.class).putExtra("userId", other.id));
        ((EditText) evaluate.findViewById(R.id.et_comment)).setText("孩子挑食怎么办？");
        AppRun.click(evaluate, R.id.rl_send_evaluate);
        AppRun.waitUntil(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        SignedIn.as(server, user);

        Activity all = AppRun.open(course(CommentAllActivity.class));
        ExpandableListView list = AppRun.view(all, R.id.detail_page_lv_comment);
        AppRun.waitUntil(() -> AppRun.screenTexts(all).contains("孩子挑食怎么办？"));
        // Clicking the first group row opens the reply dialog, read back as the latest dialog.
        list.getChildAt(0).performClick();
        Dialog reply = ShadowDialog.getLatestDialog();
        // The send is pressed with the box empty first, which must give the empty-reply toast.
        reply.findViewById(R.id.dialog_comment_bt).performClick();
        assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) reply.findViewById(R.id.dialog_comment_et)).setText("少量多样，换着做");
        reply.findViewById(R.id.dialog_comment_bt).performClick();
        AppRun.waitUntil(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        AppRun.waitUntil(() -> AppRun.screenTexts(all).contains("少量多样，换着做"));
    }
}
