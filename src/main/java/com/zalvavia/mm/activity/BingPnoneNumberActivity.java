/*
 * Lets the logged-in user bind a phone number, or replace the one already bound, by requesting an
 * SMS code and then submitting the number with that code. Two text watchers copy the inputs into
 * phoneNumber and phoneNumberCode and recolour the submit button. Tapping tvTime checks the
 * number, calls getPhoneCode and starts a 60-second countdown. Submit runs bindPhoneNumber; when
 * the server returns code 200, getUserInfo refetches the profile and updateUserInfoUI rewrites the
 * "userInfo" preferences. The isBind extra then decides whether to open ShowActivity or finish.
 */
package com.zalvavia.mm.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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

public class BingPnoneNumberActivity extends BaseActivity {

    private static final String TAG = "BingPnoneNumberActivity";

    private EditText etPhoneNumber;
    private EditText etNumberCode;
    private LinearLayout llBack;
    private TextView tvSubmit;
    private TextView tvTime;
    /**
     * Holds the raw, untrimmed field text and is set only in afterTextChanged, so it stays null
     * until the field is first edited. The click handlers test emptiness on the trimmed text but
     * length and pattern on this value, so " 13812345678" passes the length check (12) and then
     * fails the pattern.
     */
    private String phoneNumber;
    private String phoneNumberCode;

    // 倒计时 60 秒，每秒更新一次
    private static final long COUNTDOWN_TIME = 60000;
    private static final long INTERVAL = 1000;
    private CountDownTimer countDownTimer;
    private Toast mCurrentToast;
    /**
     * The pattern wants exactly 11 digits: a 1, then a digit from 3 to 9, then nine more.
     * "13812345678" matches, while "12812345678" fails on its second digit.
     */
    String bPhoneNumber = "^1[3-9]\\d{9}$";
    /**
     * Receives the data string from a successful code request.
     */
    private String phoneVCode;
    private TextView tvBindPhoneNumber;
    private TextView tvBindPhone;
    /**
     * Read from the intent extra in onResume and defaults to 0. After a successful bind, 1 opens
     * ShowActivity and any other value calls finish().
     */
    private int isBind;
    /**
     * Read from the "ID" preference in initView and defaults to 0 when no user is stored. It is
     * sent with the bind and user-info requests and written back to "ID" on success.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bing_pnone_number);

        getPhoneOnlyTag();
        // 关闭页面及其子视图的自动填充
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The flag exists only from API 26, so older devices skip it. It keeps autofill out of
            // the whole window and all of its child views.
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // 初始化视图
        initView();

        // 设置监听器
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Read on every resume rather than once in onCreate, so the value is current when the
        // screen returns to the foreground.
        isBind = intent.getIntExtra("isBind", 0);

    }

    /**
     * Because the pattern is anchored at both ends, find() succeeds only when the whole string
     * matches, the same as matches(). The pattern is compiled again on every call.
     */
    private boolean isPhoneSure(String phone) {
        // 手机号匹配器
        Pattern pattern = Pattern.compile(bPhoneNumber);
        // String值和正则表达式进行匹配
        Matcher matcher = pattern.matcher(phone);
        // 找到匹配时返回true
        boolean isMatches = matcher.find();
        return isMatches;


    }

    private void initView() {
        etPhoneNumber = findViewById(R.id.et_phone_number);
        etNumberCode = findViewById(R.id.et_number_code);
        tvTime = findViewById(R.id.tv_time);
        llBack = findViewById(R.id.ll_back);
        tvSubmit = findViewById(R.id.tv_submit);
        tvBindPhoneNumber = findViewById(R.id.tv_bind_phone_number);
        tvBindPhone = findViewById(R.id.tv_bind_phone);

        // The label comes from the stored "phone" value. An empty value hides the current-number
        // line and shows the bind title; otherwise the line shows the number and the title
        // switches to rebinding.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        userId = sharedPreferences.getInt("ID", 0);
        String bindPhone = sharedPreferences.getString("phone", "");
        if (bindPhone == null || bindPhone.isEmpty()) {
            tvBindPhoneNumber.setVisibility(View.GONE);
            tvBindPhone.setText("绑定手机号");
        } else {
            tvBindPhoneNumber.setText("已绑定的手机号：" + bindPhone);
            tvBindPhoneNumber.setVisibility(View.VISIBLE);
            tvBindPhone.setText("换绑手机号");
        }

    }

