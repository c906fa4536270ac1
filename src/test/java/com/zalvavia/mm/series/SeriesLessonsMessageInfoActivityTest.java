/*
 * Robolectric tests of the series lesson page. They cover loading and playing a lesson, moving on
 * at its end, saving and clearing the play position, like and collect, buying a locked lesson, the
 * quiz and comments. The user is signed in before each test and kept in user, whose id begins the
 * keys the backend's store uses (for example "id:2:301" in watches). Playback is driven by hand:
 * prepared() gives the page's VideoView a prepared MediaPlayer, after which the page starts
 * playing. The tests then call the page's completion listener themselves. SeriesRun.openSeries(0)
 * leads to lessons 301 and 302, and openSeries(1) to a paid series.
 */
package com.zalvavia.mm.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RatingBar;
import android.media.MediaPlayer;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;
import com.zalvavia.mm.activity.SeriesLessonsMessageInfoActivity;
import com.zalvavia.mm.dialog.AllClassDialog;
import com.zalvavia.mm.dialog.AnswerDialog;
import com.zalvavia.mm.dialog.EvaluatePersonDialog;
import com.zalvavia.mm.dialog.SeriesLessonsPlayDialog;
import com.zalvavia.mm.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.util.Set;

import backend.Store;

public class SeriesLessonsMessageInfoActivityTest extends AppTest {

