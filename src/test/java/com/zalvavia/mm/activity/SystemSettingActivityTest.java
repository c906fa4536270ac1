/*
 * Drives the settings screen and the app-update flow against the test backend held in `server`,
 * covering account deletion, WeChat rebinding, release checks (on resume, on WiFi and by hand),
 * the APK download and install handoff, cache clearing, and the about, agreement and service
 * screens. Each test signs in first, either through the real login screens (`SignIn.withPassword`)
 * or directly (`SignedIn.as`), then reaches settings through the user tab or opens the screen
 * itself. Results are checked on both sides: dialogs, toasts and texts on screen, and shared
 * preferences or `server.store` for what was kept. Update tests publish a release before any
 * screen opens, so the app's own check finds one newer than its 1.0.0.
 */
package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;
import com.zalvavia.mm.SignIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import backend.UserCentre;

public class SystemSettingActivityTest extends AppTest {

    /** Deleting the account signs the user out, and the backend no longer knows the phone. */
    @Test
    public void userDeletesAccount() throws Exception {
        // Settings is reached through a real password login and the user tab's settings row, so
        // the session being deleted is one the backend issued.
        Activity settings = SignIn.fromUserTab(SignIn.withPassword("13900000001", "study2024"), R.id.ll_user_setting);
        AppRun.click(settings, R.id.ll_user_out);
        // Nothing is deleted until the dialog asking this question is confirmed.
        SignIn.confirm(settings, "是否注销账号？");
        AppRun.waitUntil(() -> "注销成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(NewLoginActivity.class, AppRun.next(settings).getClass());
        // 0 is the default when "ID" is absent, so this passes when the stored user ID was removed
        // or zeroed.
        assertEquals(0, settings.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("ID", 0));
        // Deletion is checked on the backend too: the phone no longer resolves to a user.
        assertEquals(null, server.store.userByPhone("13900000001"));
    }

    /** Back from WeChat the screen asks to confirm the rebinding, then binds the WeChat identity here. */
    @Test
    public void userRebindsWeChat() throws Exception {
        server.store.userByWx("wx-code-8");
        Activity settings = SignIn.fromUserTab(SignIn.withPassword("13900000001", "study2024"), R.id.ll_user_setting);
        // WeChat must appear installed before the bind row is tapped; without it the app shows
        // "请先安装微信" instead of handing over to WeChat.
        SignIn.installWeChat();
        // The signed-in account starts without a WeChat identity.
        assertEquals("未绑定", ((TextView) settings.findViewById(R.id.tv_bind_status)).getText().toString());
        AppRun.click(settings, R.id.ll_bind_status);
        SignIn.confirm(settings, "是否换绑微信？");
        // Stands in for WeChat returning to the screen with this authorization code.
        SignIn.weChatAnswersTo(settings, "wx-code-8");

        // A second confirmation comes after WeChat answers, and only then is the code sent to the
        // backend.
        SignIn.confirm(settings, "确认绑定当前账号？");
        AppRun.waitUntil(() -> "换绑成功".equals(ShadowToast.getTextOfLatestToast()));
        // The unionid arrives with the backend's reply, so the test waits until it is stored
        // rather than reading it at once.
        AppRun.waitUntil(() -> !settings.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("unionid", "").isEmpty());
        // `users.get(1)` is the account signed in here, which now carries the new WeChat code.
        assertEquals("wx-code-8", server.store.users.get(1).wxCode);
    }

    /**
     * Opens settings from the home screen's user tab and returns the activity that tap started.
     */
    private Activity systemSetting(Activity show) throws Exception {
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, R.id.ll_user_setting);
        return AppRun.next(show);
    }

