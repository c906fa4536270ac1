/*
 * A thin WebSocketClient for a live-room chat connection: construction only stores the server URI,
 * and each connection callback writes a log line and does nothing else.
 */
package com.zalvavia.mm.websocket;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 直播间群聊 WebSocket 客户端。调用方（LiveBroadcastInfoActivity）用匿名子类处理消息，
 * 并在各回调里先调用这里的实现，这里只记录日志。
 */
public class SocketClient extends WebSocketClient {
    private static final String TAG = "SocketClient";

    public SocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.d(TAG, "群聊WebSocket连接成功");
    }

    @Override
    public void onMessage(String message) {
        // The whole text frame is logged, so a long message makes a long log line.
        Log.d(TAG, "收到消息: " + message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "群聊WebSocket关闭: code=" + code + ", reason=" + reason + ", remote=" + remote);
    }

    @Override
    public void onError(Exception ex) {
        // The exception goes to Log.e, so its stack trace is logged too.
        Log.e(TAG, "群聊WebSocket错误", ex);
    }
}
