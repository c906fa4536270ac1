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

/**
 * Series lesson screen: video playback, course list, comments and watch reporting over WebSocket.
 */
public class SeriesLessonsMessageInfoActivity extends BaseActivity {

    private static final String TAG = "SeriesLessonsMessageInfoActivity";
    private static final String SP_KEY_REPORT_INTERVAL = "reportIntervalSec";
    /**
     * If this changes, update the timeout log text and the retry message to match.
     */
    private static final int LOAD_TIMEOUT_MS = 30000;
    private static final int CONTROLS_TIMEOUT = 5000;
    private static final int MAX_SCROLL_RETRY = 10;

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
    private HtmlTextView tvIntroduction;
    private RatingBar rbMyEvaluate, rbEvaluate;
    private ProgressBar pbLoading;
    private RelativeLayout rlSpeedMenuContainer;
    private LinearLayout llSpeedMenu;
    private View vSpeedMenuOverlay;
    private FrameLayout videoContainer;
    private VideoView vvVideo;
    private TextView tvCurrentTime, tvTotalTime, tvClassTitle, tvTeacherName;
    private ImageButton ibPlayPause;
    private SeekBar sbProgress;

    private View stickyPlaceholder;
    private View stickyContainer;

    private SocketClientService sClientService;
    private EventBus eventBus;
    private Intent intent;
    private Intent bindIntent;
    private Timer videoTimer;
    private TimerTask videoTimerTask;
    private List<SeriesCourseListResultBean.Data.List> list;
    private List<SeriesCourseCommentListResultBean.Data.List> seriesCourseCommentList;
    private SeriesCourseInfoBean seriesCourseInfoBean;
    private ProgressDialog loadingDialog;
    private SeriesCourseListAdapter seriesCourseListAdapter;
    private SeriesCourseCommentListAdapter seriesCourseCommentListAdapter;
    private SeriesLessonsMessageBean seriesLessonsMessageBean;
    private SeriesCourseCommentListResultBean seriesCourseCommentListResultBean;
    private SeriesColumnInfoBean seriesColumnInfoBean;

    private MediaController mediaController;
    private CourseWebSocketDelegate courseWebSocket;
    private OnReconnectListener reconnectListener;
    private IWXAPI mWxApi;

    // 状态变量

    private boolean isShowComment;
    private boolean allowAnswering;
    private boolean videoEnd = false;
    private boolean isFullscreen = false;
    private boolean isActivityPaused = false;
    private boolean isCourseListLoading = false;
    private boolean isLandscape = false;
    private boolean isSpeedButtonVisible = false;
    private boolean isSpeedMenuShowing = false;
    private boolean isSeeking = false;
    private boolean isSticky = false;

    private int playTime;

    private int currentPosition;
    private int playStatus;
    private int playType;
    private int collectionType;
    private int watchRecordTime;
    private int scrollRetryCount = 0;
    private int stickyHeight = 0;
    private int page = 1;
    private int limit = 10;

    /**
     * The index 1 entry is 1.0F, which is what currentSpeedIndex and currentPlaybackSpeed start
     * at. Keep these three in step when reordering the list.
     */
    private List<Float> speedOptions = Arrays.asList(new Float[]{0.5F, 1.0F, 1.5F, 1.75F, 2.0F});
    private int currentSpeedIndex = 1;
    private float currentPlaybackSpeed = 1.0F;

    private boolean isWatchInitRequesting = false;
    private boolean hasMoreData = true;
    private boolean isScrollPending = false;
    private boolean isStateMonitorRunning = false;
    private boolean pauseAlreadyReported = false;
    private boolean wasPlaying = false;
    private boolean isActivityDestroyed = false;
    private long lastProgressReportMs = 0L;

