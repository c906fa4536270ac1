/*
 * Runs the chat screen between the signed-in user and one customer-service agent, chosen by the
 * serviceId intent extra. The list mMessageList backs ChatAdapter and is filled from three
 * sources: rows in the app database, a server history request that is saved to the database before
 * the list is rebuilt from it, and live messages that EventBus delivers from the bound
 * SocketClientService. Outgoing text and images are inserted into the list at once, written to the
 * database, and then handed to the service; images are first saved as JPEG files and uploaded
 * through an encrypted multipart request. Timestamps arrive as Chinese-style date strings,
 * "yyyy-MM-dd HH:mm:ss" strings or 10/13-digit epoch numbers, so several helpers normalise them
 * before sorting, and several ID and hash schemes decide when two messages are the same. Database
 * and conversion work runs on ad-hoc threads, and results go back to the list through
 * runOnUiThread.
 */
package com.zalvavia.mm.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.UpLoadFileResultBean;
import com.zalvavia.mm.bean.WebSocketSendAgainMessageBean;
import com.zalvavia.mm.dao.AppDatabase;
import com.zalvavia.mm.dao.ChatMessageDao;
import com.zalvavia.mm.websocket.ChatAdapter;
import com.zalvavia.mm.websocket.ChatMessage;
import com.zalvavia.mm.websocket.SocketClientService;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.zalvavia.mm.bean.EventBusForwardMessageEvent;
import com.zalvavia.mm.bean.MessageSocketBean;
import com.zalvavia.mm.dao.ChatMessageEntity;
import com.zalvavia.mm.tool.MessageUniqueIdGenerator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.zalvavia.mm.bean.CourseDetailBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.ServiceMessageBean;
import com.zalvavia.mm.bean.ServiceMessageListBean;
import com.zalvavia.mm.bean.UserChatListBean;
import com.zalvavia.mm.tool.Apitool;
import android.app.ActivityManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.zalvavia.mm.bean.UpLoadFileBean;
import com.zalvavia.mm.tool.AES128ECB;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.ReadMessageBean;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import com.bumptech.glide.Glide;
import com.zalvavia.mm.adapter.EmojiAdapter;
import com.zalvavia.mm.bean.EventBusCustomerServiceListEvent;
import com.zalvavia.mm.bean.SocketCustomerServiceListBean;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementing ChatAdapter.OnImageClickListener lets the adapter pass image taps straight to
 * onImageClick, which opens a full-screen preview dialog.
 */
public class ChatActivity extends BaseActivity implements ChatAdapter.OnImageClickListener  {
    private static final String TAG = "ChatActivity";
    private static final Logger log = LoggerFactory.getLogger(ChatActivity.class);
    
    // 图片选择相关常量
    protected static final int TAKE_PICTURE = 1;//拍照请求码
    /**
     * The values 0 and 1 are the same numbers that showChoosePicDialog passes as literals to
     * startActivityForResult and that onActivityResult switches on, so the constant and the
     * literals have to stay equal.
     */
    protected static final int CHOOSE_PICTURE = 0;//从相册选择请求码
    private static final int CROP_SMALL_PICTURE = 2;  //截取图片记录码
    
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. isServiceRunningReliable
     * and bindServiceSafely treat a non-null binder as proof that the service is bound, and skip
     * rebinding when it is set.
     */
    private SocketClientService.SocketClientBinder binder;
    /**
     * Null until the service connects and again after it disconnects. Every send path checks it
     * before calling into the service, and onResume rebinds when it is still null.
     */
    private SocketClientService sClientService;
    /**
     * Created lazily by bindServiceSafely and reused for its one retry; bindService() replaces it
     * with a new intent each time it runs.
     */
    private Intent bindIntent;
    private AppDatabase database;
    /**
     * Taken from AppDatabase in onCreate before anything else touches the database. Most calls on
     * it here are wrapped in new Thread bodies, so the queries stay off the main thread.
     */
    private ChatMessageDao chatMessageDao;
    
    // 用于检测键盘显示/隐藏的变量
    private View activityRootView;
    /**
     * Kept as a field so onDestroy can remove exactly this listener from the view tree observer it
     * was added to.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    //初始化UI
    private RecyclerView mRecyclerView;//展示聊天记录
    private EditText mEditMessage;//聊天框
    private Button mBtnSend;//发送按钮
    private ImageView mBtnSendImage;//发送图片按钮
    private ImageView mBtnEmoji;//表情按钮
    private ImageView ivPop;//更多按钮
    private ImageView ivMessageBack;//返回按钮
    private TextView tvMessageName;//名称
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;//下拉刷新控件
    private PopupWindow popupWindow;


    /**
     * name and head are reloaded from the "userInfo" preferences in every onResume, while
     * serviceName and serviceHead come from intent extras. The message converters use them as
     * sender labels and avatars, and fall back to fixed labels when they are null.
     */
    private String name, head, serviceName, serviceHead;
    private ChatAdapter mAdapter;
    /**
     * The same list instance is passed to ChatAdapter in init, so it is always cleared and
     * refilled rather than replaced, and each change is followed by a notify call on mAdapter.
     * Background threads and the UI thread both touch it, which is why it is wrapped as a
     * synchronized list.
     */
    private List<ChatMessage> mMessageList = Collections.synchronizedList(new ArrayList<>());
    
    /**
     * The start intent for SocketClientService. startServiceSafely creates it on first use and
     * reuses it for its own retries.
     */
    private Intent intent;
    /**
     * Set by getLocalTime to the current time in the Chinese-style "yyyy年MM月dd日 HH:mm:ss" format.
     * Outgoing messages use it as their timestamp and as an input to their unique IDs.
     */
    private String localTime;
    /**
     * Read from the "messageId" intent extra in onResume; 0 when the extra is absent. It is only
     * sent in the read-receipt request built by getReadMessage.
     */
    private int messageId;
    /**
     * Set in onCreate and again in onResume from the "serviceId" extra, and 0 when that extra is
     * absent. Every DAO query, every incoming-event filter and every outgoing payload uses it to
     * pick the conversation.
     */
    private int serviceId;
    /**
     * Holds the "ID" preference key, reloaded in onResume. The "userInfo" preferences also hold a
     * separate lowercase "id" key, which the parameter-readiness checks read alongside it.
     */
    private int userId;

    //图片对话框
    private Dialog imageDialog;
    
    // 分页相关变量
    private int localPage = 1;
    /**
     * The paging code uses the literal 10, which matches this value, for both the local database
     * page size and the server page size.
     */
    private final int LOCAL_PAGE_SIZE = 10; // 每页加载10条
    /**
     * Set on the calling thread when a local page load starts and cleared on the UI thread once
     * the page is merged, so the scroll listener cannot start a second load in the meantime.
     */
    private boolean isLocalLoading = false;
    /**
     * Becomes false once a page comes back short or the pages read so far cover the stored total.
     * It stops the scroll listener from asking for more.
     */
    private boolean hasMoreLocalData = true;
    /**
     * Row count for the current serviceId, refreshed on every page load and used only to compute
     * hasMoreLocalData.
     */
    private int totalLocalMessages = 0;
    
    /**
     * Written on the OkHttp callback thread in upLoadFile and read inside runOnUiThread to show
     * the server's error message.
     */
    private UpLoadFileResultBean upLoadFileResultBean;
    //存放表情的列表
    private List<String> emojiList = new ArrayList<>();
    private GridView emojiGridView;
    private View emojiPanel; // 表情面板容器
    /**
     * Mirrors the panel's visibility: toggleEmojiPanel, touches on the list and input focus all
     * update the view and this flag together.
     */
    private boolean isEmojiPanelVisible = false; // 表情面板是否可见
    /**
     * Holds the picture-source chooser so onDestroy can dismiss it; only the most recently created
     * dialog is kept here.
     */
    private AlertDialog alertDialog;

    // 图片预览相关变量
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Replaced each time showFullScreenImage builds a new preview dialog.
     */
    private ImageView fullScreenImageView; // 用于全屏预览的ImageView
    private Matrix matrix = new Matrix();
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 5.0f;
    private float scale = 1.0f;

    // 是否从外部界面跳转进来
    private boolean isFromExternalActivity = false;
    
    private WebSocketSendAgainMessageBean webSocketSendAgainMessageBean;
    
    // 是否正在加载历史消息
    private boolean isLoadingHistoryMessages = false;
    
    // 是否首次加载聊天记录
    private boolean isFirstLoad = true;
    private long lastLoadTime = 0;
    /**
     * Set to 2 by both send paths and otherwise only written to the log in onResume.
     */
    private int isUpdata = 1;

    /**
     * Guards the one-time duplicate cleanup in onResume. The first cleanup block sets it from its
     * worker thread; the second block sets it on the main thread.
     */
    private boolean isDuplicateCleaned = false;