    private void setListeners() {
        // 获取输入框内容
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the new text and recomputes the submit button state from both
                // fields.
                phoneNumber = s.toString();
                Log.d(TAG, "电话号码: " + phoneNumber);
                getState();

            }
        });
        // 获取输入框内容
        etNumberCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneNumberCode = s.toString();
                Log.d(TAG, "验证码: " + phoneNumberCode);
                getState();
            }
        });
        // 返回时跳转到ShowActivity
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ShowActivity without finishing this screen, so this screen stays on the
                // back stack beneath it.
                startActivity(new Intent(BingPnoneNumberActivity.this, ShowActivity.class));
            }
        });

        // 提交
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取输入框的内容
                String phone = etPhoneNumber.getText().toString().trim();

                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(BingPnoneNumberActivity.this, "手机号不能为空", Toast.LENGTH_LONG).show();
                } else if (phoneNumber.length() < 11) {
                    Toast.makeText(BingPnoneNumberActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
                } else if (!isPhoneSure(phoneNumber)) {
                    Toast.makeText(BingPnoneNumberActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
                } else {
                    bindPhoneNumber();
                }

            }
        });
        // 获取验证码
        tvTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 获取输入框的内容
                String phone = etPhoneNumber.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(BingPnoneNumberActivity.this, "手机号不能为空", Toast.LENGTH_LONG).show();
                } else if (phoneNumber.length() < 11) {
                    Toast.makeText(BingPnoneNumberActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
                } else if (!isPhoneSure(phoneNumber)) {
                    Toast.makeText(BingPnoneNumberActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
                } else {
                    // The code request is sent first and the timer starts at once, without waiting
                    // for the response. tvTime stays enabled until a successful response disables
                    // it in updatePhoneCodeUI.
                    getPhoneCode();
                    // 创建倒计时
                    countDownTimer = new CountDownTimer(COUNTDOWN_TIME, INTERVAL) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // 更新 TextView 显示剩余时间
                            long seconds = millisUntilFinished / 1000;
                            tvTime.setText(seconds + "秒");
                        }

                        @Override
                        public void onFinish() {
                            // 倒计时结束后操作,设置tvTime可以点击
                            tvTime.setText("获取验证码");
                            // Ending the countdown restores the label and colour and re-enables
                            // tvTime, undoing the setEnabled(false) from a successful code
                            // response.
                            tvTime.setTextColor(Color.parseColor("#222222"));
                            tvTime.setEnabled(true);
                        }
                    };

                    // 启动倒计时
                    countDownTimer.start();
                }
            }
        });

    }

    /**
     * 获取手机验证码
     */

    private void getPhoneCode() {

        // The second argument is null here. The bind and user-info requests pass userId in that
        // slot.
        PublicBean publicBean = new PublicBean(deviceId,null);

        // 请求参数类
        RegisterAndLoginBean privatePhoneBean = new RegisterAndLoginBean();
        // 请求参数
        RegisterAndLoginBean.Data data = new RegisterAndLoginBean.Data(phoneNumber,"androidbindphone",publicBean);
        privatePhoneBean.setData(data);

        // Only the inner Data object is sent, not the wrapper bean. The reply is parsed into
        // PhoneCodeBean, and replies of any other type are ignored by the instanceof check.
        sendEncryptedPostRequest(Apitool.getPhoneVCodeUrl(),  privatePhoneBean.getData(), PhoneCodeBean.class, new BaseActivity.NetworkCallback() {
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
            public void onError(String message) {
                Log.d(TAG, "onError获取验证码: " + message);
            }
        });

    }

    /**
     * A null bean does nothing. Code 200 with empty data resets tvTime and cancels the running
     * countdown. Code 200 with data stores it and disables tvTime until onFinish. Any other code
     * shows the server message.
     */
    private void updatePhoneCodeUI(PhoneCodeBean phoneCodeBean) {
        if (phoneCodeBean != null) {
            // 处理验证码数据
            if (phoneCodeBean.getCode() == 200) {
                if (phoneCodeBean.getData() == null || phoneCodeBean.getData().isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BingPnoneNumberActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                            tvTime.setText("获取验证码");
                            tvTime.setTextColor(Color.parseColor("#000000"));
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                        }
                    });
                } else {
                    phoneVCode = phoneCodeBean.getData();
                    tvTime.setEnabled(false);


                }
            } else {
                Toast.makeText(BingPnoneNumberActivity.this, phoneCodeBean.getMessage(), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * 绑定手机号
     */
    private void bindPhoneNumber() {
        // 验证码为空时无法转换为数字
        if (TextUtils.isEmpty(phoneNumberCode)) {
            Toast.makeText(BingPnoneNumberActivity.this, "请输入验证码", Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The number and the parsed code are committed to preferences before the number is checked
        // again below, so an invalid number is still stored.
        editor.putString("phoneNumber", phoneNumber);
        editor.putInt("phoneNumberCode", Integer.parseInt(phoneNumberCode));
        editor.commit();

        if (phoneNumber.length() < 11) {
            Toast.makeText(BingPnoneNumberActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
        } else if (!isPhoneSure(phoneNumber)) {
            Toast.makeText(BingPnoneNumberActivity.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
        } else {

            // Unlike the code request, this one carries userId inside PublicBean as well as in the
            // Data object.
            PublicBean publicBean = new PublicBean(deviceId,userId);


            // 请求参数类
            RegisterAndLoginSuccessBean registerAndLoginSuccessBean = new RegisterAndLoginSuccessBean();
            // 请求参数
            RegisterAndLoginSuccessBean.Data data = new RegisterAndLoginSuccessBean.Data(phoneNumber, Integer.parseInt(phoneNumberCode), "androidbindphone", userId, publicBean, "0");
             registerAndLoginSuccessBean.setData(data);

            sendEncryptedPostRequest(Apitool.getBindPhoneUrl(), registerAndLoginSuccessBean.getData(), PhoneCodeBean.class, new BaseActivity.NetworkCallback() {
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
                public void onError(String message) {
                    Log.d(TAG, "onError绑定手机号: " + message);
                    // onError shows the message through showBingLoginConflictDialog, while
                    // onFailure only logs.
                    showBingLoginConflictDialog(message);
                }
            });

        }

    }

    /**
     * Code 200 starts the profile refetch. Any other code shows the server message in a toast kept
     * in mCurrentToast, so onPause and onDestroy can cancel it.
     */
    private void updatebindPhoneUI(PhoneCodeBean phoneCodeBean) {
        if (phoneCodeBean != null) {
            if (phoneCodeBean.getCode() == 200) {

                // 绑定成功
                getUserInfo(userId);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentToast = Toast.makeText(BingPnoneNumberActivity.this, phoneCodeBean.getMessage(), Toast.LENGTH_LONG);
                        mCurrentToast.show();
                    }
                });
            }
        }
    }

    private void getUserInfo(int userId) {
        // The same userId goes both into PublicBean and into the Data object below.
        PublicBean publicBean = new PublicBean(deviceId,Integer.valueOf(userId));
        // 请求参数类
        UserInfoBean userInfoBean = new UserInfoBean();
        // 请求参数
        UserInfoBean.Data data = new UserInfoBean.Data(Integer.valueOf(userId), publicBean);
        userInfoBean.setData(data);
        sendEncryptedPostRequest(Apitool.getUserInfoUrl(), userInfoBean.getData(), UserInfoMessageBean.class, new BaseActivity.NetworkCallback() {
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
            public void onError(String message) {
                Log.d(TAG, "onError获取个人信息: " + message);


            }
        });

    }

    /**
     * Only code 200 updates preferences; otherwise the server message is shown. Every profile
     * field from the reply overwrites its preference key, and "ID" is rewritten from the userId
     * field rather than from the reply.
     */
    private void updateUserInfoUI(UserInfoMessageBean userInfoMessageBean) {

        if (userInfoMessageBean != null) {
            // 处理个人信息
            if (userInfoMessageBean.getCode() == 200) {
                String phone = userInfoMessageBean.getData().getPhone();
                // 获取SharedPreferences对象
                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The remove and the put are in the same editor, and the put wins, so "phone" ends
                // up as the new number.
                editor.remove("phone");// 移除旧的手机号
                editor.putString("phone", phone);
                editor.putString("nickname", userInfoMessageBean.getData().getNickname());
                editor.putString("name", userInfoMessageBean.getData().getName());
                editor.putString("headimgurl", userInfoMessageBean.getData().getHeadimgurl());
                editor.putInt("ID", userId);
                editor.putInt("identification", userInfoMessageBean.getData().getIdentification());
                editor.putString("openId", userInfoMessageBean.getData().getOpenid());
                editor.putString("password", userInfoMessageBean.getData().getPassword());
                editor.putString("unionid", userInfoMessageBean.getData().getUnionid());
                editor.putInt("is_department", userInfoMessageBean.getData().getIs_department());
                editor.putInt("identity_service", userInfoMessageBean.getData().getIdentity_service());
                editor.putString("mobile", userInfoMessageBean.getData().getMobile());
                // commit() writes synchronously, so the new values are saved before the next
                // screen opens or this one finishes.
                editor.commit();

                // With isBind 1, ShowActivity opens and this screen stays underneath. Otherwise
                // the screen closes and control returns to whatever started it.
                if (isBind == 1) {
                    startActivity(new Intent(BingPnoneNumberActivity.this, ShowActivity.class));
                } else {
                    finish();
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BingPnoneNumberActivity.this, userInfoMessageBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is cancelled and cleared on pause, so onFinish does not run and tvTime keeps
        // whatever text it last had.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (mCurrentToast != null) {
            mCurrentToast.cancel();
            mCurrentToast = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This repeats the onPause cleanup for the case where the activity is destroyed with the
        // timer or toast still set.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (mCurrentToast != null) {
            mCurrentToast.cancel();
            mCurrentToast = null;
        }
    }

    /**
     * Reads both fields directly rather than the cached strings. Submit is clickable and
     * highlighted only when both fields are non-empty; untrimmed whitespace counts as content
     * here.
     */
    private void getState() {
        // 获取文本框内容
        String phone = etPhoneNumber.getText().toString();
        String code = etNumberCode.getText().toString();

        if (phone.isEmpty() || code.isEmpty()) {
            tvSubmit.setBackgroundColor(Color.parseColor("#50C88E54"));
            tvSubmit.setTextColor(Color.parseColor("#999999"));
            tvSubmit.setClickable(false);
            tvSubmit.setFocusable(false);
        } else {
            tvSubmit.setTextColor(Color.parseColor("#FFFFFF"));
            tvSubmit.setBackgroundColor(Color.parseColor("#ffc78848"));
            tvSubmit.setClickable(true);
            tvSubmit.setFocusable(true);
        }

    }
}
