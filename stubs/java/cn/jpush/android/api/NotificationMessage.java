// Stand-in for the JPush client SDK (cn.jiguang.sdk:jpush), which no registry serves: a
// notification message as JPushMessageReceiver hands it to onNotifyMessageArrived/Opened.
package cn.jpush.android.api;

/**
 * The SDK's class has many more fields, such as the message and notification ids; only these three
 * are filled here.
 */
public class NotificationMessage {
    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;
}
