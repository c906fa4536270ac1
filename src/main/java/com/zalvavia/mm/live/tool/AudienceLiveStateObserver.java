/*
 * Holds state listeners that addListener fills without nulls or duplicates, and that
 * notifyLiveState calls in the order they were added.
 */
package com.zalvavia.mm.live.tool;

import java.util.ArrayList;
import java.util.List;

/**
 * 观众端直播状态回调：0 主播结束直播，1 直播流断开。
 */
public class AudienceLiveStateObserver {

    public interface OnLiveStateListener {
        void onLiveStateChanged(int state);
    }

    private final List<OnLiveStateListener> mListeners = new ArrayList<>();

    public void addListener(OnLiveStateListener listener) {
        // 重复添加同一个监听器只保留一个
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * 通知所有监听器直播状态变化。
     */
    public void notifyLiveState(int state) {
        // Iterating a copy lets a listener call addListener during the callback without a
        // ConcurrentModificationException.
        for (OnLiveStateListener listener : new ArrayList<>(mListeners)) {
            listener.onLiveStateChanged(state);
        }
    }
}
