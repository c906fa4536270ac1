/*
 * Keeps one WebSocket connection for a course playback page. connect() opens the client; on open
 * it sends the authentication that matches the page type, starts a ping heartbeat and notifies
 * listeners. handleMessage turns known message types into EventBus events and passes every parsed
 * message to the MessageListener. Unexpected closes and creation failures schedule retries with
 * exponential back-off on a main-thread Handler. disconnect(), or a server "ack" with
 * is_complete=true, stops all retrying. The saved ids and flags are shared between socket
 * callbacks and main-thread tasks.
 */
package com.zalvavia.mm.websocket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvavia.mm.activity.CourseMessageInfoActivity;
import com.zalvavia.mm.activity.SeriesLessonsMessageInfoActivity;
import com.zalvavia.mm.bean.EventBusForwardMessageEvent;
import com.zalvavia.mm.bean.EventBusNewConnectEvent;
import com.zalvavia.mm.bean.EventBusReceiveMessageEvent;
import com.zalvavia.mm.bean.MessageSocketBean;
import com.zalvavia.mm.bean.ReceiveMessageBean;
import com.zalvavia.mm.bean.WebSocketSendMessageBean;
import com.zalvavia.mm.tool.Apitool;

import java.net.URI;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class CourseWebSocketDelegate {
    private static final String TAG = "CourseWebSocketDelegate";
    private WebSocketClient webSocketClient;
    /**
     * Set true in onOpen and false on close or error; isConnected() also checks the client itself,
     * because this flag alone can lag behind the socket.
     */
    private boolean isConnected = false;
    /**
     * Once gracefullyCloseAfterComplete sets this, connect() returns at once and no close leads to
     * a retry; nothing in this class clears it.
     */
    public boolean isCompletedAndDisconnected = false;
    public interface OnConnectionStateListener {
        void onStateChanged(boolean connected);
    }
    private OnConnectionStateListener connectionStateListener;
    public void setOnConnectionStateListener(OnConnectionStateListener listener) {
        this.connectionStateListener = listener;
    }
    public interface OnReconnectListener {
        /**
         * WebSocket 重连成功时回调
         */
        void onReconnectSuccess();
    }

    // 外部注册的重连监听器
    private OnReconnectListener reconnectListener;

    /**
     * 设置重连监听器
     */
    public void setOnReconnectListener(OnReconnectListener listener) {
        this.reconnectListener = listener;
    }
    /**
     * Set by disconnect() and cleared only in onOpen. Until then it blocks retries, and the next
     * connect() keeps the ids saved before disconnecting.
     */
    private boolean isManualDisconnect = false;
    private int userId;
    private String deviceId;
    private int courseId;
    private int columnCoursePlanId;
    private Context context; // 纯 ApplicationContext，用于 Toast 等无需 Activity 的操作
    private Context activityContext; // 外部传入的 Activity，用于判断页面类型并回调
    /**
     * Bound to the main looper, so heartbeats, retries and state callbacks run on the main thread
     * even when socket callbacks arrive on another thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context passed in is kept for the page-type checks in onOpen, while its application
     * context is used for the Toast.
     */
    public CourseWebSocketDelegate(Context context) {
        this.activityContext = context;
        this.context = context.getApplicationContext();
    }

    // 重连控制
    private static final long RECONNECT_BASE_DELAY_MS = 3000;
    /**
     * Attempt n waits 3000 × 2^(n−1) ms plus up to 999 ms of jitter. Attempt 1 waits 3000–3999 ms,
     * attempt 4 waits 24000–24999 ms, and attempt 10, the last, waits 1,536,000 ms plus jitter.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 10;
    private int reconnectAttempts = 0;
    private Runnable reconnectRunnable;

    // 心跳检测
    private static final long HEARTBEAT_INTERVAL = 60_000L;
    /**
     * Sends one ping and re-posts itself, so a ping goes out every 60 seconds until stopHeartbeat
     * removes it.
     */
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            sendPing();
            mainHandler.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };

    /**
     * Called from the socket's message callback, not through mainHandler. It gets every message
     * that parses to an object with a "type", after any EventBus event for that message.
     */
    public interface MessageListener {
        void onCourseMessageReceived(String type, JsonObject jsonObject);
    }

    private MessageListener messageListener;

    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    /**
     * Saves the ids, drops any client that is not open and starts an asynchronous connect, whose
     * outcome arrives through onOpen, onClose or onError. It returns early if the course is
     * complete, the client is already open, or no URL is configured.
     */
    public void connect(int userId, String deviceId, int courseId, int columnCoursePlanId) {
        if (isCompletedAndDisconnected) {
            Log.d(TAG, "之前已因 is_complete=true 断开，本次不再连接");
            return;
        }

        // 手动断开后再次连接时不覆盖已保存的参数
        if (!isManualDisconnect) {
            this.userId = userId;
            this.deviceId = deviceId;
            this.courseId = courseId;
            this.columnCoursePlanId = columnCoursePlanId;
        }

        if (webSocketClient != null) {
            if (webSocketClient.isOpen()) {
                Log.d(TAG, "已连接，跳过");
                return;
            }
            webSocketClient.close();
            webSocketClient = null;
        }

        String wsUrl = Apitool.getWebSocketUrlValue();
        if (TextUtils.isEmpty(wsUrl)) {
            Log.e(TAG, "WebSocket地址为空");
            return;
        }
        if (!wsUrl.startsWith("ws")) wsUrl = "ws://" + wsUrl;
        Log.e(TAG, "直连课程WebSocket: " + wsUrl);

        try {
            URI uri = URI.create(wsUrl);
            webSocketClient = new WebSocketClient(uri) {

                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Log.e(TAG, "课程WebSocket连接成功");
                    isConnected = true;
                    isManualDisconnect = false;
                    // Read before the reset below, so the reconnect listener fires only for an
                    // open that followed at least one scheduled retry.
                    boolean isReconnectSuccess = reconnectAttempts > 0;
                    reconnectAttempts = 0;

                    // 按页面类型发送对应的认证，并补发待发送的首次上报
                    if (activityContext instanceof CourseMessageInfoActivity) {
                        connectionStateListenerSafe(true);
                        sendAuth();
                        ((CourseMessageInfoActivity) activityContext).trySendPendingFirstReport();
                    }

                    if (activityContext instanceof SeriesLessonsMessageInfoActivity){
                        sendSeriesAuth();
                        ((SeriesLessonsMessageInfoActivity) activityContext).trySendPendingFirstReport();
                    }

                    startHeartbeat();
                    if (isReconnectSuccess) {
                        Log.d(TAG, "重连成功，通知外部进行首次上报");
                        if (reconnectListener != null) {
                            reconnectListener.onReconnectSuccess();
                        }
                    }
                }

                @Override
                public void onMessage(String message) {
                    Log.d(TAG, "收到消息: " + message);
                    handleMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.e(TAG, "WebSocket关闭: code=" + code + ", reason=" + reason + ", remote=" + remote);
                    isConnected = false;
                    stopHeartbeat();
                    // Only a close not caused by disconnect() or by completion leads to a retry;
                    // the state listener is told false in every case.
                    if (!isManualDisconnect && !isCompletedAndDisconnected) {
                        scheduleReconnect();
                    } else if (isCompletedAndDisconnected) {
                        Log.i(TAG, "课程已完成式关闭，不再重连");
                    }
                    connectionStateListenerSafe(false);
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, "WebSocket错误", ex);
                    isConnected = false;
                    // Exception 回调所在线程不一定是主线程，统一切到主线程操作 UI
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionStateListenerSafe(false);
                            try {
                                Toast.makeText(context, "网络信号差", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Log.w(TAG, "Toast 弹出失败（context 可能已失效）", e);
                            }
                        }
                    });
                }
            };
            webSocketClient.connect();
        } catch (Exception e) {
            Log.e(TAG, "创建WebSocket失败", e);
            if (!isManualDisconnect && !isCompletedAndDisconnected) {
                scheduleReconnect();
            }
        }
    }

    /**
     * Returns without retrying after disconnect(), after completion, or once ten attempts are
     * used. Otherwise it counts the attempt and posts a delayed task. That task re-checks the
     * flags and the live connection before calling connect() with the saved ids.
     */
    private void scheduleReconnect() {
        if (isManualDisconnect || isCompletedAndDisconnected) {
            Log.d(TAG, "手动断开或已完成，不重连");
            return;
        }
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            Log.e(TAG, "重连次数已达上限(" + MAX_RECONNECT_ATTEMPTS + ")，停止重连");
            return;
        }
        reconnectAttempts++;
        long delay = RECONNECT_BASE_DELAY_MS * (1 << (reconnectAttempts - 1));
        delay += new Random().nextInt(1000);
        Log.d(TAG, "第 " + reconnectAttempts + " 次重连，延迟 " + delay + "ms");
        reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isManualDisconnect && !isCompletedAndDisconnected && !isConnected()) {
                    Log.d(TAG, "执行重连...");
                    connect(userId, deviceId, courseId, columnCoursePlanId);
                } else {
                    Log.d(TAG, "重连取消（已连接/已手动断开/已完成）");
                }
            }
        };
        mainHandler.postDelayed(reconnectRunnable, delay);
    }

    /**
     * Removes a pending retry and resets the counter, so the next failure starts again from the 3
     * s delay.
     */
    private void cancelReconnect() {
        if (reconnectRunnable != null) {
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
        reconnectAttempts = 0;
    }

    /**
     * Sets the completion flag before closing, so the resulting onClose sees it and does not
     * retry; a second call returns at once.
     */
    private void gracefullyCloseAfterComplete() {
        if (isCompletedAndDisconnected) return;
        isCompletedAndDisconnected = true;
        stopHeartbeat();
        cancelReconnect();
        if (activityContext  instanceof CourseMessageInfoActivity) {
            ((CourseMessageInfoActivity) activityContext).stopProgressMonitoring();
        }
        if (webSocketClient != null && webSocketClient.isOpen()) {
            try {
                webSocketClient.close();
            } catch (Exception e) {
                Log.w(TAG, "关闭 WebSocket 异常", e);
            }
        }
    }

    /**
     * Sends the stored ids under their own keys with course_type 1 and play_type 2; skipped while
     * the client is not open.
     */
    private void sendAuth() {
        if (webSocketClient != null && webSocketClient.isOpen()) {
            try {
                JsonObject obj = new JsonObject();
                obj.addProperty("type", "play");
                obj.addProperty("user_id", userId);
                obj.addProperty("device_id", deviceId);
                obj.addProperty("course_id", courseId);
                obj.addProperty("column_course_plan_id", columnCoursePlanId);
                obj.addProperty("course_type", 1);
                obj.addProperty("play_type", 2);
                webSocketClient.send(obj.toString());
                Log.d(TAG, "发送认证: " + obj.toString());
            } catch (Exception e) {
                Log.e(TAG, "认证失败", e);
            }
        }
    }

    /**
     * Same shape as sendAuth, but the stored columnCoursePlanId goes out as course_id and courseId
     * as column_course_plan_id, with course_type 2.
     */
    private void sendSeriesAuth() {
        if (webSocketClient != null && webSocketClient.isOpen()) {
            try {
                JsonObject obj = new JsonObject();
                obj.addProperty("type", "play");
                obj.addProperty("user_id", userId);
                obj.addProperty("device_id", deviceId);
                obj.addProperty("course_id", columnCoursePlanId);
                obj.addProperty("column_course_plan_id", courseId);
                obj.addProperty("course_type", 2);
                obj.addProperty("play_type", 2);
                webSocketClient.send(obj.toString());
                Log.d(TAG, "发送认证: " + obj.toString());
            } catch (Exception e) {
                Log.e(TAG, "认证失败", e);
            }
        }
    }


    /**
     * Text that is not a JSON object, or has no "type", throws into the outer catch and reaches
     * neither EventBus nor the listener.
     */
    private void handleMessage(String message) {
        try {
            JsonObject obj = JsonParser.parseString(message).getAsJsonObject();
            String type = obj.get("type").getAsString();

            // An is_complete of true closes the connection for good; a missing is_complete is
            // ignored, and the ack still reaches the listener below.
            if ("ack".equals(type)) {
                try {
                    boolean isComplete = obj.get("is_complete").getAsBoolean();
                    if (isComplete) {
                        Log.d(TAG, "收到 is_complete=true，标记不再重连");
                        gracefullyCloseAfterComplete();
                    }
                }catch (Exception e){

                }
            }

            if ("onConnect".equals(type)) {
                sendAuth();
                sendSeriesAuth();
            }else if ("act".equals(type)){
                ReceiveMessageBean receiveMessageBean = new Gson().fromJson(message, ReceiveMessageBean.class);
                if (receiveMessageBean != null && receiveMessageBean.getData() != null){
                    Boolean allow_answering = receiveMessageBean.getData().getAllow_answering();
                    EventBus.getDefault().post(new EventBusReceiveMessageEvent(allow_answering));
                }
            }else if ("forwardService".equals(type)){
                MessageSocketBean messageSocketBean = new Gson().fromJson(message, MessageSocketBean.class);
                EventBus.getDefault().post(new EventBusForwardMessageEvent(messageSocketBean));
            }else if ("connected".equals(type)){
                EventBus.getDefault().post(new EventBusNewConnectEvent(true));
            }
            if (messageListener != null) {
                messageListener.onCourseMessageReceived(type, obj);
            }

        } catch (Exception e) {
            Log.e(TAG, "解析消息异常", e);
        }
    }

    /**
     * Sends {"type": type, "progress_times": n}. While the client is not open, nothing is queued
     * and only a warning is logged.
     */
    public void reportProgress(String type, int progressTimes) {
        if (webSocketClient != null && webSocketClient.isOpen()) {
            try {
                JsonObject obj = new JsonObject();
                obj.addProperty("type", type);
                obj.addProperty("progress_times", progressTimes);
                webSocketClient.send(obj.toString());
                Log.d(TAG, obj.toString());
            } catch (Exception e) {
                Log.e(TAG, "上报失败", e);
            }
        } else {
            Log.w(TAG, "WebSocket未连接，无法上报: " + type);
        }
    }

    /**
     * For course_type 1, the course id sent is column_course_plan_id and play_type is forced to 2;
     * otherwise both come from the arguments. For example, (5, 9, 3, 1) sends course_id 9 with
     * play_type 2. The user id is the one saved by connect().
     */
    public void sendFirstReport(int course_id, int column_course_plan_id ,int play_type,int course_type) {
        Log.d(TAG, "sendFirstReport 被调用, isConnected=" + isConnected + ", client=" + (webSocketClient != null ? "notNull, isOpen=" + webSocketClient.isOpen() : "NULL"));
        if (webSocketClient != null && webSocketClient.isOpen()) {
            WebSocketSendMessageBean bean = new WebSocketSendMessageBean();
                bean.setType("play");
                bean.setUser_id(userId);
                bean.setCourse_type(course_type);
                if (course_type == 1){
                    bean.setPlay_type(2);
                    bean.setCourse_id(column_course_plan_id);
                }else {
                    bean.setPlay_type(play_type);
                    bean.setCourse_id(course_id);
                }

            String json = new Gson().toJson(bean);
            webSocketClient.send(json);
            Log.d(TAG, "首次完整上报已发送: " + json);
        } else {
            Log.w(TAG, " WebSocket未连接，首次上报跳过");
        }
    }

    public void sendMessage(String message) {
        if (webSocketClient != null && webSocketClient.isOpen()) {
            webSocketClient.send(message);
        }
    }

    public boolean isConnected() {
        return isConnected && webSocketClient != null && webSocketClient.isOpen();
    }

    private void sendPing() {
        if (webSocketClient != null && webSocketClient.isOpen()) {
            try {
                JsonObject obj = new JsonObject();
                obj.addProperty("type", "ping");
                webSocketClient.send(obj.toString());
                Log.d(TAG, "发送心跳: " + obj.toString());
            } catch (Exception e) {
                Log.e(TAG, "发送心跳失败", e);
            }
        } else {
            Log.w(TAG, "WebSocket未连接，心跳发送跳过");
        }
    }

    /**
     * Removes any pending heartbeat first, so repeated opens never run two ping loops, then pings
     * at once.
     */
    private void startHeartbeat() {
        stopHeartbeat();
        sendPing();
        mainHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);
        Log.d(TAG, "心跳检测已启动，间隔" + (HEARTBEAT_INTERVAL / 1000) + "秒");
    }

    private void stopHeartbeat() {
        mainHandler.removeCallbacks(heartbeatRunnable);
        Log.d(TAG, "心跳检测已停止");
    }

    /**
     * Clears every queued main-thread task, including pending retries, pings and state posts, then
     * closes the client and drops the page references. The connection-state listener stays set,
     * and a later connect() reuses the saved ids.
     */
    public void disconnect() {
        Log.d(TAG, "手动断开WebSocket");
        isManualDisconnect = true;
        cancelReconnect();
        stopHeartbeat();
        // 移除所有待处理的 Runnable 和回调，防止 context 回收后 Runnable 仍持有外部引用
        mainHandler.removeCallbacksAndMessages(null);
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }
        isConnected = false;

        // 将外部引用置空，允许 GC 回收关联的 Activity
        messageListener = null;
        reconnectListener = null;
        activityContext = null;

        Log.d(TAG, "WebSocket已断开");
    }

    /**
     * 在主线程安全地调用 connectionStateListener，如果外部已置 null 则直接返回
     */
    private void connectionStateListenerSafe(boolean state) {
        // Checked again inside the task because the listener may be cleared between posting and
        // running.
        if (connectionStateListener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionStateListener != null) {
                    connectionStateListener.onStateChanged(state);
                }
            }
        });
    }
}