    /**
     * Created during field initialisation on the main thread, so posts here run on the UI thread.
     * This is the same thread stateMonitorHandler names explicitly.
     */
    private Handler controlsHandler = new Handler();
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
            if (vvVideo != null && vvVideo.isPlaying() && !isSeeking) {
                updateVideoProgress();
                controlsHandler.postDelayed(this, 1000L);
            }
        }
    };
    private Handler loadTimeoutHandler = new Handler();
    /**
     * The timeout path stops playback and offers a retry. It does nothing once the activity is
     * finishing, so no dialog is shown on a closing screen.
     */
    private Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (vvVideo != null && !isFinishing()) {
                // The logged value is written out by hand and must match LOAD_TIMEOUT_MS.
                Log.e(TAG, "视频加载超时（30000ms）");
                showLoadingState(false);
                vvVideo.stopPlayback();
                showRetryDialog("视频加载超时，请检查网络后重试");
            }
        }
    };
    private Handler stateMonitorHandler = new Handler(Looper.getMainLooper());

    private Runnable stateMonitorRunnable;

    private int columnCoursePlanId;
    private int seriesId;
    private int courseId;
    private String myFoumText;
    private float ratingNumber;
    private int isLike = 1;
    private int isCollect = 1;

    private int stickyOriginalTop = 0;
    private List<SeriesCourseListResultBean.Data.List> allCoursesList = new ArrayList<>();
    private boolean isAllCoursesLoaded = false;
    private boolean isLoadingAllCourses = false;
    private boolean isPaymentBlocked = false;
    private boolean isPlaybackCompleted = false;
    private boolean watchInitSucceeded = false;
    private boolean pendingFirstReportAfterConnect = false;
    private int reportIntervalSec = 0;
    private boolean wasPlayingBeforePause = false;


    private final int PAGE_SIZE = 10;

    private int currentPage = 1;
    private boolean isLoading = false;


    private List<SeriesCourseListResultBean.Data.List> courseList = new ArrayList<>();

    public interface OnReconnectListener {
        void onReconnectSuccess();
    }

    /**
     * Only one listener is kept. A later call replaces the earlier one.
     */
    public void setOnReconnectListener(OnReconnectListener listener) {
        this.reconnectListener = listener;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("CourseMessageInfoActivity", "服务与活动成功绑定");
            // The binder is kept in a field so the service can be reached again after binding.
            binder = (SocketClientService.SocketClientBinder) service;
            sClientService = binder.getService();
            if (sClientService != null) {
                // 重置新连接标记
                sClientService.resetNewConnectFlag();
                Log.d(TAG, "Service绑定后重置新连接标志");
            }
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            // Missing values default to 0 and the empty string. The service is told the parameters
            // are ready only when both a positive user id and a device id are stored.
            int userId = sharedPreferences.getInt("ID", 0);
            String deviceId = sharedPreferences.getString("deviceId", "");
            if (userId > 0 && !TextUtils.isEmpty(deviceId)) {
                sClientService.notifyParamsReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("CourseMessageInfoActivity", "服务与活动成功断开");
        }
    };

    private SocketClientService.SocketClientBinder binder;


    /**
     * Snapshot of player and screen state carried across a configuration change so playback can
     * resume without a reload.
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

        mWxApi = WXAPIFactory.createWXAPI(this, ParameterTool.APP_ID, true);
        mWxApi.registerApp(ParameterTool.APP_ID);

        int orientation = getResources().getConfiguration().orientation;
        // This is the initial guess from the current configuration. A restored FullscreenState
        // below overrides it.
        isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Holds the state returned across a configuration change. It is null on a fresh start.
        // Only the fullscreen, orientation, position and play fields are copied back here. The
        // speed index and playback speed are not restored, so they stay at their 1.0x defaults.
        FullscreenState savedState = (FullscreenState) getLastCustomNonConfigurationInstance();
        if (savedState != null) {
            isFullscreen = savedState.isFullscreen;
            isLandscape = savedState.isLandscape;
            currentPosition = savedState.currentPosition;
            playStatus = savedState.playStatus;
            playType = savedState.playType;
            Log.d(TAG, "恢复全屏状态: isFullscreen=" + isFullscreen);
        }

        if (!isPlaybackCompleted) {
            courseWebSocket = new CourseWebSocketDelegate(this);
            courseWebSocket.setMessageListener(new CourseWebSocketDelegate.MessageListener() {
                @Override
                public void onCourseMessageReceived(String event, JsonObject data) {
                    Log.d(TAG, "SeriesActivity收到课程消息: " + event);
                    if ("ack".equals(event)) {
                        // A missing "is_complete" field counts as not complete. Only an explicit
                        // true ends the session.
                        boolean isComplete = data.has("is_complete") ? data.get("is_complete").getAsBoolean() : false;
                        if (isComplete) {
                            Log.d(TAG, " 服务器确认播放完成，断开长连接并不再重连");
                            // Set before disconnecting. The reconnect callback checks this flag,
                            // so no further play report is sent after the server confirms
                            // completion.
                            isPlaybackCompleted = true;
                            // The socket may already have been cleared, so it is checked before
                            // disconnecting.
                            if (courseWebSocket != null) {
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
                    // A first report is resent after a reconnect only if the watch init already
                    // succeeded, playback is not confirmed complete, and the socket is connected.
                    // Otherwise the report would go out with no session or to a closed socket.
                    if (watchInitSucceeded && !isPlaybackCompleted && courseWebSocket != null && courseWebSocket.isConnected()) {
                        courseWebSocket.sendFirstReport(courseId, courseId, 2, 2);
                        Log.d(TAG, "重连成功，已发送完整 play 上报");
                    }
                }
            });
        } else {
            Log.d(TAG, "课程已播放完成，跳过 WebSocket 初始化");
            courseWebSocket = null;
        }

        // The views are created in these calls. Anything that touches ivBack or the controls must
        // run after them.
        init();
        linish();
        getPhoneOnlyTag();

        EventBus.getDefault().post(new EventBusNewConnectEvent(false));


        // 重建前处于全屏时，恢复全屏控制条
        if (savedState != null && savedState.isFullscreen) {
            // Delayed by 300 ms so the controls exist before the fullscreen bar is shown again.
            // The runnable may fire after the activity is closing, hence the finishing and
            // destroyed check.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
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

}
