package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.zalvavia.mm.dialog.AnswerDialog;
import com.zalvavia.mm.dialog.EvaluatePersonDialog;
import com.zalvavia.mm.dialog.QRDialog;

import java.time.Duration;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.Store;

public class CourseMessageInfoActivityTest extends AppTest {

    private Store.User user;

    @Before
    public void setUp() throws Exception {
        user = SignedIn.as(server, "13900000001");
    }

    /** Opens the course at this position of the home tab's list of today's courses. */
    private Activity openCourse(int position) throws Exception {
        Activity show = AppRun.next(AppRun.launch());
        RecyclerView list = AppRun.view(show, R.id.rv_today_course);
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return AppRun.next(show);
    }

    /** The device's player has loaded the video at the address the screen gave it and reports it prepared. */
    static MediaPlayer prepared(VideoView video, String endsWith, int durationMs) throws Exception {
        String uri = shadowOf(video).getVideoURIString();
        assertTrue(uri, uri.endsWith(endsWith));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(uri);
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return player;
    }

    /**
     * A course that has started shows its details, plays once the watch-init gate lets it, and reports the
     * position over the course socket, so the backend keeps how far the user watched.
     */
    @Test
    public void startedCoursePlaysAndReportsProgress() throws Exception {
        Activity course = openCourse(1);
        AppRun.waitUntil(() -> AppRun.screenTexts(course).contains("睡不好？从调整作息开始"));
        VideoView video = AppRun.view(course, R.id.vv_video);
        AppRun.waitUntil(() -> shadowOf(video).getVideoURIString() != null);
        prepared(video, "/files/course102.mp4", 720_000);
        AppRun.waitUntil(video::isPlaying);
        video.seekTo(120_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppRun.waitUntil(() -> watched(1002) == 120);
    }

    /** Without the watch-init answer the video stays paused and the user is told to try again. */
    @Test
    public void playbackWaitsForWatchInit() throws Exception {
        Activity course = openCourse(1);
        VideoView video = AppRun.view(course, R.id.vv_video);
        AppRun.waitUntil(() -> shadowOf(video).getVideoURIString() != null);
        server.stop();
        prepared(video, "/files/course102.mp4", 720_000);
        AppRun.waitUntil(() -> "初始化失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(video.isPlaying());
    }

    /** A course not started yet counts down; one past its access end is closed: the ended panel, no video. */
    @Test
    public void notStartedCountsDownAndExpiredShowsEnded() throws Exception {
        Activity waiting = openCourse(0);
        AppRun.view(waiting, R.id.ll_time_play);
        AppRun.waitUntil(() -> AppRun.screenTexts(waiting).contains("家庭常备药箱清单"));
        AppRun.waitUntil(() -> ((TextView) waiting.findViewById(R.id.tv_time)).getText().toString().matches("0[12]:\\d\\d:\\d\\d"));

        Activity ended = openCourse(4);
        AppRun.view(ended, R.id.ll_invalid_video);
        AppRun.waitUntil(() -> AppRun.screenTexts(ended).contains("从记账开始：看清家庭收支"));
        AppRun.waitUntil(() -> ended.findViewById(R.id.ll_play_back_end).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ended.findViewById(R.id.ll_time_play).getVisibility());
    }

    /** The access gate: a course the backend refuses shows the red panel with its message and the user's ID. */
    @Test
    public void refusedCourseShowsTheRedPanel() throws Exception {
        AppRun.next(AppRun.launch());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseMessageInfoActivity.class)
                .putExtra("userId", user.id).putExtra("courseId", 101).putExtra("column_course_plan_id", 9999)
                .putExtra("playStatus", 3);
        Activity course = AppRun.open(intent);
        AppRun.view(course, R.id.ll_invalid_video);
        AppRun.waitUntil(() -> AppRun.screenTexts(course).contains("课程不存在或您暂无观看权限"));
        assertTrue(AppRun.screenTexts(course).contains("ID:" + (100000 + user.id)));
    }

    /** Plays the course at this list position on the device's player to its end, so the backend counts it watched. */
    private Activity watchedToTheEnd(int position, int plan, int durationMs) throws Exception {
        Activity course = openCourse(position);
        VideoView video = AppRun.view(course, R.id.vv_video);
        AppRun.waitUntil(() -> shadowOf(video).getVideoURIString() != null);
        prepared(video, "", durationMs);
        AppRun.waitUntil(video::isPlaying);
        video.seekTo(durationMs - 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppRun.waitUntil(() -> {
            synchronized (server.store) {
                Store.Watch w = server.store.watches.get(user.id + ":1:" + plan);
                return w != null && w.completePlaybackAt > 0;
            }
        });
        AppRun.waitUntil(() -> course.getSharedPreferences("userInfo", 0).getBoolean("allowAnswering", false));
        return course;
    }

    /** A tap the screen's click guard lets through: the user's last tap was a moment ago. */
    private static void tap(Activity activity, int id) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppRun.click(activity, id);
    }

    /** Picks an option in the open AnswerDialog and confirms it. */
    private void answer(int option) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AnswerDialog);
        dialog.findViewById(option).performClick();
        dialog.findViewById(R.id.tv_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * The quiz can't be answered before the course is watched; after a wrong answer the user tries again, a right
     * one opens the red envelope, and claiming it for a user not bound to the merchant's WeChat shows the QR code.
     */
    @Test
    public void quizThenRedEnvelopeByQrCode() throws Exception {
        Activity early = openCourse(3);
        tap(early, R.id.tv_answer);
        assertTrue(AppRun.screenTexts(early).contains("成年人每天建议的饮水量大约是多少？"));
        answer(R.id.ll_option_b);
        AppRun.waitUntil(() -> "现在还不能答题哦".equals(ShadowToast.getTextOfLatestToast()));
        early.finish();

        Activity course = watchedToTheEnd(3, 1001, 600_000);
        tap(course, R.id.tv_answer);
        answer(R.id.ll_option_a);
        tap(course, R.id.rl_answer_finish_error);
        answer(R.id.ll_option_b);
        AppRun.view(course, R.id.rl_answer_finish_red);
        assertEquals(View.GONE, course.findViewById(R.id.rl_answer_finish_error).getVisibility());

        tap(course, R.id.rl_answer_finish_red);
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof QRDialog);
    }

