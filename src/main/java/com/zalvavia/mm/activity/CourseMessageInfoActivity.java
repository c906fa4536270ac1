package com.zalvavia.mm.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.CommentAdapter;
import com.zalvavia.mm.adapter.CommentExpandAdapter;
import com.zalvavia.mm.bean.ChangeBindBean;
import com.zalvavia.mm.bean.CommentBean;
import com.zalvavia.mm.bean.CourseMessageInfoBean;
import com.zalvavia.mm.bean.EventBusNewConnectEvent;
import com.zalvavia.mm.tool.ParameterTool;
import com.zalvavia.mm.websocket.CourseWebSocketDelegate;
import com.zalvavia.mm.websocket.SocketClientService;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Course detail screen: video playback, countdowns, answers, comments and the course WebSocket.
 * The flags below are shared between timer, handler and service callbacks.
 */
public class CourseMessageInfoActivity extends BaseActivity {

    private static final Logger log = LoggerFactory.getLogger(CourseMessageInfoActivity.class);

    private static final long INTERVAL = 1000L;
    private static final long VIDEO_RELOAD_DEDUPE_MS = 1500L;

    // 用于清洗参数中的非数字字符
    private static final Pattern NON_DIGIT_PATTERN = Pattern.compile("[^0-9]");

    private EventBus eventBus;
    private int columnCoursePlanId;
    private int courseId;
    private int userId;

    private CountDownTimer countDownTimer;
    private CountDownTimer countDownTimersTask;
    private CountDownTimer countDownTimerTask;
    private CountDownTimer playCountDownTimer;

    // 倒计时相关
    private CountDownTimer RemainingTimeDownTimer; // 倒计时

    // 内容解释
    private TextView tvTitle, tvPlayBackTime, tvPlayerIntroduction, tvDesc, tvCreatedTime, tvColumnInfo, tvNumber, tvTime, tvExclusiveCustomerName, tvAnswerNoRed,tvRemainingTimeNoRed,tvSeePerson;

    private TextView tvRemainingTime, tvColumnRoductionName, tvColumnName, tvAnswerTitle, tvMessageInfoId;

    private TextView tvRatingMessage, tvInvalidTitle, tvAllComment, tvCourseThumbnail, tvEndTime, tvRewards;

    // 答案
    private TextView tvAnswer, tvRating, tvAnswerToast, tvSubmitAnswer, tvEvaluatePerson, tvPlayTitle, tvToast, tvToastId;
    private RelativeLayout rlAnswer, rlAnswerFinish, rlAnswerFinishRed, rlAnswerFinishError, rlAnswerNoRed, rlPlayBack, elEvaluateItem;
    private LinearLayout llAnswerItem, llOptionsCheckbox, llAnswer, llMessage, llMessageInfo, llMessageInfoItem, llEvaluate, llEvaluatePerson;
    private LinearLayout llCommentShow, llRemainingTime, llAllData, llPlayBack, llTimePlay, llPlayBackEnd,llAll;

    // 无效视频区域
    private LinearLayout llInvalidVideo, llNoInvalidVideo;
    private FrameLayout flInvalidVideo;
    private ImageView ivInvalidBack, ivBack;

    private VideoView vvVideo;
    private MediaController mediaController;
    private ProgressBar pbLoading;
    private ViewGroup.LayoutParams matchParentParams;

    private List<CommentBean.Data.List> commentList;
    private List<CommentBean.Data.List> newCommentList = new ArrayList<>();
    private CommentExpandAdapter commentExpandAdapter;
    private CommentAdapter commentAdapter;
    // 评论
    private RecyclerView rvComment;
    private ExpandableListView expandableListView;
    private CommentBean commentBean;
    private BottomSheetDialog dialog;
    private boolean isShowComment;
    private boolean isAgainTime = false;
    private Boolean isChangeBinding;
    private String answer,times;
    private boolean allowAnswering;

    private ChangeBindBean changeBindBean;
    private CourseMessageInfoBean courseMessageInfoBean;

    private AlertDialog delDialog;
    private ImageView ivAnswer, ivMessageInfo, ivEvaluate, ivCourseThumbnail, ivThumbnailPlaceholder;


    // 评分
    private RatingBar rbEvaluate;

    private CheckBox checkOptionA, checkOptionB, checkOptionC, checkOptionD;
    private int columnId; // 课程ID
    private int type; // 课程类型
    private int playTime, columnPlaId, identification, watchRecordTime;
    private int currentPosition, progreeeTimes, timeDifference;

