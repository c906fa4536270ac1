/*
 * Turns push SDK and session events into two listener notifications: the anchor left, with a
 * reason code, or the live stream started. Callers register listeners with addCallback, then
 * forward SDK events to the on* methods. Each dispatch walks the shared list in registration
 * order.
 */
package com.zalvavia.mm.live.tool;

import com.alivc.live.annotations.AlivcLivePushKickedOutType;
import com.alivc.live.pusher.AlivcLivePushError;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播状态回调
 */
public class LiveStateObserver {

    public interface LiveStateCallback {
        /**
         * 主播离开
         */
        void onAnchorLeave(int reason);

        /**
         * 直播开始
         */
        default void onLiveStarted() {}
    }

    /**
     * Reason codes passed to onAnchorLeave.
     */
    public static final int REASON_ANCHOR_INITIATED = 0;
    public static final int REASON_ERROR = 1;
    public static final int REASON_NETWORK = 2;
    public static final int REASON_KICKED_OUT = 3;
    public static final int REASON_UNKNOWN = -1;

    private final List<LiveStateCallback> mCallbacks = new ArrayList<>();

    public void addCallback(LiveStateCallback callback) {
        // Null and already-registered callbacks are ignored, so each listener is notified at most
        // once per event.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(LiveStateCallback callback) {
        mCallbacks.remove(callback);
    }

    public void clearCallbacks() {
        mCallbacks.clear();
    }

    private void dispatchAnchorLeave(int reason) {
        // Listeners must not add or remove callbacks from inside a notification, because the
        // for-each over the ArrayList throws ConcurrentModificationException.
        for (LiveStateCallback callback : mCallbacks) {
            callback.onAnchorLeave(reason);
        }
    }

    private void dispatchLiveStarted() {
        for (LiveStateCallback callback : mCallbacks) {
            callback.onLiveStarted();
        }
    }

    // 4: session ended, 2: session started
    public void onSessionStatusChanged(int status) {
        // Any other status, such as 3, dispatches nothing.
        if (status == 4) {
            dispatchAnchorLeave(REASON_ANCHOR_INITIATED);
        } else if (status == 2) {
            dispatchLiveStarted();
        }
    }

    /**
     * Both this and session status 2 lead to the same onLiveStarted notification.
     */
    public void onPushStarted() {
        dispatchLiveStarted();
    }

    /**
     * The error object is not passed on, so listeners see REASON_ERROR for both system and SDK
     * errors.
     */
    public void onSystemError(AlivcLivePushError error) {
        dispatchAnchorLeave(REASON_ERROR);
    }

    public void onSDKError(AlivcLivePushError error) {
        dispatchAnchorLeave(REASON_ERROR);
    }

    /**
     * A lost connection and a failed reconnect both report REASON_NETWORK.
     */
    public void onConnectionLost() {
        dispatchAnchorLeave(REASON_NETWORK);
    }

    public void onReconnectFail() {
        dispatchAnchorLeave(REASON_NETWORK);
    }

    /**
     * The kick-out type is not forwarded.
     */
    public void onKickedOut(AlivcLivePushKickedOutType type) {
        dispatchAnchorLeave(REASON_KICKED_OUT);
    }
}