    /**
     * Set in setUp; the tests use its id to look up likes, collects, watches and payments.
     */
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        user = SignedIn.as(server, "13900000003");
    }

    /** The device's player has prepared the video the page set (Robolectric's VideoView decodes nothing). */
    private static MediaPlayer prepared(VideoView video, int durationMs) throws Exception {
        // Reads the URI the page gave its VideoView, the same one the player below opens.
        String url = Shadow.<ShadowVideoView>extract(video).getVideoURIString();
        // Registers an 8-minute-style duration for that data source so that prepare() below can
        // succeed with it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(url);
        player.prepare();
        // Calls the page's own prepared listener with this player, as a real VideoView does once
        // decoding is ready.
        Shadow.<ShadowVideoView>extract(video).getOnPreparedListener().onPrepared(player);
        // The player is returned so that tests can pass it to the completion listener.
        return player;
    }

    /** The first lesson loads, plays once watch init answers, and at its end the next lesson follows. */
    @Test
    public void watchesLessonAndMovesToNext() throws Exception {
        Activity page = SeriesRun.openSeries(0);
        TextView title = page.findViewById(R.id.tv_title);
        AppRun.waitUntil(() -> "春季养肝：早睡与清淡饮食".contentEquals(title.getText()));
        VideoView video = page.findViewById(R.id.vv_video);
        AppRun.waitUntil(() -> Shadow.<ShadowVideoView>extract(video).getVideoURIString() != null);
        // The URI's end shows the page picked lesson 301's file.
        assertTrue(Shadow.<ShadowVideoView>extract(video).getVideoURIString().endsWith("/files/series301.mp4"));

        // 480_000 ms is an 8-minute lesson.
        MediaPlayer player = prepared(video, 480_000);
        // The START state shows the page began playing after preparing, and the watches key shows
        // the watch was reported for lesson 301.
        AppRun.waitUntil(() -> Shadow.<ShadowVideoView>extract(video).getCurrentVideoState() == ShadowVideoView.START);
        synchronized (server.store) {
            assertTrue(server.store.watches.containsKey(user.id + ":2:301"));
        }

        // Firing completion with the same player simulates the lesson's end, and the page then
        // toasts and loads the next lesson.
        Shadow.<ShadowVideoView>extract(video).getOnCompletionListener().onCompletion(player);
        AppRun.idle();
        assertEquals("正在播放下一节: 夏季养心：防暑与补水", ShadowToast.getTextOfLatestToast());
        AppRun.waitUntil(() -> "夏季养心：防暑与补水".contentEquals(title.getText()));
    }

    /** A collected lesson watched to its end forgets the position the page kept for it, so it starts over next time. */
    @Test
    public void collectedLessonWatchedToTheEndStartsOver() throws Exception {
        // courseId 301 with collectionType 2 opens that lesson directly, as from a collection.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesLessonsMessageInfoActivity.class)
                .putExtra("seriesId", 1).putExtra("courseId", 301).putExtra("collectionType", 2);
        ActivityController<SeriesLessonsMessageInfoActivity> controller = Robolectric.buildActivity(SeriesLessonsMessageInfoActivity.class, intent).setup();
        VideoView video = controller.get().findViewById(R.id.vv_video);
        ShadowVideoView shadow = Shadow.extract(video);
        AppRun.waitUntil(() -> shadow.getVideoURIString() != null);
        MediaPlayer player = prepared(video, 480_000);
        AppRun.waitUntil(() -> shadow.getCurrentVideoState() == ShadowVideoView.START);
        // 470_000 ms is 10 s before the 480_000 ms end.
        video.seekTo(470_000);
        // Pausing saves the position into the prefs file "video_progress_301" under last_position,
        // here 470000.
        controller.pause();
        SharedPreferences kept = controller.get().getSharedPreferences("video_progress_301", Context.MODE_PRIVATE);
        assertEquals(470_000, kept.getInt("last_position", 0));
        controller.resume();
        // Completion after resume must reset last_position to 0, so the next opening starts at the
        // beginning.
        shadow.getOnCompletionListener().onCompletion(player);
        AppRun.idle();
        assertEquals(0, kept.getInt("last_position", 0));
    }

    /** After a lesson watched to the end before, the next lesson's watching is reported again (kept by the backend). */
    @Test
    public void reportsNextLessonAfterCompletedOne() throws Exception {
        synchronized (server.store) {
            // Marks lesson 301 as already completed in the store before the page opens.
            server.store.watch(user.id, 2, 301).completePlaybackAt = Store.now();
        }
        Activity page = SeriesRun.openSeries(0);
        TextView title = page.findViewById(R.id.tv_title);
        AppRun.waitUntil(() -> "春季养肝：早睡与清淡饮食".contentEquals(title.getText()));
        RecyclerView chapters = page.findViewById(R.id.rv_class_chapter);
        // Both chapters must be listed before the completion, so that a next lesson exists.
        AppRun.waitUntil(() -> chapters.getChildCount() == 2);
        VideoView video = page.findViewById(R.id.vv_video);
        ShadowVideoView shadow = Shadow.extract(video);
        AppRun.waitUntil(() -> shadow.getVideoURIString() != null);
        MediaPlayer player = prepared(video, 480_000);
        AppRun.waitUntil(() -> shadow.getCurrentVideoState() == ShadowVideoView.START);
        shadow.getOnCompletionListener().onCompletion(player);
        AppRun.waitUntil(() -> "夏季养心：防暑与补水".contentEquals(title.getText()));

        // The next lesson's file must be set on the view before it is prepared.
        AppRun.waitUntil(() -> shadow.getVideoURIString() != null && shadow.getVideoURIString().endsWith("/files/series302.mp4"));
        prepared(video, 510_000);
        AppRun.waitUntil(() -> shadow.getCurrentVideoState() == ShadowVideoView.START);
        // 60_000 ms is 60 s. Tapping play/pause then reports progress, and the wait checks the
        // store records 60, that is, seconds.
        video.seekTo(60_000);   // a minute of the lesson has played
        AppRun.click(page, R.id.ib_play_pause);
        AppRun.waitUntil(() -> {
            synchronized (server.store) {
                return server.store.watch(user.id, 2, 302).progressTimes == 60;
            }
        });
    }

    /** Like and collect the lesson (kept by the backend), and pick another lesson from 全部课程. */
    @Test
    public void likesCollectsAndPicksFromAllLessons() throws Exception {
        Activity page = SeriesRun.openSeries(0);
        TextView title = page.findViewById(R.id.tv_title);
        AppRun.waitUntil(() -> "春季养肝：早睡与清淡饮食".contentEquals(title.getText()));

        // Like and collect each answer with their own toast, and the store then lists lesson 301
        // for this user.
        AppRun.click(page, R.id.ll_love);
        AppRun.waitUntil(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        AppRun.click(page, R.id.ll_collect);
        AppRun.waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.store) {
            assertTrue(server.store.seriesLikes.get(user.id).contains(301));
            assertTrue(server.store.seriesCollects.get(user.id).contains(301));
        }
        // A second like tap takes the like back, leaving the user's like set empty.
        AppRun.click(page, R.id.ll_love);
        AppRun.waitUntil(() -> "已取消点赞".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.store) {
            assertTrue(server.store.seriesLikes.get(user.id).isEmpty());
        }

        // 全部课程 opens a dialog listing both lessons; tapping the second switches the page to lesson
        // 302.
        AppRun.click(page, R.id.ll_all_class);
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AllClassDialog);
        RecyclerView all = ShadowDialog.getLatestDialog().findViewById(R.id.rv_all_class);
        AppRun.waitUntil(() -> all.getChildCount() == 2);
        all.getChildAt(1).performClick();
        AppRun.waitUntil(() -> "夏季养心：防暑与补水".contentEquals(title.getText()));
    }

    /** 点赞 and 收藏 tapped as soon as the page has opened, before the lesson is in, do nothing; it still loads. */
    @Test
    public void likeAndCollectBeforeLessonLoads() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesLessonsMessageInfoActivity.class)
                .putExtra("seriesId", 1);
        // Resumed, and tapped before the main looper has run anything (so no answer of the backend yet).
        Activity page = Robolectric.buildActivity(SeriesLessonsMessageInfoActivity.class, intent).create().start().resume().get();
        // Both taps come before the lesson is known, so no like or collect may be sent.
        page.findViewById(R.id.ll_love).performClick();
        page.findViewById(R.id.ll_collect).performClick();
        TextView title = page.findViewById(R.id.tv_title);
        AppRun.waitUntil(() -> "春季养肝：早睡与清淡饮食".contentEquals(title.getText()));
        synchronized (server.store) {
            // getOrDefault with an empty set covers a user who has no entry at all because nothing
            // was sent.
            assertFalse(server.store.seriesLikes.getOrDefault(user.id, Set.of()).contains(301));
            assertFalse(server.store.seriesCollects.getOrDefault(user.id, Set.of()).contains(301));
        }
    }

    /** A locked lesson of a paid series opens the price dialog; buying makes an order, WeChat Pay can't be called. */
    @Test
    public void buyingPaidSeriesLeavesItLocked() throws Exception {
        Activity page = SeriesRun.openSeries(1);
        TextView title = page.findViewById(R.id.tv_title);
        AppRun.waitUntil(() -> "定投是什么：用时间换收益".contentEquals(title.getText()));
        RecyclerView chapters = page.findViewById(R.id.rv_class_chapter);
        // The paid series lists three chapters; the one at index 1 is locked.
        AppRun.waitUntil(() -> chapters.getChildCount() == 3);

        // Tapping the locked chapter shows the no-play overlay and the price dialog with 99.00.
        chapters.getChildAt(1).performClick();
        AppRun.idle();
        assertTrue(page.findViewById(R.id.rl_no_play_show).isShown());
        Dialog price = ShadowDialog.getLatestDialog();
        assertTrue(price instanceof SeriesLessonsPlayDialog && price.isShowing());
        assertEquals("99.00", ((TextView) price.findViewById(R.id.tv_guide_price)).getText().toString());
        price.findViewById(R.id.tv_buy_now).performClick();
        // Buying creates one pay order, but the WeChat call fails in the test, so the series stays
        // unpaid.
        AppRun.waitUntil(() -> "调起微信支付失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.store) {
            assertEquals(1, server.store.payOrders.size());
            assertFalse(server.store.seriesPaid(user.id, 2));
        }

        // WeChat's answer reaches WXEntryActivity as the SDK's own channel carries it; the user cancelled.
        PayResp cancelled = new PayResp();
        // The answer is a cancelled payment.
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // The args aim at this app's WXEntryActivity, and the response is written into their
        // bundle.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = page.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = new Bundle();
        cancelled.toBundle(args.bundle);
        // MMessageActV2.send starts an activity, which is caught from the application's shadow and
        // opened below.
        MMessageActV2.send(page, args);
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        answer.putExtra("wx_token_key", "com.tencent.mm.openapi.token");   // added by WeChat on the way
        // WXEntryActivity reads the cancelled response, toasts "收款已取消" and leaves the series
        // unpaid.
        AppRun.open(answer);
        assertEquals("收款已取消", ShadowToast.getTextOfLatestToast());
        synchronized (server.store) {
            assertFalse(server.store.seriesPaid(user.id, 2));
        }
    }

    /**
     * Waits for a showing quiz dialog, clicks the option view whose id is given (0 clicks none),
     * confirms, and runs the main looper.
     */
    private static void answer(int option) throws InterruptedException {
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AnswerDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog quiz = ShadowDialog.getLatestDialog();
        if (option != 0) {
            quiz.findViewById(option).performClick();
        }
        quiz.findViewById(R.id.tv_confirm).performClick();
        AppRun.idle();
    }

    /** A quiz answer must be picked; a wrong one tells the tries left, a right one ends the quiz. */
    @Test
    public void answersLessonQuiz() throws Exception {
        Activity page = SeriesRun.openSeries(0);
        TextView title = page.findViewById(R.id.tv_title);
        AppRun.waitUntil(() -> "春季养肝：早睡与清淡饮食".contentEquals(title.getText()));

        AppRun.click(page, R.id.ll_answer);
        // Confirming with no option chosen asks for an answer and keeps the dialog open.
        answer(0);
        assertEquals("请选择答案", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A wrong answer uses one of three tries, leaving 2.
        answer(R.id.ll_option_a);
        AppRun.waitUntil(() -> "回答错误,您还有2次答题机会".equals(ShadowToast.getTextOfLatestToast()));
        AppRun.click(page, R.id.ll_answer);
        // B is right: "回答正确" is shown, then the latest toast says no tries are left and the answer
        // button is no longer clickable.
        answer(R.id.ll_option_b);
        AppRun.waitUntil(() -> ShadowToast.showedToast("回答正确"));
        assertEquals("答题机会已用完", ShadowToast.getTextOfLatestToast());
        assertFalse(page.findViewById(R.id.ll_answer).isClickable());
    }

    /** After three wrong answers no try is left, also when the lesson is opened again. */
    @Test
    public void quizTriesRunOut() throws Exception {
        Activity page = SeriesRun.openSeries(0);
        TextView title = page.findViewById(R.id.tv_title);
        AppRun.waitUntil(() -> "春季养肝：早睡与清淡饮食".contentEquals(title.getText()));
        // Three wrong options count the tries down through 2 - i: 2, 1, then 0.
        int[] wrong = {R.id.ll_option_a, R.id.ll_option_c, R.id.ll_option_d};
        for (int i = 0; i < 3; i++) {
            AppRun.click(page, R.id.ll_answer);
            answer(wrong[i]);
            String expected = "回答错误,您还有" + (2 - i) + "次答题机会";
            AppRun.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        }
        // With no tries left, even option B only gets the "no tries left" toast.
        AppRun.click(page, R.id.ll_answer);
        answer(R.id.ll_option_b);
        AppRun.waitUntil(() -> "答题机会已用完".equals(ShadowToast.getTextOfLatestToast()));

        // Reopening the lesson keeps the used-up tries. Toasts are reset so that the assert sees
        // only the new tap's toast, and no quiz dialog may be showing.
        Activity again = SeriesRun.openSeries(0);
        TextView title2 = again.findViewById(R.id.tv_title);
        AppRun.waitUntil(() -> "春季养肝：早睡与清淡饮食".contentEquals(title2.getText()));
        ShadowToast.reset();
        AppRun.click(again, R.id.ll_answer);
        assertEquals("答题机会已用完", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AnswerDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** A comment with its rating is posted through 我要评论 and shows in the series' comment list. */
    @Test
    public void postsCommentWithRating() throws Exception {
        Activity page = SeriesRun.openSeries(0);
        TextView title = page.findViewById(R.id.tv_title);
        AppRun.waitUntil(() -> "春季养肝：早睡与清淡饮食".contentEquals(title.getText()));
        // The comment tab starts with a count of 0 for this lesson.
        AppRun.click(page, R.id.ll_comment);
        TextView count = page.findViewById(R.id.tv_comment_number);
        AppRun.waitUntil(() -> "0".contentEquals(count.getText()));

        // 我要评论 opens the rating dialog directly.
        AppRun.click(page, R.id.ll_get_comment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EvaluatePersonDialog && dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.rb_evaluate)).setRating(4);
        ((EditText) dialog.findViewById(R.id.et_comment)).setText("讲得很实用");
        // After submitting, the count becomes 1, the text is listed, and the store holds rating
        // 4.0 exactly (delta 0).
        dialog.findViewById(R.id.tv_submit).performClick();
        AppRun.waitUntil(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        AppRun.waitUntil(() -> "1".contentEquals(count.getText()) && AppRun.screenTexts(page).contains("讲得很实用"));
        synchronized (server.store) {
            assertEquals(4f, server.store.seriesComments.get(0).get("rating").getAsFloat(), 0f);
        }
    }
}
