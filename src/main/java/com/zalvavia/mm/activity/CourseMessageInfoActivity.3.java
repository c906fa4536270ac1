package com.zalvavia.mm.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.CommentBean;
import com.zalvavia.mm.websocket.SocketClientService;

import org.greenrobot.eventbus.EventBus;

public class CourseMessageInfoActivity extends BaseActivity {

    // ==================== 控件 ====================
    private TextView tvAnswer;
    private TextView tvAnswerNoRed;
    private VideoView vvVideo;
    private FrameLayout videoContainer;
    private LinearLayout llTimePlay;
    private LinearLayout llInvalidVideo;
    private LinearLayout llNoInvalidVideo;
    private BottomSheetDialog dialog;

    // ==================== 状态标志 ====================
    private boolean isActivityPaused = false;
    private boolean isAgainTime = false;
    private boolean isFullscreen = false;
    private boolean allowAnswering;
    private boolean mForceClearProgressThisSession = false;

    // ==================== 视频播放 ====================
    private int currentPosition = 0;
    private int playTime = 0;              // 毫秒
    private int maxPlayedPosition = 0;
    private int playStatus;
    private boolean isLivePlayback = false;
    private boolean isCountDownRestored = false;

    // ==================== 倒计时 ====================
    private long remainingCountDownMillis = 0; // 毫秒
    private boolean isCountdownPaused = false;
    private boolean isCountdownFinished = false;

    // ==================== 观看时长 ====================
    private int reportIntervalSec = 0;
    private int watchRecordTime = 0;
    private volatile boolean isWatchTimingActive = false;
    private long lastWatchElapsedMs = 0;
    private long watchCarryMs = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long watchStartTime = 0;
    private boolean isFirstReportDone = false; // 首次上报标志

    // ==================== 课程参数 ====================
    private int userId;
    private int columnCoursePlanId;
    private int columnId;
    private int courseId;
    private int columnPlaId;
    private int type;

    // ==================== 评论 ====================
    private CommentBean commentBean;

    // ==================== WebSocket ====================
    private SocketClientService sClientService;
    private SocketClientService.SocketClientBinder binder;
    
    // ==================== 播放状态 ====================
    private boolean isPlaybackCompleted = false;  // 课程播放完成标志

    // ==================== 沉浸式布局 ====================

    private void showSystemUI() {
        // Window calls on a finishing or destroyed activity are skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        Log.d("CourseMessageInfoActivity", "=== 显示系统UI（修复版）===");

        // Window and decor view changes must run on the UI thread.
        runOnUiThread(() -> {
            try {
                // 使用 SYSTEM_UI_FLAG_LAYOUT_STABLE + LAYOUT_HIDE_NAVIGATION + LAYOUT_FULLSCREEN
                int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

                getWindow().getDecorView().setSystemUiVisibility(uiFlags);
                Log.d("CourseMessageInfoActivity", "设置沉浸式布局标志: " + Integer.toHexString(uiFlags));

                // 强制显示系统栏
                ensureSystemBarsVisible();

                // 恢复Window属性
                restoreWindowAttributes();

                Log.d("CourseMessageInfoActivity", "系统UI显示完成");

            } catch (Exception e) {
                // On failure, the simpler path clears every flag instead.
                Log.e("CourseMessageInfoActivity", "显示系统UI异常", e);
                // 降级方案
                showSystemUIFallback();
            }
        });
    }

