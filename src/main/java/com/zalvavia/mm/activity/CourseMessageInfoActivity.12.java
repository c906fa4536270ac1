package com.zalvavia.mm.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.CourseMessageInfoBean;
import com.zalvavia.mm.bean.EventBusMessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 课程详情页：答题按钮、控制答题按钮的倒计时，以及倒计时状态的保存与暂停。
 */
public class CourseMessageInfoActivity extends BaseActivity {

    private VideoView vvVideo;
    private TextView tvAnswer;//重要弹题 有红包
    private TextView tvAnswerNoRed;//重要弹题 没有红包

    //上次的  播放 时长
    private int currentPosition;
    private CourseMessageInfoBean courseMessageInfoBean;
    private int courseId;
    private boolean isDownTimer = false;

    private RadioButton rbOptionA;
    private RadioButton rbOptionB;
    private RadioButton rbOptionC;
    private RadioButton rbOptionD;
    private CheckBox checkOptionA;
    private CheckBox checkOptionB;
    private CheckBox checkOptionC;
    private CheckBox checkOptionD;

    private TextView tvRemainingTime;      // 有红包的倒计时TextView
    private TextView tvRemainingTimeNoRed; // 没红包的倒计时TextView
    private LinearLayout llRemainingTime;  // 剩余时间显示容器
    private CountDownTimer RemainingTimeDownTimer;


    /**
     * volatile so a read from another thread sees the latest running state.
     */
    private volatile boolean isCountDownTimerRunning = false;
    /**
     * The last tick's remaining time in ms. 0 means no countdown is pending, which
     * saveCountDownState treats as finished.
     */
    private long  remainingCountDownMillis = 0;

    private boolean wasCountDownRunning = false;
    private boolean isCountdownPaused = false;