    /**
     * Service连接监听器
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        
        // Android calls this on the main thread once the bind succeeds. It stores the binder and
        // service, checks the stored login and course values, starts the chat connection for the
        // current agent, and installs a listener that turns connection changes into toasts. It
        // must run before any send can reach the service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "服务与活动成功绑定");
            
            // The cast assumes the service returns its own SocketClientBinder from onBind; any
            // other binder type would throw ClassCastException here.
            binder = (SocketClientService.SocketClientBinder) service;
            sClientService = binder.getService();
            
            // 获取通用参数
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            // The local userId shadows the field and reads the lowercase "id" key, while userID
            // reads "ID". Only userID and deviceId are passed to connectChat.
            int userId = sharedPreferences.getInt("id", 0);
            int columnCoursePlanId = sharedPreferences.getInt("column_course_plan_id", 0);
            int userID = sharedPreferences.getInt("ID", 0);
            String deviceId = sharedPreferences.getString("deviceId", "");

            // 参数就绪后再通知
            if (userID > 0 && !TextUtils.isEmpty(deviceId) && userId > 0 && columnCoursePlanId > 0) {
                Log.d(TAG, "Service 绑定成功，通知参数就绪");
                sClientService.notifyParamsReady();
            } else {
                Log.w(TAG, "Service 绑定成功，但参数不完整，等待接口返回");
            }

            // 主动连接聊天
            if (serviceId > 0 && userID > 0 && !TextUtils.isEmpty(deviceId)) {
                Log.d(TAG, "Service 绑定后主动连接聊天, serviceId=" + serviceId);
                sClientService.connectChat(userID, deviceId, serviceId);
            }
            
            // 设置连接状态监听器
            sClientService.setOnConnectionStateListener(new SocketClientService.OnConnectionStateListener() {
                @Override
                public void onConnected() {
                    runOnUiThread(() -> {
                        Toast.makeText(ChatActivity.this, "连接已恢复", Toast.LENGTH_SHORT).show();
                    });
                }
                
                @Override
                public void onDisconnected() {
                    runOnUiThread(() -> {
                        Toast.makeText(ChatActivity.this, "连接已断开", Toast.LENGTH_SHORT).show();
                    });
                }
            });
            
        }
        
        // Android calls this when the bound service's process goes away, not on unbindService.
        // Clearing both references makes the send paths fall back to their reconnect branches, and
        // a rebind is tried 2 seconds later unless the activity is finishing.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "服务与活动断开连接");
            binder = null;
            sClientService = null;
            
            // 服务断开时，尝试重新绑定
            if (!isFinishing()) {
                // 延迟一段时间后尝试重新绑定
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            Log.d(TAG, "尝试重新连接服务");
                            ensureWebSocketServiceConnected();
                        }
                    }
                }, 2000);
            }
        }
    };

    /**
     * The order of the calls matters. setContentView must come before init's findViewById calls,
     * the DAO must exist before any load, and init must create mAdapter before the listeners are
     * attached to it. serviceId is read from the intent only at the end, which is safe because the
     * service bind is posted with a delay and onResume reads the extra again before loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // 键盘弹出时调整布局，进入时默认隐藏键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        database = AppDatabase.getInstance(this);
        chatMessageDao = database.chatMessageDao();
        // onResume runs the same registration, and EventBus throws if one subscriber registers
        // twice, so both call sites check isRegistered first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        init();
        linish();
        addKeyboardListener();
        getPhoneOnlyTag();
        ensureWebSocketServiceConnected();
        // mAdapter is created inside init, so this has to come after init or it would throw
        // NullPointerException.
        mAdapter.setOnImageClickListener(this);
        Log.d(TAG, "已设置图片点击监听器: " + (mAdapter != null));
        // 点击课程消息，跳转课程详情界面
        mAdapter.setOnShowInfoClickListener(new ChatAdapter.OnShowInfoClickListener() {
            @Override
            public void onShowInfoClick(ChatMessage message, int position) {
                Intent intent = new Intent(ChatActivity.this, CourseMessageInfoActivity.class);
                // All three times are formatted and then parsed back with this Asia/Shanghai
                // formatter, so they are compared at whole-second precision.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                sdf.format(new Date());

                // 时间字段可能是秒级时间戳，也可能是日期字符串
                String courseEndTime = message.getCourseEndTime();
                // A purely numeric value is taken as epoch seconds, for example "1714530000"
                // becomes 1714530000000 ms. Anything else goes through parseDateTimeString, and a
                // result of 0 leaves the formatted string empty so that date is ignored in the
                // comparison.
                long courseEndMillis = 0;
                if (courseEndTime != null && !courseEndTime.isEmpty()) {
                    try {
                        courseEndMillis = Long.parseLong(courseEndTime) * 1000L;
                    } catch (NumberFormatException e) {
                        courseEndMillis = parseDateTimeString(courseEndTime);
                    }
                }
                String courseEndStr = courseEndMillis > 0 ? sdf.format(new Date(courseEndMillis)) : "";

                String startDatetime = message.getStartDatetime();
                long startMillis = 0;
                if (startDatetime != null && !startDatetime.isEmpty()) {
                    try {
                        startMillis = Long.parseLong(startDatetime) * 1000L;
                    } catch (NumberFormatException e) {
                        startMillis = parseDateTimeString(startDatetime);
                    }
                }
                String startStr = startMillis > 0 ? sdf.format(new Date(startMillis)) : "";

                // Unlike the other two times, the access end time is required: an empty or
                // unparseable value ends the tap without opening anything.
                String accessEndTime = message.getAccess_end_time();
                if (accessEndTime == null || accessEndTime.trim().isEmpty()) {
                    Log.w(TAG, "access_end_time 为空，无法判断课程有效期，取消跳转, courseId=" + message.getCourseId()
                            + ", type=" + message.getType() + ", title=" + message.getTitle()
                            + ", content=" + message.getContent());
                    return;
                }
                long accessEndMillis;
                try {
                    accessEndMillis = Long.parseLong(accessEndTime) * 1000L;
                } catch (NumberFormatException e) {
                    accessEndMillis = parseDateTimeString(accessEndTime);
                }
                if (accessEndMillis <= 0) {
                    Log.w(TAG, "access_end_time 解析失败: " + accessEndTime + ", courseId=" + message.getCourseId());
                    return;
                }
                String accessEndStr = sdf.format(new Date(accessEndMillis));

                // playStatus：1-已结束，2-未开始，3-进行中，4-已过有效期，0-异常
                try {
                    Date now = new Date();
                    Date courseEndDate = courseEndStr.isEmpty() ? null : sdf.parse(courseEndStr);
                    Date startDate = startStr.isEmpty() ? null : sdf.parse(startStr);
                    Date accessEndDate = accessEndStr.isEmpty() ? null : sdf.parse(accessEndStr);
                    // A null access date cannot reach this point, because the checks above return
                    // first; the null test only guards the parse round trip.
                    if (accessEndDate != null && accessEndDate.getTime() > now.getTime()) {
                        if (courseEndDate != null && courseEndDate.getTime() < now.getTime()) {
                            intent.putExtra("playStatus", 1);
                        } else if (startDate != null && now.getTime() < startDate.getTime()) {
                            intent.putExtra("playStatus", 2);
                        } else {
                            intent.putExtra("playStatus", 3);
                        }
                    } else {
                        intent.putExtra("playStatus", 4);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "时间比较异常", e);
                    intent.putExtra("playStatus", 0);
                }
                // These extra keys, including "columnPlaId", are what the detail screen receives,
                // so renaming any of them here changes what that screen gets.
                intent.putExtra("userId", getPhoneUserId());
                intent.putExtra("courseId", message.getCourseId());
                intent.putExtra("columnId", message.getColumnId());
                intent.putExtra("columnPlaId", message.getColumnPlanId());
                intent.putExtra("column_course_plan_id", message.getColumnCoursePlanId());
                startActivity(intent);
            }
        });
        // The agent ID is kept in preferences as "chat_service_id" only when it is positive, so
        // opening the screen without the extra leaves the previously stored value alone.
        serviceId = getIntent().getIntExtra("serviceId", 0);
        if (serviceId > 0) {
            getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putInt("chat_service_id", serviceId).apply();
        }
    }

    // 提取消息中的课程字段，兜底还原消息缺失字段
    // 输入参数：消息实体
    private void restoreCourseFieldsFromContent(ChatMessage message) {
        // Runs only for type "7" messages whose content mentions column_course_plan_id. String
        // fields are filled only when they are still empty, but the four numeric IDs are
        // overwritten whenever the JSON has them. Any parse failure is logged and leaves the
        // message as it was when the failure happened.
        if (message == null || !"7".equals(message.getType())) {
            return;
        }

        String contentJson = message.getContent();
        if (contentJson == null || !contentJson.contains("column_course_plan_id")) {
            return;
        }

        try {
            // Undoes one level of JSON string encoding. For example "\"{\\\"id\\\":1}\"" loses its
            // outer quotes and becomes {"id":1}. Escaped quotes are replaced before escaped
            // backslashes, so a doubled backslash is reduced only once.
            String json = contentJson.trim();
            if (json.startsWith("\"") && json.endsWith("\"")) {
                json = json.substring(1, json.length() - 1);
            }
            json = json.replace("\\\"", "\"")
                    .replace("\\/", "/")
                    .replace("\\\\", "\\");

            Gson gson = new Gson();
            // Gson throws JsonSyntaxException for content that is not a JSON object, which the
            // catch below absorbs; an empty string makes it return null instead, hence the null
            // check.
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            if (jsonObject == null) {
                return;
            }

            // getAsString throws when the field holds JSON null, and that throw skips every
            // assignment after it, including the numeric IDs.
            if (TextUtils.isEmpty(message.getTitle()) && jsonObject.has("title")) {
                message.setTitle(jsonObject.get("title").getAsString());
            }
            if (TextUtils.isEmpty(message.getLecturerName()) && jsonObject.has("lecturer_name")) {
                message.setLecturerName(jsonObject.get("lecturer_name").getAsString());
            }
            if (TextUtils.isEmpty(message.getThumbnail()) && jsonObject.has("thumbnail")) {
                message.setThumbnail(jsonObject.get("thumbnail").getAsString());
            }
            if (TextUtils.isEmpty(message.getStartDatetime()) && jsonObject.has("start_datetime")) {
                message.setStartDatetime(jsonObject.get("start_datetime").getAsString());
            }
            if (TextUtils.isEmpty(message.getCourseEndTime()) && jsonObject.has("course_end_time")) {
                message.setCourseEndTime(jsonObject.get("course_end_time").getAsString());
            }
             //兜底还原 access_end_time
            if (TextUtils.isEmpty(message.getAccess_end_time()) && jsonObject.has("access_end_time")) {
                message.setAccess_end_time(jsonObject.get("access_end_time").getAsString());
                Log.d(TAG, "兜底还原 access_end_time=" + message.getAccess_end_time() + ", courseId=" + message.getCourseId());
            }

            // getAsInt accepts numbers and numeric strings such as "12"; any other string throws
            // and ends the restore at this point.
            if (jsonObject.has("column_course_plan_id")) {
                int cid = jsonObject.get("column_course_plan_id").getAsInt();
                message.setColumnCoursePlanId(cid);
            }
            if (jsonObject.has("course_id")) {
                message.setCourseId(jsonObject.get("course_id").getAsInt());
            }
            if (jsonObject.has("column_id")) {
                message.setColumnId(jsonObject.get("column_id").getAsInt());
            }
            if (jsonObject.has("column_plan_id")) {
                message.setColumnPlanId(jsonObject.get("column_plan_id").getAsInt());
            }
        } catch (Exception e) {
            Log.w(TAG, "还原课程字段失败（忽略）: " + e.getMessage());
        }
    }

    // 解析日期时间字符串为时间戳
    //输入参数：日期时间字符串
    private long parseDateTimeString(String dateTimeStr) {
        // Tries the patterns in order and returns the first successful parse as epoch milliseconds
        // in the Asia/Shanghai zone, or 0 when none match. For example "2024-05-01 10:20" fails
        // the first pattern because it has no seconds and matches the second; "05-01 10:20" fails
        // both dashed patterns and is parsed with the current year added in front.
        if (dateTimeStr == null || dateTimeStr.isEmpty()) {
            return 0;
        }
        
        // 尝试多种时间格式
        String[] patterns = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "MM-dd HH:mm",
            "yyyy年MM月dd日 HH:mm:ss"
        };
        
        // SimpleDateFormat.parse throws ParseException when the text does not fit, which sends the
        // loop on to the next pattern.
        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf;
                String timeToParse = dateTimeStr;
                // 对于 MM-dd HH:mm 格式，需要补充当前年份
                if (pattern.equals("MM-dd HH:mm")) {
                    // The year is taken from the device's clock, so a value like "12-31 23:00"
                    // read on January 1 is dated in the new year.
                    SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
                    String currentYear = yearFormat.format(new Date());
                    timeToParse = currentYear + "-" + dateTimeStr;
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                } else {
                    sdf = new SimpleDateFormat(pattern, Locale.US);
                }
                // Every pattern is read as Asia/Shanghai time regardless of the device's time
                // zone.
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                Date date = sdf.parse(timeToParse);
                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException ignored) {
            }
        }
        
        Log.w(TAG, "无法解析的时间字符串: " + dateTimeStr);
        return 0;
    }
    
    // 添加键盘监听器
    private void addKeyboardListener() {
        // 获取根视图
        activityRootView = findViewById(R.id.ll_input_area);
        
        // 创建键盘布局监听器
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                // The visible frame excludes the area covered by the keyboard. Root height minus
                // the frame bottom is therefore roughly the keyboard height, or near 0 when it is
                // closed.
                activityRootView.getWindowVisibleDisplayFrame(r);
                
                int screenHeight = activityRootView.getRootView().getHeight();
                // Example: a 2400 px root with the frame ending at 1500 gives 900 px, which is
                // more than 15% (360 px), so the keyboard counts as open.
                int keypadHeight = screenHeight - r.bottom;
                
                // 如果键盘高度超过屏幕的15%，则认为键盘是打开的
                if (keypadHeight > screenHeight * 0.15) {
                    // 键盘打开，滚动到底部
                    if (mMessageList != null && !mMessageList.isEmpty()) {
                        // Posted 100 ms later so the scroll runs after the resized layout. This
                        // listener fires on every global layout, so the scroll repeats for as long
                        // as the keyboard stays open.
                        mRecyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                            }
                        }, 100);
                    }
                }
            }
        };
        
        // 注册监听器
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }
    
    /**
     * These lifecycle overrides only log; no state is saved or released in onPause, onStop or
     * onRestart.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: Activity 被暂停");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: Activity 被停止");
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart: Activity 重新启动");
    }



    /**
     * Runs on every return to the screen. It reloads the user and agent identity, cleans stale
     * rows in the database, loads the server history (and on later visits the local list too),
     * schedules a scroll to the bottom, and then checks the service parameters or rebinds. The
     * first cleanup briefly blocks the main thread so that the first read sees cleaned data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 获取用户信息
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        // Preferences and extras are re-read every time, so an account change made on another
        // screen shows up here without recreating the activity.
        userId = sharedPreferences.getInt("ID", 0);
        name = sharedPreferences.getString("name", "");
        head = sharedPreferences.getString("headimgurl", "");

        // 获取serviceId
        serviceId = getIntent().getIntExtra("serviceId", 0);
        // getIntent still returns the intent that started the activity unless setIntent replaces
        // it, so these values stay the same across resumes.
        messageId = getIntent().getIntExtra("messageId", 0);

        // ✅ 从Intent获取客服名称和头像
        serviceName = getIntent().getStringExtra("serviceName");
        serviceHead = getIntent().getStringExtra("serviceHead");

        // setText with a null extra shows an empty title rather than throwing.
        tvMessageName.setText(serviceName);

        // 保存到SharedPreferences（备用）
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // SharedPreferences treats putString with a null value as remove, so a missing serviceHead
        // extra deletes the stored one.
        editor.putString("head", head);
        editor.putString("serviceHead", serviceHead);
        editor.apply();



        Log.d(TAG, "=== ChatActivity onResume ===");
        Log.d(TAG, "用户ID: " + userId);
        Log.d(TAG, "客服ID: " + serviceId);
        Log.d(TAG, "客服名称: " + serviceName);
        Log.d(TAG, "客服头像: " + serviceHead);




        // 注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            // onDestroy is the only place that unregisters, so after onCreate this is normally a
            // no-op.
            EventBus.getDefault().register(this);
        }

// 1. 首先清理重复消息（确保在读取数据库前完成）
        if (!isDuplicateCleaned) {
            // The latch lets the main thread wait up to one second for the cleanup. If it times
            // out, loading continues while the deletions are still running.
            CountDownLatch latch = new CountDownLatch(1);

            new Thread(() -> {
                int deletedDuplicates = chatMessageDao.deleteDuplicateMessages();
                if (deletedDuplicates > 0) {
                    Log.d(TAG, "清理了 " + deletedDuplicates + " 条重复消息");
                }

                // 同时清理无效的 type=7 消息
                int deletedInvalid = chatMessageDao.deleteInvalidType7Messages(serviceId);
                if (deletedInvalid > 0) {
                    Log.d(TAG, "清理了 " + deletedInvalid + " 条无效的 type=7 消息");
                }

                // Set on the worker thread before the countdown, so the second cleanup block
                // further down is skipped whenever this thread finished in time.
                isDuplicateCleaned = true;
                latch.countDown();
            }).start();

            try {
                // 等待清理完成，最多等待1秒
                latch.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "等待清理完成超时", e);
            }
        }

// 2. 然后加载消息和接口数据
        if (isFirstLoad) {
            // The first visit relies only on getServiceMessageList, whose success and failure
            // paths both end in a rebuild from the database.
            getServiceMessageList();
            isFirstLoad = false;
        } else {
            // 每次onResume时也清理一下无效消息
            new Thread(() -> {
                int deletedInvalid = chatMessageDao.deleteInvalidType7Messages(serviceId);
                if (deletedInvalid > 0) {
                    Log.d(TAG, "清理了 " + deletedInvalid + " 条无效的 type=7 消息");
                }
            }).start();

            // On later visits the list is rebuilt from the database right away, and the server
            // request then adds anything new and rebuilds again.
            refreshCompleteMessageList();
            getServiceMessageList();
        }

        Log.e(TAG, "onResume的参数大小: " + isUpdata);





        // Nothing in this class sets the flag to true. When it is true, the list is reloaded once
        // through refreshMessageList and the flag is cleared.
        if (isFromExternalActivity) {
            refreshMessageList();
            isFromExternalActivity = false;
        }


        // 清理connected消息
        new Thread(() -> {
            // The list is refreshed only when rows were actually deleted, so a clean database
            // costs a single delete query.
            int deletedConnectedMessages = chatMessageDao.deleteConnectedMessages();
            if (deletedConnectedMessages > 0) {
                Log.d(TAG, "清理了 " + deletedConnectedMessages + " 条 connected 消息");
                // 清理完成后刷新列表
                runOnUiThread(() -> {
                    refreshCompleteMessageList();
                });
            }
        }).start();
        // 滚动到底部
        new Handler().postDelayed(() -> {
            // The loads above are asynchronous, so this delayed scroll acts on whatever the list
            // holds 500 ms later and does nothing if it is still empty.
            if (mMessageList.size() > 0) {
                mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
            }
        }, 500);


        // 清理重复消息
        if (!isDuplicateCleaned) {
            // Reached only when the first cleanup thread had not set the flag yet, for example
            // after the one-second wait timed out. The flag is then set here at once, without
            // waiting for the thread.
            new Thread(() -> {
                int deletedCount = chatMessageDao.deleteDuplicateMessages();
                if (deletedCount > 0) {
                    Log.d(TAG, "清理了 " + deletedCount + " 条重复消息");
                    runOnUiThread(() -> {
                        refreshCompleteMessageList();
                    });
                }
            }).start();
            isDuplicateCleaned = true;
        }

// 参数完整时通知 Service 参数就绪，否则重新绑定 Service
        if (sClientService != null) {
            // The same four-value check as in onServiceConnected, repeated because the values may
            // have been saved after the bind.
            SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
            int courseCoreId = sp.getInt("id", 0);
            int courseCorePlanId = sp.getInt("column_course_plan_id", 0);
            int currentUserId = sp.getInt("ID", 0);
            String deviceId = sp.getString("deviceId", "");

            if (currentUserId > 0 && !TextUtils.isEmpty(deviceId) && courseCoreId > 0 && courseCorePlanId > 0) {
                Log.d(TAG, "ChatActivity onResume: 通知 Service 参数就绪");
                sClientService.notifyParamsReady();
            } else {
                Log.w(TAG, "ChatActivity onResume: 参数尚未完整，等待接口返回");
            }
        } else {
            Log.w(TAG, "ChatActivity onResume: sClientService 为空，重新绑定");
            ensureWebSocketServiceConnected();
        }

    }

    /**
     * 刷新完整消息列表 - 从数据库获取所有消息并解析type=7
     */
    private void refreshCompleteMessageList() {
        // Reads every row for serviceId on a worker thread and rebuilds mMessageList from them.
        // Along the way it retypes old course reminders stored as text to "7", fills course fields
        // from their JSON, drops stored type-7 rows that still have no title, sorts by time, and
        // swaps the list in on the UI thread. An empty result clears the list.
        Log.d(TAG, "刷新完整的消息列表");

        new Thread(() -> {
            try {
                // 从数据库获取所有消息
                List<ChatMessageEntity> allEntities = chatMessageDao.getMessagesByServiceId(serviceId);
                Log.d(TAG, "数据库查询到 " + allEntities.size() + " 条消息");

                if (allEntities.isEmpty()) {
                    runOnUiThread(() -> {
                        mMessageList.clear();
                        mAdapter.notifyDataSetChanged();
                    });
                    return;
                }

                // 转换为ChatMessage
                List<ChatMessage> allMessages = new ArrayList<>();
                for (ChatMessageEntity entity : allEntities) {
                    Log.d(TAG, "DB消息: type=" + entity.getType() +
                            ", title=" + entity.getTitle() +
                            ", uniqueId=" + entity.getUniqueId() +
                            ", content前30=" + (entity.getContent() != null ?
                            entity.getContent().substring(0, Math.min(30, entity.getContent().length())) : "null"));

                    ChatMessage message = entity.toChatMessage();

                    // 特殊处理：检查老格式的课程提醒消息（content中包含 column_course_plan_id）
                    if ("text".equals(message.getType()) && message.getContent() != null && message.getContent().contains("column_course_plan_id")) {
                        // A text row whose content contains column_course_plan_id is treated as a
                        // course card, so it gets the type-7 parsing below.
                        Log.d(TAG, "检测到旧格式课程提醒消息，强制修正 type=7");
                        message.setType("7");
                    }

                    // 关键处理：type=7 的消息需要解析 content 中的 JSON
                    if ("7".equals(message.getType()) && (message.getTitle() == null || message.getTitle().isEmpty())) {
                        // Parsing happens only while the title is empty, so cards already built
                        // with their flat fields are left alone.
                        try {
                            Gson gson = new Gson();
                            String rawContent = message.getContent();

                            // 去除转义字符
                            if (rawContent != null) {
                                // One level of string encoding is undone, the same way
                                // restoreCourseFieldsFromContent does it, before Gson reads the
                                // JSON.
                                rawContent = rawContent.trim();
                                if (rawContent.startsWith("\"") && rawContent.endsWith("\"")) {
                                    rawContent = rawContent.substring(1, rawContent.length() - 1);
                                }
                                rawContent = rawContent
                                        .replace("\\\"", "\"")
                                        .replace("\\/", "/")
                                        .replace("\\\\", "\\");
                            }

                            Log.d(TAG, "去转义后的 content: " + rawContent);

                            // json.get returns null for a missing key, so a missing title,
                            // lecturer_name, thumbnail or start_datetime throws
                            // NullPointerException here. The catch logs it, and
                            // restoreCourseFieldsFromContent then retries with per-key checks.
                            JsonObject json = gson.fromJson(rawContent, JsonObject.class);

                            // 解析并设置字段
                            message.setTitle(json.get("title").getAsString());
                            message.setLecturerName(json.get("lecturer_name").getAsString());
                            message.setThumbnail(json.get("thumbnail").getAsString());
                            message.setStartDatetime(json.get("start_datetime").getAsString());

                            if (json.has("column_course_plan_id")) {
                                message.setColumnCoursePlanId(json.get("column_course_plan_id").getAsInt());
                            }
                            if (json.has("course_id")) {
                                message.setCourseId(json.get("course_id").getAsInt());
                            }
                            if (json.has("column_id")) {
                                message.setColumnId(json.get("column_id").getAsInt());
                            }
                            if (json.has("column_plan_id")) {
                                message.setColumnPlanId(json.get("column_plan_id").getAsInt());
                            }
                            if (json.has("course_end_time")) {
                                message.setCourseEndTime(json.get("course_end_time").getAsString());
                            }
                            if (json.has("access_end_time")) {
                                message.setAccess_end_time(json.get("access_end_time").getAsString());
                            }

                            Log.d(TAG, "✅ 成功解析 type=7 消息，title=" + message.getTitle());
                        } catch (Exception e) {
                            Log.e(TAG, "刷新时解析 type=7 的 content 失败: " + e.getMessage() + ", raw=" + message.getContent());
                        }
                    }

// 从 content 恢复课程字段
                    restoreCourseFieldsFromContent(message);

                    // 跳过无效的 type=7 消息（没有标题的，不显示）
                    if ("7".equals(entity.getType()) && (message.getTitle() == null || message.getTitle().isEmpty())) {
                        // The filter tests the stored entity type, not the corrected one, so a
                        // legacy text row retyped to "7" above is kept even if no title was found.
                        Log.w(TAG, "跳过无效的 type=7 消息（title为空），uniqueId=" + entity.getUniqueId());
                        continue;
                    }

                    allMessages.add(message);


                }

                // 按时间戳升序排序
                Collections.sort(allMessages, (m1, m2) -> {
                    // Collections.sort is stable, so messages whose timestamps cannot be parsed
                    // (comparator result 0) keep the order the database returned them in.
                    try {
                        return compareTimestampsAscending(m1.getTimestamp(), m2.getTimestamp());
                    } catch (Exception e) {
                        return 0;
                    }
                });


                // Clearing and refilling the same list instance on the UI thread keeps the adapter
                // and the list in step before notifyDataSetChanged.
                runOnUiThread(() -> {
                    mMessageList.clear();
                    mMessageList.addAll(allMessages);
                    mAdapter.notifyDataSetChanged();

                    if (mMessageList.size() > 0) {
                        mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                    }

                    Log.d(TAG, "✅ 完整消息列表已刷新，消息数量: " + mMessageList.size());
                    // 调试：打印前10条消息
                    Log.d(TAG, "=== 完整消息列表顺序 ===");
                    for (int i = 0; i < Math.min(10, mMessageList.size()); i++) {
                        ChatMessage msg = mMessageList.get(i);
                        if (msg != null) {
                            Log.d(TAG, "消息[" + i + "]: 时间=" + msg.getTimestamp() +
                                    ", 来源=" + msg.getSource() +
                                    ", type=" + msg.getType() +
                                    ", 内容=" + (msg.getContent() != null ? msg.getContent().substring(0, Math.min(30, msg.getContent().length())) : "null"));
                        }
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "刷新完整消息列表失败: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Both values are normalised to "yyyy-MM-dd HH:mm:ss" and parsed in the default time zone,
     * then compared as dates. Any failure counts as equal (0). Example: "2024年05月01日 10:00:00"
     * sorts before "2024-05-01 10:00:05". A value that is already standard passes through
     * normalisation unchanged, so callers may pass normalised strings as well.
     */
    private int compareTimestampsAscending(String time1, String time2) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date1 = sdf.parse(normalizeTimestampForSort(time1));
            Date date2 = sdf.parse(normalizeTimestampForSort(time2));
            if (date1 != null && date2 != null) {
                return date1.compareTo(date2);
            }
        } catch (Exception e) {
            Log.e(TAG, "升序比较时间戳失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 接收服务器转发的消息事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForwardMessageEvent(EventBusForwardMessageEvent event) {
        // Runs on the main thread because of ThreadMode.MAIN. It cleans the content, drops
        // messages for other agents, builds a ChatMessage, rebuilds its ID with the same scheme
        // used for server history, skips known or near-duplicate messages, appends the rest, and
        // saves them on a worker thread.
        Log.d(TAG, "收到 EventBusForwardMessageEvent");
        if (event == null || event.getMessageBean() == null) return;

        MessageSocketBean messageBean = event.getMessageBean();
        MessageSocketBean.Data data = messageBean.getData();

        if (data == null) return;

        Log.d(TAG, "处理服务器消息: serviceId=" + data.getService_id() +
                ", userId=" + data.getUser_id() +
                ", type=" + data.getType() +
                ", content=" + data.getContent() +
                ", source=" + data.getSource());

        // 处理内容
        String content = data.getContent();
        if (content != null) {
            // 先把 \\uXXXX 转回正常字符
            content = unescapeUnicode(content);

            // 再去掉多余引号和反斜杠
            content = content.trim();
            if (content.startsWith("\"") && content.endsWith("\"")) {
                content = content.substring(1, content.length() - 1);
            }
            content = content
                    .replace("\\\"", "\"")
                    .replace("\\/", "/")
                    .replace("\\\\", "\\");
        }
        Log.d(TAG, "内容处理: 原始=" + data.getContent() + ", 处理后=" + content);
        // The cleaned text is written back into the bean because convertMessageSocketToChatMessage
        // reads the content from the bean, not from this local variable.
        data.setContent(content);

        // 消息 serviceId（为空时取当前用户ID）
        int msgServiceId = (data.getService_id() != null) ? data.getService_id() : userId;

        // A message without service_id is given the user's own ID, so it is shown only when
        // serviceId happens to equal that ID.
        Log.d(TAG, "收到的消息service_id: " + msgServiceId + ", 当前serviceId: " + serviceId);


        // 如果服务器消息不属于当前客服 → 忽略
        if (msgServiceId != serviceId) {
            // Events for other agents are ignored here and are not saved to the database.
            Log.d(TAG, "收到的消息serviceId不匹配: " + msgServiceId + " != " + serviceId);
            return;
        }

        // 转换成前端消息对象
        ChatMessage chatMessage = convertMessageSocketToChatMessage(messageBean);

        // The converter returns null only when the bean or its data is null, which was already
        // ruled out above.
        if (chatMessage == null) {
            Log.e(TAG, "转换消息失败，跳过处理");
            return;
        }

        // 设置消息类型
        if (data.getType() != null) {
            // This replaces the converter's mapping with the raw number: type 2 becomes "2" rather
            // than "image", and a missing type becomes "text".
            chatMessage.setType(String.valueOf(data.getType()));
        } else {
            chatMessage.setType("text");
        }

        // 生成唯一ID（与服务器历史消息的ID同一算法，重新打开时才能精确匹配）
        String serverUniqueId = generateStableMessageId(chatMessage);
        // The converter's ID is replaced with generateStableMessageId, the same function
        // convertToChatMessageList uses, so a live copy and a history copy with the same source,
        // sender, content and normalised time get the same ID.
        chatMessage.setUniqueId(serverUniqueId);

        // 根据唯一ID判断消息是否已存在（精确判断）
        if (isMessageExistByUniqueId(serverUniqueId)) {
            // Checks only the in-memory list; the database check comes in the save thread below.
            Log.d(TAG, "收到的消息已存在（唯一ID匹配），跳过: " + chatMessage.getContent());
            return;
        }

        // 备用检查：唯一ID没匹配上时再判断是否有相似消息
        if (isSimilarMessageExist(chatMessage)) {
            // Fallback for copies whose IDs differ: the same content within 5 seconds among the
            // last ten list entries counts as a repeat.
            Log.d(TAG, "收到相似的消息，跳过: " + chatMessage.getContent());
            return;
        }



        // 如果是图片，并且content不是完整URL，就拼接OSS域名
        if (chatMessage.getType() != null && chatMessage.getType().equals("image")) {
            // The prefix is added only when the type string is exactly "image" and the content
            // does not already start with "http".
            String imageUrl = chatMessage.getContent();
            if (imageUrl != null && !imageUrl.startsWith("http")) {
                chatMessage.setContent("https://oss.app.example/" + imageUrl);
            }
        }

        Log.d(TAG, "准备添加消息 -> 来源: " + chatMessage.getSource() +
                ", 发送者: " + chatMessage.getSender() +
                ", 内容: " + chatMessage.getContent());

        // 加入消息列表并通知UI
        mMessageList.add(chatMessage);
        // The message is appended at the end without a time-ordered insert, unlike the sent
        // messages that go through insertMessageInCorrectPosition.
        mAdapter.notifyDataSetChanged();

        Log.e(TAG, "onForwardMessageEvent刷新111111111111: ");
        mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);

        // 存到数据库
        new Thread(() -> {
            // The database may hold rows that are not in the list, so the unique ID is checked
            // again before inserting. Messages from the user (source 0) are stored with userId as
            // sender; agent messages with 0.
            try {
                String finalUniqueId = serverUniqueId;
                // source 为 0 时是用户自己发出的消息
                int senderId = (chatMessage.getSource() == 0) ? userId : 0;
                ChatMessageEntity entity = ChatMessageEntity.fromChatMessage(chatMessage, serviceId, senderId);
                entity.setUniqueId( finalUniqueId);

                // 使用唯一ID查询是否已存在
                ChatMessageEntity existing = chatMessageDao.getMessageByUniqueId(finalUniqueId);
                if (existing == null) {
                    chatMessageDao.insert(entity);
                    Log.d(TAG, "✅ 接收到的消息已保存到数据库: " + chatMessage.getContent() +
                            ", source=" + chatMessage.getSource() + ", senderId=" + senderId);
                } else {
                    Log.d(TAG, "消息已存在，跳过保存: " + finalUniqueId);
                }
            } catch (Exception e) {
                Log.e(TAG, "保存消息到数据库失败: " + e.getMessage());
            }
        }).start();


    }


    /**
     * A simpler reload than refreshCompleteMessageList: no course-card fixes, no filtering, and a
     * sort through compareTimestamps, which falls back to string order for values it cannot parse.
     * The duplicate report at the end runs at once, on the list as it was before the reload
     * finishes.
     */
    private void refreshMessageList() {
        Log.d(TAG, "刷新消息列表");

        new Thread(() -> {
            try {
                List<ChatMessageEntity> entities = chatMessageDao.getMessagesByServiceId(serviceId);
                List<ChatMessage> messages = new ArrayList<>();

                for (ChatMessageEntity entity : entities) {
                    ChatMessage message = entity.toChatMessage();
                    messages.add(message);
                }

                // 按时间排序
                Collections.sort(messages, (m1, m2) -> {
                    // compareTimestamps parses only the standard format, so Chinese-style or epoch
                    // timestamps stored here are ordered as plain strings.
                    try {
                        return compareTimestamps(m1.getTimestamp(), m2.getTimestamp());
                    } catch (Exception e) {
                        return 0;
                    }
                });

                runOnUiThread(() -> {
                    mMessageList.clear();
                    mMessageList.addAll(messages);
                    mAdapter.notifyDataSetChanged();

                    if (mMessageList.size() > 0) {
                        mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                    }

                    Log.d(TAG, "消息列表已刷新，消息数量: " + mMessageList.size());
                });

            } catch (Exception e) {
                Log.e(TAG, "刷新消息列表失败: " + e.getMessage());
            }
        }).start();

        // debugDuplicateMessages only reads the list and logs; it changes nothing.
        debugDuplicateMessages("onResume开始");
    }

    /**
     * 检查新消息是否与当前显示列表中的消息重复
     */
    private boolean isSimilarMessageExist(ChatMessage newMessage) {
        // Null content never matches. convertToUnixTimestamp returns seconds, so both values are
        // scaled to milliseconds before the 5000 ms window is applied.
        if (newMessage == null || newMessage.getContent() == null) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // An unparseable timestamp becomes 0. If both sides are unparseable the difference is 0,
        // so equal content always counts as similar.
        long newMessageTimestamp = convertToUnixTimestamp(newMessage.getTimestamp()) * 1000;

        // 从后往前遍历，只检查最近10条
        int startIndex = Math.max(0, mMessageList.size() - 10);
        // Only the newest ten entries are scanned, newest first. Example: "hi" listed at 10:00:00
        // and a new "hi" at 10:00:03 differ by 3000 ms, so the new one is skipped.
        for (int i = mMessageList.size() - 1; i >= startIndex; i--) {
            ChatMessage existingMsg = mMessageList.get(i);
            if (existingMsg != null && existingMsg.getContent() != null) {
                if (existingMsg.getContent().equals(newMessage.getContent())) {
                    long existingTimestamp = convertToUnixTimestamp(existingMsg.getTimestamp()) * 1000;
                    long timeDiff = Math.abs(newMessageTimestamp - existingTimestamp);
                    // The boundary is exclusive: a repeat exactly 5 seconds later is accepted as a
                    // new message.
                    if (timeDiff < 5000) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds a fresh list of 80 entries on each call. Grid positions index straight into the list
     * stored by initEmojiPanel, so the order here is the order shown.
     */
    private List<String> initEmojiList() {
        List<String> emojis = new ArrayList<>();
        emojis.add("😀");
        emojis.add("😁");
        emojis.add("😂");
        emojis.add("😃");
        emojis.add("😄");
        emojis.add("😅");
        emojis.add("😆");
        emojis.add("😉");
        emojis.add("😊");
        emojis.add("😋");
        emojis.add("😎");
        emojis.add("😍");
        emojis.add("😘");
        emojis.add("😗");
        emojis.add("😙");
        emojis.add("😚");
        emojis.add("🙂");
        emojis.add("🤗");
        emojis.add("🤔");
        emojis.add("😐");
        emojis.add("😑");
        emojis.add("😶");
        emojis.add("🙄");
        emojis.add("😏");
        emojis.add("😣");
        emojis.add("😥");
        emojis.add("😮");
        emojis.add("🤐");
        emojis.add("😯");
        emojis.add("😪");
        emojis.add("😫");
        emojis.add("😴");
        emojis.add("😌");
        emojis.add("😛");
        emojis.add("😜");
        emojis.add("😝");
        emojis.add("🤤");
        emojis.add("😒");
        emojis.add("😓");
        emojis.add("😔");
        emojis.add("😕");
        emojis.add("🙃");
        emojis.add("🤑");
        emojis.add("😲");
        emojis.add("\u2639\ufe0f");
        emojis.add("🙁");
        emojis.add("😖");
        emojis.add("😞");
        emojis.add("😟");
        emojis.add("😤");
        emojis.add("😢");
        emojis.add("😭");
        emojis.add("😦");
        emojis.add("😧");
        emojis.add("😨");
        emojis.add("😩");
        emojis.add("😬");
        emojis.add("😰");
        emojis.add("😱");
        emojis.add("😳");
        emojis.add("😵");
        emojis.add("😡");
        emojis.add("😠");
        emojis.add("🤬");
        emojis.add("😷");
        emojis.add("🤒");
        emojis.add("🤕");
        emojis.add("🤢");
        emojis.add("🤮");
        emojis.add("🤧");
        emojis.add("😇");
        emojis.add("🤠");
        emojis.add("🤡");
        emojis.add("🤥");
        emojis.add("🤫");
        emojis.add("🤭");
        emojis.add("🧐");
        emojis.add("🤓");
        emojis.add("😈");
        emojis.add("👿");
        return emojis;
    }

    /**
     * 从本地数据库加载指定服务的消息
     */
    private void loadMessagesFromLocalDatabase(boolean loadMore) {
        // Loads one 10-row page of local history for serviceId on a worker thread, fixes course
        // cards, sorts the page, and merges it into the list through mergeAndDeduplicateMessages.
        // Pass false to start over at page 1, or true to fetch the next older page.
        if (isLocalLoading) {
            return;
        }

        // Set on the calling thread, which is the main thread when the scroll listener triggers
        // it, so a second trigger in the same frame returns at the guard above.
        isLocalLoading = true;
        Log.d("ChatActivity", "从本地数据库加载消息，是否加载更多: " + loadMore + "，当前页: " + localPage);

        new Thread(() -> {
            // Restarting resets paging and posts a clear of the list; the merge with false clears
            // it again before filling.
            if (!loadMore) {
                localPage = 1;
                hasMoreLocalData = true;
                runOnUiThread(() -> {
                    mMessageList.clear();
                    mAdapter.notifyDataSetChanged();
                });
            }

            // 1-based page to row offset: page 1 starts at row 0, page 3 at row 20.
            int offset = (localPage - 1) * 10;

            // 1. 获取总数
            totalLocalMessages = chatMessageDao.getMessageCountByServiceId(serviceId);
            Log.d("ChatActivity", "本地数据库中共有 " + totalLocalMessages + " 条消息");

            // 2. 查询数据库
            List<ChatMessageEntity> entities = chatMessageDao.getMessagesByServiceIdPaged(serviceId, 10, offset);

            List<ChatMessage> newMessages = new ArrayList<>();
            // The page's row order comes from the DAO query, which is why the page is sorted again
            // below.
            Log.d("ChatActivity", "数据库查询结果数量: " + entities.size() + ", 偏移量: " + offset);

            for (ChatMessageEntity entity : entities) {
                ChatMessage message = entity.toChatMessage();

                // 恢复数据库中存储的唯一ID
                if (entity.getUniqueId() != null) {
                    // Keeping the stored ID lets the merge match this row against list entries
                    // saved under the same ID.
                    message.setUniqueId(entity.getUniqueId());
                }

                // 以文本类型存储的课程提醒消息修正为 type=7
                String msgType = message.getType();
                // A null type is treated like "text" here, unlike in refreshCompleteMessageList,
                // which retypes only "text".
                boolean isMisidentified = "text".equals(msgType) || msgType == null;
                if (isMisidentified && message.getContent() != null && message.getContent().contains("column_course_plan_id")) {
                    Log.d("ChatActivity", "loadLocal: 检测到课程提醒消息，强制修正 type=7");
                    message.setType("7");
                    try {
                        Gson gson = new Gson();
                        // The raw content is parsed without removing outer quotes or escapes, so
                        // quoted JSON fails here and is recovered by
                        // restoreCourseFieldsFromContent just below.
                        JsonObject json = gson.fromJson(message.getContent(), JsonObject.class);
                        message.setTitle(json.get("title").getAsString());
                        message.setLecturerName(json.get("lecturer_name").getAsString());
                        message.setThumbnail(json.get("thumbnail").getAsString());
                        message.setStartDatetime(json.get("start_datetime").getAsString());
                        if (json.has("column_course_plan_id")) message.setColumnCoursePlanId(json.get("column_course_plan_id").getAsInt());
                        if (json.has("course_id")) message.setCourseId(json.get("course_id").getAsInt());
                        if (json.has("column_id")) message.setColumnId(json.get("column_id").getAsInt());
                        if (json.has("column_plan_id")) message.setColumnPlanId(json.get("column_plan_id").getAsInt());
                        if (json.has("course_end_time")) message.setCourseEndTime(json.get("course_end_time").getAsString());
                        if (json.has("access_end_time")) message.setAccess_end_time(json.get("access_end_time").getAsString());
                    } catch (Exception e) {
                        Log.e("ChatActivity", "loadLocal: 解析 type=7 的 content 失败", e);
                    }
                }

                // Runs for every message, but only acts on type "7" content that mentions
                // column_course_plan_id.
                restoreCourseFieldsFromContent(message);
                newMessages.add(message);
            }

            // 按标准化后的时间戳升序排序
            Collections.sort(newMessages, (m1, m2) -> {
                // The values are normalised twice, here and again inside
                // compareTimestampsAscending; the second pass leaves standard strings unchanged.
                try {
                    String timeStr1 = normalizeTimestampForSort(m1.getTimestamp());
                    String timeStr2 = normalizeTimestampForSort(m2.getTimestamp());
                    return compareTimestampsAscending(timeStr1, timeStr2);
                } catch (Exception e) {
                    return 0;
                }
            });

            // Example with 25 rows: page 1 gets 10 and 10 < 25, page 2 gets 10 and 20 < 25, page 3
            // gets 5, so hasMoreLocalData turns false.
            hasMoreLocalData = entities.size() == 10 && localPage * 10 < totalLocalMessages;

            runOnUiThread(() -> {
                // Cleared before the merge starts, although the merge itself finishes later on its
                // own thread.
                isLocalLoading = false;

                // A first load replaces the list and scrolls to the bottom; a load-more keeps the
                // scroll position and mixes older rows in.
                if (!loadMore) {
                    // 首次加载本地数据，先合并到列表中
                    mergeAndDeduplicateMessages(newMessages, false);
                    Log.d("ChatActivity", "首次加载合并了 " + newMessages.size() + " 条本地消息，当前列表大小: " + mMessageList.size());

                    // 滚动到底部
                    if (mMessageList.size() > 0) {
                        mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                    }
                } else {
                    if (newMessages != null && !newMessages.isEmpty()) {
                        mergeAndDeduplicateMessages(newMessages, true);
                        Log.d("ChatActivity", "加载了更多历史消息，当前总数: " + mMessageList.size());
                    } else {
                        Log.d("ChatActivity", "没有更多历史消息可加载");
                    }
                }

                // 更新页码
                if (hasMoreLocalData) {
                    // The page number advances only while more rows remain, so the last page is
                    // never requested twice once it comes back short.
                    localPage++;
                } else {
                    Log.d("ChatActivity", "已加载所有本地消息");
                }
            });
        }).start();
    }

    /**
     * 合并消息并去重，结果按时间排序
     */
    private void mergeAndDeduplicateMessages(List<ChatMessage> newMessages, boolean isLoadMore) {
        // Drops messages already in the list, sorts the rest by normalised time on a worker
        // thread, then on the UI thread either replaces the list (isLoadMore false) or merges and
        // re-sorts everything (true). It returns at once for a null or empty input.
        if (newMessages == null || newMessages.isEmpty()) {
            Log.d("ChatActivity", "mergeAndDeduplicateMessages: 新消息列表为空");
            return;
        }

        Log.d("ChatActivity", "=== 开始合并去重（修复排序问题）===");
        Log.d("ChatActivity", "新消息数量: " + newMessages.size() +
                ", 当前列表大小: " + mMessageList.size() +
                ", 是否加载更多: " + isLoadMore);

        // 后台线程进行去重和排序计算
        new Thread(() -> {
            // The duplicate check reads mMessageList from this worker thread while the UI thread
            // may still be changing it.
            try {
                // 1. 去重：检查内存中是否已存在
                List<ChatMessage> uniqueMessages = new ArrayList<>();
                int duplicateCount = 0;

                for (ChatMessage newMessage : newMessages) {
                    // 确保有唯一ID
                    if (newMessage.getUniqueId() == null || newMessage.getUniqueId().isEmpty()) {
                        // Rows from the database normally already have IDs; this fills in any that
                        // are missing, using the same scheme as the server and live paths.
                        newMessage.setUniqueId(generateStableMessageId(newMessage));
                    }

                    // 检查内存中是否已存在
                    if (isMessageExistInMemory(newMessage)) {
                        // isMessageExistInMemory matches by ID first, then by content and source
                        // within 10 seconds.
                        Log.d("ChatActivity", "消息已存在（内存检查），跳过: " +
                                (newMessage.getContent() != null ?
                                        newMessage.getContent().substring(0, Math.min(20, newMessage.getContent().length())) : "null"));
                        duplicateCount++;
                        continue;
                    }

                    uniqueMessages.add(newMessage);
                }

                // 2. 按标准化后的时间戳升序排序
                Collections.sort(uniqueMessages, (m1, m2) -> {
                    try {
                        String timeStr1 = normalizeTimestampForSort(m1.getTimestamp());
                        String timeStr2 = normalizeTimestampForSort(m2.getTimestamp());
                        return compareTimestampsAscending(timeStr1, timeStr2);
                    } catch (Exception e) {
                        return 0;
                    }
                });

                // 3. 在主线程更新 UI
                final int finalDuplicateCount = duplicateCount;
                runOnUiThread(() -> {
                    int addedCount;
                    // With false, the list becomes exactly the unique new messages, so anything
                    // only in memory before is dropped.
                    if (!isLoadMore) {
                        // 首次加载：清空列表，直接设置为新消息
                        Log.d("ChatActivity", "首次加载：清空当前消息列表");
                        mMessageList.clear();
                        mMessageList.addAll(uniqueMessages);
                        addedCount = uniqueMessages.size();
                    } else {
                        // 加载更多：把历史消息合并进列表
                        Log.d("ChatActivity", "加载更多：合并历史消息");

                        // 1. 保存当前显示的消息
                        List<ChatMessage> currentMessages = new ArrayList<>();
                        // The current list is copied first because the next step clears the shared
                        // instance the adapter is showing.
                        currentMessages.addAll(mMessageList);

                        // 2. 清空列表准备重组
                        mMessageList.clear();

                        // 3. 旧消息和新消息合并后重新排序，较早的历史消息排到顶部
                        List<ChatMessage> mergedList = new ArrayList<>();
                        mergedList.addAll(currentMessages); // 加入旧消息
                        mergedList.addAll(uniqueMessages);  // 加入新消息

                        // The whole merged list is re-sorted, so older history lands at the top
                        // and messages whose times cannot be parsed keep their relative order.
                        Collections.sort(mergedList, (m1, m2) -> {
                            try {
                                String timeStr1 = normalizeTimestampForSort(m1.getTimestamp());
                                String timeStr2 = normalizeTimestampForSort(m2.getTimestamp());
                                return compareTimestampsAscending(timeStr1, timeStr2);
                            } catch (Exception e) {
                                return 0;
                            }
                        });

                        mMessageList.addAll(mergedList);
                        addedCount = uniqueMessages.size();
                    }

                    // The adapter is notified only when something was added; a load-more that
                    // found only duplicates leaves the display as it was.
                    if (addedCount > 0) {
                        mAdapter.notifyDataSetChanged();
                        Log.d("ChatActivity", "✅ 合并完成: 添加了 " + addedCount + " 条新消息，跳过了 " + finalDuplicateCount + " 条重复消息");

                        // 滚动到底部
                        if (!isLoadMore && mMessageList.size() > 0) {
                            mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                        }
                    } else {
                        Log.d("ChatActivity", "\u2139\ufe0f 没有新消息添加，所有 " + finalDuplicateCount + " 条消息都是重复的");
                    }
                    // 调试：输出前几条消息的时间，确认排序正确
                    Log.d("ChatActivity", "=== 消息顺序检查 ===");
                    for (int i = 0; i < Math.min(5, mMessageList.size()); i++) {
                        ChatMessage msg = mMessageList.get(i);
                        Log.d("ChatActivity", "消息[" + i + "]: 时间=" + msg.getTimestamp() +
                                ", 来源=" + msg.getSource() +
                                ", 内容=" +
                                (msg.getContent() != null ?
                                        msg.getContent().substring(0, Math.min(20, msg.getContent().length())) : "null"));
                    }
                });

            } catch (Exception e) {
                Log.e("ChatActivity", "合并去重异常: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Answers whether the list already holds the message. A null message counts as present, so
     * callers skip it. An ID match wins; otherwise equal content and source with timestamps less
     * than 10 seconds apart count as the same message.
     */
    private boolean isMessageExistInMemory(ChatMessage newMessage) {
        if (newMessage == null) return true;

        // 1. 优先比对唯一ID
        String newUniqueId = newMessage.getUniqueId();
        // A null or empty ID skips straight to the content comparison.
        if (newUniqueId != null && !newUniqueId.isEmpty()) {
            for (ChatMessage msg : mMessageList) {
                if (newUniqueId.equals(msg.getUniqueId())) {
                    return true; // 重复
                }
            }
        }

        // 2. 再比对 内容+来源+时间
        String newContent = newMessage.getContent();
        int newSource = newMessage.getSource();
        String newTimestamp = newMessage.getTimestamp();

        // Without content or a timestamp only the ID check applies.
        if (newContent != null && newTimestamp != null) {
            for (ChatMessage msg : mMessageList) {
                if (msg == null) continue;

                if (newContent.equals(msg.getContent()) && newSource == msg.getSource()) {
                    // 时间差容差 10秒
                    long t1 = convertToUnixTimestamp(newTimestamp);
                    long t2 = convertToUnixTimestamp(msg.getTimestamp());
                    // Works in seconds. Example: 10:00:00 and 10:00:09 differ by 9 and match. Two
                    // timestamps that both fail to parse become 0 and 0, so they also match.
                    if (Math.abs(t1 - t2) < 10) {
                        Log.d("ChatActivity", "在内存中发现重复消息: " + newContent);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 通过消息哈希值检查消息是否已在列表中
     */
    private boolean isMessageExist(ChatMessage newMessage) {
        // Used by the customer-service list handler. It compares the generateMessageHash key
        // (type, cleaned content, source, minute) against every list entry, hashing each entry
        // again on each call. A null message counts as present.
        if (newMessage == null) return true;

        String newHash = generateMessageHash(newMessage);

        Log.d("ChatActivity", "检查消息是否存在 - 哈希值: " + newHash);

        for (int i = 0; i < mMessageList.size(); i++) {
            ChatMessage msg = mMessageList.get(i);
            if (msg == null) continue;

            String msgHash = generateMessageHash(msg);

            // Because the key stops at minutes, two identical messages from the same source in the
            // same minute count as one.
            if (newHash.equals(msgHash)) {
                Log.d("ChatActivity", "  -> ✅ 哈希值匹配！消息已存在（索引: " + i + "）");
                return true;
            }
        }

        Log.d("ChatActivity", "  -> ❌ 哈希值不匹配，消息不存在");
        return false;
    }

    /**
     * 生成消息的稳定ID（来源、发送者、内容和标准化时间戳）
     */
    private String generateStableMessageId(ChatMessage message) {
        // Builds "source_senderHash_contentHash_timeHash", leaving out the sender or content part
        // when it is null. Example: source 1, sender "Agent", content "  hi   there " and
        // timestamp "2024-05-01 10:00:00" gives "1_" + "Agent".hashCode() + "_" + "hi
        // there".hashCode() + "_" + that timestamp's hashCode(). A null message gets the current
        // time in milliseconds instead.
        if (message == null) return String.valueOf(System.currentTimeMillis());

        // 标准化时间戳格式
        String normalizedTimestamp = normalizeTimestampForSort(message.getTimestamp());

        StringBuilder sb = new StringBuilder();
        // The sender label is part of the key, so changing the fallback labels or the serviceName
        // extra changes the IDs of messages converted afterwards.
        sb.append(message.getSource()).append("_");

        // Leaving a part out changes how many parts the ID has, so a message with no sender cannot
        // collide with one whose sender hashes to the same digits.
        if (message.getSender() != null) {
            sb.append(message.getSender().hashCode()).append("_");
        }

        if (message.getContent() != null) {
            // Runs of whitespace collapse to one space and a backslash-escaped slash becomes "/",
            // so content that differs only in those ways gets the same ID.
            String normalizedContent = message.getContent()
                    .trim()
                    .replaceAll("\\s+", " ")     // 多个空白变一个空格
                    .replaceAll("\\\\/", "/");  // 还原转义的正斜杠
            sb.append(normalizedContent.hashCode()).append("_");
        }

        // normalizeTimestampForSort turns empty times into the 1970 epoch string, so every untimed
        // message shares this part.
        sb.append(normalizedTimestamp.hashCode()); // 用标准化时间戳

        return sb.toString();
    }

    /**
     * 检查消息是否在内存列表中已存在
     */
    private boolean isMessageExistInList(ChatMessage newMessage) {
        // Linear scan using isSameMessage, so the match rules and the 5-second window are defined
        // there.
        for (ChatMessage existingMsg : mMessageList) {
            if (isSameMessage(existingMsg, newMessage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查消息是否在数据库中已存在
     */
    private boolean isMessageExistInDatabase(ChatMessage newMessage) {
        // Runs the DAO queries on the caller's thread, so it must be called off the main thread.
        // It matches first by stored unique ID, then by equal content and source within 5 seconds
        // among all rows for serviceId. A query failure counts as not found.
        if (newMessage == null || newMessage.getContent() == null) {
            return false;
        }

        try {
            // 方法1：按唯一ID查询
            if (newMessage.getUniqueId() != null && !newMessage.getUniqueId().isEmpty()
                    && chatMessageDao.getMessageByUniqueId(newMessage.getUniqueId()) != null) {
                Log.d("ChatActivity", "通过唯一ID找到重复消息: " + newMessage.getUniqueId());
                return true;
            }

            // 方法2：按内容+来源+时间查询（容差范围内）
            long newTimestamp = convertToUnixTimestamp(newMessage.getTimestamp());

            // 查询数据库中同一服务下的所有消息
            List<ChatMessageEntity> dbMessages = chatMessageDao.getMessagesByServiceId(serviceId);

            for (ChatMessageEntity dbMsg : dbMessages) {
                if (newMessage.getContent().equals(dbMsg.getContent()) &&
                        newMessage.getSource() == dbMsg.getSource()) {

                    // The entity timestamp is treated as milliseconds and divided down to seconds
                    // to match convertToUnixTimestamp.
                    long dbTimestamp = dbMsg.getTimestamp() / 1000; // 转为秒
                    if (Math.abs(newTimestamp - dbTimestamp) < 5) { // 5秒容差
                        Log.d("ChatActivity", "通过内容+来源+时间找到重复消息: " + newMessage.getContent());
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            Log.e("ChatActivity", "数据库查询失败: " + e.getMessage());
            return false;
        }

        return false;
    }

    /**
     * 判断两条消息是否为同一消息
     */
    private boolean isSameMessage(ChatMessage msg1, ChatMessage msg2) {
        // All four must hold: equal non-null content, equal source, equal non-null type, and times
        // less than 5 seconds apart. A null type on the first message never matches.
        if (msg1 == null || msg2 == null) return false;

        // 比较关键字段
        boolean contentSame = msg1.getContent() != null &&
                msg1.getContent().equals(msg2.getContent());
        boolean sourceSame = msg1.getSource() == msg2.getSource();
        boolean typeSame = msg1.getType() != null &&
                msg1.getType().equals(msg2.getType());

        // 时间比较（容差5秒）
        long timeDiff = Math.abs(
                convertToUnixTimestamp(msg1.getTimestamp()) -
                        convertToUnixTimestamp(msg2.getTimestamp()));
        // Two timestamps that fail to parse both become 0, so a difference of 0 passes this part
        // of the test.
        boolean timeClose = timeDiff < 5; // 5秒内

        return contentSame && sourceSame && typeSame && timeClose;
    }
    /**
     * 第一步：调用 message/service-message-list 接口
     */
    private void getServiceMessageList() {
        // Starts the server history request for the current agent. Every outcome ends in a
        // database-backed rebuild: a non-empty list goes through handleHistoryMessages, and an
        // empty list, an error code, a wrong response type or a network failure calls
        // refreshCompleteMessageList directly.
        Log.d("ChatActivity", "开始获取服务器消息列表");

        // deviceId and userId are copied into the request as they are now; onResume loads userId
        // before calling this.
        PublicBean publicBean = new PublicBean(deviceId, userId);

        ServiceMessageListBean requestBean = new ServiceMessageListBean();
        // The server page is the same localPage counter that local paging advances, so after older
        // local pages have been loaded, a later call asks the server for a later page of 10.
        ServiceMessageListBean.Data requestData = new ServiceMessageListBean.Data(
                userId, localPage, 10, serviceId, publicBean
        );
        requestBean.setData(requestData);

        String url = Apitool.getServiceMessageListUrl();

        // Only requestData is sent; the requestBean wrapper built above is not passed on.
        sendEncryptedPostRequest(url, requestData, ServiceMessageBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d("ChatActivity", "获取服务器消息列表成功");
                // 获取已读消息列表
                getReadMessage();

                if (data instanceof ServiceMessageBean) {
                    ServiceMessageBean messageBean = (ServiceMessageBean) data;
                    Log.d("ChatActivity", "服务器返回code: " + messageBean.getCode() + ", message: " + messageBean.getMessage());

                    // The read receipt was already requested above, before this code is checked,
                    // so messages are marked read even when the history call reports an error.
                    if (messageBean.getCode() == 200) {
                        if (messageBean.getData() != null && messageBean.getData().getList() != null && !messageBean.getData().getList().isEmpty()) {
                            Log.d("ChatActivity", "服务器返回消息数量: " + messageBean.getData().getList().size());

                            // 后台线程直接处理和保存
                            handleHistoryMessages(messageBean);
                        } else {
                            // 无需额外处理，刷新后确保数据一致
                            Log.d("ChatActivity", "服务器返回空列表，不进行额外处理");
                            // Even with nothing new from the server, the list is rebuilt from the
                            // database so the cleanup done in onResume shows.
                            refreshCompleteMessageList();
                        }
                    } else {
                        Log.e("ChatActivity", "服务器返回错误: " + messageBean.getMessage());
                        refreshCompleteMessageList();
                    }
                } else {
                    Log.e("ChatActivity", "返回的数据类型不是ServiceMessageBean");
                    refreshCompleteMessageList();
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("ChatActivity", "获取服务器消息列表失败: " + e.getMessage());
                refreshCompleteMessageList();
            }

            @Override
            public void onError(String errorMessage) {
                Log.e("ChatActivity", "获取服务器消息列表错误: " + errorMessage);
                refreshCompleteMessageList();
            }
        });
    }

    // 处理历史消息
    private void handleHistoryMessages(ServiceMessageBean historyMessagesBean) {
        // 在子线程执行，避免阻塞主线程
        new Thread(() -> {
            // Runs on its own thread. It converts the server list, keeps only entries whose source
            // is not 0, sorts them, saves the new ones, and rebuilds the list afterwards. When
            // nothing is left, it asks the conversation list for the latest message instead.
            List<ChatMessage> serverMessages = convertToChatMessageList(historyMessagesBean);

            // 过滤掉 source 为 0 的消息
            List<ChatMessage> contentMessages = new ArrayList<>();
            for (ChatMessage message : serverMessages) {
                // Entries with source 0 are not saved from this response.
                if (message.getSource() != 0) {
                    contentMessages.add(message);
                }
            }

            // 如果内容消息为空，尝试从会话列表获取数据
            if (contentMessages.isEmpty()) {
                // 后台获取并插入，自己会发起网络请求
                fetchLatestMessageFromConversationList();
                // Returning here leaves the rebuild to fetchLatestMessageFromConversationList,
                // whose insert or failure paths refresh the list themselves.
                return; // 方法结束，等待上面方法异步完成
            }

            // 确保消息按时间戳升序排序
            Collections.sort(contentMessages, (chatMessage1, chatMessage2) -> {
                try {
                    String timestamp1 = normalizeTimestampForSort(chatMessage1.getTimestamp());
                    String timestamp2 = normalizeTimestampForSort(chatMessage2.getTimestamp());
                    return compareTimestampsAscending(timestamp1, timestamp2);
                } catch (Exception e) {
                    return 0;
                }
            });

            // 保存消息到数据库，完成后在主线程刷新
            saveServerMessagesToDatabase(contentMessages, new Runnable() {
                @Override
                public void run() {
                    // 保存完成后，再刷新本地完整列表
                    refreshCompleteMessageList();
                }
            });

        }).start();
    }


    /**
     * 将时间字符串标准化到分钟精度
     */
    private String normalizeToMinute(String timestamp) {
        // Reduces a timestamp to "yyyy-MM-dd HH:mm" in the default time zone. Example: "2024-05-01
        // 10:20:30" gives "2024-05-01 10:20". Values it cannot read, such as "2024-05-01 10:20",
        // come back unchanged, and an empty or null input gives "".
        if (timestamp == null || timestamp.isEmpty()) {
            return "";
        }
        
        try {
            SimpleDateFormat inputFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
            SimpleDateFormat inputFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
            SimpleDateFormat inputFormat3 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", java.util.Locale.CHINA);
            Date date = null;
            // Tested in this order: the Chinese-style format, then the full standard format, then
            // pure digits. A 13-digit value is cut to seconds first.
            if (timestamp.contains("年")) {
                date = inputFormat3.parse(timestamp);
            } else if (timestamp.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                date = inputFormat2.parse(timestamp);
            } else if (timestamp.matches("\\d+")) {
                long timeValue = Long.parseLong(timestamp);
                // Only exactly 13 digits count as milliseconds; every other run of digits is taken
                // as seconds.
                if (timestamp.length() == 13) {
                    timeValue = timeValue / 1000;
                }
                date = new Date(timeValue * 1000);
            }
            
            if (date != null) {
                // 标准化到分钟精度
                return inputFormat1.format(date);
            }
        } catch (Exception e) {
            Log.e("ChatActivity", "时间格式化失败", e);
        }
        return timestamp;
    }

    /**
     * 当从接口获取不到历史消息时，从会话列表获取最新消息
     */
    private void fetchLatestMessageFromConversationList() {
        // Fallback when the history call brings back no agent messages. It fetches the user's
        // conversation list, finds the first item whose customer-service ID equals serviceId, and
        // stores that item's last message. A success whose code is not 200, or with no matching
        // item, leaves the list without a refresh.
        Log.d("ChatActivity", "fetchLatestMessageFromConversationList 开始，serviceId=" + serviceId);
        
        // 构建请求参数
        PublicBean publicBean = new PublicBean(deviceId, userId);
        
        CourseDetailBean requestBean = new CourseDetailBean();
        CourseDetailBean.Data requestData = new CourseDetailBean.Data(userId, publicBean);
        requestBean.setData(requestData);
        
        // 获取会话列表接口URL
        String url = Apitool.getUserChatListUrl();
        
        sendEncryptedPostRequest(url, requestData, UserChatListBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d("ChatActivity", "会话列表请求成功");
                if (data instanceof UserChatListBean) {
                    UserChatListBean chatListBean = (UserChatListBean) data;
                    
                    // A response that is not a UserChatListBean is ignored without any log.
                    if (chatListBean.getCode() == 200 && chatListBean.getData() != null) {
                        List<UserChatListBean.Data> chatList = chatListBean.getData();
                        if (chatList != null && !chatList.isEmpty()) {
                            // 打印接收到的会话列表项
                            for (UserChatListBean.Data item : chatList) {
                                Log.d("ChatActivity", "会话列表项: serviceId=" + item.getCustomer_ser_id() + ", last_msg=" + item.getLast_message());
                                // 查找当前客服的会话
                                if (item.getCustomer_ser_id() == serviceId) {
                                    // 使用 last_msg 字段获取最新消息内容
                                    String lastMsg = item.getLast_message();
                                    // last_message_at is expected in "yyyy-MM-dd HH:mm:ss";
                                    // anything else ends up as timestamp 0 in
                                    // insertLatestMessageFromConversation.
                                    String timeStr = item.getLast_message_at();
                                    Integer lastMsgType = item.getLast_message_type();
                                    
                                    if (lastMsg != null && !lastMsg.isEmpty()) {
                                        Log.d("ChatActivity", "找到最新消息: " + lastMsg);
                                        // 插入到数据库，类型为空时默认为 1
                                        insertLatestMessageFromConversation(lastMsg, timeStr, lastMsgType != null ? lastMsgType : 1);
                                    } else {
                                        Log.d("ChatActivity", "最新消息为空");
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        Log.e("ChatActivity", "会话列表接口返回错误: code=" + chatListBean.getCode());
                    }
                }
            }
            
            @Override
            public void onFailure(Exception e) {
                Log.e("ChatActivity", "从会话列表获取最新消息失败", e);
                // 网络请求失败时，确保刷新本地消息
                refreshCompleteMessageList();
            }
            
            @Override
            public void onError(String error) {
                Log.e("ChatActivity", "从会话列表获取最新消息错误: " + error);
                // 错误时，确保刷新本地消息
                refreshCompleteMessageList();
            }
        });
    }

    /**
     * 将从会话列表获取的最新消息插入到数据库
     * @param lastMsg 最新消息内容
     * @param timeStr 消息时间字符串 (格式: "yyyy-MM-dd HH:mm:ss")
     * @param lastMsgType 消息类型
     */
    private void insertLatestMessageFromConversation(String lastMsg, String timeStr, int lastMsgType) {
        // Stores one conversation-list message as an agent row, unless the DAO already finds a
        // similar one for the same content and time, then rebuilds the list. The time is read in
        // the device's default time zone, and a missing or unparseable time becomes 0.
        new Thread(() -> {
            // 1. 将时间字符串转换为毫秒时间戳
            long timestamp = convertTimeStringToTimestamp(timeStr);
            
            // 2. 检查消息是否已经存在
            if (chatMessageDao.getSimilarMessage(serviceId, lastMsg, timestamp) != null) {
                Log.d("ChatActivity", "会话列表的最新消息已存在，跳过插入");
                return;
            }
            
            // 3. 创建新的消息实体，并设置正确的类型
            ChatMessageEntity entity = new ChatMessageEntity();
            entity.setServiceId(serviceId);
            entity.setSource(1); // 1 表示客服消息（显示在左边）
            entity.setType(String.valueOf(lastMsgType)); // 根据 last_msg_type 设置消息类型
            entity.setContent(lastMsg); // 直接存储原始内容，无论哪种类型
            entity.setSenderId(0); // 客服消息的 senderId 为0
            entity.setTimestamp(timestamp);
            entity.setCreatedAt(timeStr); // 设置原始时间字符串
            
            // 4. 生成唯一ID并插入数据库
            String uniqueId = MessageUniqueIdGenerator.generateFromConversation(serviceId, lastMsg, timestamp);
            // The ID comes from MessageUniqueIdGenerator rather than generateStableMessageId, so
            // this row does not share an ID with a later history copy of the same message.
            entity.setUniqueId(uniqueId);
            
            chatMessageDao.insert(entity);
            
            // 在主线程刷新UI
            runOnUiThread(() -> {
                // refreshCompleteMessageList reloads on its own thread and scrolls when it
                // finishes; the scroll just below acts on the list as it stands before that
                // reload.
                refreshCompleteMessageList();
                if (mMessageList.size() > 0) {
                    mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                }
            });
            
        }).start();
    }

    /**
     * 将 "yyyy-MM-dd HH:mm:ss" 格式的时间字符串转换为毫秒时间戳
     * @param timeStr 时间字符串
     * @return 对应的毫秒时间戳，如果解析失败则返回 0
     */
    private long convertTimeStringToTimestamp(String timeStr) {
        // Parses only "yyyy-MM-dd HH:mm:ss", in the device's default time zone, and returns epoch
        // milliseconds; null, empty or unparseable input gives 0.
        if (timeStr == null || timeStr.isEmpty()) {
            return 0;
        }
        
        try {
            // 使用 SimpleDateFormat 解析固定格式的时间字符串
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = sdf.parse(timeStr);
            
            if (date != null) {
                // 返回毫秒时间戳
                return date.getTime();
            }
        } catch (ParseException e) {
            Log.e("ChatActivity", "时间解析失败: " + timeStr, e);
        }
        
        // 解析失败，返回0
        return 0;
    }

    /**
     * 将从接口获取到的服务器消息异步保存到数据库
     */
    private void saveServerMessagesToDatabase(List<ChatMessage> serverMessages, Runnable onSaveCompleted) {
        // Inserts the messages whose unique IDs are not yet stored, in one batch, then runs
        // onSaveCompleted on the UI thread. When the list is empty, the callback runs at once on
        // the calling thread instead.
        if (serverMessages == null || serverMessages.isEmpty()) {
            Log.d("ChatActivity", "没有服务器消息需要保存");
            if (onSaveCompleted != null) {
                onSaveCompleted.run();
            }
            return;
        }
        
        // 在子线程中执行数据库插入操作
        new Thread(() -> {
            try {
                List<ChatMessageEntity> entitiesToInsert = new ArrayList<>();
                int savedCount = 0;
                
                for (ChatMessage chatMessage : serverMessages) {
                    try {
                        // 检查消息是否已存在（避免重复保存）
                        String uniqueId = chatMessage.getUniqueId();
                        // A message with no ID skips the existence check and is always inserted.
                        if (uniqueId != null && !uniqueId.isEmpty()) {
                            ChatMessageEntity existingEntity = chatMessageDao.getMessageByUniqueId(uniqueId);
                            if (existingEntity != null) {
                                Log.d("ChatActivity", "消息已存在，跳过保存: " + uniqueId);
                                continue;
                            }
                        }
                        
                        // 转换为实体对象
                        // source 为 0 表示用户发送的消息
                        int senderId = (chatMessage.getSource() == 0) ? userId : 0;
                        // A conversion failure skips only that message; the rest of the batch is
                        // still saved.
                        ChatMessageEntity entity = ChatMessageEntity.fromChatMessage(chatMessage, serviceId, senderId);
                        
                        // 确保 uniqueId 正确设置
                        if (uniqueId != null) {
                            entity.setUniqueId(uniqueId);
                        }
                        
                        entitiesToInsert.add(entity);
                        savedCount++;
                        
                    } catch (Exception e) {
                        Log.e("ChatActivity", "转换单条消息失败: " + e.getMessage());
                    }
                }
                
                // 批量插入数据库
                if (!entitiesToInsert.isEmpty()) {
                    // Entries checked earlier in this pass are not compared with each other, so
                    // two copies with the same ID in one batch are both passed to insertAll.
                    chatMessageDao.insertAll(entitiesToInsert);
                    Log.d("ChatActivity", "✅ 成功保存 " + savedCount + " 条服务器消息到数据库");
                } else {
                    Log.d("ChatActivity", "没有新消息需要保存到数据库");
                }
                
            } catch (Exception e) {
                Log.e("ChatActivity", "保存服务器消息到数据库失败: " + e.getMessage());
            } finally {
                // 在主线程执行回调
                if (onSaveCompleted != null) {
                    // Placed in finally so the list is rebuilt even when the batch insert throws.
                    runOnUiThread(onSaveCompleted);
                }
            }
        }).start();
    }
    
    // 规范化时间戳为适合比较的格式
    private String normalizeTimestampForSort(String timestamp) {
        // Maps any supported timestamp to "yyyy-MM-dd HH:mm:ss" in the default time zone so that
        // values can be compared. Null or empty gives the 1970 epoch string, so untimed messages
        // sort first. Anything unrecognised, such as "2024-05-01 10:20", is returned as it is, and
        // the comparators then treat it as equal to everything.
        if (timestamp == null || timestamp.isEmpty()) {
            return "1970-01-01 00:00:00";
        }
        
        try {
            // Any text containing the character 年 is parsed with the Chinese-style pattern; if
            // that parse fails, the catch returns the original text.
            if (timestamp.contains("年")) {
                // 处理 "2026年01月15日 17:02:31" 格式
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", java.util.Locale.CHINA);
                Date date = sdf.parse(timestamp);
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(date);
            } else if (timestamp.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                // 已经是标准格式
                return timestamp;
            } else if (timestamp.matches("\\d+")) {
                // Unix 时间戳
                long unixTimestamp = Long.parseLong(timestamp);
                // Example: "1714530000000" has 13 digits and becomes 1714530000 seconds;
                // "1714530000" is already seconds. Both give the same formatted string.
                if (timestamp.length() == 13) {
                    unixTimestamp /= 1000; // 转换为秒
                }
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                        .format(new Date(unixTimestamp * 1000));
            }
        } catch (Exception e) {
            Log.e("ChatActivity", "排序时间戳解析失败: " + timestamp, e);
        }
        
        // 解析失败，返回原始时间戳
        return timestamp;
    }
    
    /**
     * 根据时间戳插入消息到正确位置
     */
    private void insertMessageInCorrectPosition(ChatMessage newChatMessage) {
        // 列表为空时直接添加
        if (mMessageList == null || mMessageList.isEmpty()) {
            // Inserts a sent message after the last entry whose time is not later than its own, so
            // equal times go after existing ones. Example: list times 10:00, 10:05, 10:10 and a
            // new 10:07 go in at index 2; a message older than all of them goes in at 0.
            mMessageList.add(newChatMessage);
            return;
        }
        
        // The existing timestamps are normalised on every call, so mixed formats in the list still
        // compare as dates.
        String normalizedNewTimestamp = normalizeTimestampForSort(newChatMessage.getTimestamp());
        int insertPosition = mMessageList.size();
        
        // 从后向前找到第一个时间戳小于等于新消息的位置
        for (int i = mMessageList.size() - 1; i >= 0; i--) {
            ChatMessage currentMessage = mMessageList.get(i);
            String normalizedCurrentTimestamp = normalizeTimestampForSort(currentMessage.getTimestamp());
            
            // compareTimestamps falls back to string comparison when a value fails to parse, so an
            // unrecognised timestamp is placed by string order.
            if (compareTimestamps(normalizedNewTimestamp, normalizedCurrentTimestamp) >= 0) {
                insertPosition = i + 1;
                break;
            } else {
                insertPosition = i;
            }
        }
        
        // 插入到正确位置
        mMessageList.add(insertPosition, newChatMessage);
    }
    
    /**
     * 比较两个时间戳的大小
     * @param timestamp1 第一个时间戳
     * @param timestamp2 第二个时间戳
     * @return timestamp1 大于、等于、小于 timestamp2 时分别返回正数、0、负数
     */
    private int compareTimestamps(String timestamp1, String timestamp2) {
        // Parses both values as "yyyy-MM-dd HH:mm:ss" in the default time zone and compares the
        // dates. If either fails to parse, it falls back to compareTo on the raw strings. A null
        // argument therefore throws from the fallback; the sort callers catch that and return 0.
        try {
            // 按标准格式解析后再比较
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
            
            // parse reads from the start of the string and ignores anything after a complete
            // match, so "2024-05-01 10:20:30.123" compares as 10:20:30.
            Date date1 = sdf.parse(timestamp1);
            Date date2 = sdf.parse(timestamp2);
            
            if (date1 != null && date2 != null) {
                return date1.compareTo(date2);
            }
            
            // 如果解析失败，按字符串比较
            return timestamp1.compareTo(timestamp2);
            
        } catch (Exception e) {
            Log.e("ChatActivity", "比较时间戳失败: " + e.getMessage());
            return timestamp1.compareTo(timestamp2);
        }
    }

    /**
     * Returns epoch seconds, or 0 when nothing matches. Exactly 13 digits are read as
     * milliseconds; other digit strings are taken as seconds. Text with both "-" and ":" must fit
     * "yyyy-MM-dd HH:mm:ss". If it does not, the exception jumps straight to the catch and the
     * later formats are never tried: "2024-05-01 10:20" gives 0.
     */
    private long convertToUnixTimestamp(String timestampStr) {
        if (timestampStr == null || timestampStr.isEmpty()) {
            return 0;
        }
        
        try {
            // 如果是纯数字，直接转换为 Long
            if (timestampStr.matches("\\d+")) {
                // Long.parseLong throws for more than 19 digits, and the catch turns that into 0.
                long timestamp = Long.parseLong(timestampStr);
                // 判断是秒级还是毫秒级
                if (timestampStr.length() == 13) {
                    return timestamp / 1000; // 如果是13位毫秒，转换为秒
                }
                return timestamp; // 否则视为秒，直接返回
            }
            
            // 标准时间格式 "yyyy-MM-dd HH:mm:ss"
            if (timestampStr.contains("-") && timestampStr.contains(":")) {
                // Parsed in the default time zone, while parseDateTimeString uses Asia/Shanghai,
                // so the two can differ by the zone offset for the same text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
                Date date = sdf.parse(timestampStr);
                if (date != null) {
                    return (date.getTime() / 1000);
                }
            }
            
            // 中文格式 "2026年01月15日 17:02:31"
            if (timestampStr.contains("年") && timestampStr.contains("月") && timestampStr.contains("日")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", java.util.Locale.CHINA);
                Date date = sdf.parse(timestampStr);
                if (date != null) {
                    return (date.getTime() / 1000);
                }
            }
            
            // 只有日期 "yyyy-MM-dd"
            if (timestampStr.matches("\\d{4}-\\d{2}-\\d{2}")) {
                // Reached only by text without ":" that did not match the Chinese-style branch; it
                // gives midnight of that date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
                Date date = sdf.parse(timestampStr);
                if (date != null) {
                    return (date.getTime() / 1000);
                }
            }
            
        } catch (Exception e) {
            Log.e("ChatActivity", "解析时间戳失败: " + timestampStr, e);
        }
        
        return 0; // 最后的兜底，返回默认值
    }

    /**
     * Looks up the views, attaches ChatAdapter to the shared mMessageList, sets up the emoji
     * panel, swaps the send button and the image button as the input changes, and loads older
     * local pages when the list nears its top. onCreate calls it before linish, which needs these
     * views.
     */
    private void init(){
        // 初始化下拉刷新布局
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // 设置下拉刷新样式
        swipeRefreshLayout.setColorSchemeColors(
                Color.parseColor("#FF6B35"),
                Color.parseColor("#FF9500"),
                Color.parseColor("#4CD964")
        );


        ivMessageBack = findViewById(R.id.iv_message_back);
        tvMessageName = findViewById(R.id.tv_message_name);
        ivPop = findViewById(R.id.iv_pop);
        mEditMessage = findViewById(R.id.edit_message);
        mBtnSend = findViewById(R.id.btn_send);
        mBtnSendImage = findViewById(R.id.btn_send_image);
        mRecyclerView = findViewById(R.id.recycler_view);

        // The adapter keeps this exact list instance, which is why the rest of the class only
        // clears and refills mMessageList.
        mAdapter = new ChatAdapter(this,mMessageList);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);


        mRecyclerView.setAdapter(mAdapter);

        // 表情功能初始化
        mBtnEmoji = findViewById(R.id.btn_emoji);
        emojiPanel = findViewById(R.id.emoji_panel);
        emojiGridView = findViewById(R.id.emoji_grid);

        // 初始化表情面板
        initEmojiPanel();
        // Exactly one of the two buttons is visible: text in the box shows send, an empty box
        // shows the image button.
        mEditMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //当文本框不为空时，显示发送按钮
                if (!TextUtils.isEmpty(s)){
                    mBtnSend.setVisibility(View.VISIBLE);
                    mBtnSendImage.setVisibility(View.GONE);
                }else{
                //当文本框为空时，显示发送图片按钮
                    mBtnSend.setVisibility(View.GONE);
                    mBtnSendImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 监听 RecyclerView 滚动到顶部加载本地历史消息
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // RecyclerView also calls onScrolled with dx and dy of 0 after a layout changes the
            // visible range, so a short list can trigger history loading without any scroll by the
            // user.
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // 获取当前第一个可见项的位置
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                // 获取最后一个可见项的位置
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                // 获取总数据量
                int totalItemCount = mLayoutManager.getItemCount();

                Log.d("ChatActivity", "滚动状态 - 第一个可见: " + firstVisibleItem +
                        ", 最后一个可见: " + lastVisibleItem +
                        ", 总数: " + totalItemCount);

                // 接近顶部、未在加载且还有更多数据时加载更多
                if (firstVisibleItem <= 2 && !isLocalLoading && hasMoreLocalData) {
                    // The top three items count as near the top. An empty list reports position
                    // -1, which also passes, so loading continues while pages remain.
                    Log.d("ChatActivity", "触发上拉加载更多历史记录");
                    loadMessagesFromLocalDatabase(true); // true表示加载更多
                }
            }
        });
    }

    /**
     * Wires the click and focus handlers; it must run after init because it uses the views init
     * looks up.
     */
    private void linish(){
        ivMessageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is ignored here, before sendMessage runs its own
                // empty check.
                String text = mEditMessage.getText().toString().trim();
                if (!text.isEmpty()){
                    getLocalTime();
                    //发送消息
                    sendMessage(text);
                }
            }
        });
        mBtnSendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isViewFastClick decides whether this tap is ignored before the permission flow
                // starts.
                if (isViewFastClick(v)){
                    return;
                }
                    requestAllPower();
            }
        });

        // 点击消息列表时隐藏表情面板
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isEmojiPanelVisible) {
                    emojiPanel.setVisibility(View.GONE);
                    isEmojiPanelVisible = false;
                }
                // Returning false lets the RecyclerView go on handling the touch, so scrolling
                // still works while the panel closes.
                return false;
            }
        });
        // 输入框获得焦点时隐藏表情面板
        mEditMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && isEmojiPanelVisible) {
                    emojiPanel.setVisibility(View.GONE);
                    isEmojiPanelVisible = false;
                }
            }
        });
        ivPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initPopupWindow(v);
            }
        });
    }
    /**
     * The popup is built and its click handler wired once, then reused. The outside-touch and
     * background settings are applied again on every call, after the popup is shown.
     */
    private void initPopupWindow(View view) {
        if (popupWindow ==null){
            View popupView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.pop_chat_more,null) ;
            popupWindow = new PopupWindow(popupView,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,true);
            initClick(popupView);
        }
        // The popup was created focusable, so while it is open it takes key and touch focus from
        // the activity.
        popupWindow.showAsDropDown(view);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }
    private void initClick(View popupView) {
        LinearLayout llChatReporting = popupView.findViewById(R.id.ll_chat_reporting);
        llChatReporting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report screen receives the agent's ID as the reported user.
                Intent intent = new Intent(ChatActivity.this,ReportingActivity.class);
                intent.putExtra("be_report_user_id",serviceId);
                startActivity(intent);
            }
        });
    }

    /**
     * Releases what the activity registered: the keyboard listener, the EventBus subscription, the
     * service binding and the chooser dialog. A service that was started with startService or
     * startForegroundService keeps running after the unbind.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 移除键盘布局监听器
        if (keyboardLayoutListener != null && activityRootView != null) {
            // The listener was added to this view's tree observer, so it has to be removed from
            // the same view.
            activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }

        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }


        // 解绑服务（但不停止服务）
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound, for
            // example when the delayed bind never ran; that case is only logged.
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                Log.d("ChatActivity", "已解绑WebSocket服务");
            }
        } catch (IllegalArgumentException e) {
            Log.w("ChatActivity", "解绑服务时异常（可能已解绑）: " + e.getMessage());
        } catch (Exception e) {
            Log.e("ChatActivity", "解绑服务异常", e);
        }

        // 不停止服务，让它在后台继续运行
        Log.d("ChatActivity", "ChatActivity销毁完成，WebSocket服务保持运行");

        // Dismissing here keeps a still-open chooser from leaking its window after the activity is
        // destroyed.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * 确保 WebSocket 服务已连接
     */
    private void ensureWebSocketServiceConnected() {
        // Gets a binder for SocketClientService: when the service is already running it binds
        // after 300 ms; otherwise it starts the service and binds after 800 ms. Each delayed bind
        // is dropped if the activity is finishing by then.
        Log.d("ChatActivity", "=== 确保 WebSocket 服务连接 ===");

        // 检查服务是否已经在运行
        boolean serviceRunning = isServiceRunningReliable();

        // A running service still needs a bind from this activity, because the binder and service
        // references belong to this instance.
        if (serviceRunning) {
            Log.d("ChatActivity", "WebSocket 服务正在运行，直接绑定");
            // 即使服务在运行，也需要重新绑定以获取 binder 引用
            new Handler().postDelayed(() -> {
                if (!isFinishing()) {
                    bindServiceSafely();
                }
            }, 300);
        } else {
            Log.d("ChatActivity", "WebSocket 服务未运行，重新启动");
            // 启动服务
            startServiceSafely();
            // 延迟绑定服务
            new Handler().postDelayed(() -> {
                if (!isFinishing()) {
                    bindServiceSafely();
                }
            }, 800);
        }
    }

    /**
     * 安全地启动服务
     */
    private void startServiceSafely() {
        // Starts the socket service, as a foreground service on Android 8.0 and later, then checks
        // one second later that it is running. The check repeats every second, starting the
        // service again each time, until the service is seen running.
        try {
            Log.d("ChatActivity", "开始启动WebSocket服务");
            if (intent == null) {
                intent = new Intent(ChatActivity.this, SocketClientService.class);
            }

            // From Android 8.0 on, a service started with startForegroundService must itself call
            // startForeground within a few seconds, or the system stops the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
                Log.d("ChatActivity", "已调用startForegroundService启动服务");
            } else {
                startService(intent);
                Log.d("ChatActivity", "已调用startService启动服务");
            }

            // 延迟检查服务是否启动成功
            new Handler().postDelayed(() -> {
                // isServiceRunningReliable also counts a bound binder as running, so the check
                // passes as soon as the delayed bind has connected.
                if (isServiceRunningReliable()) {
                    Log.d("ChatActivity", "✅ WebSocket服务启动成功");
                } else {
                    Log.w("ChatActivity", "⚠️ WebSocket服务可能启动失败，尝试重新启动");
                    startServiceSafely();
                }
            }, 1000);

        } catch (Exception e) {
            Log.e("ChatActivity", "启动服务异常", e);
        }
    }

    /**
     * 可靠地检查服务是否在运行
     */
    private boolean isServiceRunningReliable() {
        // 方法1：检查binder是否已连接
        if (binder != null) {
            // A connected binder is accepted first; otherwise the running-services list is
            // searched for this service class.
            Log.d("ChatActivity", "Binder已连接，服务正在运行");
            return true;
        }

        // 方法2：使用ActivityManager检查
        try {
            // Since Android 8.0, getRunningServices returns only the caller's own services, which
            // is enough here because the app looks for its own class.
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                String serviceName = SocketClientService.class.getName();
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceName.equals(service.service.getClassName())) {
                        Log.d("ChatActivity", "通过ActivityManager检测到服务正在运行");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ChatActivity", "通过ActivityManager检查服务异常", e);
        }

        Log.d("ChatActivity", "服务未运行");
        return false;
    }

    /**
     * 安全地绑定服务
     */
    private void bindServiceSafely() {
        // Binds with BIND_AUTO_CREATE, which creates the service if it is not running. It returns
        // early when a binder is already held, and when bindService reports false it tries once
        // more one second later.
        try {
            if (bindIntent == null) {
                bindIntent = new Intent(ChatActivity.this, SocketClientService.class);
            }

            // 如果 binder 已存在，可能不需要重新绑定
            if (binder != null) {
                Log.d("ChatActivity", "服务已绑定，跳过重复绑定");
                return;
            }

            // A true result means a bind is pending; the binder arrives later in
            // onServiceConnected.
            boolean bindResult = bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
            Log.d("ChatActivity", "bindService结果: " + bindResult);

            // The retry happens once; if it also fails, only the log records it.
            if (!bindResult) {
                Log.w("ChatActivity", "绑定服务失败，1秒后重试");
                new Handler().postDelayed(() -> {
                    if (!isFinishing()) {
                        boolean retryResult = bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
                        Log.d("ChatActivity", "重试绑定结果: " + retryResult);
                    }
                }, 1000);
            }
        } catch (Exception e) {
            Log.e("ChatActivity", "绑定服务异常", e);
        }
    }

    /**
     * Binds without the running check or the retry of bindServiceSafely, and replaces bindIntent
     * each time; reconnectWebSocket uses it when no service reference is held.
     */
    private void bindService() {
        Log.e("ChatActivity", "startSClientService: 绑定服务" );
        bindIntent = new Intent(ChatActivity.this, SocketClientService.class);
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Sends right away when the chat socket is connected. Otherwise it asks the service to connect
     * and checks once after 500 ms, then sends or shows a toast. Without a service, agent or user
     * ID it only shows a toast. The text is not kept for later.
     */
    private void sendMessage(String text) {
        // isUpdata is set even when the text turns out to be empty.
        isUpdata = 2;
        if (text.trim().isEmpty()) {
            Toast.makeText(this, "消息不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查服务状态
        if (sClientService != null && sClientService.isChatConnected()) {
            // sendMessageInternal runs on the main thread on this path.
            sendMessageInternal(text);
        } else {
            Log.w("ChatActivity", "Service 未连接，尝试主动连接聊天");
            // 尝试主动连接聊天
            if (sClientService != null && serviceId > 0 && userId > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                String imei = sharedPreferences.getString("deviceId","");

                // The user ID passed here is the "ID" field loaded in onResume, with the deviceId
                // read straight from preferences.
                sClientService.connectChat(userId, imei, serviceId);

                // 延迟发送，等待连接建立
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // A single 500 ms wait; a slower connection ends in the failure toast and the
                    // input box keeps the text.
                    if (sClientService != null && sClientService.isChatConnected()) {
                        sendMessageInternal(text);
                    } else {
                        Toast.makeText(this, "连接建立失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }, 500);
            } else {
                Toast.makeText(this, "正在建立连接，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a text message at once, then saves it and sends it through the service from a worker
     * thread, always in that order. When the service is missing, the message stays in the list and
     * the database with a toast instead.
     */
    private void sendMessageInternal(String text) {
        try {
            // 1. 生成本地时间
            getLocalTime();

            // 2. 【重复消息检查】生成消息唯一标识并检查
            String uniqueId = generateMessageUniqueId(userId, text, localTime);
            // The ID combines userId, the second-precision localTime and the content, so sending
            // the same text twice within one second is treated as a duplicate and the second send
            // is ignored.
            if (isMessageExistByUniqueId(uniqueId)) {
                Log.d("ChatActivity", "消息已存在，跳过: " + text);
                return;
            }

            // 3. 创建ChatMessage
            ChatMessage newMessage = new ChatMessage();
            // Source 0 marks the message as the user's own; the adapter and the database's
            // senderId rule both depend on it.
            newMessage.setType("text");
            newMessage.setSender(name); // 当前用户
            newMessage.setContent(text);
            newMessage.setTimestamp(localTime);
            newMessage.setSource(0);
            newMessage.setHeadImage(head);
            newMessage.setUniqueId(uniqueId); // 设置唯一标识

            // 4. 在UI线程中更新显示
            runOnUiThread(() -> {
                // Called on the main thread, so runOnUiThread runs this block at once. The list
                // insert is ordered by time rather than appended.
                insertMessageInCorrectPosition(newMessage);
                mAdapter.notifyDataSetChanged();
                mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                mEditMessage.setText(""); // 清空输入框
            });

            // 5. 保存到本地数据库
            new Thread(() -> {
                // The row is inserted before the send in the same thread, so a message reaches the
                // database even when sending fails.
                ChatMessageEntity entity = ChatMessageEntity.fromChatMessage(
                        newMessage,
                        serviceId,
                        userId
                );
                entity.setUniqueId(uniqueId); // 设置唯一标识
                chatMessageDao.insert(entity);
                Log.d("ChatActivity", "消息已保存到数据库");

                // 6. 通过 Service 发送消息
                if (sClientService != null) {
                    // The service is read again here because it may have disconnected since the
                    // check in sendMessage.
                    WebSocketSendAgainMessageBean messageBean =
                            getWebSocketSendMessageBean(userId, text, name);
                    sClientService.sendChatMessage(messageBean);
                    Log.d("ChatActivity", "消息已提交给 Service 发送");
                } else {
                    Log.e("ChatActivity", "sClientService 为空，无法发送消息");
                    runOnUiThread(() -> {
                        Toast.makeText(ChatActivity.this,
                                "连接已断开，消息已保存到本地", Toast.LENGTH_SHORT).show();
                    });
                }
            }).start();

        } catch (Exception e) {
            Log.e("ChatActivity", "发送消息异常: " + e.getMessage());
            runOnUiThread(() -> {
                Toast.makeText(ChatActivity.this,
                        "发送失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * 根据唯一标识检查消息是否已存在
     */
    private boolean isMessageExistByUniqueId(String uniqueId) {
        // Checks only the in-memory list, not the database; a null or empty ID never matches.
        if (uniqueId == null || uniqueId.isEmpty()) {
            return false;
        }

        for (ChatMessage message : mMessageList) {
            // 如果消息有唯一标识，直接比较
            if (message.getUniqueId() != null &&
                    message.getUniqueId().equals(uniqueId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 生成消息唯一标识
     */
    private String generateMessageUniqueId(int userId, String content, String timestamp) {
        // Builds "userId_timestampHash_absContentHash". Example: userId 42, text "hi" and a
        // localTime string give "42_" + localTime.hashCode() + "_" + abs("hi".hashCode()).
        // convertMessageSocketToChatMessage passes raw epoch seconds instead, so a live echo of a
        // sent message gets a different ID from the local copy.
        String contentHash = String.valueOf(Math.abs(content.hashCode()));
        return userId + "_" + timestamp.hashCode() + "_" + contentHash;
    }

    /**
     * 获取 WebSocket 发送消息实体类
     */
    private WebSocketSendAgainMessageBean getWebSocketSendMessageBean(int userId, String text, String name) {

        // Builds the socket payload for a text message: top-level source "android" and type
        // "userService"; inside the data, user and agent IDs, content, source 0, state 0 and type
        // 1. The data and nested user objects are taken from the bean and filled in place.
        PublicBean publicBean = new PublicBean(deviceId,userId);
        WebSocketSendAgainMessageBean messageBean = new WebSocketSendAgainMessageBean();
        messageBean.setSource("android");
        messageBean.setType("userService");
        WebSocketSendAgainMessageBean.Data data = messageBean.getData();
        data.setUser_id(userId);
        data.setContent(text);
        data.setSource(0);
        data.setService_id(serviceId);
        data.setState(0);
        // Type 1 marks text; getWebSocketSendImageBean uses 2 for images.
        data.setType(1);
        WebSocketSendAgainMessageBean.Data.User user = data.getUser();
        user.setUser_id(userId);
        user.setName(name);
        messageBean.setData(data);
        return messageBean;
    }

    /**
     * Only localTime is kept; the other formats are built for logging. localTime uses Locale.CHINA
     * with the Chinese-style pattern, for example "2024年05月01日 10:20:30", which every timestamp
     * helper here recognises by its 年 character.
     */
    private void getLocalTime(){
// 1. 格式化当前时间（默认格式）
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                .format(new Date());
        Log.d("Time", "格式化时间: " + currentTime);

// 2. 常用格式示例
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        SimpleDateFormat sdfFull = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
        // Second precision is what the message IDs inherit, which is why repeats within one second
        // collide.
        localTime = sdfFull.format(new Date());
        Log.d("Time", "日期: " + sdfDate.format(new Date()));
        Log.d("Time", "时间: " + sdfTime.format(new Date()));
        Log.d("Time", "中文格式: " + sdfFull.format(new Date()));
    }


    /**
     * Entry point of the image-button flow: shows the picture-source chooser when the camera
     * permission (and storage below Android 10) is already granted, and the explanation dialog
     * otherwise. Any exception falls back to requesting the permissions directly.
     */
    public void requestAllPower() {
        // 先检查权限状态
        Log.d("ChatActivity", "开始权限请求流程");
        try {
            boolean cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            boolean storageGranted = true;

            // 检查存储权限（根据Android版本不同）
            if (Build.VERSION.SDK_INT < 29) {
                // Below API 29 the storage permission is needed as well; from API 29 on it is
                // treated as granted.
                storageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }

            Log.d("ChatActivity", "权限状态 - 相机: " + cameraGranted + ", 存储: " + storageGranted );

            // 如果所有权限都已授予，直接显示选择对话框
            if (cameraGranted && storageGranted) {
                // Both permissions are present, so the chooser opens without asking again.
                Log.d("ChatActivity", "所有权限已授予，显示选择对话框");
                showChoosePicDialog();
            } else {showPermissionExplanationDialog();
            }
        } catch (Exception e) {
            Log.e("ChatActivity", "权限请求异常", e);
            // The fallback request uses request code 1, the same code as
            // requestPermissionsDirectly.
            requestBasicPermissionsFallback();
        }
    }
    /**
     * Shows a two-item chooser. Item 0 opens an image picker and item 1 the camera, using request
     * codes 0 and 1, which onActivityResult switches on. The dialog is widened to 90% of the
     * screen after it is shown.
     */
    protected void showChoosePicDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
        builder.setTitle("添加照片");
        String[] items = { "选择本地照片", "拍照" };
        builder.setNegativeButton("取消", null);
        builder.setItems(items, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int item)
            {

                switch (item)
                {
                    case 0:
                        Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
                        intentFromGallery.setType("image/*"); // 设置文件类型
                        startActivityForResult(intentFromGallery, 0);
                        break;
                    case 1:
                        // Without EXTRA_OUTPUT the camera returns only a small thumbnail Bitmap in
                        // the "data" extra, which is what case 1 of onActivityResult reads.
                        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intentFromCapture, 1);
                        break;
                }
            }
        });

        alertDialog=builder.create();
        alertDialog.show();

        // 调整对话框大小
        Window window = alertDialog.getWindow();
        if (window != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Example: a 1080 px wide screen gives a 972 px dialog; the height still wraps the
            // content.
            int width = (int) (dm.widthPixels * 0.9);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /*
    处理系统相册或相机返回的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Handles the picker and camera results. Anything other than RESULT_OK is dropped. A
        // picked image is decoded, saved as JPEG and uploaded, with the decode and save done on a
        // worker thread; a camera thumbnail is saved and uploaded on the main thread.
        super.onActivityResult(requestCode, resultCode, resultIntent);

        Log.e("ChatActivity", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // 检查操作是否成功
        if (resultCode != RESULT_OK) {
            // Cancelling is logged, and every other non-OK code returns without a message.
            if (resultCode == RESULT_CANCELED) {
                Log.d("ChatActivity", "用户取消了操作");
            }
            return;
        }

        // 使用switch处理不同的请求码
        switch (requestCode) {
            case 0: // 本地相册选择
                if (resultIntent == null || resultIntent.getData() == null) {
                    return;
                }

                Uri uri = resultIntent.getData();
                Uri finalUri = uri;

                // 异步处理图片
                new Thread(() -> {
                    // Decoding a full-size picked image can be slow, so the decode and the file
                    // write run off the main thread.
                    try {
                        Bitmap bitmap = null;
                        try {
                            // 方式1：使用ContentResolver（推荐）
                            ContentResolver resolver = getContentResolver();
                            // getBitmap throws IOException for streams it cannot open or decode,
                            // which leads to the second decode attempt below.
                            bitmap = MediaStore.Images.Media.getBitmap(resolver, finalUri);

                        } catch (IOException e) {
                            Log.e("ChatActivity", "获取图片失败: " + e.getMessage());

                            // 方式2：尝试使用输入流（更安全）
                            try (InputStream inputStream = getContentResolver().openInputStream(finalUri)) {
                                if (inputStream != null) {
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                }
                            } catch (Exception ex) {
                                Log.e("ChatActivity", "备用方式获取图片也失败: " + ex.getMessage());
                            }
                        }

                        // 处理Bitmap
                        if (bitmap != null) {
                            // The "gallery_" name is extended with a time and a random suffix by
                            // generateUniqueFileName, so repeated picks never overwrite each
                            // other.
                            File file = bitmapToExternalFile(this, bitmap,
                                    "gallery_" + System.currentTimeMillis() + ".jpg");
                            runOnUiThread(() -> {
                                if (file != null && file.exists()) {
                                    upLoadFile(file);
                                    Log.e("ChatActivity", "选择图片文件已保存: " + file.getAbsolutePath());
                                } else {
                                    Toast.makeText(this, "保存图片失败，请重试", Toast.LENGTH_SHORT).show();
                                }
                            });

                            // 释放Bitmap内存
                            if (!bitmap.isRecycled()) {
                                // Recycling is safe here because the JPEG is already on disk and
                                // the upload reads the file, not the Bitmap.
                                bitmap.recycle();
                            }
                        } else {
                            runOnUiThread(() -> {
                                Toast.makeText(this, "获取图片失败，请重试", Toast.LENGTH_SHORT).show();
                            });
                        }
                    } catch (Exception e) {
                        Log.e("ChatActivity", "处理图片失败: " + e.getMessage());
                        runOnUiThread(() -> {
                            Toast.makeText(this, "处理图片失败，请重试", Toast.LENGTH_SHORT).show();
                        });
                    }
                }).start();
                break;

            case 1: // 相机拍照
                // A null result intent or missing extras on a RESULT_OK camera result ends
                // silently, without a toast.
                Bundle extras = resultIntent != null ? resultIntent.getExtras() : null;
                if (extras != null) {
                    Bitmap bitmap = (Bitmap) extras.get("data");
                    if (bitmap != null) {

                        // This runs on the main thread; the thumbnail is small, so the JPEG write
                        // is short.
                        File file = bitmapToExternalFile(this, bitmap,
                                "feedback_" + System.currentTimeMillis() + ".jpg");

                        if (file != null && file.exists()) {
                            upLoadFile(file);
                            Log.e("ChatActivity", "拍照文件已保存: " + file.getAbsolutePath());
                        } else {
                            Log.e("ChatActivity", "保存拍照文件失败");
                            Toast.makeText(this, "保存图片失败，请重试", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
    /**
     * 显示权限使用说明对话框
     */
    private void showPermissionExplanationDialog() {
        // Explains why the permissions are needed. "Agree" checks the grants again and requests
        // only the missing ones, while "Cancel" shows a toast. Because it is not cancelable, the
        // user has to pick one of the two buttons.
        AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this)
                .setTitle("权限使用说明")
                .setMessage("为了提供头像修改功能，我们需要申请以下权限：\n\n" +
                        "• 相机权限 - 用于拍摄新的头像照片\n" +
                        "• 存储权限 - 用于选择相册中的照片作为头像\n\n" +
                        "我们承诺仅在此功能中使用这些权限，不会用于其他目的。")
                .setPositiveButton("同意并继续",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 立即请求权限
                                boolean cameraGranted = ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                                boolean storageGranted = true;

                                // 检查存储权限（根据Android版本不同）
                                if (Build.VERSION.SDK_INT >= 29) {
                                    // Android 10及以上版本，使用分区存储，不需要WRITE_EXTERNAL_STORAGE权限
                                    storageGranted = true;
                                } else {
                                    // Android 9及以下版本，需要存储权限
                                    storageGranted = ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                }
                                // The grants are read again at tap time because they may have
                                // changed while the dialog was open.
                                requestPermissionsDirectly(cameraGranted,storageGranted);
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(ChatActivity.this,
                                        "需要权限才能修改头像",
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                .setCancelable(false)
                .show();

        adjustDialogSize(dialog);
    }

    /**
     * 直接请求权限
     */
    private void requestPermissionsDirectly(boolean cameraGranted,boolean storageGranted) {
        // Requests only what is missing, with request code 1. When nothing is missing it opens the
        // chooser directly. Example: camera denied on API 30 requests CAMERA only.
        try {
            List<String> permissionsToRequest = new ArrayList<>();

            if (!cameraGranted) {
                permissionsToRequest.add(Manifest.permission.CAMERA);
                Log.d("ChatActivity", "需要请求相机权限");
            }

            // Storage is requested only below Android 10, matching the checks in requestAllPower.
            if (!storageGranted && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.d("ChatActivity", "需要请求存储权限");
            }

            // An empty list means both grants are present, so asking the system would be
            // pointless.
            if (permissionsToRequest.isEmpty()) {
                Log.d("ChatActivity", "无需请求权限，直接显示选择对话框");
                showChoosePicDialog();
            } else {
                Log.d("ChatActivity", "开始请求权限: " + permissionsToRequest);
                ActivityCompat.requestPermissions(ChatActivity.this,
                        permissionsToRequest.toArray(new String[0]), 1);
            }
        } catch (Exception e) {
            Log.e("ChatActivity", "权限请求异常", e);
            Toast.makeText(this, "权限请求失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 调整对话框大小
     */
    private void adjustDialogSize(AlertDialog dialog) {
        // Widens an already shown dialog to 90% of the screen width; it returns at once for a null
        // dialog or window.
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }

        try {
            Window window = dialog.getWindow();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = (int) (dm.widthPixels * 0.9);
            // setLayout takes effect here because the dialog's window already exists once show has
            // been called.
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            Log.w("ChatActivity", "调整对话框大小失败", e);
        }
    }

    /**
     * 权限请求降级方案
     */
    private void requestBasicPermissionsFallback() {
        // Used when the normal permission check throws. It asks for CAMERA, plus
        // WRITE_EXTERNAL_STORAGE below Android 10, with request code 1.
        Log.w("ChatActivity", "使用降级方案请求权限");
        try {
            String[] permissions;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10及以上，只申请相机权限
                permissions = new String[]{Manifest.permission.CAMERA};
            } else {
                // Android 9及以下，申请相机和存储权限
                permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }
            ActivityCompat.requestPermissions(ChatActivity.this, permissions, 1);
            Log.d("ChatActivity", "降级权限请求完成");
        } catch (Exception e) {
            Log.e("ChatActivity", "降级权限请求也失败", e);
            Toast.makeText(this, "权限功能暂时不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 将 Bitmap 保存到应用可正常读取的目录
     *
     * @param context  上下文
     * @param bitmap  要保存的 Bitmap 对象
     * @param fileName    文件名
     * @return 保存后的文件对象，保存失败返回 null
     */
    public File bitmapToExternalFile(Context context, Bitmap bitmap, String fileName) {
        // Writes the Bitmap as JPEG at quality 90 into the app's pictures directory, or into
        // internal storage when that is unavailable, under a unique name. It returns the file, or
        // null on any failure, and always closes the stream. The Bitmap itself is left as it is.
        if (bitmap == null) {
            Log.e("ChatActivity", "Bitmap为空，无法保存");
            return null;
        }

        FileOutputStream outputStream = null;
        File file = null;

        try {
            // 2. 使用应用专属目录（更安全，不需要额外权限）
            // 路径示例: /sdcard/Android/data/com.example.app/files/Pictures
            File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // getExternalFilesDir returns null when shared storage is unavailable, hence the
            // internal files directory as fallback.
            if (directory == null) {
                // 如果无法获取，使用内部存储
                directory = context.getFilesDir();
            }

            // 3. 确保目录存在
            if (!directory.exists()) {
                // mkdirs returns false when the directory could not be created, and the save then
                // gives up rather than writing into a missing folder.
                boolean created = directory.mkdirs();
                if (!created) {
                    Log.e("ChatActivity", "创建目录失败: " + directory.getAbsolutePath());
                    return null;
                }
            }

            // 4. 生成唯一文件名
            String uniqueFileName = generateUniqueFileName(fileName);
            file = new File(directory, uniqueFileName);

            // 5. 如果文件已存在，先删除
            if (file.exists()) {
                // A name clash is unlikely because of the time and random suffix; an old file with
                // the same name is replaced.
                boolean deleted = file.delete();
                Log.d("ChatActivity", "删除已存在的文件: " + deleted);
            }

            // 6. 创建文件输出流并写入数据
            outputStream = new FileOutputStream(file);

            // 固定使用 JPEG 压缩格式
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

            // 7. 压缩并写入文件
            bitmap.compress(format, 90, outputStream);
            // flush pushes buffered bytes before the length is logged; the stream is closed in
            // finally.
            outputStream.flush(); // 确保数据写入文件

            Log.d("ChatActivity", "✅ Bitmap 已保存到应用私有目录: " + file.getAbsolutePath());
            Log.d("ChatActivity", "文件大小: " + file.length() + " bytes");
            return file;

        } catch (Exception e) {
            Log.e("ChatActivity", "保存文件失败: " + e.getMessage(), e);
            Toast.makeText(context, "保存文件失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return null;
        } finally {
            // 8. 关闭资源
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e("ChatActivity", "关闭文件流失败", e);
                }
            }
        }
    }

    /**
     * 生成唯一的文件名
     */
    private String generateUniqueFileName(String baseName) {
        // Adds a time and a random suffix before the extension. Example:
        // "gallery_1714530000000.jpg" becomes "gallery_1714530000000_20240501_102030_417.jpg". Two
        // calls in the same second can still clash when the random number (0 to 999) repeats.
        if (baseName == null) {
            baseName = "image";
        }

        // 生成时间戳
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timeStamp = dateFormat.format(new Date());

        // 添加随机数防止文件名冲突
        Random random = new Random();
        String randomSuffix = String.valueOf(random.nextInt(1000));

        // 提取文件名和扩展名
        String name;
        String extension;
        int dotIndex = baseName.lastIndexOf('.');

        // A dot at index 0 does not count as an extension, so ".jpg" becomes
        // ".jpg_<time>_<n>.jpg".
        if (dotIndex > 0) {
            name = baseName.substring(0, dotIndex);
            extension = baseName.substring(dotIndex);
        } else {
            name = baseName;
            extension = ".jpg"; // 默认扩展名
        }

        return name + "_" + timeStamp + "_" + randomSuffix + extension;
    }

    /**
     * 替代方案：使用 MediaStore 保存到公共图片目录
     */
    private Uri saveToMediaStore(Context context, Bitmap bitmap, String displayName) {
        // Inserts a JPEG row into the shared image collection and writes the Bitmap through the
        // returned URI. If writing throws IOException the row is deleted, yet the method still
        // returns that URI. The RELATIVE_PATH column exists from Android 10 on.
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/qihuangxueshe");

        Uri uri = null;
        try {
            // insert returns null when the row cannot be created, and the method then returns null
            // without writing anything.
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri != null) {
                OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            // Deleting the half-written row keeps an empty entry out of the gallery.
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
            }
            Log.e("ChatActivity", "保存到MediaStore失败: " + e.getMessage());
        }
        return uri;
    }


    /**
     * 上传图片文件
     */
    private void upLoadFile(File file) {
        // Uploads the file as a multipart POST with a "file" part and an encrypted "data" part.
        // The response body is decrypted and parsed; a 200 code sends an image message with the
        // returned URL, any other code shows the server's message. A network failure is only
        // logged.
        OkHttpClient client = new OkHttpClient();
        // 根据实际文件类型设置 MIME（此处为图片 JPEG）
        RequestBody fileRequestBody =
                RequestBody.create(MediaType.parse("image/jpeg"), file);
        Gson gson = new Gson();
        PublicBean publicBean=new PublicBean(deviceId,userId);
        UpLoadFileBean upLoadFileBean=new UpLoadFileBean();
        upLoadFileBean.setFile(file);
        upLoadFileBean.setData(new UpLoadFileBean.Data("image",publicBean));
        // Only the Data part (type "image" plus the public parameters) is serialised and
        // encrypted; the file travels unencrypted in its own part.
        String json=gson.toJson(upLoadFileBean.getData());
        Log.e("ChatActivity", "上传文件加密json: "+ json);
        String data= AES128ECB.encrypt(json);
        Log.e("ChatActivity", "上传文件加密: "+ data);
        // The "file" and "data" part names and the file name are what the upload request carries;
        // changing them changes what the server receives.
        RequestBody body=new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileRequestBody)
                .addFormDataPart("data", data)
                .build();
        Request request=new Request.Builder()
                .url(Apitool.getUploadUrl())
                .post(body)
                .build();
        // enqueue runs the callbacks on an OkHttp background thread, so anything touching views
        // must be posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChatActivity", "onFailure上传文件: "+e );
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, so the body can only be read once.
                String responseData = response.body().string();
                Log.d("ChatActivity", "onResponse上传文件: "+ responseData );
                String dataR=AES128ECB.decrypt(responseData);
                Log.d("ChatActivity", "onResponse上传文件解密: "+ dataR );
                Gson gson1 = new Gson();
                upLoadFileResultBean =gson1.fromJson(dataR, UpLoadFileResultBean.class);
                if (upLoadFileResultBean!=null){
                    // sendImageMessage therefore starts on this background thread, not on the main
                    // thread.
                    if (upLoadFileResultBean.getCode()==200){
                        String headimg=upLoadFileResultBean.getData().getUrl();
                        sendImageMessage(headimg);
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChatActivity.this, upLoadFileResultBean.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
    }
    /**
     * 发送图片消息
     */
    private void sendImageMessage(String imageUrl) {
        // Reads the user's ID and name from preferences rather than the fields, then sends the
        // uploaded image URL as a chat message.
        isUpdata = 2; // 设置标记为图片消息
        SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
        // The local userId and name shadow the fields of the same name; the "ID" key is the same
        // one onResume loads into the field.
        int userId = userInfo.getInt("ID", 0);
        String name = userInfo.getString("name", "");
        sendImageMessageInternal(userId, name, imageUrl);
    }

    private void sendImageMessageInternal(int userId, String name, String imgUrl) {
        try {
            // Same flow as text messages: build, show, save, send, with type "image" and the image
            // URL as content. The ID is based on the cleaned URL and the second-precision
            // localTime, and the send retries until the socket connects.
            getLocalTime();
            
            // 生成确定性消息ID
            String messageId = generateImageMessageUniqueId(userId, imgUrl, localTime);
            
            // 检查消息是否已存在
            if (isMessageExistByUniqueId(messageId)) {
                android.util.Log.d("ChatActivity", "图片消息已存在，跳过");
                return;
            }
            
            // 创建新消息
            ChatMessage newMessage = new ChatMessage();
            // The list and the database store "image" as the type, while the socket payload uses
            // the number 2.
            newMessage.setType("image");
            newMessage.setSender(name);
            newMessage.setContent(imgUrl);
            newMessage.setTimestamp(localTime);
            newMessage.setSource(0);
            newMessage.setHeadImage(head);
            newMessage.setUniqueId(messageId);
            
            // 添加到列表（确保不重复）
            runOnUiThread(() -> {
                // The ID is checked a second time on the UI thread because this method usually
                // runs on the upload callback thread, where the first check was not synchronised
                // with the list.
                if (!isMessageExistByUniqueId(messageId)) {
                    insertMessageInCorrectPosition(newMessage);
                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                }
            });
            
            // 保存到数据库
            new Thread(() -> {
                // Saved on its own thread, separately from the send, so the row is stored even
                // when all send attempts fail.
                ChatMessageEntity entity = ChatMessageEntity.fromChatMessage(newMessage, serviceId, userId);
                entity.setUniqueId(messageId);
                chatMessageDao.insert(entity);
            }).start();
            
            // 发送消息
            WebSocketSendAgainMessageBean webSocketSendAgainMessageBean = getWebSocketSendImageBean(userId, imgUrl, name);
            // The first attempt runs on the current thread; later ones run on the main thread
            // through the Handler.
            sendMessageWithRetry(webSocketSendAgainMessageBean, 0);
            
        } catch (Exception e) {
            android.util.Log.e("ChatActivity", "发送图片消息异常", e);
            runOnUiThread(() -> Toast.makeText(ChatActivity.this, "图片发送失败", Toast.LENGTH_SHORT).show());
        }
    }
    
    /**
     * 带重试的消息发送
     */
    private void sendMessageWithRetry(WebSocketSendAgainMessageBean messageBean, int retryCount) {
        // Gives up after five attempts, counted from 0. The waits between attempts grow by 300 ms
        // each time: 500, 800, 1100, 1400 and 1700 ms, so about 5.5 s in total before the failure
        // toast. The message stays in the list and the database either way.
        if (retryCount >= 5) {
            runOnUiThread(() -> Toast.makeText(ChatActivity.this, "图片发送失败，请检查网络后重试", Toast.LENGTH_SHORT).show());
            return;
        }
        
        if (sClientService != null && sClientService.isChatConnected()) {
            sClientService.sendChatMessage(messageBean);
            android.util.Log.d("ChatActivity", "图片消息已通过 WebSocket 发送");
        } else {
            android.util.Log.w("ChatActivity", "服务未连接，重试 " + (retryCount + 1));
            // Each failed attempt also asks ensureWebSocketServiceConnected to bind or start the
            // service, on the main thread, because it posts Handlers.
            runOnUiThread(this::ensureWebSocketServiceConnected);
            
            // Posting to the main looper means the retries no longer depend on the thread that
            // made the first attempt.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                sendMessageWithRetry(messageBean, retryCount + 1);
            }, 500 + (retryCount * 300));
        }
    }
    
    /**
     * 尝试重新连接WebSocket
     */
    private void reconnectWebSocket() {
        // Asks a bound service to reconnect its socket; without a service it binds again through
        // bindService().
        try {
            android.util.Log.d("ChatActivity", "尝试重新连接WebSocket...");
            if (sClientService != null) {
                sClientService.reconnectWs();
            } else {
                bindService();
            }
        } catch (Exception e) {
            android.util.Log.e("ChatActivity", "重连WebSocket失败: " + e.getMessage());
        }
    }
    
    /**
     * 生成图片消息ID
     */
    private String generateImageMessageUniqueId(int userId, String imageUrl, String timestamp) {
        // Builds "img_userId_urlHash_timeHash" from absolute hash values. The URL is reduced to
        // its path first, so the same image under another scheme, host or query string gets the
        // same ID. A null URL leaves the URL part empty.
        String urlHash = imageUrl != null ? String.valueOf(Math.abs(cleanImageUrlForHash(imageUrl).hashCode())) : "";
        String timeHash = String.valueOf(Math.abs(timestamp.hashCode()));
        return "img_" + userId + "_" + urlHash + "_" + timeHash;
    }
    
    /**
     * 清理图片URL用于哈希计算
     */
    private String cleanImageUrlForHash(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return "";
        }
        
        String cleaned = imageUrl.replace("https://", "")
                .replace("http://", "");
        
        // Only an index above 0 counts: a string that already starts with "/" keeps its first
        // segment, and the leading slash is removed at the end.
        int pathIndex = cleaned.indexOf("/");
        if (pathIndex > 0) {
            cleaned = cleaned.substring(pathIndex);
        }
        
        int paramIndex = cleaned.indexOf("?");
        if (paramIndex > 0) {
            cleaned = cleaned.substring(0, paramIndex);
        }
        
        cleaned = cleaned.replace("\\/", "/")
                .replace("\\\\", "\\")
                .trim();
        
        while (cleaned.startsWith("/")) {
            cleaned = cleaned.substring(1);
        }
        
        android.util.Log.d("ChatActivity", "图片URL哈希清理: " + imageUrl + " -> " + cleaned);
        return cleaned;
    }
    
    /**
     * Same payload shape as getWebSocketSendMessageBean but with type 2 for images and a deviceId
     * read from preferences.
     */
    private WebSocketSendAgainMessageBean getWebSocketSendImageBean(int userId, String content, String name) {
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        String deviceID = sharedPreferences.getString("deviceId", "");
        PublicBean publicBean = new PublicBean(deviceID, userId);
        
        WebSocketSendAgainMessageBean sendBean = new WebSocketSendAgainMessageBean();
        sendBean.setSource("android");
        sendBean.setType("userService");
        
        WebSocketSendAgainMessageBean.Data data = sendBean.getData();
        data.setUser_id(userId);
        data.setContent(content);
        data.setSource(0);
        data.setService_id(serviceId);
        data.setState(0);
        data.setType(2); // 2表示图片类型
        
        WebSocketSendAgainMessageBean.Data.User user = data.getUser();
        user.setUser_id(userId);
        user.setName(name);
        
        sendBean.setData(data);
        return sendBean;
    }

    /**
     * Turns the server history list into ChatMessages: maps the type, cleans the content, builds
     * course-card JSON, maps the source to a sender, normalises created_at, and finally builds the
     * unique ID. The ID is generated last on purpose, because it covers the source, sender,
     * content and timestamp set before it. Null entries are skipped, and a missing list gives an
     * empty result.
     */
    private List<ChatMessage> convertToChatMessageList(ServiceMessageBean serviceMessageBean) {
        List<ChatMessage> result = new ArrayList<>();
        if (serviceMessageBean == null || serviceMessageBean.getData() == null ||
                serviceMessageBean.getData().getList() == null) {
            Log.d("ChatActivity", "转换完成，有效消息数量: " + result.size());
            return result;
        }

        List<ServiceMessageBean.Data.List> messageList = serviceMessageBean.getData().getList();
        Log.d("ChatActivity", "开始转换服务器消息，数量: " + messageList.size());

        for (ServiceMessageBean.Data.List msg : messageList) {
            if (msg == null) continue;

            ChatMessage chatMessage = new ChatMessage();

            // 1、类型映射
            Integer msgType = msg.getType();
            // Type 2 becomes "image", types 5 and 7 keep their numbers as strings, and every other
            // value, or null, becomes "text".
            if (msgType != null) {
                if (msgType == 2) {
                    chatMessage.setType("image");
                } else if (msgType == 5) {
                    chatMessage.setType("5");
                } else if (msgType == 7) {
                    chatMessage.setType("7");
                } else {
                    chatMessage.setType("text");
                }
            } else {
                chatMessage.setType("text");
            }

            // 2、内容处理
            String content = msg.getContent();
            // The cleaning order here differs from onForwardMessageEvent: slashes and backslashes
            // are unescaped before the outer quotes are removed, and escaped quotes come last.
            if (content != null) {
                content = content.trim();
                // 处理Unicode转义
                content = unescapeUnicode(content);

                // 基础清理
                content = content.replace("\\/", "/").replace("\\\\", "\\");

                // 去除首尾多余引号
                if (content.startsWith("\"") && content.endsWith("\"")) {
                    content = content.substring(1, content.length() - 1);
                }
                content = content.replace("\\\"", "\"");

                // 图片链接修复
                if ("image".equals(chatMessage.getType())) {
                    // Only "image" messages get their URL rebuilt to an absolute address.
                    content = fixImageUrl(content);
                }

                // 🔥 专门为 type=7 课程卡片做：优先直接用 content，没有才从平铺字段组装
                if ("7".equals(chatMessage.getType())) {
                    // The content is JSON when it arrives that way, and is otherwise assembled
                    // from the flat fields. The flat fields are copied onto the message too, so
                    // the card can show them even when the JSON is later unreadable.
                    content = buildCourseCardContent(msg, content);

                    // 同时把平铺字段全部存入本地
                    chatMessage.setContent(content);
                    chatMessage.setTitle(msg.getTitle());
                    chatMessage.setLecturerName(msg.getLecturer_name());
                    chatMessage.setThumbnail(msg.getThumbnail());
                    chatMessage.setStartDatetime(msg.getStart_datetime());
                    chatMessage.setCourseEndTime(msg.getCourse_end_time());
                    chatMessage.setAccess_end_time(msg.getAccess_end_time());
                    if (msg.getColumn_course_plan_id() != null) {
                        chatMessage.setColumnCoursePlanId(msg.getColumn_course_plan_id());
                    }
                    if (msg.getCourse_id() != null) {
                        chatMessage.setCourseId(msg.getCourse_id());
                    }

// type=7 课程卡片专用字段（columnId、columnPlanId）
                    if (msg.getColumn_id() != null) {
                        chatMessage.setColumnId(msg.getColumn_id());
                    }
                    if (msg.getColumn_plan_id() != null) {
                        chatMessage.setColumnPlanId(msg.getColumn_plan_id());
                    }
                }

                chatMessage.setContent(content);
            }

            // 3、发送者/来源 映射
            Integer source = msg.getSource();
            // Source 1 is the agent; any other value is the user; a missing source counts as the
            // agent. The sender label becomes part of the generated ID.
            if (source != null) {
                if (source == 1) {
                    // 服务端消息
                    chatMessage.setSource(1);
                    chatMessage.setSender(serviceName != null ? serviceName : "客服");
                } else {
                    // 用户消息
                    chatMessage.setSource(0);
                    chatMessage.setSender(name != null ? name : "用户");
                }
            } else {
                // 默认服务端
                chatMessage.setSource(1);
                chatMessage.setSender(serviceName != null ? serviceName : "客服");
            }

            // 4、时间处理
            String created = msg.getCreated_at() + "";
            // Concatenating a null created_at gives the text "null", so that text is what marks a
            // missing time; it falls back to the current time in the Chinese-style format.
            if (created != null && !created.equals("null")) {
                String normalized = normalizeTimestamp(created);
                chatMessage.setTimestamp(normalized);
            } else {
                chatMessage.setTimestamp(getCurrentTime());
            }

            // 5、生成ID
            String msgId = generateStableMessageId(chatMessage);
            // History entries and live socket messages both use generateStableMessageId, so a
            // message that arrives both ways gets the same ID.
            chatMessage.setUniqueId(msgId);

            Log.d("ChatActivity", "转换服务器消息 -> ID: " + msgId +
                    ", 类型: " + chatMessage.getType() +
                    ", 来源: " + chatMessage.getSource() +
                    ", 发送者: " + chatMessage.getSender() +
                    ", 原始内容: " + msg.getContent() +
                    ", 处理后内容: " + chatMessage.getContent());
            result.add(chatMessage);
        }

        Log.d("ChatActivity", "转换完成，有效消息数量: " + result.size());
        return result;
    }

    /**
     * 智能构建 type=7 的 JSON：
     * 1. content 已经是 JSON → 直接返回
     * 2. content 不是 JSON → 从平铺字段组装
     */
    private String buildCourseCardContent(ServiceMessageBean.Data.List msg, String originContent) {
        // 情况1：content 是 JSON → 直接返回
        if (originContent != null && originContent.trim().startsWith("{")) {
            // Anything whose trimmed text starts with "{" is treated as JSON and returned
            // unchanged, without checking it.
            return originContent;
        }

        // 情况2：content 是纯文本 → 从平铺字段组装完整 JSON
        JsonObject json = new JsonObject();
        // JsonObject keeps insertion order, and only non-null or non-empty values are added.
        // Example: content "Live class" with no title and course_id 9 gives {"title":"Live
        // class","course_id":9}.
        addInt(json, "column_id", msg.getColumn_id());
        addInt(json, "column_plan_id", msg.getColumn_plan_id());
        addInt(json, "column_course_plan_id", msg.getColumn_course_plan_id());

        // 标题兜底：优先 title，没有就用 content 文本
        String title = firstNonEmpty(msg.getTitle(), originContent);
        // A non-empty title wins; otherwise the plain content text becomes the title, so a card
        // always shows something when it has text.
        addStr(json, "title", title);

        addInt(json, "course_id", msg.getCourse_id());
        addStr(json, "lecturer_name", msg.getLecturer_name());
        addStr(json, "thumbnail", msg.getThumbnail());
        addStr(json, "start_datetime", msg.getStart_datetime());
        addStr(json, "course_end_time", msg.getCourse_end_time());
        addStr(json, "access_end_time", msg.getAccess_end_time());

        // An object with no fields would be "{}", so the original content is kept instead.
        if (json.size() == 0) return originContent; // 防止空 JSON
        Log.d("ChatActivity", "type=7 课程卡片已从平铺字段还原: " + json);
        return json.toString();
    }
    /**
     * addStr skips null and empty strings and addInt skips null, so absent fields stay out of the
     * JSON instead of being stored as empty or null values.
     */
    private void addStr(JsonObject j, String k, String v) {
        if (v != null && !v.isEmpty()) j.addProperty(k, v);
    }

    private void addInt(JsonObject j, String k, Integer v) {
        if (v != null) j.addProperty(k, v);
    }

    /**
     * Only the first argument is checked; an empty second argument is returned as it is.
     */
    private String firstNonEmpty(String a, String b) {
        return (a == null || a.isEmpty()) ? b : a;
    }

    private String unescapeUnicode(String input) {
        if (input == null || !input.contains("\\u")) {
            return input;
        }

        StringBuilder builder = new StringBuilder();
        int i = 0;
        int length = input.length();

        while (i < length) {
            // i + 5 < length ensures all six characters of an escape exist, so an escape cut off
            // at the end of the text is copied literally.
            if (i + 5 < length && input.charAt(i) == '\\' && input.charAt(i + 1) == 'u') {
                try {
                    String hex = input.substring(i + 2, i + 6);
                    int codePoint = Integer.parseInt(hex, 16);
                    builder.append((char) codePoint);
                    i += 6;
                } catch (Exception e) {
                    builder.append("\\u");
                    i += 2;
                }
            } else {
                builder.append(input.charAt(i));
                i++;
            }
        }

        String result = builder.toString();
        if (!result.equals(input)) {
            Log.d("ChatActivity", "Unicode转义处理: " + input + " -> " + result);
        }
        return result;
    }
        /**
         * 修复图片URL
         */
        private String fixImageUrl(String url) {
        // Rebuilds an image URL onto the fixed image host. It unescapes slashes, strips
        // surrounding quotes and leading slashes, then adds the host. Example:
        // "\"\\/img\\/a.jpg\"" becomes "img/a.jpg" with the host prefix. A full URL on another
        // host gets the fixed host inserted in front of its own host.
        if (url == null || url.isEmpty()) return url;

        Log.d("ChatActivity", "修复图片URL，原始: " + url);

        url = url.replace("\\/", "/");
        url = url.replace("\\\\", "\\");
        // The regex strips any run of single or double quotes at either end.
        url = url.replaceAll("^[\"']+|[\"']+$", "");

        while (url.startsWith("/")) {
            url = url.substring(1);
        }

        // A triple-slash URL has an empty host, so the fixed host simply fills that gap.
        if (url.startsWith("https:///") || url.startsWith("http:///")) {
            url = url.replaceFirst("https:///", "https://cdn.imagestore.example/")
                    .replaceFirst("http:///", "https://cdn.imagestore.example/");
        } else if (url.startsWith("https://") || url.startsWith("http://")) {
            // A URL that already contains the fixed host anywhere is left unchanged.
            if (!url.contains("cdn.imagestore.example")) {
                if (url.startsWith("https://")) {
                    url = url.replaceFirst("https://", "https://cdn.imagestore.example/");
                } else if (url.startsWith("http://")) {
                    url = url.replaceFirst("http://", "https://cdn.imagestore.example/");
                }
            }
        } else {
            if (url.startsWith("/")) {
                url = "https://cdn.imagestore.example" + url;
            } else {
                url = "https://cdn.imagestore.example/" + url;
            }
        }

        url = url.trim();
        Log.d("ChatActivity", "修复后图片URL: " + url);
        return url;
    }


    /**
     * Sends the read receipt for serviceId with the messageId extra. On success it clears the
     * service's unread count and marks every local row for this agent as read, on a worker thread.
     * Failures are only logged.
     */
    private void getReadMessage() {
        PublicBean publicBean = new PublicBean(deviceId, userId);
        ReadMessageBean readMessageBean = new ReadMessageBean();
        ReadMessageBean.Data data = new ReadMessageBean.Data(messageId, userId, serviceId, publicBean);
        readMessageBean.setData(data);


        // The callback's response type is CommentSuccessBean, but its content is not checked;
        // reaching onSuccess is enough to mark the messages read.
        sendEncryptedPostRequest(Apitool.getReadMessageUrl(), readMessageBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                // ✅ 调用后端成功，标记已读
                if (sClientService != null) {
                    sClientService.clearUnreadForService(serviceId);
                }


                Log.d("ChatActivity", "onResponse特定客服的消息已读: " + response);


                // ✅ 标记本地消息全部已读
                new Thread(() -> {
                    // The DAO call runs on its own thread so the success callback returns at once.
                    chatMessageDao.markAllAsReadByServiceId(serviceId);
                    Log.d("ChatActivity", "已更新本地数据库消息状态为已读");
                }).start();

                if (response instanceof CommentSuccessBean) {
                    CommentSuccessBean commentSuccessBean = (CommentSuccessBean) response;


                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("ChatActivity", "onFailure特定客服的消息已读: " + e.getMessage());

            }

            @Override
            public void onError(String errorMessage) {
                Log.d("ChatActivity", "onError特定客服的消息已读: " + errorMessage);

            }
        });

    }

    /**
     * Builds a ChatMessage from a socket bean. The type mapping is the same as for history; the
     * content only gets slashes and backslashes unescaped; the source sets the sender and avatar;
     * created_at (epoch seconds) becomes a standard timestamp. onForwardMessageEvent later
     * replaces the type and the ID this sets. It returns null for a null bean or data.
     */
    private ChatMessage convertMessageSocketToChatMessage(MessageSocketBean messageBean) {
        Log.d("ChatActivity", "convertMessageSocketToChatMessage 被调用！");
        if (messageBean == null || messageBean.getData() == null) {
            Log.e("ChatActivity", "消息或消息数据为空");
            return null;
        }

        MessageSocketBean.Data messageData = messageBean.getData();

        // 创建ChatMessage
        ChatMessage chatMessage = new ChatMessage();

        // 设置消息类型
        Integer messageType = messageData.getType();
        // Type 2 becomes "image", types 5 and 7 keep their numbers as strings, and everything else
        // becomes "text".
        if (messageType != null) {
            if (messageType == 2) {
                chatMessage.setType("image");
            } else if (messageType == 5) {
                chatMessage.setType("5");
            } else if (messageType == 7) {
                chatMessage.setType("7");
            } else {
                chatMessage.setType("text");
            }
        } else {
            chatMessage.setType("text");
        }

        // 处理消息内容
        String content = messageData.getContent();
        if (content != null) {
            // 处理转义字符
            content = content.replace("\\/", "/").replace("\\\\", "\\");
            chatMessage.setContent(content);
        }

// 设置发送者和来源
        Integer sourceType = messageData.getSource();
        // Besides the sender label, the avatar comes from the head values: serviceHead for the
        // agent and head for the user, with "" as fallback.
        if (sourceType != null) {
            if (sourceType == 1) {
                // 服务器发来的消息
                chatMessage.setSource(1);
                chatMessage.setSender(serviceName != null ? serviceName : "客服");
                chatMessage.setHeadImage(serviceHead != null ? serviceHead : "");
            } else {
                // 用户自己发送的消息
                chatMessage.setSource(0);
                chatMessage.setSender(name != null ? name : "用户");
                chatMessage.setHeadImage(head != null ? head : "");
            }
        } else {
            // 默认为服务器消息
            chatMessage.setSource(1);
            chatMessage.setSender(serviceName != null ? serviceName : "客服");
            chatMessage.setHeadImage(serviceHead != null ? serviceHead : "");
        }

        // 设置时间戳
        Integer createdAt = messageData.getCreated_at();
        // Multiplying by 1000L makes the product a long, so large second values do not overflow
        // int. A missing or 0 created_at uses the current time in the Chinese-style format
        // instead.
        if (createdAt != null && createdAt != 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String timestamp = sdf.format(new Date(createdAt * 1000L));
            chatMessage.setTimestamp(timestamp);
        } else {
            chatMessage.setTimestamp(getCurrentTime());
        }

        // 生成确定性消息ID
        String messageId = generateMessageUniqueId(
                messageData.getUser_id() != null ? messageData.getUser_id() : 0,
                messageData.getContent() != null ? messageData.getContent() : "",
                messageData.getCreated_at() != null ? String.valueOf(messageData.getCreated_at()) : String.valueOf(System.currentTimeMillis())
        );
        // The ID uses the raw content and created_at, so it differs from the stable ID built in
        // onForwardMessageEvent, which replaces it.
        chatMessage.setUniqueId(messageId);

        // type=7 课程卡片：读取平铺字段
        if (messageType != null && messageType == 7) {
            chatMessage.setTitle(messageData.getTitle());
            chatMessage.setLecturerName(messageData.getLecturer_name());
            chatMessage.setThumbnail(messageData.getThumbnail());
            chatMessage.setStartDatetime(messageData.getStart_datetime());

            // 平铺字段没有标题时，从 content JSON 里解析
            if (TextUtils.isEmpty(chatMessage.getTitle()) && !TextUtils.isEmpty(messageData.getContent())) {
                try {
                    Gson gson = new Gson();
                    // The content must be a plain JSON object by now; a missing title,
                    // lecturer_name, thumbnail or start_datetime key throws NullPointerException,
                    // which is caught and leaves the flat values in place.
                    JsonObject json = gson.fromJson(messageData.getContent(), JsonObject.class);
                    chatMessage.setTitle(json.get("title").getAsString());
                    chatMessage.setLecturerName(json.get("lecturer_name").getAsString());
                    chatMessage.setThumbnail(json.get("thumbnail").getAsString());
                    chatMessage.setStartDatetime(json.get("start_datetime").getAsString());
                } catch (Exception e) {
                    Log.e("ChatActivity", "解析 type=7 的 content JSON 失败: " + e.getMessage());
                }
            }
        }


        // 添加日志（调试用）
        Log.d("ChatActivity", "转换WebSocket消息详情 -> 来源: " + chatMessage.getSource() +
                ", 发送者: " + chatMessage.getSender() +
                ", 内容: " + (content != null && content.length() > 20 ? content.substring(0, 20) + "..." : content));
        return chatMessage;
    }

    /**
     * Returns the current device time in the Chinese-style format, the fallback timestamp for
     * messages that arrive without one.
     */
    private String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
        return sdf.format(new Date());
    }


    // 数据库查重结果回调
    interface DatabaseCheckCallback {
        /**
         * Called once per check. It normally runs on the worker thread started by
         * isMessageInDatabase, so implementations must post UI work; for a null message it runs at
         * once on the caller's thread.
         */
        void onResult(boolean exists);
    }

    /**
     * Fills the emoji grid from initEmojiList and stores that list in emojiList, which the item
     * click handler indexes by position. The panel starts hidden, matching
     * isEmojiPanelVisible=false.
     */
    private void initEmojiPanel() {
        // 初始化表情列表
        emojiList = initEmojiList();

        // 创建适配器
        EmojiAdapter emojiAdapter = new EmojiAdapter(this, emojiList);
        emojiGridView.setAdapter(emojiAdapter);

        // 设置表情点击事件
        emojiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter was given, so both must come from
                // this one assignment.
                String emoji = emojiList.get(position);
                insertEmojiToEditText(emoji);
            }
        });

        // 设置表情按钮点击事件
        mBtnEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEmojiPanel();
            }
        });

        // 初始隐藏表情面板
        emojiPanel.setVisibility(View.GONE);
    }

    /**
     * Puts the emoji in place of the current selection, or at the cursor, and moves the cursor
     * past it. Example: with the cursor after "ab" in "abcd" a two-char emoji is inserted at 2 and
     * the cursor moves to 4. Emoji lengths are UTF-16 counts, usually 2.
     */
    private void insertEmojiToEditText(String emoji) {
        int start = mEditMessage.getSelectionStart();
        int end = mEditMessage.getSelectionEnd();

        // 如果光标位置无效，将表情添加到末尾
        if (start < 0) {
            mEditMessage.append(emoji);
        } else {
            // 在光标位置插入表情
            Editable editable = mEditMessage.getText();
            // Using min and max handles a selection made backwards, where start is after end.
            editable.replace(Math.min(start, end), Math.max(start, end), emoji, 0, emoji.length());
        }

        // 将光标移动到表情之后
        mEditMessage.setSelection(Math.min(start, end) + emoji.length());
    }

    /**
     * Showing the panel also hides the keyboard, so the two never cover the screen at the same
     * time; hiding the panel does not bring the keyboard back.
     */
    private void toggleEmojiPanel() {
        if (isEmojiPanelVisible) {
            // 隐藏表情面板
            emojiPanel.setVisibility(View.GONE);
            isEmojiPanelVisible = false;
        } else {
            // 显示表情面板
            emojiPanel.setVisibility(View.VISIBLE);
            isEmojiPanelVisible = true;

            // 隐藏键盘
            hideKeyboard();
        }
    }

    /**
     * hideSoftInputFromWindow needs the window token of the view that owns the input, here the
     * message box.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && mEditMessage != null) {
            imm.hideSoftInputFromWindow(mEditMessage.getWindowToken(), 0);
        }
    }
    /**
     * Builds the key isMessageExist compares: "type|content|source|minute". Example: type "text",
     * content " hi ", source 1 and "2024年05月01日 10:20:30" give "text|hi|1|2024-05-01 10:20". A
     * timestamp in an unrecognised format, such as "2024-05-01 10:20", leaves the time part empty;
     * a null one gives "no_time".
     */
    private String generateMessageHash(ChatMessage message) {
        if (message == null) return "";

        StringBuilder sb = new StringBuilder();

        // 1. type
        String type = message.getType();
        if (type != null) {
            sb.append(type).append("|");
        } else {
            sb.append("unknown|");
        }

        // 2. content（关键：统一处理）
        String content = message.getContent();
        if (content != null) {
            // Image content is reduced by cleanUrlForHash, so the same image under a different
            // scheme or query string hashes alike.
            if (isImageMessage(message)) {
                // 图片：清理URL（与存储格式一致）
                content = cleanUrlForHash(content);
                sb.append(content);
            } else {
                // 文本：清理JSON字符串和URL转义
                if ("5".equals(type)) {
                    // 清理JSON字符串中的URL转义
                    content = content
                            .replace("\\/", "/")
                            .replace("\\\\", "\\")
                            .replaceAll("^[\"']+|[\"']+$", "")
                            .trim();
                }
                sb.append(content.trim());
            }
        }
        sb.append("|");

        // 3. source
        Integer source = message.getSource();
        // The source is boxed here, so a null becomes 0, the same as a user message.
        sb.append(source != null ? source : 0).append("|");

        // 4. timestamp
        String timestamp = message.getTimestamp();
        if (timestamp != null && !timestamp.isEmpty()) {
            try {
                // 先校验能否转换为Unix时间戳
                convertToUnixTimestamp(timestamp);
                // 格式化到分钟（yyyy-MM-dd HH:mm）
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

                String formattedTime = "";
                // The three branches match the formats normalizeTimestampForSort recognises, each
                // cut to minute precision.
                if (timestamp.contains("年")) {
                    SimpleDateFormat chineseSdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
                    java.util.Date date = chineseSdf.parse(timestamp);
                    if (date != null) formattedTime = sdf.format(date);
                } else if (timestamp.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                    SimpleDateFormat standardSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    java.util.Date date = standardSdf.parse(timestamp);
                    if (date != null) formattedTime = sdf.format(date);
                } else if (timestamp.matches("\\d+")) {
                    long ts = Long.parseLong(timestamp);
                    if (timestamp.length() == 13) ts = ts / 1000;
                    formattedTime = sdf.format(new java.util.Date(ts * 1000));
                }

                // An exception while parsing puts the raw timestamp into the key instead of a
                // formatted minute.
                sb.append(formattedTime);
            } catch (Exception e) {
                Log.e(TAG, "处理时间戳失败: " + timestamp, e);
                sb.append(timestamp);
            }
        } else {
            sb.append("no_time");
        }

        String result = sb.toString();
        Log.d(TAG, "生成消息哈希: " + result);
        return result;
    }
    private String cleanUrlForHash(String url) {
        if (url == null || url.isEmpty()) return "";

        // 去掉协议前缀
        String clean = url;
        clean = clean.replace("https://", "").replace("http://", "");

        // 提取OSS路径部分
        int ossIndex = clean.indexOf("oss.media.example/");
        // Without the marker the host stays in the key, so the same file served from two different
        // hosts hashes differently.
        if (ossIndex >= 0) {
            clean = clean.substring(ossIndex + "oss.media.example/".length());
        }

        // 移除查询参数
        int queryIndex = clean.indexOf("?");
        if (queryIndex > 0) {
            clean = clean.substring(0, queryIndex);
        }

        // 清理转义
        clean = clean.replace("\\/", "/")
                .replace("\\\\", "\\")
                .trim();

        // 移除开头的"/"
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }

        Log.d(TAG, "URL哈希清理: " + url + " -> " + clean);
        return clean;
    }

    /**
     * Counts "image" and the numeric type "2" as images, so live messages that kept their numeric
     * type are also hashed by their cleaned URL.
     */
    private boolean isImageMessage(ChatMessage message) {
        String type = message.getType();
        if (type == null) return false;

        return type.equals("image") ||
                type.equals("image") ||
                type.equals("2");
    }

    /**
     * Converts the Chinese-style format and epoch numbers into "yyyy-MM-dd HH:mm:ss" in the
     * default time zone, passes standard strings through, and returns anything else unchanged.
     * Example: "1714530000000" is cut to seconds and formatted. Unlike normalizeTimestampForSort,
     * empty input gives "" rather than the epoch string.
     */
    private String normalizeTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isEmpty()) {
            return "";
        }

        try {
            // 1. 处理中文日期格式
            if (timestamp.contains("年") && timestamp.contains("月") && timestamp.contains("日")) {
                SimpleDateFormat chineseSdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
                java.util.Date date = chineseSdf.parse(timestamp);
                if (date != null) {
                    // 转换为标准格式
                    SimpleDateFormat standardSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    return standardSdf.format(date);
                }
            }

            // 2. 处理标准日期格式
            if (timestamp.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return timestamp;
            }

            // 3. 处理时间戳
            if (timestamp.matches("\\d+")) {
                long timestampValue = Long.parseLong(timestamp);
                if (timestamp.length() == 13) timestampValue = timestampValue / 1000;

                SimpleDateFormat standardSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                return standardSdf.format(new java.util.Date(timestampValue * 1000));
            }

        } catch (Exception e) {
            Log.e(TAG, "标准化时间戳失败: " + timestamp, e);
        }

        return timestamp;
    }
    /**
     * Plays a short shrink and restore animation on the tapped thumbnail. The full-screen preview
     * opens once the 100 ms shrink finishes, while the restore is still running.
     */
    @Override
    public void onImageClick(String imageUrl, ImageView imageView) {
        // 添加日志确认图片点击被触发
        Log.d(TAG, "图片被点击: " + imageUrl);

        // 添加点击反馈动画
        imageView.animate()
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setDuration(100)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        imageView.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(100)
                                .start();

                        // 显示全屏图片
                        showFullScreenImage(imageUrl);
                    }
                })
                .start();
    }

    /**
     * Builds a new full-screen dialog on each call, loads the image with Glide, and closes on the
     * button or a tap on the image. The window flags are set after show because the dialog window
     * only exists from then on.
     */
    private void showFullScreenImage(String imageUrl) {
        imageDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        imageDialog.setContentView(R.layout.dialog_fullscreen_image);

        fullScreenImageView = imageDialog.findViewById(R.id.full_screen_image_view);
        ImageView btnClose = imageDialog.findViewById(R.id.btn_close);

        // 加载图片
        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.ic_launcher_background)
                .error(R.drawable.ic_launcher_foreground)
                .into(fullScreenImageView);

        // 关闭按钮
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageDialog.dismiss();
            }
        });

        // 点击全屏图片也关闭
        fullScreenImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageDialog.dismiss();
            }
        });

