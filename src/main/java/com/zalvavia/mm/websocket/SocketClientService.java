/*
 * Keeps one chat WebSocket running as a foreground service. The ids come from connectChat or from
 * the userInfo preferences in notifyParamsReady; connect creates a fresh client, whose onOpen
 * sends login and starts a 60-second ping on the main-thread handler. handleMessage dispatches
 * frames by type to events and keeps per-service unread counts. When the current client closes,
 * scheduleReconnect retries with doubling delays up to ten times. Before an old client is closed,
 * the field is set to null, so its close callback is ignored.
 */
package com.zalvavia.mm.websocket;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvavia.mm.R;
import com.zalvavia.mm.app.MyApplication;
import com.zalvavia.mm.bean.EventBusCustomerServiceListEvent;
import com.zalvavia.mm.bean.EventBusForwardMessageEvent;
import com.zalvavia.mm.bean.MessageSocketBean;
import com.zalvavia.mm.bean.RefreshMessageListEvent;
import com.zalvavia.mm.bean.SocketCustomerServiceListBean;
import com.zalvavia.mm.bean.WebSocketSendAgainMessageBean;
import com.zalvavia.mm.tool.Apitool;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 客服聊天 WebSocket 服务（地址 Apitool.getChatSocketIp()，即 ws://chatIp:8382）。
 * ShowActivity 登录后启动并绑定它；ChatActivity 绑定后 connectChat 并通过 sendChatMessage 发消息；
 * 课程页绑定后 notifyParamsReady 让它保持连接。
 * 收到的 forwardService 消息发 EventBusForwardMessageEvent，connected 消息列表发
 * EventBusCustomerServiceListEvent；客服发来的消息按客服ID累计未读数。
 */
public class SocketClientService extends Service {
    private static final String TAG = "SocketClientService";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Replaced on every connect and null while an old client closes, so readers take it once into
     * a local, as sendJson does.
     */
    public WebSocketClient client;
    private final SocketClientBinder mBinder = new SocketClientBinder();
    /**
     * The reconnect, heartbeat and unread-count work all runs on this main-looper handler, so
     * onDestroy cancels everything with one call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Called directly from the socket callbacks in connect, not through mainHandler.
     */
    private OnConnectionStateListener connectionStateListener;

    // 聊天连接参数
    private int userId;
    private String deviceId;
    /**
     * 0 means no service has been chosen yet; notifyParamsReady then falls back to the saved
     * chat_service_id.
     */
    private int serviceId;

    // 新连接标志：当前连接是否已发送过登记（login）消息，resetNewConnectFlag 后下次 notifyParamsReady 重新登记
    private boolean isNewConnect = false;

    // 每个客服的未读数
    private final Map<Integer, Integer> unreadCounts = new HashMap<>();

    // 重连控制
    private static final long RECONNECT_BASE_DELAY_MS = 3000;
    /**
     * With the 3-second base, the tenth retry waits 3000 × 2^9 = 1,536,000 ms, about 25.6 minutes;
     * after that no retry is scheduled until reconnectWs.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 10;
    private int reconnectAttempts = 0;
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the retry if another path has already opened a connection in the meantime.
            if (!isConnected()) {
                Log.d(TAG, "执行重连...");
                connect(true);
            }
        }
    };

    // 心跳检测
    private static final long HEARTBEAT_INTERVAL = 60_000L;
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // A ping is tried even when the client is not open, and sendJson then just returns
            // false; the loop stops only when onClose or onDestroy removes it.
            sendJson(pingMessage());
            mainHandler.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };

    public interface OnConnectionStateListener {
        void onConnected();

        void onDisconnected();
    }

    public class SocketClientBinder extends Binder {
        public SocketClientService getService() {
            return SocketClientService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ChatActivity 在 Android O 以上用 startForegroundService 启动，必须转为前台服务
        Notification notification = new NotificationCompat.Builder(this, MyApplication.getDefaultNotificationChannelId())
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle("消息服务")
                .setContentText("正在接收客服消息")
                .setOngoing(true)
                .setSilent(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // 已登录时直接用保存的参数连接
        notifyParamsReady();
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a restart with a null intent takes the same path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "服务销毁，关闭聊天WebSocket");
        mainHandler.removeCallbacksAndMessages(null);
        // 先置空，关闭回调不再重连
        if (client != null) {
            WebSocketClient oldClient = client;
            client = null;
            oldClient.close();
        }
        connectionStateListener = null;
    }

    public void setOnConnectionStateListener(OnConnectionStateListener listener) {
        this.connectionStateListener = listener;
    }

    /**
     * 连接（或在已连接时重新登记）当前聊天的用户和客服。
     */
    public void connectChat(int userId, String deviceId, int serviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        // On an open socket, only login is re-sent with the new ids; otherwise connect(false)
        // opens one, and its onOpen sends login.
        if (isConnected()) {
            sendLogin();
        } else {
            connect(false);
        }
    }