    private Intent intent;

    // 获取奖励
    private RadioGroup optionsRadioGroup;
    private RadioButton rbOptionA;
    private RadioButton rbOptionB;
    private RadioButton rbOptionC;
    private RadioButton rbOptionD;
    // 监听ws
    private Intent bindIntent;
    private SocketClientService.SocketClientBinder binder;
    private SocketClientService sClientService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "课程服务与活动成功绑定");
            // The cast expects SocketClientService to hand back its own SocketClientBinder. Any
            // other binder throws ClassCastException here.
            binder = (SocketClientService.SocketClientBinder) service;
            sClientService = binder.getService();

            // 服务绑定后，重置新连接标志
            if (sClientService != null) {
                // This runs on every connection, including a reconnect after
                // onServiceDisconnected, so the flag is reset each time the service comes back.
                sClientService.resetNewConnectFlag();
                Log.d(TAG, "Service绑定后重置新连接标志");
            }

            // 从 SharedPreferences 获取用户信息
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            int userId = sharedPreferences.getInt("ID", 0);
            String deviceId = sharedPreferences.getString("deviceId", "");

            // 从 Intent 获取课程信息
            Intent intent = getIntent();
            int courseId = intent.getIntExtra("courseId", 0);
            int columnCoursePlanId = intent.getIntExtra("column_course_plan_id", 0);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "课程服务与活动断开连接");
            // Both references are cleared when the service goes away, so code using them must
            // check for null first.
            binder = null;
            sClientService = null;
        }
    };


    // 定时器相关变量
    private Timer videoTimer;
    private TimerTask videoTimerTask;
    private TimerTask timerTask;

    private FrameLayout videoContainer;
    private ImageView ivFullscreen;

    // 屏幕方向
    private boolean isFullscreen = false;

    // 播放状态
    private int playStatus;
    private int previousPlayStatus = 0;
    private String laveLangAt;

    private IWXAPI mWxApi;

    private int playType;

    // 上报防重复
    private static final long MIN_REPORT_INTERVAL_MS = 800;
    private static final long START_REPORT_DEDUPE_MS = 3000;
    private static final String SP_KEY_REPORT_INTERVAL = "reportIntervalSec";
    private static final int REQUEST_CODE_EVALUATE = 1001;
    private static final int MAX_DURATION_RETRY = 10;

    // WebSocket和倒计时独立控制
    private CourseWebSocketDelegate courseWebSocket;
    private boolean isCourseConnected = false; // 课程WebSocket连接状态
    private boolean isActivityPaused = false; // Activity暂停状态
    private long remainingTime = 0; // 剩余时间（毫秒）
    private boolean isDownTimer = false; // 是否倒计时
    private boolean wasPlaying = false; // 记录暂停前是否在播放
    private boolean isPause = false; // 是否暂停
    private volatile boolean isResumingCountDown = false; // 防止重复执行恢复逻辑（使用volatile保证可见性）

    // 倒计时暂停/恢复
    private long remainingCountDownMillis = 0;
    private long countDownPauseTime = 0;
    private boolean wasCountDownRunning = false;

    // 前端观看统计
    private long watchStartTime = 0; // 观看开始时间
    private int accumulatedWatchTime = 0; // 累积观看时间（秒）
    private boolean isFirstReportDone = false; // 是否已完成首次上报

    private boolean videoEnd = false; // 视频是否播放完成

    // 获取剩余时间的防抖标志（防止重复调用导致重复播放）
    private volatile boolean isGettingRemainingTime = false;

    // 倒计时实例标志（防止重复创建多个倒计时实例）
    private volatile boolean isCountDownTimerRunning = false;
    private final Object countDownLock = new Object();

    private boolean isActivityDestroyed = false;  // 标记Activity是否已销毁
    private boolean isBlurApplied = false; // 是否已应用模糊背景

    boolean shouldPlayVideo = true;
    // 当前视频是否是直播回放模式（初始为否，即默认是正常视频）
    private boolean isLivePlayback = false;

    private int maxPlayedPosition = 0;
    private boolean isVideoCompleted = false;
    private volatile boolean isRefreshingAfterCountdown = false;


    private static final String TAG = "CourseMessageInfoActivity";

    private boolean isCountdownFinished = false; // 标记倒计时是否已结束
    private boolean isCountDownRestored = false; // 标记是否已经恢复到倒计时

    // 倒计时暂停状态跟踪
    private boolean isCountdownPaused = false;

    // 进度监控状态跟踪
    private boolean isProgressMonitoringStarted = false;
    private final Object monitorLock = new Object();

    // 屏幕方向切换标志
    private boolean isSwitchingOrientation = false;

    /**
     * Both handlers use the main looper, so posted runnables run on the UI thread and may touch
     * views directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Handler reportHandler = new Handler(Looper.getMainLooper());
    private Runnable reportRunnable; // 重复上报定时任务
    private int reportIntervalSec = 0; // 上报间隔（秒）
    private long lastStartReportMs = 0;
    private long lastAnyReportMs = 0;

    // 观看计时
    private volatile boolean isWatchTimingActive = false;
    private long lastWatchElapsedMs = 0;
    private long watchCarryMs = 0;

    // 视频加载
    private String currentVideoPath = null;
    private volatile boolean isVideoLoading = false;
    private long lastVideoLoadMs = 0;

    private Runnable stateRunnable;
    private volatile boolean isStateMonitorRunning = false;
    private int durationRetryCount = 0;

   private boolean mForceClearProgressThisSession = false;

    private boolean watchInitSucceeded = false;
    private boolean isWatchInitRequesting = false;
    private boolean isPlaybackCompleted = false;
    private boolean pendingFirstReportAfterConnect = false;

    // 课程WebSocket断线处理
    private volatile boolean isCourseSocketAvailable = false;
    private boolean wasVideoPlayingBeforeDrop = false;
    private boolean isVideoPausedBySocketDrop = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_message_info);

        // 确保默认是正常视频模式
        isLivePlayback = false; // 初始化为正常视频

        // 初始化
        getPhoneOnlyTag();
        // The third argument turns on the SDK's signature check, and the same APP_ID is then
        // registered with WeChat.
        mWxApi = WXAPIFactory.createWXAPI(this, ParameterTool.APP_ID, true);
        mWxApi.registerApp(ParameterTool.APP_ID);

        init();

        // isPlaybackCompleted is checked only after init() and linish() have run, so the WebSocket
        // setup must stay below these calls.
        linish();

        // 只有在课程未播放完成时才初始化 WebSocket
        if (!isPlaybackCompleted) {
            // 初始化课程WebSocket委托
            courseWebSocket = new CourseWebSocketDelegate(this);
            courseWebSocket.setMessageListener(new CourseWebSocketDelegate.MessageListener() {
                @Override
                public void onCourseMessageReceived(String type, JsonObject data) {
                    Log.d(TAG, "Activity收到课程消息: " + type);
                }
            });
            // 连接状态变化交给 handleCourseSocketStateChange 处理
            courseWebSocket.setOnConnectionStateListener(new CourseWebSocketDelegate.OnConnectionStateListener() {
                @Override
                public void onStateChanged(boolean isConnected) {
                    handleCourseSocketStateChange(isConnected);
                }
            });
        } else {
            Log.d(TAG, "课程已播放完成，跳过 WebSocket 初始化");
            // For a completed course the delegate stays null, so any later use of courseWebSocket
            // has to check for null.
            courseWebSocket = null;
        }
        // Posted on EventBus.getDefault(), so only subscribers registered on the default bus
        // receive it.
        EventBus.getDefault().post(new EventBusNewConnectEvent(false));


    }
    // 取消单个计时器
    private void cancelTimer(CountDownTimer countDownTimersTask){
        // Null-safe. Only the timer passed in is cancelled; the field with the same name is not
        // touched.
        if(countDownTimersTask != null){
            countDownTimersTask.cancel();
        }
    }



    /**
     * Reads the user id from preferences and the course ids from extras or a deep link. Every
     * rejected input ends in finish().
     */
    private void handleIntentData() {
        // 获取存储的用户ID
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        userId = sharedPreferences.getInt("ID", 0);

        // 获取Intent
        Intent intent = getIntent();
        // With no intent there is nothing to load, so the screen closes at once.
        if (intent == null) {
            Log.e("CourseInfo", "Intent为null");
            finish();
            return;
        }

        // 优先检查Intent Extras
        if (intent.hasExtra("column_course_plan_id") && intent.hasExtra("courseId")) {
            // Extras take priority: when both "column_course_plan_id" and "courseId" are present,
            // the data URI is never read. columnCoursePlanId is filled from the "courseId" extra,
            // and that is the value passed to getCourseDetail.
            int planId = intent.getIntExtra("column_course_plan_id", 0);
            columnCoursePlanId = intent.getIntExtra("courseId", 0);

            Log.d("CourseInfo", "从Extra获取参数 - courseId: " + columnCoursePlanId +
                    ", columnCoursePlanId: " + planId + "id" + userId);

            // 调用获取详情的方法
            getCourseDetail(userId, columnCoursePlanId);
            return;
        }

        // 检查Deep Link
        if (intent.getData() != null) {
            Uri uri = intent.getData();
            Log.d("CourseInfo", "从Deep Link获取参数 - URI: " + uri.toString());

            // 获取参数
            String columnCoursePlanIdStr = uri.getQueryParameter("column_course_plan_id");
            String courseIdStr = uri.getQueryParameter("courseId");

            // 清洗参数，去除非数字字符
            String cleanedColumnId = cleanParameter(columnCoursePlanIdStr);
            // Both values are stripped to digits, so "12a3" becomes "123". A key missing from the
            // URI stays null and maps to 0 below.
            String cleanedCourseId = cleanParameter(courseIdStr);

            // A value that cleans to an empty string makes parseInt throw. So does one with more
            // digits than an int can hold, such as "99999999999". In both cases a toast is shown
            // and the activity finishes.
            try {
                columnCoursePlanId = cleanedColumnId != null ? Integer.parseInt(cleanedColumnId) : 0;
                courseId = cleanedCourseId != null ? Integer.parseInt(cleanedCourseId) : 0;

                Log.d("CourseInfo", "清洗后参数 - columnCoursePlanId: " + columnCoursePlanId +
                        ", courseId: " + courseId);

            } catch (NumberFormatException e) {
                Log.e("CourseInfo", "参数格式错误", e);
                Toast.makeText(this, "参数格式错误", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // 验证参数有效性
            if (columnCoursePlanId == 0 || courseId == 0) {
                // A 0 here means the id was missing or empty, and either one being 0 closes the
                // screen. The branch returns either way, so nothing after it runs for a deep link.
                Log.e("CourseInfo", "参数无效 - columnCoursePlanId: " + columnCoursePlanId +
                        ", courseId: " + courseId);
                Toast.makeText(this, "参数无效", Toast.LENGTH_LONG).show();
                finish();
            }
            return;
        }

        // 既没有Extra也没有Data，参数无效
        Log.e("CourseInfo", "未收到有效的参数");
        // Reached only when the intent has neither both extras nor a data URI.
        Toast.makeText(this, "无效的链接", Toast.LENGTH_LONG).show();
        finish();
    }

    // 清洗参数的辅助方法
    private String cleanParameter(String param) {
        // Null is passed through so the caller can map an absent parameter to 0 instead of parsing
        // it.
        if (param == null) return null;
        // 移除所有非数字字符
        return NON_DIGIT_PATTERN.matcher(param).replaceAll("").trim();
    }

    /**
     * Binds the views and reads the stored identification and comment flag. It must run before any
     * code touches these view fields.
     */
    private void init() {
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        identification = sharedPreferences.getInt("identification", 0);

        TextView tvIdNumber = findViewById(R.id.tv_id_number);
        tvIdNumber.setText("ID:" + identification);

        // 0 is the default when no identification is stored. In that case the label shows "ID:0"
        // and the user agreement is requested.
        if (identification == 0) {
            getUserAgreement();
        }

        llInvalidVideo = findViewById(R.id.ll_invalid_video);
        flInvalidVideo = (FrameLayout) findViewById(R.id.fl_invalid_video);
        ivInvalidBack = (ImageView) findViewById(R.id.iv_invalid_back);
        tvInvalidTitle = (TextView) findViewById(R.id.tv_invalid_title);
        llAll = findViewById(R.id.ll_all);

        // 添加布局监听器，确保布局完成后应用模糊效果
        flInvalidVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Early layout passes can report 0x0. The listener stays registered until the
                // container has a real size, and then the blur runs once.
                int width = flInvalidVideo.getWidth();
                int height = flInvalidVideo.getHeight();
                Log.d(TAG, "onGlobalLayout: 布局完成，尺寸: " + width + "x" + height);

                // 只有在有效尺寸且还未应用模糊时才执行
                if (width > 0 && height > 0 && !isBlurApplied) {
                    applyBlurBackground();
                    isBlurApplied = true;

                    // 移除监听器，避免重复执行
                    flInvalidVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        llNoInvalidVideo = findViewById(R.id.ll_no_invalid_video);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        vvVideo = (VideoView) findViewById(R.id.vv_video);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvToast = (TextView) findViewById(R.id.tv_toast);
        tvToastId = (TextView) findViewById(R.id.tv_toast_id);

        // 为tvTitle设置跑马灯效果
        if (tvTitle != null) {
            tvTitle.setSingleLine(true);
            tvTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tvTitle.setMarqueeRepeatLimit(-1); // -1表示无限循环
            tvTitle.setFocusable(true);
            tvTitle.setFocusableInTouchMode(true);
            tvTitle.setHorizontallyScrolling(true);
            tvTitle.setSelected(true); // 必须设置为true才能启动跑马灯
            tvTitle.requestFocus();
        }

        tvPlayerIntroduction = (TextView) findViewById(R.id.tv_player_introduction);
        tvEvaluatePerson = (TextView) findViewById(R.id.tv_evaluate_person);
        tvAnswer = findViewById(R.id.tv_answer);
        tvAnswerNoRed = findViewById(R.id.tv_answer_no_red);
        tvRating = findViewById(R.id.tv_rating);
        rbEvaluate = findViewById(R.id.rb_evaluate);
        tvRatingMessage = findViewById(R.id.tv_rating_message);
        rlAnswer = findViewById(R.id.rl_answer);
        rlAnswerFinish = (RelativeLayout) findViewById(R.id.rl_answer_finish);
        rlAnswerFinishRed = (RelativeLayout) findViewById(R.id.rl_answer_finish_red);
        rlAnswerNoRed = (RelativeLayout) findViewById(R.id.rl_answer_no_red);
        rlAnswerFinishError = (RelativeLayout) findViewById(R.id.rl_answer_finish_error);
        llRemainingTime = findViewById(R.id.ll_remaining_time);
        llCommentShow = (LinearLayout) findViewById(R.id.ll_comment_show);
        // Comments stay hidden unless the "is_show_comment" preference was saved as true.
        isShowComment = sharedPreferences.getBoolean("is_show_comment", false);
        Log.e(TAG, "init: "+isShowComment );
        if (isShowComment) {
            llCommentShow.setVisibility(View.VISIBLE);
        } else {
            // 直接隐藏
            llCommentShow.setVisibility(View.GONE);
        }
        expandableListView = findViewById(R.id.detail_page_lv_comment);
        rvComment = findViewById(R.id.rv_comment);
        tvTime = (TextView) findViewById(R.id.tv_time);
        llTimePlay = findViewById(R.id.ll_time_play);

        // 视频父容器
        videoContainer = (FrameLayout) findViewById(R.id.videoContainer);

        // 播放相关视图
        llMessage = (LinearLayout) findViewById(R.id.ll_message);
        llPlayBack = (LinearLayout) findViewById(R.id.ll_play_back);
        rlPlayBack = (RelativeLayout) findViewById(R.id.rl_play_back);
        tvPlayBackTime = (TextView) findViewById(R.id.tv_play_back_time);
        tvRemainingTime = (TextView) findViewById(R.id.tv_Remaining_time);
        tvRemainingTimeNoRed = (TextView) findViewById(R.id.tv_Remaining_time_no_red);
        llPlayBackEnd = (LinearLayout) findViewById(R.id.ll_play_back_end);

        // 视频标题
        tvPlayTitle = (TextView) findViewById(R.id.tv_play_title);

        //横屏/竖版
        ivFullscreen = (ImageView) findViewById(R.id.iv_fullscreen);

        // 加载进度条
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
    }

    // 先设置简单背景，300ms 后若仍未应用模糊则执行真实模糊
    private void applyBlurBackground() {
        Log.d(TAG, "applyBlurBackground: 开始应用模糊背景");
        setSimpleBackground();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isBlurApplied) {
                    new RealBlurTask().execute();
                }
            }
        }, 300);
    }

    private static final int MAX_VIEW_PARENT_DEPTH = 32;

    private boolean isVideoControlDisabled = false;

    private Handler loadTimeoutHandler = new Handler(Looper.getMainLooper());
    private static final int LOAD_TIMEOUT_MS = 30000;
    /**
     * Runs LOAD_TIMEOUT_MS (30000 ms, i.e. 30 s) after it is posted, unless it is removed first.
     * It hides the loader, clears the loading flag and stops playback.
     */
    private Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped once the activity is finishing, so no view work is done on a closing screen.
            if (vvVideo != null && !isFinishing()) {
                Log.e(TAG, "视频加载超时（" + LOAD_TIMEOUT_MS + "ms）");
                showLoadingState(false);
                // Clearing the flag lets a later load start instead of being treated as still in
                // progress.
                isVideoLoading = false;
                vvVideo.stopPlayback();
            }
        }
    };

}
