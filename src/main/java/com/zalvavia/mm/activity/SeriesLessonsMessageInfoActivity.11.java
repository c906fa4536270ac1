package com.zalvavia.mm.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.annotation.NonNull;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.websocket.SocketClientService;

public class SeriesLessonsMessageInfoActivity extends BaseActivity {

    private static final String TAG = "SeriesLessonsMessageInfoActivity";

    // 视频相关
    private VideoView vvVideo;
    private boolean isFullscreen = false;
    private int currentPosition = 0;

    // UI组件
    private RelativeLayout rlVideoControls;
    private TextView tvSpeed;
    private ImageButton ibPlayPause;


    private LinearLayout llAnswer;
    private LinearLayout llAllShow;

    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private SeekBar sbProgress;
    private ImageView ivFullscreenCustom;


    private int playStatus;
    private int playType;

    /**
     * The index and currentPlaybackSpeed are saved and restored together, so they must describe
     * the same speed.
     */
    private int currentSpeedIndex = 1;

    // 倍速菜单相关
    private View vSpeedMenuOverlay;
    private LinearLayout llSpeedMenu;
    private RelativeLayout rlSpeedMenuContainer;
    private boolean isSpeedButtonVisible = false;
    // 当前播放速度
    private float currentPlaybackSpeed = 1.0f;

    // 屏幕方向状态
    private boolean isLandscape = false;

    private SocketClientService.SocketClientBinder binder;
    /**
     * This also names the per-course progress preferences as "video_progress_" + courseId.
     */
    private int courseId; // 当前课程ID

    /**
     * 保存在全屏模式下的状态信息
     */
    private static class FullscreenState {
        boolean isFullscreen;
        boolean isLandscape;
        int currentPosition;
        int playStatus;
        int playType;
        boolean isVideoPlaying;
        boolean isControlsVisible;
        int currentSpeedIndex;
        float currentPlaybackSpeed;

        FullscreenState(boolean isFullscreen, boolean isLandscape, int currentPosition,
                       int playStatus, int playType, boolean isVideoPlaying,
                       boolean isControlsVisible, int currentSpeedIndex, float currentPlaybackSpeed) {
            this.isFullscreen = isFullscreen;
            this.isLandscape = isLandscape;
            this.currentPosition = currentPosition;
            this.playStatus = playStatus;
            this.playType = playType;
            this.isVideoPlaying = isVideoPlaying;
            this.isControlsVisible = isControlsVisible;
            this.currentSpeedIndex = currentSpeedIndex;
            this.currentPlaybackSpeed = currentPlaybackSpeed;
        }
    }


    // 横屏时显示控制条
    private void showVideoControlsInLandscape() {
        if (rlVideoControls == null) {
            Log.e(TAG, "showVideoControlsInLandscape: rlVideoControls 为 null");
            return;
        }

        runOnUiThread(() -> {
            try {
                Log.d(TAG, "=== 开始显示横屏控制条 ===");

                // 第一步：强制显示控制条容器
                rlVideoControls.setVisibility(View.VISIBLE);
                Log.d(TAG, "控制条可见性设置为: VISIBLE");

                // 第二步：将控制条提到最前面
                rlVideoControls.bringToFront();
                Log.d(TAG, "控制条已提到最前面");

                // 第三步：检查屏幕尺寸和布局
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Log.d(TAG, "屏幕尺寸: " + metrics.widthPixels + "x" + metrics.heightPixels);

                // 第四步：检查父容器布局参数
                if (rlVideoControls.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layoutParams =
                            (FrameLayout.LayoutParams) rlVideoControls.getLayoutParams();

                    // 确保控制条在底部且完全可见
                    layoutParams.gravity = Gravity.BOTTOM;
                    layoutParams.bottomMargin = dpToPx(8);
                    layoutParams.leftMargin = dpToPx(8);
                    layoutParams.rightMargin = dpToPx(8);

                    rlVideoControls.setLayoutParams(layoutParams);
                    Log.d(TAG, "控制条布局参数已设置: 边距=" + layoutParams.bottomMargin);
                }

                // 第五步：强制刷新控制条
                rlVideoControls.invalidate();
                rlVideoControls.requestLayout();
                Log.d(TAG, "控制条已强制重绘");

                // 第六步：确保所有子控件都可见
                if (ibPlayPause != null) {
                    ibPlayPause.setVisibility(View.VISIBLE);
                    Log.d(TAG, "播放按钮可见");
                }
                if (tvCurrentTime != null) {
                    tvCurrentTime.setVisibility(View.VISIBLE);
                    Log.d(TAG, "当前时间可见");
                }
                if (tvTotalTime != null) {
                    tvTotalTime.setVisibility(View.VISIBLE);
                    Log.d(TAG, "总时间可见");
                }
                if (sbProgress != null) {
                    sbProgress.setVisibility(View.VISIBLE);
                    Log.d(TAG, "进度条可见，宽度: " + sbProgress.getWidth());
                }
                if (tvSpeed != null) {
                    tvSpeed.setVisibility(View.VISIBLE);
                    // The speed flag becomes true only when the speed view exists.
                    isSpeedButtonVisible = true;
                    Log.d(TAG, "倍速按钮可见");
                }
                if (ivFullscreenCustom != null) {
                    ivFullscreenCustom.setVisibility(View.VISIBLE);
                    Log.d(TAG, "全屏按钮可见");
                }

                // 重置控制条自动隐藏计时器
                resetControlsTimeout();

                Log.d(TAG, "=== 横屏控制条显示完成 ===");

            } catch (Exception e) {
                Log.e(TAG, "横屏显示控制条失败", e);
            }
        });
    }

