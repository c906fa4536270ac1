package com.zalvavia.mm.activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.bean.CommentBean;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.CourseMessageInfoBean;
import com.zalvavia.mm.bean.DelBean;
import com.zalvavia.mm.bean.EventBusMessageEvent;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.tool.Apitool;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class CourseMessageInfoActivity extends BaseActivity {
    private int playStatus;
    private int playTime; //播放时间
    private int maxPlayedPosition = 0; // 记录的最大播放位置

    private CourseMessageInfoBean courseMessageInfoBean;

    private VideoView vvVideo;
    private TextView tvAnswer, tvAnswerNoRed;
    private TextView tvRemainingTimeNoRed;
    private TextView tvRemainingTime;

    private LinearLayout llRemainingTime;
    private int userId;

    private void delForum(int position) {
        PublicBean publicBean = new PublicBean(deviceId, userId);
        DelBean delBean = new DelBean();
        // position indexes the top-level comment list. It must be within the list's size, or get()
        // throws.
        CommentBean.Data.List listDTO = commentBean.getData().getList().get(position);
        DelBean.Data da = new DelBean.Data(listDTO.getId(), publicBean);
        delBean.setData(da);

        sendEncryptedPostRequest(Apitool.getDelCommentUrl(), delBean.getData(), CommentSuccessBean.class, new NetworkCallback() {

            @Override
            public void onSuccess(Object result) {
                // The callback may run off the UI thread. updateDelUI switches to it before
                // touching views.
                Log.d("CourseMessageInfoActivity", "onResponse删除评论: " + result);

                    if (result instanceof CommentSuccessBean) {
                        CommentSuccessBean response= (CommentSuccessBean) result;
                        updateDelUI(response);
                    }
            }

            @Override
            public void onFailure(Exception e) {

                // Failures are only logged. The list is left unchanged and no message is shown.
                Log.d("CourseMessageInfoActivity", "onFailure删除评论: " + e.getMessage());

            }

            @Override
            public void onError(String errorMessage) {

                Log.d("CourseMessageInfoActivity", "onError删除评论: " + errorMessage);

            }
        });

    }

    private CommentBean commentBean;


    private AlertDialog delDialog;

    private void getItemDelDialog(int id, int position) {

        // The dialog passes both values on. In delItemForum the first one selects the comment and
        // the second selects the reply.
        delDialog = new AlertDialog.Builder(this).setTitle("删除评论").setMessage("是否删除评论？").setPositiveButton("删除", (dialog, which) -> {
            delItemForum(id, position);

        }).setNegativeButton("取消", null).show();
        Window window = delDialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // 设置窗口宽度为屏幕宽度的90%
            int dialogWidth = (int) (metrics.widthPixels * 0.9);
            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

    private void delItemForum(int id, int position) {

        PublicBean publicBean = new PublicBean(deviceId, userId);
        DelBean delBean = new DelBean();
        // id is used as a list index here, not as a comment id. The reply's own id is what is sent
        // for deletion.
        CommentBean.Data.List listDTO = commentBean.getData().getList().get(id);
        CommentBean.Data.List.ReplyList inerListDTO = listDTO.getReplyList().get(position);
        DelBean.Data da = new DelBean.Data(inerListDTO.getId(), publicBean);
        delBean.setData(da);

        sendEncryptedPostRequest(Apitool.getDelCommentUrl(), delBean.getData(), CommentSuccessBean.class, new NetworkCallback() {

            @Override
            public void onSuccess(Object result) {
                Log.d("CourseMessageInfoActivity", "onResponse删除评论: " + result);

                    if (result instanceof CommentSuccessBean) {
                        CommentSuccessBean response= (CommentSuccessBean) result;
                        updateDelUI(response);
                    }
            }

            @Override
            public void onFailure(Exception e) {

                Log.d("CourseMessageInfoActivity", "onFailure删除评论: " + e.getMessage());

            }

            @Override
            public void onError(String errorMessage) {

                Log.d("CourseMessageInfoActivity", "onError删除评论: " + errorMessage);

            }
        });

    }

    private void updateDelUI(CommentSuccessBean registerResponse) {

        // A null response is ignored, with no toast and no refresh.
        if (registerResponse != null) {
            if (registerResponse.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CourseMessageInfoActivity.this, "删除成功", Toast.LENGTH_LONG).show();
                        // On success the comment list is reloaded from the server rather than
                        // edited locally.
                        getCourseList(userId, courseMessageInfoBean.getData().getId(), courseMessageInfoBean.getData().getColumn_course_plan_id());
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any code other than 200 shows the server's message and leaves the list
                        // as it is.
                        Toast.makeText(CourseMessageInfoActivity.this, registerResponse.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }
        }

    }
    //比较课程开始时间与服务器时间
    private void getTimeComparison() {

        if (playStatus != 1) {
            // start_datetime is in seconds and is scaled to milliseconds, while getTime() is
            // parsed as milliseconds already. Both are formatted and parsed back in the same zone,
            // which drops the milliseconds, so the difference is in whole seconds.
            long serverTime1 = courseMessageInfoBean.getData().getStart_datetime() * 1000l;
            SimpleDateFormat sdfClient = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfClient.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            String clientTimeStr1 = sdfClient.format(new Date(serverTime1));
            Log.e("CourseMessageInfoActivity", "run: " + clientTimeStr1);
            long serverTime = Long.parseLong(courseMessageInfoBean.getTime());
            SimpleDateFormat sdfClient1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfClient1.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            String clientTimeStr = sdfClient1.format(new Date(serverTime));

            Log.e("CourseMessageInfoActivity", "详情: " + "开始时间：" + clientTimeStr1 + "详情: " + "服务器时间：" + clientTimeStr);


            try {

                Date date2 = sdfClient1.parse(clientTimeStr);
                Date date1 = sdfClient.parse(clientTimeStr1);
                long diff = date1.getTime() - date2.getTime();

                // An int holds at most 2,147,483,647 ms, about 24.8 days. Example: start 10:00:00
                // and server 09:59:30 gives 30000, so the wait is 30 s.
                int stopTims = (int) diff;
                Log.e("CourseMessageInfoActivity", "详情: " + "时间差: " + stopTims);


                // A positive value means the course has not started yet, so the wait is counted
                // down. Otherwise the time elapsed since the start becomes playTime before
                // progress is restored.
                if (stopTims > 0) {

                    stopTimes(stopTims);

                } else {
                    int stopTimsAgain = (int) (date2.getTime() - date1.getTime());
                    // Example: start 10:00:00 and server 10:02:00 gives diff -120000, so playTime
                    // is 120000.
                    playTime = (int) Math.abs(diff);
                    Log.e("CourseMessageInfoActivity", "stopTimsAgain: " + stopTimsAgain + "playTime" + playTime);


                    restoreVideoProgress();

                }


            } catch (Exception e) {
                e.printStackTrace();

            }
        } else {

            long serverTime1 = courseMessageInfoBean.getData().getStart_datetime() * 1000l;

            SimpleDateFormat sdfClient = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfClient.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            String clientTimeStr1 = sdfClient.format(new Date(serverTime1));
            Log.e("CourseMessageInfoActivity", "run: " + clientTimeStr1);

            long serverTime = Long.parseLong(courseMessageInfoBean.getTime());
            SimpleDateFormat sdfClient1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfClient1.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            String clientTimeStr = sdfClient1.format(new Date(serverTime));

            Log.e("CourseMessageInfoActivity", "详情: " + "开始时间：" + clientTimeStr1 + "详情: " + "服务器时间：" + clientTimeStr);


            try {

                Date date1 = sdfClient1.parse(clientTimeStr);
                Date date2 = sdfClient.parse(clientTimeStr1);
                long diff = date2.getTime() - date1.getTime();
                int stopTims = (int) diff;
                Log.e("CourseMessageInfoActivity", "详情: " + "时间差: " + stopTims);
                // When playStatus is 1, stopTimes always runs, even with a zero or negative
                // difference.
                stopTimes(stopTims);


            } catch (Exception e) {
                e.printStackTrace();

            }

        }
    }

    /**
     * 发送最终进度报告
     */
    private void sendFinalProgressReport(final int finalPlayedSeconds, final int videoAllTime) {
        Log.d("CourseMessageInfoActivity", "=== 开始发送最终进度报告 ===");
        Log.d("CourseMessageInfoActivity", "最终进度: " + finalPlayedSeconds + "秒, 总时长: " + videoAllTime + "秒");

        // The reported progress never exceeds the video length. Example: 125 s played of a 120 s
        // video reports 120.
        int actualProgress = Math.min(finalPlayedSeconds, videoAllTime);

        // 通过EventBus发送最终进度
        Log.d("CourseMessageInfoActivity", "通过EventBus发送最终进度: " + actualProgress + "秒");
        EventBus.getDefault().post(new EventBusMessageEvent(actualProgress, 0));
    }

    // 防重调用标志
    private volatile boolean isGettingRemainingTime = false;
    // 倒计时管理标志
    private volatile boolean isCountDownTimerRunning = false;
    // 倒计时暂停相关字段
    private long remainingCountDownMillis = 0;
    private boolean wasCountDownRunning = false;
    private boolean isActivityDestroyed = false;
    // 重试计数器和倒计时恢复标志
    private int durationRetryCount = 0;
    private boolean isCountDownRestored = false;
    // 主线程Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean isDownTimer = false;

    private void getRemainingTime() {
        if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
            // Before the video is prepared, getDuration() gives -1 or 0, so the division yields 0
            // and any positive times takes this branch. The branch always returns, and it only
            // changes the UI when playStatus is 1.
            if (courseMessageInfoBean.getData().getTimes() > vvVideo.getDuration() / 1000) {
                int duration = vvVideo.getDuration();
                int videoAllTime = 0;
                if (duration > 0) {
                    videoAllTime = duration / 1000;
                }


                if (playStatus == 1) {
                    if (videoAllTime > 0) {
                        if (courseMessageInfoBean.getData().getTimes() > videoAllTime) {

                            Log.d("CourseMessageInfoActivity", "已完整观看，直接结束倒计时");

                            runOnUiThread(() -> {
                                // 隐藏倒计时
                                if (tvRemainingTime != null) {
                                    tvRemainingTime.setVisibility(View.INVISIBLE);
                                    tvRemainingTimeNoRed.setVisibility(View.INVISIBLE);
                                }
                                if (llRemainingTime != null) {
                                    Log.e("CourseMessageInfoActivity", "getRemainingTime11111111111111111111: ");
                                    // The countdown row is hidden only once the server's times
                                    // exceeds resource_total_times. The same condition enables the
                                    // answer buttons below.
                                    if (courseMessageInfoBean.getData().getTimes() > courseMessageInfoBean.getData().getResource_total_times()) {
                                        Log.e("CourseMessageInfoActivity", "getRemainingTime111: " + courseMessageInfoBean.getData().getTimes());
                                        Log.e("CourseMessageInfoActivity", "getRemainingTime222: " + courseMessageInfoBean.getData().getResource_total_times());
                                        llRemainingTime.setVisibility(View.INVISIBLE);
                                        tvRemainingTimeNoRed.setVisibility(View.INVISIBLE);
                                        tvRemainingTime.setVisibility(View.INVISIBLE);
                                    } else {
                                        llRemainingTime.setVisibility(View.VISIBLE);
                                        tvRemainingTimeNoRed.setVisibility(View.VISIBLE);
                                        tvRemainingTime.setVisibility(View.VISIBLE);
                                    }
                                }
                                if (tvAnswer != null) {


                                    if (courseMessageInfoBean.getData().getTimes() > courseMessageInfoBean.getData().getResource_total_times()) {
                                        tvAnswer.setEnabled(true);
                                        tvAnswer.setBackgroundColor(Color.parseColor("#ffdc2626"));
                                        tvAnswer.setTextColor(Color.parseColor("#ffffff"));
                                        tvAnswer.invalidate();
                                    }

                                }

                                if (tvAnswerNoRed != null) {


                                    if (courseMessageInfoBean.getData().getTimes() > courseMessageInfoBean.getData().getResource_total_times()) {
                                        tvAnswerNoRed.setEnabled(true);
                                        tvAnswerNoRed.setBackgroundColor(Color.parseColor("#ffdc2626"));
                                        tvAnswerNoRed.setTextColor(Color.parseColor("#ffffff"));
                                        tvAnswerNoRed.invalidate();
                                    }

                                }
                                // 重置倒计时状态
                                isDownTimer = false;
                                wasCountDownRunning = false;
                                remainingCountDownMillis = 0;
                                isCountDownTimerRunning = false;
                            });
                        }
                    }
                }
                return;
            }

        }
        // When a live countdown was restored with time left, it is resumed rather than
        // recalculated. This check runs before the re-entry guard.
        if (playStatus == 3 && isCountDownRestored && remainingCountDownMillis > 0) {

            if (!isDownTimer) {
                resumeCountDownTimerWithVideo();
            }

            return;
        }

        // 防重检查
        if (isGettingRemainingTime) {

            Log.w("CourseMessageInfoActivity", "getRemainingTime正在执行，忽略重复调用");
            return;
        }
        isGettingRemainingTime = true;

        Log.d("CourseMessageInfoActivity", "=== 开始获取剩余时间 ===");

        try {

            Log.d("CourseMessageInfoActivity", "=== 开始获取剩余时间（防重版）===");

            // 先停止现有的倒计时，避免重复创建
            safelyCancelAllCountDownTimers();

            // 检查VideoView是否可用
            if (vvVideo == null) {
                Log.w("CourseMessageInfoActivity", "VideoView为null，无法获取剩余时间");
                showNoCountDownState();
                return;
            }

            // 获取视频总时长
            int duration = getVideoDurationWithRetry();
            Log.e("CourseMessageInfoActivity", "答题点击事件duration: " + duration);

            // With no duration yet, the call is retried every 500 ms, up to 10 times (about 5 s).
            // After that the counter resets so that a later call starts fresh.
            if (duration <= 0) {

                if (durationRetryCount >= 10) {
                    Log.w("CourseMessageInfoActivity", "获取视频时长失败已达上限(10次)，停止重试并隐藏倒计时");
                    durationRetryCount = 0;
                    showNoCountDownState();
                    return;
                }
                durationRetryCount++;

                mainHandler.postDelayed(() -> {

                    // The retry is skipped once the activity is finishing or destroyed, so it
                    // never touches released views.
                    if (!isFinishing() && !isDestroyed() && !isActivityDestroyed) {

                        getRemainingTime();
                    }
                }, 500);
                return;
            }

            durationRetryCount = 0;

            // 计算剩余时间
            long remainingTime = calculateRemainingTime(duration);

            Log.d("CourseMessageInfoActivity", "maxPlayedPosition=" + maxPlayedPosition + ", playTime=" + playTime + ", remainingCountDownMillis=" + remainingCountDownMillis + ", duration=" + vvVideo.getDuration());
            // 创建和启动新的倒计时
            if (remainingTime > 0) {

                safelyCreateAndStartCountDownTimer(remainingTime);

            } else {

                // 在判定完整观看前，增加一次从服务器端进度的二次确认
                if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                    int serverTimes = courseMessageInfoBean.getData().getTimes();
                    int serverTotalTimes = courseMessageInfoBean.getData().getResource_total_times();
                    Log.w("CourseMessageInfoActivity", "剩余时间为0，进行二次确认。服务器 times=" + serverTimes + ", resource_total_times=" + serverTotalTimes);
                    // When local progress says the video is finished but the server says it is
                    // not, the server's seconds replace maxPlayedPosition. Example: times 90 with
                    // a 120000 ms video leaves 30000 ms.
                    if (serverTotalTimes > 0 && serverTimes < serverTotalTimes) {
                        // 服务器认为未看完，使用服务器进度重新计算
                        Log.w("CourseMessageInfoActivity", "服务器确认未完整观看，本地 maxPlayedPosition 异常，尝试用服务器进度重新计算");
                        maxPlayedPosition = serverTimes * 1000;
                        long recalculated = calculateRemainingTime(duration);
                        Log.d("CourseMessageInfoActivity", "使用服务器进度重新计算后，remainingTime=" + recalculated);
                        if (recalculated > 0) {
                            Log.d("CourseMessageInfoActivity", "二次确认后剩余时间 > 0，启动倒计时");
                            safelyCreateAndStartCountDownTimer(recalculated);
                            return;
                        }
                    }
                }
                Log.d("CourseMessageInfoActivity", "二次确认后确认已完整观看，无需倒计时，直接显示答题");
                // This is reached only when neither local nor server progress leaves time to
                // watch.
                onCountDownFinished();
            }
        } catch (Exception e) {

            Log.e("CourseMessageInfoActivity", "getRemainingTime执行异常", e);
            showNoCountDownState();

        } finally {

            isGettingRemainingTime = false;
        }
    }

    /**
     * 获取视频时长（带重试机制）
     */
    private int getVideoDurationWithRetry() {
        int maxRetries = 5;
        int delayMs = 200;
        int retry = 0;

        while (retry < maxRetries) {
            try {
                int duration = vvVideo.getDuration();

                if (duration > 0) {

                    Log.d("CourseMessageInfoActivity", "成功获取视频时长: " + duration + "ms (尝试 " + (retry + 1) + " 次)");

                    // The length in whole seconds is cached under "videoAllTime" in "userInfo",
                    // and is written only when it changes. commit() writes synchronously.
                    SharedPreferences sharedPreferencesProgress = getSharedPreferences("userInfo", MODE_PRIVATE);
                    int videoAllTimes = duration / 1000;

                    if (sharedPreferencesProgress.getInt("videoAllTime", 0) != videoAllTimes) {
                        sharedPreferencesProgress.edit().putInt("videoAllTime", videoAllTimes).commit();
                    }

                    // The value returned is in milliseconds. It is 0 when every attempt fails.
                    return duration;
                }

                // Sleeping happens only off the main thread. On the main thread the five attempts
                // run back to back with no delay.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                retry++;
            } catch (Exception e) {
                retry++;
                Log.e("CourseMessageInfoActivity", "获取视频时长失败，重试 " + retry, e);
            }
        }

        Log.w("CourseMessageInfoActivity", "经过 " + maxRetries + " 次重试后仍无法获取视频时长");

        return 0;

    }

    /**
     * 计算剩余时间
     */
    private long calculateRemainingTime(int duration) {
        // 直播（playStatus == 3）直接返回总时长
        if (playStatus == 3) {

            Log.d("CourseMessageInfoActivity", "直播倒计时：直接返回总时长 duration=" + duration + "ms");
            return duration;
        }
        // 如果是继续播放的情况
        int playedPosition = maxPlayedPosition;
        // Server progress (in seconds) is used only when no local position was recorded. Example:
        // duration 120000 and times 45 leaves 75000.
        if (playedPosition == 0 && courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
            // 使用服务器返回的进度作为兜底
            playedPosition = courseMessageInfoBean.getData().getTimes() * 1000;
            if (playedPosition >= duration) {

                Log.w("CourseMessageInfoActivity", "服务器进度也异常，确认已看完");
                return 0;
            }
        }

        // The result is clamped, so a position past the end gives 0 rather than a negative value.
        long remainingTime = Math.max(0, duration - playedPosition);

        return remainingTime;
    }

    /**
     * 显示无倒计时状态
     */
    private void showNoCountDownState() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Both labels are hidden and answering is disabled. This is the state used when
                // the countdown cannot be computed.
                tvRemainingTime.setVisibility(View.INVISIBLE);
                tvRemainingTimeNoRed.setVisibility(View.INVISIBLE);
                setAnswerOptionsEnabled(false);
            }
        });

    }

    // 显示可以答题状态
    private void showAnswerReadyState() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only tvRemainingTime is hidden here. tvRemainingTimeNoRed keeps its current
                // visibility.
                tvRemainingTime.setVisibility(View.INVISIBLE);
                setAnswerOptionsEnabled(true);

                Log.e("CourseMessageInfoActivity", "可以答题4444444444444: ");
            }
        });

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


}
