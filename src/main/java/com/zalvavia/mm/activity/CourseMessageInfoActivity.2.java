package com.zalvavia.mm.activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.alivc.live.commonutils.FastClickUtil;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.CourseMessageInfoBean;
import com.zalvavia.mm.dialog.EvaluatePersonDialog;
import com.zalvavia.mm.dialog.PlayerIntroductionDialog;
import java.lang.reflect.Field;

public class CourseMessageInfoActivity extends BaseActivity {

    // WebSocket连接状态
    private volatile boolean isCourseSocketAvailable = false;

    private int playStatus;
    private int courseId;
    private int userId;

    private CountDownTimer countDownTimer;

    // 控件
    private ImageView ivBack, ivFullscreen;
    private VideoView vvVideo;
    private MediaController mediaController;
    private RelativeLayout rlAnswerFinishRed, rlAnswerFinishError, rlPlayBack;
    private TextView tvAnswer, tvPlayerIntroduction, tvEvaluatePerson, tvAnswerNoRed;
    private LinearLayout llMessage, llAll, llPlayBack;

    // 全屏系统控件
    private FrameLayout videoContainer;

    private ImageView ivInvalidBack;
    private TextView tvInvalidTitle;
    private FrameLayout flInvalidVideo;

    // 全屏状态
    private boolean isFullscreen = false;

    // 视频变量
    private int currentPosition = 0;
    /**
     * Milliseconds, like VideoView positions.
     */
    private int maxPlayedPosition = 0;

    private CourseMessageInfoBean courseMessageInfoBean;
    private Boolean isChangeBinding;

    // 方向切换锁，防止快速切换导致状态混乱
    private boolean isSwitchingOrientation = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 设置简单背景
     */
    private void setSimpleBackground() {
        // No-op when flInvalidVideo is not bound. The four stops are spaced evenly at 0, 1/3, 2/3
        // and 1, so the middle third stays at the lighter alpha.
        if (flInvalidVideo == null) return;

        // 创建渐变背景
        GradientDrawable gradient = new GradientDrawable();
        gradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);

        // 设置一个简单的半透明黑色渐变
        int[] colors = new int[]{
                Color.parseColor("#CC000000"),  // 顶部：80%不透明
                Color.parseColor("#80000000"),  // 中部：50%不透明
                Color.parseColor("#80000000"),  // 中部：50%不透明
                Color.parseColor("#CC000000")   // 底部：80%不透明
        };

        gradient.setColors(colors);
        gradient.setCornerRadius(0);

        flInvalidVideo.setBackground(gradient);

        // 确保文字颜色为白色，避免在黑色背景上不可见
        if (tvInvalidTitle != null) {
            tvInvalidTitle.setTextColor(Color.WHITE);
            tvInvalidTitle.setShadowLayer(4, 2, 2, Color.BLACK);
        }

