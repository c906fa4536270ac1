/*
 * Offers two independent ways to name the distribution channel. The first reads the CHANNEL
 * manifest meta-data and falls back to "unknown". The second returns a fixed channel, which
 * getChannelName maps to a Chinese display name. The channel keys here differ from ChannelUtils,
 * which uses "tencent" and "360" where this class uses "yingyongbao" and "sanliuling".
 */
package com.zalvavia.mm.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ChannelUtil {
    private static final String TAG = "ChannelUtil";

    // 方法1：从 AndroidManifest.xml 的 meta-data 读取
    public static String getChannelFromManifest(Context context) {
        String channel = "unknown";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // metaData is null when the manifest declares none. A missing or non-string CHANNEL
            // entry makes getString return null, which keeps "unknown".
            if (appInfo.metaData != null) {
                String result = appInfo.metaData.getString("CHANNEL");
                if (result != null) {
                    channel = result;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取渠道信息失败: " + e.getMessage());
        }
        return channel;
    }

    // 方法2：返回构建时确定的渠道
    public static String getChannelFromBuildConfig() {
        return "yingyongbao";
    }

    // 方法3：根据渠道标识返回显示名称
    public static String getChannelName(Context context) {
        // The context is unused. The channel always comes from the constant above, so this always
        // returns the 应用宝 name.
        String channel = getChannelFromBuildConfig();

        // 可以根据不同的渠道返回不同的显示名称
        switch (channel) {
            case "official":
                return "官方渠道";
            case "yingyongbao":
                return "应用宝";
            case "huawei":
                return "华为应用市场";
            case "xiaomi":
                return "小米应用商店";
            case "oppo":
                return "OPPO应用商店";
            case "vivo":
                return "VIVO应用商店";
            case "baidu":
                return "百度手机助手";
            case "sanliuling":
                return "360手机助手";
            case "dev":
                return "开发版";
            case "test":
                return "测试版";
            default:
                return "未知渠道";
        }
    }
}
