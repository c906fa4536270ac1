package com.zalvavia.mm.activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.appcompat.app.AlertDialog;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.SeriesCourseListAdapter;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SeriesCourseInfoBean;
import com.zalvavia.mm.bean.SeriesCourseLikeBean;
import com.zalvavia.mm.bean.SeriesCourseListResultBean;
import com.zalvavia.mm.bean.SeriesLessonsMessageBean;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.websocket.CourseWebSocketDelegate;
import java.util.List;

/**
 * Plays one lesson of a series. Playback is gated on a WatchInit request and can auto-advance
 * through courseList, with like and collect toggles.
 */
public class SeriesLessonsMessageInfoActivity extends BaseActivity {

    // ==================== 视频播放核心控件 ====================
    private VideoView vvVideo;              // 系列课视频播放器
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private TextView tvTitle;
    private ImageView ivCollect;
    private ImageView ivLove;

    private int courseId;
    private int collectionType;

    // ==================== 接口请求相关 ====================
    private SeriesCourseListAdapter seriesCourseListAdapter;
    private SeriesCourseInfoBean seriesCourseInfoBean;
    private SeriesLessonsMessageBean seriesLessonsMessageBean;
    private List<SeriesCourseListResultBean.Data.List> list;
    private List<SeriesCourseListResultBean.Data.List> courseList;
    private CourseWebSocketDelegate courseWebSocket;

    // ==================== 视频播放状态 ====================
    private boolean isActivityDestroyed = false;
    private boolean videoEnd = false;
    private boolean isFullscreen = false;
    /**
     * True once WatchInit returned 200, or when the duration was under one second; later prepares
     * then play directly.
     */
    private boolean watchInitSucceeded;
    private boolean isWatchInitRequesting;
    /**
     * Set when the first report could not be sent because the WebSocket was not connected.
     */
    private boolean pendingFirstReportAfterConnect;
    private int reportIntervalSec;

    /**
     * 视频播放监听器接口
     */
    interface VideoPlaybackListener {
        void onPrepared(MediaPlayer mp);
        void onError(int what, int extra);

        void onInfo(int what, int extra);
    }

    /**
     * Sends a like (isLike 1) or an unlike. seriesLessonsMessageBean must already be loaded. Local
     * state and the icon change only on a CommentSuccessBean response, and failures are only
     * logged.
     */
    private void getSeriesCourseLike(int isLike) {
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());

        SeriesCourseLikeBean seriesCourseLikeBean = new SeriesCourseLikeBean();
        SeriesCourseLikeBean.Data data = new SeriesCourseLikeBean.Data
                (getPhoneUserId(), "0", seriesLessonsMessageBean.getData().getId(), 1, isLike, publicBean);
        seriesCourseLikeBean.setData(data);

