package com.zalvavia.mm.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.WebSocketSendAgainMessageBean;
import com.zalvavia.mm.dao.ChatMessageDao;
import com.zalvavia.mm.dao.ChatMessageEntity;
import com.zalvavia.mm.websocket.ChatAdapter;
import com.zalvavia.mm.websocket.ChatMessage;
import com.zalvavia.mm.websocket.SocketClientService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ChatActivity extends BaseActivity implements ChatAdapter.OnImageClickListener {

    // 键盘布局监听相关变量
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    private View activityRootView;

    // ==================== 消息列表相关 ====================
    private RecyclerView mRecyclerView;
    private ChatAdapter mAdapter;
    /**
     * The same list instance is handed to ChatAdapter, so inserting into it and calling
     * notifyDataSetChanged updates the view.
     */
    private List<ChatMessage> mMessageList = Collections.synchronizedList(new ArrayList<>());
    private LinearLayoutManager mLayoutManager;

    private String head;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String localTime;
    private int userId;
    private AlertDialog alertDialog;
    private SocketClientService.SocketClientBinder binder;
    // 消息发送相关
    private EditText mEditMessage;    // 消息输入框
    private Button mBtnSend;          // 发送按钮
    private ImageView mBtnSendImage;  // 发送图片按钮

    // 服务连接相关
    private SocketClientService sClientService;
    private Intent intent;
    private Intent bindIntent;

    private PopupWindow popupWindow;

    private ImageView ivMessageBack;
    private TextView tvMessageName;
    private ImageView ivPop;

    private String name;
    private int serviceId;

    private ImageView mBtnEmoji;      // 表情按钮
    private View emojiPanel;          // 表情面板
    private GridView emojiGridView;   // 表情网格
    private boolean isEmojiPanelVisible = false;  // 表情面板可见状态

    private ChatMessageDao chatMessageDao;
    private boolean isLocalLoading = false;
    private boolean hasMoreLocalData;
    private int isUpdata;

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
                    Log.d("ChatActivity", "触发上拉加载更多历史记录");
                    loadMessagesFromLocalDatabase(true); // true表示加载更多
                }
            }
        });
    }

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
                // Repeated taps in quick succession are ignored, so the permission request is not
                // stacked.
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
                // Returning false lets the RecyclerView still handle the touch for scrolling.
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
    private void initPopupWindow(View view) {
        // The popup and its click listener are created once and reused. serviceId is read when the
        // report item is clicked, not when the popup is built.
        if (popupWindow ==null){
            View popupView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.pop_chat_more,null) ;
            popupWindow = new PopupWindow(popupView,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,true);
            initClick(popupView);
        }
        popupWindow.showAsDropDown(view);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }
    private void initClick(View popupView) {
        LinearLayout llChatReporting = popupView.findViewById(R.id.ll_chat_reporting);
        llChatReporting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this,ReportingActivity.class);
                intent.putExtra("be_report_user_id",serviceId);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 移除键盘布局监听器
        if (keyboardLayoutListener != null && activityRootView != null) {
            activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }

        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }


        // 解绑服务（但不停止服务）
        try {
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

        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * 确保 WebSocket 服务已连接
     */
    private void ensureWebSocketServiceConnected() {
        Log.d("ChatActivity", "=== 确保 WebSocket 服务连接 ===");

        // 检查服务是否已经在运行
        boolean serviceRunning = isServiceRunningReliable();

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
        try {
            Log.d("ChatActivity", "开始启动WebSocket服务");
            if (intent == null) {
                intent = new Intent(ChatActivity.this, SocketClientService.class);
            }

            // From Android O, a background start needs startForegroundService, and the service
            // must then promote itself to the foreground within the platform time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
                Log.d("ChatActivity", "已调用startForegroundService启动服务");
            } else {
                startService(intent);
                Log.d("ChatActivity", "已调用startService启动服务");
            }

            // 延迟检查服务是否启动成功
            new Handler().postDelayed(() -> {
                if (isServiceRunningReliable()) {
                    Log.d("ChatActivity", "✅ WebSocket服务启动成功");
                } else {
                    Log.w("ChatActivity", "⚠️ WebSocket服务可能启动失败，尝试重新启动");
                    // Each failed check starts the service again and schedules another check. This
                    // repeats every second until the service is detected as running.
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
            Log.d("ChatActivity", "Binder已连接，服务正在运行");
            return true;
        }

        // 方法2：使用ActivityManager检查
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                String serviceName = SocketClientService.class.getName();
                // From Android O, getRunningServices only reports the caller's own services, which
                // is enough because only SocketClientService is looked for.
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
        try {
            if (bindIntent == null) {
                bindIntent = new Intent(ChatActivity.this, SocketClientService.class);
            }

            // 如果 binder 已存在，可能不需要重新绑定
            if (binder != null) {
                Log.d("ChatActivity", "服务已绑定，跳过重复绑定");
                return;
            }

            boolean bindResult = bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
            Log.d("ChatActivity", "bindService结果: " + bindResult);

            // A failed bind is retried once after one second. A second failure is only logged.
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
     * Unlike bindServiceSafely, this binds without checking for an existing binder.
     */
    private void bindService() {
        Log.e("ChatActivity", "startSClientService: 绑定服务" );
        bindIntent = new Intent(ChatActivity.this, SocketClientService.class);
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void sendMessage(String text) {
        // isUpdata is set to 2 before the empty check, so it changes even when nothing is sent.
        isUpdata = 2;
        if (text.trim().isEmpty()) {
            Toast.makeText(this, "消息不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查服务状态
        if (sClientService != null && sClientService.isChatConnected()) {
            sendMessageInternal(text);
        } else {
            Log.w("ChatActivity", "Service 未连接，尝试主动连接聊天");
            // 尝试主动连接聊天
            if (sClientService != null && serviceId > 0 && userId > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                // If no device id is stored, an empty string is passed to connectChat.
                String imei = sharedPreferences.getString("deviceId","");

                sClientService.connectChat(userId, imei, serviceId);

                // 延迟发送，等待连接建立
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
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

    private void sendMessageInternal(String text) {
        try {
            // 1. 生成本地时间
            getLocalTime();

            // 2. 【重复消息检查】生成消息唯一标识并检查
            String uniqueId = generateMessageUniqueId(userId, text, localTime);
            // The duplicate check only looks at messages already in mMessageList, not at the
            // database. A matching id silently drops the send: it is not shown, saved or sent.
            if (isMessageExistByUniqueId(uniqueId)) {
                Log.d("ChatActivity", "消息已存在，跳过: " + text);
                return;
            }

            // 3. 创建ChatMessage
            ChatMessage newMessage = new ChatMessage();
            newMessage.setType("text");
            newMessage.setSender(name); // 当前用户
            newMessage.setContent(text);
            newMessage.setTimestamp(localTime);
            newMessage.setSource(0);
            newMessage.setHeadImage(head);
            newMessage.setUniqueId(uniqueId); // 设置唯一标识

            // 4. 在UI线程中更新显示
            runOnUiThread(() -> {
                insertMessageInCorrectPosition(newMessage);
                mAdapter.notifyDataSetChanged();
                // The list holds at least the new message here, so size() - 1 is never negative.
                mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                mEditMessage.setText(""); // 清空输入框
            });

            // 5. 保存到本地数据库
            new Thread(() -> {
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
        // A null or empty id is never treated as a duplicate.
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
        // The id is userId, the hash of the timestamp and the absolute content hash joined by
        // underscores. For example, content "hi" hashes to 3329, so user 12 gives "12_<timestamp
        // hash>_3329". Because localTime only has second precision, the same text sent twice by
        // one user within the same second gives the same id.
        String contentHash = String.valueOf(Math.abs(content.hashCode()));
        return userId + "_" + timestamp.hashCode() + "_" + contentHash;
    }

    /**
     * 获取 WebSocket 发送消息实体类
     */
    private WebSocketSendAgainMessageBean getWebSocketSendMessageBean(int userId, String text, String name) {

        PublicBean publicBean = new PublicBean(deviceId,userId);
        WebSocketSendAgainMessageBean messageBean = new WebSocketSendAgainMessageBean();
        messageBean.setSource("android");
        messageBean.setType("userService");
        // data and user are taken from the bean and filled in place, so getData and getUser must
        // return non-null objects.
        WebSocketSendAgainMessageBean.Data data = messageBean.getData();
        data.setUser_id(userId);
        data.setContent(text);
        // The source 0 matches setSource(0) on the local ChatMessage.
        data.setSource(0);
        data.setService_id(serviceId);
        data.setState(0);
        data.setType(1);
        WebSocketSendAgainMessageBean.Data.User user = data.getUser();
        user.setUser_id(userId);
        user.setName(name);
        messageBean.setData(data);
        return messageBean;
    }

    /**
     * Only localTime is kept. It uses the Chinese full format with second precision, while the
     * millisecond string is only logged. The send path calls this twice, first from the click
     * handler and then in sendMessageInternal, and the later call wins.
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
        localTime = sdfFull.format(new Date());
        Log.d("Time", "日期: " + sdfDate.format(new Date()));
        Log.d("Time", "时间: " + sdfTime.format(new Date()));
        Log.d("Time", "中文格式: " + sdfFull.format(new Date()));
    }

}
