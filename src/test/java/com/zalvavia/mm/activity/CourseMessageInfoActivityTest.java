package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class CourseMessageInfoActivityTest {

    private BackendServer server;
    private Store.User user;
    private boolean stopped;

    @Before
    public void setUp() throws Exception {
        server = AppRun.backend();
        user = SignedIn.as(server, "13900000001");
    }

    @After
    public void tearDown() {
        if (!stopped) server.stop();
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
     * J15: a course that has started shows its details, plays once the watch-init gate lets it, and reports the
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

    /** J15: without the watch-init answer the video stays paused and the user is told to try again. */
    @Test
    public void playbackWaitsForWatchInit() throws Exception {
        Activity course = openCourse(1);
        VideoView video = AppRun.view(course, R.id.vv_video);
        AppRun.waitUntil(() -> shadowOf(video).getVideoURIString() != null);
        server.stop();
        stopped = true;
        prepared(video, "/files/course102.mp4", 720_000);
        AppRun.waitUntil(() -> "初始化失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(video.isPlaying());
    }

    /** J15: a course not started yet counts down; one past its access end is closed: the ended panel, no video. */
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

    /** J15: the access gate: a course the backend refuses shows the red panel with its message and the user's ID. */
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

    private int watched(int plan) {
        synchronized (server.store) {
            Store.Watch w = server.store.watches.get(user.id + ":1:" + plan);
            return w == null ? -1 : w.progressTimes;
        }
    }
}
