package com.zalvavia.mm.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.bean.ChangeBindBean;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.CourseMessageInfoBean;
import com.zalvavia.mm.bean.IsChangeBindBean;
import com.zalvavia.mm.bean.NewReportingBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.websocket.CourseWebSocketDelegate;

public class CourseMessageInfoActivity extends BaseActivity {

    private VideoView vvVideo;
    private FrameLayout flInvalidVideo;
    private TextView tvInvalidTitle;
    private boolean isBlurApplied = false;
    private boolean isLivePlayback = false;

    private int userId;                //用户ID
    private RelativeLayout rlAnswerNoRed;//答题未开始无红包
    private RelativeLayout rlAnswer;//答题未开始有红包
    private RelativeLayout rlAnswerFinish;//答题已结束无红包
    private RelativeLayout rlAnswerFinishRed;//答题已结束有红包
    private int columnCoursePlanId;//课程安排ID
    private int playStatus;//视频播放状态
    private int playTime;//播放位置
    private CourseMessageInfoBean courseMessageInfoBean;//课程、视频信息
    private ChangeBindBean changeBindBean;//用户是否同步当前商户的换绑信息
    /**
     * Null until the change-binding request succeeds.
     */
    private Boolean isChangeBinding;//用户是否同步当前商户的换绑信息
    private int playType;//播放类型
    private int courseId;//课程ID
    private boolean isDownTimer = false;
    private boolean wasPlaying = false;
    private CountDownTimer RemainingTimeDownTimer;
    private long remainingCountDownMillis = 0;
    private boolean wasCountDownRunning = false;
    private CourseWebSocketDelegate courseWebSocket;
    private boolean isCountDownRestored = false;
    private boolean isCountdownPaused = false;
    private boolean isProgressMonitoringStarted = false;
    private final Object monitorLock = new Object();
    /**
     * Volatile, so a thread that doesn't hold monitorLock still sees the latest value.
     */
    private volatile boolean isWatchTimingActive = false;
    private long watchCarryMs = 0L;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long watchStartTime = 0L;
    private boolean mForceClearProgressThisSession = false;
    private boolean watchInitSucceeded = false;
    private boolean pendingFirstReportAfterConnect = false;

