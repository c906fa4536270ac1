/*
 * Receives JPush SDK callbacks and, behind a stored privacy-consent flag, logs them and acts on a
 * few of them. A registration ID is saved to preferences and handed to a background thread. An
 * arrived notification is posted through NotificationHelper. A tapped notification clears the
 * app's notifications and badge, then launches ShowActivity with the push extras. Each gated
 * callback rereads the "privacy_agreed" flag from the "userInfo" preferences, so consent stored
 * later takes effect on the next callback without a restart.
 */
package com.zalvavia.mm.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.activity.ShowActivity;
import com.zalvavia.mm.tool.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of the JPush SDK receiver; the SDK calls the overridden methods, and the private
 * helpers are called only from within this class.
 */
public class JPushReceiver extends JPushMessageReceiver {
    private static final String TAG = "JPushReceiver";
    
    /**
     * Returns false for a null context or when the flag was never written, so consent must be
     * explicitly stored as true before any gated callback does work.
     */
    private boolean isPrivacyAgreed(Context context) {
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        return prefs.getBoolean("privacy_agreed", false);
    }
    
    /**
     * Logs at debug level only after the same consent check, which rereads preferences on each
     * call.
     */
    private void logIfAgreed(Context context, String tag, String message) {
        if (isPrivacyAgreed(context)) {
            Log.d(tag, message);
        }
    }

    /**
     * 当极光推送SDK成功注册并获取到RegisterID时回调
     *
     * @param registerId 该设备对应的RegisterID
     */
    @Override
    public void onRegister(Context context, String registerId) {
        // 检查用户是否同意隐私协议，如果未同意则不处理推送注册信息
        if (!isPrivacyAgreed(context)) {
            // Without consent the callback returns here, so no ID is stored locally or passed on.
            Log.d(TAG, "用户未同意隐私协议，拒绝处理 RegistrationID");
            return;
        }
        
        Log.e("JPushDebug", "🎉🎉 极光推送注册成功: " + registerId);

        // A null or empty ID is only logged; nothing is written, so any ID stored earlier in
        // jpush_config stays as it was.
        if (!TextUtils.isEmpty(registerId)) {
            Log.e("JPushDebug", "✅ 设备已成功注册到极光服务器");
            Log.e("JPushDebug", "✅ RegistrationID: " + registerId);

            // 保存 RegistrationID 到本地并交给服务器上报逻辑
            saveRegistrationId(context, registerId);
            // Called after saveRegistrationId, so the ID has already been queued for writing to
            // disk before the background thread starts.
            sendRegistrationIdToServer(registerId);
        } else {
            Log.e("JPushDebug", "❌❌ 注册成功但RegistrationID为空");
        }
    }



    /**
     * 极光推送连接状态回调方法，显示当前连接状态（已连接/已断开）
     */
    @Override
    public void onConnected(Context context, boolean isConnected) {
        // 检查用户是否同意隐私协议，如果未同意则不处理连接状态信息
        if (!isPrivacyAgreed(context)) {
            // Without consent the connection change is dropped without logging.
            return;
        }
        
        Log.e("JPushDebug", "🔗 极光推送连接状态: " + (isConnected ? "已连接" : "已断开"));
    }

    /**
     * 接收自定义消息回调
     */
    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        // 检查用户是否同意隐私协议，如果未同意则不处理自定义消息
        if (!isPrivacyAgreed(context)) {
            return;
        }
        