    /**
     * 横屏时隐藏非视频UI元素
     */
    private void hideNonVideoElements() {
        runOnUiThread(() -> {
            Log.d(TAG, "=== 开始隐藏非视频UI元素 ===");

            // 隐藏答题区域
            if (llAnswer != null) {
                llAnswer.setVisibility(View.GONE);
                Log.d(TAG, "答题区域已隐藏");
            }

            // 隐藏全部显示区域
            if (llAllShow != null) {
                llAllShow.setVisibility(View.GONE);
                Log.d(TAG, "全部显示区域已隐藏");
            }

            // 控制条需要保持可见
            if (rlVideoControls != null) {
                rlVideoControls.setVisibility(View.VISIBLE);
                Log.d(TAG, "控制条保持可见");
            }

            Log.d(TAG, "=== 非视频UI元素隐藏完成 ===");
        });
    }

    /**
     * 显示系统UI，恢复正常显示
     */
    private void showSystemUI() {
        // 检查Activity状态，避免WindowManager泄漏
        if (isFinishing() || isDestroyed()) {
            return;
        }

        Log.d(TAG, "=== 显示系统UI（修复版）===");
        runOnUiThread(() -> {
            try {
                // 1. 设置布局标志，不隐藏系统栏
                int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

                getWindow().getDecorView().setSystemUiVisibility(visibility);
                Log.d(TAG, "设置沉浸式布局标志: " + Integer.toHexString(visibility));

                // 2. 确保系统栏可见
                ensureSystemBarsVisible();

                // 3. 恢复窗口属性
                restoreWindowAttributes();

                Log.d(TAG, "系统UI显示完成");
            } catch (Exception e) {
                Log.e(TAG, "显示系统UI异常", e);
                showSystemUIFallback();
            }
        });
    }

    /**
     * 确保系统栏可见
     */
    private void ensureSystemBarsVisible() {
        // 设置状态栏颜色
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // 确保系统栏可见
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * 恢复窗口属性
     */
    private void restoreWindowAttributes() {
        WindowManager.LayoutParams params = getWindow().getAttributes();

        // 清除全屏标志
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

        // 设置软键盘模式
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        getWindow().setAttributes(params);

        // 请求重新布局
        getWindow().getDecorView().requestLayout();
    }

    /**
     * 系统UI显示的降级方案
     */
    private void showSystemUIFallback() {
        try {
            // 清除全屏标志
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // 确保系统UI可见性为0（完全正常显示）
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            // 请求布局更新
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    getWindow().getDecorView().requestLayout();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "显示系统UI降级方案失败", e);
        }
    }

