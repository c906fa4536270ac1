/*
 * Checks the contacts list reached from the message tab. It loads the agents from the server,
 * narrows as the search text changes, starts a chat carrying the chosen agent's id and name, and
 * hides the list when nothing matches.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class PersonContactsActivityTest extends AppTest {

    /** Contacts: the message tab's contacts list shows the agents, filters as one types, and opens the chat. */
    @Test
    public void contactsFilterAndOpenChat() throws Exception {
        SignedIn.as(server, "13900000001");
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_today_message);
        AppRun.click(show, R.id.iv_message_person);
        Activity contacts = AppRun.next(show);
        AppRun.waitUntil(() -> AppRun.screenTexts(contacts).contains("林静") && AppRun.screenTexts(contacts).contains("周洋"));

        ((EditText) contacts.findViewById(R.id.et_home_search)).setText("周");
        // Filtering is asynchronous, so the test waits for the non-matching contact to disappear
        // before checking that the match remains.
        AppRun.waitUntil(() -> !AppRun.screenTexts(contacts).contains("林静"));
        assertTrue(AppRun.screenTexts(contacts).contains("周洋"));

        ((RecyclerView) contacts.findViewById(R.id.rv_person_contacts)).getChildAt(0).findViewById(R.id.ll_person_contacts).performClick();
        Intent chat = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen receives the agent through the serviceId and serviceName extras, and 2
        // is that agent's id on the test server.
        assertEquals(2, chat.getIntExtra("serviceId", 0));
        assertEquals("周洋", chat.getStringExtra("serviceName"));

        ((EditText) contacts.findViewById(R.id.et_home_search)).setText("没有这个人");
        // With no match the whole list is hidden rather than shown empty.
        AppRun.waitUntil(() -> !contacts.findViewById(R.id.rv_person_contacts).isShown());
        assertFalse(AppRun.screenTexts(contacts).contains("周洋"));
    }
}
