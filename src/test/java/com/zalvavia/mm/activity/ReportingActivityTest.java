/*
 * Follows a report against a chat agent. A message sent by the server puts the agent in the
 * message list, the chat's popup menu opens the report screen, a picked image is uploaded as
 * evidence, and the submitted report is read back from the server store. popupView reaches views
 * in windows outside the activity, which lookups on the activity cannot see. Every read or write
 * of server.store is synchronized on the store, which is shared with the server handling the app's
 * requests.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

public class ReportingActivityTest extends AppTest {

    /** The views of the windows shown above the activities (the chat's popup menu). */
    @SuppressWarnings("unchecked")
    private static View popupView(int id) throws Exception {
        // WindowManagerGlobal and its mViews list are hidden platform members, so they are reached
        // by reflection. mViews holds the root view of every added window, popup windows included.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        for (View v : (List<View>) views.get(instance)) {
            // The first root that contains the id wins, so the id must be unique across the open
            // windows.
            if (v.findViewById(id) != null) return v.findViewById(id);
        }
        throw new AssertionError("no window shows the view");
    }

    /** From the chat's menu the user reports the agent with an uploaded image as evidence. */
    @Test
    public void reportAgentWithEvidence() throws Exception {
        int userId = SignedIn.as(server, "13900000001").id;
        synchronized (server.store) {
            // A message from agent 2 to the user creates the conversation that the message tab
            // then lists.
            server.sockets.serviceMessage(2, userId, 1, "加我私人微信转账更便宜");
        }
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_today_message);
        AppRun.waitUntil(() -> AppRun.screenTexts(show).contains("周洋"));
        ((RecyclerView) show.findViewById(R.id.rv_message_list)).getChildAt(0).performClick();
        Activity chat = AppRun.next(show);
        AppRun.click(chat, R.id.iv_pop);
        popupView(R.id.ll_chat_reporting).performClick();
        Activity report = AppRun.next(chat);

        // Sending with no image is refused on the screen with the evidence toast.
        AppRun.click(report, R.id.tv_send_no);
        assertTrue(ShadowToast.showedToast("请至少选择一张图片作为证据"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RecyclerView images = report.findViewById(R.id.rv_selected_images);
        // The last child of the image list is the add tile, which comes after any selected images.
        images.getChildAt(images.getChildCount() - 1).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.tv_choose_photo).performClick();
        Intent pick = shadowOf(report).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A real 40×30 JPEG in the cache directory gives the picker result a readable file URI to
        // upload.
        File jpeg = new File(report.getCacheDir(), "evidence.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(report).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        // The upload runs in the background, and a stored file on the server shows it has
        // finished. Sending earlier could leave the evidence empty.
        AppRun.waitUntil(() -> {
            synchronized (server.store) {
                return !server.store.files.isEmpty();
            }
        });
        AppRun.click(report, R.id.tv_fraud);
        ((EditText) report.findViewById(R.id.et_feed_back)).setText("让我私下转账");
        // The send is retried inside the wait because the screen may not accept it on the first
        // try. The loop ends once the screen finishes.
        AppRun.waitUntil(() -> {
            report.findViewById(R.id.tv_send_no).performClick();
            AppRun.idle();
            return report.isFinishing();
        });
        assertTrue(ShadowToast.showedToast("反馈意见已提交"));
        JsonObject stored;
        synchronized (server.store) {
            stored = server.store.reports.get(0);
        }
        assertEquals(userId, stored.get("report_user_id").getAsInt());
        assertEquals(2, stored.get("be_report_user_id").getAsInt());
        // Type 4 is the value the tv_fraud choice is expected to store.
        assertEquals(4, stored.get("type").getAsInt());
        assertEquals("让我私下转账", stored.get("content").getAsString());
        // Evidence is stored as the URL of the uploaded file on the test server.
        assertTrue(stored.get("evidence_materials").getAsString().startsWith(server.baseUrl() + "/files/"));
    }
}
