/*
 * Drives push delivery under Robolectric and checks the shadow NotificationManager and the intents
 * that the shown notifications carry. JPush pushes arrive as broadcasts built by jpush, and HMS
 * pushes arrive through onStartCommand on a service that Robolectric builds. setUp caches the
 * application and its NotificationManager, and every test reads them. The JPush tests differ in
 * whether a user has signed in first, and only the signed-in run expects a notification.
 */
package com.zalvavia.mm.push;

import com.zalvavia.mm.SignedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.huawei.hms.push.HmsMessageService;
import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.activity.ShowActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/** A push reaches the app (JPush broadcast or HMS service), shows a notification, and tapping it opens ShowActivity. */
public class PushNotificationTest extends AppTest {

    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application, so the manager is fetched again per
        // test and starts with no notifications.
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Every push carries the same alert text and extra JSON, so tests compare against these fixed
     * values whatever title they pass.
     */
    private void jpush(String action, String title) {
        // setPackage limits delivery to the app's own receivers.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, title)
                .putExtra(JPushInterface.EXTRA_ALERT, "今晚八点直播答疑")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":3,\"course_id\":101}"));
        // The broadcast is handled on the main looper, so without idling the receiver would not
        // have run when the caller reads the notifications.
        AppRun.idle();
    }

    /** JPush: the notification shows; tapping it opens the home screen with the push data; opening clears them all. */
    @Test
    public void jpushNotificationShowsAndOpensHome() throws Exception {
        SignedIn.as(server, "13900000001");
        SignedIn.home();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the home clears notifications a second after it resumes
        // The home screen's delayed clearing has already run by now, so it cannot remove the
        // notification checked below.
        jpush(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "课程提醒");

        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("课程提醒", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("今晚八点直播答疑", shadowOf(shown.get(0)).getContentText().toString());
        // Sending the PendingIntent records the started activity in the shadow application, which
        // getNextStartedActivity then pops.
        shown.get(0).contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowActivity.class.getName(), tapped.getComponent().getClassName());
        // The push's extra JSON reaches the opened screen unchanged as push_data.
        assertEquals("{\"type\":3,\"course_id\":101}", tapped.getStringExtra("push_data"));
        AppRun.open(tapped);

        // The opened action arrives while ShowActivity is open, and it must both clear every
        // notification and start ShowActivity again.
        jpush(JPushInterface.ACTION_NOTIFICATION_OPENED, "课程提醒");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals(ShowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Before the privacy agreement is accepted, a push shows nothing. */
    @Test
    public void noNotificationWithoutPrivacyAgreement() {
        // No SignedIn call precedes this push, so it arrives with nothing accepted.
        jpush(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "课程提醒");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    /** HMS: a token is kept; a customer-service message counts as unread and shows on hms_channel, opening the home screen. */
    @Test
    public void hmsMessageShowsAndCountsUnread() throws Exception {
        HmsPushService service = Robolectric.buildService(HmsPushService.class).create().get();
        // A messaging event with a token extra is stored in push_config under hms_token, and the
        // test polls until the stored value matches.
        service.onStartCommand(new Intent(HmsMessageService.ACTION_MESSAGING_EVENT).putExtra("token", "hms-token-1"), 0, 1);
        AppRun.waitUntil(() -> "hms-token-1".equals(app.getSharedPreferences("push_config", Context.MODE_PRIVATE)
                .getString("hms_token", "")));

        // No wait follows this call, so the notification and the unread count must be in place
        // when onStartCommand returns.
        service.onStartCommand(new Intent(HmsMessageService.ACTION_MESSAGING_EVENT)
                .putExtra("title", "客服消息").putExtra("body", "林静：您好").putExtra("data", "{\"type\":7}"), 0, 2);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("hms_channel", shown.get(0).getChannelId());
        assertEquals("客服消息", shadowOf(shown.get(0)).getContentTitle().toString());
        // The default 0 applies when the key is absent, so reading 1 shows that exactly one
        // message was counted.
        assertEquals(1, app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("unread_message_count", 0));
        // getSavedIntent reads the wrapped intent without firing it, so no activity start is
        // recorded here.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertTrue(tap.getComponent().getClassName().endsWith("ShowActivity"));
    }
}
