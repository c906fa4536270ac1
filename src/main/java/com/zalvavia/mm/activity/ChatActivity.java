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

public class ChatActivity extends BaseActivity implements ChatAdapter.OnImageClickListener  {
    private static final String TAG = "ChatActivity";
    private static final Logger log = LoggerFactory.getLogger(ChatActivity.class);
    
    // 图片选择相关常量
    protected static final int TAKE_PICTURE = 1;//拍照请求码
    protected static final int CHOOSE_PICTURE = 0;//从相册选择请求码
    private static final int CROP_SMALL_PICTURE = 2;  //截取图片记录码
    
    private SocketClientService.SocketClientBinder binder;
    private SocketClientService sClientService;
    private Intent bindIntent;
    private AppDatabase database;
    private ChatMessageDao chatMessageDao;
    
    // 用于检测键盘显示/隐藏的变量
    private View activityRootView;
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


    private String name, head, serviceName, serviceHead;
    private ChatAdapter mAdapter;
    /**
     * Synchronized because the message list may be touched from more than one thread.
     */
    private List<ChatMessage> mMessageList = Collections.synchronizedList(new ArrayList<>());
    
    private Intent intent;
    private String localTime;
    private int messageId;
    private int serviceId;
    private int userId;

    //图片对话框
    private Dialog imageDialog;
    
    // 分页相关变量
    private int localPage = 1;
    private final int LOCAL_PAGE_SIZE = 10; // 每页加载10条
    private boolean isLocalLoading = false;
    private boolean hasMoreLocalData = true;
    private int totalLocalMessages = 0;
    
    private UpLoadFileResultBean upLoadFileResultBean;
    //存放表情的列表
    private List<String> emojiList = new ArrayList<>();
    private GridView emojiGridView;
    private View emojiPanel; // 表情面板容器
    private boolean isEmojiPanelVisible = false; // 表情面板是否可见
    private AlertDialog alertDialog;

    // 图片预览相关变量
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private ImageView fullScreenImageView; // 用于全屏预览的ImageView
    private Matrix matrix = new Matrix();
    /**
     * Zoom for the full-screen preview stays between 1x and 5x.
     */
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
    private int isUpdata = 1;

    private boolean isDuplicateCleaned = false;

