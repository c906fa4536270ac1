/*
 * Makes an activity's status bar transparent, with content drawn beneath it, and sets whether its
 * icons are dark.
 */
package com.zalvavia.mm.tool;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * 沉浸式状态栏工具
 */
public class ImmersiveStatusBarUtil {

    /**
     * 沉浸模式
     */
    public enum Mode {
        /**
         * 普通沉浸：内容延伸到透明状态栏下面，状态栏保持显示
         */
        NORMAL
    }

    /**
     * 设置沉浸式状态栏
     *
     * @param activity      页面
     * @param mode          沉浸模式
     * @param darkStatusBar true 为深色状态栏文字（浅色状态栏外观），false 为浅色文字
     */
    public static void setImmersiveStatusBar(Activity activity, Mode mode, boolean darkStatusBar) {
        Window window = activity.getWindow();
        if (mode == Mode.NORMAL) {
            // With decor fitting off, the layout extends under the status bar, so each screen must
            // handle the top inset itself.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());
        // The icon appearance is applied for any mode, and is skipped only when no insets
        // controller comes back.
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(darkStatusBar);
        }
    }
}
