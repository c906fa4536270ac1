package com.zalvavia.mm.activity;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.bean.CourseMessageInfoBean;
import com.zalvavia.mm.websocket.CourseWebSocketDelegate;
import java.lang.reflect.Field;

/**
 * Plays one course video, holds playback until a watch-init request has answered, and reports
 * pause and progress over the course WebSocket. The init request runs on a worker thread; its
 * result and all other state flags are applied on the main thread.
 */
public class CourseMessageInfoActivity extends BaseActivity {

    private CourseWebSocketDelegate courseWebSocket;
    private TextView tvTitle;
    private ProgressBar pbLoading;

    private boolean isActivityPaused = false;  // 标记 Activity 是否暂停
    private boolean isActivityDestroyed = false;

    private VideoView vvVideo;
    private MediaController mediaController;
    private CourseMessageInfoBean courseMessageInfoBean;
    private int userId;
    private int courseId;
    private int columnCoursePlanId;
    private int playType;
    private volatile boolean isVideoLoading = false;

    private FrameLayout videoContainer;

    private int reportIntervalSec = 0; // 最小上报间隔（秒）

    private Handler reportHandler = new Handler(Looper.getMainLooper());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean isStateMonitorRunning = false; // 状态监听是否运行中
    private Runnable stateRunnable;

    private boolean wasPlaying = false;
    private boolean isPause = false;
    private boolean isDownTimer = false;
    private long remainingCountDownMillis = 0L;
    private boolean videoEnd = false;
    private int maxPlayedPosition = 0;
    private boolean isVideoCompleted = false;
    private boolean isPlaybackCompleted = false;
    private boolean watchInitSucceeded = false;
    private boolean isWatchInitRequesting = false;
    private boolean pendingFirstReportAfterConnect = false;

    private long watchStartTime = 0;      // 本次播放开始系统时间（毫秒）
    private int playStatus;           // 学习计划状态
    private int watchRecordTime;      // 进度上报间隔（秒）
    private int playTime;             // 已播放进度

    //视频的一些监听
    interface VideoPlaybackListener {
        void onPrepared(MediaPlayer mp);

        void onError(int what, int extra);

        void onInfo(int what, int extra);
    }