    /** A newer release is found when the home screen resumes; 立即更新 hands its APK to the DownloadManager. */
    @Test
    public void newReleaseIsOfferedAndDownloaded() throws Exception {
        SignedIn.as(server, "13900000001");
        UserCentre.publishRelease(server, "1.1.0", "新增学习记录；修复播放问题", false);
        Activity show = SignedIn.home();
        // The update prompt is a framework `AlertDialog`, and it must be showing, not merely
        // created.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppRun.screenTexts(show).contains("发现新版本"));
        assertTrue(AppRun.screenTexts(show).contains("新增学习记录；修复播放问题"));

        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work (building and queuing the download) run before the
        // `DownloadManager` is inspected.
        AppRun.idle();
        DownloadManager dm = (DownloadManager) show.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request was queued, so the click did not start duplicate downloads.
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The app keeps the download id in "app_update_prefs"; the -1 default would match no
        // request and fail the next lookup.
        long id = show.getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE).getLong("download_id", -1);
        assertEquals(server.baseUrl() + "/files/app_update_1.1.0.apk",
                shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
        assertTrue(ShadowToast.showedToast("开始下载更新..."));

        // The system finishes the download (the build's own APK stands for the new one): the app verifies it and, as
        // installing from this source isn't allowed yet, asks for that permission.
        File apk = new File(show.getSharedPreferences("app_update_prefs", Context.MODE_PRIVATE).getString("download_file_path", ""));
        // The downloaded file must exist where the app said it would write it, so an APK is copied
        // to that path before completion is reported.
        Files.copy(Paths.get("target/resources.ap_"), apk.toPath());
        // The request is marked successful before the broadcast, because the app's receiver reads
        // the status for the id it is given.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        show.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppRun.idle();
        // With installs from this source not yet allowed, the completed download leads to this
        // permission message instead of the installer.
        assertTrue(AppRun.screenTexts(show).contains("需要允许安装来自此来源的应用，请前往设置开启权限"));

        // Once allowed, the same completion hands the APK to the system installer.
        shadowOf(show.getPackageManager()).setCanRequestPackageInstalls(true);
        // The same completion is sent again once installs are allowed, and this time it reaches
        // the installer.
        show.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppRun.idle();
        Intent install = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer intent carries the APK MIME type, and its data is a content URI from the
        // app's FileProvider authority.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.zalvavia.mm.fileprovider", install.getData().getAuthority());
    }

    /** On WiFi a screen asks for a newer release by itself, two seconds after it opens. */
    @Test
    public void newReleaseIsFoundOnWifi() throws Exception {
        SignedIn.as(server, "13900000001");
        UserCentre.publishRelease(server, "1.1.0", "新增学习记录；修复播放问题", false);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected WiFi network, which is what lets the screen check
        // for a release without being asked.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity setting = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), SystemSettingActivity.class));
        // Moves the main looper three seconds ahead so the check that is delayed by two seconds
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppRun.screenTexts(setting).contains("发现新版本"));
    }

    /** By hand, with no newer release: the screen says the app is up to date; the version is shown. */
    @Test
    public void upToDateByHand() throws Exception {
        SignedIn.as(server, "13900000001");
        Activity setting = systemSetting(SignedIn.home());
        // The screen shows the app's own version, which is why 1.0.0 counts as up to date when no
        // release is published.
        assertEquals("版本号:1.0.0", ((TextView) setting.findViewById(R.id.tv_version_code)).getText().toString());
        AppRun.click(setting, R.id.ll_updata);
        AppRun.waitUntil(() -> ShadowToast.showedToast("当前已是最新版本，无需更新"));
    }

    /** Clearing the cache after the confirmation empties the cache directory and says so. */
    @Test
    public void clearsCache() throws Exception {
        SignedIn.as(server, "13900000001");
        Activity setting = systemSetting(SignedIn.home());
        // A 2048-byte file placed in the cache directory shows whether clearing actually removes
        // files.
        File cached = new File(setting.getCacheDir(), "img.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        AppRun.click(setting, R.id.ll_cache);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.screenTexts(setting).contains("确认清除缓存吗？"));
        confirm.findViewById(R.id.tv_sure).performClick();
        AppRun.idle();
        assertTrue(ShadowToast.showedToast("缓存清除成功"));
        // The file is gone and the confirmation dialog has been dismissed once clearing is done.
        assertFalse(cached.exists());
        assertFalse(confirm.isShowing());
    }

    /** About us, both agreements (texts from getConfig) and the customer-service QR image. */
    @Test
    public void showsAboutUsAgreementsAndServiceQr() throws Exception {
        SignedIn.as(server, "13900000001");
        Activity setting = systemSetting(SignedIn.home());
        AppRun.click(setting, R.id.ll_about_us);
        Activity about = AppRun.next(setting);
        assertTrue(AppRun.screenTexts(about).contains("知行学堂：面向家庭的在线学习平台"));

        // Each agreement opens its own screen from settings; the texts come from getConfig, so
        // they match the backend's catalog.
        AppRun.click(setting, R.id.ll_person_agreement);
        assertTrue(AppRun.screenTexts(AppRun.next(setting)).contains("欢迎使用本应用"));
        AppRun.click(setting, R.id.ll_private_agreement);
        assertTrue(AppRun.screenTexts(AppRun.next(setting)).contains("我们收集您的手机号用于登录"));

        AppRun.click(setting, R.id.ll_tell_we);
        Dialog tellWe = ShadowDialog.getLatestDialog();
        ImageView qr = tellWe.findViewById(R.id.iv_customer_service);
        // The customer-service QR image loads asynchronously, so the test waits for the drawable
        // instead of checking it at once.
        AppRun.waitUntil(() -> qr.getDrawable() != null);
    }
}
