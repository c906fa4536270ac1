package com.zalvavia.mm.activity;

import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import com.zalvavia.mm.BaseActivity;

import java.lang.reflect.Field;

/**
 * Video detail screen. Fullscreen helpers resize the player, hide system bars and force the
 * cropping scaling mode. Non-fullscreen helpers restore the title, like and collect area and the
 * back button.
 */
public class SeriesLessonsMessageInfoActivity extends BaseActivity {

    // ==================== UI组件声明 ====================
    private ImageView ivBack;

    // 视频容器与播放器
    private FrameLayout videoContainer;
    private VideoView vvVideo;

    // 视频控制条
    private RelativeLayout rlVideoControls;
    private ImageButton ibPlayPause;  // 播放按钮
    private SeekBar sbProgress;      // 进度条
    private TextView tvSpeed;        // 倍速按钮

    // 全屏按钮和时间显示
    private ImageView ivFullscreenCustom;  // 自定义全屏按钮
    private TextView tvCurrentTime;        // 当前播放时间
    private TextView tvTotalTime;          // 总时长

    // 倍速菜单
    private RelativeLayout rlSpeedMenuContainer;
    private LinearLayout llSpeedMenu;

    // 标题和按钮区域
    private LinearLayout llAllShow;

    private LinearLayout llAnswer;

    //播放计数
    private TextView tvPlayCount;
    // 标题控件
    private TextView tvTitle;
    // 点赞、收藏布局
    private LinearLayout llLove;
    private LinearLayout llCollect;
    // 窗口状态
    private boolean isFullscreen = false;
    /**
     * isFullscreen above controls whether onWindowFocusChanged re-hides the system bars, and
     * whether the back button is hidden.
     */
    private boolean isLandscape = false;

    /**
     * Shows the control bar and each of its children over the video, pins the bar to the bottom,
     * and restarts the auto-hide timeout. Does nothing if the bar view is null.
     */
    private void showVideoControlsInFullscreen() {
        if (rlVideoControls == null) {
            Log.e("SeriesLessonsMessageInfoActivity", "showVideoControlsInFullscreen: rlVideoControls 为 null");
            return;
        }

        // runOnUiThread runs inline when already on the main thread; otherwise it posts to the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The bar is made visible first and then brought to front. bringToFront moves
                    // it last among its siblings so it draws above the VideoView.
                    Log.d("SeriesLessonsMessageInfoActivity", "=== 全屏时显示控制条（重建后）===");

                    // 1. 设置为可见
                    rlVideoControls.setVisibility(View.VISIBLE);
                    Log.d("SeriesLessonsMessageInfoActivity", "控制条可见性设置为: VISIBLE");

                    // 2. 确保在最顶层（关键！）
                    rlVideoControls.bringToFront();
                    Log.d("SeriesLessonsMessageInfoActivity", "控制条已提到最前面");

                    // 3. 获取屏幕尺寸
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int width = dm.widthPixels;
                    int height = dm.heightPixels;

                    Log.d("SeriesLessonsMessageInfoActivity", "屏幕尺寸: " + width + "x" + height);

                    // 给控制条设置合理的布局参数
                    if (rlVideoControls.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                        // Bottom gravity is applied only when the bar sits in a FrameLayout. Other
                        // layout param types are left as they are.
                        FrameLayout.LayoutParams params =
                                (FrameLayout.LayoutParams) rlVideoControls.getLayoutParams();
                        // 控制条贴底显示
                        params.gravity = Gravity.BOTTOM;
                        rlVideoControls.setLayoutParams(params);
                        Log.d("SeriesLessonsMessageInfoActivity", "控制条布局参数已设置: 边距=" + params.bottomMargin);
                    }

                    // 4. 强制重绘
                    rlVideoControls.invalidate();
                    // requestLayout is what makes the new gravity take effect. invalidate on its
                    // own only redraws.
                    rlVideoControls.requestLayout();
                    Log.d("SeriesLessonsMessageInfoActivity", "控制条已强制重绘");

                    // 5. 确保每个子元素都可以见
                    if (ibPlayPause != null) {
                        // Each child is set VISIBLE on its own, because a VISIBLE parent does not
                        // override a child left GONE or INVISIBLE.
                        ibPlayPause.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "播放按钮可见");
                    }

