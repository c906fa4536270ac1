/*
 * Tests the service chat. The backend's socket pushes an agent message so the home tab's message
 * list has a row to open. The test then sends from the chat screen, checks what the backend
 * stored, and pushes an answer back. Every read or push through server.store or server.sockets
 * holds the store's monitor, as in the backend's other tests.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.Before;
import org.junit.Test;

import androidx.recyclerview.widget.RecyclerView;

public class ChatActivityTest extends AppTest {

    private int userId;

    @Before
    public void setUp() throws Exception {
        userId = SignedIn.as(server, "13900000001").id;
    }

    private Activity openChat() throws Exception {
        synchronized (server.store) {
            server.sockets.serviceMessage(1, userId, 1, "您好，我是课程顾问");
        }
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_today_message);
        AppRun.waitUntil(() -> AppRun.screenTexts(show).contains("您好，我是课程顾问"));
        ((RecyclerView) show.findViewById(R.id.rv_message_list)).getChildAt(0).performClick();
        return AppRun.next(show);
    }

    /** The chat shows the history, sends over the chat socket and shows the agent's answer once, also when reopened. */
    @Test
    public void chatShowsHistorySendsAndReceives() throws Exception {
        Activity chat = openChat();
        AppRun.waitUntil(() -> AppRun.screenTexts(chat).contains("您好，我是课程顾问"));

        // Sending is retried inside the condition: each try types, clicks and idles. The loop ends
        // once the store holds a message with source 0, which the next block takes as the one this
        // test sent.
        AppRun.waitUntil(() -> {
            ((EditText) chat.findViewById(R.id.edit_message)).setText("请问课程回放在哪里看？");
            chat.findViewById(R.id.btn_send).performClick();
            AppRun.idle();
            synchronized (server.store) {
                return server.store.chatMessages.stream().anyMatch(m -> m.get("source").getAsInt() == 0);
            }
        });
        JsonObject sent;
        synchronized (server.store) {
            // The last stored message is read as the sent one, because nothing else is added
            // between the loop and here.
            sent = server.store.chatMessages.get(server.store.chatMessages.size() - 1);
        }
        assertEquals("请问课程回放在哪里看？", sent.get("content").getAsString());
        assertEquals(1, sent.get("service_id").getAsInt());
        assertEquals(userId, sent.get("user_id").getAsInt());
        assertTrue(AppRun.screenTexts(chat).contains("请问课程回放在哪里看？"));

        synchronized (server.store) {
            server.sockets.serviceMessage(1, userId, 1, "在我的课程里点回放");
        }
        AppRun.waitUntil(() -> AppRun.screenTexts(chat).contains("在我的课程里点回放"));

        chat.finish();   // reopened, the live answer and the same answer in the history are one row
        Activity again = AppRun.open(chat.getIntent());
        AppRun.waitUntil(() -> AppRun.screenTexts(again).contains("在我的课程里点回放"));
        // The pause lets the history request answer too, so a duplicate row would already be on
        // screen.
        Thread.sleep(500);
        AppRun.idle();
        // Splitting with limit -1 keeps empty trailing pieces, so pieces minus one counts
        // occurrences. For example, "x在我的课程里点回放y" gives 2 pieces, which is 1 row.
        assertEquals(1, AppRun.screenTexts(again).split("在我的课程里点回放", -1).length - 1);
    }

    /** A blank message is not shown, stored or sent (the send button drops it before sendMessage's toast). */
    @Test
    public void blankMessageIsNotSent() throws Exception {
        Activity chat = openChat();
        AppRun.waitUntil(() -> AppRun.screenTexts(chat).contains("您好，我是课程顾问"));
        // The row count before the blank send is the baseline the final assertion compares
        // against.
        int rows = ((RecyclerView) chat.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
        ((EditText) chat.findViewById(R.id.edit_message)).setText("   ");
        AppRun.click(chat, R.id.btn_send);
        Thread.sleep(500);
        AppRun.idle();
        assertEquals(rows, ((RecyclerView) chat.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        synchronized (server.store) {
            // Only the message pushed in openChat is in the store, so the blank text never reached
            // the backend.
            assertEquals(1, server.store.chatMessages.size());
        }
    }
}