    /**
     * A user whose WeChat is bound claims the red envelope through the claim endpoint; WeChat's merchant
     * transfer is not rebuilt, so the claim stays in progress, and this device has no WeChat to hand it to.
     */
    @Test
    public void boundUserClaimsTheRedEnvelope() throws Exception {
        synchronized (server.store) {
            user = server.store.userByWx("wx-auth-code-1");
        }
        SignedIn.as(server, user);
        Activity course = watchedToTheEnd(3, 1001, 600_000);
        tap(course, R.id.tv_answer);
        answer(R.id.ll_option_b);
        tap(course, R.id.rl_answer_finish_red);
        AppRun.waitUntil(() -> "请先安装微信".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.store) {
            assertEquals(3, (int) server.store.redClaims.get(user.id + ":1001"));
        }
    }

    /** A multiple-choice question sends the options ticked in the dialog, C then A, as the backend's "A;C". */
    @Test
    public void multipleChoiceQuiz() throws Exception {
        synchronized (server.store) { // the quiz shows on courses with a red envelope
            server.store.find("column_course_plans", "id", 1002).addProperty("red_envelope_state", 1);
        }
        Activity course = watchedToTheEnd(1, 1002, 720_000);
        tap(course, R.id.tv_answer);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_option_c).performClick();
        answer(R.id.ll_option_a);
        AppRun.view(course, R.id.rl_answer_finish_red);
        assertEquals(View.GONE, course.findViewById(R.id.rl_answer_finish_error).getVisibility());
    }

    /** After three wrong answers the quiz is closed for good. */
    @Test
    public void threeWrongAnswersCloseTheQuiz() throws Exception {
        Activity course = watchedToTheEnd(3, 1001, 600_000);
        tap(course, R.id.tv_answer);
        for (int i = 0; i < 3; i++) {
            if (i > 0) tap(course, R.id.rl_answer_finish_error);
            answer(R.id.ll_option_d);
            AppRun.view(course, R.id.rl_answer_finish_error);
        }
        course.finish();
        Activity again = openCourse(3);
        AppRun.waitUntil(() -> AppRun.screenTexts(again).contains("一日三餐怎么吃才均衡"));
        tap(again, R.id.rl_answer_finish_error);
        assertEquals("你已答错三次,再无答题机会", ShadowToast.getTextOfLatestToast());
    }

    /** The user rates the course with stars and a comment, and sees it in the course's comments. */
    @Test
    public void userRatesTheCourse() throws Exception {
        RuntimeEnvironment.setQualifiers("w360dp-h800dp"); // a phone's screen, tall enough to show the comments under the video
        Activity course = openCourse(1);
        AppRun.waitUntil(() -> AppRun.screenTexts(course).contains("睡不好？从调整作息开始"));
        tap(course, R.id.tv_evaluate_person);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EvaluatePersonDialog);
        ((RatingBar) dialog.findViewById(R.id.rb_evaluate)).setRating(4);
        ((EditText) dialog.findViewById(R.id.et_comment)).setText("讲得很实用，作息调整后睡得好多了");
        dialog.findViewById(R.id.tv_submit).performClick();
        AppRun.waitUntil(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView comments = course.findViewById(R.id.rv_comment);
        AppRun.waitUntil(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 1);
        assertTrue(AppRun.screenTexts(course).contains("讲得很实用，作息调整后睡得好多了"));
    }

    private int watched(int plan) {
        synchronized (server.store) {
            Store.Watch w = server.store.watches.get(user.id + ":1:" + plan);
            return w == null ? -1 : w.progressTimes;
        }
    }
}
