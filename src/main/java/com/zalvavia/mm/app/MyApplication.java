/*
 * Sets up process-wide services at startup. In every process it may start the hotfix SDK once
 * privacy consent is stored, then it stops unless the process name equals the package name. In the
 * main process it installs emoji support, the default notification channel, a lifecycle observer,
 * a worker pool, a main-thread Handler, channel and API-environment setup and the live-push SDK
 * licence registration. Push setup (JPushInterface plus vendor channels) is a separate path that
 * uses the Handler and pool created in onCreate, so it must run only after onCreate in the main
 * process. Font scale is pinned to 1.0 both when the base context is attached and on configuration
 * changes.
 */
package com.zalvavia.mm.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.emoji2.bundled.BundledEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import cn.jpush.android.api.JPushInterface;

import com.alivc.live.pusher.AlivcLiveBase;
import com.alivc.live.pusher.AlivcLiveBaseListener;
import com.alivc.live.pusher.AlivcLivePushConstants;
import com.zalvavia.mm.push.VendorPushManager;
import com.zalvavia.mm.tool.AppLifecycleObserver;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.tool.ChannelUtil;
import com.taobao.sophix.SophixManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApplication extends Application {

    private static final String TAG = "MyApplication";
    /**
     * Assigned in onCreate and null before that, which the static getters check for.
     */
    private static MyApplication instance;
    // 极光推送是否已初始化
    private static volatile boolean isJPushInitialized = false;

    // 当前渠道标识
    private static String currentChannel;
    // 热修复初始化标识
    private static boolean sHotfixInited = false;

    // 使用静态变量而不是SharedPreferences跟踪首次启动
    private static boolean sIsFirstLaunch = true;

    // 线程池用于后台任务
    private ExecutorService backgroundExecutor;
    /**
     * Main-looper Handler for the delayed registration checks; like backgroundExecutor it is
     * assigned only by onCreate in the main process, so push methods called earlier or in another
     * process find it null.
     */
    private Handler mainHandler;

    // 全局默认通知渠道
    private static final String DEFAULT_CHANNEL_ID = "default_channel";
    private static final String DEFAULT_CHANNEL_NAME = "默认通知";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Consent flag from the userInfo preferences, false when never written, so on a fresh
        // install the hotfix waits until initHotfixAfterPrivacyAgreed is called.
        boolean privacyAgreed = getSharedPreferences("userInfo", MODE_PRIVATE).getBoolean("privacy_agreed", false);
        Log.d("PushDebug", "privacy_agreed = " + privacyAgreed);
        // 检查是否已同意隐私协议
        if (privacyAgreed) {
            // 初始化热修复
            if (!sHotfixInited) {
                // Runs before the process filter, so each process with consent starts the hotfix
                // SDK; sHotfixInited is static and therefore tracked per process.
                initSophix();
            }
        }


        // ========== 第一步：只在主进程中执行以下初始化 ==========
        String currentProcess = isMainProcess();
        Log.e(TAG, "onCreate: " + currentProcess  );
        // Only the process whose name equals the package name continues; a suffixed name such as
        // "com.zalvavia.mm:remote" returns here, keeping the pool, Handler and SDK registration
        // out of secondary processes. A failed name lookup yields the package name, so that
        // process is treated as main.
        if (!currentProcess.equals("com.zalvavia.mm")) {
            // 如果不是主进程，直接返回，避免重复初始化
            Log.d(TAG, "非主进程，跳过初始化");
            return;
        }

        initEmojiCompat();
        createNotificationChannel();
        // ProcessLifecycleOwner reports app-wide foreground and background changes, so one
        // observer per main process covers all activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
        // ========== 第二步：初始化异步线程资源 ==========
        // 初始化线程池，在后台执行耗时操作
        backgroundExecutor = Executors.newFixedThreadPool(
                Math.max(2, Runtime.getRuntime().availableProcessors() - 1)
        );
        // The pool above has max(2, cores - 1) threads: 8 cores give 7, 2 cores give max(2, 1) =
        // 2. The Handler is bound to the main looper, so posted checks run on the UI thread
        // whatever thread posts them.
        mainHandler = new Handler(Looper.getMainLooper());

        // 在主线程同步初始化的必要项（不耗时）
        initChannel();  // 获取渠道信息
        // Channel lookup and environment setup run synchronously on the main thread, in this
        // order.
        initEnvironment();  // 环境初始化

        // The listener is installed before registerSDK so the licence-check result for this
        // registration is logged with its code and message.
        AlivcLiveBase.setListener(new AlivcLiveBaseListener() {
            @Override
            public void onLicenceCheck(AlivcLivePushConstants.AlivcLiveLicenseCheckResultCode alivcLiveLicenseCheckResultCode, String s) {
                Log.e(TAG, "onLicenceCheck: "+alivcLiveLicenseCheckResultCode+", "+s );
            }
        });
        AlivcLiveBase.registerSDK();
    }

    /**
     * Wrapping the context before super gives the application's base context fontScale 1.0, so its
     * resources ignore the system text-size setting.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // 禁用字体缩放
        super.attachBaseContext(fixFontScale(base));
    }
    /**
     * 初始化阿里云热修复SDK
     */
    private void initSophix() {
        // Repeated calls do nothing once initialize has succeeded; after an exception the flag
        // stays false and a later call retries.
        if (sHotfixInited) {
            return;
        }

        try {
            Log.d("Hotfix", "开始初始化热修复SDK...");
            // 初始化SophixManager
            SophixManager.getInstance()
                    .setContext(this)
                    .initialize();
            // The flag is set before the patch query, so an exception from queryAndLoadNewPatch
            // still leaves the SDK counted as initialized.
            sHotfixInited = true;
            Log.d("Hotfix", "热修复SDK初始化完成");
            // 查询并加载新补丁
            SophixManager.getInstance().queryAndLoadNewPatch();

        } catch (Exception e) {
            Log.e("Hotfix", "热修复SDK初始化异常", e);
        }
    }



    /**
     * For code that records consent later; synchronized on the class so two concurrent callers
     * cannot both pass the flag check. The argument must be a MyApplication or the cast throws
     * ClassCastException.
     */
    public static synchronized void initHotfixAfterPrivacyAgreed(Application application) {
        MyApplication app = (MyApplication) application;
        if (!sHotfixInited) {
            app.initSophix();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 监听系统字体变化，强制恢复默认字体大小
        if (newConfig.fontScale != 1.0f) {
            // 创建恢复默认字体大小的配置
            Configuration restoredConfig = newConfig;
            // restoredConfig is the same object as newConfig, so the incoming configuration itself
            // is changed; a system scale of 1.3 becomes 1.0 before resources are updated.
            restoredConfig.fontScale = 1.0f;

            // 应用恢复的配置
            applyConfigurationToResources(restoredConfig);
        }
    }

    /**
     * 修复字体缩放，返回正常字体大小的Context
     */
    private Context fixFontScale(Context context) {
        // 获取原始配置
        android.content.res.Configuration configuration =
                new android.content.res.Configuration(context.getResources().getConfiguration());

        // 禁用字体缩放（设为1.0）
        configuration.fontScale = 1.0f;

        // 创建新的Context
        return context.createConfigurationContext(configuration);
    }

    /**
     * 应用配置到资源
     */
    private void applyConfigurationToResources(Configuration config) {
        Resources resources = getResources();
        if (resources != null) {
            // Replaces the application resources' configuration in place, keeping the current
            // display metrics.
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }


    /**
     * Held only in memory, so it reads true again after every process restart until
     * setFirstLaunch(false) is called.
     */
    public static boolean isFirstLaunch() {
        return sIsFirstLaunch;
    }

    public static void setFirstLaunch(boolean isFirstLaunch) {
        sIsFirstLaunch = isFirstLaunch;
    }

    /**
     * 初始化 EmojiCompat
     */
    private void initEmojiCompat() {
        try {
            // 使用新版API初始化
            EmojiCompat.Config config = new BundledEmojiCompatConfig(this);
            // BundledEmojiCompatConfig uses the emoji font packaged in the app, so init needs no
            // download; exceptions are only logged and startup continues.
            EmojiCompat.init(config);
        } catch (Exception e) {
            Log.e("MyApplication", "EmojiCompat 初始化失败", e);
        }
    }
    /**
     * 检查隐私协议状态，如果已同意则初始化推送
     */
    private void checkPrivacyAndInitPushServices() {
        try {
            SharedPreferences preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            // Same consent key that onCreate reads; both push paths start only when it is true.
            boolean isPrivacyAgreed = preferences.getBoolean("privacy_agreed", false);

            Log.d(TAG, "应用启动 - 隐私协议状态: " + (isPrivacyAgreed ? "已同意" : "未同意"));

            if (isPrivacyAgreed) {
                // 隐私协议已同意，初始化推送服务
                Log.d(TAG, "用户已同意隐私协议，开始初始化推送服务");
                // JPush starts before the vendor channels; the JPush path relies on mainHandler
                // and backgroundExecutor from onCreate.
                initJPushWithDelay();
                initVendorPushChannels();
            } else {
                Log.d(TAG, "用户未同意隐私协议，暂不初始化推送服务");
                // 不初始化推送服务，等待用户同意隐私协议后再初始化
            }

        } catch (Exception e) {
            Log.e(TAG, "检查隐私协议状态失败", e);
        }
    }



    /**
     * Android 8.0+ 必须创建通知渠道
     */
    public void createNotificationChannel() {
        // Notification channels exist only from API 26; below that the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager == null) {
                    Log.e(TAG, "无法获取NotificationManager");
                    return;
                }

                // IMPORTANCE_HIGH allows heads-up display; once a channel with this ID exists,
                // later calls leave its importance and behaviour as the user set them.
                NotificationChannel channel = new NotificationChannel(
                        DEFAULT_CHANNEL_ID,
                        DEFAULT_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH
                );

                channel.setDescription("应用默认通知渠道");
                channel.enableLights(true);
                channel.setLightColor(0xFFFF0000); // 红色灯光
                channel.enableVibration(true);
                // Durations in ms alternate off and on: wait 0, vibrate 500, pause 200, vibrate
                // 500.
                channel.setVibrationPattern(new long[]{0, 500, 200, 500});
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "默认通知渠道创建成功");

            } catch (Exception e) {
                Log.e(TAG, "创建通知渠道失败", e);
            }
        }
    }
    /**
     * 获取当前进程名
     */
    private String isMainProcess() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // Application.getProcessName exists from API 28; older versions scan the running
                // processes by pid.
                return Application.getProcessName();
            } else {
                return getProcessNameLegacy();
            }
        } catch (Exception e) {
            Log.e(TAG, "获取进程名异常", e);
            // On any exception the package name is returned, which onCreate then treats as the
            // main process.
            return getPackageName();
        }
    }

    /**
     * 兼容旧版本的方式获取进程名
     */
    private String getProcessNameLegacy() {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
                if (infos != null) {
                    // Matches the current pid against the running-process list; a null list or no
                    // match falls through to the package name.
                    for (ActivityManager.RunningAppProcessInfo info : infos) {
                        if (info.pid == pid) {
                            return info.processName;
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "无权限获取进程信息，使用包名代替");
        } catch (Exception e) {
            Log.e(TAG, "获取进程信息异常", e);
        }
        return getPackageName();
    }

    /**
     * 初始化极光推送（已初始化则先停止再重新初始化）
     */
    public void initJPushWithDelay() {
        Log.d(TAG, "立即初始化极光推送");

        // 如果已经初始化，先停止再重新初始化
        if (isJPushInitialized) {
            Log.d(TAG, "推送服务已初始化，先停止再重新初始化");
            // Stopping first makes initJPush start from a stopped service that its resumePush
            // restarts; if initJPush throws, the flag stays false.
            JPushInterface.stopPush(this);
            isJPushInitialized = false;
        }

        initJPush();
    }

    private void initJPush() {
        Log.d(TAG, "开始初始化极光推送");
        try {
            // 设置调试模式（正式环境设为false）
            JPushInterface.setDebugMode(false);
            // 必须调用init()方法
            JPushInterface.init(this);
            // 设置推送渠道（用于统计）
            String channel = getChannel();
            // A null or empty channel from the build config is replaced by a fixed label before
            // setChannel.
            if (TextUtils.isEmpty(channel)) {
                channel = "developer-default";  // 默认渠道
            }
            JPushInterface.setChannel(this, channel);
            // 恢复推送服务
            JPushInterface.resumePush(this);

            // The flag turns true once init, setChannel and resumePush return; the registration
            // checks below only log, save and send, and never change it.
            isJPushInitialized = true;
            Log.d(TAG, "极光推送初始化完成");

            // 检查注册状态
            checkRegistrationIdWithRetry();
        } catch (Exception e) {
            Log.e(TAG, "极光推送初始化失败", e);
        }
    }

    /**
     * 检查RegistrationID并添加重试机制
     */
    private void checkRegistrationIdWithRetry() {
        // 尝试3次，每次间隔递增
        long[] delays = {5000, 10000, 15000}; // 5秒、10秒、15秒

        // All three checks are posted at once with delays counted from now, so they fire about 5
        // s, 10 s and 15 s after init, not one after another. A success does not cancel the later
        // checks, so each check that sees a non-empty ID saves and sends it again.
        for (int i = 0; i < delays.length; i++) {
            final int attempt = i;
            mainHandler.postDelayed(() -> {
                final String registrationID = JPushInterface.getRegistrationID(this);
                if (!TextUtils.isEmpty(registrationID)) {
                    Log.d(TAG, "🎉 RegistrationID获取成功(第" + (attempt + 1) + "次尝试): " + registrationID);
                    onRegistrationSuccess(registrationID);

                    // 检查推送服务状态
                    checkPushServiceStatus();
                } else {
                    Log.w(TAG, "⚠️ RegistrationID为空，第" + (attempt + 1) + "次尝试失败");

                    // Only the last attempt (index 2 of 0..2) logs that every retry failed.
                    if (attempt == delays.length - 1) {
                        Log.e(TAG, "❌ RegistrationID获取失败，所有重试已用完");
                    }
                }
            }, delays[i]);
        }
    }

    private void initVendorPushChannels() {
        try {
            // Vendor channels are initialized before their availability is checked; exceptions are
            // logged so they do not reach the caller.
            VendorPushManager vendorPushManager = VendorPushManager.getInstance(this);

            // 初始化厂商通道
            vendorPushManager.initVendorChannels();

            // 检查可用性
            vendorPushManager.checkVendorPushAvailability();

        } catch (Exception e) {
            Log.e(TAG, "厂商推送初始化失败", e);
        }
    }

    private void checkRegistrationIdOnce() {
        // One check 5 s later with the same handling as a single attempt in
        // checkRegistrationIdWithRetry.
        mainHandler.postDelayed(() -> {
            final String registrationID = JPushInterface.getRegistrationID(this);
            if (!TextUtils.isEmpty(registrationID)) {
                Log.d(TAG, "🎉 RegistrationID获取成功: " + registrationID);
                onRegistrationSuccess(registrationID);

                // 额外：检查推送服务状态
                checkPushServiceStatus();
            } else {
                Log.w(TAG, "⚠️ RegistrationID为空，可能还在初始化中");
            }
        }, 5000); // 5秒后检查一次
    }

    /**
     * 检查推送服务状态
     */
    private void checkPushServiceStatus() {
        try {
            // Reads the live SDK state, not the saved preferences, and logs it next to
            // isJPushInitialized.
            boolean isPushStopped = JPushInterface.isPushStopped(this);
            String registrationId = JPushInterface.getRegistrationID(this);

            Log.d(TAG, "=== 推送服务状态报告 ===");
            Log.d(TAG, "推送服务: " + (isPushStopped ? "已停止" : "运行中"));
            Log.d(TAG, "RegistrationID: " + (TextUtils.isEmpty(registrationId) ? "空" : registrationId));
            Log.d(TAG, "初始化状态: " + (isJPushInitialized ? "已初始化" : "未初始化"));
            Log.d(TAG, "=== 状态报告结束 ===");

        } catch (Exception e) {
            Log.e(TAG, "检查推送服务状态异常", e);
        }
    }

    /**
     * 获取到RegistrationID时的回调
     */
    private void onRegistrationSuccess(String registrationId) {
        // 保存到SharedPreferences
        SharedPreferences preferences = getSharedPreferences("jpush_config", MODE_PRIVATE);
        // apply writes asynchronously; getRegistrationID reads back the same jpush_config file and
        // key, and the timestamp is milliseconds since the epoch.
        preferences.edit()
                .putString("registration_id", registrationId)
                .putLong("registration_time", System.currentTimeMillis())
                .apply();

        Log.d(TAG, "RegistrationID已保存到本地");

        // 发送到服务器
        sendRegistrationIdToServer(registrationId);
    }

    /**
     * 将RegistrationID发送到服务器（目前只记录日志）
     */
    private void sendRegistrationIdToServer(String registrationId) {
        // Runs on the worker pool and currently only logs; backgroundExecutor exists only after
        // onCreate ran in the main process.
        backgroundExecutor.execute(() -> {
            try {
                Log.d(TAG, "RegistrationID发送到服务器成功: " + registrationId);

            } catch (Exception e) {
                Log.e(TAG, "发送RegistrationID到服务器失败", e);
            }
        });
    }

    /*
     * 内部方法：初始化渠道
     */
    private void initChannel() {
        // Kept in the static field and persisted under app_config/channel for later reads.
        currentChannel = ChannelUtil.getChannelFromBuildConfig();
        Log.d(TAG, "当前渠道: " + currentChannel);

        // 保存渠道信息到SharedPreferences
        SharedPreferences prefs = getSharedPreferences("app_config", MODE_PRIVATE);
        prefs.edit().putString("channel", currentChannel).apply();
    }

    /*
     * 内部方法：初始化环境
     */
    private void initEnvironment() {
        // Apitool must be initialized before its environment name and base URL are read below.
        Apitool.initialize(this);

        // 打印当前环境信息（调试用）
        Log.d("AppInit", "当前运行环境: " + Apitool.getCurrentEnvironmentName());
        Log.d("AppInit", "API基础地址: " + Apitool.getBaseUrl());
    }

    /**
     * 获取本地保存的RegistrationID
     */
    public static String getRegistrationID() {
        // Returns empty before onCreate sets the instance, and the empty default when no ID was
        // saved.
        if (instance == null) return "";

        SharedPreferences preferences = instance.getSharedPreferences("jpush_config", MODE_PRIVATE);
        return preferences.getString("registration_id", "");
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * 手动检查推送状态的方法（可供外部调用）
     */
    public static void checkPushStatus() {
        if (instance == null) return;

        // Logs the SDK's current ID next to the one saved by onRegistrationSuccess; they can
        // differ until a check succeeds.
        boolean isPushStopped = JPushInterface.isPushStopped(instance);
        String registrationId = JPushInterface.getRegistrationID(instance);

        Log.d(TAG, "推送状态检查:");
        Log.d(TAG, "- 推送服务: " + (isPushStopped ? "已停止" : "运行中"));
        Log.d(TAG, "- 当前RegistrationID: " + (TextUtils.isEmpty(registrationId) ? "空" : registrationId));
        Log.d(TAG, "- 已保存RegistrationID: " + getRegistrationID());
    }

    private String getChannel() {
        // Reads the build config on each call rather than the currentChannel field set by
        // initChannel.
        return ChannelUtil.getChannelFromBuildConfig();
    }

    /**
     * 获取默认通知渠道ID
     */

    public static String getDefaultNotificationChannelId() {
        // Same ID that createNotificationChannel registers, for code that posts to the default
        // channel.
        return DEFAULT_CHANNEL_ID;
    }
}
