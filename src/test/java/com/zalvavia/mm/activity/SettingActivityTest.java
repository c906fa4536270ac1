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
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.backend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** J9: a new nickname, typed in the bottom dialog, is saved and shown. */
    @Test
    public void userChangesNickname() throws Exception {
        Activity setting = SignIn.fromUserTab(SignIn.withPassword("13900000001", "study2024"), R.id.iv_user_edit);
        AppRun.click(setting, R.id.ll_user_nick_name);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.et_change_name)).setText("晓明同学");
        sheet.findViewById(R.id.tv_sure).performClick();
        AppRun.waitUntil(() -> ShadowToast.showedToast("修改成功"));
        assertEquals("晓明同学", server.store.users.get(1).name);
        assertEquals("晓明同学", ((TextView) setting.findViewById(R.id.tv_nick_name)).getText().toString());
    }

    /** J9: a photo from the gallery, cropped, is uploaded and becomes the avatar. */
    @Test
    public void userChangesAvatar() throws Exception {
        Activity setting = SignIn.fromUserTab(SignIn.withPassword("13900000001", "study2024"), R.id.iv_user_edit);
        shadowOf(setting.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppRun.click(setting, R.id.ll_user_head);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose_photo).performClick();
        ShadowActivity screen = shadowOf(setting);
        Intent pick = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = screen.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        screen.receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        AppRun.waitUntil(() -> ShadowToast.showedToast("修改成功"));
        assertTrue(server.store.users.get(1).headimgurl.startsWith(server.baseUrl() + "/files/"));
    }
}
