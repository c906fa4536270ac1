/*
 * Boots the hotfix SDK before the main application code runs. attachBaseContext configures
 * SophixManager with the installed version name, and onCreate queries for a new patch unless the
 * patch_version_control preferences record that this version was already patched. The nested
 * RealApplicationStub names MyApplication as the real application through @SophixEntry. Both
 * version lookups fall back to "1.0.0" when package info cannot be read.
 */
package com.zalvavia.mm.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.taobao.sophix.SophixApplication;
import com.taobao.sophix.SophixEntry;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;

public class SophixStubApplication extends SophixApplication {

    private final String TAG = "SophixStubApplication";
    private boolean shouldCheckPatch = true;



    @Override
    protected void attachBaseContext(Context base) {
        // Setup runs here, after super, so the SDK is configured before onCreate queries for
        // patches.
        super.attachBaseContext(base);
        // 初始化SophixManager
        initSophixMinimal(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 按版本控制决定是否查询并加载补丁
        checkPatchVersionControl();
    }

    private void initSophixMinimal(Context base) {
        // 获取应用版本号，失败时使用默认值
        String appVersion = "1.0.0";
        try {
            android.content.pm.PackageInfo packageInfo = base.getPackageManager().getPackageInfo(
                    base.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, "获取版本号失败", e);
        }

        // setContext gets this stub rather than base; the load listener is empty, so patch load
        // results are not acted on here.
        SophixManager.getInstance()
                .setContext(this)  // 注意：这里使用当前Application
                .setAppVersion(appVersion)  // 版本号

                .setEnableDebug(false)  // 生产环境关闭debug
                .setEnableFullLog()
                // 补丁加载状态监听
                .setPatchLoadStatusStub(new PatchLoadStatusListener() {
                    @Override
                    public void onLoad(int mode, int code, String info, int handlePatchVersion) {
                        // 空实现
                    }
                })
                .initialize();
    }

    /**
     * 检查是否应该检查补丁更新，需要时查询并加载新补丁
     */
    private void checkPatchVersionControl() {
        // 获取当前应用版本
        String currentVersion = "1.0.0";
        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "获取版本号失败", e);
        }

        // 检查当前版本是否已经应用过补丁
        if (!shouldCheckForPatch(currentVersion)) {
            Log.i(TAG, "当前版本已应用最新补丁，跳过补丁检查");
            return;
        }

        // 继续检查和加载补丁

        SophixManager.getInstance().queryAndLoadNewPatch();
    }

    /**
     * 根据补丁版本控制逻辑判断是否应该检查补丁
     * 当前版本与记录的最后补丁版本不同时才检查
     */
    private boolean shouldCheckForPatch(String currentAppVersion) {
        try {
            // 从本地存储中获取上次应用补丁的应用版本
            SharedPreferences preferences = getSharedPreferences("patch_version_control", MODE_PRIVATE);
            // Key written by markPatchAppliedForCurrentVersion. With stored "2.1.0" and current
            // "2.1.0" the comparison below gives false and the query is skipped; current "2.2.0"
            // gives true. A null versionName throws in the comparison and the catch returns true.
            String lastPatchedAppVersion = preferences.getString("last_patched_version", "");

            // 如果当前版本就是上次应用补丁时的版本，则不需要再检查
            boolean shouldCheck = !currentAppVersion.equals(lastPatchedAppVersion);

            Log.d(TAG, "版本检查 - 当前版本: " + currentAppVersion +
                    ", 最后补丁版本: " + lastPatchedAppVersion +
                    ", 版本是否变化: " + shouldCheck);

            return shouldCheck;
        } catch (Exception e) {
            Log.e(TAG, "检查补丁版本控制失败", e);
            // 出错时默认检查补丁
            return true;
        }
    }

    /**
     * 记录当前应用版本已经应用过补丁
     */
    private void markPatchAppliedForCurrentVersion(String appVersion) {
        try {
            SharedPreferences preferences = getSharedPreferences("patch_version_control", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Stores the version under the key shouldCheckForPatch compares against, plus a
            // millisecond timestamp; apply writes asynchronously.
            editor.putString("last_patched_version", appVersion);
            editor.putLong("last_patch_time", System.currentTimeMillis());
            editor.apply();

            Log.i(TAG, "✅ 版本 " + appVersion + " 已标记为已应用补丁");
        } catch (Exception e) {
            Log.e(TAG, "标记补丁应用版本失败", e);
        }
    }

    /**
     * The annotation's argument, MyApplication, links this stub to the class holding the main
     * startup code; the class body carries nothing.
     */
    @SophixEntry(MyApplication.class)
    static class RealApplicationStub {
        // 这个静态内部类告诉Sophix真实的Application类
    }



}
