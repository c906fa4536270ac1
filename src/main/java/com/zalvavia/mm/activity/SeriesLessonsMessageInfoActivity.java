/*
 * Plays one lesson of a free or paid course series in a VideoView and reports watching to the
 * server through a course WebSocket delegate, which sits on a bound SocketClientService. onResume
 * requests the series, and the series reply names the lesson to fetch. The lesson reply sets the
 * payment gate, the resume position and the player source. Once the player is prepared, a blocking
 * watch-init call on a worker thread decides whether playback starts. Progress, pause and close
 * reports share the flags watchInitSucceeded, isPlaybackCompleted and pauseAlreadyReported. Around
 * this sit a paged lesson list, comments, likes, answers, payment, fullscreen switching and a
 * pinned tab bar.
 */
package com.zalvavia.mm.activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.SeriesCourseCommentListAdapter;
import com.zalvavia.mm.adapter.SeriesCourseListAdapter;
import com.zalvavia.mm.bean.EventBusNewConnectEvent;
import com.zalvavia.mm.bean.SeriesColumnInfoBean;
import com.zalvavia.mm.bean.SeriesCourseCommentListResultBean;
import com.zalvavia.mm.bean.SeriesCourseInfoBean;
import com.zalvavia.mm.bean.SeriesCourseListResultBean;
import com.zalvavia.mm.bean.SeriesLessonsMessageBean;
import com.zalvavia.mm.tool.ParameterTool;
import com.zalvavia.mm.websocket.CourseWebSocketDelegate;
import com.zalvavia.mm.websocket.SocketClientService;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;
import com.zalvavia.mm.dialog.EvaluatePersonDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SeriesColumnBean;
import com.zalvavia.mm.tool.Apitool;
import android.net.Uri;
import androidx.appcompat.app.AlertDialog;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.SeriesCourseLikeBean;
import com.zalvavia.mm.bean.AnswerResultBean;
import com.zalvavia.mm.bean.SeriesCourseAnswerBean;
import com.zalvavia.mm.bean.SeriesCourseListBean;
import com.zalvavia.mm.dialog.AnswerDialog;
import android.content.pm.ActivityInfo;
import android.view.Gravity;
import com.zalvavia.mm.bean.SeriesCourseCommentBean;
import com.zalvavia.mm.bean.SeriesCourseCommentListBean;
import android.graphics.Rect;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.WindowMetrics;
import androidx.appcompat.app.ActionBar;
import android.app.ActivityManager;
import androidx.annotation.NonNull;
import com.zalvavia.mm.bean.CreatePayOrderBean;
import com.zalvavia.mm.bean.CreatePayOrderSuccessBean;
import com.zalvavia.mm.bean.EventBusMessageEvent;
import com.zalvavia.mm.dialog.AllClassDialog;
import com.zalvavia.mm.dialog.SeriesLessonsPlayDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import android.app.Dialog;
import android.text.Html;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.zalvavia.mm.bean.EventBusReceiveMessageEvent;
import com.zalvavia.mm.bean.NewReportingBean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Series lesson screen: video playback, course list, comments and watch reporting over WebSocket.
 */
public class SeriesLessonsMessageInfoActivity extends BaseActivity {

    private static final String TAG = "SeriesLessonsMessageInfoActivity";
    private static final String SP_KEY_REPORT_INTERVAL = "reportIntervalSec";
    private static final int LOAD_TIMEOUT_MS = 30000;
    private static final int CONTROLS_TIMEOUT = 5000;
    private static final int MAX_SCROLL_RETRY = 10;

    /**
     * Every view reference below is filled in by init() from activity_series_lessons_message_info.
     * The listeners attached in linish() and setupVideoControls() therefore depend on init()
     * having run first.
     */
    private ImageView ivBackNoPlay, ivBack, ivLove, ivCollect, ivComment, ivFullscreenCustom;
    private ImageView ivGetComment, ivClassIntroduction;
    private RelativeLayout rlNoPlayShow, rlPlayShow, rlVideoControls;
    private LinearLayout llLove, llCollect, llComment, llAnswer, llClassIntroduction;
    private LinearLayout llInfoType, llGetComment;
    private LinearLayout llPersonFoum, llMyFoum, llAllShow, llAllClass;
    private RecyclerView rvClassChapter, rvPersonComment;
    private EditText etMyFoum;
    private TextView tvMyFoumSend, tvLastClass, tvRatingConnect;
    private TextView tvPlayCount, tvCommentNumber, tvTitle, tvClassIntroduction;
    private TextView tvSpeed, tvSpeed0_5, tvSpeed1_0, tvSpeed1_5, tvSpeed1_7_5, tvSpeed2_0;
    private TextView tvComment, tvGetComment, tvAverageRating;
    /**
     * Introduction view from the htmltextview library. updateSeriesCourseInfoUI hides it in favour
     * of the native rendering in ll_intro_content, while the tab handlers still switch it on and
     * off.
     */
    private HtmlTextView tvIntroduction;
    private RatingBar rbMyEvaluate, rbEvaluate;
    /**
     * Spinner driven by showLoadingState from the load, buffering, retry and error paths.
     */
    private ProgressBar pbLoading;
    /**
     * Slide-in speed menu. The container holds a transparent overlay that closes the menu on tap,
     * plus the list of five speed labels.
     */
    private RelativeLayout rlSpeedMenuContainer;
    private LinearLayout llSpeedMenu;
    private View vSpeedMenuOverlay;
    private FrameLayout videoContainer;
    /**
     * The only player on this screen. onDestroy nulls it, so most delayed callbacks check it for
     * null before use.
     */
    private VideoView vvVideo;
    private TextView tvCurrentTime, tvTotalTime, tvClassTitle, tvTeacherName;
    private ImageButton ibPlayPause;
    private SeekBar sbProgress;

    /**
     * stickyContainer is the tab bar that is moved with translationY to stay pinned.
     * stickyPlaceholder is sized to the bar's measured height so the layout keeps that space.
     */
    private View stickyPlaceholder;
    private View stickyContainer;

    /**
     * Set in onServiceConnected and cleared together with binder in unbindWebSocketService. A null
     * value means the service is not bound at the moment.
     */
    private SocketClientService sClientService;
    private EventBus eventBus;
    /**
     * intent is the start request for SocketClientService. bindIntent is set by bindService and
     * doubles as the marker that unbindWebSocketService checks before unbinding.
     */
    private Intent intent;
    private Intent bindIntent;
    /**
     * Periodic progress timer and its task. startProgressMonitoring creates them, and cleanupTimer
     * or stopProgressMonitoring cancels them. The task runs on the Timer's own thread, not on the
     * main thread.
     */
    private Timer videoTimer;
    private TimerTask videoTimerTask;
    private List<SeriesCourseListResultBean.Data.List> list;
    private List<SeriesCourseCommentListResultBean.Data.List> seriesCourseCommentList;
    private SeriesCourseInfoBean seriesCourseInfoBean;
    /**
     * Created lazily by showLoadingDialog for the fetch of all lessons, then reused.
     */
    private ProgressDialog loadingDialog;
    /**
     * Created once in updateCourseListUI over the courseList instance itself. Later changes to
     * courseList therefore only need a notify call to appear.
     */
    private SeriesCourseListAdapter seriesCourseListAdapter;
    private SeriesCourseCommentListAdapter seriesCourseCommentListAdapter;
    /**
     * Latest lesson detail reply. The like, collect, answer, comment and list paths all read its
     * data, and getSeriesCourseList takes the series column id from it.
     */
    private SeriesLessonsMessageBean seriesLessonsMessageBean;
    private SeriesCourseCommentListResultBean seriesCourseCommentListResultBean;
    /**
     * Series reply. It supplies the rating shown in updateSeriesCourseInfoUI, the series id for
     * the comment list, and the data for the purchase dialog.
     */
    private SeriesColumnInfoBean seriesColumnInfoBean;

    /**
     * Hidden in onPause and released in onDestroy when one has been set.
     */
    private MediaController mediaController;
    /**
     * Created by initCourseWebSocket. It is set to null when the lesson is found already complete
     * or the activity is destroyed, and every report path checks it for null first.
     */
    private CourseWebSocketDelegate courseWebSocket;
    private OnReconnectListener reconnectListener;
    /**
     * WeChat SDK handle, registered in onCreate; getWXPay sends payment requests through it.
     */
    private IWXAPI mWxApi;

    // 状态变量

    private boolean isShowComment;
    private boolean allowAnswering;
    /**
     * videoplayer returns at once while this is true.
     */
    private boolean videoEnd = false;
    /**
     * Set by enterFullscreen and cleared by exitFullscreen. It decides what the back icon does and
     * survives recreation through FullscreenState.
     */
    private boolean isFullscreen = false;
    /**
     * Set in onPause. It is cleared only by the delayed task in delayedRestoreVideoProgress, about
     * a second after the next onResume, which uses it to tell a return from the background apart
     * from a first start.
     */
    private boolean isActivityPaused = false;
    private boolean isCourseListLoading = false;
    /**
     * Mirrors the screen orientation. It is refreshed in onCreate, onResume and
     * onConfigurationChanged and by the fullscreen switches, and it controls whether the speed
     * button shows.
     */
    private boolean isLandscape = false;
    private boolean isSpeedButtonVisible = false;
    /**
     * Set before the slide-in starts and cleared before the slide-out starts, so repeated taps do
     * not stack animations.
     */
    private boolean isSpeedMenuShowing = false;
    /**
     * True while the seek bar is being dragged. updateProgressRunnable stops rescheduling itself
     * while this is set.
     */
    private boolean isSeeking = false;
    /**
     * Whether stickyContainer is currently translated to the top. checkStickyPosition changes
     * elevation only when this flag flips.
     */
    private boolean isSticky = false;

    /**
     * Resume position in milliseconds, chosen in updateSeriesCourseInfoUI: the local save first,
     * then the server's progress. executePlayAfterWatchInit and restoreVideoProgress seek to it.
     */
    private int playTime;

    /**
     * Last known player position in milliseconds. saveVideoProgress and onPause refresh it, and it
     * is carried across recreation in FullscreenState.
     */
    private int currentPosition;
    /**
     * playStatus and playType are restored from FullscreenState in onCreate and handed back in
     * onRetainCustomNonConfigurationInstance.
     */
    private int playStatus;
    private int playType;
    /**
     * Read from the intent. A value of 2 makes the completion listener rewind this lesson instead
     * of moving to the next one.
     */
    private int collectionType;
    /**
     * Report interval in seconds, read in onResume from userInfo under reportIntervalSec, falling
     * back to watchRecordTime, and then copied into reportIntervalSec.
     */
    private int watchRecordTime;
    private int scrollRetryCount = 0;
    /**
     * Single-element array so the listener lambdas in videoplayer and handleVideoError can
     * increment it. It is reset only when the URL differs from retryVideoUrl, so all retries of
     * one URL share the count.
     */
    private final int[] videoRetryCount = {0};
    /**
     * URL that the current retry count belongs to.
     */
    private String retryVideoUrl;
    private int stickyHeight = 0;
    private int page = 1;
    private int limit = 10;

    /**
     * Indexes 0 to 4 hold 0.5x, 1.0x, 1.5x, 1.75x and 2.0x. Each speed label's listener in linish
     * picks its entry by index.
     */
    private List<Float> speedOptions = Arrays.asList(new Float[]{0.5F, 1.0F, 1.5F, 1.75F, 2.0F});
    private int currentSpeedIndex = 1;
    private float currentPlaybackSpeed = 1.0F;

    /**
     * Guards the watch-init request, so a second onPrepared while a request is in flight does not
     * start another one.
     */
    private boolean isWatchInitRequesting = false;
    /**
     * True while courseList holds fewer items than the server's total count. It gates load-more
     * and the page loading done for scrolls.
     */
    private boolean hasMoreData = true;
    /**
     * Set while a scroll to the playing lesson waits for more pages. triggerPendingScroll clears
     * it, and checkPendingScroll clears it when it gives up.
     */
    private boolean isScrollPending = false;
    private boolean isStateMonitorRunning = false;
    /**
     * Allows one pause report per pause cycle across ivBack, togglePlayPause, onPause and the
     * state monitor. It is reset in onResume and on every lesson switch.
     */
    private boolean pauseAlreadyReported = false;
    /**
     * Playing state last seen by the 500 ms state monitor. It is set when playback starts and
     * cleared in onPause, so the monitor reports only real transitions.
     */
    private boolean wasPlaying = false;
    /**
     * Set at the start of onDestroy; delayed callbacks check it before touching the player or
     * reconnecting.
     */
    private boolean isActivityDestroyed = false;
    /**
     * Wall-clock time of the last progress report. The timer task skips a tick unless a full
     * interval has passed since this time.
     */
    private long lastProgressReportMs = 0L;

