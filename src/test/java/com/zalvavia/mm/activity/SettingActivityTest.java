package com.zalvavia.mm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.R;
import com.zalvavia.mm.UserCentreRun;
import com.zalvavia.mm.tool.Apitool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** J41: five quick taps on the user's phone number open the developer options; the chosen environment persists. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.backend();
        UserCentreRun.login(server, "13900000001");
    }

    @After
    public void tearDown() {
        Apitool.setEnvironment(RuntimeEnvironment.getApplication(), Apitool.Environment.PROD);
        server.stop();
    }

    @Test
    public void fiveTapsSwitchTheEnvironment() throws Exception {
        Activity show = UserCentreRun.home();
        AppRun.click(show, R.id.rb_user);
        AppRun.click(show, R.id.iv_user_edit);
        Activity setting = AppRun.next(show);

        for (int i = 0; i < 4; i++) {
            AppRun.click(setting, R.id.tv_user_phone);
        }
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing());
        AppRun.click(setting, R.id.tv_user_phone);
        assertTrue(AppRun.screenTexts(setting).contains("开发者选项"));
        pick((AlertDialog) ShadowDialog.getLatestDialog(), 1); // 环境切换

        AlertDialog envs = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.screenTexts(setting).contains("切换环境（当前: 生产）"));
        pick(envs, 0); // 测试环境
        envs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(AppRun.screenTexts(setting).contains("确认切换环境"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();

        assertTrue(ShadowToast.showedToast("已切换到测试环境，应用即将重启"));
        assertEquals(Apitool.Environment.TEST, Apitool.getCurrentEnvironment());
        assertEquals(Apitool.Environment.TEST.getIndex(), setting.getSharedPreferences("app_environment", Context.MODE_PRIVATE)
                .getInt("environment_index", -1));
        assertEquals(0, setting.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("ID", 0));
    }

    private static void pick(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        View item = list.getAdapter().getView(position, null, list);
        list.performItemClick(item, position, list.getAdapter().getItemId(position));
        AppRun.idle();
    }
}
