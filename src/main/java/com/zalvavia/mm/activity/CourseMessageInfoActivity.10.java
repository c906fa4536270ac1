package com.zalvavia.mm.activity;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.AnswerResultBean;
import com.zalvavia.mm.bean.ClaimRedEnvelopeBean;
import com.zalvavia.mm.bean.ClaimRedEnvelopeResultBean;
import com.zalvavia.mm.bean.CourseMessageInfoBean;
import com.zalvavia.mm.bean.EventBusReceiveMessageEvent;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.dialog.AnswerDialog;
import com.zalvavia.mm.tool.Apitool;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CourseMessageInfoActivity extends BaseActivity {
    private CountDownTimer RemainingTimeDownTimer;
    private TextView tvSubmitAnswer;
    private boolean allowAnswering;
    private CheckBox checkOptionA, checkOptionB, checkOptionC, checkOptionD;
    private RadioButton rbOptionA, rbOptionB, rbOptionC, rbOptionD;
    private CountDownTimer countDownTimersTask;
    private int courseId;
    private int userId;
    private CourseMessageInfoBean courseMessageInfoBean;
    private AlertDialog delDialog;
    private LinearLayout llAllData, llAnswer, llAnswerItem, llPlayBack, llPlayBackEnd, llTimePlay;
    private IWXAPI mWxApi;
    private ProgressBar pbLoading;
    private int playStatus;
    private RelativeLayout rlAnswer, rlAnswerFinish, rlAnswerFinishError, rlAnswerFinishRed, rlAnswerNoRed;
    private TextView tvAnswer, tvAnswerNoRed, tvPlayTitle, tvTime;
    private VideoView vvVideo;

    private boolean wasPlaying = false;
    private boolean videoEnd = false;
    private Timer videoTimer;
    private TimerTask videoTimerTask;
    private boolean isCountdownFinished = false;

    /**
     * 是否已经开始监控
     */
    private boolean isProgressMonitoringStarted = false;
    private final Object monitorLock = new Object();  // 用于同步的锁对象


    private volatile boolean isWatchTimingActive = false;   // 计时活动标志
    private long watchCarryMs = 0L;

    private Handler reportHandler = new Handler(Looper.getMainLooper());
    private Runnable reportRunnable;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable stateRunnable;
    private volatile boolean isStateMonitorRunning = false;

    /**
     * Maps an answer result onto the five answer panels; runOnUiThread lets this be called from
     * any thread. A null result changes nothing.
     */
    private void updateRecordListUI(AnswerResultBean answerResultBean) {
            if (answerResultBean != null) {
                int code = answerResultBean.getCode();
                // A 200 reply is assumed to carry non-null data. Code 0 only shows a toast and
                // leaves the panels as they are.
                if (code == 200) {
                    if (answerResultBean.getData().getIs_right()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For a correct answer, red_envelope_state 1 shows the
                                // red-envelope panel; any other value shows the plain finished
                                // panel.
                                if (courseMessageInfoBean.getData().getRed_envelope_state()==1) {
                                    rlAnswerFinishRed.setVisibility(View.VISIBLE);
                                    rlAnswer.setVisibility(View.GONE);
                                    rlAnswerFinish.setVisibility(View.GONE);
                                    rlAnswerNoRed.setVisibility(View.GONE);
                                    rlAnswerFinishError.setVisibility(View.GONE);
                                } else {
                                    rlAnswerFinishRed.setVisibility(View.GONE);
                                    rlAnswer.setVisibility(View.GONE);
                                    rlAnswerFinish.setVisibility(View.VISIBLE);
                                    rlAnswerNoRed.setVisibility(View.GONE);
                                    rlAnswerFinishError.setVisibility(View.GONE);
                                }
                            }
                        });
                    }else{
                        runOnUiThread(new Runnable() { // 使用runOnUiThread确保在主线程更新UI
                            @Override
                            public void run() {
                                rlAnswerFinishRed.setVisibility(View.GONE);
                                rlAnswer.setVisibility(View.GONE);
                                rlAnswerFinish.setVisibility(View.GONE);
                                rlAnswerNoRed.setVisibility(View.GONE);
                                rlAnswerFinishError.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else if (code == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CourseMessageInfoActivity.this, "现在还不能答题哦", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Any code other than 200 or 0 is treated like a wrong answer and also shows
                    // the server message.
                    runOnUiThread(new Runnable() { // 使用runOnUiThread确保在主线程更新UI
                        @Override
                        public void run() {
                            rlAnswerFinishRed.setVisibility(View.GONE);
                            rlAnswer.setVisibility(View.GONE);
                            rlAnswerFinish.setVisibility(View.GONE);
                            rlAnswerNoRed.setVisibility(View.GONE);
                            rlAnswerFinishError.setVisibility(View.VISIBLE);
                            Toast.makeText(CourseMessageInfoActivity.this, answerResultBean.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

    // 请求父视图不要拦截触摸事件
    private void requestParentsDisallowIntercept(View view) {
        if (view == null) return;
        android.view.ViewParent parent = view.getParent();
        int depth = 0;
        // The walk stops after 32 ancestors. The topmost parent is not a ViewGroup and is skipped.
        while (parent != null && depth++ < 32) {
            if (parent instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) parent).requestDisallowInterceptTouchEvent(true);
            }
            parent = parent.getParent();
        }
    }

    // 禁用父视图的触摸事件拦截
    private void disableParentsIntercept(View view) {
        if (view == null) return;
        android.view.ViewParent parent = view.getParent();
        int depth = 0;
        // The disallow request only lasts until the current gesture ends, but setClickable(false)
        // stays on every ancestor until something sets it back.
        while (parent != null && depth++ < 32) {
            if (parent instanceof android.view.ViewGroup) {
                android.view.ViewGroup vg = (android.view.ViewGroup) parent;
                // 禁用父视图的触摸事件拦截
                vg.requestDisallowInterceptTouchEvent(true);
                // 禁用父视图的点击事件，避免影响复选框
                vg.setClickable(false);
            }
            parent = parent.getParent();
        }
    }

    // 辅助函数：打印父布局链
    private void logParentChain(View view) {
        if (view == null) return;
        android.view.ViewParent parent = view.getParent();
        int depth = 0;
        while (parent != null && depth++ < 32) {
            if (parent instanceof View) {
                View v = (View) parent;
                Log.d("CourseMessageInfoActivity", "父布局 " + v.getClass().getSimpleName() +
                        " clickable=" + v.isClickable() +
                        ", enabled=" + v.isEnabled() +
                        ", focusable=" + v.isFocusable());
            }
            parent = parent.getParent();
        }
    }

    private void showAnswerDialog() {
        if (courseMessageInfoBean == null || courseMessageInfoBean.getData() == null ||
                courseMessageInfoBean.getData().getStem() == null) {
            return;
        }

        // A missing option text falls back to its letter so each choice still has a label.
        new AnswerDialog(this)
                .setTitle("答完下方题目可领红包哦~")
                .setDes(courseMessageInfoBean.getData().getStem().getStem_content())
                .SetCheckA(  courseMessageInfoBean.getData().getStem().getOption_a() == null ? "A" :
                        courseMessageInfoBean.getData().getStem().getOption_a())
                .SetCheckB( courseMessageInfoBean.getData().getStem().getOption_b() == null ? "B" :
                        courseMessageInfoBean.getData().getStem().getOption_b())
                .SetCheckC( courseMessageInfoBean.getData().getStem().getOption_c() == null ? "C" :
                        courseMessageInfoBean.getData().getStem().getOption_c())
                .SetCheckD( courseMessageInfoBean.getData().getStem().getOption_d() == null ? "D" :
                        courseMessageInfoBean.getData().getStem().getOption_d())
                .setOnConfirmListener((dialogInterface, s) -> {
                    // Checked again because the bean may have changed between showing the dialog
                    // and confirming it.
                    if (courseMessageInfoBean == null || courseMessageInfoBean.getData() == null ||
                            courseMessageInfoBean.getData().getStem() == null) {
                        return;
                    }

                    // Type 2 (multiple choice) reads this activity's checkboxes and ignores the
                    // dialog's value. Other types need the dialog to return a non-empty answer.
                    if (courseMessageInfoBean.getData().getStem().getType() == 2) {
                        List<String> selectedOptions = getSelectedOptions();
                        if (selectedOptions.isEmpty()) {
                            Toast.makeText(this, "请选择答案", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        s = convertFormat(selectedOptions.toString());
                    } else {
                        if (TextUtils.isEmpty(s)) {
                            Toast.makeText(this, "请选择答案", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    Log.e("CourseMessageInfoActivity", "提交答案: " + s);
                    getRecordList(userId, courseId, s);
                })
                .show();
    }

    /**
     * Letters are always in A to D order, whatever order they were ticked in. The list is empty if
     * nothing is ticked.
     */
    public  List<String> getSelectedOptions() {
        List<String> selectedOptions = new ArrayList<>();
        if (checkOptionA.isChecked()) {
            selectedOptions.add("A");
        }
        if (checkOptionB.isChecked()) {
            selectedOptions.add("B");
        }
        if (checkOptionC.isChecked()) {
            selectedOptions.add("C");
        }
        if (checkOptionD.isChecked()) {
            selectedOptions.add("D");
        }
        return selectedOptions;
    }

    public  String convertFormat(String input) {
        // Turns List.toString output into the submitted form, for example "[A, C]" becomes "A;C"
        // and "[B]" becomes "B".
        return input.replace("[", "").replace("]", "").replace(", ", ";");
    }

    /**
     * Runs on the main thread, so it can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusReceiveMessageEvent event) {
        // This local hides the field of the same name, so the field keeps its earlier value.
        boolean allowAnswering = event.isAllow_answering();
        Log.e("CourseMessageInfoActivity", "allowAnsweringonMessageEvent: " + allowAnswering);

        // 保存到SharedPreferences
        SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("allowAnswering", allowAnswering);
        editor.apply();

        Log.e("CourseMessageInfoActivity", "答题onMessageEvent: " + allowAnswering);
        if (allowAnswering) {
            // While the remaining-time timer exists, the options stay disabled even when answering
            // is allowed.
            if (RemainingTimeDownTimer != null) {
                if (tvSubmitAnswer == null) return;
                tvSubmitAnswer.setVisibility(View.GONE);
                rbOptionA.setEnabled(false);
                rbOptionB.setEnabled(false);
                rbOptionC.setEnabled(false);
                rbOptionD.setEnabled(false);
                checkOptionA.setEnabled(false);
                checkOptionB.setEnabled(false);
                checkOptionC.setEnabled(false);
                checkOptionD.setEnabled(false);
            } else {
                if (tvSubmitAnswer == null) return;
                tvSubmitAnswer.setVisibility(View.VISIBLE);
                Log.e("CourseMessageInfoActivity", "可以答题2222222222: ");
                rbOptionA.setEnabled(true);
                rbOptionB.setEnabled(true);
                rbOptionC.setEnabled(true);
                rbOptionD.setEnabled(true);
                checkOptionA.setEnabled(true);
                checkOptionB.setEnabled(true);
                checkOptionC.setEnabled(true);
                checkOptionD.setEnabled(true);
            }
        } else {
            if (tvSubmitAnswer == null) return;
            tvSubmitAnswer.setVisibility(View.GONE);
            rbOptionA.setEnabled(false);
            rbOptionB.setEnabled(false);
            rbOptionC.setEnabled(false);
            rbOptionD.setEnabled(false);
            checkOptionA.setEnabled(false);
            checkOptionB.setEnabled(false);
            checkOptionC.setEnabled(false);
            checkOptionD.setEnabled(false);
        }
    }

    private void getTimeCompare() {
        // getTime() must hold decimal milliseconds. Anything else throws NumberFormatException,
        // which the catch below does not handle.
        long time =Long.parseLong(courseMessageInfoBean.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String formattedTime = sdf.format(new Date(time));
        if (courseMessageInfoBean.getData().getLave_lang_at() == null) {
            return; // 如果lave_lang_at为null，直接返回，不进行后续操作
        }

        // lave_lang_at is in seconds. Multiplying by 1000L does the math in long, so it does not
        // overflow int.
        long lave_lang_at = courseMessageInfoBean.getData().getLave_lang_at() *1000L;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String lave_lang_date = formatter.format(new Date(lave_lang_at));
        try {
            // Both times are formatted and parsed back in the same zone, which only cuts them to
            // whole seconds before comparing.
            Date date1 = sdf.parse(formattedTime);
            Date date2 = formatter.parse(lave_lang_date);
            // Once the server time reaches lave_lang_at, playback stops and videoEnd is set.
            // Before that, playStatus decides what happens.
            if (date1.getTime() >= date2.getTime()) {
                llPlayBack.setVisibility(View.GONE);
                llPlayBackEnd.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
                llTimePlay.setVisibility(View.GONE);
                // 停止视频播放
                vvVideo.stopPlayback();
                if (llAllData != null) {
                    llAllData.setVisibility(View.VISIBLE);
                    llAnswer.setVisibility(View.GONE);
                    llAnswerItem.setVisibility(View.GONE);
                }
                // 标记直播已结束
                videoEnd = true;
            } else {
                if (playStatus == 1) {
                    llPlayBackEnd.setVisibility(View.GONE);
                    llPlayBack.setVisibility(View.GONE);
                    llTimePlay.setVisibility(View.GONE);
                    videoplayer(courseMessageInfoBean.getData().getLink_url());
                } else if (playStatus ==2) {
                    llPlayBack.setVisibility(View.GONE);
                    llPlayBackEnd.setVisibility(View.GONE);
                    if (isCountdownFinished){
                        llTimePlay.setVisibility(View.GONE);
                    }else {
                        llTimePlay.setVisibility(View.VISIBLE);
                    }
                    vvVideo.stopPlayback();
                    pbLoading.setVisibility(View.GONE);
                    tvPlayTitle.setText(courseMessageInfoBean.getData().getTitle());
                    Log.e("CourseMessageInfoActivity", "答题getTimeCompare: " + allowAnswering);

                    tvAnswer.setEnabled(false);
                    tvAnswerNoRed.setEnabled(false);
                    tvAnswer.setBackgroundResource(R.drawable.rounded_shape_background);
                    tvAnswer.setTextColor(Color.parseColor("#5c000000"));
                } else {
                    llPlayBack.setVisibility(View.GONE);
                    llPlayBackEnd.setVisibility(View.GONE);
                    llTimePlay.setVisibility(View.GONE);
                    videoplayer(courseMessageInfoBean.getData().getLink_url());
                }
            }
        } catch (ParseException e) {
            Log.e("CourseMessageInfoActivity", "时间解析失败", e);
            
        }
    }

    /**
     * 清理定时器（停止进度监控、定时上报与状态监控）
     */
    private void cleanupTimer() {
        // Held so monitoring cannot be started again while it is being torn down.
        synchronized (monitorLock) {
            isProgressMonitoringStarted = false;

            if (videoTimerTask != null) {
                // The task is cancelled before the Timer. purge() then drops the cancelled tasks
                // from its queue.
                videoTimerTask.cancel();
                videoTimerTask = null;
            }
            if (videoTimer != null) {
                videoTimer.cancel();
                videoTimer.purge();
                videoTimer = null;
            }

            if (reportHandler != null && reportRunnable != null) {
                reportHandler.removeCallbacks(reportRunnable);
                reportRunnable = null;
            }
            if (stateRunnable != null) {
                mainHandler.removeCallbacks(stateRunnable);
                stateRunnable = null;
            }
            // Resetting every flag lets progress monitoring and watch timing start again from
            // zero. The carried watch time is discarded.
            isStateMonitorRunning = false;
            isWatchTimingActive = false;
            watchCarryMs = 0L;
            wasPlaying = false;
            Log.d("CourseMessageInfoActivity", "定时上报已完全停止");
        }
    }
    private void stopTimes(int stopTims) {  // 取消已有的倒计时
        // The old countdown is cancelled first so two timers never write to tvTime.
        if (countDownTimersTask!= null) {
            countDownTimersTask.cancel();
            countDownTimersTask = null;
        }
        // Ticks every second for stopTims ms. When it finishes, it starts the video and hides the
        // countdown panel.
        countDownTimersTask = new CountDownTimer(stopTims, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For example, 3725000 ms gives 1 h, 2 min and 5 s, shown as "01:02:05".
                long hours = millisUntilFinished / (60 * 60 * 1000);
                long minutes = (millisUntilFinished % (60 * 60 * 1000)) / (60 * 1000);
                long seconds = (millisUntilFinished % (60 * 1000)) / 1000;
                if (tvTime != null) {
                    tvTime.setText(String.format("%02d:%02d:%02d", hours,minutes,seconds));
                }
            }

            @Override
            public void onFinish() {
                if (courseMessageInfoBean.getData()==null){
                    return;
                }
                videoplayer(courseMessageInfoBean.getData().getLink_url());
                llTimePlay.setVisibility(View.GONE);
            }
        }.start();
    }

    private  void getClaimRedEnvelope(int user_id, int column_course_plan_id) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        ClaimRedEnvelopeBean.Data data = new ClaimRedEnvelopeBean.Data(user_id, column_course_plan_id, publicBean);
        ClaimRedEnvelopeBean redEnvelopeBean = new ClaimRedEnvelopeBean();
        redEnvelopeBean.setData(data);

        String url = Apitool.getClaimRedEnvelopeUrl();
        // Only a ClaimRedEnvelopeResultBean response goes on to the transfer request. Failures and
        // errors are only logged.
        sendEncryptedPostRequest(url, redEnvelopeBean.getData(), ClaimRedEnvelopeResultBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d("CourseMessageInfoActivity", "onResponse领取红包: " + response);
                if (response instanceof ClaimRedEnvelopeResultBean) {
                    ClaimRedEnvelopeResultBean resultBean = (ClaimRedEnvelopeResultBean) response;
                    requestMoneyRecord(resultBean.getData().getWx_pay_m_id(), resultBean.getData().getApp_id(), resultBean.getData().getPackage_info());
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("CourseMessageInfoActivity", "onFailure领取红包: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d("CourseMessageInfoActivity", "onError领取红包: " + errorMessage);
            }
        });
    }

    private void requestMoneyRecord(int wxPayMId, String appId, String packageInfo) {

        // 1. 检查微信是否安装
        if (!isWeChatInstalled()) {
            Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        // 2. 检查API支持版本
        if (mWxApi.getWXAppSupportAPI() < 0x25020500) {
            Toast.makeText(this, "需要升级微信版本", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // 3. 构建查询字符串
            StringBuilder query = new StringBuilder();
            // Only the package value is URL-encoded, so an & or = inside it cannot split the
            // query. mchId and appId are appended as they are.
            query.append("mchId=").append(wxPayMId)
                    .append("&appId=").append(appId)
                    .append("&package=").append(URLEncoder.encode(packageInfo, "UTF-8"));

            // 4. 创建微信请求
            WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
            req.businessType = "requestMerchantTransfer";
            req.query = query.toString();

            // 5. 发送请求
            Log.e("CourseMessageInfoActivity", "requestMoneyRecord query: " + req.query);
            // sendReq returns false when the request could not be handed to WeChat.
            if (!mWxApi.sendReq(req)) {
                Toast.makeText(this, "调起微信支付失败", Toast.LENGTH_SHORT).show();
            }

        } catch (UnsupportedEncodingException e) {
            Log.e("CourseMessageInfoActivity", "URL编码异常", e);
            Toast.makeText(this, "参数编码错误", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isWeChatInstalled() {
        PackageManager pm = getPackageManager();
        try {
            // A missing package throws NameNotFoundException, which is reported as not installed.
            // On Android 11 and above, the lookup only sees packages that the manifest declares as
            // visible.
            PackageInfo info = pm.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private void getDelDialog(int position) {
        delDialog = new AlertDialog.Builder(this)  //删除评论提示框
                .setTitle("删除评论")
                .setMessage("是否删除评论？")
                .setPositiveButton("删除", (dialog, which) -> {
                    delForum(position);
                })
                .setNegativeButton("取消", null)
                .show();
            // The window exists only after show(), so the size is set afterwards. -2 is
            // WRAP_CONTENT. For example, a 1080 px wide screen gives a 972 px wide dialog.
            android.view.Window dialogWindow = delDialog.getWindow();
            if (dialogWindow != null) {
                android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                dialogWindow.setLayout((int) (dm.widthPixels * 0.9), -2); // 设置宽度为屏幕90%
            }
        }
}
