/*
 * Hands out one device id through a lazily created singleton: the first call stores an id in
 * shared preferences, and every later call returns the stored one.
 */
package com.zalvavia.mm.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备唯一标识管理
 * The id is kept in prefs "userInfo" under "deviceId", so it stays the same across launches. The
 * first time it is the ANDROID_ID, or a random UUID when the system has none.
 */
public class DeviceIdManager {
    private static volatile DeviceIdManager instance;
    private final Context context;

    private DeviceIdManager(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static DeviceIdManager getInstance(Context context) {
        // Double-checked locking on the volatile field creates the instance once, even when
        // threads race.
        if (instance == null) {
            synchronized (DeviceIdManager.class) {
                if (instance == null) {
                    instance = new DeviceIdManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 获取设备唯一标识（优先读缓存）
     */
    public synchronized String getUniqueDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("deviceId", "");
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
        }
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next call in this process finds the id; because the method is synchronized, two
        // first calls cannot store different ids.
        prefs.edit().putString("deviceId", deviceId).apply();
        return deviceId;
    }
}
