package com.zalvavia.mm.activity;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.bean.AnswerResultBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SeriesCourseAnswerBean;
import com.zalvavia.mm.bean.SeriesCourseListBean;
import com.zalvavia.mm.bean.SeriesCourseListResultBean;
import com.zalvavia.mm.bean.SeriesLessonsMessageBean;
import com.zalvavia.mm.dialog.AnswerDialog;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.websocket.CourseWebSocketDelegate;
import java.util.Timer;
import java.util.TimerTask;

public class SeriesLessonsMessageInfoActivity extends BaseActivity {
    private LinearLayout llAnswer;

    private SeriesLessonsMessageBean seriesLessonsMessageBean;
    private VideoView vvVideo;
    private ProgressBar pbLoading;
    private FrameLayout videoContainer;

    private boolean isPlaybackCompleted = false;


    private CourseWebSocketDelegate courseWebSocket;
    private boolean watchInitSucceeded = false;


    private int reportIntervalSec = 0;

    private MediaController mediaController;
    private Timer videoTimer;
    private TimerTask videoTimerTask;
    private long lastProgressReportMs = 0;
    private boolean wasPlaying = false;

    private boolean isLoading = false;
    private int currentPage = 1;

    /**
     * 处理视频播放错误
     */
    private void handleVideoError(int what, int extra, String videoPath, int[] retryCount, int maxRetryCount) {
        // Runs on the UI thread, so the Handler created below posts to the main looper. retryCount
        // is a one-element array so every retry of the same source shares and advances one
        // counter.
        runOnUiThread(() -> {
            String errorMsg;
            switch (what) {
                case 200: // MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
                    errorMsg = "视频格式不支持";
                    break;
                case 100: // MEDIA_ERROR_SERVER_DIED
                    errorMsg = "服务端错误";
                    break;
                case 1: // MEDIA_ERROR_UNKNOWN
                    errorMsg = "未知错误";
                    break;
                case -1010: // MEDIA_ERROR_UNSUPPORTED
                    errorMsg = "不支持的视频格式";
                    break;
                case -1007: // MEDIA_ERROR_MALFORMED
                    errorMsg = "视频文件损坏";
                    break;
                case -1004: // MEDIA_ERROR_IO
                    errorMsg = "网络错误，请检查网络连接";
                    break;
                case -110: // MEDIA_ERROR_TIMED_OUT
                    errorMsg = "连接超时";
                    break;
                default:
                    errorMsg = "视频播放错误";
            }
            
            Log.e("SeriesLessonsMessageInfoActivity", errorMsg + " (code: " + what + ", extra: " + extra + ")");
            
            // The retry delay grows linearly. With maxRetryCount 3 the waits are 2 s, 4 s and 6 s.
            // Once the counter reaches the limit, the user gets a toast and the retry dialog
            // instead.
            if (retryCount[0] < maxRetryCount) {
                retryCount[0]++;
                Log.d("SeriesLessonsMessageInfoActivity", "尝试第 " + retryCount[0] + " 次重试");
                
                new Handler().postDelayed(() -> {
                    // The activity may have closed during the delay, so a player that is being
                    // torn down is not reloaded.
                    if (!isFinishing() && !isDestroyed()) {
                        showLoadingState(true);
                        videoplayer(videoPath);
                    }
                }, 2000 * retryCount[0]); // 延迟随重试次数线性增加
            } else {
                Toast.makeText(this, errorMsg + "，请稍后重试", Toast.LENGTH_LONG).show();
                showRetryDialog(errorMsg);
            }
        });
    }

