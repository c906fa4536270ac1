/*
 * A process-wide key-value store held in two static concurrent maps, one for values and one for
 * insertion times. put stamps each key with the current time. get first removes every entry older
 * than ten minutes and then reads the value, so expiry happens only when get is called. clearAll
 * and clearByPattern remove keys from both maps together.
 */
package com.zalvavia.mm.leak;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 临时数据持有者（带自动清理）
 */
public class TemporaryDataHolder {

    private static final Map<String, Object> temporaryData = new ConcurrentHashMap<>();
    private static final Map<String, Long> dataTimestamps = new ConcurrentHashMap<>();
    /**
     * 10*60*1000 = 600000 ms.
     */
    private static final long MAX_TTL = 10 * 60 * 1000; // 10分钟

    public static void put(String key, Object data) {
        temporaryData.put(key, data);
        dataTimestamps.put(key, System.currentTimeMillis());
    }

    public static <T> T get(String key) {
        cleanupExpiredData();
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller
        // assigns the result. A missing or expired key returns null.
        return (T) temporaryData.get(key);
    }

    public static void clearAll() {
        temporaryData.clear();
        dataTimestamps.clear();
        Log.d("TemporaryData", "所有临时数据已清理");
    }

    public static void clearByPattern(String pattern) {
        Iterator<Map.Entry<String, Object>> it = temporaryData.entrySet().iterator();
        int count = 0;
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            // This is a substring match: "user" matches both "user_1" and "olduser", and an empty
            // pattern matches every key.
            if (entry.getKey().contains(pattern)) {
                it.remove();
                dataTimestamps.remove(entry.getKey());
                count++;
            }
        }
        Log.d("TemporaryData", "清理了 " + count + " 个匹配 '" + pattern + "' 的数据");
    }

    private static void cleanupExpiredData() {
        long currentTime = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = dataTimestamps.entrySet().iterator();
        int cleaned = 0;

        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            // The test is strictly greater than, so an entry exactly 600000 ms old is kept until a
            // later get.
            if (currentTime - entry.getValue() > MAX_TTL) {
                temporaryData.remove(entry.getKey());
                it.remove();
                cleaned++;
            }
        }

        if (cleaned > 0) {
            Log.d("TemporaryData", "自动清理了 " + cleaned + " 个过期数据");
        }
    }
}
