/*
 * Robolectric tests drive the live-broadcast screens against a backend whose state lives in
 * server.store, and they read that store under its lock to check what the app sent. Each test
 * signs in by phone number first. It then opens the room either from the home screen's live tab or
 * straight from an Intent carrying live_session_id and live_room_id. Screen state is polled with
 * AppRun.waitUntil, because answers from the backend and the socket arrive later. Other tests join
 * the chat socket as a second client, pause and resume the room, and watch the home list's
 * countdown with and without its activity.
 */
package com.zalvavia.mm.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;
import com.zalvavia.mm.activity.LiveBroadcastInfoActivity;
import com.zalvavia.mm.activity.ShowActivity;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;

import backend.Store;

/**
 * server is not declared here, so it is inherited from AppTest; every test reaches the backend and
 * its store through it.
 */
public class LiveBroadcastInfoActivityTest extends AppTest {

    /** Home → live tab → the live session; the chat joins, sends, echoes; the viewer count; follow and unfollow. */
    @Test
    public void watchesLiveAndChats() throws Exception {
        // The checks below depend on this user, for example the follow it records.
        SignedIn.as(server, "13900000003");
        Activity home = SignedIn.home();
        // The live tab has to be selected before rv_broadcast is filled.
        AppRun.click(home, R.id.ll_broadcast);
        RecyclerView list = AppRun.view(home, R.id.rv_broadcast);
        // The wait needs both an adapter and a laid-out child, since getChildAt(0) below returns
        // null until a row is laid out.
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // AppRun.next(home) yields the activity that the row's click started, so its Intent shows
        // what the list passed on.
        Activity room = AppRun.next(home);
        Intent started = room.getIntent();
        // The row passes session id 1 and a play URL built from the backend's base URL, which the
        // room needs for playing.
        assertEquals(1, started.getIntExtra("live_session_id", 0));
        assertEquals(server.baseUrl() + "/files/live1.m3u8", started.getStringExtra("play_url"));

        TextView count = room.findViewById(R.id.tv_see_person);
        // A count of 1 is the signed-in viewer alone once the room has joined.
        AppRun.waitUntil(() -> "观看人数:1".equals(count.getText().toString()));
        TextView anchor = room.findViewById(R.id.tv_anchor_name);
        AppRun.waitUntil(() -> "陈主播".equals(anchor.getText().toString()));

        ((EditText) room.findViewById(R.id.et_chat_input)).setText("老师好");
        AppRun.click(room, R.id.btn_send);
        RecyclerView chat = room.findViewById(R.id.rv_chat_messages);
        // Waiting for exactly one item means the sent line came back once, with no duplicate.
        AppRun.waitUntil(() -> chat.getAdapter() != null && chat.getAdapter().getItemCount() == 1);
        assertTrue(AppRun.screenTexts(room).contains("老师好"));
        // The store is read under its own lock because the backend's threads write to it;
        // roomMessages is keyed by room id 1.
        synchronized (server.store) {
            assertEquals("老师好", server.store.roomMessages.get(1).get(0).get("content").getAsString());
        }

        AppRun.click(room, R.id.tv_follow);
        AppRun.waitUntil(() -> ShadowToast.showedToast("关注成功"));
        assertEquals("已关注", ((TextView) room.findViewById(R.id.tv_follow)).getText().toString());
        Thread.sleep(1000);   // the button drops a tap within a second (System.currentTimeMillis) of the last
        AppRun.click(room, R.id.tv_follow);
        AppRun.waitUntil(() -> ShadowToast.showedToast("取消关注成功"));
        Thread.sleep(500);   // the room's detail reload, too, shows the new state
        // Runs the queued main-looper work so that the reloaded detail reaches the button before
        // the assert.
        AppRun.idle();
        assertEquals("关注", ((TextView) room.findViewById(R.id.tv_follow)).getText().toString());
    }