    /**
     * 辅助方法：dp转px
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounded to the nearest pixel. For example, 8 dp at density 2.75 gives 22 px, and 240 dp
        // at density 3.0 gives 720 px.
        return Math.round(dp * density);
    }

    /**
     * 处理屏幕旋转变化
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 更新方向状态
        isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        Log.d(TAG, "屏幕方向变化: " + newConfig.orientation + "，保持WebSocket连接");

        if (isLandscape) {
            // 横屏时，调整视频全屏布局
            new Handler().postDelayed(() -> {
                adjustVideoLayoutForFullscreen();
                setVideoScalingModeReflection();
                showVideoControlsInFullscreen();
            }, 300);
        } else {
            // 竖屏时，恢复正常布局
            new Handler().postDelayed(() -> {
                // 确保非视频UI元素恢复显示
                if (!isFullscreen) {
                    showNonVideoElements();
                }
            }, 300);
        }

        // 更新倍速按钮可见性
        updateSpeedButtonVisibility();

        // 更新吸顶原始位置
        new Handler().postDelayed(() -> {
            updateStickyOriginalTop();
        }, 300);
    }

    /**
     * 竖屏时调整倍速菜单为原始尺寸
     */
    private void adjustSpeedMenuForPortrait() {
        if (rlSpeedMenuContainer == null || llSpeedMenu == null) return;

        runOnUiThread(() -> {
            try {
                // 设置竖屏时的倍速菜单宽度：240dp
                int portraitWidth = dpToPx(240);

                Log.d(TAG, "竖屏调整倍速菜单尺寸: 宽度=" + portraitWidth + "px");

                // 调整菜单容器宽度
                FrameLayout.LayoutParams containerParams =
                        (FrameLayout.LayoutParams) rlSpeedMenuContainer.getLayoutParams();
                if (containerParams == null) {
                    containerParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                } else {
                    containerParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                containerParams.gravity = Gravity.END | Gravity.TOP;
                containerParams.topMargin = dpToPx(20);
                containerParams.rightMargin = dpToPx(20);

                rlSpeedMenuContainer.setLayoutParams(containerParams);

                // 调整菜单内容宽度
                ViewGroup.LayoutParams menuParams = llSpeedMenu.getLayoutParams();
                if (menuParams == null) {
                    menuParams = new LinearLayout.LayoutParams(
                            portraitWidth,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                } else {
                    menuParams.width = portraitWidth;
                    menuParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                llSpeedMenu.setLayoutParams(menuParams);
                // Shifting the menu right by exactly its own width places it fully outside its
                // visible area. If portraitWidth changes, this offset follows it.
                llSpeedMenu.setTranslationX(portraitWidth); // 完全隐藏

                // 恢复蒙层区域
                if (vSpeedMenuOverlay != null) {
                    // This cast assumes the overlay sits in a RelativeLayout. A ClassCastException
                    // here skips the rest of this step.
                    RelativeLayout.LayoutParams overlayParams =
                            (RelativeLayout.LayoutParams) vSpeedMenuOverlay.getLayoutParams();
                    if (overlayParams == null) {
                        overlayParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                    } else {
                        overlayParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        overlayParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    vSpeedMenuOverlay.setLayoutParams(overlayParams);
                }

                Log.d(TAG, "竖屏倍速菜单设置完成: 宽度=" + portraitWidth + "px");

            } catch (Exception e) {
                Log.e(TAG, "调整倍速菜单为竖屏尺寸失败", e);
            }
        });
    }


    /**
     * 保存状态，用于横竖屏切换
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Log.d(TAG, "保存状态: 全屏=" + isFullscreen + ", 横屏=" + isLandscape);

        // This is retained only across a configuration-change recreation, not process death.
        // currentPosition is the field's last stored value, while isVideoPlaying is read live from
        // the VideoView.
        return new FullscreenState(
                isFullscreen,
                isLandscape,
                currentPosition,
                playStatus,
                playType,
                vvVideo != null && vvVideo.isPlaying(),
                rlVideoControls != null && rlVideoControls.getVisibility() == View.VISIBLE,
                currentSpeedIndex,
                currentPlaybackSpeed
        );
    }

    // 清理其他视频SharedPreferences的方法
    private void clearOtherVideoProgress(int currentCourseId) {
        try {
            String[] prefs = getApplicationContext().fileList();

            for (String pref : prefs) {
                if (pref.startsWith("video_progress_")) {
                    // A name like "video_progress_12" splits into ["video", "progress", "12"], so
                    // parts[2] is the course id. Names whose third part is not an integer are
                    // logged and skipped.
                    String[] parts = pref.split("_");
                    if (parts.length >= 3) {
                        try {
                            int prefCourseId = Integer.parseInt(parts[2]);
                            if (prefCourseId != currentCourseId) {
                                // Only the entries are cleared. The preference file itself stays,
                                // and apply() writes it asynchronously.
                                SharedPreferences otherPrefs = getSharedPreferences(pref, MODE_PRIVATE);
                                SharedPreferences.Editor editor = otherPrefs.edit();
                                editor.clear();
                                editor.apply();
                                Log.d(TAG, "清理其他视频进度缓存: " + pref);
                            }
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "解析课程ID失败: " + pref);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "清理其他视频进度失败", e);
        }
    }

    /**
     * 检查播放是否已完成
     */
    private boolean checkIfPlaybackCompleted() {
        SharedPreferences userSp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        boolean isCompleted = userSp.getBoolean("playCompleted", false);
        long completionTimestamp = userSp.getLong("completionTimestamp", 0);

        SharedPreferences videoSp = getSharedPreferences("video_progress_" + courseId, Context.MODE_PRIVATE);
        // 保存的进度（秒）
        int currentPositionFromSP = videoSp.getInt("last_position", 0) / 1000;

        // A videoAllTime of 0 makes isNearEnd false, so a stored completion flag is cleared rather
        // than honoured.
        int videoAllTime = userSp.getInt("videoAllTime", 0);

        Log.d(TAG, "播放完成检查 - 完成标记: " + isCompleted +
                ", 完成时间: " + completionTimestamp +
                ", 保存进度: " + currentPositionFromSP + "秒" +
                ", 视频总时长: " + videoAllTime + "秒" +
                ", courseId: " + courseId);

        if (isCompleted) {
            // Both tests must pass: the flag was set less than 300000 ms (5 minutes) ago, and the
            // saved position is at least 95% of the total. For example, with videoAllTime 600 s,
            // the threshold is 570 s, so a saved 575000 ms (575 s) counts as completed.
            boolean isRecent = (System.currentTimeMillis() - completionTimestamp) < 300000; // 5分钟
            boolean isNearEnd = videoAllTime > 0 && currentPositionFromSP >= videoAllTime * 0.95; // 95%

            Log.d(TAG, "播放完成验证 - 近期完成: " + isRecent +
                    ", 接近末尾: " + isNearEnd + " (" + currentPositionFromSP + "/" + videoAllTime + ")");

            if (isRecent && isNearEnd) {
                Log.d(TAG, "检测到播放已完成，需要从头开始");
                return true;
            } else {
                // 如果不符合完成条件，清除完成标记
                if (!isRecent || !isNearEnd) {
                    // Any completion flag that fails either test is cleared here, so a stale flag
                    // is evaluated only once and later calls return false.
                    clearPlaybackCompletionStatus();
                    Log.d(TAG, "播放完成标记可能存在误判，允许恢复进度");
                }
            }
        }
        return false;
    }

    /**
     * 清除播放完成状态
     */
    private void clearPlaybackCompletionStatus() {
        try {
            SharedPreferences userSp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userSp.edit();
            editor.putBoolean("playCompleted", false);
            editor.remove("completionTimestamp");
            editor.putInt("progressTimes", 0);

            // 同时清除视频进度
            SharedPreferences videoSp = getSharedPreferences("video_progress", Context.MODE_PRIVATE);
            SharedPreferences.Editor videoEditor = videoSp.edit();
            videoEditor.remove("last_position");
            videoEditor.remove("course_id");
            videoEditor.apply();

            // commit() runs inside this log call and is the only write of the userInfo edits, so
            // removing the log line would drop them. It is synchronous, while the video_progress
            // edits above go through apply() in the background.
            Log.d(TAG, "播放完成状态清除" + (editor.commit() ? "成功" : "失败"));
        } catch (Exception e) {
            Log.e(TAG, "清除播放完成状态失败", e);
        }
    }

    /**
     * 确保WebSocket服务已连接
     */
    private void ensureWebSocketServiceConnected() {
        Log.d(TAG, "=== 确保 WebSocket 服务连接 ===");

        // 检查服务是否在运行
        if (!isServiceRunning()) {
            Log.d(TAG, "WebSocket 服务未运行，重新启动");
            startSClientService();
        } else {
            Log.d(TAG, "WebSocket 服务正在运行");
        }

        // 检查服务绑定状态
        if (!isServiceBound()) {
            Log.d(TAG, "WebSocket 服务未绑定，开始绑定");
            bindService();
        } else {
            Log.d(TAG, "WebSocket 服务已绑定");
        }
    }

    /**
     * 检查服务是否在运行
     */
    private boolean isServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE removes the result limit. A match on the class name counts as
            // running.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SocketClientService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "检查服务运行状态失败", e);
        }
        return false;
    }

    /**
     * 检查服务是否绑定
     */
    private boolean isServiceBound() {
        // Bound means only that binder is non-null, so whatever sets or clears binder decides this
        // result.
        return binder != null;
    }


}
