/*
 * Plays a live stream full screen and lays a group chat, a follow toggle, WeChat sharing and an
 * in-room shop with checkout over it. onCreate binds the views, builds the AliPlayer and starts
 * the stream from the Intent's play URL. onResume reads the user id and nickname from shared
 * preferences, then asks for a chat socket address, the chat history and the room details through
 * encrypted POSTs. Live socket messages and the history load fill one shared message list and
 * adapter, and whichever arrives first creates the adapter. Buying runs from goods list to
 * settlement to order creation to a WeChat pay request, each step started from the dialog the step
 * before it opened.
 */
package com.zalvavia.mm.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.source.UrlSource;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.EmojiAdapter;
import com.zalvavia.mm.adapter.GroupChatmessageAdapter;
import com.zalvavia.mm.adapter.LiveFollowBean;
import com.zalvavia.mm.bean.CartSettleMentBean;
import com.zalvavia.mm.bean.CartSettleMentResultBean;
import com.zalvavia.mm.bean.ChatRoomConnectInfoBean;
import com.zalvavia.mm.bean.ChatRoomConnectInfoSuccessBean;
import com.zalvavia.mm.bean.ChatRoomHistoryBean;
import com.zalvavia.mm.bean.ChatRoomHistorySuccessBean;
import com.zalvavia.mm.bean.CreatOrderBean;
import com.zalvavia.mm.bean.CreatOrderResultBean;
import com.zalvavia.mm.bean.EventBusReceiveMessageEvent;
import com.zalvavia.mm.bean.FollowSuccessBean;
import com.zalvavia.mm.bean.GroupChatMessageBean;
import com.zalvavia.mm.bean.GroupJoinWebSocketBean;
import com.zalvavia.mm.bean.GroupLiveChatmessageBean;
import com.zalvavia.mm.bean.GroupWebSocketMessageBean;
import com.zalvavia.mm.bean.LiveDetailBean;
import com.zalvavia.mm.bean.LiveDetailResultBean;
import com.zalvavia.mm.bean.LiveGoodsListBean;
import com.zalvavia.mm.bean.LiveUserGoodsResultBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.dialog.LiveBroadcastShopCarDialog;
import com.zalvavia.mm.dialog.PayShopDialog;
import com.zalvavia.mm.dialog.PlayerIntroductionDialog;
import com.zalvavia.mm.live.tool.AudienceLiveStateObserver;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.tool.ParameterTool;
import com.zalvavia.mm.websocket.SocketClient;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 直播间
 */
public class LiveBroadcastInfoActivity extends BaseActivity {

    private static final String TAG = "LiveBroadcastInfoActivity";
    private ImageView ivBack; // 返回按钮
    private SurfaceView sfPlayerView; //视屏播放
    private TextView tvAnchorName; //讲师名称
    private RecyclerView rvChatMessages; //用户聊天信息
    private ImageView ivAvatar; // 头像
    private TextView tvSeePerson; // 观看人数
    private TextView tvDesc; // 简介
    private EditText etChatInput; // 聊天输入框
    private Button btnSend; // 发送按钮
    private ImageView ivEmoji; // 表情按钮
    private ImageView ivShopCar; // 购物车按钮
    private ImageView ivShare; //分享
    private TextView tvFollow; // 关注打开
    private View emojiPanel; // 表情面板容器
    private GridView emojiGridView; // 表情网格
    private String name; //用户昵称
    private int userId; //用户ID
    /**
     * Stays null until the room details or a follow reply arrive; the follow click treats null
     * like 0 and so sends a follow request.
     */
    private Integer isFollowed;//是否关注 0：未关注；1：已关注

    private List<String> emojiList = new ArrayList<>(); // 表情数据列表
    /**
     * Mirrors the emoji panel's visibility and is changed only by toggleEmojiPanel, which reads it
     * to decide whether to show or hide.
     */
    private boolean isEmojiPanelVisible = false; // 表情面板是否显示
    /**
     * Replaced on each connect and closed in onDestroy; sendMessage checks isOpen on it before
     * anything is sent.
     */
    private WebSocketClient groupChatClient;
    /**
     * Holds the last outgoing chat message built by sendMessageInternal; the field is overwritten
     * on every send and read nowhere else.
     */
    private GroupWebSocketMessageBean groupWebSocketMessageBean;
    /**
     * Holds the latest history reply, stored by the request callback just before
     * updateChatRoomHistoryUI reads it.
     */
    private ChatRoomHistorySuccessBean chatRoomHistorySuccessBean;
    /**
     * Created lazily by whichever comes first, the history load or the first live broadcast
     * message, and then reused by both paths.
     */
    private GroupChatmessageAdapter groupChatmessageAdapter;
    /**
     * The one message list given to the adapter; every path changes it in place with clear and add
     * and never assigns a new list, and the item click handlers index into it by adapter position.
     */
    private List<GroupChatMessageBean.Data> chatMessageList = new ArrayList<>();
    /**
     * Never changed here, so each history request asks for page 1.
     */
    private int groupChatPage = 1;
    /**
     * History page size, so one load brings at most 50 messages.
     */
    private final int LOCAL_PAGE_SIZE=50;
    /**
     * Read from the Intent extra, 0 when it is missing; the follow request and the order's live id
     * use it.
     */
    private int liveRoomId; // 直播间id
    /**
     * Read from the Intent extra, 0 when it is missing; chat join, chat messages, history, goods
     * and details are all keyed by this session id rather than the room id.
     */
    private int liveSessionId; // 直播间场次id
    /**
     * Set by getLiveDetail; the intro dialog and the order's anchor id read it and both allow for
     * it being null.
     */
    private LiveDetailResultBean liveDetailResultBean;
    /**
     * Last goods reply, stored before its code is checked so updateLiveGoodsListUI can read it.
     */
    private LiveUserGoodsResultBean liveUserGoodsResultBean; // 商品列表
    /**
     * Taken from the latest goods reply, or an empty list when the reply carries none; the pay
     * click looks goods up in it by position.
     */
    private List<LiveUserGoodsResultBean.Data.List> liveUserGoodsResultlist; // 商品列表
    /**
     * Never changed here, so each goods request, a search included, asks for page 1.
     */
    private int liveGoodsPage = 1;
    private final int LIVE_GOODS_PAGE_SIZE = 10;
    /**
     * Created and registered in initWxApi; both sharing and payment send their requests through
     * it.
     */
    private IWXAPI mWxApi;
    /**
     * Latest settlement reply; getCreateOrder reads its address and first goods entry, so a new
     * settlement replaces what an open pay dialog will order from.
     */
    private CartSettleMentResultBean cartSettleMentResultBean;
   // ✅ Dialog 实例保留（ShopCarDialog 直接用）
    private LiveBroadcastShopCarDialog liveBroadcastShopCarDialog;
    /**
     * Written on the socket thread by a count message and read inside the posted UI runnable.
     */
    private int onlineCount;
    /**
     * The listener that finishes the page on a state change is added in onResume.
     */
    private AudienceLiveStateObserver mLiveStateObserver = new AudienceLiveStateObserver();