    private void ensureSystemBarsVisible() {
        // 确保状态栏和小白条可见（恢复背景色）
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        // 设置系统UI可见性标志，确保栏可见
        int visibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);
    }

    private void restoreWindowAttributes() {
        // 恢复Window属性
        WindowManager.LayoutParams attrs = getWindow().getAttributes();

        // 移除可能隐藏状态栏的Flag
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

        // 设置合适的窗口布局模式
        attrs.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        getWindow().setAttributes(attrs);

        // 强制视图层次更新
        getWindow().getDecorView().requestLayout(); // 触发重新布局
    }

    private void showSystemUIFallback() {
        // 降级方案
        try {
            // 1. 清除全屏Flag
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // 2. 重置系统UI可见性
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            // 3. 触发重新布局（确保生效）
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    getWindow().getDecorView().requestLayout();
                }
            });

        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "显示系统UI降级方案失败", e);
        }
    }

    private void restoreVideoLayout() {
        // The views may not be bound yet.
        if (videoContainer == null || vvVideo == null) return;

        runOnUiThread(() -> {
            ViewGroup.LayoutParams containerLp = videoContainer.getLayoutParams();
            if (containerLp != null) {
                containerLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // Portrait height is fixed at 200 dp.
                containerLp.height = dpToPx(200);
                videoContainer.setLayoutParams(containerLp);
                videoContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }

            videoContainer.requestLayout();

            Log.d("CourseMessageInfoActivity", "视频布局已恢复为竖屏模式");
        });
    }

    /**
     * Example: at density 2.75, 200 dp rounds to 550 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Orientation changes are only logged. Layout is changed by the fullscreen and restore
     * methods.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d("CourseMessageInfoActivity", "onConfigurationChanged: orientation=" + newConfig.orientation
                + ", isFullscreen=" + isFullscreen);

    }

    // ==================== 弹窗方法 ====================
    private void showCommentDialog() {
        // Each call replaces the dialog field, so only the latest dialog can be dismissed through
        // it.
        dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.comment_dialog_layout, null);
        EditText commentText = (EditText)view.findViewById(R.id.dialog_comment_et);
        Button bt_comment = (Button)view.findViewById(R.id.dialog_comment_bt);
        dialog.setContentView(view);
        // The dialog wraps the content in its sheet container, so the behavior is taken from the
        // parent.
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View)view.getParent());
        // measure(0, 0) measures unconstrained. Using that height as the peek height makes the
        // sheet open fully.
        view.measure(0, 0);
        bottomSheetBehavior.setPeekHeight(view.getMeasuredHeight());
        bt_comment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Whitespace-only text is rejected. Any other text just closes the dialog.
                if (!TextUtils.isEmpty(commentText.getText().toString().trim())) {
                    dialog.dismiss();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // 0 is Toast.LENGTH_SHORT.
                            Toast.makeText(CourseMessageInfoActivity.this, "评论内容不能为空", 0).show();
                        }
                    });
                }
            }
        });
        commentText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button turns highlighted at 3 or more characters. Submit, however, accepts a
                // single non-space character.
                if (!TextUtils.isEmpty(s) && s.length() > 2) {
                    bt_comment.setBackgroundColor(Color.parseColor("#FFB568"));
                } else {
                    bt_comment.setBackgroundColor(Color.parseColor("#D8D8D8"));
                }
            }
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        dialog.show();
    }

    private void showReplyDialog(int groupPosition) {
        dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.comment_dialog_layout, null);
        EditText commentText = (EditText)view.findViewById(R.id.dialog_comment_et);
        Button bt_comment = (Button)view.findViewById(R.id.dialog_comment_bt);
        // commentBean must be loaded and groupPosition must be within its list, or get throws.
        commentText.setHint("回复 " + ((CommentBean.Data.List)this.commentBean.getData().getList().get(groupPosition)).getUser_name() + " 的评论:");
        dialog.setContentView(view);
        bt_comment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!TextUtils.isEmpty(commentText.getText().toString().trim())) {
                    dialog.dismiss();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(CourseMessageInfoActivity.this, "回复内容不能为空", 0).show();
                        }
                    });
                }
            }
        });
        commentText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s) && s.length() > 2) {
                    bt_comment.setBackgroundColor(Color.parseColor("#FFB568"));
                } else {
                    bt_comment.setBackgroundColor(Color.parseColor("#D8D8D8"));
                }
            }
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        dialog.show();
    }

    private void showItemReplyDialog(int groupPosition, int childPosition) {
        dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.comment_dialog_layout, null);
        EditText commentText = (EditText)view.findViewById(R.id.dialog_comment_et);
        Button bt_comment = (Button)view.findViewById(R.id.dialog_comment_bt);
        // Both groupPosition and childPosition must index existing entries.
        commentText.setHint("回复 " + ((CommentBean.Data.List.ReplyList)((CommentBean.Data.List)this.commentBean.getData().getList().get(groupPosition)).getReplyList().get(childPosition)).getUser_name() + " 的评论:");
        dialog.setContentView(view);
        bt_comment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!TextUtils.isEmpty(commentText.getText().toString().trim())) {
                    dialog.dismiss();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(CourseMessageInfoActivity.this, "回复内容不能为空", 0).show();
                        }
                    });
                }
            }
        });
        commentText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s) && s.length() > 2) {
                    bt_comment.setBackgroundColor(Color.parseColor("#FFB568"));
                } else {
                    bt_comment.setBackgroundColor(Color.parseColor("#D8D8D8"));
                }
            }
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        dialog.show();
    }

    // ==================== 生命周期 ====================
    @Override
    protected void onResume() {
        super.onResume();
        // These flags are per-foreground session, so each resume allows a fresh first report.
        this.isAgainTime = false;
        this.isActivityPaused = false;
        this.isFirstReportDone = false;

        // watchStartTime is stamped only if the video is already playing at resume.
        if (this.vvVideo != null && this.vvVideo.isPlaying()) {
            this.watchStartTime = System.currentTimeMillis();
        }

        // ✅ 重置 Service 新连接标志
        if (this.sClientService != null) {
            this.sClientService.resetNewConnectFlag();
        }

        // ✅ 恢复播放状态监控
        setupPlaybackStateMonitoring();

        // 1. 检查并重连 WebSocket（如果断开）
        if (this.sClientService != null) {
            if (!this.sClientService.isConnected()) {
                Log.d("CourseMessageInfoActivity", "切回前台发现WebSocket未连接，触发重连");
                this.sClientService.reconnectWs();
            } else {
                Log.d("CourseMessageInfoActivity", "切回前台WebSocket已连接，恢复进度监控");
                // ✅ 恢复播放进度监控定时器
                startProgressMonitoring();

                // ✅ 延迟恢复视频进度
                delayedRestoreVideoProgress();
            }
        } else {
            // 如果Service未绑定，确保Service已启动并绑定
            ensureWebSocketServiceConnected();
        }

        // The extra named "courseId" fills columnCoursePlanId, and "column_course_plan_id" fills
        // courseId. getCourseDetail and getRedEnvelope receive courseId. Keep the key-to-field
        // mapping unless callers change too.
        userId = getIntent().getIntExtra("userId",0); // 用户ID
        columnCoursePlanId = getIntent().getIntExtra("courseId",0);  // 课程ID
        columnId = getIntent().getIntExtra("columnId",0);
        columnPlaId = getIntent().getIntExtra("columnPlaId",0);
        courseId = getIntent().getIntExtra("column_course_plan_id",0);
        type = getIntent().getIntExtra("type",0);
        playStatus = getIntent().getIntExtra("playStatus", 0);  // 直播状态
        SharedPreferences prefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The "reportIntervalSec" preference wins. "watchRecordTime" is read only when that is
        // missing or not positive. If neither is set, the interval stays 0.
        watchRecordTime = prefs.getInt("reportIntervalSec", 0);
        if (watchRecordTime <= 0) {
            watchRecordTime = prefs.getInt("watchRecordTime", 0);
        }
        
        // ✅ 本会话的上报周期
        reportIntervalSec = watchRecordTime;
        Log.d("CourseMessageInfoActivity", "本会话上报周期: " + reportIntervalSec + "s");
        Log.e("CourseMessageInfoActivity", "onResume: courseId" + courseId + "columnId"+columnId+"columnPlaId"+columnPlaId+"columnCoursePlanId"+columnCoursePlanId+ "playStatus" + playStatus);

        // playStatus 4 shows the invalid-video layout. Every other value shows the normal one.
        if(playStatus != 4){
            llNoInvalidVideo.setVisibility(View.VISIBLE);
            llInvalidVideo.setVisibility(View.GONE);
        }else{
            llNoInvalidVideo.setVisibility(View.GONE);
            llInvalidVideo.setVisibility(View.VISIBLE);
        }

        // playStatus 0 builds the page from intent data with answering disabled. Other statuses
        // load details from the server and signal the service 300 ms later.
        if(playStatus == 0){
            handleIntentData();
            tvAnswer.setEnabled(false);
            tvAnswerNoRed.setEnabled(false);
        } else{

            getCourseDetail(userId, courseId);

            mainHandler.postDelayed(() -> {
                if (sClientService != null) {
                    sClientService.notifyParamsReady();
                }
            }, 300);
            getRedEnvelope(userId,courseId);
        }

        // 初始化
        loadCountDownState();

        // ==================== 根据 playStatus 决定播放逻辑 ====================
        if (playStatus == 2) {
            // playStatus==2: 等待播放状态，不播放视频，显示倒计时
            if (isCountdownFinished) {
                llTimePlay.setVisibility(View.GONE);
            } else {
                llTimePlay.setVisibility(View.VISIBLE);
            }
            Log.d("CourseMessageInfoActivity", "onCreate: 等待播放状态，显示倒计时，不播放视频");

        } else {
            if (playStatus == 3) {
                // 直播回放
                if (mForceClearProgressThisSession) {
                    // 回放首次进入：忽略直播开始时间，进度清零
                    Log.d("CourseMessageInfoActivity", "回放第一次进入，强制清零，忽略直播开始时间");
                    // This branch leaves the one-shot flag set, so every resume in this session
                    // restarts the replay from zero.
                    playTime = 0;
                    maxPlayedPosition = 0;
                    currentPosition = 0;
                    isLivePlayback = false;
                } else {
                    // 非首次进入：从直播开始到现在的时间点开始播放
                    Log.d("CourseMessageInfoActivity", "onResume: 直播回放状态(playStatus=3)，从当前时间段开始播放");

                    // Example: if the live stream started 10 minutes ago, livePlaybackSeconds is
                    // 600 and playTime becomes 600000 ms. If the start time is unknown (0) or not
                    // in the past, playTime and isLivePlayback keep their earlier values.
                    long currentTime = System.currentTimeMillis();
                    long liveStartTime = getLiveStartTime();

                    if (liveStartTime > 0) {
                        // ✅ 计算从直播开始到现在经过的秒数
                        int livePlaybackSeconds = (int)((currentTime - liveStartTime) / 1000);
                        if (livePlaybackSeconds > 0) {
                            Log.d("CourseMessageInfoActivity", "直播回放：从" + livePlaybackSeconds + "秒处开始播放（不存本地）");
                            playTime = livePlaybackSeconds * 1000;
                            isLivePlayback = true;
                        }
                    }
                }
            } else if (playStatus == 1 && mForceClearProgressThisSession) {
                // 录播首次进入：本会话忽略本地进度，并消费一次性标记。
                Log.d("CourseMessageInfoActivity", "录播首次进入清零标记已生效，进度将由服务器返回（不写本地）");
                // Consumed here, so only the first recorded-course resume skips local progress.
                mForceClearProgressThisSession = false;
            }

            // 检查播放完成状态
            boolean isAlreadyCompleted = checkIfPlaybackCompleted();
            Log.d("CourseMessageInfoActivity", "=== onResume() 状态检查 ===");
            Log.d("CourseMessageInfoActivity", "播放完成状态: " + isAlreadyCompleted);
            Log.d("CourseMessageInfoActivity", "isActivityPaused: " + isActivityPaused);

            // ✅ 确保 WebSocket 服务在运行并已绑定
            ensureWebSocketServiceConnected();

            // ✅ 延迟 500ms 通知 Service 参数已就绪
            mainHandler.postDelayed(() -> {
                SharedPreferences prefs2 = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                int saveUserId = prefs2.getInt("ID", 0);
                String deviceId = prefs2.getString("deviceId", "");
                
                if (saveUserId > 0 && !TextUtils.isEmpty(deviceId)) {
                    Log.d("CourseMessageInfoActivity", "参数已就绪，通知Service启动WebSocket");
                    if (binder != null && sClientService != null) {
                        sClientService.notifyParamsReady();
                    }
                } else {
                    Log.w("CourseMessageInfoActivity", "参数仍未就绪，userId=" + saveUserId + ", deviceId=" + deviceId);
                }
            }, 500);

            // 注册 EventBus
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            // 获取答题权限
            SharedPreferences prefsAnswer = getSharedPreferences("userInfo", MODE_PRIVATE);
            allowAnswering = prefsAnswer.getBoolean("allowAnswering", false);

            // 调试信息
            Log.e("CourseMessageInfoActivity", "courseId: " + courseId + "columnId: " + columnId + "columnPlaId: " + columnPlaId + "columnCoursePlanId" + columnCoursePlanId);
            Log.e("CourseMessageInfoActivity", "playStatus: " + playStatus);

            // ✅ 恢复视频播放进度
            delayedRestoreVideoProgress();

            // ✅ 延迟启动倒计时
            mainHandler.postDelayed(() -> {
                // ✅ 重新启动播放进度监控定时器
                startProgressMonitoring();

                // A restored countdown continues from its saved remainder. Existing timers are
                // cancelled first so two never tick at once. Otherwise the remainder is fetched
                // again.
                if (isCountDownRestored && remainingCountDownMillis > 0) {
                    isCountdownPaused = false;
                    safelyCancelAllCountDownTimers();
                    safelyCreateAndStartCountDownTimer(remainingCountDownMillis);
                } else {
                    // 否则重新获取剩余时间
                    getRemainingTime();
                }
            }, 500);  // 延迟500ms
        }

        // ✅ 只在播放时启动观看时长上报
        if (vvVideo != null && vvVideo.isPlaying()) {
            startWatchTiming();

            // ✅ 确保播放监控设置正确（App切回前台后重新绑定）
            setupPlaybackStateMonitoring();

            // 观看计时未激活时，从当前时刻开始计时
            if (!isWatchTimingActive) {
                // The watch clock uses elapsedRealtime so wall-clock changes don't skew measured
                // time. watchStartTime above uses wall-clock time instead.
                lastWatchElapsedMs = SystemClock.elapsedRealtime();
                watchCarryMs = 0;
                isWatchTimingActive = true;
            }

            // 课程播放完成后，不恢复进度监控和上报
            if (!isPlaybackCompleted) {
                // ✅ 从后台切回前台时，恢复进度监控
                startProgressMonitoring();
            } else {
                Log.d("CourseMessageInfoActivity", "课程已播放完成，跳过进度监控和上报");
            }
        }
    }

    /**
     * 确保 WebSocket 服务已启动并绑定
     */
    private void ensureWebSocketServiceConnected() {
        Log.d("CourseMessageInfoActivity", "=== 确保 WebSocket 服务连接 ===");

        // 检查服务是否正在运行
        if (!isServiceRunning()) {
            Log.d("CourseMessageInfoActivity", "WebSocket 服务未运行，重新启动");
            startSClientService();
        } else {
            Log.d("CourseMessageInfoActivity", "WebSocket 服务正在运行");
        }

        // 检查服务绑定状态
        if (!isServiceBound()) {
            bindService();
        }
    }

    /**
     * 检查 WebSocket 服务是否在运行
     */
    private boolean isServiceRunning() {
        // getRunningServices reports only this app's own services on newer Android, which is
        // enough for this check. Any failure counts as not running and triggers a restart.
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SocketClientService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "检查服务运行状态失败", e);
        }
        return false;
    }

    /**
     * 检查服务是否已绑定
     */
    private boolean isServiceBound() {
        // Bound means only that a binder has been received.
        return binder != null;
    }

    // ✅ 延迟恢复进度监控与倒计时
    private void delayedRestoreVideoProgress() {
        // The 500 ms delay gives the service and views time to settle before monitoring and the
        // countdown resume.
        mainHandler.postDelayed(() -> {
            startProgressMonitoring();
            if (isCountDownRestored && remainingCountDownMillis > 0) {
                resumeCountDownTimerWithVideo();
            } else {
                getRemainingTime();
            }
        }, 500);
    }

}
