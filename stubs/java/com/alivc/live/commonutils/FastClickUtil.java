// Stand-in for FastClickUtil of Aliyun's live-push demo module (commonutils), whose source is not
// in the tree and which no registry serves: a click guard.
package com.alivc.live.commonutils;

import android.os.SystemClock;

public class FastClickUtil {

    // 两次点击的最小间隔（毫秒）
    private static final long MIN_INTERVAL_MS = 500;
    private static long lastAcceptedTime = -1;

    /**
     * Returns true when called again within MIN_INTERVAL_MS of the last accepted call, so the
     * caller drops the click; otherwise records this call and returns false.
     */
    public static synchronized boolean isProcessing() {
        long now = SystemClock.elapsedRealtime();
        if (lastAcceptedTime >= 0 && now - lastAcceptedTime < MIN_INTERVAL_MS) {
            return true;
        }
        lastAcceptedTime = now;
        return false;
    }
}
