/*
 * Runs a login screen with two tabs: SMS-code login, which also registers new numbers, and
 * password login. Each tab has an agreement checkbox that must be ticked before a login request
 * goes out. Text watchers copy each field into a string field; those strings are checked against
 * an 11-digit mobile pattern and sent through the base class's encrypted POST helper with a
 * PublicBean carrying deviceId. A successful login commits the user id and tokens to the
 * "userInfo" preferences, then getUserInfo fetches the profile and commits that too. A profile
 * with a unionid moves on to ShowActivity; one without offers WeChat binding through the SDK
 * handle registered in onCreate.
 */
package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.PassWordLoginBean;
import com.zalvavia.mm.bean.PhoneCodeBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.RegisterAndLoginBean;
import com.zalvavia.mm.bean.RegisterAndLoginSuccessBean;
import com.zalvavia.mm.bean.RegisterOrLoginSuccessBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.bean.UserInfoMessageBean;
import com.zalvavia.mm.dialog.NoRegistrationPasswordDialog;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.tool.ParameterTool;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Login activity built on BaseActivity, from which it inherits deviceId, getPhoneOnlyTag,
 * isViewFastClick, SafeClickListener, NetworkCallback and sendEncryptedPostRequest. Views are
 * bound in init and wired in linish. Each network reply arrives in a NetworkCallback whose
 * onSuccess hands the typed bean to an update method. onFailure and onError only log.
 */
public class NewPhoneLoginActivity extends BaseActivity {


    private static final String TAG = "NewPhoneLoginActivity";
    /**
     * Anchored pattern for an 11-digit number: a 1, then a digit from 3 to 9, then nine more
     * digits. For example 13912345678 matches; 12912345678 fails on the second digit; a 12-digit
     * string fails at the $ anchor.
     */
    private String bPhoneNumber = "^1[3-9]\\d{9}$"; //手机号的正则表达式
    private ImageView ivBack;//返回
    private TextView tvPasswordLoginToast;//密码登录提示文字
    private TextView tvCodeLoginToast;//验证码登录提示文字
    private LinearLayout llCode;//验证码登录选择
    private TextView tvSelectCode;//验证码登录选择文字
    private ImageView ivSelectCode;//验证码选中提标
    private LinearLayout llPassword;//密码登录选择
    private TextView tvSelectPassword;//密码登录选择文字
    private ImageView ivSelectPassword;//密码选中提标
    private LinearLayout llCodeLogin;//验证码登录
    private LinearLayout llPhoneCodeInputLayout;//手机验证码输入布局
    private EditText etCodePhone;//手机号输入框
    private LinearLayout llCodeNumber;//验证码输入布局
    private EditText etCodeNumber;//验证码输入框
    private CheckBox cbCodeCheck;//复选框
    private TextView tvCodeUserAgreement;//用户协议
    private TextView tvCodePrivateAgreement;//私有协议
    private TextView tvCodeLogin;//登录或注册
    private LinearLayout llPasswordLogin;//密码登录
    private LinearLayout llPhonePasswordInputLayout;//手机密码输入布局
    private EditText etPasswordPhone;//手机号输入框
    private LinearLayout llPasswordNumber;//密码输入布局
    private EditText etPasswordNumber;//密码输入框
    private CheckBox cbPasswordCheck;//复选框
    private TextView tvPasswordUserAgreement;//用户协议
    private TextView tvPasswordPrivateAgreement;//私有协议
    private TextView tvPasswordLogin;//登录
    private TextView tvForgetPassword; // 忘记密码

    /**
     * Untrimmed copy of etCodePhone's text, written by its watcher after each edit. The
     * code-request and code-login checks read their length and pattern from this field rather than
     * from the view.
     */
    private String codePhone;//验证码手机号
    private String codePhoneNumber;//验证码
    /**
     * Set to true and stored under the "isChage" key once a login reply carries data, on either
     * tab.
     */
    private boolean isChage = false;
    private String phone;//手机号
    /**
     * Set to false and saved under "isFirstLogin" when the profile fetch returns 200.
     */
    private boolean isFirstLogin = false;
    /**
     * openid from the latest profile reply, logged and stored under "openid".
     */
    private String openId;
    /**
     * WeChat SDK handle, created and registered in onCreate. requestWechatLogin sends the
     * authorization request through it.
     */
    private IWXAPI mWxApi;

    /**
     * Copy of etPasswordPhone's text from its watcher; passWordLogin sends it as the account.
     */
    private String passwordPhone;//登录手机号
    /**
     * Copy of etPasswordNumber's text from its watcher; passWordLogin sends it as the password.
     */
    private String passwordPhoneNumber;//登录密码
    /**
     * Serves as both the button that requests a code and the label that shows the remaining
     * seconds.
     */
    private TextView tvCodeTime;//获取验证码计时器
    /**
     * Resend countdown, created anew on each code request that passes validation. It is cancelled
     * when the server returns empty data and in onDestroy.
     */
    private CountDownTimer countDownTimer;
    /**
     * 60 000 ms total with a 1 000 ms tick gives about sixty label updates before onFinish
     * restores the button.
     */
    private static final long COUNTDOWN_TIME = 60 * 1000; // 总的倒计时时间，以毫秒为单位
    private static final long INTERVAL = 1000; // 时间间隔，以毫秒为单位
    /**
     * Rows that shake when a code request or login is tried with the matching box unticked.
     */
    private LinearLayout llCodeAgreementLayout;
    private LinearLayout llPasswordAgreementLayout;

