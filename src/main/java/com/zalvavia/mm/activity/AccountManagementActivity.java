/*
 * Account-settings screen that shows whether a WeChat account is bound and lets the user rebind
 * WeChat, change or set a phone number, and delete the account. The user id, phone and WeChat code
 * are cached in fields from the "userInfo" preferences and re-read on each resume. A rebind starts
 * with a WeChat SDK auth request; the bind call itself is sent on a later resume, once a stored
 * code exists and isChage is set. Server replies come through NetworkCallback handlers that post
 * UI work via runOnUiThread: code 20001 opens a confirmation dialog that resends the bind with a
 * repeat-confirm flag, and success refreshes the stored profile.
 */
package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.tool.ParameterTool;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AccountManagementActivity extends BaseActivity {

    private ImageView ivBack;
    private LinearLayout llBindStatus;
    private TextView tvBindStatus;
    private LinearLayout llUserOut;
    private LinearLayout llChangePhone;//手机号改绑
    private LinearLayout llSetPhone;//设置手机号

    private IWXAPI mWxApi;
    /**
     * Stays true from the moment an auth request is sent until the server accepts a bind, so every
     * resume in between resends the stored code.
     */
    private boolean isChage = false;//是否调用了微信登录授权

    private String wxCode;//微信登录获取的code
    private AlertDialog nickBingDialog;
    /**
     * Set when the "already bound elsewhere" dialog is shown, and again after a successful bind;
     * the dialog's confirm button reads it to choose the overload that sends repeat_confirm = 1.
     */
    private boolean isAgainChage = false;
    private AlertDialog nickBingAgainDialog;
    /**
     * Copies of the "ID", "phone" and "unionid" preferences. They are refreshed in onResume and
     * updateUI, so they can lag behind the preferences until then. userId is 0 when no "ID" is
     * stored.
     */
    private int userId;
    private String phone;
    private String unionid;
    private static final String TAG = "AccountManagementActivity";

    /**
     * Makes the body of onResume run once per resume/pause cycle; onPause clears it so the next
     * resume runs the body again.
     */
    private boolean isResumed = false; // 添加标志位防止重复调用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_management);
        // Views must be looked up before linish() attaches listeners to them. The bind-status text
        // is set in onResume, which runs after onCreate.
        init();
        linish();
        getPhoneOnlyTag();
        //微信登陆
        mWxApi = WXAPIFactory.createWXAPI(this, ParameterTool.APP_ID, true);
        mWxApi.registerApp(ParameterTool.APP_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bind label is set outside the isResumed guard, so it follows the stored unionid on
        // every resume. A null or empty unionid shows "未绑定".
        SharedPreferences shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        unionid = shared.getString("unionid", "");
        if (unionid != null && !unionid.isEmpty()){
            tvBindStatus.setText("已绑定");
        }else {
            tvBindStatus.setText("未绑定");
        }
        if (!isResumed) {
            isResumed = true;
            // updateUI must run first: it reloads wxCode and userId from preferences, and the
            // check below reads those fresh values. wxCode comes from the "wxCode" preference,
            // which nothing in this class writes.
            updateUI();
            //已获取微信code且发起过换绑时，请求服务器换绑
            if (wxCode != null && !wxCode.isEmpty() && isChage) {
                // Sends the plain bind request; a 20001 reply leads to the confirmation dialog,
                // and a 200 reply clears isChage so later resumes stop resending.
                getChangeWxBind(wxCode, userId);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    private void updateUI() {
        //处理各种页面逻辑
        SharedPreferences shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Overwrites the fields from storage, so values saved by updateUserInfoUI after a
        // successful bind show up here.
        userId = shared.getInt("ID", 0);
        wxCode = shared.getString("wxCode", "");
        phone = shared.getString("phone", "");
        //未设置手机号时隐藏
        if (TextUtils.isEmpty(phone)) {
            llSetPhone.setVisibility(View.GONE);
        }

    }

    private void init() {
        ivBack = findViewById(R.id.iv_back);
        llBindStatus = findViewById(R.id.ll_bind_status);
        tvBindStatus = findViewById(R.id.tv_bind_status);
        llUserOut = findViewById(R.id.ll_user_out);
        llChangePhone = findViewById(R.id.ll_change_phone);
        llSetPhone = findViewById(R.id.ll_set_phone);
    }

    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Both the SafeClickListener wrapper and isViewFastClick are applied to this row, while
        // the other rows rely only on isViewFastClick.
        llBindStatus.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (isViewFastClick(v)) return;
                getChangeWxDialog();

            }
        });
        llUserOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isViewFastClick(v)) return;
                // The account is deleted only through the positive button; "取消" just dismisses the
                // dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(AccountManagementActivity.this)
                        .setTitle("是否注销账号？")
                        .setMessage("注销本账户后，您将放弃如下资产和权益:\n" +
                                "账号注销后，将清空手机号、用户名、个人头像等账号信息，且无继续登录本账户\n" +
                                "该账号的收藏、浏览历史、交易记录都将被清空且无法恢复\n" +
                                "请确保所有交易已完结且无纠纷，账号注销后的历史交易可能产生的资金退回权益等将视作自动放弃\n" +
                                "解除与第三方平台的授权或绑定关系")
                        .setPositiveButton("注销", (dialog, which) -> {

                            outUserNumber();
                        })
                        .setNegativeButton("取消", null)
                        .show();
                // The width is set after show() so it replaces the layout the dialog window
                // received when shown; for example, a 1080-pixel-wide screen gives (int)(1080 *
                // 0.9) = 972 pixels.
                Window window = alertDialog.getWindow();
                if (window != null) {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    int width = (int) (dm.widthPixels * 0.9); // 屏幕宽度的90%
                    window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        });
        llChangePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isViewFastClick(view)) return;
                // With no phone stored, the user goes to VerificationPhoneNumberActivity and this
                // screen finishes. Otherwise VerificationPhoneActivity opens on top and this
                // screen stays. type 1 marks the change-phone row.
                if(TextUtils.isEmpty(phone)) {
                    Intent i = new Intent(AccountManagementActivity.this, VerificationPhoneNumberActivity.class);
                    i.putExtra("type", 1);
                    startActivity(i);
                    finish();
                }else {
                    Intent i = new Intent(AccountManagementActivity.this, VerificationPhoneActivity.class);
                    i.putExtra("type", 1);
                    startActivity(i);
                }
            }
        });
        llSetPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isViewFastClick(view)) return;
                // Same routing as the change-phone row, but with type 2 so the target screen can
                // tell the set-phone row apart.
                if(TextUtils.isEmpty(phone)) {
                    Intent i = new Intent(AccountManagementActivity.this, VerificationPhoneNumberActivity.class);
                    i.putExtra("type", 2);
                    startActivity(i);
                    finish();
                }else {
                    Intent i = new Intent(AccountManagementActivity.this, VerificationPhoneActivity.class);
                    i.putExtra("type", 2);
                    startActivity(i);
                }
            }
        });

    }


    // 弹出换绑弹窗
    private void getChangeWxDialog() {
        // The dialog is kept in a field; only its window width is adjusted below, and the "换绑"
        // button starts the WeChat auth request.
        nickBingDialog = new AlertDialog.Builder(this)
                .setTitle("绑定微信")
                .setMessage("是否换绑微信？")
                .setPositiveButton("换绑", (dialog, which) -> {
                    requestWechatLogin();
                })
                .setNegativeButton("取消", null)
                .show();
        Window window = nickBingDialog.getWindow();
        if (window != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = (int) (dm.widthPixels * 0.9); // 屏幕宽度的90%
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

    // 请求微信登录
    private void requestWechatLogin() {

        // Without the WeChat app installed, no auth request is sent and isChage stays unchanged; a
        // download prompt is offered instead.
        if (isWeChatInstalled()) {
            final SendAuth.Req req = new SendAuth.Req();
            // Asks WeChat for a user-info-scope authorization; the resulting code is not delivered
            // to this method.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            mWxApi.sendReq(req);
            // Set right after sendReq so that when the user comes back from WeChat, onResume
            // treats a stored code as one meant for rebinding.
            isChage = true;
            SharedPreferences shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            editor.putBoolean("isChage", isChage);

            // commit() writes synchronously, so the stored flag is in place before the activity
            // pauses for WeChat. This class only writes the stored "isChage" value and never reads
            // it back.
            editor.commit();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("未安装微信")
                    .setMessage("是否前往下载？")
                    .setPositiveButton("下载", (dialog, which) -> {
                        // 跳转到微信下载页面
                        downloadWeChat(this);
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    private boolean isWeChatInstalled() {
        PackageManager packageManager = getPackageManager();
        try {
            // A missing package makes getPackageInfo throw NameNotFoundException, which maps to
            // false; GET_ACTIVITIES only controls how much detail is loaded.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 跳转到微信下载页面（适用于手机应用市场）
     */
    public static void downloadWeChat(Context context) {
        try {
            // 尝试跳转到应用市场中的微信页面
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.tencent.mm"));
            context.startActivity(intent);
        } catch (Exception e) {
            // 如果无法跳转到应用市场，改为打开 Google Play 的网页
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tencent.mm"));
            context.startActivity(intent);
        }
    }

    //绑定其他微信提醒换绑
    private void getAgainChangeWxDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("绑定微信")
                .setMessage("当前微信已绑定其他账号，确认绑定当前账号？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // isAgainChage is already true by the time the button can be tapped, so
                        // this branch runs whenever isChage is still true. The code and user id
                        // come from the fields as they are at tap time.
                        if (isChage && isAgainChage) {
                            getChangeWxBind(wxCode, userId, 1);
                        } else {
                            getChangeWxBind(wxCode, userId);
                        }
                    }
                })
                .setNegativeButton("取消", null);
        nickBingAgainDialog = builder.show();
        // Set after show() returns but before any button tap, which makes the confirm handler
        // above choose the repeat-confirm overload.
        isAgainChage = true;
        // 获取对话框的窗口
        Window window = nickBingAgainDialog.getWindow();
        if (window != null) {
            // 获取屏幕的宽度
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // 设置对话框宽度为屏幕宽度的 90%
            int width = (int) (dm.widthPixels * 0.9); // 屏幕宽度的 90%

            // 设置对话框的宽度
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

    //微信换绑
    private void getChangeWxBind(String code, Integer user_id) {
        // Both overloads call the same endpoint and expect a ChangeWxBean reply. This one leaves
        // repeat_confirm out, which is the first attempt.
        PublicBean publicBean = new PublicBean(this.deviceId,user_id);
        ChangeBindWxBean changeBindWxBean = new ChangeBindWxBean();
        changeBindWxBean.setData(new ChangeBindWxBean.Data(code, user_id,publicBean));

        sendEncryptedPostRequest(
            Apitool.getChangeWxLoginUrl(),
            changeBindWxBean.getData(),
            ChangeWxBean.class,
            new NetworkCallback() {
                @Override
                public void onSuccess(Object data) {
                    // Failure and error callbacks only log, so the user sees no message, and
                    // isChage stays true, which makes the next resume retry the bind.
                    Log.d(TAG, "onResponse微信换绑: " + data);
                    if (data instanceof ChangeWxBean) {
                        ChangeWxBean changeWxBean = (ChangeWxBean) data;
                        updateChangeWxUI(changeWxBean);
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
            }
        );
    }

    //绑定其他微信提醒换绑
    private void getChangeWxBind(String code, Integer user_id, Integer repeat_confirm) {
        // Used only from the confirmation dialog. repeat_confirm is passed as 1 there, which the
        // server gets after it answered 20001 to a plain bind.
        PublicBean publicBean = new PublicBean(this.deviceId,user_id);
        ChangeBindWxBean changeBindWxBean = new ChangeBindWxBean();
        changeBindWxBean.setData(new ChangeBindWxBean.Data(code,user_id,repeat_confirm,publicBean));

        sendEncryptedPostRequest(
            Apitool.getChangeWxLoginUrl(),
            changeBindWxBean.getData(),
            ChangeWxBean.class,
            new NetworkCallback() {
                @Override
                public void onSuccess(Object data) {
                    Log.d(TAG, "onResponse微信换绑: " + data);
                    if (data instanceof ChangeWxBean) {
                        ChangeWxBean changeWxBean = (ChangeWxBean) data;
                        updateChangeWxUI(changeWxBean);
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
            }
        );
    }

    private void updateChangeWxUI(ChangeWxBean changeWxBean) {
        // A null reply does nothing. Each branch posts its UI work through runOnUiThread, so it
        // works on whichever thread delivers the callback.
        if (changeWxBean != null) {
            if(changeWxBean.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing isChage is what stops onResume from sending the same code
                        // again. The fresh profile is then fetched so the stored unionid and other
                        // fields match the new binding.
                        isChage = false;
                        isAgainChage = true;
                        Toast.makeText(AccountManagementActivity.this, "换绑成功", Toast.LENGTH_LONG).show();
                        getUserInfo(userId);
                    }
                });
            }else if (changeWxBean.getCode() == 20001) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 执行提醒换绑的代码
                        getAgainChangeWxDialog();
                    }
                });
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AccountManagementActivity.this, changeWxBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

        }
    }


    private void getUserInfo(int userId) {
        // The userId field is passed in, so a request made while it is still 0 from missing
        // storage sends 0.
        PublicBean publicBean = new PublicBean(this.deviceId,userId);
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setData(new UserInfoBean.Data(userId,publicBean));

        sendEncryptedPostRequest(
            Apitool.getUserInfoUrl(),
            userInfoBean.getData(),
            UserInfoMessageBean.class,
            new NetworkCallback() {
                @Override
                public void onSuccess(Object data) {
                    Log.d(TAG, "onResponse获取个人信息: " + data);
                    if (data instanceof UserInfoMessageBean) {
                        UserInfoMessageBean userInfo = (UserInfoMessageBean) data;
                        updateUserInfoUI(userInfo);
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
            }
        );
    }

    private void updateUserInfoUI(UserInfoMessageBean userInfoMessageBean) {
        if (userInfoMessageBean != null) {
            // Any non-200 code shows the server message and leaves the stored profile as it was.
            if(userInfoMessageBean.getCode() == 200) {
                String name = userInfoMessageBean.getData().getName();  //获取用户信息并存入本地
                String headImg = userInfoMessageBean.getData().getHeadimgurl();
                int actualUserId = userInfoMessageBean.getData().getId();
                String openid = userInfoMessageBean.getData().getOpenid();

                // These preferences are written on the callback thread before the UI refresh is
                // posted. commit() finishes the write first, so updateUI reads the new ID and
                // phone.
                SharedPreferences shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("name", name);
                editor.putString("headimgurl", headImg);
                editor.putString("openid", openid);
                editor.putString("nickname", userInfoMessageBean.getData().getNickname());
                editor.putInt("ID", actualUserId);
                editor.putInt("identification", userInfoMessageBean.getData().getIdentification());
                editor.putString("phone", userInfoMessageBean.getData().getPhone());
                editor.putString("password", userInfoMessageBean.getData().getPassword());
                editor.putString("unionid", userInfoMessageBean.getData().getUnionid());
                editor.putInt("is_department", userInfoMessageBean.getData().getIs_department());
                editor.putInt("identity_service", userInfoMessageBean.getData().getIdentity_service());
                editor.putString("mobile", userInfoMessageBean.getData().getMobile());
                // Stored here but shown only on the next onResume: the new unionid updates the
                // bind label then, not now.
                editor.commit();
                //个人信息获取成功后刷新界面
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AccountManagementActivity.this, userInfoMessageBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // 用户注销
    private void outUserNumber() {
        // Deletion uses the id from getPhoneUserId(), not the userId field that the bind flow
        // uses.
        int userId = getPhoneUserId();
        getLogOut(userId);
    }

    // 用户注销
    private void getLogOut(int userId) {
        PublicBean publicBean = new PublicBean(this.deviceId,userId);
        LogOutBean changeBindWxBean = new LogOutBean();
        changeBindWxBean.setData(new LogOutBean.Data(userId,1,publicBean)); // 1:注销

        // The deletion reply is parsed as ChangeWxBean too, because only its code and message are
        // read.
        sendEncryptedPostRequest(
            Apitool.getLogOutUrl(),
            changeBindWxBean.getData(),
            ChangeWxBean.class,
            new NetworkCallback() {
                @Override
                public void onSuccess(Object data) {
                    Log.d(TAG, "onResponse用户注销: " + data);
                    if (data instanceof ChangeWxBean) {
                        ChangeWxBean changeWxBean = (ChangeWxBean) data;
                        updateLogOutUI(changeWxBean);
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
            }
        );
    }

    private void updateLogOutUI(ChangeWxBean changeWxBean) {
        if (changeWxBean != null) {
            // On success, a login screen is started with CLEAR_TASK | NEW_TASK, which removes the
            // existing task's activities, and this one finishes. All "userInfo" preferences are
            // then cleared in the same runnable, before the new activity is created on the main
            // thread.
            if(changeWxBean.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AccountManagementActivity.this, "注销成功", Toast.LENGTH_LONG).show();
                        Intent i = new Intent(AccountManagementActivity.this, NewLoginActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        AccountManagementActivity.this.finish();
                        // 清除登录状态
                        SharedPreferences shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared.edit();
                        // clear() removes every key in "userInfo", including ID, phone, unionid,
                        // wxCode and the stored isChage flag, so no login state is left behind.
                        editor.clear();
                        editor.commit();
                    }
                });
            }else {
                // Any non-200 code only shows the server message; the account and stored
                // preferences stay as they were.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AccountManagementActivity.this, changeWxBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }


}
