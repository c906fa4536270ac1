package com.zalvavia.mm.activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.websocket.CourseWebSocketDelegate;
import com.zalvavia.mm.websocket.SocketClientService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;

/**
 * Lesson player screen for a series course: plays the video in a VideoView with a custom control
 * bar, a speed menu and a fullscreen toggle, and reports watch progress in whole seconds through
 * courseWebSocket.
 */
public class SeriesLessonsMessageInfoActivity extends BaseActivity {

    private EventBus eventBus;
    private SocketClientService sClientService;
    private SocketClientService.SocketClientBinder binder;
    private VideoView vvVideo;
    private ImageButton ibPlayPause;
    private SeekBar sbProgress;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private TextView tvSpeed;
    private TextView tvTitle;
    private EditText etMyFoum;
    private ImageView ivFullscreenCustom;

    private int seriesId;
    private int courseId;
    private int collectionType;
    private int columnCoursePlanId;
    private int playStatus;

    // 标记 Activity 是否已销毁
    private boolean isActivityDestroyed = false;

    /**
     * Filled in onResume from the "reportIntervalSec" preference, or "watchRecordTime" when that
     * is missing or not positive; stays 0 when neither key holds a positive value.
     */
    private int watchRecordTime;   // 上报周期（秒），来源于 reportIntervalSec 或 watchRecordTime
    private FrameLayout videoContainer;
    private RelativeLayout rlVideoControls;
    private RelativeLayout rlSpeedMenuContainer;
    private LinearLayout llSpeedMenu;
    private boolean isFullscreen = false;
    private boolean isActivityPaused = false;
    private float currentPlaybackSpeed = 1.0f;
    private boolean isSpeedMenuShowing = false;