    //传过来的播放地址
    private String playUrl;
    /**
     * 当前用于播放的 URL（用于防重复设置）
     */
    private String currentPlayUrl = "";
    /**
     * 播放器
     */
    private AliPlayer mAliPlayer;
    /**
     * Order matters here: init must run before linish because linish sets listeners on the views
     * init looks up, and before getaLiYunStreamUrls because init creates the player startPlay
     * needs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_broadcast_info);
        // A hidden soft input state keeps the keyboard closed on entry, and adjust-resize shrinks
        // the window so the chat input bar stays above the keyboard once it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //注册
        EventBus.getDefault().register(this);
        //使用Androidx的方法实现全面屏
        // 1. 让内容绘制到系统栏下方（关键：实现内容与状态栏重叠）
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // 2. 将状态栏设置为透明
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // 3. 设置状态栏和导航栏文字/图标颜色（浅色背景用黑色文字）
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // getInsetsController can return null, and then the status bar icon colour is left
        // unchanged.
        if (insetsController != null) {
            // true：深色图标/文字（适合浅色背景）；false：浅色图标/文字（适合深色背景）
            insetsController.setAppearanceLightStatusBars(true);
        }
        //沉浸式全屏
        setupImmersiveMode();
        // 从Intent获取直播间ID
        liveRoomId = getIntent().getIntExtra("live_room_id", 0);
        //获取直播间ID
        liveSessionId = getIntent().getIntExtra("live_session_id", 0);
        //传过来的播放地址
        playUrl = getIntent().getStringExtra("play_url");
        //init
        init();
        //初始化微信api
        initWxApi();
        // 设置点击事件等逻辑
        linish();
        //获取手机唯一标识符
        getPhoneOnlyTag();
        //播放地址处理
        getaLiYunStreamUrls();
    }

    /**
     * Runs on every return to the page, so the user info is read again and the socket address,
     * history and details are requested again each time; preferences are read first because the
     * connect request sends the nickname.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 恢复时重新加载用户信息
        //获取用户ID
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        //api需要用户id
        userId = sharedPreferences.getInt("ID", 0);
        //获取用户昵称
        name = sharedPreferences.getString("name", "");
        //接口
        // 1.进入直播间
        getChatRoomConnectInfo();
        // 2.获取聊天历史记录
        getChatRoomHistory();
        //获取直播间详情
        getLiveDetail();
        //直播状态监测：0 主播结束直播，1 直播流断开
        mLiveStateObserver.addListener(state -> runOnUiThread(() -> {
            // Any state other than 0 or 1 shows no toast but still finishes the page.
            if (state == 0) {
                Toast.makeText(LiveBroadcastInfoActivity.this, "主播已结束直播", Toast.LENGTH_SHORT).show();
            } else if (state == 1) {
                Toast.makeText(LiveBroadcastInfoActivity.this, "直播流已断开", Toast.LENGTH_SHORT).show();
            }
            finish();
        }));
        // 【播放器】onResume 时恢复播放
        if (mAliPlayer != null) {
            // Resumes the player that onPause paused; on the first resume the player is usually
            // still preparing, and its prepared listener starts it then.
            mAliPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAliPlayer != null) {
            mAliPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: events stop, the chat socket closes, then the player is stopped and
        // released.
        super.onDestroy();
        //注销
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (groupChatClient != null) {
            groupChatClient.close();
            // Cleared so a later connect does not try to close a socket that is already closed.
            groupChatClient = null;
        }
        if (mAliPlayer != null) {
            mAliPlayer.stop();
            mAliPlayer.release();
            // Cleared so the surface callbacks and the lifecycle checks that test for null leave
            // the released player alone.
            mAliPlayer = null;
        }
    }

    private void init() {
        ivBack = findViewById(R.id.iv_back);
        sfPlayerView = findViewById(R.id.sf_player_view);
        tvAnchorName = findViewById(R.id.tv_anchor_name);
        rvChatMessages = findViewById(R.id.rv_chat_messages);
        ivAvatar = findViewById(R.id.iv_avatar);
        tvSeePerson = findViewById(R.id.tv_see_person);
        tvDesc = findViewById(R.id.tv_desc);
        etChatInput = findViewById(R.id.et_chat_input);
        btnSend = findViewById(R.id.btn_send);
        ivEmoji = findViewById(R.id.iv_emoji);
        ivShopCar = findViewById(R.id.iv_shop_car);
        ivShare = findViewById(R.id.iv_share);
        emojiPanel = findViewById(R.id.emoji_panel);
        emojiGridView = findViewById(R.id.emoji_grid);
        tvFollow = findViewById(R.id.tv_follow);

        // 1. 获取屏幕宽高
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Metrics come from the default display, so the sizes below are in pixels of the whole
        // screen, not of this layout.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels; // 屏幕总高度

        // 2. 计算目标尺寸
        int targetWidth = displayMetrics.widthPixels * 3 / 4; // 屏幕宽度的3/4
        int targetHeight = screenHeight / 3; // 屏幕高度的1/3

        // 3. 设置RecyclerView的尺寸
        ViewGroup.LayoutParams params = rvChatMessages.getLayoutParams();
        // The chat list width becomes three quarters of the screen width and its height one third
        // of the screen height; on a 1080 by 2400 screen that is 810 by 800 pixels.
        params.width = targetWidth;
        params.height = targetHeight;
        rvChatMessages.setLayoutParams(params);

        // 监听输入框内容变化
        etChatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // While the input holds any text the send button takes the place of the cart and share
            // buttons, and clearing the text swaps them back; text made only of spaces still shows
            // send, but the send handler trims it and does nothing.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 根据输入框内容显示/隐藏发送按钮
                if (!TextUtils.isEmpty(s)) {
                    btnSend.setVisibility(View.VISIBLE);
                    ivShopCar.setVisibility(View.GONE);
                    ivShare.setVisibility(View.GONE);
                } else {
                    btnSend.setVisibility(View.GONE);
                    ivShopCar.setVisibility(View.VISIBLE);
                    ivShare.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 发送按钮点击事件
        btnSend.setOnClickListener(v -> {
            // Trimmed so surrounding spaces are not sent; a message that is empty after trimming
            // makes the click do nothing.
            String message = etChatInput.getText().toString().trim();
            if (!message.isEmpty()) {
                //聊天信息
                sendMessage(message);
            }
        });

        // 初始化表情面板
        initEmojiPanel();
        //创建视屏播放器
        initPlayer();
    }

    /**
     * @Description: 初始化微信分享
     */
    private void initWxApi() {
        //初始化微信
        mWxApi = WXAPIFactory.createWXAPI(this, ParameterTool.APP_ID, true);
        //微信注册APP
        mWxApi.registerApp(ParameterTool.APP_ID);
    }

