package com.zalvavia.mm.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.SeriesCourseListAdapter;
import com.zalvavia.mm.bean.EventBusReceiveMessageEvent;
import com.zalvavia.mm.bean.NewReportingBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SeriesCourseListResultBean;
import com.zalvavia.mm.bean.SeriesLessonsMessageBean;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.websocket.CourseWebSocketDelegate;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SeriesLessonsMessageInfoActivity extends BaseActivity {

    // 视频播放控制
    private VideoView vvVideo;
    private Timer videoTimer;
    private TimerTask videoTimerTask;
    private boolean isActivityDestroyed = false;
    private boolean isFullscreen = false;

    private RecyclerView rvClassChapter;

    private boolean isActivityPaused = false;

    private int currentSpeedIndex = 1;
    private float currentPlaybackSpeed = 1.0f;
    private boolean isLandscape = false;

    private SeriesCourseListAdapter seriesCourseListAdapter;
    private int currentPage = 1;
    private boolean isLoading;
    private boolean hasMoreData;
    private List<SeriesCourseListResultBean.Data.List> courseList;
    private SeriesLessonsMessageBean seriesLessonsMessageBean;
    private int courseId;
    private List<SeriesCourseListResultBean.Data.List> list;
    private int playType;
    private CourseWebSocketDelegate courseWebSocket;
    private boolean isPlaybackCompleted;
    private boolean watchInitSucceeded;
    private boolean pendingFirstReportAfterConnect;
    private int currentPosition;
    private int reportIntervalSec;


    private int playTime;


    private int playStatus;

    

    // 暂停状态标志位，防止重复上报
    private boolean pauseAlreadyReported = false;
    // 全屏切换时保存的播放状态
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
                       boolean isControlsVisible, int currentSpeedIndex, 
                       float currentPlaybackSpeed) {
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

    // 视频播放监听接口
    interface VideoPlaybackListener {
        void onPrepared(MediaPlayer mediaPlayer);

        void onError(int what, int extra);

        void onInfo(int what, int extra);
    }


    // 用 Glide 原生加载图片，渲染简介 HTML
    private void renderIntroNative(LinearLayout container, String htmlString) {

        // Clearing first lets repeated calls replace the content instead of appending to it.
        container.removeAllViews();

        if (TextUtils.isEmpty(htmlString)) {
            TextView tvEmpty = new TextView(this);
            tvEmpty.setText("暂无介绍");
            tvEmpty.setTextSize(16); // 16sp
            tvEmpty.setTextColor(Color.parseColor("#111927"));
            container.addView(tvEmpty);
            return;
        }

        // 正则提取所有图片地址
        Pattern imgPattern = Pattern.compile("<img[^>]*src=\"([^\"]+)\"[^>]*>");
        Matcher matcher = imgPattern.matcher(htmlString);

        int lastEnd = 0;

        while (matcher.find()) {

            // 处理文字部分（去掉 HTML 标签）
            String textPart = htmlString.substring(lastEnd, matcher.start())
                    .replaceAll("<[^>]+>", "")
                    .replaceAll("&nbsp;", " ")
                    .trim();

            if (!TextUtils.isEmpty(textPart)) {

                TextView tv = new TextView(this);
                tv.setTextSize(16); // 16sp
                tv.setTextColor(Color.parseColor("#111927"));
                tv.setLineSpacing(6, 1.25f); // extra=6px, multiplier=1.25
                tv.setText(Html.fromHtml(textPart, Html.FROM_HTML_MODE_COMPACT));
                container.addView(tv);
            }

            // 处理图片
            String imgUrl = matcher.group(1).replace("\\/", "/");

            ImageView iv = new ImageView(this);
            iv.setAdjustViewBounds(true);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackgroundColor(Color.parseColor("#E5E7EB"));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(220)
            );
            lp.topMargin = dpToPx(12);
            lp.bottomMargin = dpToPx(12);
            iv.setLayoutParams(lp);

            container.addView(iv);

            // Glide 加载
            Glide.with(this)
                    .load(imgUrl)
                    .placeholder(R.drawable.ic_launcher_background)
                    .into(iv);

            // 点击放大
            iv.setOnClickListener(v -> showFullScreenPhoto(imgUrl));

            lastEnd = matcher.end();
        }

        // 处理最后剩余文字
        String lastPart = htmlString.substring(lastEnd)
                .replaceAll("<[^>]+>", "")
                .replaceAll("&nbsp;", " ")
                .trim();

        if (!TextUtils.isEmpty(lastPart)) {
            TextView tv = new TextView(this);
            tv.setTextSize(16); // 16sp
            tv.setTextColor(Color.parseColor("#111927"));
            tv.setLineSpacing(6, 1.25f); // extra=6px, multiplier=1.25
            tv.setText(Html.fromHtml(lastPart, Html.FROM_HTML_MODE_COMPACT));
            container.addView(tv);
        }
    }

    private void showFullScreenPhoto(String photoUrl) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_image_zoom);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

            // Transparent background, no dimming, and layout under the status and navigation bars,
            // so the photo fills the screen.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
            window.getDecorView().setFitsSystemWindows(false);
        }

        PhotoView photoView = dialog.findViewById(R.id.photo_view);
        ImageButton closeBtn = dialog.findViewById(R.id.ib_close_img);

        // 图片缩放范围
        photoView.setMinimumScale(1.0f);
        photoView.setMediumScale(2.0f);
        photoView.setMaximumScale(4.0f);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        Glide.with(this)
                .load(photoUrl)
                .into(photoView);

        photoView.setOnPhotoTapListener((view, x, y) -> {
            // A tap closes the viewer only near the unzoomed scale. The 1.05 margin allows for
            // float drift, and taps while zoomed keep the zoom.
            if (photoView.getScale() <= 1.05f) {
                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * 同步请求观看初始化接口，返回接口 code，异常或无响应时返回 -1
     * 必须在子线程调用，禁止在主线程调用
     */
    private int getWatchInitSync(int userId, int courseId, int resourceTotalTimes) {
        // Exceptions and a null response both give -1, so callers cannot tell those two failures
        // apart.
        try {
            PublicBean publicBean = new PublicBean(deviceId, userId);
            NewReportingBean requestBody = new NewReportingBean();
            requestBody.setData(new NewReportingBean.Data(courseId, resourceTotalTimes, 2, publicBean));
            com.zalvavia.mm.bean.CommentSuccessBean response = sendEncryptedPostRequestSync(
                    Apitool.getWatchInitUrl(), requestBody.getData(), com.zalvavia.mm.bean.CommentSuccessBean.class);
            if (response != null) {
                int code = response.getCode();
                Log.d("SeriesLessonsMessageInfoActivity", "getWatchInitSync 返回 code=" + code + ", time=" + System.currentTimeMillis());
                return code;
            }
        } catch (Exception e) {
            Log.e("SeriesLessonsMessageInfoActivity", "getWatchInitSync 异常: " + e.getMessage());
        }
        return -1;
    }

    /**
     * 观看初始化成功后启动播放：
     *   1) 若 playTime > 0：先 seekTo（不超过时长减 1 秒），300ms 后再 start()。
     *   2) 否则直接 start()。
     * 开始播放后若 WebSocket 已连接且未播放完成，立即上报一次 progress。
     */
    private void executePlayAfterWatchInit(int durationMs, int durationSec) {
        // Playback starts only after watch init has succeeded.
        if (!watchInitSucceeded) return;

        if (playTime > 0) {
            // Clamp the resume point to one second before the end, so a saved position at or past
            // the end still plays briefly. Example: playTime 125000 with duration 120000 seeks to
            // 119000. The max(0, …) covers clips shorter than a second, where durationMs - 1000 is
            // negative.
            int seekTarget = Math.min(playTime, durationMs - 1000);
            vvVideo.seekTo(Math.max(0, seekTarget));

            // start() is delayed 300ms after seekTo. The activity may be finishing by then, so the
            // view and lifecycle are checked again before playing.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (vvVideo == null || isFinishing() || isDestroyed()) return;
                vvVideo.start();
                startProgressMonitoring();
                updatePlayState(true);
                startProgressUpdate();

                if (!isPlaybackCompleted && watchInitSucceeded
                        && courseWebSocket != null && courseWebSocket.isConnected()) {
                    // Progress is sent in whole seconds, truncated, e.g. 59999ms is reported as
                    // 59.
                    int nowSec = vvVideo.getCurrentPosition() / 1000;
                    courseWebSocket.reportProgress("progress", nowSec);
                    Log.d("SeriesLessonsMessageInfoActivity", "视频开始播放，上报 start，进度=" + nowSec + "s");
                }
                // Marking the state as playing means the first poll sees no change. A later pause
                // is then seen as a playing-to-paused transition.
                wasPlaying = true;
                Log.d("SeriesLessonsMessageInfoActivity", "视频从进度 " + seekTarget + "ms 开始播放");
            }, 300L);
        } else {
            vvVideo.start();
            startProgressMonitoring();
            updatePlayState(true);
            startProgressUpdate();

            if (!isPlaybackCompleted && watchInitSucceeded
                    && courseWebSocket != null && courseWebSocket.isConnected()) {
                int nowSec = vvVideo.getCurrentPosition() / 1000;
                courseWebSocket.reportProgress("progress", nowSec);
                Log.d("SeriesLessonsMessageInfoActivity", "视频开始播放，上报 start，进度=" + nowSec + "s");
            }
            wasPlaying = true;
            Log.d("SeriesLessonsMessageInfoActivity", "视频从头开始播放");
        }
    }

    /**
     * WebSocket 连接后补发首次上报（需观看初始化已成功）
     */
    public void trySendPendingFirstReport() {
        // The pending flag stays set while watch init has not succeeded, so a later call can still
        // send. Once past that check the flag is cleared even if the socket is down, and the first
        // report is then not sent.
        if (!pendingFirstReportAfterConnect) return;
        if (!watchInitSucceeded) {
            Log.d("SeriesLessonsMessageInfoActivity", "WatchInit 尚未成功，暂不发送首次上报，等待 WatchInit 完成");
            return;
        }
        pendingFirstReportAfterConnect = false;
        if (vvVideo != null) {
            int durationSec = vvVideo.getDuration() / 1000;
        }
        if (courseWebSocket != null && courseWebSocket.isConnected()) {
            courseWebSocket.sendFirstReport(courseId, courseId, 2, 2);
            Log.d("SeriesLessonsMessageInfoActivity", "补发首次完整上报（WebSocket连接后）");
        }
    }

    // WebSocket 重连成功监听接口
    public interface OnReconnectListener {
        void onReconnectSuccess();
    }

    private boolean wasPlaying = false;

    private Handler stateMonitorHandler;
    private Runnable stateMonitorRunnable;
    private boolean isStateMonitorRunning = false;

    /**
     * 0 means no progress report has been made yet.
     */
    private long lastProgressReportMs = 0L;

    /**
     * 启动播放状态监控：每 500ms 轮询一次，检测到由播放变为暂停时上报 pause
     */
    private void setupPlaybackStateMonitoring() {
        // Removing any earlier runnable first keeps a single polling loop. stateMonitorHandler
        // must already be set, because it is used without a null check.
        stopPlaybackStateMonitoring();
        isStateMonitorRunning = true;
        stateMonitorRunnable = new Runnable() {
            @Override
            public void run() {
                // This returns without reposting, so pausing or destroying the activity ends the
                // loop. Polling resumes only when setupPlaybackStateMonitoring is called again.
                if (!isStateMonitorRunning || isActivityDestroyed || isActivityPaused) return;

                if (vvVideo != null && watchInitSucceeded && !isPlaybackCompleted
                        && courseWebSocket != null && courseWebSocket.isConnected()) {
                    boolean playing = vvVideo.isPlaying();
                    // Only a change between polls is acted on. A resume is not reported here; it
                    // only restarts the progress window. A pause is reported once, and later
                    // pauses are skipped until pauseAlreadyReported is cleared.
                    if (wasPlaying != playing) {
                        int nowSec = vvVideo.getCurrentPosition() / 1000;
                        if (!wasPlaying && playing) {
                            Log.d("SeriesLessonsMessageInfoActivity", "轮询检测到播放恢复，跳过上报（已由 togglePlayPause 处理）");
                            lastProgressReportMs = System.currentTimeMillis();
                        } else if (wasPlaying && !playing && !pauseAlreadyReported) {
                            courseWebSocket.reportProgress("pause", nowSec);
                            pauseAlreadyReported = true;
                            Log.d("SeriesLessonsMessageInfoActivity", "轮询检测到暂停，上报 pause，进度=" + nowSec + "s");
                        }
                        wasPlaying = playing;
                    }
                }

                if (isStateMonitorRunning) {
                    stateMonitorHandler.postDelayed(this, 500L);
                }
            }
        };
        stateMonitorHandler.postDelayed(stateMonitorRunnable, 500L);
        Log.d("SeriesLessonsMessageInfoActivity", "进度监控已启动（500ms轮询）");
    }

    /**
     * 停止视频播放状态监控
     */
    private void stopPlaybackStateMonitoring() {
        // The flag is cleared before the callbacks are removed, so a run already in progress sees
        // it and does not repost.
        isStateMonitorRunning = false;
        if (stateMonitorRunnable != null) {
            stateMonitorHandler.removeCallbacks(stateMonitorRunnable);
            stateMonitorRunnable = null;
        }
        Log.d("SeriesLessonsMessageInfoActivity", "进度监控已停止");
    }

    // 停止视频播放监控定时器
    private void stopProgressMonitoring() {
        if (videoTimer != null) {
            videoTimer.cancel();
            videoTimer = null;
        }
        if (videoTimerTask != null) {
            videoTimerTask.cancel();
            videoTimerTask = null;
        }
    }

    /**
     * 重置进度定时器：上报间隔取自 reportIntervalSec，未设置时从 SharedPreferences 读取
     * （reportIntervalSec，再退回 watchRecordTime），仍无效则跳过。
     */
    private void resetProgressTimer() {
        // Lookup order is the cached field, then the "reportIntervalSec" preference, then
        // "watchRecordTime". Zero or below means unset. A positive value stays cached, so later
        // preference changes are not read.
        if (reportIntervalSec <= 0) {
            SharedPreferences sp = getSharedPreferences("userInfo", 0);
            reportIntervalSec = sp.getInt("reportIntervalSec", 0);
            if (reportIntervalSec <= 0) {
                reportIntervalSec = sp.getInt("watchRecordTime", 0);
            }
        }
        if (reportIntervalSec <= 0) {
            Log.w("SeriesLessonsMessageInfoActivity", "watch_record_time 未获取到，跳过重置");
            return;
        }
        Log.d("SeriesLessonsMessageInfoActivity", "重置进度定时器，将在 " + reportIntervalSec + "s 后首次上报 progress");
        // The timestamp is set only when no report has been made yet (0). A reset therefore does
        // not move an existing report window.
        if (lastProgressReportMs == 0L) {
            lastProgressReportMs = System.currentTimeMillis();
        }
        // Stopping before starting prevents two timers from reporting at once.
        stopProgressMonitoring();
        startProgressMonitoring();
    }

    private boolean isScrollPending = false;

    public void scrollToCurrentPlayingCourse() {
        if (seriesCourseListAdapter == null || rvClassChapter == null) return;

        // LayoutManager 可能还没就绪，延后重试
        if (rvClassChapter.getLayoutManager() == null) {
            Log.d("SeriesLessonsMessageInfoActivity", "SCROLL LayoutManager未附着，延迟一次重试");
            // Retries every 200ms until a LayoutManager is attached, with no retry limit.
            rvClassChapter.postDelayed(this::scrollToCurrentPlayingCourse, 200);
            return;
        }

        // 先尝试在已加载列表里找
        int position = findCoursePositionById(courseId);
        if (position >= 0) {
            doScroll(position);
            return;
        }

        // 未找到——算目标页，如果还没到就先加载
        int targetCourseNumber = getCourseNumberOf(courseId);
        if (targetCourseNumber <= 0) {
            Log.d("SeriesLessonsMessageInfoActivity", "SCROLL 无法获取目标 course_number，放弃");
            return;
        }
        // Pages hold 10 courses and course_number starts at 1. Example: course_number 23 is on
        // page 3, and 20 loaded items means page 2 is loaded. With an empty list, (0 - 1) / 10
        // truncates to 0, so loadedPage is 1.
        int targetPage = (targetCourseNumber - 1) / 10 + 1;
        int loadedPage = (courseList.size() - 1) / 10 + 1;
        Log.d("SeriesLessonsMessageInfoActivity", "SCROLL 目标 courseId=" + courseId +
                " course_number=" + targetCourseNumber + " 在 page=" + targetPage +
                ", 已加载到 page=" + loadedPage);

        // If every page is already loaded, or a load is in progress, no scroll is attempted here.
        if (targetPage > loadedPage && hasMoreData && !isLoading) {
            loadPagesUntil(targetPage);
        }
    }

    /**
     * 逐页加载直到目标页，加载完成后自动尝试滚动
     */
    private void loadPagesUntil(int targetPage) {
        // Page N is treated as loaded once the list holds N * 10 items, e.g. 30 for page 3. One
        // page is requested per call, and the result is checked 800ms later. If a request is still
        // running at that check, neither branch runs and the chain stops; checkPendingScroll then
        // finishes the scroll when the data arrives.
        if (courseList.size() >= targetPage * 10 || !hasMoreData || isLoading) {
            // 已加载到足够页，执行滚动
            isScrollPending = true;
            triggerPendingScroll();
            return;
        }
        isScrollPending = true;
        getSeriesCourseList(true);
        // 延迟检查结果
        rvClassChapter.postDelayed(() -> {
            // isScrollPending is cleared by triggerPendingScroll or checkPendingScroll. That
            // cancels this delayed check.
            if (!isScrollPending) return;
            if (courseList.size() >= targetPage * 10 || !hasMoreData) {
                triggerPendingScroll();
            } else if (!isLoading) {
                loadPagesUntil(targetPage);
            }
        }, 800);
    }

    /**
     * 外部调用：列表数据更新后检查是否有待执行滚动
     */
    public void checkPendingScroll() {
        if (!isScrollPending) return;
        int position = findCoursePositionById(courseId);
        if (position >= 0) {
            // Called after list data changes. It scrolls once the course is found, or gives up
            // when no pages remain.
            triggerPendingScroll();
        } else if (!hasMoreData) {
            // 全量加载完了还没找到，放弃
            Log.d("SeriesLessonsMessageInfoActivity", "SCROLL 全量加载完成仍未找到 courseId=" + courseId);
            isScrollPending = false;
        }
    }

    private void triggerPendingScroll() {
        int position = findCoursePositionById(courseId);
        if (position >= 0) doScroll(position);
        // The pending flag is cleared even when the course is not found, so a failed scroll is not
        // retried.
        isScrollPending = false;
    }

    private void doScroll(int position) {
        // Assumes a LinearLayoutManager; any other type throws ClassCastException.
        androidx.recyclerview.widget.LinearLayoutManager layoutManager = (androidx.recyclerview.widget.LinearLayoutManager) rvClassChapter.getLayoutManager();
        if (layoutManager == null) return;
        int firstVis = layoutManager.findFirstVisibleItemPosition();
        int lastVis = layoutManager.findLastVisibleItemPosition();
        Log.d("SeriesLessonsMessageInfoActivity", "SCROLL 执行: position=" + position +
                " 可见区间[" + firstVis + "," + lastVis + "]");
        if (position >= firstVis && position <= lastVis) {
            Log.d("SeriesLessonsMessageInfoActivity", "SCROLL 目标已在可见区");
        } else {
            // The offset is measured from the list's start edge, so half the width puts the item's
            // start at the middle.
            layoutManager.scrollToPositionWithOffset(position, rvClassChapter.getWidth() / 2);
        }
    }

    /**
     * 在当前已加载的 courseList 中用 courseId 查找位置
     */
    private int findCoursePositionById(int targetCourseId) {
        // Ids of zero or below are treated as no course.
        if (targetCourseId <= 0 || courseList == null) return -1;
        for (int i = 0; i < courseList.size(); i++) {
            SeriesCourseListResultBean.Data.List item = courseList.get(i);
            if (item != null && item.getId() == targetCourseId) return i;
        }
        return -1;
    }

    /**
     * 获取指定课程在 seriesLessonsMessageBean 中的 course_number
     * courseId=0 或找不到时返回 0
     */
    private int getCourseNumberOf(int targetCourseId) {
        // Only the course held in seriesLessonsMessageBean has a known course_number; any other id
        // gives 0.
        if (targetCourseId <= 0) return 0;
        if (seriesLessonsMessageBean != null && seriesLessonsMessageBean.getData() != null &&
                seriesLessonsMessageBean.getData().getId() == targetCourseId) {
            return seriesLessonsMessageBean.getData().getCourse_number();
        }
        return 0;
    }

    /**
     * 查找指定课程在已加载列表中的位置
     */
    private int findCourseIndexInList(int courseId) {
        if (courseList == null || courseList.isEmpty()) return -1;
        for (int i = 0; i < courseList.size(); i++) {
            SeriesCourseListResultBean.Data.List item = courseList.get(i);
            if (item != null && item.getId() == courseId) return i;
        }
        return -1;
    }

    /**
     * 逐页加载直到 currentPage 到达目标页，加载完成后执行 onDone
     */
    private void loadPagesUntil(int targetPage, Runnable onDone) {
        // This overload advances by currentPage and checks again every 500ms. onDone also runs
        // when loading stops early because no data is left or a load is in progress.
        if (currentPage < targetPage && hasMoreData && !isLoading) {
            loadMoreCourses();
            rvClassChapter.postDelayed(() -> loadPagesUntil(targetPage, onDone), 500);
            return;
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusReceiveMessageEvent event) {
    }
}
