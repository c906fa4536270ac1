package com.zalvavia.mm.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import backend.BackendServer;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class SeriesLessonsMessageInfoActivityTest {

    private BackendServer server;
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        server = AppRun.backend();
        user = SeriesRun.login(server, "13900000003");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The device's player has prepared the video the page set (Robolectric's VideoView decodes nothing). */
    private static MediaPlayer prepared(VideoView video, int durationMs) throws Exception {
        String url = Shadow.<ShadowVideoView>extract(video).getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(url);
        player.prepare();
        Shadow.<ShadowVideoView>extract(video).getOnPreparedListener().onPrepared(player);
        return player;
    }

    /** J20: the first lesson loads, plays once watch init answers, and at its end the next lesson follows. */
    @Test
    public void watchesLessonAndMovesToNext() throws Exception {
        Activity page = SeriesRun.openSeries(0);
        TextView title = page.findViewById(R.id.tv_title);
        AppRun.waitUntil(() -> "春季养肝：早睡与清淡饮食".contentEquals(title.getText()));
        VideoView video = page.findViewById(R.id.vv_video);
        AppRun.waitUntil(() -> Shadow.<ShadowVideoView>extract(video).getVideoURIString() != null);
        assertTrue(Shadow.<ShadowVideoView>extract(video).getVideoURIString().endsWith("/files/series301.mp4"));

        MediaPlayer player = prepared(video, 480_000);
        AppRun.waitUntil(() -> Shadow.<ShadowVideoView>extract(video).getCurrentVideoState() == ShadowVideoView.START);
        synchronized (server.store) {
            assertTrue(server.store.watches.containsKey(user.id + ":2:301"));
        }

        Shadow.<ShadowVideoView>extract(video).getOnCompletionListener().onCompletion(player);
        AppRun.idle();
        assertEquals("正在播放下一节: 夏季养心：防暑与补水", ShadowToast.getTextOfLatestToast());
        AppRun.waitUntil(() -> "夏季养心：防暑与补水".contentEquals(title.getText()));
    }
}