    private void setupEnhancedVideoListeners(VideoPlaybackListener listener) {
        if (vvVideo == null) return;

        // 准备监听器（增强版）
        vvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                watchStartTime = System.currentTimeMillis();
                isVideoLoading = false;

                int totalDurationMs = mp.getDuration();
                int totalDurationSec = totalDurationMs / 1000;
                Log.d("CourseMessageInfoActivity", "视频准备完成，总时长=" + totalDurationSec + "s");

                // 获取播放凭证
                if (!watchInitSucceeded && !isWatchInitRequesting && totalDurationSec > 0) {
                    // Set before the thread starts, so a second onPrepared during the request
                    // takes the waiting branch and does not send a second request.
                    isWatchInitRequesting = true;
                    // getWatchInitSync blocks, so it runs off the main thread; its result is
                    // handed back through runOnUiThread.
                    new Thread(() -> {
                        Log.e("CourseMessageInfoActivity", "getWatchInit 同步请求开始: " + System.currentTimeMillis());
                        int code = getWatchInitSync(userId, courseId, totalDurationSec);
                        Log.e("CourseMessageInfoActivity", "getWatchInit 同步请求结束: " + System.currentTimeMillis() + ", code=" + code);

                        runOnUiThread(() -> {
                            // Cleared on both outcomes, so after a failure the next onPrepared
                            // sends the request again.
                            isWatchInitRequesting = false;
                            if (code == 200) {
                                watchInitSucceeded = true;
                                Log.d("CourseMessageInfoActivity", "getWatchInit 成功");

                                if (listener != null) listener.onPrepared(mp);

                                if (reportIntervalSec > 0) {
                                    int minIntervalSec = reportIntervalSec;
                                }

                                // If the socket is not connected yet,
                                // pendingFirstReportAfterConnect records that the first report
                                // still has to be sent.
                                if (courseWebSocket != null && courseWebSocket.isConnected()) {
                                    courseWebSocket.sendFirstReport(columnCoursePlanId, courseId, playType, 1);
                                    Log.d("CourseMessageInfoActivity", "首次上报已发送");
                                } else {
                                    pendingFirstReportAfterConnect = true;
                                }

                                // Playback starts only after the first report has been sent or
                                // marked as pending.
                                executePlayAfterWatchInit(totalDurationMs, totalDurationSec);

                            } else {
                                Log.w("CourseMessageInfoActivity", "⚠️ getWatchInit 失败，code=" + code);
                                watchInitSucceeded = false;
                                // On failure the video is rewound and held paused.
                                // watchInitSucceeded stays false, so progress monitoring will not
                                // start.
                                vvVideo.seekTo(0);
                                vvVideo.pause();
                                Toast.makeText(CourseMessageInfoActivity.this, "初始化失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }).start();

                } else {
                    // 已经请求成功过 → 直接播放
                    if (watchInitSucceeded) {
                        Log.d("CourseMessageInfoActivity", "WatchInit 已成功过，直接播放");
                        if (listener != null) listener.onPrepared(mp);

                        executePlayAfterWatchInit(totalDurationMs, totalDurationSec);

                    } else if (isWatchInitRequesting) {
                        Log.d("CourseMessageInfoActivity", "WatchInit 正在请求中，等待结果");

                    } else {
                        // 兜底，totalDurationSec <= 0
                        Log.w("CourseMessageInfoActivity", "durationSec <= 0，跳过 getWatchInitSync，直接播放");
                        // Reached only when no request has succeeded or is running and the
                        // duration is 0 or less. Such media skips the request and counts as
                        // initialized.
                        watchInitSucceeded = true;
                        if (listener != null) listener.onPrepared(mp);
                        executePlayAfterWatchInit(totalDurationMs, totalDurationSec);
                    }
                }

                // 计算允许拖动到的最大位置
                maxPlayedPosition = 0;
                isVideoCompleted = false;

                // This runs right after the request thread starts, so the seek limit is set before
                // the init result arrives. A completion time from the server or a completion in
                // this session allows seeking over the whole duration.
                boolean alreadyCompleted = courseMessageInfoBean != null
                        && courseMessageInfoBean.getData() != null
                        && courseMessageInfoBean.getData().getComplete_playback_at() > 0;

                if (alreadyCompleted || isPlaybackCompleted) {
                    isVideoCompleted = true;
                    maxPlayedPosition = totalDurationMs > 0 ? totalDurationMs : 0;
                } else {
                    isVideoCompleted = false;
                    // maxPlayedPosition is compared with getCurrentPosition, which is in
                    // milliseconds, so playTime is used as a millisecond limit.
                    maxPlayedPosition = playTime > 0 ? playTime : 0;
                }

                // 启动剩余时长定时器
                if (playStatus != 2) {
                    // Posted rather than called, so the countdown starts after onPrepared returns.
                    // It does not start when playStatus is 2.
                    mainHandler.post(() -> getRemainingTime());
                }

                // SeekComplete 监听
                mp.setOnSeekCompleteListener(mp1 -> {
                    // Seeking is limited only when playStatus is 1 and the video is not complete.
                    // For example, with a limit of 90000 ms, a drag to 120000 ms is pulled back to
                    // 90000. That seekTo fires this listener again, and the check then passes.
                    if (playStatus != 1) return;
                    if (isVideoCompleted) return;
                    int currentVisualPos = vvVideo.getCurrentPosition();
                    if (currentVisualPos > maxPlayedPosition) {
                        vvVideo.seekTo(maxPlayedPosition);
                    }
                });

                // Turning selection off and on again restarts the title marquee. The 500 ms delay
                // lets the layout settle first.
                mainHandler.postDelayed(() -> {
                    if (tvTitle != null && !isFinishing()) {
                        tvTitle.setSelected(false);
                        tvTitle.setSelected(true);
                        tvTitle.requestFocus();
                    }
                }, 500);
            }
        });

        // 错误监听
        vvVideo.setOnErrorListener((mp, what, extra) -> {
            Log.e("CourseMessageInfoActivity", "视频播放错误: what=" + what + ", extra=" + extra);
            isVideoLoading = false;

            // 在主线程更新界面
            runOnUiThread(() -> {
                // 隐藏加载状态
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }

                // 显示错误信息
                   Toast.makeText(this, "视频播放失败", Toast.LENGTH_SHORT).show();
            });

            // Returning true stops VideoView from showing its own error dialog and from calling
            // the completion listener.
            return true; // 表示错误已处理
        });

        // Info监听（排查用）
        vvVideo.setOnInfoListener((mp, what, extra) -> {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    Log.d("CourseMessageInfoActivity", "视频第一帧渲染，开始播放");

                    break;
            }
            // Returning false leaves the default info handling in place.
            return false;
        });

        // 播放完成监听
        vvVideo.setOnCompletionListener(mp -> {
            Log.d("CourseMessageInfoActivity", "视频播放完成");
            videoEnd = true;
            isVideoCompleted = true;
            // 只在内存中记录完成状态，以服务器返回为准
            isPlaybackCompleted = true;
            Log.d("CourseMessageInfoActivity", "视频播放完成，本地不存储完成状态，以服务器为准");
        });
    }

    //处理视频错误
    private void handleVideoError(int what, int extra, String videoPath, int[] retryCount, int maxRetryCount) {
        // retryCount is a one-element array, so the count is shared by every call that gets the
        // same array. Once it reaches maxRetryCount, the error is only logged.
        runOnUiThread(() -> {
            // 根据错误码显示不同的错误信息
            String errorMessage;
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    errorMessage = "不支持的视频格式";
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    errorMessage = "视频格式不支持";
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    errorMessage = "网络错误，请检查网络连接";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    errorMessage = "视频文件损坏";
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    errorMessage = "服务端错误";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    errorMessage = "连接超时";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    errorMessage = "未知错误";
                    break;
                default:
                    errorMessage = "视频播放错误";
                    break;
            }

            Log.e("CourseMessageInfoActivity", errorMessage + " (code: " + what + ", extra: " + extra + ")");

            // 重试逻辑
            if (retryCount[0] < maxRetryCount) {
                retryCount[0]++;
                Log.d("CourseMessageInfoActivity", "尝试第 " + retryCount[0] + " 次重试");

                // 延迟重试
                mainHandler.postDelayed(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        showLoadingState(true);
                        videoplayer(videoPath);
                    }
                }, retryCount[0] * 2000); // 递增延迟
            }
        });
    }

    /**
     * 调整视频容器大小
     */
    private void adjustVideoContainer(int videoWidth, int videoHeight) {
        // A zero width or height would break the aspect-ratio division, so nothing is changed.
        if (videoContainer == null || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }

        runOnUiThread(() -> {
            try {
                // 获取屏幕尺寸
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;

                // 计算视频的宽高比
                float videoAspectRatio = (float) videoWidth / videoHeight;

                // 计算适合屏幕的高度
                int targetWidth = screenWidth;
                // Example: on a 1080x2340 screen, a 1920x1080 video gives a ratio of 1.778 and a
                // height of 607. The cap is 1638 and the floor is 607.
                int targetHeight = (int) (targetWidth / videoAspectRatio);

                // 限制最大高度为屏幕高度的70%
                int maxHeight = (int) (screenHeight * 0.7);
                if (targetHeight > maxHeight) {
                    targetHeight = maxHeight;
                }

                // 限制最小高度为屏幕宽度的56.25%（16:9比例）
                int minHeight = (int) (screenWidth * 0.5625);
                // The floor is applied after the cap, so it wins when the two conflict. On a
                // 2340x1080 screen the floor is 1316 and the cap is 756, so the height ends up
                // 1316.
                if (targetHeight < minHeight) {
                    targetHeight = minHeight;
                }

                // 更新容器布局参数
                ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
                if (params == null) {
                    // New params assume the container sits in a RelativeLayout.
                    params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, targetHeight);
                } else {
                    params.height = targetHeight;
                }

                videoContainer.setLayoutParams(params);
                videoContainer.requestLayout();

                // Only the height is applied. The width stays as the existing params have it, or
                // MATCH_PARENT when new params are made.
                Log.d("CourseMessageInfoActivity", "视频容器调整完成: " + targetWidth + "x" + targetHeight +
                        " (原始视频: " + videoWidth + "x" + videoHeight + ")");

            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "调整视频容器失败", e);
            }
        });
    }

    /**
     * 重置视频播放器状态
     */
    private void resetVideoPlayerState() {
        if (vvVideo != null) {
            // 停止当前播放
            vvVideo.stopPlayback();

            // 清空视频源
            vvVideo.setVideoURI(null);

            // 重置所有监听器
            vvVideo.setOnPreparedListener(null);
            vvVideo.setOnErrorListener(null);
            vvVideo.setOnInfoListener(null);
            vvVideo.setOnCompletionListener(null);
            vvVideo.setMediaController(null);

            Log.d("CourseMessageInfoActivity", "视频播放器状态已重置");
        }
    }

    /**
     * 设置播放状态统一监听
     */
    private void setupPlaybackStateMonitoring() {
        if (isStateMonitorRunning && stateRunnable != null) {
            Log.d("CourseMessageInfoActivity", "状态监控已在运行，跳过重复启动");
            return;
        }

        if (stateRunnable != null) {
            mainHandler.removeCallbacks(stateRunnable);
        }

        stateRunnable = new Runnable() {
            @Override
            public void run() {
                // 检查自己是否是最新实例
                if (stateRunnable != this) {
                    Log.w("CourseMessageInfoActivity", "状态监控旧实例已失效，自动终止");
                    return;
                }

                if (vvVideo != null && !isFinishing()) {
                    boolean isPlaying = vvVideo.isPlaying();

                    // State changes are found by polling every 500 ms, so a pause shorter than one
                    // poll may be missed. The pause position is sent in whole seconds, for example
                    // 65432 ms becomes 65.
                    if (!isPlaying && wasPlaying) {
                        Log.d("CourseMessageInfoActivity", "检测到播放→暂停状态变化");
                        pauseCountDownTimerWithVideo();
                        int pausePositionSec = vvVideo.getCurrentPosition() / 1000;
                        courseWebSocket.reportProgress("pause", pausePositionSec);
                        isPause = true;

                    } else if (isPlaying && !wasPlaying && isPause) {
                        Log.d("CourseMessageInfoActivity", "检测到暂停→播放状态变化");
                        resumeCountDownTimerWithVideo();
                        isPause = false;
                    } else if (isPlaying && wasPlaying && !isDownTimer && remainingCountDownMillis > 0) {
                        Log.d("CourseMessageInfoActivity", "持续播放中，确保倒计时运行");
                        getRemainingTime();
                    }

                    wasPlaying = isPlaying;
                }

                // 检查停止条件，继续下一轮
                if (!isFinishing() && !isDestroyed() && !isActivityDestroyed && isStateMonitorRunning) {
                    mainHandler.postDelayed(this, 500);
                } else {
                    isStateMonitorRunning = false;
                    Log.d("CourseMessageInfoActivity", "状态监控轮询已终止");
                }
            }
        };

        isStateMonitorRunning = true;
        mainHandler.post(stateRunnable);
    }

    /**
     * 显示/隐藏加载状态
     */
    private void showLoadingState(boolean isLoading) {
        // 使用 Runnable 包装确保在主线程执行
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pbLoading != null) {
                    pbLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
                }
                if (vvVideo != null) {
                    // 加载时让视频区域变暗
                    vvVideo.setAlpha(isLoading ? 0.3f : 1.0f);
                }
            }
        });
    }

    private boolean isProgressMonitoringStarted = false;
    private final Object monitorLock = new Object();
    private Runnable reportRunnable;

    private void startProgressMonitoring() {
        // Progress reporting requires a successful watch init.
        if (!watchInitSucceeded) {
            Log.w("CourseMessageInfoActivity", "WatchInit 未成功，不启动进度监控");
            return;
        }
        // The check and the set happen under one lock, so only one caller starts the loop.
        synchronized (monitorLock) {
            if (isProgressMonitoringStarted) {
                Log.d("CourseMessageInfoActivity", "进度监控已启动，跳过重复启动");
                return;
            }
            isProgressMonitoringStarted = true;
        }

        reportRunnable = new Runnable() {
            @Override
            public void run() {
                if (reportRunnable != this) {
                    Log.w("CourseMessageInfoActivity", "进度上报旧实例已失效，自动终止");
                    return;
                }

                // Clearing isProgressMonitoringStarted stops the loop at its next run.
                if (!isProgressMonitoringStarted) {
                    Log.d("CourseMessageInfoActivity", "进度监控已停止，终止本次轮询");
                    return;
                }

                // Activity在后台时不上报
                if (!isActivityPaused && vvVideo != null && vvVideo.isPlaying()) {
                    int currentPositionSec = vvVideo.getCurrentPosition() / 1000;
                    courseWebSocket.reportProgress("progress", currentPositionSec);
                }

                // The interval is watchRecordTime seconds, with a minimum of 1 s. A value of 0 or
                // less gives 1000 ms, and 15 gives 15000 ms.
                long nextIntervalMs = Math.max(
                        1000L,
                        watchRecordTime * 1000L
                );
                reportHandler.postDelayed(this, nextIntervalMs);
            }
        };

        reportHandler.post(reportRunnable);

        Log.d("CourseMessageInfoActivity", "进度监控已启动");
    }
    /**
     * 更新媒体控制器进度 - 通过反射调用
     */
    private void updateMediaControllerProgress() {
        // Refreshes only while the controller is showing.
        if (mediaController != null && mediaController.isShowing()) {
            // 通过反射触发进度刷新
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 反射调用 MediaController 内部的进度更新方法
                        Field field = mediaController.getClass().getDeclaredField("mUpdateProgress");
                        field.setAccessible(true);
                        Runnable updateProgress = (Runnable) field.get(mediaController);
                        if (updateProgress != null) {
                            // Removing the callback before posting keeps at most one refresh
                            // pending.
                            mediaController.getHandler().removeCallbacks(updateProgress);
                            mediaController.getHandler().post(updateProgress);
                        }
                    } catch (Exception e) {
                        Log.w("CourseMessageInfoActivity", "强制更新MediaController进度失败", e);
                    }
                }
            });
        }
    }

}
