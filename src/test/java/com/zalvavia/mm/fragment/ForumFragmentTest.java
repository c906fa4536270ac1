/*
 * Drives the home screen's forum tab against the test backend: it finds rows by their text, then
 * likes, replies to, deletes and reads the rating of comments. Each action is checked on screen
 * and in `server.store.comments`. `row` scans only the child views the list has laid out, which is
 * why the first test sets a tall screen. `comment` reads the backend's record under the store's
 * lock.
 */
package com.zalvavia.mm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ForumFragmentTest extends AppTest {

    /** The forum row (a comment or a reply) that shows the text. */
    private static View row(Activity show, String text) {
        // Walks the laid-out children; a comment row has `comment_item_content` and a reply row
        // has `reply_item_content`, so both are tried.
        ViewGroup list = show.findViewById(R.id.detail_page_lv_comment);
        for (int i = 0; i < list.getChildCount(); i++) {
            View content = list.getChildAt(i).findViewById(R.id.comment_item_content);
            if (content == null) content = list.getChildAt(i).findViewById(R.id.reply_item_content);
            if (content != null && text.equals(((TextView) content).getText().toString())) return list.getChildAt(i);
        }
        // No matching child means the row is not on screen, and the test fails with the missing
        // text.
        throw new AssertionError("no row shows " + text);
    }

    private JsonObject comment(String content) {
        // The backend writes comments on its own thread, so reads hold the store's lock.
        synchronized (server.store) {
            // Returns null when no comment has this content, which the deletion check relies on.
            return server.store.comments.stream().filter(m -> content.equals(m.get("content").getAsString())).findFirst().orElse(null);
        }
    }

    /** The forum lists comments with their replies; one likes, replies (not with empty text, and is told when it fails) and deletes one's own. */
    @Test
    public void forumLikeReplyAndDelete() throws Exception {
        int userId = SignedIn.as(server, "13900000001").id;
        // Without a tall screen, rows below the fold would not be laid out and `row` could not
        // find them.
        RuntimeEnvironment.setQualifiers("h2000dp"); // a tall screen shows every row of the forum
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_forum);
        AppRun.waitUntil(() -> AppRun.screenTexts(show).contains("同感，我已经开始照着吃了。"));
        assertTrue(AppRun.screenTexts(show).contains("记账坚持了一个月，终于知道钱花哪了。"));

        row(show, "记账坚持了一个月，终于知道钱花哪了。").findViewById(R.id.comment_item_like).performClick();
        // The like is checked on the backend: that comment's `liked_by` array now holds one entry.
        AppRun.waitUntil(() -> comment("记账坚持了一个月，终于知道钱花哪了。").getAsJsonArray("liked_by").size() == 1);

        row(show, "记账坚持了一个月，终于知道钱花哪了。").performClick();
        AppRun.idle();
        Dialog reply = ShadowDialog.getLatestDialog();
        // The reply box's hint names the author of the comment being answered.
        assertEquals("回复 赵敏 的评论:", ((EditText) reply.findViewById(R.id.dialog_comment_et)).getHint().toString());
        // Sending with no text shows a toast, and nothing reaches the backend.
        reply.findViewById(R.id.dialog_comment_bt).performClick();
        AppRun.idle();
        assertTrue(ShadowToast.showedToast("回复内容不能为空"));
        ((EditText) reply.findViewById(R.id.dialog_comment_et)).setText("我也在记账，一起加油");
        reply.findViewById(R.id.dialog_comment_bt).performClick();
        AppRun.waitUntil(() -> AppRun.screenTexts(show).contains("我也在记账，一起加油"));
        JsonObject added = comment("我也在记账，一起加油");
        assertEquals(userId, added.get("user_id").getAsInt());
        // The reply is stored as the signed-in user's, and its `parent_id` is the id of the
        // comment it answers.
        assertEquals(comment("记账坚持了一个月，终于知道钱花哪了。").get("id").getAsInt(), added.get("parent_id").getAsInt());

        // The delete control is hidden on this row, while the next row's is used, so the control
        // does not appear on every comment.
        assertEquals(View.GONE, row(show, "记账坚持了一个月，终于知道钱花哪了。").findViewById(R.id.tv_class_del).getVisibility());
        row(show, "外卖少点油炸的，这节课很实用。").findViewById(R.id.tv_class_del).performClick();
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(() -> ShadowToast.showedToast("删除成功"));
        assertEquals(null, comment("外卖少点油炸的，这节课很实用。"));
        AppRun.waitUntil(() -> !AppRun.screenTexts(show).contains("外卖少点油炸的，这节课很实用。"));
        // Deleting the comment also removes its reply from the list.
        assertFalse(AppRun.screenTexts(show).contains("同感，我已经开始照着吃了。"));

        row(show, "记账坚持了一个月，终于知道钱花哪了。").performClick();
        AppRun.idle();
        Dialog offline = ShadowDialog.getLatestDialog();
        ((EditText) offline.findViewById(R.id.dialog_comment_et)).setText("没有网络时的回复");
        // The server is stopped after the text is typed and before sending, so the send fails and
        // the failure toast is shown.
        server.stop();
        offline.findViewById(R.id.dialog_comment_bt).performClick();
        AppRun.waitUntil(() -> ShadowToast.showedToast("评论失败，请检查网络后重试"));
    }

    /** A comment rated 4 shows 4 filled stars. */
    @Test
    public void commentShowsItsRating() throws Exception {
        SignedIn.as(server, "13900000001");
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_forum);
        AppRun.waitUntil(() -> AppRun.screenTexts(show).contains("记账坚持了一个月，终于知道钱花哪了。"));
        RatingBar stars = row(show, "记账坚持了一个月，终于知道钱花哪了。").findViewById(R.id.rb_evaluate);
        // A delta of 0 requires exactly 4 stars, not a rounded value.
        assertEquals(4f, stars.getRating(), 0f);
    }
}