    /**
     * 初始化播放器
     */
    private void initPlayer() {
        //创建AliPlayer
        mAliPlayer = AliPlayerFactory.createAliPlayer(this);
        //SurfaceView渲染，这里建议使用SurfaceView，防止黑屏
        SurfaceHolder surfaceHolder = sfPlayerView.getHolder();
        // The player can only draw once it has a surface, and the surface is created
        // asynchronously, so the display is attached here rather than right after the player is
        // built.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // The null check covers a surface that appears after onDestroy has released the
                // player and cleared the field.
                if (mAliPlayer != null) {
                    mAliPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // Detaches the surface when it goes away, for example when the page goes to the
                // background, so the player does not keep drawing to a destroyed surface.
                if (mAliPlayer != null) {
                    mAliPlayer.setDisplay(null);
                }
            }
        });
        //设置画面填充模式（SCALE_ASPECT_FILL），填满屏幕，不拉伸
        //直播间保持原比例，裁剪多余部分
        mAliPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FILL);
        //准备监听
        mAliPlayer.setOnPreparedListener(() -> {
            //准备好的时候播
            mAliPlayer.start();
        });
    }

    //点击事件
    private void linish() {

        ivBack.setOnClickListener(v -> {
            finish();
        });

        // 购物车点击事件：加载直播间商品列表并弹窗
        ivShopCar.setOnClickListener(v -> {
            // An empty keyword asks for the unfiltered first page of the room's goods and opens
            // the shop dialog when it arrives.
            getLiveGoodsList("");
        });
        ivShare.setOnClickListener(v -> {
            shareToWechat();
        });
        //关注按钮
        tvFollow.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A follow state of 1 sends 0 to unfollow; null or any other value sends 1 to
                // follow.
                if (isFollowed != null && isFollowed == 1) {
                    getFollow(0);
                } else {
                    getFollow(1);
                }
            }
        });
        tvDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the room details arrive the intro cannot be shown, so taps on the
                // description are ignored.
                if (liveDetailResultBean!=null) {
                    PlayerIntroductionDialog playerIntroductionDialog = new PlayerIntroductionDialog(LiveBroadcastInfoActivity.this);
                    playerIntroductionDialog.setMessage(liveDetailResultBean.getData().getIntro()).show();
                }
            }
        });

    }

    //处理播放地址
    private void getaLiYunStreamUrls() {
        //使用Intent传过来的地址，为空则提示
        Log.d(TAG, "playUrl from Intent: " + playUrl);
        // With no play URL in the Intent the player is built but never given a source, so the page
        // stays without video.
        if (TextUtils.isEmpty(playUrl)) {
            Toast.makeText(LiveBroadcastInfoActivity.this, "直播地址为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Called from onCreate, which already runs on the main thread, so the posted runnable runs
        // right away.
        runOnUiThread(() -> startPlay(playUrl));
    }

    /**
     * 启动播放
     */
    private void startPlay(String url) {
        // The player is null only after onDestroy, so a late call does nothing.
        if (mAliPlayer == null) return;
        if (url == null || url.isEmpty()) {
            Log.e(TAG, "playUrl 为空！");
            return;
        }
        // ✅ 防止重复设置同一个地址
        if (url.equals(currentPlayUrl) && mAliPlayer.isAutoPlay()) {
            // The same URL with the player's auto-play flag set only resumes playback instead of
            // setting the source and preparing again.
            Log.d(TAG, "已在播放同一URL，直接恢复");
            mAliPlayer.start();
            return;
        }
        // The URL is recorded before preparing so a repeat call with the same address can be
        // recognised by the check above.
        currentPlayUrl = url;
        UrlSource urlSource = new UrlSource();
        urlSource.setUri(url);
        mAliPlayer.setDataSource(urlSource);
        // ✅ 直接 prepare，准备好后在准备监听里 start
        mAliPlayer.prepare();
        // prepare works asynchronously; playback starts in the prepared listener set in
        // initPlayer, not here.
        Log.d(TAG, "startPlay: " + url);
    }

    /**
     * @Description: 2.获取聊天sokcet 地址——进入直播间
     */
    private void getChatRoomConnectInfo() {
        ChatRoomConnectInfoBean chatRoomConnectInfoBean=new ChatRoomConnectInfoBean();
        // The join data carries the getPhoneUserId value twice, once bare and once after the
        // prefix user_, together with the session id and the nickname read in onResume.
        ChatRoomConnectInfoBean.Data data=new ChatRoomConnectInfoBean.Data(getPhoneUserId(),"user_"+getPhoneUserId(),liveSessionId, name,"https://example.com/a.png","member","直播间");
        chatRoomConnectInfoBean.setData(data);
        // Only the inner Data object is posted, not the wrapper bean, and the reply is parsed into
        // ChatRoomConnectInfoSuccessBean.
        sendEncryptedPostRequest(Apitool.getChatRoomConnectInfoUrl(),chatRoomConnectInfoBean.getData(), ChatRoomConnectInfoSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object obj) {
                Log.d(TAG, "onResponse群聊获取socket地址: " + obj);
                // A reply of any other type is ignored without a message.
                if (obj instanceof ChatRoomConnectInfoSuccessBean) {
                    ChatRoomConnectInfoSuccessBean chatRoomConnectInfoSuccessBean = (ChatRoomConnectInfoSuccessBean) obj;
                    // Only code 200 goes on to connect; any other code shows the server's message.
                    if (chatRoomConnectInfoSuccessBean != null && chatRoomConnectInfoSuccessBean.getCode() == 200) {
                        //成功获取群聊地址
                        String data = chatRoomConnectInfoSuccessBean.getData().getWs_url();//群聊地址
                        String token = chatRoomConnectInfoSuccessBean.getData().getToken();//群聊token
                        String cleanUrl = data.replace("\\/", "/");
                        // The token is not sent while connecting; it goes in the join message once
                        // the socket opens.
                        connectGroupChat(cleanUrl, token);
                    } else {
                        // The toast is posted to the main thread because this callback may run
                        // elsewhere.
                        runOnUiThread(() -> Toast.makeText(LiveBroadcastInfoActivity.this, chatRoomConnectInfoSuccessBean != null ? chatRoomConnectInfoSuccessBean.getMessage() : "获取群聊地址失败", Toast.LENGTH_SHORT).show());
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A failed address request is only logged, so the socket is never opened and
                // sendMessage reports that chat is not connected.
                Log.d(TAG, "onFailure群聊获取socket地址: " + e.getMessage());
            }

            @Override
            public void onError(String e) {
                Log.d(TAG, "onError群聊获取socket地址: " + e);
            }
        });
    }

    /**
     * @Description: 3.群聊 WebSocket连接
     */
    private void connectGroupChat(String groupChatUrl, String token) {
        try {
            // A malformed address throws URISyntaxException, which the catch below turns into a
            // toast without changing the current client.
            URI uri = new URI(groupChatUrl);
            // A resume makes a new connection: the one from an earlier resume is closed first.
            if (groupChatClient != null) {
                groupChatClient.close();
            }
            // The overridden callbacks below are called by the socket library on its own thread,
            // which is why each of them posts any UI work with runOnUiThread.
            groupChatClient = new SocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    super.onOpen(handshakedata);
                    // The join message is sent from the UI runnable, after the open toast, and it
                    // uses the field, which by then points to this client.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LiveBroadcastInfoActivity.this, "群聊已连接", Toast.LENGTH_SHORT).show();
                            //群聊加入房间
                            GroupJoinWebSocketBean joinGroupRoom = getJoinGroupRoom(token);
                            Log.e(TAG, "joinGroupRoom: " + joinGroupRoom);
                            Gson gson = new Gson();
                            String joinMsg = gson.toJson(joinGroupRoom);
                            // The server needs this join message with the token before the room
                            // counts the client as present; chat sent before it may not be
                            // delivered.
                            groupChatClient.send(joinMsg);
                            // 加入消息中含有token，不写入日志
                            Log.d(TAG, "已发送加入房间消息");
                        }
                    });
                }

                @Override
                public void onMessage(String message) {
                    // Runs on the socket thread; every branch below posts its UI changes rather
                    // than touching views directly.
                    Log.d(TAG, "群聊消息: " + message);
                    // 使用Gson解析消息，根据不同的type值处理不同的消息类型
                    Gson gson = new Gson();
                    try {
                        // 解析JSON消息，提取type字段
                        JsonParser parser = new JsonParser();
                        // A message with no type field or one that is not a JSON object throws
                        // here or on the next lines, and the catch below drops it.
                        JsonElement jsonElement = parser.parse(message);
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        String messageType = jsonObject.get("type").getAsString();
                        Log.d(TAG, "消息类型: " + messageType);
                        // 根据消息类型进行不同的处理
                        if ("live_broadcast".equals(messageType)) {
                            // 处理直播广播消息
                            GroupChatMessageBean.Data message1 = gson.fromJson(message, GroupChatMessageBean.class).getData();
                            //增加向聊天记录里增加数据
                            runOnUiThread(() -> {
                                // 初始化适配器
                                if (groupChatmessageAdapter == null) {
                                    // 初始化适配器，传入数据和点击监听器
                                    groupChatmessageAdapter = new GroupChatmessageAdapter(LiveBroadcastInfoActivity.this, chatMessageList, new GroupChatmessageAdapter.OnItemClickListener() {
                                        // The tapped position indexes chatMessageList, so that
                                        // list and the adapter must stay in step.
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            // 弹出自定义弹窗
                                            String message = chatMessageList.get(position).getContent();
                                            showChatMessagePopup(view, message);
                                        }
                                    });
                                    // A plain vertical LinearLayoutManager lists messages from top
                                    // to bottom, so the newest one is at the end.
                                    rvChatMessages.setLayoutManager(new LinearLayoutManager(LiveBroadcastInfoActivity.this));
                                    // 设置适配器
                                    rvChatMessages.setAdapter(groupChatmessageAdapter);
                                }
                                //增加数据
                                chatMessageList.add(message1);
                                // Only the new row is announced, at index size minus one, so rows
                                // already shown are not rebound.
                                groupChatmessageAdapter.notifyItemInserted(chatMessageList.size() - 1);
                                // 滚动到最新消息
                                rvChatMessages.smoothScrollToPosition(chatMessageList.size() - 1);
                            });
                        } else if ("live_online_count".equals(messageType)) {
                            // 处理直播人气消息
                            GroupLiveChatmessageBean.Data data = gson.fromJson(message, GroupLiveChatmessageBean.class).getData();
                            // The count is stored in a field so the UI runnable below shows the
                            // value from this message.
                            onlineCount = data.getViewer_total_count();
                            Log.e(TAG, "onMessage: " + onlineCount);
                            // The view field is set in init, so the check fails only if a message
                            // arrives before views are bound.
                            if (tvSeePerson != null) {
                                runOnUiThread(() -> tvSeePerson.setText("观看人数:" + onlineCount));
                            }
                        } else if ("live_owner_left".equals(messageType)) {
                            // 处理主播离开消息
                            runOnUiThread(() -> Toast.makeText(LiveBroadcastInfoActivity.this,"主播已经离开了",Toast.LENGTH_SHORT).show());
                        }
                    } catch (Exception e) {
                        // A bad message is logged and dropped; the socket stays open and later
                        // messages are still handled.
                        Log.e(TAG, "消息解析异常: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // The close toast is shown for every close, including the one onDestroy or a
                    // reconnect starts.
                    super.onClose(code, reason, remote);
                    runOnUiThread(() -> Toast.makeText(LiveBroadcastInfoActivity.this, "群聊已断开", Toast.LENGTH_SHORT).show());
                }

                @Override
                public void onError(Exception ex) {
                    super.onError(ex);
                    // Errors are only logged here; whether the socket then closes is left to the
                    // library's own close handling.
                    Log.e(TAG, "群聊错误: " + ex.getMessage());
                }
            };
            // connect returns at once and opens the socket in the background; the join message is
            // sent later from onOpen.
            groupChatClient.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // Only an address that cannot be parsed ends up here; connection failures arrive
            // through onError and onClose instead.
            Toast.makeText(this, "群聊地址无效", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * @Description: 获取群聊加入房间消息
     * @Param: [message] 群聊token
     * @return: GroupJoinWebSocketBean
     */
    private GroupJoinWebSocketBean getJoinGroupRoom(String message) {
        // The join message has type live_join and carries the session id and the token from the
        // connect reply.
        GroupJoinWebSocketBean joinBean = new GroupJoinWebSocketBean();
        joinBean.setType("live_join");
        // The bean's getData must already hold a Data object, since its setters are called on it
        // directly.
        GroupJoinWebSocketBean.Data data = joinBean.getData();
        // The session id, not the room id, names the chat room on the socket.
        data.setRoom_id(liveSessionId);
        data.setToken(message);
        joinBean.setData(data);
        return joinBean;
    }
    /**
     * @Description: 通过群聊socket发送消息
     * @Param: [message]
     * @return: void
     */
    private void sendMessage(String message) {
        // sendMessage trims again here on its own, so it also turns down text made only of spaces.
        if (TextUtils.isEmpty(message.trim())) {
            Toast.makeText(this, "消息不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // 如果群聊未连接，提示用户
        if (groupChatClient == null || !groupChatClient.isOpen()) {
            // Covers both a client that was never created, for example when the address request
            // failed, and one that has closed.
            Toast.makeText(this, "群聊未连接，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }

        // 发送群聊消息
        sendMessageInternal(message);
    }
    //5.发送消息
    private void sendMessageInternal(String message) {
        // A socket that closes between the isOpen check and send makes send throw, and the catch
        // below turns that into a failure toast.
        try {
            // 构建群聊消息格式
            groupWebSocketMessageBean = getWebSocketSendMessageBean(message);

            // 将消息转换为JSON字符串
            Gson gson = new Gson();
            // Serialised with Gson from the bean, so the field names on the wire follow the bean's
            // field names.
            String jsonMessage = gson.toJson(groupWebSocketMessageBean);
            // 发送消息
            groupChatClient.send(jsonMessage);
            // The input is cleared only after send returns, so on failure the typed text stays for
            // another try.
            Log.d(TAG, "消息已发送: " + message);
            // 清空输入框
            etChatInput.setText("");
        } catch (Exception e) {
            // The input keeps its text here, and the toast is shown directly because this method
            // is reached from a click on the main thread.
            Log.e(TAG, "发送异常: " + e.getMessage());
            Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * @Description: 群聊发送消息的webSocket数据封装
     * @Param: [message]
     * @return: GroupWebSocketMessageBean
     */
    private GroupWebSocketMessageBean getWebSocketSendMessageBean(String message) {

        // The outgoing message has type live_message and is keyed by session id, like the join
        // message.
        GroupWebSocketMessageBean groupWebSocketMessageBean = new GroupWebSocketMessageBean();
        groupWebSocketMessageBean.setType("live_message");
        GroupWebSocketMessageBean.Data data = groupWebSocketMessageBean.getData();
        data.setRoom_id(liveSessionId);
        data.setContent(message);
        // Every typed message is sent with msg_type 1; emojis are sent as text inside content, not
        // as a separate type.
        data.setMsg_type(1);
        groupWebSocketMessageBean.setData(data);
        return groupWebSocketMessageBean;
    }
    //6.获取聊天历史记录
    private void getChatRoomHistory() {
        // Requests the first 50 messages of the current session on each call.
        ChatRoomHistoryBean chatRoomHistoryBean = new ChatRoomHistoryBean(liveSessionId, groupChatPage, LOCAL_PAGE_SIZE);
        sendEncryptedPostRequest(Apitool.getChatRoomHistoryUrl(), chatRoomHistoryBean, ChatRoomHistorySuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object obj) {
                // Logged at error level although it is a normal reply.
                Log.e(TAG, "onResponse获取聊天历史数据: " + obj);
                //解析
                if (obj instanceof ChatRoomHistorySuccessBean) {
                    // Stored in the field because updateChatRoomHistoryUI reads the reply from
                    // there, not from a parameter.
                    chatRoomHistorySuccessBean = (ChatRoomHistorySuccessBean) obj;
                    //将拿到的数据添加进聊天室界面
                    updateChatRoomHistoryUI();
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "获取聊天历史数据: " + e.getMessage());
            }

            @Override
            public void onError(String e) {
                Log.d(TAG, "获取聊天历史数据: " + e);
            }
        });
    }
    //历史记录数据解析和页面绘制
    private void updateChatRoomHistoryUI() {
        // 解析数据
        List<ChatRoomHistorySuccessBean.Data.List> chatRoomHistoryDataList = chatRoomHistorySuccessBean.getData().getList();
        // Empty or null history leaves the current message list alone, so live messages already
        // shown stay, and only makes sure the adapter exists for them.
        if (chatRoomHistoryDataList == null || chatRoomHistoryDataList.isEmpty()) {
            // 初始化群聊历史记录聊天适配器
            if (groupChatmessageAdapter == null) {
                // 初始化适配器，传入数据和点击监听器
                groupChatmessageAdapter = new GroupChatmessageAdapter(LiveBroadcastInfoActivity.this, chatMessageList, new GroupChatmessageAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // 弹出自定义弹窗
                        String message = chatMessageList.get(position).getContent();
                        showChatMessagePopup(view, message);
                    }
                });
                //让每一条消息从上往下排
                rvChatMessages.setLayoutManager(new LinearLayoutManager(LiveBroadcastInfoActivity.this));
                // 设置适配器
                rvChatMessages.setAdapter(groupChatmessageAdapter);
            }
            // Returns before the clear below, so an empty history never wipes the list.
            return;
        }
        //添加聊天记录进入
        chatMessageList.clear();
        for (ChatRoomHistorySuccessBean.Data.List list : chatRoomHistoryDataList) {
            // Each history row is copied field by field into the same Data type the socket
            // delivers, so one adapter can show both kinds.
            GroupChatMessageBean.Data data = new GroupChatMessageBean.Data();
            data.setMsg_id(list.getMsg_id());
            data.setRoom_id(list.getRoom_id());
            data.setUser_id(list.getUser_id());
            data.setNickname(list.getNickname());
            data.setAvatar(list.getAvatar());
            data.setContent(list.getContent());
            data.setMsg_type(list.getMsg_type());
            data.setCreated_at(list.getCreated_at());
            // History replaces what the list showed: it holds the room's messages so far, live
            // ones included, and is loaded again on every resume.
            chatMessageList.add(data);
        }
        // 初始化群聊历史记录聊天适配器
        if (groupChatmessageAdapter == null) {
            // 初始化适配器，传入数据和点击监听器
            groupChatmessageAdapter = new GroupChatmessageAdapter(LiveBroadcastInfoActivity.this, chatMessageList, new GroupChatmessageAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // 弹出自定义弹窗
                    String message = chatMessageList.get(position).getContent();
                    showChatMessagePopup(view, message);
                }
            });
            //让每一条消息从上往下排
            rvChatMessages.setLayoutManager(new LinearLayoutManager(LiveBroadcastInfoActivity.this));
            // 设置适配器
            rvChatMessages.setAdapter(groupChatmessageAdapter);
        } else {
            // The whole list was replaced, so every row is rebound instead of single inserts being
            // announced.
            groupChatmessageAdapter.notifyDataSetChanged();
        }

        // 使用post确保在布局完成后执行滚动
        rvChatMessages.post(() -> {
            // post delays the scroll until the list has laid out the new rows, so it lands on the
            // real last position.
            if (chatMessageList != null && chatMessageList.size() > 0) {
                // 滚动到最新消息
                rvChatMessages.smoothScrollToPosition(chatMessageList.size() - 1);
            }
        });

    }
    // 显示群聊信息点击弹出类
    private void showChatMessagePopup(View anchorView, String message) {
        // 加载弹出菜单布局
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_chat_action, null);

        // 初始化复制和投诉按钮
        LinearLayout llCopy = popupView.findViewById(R.id.ll_copy);
        // Both views come from the inflated popup layout and get their click handlers after the
        // popup is shown.
        LinearLayout llReport = popupView.findViewById(R.id.ll_report);

        // 创建PopupWindow
        PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT, // 宽度根据内容自适应
                ViewGroup.LayoutParams.WRAP_CONTENT, // 高度根据内容自适应
                true); // 设置为可点击外部消失

        // 设置PopupWindow的背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // A background drawable is set because on older platform versions PopupWindow only closes
        // on outside touches when it has one.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        // 计算弹出位置，使其显示在消息上方
        popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The view is measured with no size limit first because a popup has no height until it is
        // shown, and the height is needed to place it.
        int popupHeight = popupView.getMeasuredHeight();
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int x = location[0];
        // Places the popup just above the tapped message: an anchor at y 300 with a popup 120 high
        // gives y 180; an anchor at y 50 gives minus 70, which the show call clamps to 0.
        int y = location[1] - popupHeight;

        // 显示PopupWindow
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y < 0 ? 0 : y);

        // 设置复制按钮点击事件
        llCopy.setOnClickListener(v -> {
            // The message is copied as plain text before the popup closes, and the toast confirms
            // the copy.
            copyToClipboard(message);
            popupWindow.dismiss();
            Toast.makeText(LiveBroadcastInfoActivity.this, "已复制", Toast.LENGTH_SHORT).show();
        });

        // 设置投诉按钮点击事件
        llReport.setOnClickListener(v -> {
            // 投诉功能尚未实现，仅提示
            popupWindow.dismiss();
            // Reporting only closes the popup and shows a toast; nothing is sent.
            Toast.makeText(LiveBroadcastInfoActivity.this, "投诉举报功能开发中", Toast.LENGTH_SHORT).show();
        });
    }
    // 5. 复制到剪贴板
    private void copyToClipboard(String text) {
        // The clip label chat_message only describes the clip to the system; the copied text is
        // the message.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("chat_message", text);
        clipboard.setPrimaryClip(clip);
    }

    // 初始化表情面板
    private void initEmojiPanel() {
        // 加载表情数据
        emojiList = initEmojiList();
        // 设置表情适配器
        EmojiAdapter emojiAdapter = new EmojiAdapter(this, emojiList);
        // The adapter and the click handler below share emojiList, and it was filled just before,
        // so grid positions match the list.
        emojiGridView.setAdapter(emojiAdapter);

        // 表情点击事件
        emojiGridView.setOnItemClickListener(((parent, view, position, id) -> {
            //获取点击表情、
            String emoji = emojiList.get(position);
            //把点击的表情插入输入框
            insertEmojiToEditText(emoji);
        }));

        // 表情按钮点击事件（切换表情面板显示/隐藏）
        ivEmoji.setOnClickListener(v -> {
            // 切换表情面板显示状态
            toggleEmojiPanel();
        });

        // 初始隐藏表情面板
        emojiPanel.setVisibility(View.GONE);
    }

    // 初始化表情列表
    private List<String> initEmojiList() {
        List<String> emojis = new ArrayList<>();
        String[] commonEmojis = {"😀", "😁", "😂", "😃", "😄", "😅", "😆", "😉", "😊", "😋", "😎", "😍"};
        // The bound is fixed at 12, the length of the array above, so a longer array needs this
        // bound raised as well.
        for (int i = 0; i < 12; i++) {
            emojis.add(commonEmojis[i]);
        }
        return emojis;
    }

    // 将表情插入到输入框中
    private void insertEmojiToEditText(String emoji) {
        // 获取当前光标位置
        int start = etChatInput.getSelectionStart();
        int end = etChatInput.getSelectionEnd();

        // A negative start means the field has no cursor, so the emoji goes to the end; otherwise
        // any selected text is replaced, whichever way it was dragged. With the cursor at 2 in
        // hello, replace(2, 2) gives he😀llo and the cursor moves to 2 plus the emoji's two UTF-16
        // units, 4.
        if (start < 0) {
            // 如果没有选中文本或光标位置无效，直接追加到末尾
            etChatInput.append(emoji);
        } else {
            // 否则在光标位置插入表情
            etChatInput.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
        }

        // 将光标移动到插入的表情之后
        etChatInput.setSelection(Math.min(start, end) + emoji.length());
    }

    // 切换表情面板显示状态
    private void toggleEmojiPanel() {
        // Hiding the panel leaves the keyboard as it is; only showing the panel closes the
        // keyboard so the two do not overlap.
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

    // 隐藏键盘
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && etChatInput != null) {
            // The window token of the input field says which window's keyboard to close; flag 0
            // means no extra conditions.
            imm.hideSoftInputFromWindow(etChatInput.getWindowToken(), 0);
        }
    }
    /**
     * @Description: 微信分享
     * @Param: []
     * @return: void
     */
    private void shareToWechat() {
        // 检查是否安装了微信
        if (!isWeChatInstalled()) {
            // Without the app installed no share request is built or sent.
            Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        // 1. 创建WXWebpageObject（网页分享对象）
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "https://your-live-url.com"; // 替换为您的直播URL

        // 2. 创建WXMediaMessage（消息主体）
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "精彩直播正在进行";
        msg.description = "快来观看李老师的精彩直播吧！";

        // 3. 设置缩略图
        // 注意：缩略图大小不能超过32KB
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
        // decodeResource returns null when the resource cannot be decoded as a bitmap, and then
        // the message is shared without a thumbnail.
        if (thumb != null) {
            // 压缩Bitmap
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 80 JPEG; when the result is over 32 * 1024 = 32768 bytes, the bitmap is
            // scaled to 150 by 150 and compressed once more.
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] imageData = baos.toByteArray();

            // 如果还太大，继续压缩
            if (imageData.length > 32 * 1024) {
                // 使用更小的尺寸
                thumb = Bitmap.createScaledBitmap(thumb, 150, 150, true);
                // The stream is reset so the second compression replaces the first output instead
                // of being appended to it.
                baos.reset();
                thumb.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                imageData = baos.toByteArray();
            }

            // thumbData gets whichever byte array came last, the first compression or the smaller
            // second one.
            msg.thumbData = imageData;
        }

        // 4. 创建SendMessageToWX.Req（请求对象）
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds is used as the transaction id that names this request.
        req.transaction = String.valueOf(System.currentTimeMillis()); // 唯一标识
        req.message = msg;
        // WXSceneSession sends the share to a single chat rather than to the moments feed.
        req.scene = SendMessageToWX.Req.WXSceneSession; // 分享到聊天会话

        // 5. 发送请求
        mWxApi.sendReq(req);
    }
    /**
     * @Description: 一键关注
     * @Param: []
     * @return: void
     */
    private void getFollow(Integer is_followed) {
        //1.公共请求参数
        PublicBean common = new PublicBean(deviceId, getPhoneUserId());
        //2.组装数据类
        LiveFollowBean.Data data = new LiveFollowBean.Data(liveRoomId, common, liveSessionId, is_followed);
        //3.请求
        sendEncryptedPostRequest(Apitool.getLiveFollowUrl(), data, FollowSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object obj) {
                // obj.toString is called before the type check, so a null result would throw here.
                Log.d(TAG, "关注成功: " + obj.toString());
                //解析
                if (obj instanceof FollowSuccessBean) {
                    FollowSuccessBean followSuccessBean = (FollowSuccessBean) obj;
                    // Only code 200 changes the button; any other code shows the server's message
                    // and leaves the follow state alone.
                    if (followSuccessBean.getCode() == 200) {
                        // The server's returned state is used rather than the value requested, so
                        // the button shows what the server recorded.
                        isFollowed = followSuccessBean.getData().getIs_followed();
                        if (isFollowed == 1) {
                            Toast.makeText(LiveBroadcastInfoActivity.this, "关注成功", Toast.LENGTH_LONG).show();
                            //已关注
                            tvFollow.setText("已关注");
                            // These are the same text colour and background that getLiveDetail
                            // sets for the followed state; changing one place needs the other
                            // changed as well.
                            tvFollow.setTextColor(Color.parseColor("#ffdc2626"));
                            tvFollow.setBackgroundResource(R.drawable.background_class_bg);
                        } else {
                            Toast.makeText(LiveBroadcastInfoActivity.this, "取消关注成功", Toast.LENGTH_LONG).show();
                            //未关注
                            tvFollow.setText("关注");
                            tvFollow.setTextColor(Color.parseColor("#ffffffff"));
                            tvFollow.setBackgroundResource(R.drawable.bg_progress_red);
                        }
                        // The detail reload waits for this answer, so it reads the new state.
                        getLiveDetail();
                    } else {
                        // The toast is shown straight from the callback, as in the other request
                        // callbacks here.
                        Toast.makeText(LiveBroadcastInfoActivity.this, followSuccessBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "关注失败: " + e.getMessage());
                Toast.makeText(LiveBroadcastInfoActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String e) {
                Log.d(TAG, "关注错误: " + e);
                Toast.makeText(LiveBroadcastInfoActivity.this, e, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * @Description: 检测微信是否安装
     */
    private boolean isWeChatInstalled() {
        // Looks the package up by name; NameNotFoundException means it is not installed or the
        // platform does not let this app see it.
        try {
            // 尝试获取微信包信息
            getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * @Description: 获取直播间商品列表
     * @Param: [keyWords]
     * @return: void
     */
    private void getLiveGoodsList(String keyWords) {
        //1.公共请求参数
        PublicBean common = new PublicBean(deviceId, getPhoneUserId());
        //2.数据类
        LiveGoodsListBean.Data data = new LiveGoodsListBean.Data(liveSessionId, keyWords, liveGoodsPage, LIVE_GOODS_PAGE_SIZE, common);
        //3.请求
        sendEncryptedPostRequest(Apitool.getLiveGoodsListUrl(), data, LiveUserGoodsResultBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object obj) {
                Log.d(TAG, "直播间商品列表: " + obj.toString());
                //解析
                if (obj instanceof LiveUserGoodsResultBean) {
                    // Stored before the code check because updateLiveGoodsListUI reads the field,
                    // not a parameter.
                    liveUserGoodsResultBean = (LiveUserGoodsResultBean) obj;
                    if (liveUserGoodsResultBean.getCode() == 200) {
                        // 成功数据已赋值，调用工具方法弹窗
                        updateLiveGoodsListUI();
                    } else {
                        // On a code other than 200 the dialog is neither opened nor refreshed.
                        Toast.makeText(LiveBroadcastInfoActivity.this, liveUserGoodsResultBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "直播间商品列表失败: " + e.getMessage());
                Toast.makeText(LiveBroadcastInfoActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String e) {
                Log.d(TAG, "直播间商品列表错误: " + e);
                Toast.makeText(LiveBroadcastInfoActivity.this, e, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * @Description: 直播间商品列表UI显示
     * @Param: []
     * @return: void
     */
    private void updateLiveGoodsListUI() {
        // Reads the field set by the request callback, so it must run after that assignment.
        if (liveUserGoodsResultBean != null && liveUserGoodsResultBean.getCode() == 200) {
            if (liveUserGoodsResultBean != null && liveUserGoodsResultBean.getCode() == 200) {
                // 取出商品列表
                liveUserGoodsResultlist = liveUserGoodsResultBean.getData().getList();
                // 防止服务器返回null，做个非空判断
                if (liveUserGoodsResultlist == null) {
                    // A null list from the server becomes an empty list, so the dialog and the pay
                    // click get a list in every case.
                    liveUserGoodsResultlist = new ArrayList<>();
                }

                // An open dialog, for example after a search, gets the new list instead of a
                // second dialog being stacked on it.
                if (liveBroadcastShopCarDialog != null) {
                    liveBroadcastShopCarDialog.updateData(liveUserGoodsResultlist);
                } else {
                    liveBroadcastShopCarDialog = new LiveBroadcastShopCarDialog(this, liveUserGoodsResultlist);
                    liveBroadcastShopCarDialog.setOnConfirmListener(keyWords -> {
                        // A search asks again for page 1 with the keyword; the reply comes back
                        // through this method and reaches the open dialog through updateData.
                        getLiveGoodsList(keyWords); // 搜索逻辑
                    });
                    liveBroadcastShopCarDialog.setOnPayListener(new LiveBroadcastShopCarDialog.OnPayClickListener() {
                        @Override
                        public void onPayClick(View view, int position) {
                            // The position indexes liveUserGoodsResultlist, the list most recently
                            // handed to the dialog, so the two must show the same goods.
                            getCartSettlement(liveUserGoodsResultlist.get(position).getGoods_id());
                        }
                    });
                    liveBroadcastShopCarDialog.setOnDismissListener(dialog -> {
                        // Clearing the field on dismiss makes the next cart tap build a new dialog
                        // with fresh listeners.
                        liveBroadcastShopCarDialog = null; // 销毁实例
                    });
                }
                // After a search the dialog is already showing, so it is only refreshed, not shown
                // again.
                if (!liveBroadcastShopCarDialog.isShowing()) {
                    liveBroadcastShopCarDialog.show();
                }
            } else {
                // 错误处理：提示错误信息
                runOnUiThread(() -> {
                    String errorMsg = (liveUserGoodsResultBean != null) ? liveUserGoodsResultBean.getMessage() : "数据为空";
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                });
            }
        }
    }
    /**
         * @Description: 购物车结算/立即购买，从列表任意一个点击，返回的清单都是一样的
         * @Param: [goods_id]
         * @return: void
         * */
        private void getCartSettlement(int goods_id) {
            //1.公共请求参数
            PublicBean common = new PublicBean(deviceId, getPhoneUserId());
            //2.数据类
            CartSettleMentBean cartSettleMentBean = new CartSettleMentBean(goods_id, common);
            //3.请求
            sendEncryptedPostRequest(Apitool.getCartSettlementUrl(), cartSettleMentBean, CartSettleMentResultBean.class, new NetworkCallback() {
                // Settlement is keyed only by goods id and the common parameters.
                @Override
                public void onSuccess(Object obj) {
                    Log.d(TAG, "购物车结算/立即购买: " + obj.toString());
                    //解析
                    if (obj instanceof CartSettleMentResultBean) {
                        // Stored so getCreateOrder can read the address and goods of this
                        // settlement when the user confirms.
                        cartSettleMentResultBean = (CartSettleMentResultBean) obj;
                        if (cartSettleMentResultBean.getCode() == 200) {
                            //成功拿到支付信息
                            //这里打开立即支付的对话框
                            new PayShopDialog(LiveBroadcastInfoActivity.this, cartSettleMentResultBean.getData())
                                    .setOnAddressItemClickListener(new PayShopDialog.OnAddressItemClickListener() {
                                        // The pay dialog is built from the settlement data and
                                        // stays open while the address screen is used.
                                        @Override
                                        public void onAddressClick() {
                                            // 处理地址管理逻辑
                                            startActivity(new Intent(LiveBroadcastInfoActivity.this, AdressActivity.class));
                                        }
                                    })
                                    .setOnConfirmOrderListener((remark, skuId, specName, num, price) -> {
                                        // The dialog passes back remark, sku id, spec name,
                                        // quantity and price; price is only logged and is not
                                        // passed on to order creation.
                                        Log.d(TAG, "Dialog回传 → remark=" + remark + ", skuId=" + skuId +
                                                ", spec=" + specName + ", num=" + num + ", price=" + price);

                                        // Goes on with the dialog's choices and reads address and
                                        // goods from the stored settlement.
                                        getCreateOrder(remark, skuId, specName, num);
                                    })
                                    .show();
                        } else {
                            Toast.makeText(LiveBroadcastInfoActivity.this, cartSettleMentResultBean.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    //数据请求失败,失败的问题暂时弹出来，用户可见
                    Log.d(TAG, "购物车结算/立即购买: " + e.getMessage());
                    // The exception message is shown to the user as it is.
                    Toast.makeText(LiveBroadcastInfoActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(String e) {
                    //数据请求错误
                    Log.d(TAG, "购物车结算/立即购买: " + e);
                    Toast.makeText(LiveBroadcastInfoActivity.this, e, Toast.LENGTH_LONG).show();
                }
            });
        }
    /**
     * @Description: 创建订单去支付
     * @Param: [remark, skuId, specName, num]
     * @return: void
     */
    private void getCreateOrder(String remark, int skuId, String specName, int num) {

        // Needs a settlement with an address; without one no order request is sent and the user is
        // asked to choose an address.
        if (cartSettleMentResultBean == null
                || cartSettleMentResultBean.getData() == null
                || cartSettleMentResultBean.getData().getAddress() == null) {
            Toast.makeText(this, "请先选择收货地址", Toast.LENGTH_SHORT).show();
            return;
        }
        // 1、公共参数
        PublicBean common = new PublicBean(deviceId, getPhoneUserId());
        // 2、数据类
        CartSettleMentResultBean.Data settleData = cartSettleMentResultBean.getData();
        CartSettleMentResultBean.Data.Adress address = settleData.getAddress();
        // Only the first goods entry becomes the order item, so settlement must return at least
        // one; an empty list would throw here.
        CartSettleMentResultBean.Data.GoodsList goods = settleData.getGoods_list().get(0);
        // 3、构建创建订单请求体
        CreatOrderBean creatOrderBean = new CreatOrderBean();

        // The order's user id comes from getPhoneUserId, like the common parameters, not from the
        // ID stored in preferences.
        creatOrderBean.setUser_id(getPhoneUserId());          // 用户ID
        // ----- 直播间业务字段 -----
        creatOrderBean.setLive_id(liveRoomId);
        // When the room details have not arrived the anchor id is sent as 0.
        creatOrderBean.setAnchor_id(liveDetailResultBean != null && liveDetailResultBean.getData() != null
                ? liveDetailResultBean.getData().getAnchor_id() : 0);
        creatOrderBean.setLive_session_id(liveSessionId);
        creatOrderBean.setOrder_source(1);                    // 1-直播间

        // The pay type value goes with the WeChat pay step this order leads to.
        creatOrderBean.setPay_type(1);

        // 地址
        creatOrderBean.setReceiver_name(address.getReceiver_name());
        creatOrderBean.setReceiver_phone(address.getReceiver_phone());
        creatOrderBean.setProvince_name(address.getProvince_name());
        creatOrderBean.setCity_name(address.getCity_name());
        creatOrderBean.setDistrict_name(address.getDistrict_name());
        // The full address is used when present, and the detail address only when the full one is
        // null.
        creatOrderBean.setDetail_address(
                address.getFull_address() != null ? address.getFull_address() : address.getDetail_address()
        );

        // 费用
        creatOrderBean.setDiscount_amount(0.00);
        // The discount, coupon, freight, system and points amounts are all sent as 0.00; the order
        // carries no reductions from this page.
        creatOrderBean.setCoupon_amount(0.00);
        creatOrderBean.setFreight_amount(0.00);
        creatOrderBean.setSystem_amount(0.00);
        creatOrderBean.setPoints_amount(0.00);

        // 用户备注（字段名：user_remark）
        creatOrderBean.setUser_remark(remark);

        // 4、商品项（必须组装完整）
        CreatOrderBean.Itemlist item = new CreatOrderBean.Itemlist();
        // Goods id, name and cover come from the settlement, while sku, spec and quantity come
        // from the dialog's choices below.
        item.setGoods_id(goods.getGoods_id());      // spu_id
        item.setSku_id(skuId);                     // sku_id ✅
        item.setGoods_name(goods.getGoods_name());
        item.setGoods_img(goods.getCover_image());
        item.setSpec_name(specName);                // ✅ 规格文字
        item.setGoods_num(num);                    // ✅ 真实数量

        // 该商品订单项费用
        item.setDiscount_price(0.00);
        // The item's coupon, freight, system and points prices are all 0.00, like the discount
        // price above.
        item.setCoupon_price(0.00);
        item.setFreight_price(0.00);
        item.setSystem_price(0.00);
        item.setPoints_price(0.00);

        // The order always holds exactly one item.
        List<CreatOrderBean.Itemlist> itemList = new ArrayList<>();
        itemList.add(item);
        creatOrderBean.setItem_list(itemList);

        // 5、公共参数
        creatOrderBean.setCommon(common);

        // 6、请求接口
        sendEncryptedPostRequest(Apitool.getCreateOrderUrl(), creatOrderBean, CreatOrderResultBean.class,
                new NetworkCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        Log.d(TAG, "创建订单-支付: " + obj.toString());
                        if (obj instanceof CreatOrderResultBean) {
                            CreatOrderResultBean resultBean = (CreatOrderResultBean) obj;
                            // Only code 200 leads to payment; the pay parameters from the reply
                            // are passed through unchanged.
                            if (resultBean.getCode() == 200) {
                                getWXPay(
                                        resultBean.getData().getPay_params().getAppid(),
                                        resultBean.getData().getPay_params().getPartnerid(),
                                        resultBean.getData().getPay_params().getPrepayid(),
                                        resultBean.getData().getPay_params().getNoncestr(),
                                        resultBean.getData().getPay_params().getTimestamp(),
                                        resultBean.getData().getPay_params().getSign()
                                );
                            } else {
                                // A rejected order shows the server's message and no pay request
                                // is sent.
                                Toast.makeText(LiveBroadcastInfoActivity.this, resultBean.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "创建订单-支付: " + e.getMessage());
                        Toast.makeText(LiveBroadcastInfoActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(String e) {
                        Log.d(TAG, "创建订单-支付: " + e);
                        Toast.makeText(LiveBroadcastInfoActivity.this, e, Toast.LENGTH_LONG).show();
                    }
                });
    }
    /**
     * @Description: 微信支付
     * @Param: [appid, partnerid, prepayid, noncestr, timestamp, sign]
     * @return: void
     */
    private void getWXPay(String appid, String partnerid, String prepayid, String noncestr, String timestamp, String sign) {
        // Each field of the pay request is copied from the order reply except the package value.
        PayReq req = new PayReq();
        req.appId = appid;
        req.partnerId = partnerid;
        req.prepayId = prepayid;
        // Sign=WXPay is the fixed package value the WeChat app payment request uses.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = noncestr;
        req.timeStamp = timestamp;
        req.sign = sign;

        // Sent through the API registered in initWxApi.
        mWxApi.sendReq(req);
    }
    /**
     * @Description: 直播间详情
     * @Param: []
     * @return: void
     */
    private void getLiveDetail() {
        //1.公共请求参数
        PublicBean common = new PublicBean(deviceId, getPhoneUserId());
        //2.组装数据类
        LiveDetailBean liveDetailBean = new LiveDetailBean(common, liveSessionId);
        //3.请求
        sendEncryptedPostRequest(Apitool.getLiveDetailUrl(), liveDetailBean, LiveDetailResultBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object obj) {
                Log.d(TAG, "用户端直播间详情: " + obj.toString());
                //解析
                if (obj instanceof LiveDetailResultBean) {
                    // Stored before the code check, so the description click and order creation
                    // also see a reply that failed.
                    liveDetailResultBean = (LiveDetailResultBean) obj;
                    if (liveDetailResultBean.getCode() == 200) {
                        // The cover image of the room is loaded into the avatar view.
                        Glide.with(LiveBroadcastInfoActivity.this).load(liveDetailResultBean.getData().getCover()).into(ivAvatar);
                        tvAnchorName.setText(liveDetailResultBean.getData().getTeacher_name());
                        // 绑定关注状态（和接口字段名对齐：is_followed）
                        isFollowed = liveDetailResultBean.getData().getIs_followed();
                        // Same styling as the follow reply in getFollow; the two branches must
                        // stay in step.
                        if (isFollowed == 1) {
                            // 已关注
                            tvFollow.setText("已关注");
                            tvFollow.setTextColor(Color.parseColor("#ffdc2626")); // 红色文字
                           tvFollow.setBackgroundResource(R.drawable.background_class_bg);
                        } else {
                            // 未关注
                            tvFollow.setText("关注");
                            tvFollow.setTextColor(Color.parseColor("#ffffffff")); // 白色文字
                            tvFollow.setBackgroundResource(R.drawable.bg_progress_red); // 红色背景
                        }
                    } else {
                        // A code other than 200 leaves the name, image and follow button as they
                        // were.
                        Toast.makeText(LiveBroadcastInfoActivity.this, liveDetailResultBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "用户端直播间详情失败: " + e.getMessage());
                Toast.makeText(LiveBroadcastInfoActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String e) {
                Log.d(TAG, "用户端直播间详情错误: " + e);
                Toast.makeText(LiveBroadcastInfoActivity.this, e, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * @Description: EventBus 消息回调（暂不处理）
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusReceiveMessageEvent event) {
    }

}
