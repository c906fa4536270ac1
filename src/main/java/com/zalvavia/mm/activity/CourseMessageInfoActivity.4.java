package com.zalvavia.mm.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.bean.CourseMessageInfoBean;
import com.zalvavia.mm.bean.EventBusMessageEvent;
import com.zalvavia.mm.websocket.CourseWebSocketDelegate;
import com.zalvavia.mm.websocket.SocketClientService;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class CourseMessageInfoActivity extends BaseActivity {
    // 播放控制相关
    private boolean isActivityPaused = false;  // 标记Activity是否在后台
    private boolean isAgainTime = false;

    // 播放控制相关
    private boolean isActivityDestroyed = false; // 标记Activity是否已销毁

    // 视频状态检测相关字段
    private boolean isProgressMonitoringStarted = false; // 标记是否已经开始进度监控
    private final Object monitorLock = new Object();
    private TimerTask videoTimerTask;
    private Timer videoTimer;

    private String currentVideoPath = null; // 当前加载的视频路径
    private volatile boolean isVideoLoading = false; // 是否正在加载视频

    //webSocket
    private Handler reportHandler = new Handler(Looper.getMainLooper()); // 进度上报Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper()); // 主线程Handler（用于UI状态变化）


    // 进度监控相关
    private volatile boolean isStateMonitorRunning = false;
    private boolean watchInitSucceeded = false;

    //webSocket
    private boolean isPlaybackCompleted = false; // 标记是否已播放完成（服务器下发）

    // 处理超时的Handler
    private Handler loadTimeoutHandler = new Handler(Looper.getMainLooper());

    private CountDownTimer countDownTimersTask;
    private CountDownTimer countDownTimerTask;
    private AlertDialog delDialog;
    //webSocket 服务
    private SocketClientService.SocketClientBinder binder;
    private SocketClientService sClientService;
    private Intent bindIntent;
    private Intent intent;
    private CourseWebSocketDelegate courseWebSocket;
    private CountDownTimer countDownTimer;
    private CountDownTimer playCountDownTimer;


    private MediaController mediaController;

    private CourseMessageInfoBean courseMessageInfoBean;
    private int currentPosition;
    private FrameLayout flInvalidVideo;
    private LinearLayout llPlayBack;
    private int playStatus;
    private int playTime;
    private VideoView vvVideo;


    /**
     * The server flag set in memory wins. Otherwise the bean's complete_playback_at decides, where
     * any value above 0 counts as completed. Without data the answer is false.
     */
    private boolean checkIfPlaybackCompleted() {
        // 首先检查服务器数据
        if (isPlaybackCompleted) {
            Log.d("CourseMessageInfoActivity", "播放完成状态（服务器下发）: true");
            return true;
        }

        if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
            boolean completed = courseMessageInfoBean.getData().getComplete_playback_at() > 0;
            Log.d("CourseMessageInfoActivity", "播放完成状态（服务器下发）: " + completed);
            return completed;
        }

        // 默认未完成
        Log.d("CourseMessageInfoActivity", "播放完成状态: 服务器数据未就绪，默认未完成");
        return false;
    }

    /**
     * Resets only in-memory position and completion, then seeks to 0. It posts an
     * EventBusMessageEvent(0, 0) so subscribers reset their progress too.
     */
    private void resetPlaybackForNewStart() {
        Log.d("CourseMessageInfoActivity", "=== 重置播放状态以便重新开始 ===");

        // 仅重置内存状态，不读写本地
        playTime = 0;
        currentPosition = 0;

        clearPlaybackCompletionStatus();

        if (vvVideo != null) {
            vvVideo.seekTo(0);
        }

        // 重置进度上报状态（通过EventBus）
        EventBus.getDefault().post(new EventBusMessageEvent(0, 0));

        Log.d("CourseMessageInfoActivity", "播放状态已重置为从头开始");
    }

    private void clearPlaybackCompletionStatus() {
        // 仅清除内存中的状态，不写入本地
        isPlaybackCompleted = false;
        Log.d("CourseMessageInfoActivity", "播放完成状态已清除（仅内存，本地不存储）");
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityPaused = true;

        // 上报暂停时的进度
        if (!isPlaybackCompleted && watchInitSucceeded && courseWebSocket != null && vvVideo != null) {
            int seconds = vvVideo.getCurrentPosition() / 1000;
            courseWebSocket.reportProgress("pause", seconds);
        }
        // 1) 停止所有后台线程
        cleanupTimer();

        // 2) 内存保存当前进度（不写本地）
        if (vvVideo != null) {
            currentPosition = vvVideo.getCurrentPosition();
            Log.d("CourseMessageInfoActivity", "onPause: 内存保存当前位置=" + currentPosition + "ms（不写本地）");
        }

        // Makes resumeTimers skip getStopTime in playback mode after the activity has been paused
        // once.
        isAgainTime = true;
        if (mediaController != null && mediaController.isShowing()) {
            mediaController.hide();
        }

        // 保存倒计时状态 + 暂停倒计时
        saveCountDownState();
        pauseCountDownTimer();

        // Live mode (3) is left playing while paused. Other modes pause the video.
        if (playStatus != 3) {
            if (vvVideo != null && vvVideo.isPlaying()) {
                vvVideo.pause();
            }
        }
        // 4) 安全清理所有Timer
        cleanupUITimers();

        // 5) 取消定时器
        if (playCountDownTimer != null) playCountDownTimer.cancel();
        if (countDownTimer != null) countDownTimer.cancel();
        if (countDownTimerTask != null) {
            countDownTimerTask.cancel();
            countDownTimerTask = null;
        }
        if (countDownTimersTask != null) {
            countDownTimersTask.cancel();
            countDownTimersTask = null;
        }
        if (delDialog != null) {
            delDialog.cancel();
            delDialog = null;
        }

        // The isRegistered check keeps the unregister harmless when onPause and onDestroy both
        // run.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // 6) 恢复竖屏
        exitFullscreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (courseWebSocket != null) {
            courseWebSocket.disconnect();
        }

        // 设置销毁标志，阻止新的异步操作
        isActivityDestroyed = true;
        isVideoLoading = false;
        currentVideoPath = null;

        // 清除所有Handler消息
        mainHandler.removeCallbacksAndMessages(null);
        reportHandler.removeCallbacksAndMessages(null);
        loadTimeoutHandler.removeCallbacksAndMessages(null);

        // 停止所有后台任务
        isStateMonitorRunning = false;
        cleanupTimer();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (vvVideo != null && vvVideo.getDuration() > 0) {
            int currentSeconds = vvVideo.getCurrentPosition() / 1000;
            if (currentSeconds > 0) {
                Log.d("CourseMessageInfoActivity", "onDestroy 发送最终进度: " + currentSeconds + "秒");
            }
        }

        if (mediaController != null) {
            mediaController.hide();
            mediaController = null;
        }

        // 停止视频播放
        VideoView videoToStop = vvVideo;
        if (videoToStop != null) {
            videoToStop.stopPlayback();
            vvVideo = null;
        }

        if (playCountDownTimer != null) {
            playCountDownTimer.cancel();
            playCountDownTimer = null;
        }
        saveCountDownState();
        cancelExistingCountDownTimer();

        // 释放所有定时器
        if (countDownTimerTask != null) {
            countDownTimerTask.cancel();
            countDownTimerTask = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (countDownTimersTask != null) {
            countDownTimersTask.cancel();
            countDownTimersTask = null;
        }

        cleanupTimer();

        // 清理图片资源
        if (flInvalidVideo.getBackground() instanceof BitmapDrawable) {
            BitmapDrawable drawable = (BitmapDrawable) flInvalidVideo.getBackground();
            if (drawable.getBitmap() != null) {
                drawable.getBitmap().recycle();
            }
        }

        // bindIntent decides whether an unbind is attempted. A failure is only logged, so
        // destruction always continues.
        if (bindIntent != null) {
            try {
                unbindService(serviceConnection);
                Log.d("CourseMessageInfoActivity", "WebSocket 服务已解绑（保持后台运行）");
            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "解绑服务失败", e);
            }
        }
    }

    /**
     * Runs under monitorLock, so cancellation and the flag reset happen together. Both flags
     * return to false, so monitoring can be started again later.
     */
    private void cleanupUITimers() {
        synchronized (monitorLock) {
            if (videoTimerTask != null) {
                videoTimerTask.cancel();
                videoTimerTask = null;
            }
            if (videoTimer != null) {
                videoTimer.cancel();
                videoTimer = null;
            }
            isProgressMonitoringStarted = false;
            isStateMonitorRunning = false;
        }
    }

    /**
     * Android throws IllegalArgumentException when the connection is not bound; that case is
     * logged as a warning. binder and sClientService are cleared in every case.
     */
    private void unbindWebSocketService() {
        Log.d("CourseMessageInfoActivity", "开始解绑WebSocket服务");
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                Log.d("CourseMessageInfoActivity", "WebSocket服务已解绑");
            }
        } catch (IllegalArgumentException e) {
            Log.w("CourseMessageInfoActivity", "解绑服务时发生异常（可能已解绑）: " + e.getMessage());
        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "解绑服务异常: " + e.getMessage());
        } finally {
            binder = null;
            sClientService = null;
        }
    }

    /**
     * Unbind runs before stopService. The intent references are cleared in finally, so a second
     * call does no stop.
     */
    private void stopWebSocketServiceCompletely() {
        Log.d("CourseMessageInfoActivity", "开始完全停止WebSocket服务");

        try {
            // 1. 解绑服务
            unbindWebSocketService();

            // 2. 停止服务
            if (intent != null) {
                boolean stopped = stopService(intent);
                Log.d("CourseMessageInfoActivity", "调用 stopService, 返回值: " + stopped);
            }

        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "停止WebSocket服务异常: " + e.getMessage());
        } finally {
            // 3. 清空引用
            intent = null;
            bindIntent = null;
            Log.d("CourseMessageInfoActivity", "WebSocket服务相关引用已清空");
        }
    }

    private void restoreVideoProgress() {
        // 回放状态（playStatus == 2）不在此恢复进度
        if (vvVideo == null || playStatus == 2) return;

        int seekPosition = 0;

        if (playStatus == 3) {
            // 直播：按开播后的运行时长计算
            long liveStart = getLiveStartTime();
            if (liveStart > 0) {
                long replaySeconds = 0;
                if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                    replaySeconds = courseMessageInfoBean.getData().getResource_total_times();
                }
                long current = System.currentTimeMillis();
                long diff = current - liveStart;
                long runtimeSeconds = diff / 1000;

                // A live position is used only if the stream has started and is still inside the
                // resource length. Started 120 s ago with a total of 3600 s gives a seek to 120000
                // ms. A total of 0 or less means no upper limit.
                boolean valid = runtimeSeconds > 0 &&
                        (replaySeconds <= 0 || runtimeSeconds < replaySeconds);
                if (valid) {
                    seekPosition = (int)(runtimeSeconds * 1000);
                    Log.d("CourseMessageInfoActivity", "直播回放进度（运行时计算，不存本地）: " + runtimeSeconds + "s");
                }
            }

        } else {
            // 其他状态：一律服务器
            int progress = 0;
            if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                progress = courseMessageInfoBean.getData().getProgress_times();
            }
            Log.d("CourseMessageInfoActivity", "进度恢复决策（仅服务器） - progress_times=" + progress + "s");
            // progress_times is in seconds. 45 becomes a seek of 45000 ms.
            if (progress > 0) seekPosition = progress * 1000;
        }

        // 兜底
        if (seekPosition == 0 && playTime > 0) {
            Log.d("CourseMessageInfoActivity", "使用playTime进度: " + playTime + "ms");
            seekPosition = playTime;
        }

        // 跳转
        if (seekPosition > 0 && vvVideo.getDuration() > 0) {
            // Keep the seek at least 2000 ms before the end, and never below 0. With duration
            // 90000 and target 95000 this seeks to 88000. With duration 1500 the limit is -500, so
            // it seeks to 0.
            int safe = Math.min(seekPosition, vvVideo.getDuration() - 2000);
            safe = Math.max(0, safe);
            vvVideo.seekTo(safe);
            Log.d("CourseMessageInfoActivity", "最终恢复位置（服务器进度）: " + safe + "ms");
        }
    }

    private void safeSeekTo(int targetPosition) {
        if (vvVideo == null) return;

        try {
            int duration = vvVideo.getDuration();
            if (duration > 0) {
                // Same clamp as restoreVideoProgress. A target of 60000 in a 61000 ms video
                // becomes 59000. A video shorter than 2000 ms always seeks to 0.
                int safePosition = Math.min(targetPosition, duration - 2000);
                safePosition = Math.max(0, safePosition);

                Log.d("CourseMessageInfoActivity", "安全跳转: " + safePosition + "ms (原位置: " + targetPosition + "ms)");
                vvVideo.seekTo(safePosition);

                // Restart playback 300 ms after the seek, and only if the video is idle and the
                // activity is not finishing. onDestroy removes this callback through mainHandler.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (vvVideo != null && !vvVideo.isPlaying() && !isFinishing()) {
                            vvVideo.start();
                            Log.d("CourseMessageInfoActivity", "恢复播放完成");
                        }
                    }
                }, 300);
            } else {
                Log.w("CourseMessageInfoActivity", "视频时长未知，无法安全跳转");
            }
        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "跳转失败", e);
            // If the seek throws, playback still restarts from wherever the video is.
            if (vvVideo != null && !vvVideo.isPlaying()) {
                vvVideo.start();
            }
        }
    }

    /**
     * Only playback mode (2) and reservation mode (1) act here. Playback fetches the stop time
     * only while isAgainTime is still false.
     */
    private void resumeTimers() {
        if (playStatus == 2) {
            // 回放模式
            if (!isAgainTime){
                Log.e("CourseMessageInfoActivity", "resumeTimers11111: " );
                getStopTime();
            }

        } else if (playStatus == 3) {
            // 直播模式：无需处理
        } else if (playStatus == 1) {
            // 预约模式：隐藏回放布局
            if (llPlayBack != null) {
                llPlayBack.setVisibility(View.GONE);
            }
        }
    }


}