        imageDialog.show();

        // 设置隐藏状态栏
        Window window = imageDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Assigning flags replaces every window flag the theme had set with FLAG_FULLSCREEN
            // alone.
            params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(params);
        }
    }

    /**
     * 处理客服列表的EventBus事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCustomerServiceListEvent(EventBusCustomerServiceListEvent event) {
        // Runs on the main thread. For each item in the agent list event that belongs to this chat
        // and is no more than an hour old, it builds an agent message, skips it if the hash check
        // or the database check finds a copy, and otherwise appends it and saves it. The database
        // check is asynchronous, so items are added in the order their checks finish.
        Log.d(TAG, "=== 收到客服列表消息 ===");

        if (event != null && event.getSocketCustomerServiceListBean() != null && event.getSocketCustomerServiceListBean().getData() != null) {
            List<SocketCustomerServiceListBean.Data> messages = event.getSocketCustomerServiceListBean().getData();
            Log.d(TAG, "收到客服列表消息数量: " + messages.size());

            for (SocketCustomerServiceListBean.Data message : messages) {
                Log.d(TAG, "客服ID: " + message.getService_id() + ", 当前聊天窗口ID: " + serviceId+", 内容: " + message.getContent());

                // 只处理当前聊天窗口的消息
                if (message.getService_id() != serviceId) {
                    Log.d(TAG, "消息不属于当前聊天窗口，跳过");
                    continue;
                }
                // break, not continue: once history is loading, the rest of the batch is dropped
                // as well.
                if (isLoadingHistoryMessages) {
                    Log.d(TAG, "正在加载历史消息，跳过客服列表消息处理");
                    break;
                }
                // 检查消息是否为历史消息 - 通过时间戳判断
                String createdAt = message.getCreated_at();
                if (createdAt != null && !createdAt.isEmpty()) {
                    // An unparseable created_at becomes 0, so it always looks older than an hour
                    // and is skipped. Example: a message from 3601 seconds ago is skipped; one
                    // from 3599 seconds ago is kept.
                    long messageTime = convertToUnixTimestamp(createdAt);
                    long connectionTime = System.currentTimeMillis() / 1000;

                    // 如果消息时间比当前时间早超过1小时，认为是历史消息
                    if (connectionTime - messageTime > 3600) { // 3600秒 = 1小时
                        Log.d(TAG, "客服列表消息是历史消息（" + createdAt + "），跳过处理");
                        continue;
                    }
                }

                ChatMessage chatMessage = new ChatMessage();

                //组装数据
                //type
                if (message.getType() == 2){
                    // Types 1, 2 and 5 are mapped; any other type leaves the message's type unset.
                    chatMessage.setType("image");
                }else if (message.getType() == 1){
                    chatMessage.setType("text");
                }else if (message.getType() == 5){
                    chatMessage.setType("5");
                }
                //content
                chatMessage.setContent(message.getContent());
                //source
                chatMessage.setSource(1);
                // sender
                chatMessage.setSender(serviceName != null ? serviceName : "客服");
                //timestamp
                if (message.getCreated_at() == null || message.getCreated_at().isEmpty()){
                    chatMessage.setTimestamp(getCurrentTime());
                }else {
                    // 使用服务端返回的原始时间戳，而不是本地生成的时间
                    chatMessage.setTimestamp(message.getCreated_at());
                }
                // 检查消息是否已经存在（避免重复添加）
                if (isMessageExist(chatMessage)) {
                    // isMessageExist compares minute-level hashes, so the same text from the same
                    // source in the same minute is treated as already shown.
                    Log.d(TAG, "消息已存在，跳过: " + chatMessage.getContent());
                    continue;
                }
                // 2. **再次检查数据库中是否已有相同消息（双重保险）**
                isMessageInDatabase(chatMessage, new DatabaseCheckCallback() {
                    @Override
                    public void onResult(boolean exists) {
                        // exists is true when a row for this agent has the same content within 60
                        // seconds; the source is not compared.
                        if (exists) {
                            Log.d(TAG, "消息已在数据库中存在，跳过: " + chatMessage.getContent());
                            return;
                        }

                        // 4. 添加到消息列表
                        runOnUiThread(() -> {
                            // Appended at the end rather than placed by time, and saved only after
                            // it has been shown.
                            mMessageList.add(chatMessage);
                            mAdapter.notifyDataSetChanged();
                            Log.e(TAG, "onForwardMessageEvent\u5237\u65b020202020202020: " );
                            mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);

                            Log.d(TAG, "客服列表消息已显示: " + chatMessage.getContent());

                            // 5. 保存到数据库
                            saveConnectedMessageToDatabase(chatMessage, message);
                        });
                    }
                });
            }
        } else {
            Log.d(TAG, "客服列表消息为空");
        }
    }

    /**
     * Scans every row for serviceId on a worker thread for equal content within 60 seconds, then
     * reports through the callback on that thread. A query failure reports false, so the message
     * is shown. A null message reports true at once.
     */
    private void isMessageInDatabase(ChatMessage message, DatabaseCheckCallback callback) {
        if (message == null) {
            callback.onResult(true); // 消息为空，视为已存在
            return;
        }

        // 在后台线程执行数据库查询
        new Thread(() -> {
            boolean exists = false;

            try {
                // 转换为Unix时间戳用于比较
                long msgTime = convertToUnixTimestamp(message.getTimestamp());

                // 从数据库查询该serviceId的消息
                java.util.List<ChatMessageEntity> dbMessages =
                        chatMessageDao.getMessagesByServiceId(serviceId);

                for (ChatMessageEntity dbMessage : dbMessages) {
                    // The entity timestamp is read as milliseconds and compared with
                    // convertToUnixTimestamp's seconds.
                    long dbTimestamp = dbMessage.getTimestamp() / 1000; // 转换为秒

                    // 1. 检查时间戳（误差1分钟内）
                    if (Math.abs(dbTimestamp - msgTime) < 60) {
                        // 2. 检查内容（完全匹配）
                        if (dbMessage.getContent() != null &&
                                dbMessage.getContent().equals(message.getContent())) {
                            exists = true;
                            Log.d(TAG, "消息在数据库中找到: " + message.getContent());
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "检查数据库消息失败: " + e.getMessage());
            }

            // 返回结果
            callback.onResult(exists);
        }).start();
    }
    /**
     * 在后台线程保存客服列表消息到数据库
     */
    private void saveConnectedMessageToDatabase(ChatMessage chatMessage, SocketCustomerServiceListBean.Data data) {
        // Inserts the agent-list message as an agent row with senderId 0 on a worker thread; the
        // data argument is not read.
        new Thread(() -> {
            try {
                // 转换为实体类并保存
                ChatMessageEntity entity = ChatMessageEntity.fromChatMessage(
                        chatMessage, serviceId, 0);
                // insert returns the new row ID, which is only logged.
                long id = chatMessageDao.insert(entity);

                Log.d(TAG, "客服列表消息已保存到数据库，rowId: " + id +
                        ", 内容: " + chatMessage.getContent());
            } catch (Exception e) {
                Log.e(TAG, "保存客服列表消息到数据库失败: " + e.getMessage());
            }
        }).start();
    }

    // 调试用：统计并输出重复的客服消息
    private void debugDuplicateMessages(String tag) {
        // Logs how many messages come from the user and from the agent, and every agent text that
        // appears more than once, using the first 30 characters. It only reads the list.
        Log.d(TAG, "=== " + tag + " 重复消息检查 ===");
        Log.d(TAG, "当前消息列表大小: " + mMessageList.size());

        // 统计用户和客服消息
        int userCount = 0;
        int serviceCount = 0;

        for (ChatMessage msg : mMessageList) {
            if (msg.getSource() == 0) { // 用户消息
                userCount++;
            } else if (msg.getSource() == 1) { // 客服消息
                serviceCount++;
            }
        }

        Log.d(TAG, "用户消息数量: " + userCount);
        Log.d(TAG, "客服消息数量: " + serviceCount);

        // 查找重复的客服消息
        Map<String, Integer> contentCount = new HashMap<>();
        for (ChatMessage msg : mMessageList) {
            if (msg.getSource() == 1 && msg.getContent() != null) {
                String content = msg.getContent();
                // getOrDefault counts each agent content string; any count above 1 is reported as
                // a repeat.
                contentCount.put(content, contentCount.getOrDefault(content, 0) + 1);
            }
        }

        for (Map.Entry<String, Integer> entry : contentCount.entrySet()) {
            if (entry.getValue() > 1) {
                Log.e(TAG, "⚠️ 发现重复客服消息: " +
                        entry.getKey().substring(0, Math.min(30, entry.getKey().length())) +
                        " (出现 " + entry.getValue() + " 次)");
            }
        }
    }
    
}
