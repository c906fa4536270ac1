/*
 * Builds the settings screen, wires each row to a dialog, a screen or a server call, and runs
 * WeChat rebinding and account cancellation. WeChat rebinding is a round trip through the WeChat
 * app: requestWechatLogin sends an auth request and records isChage; when the screen resumes,
 * onResume reads the stored code and calls getChangeWxBind; updateChangeWxUI then either fetches
 * fresh user info or asks the user to confirm taking the WeChat account from another user. Every
 * server call goes through the inherited sendEncryptedPostRequest and the inherited deviceId. The
 * "userInfo" SharedPreferences file is the shared state read and written here.
 */
package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.ChangeBindWxBean;
import com.zalvavia.mm.bean.ChangeWxBean;
import com.zalvavia.mm.bean.LogOutBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.bean.UserInfoMessageBean;
import com.zalvavia.mm.dialog.DelDialog;
import com.zalvavia.mm.dialog.TellWeDialog;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.tool.CacheUtils;
import com.zalvavia.mm.tool.ParameterTool;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The fields below hold view references filled once by init and the flags that carry the rebinding
 * state across the trip to WeChat and back.
 */
public class SystemSettingActivity extends BaseActivity {
    private static final String TAG = "SystemSettingActivity";
    /**
     * True from the moment an auth request is sent until a rebind succeeds; onResume only calls
     * the server while it is true, and the confirm dialog uses it to choose the repeat_confirm
     * variant.
     */
    private boolean isChage = false;
    /**
     * Guards onResume so the read-and-rebind step runs once per resume; onPause clears it.
     */
    private boolean isResumed = false;
    /**
     * Set when the confirm dialog is shown or a rebind succeeds; together with isChage it makes
     * the confirm button send repeat_confirm = 1.
     */
    private boolean isAgainChage = false;
    private ImageView ivBack;
    private TextView tvCacheSize;
    private IWXAPI mWxApi;
    private LinearLayout llAccountManagement;
    private LinearLayout llCache;
    private LinearLayout llTellWe;
    private LinearLayout llFeedBack;
    private LinearLayout llUpdata;
    private LinearLayout llAboutUs;
    private LinearLayout llPrivateAgreement;
    private LinearLayout llPersonAgreement;
    private LinearLayout llUserOut;
    private LinearLayout llBindStatus;
    private LinearLayout llPersonResources;
    private TextView tvOutLogin;
    private TextView tvVersionCode;
    private TextView tvBindStatus;
    /**
     * Loaded from the "ID" preference by updateUI; 0 when no user is stored.
     */
    private int userId;
    /**
     * Code read from the "wxCode" preference by updateUI, empty string when absent; it is sent to
     * the server as the WeChat authorization code.
     */
    private String wxCode;
    /**
     * Read on every resume only to pick the bound or unbound label.
     */
    private String unionid;
    /**
     * Kept so the dialog shown by getChangeWxDialog can be reached after show();
     * nickBingAgainDialog does the same for the confirm dialog.
     */
    private AlertDialog nickBingDialog;
    private AlertDialog nickBingAgainDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        // init must run before linish, because linish attaches listeners to the views that init
        // looks up; the other order would fail with a null view.
        init();
        linish();
        getPhoneOnlyTag();
        //实例化
        mWxApi = WXAPIFactory.createWXAPI(this, ParameterTool.APP_ID, true);
        // The API object is created and registered here, once per activity, so that
        // requestWechatLogin can call sendReq on it later.
        mWxApi.registerApp(ParameterTool.APP_ID);


    }

    private void init() {
        ivBack = findViewById(R.id.iv_back);
        tvCacheSize = findViewById(R.id.tv_cache_size);
        llCache = findViewById(R.id.ll_cache);
        llTellWe = findViewById(R.id.ll_tell_we);
        llFeedBack = findViewById(R.id.ll_feed_back);
        llUpdata = findViewById(R.id.ll_updata);
        llAboutUs = findViewById(R.id.ll_about_us);
        tvOutLogin = findViewById(R.id.tv_out_login);
        llPrivateAgreement = findViewById(R.id.ll_private_agreement);
        llPersonAgreement = findViewById(R.id.ll_person_agreement);
        llUserOut = findViewById(R.id.ll_user_out);
        tvVersionCode = findViewById(R.id.tv_version_code);
        // getCurrentVersion is inherited; its string is shown after the version label prefix.
        String currentVersion = getCurrentVersion();
        tvVersionCode.setText("版本号:" + currentVersion);
        llBindStatus = findViewById(R.id.ll_bind_status);
        tvBindStatus = findViewById(R.id.tv_bind_status);
        llPersonResources = findViewById(R.id.ll_person_resources);
        llAccountManagement = findViewById(R.id.ll_account_management);


    }

    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Tapping the cache row opens a confirm dialog; the cache is only cleared from that
        // dialog's positive button.
        llCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delDialog();
            }
        });
        llTellWe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tellDialog();
            }
        });
        llFeedBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SystemSettingActivity.this, FeedBackActivity.class));
            }
        });
        llUpdata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getHotFile(2);
            }
        });
        tvOutLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built and shown in one chain; only the positive button logs out,
                // and the negative button with a null listener just closes it.
                AlertDialog dialog = new AlertDialog.Builder(SystemSettingActivity.this)
                        .setTitle("退出登录")
                        .setMessage("是否要退出登录？")
                        .setPositiveButton("退出", (dialogw, which) -> outNumber())
                        .setNegativeButton("取消", null)
                        .show();

                // 设置宽度为屏幕宽度的 90%
                Window window = dialog.getWindow();
                if (window != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // Width is 90 percent of the display width in pixels, truncated; on a 1080 px
                    // wide screen that is (int) 972.0 = 972 px, while the height still wraps its
                    // content.
                    int width = (int) (metrics.widthPixels * 0.9); // 90% 屏幕宽度
                    window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
        });
        llAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SystemSettingActivity.this, AboutUsActivity.class));
            }
        });
        llPrivateAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same agreement screen serves both rows, and the "agreement" extra selects
                // the text: 2 here, 1 for the person agreement row below.
                Intent intent = new Intent(SystemSettingActivity.this, UserAgreementActivity.class);
                intent.putExtra("agreement", 2);
                startActivity(intent);
            }
        });
        llPersonAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SystemSettingActivity.this, UserAgreementActivity.class);
                intent.putExtra("agreement", 1);
                startActivity(intent);
            }
        });
        llUserOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A repeated tap that comes too soon returns at once, so a double tap cannot stack
                // two cancellation dialogs.
                if(isViewFastClick(v)){
                    return;
                }
                // The positive button runs outUserNumber, which asks the server to cancel the
                // account; nothing local changes until the server answers.
                AlertDialog dialog = new AlertDialog.Builder(SystemSettingActivity.this)
                        .setTitle("是否注销账号？")
                        .setMessage("注销本账户后，您将放弃如下资产和权益:\n" +
                                "账号注销后，将清空手机号、用户名、个人头像等账号信息，且无继续登录本账户\n" +
                                "该账号的收藏、浏览历史、交易记录都将被清空且无法恢复\n" +
                                "请确保所有交易已完结且无纠纷，账号注销后的历史交易可能产生的资金退回权益等将视作自动放弃\n" +
                                "解除与第三方平台的授权或绑定关系")
                        .setPositiveButton("注销", (dialogw, which) -> outUserNumber())
                        .setNegativeButton("取消", null)
                        .show();

                // 设置对话框宽度为屏幕宽度的 90%
                Window window = dialog.getWindow();
                if (window != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    int width = (int) (metrics.widthPixels * 0.9); // 屏幕宽度的 90%
                    window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                }

            }
        });
        // This row uses SafeClickListener and also checks isViewFastClick, so two guards stand
        // between a tap and the rebind dialog.
        llBindStatus.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if(isViewFastClick(v)){
                    return;
                }
                //绑定微信
                getChangeWxDialog();
            }
        });
        llPersonResources.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SystemSettingActivity.this, SettingActivity.class));

            }
        });
        llAccountManagement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SystemSettingActivity.this, AccountManagementActivity.class));

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cache size is recalculated on every resume, so the figure is current after returning
        // from other screens.
        showCacheSize();
        SharedPreferences sharedPreferences = getSharedPreferences(
                "userInfo", MODE_PRIVATE);
        // Empty or missing "unionid" counts as unbound; the label is refreshed on each resume, so
        // a unionid saved after a rebind appears the next time the screen resumes.
        unionid = sharedPreferences.getString("unionid", "");
        if (unionid != null && !unionid.isEmpty()) {
            tvBindStatus.setText("已绑定");
        } else {
            tvBindStatus.setText("未绑定");
        }
        // Only the first onResume after a pause loads userId and wxCode again, and when a code is
        // stored while isChage is true it asks the server to rebind. This is the point where the
        // flow continues after the user comes back from WeChat.
        if (!isResumed) {
            isResumed = true;
            // 当页面第一次恢复时，执行相关操作
            updateUI();
            //用户绑定微信再次点击绑定
            if (wxCode != null && !wxCode.isEmpty() && isChage) {
                //请求服务器换绑
                getChangeWxBind(wxCode, userId);
            }
        }

    }

    /**
     * Reloads userId and wxCode from preferences; it is called on resume and again after fresh
     * user info is saved, so later rebind calls use the stored values.
     */
    private void updateUI() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "userInfo", MODE_PRIVATE);
        userId = sharedPreferences.getInt("ID", 0);
        wxCode = sharedPreferences.getString("wxCode", "");
    }

    // 在页面暂停时重置标志
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag lets the next onResume reload preferences and retry the rebind check.
        isResumed = false;
    }

    /**
     * The first confirmation step; choosing the rebind button starts the WeChat authorization
     * through requestWechatLogin.
     */
    private void getChangeWxDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("绑定微信")
                .setMessage("是否换绑微信？")
                .setPositiveButton("换绑", (dialog, which) -> {
                    requestWechatLogin();
                })
                .setNegativeButton("取消", null);
        nickBingDialog = builder.show();
        // 设置宽度为屏幕宽度的 90%
        Window window = nickBingDialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = (int) (metrics.widthPixels * 0.9); // 90% 屏幕宽度
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private void requestWechatLogin() {
        // The auth request is only sent when the WeChat package is present; otherwise the user is
        // offered a download and no state changes.
        if (isWeChatInstalled()) {
            // 构造登录请求
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo"; // 范围
            req.state = "wechat_sdk_demo_test"; // 状态
            // 调用sendReq方法发送登录请求
            mWxApi.sendReq(req);
            // isChage is set and also written to the "isChage" preference with commit, which
            // writes synchronously, so the value is on disk before the user is away in WeChat.
            isChage = true;
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "userInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isChage", isChage);
            editor.commit();
        } else {
            // 微信未安装，弹出提示
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("未安装微信")
                    .setMessage("是否前往下载？")
                    .setPositiveButton("下载", (dialog, which) -> {
                        downloadWeChat(this);
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so the
     * catch is the normal path when WeChat is absent.
     */
    private boolean isWeChatInstalled() {
        PackageManager packageManager = getPackageManager();
        boolean isInstalled = false;
        try {
            if (packageManager.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES) != null) {
                isInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    public static void downloadWeChat(Context context) {
        try {
            // 尝试通过应用市场下载微信
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The market scheme opens an installed app store first; if no activity can handle it,
            // startActivity throws and the catch falls back to a web page.
            intent.setData(Uri.parse("market://details?id=com.tencent.mm"));
            context.startActivity(intent);
        } catch (Exception e) {
            // 如果应用市场不可用，则使用浏览器打开微信下载链接
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The fallback startActivity has no try of its own, so an exception here reaches the
            // caller.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tencent.mm"));
            context.startActivity(intent);
        }
    }

    /**
     * Shown when the server answers 20001, meaning the WeChat account is already bound to another
     * account; confirming sends the rebind again.
     */
    private void getAgainChangeWxDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("绑定微信")
                .setMessage("当前微信已绑定其他账号，确认绑定当前账号？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Because isAgainChage is set as soon as this dialog shows, and isChage
                        // stays true after a 20001 answer, the confirm normally takes the
                        // repeat_confirm = 1 branch.
                        if (isChage && isAgainChage) {
                            getChangeWxBind(wxCode, userId, 1);
                        } else {
                            getChangeWxBind(wxCode, userId);
                        }
                    }
                })
                .setNegativeButton("取消", null);
        nickBingAgainDialog = builder.show();
        // The flag is set after show(), before any button is pressed, so even a cancelled dialog
        // leaves it true.
        isAgainChage = true;
        // 设置宽度为屏幕宽度的 90%
        Window window = nickBingAgainDialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = (int) (metrics.widthPixels * 0.9); // 90% 屏幕宽度
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Sends the first rebind attempt without repeat_confirm; both overloads pass the answer to
     * updateChangeWxUI, and failures or errors are only logged, so the user sees nothing when the
     * network call fails.
     */
    private void getChangeWxBind(String code, Integer userId) {
        // deviceId is inherited; each request wraps it with the user id in a PublicBean as shared
        // request data.
        PublicBean publicBean = new PublicBean(deviceId, userId);
        ChangeBindWxBean changeBindWxBean = new ChangeBindWxBean();
        ChangeBindWxBean.Data data = new ChangeBindWxBean.Data(code, userId, publicBean);
        changeBindWxBean.setData(data);
        Class clazz = ChangeWxBean.class;
        // The response is turned into a ChangeWxBean; any other result type in onSuccess is
        // ignored.
        sendEncryptedPostRequest(Apitool.getChangeWxLoginUrl(), changeBindWxBean.getData(), clazz, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "onResponse微信换绑: " + data);
                if (data instanceof ChangeWxBean) {
                    ChangeWxBean responseData = (ChangeWxBean) data;
                    updateChangeWxUI(responseData);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure微信换绑: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "onError微信换绑: " + errorMessage);
            }
        });
    }

    /**
     * Same request as the two-argument overload, but the Data object also gets repeat_confirm,
     * which the confirm dialog sets to 1.
     */
    private void getChangeWxBind(String code, Integer userId, Integer repeat_confirm) {
        PublicBean publicBean = new PublicBean(deviceId, userId);
        ChangeBindWxBean changeBindWxBean = new ChangeBindWxBean();
        ChangeBindWxBean.Data data = new ChangeBindWxBean.Data(code, userId, repeat_confirm, publicBean);
        changeBindWxBean.setData(data);
        Class clazz = ChangeWxBean.class;
        sendEncryptedPostRequest(Apitool.getChangeWxLoginUrl(), changeBindWxBean.getData(), clazz, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "onResponse微信换绑: " + data);
                if (data instanceof ChangeWxBean) {
                    ChangeWxBean responseData = (ChangeWxBean) data;
                    updateChangeWxUI(responseData);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure微信换绑: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "onError微信换绑: " + errorMessage);
            }
        });
    }

    /**
     * Result codes: 200 means rebound, 20001 leads to the confirm dialog, and any other code shows
     * the server message. A null bean does nothing. Every branch posts its work with
     * runOnUiThread, so the callback thread does not matter.
     */
    private void updateChangeWxUI(ChangeWxBean changeWxBean) {
        if (changeWxBean != null) {
            int code = changeWxBean.getCode();
            if (code == 200) {
                // 成功
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing isChage stops the next onResume from sending the same code
                        // again.
                        isChage = false;
                        isAgainChage = true;
                        Toast.makeText(SystemSettingActivity.this, "换绑成功", Toast.LENGTH_LONG).show();
                        //在调用获取用户信息接口，保存用户信息
                        getUserInfo(userId);
                    }
                });
            } else if (code == 20001) {
                //弹出是否重新绑定
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAgainChangeWxDialog();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SystemSettingActivity.this, changeWxBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Requests the profile for userId and passes the parsed UserInfoMessageBean to
     * updateUserInfoUI; failures are only logged.
     */
    private void getUserInfo(int userId) {
        PublicBean publicBean = new PublicBean(deviceId, userId);
        UserInfoBean userInfoBean = new UserInfoBean();
        UserInfoBean.Data data = new UserInfoBean.Data(userId, publicBean);
        userInfoBean.setData(data);
        Class clazz = UserInfoMessageBean.class;
        sendEncryptedPostRequest(Apitool.getUserInfoUrl(), userInfoBean.getData(), clazz, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "onResponse获取个人信息: " + data);
                if (data instanceof UserInfoMessageBean) {
                    UserInfoMessageBean responseData = (UserInfoMessageBean) data;
                    updateUserInfoUI(responseData);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure获取个人信息: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "onError获取个人信息: " + errorMessage);
            }
        });
    }


    private void updateUserInfoUI(UserInfoMessageBean userInfoMessageBean) {
        if (userInfoMessageBean != null) {
            int code = userInfoMessageBean.getCode();
            // On 200 every profile field is copied into "userInfo" preferences, overwriting the
            // old values, including "ID" from the response id.
            if (code == 200) {
                String name = userInfoMessageBean.getData().getName();
                String headimgurl = userInfoMessageBean.getData().getHeadimgurl();
                int num = userInfoMessageBean.getData().getId();
                String openid = userInfoMessageBean.getData().getOpenid();
                SharedPreferences sharedPreferences = getSharedPreferences(
                        "userInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("name", name);
                editor.putString("headimgurl", headimgurl);
                editor.putString("openid", openid);
                editor.putString("nickname", userInfoMessageBean.getData().getNickname());
                editor.putInt("ID", num);
                editor.putInt("identification", userInfoMessageBean.getData().getIdentification());
                editor.putString("phone", userInfoMessageBean.getData().getPhone());
                editor.putString("password", userInfoMessageBean.getData().getPassword());
                editor.putString("unionid", userInfoMessageBean.getData().getUnionid());
                editor.putInt("is_department", userInfoMessageBean.getData().getIs_department());
                editor.putInt("identity_service", userInfoMessageBean.getData().getIdentity_service());
                editor.putString("mobile", userInfoMessageBean.getData().getMobile());
                // commit writes synchronously before updateUI is posted, so updateUI reads the new
                // "ID" and "wxCode" values.
                editor.commit();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SystemSettingActivity.this, userInfoMessageBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Local logout removes just four keys with no server call; other keys such as "unionid" and
     * "wxCode" stay stored.
     */
    private void outNumber() {
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // 移除指定的键
        editor.remove("ID");
        editor.remove("phone");
        editor.remove("courseId");
        editor.remove("columnCoursePlanId");
        // apply writes in the background, so the login screen may start before the write reaches
        // disk; the in-memory preferences already reflect the removal.
        editor.apply();
        Toast.makeText(this,"退出登录",Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, NewLoginActivity.class);
        // The "isLogin" extra is read by the login screen; its meaning is not visible here.
        intent.putExtra("isLogin",1);
        startActivity(intent);
        finish();
    }

    private void outUserNumber() {
        // The user id comes from the inherited getPhoneUserId, not from the userId field, which
        // may not be loaded yet.
        int userId = getPhoneUserId();
        getLogOut(userId);
    }

    private void getLogOut(int userId) {
        PublicBean publicBean = new PublicBean(deviceId, userId);
        LogOutBean logOutBean = new LogOutBean();
        // The Data constructor receives the user id, the constant 1 and the shared PublicBean.
        LogOutBean.Data data = new LogOutBean.Data(userId, 1, publicBean);
        logOutBean.setData(data);
        // The cancellation answer is parsed with the same ChangeWxBean class as rebinding, since
        // only its code and message are read.
        Class clazz = ChangeWxBean.class;
        sendEncryptedPostRequest(Apitool.getLogOutUrl(), logOutBean.getData(), clazz, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "onResponse用户注销: " + data);
                if (data instanceof ChangeWxBean) {
                    ChangeWxBean responseData = (ChangeWxBean) data;
                    updateLogOutUI(responseData);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure用户注销: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "onError用户注销: " + errorMessage);
            }
        });
    }

    private void updateLogOutUI(ChangeWxBean changeWxBean) {
        if (changeWxBean != null) {
            int code = changeWxBean.getCode();
            if (code == 200) {
                // 成功
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SystemSettingActivity.this, "注销成功", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(SystemSettingActivity.this, NewLoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every activity of the task, so
                        // the back button cannot return to screens of the cancelled account.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Unlike logout, cancellation clears the whole "userInfo" file, and commit
                        // makes the clear synchronous.
                        editor.clear();
                        editor.commit();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SystemSettingActivity.this, changeWxBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // 显示缓存大小
    private void showCacheSize() {
        // CacheUtils formats the size as display text, which is placed in the label as is.
        String cacheSize = CacheUtils.getCacheSize(this);
        tvCacheSize.setText(cacheSize);
    }

    private void delDialog() {
        DelDialog delDialog = new DelDialog(this);
        delDialog.setTitle("确认清除缓存吗？");
        delDialog.setMessage("清空后无法恢复。");
        delDialog.setOnClickBottomListener(new DelDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                // 清空缓存的逻辑
                boolean isCleared = CacheUtils.clearCache(SystemSettingActivity.this);
                // The WebView cache is cleared whatever clearCache returned, but only the result
                // of clearCache decides which toast shows.
                CacheUtils.clearWebViewCache(SystemSettingActivity.this); // 清空 WebView 缓存
                if (isCleared) {
                    Toast.makeText(SystemSettingActivity.this, "缓存清除成功", Toast.LENGTH_SHORT).show();
                    // The size label is refreshed only on success; after a failure it keeps the
                    // old value until the next resume.
                    showCacheSize(); // 更新缓存大小显示
                } else {
                    Toast.makeText(SystemSettingActivity.this, "缓存清除失败", Toast.LENGTH_SHORT).show();
                }
                delDialog.dismiss();
            }
        });
        delDialog.show();
    }

    /**
     * Shows the contact dialog; its content and buttons are handled inside TellWeDialog.
     */
    private void tellDialog() {
        TellWeDialog weDialog = new TellWeDialog(this);
        weDialog.show();

    }

    private void upDtaDialog() {
        DelDialog delDialog = new DelDialog(this);
        delDialog.setTitle("新版本升级 V4.9.0");
        delDialog.setMessage("是否更新？");
        delDialog.setOnClickBottomListener(new DelDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                Toast.makeText(SystemSettingActivity.this, "开始更新", Toast.LENGTH_SHORT).show();
                delDialog.dismiss();
            }
        });
        delDialog.show();
    }


}
