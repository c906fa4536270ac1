/*
 * Runs the course detail screen. It works out which course to show from intent extras or a deep
 * link, fetches its details, decides among waiting, live and replay states, and plays the course
 * video in a VideoView while reporting pause and progress over a course WebSocket. A detail
 * response flows into updateCourseDetailUI, which sets playStatus and the start position, connects
 * the socket, loads comments and reaches videoplayer through getStopTime and getTimeCompare.
 * Playback is paused and its controls locked whenever the socket drops. A CountDownTimer counts
 * down the unwatched part of the video and, when it ends, enables the answer button that leads to
 * the quiz, the red-envelope claim and a merchant-transfer request. Most state lives in fields
 * used on the main thread, and the countdown's remainder is kept in the "countdown_state"
 * preferences across pause and resume.
 */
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
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewParent;
import com.alivc.live.commonutils.FastClickUtil;
import com.zalvavia.mm.dialog.EvaluatePersonDialog;
import com.zalvavia.mm.dialog.PlayerIntroductionDialog;
import java.lang.reflect.Field;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import android.graphics.drawable.BitmapDrawable;
import com.zalvavia.mm.bean.EventBusMessageEvent;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.tool.Apitool;
import android.media.MediaMetadataRetriever;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.zalvavia.mm.bean.AddCommentBean;
import com.zalvavia.mm.bean.AnswerResultBean;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.CourseDetailBean;
import com.zalvavia.mm.bean.CourseLikeBean;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import com.zalvavia.mm.bean.ClaimRedEnvelopeBean;
import com.zalvavia.mm.bean.ClaimRedEnvelopeResultBean;
import com.zalvavia.mm.bean.EventBusReceiveMessageEvent;
import com.zalvavia.mm.dialog.AnswerDialog;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.view.MotionEvent;
import android.view.Window;
import com.zalvavia.mm.bean.DelBean;
import com.zalvavia.mm.bean.QrCodeBean;
import com.zalvavia.mm.dialog.QRDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import com.zalvavia.mm.bean.IsChangeBindBean;
import com.zalvavia.mm.bean.NewReportingBean;

/**
 * Plays one course video, holds playback until a watch-init request has answered, and reports
 * pause and progress over the course WebSocket. The init request runs on a worker thread; its
 * result and all other state flags are applied on the main thread.
 */
//课程详情
/**
 * 课程详情页：答题按钮、控制答题按钮的倒计时，以及倒计时状态的保存与暂停。
 */
public class CourseMessageInfoActivity extends BaseActivity {

    private static final Logger log = LoggerFactory.getLogger(CourseMessageInfoActivity.class);

    private static final long INTERVAL = 1000L;
    private static final long VIDEO_RELOAD_DEDUPE_MS = 1500L;

    // 用于清洗参数中的非数字字符
    private static final Pattern NON_DIGIT_PATTERN = Pattern.compile("[^0-9]");

    private EventBus eventBus;
    /**
     * Sent with the socket connect and the first report. onResume fills it from the "courseId"
     * extra, and handleIntentData also uses it as the detail id on its extras path.
     */
    private int columnCoursePlanId;
    private int courseId;
    private int userId;

    /**
     * countDownTimer drives the ten-second replay prompt of getPlayBackTime and countDownTimerTask
     * counts down to the course start in getStopTime. safelyCancelAllCountDownTimers cancels
     * countDownTimer and playCountDownTimer along with the remaining-time timer.
     */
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
    /**
     * updateCourseDetailUI, updateRecordListUI and getRedEnvelope switch among the answer cards
     * (rlAnswer, rlAnswerFinish, rlAnswerFinishRed, rlAnswerFinishError, rlAnswerNoRed) only
     * through setVisibility, so whichever card the latest call leaves visible is the one shown.
     */
    private RelativeLayout rlAnswer, rlAnswerFinish, rlAnswerFinishRed, rlAnswerFinishError, rlAnswerNoRed, rlPlayBack, elEvaluateItem;
    private LinearLayout llAnswerItem, llOptionsCheckbox, llAnswer, llMessage, llMessageInfo, llMessageInfoItem, llEvaluate, llEvaluatePerson;
    private LinearLayout llCommentShow, llRemainingTime, llAllData, llPlayBack, llTimePlay, llPlayBackEnd,llAll;

    // 无效视频区域
    private LinearLayout llInvalidVideo, llNoInvalidVideo;
    /**
     * Backdrop of the invalid-video layout. It first gets a gradient from setSimpleBackground, and
     * RealBlurTask can later replace that with a blurred copy of the screen under a dark layer.
     */
    private FrameLayout flInvalidVideo;
    private ImageView ivInvalidBack, ivBack;

    /**
     * Set to null in onDestroy after stopPlayback, so delayed callbacks that check it for null
     * stop touching the player once the screen is gone.
     */
    private VideoView vvVideo;
    private MediaController mediaController;
    private ProgressBar pbLoading;
    private ViewGroup.LayoutParams matchParentParams;

    /**
     * List from the latest comment response. updateCourseListUI builds a new CommentAdapter over
     * it on every refresh instead of updating the old adapter.
     */
    private List<CommentBean.Data.List> commentList;
    private List<CommentBean.Data.List> newCommentList = new ArrayList<>();
    private CommentExpandAdapter commentExpandAdapter;
    private CommentAdapter commentAdapter;
    // 评论
    private RecyclerView rvComment;
    private ExpandableListView expandableListView;
    private CommentBean commentBean;
    private BottomSheetDialog dialog;
    /**
     * Read once in init from the "is_show_comment" preference, default false, and decides whether
     * the comment section is shown at all.
     */
    private boolean isShowComment;
    /**
     * Cleared on each resume and set on pause. getStopTime also sets it once the course start time
     * has passed.
     */
    private boolean isAgainTime = false;
    /**
     * Boxed so that it stays null until the first successful binding check. The claim path
     * compares it with Boolean.TRUE, so null counts as false.
     */
    private Boolean isChangeBinding;
    /**
     * Set only by a click on the claim card. The next binding-check reply reads and clears it, so
     * only that reply can trigger a claim.
     */
    private boolean claimAfterBindingCheck = false;
    private String answer,times;
    /**
     * Copied from the "allowAnswering" preference on resume. onMessageEvent is the code that
     * writes that preference.
     */
    private boolean allowAnswering;

    private ChangeBindBean changeBindBean;
    /**
     * Latest course detail response. Most layout, timing and playback choices read it, and click
     * handlers such as the answer buttons call getData() on it directly, so a detail response must
     * have arrived before they run.
     */
    private CourseMessageInfoBean courseMessageInfoBean;

    /**
     * Deletion dialog. onPause cancels and drops it so it does not outlive the visible screen.
     */
    private AlertDialog delDialog;
    private ImageView ivAnswer, ivMessageInfo, ivEvaluate, ivCourseThumbnail, ivThumbnailPlaceholder;


    // 评分
    private RatingBar rbEvaluate;

    private CheckBox checkOptionA, checkOptionB, checkOptionC, checkOptionD;
    /**
     * columnId and columnPlaId come from intent extras and are only written to preferences by
     * saveCourseParamsToSP.
     */
    private int columnId; // 课程ID
    private int type; // 课程类型
    /**
     * playTime is a start position in milliseconds, applied when the video is prepared.
     * identification is read from preferences and shown as "ID:" text. watchRecordTime is the
     * progress report period in seconds.
     */
    private int playTime, columnPlaId, identification, watchRecordTime;
    /**
     * currentPosition keeps the player position in milliseconds at pause time. timeDifference is
     * the number of milliseconds from server time to course start, and is negative once the course
     * has begun.
     */
    private int currentPosition, progreeeTimes, timeDifference;

    /**
     * Intent that started SocketClientService in startSClientService; null until that method runs.
     */
    private Intent intent;

    // 获取奖励
    private RadioGroup optionsRadioGroup;
    private RadioButton rbOptionA;
    private RadioButton rbOptionB;
    private RadioButton rbOptionC;
    private RadioButton rbOptionD;
    // 监听ws
    private Intent bindIntent;
    /**
     * binder and sClientService are filled by serviceConnection, and a null binder is what
     * isServiceBound treats as unbound. bindIntent, declared just above, is non-null once
     * bindService has been called, and onDestroy unbinds only in that case.
     */
    private SocketClientService.SocketClientBinder binder;
    private SocketClientService sClientService;

    /**
     * On connect it keeps the binder and its service and clears the service's new-connection flag.
     * On disconnect both references return to null. unbindService accepts only this same object
     * that was passed to bindService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "课程服务与活动成功绑定");
            binder = (SocketClientService.SocketClientBinder) service;
            sClientService = binder.getService();

            // 服务绑定后，重置新连接标志
            if (sClientService != null) {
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
    /**
     * Status resolved from the previous detail response. updateCourseDetailUI compares it with the
     * new status to spot a switch from live or waiting to replay, and then clears progress for the
     * session.
     */
    private int previousPlayStatus = 0;
    private String laveLangAt;

    /**
     * Created and registered with the app id in onCreate. requestMoneyRecord sends its transfer
     * request through it.
     */
    private IWXAPI mWxApi;

    /**
     * Type sent in the first socket report: 2 when playback is already complete or the course is
     * in replay, 1 otherwise, as set in updateCourseDetailUI.
     */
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
    /**
     * True between onPause and onResume. Progress reports, and resuming playback after a socket
     * reconnect, are skipped while it is set.
     */
    private boolean isActivityPaused = false; // Activity暂停状态
    private long remainingTime = 0; // 剩余时间（毫秒）
    /**
     * True while RemainingTimeDownTimer has been started and not cancelled or finished.
     * onCountDownFinished uses it to tell a real finish from a repeated call.
     */
    private boolean isDownTimer = false; // 是否倒计时
    /**
     * Playing state seen by the previous 500 ms poll in setupPlaybackStateMonitoring. Changes
     * between it and the current state drive countdown pause and resume.
     */
    private boolean wasPlaying = false; // 记录暂停前是否在播放
    /**
     * Set when the poll sees playback stop and cleared when it sees playback start again, so only
     * a start that follows an observed pause resumes the countdown.
     */
    private boolean isPause = false; // 是否暂停
    /**
     * Re-entry guard for resumeCountDownTimerWithVideo. It is set for the length of one call and
     * cleared in that call's finally block.
     */
    private volatile boolean isResumingCountDown = false; // 防止重复执行恢复逻辑（使用volatile保证可见性）

    // 倒计时暂停/恢复
    private long remainingCountDownMillis = 0;
    /**
     * Wall-clock time of the last pauseCountDownTimer call; it is only logged.
     */
    private long countDownPauseTime = 0;
    /**
     * True after a saved countdown has been restored. resumeCountDownForAnswerTab uses it once to
     * redraw the remaining time and then clears it.
     */
    private boolean wasCountDownRunning = false;

    // 前端观看统计
    private long watchStartTime = 0; // 观看开始时间
    private int accumulatedWatchTime = 0; // 累积观看时间（秒）
    private boolean isFirstReportDone = false; // 是否已完成首次上报

    /**
     * Once true, videoplayer refuses every load. getTimeCompare sets it when the course end time
     * has passed, and the enhanced completion listener sets it too.
     */
    private boolean videoEnd = false; // 视频是否播放完成

    // 获取剩余时间的防抖标志（防止重复调用导致重复播放）
    private volatile boolean isGettingRemainingTime = false;

    // 倒计时实例标志（防止重复创建多个倒计时实例）
    private volatile boolean isCountDownTimerRunning = false;
    /**
     * Guards the create and cancel steps of the remaining-time countdown, together with
     * isCountDownTimerRunning.
     */
    private final Object countDownLock = new Object();

    /**
     * Set in onDestroy before the handlers are cleared, so retries and polls that check it stop
     * rescheduling themselves.
     */
    private boolean isActivityDestroyed = false;  // 标记Activity是否已销毁
    /**
     * Keeps the layout listener and the delayed blur from applying the backdrop more than once.
     * RealBlurTask also sets it when it finishes.
     */
    private boolean isBlurApplied = false; // 是否已应用模糊背景

    boolean shouldPlayVideo = true;
    // 当前视频是否是直播回放模式（初始为否，即默认是正常视频）
    private boolean isLivePlayback = false;

    /**
     * Furthest position in milliseconds the user may seek to in replay. The seek-complete listener
     * pulls any later position back to it, and calculateRemainingTime treats it as the amount
     * already watched.
     */
    private int maxPlayedPosition = 0;
    /**
     * True once the video is known to be fully watched. The seek cap is lifted while it is set.
     */
    private boolean isVideoCompleted = false;
    /**
     * Guards the onFinish of the course-start countdown so its delayed follow-up runs once at a
     * time. It is cleared when that follow-up finishes.
     */
    private volatile boolean isRefreshingAfterCountdown = false;


    private static final String TAG = "CourseMessageInfoActivity";

    /**
     * Set when the course-start countdown ends without a link to play. Waiting-state code then
     * keeps the start countdown hidden.
     */
    private boolean isCountdownFinished = false; // 标记倒计时是否已结束
    /**
     * Set when loadCountDownState restores a saved remaining-time countdown. Later code then
     * resumes that value instead of computing a new one.
     */
    private boolean isCountDownRestored = false; // 标记是否已经恢复到倒计时

    // 倒计时暂停状态跟踪
    private boolean isCountdownPaused = false;

    // 进度监控状态跟踪
    private boolean isProgressMonitoringStarted = false;
    /**
     * Lock for isProgressMonitoringStarted and for the timer fields cleared by cleanupTimer and
     * cleanupUITimers.
     */
    private final Object monitorLock = new Object();

    // 屏幕方向切换标志
    private boolean isSwitchingOrientation = false;

    /**
     * Main-looper handler for delays and polls. onDestroy removes all of its callbacks at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Separate handler for progress reports, so removing reportRunnable does not disturb other
     * delayed work queued on mainHandler.
     */
    private Handler reportHandler = new Handler(Looper.getMainLooper());
    /**
     * Current report loop. An older loop that is still queued sees that it no longer matches this
     * field and stops.
     */
    private Runnable reportRunnable; // 重复上报定时任务
    /**
     * Report period for this session in seconds, read from preferences on resume. The loop itself
     * times its runs from watchRecordTime.
     */
    private int reportIntervalSec = 0; // 上报间隔（秒）
    private long lastStartReportMs = 0;
    private long lastAnyReportMs = 0;

    // 观看计时
    private volatile boolean isWatchTimingActive = false;
    /**
     * lastWatchElapsedMs and watchCarryMs use the elapsed-realtime clock. cleanupTimer clears the
     * carried amount and the active flag.
     */
    private long lastWatchElapsedMs = 0;
    private long watchCarryMs = 0;

    // 视频加载
    private String currentVideoPath = null;
    /**
     * True from the start of a load until prepare, error or the load timeout. While it is set,
     * videoplayer ignores calls for the same URL.
     */
    private volatile boolean isVideoLoading = false;
    /**
     * Retry counter shared by every load through a one-element array, so the listener and
     * handleVideoError update a single value.
     */
    private final int[] videoRetryCount = {0};
    /**
     * Wall-clock time of the last accepted load, used for the 1,500 ms same-URL debounce in
     * videoplayer.
     */
    private long lastVideoLoadMs = 0;

    /**
     * stateRunnable is the current 500 ms state poll, and isStateMonitorRunning keeps it looping.
     * durationRetryCount counts how many times getRemainingTime has waited for a known duration,
     * up to 10.
     */
    private Runnable stateRunnable;
    private volatile boolean isStateMonitorRunning = false;
    private int durationRetryCount = 0;

   /**
    * Set when a switch to replay is detected. It zeroes server progress once in
    * updateCourseDetailUI, and is consumed by onResume or by
    * calculatePlaybackStartPositionFromServer.
    */
   private boolean mForceClearProgressThisSession = false;

    /**
     * True after the watch-init request returned 200, or after the request was skipped because the
     * duration was unknown. Progress monitoring and playback after prepare both require it.
     */
    private boolean watchInitSucceeded = false;
    /**
     * True while a watch-init request is in flight, so later prepares wait for it instead of
     * sending a second request.
     */
    private boolean isWatchInitRequesting = false;
    /**
     * Completion flag taken from the server's complete_playback_at and also set on local
     * completion. It lifts the seek cap and stops the pause report in onPause.
     */
    private boolean isPlaybackCompleted = false;
    /**
     * Set when watch init succeeded while the socket was down. trySendPendingFirstReport sends
     * that first report once playback resumes after a reconnect.
     */
    private boolean pendingFirstReportAfterConnect = false;

    // 课程WebSocket断线处理
    private volatile boolean isCourseSocketAvailable = false;
    /**
     * wasVideoPlayingBeforeDrop decides whether a reconnect restarts playback. The prepare path
     * also sets it when a start is held back until the socket connects.
     */
    private boolean wasVideoPlayingBeforeDrop = false;
    private boolean isVideoPausedBySocketDrop = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, which looks up every view field.
        setContentView(R.layout.activity_course_message_info);

