/*
 * Login entry screen that offers WeChat authorization or a switch to phone login, both gated on an
 * agreement checkbox. onCreate first checks the stored user ID in the "userInfo" preferences and,
 * when none is stored, shows the agreement dialog. Agreeing there loads a hotfix patch and
 * schedules push setup; refusing closes the task and exits the process. onCreate then registers
 * the WeChat API and wires the click handlers. A WeChat tap proceeds only when the checkbox is
 * ticked: it records consent, then either sends the auth request or offers to install WeChat, and
 * stores isChage as false; otherwise it shakes the agreement row.
 */
package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alivc.live.commonutils.FastClickUtil;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.app.MyApplication;
import com.zalvavia.mm.dialog.UserAgreementDialog;
import com.zalvavia.mm.tool.ParameterTool;
import com.taobao.sophix.SophixManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 新登录页面Activity
 * 提供微信登录，并可跳转到手机号登录页面
 */
public class NewLoginActivity extends BaseActivity {
    private static final String TAG = "NewLoginActivity";
    
    // UI组件
    private LinearLayout llWxLogin;            // 微信登录布局
    private CheckBox cbCheck;                  // 协议勾选框
    private LinearLayout llAgreementLayout;    // 协议布局
    private LinearLayout llPhoneLogin;
    private TextView tvUserAgreement;          // 用户协议
    private TextView tvPrivateAgreement;       // 隐私政策
    
    private IWXAPI mWxApi;  // 微信API

