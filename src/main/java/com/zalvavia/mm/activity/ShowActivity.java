/*
 * Runs the app's main tabbed screen and routes deep links, pending course shares and the socket
 * service around it. onCreate first checks for course ids parked in the "userInfo" preferences and
 * forwards to CourseMessageInfoActivity if both are set. Otherwise it decodes a link payload with
 * AES128ECB into a HandleBean, and updateDecryptDataUI either starts a user-info login, whose
 * callbacks rerun initUI, or opens or parks a shared course. initUI wires the RadioGroup and
 * ViewPager and asks the server for startup flags; the reply picks a four-page or three-page
 * adapter, and both tab mappings key off which adapter field is set. onResume restarts and rebinds
 * SocketClientService, onPause unbinds it and onDestroy stops it.
 */
package com.zalvavia.mm.activity;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.MyFragmentPagerAdapter;
import com.zalvavia.mm.adapter.NewMyFragmentPagerAdapter;
import com.zalvavia.mm.bean.DecryptDataBean;
import com.zalvavia.mm.bean.HandleBean;
import com.zalvavia.mm.bean.NoticeBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.StratControlBean;
import com.zalvavia.mm.bean.UserAgreementBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.bean.UserInfoMessageBean;
import com.zalvavia.mm.dialog.NoRegistrationPasswordDialog;
import com.zalvavia.mm.tool.AES128ECB;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.tool.DensityUtil;
import com.zalvavia.mm.tool.ImmersiveStatusBarUtil;
import com.zalvavia.mm.tool.ParameterTool;
import com.zalvavia.mm.websocket.SocketClientService;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;

/**
 * Acts as both the RadioGroup listener and the ViewPager page listener. A tapped button moves the
 * pager, and a settling pager re-checks the matching button, so the two mappings below must stay
 * in step.
 */
