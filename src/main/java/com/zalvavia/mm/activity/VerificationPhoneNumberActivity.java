/*
 * Collects a phone number and an SMS code, then either binds the number to the current account or
 * forwards both to the password-reset screen, chosen by the "type" intent extra (1 binds, anything
 * else resets). One text watcher keeps codePhone and codePhoneNumber in step with the two inputs
 * and enables the confirm button only when both are non-empty. Requesting a code validates the
 * number, posts an encrypted request through the base class and starts a 60-second countdown on
 * the request button. Binding posts the number and code; on a 200 reply it fetches the user
 * profile, copies it into the "userInfo" preferences and closes the screen.
 */
package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.PhoneCodeBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.RegisterAndLoginBean;
import com.zalvavia.mm.bean.RegisterAndLoginSuccessBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.bean.UserInfoMessageBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerificationPhoneNumberActivity extends BaseActivity {
private static final String TAG = "VerificationPhoneNumberActivity";

    private EditText etCodePhone;
    private EditText etCodeNumber;
    private TextView tvCodeTime;
    private LinearLayout llSure;
    private ImageView ivBack;
    /**
     * Created anew on each accepted code request; the empty-data reply path in updatePhoneCodeUI
     * cancels it.
     */
    private CountDownTimer countDownTimer;
    private static final long COUNTDOWN_TIME = 60 * 1000; // 60秒
    private static final long INTERVAL = 1000; // 1秒
    private TextView tvSure;
    /**
     * Holds the toast built for the latest bind reply whose status is not 200.
     */
    private Toast mCurrentToast;
    /**
     * Trimmed phone text, refreshed by the text watcher on every edit of either field; the code
     * and bind requests read this field rather than the view.
     */
    private String codePhone;
    private int type;//type == 1 绑定手机号 type != 1  忘记密码
    /**
     * Trimmed code text, refreshed together with codePhone; bindPhoneNumber parses it as an int,
     * so it must hold digits only.
     */
    private String codePhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_phone_number);
        // Called before the views are wired; getPhoneCode calls it again before each code request.
        getPhoneOnlyTag();
        init();
        // The listeners use the views that init finds, so init must run first.
        linish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on resume rather than in onCreate, which is still before any click can arrive; with
        // no extra it is 0, which selects the password-reset flow.
        type = getIntent().getIntExtra("type", 0);
    }

    private void init() {
        ivBack = findViewById(R.id.iv_back);
        etCodePhone = findViewById(R.id.et_code_phone);
        etCodeNumber = findViewById(R.id.et_code_number);
        tvCodeTime = findViewById(R.id.tv_code_time);
        llSure = findViewById(R.id.ll_sure);
        tvSure = findViewById(R.id.tv_sure);
    }

    private void linish() {
        // 初始化确定按钮状态
        updateSureButtonState(false);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        // 设置 TextWatcher
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields share this watcher, so each edit re-reads both inputs; for example,
                // a typed phone with an empty code field leaves the button disabled until a code
                // digit is entered.
                codePhone = etCodePhone.getText().toString().trim();
                codePhoneNumber = etCodeNumber.getText().toString().trim();
                boolean isUserNameNotEmpty = !codePhone.isEmpty();
                boolean isPasswordNotEmpty = !codePhoneNumber.isEmpty();
                updateSureButtonState(isUserNameNotEmpty && isPasswordNotEmpty);
            }
        };
        // 为手机号和验证码输入框添加 TextWatcher
        etCodePhone.addTextChangedListener(textWatcher);
        etCodeNumber.addTextChangedListener(textWatcher);
        tvCodeTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isViewFastClick(v)) {
                    return;
                }
                // Checks the view text directly; once it is non-empty the watcher has also filled
                // codePhone, which the next two checks rely on.
                if (TextUtils.isEmpty(etCodePhone.getText().toString().trim())) {
                    Toast.makeText(VerificationPhoneNumberActivity.this, "手机号不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                // A shorter entry gets the same message before the pattern runs; together with the
                // pattern, only an 11-digit number gets through.
                if (codePhone.length() < 11) {
                    Toast.makeText(VerificationPhoneNumberActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneSure(codePhone)) {
                    Toast.makeText(VerificationPhoneNumberActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                    return;
                }
                // The countdown starts as soon as the request is sent, without waiting for the
                // reply; updatePhoneCodeUI later either disables the button or cancels this timer.
                getPhoneCode();
                // 开始 60 秒倒计时
                countDownTimer = new CountDownTimer(COUNTDOWN_TIME, INTERVAL) {
                    // Integer division truncates the remaining time, so 59,400 ms left shows as
                    // "59秒".
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // 更新 UI
                        tvCodeTime.setText(millisUntilFinished / 1000 + "秒");
                    }

                    @Override
                    public void onFinish() {
                        // 倒计时结束后的操作
                        tvCodeTime.setText("获取验证码");
                        tvCodeTime.setTextColor(Color.parseColor("#ff0086ff"));
                        // Re-enables the request button that updatePhoneCodeUI disabled after a
                        // successful send.
                        tvCodeTime.setEnabled(true);
                    }
                }.start();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener sits on the surrounding layout, which setOnClickListener makes
                // clickable, so the inner text's enabled flag, set by updateSureButtonState, is
                // the actual gate.
                boolean isEnabled = tvSure.isEnabled();

                // 如果 tvSure 不可用，什么也不做
                if (!isEnabled) {
                    return;
                }
                if (type == 1) {
                    bindPhoneNumber();
                } else {
                    // Password-reset path: passes the untrimmed field text, unlike codePhone,
                    // along with type 3 to SetPasswordActivity, then closes this screen.
                    Intent intent = new Intent(VerificationPhoneNumberActivity.this, SetPasswordActivity.class);
                    intent.putExtra("newPhone", etCodePhone.getText().toString());
                    intent.putExtra("newCode", etCodeNumber.getText().toString());
                    intent.putExtra("type", 3);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Anchored pattern: a 1, then a digit from 3 to 9, then nine more digits, 11 in total;
     * "13812345678" passes, and "12812345678" fails on its second digit.
     */
    private static final String phoneRegex = "^1[3-9]\\d{9}$";

    private boolean isPhoneSure(String phoneNumber) {
        Pattern pattern = Pattern.compile(phoneRegex);
        // Because the pattern has ^ and $, find() accepts only a whole-string match, the same
        // result matches() would give.
        Matcher matcher = pattern.matcher(phoneNumber);
        // 使用find方法来检查是否找到了匹配项，而不是matches方法
        return matcher.find();
    }

    /**
     * 获取手机验证码
     */
    private void getPhoneCode() {
        getPhoneOnlyTag();
        PublicBean publicBean = new PublicBean(deviceId, null);
        RegisterAndLoginBean registerAndLoginBean = new RegisterAndLoginBean();
        RegisterAndLoginBean.Data data;
        // The scene string tells the server which flow the code is for: binding when type is 1,
        // password setting otherwise.
        if (type == 1) {
            data = new RegisterAndLoginBean.Data(codePhone, "androidbindphone", publicBean);
        } else {
            data = new RegisterAndLoginBean.Data(codePhone, "androidsetpassword", publicBean);
        }
        registerAndLoginBean.setData(data);

        // 调用公共方法
        sendEncryptedPostRequest(Apitool.getPhoneVCodeUrl(), registerAndLoginBean.getData(), PhoneCodeBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onResponse获取验证码: " + response);
                // Replies of any other type are ignored, and failures and errors are only logged.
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
            public void onError(String errorMessage) {
                Log.d(TAG, "onError获取验证码: " + errorMessage);
            }
        });
    }

    private void updatePhoneCodeUI(PhoneCodeBean phoneCodeBean) {
        if (phoneCodeBean == null) {
            return;
        }
        // A 200 reply with non-empty data means the code went out, so the button stays disabled
        // until the countdown's onFinish; a 200 reply with empty data cancels the countdown,
        // resets the button text and reports the number as wrong.
        if (phoneCodeBean.getCode() == 200) {
            if (phoneCodeBean.getData() != null && !phoneCodeBean.getData().isEmpty()) {
                tvCodeTime.setEnabled(false);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VerificationPhoneNumberActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                        tvCodeTime.setText("获取验证码");
                        tvCodeTime.setTextColor(Color.parseColor("#000000"));
                        // Stops the timer started in the click handler, so its onFinish does not
                        // run for this attempt.
                        countDownTimer.cancel();
                    }
                });
            }
        } else {
            // Any other status code shows the server's own message.
            Toast.makeText(VerificationPhoneNumberActivity.this, phoneCodeBean.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the style and the enabled flag together, so the look always matches the flag that the
     * confirm click reads.
     */
    private void updateSureButtonState(boolean isEnabled) {
        if (isEnabled) {
            tvSure.setBackgroundResource(R.drawable.rounded_shap_button_select_background);
            tvSure.setTextColor(Color.WHITE);
            tvSure.setEnabled(true);
        } else {
            tvSure.setBackgroundResource(R.drawable.rounded_shap_button_background);
            tvSure.setTextColor(0x5C000000);
            tvSure.setEnabled(false);
        }
    }

    private void bindPhoneNumber() {
        // The phone and the parsed code are saved before validation, so they are stored even when
        // the checks below reject the number.
        SharedPreferences.Editor userInfo = getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
        userInfo.putString("phoneNumber", codePhone);
        // Integer.parseInt throws NumberFormatException if the code holds a non-digit, as in
        // "12a4", or is too long for an int.
        userInfo.putInt("phoneNumberCode", Integer.parseInt(codePhoneNumber));
        userInfo.commit();
        if (codePhone.length() < 11) {
            Toast.makeText(VerificationPhoneNumberActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneSure(codePhone)) {
            Toast.makeText(VerificationPhoneNumberActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
            return;
        }
        // The user id from getPhoneUserId is sent both inside PublicBean and as a field of its
        // own; the trailing "0" is passed as given.
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        RegisterAndLoginSuccessBean registerAndLoginBean = new RegisterAndLoginSuccessBean();
        RegisterAndLoginSuccessBean.Data data = new RegisterAndLoginSuccessBean.Data(codePhone, Integer.parseInt(codePhoneNumber), "androidbindphone", getPhoneUserId(), publicBean, "0");
        registerAndLoginBean.setData(data);

        // 调用公共方法
        sendEncryptedPostRequest(Apitool.getBindPhoneUrl(), registerAndLoginBean.getData(), PhoneCodeBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onResponse绑定手机号: " + response);
                if (response instanceof PhoneCodeBean) {
                    PhoneCodeBean phoneCodeBean = (PhoneCodeBean) response;
                    updatebindPhoneUI(phoneCodeBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure绑定手机号: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                // Error strings are shown in the conflict dialog, while onFailure exceptions are
                // only logged.
                Log.d(TAG, "onError绑定手机号: " + errorMessage);
                // 显示冲突对话框
                showBingLoginConflictDialog(errorMessage);
            }
        });
    }

    private void updatebindPhoneUI(PhoneCodeBean phoneCodeBean) {
        if (phoneCodeBean == null) {
            return;
        }
        // A 200 reply triggers a profile fetch for the same user id; the screen closes only after
        // that fetch also succeeds.
        if (phoneCodeBean.getCode() == 200) {
            getUserInfo(getPhoneUserId());
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCurrentToast = Toast.makeText(VerificationPhoneNumberActivity.this, phoneCodeBean.getMessage(), Toast.LENGTH_LONG);
                    mCurrentToast.show();
                }
            });
        }
    }


    /**
     * Posts the user id and device id and hands a UserInfoMessageBean reply to updateUserInfoUI;
     * failures and errors are only logged.
     */
    private void getUserInfo(int userId) {
        // 构造请求体数据
        PublicBean publicBean = new PublicBean(deviceId, userId);
        UserInfoBean registerAndLoginBean = new UserInfoBean();
        UserInfoBean.Data data = new UserInfoBean.Data(userId, publicBean);
        registerAndLoginBean.setData(data);

        // 调用公共方法
        sendEncryptedPostRequest(Apitool.getUserInfoUrl(), registerAndLoginBean.getData(), UserInfoMessageBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onResponse获取个人信息: " + response);
                if (response instanceof UserInfoMessageBean) {
                    UserInfoMessageBean userInfoMessageBean = (UserInfoMessageBean) response;
                    updateUserInfoUI(userInfoMessageBean);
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
        if (userInfoMessageBean == null) {
            return;
        }
        if (userInfoMessageBean.getCode() == 200) {
            // Copies the returned profile into "userInfo", replacing the phone with the server's
            // value; ID is stored from the local user id rather than from the reply.
            String phone = userInfoMessageBean.getData().getPhone();
            SharedPreferences.Editor userInfo = getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
            userInfo.remove("phone");
            userInfo.putString("phone", phone);
            userInfo.putString("nickname", userInfoMessageBean.getData().getNickname());
            userInfo.putString("name", userInfoMessageBean.getData().getName());//姓名
            userInfo.putString("headimgurl", userInfoMessageBean.getData().getHeadimgurl());
            userInfo.putInt("ID", getPhoneUserId());
            userInfo.putInt("identification", userInfoMessageBean.getData().getIdentification());
            userInfo.putString("openId", userInfoMessageBean.getData().getOpenid());
            userInfo.putString("password", userInfoMessageBean.getData().getPassword());
            userInfo.putString("unionid", userInfoMessageBean.getData().getUnionid());
            userInfo.putInt("is_department", userInfoMessageBean.getData().getIs_department());//部门
            userInfo.putInt("identity_service", userInfoMessageBean.getData().getIdentity_service());
            userInfo.putString("mobile", userInfoMessageBean.getData().getMobile());
            // commit writes synchronously, so the values are persisted before finish closes the
            // screen.
            userInfo.commit();
            finish();
        } else {
            // 显示错误信息
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 显示错误提示
                    Toast.makeText(VerificationPhoneNumberActivity.this, userInfoMessageBean.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

        }
    }


}
