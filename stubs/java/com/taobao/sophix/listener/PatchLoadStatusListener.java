// Stand-in for the Sophix hot-fix SDK (com.aliyun.ams:alicloud-android-hotfix), which no registry
// serves: the patch-load status callback.
package com.taobao.sophix.listener;

public interface PatchLoadStatusListener {
    void onLoad(int mode, int code, String info, int handlePatchVersion);
}
