package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Lesson detail screen with an embedded video player. The methods shown move the player from
 * fullscreen back to a portrait layout and save the playback position per course.
 */
public class SeriesLessonsMessageInfoActivity extends BaseActivity {

    // 布局组件
    private ImageView ivBack;
    private TextView tvTitle;
    private LinearLayout llLove;
    private LinearLayout llCollect;
    private HtmlTextView tvIntroduction;
    private LinearLayout llAnswer;
    private FrameLayout videoContainer;
    private VideoView vvVideo;
    private ImageButton ibPlayPause;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private SeekBar sbProgress;
    private ImageView ivFullscreenCustom;
    private TextView tvSpeed;
    private TextView tvPlayCount;
    private LinearLayout llPersonFoum;
    private LinearLayout llMyFoum;
    private LinearLayout llAllShow;

    // 数据变量
    private int courseId;

    // 状态标志
    private boolean isShowComment = false;
    private boolean isActivityDestroyed = false;

    private RelativeLayout rlVideoControls;

    // 全屏播放相关变量
    private boolean isFullscreen = false; // 是否处于全屏状态
    private boolean isLandscape = false;

    /**
     * The last known playback position in milliseconds, kept so it can be saved even when the
     * VideoView is unavailable.
     */
    private int currentPosition = 0;

