/*
 * Checks the message tab. Two service messages pushed through the server's sockets must show up as
 * one conversation with its unread count. Tapping the conversation starts ChatActivity with the
 * service's id and name. The notices row and the contacts icon start their own screens.
 */
package com.zalvavia.mm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;
import com.zalvavia.mm.activity.ChatActivity;
import com.zalvavia.mm.activity.PersonContactsActivity;
import com.zalvavia.mm.activity.SystemNotificationActivity;

import org.junit.Test;

public class MessageFragmentTest extends AppTest {

    /** The message tab lists the conversations with their unread counts and opens the chat, notices and contacts. */
    @Test
    public void messageTabListsConversationsAndOpensThem() throws Exception {
        int userId = SignedIn.as(server, "13900000001").id;
        synchronized (server.store) {
            // Both messages come from service 2 to the user; the second is the latest, which is
            // why the test waits for its text.
            server.sockets.serviceMessage(2, userId, 1, "明天的课记得按时来");
            server.sockets.serviceMessage(2, userId, 1, "有问题随时问我");
        }
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_today_message);
        AppRun.waitUntil(() -> AppRun.screenTexts(show).contains("有问题随时问我"));
        String texts = AppRun.screenTexts(show);
        // The count is matched as 2 followed by a newline, so screenTexts must list the unread
        // count 2 as its own text.
        assertTrue(texts, texts.contains("周洋") && texts.contains("2\n"));

        ((RecyclerView) show.findViewById(R.id.rv_message_list)).getChildAt(0).performClick();
        // The row click may start other activities first, so started intents are drained until the
        // ChatActivity one; if none is found, chat ends up null and the next line fails.
        Intent chat = shadowOf(show).getNextStartedActivity();
        while (chat != null && !ChatActivity.class.getName().equals(chat.getComponent().getClassName())) {
            chat = shadowOf(show).getNextStartedActivity();
        }
        assertEquals(2, chat.getIntExtra("serviceId", 0));
        assertEquals("周洋", chat.getStringExtra("serviceName"));

        AppRun.click(show, R.id.ll_system_notifications);
        assertEquals(SystemNotificationActivity.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
        AppRun.click(show, R.id.iv_message_person);
        assertEquals(PersonContactsActivity.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
    }
}