    /**
     * 调整视频容器大小
     */
    private void adjustVideoContainer(int videoWidth, int videoHeight) {
        // There is nothing to size without the container or with a zero or negative dimension.
        // This also keeps the ratio division below from dividing by zero.
        if (videoContainer == null || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        
        runOnUiThread(() -> {
            try {
                // 获取屏幕尺寸
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;
                
                // 计算视频宽高比
                float videoRatio = (float) videoWidth / videoHeight;
                
                // 计算固定高度（保持宽高比，但高度不超过屏幕高度的70%）
                int calculatedHeight = (int) (screenWidth / videoRatio);
                // On a 1080×2340 screen, a 1920×1080 video gives 1080 / 1.78 = 607 px. A 1080×1920
                // portrait video gives 1920 px, which is capped at 1638 px (70%). A 2.4:1 video
                // gives 450 px, which is raised to the 607 px floor.
                int maxHeight = (int) (screenHeight * 0.7); // 最大高度为屏幕的70%
                int minHeight = (int) (screenWidth * 0.5625); // 16:9 最小高度
                
                // 限制在合理范围内
                int finalHeight = Math.min(calculatedHeight, maxHeight);
                // The floor is applied last, so it wins when it exceeds the 70% cap. On a
                // 2340×1080 landscape screen, for example, the 1316 px floor is kept over the 756
                // px cap.
                finalHeight = Math.max(finalHeight, minHeight);
                
                // 设置容器高度（宽度保持MATCH_PARENT）
                ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
                // When the container has no params yet, RelativeLayout params are created, which
                // matches a RelativeLayout parent.
                if (params == null) {
                    params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, finalHeight);
                } else {
                    params.height = finalHeight;
                }
                
                videoContainer.setLayoutParams(params);
                videoContainer.requestLayout();
                
                Log.d("SeriesLessonsMessageInfoActivity", 
                    "视频容器调整完成: " + screenWidth + "x" + finalHeight + 
                    " (原始视频: " + videoWidth + "x" + videoHeight + ")");
                
            } catch (Exception e) {
                Log.e("SeriesLessonsMessageInfoActivity", "调整视频容器失败", e);
            }
        });
        
        // 延迟重新计算stickyOriginalTop
        if (videoContainer != null) {
            // Posted to the container's queue so the sticky top is recalculated after the new
            // height has been applied, not against the old one.
            videoContainer.post(() -> updateStickyOriginalTop());
        }
    }
    
    /**
     * 重置视频播放器状态
     */
    private void resetVideoPlayerState() {
        // Stops the current source and drops every listener so callbacks from a previous source
        // cannot fire into a new load. The MediaController is detached too, so
        // setupMediaController must attach it again.
        if (vvVideo != null) {
            vvVideo.stopPlayback();
            vvVideo.setVideoURI(null);
            vvVideo.setOnPreparedListener(null);
            vvVideo.setOnErrorListener(null);
            vvVideo.setOnInfoListener(null);
            vvVideo.setOnCompletionListener(null);
            vvVideo.setMediaController(null);
            
            Log.d("SeriesLessonsMessageInfoActivity", "视频播放器状态已重置");
        }
    }
    
