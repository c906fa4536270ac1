// Stand-in for the Sophix hot-fix SDK (com.aliyun.ams:alicloud-android-hotfix), which no registry
// serves: the entry Application that hands over to the application class named by @SophixEntry.
package com.taobao.sophix;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Method;

/**
 * The manifest names the subclass. In attachBaseContext it creates the application class named by
 * {@link SophixEntry} on one of the subclass's nested classes and attaches it to the same base
 * context; in onCreate it runs that application's onCreate.
 */
public abstract class SophixApplication extends Application {

    // 真正的 Application（@SophixEntry 指定的类）
    private Application realApplication;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        for (Class<?> nested : getClass().getDeclaredClasses()) {
            SophixEntry entry = nested.getAnnotation(SophixEntry.class);
            if (entry == null) {
                continue;
            }
            try {
                realApplication = (Application) entry.value().getDeclaredConstructor().newInstance();
                // ContextWrapper.attachBaseContext is protected, so it is called through reflection;
                // the call still reaches the real application's own override.
                Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                attach.setAccessible(true);
                attach.invoke(realApplication, base);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot start " + entry.value().getName(), e);
            }
            return;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (realApplication != null) {
            realApplication.onCreate();
        }
    }
}