    /**
     * Holds the most recent server-message toast shown for a failed login on either tab.
     */
    private Toast mCurrentToast;
    private boolean isAgainChage = false;
    /**
     * The WeChat API is created and registered before init and linish run. init must come before
     * linish, because linish attaches listeners to the views that init looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_phone_login);
        // The final true is the SDK's signature-check flag. registerApp with the same APP_ID lets
        // later sendReq calls reach the WeChat app.
        mWxApi = WXAPIFactory.createWXAPI(this, ParameterTool.APP_ID, true);
        mWxApi.registerApp(ParameterTool.APP_ID);
        init();
        linish();
    }
    /**
     * Cancelling the timer stops further onTick and onFinish calls from writing to tvCodeTime
     * after the activity is destroyed. Nulling the field drops the reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放倒计时器资源
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Binds every view field from the layout, then sets up both checkbox listeners. Those
     * listeners style and enable tvCodeLogin and tvPasswordLogin, so the buttons must already be
     * bound when they are set up.
     */
    private void init() {
        ivBack=findViewById(R.id.iv_back);
        tvPasswordLoginToast=findViewById(R.id.tv_password_login_toast);
        tvCodeLoginToast=findViewById(R.id.tv_code_login_toast);
        llCode=findViewById(R.id.ll_code);
        tvSelectCode=findViewById(R.id.tv_select_code);
        ivSelectCode=findViewById(R.id.iv_select_code);
        llPassword=findViewById(R.id.ll_password);
        tvSelectPassword=findViewById(R.id.tv_select_password);
        ivSelectPassword=findViewById(R.id.iv_select_password);
        llCodeLogin=findViewById(R.id.ll_code_login);
        llPhoneCodeInputLayout=findViewById(R.id.ll_phone_code_input_layout);
        etCodePhone=findViewById(R.id.et_code_phone);
        llCodeNumber=findViewById(R.id.ll_code_number);
        etCodeNumber=findViewById(R.id.et_code_number);
        tvCodeTime=findViewById(R.id.tv_code_time);
        cbCodeCheck=findViewById(R.id.cb_code_check);
        tvCodeUserAgreement=findViewById(R.id.tv_code_user_agreement);
        tvCodePrivateAgreement=findViewById(R.id.tv_code_private_agreement);
        tvCodeLogin=findViewById(R.id.tv_code_login);
        llPasswordLogin=findViewById(R.id.ll_password_login);
        llPhonePasswordInputLayout=findViewById(R.id.ll_phone_password_input_layout);
        etPasswordPhone=findViewById(R.id.et_password_phone);
        llPasswordNumber=findViewById(R.id.ll_password_number);
        etPasswordNumber=findViewById(R.id.et_password_number);
        cbPasswordCheck=findViewById(R.id.cb_password_check);
        tvPasswordUserAgreement=findViewById(R.id.tv_password_user_agreement);
        tvPasswordPrivateAgreement=findViewById(R.id.tv_password_private_agreement);
        tvPasswordLogin=findViewById(R.id.tv_password_login);
        llCodeAgreementLayout=findViewById(R.id.ll_code_agreement_layout);
        llPasswordAgreementLayout=findViewById(R.id.ll_password_agreement_layout);
        tvForgetPassword = findViewById(R.id.tv_forget_password);
        setupCodeCheckBoxListener();
        setupPasswordCheckBoxListener();
    }

