/*
 * Account settings screen. It shows the cached profile from the "userInfo" preferences and lets
 * the user change nickname, avatar and password, bind a phone, rebind WeChat, delete the account,
 * or open hidden developer options with a five-tap gesture. Most actions build a request bean
 * around a PublicBean of the inherited deviceId plus userId and send it with the inherited
 * encrypted POST helper; on code 200 they call getUserInfo, which rewrites the preferences and
 * then runs updateUI. The avatar path runs permission checks, the camera or gallery, the system
 * crop, a file save and an OkHttp multipart upload, then saves the new URL as user info. WeChat
 * rebinding leaves the app: requestWechatLogin sets isChage, and a later onResume posts the stored
 * wxCode.
 */
package com.zalvavia.mm.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.MainActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.ChangeBindWxBean;
import com.zalvavia.mm.bean.ChangeWxBean;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.LogOutBean;
import com.zalvavia.mm.bean.PhoneCodeBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.RegisterAndLoginBean;
import com.zalvavia.mm.bean.UpLoadFileBean;
import com.zalvavia.mm.bean.UpLoadFileResultBean;
import com.zalvavia.mm.bean.UpdataUserBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.bean.UserInfoMessageBean;
import com.zalvavia.mm.dialog.ChangeHeadBottomDialog;
import com.zalvavia.mm.dialog.FixedBottomDialog;
import com.zalvavia.mm.tool.AES128ECB;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.tool.ParameterTool;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SettingActivity extends BaseActivity {
    private static final String TAG = "SettingActivity";
    private ImageView ivBack;
    private LinearLayout llUserNickName;
    private LinearLayout llBingPhone;
    private LinearLayout llUserHead;
    private LinearLayout llUserPassword;
    private TextView tvTime;
    private ImageView ivUserHead;
    private TextView tvUserNickName;
    private LinearLayout llUserOut;
    private LinearLayout llBingWx;
    /**
     * Created and registered in onCreate, before any listener can fire; requestWechatLogin sends
     * the authorization request through it.
     */
    private IWXAPI mWxApi;
    /**
     * Loaded from the "ID" preference in updateUI, with 0 when the key is missing. Every request
     * bean carries it, so it holds 0 until the first onResume has run.
     */
    private int userId;
    private String name;
    private String headimgurl;
    private String nickName;
    /**
     * Reloaded from the "wxCode" preference on each updateUI. This class never writes that key; it
     * only reads it when deciding whether to post a rebind.
     */
    private String wxCode;
    private String customerServiceNumber = "";  //客服电话
    private TextView tvUserName;
    private TextView tvUserPhone;
    private TextView tvUserPassword;
    private String phone;
    /**
     * Raw preference value. The password row treats exactly "0" as "no password yet" and offers
     * setup instead of change.
     */
    private String password;
    private TextView tvBindPhone,tvJustBind,tvJustBindPhone,tvNickName;
    private AlertDialog nickBingDialog, nickBingAgainDialog;
    /**
     * True from the moment the WeChat authorization request is sent until a rebind returns code
     * 200. onResume posts wxCode only while it is set. requestWechatLogin also mirrors it into the
     * "isChage" preference.
     */
    private boolean isChage = false;
    /**
     * Set when the "already bound to another account" dialog is shown and again after a successful
     * rebind. The dialog's confirm button sends repeat_confirm=1 only when both this and isChage
     * are true.
     */
    private boolean isAgainChage = false;
    /**
     * Limits onResume's refresh to once per foreground cycle; onPause clears it again.
     */
    private boolean isResumed = false;
    /**
     * Written only by the chaneName dialog. When an upload succeeds, this name is sent in place of
     * the stored name if it is set.
     */
    private String changeName;
    /**
     * Mirrors of the two text fields in the password dialog, kept current by TextWatchers.
     * phoneNumber stays null until the phone field has been edited at least once.
     */
    private String phoneNumber;
    private String newPhoneVCode;
    private boolean shouldShowRationale;
    /**
     * Last parsed upload response, written on the OkHttp callback thread. A later nickname save
     * sends its URL when data is present; otherwise it sends an empty string.
     */
    private UpLoadFileResultBean upLoadFileResultBean;
    /**
     * A new timer is created for every code request; updatePhoneCodeUI cancels it when the server
     * answers 200 with empty data.
     */
    private CountDownTimer countDownTimer;
    /**
     * 60 000 ms total with 1 000 ms ticks, so the label counts down from about 60 to 1 before
     * onFinish restores the prompt.
     */
    private static final long COUNTDOWN_TIME = 60 * 1000;
    private static final long INTERVAL = 1000;
    private ChangeHeadBottomDialog changeHeadBottomDialog;
    /*
     * 跳转系统裁剪的requestCode
     * */
    private static final int CROP_SMALL_PICTURE = 2;
    protected static Uri cropImageUri;

    private static final int SETTINGS_REQUEST_CODE = 100;
    
    private boolean isReturningFromSettings = false;
    
    /*开发者选项：连续点击相关变量*/
    private static final int CLICK_COUNT = 5; // 连续点击5下
    private static final long CLICK_INTERVAL = 2000; // 2秒内有效
    /**
     * Number of phone-label taps seen so far in the current run. It is set back to 1 when the gap
     * since lastClickTime exceeds CLICK_INTERVAL, and to 0 after the gesture fires.
     */
    private int clickCounter = 0; // 点击计数器
    private long lastClickTime = 0; // 最后一次点击时间

    /**
     * Order matters here: init must bind the views before listener attaches handlers to them, and
     * the WeChat API must be registered before the rebind row can use it. getPhoneOnlyTag and the
     * deviceId field are both inherited from BaseActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        init();
        // 禁用自动填充
        disableAutofill();
        // The third argument asks the SDK to check the app signature; registerApp uses the same
        // APP_ID that requests are later sent under.
        mWxApi = WXAPIFactory.createWXAPI(this, ParameterTool.APP_ID, true);
        mWxApi.registerApp(ParameterTool.APP_ID);
        listener();
        //固定唯一标识
        getPhoneOnlyTag();
    }
    
    /**
     * 禁用页面自动填充功能
     */
    private void disableAutofill() {
        // On API 26+, the decor view is marked NO_EXCLUDE_DESCENDANTS, which opts the whole window
        // out of autofill. The two ids below also exist in dialog_change_password, which is
        // inflated later. Here they are looked up in the activity's own layout, so each lookup may
        // return null and is checked before use.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // 禁用整个Activity的自动填充
            getWindow().getDecorView().setImportantForAutofill(
                android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            );
        }
        
        // 单独禁用输入框的自动填充
        EditText etPhone = findViewById(R.id.et_register_phone);
        EditText etNumber = findViewById(R.id.et_register_number);
        
        if (etPhone != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            etPhone.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        
        if (etNumber != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            etNumber.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO);
        }
    }

    /**
     * Each return to the foreground refreshes the labels from preferences, so values changed while
     * the user was away, such as a phone bound on another screen, show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isResumed) {
            isResumed = true;
            updateUI();
            // 重新进入前台时检查换绑微信
            if (wxCode != null && !wxCode.isEmpty() && isChage) {
                // This only fires when requestWechatLogin set isChage before the user left for
                // WeChat and a non-empty "wxCode" preference was found. updateUI must run first
                // because it reloads wxCode from preferences just above.
                getChangeWxBind(wxCode, userId);
            }
        }
    }

    /**
     * Copies the cached profile into fields and views. Missing strings become "" and a missing ID
     * becomes 0, so every later equals or isEmpty call works on a non-null value.
     */
    private void updateUI() {
        SharedPreferences sharedPreferenceUser = getSharedPreferences("userInfo", MODE_PRIVATE);
        userId = sharedPreferenceUser.getInt("ID", 0);
        name = sharedPreferenceUser.getString("name", "");
        headimgurl = sharedPreferenceUser.getString("headimgurl", "");
        nickName = sharedPreferenceUser.getString("nickname", "");
        wxCode = sharedPreferenceUser.getString("wxCode", "");
		/*是否绑定手机号,密码*/
        phone = sharedPreferenceUser.getString("phone", "");
        password = sharedPreferenceUser.getString("password", "");

        tvUserName.setText(name);
        tvUserPhone.setText(phone);
		/*昵称*/
        if (!nickName.equals("")) {
            // A non-empty nickname shows the nickname label; an empty one hides it and shows the
            // tvJustBind prompt instead.
            tvNickName.setVisibility(View.VISIBLE);
            tvNickName.setText(nickName);
            tvJustBind.setVisibility(View.GONE);
        } else {
            tvNickName.setVisibility(View.GONE);
            tvJustBind.setVisibility(View.VISIBLE);
        }

		/*绑定手机号*/
        if (phone != null && !phone.isEmpty()) {
            // The outer test covers both null and empty. Any non-empty phone is shown in
            // tvBindPhone; otherwise the "bind" prompt tvJustBindPhone is shown.
            if (!phone.equals("")) {
                tvBindPhone.setVisibility(View.VISIBLE);
                tvBindPhone.setText(phone);
                tvJustBindPhone.setVisibility(View.GONE);
            } else {
                tvBindPhone.setVisibility(View.GONE);
                tvJustBindPhone.setVisibility(View.VISIBLE);
            }
        } else {
            /*未找到手机号码*/
            tvBindPhone.setVisibility(View.GONE);
            tvJustBindPhone.setVisibility(View.VISIBLE);
        }

        RequestOptions options = new RequestOptions()
                .placeholder(R.mipmap.user_no_send_head);
        RequestOptions circleCrop = RequestOptions.circleCropTransform();
        // The avatar is loaded from the cached headimgurl with a circle-crop transform; Glide
        // manages the request lifetime against this activity.
        Glide.with(this)
                .load(headimgurl)
                .apply(circleCrop)
                .into(ivUserHead);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 重置标志
        isResumed = false;
    }

    /**
     * Binds view references by id. It must run before listener and before the first updateUI,
     * which both use these fields.
     */
    private void init() {
        ivBack = findViewById(R.id.iv_back);
        llUserNickName = findViewById(R.id.ll_user_nick_name);
        llBingPhone = findViewById(R.id.ll_bing_phone);
        ivUserHead = findViewById(R.id.iv_user_head);
        tvNickName = findViewById(R.id.tv_nick_name);
        llUserOut = findViewById(R.id.ll_user_out);
        llBingWx = findViewById(R.id.ll_bing_wx);
        tvBindPhone = findViewById(R.id.tv_bind_phone);
        tvJustBindPhone = findViewById(R.id.tv_just_bind_phone);
        tvJustBind = findViewById(R.id.tv_just_bind);
        llUserPassword = findViewById(R.id.ll_user_password);
        tvUserPassword = findViewById(R.id.tv_user_password);
        tvUserName = findViewById(R.id.tv_user_name);
        tvUserPhone = findViewById(R.id.tv_user_phone);
        llUserHead = findViewById(R.id.ll_user_head);
    }

    private void listener() {
        // Phone-label taps go straight to the five-tap counter. Unlike the other rows, they are
        // not filtered through isViewFastClick, so every tap reaches handleMultipleClick.
        tvUserPhone.setOnClickListener(v -> handleMultipleClick());
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isViewFastClick is inherited; a true return drops the click, and the same guard
                // appears on most rows below.
                if (isViewFastClick(view)) {
                    return;
                }
                finish();
            }
        });
		/*退出账号*/
        llUserOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isViewFastClick(view)) {   // 防止重复点击
                    return;
                }
                // Only the positive button starts deletion, via outNumber and getLogOut. The
                // window is resized after show(), because the dialog's window layout is applied
                // once it is displayed.
                AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this)
                        .setTitle("")
                        .setMessage("是否要注销账号？")
                        .setPositiveButton("注销", (dialog1, which) -> {
                            outNumber();
                        })
                        .setNegativeButton("取消", null)
                        .show();

                Window window = dialog.getWindow();
                if (window != null) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // With a 1080 px wide screen this gives (int)(1080 × 0.9) = 972 px; the height
                    // still wraps the content.
                    int width = (int) (displayMetrics.widthPixels * 0.9); // 设置宽度为屏幕宽度的90%
                    window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        });
		/*用户昵称*/
        llUserNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isViewFastClick(view)) {
                    return;
                }
                getChangeName();
            }
        });
		/*用户头像*/
        llUserHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isViewFastClick(v)) {
                    return;
                }
                requestAllPower();   //权限请求处理
            }
        });
		/*密码*/
        llUserPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Not guarded against fast clicks. A stored "0" opens the setup prompt and
                // anything else opens the change prompt; both lead to the same chanePassWord
                // dialog and differ only in wording.
                if (password.equals("0")) {
                    getSettingPassWord();
                } else {
                    getChangePassWord();
                }
            }
        });
		/*绑定手机号*/
        llBingPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isViewFastClick(view)) {
                    return;
                }
                // The binding itself happens on another screen. When the user returns, onResume
                // runs updateUI, which reloads the phone label from preferences.
                startActivity(new Intent(SettingActivity.this, BingPnoneNumberActivity.class));
            }
        });
		/*绑定微信*/
        llBingWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isViewFastClick(v)) {
                    return;
                }
                getChangeWxDialog();
            }
        });
    }

    /*----------------------------------------账号注销-------------------------------------------*/
    private void outNumber() {
        //注销账号
        getLogOut(userId);
    }

    /*--------------------------------------------修改昵称----------------------------------------------------------------*/
    private void getChangeName() {
        // The label is set as soon as the user confirms, before the server answers. If the save
        // fails, only a toast or log follows, and the label keeps the typed text until the next
        // updateUI reload. The avatar URL sent is the last uploaded one, or an empty string when
        // nothing was uploaded in this session.
        new FixedBottomDialog(this)
                .setTitle("请填写你的昵称")
                .setHint("请输入你的昵称")
                .setOnConfirmListener((inputName) -> {
                    // 处理输入的名字（inputName 就是用户输入的内容）
                    Toast.makeText(this, "输入的昵称：" + inputName, Toast.LENGTH_SHORT).show();
                    if (upLoadFileResultBean != null && upLoadFileResultBean.getData() != null) {
                        getSaveUserInfo(userId, upLoadFileResultBean.getData().getUrl(), inputName);
                    } else {
                        getSaveUserInfo(userId, "", inputName);
                    }
                    tvNickName.setText(inputName);
                })
                .show();
    }

    /**
     * Inline rename dialog. It stores the typed text in changeName, which upLoadFile's success
     * path later sends as the name alongside the new avatar URL.
     */
    private void chaneName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_change_name, null);
        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText userNameEditText = dialogView.findViewById(R.id.et_change_name);
                changeName = userNameEditText.getText().toString();
                Toast.makeText(SettingActivity.this, changeName, Toast.LENGTH_LONG).show();
                tvUserNickName.setText(changeName);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
		/*动态调整宽度*/
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.9); // 设置宽度为屏幕宽度的90%
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /*---------------------------------------密码修改-------------------------------------------------*/
    private void getSettingPassWord() {
        // Confirmation step for first-time password setup; only the positive button continues to
        // chanePassWord.
        AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this)
                .setTitle("设置密码")
                .setMessage("是否设置密码？")
                .setPositiveButton("设置", (dialog1, which) -> {
                    chanePassWord();
                })
                .setNegativeButton("取消", null)
                .show();

        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.9); // 设置宽度为屏幕宽度的90%
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Same flow as getSettingPassWord, with "change" wording, for accounts whose password value is
     * not "0".
     */
    private void getChangePassWord() {
        AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this)
                .setTitle("修改密码")
                .setMessage("是否修改密码？")
                .setPositiveButton("修改", (dialog1, which) -> {
                    chanePassWord();
                })
                .setNegativeButton("取消", null)
                .show();

        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.9); // 设置宽度为屏幕宽度的90%
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds the phone plus code plus new-password dialog. tvTime is re-pointed at this dialog's
     * label, so the countdown and updatePhoneCodeUI update whichever dialog was opened last.
     */
    private void chanePassWord() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_change_password, null);
        builder.setView(dialogView);
        tvTime = dialogView.findViewById(R.id.tv_time);
        EditText etRegisterPhone = dialogView.findViewById(R.id.et_register_phone);
        EditText etVerifyCode = dialogView.findViewById(R.id.et_register_number);

        // The click handler and getPhoneCode read phoneNumber rather than the EditText, so this
        // watcher must be attached before the user can tap for a code.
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
        // newPhoneVCode is kept in step with the code field in the same way.
        etVerifyCode.addTextChangedListener(new TextWatcher() {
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

        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isViewFastClick(view)) {
                    return;
                }
                // Validation runs in order: trimmed text empty, then fewer than 11 characters,
                // then the regex. For example, "15012345678" passes all three, while "1501234567"
                // is stopped at the length check. The regex requires exactly 11 digits, so a
                // 12-digit input fails there.
                if (TextUtils.isEmpty(etRegisterPhone.getText().toString().trim())) {
                    Toast.makeText(SettingActivity.this, "手机号不能为空", Toast.LENGTH_LONG).show();
                    return;
                } else if (phoneNumber.length() < 11) {
                    Toast.makeText(SettingActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                    return;
                } else if (!isPhoneSure(phoneNumber)) {
                    //手机号格式不匹配
                    Toast.makeText(SettingActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                } else {
                    // The code request is sent and the countdown starts at once, without waiting
                    // for the response. onFinish re-enables the label, undoing the
                    // setEnabled(false) that updatePhoneCodeUI applies on success.
                    getPhoneCode();
                    countDownTimer = new CountDownTimer(COUNTDOWN_TIME, INTERVAL) {
                        @Override
                        public void onFinish() {
                            // 倒计时结束
                            tvTime.setText("获取验证码");
                            tvTime.setTextColor(Color.parseColor("#C78848"));
                            tvTime.setEnabled(true);
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // 倒计时每秒触发
                            long secondsRemaining = millisUntilFinished / 1000;
                            // For 59 500 ms remaining, integer division gives 59, so the label
                            // reads "59秒".
                            tvTime.setText(secondsRemaining + "秒");
                        }
                    }.start();
                }
            }
        });

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText userPasswordEditText = dialogView.findViewById(R.id.et_new_password);
                String userPassword = userPasswordEditText.getText().toString();

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
		/*动态调整宽度*/
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.9); // 设置宽度为屏幕宽度的90%
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /*---------------------------------------------------------修改头像------------------------------------------------------------------------*/
    /**
     * 更换头像
     */
    protected static final int CHOOSE_PICTURE = 0;
    /**
     * Request codes 0, 1 and CROP_SMALL_PICTURE = 2 share one switch in onActivityResult, so they
     * must stay distinct.
     */
    protected static final int TAKE_PICTURE = 1;


    /**
     * 显示修改图片的对话框
     */
    protected void showChoosePicDialog() {
        // The dialog is kept in a field so that a successful upload can dismiss it later from its
        // UI runnable.
        changeHeadBottomDialog = new ChangeHeadBottomDialog(this);
        changeHeadBottomDialog.setOnPhotoListener(new ChangeHeadBottomDialog.OnItemClickListener() {
            @Override
            public void onTakePhotoClick(View view) {
                // No EXTRA_OUTPUT is passed, so the camera returns only a small thumbnail bitmap
                // in the "data" extra, which onActivityResult reads.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, TAKE_PICTURE);
            }

            @Override
            public void onChoosePhoto(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, CHOOSE_PICTURE);
            }
        });
        changeHeadBottomDialog.show();
    }

    /**
     * Any result other than RESULT_OK, such as a cancel, is ignored for all three request codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e(TAG, "onActivityResultintent: " + intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PICTURE:
                    if (intent == null || intent.getExtras() == null) {
                        break;
                    }
                    // The camera thumbnail is turned into a content URI through MediaStore,
                    // because the crop intent needs a URI rather than a bitmap.
                    Uri photoUri = bitmapToYri(this, (Bitmap) intent.getExtras().get("data"));
                    Log.d(TAG, "onActivityResult photoUri: " + photoUri);
                    startPhotoZoom(photoUri);
                    break;
                case CHOOSE_PICTURE:
                    // The gallery pick already returns a content URI in getData, which goes to the
                    // crop step unchanged.
                    Log.d(TAG, "onActivityResultcropFileecccc: " + intent.getData());
                    //调用系统裁剪
                    startPhotoZoom(intent.getData());
                    break;
                case CROP_SMALL_PICTURE:
                    // With return-data set, the crop result arrives as a bitmap in the extras,
                    // which setImageToView reads.
                    if (intent != null) {
                        setImageToView(intent);
                    }
                    break;
            }
        }
    }

    /**
     * 功能内容：调用系统裁剪
     */
    protected void startPhotoZoom(Uri uri) {
        // Launches the legacy crop action with the picked image. Not every device has an activity
        // for this action, so ActivityNotFoundException is caught and shown as a toast instead of
        // crashing.
        Log.e(TAG, "startPhotoZoom: " + uri);
        if (uri == null) {
            Log.i(TAG, "The uri is not exist.");
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");
        /**
         * 根据手机的信息设置 XY 的比例
         */
        if (android.os.Build.MANUFACTURER.contains("HUAWEI")) {
            // When the manufacturer string matches the check, the ratio 9999:9998 is sent instead
            // of 1:1; all other devices get a square 1:1 box.
            intent.putExtra("aspectX", 9999);  //### 如果是华为手机则把裁剪框的大小拉大  ####//
            intent.putExtra("aspectY", 9998);
        } else {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }
        intent.putExtra("scale", true);
        /**
         * 设置裁剪的大小
         */
        intent.putExtra("outputX", 150);
        // outputX and outputY fix the returned bitmap at 150 × 150 pixels, which keeps it small
        // enough to travel in the result extras.
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        try {
            startActivityForResult(intent, CROP_SMALL_PICTURE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startPhotoZoom: " + e);
            Toast.makeText(this, "无法打开裁剪页面", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 功能内容：保存裁剪结果并上传
     */
    protected void setImageToView(Intent intent) {
        // Saves the cropped bitmap as "avatar.jpg", overwriting the previous one, and uploads it.
        // A null file, caused by a missing bitmap, a missing permission, a failed directory or a
        // write error, means nothing is uploaded and only a log entry records it.
        Log.e(TAG, "setImageToView上传文件: " + intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            File file = bitmapToExternalFile(this, photo, "avatar.jpg");
            //上传文件
            if (file != null) {
                upLoadFile(file);
            }
            Log.e(TAG, "setImageToView上传文件: " + file);
        }
    }

    /**
     * 统一权限检查方法
     */
    private boolean checkAllPermissions() {
        // Returns true only when the camera permission is granted and, below API 29, write storage
        // is granted as well.
        List<String> permissionsNeeded = new ArrayList<>();
        
        // 检查相机权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) 
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }
        
        // 对于Android 10以下版本，检查存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        
        return permissionsNeeded.isEmpty();
    }
    
    /**
     * 统一权限请求方法
     */
    private void requestNeededPermissions() {
        // Builds the same list as checkAllPermissions and requests it under code 1; when the list
        // is empty it opens the picker dialog directly.
        List<String> permissionsNeeded = new ArrayList<>();
        
        // 添加需要的权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) 
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }
        
        // 对于Android 10以下版本，添加存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        
        // 一次性请求所有需要的权限
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, 
                    permissionsNeeded.toArray(new String[0]), 
                    1);
        } else {
            // 权限已全部授予，显示选择对话框
            showChoosePicDialog();
        }
    }

    /**
     * 权限请求入口点
     */
    public void requestAllPower() {
        // Entry point from the avatar row. Storage is only checked below API 29, where it is still
        // required for saving. If everything is granted the picker opens at once; otherwise an
        // explanation dialog comes first. Any exception during the checks falls through to
        // requestBasicPermissionsFallback.
        android.util.Log.d(TAG, "开始权限请求流程");
        
        try {
            boolean hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) 
                    == PackageManager.PERMISSION_GRANTED;
            boolean hasStoragePermission = true; // Android 10+ 不需要存储权限
            
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                        == PackageManager.PERMISSION_GRANTED;
            }
            
            android.util.Log.d(TAG, "权限状态 - 相机: " + hasCameraPermission + ", 存储: " + hasStoragePermission);
            
            // 如果权限都已授予，直接显示选择对话框
            if (hasCameraPermission && hasStoragePermission) {
                android.util.Log.d(TAG, "所有权限已授予，显示选择对话框");
                showChoosePicDialog();
                return;
            }
            
            // 显示权限说明
            showPermissionExplanationDialog();
            
        } catch (Exception e) {
            android.util.Log.e(TAG, "权限请求异常", e);
            // 如果权限请求失败，使用最基础的fallback方案
            requestBasicPermissionsFallback();
        }
    }
    
    /**
     * 直接请求权限的方法
     */
    private void requestPermissionsDirectly(boolean hasCameraPermission, boolean hasStoragePermission) {
        // Receives grant states computed when the explanation dialog's button was tapped and
        // requests only the missing ones. It uses request code 1, the only code
        // onRequestPermissionsResult handles.
        try {
            List<String> permissionsNeeded = new ArrayList<>();
            
            // 只添加未授予的权限
            if (!hasCameraPermission) {
                permissionsNeeded.add(Manifest.permission.CAMERA);
                android.util.Log.d(TAG, "需要请求相机权限");
            }
            
            if (!hasStoragePermission && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                android.util.Log.d(TAG, "需要请求存储权限");
            }
            
            // 请求权限
            if (!permissionsNeeded.isEmpty()) {
                android.util.Log.d(TAG, "开始请求权限: " + permissionsNeeded);
                ActivityCompat.requestPermissions(
                        this, 
                        permissionsNeeded.toArray(new String[0]), 
                        1);
            } else {
                android.util.Log.d(TAG, "无需请求权限，直接显示选择对话框");
                showChoosePicDialog();
            }
            
        } catch (Exception e) {
            android.util.Log.e(TAG, "权限请求异常", e);
            Toast.makeText(this, "权限请求失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 最基础的权限请求方案 - 用于异常情况
     */
    private void requestBasicPermissionsFallback() {
        // Requests a fixed permission set without checking what is already granted: camera alone
        // on API 29+, camera plus write storage below that.
        android.util.Log.w(TAG, "使用降级方案请求权限");
        
        try {
            String[] permissions;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 只请求相机权限
                permissions = new String[]{Manifest.permission.CAMERA};
            } else {
                // Android 9及以下请求所有权限
                permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }
            
            ActivityCompat.requestPermissions(this, permissions, 1);
            android.util.Log.d(TAG, "降级权限请求完成");
            
        } catch (Exception e) {
            android.util.Log.e(TAG, "降级权限请求也失败", e);
            // 最后的安全措施：显示错误提示
            Toast.makeText(this, "权限功能暂时不可用", Toast.LENGTH_SHORT).show();
        }
    }
    

    /**
     * 权限请求结果处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Handles request code 1 only, and ignores results that arrive after the activity has
        // started finishing or has been destroyed.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        android.util.Log.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode);
        
        // 安全检查：确保Activity仍然有效
        if (isFinishing() || isDestroyed()) {
            return;
        }
        
        if (requestCode == 1) {
            boolean allGranted = true;
            boolean shouldShowRationale = false;
            
            // 检查每个权限的状态
            for (int i = 0; i < permissions.length; i++) {
                android.util.Log.d(TAG, "权限: " + permissions[i] + ", 结果: " + grantResults[i]);
                
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    
                    try {
                        // After a denial, a false rationale result is treated as "denied
                        // permanently", so the user is sent to system settings instead of being
                        // shown a toast. This local variable is separate from the field of the
                        // same name.
                        boolean permissionPermanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                        if (permissionPermanentlyDenied) {
                            shouldShowRationale = true; // 表示有权限被永久拒绝
                        }
                    } catch (SecurityException e) {
                        android.util.Log.w(TAG, "检查权限永久拒绝状态时发生安全异常", e);
                        // 发生安全异常时，按永久拒绝处理
                        shouldShowRationale = true;
                    }
                }
            }
            
            if (allGranted) {
                // 所有权限都已授予
                android.util.Log.d(TAG, "所有权限已授予，显示选择对话框");
                // 延迟显示选择对话框
                new Handler().postDelayed(() -> {
                    // The picker opens 300 ms later on the main looper, and only if the activity
                    // is not finishing by then.
                    if (!isFinishing()) {
                        showChoosePicDialog();
                    }
                }, 300);
            } else {
                // 权限被拒绝
                android.util.Log.d(TAG, "权限被拒绝 - 永久拒绝: " + shouldShowRationale);
                if (shouldShowRationale) {
                    // 有永久拒绝的权限，引导到设置页面
                    showGoToSettingsDialog();
                } else {
                    // 只是普通拒绝
                    Toast.makeText(this, "需要权限才能修改头像", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * 显示引导到设置页面的对话框 - 带大小控制
     */
    private void showGoToSettingsDialog() {
        // The dialog is not cancelable, so the user must choose either settings or cancel.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("需要权限")
                .setMessage("您已永久拒绝了一些必要权限。\n\n请到应用设置中手动开启以下权限：\n• 相机权限\n• 存储权限\n\n然后返回应用继续使用头像修改功能。")
                .setPositiveButton("去设置", (d, which) -> {
                    openAppSettings();
                })
                .setNegativeButton("取消", (d, which) -> {
                    Toast.makeText(this, "需要权限才能修改头像", Toast.LENGTH_LONG).show();
                })
                .setCancelable(false)
                .show();
        
        // 调整对话框大小
        adjustDialogSize(dialog);
    }
    
    /**
     * 打开应用设置页面
     */
    private void openAppSettings() {
        // Tries this app's details page first; if that fails, it tries the general settings
        // screen, and only then shows a toast.
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + getPackageName());
            intent.setData(uri);
            startActivity(intent);
            
        } catch (Exception e) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(intent);
                
            } catch (Exception ex) {
                Toast.makeText(this, "无法打开设置页面", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * 调整对话框大小
     */
    private void adjustDialogSize(AlertDialog dialog) {
        // Same 90% width rule as the inline dialogs. Failures are logged so that sizing can never
        // stop a dialog from showing.
        if (dialog != null && dialog.getWindow() != null) {
            try {
                android.view.Window window = dialog.getWindow();
                
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = (int) (displayMetrics.widthPixels * 0.9); // 90%屏幕宽度
                
                window.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                
            } catch (Exception e) {
                android.util.Log.w(TAG, "调整对话框大小失败", e);
            }
        }
    }

    /**
     * bitmap 转 uri
     */
    public Uri bitmapToYri(Context inContext, Bitmap inImage) {
        // insertImage writes the bitmap into the shared image store and returns a content URI
        // string, which is parsed here for the crop step.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }


    /**
     * Sends a multipart form with a "file" part holding the JPEG and a "data" part holding the
     * AES128ECB-encrypted JSON of Data("image", publicBean). The response body is decrypted and
     * parsed before its code is checked. The callback runs on an OkHttp thread, so view work goes
     * through runOnUiThread, while getSaveUserInfo is called straight from that thread.
     */
    private void upLoadFile(File file) {
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("image/jpeg");
        RequestBody fileBody = RequestBody.create(mediaType, file);

        Gson gson = new Gson();
        PublicBean publicBean = new PublicBean(deviceId, userId);
        UpLoadFileBean upLoadFileBean = new UpLoadFileBean();
        upLoadFileBean.setFile(file);
        UpLoadFileBean.Data data1 = new UpLoadFileBean.Data("image", publicBean);
        upLoadFileBean.setData(data1);
        String toJson = gson.toJson(upLoadFileBean.getData());
        Log.e(TAG, "上传文件加密json: " + toJson);
        String encrypt = AES128ECB.encrypt(toJson);
        Log.e(TAG, "上传文件加密: " + encrypt);
        MultipartBody uploadFormData = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody) // 表单字段名称和文件名
                .addFormDataPart("data", encrypt)
                .build();

        Request request = new Request.Builder()
                .url(Apitool.getUploadUrl())
                .post(uploadFormData)
                .build();

        // enqueue returns immediately. A network failure is only logged: the chooser dialog stays
        // open and no message is shown.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "onFailure上传文件: " + e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // body().string() consumes the response, so it is read once here and the decrypted
                // copy is reused below.
                String responseText = response.body().string();
                Log.d(TAG, "onResponse上传文件: " + responseText);

                String decrypt = AES128ECB.decrypt(responseText);
                Log.d(TAG, "onResponse上传文件解密: " + decrypt);
                Gson gson = new Gson();
                // Stored in the field rather than a local, because the UI runnable and a later
                // nickname save both read its URL.
                upLoadFileResultBean = gson.fromJson(decrypt, UpLoadFileResultBean.class);
                if (upLoadFileResultBean != null) {
                    if (upLoadFileResultBean.getCode() == 200) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(SettingActivity.this)
                                        .load(upLoadFileResultBean.getData().getUrl())
                                        .apply(RequestOptions.placeholderOf(R.drawable.ic_launcher_foreground)
                                                .error(R.drawable.ic_launcher_background))
                                        .into(ivUserHead);
                                changeHeadBottomDialog.dismiss();
                            }
                        });
                        // A name typed in chaneName wins; otherwise the name loaded from
                        // preferences is resent with the new avatar URL.
                        if (changeName != null) {
                            getSaveUserInfo(userId, upLoadFileResultBean.getData().getUrl(), changeName); //保存用户信息
                        } else {
                            getSaveUserInfo(userId, upLoadFileResultBean.getData().getUrl(), name); //保存用户信息,name原本用户名
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingActivity.this, upLoadFileResultBean.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns the written file, or null for a null bitmap, a missing permission, a failed
     * directory or any exception. On API 29+ the file goes to the app's own Pictures directory,
     * which needs no permission. Below that it goes to a "qihuangxueshe" folder under the public
     * Pictures directory and requires WRITE_EXTERNAL_STORAGE.
     */
    public File bitmapToExternalFile(Context context, Bitmap bitmap, String filename) {
        if (bitmap == null) return null;

        File file;
        FileOutputStream out = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 存储到应用专用目录（无需权限）
                File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // getExternalFilesDir can return null when shared storage is unavailable; internal
                // app storage is used instead.
                if (storageDir == null) {
                    storageDir = context.getFilesDir();
                }

                if (!storageDir.exists()) {
                    boolean created = storageDir.mkdirs();
                    if (!created) {
                        Log.e(TAG, "创建目录失败");
                        return null;
                    }
                }
                file = new File(storageDir, filename);

            } else {
                // Android 10以下使用传统方式
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Below API 29, writing to the public directory needs this permission, so
                    // without it the method returns null before touching the disk.
                    Log.e(TAG, "没有写入外部存储的权限");
                    return null;
                }

                File baseDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                File appDir = new File(baseDir, "qihuangxueshe");

                if (!appDir.exists()) {
                    boolean created = appDir.mkdirs();
                    if (!created) {
                        Log.e(TAG, "创建目录失败");
                        return null;
                    }
                }
                file = new File(appDir, filename);
            }

            // 保存文件
            out = new FileOutputStream(file);
            // JPEG at quality 90; the existing file of the same name is replaced.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();

            // Android 10 以下需要扫描媒体
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Below API 29, the scan makes the new file visible to gallery apps. On API 29+, a
                // second copy is written through MediaStore; its URI is not used, and the method
                // still returns the app-private file for upload.
                MediaScannerConnection.scanFile(context,
                        new String[]{file.getAbsolutePath()},
                        new String[]{"image/jpeg"},
                        null);
            } else {
                // Android 10+ 同时保存到公共图片目录
                saveToMediaStore(context, bitmap, filename);
            }

            Log.d(TAG, "Bitmap 保存到: " + file.getAbsolutePath());
            return file;

        } catch (Exception e) {
            Log.e(TAG, "保存文件失败: " + e.getMessage());
            return null;
        } finally {
            // The stream is closed on every path, including early failures after it was opened; a
            // close error is only printed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Android 10+ 保存到MediaStore（公共图片目录）
     */
    private Uri saveToMediaStore(Context context, Bitmap bitmap, String filename) {
        // Inserts a row under Pictures/qihuangxueshe using RELATIVE_PATH, which exists from API
        // 29, and then writes the JPEG through the row's stream. If an IOException occurs after
        // the insert, the half-made row is deleted. The method returns the row URI, or null when
        // the insert fails.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/qihuangxueshe");

        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                OutputStream out = context.getContentResolver().openOutputStream(uri);
                if (out != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                }
            }
        } catch (IOException e) {
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
            }
            Log.e(TAG, "保存到MediaStore失败: " + e.getMessage());
        }
        return uri;
    }

    /*保存用户信息*/
    private void getSaveUserInfo(Integer userId, String headIrl, String name) {
        // Posts the user id, avatar URL and display name. headIrl may be an empty string when no
        // upload has happened in this session. The reply is parsed as CommentSuccessBean and
        // passed on only when the type matches.
        PublicBean publicBean = new PublicBean(deviceId, userId);
        UpdataUserBean updataUserBean = new UpdataUserBean();
        UpdataUserBean.Data data1 = new UpdataUserBean.Data(userId, headIrl, name, publicBean);
        updataUserBean.setData(data1);
        
        // 使用BaseActivity网络请求方法
        sendEncryptedPostRequest(Apitool.getUpdataUserUrl(), updataUserBean.getData(), 
                CommentSuccessBean.class, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "onResponse保存用户信息: " + data);
                        if (data instanceof CommentSuccessBean) {
                            CommentSuccessBean bean = (CommentSuccessBean) data;
                            updateSaveUserUI(bean);
                        }
                    }
                    
                    @Override
                    public void onFailure(Exception error) {
                        Log.d(TAG, "onFailure保存用户信息: " + error.getMessage());
                    }
                    
                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError保存用户信息: " + errorMessage);
                    }
                });
    }

    /*更新保存的UI*/
    private void updateSaveUserUI(CommentSuccessBean commentSuccessBean) {
        // Code 200 shows a toast and refetches the profile, so preferences and labels follow what
        // the server now holds; any other code shows the server's message. Both branches go
        // through runOnUiThread because the callback thread is not fixed here.
        if (commentSuccessBean != null) {
            if (commentSuccessBean.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingActivity.this, "修改成功", Toast.LENGTH_LONG).show();
                        getUserInfo(userId);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingActivity.this, commentSuccessBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /*--------------------------------------------获取个人信息-----------------------------------------------------*/
    private void getUserInfo(int userId) {
        // Fetches the full profile for the given id. Only a parsed UserInfoMessageBean reaches
        // updateUserInfoUI; failures and errors are only logged.
        PublicBean publicBean = new PublicBean(deviceId, userId);
        UserInfoBean userInfoBean = new UserInfoBean();
        UserInfoBean.Data data1 = new UserInfoBean.Data(userId, publicBean);
        userInfoBean.setData(data1);
        
        // 使用BaseActivity网络请求方法
        sendEncryptedPostRequest(Apitool.getUserInfoUrl(), userInfoBean.getData(), 
                UserInfoMessageBean.class, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "onResponse获取个人信息: " + data);
                        if (data instanceof UserInfoMessageBean) {
                            UserInfoMessageBean bean = (UserInfoMessageBean) data;
                            updateUserInfoUI(bean);
                        }
                    }
                    
                    @Override
                    public void onFailure(Exception error) {
                        Log.d(TAG, "onFailure获取个人信息: " + error.getMessage());
                    }
                    
                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError获取个人信息: " + errorMessage);
                    }
                });
    }

    /**
     * On code 200, copies the returned profile into the "userInfo" preferences and then refreshes
     * the screen. The locals name, headimgurl and userId shadow the fields, which are reloaded by
     * the updateUI call that follows.
     */
    private void updateUserInfoUI(UserInfoMessageBean userInfoMessageBean) {
        if (userInfoMessageBean != null) {
            if (userInfoMessageBean.getCode() == 200) {
                String name = userInfoMessageBean.getData().getName();
                String headimgurl = userInfoMessageBean.getData().getHeadimgurl();   //头像
                int userId = userInfoMessageBean.getData().getId();
                String openid = userInfoMessageBean.getData().getOpenid();
                SharedPreferences getSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                SharedPreferences.Editor edit = getSharedPreferences.edit();
                edit.putString("name", name);
                edit.putString("headimgurl", headimgurl);
                edit.putString("openid", openid);

                edit.putString("nickname", userInfoMessageBean.getData().getNickname()); //用户昵称
                edit.putInt("ID", userId);
                edit.putInt("identification", userInfoMessageBean.getData().getIdentification());

                edit.putString("phone", userInfoMessageBean.getData().getPhone());
                edit.putString("password", userInfoMessageBean.getData().getPassword());
                edit.putString("unionid", userInfoMessageBean.getData().getUnionid());

                edit.putInt("is_department", userInfoMessageBean.getData().getIs_department());
                /*身份专门客服信息的标识*/
                edit.putInt("identity_service", userInfoMessageBean.getData().getIdentity_service());
                /*手机号*/
                edit.putString("mobile", userInfoMessageBean.getData().getMobile());
                // commit writes synchronously, so every value is stored before the updateUI
                // runnable below is posted and reads them back.
                edit.commit();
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
                        Toast.makeText(SettingActivity.this, userInfoMessageBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /*----------------------------------------更换微信-------------------------------------------------*/
    private void getChangeWxDialog() {
        // Kept in nickBingDialog; the positive button starts the WeChat authorization, and
        // onResume later finishes the rebind.
        nickBingDialog = new AlertDialog.Builder(SettingActivity.this)
                .setTitle("绑定微信")
                .setMessage("是否换绑微信？")
                .setPositiveButton("换绑", (dialog, which) -> {
                    requestWechatLogin(); //微信登录
                })
                .setNegativeButton("取消", null)
                .show();
        Window window = nickBingDialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.9); // 设置宽度为屏幕宽度的90%
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /*更换微信绑定*/
    private void getChangeWxBind(String wxCode, Integer userId) {
        // Posts wxCode and userId without repeat_confirm. Called from onResume, and from the
        // conflict dialog when the repeat condition is not met.
        PublicBean publicBean = new PublicBean(deviceId, userId);
        ChangeBindWxBean changeBindWxBean = new ChangeBindWxBean();
        ChangeBindWxBean.Data data1 = new ChangeBindWxBean.Data(wxCode, userId, publicBean);
        changeBindWxBean.setData(data1);
        
        // 使用BaseActivity网络请求方法
        sendEncryptedPostRequest(Apitool.getChangeWxLoginUrl(), changeBindWxBean.getData(), 
                ChangeWxBean.class, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "onResponse微信换绑: " + data);
                        if (data instanceof ChangeWxBean) {
                            ChangeWxBean bean = (ChangeWxBean) data;
                            updateChangeWxUI(bean);
                        }
                    }
                    
                    @Override
                    public void onFailure(Exception error) {
                        Log.d(TAG, "onFailure微信换绑: " + error.getMessage());
                    }
                    
                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError微信换绑: " + errorMessage);
                    }
                });
    }

    /*更换微信绑定，带 repeat_confirm*/
    private void getChangeWxBind(String wxCode, Integer userId, Integer repeat_confirm) {
        // Same request with repeat_confirm included; the conflict dialog passes 1 after the user
        // agrees to rebind.
        PublicBean publicBean = new PublicBean(deviceId, userId);
        ChangeBindWxBean changeBindWxBean1 = new ChangeBindWxBean();
        ChangeBindWxBean.Data data1 = new ChangeBindWxBean.Data(wxCode, userId, repeat_confirm, publicBean);
        changeBindWxBean1.setData(data1);
        
        // 使用BaseActivity网络请求方法
        sendEncryptedPostRequest(Apitool.getChangeWxLoginUrl(), changeBindWxBean1.getData(), 
                ChangeWxBean.class, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "onResponse微信换绑: " + data);
                        if (data instanceof ChangeWxBean) {
                            ChangeWxBean bean = (ChangeWxBean) data;
                            updateChangeWxUI(bean);
                        }
                    }
                    
                    @Override
                    public void onFailure(Exception error) {
                        Log.d(TAG, "onFailure微信换绑: " + error.getMessage());
                    }
                    
                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError微信换绑: " + errorMessage);
                    }
                });
    }

    /**
     * Three outcomes. Code 200 clears isChage, so onResume stops resending, and refetches the
     * profile. Code 20001 opens the dialog that says this WeChat account is already bound
     * elsewhere. Any other code shows the server message.
     */
    private void updateChangeWxUI(ChangeWxBean changeWxBean) {
        if (changeWxBean != null) {
            int code = changeWxBean.getCode();
            if (code == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isChage = false;
                        isAgainChage = true;
                        Toast.makeText(SettingActivity.this, "换绑成功", Toast.LENGTH_LONG).show();
                        getUserInfo(userId);
                    }
                });
            } else if (code == 20001) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAgainChangeWxDialog(); //是否再次换绑
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingActivity.this, changeWxBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /*微信登录*/
    private void requestWechatLogin() {
        // When WeChat is present, sends a snsapi_userinfo authorization request, then sets isChage
        // and persists it as "isChage". Otherwise it offers a download.
        if (isWeChatInstalled()) {
            final SendAuth.Req req = new SendAuth.Req();
            // The state value is sent as-is with the request.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            mWxApi.sendReq(req);
            isChage = true;
            SharedPreferences getSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            SharedPreferences.Editor edit = getSharedPreferences.edit();
            edit.putBoolean("isChage", isChage);
            edit.commit();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("未安装微信")
                    .setMessage("是否前往下载？")
                    .setPositiveButton("下载", (dialog, which) -> downloadWeChat(SettingActivity.this))
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /*判断微信是否安装*/
    private boolean isWeChatInstalled() {
        // Looks up the WeChat package by name; NameNotFoundException means it is not installed.
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /*下载微信*/
    public static void downloadWeChat(Context context) {
        // Tries the market: scheme first. If no app handles it, it opens the store's web page
        // instead.
        try {
            // 尝试调用应用商店
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.tencent.mm"));
            context.startActivity(intent);
        } catch (Exception e) {
            // 调用失败时改用网页打开 Google Play
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tencent.mm"));
            context.startActivity(intent);
        }
    }


    /*是否再次换绑*/
    private void getAgainChangeWxDialog() {
        // code 20001 时弹窗提示：【当前微信已绑定其他账号，确认绑定当前账号？】
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is shown after a 20001 reply. Because isAgainChage is set right after show(),
        // a confirm tap while isChage is still true sends repeat_confirm=1 with the wxCode last
        // loaded by updateUI.
        builder.setTitle("绑定微信")
                .setMessage("当前微信已绑定其他账号，确认绑定当前账号？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isChage && isAgainChage) {
                            getChangeWxBind(wxCode, userId, 1);
                        } else {
                            getChangeWxBind(wxCode, userId);   //不传repeat_confirm
                        }
                    }
                })
                .setNegativeButton("取消", null);
        // The shown dialog is kept in nickBingAgainDialog so that its window can be resized just
        // below.
        nickBingAgainDialog = builder.show();
        //标示微信再次换绑
        isAgainChage = true;
        /*动态调整宽度*/
        Window window = nickBingAgainDialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.9); // 设置宽度为屏幕宽度的90%
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /*用户注销*/
    private void getLogOut(int userId) {
        // Posts the deletion request with userId and a fixed second value of 1. The reply is
        // parsed as ChangeWxBean, whose code and message are the only fields used here.
        PublicBean publicBean = new PublicBean(deviceId, userId);
        LogOutBean logOutBean = new LogOutBean();
        LogOutBean.Data data1 = new LogOutBean.Data(userId, 1, publicBean);
        logOutBean.setData(data1);
        
        // 使用BaseActivity网络请求方法
        sendEncryptedPostRequest(Apitool.getLogOutUrl(), logOutBean.getData(), 
                ChangeWxBean.class, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "onResponse用户注销: " + data);
                        if (data instanceof ChangeWxBean) {
                            ChangeWxBean bean = (ChangeWxBean) data;
                            updateLogOutUI(bean);
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        Log.d(TAG, "onFailure用户注销: " + error.getMessage());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError用户注销: " + errorMessage);
                    }
                });
    }

    /**
     * On code 200, opens the login screen in a cleared task, finishes this activity and wipes all
     * "userInfo" preferences. These steps run in one runnable; finish() does not stop it, so the
     * wipe still runs. Any other code shows the server's message.
     */
    private void updateLogOutUI(ChangeWxBean changeWxBean) {
        if (changeWxBean != null) {
            if (changeWxBean.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingActivity.this, "注销成功", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(SettingActivity.this, NewLoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        SharedPreferences getSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                        SharedPreferences.Editor edit = getSharedPreferences.edit();
                        edit.clear();
                        edit.commit();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingActivity.this, changeWxBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    
    /*----------------------------------------开发者选项（连续点击5下触发）-------------------------------------------*/
    
    /**
     * 处理连续点击逻辑
     */
    private void handleMultipleClick() {
        // The 2 s window is measured between consecutive taps, not from the first one. Taps at 0,
        // 1.9, 3.8, 5.7 and 7.6 s give counts 1 through 5 and fire the gesture. A tap 2.1 s after
        // the previous one restarts the count at 1.
        long currentTime = System.currentTimeMillis();
        
        // 检查是否在有效时间内
        if (currentTime - lastClickTime > CLICK_INTERVAL) {
            // 超过时间间隔，重置计数器
            clickCounter = 1;
        } else {
            // 在有效时间内，增加计数器
            clickCounter++;
        }
        
        // Updated on every tap, so each tap opens a fresh 2 s window for the next one.
        lastClickTime = currentTime;
        
        // 检查是否达到触发条件
        if (clickCounter >= CLICK_COUNT) {
            // After firing, the counter goes to 0, so five more taps are needed to open the dialog
            // again.
            onMultipleClickTriggered();
            // 重置计数器
            clickCounter = 0;
        }
    }
    
    /**
     * 连续点击触发后的处理
     */
    private void onMultipleClickTriggered() {
        // Single hook for the five-tap gesture; it only logs and opens the developer options
        // dialog.
        Log.d(TAG, "连续点击5次触发");
        showDebugOptionsDialog();
    }
    
    /**
     * 显示调试选项对话框
     */
    private void showDebugOptionsDialog() {
        // The switch maps item positions 0 and 1 to this array's order, so reordering the options
        // also means updating the cases.
        String[] options = {"查看设备信息", "环境切换"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("开发者选项");
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0: // 查看设备信息
                    showDeviceInfo();
                    break;
                case 1: // 环境切换
                    switchEnvironment();
                    break;
            }
        });

        builder.setNegativeButton("取消", null);

        AlertDialog dialog = builder.create();
        dialog.show();

        // 调整对话框大小，不要太宽
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Developer dialogs use 85% of the screen width; on a 1080 px screen that is 918 px.
            int width = (int) (displayMetrics.widthPixels * 0.85); // 设置宽度为屏幕宽度的85%
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    
    /**
     * 显示设备信息
     */
    private void showDeviceInfo() {
        // Builds a plain-text summary from Build fields, the screen pixel size and the installed
        // version name and code.
        StringBuilder info = new StringBuilder();
        info.append("设备品牌: ").append(Build.MANUFACTURER).append("\n");
        info.append("设备型号: ").append(Build.MODEL).append("\n");
        info.append("Android版本: ").append(Build.VERSION.RELEASE).append("\n");
        info.append("SDK版本: ").append(Build.VERSION.SDK_INT).append("\n");
        info.append("屏幕尺寸: ").append(getScreenSize()).append("\n");
        info.append("应用版本: ").append(getAppVersion()).append("\n");
        
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("设备信息")
                .setMessage(info.toString())
                .setPositiveButton("确定", null)
                .show();

        // 调整对话框大小，不要太宽
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.85); // 设置宽度为屏幕宽度的85%
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 环境切换功能
     */
    private void switchEnvironment() {
        // Lists every environment Apitool offers and pre-checks the current one. selectedIndex
        // stays 0 if the current environment is not in the list.
        Apitool.Environment[] environments = Apitool.getAvailableEnvironments();
        String[] environmentNames = new String[environments.length];
        Apitool.Environment currentEnv = Apitool.getCurrentEnvironment();

        // 准备选项列表
        int selectedIndex = 0;
        for (int i = 0; i < environments.length; i++) {
            environmentNames[i] = environments[i].getDisplayName();
            if (environments[i] == currentEnv) {
                selectedIndex = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("切换环境（当前: " + currentEnv.getShortName() + "）");
        // The item listener is empty on purpose: the choice is only read when the user confirms,
        // through the list's checked position.
        builder.setSingleChoiceItems(environmentNames, selectedIndex, (dialog, which) -> {
        });

        builder.setPositiveButton("确认切换", (dialogInterface, which) -> {
            // 读取当前选中的环境
            int checkedPosition = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
            // getCheckedItemPosition returns -1 when nothing is checked; the bounds test skips the
            // switch in that case.
            if (checkedPosition >= 0 && checkedPosition < environments.length) {
                Apitool.Environment selectedEnv = environments[checkedPosition];
                confirmEnvironmentSwitch(selectedEnv);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.setNeutralButton("环境信息", (dialog, which) -> showEnvironmentInfo());

        AlertDialog dialog = builder.create();
        dialog.show();

        // 调整对话框大小
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.85);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 确认环境切换
     */
    private void confirmEnvironmentSwitch(final Apitool.Environment newEnv) {
        // Choosing the environment already in use only shows a toast; any other choice needs a
        // second confirmation before performEnvironmentSwitch runs.
        Apitool.Environment currentEnv = Apitool.getCurrentEnvironment();

        if (newEnv == currentEnv) {
            Toast.makeText(this, "已经是" + newEnv.getDisplayName(), Toast.LENGTH_SHORT).show();
            return;
        }

        // 显示确认对话框
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setTitle("确认切换环境")
                .setMessage("即将从 " + currentEnv.getDisplayName() +
                        " 切换到 " + newEnv.getDisplayName() +
                        "\n\n切换后应用将重启生效。")
                .setPositiveButton("确认切换", (dialog, which) -> {
                    performEnvironmentSwitch(newEnv);
                })
                .setNegativeButton("取消", null)
                .show();

        // 调整确认对话框大小
        Window window = confirmDialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.85);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 执行环境切换
     */
    private void performEnvironmentSwitch(Apitool.Environment newEnv) {
        // 保存新环境设置
        Apitool.setEnvironment(this, newEnv);

        // 显示切换成功提示
        Toast.makeText(this,
                "已切换到" + newEnv.getDisplayName() + "，应用即将重启",
                Toast.LENGTH_LONG).show();

        // 清理用户状态，确保重新登录
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        // After Apitool stores the new environment, all "userInfo" preferences are cleared, so the
        // restarted app starts with no signed-in user. The clear uses apply and is written in the
        // background.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();

        // 延迟重启应用
        new Handler().postDelayed(new Runnable() {
            // restartApp runs 1 500 ms later on the main looper, which leaves time for the long
            // toast to show.
            @Override
            public void run() {
                restartApp();
            }
        }, 1500);
    }

    /**
     * 显示环境信息
     */
    private void showEnvironmentInfo() {
        // Read-only view of the current environment's name, API base URL and WebSocket URL,
        // followed by fixed descriptions of the three environments.
        Apitool.Environment currentEnv = Apitool.getCurrentEnvironment();
        StringBuilder info = new StringBuilder();
        info.append("当前环境: ").append(currentEnv.getDisplayName()).append("\n\n");
        info.append("API地址: ").append(Apitool.getBaseUrl()).append("\n\n");
        info.append("WebSocket: ").append(Apitool.getWebSocketUrl()).append("\n\n");
        info.append("环境说明:\n");
        info.append("• 测试环境 - 用于功能测试\n");
        info.append("• 预发布环境 - 用于上线前验证\n");
        info.append("• 生产环境 - 正式线上环境");
        
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("环境信息")
                .setMessage(info.toString())
                .setPositiveButton("确定", null)
                .show();

        // 调整对话框大小
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.85);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 重启应用
     */
    private void restartApp() {
        // Starts MainActivity with NEW_TASK and CLEAR_TOP, then kills the process. The start is
        // handed to the system before the kill, so MainActivity comes up in a new process that
        // reads the newly saved environment.
        try {
            // 创建重启Intent
            Intent restartIntent = new Intent(this, MainActivity.class);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                                 Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(restartIntent);

            // 杀死当前进程
            android.os.Process.killProcess(android.os.Process.myPid());
            // Reached only if killProcess returns. If anything before this throws, the catch
            // relaunches the app's launcher activity and finishes this one.
            System.exit(0);

        } catch (Exception e) {
            Log.e(TAG, "重启应用失败", e);
            // 如果重启失败，至少退出到主页面
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }
    
    /**
     * 获取屏幕尺寸信息
     */
    private String getScreenSize() {
        // Returns width × height in pixels of the default display, for example "1080×2400".
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels + "×" + displayMetrics.heightPixels;
    }
    
    /**
     * 获取应用版本信息
     */
    private String getAppVersion() {
        // Reads this app's own package info; the lookup failing falls back to the "未知" text.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "未知";
        }
    }


    /**
     * 权限说明对话框
     */
    private void showPermissionExplanationDialog() {
        // The positive button checks the grants again at tap time rather than reusing
        // requestAllPower's results. On API 29+ storage is always passed as granted, so only the
        // camera can be requested there.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("权限使用说明")
                .setMessage("为了提供头像修改功能，我们需要申请以下权限：\n\n" +
                        "• 相机权限 - 用于拍摄新的头像照片\n" +
                        "• 存储权限 - 用于选择相册中的照片作为头像\n\n" +
                        "我们承诺仅在此功能中使用这些权限，不会用于其他目的。")
                .setPositiveButton("同意并继续", (dialogInterface, i) -> {
                    // 直接请求未授予的权限
                    requestPermissionsDirectly(
                            ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    );
                })
                .setNegativeButton("取消", (dialogInterface, i) -> {
                    Toast.makeText(this, "需要权限才能修改头像", Toast.LENGTH_SHORT).show();
                })
                .setCancelable(false)
                .show();
        
        adjustDialogSize(dialog);
    }

    //-----------------------------------修改密码-------------------------

    //手机号格式校验
    String bPhoneNumber = "^1[3-9]\\d{9}$";

    /**
     * The pattern ^1[3-9]\d{9}$ needs exactly 11 digits: a 1, then a digit from 3 to 9, then nine
     * more digits. "15012345678" matches; "12012345678" fails on the second digit. The anchors
     * make find() behave as a whole-string match.
     */
    private boolean isPhoneSure(String str) {
        //匹配手机号
        Pattern pattern = Pattern.compile(bPhoneNumber);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    /**
     * Refreshes the device tag first, then requests a code for phoneNumber. The PublicBean carries
     * no user id, and the type string is sent as "androidsetpassword". A parsed PhoneCodeBean goes
     * to updatePhoneCodeUI.
     */
    private void getPhoneCode() {
        getPhoneOnlyTag();
        PublicBean publicBean = new PublicBean(deviceId, null);
        RegisterAndLoginBean registerAndLoginBean = new RegisterAndLoginBean();
        RegisterAndLoginBean.Data data1 = new RegisterAndLoginBean.Data(phoneNumber, "androidsetpassword", publicBean);
        registerAndLoginBean.setData(data1);
        
        // 使用BaseActivity网络请求方法
        sendEncryptedPostRequest(Apitool.getPhoneVCodeUrl(), registerAndLoginBean.getData(), 
                PhoneCodeBean.class, new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "onResponse获取验证码: " + data);
                        if (data instanceof PhoneCodeBean) {
                            PhoneCodeBean bean = (PhoneCodeBean) data;
                            updatePhoneCodeUI(bean);
                        }
                    }
                    
                    @Override
                    public void onFailure(Exception error) {
                        Log.d(TAG, "onFailure获取验证码: " + error.getMessage());
                    }
                    
                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError获取验证码: " + errorMessage);
                    }
                });
    }

    /**
     * A 200 reply with non-empty data disables the label, so no new request can start while the
     * countdown runs. A 200 reply with empty data resets the label, cancels the countdown and asks
     * for a valid number. Any other code shows the server's message.
     */
    private void updatePhoneCodeUI(PhoneCodeBean phoneCodeBean) {
        if (phoneCodeBean != null) {
            if (phoneCodeBean.getCode() == 200) {
                if (phoneCodeBean.getData() != null && !phoneCodeBean.getData().isEmpty()) {
                    tvTime.setEnabled(false);  //不能继续点击
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SettingActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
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
}
