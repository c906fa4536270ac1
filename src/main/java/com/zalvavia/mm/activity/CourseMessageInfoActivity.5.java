package com.zalvavia.mm.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.bean.CourseMessageInfoBean;
import com.zalvavia.mm.bean.EventBusMessageEvent;

import org.greenrobot.eventbus.EventBus;

public class CourseMessageInfoActivity extends BaseActivity{

    private int courseId;
    private LinearLayout llPlayBack;
    private MediaController mediaController;
    private int playTime;
    private VideoView vvVideo;
    private boolean videoEnd = false;
    private boolean isActivityDestroyed = false;
    private int playStatus;
    private boolean isLivePlayback = false; // 标记是否为直播回放
    private CourseMessageInfoBean courseMessageInfoBean;
    private int maxPlayedPosition = 0;
    private boolean isVideoCompleted = false;

    // ========== 视频播放防并发字段 ==========
    // 当前已成功/正在加载的视频地址，用于同地址防重入
    private String currentVideoPath = null;
    // true = 视频正在加载中，防并发重入
    private volatile boolean isVideoLoading = false;
    // 最近一次调用 videoplayer 的时间（毫秒），用于同地址短时间内防重复
    private long lastVideoLoadMs = 0;
    // 同地址防重复时间窗口（毫秒）：在此窗口内相同 URL 的重复调用将被忽略
    private static final long VIDEO_LOAD_DEBOUNCE_MS = 1500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isPlaybackCompleted = false;
    private volatile boolean isCourseSocketAvailable = false;
    private Handler loadTimeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * Bridge between setupEnhancedVideoListeners and videoplayer, so the three MediaPlayer events
     * can use the local retry state.
     */
    interface VideoPlaybackListener {
        void onPrepared(MediaPlayer mp);
        void onError(int what, int extra);
        void onInfo(int what, int extra);
    }

