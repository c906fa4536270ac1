/*
 * Collects a new password twice and submits it together with the phone number and verification
 * code passed in by the previous screen. Both fields share one TextWatcher, which enables the
 * confirm button only when both are non-empty. On tap, the two entries must match and pass
 * isValidPassword before anything is sent. The type extra chooses the flow. Type 3 posts to the
 * forgot-password endpoint and closes on success. Any other value posts to the set-password
 * endpoint, then fetches the user profile, caches it in the "userInfo" preferences and closes.
 */
package com.zalvavia.mm.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.PhoneCodeBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SetPassWordBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.bean.UserInfoMessageBean;
import com.zalvavia.mm.tool.Apitool;

public class SetPasswordActivity extends BaseActivity {
    private static final String TAG = "SetPasswordActivity";
    private EditText etSetNewPassword, etAgainSetNewPassword;
    private ImageView ivBack;
    private TextView tvSure;
    /**
     * newPassword and againPassword are assigned only by the watcher. The button starts disabled
     * and is enabled only after both are set, so they are non-null whenever the click handler
     * runs.
     */
    private String newPhone, newCode, newPassword, againPassword;
    /**
     * Taken from the "type" extra. It defaults to 0 when the extra is absent, which selects the
     * set-password endpoint.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        init();
        linish();
        getPhoneOnlyTag();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extras are read from the launching Intent in onResume, so they are read again each
        // time the screen returns to the foreground.
        newPhone = getIntent().getStringExtra("newPhone");
        newCode = getIntent().getStringExtra("newCode");
        type = getIntent().getIntExtra("type", 0);


    }

    private void init() {
        ivBack = findViewById(R.id.iv_back);
        etSetNewPassword = findViewById(R.id.et_set_new_password);
        etAgainSetNewPassword = findViewById(R.id.et_again_set_new_password);
        tvSure = findViewById(R.id.tv_sure);
    }

    private void linish() {
        ivBack.setOnClickListener(view -> finish());
        // The button starts disabled until both fields contain text.
        updateSureButtonState(false);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields are read on every edit, whichever one changed. Values are trimmed,
                // so leading and trailing spaces are ignored, and an entry of only spaces counts
                // as empty.
                newPassword = etSetNewPassword.getText().toString().trim();
                againPassword = etAgainSetNewPassword.getText().toString().trim();
                boolean isValid = !newPassword.isEmpty() && !againPassword.isEmpty();
                updateSureButtonState(isValid);
            }
        };

        etSetNewPassword.addTextChangedListener(textWatcher);
        etAgainSetNewPassword.addTextChangedListener(textWatcher);

        tvSure.setOnClickListener(view -> {
            // The comparison uses the trimmed values, so "abc123 " and "abc123" count as equal.
            if (!newPassword.equals(againPassword)) {
                Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!isValidPassword(newPassword)) {
                Toast.makeText(this, "密码由6-10位英文字母、数字组成，且必须包含英文字母和数字", Toast.LENGTH_SHORT).show();
                return;
            }
            // Type 3 uses the "forgetpassword" source tag and the forgot-password endpoint.
            // newCode is parsed to an int, and againPassword is sent because it equals newPassword
            // at this point.
            if (type == 3) {
                getForgetPassword(newPhone, "forgetpassword", Integer.parseInt(newCode), againPassword);
            } else {
                getSetPassWord(newPhone, "androidsetpassword", Integer.parseInt(newCode), againPassword);
            }
        });
    }

    private void updateSureButtonState(boolean isValid) {
        if (isValid) {
            tvSure.setBackgroundResource(R.drawable.rounded_shap_button_select_background);
            // ARGB colors: opaque white text when enabled, translucent black when disabled.
            tvSure.setTextColor(0xFFFFFFFF);
            tvSure.setEnabled(true);

        } else {
            tvSure.setBackgroundResource(R.drawable.rounded_shap_button_background);
            tvSure.setTextColor(0x5C000000);
            tvSure.setEnabled(false);
        }
    }

    /**
     * Checks only the length and that at least one ASCII letter and one digit are present.
     * "abc123" passes. "123456" fails because it has no letter. "abcde12345x" fails because it has
     * 11 characters.
     */
    private boolean isValidPassword(String password) {
        if (password == null) return false;
        // 1. 检查长度（6-10位）
        if (password.length() < 6 || password.length() > 10) {
            return false;
        }
        // 2. 检查是否包含英文字母
        boolean hasLetter = password.matches(".*[a-zA-Z].*");
        // 3. 检查是否包含数字
        boolean hasDigit = password.matches(".*[0-9].*");
        // 4. 只有同时包含英文字母和数字时才返回true
        return hasLetter && hasDigit;
    }

