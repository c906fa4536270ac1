// Stand-in for the Sophix hot-fix SDK (com.aliyun.ams:alicloud-android-hotfix), which no registry
// serves: the set-up calls the app makes. There is no patch service here, so a patch query finds
// no patch and says so through the listener.
package com.taobao.sophix;

import android.app.Application;
import android.os.Process;
import android.util.Log;

import com.taobao.sophix.listener.PatchLoadStatusListener;

public class SophixManager {

    private static final String TAG = "Sophix";
    // 正常请求模式
    private static final int MODE_NORMAL = 0;
    // 服务端没有可用的新补丁
    private static final int CODE_REQ_NOUPDATE = 6;

    private static final SophixManager INSTANCE = new SophixManager();

    private Application application;
    private String appVersion;
    private boolean enableDebug;
    private PatchLoadStatusListener patchLoadStatusListener;

    public static SophixManager getInstance() {
        return INSTANCE;
    }

    public SophixManager setContext(Application application) {
        this.application = application;
        return this;
    }

    public SophixManager setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public SophixManager setEnableDebug(boolean enableDebug) {
        this.enableDebug = enableDebug;
        return this;
    }

    /**
     * Full logging is not switched on here; the call only returns the manager.
     */
    public SophixManager setEnableFullLog() {
        return this;
    }

    public SophixManager setPatchLoadStatusStub(PatchLoadStatusListener listener) {
        this.patchLoadStatusListener = listener;
        return this;
    }

    /**
     * This only logs; the real SDK starts its patch handling at this call.
     */
    public void initialize() {
        if (enableDebug) {
            Log.d(TAG, "initialize: " + application + ", app version " + appVersion);
        }
    }

    /**
     * 没有补丁服务：查询结果总是“没有新补丁”，通过监听回调告知。
     */
    public void queryAndLoadNewPatch() {
        if (patchLoadStatusListener != null) {
            patchLoadStatusListener.onLoad(MODE_NORMAL, CODE_REQ_NOUPDATE,
                    "no patch: there is no patch service", 0);
        }
    }

    public void killProcessSafely() {
        Process.killProcess(Process.myPid());
    }
}
