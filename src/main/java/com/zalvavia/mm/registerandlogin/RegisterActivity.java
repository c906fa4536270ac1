/*
 * Runs the sign-in screen. It supports a phone number with an SMS code, a phone number with a
 * password, WeChat app authorization, a WeChat QR-code login on devices detected as HarmonyOS, and
 * an encrypted deep link that either logs a user in or opens a shared course. onCreate first lets
 * getIsLogin send already signed-in users to ShowActivity, then opens any course IDs parked in the
 * "userInfo" preferences, then handles the launching deep link. The code, password, profile,
 * rebind and polling requests go through the inherited sendEncryptedPostRequest, while the QR
 * parameters come from a plain OkHttp JSON POST. Success handlers write IDs, tokens and profile
 * fields into the shared "userInfo" preferences, and later launches read them back. The isChage,
 * isAgainChage and isAgainAgainChage flags are set as logins finish and dialogs appear, and
 * onResume uses them to decide what a stored WeChat code triggers.
 */
package com.zalvavia.mm.registerandlogin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.activity.CourseMessageInfoActivity;
import com.zalvavia.mm.activity.ShowActivity;
import com.zalvavia.mm.activity.UserAgreementActivity;
import com.zalvavia.mm.app.MyApplication;
import com.zalvavia.mm.bean.ChangeBindWxBean;
import com.zalvavia.mm.bean.ChangeWxBean;
import com.zalvavia.mm.bean.CurrenStateBean;
import com.zalvavia.mm.bean.HandleBean;
import com.zalvavia.mm.bean.KeyBean;
import com.zalvavia.mm.bean.PassWordLoginBean;
import com.zalvavia.mm.bean.PhoneCodeBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.RegisterAndLoginBean;
import com.zalvavia.mm.bean.RegisterAndLoginSuccessBean;
import com.zalvavia.mm.bean.RegisterOrLoginSuccessBean;
import com.zalvavia.mm.bean.TicketDataBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.bean.UserInfoMessageBean;
import com.zalvavia.mm.dialog.UserAgreementDialog;
import com.zalvavia.mm.dialog.WXAuthorizationDialog;
import com.zalvavia.mm.tool.AES128ECB;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.tool.ImmersiveStatusBarUtil;
import com.zalvavia.mm.tool.ParameterTool;
import com.taobao.sophix.SophixManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RegisterActivity extends BaseActivity {
    /**
     * Used with INTERVAL to drive the resend countdown shown on tvTime: 60000 ms with a tick every
     * 1000 ms. onTick prints the remaining milliseconds divided by 1000, truncated, so 45300 ms
     * remaining shows as 45秒.
     */
    private static final long COUNTDOWN_TIME = 60000; // 60秒倒计时
    private static final long INTERVAL = 1000; // 每秒更新一次
    private TextView tvTime;
    private EditText etRegisterNumber, etRegisterPhone;
    private LinearLayout llWXLogin;
    private TextView tvLogin;
    private String phoneNumber, newPhoneVCode;
    /**
     * Requires exactly 11 digits, anchored at both ends: a leading 1, a second digit from 3 to 9,
     * then nine more digits. For example, 13000000000 matches, but 12000000000 fails on its second
     * digit.
     */
    String bPhoneNumber = "^1[3-9]\\d{9}$";
    private LinearLayout llRegisterNumber, llPasswordNumber;
    private TextView tvNumberLogin, tvRegisterNumberLogin;
    private EditText etPasswordNumber;
    private String passWordNumber;
    /**
     * Set to false in updateUserInfoUI after a successful profile fetch and stored under
     * "isFirstLogin". getIsLogin reads that key with a default of true.
     */
    private boolean isFirstLogin = false;
    /**
     * Set to true when an SMS or password login returns 200, and reset to false when WeChat app
     * login starts; both values are also stored under "isChage". onResume acts on a stored wxCode
     * only while this is true.
     */
    private boolean isChage = false;
    /**
     * Set to true each time getChangeWxDialog is shown. onResume then picks between the second
     * confirmation dialog and the rebind request.
     */
    private boolean isAgainChage = false;
    /**
     * Set to true each time getAgainChangeWxDialog is shown. When it and isAgainChage are both
     * true, the next onResume with a wxCode sends the rebind request with repeat_confirm 1.
     */
    private boolean isAgainAgainChage = false;
    private IWXAPI mWxApi;
    /**
     * Reloaded from the "ID" preference in getData and onResume, where 0 means no stored user.
     * updateChangeWxUI uses it to refetch the profile after a rebind.
     */
    private int userId;
    private static final String TAG = "RegisterActivity";
    private CheckBox cbCheck;
    private TextView tvUserAgreement;
    private TextView tvPrivateAgreement;
    private LinearLayout llAgreementLayout;
    private ImmersiveStatusBarUtil.Mode currentMode = ImmersiveStatusBarUtil.Mode.NORMAL;
    private boolean isAgree = false;
    /**
     * The tvLogin click handler branches on this value. It is changed only by the two mode-switch
     * labels wired in getData.
     */
    private int loginType = 1; // 1:验证码登录 2:密码登录
    private String phone;
    private String openId;
    private CountDownTimer countDownTimer;  // 倒计时器实例
    /**
     * Read from the "isLogin" intent extra, with a default of 0, on the getIsLogin path that keeps
     * this screen open.
     */
    private int isLogin;
    /**
     * Refreshed in onResume from the "wxCode" preference, with "" as the default. An empty value
     * means no WeChat code is waiting, so onResume does nothing.
     */
    private String wxCode;
    /**
     * Holds only the toast that shows a failed login's server message, so onPause and onDestroy
     * can cancel it before it outlives the screen.
     */
    private Toast mCurrentToast;
    //二维码相关
    private Dialog qrCodeDialog;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * activity. Polling callbacks therefore run on the UI thread.
     */
    private Handler pollingHandler = new Handler();
    private Runnable pollingRunnable;
    /**
     * Set from the ticket response in requestWechatLoginParams and sent back with every poll, so
     * the server can match polls to the QR code being shown.
     */
    private String currentState; // 当前二维码的state参数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Runs before any views are bound. getIsLogin calls getData, which binds views and
        // listeners, only on the paths that keep this screen, so later steps must not assume the
        // views exist.
        getIsLogin();
        // 注册微信
        mWxApi = WXAPIFactory.createWXAPI(this, ParameterTool.APP_ID, true);
        mWxApi.registerApp(ParameterTool.APP_ID);
        Log.d("DeepLink", "=== ShowActivity onCreate 开始 ===");
        Log.d("DeepLink", "Intent: " + getIntent());
        Log.d("DeepLink", "Intent Data: " + getIntent().getData());
        Log.d("DeepLink", "Intent Action: " + getIntent().getAction());
        // A shared-course deep link opened while logged out parks courseId and
        // column_course_plan_id in these preferences (see updateDecryptDataUI). A getInt default
        // of 0 means nothing is parked.
        SharedPreferences sharedPreferences1 = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        int courseId = sharedPreferences1.getInt("courseId", 0);
        int column_course_plan_id = sharedPreferences1.getInt("column_course_plan_id", 0);
        Log.e(TAG, "onCreate:courseId: " + courseId + "column_course_plan_id" + column_course_plan_id);
        // Only when both IDs are nonzero does the course page open in place of the login form. A
        // single parked ID is ignored.
        if (courseId != 0 && column_course_plan_id != 0) {
            Intent newintent = new Intent(this, CourseMessageInfoActivity.class);
            newintent.putExtra("courseId", courseId);
            newintent.putExtra("column_course_plan_id", column_course_plan_id);
            // 添加Intent标志位
            newintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(newintent);
            finish();
            // Returning here skips deep link handling, so a parked course takes priority over the
            // link that launched the activity.
            return;
        }
        // 立即处理DeepLink唤醒（不延迟）
        handleDeepLinkImmediately();

    }

    /**
     * Returns true only when the launch intent carries a data URI whose scheme matches the app's
     * link scheme and whose host is "open". In that case the whole URI goes to handleWakeUp; any
     * other intent leaves the screen as getIsLogin set it up.
     */
    private boolean handleDeepLinkImmediately() {
        Intent intent = getIntent();
        Log.e(TAG, "handleDeepLinkImmediately: " + intent.getData());
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            // 检查是否为应用唤醒
            if ("qihuangxueshe".equals(uri.getScheme()) && "open".equals(uri.getHost())) {
                Log.d("DeepLink", "立即处理DeepLink唤醒");
                handleWakeUp(uri);
                return true;
            }
        }
        return false;
    }

    private void handleWakeUp(Uri uri) {
        Log.d("DeepLink", "直接获取参数:" + uri.toString());
        Log.d("DeepLink", "data:" + uri.getQueryParameter("data"));
        // The payload is carried in the "data" query parameter, for example a link ending in
        // ?data=<ciphertext>. Other query parameters are not read.
        String data1 = uri.getQueryParameter("data");
        Log.d("DeepLink", "data1:" + data1);
        // data1为AES128加密字符串
        String decryptedData = AES128ECB.decryptNew(data1);
        Log.d("DeepLink", "使用AES128ECB解密: " + decryptedData);
        // Decrypts the payload with AES128ECB.decryptNew and parses the result as JSON into a
        // HandleBean. If Gson returns null for a null or empty input, updateDecryptDataUI falls
        // through to goToDefaultPage.
        HandleBean handleBean = new Gson().fromJson(decryptedData, HandleBean.class);
        Log.e(TAG, "handleWakeUp: " + handleBean);
        // 更新UI显示解密后的内容
        updateDecryptDataUI(handleBean);
    }

    /**
     * 更新解密内容UI
     */
    private void updateDecryptDataUI(HandleBean handleBean) {
        // A null bean takes the else branch at the end and restarts this screen through
        // goToDefaultPage.
        if (handleBean != null) {
            Log.e(TAG, "updateDecryptDataUI: " + handleBean.getType());
            // A "login" payload carries a uid string. A nonzero uid fetches that user's profile
            // through getHUserInfo, and updateUserInfoUI then stores it and navigates. A uid of 0
            // restarts this screen.
            if (handleBean.getType().equals("login")) {
                int uid1 = Integer.parseInt(handleBean.getUid());
                if (uid1 != 0) {
                    SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean("isFirstLogin", isFirstLogin);
                    getPhoneOnlyTag();    // 确保deviceId已初始化
                    getHUserInfo(uid1);
                } else {
                    Intent intent = new Intent(this, RegisterActivity.class);
                    startActivity(intent);
                    finish();

                }
            } else {
                // Any other type is treated as a shared course and needs a
                // service_share_column_id. Without it the method returns and does nothing.
                if (handleBean.getService_share_column_id() != null) {
                    String service_share_column_id = String.valueOf(handleBean.getService_share_column_id());
                    String course_plan_id = String.valueOf(handleBean.getCourse_plan_id());
                    Log.d("DeepLink", "courseId: " + course_plan_id);
                    Log.d("DeepLink", "columnCoursePlanId: " + service_share_column_id);
                    // URL解码处理（如果参数被URL编码了）
                    if (course_plan_id != null) {
                        try {
                            course_plan_id = cleanParameter(URLDecoder.decode(course_plan_id, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            Log.e("DeepLink", "URL解码失败", e);
                            course_plan_id = null;
                        }
                    }
                    if (service_share_column_id != null) {
                        try {
                            service_share_column_id = cleanParameter(URLDecoder.decode(service_share_column_id, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            Log.e("DeepLink", "URL解码失败", e);
                            service_share_column_id = null;
                        }
                    }
                    // Splits course_plan_id on any non-digit character. Only when that gives two
                    // or more pieces are the IDs reassigned, the first piece to the course and the
                    // second to the column; "15&7", for example, would give "15" and "7".
                    if (service_share_column_id != null && course_plan_id != null) {
                        // 检查是否包含多个参数（粘连问题）
                        String[] parts = course_plan_id.split("[^0-9]"); // 按非数字字符分割
                        if (parts.length >= 2) {
                            // 如果包含多个数字，取第一个和第二个
                            course_plan_id = parts[0];
                            service_share_column_id = parts[1];
                            Log.d("DeepLink", "从粘连参数中分离 -  columnCoursePlanId: " +
                                    service_share_column_id + ",courseId: " + course_plan_id);
                        }
                    }
                    Log.d("DeepLink", "清洗后参数 -  columnCoursePlanId: " +
                            service_share_column_id + ",courseId: " + course_plan_id);
                    Log.d("DeepLink", "验证前检查:");
                    Log.d("DeepLink", "courseId有效: " +
                            isValidParameter(course_plan_id) + ", 值: '" + course_plan_id + "'");
                    Log.d("DeepLink", "columnCoursePlanId有效: " +
                            isValidParameter(service_share_column_id) + ", 值: '" +
                            service_share_column_id + "'");
                    // Both IDs must be non-empty, all-digit strings. Otherwise the method only
                    // logs and returns, without navigating.
                    if (!isValidParameter(service_share_column_id) ||
                            !isValidParameter(course_plan_id)) {
                        Log.e("DeepLink", "缺少必要参数或参数无效");
                        return;
                    }

                    try {
                        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                        // A stored "ID" of 0 means no user is logged in. This local shadows the
                        // userId field.
                        int userId = sharedPreferences.getInt("ID", 0);
                        Log.e(TAG, "handleWakeUp: userId" + userId);
                        if (userId != 0) {
                            // 已登录，直接打开课程详情
                            Intent intent = new Intent(this, CourseMessageInfoActivity.class);
                            // course_plan_id is sent as the "courseId" extra and
                            // service_share_column_id as "column_course_plan_id". onCreate's
                            // parking check uses the same key mapping.
                            intent.putExtra("courseId", Integer.parseInt(course_plan_id.trim()));
                            intent.putExtra("column_course_plan_id",
                                    Integer.parseInt(service_share_column_id.trim()));
                            // 添加Intent标志位
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            finish();
                            Log.d("DeepLink", "跳转前检查:");
                            Log.d("DeepLink", "courseId有效: " + Integer.parseInt(course_plan_id.trim()));
                            Log.d("DeepLink", "columnCoursePlanId有效: " +
                                    Integer.parseInt(service_share_column_id.trim()));
                        } else {
                            // When logged out, this starts a fresh RegisterActivity and parks both
                            // IDs. commit writes them synchronously, so the new instance's
                            // onCreate finds both nonzero and jumps to the course.
                            Intent intent = new Intent(this, RegisterActivity.class);
                            startActivity(intent);
                            SharedPreferences.Editor spf = sharedPreferences.edit();
                            spf.putBoolean("firstIn", false);
                            spf.putInt("courseId",
                                    Integer.parseInt(course_plan_id.trim()));
                            spf.putInt("column_course_plan_id",
                                    Integer.parseInt(service_share_column_id.trim()));
                            spf.commit();
                        }
                    } catch (NumberFormatException e) {
                        Log.e("DeepLink", "参数格式错误", e);
                    }
                }

            }
        } else {
            // 解密失败，跳转到默认页面
            goToDefaultPage();
        }
    }

    /**
     * Starts a new instance of this screen and finishes the current one. The relaunch carries no
     * deep link data, so it shows the normal login path.
     */
    private void goToDefaultPage() {
        // 解密失败，跳转到默认页面
        Intent intent = new Intent(RegisterActivity.this, RegisterActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 验证参数是否有效
     */
    private boolean isValidParameter(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        // 检查是否全为数字
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * 清洗参数（去除不可打印字符、控制字符等）
     */
    private String cleanParameter(String param) {
        if (param == null) {
            return null;
        }
        // 移除控制字符和不可打印字符
        param = param.replaceAll("[\\p{Cntrl}\\p{Cc}]", "");
        // 移除非数字字符（用于课程ID）
        param = param.replaceAll("\\D", "");
        // 去除首尾空格
        param = param.trim();
        return param;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resets fontScale to 1.0 whenever the system font size changes, so this layout keeps its
        // designed text size. For example, a user scale of 1.3 is pushed back to 1.0.
        if (newConfig.fontScale != 1.0f) {
            getResources().getConfiguration().fontScale = 1.0f;
            getResources().updateConfiguration(
                    getResources().getConfiguration(),
                    getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 刷新用户数据
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Reread on every resume because login, profile and rebind callbacks may have stored a new
        // ID while the screen was paused.
        userId = sharedPreferences.getInt("ID", 0);
        wxCode = sharedPreferences.getString("wxCode", "");
        Log.e(TAG, "onResume: isChage" + isChage + "isAgainChage" + isAgainChage);
        if (wxCode != null && !wxCode.isEmpty() && isChage) {
            Log.e(TAG, "onResume11111111111111: ");
            if (isAgainChage) {
                if (isAgainAgainChage) {
                    Log.e(TAG, "onResume2222222222222222: ");
                    getChangeWxBind(wxCode, userId, 1);
                } else {
                    Log.e(TAG, "onResume333333333333333333: ");
                    getAgainChangeWxDialog();
                }
            } else {
                Log.e(TAG, "onResume444444444444444444: ");
                getAgainChangeWxDialog();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: " + mCurrentToast);
        // 取消正在显示的 Toast
        if (mCurrentToast != null) {
            // Setting the reference to null after cancelling stops onDestroy from cancelling the
            // same toast a second time.
            mCurrentToast.cancel();
            mCurrentToast = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清理资源
        Log.e(TAG, "onDestroy: " + mCurrentToast);
        // Cancelling stops onTick and onFinish from updating tvTime after the activity has been
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // 取消正在显示的 Toast
        if (mCurrentToast != null) {
            mCurrentToast.cancel();
            mCurrentToast = null;
        }
    }

    /*
     * 检查输入手机号码的信息
     * */
    private void boolePhoneNumber() {
        // Numbers shorter than 11 characters fail fast here. Longer ones still have to pass the
        // anchored regex in isPhoneSure, so a 12-digit number is also rejected.
        if (phoneNumber.length() < 11) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
        } else {
            if (!isPhoneSure(phoneNumber)) {
                Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
            } else {
                // The SMS code is read directly from the field and sent as an int through
                // Integer.parseInt, so leading zeros are not kept. For example, "012345" is sent
                // as 12345.
                String s1 = etRegisterNumber.getText().toString();
                Log.e(TAG, "boolePhoneNumber自己输入: " + s1);
                // 检查CheckBox状态
                if (cbCheck.isChecked()) {
                    // 发起网络请求
                    PublicBean publicBean = new PublicBean(deviceId, null);
                    RegisterAndLoginSuccessBean registerAndLoginSuccessBean = new RegisterAndLoginSuccessBean();
                    registerAndLoginSuccessBean.setData
                            (new RegisterAndLoginSuccessBean.Data
                                    (phoneNumber, Integer.parseInt(s1), "androidlogin", publicBean));
                    sendEncryptedPostRequest(Apitool.getRegisterAndLoginUrl(), registerAndLoginSuccessBean.getData(),
                            RegisterOrLoginSuccessBean.class, new NetworkCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    Log.d(TAG, "onResponse手机验证码登陆&注册: " + data);
                                    // The instanceof check keeps an unexpected response type from
                                    // reaching the cast. The failure and error callbacks only log,
                                    // with no message shown to the user.
                                    if (data instanceof RegisterOrLoginSuccessBean) {
                                        RegisterOrLoginSuccessBean registerOrLoginSuccessBean = (RegisterOrLoginSuccessBean) data;
                                        updateregisterOrLoginUI(registerOrLoginSuccessBean);
                                    }
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    Log.d(TAG, "onFailure手机验证码登陆&注册: " + e.getMessage());
                                }

                                @Override
                                public void onError(String message) {
                                    Log.d(TAG, "onError手机验证码登陆&注册: " + message);
                                }
                            });
                } else {
                    // 如果未同意协议，显示警告提示
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RegisterActivity.this, "请同意隐私政策和用户协议", Toast.LENGTH_LONG).show();
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Shared by SMS and password login. A 200 response stores the user ID and token data, sets
     * isChage, and fetches the full profile. Any other code shows the server message in the
     * tracked toast.
     */
    private void updateregisterOrLoginUI(RegisterOrLoginSuccessBean registerOrLoginSuccessBean) {
        if (registerOrLoginSuccessBean != null) {
            //登录或注册
            int code = registerOrLoginSuccessBean.getCode();
            if (code == 200) {
                int id = registerOrLoginSuccessBean.getData().getId();
                if (registerOrLoginSuccessBean.getData() != null &&
                        !registerOrLoginSuccessBean.getData().toString().equals("")) {
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    isChage = true;
                                    //获取SharedPreferences对象
                                    SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                                    //获取编辑器
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    //添加Id
                                    editor.putInt("ID", id);
                                    editor.putBoolean("isChage", isChage);
                                    // Stored in seconds since the epoch, unlike agreement_time,
                                    // which savePrivacyAgreementStatus stores in milliseconds.
                                    long currentTime = System.currentTimeMillis() / 1000;
                                    editor.putString("access_token", registerOrLoginSuccessBean.getData().getToken().getAccess_token());
                                    editor.putString("refresh_token", registerOrLoginSuccessBean.getData().getToken().getRefresh_token());
                                    editor.putInt("expires_in", registerOrLoginSuccessBean.getData().getToken().getExpires_in());
                                    editor.putLong("last_token_refresh_time", currentTime);
                                    // commit writes synchronously, so the ID and tokens are saved
                                    // before getUserInfo sends the next request.
                                    editor.commit();
                                    getUserInfo(registerOrLoginSuccessBean.getData().getId());
                                }
                            }
                    );
                } else {
                    Toast.makeText(this, "你需要重新登录", Toast.LENGTH_LONG).show();
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentToast = Toast.makeText(RegisterActivity.this, registerOrLoginSuccessBean.getMessage(), Toast.LENGTH_LONG);
                        mCurrentToast.show();
                    }
                });

            }
        }
    }

    //验证手机号码
    private boolean isPhoneSure(String phone) {
        Pattern p = Pattern.compile(bPhoneNumber);
        Matcher m = p.matcher(phone);
        return m.find();
    }

    /*
     * 获取手机验证码
     * */
    private void getPhoneCode() {
        getPhoneOnlyTag();    // 确保deviceId已初始化
        // 创建请求体
        PublicBean publicBean = new PublicBean(deviceId, null);
        RegisterAndLoginBean registerAndLoginBean = new RegisterAndLoginBean();
        registerAndLoginBean.setData(new RegisterAndLoginBean.Data(phoneNumber, "androidlogin", publicBean));
        sendEncryptedPostRequest(Apitool.getPhoneVCodeUrl(), registerAndLoginBean.getData(),
                PhoneCodeBean.class, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "onResponse获取验证码: " + data);
                        if (data instanceof PhoneCodeBean) {
                            PhoneCodeBean phoneCodeBean = (PhoneCodeBean) data;
                            updatePhoneCodeUI(phoneCodeBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure获取验证码: " + e.getMessage());
                    }

                    @Override
                    public void onError(String message) {
                        Log.d(TAG, "onError获取验证码: " + message);
                    }
                });
    }

    private void updatePhoneCodeUI(PhoneCodeBean phoneCodeBean) {
        if (phoneCodeBean != null) {
            if (phoneCodeBean.getCode() == 200) {
                // A non-empty data field means a code was sent. The button stays disabled until
                // the countdown's onFinish enables it again.
                if (phoneCodeBean.getData() != null && !phoneCodeBean.getData().isEmpty()) {
                    tvTime.setEnabled(false);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RegisterActivity.this, "请输入正确的手机号",
                                    Toast.LENGTH_LONG).show();
                            // When data is empty, the button label and color are reset and the
                            // countdown is cancelled, so the user can ask again at once.
                            tvTime.setText("获取验证码");
                            tvTime.setTextColor(Color.parseColor("#000000"));
                            countDownTimer.cancel();
                        }
                    });
                }
            } else {
                Toast.makeText(this, phoneCodeBean.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 检查是否安装了微信
     */
    private boolean isWeChatInstalled() {
        PackageManager packageManager = getPackageManager();
        try {
            // 检查微信包名
            PackageInfo info = packageManager.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 下载微信（跳转到应用商店）
     */
    public static void downloadWeChat(Context context) {
        try {
            // 尝试打开应用商店
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.tencent.mm"));
            context.startActivity(intent);
        } catch (Exception e) {
            // 如果应用商店未安装，在浏览器中打开应用商店网页
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tencent.mm"));
            context.startActivity(intent);
        }
    }

    /**
     * 获取个人信息
     */
    private void getUserInfo(int userId) {
        getPhoneOnlyTag();    // 确保deviceId已初始化
        // 创建请求体
        PublicBean publicBean = new PublicBean(deviceId, userId);
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setData(new UserInfoBean.Data(userId, publicBean));
        sendEncryptedPostRequest(Apitool.getUserInfoUrl(), userInfoBean.getData(),
                UserInfoMessageBean.class, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "onResponse获取个人信息: " + data);
                        if (data instanceof UserInfoMessageBean) {
                            UserInfoMessageBean userInfoMessageBean = (UserInfoMessageBean) data;
                            updateUserInfoUI(userInfoMessageBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure获取个人信息: " + e.getMessage());
                    }

                    @Override
                    public void onError(String message) {
                        Log.d(TAG, "onError获取个人信息: " + message);
                    }
                });
    }

    /**
     * On 200, this caches the profile in the "userInfo" preferences and records that first login
     * is over. It then asks the user to bind WeChat when unionid is missing, and otherwise opens
     * ShowActivity. Any other code shows the server message.
     */
    private void updateUserInfoUI(UserInfoMessageBean userInfoMessageBean) {
        if (userInfoMessageBean != null) {
            int code = userInfoMessageBean.getCode();
            if (code == 200) {
                isFirstLogin = false;
                String name = userInfoMessageBean.getData().getName();
                String headimgurl = userInfoMessageBean.getData().getHeadimgurl();
                phone = userInfoMessageBean.getData().getPhone();
                String nickname = userInfoMessageBean.getData().getNickname();
                openId = userInfoMessageBean.getData().getOpenid();
                Log.e(TAG, "onResponse: 获取个人信息openId" + openId + "电话" + phone);
                int id = userInfoMessageBean.getData().getId();
                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("name", name);
                editor.putString("headimgurl", headimgurl);
                editor.putString("phone", phone);
                editor.putString("openid", openId);
                editor.putString("nickname", nickname);
                editor.putString("password", userInfoMessageBean.getData().getPassword());
                // 添加Id
                editor.putInt("ID", id);
                editor.putInt("identification", userInfoMessageBean.getData().getIdentification());
                // 把是否是第一次登陆保存起来
                editor.putBoolean("isFirstLogin", isFirstLogin);
                editor.putString("unionid", userInfoMessageBean.getData().getUnionid());
                editor.putInt("is_department", userInfoMessageBean.getData().getIs_department());
                editor.putInt("identity_service", userInfoMessageBean.getData().getIdentity_service());
                editor.putString("mobile", userInfoMessageBean.getData().getMobile());
                // 提交数据
                editor.commit();
                Log.e(TAG, "onResponse: " + userInfoMessageBean.getData().getUnionid());
                // An empty or null unionid means the account has no WeChat link, so the bind
                // prompt is shown instead of the home screen.
                if (userInfoMessageBean.getData().getUnionid() == null ||
                        userInfoMessageBean.getData().getUnionid().isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getChangeWxDialog();
                        }
                    });
                } else {
                    Intent intent = new Intent(this, ShowActivity.class);
                    // NEW_TASK with CLEAR_TASK clears the back stack, so pressing Back on the home
                    // screen does not return to this login form.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RegisterActivity.this, userInfoMessageBean.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });

            }
        }
    }

    /**
     * Same request and handling as getUserInfo, except that PublicBean receives an extra argument
     * of 1. Only the deep-link "login" branch calls it.
     */
    private void getHUserInfo(int userId) {
        getPhoneOnlyTag();    // 确保deviceId已初始化
        // 创建请求体
        PublicBean publicBean = new PublicBean(deviceId, userId, 1);
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setData(new UserInfoBean.Data(userId, publicBean));
        sendEncryptedPostRequest(Apitool.getUserInfoUrl(), userInfoBean.getData(),
                UserInfoMessageBean.class, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "onResponse获取个人信息: " + data);
                        if (data instanceof UserInfoMessageBean) {
                            UserInfoMessageBean userInfoMessageBean = (UserInfoMessageBean) data;
                            updateUserInfoUI(userInfoMessageBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure获取个人信息: " + e.getMessage());
                    }

                    @Override
                    public void onError(String message) {
                        Log.d(TAG, "onError获取个人信息: " + message);
                    }
                });

    }

    //初始化页面
    private void getData() {
        tvTime = (TextView) findViewById(R.id.tv_time);
        etRegisterNumber = (EditText) findViewById(R.id.et_register_number);
        etRegisterPhone = (EditText) findViewById(R.id.et_register_phone);
        llWXLogin = (LinearLayout) findViewById(R.id.ll_wx_login);
        tvLogin = (TextView) findViewById(R.id.tv_login);
        cbCheck = findViewById(R.id.cb_check);
        tvUserAgreement = (TextView) findViewById(R.id.tv_user_agreement);
        tvPrivateAgreement = (TextView) findViewById(R.id.tv_private_agreement);
        llAgreementLayout = (LinearLayout) findViewById(R.id.ll_agreement_layout);
        llRegisterNumber = (LinearLayout) findViewById(R.id.ll_register_number);
        llPasswordNumber = (LinearLayout) findViewById(R.id.ll_password_number);
        tvNumberLogin = (TextView) findViewById(R.id.tv_number_login);
        tvRegisterNumberLogin = (TextView) findViewById(R.id.tv_register_number_login);
        etPasswordNumber = (EditText) findViewById(R.id.et_password_number);
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        userId = sharedPreferences.getInt("ID", 0);
        setupCheckBoxListener();

        //密码登陆
        tvNumberLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Password mode hides the code row and the countdown button and sets loginType to
                // 2. The label below switches back and sets it to 1.
                llRegisterNumber.setVisibility(View.GONE);
                llPasswordNumber.setVisibility(View.VISIBLE);
                tvNumberLogin.setVisibility(View.GONE);
                tvRegisterNumberLogin.setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.GONE);
                loginType = 2;
            }
        });
        //验证码登陆
        tvRegisterNumberLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llRegisterNumber.setVisibility(View.VISIBLE);
                llPasswordNumber.setVisibility(View.GONE);
                tvNumberLogin.setVisibility(View.VISIBLE);
                tvRegisterNumberLogin.setVisibility(View.GONE);
                tvTime.setVisibility(View.VISIBLE);
                loginType = 1;
            }
        });

        // These watchers copy the field text into passWordNumber, phoneNumber and newPhoneVCode
        // after each change. Each stays null until its field is first edited.
        etPasswordNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                passWordNumber = s.toString();
            }
        });

        etRegisterPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneNumber = s.toString();
            }
        });

        etRegisterNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                newPhoneVCode = s.toString();
            }
        });
        //获取验证码
        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isViewFastClick is inherited. A repeated tap it rejects is ignored before any
                // checks run.
                if (isViewFastClick(view)) {
                    return;
                }

                if (TextUtils.isEmpty(etRegisterPhone.getText().toString().trim())) {
                    Toast.makeText(RegisterActivity.this, "手机号不能为空",
                            Toast.LENGTH_LONG).show();
                } else {
                    // phoneNumber is non-null here because the field text was just found
                    // non-empty, and the watcher fills phoneNumber whenever that text changes.
                    if (phoneNumber.length() < 11) {
                        Toast.makeText(RegisterActivity.this, "请输入正确的手机号",
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneSure(phoneNumber)) {
                            Toast.makeText(RegisterActivity.this, "请输入正确的手机号",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            getPhoneCode();
                            // Each accepted tap makes a new timer and replaces the reference. Only
                            // the latest one can be cancelled by updatePhoneCodeUI or onDestroy.
                            countDownTimer = new CountDownTimer(COUNTDOWN_TIME, INTERVAL) {
                                @Override
                                public void onTick(long l) {
                                    tvTime.setText(l / 1000 + "秒");
                                }

                                @Override
                                public void onFinish() {
                                    tvTime.setText("获取验证码");
                                    // When the countdown ends, the blue label comes back and the
                                    // button is enabled again, undoing the setEnabled(false) in
                                    // updatePhoneCodeUI.
                                    tvTime.setTextColor(Color.parseColor("#ff0086ff"));
                                    tvTime.setEnabled(true);
                                }
                            };
                            countDownTimer.start();
                        }
                    }
                }
            }
        });
        tvLogin.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // When the box is checked, agreement and device tag are recorded before any field
                // checks. Validation then runs in this order: phone empty, code empty, agreement.
                if (cbCheck.isChecked()) {
                    savePrivacyAgreementStatus(true);
                    getPhoneOnlyTag();//获取唯一设备号
                }
                if (loginType == 1) {
                    if (TextUtils.isEmpty(etRegisterPhone.getText().toString().trim())) {
                        Toast.makeText(RegisterActivity.this, "手机号不能为空",
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (TextUtils.isEmpty(etRegisterNumber.getText().toString().trim())) {
                            Toast.makeText(RegisterActivity.this, "验证码不能为空",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (cbCheck.isChecked()) {
                                boolePhoneNumber();
                            } else {
                                Toast.makeText(RegisterActivity.this, "请同意隐私政策和用户协议",
                                        Toast.LENGTH_LONG).show();
                                shakeCheckBox();
                            }
                        }
                    }
                } else {
                    // Password mode checks only that the phone field is non-empty and the
                    // agreement is accepted before calling passWordLogin.
                    if (TextUtils.isEmpty(etRegisterPhone.getText().toString().trim())) {
                        Toast.makeText(RegisterActivity.this, "手机号不能为空",
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (cbCheck.isChecked()) {
                            passWordLogin();
                        } else {
                            Toast.makeText(RegisterActivity.this, "请同意隐私政策和用户协议",
                                    Toast.LENGTH_LONG).show();
                            shakeCheckBox();
                        }
                    }
                }
            }
        });
        //微信登录
        llWXLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 检测是否为鸿蒙系统
                if (isHarmonyOS()) {
                    // 鸿蒙系统上显示微信登录二维码
                    if (cbCheck.isChecked()) {
                        showWechatQrCodeLogin();
                    }
                } else {
                    // 调起微信app登录
                    if (isViewFastClick(view, 2000)) {
                        return;
                    }
                    if (cbCheck.isChecked()) {
                        savePrivacyAgreementStatus(true);
                        getPhoneOnlyTag(); // 确保deviceId已初始化
                        requestWechatLogin();
                        // Resetting isChage, in memory and under "isChage", stops onResume from
                        // treating the code WeChat returns as a rebind for a phone account.
                        isChage = false;
                        SharedPreferences sharedPreferences = getSharedPreferences("userInfo",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor spf = sharedPreferences.edit();
                        spf.putBoolean("isChage", isChage);
                        spf.commit();
                    } else {
                        Toast.makeText(RegisterActivity.this, "请同意隐私政策和用户协议",
                                Toast.LENGTH_LONG).show();
                        shakeCheckBox();
                    }
                }
            }
        });
        //跳转用户协议
        tvUserAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, UserAgreementActivity.class);
                // UserAgreementActivity receives the "agreement" extra: 1 for the user agreement
                // here and 2 for the privacy policy below.
                intent.putExtra("agreement", 1);
                startActivity(intent);
            }
        });
        //跳转隐私协议
        tvPrivateAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, UserAgreementActivity.class);
                intent.putExtra("agreement", 2);
                startActivity(intent);
            }
        });
    }

    /*
    * 检测是否登录
    * **/
    private void getIsLogin() {
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        boolean firstIn = sharedPreferences.getBoolean("isFirstLogin", true);
        int userId = sharedPreferences.getInt("ID", 0);
        Log.e(TAG, "getFirstIn: " + firstIn);
        // 检查用户是否已登录
        if (userId != 0 && !TextUtils.isEmpty(sharedPreferences.getString("phone", ""))) {
            Log.d(TAG, "用户已登录，直接跳转到首页");
            Intent intent = new Intent(RegisterActivity.this, ShowActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        //  userId 不为 0 时检查是否首次登录
        if (userId != 0) {
            if (firstIn) {
                // 立即跳转到ShowActivity
                Intent intent = new Intent(RegisterActivity.this, ShowActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            } else {
                // Reaching this point means the stored phone is empty, because the first check
                // would have returned. The rebind request below is therefore sent with the stored
                // wxCode and repeat_confirm 1.
                getData();
                Intent intent = getIntent();
                isLogin = intent.getIntExtra("isLogin", 0);

                SharedPreferences sharedPreferences1 = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                String phone = sharedPreferences1.getString("phone", "");
                String wxCode = sharedPreferences1.getString("wxCode", "");
                openId = sharedPreferences1.getString("openId", "");
                if (phone == null || phone.isEmpty()) {
                    getChangeWxBind(wxCode, userId, 1);
                }
            }
        } else {
            getData();
            // 首次启动显示协议弹窗
            getUserAgreementDialog();
        }
    }

    @Override
    protected void setupImmersiveMode() {
        // Chooses the normal, non-fullscreen mode with a light status bar. setImmersiveMode
        // records the mode in currentMode before applying it.
        setImmersiveMode(ImmersiveStatusBarUtil.Mode.NORMAL, true);
    }

    @Override
    protected void setImmersiveMode(ImmersiveStatusBarUtil.Mode mode, boolean isLightStatusBar) {
        currentMode = mode;
        ImmersiveStatusBarUtil.setImmersiveStatusBar(this, mode, isLightStatusBar);
    }

    /**
     * 换绑微信
     */
    private void getChangeWxBind(String code, Integer ID, Integer repeat_confirm) {
        // 创建请求体
        PublicBean publicBean = new PublicBean(deviceId, ID);
        ChangeBindWxBean changeBindWxBean = new ChangeBindWxBean();
        changeBindWxBean.setData(new ChangeBindWxBean.Data(code, ID, repeat_confirm, publicBean));
        sendEncryptedPostRequest(Apitool.getChangeWxLoginUrl(), changeBindWxBean.getData()
                , ChangeWxBean.class, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object changeWxBean) {
                        Log.d(TAG, "onResponse微信换绑: " + changeWxBean);
                        if (changeWxBean instanceof ChangeWxBean) {
                            ChangeWxBean changeWxBean1 = (ChangeWxBean) changeWxBean;
                            updateChangeWxUI(changeWxBean1);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure微信换绑: " + e.getMessage());
                    }

                    @Override
                    public void onError(String message) {
                        Log.d(TAG, "onError微信换绑: " + message);
                    }
                });
    }

    /**
     * On 200, this refetches the profile and opens ShowActivity with a cleared task. Code 20001
     * asks again through getAgainChangeWxDialog. Any other code shows the server message.
     */
    private void updateChangeWxUI(ChangeWxBean changeWxBean) {
        if (changeWxBean != null) {
            int code = changeWxBean.getCode();
            if (code == 200) {
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                getUserInfo(userId);
                                Intent intent = new Intent(RegisterActivity.this,
                                        ShowActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }
                );
            } else if (code == 20001) {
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
                        Toast.makeText(RegisterActivity.this, changeWxBean.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Asks whether to bind WeChat. "确定" starts app authorization, while "取消" opens ShowActivity
     * without finishing this screen.
     */
    private void getChangeWxDialog() {
        // 创建AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("绑定微信")
                .setMessage("是否绑定微信？")
                .setPositiveButton("确定",
                        (dialog, which) ->
                                requestWechatLogin());

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(RegisterActivity.this, ShowActivity.class);
                        startActivity(intent);
                    }
                });
        // 显示 AlertDialog
        AlertDialog dialog = builder.show();
        // Set after show() so that, when the user returns from WeChat with a code, onResume goes
        // to the second confirmation or the rebind path.
        isAgainChage = true;
        // 获取 AlertDialog 的 Window 对象
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            // 获取屏幕宽度
            android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // 设置 Dialog 的宽度为屏幕宽度的 90%
            int width = (int) (displayMetrics.widthPixels * 0.9);
            window.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shows a download prompt when WeChat is missing. Otherwise it sends a SendAuth request with
     * the snsapi_userinfo scope and a fixed state. This method only sends the request; onResume
     * later reads whatever code is stored under "wxCode".
     */
    private void requestWechatLogin() {
        // 检查微信是否安装
        if (!isWeChatInstalled()) {
            // 弹出对话框提示用户下载微信
            new AlertDialog.Builder(RegisterActivity.this)
                    .setTitle("未安装微信")
                    .setMessage("是否前往下载？")
                    .setPositiveButton("下载", (dialog, which) -> downloadWeChat(RegisterActivity.this))
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        mWxApi.sendReq(req);
    }

    /**
     * Asks the user to confirm binding a WeChat account that is already linked elsewhere. "确定"
     * restarts authorization and "取消" opens ShowActivity.
     */
    private void getAgainChangeWxDialog() {
        // 创建 AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("绑定微信")
                .setMessage("当前微信已绑定其他账号，确认绑定当前账号？")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestWechatLogin();
                            }
                        });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(RegisterActivity.this, ShowActivity.class);
                        startActivity(intent);
                    }
                });
        // 显示 AlertDialog
        AlertDialog dialog = builder.show();
        // Once both confirmation flags are true, the next code that onResume finds is sent
        // directly through getChangeWxBind with repeat_confirm 1, with no further dialog.
        isAgainAgainChage = true;
        // 获取 AlertDialog 的 Window 对象
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            // 获取屏幕宽度
            android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // 设置 Dialog 的宽度为屏幕宽度的 90%
            int width = (int) (displayMetrics.widthPixels * 0.9);
            window.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Applies the style for the box's current state right away, then keeps both the style and the
     * enabled state of tvLogin in step with every change.
     */
    private void setupCheckBoxListener() {
        // 初始化按钮状态
        updateLoginButtonStyle(cbCheck.isChecked());

        // 监听CheckBox的选中状态变化
        cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "CheckBox 状态改变: " + (isChecked ? "选中" : "未选中"));
                updateLoginButtonStyle(isChecked);
                // 同时更新按钮的可点击状态
                tvLogin.setEnabled(isChecked);
            }
        });
    }

    /**
     * A checked box gives the selected background, white text and 8 px elevation. An unchecked box
     * gives the plain background, translucent black text and no elevation.
     */
    private void updateLoginButtonStyle(boolean isChecked) {
        if (isChecked) {
            // 选中状态
            tvLogin.setBackgroundResource(R.drawable.rounded_shap_button_select_background);
            tvLogin.setTextColor(Color.parseColor("#ffffffff"));
            tvLogin.setElevation(8f);
        } else {
            // 未选中状态
            tvLogin.setBackgroundResource(R.drawable.rounded_shap_button_background);
            tvLogin.setTextColor(Color.parseColor("#5c000000"));
            tvLogin.setElevation(0f);
        }
    }

    /**
     * 协议弹窗
     */
    private void getUserAgreementDialog() {
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        sharedPreferences.getString("deal", "");
        String userPrivacy = sharedPreferences.getString("userPrivacy", "");
        // Shows the stored "userPrivacy" text in the agreement dialog. Agreeing continues the
        // startup work, and refusing closes the app.
        UserAgreementDialog dialog = new UserAgreementDialog(this, userPrivacy, new UserAgreementDialog.OnAgreementListener() {
            @Override
            public void onAgree() {
                // 用户同意，执行业务逻辑
                handleAgreeAction();
            }

            @Override
            public void onRefuse() {
                // 用户拒绝，执行业务逻辑
                handleRefuseAction();
            }
        });
        dialog.show();
    }

    /**
     * 处理用户同意的操作
     */
    private void handleAgreeAction() {
        // 检查CheckBox状态，如果选中则保存状态
        if (cbCheck.isChecked()) {
            // 保存协议同意状态到SharedPreferences
            savePrivacyAgreementStatus(true);
        }
        //启动阿里云热更新
        SophixManager.getInstance().queryAndLoadNewPatch();

        /*3秒后开启极光sdk*/
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.getInstance().initJPushWithDelay();
            }
        }, 3000);
    }

    /**
     * 处理用户拒绝的操作
     */
    private void handleRefuseAction() {
        // 退出应用
        finishAffinity();
        System.exit(0);
    }

    /**
     * 保存隐私协议同意状态
     */
    private void savePrivacyAgreementStatus(boolean isAgreed) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("privacy_agreed", isAgreed);
            // 保存同意状态的时间戳
            editor.putLong("agreement_time", System.currentTimeMillis());
            editor.commit();

            Log.d(TAG, "隐私协议同意状态已保存: " + isAgreed);
        } catch (Exception e) {
            Log.e(TAG, "保存隐私协议状态失败", e);
        }
    }

    /**
     * Rounds dp times the screen density. For example, 16 dp at density 2.75 gives
     * Math.round(44.0) = 44 px.
     */
    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * 密码登录
     */
    private void passWordLogin() {
        getPhoneOnlyTag();    // 确保deviceId已初始化
        // 创建请求体
        PublicBean publicBean = new PublicBean(deviceId, null);
        PassWordLoginBean passWordLoginBean = new PassWordLoginBean();
        passWordLoginBean.setData(new PassWordLoginBean.Data(phoneNumber, passWordNumber, publicBean));
        sendEncryptedPostRequest(Apitool.getPasswordLoginUrl(), passWordLoginBean.getData(),
                RegisterOrLoginSuccessBean.class, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "onResponse密码登录: " + data);
                        if (data instanceof RegisterOrLoginSuccessBean) {
                            RegisterOrLoginSuccessBean registerOrLoginSuccessBean =
                                    (RegisterOrLoginSuccessBean) data;
                            updateregisterOrLoginUI(registerOrLoginSuccessBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure密码登录: " + e.getMessage());
                    }

                    @Override
                    public void onError(String message) {
                        Log.d(TAG, "onError密码登录: " + message);
                    }
                });
    }

    /**
     * 检测是否为鸿蒙系统
     */
    public static boolean isHarmonyOS() {
        try {
            // 方法1：通过系统属性判断
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method method = clazz.getMethod("get", String.class);
            // SystemProperties.get returns an empty string for an unset key, so only a non-empty
            // value counts as detection.
            String version = (String) method.invoke(null, "ro.build.version.ohos");
            if (version != null && !version.isEmpty()) {
                Log.d(TAG, "检测到鸿蒙系统，版本: " + version);
                return true;
            }
        } catch (Exception e) {
            // 忽略错误
        }
        // 方法2：通过Build.DISPLAY判断
        String display = Build.DISPLAY;
        if (display != null && display.toLowerCase().contains("harmonyos")) {
            return true;
        }
        // 方法3：通过系统特征判断
        String versionIncremental = Build.VERSION.INCREMENTAL;
        if (versionIncremental != null && versionIncremental.toLowerCase().contains("harmony")) {
            return true;
        }

        // 方法4：通过系统指纹判断
        String fingerprint = Build.FINGERPRINT;
        if (fingerprint != null && fingerprint.toLowerCase().contains("harmony")) {
            return true;
        }

        return false;
    }

    /**
     * 显示微信登录二维码
     */
    private void showWechatQrCodeLogin() {
        requestWechatLoginParams();
    }

    /**
     * 请求微信登录参数
     */
    private void requestWechatLoginParams() {
        getPhoneOnlyTag();
        OkHttpClient client = new OkHttpClient();
        Gson gson = new Gson();
        KeyBean keyBean = new KeyBean();
        keyBean.setDev(1);

        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        keyBean.setCommon(publicBean);
        Log.e("BaseActivity", "requestWechatLoginParams: " + deviceId);
        String jsonBody = gson.toJson(keyBean);
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonBody);
        Request request1 = new Request.Builder()
                .url(Apitool.getTicketDtaUrl())
                .post(requestBody)
                .build();
        client.newCall(request1).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(RegisterActivity.this,
                        "网络请求失败", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.d(TAG, "二维码参数响应: " + result);
                // 解析JSON数据
                TicketDataBean ticketDataBean = new Gson().fromJson(result, TicketDataBean.class);
                // Only a parsed bean with code 200 continues. A failed parse or any other code
                // shows the "获取登录参数失败" toast instead of a dialog.
                if (ticketDataBean != null && ticketDataBean.getCode() == 200) {
                    TicketDataBean.Data data = ticketDataBean.getData();
                    String encRedirectUri = data.getRedirect_uri();
                    // 保存state参数用于轮询
                    currentState = data.getState();
                    // 构建微信明文链接（未编码的完整URL）
                    String wechatQrUrl = "https://open.weixin.qq.com/connect/qrconnect?" +
                            "appid=" + data.getAppid() +
                            "&redirect_uri=" + encRedirectUri +
                            "&response_type=code" +
                            "&scope=snsapi_login" +
                            "&state=" + currentState + "#wechat_redirect";
                    Log.e(TAG, "onResponse: " + wechatQrUrl);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 显示二维码对话框
                            showQrCodeDialog(wechatQrUrl);
                        }
                    });
                } else {
                    runOnUiThread(() -> Toast.makeText(RegisterActivity.this,
                            "获取登录参数失败", Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * 生成二维码Bitmap
     */
    private Bitmap generateQrCodeBitmap(String content, int size) {
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    //用微信内部的二维码登录
    private void showQrCodeDialog(String qrUrl) {
        // 显示微信授权对话框
        WXAuthorizationDialog wxAuthorizationDialog = new WXAuthorizationDialog(this, qrUrl);
        wxAuthorizationDialog.show();
        // 轮询在该对话框显示期间进行
        qrCodeDialog = wxAuthorizationDialog;

        // 开始轮询检查登录状态
        startPolling();
    }

    /**
     * 开始轮询检查登录状态
     */
    private void startPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                if (qrCodeDialog != null && qrCodeDialog.isShowing()) {
                    // 调用轮询接口检查登录状态
                    getPollLoginStatus();

                    // 继续轮询
                    pollingHandler.postDelayed(this, 2000); // 每2秒检查一次
                } else {
                    // 对话框已关闭，停止轮询
                    stopPolling();
                }
            }
        };

        // 开始轮询
        pollingHandler.post(pollingRunnable);
    }

    /**
     * 停止轮询
     */
    private void stopPolling() {
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    /**
     * 轮询检查登录状态
     */
    private void getPollLoginStatus() {
        // Sends the device ID and currentState. The reply is parsed as PhoneCodeBean, whose data
        // field carries the login result as a string.
        getPhoneOnlyTag();    // 确保deviceId已初始化
        // 创建请求体
        CurrenStateBean currenStateBean = new CurrenStateBean();

        String stateParam = currentState;

        currenStateBean.setData(new CurrenStateBean.Data(deviceId, stateParam));
        sendEncryptedPostRequest(Apitool.getPollLoginStatusUrl(), currenStateBean.getData(),
                PhoneCodeBean.class, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "onResponse二维码登录后轮询登录状态: " + data);
                        if (data instanceof PhoneCodeBean) {
                            PhoneCodeBean phoneCodeBean = (PhoneCodeBean) data;
                            updatePollLoginStatusUI(phoneCodeBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure二维码登录后轮询登录状态: " + e.getMessage());
                    }

                    @Override
                    public void onError(String message) {
                        Log.d(TAG, "onError二维码登录后轮询登录状态: " + message);
                    }
                });
    }

    /**
     * On 200, data "0" means the scan is not confirmed yet and nothing happens. Any other value is
     * parsed as the user ID: "1024", for example, closes the dialog, fetches profile 1024, and
     * opens ShowActivity. A non-200 code shows the server message.
     */
    private void updatePollLoginStatusUI(PhoneCodeBean phoneCodeBean) {
        if (phoneCodeBean != null) {
            if (phoneCodeBean.getCode() == 200) {
                if (phoneCodeBean.getData().equals("0")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                } else {
                    // Dismissing the dialog also ends polling, because the next polling run finds
                    // isShowing false.
                    qrCodeDialog.dismiss();
                    // 登录成功，data为用户ID
                    getUserInfo(Integer.parseInt(phoneCodeBean.getData()));
                    Intent intent1 = new Intent(this, ShowActivity.class);
                    startActivity(intent1);
                }
            } else {
                Toast.makeText(this, phoneCodeBean.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /***
     * 抖动CheckBox提示用户
     */
    private void shakeCheckBox() {
        // Returns when the layout is not bound yet. getData binds this view only on the paths that
        // keep the screen.
        if (llAgreementLayout == null) return;
        TranslateAnimation shake = new TranslateAnimation(0, 20, 0, 0);
        shake.setDuration(100);
        shake.setRepeatMode(Animation.REVERSE);
        // The animation shifts 20 px to the right over 100 ms, and with REVERSE and five repeats
        // it makes six passes that alternate out and back. It lasts about 600 ms and ends where it
        // started.
        shake.setRepeatCount(5);
        shake.setInterpolator(new AccelerateDecelerateInterpolator());
        llAgreementLayout.startAnimation(shake);
    }
}