    /**
     * 用户参数已保存到 userInfo：未连接则连接，已连接但未登记则重新登记。
     * 没有 connectChat 过的客服ID时，用 ChatActivity 保存的 chat_service_id。
     */
    public void notifyParamsReady() {
        SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        int savedUserId = sp.getInt("ID", 0);
        String savedDeviceId = sp.getString("deviceId", "");
        // Example: a logged-out user with ID 0, or an empty deviceId, stops here with no
        // connection and no retry scheduled.
        if (savedUserId <= 0 || TextUtils.isEmpty(savedDeviceId)) {
            Log.w(TAG, "参数未就绪，userId=" + savedUserId + ", deviceId=" + savedDeviceId);
            return;
        }
        userId = savedUserId;
        deviceId = savedDeviceId;
        if (serviceId <= 0) {
            serviceId = sp.getInt("chat_service_id", 0);
        }
        if (!isConnected()) {
            connect(false);
        } else if (!isNewConnect) {
            sendLogin();
        }
    }

    public void resetNewConnectFlag() {
        isNewConnect = false;
    }

    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    /**
     * 已连接并且已有聊天的用户和客服。
     */
    public boolean isChatConnected() {
        // Example: an open socket with userId 7 but serviceId 0 gives false.
        return isConnected() && userId > 0 && serviceId > 0;
    }

    /**
     * 关闭当前连接并立即重新连接。
     */
    public void reconnectWs() {
        Log.d(TAG, "重新连接聊天WebSocket");
        mainHandler.removeCallbacks(reconnectRunnable);
        // Resetting the count gives a manual reconnect ten retries again.
        reconnectAttempts = 0;
        connect(true);
    }

    public void sendChatMessage(WebSocketSendAgainMessageBean messageBean) {
        String json = new Gson().toJson(messageBean);
        // If the socket is not open, the message is dropped rather than queued, and only a warning
        // is logged.
        if (sendJson(json)) {
            Log.d(TAG, "聊天消息已发送: " + json);
        } else {
            Log.w(TAG, "聊天WebSocket未连接，消息未发送: " + json);
        }
    }

    /**
     * 消息已读后清除该客服的未读数。
     */
    public void clearUnreadForService(int serviceId) {
        // Removing a service that has no count changes nothing, but the list refresh event is
        // still sent.
        unreadCounts.remove(serviceId);
        RefreshMessageListEvent.send();
    }

    /**
     * force 为 false 时，已连接或正在连接就不再新建连接。
     */
    private void connect(boolean force) {
        // Without a user id, nothing is created and no retry is scheduled; a later connectChat or
        // notifyParamsReady must supply one.
        if (userId <= 0) {
            Log.w(TAG, "没有用户ID，不连接");
            return;
        }
        // Example: with force false, a client that is open or still handshaking is kept, and one
        // that is closing or closed is replaced.
        if (!force && client != null && !client.isClosing() && !client.isClosed()) {
            Log.d(TAG, "已连接或正在连接，跳过");
            return;
        }
        // 旧连接关闭后换新的客户端，旧客户端的关闭回调不再触发重连
        if (client != null) {
            WebSocketClient oldClient = client;
            client = null;
            oldClient.close();
        }
        // Cleared before the new client exists, so a login counts only for the connection it was
        // sent on.
        isNewConnect = false;

        String wsUrl = Apitool.getChatSocketIp();
        Log.d(TAG, "连接聊天WebSocket: " + wsUrl);
        try {
            // Each client is an anonymous subclass whose onClose compares itself with the client
            // field to tell whether it is still the current connection.
            client = new WebSocketClient(URI.create(wsUrl)) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Log.d(TAG, "聊天WebSocket连接成功");
                    reconnectAttempts = 0;
                    // Login goes out on every open, reconnects included, with the ids held at that
                    // moment.
                    sendLogin();
                    // The heartbeat is handled only on the main thread; removing it first keeps
                    // one ping loop when a socket reopens.
                    mainHandler.post(() -> {
                        mainHandler.removeCallbacks(heartbeatRunnable);
                        mainHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);
                    });
                    if (connectionStateListener != null) {
                        connectionStateListener.onConnected();
                    }
                }