    /**
     * Only ever set to false, then persisted under "isChage" in "userInfo" on each accepted WeChat
     * login tap.
     */
    private boolean isChage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login);

        // 检查是否已登录
        getIsLogin();
        
        // 初始化微信API
        mWxApi = WXAPIFactory.createWXAPI(this, ParameterTool.APP_ID, true);
        // Registration with the app ID is done before any click can reach requestWechatLogin,
        // which sends through mWxApi.
        mWxApi.registerApp(ParameterTool.APP_ID);
        
        // 初始化UI组件
        init();
        
        // 设置监听器
        linish();
    }

    /**
     * 初始化UI组件
     */
    private void init() {
        llWxLogin = findViewById(R.id.ll_wx_login);
        cbCheck = findViewById(R.id.cb_check);
        llAgreementLayout = findViewById(R.id.ll_agreement_layout);
        llPhoneLogin=findViewById(R.id.ll_phone_login);
        tvUserAgreement = findViewById(R.id.tv_user_agreement);
        tvPrivateAgreement = findViewById(R.id.tv_private_agreement);
    }

    /**
     * 设置监听器
     */
    private void linish() {
        // 微信登录按钮点击事件
        llWxLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a second tap on the same view within 2000 ms, so only one auth request
                // is launched.
                if (isViewFastClick(v, 2000)) return;

                // 检查是否同意协议
                if (cbCheck.isChecked()) {
                    // 保存隐私协议同意状态
                    savePrivacyAgreementStatus(true);

                    getPhoneOnlyTag();
                    requestWechatLogin();
                    isChage = false;
                    SharedPreferences store = getSharedPreferences("userInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = store.edit();
                    editor.putBoolean("isChage", isChage);
                    // commit writes synchronously, so the flag is on disk before this handler
                    // returns.
                    editor.commit();
                } else {
                    Toast.makeText(NewLoginActivity.this, "请同意隐私政策和用户协议", Toast.LENGTH_LONG).show();
                    shakeCheckBox();// 添加抖动效果来提示用户
                }
            }
        });

        llPhoneLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns early while FastClickUtil reports a click in progress, avoiding
                // duplicate phone-login screens.
                if (FastClickUtil.isProcessing()){
                    return;
                }
                startActivity(new Intent(NewLoginActivity.this, NewPhoneLoginActivity.class));
                // This screen is finished, so pressing back from the phone login does not return
                // here.
                finish();
            }
        });


        // 用户协议点击事件
        tvUserAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewLoginActivity.this, UserAgreementActivity.class);
                // Extra 1 selects the user agreement; the privacy handler below passes 2 to the
                // same screen.
                intent.putExtra("agreement", 1);
                startActivity(intent);
            }
        });

        // 隐私政策点击事件
        tvPrivateAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewLoginActivity.this, UserAgreementActivity.class);
                intent.putExtra("agreement", 2);
                startActivity(intent);
            }
        });
    }



    /**
     * 检查是否已登录，未登录时弹出用户协议对话框
     */
    private void getIsLogin() {
        SharedPreferences store = getSharedPreferences("userInfo", MODE_PRIVATE);
        boolean getFirstIn = store.getBoolean("isFirstLogin", true);
        int userId=store.getInt("ID",0);
        Log.e(TAG, "getFirstIn: " + getFirstIn );
        // A stored ID of 0, which is also the default when the key is absent, is treated as not
        // logged in; the isFirstLogin value is only logged.
        if (userId==0) {
            getUserAgreementDialog();
        }
    }

    /**
     * 弹出用户协议对话框的逻辑
     */
    private void getUserAgreementDialog() {
        SharedPreferences store = getSharedPreferences("userInfo", MODE_PRIVATE);
        
        store.getString("deal", "");
        // A missing key yields an empty string, which is passed to the dialog as its content.
        String userPrivacyAgreement = store.getString("userPrivacy", ""); // 隐私政策协议
        
        // 构造协议内容
        String privacyAgreement = userPrivacyAgreement;
        
        // 显示协议对话框
        UserAgreementDialog dialog = new UserAgreementDialog(this, privacyAgreement, new UserAgreementDialog.OnAgreementListener() {
            @Override
            public void onAgree() {
                // 用户同意协议
                handleAgreeAction();
            }
            
            @Override
            public void onRefuse() {
                // 用户拒绝协议
                handleRefuseAction();
            }
        });
        dialog.show();
    }

    /**
     * 处理用户同意协议的操作
     */
    private void handleAgreeAction() {
        // 保存用户同意状态
        if (cbCheck.isChecked()){
            savePrivacyAgreementStatus(true);
        }
        
        // 同意协议后，检查补丁并延迟初始化推送SDK
        SophixManager.getInstance().queryAndLoadNewPatch();

        // 延迟初始化推送SDK（3秒后）
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 初始化推送SDK
                MyApplication.getInstance().initJPushWithDelay();
            }
        }, 3000); // 3秒延迟
    }
    
    /**
     * 处理用户拒绝协议的操作
     */
    private void handleRefuseAction() {
        // 拒绝协议，直接退出应用
        finishAffinity(); // 关闭所有Activity
        // finishAffinity closes this task's activities, and exit then ends the process, so nothing
        // else continues after a refusal.
        System.exit(0);
    }
    
    /**
     * 保存隐私协议同意状态
     * @param agreed 是否同意
     */
    private void savePrivacyAgreementStatus(boolean agreed) {
        try {
            SharedPreferences store = getSharedPreferences("userInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = store.edit();
            // Stores the flag and the current epoch milliseconds as agreement_time; commit blocks
            // until both are written.
            editor.putBoolean("privacy_agreed", agreed);
            editor.putLong("agreement_time", System.currentTimeMillis());
            editor.commit();
            
            // 记录日志
            Log.d(TAG, "隐私协议同意状态已保存: " + agreed);
            
            // 同意后初始化热修复SDK
            MyApplication.initHotfixAfterPrivacyAgreed(getApplication());
            
        } catch (Exception e) {
            // Any exception from storage or the hotfix call is only logged, so the login flow
            // continues.
            Log.e(TAG, "保存隐私协议状态失败", e);
        }
    }

    /**
     * 请求微信登录
     */
    private void requestWechatLogin() {
        if (isWeChatInstalled()) {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // state is a fixed string that WeChat echoes back with the auth response; the result
            // does not come back through sendReq.
            req.state = "wechat_sdk_demo_test";
            mWxApi.sendReq(req);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("未安装微信")
                    .setMessage("是否前往下载？")
                    .setPositiveButton("下载", (dialog, which) -> NewLoginActivity.downloadWeChat(this))
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * 检查微信是否已安装
     */
    private boolean isWeChatInstalled() {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, leaving
            // installed false.
            installed = pm.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES) != null;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return installed;
    }

    /**
     * 跳转应用市场下载微信
     */
    public static void downloadWeChat(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.tencent.mm"));
            // If no app handles the market scheme, startActivity throws and the catch opens the
            // store's web page in a browser instead.
            context.startActivity(intent);
        } catch (Exception e) {
            // 应用市场不存在，跳转浏览器
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tencent.mm"));
            context.startActivity(intent);
        }
    }

    /**
     * 提示用户勾选同意 添加抖动效果
     */
    private void shakeCheckBox() {
        if (llAgreementLayout == null) return;
        TranslateAnimation shake = new TranslateAnimation(0, 20, 0, 0);
        shake.setDuration(100);
        shake.setRepeatMode(Animation.REVERSE);
        // Moves the row 20 px right over 100 ms; REVERSE with 5 repeats gives 6 passes (out and
        // back three times), about 600 ms, ending at the start position.
        shake.setRepeatCount(5);
        shake.setInterpolator(new AccelerateDecelerateInterpolator());
        llAgreementLayout.startAnimation(shake);
    }
}
