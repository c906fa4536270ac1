// Stand-in for the JPush client SDK (cn.jiguang.sdk:jpush), which no registry serves: the static
// calls the app makes. There is no push server here: pushes reach the app as broadcasts with the
// actions and extras below, which JPushMessageReceiver turns into its callbacks. Alias and tag
// calls keep what they were given and report back by such a broadcast.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

    // 广播 action（JPushMessageReceiver 按这些 action 分发回调）
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_CLICK_ACTION = "cn.jpush.android.intent.NOTIFICATION_CLICK_ACTION";
    public static final String ACTION_ALIAS_RESULT = "cn.jpush.android.intent.ALIAS_RESULT";
    public static final String ACTION_TAG_RESULT = "cn.jpush.android.intent.TAG_RESULT";
    public static final String ACTION_CHECK_TAG_RESULT = "cn.jpush.android.intent.CHECK_TAG_RESULT";

    // 广播 extra
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_SEQUENCE = "cn.jpush.android.SEQUENCE";
    public static final String EXTRA_ERROR_CODE = "cn.jpush.android.ERROR_CODE";
    public static final String EXTRA_ALIAS = "cn.jpush.android.ALIAS";

    // JPushMessageReceiver 收到注册广播后把 RegistrationID 存在这里
    public static final String PREFS_NAME = "cn.jpush.android.stub";

    private static boolean debugMode;
    private static boolean pushStopped;
    private static String channel;
    private static String alias;
    private static final Set<String> tags = new HashSet<>();
    private static int badgeNumber;

    /**
     * 没有推送服务器可连接，这里无事可做。
     */
    public static void init(Context context) {
    }

    /**
     * Only kept, and nothing here reads it, whereas the SDK turns on its own log output.
     */
    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setChannel(Context context, String channelName) {
        channel = channelName;
    }

    public static void stopPush(Context context) {
        pushStopped = true;
    }

    public static void resumePush(Context context) {
        pushStopped = false;
    }

    public static boolean isPushStopped(Context context) {
        return pushStopped;
    }

    /**
     * 没有推送服务器分配 ID：在收到注册广播之前返回空字符串。
     */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(EXTRA_REGISTRATION_ID, "");
    }

    public static void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias;
        // Reports success at once with error code 0, whereas the SDK answers after a round trip to
        // its server and can report an error code.
        sendResult(context, ACTION_ALIAS_RESULT, sequence, alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        alias = null;
        sendResult(context, ACTION_ALIAS_RESULT, sequence, null);
    }

    public static void setTags(Context context, int sequence, Set<String> newTags) {
        tags.clear();
        tags.addAll(newTags);
        // The result carries no tags, unlike the SDK's, since JPushMessage here has no tag fields.
        sendResult(context, ACTION_TAG_RESULT, sequence, null);
    }

    public static void cleanTags(Context context, int sequence) {
        tags.clear();
        sendResult(context, ACTION_TAG_RESULT, sequence, null);
    }

    /**
     * Only stored, whereas the SDK also shows the number on launchers that support badges.
     */
    public static void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }

    /**
     * 只清除 JPush 自己显示的通知；这里 JPush 不显示通知，所以没有要清除的。
     */
    public static void clearAllNotifications(Context context) {
    }

    // 把操作结果以广播发给本应用的 JPushMessageReceiver
    private static void sendResult(Context context, String action, int sequence, String resultAlias) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_SEQUENCE, sequence);
        intent.putExtra(EXTRA_ERROR_CODE, 0);
        intent.putExtra(EXTRA_ALIAS, resultAlias);
        context.sendBroadcast(intent);
    }
}