    /**
     * Built with the current thread's looper during field initialisation, which for an Activity is
     * the main thread. It drives the one-second progress refresh and the control-bar auto-hide.
     */
    private Handler controlsHandler = new Handler();
    /**
     * Posted five seconds ahead by resetControlsTimeout. Every interaction with the controls
     * reposts it.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideVideoControls();
        }
    };
    // 播放中且未拖动时每秒刷新一次进度
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Once playback pauses or a drag starts, the chain ends here without reposting, so
            // startProgressUpdate must be called to restart it.
            if (vvVideo != null && vvVideo.isPlaying() && !isSeeking) {
                updateVideoProgress();
                controlsHandler.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Watchdog for loading a source. startLoadTimeoutMonitor posts it 30 s ahead, and the prepared
     * and error paths cancel it. If it fires, playback stops and the retry dialog opens.
     */
    private Handler loadTimeoutHandler = new Handler();
    private Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (vvVideo != null && !isFinishing()) {
                Log.e(TAG, "视频加载超时（30000ms）");
                showLoadingState(false);
                vvVideo.stopPlayback();
                showRetryDialog("视频加载超时，请检查网络后重试");
            }
        }
    };
    /**
     * Bound explicitly to the main looper, so the state monitor reads the VideoView on the UI
     * thread.
     */
    private Handler stateMonitorHandler = new Handler(Looper.getMainLooper());

    /**
     * Rebuilt by each setupPlaybackStateMonitoring call and nulled by stopPlaybackStateMonitoring.
     */
    private Runnable stateMonitorRunnable;

    /**
     * Id from the lesson detail reply. It is passed to the WebSocket connect call and stored as
     * column_course_plan_id.
     */
    private int columnCoursePlanId;
    /**
     * seriesId comes from the intent. courseId also starts from the intent but is replaced by the
     * lesson reply's id once that reply arrives.
     */
    private int seriesId;
    private int courseId;
    /**
     * Comment text and star rating used by the inline send button.
     */
    private String myFoumText;
    private float ratingNumber;
    /**
     * Last like and collect actions sent: 1 asks to set and 2 asks to undo, chosen from the
     * current is_like and is_collect values.
     */
    private int isLike = 1;
    private int isCollect = 1;

    /**
     * Scroll offset, in pixels inside the scroll view, at which the tab bar starts pinning.
     * updateStickyOriginalTop recomputes it after layout changes.
     */
    private int stickyOriginalTop = 0;
    /**
     * Every page of lessons gathered by loadAllCourses for the all-lessons dialog. It is kept
     * apart from courseList, which backs the horizontal list and grows one page at a time.
     */
    private List<SeriesCourseListResultBean.Data.List> allCoursesList = new ArrayList<>();
    /**
     * Completion and in-flight markers for allCoursesList. The all-lessons button reads both
     * before deciding whether to fetch again.
     */
    private boolean isAllCoursesLoaded = false;
    private boolean isLoadingAllCourses = false;
    /**
     * True while the current lesson is unpaid. getSeriesCourseInfo and delayedRestoreVideoProgress
     * refuse to play while it holds.
     */
    private boolean isPaymentBlocked = false;
    /**
     * True once the server says this lesson was finished. Progress reporting and the WebSocket
     * connection are skipped while it holds.
     */
    private boolean isPlaybackCompleted = false;
    /**
     * Set only after the watch-init request returns 200, or when it is skipped for an unknown
     * duration. Every progress report requires it.
     */
    private boolean watchInitSucceeded = false;
    /**
     * Marks a first report that came due while the WebSocket was not connected;
     * trySendPendingFirstReport consumes it.
     */
    private boolean pendingFirstReportAfterConnect = false;
    /**
     * Seconds between periodic progress reports. A value of zero or less means no periodic reports
     * run.
     */
    private int reportIntervalSec = 0;
    /**
     * Sampled in onPause before the player is paused, so onResume can restart playback that the
     * pause interrupted.
     */
    private boolean wasPlayingBeforePause = false;


    private final int PAGE_SIZE = 10;

    /**
     * Page of courseList requested last. getSeriesCourseList increments it for load-more and rolls
     * it back when that request fails.
     */
    private int currentPage = 1;
    /**
     * Single-request guard for getSeriesCourseList. It is set before the request and cleared in
     * every callback.
     */
    private boolean isLoading = false;


    /**
     * Lessons shown in the horizontal list, appended page by page. autoPlayNextVideo and the
     * scroll helpers also search it.
     */
    private List<SeriesCourseListResultBean.Data.List> courseList = new ArrayList<>();

    /**
     * Hook for outside code. The activity's own reconnect handling is registered on the delegate
     * in initCourseWebSocket instead.
     */
    public interface OnReconnectListener {
        void onReconnectSuccess();
    }

    public void setOnReconnectListener(OnReconnectListener listener) {
        this.reconnectListener = listener;
    }

    /**
     * Binding callback. On connect it caches the binder and service, clears the service's
     * new-connection flag, and lets the service go ahead only when a user id and device id are
     * already stored in userInfo.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("CourseMessageInfoActivity", "服务与活动成功绑定");
            binder = (SocketClientService.SocketClientBinder) service;
            sClientService = binder.getService();
            if (sClientService != null) {
                // 重置新连接标记
                sClientService.resetNewConnectFlag();
                Log.d(TAG, "Service绑定后重置新连接标志");
            }
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            int userId = sharedPreferences.getInt("ID", 0);
            String deviceId = sharedPreferences.getString("deviceId", "");
            // Both values come from the userInfo preferences; without a stored user id and device
            // id, the service is not told that its parameters are ready.
            if (userId > 0 && !TextUtils.isEmpty(deviceId)) {
                sClientService.notifyParamsReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("CourseMessageInfoActivity", "服务与活动成功断开");
        }
    };

    /**
     * Non-null exactly while the service is bound. isServiceBound reads it and
     * unbindWebSocketService clears it.
     */
    private SocketClientService.SocketClientBinder binder;


    /**
     * Snapshot handed from onRetainCustomNonConfigurationInstance to the recreated activity.
     * onCreate restores only the fullscreen, orientation, position, status and type fields from
     * it.
     */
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

        FullscreenState(boolean isFullscreen, boolean isLandscape,
                        int currentPosition, int playStatus, int playType,
                        boolean isVideoPlaying, boolean isControlsVisible,
                        int currentSpeedIndex, float currentPlaybackSpeed) {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_lessons_message_info);

        // Registers the app id with the WeChat SDK so getWXPay can send payment requests later.
        mWxApi = WXAPIFactory.createWXAPI(this, ParameterTool.APP_ID, true);
        mWxApi.registerApp(ParameterTool.APP_ID);

        // Starts from the current configuration; a retained FullscreenState below overrides it.
        int orientation = getResources().getConfiguration().orientation;
        isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Non-null only when this instance replaces one that was destroyed by a configuration
        // change.
        FullscreenState savedState = (FullscreenState) getLastCustomNonConfigurationInstance();
        if (savedState != null) {
            // Only five fields are taken back. The playing, controls-visible and speed values are
            // stored in the snapshot but not restored here.
            isFullscreen = savedState.isFullscreen;
            isLandscape = savedState.isLandscape;
            currentPosition = savedState.currentPosition;
            playStatus = savedState.playStatus;
            playType = savedState.playType;
            Log.d(TAG, "恢复全屏状态: isFullscreen=" + isFullscreen);
        }

        // On a new instance the flag still holds its false default at this point, so the delegate
        // is created before any lesson data arrives.
        if (!isPlaybackCompleted) {
            initCourseWebSocket();
        } else {
            Log.d(TAG, "课程已播放完成，跳过 WebSocket 初始化");
            courseWebSocket = null;
        }

        // init must come before linish, because linish attaches listeners to the views that init
        // looks up. linish ends by calling setupVideoControls.
        init();
        linish();
        getPhoneOnlyTag();

        EventBus.getDefault().post(new EventBusNewConnectEvent(false));


        // 重建前处于全屏时，恢复全屏控制条
        if (savedState != null && savedState.isFullscreen) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity may be finishing by the time the 300 ms delay ends.
                    if (isFinishing() || isDestroyed()) return;

                    Log.d(TAG, "onCreate: 重建后恢复全屏控制条");

                    // 确保 ivBack 被隐藏
                    if (ivBack != null) {
                        ivBack.setVisibility(View.GONE);
                    }
                    showVideoControlsInFullscreen();
                }
            }, 300); // 延迟 300ms 确保控件已初始化
        } else {
            // 正常进入非全屏时，确保 ivBack 可见
            if (ivBack != null) {
                ivBack.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Looks up every view and decides from is_show_comment whether the tab bar and the
     * introduction show. It also installs load-more on the horizontal lesson list, measures the
     * tab bar once, and attaches the sticky scroll handling.
     */
    private void init() {
        stickyContainer = findViewById(R.id.sticky_container);

        // Defaults to false, which hides both the tab bar and the introduction.
        isShowComment = getSharedPreferences("userInfo",MODE_PRIVATE).getBoolean("is_show_comment",false);

        stickyPlaceholder = findViewById(R.id.sticky_placeholder);
        llInfoType = findViewById(R.id.ll_info_type);
        tvTeacherName = findViewById(R.id.tv_teacher_name);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvPlayCount = findViewById(R.id.tv_play_count);
        llLove = findViewById(R.id.ll_love);
        llCollect = findViewById(R.id.ll_collect);
        llAnswer = findViewById(R.id.ll_answer);
        vvVideo = findViewById(R.id.vv_video);
        videoContainer = findViewById(R.id.videoContainer);
        ivLove = findViewById(R.id.iv_love);
        ivCollect = findViewById(R.id.iv_collect);
        tvLastClass = findViewById(R.id.tv_last_class);

        rlPlayShow = findViewById(R.id.rl_play_show);
        rlNoPlayShow = findViewById(R.id.rl_no_play_show);
        ivBackNoPlay = findViewById(R.id.iv_back_no_play);

        //课程目录
        rvClassChapter = findViewById(R.id.rv_class_chapter);
        // Load-more for the horizontal list. Only a rightward scroll (dx > 0) counts, and it fires
        // once the second-to-last item is visible.
        rvClassChapter.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dx > 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                        // Example: with 10 items loaded, first visible item 6 and 3 children on
                        // screen, 6 + 3 = 9 >= 9, so the next page is requested.
                        if (!isLoading && hasMoreData && (visibleItemCount + firstVisibleItem) >= totalItemCount - 1) {
                            Log.d("SeriesLessonsMessageInfoActivity", "触发加载更多，当前页数: " + currentPage);
                            loadMoreCourses();
                        }
                    }
                }
            }
        });

        llAllClass = findViewById(R.id.ll_all_class);

        tvIntroduction = findViewById(R.id.tv_introduction);

        if (isShowComment) {
            stickyContainer.setVisibility(View.VISIBLE);
            tvIntroduction.setVisibility(View.VISIBLE);
        } else {
            stickyContainer.setVisibility(View.GONE);
            tvIntroduction.setVisibility(View.GONE);
        }

        llComment = findViewById(R.id.ll_comment);

        llPersonFoum = findViewById(R.id.ll_person_foum);
        rvPersonComment = findViewById(R.id.rv_person_comment);

        llGetComment = findViewById(R.id.ll_get_comment);
        llClassIntroduction = findViewById(R.id.ll_class_introduction);
        tvCommentNumber = findViewById(R.id.tv_comment_number);

        llInfoType = findViewById(R.id.ll_info_type);
        ivClassIntroduction = findViewById(R.id.iv_class_introduction);
        ivComment = findViewById(R.id.iv_comment);
        ivGetComment = findViewById(R.id.iv_get_comment);
        tvClassIntroduction = findViewById(R.id.tv_class_introduction);
        tvComment = findViewById(R.id.tv_comment);
        tvGetComment = findViewById(R.id.tv_get_comment);

        llAllShow = findViewById(R.id.ll_all_show);
        pbLoading = findViewById(R.id.pb_loading);
        llMyFoum = findViewById(R.id.ll_my_foum);
        etMyFoum = findViewById(R.id.et_my_foum);
        tvMyFoumSend = findViewById(R.id.tv_my_foum_send);
        rbMyEvaluate = findViewById(R.id.rb_my_evaluate);
        tvClassTitle = findViewById(R.id.tv_class_title);
        tvAverageRating = findViewById(R.id.tv_average_rating);
        tvRatingConnect = findViewById(R.id.tv_rating_connect);
        rbEvaluate = findViewById(R.id.rb_evaluate);

        // 初始化倍速选择菜单
        rlSpeedMenuContainer = findViewById(R.id.rl_speed_menu_container);
        llSpeedMenu = findViewById(R.id.ll_speed_menu);
        vSpeedMenuOverlay = findViewById(R.id.v_speed_menu_overlay);
        tvSpeed0_5 = findViewById(R.id.tv_speed_0_5);
        tvSpeed1_0 = findViewById(R.id.tv_speed_1_0);
        tvSpeed2_0 = findViewById(R.id.tv_speed_2_0);
        tvSpeed1_5 = findViewById(R.id.tv_speed_1_5);
        tvSpeed1_7_5 = findViewById(R.id.tv_speed_1_7_5);
        
        // 初始化视频控制栏
        rlVideoControls = findViewById(R.id.rl_video_controls);
        ibPlayPause = findViewById(R.id.ib_play_pause);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        sbProgress = findViewById(R.id.sb_progress);
        tvSpeed = findViewById(R.id.tv_speed);
        ivFullscreenCustom = findViewById(R.id.iv_fullscreen);

        // Runs on the first layout pass only, because it removes itself; the placeholder then
        // takes the tab bar's measured height.
        llInfoType.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                stickyHeight = llInfoType.getHeight();
                if (stickyPlaceholder != null) {
                    ViewGroup.LayoutParams params = stickyPlaceholder.getLayoutParams();
                    params.height = stickyHeight;
                    stickyPlaceholder.requestLayout();
                }

                // Measured in the same layout pass, so the threshold and the placeholder height
                // agree.
                updateStickyOriginalTop();

                llInfoType.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Finds the page's scroll view and routes its scroll offset into checkStickyPosition.
        setupScrollListener();
        
        // 初始化倍速按钮的可见性
        updateSpeedButtonVisibility();
    }
    
    /**
     * 更新倍速按钮的可见性
     * 只有在横屏或全屏时显示，非横屏非全屏时隐藏
     */
    private void updateSpeedButtonVisibility() {
        // The speed button shows only in landscape or fullscreen, and isSpeedButtonVisible mirrors
        // the result. The change is posted through runOnUiThread because rotation and fullscreen
        // paths also call this.
        if (tvSpeed == null) {
            return;
        }
        
        // 在主线程中更新UI（确保线程安全）
        runOnUiThread(() -> {
            // 只有横屏（isLandscape）或全屏（isFullscreen）时显示倍速按钮
            if (isLandscape || isFullscreen) {
                tvSpeed.setVisibility(View.VISIBLE);
                isSpeedButtonVisible = true;
            } else {
                tvSpeed.setVisibility(View.GONE);
                isSpeedButtonVisible = false;
            }
            Log.d("SeriesLessonsMessageInfoActivity", "更新倍速按钮可见性: 横屏=" + isLandscape + ", 全屏=" + isFullscreen + ", 可见=" + tvSpeed.getVisibility());
        });
    }

    private void setupScrollListener() {
        View rootView = findViewById(android.R.id.content);
        if (rootView instanceof ViewGroup) {
            findAndSetupScrollView((ViewGroup) rootView);
        }
    }

    /**
     * Depth-first search. A scroll view that is a direct child ends the search at this level, but
     * recursing into a child group does not stop the loop, so scroll views in separate branches
     * each get a listener.
     */
    private void findAndSetupScrollView(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ScrollView || child instanceof NestedScrollView) {
                setupScrollViewListener(child);
                return;
            } else if (child instanceof ViewGroup) {
                findAndSetupScrollView((ViewGroup) child);
            }
        }
    }

    /**
     * Both kinds pass the absolute vertical scroll offset to checkStickyPosition. ScrollView goes
     * through the view-tree observer, and NestedScrollView through its own listener.
     */
    private void setupScrollViewListener(View scrollView) {
        if (scrollView instanceof ScrollView) {
            ScrollView sv = (ScrollView) scrollView;
            sv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollY = sv.getScrollY();
                    checkStickyPosition(scrollY);
                }
            });
        } else if (scrollView instanceof NestedScrollView) {
            NestedScrollView nsv = (NestedScrollView) scrollView;
            nsv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    checkStickyPosition(scrollY);
                }
            });
        }
    }

    /**
     * Pins the tab bar by translating it down by how far the page has scrolled past the bar's
     * layout top, so the bar stays at the scroll view's visible top edge.
     */
    private void checkStickyPosition(int scrollY) {
        if (stickyContainer == null || stickyPlaceholder == null) {
            return;
        }
        
        // 添加调试日志（接近阈值或每200px打印一次，避免日志过多）
        if (Math.abs(scrollY - stickyOriginalTop) < 50 || scrollY % 200 == 0) {
            Log.d("SeriesLessonsMessageInfoActivity", "滚动检测: scrollY=" + scrollY + ", stickyOriginalTop=" + stickyOriginalTop);
        }
        
        // At or past the threshold the bar is pinned; below it, the bar goes back to its layout
        // position.
        if (scrollY >= stickyOriginalTop) {
            // 原生吸顶：通过translationY将视图固定在顶部
            if (!isSticky) {
                isSticky = true;
                // 添加阴影
                stickyContainer.setElevation(dpToPx(4)); // 4dp高度
                Log.d("SeriesLessonsMessageInfoActivity", "进入吸顶模式，scrollY=" + scrollY);
            }
            // 设置translationY，将视图从原位置移动到顶部
            float translationY = -(stickyContainer.getTop() - scrollY);
            stickyContainer.setTranslationY(translationY);
            
        } else {
            // 回到原位置
            if (isSticky) {
                isSticky = false;
                // Translation and elevation are reset only on the change from pinned back to
                // normal.
                stickyContainer.setTranslationY(0);
                stickyContainer.setElevation(0); // 移除阴影
                Log.d("SeriesLessonsMessageInfoActivity", "退出吸顶模式，scrollY=" + scrollY);
            }
        }
    }

    /**
     * Computes the pin threshold as the container's on-screen y minus the scroll view's on-screen
     * y, then resizes the placeholder. Example: a container at y=900 and a scroll view at y=100
     * give a threshold of 800 px.
     */
    private void updateStickyOriginalTop() {
        if (stickyContainer == null) {
            return;
        }
        int[] location = new int[2];
        stickyContainer.getLocationOnScreen(location);
        View scrollView = findScrollViewRoot();
        if (scrollView != null) {
            int[] scrollLoc = new int[2];
            scrollView.getLocationOnScreen(scrollLoc);
            stickyOriginalTop = location[1] - scrollLoc[1];
        } else {
            // Without a scroll view, falls back to summing parent tops up to the nearest scroll
            // view.
            stickyOriginalTop = computeRealTop(stickyContainer);
        }
        
        // 确保占位符高度正确（用于在绝对定位时保持布局空间）
        if (stickyPlaceholder != null) {
            ViewGroup.LayoutParams params = stickyPlaceholder.getLayoutParams();
            // 使用之前测量的stickyHeight，如果未测量则使用stickyContainer的实际高度
            params.height = stickyHeight > 0 ? stickyHeight : stickyContainer.getHeight();
            stickyPlaceholder.requestLayout();
        }
        
        Log.d("SeriesLessonsMessageInfoActivity", "吸顶真实触发阈值修正为: " + stickyOriginalTop + "px");
    }

    /**
     * Walks up from the view, summing getTop of the view and each ancestor. It stops after the
     * first ScrollView or NestedScrollView, whose own top is included.
     */
    private int computeRealTop(View view) {
        int top = view.getTop();
        ViewParent parent = view.getParent();
        while (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            top += vg.getTop();
            if (vg instanceof ScrollView || vg instanceof NestedScrollView) {
                break;
            }
            parent = vg.getParent();
        }
        return top;
    }

    /**
     * Returns the first scroll view found depth-first under the content root, or null.
     */
    private View findScrollViewRoot() {
        View rootView = findViewById(android.R.id.content);
        if (rootView instanceof ViewGroup) {
            return scanScroll((ViewGroup) rootView);
        }
        return null;
    }

    private View scanScroll(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ScrollView || child instanceof NestedScrollView) {
                return child;
            } else if (child instanceof ViewGroup) {
                View result = scanScroll((ViewGroup) child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * 监听各种按钮
     */
    private void linish() {

        // 返回按钮
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In fullscreen the back icon only leaves fullscreen. Otherwise it sends a pause
                // report if one is still owed, then a close report, and finishes.
                if (isFullscreen) {
                    // 全屏时返回非全屏，不退出 Activity
                    exitFullscreen();
                } else {
                    // 先判断是否该上报 pause（播放器存活 + 未播完 + 未上报过 + 初始化成功）
                    int progressSec = (vvVideo != null) ? (vvVideo.getCurrentPosition() / 1000) : 0;
                    // progressSec falls back to 0 when the player is gone. Setting
                    // pauseAlreadyReported here keeps onPause, which finish() leads to, from
                    // sending a second pause.
                    if (!pauseAlreadyReported && !isPlaybackCompleted && watchInitSucceeded
                            && courseWebSocket != null && vvVideo != null) {
                        courseWebSocket.reportProgress("pause", progressSec);
                        pauseAlreadyReported = true;
                        Log.d("SeriesLessonsMessageInfoActivity", "ivBack: pause 上报，进度=" + progressSec + "s");
                    }
                    // close 始终上报（用户主动关闭页面）
                    if (courseWebSocket != null) {
                        courseWebSocket.reportProgress("close", progressSec);
                        Log.d("SeriesLessonsMessageInfoActivity", "ivBack: close 上报，进度=" + progressSec + "s");
                    }
                    // finish leads to onPause and onDestroy, which find pauseAlreadyReported
                    // already set.
                    finish();
                }
            }
        });

        // 关闭按钮
        ivBackNoPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the unpaid screen finishes the activity without sending any progress
                // reports.
                finish();
            }
        });
        // 点赞
        llLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seriesLessonsMessageBean == null || seriesLessonsMessageBean.getData() == null) {
                    return;
                }
                // The tap sends the opposite of the current state: is_like 1 sends 2, and anything
                // else sends 1. getSeriesCourseLike writes the new value back on success, so the
                // next tap flips it again.
                if (seriesLessonsMessageBean.getData().getIs_like() == 1) {
                    isLike = 2;
                    getSeriesCourseLike(isLike); // 已点赞时传2（取消点赞）
                } else {
                    isLike = 1;
                    getSeriesCourseLike(isLike); // 未点赞时传1（点赞）
                }

            }
        });

        // 收藏
        llCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seriesLessonsMessageBean == null || seriesLessonsMessageBean.getData() == null) {
                    return;
                }
                // Same toggle as likes: is_collect 1 sends 2, and anything else sends 1.
                if (seriesLessonsMessageBean.getData().getIs_collect() == 1) {
                    isCollect = 2;
                    getSeriesCourseCollect(isCollect); // 已收藏时传2（取消收藏）
                } else {
                    isCollect = 1;
                    getSeriesCourseCollect(isCollect); // 未收藏时传1（收藏）
                }

            }
        });

        // 答题
        llAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != seriesLessonsMessageBean) {
                    // is_answe 0 means no attempts remain, so the row is made unclickable and
                    // later taps do nothing.
                    if (seriesLessonsMessageBean.getData().getIs_answe() == 0) {
                        // The row is also disabled after a correct answer in updateRecordListUI.
                        llAnswer.setFocusable(false);
                        llAnswer.setClickable(false);
                        Toast.makeText(SeriesLessonsMessageInfoActivity.this, "答题机会已用完", Toast.LENGTH_LONG).show();
                    } else {
                        getAnswerDialog();
                    }
                }


            }
        });

        // 全部课程
        llAllClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果正在加载，提示用户
                if (isLoadingAllCourses) {
                    Toast.makeText(SeriesLessonsMessageInfoActivity.this, "正在加载课程列表...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Without a complete cached list, the tap starts loadAllCourses, which opens the
                // dialog itself when the last page arrives.
                if (!isAllCoursesLoaded || allCoursesList == null || allCoursesList.isEmpty()) {
                    // 如果未加载或加载为空，重新请求
                    loadAllCourses();
                    return;
                }

                // 如果已加载，直接展示弹框
                showAllClassDialog(allCoursesList);
            }
        });


        // 获取评论
        llComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comments tab: only the comment indicator shows, the comment label turns red, and
                // the list is fetched again on every tap.
                ivClassIntroduction.setVisibility(View.GONE);
                ivComment.setVisibility(View.VISIBLE);
                ivGetComment.setVisibility(View.GONE);
                tvClassIntroduction.setTextColor(Color.parseColor("#ff101828"));
                tvComment.setTextColor(Color.parseColor("#ffdc2626"));
                tvGetComment.setTextColor(Color.parseColor("#ff101828"));
                tvIntroduction.setVisibility(View.GONE);
                llPersonFoum.setVisibility(View.VISIBLE);
                // The inline comment box stays hidden on this tab.
                llMyFoum.setVisibility(View.GONE);
                // 请求列表评论
                getSeriesColumnCommentList();
            }
        });

        // 我要评论
        llGetComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The write-comment tab opens the evaluation dialog titled with the current
                // lesson. It needs seriesLessonsMessageBean to be loaded.
                ivClassIntroduction.setVisibility(View.GONE);
                ivComment.setVisibility(View.GONE);
                ivGetComment.setVisibility(View.VISIBLE);
                tvClassIntroduction.setTextColor(Color.parseColor("#ff101828"));
                tvComment.setTextColor(Color.parseColor("#ff101828"));
                tvGetComment.setTextColor(Color.parseColor("#ffdc2626"));
                llPersonFoum.setVisibility(View.GONE);
                new EvaluatePersonDialog(SeriesLessonsMessageInfoActivity.this)
                        .setTitle(seriesLessonsMessageBean.getData().getTitle())
                        .setHint("说说你对课程的看法吧")
                        .setOnConfirmListener(new EvaluatePersonDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm(String content, Float rating) {
                                float rate = rating == null ? 0.0f : rating;
                                // A null rating from the dialog is sent as 0, through the same
                                // submission the inline send button uses.
                                getSeriesCourseComment(content,rate);
                                ivComment.setVisibility(View.VISIBLE);
                                ivClassIntroduction.setVisibility(View.GONE);
                                ivGetComment.setVisibility(View.GONE);

                            }
                        }).show();


            }
        });
        // 课程简介
        llClassIntroduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Introduction tab: shows the HtmlTextView and hides both comment areas.
                ivClassIntroduction.setVisibility(View.VISIBLE);
                ivComment.setVisibility(View.GONE);
                ivGetComment.setVisibility(View.GONE);
                // 设置文字颜色
                tvClassIntroduction.setTextColor(Color.parseColor("#ffdc2626"));
                tvComment.setTextColor(Color.parseColor("#ff101828"));
                tvGetComment.setTextColor(Color.parseColor("#ff101828"));
                tvIntroduction.setVisibility(View.VISIBLE);
                llPersonFoum.setVisibility(View.GONE);
                llMyFoum.setVisibility(View.GONE);
            }
        });

        // 我要评论
        etMyFoum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 先清除其他区域焦点
                clearOtherFocus();
                // 让 etMyFoum 获取焦点
                etMyFoum.requestFocus();
                // 强制弹出键盘
                showSoftKeyboard(etMyFoum);
            }
        });

        // Only the send button's look follows the text; the send handler posts whatever myFoumText
        // holds.
        etMyFoum.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Kept in a field because the send handler reads it rather than the EditText.
                myFoumText = s.toString();
                if (myFoumText != null && !myFoumText.isEmpty()) {
                    tvMyFoumSend.setTextColor(Color.parseColor("#FFFFFF"));
                    tvMyFoumSend.setBackgroundResource(R.drawable.bg_progress_red);
                } else {
                    tvMyFoumSend.setTextColor(Color.parseColor("#5c000000"));
                    tvMyFoumSend.setBackgroundResource(R.drawable.background_foum_bg);
                }

            }
        });

        // 发送评论
        tvMyFoumSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the typed text together with the star rating last reported by
                // rbMyEvaluate.
                hideSoftKeyboard();
                getSeriesCourseComment(myFoumText,ratingNumber);
            }
        });

        rbMyEvaluate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.e("TAG", "onRatingChanged: ratingBar" + ratingBar + "rating" + rating + fromUser);
                // Stored for the send handler; it stays 0 until the bar changes.
                ratingNumber = rating;
            }
        });

        // 给透明遮罩加点击监听（点击外部收起）
        vSpeedMenuOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSpeedMenu(); // 收起倍速菜单
            }
        });

        // 单个选项的点击事件绑定
        tvSpeed0_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 调用倍速设置方法，传入0.5倍
                setPlaybackSpeed(speedOptions.get(0).floatValue());
                // 选中项标红
                tvSpeed0_5.setTextColor(Color.parseColor("#ff0000"));
                // 重置其他选项的选中状态
                tvSpeed1_0.setTextColor(Color.parseColor("#ffffff"));
                // Each speed label repaints all five labels so exactly one is red. The highlight
                // changes even when setPlaybackSpeed fails and shows its error toast.
                tvSpeed2_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_7_5.setTextColor(Color.parseColor("#ffffff"));
                // 点击后收起菜单
                hideSpeedMenu();
            }
        });

        tvSpeed1_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 传入1.0倍
                setPlaybackSpeed(speedOptions.get(1).floatValue());
                // 选中项标红
                tvSpeed1_0.setTextColor(Color.parseColor("#ff0000"));
                // 重置其他选项的选中状态
                tvSpeed0_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed2_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_7_5.setTextColor(Color.parseColor("#ffffff"));
                hideSpeedMenu();
            }
        });

        // Index 4 of speedOptions is 2.0x; the 1.5x and 1.75x labels use indexes 2 and 3.
        tvSpeed2_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 传入2.0倍
                setPlaybackSpeed(speedOptions.get(4).floatValue());
                // 选中项标红，重置其他选项的选中状态
                tvSpeed2_0.setTextColor(Color.parseColor("#ff0000"));
                tvSpeed1_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed0_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_7_5.setTextColor(Color.parseColor("#ffffff"));

                hideSpeedMenu();
            }
        });

        tvSpeed1_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 传入1.5倍
                setPlaybackSpeed(speedOptions.get(2).floatValue());
                // 选中项标红，重置其他选项的选中状态
                tvSpeed1_5.setTextColor(Color.parseColor("#ff0000"));
                tvSpeed1_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed2_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed0_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_7_5.setTextColor(Color.parseColor("#ffffff"));
                hideSpeedMenu();
            }
        });

        tvSpeed1_7_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 传入1.75倍
                setPlaybackSpeed(speedOptions.get(3).floatValue());
                // 选中项标红，重置其他选项的选中状态
                tvSpeed1_7_5.setTextColor(Color.parseColor("#ff0000"));
                tvSpeed1_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed2_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed0_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_5.setTextColor(Color.parseColor("#ffffff"));
                hideSpeedMenu();

            }
        });


        // Attaches the custom control-bar handlers last, after every other listener.
        setupVideoControls();
    }


    /**
     * Runs the whole setup on every resume. It re-reads the intent extras and the report interval,
     * requests the series (which leads to the lesson and the player), makes sure the service is
     * running and bound, registers for events, schedules progress restoration, and restarts
     * playback that onPause interrupted.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 重置暂停标记，允许在新的暂停周期内正常上报
        pauseAlreadyReported = false;

        // 如果因支付而阻止播放，确保视频不播放
        if (isPaymentBlocked && vvVideo != null) {
            // An unpaid lesson has its source cleared, so nothing can resume it.
            vvVideo.stopPlayback();
            vvVideo.setVideoURI(null);
        }

        // 检测当前屏幕方向
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // 检查并显示返回键
        checkAndShowBackButton();

        // 如果是横屏，确保控制条显示
        if (isLandscape && isFullscreen && rlVideoControls != null) {
            // 延迟显示控制条，确保UI已经准备好
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !isDestroyed()) {
                        Log.d("SeriesLessonsMessageInfoActivity", "onResume: 横屏状态，显示控制条");
                        showVideoControlsInFullscreen();
                    }
                }
            }, 100);
        }
        //初始化Intent
        Intent getIntent =  getIntent();
        // seriesId stays as the intent gives it and is used for the socket connect and the payment
        // order. courseId may be replaced when the lesson reply arrives.
        seriesId = getIntent.getIntExtra("seriesId",0);
        courseId =  getIntent.getIntExtra("courseId", 0);
        collectionType = getIntent.getIntExtra("collectionType",0);
        // 读取上报周期（优先使用 reportIntervalSec，回退 watchRecordTime）
        SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
        // Example: with reportIntervalSec missing and watchRecordTime at 30, the interval is 30 s.
        // With both missing it stays 0, and no periodic reports run.
        watchRecordTime = userInfo.getInt("reportIntervalSec", 0);
        if (watchRecordTime <= 0) {
            watchRecordTime = userInfo.getInt("watchRecordTime", 0);
        }
        // Copied so the timers use this session's interval. startProgressMonitoring reads the
        // preferences again only when the value is 0 or less.
        reportIntervalSec = watchRecordTime;
        Log.d("SeriesLessonsMessageInfoActivity", "本会话上报周期: " + reportIntervalSec + "s");
        Log.e("SeriesLessonsMessageInfoActivity", "onResume: courseId"+courseId+"columnId0columnPlaId0columnCoursePlanId"+columnCoursePlanId+"playStatus"+playStatus);
        //获取专栏信息和课程信息
        getSeriesColumnInfo(seriesId);
        // 清除其他课程的进度
        clearOtherVideoProgress(courseId);
        
        // 检查播放完成状态
        boolean isCompleted = checkIfPlaybackCompleted();
        // isCompleted is only logged here. The call above also clears a stale completion mark,
        // together with this lesson's saved position.
        Log.d("SeriesLessonsMessageInfoActivity", "=== onResume() 状态检查 ===");
        Log.d("SeriesLessonsMessageInfoActivity", "播放完成状态: " + isCompleted);
        Log.d("SeriesLessonsMessageInfoActivity", "isActivityPaused: " + isActivityPaused);
        
        // 检查视频播放状态
        if (vvVideo != null) {
            boolean isVideoPlaying = vvVideo.isPlaying();
            Log.d("SeriesLessonsMessageInfoActivity", "onResume检查视频播放状态: " + (isVideoPlaying ? "播放中" : "已暂停"));
            // Only the playing case is synced; a paused player keeps whatever icon it has.
            if (isVideoPlaying) {
                // 如果视频在播放，确保UI状态同步
                updatePlayState(true);
            }
        }
        // 确保WebSocket服务已连接
        ensureWebSocketServiceConnected();
        // 延迟500ms后通知Service启动WebSocket（等待参数就绪）
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // 直接检查SharedPreferences中的参数是否已保存
            SharedPreferences userInfo2 = getSharedPreferences("userInfo", MODE_PRIVATE);
            // Read again after 500 ms because the login values may be written in the meantime. The
            // service is only told if it is bound.
            int userId = userInfo2.getInt("ID", 0);
            String deviceId = userInfo2.getString("deviceId", "");
            
            if (userId > 0 && !TextUtils.isEmpty(deviceId)) {
                // 参数已保存，通知Service启动WebSocket
                Log.d("SeriesLessonsMessageInfoActivity", "参数已就绪，通知Service启动WebSocket");
                if (binder != null && sClientService != null) {
                    sClientService.notifyParamsReady();
                }
            } else {
                Log.w("SeriesLessonsMessageInfoActivity", "参数仍未就绪，userId=" + userId + ", deviceId=" + deviceId);
            }
        }, 500);
        //启动EventBus
        eventBus = EventBus.getDefault();
        // Paired with the unregister in onPause, so each resume registers exactly once.
        eventBus.register(SeriesLessonsMessageInfoActivity.this);
        // 延迟恢复播放进度
        delayedRestoreVideoProgress();
        // 更新速度按钮可见性
        updateSpeedButtonVisibility();
        // 如果应用从后台回来时应该播放但当前是暂停状态，恢复播放
        if (wasPlayingBeforePause && vvVideo != null && !isPlaybackCompleted) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The guards are checked again after the delay because the activity may have
                // paused or been destroyed meanwhile.
                if (!isActivityDestroyed && !isActivityPaused && vvVideo != null && !vvVideo.isPlaying() && !isPlaybackCompleted) {
                    // 恢复播放
                    vvVideo.start();
                    updatePlayState(true);
                    startProgressUpdate();
                    // 恢复上报定时器
                    resetProgressTimer();
                    // resetProgressTimer keeps an older lastProgressReportMs, so a report already
                    // overdue from before the pause can go out on the first tick.
                    Log.d("SeriesLessonsMessageInfoActivity", "从后台返回，resetProgressTimer 已调用，将在 " + reportIntervalSec + "s 后上报");
                    wasPlayingBeforePause = false; // 重置标记
                    // Keeps the state monitor from treating this restart as a transition.
                    wasPlaying = true; // 更新播放状态标记
                }
            }, 600); // 在参数就绪后执行（参数就绪在500ms后）
        }
        // 设置播放状态监听
        setupPlaybackStateMonitoring();
    }

    // 设置初始控制条显示状态
    private void setupVideoControls() {
        // Wires the custom control bar. Every interaction with a control restarts the five-second
        // auto-hide.
        if (rlVideoControls == null) {
            return;
        }

        // 播放/暂停按钮点击事件
        ibPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
                // 重置控制条隐藏计时器
                resetControlsTimeout();
            }
        });

        // 进度条拖动监听
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seek bar progress is treated as a percentage here. Example: progress 25 on a
                // 400000 ms video previews 100000 ms as 01:40. The player only seeks when the drag
                // ends.
                if (fromUser && vvVideo != null) {
                    int duration = vvVideo.getDuration();
                    int newPosition = (int) ((progress / 100.0f) * duration);
                    // 实时更新时间显示（拖动时）- 显示时分秒格式
                    tvCurrentTime.setText(formatTime(newPosition));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the one-second refresh from moving the thumb under the finger.
                isSeeking = true;
                resetControlsTimeout();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
                if (vvVideo != null) {
                    int duration = vvVideo.getDuration();
                    // Same percentage mapping as the preview, applied once on release.
                    int newPosition = (int) ((seekBar.getProgress() / 100.0f) * duration);
                    vvVideo.seekTo(newPosition);
                }
                resetControlsTimeout();
            }
        });

        // 倍速按钮点击事件
        tvSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedMenu();
                resetControlsTimeout();
            }
        });

        ivFullscreenCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
                resetControlsTimeout();
            }
        });

        // 视频区域点击事件 - 显示/隐藏控制条
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideoControls();
            }
        });

        // 控制条区域点击事件（避免冒泡）
        rlVideoControls.setOnClickListener(new View.OnClickListener() {
            // The empty handler consumes taps on the bar, so they do not reach videoContainer and
            // hide the controls.
            @Override
            public void onClick(View v) {
                // 消费点击事件，防止传递到videoContainer
            }
        });

        // 进度条触摸监听 - 实现整个进度条可拖动
        sbProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press anywhere on the bar jumps there at once, using the bar's max rather than
                // a fixed 100. Example: x 150 on a 600 px bar with max 100 gives progress 25 and a
                // seek to a quarter of the duration.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float touchPosition = event.getX();
                    float seekBarWidth = sbProgress.getWidth();
                    float progressRatio = touchPosition / seekBarWidth;

                    // 计算新的进度
                    float newProgress = progressRatio;
                    if (newProgress < 0) newProgress = 0;
                    if (newProgress > 1) newProgress = 1;

                    float maxProgress = sbProgress.getMax();
                    int newProgressValue = (int) (newProgress * maxProgress);
                    sbProgress.setProgress(newProgressValue);

                    // 跳转到相应位置
                    if (vvVideo != null) {
                        int duration = vvVideo.getDuration();
                        int newPosition = (int) (duration * (newProgressValue / maxProgress));
                        if (newPosition < 0) newPosition = 0;
                        if (newPosition > duration) newPosition = duration;
                        vvVideo.seekTo(newPosition);
                        tvCurrentTime.setText(formatTime(newPosition));
                    }

                    // Only ACTION_DOWN is consumed; other actions fall through to the SeekBar's
                    // own handling.
                    return true;
                }
                return false;
            }
        });
    }

    // 切换播放/暂停状态
    private void togglePlayPause() {
        // Pausing sends a single pause report. Resuming sends an immediate progress report and
        // restarts the periodic timer, so the timer's first tick comes a full interval after the
        // resume.
        if (vvVideo == null) return;

        if (vvVideo.isPlaying()) {
            // 当前正在播放，暂停并上报暂停
            vvVideo.pause();
            ibPlayPause.setImageResource(R.drawable.ic_play);
            // 手动暂停时上报暂停进度
            if (!pauseAlreadyReported && watchInitSucceeded && courseWebSocket != null) {
                // Positions are reported in whole seconds: 61500 ms becomes 61.
                int currentPos = vvVideo.getCurrentPosition() / 1000;
                courseWebSocket.reportProgress("pause", currentPos);
                pauseAlreadyReported = true;
                Log.d("SeriesLessonsMessageInfoActivity", "togglePlayPause: pause 上报，进度=" + currentPos + "s");
            }
        } else {
            // 当前暂停，开始播放
            vvVideo.start();
            ibPlayPause.setImageResource(R.drawable.ic_pause);
            startProgressUpdate();
            // 恢复进度上报
            if (watchInitSucceeded && courseWebSocket != null && !isPlaybackCompleted) {
                int currentPos = vvVideo.getCurrentPosition() / 1000;
                // 恢复播放：立即上报
                courseWebSocket.reportProgress("progress", currentPos);
                Log.d("SeriesLessonsMessageInfoActivity", "togglePlayPause: 播放恢复，立即上报 progress=" + currentPos + "s");
            }
            // 恢复播放：更新最后上报时间戳
            lastProgressReportMs = System.currentTimeMillis();
            // lastProgressReportMs was just set, so the timer's interval guard counts from this
            // resume.
            Log.d("SeriesLessonsMessageInfoActivity", "togglePlayPause: 守卫已设置，下次上报需等待 " + reportIntervalSec + "s");
            // 重启进度监听
            stopProgressMonitoring();
            startProgressMonitoring();

            // 标记为正在播放
            wasPlaying = true;
        }
    }

    // 开始进度更新
    private void startProgressUpdate() {
        // 先清除之前的回调，防止重复执行
        controlsHandler.removeCallbacks(updateProgressRunnable);

        // 启动新的进度更新
        controlsHandler.post(updateProgressRunnable);
    }

    // 停止进度更新
    private void stopProgressUpdate() {
        // startProgressUpdate removes any pending run before posting, so only one refresh chain
        // runs; this removes it outright.
        controlsHandler.removeCallbacks(updateProgressRunnable);
    }


    // 更新视频播放进度
    private void updateVideoProgress() {
        // Refreshes both time labels and sets the seek bar to a whole percentage. Example: 90000
        // ms of 360000 ms gives progress 25. An unknown duration (0 or less) leaves the bar where
        // it was.
        if (vvVideo == null) return;

        int currentPosition = vvVideo.getCurrentPosition();
        int duration = vvVideo.getDuration();

        // 更新时间显示 - 显示时分秒格式
        tvCurrentTime.setText(formatTime(currentPosition));
        tvTotalTime.setText(formatTime(duration));

        // 更新进度条
        if (duration > 0) {
            // 计算百分比进度
            int progress = (int) ((float) (currentPosition * 100) / duration);

            // 应用新的进度
            sbProgress.setProgress(progress);
        }

        // 更新缓冲进度
        updateBufferProgress();
    }

    private void updateBufferProgress() {
        if (vvVideo == null) return;
        try {
            // 通过反射获取MediaPlayer实例
            Field mMediaPlayerField = VideoView.class.getDeclaredField("mMediaPlayer");
            mMediaPlayerField.setAccessible(true);
            MediaPlayer mediaPlayer = (MediaPlayer) mMediaPlayerField.get(vvVideo);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 将毫秒数格式化为时分秒格式
     *
     * @param milliseconds 时间（毫秒）
     * @return 格式化后的时间字符串，例如：01:23:45
     */
    private String formatTime(int milliseconds) {
        // Example: 3725000 ms is 3725 s, which prints as 01:02:05; 65000 ms has no hours and
        // prints as 01:05. Hours are not wrapped, so 100 hours prints as 100:00:00.
        int totalSeconds = milliseconds / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    // 切换控制条显示状态
    private void toggleVideoControls() {
        if (rlVideoControls.getVisibility() == View.VISIBLE) {
            hideVideoControls();
        } else {
            showVideoControls();
        }
    }

    // 显示控制条
    private void showVideoControls() {
        // Showing the bar always arms the auto-hide timer.
        rlVideoControls.setVisibility(View.VISIBLE);
        resetControlsTimeout();
    }

    // 隐藏控制条
    private void hideVideoControls() {
        // Removes any pending hide so it cannot fire later.
        rlVideoControls.setVisibility(View.GONE);
        controlsHandler.removeCallbacks(hideControlsRunnable);
    }

    // 重置控制条隐藏计时器
    private void resetControlsTimeout() {
        // Removes then reposts, so only one hide is pending; the bar disappears five seconds after
        // the last interaction.
        controlsHandler.removeCallbacks(hideControlsRunnable);
        controlsHandler.postDelayed(hideControlsRunnable, 5000); // 5秒后自动隐藏
    }

    // 更新视频播放状态
    private void updatePlayState(boolean isPlaying) {

        // Keeps the play/pause icon and the one-second refresh in step with the given state.
        if (ibPlayPause != null) {
            ibPlayPause.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
        }

        if (isPlaying) {
            startProgressUpdate();
        } else {
            stopProgressUpdate();
        }
    }

    // 显示倍速菜单
    private void showSpeedMenu() {
        // The showing flag is set before the 50 ms delayed post, so a second tap in that window
        // does not start a second slide-in.
        if (!isSpeedMenuShowing) {
            isSpeedMenuShowing = true;
            // 将整个倍速菜单容器前置，确保在视频播放器之上
            rlSpeedMenuContainer.bringToFront();

            // 如果是横屏，调整倍速菜单位置
            if (isFullscreen) {
                // In fullscreen, the container is resized to a quarter of the screen first.
                adjustSpeedMenuForLandscape();
            }

            // 使用 Handler 延迟获取宽度，确保布局已完成
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (rlSpeedMenuContainer == null || llSpeedMenu == null) {
                        return;
                    }

                    // 获取倍速菜单的实际宽度
                    int menuWidth = llSpeedMenu.getWidth();
                    // Before the first layout the width reads 0, so a fallback is used: a quarter
                    // of the screen in fullscreen (2400 px gives 600 px), otherwise 240 dp.
                    if (menuWidth <= 0) {
                        // 如果宽度无效，使用默认值
                        if (isFullscreen) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            menuWidth = metrics.widthPixels / 4; // 屏幕宽度的1/4
                        } else {
                            menuWidth = dpToPx(240); // 240dp
                        }
                    }

                    // 设置初始位置（从屏幕外开始）
                    llSpeedMenu.setTranslationX(menuWidth);

                    // 显示容器
                    rlSpeedMenuContainer.setVisibility(View.VISIBLE);

                    // 创建并执行滑入动画
                    llSpeedMenu.animate()
                            .translationX(0)
                            .setDuration(300) // 动画持续300毫秒
                            .setInterpolator(new DecelerateInterpolator()) // 减速插值器，让动画更自然
                            .start();

                    Log.d("SeriesLessonsMessageInfoActivity", "显示倍速菜单，宽度=" + menuWidth + "px，全屏=" + isFullscreen);
                }
            }, 50); // 延迟50ms确保布局已完成
        }
    }

    // 隐藏倍速菜单
    private void hideSpeedMenu() {
        // Slides the menu right by its own width, then hides the container when the animation ends
        // so the overlay stops catching taps.
        if (isSpeedMenuShowing) {
            isSpeedMenuShowing = false;

            // 获取倍速菜单的实际宽度
            int menuWidth = llSpeedMenu.getWidth();

            // 创建并执行隐藏动画（从右侧滑出）
            llSpeedMenu.animate()
                    .translationX(menuWidth)
                    .setDuration(300) // 动画持续300毫秒
                    .setInterpolator(new AccelerateInterpolator()) // 加速插值器，让动画更自然
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // 动画结束后隐藏容器
                            rlSpeedMenuContainer.setVisibility(View.GONE);
                        }
                    })
                    .start();
            Log.d("SeriesLessonsMessageInfoActivity", "隐藏倍速菜单");
        }
    }

    // 设置播放速度
    private void setPlaybackSpeed(float speed) {
        if (vvVideo == null) {
            return;
        }
        setPlaybackSpeedWithReflection(vvVideo, speed);
    }

    // 使用反射设置播放速度
    private void setPlaybackSpeedWithReflection(VideoView videoView, float speed) {
        // Tries VideoView.setPlaybackParams through reflection. If that method is missing, it
        // reads VideoView's private mMediaPlayer field and sets the speed on the MediaPlayer
        // instead. currentPlaybackSpeed changes only when no step throws.
        try {
            Method setParamsMethod;
            try {
                // 尝试获取 VideoView 的 setPlaybackParams
                setParamsMethod = VideoView.class.getMethod("setPlaybackParams", Class.forName("android.media.PlaybackParams"));
            } catch (NoSuchMethodException e) {
                // Falls through to the MediaPlayer route below.
                Log.w("SeriesLessonsMessageInfoActivity", "VideoView.setPlaybackParams 方法不存在，尝试通过 MediaPlayer 设置");
                setParamsMethod = null;
            }

            if (setParamsMethod != null) {
                // 获取 PlaybackParams 类
                Class<?> playbackParamsClass = Class.forName("android.media.PlaybackParams");

                // 获取当前播放参数，为空则新建
                Object playbackParams = VideoView.class.getMethod("getPlaybackParams").invoke(videoView);
                // A null current value is replaced by a new PlaybackParams that carries only the
                // new speed.
                if (playbackParams == null) {
                    playbackParams = playbackParamsClass.newInstance();
                }

                // 设置速度
                Method setSpeedMethod = playbackParamsClass.getMethod("setSpeed", float.class);
                setSpeedMethod.invoke(playbackParams, speed);

                // 应用播放参数
                setParamsMethod.invoke(videoView, playbackParams);
            } else {
                // 如果 VideoView 不支持，尝试通过 MediaPlayer 设置
                Field mediaPlayerField = VideoView.class.getDeclaredField("mMediaPlayer");
                mediaPlayerField.setAccessible(true);
                // Reads VideoView's private player field by its platform name.
                MediaPlayer mediaPlayer = (MediaPlayer) mediaPlayerField.get(videoView);

                if (mediaPlayer != null) {
                    // 使用 MediaPlayer 的 PlaybackParams
                    Class<?> mediaPlayerClass = MediaPlayer.class;
                    Class<?> playbackParamsClass = Class.forName("android.media.PlaybackParams");
                    Method mediaPlayerSetParamsMethod = mediaPlayerClass.getMethod("setPlaybackParams", playbackParamsClass);

                    // 创建新的播放参数
                    Object playbackParams = playbackParamsClass.newInstance();
                    Method setSpeedMethod = playbackParamsClass.getMethod("setSpeed", float.class);
                    setSpeedMethod.invoke(playbackParams, speed);

                    // 应用播放参数
                    mediaPlayerSetParamsMethod.invoke(mediaPlayer, playbackParams);
                }
            }

            currentPlaybackSpeed = speed;
            Log.d("SeriesLessonsMessageInfoActivity", "播放速度设置成功: " + speed + "x");

        } catch (Exception e) {
            // Any reflection failure lands here and shows its error text in a toast. That includes
            // Class.forName failing on platforms without android.media.PlaybackParams.
            Log.e("SeriesLessonsMessageInfoActivity", "设置播放速度失败", e);
            Toast.makeText(SeriesLessonsMessageInfoActivity.this, "设置倍速失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示软键盘
     */

    private void showSoftKeyboard(final View view) {
        // Requests focus and asks for the keyboard implicitly. If after 100 ms the view is still
        // not the active input target, it toggles the keyboard forcibly.
        if (view == null) {
            return;
        }

        // 确保在主线程中执行
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 尝试获取焦点
                if (view.requestFocus()) {

                    // 获取软键盘管理器并显示
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // 使用 SHOW_IMPLICIT 标志显示键盘
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

                        // 延迟检查键盘是否真的显示了
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // isActive false means the view is not yet the input method's
                                // target.
                                if (!imm.isActive(view)) {
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                }
                            }
                        }, 100);
                    }
                }
            }
        });
    }

    /**
     * 隐藏软键盘
     */
    private void hideSoftKeyboard() {
        // Uses whichever view has focus for the window token; with no focused view nothing
        // happens.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * 清除除指定EditText外的其他焦点
     */
    private void clearOtherFocus() {
        // 清除标题的焦点
        if(tvTitle != null){
            // Clears focus from the title and any other focused view, leaving the comment field
            // free to take focus.
            tvTitle.clearFocus();
        }

        // 清除当前获得焦点的视图
        View currentFocus = getCurrentFocus();
        if (currentFocus != null && currentFocus != etMyFoum) {
            currentFocus.clearFocus();
        }
    }

    /**
     * Reports pause if one is owed, records the position and whether the video was playing, and
     * pauses. It then unbinds the service, unregisters from events and stops both timers; onResume
     * undoes each of these steps.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Read by updateSeriesCourseInfoUI, the state monitor and delayedRestoreVideoProgress.
        isActivityPaused = true; // 标记Activity已暂停
        // 1. 隐藏进度条（优先处理UI，避免界面残留）
        if (mediaController != null && mediaController.isShowing()) {
            mediaController.hide();
        }

        // 2. 仅上报 pause（确保服务器知道暂停，避免状态不一致）
        if (!pauseAlreadyReported && !isPlaybackCompleted
                && this.watchInitSucceeded && courseWebSocket != null) {
            // Sent before the player is paused, while getCurrentPosition still reflects playback.
            if (vvVideo != null) {
                int progressSeconds = vvVideo.getCurrentPosition() / 1000;
                courseWebSocket.reportProgress("pause", progressSeconds);
                pauseAlreadyReported = true;
                Log.d("SeriesLessonsMessageInfoActivity", "onPause: pause 上报，进度=" + progressSeconds + "s");
            }
        }

        // 3. 重置状态标志（确保后续播放能正常触发 play 上报）
        wasPlaying = false;

        // currentPosition is only refreshed here when playing; saveVideoProgress reads the player
        // again anyway.
        if (vvVideo != null && vvVideo.isPlaying()) {
            currentPosition = vvVideo.getCurrentPosition();
        }
        saveVideoProgress();

        // Must be sampled before the pause below, which would make isPlaying false.
        if (vvVideo != null && vvVideo.isPlaying()) {
            wasPlayingBeforePause = true; // 记录：暂停前正在播放
        } else {
            wasPlayingBeforePause = false;
        }
        // 先暂停视频播放，避免音频继续播放
        if (vvVideo != null && vvVideo.isPlaying()) {
            vvVideo.pause();
            updatePlayState(false);
        }
        // Unbinding clears binder, so the next onResume binds again.
        unbindWebSocketService();

        // 注销 EventBus
        if (eventBus != null && eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        // 取消定时器
        cleanupTimer();

        // 停止播放监控
        stopPlaybackStateMonitoring();

        if (!isPlaybackCompleted && watchInitSucceeded && courseWebSocket != null) {
            // 保持现状
        } else {
            Log.d("SeriesLessonsMessageInfoActivity", "onPause: 跳过 WebSocket 操作（已完成/未初始化）");
        }

    }

    /**
     * Tears down the delegate, timers, controller, player, binding, event subscription and
     * monitor. The flag set first makes late posted callbacks and the state monitor stop early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any first report still waiting for a connection.
        pendingFirstReportAfterConnect = false;

        // 先标记Activity已销毁
        isActivityDestroyed = true;

        // 释放网络连接资源
        if (courseWebSocket != null) {
            // disconnect closes this activity's socket; the service itself is only unbound, not
            // stopped.
            courseWebSocket.disconnect();
            courseWebSocket = null;
        }

        // 停止并取消定时器
        if (videoTimer != null) {
            videoTimer.cancel();
            videoTimer = null;
        }

        // 隐藏并释放媒体控制器
        if (mediaController != null) {
            mediaController.hide();
            mediaController = null;
        }

        // 释放视频资源
        if (vvVideo != null) {
            vvVideo.stopPlayback();
            vvVideo = null;
        }

        // 解绑 WebSocket 服务
        unbindWebSocketService();

        // 注销EventBus
        if (eventBus != null && eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        // 清理其他资源
        cleanupTimer();
        stopPlaybackStateMonitoring();
        // removeCallbacksAndMessages(null) also drops any state-monitor run that is still posted.
        stateMonitorHandler.removeCallbacksAndMessages(null);

        Log.d("SeriesLessonsMessageInfoActivity", "Activity销毁，WebSocket服务已解绑（保持后台运行）");
    }

    /**
     * 解绑WebSocket服务
     */
    private void unbindWebSocketService() {
        // unbindService runs only after bindService has set bindIntent. Unbinding when not bound
        // throws IllegalArgumentException, which is caught below. The references are cleared in
        // every case, so isServiceBound reads false afterwards.
        Log.d("SeriesLessonsMessageInfoActivity", "开始解绑WebSocket服务");

        try {
            if (serviceConnection != null && bindIntent != null) {
                unbindService(serviceConnection);
                Log.d("SeriesLessonsMessageInfoActivity", "WebSocket服务已解绑");
            }
        } catch (IllegalArgumentException e) {
            // 服务可能已经解绑
            Log.w("SeriesLessonsMessageInfoActivity", "解绑服务时发生异常（可能已解绑）: " + e.getMessage());
        } catch (Exception e) {
            Log.e("SeriesLessonsMessageInfoActivity", "解绑服务异常: " + e.getMessage());
        } finally {
            // 清理引用但不主动维护服务生命周期
            binder = null;
            sClientService = null;
            bindIntent = null;
        }
    }

    /**
     * Fetches the series. On success it fills the lecturer, starts the lesson request, stores the
     * series parameters in userInfo, then either tells the bound service its parameters are ready
     * or binds it. Failures are only logged. deviceId and getPhoneUserId are inherited.
     */
    private void getSeriesColumnInfo(Integer seriesId) {
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));

        SeriesColumnBean seriesColumnBean = new SeriesColumnBean();

        seriesColumnBean.setData(new SeriesColumnBean.Data(getPhoneUserId(), seriesId, publicBean));
        String url = Apitool.getSeriesColumnInfoUrl();

        sendEncryptedPostRequest(url, seriesColumnBean.getData(), SeriesColumnInfoBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d("SeriesLessonsMessageInfoActivity", "onResponse公开课栏目详情: " + response);
                if (response instanceof SeriesColumnInfoBean) {
                    seriesColumnInfoBean = (SeriesColumnInfoBean) response;
                    updateSeriesColumnInfoUI(seriesColumnInfoBean);
                    // Runs after the UI update, whose lesson request is still in flight, so the
                    // column_course_plan_id saved here holds the previous lesson's value until the
                    // lesson reply overwrites it.
                    saveCourseParamsToSP();

                    if (sClientService != null) {
                        sClientService.notifyParamsReady();
                    } else {
                        bindService();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("SeriesLessonsMessageInfoActivity", "onFailure公开课栏目详情: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {

                Log.d("SeriesLessonsMessageInfoActivity", "onError公开课栏目详情: " + errorMessage);
            }
        });
    }

    /**
     * 保存课程参数到 SharedPreferences
     */
    private void saveCourseParamsToSP() {
        // Stores the series id under the lowercase key id, which is separate from the user id
        // stored under ID, plus the lesson id and fixed column fields. commit writes
        // synchronously, before notifyParamsReady runs.
        if (seriesColumnInfoBean == null || seriesColumnInfoBean.getData() == null) {
            return;
        }

        SharedPreferences sharedPreferences = this.getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // 保存到 SP
        editor.putInt("id", seriesColumnInfoBean.getData().getId());
        editor.putInt("column_id", 0);  // 栏目的id
        editor.putInt("column_plan_id", 0);
        editor.putInt("column_course_plan_id", columnCoursePlanId);   // 课程的id
        editor.putInt("column_type", 2);   // 公开课的类型2
        // Stored in seconds, and only once the video duration is known.
        if (vvVideo != null && vvVideo.getDuration() > 0) {
            editor.putInt("videoAllTime", vvVideo.getDuration() / 1000); // 视频总时长（秒）
        }
        editor.commit();
    }

    // 更新公开课栏目详情界面
    private void updateSeriesColumnInfoUI(SeriesColumnInfoBean seriesColumnInfoBean) {
        // The lesson to open is the course_id in user_series_arr from the series reply, not the
        // intent's courseId. Without user_series_arr, no lesson is loaded.
        tvTeacherName.setText(seriesColumnInfoBean.getData().getLecturer_name());// 讲师名称

        if (seriesColumnInfoBean.getData().getUser_series_arr() != null) {
            getSeriesCourseInfo(seriesColumnInfoBean.getData().getUser_series_arr().getCourse_id());
        }


    }

    /**
     * Switches to a lesson. It refuses while unpaid, makes sure the service is up, and resets
     * paging and report flags. It then requests the lesson and, on success, applies it and brings
     * the list to the playing lesson.
     */
    private void getSeriesCourseInfo(Integer courseId) {
        if (isPaymentBlocked) {
            Log.d("SeriesLessonsMessageInfoActivity", "当前处于付费拦截状态，跳过自动播放，courseId=" + courseId);
            return;
        }
        // 在使用 courseId 之前先保证 WebSocket 服务已连接
        ensureWebSocketServiceConnected();

        // 记录当前课程id并重置页码
        this.courseId = courseId;
        // Paging restarts because the lesson list is reloaded from page 1 below.
        this.currentPage = 1;
        this.hasMoreData = true;
        this.isLoading = false;

        // 切换课程：重置上报状态标志
        resetReportStateForSwitchCourse();



        // The lesson request reuses SeriesColumnBean, putting the lesson id where the series
        // request puts the series id.
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));

        SeriesColumnBean seriesColumnBean = new SeriesColumnBean();

        seriesColumnBean.setData(new SeriesColumnBean.Data(getPhoneUserId(), courseId, publicBean));

        String url = Apitool.getSeriesCourseInfoUrl();

        sendEncryptedPostRequest(url, seriesColumnBean.getData(), SeriesLessonsMessageBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d("SeriesLessonsMessageInfoActivity", "onResponse公开课课程详情: " + response);

                if (response instanceof SeriesLessonsMessageBean) {
                    seriesLessonsMessageBean = (SeriesLessonsMessageBean) response;
                    updateSeriesCourseInfoUI(seriesLessonsMessageBean);
                    // courseId here is this method's parameter, the requested lesson. It is not
                    // the field, which updateSeriesCourseInfoUI may have just rewritten.
                    int targetCourseId = courseId;
                    int indexInList = findCourseIndexInList(targetCourseId);
                    if (indexInList >= 0) {
                        // Ten lessons per page: index 23 gives page 3.
                        int targetPage = (indexInList / 10) + 1;
                        if (targetPage > currentPage) {
                            // 加载到指定页后再设置 adapter 并滚动
                            loadPagesUntil(targetPage, () -> {
                                if (seriesCourseListAdapter != null) {
                                    seriesCourseListAdapter.setCurrentPlayingId(targetCourseId);
                                }
                                scrollToCurrentPlayingCourse();
                            });
                            // When loadPagesUntil has just sent a request, isLoading makes this
                            // call return at once.
                            getSeriesCourseList(false);
                            return; // 已处理滚动
                        }
                    }
                    // 正常流程：加载第一页并设置 adapter，然后滚动
                    getSeriesCourseList(false);
                    // Deferred to the list's next loop. scrollToCurrentPlayingCourse returns early
                    // while no adapter exists yet.
                    rvClassChapter.post(() -> {
                        if (seriesCourseListAdapter != null) {
                            seriesCourseListAdapter.setCurrentPlayingId(courseId);
                        }
                        scrollToCurrentPlayingCourse();
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("SeriesLessonsMessageInfoActivity", "onFailure公开课课程详情: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d("SeriesLessonsMessageInfoActivity", "onError公开课课程详情: " + errorMessage);
                Toast.makeText(SeriesLessonsMessageInfoActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Applies a lesson reply with code 200. It records ids, completion and payment state, fills
     * rating, counts, title, introduction and icons, picks the resume position, loads the video,
     * saves ids and connects the lesson WebSocket. Any other code shows the server message.
     */
    private void updateSeriesCourseInfoUI(SeriesLessonsMessageBean seriesLessonsMessageBean) {

        if (seriesLessonsMessageBean == null) return;
        if (seriesLessonsMessageBean.getCode() == 200) {
            // The reply's own id becomes columnCoursePlanId and, further down, the courseId used
            // for progress keys and reports.
            columnCoursePlanId = seriesLessonsMessageBean.getData().getId();
            if (seriesLessonsMessageBean.getData().getCourse().getId() != 0) {
                // 更新 courseId 为真实的课程id
                this.courseId = seriesLessonsMessageBean.getData().getCourse().getId();
            }

            // 判断课程是否已经播放完成
            if (seriesLessonsMessageBean.getData().getComplete_playback_at() > 0) {//判断课程是否完成
                // A positive complete_playback_at means the lesson was finished before, so no
                // reporting socket is kept.
                isPlaybackCompleted = true;
                if (courseWebSocket != null) {
                    courseWebSocket.disconnect();
                    courseWebSocket = null;
                }
            } else {
                isPlaybackCompleted = false;
                Log.d("SeriesLessonsMessageInfoActivity", "课程已播放完成，不建立 WebSocket 连接");
            }
            // Returns before the rating, video and socket steps, so an unpaid lesson shows only
            // the purchase screen.
            if (seriesLessonsMessageBean.getData().getIs_payment() == 0) { // 付费未购买，立即拦截并停止播放
                isPaymentBlocked = true;
                // 停止并清理系统播放器
                if (vvVideo != null) {
                    vvVideo.stopPlayback();
                    vvVideo.setVideoURI(null);
                }
                // 显示付费提示页，避免任何自动播放
                rlPlayShow.setVisibility(View.GONE);
                rlNoPlayShow.setVisibility(View.VISIBLE);
                // 付费未购买时不连接 WebSocket
                return; // 付费拦截，直接返回
            }

            Log.e("SeriesLessonsMessageInfoActivity", "updateSeriesCourseInfoUI: " + seriesLessonsMessageBean.getData().getService_rating());
            // The rating is the series' service_rating divided by 10. Example: 43 shows 4.3 and
            // picks the second label, because 4.3 is at least 3.5 but below 4.5. It reads
            // seriesColumnInfoBean, which the series request sets before any lesson request on the
            // onResume path.
            float score = (float) seriesColumnInfoBean.getData().getService_rating() / 10;// 评分除以10
            tvAverageRating.setText("" + score);
            rbEvaluate.setRating((float) seriesColumnInfoBean.getData().getService_rating() / 10);

            if (score >= 4.5f) {
                tvRatingConnect.setText("无可挑剔");
            } else if (score >= 3.5f) {
                tvRatingConnect.setText("值得推荐");
            } else if (score >= 2.5f) {
                tvRatingConnect.setText("平平无奇");
            } else if (score >= 1.5f) {
                tvRatingConnect.setText("有待改进");
            } else {
                tvRatingConnect.setText("乏善可陈");
            }
            tvPlayCount.setText(seriesLessonsMessageBean.getData().getVisit() + "次播放");

            // Overwrites the course id set just above, so from here on courseId equals the reply's
            // id.
            this.courseId = seriesLessonsMessageBean.getData().getId();

            // 获取服务器返回的进度时间（秒转毫秒）
            int serverProgressMs = seriesLessonsMessageBean.getData().getProgress_times() * 1000;

            // 从本地SharedPreferences读取该课程的上次播放进度
            android.content.SharedPreferences videoSp = getSharedPreferences("video_progress_" + this.courseId, MODE_PRIVATE);
            // The local position wins over the server's. Example: server progress_times 120
            // becomes 120000 ms, but a saved 95000 ms is used instead. With neither, playback
            // starts at 0.
            int localProgressMs = videoSp.getInt("last_position", 0);

            // 使用本地保存的进度（如果存在），否则使用服务器返回的进度
            if (localProgressMs > 0) {
                this.playTime = localProgressMs;
                Log.d("SeriesLessonsMessageInfoActivity", "使用本地保存的进度: " + this.playTime + "ms");
            } else if (serverProgressMs > 0) {
                this.playTime = serverProgressMs;
                Log.d("SeriesLessonsMessageInfoActivity", "使用服务器进度: " + this.playTime + "ms");
            } else {
                this.playTime = 0;
                Log.d("SeriesLessonsMessageInfoActivity", "无进度，从头开始");
            }

            Log.e("SeriesLessonsMessageInfoActivity", "updateSeriesCourseInfoUI播放进度: " + playTime);
            // Starts loading the source; playback itself waits for onPrepared and the watch-init
            // result.
            videoplayer(seriesLessonsMessageBean.getData().getLink_url());
            tvTitle.setText(seriesLessonsMessageBean.getData().getTitle());

            // The introduction is drawn as native TextViews and ImageViews in ll_intro_content,
            // while the HtmlTextView stays hidden.
            if (seriesLessonsMessageBean != null && seriesLessonsMessageBean.getData() != null) {
                String desc = seriesLessonsMessageBean.getData().getDesc();

                // 隐藏 HtmlTextView，避免重复渲染
                tvIntroduction.setVisibility(View.GONE);

                // 使用原生 Android 渲染
                LinearLayout contentContainer = findViewById(R.id.ll_intro_content);
                if (contentContainer != null) {
                    contentContainer.setVisibility(View.VISIBLE);
                    renderIntroNative(contentContainer, desc);
                }
            }


            // A value of 1 marks liked or collected; getSeriesCourseLike and
            // getSeriesCourseCollect store 2 for the undone state.
            if (seriesLessonsMessageBean.getData().getIs_like() == 1) {
                ivLove.setImageResource(R.mipmap.series_lessons_love_red);
            } else {
                ivLove.setImageResource(R.mipmap.series_lessons_love);
            }

            if (seriesLessonsMessageBean.getData().getIs_collect() == 1) {
                ivCollect.setImageResource(R.mipmap.series_lessons_collection_red);
            } else {
                ivCollect.setImageResource(R.mipmap.series_lessons_collection);
            }

            tvLastClass.setText("更新至第" + seriesColumnInfoBean.getData().getSeries_column_count() + "节");

            // Skipped after a pause; delayedRestoreVideoProgress handles that case a second after
            // resume.
            if (!isActivityPaused) {
                restoreVideoProgress();
            }

            SharedPreferences sharedPreferences = this.getSharedPreferences("userInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // 获取参数值
            int column_course_plan_id = seriesLessonsMessageBean.getData().getId();

            // 保存到 SP
            editor.putInt("column_course_plan_id", column_course_plan_id);   // 课程的id
            editor.putInt("column_type", 2);   // 公开课的类型2
            editor.commit();

            // 在布局变化后更新原始位置数据
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 200 ms the new content has been laid out, so the pin threshold is
                    // measured again and any pinned state is dropped.
                    updateStickyOriginalTop();
                    // 重新初始化悬浮状态
                    if (isSticky) {
                        isSticky = false;
                        // The placeholder is hidden along with the reset of the translation.
                        stickyPlaceholder.setVisibility(View.GONE);
                        stickyContainer.setTranslationY(0);
                    }
                }
            }, 200);


            // 初始化WebSocket连接
            SharedPreferences prefs = getSharedPreferences("userInfo", MODE_PRIVATE);
            // The connect call needs the logged-in user id and device id stored in userInfo.
            int studentId = prefs.getInt("ID", 0);
            String userDeviceId = prefs.getString("deviceId", "");

            // 已播放完成时不建立连接
            if (!isPlaybackCompleted && !isActivityDestroyed) {
                // A delegate closed by disconnect() or a completing ack never connects again.
                if (courseWebSocket == null || courseWebSocket.isCompletedAndDisconnected) {
                    initCourseWebSocket();
                }
                // Connects with the intent's seriesId and the reply's id. Unpaid and completed
                // lessons never reach this point.
                courseWebSocket.connect(studentId, userDeviceId, seriesId, this.columnCoursePlanId);
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SeriesLessonsMessageInfoActivity.this, seriesLessonsMessageBean.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Creates the lesson socket delegate and handles two events. An ack with is_complete true
     * marks the lesson finished and disconnects. A successful reconnect sends the first report
     * again when watch-init has succeeded.
     */
    private void initCourseWebSocket() {
        courseWebSocket = new CourseWebSocketDelegate(this);
        courseWebSocket.setMessageListener(new CourseWebSocketDelegate.MessageListener() {
            @Override
            public void onCourseMessageReceived(String event, JsonObject data) {
                Log.d(TAG, "SeriesActivity收到课程消息: " + event);
                if ("ack".equals(event)) {
                    // A missing is_complete counts as false.
                    boolean isComplete = data.has("is_complete") ? data.get("is_complete").getAsBoolean() : false;
                    if (isComplete) {
                        Log.d(TAG, " 服务器确认播放完成，断开长连接并不再重连");
                        isPlaybackCompleted = true;
                        if (courseWebSocket != null) {
                            // The delegate is disconnected but kept. updateSeriesCourseInfoUI
                            // creates a new one when its isCompletedAndDisconnected is true.
                            courseWebSocket.disconnect();
                        }
                    }
                }
            }
        });
        courseWebSocket.setOnReconnectListener(new CourseWebSocketDelegate.OnReconnectListener() {
            @Override
            public void onReconnectSuccess() {
                Log.d(TAG, "重连成功回调触发，进行首次上报");
                // All four conditions are needed: a reconnect before watch-init or after
                // completion sends nothing.
                if (watchInitSucceeded && !isPlaybackCompleted && courseWebSocket != null && courseWebSocket.isConnected()) {
                    courseWebSocket.sendFirstReport(courseId, courseId, 2, 2);
                    Log.d(TAG, "重连成功，已发送完整 play 上报");
                }
            }
        });
    }

    /**
     * Called on every lesson switch, so the next prepared video repeats watch-init and its first
     * report, and a new pause report is allowed.
     */
    private void resetReportStateForSwitchCourse() {
        watchInitSucceeded = false;
        isWatchInitRequesting = false;
        pendingFirstReportAfterConnect = false;
        pauseAlreadyReported = false;
        Log.d("SeriesLessonsMessageInfoActivity", "切换课程，已重置上报状态，下一集将重新进行首次上报");
    }

    /**
     * 预处理HTML中的图片标签，确保图片能够正确显示
     *
     * @param htmlString 原始HTML字符串
     * @return 处理后的HTML字符串
     */
    private String processHtmlImages(String htmlString) {
        if (TextUtils.isEmpty(htmlString)) {
            return "";
        }

        // 处理转义的斜杠，确保URL正确
        String processedHtml = htmlString.replace("\\/", "/");

        // 获取屏幕宽度，用于设置图片最大宽度
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        // 设置图片最大宽度为屏幕宽度减去padding
        int maxImageWidth = screenWidth - 100;


        // 为所有图片添加样式属性
        processedHtml = processedHtml.replaceAll(
                "<img\\s+src=\"([^\"]+)\"\\s*/?>",
                "<img src=\"$1\" style=\"max-width:" + maxImageWidth + "px;height:auto;display:block;margin:10px auto;\" />"
        );

        Log.d("SeriesLessonsMessageInfoActivity", "处理后的HTML图片标签: " + processedHtml);

        return processedHtml;
    }

    /**
     * 视频播放监听器接口
     */
    interface VideoPlaybackListener {
        void onPrepared(MediaPlayer mp);
        void onError(int what, int extra);

        void onInfo(int what, int extra);
    }

    /**
     * Sends a like or an undo for the current lesson id. On success it shows the server message
     * when data is present, stores isLike (1 or 2) in the cached reply and swaps the icon, so the
     * next tap toggles back.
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
        // Same request shape as likes, sent to the collect endpoint. Here the toast depends on the
        // message being present, not the data.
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
        // Loads a source into the VideoView. It resets the old player and listeners, shows
        // loading, arms the 30 s timeout, and installs listeners whose prepared handler leaves the
        // playback decision to setupEnhancedVideoListeners. Nothing happens once the activity is
        // finishing or destroyed.
        if (vvVideo != null && !isFinishing() && !isDestroyed() && !isActivityDestroyed) {

            if (videoEnd){
                return;
            }

            // Order matters: the old source is torn down before the loading state and timeout are
            // set up for the new one.
            resetVideoPlayerState(); // 重置状态
            showLoadingState(true); // 显示加载状态
            startLoadTimeoutMonitor(); // 开始加载超时监控


            // 重试计数器（同一地址的重试共用）
            if (!TextUtils.equals(videoUrl, retryVideoUrl)) {
                // A new URL restarts the retry count at 0; a retry of the same URL keeps counting
                // up.
                retryVideoUrl = videoUrl;
                videoRetryCount[0] = 0;
            }
            // Local aliases, so the lambdas below capture the shared array and the limit.
            final int[] retryCount = videoRetryCount;
            final int maxRetryCount = 3;

            // 创建视频资源
            Uri uri = Uri.parse(videoUrl);
            vvVideo.setVideoURI(uri);

            // 设置增强监听器
            setupEnhancedVideoListeners(new CourseMessageInfoActivity.VideoPlaybackListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Called only once the watch-init step has been settled. It cancels the
                    // timeout and resets the retries for this URL.
                    cancelLoadTimeoutMonitor();
                    retryCount[0] = 0;
                    showLoadingState(false);

                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

                    int videoWidth = mp.getVideoWidth();
                    int videoHeight = mp.getVideoHeight();
                    // Only a known frame size resizes the container.
                    if (videoWidth > 0 && videoHeight > 0) {
                        adjustVideoContainer(videoWidth, videoHeight);
                    }

                    int duration = vvVideo.getDuration();
                    tvTotalTime.setText(formatTime(duration));
                    tvCurrentTime.setText(formatTime(0));

                    showVideoControls();

                    // In fullscreen, the full-screen layout and crop scaling are applied again
                    // after 100 ms.
                    if (isFullscreen) {
                        new Handler().postDelayed(() -> {
                            adjustVideoLayoutForFullscreen();
                            setVideoScalingModeReflection();
                        }, 100);
                    }

                    Log.d("SeriesLessonsMessageInfoActivity", "listener.onPrepared: UI初始化完成，等待WatchInit结果决定是否播放");
                }

                @Override
                public void onError(int what, int extra) {
                    // Cancelling first keeps the timeout from opening a second dialog on top of
                    // the error path.
                    cancelLoadTimeoutMonitor();
                    showLoadingState(false);
                    Log.e("SeriesLessonsMessageInfoActivity", "视频播放错误 - what: " + what + ", extra: " + extra);
                    handleVideoError(what, extra, videoUrl, retryCount, maxRetryCount);
                }

                @Override
                public void onInfo(int what, int extra) {
                    switch (what) {
                        // Rendering start and buffering end hide the spinner; buffering start
                        // shows it again.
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

                    // playCompleted and its timestamp let checkIfPlaybackCompleted treat a resume
                    // near the end within five minutes as a restart.
                    SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean("playCompleted",true);
                    edit.putLong("completionTimestamp", System.currentTimeMillis());
                    edit.apply();

                    // collectionType comes from the intent. A value of 2 rewinds this lesson for
                    // another start; anything else moves on to the next loaded lesson.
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
        // Finds the playing lesson in courseList and opens the one after it. Only loaded pages are
        // searched. Example: with 10 lessons loaded and the current one at index 9, the next index
        // is 10, which is not below 10, so the last-lesson toast shows.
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

            // getSeriesCourseInfo resets the report state too. The list highlight and scroll are
            // updated at once, without waiting for the reply.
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

    /**
     * 开始加载超时监控
     */
    private void startLoadTimeoutMonitor() {
        // Removing first keeps exactly one timeout pending.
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
        // Retry resets the shared retry count and reloads the lesson's link. Cancel finishes the
        // activity. Taps outside the dialog cannot dismiss it.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("播放失败")
                .setMessage(errorMessage + "\n是否重试？")
                .setPositiveButton("重试", (dialog, which) -> {
                    if (seriesLessonsMessageBean != null && seriesLessonsMessageBean.getData() != null) {
                        String videoUrl = seriesLessonsMessageBean.getData().getLink_url();
                        if (videoUrl != null && !videoUrl.isEmpty()) {
                            videoRetryCount[0] = 0;
                            videoplayer(videoUrl); // 重新播放
                        }
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    finish(); // 结束Activity
                })
                .setCancelable(false) // 不可点击外部关闭
                .show();
    }

    /**
     * 设置增强的视频监听器
     */
    private void setupEnhancedVideoListeners(CourseMessageInfoActivity.VideoPlaybackListener listener) {
        // Installs the prepared, error and info listeners. On prepare it restarts the title
        // marquee, then chooses a path. It runs watch-init once on a worker thread and plays on
        // 200, plays at once if watch-init already succeeded, waits if a request is running, or
        // plays without it when the duration is unknown.
        if (vvVideo == null) return;

        vvVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                /* ---------- 1. 标题滚动 ---------- */
                new Handler().postDelayed(() -> {
                    // Toggling selected restarts the title marquee for the new lesson.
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
                    // getWatchInitSync blocks, so it runs on a new thread and the result is
                    // applied back on the UI thread.
                    isWatchInitRequesting = true;

                    new Thread(() -> {
                        Log.e("SeriesLessonsMessageInfoActivity","getWatchInit 同步请求开始: " + System.currentTimeMillis());
                        /* 同步阻塞拿结果 */
                        int code = getWatchInitSync(getPhoneUserId(), courseId, durationSec);
                        Log.e("SeriesLessonsMessageInfoActivity","getWatchInit 同步请求结束: " + System.currentTimeMillis() + ", code=" + code);
                        runOnUiThread(() -> {
                            // Cleared first, so a later prepare does not get stuck in the waiting
                            // branch. A null player means the activity was destroyed.
                            isWatchInitRequesting = false;
                            if (vvVideo == null) return;
                            // Only 200 counts as success; getWatchInitSync returns -1 when there
                            // is no reply or an exception occurs.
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
                                    // Kept for trySendPendingFirstReport, which sends only if the
                                    // socket is connected by the time it runs.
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
                                // Stays false, so the next prepare of a source asks again; the
                                // video waits at 0.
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
                    // The worker thread's result calls executePlayAfterWatchInit later; only the
                    // UI part runs now.
                    Log.d("SeriesLessonsMessageInfoActivity", "WatchInit 正在请求中，等待结果...");
                    if (listener != null) listener.onPrepared(mp);

                /* ---------- 6. 边缘：duration<=0 直接播放 ---------- */
                } else {
                    // With no duration to send, the request is skipped and the lesson counts as
                    // initialised.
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
                // Returning true marks the error handled, so VideoView shows no error dialog of
                // its own and does not call the completion listener.
                return true; // 返回true表示已处理错误
            }
        });

        vvVideo.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (listener != null) listener.onInfo(what, extra);
                // Returning false leaves VideoView's default info handling in place.
                return false;
            }
        });
    }

    /**
     * 处理视频播放错误
     */
    private void handleVideoError(int what, int extra, String videoPath, int[] retryCount, int maxRetryCount) {
        // Maps the MediaPlayer error code to a message, then retries the same URL up to
        // maxRetryCount times. Each delay is 2 s times the attempt number, so three retries wait 2
        // s, 4 s and 6 s. After that it shows the message and the retry dialog.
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
            
            if (retryCount[0] < maxRetryCount) {
                // Incremented before scheduling, so the delay uses the new count.
                retryCount[0]++;
                Log.d("SeriesLessonsMessageInfoActivity", "尝试第 " + retryCount[0] + " 次重试");
                
                // Each retry goes back through videoplayer with the same URL, which keeps the
                // count.
                new Handler().postDelayed(() -> {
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
        // Sets videoContainer's height from the video's aspect ratio at full screen width. The
        // height is capped at 70% of the screen height and floored at a 16:9 height.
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
                int maxHeight = (int) (screenHeight * 0.7); // 最大高度为屏幕的70%
                int minHeight = (int) (screenWidth * 0.5625); // 16:9 最小高度
                
                // 限制在合理范围内
                int finalHeight = Math.min(calculatedHeight, maxHeight);
                finalHeight = Math.max(finalHeight, minHeight);
                
                // 设置容器高度（宽度保持MATCH_PARENT）
                ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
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
            // Posted so the threshold is measured after the new height has been laid out.
            videoContainer.post(() -> updateStickyOriginalTop());
        }
    }
    
    /**
     * 重置视频播放器状态
     */
    private void resetVideoPlayerState() {
        // Stops the old source and drops every listener and the controller, so callbacks for the
        // previous source cannot run against the new one.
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
        // Posted to the UI thread because handler and listener paths call it too. The video is
        // dimmed to 30% opacity while loading.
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
        // Replaces any running timer with one that ticks every reportIntervalSec seconds, starting
        // after one interval. Each tick reports progress only when the video is playing,
        // initialised and not completed, and a full interval has passed since
        // lastProgressReportMs.
        cleanupTimer();
        
        // 从 SharedPreferences 获取 reportIntervalSec
        if (reportIntervalSec <= 0) {
            // Same fallback as in onResume, used when the field was never filled.
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            reportIntervalSec = sharedPreferences.getInt("reportIntervalSec", 0);
            if (reportIntervalSec <= 0) {
                reportIntervalSec = sharedPreferences.getInt("watchRecordTime", 0);
            }
        }
        
        if (reportIntervalSec <= 0) {
            Log.w("SeriesLessonsMessageInfoActivity", "reportIntervalSec 无效，不启动进度监控");
            return;
        }
        
        Log.d("SeriesLessonsMessageInfoActivity", "启动进度监控，周期: " + reportIntervalSec + "s");
        
        videoTimer = new Timer();
        videoTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks are skipped silently while the player is paused or gone.
                if (vvVideo == null || !vvVideo.isPlaying()) {
                    return;
                }
                
                // Example with a 30 s interval: a resume at time t sets lastProgressReportMs to t,
                // and the first tick near t + 30 s passes the guard and reports.
                long currentTime = System.currentTimeMillis();
                long intervalMs = reportIntervalSec * 1000L;
                
                // 检查是否到达上报时间
                if (currentTime - lastProgressReportMs >= intervalMs) {
                    int progress = vvVideo.getCurrentPosition() / 1000;
                    // Updated even when the report itself is skipped below, so the interval keeps
                    // counting.
                    lastProgressReportMs = currentTime;
                    
                    Log.d("SeriesLessonsMessageInfoActivity", "周期上报 progress: " + progress);
                    
                    // A tick skipped here has already moved lastProgressReportMs, so the next
                    // attempt waits a full interval.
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
        if (vvVideo == null || isFinishing() || isDestroyed()) return;
        
        try {
            if (mediaController == null) {
                mediaController = new MediaController(this);
            }
            mediaController.setAnchorView(vvVideo);
            
            // 设置自定义的MediaPlayerControl来处理播放/暂停事件
            mediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {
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
            
            vvVideo.setMediaController(mediaController);
            Log.d("SeriesLessonsMessageInfoActivity", "MediaController设置成功");
        } catch (Exception e) {
            Log.e("SeriesLessonsMessageInfoActivity", "设置MediaController失败", e);
        }
    }

    /**
     * Builds the answer dialog from the lesson's question type and options, using the letters A to
     * D for missing options, and submits the chosen answer for the lesson id.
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
     * Submits the answer; the reply goes to updateRecordListUI.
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
        // Code 200 says whether the answer was right: a right answer disables the answer row, and
        // a wrong one shows the remaining attempts. Code 0 means answering is not open yet. Any
        // other code shows the server message and disables the row.
        if (answerResultBean != null) {
            switch (answerResultBean.getCode()) {
                case 200:
                    // After a correct answer, two toasts are queued back to back.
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

    /**
     * Requests one page of ten lessons for the lesson's series column. A refresh restarts at page
     * 1 and load-more advances one page. A missing column id or a failed request rolls load-more
     * back. Example: at currentPage 2, load-more asks for page 3, and on failure it returns to 2.
     */
    private void getSeriesCourseList(boolean isLoadMore) {
        if (isLoading) {
            Log.d("SeriesLessonsMessageInfoActivity", "正在加载中，跳过重复请求");
            return;
        }

        // 分页逻辑：区分"加载更多"与"首次加载"
        if (!isLoadMore) {
            currentPage = 1;
        } else {
            currentPage++;
        }

        // 动态获取 series_column_id
        Integer seriesColumnId = null;
        if (seriesLessonsMessageBean != null && seriesLessonsMessageBean.getData() != null) {
            seriesColumnId = seriesLessonsMessageBean.getData().getSeries_column_id();
        }

        // The column id is known only after a lesson reply, so no list request is made before
        // that.
        if (seriesColumnId == null || seriesColumnId == 0) {
            Log.e("SeriesLessonsMessageInfoActivity", "getSeriesCourseList: series_column_id 无效，跳过请求");
            if (isLoadMore) currentPage--; // 加载失败回退页码
            return;
        }

        isLoading = true;
        Log.d("SeriesLessonsMessageInfoActivity", "请求 courseList: page=" + currentPage + " isLoadMore=" + isLoadMore);

        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        SeriesCourseListBean seriesCourseListBean = new SeriesCourseListBean();
        // A page size of 10 matches the divide-by-10 page arithmetic used by the scroll helpers.
        seriesCourseListBean.setData(new SeriesCourseListBean.Data(seriesColumnId, currentPage, 10, publicBean, getPhoneUserId(), "android"));
        sendEncryptedPostRequest(Apitool.getSeriesCourseListUrl(), seriesCourseListBean.getData(), SeriesCourseListResultBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                // Cleared before handling, so handleCourseListResponse can start another request.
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


    /**
     * 统一处理课程列表响应
     */
    private void handleCourseListResponse(SeriesCourseListResultBean courseListResultBean, boolean isLoadMore) {
        // Appends to or replaces courseList, updates hasMoreData from the server total, then
        // retries a pending scroll. Example: a total of 23 leaves hasMoreData true at 10 and 20
        // lessons and false at 23.
        if (courseListResultBean == null || courseListResultBean.getCode() != 200) {
            if (courseListResultBean != null) {
                runOnUiThread(() ->
                        Toast.makeText(SeriesLessonsMessageInfoActivity.this,
                                courseListResultBean.getMessage(), Toast.LENGTH_SHORT).show());
            }
            return;
        }

        List<SeriesCourseListResultBean.Data.List> newList = courseListResultBean.getData().getList();
        int totalCount = courseListResultBean.getData().getCount();

        if (newList != null && !newList.isEmpty()) {
            if (isLoadMore) {
                // 加载更多：追加到现有列表
                int previousSize = courseList.size();
                // Appending keeps the adapter on the same list, so only the inserted range is
                // notified.
                courseList.addAll(newList);
                Log.d("SeriesLessonsMessageInfoActivity", "加载更多: 原有" + previousSize + "条，新增" + newList.size() + "条，共" + courseList.size() + "/" + totalCount);
                if (seriesCourseListAdapter != null) {
                    // 只刷新新增的数据范围
                    seriesCourseListAdapter.notifyItemRangeInserted(previousSize, newList.size());
                }
            } else {
                // 刷新列表：替换现有数据
                courseList.clear();
                courseList.addAll(newList);
                Log.d("SeriesLessonsMessageInfoActivity", "刷新列表: 共" + courseList.size() + "条数据");

                    // While unpaid, a refresh looks for the first lesson with is_payment 1 and
                    // opens it. Both returns in this block skip the hasMoreData update and
                    // checkPendingScroll below.
                    if (this.isPaymentBlocked) {
                        // 仍然处于付费拦截状态，检查新数据中是否有可播放的视频
                        for (SeriesCourseListResultBean.Data.List course : newList) {
                            if (course.getIs_payment() == 1) {
                                // 找到可播放的视频，解除拦截
                                Log.d("SeriesLessonsMessageInfoActivity",
                                        "付费拦截中，自动播放第一个可播放视频: " + course.getTitle());
                                this.isPaymentBlocked = false;
                                // 播放可播放的视频
                                getSeriesCourseInfo(course.getId());
                                return;
                            }
                        }
                        // 所有视频都需要付费，保持拦截状态
                        Log.d("SeriesLessonsMessageInfoActivity", "所有视频都需要付费，保持拦截状态");
                        // 确保无播放界面显示
                        rlPlayShow.setVisibility(View.GONE);
                        rlNoPlayShow.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        // 不是付费拦截状态，直接显示所有视频（包括不可播放的）
                        updateCourseListUI();
                    }


            }

            // 更新hasMoreData标志
            hasMoreData = courseList.size() < totalCount;
            Log.d("SeriesLessonsMessageInfoActivity", "数据总量: " + totalCount + ", 当前已加载: " + courseList.size() + ", 还有更多: " + hasMoreData);
            checkPendingScroll();
        } else {
            // 服务器返回了空列表
            hasMoreData = false;
            // An empty first page clears the list; an empty later page only ends paging.
            if (!isLoadMore) {
                // 首次加载无数据，清空现有列表
                courseList.clear();
                updateCourseListUI();
                Log.d("SeriesLessonsMessageInfoActivity", "第一页没有数据");
            } else {
                Log.d("SeriesLessonsMessageInfoActivity", "加载更多时没有数据");
            }
        }
    }

    /**
     * 更新课程列表UI
     */
    private void updateCourseListUI() {
        // Creates the horizontal adapter once over courseList, or notifies it, then marks the
        // playing lesson and measures the pin threshold again after 100 ms. An empty list only
        // shows a notice.
        runOnUiThread(() -> {
            if (courseList != null && !courseList.isEmpty()) {
                if (seriesCourseListAdapter == null) {
                    // 第一次初始化适配器
                    seriesCourseListAdapter = new SeriesCourseListAdapter(this, courseList, new SeriesCourseListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // An unpaid lesson blocks playback and opens the purchase dialog. A
                            // paid one clears the block, requests that lesson, and calls start on
                            // the player right away, before the new lesson reply arrives.
                            if(courseList.get(position).getIs_payment()==0){
                                //不成功 付费拦截
                                isPaymentBlocked = true;
                                rlPlayShow.setVisibility(View.GONE);
                                rlNoPlayShow.setVisibility(View.VISIBLE);
                                vvVideo.stopPlayback();

                                // 弹出付费提示对话框
                                getPlayClassDialog(seriesColumnInfoBean);
                            } else {
                                //成功
                                isPaymentBlocked = false;
                                getSeriesCourseInfo(courseList.get(position).getId());
                                rlPlayShow.setVisibility(View.VISIBLE);
                                rlNoPlayShow.setVisibility(View.GONE);
                                vvVideo.start();
                            }
                        }
                    });
                    // Horizontal, which is why the load-more listener in init watches dx.
                    LinearLayoutManager layoutManager = new LinearLayoutManager(SeriesLessonsMessageInfoActivity.this, LinearLayoutManager.HORIZONTAL, false);
                    rvClassChapter.setLayoutManager(layoutManager);
                    rvClassChapter.setAdapter(seriesCourseListAdapter);
                } else {
                    // 适配器已存在，刷新数据
                    seriesCourseListAdapter.notifyDataSetChanged();
                }

                // 设置当前播放ID
                if (seriesLessonsMessageBean != null && seriesLessonsMessageBean.getData() != null) {
                    // The highlight uses the lesson reply's id, the same value courseId holds
                    // after updateSeriesCourseInfoUI.
                    seriesCourseListAdapter.setCurrentPlayingId(seriesLessonsMessageBean.getData().getId());
                    tvClassTitle.setText(seriesLessonsMessageBean.getData().getTitle());
                }

                //卡片完成渲染后再校准吸顶原位
                new Handler().postDelayed(() -> {
                            updateStickyOriginalTop();
                        },
                        100);
            } else {
                Toast.makeText(SeriesLessonsMessageInfoActivity.this, "暂无课程", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadMoreCourses() {
        // Same guards as getSeriesCourseList, so the scroll listener can call this on every
        // matching scroll event.
        if (!hasMoreData || isLoading) {
            Log.d("SeriesLessonsMessageInfoActivity", "loadMoreCourses: 无更多数据或正在加载");
            return;
        }

        Log.d("SeriesLessonsMessageInfoActivity", "loadMoreCourses: 请求下一页，currentPage=" + (currentPage + 1));
        getSeriesCourseList(true);
    }


    /**
     * Comments are listed per series, using the series id from seriesColumnInfoBean.
     */
    private void getSeriesColumnCommentList() {
        // 添加公共参数
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));

        // 创建请求数据包装对象
        SeriesCourseCommentListBean dataWrapper = new SeriesCourseCommentListBean();
        SeriesCourseCommentListBean.Data data = new SeriesCourseCommentListBean.Data(getPhoneUserId(), seriesColumnInfoBean.getData().getId(), publicBean);
        dataWrapper.setData(data);

        // 使用BaseActivity的加密POST请求方法
        sendEncryptedPostRequest(Apitool.getSeriesColumnCommentListUrl(), dataWrapper.getData(), SeriesCourseCommentListResultBean.class, new BaseActivity.NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d("SeriesLessonsMessageInfoActivity", "onResponse系列课课程评论列表: " + result);
                if (result instanceof SeriesCourseCommentListResultBean) {
                    seriesCourseCommentListResultBean = (SeriesCourseCommentListResultBean) result;
                    updateSeriesCourseCommentListUI(seriesCourseCommentListResultBean);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                Log.d("SeriesLessonsMessageInfoActivity", "onFailure系列课课程评论列表: " + exception.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("SeriesLessonsMessageInfoActivity", "onError系列课课程评论列表: " + error);
            }
        });
    }

    /**
     * A new adapter and layout manager are built for every reply, replacing the previous list.
     */
    private void updateSeriesCourseCommentListUI(SeriesCourseCommentListResultBean seriesCourseCommentListResultBean) {
        if (seriesCourseCommentListResultBean != null) {
            if (seriesCourseCommentListResultBean.getCode() == 200) {
                if (seriesCourseCommentListResultBean != null)
                    tvCommentNumber.setText("" + seriesCourseCommentListResultBean.getData().getCount());

                seriesCourseCommentList = seriesCourseCommentListResultBean.getData().getList();
                if (seriesCourseCommentList != null) {
                    seriesCourseCommentListAdapter = new SeriesCourseCommentListAdapter(this, seriesCourseCommentList);
                    LinearLayoutManager linearlayoutmanager = new LinearLayoutManager(this);
                    linearlayoutmanager.setOrientation(RecyclerView.VERTICAL);
                    rvPersonComment.setLayoutManager(linearlayoutmanager);
                    rvPersonComment.setAdapter(seriesCourseCommentListAdapter);
                    seriesCourseCommentListAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(SeriesLessonsMessageInfoActivity.this, seriesCourseCommentListResultBean.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the comment text and rating for the lesson id. On success the comments area is shown
     * and the list is fetched again so the new comment appears.
     */
    private void getSeriesCourseComment(String showCommentContent, float headImageRating) {
        // 使用BaseActivity的公共参数
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));

        // 创建请求数据包装对象
        SeriesCourseCommentBean dataWrapper = new SeriesCourseCommentBean();
        SeriesCourseCommentBean.Data data = new SeriesCourseCommentBean.Data(getPhoneUserId(), seriesLessonsMessageBean.getData().getId(), showCommentContent, headImageRating, publicBean);
        dataWrapper.setData(data);

        // 使用BaseActivity的加密POST请求方法
        sendEncryptedPostRequest(Apitool.getSeriesCourseCommentUrl(), dataWrapper.getData(), CommentSuccessBean.class, new BaseActivity.NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d("SeriesLessonsMessageInfoActivity", "onResponse添加系列课课程评论: " + result);
                if (result instanceof CommentSuccessBean) {
                    CommentSuccessBean bean = (CommentSuccessBean) result;
                    Toast.makeText(SeriesLessonsMessageInfoActivity.this, bean.getMessage(), Toast.LENGTH_LONG).show();
                    // 评论成功后，显示评论列表，隐藏介绍内容
                    tvIntroduction.setVisibility(View.GONE);
                    llPersonFoum.setVisibility(View.VISIBLE);
                    getSeriesColumnCommentList();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                Log.d("SeriesLessonsMessageInfoActivity", "onFailure添加系列课课程评论: " + exception.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("SeriesLessonsMessageInfoActivity", "onError添加系列课课程评论: " + error);
            }
        });
    }

    // 切换全屏状态
    private void toggleFullscreen() {
        if (isFullscreen) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }
    }

    // 进入全屏的核心方法
    private void enterFullscreen() {
        // 防止重复进入和已销毁的Activity
        if (isFinishing() || isDestroyed() || isActivityDestroyed) {
            return;
        }

        if (isFullscreen) {
            return;
        }

        // Saves the position, hides the system bars and requests landscape. After 300 ms it
        // stretches the video, hides the page content, resizes the speed menu and applies crop
        // scaling.
        Log.d("SeriesLessonsMessageInfoActivity", "=== 进入全屏模式 ===");

        // The flags are set first so checks made during the rotation see them. If the manifest
        // does not let the activity handle orientation itself, the rotation recreates it, and
        // FullscreenState carries these flags into onCreate.
        isFullscreen = true;
        isLandscape = true;

        // 保存当前视频进度
        saveVideoProgress();

        //隐藏系统UI
        hideSystemUI();

        // 设置横屏方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // 延迟调整布局
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // 再次检查Activity状态
            if (isFinishing() || isDestroyed()) {
                return;
            }

            // 调整视频布局为全屏
            adjustVideoLayoutForFullscreen();

            //隐藏非全屏元素
            hideNonVideoElements();

            // 调整速度菜单为横屏模式
            adjustSpeedMenuForLandscape();

            // 更新倍速按钮显示
            updateSpeedButtonVisibility();

            //设置视频缩放模式（反射）
            setVideoScalingModeReflection();

            Log.d("SeriesLessonsMessageInfoActivity", "全屏模式设置完成");
        }, 300);
    }

    // 确保横屏时控制条正确显示
    private void ensureVideoControlsInFullscreen() {
        if(rlVideoControls == null) {
            Log.e("SeriesLessonsMessageInfoActivity", "ensureVideoControlsInFullscreen: rlVideoControls 为 null");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("SeriesLessonsMessageInfoActivity", "=== 确保控制条在横屏时正确显示 ===");

                    // 确保控制条总是可见
                    rlVideoControls.setVisibility(View.VISIBLE);
                    rlVideoControls.setBackgroundResource(R.drawable.bg_video_controls);

                    // 强制提升控制条层级
                    rlVideoControls.bringToFront();

                    // 获取屏幕尺寸
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int screenWidth = displayMetrics.widthPixels;
                    int screenHeight = displayMetrics.heightPixels;

                    Log.d("SeriesLessonsMessageInfoActivity", "屏幕尺寸: " + screenWidth + "x" + screenHeight);

                    // 确保控制条布局参数正确
                    ViewGroup.LayoutParams layoutParams = rlVideoControls.getLayoutParams();
                    if (layoutParams == null) {
                        // 如果没有布局参数，创建新的参数
                        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(80));
                    }

                    if (layoutParams instanceof FrameLayout.LayoutParams) {
                        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(80));
                        frameParams.gravity = Gravity.BOTTOM;
                        rlVideoControls.setLayoutParams(frameParams);

                        Log.d("SeriesLessonsMessageInfoActivity", "控制条布局参数: 宽度=" + frameParams.width +
                                ", 高度=" + frameParams.height + ", 边距=" + frameParams.bottomMargin);
                    }

                    // 强制重新测量和布局
                    rlVideoControls.invalidate();
                    rlVideoControls.requestLayout();

                    // 重置控制条超时
                    resetControlsTimeout();

                    Log.d("SeriesLessonsMessageInfoActivity", "=== 控制条在横屏时显示完成 ===");

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "确保控制条在横屏时显示失败", e);
                }
            }
        });
    }

    /**
     * Forces the control bar and each of its controls visible and brings the bar to the front.
     * When its parent is a FrameLayout it pins the bar to the bottom, then starts the auto-hide.
     * Used after recreation, on resume and on rotation.
     */
    private void showVideoControlsInFullscreen() {
        if (rlVideoControls == null) {
            Log.e("SeriesLessonsMessageInfoActivity", "showVideoControlsInFullscreen: rlVideoControls 为 null");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("SeriesLessonsMessageInfoActivity", "=== 全屏时显示控制条（重建后）===");

                    // 1. 设置为可见
                    rlVideoControls.setVisibility(View.VISIBLE);
                    Log.d("SeriesLessonsMessageInfoActivity", "控制条可见性设置为: VISIBLE");

                    // 2. 确保在最顶层（关键！）
                    rlVideoControls.bringToFront();
                    Log.d("SeriesLessonsMessageInfoActivity", "控制条已提到最前面");

                    // 3. 获取屏幕尺寸
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int width = dm.widthPixels;
                    int height = dm.heightPixels;

                    Log.d("SeriesLessonsMessageInfoActivity", "屏幕尺寸: " + width + "x" + height);

                    // 给控制条设置合理的布局参数
                    if (rlVideoControls.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                        // Only FrameLayout params get the bottom gravity; with other parents the
                        // bar stays where it was.
                        FrameLayout.LayoutParams params =
                                (FrameLayout.LayoutParams) rlVideoControls.getLayoutParams();
                        // 控制条贴底显示
                        params.gravity = Gravity.BOTTOM;
                        rlVideoControls.setLayoutParams(params);
                        Log.d("SeriesLessonsMessageInfoActivity", "控制条布局参数已设置: 边距=" + params.bottomMargin);
                    }

                    // 4. 强制重绘
                    rlVideoControls.invalidate();
                    rlVideoControls.requestLayout();
                    Log.d("SeriesLessonsMessageInfoActivity", "控制条已强制重绘");

                    // 5. 确保每个子元素都可以见
                    if (ibPlayPause != null) {
                        ibPlayPause.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "播放按钮可见");
                    }

                    if (tvCurrentTime != null) {
                        tvCurrentTime.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "当前时间可见");
                    }

                    if (tvTotalTime != null) {
                        tvTotalTime.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "总时间可见");
                    }

                    if (sbProgress != null) {
                        sbProgress.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "进度条可见，宽度: " + sbProgress.getWidth());
                    }

                    if (tvSpeed != null) {
                        tvSpeed.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "倍速按钮可见");
                    }

                    if (ivFullscreenCustom != null) {
                        ivFullscreenCustom.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "全屏按钮可见");
                    }

                    // 6. 启动自动隐藏
                    resetControlsTimeout();

                    Log.d("SeriesLessonsMessageInfoActivity", "=== 全屏控制条显示完成（重建后）===");

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "全屏显示控制条失败", e);
                }
            }
        });
    }

    /**
     * Gives the speed-menu container a quarter of the screen width at full height, aligned to the
     * end, and lets the inner list fill it.
     */
    private void adjustSpeedMenuForLandscape() {
        if (rlSpeedMenuContainer == null || llSpeedMenu == null) {
            Log.e("SeriesLessonsMessageInfoActivity", "adjustSpeedMenuForLandscape: 倍速菜单相关视图为null");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取屏幕尺寸
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int screenWidth = dm.widthPixels;
                    int screenHeight = dm.heightPixels;
                    // Example: a 2400 px wide screen gives a 600 px menu.
                    int menuWidth = screenWidth / 4;

                    Log.d("SeriesLessonsMessageInfoActivity", "横屏调整倍速菜单尺寸: 屏幕" + screenWidth + "x" + screenHeight +
                            ", 菜单宽度=" + menuWidth + "px");

                    // 获取FrameLayout的LayoutParams
                    FrameLayout.LayoutParams params =
                            (FrameLayout.LayoutParams) rlSpeedMenuContainer.getLayoutParams();

                    if (params == null) {
                        params = new FrameLayout.LayoutParams(
                                menuWidth,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                    } else {
                        params.width = menuWidth;
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }

                    // 设置对齐方式：靠右
                    params.gravity = Gravity.END;

                    rlSpeedMenuContainer.setLayoutParams(params);

                    // 更新内部LinearLayout的尺寸
                    ViewGroup.LayoutParams llParams = llSpeedMenu.getLayoutParams();

                    if (llParams == null) {
                        llParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                    } else {
                        llParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        llParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }

                    llSpeedMenu.setLayoutParams(llParams);

                    Log.d("SeriesLessonsMessageInfoActivity", "横屏倍速菜单设置完成: 宽度=" + menuWidth + "px");

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "调整倍速菜单为横屏尺寸失败", e);
                }
            }
        });
    }


    /**
     * Hides the status and navigation bars. On Android 11 and later it uses
     * WindowInsetsController, with bars shown briefly on swipe; before that it uses
     * immersive-sticky flags. It then sets FLAG_FULLSCREEN, makes the bars transparent and hides
     * the action bar.
     */
    private void hideSystemUI() {
        if (isFinishing() || isDestroyed()) return;

        runOnUiThread(() -> {
            try {
                View decorView = getWindow().getDecorView();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android 11+ 使用WindowInsetsController
                    WindowInsetsController insetsController = decorView.getWindowInsetsController();
                    if (insetsController != null) {
                        insetsController.hide(
                                WindowInsets.Type.statusBars() |
                                        WindowInsets.Type.navigationBars()
                        );
                        insetsController.setSystemBarsBehavior(
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        );
                    }
                } else {
                    // 旧版本
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN |           // 隐藏状态栏
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |      // 隐藏导航栏
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |     // 沉浸式粘滞
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |        // 内容全屏布局
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| // 布局延伸到导航栏
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN      // 布局延伸到状态栏
                    );
                }

                // 3. 设置窗口标志
                Window window = getWindow();
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
                window.setStatusBarColor(Color.TRANSPARENT); // 状态栏透明
                window.setNavigationBarColor(Color.TRANSPARENT); // 导航栏透明

                // 4. 隐藏ActionBar
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }

                Log.d("SeriesLessonsMessageInfoActivity", "系统UI已完全隐藏");

            } catch (Exception e) {
                Log.e("SeriesLessonsMessageInfoActivity", "隐藏系统UI失败", e);
            }
        });
    }

    /**
     * 窗口焦点变化监听
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus returns after the notification shade or a dialog, when the system may have shown
        // the bars again. Fullscreen is applied again and the video re-stretched 100 ms later.
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && isFullscreen) {
            // 当窗口重新获得焦点时，再次隐藏系统UI
            // 防止用户从通知栏滑下来后系统UI再次显示
            hideSystemUI();

            // 延迟调整布局，确保系统UI已经隐藏
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                adjustVideoLayoutForFullscreen();
                setVideoScalingModeReflection();
            }, 100);
        }
    }

    // ==================== 全屏布局 ====================

    /**
     * 调整全屏布局，强制填满所有层级
     */
    private void adjustVideoLayoutForFullscreen() {
        // Measures the whole display, from window bounds on Android 11 and later and from real
        // metrics before that. It gives the container and VideoView match-parent params with
        // black, padding-free backgrounds, sets the VideoView's minimum size to the screen, and
        // applies crop scaling again after 100 ms.
        if (videoContainer == null || vvVideo == null) return;

        runOnUiThread(() -> {
            try {
                // 1. 获取真实屏幕尺寸（包括系统UI区域）
                DisplayMetrics dm = new DisplayMetrics();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android 11+ 获取真实尺寸
                    WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                    Rect bounds = windowMetrics.getBounds();
                    dm.widthPixels = bounds.width();
                    dm.heightPixels = bounds.height();
                } else {
                    // 旧版本
                    getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                }

                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;

                Log.d("SeriesLessonsMessageInfoActivity", "全屏尺寸: " + screenWidth + "x" + screenHeight);

                // 2. 强制设置videoContainer填满整个屏幕
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                // 添加所有方向的gravity
                params.gravity = Gravity.FILL;
                // New LinearLayout params replace the container's old ones, so the height set by
                // adjustVideoContainer no longer applies.
                videoContainer.setLayoutParams(params);

                // 3. 设置黑色背景并移除padding
                videoContainer.setBackgroundColor(Color.BLACK);
                videoContainer.setPadding(0, 0, 0, 0);

                // 4. 确保videoContainer填充到父容器
                videoContainer.setFitsSystemWindows(false);

                // 5. 设置VideoView填满videoContainer
                RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                vvVideo.setLayoutParams(videoParams);

                // 6. 移除VideoView的padding
                vvVideo.setPadding(0, 0, 0, 0);

                // 7. 处理VideoView的父容器
                ViewParent videoContainerParent = vvVideo.getParent();
                // The VideoView's direct parent is stretched too, with clipping turned off so a
                // cropped frame may draw past its bounds.
                if (videoContainerParent instanceof RelativeLayout) {
                    RelativeLayout parentLayout = (RelativeLayout) videoContainerParent;
                    FrameLayout.LayoutParams parentLayoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    // 全屏时让VideoView的父容器填满其父容器
                    parentLayoutParams.gravity = Gravity.FILL;
                    parentLayout.setLayoutParams(parentLayoutParams);

                    // 移除父容器padding
                    parentLayout.setPadding(0, 0, 0, 0);

                    // 设置背景
                    parentLayout.setBackgroundColor(Color.BLACK);

                    // 避免剪裁，让播放器内容可以超出边界
                    parentLayout.setClipChildren(false);
                    parentLayout.setClipToPadding(false);
                }

                // 8. 设置VideoView最小尺寸为全屏尺寸
                vvVideo.setMinimumWidth(screenWidth);
                vvVideo.setMinimumHeight(screenHeight);

                // 设置VideoView的大小为全屏尺寸
                vvVideo.layout(0, 0, screenWidth, screenHeight);

                // 9. 触发重新布局
                videoContainer.requestLayout();
                videoContainer.invalidate();
                vvVideo.requestLayout();
                vvVideo.invalidate();

                if (videoContainerParent instanceof ViewGroup) {
                    ((ViewGroup) videoContainerParent).requestLayout();
                    ((ViewGroup) videoContainerParent).invalidate();
                }

                // 10. 确保视频缩放模式为裁剪（填满）
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    setVideoScalingModeReflection();

                    // 再次确保布局
                    vvVideo.requestLayout();
                    vvVideo.invalidate();
                }, 100);

                Log.d("SeriesLessonsMessageInfoActivity", "全屏布局已强制填满所有层级");

            } catch (Exception e) {
                Log.e("SeriesLessonsMessageInfoActivity", "调整全屏布局失败", e);
            }
        });
    }

    // ==================== 反射设置视频缩放模式 ====================

    /**
     * 使用反射设置缩放模式（立即尝试一次，失败则每200ms重试，最多5次）
     */
    private void setVideoScalingModeReflection() {
        // Tries at once, then retries every 200 ms up to 5 more times, about one second in total,
        // because the player may not exist yet.
        setVideoScalingModeReflectionWithRetry(0);
    }

    /**
     * 带重试机制的反射设置缩放模式
     * @param retryCount 当前已重试次数
     */
    private void setVideoScalingModeReflectionWithRetry(int retryCount) {
        // Reads VideoView's private mMediaPlayer field. Crop scaling fills the view and cuts off
        // the overflow.
        if (vvVideo == null) return;

        try {
            // 尝试获取 MediaPlayer
            Field mMediaPlayerField = VideoView.class.getDeclaredField("mMediaPlayer");
            mMediaPlayerField.setAccessible(true);
            MediaPlayer mediaPlayer = (MediaPlayer) mMediaPlayerField.get(vvVideo);

            if (mediaPlayer != null) {
                // 成功获取 MediaPlayer，设置缩放模式为裁剪
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                Log.d("SeriesLessonsMessageInfoActivity", " 视频缩放模式已设置为裁剪模式");

                // 强制VideoView重新布局
                vvVideo.requestLayout();

                // 触发父容器重新布局
                if (vvVideo.getParent() instanceof ViewGroup) {
                    ((ViewGroup) vvVideo.getParent()).requestLayout();
                }
            } else {
                // MediaPlayer 还未准备好，最多重试5次
                if (retryCount < 5) {
                    Log.w("SeriesLessonsMessageInfoActivity", "MediaPlayer 未准备好，200ms后重试 (尝试 " + (retryCount + 1) + "/5)");
                    new Handler().postDelayed(() ->
                            setVideoScalingModeReflectionWithRetry(retryCount + 1), 200);
                } else {
                    Log.e("SeriesLessonsMessageInfoActivity", "多次重试后仍无法获取 MediaPlayer，缩放模式设置失败");
                }
            }
        } catch (Exception e) {
            Log.e("SeriesLessonsMessageInfoActivity", "反射设置缩放模式失败", e);
        }
    }

    /**
     * Hides the back icon in fullscreen and shows it otherwise, in either orientation.
     */
    private void checkAndShowBackButton() {
        if (ivBack == null) {
            Log.e("SeriesLessonsMessageInfoActivity", "checkAndShowBackButton: ivBack 为 null");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 判断是否为全屏状态
                    if (isFullscreen) {
                        // 全屏状态：隐藏返回按钮
                        ivBack.setVisibility(View.GONE);
                        Log.d("SeriesLessonsMessageInfoActivity", "全屏状态，隐藏返回按钮");
                    } else {
                        // 非全屏状态：显示返回按钮（无论横竖屏）
                        ivBack.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "非全屏状态，显示返回按钮");
                    }

                    // 额外的状态检查
                    Log.d("SeriesLessonsMessageInfoActivity", "返回按钮状态检查:");
                    Log.d("SeriesLessonsMessageInfoActivity", "  - 可见性: " + (ivBack.getVisibility() == View.VISIBLE ? "可见" : "隐藏"));
                    Log.d("SeriesLessonsMessageInfoActivity", "  - 全屏状态: " + isFullscreen);
                    Log.d("SeriesLessonsMessageInfoActivity", "  - 横屏状态: " + isLandscape);
                    Log.d("SeriesLessonsMessageInfoActivity", "  - 屏幕方向: " + getResources().getConfiguration().orientation);

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "检查并显示返回按钮失败", e);
                }
            }
        });
    }

    /**
     * 显示非视频UI元素
     */
    private void showNonVideoElements() {
        // Restores the back icon, the title row and the like and collect buttons after rotating to
        // portrait outside fullscreen; the answer row stays hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("SeriesLessonsMessageInfoActivity", "=== 开始显示非视频UI元素 ===");

                    // 1. 显示顶部返回按钮
                    if (ivBack != null) {
                        ivBack.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "顶部返回按钮已显示");

                        // 记录返回按钮的父容器
                        ViewParent parent = ivBack.getParent();
                        if (parent != null) {
                            Log.d("SeriesLessonsMessageInfoActivity", "返回按钮父容器: " + parent.getClass().getSimpleName());
                        }
                    } else {
                        Log.e("SeriesLessonsMessageInfoActivity", "返回按钮 (ivBack) 为 null");
                    }

                    // 2. 显示整个 allShow 区域（标题和按钮部分）
                    if (llAllShow != null) {
                        llAllShow.setVisibility(View.VISIBLE);
                        Log.d("SeriesLessonsMessageInfoActivity", "全部显示区域已显示");
                    }

                    // 3. 单独显示各个组件
                    if (tvTitle != null) tvTitle.setVisibility(View.VISIBLE);
                    if (tvPlayCount != null) tvPlayCount.setVisibility(View.VISIBLE);
                    if (llLove != null) llLove.setVisibility(View.VISIBLE);
                    if (llCollect != null) llCollect.setVisibility(View.VISIBLE);

                    // answer 按钮保持隐藏
                    if (llAnswer != null) llAnswer.setVisibility(View.GONE);

                    // 调试信息
                    Log.d("SeriesLessonsMessageInfoActivity", "显示非视频UI元素时状态 - 横屏: " + isLandscape + ", 全屏: " + isFullscreen);
                    Log.d("SeriesLessonsMessageInfoActivity", "=== 非视频UI元素显示完成 ===");

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "显示非视频UI元素失败", e);
                }
            }
        });
    }

    /**
     * Reverses enterFullscreen: clears the flags, saves the position, restores the system bars and
     * requests portrait. After 150 ms it resets the video and page layout, re-parents the control
     * bar and restarts the auto-hide, and 300 ms after that a layout check logs positions.
     */
    private void exitFullscreen() {
        if (!isFullscreen || isFinishing() || isDestroyed() || isActivityDestroyed) return;

        Log.d("SeriesLessonsMessageInfoActivity", "=== 退出全屏模式（修复版）===");
        isFullscreen = false;
        isLandscape = false;

        // 1. 保存播放进度和状态
        saveVideoProgress();

        // 2. 显示系统UI
        showSystemUI();

        // 3. 强制切换回竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 4. 延迟恢复布局，确保系统UI已显示
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) return;

                // 5. 重新设置视频容器的布局参数
                adjustVideoLayoutForPortrait();

                // 6. 恢复页面整体布局
                restorePortraitLayout();

                // restorePortraitLayout has already re-parented the bar once. This call removes it
                // again before adding it, so it ends up in videoContainer exactly once.
                adjustControlsForPortrait();

                // 7. 更新UI状态
                updateSpeedButtonVisibility();

                // 8. 重新启动自动隐藏计时器
                resetControlsTimeout();

                // 9. 在300ms后检查布局状态（确保布局稳定）
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) return;
                        checkLayoutState();
                    }
                }, 300);

                Log.d("SeriesLessonsMessageInfoActivity", "退出全屏完成，页面布局已恢复");
            }
        }, 150); // 延迟150ms，确保系统UI显示完成

        Log.d("SeriesLessonsMessageInfoActivity", "退出全屏模式完成");
    }

    /**
     * 恢复视频容器的竖屏布局参数
     */
    private void adjustVideoLayoutForPortrait() {
        // Restores a 16:9 container at full width; a 1080 px wide screen gives a height of 607 px.
        // The VideoView and its parent go back to match-parent, and crop scaling is applied again.
        if (videoContainer == null) return;

        runOnUiThread(() -> {
            try {
                Log.d("SeriesLessonsMessageInfoActivity", "=== 精确恢复竖屏视频布局 ===");

                // 1. 计算视频高度
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                int videoHeight = (int)(screenWidth * 9.0 / 16.0);

                Log.d("SeriesLessonsMessageInfoActivity",
                        "计算视频尺寸: 屏幕宽度=" + screenWidth + ", 视频高度=" + videoHeight);

                // 2. 修改视频容器的布局参数
                ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
                if (params instanceof LinearLayout.LayoutParams) {
                    // 使用原始参数，只修改需要修改的
                    LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams) params;
                    videoParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    videoParams.height = videoHeight;
                    videoContainer.setLayoutParams(videoParams);
                } else {
                    // 如果不是LinearLayout，创建新的LayoutParams
                    LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            videoHeight
                    );
                    videoContainer.setLayoutParams(videoParams);
                }

                // 3. 恢复VideoView的布局参数
                if (vvVideo != null) {
                    // 重置VideoView布局参数（关键！）
                    RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    vvVideo.setLayoutParams(videoViewParams);

                    // 确保父容器正确
                    ViewParent parent = vvVideo.getParent();
                    if (parent instanceof RelativeLayout) {
                        RelativeLayout container = (RelativeLayout) parent;
                        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        );
                        containerParams.gravity = Gravity.FILL;
                        container.setLayoutParams(containerParams);
                    }

                    // 重新设置VideoView的布局和缩放模式
                    setupVideoViewLayout();
                    setVideoScalingModeReflection();
                }

                // 4. 强制刷新布局
                videoContainer.invalidate();
                videoContainer.requestLayout();

                Log.d("SeriesLessonsMessageInfoActivity", "视频容器已恢复为竖屏布局: "
                        + screenWidth + "x" + videoHeight);

            } catch (Exception e) {
                Log.e("SeriesLessonsMessageInfoActivity", "恢复竖屏视频布局失败", e);
            }
        });
    }

    /**
     * 设置VideoView的布局参数
     */
    private void setupVideoViewLayout() {
        // Sets Gravity.FILL on the VideoView's params; any exception is only logged.
        if (vvVideo == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取VideoView的布局参数
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vvVideo.getLayoutParams();
                    if (params == null) {
                        params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        );
                    }

                    // 设置填充模式
                    params.gravity = Gravity.FILL;

                    // 应用参数
                    vvVideo.setLayoutParams(params);

                    Log.d("SeriesLessonsMessageInfoActivity", "VideoView布局参数已设置，使用Gravity.FILL填充容器");

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "设置VideoView布局参数失败", e);
                }
            }
        });
    }

    /**
     * 恢复页面整体布局为原始竖屏样式
     */
    private void restorePortraitLayout() {
        // Puts the back icon at the top left with 16 dp margins, places llAllShow below
        // videoContainer, and makes the title row and llAllShow's text and layout children
        // visible. The introduction and comment areas are hidden only when comments are turned
        // off.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("SeriesLessonsMessageInfoActivity", "=== 恢复页面整体布局为原始竖屏样式 ===");

                    // 1. 恢复左上角返回按钮的位置（需要重新设置布局参数）
                    if (ivBack != null) {
                        ivBack.setVisibility(View.VISIBLE);

                        // 重新设置布局参数
                        ViewGroup.LayoutParams params = ivBack.getLayoutParams();
                        if (params != null && params instanceof RelativeLayout.LayoutParams) {
                            RelativeLayout.LayoutParams relationParams = (RelativeLayout.LayoutParams) params;
                            relationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            relationParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                            relationParams.topMargin = dpToPx(16);
                            relationParams.leftMargin = dpToPx(16);
                            ivBack.setLayoutParams(relationParams);
                        }
                    }

                    // 2. 恢复章节列表的位置
                    if (llAllShow != null) {
                        llAllShow.setVisibility(View.VISIBLE);

                        // 重新设置布局参数，让它在视频容器下方
                        ViewGroup.LayoutParams params = llAllShow.getLayoutParams();
                        if (params != null && params instanceof RelativeLayout.LayoutParams) {
                            RelativeLayout.LayoutParams relationParams = (RelativeLayout.LayoutParams) params;
                            relationParams.addRule(RelativeLayout.BELOW, R.id.videoContainer);
                            relationParams.topMargin = dpToPx(16);
                            llAllShow.setLayoutParams(relationParams);
                        }
                    }

                    // 恢复标题
                    if (tvTitle != null) {
                        tvTitle.setVisibility(View.VISIBLE);
                    }

                    // 恢复播放次数
                    if (tvPlayCount != null) {
                        tvPlayCount.setVisibility(View.VISIBLE);
                    }

                    // 恢复点赞
                    if (llLove != null) {
                        llLove.setVisibility(View.VISIBLE);
                    }

                    // 恢复收藏
                    if (llCollect != null) {
                        llCollect.setVisibility(View.VISIBLE);
                    }

                    if (llAnswer != null) {
                        llAnswer.setVisibility(View.GONE); // 默认隐藏
                    }

                    // 3. 恢复其他容器可见性
                    // 小节列表容器
                    if (llAllShow != null) {
                        for (int i = 0; i < llAllShow.getChildCount(); i++) {
                            View child = llAllShow.getChildAt(i);
                            if (child instanceof TextView || child instanceof LinearLayout) {
                                child.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // 评论容器（根据当前状态）
                    if (tvIntroduction != null && !isShowComment) {
                        tvIntroduction.setVisibility(View.GONE); // 默认隐藏
                    }
                    if (llPersonFoum != null && !isShowComment) {
                        llPersonFoum.setVisibility(View.GONE); // 默认隐藏
                    }
                    if (llMyFoum != null && !isShowComment) {
                        llMyFoum.setVisibility(View.GONE); // 默认隐藏
                    }

                    // 4. 调整控制条为竖屏样式
                    adjustControlsForPortrait();

                    Log.d("SeriesLessonsMessageInfoActivity", "页面整体布局恢复完成");

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "恢复页面整体布局失败", e);
                }
            }
        });
    }

    /**
     * Detaches the control bar from its current parent, because addView throws for a child that
     * already has one, then adds it to videoContainer as a 48 dp strip at the bottom.
     */
    private void adjustControlsForPortrait() {
        if (rlVideoControls == null || videoContainer == null) return;

        runOnUiThread(() -> {
            try {
                Log.d("SeriesLessonsMessageInfoActivity", "=== 调整控制条为竖屏样式（修复版）===");

                // 1. 将控制条从当前父容器中移除
                ViewGroup currentParent = (ViewGroup) rlVideoControls.getParent();
                if (currentParent != null) {
                    currentParent.removeView(rlVideoControls);
                }

                // 2. 重新设置布局参数（FrameLayout）
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(48)
                );
                params.gravity = Gravity.BOTTOM;
                rlVideoControls.setLayoutParams(params);

                // 3. 将控制条加回 videoContainer（FrameLayout）
                if (videoContainer instanceof FrameLayout) {
                    videoContainer.addView(rlVideoControls);
                }

                // 4. 设置控制条背景
                rlVideoControls.setBackgroundResource(R.drawable.bg_video_controls);

                // 5. 确保控制条在最前面
                rlVideoControls.bringToFront();

                // 6. 调整控制条内部子元素
                adjustControlChildrenForPortrait();

                Log.d("SeriesLessonsMessageInfoActivity", "控制条已安全加入 FrameLayout");

            } catch (Exception e) {
                Log.e("SeriesLessonsMessageInfoActivity", "adjustControlsForPortrait 崩溃", e);
            }
        });
    }

    /**
     * Lays out the control children for portrait using margins. Play sits at the left, the current
     * time 60 dp in, the total time and speed on the right, and fullscreen at the far right. The
     * seek bar width is the control width minus 250 dp; at density 3 with a 1080 px bar that is
     * 1080 - 750 = 330 px.
     */
    private void adjustControlChildrenForPortrait() {
        if (rlVideoControls == null) return;

        int controlWidth = rlVideoControls.getWidth();
        // Before layout the width reads 0, so the screen width minus 16 dp stands in for it.
        if (controlWidth <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            controlWidth = metrics.widthPixels - dpToPx(16); // 预留边距
        }

        // 1. 左侧播放按钮 - 使用 FrameLayout
        if (ibPlayPause != null) {
            FrameLayout.LayoutParams playParams = (FrameLayout.LayoutParams) ibPlayPause.getLayoutParams();
            if (playParams == null) {
                playParams = new FrameLayout.LayoutParams(dpToPx(40), dpToPx(40));
            }
            playParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            playParams.leftMargin = dpToPx(8);
            ibPlayPause.setLayoutParams(playParams);
        }

        // 2. 左侧时间显示
        if (tvCurrentTime != null) {
            FrameLayout.LayoutParams currentTimeParams = (FrameLayout.LayoutParams) tvCurrentTime.getLayoutParams();
            if (currentTimeParams == null) {
                currentTimeParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
            }
            currentTimeParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            currentTimeParams.leftMargin = dpToPx(60);
            tvCurrentTime.setLayoutParams(currentTimeParams);
        }

        // 3. 右侧总时长显示
        if (tvTotalTime != null) {
            FrameLayout.LayoutParams totalTimeParams = (FrameLayout.LayoutParams) tvTotalTime.getLayoutParams();
            if (totalTimeParams == null) {
                totalTimeParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
            }
            totalTimeParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            totalTimeParams.rightMargin = dpToPx(100);
            tvTotalTime.setLayoutParams(totalTimeParams);
        }

        // 4. 进度条 - 调整宽度
        if (sbProgress != null) {
            int progressBarWidth = controlWidth - dpToPx(250);

            FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams) sbProgress.getLayoutParams();
            if (progressParams == null) {
                progressParams = new FrameLayout.LayoutParams(progressBarWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
            } else {
                progressParams.width = progressBarWidth;
            }
            progressParams.gravity = Gravity.CENTER_VERTICAL;
            progressParams.leftMargin = dpToPx(130);
            progressParams.rightMargin = dpToPx(160);
            sbProgress.setLayoutParams(progressParams);
        }

        // 5. 播放速度按钮
        if (tvSpeed != null) {
            FrameLayout.LayoutParams speedParams = (FrameLayout.LayoutParams) tvSpeed.getLayoutParams();
            if (speedParams == null) {
                speedParams = new FrameLayout.LayoutParams(
                        dpToPx(50),
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
            }
            speedParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            speedParams.rightMargin = dpToPx(50);
            tvSpeed.setLayoutParams(speedParams);
        }

        // 6. 全屏按钮
        if (ivFullscreenCustom != null) {
            FrameLayout.LayoutParams fullscreenParams = (FrameLayout.LayoutParams) ivFullscreenCustom.getLayoutParams();
            if (fullscreenParams == null) {
                fullscreenParams = new FrameLayout.LayoutParams(dpToPx(40), dpToPx(40));
            }
            fullscreenParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            fullscreenParams.rightMargin = dpToPx(8);
            ivFullscreenCustom.setLayoutParams(fullscreenParams);
            ivFullscreenCustom.setImageResource(R.drawable.ic_fullscreen);
        }
    }

    /**
     * 检查布局状态（调试用）
     */
    private void checkLayoutState() {
        // Only logs positions and sizes; it changes nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("SeriesLessonsMessageInfoActivity", "=== 布局状态检查 ===");

                    // 检查视频容器状态
                    if (videoContainer != null) {
                        int[] location = new int[2];
                        videoContainer.getLocationOnScreen(location);
                        Log.d("SeriesLessonsMessageInfoActivity", "视频容器位置: (" + location[0] + ", " + location[1] + ")");
                        Log.d("SeriesLessonsMessageInfoActivity", "视频容器尺寸: " +
                                videoContainer.getWidth() + "x" + videoContainer.getHeight());
                    }

                    // 检查返回按钮状态
                    if (ivBack != null) {
                        int[] location = new int[2];
                        ivBack.getLocationOnScreen(location);
                        Log.d("SeriesLessonsMessageInfoActivity", "返回按钮位置: (" + location[0] + ", " + location[1] + ")");
                    }

                    // 检查章节列表状态
                    if (llAllShow != null) {
                        int[] location = new int[2];
                        llAllShow.getLocationOnScreen(location);
                        Log.d("SeriesLessonsMessageInfoActivity", "章节列表位置: (" + location[0] + ", " + location[1] + ")");
                    }

                    Log.d("SeriesLessonsMessageInfoActivity", "=== 布局状态检查完成 ===");

                } catch (Exception e) {
                    Log.e("SeriesLessonsMessageInfoActivity", "检查布局状态失败", e);
                }
            }
        });
    }

    /**
     * 保存视频播放进度
     */
    private void saveVideoProgress() {
        // Stores the position in milliseconds in a preferences file named video_progress_ plus the
        // course id (for example video_progress_42), together with the id, save time and
        // fullscreen flag. updateSeriesCourseInfoUI and restoreVideoProgress read last_position
        // from that file.
        if (vvVideo != null) {
            currentPosition = vvVideo.getCurrentPosition();
        }

        String key = "video_progress_" + courseId;
        SharedPreferences prefs = getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_position", currentPosition);
        editor.putInt("course_id", courseId);
        editor.putLong("save_time", System.currentTimeMillis());
        editor.putBoolean("is_fullscreen", isFullscreen);
        // apply writes to disk asynchronously; the in-memory preferences see the values at once.
        editor.apply();

        Log.d("SeriesLessonsMessageInfoActivity", "保存视频进度 - 键: " + key +
                ", 位置: " + currentPosition + "ms, 课程ID: " + courseId +
                ", 全屏: " + isFullscreen);
    }


    // 横屏时显示控制条
    private void showVideoControlsInLandscape() {
        if (rlVideoControls == null) {
            Log.e(TAG, "showVideoControlsInLandscape: rlVideoControls 为 null");
            return;
        }

        runOnUiThread(() -> {
            try {
                Log.d(TAG, "=== 开始显示横屏控制条 ===");

                // 第一步：强制显示控制条容器
                rlVideoControls.setVisibility(View.VISIBLE);
                Log.d(TAG, "控制条可见性设置为: VISIBLE");

                // 第二步：将控制条提到最前面
                rlVideoControls.bringToFront();
                Log.d(TAG, "控制条已提到最前面");

                // 第三步：检查屏幕尺寸和布局
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Log.d(TAG, "屏幕尺寸: " + metrics.widthPixels + "x" + metrics.heightPixels);

                // 第四步：检查父容器布局参数
                if (rlVideoControls.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layoutParams =
                            (FrameLayout.LayoutParams) rlVideoControls.getLayoutParams();

                    // 确保控制条在底部且完全可见
                    layoutParams.gravity = Gravity.BOTTOM;
                    layoutParams.bottomMargin = dpToPx(8);
                    layoutParams.leftMargin = dpToPx(8);
                    layoutParams.rightMargin = dpToPx(8);

                    rlVideoControls.setLayoutParams(layoutParams);
                    Log.d(TAG, "控制条布局参数已设置: 边距=" + layoutParams.bottomMargin);
                }

                // 第五步：强制刷新控制条
                rlVideoControls.invalidate();
                rlVideoControls.requestLayout();
                Log.d(TAG, "控制条已强制重绘");

                // 第六步：确保所有子控件都可见
                if (ibPlayPause != null) {
                    ibPlayPause.setVisibility(View.VISIBLE);
                    Log.d(TAG, "播放按钮可见");
                }
                if (tvCurrentTime != null) {
                    tvCurrentTime.setVisibility(View.VISIBLE);
                    Log.d(TAG, "当前时间可见");
                }
                if (tvTotalTime != null) {
                    tvTotalTime.setVisibility(View.VISIBLE);
                    Log.d(TAG, "总时间可见");
                }
                if (sbProgress != null) {
                    sbProgress.setVisibility(View.VISIBLE);
                    Log.d(TAG, "进度条可见，宽度: " + sbProgress.getWidth());
                }
                if (tvSpeed != null) {
                    tvSpeed.setVisibility(View.VISIBLE);
                    isSpeedButtonVisible = true;
                    Log.d(TAG, "倍速按钮可见");
                }
                if (ivFullscreenCustom != null) {
                    ivFullscreenCustom.setVisibility(View.VISIBLE);
                    Log.d(TAG, "全屏按钮可见");
                }

                // 重置控制条自动隐藏计时器
                resetControlsTimeout();

                Log.d(TAG, "=== 横屏控制条显示完成 ===");

            } catch (Exception e) {
                Log.e(TAG, "横屏显示控制条失败", e);
            }
        });
    }

    /**
     * 横屏时隐藏非视频UI元素
     */
    private void hideNonVideoElements() {
        // Hides the answer row and llAllShow for fullscreen while keeping the control bar visible.
        runOnUiThread(() -> {
            Log.d(TAG, "=== 开始隐藏非视频UI元素 ===");

            // 隐藏答题区域
            if (llAnswer != null) {
                llAnswer.setVisibility(View.GONE);
                Log.d(TAG, "答题区域已隐藏");
            }

            // 隐藏全部显示区域
            if (llAllShow != null) {
                llAllShow.setVisibility(View.GONE);
                Log.d(TAG, "全部显示区域已隐藏");
            }

            // 控制条需要保持可见
            if (rlVideoControls != null) {
                rlVideoControls.setVisibility(View.VISIBLE);
                Log.d(TAG, "控制条保持可见");
            }

            Log.d(TAG, "=== 非视频UI元素隐藏完成 ===");
        });
    }

    /**
     * 显示系统UI，恢复正常显示
     */
    private void showSystemUI() {
        // 检查Activity状态，避免WindowManager泄漏
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Keeps the layout flags that let content extend behind the bars but drops the hiding
        // flags, so the bars show again. Any exception switches to a simpler fallback.
        Log.d(TAG, "=== 显示系统UI（修复版）===");
        runOnUiThread(() -> {
            try {
                // 1. 设置布局标志，不隐藏系统栏
                int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

                getWindow().getDecorView().setSystemUiVisibility(visibility);
                Log.d(TAG, "设置沉浸式布局标志: " + Integer.toHexString(visibility));

                // 2. 确保系统栏可见
                ensureSystemBarsVisible();

                // 3. 恢复窗口属性
                restoreWindowAttributes();

                Log.d(TAG, "系统UI显示完成");
            } catch (Exception e) {
                Log.e(TAG, "显示系统UI异常", e);
                showSystemUIFallback();
            }
        });
    }

    /**
     * 确保系统栏可见
     */
    private void ensureSystemBarsVisible() {
        // 设置状态栏颜色
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Transparent bars let content drawn behind them show through.
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // 确保系统栏可见
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * 恢复窗口属性
     */
    private void restoreWindowAttributes() {
        // Clears only the FLAG_FULLSCREEN bit and leaves the other window flags alone. It also
        // sets adjust-resize, so the keyboard shrinks the layout.
        WindowManager.LayoutParams params = getWindow().getAttributes();

        // 清除全屏标志
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

        // 设置软键盘模式
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        getWindow().setAttributes(params);

        // 请求重新布局
        getWindow().getDecorView().requestLayout();
    }

    /**
     * 系统UI显示的降级方案
     */
    private void showSystemUIFallback() {
        // Clears FLAG_FULLSCREEN and resets the UI visibility to 0, then lays out again on the
        // next frame.
        try {
            // 清除全屏标志
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // 确保系统UI可见性为0（完全正常显示）
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            // 请求布局更新
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    getWindow().getDecorView().requestLayout();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "显示系统UI降级方案失败", e);
        }
    }

    /**
     * 辅助方法：dp转px
     */
    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 is 44 px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * 处理屏幕旋转变化
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Called instead of recreation only for changes the manifest declares. Landscape stretches
        // the video and shows the fullscreen controls after 300 ms, and portrait outside
        // fullscreen restores the page content. Either way the pin threshold is measured again.
        super.onConfigurationChanged(newConfig);

        // 更新方向状态
        isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        Log.d(TAG, "屏幕方向变化: " + newConfig.orientation + "，保持WebSocket连接");

        // A sensor rotation to landscape gets the fullscreen layout even though isFullscreen stays
        // as it was.
        if (isLandscape) {
            // 横屏时，调整视频全屏布局
            new Handler().postDelayed(() -> {
                adjustVideoLayoutForFullscreen();
                setVideoScalingModeReflection();
                showVideoControlsInFullscreen();
            }, 300);
        } else {
            // 竖屏时，恢复正常布局
            new Handler().postDelayed(() -> {
                // 确保非视频UI元素恢复显示
                if (!isFullscreen) {
                    showNonVideoElements();
                }
            }, 300);
        }

        // 更新倍速按钮可见性
        updateSpeedButtonVisibility();

        // 更新吸顶原始位置
        new Handler().postDelayed(() -> {
            updateStickyOriginalTop();
        }, 300);
    }

    /**
     * 竖屏时调整倍速菜单为原始尺寸
     */
    private void adjustSpeedMenuForPortrait() {
        if (rlSpeedMenuContainer == null || llSpeedMenu == null) return;

        runOnUiThread(() -> {
            try {
                // 设置竖屏时的倍速菜单宽度：240dp
                int portraitWidth = dpToPx(240);

                Log.d(TAG, "竖屏调整倍速菜单尺寸: 宽度=" + portraitWidth + "px");

                // 调整菜单容器宽度
                FrameLayout.LayoutParams containerParams =
                        (FrameLayout.LayoutParams) rlSpeedMenuContainer.getLayoutParams();
                if (containerParams == null) {
                    containerParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                } else {
                    containerParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                containerParams.gravity = Gravity.END | Gravity.TOP;
                containerParams.topMargin = dpToPx(20);
                containerParams.rightMargin = dpToPx(20);

                rlSpeedMenuContainer.setLayoutParams(containerParams);

                // 调整菜单内容宽度
                ViewGroup.LayoutParams menuParams = llSpeedMenu.getLayoutParams();
                if (menuParams == null) {
                    menuParams = new LinearLayout.LayoutParams(
                            portraitWidth,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                } else {
                    menuParams.width = portraitWidth;
                    menuParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                llSpeedMenu.setLayoutParams(menuParams);
                llSpeedMenu.setTranslationX(portraitWidth); // 完全隐藏

                // 恢复蒙层区域
                if (vSpeedMenuOverlay != null) {
                    RelativeLayout.LayoutParams overlayParams =
                            (RelativeLayout.LayoutParams) vSpeedMenuOverlay.getLayoutParams();
                    if (overlayParams == null) {
                        overlayParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                    } else {
                        overlayParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        overlayParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    vSpeedMenuOverlay.setLayoutParams(overlayParams);
                }

                Log.d(TAG, "竖屏倍速菜单设置完成: 宽度=" + portraitWidth + "px");

            } catch (Exception e) {
                Log.e(TAG, "调整倍速菜单为竖屏尺寸失败", e);
            }
        });
    }


    /**
     * 保存状态，用于横竖屏切换
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Keeps the state object alive across recreation; onCreate restores five of its fields.
        Log.d(TAG, "保存状态: 全屏=" + isFullscreen + ", 横屏=" + isLandscape);

        return new FullscreenState(
                isFullscreen,
                isLandscape,
                currentPosition,
                playStatus,
                playType,
                vvVideo != null && vvVideo.isPlaying(),
                rlVideoControls != null && rlVideoControls.getVisibility() == View.VISIBLE,
                currentSpeedIndex,
                currentPlaybackSpeed
        );
    }

    // 清理其他视频SharedPreferences的方法
    private void clearOtherVideoProgress(int currentCourseId) {
        // Clears the stored position of every course except the current one. The id comes from the
        // third underscore-separated part of the name: video_progress_42 splits into video,
        // progress and 42. A name whose id does not parse is skipped.
        try {
            String[] prefs = getApplicationContext().fileList();

            for (String pref : prefs) {
                if (pref.startsWith("video_progress_")) {
                    String[] parts = pref.split("_");
                    if (parts.length >= 3) {
                        try {
                            int prefCourseId = Integer.parseInt(parts[2]);
                            if (prefCourseId != currentCourseId) {
                                SharedPreferences otherPrefs = getSharedPreferences(pref, MODE_PRIVATE);
                                SharedPreferences.Editor editor = otherPrefs.edit();
                                editor.clear();
                                editor.apply();
                                Log.d(TAG, "清理其他视频进度缓存: " + pref);
                            }
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "解析课程ID失败: " + pref);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "清理其他视频进度失败", e);
        }
    }

    /**
     * 检查播放是否已完成
     */
    private boolean checkIfPlaybackCompleted() {
        // Reports completion only if playCompleted was set less than five minutes ago and the
        // saved position is at least 95% of videoAllTime. Example: videoAllTime 600 s and a saved
        // 580 s give 580 >= 570, so the video is near its end. A mark that fails either test is
        // cleared, together with this lesson's saved position.
        SharedPreferences userSp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        boolean isCompleted = userSp.getBoolean("playCompleted", false);
        long completionTimestamp = userSp.getLong("completionTimestamp", 0);

        SharedPreferences videoSp = getSharedPreferences("video_progress_" + courseId, Context.MODE_PRIVATE);
        // 保存的进度（秒）
        int currentPositionFromSP = videoSp.getInt("last_position", 0) / 1000;

        // videoAllTime is stored in seconds by saveCourseParamsToSP, matching the seconds computed
        // from last_position above.
        int videoAllTime = userSp.getInt("videoAllTime", 0);

        Log.d(TAG, "播放完成检查 - 完成标记: " + isCompleted +
                ", 完成时间: " + completionTimestamp +
                ", 保存进度: " + currentPositionFromSP + "秒" +
                ", 视频总时长: " + videoAllTime + "秒" +
                ", courseId: " + courseId);

        if (isCompleted) {
            boolean isRecent = (System.currentTimeMillis() - completionTimestamp) < 300000; // 5分钟
            boolean isNearEnd = videoAllTime > 0 && currentPositionFromSP >= videoAllTime * 0.95; // 95%

            Log.d(TAG, "播放完成验证 - 近期完成: " + isRecent +
                    ", 接近末尾: " + isNearEnd + " (" + currentPositionFromSP + "/" + videoAllTime + ")");

            if (isRecent && isNearEnd) {
                Log.d(TAG, "检测到播放已完成，需要从头开始");
                return true;
            } else {
                // 如果不符合完成条件，清除完成标记
                if (!isRecent || !isNearEnd) {
                    clearPlaybackCompletionStatus();
                    Log.d(TAG, "播放完成标记可能存在误判，允许恢复进度");
                }
            }
        }
        return false;
    }

    /**
     * 清除播放完成状态
     */
    private void clearPlaybackCompletionStatus() {
        // Also zeroes progressTimes. The commit inside the log call writes userInfo synchronously
        // and reports whether it succeeded; the per-course file is written with apply.
        try {
            SharedPreferences userSp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userSp.edit();
            editor.putBoolean("playCompleted", false);
            editor.remove("completionTimestamp");
            editor.putInt("progressTimes", 0);

            // 同时清除视频进度
            SharedPreferences videoSp = getSharedPreferences("video_progress_" + courseId, Context.MODE_PRIVATE);
            SharedPreferences.Editor videoEditor = videoSp.edit();
            videoEditor.remove("last_position");
            videoEditor.remove("course_id");
            videoEditor.apply();

            Log.d(TAG, "播放完成状态清除" + (editor.commit() ? "成功" : "失败"));
        } catch (Exception e) {
            Log.e(TAG, "清除播放完成状态失败", e);
        }
    }

    /**
     * 确保WebSocket服务已连接
     */
    private void ensureWebSocketServiceConnected() {
        // Starts the service if it is not running and binds it if no binder is held; each step is
        // skipped when already done.
        Log.d(TAG, "=== 确保 WebSocket 服务连接 ===");

        // 检查服务是否在运行
        if (!isServiceRunning()) {
            Log.d(TAG, "WebSocket 服务未运行，重新启动");
            startSClientService();
        } else {
            Log.d(TAG, "WebSocket 服务正在运行");
        }

        // 检查服务绑定状态
        if (!isServiceBound()) {
            Log.d(TAG, "WebSocket 服务未绑定，开始绑定");
            bindService();
        } else {
            Log.d(TAG, "WebSocket 服务已绑定");
        }
    }

    /**
     * 检查服务是否在运行
     */
    private boolean isServiceRunning() {
        // Scans the running services for SocketClientService by class name. Since Android 8,
        // getRunningServices lists only the caller's own services, which includes this one.
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SocketClientService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "检查服务运行状态失败", e);
        }
        return false;
    }

    /**
     * 检查服务是否绑定
     */
    private boolean isServiceBound() {
        return binder != null;
    }

    /**
     * 隐藏加载状态对话框
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    /**
     * Shows the purchase dialog for the series; buying creates an order for the intent's seriesId.
     */
    private void getPlayClassDialog(SeriesColumnInfoBean seriesColumnInfoBean) {
        SeriesLessonsPlayDialog seriesLessonsPlayDialog = new SeriesLessonsPlayDialog(this, seriesColumnInfoBean);
        seriesLessonsPlayDialog.setOnBuyClickListener(new SeriesLessonsPlayDialog.OnBuyClickListener() {
            @Override
            public void onBuyClick() {
                // 跳转支付
                getCreatePayOrder(seriesId);
            }
        });
        seriesLessonsPlayDialog.show();
    }

    /**
     * A 200 reply goes to getWXPay; other codes show the server message, and failures are only
     * logged.
     */
    private void getCreatePayOrder(Integer seriesId) {
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        CreatePayOrderBean createPayOrderBean = new CreatePayOrderBean();
        createPayOrderBean.setData(new CreatePayOrderBean.Data(getPhoneUserId(), seriesId, publicBean));
        sendEncryptedPostRequest(Apitool.getCreatePayOrderUrl(), createPayOrderBean.getData(), CreatePayOrderSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d("SeriesLessonsMessageInfoActivity", "onResponse收费系列课创建支付订单: " + result);
                if (result instanceof CreatePayOrderSuccessBean) {
                    CreatePayOrderSuccessBean createPayOrderSuccessBean = (CreatePayOrderSuccessBean) result;
                    if (createPayOrderSuccessBean.getCode() == 200) {
                        getWXPay(createPayOrderSuccessBean);
                    } else {
                        showErrorToast(createPayOrderSuccessBean.getMessage());
                    }
                }
            }


            @Override
            public void onFailure(Exception e) {
                Log.d("SeriesLessonsMessageInfoActivity", "onFailure收费系列课创建支付订单: " + e.getMessage());
            }


            @Override
            public void onError(String error) {
                Log.d("SeriesLessonsMessageInfoActivity", "onError收费系列课创建支付订单: " + error);
            }
        });
    }

    /**
     * Copies the server's payment parameters into a PayReq and hands it to the WeChat SDK. sendReq
     * returns false when the request could not be dispatched, and a toast then asks the user to
     * try again.
     */
    private void getWXPay(CreatePayOrderSuccessBean createPayOrderSuccessBean) {
        PayReq request = new PayReq();
        request.appId = createPayOrderSuccessBean.getData().getPay_params().getAppid();
        request.partnerId = createPayOrderSuccessBean.getData().getPay_params().getPartnerid();
        request.prepayId = createPayOrderSuccessBean.getData().getPay_params().getPrepayid();
        request.packageValue = createPayOrderSuccessBean.getData().getPay_params().getPackageX();
        request.nonceStr = createPayOrderSuccessBean.getData().getPay_params().getNoncestr();
        request.timeStamp = createPayOrderSuccessBean.getData().getPay_params().getTimestamp();
        request.sign = createPayOrderSuccessBean.getData().getPay_params().getSign();
        Log.d("SeriesLessonsMessageInfoActivity", "appId=" + request.appId +
                ", partnerId=" + request.partnerId +
                ",prepayId=" + request.prepayId +
                ", packageValue=" +
                request.packageValue +
                "nonceStr=" + request.nonceStr +
                ", timeStamp=" + request.timeStamp +
                ",sign=" + request.sign);
        boolean result = mWxApi.sendReq(request);
        Log.e("SeriesLessonsMessageInfoActivity", "getWXPay: " + result);
        if(!result){
            Toast.makeText(this, "调起微信支付失败，请重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancels the timer and its task, purges cancelled tasks and nulls both, so
     * startProgressMonitoring can create new ones.
     */
    private void cleanupTimer() {
        try {
            if (videoTimer != null) {
                videoTimer.cancel();
                videoTimer.purge();
                videoTimer = null;
            }
            if (videoTimerTask != null) {
                videoTimerTask.cancel();
                videoTimerTask = null;
            }
            Log.d("SeriesLessonsMessageInfoActivity", "视频进度定时器已清理");
        } catch (Exception e) {
            Log.w("SeriesLessonsMessageInfoActivity", "清理定时器时发生异常（可能已清理）: " + e.getMessage());
        }
    }

    /**
     * The service is started as well as bound, so it keeps running after the activity unbinds.
     */
    private void startSClientService() {
        intent = new Intent(this, SocketClientService.class);
        startService(intent);
        Log.d("SeriesLessonsMessageInfoActivity", "WebSocket 服务已启动");
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. bindIntent doubles as the marker that
     * unbindWebSocketService checks.
     */
    private void bindService() {
        // 绑定服务
        bindIntent = new Intent(this, SocketClientService.class);
        try {
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);// 绑定服务
            Log.d("SeriesLessonsMessageInfoActivity", "WebSocket 服务绑定请求已发送");
        } catch (Exception e) {
            // 捕获绑定失败时的异常，避免应用崩溃
            Log.e("SeriesLessonsMessageInfoActivity", "绑定WebSocket服务失败", e);
        }
    }

    // 视频播放恢复相关方法
    private void restoreVideoProgress() {
        // Seeks to playTime or, when that is 0, the saved position, clamped to the range 0 to
        // duration minus 1000. Example: 500000 ms saved on a 480000 ms video seeks to 479000.
        // Before preparation VideoView reports a duration of -1, which clamps the target to 0.
        if (vvVideo == null) return;

        // 优先使用内存中的播放时间，如果没有则使用本地保存的时间
        int savedPosition = playTime > 0 ? playTime : getSharedPreferences("video_progress_" + courseId, MODE_PRIVATE).getInt("last_position", 0);

        if (savedPosition > 0) {
            int duration = vvVideo.getDuration();
            // 目标位置限制在 0 与 (时长 - 1 秒) 之间
            int targetPosition = Math.max(0, Math.min(savedPosition, duration - 1000));
            vvVideo.seekTo(targetPosition);
            Log.d("SeriesLessonsMessageInfoActivity", "restoreVideoProgress: 恢复到位置 " + targetPosition + "ms (原始=" + savedPosition + "ms)");
        } else {
            Log.d("SeriesLessonsMessageInfoActivity", "restoreVideoProgress: 从头开始播放");
        }
    }

    /**
     * 重置播放状态以便重新开始播放
     */
    private void resetPlaybackForNewStart() {
        // Rewinds for a new start: clears the in-memory and stored positions and the completion
        // mark, seeks to 0, and posts EventBusMessageEvent(0, 1) for other subscribers.
        Log.d("SeriesLessonsMessageInfoActivity", "=== 重置播放状态以便重新开始 ===");

        // 重置所有播放相关参数
        playTime = 0;  // 重置播放时间
        currentPosition = 0;  // 重置当前位置记录

        // 清除播放完成状态
        clearPlaybackCompletionStatus();

        // 强制seekTo(0)从头开始
        if (vvVideo != null) {
            vvVideo.seekTo(0);  // 强制从头开始
        }

        // 通知其他组件播放已重置
        EventBus.getDefault().post(new EventBusMessageEvent(0, 1));

        Log.d("SeriesLessonsMessageInfoActivity", "播放状态已重置为从头开始");
    }

    /**
     * 安全跳转到指定位置
     */
    private void safeSeekTo(int targetPosition) {
        if (vvVideo == null) return;

        try {
            // 获取视频总时长进行边界检查
            int duration = vvVideo.getDuration();
            if (duration <= 0) {
                Log.w("SeriesLessonsMessageInfoActivity", "视频时长未知，无法安全跳转");
                return;
            }

            // 确保目标位置在合理范围内
            int safePosition = Math.max(0, Math.min(targetPosition, duration - 2000)); // 留2秒缓冲

            Log.d("SeriesLessonsMessageInfoActivity", "安全跳转: " + safePosition + "ms (原位置: " + targetPosition + "ms)");

            // 执行跳转
            vvVideo.seekTo(safePosition);

            // 延迟恢复播放
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (vvVideo != null && !vvVideo.isPlaying() && !isFinishing()) {
                        vvVideo.start();
                        Log.d("SeriesLessonsMessageInfoActivity", "恢复播放完成");
                    }
                }
            }, 300);

        } catch (Exception e) {
            Log.e("SeriesLessonsMessageInfoActivity", "跳转失败", e);
            // 出错时至少保证播放状态
            if (vvVideo != null && !vvVideo.isPlaying()) {
                vvVideo.start();
            }
        }
    }

    /**
     * An unpaid lesson loses its source at once. Otherwise, a second later, a return from pause
     * either rewinds a recently finished lesson or seeks to the saved position, and then clears
     * isActivityPaused. On a first start the flag is false and nothing happens.
     */
    private void delayedRestoreVideoProgress() {
        Log.d("SeriesLessonsMessageInfoActivity", "=== 延迟恢复视频进度 ===");

        // 如果当前课程未付费，跳过播放恢复
        if (isPaymentBlocked) {
            Log.d("SeriesLessonsMessageInfoActivity", "当前课程未付费，跳过视频恢复");
            // 阻止视频继续播放
            if (vvVideo != null) {
                vvVideo.stopPlayback();
                vvVideo.setVideoURI(null);
            }
            return;
        }


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 检查播放是否已完成
                boolean isCompleted = checkIfPlaybackCompleted();
                Log.d("SeriesLessonsMessageInfoActivity", "延迟检查播放完成状态: " + isCompleted);

                if (isActivityPaused) {
                    if (isCompleted) {
                        // 播放完成后重新进入，从头开始播放
                        Log.d("SeriesLessonsMessageInfoActivity", "播放完成后重新进入，从头开始播放");
                        resetPlaybackForNewStart();
                    } else {
                        // 正常恢复，从上次位置继续播放
                        Log.d("SeriesLessonsMessageInfoActivity", "正常暂停恢复，从上次位置继续播放");
                        restoreVideoProgress();
                    }
                    isActivityPaused = false;
                }
            }
        }, 1000);
    }

    /**
     * 获取视频总时长，带重试机制和有效性验证
     * @return 视频总时长（秒），失败时为0
     */
    private int getVideoDurationWithRetry() {
        final int MAX_RETRY_COUNT = 5;
        final int RETRY_DELAY_MS = 200;

        int retryCount = 0;
        while (retryCount < MAX_RETRY_COUNT) {
            try {
                int duration = vvVideo.getDuration();
                if (duration > 0) {
                    int durationInSeconds = duration / 1000;
                    Log.d("SeriesLessonsMessageInfoActivity", "成功获取视频时长: " + duration + "ms (尝试 " + (retryCount + 1) + " 次)");

                    // 缓存时长
                    SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("videoAllTime", durationInSeconds);
                    editor.commit();

                    return durationInSeconds;
                }
                // 时长无效，等待后重试
                Thread.sleep(RETRY_DELAY_MS);
                retryCount++;
            } catch (Exception e) {
                retryCount++;
                Log.e("SeriesLessonsMessageInfoActivity", "获取视频时长失败，重试 " + retryCount, e);
                // 继续重试
            }
        }

        // 所有重试都失败，返回0（未知时长）
        Log.w("SeriesLessonsMessageInfoActivity", "经过 " + MAX_RETRY_COUNT + " 次重试后仍无法获取视频时长");
        return 0;
    }

    /**
     * 加载所有课程数据
     */
    private void loadAllCourses() {
        // Fetches every page into a cleared allCoursesList behind a blocking progress dialog.
        // loadCoursesRecursively opens the lesson dialog when it is done.
        if (isLoadingAllCourses) {
            return;
        }
        isLoadingAllCourses = true;
        showLoadingDialog("正在加载所有课程...");
        allCoursesList.clear();
        // 递归加载所有页数据
        loadCoursesRecursively(1, true);
    }

    /**
     * 递归加载所有页数据
     */

    private void loadCoursesRecursively(int page, boolean hasMore) {
        // Requests pages one after another, stopping on a page shorter than ten or an empty page.
        // Example: 23 lessons take pages of 10, 10 and 3, while exactly 20 needs a third, empty
        // request. A failure clears the loading flag without setting isAllCoursesLoaded.
        if (!hasMore) {
            // 没有更多数据了
            isLoadingAllCourses = false;
            isAllCoursesLoaded = true;
            dismissLoadingDialog();
            // 显示所有课程对话框
            showAllClassDialog(allCoursesList);
            return;
        }
        Integer columnId = null;
        if (seriesLessonsMessageBean != null && seriesLessonsMessageBean.getData() != null) {
            columnId = seriesLessonsMessageBean.getData().getSeries_column_id();
        }
        if (columnId == null || columnId == 0) {
            Log.e("SeriesLessonsMessageInfoActivity", "loadCoursesRecursively: series_column_id 无效（" + columnId + "），seriesLessonsMessageBean=" + (seriesLessonsMessageBean == null ? "null" : "notNull") + "，无法加载全部课程");
            isLoadingAllCourses = false;
            dismissLoadingDialog();
            Toast.makeText(this, "课程信息未加载完成，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        SeriesCourseListBean seriesCourseListBean = new SeriesCourseListBean();
        seriesCourseListBean.setData(new SeriesCourseListBean.Data(seriesLessonsMessageBean != null ? seriesLessonsMessageBean.getData().getSeries_column_id() : 0, page, 10, publicBean, getPhoneUserId(), "android"));
        sendEncryptedPostRequest(Apitool.getSeriesCourseListUrl(), seriesCourseListBean.getData(), SeriesCourseListResultBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof SeriesCourseListResultBean) {
                    SeriesCourseListResultBean seriesCourseListResultBean = (SeriesCourseListResultBean) result;
                    List<SeriesCourseListResultBean.Data.List> currentPageList = seriesCourseListResultBean.getData().getList();

                    if (currentPageList != null && !currentPageList.isEmpty()) {
                        allCoursesList.addAll(currentPageList);
                        // 检查是否还有下一页（根据返回的数据量判断）
                        boolean hasNextPage = currentPageList.size() >= 10; // 每页10条
                        if (hasNextPage) {
                            // 继续加载下一页
                            loadCoursesRecursively(page + 1, true);
                        } else {
                            // 这是最后一页，数据加载完成
                            isLoadingAllCourses = false;
                            isAllCoursesLoaded = true; // 标记数据已加载完成
                            dismissLoadingDialog();

                            // 显示所有课程对话框
                            showAllClassDialog(allCoursesList);
                        }
                    } else {
                        // 没有数据了，加载完成
                        isLoadingAllCourses = false;
                        isAllCoursesLoaded = true; // 标记数据已加载完成
                        dismissLoadingDialog();

                        // 显示所有课程对话框
                        showAllClassDialog(allCoursesList);
                    }
                } else {
                    isLoadingAllCourses = false;
                    dismissLoadingDialog();
                    Toast.makeText(SeriesLessonsMessageInfoActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Exception e) {
                isLoadingAllCourses = false;
                dismissLoadingDialog();
                Toast.makeText(SeriesLessonsMessageInfoActivity.this, "加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String errorMessage) {
                isLoadingAllCourses = false;
                dismissLoadingDialog();
                Toast.makeText(SeriesLessonsMessageInfoActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 显示所有课程对话框
     */

    private void showAllClassDialog(List<SeriesCourseListResultBean.Data.List> courseList) {
        // Lists the given lessons with courseId marked. Picking one loads it, highlights it in the
        // horizontal list, scrolls there and closes the dialog.
        if (courseList == null || courseList.isEmpty()) {
            Toast.makeText(this, "暂无课程列表", Toast.LENGTH_SHORT).show();
            return;
        }

        AllClassDialog dialog = new AllClassDialog(this, courseList, courseId);
        dialog.setOnConfirmListener(new AllClassDialog.OnConfirmListener() {
            @Override
            public void onConfirm(View view, SeriesCourseListResultBean.Data.List selectedCourse) {
                Log.d("SeriesLessonsMessageInfoActivity", "选中的课程: " + selectedCourse.getTitle());
                Log.d("SeriesLessonsMessageInfoActivity", "课程ID: " + selectedCourse.getId());

                // 加载选中的课程
                getSeriesCourseInfo(selectedCourse.getId());

                // 更新当前播放课程ID
                if (seriesCourseListAdapter != null) {
                    seriesCourseListAdapter.setCurrentPlayingId(selectedCourse.getId());
                }

                // 滚动到当前播放课程
                scrollToCurrentPlayingCourse();

                // 关闭对话框
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 显示加载状态对话框
     */
    private void showLoadingDialog(String message) {
        // Reuses one dialog that cannot be cancelled, replacing its message each time.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }


    // 用 Glide 原生加载图片，渲染简介 HTML
    private void renderIntroNative(LinearLayout container, String htmlString) {

        // Rebuilds the introduction from the HTML. Text between img tags becomes TextViews with
        // the tags stripped, and each image becomes a 220 dp ImageView loaded by Glide that opens
        // a zoom view on tap. Example: <p>Hi</p><img src="a.jpg"><p>Bye</p> yields Hi, the a.jpg
        // image, then Bye.
        container.removeAllViews();

        // Empty or null HTML shows a single placeholder line instead.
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

            // Tags are removed before Html.fromHtml runs, so only entities are decoded; paragraph
            // and line-break structure is not kept.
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

            // The next text segment starts after this tag.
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

    /**
     * Full-screen zoom dialog that scales from 1x to 4x. A tap closes it only near 1x (scale up to
     * 1.05), so taps while zoomed in do not dismiss it.
     */
    private void showFullScreenPhoto(String photoUrl) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_image_zoom);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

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
        // Blocking watch-init request with the lesson id and its total length in seconds. It
        // returns the reply code, or -1 when there is no reply or an exception occurs.
        // setupEnhancedVideoListeners calls it on a worker thread.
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
        // With a resume position, it seeks to at most one second before the end and starts 300 ms
        // later; otherwise it starts at once. Either way it starts the report timer, the icon and
        // refresh, sends one progress report if connected, and marks the player as playing.
        if (!watchInitSucceeded) return;

        if (playTime > 0) {
            // Example: playTime 125000 on a 120000 ms video seeks to 119000. On a 500 ms video the
            // target is negative and clamps to 0.
            int seekTarget = Math.min(playTime, durationMs - 1000);
            vvVideo.seekTo(Math.max(0, seekTarget));

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The activity may be gone by the time the delay ends.
                if (vvVideo == null || isFinishing() || isDestroyed()) return;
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
        // Public, so callers outside this class can trigger it. It waits while watch-init has not
        // succeeded; otherwise it clears the pending flag and sends only if the socket is
        // connected.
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

    /**
     * 启动播放状态监控：每 500ms 轮询一次，检测到由播放变为暂停时上报 pause
     */
    private void setupPlaybackStateMonitoring() {
        // Polls the player every 500 ms on the main looper while the lesson is initialised, not
        // completed and connected. A change from playing to paused sends one pause report. A
        // change from paused to playing only resets lastProgressReportMs.
        stopPlaybackStateMonitoring();
        isStateMonitorRunning = true;
        stateMonitorRunnable = new Runnable() {
            @Override
            public void run() {
                // Returning here ends the chain for good; only a new setupPlaybackStateMonitoring
                // call restarts it.
                if (!isStateMonitorRunning || isActivityDestroyed || isActivityPaused) return;

                if (vvVideo != null && watchInitSucceeded && !isPlaybackCompleted
                        && courseWebSocket != null && courseWebSocket.isConnected()) {
                    boolean playing = vvVideo.isPlaying();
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
                        // Stored on every change, so each transition is acted on once.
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
        // Clearing the flag also stops a run that is already executing from posting itself again.
        isStateMonitorRunning = false;
        if (stateMonitorRunnable != null) {
            stateMonitorHandler.removeCallbacks(stateMonitorRunnable);
            stateMonitorRunnable = null;
        }
        Log.d("SeriesLessonsMessageInfoActivity", "进度监控已停止");
    }

    // 停止视频播放监控定时器
    private void stopProgressMonitoring() {
        // Same as cleanupTimer, without the purge.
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
        // Resolves the interval the same way startProgressMonitoring does and restarts the timer.
        // An existing lastProgressReportMs is kept, so if the last report is already an interval
        // old, the first tick reports at once; only a value of 0 is set to the current time.
        if (reportIntervalSec <= 0) {
            SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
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
        if (lastProgressReportMs == 0L) {
            lastProgressReportMs = System.currentTimeMillis();
        }
        stopProgressMonitoring();
        startProgressMonitoring();
    }

    /**
     * Scrolls the horizontal list to courseId if it is loaded. Otherwise it works out the lesson's
     * page from its course_number and loads pages until the lesson appears.
     */
    public void scrollToCurrentPlayingCourse() {
        if (seriesCourseListAdapter == null || rvClassChapter == null) return;

        // LayoutManager 可能还没就绪，延后重试
        if (rvClassChapter.getLayoutManager() == null) {
            Log.d("SeriesLessonsMessageInfoActivity", "SCROLL LayoutManager未附着，延迟一次重试");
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
        // Example: course_number 23 gives page 3; with 10 lessons loaded, loadedPage is 1 and more
        // pages are fetched. An empty list gives (0 - 1) / 10 + 1 = 1, because integer division
        // rounds toward zero.
        int targetPage = (targetCourseNumber - 1) / 10 + 1;
        int loadedPage = (courseList.size() - 1) / 10 + 1;
        Log.d("SeriesLessonsMessageInfoActivity", "SCROLL 目标 courseId=" + courseId +
                " course_number=" + targetCourseNumber + " 在 page=" + targetPage +
                ", 已加载到 page=" + loadedPage);

        if (targetPage > loadedPage && hasMoreData && !isLoading) {
            loadPagesUntil(targetPage);
        }
    }

    /**
     * 逐页加载直到目标页，加载完成后自动尝试滚动
     */
    private void loadPagesUntil(int targetPage) {
        // Requests the next page and checks again 800 ms later, repeating until targetPage * 10
        // lessons are loaded or no more data remains, then scrolls. Example: target 3 with 10
        // loaded requests page 2, sees 20 lessons and goes round again.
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
            // Another path may already have done the scroll.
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
        // Called after each successful page. It scrolls once the lesson has appeared, or gives up
        // when every page is loaded.
        if (!isScrollPending) return;
        int position = findCoursePositionById(courseId);
        if (position >= 0) {
            triggerPendingScroll();
        } else if (!hasMoreData) {
            // 全量加载完了还没找到，放弃
            Log.d("SeriesLessonsMessageInfoActivity", "SCROLL 全量加载完成仍未找到 courseId=" + courseId);
            isScrollPending = false;
        }
    }

    /**
     * Clears the pending flag even when the lesson is still missing.
     */
    private void triggerPendingScroll() {
        int position = findCoursePositionById(courseId);
        if (position >= 0) doScroll(position);
        isScrollPending = false;
    }

    /**
     * Leaves the list alone if the item is already visible. Otherwise it puts the item's start
     * edge at the middle of the list.
     */
    private void doScroll(int position) {
        androidx.recyclerview.widget.LinearLayoutManager layoutManager = (androidx.recyclerview.widget.LinearLayoutManager) rvClassChapter.getLayoutManager();
        if (layoutManager == null) return;
        int firstVis = layoutManager.findFirstVisibleItemPosition();
        int lastVis = layoutManager.findLastVisibleItemPosition();
        Log.d("SeriesLessonsMessageInfoActivity", "SCROLL 执行: position=" + position +
                " 可见区间[" + firstVis + "," + lastVis + "]");
        if (position >= firstVis && position <= lastVis) {
            Log.d("SeriesLessonsMessageInfoActivity", "SCROLL 目标已在可见区");
        } else {
            layoutManager.scrollToPositionWithOffset(position, rvClassChapter.getWidth() / 2);
        }
    }

    /**
     * 在当前已加载的 courseList 中用 courseId 查找位置
     */
    private int findCoursePositionById(int targetCourseId) {
        // Ids of 0 or less never match.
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
        // Only the loaded lesson reply carries a course_number, so any other id returns 0.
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
        // Same search as findCoursePositionById, without the id check.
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
        // Polls every 500 ms, loading one more page each time, until currentPage reaches
        // targetPage or paging stops. If a request is already in flight on entry, onDone runs at
        // once without waiting.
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