        // 确保默认是正常视频模式
        isLivePlayback = false; // 初始化为正常视频

        // 初始化
        getPhoneOnlyTag();
        // The API object must be registered with the app id before requestMoneyRecord can send a
        // request through it.
        mWxApi = WXAPIFactory.createWXAPI(this, ParameterTool.APP_ID, true);
        mWxApi.registerApp(ParameterTool.APP_ID);

        // init finds the views that linish then wires up, so the two calls must run in this order.
        init();

        linish();

        // 只有在课程未播放完成时才初始化 WebSocket
        if (!isPlaybackCompleted) {
            // 初始化课程WebSocket委托
            courseWebSocket = new CourseWebSocketDelegate(this);
            // Course messages are only logged. The connection-state listener is the part that
            // matters, because handleCourseSocketStateChange pauses, locks or resumes playback
            // from it.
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
            courseWebSocket = null;
        }
        // Posts a new-connection event carrying false to whichever EventBus subscribers are
        // registered.
        EventBus.getDefault().post(new EventBusNewConnectEvent(false));


    }
    // 取消单个计时器
    private void cancelTimer(CountDownTimer countDownTimersTask){
        if(countDownTimersTask != null){
            countDownTimersTask.cancel();
        }
    }



    /**
     * Resolves the course when the screen opens in the unresolved state (playStatus 0). Named
     * extras take priority over a deep link, and any path that cannot produce ids closes the
     * screen. Each accepted path ends in exactly one getCourseDetail call.
     */
    private void handleIntentData() {
        // 获取存储的用户ID
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        // The stored login id replaces whatever userId onResume read from the intent.
        userId = sharedPreferences.getInt("ID", 0);

        // 获取Intent
        Intent intent = getIntent();
        if (intent == null) {
            Log.e("CourseInfo", "Intent为null");
            finish();
            return;
        }

        // 优先检查Intent Extras
        if (intent.hasExtra("column_course_plan_id") && intent.hasExtra("courseId")) {
            // planId is only logged here. columnCoursePlanId takes the "courseId" extra and is the
            // id sent for details on this path.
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
            // Deep-link ids may carry stray characters, so both values are cleaned down to digits
            // before parsing.
            Uri uri = intent.getData();
            Log.d("CourseInfo", "从Deep Link获取参数 - URI: " + uri.toString());

            // 获取参数
            String columnCoursePlanIdStr = uri.getQueryParameter("column_course_plan_id");
            String courseIdStr = uri.getQueryParameter("courseId");

            // 清洗参数，去除非数字字符
            String cleanedColumnId = cleanParameter(columnCoursePlanIdStr);
            String cleanedCourseId = cleanParameter(courseIdStr);

            // A parameter that cleans to an empty string, such as "abc", makes parseInt throw, so
            // it lands in the catch and the screen closes. A missing parameter stays null, becomes
            // 0, and is rejected by the validity check.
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
                // screen. Only valid ids go on to request the course details.
                Log.e("CourseInfo", "参数无效 - columnCoursePlanId: " + columnCoursePlanId +
                        ", courseId: " + courseId);
                Toast.makeText(this, "参数无效", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The deep-link path requests details with the "courseId" query value.
            getCourseDetail(userId, courseId);
            return;
        }

        // 既没有Extra也没有Data，参数无效
        Log.e("CourseInfo", "未收到有效的参数");
        Toast.makeText(this, "无效的链接", Toast.LENGTH_LONG).show();
        finish();
    }

    // 清洗参数的辅助方法
    private String cleanParameter(String param) {
        // Keeps only ASCII digits, so " 12-34x" becomes "1234". A null parameter stays null so
        // that the caller can map it to 0.
        if (param == null) return null;
        // 移除所有非数字字符
        return NON_DIGIT_PATTERN.matcher(param).replaceAll("").trim();
    }

    /**
     * Looks up every view field, sets up the title marquee and the comment section's visibility,
     * and arms a one-shot layout listener that applies the invalid-video backdrop once the frame
     * has a size. It must run before linish and before any code that touches these fields.
     */
    private void init() {
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        // A stored identification of 0 triggers getUserAgreement. Either way the value is shown in
        // the "ID:" label.
        identification = sharedPreferences.getInt("identification", 0);

        TextView tvIdNumber = findViewById(R.id.tv_id_number);
        tvIdNumber.setText("ID:" + identification);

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
            // Fires on every layout pass until the frame has a non-zero size. The listener then
            // removes itself, so the backdrop is built only once.
            @Override
            public void onGlobalLayout() {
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
            // The marquee scrolls only while the view is selected and focused.
            // setupEnhancedVideoListeners toggles the selection again after prepare to restart it.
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
        // The gradient appears at once. The real blur is only a follow-up, and whether it runs
        // depends on isBlurApplied at the moment the 300 ms delay ends.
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

    /**
     * Set by disableVideoControlLocked and cleared by enableVideoControlLocked. Each of those
     * methods returns at once when the flag already holds the value it would set.
     */
    private boolean isVideoControlDisabled = false;

    /**
     * Dedicated main-looper handler for the load timeout, so removing loadTimeoutRunnable never
     * affects work queued on mainHandler.
     */
    private Handler loadTimeoutHandler = new Handler(Looper.getMainLooper());
    private static final int LOAD_TIMEOUT_MS = 30000;
    /**
     * Runs when a load has neither prepared nor failed within 30 s. It hides the spinner, clears
     * isVideoLoading so the same URL can be loaded again, and stops playback.
     */
    private Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (vvVideo != null && !isFinishing()) {
                Log.e(TAG, "视频加载超时（" + LOAD_TIMEOUT_MS + "ms）");
                showLoadingState(false);
                isVideoLoading = false;
                vvVideo.stopPlayback();
            }
        }
    };

    /**
     * 设置简单背景
     */
    private void setSimpleBackground() {
        // Paints a four-stop vertical gradient and makes the title white with a shadow, so the
        // title stays readable on the dark frame.
        if (flInvalidVideo == null) return;

        // 创建渐变背景
        GradientDrawable gradient = new GradientDrawable();
        gradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);

        // 设置一个简单的半透明黑色渐变
        int[] colors = new int[]{
                Color.parseColor("#CC000000"),  // 顶部：80%不透明
                Color.parseColor("#80000000"),  // 中部：50%不透明
                Color.parseColor("#80000000"),  // 中部：50%不透明
                Color.parseColor("#CC000000")   // 底部：80%不透明
        };

        gradient.setColors(colors);
        gradient.setCornerRadius(0);

        flInvalidVideo.setBackground(gradient);

        // 确保文字颜色为白色，避免在黑色背景上不可见
        if (tvInvalidTitle != null) {
            tvInvalidTitle.setTextColor(Color.WHITE);
            tvInvalidTitle.setShadowLayer(4, 2, 2, Color.BLACK);
        }

        Log.d("CourseMessageInfoActivity", "已设置简单背景");
    }

    /**
     * Attaches click handlers to the back, fullscreen, introduction, evaluation, answer, replay
     * and claim views found by init. Several handlers read courseMessageInfoBean directly, so they
     * depend on a detail response having arrived before the user taps.
     */
    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the unresolved state (playStatus 0, as after opening from a deep link) back
                // clears the saved course ids, opens ShowActivity and ends the process with
                // System.exit(0). In other states it leaves fullscreen first, or finishes the
                // screen.
                if (playStatus == 0) {
                    SharedPreferences sharedPref = getSharedPreferences("userInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.remove("courseId");
                    editor.remove("columnCoursePlanId");
                    editor.apply();
                    finish();
                    startActivity(new Intent(CourseMessageInfoActivity.this, ShowActivity.class));
                    System.exit(0);
                } else {
                    // 如果是全屏则退出全屏，否则直接返回
                    if (isFullscreen) {
                        exitFullscreen();
                    } else {
                        finish();
                    }
                }
            }
        });

        ivInvalidBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });

        // Shows the course description from the latest detail response.
        tvPlayerIntroduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PlayerIntroductionDialog(CourseMessageInfoActivity.this)
                        .setMessage(
                                courseMessageInfoBean.getData().getDesc()
                        ).show();
            }
        });

        tvEvaluatePerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new EvaluatePersonDialog(CourseMessageInfoActivity.this)
                        .setTitle(courseMessageInfoBean.getData().getTitle())
                        .setHint("说说你对课程的看法吧")
                        .setOnConfirmListener(new EvaluatePersonDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm(String content, Float curPos) {
                                Log.e("CourseMessageInfoActivity", "onConfirm: " + curPos);
                                // Submits a top-level comment: parent id 0, the rating from the
                                // dialog, and the course and plan ids from the detail response.
                                getAddComment(userId, courseMessageInfoBean.getData().getId(),
                                        content, 0,
                                        courseMessageInfoBean.getData().getColumn_course_plan_id(),
                                        curPos);
                            }
                        })
                        .show();
            }
        });

        tvAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速连续点击
                if (FastClickUtil.isProcessing()) {
                    return;
                }
                Log.d("CourseMessageInfoActivity", "tvAnswer 被点击，enabled=" + tvAnswer.isEnabled());
                // Opens the quiz only when the course has a question stem; without one the tap
                // does nothing.
                if (courseMessageInfoBean.getData().getStem() != null) {
                    showAnswerDialog();
                }
            }
        });

        tvAnswerNoRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速连续点击
                if (FastClickUtil.isProcessing()) {
                    return;
                }
                Log.d("CourseMessageInfoActivity", "tvAnswer 被点击，enabled=" + tvAnswer.isEnabled());
                if (courseMessageInfoBean.getData().getStem() != null) {
                    showAnswerDialog();
                }
            }
        });

        rlPlayBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping replay sets playStatus to 3, hides the prompt, starts the video and
                // cancels the ten-second auto-restart, so that timer cannot seek back to 0 later.
                playStatus = 3;
                llPlayBack.setVisibility(View.GONE);
                vvVideo.start();
                if (countDownTimer != null) countDownTimer.cancel();
                setupMediaController();
            }
        });

        rlAnswerFinishRed.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (courseMessageInfoBean != null) {
                    // Claim state 3 reuses the merchant id, app id and package info already in the
                    // detail response. Any other state first asks whether the account needs
                    // rebinding.
                    if (courseMessageInfoBean.getData().getUser_claim_red_envelope_state() == 3) {
                        requestMoneyRecord(courseMessageInfoBean.getData().getWx().getWx_merchant_id(),
                                courseMessageInfoBean.getData().getWx().getWx_appid(),
                                courseMessageInfoBean.getData().getRed_user_package_info());
                    } else {
                        // The claim waits for the binding reply, so it acts on a fresh value.
                        claimAfterBindingCheck = true;
                        getIsChangeBinding();
                    }
                }
            }
        });

        rlAnswerFinishError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 防止快速连续点击
                if (FastClickUtil.isProcessing()) {
                    return;
                }
                // is_continue_answer true reopens the quiz for another try; false means no tries
                // are left.
                if (courseMessageInfoBean.getData().getIs_continue_answer()) {
                    if (courseMessageInfoBean.getData().getStem() != null) {
                        showAnswerDialog();
                    }
                } else {
                    Toast.makeText(CourseMessageInfoActivity.this, "你已答错三次,再无答题机会", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the same value as REQUEST_CODE_EVALUATE. On success the comments are reloaded
        // and a stopped video is started again.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // 返回后刷新课程数据
            if (courseMessageInfoBean != null) {
                getCourseList(userId, courseMessageInfoBean.getData().getId(),
                        courseMessageInfoBean.getData().getColumn_course_plan_id());
            }
            // 如果视频未在播放，继续播放
            if (vvVideo != null && !vvVideo.isPlaying()) {
                vvVideo.start();
            }
        }
    }

    // 全屏/退出全屏切换
    private void toggleFullscreen() {
        // Ignores taps for 300 ms after each switch, which covers the orientation change and the
        // delayed seeks it schedules.
        if (isSwitchingOrientation) return;

        isSwitchingOrientation = true;

        if (isFullscreen) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }

        // 延迟重置切换标志，防止快速连续切换
        mainHandler.postDelayed(() -> isSwitchingOrientation = false, 300);
    }

    /**
     * 进入全屏
     */
    private void enterFullscreen() {
        // cleanupTimer runs before the guard, so reporting and the state poll stop even when this
        // call returns early. The delayed block further down restarts only progress reporting.
        cleanupTimer();

        if (isFinishing() || isDestroyed() || isFullscreen) return;

        Log.d("CourseMessageInfoActivity", "=== 进入全屏 ===");

        // **关键：在切换前记录当前进度**
        int savedPosition = 0;
        if (vvVideo != null) {
            // The position is captured first so it can be applied again both before the layout
            // change and 500 ms after it.
            savedPosition = vvVideo.getCurrentPosition();
            Log.d("CourseMessageInfoActivity", "退出全屏前保存进度: " + savedPosition + "ms");
        }

        // 更新状态
        isFullscreen = true;

        // 1. 隐藏系统UI
        hideSystemUI();

        // 2. 切换屏幕方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // **关键：在切换前先 seekTo 一次**
        if (vvVideo != null && savedPosition > 0) {
            vvVideo.seekTo(savedPosition);
            Log.d("CourseMessageInfoActivity", "退出全屏前先 seekTo: " + savedPosition + "ms");
        }

        // 3. 调整视频布局
        adjustVideoLayoutForFullscreen();

        // 4. 隐藏非视频元素
        hideNonVideoElements();

        // 5. 更新全屏按钮
        updateFullscreenButton(true);

        // 6. 设置视频填充模式
        setVideoScalingMode();

        // **关键：延迟后再次 seekTo**
        int finalSavedPosition = savedPosition;
        mainHandler.postDelayed(() -> {
            if (vvVideo != null && finalSavedPosition > 0) {
                int duration = vvVideo.getDuration();
                if (duration > 0) {
                    // The second seek is clamped to at least one second before the end. A saved
                    // 95,000 ms on a 100,000 ms video stays 95,000, while 100,000 becomes 99,000,
                    // so the restore cannot land on completion.
                    int target = Math.min(finalSavedPosition, duration - 1000);
                    target = Math.max(0, target);
                    vvVideo.seekTo(target);
                    Log.d("CourseMessageInfoActivity", "全屏后恢复进度到: " + target + "ms");
                }
            }

            // 恢复进度监控
            startProgressMonitoring();

            // 确保 maxPlayedPosition 同步
            if (vvVideo != null && vvVideo.isPlaying()) {
                // Raises the seek cap to the saved position if the video is playing, so the
                // fullscreen switch never pulls the user back behind where they were.
                if (finalSavedPosition > maxPlayedPosition) {
                    maxPlayedPosition = finalSavedPosition;
                }
            }
        }, 500);

        // 7. 如果 WebSocket 未连接，全屏保持禁用
        if (!isCourseSocketAvailable) {
            // Entering fullscreen while the socket is down keeps the controls locked.
            Log.d("CourseMessageInfoActivity", "进入全屏：WebSocket 未连接，控制层锁死");
            disableVideoControlLocked();
        }
    }

    /**
     * 隐藏系统UI
     */
    private void hideSystemUI() {
        // 使用稳定的沉浸模式
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode hides both system bars; a swipe shows them briefly without leaving
        // fullscreen.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // 隐藏 ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * 调整视频布局以填充全屏
     */
    private void adjustVideoLayoutForFullscreen() {
        if (videoContainer == null || vvVideo == null) return;

        runOnUiThread(() -> {
            try {
                // 获取屏幕尺寸
                DisplayMetrics metrics = new DisplayMetrics();
                // Screen size comes from WindowMetrics on Android 11 and later, and from the
                // display's real metrics before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
                    metrics.widthPixels = bounds.width();
                    metrics.heightPixels = bounds.height();
                } else {
                    getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                }

                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;

                Log.d("CourseMessageInfoActivity", "全屏尺寸: " + screenWidth + "x" + screenHeight);

                // 1. 重新设置 videoContainer 的布局参数
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                // Each params type must match the view's parent: videoContainer gets LinearLayout
                // params, vvVideo gets RelativeLayout params, and vvVideo's RelativeLayout parent
                // gets FrameLayout params.
                containerParams.gravity = Gravity.FILL;

                // 应用参数
                videoContainer.setLayoutParams(containerParams);
                videoContainer.setBackgroundColor(Color.BLACK);
                videoContainer.setPadding(0, 0, 0, 0);
                videoContainer.setFitsSystemWindows(false);

                // 2. 设置 VideoView 为全屏
                RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                vvVideo.setLayoutParams(videoParams);
                vvVideo.setPadding(0, 0, 0, 0);

                // 3. 获取 VideoView 的父容器并重置
                ViewParent parent = vvVideo.getParent();
                if (parent instanceof RelativeLayout) {
                    RelativeLayout videoParentContainer = (RelativeLayout) parent;

                    FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    parentParams.gravity = Gravity.FILL;

                    videoParentContainer.setLayoutParams(parentParams);
                    videoParentContainer.setPadding(0, 0, 0, 0);
                    videoParentContainer.setBackgroundColor(Color.BLACK);
                    videoParentContainer.setClipChildren(false);
                    videoParentContainer.setClipToPadding(false);
                }

                // 4. 设置 VideoView 的最小尺寸
                vvVideo.setMinimumWidth(screenWidth);
                // The explicit layout call sizes the VideoView to the full screen at once, before
                // the requested layout pass runs.
                vvVideo.setMinimumHeight(screenHeight);

                // 5. 强制布局更新
                vvVideo.layout(0, 0, screenWidth, screenHeight);

                // 6. 强制刷新
                videoContainer.requestLayout();
                videoContainer.invalidate();
                vvVideo.requestLayout();
                vvVideo.invalidate();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).requestLayout();
                    ((ViewGroup) parent).invalidate();
                }

                // 7. 延迟再次设置填充模式
                mainHandler.postDelayed(() -> {
                    // The scaling mode is applied again 100 ms later, once the new size has been
                    // laid out.
                    setVideoScalingMode();
                    vvVideo.requestLayout();
                    vvVideo.invalidate();
                }, 100);

                Log.d("CourseMessageInfoActivity", "全屏布局已强制填满所有层级");
            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "调整全屏布局失败", e);
            }
        });
    }

    /**
     * 隐藏非视频UI元素
     */
    private void hideNonVideoElements() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (llAll != null) {
                    llAll.setVisibility(View.GONE);
                }
                if (llMessage != null) {
                    llMessage.setVisibility(View.GONE);
                }
                // llPlayBack 不隐藏，保持原样
                Log.d("CourseMessageInfoActivity", "非视频UI元素已隐藏");
            }
        });
    }

    /**
     * 更新全屏按钮状态
     */
    private void updateFullscreenButton(boolean isFullscreen) {
        if (ivFullscreen == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isFullscreen) {
                        ivFullscreen.setImageResource(R.mipmap.video_big_small);
                    } else {
                        ivFullscreen.setImageResource(R.mipmap.video_big_small);
                    }
                } catch (Exception e) {
                    Log.e("CourseMessageInfoActivity", "更新全屏按钮图标失败", e);
                }
            }
        });
    }

    /**
     * 设置视频缩放模式
     */
    private void setVideoScalingMode() {
        // Returns quietly if the player cannot be reached, leaving the mode set at prepare time in
        // place.
        if (vvVideo == null) return;

        try {
            // 使用反射方式设置缩放模式
            setVideoScalingModeReflection();
        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "设置视频缩放模式失败", e);
        }
    }

    /**
     * 使用反射设置缩放模式
     */
    private void setVideoScalingModeReflection() {
        try {
            // VideoView keeps its MediaPlayer in a private field, so the mode is set through
            // reflection. Any lookup failure is logged and leaves the current mode unchanged.
            Field mMediaPlayerField = vvVideo.getClass().getDeclaredField("mMediaPlayer");
            mMediaPlayerField.setAccessible(true);
            MediaPlayer mp = (MediaPlayer) mMediaPlayerField.get(vvVideo);
            if (mp != null) {
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                Log.d("CourseMessageInfoActivity", "视频缩放模式设置为: SCALE_TO_FIT_WITH_CROPPING");
            }
        } catch (Exception e) {
            Log.w("CourseMessageInfoActivity", "反射设置缩放模式失败，使用备用方案", e);
        }
    }

    /**
     * 显示非视频UI元素
     */
    private void showNonVideoElements() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (findViewById(R.id.iv_back) != null) {
                    findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
                }
                if (llAll != null) {
                    llAll.setVisibility(View.VISIBLE);
                }
                if (llMessage != null) {
                    llMessage.setVisibility(View.VISIBLE);
                }
                // llPlayBack 保持原样
                Log.d("CourseMessageInfoActivity", "非视频UI元素已显示");
            }
        });
    }

    /**
     * 退出全屏
     */
    private void exitFullscreen() {
        // Mirrors enterFullscreen: reporting stops first, the position is saved, and the same
        // two-step seek restores it after the portrait layout. onPause also calls this, and the
        // guard returns at once when the screen is not in fullscreen.
        cleanupTimer();

        if (!isFullscreen || isFinishing() || isDestroyed()) return;

        Log.d("CourseMessageInfoActivity", "=== 退出全屏 ===");

        // **关键：在切换前记录当前进度**
        int savedPosition = 0;
        if (vvVideo != null) {
            savedPosition = vvVideo.getCurrentPosition();
            Log.d("CourseMessageInfoActivity", "退出全屏前保存进度: " + savedPosition + "ms");
        }

        // 更新状态
        isFullscreen = false;

        // 1. 显示系统UI
        showSystemUI();

        // 2. 切换回竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // **关键：在切换前先 seekTo 一次**
        if (vvVideo != null && savedPosition > 0) {
            vvVideo.seekTo(savedPosition);
            Log.d("CourseMessageInfoActivity", "退出全屏前先 seekTo: " + savedPosition + "ms");
        }

        // 3. 恢复视频布局
        restoreVideoLayout();

        // 4. 显示非视频元素
        showNonVideoElements();

        // 5. 更新全屏按钮
        updateFullscreenButton(false);

        // 6. 恢复媒体控制器
        restoreMediaControllerAfterFullscreen();

        // **关键：延迟后再次 seekTo**
        int finalSavedPosition = savedPosition;
        mainHandler.postDelayed(() -> {
            if (vvVideo != null && finalSavedPosition > 0) {
                int duration = vvVideo.getDuration();
                if (duration > 0) {
                    // Same clamp as on entry: the restored position stays at least 1,000 ms before
                    // the end.
                    int target = Math.min(finalSavedPosition, duration - 1000);
                    target = Math.max(0, target);
                    vvVideo.seekTo(target);
                    Log.d("CourseMessageInfoActivity", "竖屏后恢复进度到: " + target + "ms");
                }
            }

            // 恢复进度监控
            startProgressMonitoring();

            // 确保 maxPlayedPosition 同步
            if (vvVideo != null && vvVideo.isPlaying()) {
                if (finalSavedPosition > maxPlayedPosition) {
                    maxPlayedPosition = finalSavedPosition;
                }
            }
        }, 500);
    }

    /**
     * 恢复媒体控制器
     */
    private void restoreMediaControllerAfterFullscreen() {
        // WebSocket 未连接，保持禁用状态
        if (!isCourseSocketAvailable) {
            Log.d("CourseMessageInfoActivity", "退出全屏：WebSocket 未连接，控制层保持禁用");
            disableVideoControlLocked();
            return;
        }

        // WebSocket 已连接，恢复媒体控制器（playStatus=1时）
        if (playStatus == 1) {
            // Only replay (playStatus 1) gets the controller back and shown; every other state
            // drops it.
            setupMediaController();

            if (mediaController != null) {
                mediaController.show(0);
            }
        } else {
            // 其他状态移除控制器
            if (vvVideo != null) {
                vvVideo.setMediaController(null);
            }
            if (mediaController != null) {
                mediaController.hide();
                mediaController = null;
            }
        }
    }

    // ==================== 沉浸式布局 ====================

    private void showSystemUI() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        Log.d("CourseMessageInfoActivity", "=== 显示系统UI（修复版）===");

        // These flags keep content laid out behind the bars but no longer hide them.
        // ensureSystemBarsVisible then sets the same flags again, along with transparent bar
        // colors.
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
                Log.e("CourseMessageInfoActivity", "显示系统UI异常", e);
                // 降级方案
                showSystemUIFallback();
            }
        });
    }

    /**
     * Bar colors are made transparent so the layout behind them shows through once the bars
     * reappear.
     */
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

    /**
     * Clears FLAG_FULLSCREEN from the window attributes and sets adjustResize, so in portrait the
     * soft keyboard resizes the layout.
     */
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

    /**
     * Used only when showSystemUI throws. It clears the fullscreen flag and resets the visibility
     * flags to visible.
     */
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

    /**
     * Returns the video frame to full width and a fixed height of 200 dp. The VideoView inside
     * keeps the params it was given in fullscreen.
     */
    private void restoreVideoLayout() {
        if (videoContainer == null || vvVideo == null) return;

        runOnUiThread(() -> {
            ViewGroup.LayoutParams containerLp = videoContainer.getLayoutParams();
            if (containerLp != null) {
                containerLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                containerLp.height = dpToPx(200);
                videoContainer.setLayoutParams(containerLp);
                videoContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }

            videoContainer.requestLayout();

            Log.d("CourseMessageInfoActivity", "视频布局已恢复为竖屏模式");
        });
    }

    /**
     * Rounds dp times density, so 200 dp at density 2.75 gives 550 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Only logs. The layout for each orientation is applied by enterFullscreen and exitFullscreen
     * instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d("CourseMessageInfoActivity", "onConfigurationChanged: orientation=" + newConfig.orientation
                + ", isFullscreen=" + isFullscreen);

    }

    // ==================== 弹窗方法 ====================
    private void showCommentDialog() {
        dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.comment_dialog_layout, null);
        EditText commentText = (EditText)view.findViewById(R.id.dialog_comment_et);
        Button bt_comment = (Button)view.findViewById(R.id.dialog_comment_bt);
        dialog.setContentView(view);
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View)view.getParent());
        view.measure(0, 0);
        bottomSheetBehavior.setPeekHeight(view.getMeasuredHeight());
        bt_comment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!TextUtils.isEmpty(commentText.getText().toString().trim())) {
                    dialog.dismiss();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(CourseMessageInfoActivity.this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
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

    private void showReplyDialog(int groupPosition) {
        dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.comment_dialog_layout, null);
        EditText commentText = (EditText)view.findViewById(R.id.dialog_comment_et);
        Button bt_comment = (Button)view.findViewById(R.id.dialog_comment_bt);
        commentText.setHint("回复 " + ((CommentBean.Data.List)this.commentBean.getData().getList().get(groupPosition)).getUser_name() + " 的评论:");
        dialog.setContentView(view);
        bt_comment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!TextUtils.isEmpty(commentText.getText().toString().trim())) {
                    dialog.dismiss();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(CourseMessageInfoActivity.this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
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
        commentText.setHint("回复 " + ((CommentBean.Data.List.ReplyList)((CommentBean.Data.List)this.commentBean.getData().getList().get(groupPosition)).getReplyList().get(childPosition)).getUser_name() + " 的评论:");
        dialog.setContentView(view);
        bt_comment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!TextUtils.isEmpty(commentText.getText().toString().trim())) {
                    dialog.dismiss();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(CourseMessageInfoActivity.this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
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
        // Runs on every return to the foreground. It resets the pause flags, makes sure the socket
        // service is running and bound, rereads the course ids and playStatus from the intent,
        // requests fresh details, and schedules progress monitoring and countdown recovery. Later
        // steps read the ids and playStatus set here, so the order matters.
        super.onResume();
        this.isAgainTime = false;
        this.isActivityPaused = false;
        this.isFirstReportDone = false;

        // The watch start time is reset only if the video kept playing through the pause. That
        // happens only for live status, which onPause does not pause.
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
            // A running but disconnected service is told to reconnect. A connected one gets
            // monitoring and countdown recovery scheduled straight away.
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

        // The ids and playStatus are read from the intent again on every resume, so a status
        // resolved from an earlier detail response is replaced by the extra. userId comes from the
        // "userId" extra here; handleIntentData replaces it with the stored "ID" for playStatus 0.
        userId = getIntent().getIntExtra("userId",0); // 用户ID
        columnCoursePlanId = getIntent().getIntExtra("courseId",0);  // 课程ID
        columnId = getIntent().getIntExtra("columnId",0);
        columnPlaId = getIntent().getIntExtra("columnPlaId",0);
        courseId = getIntent().getIntExtra("column_course_plan_id",0);
        type = getIntent().getIntExtra("type",0);
        // playStatus values used across the screen: 0 unresolved, 1 replay with a seek bar, 2
        // waiting for the start time, 3 live, and 4 shows the invalid-video layout.
        playStatus = getIntent().getIntExtra("playStatus", 0);  // 直播状态
        // The report period prefers "reportIntervalSec" and falls back to "watchRecordTime".
        // Stored values of 0 and 15 give 15 seconds. If both are 0 the period stays 0, and the
        // report loop raises that to one second.
        SharedPreferences prefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        watchRecordTime = prefs.getInt("reportIntervalSec", 0);
        if (watchRecordTime <= 0) {
            watchRecordTime = prefs.getInt("watchRecordTime", 0);
        }
        
        // ✅ 本会话的上报周期
        reportIntervalSec = watchRecordTime;
        Log.d("CourseMessageInfoActivity", "本会话上报周期: " + reportIntervalSec + "s");
        Log.e("CourseMessageInfoActivity", "onResume: courseId" + courseId + "columnId"+columnId+"columnPlaId"+columnPlaId+"columnCoursePlanId"+columnCoursePlanId+ "playStatus" + playStatus);

        if(playStatus != 4){
            llNoInvalidVideo.setVisibility(View.VISIBLE);
            llInvalidVideo.setVisibility(View.GONE);
        }else{
            llNoInvalidVideo.setVisibility(View.GONE);
            llInvalidVideo.setVisibility(View.VISIBLE);
        }

        // Unresolved status goes through handleIntentData, and both answer buttons stay disabled
        // until a countdown finish enables them. Resolved status requests details directly,
        // notifies the service after 300 ms and checks for a claimable red envelope.
        if(playStatus == 0){
            handleIntentData();
            tvAnswer.setEnabled(false);
            tvAnswerNoRed.setEnabled(false);
        } else{

            // Details are requested with courseId, which was taken from the
            // "column_course_plan_id" extra.
            getCourseDetail(userId, courseId);

            mainHandler.postDelayed(() -> {
                if (sClientService != null) {
                    sClientService.notifyParamsReady();
                }
            }, 300);
            // Passes courseId as the plan id, matching how getCourseDetail is called on this path.
            getRedEnvelope(userId,courseId);
        }

        // 初始化
        loadCountDownState();

        // ==================== 根据 playStatus 决定播放逻辑 ====================
        if (playStatus == 2) {
            // playStatus==2: 等待播放状态，不播放视频，显示倒计时
            if (isCountdownFinished) {
                // Waiting status only shows or hides the start countdown here. Nothing is played
                // and no reporting is scheduled.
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
                    // The first entry into replay ignores both the live start time and any saved
                    // position, and starts from 0.
                    playTime = 0;
                    maxPlayedPosition = 0;
                    currentPosition = 0;
                    isLivePlayback = false;
                } else {
                    // 非首次进入：从直播开始到现在的时间点开始播放
                    Log.d("CourseMessageInfoActivity", "onResume: 直播回放状态(playStatus=3)，从当前时间段开始播放");

                    long currentTime = System.currentTimeMillis();
                    long liveStartTime = getLiveStartTime();

                    if (liveStartTime > 0) {
                        // ✅ 计算从直播开始到现在经过的秒数
                        int livePlaybackSeconds = (int)((currentTime - liveStartTime) / 1000);
                        // Example: a live course that began 90 s ago gives playTime 90,000 ms and
                        // marks live playback, so prepare seeks there instead of starting at 0.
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
                // For recorded replay the flag is cleared here, so later reads of it in this
                // session see false.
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
                // Service parameters count as ready only when both a stored user id above 0 and a
                // device id exist. Otherwise the service is left alone and a warning is logged.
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
                // Registered only for non-waiting states. onPause unregisters, so events are
                // received only while the screen is in front.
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

                // This 500 ms task and the one in delayedRestoreVideoProgress both run.
                // startProgressMonitoring ignores the second start, and the countdown ends up
                // recreated by whichever task runs last.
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
            // Runs only when the video is still playing after the pause, which happens for live
            // status, the one status onPause does not pause.
            startWatchTiming();

            // ✅ 确保播放监控设置正确（App切回前台后重新绑定）
            setupPlaybackStateMonitoring();

            // 观看计时未激活时，从当前时刻开始计时
            if (!isWatchTimingActive) {
                // Starts watch timing from now when it was stopped, without carrying over any
                // earlier amount.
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
        // Starts the service when it is not listed as running, then binds it when no binder is
        // held. Binding would also create the service, but the explicit start keeps it alive after
        // the screen unbinds.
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
        try {
            // Since Android 8.0 getRunningServices lists only the caller's own services. That is
            // enough here, because the loop looks for this app's SocketClientService.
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
        // binder is set only once onServiceConnected has run, so a bind that is still in progress
        // counts as unbound.
        return binder != null;
    }

    // ✅ 延迟恢复进度监控与倒计时
    private void delayedRestoreVideoProgress() {
        // Schedules the same recovery as the end of onResume after 500 ms: progress reporting,
        // then either the saved countdown or a freshly computed one.
        mainHandler.postDelayed(() -> {
            startProgressMonitoring();
            if (isCountDownRestored && remainingCountDownMillis > 0) {
                resumeCountDownTimerWithVideo();
            } else {
                getRemainingTime();
            }
        }, 500);
    }

    /**
     * Checks the local flag first, then the server's complete_playback_at. With no detail response
     * yet it answers false.
     */
    private boolean checkIfPlaybackCompleted() {
        // 首先检查服务器数据
        if (isPlaybackCompleted) {
            Log.d("CourseMessageInfoActivity", "播放完成状态（服务器下发）: true");
            return true;
        }

        if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
            boolean completed = courseMessageInfoBean.getData().getComplete_playback_at() > 0;
            Log.d("CourseMessageInfoActivity", "播放完成状态（服务器下发）: " + completed);
            return completed;
        }

        // 默认未完成
        Log.d("CourseMessageInfoActivity", "播放完成状态: 服务器数据未就绪，默认未完成");
        return false;
    }

    private void resetPlaybackForNewStart() {
        Log.d("CourseMessageInfoActivity", "=== 重置播放状态以便重新开始 ===");

        // 仅重置内存状态，不读写本地
        playTime = 0;
        currentPosition = 0;

        clearPlaybackCompletionStatus();

        if (vvVideo != null) {
            vvVideo.seekTo(0);
        }

        // 重置进度上报状态（通过EventBus）
        EventBus.getDefault().post(new EventBusMessageEvent(0, 0));

        Log.d("CourseMessageInfoActivity", "播放状态已重置为从头开始");
    }

    /**
     * Memory only; nothing about completion is written to preferences.
     */
    private void clearPlaybackCompletionStatus() {
        // 仅清除内存中的状态，不写入本地
        isPlaybackCompleted = false;
        Log.d("CourseMessageInfoActivity", "播放完成状态已清除（仅内存，本地不存储）");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set first so that no progress report is sent from the background.
        isActivityPaused = true;

        // 上报暂停时的进度
        if (!isPlaybackCompleted && watchInitSucceeded && courseWebSocket != null && vvVideo != null) {
            // The pause report goes out before cleanupTimer, only after a successful watch init
            // and only for unfinished playback. The position is sent in whole seconds, so 65,900
            // ms reports 65.
            int seconds = vvVideo.getCurrentPosition() / 1000;
            courseWebSocket.reportProgress("pause", seconds);
        }
        // 1) 停止所有后台线程
        cleanupTimer();

        // 2) 内存保存当前进度（不写本地）
        if (vvVideo != null) {
            // The position is kept in memory only. On resume the start position comes from server
            // progress or playTime, not from this value.
            currentPosition = vvVideo.getCurrentPosition();
            Log.d("CourseMessageInfoActivity", "onPause: 内存保存当前位置=" + currentPosition + "ms（不写本地）");
        }

        isAgainTime = true;
        if (mediaController != null && mediaController.isShowing()) {
            mediaController.hide();
        }

        // 保存倒计时状态 + 暂停倒计时
        saveCountDownState();
        pauseCountDownTimer();

        // Live status keeps playing while the screen is away; every other status is paused.
        if (playStatus != 3) {
            if (vvVideo != null && vvVideo.isPlaying()) {
                vvVideo.pause();
            }
        }
        // 4) 安全清理所有Timer
        cleanupUITimers();

        // 5) 取消定时器
        if (playCountDownTimer != null) playCountDownTimer.cancel();
        if (countDownTimer != null) countDownTimer.cancel();
        if (countDownTimerTask != null) {
            countDownTimerTask.cancel();
            countDownTimerTask = null;
        }
        if (countDownTimersTask != null) {
            countDownTimersTask.cancel();
            countDownTimersTask = null;
        }
        if (delDialog != null) {
            delDialog.cancel();
            delDialog = null;
        }

        // Pairs with the registration in onResume.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // 6) 恢复竖屏
        exitFullscreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The course socket is closed first, before the flags and handlers below are cleared.
        if (courseWebSocket != null) {
            courseWebSocket.disconnect();
        }

        // 设置销毁标志，阻止新的异步操作
        isActivityDestroyed = true;
        // Once the destroyed flag is set, videoplayer, retries and polls stop scheduling more
        // work.
        isVideoLoading = false;
        currentVideoPath = null;

        // 清除所有Handler消息
        mainHandler.removeCallbacksAndMessages(null);
        // Removing every callback from all three handlers drops pending seeks, starts, retries and
        // timeouts in one step.
        reportHandler.removeCallbacksAndMessages(null);
        loadTimeoutHandler.removeCallbacksAndMessages(null);

        // 停止所有后台任务
        isStateMonitorRunning = false;
        cleanupTimer();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (vvVideo != null && vvVideo.getDuration() > 0) {
            int currentSeconds = vvVideo.getCurrentPosition() / 1000;
            if (currentSeconds > 0) {
                Log.d("CourseMessageInfoActivity", "onDestroy 发送最终进度: " + currentSeconds + "秒");
            }
        }

        if (mediaController != null) {
            mediaController.hide();
            mediaController = null;
        }

        // 停止视频播放
        VideoView videoToStop = vvVideo;
        // The player is stopped through a local copy and the field is nulled, so callbacks that
        // null-check vvVideo become no-ops.
        if (videoToStop != null) {
            videoToStop.stopPlayback();
            vvVideo = null;
        }

        if (playCountDownTimer != null) {
            playCountDownTimer.cancel();
            playCountDownTimer = null;
        }
        // The remaining countdown is saved before its timer is cancelled, so a new screen for the
        // same course can pick it up in loadCountDownState.
        saveCountDownState();
        cancelExistingCountDownTimer();

        // 释放所有定时器
        if (countDownTimerTask != null) {
            countDownTimerTask.cancel();
            countDownTimerTask = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (countDownTimersTask != null) {
            countDownTimersTask.cancel();
            countDownTimersTask = null;
        }

        cleanupTimer();

        // 清理图片资源
        if (flInvalidVideo.getBackground() instanceof BitmapDrawable) {
            BitmapDrawable drawable = (BitmapDrawable) flInvalidVideo.getBackground();
            if (drawable.getBitmap() != null) {
                drawable.getBitmap().recycle();
            }
        }

        // Unbinds only if bindService was called. The started service keeps running.
        if (bindIntent != null) {
            try {
                unbindService(serviceConnection);
                Log.d("CourseMessageInfoActivity", "WebSocket 服务已解绑（保持后台运行）");
            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "解绑服务失败", e);
            }
        }
    }

    /**
     * Stops the Timer-based work and clears both monitoring flags under monitorLock, without
     * removing queued runnables. The report loop and the state poll each see their flag cleared
     * and stop at their next run.
     */
    private void cleanupUITimers() {
        synchronized (monitorLock) {
            if (videoTimerTask != null) {
                videoTimerTask.cancel();
                videoTimerTask = null;
            }
            if (videoTimer != null) {
                videoTimer.cancel();
                videoTimer = null;
            }
            isProgressMonitoringStarted = false;
            isStateMonitorRunning = false;
        }
    }

    private void unbindWebSocketService() {
        Log.d("CourseMessageInfoActivity", "开始解绑WebSocket服务");
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                Log.d("CourseMessageInfoActivity", "WebSocket服务已解绑");
            }
        } catch (IllegalArgumentException e) {
            Log.w("CourseMessageInfoActivity", "解绑服务时发生异常（可能已解绑）: " + e.getMessage());
        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "解绑服务异常: " + e.getMessage());
        } finally {
            binder = null;
            sClientService = null;
        }
    }

    private void stopWebSocketServiceCompletely() {
        Log.d("CourseMessageInfoActivity", "开始完全停止WebSocket服务");

        try {
            // 1. 解绑服务
            unbindWebSocketService();

            // 2. 停止服务
            if (intent != null) {
                boolean stopped = stopService(intent);
                Log.d("CourseMessageInfoActivity", "调用 stopService, 返回值: " + stopped);
            }

        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "停止WebSocket服务异常: " + e.getMessage());
        } finally {
            // 3. 清空引用
            intent = null;
            bindIntent = null;
            Log.d("CourseMessageInfoActivity", "WebSocket服务相关引用已清空");
        }
    }

    /**
     * Seeks the prepared player to the position the current state calls for: elapsed live time for
     * status 3, server progress_times otherwise, and playTime as a fallback. Nothing happens until
     * the player knows its duration.
     */
    private void restoreVideoProgress() {
        // 回放状态（playStatus == 2）不在此恢复进度
        if (vvVideo == null || playStatus == 2) return;

        int seekPosition = 0;

        if (playStatus == 3) {
            // 直播：按开播后的运行时长计算
            long liveStart = getLiveStartTime();
            // Example: a live course that started 300 s ago with 1,800 s of content seeks to
            // 300,000 ms. Once 1,800 s have passed, no live seek is made.
            if (liveStart > 0) {
                long replaySeconds = 0;
                if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                    replaySeconds = courseMessageInfoBean.getData().getResource_total_times();
                }
                long current = System.currentTimeMillis();
                long diff = current - liveStart;
                long runtimeSeconds = diff / 1000;

                boolean valid = runtimeSeconds > 0 &&
                        (replaySeconds <= 0 || runtimeSeconds < replaySeconds);
                if (valid) {
                    seekPosition = (int)(runtimeSeconds * 1000);
                    Log.d("CourseMessageInfoActivity", "直播回放进度（运行时计算，不存本地）: " + runtimeSeconds + "s");
                }
            }

        } else {
            // 其他状态：一律服务器
            int progress = 0;
            if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                progress = courseMessageInfoBean.getData().getProgress_times();
            }
            Log.d("CourseMessageInfoActivity", "进度恢复决策（仅服务器） - progress_times=" + progress + "s");
            // progress_times is in seconds, so 125 becomes 125,000 ms.
            if (progress > 0) seekPosition = progress * 1000;
        }

        // 兜底
        if (seekPosition == 0 && playTime > 0) {
            // When neither live time nor server progress gives a position, the playTime chosen
            // earlier is used.
            Log.d("CourseMessageInfoActivity", "使用playTime进度: " + playTime + "ms");
            seekPosition = playTime;
        }

        // 跳转
        if (seekPosition > 0 && vvVideo.getDuration() > 0) {
            int safe = Math.min(seekPosition, vvVideo.getDuration() - 2000);
            safe = Math.max(0, safe);
            vvVideo.seekTo(safe);
            Log.d("CourseMessageInfoActivity", "最终恢复位置（服务器进度）: " + safe + "ms");
        }
    }

    private void safeSeekTo(int targetPosition) {
        if (vvVideo == null) return;

        try {
            int duration = vvVideo.getDuration();
            if (duration > 0) {
                int safePosition = Math.min(targetPosition, duration - 2000);
                safePosition = Math.max(0, safePosition);

                Log.d("CourseMessageInfoActivity", "安全跳转: " + safePosition + "ms (原位置: " + targetPosition + "ms)");
                vvVideo.seekTo(safePosition);

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (vvVideo != null && !vvVideo.isPlaying() && !isFinishing()) {
                            vvVideo.start();
                            Log.d("CourseMessageInfoActivity", "恢复播放完成");
                        }
                    }
                }, 300);
            } else {
                Log.w("CourseMessageInfoActivity", "视频时长未知，无法安全跳转");
            }
        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "跳转失败", e);
            if (vvVideo != null && !vvVideo.isPlaying()) {
                vvVideo.start();
            }
        }
    }

    private void resumeTimers() {
        if (playStatus == 2) {
            // 回放模式
            if (!isAgainTime){
                Log.e("CourseMessageInfoActivity", "resumeTimers11111: " );
                getStopTime();
            }

        } else if (playStatus == 3) {
            // 直播模式：无需处理
        } else if (playStatus == 1) {
            // 预约模式：隐藏回放布局
            if (llPlayBack != null) {
                llPlayBack.setVisibility(View.GONE);
            }
        }
    }

    // 同地址防重复时间窗口（毫秒）：在此窗口内相同 URL 的重复调用将被忽略
    private static final long VIDEO_LOAD_DEBOUNCE_MS = 1500;

    interface VideoPlaybackListener {
        void onPrepared(MediaPlayer mp);
        void onError(int what, int extra);
        void onInfo(int what, int extra);
    }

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

        // A one-element array lets the anonymous listener count retries. Retries share it, and a
        // successful prepare sets it back to 0.
        final int[] retryCount = videoRetryCount;
        final int maxRetryCount = 3;

        Uri videoUri = Uri.parse(videoPath);
        vvVideo.setVideoURI(videoUri);

        setupEnhancedVideoListeners(new VideoPlaybackListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 视频准备成功，取消超时监控
                cancelLoadTimeoutMonitor();
                retryCount[0] = 0;

                if (vvVideo != null && !isFinishing() && !isDestroyed()) {
                    showLoadingState(false);
                    // A start held for the socket is resumed by handleCourseSocketStateChange.
                    if (!isCourseSocketAvailable) {
                        wasVideoPlayingBeforeDrop = true;
                    }

                    // 设置视频缩放模式为全屏填充，优先填满横屏布局
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

                    // 根据视频尺寸调整容器
                    int videoWidth = mp.getVideoWidth();
                    int videoHeight = mp.getVideoHeight();
                    if (videoWidth > 0 && videoHeight > 0) {
                        adjustVideoContainer(videoWidth, videoHeight);
                    }

                    // 根据播放状态设置控制器
                    if (playStatus == 1) {
                        setupMediaController();
                        // ====== WebSocket 不可用时，禁用前后拖动控制条以防跳过视频 ======
                        if (!isCourseSocketAvailable) {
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
                long start_datetime = courseMessageInfoBean.getData().getStart_datetime().intValue();
                if (start_datetime > 0) {
                    return start_datetime * 1000L;
                }
            }

            // 从SharedPreferences获取缓存的时间戳
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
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
            editor.apply();
            Log.d("CourseMessageInfoActivity", "保存直播开始时间: " + startTime + " 键: " + key);
        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "保存直播开始时间失败", e);
        }
    }
    // 启动加载超时监控
    private void startLoadTimeoutMonitor() {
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
        if (isFinishing() || isDestroyed()) return;

        new AlertDialog.Builder(this)
                .setTitle("播放失败")
                .setMessage(message + "\n是否重试？")
                .setPositiveButton("重试", (dialog, which) -> {
                    // 重新播放视频
                    if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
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

    private void setupEnhancedVideoListeners(VideoPlaybackListener listener) {
        if (vvVideo == null) return;

        // 准备监听器（增强版）
        vvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                watchStartTime = System.currentTimeMillis();
                isVideoLoading = false;

                int totalDurationMs = mp.getDuration();
                int totalDurationSec = totalDurationMs / 1000;
                Log.d("CourseMessageInfoActivity", "视频准备完成，总时长=" + totalDurationSec + "s");

                // 获取播放凭证
                if (!watchInitSucceeded && !isWatchInitRequesting && totalDurationSec > 0) {
                    isWatchInitRequesting = true;
                    new Thread(() -> {
                        Log.e("CourseMessageInfoActivity", "getWatchInit 同步请求开始: " + System.currentTimeMillis());
                        int code = getWatchInitSync(userId, courseId, totalDurationSec);
                        Log.e("CourseMessageInfoActivity", "getWatchInit 同步请求结束: " + System.currentTimeMillis() + ", code=" + code);

                        runOnUiThread(() -> {
                            isWatchInitRequesting = false;
                            if (code == 200) {
                                watchInitSucceeded = true;
                                Log.d("CourseMessageInfoActivity", "getWatchInit 成功");

                                if (reportIntervalSec > 0) {
                                    int minIntervalSec = reportIntervalSec;
                                }

                                if (courseWebSocket != null && courseWebSocket.isConnected()) {
                                    courseWebSocket.sendFirstReport(columnCoursePlanId, courseId, playType, 1);
                                    Log.d("CourseMessageInfoActivity", "首次上报已发送");
                                } else {
                                    pendingFirstReportAfterConnect = true;
                                }

                                // Playback starts only after the first report has been sent or
                                // marked as pending. The listener applies the socket gating.
                                if (listener != null) {
                                    listener.onPrepared(mp);
                                } else {
                                    executePlayAfterWatchInit(totalDurationMs, totalDurationSec);
                                }

                            } else {
                                Log.w("CourseMessageInfoActivity", "⚠️ getWatchInit 失败，code=" + code);
                                watchInitSucceeded = false;
                                if (vvVideo == null) return;
                                vvVideo.seekTo(0);
                                vvVideo.pause();
                                Toast.makeText(CourseMessageInfoActivity.this, "初始化失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }).start();

                } else {
                    // 已经请求成功过 → 直接播放
                    if (watchInitSucceeded) {
                        Log.d("CourseMessageInfoActivity", "WatchInit 已成功过，直接播放");
                        if (listener != null) listener.onPrepared(mp);

                        executePlayAfterWatchInit(totalDurationMs, totalDurationSec);

                    } else if (isWatchInitRequesting) {
                        Log.d("CourseMessageInfoActivity", "WatchInit 正在请求中，等待结果");

                    } else {
                        // 兜底，totalDurationSec <= 0
                        Log.w("CourseMessageInfoActivity", "durationSec <= 0，跳过 getWatchInitSync，直接播放");
                        watchInitSucceeded = true;
                        if (listener != null) listener.onPrepared(mp);
                        executePlayAfterWatchInit(totalDurationMs, totalDurationSec);
                    }
                }

                // 计算允许拖动到的最大位置
                maxPlayedPosition = 0;
                isVideoCompleted = false;

                boolean alreadyCompleted = courseMessageInfoBean != null
                        && courseMessageInfoBean.getData() != null
                        && courseMessageInfoBean.getData().getComplete_playback_at() > 0;

                if (alreadyCompleted || isPlaybackCompleted) {
                    isVideoCompleted = true;
                    maxPlayedPosition = totalDurationMs > 0 ? totalDurationMs : 0;
                } else {
                    isVideoCompleted = false;
                    maxPlayedPosition = playTime > 0 ? playTime : 0;
                }

                // 启动剩余时长定时器
                if (playStatus != 2) {
                    mainHandler.post(() -> getRemainingTime());
                }

                // SeekComplete 监听
                mp.setOnSeekCompleteListener(mp1 -> {
                    if (playStatus != 1) return;
                    if (isVideoCompleted) return;
                    int currentVisualPos = vvVideo.getCurrentPosition();
                    if (currentVisualPos > maxPlayedPosition) {
                        vvVideo.seekTo(maxPlayedPosition);
                    }
                });

                mainHandler.postDelayed(() -> {
                    if (tvTitle != null && !isFinishing()) {
                        tvTitle.setSelected(false);
                        tvTitle.setSelected(true);
                        tvTitle.requestFocus();
                    }
                }, 500);
            }
        });

        // 错误监听
        vvVideo.setOnErrorListener((mp, what, extra) -> {
            Log.e("CourseMessageInfoActivity", "视频播放错误: what=" + what + ", extra=" + extra);
            isVideoLoading = false;

            // 在主线程更新界面
            runOnUiThread(() -> {
                // 隐藏加载状态
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }

                // 显示错误信息
                   Toast.makeText(this, "视频播放失败", Toast.LENGTH_SHORT).show();
            });

            return true; // 表示错误已处理
        });

        // Info监听（排查用）
        vvVideo.setOnInfoListener((mp, what, extra) -> {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    Log.d("CourseMessageInfoActivity", "视频第一帧渲染，开始播放");

                    break;
            }
            return false;
        });

        // 播放完成监听
        vvVideo.setOnCompletionListener(mp -> {
            Log.d("CourseMessageInfoActivity", "视频播放完成");
            videoEnd = true;
            isVideoCompleted = true;
            // 只在内存中记录完成状态，以服务器返回为准
            isPlaybackCompleted = true;
            Log.d("CourseMessageInfoActivity", "视频播放完成，本地不存储完成状态，以服务器为准");
        });
    }

    //处理视频错误
    private void handleVideoError(int what, int extra, String videoPath, int[] retryCount, int maxRetryCount) {
        runOnUiThread(() -> {
            // 根据错误码显示不同的错误信息
            String errorMessage;
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    errorMessage = "不支持的视频格式";
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    errorMessage = "视频格式不支持";
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    errorMessage = "网络错误，请检查网络连接";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    errorMessage = "视频文件损坏";
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    errorMessage = "服务端错误";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    errorMessage = "连接超时";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    errorMessage = "未知错误";
                    break;
                default:
                    errorMessage = "视频播放错误";
                    break;
            }

            Log.e("CourseMessageInfoActivity", errorMessage + " (code: " + what + ", extra: " + extra + ")");

            // 重试逻辑
            if (retryCount[0] < maxRetryCount) {
                retryCount[0]++;
                Log.d("CourseMessageInfoActivity", "尝试第 " + retryCount[0] + " 次重试");

                // 延迟重试
                mainHandler.postDelayed(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        showLoadingState(true);
                        videoplayer(videoPath);
                    }
                }, retryCount[0] * 2000); // 递增延迟
            }
        });
    }

    /**
     * 调整视频容器大小
     */
    private void adjustVideoContainer(int videoWidth, int videoHeight) {
        if (videoContainer == null || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }

        runOnUiThread(() -> {
            try {
                // 获取屏幕尺寸
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;

                // 计算视频的宽高比
                float videoAspectRatio = (float) videoWidth / videoHeight;

                // 计算适合屏幕的高度
                int targetWidth = screenWidth;
                int targetHeight = (int) (targetWidth / videoAspectRatio);

                // 限制最大高度为屏幕高度的70%
                int maxHeight = (int) (screenHeight * 0.7);
                if (targetHeight > maxHeight) {
                    targetHeight = maxHeight;
                }

                // 限制最小高度为屏幕宽度的56.25%（16:9比例）
                int minHeight = (int) (screenWidth * 0.5625);
                if (targetHeight < minHeight) {
                    targetHeight = minHeight;
                }

                // 更新容器布局参数
                ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
                if (params == null) {
                    params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, targetHeight);
                } else {
                    params.height = targetHeight;
                }

                videoContainer.setLayoutParams(params);
                videoContainer.requestLayout();

                Log.d("CourseMessageInfoActivity", "视频容器调整完成: " + targetWidth + "x" + targetHeight +
                        " (原始视频: " + videoWidth + "x" + videoHeight + ")");

            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "调整视频容器失败", e);
            }
        });
    }

    /**
     * 重置视频播放器状态
     */
    private void resetVideoPlayerState() {
        if (vvVideo != null) {
            // 停止当前播放
            vvVideo.stopPlayback();

            // 清空视频源
            vvVideo.setVideoURI(null);

            // 重置所有监听器
            vvVideo.setOnPreparedListener(null);
            vvVideo.setOnErrorListener(null);
            vvVideo.setOnInfoListener(null);
            vvVideo.setOnCompletionListener(null);
            vvVideo.setMediaController(null);

            Log.d("CourseMessageInfoActivity", "视频播放器状态已重置");
        }
    }

    /**
     * 设置播放状态统一监听
     */
    private void setupPlaybackStateMonitoring() {
        if (isStateMonitorRunning && stateRunnable != null) {
            Log.d("CourseMessageInfoActivity", "状态监控已在运行，跳过重复启动");
            return;
        }

        if (stateRunnable != null) {
            mainHandler.removeCallbacks(stateRunnable);
        }

        stateRunnable = new Runnable() {
            @Override
            public void run() {
                // 检查自己是否是最新实例
                if (stateRunnable != this) {
                    Log.w("CourseMessageInfoActivity", "状态监控旧实例已失效，自动终止");
                    return;
                }

                if (vvVideo != null && !isFinishing()) {
                    boolean isPlaying = vvVideo.isPlaying();

                    if (!isPlaying && wasPlaying) {
                        Log.d("CourseMessageInfoActivity", "检测到播放→暂停状态变化");
                        pauseCountDownTimerWithVideo();
                        int pausePositionSec = vvVideo.getCurrentPosition() / 1000;
                        courseWebSocket.reportProgress("pause", pausePositionSec);
                        isPause = true;

                    } else if (isPlaying && !wasPlaying && isPause) {
                        Log.d("CourseMessageInfoActivity", "检测到暂停→播放状态变化");
                        resumeCountDownTimerWithVideo();
                        isPause = false;
                    } else if (isPlaying && wasPlaying && !isDownTimer && remainingCountDownMillis > 0) {
                        Log.d("CourseMessageInfoActivity", "持续播放中，确保倒计时运行");
                        getRemainingTime();
                    }

                    wasPlaying = isPlaying;
                }

                // 检查停止条件，继续下一轮
                if (!isFinishing() && !isDestroyed() && !isActivityDestroyed && isStateMonitorRunning) {
                    mainHandler.postDelayed(this, 500);
                } else {
                    isStateMonitorRunning = false;
                    Log.d("CourseMessageInfoActivity", "状态监控轮询已终止");
                }
            }
        };

        isStateMonitorRunning = true;
        mainHandler.post(stateRunnable);
    }

    /**
     * 显示/隐藏加载状态
     */
    private void showLoadingState(boolean isLoading) {
        // 使用 Runnable 包装确保在主线程执行
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pbLoading != null) {
                    pbLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
                }
                if (vvVideo != null) {
                    // 加载时让视频区域变暗
                    vvVideo.setAlpha(isLoading ? 0.3f : 1.0f);
                }
            }
        });
    }

    private void startProgressMonitoring() {
        if (!watchInitSucceeded) {
            Log.w("CourseMessageInfoActivity", "WatchInit 未成功，不启动进度监控");
            return;
        }
        synchronized (monitorLock) {
            if (isProgressMonitoringStarted) {
                Log.d("CourseMessageInfoActivity", "进度监控已启动，跳过重复启动");
                return;
            }
            isProgressMonitoringStarted = true;
        }

        reportRunnable = new Runnable() {
            @Override
            public void run() {
                if (reportRunnable != this) {
                    Log.w("CourseMessageInfoActivity", "进度上报旧实例已失效，自动终止");
                    return;
                }

                if (!isProgressMonitoringStarted) {
                    Log.d("CourseMessageInfoActivity", "进度监控已停止，终止本次轮询");
                    return;
                }

                // Activity在后台时不上报
                if (!isActivityPaused && vvVideo != null && vvVideo.isPlaying()) {
                    int currentPositionSec = vvVideo.getCurrentPosition() / 1000;
                    courseWebSocket.reportProgress("progress", currentPositionSec);
                }

                long nextIntervalMs = Math.max(
                        1000L,
                        watchRecordTime * 1000L
                );
                reportHandler.postDelayed(this, nextIntervalMs);
            }
        };

        reportHandler.post(reportRunnable);

        Log.d("CourseMessageInfoActivity", "进度监控已启动");
    }
    /**
     * 更新媒体控制器进度 - 通过反射调用
     */
    private void updateMediaControllerProgress() {
        if (mediaController != null && mediaController.isShowing()) {
            // 通过反射触发进度刷新
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 反射调用 MediaController 内部的进度更新方法
                        Field field = mediaController.getClass().getDeclaredField("mUpdateProgress");
                        field.setAccessible(true);
                        Runnable updateProgress = (Runnable) field.get(mediaController);
                        if (updateProgress != null) {
                            mediaController.getHandler().removeCallbacks(updateProgress);
                            mediaController.getHandler().post(updateProgress);
                        }
                    } catch (Exception e) {
                        Log.w("CourseMessageInfoActivity", "强制更新MediaController进度失败", e);
                    }
                }
            });
        }
    }

    /**
     * 获取课程详情
     *
     * @param user_id          用户ID
     * @param id 课程ID
     */
    private void getCourseDetail(Integer user_id, Integer id) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setData(new UserInfoBean.Data(user_id, id, publicBean));

        sendEncryptedPostRequest(
                Apitool.getCourseMessageInfoUrl(),
                userInfoBean.getData(),
                CourseMessageInfoBean.class,
                new NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d("CourseMessageInfoActivity", "onResponse获取课程详情: " + response);
                        if (response instanceof CourseMessageInfoBean) {
                            courseMessageInfoBean = (CourseMessageInfoBean) response;
                            updateCourseDetailUI(courseMessageInfoBean);

                            // 保存参数到SharedPreferences
                            saveCourseParamsToSP();

                            // 通知已连接的WebSocket服务，未连接时绑定服务
                            if (sClientService != null) {
                                sClientService.notifyParamsReady();
                            } else {
                                bindService();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d("CourseMessageInfoActivity", "onFailure获取课程详情: " + e.getMessage());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d("CourseMessageInfoActivity", "onError获取课程详情: " + errorMessage);
                        runOnUiThread(() -> {
                            Toast.makeText(CourseMessageInfoActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                            tvToast.setText(errorMessage);
                            tvToastId.setText("ID:" + identification);
                            llInvalidVideo.setVisibility(View.VISIBLE);
                            llNoInvalidVideo.setVisibility(View.GONE);
                            llInvalidVideo.setBackgroundColor(Color.RED);
                            llInvalidVideo.bringToFront();
                            llInvalidVideo.requestLayout();
                        });
                    }
                });
    }

    private void saveCourseParamsToSP() {
        if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
            SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // 存储必要参数（使用单独的key存储每个参数）
            editor.putInt("id", courseMessageInfoBean.getData().getId());
            editor.putInt("column_id", columnId);
            editor.putInt("column_plan_id", columnPlaId);
            editor.putInt("column_course_plan_id", courseMessageInfoBean.getData().getColumn_course_plan_id());
            editor.putInt("column_type", 1);

            Log.e("CourseMessageInfoActivity", "总时长5saveCourseParamsToSP: " + courseMessageInfoBean.getData().getResource_total_times());
            //如果大于6000的话需要转换/1000
            if (courseMessageInfoBean.getData().getResource_total_times() > 6000) {
                editor.putInt("videoAllTime", courseMessageInfoBean.getData().getResource_total_times() / 1000);
            } else {
                editor.putInt("videoAllTime", courseMessageInfoBean.getData().getResource_total_times());
            }

            editor.commit();
        }
    }

    private void updateCourseDetailUI(final CourseMessageInfoBean courseMessageInfoBean) {
        Log.d("CourseMessageInfoActivity", "当前 courseId = " + courseId + ", 来源: " + (getIntent().getData() != null ? "H5" : "APP"));

        if (courseMessageInfoBean != null) {
            int code = courseMessageInfoBean.getCode();
            Log.e("CourseMessageInfoActivity", "updateCourseDetailUI: " + code);

            if (code == 200) {
                //连接deviceId 推送
                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                int savedUserId = sharedPreferences.getInt("ID", 0);
                String deviceId = sharedPreferences.getString("deviceId", "");
                courseWebSocket.connect(savedUserId, deviceId, courseId, columnCoursePlanId);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 强制：把服务器返回的 progress_times 改成 0（在任何使用之前执行）
                        if (mForceClearProgressThisSession) {
                            if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                                Log.d("CourseMessageInfoActivity", "首次进入，强制把服务器 progress_times 改成 0");
                                courseMessageInfoBean.getData().setProgress_times(0);
                            }
                        }

                        SharedPreferences userSP = getSharedPreferences("userInfo", MODE_PRIVATE);

                        if (courseMessageInfoBean.getData().getResource_total_times() <= 0) {
                            // 如果接口返回的值无效，尝试从缓存读取
                            int cachedTotalTimes = userSP.getInt("resource_total_times", 0);
                            if (cachedTotalTimes > 0) {
                                courseMessageInfoBean.getData().setResource_total_times(cachedTotalTimes);
                            }
                        }
                        // 1:回放、2:等待观看、3:直播
                        if (playStatus == 0) {
                            long startTime = courseMessageInfoBean.getData().getStart_datetime() * 1000L;
                            long serverTime = Long.parseLong(courseMessageInfoBean.getTime());
                            int totalDuration = courseMessageInfoBean.getData().getResource_total_times();
                            int times = courseMessageInfoBean.getData().getTimes();

                            if (startTime > 0 && totalDuration > 0 && serverTime > startTime + totalDuration * 1000L) {
                                // 直播已结束 → 切换到回放
                                playStatus = 1;
                                playTime = 0;
                                Log.d("CourseMessageInfoActivity", "直播已结束，强制设置为回放状态，进度重置为0（以服务器为准）");
                            } else {
                                if (startTime > serverTime) {
                                    playStatus = 2; // 等待观看（开课时间未到）
                                } else {
                                    // 课程可以观看，根据 times 判断
                                    if (times > totalDuration) {
                                        playStatus = 1;  // 观看时长完成 → 回放
                                    } else {
                                        playStatus = 3;  // 直播中
                                    }
                                }
                            }
                            Log.e("CourseMessageInfoActivity", "playStatusrun1111111111111: "+playStatus );



                            // 检测从非回放状态切换到回放，强制清零进度
                            if (previousPlayStatus != 0 && previousPlayStatus != 1 && playStatus == 1) {
                                Log.d("CourseMessageInfoActivity", "🎉 检测到直播→回放转换 (previousPlayStatus=" + previousPlayStatus + " -> playStatus=1)，强制清零");
                                mForceClearProgressThisSession = true;
                            }
                            previousPlayStatus = playStatus;
                        }
                        
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (courseMessageInfoBean.getData().getStart_datetime() * 1000L > Long.parseLong(courseMessageInfoBean.getTime())) {
                            playStatus = 2;
                        }
                        getIsChangeBinding();
                        getCourseList(userId, courseMessageInfoBean.getData().getId(), courseMessageInfoBean.getData().getColumn_course_plan_id());
                        Log.e("CourseMessageInfoActivity", "run: userId:" + userId + "getId" + courseMessageInfoBean.getData().getId() + "getColumn_course_plan_id" + courseMessageInfoBean.getData().getColumn_course_plan_id());
                        if (courseMessageInfoBean.getData() != null) {
                            Log.e("CourseMessageInfoActivity", "当前播放状态: " + playStatus);
                            if (courseMessageInfoBean.getData().getIs_continue_answer()) {
                                rlAnswerFinishError.setVisibility(View.VISIBLE);
                                rlAnswer.setVisibility(View.GONE);
                                rlAnswerFinish.setVisibility(View.GONE);
                                rlAnswerNoRed.setVisibility(View.GONE);
                                rlAnswerFinishRed.setVisibility(View.GONE);
                            }

                            if (playStatus == 2) {     // 等待观看（待开课）
                                // 倒计时已完成时不再显示倒计时
                                if (isCountdownFinished) {
                                    llTimePlay.setVisibility(View.GONE);
                                } else {
                                    llTimePlay.setVisibility(View.VISIBLE);
                                }
                                shouldPlayVideo = false;
                                Log.d("CourseMessageInfoActivity", "等待播放状态，显示倒计时，设置不播放视频标志");
                            } else {
                                llTimePlay.setVisibility(View.GONE);
                            }
                            // 使用接口返回的数据判断播放类型
                            int complete_playback_at = courseMessageInfoBean.getData().getComplete_playback_at();
                            Log.e("CourseMessageInfoActivity", "completePlaybackAtrun1111111: "+complete_playback_at );
                            if (complete_playback_at > 0) {
                                playType = 2;
                            } else {
                                Log.e("CourseMessageInfoActivity", "completePlaybackAtrun44444444: "+complete_playback_at );
                                if (playStatus == 1) {
                                    Log.e("CourseMessageInfoActivity", "completePlaybackAtrun222222222: "+complete_playback_at );
                                    vvVideo.setMediaController(new MediaController(CourseMessageInfoActivity.this));
                                    playType = 2;
                                } else {
                                    playType = 1;
                                    Log.e("CourseMessageInfoActivity", "completePlaybackAtrun33333333333: "+complete_playback_at );
                                    if (mediaController != null && mediaController.isShowing()) {
                                        mediaController.hide();
                                    }
                                }
                            }

                            // 更新播放时间参数
                            int total_times = courseMessageInfoBean.getData().getResource_total_times();
                            int progress_times = courseMessageInfoBean.getData().getProgress_times();
                            int times = courseMessageInfoBean.getData().getTimes();
                            
                            // 判断是否已完成回放（保存到成员变量）
                            isPlaybackCompleted = (courseMessageInfoBean.getData().getComplete_playback_at() > 0);
                            
                            if (playStatus == 1) {
                                int targetSeconds = calculatePlaybackStartPositionFromServer(courseMessageInfoBean);

                                playTime = targetSeconds * 1000;  // 转换为毫秒

                                if (isPlaybackCompleted) {
                                    // 完成回放 → 可自由拖动
                                    maxPlayedPosition = total_times * 1000;
                                } else {
                                    // 未完成回放 → 从当前播放位置开始
                                    maxPlayedPosition = playTime;
                                }
                                Log.d("CourseMessageInfoActivity", "录播进度确定: playTime=" + playTime + "ms, maxPlayedPosition=" + maxPlayedPosition + "ms");
                            }
                            else if (playStatus == 3) {
                                long currentServerTime = System.currentTimeMillis();
                                long startTime = getLiveStartTime();

                                if (startTime > 0) {
                                    int liveElapsedSeconds = (int)((currentServerTime - startTime) / 1000);

                                    if (liveElapsedSeconds > 0 && liveElapsedSeconds < total_times) {
                                        playTime = liveElapsedSeconds * 1000;
                                        Log.d("CourseMessageInfoActivity", "直播回放：从" + liveElapsedSeconds + "s处开始");
                                    } else {
                                        playTime = 0;
                                    }
                                } else {
                                    playTime = 0;
                                }

                                maxPlayedPosition = playTime;
                            }

                            if (courseMessageInfoBean != null) {
                                Log.e("CourseMessageInfoActivity", "从H5获取到的: " + courseMessageInfoBean.getData().getId() + "columnCoursePlanId" + columnCoursePlanId);
                            }

                            Log.e("CourseMessageInfoActivity", "run: " + isActivityPaused);
                            // 非暂停状态时恢复进度
                            if (!isActivityPaused ) {
                                restoreVideoProgress();
                            }
                        }
                        Log.e("CourseMessageInfoActivity", "isAgainTime: " + isAgainTime);

                        // 设置红包领取状态显示逻辑
                        // 1 表示红包开启，其他状态都是未开启
                        if (courseMessageInfoBean.getData().getRed_envelope_state() == 1) {
                            //红包开启，再判断用户领取状态，不同的领取状态展示不同的界面
                            if (courseMessageInfoBean.getData().getUser_claim_red_envelope_state() == 0) {
                                if (courseMessageInfoBean.getData().getStem() != null) {
                                    if (courseMessageInfoBean.getData().getStem().getIs_right() != 0) {
                                        // 答对，显示领取红包窗口
                                        rlAnswerFinishRed.setVisibility(View.VISIBLE);
                                        rlAnswer.setVisibility(View.GONE);
                                        rlAnswerFinishError.setVisibility(View.GONE);
                                    } else {
                                        if (courseMessageInfoBean.getData().getStem().getAnswer_count() < 3) { // 小于3次，没答对，显示答题卡片
                                            rlAnswerFinishRed.setVisibility(View.GONE);
                                            rlAnswer.setVisibility(View.VISIBLE);
                                            rlAnswerFinishError.setVisibility(View.GONE);
                                        } else { // 3次及以上，直接显示答错卡片
                                            rlAnswerFinishRed.setVisibility(View.GONE);
                                            rlAnswer.setVisibility(View.GONE);
                                            rlAnswerFinishError.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    rlAnswerNoRed.setVisibility(View.GONE);
                                    rlAnswerFinish.setVisibility(View.GONE);
                                } else {//user_claim_red_envelope_state :0      stem: null
                                    rlAnswerFinishRed.setVisibility(View.GONE);
                                    rlAnswer.setVisibility(View.GONE);
                                    rlAnswerNoRed.setVisibility(View.GONE);
                                    rlAnswerFinish.setVisibility(View.GONE);
                                    rlAnswerFinishError.setVisibility(View.GONE);
                                }
                            } else if (courseMessageInfoBean.getData().getUser_claim_red_envelope_state() == 3) {
                                // 检查 SharedPreferences 中的支付状态
                                boolean isPaid = sharedPreferences.getInt("pay", 0) == 1;

                                if (isPaid) {
                                    // 已支付：显示 rlAnswerFinish
                                    rlAnswerFinishRed.setVisibility(View.GONE);
                                    rlAnswerFinish.setVisibility(View.VISIBLE);
                                    rlAnswerFinishError.setVisibility(View.GONE);
                                    rlAnswer.setVisibility(View.GONE);
                                } else {
                                    // 未支付：显示 rlAnswerFinishRed
                                    rlAnswerFinishRed.setVisibility(View.VISIBLE);
                                    rlAnswerFinish.setVisibility(View.GONE);
                                    rlAnswerFinishError.setVisibility(View.GONE);
                                    rlAnswer.setVisibility(View.GONE);
                                }

                                // 清除支付标记
                                SharedPreferences.Editor userEditor1 = userSP.edit();
                                userEditor1.remove("pay");
                                userEditor1.commit();
                            } else if (courseMessageInfoBean.getData().getUser_claim_red_envelope_state() == 5) {
                                rlAnswerFinishRed.setVisibility(View.GONE);
                                rlAnswerFinish.setVisibility(View.VISIBLE);
                                rlAnswerFinishError.setVisibility(View.GONE);
                            }
                        } else {//courseMessageInfoBean.getData().getRed_envelope_state() 非1    默认界面显示
                            rlAnswerFinishRed.setVisibility(View.GONE);
                            rlAnswer.setVisibility(View.GONE);
                            rlAnswerNoRed.setVisibility(View.GONE);
                            rlAnswerFinish.setVisibility(View.GONE);
                            rlAnswerFinishError.setVisibility(View.GONE);
                        }
                        if (courseMessageInfoBean.getData().getIs_rating() == 0) {
                            //显示评价
                            tvEvaluatePerson.setVisibility(View.VISIBLE);
                        } else {
                            tvEvaluatePerson.setVisibility(View.GONE);
                        }
                        float ratingValue = (float) (courseMessageInfoBean.getData().getService_rating() / 10.0f);//服务评分
                        Log.e("CourseMessageInfoActivity", "星级run: " + ratingValue);
                        tvRating.setText("" + ratingValue);
                        if (ratingValue >= 4.5) {
                            tvRatingMessage.setText("无可挑剔");
                        } else if (ratingValue >= 3.5) {
                            tvRatingMessage.setText("值得推荐");
                        } else if (ratingValue >= 2.5) {
                            tvRatingMessage.setText("平平无奇");
                        } else if (ratingValue >= 1.5) {
                            tvRatingMessage.setText("有待改进");
                        } else {
                            tvRatingMessage.setText("乏善可陈");
                        }

                        rbEvaluate.setRating(Float.parseFloat(String.valueOf(ratingValue)));

                        // 控制视频：回放时显示播放控制条
                        if (playStatus == 1) {

                            setupMediaController();
                        } else {
                            if (vvVideo != null) {
                                vvVideo.setMediaController(null);
                            }
                            if (mediaController != null) {
                                mediaController.hide();
                                mediaController = null;
                            }
                        }
                        Log.e("CourseMessageInfoActivity", "playStatusrun: " +playStatus );
                        // 计算开课时间差
                        long finalCourseTime = courseMessageInfoBean.getData().getStart_datetime() * 1000L;
                        long timeDiff = finalCourseTime - Long.parseLong(courseMessageInfoBean.getTime());
                        timeDifference = (int) timeDiff;

                        if (timeDiff > 0) {
                            // 课程未开始，显示倒计时，不播放视频
                            playStatus = 2;
                            llTimePlay.setVisibility(View.VISIBLE);
                            shouldPlayVideo = false;
                        } else {
                            // 课程已开始，隐藏倒计时，可以播放视频
                            llTimePlay.setVisibility(View.GONE);
                            shouldPlayVideo = true;
                        }
                        getStopTime();
                        int id = courseMessageInfoBean.getData().getId();
                        SharedPreferences.Editor editor = userSP.edit();
                        editor.putInt("id", id);
                        editor.commit();
                        if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                            getTimeCompare();
                        }
                        tvTitle.setText(courseMessageInfoBean.getData().getTitle());
                        tvInvalidTitle.setText(courseMessageInfoBean.getData().getTitle());

                        // 在参数设置完成后恢复倒计时（防止重复调用）
                        if (!isCountDownRestored && wasCountDownRunning) {
                            resumeCountDownForAnswerTab();
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CourseMessageInfoActivity.this, courseMessageInfoBean.getMessage(), Toast.LENGTH_LONG).show();
                        tvToast.setText(courseMessageInfoBean.getMessage());
                        tvToastId.setText("ID:" + identification); // 将ID转换为字符串
                        llInvalidVideo.setVisibility(View.VISIBLE);
                        llNoInvalidVideo.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private void bindService() {
        bindIntent = new Intent(this, SocketClientService.class);
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void startSClientService() {
        intent = new Intent(this, SocketClientService.class);
        startService(intent);
    }

    private void getCourseList(Integer user_id, Integer course_id,Integer columnCoursePlanId) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        CourseDetailBean courseDetailBean = new CourseDetailBean();
        CourseDetailBean.Data data = new CourseDetailBean.Data(user_id, columnCoursePlanId, publicBean);
        courseDetailBean.setData(data);
        String url = Apitool.getCommentListUrl(); // 获取评论列表的URL

        // 发送加密的POST请求，直接使用Data对象
        sendEncryptedPostRequest(url, courseDetailBean.getData(), CommentBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object responseData) {
                Log.d("CourseMessageInfoActivity", "onResponse获取课程评论列表: " + responseData);
                if (responseData instanceof CommentBean) {
                    commentBean = (CommentBean) responseData;
                    updateCourseListUI(user_id, course_id, commentBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("CourseMessageInfoActivity", "onFailure获取课程评论列表: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("CourseMessageInfoActivity", "onError获取课程评论列表: " + error);
            }
        });
    }


    private void updateCourseListUI(Integer user_id, Integer course_id, CommentBean commentBean) {
        if (commentBean != null) {
            if (commentBean.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 解析评论数据
                        if (commentBean != null && commentBean.getData() != null) {
                            commentList = commentBean.getData().getList();
                            Log.d("CourseMessageInfoActivity", "解析后的评论数量: " + (commentList != null ? commentList.size() : 0));

                            // 初始化RecyclerView
                            rvComment.setLayoutManager(new LinearLayoutManager(CourseMessageInfoActivity.this));
                            commentAdapter = new CommentAdapter(CourseMessageInfoActivity.this, commentList);
                            rvComment.setAdapter(commentAdapter);
                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CourseMessageInfoActivity.this, commentBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private void getAddComment(Integer user_id, Integer course_id, String message, Integer parent_id, Integer column_course_plan_id, Float rating) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        AddCommentBean addCommentBean = new AddCommentBean();
        AddCommentBean.Data data = new AddCommentBean.Data(user_id, course_id, message, parent_id, rating, 0, column_course_plan_id, publicBean);
        addCommentBean.setData(data);
        String url = Apitool.getAddCommentUrl(); // 获取添加课程评论的URL

        // 发送加密的POST请求，直接使用Data对象
        sendEncryptedPostRequest(url, addCommentBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object responseData) {
                Log.d("CourseMessageInfoActivity", "onResponse添加课程评论: " + responseData);
                if (responseData instanceof CommentSuccessBean) {
                    CommentSuccessBean commentSuccessBean = (CommentSuccessBean) responseData;
                    updateAddCommentUI(user_id, course_id, commentSuccessBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("CourseMessageInfoActivity", "onFailure添加课程评论: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("CourseMessageInfoActivity", "onError添加课程评论: " + error);
            }
        });
    }


    private void updateAddCommentUI(Integer user_id, Integer course_id, CommentSuccessBean commentSuccessBean) {
        if (commentSuccessBean != null) {
            if (commentSuccessBean.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CourseMessageInfoActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                        getCourseList(user_id, courseMessageInfoBean.getData().getId(),courseMessageInfoBean.getData().getColumn_course_plan_id());
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CourseMessageInfoActivity.this, commentSuccessBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }


    private void getCourseLike(Integer user_id,Integer course_id, int type, int comment_id) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        CourseLikeBean courseLikeBean = new CourseLikeBean();
        CourseLikeBean.Data data = new CourseLikeBean.Data(user_id,course_id, type, comment_id, publicBean);
        courseLikeBean.setData(data);
        String url = Apitool.getCourseLikeUrl(); // 获取课程点赞的URL

        // 发送加密的POST请求，直接使用Data对象
        sendEncryptedPostRequest(url, courseLikeBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object responseData) {
                Log.d("CourseMessageInfoActivity", "onResponse课程评论点赞: " + responseData);
                if (responseData instanceof CommentSuccessBean) {
                    CommentSuccessBean commentSuccessBean = (CommentSuccessBean) responseData;
                    updateCourseLikeUI(commentSuccessBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("CourseMessageInfoActivity", "onFailure课程评论点赞: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("CourseMessageInfoActivity", "onError课程评论点赞: " + error);
            }
        });
    }

    private void updateCourseLikeUI(CommentSuccessBean commentSuccessBean) {
        if (commentSuccessBean != null) {
            if (commentSuccessBean.getCode() == 200) {
                // 点赞成功后刷新评论列表
                getCourseList(userId, courseMessageInfoBean.getData().getId(),courseMessageInfoBean.getData().getColumn_course_plan_id());
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CourseMessageInfoActivity.this,commentSuccessBean.getMessage(),Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private void getStopTime() {
        if (countDownTimerTask != null) {
            countDownTimerTask.cancel();
            countDownTimerTask = null;
        }
        if (courseMessageInfoBean == null || courseMessageInfoBean.getData() == null) {
            getCourseDetail(userId, courseId);
            getRecordList(userId, courseId);
        } else {
            countDownTimerTask = new CountDownTimer(timeDifference, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long hours = millisUntilFinished / (1000 * 60 * 60);
                    long minutes = (millisUntilFinished % (1000 * 60 * 60)) / (1000 * 60);
                    long seconds = (millisUntilFinished % (1000 * 60)) / 1000;

                    tvTime.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                }

                @Override
                public void onFinish() {

                    // 避免重复触发
                    if (isRefreshingAfterCountdown) {
                        return;
                    }
                    isRefreshingAfterCountdown = true;
                    
                    if (playStatus == 2) {
                        // 如果当前是等待播放状态，切换到倒计时结束状态
                        playStatus = 3;
                        llTimePlay.setVisibility(View.GONE);
                        // 作答按钮置为不可用
                        if (tvAnswer != null) {
                            tvAnswer.setEnabled(false);
                            tvAnswer.setClickable(false);
                            tvAnswer.setBackgroundResource(R.drawable.rounded_shape_background);
                            tvAnswer.setTextColor(Color.parseColor("#5c000000"));
                        }
                        if (tvAnswerNoRed != null) {
                            tvAnswerNoRed.setEnabled(false);
                            tvAnswerNoRed.setClickable(false);
                            tvAnswerNoRed.setBackgroundResource(R.drawable.rounded_shape_background);
                            tvAnswerNoRed.setTextColor(Color.parseColor("#5c000000"));
                        }
                    }
                    
                    // 在主线程中执行所有UI操作
                    mainHandler.postDelayed(() -> {
                        // 检查课程信息，直接播放课程链接
                        if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                            String videoUrl = courseMessageInfoBean.getData().getLink_url();
                            if (!TextUtils.isEmpty(videoUrl)) {
                                videoplayer(videoUrl);
                            } else {
                                Log.e("CourseMessageInfoActivity", "倒计时结束但视频链接为空");
                                // 即使没有视频链接，也要更新UI
                                isCountdownFinished = true;
                                llTimePlay.setVisibility(View.GONE);
                                getCourseDetail(userId, courseId);
                            }
                        }
                        
                        // 重置flag，允许后续的重新获取
                        isRefreshingAfterCountdown = false;
                    }, 500); // 延迟500ms
                }
            }.start();
        }
        if(timeDifference<=0){
            Log.e("CourseMessageInfoActivity", "答题getTimeCompare: true");
            isAgainTime = true;

            // 时间已到时隐藏倒计时布局
            llTimePlay.setVisibility(View.GONE);

            if (playStatus != 2) {
                videoplayer(courseMessageInfoBean.getData().getLink_url());
            } else {
                Log.d("CourseMessageInfoActivity", "getStopTime: 当前为等待播放状态，不播放视频");
            }


        }else {
            Log.e("CourseMessageInfoActivity", "答题getTimeCompare: false");

            isAgainTime = false;
            // 即使isCountDownRestored为true，也需要根据playStatus设置UI
            runOnUiThread(() -> {
                if (llTimePlay != null) {
                    if (playStatus == 2) {
                        // 在等待播放状态下，只有当倒计时结束时才隐藏倒计时UI
                        // 其他时候保持显示状态
                        if (isCountdownFinished) {
                            llTimePlay.setVisibility(View.GONE);
                        } else {
                            llTimePlay.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            
            if (!isCountDownRestored) {
                getRemainingTime();
            }
        }
    }
    private  void showRandomTextView()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 检查容器尺寸是否有效
                if (videoContainer.getWidth() <= 0 || videoContainer.getHeight() <= 0) {
                    Log.d("TextViewDebug", "Container dimensions invalid: " +
                            videoContainer.getWidth() + "x" + videoContainer.getHeight());
                    return;
                }

                TextView textView = new TextView(CourseMessageInfoActivity.this);

                // 以用户ID作为水印文字
                textView.setText(""+userId);

                // 设置样式
                textView.setTextColor(Color.parseColor("#50ffffff")); // 半透明白色
                textView.setTextSize(6); // 更小的字体尺寸
                textView.setPadding(16, 8, 16, 8);
                textView.setGravity(Gravity.CENTER);

                // 设置布局参数
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );

                // 随机位置
                Random random = new Random();
                int maxX = videoContainer.getWidth() - 200; // 预留空间避免超出边界
                int maxY = videoContainer.getHeight() - 100;

                // 确保有足够的空间放置TextView
                if (maxX <= 0 || maxY <= 0) {
                    // 如果容器太小，使用固定位置
                    params.leftMargin = 100;
                    params.topMargin = 100;
                } else {
                    params.leftMargin = random.nextInt(maxX);
                    params.topMargin = random.nextInt(maxY);
                }

                textView.setLayoutParams(params);

                // 添加到视频容器中显示在视频上方
                videoContainer.addView(textView);

                // 3秒后自动消失
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoContainer.removeView(textView);
                    }
                }, 3000);
            }
        });
    }

    private void getRecordList(int userId, int courseId) {
        PublicBean publicBean = new PublicBean(deviceId, userId);
        UserInfoBean userInfoBean = new UserInfoBean();
        UserInfoBean.Data data = new UserInfoBean.Data(userId, courseId, publicBean);
        userInfoBean.setData(data);
        String url = Apitool.getRecordPlanVisitsUrl(); // 获取记录课程访问次数的URL

        // 发送加密的POST请求，直接使用Data对象
        sendEncryptedPostRequest(url, userInfoBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object responseData) {
                if (responseData instanceof CommentSuccessBean) {
                    Log.d("CourseMessageInfoActivity", "onResponse课程访问次数记录: " + responseData);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("CourseMessageInfoActivity", "onFailure获取访问次数: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("CourseMessageInfoActivity", "onError获取访问次数: " + error);
            }
        });
    }

    private void getPlayBackTime() {
        Log.d("CourseMessageInfoActivity", "=== 进入回放界面 ===");
        
        // 在进入回放界面前，上报视频总时长作为最终进度
        if (vvVideo != null) {
            int currentPosition = vvVideo.getDuration(); // 使用视频总时长作为最终进度
            if (currentPosition > 0) {
                int finalProgress = currentPosition / 1000; // 转换为秒
                Log.d("CourseMessageInfoActivity", "回放界面 - 上报最终进度: " + finalProgress + "秒");
                sendFinalProgressReport(finalProgress, finalProgress);
            }
        }
        
        llPlayBack.setVisibility(View.VISIBLE);

        // 停止现有计时器
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // 设置10秒倒计时（10秒=10000毫秒）
        countDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (tvPlayBackTime != null) {
                    long seconds = millisUntilFinished / 1000;
                    tvPlayBackTime.setText(seconds + "s后自动重新播放");
                }
            }

            @Override
            public void onFinish() {
                // 重置播放状态，准备重新开始
                resetPlaybackForRestart();
                
                // 重新播放视频
                if (vvVideo != null) {
                    vvVideo.seekTo(0);
                    vvVideo.start();
                    llPlayBack.setVisibility(View.GONE);
                    Log.d("CourseMessageInfoActivity", "回放结束，从头开始播放");
                }
                
                // 重新启用答题按钮
                enableAnswerButton();
            }
        };

        countDownTimer.start();
    }
    
    /**
     * 重置播放状态，准备重新开始播放
     */
    private void resetPlaybackForRestart() {
        Log.d("CourseMessageInfoActivity", "=== 重置播放状态以便重新开始 ===");
        
        // 重置播放相关数据（进度由服务器管理）
        playTime = 0;
        currentPosition = 0;
        isPlaybackCompleted = false;
        isVideoCompleted = false;
        
        // 重新启动进度监控
        startProgressMonitoring();
        
        // 通过EventBus发送播放状态重置事件
        EventBus.getDefault().post(new EventBusMessageEvent(0, 0));
        
        Log.d("CourseMessageInfoActivity", "播放状态已重置，准备从头开始（进度由服务器管理）");
    }
    
    /**
     * 重置内存中的播放完成状态（本地不存储进度）
     */
    private void resetPlaybackProgressInSharedPreferences() {
        isPlaybackCompleted = false;
        Log.d("CourseMessageInfoActivity", "播放进度已重置（仅内存，本地不存储）");
    }

    private long getVideoAllTime(String videoPath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        long videoDuration=0;
        try {
            // 传入URL
            mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());

            // 获取视频的总时长(毫秒为单位)
            String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            videoDuration = Long.parseLong(time);
        } catch (Exception ex) {
            // 获取失败时返回0
            videoDuration = 0;
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return  videoDuration;
    }

    private void getRecordList(int userId, int courseId,String answer) {
        PublicBean publicBean = new PublicBean(deviceId, userId);
        UserInfoBean userInfoBean = new UserInfoBean();
        UserInfoBean.Data data = new UserInfoBean.Data(userId, courseId,answer, publicBean);
        userInfoBean.setData(data);
        String url = Apitool.getRecordPlanAnswerUrl(); // 获取记录课程答题提交的URL
        // 发送加密的POST请求，直接使用Data对象
        sendEncryptedPostRequest(url, userInfoBean.getData(), AnswerResultBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object responseData) {
                Log.d("CourseMessageInfoActivity", "onResponse获取课程答题提交: " + responseData);
                if (responseData instanceof AnswerResultBean) {
                    AnswerResultBean answerResultBean = (AnswerResultBean) responseData;
                    updateRecordListUI(answerResultBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("CourseMessageInfoActivity", "onFailure获取课程答题提交: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("CourseMessageInfoActivity", "onError获取课程答题提交: " + error);
            }
        });

    }

    private void updateRecordListUI(AnswerResultBean answerResultBean) {
            if (answerResultBean != null) {
                int code = answerResultBean.getCode();
                if (code == 200) {
                    if (answerResultBean.getData().getIs_right()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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
                .SetAnswerType(courseMessageInfoBean.getData().getStem().getType())
                .setOnConfirmListener((dialogInterface, s) -> {
                    if (courseMessageInfoBean == null || courseMessageInfoBean.getData() == null ||
                            courseMessageInfoBean.getData().getStem() == null) {
                        return;
                    }

                    // Type 2 (multiple choice) puts the letters ticked in the dialog in A to D
                    // order. Other types need the dialog to return a non-empty answer.
                    if (courseMessageInfoBean.getData().getStem().getType() == 2) {
                        List<String> selectedOptions = getSelectedOptions(s);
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

    public  List<String> getSelectedOptions(String answer) {
        List<String> selectedOptions = new ArrayList<>();
        if (answer.contains("A")) {
            selectedOptions.add("A");
        }
        if (answer.contains("B")) {
            selectedOptions.add("B");
        }
        if (answer.contains("C")) {
            selectedOptions.add("C");
        }
        if (answer.contains("D")) {
            selectedOptions.add("D");
        }
        return selectedOptions;
    }

    public  String convertFormat(String input) {
        return input.replace("[", "").replace("]", "").replace(", ", ";");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusReceiveMessageEvent event) {
        boolean allowAnswering = event.isAllow_answering();
        Log.e("CourseMessageInfoActivity", "allowAnsweringonMessageEvent: " + allowAnswering);

        // 保存到SharedPreferences
        SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("allowAnswering", allowAnswering);
        editor.apply();

        Log.e("CourseMessageInfoActivity", "答题onMessageEvent: " + allowAnswering);
        if (allowAnswering) {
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
        long time =Long.parseLong(courseMessageInfoBean.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String formattedTime = sdf.format(new Date(time));
        if (courseMessageInfoBean.getData().getLave_lang_at() == null) {
            return; // 如果lave_lang_at为null，直接返回，不进行后续操作
        }

        long lave_lang_at = courseMessageInfoBean.getData().getLave_lang_at() *1000L;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String lave_lang_date = formatter.format(new Date(lave_lang_at));
        try {
            Date date1 = sdf.parse(formattedTime);
            Date date2 = formatter.parse(lave_lang_date);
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
        synchronized (monitorLock) {
            isProgressMonitoringStarted = false;

            if (videoTimerTask != null) {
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
            isStateMonitorRunning = false;
            isWatchTimingActive = false;
            watchCarryMs = 0L;
            wasPlaying = false;
            Log.d("CourseMessageInfoActivity", "定时上报已完全停止");
        }
    }
    private void stopTimes(int stopTims) {  // 取消已有的倒计时
        if (countDownTimersTask!= null) {
            countDownTimersTask.cancel();
            countDownTimersTask = null;
        }
        countDownTimersTask = new CountDownTimer(stopTims, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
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
            query.append("mchId=").append(wxPayMId)
                    .append("&appId=").append(appId)
                    .append("&package=").append(URLEncoder.encode(packageInfo, "UTF-8"));

            // 4. 创建微信请求
            WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
            req.businessType = "requestMerchantTransfer";
            req.query = query.toString();

            // 5. 发送请求
            Log.e("CourseMessageInfoActivity", "requestMoneyRecord query: " + req.query);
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
            android.view.Window dialogWindow = delDialog.getWindow();
            if (dialogWindow != null) {
                android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                dialogWindow.setLayout((int) (dm.widthPixels * 0.9), -2); // 设置宽度为屏幕90%
            }
        }

    private void delForum(int position) {
        PublicBean publicBean = new PublicBean(deviceId, userId);
        DelBean delBean = new DelBean();
        CommentBean.Data.List listDTO = commentBean.getData().getList().get(position);
        DelBean.Data da = new DelBean.Data(listDTO.getId(), publicBean);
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

    private void getItemDelDialog(int id, int position) {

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

        if (registerResponse != null) {
            if (registerResponse.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CourseMessageInfoActivity.this, "删除成功", Toast.LENGTH_LONG).show();
                        getCourseList(userId, courseMessageInfoBean.getData().getId(), courseMessageInfoBean.getData().getColumn_course_plan_id());
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CourseMessageInfoActivity.this, registerResponse.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }
        }

    }
    //比较课程开始时间与服务器时间
    private void getTimeComparison() {

        if (playStatus != 1) {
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

                int stopTims = (int) diff;
                Log.e("CourseMessageInfoActivity", "详情: " + "时间差: " + stopTims);


                if (stopTims > 0) {

                    stopTimes(stopTims);

                } else {
                    int stopTimsAgain = (int) (date2.getTime() - date1.getTime());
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

        int actualProgress = Math.min(finalPlayedSeconds, videoAllTime);

        // 通过EventBus发送最终进度
        Log.d("CourseMessageInfoActivity", "通过EventBus发送最终进度: " + actualProgress + "秒");
        EventBus.getDefault().post(new EventBusMessageEvent(actualProgress, 0));
    }

    private void getRemainingTime() {
        if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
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

            if (duration <= 0) {

                if (durationRetryCount >= 10) {
                    Log.w("CourseMessageInfoActivity", "获取视频时长失败已达上限(10次)，停止重试并隐藏倒计时");
                    durationRetryCount = 0;
                    showNoCountDownState();
                    return;
                }
                durationRetryCount++;

                mainHandler.postDelayed(() -> {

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

                    SharedPreferences sharedPreferencesProgress = getSharedPreferences("userInfo", MODE_PRIVATE);
                    int videoAllTimes = duration / 1000;

                    if (sharedPreferencesProgress.getInt("videoAllTime", 0) != videoAllTimes) {
                        sharedPreferencesProgress.edit().putInt("videoAllTime", videoAllTimes).commit();
                    }

                    return duration;
                }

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
        if (playedPosition == 0 && courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
            // 使用服务器返回的进度作为兜底
            playedPosition = courseMessageInfoBean.getData().getTimes() * 1000;
            if (playedPosition >= duration) {

                Log.w("CourseMessageInfoActivity", "服务器进度也异常，确认已看完");
                return 0;
            }
        }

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

        if (!isDownTimer) {
            Log.d("CourseMessageInfoActivity", "倒计时已结束，忽略重复调用");
            hideRemainingTimeAndEnableAnswer();
            return;
        }

        runOnUiThread(() -> {
            try {
                 currentPosition = vvVideo.getCurrentPosition();
                int seconds = currentPosition / 1000;
                Log.e("CourseMessageInfoActivity", "onCountDownFinished: " + seconds);

                if (currentPosition != 0) {
                    EventBus.getDefault().post(new EventBusMessageEvent(seconds, 0));
                }

                hideRemainingTimeAndEnableAnswer();

                showAnswerReadyState();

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
        if (resourceTotalTimes>0 && times> resourceTotalTimes){
            llRemainingTime.setVisibility(View.INVISIBLE);
            tvRemainingTime.setVisibility(View.INVISIBLE);
            tvRemainingTimeNoRed.setVisibility(View.INVISIBLE);
        }else {
            llRemainingTime.setVisibility(View.VISIBLE);
            tvRemainingTime.setVisibility(View.VISIBLE);

            if (courseMessageInfoBean.getData().getRed_envelope_state()==1){
                tvRemainingTime.setVisibility(View.VISIBLE);
                tvRemainingTimeNoRed.setVisibility(View.GONE);
            }else {
                tvRemainingTimeNoRed.setVisibility(View.VISIBLE);
                tvRemainingTime.setVisibility(View.GONE);
            }
        }

        remainingCountDownMillis = millisUntilFinished;

        runOnUiThread(() -> {
            try {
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
        if (totalSeconds < 0) return "00:00:00";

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

    private void cancelExistingCountDownTimer() {
        if (RemainingTimeDownTimer != null) {
            RemainingTimeDownTimer.cancel();
            RemainingTimeDownTimer = null;
            Log.d("CourseMessageInfoActivity", "已取消之前的倒计时器");
        }
    }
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
            SharedPreferences prefs = getSharedPreferences("countdown_state", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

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

            editor.apply();
            Log.d("CourseMessageInfoActivity", "倒计时状态保存完成");

        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "保存倒计时状态失败", e);
        }
    }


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
        
        if (!isCountDownTimerRunning && RemainingTimeDownTimer == null) {
            return; // 没有倒计时在运行
        }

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

    /**
     * 倒计时页面暂停时更新显示
     */
    private void updatePausedCountDownDisplay() {
        if (tvRemainingTime == null) return;
        if (tvRemainingTimeNoRed == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int totalSeconds = (int) (remainingCountDownMillis / 1000);
                    String timeText = formatTime(totalSeconds);
                    tvRemainingTime.setText(timeText);
                    // 使用灰色显示暂停状态
                    tvRemainingTime.setTextColor(Color.parseColor("#FF999999"));
                    tvRemainingTimeNoRed.setText(timeText);
                    tvRemainingTimeNoRed.setTextColor(Color.parseColor("#FF999999"));
                } catch (Exception e) {
                    Log.e("CourseMessageInfoActivity", "更新暂停显示失败", e);
                }
            }
        });
    }
    /**
     * 恢复倒计时（视频继续播放时调用）
     */
    private void resumeCountDownTimerWithVideo() {
        // 1. 前置校验：视频未播放则不恢复
        if (vvVideo == null || !vvVideo.isPlaying()) {
            Log.d("CourseMessageInfoActivity", "视频未播放，不恢复倒计时");
            return;
        }

        if (isResumingCountDown) {

            return;
        }
        isResumingCountDown = true;

        try {
            Log.d("CourseMessageInfoActivity", "=== 恢复倒计时 ===");

            // 核心：解除暂停状态
            isCountdownPaused = false;

            // 2. 校验剩余时间：剩余≤0则触发结束逻辑
            if (remainingCountDownMillis > 0) {
                // 3. 创建并启动倒计时（复用线程安全方法）
                safelyCancelAllCountDownTimers(); // 先清理旧定时器（防重复）
                safelyCreateAndStartCountDownTimer(remainingCountDownMillis);

                // 4. 更新UI显示（统一颜色/文本）
                updateResumedCountDownDisplay();
            } else {
                // 剩余时间耗尽：触发结束逻辑
                onCountDownFinished();
            }
        } finally {
            // 标记为非恢复中状态
            isResumingCountDown = false;
        }
    }

    /**
     * 更新倒计时恢复后的显示（统一颜色/文本）
     * 恢复成正常播放状态：黑色显示
     */
    private void updateResumedCountDownDisplay() {
        if (tvRemainingTime == null) return;
        if (tvRemainingTimeNoRed == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int totalSeconds = (int) (remainingCountDownMillis / 1000);
                    String timeText = formatTime(totalSeconds);
                    tvRemainingTime.setText(timeText);
                    tvRemainingTime.setTextColor(Color.parseColor("#000000"));
                    tvRemainingTimeNoRed.setText(timeText);
                    tvRemainingTimeNoRed.setTextColor(Color.parseColor("#000000"));
                    Log.d("CourseMessageInfoActivity", "✅ 倒计时显示已恢复为正常播放状态");
                } catch (Exception e) {
                    Log.e("CourseMessageInfoActivity", "更新恢复显示失败", e);
                }
            }
        });
    }
    /**
     * 暂停倒计时并保存状态
     */
    private void pauseCountDownTimer() {
        if (RemainingTimeDownTimer != null && isDownTimer) {
            try {
                // 核心：设置暂停标志
                isCountdownPaused = true;

                // 保存状态
                saveCountDownState();

                // 取消定时器
                RemainingTimeDownTimer.cancel();
                RemainingTimeDownTimer = null;

                // 更新标志
                isCountDownTimerRunning = false;
                isDownTimer = false;
                countDownPauseTime = System.currentTimeMillis();

                Log.d("CourseMessageInfoActivity", "倒计时已暂停，状态已保存"+countDownPauseTime);
            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "暂停倒计时失败", e);
            }
        }
    }
    /**
     * 恢复答题标签页的倒计时显示
     */
    private void resumeCountDownForAnswerTab() {
        if (wasCountDownRunning && remainingCountDownMillis > 0) {

            Log.d("CourseMessageInfoActivity", "恢复答题页倒计时，剩余: " + remainingCountDownMillis + "ms");
            updateRemainingTimeDisplay(remainingCountDownMillis);
            wasCountDownRunning = false;
        }
    }


    /**
     * 安全地创建和启动倒计时器（线程安全）
     */
    private void safelyCreateAndStartCountDownTimer(long remainingTime) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> safelyCreateAndStartCountDownTimer(remainingTime));
            return;
        }

        synchronized (countDownLock) {
            isCountdownPaused = false;
            safelyCancelAllCountDownTimers();

            // 检查当前是否已有运行中的定时器
            if (isCountDownTimerRunning) {
                Log.w("CourseMessageInfoActivity", "倒计时器已在运行，忽略重复创建");
                // 强制取消之前的定时器
                safelyCancelAllCountDownTimers();
                return;
            }

            // 先取消所有可能存在的旧倒计时器
            safelyCancelAllCountDownTimers();

            try {
                Log.d("CourseMessageInfoActivity", "安全创建倒计时器，剩余时间: " + remainingTime + "ms");

                // 确保标志位为false
                isCountDownTimerRunning = false;

                RemainingTimeDownTimer = new CountDownTimer(remainingTime, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // 关键检查：如果倒计时器已经被取消，立即停止
                        if (!isCountDownTimerRunning) {
                            cancel();
                            return;
                        }
                        Log.d("CourseMessageInfoActivity", "倒计时进行中，剩余: " + millisUntilFinished / 1000 + "秒");
                        updateRemainingTimeDisplay(millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        // 标记定时器已结束
                        synchronized (countDownLock) {
                            isCountDownTimerRunning = false;
                        }
                        Log.d("CourseMessageInfoActivity", "倒计时正常结束");
                        runOnUiThread(() -> onCountDownFinished());
                    }
                };

                RemainingTimeDownTimer.start();
                isCountDownTimerRunning = true;
                isDownTimer = true;
                Log.d("CourseMessageInfoActivity", "倒计时器启动成功");

            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "创建倒计时器失败", e);
                isCountDownTimerRunning = false;
            }
        }
    }

    /**
     * 安全地取消所有倒计时器（线程安全）
     */
    private void safelyCancelAllCountDownTimers() {
        Log.d("CourseMessageInfoActivity", "开始安全取消所有倒计时器");

        synchronized (countDownLock) {
            // 重置状态标志
            isCountDownTimerRunning = false;
        }

        // 取消并置空每个定时器
        if (RemainingTimeDownTimer != null) {
            try {
                RemainingTimeDownTimer.cancel();
                RemainingTimeDownTimer = null;
                isDownTimer = false;
                Log.d("CourseMessageInfoActivity", "RemainingTimeDownTimer已取消");
            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "取消RemainingTimeDownTimer异常", e);
            }
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            Log.d("CourseMessageInfoActivity", "countDownTimer已取消");
        }

        if (playCountDownTimer != null) {
            playCountDownTimer.cancel();
            playCountDownTimer = null;
            Log.d("CourseMessageInfoActivity", "playCountDownTimer已取消");
        }

        Log.d("CourseMessageInfoActivity", "所有倒计时器已安全取消");
    }
    /**
     * 设置 MediaController 控制按钮
     */
    private void setupMediaController() {
        if (vvVideo == null || isFinishing() || isDestroyed()) return;

        try {
            if (mediaController == null) {
                mediaController = new MediaController(this);
            }

            mediaController.setAnchorView(vvVideo);

            // WebSocket 不可用时去掉【上一个】和【下一个】按钮
            if (!isCourseSocketAvailable) {
                mediaController.setPrevNextListeners(null, null);
            }

            // 设置 MediaPlayerControl
            mediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {
                @Override
                public void start() {
                    if (!isCourseSocketAvailable) {
                        Log.w("CourseMessageInfoActivity", "WebSocket 未连接，禁止手动播放");
                        return;
                    }
                    if (vvVideo != null) {
                        vvVideo.start();
                        resumeCountDownTimerWithVideo();
                    }
                }

                @Override
                public void pause() {
                    if (vvVideo != null) {
                        if (!isCourseSocketAvailable) {
                            Log.w("CourseMessageInfoActivity", "WebSocket 未连接，仍处于禁用状态，暂停仅为视觉反馈");
                        }
                        // 立即暂停视频和倒计时
                        pauseCountDownTimerWithVideo();
                        vvVideo.pause();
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
                    if (vvVideo != null) vvVideo.seekTo(pos);
                }

                @Override
                public boolean isPlaying() {
                    return vvVideo != null && vvVideo.isPlaying();
                }

                @Override
                public boolean canPause() {
                    // WebSocket 断链时禁用控制
                    if (!isCourseSocketAvailable) {
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean canSeekBackward() {
                    if (!isCourseSocketAvailable) {
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean canSeekForward() {
                    if (!isCourseSocketAvailable) {
                        return false;
                    }
                    return true;
                }

                @Override
                public int getAudioSessionId() {
                    return vvVideo != null ? vvVideo.getAudioSessionId() : 0;
                }

                @Override
                public int getBufferPercentage() {
                    return 0;
                }
            });

            vvVideo.setMediaController(mediaController);
            Log.d("CourseMessageInfoActivity", "MediaController设置成功");

        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "设置MediaController失败", e);
        }
    }

    /**
     * 课程 WebSocket 状态变化时调用，根据 connected 禁用/启用视频手动控制
     * 若视频正在播放且 socket 掉线，强制暂停视频；重连后若断线前在播放且页面在前台，则自动继续播放。
     */
    private void handleCourseSocketStateChange(boolean connected) {
        if (isFinishing() || isDestroyed() || isActivityDestroyed) return;

        Log.d("CourseMessageInfoActivity", "课程 WebSocket 状态变化: connected=" + connected + "，此前 isCourseSocketAvailable=" + isCourseSocketAvailable);

        if (connected == isCourseSocketAvailable) {
            if (connected && isVideoControlDisabled) {
                enableVideoControlLocked();
            }
            return;
        }

        isCourseSocketAvailable = connected;

        if (!connected) {
            // 课程完成主动关闭时，此处不暂停、不禁用
            if (courseWebSocket != null && courseWebSocket.isCompletedAndDisconnected) {
                Log.i("CourseMessageInfoActivity", "WebSocket 因课程完成关闭，视频保持原状，不暂停、不禁用控制");
                return;
            }
            // 仅当视频当前正在播放时才强制暂停
            wasVideoPlayingBeforeDrop = (vvVideo != null && vvVideo.isPlaying());
            isVideoPausedBySocketDrop = wasVideoPlayingBeforeDrop;
            if (wasVideoPlayingBeforeDrop && vvVideo != null) {
                vvVideo.pause();
                pauseCountDownTimer();
                Log.d("CourseMessageInfoActivity", "WebSocket 断开，视频已强制暂停（wasPlaying=" + wasVideoPlayingBeforeDrop + "）");
            } else {
                Log.d("CourseMessageInfoActivity", "WebSocket 断开，视频未处于播放中，无需强制暂停");
            }
            disableVideoControlLocked();
        } else {
            enableVideoControlLocked();
            if (wasVideoPlayingBeforeDrop && vvVideo != null && !isActivityPaused && !isFinishing()) {
                trySendPendingFirstReport();
                vvVideo.start();
                resumeCountDownTimerWithVideo();
                startProgressMonitoring();
                Log.d("CourseMessageInfoActivity", "WebSocket 重连成功，视频已恢复播放");
            } else {
                Log.d("CourseMessageInfoActivity", "WebSocket 重连成功，断线前未播放或处于后台，不自动续播");
            }
            isVideoPausedBySocketDrop = false;
            wasVideoPlayingBeforeDrop = false;
        }
    }

    /**
     * 禁用视频手动控制，防止用户操作
     * 该方法有防重入：仅当当前为启用状态时才执行 setMediaController + setOnTouchListener
     */
    private void disableVideoControlLocked() {
        if (isVideoControlDisabled) return;
        isVideoControlDisabled = true;

        if (vvVideo == null) return;

        // 禁用进度条拖动
        vvVideo.setMediaController(null);
        if (mediaController != null) {
            mediaController.hide();
        }

        // 设置触摸监听器，阻止所有触摸事件
        vvVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 阻止所有触摸事件，防止手动控制
                if (!isCourseSocketAvailable) {
                    Log.w("CourseMessageInfoActivity", "WebSocket 未连接，点击视频被拦截");
                }
                return true; // 返回 true 表示事件已被消费
            }
        });

        Log.d("CourseMessageInfoActivity", "视频手动控制已禁用");
    }

    /**
     * 启用视频手动控制，恢复用户操作
     * 该方法有防重入：仅当当前为禁用状态时才执行恢复逻辑
     */
    private void enableVideoControlLocked() {
        if (!isVideoControlDisabled) return;
        isVideoControlDisabled = false;

        if (vvVideo == null) return;

        // 移除触摸监听器
        vvVideo.setOnTouchListener(null);

        // 根据 playStatus 决定是否恢复 MediaController 和进度条。
        if (playStatus == 1) {
            setupMediaController();
        } else {
            vvVideo.setMediaController(null);
            if (mediaController != null) {
                mediaController.hide();
            }
        }

        Log.d("CourseMessageInfoActivity", "视频手动控制已恢复（playStatus=" + playStatus + "）");
    }

    private void requestWechatLogin() {
        if (isWeChatInstalled()) {
            // 请求授权 ,仅请求用户信息的 scope
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            mWxApi.sendReq(req);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("未安装微信")
                    .setMessage("是否前往下载？")
                    .setPositiveButton("下载", (dialogInterface, i1) -> downloadWeChat(this))
                    .setNegativeButton("取消", null)
                    .show();
        }
    }
    public static void downloadWeChat(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.tencent.mm"));
            context.startActivity(intent);
        } catch (Exception e) {
            // 备用：打开浏览器
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tencent.mm"));
            context.startActivity(intent);
        }
    }
    // 清除其他视频的进度（进度已改为服务器保存，此处不再处理）
    private void clearOtherVideoProgress(int currentCourseId) {
        Log.d("CourseMessageInfoActivity", "clearOtherVideoProgress 跳过：进度由服务器统一管理");
    }
    private void getCreatQrCode(int user_id, int column_course_plan_id) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setData(new UserInfoBean.Data(user_id, column_course_plan_id, publicBean));
        sendEncryptedPostRequest(Apitool.getCreatQrCodeUrl(), userInfoBean.getData(), QrCodeBean.class,
                new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d("CourseMessageInfoActivity", "onResponse获取临时二维码: " + data);
                        // 处理成功，data已经是QrCodeBean类型
                        if (data instanceof QrCodeBean) {
                            QrCodeBean bean = (QrCodeBean) data;

                                if (bean != null && bean.getCode() == 200) {
                                    String qrCode = bean.getData();
                                    showImageDialog(qrCode);
                                }

                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d("CourseMessageInfoActivity", "onFailure获取临时二维码: " + e.getMessage());
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("CourseMessageInfoActivity", "onError获取临时二维码: " + error);
                    }
                });
    }

    public void showImageDialog(String qrCode) {
        Log.e("CourseMessageInfoActivity", "showImageDialog: " + qrCode);
        QRDialog dialog = new QRDialog(CourseMessageInfoActivity.this, qrCode);
        dialog.show();
    }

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
        isChangeBindBean.setData(new IsChangeBindBean.Data(courseMessageInfoBean.getData().getM_id(),getPhoneUserId(),publicBean));
        sendEncryptedPostRequest(Apitool.getIsChangeBindingUrl(), isChangeBindBean.getData(), ChangeBindBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d("CourseMessageInfoActivity", "onResponse用户是否同步相应商户的换绑信息: "+data);
                boolean claim = claimAfterBindingCheck;
                claimAfterBindingCheck = false;
                if (data instanceof ChangeBindBean) {
                    changeBindBean= (ChangeBindBean) data;
                    if (changeBindBean.getCode()==200){
                        isChangeBinding = changeBindBean.getData().getIs_change_binding();
                        Log.e("CourseMessageInfoActivity", "onSuccess: "+isChangeBinding );
                        if (claim) {
                            runOnUiThread(() -> {
                                if (Boolean.TRUE.equals(isChangeBinding)) {
                                    getCreatQrCode(userId, courseId);
                                } else {
                                    getClaimRedEnvelope(userId, courseId);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                claimAfterBindingCheck = false;
                Log.d("CourseMessageInfoActivity", "onFailure用户是否同步相应商户的换绑信息: "+exception.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                claimAfterBindingCheck = false;
                Log.d("CourseMessageInfoActivity", "onError用户是否同步相应商户的换绑信息: "+errorMessage);
            }
        });

    }

    private boolean loadCountDownState() {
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

        if (wasRunning && savedMillis > 0 && savedCourseId == courseId) {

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
        preferences.edit().clear().apply();
    }

    private int calculatePlaybackStartPositionFromServer(CourseMessageInfoBean info) {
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
        return "video_progress_" + userId + "_" + columnCoursePlanId;
    }

    /**
     * 只标记开始计时，不发送任何请求
     */
    private void startWatchTiming() {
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
        return -1;
    }

    private void executePlayAfterWatchInit(int durationMs, int durationSec) {
        if (!watchInitSucceeded) return;

        restoreVideoProgress();

        if (playStatus == 3 && isLivePlayback) {
            vvVideo.start();
        } else {
            if (playTime > 0) {
                int safeTime = Math.min(playTime, durationMs - 1000);
                vvVideo.seekTo(Math.max(0, safeTime));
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
        wasPlaying = true;
        isCountdownPaused = true;
    }

    private void cancelRemainingTimer() {
        if (RemainingTimeDownTimer != null) {
            RemainingTimeDownTimer.cancel();
            RemainingTimeDownTimer = null;
        }
        isDownTimer = false;
    }

    public void stopProgressMonitoring() {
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

                if (width <= 0 || height <= 0) {
                    width = 100;
                    height = 100;
                }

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
            isBlurApplied = true;
        }
    }

}
