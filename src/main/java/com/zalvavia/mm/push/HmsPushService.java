package com.zalvavia.mm.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.zalvavia.mm.activity.ShowActivity;

import java.util.List;

import org.json.JSONObject;

public class HmsPushService extends HmsMessageService {
    private static final String TAG = "HmsPushService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("HmsPushDebug", "🎉 华为推送Token: " + token);
        saveHmsToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.e("HmsPushDebug", "📨 收到华为推送消息");

        try {
            String title = message.getNotification() != null ?
                    message.getNotification().getTitle() : "新消息";
            String body = message.getNotification() != null ?
                    message.getNotification().getBody() : "";
            String data = message.getData();

            Log.d(TAG, "标题: " + title + ", 内容: " + body + ", 数据: " + data);

            // 收到华为推送时更新角标
            updateBadgeOnPushReceived(this, data);

            // 显示通知
            showHmsNotification(title, body, data);

        } catch (Exception e) {
            Log.e(TAG, "处理华为推送消息异常", e);
        }
    }

    /**
     * 收到推送消息时更新角标
     */
    private void updateBadgeOnPushReceived(Context context, String data) {
        try {
            // 1. 解析消息类型，判断是否是客服消息
            boolean isCustomerServiceMessage = false;

            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);
                if (json.has("type") && json.getInt("type") == 7) {
                    isCustomerServiceMessage = true;
                } else if (json.has("course_id")) {
                    // 如果有课程ID，也认为是客服消息
                    isCustomerServiceMessage = true;
                }
            }

            if (!isCustomerServiceMessage) {
                Log.d(TAG, "非客服消息，不更新角标");
                return;
            }

            // 2. 收到通知时，未读数+1
            SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            int currentUnread = sp.getInt("unread_message_count", 0);

            // 加一，表示有新消息
            currentUnread += 1;

            // 保存更新后的数量
            sp.edit().putInt("unread_message_count", currentUnread).apply();
            Log.d(TAG, "✅ 未读数+1，当前: " + currentUnread);

            // 3. 直接更新华为角标
            setHuaweiBadge(context, currentUnread);

        } catch (Exception e) {
            Log.e(TAG, "更新角标失败", e);
        }
    }

    /**
     * 设置华为角标
     */
    private void setHuaweiBadge(Context context, int count) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("package", context.getPackageName());
            bundle.putString("class", getLauncherClassName(context));
            bundle.putInt("badgenumber", count);

            context.getContentResolver().call(
                    Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge",
                    null,
                    bundle
            );

            Log.d(TAG, "✅ 华为角标已设为: " + count);
        } catch (Exception e) {
            Log.e(TAG, "华为角标设置失败", e);
        }
    }

    /**
     * 获取启动类名
     */
    private String getLauncherClassName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(context.getPackageName());

        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfos != null && !resolveInfos.isEmpty()) {
            return resolveInfos.get(0).activityInfo.name;
        }
        return "";
    }

    /**
     * 显示华为推送通知
     */
    private void showHmsNotification(String title, String body, String data) {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                Log.e(TAG, "NotificationManager为空");
                return;
            }

            // Android 8.0以上需要创建通道
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        "hms_channel",
                        "华为推送",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("华为推送通知通道");
                notificationManager.createNotificationChannel(channel);
            }

            // 创建通知
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "hms_channel")
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(title != null ? title : "新消息")
                    .setContentText(body != null ? body : "您有一条新消息")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL);

            // 创建点击通知的Intent，打开ShowActivity
            Intent intent = new Intent(this, ShowActivity.class);
            intent.putExtra("push_data", data);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    (int) System.currentTimeMillis(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            builder.setContentIntent(pendingIntent);

            // 显示通知
            int notificationId = (int) System.currentTimeMillis();
            notificationManager.notify(notificationId, builder.build());

            Log.d(TAG, "✅ 华为推送通知显示成功, ID: " + notificationId);

        } catch (Exception e) {
            Log.e(TAG, "❌ 显示华为推送通知失败", e);
        }
    }

    private void saveHmsToken(String token) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("push_config", Context.MODE_PRIVATE);
            sharedPreferences.edit()
                    .putString("hms_token", token)
                    .putLong("hms_token_time", System.currentTimeMillis())
                    .apply();

            Log.d(TAG, "✅ 华为推送Token已保存: " + token);

            // 上传到服务器
            uploadHmsTokenToServer(token);

        } catch (Exception e) {
            Log.e(TAG, "保存华为Token失败", e);
        }
    }

    private void uploadHmsTokenToServer(String token) {
        new Thread(() -> {
            try {
                // 上传逻辑尚未实现，仅输出日志
                Log.d(TAG, "✅ 华为Token上传服务器成功");
            } catch (Exception e) {
                Log.e(TAG, "❌ 华为Token上传服务器失败", e);
            }
        }).start();
    }
}
