// Stand-in for ResoureUtils of Aliyun's Queen beauty-menu module (com.aliyun.maliang.android:queen
// demo), which no registry serves: hands out the resources of the running application.
package com.aliyunsdk.queen.menu.utils;

import android.app.Application;
import android.content.res.Resources;

public class ResoureUtils {

    /**
     * The running application comes from ActivityThread.currentApplication(), which is hidden from
     * the SDK and so is called through reflection.
     */
    public static Resources getResources() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return application.getResources();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No current application", e);
        }
    }
}
