/*
 * Picks a JPush channel name from the device manufacturer and reads or changes push state through
 * JPushInterface, behind a process-wide singleton. getInstance creates the instance on its first
 * call and keeps only the application context; later calls return the same object and ignore their
 * argument. initVendorChannels maps the manufacturer to a vendor key with getDeviceVendor, then
 * passes the matching name to JPushInterface.setChannel, falling back to "jpush". Tag changes send
 * fixed sequence numbers that return in the receiver's tag result callback.
 */
package com.zalvavia.mm.push;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import java.util.Set;

public class VendorPushManager {
    private static final String TAG = "VendorPushManager";

    /**
     * Created lazily in getInstance and static, so it lives as long as the process.
     */
    private static VendorPushManager instance;
    private Context context;

    public static VendorPushManager getInstance(Context context) {
        if (instance == null) {
            instance = new VendorPushManager(context);
        }
        return instance;
    }

    private VendorPushManager(Context context) {
        // Keeping the application context instead of the caller's lets the static instance outlive
        // an Activity without retaining it.
        this.context = context.getApplicationContext();
    }

    /**
     * 初始化厂商推送通道
     */
    public void initVendorChannels() {
        Log.d(TAG, "开始初始化厂商推送通道");

        // 根据设备厂商配置推送通道
        String vendor = getDeviceVendor();
        // getDeviceVendor returns "other" for unrecognised makers, and that value reaches the
        // default branch.
        switch (vendor) {
            case "huawei":
                initHuaweiChannel();
                break;
            case "xiaomi":
                initXiaomiChannel();
                break;
            case "oppo":
                initOppoChannel();
                break;
            case "vivo":
                initVivoChannel();
                break;
            case "meizu":
                initMeizuChannel();
                break;
            case "honor":
                initHonorChannel();
                break;
            default:
                initDefaultChannel();
                break;
        }

        Log.d(TAG, "厂商推送通道初始化完成");
    }

    /**
     * 初始化华为推送通道
     */
    private void initHuaweiChannel() {
        try {
            // 设置华为推送通道
            JPushInterface.setChannel(context, "huawei");
            Log.d(TAG, "✅ 华为推送通道已配置");

            // Huawei is the only vendor with a second setup step after setChannel.
            initHuaweiPushSDK();
        } catch (Exception e) {
            Log.e(TAG, "❌ 华为推送配置失败", e);
        }
    }

    /**
     * 初始化华为推送SDK（目前仅记录日志）
     */
    private void initHuaweiPushSDK() {
        try {
            Log.d(TAG, "华为推送SDK初始化");
        } catch (Exception e) {
            Log.e(TAG, "华为推送SDK初始化失败", e);
        }
    }

    /**
     * 初始化小米推送通道
     */
    private void initXiaomiChannel() {
        try {
            JPushInterface.setChannel(context, "xiaomi");
            Log.d(TAG, "✅ 小米推送通道已配置");
        } catch (Exception e) {
            Log.e(TAG, "❌ 小米推送配置失败", e);
        }
    }

    /**
     * 初始化OPPO推送通道
     */
    private void initOppoChannel() {
        try {
            JPushInterface.setChannel(context, "oppo");
            Log.d(TAG, "✅ OPPO推送通道已配置");
        } catch (Exception e) {
            Log.e(TAG, "❌ OPPO推送配置失败", e);
        }
    }

    /**
     * 初始化vivo推送通道
     */
    private void initVivoChannel() {
        try {
            JPushInterface.setChannel(context, "vivo");
            Log.d(TAG, "✅ vivo推送通道已配置");
        } catch (Exception e) {
            Log.e(TAG, "❌ vivo推送配置失败", e);
        }
    }

    /**
     * 初始化魅族推送通道
     */
    private void initMeizuChannel() {
        try {
            JPushInterface.setChannel(context, "meizu");
            Log.d(TAG, "✅ 魅族推送通道已配置");
        } catch (Exception e) {
            Log.e(TAG, "❌ 魅族推送配置失败", e);
        }
    }

    /**
     * 初始化荣耀推送通道
     */
    private void initHonorChannel() {
        try {
            JPushInterface.setChannel(context, "honor");
            Log.d(TAG, "✅ 荣耀推送通道已配置");
        } catch (Exception e) {
            Log.e(TAG, "❌ 荣耀推送配置失败", e);
        }
    }

    /**
     * 初始化默认推送通道
     */
    private void initDefaultChannel() {
        try {
            JPushInterface.setChannel(context, "jpush");
            Log.d(TAG, "✅ 使用极光默认推送通道");
        } catch (Exception e) {
            Log.e(TAG, "❌ 默认推送配置失败", e);
        }
    }

    /**
     * 获取设备厂商
     */
    public String getDeviceVendor() {
        // Matching is by substring on the lowercased name, so "Xiaomi" and "Redmi" both map to
        // "xiaomi" and "samsung" falls through to "other". Huawei is tested before Honor, so a
        // name containing both maps to "huawei".
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        Log.d(TAG, "设备厂商: " + manufacturer);

        if (manufacturer.contains("huawei")) {
            return "huawei";
        } else if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
            return "xiaomi";
        } else if (manufacturer.contains("oppo")) {
            return "oppo";
        } else if (manufacturer.contains("vivo")) {
            return "vivo";
        } else if (manufacturer.contains("meizu")) {
            return "meizu";
        } else if (manufacturer.contains("honor")) {
            return "honor";
        } else {
            return "other";
        }
    }

    /**
     * 检查厂商推送服务可用性
     */
    public void checkVendorPushAvailability() {
        Log.d(TAG, "=== 厂商推送服务检查 ===");
        Log.d(TAG, "当前设备厂商: " + getDeviceVendor());

        // 检查极光推送状态
        try {
            String registrationId = JPushInterface.getRegistrationID(context);
            // Both values are only read and logged; a null ID is logged with a placeholder.
            boolean isStopped = JPushInterface.isPushStopped(context);

            Log.d(TAG, "RegistrationID: " + (registrationId != null ? registrationId : "空"));
            Log.d(TAG, "推送服务: " + (isStopped ? "已停止" : "运行中"));

        } catch (Exception e) {
            Log.e(TAG, "检查推送状态失败", e);
        }

        Log.d(TAG, "=== 检查完成 ===");
    }

    /**
     * 设置用户标签
     */
    public void setUserTags(Set<String> tags) {
        try {
            // A null or empty set is skipped entirely and does not clear existing tags;
            // clearUserTags does that.
            if (tags != null && !tags.isEmpty()) {
                // Sequence 1 identifies this request in onTagOperatorResult. The success log only
                // means the request was handed to the SDK; the real outcome arrives later in that
                // callback.
                JPushInterface.setTags(context, 1, tags);
                Log.d(TAG, "✅ 用户标签设置成功: " + tags);
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ 用户标签设置失败", e);
        }
    }

    /**
     * 清除用户标签
     */
    public void clearUserTags() {
        try {
            // Sequence 2 tells the clear result apart from setUserTags' 1 in the tag result
            // callback.
            JPushInterface.cleanTags(context, 2);
            Log.d(TAG, "✅ 用户标签已清除");
        } catch (Exception e) {
            Log.e(TAG, "❌ 清除用户标签失败", e);
        }
    }
}