    // 处理控制栏显示和隐藏
    private Handler controlsHandler = new Handler();
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideVideoControls();
        }
    };

    // 处理播放进度更新
    private Runnable updateProgressRunnable;

    // 滑动条拖动状态
    private boolean isSeeking = false;

    // 方向标志
    private boolean isLandscape = false;

    private CourseWebSocketDelegate courseWebSocket;
    /**
     * Progress and pause reports in togglePlayPause are sent only while this is true and
     * courseWebSocket is set.
     */
    private boolean watchInitSucceeded = false;      // 标识 init 接口是否成功
    private boolean isPlaybackCompleted = false;     // 标识播放是否已完成
    private int reportIntervalSec = 0;              // 上报周期（秒）
    /**
     * Set after a manual pause is reported and cleared only in onResume, so between two resumes at
     * most one pause report goes out.
     */
    private boolean pauseAlreadyReported = false;   // 防止重复上报 pause
    private long lastProgressReportMs;              // 上次进度上报时间（毫秒）

    private boolean isPaymentBlocked = false; // 是否因支付而阻止播放
    private boolean wasPlaying = false; // 记录是否正在播放
    /**
     * When true at onResume, playback restarts after 600 ms; it is cleared only when that restart
     * actually happens.
     */
    private boolean wasPlayingBeforePause = false; // 记录进入后台前是否正在播放


    @Override
    protected void onResume() {
        super.onResume();

        // 重置暂停标记，允许在新的暂停周期内正常上报
        pauseAlreadyReported = false;

        // 如果因支付而阻止播放，确保视频不播放
        if (isPaymentBlocked && vvVideo != null) {
            // The URI is cleared after stopping so that nothing can be started again while payment
            // blocks playback.
            vvVideo.stopPlayback();
            vvVideo.setVideoURI(null);
        }

        // 检测当前屏幕方向
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // 检查并显示返回键
        checkAndShowBackButton();

        // 如果是横屏，确保控制条显示
        if (isLandscape && isFullscreen && rlVideoControls != null) {
            // 延迟显示控制条，确保UI已经准备好
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable can fire after the activity has started finishing, so it
                    // checks before touching views.
                    if (!isFinishing() && !isDestroyed()) {
                        Log.d("SeriesLessonsMessageInfoActivity", "onResume: 横屏状态，显示控制条");
                        showVideoControlsInFullscreen();
                    }
                }
            }, 100);
        }
        //初始化Intent
        Intent getIntent =  getIntent();
        // A missing extra reads as 0.
        seriesId = getIntent.getIntExtra("seriesId",0);
        courseId =  getIntent.getIntExtra("courseId", 0);
        collectionType = getIntent.getIntExtra("collectionType",0);
        // 读取上报周期（优先使用 reportIntervalSec，回退 watchRecordTime）
        SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
        // Example: a stored reportIntervalSec of 0 or no key falls through to watchRecordTime; if
        // that is also missing, both fields stay 0.
        watchRecordTime = userInfo.getInt("reportIntervalSec", 0);
        if (watchRecordTime <= 0) {
            watchRecordTime = userInfo.getInt("watchRecordTime", 0);
        }
        reportIntervalSec = watchRecordTime;
        Log.d("SeriesLessonsMessageInfoActivity", "本会话上报周期: " + reportIntervalSec + "s");
        Log.e("SeriesLessonsMessageInfoActivity", "onResume: courseId"+courseId+"columnId0columnPlaId0columnCoursePlanId"+columnCoursePlanId+"playStatus"+playStatus);
        //获取专栏信息和课程信息
        getSeriesColumnInfo(seriesId);
        // 清除其他课程的进度
        clearOtherVideoProgress(courseId);
        
        // 检查播放完成状态
        boolean isCompleted = checkIfPlaybackCompleted();
        Log.d("SeriesLessonsMessageInfoActivity", "=== onResume() 状态检查 ===");
        Log.d("SeriesLessonsMessageInfoActivity", "播放完成状态: " + isCompleted);
        Log.d("SeriesLessonsMessageInfoActivity", "isActivityPaused: " + isActivityPaused);
        
        // 检查视频播放状态
        if (vvVideo != null) {
            boolean isVideoPlaying = vvVideo.isPlaying();
            Log.d("SeriesLessonsMessageInfoActivity", "onResume检查视频播放状态: " + (isVideoPlaying ? "播放中" : "已暂停"));
            // Only a playing video forces the UI in step; a paused one keeps its current icon and
            // updater state.
            if (isVideoPlaying) {
                // 如果视频在播放，确保UI状态同步
                updatePlayState(true);
            }
        }
        // 确保WebSocket服务已连接
        ensureWebSocketServiceConnected();
        // 延迟500ms后通知Service启动WebSocket（等待参数就绪）
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // 直接检查SharedPreferences中的参数是否已保存
            SharedPreferences userInfo2 = getSharedPreferences("userInfo", MODE_PRIVATE);
            int userId = userInfo2.getInt("ID", 0);
            String deviceId = userInfo2.getString("deviceId", "");
            
            // Both a positive user ID and a non-empty device ID are needed; otherwise this only
            // logs a warning and does not try again.
            if (userId > 0 && !TextUtils.isEmpty(deviceId)) {
                // 参数已保存，通知Service启动WebSocket
                Log.d("SeriesLessonsMessageInfoActivity", "参数已就绪，通知Service启动WebSocket");
                // The service is notified only once it is bound; an unbound service misses this
                // notice.
                if (binder != null && sClientService != null) {
                    sClientService.notifyParamsReady();
                }
            } else {
                Log.w("SeriesLessonsMessageInfoActivity", "参数仍未就绪，userId=" + userId + ", deviceId=" + deviceId);
            }
        }, 500);
        //启动EventBus
        eventBus = EventBus.getDefault();
        eventBus.register(SeriesLessonsMessageInfoActivity.this);
        // 延迟恢复播放进度
        delayedRestoreVideoProgress();
        // 更新速度按钮可见性
        updateSpeedButtonVisibility();
        // 如果应用从后台回来时应该播放但当前是暂停状态，恢复播放
        if (wasPlayingBeforePause && vvVideo != null && !isPlaybackCompleted) {
            // Posted 600 ms out so it runs after the 500 ms parameter check above, since both go
            // to the main looper from the same call.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // State is checked again because during the delay the activity may have been
                // paused or destroyed, or the user may have started playback.
                if (!isActivityDestroyed && !isActivityPaused && vvVideo != null && !vvVideo.isPlaying() && !isPlaybackCompleted) {
                    // 恢复播放
                    vvVideo.start();
                    updatePlayState(true);
                    startProgressUpdate();
                    // 恢复上报定时器
                    resetProgressTimer();
                    Log.d("SeriesLessonsMessageInfoActivity", "从后台返回，resetProgressTimer 已调用，将在 " + reportIntervalSec + "s 后上报");
                    wasPlayingBeforePause = false; // 重置标记
                    wasPlaying = true; // 更新播放状态标记
                }
            }, 600); // 在参数就绪后执行（参数就绪在500ms后）
        }
        // 设置播放状态监听
        setupPlaybackStateMonitoring();
    }

    // 设置初始控制条显示状态
    private void setupVideoControls() {
        // All listeners below assume the control views exist; the null check on the bar stands in
        // for the whole layout.
        if (rlVideoControls == null) {
            return;
        }

        // 播放/暂停按钮点击事件
        ibPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
                // 重置控制条隐藏计时器
                resetControlsTimeout();
            }
        });

        // 进度条拖动监听
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && vvVideo != null) {
                    int duration = vvVideo.getDuration();
                    // The SeekBar is read as a 0–100 percentage here. For example, progress 25 on
                    // a 200000 ms video gives 50000 ms and shows "00:50". Dragging only updates
                    // the label; the seek happens on release.
                    int newPosition = (int) ((progress / 100.0f) * duration);
                    // 实时更新时间显示（拖动时）- 显示时分秒格式
                    tvCurrentTime.setText(formatTime(newPosition));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
                resetControlsTimeout();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
                if (vvVideo != null) {
                    int duration = vvVideo.getDuration();
                    // The video seeks once, when the finger lifts, and not on every drag step.
                    int newPosition = (int) ((seekBar.getProgress() / 100.0f) * duration);
                    vvVideo.seekTo(newPosition);
                }
                resetControlsTimeout();
            }
        });

        // 倍速按钮点击事件
        tvSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedMenu();
                resetControlsTimeout();
            }
        });

        ivFullscreenCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
                resetControlsTimeout();
            }
        });

        // 视频区域点击事件 - 显示/隐藏控制条
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideoControls();
            }
        });

        // 控制条区域点击事件（避免冒泡）
        rlVideoControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 消费点击事件，防止传递到videoContainer
            }
        });

        // 进度条触摸监听 - 实现整个进度条可拖动
        sbProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap anywhere on the bar jumps to that point. Returning true for ACTION_DOWN
                // consumes it, so the SeekBar's own handling never sees the down event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float touchPosition = event.getX();
                    float seekBarWidth = sbProgress.getWidth();
                    // Example: a touch at x=150 on a 600 px bar gives 0.25; with max 100 the bar
                    // shows 25, and a 200000 ms video seeks to 50000 ms. The ratio is clamped to
                    // 0..1 for touches past either end.
                    float progressRatio = touchPosition / seekBarWidth;

                    // 计算新的进度
                    float newProgress = progressRatio;
                    if (newProgress < 0) newProgress = 0;
                    if (newProgress > 1) newProgress = 1;

                    float maxProgress = sbProgress.getMax();
                    int newProgressValue = (int) (newProgress * maxProgress);
                    sbProgress.setProgress(newProgressValue);

                    // 跳转到相应位置
                    if (vvVideo != null) {
                        int duration = vvVideo.getDuration();
                        int newPosition = (int) (duration * (newProgressValue / maxProgress));
                        // Keeps the seek target within 0..duration after float rounding.
                        if (newPosition < 0) newPosition = 0;
                        if (newPosition > duration) newPosition = duration;
                        vvVideo.seekTo(newPosition);
                        tvCurrentTime.setText(formatTime(newPosition));
                    }

                    return true;
                }
                return false;
            }
        });
    }

    // 切换播放/暂停状态
    private void togglePlayPause() {
        if (vvVideo == null) return;

        if (vvVideo.isPlaying()) {
            // 当前正在播放，暂停并上报暂停
            vvVideo.pause();
            ibPlayPause.setImageResource(R.drawable.ic_play);
            // 手动暂停时上报暂停进度
            if (!pauseAlreadyReported && watchInitSucceeded && courseWebSocket != null) {
                // Positions go out in whole seconds, truncated; 12345 ms reports as 12.
                int currentPos = vvVideo.getCurrentPosition() / 1000;
                courseWebSocket.reportProgress("pause", currentPos);
                pauseAlreadyReported = true;
                Log.d("SeriesLessonsMessageInfoActivity", "togglePlayPause: pause 上报，进度=" + currentPos + "s");
            }
        } else {
            // 当前暂停，开始播放
            vvVideo.start();
            ibPlayPause.setImageResource(R.drawable.ic_pause);
            startProgressUpdate();
            // 恢复进度上报
            if (watchInitSucceeded && courseWebSocket != null && !isPlaybackCompleted) {
                // On resume, a progress report is sent at once unless playback has already
                // completed.
                int currentPos = vvVideo.getCurrentPosition() / 1000;
                // 恢复播放：立即上报
                courseWebSocket.reportProgress("progress", currentPos);
                Log.d("SeriesLessonsMessageInfoActivity", "togglePlayPause: 播放恢复，立即上报 progress=" + currentPos + "s");
            }
            // 恢复播放：更新最后上报时间戳
            lastProgressReportMs = System.currentTimeMillis();
            Log.d("SeriesLessonsMessageInfoActivity", "togglePlayPause: 守卫已设置，下次上报需等待 " + reportIntervalSec + "s");
            // 重启进度监听
            stopProgressMonitoring();
            // The monitor is stopped first so that only one instance runs after a resume.
            startProgressMonitoring();

            // 标记为正在播放
            wasPlaying = true;
        }
    }

    // 开始进度更新
    private void startProgressUpdate() {
        // 先清除之前的回调，防止重复执行
        controlsHandler.removeCallbacks(updateProgressRunnable);

        // 启动新的进度更新
        controlsHandler.post(updateProgressRunnable);
    }

    // 停止进度更新
    private void stopProgressUpdate() {
        controlsHandler.removeCallbacks(updateProgressRunnable);
    }


    // 更新视频播放进度
    private void updateVideoProgress() {
        if (vvVideo == null) return;

        int currentPosition = vvVideo.getCurrentPosition();
        // Before the video is prepared, the duration can be 0 or -1. The labels are still written
        // then, but the bar update below is skipped. Example: 90000 ms of 360000 ms sets the bar
        // to 25.
        int duration = vvVideo.getDuration();

        // 更新时间显示 - 显示时分秒格式
        tvCurrentTime.setText(formatTime(currentPosition));
        tvTotalTime.setText(formatTime(duration));

        // 更新进度条
        if (duration > 0) {
            // 计算百分比进度
            int progress = (int) ((float) (currentPosition * 100) / duration);

            // 应用新的进度
            sbProgress.setProgress(progress);
        }

        // 更新缓冲进度
        updateBufferProgress();
    }

    /**
     * Reads VideoView's private mMediaPlayer field by reflection; any failure is only printed.
     */
    private void updateBufferProgress() {
        if (vvVideo == null) return;
        try {
            // 通过反射获取MediaPlayer实例
            Field mMediaPlayerField = VideoView.class.getDeclaredField("mMediaPlayer");
            mMediaPlayerField.setAccessible(true);
            MediaPlayer mediaPlayer = (MediaPlayer) mMediaPlayerField.get(vvVideo);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 将毫秒数格式化为时分秒格式
     *
     * @param milliseconds 时间（毫秒）
     * @return 格式化后的时间字符串，例如：01:23:45
     */
    private String formatTime(int milliseconds) {
        // Example: 3725000 ms → 3725 s → "01:02:05". Under an hour only minutes and seconds show,
        // so 65000 ms → "01:05". A -1 duration gives "00:00".
        int totalSeconds = milliseconds / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    // 切换控制条显示状态
    private void toggleVideoControls() {
        // Any state other than VISIBLE counts as hidden.
        if (rlVideoControls.getVisibility() == View.VISIBLE) {
            hideVideoControls();
        } else {
            showVideoControls();
        }
    }

    // 显示控制条
    private void showVideoControls() {
        rlVideoControls.setVisibility(View.VISIBLE);
        resetControlsTimeout();
    }

    // 隐藏控制条
    private void hideVideoControls() {
        rlVideoControls.setVisibility(View.GONE);
        // Cancels the pending auto-hide so it cannot fire after the bar was hidden by hand.
        controlsHandler.removeCallbacks(hideControlsRunnable);
    }

    // 重置控制条隐藏计时器
    private void resetControlsTimeout() {
        // Removing before posting keeps a single pending auto-hide; each interaction restarts the
        // 5 s countdown.
        controlsHandler.removeCallbacks(hideControlsRunnable);
        controlsHandler.postDelayed(hideControlsRunnable, 5000); // 5秒后自动隐藏
    }

    // 更新视频播放状态
    private void updatePlayState(boolean isPlaying) {

        if (ibPlayPause != null) {
            ibPlayPause.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
        }

        // The icon and the progress updater are always switched together.
        if (isPlaying) {
            startProgressUpdate();
        } else {
            stopProgressUpdate();
        }
    }

    // 显示倍速菜单
    private void showSpeedMenu() {
        // The flag is set at once, although the menu only appears 50 ms later, so repeated taps in
        // that window do not open it twice.
        if (!isSpeedMenuShowing) {
            isSpeedMenuShowing = true;
            // 将整个倍速菜单容器前置，确保在视频播放器之上
            rlSpeedMenuContainer.bringToFront();

            // 如果是横屏，调整倍速菜单位置
            if (isFullscreen) {
                adjustSpeedMenuForLandscape();
            }

            // 使用 Handler 延迟获取宽度，确保布局已完成
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (rlSpeedMenuContainer == null || llSpeedMenu == null) {
                        return;
                    }

                    // 获取倍速菜单的实际宽度
                    int menuWidth = llSpeedMenu.getWidth();
                    // Width is 0 before the first layout pass. In fullscreen the fallback is a
                    // quarter of the screen width, e.g. 1920 px → 480 px; otherwise 240dp.
                    if (menuWidth <= 0) {
                        // 如果宽度无效，使用默认值
                        if (isFullscreen) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            menuWidth = metrics.widthPixels / 4; // 屏幕宽度的1/4
                        } else {
                            menuWidth = dpToPx(240); // 240dp
                        }
                    }

                    // 设置初始位置（从屏幕外开始）
                    llSpeedMenu.setTranslationX(menuWidth);

                    // 显示容器
                    rlSpeedMenuContainer.setVisibility(View.VISIBLE);

                    // 创建并执行滑入动画
                    llSpeedMenu.animate()
                            .translationX(0)
                            .setDuration(300) // 动画持续300毫秒
                            .setInterpolator(new DecelerateInterpolator()) // 减速插值器，让动画更自然
                            .start();

                    Log.d("SeriesLessonsMessageInfoActivity", "显示倍速菜单，宽度=" + menuWidth + "px，全屏=" + isFullscreen);
                }
            }, 50); // 延迟50ms确保布局已完成
        }
    }

    // 隐藏倍速菜单
    private void hideSpeedMenu() {
        if (isSpeedMenuShowing) {
            isSpeedMenuShowing = false;

            // 获取倍速菜单的实际宽度
            int menuWidth = llSpeedMenu.getWidth();

            // 创建并执行隐藏动画（从右侧滑出）
            llSpeedMenu.animate()
                    .translationX(menuWidth)
                    .setDuration(300) // 动画持续300毫秒
                    .setInterpolator(new AccelerateInterpolator()) // 加速插值器，让动画更自然
                    .withEndAction(new Runnable() {
                        // The container is hidden only when the slide-out ends; hiding it earlier
                        // would cut the animation off.
                        @Override
                        public void run() {
                            // 动画结束后隐藏容器
                            rlSpeedMenuContainer.setVisibility(View.GONE);
                        }
                    })
                    .start();
            Log.d("SeriesLessonsMessageInfoActivity", "隐藏倍速菜单");
        }
    }

    // 设置播放速度
    private void setPlaybackSpeed(float speed) {
        if (vvVideo == null) {
            return;
        }
        setPlaybackSpeedWithReflection(vvVideo, speed);
    }

    // 使用反射设置播放速度
    private void setPlaybackSpeedWithReflection(VideoView videoView, float speed) {
        // First tries a setPlaybackParams method on VideoView. If it is not found, the speed is
        // set on the player held in VideoView's private mMediaPlayer field.
        try {
            Method setParamsMethod;
            try {
                // 尝试获取 VideoView 的 setPlaybackParams
                setParamsMethod = VideoView.class.getMethod("setPlaybackParams", Class.forName("android.media.PlaybackParams"));
            } catch (NoSuchMethodException e) {
                Log.w("SeriesLessonsMessageInfoActivity", "VideoView.setPlaybackParams 方法不存在，尝试通过 MediaPlayer 设置");
                setParamsMethod = null;
            }

            if (setParamsMethod != null) {
                // 获取 PlaybackParams 类
                Class<?> playbackParamsClass = Class.forName("android.media.PlaybackParams");

                // 获取当前播放参数，为空则新建
                Object playbackParams = VideoView.class.getMethod("getPlaybackParams").invoke(videoView);
                // Existing params are reused so that their other settings stay as they were; new
                // params are built only when none are returned.
                if (playbackParams == null) {
                    playbackParams = playbackParamsClass.newInstance();
                }

                // 设置速度
                Method setSpeedMethod = playbackParamsClass.getMethod("setSpeed", float.class);
                setSpeedMethod.invoke(playbackParams, speed);

                // 应用播放参数
                setParamsMethod.invoke(videoView, playbackParams);
            } else {
                // 如果 VideoView 不支持，尝试通过 MediaPlayer 设置
                Field mediaPlayerField = VideoView.class.getDeclaredField("mMediaPlayer");
                mediaPlayerField.setAccessible(true);
                MediaPlayer mediaPlayer = (MediaPlayer) mediaPlayerField.get(videoView);

                if (mediaPlayer != null) {
                    // 使用 MediaPlayer 的 PlaybackParams
                    Class<?> mediaPlayerClass = MediaPlayer.class;
                    Class<?> playbackParamsClass = Class.forName("android.media.PlaybackParams");
                    Method mediaPlayerSetParamsMethod = mediaPlayerClass.getMethod("setPlaybackParams", playbackParamsClass);

                    // 创建新的播放参数
                    Object playbackParams = playbackParamsClass.newInstance();
                    Method setSpeedMethod = playbackParamsClass.getMethod("setSpeed", float.class);
                    setSpeedMethod.invoke(playbackParams, speed);

                    // 应用播放参数
                    mediaPlayerSetParamsMethod.invoke(mediaPlayer, playbackParams);
                }
            }

            // Reached only when no step threw; on failure currentPlaybackSpeed keeps its previous
            // value.
            currentPlaybackSpeed = speed;
            Log.d("SeriesLessonsMessageInfoActivity", "播放速度设置成功: " + speed + "x");

        } catch (Exception e) {
            // Any failure, such as PlaybackParams being absent on older platforms (it was added in
            // API 23) or a rejected speed, ends up here and is shown as a toast.
            Log.e("SeriesLessonsMessageInfoActivity", "设置播放速度失败", e);
            Toast.makeText(SeriesLessonsMessageInfoActivity.this, "设置倍速失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示软键盘
     */

    private void showSoftKeyboard(final View view) {
        if (view == null) {
            return;
        }

        // 确保在主线程中执行
        runOnUiThread(new Runnable() {
            // Posted to the UI thread so this method can be called from any thread.
            @Override
            public void run() {
                // 尝试获取焦点
                if (view.requestFocus()) {

                    // 获取软键盘管理器并显示
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // 使用 SHOW_IMPLICIT 标志显示键盘
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

                        // 延迟检查键盘是否真的显示了
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // If after 100 ms the input method is not active for this view,
                                // the keyboard is forced open.
                                if (!imm.isActive(view)) {
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                }
                            }
                        }, 100);
                    }
                }
            }
        });
    }

    /**
     * 隐藏软键盘
     */
    private void hideSoftKeyboard() {
        // A focused view is needed for its window token; with nothing focused, this does nothing.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * 清除除指定EditText外的其他焦点
     */
    private void clearOtherFocus() {
        // 清除标题的焦点
        if(tvTitle != null){
            tvTitle.clearFocus();
        }

        // 清除当前获得焦点的视图
        View currentFocus = getCurrentFocus();
        // The comment box keeps its focus; the title's focus is always cleared above.
        if (currentFocus != null && currentFocus != etMyFoum) {
            currentFocus.clearFocus();
        }
    }
}