        Log.e("JPushDebug", "📨 收到自定义消息");
        try {
            // A null customMessage makes this line throw, and the catch below turns that into a
            // log entry instead of a crash.
            String message = customMessage.message;      // 自定义消息内容
            String extras = customMessage.extra;         // 附加字段数据

            Log.d(TAG, "自定义消息内容: " + message);
            Log.d(TAG, "附加数据: " + extras);

            // 处理自定义消息逻辑
            processCustomMessage(message, extras);

        } catch (Exception e) {
            Log.e("JPushDebug", "处理自定义消息异常", e);
        }
    }

    /**
     * 接收通知消息到达回调
     */
    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        // 检查用户是否同意隐私协议，如果未同意则不处理通知消息
        if (!isPrivacyAgreed(context)) {
            // Without consent the arrival is ignored here, so this method posts nothing.
            return;
        }
        
        Log.e("JPushDebug", "🔔 收到通知消息");

        Log.e("JPushDebug", "🔔 收到通知消息");

        try {
            String title = notificationMessage.notificationTitle;      // 通知栏标题
            String content = notificationMessage.notificationContent;  // 通知栏内容
            // Extras are passed on unparsed, as a raw string.
            String extras = notificationMessage.notificationExtras;    // 附加字段（JSON格式）

            Log.d(TAG, "通知消息 - 标题: " + title + ", 内容: " + content);
            Log.d(TAG, "附加数据: " + extras);

            // 手动显示通知栏
            NotificationHelper.showNotification(context, title, content, extras);

        } catch (Exception e) {
            // Any exception from reading the message or posting it is logged here and does not
            // leave the callback.
            Log.e("JPushDebug", "处理通知消息异常", e);
        }
    }

    /**
     * 显示通知栏消息
     */
    private void showNotification(Context context, String title, String content, String extras) {
        // When the context is a BaseActivity, that activity's own helper posts the notification;
        // otherwise a basic notification is built here on the "jpush_channel" channel.
        try {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).showLocalNotification(title, content, extras);
            } else {
                // 如果不是BaseActivity，使用基本的通知方式
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) {
                    Log.e(TAG, "NotificationManager为空");
                    return;
                }

                // 创建通知渠道（Android 8.0+）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel with an ID that already exists does not change its
                    // importance, so IMPORTANCE_HIGH only applies the first time the channel is
                    // created.
                    NotificationChannel channel = new NotificationChannel(
                        "jpush_channel",
                        "极光推送",
                        NotificationManager.IMPORTANCE_HIGH
                    );
                    nm.createNotificationChannel(channel);
                }

                // 创建通知
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "jpush_channel")
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true);

                // 设置点击意图
                Intent intent = new Intent(context, com.zalvavia.mm.activity.ShowActivity.class);
                // Uses the same "push_data" key that navigateToPage sets, so both paths hand
                // ShowActivity the extras the same way.
                intent.putExtra("push_data", extras);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The request code is the current time cast to int, which keeps only the low 32
                // bits. Successive notifications therefore get separate PendingIntents, and
                // FLAG_UPDATE_CURRENT does not overwrite one shared intent's extras.
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    (int) System.currentTimeMillis(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                builder.setContentIntent(pendingIntent);

                // 显示通知
                nm.notify((int) System.currentTimeMillis(), builder.build());
                Log.d(TAG, "兜底通知显示成功");
            }
        } catch (Exception e) {
            Log.e(TAG, "显示兜底通知失败", e);
        }
    }

    /**
     * 用户点击通知时回调
     * 清除角标并跳转到目标页面
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        // 检查用户是否同意隐私协议，如果未同意则不处理通知点击
        if (!isPrivacyAgreed(context)) {
            return;
        }
        
        Log.e("JPushDebug", "👆 用户点击通知");

        // Clears first and navigates second, so the activity opens with the tray and badge already
        // empty.
        try {
            String title = notificationMessage.notificationTitle;
            String content = notificationMessage.notificationContent;
            String extras = notificationMessage.notificationExtras;

            Log.d(TAG, "用户点击通知 - 标题: " + title + ", 内容: " + content);
            Log.d(TAG, "附加数据: " + extras);

            // 清除应用角标
            clearAppBadge(context);

            // 页面跳转
            navigateToPage(context, extras);

        } catch (Exception e) {
            Log.e("JPushDebug", "处理通知点击异常", e);
        }
    }

    /**
     * 清除应用角标
     */
    private void clearAppBadge(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // cancelAll removes every notification this app has posted, not only the tapped
                // one, before the JPush badge count is reset to zero.
                notificationManager.cancelAll();
            }

            // 同时清除极光推送的角标
            JPushInterface.setBadgeNumber(context, 0);

            Log.d(TAG, "✅ 角标已清除");
        } catch (Exception e) {
            Log.e(TAG, "清除角标失败", e);
        }
    }

    /**
     * 用户点击多动作通知按钮回调
     */
    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        // Only logs the click and each extra in the intent; no navigation happens here.
        Log.e("JPushDebug", "🔘 用户点击了多动作通知按钮");

        try {
            // 打印点击携带的全部附加数据
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Log.d(TAG, "键值对 - " + key + ": " + bundle.get(key));
                }
            }
        } catch (Exception e) {
            Log.e("JPushDebug", "处理多动作点击异常", e);
        }
    }

    /**
     * 别名操作结果回调
     */
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        // 检查用户是否同意隐私协议，如果未同意则不处理别名操作结果
        if (!isPrivacyAgreed(context)) {
            Log.d(TAG, "用户未同意隐私协议，拒绝处理别名操作结果");
            return;
        }
        
        Log.e("JPushDebug", "🏷️ 别名操作结果");

        // The sequence is the number passed to the alias call and matches this result to its
        // request.
        int sequence = jPushMessage.getSequence();
        int errorCode = jPushMessage.getErrorCode();
        String alias = jPushMessage.getAlias();

        Log.d(TAG, "别名操作 - 序列号: " + sequence + ", 错误码: " + errorCode + ", 别名: " + alias);

        // Zero means success; any other code is only logged, with no retry.
        if (errorCode == 0) {
            Log.d(TAG, "✅ 别名设置成功: " + alias);
        } else {
            Log.e(TAG, "❌ 别名设置失败，错误码: " + errorCode);
        }
    }

    /**
     * 标签操作结果回调
     */
    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        // 检查用户是否同意隐私协议，如果未同意则不处理标签操作结果
        if (!isPrivacyAgreed(context)) {
            return;
        }
        
        Log.e("JPushDebug", "🏷️ 标签操作结果");

        // The sequence matches the one passed with the request: 1 for
        // VendorPushManager.setUserTags and 2 for clearUserTags. This is how the two results are
        // told apart.
        int sequence = jPushMessage.getSequence();
        int errorCode = jPushMessage.getErrorCode();

        Log.d(TAG, "标签操作 - 序列号: " + sequence + ", 错误码: " + errorCode);

        if (errorCode == 0) {
            Log.d(TAG, "✅ 标签操作成功");
        } else {
            Log.e(TAG, "❌ 标签操作失败，错误码: " + errorCode);
        }
    }

    /**
     * 检查标签操作结果回调
     */
    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.e("JPushDebug", "🏷️ 检查标签操作结果");

        int sequence = jPushMessage.getSequence();
        int errorCode = jPushMessage.getErrorCode();

        Log.d(TAG, "检查标签 - 序列号: " + sequence + ", 错误码: " + errorCode);
    }

    /**
     * 保存RegistrationID到本地
     */
    private void saveRegistrationId(Context context, String registrationId) {
        // Stored in "jpush_config", separate from the "userInfo" file that holds consent. Each
        // registration overwrites the previous ID and timestamp, and apply() writes
        // asynchronously.
        SharedPreferences prefs = context.getSharedPreferences("jpush_config", Context.MODE_PRIVATE);
        prefs.edit()
            .putString("registration_id", registrationId)
            .putLong("registration_time", System.currentTimeMillis())
            .apply();

        Log.d(TAG, "✅ RegistrationID已保存到本地: " + registrationId);
    }

    /**
     * 发送RegistrationID到服务器（目前仅在后台线程记录日志）
     */
    private void sendRegistrationIdToServer(String registrationId) {
        // A new thread is started on every call, so the SDK callback returns without waiting on
        // it.
        new Thread(() -> {
            try {
                Log.d(TAG, "✅ RegistrationID发送到服务器成功: " + registrationId);
            } catch (Exception e) {
                Log.e(TAG, "❌ RegistrationID发送到服务器失败", e);
            }
        }).start();
    }

    /**
     * 处理自定义消息（目前仅记录日志）
     */
    private void processCustomMessage(String message, String extras) {
        Log.d(TAG, "处理自定义消息: " + message);
    }

    /**
     * 页面跳转逻辑
     */
    private void navigateToPage(Context context, String extras) {
        // NEW_TASK is required because a receiver's context is not an Activity. CLEAR_TOP clears
        // any activities above an existing ShowActivity in its task instead of stacking another
        // instance.
        Intent intent = new Intent(context, com.zalvavia.mm.activity.ShowActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With null extras the activity opens with no push data at all.
        if (extras != null) {
            try {
                // 解析推送数据，传递给目标页面
                JSONObject jsonObject = new JSONObject(extras);
                // putExtra comes after parsing, so extras that are not valid JSON are not
                // forwarded. For example, "abc" throws in the constructor, and the intent then
                // carries neither push_data nor target_page.
                intent.putExtra("push_data", extras);

                // 根据推送内容决定跳转到哪个页面
                if (jsonObject.has("page")) {
                    // For extras {"page":"home"} the intent gets target_page "home"; without a
                    // "page" key only push_data is set.
                    String targetPage = jsonObject.getString("page");
                    intent.putExtra("target_page", targetPage);
                    Log.d(TAG, "跳转到页面: " + targetPage);
                }
            } catch (JSONException e) {
                Log.e(TAG, "解析推送数据失败", e);
            }
        }

        // Reached even when parsing failed, so a tap still opens ShowActivity. An exception here
        // propagates to the catch in onNotifyMessageOpened.
        context.startActivity(intent);
        Log.d(TAG, "✅ 已跳转到目标页面");
    }
}
