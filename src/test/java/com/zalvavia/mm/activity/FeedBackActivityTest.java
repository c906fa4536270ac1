/*
 * Submits feedback from the user tab as a signed-in user. It checks the single stored entry under
 * the store lock, then opens the feedback list screen directly and waits for the text.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FeedBackActivityTest extends AppTest {

    /** Feedback from the user tab is stored with its type, and the feedback list shows it. */
    @Test
    public void feedbackIsSubmittedAndListed() throws Exception {
        int userId = SignedIn.as(server, "13900000001").id;
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, R.id.ll_user_feedback);
        Activity feedback = AppRun.next(show);
        // This type button selects the category the store later shows as type 3.
        AppRun.click(feedback, R.id.tv_bug);
        ((EditText) feedback.findViewById(R.id.et_feed_back)).setText("课程视频在弱网下总是卡住");
        AppRun.click(feedback, R.id.tv_send_no);
        // Submitting finishes the screen. The toast is checked only after that.
        AppRun.waitUntil(feedback::isFinishing);
        assertTrue(ShadowToast.showedToast("反馈意见已提交"));
        JsonObject stored;
        synchronized (server.store) {
            // Exactly one feedback exists, so entry 0 is this submission.
            assertEquals(1, server.store.feedbacks.size());
            stored = server.store.feedbacks.get(0);
        }
        assertEquals(userId, stored.get("user_id").getAsInt());
        assertEquals(3, stored.get("type").getAsInt());
        assertEquals("课程视频在弱网下总是卡住", stored.get("content").getAsString());

        // The list is opened by Intent rather than by navigation and must fetch the entry from the
        // backend.
        Activity list = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), FeedBackInfoActivity.class));
        AppRun.waitUntil(() -> AppRun.screenTexts(list).contains("课程视频在弱网下总是卡住"));
    }
}
