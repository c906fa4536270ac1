/*
 * Rescales display metrics so the screen width is always 360 dp: it records the original densities
 * once, derives new ones from the width in pixels, and writes them to both the application's and
 * the activity's metrics.
 */
package com.zalvavia.mm.tool;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

/**
 * 屏幕适配：按设计稿宽度 360dp 修改 density
 */
public class DensityUtil {
    private static final float DESIGN_WIDTH_DP = 360f;

    /**
     * The application's own density and scaledDensity, read on the first call before they are
     * changed, so the user's font scale keeps its ratio.
     */
    private static float sNoncompatDensity;
    private static float sNoncompatScaledDensity;

    public static void setDensity(Application application, Activity activity) {
        DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();
        if (sNoncompatDensity == 0) {
            sNoncompatDensity = appDisplayMetrics.density;
            sNoncompatScaledDensity = appDisplayMetrics.scaledDensity;
        }

        // Example: 1080 pixels wide gives density 3.0 and densityDpi 480; with a stored density of
        // 2.75 and scaledDensity of 3.025, the font ratio 1.1 gives scaledDensity 3.3.
        float targetDensity = appDisplayMetrics.widthPixels / DESIGN_WIDTH_DP;
        float targetScaledDensity = targetDensity * (sNoncompatScaledDensity / sNoncompatDensity);
        int targetDensityDpi = (int) (160 * targetDensity);

        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScaledDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;

        // The activity's resources hold their own metrics, so they must be changed as well; views
        // inflated before this call keep their old sizes.
        DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.scaledDensity = targetScaledDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;
    }
}
