/*
 * Checks the stored phone number with an SMS code before a password reset (type 2) or a phone
 * rebind (other types). Tapping the get-code button opens input, starts a 60-second countdown and
 * requests a code. Digits typed into a hidden EditText are mirrored into four boxes, and the
 * fourth digit sends the code for checking. On success the flow moves to the next screen and
 * finishes this one. The shared canInputCode flag gates keyboard taps, text handling and
 * verification; it is set on the get-code tap and cleared when the countdown ends. onResume fills
 * type, phone and mobile before any request can be made.
 */
package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alivc.live.commonutils.FastClickUtil;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.PhoneCodeBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.RegisterAndLoginBean;
import com.zalvavia.mm.bean.SetPassWordBean;
import com.zalvavia.mm.tool.Apitool;

/**
 * 手机验证
 */
public class VerificationPhoneActivity extends BaseActivity {

    private static final String TAG = "VerificationPhoneActivity";

    // 验证码输入相关控件
    private EditText etHiddenCode;  // 隐藏的输入框
    /**
     * Index order matches digit position; the length of 4 matches the completion check in
     * afterTextChanged.
     */
    private TextView[] tvCodes;     // 四个显示验证码的TextView

    // 手机号码文本
    private TextView tvBindPhoneNumber;

    // 获取验证码按钮
    private TextView tvGetCode;

    // 返回按钮
    private ImageView ivBack;
    // 倒计时
    private CountDownTimer countDownTimer;
    /**
     * Held in seconds and multiplied by 1000 when the timer is built.
     */
    private static final long COUNTDOWN_SECONDS = 60; // 60秒倒计时

    // 用户电话号码
    private String phone;
    /**
     * phone is only shown in the label, while mobile is the number sent in both requests.
     */
    private String mobile;
    // 是否可以输入验证码
    private boolean canInputCode = false;