    /**
     * Loads and prepares videoPath. It returns early on an empty path, a destroyed or finishing
     * activity, or after videoEnd is set. Whether playback actually starts depends on playStatus,
     * playTime and whether the course socket is available.
     */
    private void videoplayer(String videoPath) {
        if (vvVideo == null || isFinishing() || isDestroyed() || isActivityDestroyed || TextUtils.isEmpty(videoPath)) {
            return;
        }

        // 如果视频已经播放结束，不再重新加载播放链接
        if (videoEnd) {
            return;
        }

        // ====== WebSocket 可用性控制：决定是否允许视频完整播放 ======
        // WebSocket 不可用时，暂停起播以等待连接，但提前加载，随时可播放
        // WebSocket 可用时，正常播放
        boolean wsNotAvailable = !isCourseSocketAvailable;
        Log.d("CourseMessageInfoActivity", "videoplayer 起播，当前 WebSocket 可用=" + isCourseSocketAvailable + "，将" + (wsNotAvailable ? "延迟起播" : "正常起播"));

        // ====== 防并发视频加载保护 ======
        // 防重入1：同一视频地址正在加载中，忽略本次重复调用
        long now = System.currentTimeMillis();
        // Guard 1 blocks the same path while isVideoLoading is true. onError clears the flag so a
        // retry of that path gets through.
        if (videoPath.equals(currentVideoPath) && isVideoLoading) {
            Log.w("CourseMessageInfoActivity", "videoplayer 防重入：同一地址仍在加载中，忽略重复调用");
            return;
        }
        // 防重入2：同一视频地址在极短时间（< VIDEO_LOAD_DEBOUNCE_MS）内被重复调用，忽略
        if (videoPath.equals(currentVideoPath) && (now - lastVideoLoadMs) < VIDEO_LOAD_DEBOUNCE_MS) {
            Log.w("CourseMessageInfoActivity", "videoplayer 防重入：" + (now - lastVideoLoadMs) + "ms 内同地址重复调用，忽略");
            return;
        }

        // 真正加载新视频之前才更新地址/时间戳，确保防重入状态正确
        currentVideoPath = videoPath;
        lastVideoLoadMs = now;
        isVideoLoading = true;

        // 隐藏播放回放按钮
        if (llPlayBack != null) {
            llPlayBack.setVisibility(View.GONE);
        }

        // 重置视频播放器状态
        resetVideoPlayerState();

        // 显示加载状态并启动超时监控
        showLoadingState(true);
        startLoadTimeoutMonitor();

        // A one-element array lets the anonymous listener count retries. Each new videoplayer call
        // starts again from 0.
        final int[] retryCount = {0};
        final int maxRetryCount = 3;

        Uri videoUri = Uri.parse(videoPath);
        vvVideo.setVideoURI(videoUri);

        setupEnhancedVideoListeners(new VideoPlaybackListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 视频准备成功，取消超时监控
                cancelLoadTimeoutMonitor();

                // Prepare can arrive after the activity starts finishing, so the view work is
                // skipped then.
                if (vvVideo != null && !isFinishing() && !isDestroyed()) {
                    showLoadingState(false);

                    // 设置视频缩放模式为全屏填充，优先填满横屏布局
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

                    // 根据视频尺寸调整容器
                    int videoWidth = mp.getVideoWidth();
                    int videoHeight = mp.getVideoHeight();
                    // A size of 0 (unknown, or no video track) leaves the container as it is.
                    if (videoWidth > 0 && videoHeight > 0) {
                        adjustVideoContainer(videoWidth, videoHeight);
                    }

                    // 根据播放状态设置控制器
                    if (playStatus == 1) {
                        setupMediaController();
                        // ====== WebSocket 不可用时，禁用前后拖动控制条以防跳过视频 ======
                        if (!isCourseSocketAvailable) {
                            // With the socket unavailable, the controller is locked so the user
                            // cannot seek past the video.
                            disableVideoControlLocked();
                        }
                    } else {
                        vvVideo.setMediaController(null);
                        if (mediaController != null) {
                            mediaController.hide();
                        }
                    }

                    // 处理直播回放的起始时间（已含起播时间校验，见下方逻辑）
                    if (playStatus == 3 && isLivePlayback) {
                        Log.d("CourseMessageInfoActivity", "直播回放：准备从指定时间点播放");
                        int duration = vvVideo.getDuration();
                        Log.d("CourseMessageInfoActivity", "视频总时长: " + duration + "ms");
                        Log.d("CourseMessageInfoActivity", "目标播放位置: " + playTime + "ms");

                        if (playTime > 0 && playTime < duration) {
                            // 直播回放指定播放起始时间校验：
                            // 目标位置 = MIN(目标播放位置, 当前视频总时长 - 2000ms)
                            // 取两者较小值，避免播放位置超出视频可用范围
                            final int maxStartTime = Math.max(0, duration - 2000); // 留2秒缓冲
                            final int targetPosition = Math.max(0, Math.min(playTime, maxStartTime));
                            Log.d("CourseMessageInfoActivity", "直播回放：跳转到 " + targetPosition + "ms 开始播放");

                            vvVideo.seekTo(targetPosition);

                            // ====== WebSocket 不可用时，seekTo 后不起播，等待连接后再播放 ======
                            if (!isCourseSocketAvailable) {
                                // The video is left seeked but not started. Nothing in this
                                // callback starts it later.
                                return;
                            }

                            // WebSocket 可用时，延迟播放
                            mainHandler.postDelayed(() -> {
                                if (vvVideo != null && !isFinishing()) {
                                    vvVideo.start();
                                    startProgressMonitoring();
                                    Log.d("CourseMessageInfoActivity", "直播回放：从位置 " + targetPosition + " 开始播放");
                                }
                            }, 300);
                        } else {
                            // Starting and then pausing when the socket is down leaves the player
                            // prepared and paused at the beginning.
                            vvVideo.start();
                            startProgressMonitoring();
                            // 如果 WebSocket 不可用，暂停播放等待连接
                            if (!isCourseSocketAvailable && vvVideo != null) {
                                vvVideo.pause();
                            }
                            Log.d("CourseMessageInfoActivity", "直播回放：从头开始播放");
                        }
                    } else {
                        // 普通视频或历史回放：检查是否需要从指定位置开始
                        if (playTime > 0) {
                            int duration = vvVideo.getDuration();
                            // No upper bound is checked before this, so the seek is capped 1 s
                            // before the end. Example: duration 600,000 and playTime 700,000 give
                            // 599,000. A clip shorter than 1 s gives a negative value, which the
                            // Math.max below turns into 0.
                            int safeSeekPosition = Math.min(playTime, duration - 1000);
                            if (!isCourseSocketAvailable) {
                                // WebSocket 不可用：seek 到目标位置后不起播，等待连接
                                vvVideo.seekTo(Math.max(0, safeSeekPosition));
                                return;
                            }
                            vvVideo.seekTo(Math.max(0, safeSeekPosition));
                            mainHandler.postDelayed(() -> {
                                if (vvVideo != null && !isFinishing()) {
                                    vvVideo.start();
                                    startProgressMonitoring();
                                    Log.d("CourseMessageInfoActivity", "视频从位置 " + safeSeekPosition + " 开始播放");
                                }
                            }, 300);
                        } else {
                            vvVideo.start();
                            startProgressMonitoring();
                            // 如果 WebSocket 不可用，暂停播放等待连接
                            if (!isCourseSocketAvailable && vvVideo != null) {
                                vvVideo.pause();
                            }
                            Log.d("CourseMessageInfoActivity", "视频从头开始播放");
                        }
                    }
                }
            }

            @Override
            public void onError(int what, int extra) {
                // 视频出错，取消超时监控
                cancelLoadTimeoutMonitor();
                showLoadingState(false);
                // 加载失败，清除防重入标记，允许用户重试/重新加载同一地址
                isVideoLoading = false;
                Log.e("CourseMessageInfoActivity", "视频播放错误 - what: " + what + ", extra: " + extra);
                handleVideoError(what, extra, videoPath, retryCount, maxRetryCount);
            }

            @Override
            public void onInfo(int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Log.d("CourseMessageInfoActivity", "开始缓冲");
                        showLoadingState(true);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Log.d("CourseMessageInfoActivity", "缓冲结束");
                        showLoadingState(false);
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                        Log.d("CourseMessageInfoActivity", "视频轨道滞后");
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        Log.d("CourseMessageInfoActivity", "开始渲染视频");
                        showLoadingState(false);
                        break;
                }

                setupPlaybackStateMonitoring();
            }
        });

        // 添加视频播放完成监听器
        vvVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("CourseMessageInfoActivity", "视频播放完成");

                // 标记当前视频播放已完成
                isVideoCompleted = true;
                // 记录最大播放位置为视频总时长
                maxPlayedPosition = vvVideo.getDuration();

                // ====== 直播结束判定：检查是否到达直播结束时间 ======
                // 重置状态：播放完成后，如果当前是直播模式但直播已结束，切换到回放模式
                if (playStatus == 3 && courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                    // Both fields are taken as seconds and scaled to ms. Example: start 1,000 s
                    // plus length 3,600 s gives an end of 4,600,000 ms.
                    long liveEndMs = courseMessageInfoBean.getData().getStart_datetime().intValue() * 1000L
                            + courseMessageInfoBean.getData().getResource_total_times().intValue() * 1000L;
                    long nowMs = System.currentTimeMillis();
                    if (nowMs >= liveEndMs) {
                        // 直播时间已到，切换到回放模式
                        playStatus = 1;
                        Log.d("CourseMessageInfoActivity", "直播已结束，切换为回放状态");
                        // 清除直播结束后的阻断状态，允许历史回放
                        clearPlaybackCompletionStatus();
                    }
                }

                // 处理直播播放完成后显示播放回放按钮
                if (playStatus == 3) {
                    llPlayBack.setVisibility(View.VISIBLE);
                }


                // 直播结束通知
                if (vvVideo != null) {
                    int duration = vvVideo.getDuration();
                    // Dividing by 1000 truncates to whole seconds, e.g. 125,600 ms is sent as 125.
                    EventBusMessageEvent event = new EventBusMessageEvent(
                            duration / 1000, // 视频总时长（秒）
                            0
                    );
                    EventBus.getDefault().post(event);
                }

                // 非直播时记录回放时间
                if (playStatus != 3) {
                    getPlayBackTime();
                }

                // 清理定时器
                cleanupTimer();

                // 根据课程状态处理
                if (playStatus == 1) {
                    // 回放视频：重新设置播放控制器
                    vvVideo.setMediaController(new MediaController(CourseMessageInfoActivity.this));
                } else {
                    // 直播或追播：隐藏控制器
                    if (mediaController != null && mediaController.isShowing()) {
                        mediaController.hide();
                    }
                }

                // 标记播放已完成
                isVideoCompleted = true;
                isPlaybackCompleted = true;

                // 确保最大播放位置为视频时长（用于显示已看完）
                int duration = vvVideo.getDuration();
                maxPlayedPosition = duration;

                // 注意：本地不存储，以服务器 complete_playback_at 为准
                Log.d("CourseMessageInfoActivity", "视频播放完成，本地不存储，以服务器 complete_playback_at 为准");
            }
        });
    }

    /**
     * Lookup order is the Intent extra (already in ms), then start_datetime (seconds, scaled to
     * ms), then the cached value. The result is 0 when none is set or any step throws.
     */
    private long getLiveStartTime() {
        try {
            // 优先从Intent参数获取
            Intent intent = getIntent();
            long liveStartTime = intent.getLongExtra("liveStartTime", 0L);

            if (liveStartTime > 0) {
                return liveStartTime;
            }

            // 如果Intent中没有，则从课程信息获取
            if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                // The value is read as seconds, so it is multiplied by 1000 below to match the ms
                // Intent value.
                long start_datetime = courseMessageInfoBean.getData().getStart_datetime().intValue();
                if (start_datetime > 0) {
                    return start_datetime * 1000L;
                }
            }

            // 从SharedPreferences获取缓存的时间戳
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            // The key is per course, so each course caches its own start time.
            String key = "live_start_time_" + courseId;
            return sharedPreferences.getLong(key, 0L);

        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "获取直播开始时间失败", e);
            return 0L;
        }
    }

    /**
     * 保存直播开始时间到 SharedPreferences
     * @param startTime 直播开始时间戳（毫秒）
     */
    private void saveLiveStartTime(long startTime) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            String key = "live_start_time_" + courseId;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(key, startTime);
            // apply writes asynchronously and does not report failure. The catch only covers
            // exceptions thrown before this point.
            editor.apply();
            Log.d("CourseMessageInfoActivity", "保存直播开始时间: " + startTime + " 键: " + key);
        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "保存直播开始时间失败", e);
        }
    }
    // 启动加载超时监控
    private void startLoadTimeoutMonitor() {
        // Removing first keeps at most one pending 30 s timeout, however often loading restarts.
        loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable);
        loadTimeoutHandler.postDelayed(loadTimeoutRunnable, 30000);
        Log.d("CourseMessageInfoActivity", "开始加载超时监控，超时时间：30000ms");
    }

    // 取消加载超时监控
    private void cancelLoadTimeoutMonitor() {
        loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable);
        Log.d("CourseMessageInfoActivity", "取消加载超时监控");
    }

    // 使用AlertDialog的重试对话框
    private void showRetryDialog(String message) {
        // Showing a dialog on a finishing or destroyed activity would fail, so this returns early.
        if (isFinishing() || isDestroyed()) return;

        new AlertDialog.Builder(this)
                .setTitle("播放失败")
                .setMessage(message + "\n是否重试？")
                .setPositiveButton("重试", (dialog, which) -> {
                    // 重新播放视频
                    if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                        // Retry reloads link_url from the course data, not the path that failed.
                        // If the link is empty, the dialog closes and nothing happens.
                        String videoUrl = courseMessageInfoBean.getData().getLink_url();
                        if (videoUrl != null && !videoUrl.isEmpty()) {
                            videoplayer(videoUrl);
                        }
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    finish();
                })
                .setCancelable(false)
                .show();
    }


}