    /**
     * Service连接监听器
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "服务与活动成功绑定");
            
            binder = (SocketClientService.SocketClientBinder) service;
            sClientService = binder.getService();
            
            // 获取通用参数
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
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
                    // The toasts go through runOnUiThread, so these callbacks may be called from
                    // any thread.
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
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "服务与活动断开连接");
            // The references are cleared so nothing keeps calling a service that has gone away.
            binder = null;
            sClientService = null;
            
            // 服务断开时，尝试重新绑定
            if (!isFinishing()) {
                // 延迟一段时间后尝试重新绑定
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The check is repeated because the activity may start finishing during
                        // the 2000 ms wait.
                        if (!isFinishing()) {
                            Log.d(TAG, "尝试重新连接服务");
                            ensureWebSocketServiceConnected();
                        }
                    }
                }, 2000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // 键盘弹出时调整布局，进入时默认隐藏键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        database = AppDatabase.getInstance(this);
        chatMessageDao = database.chatMessageDao();
        // EventBus throws if the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        init();
        linish();
        addKeyboardListener();
        getPhoneOnlyTag();
        ensureWebSocketServiceConnected();
        mAdapter.setOnImageClickListener(this);
        Log.d(TAG, "已设置图片点击监听器: " + (mAdapter != null));
        // 点击课程消息，跳转课程详情界面
        mAdapter.setOnShowInfoClickListener(new ChatAdapter.OnShowInfoClickListener() {
            @Override
            public void onShowInfoClick(ChatMessage message, int position) {
                Intent intent = new Intent(ChatActivity.this, CourseMessageInfoActivity.class);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                sdf.format(new Date());

                // 时间字段可能是秒级时间戳，也可能是日期字符串
                String courseEndTime = message.getCourseEndTime();
                long courseEndMillis = 0;
                if (courseEndTime != null && !courseEndTime.isEmpty()) {
                    try {
                        // A purely numeric value is taken as seconds since the epoch, so "120"
                        // becomes 120000 ms. Any other text falls back to the date patterns, which
                        // return 0 when nothing matches.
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

                String accessEndTime = message.getAccess_end_time();
                // Without an access end time the course state cannot be worked out, so the tap
                // only logs and does not navigate.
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
                // parseDateTimeString returns 0 on failure, and a non-positive value also stops
                // the navigation.
                if (accessEndMillis <= 0) {
                    Log.w(TAG, "access_end_time 解析失败: " + accessEndTime + ", courseId=" + message.getCourseId());
                    return;
                }
                String accessEndStr = sdf.format(new Date(accessEndMillis));

                // playStatus：1-已结束，2-未开始，3-进行中，4-已过有效期，0-异常
                try {
                    Date now = new Date();
                    // Each time is formatted and parsed back in the same zone, so the comparisons
                    // below work at whole-second precision. A missing course end or start time
                    // gives null, which counts as not ended or already started.
                    Date courseEndDate = courseEndStr.isEmpty() ? null : sdf.parse(courseEndStr);
                    Date startDate = startStr.isEmpty() ? null : sdf.parse(startStr);
                    Date accessEndDate = accessEndStr.isEmpty() ? null : sdf.parse(accessEndStr);
                    // Access expiry is checked first, so an expired course always gets 4, even if
                    // it has not started or has already ended.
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
                intent.putExtra("userId", getPhoneUserId());
                intent.putExtra("courseId", message.getCourseId());
                intent.putExtra("columnId", message.getColumnId());
                intent.putExtra("columnPlaId", message.getColumnPlanId());
                intent.putExtra("column_course_plan_id", message.getColumnCoursePlanId());
                startActivity(intent);
            }
        });
        // The serviceId extra is stored only when it is positive, so a launch without it leaves
        // the previously saved chat_service_id as it was.
        serviceId = getIntent().getIntExtra("serviceId", 0);
        if (serviceId > 0) {
            getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putInt("chat_service_id", serviceId).apply();
        }
    }

    // 提取消息中的课程字段，兜底还原消息缺失字段
    // 输入参数：消息实体
    private void restoreCourseFieldsFromContent(ChatMessage message) {
        // Only type "7" messages whose content mentions column_course_plan_id are rebuilt. Every
        // other message is left untouched.
        if (message == null || !"7".equals(message.getType())) {
            return;
        }

        String contentJson = message.getContent();
        if (contentJson == null || !contentJson.contains("column_course_plan_id")) {
            return;
        }

        try {
            String json = contentJson.trim();
            // Content may arrive as a quoted, escaped JSON string. The quotes are stripped and \"
            // is unescaped first, then \/, then \\, so the result can be read as a JSON object.
            if (json.startsWith("\"") && json.endsWith("\"")) {
                json = json.substring(1, json.length() - 1);
            }
            json = json.replace("\\\"", "\"")
                    .replace("\\/", "/")
                    .replace("\\\\", "\\");

            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            if (jsonObject == null) {
                return;
            }

            // Text fields are filled only when the message leaves them empty, but the four IDs
            // below are always overwritten from the JSON.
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

            if (jsonObject.has("column_course_plan_id")) {
                // getAsInt throws on a non-numeric value. The catch below then skips the remaining
                // fields, while fields already set stay set.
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
        
        // Patterns are tried in order and the first success wins. Because SimpleDateFormat.parse
        // may stop before the end of the text, the form with seconds must come before the one
        // without, or the seconds would be dropped silently.
        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf;
                String timeToParse = dateTimeStr;
                // 对于 MM-dd HH:mm 格式，需要补充当前年份
                if (pattern.equals("MM-dd HH:mm")) {
                    SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
                    String currentYear = yearFormat.format(new Date());
                    timeToParse = currentYear + "-" + dateTimeStr;
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                } else {
                    sdf = new SimpleDateFormat(pattern, Locale.US);
                }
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
                activityRootView.getWindowVisibleDisplayFrame(r);
                
                // The height of the whole window root is compared with the visible frame. For a
                // 2000 px screen, more than 300 px hidden counts as the keyboard being open.
                int screenHeight = activityRootView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                
                // 如果键盘高度超过屏幕的15%，则认为键盘是打开的
                if (keypadHeight > screenHeight * 0.15) {
                    // 键盘打开，滚动到底部
                    if (mMessageList != null && !mMessageList.isEmpty()) {
                        // The scroll runs 100 ms later so the resized layout has settled. It fires
                        // again on every layout pass while the keyboard stays open.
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
    
}