    private void exitFullscreen() {
        // Repeated calls and calls while the activity is finishing or destroyed return at once, so
        // the restore steps run only once per fullscreen session.
        if (!isFullscreen || isFinishing() || isDestroyed() || isActivityDestroyed) return;

        Log.d("SeriesLessonsMessageInfoActivity", "=== 退出全屏模式（修复版）===");
        // Both flags are cleared before saveVideoProgress runs, so the "is_fullscreen" value it
        // stores from this path is always false.
        isFullscreen = false;
        isLandscape = false;

        // 1. 保存播放进度和状态
        saveVideoProgress();

        // 2. 显示系统UI
        showSystemUI();

        // 3. 强制切换回竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 4. 延迟恢复布局，确保系统UI已显示
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity can start finishing during the 150 ms delay, so this check is
                // repeated before any view is touched.
                if (isFinishing() || isDestroyed()) return;

                // 5. 重新设置视频容器的布局参数
                adjustVideoLayoutForPortrait();

                // 6. 恢复页面整体布局
                restorePortraitLayout();

                // restorePortraitLayout also calls adjustControlsForPortrait, so it runs twice
                // here. Each run first detaches the controls from their parent, so the second run
                // does not add them to the container again.
                adjustControlsForPortrait();

                // 7. 更新UI状态
                updateSpeedButtonVisibility();

                // 8. 重新启动自动隐藏计时器
                resetControlsTimeout();

                // 9. 在300ms后检查布局状态（确保布局稳定）
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) return;
                        checkLayoutState();
                    }
                }, 300);

                Log.d("SeriesLessonsMessageInfoActivity", "退出全屏完成，页面布局已恢复");
            }
        }, 150); // 延迟150ms，确保系统UI显示完成

        // This is logged before the delayed layout steps run, so it does not mean the layout has
        // been restored.
        Log.d("SeriesLessonsMessageInfoActivity", "退出全屏模式完成");
    }

    /**
     * 恢复视频容器的竖屏布局参数
     */
    private void adjustVideoLayoutForPortrait() {
        if (videoContainer == null) return;

        // When this is called on the UI thread, as it is from the posted Handler runnable,
        // runOnUiThread runs the block at once. That keeps the steps in exitFullscreen in order.
        runOnUiThread(() -> {
            try {
                Log.d("SeriesLessonsMessageInfoActivity", "=== 精确恢复竖屏视频布局 ===");

                // 1. 计算视频高度
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                // The height is a 16:9 box fitted to the current screen width, truncated to whole
                // pixels. For example, 1080 px wide gives 1080 * 9 / 16 = 607.5, stored as 607.
                int videoHeight = (int)(screenWidth * 9.0 / 16.0);

                Log.d("SeriesLessonsMessageInfoActivity",
                        "计算视频尺寸: 屏幕宽度=" + screenWidth + ", 视频高度=" + videoHeight);

                // 2. 修改视频容器的布局参数
                ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
                // Changing the existing LinearLayout params keeps their margins and weight. The
                // else branch builds new params, which start with default margins and weight.
                if (params instanceof LinearLayout.LayoutParams) {
                    // 使用原始参数，只修改需要修改的
                    LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams) params;
                    videoParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    videoParams.height = videoHeight;
                    videoContainer.setLayoutParams(videoParams);
                } else {
                    // 如果不是LinearLayout，创建新的LayoutParams
                    LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            videoHeight
                    );
                    videoContainer.setLayoutParams(videoParams);
                }

                // 3. 恢复VideoView的布局参数
                if (vvVideo != null) {
                    // 重置VideoView布局参数（关键！）
                    RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    // Centres the VideoView within its RelativeLayout parent, so any area the
                    // video does not fill is split evenly on both sides.
                    videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    vvVideo.setLayoutParams(videoViewParams);

                    // 确保父容器正确
                    ViewParent parent = vvVideo.getParent();
                    // These are FrameLayout params, so they only take effect while this
                    // RelativeLayout sits directly inside a FrameLayout, the video container.
                    if (parent instanceof RelativeLayout) {
                        RelativeLayout container = (RelativeLayout) parent;
                        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        );
                        containerParams.gravity = Gravity.FILL;
                        container.setLayoutParams(containerParams);
                    }

                    // 重新设置VideoView的布局和缩放模式
                    setupVideoViewLayout();
                    setVideoScalingModeReflection();
                }

                // 4. 强制刷新布局
                videoContainer.invalidate();
                // requestLayout makes the new width and height take effect. invalidate on its own
                // only redraws at the old size.
                videoContainer.requestLayout();

                Log.d("SeriesLessonsMessageInfoActivity", "视频容器已恢复为竖屏布局: "
                        + screenWidth + "x" + videoHeight);

            } catch (Exception e) {
                Log.e("SeriesLessonsMessageInfoActivity", "恢复竖屏视频布局失败", e);
            }
        });
    }

    /**
     * 设置VideoView的布局参数
     */
    private void setupVideoViewLayout() {
        if (vvVideo == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取VideoView的布局参数
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vvVideo.getLayoutParams();
                    if (params == null) {
                        params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        );
                    }

                    // 设置填充模式
                    params.gravity = Gravity.FILL;

                    // 应用参数
                    vvVideo.setLayoutParams(params);

                    Log.d("SeriesLessonsMessageInfoActivity", "VideoView布局参数已设置，使用Gravity.FILL填充容器");

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "设置VideoView布局参数失败", e);
                }
            }
        });
    }

    /**
     * 恢复页面整体布局为原始竖屏样式
     */
    private void restorePortraitLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("SeriesLessonsMessageInfoActivity", "=== 恢复页面整体布局为原始竖屏样式 ===");

                    // 1. 恢复左上角返回按钮的位置（需要重新设置布局参数）
                    if (ivBack != null) {
                        ivBack.setVisibility(View.VISIBLE);

                        // 重新设置布局参数
                        ViewGroup.LayoutParams params = ivBack.getLayoutParams();
                        if (params != null && params instanceof RelativeLayout.LayoutParams) {
                            RelativeLayout.LayoutParams relationParams = (RelativeLayout.LayoutParams) params;
                            // addRule adds to whatever rules these params already hold; it does
                            // not clear them first.
                            relationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            relationParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                            relationParams.topMargin = dpToPx(16);
                            relationParams.leftMargin = dpToPx(16);
                            ivBack.setLayoutParams(relationParams);
                        }
                    }

                    // 2. 恢复章节列表的位置
                    if (llAllShow != null) {
                        llAllShow.setVisibility(View.VISIBLE);

                        // 重新设置布局参数，让它在视频容器下方
                        ViewGroup.LayoutParams params = llAllShow.getLayoutParams();
                        if (params != null && params instanceof RelativeLayout.LayoutParams) {
                            RelativeLayout.LayoutParams relationParams = (RelativeLayout.LayoutParams) params;
                            // BELOW only works if the video container is a sibling inside the same
                            // RelativeLayout.
                            relationParams.addRule(RelativeLayout.BELOW, R.id.videoContainer);
                            relationParams.topMargin = dpToPx(16);
                            llAllShow.setLayoutParams(relationParams);
                        }
                    }

                    // 恢复标题
                    if (tvTitle != null) {
                        tvTitle.setVisibility(View.VISIBLE);
                    }

                    // 恢复播放次数
                    if (tvPlayCount != null) {
                        tvPlayCount.setVisibility(View.VISIBLE);
                    }

                    // 恢复点赞
                    if (llLove != null) {
                        llLove.setVisibility(View.VISIBLE);
                    }

                    // 恢复收藏
                    if (llCollect != null) {
                        llCollect.setVisibility(View.VISIBLE);
                    }

                    if (llAnswer != null) {
                        // The answer area is hidden on every return to portrait, whatever its
                        // state before.
                        llAnswer.setVisibility(View.GONE); // 默认隐藏
                    }

                    // 3. 恢复其他容器可见性
                    // 小节列表容器
                    if (llAllShow != null) {
                        // Only TextView and LinearLayout children are made visible, and Button
                        // counts here because it extends TextView. Any other child keeps its
                        // current visibility.
                        for (int i = 0; i < llAllShow.getChildCount(); i++) {
                            View child = llAllShow.getChildAt(i);
                            if (child instanceof TextView || child instanceof LinearLayout) {
                                child.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // 评论容器（根据当前状态）
                    if (tvIntroduction != null && !isShowComment) {
                        tvIntroduction.setVisibility(View.GONE); // 默认隐藏
                    }
                    if (llPersonFoum != null && !isShowComment) {
                        llPersonFoum.setVisibility(View.GONE); // 默认隐藏
                    }
                    if (llMyFoum != null && !isShowComment) {
                        llMyFoum.setVisibility(View.GONE); // 默认隐藏
                    }

                    // 4. 调整控制条为竖屏样式
                    adjustControlsForPortrait();

                    Log.d("SeriesLessonsMessageInfoActivity", "页面整体布局恢复完成");

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "恢复页面整体布局失败", e);
                }
            }
        });
    }

    private void adjustControlsForPortrait() {
        // Both views are needed, because the controls are moved into the video container.
        if (rlVideoControls == null || videoContainer == null) return;

        runOnUiThread(() -> {
            try {
                Log.d("SeriesLessonsMessageInfoActivity", "=== 调整控制条为竖屏样式（修复版）===");

                // 1. 将控制条从当前父容器中移除
                ViewGroup currentParent = (ViewGroup) rlVideoControls.getParent();
                if (currentParent != null) {
                    currentParent.removeView(rlVideoControls);
                }

                // 2. 重新设置布局参数（FrameLayout）
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(48)
                );
                params.gravity = Gravity.BOTTOM;
                rlVideoControls.setLayoutParams(params);

                // 3. 将控制条加回 videoContainer（FrameLayout）
                if (videoContainer instanceof FrameLayout) {
                    videoContainer.addView(rlVideoControls);
                }

                // 4. 设置控制条背景
                rlVideoControls.setBackgroundResource(R.drawable.bg_video_controls);

                // 5. 确保控制条在最前面
                rlVideoControls.bringToFront();

                // 6. 调整控制条内部子元素
                adjustControlChildrenForPortrait();

                Log.d("SeriesLessonsMessageInfoActivity", "控制条已安全加入 FrameLayout");

            } catch (Exception e) {
                Log.e("SeriesLessonsMessageInfoActivity", "adjustControlsForPortrait 崩溃", e);
            }
        });
    }

    private void adjustControlChildrenForPortrait() {
        if (rlVideoControls == null) return;

        // The width is 0 before the first layout pass. In that case the screen width minus 16 dp
        // is used as an estimate.
        int controlWidth = rlVideoControls.getWidth();
        if (controlWidth <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            controlWidth = metrics.widthPixels - dpToPx(16); // 预留边距
        }

        // 1. 左侧播放按钮 - 使用 FrameLayout
        if (ibPlayPause != null) {
            FrameLayout.LayoutParams playParams = (FrameLayout.LayoutParams) ibPlayPause.getLayoutParams();
            if (playParams == null) {
                playParams = new FrameLayout.LayoutParams(dpToPx(40), dpToPx(40));
            }
            playParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            playParams.leftMargin = dpToPx(8);
            ibPlayPause.setLayoutParams(playParams);
        }

        // 2. 左侧时间显示
        if (tvCurrentTime != null) {
            FrameLayout.LayoutParams currentTimeParams = (FrameLayout.LayoutParams) tvCurrentTime.getLayoutParams();
            if (currentTimeParams == null) {
                currentTimeParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
            }
            currentTimeParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            currentTimeParams.leftMargin = dpToPx(60);
            tvCurrentTime.setLayoutParams(currentTimeParams);
        }

        // 3. 右侧总时长显示
        if (tvTotalTime != null) {
            FrameLayout.LayoutParams totalTimeParams = (FrameLayout.LayoutParams) tvTotalTime.getLayoutParams();
            if (totalTimeParams == null) {
                totalTimeParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
            }
            totalTimeParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            totalTimeParams.rightMargin = dpToPx(100);
            tvTotalTime.setLayoutParams(totalTimeParams);
        }

        // 4. 进度条 - 调整宽度
        if (sbProgress != null) {
            // The bar gets the control width minus 250 dp. For example, at 3 px per dp on a 1080
            // px screen with no measured width, that is 1032 - 750 = 282 px.
            int progressBarWidth = controlWidth - dpToPx(250);

            FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams) sbProgress.getLayoutParams();
            if (progressParams == null) {
                progressParams = new FrameLayout.LayoutParams(progressBarWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
            } else {
                progressParams.width = progressBarWidth;
            }
            progressParams.gravity = Gravity.CENTER_VERTICAL;
            // The left margin of 130 dp leaves room for the play button (8 dp margin) and the
            // current time (60 dp margin). The right margin of 160 dp clears the total time (100
            // dp), speed (50 dp) and fullscreen (8 dp) items on the right.
            progressParams.leftMargin = dpToPx(130);
            progressParams.rightMargin = dpToPx(160);
            sbProgress.setLayoutParams(progressParams);
        }

        // 5. 播放速度按钮
        if (tvSpeed != null) {
            FrameLayout.LayoutParams speedParams = (FrameLayout.LayoutParams) tvSpeed.getLayoutParams();
            if (speedParams == null) {
                speedParams = new FrameLayout.LayoutParams(
                        dpToPx(50),
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
            }
            speedParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            speedParams.rightMargin = dpToPx(50);
            tvSpeed.setLayoutParams(speedParams);
        }

        // 6. 全屏按钮
        if (ivFullscreenCustom != null) {
            FrameLayout.LayoutParams fullscreenParams = (FrameLayout.LayoutParams) ivFullscreenCustom.getLayoutParams();
            if (fullscreenParams == null) {
                fullscreenParams = new FrameLayout.LayoutParams(dpToPx(40), dpToPx(40));
            }
            fullscreenParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            fullscreenParams.rightMargin = dpToPx(8);
            ivFullscreenCustom.setLayoutParams(fullscreenParams);
            // Puts back the enter-fullscreen icon now that the player is in portrait.
            ivFullscreenCustom.setImageResource(R.drawable.ic_fullscreen);
        }
    }

    /**
     * 检查布局状态（调试用）
     */
    private void checkLayoutState() {
        // Runs from the nested delay, about 450 ms after the exit began (150 ms plus 300 ms). It
        // only logs positions and sizes and changes no layout.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("SeriesLessonsMessageInfoActivity", "=== 布局状态检查 ===");

                    // 检查视频容器状态
                    if (videoContainer != null) {
                        int[] location = new int[2];
                        videoContainer.getLocationOnScreen(location);
                        Log.d("SeriesLessonsMessageInfoActivity", "视频容器位置: (" + location[0] + ", " + location[1] + ")");
                        Log.d("SeriesLessonsMessageInfoActivity", "视频容器尺寸: " +
                                videoContainer.getWidth() + "x" + videoContainer.getHeight());
                    }

                    // 检查返回按钮状态
                    if (ivBack != null) {
                        int[] location = new int[2];
                        ivBack.getLocationOnScreen(location);
                        Log.d("SeriesLessonsMessageInfoActivity", "返回按钮位置: (" + location[0] + ", " + location[1] + ")");
                    }

                    // 检查章节列表状态
                    if (llAllShow != null) {
                        int[] location = new int[2];
                        llAllShow.getLocationOnScreen(location);
                        Log.d("SeriesLessonsMessageInfoActivity", "章节列表位置: (" + location[0] + ", " + location[1] + ")");
                    }

                    Log.d("SeriesLessonsMessageInfoActivity", "=== 布局状态检查完成 ===");

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "检查布局状态失败", e);
                }
            }
        });
    }

    /**
     * 保存视频播放进度
     */
    private void saveVideoProgress() {
        if (vvVideo != null) {
            // The position is in milliseconds. Without a VideoView, the last stored
            // currentPosition is saved instead.
            currentPosition = vvVideo.getCurrentPosition();
        }

        // Each course gets its own preferences file, for example "video_progress_42". A courseId
        // still at its default of 0 writes to "video_progress_0".
        String key = "video_progress_" + courseId;
        SharedPreferences prefs = getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_position", currentPosition);
        editor.putInt("course_id", courseId);
        editor.putLong("save_time", System.currentTimeMillis());
        editor.putBoolean("is_fullscreen", isFullscreen);
        // apply writes in the background and reports no failure. A read right after this in the
        // same process still sees the new values.
        editor.apply();

        Log.d("SeriesLessonsMessageInfoActivity", "保存视频进度 - 键: " + key +
                ", 位置: " + currentPosition + "ms, 课程ID: " + courseId +
                ", 全屏: " + isFullscreen);
    }
}