    /**
     * 显示加载状态
     */
    private void showLoadingState(boolean show) {
        // Posted to the UI thread so callers on any thread can use it. The video is dimmed to 30%
        // opacity while loading.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pbLoading != null) {
                    pbLoading.setVisibility(show ? View.VISIBLE : View.GONE);
                }
                if (show) {
                    // 加载时的视觉反馈
                    vvVideo.setAlpha(0.3f);
                } else {
                    vvVideo.setAlpha(1.0f);
                }
            }
        });
    }
    
    /**
     * 开始进度监控（精确控制进度上报）
     */
    private void startProgressMonitoring() {
        // Cancels any previous timer first, so at most one reporting task runs.
        cleanupTimer();
        
        // 从 SharedPreferences 获取 reportIntervalSec
        if (reportIntervalSec <= 0) {
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            reportIntervalSec = sharedPreferences.getInt("reportIntervalSec", 0);
            if (reportIntervalSec <= 0) {
                reportIntervalSec = sharedPreferences.getInt("watchRecordTime", 0);
            }
        }
        
        // Without a positive interval there is no periodic reporting at all.
        if (reportIntervalSec <= 0) {
            Log.w("SeriesLessonsMessageInfoActivity", "reportIntervalSec 无效，不启动进度监控");
            return;
        }
        
        Log.d("SeriesLessonsMessageInfoActivity", "启动进度监控，周期: " + reportIntervalSec + "s");
        
        videoTimer = new Timer();
        videoTimerTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's background thread. Nothing is reported while the video
                // is paused or stopped.
                if (vvVideo == null || !vvVideo.isPlaying()) {
                    return;
                }
                
                long currentTime = System.currentTimeMillis();
                long intervalMs = reportIntervalSec * 1000L;
                
                // 检查是否到达上报时间
                if (currentTime - lastProgressReportMs >= intervalMs) {
                    // The position is truncated to whole seconds, e.g. 65 432 ms is reported as
                    // 65.
                    int progress = vvVideo.getCurrentPosition() / 1000;
                    lastProgressReportMs = currentTime;
                    
                    Log.d("SeriesLessonsMessageInfoActivity", "周期上报 progress: " + progress);
                    
                    // No report is sent before watch initialisation succeeds or after playback has
                    // completed.
                    if (courseWebSocket != null && watchInitSucceeded && !isPlaybackCompleted) {
                        courseWebSocket.reportProgress("progress", progress);
                    }
                } else {
                    Log.d("SeriesLessonsMessageInfoActivity", "progress 被间隔守卫拦截，距上次: " + 
                          (currentTime - lastProgressReportMs) + "ms，要求: " + intervalMs + "ms");
                }
            }
        };
        
        // 每个上报周期检查一次
        videoTimer.schedule(videoTimerTask, reportIntervalSec * 1000L, reportIntervalSec * 1000L);
    }
    
    /**
     * 设置MediaController
     */
    private void setupMediaController() {
        // The controller is not set up while the activity is closing.
        if (vvVideo == null || isFinishing() || isDestroyed()) return;
        
        try {
            // One controller is kept for the activity and re-anchored on each call.
            if (mediaController == null) {
                mediaController = new MediaController(this);
            }
            mediaController.setAnchorView(vvVideo);
            
            // 设置自定义的MediaPlayerControl来处理播放/暂停事件
            mediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {
                // The controller's play button resumes playback and sends a "progress" event with
                // the current second. It sends only while the socket is connected, watch
                // initialisation has succeeded and playback is not complete.
                @Override
                public void start() {
                    if (vvVideo != null) {
                        vvVideo.start();
                        // 只在未完成播放时上报 start
                        if (!isPlaybackCompleted && watchInitSucceeded && courseWebSocket != null && courseWebSocket.isConnected()) {
                            int progress = vvVideo.getCurrentPosition() / 1000;
                            courseWebSocket.reportProgress("progress", progress);
                            Log.d("SeriesLessonsMessageInfoActivity", "MediaController.start 上报 start，进度=" + progress + "s");
                        }
                        wasPlaying = true;
                    }
                }
                
                // The controller's pause button sends a "pause" event under the same conditions as
                // start. wasPlaying follows these two buttons.
                @Override
                public void pause() {
                    if (vvVideo != null) {
                        vvVideo.pause();
                        // 只在未完成播放时上报 pause
                        if (!isPlaybackCompleted && watchInitSucceeded && courseWebSocket != null && courseWebSocket.isConnected()) {
                            int progress = vvVideo.getCurrentPosition() / 1000;
                            courseWebSocket.reportProgress("pause", progress);
                            Log.d("SeriesLessonsMessageInfoActivity", "MediaController.pause 上报 pause，进度=" + progress + "s");
                        }
                        wasPlaying = false;
                    }
                }
                
                @Override
                public int getDuration() {
                    return vvVideo != null ? vvVideo.getDuration() : 0;
                }
                
                @Override
                public int getCurrentPosition() {
                    return vvVideo != null ? vvVideo.getCurrentPosition() : 0;
                }
                
                @Override
                public void seekTo(int pos) {
                    if (vvVideo != null) {
                        vvVideo.seekTo(pos);
                    }
                }
                
                @Override
                public boolean isPlaying() {
                    return vvVideo != null && vvVideo.isPlaying();
                }
                
                // No buffer information is exposed, so the controller shows no buffered range.
                @Override
                public int getBufferPercentage() {
                    return 0;
                }
                
                @Override
                public boolean canPause() {
                    return true;
                }
                
                @Override
                public boolean canSeekBackward() {
                    return true;
                }
                
                @Override
                public boolean canSeekForward() {
                    return true;
                }
                
                @Override
                public int getAudioSessionId() {
                    return vvVideo != null ? vvVideo.getAudioSessionId() : 0;
                }
            });
            
            // Attaching replaces whatever controller the VideoView had before.
            vvVideo.setMediaController(mediaController);
            Log.d("SeriesLessonsMessageInfoActivity", "MediaController设置成功");
        } catch (Exception e) {
            Log.e("SeriesLessonsMessageInfoActivity", "设置MediaController失败", e);
        }
    }

    /**
     * Needs seriesLessonsMessageBean and its data to be loaded. A missing option text falls back
     * to its letter, and the confirmed choice is submitted for this course's id.
     */
    private void getAnswerDialog() {
        // 创建AnswerDialog
        AnswerDialog answerDialog = new AnswerDialog(this);
        // 设置数据
        answerDialog.setTitle("及时巩固,学的更牢")
            .SetAnswerType(seriesLessonsMessageBean.getData().getType())  // 设置题目类型
            .SetCheckA(seriesLessonsMessageBean.getData().getOption_a() == null ? "A" : seriesLessonsMessageBean.getData().getOption_a())
            .SetCheckB(seriesLessonsMessageBean.getData().getOption_b() == null ? "B" : seriesLessonsMessageBean.getData().getOption_b())
            .SetCheckC(seriesLessonsMessageBean.getData().getOption_c() == null ? "C" : seriesLessonsMessageBean.getData().getOption_c())
            .SetCheckD(seriesLessonsMessageBean.getData().getOption_d() == null ? "D" : seriesLessonsMessageBean.getData().getOption_d())
            .setOnConfirmListener(new AnswerDialog.OnConfirmListener() {
                @Override
                public void onConfirm(View v, String selectedAnswer) {
                    Log.d("SeriesLessonsMessageInfoActivity", "用户选择的答案: " + selectedAnswer);
                    getSeriesCourseAnswer(getPhoneUserId(), seriesLessonsMessageBean.getData().getId(), selectedAnswer);
                }
            })
            .show();
    }


    /**
     * The result is handled by updateRecordListUI. Failures and errors are only logged, with no
     * message shown to the user.
     */
    private void getSeriesCourseAnswer(int user_id, int course_id, String answer) {

        // 创建PublicBean
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        SeriesCourseAnswerBean seriesCourseAnswerBean = new SeriesCourseAnswerBean();
        seriesCourseAnswerBean.setData(new SeriesCourseAnswerBean.Data(user_id, course_id, answer, publicBean));
        sendEncryptedPostRequest(Apitool.getSeriesCourseAnswerUrl(), seriesCourseAnswerBean.getData(), AnswerResultBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d("SeriesLessonsMessageInfoActivity", "onResponse获取课程答题提交: " + response);
                if (response instanceof AnswerResultBean) {
                    AnswerResultBean answerResultBean = (AnswerResultBean) response;
                    updateRecordListUI(answerResultBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("SeriesLessonsMessageInfoActivity", "onFailure获取课程答题提交: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d("SeriesLessonsMessageInfoActivity", "onError获取课程答题提交: " + errorMessage);
            }
        });
    }

    /**
     * 是否回答正确的提示
     * @param answerResultBean
     */
    private void updateRecordListUI(AnswerResultBean answerResultBean) {
        // A right answer under code 200, or any code other than 200 and 0, locks llAnswer. A wrong
        // answer or code 0 leaves it clickable for another try. UI changes are posted to the main
        // thread because this runs from the network callback.
        if (answerResultBean != null) {
            switch (answerResultBean.getCode()) {
                case 200:
                    if (answerResultBean.getData().getIs_right()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SeriesLessonsMessageInfoActivity.this, "回答正确", Toast.LENGTH_LONG).show();
                                llAnswer.setClickable(false);
                                llAnswer.setFocusable(false);
                                Toast.makeText(SeriesLessonsMessageInfoActivity.this, "答题机会已用完", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SeriesLessonsMessageInfoActivity.this, "回答错误,您还有"+answerResultBean.getData().getRemaining_count()+"次答题机会", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                case 0:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SeriesLessonsMessageInfoActivity.this, "现在还不能答题哦", Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                default:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SeriesLessonsMessageInfoActivity.this, answerResultBean.getMessage(), Toast.LENGTH_LONG).show();
                            llAnswer.setClickable(false);
                            llAnswer.setFocusable(false);
                            Toast.makeText(SeriesLessonsMessageInfoActivity.this, "答题机会已用完", Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
    }

    private void getSeriesCourseList(boolean isLoadMore) {
        // Only one list request runs at a time. A call made during a load is dropped, along with
        // its page change.
        if (isLoading) {
            Log.d("SeriesLessonsMessageInfoActivity", "正在加载中，跳过重复请求");
            return;
        }

        // 分页逻辑：区分"加载更多"与"首次加载"
        if (!isLoadMore) {
            // A fresh load restarts at page 1. Load-more advances the page first, and every
            // failure path below steps it back, so the same page is requested again next time.
            currentPage = 1;
        } else {
            currentPage++;
        }

        // 动态获取 series_column_id
        Integer seriesColumnId = null;
        if (seriesLessonsMessageBean != null && seriesLessonsMessageBean.getData() != null) {
            seriesColumnId = seriesLessonsMessageBean.getData().getSeries_column_id();
        }

        // A null or 0 column id sends no request.
        if (seriesColumnId == null || seriesColumnId == 0) {
            Log.e("SeriesLessonsMessageInfoActivity", "getSeriesCourseList: series_column_id 无效，跳过请求");
            if (isLoadMore) currentPage--; // 加载失败回退页码
            return;
        }

        // Set only once a request is actually sent. Every callback clears it so later loads are
        // not blocked.
        isLoading = true;
        Log.d("SeriesLessonsMessageInfoActivity", "请求 courseList: page=" + currentPage + " isLoadMore=" + isLoadMore);

        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        SeriesCourseListBean seriesCourseListBean = new SeriesCourseListBean();
        // Pages hold 10 courses.
        seriesCourseListBean.setData(new SeriesCourseListBean.Data(seriesColumnId, currentPage, 10, publicBean, getPhoneUserId(), "android"));
        sendEncryptedPostRequest(Apitool.getSeriesCourseListUrl(), seriesCourseListBean.getData(), SeriesCourseListResultBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                isLoading = false;
                if (response instanceof SeriesCourseListResultBean) {
                    SeriesCourseListResultBean seriesCourseListResultBean = (SeriesCourseListResultBean) response;
                    handleCourseListResponse(seriesCourseListResultBean, isLoadMore);
                }
            }

            @Override
            public void onFailure(Exception e) {
                isLoading = false;
                if (isLoadMore) currentPage--; // 加载失败回退页码
                Log.d("SeriesLessonsMessageInfoActivity", "onFailure公开课课程列表: " + e.getMessage());
                runOnUiThread(() -> Toast.makeText(SeriesLessonsMessageInfoActivity.this, "加载失败", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onError(String errorMessage) {
                isLoading = false;
                if (isLoadMore) currentPage--; // 加载失败回退页码
                Log.d("SeriesLessonsMessageInfoActivity", "onError公开课课程列表: " + errorMessage);
                runOnUiThread(() -> Toast.makeText(SeriesLessonsMessageInfoActivity.this, errorMessage, Toast.LENGTH_SHORT).show());
            }
        });

    }


}
