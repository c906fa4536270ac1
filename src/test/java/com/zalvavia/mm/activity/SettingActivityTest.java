/*
 * Drives the settings screen: changing the nickname in a bottom dialog, changing the avatar
 * through the gallery and crop intents, and the hidden developer menu that switches the API
 * environment after five taps on the phone field. The environment switch changes state beyond the
 * activity, so tearDown sets Apitool back to PROD after every test. pick selects a row in an
 * AlertDialog list the way a user's tap would.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;
import com.zalvavia.mm.SignIn;
import com.zalvavia.mm.tool.Apitool;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends AppTest {

    @After
    public void tearDown() {
        // Runs even when a test fails, so a test left in TEST cannot change the environment later
        // tests use.
        Apitool.setEnvironment(RuntimeEnvironment.getApplication(), Apitool.Environment.PROD);
    }

    /** A new nickname, typed in the bottom dialog, is saved and shown. */
    @Test
    public void userChangesNickname() throws Exception {
        // SignIn.fromUserTab opens the screen behind the given view from the user tab of the main
        // screen that withPassword returned.
        Activity setting = SignIn.fromUserTab(SignIn.withPassword("13900000001", "study2024"), R.id.iv_user_edit);
        AppRun.click(setting, R.id.ll_user_nick_name);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.et_change_name)).setText("晓明同学");
        sheet.findViewById(R.id.tv_sure).performClick();
        AppRun.waitUntil(() -> ShadowToast.showedToast("修改成功"));
        // users.get(1) is the record of the user who logged in, so the new name must have reached
        // the server store.
        assertEquals("晓明同学", server.store.users.get(1).name);
        assertEquals("晓明同学", ((TextView) setting.findViewById(R.id.tv_nick_name)).getText().toString());
    }

    /** A photo from the gallery, cropped, is uploaded and becomes the avatar. */
    @Test
    public void userChangesAvatar() throws Exception {
        Activity setting = SignIn.fromUserTab(SignIn.withPassword("13900000001", "study2024"), R.id.iv_user_edit);
        shadowOf(setting.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppRun.click(setting, R.id.ll_user_head);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose_photo).performClick();
        ShadowActivity screen = shadowOf(setting);
        Intent pick = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery result is a content URI, and the screen then asks for a crop instead of
        // uploading the image directly.
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = screen.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries a 150×150 bitmap in the data extra, which the screen uploads.
        screen.receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        AppRun.waitUntil(() -> ShadowToast.showedToast("修改成功"));
        // The avatar URL points at a file uploaded to the test server.
        assertTrue(server.store.users.get(1).headimgurl.startsWith(server.baseUrl() + "/files/"));
    }

    /**
     * The developer menu opens only on the fifth tap on the phone number. From it the environment
     * is switched to TEST, which stores the choice, signs the user out and announces a restart.
     */
    @Test
    public void fiveTapsSwitchTheEnvironment() throws Exception {
        SignedIn.as(server, "13900000001");
        Activity show = SignedIn.home();
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, R.id.iv_user_edit);
        Activity setting = AppRun.next(show);

        // Four taps must not show the menu: either the latest dialog is no AlertDialog, or it is
        // not showing.
        for (int i = 0; i < 4; i++) {
            AppRun.click(setting, R.id.tv_user_phone);
        }
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing());
        AppRun.click(setting, R.id.tv_user_phone);
        assertTrue(AppRun.screenTexts(setting).contains("开发者选项"));
        // Row 1 of the developer menu opens the environment list, whose title names the current
        // environment.
        pick((AlertDialog) ShadowDialog.getLatestDialog(), 1); // 环境切换

        AlertDialog envs = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.screenTexts(setting).contains("切换环境（当前: 生产）"));
        // Selecting row 0 only marks the choice. The positive button then asks for confirmation,
        // and the second positive button applies it.
        pick(envs, 0); // 测试环境
        envs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(AppRun.screenTexts(setting).contains("确认切换环境"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();

        assertTrue(ShadowToast.showedToast("已切换到测试环境，应用即将重启"));
        // The switch is checked in three places: Apitool's current value, the index saved in
        // app_environment, and the user ID in userInfo, where 0 is the default read when no ID is
        // stored.
        assertEquals(Apitool.Environment.TEST, Apitool.getCurrentEnvironment());
        assertEquals(Apitool.Environment.TEST.getIndex(), setting.getSharedPreferences("app_environment", Context.MODE_PRIVATE)
                .getInt("environment_index", -1));
        assertEquals(0, setting.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("ID", 0));
    }

    private static void pick(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The row view is built from the adapter rather than found on screen, because
        // performItemClick only needs a view, a position and an id to fire the list's click
        // listener.
        View item = list.getAdapter().getView(position, null, list);
        list.performItemClick(item, position, list.getAdapter().getItemId(position));
        // Lets the click handling and any dialog it opens settle before the caller reads the
        // latest dialog.
        AppRun.idle();
    }
}