    //倒计时结束
    private void onCountDownFinished() {
        Log.d("CourseMessageInfoActivity", "=== 倒计时正常结束处理 ===");
        // 详细日志
        Log.e("CourseMessageInfoActivity", "tvAnswer 状态: " +
                "enabled=" + tvAnswer.isEnabled() +
                ", clickable=" + tvAnswer.isClickable() +
                ", focusable=" + tvAnswer.isFocusable() +
                ", visibility=" + tvAnswer.getVisibility() +
                ", width=" + tvAnswer.getWidth() +
                ", height=" + tvAnswer.getHeight());
        
        // 检查按钮位置
        Rect rect = new Rect();
        boolean isVisible = tvAnswer.getGlobalVisibleRect(rect);
        tvAnswerNoRed.getGlobalVisibleRect(rect);
        Log.e("CourseMessageInfoActivity", "tvAnswer 可见区域: " + rect + ", 是否可见: " + isVisible);

        logParentChain(tvAnswer);
        logParentChain(tvAnswerNoRed);

        // Without an active countdown (already finished, or paused, which also clears
        // isDownTimer), the answer buttons are still unlocked, but no progress event is posted and
        // the state is not reset a second time.
        if (!isDownTimer) {
            Log.d("CourseMessageInfoActivity", "倒计时已结束，忽略重复调用");
            hideRemainingTimeAndEnableAnswer();
            return;
        }

        runOnUiThread(() -> {
            try {
                 currentPosition = vvVideo.getCurrentPosition();
                // Integer division truncates: 12345 ms is reported as 12 s.
                int seconds = currentPosition / 1000;
                Log.e("CourseMessageInfoActivity", "onCountDownFinished: " + seconds);

                // A position of 0 (playback not started) posts no progress event.
                if (currentPosition != 0) {
                    EventBus.getDefault().post(new EventBusMessageEvent(seconds, 0));
                }

                hideRemainingTimeAndEnableAnswer();

                showAnswerReadyState();

                // The timer is cancelled only after the buttons are unlocked. It is set to null so
                // the pause check sees no timer.
                if (RemainingTimeDownTimer != null) {
                    RemainingTimeDownTimer.cancel();
                    RemainingTimeDownTimer = null;
                }

                // 重置状态
                isDownTimer = false;
                wasCountDownRunning = false;
                remainingCountDownMillis = 0;
                isCountDownTimerRunning = false;

                Log.d("CourseMessageInfoActivity", "✅ 倒计时结束处理完成，所有状态已重置");

                } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "倒计时结束处理异常", e);
            }
        });
    }

    /**
     * Both buttons get the same active red style, whatever the red-packet state. The null checks
     * let this run before the views are bound.
     */
    private void hideRemainingTimeAndEnableAnswer() {
        if (llRemainingTime != null) {
            llRemainingTime.setVisibility(View.INVISIBLE);
        }
        if (tvRemainingTime != null) {
            tvRemainingTime.setVisibility(View.INVISIBLE);
        }
        if (tvRemainingTimeNoRed!= null) {
            tvRemainingTimeNoRed.setVisibility(View.INVISIBLE);
        }
        if (tvAnswer != null) {
            tvAnswer.setEnabled(true);
            tvAnswer.setBackgroundColor(Color.parseColor("#ffdc2626"));
            tvAnswer.setTextColor(Color.parseColor("#ffffff"));
            tvAnswer.setText("开始答题");
            tvAnswer.invalidate();
        }
        if (tvAnswerNoRed != null) {
            tvAnswerNoRed.setEnabled(true);
            tvAnswerNoRed.setBackgroundColor(Color.parseColor("#ffdc2626"));
            tvAnswerNoRed.setTextColor(Color.parseColor("#ffffff"));
            tvAnswerNoRed.setText("开始答题");
            tvAnswerNoRed.invalidate();
        }
    }

    //启动 开始答题  按钮
   private void enableAnswerButton() {
        // The listener returns false so the click still reaches the OnClickListener. It acts on
        // ACTION_DOWN only, because the disallow-intercept request holds for the rest of the
        // gesture.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 当按钮被触摸时，请求父容器不拦截事件
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    requestParentsDisallowIntercept(v);
                }
                return false; // 返回false让事件继续传递
            }
        };
        this.tvAnswer.setOnTouchListener(touchListener);
        this.tvAnswerNoRed.setOnTouchListener(touchListener);

        if (tvAnswer != null) {

            // 设置按钮可点击
            disableParentsIntercept(tvAnswer);

            // The button unlocks only when times is strictly greater than resource_total_times; an
            // equal count keeps the countdown visible. Unlike updateRemainingTimeDisplay, there is
            // no check that the total is positive.
            if (courseMessageInfoBean.getData().getTimes() > (courseMessageInfoBean.getData().getResource_total_times())) {
                Log.e("CourseMessageInfoActivity", "getRemainingTime33333333333333333333333: ");

                llRemainingTime.setVisibility(View.INVISIBLE);
                tvRemainingTime.setVisibility(View.INVISIBLE);
                this.tvAnswer.setEnabled(true);
                this.tvAnswer.setClickable(true);
                this.tvAnswer.setFocusable(true);
                this.tvAnswer.setFocusableInTouchMode(true);

                // 确保按钮在UI层级顶部
                this.tvAnswer.bringToFront();
                this.tvAnswer.setBackgroundColor(Color.parseColor("#ffdc2626"));
                this.tvAnswer.setTextColor(Color.parseColor("#ffffff"));
                this.tvAnswer.invalidate();
                this.tvAnswer.requestLayout();

                // 布局完成后输出按钮状态并请求焦点
                this.tvAnswer.post(() -> {
                    Log.d("CourseMessageInfoActivity", "按钮宽高: " + this.tvAnswer.getWidth() + "x" + this.tvAnswer.getHeight());
                    Log.d("CourseMessageInfoActivity", "按钮可见性: " + this.tvAnswer.getVisibility());
                    Log.d("CourseMessageInfoActivity", "按钮 enabled: " + this.tvAnswer.isEnabled() + ", clickable: " + this.tvAnswer.isClickable());
                    this.tvAnswer.requestFocus();
                    this.tvAnswer.requestFocusFromTouch();

                    Log.d("CourseMessageInfoActivity", "enableAnswerButton: tvAnswer enabled=" + this.tvAnswer.isEnabled() + ", background set");
                });
            } else {
                Log.e("CourseMessageInfoActivity", "getRemainingTime4444444444444444: ");
                llRemainingTime.setVisibility(View.VISIBLE);
                tvRemainingTime.setVisibility(View.VISIBLE);

            }

            // 绑定点击事件
            this.tvAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CourseMessageInfoActivity", "tvAnswer 被点击，enabled=" + tvAnswer.isEnabled());
                    // Clicks do nothing until course data with a question stem has loaded.
                    if (courseMessageInfoBean==null){
                        return;
                    }
                    if (courseMessageInfoBean.getData().getStem()==null){
                        return;
                    }
                    showAnswerDialog();
                }
            });
        }

        if (tvAnswerNoRed != null) {
            // 设置按钮可点击
             disableParentsIntercept(tvAnswerNoRed);

            if (courseMessageInfoBean.getData().getTimes() > (courseMessageInfoBean.getData().getResource_total_times())) {
                Log.e("CourseMessageInfoActivity", "getRemainingTime5555555555555555: ");

                llRemainingTime.setVisibility(View.INVISIBLE);
                tvRemainingTime.setVisibility(View.INVISIBLE);
                this.tvAnswerNoRed.setEnabled(true);
                this.tvAnswerNoRed.setClickable(true);
                this.tvAnswerNoRed.setFocusable(true);
                this.tvAnswerNoRed.setFocusableInTouchMode(true);

                // 确保按钮在UI层级顶部
                this.tvAnswerNoRed.bringToFront();
                this.tvAnswerNoRed.setBackgroundColor(Color.parseColor("#ffdc2626"));
                this.tvAnswerNoRed.setTextColor(Color.parseColor("#ffffff"));
                this.tvAnswerNoRed.invalidate();
                this.tvAnswerNoRed.requestLayout();

                // 布局完成后输出按钮状态并请求焦点
                this.tvAnswerNoRed.post(() -> {
                    Log.d("CourseMessageInfoActivity", "按钮宽高: " + this.tvAnswerNoRed.getWidth() + "x" + this.tvAnswerNoRed.getHeight());
                    Log.d("CourseMessageInfoActivity", "按钮可见性: " + this.tvAnswerNoRed.getVisibility());
                    Log.d("CourseMessageInfoActivity", "按钮 enabled: " + this.tvAnswerNoRed.isEnabled() + ", clickable: " + this.tvAnswerNoRed.isClickable());
                    this.tvAnswerNoRed.requestFocus();
                    this.tvAnswerNoRed.requestFocusFromTouch();
                    Log.d("CourseMessageInfoActivity", "enableAnswerButton: tvAnswer enabled=" + this.tvAnswerNoRed.isEnabled() + ", background set");
                });
            } else {
                Log.e("CourseMessageInfoActivity", "getRemainingTime666666666666666: ");
                llRemainingTime.setVisibility(View.VISIBLE);
                tvRemainingTime.setVisibility(View.VISIBLE);
            }
            // 绑定点击事件
            this.tvAnswerNoRed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("CourseMessageInfoActivity", "tvAnswerNoRed 被点击，enabled=" + tvAnswerNoRed.isEnabled());
                    if (courseMessageInfoBean.getData().getStem()==null){
                        return;
                    }
                    showAnswerDialog();
                }
            });
        }
    }

    /**
     * This is called on each tick. It stops if either countdown view is missing, the activity is
     * finishing, the countdown is paused, or there is no course data.
     */
    private void updateRemainingTimeDisplay(long millisUntilFinished) {
        // 检查是否已暂停，如果暂停则不更新UI
        //isCountdownPaused  = true 为暂停了
        if (tvRemainingTime!=null && !isFinishing()) {
        }else {
            return;
        }
        if (tvRemainingTimeNoRed!=null && !isFinishing()) {
        }else {
            return;
        }

        if (isCountdownPaused) {
            Log.d("CourseMessageInfoActivity", "已暂停，跳过倒计时更新");
            return;
        }

        if (courseMessageInfoBean == null) {
            return;
        }
        if (courseMessageInfoBean.getData()==null) {
            return;
        }
        int resourceTotalTimes=courseMessageInfoBean.getData().getResource_total_times();
        int times=courseMessageInfoBean.getData().getTimes();
        // With a resource total of 0 or less, the countdown stays visible whatever times is.
        if (resourceTotalTimes>0 && times> resourceTotalTimes){
            llRemainingTime.setVisibility(View.INVISIBLE);
            tvRemainingTime.setVisibility(View.INVISIBLE);
            tvRemainingTimeNoRed.setVisibility(View.INVISIBLE);
        }else {
            llRemainingTime.setVisibility(View.VISIBLE);
            tvRemainingTime.setVisibility(View.VISIBLE);

            // A red_envelope_state of 1 shows the red-packet countdown. Any other value shows the
            // plain one, and the hidden one is GONE so it takes no layout space.
            if (courseMessageInfoBean.getData().getRed_envelope_state()==1){
                tvRemainingTime.setVisibility(View.VISIBLE);
                tvRemainingTimeNoRed.setVisibility(View.GONE);
            }else {
                tvRemainingTimeNoRed.setVisibility(View.VISIBLE);
                tvRemainingTime.setVisibility(View.GONE);
            }
        }

        // This is stored before the UI work is posted, so a save made right after this tick sees
        // the newest value even if the runnable has not run yet.
        remainingCountDownMillis = millisUntilFinished;

        runOnUiThread(() -> {
            try {
                // Truncation example: 59999 ms gives 59 s, shown as "00:59".
                int totalSeconds = (int) (millisUntilFinished / 1000);
                String timeText = formatTime(totalSeconds);

                // 检查视频是否正在播放
                boolean isVideoPlaying = (vvVideo != null && vvVideo.isPlaying());

                if (null!=llRemainingTime){
                    Log.e("CourseMessageInfoActivity", "getRemainingTime77777777777777: ");
                    if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                        if (resourceTotalTimes > 0 && courseMessageInfoBean.getData().getTimes().intValue() >resourceTotalTimes) {
                            llRemainingTime.setVisibility(View.INVISIBLE);
                            tvRemainingTime.setVisibility(View.INVISIBLE);
                        }else {
                            Log.e("CourseMessageInfoActivity", "getRemainingTime8888888888888: ");
                            llRemainingTime.setVisibility(View.VISIBLE);
                            tvRemainingTime.setVisibility(View.VISIBLE);

                        }
                    }
                }

                // Both branches lock the answer buttons. Only the countdown text colour follows
                // whether the video is playing.
                if (isVideoPlaying) {
                    // 视频正在播放，显示黑色
                    tvRemainingTime.setText(timeText);
                    tvRemainingTime.setTextColor(Color.parseColor("#000000"));
                    tvRemainingTimeNoRed.setText(timeText);
                    tvRemainingTimeNoRed.setTextColor(Color.parseColor("#000000"));

                    tvAnswer.setEnabled(false);
                    tvAnswerNoRed.setEnabled(false);
                    tvAnswer.setBackgroundResource(R.drawable.rounded_shape_background);
                    tvAnswer.setTextColor(Color.parseColor("#5c000000"));
                    tvAnswerNoRed.setBackgroundResource(R.drawable.rounded_shape_background);
                    tvAnswerNoRed.setTextColor(Color.parseColor("#5c000000"));
                } else {
                    // 视频未播放，显示灰色
                    tvRemainingTime.setText(timeText);
                    tvRemainingTime.setTextColor(Color.parseColor("#FF999999"));
                    tvRemainingTimeNoRed.setText(timeText);
                    tvRemainingTimeNoRed.setTextColor(Color.parseColor("#FF999999"));

                    // 灰色显示时禁用按钮
                    tvAnswer.setEnabled(false);
                    tvAnswerNoRed.setEnabled(false);

                    tvAnswer.setBackgroundResource(R.drawable.rounded_shape_background);
                    tvAnswer.setTextColor(Color.parseColor("#5c000000"));
                    tvAnswerNoRed.setBackgroundResource(R.drawable.rounded_shape_background);
                    tvAnswerNoRed.setTextColor(Color.parseColor("#5c000000"));
                }
                if (courseMessageInfoBean.getData().getRed_envelope_state()==1){
                    tvRemainingTime.setVisibility(View.VISIBLE);
                    tvRemainingTimeNoRed.setVisibility(View.GONE);
                }else {
                    tvRemainingTimeNoRed.setVisibility(View.VISIBLE);
                    tvRemainingTime.setVisibility(View.GONE);
                }

                // The answer options stay locked for as long as the countdown runs.
                setAnswerOptionsEnabled(false);

                // 每10秒输出一次日志
                if (totalSeconds % 10 == 0) {
                    Log.d("CourseMessageInfoActivity", "✅ 倒计时更新: " + timeText + ", 视频播放: " + isVideoPlaying +
                            ", 内存剩余: " + remainingCountDownMillis + "ms");
                }

            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "更新倒计时显示失败", e);
            }
        });
    }
    /**
     * 格式化时间（超过一小时时显示时分秒）
     */
    public static String formatTime(int totalSeconds) {
        // A negative input gives "00:00:00", while 0 gives "00:00".
        if (totalSeconds < 0) return "00:00:00";

        // Hours are not capped. For example, 3725 gives "01:02:05", 125 gives "02:05", and 360000
        // gives "100:00:00".
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;

        if (hours > 0) {
            // 有小时时显示 HH:MM:SS
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            // 没有小时时显示 MM:SS
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Calling this again after the timer is cleared does nothing.
     */
    private void cancelExistingCountDownTimer() {
        if (RemainingTimeDownTimer != null) {
            RemainingTimeDownTimer.cancel();
            RemainingTimeDownTimer = null;
            Log.d("CourseMessageInfoActivity", "已取消之前的倒计时器");
        }
    }
    /**
     * This is posted to the UI thread so timer callbacks can call it. Options that are not bound
     * are skipped.
     */
    private void setAnswerOptionsEnabled(boolean enabled) {

        runOnUiThread(() -> {

            if (rbOptionA!=null) {
                this.rbOptionA.setEnabled(enabled);
            }
            if (rbOptionB!=null) {
                this.rbOptionB.setEnabled(enabled);
            }
            if (rbOptionC!=null) {
                this.rbOptionC.setEnabled(enabled);
            }
            if (rbOptionD!=null) {
                this.rbOptionD.setEnabled(enabled);
            }

            if (checkOptionA!=null) {
                this.checkOptionA.setEnabled(enabled);
            }
            if (checkOptionB!=null) {
                this.checkOptionB.setEnabled(enabled);
            }
            if (checkOptionC!=null) {
                this.checkOptionC.setEnabled(enabled);
            }
            if (checkOptionD!=null) {
                this.checkOptionD.setEnabled(enabled);
            }
        });
    }


    private void saveCountDownState() {
        try {
            // All countdown keys live in the private "countdown_state" file and are overwritten on
            // each save.
            SharedPreferences prefs = getSharedPreferences("countdown_state", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // The pause timestamp and course id are written only when time remains. The
            // empty-state branch leaves the earlier course_id and pause_timestamp in place.
            if (remainingCountDownMillis > 0) {
                editor.putLong("remaining_countdown_millis", remainingCountDownMillis);
                editor.putLong("pause_timestamp", System.currentTimeMillis());
                editor.putInt("course_id", courseId);
                editor.putBoolean("was_countdown_running", true);

                Log.d("CourseMessageInfoActivity", "✅ 倒计时状态保存 - 剩余: " + remainingCountDownMillis + "ms, 课程: " + courseId);
            } else {
                editor.putBoolean("was_countdown_running", false);
                editor.putLong("remaining_countdown_millis", 0);
                Log.d("CourseMessageInfoActivity", "倒计时已结束，保存空状态");
            }

            // apply() writes asynchronously, so a read straight after may still see the old
            // values.
            editor.apply();
            Log.d("CourseMessageInfoActivity", "倒计时状态保存完成");

        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "保存倒计时状态失败", e);
        }
    }


    /**
     * Remaining time is the video duration minus the server's watched seconds, floored at 0. For
     * example, a 600000 ms duration with times 120 gives 600000 - 120000 = 480000 ms. It returns 0
     * with no video view, an unknown duration (0 or less), or any exception.
     */
    private long calculateCurrentRemainingTime() {
        if (vvVideo == null) {
            return 0;
        }

        try {
            // 获取视频总时长（毫秒）
            int totalDurationMs = vvVideo.getDuration();
            if (totalDurationMs <= 0) {
                Log.w("CourseMessageInfoActivity", "无法获取视频时长，无法计算剩余时间");
                return 0;
            }

            // 服务器记录的已观看时长
            int serverRecordedTimeMs = 0;
            if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                // 服务器时间记录（秒）
                serverRecordedTimeMs = courseMessageInfoBean.getData().getTimes() * 1000; // 转换为毫秒
            }

            // 计算剩余时长（毫秒）
            long remainingMs = Math.max(0, totalDurationMs - serverRecordedTimeMs);

            Log.d("CourseMessageInfoActivity", "重新计算剩余时间 - 总时长: " + totalDurationMs +
                    "ms, 服务器记录: " + serverRecordedTimeMs +
                    "ms, 剩余: " + remainingMs + "ms");

            return remainingMs;

        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "计算剩余时间失败", e);
            return 0;
        }
    }

    /**
     * 视频暂停时同时暂停倒计时
     */
    private void pauseCountDownTimerWithVideo() {
        Log.d("CourseMessageInfoActivity", "=== 视频暂停，暂停倒计时 ===");
        
        // If no countdown is running and none is held, nothing is changed or saved.
        if (!isCountDownTimerRunning && RemainingTimeDownTimer == null) {
            return; // 没有倒计时在运行
        }

        // The flags are set before the timer is cancelled. After this, ticks skip
        // updateRemainingTimeDisplay through the isCountdownPaused check, and onCountDownFinished
        // takes its early path because isDownTimer is false.
        isCountdownPaused = true;
        isCountDownTimerRunning = false;
        isDownTimer = false;

        if (RemainingTimeDownTimer != null) {
            try {
                RemainingTimeDownTimer.cancel();
                RemainingTimeDownTimer = null;
            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "取消倒计时异常", e);
            }
        }

        // 保存暂停状态
        saveCountDownState();

        // 更新UI为暂停状态
        updatePausedCountDownDisplay();
        
        Log.d("CourseMessageInfoActivity", "✅ 倒计时已立即暂停");
    }
}