        Log.d("CourseMessageInfoActivity", "已设置简单背景");
    }

    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // playStatus 0 clears the stored courseId and columnCoursePlanId from "userInfo",
                // finishes, launches ShowActivity and then ends the process. Any other status
                // makes back leave fullscreen first, and a second press finishes.
                if (playStatus == 0) {
                    SharedPreferences sharedPref = getSharedPreferences("userInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.remove("courseId");
                    editor.remove("columnCoursePlanId");
                    editor.apply();
                    finish();
                    startActivity(new Intent(CourseMessageInfoActivity.this, ShowActivity.class));
                    System.exit(0);
                } else {
                    // 如果是全屏则退出全屏，否则直接返回
                    if (isFullscreen) {
                        exitFullscreen();
                    } else {
                        finish();
                    }
                }
            }
        });

        ivInvalidBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });

        // These listeners call courseMessageInfoBean.getData() without a null check, so the bean
        // must be loaded before the views can be clicked.
        tvPlayerIntroduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PlayerIntroductionDialog(CourseMessageInfoActivity.this)
                        .setMessage(
                                courseMessageInfoBean.getData().getDesc()
                        ).show();
            }
        });

        tvEvaluatePerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new EvaluatePersonDialog(CourseMessageInfoActivity.this)
                        .setTitle(courseMessageInfoBean.getData().getTitle())
                        .setHint("说说你对课程的看法吧")
                        .setOnConfirmListener(new EvaluatePersonDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm(String content, Float curPos) {
                                Log.e("CourseMessageInfoActivity", "onConfirm: " + curPos);
                                getAddComment(userId, courseMessageInfoBean.getData().getId(),
                                        content, 0,
                                        courseMessageInfoBean.getData().getColumn_course_plan_id(),
                                        curPos);
                            }
                        })
                        .show();
            }
        });

        tvAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速连续点击
                if (FastClickUtil.isProcessing()) {
                    return;
                }
                Log.d("CourseMessageInfoActivity", "tvAnswer 被点击，enabled=" + tvAnswer.isEnabled());
                if (courseMessageInfoBean.getData().getStem() != null) {
                    showAnswerDialog();
                }
            }
        });

        tvAnswerNoRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速连续点击
                if (FastClickUtil.isProcessing()) {
                    return;
                }
                Log.d("CourseMessageInfoActivity", "tvAnswer 被点击，enabled=" + tvAnswer.isEnabled());
                if (courseMessageInfoBean.getData().getStem() != null) {
                    showAnswerDialog();
                }
            }
        });

        rlPlayBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replay sets playStatus to 3, hides the replay panel, cancels the countdown and
                // sets up the controller again.
                playStatus = 3;
                llPlayBack.setVisibility(View.GONE);
                vvVideo.start();
                if (countDownTimer != null) countDownTimer.cancel();
                setupMediaController();
            }
        });

        rlAnswerFinishRed.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (courseMessageInfoBean != null) {
                    // Red-envelope state 3 requests the record using the wx merchant id, appid and
                    // package info. Any other state reads the binding first and then either
                    // creates a QR code or claims directly.
                    if (courseMessageInfoBean.getData().getUser_claim_red_envelope_state() == 3) {
                        requestMoneyRecord(courseMessageInfoBean.getData().getWx().getWx_merchant_id(),
                                courseMessageInfoBean.getData().getWx().getWx_appid(),
                                courseMessageInfoBean.getData().getRed_user_package_info());
                    } else {
                        getIsChangeBinding();
                        // This reads whatever getIsChangeBinding left in the field when it
                        // returned.
                        if (isChangeBinding) {
                            getCreatQrCode(userId, courseId);
                        } else {
                            getClaimRedEnvelope(userId, courseId);
                        }
                    }
                }
            }
        });

        rlAnswerFinishError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 防止快速连续点击
                if (FastClickUtil.isProcessing()) {
                    return;
                }
                // The limit on answers comes from is_continue_answer in the course data. This
                // screen does not count attempts itself.
                if (courseMessageInfoBean.getData().getIs_continue_answer()) {
                    if (courseMessageInfoBean.getData().getStem() != null) {
                        showAnswerDialog();
                    }
                } else {
                    Toast.makeText(CourseMessageInfoActivity.this, "你已答错三次,再无答题机会", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1001 with RESULT_OK is handled. It reloads the course data and resumes
        // playback if the video is paused.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // 返回后刷新课程数据
            if (courseMessageInfoBean != null) {
                getCourseList(userId, courseMessageInfoBean.getData().getId(),
                        courseMessageInfoBean.getData().getColumn_course_plan_id());
            }
            // 如果视频未在播放，继续播放
            if (vvVideo != null && !vvVideo.isPlaying()) {
                vvVideo.start();
            }
        }
    }

    // 全屏/退出全屏切换
    private void toggleFullscreen() {
        // While this flag is set, further toggles are dropped. It is cleared 300 ms later on the
        // main handler even if enter or exit returned early. Only the main thread touches it: the
        // click and the posted reset.
        if (isSwitchingOrientation) return;

        isSwitchingOrientation = true;

        if (isFullscreen) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }

        // 延迟重置切换标志，防止快速连续切换
        mainHandler.postDelayed(() -> isSwitchingOrientation = false, 300);
    }

    /**
     * 进入全屏
     */
    private void enterFullscreen() {
        // The timer is cancelled before the guard, so a rejected call still stops it.
        cleanupTimer();

        // This is a no-op when already fullscreen or when the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed() || isFullscreen) return;

        Log.d("CourseMessageInfoActivity", "=== 进入全屏 ===");

        // **关键：在切换前记录当前进度**
        int savedPosition = 0;
        // The position is read before any state change. A saved position of 0 skips both seeks, so
        // a video at its start stays there.
        if (vvVideo != null) {
            savedPosition = vvVideo.getCurrentPosition();
            Log.d("CourseMessageInfoActivity", "退出全屏前保存进度: " + savedPosition + "ms");
        }

        // 更新状态
        isFullscreen = true;

        // 1. 隐藏系统UI
        hideSystemUI();

        // 2. 切换屏幕方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // **关键：在切换前先 seekTo 一次**
        if (vvVideo != null && savedPosition > 0) {
            vvVideo.seekTo(savedPosition);
            Log.d("CourseMessageInfoActivity", "退出全屏前先 seekTo: " + savedPosition + "ms");
        }

        // 3. 调整视频布局
        adjustVideoLayoutForFullscreen();

        // 4. 隐藏非视频元素
        hideNonVideoElements();

        // 5. 更新全屏按钮
        updateFullscreenButton(true);

        // 6. 设置视频填充模式
        setVideoScalingMode();

        // **关键：延迟后再次 seekTo**
        int finalSavedPosition = savedPosition;
        // This runs 500 ms after the orientation request and layout changes have been issued, and
        // seeks to the saved position a second time. It also restarts progress monitoring, so
        // monitoring resumes even when no seek is made.
        mainHandler.postDelayed(() -> {
            if (vvVideo != null && finalSavedPosition > 0) {
                int duration = vvVideo.getDuration();
                if (duration > 0) {
                    // The target stays one second before the end and never drops below zero. For
                    // example, a saved 95,000 ms in a 95,500 ms video gives min(95,000, 94,500) =
                    // 94,500, and a 600 ms video gives -400, which is raised to 0. The seek is
                    // skipped while the duration is still 0 or less.
                    int target = Math.min(finalSavedPosition, duration - 1000);
                    target = Math.max(0, target);
                    vvVideo.seekTo(target);
                    Log.d("CourseMessageInfoActivity", "全屏后恢复进度到: " + target + "ms");
                }
            }

            // 恢复进度监控
            startProgressMonitoring();

            // 确保 maxPlayedPosition 同步
            if (vvVideo != null && vvVideo.isPlaying()) {
                // maxPlayedPosition only ever moves forward here. The saved position raises it
                // only if the video is playing when the delayed task runs.
                if (finalSavedPosition > maxPlayedPosition) {
                    maxPlayedPosition = finalSavedPosition;
                }
            }
        }, 500);

        // 7. 如果 WebSocket 未连接，全屏保持禁用
        if (!isCourseSocketAvailable) {
            // Locking runs after the layout and scaling steps, so when the socket is down, the
            // locked state is the last one applied.
            Log.d("CourseMessageInfoActivity", "进入全屏：WebSocket 未连接，控制层锁死");
            disableVideoControlLocked();
        }
    }

    /**
     * 隐藏系统UI
     */
    private void hideSystemUI() {
        // 使用稳定的沉浸模式
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // 隐藏 ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * 调整视频布局以填充全屏
     */
    private void adjustVideoLayoutForFullscreen() {
        if (videoContainer == null || vvVideo == null) return;

        // runOnUiThread runs immediately when already on the main thread. Any exception is only
        // logged, so isFullscreen is already true even if the layout change fails.
        runOnUiThread(() -> {
            try {
                // 获取屏幕尺寸
                DisplayMetrics metrics = new DisplayMetrics();
                // On API 30 and later, the window bounds are used. Older versions use
                // getRealMetrics, the full display size. Both include the system bar areas that
                // hideSystemUI hides.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
                    metrics.widthPixels = bounds.width();
                    metrics.heightPixels = bounds.height();
                } else {
                    getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                }

                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;

                Log.d("CourseMessageInfoActivity", "全屏尺寸: " + screenWidth + "x" + screenHeight);

                // 1. 重新设置 videoContainer 的布局参数
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                containerParams.gravity = Gravity.FILL;

                // 应用参数
                videoContainer.setLayoutParams(containerParams);
                videoContainer.setBackgroundColor(Color.BLACK);
                videoContainer.setPadding(0, 0, 0, 0);
                videoContainer.setFitsSystemWindows(false);

                // 2. 设置 VideoView 为全屏
                RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                vvVideo.setLayoutParams(videoParams);
                vvVideo.setPadding(0, 0, 0, 0);

                // 3. 获取 VideoView 的父容器并重置
                ViewParent parent = vvVideo.getParent();
                // The parent is reset only when it is a RelativeLayout; otherwise only the
                // container and the VideoView change.
                if (parent instanceof RelativeLayout) {
                    RelativeLayout videoParentContainer = (RelativeLayout) parent;

                    FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    parentParams.gravity = Gravity.FILL;

                    videoParentContainer.setLayoutParams(parentParams);
                    videoParentContainer.setPadding(0, 0, 0, 0);
                    videoParentContainer.setBackgroundColor(Color.BLACK);
                    videoParentContainer.setClipChildren(false);
                    videoParentContainer.setClipToPadding(false);
                }

                // 4. 设置 VideoView 的最小尺寸
                vvVideo.setMinimumWidth(screenWidth);
                vvVideo.setMinimumHeight(screenHeight);

                // 5. 强制布局更新
                vvVideo.layout(0, 0, screenWidth, screenHeight);

                // 6. 强制刷新
                videoContainer.requestLayout();
                videoContainer.invalidate();
                vvVideo.requestLayout();
                vvVideo.invalidate();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).requestLayout();
                    ((ViewGroup) parent).invalidate();
                }

                // 7. 延迟再次设置填充模式
                mainHandler.postDelayed(() -> {
                    setVideoScalingMode();
                    vvVideo.requestLayout();
                    vvVideo.invalidate();
                }, 100);

                Log.d("CourseMessageInfoActivity", "全屏布局已强制填满所有层级");
            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "调整全屏布局失败", e);
            }
        });
    }

    /**
     * 隐藏非视频UI元素
     */
    private void hideNonVideoElements() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (llAll != null) {
                    llAll.setVisibility(View.GONE);
                }
                if (llMessage != null) {
                    llMessage.setVisibility(View.GONE);
                }
                // llPlayBack 不隐藏，保持原样
                Log.d("CourseMessageInfoActivity", "非视频UI元素已隐藏");
            }
        });
    }

    /**
     * 更新全屏按钮状态
     */
    private void updateFullscreenButton(boolean isFullscreen) {
        if (ivFullscreen == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isFullscreen) {
                        ivFullscreen.setImageResource(R.mipmap.video_big_small);
                    } else {
                        ivFullscreen.setImageResource(R.mipmap.video_big_small);
                    }
                } catch (Exception e) {
                    Log.e("CourseMessageInfoActivity", "更新全屏按钮图标失败", e);
                }
            }
        });
    }

    /**
     * 设置视频缩放模式
     */
    private void setVideoScalingMode() {
        if (vvVideo == null) return;

        try {
            // 使用反射方式设置缩放模式
            setVideoScalingModeReflection();
        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "设置视频缩放模式失败", e);
        }
    }

    /**
     * 使用反射设置缩放模式
     */
    private void setVideoScalingModeReflection() {
        try {
            // getDeclaredField looks only at the exact runtime class of vvVideo. If the field is
            // absent, the exception is caught below and scaling is left unchanged. A null player,
            // as before the video is prepared, is skipped without a log.
            Field mMediaPlayerField = vvVideo.getClass().getDeclaredField("mMediaPlayer");
            mMediaPlayerField.setAccessible(true);
            MediaPlayer mp = (MediaPlayer) mMediaPlayerField.get(vvVideo);
            if (mp != null) {
                // Scale-to-fit-with-cropping keeps the aspect ratio, fills the surface and crops
                // whatever overflows.
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                Log.d("CourseMessageInfoActivity", "视频缩放模式设置为: SCALE_TO_FIT_WITH_CROPPING");
            }
        } catch (Exception e) {
            Log.w("CourseMessageInfoActivity", "反射设置缩放模式失败，使用备用方案", e);
        }
    }

    /**
     * 显示非视频UI元素
     */
    private void showNonVideoElements() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (findViewById(R.id.iv_back) != null) {
                    findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
                }
                if (llAll != null) {
                    llAll.setVisibility(View.VISIBLE);
                }
                if (llMessage != null) {
                    llMessage.setVisibility(View.VISIBLE);
                }
                // llPlayBack 保持原样
                Log.d("CourseMessageInfoActivity", "非视频UI元素已显示");
            }
        });
    }

    /**
     * 退出全屏
     */
    private void exitFullscreen() {
        cleanupTimer();

        // This is a no-op unless fullscreen. As on entry, the timer is cancelled before this
        // check.
        if (!isFullscreen || isFinishing() || isDestroyed()) return;

        Log.d("CourseMessageInfoActivity", "=== 退出全屏 ===");

        // **关键：在切换前记录当前进度**
        int savedPosition = 0;
        if (vvVideo != null) {
            savedPosition = vvVideo.getCurrentPosition();
            Log.d("CourseMessageInfoActivity", "退出全屏前保存进度: " + savedPosition + "ms");
        }

        // 更新状态
        isFullscreen = false;

        // 1. 显示系统UI
        showSystemUI();

        // 2. 切换回竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // **关键：在切换前先 seekTo 一次**
        if (vvVideo != null && savedPosition > 0) {
            vvVideo.seekTo(savedPosition);
            Log.d("CourseMessageInfoActivity", "退出全屏前先 seekTo: " + savedPosition + "ms");
        }

        // 3. 恢复视频布局
        restoreVideoLayout();

        // 4. 显示非视频元素
        showNonVideoElements();

        // 5. 更新全屏按钮
        updateFullscreenButton(false);

        // 6. 恢复媒体控制器
        restoreMediaControllerAfterFullscreen();

        // **关键：延迟后再次 seekTo**
        int finalSavedPosition = savedPosition;
        mainHandler.postDelayed(() -> {
            if (vvVideo != null && finalSavedPosition > 0) {
                int duration = vvVideo.getDuration();
                if (duration > 0) {
                    int target = Math.min(finalSavedPosition, duration - 1000);
                    target = Math.max(0, target);
                    vvVideo.seekTo(target);
                    Log.d("CourseMessageInfoActivity", "竖屏后恢复进度到: " + target + "ms");
                }
            }

            // 恢复进度监控
            startProgressMonitoring();

            // 确保 maxPlayedPosition 同步
            if (vvVideo != null && vvVideo.isPlaying()) {
                if (finalSavedPosition > maxPlayedPosition) {
                    maxPlayedPosition = finalSavedPosition;
                }
            }
        }, 500);
    }

    /**
     * 恢复媒体控制器
     */
    private void restoreMediaControllerAfterFullscreen() {
        // WebSocket 未连接，保持禁用状态
        if (!isCourseSocketAvailable) {
            Log.d("CourseMessageInfoActivity", "退出全屏：WebSocket 未连接，控制层保持禁用");
            disableVideoControlLocked();
            return;
        }

        // WebSocket 已连接，恢复媒体控制器（playStatus=1时）
        if (playStatus == 1) {
            // Only playStatus 1 gets a controller. show(0) keeps it visible until hide() is
            // called.
            setupMediaController();

            if (mediaController != null) {
                mediaController.show(0);
            }
        } else {
            // 其他状态移除控制器
            if (vvVideo != null) {
                vvVideo.setMediaController(null);
            }
            if (mediaController != null) {
                mediaController.hide();
                mediaController = null;
            }
        }
    }
}