                    if (tvCurrentTime != null) {
                        tvCurrentTime.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "当前时间可见");
                    }

                    if (tvTotalTime != null) {
                        tvTotalTime.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "总时间可见");
                    }

                    if (sbProgress != null) {
                        sbProgress.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "进度条可见，宽度: " + sbProgress.getWidth());
                    }

                    if (tvSpeed != null) {
                        tvSpeed.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "倍速按钮可见");
                    }

                    if (ivFullscreenCustom != null) {
                        ivFullscreenCustom.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "全屏按钮可见");
                    }

                    // 6. 启动自动隐藏
                    resetControlsTimeout();

                    Log.d("SeriesLessonsMessageInfoActivity", "=== 全屏控制条显示完成（重建后）===");

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "全屏显示控制条失败", e);
                }
            }
        });
    }

    /**
     * Docks the speed menu as a full-height panel on the end side, one quarter of the screen wide.
     */
    private void adjustSpeedMenuForLandscape() {
        if (rlSpeedMenuContainer == null || llSpeedMenu == null) {
            Log.e("SeriesLessonsMessageInfoActivity", "adjustSpeedMenuForLandscape: 倍速菜单相关视图为null");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取屏幕尺寸
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int screenWidth = dm.widthPixels;
                    int screenHeight = dm.heightPixels;
                    // Integer division, e.g. 2400 px wide gives 600 px; 2401 px also gives 600.
                    int menuWidth = screenWidth / 4;

                    Log.d("SeriesLessonsMessageInfoActivity", "横屏调整倍速菜单尺寸: 屏幕" + screenWidth + "x" + screenHeight +
                            ", 菜单宽度=" + menuWidth + "px");

                    // 获取FrameLayout的LayoutParams
                    FrameLayout.LayoutParams params =
                            (FrameLayout.LayoutParams) rlSpeedMenuContainer.getLayoutParams();

                    // The cast above throws ClassCastException unless the container's parent is a
                    // FrameLayout. The catch then logs it and nothing is resized. Null params are
                    // replaced by new ones.
                    if (params == null) {
                        params = new FrameLayout.LayoutParams(
                                menuWidth,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                    } else {
                        params.width = menuWidth;
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }

                    // 设置对齐方式：靠右
                    params.gravity = Gravity.END;

                    // END is the right edge in left-to-right layouts and the left edge in
                    // right-to-left ones.
                    rlSpeedMenuContainer.setLayoutParams(params);

                    // 更新内部LinearLayout的尺寸
                    ViewGroup.LayoutParams llParams = llSpeedMenu.getLayoutParams();

                    // The inner list fills its container, so its width follows menuWidth.
                    if (llParams == null) {
                        llParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                    } else {
                        llParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        llParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }

                    llSpeedMenu.setLayoutParams(llParams);

                    Log.d("SeriesLessonsMessageInfoActivity", "横屏倍速菜单设置完成: 宽度=" + menuWidth + "px");

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "调整倍速菜单为横屏尺寸失败", e);
                }
            }
        });
    }


    /**
     * Hides the status and navigation bars with the API that matches the running version. The
     * window flags, bar colours and ActionBar are handled on both paths.
     */
    private void hideSystemUI() {
        // Checked before posting, so nothing is scheduled for a finishing or destroyed activity.
        if (isFinishing() || isDestroyed()) return;

        runOnUiThread(() -> {
            try {
                View decorView = getWindow().getDecorView();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android 11+ 使用WindowInsetsController
                    WindowInsetsController insetsController = decorView.getWindowInsetsController();
                    // With a null controller the bars are not hidden on this path, but the window
                    // flags below are still applied.
                    if (insetsController != null) {
                        insetsController.hide(
                                WindowInsets.Type.statusBars() |
                                        WindowInsets.Type.navigationBars()
                        );
                        // A swipe shows the bars briefly and they then hide again.
                        insetsController.setSystemBarsBehavior(
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        );
                    }
                } else {
                    // 旧版本
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN |           // 隐藏状态栏
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |      // 隐藏导航栏
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |     // 沉浸式粘滞
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |        // 内容全屏布局
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| // 布局延伸到导航栏
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN      // 布局延伸到状态栏
                    );
                }

                // 3. 设置窗口标志
                Window window = getWindow();
                // FLAG_FULLSCREEN is set on both API paths.
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
                // Transparent bars let the video show through when a swipe reveals them.
                window.setStatusBarColor(Color.TRANSPARENT); // 状态栏透明
                window.setNavigationBarColor(Color.TRANSPARENT); // 导航栏透明

                // 4. 隐藏ActionBar
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }

                Log.d("SeriesLessonsMessageInfoActivity", "系统UI已完全隐藏");

            } catch (Exception e) {
                Log.e("SeriesLessonsMessageInfoActivity", "隐藏系统UI失败", e);
            }
        });
    }

    /**
     * 窗口焦点变化监听
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus returns after the notification shade or a dialog closes. This is the main thread,
        // so hideSystemUI runs inline here.
        if (hasFocus && isFullscreen) {
            // 当窗口重新获得焦点时，再次隐藏系统UI
            // 防止用户从通知栏滑下来后系统UI再次显示
            hideSystemUI();

            // 延迟调整布局，确保系统UI已经隐藏
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The 100 ms delay lets the hidden bars change the window before sizes are read.
                // adjustVideoLayoutForFullscreen also posts its own scaling call 100 ms later, so
                // the scaling mode is applied about 100 ms and again about 200 ms after focus
                // returns.
                adjustVideoLayoutForFullscreen();
                setVideoScalingModeReflection();
            }, 100);
        }
    }

    // ==================== 全屏布局 ====================

    /**
     * 调整全屏布局，强制填满所有层级
     */
    private void adjustVideoLayoutForFullscreen() {
        // The params used here imply this hierarchy: a LinearLayout holds videoContainer,
        // videoContainer holds a RelativeLayout, and that RelativeLayout holds vvVideo. Does
        // nothing if either view is null.
        if (videoContainer == null || vvVideo == null) return;

        runOnUiThread(() -> {
            try {
                // 1. 获取真实屏幕尺寸（包括系统UI区域）
                DisplayMetrics dm = new DisplayMetrics();
                // The size includes the bar areas. On API 30+ it is the current window bounds;
                // before that it is the real display size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android 11+ 获取真实尺寸
                    WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                    Rect bounds = windowMetrics.getBounds();
                    dm.widthPixels = bounds.width();
                    dm.heightPixels = bounds.height();
                } else {
                    // 旧版本
                    getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                }

                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;

                Log.d("SeriesLessonsMessageInfoActivity", "全屏尺寸: " + screenWidth + "x" + screenHeight);

                // 2. 强制设置videoContainer填满整个屏幕
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                // 添加所有方向的gravity
                params.gravity = Gravity.FILL;
                // LinearLayout params, so videoContainer's parent must be a LinearLayout. FILL
                // stretches it on both axes.
                videoContainer.setLayoutParams(params);

                // 3. 设置黑色背景并移除padding
                videoContainer.setBackgroundColor(Color.BLACK);
                videoContainer.setPadding(0, 0, 0, 0);

                // 4. 确保videoContainer填充到父容器
                videoContainer.setFitsSystemWindows(false);

                // 5. 设置VideoView填满videoContainer
                RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                // Centers the VideoView when it measures smaller than its parent.
                videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                // RelativeLayout params, so vvVideo's parent must be a RelativeLayout.
                vvVideo.setLayoutParams(videoParams);

                // 6. 移除VideoView的padding
                vvVideo.setPadding(0, 0, 0, 0);

                // 7. 处理VideoView的父容器
                ViewParent videoContainerParent = vvVideo.getParent();
                // Only a RelativeLayout parent is adjusted. It gets FrameLayout params, which
                // matches videoContainer being a FrameLayout.
                if (videoContainerParent instanceof RelativeLayout) {
                    RelativeLayout parentLayout = (RelativeLayout) videoContainerParent;
                    FrameLayout.LayoutParams parentLayoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    // 全屏时让VideoView的父容器填满其父容器
                    parentLayoutParams.gravity = Gravity.FILL;
                    parentLayout.setLayoutParams(parentLayoutParams);

                    // 移除父容器padding
                    parentLayout.setPadding(0, 0, 0, 0);

                    // 设置背景
                    parentLayout.setBackgroundColor(Color.BLACK);

                    // 避免剪裁，让播放器内容可以超出边界
                    parentLayout.setClipChildren(false);
                    // With clipping off, a cropped, oversized frame may draw past the parent's
                    // bounds.
                    parentLayout.setClipToPadding(false);
                }

                // 8. 设置VideoView最小尺寸为全屏尺寸
                vvVideo.setMinimumWidth(screenWidth);
                // layout() sets the bounds right away. The requestLayout calls below start a new
                // pass that recomputes them.
                vvVideo.setMinimumHeight(screenHeight);

                // 设置VideoView的大小为全屏尺寸
                vvVideo.layout(0, 0, screenWidth, screenHeight);

                // 9. 触发重新布局
                videoContainer.requestLayout();
                videoContainer.invalidate();
                vvVideo.requestLayout();
                vvVideo.invalidate();

                // Parents are re-laid out too, so the new params propagate upward.
                if (videoContainerParent instanceof ViewGroup) {
                    ((ViewGroup) videoContainerParent).requestLayout();
                    ((ViewGroup) videoContainerParent).invalidate();
                }

                // 10. 确保视频缩放模式为裁剪（填满）
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Runs after this layout pass, when the player is more likely to exist.
                    setVideoScalingModeReflection();

                    // 再次确保布局
                    vvVideo.requestLayout();
                    vvVideo.invalidate();
                }, 100);

                Log.d("SeriesLessonsMessageInfoActivity", "全屏布局已强制填满所有层级");

            } catch (Exception e) {
                Log.e("SeriesLessonsMessageInfoActivity", "调整全屏布局失败", e);
            }
        });
    }

    // ==================== 反射设置视频缩放模式 ====================

    /**
     * 使用反射设置缩放模式（立即尝试一次，失败则每200ms重试，最多5次）
     */
    private void setVideoScalingModeReflection() {
        // One immediate attempt, then up to 5 retries 200 ms apart.
        setVideoScalingModeReflectionWithRetry(0);
    }

    /**
     * 带重试机制的反射设置缩放模式
     * @param retryCount 当前已重试次数
     */
    private void setVideoScalingModeReflectionWithRetry(int retryCount) {
        if (vvVideo == null) return;

        // The private field is looked up by name. If it is absent or not accessible, the catch
        // logs the error and no retry follows.
        try {
            // 尝试获取 MediaPlayer
            Field mMediaPlayerField = VideoView.class.getDeclaredField("mMediaPlayer");
            mMediaPlayerField.setAccessible(true);
            MediaPlayer mediaPlayer = (MediaPlayer) mMediaPlayerField.get(vvVideo);

            // The field stays null until the video has been opened. Cropping mode keeps the aspect
            // ratio, fills the view and cuts off the overflow.
            if (mediaPlayer != null) {
                // 成功获取 MediaPlayer，设置缩放模式为裁剪
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                Log.d("SeriesLessonsMessageInfoActivity", " 视频缩放模式已设置为裁剪模式");

                // 强制VideoView重新布局
                vvVideo.requestLayout();

                // 触发父容器重新布局
                if (vvVideo.getParent() instanceof ViewGroup) {
                    ((ViewGroup) vvVideo.getParent()).requestLayout();
                }
            } else {
                // MediaPlayer 还未准备好，最多重试5次
                if (retryCount < 5) {
                    // retryCount 0 to 4 schedule another try, so there are at most 6 attempts over
                    // about 1000 ms.
                    Log.w("SeriesLessonsMessageInfoActivity", "MediaPlayer 未准备好，200ms后重试 (尝试 " + (retryCount + 1) + "/5)");
                    // new Handler() binds to the calling thread's Looper. Both callers here run on
                    // the main looper.
                    new Handler().postDelayed(() ->
                            setVideoScalingModeReflectionWithRetry(retryCount + 1), 200);
                } else {
                    Log.e("SeriesLessonsMessageInfoActivity", "多次重试后仍无法获取 MediaPlayer，缩放模式设置失败");
                }
            }
        } catch (Exception e) {
            Log.e("SeriesLessonsMessageInfoActivity", "反射设置缩放模式失败", e);
        }
    }

    /**
     * Back button visibility depends only on isFullscreen. Orientation is just logged.
     */
    private void checkAndShowBackButton() {
        if (ivBack == null) {
            Log.e("SeriesLessonsMessageInfoActivity", "checkAndShowBackButton: ivBack 为 null");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 判断是否为全屏状态
                    if (isFullscreen) {
                        // 全屏状态：隐藏返回按钮
                        ivBack.setVisibility(View.GONE);
                        Log.d("SeriesLessonsMessageInfoActivity", "全屏状态，隐藏返回按钮");
                    } else {
                        // 非全屏状态：显示返回按钮（无论横竖屏）
                        ivBack.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "非全屏状态，显示返回按钮");
                    }

                    // 额外的状态检查
                    Log.d("SeriesLessonsMessageInfoActivity", "返回按钮状态检查:");
                    Log.d("SeriesLessonsMessageInfoActivity", "  - 可见性: " + (ivBack.getVisibility() == View.VISIBLE ? "可见" : "隐藏"));
                    Log.d("SeriesLessonsMessageInfoActivity", "  - 全屏状态: " + isFullscreen);
                    Log.d("SeriesLessonsMessageInfoActivity", "  - 横屏状态: " + isLandscape);
                    Log.d("SeriesLessonsMessageInfoActivity", "  - 屏幕方向: " + getResources().getConfiguration().orientation);

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "检查并显示返回按钮失败", e);
                }
            }
        });
    }

    /**
     * 显示非视频UI元素
     */
    private void showNonVideoElements() {
        // Restores the non-fullscreen UI. Each view is null-checked on its own, so a missing view
        // is skipped without stopping the rest.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("SeriesLessonsMessageInfoActivity", "=== 开始显示非视频UI元素 ===");

                    // 1. 显示顶部返回按钮
                    if (ivBack != null) {
                        ivBack.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "顶部返回按钮已显示");

                        // 记录返回按钮的父容器
                        ViewParent parent = ivBack.getParent();
                        if (parent != null) {
                            Log.d("SeriesLessonsMessageInfoActivity", "返回按钮父容器: " + parent.getClass().getSimpleName());
                        }
                    } else {
                        Log.e("SeriesLessonsMessageInfoActivity", "返回按钮 (ivBack) 为 null");
                    }

                    // 2. 显示整个 allShow 区域（标题和按钮部分）
                    if (llAllShow != null) {
                        llAllShow.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "全部显示区域已显示");
                    }

                    // 3. 单独显示各个组件
                    if (tvTitle != null) tvTitle.setVisibility(View.VISIBLE);
                    // llAnswer is set to GONE every time this runs, whatever its earlier state.
                    if (tvPlayCount != null) tvPlayCount.setVisibility(View.VISIBLE);
                    if (llLove != null) llLove.setVisibility(View.VISIBLE);
                    if (llCollect != null) llCollect.setVisibility(View.VISIBLE);

                    // answer 按钮保持隐藏
                    if (llAnswer != null) llAnswer.setVisibility(View.GONE);

                    // 调试信息
                    Log.d("SeriesLessonsMessageInfoActivity", "显示非视频UI元素时状态 - 横屏: " + isLandscape + ", 全屏: " + isFullscreen);
                    Log.d("SeriesLessonsMessageInfoActivity", "=== 非视频UI元素显示完成 ===");

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "显示非视频UI元素失败", e);
                }
            }
        });
    }

}