    /**
     * Wires tab switching, the text mirroring into the four string fields, the code request with
     * its countdown, both login buttons, the forgot-password link and the four agreement links.
     */
    private void linish(){
        //返回
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //验证码登录选择
        llCode.setOnClickListener(new View.OnClickListener() {
            // Code tab: shows the code form and its hint, sets the code label to 18sp in the dark
            // colour with its indicator image, and sets the password label to 16sp grey with its
            // form, indicator and hint hidden. The password tab below does the mirror image, and
            // the two code-login dialogs repeat this block.
            @Override
            public void onClick(View view) {
                llCodeLogin.setVisibility(View.VISIBLE);
                tvSelectCode.setTextColor(Color.parseColor("#ff111927"));
                tvSelectCode.setTextSize(18);
                ivSelectCode.setVisibility(View.VISIBLE);
                tvCodeLoginToast.setVisibility(View.VISIBLE);
                llPasswordLogin.setVisibility(View.GONE);
                tvSelectPassword.setTextColor(Color.parseColor("#ff6c737f"));
                tvSelectPassword.setTextSize(16);
                ivSelectPassword.setVisibility(View.GONE);
                tvPasswordLoginToast.setVisibility(View.GONE);
            }
        });
        //密码登录选择
        llPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llCodeLogin.setVisibility(View.GONE);
                tvSelectCode.setTextColor(Color.parseColor("#ff6c737f"));
                tvSelectCode.setTextSize(16);
                ivSelectCode.setVisibility(View.GONE);
                tvCodeLoginToast.setVisibility(View.GONE);
                llPasswordLogin.setVisibility(View.VISIBLE);
                tvSelectPassword.setTextColor(Color.parseColor("#ff111927"));
                tvSelectPassword.setTextSize(18);
                ivSelectPassword.setVisibility(View.VISIBLE);
                tvPasswordLoginToast.setVisibility(View.VISIBLE);
            }
        });
        //输入手机号
        etCodePhone.addTextChangedListener(new TextWatcher() {
            // Each watcher copies the whole text after every edit. That keeps codePhone,
            // codePhoneNumber, passwordPhone and passwordPhoneNumber equal to the latest field
            // contents for the request builders.
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                codePhone=editable.toString();
            }
        });
        //输入验证码
        etCodeNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                codePhoneNumber=editable.toString();
            }
        });
        //获取验证码
        tvCodeTime.setOnClickListener(new View.OnClickListener() {
            // Checks run in this order: fast-click guard, agreement box (with a shake of the code
            // agreement row), empty phone, length under 11, then the pattern. Only input that
            // passes all of them sends the request and starts the countdown.
            @Override
            public void onClick(View v) {
                // When isViewFastClick reports true, the tap is ignored before any check, toast or
                // request.
                if (isViewFastClick(v)) {
                    return;
                }
                if (!cbCodeCheck.isChecked()) {
                    Toast.makeText(NewPhoneLoginActivity.this, "请先同意隐私政策和用户协议", Toast.LENGTH_LONG).show();
                    // 添加抖动效果
                    codeShakeCheckBox();
                    return;
                }
                // Emptiness is tested on the trimmed field text, but the length and pattern checks
                // use codePhone untrimmed. So "13912345678 " with a trailing space passes here,
                // then fails the pattern and shows the same toast.
                if (TextUtils.isEmpty(etCodePhone.getText().toString().trim())) {
                    Toast.makeText(NewPhoneLoginActivity.this, "手机号不能为空", Toast.LENGTH_LONG).show();
                } else {
                    // A 10-digit entry such as 1391234567 stops here. An entry of 11 or more
                    // characters moves on to the pattern, which rejects anything longer than 11.
                    if (codePhone.length() < 11) {
                        Toast.makeText(NewPhoneLoginActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                    } else {
                        // isPhoneSure only ever sees strings of at least 11 characters here, so
                        // this branch catches wrong leading digits, letters or extra characters.
                        if(!isPhoneSure(codePhone)){
                            Toast.makeText(NewPhoneLoginActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                        }else{
                            //获取验证码
                            getPhoneCode();
                            // The countdown starts right after getPhoneCode sends the request,
                            // without waiting for the reply. updatePhoneCodeUI cancels it if the
                            // server returns no data.
                            countDownTimer = new CountDownTimer(COUNTDOWN_TIME, INTERVAL) {
                                // Integer division truncates, so 45 300 ms left shows "45秒".
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // 更新倒计时的 UI，显示剩余时间
                                    tvCodeTime.setText((millisUntilFinished / 1000) + "秒");
                                }
                                // After the full 60 s, the label text, blue colour and clickable
                                // state come back so a new code can be requested.
                                // updatePhoneCodeUI disables tvCodeTime after a send that returns
                                // data.
                                @Override
                                public void onFinish() {
                                    // 倒计时结束的操作
                                    tvCodeTime.setText("获取验证码");
                                    tvCodeTime.setTextColor(Color.parseColor("#ff0086ff"));
                                    tvCodeTime.setEnabled(true);
                                }
                            };

                            // 开始倒计时
                            countDownTimer.start();
                        }
                    }
                }
            }
        });
        //输入手机号
        etPasswordPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                passwordPhone=editable.toString();
            }
        });
        //输入密码
        etPasswordNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                passwordPhoneNumber=editable.toString();
            }
        });
        //注册或者登录账号
        tvCodeLogin.setOnClickListener(new View.OnClickListener() {
            // When the box is ticked, the agreement is saved and getPhoneOnlyTag runs before any
            // field check, so agreement is recorded even for an empty form. The box is tested
            // again after the field checks to choose between boolePhoneNumber and the shake.
            @Override
            public void onClick(View view) {
                if(cbCodeCheck.isChecked()){
                    savePrivacyAgreementStatus(true);
                    //获取设备唯一标识
                    getPhoneOnlyTag();
                }
                if (TextUtils.isEmpty(etCodePhone.getText().toString().trim())) {
                    Toast.makeText(NewPhoneLoginActivity.this, "手机号不能为空", Toast.LENGTH_LONG).show();
                } else {
                    if (TextUtils.isEmpty(etCodeNumber.getText().toString().trim())) {
                        Toast.makeText(NewPhoneLoginActivity.this, "验证码不能为空", Toast.LENGTH_LONG).show();
                    } else {
                        if(cbCodeCheck.isChecked()){
                            boolePhoneNumber();
                        }else{
                            Toast.makeText(NewPhoneLoginActivity.this, "请同意隐私政策和用户协议", Toast.LENGTH_LONG).show();
                            // 添加抖动效果
                            codeShakeCheckBox();
                        }
                    }
                }
            }
        });
        //密码登录
        tvPasswordLogin.setOnClickListener(new View.OnClickListener() {
            // Same order as the code login button: save agreement when ticked, empty checks on the
            // trimmed fields, then passWordLogin or the shake of the password agreement row.
            @Override
            public void onClick(View view) {
                if(cbPasswordCheck.isChecked()){
                    savePrivacyAgreementStatus(true);
                    //获取设备唯一标识
                    getPhoneOnlyTag();
                }
                if (TextUtils.isEmpty(etPasswordPhone.getText().toString().trim())) {
                    Toast.makeText(NewPhoneLoginActivity.this, "手机号不能为空", Toast.LENGTH_LONG).show();
                } else {
                    if (TextUtils.isEmpty(etPasswordNumber.getText().toString().trim())) {
                        Toast.makeText(NewPhoneLoginActivity.this, "验证码不能为空", Toast.LENGTH_LONG).show();
                    } else {
                        if(cbPasswordCheck.isChecked()){
                            passWordLogin();
                        }else{
                            Toast.makeText(NewPhoneLoginActivity.this, "请同意隐私政策和用户协议", Toast.LENGTH_LONG).show();
                           //添加抖动效果
                            passwordShakeCheckBox();
                        }
                    }
                }
            }
        });
        // 忘记密码点击事件
        tvForgetPassword.setOnClickListener(new SafeClickListener(){

            // onSafeClick of the base SafeClickListener handles the tap. The extra type 2 matches
            // the value the wrong-password dialog's button sends.
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(NewPhoneLoginActivity.this, VerificationPhoneNumberActivity.class);
                intent.putExtra("type", 2); // 传递忘记密码类型
                startActivity(intent);
            }
        });
        // 用户协议点击事件
        tvCodeUserAgreement.setOnClickListener(new View.OnClickListener() {
            // The agreement extra selects the text shown by UserAgreementActivity: 1 for the user
            // agreement, 2 for the privacy policy. The password tab's two links send the same
            // values.
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewPhoneLoginActivity.this, UserAgreementActivity.class);
                intent.putExtra("agreement", 1); // 传递用户协议类型
                startActivity(intent);
            }
        });

        // 隐私政策点击事件
        tvCodePrivateAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewPhoneLoginActivity.this, UserAgreementActivity.class);
                intent.putExtra("agreement", 2); // 传递隐私政策类型
                startActivity(intent);
            }
        });
        // 用户协议点击事件
        tvPasswordUserAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewPhoneLoginActivity.this, UserAgreementActivity.class);
                intent.putExtra("agreement", 1); // 传递用户协议类型
                startActivity(intent);
            }
        });

        // 隐私政策点击事件
        tvPasswordPrivateAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewPhoneLoginActivity.this, UserAgreementActivity.class);
                intent.putExtra("agreement", 2); // 传递隐私政策类型
                startActivity(intent);
            }
        });
    }

    /**
     * 验证手机号码格式
     *
     * @param phoneNumber 手机号码字符串
     * @return 如果匹配返回 true，否则返回 false
     */
    private boolean isPhoneSure(String phoneNumber) {
        // The pattern is recompiled on every call. Because it is anchored with ^ and $, find()
        // succeeds only when the whole string matches; for example, "a13912345678" fails.
        Pattern pattern = Pattern.compile(bPhoneNumber);
        Matcher matcher = pattern.matcher(phoneNumber);
        return matcher.find();
    }
    /**
     * 获取验证码
     */
    private void getPhoneCode() {
        //获取设备唯一标识
        getPhoneOnlyTag();
        // getPhoneOnlyTag is called before deviceId is read into the PublicBean. The payload
        // carries codePhone and the fixed "androidlogin" tag, the same tag the code-login request
        // sends.
        String url = Apitool.getPhoneVCodeUrl();
        PublicBean publicBean = new PublicBean(deviceId, null);
        RegisterAndLoginBean registerAndLoginBean = new RegisterAndLoginBean();
        registerAndLoginBean.setData(new RegisterAndLoginBean.Data(codePhone, "androidlogin", publicBean));
        // 使用加密请求方法自动处理加密
        sendEncryptedPostRequest(url, registerAndLoginBean.getData(), PhoneCodeBean.class, new NetworkCallback() {
            // Only a PhoneCodeBean reply reaches updatePhoneCodeUI; a reply of any other type is
            // ignored.
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onResponse获取验证码: " + response);
                if (response instanceof PhoneCodeBean) {
                    PhoneCodeBean phoneCodeBean = (PhoneCodeBean) response;
                    updatePhoneCodeUI(phoneCodeBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure获取验证码: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError获取验证码: " + error);
            }
        });
    }
    /**
     * 更新获取验证码的UI
     *
     * @param phoneCodeBean 获取验证码接口返回的数据
     */
    private void updatePhoneCodeUI(PhoneCodeBean phoneCodeBean) {
        // A 200 with null or empty data is treated as a rejected number: on the main thread a
        // toast is shown, the label is reset and the countdown cancelled. Any code other than 200
        // shows the server's message.
        if (phoneCodeBean != null) {
            if (phoneCodeBean.getCode() == 200) {
                if(phoneCodeBean.getData() == null||phoneCodeBean.getData().isEmpty()){
                    // 使用 runOnUiThread 切换到主线程
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NewPhoneLoginActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                            tvCodeTime.setText("获取验证码");
                            tvCodeTime.setTextColor(Color.parseColor("#000000"));
                            // Cancel stops both onTick and onFinish, so this branch restores the
                            // label text itself instead of waiting for onFinish.
                            countDownTimer.cancel(); // 停止倒计时器
                        }
                    });
                }else{
                    // Reached on a 200 with data. The label stays unclickable while the countdown
                    // runs, and onFinish turns it back on.
                    tvCodeTime.setEnabled(false);
                }
            } else {
                Toast.makeText(NewPhoneLoginActivity.this, phoneCodeBean.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 保存隐私协议同意状态到SharedPreferences
     * 用于记录用户是否已同意用户协议和隐私政策
     */
    private void savePrivacyAgreementStatus(boolean isAgreed) {
        // Both keys go through one editor and one commit, so the flag and the time are written
        // together. agreement_time is in milliseconds, unlike last_token_refresh_time, which the
        // login paths store in seconds.
        try {
            // 获取SharedPreferences编辑器，使用userInfo作为共享偏好设置的名称
            SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();

            // 保存隐私协议同意状态（布尔值）
            editor.putBoolean("privacy_agreed", isAgreed);

            // 同时保存同意时间戳
            editor.putLong("agreement_time", System.currentTimeMillis());

            // 使用commit()确保数据立即写入（而非apply()的异步写入）
            editor.commit();

            // 记录日志以便调试
            Log.d(TAG, "隐私协议同意状态已保存: " + isAgreed);

        } catch (Exception e) {
            // 异常处理，记录错误日志但不影响用户体验
            Log.e(TAG, "保存隐私协议状态失败", e);
        }
    }
    /**
     * 手机号码判断
     */
    private void boolePhoneNumber() {
        // Repeats the code request's length and pattern checks on codePhone, then posts phone,
        // code and deviceId to the register-and-login endpoint. The checkbox test inside repeats
        // the one its caller has already made.
        if (codePhone.length() < 11) {
            Toast.makeText(NewPhoneLoginActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
        } else {
            if(!isPhoneSure(codePhone)){
                Toast.makeText(NewPhoneLoginActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
            }else{
                String phoneNumber = etCodeNumber.getText().toString();
                Log.e(TAG, "boolePhoneNumber自己输入");
                if(cbCodeCheck.isChecked()){
                    String getRegisterAndLoginUrl= Apitool.getRegisterAndLoginUrl();
                    PublicBean publicBean=new PublicBean(deviceId,null);
                    RegisterAndLoginSuccessBean registerAndLoginSuccessBean=new RegisterAndLoginSuccessBean();
                    // The typed code goes out as an int through Integer.parseInt, which throws
                    // NumberFormatException for anything but an optionally signed run of digits
                    // within int range.
                    registerAndLoginSuccessBean.setData(new RegisterAndLoginSuccessBean.Data(codePhone,Integer.parseInt(phoneNumber),"androidlogin",publicBean));
                    sendEncryptedPostRequest(getRegisterAndLoginUrl, registerAndLoginSuccessBean.getData(), RegisterOrLoginSuccessBean.class, new NetworkCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            Log.d(TAG, "onResponse手机验证码登陆&注册: " + response);
                            // Only a RegisterOrLoginSuccessBean reply reaches
                            // updateregisterOrLoginUI; other types are dropped.
                            if (response instanceof RegisterOrLoginSuccessBean) {
                                RegisterOrLoginSuccessBean registerOrLoginSuccessBean = (RegisterOrLoginSuccessBean) response;
                                updateregisterOrLoginUI(registerOrLoginSuccessBean);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            Log.d(TAG, "onFailure手机验证码登陆&注册: " + e.getMessage());
                        }

                        @Override
                        public void onError(String error) {
                            Log.d(TAG, "onError手机验证码登陆&注册: " + error);
                        }
                    });
                }else{
                    // 使用 runOnUiThread 切换到主线程
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NewPhoneLoginActivity.this, "请同意隐私政策和用户协议", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    /**
     *登录或注册获取成功数据
     */
    private void updateregisterOrLoginUI(RegisterOrLoginSuccessBean registerOrLoginSuccessBean) {
        // On 200 with data, the id, the isChage flag and the tokens are committed on the main
        // thread, then getUserInfo chains the profile fetch. A 200 whose data is null or prints as
        // an empty string asks the user to log in again. Other codes show the server message.
        if (registerOrLoginSuccessBean != null) {
            if (registerOrLoginSuccessBean.getCode() == 200) {
                if(registerOrLoginSuccessBean.getData() == null||registerOrLoginSuccessBean.getData().toString().equals("")){
                    Toast.makeText(NewPhoneLoginActivity.this, "你需要重新登录", Toast.LENGTH_LONG).show();
                }else{
                    int id =registerOrLoginSuccessBean.getData().getId();
                    // The id is read into a local before posting, so the Runnable captures a plain
                    // int; the token getters are read inside the Runnable.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isChage = true;
                            //暂存登录状态，和用户id
                            SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
                            // ID and the tokens are committed before getUserInfo starts, so they
                            // are already stored when the profile reply is handled.
                            editor.putInt("ID", id);
                            editor.putBoolean("isChage", isChage);
                            
                            // 保存token信息
                            long currentTime = System.currentTimeMillis() / 1000; // 转换为秒
                            // expires_in is kept next to the save time in seconds
                            // (currentTimeMillis()/1000, e.g. 5 250 ms becomes 5 s), so the two
                            // can be compared in the same unit.
                            editor.putString("access_token", registerOrLoginSuccessBean.getData().getToken().getAccess_token());
                            editor.putString("refresh_token", registerOrLoginSuccessBean.getData().getToken().getRefresh_token());
                            editor.putInt("expires_in", registerOrLoginSuccessBean.getData().getToken().getExpires_in());
                            editor.putLong("last_token_refresh_time", currentTime);
                            
                            editor.commit();
                            //获取个人信息
                            getUserInfo(registerOrLoginSuccessBean.getData().getId());
                        }
                    });
                }
            } else {
                // 使用 runOnUiThread 切换到主线程
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentToast = Toast.makeText(NewPhoneLoginActivity.this,registerOrLoginSuccessBean.getMessage(), Toast.LENGTH_LONG);
                        mCurrentToast.show();
                    }
                });
            }
        }
    }
    /**
     * 抖动效果
     */
    private void codeShakeCheckBox() {
        // The row moves from 0 to 20 px right in 100 ms. REVERSE with repeatCount 5 plays the move
        // six times, 600 ms in all, and the even number of runs ends back at the start. A null row
        // is skipped.
        if (llCodeAgreementLayout == null) return;

        TranslateAnimation shake = new TranslateAnimation(0, 20, 0, 0);
        shake.setDuration(100);
        shake.setRepeatMode(Animation.REVERSE);
        shake.setRepeatCount(5);
        shake.setInterpolator(new AccelerateDecelerateInterpolator());

        llCodeAgreementLayout.startAnimation(shake);
    }
    /**
     * 抖动效果
     */
    private void passwordShakeCheckBox() {
        // Same 600 ms shake as codeShakeCheckBox, applied to the password tab's agreement row.
        if (llPasswordAgreementLayout == null) return;

        TranslateAnimation shake = new TranslateAnimation(0, 20, 0, 0);
        shake.setDuration(100);
        shake.setRepeatMode(Animation.REVERSE);
        shake.setRepeatCount(5);
        shake.setInterpolator(new AccelerateDecelerateInterpolator());

        llPasswordAgreementLayout.startAnimation(shake);
    }
    /**
     * 密码登录
     */
    private void passWordLogin() {
        //获取设备唯一标识
        getPhoneOnlyTag();
        // getPhoneOnlyTag is called before deviceId is read. The payload carries passwordPhone and
        // passwordPhoneNumber as typed, and the reply type is the same RegisterOrLoginSuccessBean
        // the code login uses.
        String url = Apitool.getPasswordLoginUrl();
        PublicBean publicBean = new PublicBean(deviceId, null);
        PassWordLoginBean passWordLoginBean = new PassWordLoginBean();
        passWordLoginBean.setData(new PassWordLoginBean.Data(passwordPhone, passwordPhoneNumber, publicBean));
        // 使用加密请求方法自动处理加密
        sendEncryptedPostRequest(url, passWordLoginBean.getData(), RegisterOrLoginSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onResponse密码登录: " + response);
                // Only a RegisterOrLoginSuccessBean reply reaches updatePassWordLoginUI.
                if (response instanceof RegisterOrLoginSuccessBean) {
                    RegisterOrLoginSuccessBean registerOrLoginSuccessBean = (RegisterOrLoginSuccessBean) response;
                    updatePassWordLoginUI(registerOrLoginSuccessBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure密码登录: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError密码登录: " + error);
            }
        });
    }
    /**
     * 密码登录成功
     */
    private void updatePassWordLoginUI(RegisterOrLoginSuccessBean registerOrLoginSuccessBean) {
        // Same success path as updateregisterOrLoginUI, with three codes mapped to dialogs: 20005
        // to the not-registered dialog, 20006 to the no-password dialog and -1 to the
        // wrong-password dialog. Any other code shows the server message.
        if (registerOrLoginSuccessBean != null) {
            int code = registerOrLoginSuccessBean.getCode();
            if (code == 200) {
                if(registerOrLoginSuccessBean.getData() == null||registerOrLoginSuccessBean.getData().toString().equals("")){
                    Toast.makeText(NewPhoneLoginActivity.this, "你需要重新登录", Toast.LENGTH_LONG).show();
                }else{
                    // From here on the path matches the code login: id, isChage and tokens are
                    // committed under the same keys on the main thread, then getUserInfo runs.
                    int id =registerOrLoginSuccessBean.getData().getId();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isChage = true;
                            //暂存登录状态，和用户id
                            SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
                            editor.putInt("ID", id);
                            editor.putBoolean("isChage", isChage);
                            
                            // 保存token信息
                            long currentTime = System.currentTimeMillis() / 1000; // 转换为秒
                            editor.putString("access_token", registerOrLoginSuccessBean.getData().getToken().getAccess_token());
                            editor.putString("refresh_token", registerOrLoginSuccessBean.getData().getToken().getRefresh_token());
                            editor.putInt("expires_in", registerOrLoginSuccessBean.getData().getToken().getExpires_in());
                            editor.putLong("last_token_refresh_time", currentTime);
                            
                            editor.commit();
                            //获取个人信息
                            getUserInfo(registerOrLoginSuccessBean.getData().getId());
                        }
                    });
                }
            }else if (code == 20005) {
                getNoPassWordDialog();
            }else if (code == 20006) {
                getPassWordCannelDialog();
            }else if (code == -1) {
                getAgainPassWordDialog();
            }  else {
                // 使用 runOnUiThread 切换到主线程
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentToast = Toast.makeText(NewPhoneLoginActivity.this,registerOrLoginSuccessBean.getMessage(), Toast.LENGTH_LONG);
                        mCurrentToast.show();
                    }
                });

            }
        }
    }
    /**
     * 首次注册弹窗
     **/
    private void getNoPassWordDialog() {
        // The positive button dismisses the dialog and applies the same view changes as tapping
        // the code tab, so the user lands on the code form with the typed phone untouched. Cancel
        // only dismisses.
        NoRegistrationPasswordDialog noRegistrationPasswordDialog = new NoRegistrationPasswordDialog(this);
        noRegistrationPasswordDialog.setTitle("当前手机号暂未注册");
        noRegistrationPasswordDialog.setMessage("请使用验证码登录。");
        noRegistrationPasswordDialog.setBtnText("验证码登录");
        noRegistrationPasswordDialog.setOnClickBottomListener(new NoRegistrationPasswordDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                noRegistrationPasswordDialog.dismiss();
                llCodeLogin.setVisibility(View.VISIBLE);
                tvSelectCode.setTextColor(Color.parseColor("#ff111927"));
                tvSelectCode.setTextSize(18);
                ivSelectCode.setVisibility(View.VISIBLE);
                tvCodeLoginToast.setVisibility(View.VISIBLE);
                llPasswordLogin.setVisibility(View.GONE);
                tvSelectPassword.setTextColor(Color.parseColor("#ff6c737f"));
                tvSelectPassword.setTextSize(16);
                ivSelectPassword.setVisibility(View.GONE);
                tvPasswordLoginToast.setVisibility(View.GONE); }

            @Override
            public void onCancelClick() {
                noRegistrationPasswordDialog.dismiss();
            }
        });
        noRegistrationPasswordDialog.show();
    }

    /**
     * 未设置密码弹窗
     **/
    private void getPassWordCannelDialog() {
        // Built the same way as getNoPassWordDialog, with its own title. Its positive button also
        // switches to the code tab.
        NoRegistrationPasswordDialog noRegistrationPasswordDialog = new NoRegistrationPasswordDialog(this);
        noRegistrationPasswordDialog.setTitle("当前账户未设置密码");
        noRegistrationPasswordDialog.setMessage("请使用验证码登录。");
        noRegistrationPasswordDialog.setBtnText("验证码登录");
        noRegistrationPasswordDialog.setOnClickBottomListener(new NoRegistrationPasswordDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                noRegistrationPasswordDialog.dismiss();
                llCodeLogin.setVisibility(View.VISIBLE);
                tvSelectCode.setTextColor(Color.parseColor("#ff111927"));
                tvSelectCode.setTextSize(18);
                ivSelectCode.setVisibility(View.VISIBLE);
                tvCodeLoginToast.setVisibility(View.VISIBLE);
                llPasswordLogin.setVisibility(View.GONE);
                tvSelectPassword.setTextColor(Color.parseColor("#ff6c737f"));
                tvSelectPassword.setTextSize(16);
                ivSelectPassword.setVisibility(View.GONE);
                tvPasswordLoginToast.setVisibility(View.GONE); }

            @Override
            public void onCancelClick() {
                noRegistrationPasswordDialog.dismiss();
            }
        });
        noRegistrationPasswordDialog.show();
    }

    /**
     * 密码错误提示
     **/
    private void getAgainPassWordDialog() {
        // The positive button opens VerificationPhoneNumberActivity with type 2, the same target
        // and extra as the forgot-password link. Cancel dismisses.
        NoRegistrationPasswordDialog noRegistrationPasswordDialog = new NoRegistrationPasswordDialog(this);
        noRegistrationPasswordDialog.setTitle("密码错误，请重试");
        noRegistrationPasswordDialog.setMessage("若忘记密码，可点击下方【忘记密码】进行重置。");
        noRegistrationPasswordDialog.setBtnText("忘记密码");
        noRegistrationPasswordDialog.setOnClickBottomListener(new NoRegistrationPasswordDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                Intent intent = new Intent(NewPhoneLoginActivity.this, VerificationPhoneNumberActivity.class);
                intent.putExtra("type", 2); // 传递忘记密码类型
                startActivity(intent);
            }
            @Override
            public void onCancelClick() {
                noRegistrationPasswordDialog.dismiss();
            }
        });
        noRegistrationPasswordDialog.show();
    }

    /**
     * 获取个人信息
     */
    private void getUserInfo(int id) {
        //获取设备唯一标识
        getPhoneOnlyTag();
        // Unlike the other requests, this PublicBean carries the user id next to deviceId, and the
        // id is also placed in the payload. The reply goes to updateUserInfoUI.
        String url = Apitool.getUserInfoUrl();
        PublicBean publicBean = new PublicBean(deviceId, id);
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setData(new UserInfoBean.Data(id, publicBean));
        // 使用加密请求方法自动处理加密
        sendEncryptedPostRequest(url, userInfoBean.getData(), UserInfoMessageBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onResponse获取个人信息: " + response);
                // Only a UserInfoMessageBean reply reaches updateUserInfoUI.
                if (response instanceof UserInfoMessageBean) {
                    UserInfoMessageBean userInfoMessage = (UserInfoMessageBean) response;
                    updateUserInfoUI(userInfoMessage);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure获取个人信息: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError获取个人信息: " + error);
            }
        });
    }
    /**
     * 获取个人信息
     *
     * @param userInfoMessageBean
     */
    private void updateUserInfoUI(UserInfoMessageBean userInfoMessageBean) {
        // On 200, the profile fields and the isFirstLogin, fresh_login and has_shown_pwd_dialog
        // flags are committed to "userInfo". Then unionid decides the next step: a non-empty value
        // goes to ShowActivity; null or empty opens the WeChat binding dialog. Other codes show
        // the server message.
        if (userInfoMessageBean != null) {
            if (userInfoMessageBean.getCode() == 200) {
                /**进入应用表示登陆成功 以后就是假的首次登陆**/
                isFirstLogin = false;
                String name = userInfoMessageBean.getData().getName();
                String headimgurl = userInfoMessageBean.getData().getHeadimgurl();
                phone= userInfoMessageBean.getData().getPhone();
                String nickname = userInfoMessageBean.getData().getNickname();
                openId= userInfoMessageBean.getData().getOpenid();
                Log.e(TAG, "onResponse: 获取个人信息openId" + openId+"电话"+ phone);
                int id=userInfoMessageBean.getData().getId();
               //暂存登录状态
                SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
                // These keys share the "userInfo" file with the ID and tokens written at login,
                // and ID is overwritten here with the profile's id.
                editor.putString("name", name);
                editor.putString("headimgurl", headimgurl);
                editor.putString("phone", phone);
                editor.putString("openid", openId);
                editor.putString("nickname",nickname);
                editor.putString("password",userInfoMessageBean.getData().getPassword());
                editor.putInt("ID", id);
                editor.putInt("identification",userInfoMessageBean.getData().getIdentification());
                editor.putBoolean("isFirstLogin", isFirstLogin);
                editor.putString("unionid",userInfoMessageBean.getData().getUnionid());
                //是否是职能部门
                editor.putInt("is_department",userInfoMessageBean.getData().getIs_department());
                //是否有客服权限
                editor.putInt("identity_service",userInfoMessageBean.getData().getIdentity_service());
                //第三方登录账号
                editor.putString("mobile",userInfoMessageBean.getData().getMobile());
                //标记为刚登录
                editor.putBoolean("fresh_login", true);
                // Both flags are written on each successful profile fetch, replacing whatever an
                // earlier session left under these keys.
                editor.putBoolean("has_shown_pwd_dialog", false);
                editor.commit();
                Log.e(TAG, "onResponse: " + userInfoMessageBean.getData().getUnionid());
                if(userInfoMessageBean.getData().getUnionid()!= null && !userInfoMessageBean.getData().getUnionid().isEmpty()){
                    // NEW_TASK together with CLEAR_TASK removes this screen and everything beneath
                    // it from the task, so Back from ShowActivity does not return to login.
                    // finish() ends this instance as well.
                    Intent intent = new Intent(this, ShowActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }else {
                    // 使用 runOnUiThread 切换到主线程
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getChangeWxDialog();
                        }
                    });

                }
            }else{
                // 使用 runOnUiThread 切换到主线程
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    Toast.makeText(NewPhoneLoginActivity.this, userInfoMessageBean.getMessage(), Toast.LENGTH_LONG).show();
                }
            });}
        }
    }

    /**
     * 绑定微信弹窗
     */
    private void getChangeWxDialog() {
        // 创建AlertDialog对话框
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("绑定微信") // 设置标题
                .setMessage("是否绑定微信？") // 设置消息内容
                .setPositiveButton("确定", (dialog, which) -> requestWechatLogin()) // 设置确定按钮及点击事件
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    // Cancel opens ShowActivity with no flags and without finish(), so the login
                    // screen stays in the back stack beneath it.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(NewPhoneLoginActivity.this, ShowActivity.class);
                        startActivity(intent);
                    }
                }) // 设置取消按钮
                .show(); // 显示弹窗
        isAgainChage=true;
        // The window can be sized once show() has returned. Width is 90% of the screen, e.g. 1080
        // px gives 972 px; the height -2 is WRAP_CONTENT.
        Window dialogWindow = alertDialog.getWindow();
        if (dialogWindow != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // 宽度为屏幕宽度的90%，高度自适应内容
            dialogWindow.setLayout((int) (dm.widthPixels * 0.9), -2);
        }
    }

    /**
     * 授权登录请求
     */
    private void requestWechatLogin() {
        // With WeChat installed, a SendAuth request with scope snsapi_userinfo and a fixed state
        // string goes out through mWxApi. Otherwise a dialog offers downloadWeChat.
        if(isWeChatInstalled()){
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            mWxApi.sendReq(req);
        }else{
            // 创建弹窗
            new AlertDialog.Builder(this)
                    .setTitle("未安装微信") // 标题
                    .setMessage("是否前往下载？") // 消息内容
                    .setPositiveButton("下载", (dialog1, which) -> downloadWeChat(this)) // 确定按钮及点击事件
                    .setNegativeButton("取消", null) // 取消按钮
                    .show();
        }

    }
    /**
     * 检查微信是否已安装
     */
    private boolean isWeChatInstalled() {
        // Looks up the WeChat package by name; NameNotFoundException is taken to mean the app is
        // not installed, and a found package returns true.
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * 下载微信
     */
    public static void downloadWeChat(Context context) {
        // The market: URI is tried first. If no app handles it, startActivity throws, and the
        // catch opens the store's web page with a second VIEW intent.
        try {
            // 尝试打开应用市场
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=com.tencent.mm"));
            context.startActivity(marketIntent);
        } catch (Exception e) {
            // 如果应用市场不可用，则打开浏览器
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tencent.mm"));
            context.startActivity(webIntent);
        }
    }
    // 设置CheckBox监听
    private void setupCodeCheckBoxListener() {
        // 初始化按钮状态
        updateCodeLoginButtonStyle(cbCodeCheck.isChecked());

        // Style is applied once here for the initial state. On each toggle after that, both the
        // style and the enabled state of tvCodeLogin follow the box.
        cbCodeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "CheckBox 状态改变: " + (isChecked ? "选中" : "未选中"));
                updateCodeLoginButtonStyle(isChecked);
                tvCodeLogin.setEnabled(isChecked);
            }
        });
    }
    // 更新登录按钮样式
    private void updateCodeLoginButtonStyle(boolean isChecked) {
        // Ticked gives the selected background, opaque white text and 8 elevation. Unticked gives
        // the plain background, #5c000000 text (alpha 0x5c, about 36% opaque black) and no
        // elevation.
        if (isChecked) {
            // 选中状态：白色字，悬空效果
            tvCodeLogin.setBackgroundResource(R.drawable.rounded_shap_button_select_background);
            tvCodeLogin.setTextColor(Color.parseColor("#ffffffff"));
            tvCodeLogin.setElevation(8f); // 悬空效果

        } else {
            // 未选中状态：半透明黑色字，无悬空效果
            tvCodeLogin.setBackgroundResource(R.drawable.rounded_shap_button_background);
            tvCodeLogin.setTextColor(Color.parseColor("#5c000000")); // 半透明黑色
            tvCodeLogin.setElevation(0f); // 无悬空效果

        }
    }

    // 设置CheckBox监听
    private void setupPasswordCheckBoxListener() {
        // 初始化按钮状态
        updatePasswordLoginButtonStyle(cbPasswordCheck.isChecked());

        // Password-tab counterpart: the initial style comes from the box's current state, then
        // each toggle restyles tvPasswordLogin and enables or disables it.
        cbPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "CheckBox 状态改变: " + (isChecked ? "选中" : "未选中"));
                updatePasswordLoginButtonStyle(isChecked);
                tvPasswordLogin.setEnabled(isChecked);
            }
        });
    }

    // 更新登录按钮样式
    private void updatePasswordLoginButtonStyle(boolean isChecked) {
        // Same two styles as updateCodeLoginButtonStyle, applied to tvPasswordLogin.
        if (isChecked) {
            // 选中状态：白色字，悬空效果
            tvPasswordLogin.setBackgroundResource(R.drawable.rounded_shap_button_select_background);
            tvPasswordLogin.setTextColor(Color.parseColor("#ffffffff"));
            tvPasswordLogin.setElevation(8f); // 悬空效果

        } else {
            // 未选中状态：半透明黑色字，无悬空效果
            tvPasswordLogin.setBackgroundResource(R.drawable.rounded_shap_button_background);
            tvPasswordLogin.setTextColor(Color.parseColor("#5c000000")); // 半透明黑色
            tvPasswordLogin.setElevation(0f); // 无悬空效果

        }
    }


}
