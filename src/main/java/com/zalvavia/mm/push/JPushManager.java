package com.zalvavia.mm.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import java.util.Set;

/**
 * 极光推送管理类
 */
public class JPushManager {
    private static final String TAG = "JPushManager";

    /**
     * 设置用户别名
     * @param context 上下文
     * @param userId 用户ID
     */
    public static void setAlias(Context context, String userId) {
        if (TextUtils.isEmpty(userId)) {
            Log.w(TAG, "用户ID为空，跳过设置别名");
            return;
        }

        try {
            JPushInterface.setAlias(context, 1, userId);
            Log.d(TAG, "✅ 设置用户别名: " + userId);
        } catch (Exception e) {
            Log.e(TAG, "❌ 设置别名异常", e);
        }
    }

    /**
     * 清除用户别名
     * @param context 上下文
     */
    public static void clearAlias(Context context) {
        try {
            JPushInterface.deleteAlias(context, 1);
            Log.d(TAG, "✅ 清除用户别名");
        } catch (Exception e) {
            Log.e(TAG, "❌ 清除别名异常", e);
        }
    }

    /**
     * 设置用户标签
     * @param context 上下文
     * @param tags 标签集合
     */
    public static void setTags(Context context, Set<String> tags) {
        if (tags == null || tags.isEmpty()) {
            Log.w(TAG, "标签为空，跳过设置");
            return;
        }

        try {
            JPushInterface.setTags(context, 2, tags);
            Log.d(TAG, "✅ 设置用户标签: " + tags);
        } catch (Exception e) {
            Log.e(TAG, "❌ 设置标签异常", e);
        }
    }

    /**
     * 获取当前RegistrationID
     * @param context 上下文
     * @return RegistrationID
     */
    public static String getRegistrationId(Context context) {
        try {
            String rid = JPushInterface.getRegistrationID(context);
            Log.d(TAG, "当前RegistrationID: " + rid);
            return rid;
        } catch (Exception e) {
            Log.e(TAG, "获取RegistrationID异常", e);
            return "";
        }
    }

    /**
     * 停止推送服务
     * @param context 上下文
     */
    public static void stopPush(Context context) {
        try {
            JPushInterface.stopPush(context);
            Log.d(TAG, "⏸️ 停止推送");
        } catch (Exception e) {
            Log.e(TAG, "停止推送异常", e);
        }
    }

    /**
     * 恢复推送服务
     * @param context 上下文
     */
    public static void resumePush(Context context) {
        try {
            JPushInterface.resumePush(context);
            Log.d(TAG, "▶️ 恢复推送");
        } catch (Exception e) {
            Log.e(TAG, "恢复推送异常", e);
        }
    }

    /**
     * 检查推送状态并输出日志
     * @param context 上下文
     */
    public static void checkPushStatus(Context context) {
        try {
            boolean isStopService = JPushInterface.isPushStopped(context);
            String rid = JPushInterface.getRegistrationID(context);

            Log.d(TAG, "=== 推送服务状态报告 ===");
            Log.d(TAG, "推送服务: " + (isStopService ? "⏸️ 已停止" : "▶️ 运行中"));
            Log.d(TAG, "RegistrationID: " + (TextUtils.isEmpty(rid) ? "❌ 空" : rid));
            Log.d(TAG, "=== 状态报告结束 ===");

        } catch (Exception e) {
            Log.e(TAG, "检查推送状态异常", e);
        }
    }
}