        sendEncryptedPostRequest(Apitool.getSeriesCourseLikeUrl(), seriesCourseLikeBean.getData(),
                CommentSuccessBean.class, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {

                        Log.d("SeriesLessonsMessageInfoActivity", "onResponse课程点赞: " + response);

                        if (response instanceof CommentSuccessBean) {
                            CommentSuccessBean commentSuccessBean = (CommentSuccessBean) response;
                            if (commentSuccessBean.getData() != null) {
                                Toast.makeText(SeriesLessonsMessageInfoActivity.this,
                                        commentSuccessBean.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            // Any value other than 1 is stored as is_like 2 and shows the plain
                            // heart.
                            if (isLike == 1) {
                                seriesLessonsMessageBean.getData().setIs_like(1);
                                ivLove.setImageResource(R.mipmap.series_lessons_love_red);
                            } else {
                                seriesLessonsMessageBean.getData().setIs_like(2);
                                ivLove.setImageResource(R.mipmap.series_lessons_love);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d("SeriesLessonsMessageInfoActivity", "onFailure课程点赞: " + e.getMessage());
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("SeriesLessonsMessageInfoActivity", "onError课程点赞: " + error);
                    }
                });
    }

    // 课程收藏
    private void getSeriesCourseCollect(int isCollect) {
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());

        SeriesCourseLikeBean seriesCourseLikeBean = new SeriesCourseLikeBean();
        SeriesCourseLikeBean.Data data = new SeriesCourseLikeBean.Data
                (getPhoneUserId(), "0", seriesLessonsMessageBean.getData().getId(), 1, isCollect, publicBean);
        seriesCourseLikeBean.setData(data);
        sendEncryptedPostRequest(Apitool.getSeriesCourseCollectUrl(), seriesCourseLikeBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d("SeriesLessonsMessageInfoActivity", "onResponse课程收藏: " + response);
                if (response instanceof CommentSuccessBean) {
                    CommentSuccessBean commentSuccessBean = (CommentSuccessBean) response;
                    if (commentSuccessBean.getMessage() != null) {
                        Toast.makeText(SeriesLessonsMessageInfoActivity.this, commentSuccessBean.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    if (isCollect == 1) {
                        seriesLessonsMessageBean.getData().setIs_collect(1);
                        ivCollect.setImageResource(R.mipmap.series_lessons_collection_red);
                    } else {
                        seriesLessonsMessageBean.getData().setIs_collect(2);
                        ivCollect.setImageResource(R.mipmap.series_lessons_collection);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("SeriesLessonsMessageInfoActivity", "onFailure课程收藏: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("SeriesLessonsMessageInfoActivity", "onError课程收藏: " + error);
            }
        });
    }

    // ==================== 视频播放器方法 ====================
    /**
     * 初始化视频播放器
     * @param videoUrl 视频播放地址
     */
    private void videoplayer(String videoUrl) {
        // Reloading is refused once the activity is closing, and also while videoEnd is true.
        if (vvVideo != null && !isFinishing() && !isDestroyed() && !isActivityDestroyed) {

            if (videoEnd){
                return;
            }

            resetVideoPlayerState(); // 重置状态
            showLoadingState(true); // 显示加载状态
            startLoadTimeoutMonitor(); // 开始加载超时监控


            // 重试计数器
            final int[] retryCount = {0};
            final int maxRetryCount = 3;

            // 创建视频资源
            Uri uri = Uri.parse(videoUrl);
            vvVideo.setVideoURI(uri);

            // 设置增强监听器
            setupEnhancedVideoListeners(new CourseMessageInfoActivity.VideoPlaybackListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    cancelLoadTimeoutMonitor();
                    showLoadingState(false);

                    // Scales the video to fill the view, cropping whatever overflows.
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

                    int videoWidth = mp.getVideoWidth();
                    int videoHeight = mp.getVideoHeight();
                    // The size can be 0 when it is not yet known, so the container is only resized
                    // for a real size.
                    if (videoWidth > 0 && videoHeight > 0) {
                        adjustVideoContainer(videoWidth, videoHeight);
                    }

                    int duration = vvVideo.getDuration();
                    tvTotalTime.setText(formatTime(duration));
                    tvCurrentTime.setText(formatTime(0));

                    showVideoControls();

                    if (isFullscreen) {
                        // Deferred 100 ms so the fullscreen layout runs after this prepare
                        // callback has returned.
                        new Handler().postDelayed(() -> {
                            adjustVideoLayoutForFullscreen();
                            setVideoScalingModeReflection();
                        }, 100);
                    }

                    Log.d("SeriesLessonsMessageInfoActivity", "listener.onPrepared: UI初始化完成，等待WatchInit结果决定是否播放");
                }

                @Override
                public void onError(int what, int extra) {
                    cancelLoadTimeoutMonitor();
                    showLoadingState(false);
                    Log.e("SeriesLessonsMessageInfoActivity", "视频播放错误 - what: " + what + ", extra: " + extra);
                    handleVideoError(what, extra, videoUrl, retryCount, maxRetryCount);
                }

                @Override
                public void onInfo(int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            Log.d("SeriesLessonsMessageInfoActivity", "开始渲染视频");
                            showLoadingState(false);
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            Log.d("SeriesLessonsMessageInfoActivity", "开始缓冲");
                            showLoadingState(true);
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            Log.d("SeriesLessonsMessageInfoActivity", "缓冲结束");
                            showLoadingState(false);
                            break;
                        case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                            Log.d("SeriesLessonsMessageInfoActivity", "视频轨道滞后");
                            break;
                    }
                }
            });
            // 设置播放完成监听器
            vvVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("SeriesLessonsMessageInfoActivity", "视频播放完成");

                    // Completion is recorded in the "userInfo" preferences as a flag plus the time
                    // it happened.
                    SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean("playCompleted",true);
                    edit.putLong("completionTimestamp", System.currentTimeMillis());
                    edit.apply();

                    updatePlayState(false);


                    // 检查是否需要自动播放下一个
                    if (collectionType == 2) {
                        // 重置状态允许重新点击播放
                        resetPlaybackForNewStart();
                    } else {
                        // 其他情况：自动播放下一个视频
                        autoPlayNextVideo();
                    }
                }
            });
        }
    }

    /**
     * 自动播放下一个视频
     */
    private void autoPlayNextVideo() {
        if (courseList == null || courseList.isEmpty()) {
            Log.d("SeriesLessonsMessageInfoActivity", "课程列表为空，无法播放下一个视频");
            return;
        }

        int currentCourseIndex = -1;
        for (int i = 0; i < courseList.size(); i++) {
            if (courseList.get(i).getId() == courseId) {
                currentCourseIndex = i;
                break;
            }
        }

        if (currentCourseIndex == -1) {
            Log.d("SeriesLessonsMessageInfoActivity", "未找到当前课程在列表中的位置");
            return;
        }

        int nextCourseIndex = currentCourseIndex + 1;

        if (nextCourseIndex < courseList.size()) {
            SeriesCourseListResultBean.Data.List nextCourse = courseList.get(nextCourseIndex);

            Log.d("SeriesLessonsMessageInfoActivity", "自动播放下一个视频: " + nextCourse.getTitle());

            // Report state is reset before the next course's info is requested, so reports are not
            // sent under the old course.
            resetReportStateForSwitchCourse();
            getSeriesCourseInfo(nextCourse.getId());


            if (seriesCourseListAdapter != null) {
                seriesCourseListAdapter.setCurrentPlayingId(nextCourse.getId());
            }

            scrollToCurrentPlayingCourse();

            Toast.makeText(this, "正在播放下一节: " + nextCourse.getTitle(), Toast.LENGTH_SHORT).show();
        } else {
            Log.d("SeriesLessonsMessageInfoActivity", "已经是最后一个视频，播放完成");
            Toast.makeText(this, "已经是最后一节课程", Toast.LENGTH_SHORT).show();
        }
    }

    // ==================== 加载超时监控 ====================
    private Handler loadTimeoutHandler;
    private Runnable loadTimeoutRunnable;

    /**
     * 开始加载超时监控
     */
    private void startLoadTimeoutMonitor() {
        // Removing first keeps at most one 30 s timeout pending, even when loading restarts.
        // loadTimeoutHandler and loadTimeoutRunnable must be set before videoplayer runs.
        loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable);
        loadTimeoutHandler.postDelayed(loadTimeoutRunnable, 30000L);
        Log.d("SeriesLessonsMessageInfoActivity", "开始加载超时监控，超时时间：30000ms");
    }

    /**
     * 取消加载超时监控
     */
    private void cancelLoadTimeoutMonitor() {
        loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable);
        Log.d("SeriesLessonsMessageInfoActivity", "取消加载超时监控");
    }

    /**
     * 显示重试对话框
     */
    private void showRetryDialog(String errorMessage) {
        // No dialog is shown once the activity is finishing or destroyed, because it would have no
        // window to attach to.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("播放失败")
                .setMessage(errorMessage + "\n是否重试？")
                .setPositiveButton("重试", (dialog, which) -> {
                    // A retry re-reads link_url from the loaded course info, and does nothing if
                    // the info or the URL is missing or empty.
                    if (seriesCourseInfoBean != null && seriesCourseInfoBean.getData() != null) {
                        String videoUrl = seriesCourseInfoBean.getData().getLink_url();
                        if (videoUrl != null && !videoUrl.isEmpty()) {
                            videoplayer(videoUrl); // 重新播放
                        }
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    // The dialog cannot be dismissed by tapping outside, so the user must either
                    // retry or leave this screen.
                    finish(); // 结束Activity
                })
                .setCancelable(false) // 不可点击外部关闭
                .show();
    }

    /**
     * 设置增强的视频监听器
     */
    private void setupEnhancedVideoListeners(CourseMessageInfoActivity.VideoPlaybackListener listener) {
        if (vvVideo == null) return;

        vvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                /* ---------- 1. 标题滚动 ---------- */
                new Handler().postDelayed(() -> {
                    if (tvTitle != null && !isFinishing()) {
                        tvTitle.setSelected(false);
                        tvTitle.setSelected(true);
                    }
                }, 500);

                /* ---------- 2. 计算时长 ---------- */
                int mediaDuration = mp.getDuration();         // 毫秒
                int durationSec   = mediaDuration / 1000;     // 秒
                Log.d("SeriesLessonsMessageInfoActivity", "视频准备完成，总时长=" + durationSec + "s");

                /* ---------- 3. 先确认 WatchInit，再播放 ---------- */
                if (!watchInitSucceeded && !isWatchInitRequesting && durationSec > 0) {
                    isWatchInitRequesting = true;

                    // getWatchInitSync blocks until the server answers, so it runs off the main
                    // thread, and the result is applied back on the UI thread.
                    new Thread(() -> {
                        Log.e("SeriesLessonsMessageInfoActivity","getWatchInit 同步请求开始: " + System.currentTimeMillis());
                        /* 同步阻塞拿结果 */
                        int code = getWatchInitSync(getPhoneUserId(), courseId, durationSec);
                        Log.e("SeriesLessonsMessageInfoActivity","getWatchInit 同步请求结束: " + System.currentTimeMillis() + ", code=" + code);
                        runOnUiThread(() -> {
                            // The flag is cleared before branching, so after a failure the next
                            // prepare (for example from the retry dialog) can request again.
                            isWatchInitRequesting = false;
                            if (code == 200) {
                                watchInitSucceeded = true;
                                Log.d("SeriesLessonsMessageInfoActivity", "getWatchInit 成功");

                                /* 通知外部监听器 */
                                if (listener != null) {
                                    listener.onPrepared(mp);
                                }

                                if (reportIntervalSec > 0) {
                                    int realCourseTotalTime = reportIntervalSec;
                                }
                                /* 首次上报：WebSocket 已连接则立即发送，否则延迟 */
                                if (courseWebSocket != null && courseWebSocket.isConnected()) {
                                    courseWebSocket.sendFirstReport(
                                            courseId,
                                            courseId,
                                            2,
                                            2
                                    );
                                    Log.d("SeriesLessonsMessageInfoActivity", "首次上报已发送");
                                } else {
                                    pendingFirstReportAfterConnect = true;
                                    Log.d("SeriesLessonsMessageInfoActivity", "⏳ WebSocket未连接，延迟首次上报");
                                }
                                /* 存在待发送的首次上报时尝试发送 */
                                if (pendingFirstReportAfterConnect) {
                                    trySendPendingFirstReport();
                                }
                                /* 开始播放 */
                                executePlayAfterWatchInit(mediaDuration, durationSec);
                            } else {
                                Log.w("SeriesLessonsMessageInfoActivity", "getWatchInit 失败，code=" + code);
                                watchInitSucceeded = false;

                                /* 失败时：停在开头，不播放 */
                                vvVideo.seekTo(0);
                                vvVideo.pause();

                                Toast.makeText(SeriesLessonsMessageInfoActivity.this,
                                        "初始化失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }).start();

                /* ---------- 4. 已成功直接播放 ---------- */
                } else if (watchInitSucceeded) {
                    Log.d("SeriesLessonsMessageInfoActivity", "WatchInit 已成功过，直接播放");
                    if (listener != null) listener.onPrepared(mp);
                    executePlayAfterWatchInit(mediaDuration, durationSec);

                /* ---------- 5. 请求中，仅触发外部回调 ---------- */
                } else if (isWatchInitRequesting) {
                    Log.d("SeriesLessonsMessageInfoActivity", "WatchInit 正在请求中，等待结果...");
                    if (listener != null) listener.onPrepared(mp);

                /* ---------- 6. 边缘：duration<=0 直接播放 ---------- */
                } else {
                    Log.w("SeriesLessonsMessageInfoActivity", "durationSec <= 0，跳过 getWatchInitSync，直接播放");
                    watchInitSucceeded = true;
                    if (listener != null) listener.onPrepared(mp);
                    executePlayAfterWatchInit(mediaDuration, durationSec);
                }
            }


        });

        vvVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (listener != null) {
                    listener.onError(what, extra);
                }
                // Returning true marks the error as handled, so the completion listener does not
                // run for a failed video. No playCompleted flag is written and there is no
                // auto-advance.
                return true; // 返回true表示已处理错误
            }
        });

        vvVideo.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (listener != null) listener.onInfo(what, extra);
                // Returning false leaves the info event unconsumed, so the player's own handling
                // still applies.
                return false;
            }
        });
    }

}