    /**
     * Sends the user id, phone, source tag, code, password and public parameters to the
     * set-password endpoint. A 200 reply shows a toast and then chains into getUserInfo, which
     * caches the profile and closes the screen. Any other code, failure or error is only logged,
     * and the screen stays open.
     */
    private void getSetPassWord(String newPhone, String androidsetpassword, Integer newCode, String password) {
        // 创建公共参数
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());

        SetPassWordBean setPassWordBean = new SetPassWordBean();
        setPassWordBean.setData(new SetPassWordBean.Data(
                getPhoneUserId(),     // 用户ID
                newPhone,             // 用户手机号
                androidsetpassword,   // 接口标识
                newCode,              // 验证码
                password,    // 修改后的密码
                publicBean  // 公共参数（PublicBean类型）
        ));

        // 调用加密请求方法
        sendEncryptedPostRequest(
                Apitool.getSetPasswordUrl(),  // 1. 服务器URL（接口地址）
                setPassWordBean.getData(),           // 2. 加密参数（注意：传 Data 部分，而非整个 SetPassWordBean）
                PhoneCodeBean.class,                        // 3. 响应结果的实体类（用于解析响应数据）
                new NetworkCallback() {          // 4. 网络请求回调（处理成功/失败）
                    @Override
                    public void onSuccess(Object result) {
                        Log.d(TAG, "onResponse用户设置密码: " + result);
                        if (result instanceof PhoneCodeBean) {
                            PhoneCodeBean bean = (PhoneCodeBean) result;
                            if (bean != null) {
                                if (bean.getCode() == 200) {
                                    Toast.makeText(SetPasswordActivity.this, "密码设置成功", Toast.LENGTH_LONG).show();
                                    getUserInfo(getPhoneUserId());

                                }

                            }
                        }

                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure用户设置密码: " + e.getMessage());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError用户设置密码: " + errorMessage);
                    }
                }
        );

    }

    //获取用户信息接口
    private void getUserInfo(int id) {
        // The given id is used both as the request id and inside the public parameters.
        PublicBean publicBean = new PublicBean(deviceId, id);
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setData(new UserInfoBean.Data(id, publicBean));
        sendEncryptedPostRequest(Apitool.getUserInfoUrl(), userInfoBean.getData(), UserInfoMessageBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse获取个人信息: " + result);
                if (result instanceof UserInfoMessageBean) {
                    UserInfoMessageBean bean = (UserInfoMessageBean) result;
                    updateUserInfoUI(bean);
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

    /**
     * On code 200, copies the profile fields into the "userInfo" preferences and closes the
     * screen. Any other code toasts the server message. A null bean does nothing.
     */
    private void updateUserInfoUI(UserInfoMessageBean userInfoMessageBean) {
        if (userInfoMessageBean != null) {
            if (userInfoMessageBean.getCode() == 200) {
                String name = userInfoMessageBean.getData().getName();
                String headimgurl = userInfoMessageBean.getData().getHeadimgurl();
                int id = userInfoMessageBean.getData().getId();
                String openid = userInfoMessageBean.getData().getOpenid();

                SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
                // 存储数据
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("name", name);
                editor.putString("headimgurl", headimgurl);
                editor.putString("openid", openid);
                editor.putString("nickname", userInfoMessageBean.getData().getNickname());
                editor.putInt("ID", id);
                editor.putInt("identification", userInfoMessageBean.getData().getIdentification());
                editor.putString("phone", userInfoMessageBean.getData().getPhone());
                editor.putString("password", userInfoMessageBean.getData().getPassword());
                editor.putString("unionid", userInfoMessageBean.getData().getUnionid());
                editor.putInt("is_department", userInfoMessageBean.getData().getIs_department());
                editor.putInt("identity_service", userInfoMessageBean.getData().getIdentity_service());
                editor.putString("mobile", userInfoMessageBean.getData().getMobile());
                // 提交数据
                editor.commit();
                finish();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SetPasswordActivity.this, userInfoMessageBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }
        }
    }

    /**
     * Uses the same Data shape as getSetPassWord, with the source passed in. On a 200 reply it
     * closes right away without refreshing the cached profile; any other code is ignored.
     */
    private void getForgetPassword(String phone, String source, Integer vcode, String password) {
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        SetPassWordBean setPassWordBean = new SetPassWordBean();
        setPassWordBean.setData(new SetPassWordBean.Data(
                getPhoneUserId(), phone, source, vcode, password, publicBean));
        sendEncryptedPostRequest(Apitool.getForgetPasswordUrl(), setPassWordBean.getData(), PhoneCodeBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse忘记密码: " + result);
                if (result instanceof PhoneCodeBean) {
                    PhoneCodeBean bean = (PhoneCodeBean) result;
                    if (bean != null) {
                        if (bean.getCode() == 200) {
                            Toast.makeText(SetPasswordActivity.this, "密码设置成功", Toast.LENGTH_LONG).show();
                            finish();
                        }

                    }
                }

            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure忘记密码: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "onError忘记密码: " + errorMessage);
            }
        });
    }


}