    /** 关注 tapped as soon as the room has opened, before its detail is in, follows the room. */
    @Test
    public void followsBeforeRoomDetailArrives() throws Exception {
        // The returned user is kept because the stored follow key is built from its id.
        Store.User user = SignedIn.as(server, "13900000003");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveBroadcastInfoActivity.class)
                .putExtra("live_session_id", 1).putExtra("live_room_id", 1);
        // Resumed, and tapped before the main looper has run anything (so no answer of the backend yet).
        Activity room = Robolectric.buildActivity(LiveBroadcastInfoActivity.class, intent).create().start().resume().get();
        // This tap lands while the room detail is still unknown, so the follow must work from the
        // Intent's ids alone.
        room.findViewById(R.id.tv_follow).performClick();
        AppRun.waitUntil(() -> ShadowToast.showedToast("关注成功"));
        synchronized (server.store) {
            // Follows are stored as "userId:roomId" strings, and the room id here is 1.
            assertTrue(server.store.follows.contains(user.id + ":1"));
        }
    }

    /** Another viewer joining raises the count; the anchor leaving is told; no play address is told. */
    @Test
    public void roomEventsAndMissingAddress() throws Exception {
        SignedIn.as(server, "13900000003");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveBroadcastInfoActivity.class)
                .putExtra("live_session_id", 1).putExtra("live_room_id", 1);
        // This Intent has no play_url, so the empty-address toast is already there once the room
        // has opened.
        Activity room = AppRun.open(intent);
        assertTrue(ShadowToast.showedToast("直播地址为空"));
        TextView count = room.findViewById(R.id.tv_see_person);
        AppRun.waitUntil(() -> "观看人数:1".equals(count.getText().toString()));

        String token;
        // Registers the token "anchor-token" as user 2 in the owner role, so that a join carrying
        // it stands for the anchor.
        synchronized (server.store) {
            JsonObject who = new JsonObject();
            who.addProperty("user_id", 2);
            who.addProperty("nickname", "陈主播");
            who.addProperty("user_role", "owner");
            server.store.roomTokens.put("anchor-token", who);
        }
        // A second socket client on the group URL sends live_join for room 1 as soon as it opens,
        // and it ignores every message, close and error.
        WebSocketClient anchor = new WebSocketClient(new URI(server.sockets.groupUrl())) {
            @Override
            public void onOpen(ServerHandshake h) {
                send("{\"type\":\"live_join\",\"data\":{\"room_id\":1,\"token\":\"anchor-token\"}}");
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // With the anchor in, the count becomes 2: the test user plus the anchor.
        anchor.connectBlocking();
        AppRun.waitUntil(() -> "观看人数:2".equals(count.getText().toString()));
        // Closing the anchor's socket is what makes the room show the "anchor left" toast.
        anchor.closeBlocking();
        AppRun.waitUntil(() -> ShadowToast.showedToast("主播已经离开了"));
        // No activity is started, so the room stays open after the anchor leaves.
        assertEquals(null, shadowOf(room).getNextStartedActivity());
    }

    /** Back in the room (from WeChat, say), the chat has one connection and shows its history once. */
    @Test
    public void resumedRoomKeepsOneConnection() throws Exception {
        SignedIn.as(server, "13900000003");
        Activity room = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), LiveBroadcastInfoActivity.class)
                .putExtra("live_session_id", 1).putExtra("live_room_id", 1));
        TextView count = room.findViewById(R.id.tv_see_person);
        AppRun.waitUntil(() -> "观看人数:1".equals(count.getText().toString()));
        ((EditText) room.findViewById(R.id.et_chat_input)).setText("老师好");
        AppRun.click(room, R.id.btn_send);
        RecyclerView chat = room.findViewById(R.id.rv_chat_messages);
        AppRun.waitUntil(() -> chat.getAdapter() != null && chat.getAdapter().getItemCount() == 1);

        // Pause and resume run on the main thread through Instrumentation, as when the user comes
        // back from another app.
        android.app.Instrumentation inst = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        inst.runOnMainSync(() -> inst.callActivityOnPause(room));
        inst.runOnMainSync(() -> inst.callActivityOnResume(room));
        // Two room tokens in the store show that the resumed room has asked for access again.
        AppRun.waitUntil(() -> {
            synchronized (server.store) {
                return server.store.roomTokens.size() == 2;
            }
        });
        // The pause and the idle give any late socket traffic time to land. The count still at 1
        // and the chat still at one item then show there is no second connection and no replayed
        // history.
        Thread.sleep(1000);
        AppRun.idle();
        assertEquals("观看人数:1", count.getText().toString());
        assertEquals(1, chat.getAdapter().getItemCount());
    }

    /** A scheduled session's row counts down while the home screen shows it, and stops once the screen is closed. */
    @Test
    public void scheduledLiveCountsDownUntilTheScreenCloses() throws Exception {
        SignedIn.as(server, "13900000003");
        synchronized (server.store) { // half an hour away, so the row counts the seconds
            server.store.find("live_sessions", "live_session_id", 2).addProperty("starts_in", 1800);
        }
        // The controller is kept so the home activity can be destroyed later; setup runs it
        // through to resumed.
        ActivityController<ShowActivity> home = Robolectric.buildActivity(ShowActivity.class).setup();
        SignedIn.withTabs(home.get());
        AppRun.click(home.get(), R.id.ll_broadcast);
        RecyclerView list = AppRun.view(home.get(), R.id.rv_broadcast);
        // Three rows are expected, and session 2 is the second one (index 1).
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 3);
        TextView countdown = list.getChildAt(1).findViewById(R.id.tv_countdown_time);
        String shown = countdown.getText().toString();
        // idleFor moves the main looper's clock 2 s forward and runs the ticks due in that time,
        // so the text must change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(shown, countdown.getText().toString());

        // After destroy, another 2 s must leave the text unchanged, which shows the ticking was
        // removed with the screen.
        home.pause().stop().destroy();
        String last = countdown.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(last, countdown.getText().toString());
    }
}