    /**
     * Read from the intent extra in onResume with a default of 0.
     */
    private int type;//1 换绑手机  2忘记密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_phone);
        init();
        linish();
        getPhoneOnlyTag();
    }

    private void init() {
        tvBindPhoneNumber = findViewById(R.id.tv_bind_phone_number);
        tvGetCode = findViewById(R.id.tv_get_code);
        ivBack = findViewById(R.id.iv_back);

        // 初始化验证码输入相关控件
        etHiddenCode = findViewById(R.id.et_hidden_code);
        // Slot 0 shows the first digit, slot 3 the last.
        tvCodes = new TextView[4];
        tvCodes[0] = findViewById(R.id.tv_code1);
        tvCodes[1] = findViewById(R.id.tv_code2);
        tvCodes[2] = findViewById(R.id.tv_code3);
        tvCodes[3] = findViewById(R.id.tv_code4);

        // 设置验证码输入框
        setupCodeInput();
    }

    // 设置验证码输入框
    private void setupCodeInput() {
        // 点击隐藏的EditText时聚焦并弹出键盘
        etHiddenCode.setOnClickListener(v -> {
            // 只有在允许输入时才能激活键盘
            if (!canInputCode) {
                // Keeps the keyboard closed before a code has been requested or after the
                // countdown has expired.
                return;
            }
            etHiddenCode.requestFocus();
            // 显示键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etHiddenCode, InputMethodManager.SHOW_IMPLICIT);
        });

        // 监听输入变化
        etHiddenCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 只有在允许输入时才处理输入变化
                if (!canInputCode) {
                    // Also stops onFinish's setText("") from re-entering this logic, because
                    // onFinish clears the flag first and then empties the boxes itself.
                    return;
                }
                String code = s.toString();
                // 更新显示的TextView内容
                for (int i = 0; i < 4; i++) {
                    // Example: with input "12", boxes 1 and 2 show 1 and 2 and boxes 3 and 4 are
                    // blanked. Deleting a digit likewise clears its box.
                    if (i < code.length()) {
                        tvCodes[i].setText(String.valueOf(code.charAt(i)));
                    } else {
                        tvCodes[i].setText("");
                    }
                }
                // 如果输入满4位，验证码输入完成
                if (code.length() == 4) {
                    // Fires each time the length reaches exactly 4, so deleting and retyping the
                    // last digit sends the code again.
                    verifyCode(code);
                }
            }
        });

        // 点击每个TextView都能聚焦到隐藏的EditText
        for (TextView tv : tvCodes) {
            // A box tap only moves focus; unlike the hidden field's own listener, it does not
            // request the keyboard.
            tv.setOnClickListener(v -> etHiddenCode.requestFocus());
        }
    }

    // 验证码输入完成时的处理
    private void verifyCode(String code) {
        if (FastClickUtil.isProcessing()) {
            return;
        }
        // 只有在允许输入时才处理验证码
        if (!canInputCode) {
            return;
        }
        Log.d(TAG, "验证码输入完成: " + code);
        // The request rereads the text from etHiddenCode rather than using the code argument.
        getVerifyPhoneVCode();
    }

    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FastClickUtil.isProcessing()) {
                    return;
                }
                // 发送验证码
                canInputCode = true; // 允许输入验证码
                // 确保EditText可点击并激活键盘
                etHiddenCode.setFocusableInTouchMode(true);
                etHiddenCode.setFocusable(true);
                etHiddenCode.requestFocus();
                // 显示键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etHiddenCode, InputMethodManager.SHOW_IMPLICIT);
                startCountdown();
                getPhoneCode();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        phone = sharedPreferences.getString("phone", "");
        // Missing keys become empty strings.
        mobile = sharedPreferences.getString("mobile","");

        // With no stored phone the label is hidden instead of showing an empty number.
        if (phone != null && !phone.isEmpty()) {
           tvBindPhoneNumber.setText("验证码将发送到：" +phone);
            tvBindPhoneNumber.setVisibility(View.VISIBLE);
        } else {
            tvBindPhoneNumber.setVisibility(View.GONE);
        }

        // Read here rather than in onCreate. onResume runs before any tap, so type is set before
        // either request.
        type = getIntent().getIntExtra("type", 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清理倒计时器
        if (countDownTimer != null) {
            // Stops pending onTick/onFinish callbacks from touching the views after the activity
            // is destroyed.
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void getPhoneCode() {
        String url = Apitool.getPhoneVCodeUrl();
        RegisterAndLoginBean bean = new RegisterAndLoginBean();
        RegisterAndLoginBean.Data data = null;
        // Sent without a user id, whereas the verification request passes getPhoneUserId().
        PublicBean publicBean = new PublicBean(deviceId ,null);
        // Type 2 uses "androidsetpassword" and type 1 uses "androidbindphone". Verification reuses
        // the same strings, so the code is requested and checked under the same scene. Any other
        // type leaves data null.
        if (type == 2){ //忘记密码
            data = new RegisterAndLoginBean.Data(mobile,"androidsetpassword",publicBean);
        }else if (type == 1){ //换绑手机
            data = new RegisterAndLoginBean.Data(mobile,"androidbindphone",publicBean);
        }
        bean.setData(data);
        sendEncryptedPostRequest(url, bean.getData(), PhoneCodeBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onResponse获取验证码: " + response);
                // Responses of another class are ignored, and failures and errors are only logged,
                // so the countdown started on tap keeps running.
                if (response instanceof PhoneCodeBean) {
                    PhoneCodeBean bean = (PhoneCodeBean) response;
                    updatePhoneCodeUI(bean);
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

    // 更新验证码相关UI
    private void updatePhoneCodeUI(PhoneCodeBean phoneCodeBean) {
        if (phoneCodeBean != null) {
            if (phoneCodeBean.getCode() == 200) {
                // With non-empty data the button is only disabled, since the tap already started
                // the countdown. With empty data the countdown is restarted from 60 on the UI
                // thread.
                if (phoneCodeBean.getData() != null && !phoneCodeBean.getData().isEmpty()) {
                    tvGetCode.setEnabled(false);
                } else {
                    // 在主线程更新UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             startCountdown();
                        }
                    });
                }
            } else {
                // Any code other than 200 shows the server message.
                Toast.makeText(this, phoneCodeBean.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    // 开始倒计时
    private void startCountdown() {
        // 禁用按钮
        tvGetCode.setEnabled(false);

        // 取消仍在运行的倒计时，避免多个计时器同时运行
        if (countDownTimer != null) {
            // Without this, two timers would both write the button text and the older one's
            // onFinish would reset input early. A restart always begins again at the full 60
            // seconds.
            countDownTimer.cancel();
        }

        // 创建倒计时器
        countDownTimer = new CountDownTimer(COUNTDOWN_SECONDS * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // 每秒更新按钮文本
                long seconds = millisUntilFinished / 1000;
                tvGetCode.setText("请" + seconds + "秒后重新获取");
            }

            @Override
            public void onFinish() {
                // 倒计时结束，恢复按钮
                tvGetCode.setEnabled(true);
                tvGetCode.setText("获取验证码");
                // 禁止输入验证码
                canInputCode = false;
                // 设置为不可聚焦
                etHiddenCode.setFocusable(false);
                // Together with the flag, this stops the hidden field from taking focus until a
                // new code is requested.
                etHiddenCode.setFocusableInTouchMode(false);
                // 清空验证码输入
                etHiddenCode.setText("");
                for (TextView tv : tvCodes) {
                    tv.setText("");
                }
            }
        };

        // 开始倒计时
        countDownTimer.start();
    }

    //验证手机验证码校验接口
    private void getVerifyPhoneVCode() {
        String url = Apitool.getVerifyPhoneVCodeUrl();
        PublicBean publicBean = new PublicBean(deviceId ,getPhoneUserId());
        SetPassWordBean bean = new SetPassWordBean();
        SetPassWordBean.Data data = null;
        if (type == 2){
            // The code is sent as an int, so "0421" is sent as 421. Type 2 uses the password-reset
            // scene and every other type the rebind scene.
            data = new SetPassWordBean.Data(mobile,"androidsetpassword",Integer.parseInt(etHiddenCode.getText().toString()),publicBean);
        }else {
            data = new SetPassWordBean.Data(mobile,"androidbindphone",Integer.parseInt(etHiddenCode.getText().toString()),publicBean);
        }
        bean.setData(data);
        sendEncryptedPostRequest(url, bean.getData(), PhoneCodeBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onResponse手机验证码校验接口: " + response);
                if (response instanceof PhoneCodeBean) {
                    PhoneCodeBean bean = (PhoneCodeBean) response;
                    if (bean != null) {
                        // On 200, type 2 hands mobile and the code string to SetPasswordActivity;
                        // any other type opens VerificationPhoneNumberActivity with type 1.
                        // finish() takes this screen off the back stack.
                        if (bean.getCode() == 200) {
                            if (type == 2){
                                Intent intent = new Intent(VerificationPhoneActivity.this, SetPasswordActivity.class);
                                intent.putExtra("newPhone", mobile);
                                intent.putExtra("newCode", etHiddenCode.getText().toString());
                                startActivity(intent);
                                finish();
                            }else {
                                Intent intent = new Intent(VerificationPhoneActivity.this, VerificationPhoneNumberActivity.class);
                                intent.putExtra("type", 1);
                                startActivity(intent);
                                finish();
                            }

                        } else if (bean.getCode() == -1) {
                            // Only -1 shows the server message; other codes leave the screen
                            // unchanged.
                            runOnUiThread(() -> {
                                 Toast.makeText(VerificationPhoneActivity.this, bean.getMessage(), Toast.LENGTH_LONG).show();
                            });
                        }
                    }

                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure手机验证码校验接口: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError手机验证码校验接口: " + error);
                // Unlike onFailure, which only logs, errors are also shown to the user as a toast.
                runOnUiThread(() -> {
                    Toast.makeText(VerificationPhoneActivity.this, error, Toast.LENGTH_LONG).show();
                });
            }
        });

    }
}
