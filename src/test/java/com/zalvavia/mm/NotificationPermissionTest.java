/*
 * Checks the notification-permission prompt on the launcher screen. With notifications turned off
 * through the NotificationManager shadow, the welcome screen shows the prompt, and its positive
 * button starts the system's notification settings for this package. With notifications left as
 * they are, no text about the permission appears.
 */
package com.zalvavia.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** On Android 13 and later, any screen asks for the notification permission while notifications are off. */
public class NotificationPermissionTest extends AppTest {

    @Test
    public void promptOpensTheAppsNotificationSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The second test sets nothing, so there the shadow's default state is what keeps the
        // prompt away.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        Activity welcome = AppRun.launch();
        assertTrue(AppRun.screenTexts(welcome).contains("为了及时接收重要消息，请开启通知权限"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // Robolectric only records the settings screen as started, so its intent is read from the
        // shadow instead of opened.
        Intent settings = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void noPromptWhileNotificationsAreOn() throws Exception {
        Activity welcome = AppRun.launch();
        // Matching the shorter phrase rules out any prompt about the permission, not just this one
        // wording.
        assertFalse(AppRun.screenTexts(welcome).contains("通知权限"));
    }
}
