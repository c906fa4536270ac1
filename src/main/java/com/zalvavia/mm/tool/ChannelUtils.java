/*
 * Resolves the app's distribution channel once and caches it in a static field. It tries, in
 * order, a CHANNEL field on the generated BuildConfig class, the CHANNEL manifest meta-data, a
 * META-INF/channel entry name inside the installed APK, and finally a guess from the package name
 * and the device maker. The display-name and official-store checks all go through getChannel, so
 * they share the cache. clearCache forces the next call to resolve again.
 */
package com.zalvavia.mm.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtils {

    private static final String TAG = "ChannelUtils";
    private static final String CHANNEL_KEY = "CHANNEL";
    private static final String DEFAULT_CHANNEL = "official"; // 默认官方渠道

    // 缓存渠道信息，避免重复读取
    private static String channelCache = null;

    /**
     * 获取当前渠道
     * @param context 上下文
     * @return 渠道标识
     */
    public static String getChannel(Context context) {
        if (!TextUtils.isEmpty(channelCache)) {
            return channelCache;
        }

        // 1. 尝试从BuildConfig获取（编译时注入）
        channelCache = getChannelFromBuildConfig();
        if (!TextUtils.isEmpty(channelCache)) {
            return channelCache;
        }

        // 2. 尝试从meta-data获取
        channelCache = getChannelFromMetaData(context);
        if (!TextUtils.isEmpty(channelCache)) {
            return channelCache;
        }

        // 3. 尝试从APK中的META-INF/channel条目获取
        channelCache = getChannelFromApk(context);
        if (!TextUtils.isEmpty(channelCache)) {
            return channelCache;
        }

        // 4. 使用备用方案
        channelCache = getChannelFromBackup(context);
        if (!TextUtils.isEmpty(channelCache)) {
            return channelCache;
        }

        // 默认返回官方渠道
        return DEFAULT_CHANNEL;
    }

    /**
     * 从BuildConfig获取渠道
     */
    private static String getChannelFromBuildConfig() {
        try {
            // 动态加载BuildConfig类
            Class<?> buildConfigClass = Class.forName("com.zalvavia.mm.BuildConfig");
            Field field = buildConfigClass.getField(CHANNEL_KEY);
            String channel = (String) field.get(null);
            if (!TextUtils.isEmpty(channel)) {
                Log.e(TAG, "从BuildConfig获取渠道: " + channel);
                return channel;
            }
        } catch (Exception e) {
            Log.w(TAG, "从BuildConfig获取渠道失败", e);
        }
        return null;
    }

    /**
     * 从AndroidManifest meta-data获取渠道
     */
    private static String getChannelFromMetaData(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (appInfo.metaData != null) {
                String channel = appInfo.metaData.getString(CHANNEL_KEY);
                if (!TextUtils.isEmpty(channel)) {
                    Log.d(TAG, "从meta-data获取渠道: " + channel);
                    return channel;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "从meta-data获取渠道失败", e);
        }
        return null;
    }

    /**
     * 从APK中以META-INF/channel开头的条目名获取渠道
     */
    private static String getChannelFromApk(Context context) {
        try {
            // sourceDir is the path of the installed base APK, which can be opened as a zip
            // archive.
            String sourceDir = context.getApplicationInfo().sourceDir;
            ZipFile zipFile = null;
            String channel = null;

            try {
                zipFile = new ZipFile(sourceDir);
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    // Takes the rest of the first matching entry name as the channel; for example,
                    // "META-INF/channelhuawei" yields "huawei". An entry named exactly
                    // "META-INF/channel" yields an empty string, which getChannel treats as no
                    // result.
                    if (entryName.startsWith("META-INF/channel")) {
                        channel = entryName.substring("META-INF/channel".length());
                        Log.d(TAG, "从APK获取渠道: " + channel);
                        break;
                    }
                }
            } finally {
                // The finally block closes the archive after a break, after a normal end and after
                // an exception alike.
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        Log.e(TAG, "关闭ZipFile失败", e);
                    }
                }
            }

            return channel;
        } catch (IOException e) {
            Log.w(TAG, "从APK获取渠道失败", e);
        }
        return null;
    }

    /**
     * 备用方案：根据包名或其他特征判断渠道
     */
    private static String getChannelFromBackup(Context context) {
        String packageName = context.getPackageName();

        // 根据包名判断
        if (packageName.contains("google")) {
            return "googleplay";
        } else if (packageName.contains("huawei")) {
            return "huawei";
        } else if (packageName.contains("xiaomi")) {
            return "xiaomi";
        }

        // 根据设备厂商判断
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.contains("huawei")) {
            return "huawei";
        } else if (manufacturer.contains("xiaomi")) {
            return "xiaomi";
        } else if (manufacturer.contains("oppo")) {
            return "oppo";
        } else if (manufacturer.contains("vivo")) {
            return "vivo";
        }

        return "official"; // 默认官方渠道
    }

    /**
     * 获取渠道显示名称
     */
    public static String getChannelDisplayName(Context context) {
        String channel = getChannel(context);
        return getChannelDisplayName(channel);
    }

    /**
     * 根据渠道标识获取显示名称
     */
    public static String getChannelDisplayName(String channel) {
        // Unknown keys fall through to the default, so "abc" becomes "abc渠道".
        if (TextUtils.isEmpty(channel)) {
            return "未知渠道";
        }

        switch (channel) {
            case "official":
                return "官方渠道";
            case "googleplay":
                return "Google Play";
            case "huawei":
                return "华为应用市场";
            case "xiaomi":
                return "小米应用商店";
            case "oppo":
                return "OPPO软件商店";
            case "vivo":
                return "vivo应用商店";
            case "360":
                return "360手机助手";
            case "baidu":
                return "百度手机助手";
            case "wandoujia":
                return "豌豆荚";
            case "tencent":
                return "应用宝";
            default:
                return channel + "渠道";
        }
    }

    /**
     * 判断是否为官方渠道
     */
    public static boolean isOfficialChannel(Context context) {
        // These two checks are exact complements. Any resolved channel other than "official",
        // including one guessed by getChannelFromBackup, counts as an app store.
        return DEFAULT_CHANNEL.equals(getChannel(context));
    }

    /**
     * 判断是否为应用商店渠道
     */
    public static boolean isAppStoreChannel(Context context) {
        return !DEFAULT_CHANNEL.equals(getChannel(context));
    }

    /**
     * 清除缓存
     */
    public static void clearCache() {
        // Makes the next getChannel call run the whole lookup chain again.
        channelCache = null;
    }
}