    private void getRedEnvelope(int user_id, int column_course_plan_id){
        PublicBean publicBean = new PublicBean(deviceId,user_id);
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setData(new UserInfoBean.Data(user_id,column_course_plan_id,publicBean));

        sendEncryptedPostRequest(Apitool.getIsRedEnvelopeUrl(), userInfoBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d("CourseMessageInfoActivity", "onResponse判断是否有可领取红包: "+data);
                if (data instanceof CommentSuccessBean) {
                    CommentSuccessBean infoBean = (CommentSuccessBean) data;
                    if (infoBean!=null&&infoBean.getCode()==200){
                        // Only the exact string "true" switches to the finished-with-red-envelope
                        // panel. Any other result leaves the panels as they are.
                        if (infoBean.getData().equals("true")){
                            rlAnswerFinishRed.setVisibility(View.VISIBLE);
                            rlAnswerFinish.setVisibility(View.GONE);
                            rlAnswer.setVisibility(View.GONE);
                            rlAnswerNoRed.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                Log.d("CourseMessageInfoActivity", "onFailure判断是否有可领取红包: "+exception.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d("CourseMessageInfoActivity", "onError判断是否有可领取红包: "+errorMessage);
            }
        });
    }

    private void getIsChangeBinding(){
        PublicBean publicBean = new PublicBean(deviceId,getPhoneUserId());
        IsChangeBindBean isChangeBindBean = new IsChangeBindBean();
        // This needs courseMessageInfoBean already loaded, because the merchant id comes from it.
        isChangeBindBean.setData(new IsChangeBindBean.Data(courseMessageInfoBean.getData().getM_id(),getPhoneUserId(),publicBean));
        sendEncryptedPostRequest(Apitool.getIsChangeBindingUrl(), isChangeBindBean.getData(), ChangeBindBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d("CourseMessageInfoActivity", "onResponse用户是否同步相应商户的换绑信息: "+data);
                if (data instanceof ChangeBindBean) {
                    changeBindBean= (ChangeBindBean) data;
                    if (changeBindBean.getCode()==200){
                        // isChangeBinding stays null until a code-200 reply arrives, so null means
                        // "unknown", not false.
                        isChangeBinding = changeBindBean.getData().getIs_change_binding();
                        Log.e("CourseMessageInfoActivity", "onSuccess: "+isChangeBinding );
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                Log.d("CourseMessageInfoActivity", "onFailure用户是否同步相应商户的换绑信息: "+exception.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d("CourseMessageInfoActivity", "onError用户是否同步相应商户的换绑信息: "+errorMessage);
            }
        });

    }

    private boolean loadCountDownState() {
        // A video already watched in full never restores a countdown, and its saved state is
        // discarded.
        if (courseMessageInfoBean != null
                && courseMessageInfoBean.getData() != null
                && courseMessageInfoBean.getData().getComplete_playback_at() > 0) {
            Log.d("CourseMessageInfoActivity", "已完整观看，忽略倒计时状态恢复");
            clearCountDownState();
            return false;
        }

        SharedPreferences preferences = getSharedPreferences("countdown_state", MODE_PRIVATE);

        boolean wasRunning = preferences.getBoolean("was_countdown_running", false);
        long savedMillis = preferences.getLong("remaining_countdown_millis", 0);
        int savedCourseId = preferences.getInt("course_id", 0);

        // Saved state is used only when a countdown was running, time remained, and it belongs to
        // this course. Anything else wipes the stored state.
        if (wasRunning && savedMillis > 0 && savedCourseId == courseId) {

            // For status 3 the saved remaining time is used unchanged, without recomputing it from
            // the video duration.
            if (playStatus == 3) {
                remainingCountDownMillis = savedMillis;
                wasCountDownRunning = true;
                isCountDownRestored = true;
                safelyCancelAllCountDownTimers();
                safelyCreateAndStartCountDownTimer(savedMillis);
                Log.d("CourseMessageInfoActivity", "恢复倒计时状态，剩余: " + savedMillis + "ms，不自动启动");
                return true;
            }

            if (vvVideo != null && vvVideo.getDuration() > 0) {
                long projectedMillis = calculateRemainingTime(vvVideo.getDuration());
                // A positive recomputed value from the current duration replaces the saved one, so
                // the countdown follows the video's real length.
                if (projectedMillis > 0 && projectedMillis != savedMillis) {
                    Log.d("CourseMessageInfoActivity", "恢复时重新计算剩余时间，旧值: " + savedMillis + "ms, 新值: " + projectedMillis + "ms");
                    savedMillis = projectedMillis;
                }
                remainingCountDownMillis = savedMillis;
                wasCountDownRunning = true;
                isCountDownRestored = true;
                updateRemainingTimeDisplay(savedMillis);
                safelyCancelAllCountDownTimers();
                safelyCreateAndStartCountDownTimer(savedMillis);
                Log.d("CourseMessageInfoActivity", "✅ 从保存状态恢复倒计时，剩余: " + savedMillis + "ms");
                return true;
            } else {
                Log.w("CourseMessageInfoActivity", "视频未准备，放弃恢复倒计时状态");
                return false;
            }
        } else {
            clearCountDownState();
            isCountDownRestored = false;
            return false;
        }
    }

    private void clearCountDownState() {
        SharedPreferences preferences = getSharedPreferences("countdown_state", MODE_PRIVATE);
        // This wipes the whole "countdown_state" file, including entries saved for other courses.
        preferences.edit().clear().apply();
    }

    private int calculatePlaybackStartPositionFromServer(CourseMessageInfoBean info) {
        // The forced reset is one-shot: the flag is cleared here, so only the first call this
        // session starts from 0.
        if (mForceClearProgressThisSession) {
            Log.d("CourseMessageInfoActivity", "首次进入强制清零，忽略服务器进度，从0开始");
            mForceClearProgressThisSession = false;
            return 0;
        }

        // 只看服务器返回的进度
        if (info == null || info.getData() == null) {
            Log.w("CourseMessageInfoActivity", "calculatePlaybackStartPositionFromServer: bean 为空，返回 0");
            return 0;
        }

        int progressTimes = info.getData().getProgress_times();
        int times = info.getData().getTimes();
        int total = info.getData().getResource_total_times();
        int completePlaybackAt = info.getData().getComplete_playback_at();

        Log.d("CourseMessageInfoActivity", "calculatePlaybackStartPositionFromServer（仅服务器）: "
                + "progress_times=" + progressTimes
                + ", times=" + times
                + ", total=" + total
                + ", completePlaybackAt=" + completePlaybackAt);

        // Precedence is fixed: completed videos restart at 0, then progress_times, then
        // accumulated times, else 0. Server values are in seconds.
        if (completePlaybackAt > 0) {
            Log.d("CourseMessageInfoActivity", "视频已完成，从头开始播放");
            return 0;
        }

        if (progressTimes > 0) {
            Log.d("CourseMessageInfoActivity", "使用后台 progress_times: " + progressTimes + "s");
            return progressTimes;
        }
        if (times > 0) {
            Log.d("CourseMessageInfoActivity", "使用后台累计观看 times: " + times + "s");
            return times;
        }

        return 0;
    }

    private String getProgressSpKey() {
        // Progress is keyed per user and course plan. User 12 and plan 345 give
        // "video_progress_12_345".
        return "video_progress_" + userId + "_" + columnCoursePlanId;
    }

    /**
     * 只标记开始计时，不发送任何请求
     */
    private void startWatchTiming() {
        // Zero means "not started". Later calls keep the first start time, so repeated starts
        // don't shorten the measured watch time.
        if (watchStartTime == 0) {
            watchStartTime = System.currentTimeMillis();
            Log.d("CourseMessageInfoActivity", "开始计时，watchStartTime=" + watchStartTime);
        }
    }

    /**
     * 请求 watch_init 接口，同步返回状态码
     */
    private int getWatchInitSync(int user_id, int course_id, int total_times) {
        try {
            PublicBean publicBean = new PublicBean(deviceId, user_id);
            NewReportingBean reportingBean = new NewReportingBean();
            reportingBean.setData(new NewReportingBean.Data(course_id, total_times, 1, publicBean));

            CommentSuccessBean result = sendEncryptedPostRequestSync(
                    Apitool.getWatchInitUrl(),
                    reportingBean.getData(),
                    CommentSuccessBean.class
            );

            if (result != null) {
                int code = result.getCode();
                Log.d("CourseMessageInfoActivity", "getWatchInitSync 返回 code=" + code + ", time=" + System.currentTimeMillis());
                return code;
            }
        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "getWatchInitSync 异常: " + e.getMessage());
        }
        // -1 means no response or an exception, so callers can tell it apart from any code the
        // server returns.
        return -1;
    }

    private void executePlayAfterWatchInit(int durationMs, int durationSec) {
        // Nothing plays until watch_init has succeeded.
        if (!watchInitSucceeded) return;

        restoreVideoProgress();

        // Live playback at status 3 starts in place, with no seek and no progress monitoring.
        if (playStatus == 3 && isLivePlayback) {
            vvVideo.start();
        } else {
            if (playTime > 0) {
                // The seek target stays at least one second before the end, and at 0 or more, so
                // playback doesn't start at or past the end. With playTime 95000 and duration
                // 90000 it seeks to 89000. A duration under 1000 ms gives 0.
                int safeTime = Math.min(playTime, durationMs - 1000);
                vvVideo.seekTo(Math.max(0, safeTime));
                // Playback starts 300 ms after the seek. The check stops a start after the view is
                // gone or the activity is closing.
                mainHandler.postDelayed(() -> {
                    if (vvVideo != null && !isFinishing()) {
                        vvVideo.start();
                        startProgressMonitoring();
                    }
                }, 300);
            } else {
                vvVideo.start();
                startProgressMonitoring();
            }
        }
    }

    public void trySendPendingFirstReport() {
        if (!pendingFirstReportAfterConnect) return;

        // The flag is cleared before the connection check, so if the socket is down the report is
        // dropped, not retried.
        pendingFirstReportAfterConnect = false;
        int totalTimes = vvVideo != null ? vvVideo.getDuration() / 1000 : 0;

        if (courseWebSocket != null && courseWebSocket.isConnected()) {
            courseWebSocket.sendFirstReport(
                    columnCoursePlanId,
                    courseId,
                    playType,
                    1
            );
            Log.d("CourseMessageInfoActivity", "补发首次完整上报（WebSocket连接后）");
        }
    }

    private void pauseAll() {
        if (vvVideo != null && vvVideo.isPlaying()) {
            vvVideo.pause();
        }
        cancelRemainingTimer();
        // Marked as playing even when the video was already paused, so a later resume will restart
        // it.
        wasPlaying = true;
        isCountdownPaused = true;
    }

    private void cancelRemainingTimer() {
        if (RemainingTimeDownTimer != null) {
            RemainingTimeDownTimer.cancel();
            // The timer reference is nulled, so a null check elsewhere reliably means no countdown
            // is running.
            RemainingTimeDownTimer = null;
        }
        isDownTimer = false;
    }

    public void stopProgressMonitoring() {
        // This runs under monitorLock and does nothing when monitoring is already stopped.
        // Resetting watchCarryMs makes the next session accumulate from zero.
        synchronized (monitorLock) {
            if (!isProgressMonitoringStarted) {
                Log.d("CourseMessageInfoActivity", "进度监控本就未启动，跳过停止");
                return;
            }
            isProgressMonitoringStarted = false;
            Log.i("CourseMessageInfoActivity", "✅ 进度监控已停止（is_complete=true）");
            isWatchTimingActive = false;
            watchCarryMs = 0L;
        }
    }

    private class RealBlurTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("CourseMessageInfoActivity", "RealBlurTask: 开始执行高斯模糊");
        }

        /**
         * The overlay's screen position is cropped out of a full-window capture, so the blur shows
         * whatever is drawn behind the invalid-video frame.
         */
        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                Log.d("CourseMessageInfoActivity", "RealBlurTask: 在后台线程中处理模糊");
                View rootView = getWindow().getDecorView();
                rootView.setDrawingCacheEnabled(true);
                rootView.buildDrawingCache(true);
                Bitmap screenshot = rootView.getDrawingCache();
                if (screenshot == null) {
                    Log.d("CourseMessageInfoActivity", "RealBlurTask: 获取屏幕截图失败");
                    return null;
                }

                int[] location = new int[2];
                flInvalidVideo.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                int width = flInvalidVideo.getWidth();
                int height = flInvalidVideo.getHeight();

                Log.d("CourseMessageInfoActivity", "RealBlurTask: 视图位置: x=" + x + ", y=" + y + ", 尺寸: " + width + "x" + height);

                // The view may not be laid out yet and report zero size, so a 100x100 region is
                // used instead of failing.
                if (width <= 0 || height <= 0) {
                    width = 100;
                    height = 100;
                }

                // The crop is clamped into the screenshot, because Bitmap.createBitmap throws when
                // the region leaves the source. With x=-20 and width 400 on a 360-wide capture, x
                // becomes 0 and width stays 360.
                if (x < 0) x = 0;
                if (y < 0) y = 0;

                if (x + width > screenshot.getWidth()) {
                    width = screenshot.getWidth() - x;
                }
                if (y + height > screenshot.getHeight()) {
                    height = screenshot.getHeight() - y;
                }

                if (width <= 0 || height <= 0) {
                    Log.d("CourseMessageInfoActivity", "RealBlurTask: 裁剪区域无效");
                    return null;
                }

                Bitmap cropped = Bitmap.createBitmap(screenshot, x, y, width, height);
                rootView.setDrawingCacheEnabled(false);

                if (cropped == null) {
                    Log.d("CourseMessageInfoActivity", "RealBlurTask: 裁剪位图失败，使用纯色背景");
                    Bitmap empty = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    empty.eraseColor(Color.parseColor("#80000000"));
                    return empty;
                }

                // The crop is shrunk to a tenth before blurring, so the fixed radius spreads wider
                // once scaled back up. A 400x300 crop is blurred at 40x30. Each side is kept at 1
                // or more so createScaledBitmap gets a valid size.
                int scaleWidth = (int)(width * 0.1f);
                int scaleHeight = (int)(height * 0.1f);
                if (scaleWidth <= 0) scaleWidth = 1;
                if (scaleHeight <= 0) scaleHeight = 1;

                Bitmap small = Bitmap.createScaledBitmap(cropped, scaleWidth, scaleHeight, true);

                try {
                    RenderScript rs = RenderScript.create(CourseMessageInfoActivity.this);
                    Allocation input = Allocation.createFromBitmap(rs, small);
                    Allocation output = Allocation.createTyped(rs, input.getType());

                    ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    // ScriptIntrinsicBlur accepts radii up to 25 only, so the extra softness has
                    // to come from the downscale.
                    blur.setRadius(25f);
                    blur.setInput(input);
                    blur.forEach(output);

                    Bitmap blurred = Bitmap.createBitmap(scaleWidth, scaleHeight, small.getConfig());
                    output.copyTo(blurred);

                    rs.destroy();
                    return Bitmap.createScaledBitmap(blurred, width, height, true);

                } catch (Exception e) {
                    Log.e("CourseMessageInfoActivity", "RealBlurTask: RenderScript 模糊失败: " + e.getMessage());
                    Bitmap fallback = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    fallback.eraseColor(Color.parseColor("#80000000"));
                    return fallback;
                }

            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "RealBlurTask: 异常: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap blurredBitmap) {
            if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                Log.d("CourseMessageInfoActivity", "RealBlurTask: 设置高斯模糊背景");

                BitmapDrawable drawable = new BitmapDrawable(getResources(), blurredBitmap);
                GradientDrawable overlay = new GradientDrawable();
                overlay.setColor(Color.parseColor("#80000000"));
                overlay.setCornerRadius(0f);

                Drawable[] layers = {drawable, overlay};
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                flInvalidVideo.setBackground(layerDrawable);

                if (tvInvalidTitle != null) {
                    tvInvalidTitle.setTextColor(Color.WHITE);
                    tvInvalidTitle.setShadowLayer(4, 2, 2, Color.BLACK);
                }
            } else {
                Log.w("CourseMessageInfoActivity", "RealBlurTask: 高斯模糊失败，使用简单背景");
                setSimpleBackground();
            }
            // This is set whether or not the blur worked, because the failure branch has already
            // applied a plain background.
            isBlurApplied = true;
        }
    }

    interface VideoPlaybackListener {
        void onPrepared(MediaPlayer mp);
        void onError(int what, int extra);
        void onInfo(int what, int extra);
    }
}
