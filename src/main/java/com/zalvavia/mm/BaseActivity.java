/*
 * Provides the shared base for the app's activities. onCreate builds a process-wide OkHttp client,
 * a per-activity four-thread pool and a RequestManager. The RequestManager turns request objects
 * into JSON, optionally AES-encrypts them, posts them with the stored token, decrypts the replies
 * and hands results to a NetworkCallback on the main thread. Replies also drive shared behavior:
 * some business codes open conflict dialogs or send the user back to login, and every reply checks
 * whether the access token is close to expiry. User state lives in the "userInfo"
 * SharedPreferences. When the privacy flag is set, onCreate also starts push setup and an update
 * flow that fetches update info, downloads the APK with DownloadManager, polls progress, verifies
 * the file and launches the installer.
 */
package com.zalvavia.mm;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.zalvavia.mm.activity.BingPnoneNumberActivity;
import com.zalvavia.mm.activity.NewLoginActivity;
import com.zalvavia.mm.activity.ShowActivity;
import com.zalvavia.mm.app.MyApplication;
import com.zalvavia.mm.bean.KeyBean;
import com.zalvavia.mm.bean.OpenAppBean;
import com.zalvavia.mm.bean.OpenAppSuccessBean;
import com.zalvavia.mm.bean.PhoneCodeBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.RefershTokenBean;
import com.zalvavia.mm.bean.RegisterAndLoginSuccessBean;
import com.zalvavia.mm.bean.TinkerLoadBean;
import com.zalvavia.mm.bean.TinkerLoadFileBean;
import com.zalvavia.mm.bean.UserAgreementResultBean;
import com.zalvavia.mm.bean.WxLoginSuccessBean;
import com.zalvavia.mm.dialog.BingLoginConflctDialog;
import com.zalvavia.mm.dialog.LoginConflictDialog;
import com.zalvavia.mm.leak.ImageCacheManager;
import com.zalvavia.mm.leak.MemoryTrendAnalyzer;
import com.zalvavia.mm.leak.TemporaryDataHolder;
import com.zalvavia.mm.push.JPushManager;
import com.zalvavia.mm.push.VendorPushManager;
import com.zalvavia.mm.tool.AES128ECB;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.tool.DeviceIdManager;
import com.zalvavia.mm.tool.ImmersiveStatusBarUtil;
import com.taobao.sophix.SophixManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Subclasses rely on onCreate having run before they send requests or read user data, because
 * mHttpClient, mRequestManager, mGson and mSharedPreferences are assigned there. When called
 * earlier, getPhoneUserId falls back to 0 and getToken to null.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    //添加更新监听接口
    public interface UpdateListener {
        /**
         * checkUpdate posts onUpdateAvailable to the main thread with the cached update info. When
         * a listener is set, checkUpdate does not show its own update dialog in that step.
         */
        void onUpdateAvailable(TinkerLoadFileBean updateInfo);
        void onUpdateDownloaded(File apkFile);
        void onUpdateInstalled();
        /**
         * Called with a message when checkUpdate finds no network and when installApk throws.
         */
        void onUpdateError(String message);
        /**
         * Receives a whole percentage from 0 to 100 computed by startProgressQuery. It is posted
         * to the main thread on each one-second poll while the download status is running.
         */
        void onUpdateProgress(int progress);
    }

    /**
     * Holds the last mode passed to setImmersiveMode, so subclasses can read which status-bar mode
     * is in effect.
     */
    protected ImmersiveStatusBarUtil.Mode currentMode = ImmersiveStatusBarUtil.Mode.NORMAL;

    // 最小点击间隔，防止重复点击
    private static final long MIN_CLICK_INTERVAL = 1000;

    // 记录上次点击时间
    private long lastClickTime = 0;

    /**
     * Both thresholds are compared with a strict greater-than against the percentage of
     * Runtime.maxMemory in use. A reading of exactly 80.0 triggers nothing, and exactly 90.0 only
     * the warning path.
     */
    private static final double MEMORY_WARNING_THRESHOLD = 80.0;  // 内存使用率警告阈值（80%）
    private static final double MEMORY_CRITICAL_THRESHOLD = 90.0; // 内存使用率严重阈值（90%）

    // 记录不同View的点击时间
    private Map<Integer, Long> viewClickTimeMap = new ConcurrentHashMap<>();

    //引入综合趋势分析器
    private MemoryTrendAnalyzer trendAnalyzer;

    // 添加全局HttpClient单例
    private static final Object sClientLock = new Object();
    /**
     * Volatile so the double-checked locking in getGlobalOkHttpClient publishes a fully built
     * client to every thread. All BaseActivity instances share this one client, its dispatcher
     * limits and its connection pool.
     */
    private static volatile OkHttpClient sGlobalHttpClient;

    // 统计所有活动的Activity数量
    private static final AtomicInteger sActivityCount = new AtomicInteger(0);

    // 三个公共核心成员变量（子类直接访问）
    protected Handler mMainHandler;
    /**
     * Rebuilt by ensureRequestManagerReady when the executor has been shut down, so a subclass
     * should not keep its own copy of this reference across onDestroy.
     */
    protected RequestManager mRequestManager;
    /**
     * Soft-referenced objects shared with subclasses. clearMemoryCaches empties the whole map on
     * memory warnings and on several trim levels, so entries must be reloadable.
     */
    protected final Map<String, SoftReference<Object>> mMemoryCache = new ConcurrentHashMap<>();

    // 后台任务线程池：处理加密/JSON/参数组装等CPU密集型任务
    protected ExecutorService mBackgroundExecutor;

    // 网络请求客户端：同步调用各类业务接口
    protected OkHttpClient mHttpClient;

    /**
     * Filled by getPhoneOnlyTag or getPhoneOnlyTags and null until one of them runs. getStatUnApp
     * and BindPhone send whatever value it holds at that moment.
     */
    public String deviceId;//设备唯一标识

    /**
     * Only one listener is kept: a later call replaces the earlier one, and passing null brings
     * back the default update dialog in checkUpdate.
     */
    public void setUpdateListener(UpdateListener listener) {
        this.updateListener = listener;
    }

    // 全局Gson实例：加密数据解析
    protected Gson mGson;

    // 全局SharedPreferences：用户基础信息存取
    protected SharedPreferences mSharedPreferences;

    /**
     * Stored in the app_update_prefs file as epoch milliseconds by saveLastCheckTime and read by
     * shouldCheckUpdate.
     */
    private static final String KEY_LAST_CHECK_TIME = "last_check_time";  // 上次检查更新时间
    private static ExecutorService sBackgroundExecutor;
    /**
     * Last update info returned by the server, set in getHotFile's success callback. While it is
     * null, checkUpdate fetches it instead of notifying.
     */
    private TinkerLoadFileBean tinkerLoadFileBean;
    private ProgressDialog progressDialog;
    private NotificationManager notificationManager;
    private AlertDialog notificationPermissionDialog;
    private static final String PREF_NAME = "app_update_prefs";
    private UpdateListener updateListener;
    /**
     * Posts update progress and availability to the main thread. It is separate from mMainHandler,
     * which the request layer uses, but both run on the main looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private String versionName;
    /**
     * DownloadManager id of the active update download, or -1 for none. downloadReceiver ignores
     * completions for any other id, and the loop in startProgressQuery keeps running while this is
     * not -1.
     */
    private long downloadId = -1;
    private DownloadManager downloadManager;
    /**
     * Single thread that runs the startProgressQuery loop; onDestroy shuts it down.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private File apkFile;
    /**
     * Null until the first successful update response. updateTinkerLoadUI unboxes it, and
     * checkUpdate tests it for null before unboxing.
     */
    private Boolean isUpdate;
    /**
     * 1 means deviceId has not yet been confirmed from DeviceIdManager, 2 means it has. Once it is
     * 2, getPhoneOnlyTag switches to reloading the cached value.
     */
    private int getAndroidTag = 1;
    private VendorPushManager vendorPushManager;
    /**
     * The update dialog currently shown, if any. dismissCurrentDialog clears it before a new one
     * is created, so at most one update dialog is tracked at a time.
     */
    private AlertDialog mCurrentDialog;
    // 添加最大连接数配置
    private static final int MAX_CONCURRENT_REQUESTS = 32;
    /**
     * Passed to the shared Dispatcher: at most 32 calls run at once overall and 8 against a single
     * host, and further enqueued calls wait in the dispatcher queue.
     */
    private static final int MAX_REQUESTS_PER_HOST = 8;

    /**
     * Request code used when opening the unknown-sources settings screen from
     * requestInstallPermission.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1001;

    // 定义业务状态码常量
    protected static final int CODE_SUCCESS = 200;           // 成功
    protected static final int CODE_UNAUTHORIZED = 401;      // 未授权/需要重新登录
    protected static final int CODE_FORBIDDEN = 403;         // 权限不足
    protected static final int CODE_LOGIN_Invalid = 206;        // 登录Invalid
    protected static final int CODE_SERVER_ERROR = 500;      // 服务器错误
    protected static final int CODE_NETWORK_ERROR = -1;      // 网络错误
    protected static final int CODE_PARSE_ERROR = -2;        // 解析错误
    /**
     * executeRequest checks 206, 20002 and 20011 on every decoded reply and routes them to
     * handleErrorCode instead of the caller's NetworkCallback.
     */
    protected static final int CODE_LOGIN_CONFLICT = 20002; // 账号在其他地方登录
    protected static final int CODE_BING_LOGIN= 20011; // 手机号已与其他微信绑定
    protected static final int NO_DETAIL= 20041; // 视频还没有详情
    /**
     * Volatile because executeRequest reads it on OkHttp callback threads while getTokenRefresh
     * and againLogin write it. Keeping it true lets only one refresh request be in flight at a
     * time.
     */
    private volatile boolean isRefreshingToken = false;
    /**
     * Number of idle connections the shared ConnectionPool keeps, each for up to five minutes.
     */
    private static final int CONNECTION_POOL_SIZE = 32; // 提升连接池容量

    /**
     * 网络请求结果回调（统一成功/失败/通用错误）
     */
    public interface NetworkCallback {
        /**
         * RequestManager posts each of these through mMainHandler, so implementations run on the
         * main thread. For decoded replies with code 206, 20002 or 20011 none of them is called;
         * handleErrorCode runs instead.
         */
        void onSuccess(Object result);   // 请求成功+数据解析成功

        /**
         * Receives the IOException from OkHttp when the call itself fails, after RetryInterceptor
         * has used up its attempts.
         */
        void onFailure(Exception e);      // 请求失败（网络/接口错误）

        /**
         * Receives a fixed message when building the request throws, or when reading, decrypting
         * or parsing the reply throws.
         */
        void onError(String errorMsg);    // 通用错误（空数据/解析异常）
    }

    /**
     * Application interceptor added to the shared client after RetryInterceptor, so each retry
     * attempt passes through it and carries the no-cache header.
     */
    private static class CacheControlInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request().newBuilder()
                    .header("Cache-Control", "no-cache")
                    .build();
            return chain.proceed(request);
        }
    }

    /**
     * initConcurrentComponents runs first because the later steps read mSharedPreferences and send
     * requests through mRequestManager. The privacy-gated block keeps push, the download receiver
     * and the automatic update check from starting before agreement.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initConcurrentComponents();
        setupImmersiveMode();
        // 初始化内存监控
        trendAnalyzer = new MemoryTrendAnalyzer();
        setupMemoryMonitoring();

        // Assigned before checkNotificationPermission, which reads it. On Android 13 and later,
        // disabled notifications open the guide dialog during creation.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        checkNotificationPermission();
        // 检查热修复状态（Activity创建时检查）
        checkPatchStatus();
        // Assigned before the privacy block so the receiver, the progress poller and startDownload
        // have a manager to query and enqueue through.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Without agreement the download receiver is never registered, vendorPushManager stays
        // null and no automatic update check runs for this activity.
        if (isPrivacyAgreed()) {
            vendorPushManager = VendorPushManager.getInstance(this);
            // 初始化推送
            initVendorPush();
            //注册下载完成广播
            registerDownloadReceiver();
            //检查更新
            autoCheckOnStart();
            setupJPushAlias();
        }

        // Sets versionName, which getHotFile and startDownload compare against. autoCheckOnStart's
        // two-second delay means the automatic check runs after this has completed.
        displayCurrentVersion();
        // Runs on every activity creation regardless of the privacy flag, using its own
        // OkHttpClient rather than the shared one.
        getUserAgreement();
    }

    /**
     * Changes the incoming context's Resources before the activity inflates anything, so sp-based
     * text keeps the same size whatever font size the system is set to.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // 固定字体缩放比例，不随系统字体大小变化
        Resources res = newBase.getResources();
        Configuration config = res.getConfiguration();
        config.fontScale = 1.0f;
        res.updateConfiguration(config,res.getDisplayMetrics());
    }

    /**
     * Applies the fixed scale again when a configuration change arrives with a different
     * fontScale. Without it, a runtime font change would reach this activity's resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 当字体大小变化时，强制禁止系统缩放
        if (newConfig.fontScale != 1.0f) {
            newConfig.fontScale = 1.0f;
            getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
        }
    }

    /**
     * Reports an app-open statistic once per process start. MyApplication's first-launch flag is
     * cleared right after the report, so later onStart calls in this or other activities skip it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        boolean isFirst = MyApplication.isFirstLaunch();
        boolean privacy = isPrivacyAgreed();
        Log.e(TAG, "onStart: isFirst=" + isFirst + ", privacyAgreed=" + privacy);

        // If privacy is not yet agreed the flag stays set, so the report happens on the first
        // onStart after agreement within the same process.
        if (isFirst && privacy) {
            Log.e(TAG, "onStart: 冷启动，将上报打开统计");
            getStatUnApp();
            MyApplication.setFirstLaunch(false);
        } else {
            Log.e(TAG, "onStart: 不上报统计，原因: isFirst=" + isFirst + ", privacy=" + privacy);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        sActivityCount.decrementAndGet();
    }

    /**
     * 检查隐私协议是否已同意 - 增强版
     */
    protected boolean isPrivacyAgreed() {
        // Reads the userInfo file directly rather than mSharedPreferences, so it works before
        // initConcurrentComponents. Any exception yields false.
        try {
            SharedPreferences prefs = getSharedPreferences("userInfo", MODE_PRIVATE);

            // 方法1：直接检查隐私协议标记
            boolean privacyAgreed = prefs.getBoolean("privacy_agreed", false);

            if (!privacyAgreed) {
                // 方法2：如果用户ID存在，自动标记为已同意（兼容旧用户）
                int userId = prefs.getInt("ID", 0);
                // A stored non-zero user ID turns the answer into true and persists
                // privacy_agreed, so later calls pass on the first check alone.
                if (userId != 0) {
                    prefs.edit().putBoolean("privacy_agreed", true).apply();
                    privacyAgreed = true;
                    Log.d(TAG, "✅ 自动标记隐私协议同意，用户ID: " + userId);
                }
            }

            return privacyAgreed;
        } catch (Exception e) {
            Log.e(TAG, "检查隐私协议状态失败", e);
            return false;
        }
    }

    /**
     * 初始化厂商推送 -  adapted to VendorPushManager
     */
    private void initVendorPush() {
        // 初始化厂商渠道
        vendorPushManager.initVendorChannels();

        // 检查厂商推送可用性
        vendorPushManager.checkVendorPushAvailability();
    }

    /**
     * 热修复状态检查
     */
    public void checkPatchStatus() {
        // Reads patch results from the patch_status preferences file. A missing code reads as -1
        // and matches no branch, so no dialog appears.
        SharedPreferences prefs = getSharedPreferences("patch_status", MODE_PRIVATE);
        int lastCode = prefs.getInt("last_patch_code", -1);
        long patchTime = prefs.getLong("last_patch_time", 0);

        // 读取后立即清除，避免重复提示
        prefs.edit()
                .remove("last_patch_code")
                .remove("last_patch_time")
                .apply();

        // 处理不同的补丁状态码
        if (lastCode == 100) {
            // 补丁预加载成功，需要重启生效
            Log.i(TAG, "检测到补丁预加载成功");
            // The keys were removed just above, so only the first activity created after a result
            // is stored shows this dialog; later activities read -1.
            showPatchDialog("热更新提示", "补丁预加载成功，重启应用后生效");

        } else if (lastCode == 12) {
            // 补丁需要重启生效（来自SophixManager）
            Log.i(TAG, "检测到补丁需要重启生效");
            // Only this branch offers a restart button. The other codes use showPatchDialog with a
            // single acknowledgement button.
            showRestartRecommendDialog("补丁就绪", "新版本补丁已就绪，建议重启应用以获得最佳体验");
        } else if (lastCode == 1) {
            // 补丁立即生效
            Log.i(TAG, "检测到补丁立即生效");
            showPatchDialog("更新完成", "补丁已成功加载并立即生效");

        } else if (lastCode == 13) {
            // 补丁加载失败
            Log.w(TAG, "检测到补丁加载失败");
            showPatchDialog("更新失败", "补丁加载失败，请检查网络或联系客服");

        }
    }

    /**
     * 显示补丁提示对话框
     */
    private void showPatchDialog(String title, String message) {
        // Wrapped in runOnUiThread so callers on any thread can use it. A failure to show, for
        // example with a window no longer attached, is logged rather than thrown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(BaseActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("确定", null)
                            .setCancelable(false)
                            .show();

                    // 适配对话框尺寸
                    android.view.Window window = dialog.getWindow();
                    if (window != null) {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        android.view.WindowManager.LayoutParams params = window.getAttributes();
                        // Widens the dialog after show(), once its window exists. On a
                        // 1080-pixel-wide screen this gives 972 pixels, while the height wraps the
                        // content.
                        params.width = (int) (dm.widthPixels * 0.9); // 屏幕宽度的90%
                        params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(params);
                    }

                    Log.i(TAG, "补丁提示对话框已显示: " + title);
                } catch (Exception e) {
                    Log.e(TAG, "显示补丁对话框失败", e);
                }
            }
        });
    }

    /**
     * 显示重启建议对话框（带重启按钮）
     */
    private void showRestartRecommendDialog(String title, String message) {
        // The positive button calls restartApplication and the negative one only closes the
        // dialog; sizing matches showPatchDialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(BaseActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("立即重启", (dialog1, which) -> restartApplication())
                            .setNegativeButton("稍后", null)
                            .setCancelable(false)
                            .show();

                    android.view.Window window = dialog.getWindow();
                    if (window != null) {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        android.view.WindowManager.LayoutParams params = window.getAttributes();
                        params.width = (int) (dm.widthPixels * 0.9);
                        params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(params);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "显示重启对话框失败", e);
                }
            }
        });
    }

    /**
     * 重启应用
     */
    private void restartApplication() {
        // Tries SophixManager's process kill first. Only if that throws does it kill its own
        // process directly through android.os.Process.
        try {
            // 方式1：使用Sophix重启
            SophixManager.getInstance().killProcessSafely();
        } catch (Exception e) {
            Log.e(TAG, "Sophix重启失败，使用系统方式", e);
            // 方式2：使用系统重启
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 设置用户标签
     */
    protected void setUserTags(Set<String> tags) {
        // Null or empty sets are ignored. vendorPushManager is only assigned in onCreate when
        // privacy has been agreed.
        if (tags != null && !tags.isEmpty()) {
            vendorPushManager.setUserTags(tags);
        }
    }

    /**
     * 检查通知权限（适配 Android 13+）
     */
    private void checkNotificationPermission() {
        // Runs only on Android 13 (TIRAMISU) and later; earlier versions never show the guide
        // dialog from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 检查应用是否有通知权限
            if (notificationManager != null && !notificationManager.areNotificationsEnabled()) {
                // 显示权限引导对话框
                showNotificationPermissionDialog();
            }
        }
    }

    /**
     * 显示通知权限引导对话框
     */
    private void showNotificationPermissionDialog() {
        // Skips showing while the activity is finishing or destroyed. The dialog is kept in
        // notificationPermissionDialog so onDestroy can dismiss it.
        if (isActivityValid()) {
            notificationPermissionDialog = new AlertDialog.Builder(this)
                    .setTitle("通知权限")
                    .setMessage("为了及时接收重要消息，请开启通知权限")
                    .setPositiveButton("去开启", (dialog, which) -> {
                        requestNotificationPermission();
                    })
                    .setNegativeButton("取消", null)
                    .show();

            android.view.Window window = notificationPermissionDialog.getWindow();
            if (window != null) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                android.view.WindowManager.LayoutParams params = window.getAttributes();

                params.width = (int) (dm.widthPixels * 0.9);
                params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
            }
        }
    }

    /**
     * 请求通知权限
     */
    private void requestNotificationPermission() {
        // Below Android 13 this does nothing. Otherwise it opens the app's notification settings
        // page and, if that start throws, the app details page; a second failure is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 跳转到系统通知设置页面
            try {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "打开通知设置失败", e);
                // 降级方案：打开应用详情页
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception ex) {
                    Log.e(TAG, "打开应用详情页失败", ex);
                }
            }
        }
    }

    /**
     * 显示本地通知（从推送转换）
     */
    public void showLocalNotification(String title, String content, String extra) {
        // notificationManager is set in onCreate, so calls made before then log and return.
        if (notificationManager == null) {
            Log.e(TAG, "NotificationManager为空");
            return;
        }
        try {
            // 构建通知
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MyApplication.getDefaultNotificationChannelId())
                    .setSmallIcon(R.mipmap.logo)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setNumber(5) // 显示角标
                    .setWhen(System.currentTimeMillis());

            // 设置点击意图（打开应用）
            Intent intent = new Intent(this, ShowActivity.class);
            if (extra != null) {
                intent.putExtra("push_data", extra);
            }
            // extra travels to ShowActivity under push_data. CLEAR_TOP brings an existing
            // ShowActivity in the task to the front and removes activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The current time truncated to int is the request code here and the notification id
            // below, so each call gets its own PendingIntent and notification instead of replacing
            // the last one. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    (int) System.currentTimeMillis(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder.setContentIntent(pendingIntent);

            // 显示通知
            int notificationId = (int) System.currentTimeMillis();
            notificationManager.notify(notificationId, builder.build());

            Log.d(TAG, "本地通知显示成功: " + title);
        } catch (Exception e) {
            Log.e(TAG, "显示本地通知失败", e);
        }
    }

    /**
     * 创建通知渠道（针对Android O及以上）
     */
    private void createNotificationChannelIfNeeded() {
        // Channels exist only from Android 8.0 (O). A SecurityException from the lookup is treated
        // as a missing channel, so creation is still attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // 检查渠道是否存在
                NotificationChannel channel = null;
                try {
                    channel = notificationManager.getNotificationChannel(
                            MyApplication.getDefaultNotificationChannelId()
                    );
                } catch (SecurityException e) {
                    // 可能权限不足，尝试直接创建
                    Log.w(TAG, "权限检查失败，尝试直接创建渠道: " + e.getMessage());
                    channel = null;
                }

                // 如果渠道不存在，安全地创建
                if (channel == null) {
                    // Reached when no channel with the default id is found. Any other exception in
                    // this method is logged so startup continues.
                    createSafeNotificationChannel();
                }
            } catch (Exception e) {
                Log.e(TAG, "创建通知渠道异常", e);
                // 继续执行，不让渠道创建失败影响应用启动
            }
        }
    }

    /**
     * 安全地创建通知渠道（处理权限异常）
     */
    private void createSafeNotificationChannel() {
        // Creates the channel under MyApplication's default id with high importance, lights,
        // vibration, no badge and public lockscreen visibility. A failure is logged without
        // propagating.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 直接创建渠道，不依赖NotificationManager的checkNotificationPermission
                NotificationChannel channel = new NotificationChannel(
                        MyApplication.getDefaultNotificationChannelId(),
                        "应用通知",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("应用重要通知");
                channel.enableLights(true);
                channel.setLightColor(0xFF0000);
                channel.enableVibration(true);
                // Wait 0 ms, vibrate 500 ms, pause 200 ms, vibrate 500 ms.
                channel.setVibrationPattern(new long[]{0, 500, 200, 500});
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                // 创建渠道
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "安全创建通知渠道成功");
            }
        } catch (Exception e) {
            Log.e(TAG, "安全创建通知渠道失败", e);
        }
    }


    /**
     * 设置极光推送别名
     */
    private void setupJPushAlias() {
        // A positive user ID becomes the push alias. 0 means not logged in or preferences not
        // ready, and it clears any alias left from an earlier login.
        int userId = getPhoneUserId();
        if (userId > 0) {
            JPushManager.setAlias(this, String.valueOf(userId));
            Log.d(TAG, "设置极光推送别名: " + userId);
        } else {
            JPushManager.clearAlias(this);
            Log.d(TAG, "用户未登录，清除极光推送别名");
        }
    }

    /**
     * 获取用户ID，未登录或异常返回0
     */
    public int getPhoneUserId() {
        // mSharedPreferences is assigned in initConcurrentComponents. Calling this before then
        // throws a NullPointerException, which is caught and reported as 0.
        try {
            SharedPreferences sharedPreferences = mSharedPreferences;
            int userId = sharedPreferences.getInt("ID", 0);
            Log.d(TAG, "当前用户ID: " + userId);
            return userId;
        } catch (Exception e) {
            Log.e(TAG, "获取用户ID异常", e);
            return 0;
        }
    }

    /**
     * 获取用户accessToken，未登录返回空字符串，异常返回null
     */
    public String getToken() {
        // Returns an empty string when no token is stored and null when reading throws, for
        // example before onCreate. RequestManager sends the result as the Token header.
        try {
            SharedPreferences sharedPreferences = mSharedPreferences;
            String accessToken = sharedPreferences.getString("access_token", "");
            Log.d(TAG, "当前用户accessToken: " + (TextUtils.isEmpty(accessToken) ? "空" : "已存在"));
            return accessToken;
        } catch (Exception e) {
            Log.e(TAG, "获取用户accessToken异常", e);
            return null;
        }
    }

    /**
     * 统一业务错误码处理（子类统一调用）
     *
     * @param code     接口返回的业务状态码
     * @param errorMsg 接口返回的错误提示语
     */
    protected void handleErrorCode(int code, String errorMsg) {
        Log.d(TAG, "处理错误码: " + code + ", 错误信息: " + errorMsg);
        // 206 and 20002 both open LoginConflictDialog, and 20011 opens the phone-binding conflict
        // dialog. -1 is ignored. Any code without a case shows a toast with the server message, or
        // a code-based text when the message is empty.
        switch (code) {
            case CODE_LOGIN_CONFLICT:
                // 账号在其他地方登录 - 显示对话框并让用户选择
                showLoginConflictDialog(errorMsg);
                break;
            case CODE_BING_LOGIN:
                // 手机号已与其他微信绑定
                showBingLoginConflictDialog(errorMsg);
                break;
            case CODE_NETWORK_ERROR:
                // 网络错误不做统一提示
                break;
            case CODE_LOGIN_Invalid:
                showLoginConflictDialog(errorMsg);
                break;
            case CODE_SERVER_ERROR:
                // 服务器错误
                showServerErrorDialog();
                break;
            case CODE_UNAUTHORIZED:
                // 未授权，需要重新登录
                handleUnauthorizedError();
                break;
            case CODE_FORBIDDEN:
                // 权限不足
                showPermissionDeniedDialog();
                break;
            case CODE_PARSE_ERROR:
                // 解析错误
                showParseErrorDialog(errorMsg);
                break;
            default:
                // 其他业务错误
                if (!TextUtils.isEmpty(errorMsg)) {
                    showErrorToast(errorMsg);
                } else {
                    showErrorToast("操作失败，错误码: " + code);
                }
                break;
        }
    }

    /**
     * 再次登录方法
     */
    public void againLogin() {
        // The refresh flag is reset first, so a request made after the new login can start a fresh
        // token refresh.
        isRefreshingToken = false;
        try {
            // 清除本地登录状态
            clearUserLoginInfo();
            // 跳转到登录页并清空Activity栈
            Intent intent = new Intent(this, NewLoginActivity.class);
            // CLEAR_TASK with NEW_TASK removes every activity in the task before the login screen
            // starts, and isLogin=1 is passed to it. If clearing prefs throws, the catch still
            // opens login, but with CLEAR_TOP instead.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("isLogin", 1);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e(TAG, "重新登录异常: " + e.getMessage());
            // 即使清除登录状态时发生异常，也要跳转到登录页
            Intent intent = new Intent(this, NewLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 手机号换绑
     */
    public void changePhone() {
        // Removes eleven identity keys from userInfo, then opens the login screen without clearing
        // the back stack and finishes only this activity.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // 清除用户信息
        editor.remove("name");
        editor.remove("headimgurl");
        editor.remove("phone");
        editor.remove("openid");
        editor.remove("nickname");
        editor.remove("password");
        editor.remove("ID");
        editor.remove("isFirstLogin");
        editor.remove("unionid");
        editor.remove("is_department");
        editor.remove("identity_service");
        editor.apply();
        Intent intent = new Intent(BaseActivity.this, NewLoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 绑定手机号
     */
    public void BindPhone() {
        // Reads the number and verification code saved under phoneNumber and phoneNumberCode;
        // missing values are sent as an empty string and 0.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        String phoneNumber = sharedPreferences.getString("phoneNumber", "");
        int phoneCode = sharedPreferences.getInt("phoneNumberCode", 0);
        PublicBean loginPost = new PublicBean(deviceId,
                getPhoneUserId());
        //设置data
        RegisterAndLoginSuccessBean registerPost = new RegisterAndLoginSuccessBean();
        registerPost.setData(new RegisterAndLoginSuccessBean.Data(phoneNumber, phoneCode, "androidbindphone",
                getPhoneUserId(), loginPost, "1"));
        // On success this opens ShowActivity without finishing the current one; failures and
        // errors are only logged.
        sendEncryptedPostRequest(Apitool.getBindPhoneUrl(), registerPost.getData(), PhoneCodeBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse绑定手机号: " + result);
                startActivity(new Intent(BaseActivity.this, ShowActivity.class));
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure绑定手机号: " + e.getMessage());
            }

            @Override
            public void onError(String errorMsg) {
                Log.d(TAG, "onError绑定手机号: " + errorMsg);
            }
        });
    }

    /**
     * 清除用户登录信息
     */
    protected void clearUserLoginInfo() {
        // Removes four keys only: ID, phone, name and headimgurl. Token keys such as access_token
        // and refresh_token stay stored.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("ID");
        editor.remove("phone");
        editor.remove("name");
        editor.remove("headimgurl");
        editor.apply();
        Log.d(TAG, "用户登录信息已清除");
    }

    /**
     * 显示登录冲突对话框
     */
    public void showLoginConflictDialog(String message) {
        // The fragment is shown only while isActivityValid holds. It is added under the tag
        // login_conflict in the support FragmentManager.
        if (isActivityValid()) {
            LoginConflictDialog.newInstance(message)
                    .show(getSupportFragmentManager(), "login_conflict");
        }
    }

    /**
     * 显示手机号绑定冲突对话框
     */
    public void showBingLoginConflictDialog(String message) {
        if (isActivityValid()) {
            BingLoginConflctDialog.newInstance(message)
                    .show(getSupportFragmentManager(), "bing_login");
        }
    }

    /**
     * 登录冲突对话框取消按钮的回调方法
     */
    public void onLoginConflictCancel() {
        // 直接跳转到登录页
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        // Removes the same eleven keys as changePhone before opening the login screen and
        // finishing this activity.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // 清除用户信息
        editor.remove("name");
        editor.remove("headimgurl");
        editor.remove("phone");
        editor.remove("openid");
        editor.remove("nickname");
        editor.remove("password");
        editor.remove("ID");
        editor.remove("isFirstLogin");
        editor.remove("unionid");
        editor.remove("is_department");
        editor.remove("identity_service");
        editor.apply();
        Intent intent = new Intent(BaseActivity.this, NewLoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 微信绑定手机号
     * 绑定冲突对话框取消按钮的回调方法
     */
    public void onBingLoginConflictCancel() {
        // Takes the user to ShowActivity without changing stored login data.
        Intent intent = new Intent(BaseActivity.this, ShowActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 处理未授权错误（Token失效等）
     * 通用未授权响应处理
     */
    protected void handleUnauthorizedError() {
        // Posted to the UI thread so network threads can call it. The toast is shown before
        // againLogin finishes this activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show();
                // 跳转到登录页
                againLogin();
            }
        });

    }

    /**
     * 显示权限不足对话框
     * 通用权限不足提示
     */
    protected void showPermissionDeniedDialog() {
        // Posted to the UI thread. The dialog has a single button that only closes it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle("权限不足")
                        .setMessage("您没有权限执行此操作")
                        .setPositiveButton("确定", null)
                        .show();
            }
        });
    }

    /**
     * 显示服务器错误对话框
     * 通用服务器错误提示
     */
    protected void showServerErrorDialog() {
        // Used by handleErrorCode for code 500. The text is fixed and the server message is not
        // shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle("服务器错误")
                        .setMessage("服务器繁忙，请稍后重试")
                        .setPositiveButton("确定", null)
                        .show();
            }
        });
    }

    /**
     * 显示网络错误对话框
     * 通用网络错误提示
     */
    protected void showNetworkErrorDialog(String errorMsg) {
        // A null or empty errorMsg falls back to a fixed network-failure text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle("网络错误")
                        .setMessage(TextUtils.isEmpty(errorMsg) ? "网络连接失败，请检查网络设置" : errorMsg)
                        .setPositiveButton("确定", null)
                        .show();
            }
        });

    }

    /**
     * 显示解析错误对话框
     * 数据解析错误提示
     */
    protected void showParseErrorDialog(String errorMsg) {
        // Used by handleErrorCode for -2. A null or empty message falls back to a fixed
        // parse-failure text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle("数据错误")
                        .setMessage(TextUtils.isEmpty(errorMsg) ? "数据解析失败" : errorMsg)
                        .setPositiveButton("确定", null)
                        .show();
            }
        });
    }

    /**
     * 显示错误提示（使用Toast）
     * 通用错误提示
     */
    protected void showErrorToast(String message) {
        // Null or empty messages are dropped, which is why handleErrorCode passes its own fallback
        // text when the server sends none.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 获取手机唯一标识 - 统一版本（通过DeviceIdManager获取）
     */
    protected void getPhoneOnlyTag() {
        // Nothing is read or written until privacy_agreed is true. Unlike isPrivacyAgreed, this
        // does not infer agreement from a stored user ID.
        SharedPreferences prefs = getSharedPreferences("userInfo", MODE_PRIVATE);
        boolean privacyAgreed = prefs.getBoolean("privacy_agreed", false);

        if (!privacyAgreed) {
            Log.w(TAG, "隐私协议未同意，跳过获取设备ID");
            return;
        }

        // 首次获取设备ID
        if (TextUtils.isEmpty(deviceId)) {
            // When deviceId is still empty, the value comes from DeviceIdManager. A non-empty
            // result is cached and marked confirmed (2); an empty result leaves the tag at 1, so
            // the next call asks again.
            String cachedId = DeviceIdManager.getInstance(this).getUniqueDeviceId();
            deviceId = cachedId;
            if (!TextUtils.isEmpty(cachedId)) {
                prefs.edit().putString("deviceId", deviceId).apply();
                getAndroidTag = 2;
            }
            return;
        }

        // Reached when deviceId already holds a value. With the tag still 1 it asks
        // DeviceIdManager again and writes synchronously with commit; otherwise it reloads the
        // cached value.
        if (getAndroidTag == 1) {
            String fullId = DeviceIdManager.getInstance(this).getUniqueDeviceId();
            if (fullId != null) {
                deviceId = fullId;
                Log.d(TAG, "完整设备ID: " + deviceId);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("deviceId", deviceId);
                editor.commit();
                getAndroidTag = 2;
            }
        } else {
            getPhoneOnlyTags();
        }
    }

    /**
     * 获取手机唯一标识（从缓存）
     */
    public void getPhoneOnlyTags() {
        // Returns an empty string when nothing is cached, so deviceId becomes empty rather than
        // null.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
         deviceId = sharedPreferences.getString("deviceId", "");
    }

    /**
     * 设置内存监控
     */
    private void setupMemoryMonitoring() {
        // 创建定时检查内存状态
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main looper every 10 seconds, starting 10 seconds after onCreate. The
        // runnable reposts itself and stops only once isDestroyed reports true, so checks continue
        // while the activity is stopped in the background.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return; // 页面销毁后停止检查
                checkMemoryStatus();
                handler.postDelayed(this, 10000); // 每10秒检查一次
            }
        }, 10000);
    }

    /**
     * 检查内存状态，集成趋势分析
     */
    private void checkMemoryStatus() {
        // Usage is measured against Runtime.maxMemory, the heap limit, not the currently allocated
        // total. For example, max 256 MB, total 240 MB and free 20 MB give 220 MB used and 85.9
        // percent, which takes the warning path.
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;

        double usagePercent = (usedMemory * 100.0) / maxMemory;

        // 记录到趋势分析器
        trendAnalyzer.addMemorySample(usagePercent);

        // 检查是否应该触发内存清理
        if (usagePercent > MEMORY_CRITICAL_THRESHOLD) {
            // The critical check comes first, so a reading above 90 runs only the critical
            // handler, not both.
            handleCriticalMemory(usagePercent);
        } else if (usagePercent > MEMORY_WARNING_THRESHOLD) {
            handleWarningMemory(usagePercent);
        }
    }

    /**
     * 处理警告级内存
     */
    private void handleWarningMemory(double usagePercent) {
        // The warning level clears caches and cancels requests tagged normal or low; high-priority
        // requests keep running.
        Log.w("MemoryMonitor", "内存警告: " + String.format("%.2f%%", usagePercent));
        clearMemoryCaches();
        if (mRequestManager != null) {
            mRequestManager.cancelLowPriorityRequests();
        }
    }

    /**
     * 处理严重内存不足
     */
    private void handleCriticalMemory(double usagePercent) {
        Log.e("MemoryMonitor", "内存严重: " + String.format("%.2f%%", usagePercent));
        clearMemoryCaches();
        // The critical level also requests a garbage collection and cancels every tracked request,
        // including high-priority ones. It shows a dialog unless the activity is finishing. Since
        // the check repeats every 10 seconds, the dialog can come back while usage stays high.
        System.gc();
        if (mRequestManager != null) {
            mRequestManager.cancelAll();
        }
        if (!isFinishing()) {
            showMemoryWarningDialog();
        }
    }

    /**
     * 清理内存缓存
     */
    private void clearMemoryCaches() {
        // 1. 清除图片内存缓存
        ImageCacheManager.getInstance().clearCache();

        // 2. 清除软引用缓存
        if (mMemoryCache != null) {
            mMemoryCache.clear();
        }

        // 3. 清除临时数据保存器
        TemporaryDataHolder.clearAll();
    }

    /**
     * Only COMPLETE, BACKGROUND and MODERATE empty the caches. UI_HIDDEN and the RUNNING_* levels
     * clear nothing, though every level name is logged first.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d("MemoryMonitor", "onTrimMemory: " + getTrimMemoryLevelName(level));

        // 根据内存级别采取不同策略
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                clearMemoryCaches();
                break;

            case TRIM_MEMORY_BACKGROUND:
                // 应用进入后台
                clearMemoryCaches();
                break;

            case TRIM_MEMORY_MODERATE:
                // 中等内存不足
                clearMemoryCaches();
                break;

            case TRIM_MEMORY_UI_HIDDEN:
                // UI隐藏，可以释放UI相关资源
                break;
        }
    }

    /**
     * 初始化并发组件（HttpClient/线程池/全局工具）
     */
    private void initConcurrentComponents() {
        // 1. 全局复用OkHttpClient（实例化耗时，全局单例，避免重复创建）
        mHttpClient = getGlobalOkHttpClient();
        // 2. 后台线程池 4个线程，避免大量加密/解析阻塞主线程
        mBackgroundExecutor = Executors.newFixedThreadPool(4);
        // 3. 主线程Handler，用于UI回调
        mMainHandler = new Handler(Looper.getMainLooper());
        // 4. 初始化请求管理器 重构
        mRequestManager = new RequestManager(
                mHttpClient,
                mBackgroundExecutor,
                mMainHandler
        );

        // 5. 全局Gson，全局唯一，避免反复创建解析器
        mGson = new Gson();
        // 6. 用户信息存储，全局唯一
        mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
    }

    /**
     * 获取全局唯一OkHttpClient实例（超时时间统一配置，连接15s，读写20s）
     *
     * @return 复用的HTTP客户端实例
     */
    private static OkHttpClient getGlobalOkHttpClient() {
        // Double-checked locking: the unsynchronized read serves the common case, and the second
        // read inside the lock stops two threads from both building a client.
        if (sGlobalHttpClient == null) {
            synchronized (sClientLock) {
                if (sGlobalHttpClient == null) {
                    sGlobalHttpClient = createOptimizedOkHttpClient();
                }
            }
        }
        return sGlobalHttpClient;
    }

    /**
     * Application interceptors run in the order added, so RetryInterceptor wraps
     * CacheControlInterceptor and every attempt carries the no-cache header. The connect timeout
     * is 15 seconds; read and write timeouts are 20 seconds each.
     */
    private static OkHttpClient createOptimizedOkHttpClient() {
        // 1. 首先创建 Dispatcher
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(MAX_CONCURRENT_REQUESTS);
        dispatcher.setMaxRequestsPerHost(MAX_REQUESTS_PER_HOST);

        // 2. 然后创建 OkHttpClient.Builder
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(
                        CONNECTION_POOL_SIZE,
                        5, // 保持活动连接 5 分钟
                        TimeUnit.MINUTES
                ))
                .dispatcher(dispatcher)  // 3. 在 build() 之前添加 dispatcher
                .addInterceptor(new RetryInterceptor(2))
                .addInterceptor(new CacheControlInterceptor());

        // 4. 最后调用 build()
        return builder.build();
    }

    /**
     * ShowActivity never finishes on back: the task moves to the background instead.
     * BingPnoneNumberActivity starts ShowActivity and then falls through to the default back
     * handling, which finishes it.
     */
    @Override
    public void onBackPressed() {
        // 在 ShowActivity 中，阻止返回到启动页
        if (this instanceof ShowActivity) {
            // 直接移动到后台，不执行默认的返回操作
            moveTaskToBack(true);
            return;
        }

        if (this instanceof BingPnoneNumberActivity) {
            Intent intent = new Intent(this, ShowActivity.class);
            startActivity(intent);
        }

        // 其他页面正常返回
        super.onBackPressed();
    }

    /**
     * Subclasses override this to choose a different mode; onCreate calls it right after the
     * request components are set up.
     */
    protected void setupImmersiveMode() {
        // 默认使用普通模式
        setImmersiveMode(ImmersiveStatusBarUtil.Mode.NORMAL, true);
    }

    /**
     * 根据需要改变沉浸模式
     *
     * @param mode          沉浸模式
     * @param darkStatusBar 是否使用深色状态栏文字 (true为深色文字，false为浅色文字)
     */
    protected void setImmersiveMode(ImmersiveStatusBarUtil.Mode mode, boolean darkStatusBar) {
        this.currentMode = mode;
        ImmersiveStatusBarUtil.setImmersiveStatusBar(this, mode, darkStatusBar);
    }

    /**
     * 【公共方法】非加密POST请求
     *
     * @param url          接口地址
     * @param requestData  请求参数（对象，自动JSON序列化）
     * @param responseType 响应数据类型
     * @param callback     结果回调
     */
    public void sendPlainPostRequest(String url, Object requestData, Class<?> responseType, NetworkCallback callback) {
        // 确保RequestManager可用
        ensureRequestManagerReady();
        // Checks the executor first, so this still works after onDestroy has shut the pool down.
        // The request is queued at normal priority.
        mRequestManager.submitNormalRequest(url, requestData, responseType, callback, false);
    }

    /**
     * 【公共方法】加密POST请求
     *
     * @param url          接口地址
     * @param requestData  请求参数（对象，自动JSON序列化）
     * @param responseType 响应数据类型
     * @param callback     结果回调
     */
    public void sendEncryptedPostRequest(String url, Object requestData, Class<?> responseType, NetworkCallback callback) {
        // 确保RequestManager可用
        ensureRequestManagerReady();
        // Same executor recovery as sendPlainPostRequest, then the body is encrypted before
        // posting.
        mRequestManager.submitEncryptedRequest(url, requestData, responseType, callback, false);
    }

    /**
     * 确保RequestManager可用（线程池失效时重新初始化）
     */
    private synchronized void ensureRequestManagerReady() {
        // 判断条件：mBackgroundExecutor为空/已关闭/已终止
        if (mBackgroundExecutor == null
                || mBackgroundExecutor.isShutdown()
                || mBackgroundExecutor.isTerminated()) {
            // 重新创建线程池和请求管理器
            mBackgroundExecutor = Executors.newFixedThreadPool(4);
            // The new manager starts with an empty running-call map, so calls started through the
            // old one are not tracked by it.
            mRequestManager = new RequestManager(
                    mHttpClient,
                    mBackgroundExecutor,
                    mMainHandler
            );
            Log.w(TAG, "RequestManager 已重新初始化");
        }
    }

    /**
     * 【保护方法】高优先级加密POST请求
     * @param url 接口地址
     * @param requestData 请求参数（对象，自动JSON序列化）
     * @param responseType 响应数据类型
     * @param callback 结果回调
     */
    protected void sendHighPriorityEncryptedRequest(String url, Object requestData, Class<?> responseType, NetworkCallback callback) {
        // Tagged high, so cancelLowPriorityRequests leaves it running. Unlike the public senders,
        // it does not call ensureRequestManagerReady first.
        mRequestManager.submitEncryptedRequest(url, requestData, responseType, callback, true);
    }

    /**
     * 【保护方法】非加密POST请求 - 原有方法保持兼容
     */
    protected void sendPostRequest(String url, Object requestData, Class<?> responseType, NetworkCallback callback) {
        // Unencrypted JSON at normal priority, sent through the current mRequestManager without
        // the executor check that sendPlainPostRequest makes.
        mRequestManager.submitNormalRequest(url, requestData, responseType, callback, false);
    }

    /**
     * 【保护方法】高优先级非加密POST请求 - 原有方法保持兼容
     */
    protected void sendHighPriorityPostRequest(String url, Object requestData, Class<?> responseType, NetworkCallback callback) {
        // Same as sendPostRequest but tagged high, so memory warnings do not cancel it.
        mRequestManager.submitNormalRequest(url, requestData, responseType, callback, true);
    }

    /**
     * 【保护方法】批量请求执行 - 便捷方法
     */
    protected <T> void executeBatchRequests(BatchRequest<T> batchRequest, BatchNetworkCallback<T> callback) {
        // Each sub-request goes through submitNormalRequest unencrypted;
        // RequestManager.executeBatchRequests decides when each callback fires.
        mRequestManager.executeBatchRequests(batchRequest, callback);
    }

    /**
     * 【保护方法】通用用户信息存储，子类可快速保存字符串/int/bool/float/long类型数据
     * @param key 存储key
     * @param value 存储值（支持String/Integer/Boolean/Float/Long）
     */
    protected void saveUserInfo(String key, Object value) {
        // Only String, Integer, Boolean, Float and Long values are written. Any other type, or
        // null, writes nothing, although apply still runs.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        editor.apply();
    }

    /**
     * 【保护方法】通用Toast提示，子类统一弹窗逻辑，自动在主线程执行
     * @param message 提示内容
     */
    protected void showToast(String message) {
        // Posted via runOnUiThread, so network callbacks may call it. Unlike showErrorToast, it
        // has no empty-message check.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * 【public方法】通用Toast提示，子类统一弹窗逻辑，自动在主线程执行（长Toast）
     * @param message 提示内容
     */
    public void showLongToast(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ========== 跳转管理 ==========

    /**
     * 【保护方法】快速启动新Activity
     * @param targetClass 目标Activity类
     */
    protected void startActivity(Class<?> targetClass) {
        Intent intent = new Intent(this, targetClass);
        startActivity(intent);
    }

    /**
     * 【保护方法】带参数启动新Activity
     * @param targetClass 目标Activity类
     * @param key 参数key
     * @param value 参数值（支持String/Integer/Boolean）
     */
    protected void startActivityWithExtra(Class<?> targetClass, String key, Object value) {
        // Only String, Integer and Boolean values are attached; other types start the activity
        // without the extra.
        Intent intent = new Intent(this, targetClass);
        if (value instanceof String) {
            intent.putExtra(key, (String) value);
        } else if (value instanceof Integer) {
            intent.putExtra(key, (Integer) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(key, (Boolean) value);
        }
        startActivity(intent);
    }

    /**
     * 【保护方法】防止快速点击，默认间隔1000毫秒
     * @return true-快速点击 false-正常点击
     */
    protected boolean isFastClick() {
        return isFastClick(MIN_CLICK_INTERVAL);
    }

    /**
     * 【保护方法】防止快速点击，自定义间隔时间
     * @param interval 自定义间隔时间(毫秒)
     * @return true-快速点击 false-正常点击
     */
    protected boolean isFastClick(long interval) {
        long currentTime = System.currentTimeMillis();
        // A rejected click does not update lastClickTime, so the window counts from the last
        // accepted click. With interval 1000, clicks at 10000, 10600 and 11100 ms give false, true
        // and false.
        if (currentTime - lastClickTime < interval) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    /**
     * 【public方法】防止控件快速点击，不同控件独立计时
     * @param view 需要防快速点击的控件
     * @return true-快速点击 false-正常点击
     */
    public boolean isViewFastClick(View view) {
        return isViewFastClick(view, MIN_CLICK_INTERVAL);
    }

    /**
     * 【保护方法】防止控件快速点击，不同控件独立计时
     * @param view 需要防快速点击的控件
     * @param interval 自定义间隔时间(毫秒)
     * @return true-快速点击 false-正常点击
     */
    protected boolean isViewFastClick(View view, long interval) {
        // Views are keyed by getId, so views without an id all share View.NO_ID (-1). Each id
        // keeps its own timer, separate from the one isFastClick uses.
        int viewId = view.getId();
        long currentTime = System.currentTimeMillis();

        Long lastTime = viewClickTimeMap.get(viewId);
        if (lastTime != null && currentTime - lastTime < interval) {
            return true;
        }

        viewClickTimeMap.put(viewId, currentTime);
        return false;
    }

    /**
     * 【保护方法】带快速点击防护的启动方式
     * @param targetClass 目标Activity类
     */
    protected void startActivitySafely(Class<?> targetClass) {
        // Shares lastClickTime with isFastClick, so a click accepted by either method blocks this
        // one for the next 500 ms.
        if (isFastClick(500)) { // 500ms防快速点击
            return;
        }
        Intent intent = new Intent(this, targetClass);
        startActivity(intent);
    }

    /**
     * Calls super first, then dismisses the update dialog and cancels tracked calls. It shuts the
     * pool down so already submitted tasks finish but no new ones are accepted, stops the progress
     * executor, unregisters the download receiver and closes the notification guide dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 关闭当前对话框
        dismissCurrentDialog();

        if (mRequestManager != null) {
            mRequestManager.cancelAll();
        }
        // 关闭后台线程池
        if (mBackgroundExecutor != null && !mBackgroundExecutor.isShutdown()) {
            mBackgroundExecutor.shutdown();
        }
        executorService.shutdown();
        try {
            unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            // 未同意隐私政策时没有注册
        }
        //关闭通知权限对话框
        if (notificationPermissionDialog != null && notificationPermissionDialog.isShowing()) {
            notificationPermissionDialog.dismiss();
            notificationPermissionDialog = null;
        }
    }

    /**
     * 带自动关闭的内存警告对话框
     */
    private void showMemoryWarningDialog() {
        // 检查Activity状态
        if (isFinishing() || getSupportFragmentManager().isDestroyed()) {
            return;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("内存提示")
                    .setMessage("设备内存不足，应用已自动清理缓存。建议关闭不必要的后台应用。")
                    .setPositiveButton("确定", (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setNegativeButton("查看详情", (dialog, which) -> {
                        showMemoryDetails();
                    })
                    .setCancelable(false);

            // Built with create() so the delayed auto-dismiss below can hold a reference. That
            // dismiss checks isShowing because the user may already have closed the dialog.
            final AlertDialog dialog = builder.create();
            dialog.show();

            // 5秒后自动关闭
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }, 5000);

        } catch (Exception e) {
            Log.e("MemoryDialog", "显示内存警告对话框失败", e);
        }
    }

    /**
     * 显示内存详细信息
     */
    private void showMemoryDetails() {
        // The values come from three fresh Runtime reads, so they can differ slightly from the
        // reading that triggered the warning.
        StringBuilder details = new StringBuilder();
        details.append("当前内存状态:\n");
        details.append(String.format("使用率: %.2f%%\n", getMemoryUsagePercent()));
        details.append(String.format("可用内存: %.2fMB\n", getAvailableMemoryMB()));
        details.append(String.format("总内存: %.2fMB\n", getTotalMemoryMB()));

        Toast.makeText(this, details.toString(), Toast.LENGTH_LONG).show();
        Log.i("MemoryDetails", details.toString());
    }

    /**
     * 获取内存使用百分比
     */
    private double getMemoryUsagePercent() {
        // Same formula as checkMemoryStatus: used heap as a percentage of the heap limit.
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        return (usedMemory * 100.0) / maxMemory;
    }

    /**
     * 获取可用内存（MB）
     */
    private double getAvailableMemoryMB() {
        // freeMemory is the free space within the currently allocated heap, not the remaining room
        // up to maxMemory.
        Runtime runtime = Runtime.getRuntime();
        long freeMemory = runtime.freeMemory();
        return freeMemory / (1024.0 * 1024.0);
    }

    /**
     * 获取总内存（MB）
     */
    private double getTotalMemoryMB() {
        Runtime runtime = Runtime.getRuntime();
        // Reports the heap limit, maxMemory, converted to megabytes by dividing by 1,048,576.
        long maxMemory = runtime.maxMemory();
        return maxMemory / (1024.0 * 1024.0);
    }

    /**
     * 判断Activity是否处于可显示对话框的状态
     */
    protected boolean isActivityValid() {
        // The window check passes when there is no window or when the window has a decor view.
        return !isFinishing() && !isDestroyed()
                && (getWindow() == null || getWindow().getDecorView() != null);
    }

    /**
     * 获取热更新文件信息
     *
     * @param stats 为2时，无更新的情况下允许提示已是最新版本
     */
    public void getHotFile(int stats) {
        new PublicBean(deviceId, getPhoneUserId());
        // Sends versionName, set in displayCurrentVersion, along with a fixed second field. If
        // this runs before that method, versionName is null.
        TinkerLoadBean tinkerLoadBean = new TinkerLoadBean();
        tinkerLoadBean.setData(new TinkerLoadBean.Data(versionName, "test"));
        sendEncryptedPostRequest(Apitool.getTinkerLoadtUrl(), tinkerLoadBean.getData(), TinkerLoadFileBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse获取热更新文件: " + result);
                // Only a TinkerLoadFileBean result is stored; checkUpdate later reuses this cached
                // bean.
                if (result instanceof TinkerLoadFileBean) {
                    tinkerLoadFileBean = (TinkerLoadFileBean) result;
                    updateTinkerLoadUI(tinkerLoadFileBean, stats);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure获取热更新文件: " + e.getMessage());
            }

            @Override
            public void onError(String errorMsg) {
                Log.d(TAG, "onError获取热更新文件: " + errorMsg);
            }
        });
    }

    /**
     * 根据热更新信息显示更新对话框或无更新提示
     */
    private void updateTinkerLoadUI(TinkerLoadFileBean tinkerLoadFileBean, int stats) {
        // Any response code other than 200 is ignored without a message.
        if (tinkerLoadFileBean != null && tinkerLoadFileBean.getCode() == 200) {
            String currentVersion = getCurrentVersion();
            String apkUrl = tinkerLoadFileBean.getData().getApk_url();
            isUpdate = tinkerLoadFileBean.getData().getIs_update();
            int isForcedUpdating = tinkerLoadFileBean.getData().getIs_forced_updating();
            tinkerLoadFileBean.getData().getDesc();
            Log.e(TAG, "updateTinkerLoadUI: " + apkUrl + "isUpdate" + isUpdate);
            // isUpdate is unboxed here. A forced update (1) uses the dialog that an outside touch
            // cannot close; any other value uses the one that it can.
            if (isUpdate) {
                if (isForcedUpdating == 1) {
                    // 强制更新：点击外部不可关闭
                    showUpdateDialog(tinkerLoadFileBean);
                } else {
                    showNoUpdateDialog(tinkerLoadFileBean);
                }
            } else {
                // 当前版本首次无更新时只记录版本，之后才允许提示
                SharedPreferences prefs = getSharedPreferences("update_prefs", MODE_PRIVATE);
                // For a version with no update, the first result only records the version; from
                // then on the toast appears only when stats is 2. For example, the first call for
                // version 2.3.1 stays silent even with stats 2, and the second call with stats 2
                // shows the toast.
                String lastPromptVersion = prefs.getString("last_no_update_prompt_version", "");
                if (!currentVersion.equals(lastPromptVersion)) {
                    prefs.edit().putString("last_no_update_prompt_version", currentVersion).apply();
                } else if (stats == 2) {
                    showLongToast("当前已是最新版本，无需更新");
                }
            }
        }
    }

    /**
     * 获取当前版本名，获取失败返回"unknown"
     */
    public String getCurrentVersion() {
        // Returns unknown only when the package lookup throws NameNotFoundException.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    /**
     * 批量请求结果回调接口（统一处理所有请求的整体结果）
     *
     * @param <T> 泛型
     */
    public interface BatchNetworkCallback<T> {
        /**
         * 所有请求全部成功
         *
         * @param results key=请求唯一ID，value=响应数据
         */
        void onAllCompleted(Map<String, T> results);

        /**
         * 部分请求成功 部分失败
         *
         * @param successMap 成功的请求：key=请求ID，value=响应数据
         * @param failMap    失败的请求：key=请求ID，value=异常对象
         */
        void onPartialSuccess(Map<String, T> successMap, Map<String, Exception> failMap);

        /**
         * 所有请求全部失败
         *
         * @param errorMap 所有错误：key=请求ID，value=异常
         */
        void onAllFailed(Map<String, Exception> errorMap);

        /**
         * 每个子请求完成时的进度回调 方便加载状态展示
         *
         * @param current   当前已完成数量
         * @param total     总需求数量
         */
        void onProgress(int current, int total);
    }

    /**
     * 单个请求数据封装实体
     *
     * @param <T> 泛型
     */
    public static class SingleRequest<T> {
        /**
         * Plain holder used by BatchRequest; executeBatchRequests reads its public fields
         * directly.
         */
        public String url;           // 接口地址
        public Object data;          // 请求参数
        public Class<T> responseType;// 响应类型

        public SingleRequest(String url, Object data, Class<T> responseType) {
            this.url = url;
            this.data = data;
            this.responseType = responseType;
        }
    }

    /**
     * 批量请求任务封装实体 统一存储所有子请求
     *
     * @param <T> 泛型
     */
    public static class BatchRequest<T> {
        // Map<请求唯一ID, 单个请求对象> 便于根据ID找回对应请求
        private Map<String, SingleRequest<T>> requests = new HashMap<>();

        /**
         * 添加一个普通请求到批量队列中
         *
         * @param requestId    当前请求唯一ID
         * @param url          接口地址
         * @param data         请求参数
         * @param responseType 响应类型
         */
        public void addRequest(String requestId, String url, Object data, Class<T> responseType) {
            // Keyed by requestId, so adding the same id twice keeps only the last request. The
            // HashMap does not define an iteration order.
            requests.put(requestId, new SingleRequest<>(url, data, responseType));
        }

        /**
         * 获取所有待执行的子请求
         */
        public Map<String, SingleRequest<T>> getRequests() {
            return requests;
        }
    }

    // 请求管理器（核心）
    private class RequestManager {
        /**
         * These hold the client, executor and main handler passed in by the activity. This Gson is
         * separate from the activity's mGson.
         */
        private final OkHttpClient mHttpClient;
        private final ExecutorService mExecutor;
        private final Handler mMainHandler;
        private final Gson mGson = new Gson();
        /**
         * Maps a request id to its OkHttp call while it is in flight. Both enqueue callbacks and
         * the cancel methods remove entries.
         */
        private final Map<String, Call> mRunningCalls = new ConcurrentHashMap<>();
        /**
         * Counts calls that are enqueued and not yet finished; cancelAll resets it to 0.
         */
        private final AtomicInteger mRequestCounter = new AtomicInteger(0);

        // 请求优先级标记
        private static final String TAG_NORMAL = "normal";
        private static final String TAG_LOW = "low";

        public RequestManager(OkHttpClient client, ExecutorService executor, Handler handler) {
            mHttpClient = client;
            mExecutor = executor;
            mMainHandler = handler;
        }

        /**
         * 提交加密请求
         */
        public void submitEncryptedRequest(String url, Object data, Class<?> responseType,
                                           NetworkCallback callback, boolean isHighPriority) {
            // The id is the URL plus the current millisecond, so only a second submission of the
            // same URL within the same millisecond counts as a duplicate.
            String requestId = generateRequestId(url);

            Log.e("BaseActivity", "请求接口: " + url);
            // 检查是否已存在相同请求
            if (isRequestRunning(requestId)) {
                Log.w(TAG, "请求已存在，跳过重复提交: " + requestId);
                return;
            }

            // Serialization and encryption run on the background executor, so the caller's thread,
            // usually the main thread, is not blocked.
            mExecutor.execute(() -> {
                try {
                    // 序列化请求数据
                    String json = mGson.toJson(data);
                    Log.e(TAG, "传参: " + json);
                    // 加密
                    String encryptedData = AES128ECB.encrypt(json);
                    // The encrypted text is wrapped in a JSON object with a single data field, and
                    // that object is what gets posted.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("data", encryptedData);
                    String postJson = jsonObject.toString();
                    Log.e(TAG, "传参加密: " + jsonObject);
                    // 构建请求
                    RequestBody body = RequestBody.create(
                            MediaType.parse("application/json;charset=utf-8"),
                            postJson
                    );

                    // The Token header carries getToken's value. The tag high or normal is what
                    // cancelLowPriorityRequests inspects later.
                    Request request = new Request.Builder()
                            .url(url)
                            .post(body)
                            .addHeader("Token", getToken())
                            .tag(isHighPriority ? "high" : TAG_NORMAL)
                            .build();

                    executeRequest(request, requestId, responseType, callback);

                } catch (Exception e) {
                    // Any exception from serialization, encryption or the builder reaches the
                    // caller as onError on the main thread.
                    mMainHandler.post(() -> {
                        if (callback != null) {
                            callback.onError("请求构建异常");
                        }
                    });
                }
            });
        }

        /**
         * 提交非加密请求
         */
        public void submitNormalRequest(String url, Object data, Class<?> responseType,
                                        NetworkCallback callback, boolean isHighPriority) {
            // Same duplicate check and flow as submitEncryptedRequest, except the JSON is posted
            // as is.
            String requestId = generateRequestId(url);

            if (isRequestRunning(requestId)) {
                Log.w(TAG, "请求已存在，跳过重复提交: " + requestId);
                return;
            }

            mExecutor.execute(() -> {
                try {
                    String json = mGson.toJson(data);

                    RequestBody body = RequestBody.create(
                            MediaType.parse("application/json;charset=utf-8"), json);

                    Request request = new Request.Builder()
                            .url(url)
                            .post(body)
                            .addHeader("Token", getToken())
                            .tag(isHighPriority ? "high" : TAG_NORMAL)
                            .build();

                    executeRequest(request, requestId, responseType, callback);

                } catch (Exception e) {
                    mMainHandler.post(() -> {
                        if (callback != null) {
                            callback.onError("请求构建异常");
                        }
                    });
                }
            });
        }

        /**
         * 执行批量请求
         */
        public <T> void executeBatchRequests(BatchRequest<T> batchRequest,
                                             BatchNetworkCallback<T> callback) {
            // The loop runs on the executor and only submits. Results arrive later through each
            // sub-request's callback on the main thread, where completedCount decides when the
            // batch is done.
            mExecutor.execute(() -> {
                Map<String, T> successResults = new ConcurrentHashMap<>();
                Map<String, Exception> errorResults = new ConcurrentHashMap<>();
                // With an empty batch the loop submits nothing, so no progress or result callback
                // is invoked.
                int totalRequests = batchRequest.getRequests().size();
                AtomicInteger completedCount = new AtomicInteger(0);

                for (Map.Entry<String, SingleRequest<T>> entry
                        : batchRequest.getRequests().entrySet()) {

                    String requestId = entry.getKey();
                    SingleRequest<T> single = entry.getValue();

                    // Each sub-request goes out unencrypted at normal priority. Its reply still
                    // passes through the same decryption and business-code checks in
                    // executeRequest as any other request.
                    submitNormalRequest(single.url, single.data, single.responseType,
                            new NetworkCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    // Unchecked cast: the result is whatever Gson produced for
                                    // single.responseType.
                                    successResults.put(requestId, (T) result);
                                    updateBatchProgress(completedCount.incrementAndGet(),
                                            totalRequests, callback, successResults, errorResults);
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    errorResults.put(requestId, e);
                                    updateBatchProgress(completedCount.incrementAndGet(),
                                            totalRequests, callback, successResults, errorResults);
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    errorResults.put(requestId, new Exception(errorMsg));
                                    updateBatchProgress(completedCount.incrementAndGet(),
                                            totalRequests, callback, successResults, errorResults);
                                }
                            }, false);
                }
            });
        }

        /**
         * Progress is posted for every completion. When current reaches total, the outcome is
         * posted too: no successes gives onAllFailed, no errors gives onAllCompleted, otherwise
         * onPartialSuccess. For 3 requests with 2 successes and 1 failure, the third completion
         * posts onProgress(3, 3) and then onPartialSuccess.
         */
        private <T> void updateBatchProgress(int current, int total,
                                             BatchNetworkCallback<T> callback,
                                             Map<String, T> successResults,
                                             Map<String, Exception> errorResults) {
            mMainHandler.post(() -> {
                callback.onProgress(current, total);
            });

            if (current == total) {
                mMainHandler.post(() -> {
                    if (successResults.isEmpty()) {
                        callback.onAllFailed(errorResults);
                    } else if (errorResults.isEmpty()) {
                        callback.onAllCompleted(successResults);
                    } else {
                        callback.onPartialSuccess(successResults, errorResults);
                    }
                });
            }
        }

        private void executeRequest(Request request, String requestId,
                                    Class<?> responseType, NetworkCallback callback) {
            Call call = mHttpClient.newCall(request);
            // Registered before enqueue so cancelAll, cancelRequest and cancelLowPriorityRequests
            // can reach the call while it is in flight.
            mRunningCalls.put(requestId, call);
            mRequestCounter.incrementAndGet();

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mRunningCalls.remove(requestId);
                    mRequestCounter.decrementAndGet();

                    mMainHandler.post(() -> {
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    mRunningCalls.remove(requestId);
                    mRequestCounter.decrementAndGet();

                    // 检查并刷新 token（在解密请求中，只检查一次）
                    SharedPreferences prefs = getSharedPreferences("userInfo", MODE_PRIVATE);
                    long now = System.currentTimeMillis() / 1000;

                    // Token times are epoch seconds, and a refresh starts once fewer than 300
                    // seconds of the lifetime remain. For example, with expires_in 7200 and a last
                    // refresh at 1000, any reply at 7900 or later triggers getTokenRefresh.
                    long tokenTime = prefs.getLong("last_token_refresh_time", 0);
                    long expiresIn = prefs.getInt("expires_in", 0);

                    // 只有没有在刷新（isRefreshingToken 为 false）时才触发，刷新标记由 getTokenRefresh 设置
                    if (!isRefreshingToken && expiresIn > 0 && now - tokenTime >= expiresIn - 300) {
                        Log.d(TAG, "距上次刷新已满5分钟，触发刷新 token");
                        getTokenRefresh();
                    }

                    try {
                        // The body can be read only once, so it is read here as a string and
                        // reused for both parses below.
                        String responseBody = response.body().string();
                        // Replies from URLs containing /apiC2/refresh are parsed as plain JSON.
                        // Every other reply is decrypted with AES128ECB before parsing.
                        if (response.request().url().toString().contains("/apiC2/refresh")) {
                            // 这是刷新接口，不需要解密
                            Log.e(TAG, "明文返回");
                        } else {
                            // 其他接口，需要解密
                            responseBody = AES128ECB.decrypt(responseBody);
                            Log.e(TAG, "解密返回");
                        }
                        // The body is parsed twice: first into BaseResponse to inspect code and
                        // message, then into responseType for the caller.
                        BaseResponse baseResp = mGson.fromJson(responseBody, BaseResponse.class);
                        // 检查业务状态码
                        if (baseResp != null) {
                            final int code = baseResp.getCode();
                            final String msg = baseResp.getMessage();

                            // Code 206 is reported with a fixed message, while 20002 and 20011
                            // pass the server message. In all three cases the caller's callback is
                            // not called.
                            if (code == CODE_LOGIN_Invalid) {
                                // 用户Invalid 处理统一
                                mMainHandler.post(() -> handleErrorCode(CODE_LOGIN_Invalid, "个人消息已失效，请重新登录"));
                                return;
                            }
                            if (code == CODE_LOGIN_CONFLICT) {
                                // 账号在其他地方登录 - 显示对话框并让用户选择
                                mMainHandler.post(() -> handleErrorCode(CODE_LOGIN_CONFLICT, msg));
                                return;
                            }
                            if (code == CODE_BING_LOGIN) {
                                mMainHandler.post(() -> handleErrorCode(CODE_BING_LOGIN, msg));
                                return;
                            }
                            // Any other code, including non-200 ones, reaches onSuccess, so
                            // callers check the code in the result themselves.
                            Object data = mGson.fromJson(responseBody, responseType);

                            mMainHandler.post(() -> {
                                if (callback != null) {
                                    callback.onSuccess(data);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "数据解析异常", e);
                        mMainHandler.post(() -> {
                            if (callback != null) {
                                callback.onError("数据解析异常");
                            }
                        });
                    }
                }
            });
        }

        private String generateRequestId(String url) {
            return url + "#" + System.currentTimeMillis();
        }

        /**
         * A cancelled call counts as not running, so the same id may be submitted again.
         */
        private boolean isRequestRunning(String requestId) {
            Call call = mRunningCalls.get(requestId);
            return call != null && !call.isCanceled();
        }

        /**
         * Matches by prefix, so ids for this URL (url#millis) are cancelled, along with ids of any
         * longer URL that starts with the same text.
         */
        public void cancelRequest(String url) {
            for (Map.Entry<String, Call> entry : mRunningCalls.entrySet()) {
                if (entry.getKey().startsWith(url)) {
                    Call call = entry.getValue();
                    if (call != null && !call.isCanceled()) {
                        call.cancel();
                    }
                    mRunningCalls.remove(entry.getKey());
                }
            }
        }

        /**
         * Cancels each tracked call, then empties the map and resets the counter to 0.
         */
        public void cancelAll() {
            for (Call call : mRunningCalls.values()) {
                if (!call.isCanceled()) {
                    call.cancel();
                }
            }
            mRunningCalls.clear();
            mRequestCounter.set(0);
        }

        public void cancelLowPriorityRequests() {
            int canceledCount = 0;

            for (Map.Entry<String, Call> entry : mRunningCalls.entrySet()) {
                Call call = entry.getValue();

                // 通过标签识别低优先级请求
                Object tag = call.request().tag();
                // Every call tagged normal or low is cancelled and dropped from the map. Removing
                // while iterating is permitted on ConcurrentHashMap.
                if (TAG_NORMAL.equals(tag) || TAG_LOW.equals(tag)) {
                    if (!call.isCanceled()) {
                        call.cancel();
                        canceledCount++;
                        Log.i(TAG, "取消低优先级请求: " + entry.getKey());
                    }
                    mRunningCalls.remove(entry.getKey());
                }
            }

            Log.d(TAG, "已取消 " + canceledCount + " 个低优先级请求");
        }
    }

    /**
     * 基础业务响应实体类，适配HTTP状态码 + 自定义业务状态码
     */
    public static class BaseResponse {
        /**
         * Gson fills these fields by name from the decoded reply; fields missing from the JSON
         * stay 0 or null.
         */
        private int code;        // 业务状态码
        private String message;  // 提示信息
        private String time;     // 响应时间

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public boolean isSuccess() {
            return code == CODE_SUCCESS;
        }
    }

    /**
     * maxRetries counts extra attempts, so the value 2 used by the shared client allows up to
     * three attempts per request.
     */
    private static class RetryInterceptor implements Interceptor {
        private final int maxRetries;

        public RetryInterceptor(int maxRetries) {
            this.maxRetries = maxRetries;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = null;
            IOException exception = null;

            // An unsuccessful HTTP status retries at once with no wait. An IOException waits 500
            // ms after the first attempt and 1000 ms after the second before trying again.
            for (int i = 0; i <= maxRetries; i++) {
                try {
                    // Closes the previous attempt's response before proceeding again, which
                    // releases its connection.
                    if (response != null) {
                        response.close(); // 关闭上一次响应
                    }

                    response = chain.proceed(request);
                    if (response.isSuccessful()) {
                        return response;
                    }
                } catch (IOException e) {
                    exception = e;
                    if (i < maxRetries) {
                        try {
                            // 逐次递增等待时间后重试
                            Thread.sleep((i + 1) * 500);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            throw new IOException("Interrupted during retry", ie);
                        }
                    }
                }
            }

            // If any attempt threw, the most recent IOException is thrown. Otherwise the last
            // unsuccessful response is returned to the caller.
            if (exception != null) {
                throw exception;
            }

            return response;
        }
    }

    /**
     * The Handler is created on the main thread during onCreate, so the check runs there two
     * seconds later. Without Wi-Fi no automatic check happens for this activity.
     */
    private void autoCheckOnStart() {
        // 延迟2秒后检查
        new Handler().postDelayed(() -> {
            // 检查是否满足自动更新条件
            if (isWifiConnected()) {
                checkUpdate(false); // false表示后台静默检查
            }
        }, 2000);
    }

    /**
     *  ✅ 检查是否在 WiFi 网络
     */
    private boolean isWifiConnected() {
        // True only for a connected active network whose type is Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected() &&
                    networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    /**
     *  ✅ 检查网络可用性
     */
    private boolean isNetworkAvailable() {
        // True for any connected active network, whether Wi-Fi or mobile.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    /**
     * ✅ 主动检查更新（供设置页面调用）
     * @param forceCheck 是否强制检查（忽略时间间隔）
     */
    public void checkUpdate(boolean forceCheck) {
        // When offline, this shows a toast and reports the error to the listener, then stops
        // before touching the saved check time.
        if (!isNetworkAvailable()) {
            showToast("网络连接不可用");
            if (updateListener != null) {
                updateListener.onUpdateError("网络连接不可用");
            }
            return;
        }

        // A background check (forceCheck false) runs at most once per 24 hours. A forced check
        // ignores the interval but still records the time.
        if (!forceCheck && !shouldCheckUpdate()) {
            Log.d(TAG, "跳过检查，时间间隔未到");
            return;
        }

        // 保存检查时间
        saveLastCheckTime();
        // The first check in an activity has no cached info, so it fetches with stats 1.
        // updateTinkerLoadUI then shows the dialog if needed, but never the up-to-date toast.
        if (tinkerLoadFileBean == null) {
            // 还没有更新信息时先去获取，结果由 updateTinkerLoadUI 提示
            getHotFile(1);
            return;
        }

        // 在主线程通知更新信息
        mainHandler.post(() -> {
            if (updateListener != null) {
                updateListener.onUpdateAvailable(tinkerLoadFileBean);
            } else if (isUpdate != null && isUpdate && tinkerLoadFileBean != null) {
                // 如果没有设置监听器，使用默认对话框
                showUpdateDialog(tinkerLoadFileBean);
            }
        });
    }

    /**
     * ✅ 检查是否应该检查更新（时间间隔控制）
     */
    private boolean shouldCheckUpdate() {
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in int arithmetic. With no stored time,
        // the default 0 makes the first check due.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        long lastCheckTime = prefs.getLong(KEY_LAST_CHECK_TIME, 0);
        long now = System.currentTimeMillis();

        // 每24小时检查一次
        return (now - lastCheckTime) > 24 * 60 * 60 * 1000;
    }

    /**
     * ✅ 保存最后检查时间
     */
    private void saveLastCheckTime() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        prefs.edit().putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * 显示更新对话框
     */
    private void showUpdateDialog(TinkerLoadFileBean tinkerLoadFileBean) {
        // 检查Activity状态
        if (!isActivityValid()) {
            Log.w(TAG, "Activity无效，取消显示对话框");
            return;
        }

        if (isFinishing() || isDestroyed()) {
            Log.w(TAG, "Activity正在销毁，取消显示更新对话框");
            return;
        }

        // 关闭已有对话框
        dismissCurrentDialog();

        // The message is the server's desc field for the update.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("发现新版本");
        builder.setMessage(tinkerLoadFileBean.getData().getDesc());
        // Accepting starts the download, closes the dialog and removes five userInfo keys: ID,
        // phone, courseId, columnCoursePlanId and password.
        builder.setPositiveButton("立即更新", (dialog, which) -> {
            startDownload(tinkerLoadFileBean);
            dialog.dismiss();
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("ID");
            editor.remove("phone");
            editor.remove("courseId");
            editor.remove("columnCoursePlanId");
            editor.remove("password");
            editor.apply();
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });

        mCurrentDialog = builder.create();
        // In this forced-update variant an outside touch does not close the dialog, while the back
        // key and the cancel button still do.
        mCurrentDialog.setCanceledOnTouchOutside(false);
        mCurrentDialog.show();

        // 适配对话框尺寸
        android.view.Window window = mCurrentDialog.getWindow();
        if (window != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            android.view.WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (dm.widthPixels * 0.9); // 屏幕宽度的90%
            params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    /**
     * 显示非强制更新对话框
     */
    private void showNoUpdateDialog(TinkerLoadFileBean tinkerLoadFileBean) {
        // 检查Activity状态
        if (!isActivityValid()) {
            Log.w(TAG, "Activity无效，取消显示对话框");
            return;
        }

        if (isFinishing() || isDestroyed()) {
            Log.w(TAG, "Activity正在销毁，取消显示更新对话框");
            return;
        }

        // 关闭已有对话框
        dismissCurrentDialog();

        // Same layout and button actions as showUpdateDialog, but an outside touch may close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("发现新版本");
        builder.setMessage(tinkerLoadFileBean.getData().getDesc());
        builder.setPositiveButton("立即更新", (dialog, which) -> {
            startDownload(tinkerLoadFileBean);
            dialog.dismiss();
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("ID");
            editor.remove("phone");
            editor.remove("courseId");
            editor.remove("columnCoursePlanId");
            editor.remove("password");
            editor.apply();
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });

        // Stored in mCurrentDialog so the next update dialog or onDestroy can dismiss it.
        mCurrentDialog = builder.create();
        mCurrentDialog.show();

        // 适配对话框尺寸
        android.view.Window window = mCurrentDialog.getWindow();
        if (window != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            android.view.WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (dm.widthPixels * 0.9); // 屏幕宽度的90%
            params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    /**
     * 安全关闭当前对话框
     */
    private void dismissCurrentDialog() {
        // The reference is cleared even when the dialog is not showing, so a dismissed dialog is
        // never reused.
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
        mCurrentDialog = null;
    }

    /**
     * 开始使用DownloadManager下载
     */
    private void startDownload(TinkerLoadFileBean updateInfo) {
        // The steps run in order, and each failure stops early, with a toast or silently: URL
        // repair, network check, version check, directory, old-file cleanup, then enqueue. Any
        // exception, such as a non-numeric version part, ends in a failure toast.
        try {
            String originalUrl = updateInfo.getData().getApk_url();
            String versionName = updateInfo.getData().getVersion();
            String downloadUrl = buildAbsoluteDownloadUrl(originalUrl);
            if (downloadUrl == null) {
                showToast("无法获取有效的下载链接");
                return;
            }

            // ✅ 检查网络
            if (!isNetworkAvailable()) {
                showToast("网络连接不可用，请检查网络");
                return;
            }

            // ✅ 检查版本
            if (versionName == null || !isNewVersionHigher(this.versionName, versionName)) {
                // Returns without a message when the server version is missing or not higher than
                // the installed versionName. For example, installed 1.2 with server 1.10 proceeds,
                // while 1.2 with 1.2.0 stops.
                return;
            }

            // ✅ 使用统一的下载目录获取方法
            File downloadDir = getDownloadDir();
            // Fails only when the directory is missing and cannot be created.
            if (downloadDir == null || (!downloadDir.exists() && !downloadDir.mkdirs())) {
                showToast("创建下载目录失败");
                return;
            }

            // ✅ 创建文件名
            String fileName = "app_update_" + versionName + ".apk";
            // The file name embeds the server version, so repeated downloads of the same version
            // reuse one file after the delete below.
            apkFile = new File(downloadDir, fileName);

            // ✅ 清理旧文件
            if (apkFile.exists()) {
                boolean deleted = apkFile.delete();
                Log.d(TAG, "删除旧文件: " + deleted);
            }

            // ✅ 创建下载请求
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle(getString(R.string.app_name) + "更新");
            request.setDescription("正在下载新版本 " + versionName);
            // DownloadManager shows its own notification during and after the download; completion
            // is handled separately by downloadReceiver.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(apkFile));
            // Allowed on mobile and Wi-Fi, metered networks allowed, roaming not, with no charging
            // or idle requirement.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            request.setAllowedOverMetered(true);
            request.setRequiresCharging(false);
            request.setRequiresDeviceIdle(false);
            request.setMimeType("application/vnd.android.package-archive");
            request.addRequestHeader("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36");

            // On devices matched by isXiaomiDevice, identity encoding asks the server to send the
            // file without compression.
            if (isXiaomiDevice()) {
                request.addRequestHeader("Accept-Encoding", "identity");
            }

            // ✅ 开始下载
            downloadId = downloadManager.enqueue(request);
            // saveDownloadInfo reads downloadId, so it must run after enqueue assigns it. The
            // poller then runs until downloadId returns to -1 or it sees a final status.
            saveDownloadInfo(updateInfo, apkFile.getAbsolutePath());
            startProgressQuery();
            showToast("开始下载更新...");

        } catch (Exception e) {
            Log.e(TAG, "下载流程异常", e);
            showToast("下载失败: " + e.getMessage());
        }
    }

    /**
     * 构建绝对下载URL
     */
    private String buildAbsoluteDownloadUrl(String originalUrl) {
        // Returns null for null, empty or blank input; startDownload treats null as having no
        // usable link.
        if (originalUrl == null || originalUrl.trim().isEmpty()) {
            Log.e(TAG, "buildAbsoluteDownloadUrl: 原始URL为空");
            return null;
        }

        // Undoes JSON-escaped slashes and keeps text only up to the first .apk. For example, the
        // path value \/files\/app.apk.bak becomes /files/app.apk.
        String url = originalUrl.replace("\\/", "/");
        Log.d(TAG, "清洗后URL: " + url);
        // 检测并修复粘连的URL：只保留到第一个 ".apk" 为止
        int apkIndex = url.indexOf(".apk");
        if (apkIndex != -1) {
            // 截取到.apk结束的位置
            url = url.substring(0, apkIndex + 4);
            Log.d(TAG, "截断粘连字符后URL: " + url);
        }
        // 如果已经是完整URL
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // A URL with a scheme and a host is returned unchanged. One with a scheme but an empty
            // host falls back to its path part.
            Uri uri = Uri.parse(url);
            if (uri.getHost() != null && !uri.getHost().isEmpty()) {
                return url;
            } else {
                // 尝试从路径部分重新构建URL
                Log.w(TAG, "URL有协议但无主机名，尝试从路径重建: " + url);
                // 提取路径部分
                String path = uri.getPath();
                if (path != null) {
                    url = path;
                }
            }
        }

        // 如果是相对路径，使用固定的下载域名
        if (url.startsWith("/")) {

            // Any path starting with a slash is joined to a fixed HTTPS host. Anything else, such
            // as a bare file name, ends with null below.
            String absoluteUrl = "https://oss.example" + url;
            Log.i(TAG, "将相对路径转换为绝对URL: " + absoluteUrl);
            return absoluteUrl;
        }

        Log.e(TAG, "无法修复的URL格式，已尝试所有方法: " + originalUrl + " -> " + url);
        return null;
    }

    /**
     * 版本比较
     */
    private boolean isNewVersionHigher(String currentVersion, String newVersion) {
        // Compares the numeric dot-separated parts left to right, treating missing parts as 0. The
        // first differing part decides, and equal versions return false. Integer.parseInt throws
        // on non-numeric parts such as 1.2-beta.
        if (currentVersion == null || newVersion == null) {
            return false;
        }
        String[] currentParts = currentVersion.split("\\.");
        String[] newParts = newVersion.split("\\.");
        int maxLength = Math.max(currentParts.length, newParts.length);
        for (int i = 0; i < maxLength; i++) {
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            int newPart = i < newParts.length ? Integer.parseInt(newParts[i]) : 0;
            if (newPart > currentPart) {
                return true;
            } else if (newPart < currentPart) {
                return false;
            }
        }
        return false;
    }

    /**
     * ✅ 获取下载目录
     */
    private File getDownloadDirectory() {
        // Android 10 (Q) and later use the app-specific external Downloads folder, earlier
        // versions the shared public one. The result may be null when external storage is
        // unavailable.
        File downloadDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } else {
            downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        // 确保目录存在
        if (downloadDir != null && !downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        return downloadDir;
    }

    /**
     * 注册下载完成广播接收器
     */
    private void registerDownloadReceiver() {

        Log.e(TAG, "registerDownloadReceiver: 11111111111111" );
        // Called only inside onCreate's privacy block, which is why onDestroy tolerates
        // IllegalArgumentException on unregister. Failures here are logged so onCreate continues.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            //  ✅ 注册广播接收器
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 需要显式指定导出标志，下载完成广播来自下载服务进程
                registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(downloadReceiver, filter);
            } else {
                //  ✅低版本直接注册
                registerReceiver(downloadReceiver, filter);
            }
            Log.d(TAG, "下载广播接收器注册成功");
        } catch (Exception e) {
            Log.e(TAG, "注册下载广播接收器失败", e);
        }
    }

    /**
     * 下载完成广播接收器
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each completion broadcast that reaches this receiver. Only
        // the id saved in downloadId is handled.
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == downloadId) {
                Log.d(TAG, "下载完成，ID: " + id);
                // 使用 Cursor 获取更详细的下载信息（包括状态和错误码）
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);

                Cursor cursor = null;
                try {
                    cursor = downloadManager.query(query);
                    // Reads status, reason and byte counts from the first row for this id; a
                    // missing row skips all handling.
                    if (cursor != null && cursor.moveToFirst()) {
                        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int bytesSoFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

                        int status = cursor.getInt(statusIndex);
                        int reason = cursor.getInt(reasonIndex);
                        long downloaded = cursor.getLong(bytesSoFarIndex);
                        long total = cursor.getLong(bytesTotalIndex);

                        Log.d(TAG, String.format("下载详情 - 状态: %d, 原因: %d, 已下载: %d/%d 字节",
                                status, reason, downloaded, total));

                        // On success the file location comes from DownloadManager's local URI
                        // rather than the apkFile field. The file is then verified and either
                        // installed or deleted.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // 获取下载文件的Uri
                            int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            String uriString = cursor.getString(uriIndex);

                            if (uriString != null) {
                                Uri fileUri = Uri.parse(uriString);
                                Log.d(TAG, "下载文件URI: " + fileUri.toString());

                                // 转换为文件路径（用于验证和安装）
                                String filePath = getRealPathFromUri(fileUri);
                                // A URI that cannot be turned into a path skips verification and
                                // install without a message.
                                if (filePath != null) {
                                    File apkFile = new File(filePath);
                                    if (verifyDownloadedFile(apkFile)) {
                                        installApk(apkFile);
                                    } else {
                                        showToast("下载的文件验证失败，请重新下载");
                                        // 删除无效文件
                                        if (apkFile.exists()) {
                                            apkFile.delete();
                                        }
                                    }
                                }
                            }
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            // 处理下载失败
                            String reasonText = getErrorReason(reason);
                            // getErrorReason turns the numeric reason into text. The partial file
                            // is deleted if its path can be resolved.
                            showToast("下载失败: " + reasonText);
                            Log.e(TAG, "下载失败详情: " + reasonText + " (code: " + reason + ")");

                            // 清理失败的文件
                            String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if (uriString != null) {
                                Uri fileUri = Uri.parse(uriString);
                                String filePath = getRealPathFromUri(fileUri);
                                if (filePath != null) {
                                    File failedFile = new File(filePath);
                                    if (failedFile.exists()) {
                                        boolean deleted = failedFile.delete();
                                        Log.d(TAG, "删除下载失败的文件: " + deleted);
                                    }
                                }
                            }
                            // Resetting to -1 also ends the startProgressQuery loop on its next
                            // check.
                            downloadId = -1; // 重置下载ID
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "处理下载完成广播异常", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }
        }
    };

    /**
     * 将下载文件的URI转换为文件路径
     *
     * @param contentUri 内容URI
     * @return 文件路径，如果获取失败返回null
     */
    private String getRealPathFromUri(Uri contentUri) {
        // Returns null for a null URI, a URI without a scheme, or any scheme other than file or
        // content.
        if (contentUri == null) {
            return null;
        }

        String scheme = contentUri.getScheme();
        if (scheme == null) {
            return null;
        }

        if (scheme.equals("file")) {
            // 1. 如果是file:// URI，直接返回路径
            return contentUri.getPath();
        } else if (scheme.equals("content")) {
            // 2. 如果是content:// URI，需要查询
            String[] projection = {MediaStore.Images.Media.DATA};
            // For content URIs the path is read from the _data column through the content
            // resolver. Providers that do not expose that column yield null.
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(contentUri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                Log.e(TAG, "从content URI获取路径失败", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * 验证下载的APK文件
     */
    private boolean verifyDownloadedFile(File file) {
        // Checks run in order of cost: existence, non-zero size, parsing as an APK archive, then
        // an MD5 comparison. The MD5 step runs only when a non-empty download_md5 is stored in
        // app_update_prefs.
        try {
            // 1. 检查文件是否存在
            if (!file.exists()) {
                Log.e(TAG, "验证失败：文件不存在");
                return false;
            }

            // 2. 检查文件大小
            long fileSize = file.length();
            Log.d(TAG, "文件大小: " + fileSize + " 字节");
            if (fileSize <= 0) {
                Log.e(TAG, "验证失败：文件大小为0");
                return false;
            }

            // 3. 尝试获取APK信息（验证是否是有效的APK文件）
            try {
                PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(
                        file.getAbsolutePath(),
                        0
                );
                if (packageInfo == null) {
                    Log.e(TAG, "验证失败：不是有效的APK文件");
                    return false;
                }
                Log.d(TAG, "APK文件版本: " + packageInfo.versionName);
            } catch (Exception e) {
                Log.e(TAG, "验证APK文件异常", e);
                return false;
            }

            // 4. MD5校验（可选，如果下载前保存了MD5）
            SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            String expectedMd5 = prefs.getString("download_md5", "");
            if (!expectedMd5.isEmpty()) {
                String actualMd5 = calculateFileMD5(file);
                // The comparison ignores letter case, so an uppercase stored digest matches the
                // lowercase hex from calculateFileMD5.
                if (!expectedMd5.equalsIgnoreCase(actualMd5)) {
                    Log.e(TAG, "MD5验证失败: 期望=" + expectedMd5 + ", 实际=" + actualMd5);
                    return false;
                }
                Log.d(TAG, "MD5验证通过");
            } else {
                Log.d(TAG, "没有保存的MD5，跳过MD5验证");
            }

            Log.d(TAG, "文件验证通过");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "文件验证异常", e);
            return false;
        }
    }

    /**
     * 安装APK
     */
    void installApk(File apkFile) {
        // Package-private, so other classes in the same package can call it as well as
        // downloadReceiver.
        try {
            Log.d(TAG, "安装文件路径: " + apkFile.getAbsolutePath());
            Log.d(TAG, "安装文件是否存在: " + apkFile.exists());

            // 检查安装权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8.0 and later, without the install-unknown-apps permission it asks
                // for that permission and returns. The install is not started again automatically
                // after the user grants it.
                boolean canInstall = getPackageManager().canRequestPackageInstalls();
                if (!canInstall) {
                    requestInstallPermission();
                    return;
                }
            }

            // 检查文件是否存在
            if (!apkFile.exists()) {
                showToast("安装文件不存在");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The authority is the package name plus .fileprovider and must match the declared
            // FileProvider. getUriForFile throws IllegalArgumentException for a file outside the
            // provider's configured paths, and that case returns without a message.
            String p1 = this.getPackageName();
            String p2 = "fileprovider";
            String authority = p1 + "." + p2;
            Log.d(TAG, "FileProvider Authority: " + authority);


            Uri uri;
            try {
                uri = FileProvider.getUriForFile(this, authority, apkFile);
                Log.d(TAG, "生成的 Content URI: " + uri.toString());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "FileProvider.getUriForFile 失败!", e);
                e.printStackTrace();
                return;
            }

            // Read access to the content URI is passed to the installer through
            // FLAG_GRANT_READ_URI_PERMISSION.
            intent.setDataAndType(
                    FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile),
                    "application/vnd.android.package-archive"
            );
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(intent);

            // onUpdateInstalled fires once the installer screen is launched, not after the user
            // finishes installing. Stored download info is cleared at the same point.
            if (updateListener != null) {
                updateListener.onUpdateInstalled();
            }
            clearDownloadInfo();

        } catch (Exception e) {
            Log.e(TAG, "安装失败", e);
            showToast("安装失败: " + e.getMessage());
            if (updateListener != null) {
                updateListener.onUpdateError("安装失败: " + e.getMessage());
            }
        }
    }

    /**
     * 文件MD5计算方法
     *
     * @param file 需要计算的文件
     * @return 文件的MD5值（字符串）
     */
    private String calculateFileMD5(File file) throws Exception {

        // Reads the file in 8 KB chunks, so a large APK is hashed without loading it whole.
        MessageDigest md = MessageDigest.getInstance("MD5");
        InputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        int nread = 0;
        while ((nread = fis.read(buffer)) > 0) {
            md.update(buffer, 0, nread);
        }
        fis.close();
        byte[] digest = md.digest();
        // The digest is read as a positive BigInteger and printed in base 16.
        BigInteger bigInt = new BigInteger(1, digest);
        return bigInt.toString(16);
    }

    /**
     * 请求安装权限 - 完全兼容6.0+
     */
    private void requestInstallPermission() {
        // On Android 8.0 and later this opens the unknown-sources settings page for this package.
        // Older versions only get a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0+
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("安装权限");
            builder.setMessage("需要允许安装来自此来源的应用，请前往设置开启权限");
            builder.setPositiveButton("去设置", (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                // 明确指定包名
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_STORAGE_PERMISSION);
            });
            builder.setNegativeButton("取消", null);
            AlertDialog installDialog = builder.show();

            // 适配对话框尺寸
            android.view.Window window = installDialog.getWindow();
            if (window != null) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                android.view.WindowManager.LayoutParams params = window.getAttributes();
                params.width = (int) (dm.widthPixels * 0.9); // 屏幕宽度的90%
                params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
            }
        } else {
            // Android 6.0 - 7.1 的处理
            showToast("无法请求安装权限");
        }
    }

    /**
     * 清理下载信息
     */
    private void clearDownloadInfo() {
        // Removes the five download_* keys, including download_md5, so the next verification skips
        // MD5 unless a digest is stored again.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        prefs.edit()
                .remove("download_id")
                .remove("download_version")
                .remove("download_version_code")
                .remove("download_file_path")
                .remove("download_md5")
                .apply();
    }

    /**
     * 保存下载信息
     */
    private void saveDownloadInfo(TinkerLoadFileBean updateInfo, String filePath) {
        // Writes only the id and the file path; download_md5, download_version and
        // download_version_code are left untouched.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("download_id", downloadId);
        editor.putString("download_file_path", filePath);
        editor.apply();
    }

    /**
     * 定时查询下载进度
     */
    private void startProgressQuery() {
        // Polls DownloadManager once per second on the single-thread executorService, running a
        // fresh query for the current downloadId each time.
        executorService.execute(() -> {
            // The loop ends when downloadId is -1, when it sees a successful or failed status, or
            // when a query throws.
            while (downloadId != -1) {
                try {
                    Thread.sleep(1000);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(statusIndex);
                        if (status == DownloadManager.STATUS_RUNNING) {
                            int bytesSoFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            int bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            long downloadSoFar = cursor.getLong(bytesSoFarIndex);
                            long totalSize = cursor.getLong(bytesTotalIndex);
                            if (totalSize > 0) {
                                // Whole-number percentage from bytes so far and the total:
                                // 3,145,728 of 12,582,912 bytes gives 25. A total of 0 or less,
                                // reported while the size is still unknown, sends nothing.
                                int progress = (int) (downloadSoFar * 100 / totalSize);
                                mainHandler.post(() -> {
                                    if (updateListener != null) {
                                        updateListener.onUpdateProgress(progress);
                                    }
                                });
                            }
                        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // 下载完成，由广播接收器处理
                            break;
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            // 下载失败
                            break;
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "查询下载进度失败", e);
                    break;
                }
            }
        });
    }

    /**
     * 获取错误原因
     */
    private String getErrorReason(int reason) {
        // Known DownloadManager reason codes map to fixed text. Any other value, such as an HTTP
        // status passed as the reason, falls back to text containing the number.
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "无法恢复下载";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "存储设备未找到";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "文件已存在";
            case DownloadManager.ERROR_FILE_ERROR:
                return "文件错误（可能是URL问题、存储权限问题或磁盘空间不足）";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "HTTP数据错误（服务器返回错误）";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "存储空间不足";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "重定向次数过多";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "未处理的HTTP代码";
            case DownloadManager.ERROR_UNKNOWN:
                return "未知错误（可能原因：网络问题、服务器拒绝、证书问题等）";
            default:
                return "未知错误（错误码：" + reason + "）";
        }
    }

    /**
     * Stores the installed versionName in the field used by getHotFile and startDownload. If the
     * lookup fails, the field stays null.
     */
    private void displayCurrentVersion() {
        // 获取当前应用的包信息
        String packageName = this.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            Log.e(TAG, "displayCurrentVersion: " + packageInfo.versionName + "packageInfo.versionCode" + packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts a plain JSON body built from KeyBean, with dev set to 1, to the config URL. The reply
     * is not decrypted; it is parsed directly.
     */
    public void getUserAgreement() {
        //创建OkHttpClient对象
        OkHttpClient okHttpClient = new OkHttpClient();
        Gson gson = new Gson();
        KeyBean keyBean = new KeyBean();
        keyBean.setDev(1);
        String json = gson.toJson(keyBean);
        try {
            Log.e(TAG, "getPhoneCode获取应用公共设置originalJson: " + json);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json);
            Request request = new Request.Builder()
                    .url(Apitool.getConfigUrl())
                    .post(requestBody)
                    .build();
            // Callbacks run on an OkHttp worker thread. handleUserAgreementSuccess writes prefs
            // there, and showToast posts itself to the UI thread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "onFailure获取应用公共设置: " + e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String string = response.body().string();
                    Log.d(TAG, "onResponse获取应用公共设置: " + string);
                    Gson gson = new Gson();
                    UserAgreementResultBean resultBean = gson.fromJson(string, UserAgreementResultBean.class);
                    // Any code other than 200, or a body that Gson reads as null, shows the server
                    // message or a fixed fallback.
                    if (resultBean != null && resultBean.getCode() == 200) {
                        handleUserAgreementSuccess(resultBean);
                    } else {
                        // 处理错误
                        String msg = resultBean != null ? resultBean.getMessage() : "未知错误";
                        showToast(msg);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions while building the request are rethrown unchecked and propagate out of
            // onCreate.
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies eleven config values from the reply into userInfo with one apply. A null string value
     * removes its key, because SharedPreferences.Editor treats null as removal.
     */
    private void handleUserAgreementSuccess(UserAgreementResultBean resultBean) {
        String deals = resultBean.getData().getDeal();
        String userPrivate = resultBean.getData().getUserPrivacy();
        String qw_customer = resultBean.getData().getQw_customer();
        String about_us = resultBean.getData().getAbout_us();
        String ip = resultBean.getData().getIp();
        String chat_ip = resultBean.getData().getChat_ip();
        String decrypt_key = resultBean.getData().getDecrypt_key();
        String app_id = resultBean.getData().getApp_id();
        String share_backup_domain = resultBean.getData().getShare_backup_domain();
        int watch_record_single_time = resultBean.getData().getWatch_record_time();
        String watch_service_domain = resultBean.getData().getWatch_service_domain();
        Log.e(TAG, "handleUserAgreementSuccess: decrypt_key" + (TextUtils.isEmpty(decrypt_key) ? "为空" : "已获取"));
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //保存位置
        editor.putString("deal", deals);
        editor.putString("userPrivacy", userPrivate);
        editor.putString("qwCustomer", qw_customer);
        editor.putString("aboutUs", about_us);
        editor.putString("ip", ip);
        editor.putString("chatIp", chat_ip);
        editor.putString("decrypt_key", decrypt_key);
        editor.putString("appId", app_id);
        editor.putString("shareBackupDomain", share_backup_domain);
        editor.putInt("watchRecordTime", watch_record_single_time);
        editor.putString("watchServiceDomain", watch_service_domain);
        editor.apply();
        Log.d(TAG, "客服二维码: " + watch_record_single_time);
    }

    /**
     * 判断是否为小米设备（仅用于区分下载目录策略）
     */
    private boolean isXiaomiDevice() {
        // Compares Build.MANUFACTURER with one fixed name, ignoring case. startDownload and
        // getDownloadDir branch on the result.
        return "Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }

    /**
     * 获取下载目录
     */
    private File getDownloadDir() {
        // Matched devices save to the shared public Downloads folder. Others use the app-specific
        // external Downloads folder, or files/Download in internal storage when external storage
        // is unavailable.
        File dir;
        if (isXiaomiDevice()) {
            // ✅ 小米设备使用公共目录
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            Log.d(TAG, "小米设备下载目录: " + (dir != null ? dir.getAbsolutePath() : "null"));
        } else {
            // ✅ 非小米设备使用应用私有目录
            dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = new File(getFilesDir(), "Download");
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Log.d(TAG, "非小米设备下载目录: " + dir.getAbsolutePath());
        }
        return dir;
    }

    //程序打开的统计
    private void getStatUnApp() {
        // Fills deviceId first so the statistic carries it. getPhoneOnlyTag returns early without
        // privacy agreement, but onStart only calls this method after agreement.
        getPhoneOnlyTag();
        int userId = mSharedPreferences.getInt("ID", 0);
        Log.e(TAG, "getStatUnApp: " + userId);
        OpenAppBean pramBean = new OpenAppBean("Android",
                deviceId ,
                userId);
        // Sent encrypted; the pv and uv counts from a 200 result are only logged.
        sendEncryptedPostRequest(Apitool.getStatUnAppUrl(), pramBean, OpenAppSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse打开app的数据统计: " + result);
                if (result instanceof OpenAppSuccessBean) {
                    OpenAppSuccessBean resultBean = (OpenAppSuccessBean) result;
                    if (resultBean.getCode() == 200) {
                        Log.e(TAG, "onSuccess人次: " + resultBean.getData().getAndroid().getPv());
                        Log.e(TAG, "onSuccess人数: " + resultBean.getData().getAndroid().getUv());
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure打开app的数据统计: " + e.getMessage());
            }

            @Override
            public void onError(String errorMsg) {
                Log.d(TAG, "onError打开app的数据统计: " + errorMsg);
            }
        });
    }

    /**
     * 判断是否是荣耀设备
     */
    public static boolean isHonorOrHuaweiDevice() {
        // Returns true only when Build.MANUFACTURER equals the single name it checks, ignoring
        // case.
        String manufacturer = Build.MANUFACTURER;
        return manufacturer.equalsIgnoreCase("HONOR");
    }

    /**
     * 刷新 token（单点控制，避免重复刷新）
     */
    private void getTokenRefresh() {
        // 如果已经在刷新，就直接跳过
        if (isRefreshingToken) {
            Log.d(TAG, "已在刷新中，跳过重复刷新");
            return;
        }

        // Set before any early return, so a second caller from another reply sees the flag. The
        // empty-token path clears it again before sending the user to login.
        isRefreshingToken = true; // ✅ 标记为正在刷新

        SharedPreferences sharedPref = getSharedPreferences("userInfo", MODE_PRIVATE);
        String refreshToken = sharedPref.getString("refresh_token", "");

        if (TextUtils.isEmpty(refreshToken)) {
            Log.e(TAG, "refresh_token 为空，无法刷新，跳转登录");
            isRefreshingToken = false;
            againLogin();
            return;
        }

        RefershTokenBean.Data dt = new RefershTokenBean.Data(refreshToken);
        RefershTokenBean dataBean = new RefershTokenBean(dt, 1);

        // Sent unencrypted. executeRequest decrypts every reply whose URL does not contain
        // /apiC2/refresh.
        sendPlainPostRequest(Apitool.getTokenRefreshUrl(), dataBean, WxLoginSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse获取新的 access_token");
                if (result instanceof WxLoginSuccessBean) {
                    WxLoginSuccessBean resultBean = (WxLoginSuccessBean) result;
                    if (resultBean.getCode() == 200) {
                        try {
                            WxLoginSuccessBean.Data.Token token = resultBean.getData().getToken();

                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("access_token", token.getAccess_token());
                            editor.putString("refresh_token", token.getRefresh_token());
                            editor.putInt("expires_in", token.getExpires_in());
                            // The time is stored in epoch seconds to match the check in
                            // executeRequest. commit writes synchronously, so the next request
                            // reads the new token.
                            editor.putLong("last_token_refresh_time", System.currentTimeMillis() / 1000);
                            editor.commit();

                            Log.d(TAG, "✅ token 刷新成功");
                        } catch (Exception e) {
                            Log.e(TAG, "保存刷新token异常", e);
                        }

                    } else {
                        // A non-200 code sends the user to login; againLogin itself clears the
                        // refresh flag.
                        Log.e(TAG, "刷新失败，code=" + resultBean.getCode() + "，refresh_token 已失效，跳转登录");
                        againLogin();
                    }
                }
                // Cleared after the result is handled, so a result that is not a
                // WxLoginSuccessBean also ends the refresh.
                isRefreshingToken = false; // ✅ 刷新结束
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "刷新token网络失败: " + e.getMessage());
                // A network failure keeps the stored tokens and only clears the flag, so a later
                // reply can start another refresh.
                isRefreshingToken = false; // ✅ 重置标志
            }

            @Override
            public void onError(String errorMsg) {
                Log.e(TAG, "刷新token错误: " + errorMsg);
                // A build or parse error ends the refresh and sends the user to login.
                isRefreshingToken = false;
                againLogin();
            }
        });
    }

    /**
     *同步方法 background thread
     */
    public <T> T sendEncryptedPostRequestSync(String url, Object requestData, Class<T> responseType) throws Exception {
        // Blocking counterpart of sendEncryptedPostRequest for background threads. It calls
        // execute() on the shared client, and Android does not allow network calls on the main
        // thread.
        String json = mGson.toJson(requestData);
        Log.e(TAG, "同步请求传参: " + json);

        String encryptedData = AES128ECB.encrypt(json);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("data", encryptedData);
        String postJson = jsonObject.toString();
        Log.e(TAG, "同步请求传参加密: " + jsonObject);

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json;charset=utf-8"), postJson);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Token", getToken())
                .build();

        Response response = mHttpClient.newCall(request).execute();
        // A non-2xx status after RetryInterceptor's attempts becomes an IOException. There is no
        // token-expiry check and no routing of business codes, so callers see codes such as 206 in
        // the returned object.
        if (!response.isSuccessful()) {
            throw new IOException("HTTP 请求失败，code=" + response.code());
        }

        String responseJson = response.body().string();
        // Every reply is decrypted here, unlike the asynchronous path, which leaves refresh
        // replies as plain text.
        responseJson = AES128ECB.decrypt(responseJson);
        Log.e(TAG, "同步请求解密返回");

        return mGson.fromJson(responseJson, responseType);
    }

    /**
     * 将内存级别常量转换为可读名称
     */
    private String getTrimMemoryLevelName(int level) {
        // Maps onTrimMemory levels to names for the log only; unlisted values give UNKNOWN.
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                return "COMPLETE";
            case TRIM_MEMORY_MODERATE:
                return "MODERATE";
            case TRIM_MEMORY_BACKGROUND:
                return "BACKGROUND";
            case TRIM_MEMORY_UI_HIDDEN:
                return "UI_HIDDEN";
            case TRIM_MEMORY_RUNNING_CRITICAL:
                return "RUNNING_CRITICAL";
            case TRIM_MEMORY_RUNNING_LOW:
                return "RUNNING_LOW";
            case TRIM_MEMORY_RUNNING_MODERATE:
                return "RUNNING_MODERATE";
            default:
                return "UNKNOWN";
        }
    }

    private void showNotificationAfterDelay() {

    }


    /**
     * An inner class, so instances must be created from a BaseActivity instance. Each listener
     * keeps its own timer, independent of isFastClick and the per-view map.
     */
    public abstract class SafeClickListener implements View.OnClickListener {
        private long lastClickTime = 0;
        private static final long MIN_INTERVAL = 1000; // 1秒防抖

        protected SafeClickListener() {
        }

        @Override
        public void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            // Clicks less than one second after the last accepted one are dropped without updating
            // the time. Steady tapping every 600 ms therefore fires on every second tap.
            if (currentTime - lastClickTime < MIN_INTERVAL) {
                return; // 防抖
            }
            lastClickTime = currentTime;
            onSafeClick(v);
        }

        public abstract void onSafeClick(View v);
    }
}