                @Override
                public void onMessage(String message) {
                    Log.d(TAG, "收到消息: " + message);
                    handleMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.d(TAG, "聊天WebSocket关闭: code=" + code + ", reason=" + reason + ", remote=" + remote);
                    // 已被替换或服务已销毁的客户端不再处理
                    if (client != this) {
                        return;
                    }
                    isNewConnect = false;
                    mainHandler.removeCallbacks(heartbeatRunnable);
                    if (connectionStateListener != null) {
                        connectionStateListener.onDisconnected();
                    }
                    // Every close of the current client, whether the server or the network ends
                    // it, schedules a retry; only onDestroy and connect avoid this, by nulling
                    // client first.
                    scheduleReconnect();
                }

                @Override
                public void onError(Exception ex) {
                    // Errors are only logged; retries come from onClose or from the catch in
                    // connect.
                    Log.e(TAG, "聊天WebSocket错误", ex);
                }
            };
            client.connect();
        } catch (Exception e) {
            Log.e(TAG, "创建聊天WebSocket失败", e);
            // URI.create throws for a malformed address, and that schedules a retry just as a
            // closed connection would.
            scheduleReconnect();
        }
    }

    private void scheduleReconnect() {
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            Log.e(TAG, "重连次数已达上限(" + MAX_RECONNECT_ATTEMPTS + ")，停止重连");
            return;
        }
        reconnectAttempts++;
        // Attempts 1, 2 and 3 wait 3000, 6000 and 12000 ms; the shift stays small because attempts
        // never exceed 10.
        long delay = RECONNECT_BASE_DELAY_MS * (1 << (reconnectAttempts - 1));
        Log.d(TAG, "第 " + reconnectAttempts + " 次重连，延迟 " + delay + "ms");
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.postDelayed(reconnectRunnable, delay);
    }

    /**
     * 登记当前用户和客服：{"type":"login","user_id":..,"device_id":"..","service_id":..}
     */
    private void sendLogin() {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", "login");
        obj.addProperty("user_id", userId);
        obj.addProperty("device_id", deviceId);
        obj.addProperty("service_id", serviceId);
        if (sendJson(obj.toString())) {
            // Set only when the frame was really sent, so after a failed login notifyParamsReady
            // tries again.
            isNewConnect = true;
            Log.d(TAG, "发送登记: " + obj);
        }
    }

    private String pingMessage() {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", "ping");
        return obj.toString();
    }

    private boolean sendJson(String json) {
        // Read once into a local, so a concurrent replacement of client cannot split the open
        // check and the send across two objects.
        WebSocketClient current = client;
        if (current == null || !current.isOpen()) {
            return false;
        }
        try {
            current.send(json);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "发送失败", e);
            return false;
        }
    }

    private void handleMessage(String message) {
        try {
            JsonObject obj = JsonParser.parseString(message).getAsJsonObject();
            // A frame with no type field throws here and is only logged, as is any JSON that is
            // not an object.
            String type = obj.get("type").getAsString();

            if ("onConnect".equals(type)) {
                // The server's onConnect notice makes the service send login again on the same
                // socket.
                sendLogin();
            } else if ("forwardService".equals(type)) {
                MessageSocketBean messageSocketBean = new Gson().fromJson(message, MessageSocketBean.class);
                MessageSocketBean.Data data = messageSocketBean.getData();
                // 客服发来的消息计入该客服的未读数
                if (data != null && data.getService_id() != null
                        && (data.getSource() == null || data.getSource() != 0)) {
                    // Example: source 0 is skipped, while source 1 or a missing source adds one to
                    // that service_id's count.
                    addUnread(data.getService_id());
                }
                // The event is posted for every forwardService frame, whether it was counted or
                // not.
                EventBus.getDefault().post(new EventBusForwardMessageEvent(messageSocketBean));
            } else if ("connected".equals(type)) {
                SocketCustomerServiceListBean listBean = new Gson().fromJson(message, SocketCustomerServiceListBean.class);
                EventBusCustomerServiceListEvent.send(listBean);
            }
        } catch (Exception e) {
            Log.e(TAG, "解析消息异常", e);
        }
    }

    private void addUnread(int serviceId) {
        // Counting runs on the main thread rather than the socket's thread: the first message for
        // service 3 stores 1, the next 2, and each one sends a list refresh event.
        mainHandler.post(() -> {
            Integer count = unreadCounts.get(serviceId);
            unreadCounts.put(serviceId, count == null ? 1 : count + 1);
            RefreshMessageListEvent.send();
        });
    }
}
