/*
 * Logs a line for the create, start, stop and destroy events of whichever Lifecycle this observer
 * is added to. The @OnLifecycleEvent annotations route each event to its method, and no state is
 * kept.
 */
package com.zalvavia.mm.tool;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class AppLifecycleObserver implements LifecycleObserver {
    private static final String TAG = "AppStatus";

    // App 进程创建（仅调用一次）
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onAppCreated() {
        Log.d(TAG, "App 进程创建（可能未显示界面） ");
    }

    // App 进入前台
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForeground() {
        Log.d(TAG, "App 进入前台");
    }

    // App 进入后台
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackground() {
        Log.d(TAG, "App 进入后台");
    }

    // App 即将被销毁（进程终止前）
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onAppDestroy() {
        Log.d(TAG, "App 进程即将被杀死");
    }
}
