/*
 * Posts a high-priority notification that cancels itself on tap and opens ShowActivity, optionally
 * carrying a string under push_data; each call posts a separate notification.
 */
package com.zalvavia.mm.tool;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zalvavia.mm.R;
import com.zalvavia.mm.activity.ShowActivity;
import com.zalvavia.mm.app.MyApplication;

/**
 * 通知栏工具
 * Posts on the default channel that MyApplication creates. Callers check the privacy agreement
 * before calling, so nothing is checked here.
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    /**
     * 显示通知，点击打开ShowActivity（extras 作为 push_data 传入）
     */
    public static void showNotification(Context context, String title, String content, String extras) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager, nothing is posted and the failure is only logged.
        if (notificationManager == null) {
            Log.e(TAG, "NotificationManager为空");
            return;
        }

        // On Android 8 and later, the notification shows only if this channel exists; setPriority
        // takes effect only on older versions, where channels do not apply.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MyApplication.getDefaultNotificationChannelId())
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        // 点击通知打开应用
        Intent intent = new Intent(context, ShowActivity.class);
        if (extras != null) {
            intent.putExtra("push_data", extras);
        }
        // NEW_TASK lets a non-activity context start the page; CLEAR_TOP removes activities above
        // an existing ShowActivity instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A distinct request code per notification keeps FLAG_UPDATE_CURRENT from replacing the
        // extras of an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                (int) System.currentTimeMillis(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        builder.setContentIntent(pendingIntent);

        // The id is the current time cast to int, so each call adds a notification instead of
        // replacing the last one; two calls in the same millisecond share an id.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        Log.d(TAG, "通知显示成功: " + title);
    }
}