public class ShowActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
    /**
     * These indices 0 to 3 match the four-page mapping used by onCheckedChanged when the forum tab
     * is present.
     */
    public static final int PAGE_ONE = 0;
    public static final int PAGE_TWO = 1;
    public static final int PAGE_THREE = 2;
    public static final int PAGE_FOUR = 3;
    /**
     * Holds the payload decoded from the most recent link in handleWakeUp; each new link
     * overwrites it.
     */
    private HandleBean handleBean;
    private static final String TAG = "ShowActivity";
    /**
     * Static, so it lasts for the whole process: once a password-prompt decision is made, later
     * initUI runs and recreated instances skip the check.
     */
    private static boolean sHasHandledPwdDialog = false;
    /**
     * Kept so that getToastDialog can dismiss a popup that is still showing before it inflates a
     * new one.
     */
    private PopupWindow popupWindow;
    private View contentView;
    /**
     * Refreshed from preferences in onResume; initUI reads its own local copy instead.
     */
    private String password;
    /**
     * Read in onResume and true by default. The user-info callbacks check it to decide whether to
     * offer the WeChat binding dialog when the account has an empty openid.
     */
    private boolean isFirstLogin;
    private boolean isChage;
    private IWXAPI mWxApi;
    /**
     * Set when a WeChat auth request is sent; in this class it is only logged.
     */
    private boolean isFirst = false;
    private boolean isAgainChage = false;
    private SocketClientService.SocketClientBinder binder;
    private SocketClientService sClientService;
    private WebSocketClient webSocketClient;
    /**
     * Holds the start intent from startSClientServiceNow so that stopWebSocketServiceCompletely
     * can stop the same service. It stays null if onResume never reached the reconnect, for
     * example while logged out.
     */
    private Intent intent;
    private Intent bindIntent;
    private RadioGroup rgAll;
    /**
     * startControl assigns this one when the forum flag is on (four pages). Until that reply
     * arrives both adapter fields are null, and the four-page tab mapping is assumed.
     */
    private MyFragmentPagerAdapter myFragmentPagerAdapter;
    private ViewPager viewPager;
    private RadioButton rbTodayMessage;
    private RadioButton rbTodaycourse;
    private RadioButton rbForum;
    private RadioButton rbUser;
    /**
     * Records the last mode passed to setImmersiveMode.
     */
    private ImmersiveStatusBarUtil.Mode currentMode = ImmersiveStatusBarUtil.Mode.NORMAL;
    /**
     * True while a login started from a link is fetching user info. While it is set, onCreate
     * returns before initUI and onResume does nothing; getHUserInfo's callbacks clear it on the UI
     * thread and then call initUI.
     */
    private boolean isHandlingLogin = false;
    /**
     * Set by startControl when the forum flag is off. A non-null value switches onCheckedChanged
     * and updateRadioButtonStates to the three-page mapping.
     */
    private NewMyFragmentPagerAdapter newMyFragmentPagerAdapter;
    /**
     * The tab to open first; getData applies it. onRestoreInstanceState fills it from the saved
     * "current_tab".
     */
    private int currentTabPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        // The requests started from initUI read deviceId, and elsewhere in this class an empty
        // deviceId is answered by calling this same method, so it is called before anything else.
        getPhoneOnlyTag();
        Log.d("DeepLink", "=== ShowActivity onCreate 开始 ===");
        Log.d("DeepLink", "Intent: " + getIntent());
        Log.d("DeepLink", "Intent Data: " + getIntent().getData());
        Log.d("DeepLink", "Intent Action: " + getIntent().getAction());
        // These keys are written by updateDecryptDataUI when a shared course link arrives while no
        // user is stored. A later launch can then open the course directly.
        SharedPreferences intentSP = getSharedPreferences("userInfo", MODE_PRIVATE);
        int courseId = intentSP.getInt("courseId", 0);
        int column_course_plan_id = intentSP.getInt("column_course_plan_id", 0);
        Log.e("ShowActivity", "onCreate:courseId: " + courseId + "column_course_plan_id" + column_course_plan_id);
        // Both ids must be non-zero. The default of 0 means nothing is parked, and the normal tab
        // screen is built instead.
        if (courseId != 0 && column_course_plan_id != 0) {
            Intent intent = new Intent(ShowActivity.this, CourseMessageInfoActivity.class);
            intent.putExtra("courseId", courseId);
            intent.putExtra("column_course_plan_id", column_course_plan_id);
            // CLEAR_TOP with SINGLE_TOP reuses an existing CourseMessageInfoActivity in the task
            // instead of stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Finishing here keeps Back from returning to a tab screen that was never built.
            ShowActivity.this.finish();
        } else {
            // A link that opened no other screen and started no login leaves this one to show the tabs.
            if (handleDeepLinkImmediately() && (isFinishing() || isHandlingLogin)) {
                // When a login was started, initUI is not skipped for good: getHUserInfo's
                // callbacks run it once the request finishes.
                return;
            }
            initUI();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewPager != null) {
            // Saved under the same key that onRestoreInstanceState reads back, so the open tab
            // survives recreation.
            outState.putInt("current_tab", viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to tab 0 when the key is absent.
            currentTabPosition = savedInstanceState.getInt("current_tab", 0);
        }
    }

    /**
     * Can run more than once: from onCreate, and again from getHUserInfo's callbacks after a login
     * from a link. Each run finds the views again and resends the notice and startup-control
     * requests.
     */
    private void initUI() {
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        // ID and password are read before the requests so that the password-prompt check below
        // sees the stored values. The user-info callbacks commit fresh values before they call
        // this method.
        int id = sharedPreferences.getInt("ID", 0);
        String password = sharedPreferences.getString("password", "");
        // Must come before startControl. That request's callback uses viewPager and rbForum, which
        // are found here.
        getData();
        checkNavigationBarStatus();
        getAnnouncement();
        startControl();
        // mWxApi exists only after initUI, and requestWechatLogin, reached from the binding
        // dialog, uses it.
        mWxApi = WXAPIFactory.createWXAPI(this, ParameterTool.APP_ID, true);
        mWxApi.registerApp(ParameterTool.APP_ID);
        // Draws edge to edge with a transparent status bar and dark status icons.
        // checkNavigationBarStatus then lifts the tab bar above the bottom system inset.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (windowInsetsController != null) {
            windowInsetsController.setAppearanceLightStatusBars(true);
        }
        setupImmersiveMode();
        DensityUtil.setDensity(getApplication(), this);
        if (sHasHandledPwdDialog) {
            Log.d(TAG, "本次进程已处理过密码弹窗，跳过");
        } else {
            // A true "fresh_login" is used up here: it is reset to false and suppresses the prompt
            // for the rest of the process.
            boolean freshLogin = sharedPreferences.getBoolean("fresh_login", false);
            boolean hasShownPwdDialog = sharedPreferences.getBoolean("has_shown_pwd_dialog", false);
            if (freshLogin) {
                Log.d(TAG, "刚登录完成，本次跳过密码弹窗");
                sharedPreferences.edit().putBoolean("fresh_login", false).apply();
                sHasHandledPwdDialog = true;
            } else if (password.equals("0") && id > 0 && !hasShownPwdDialog) {
                Log.d(TAG, "冷启动且未设密码，弹出密码弹窗");
                getNoSetPasswordDialog();
                sharedPreferences.edit().putBoolean("has_shown_pwd_dialog", true).apply();
                sHasHandledPwdDialog = true;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new link, which is what handleDeepLink reads.
        setIntent(intent);
        // The Handler is tied to the main thread's looper, so handleDeepLink runs on the UI thread
        // 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handleDeepLink();
            }
        }, 500);
    }

    /**
     * Unlike handleDeepLinkImmediately, this path also accepts an https link with one fixed host.
     * Both kinds go through handleWakeUp, and any other URI is ignored.
     */
    private void handleDeepLink() {
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            Uri data = intent.getData();
            Log.d("DeepLink", "收到DeepLink: " + data.toString());
            if ("qihuangxueshe".equals(data.getScheme()) && "open".equals(data.getHost())) {
                handleWakeUp(data);
            }
            else if ("https".equals(data.getScheme()) && "example.com".equals(data.getHost())) {
                Log.d("DeepLink", "App被HTTPS链接唤起");
                handleWakeUp(data);
            }
        }
    }

    /**
     * Reads the "data" query parameter, decrypts it with AES128ECB.decryptNew and parses the JSON
     * into a HandleBean. If the decrypted text is null or empty, Gson returns null, and
     * updateDecryptDataUI then sends the user to the login screen.
     */
    private void handleWakeUp(Uri data) {
        Log.d("DeepLink", "直接获取参数:" + data.toString());
        Log.d("DeepLink", "data:" + data.getQueryParameter("data"));

        String data1 = data.getQueryParameter("data");
        Log.d("DeepLink", "data1:" + data1);
        String response2 = AES128ECB.decryptNew(data1);
        Log.d("DeepLink", "使用AES128ECB解密: " + response2);
        Gson gson = new Gson();
        handleBean = gson.fromJson(response2, HandleBean.class);
        updateDecryptDataUI(handleBean);
    }

    /**
     * First strips control characters, then every non-digit, so the trim has nothing left to
     * remove. For example, "12\n" becomes "12", "a1b2" becomes "12", and "null" becomes "", which
     * isValidParameter then rejects.
     */
    private String cleanParameter(String param) {
        if (param == null) return null;
        return param.replaceAll("[\\p{Cntrl}\\p{Cc}]", "")
                .replaceAll("\\D", "")
                .trim();
    }

    /**
     * Accepts only non-empty strings made entirely of digits. For example, "" gives false, "012"
     * gives true and "12a" gives false.
     */
    private boolean isValidParameter(String param) {
        if (param == null || param.isEmpty()) return false;
        for (int i = 0; i < param.length(); i++) {
            if (!Character.isDigit(param.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The toast is posted to the UI thread so this can be called from a network callback. The
     * switch to the login screen follows at once on the calling thread.
     */
    private void goToDefaultPageWithToast(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShowActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
        goToDefaultPage();
    }

    /**
     * Opens the login screen and finishes this one. updateDecryptDataUI uses it when a link
     * payload could not be parsed.
     */
    private void goToDefaultPage() {
        Intent intent = new Intent(this, NewLoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Handles only the custom-scheme link whose host is "open". It returns true whatever the
     * payload led to, which is why onCreate also checks isFinishing and isHandlingLogin before it
     * skips initUI.
     */
    private boolean handleDeepLinkImmediately() {
        Intent intent = getIntent();
        Log.e("ShowActivity", "handleDeepLinkImmediately: " + intent.getData());
        if (intent != null && intent.getData() != null) {
            Uri data = intent.getData();
            if ("qihuangxueshe".equals(data.getScheme()) && "open".equals(data.getHost())) {
                Log.d("DeepLink", "立即处理DeepLink唤醒");
                handleWakeUp(data);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A login from a link is still in flight; its callback rebuilds the screen, so no socket
        // or refresh work is started yet.
        if (isHandlingLogin) {
            Log.d("ShowActivity", "onResume: 跳过请求，正在处理登录");
            return;
        }
        SharedPreferences spf = getSharedPreferences("userInfo", MODE_PRIVATE);
        int id = spf.getInt("ID", 0);
        password = spf.getString("password", "");
        isFirstLogin = spf.getBoolean("isFirstLogin", true);
        spf.getString("openid", "");
        String wxCode = spf.getString("wxCode", "");
        // With no stored user (ID 0), none of the following runs: no badge clearing, no socket
        // service and no getHotFile call.
        if (id == 0) {
            Log.d("ShowActivity", "onResume: 用户未登录，跳过请求");
            return;
        }
        Log.e("ShowActivity", "wxCode: " + wxCode);
        Log.e("ShowActivity", "isFirstLogin: " + isFirstLogin);
        Log.e("ShowActivity", "isFirst: " + isFirst);
        // The badge clearing is only scheduled (one second later), so the socket reconnect starts
        // first.
        clearBadgeWhenAppResume();
        immediateReconnectWebSocket();
        getHotFile(1);
    }

    /**
     * Starts from a clean state every resume: unbind any old connection, null the service
     * references, start the service, then bind 300 ms later. The binding fills the references
     * again asynchronously in onServiceConnected.
     */
    private void immediateReconnectWebSocket() {
        Log.d("ShowActivity", "=== 立即重新连接 WebSocket 服务（同步）===");
        try {
            if (serviceConnection != null) {
                try {
                    unbindService(serviceConnection);
                    Log.d("ShowActivity", "已解绑旧的服务连接");
                } catch (IllegalArgumentException e) {
                    Log.w("ShowActivity", "解绑时未找到服务连接，继续");
                }
            }
        } catch (Exception e) {
            Log.e("ShowActivity", "清理旧绑定异常: " + e.getMessage());
        }
        binder = null;
        sClientService = null;
        webSocketClient = null;
        Log.d("ShowActivity", "立即启动 WebSocket 服务");
        // The service is started as well as bound, so it keeps running across the unbind in
        // onPause until onDestroy stops it.
        startSClientServiceNow();
        new Handler().postDelayed(() -> {
            Log.d("ShowActivity", "延迟后立即绑定服务");
            bindServiceNow();
        }, 300);
    }

    private void startSClientServiceNow() {
        Log.d("ShowActivity", "=== 立即启动 WebSocket 服务 ===");
        intent = new Intent(this, SocketClientService.class);
        // startService returns null when no service matches the intent. The result is only logged,
        // like the isServiceRunning check below, and neither changes what happens next.
        ComponentName componentName = startService(intent);
        Log.d("ShowActivity", "启动服务结果: " + (componentName != null ? "成功" : "失败"));
        if (isServiceRunning()) {
            Log.d("ShowActivity", "WebSocket 服务正在运行");
        } else {
            Log.e("ShowActivity", "WebSocket 服务未运行，启动失败");
        }
    }

    /**
     * Binding is asynchronous; a true result only means the request was accepted, and the
     * references arrive later in serviceConnection. A false result or an exception gets exactly
     * one retry after one second, and there is no further retry.
     */
    private void bindServiceNow() {
        Log.d("ShowActivity", "=== 立即绑定 WebSocket 服务 ===");
        try {
            Intent serviceIntent = new Intent(this, SocketClientService.class);
            boolean bindResult = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            Log.d("ShowActivity", "bindService 调用结果: " + bindResult);
            if (!bindResult) {
                Log.e("ShowActivity", "bindService 调用失败，将在1秒后重试");
                new Handler().postDelayed(() -> {
                    boolean retryResult = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
                    Log.d("ShowActivity", "重试 bindService 结果: " + retryResult);
                }, 1000);
            }
        } catch (Exception e) {
            Log.e("ShowActivity", "bindService 异常: " + e.getMessage());
            new Handler().postDelayed(() -> {
                try {
                    Intent retryIntent = new Intent(this, SocketClientService.class);
                    boolean retryResult = bindService(retryIntent, serviceConnection, BIND_AUTO_CREATE);
                    Log.d("ShowActivity", "异常后重试 bindService 结果: " + retryResult);
                } catch (Exception ex) {
                    Log.e("ShowActivity", "重试绑定异常: " + ex.getMessage());
                }
            }, 1000);
        }
    }


    /**
     * The cast to SocketClientBinder only works when the service runs in this process and returns
     * that binder. onServiceDisconnected only logs, so the old references stay until the next
     * unbind or reconnect clears them.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("CourseMessageInfoActivity", "服务与活动成功绑定");
            binder = (SocketClientService.SocketClientBinder) service;
            sClientService = binder.getService();
            webSocketClient = sClientService.client;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("CourseMessageInfoActivity", "服务与活动成功断开");
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding on every pause does not stop the started service; onResume rebinds it.
        unbindWebSocketService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause has usually unbound already, so the unbind inside normally throws
        // IllegalArgumentException, which unbindWebSocketService catches before stopService runs.
        stopWebSocketServiceCompletely();
        Log.e("ShowActivity", "onDestroy: ShowActivity销毁");
    }

    /**
     * The finally block clears the three references whether the unbind succeeds, was already done
     * or fails another way.
     */
    private void unbindWebSocketService() {
        Log.d("ShowActivity", "开始解绑WebSocket服务");
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                Log.d("ShowActivity", "WebSocket服务已解绑");
            }
        } catch (IllegalArgumentException e) {
            Log.w("ShowActivity", "解绑服务时发生异常（可能已解绑）: " + e.getMessage());
        } catch (Exception e) {
            Log.e("ShowActivity", "解绑服务异常: " + e.getMessage());
        } finally {
            binder = null;
            sClientService = null;
            webSocketClient = null;
        }
    }

    private void stopWebSocketServiceCompletely() {
        Log.d("ShowActivity", "开始完全停止WebSocket服务");
        try {
            unbindWebSocketService();
            // intent is non-null only if startSClientServiceNow ran, so a screen that never
            // reconnected (for example while logged out) skips stopService.
            if (intent != null) {
                boolean stopResult = stopService(intent);
                Log.d("ShowActivity", "调用 stopService" + ", 返回值: " + stopResult);
            }
        } catch (Exception e) {
            Log.e("ShowActivity", "停止WebSocket服务异常: " + e.getMessage());
        } finally {
            intent = null;
            bindIntent = null;
            Log.d("ShowActivity", "WebSocket服务相关引用已清空");
        }
    }

    /**
     * Scans the running-service list for SocketClientService's class name. Any exception is logged
     * and counted as not running.
     */
    private boolean isServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SocketClientService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("TAG", "检查服务运行状态失败", e);
        }
        return false;
    }

    private void clearBadgeWhenAppResume() {
        // Runs one second after the resume, on the main thread, and logs any failure instead of
        // throwing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("ShowActivity", "应用回到前台，安全清除角标");
                    clearNotificationsSafely();
                    Log.d("ShowActivity", "前台角标清除完成");
                } catch (Exception e) {
                    Log.e("ShowActivity", "清除前台角标失败", e);
                }
            }
        }, 1000);
    }

    /**
     * For the primary user it cancels all of this app's notifications. Otherwise it cancels this
     * package's active notifications one by one. A SecurityException from either path falls back
     * to the push library's clear call.
     */
    private void clearNotificationsSafely() {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.w("ShowActivity", "NotificationManager为空");
                return;
            }
            if (isCurrentUserContext()) {
                notificationManager.cancelAll();
                Log.d("ShowActivity", "成功清除当前用户的通知");
            } else {
                Log.w("ShowActivity", "非当前用户上下文，跳过清除通知操作");
                clearAppSpecificNotifications(notificationManager);
            }
        } catch (SecurityException e) {
            Log.w("ShowActivity", "清除通知权限不足，使用备用方案: " + e.getMessage());
            clearAppSpecificNotificationsFallback();
        } catch (Exception e) {
            Log.e("ShowActivity", "清除通知异常", e);
        }
    }

    private boolean isCurrentUserContext() {
        try {
            // This relies on the handle's hashCode matching the numeric user id. Zero is the
            // primary user, so a secondary user or work profile takes the per-notification path.
            int userId = android.os.Process.myUserHandle().hashCode();
            Log.d("ShowActivity", "当前用户ID: " + userId);
            return userId == 0;
        } catch (Exception e) {
            Log.w("ShowActivity", "检查用户上下文失败", e);
            return false;
        }
    }

    private void clearAppSpecificNotifications(NotificationManager notificationManager) {
        try {
            StatusBarNotification[] activeNotifications =
                    notificationManager.getActiveNotifications();
            if (activeNotifications == null) {
                return;
            }
            Log.d("ShowActivity", "发现 " + activeNotifications.length + " 个活跃通知");
            int clearedCount = 0;
            // Only notifications whose package matches this app are cancelled, by their id, and
            // the count is logged. For example, three active notifications of which two belong to
            // this app cancel two.
            for (StatusBarNotification notification : activeNotifications) {
                if (notification != null &&
                        getPackageName().equals(notification.getPackageName())) {
                    notificationManager.cancel(notification.getId());
                    clearedCount++;
                    Log.d("ShowActivity", "清除应用通知 ID: " + notification.getId());
                }
            }
            Log.d("ShowActivity", "成功清除 " + clearedCount + " 个应用通知");
        } catch (SecurityException e) {
            Log.w("ShowActivity", "获取活跃通知权限不足: " + e.getMessage());
            clearAppSpecificNotificationsFallback();
        } catch (Exception e) {
            Log.e("ShowActivity", "清除特定通知异常", e);
        }
    }

    private void clearAppSpecificNotificationsFallback() {
        try {
            // Clears the notifications shown through JPush; it is reached when the platform calls
            // throw SecurityException.
            JPushInterface.clearAllNotifications(this);
            Log.d("ShowActivity", "使用极光推送备用方案清除通知");
        } catch (Exception e) {
            Log.e("ShowActivity", "备用清除方案也失败", e);
        }
    }

    /**
     * Three-page layout: course is 0, message is 1, user is 2. Four-page layout: course is 0,
     * forum is 1, message is 2, user is 3. For example, tapping the message button selects page 1
     * in the first layout and page 2 in the second.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (newMyFragmentPagerAdapter != null) {
            if (checkedId == R.id.rb_today_course) {
                viewPager.setCurrentItem(0);
            } else if (checkedId == R.id.rb_today_message) {
                viewPager.setCurrentItem(1);
            } else if (checkedId == R.id.rb_user) {
                viewPager.setCurrentItem(2);
            }
        } else {
            if (checkedId == R.id.rb_today_message) {
                viewPager.setCurrentItem(2);
            } else if (checkedId == R.id.rb_today_course) {
                viewPager.setCurrentItem(0);
            } else if (checkedId == R.id.rb_forum) {
                viewPager.setCurrentItem(1);
            } else if (checkedId == R.id.rb_user) {
                viewPager.setCurrentItem(3);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The buttons are synced only when a scroll starts settling, after a swipe is released or
        // during a smooth scroll. At that point getCurrentItem already returns the target page;
        // onPageSelected does nothing.
        if (state == ViewPager.SCROLL_STATE_SETTLING) {
            updateRadioButtonStates(viewPager.getCurrentItem());
        }
    }

    /**
     * Resets selected, checked and focus on all four buttons, then marks the one that matches
     * position under the active layout. A position with no case, such as 3 in the three-page
     * layout, leaves every button unchecked. Checking a button here fires onCheckedChanged, which
     * asks for the page the pager is already on.
     */
    private void updateRadioButtonStates(int position) {
        rbTodayMessage.setSelected(false);
        rbTodaycourse.setSelected(false);
        rbForum.setSelected(false);
        rbUser.setSelected(false);
        rbTodayMessage.setChecked(false);
        rbTodaycourse.setChecked(false);
        rbForum.setChecked(false);
        rbUser.setChecked(false);
        rbTodayMessage.clearFocus();
        rbTodaycourse.clearFocus();
        rbForum.clearFocus();
        rbUser.clearFocus();
        if (newMyFragmentPagerAdapter != null) {
            switch (position) {
                case 0:
                    rbTodaycourse.setSelected(true);
                    rbTodaycourse.setChecked(true);
                    break;
                case 1:
                    rbTodayMessage.setSelected(true);
                    rbTodayMessage.setChecked(true);
                    break;
                case 2:
                    rbUser.setSelected(true);
                    rbUser.setChecked(true);
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    rbTodaycourse.setSelected(true);
                    rbTodaycourse.setChecked(true);
                    break;
                case 1:
                    rbForum.setSelected(true);
                    rbForum.setChecked(true);
                    break;
                case 2:
                    rbTodayMessage.setSelected(true);
                    rbTodayMessage.setChecked(true);
                    break;
                case 3:
                    rbUser.setSelected(true);
                    rbUser.setChecked(true);
                    break;
            }
        }
        // Invalidating forces a redraw so selector drawables that depend on the selected state
        // update at once.
        rbTodayMessage.invalidate();
        rbTodaycourse.invalidate();
        rbForum.invalidate();
        rbUser.invalidate();
    }

    /**
     * Sets the tab bar's bottom margin to the current inset rather than adding to it, so repeated
     * inset dispatches don't pile up. For example, a 48 px navigation bar gives a 48 px margin.
     * The layout params are cast to RelativeLayout's, so the RadioGroup must sit in a
     * RelativeLayout.
     */
    private void adjustLayoutForNavigationBar(int navigationBarHeight) {
        RadioGroup radioGroup = findViewById(R.id.rg_all);
        if (radioGroup != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) radioGroup.getLayoutParams();
            params.bottomMargin = navigationBarHeight;
            radioGroup.setLayoutParams(params);
        }
    }

    private void getData() {
        viewPager = findViewById(R.id.view_pager);
        rbTodayMessage = findViewById(R.id.rb_today_message);
        rbTodaycourse = findViewById(R.id.rb_today_course);
        rbForum = findViewById(R.id.rb_forum);
        rbUser = findViewById(R.id.rb_user);
        rgAll = findViewById(R.id.rg_all);
        rgAll.setOnCheckedChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        // These defaults mark the course tab, but updateRadioButtonStates below resets all buttons
        // and marks the tab for currentTabPosition, so that call decides the final state.
        rbTodayMessage.setSelected(false);
        rbTodaycourse.setSelected(true);
        rbForum.setSelected(false);
        rbUser.setSelected(false);
        // ViewPager raises any limit below 1 to 1, so one page on each side stays alive.
        viewPager.setOffscreenPageLimit(0);
        // No adapter is set yet; startControl attaches one when its reply arrives. Since both
        // adapter fields are still null, the four-page button mapping is used for this first sync.
        viewPager.setCurrentItem(currentTabPosition);
        updateRadioButtonStates(currentTabPosition);
    }

    @Override
    protected void setupImmersiveMode() {
        setImmersiveMode(ImmersiveStatusBarUtil.Mode.NORMAL, true);
    }

    @Override
    protected void setImmersiveMode(ImmersiveStatusBarUtil.Mode mode, boolean isLightMode) {
        currentMode = mode;
        ImmersiveStatusBarUtil.setImmersiveStatusBar(this, mode, isLightMode);
    }

    /**
     * Sends {"data": cipher}, where the cipher is the AES128ECB-encrypted JSON of the user id and
     * device info, and decrypts the reply into UserInfoMessageBean. On code 200 the profile is
     * committed to "userInfo", then isHandlingLogin is cleared and initUI rerun on the UI thread.
     * A network failure is only logged, and a non-200 code only shows its message.
     */
    private void getUserInfo(int id) {
        Log.e(TAG, "getUserInfo: " + deviceId);
        if (TextUtils.isEmpty(deviceId)) {
            getPhoneOnlyTag();
        }
        OkHttpClient httpClient = new OkHttpClient();
        Gson gson = new Gson();
        PublicBean publicBean = new PublicBean(deviceId, id);

        UserInfoBean userInfoBean = new UserInfoBean();
        UserInfoBean.Data userInfoBeanData = new UserInfoBean.Data(id, publicBean);
        userInfoBean.setData(userInfoBeanData);
        String encryptedData = AES128ECB.encrypt(gson.toJson(userInfoBean.getData()));
        Log.e(TAG, "getPhoneCode获取个人信息: " + encryptedData);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", encryptedData);
            String originalJson = jsonObject.toString();
            Log.e(TAG, "getPhoneCode获取个人信息originalJson: " + originalJson);
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json;charset=utf-8"), originalJson
            );
            Request request = new Request.Builder()
                    .url(Apitool.getUserInfoUrl()).post(requestBody)
                    .build();
            Call call = httpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "onFailure获取个人信息: " + e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseData = response.body().string();
                    Log.d(TAG, "onResponse获取个人信息: " + responseData);
                    String decryptData = AES128ECB.decrypt(responseData);
                    Log.e(TAG, "onResponse获取个人信息解密: " + decryptData);
                    Gson gson = new Gson();
                    UserInfoMessageBean baseData = gson.fromJson(decryptData, UserInfoMessageBean.class);
                    if (baseData != null) {
                        if (baseData.getCode() == 200) {
                            String name = baseData.getData().getName();
                            String headimgurl = baseData.getData().getHeadimgurl();
                            String phone = baseData.getData().getPhone();
                            String openId = baseData.getData().getOpenid();
                            int userId = baseData.getData().getId();
                            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                            SharedPreferences.Editor spfEditor = sharedPreferences.edit();
                            spfEditor.putString("name", name);
                            spfEditor.putString("headimgurl", headimgurl);
                            spfEditor.putInt("ID", userId);
                            spfEditor.putInt("identification", baseData.getData().getIdentification());
                            spfEditor.putString("phone", phone);
                            spfEditor.putString("openId", openId);
                            spfEditor.putString("nickname", baseData.getData().getNickname());
                            spfEditor.putString("password", baseData.getData().getPassword());
                            spfEditor.putString("unionid", baseData.getData().getUnionid());
                            spfEditor.putInt("is_department", baseData.getData().getIs_department());
                            spfEditor.putInt("identity_service", baseData.getData().getIdentity_service());
                            spfEditor.putString("mobile", baseData.getData().getMobile());
                            // commit is synchronous, so the new ID and password are on disk before
                            // the posted initUI reads them. The call runs on OkHttp's callback
                            // thread, not the UI thread.
                            spfEditor.commit();
                            Log.e(TAG, "onResponse: " + userId);
                            runOnUiThread(() -> {
                                isHandlingLogin = false;
                                initUI();
                            });
                            // The binding dialog is offered only when the account has no openid
                            // and onResume last read isFirstLogin as true.
                            if (isFirstLogin) {
                                if (baseData.getData().getOpenid().isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getChangeWxDialog();
                                        }
                                    });
                                }
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ShowActivity.this, baseData.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            });
        } catch (Exception e) {
            // JSONObject.put declares the checked JSONException; any exception while building the
            // request is rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
    }

    /**
     * Same encrypted request and profile storage as getUserInfo, but the device info carries an
     * extra 1. Network failure and non-200 replies also clear isHandlingLogin and rerun initUI, so
     * a login from a link that fails still ends on the tab screen.
     */
    private void getHUserInfo(int id) {
        Log.e(TAG, "getUserInfo: " + deviceId);
        if (TextUtils.isEmpty(deviceId)) {
            getPhoneOnlyTag();
        }
        OkHttpClient httpClient = new OkHttpClient();
        Gson gson = new Gson();
        PublicBean publicBean = new PublicBean(deviceId, id, 1);
        UserInfoBean userInfoBean = new UserInfoBean();
        UserInfoBean.Data userInfoBeanData = new UserInfoBean.Data(id, publicBean);
        userInfoBean.setData(userInfoBeanData);
        String encryptedData = AES128ECB.encrypt(gson.toJson(userInfoBean.getData()));
        Log.e(TAG, "getPhoneCode获取个人信息: " + encryptedData);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", encryptedData);
            String originalJson = jsonObject.toString();
            Log.e(TAG, "getPhoneCode获取个人信息originalJson: " + originalJson);
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json;charset=utf-8"), originalJson
            );
            Request request = new Request.Builder()
                    .url(Apitool.getUserInfoUrl()).post(requestBody)
                    .build();
            Call call = httpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "onFailure获取个人信息: " + e);
                    runOnUiThread(() -> {
                        isHandlingLogin = false;
                        initUI();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseData = response.body().string();
                    Log.d(TAG, "onResponse获取个人信息: " + responseData);
                    String decryptData = AES128ECB.decrypt(responseData);
                    Log.e(TAG, "onResponse获取个人信息解密: " + decryptData);
                    Gson gson = new Gson();
                    UserInfoMessageBean baseData = gson.fromJson(decryptData, UserInfoMessageBean.class);
                    if (baseData != null) {
                        if (baseData.getCode() == 200) {
                            String name = baseData.getData().getName();
                            String headimgurl = baseData.getData().getHeadimgurl();
                            String phone = baseData.getData().getPhone();
                            String openId = baseData.getData().getOpenid();
                            int userId = baseData.getData().getId();
                            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                            SharedPreferences.Editor spfEditor = sharedPreferences.edit();
                            spfEditor.putString("name", name);
                            spfEditor.putString("headimgurl", headimgurl);
                            spfEditor.putInt("ID", userId);
                            spfEditor.putInt("identification", baseData.getData().getIdentification());
                            spfEditor.putString("phone", phone);
                            spfEditor.putString("openId", openId);
                            spfEditor.putString("nickname", baseData.getData().getNickname());
                            spfEditor.putString("password", baseData.getData().getPassword());
                            spfEditor.putString("unionid", baseData.getData().getUnionid());
                            spfEditor.putInt("is_department", baseData.getData().getIs_department());
                            spfEditor.putInt("identity_service", baseData.getData().getIdentity_service());
                            spfEditor.putString("mobile", baseData.getData().getMobile());
                            spfEditor.commit();
                            Log.e(TAG, "onResponse: " + userId);
                            runOnUiThread(() -> {
                                isHandlingLogin = false;
                                initUI();
                            });
                            if (isFirstLogin) {
                                if (baseData.getData().getOpenid().isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getChangeWxDialog();
                                        }
                                    });
                                }
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isHandlingLogin = false;
                                    initUI();
                                    Toast.makeText(ShowActivity.this, baseData.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the user-info calls, the request body is plain JSON and only the reply is decrypted.
     * On code 200 the notice text is committed under "content" on the UI thread; other codes show
     * the server message, and network failure is only logged.
     */
    private void getAnnouncement() {
        OkHttpClient httpClient = new OkHttpClient();
        Gson gson = new Gson();
        PublicBean publicBean = new PublicBean(deviceId, null);
        UserAgreementBean.Data data = new UserAgreementBean.Data(publicBean);
        String json = gson.toJson(data);
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json;charset=utf-8"), json
        );
        Request request = new Request.Builder()
                .url(Apitool.getNoticeUrl()).post(requestBody)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure获取公告内容: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Log.d(TAG, "onResponse获取公告内容: " + responseData);
                String decryptData = AES128ECB.decrypt(responseData);
                Log.d(TAG, "onResponse获取公告内容解密: " + decryptData);
                Gson gson = new Gson();
                NoticeBean noticeBean = gson.fromJson(decryptData, NoticeBean.class);
                if (noticeBean != null) {
                    if (noticeBean.getCode() == 200) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                                SharedPreferences.Editor spfEditor = sharedPreferences.edit();
                                spfEditor.putString("content", noticeBean.getData().getContent());
                                spfEditor.commit();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ShowActivity.this, noticeBean.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Sends a WeChat auth request with the user-info scope. Nothing in this class receives the
     * response; the code only sets isFirst and isChage and commits "isChage". Without the app
     * installed, a dialog offers to download it.
     */
    private void requestWechatLogin() {
        if (isWeChatInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            mWxApi.sendReq(req);
            isFirst = true;
            isChage = true;
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            SharedPreferences.Editor spfEditor = sharedPreferences.edit();
            spfEditor.putBoolean("isChage", isChage);
            spfEditor.commit();
        } else {
            new AlertDialog.Builder(ShowActivity.this)
                    .setTitle("未安装微信")
                    .setMessage("是否前往下载？")
                    .setPositiveButton("下载", (dialog, which) -> downloadWeChat(ShowActivity.this))
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Checks for the WeChat package by name. NameNotFoundException, thrown when it is absent,
     * means false.
     */
    private boolean isWeChatInstalled() {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            installed = pm.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES) != null;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Tries the store app's market URI first. If starting it throws, for example because no app
     * handles that scheme, it opens the web store page instead; that second start is not guarded.
     */
    public static void downloadWeChat(Context mContext) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.tencent.mm"));
            mContext.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tencent.mm"));
            mContext.startActivity(intent);
        }
    }

    /**
     * The positive button leads to requestWechatLogin. The width is set after show so the dialog's
     * window exists; at 90% of the screen, a 1080 px wide display gives 972 px.
     */
    private void getChangeWxDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(ShowActivity.this)
                .setTitle("绑定微信")
                .setMessage("是否绑定微信？")
                .setPositiveButton("绑定", (dialog, which) -> {
                    requestWechatLogin();
                })
                .setNegativeButton("取消", null)
                .show();
        Window window = alertDialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.9);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Each inset dispatch on the content root sets the tab bar's bottom margin to the bottom
     * system inset. The insets are returned unconsumed so child views still receive them, and
     * requestApplyInsets forces a first dispatch right away.
     */
    private void checkNavigationBarStatus() {
        View rootView = findViewById(android.R.id.content);

        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            int navigationBarHeight = insets.getSystemWindowInsetBottom();
            adjustLayoutForNavigationBar(navigationBarHeight);
            return insets;
        });
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5, which rounds to
     * 28.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Sends the device info as plain JSON and decrypts the reply into StratControlBean. On code
     * 200 it stores five feature flags and, on the UI thread, attaches the pager adapter; the
     * forum flag is stored under "is_show_forum" from isShow_pick. A failed or non-200 reply
     * attaches no adapter from this call.
     */
    private void startControl() {
        OkHttpClient httpClient = new OkHttpClient();
        Gson gson = new Gson();
        PublicBean publicBean = new PublicBean(deviceId, null);
        UserAgreementBean.Data data = new UserAgreementBean.Data(publicBean);
        String json = gson.toJson(data);
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json;charset=utf-8"), json
        );
        Request request = new Request.Builder()
                .url(Apitool.getStratControlUrl()).post(requestBody)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure启动控制: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Log.d(TAG, "onResponse启动控制: " + responseData);
                String decryptData = AES128ECB.decrypt(responseData);
                Log.d(TAG, "onResponse启动控制: " + decryptData);
                Gson gson = new Gson();
                StratControlBean stratControlBean = gson.fromJson(decryptData, StratControlBean.class);
                if (stratControlBean != null) {
                    if (stratControlBean.getCode() == 200) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                                SharedPreferences.Editor spfEditor = sharedPreferences.edit();
                                spfEditor.putBoolean("is_show_forum", stratControlBean.getData().isShow_pick());
                                spfEditor.putBoolean("is_show_comment", stratControlBean.getData().isShow_comment());
                                spfEditor.putBoolean("is_show_activation_code", stratControlBean.getData().isShow_activation_code());
                                spfEditor.putBoolean("is_show_live", stratControlBean.getData().isShow_live());
                                spfEditor.putBoolean("is_course_back", stratControlBean.getData().isCourse_back());
                                spfEditor.commit();
                                // The forum tab decides which pager layout (four or three pages) is used
                                if (stratControlBean.getData().isShow_pick()) {
                                    rbForum.setVisibility(View.VISIBLE);
                                    myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
                                    viewPager.setAdapter(myFragmentPagerAdapter);
                                } else {
                                    rbForum.setVisibility(View.GONE);
                                    newMyFragmentPagerAdapter = new NewMyFragmentPagerAdapter(getSupportFragmentManager());
                                    viewPager.setAdapter(newMyFragmentPagerAdapter);
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ShowActivity.this, stratControlBean.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Another way to resolve a link payload: the still-encrypted data goes to the server through
     * sendEncryptedPostRequest, and a HandleBean result is handed to updateDecryptDataUI. It
     * refuses null, empty or literal "null" data and an empty device id, but still sends when the
     * user id is 0.
     */
    private void getDecryptDataUrl(String data) {
        Log.d("DeepLink", "=== getDecryptDataUrl 开始 ===");
        Log.d("DeepLink", "传入的加密数据: " + data);
        Log.d("DeepLink", "数据长度: " + (data != null ? data.length() : 0));

        if (data == null || data.isEmpty() || data.equals("null")) {
            Log.e("DeepLink", "getDecryptDataUrl: data 参数无效");
            Log.e("DeepLink", "data is null: " + (data == null));
            Log.e("DeepLink", "data is empty: " + (data != null && data.isEmpty()));
            Log.e("DeepLink", "data is 'null' string: " + (data != null && data.equals("null")));
            return;
        }
        try {
            String androidId = deviceId;
            int userId = getPhoneUserId();
            Log.d("DeepLink", "构建请求参数 - 设备ID: " + androidId);
            Log.d("DeepLink", "构建请求参数 - 用户ID: " + userId);
            if (androidId == null || androidId.isEmpty()) {
                Log.e("DeepLink", "设备ID为空，无法发送请求");
                return;
            }
            if (userId == 0) {
                Log.w("DeepLink", "用户ID为0（可能未登录），但仍尝试发送请求");
            }

            PublicBean publicBean = new PublicBean(androidId, userId);
            DecryptDataBean decryptDataBean = new DecryptDataBean();
            DecryptDataBean.Data dataObj = new DecryptDataBean.Data(data, 1, publicBean);
            decryptDataBean.setData(dataObj);
            String url = Apitool.getDecryptDataUrl();
            Log.d("DeepLink", "请求URL: " + url);
            // The logged payload and device id are cut to their first 50 and 10 characters.
            Log.d("DeepLink", "请求数据 - data: " + data.substring(0, Math.min(50, data.length())) + "...");
            Log.d("DeepLink", "请求数据 - dev: 1");
            Log.d("DeepLink", "请求数据 - android_id: " + androidId.substring(0, Math.min(10, androidId.length())) + "...");
            Log.d("DeepLink", "请求数据 - user_id: " + userId);
            Log.d("DeepLink", "准备发送加密POST请求");
            sendEncryptedPostRequest(url, decryptDataBean.getData(), HandleBean.class, new NetworkCallback() {
                @Override
                public void onSuccess(Object result) {
                    Log.d("DeepLink", "=== 解密请求成功 ===");
                    Log.d("DeepLink", "解密结果类型: " + (result != null ? result.getClass().getName() : "null"));
                    Log.d("DeepLink", "解密结果: " + result);
                    // Only a HandleBean result is acted on; any other type, including null, is
                    // just logged.
                    if (result instanceof HandleBean) {
                        HandleBean handleBean = (HandleBean) result;
                        Log.d("DeepLink", "解析为 HandleBean");
                        Log.d("DeepLink", "course_plan_id: " + handleBean.getCourse_plan_id());
                        Log.d("DeepLink", "service_share_column_id: " + handleBean.getService_share_column_id());
                        updateDecryptDataUI(handleBean);
                    } else {
                        Log.e("DeepLink", "解密结果类型不正确");
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e("DeepLink", "解密请求失败: " + e.getMessage());
                    e.printStackTrace();
                }

                @Override
                public void onError(String errorMessage) {
                    Log.e("DeepLink", "解密请求错误: " + errorMessage);
                }
            });
            Log.d("DeepLink", "sendEncryptedPostRequest 已调用");
        } catch (Exception e) {
            Log.e("DeepLink", "构建解密请求异常: " + e.getMessage(), e);
            e.printStackTrace();
        }
        Log.d("DeepLink", "=== getDecryptDataUrl 结束 ===");
    }

    // Handles a decrypted deep link payload: either a login hand-off or a shared course page
    private void updateDecryptDataUI(HandleBean handleBean) {
        if (handleBean != null) {
            if (handleBean.getType() != null) {
                if (handleBean.getType().equals("login")) {
                    // The uid string must parse as an int. A non-zero uid starts a login:
                    // isHandlingLogin is set before the request so that onCreate and onResume hold
                    // off until getHUserInfo's callback runs initUI. A uid of 0 goes straight to
                    // the login screen.
                    int uid = Integer.parseInt(handleBean.getUid());
                    if (uid != 0) {
                        isHandlingLogin = true;
                        getPhoneOnlyTag();
                        getHUserInfo(uid);
                    } else {
                        Intent intent = new Intent(this, NewLoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // The shared-course payload must carry a column id. String.valueOf never
                    // returns null (a null course id becomes the text "null"), so the null checks
                    // below always pass; bad values are caught later because cleaning leaves an
                    // empty string.
                    if (handleBean.getService_share_column_id() != null) {
                        String column_course_plan_id = String.valueOf(handleBean.getService_share_column_id());
                        String courseId = String.valueOf(handleBean.getCourse_plan_id());
                        Log.d("DeepLink", "courseId: " + courseId);
                        Log.d("DeepLink", "columnCoursePlanId: " + column_course_plan_id);
                        if (courseId != null) {
                            try {
                                // URL-decoding happens before cleaning so that percent-encoded
                                // characters become real characters, which cleanParameter then
                                // strips. For example, "12%0A" decodes to "12\n" and cleans to
                                // "12".
                                courseId = URLDecoder.decode(courseId, "UTF-8");
                                courseId = cleanParameter(courseId);
                            } catch (UnsupportedEncodingException e) {
                                Log.e("DeepLink", "URL解码失败", e);
                                courseId = null;
                            }
                        }
                        if (column_course_plan_id != null) {
                            try {
                                column_course_plan_id = URLDecoder.decode(column_course_plan_id, "UTF-8");
                                column_course_plan_id = cleanParameter(column_course_plan_id);
                            } catch (UnsupportedEncodingException e) {
                                Log.e("DeepLink", "URL解码失败", e);
                                column_course_plan_id = null;
                            }
                        }
                        if (column_course_plan_id != null && courseId != null) {
                            String[] fixParameters = courseId.split("[^0-9]");
                            if (fixParameters.length >= 2) {
                                courseId = fixParameters[0];
                                column_course_plan_id = fixParameters[1];
                                Log.d("DeepLink", "从粘连参数中分离 -  columnCoursePlanId: " + column_course_plan_id + ",courseId: " + courseId);
                            }
                        }
                        Log.d("DeepLink", "清洗后参数 -  columnCoursePlanId: " + column_course_plan_id + ",courseId: " + courseId);
                        Log.d("DeepLink", "验证前检查:");
                        Log.d("DeepLink", "courseId有效: " + isValidParameter(courseId) + ", 值: '" + courseId + "'");
                        Log.d("DeepLink", "columnCoursePlanId有效: " + isValidParameter(column_course_plan_id) + ", 值: '" + column_course_plan_id + "'");
                        // Both ids must be non-empty digit strings; otherwise the link is dropped
                        // and this screen stays as it is.
                        if (!isValidParameter(column_course_plan_id) || !isValidParameter(courseId)) {
                            Log.e("DeepLink", "缺少必要参数或参数无效");
                        } else {
                            try {
                                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                                int id = sharedPreferences.getInt("ID", 0);
                                Log.e("ShowActivity", "handleWakeUp: userId" + id);
                                if (id != 0) {
                                    // For example, course_plan_id 345 with column id 12 opens
                                    // CourseMessageInfoActivity with courseId 345 and
                                    // column_course_plan_id 12. If either value is "0", nothing
                                    // happens.
                                    if (!courseId.equals("0") && !column_course_plan_id.equals("0")) {
                                        Intent intent2 = new Intent(this, CourseMessageInfoActivity.class);
                                        intent2.putExtra("courseId", Integer.parseInt(courseId.trim()));
                                        intent2.putExtra("column_course_plan_id", Integer.parseInt(column_course_plan_id.trim()));
                                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent2);
                                        finish();
                                        Log.d("DeepLink", "跳转前检查:");
                                        Log.d("DeepLink", "courseId有效: " + Integer.parseInt(courseId.trim()));
                                        Log.d("DeepLink", "columnCoursePlanId有效: " + Integer.parseInt(column_course_plan_id.trim()));
                                    }
                                } else {
                                    // finish only schedules the close, so the preference writes
                                    // below still run. The ids parked here let the next
                                    // ShowActivity forward to the course once a user is stored.
                                    // Digit strings too long for an int make parseInt throw, and
                                    // the catch below logs it.
                                    Intent intent = new Intent(this, NewLoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                    SharedPreferences.Editor spfEditor = sharedPreferences.edit();
                                    spfEditor.putBoolean("firstIn", false);
                                    spfEditor.putInt("courseId", Integer.parseInt(courseId.trim()));
                                    spfEditor.putInt("column_course_plan_id", Integer.parseInt(column_course_plan_id.trim()));
                                    spfEditor.commit();
                                }
                            } catch (NumberFormatException e) {
                                Log.e("DeepLink", "参数格式错误", e);
                            }
                        }
                    }
                }
            } else {
                // A payload without a type runs the same course-link steps as a non-login type:
                // decode, clean, validate, then open the course or park the ids for a later
                // launch.
                if (handleBean.getService_share_column_id() != null) {
                    String column_course_plan_id = String.valueOf(handleBean.getService_share_column_id());
                    String courseId = String.valueOf(handleBean.getCourse_plan_id());
                    Log.d("DeepLink", "courseId: " + courseId);
                    Log.d("DeepLink", "columnCoursePlanId: " + column_course_plan_id);
                    if (courseId != null) {
                        try {
                            courseId = URLDecoder.decode(courseId, "UTF-8");
                            courseId = cleanParameter(courseId);
                        } catch (UnsupportedEncodingException e) {
                            Log.e("DeepLink", "URL解码失败", e);
                            courseId = null;
                        }
                    }
                    if (column_course_plan_id != null) {
                        try {
                            column_course_plan_id = URLDecoder.decode(column_course_plan_id, "UTF-8");
                            column_course_plan_id = cleanParameter(column_course_plan_id);
                        } catch (UnsupportedEncodingException e) {
                            Log.e("DeepLink", "URL解码失败", e);
                            column_course_plan_id = null;
                        }
                    }
                    // This runs only when both strings exist. After cleanParameter courseId holds
                    // only digits, so the split returns a single piece and the ids stay unchanged.
                    if (column_course_plan_id != null && courseId != null) {
                        String[] fixParameters = courseId.split("[^0-9]");
                        if (fixParameters.length >= 2) {
                            courseId = fixParameters[0];
                            column_course_plan_id = fixParameters[1];
                            Log.d("DeepLink", "从粘连参数中分离 -  columnCoursePlanId: " + column_course_plan_id + ",courseId: " + courseId);
                        }
                    }
                    Log.d("DeepLink", "清洗后参数 -  columnCoursePlanId: " + column_course_plan_id + ",courseId: " + courseId);
                    Log.d("DeepLink", "验证前检查:");
                    Log.d("DeepLink", "courseId有效: " + isValidParameter(courseId) + ", 值: '" + courseId + "'");
                    Log.d("DeepLink", "columnCoursePlanId有效: " + isValidParameter(column_course_plan_id) + ", 值: '" + column_course_plan_id + "'");
                    if (!isValidParameter(column_course_plan_id) || !isValidParameter(courseId)) {
                        Log.e("DeepLink", "缺少必要参数或参数无效");
                    } else {
                        try {
                            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                            int id = sharedPreferences.getInt("ID", 0);
                            Log.e("ShowActivity", "handleWakeUp: userId" + id);
                            if (id != 0) {
                                // For a stored user, both ids must be non-zero to open the course;
                                // a "0" id leaves this screen in place.
                                if (!courseId.equals("0") && !column_course_plan_id.equals("0")) {
                                    Intent intent2 = new Intent(this, CourseMessageInfoActivity.class);
                                    intent2.putExtra("courseId", Integer.parseInt(courseId.trim()));
                                    intent2.putExtra("column_course_plan_id", Integer.parseInt(column_course_plan_id.trim()));
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent2);
                                    finish();
                                    Log.d("DeepLink", "跳转前检查:");
                                    Log.d("DeepLink", "courseId有效: " + Integer.parseInt(courseId.trim()));
                                    Log.d("DeepLink", "columnCoursePlanId有效: " + Integer.parseInt(column_course_plan_id.trim()));
                                }
                            } else {
                                // Without a stored user, the login screen opens and both ids are
                                // committed so that onCreate can forward to the course on a later
                                // launch.
                                Intent intent = new Intent(this, NewLoginActivity.class);
                                startActivity(intent);
                                finish();
                                SharedPreferences.Editor spfEditor = sharedPreferences.edit();
                                spfEditor.putBoolean("firstIn", false);
                                spfEditor.putInt("courseId", Integer.parseInt(courseId.trim()));
                                spfEditor.putInt("column_course_plan_id", Integer.parseInt(column_course_plan_id.trim()));
                                spfEditor.commit();
                            }
                        } catch (NumberFormatException e) {
                            Log.e("DeepLink", "参数格式错误", e);
                        }
                    }
                }
            }
        } else {
            // A payload that decoded to nothing sends the user to the login screen and closes this
            // one.
            goToDefaultPage();
        }
    }

    /**
     * "Set now" opens VerificationPhoneActivity with type 2. "Cancel" dismisses the dialog and
     * shows a hint popup anchored on the user tab.
     */
    private void getNoSetPasswordDialog() {
        NoRegistrationPasswordDialog noRegistrationPasswordDialog = new NoRegistrationPasswordDialog(ShowActivity.this);
        noRegistrationPasswordDialog.setTitle("您还未设置账户密码");
        noRegistrationPasswordDialog.setMessage("请及时设置密码。");
        noRegistrationPasswordDialog.setBtnText("去设置");
        noRegistrationPasswordDialog.setOnClickBottomListener(new NoRegistrationPasswordDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                noRegistrationPasswordDialog.dismiss();
                Intent intent = new Intent(ShowActivity.this, VerificationPhoneActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
            }

            @Override
            public void onCancelClick() {
                noRegistrationPasswordDialog.dismiss();
                getToastDialog(rbUser);
            }
        });
        noRegistrationPasswordDialog.show();
    }

    private void getToastDialog(View anchorView) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // The content view is measured with unspecified specs to get its natural size before
        // showing it, because showAbove needs the width and height to place the popup.
        contentView = LayoutInflater.from(this).inflate(R.layout.layout_toast_set_password, null);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        popupWindow = new PopupWindow(
                contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );
        // With a background drawable set, touches outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        showAbove(anchorView, width, height);
    }

    public void showAbove(View anchorView, int width, int height) {
        // Does nothing if there is no popup, the popup is already showing, or there is no anchor.
        if (popupWindow == null || popupWindow.isShowing() || anchorView == null) return;
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        // Dividing by 1 leaves the offset unchanged, so the popup's right edge lines up with the
        // anchor's right edge. For example, an anchor at x 800 that is 200 wide and a popup 300
        // wide give x 700, and the popup spans 700 to 1000.
        int x = location[0] + (anchorView.getWidth() - width) / 1;
        // Subtracting a negative amount moves the popup down, so it overlaps the anchor's top by
        // about 20 dp. At density 3, dipToPx(-20) is -59, so y = anchorTop - height + 59.
        int y = location[1] - height -dipToPx(-20);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        // Falls back to below the anchor when there is no room above it
        if (y < 0) {
            // In the fallback, the popup sits 5 dp below the anchor's bottom edge.
            y = location[1] + anchorView.getHeight() + dipToPx(5);
        }
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Adds 0.5 and then truncates. This rounds positive values (5 dp at density 3 gives 15) but
     * moves negative ones toward zero (-20 dp at density 3 gives -59.5, truncated to -59).
     */
    private int dipToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

}
