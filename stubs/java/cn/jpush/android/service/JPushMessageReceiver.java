// Stand-in for the JPush client SDK (cn.jiguang.sdk:jpush), which no registry serves: a
// BroadcastReceiver that turns the broadcasts named in JPushInterface (ACTION_* with EXTRA_*) into
// the callbacks the app overrides. The app's subclass must be declared in the manifest with those
// actions in its intent filter.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

/**
 * Only the actions named in JPushInterface reach a callback; the SDK's receiver has more
 * callbacks, such as onCommandResult and onNotificationSettingsCheck.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case JPushInterface.ACTION_REGISTRATION_ID: {
                String registrationId = intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID);
                // Here the receiver itself keeps the ID, written with commit so that a
                // getRegistrationID call made right after sees it; in the SDK, the ID is the one
                // its server assigned.
                context.getSharedPreferences(JPushInterface.PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putString(JPushInterface.EXTRA_REGISTRATION_ID, registrationId)
                        .commit();
                onRegister(context, registrationId);
                break;
            }
            case JPushInterface.ACTION_CONNECTION_CHANGE:
                onConnected(context, intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false));
                break;
            case JPushInterface.ACTION_MESSAGE_RECEIVED: {
                // 推送已停止时不再投递消息
                if (JPushInterface.isPushStopped(context)) {
                    return;
                }
                CustomMessage message = new CustomMessage();
                message.message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
                message.extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
                onMessage(context, message);
                break;
            }
            case JPushInterface.ACTION_NOTIFICATION_RECEIVED:
                if (JPushInterface.isPushStopped(context)) {
                    return;
                }
                onNotifyMessageArrived(context, notificationOf(intent));
                break;
            case JPushInterface.ACTION_NOTIFICATION_OPENED:
                onNotifyMessageOpened(context, notificationOf(intent));
                break;
            case JPushInterface.ACTION_NOTIFICATION_CLICK_ACTION:
                onMultiActionClicked(context, intent);
                break;
            case JPushInterface.ACTION_ALIAS_RESULT:
                onAliasOperatorResult(context, resultOf(intent));
                break;
            case JPushInterface.ACTION_TAG_RESULT:
                onTagOperatorResult(context, resultOf(intent));
                break;
            case JPushInterface.ACTION_CHECK_TAG_RESULT:
                onCheckTagOperatorResult(context, resultOf(intent));
                break;
            default:
                break;
        }
    }

    private static NotificationMessage notificationOf(Intent intent) {
        NotificationMessage message = new NotificationMessage();
        message.notificationTitle = intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE);
        message.notificationContent = intent.getStringExtra(JPushInterface.EXTRA_ALERT);
        message.notificationExtras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
        return message;
    }

    private static JPushMessage resultOf(Intent intent) {
        return new JPushMessage(intent.getIntExtra(JPushInterface.EXTRA_SEQUENCE, 0),
                intent.getIntExtra(JPushInterface.EXTRA_ERROR_CODE, 0),
                intent.getStringExtra(JPushInterface.EXTRA_ALIAS));
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onMultiActionClicked(Context context, Intent intent) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
