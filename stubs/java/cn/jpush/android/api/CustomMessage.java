// Stand-in for the JPush client SDK (cn.jiguang.sdk:jpush), which no registry serves: a custom
// (pass-through) message as JPushMessageReceiver hands it to onMessage.
package cn.jpush.android.api;

/**
 * Only message and extra are filled; the SDK's class also carries the message id, title and
 * content type.
 */
public class CustomMessage {
    public String message;
    public String extra;
}
