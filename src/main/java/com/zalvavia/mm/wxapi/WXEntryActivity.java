/*
 * Receives the callbacks that the WeChat open SDK routes to this activity and turns them into app
 * actions. onCreate and onNewIntent hand each intent to the IWXAPI, which calls back onResp;
 * onResp then sends the response to share, payment or login handling by its type. Login chains two
 * encrypted POSTs through sendEncryptedPostRequest: wxLogin trades the auth code for tokens,
 * getUserInfo fetches the profile, and updateUserInfoUI picks the next screen. Every step shares
 * state through the "userInfo" SharedPreferences file, reading keys such as phone, ID and deviceId
 * and writing tokens, profile fields and flags. Share and payment results show a toast and finish
 * the activity, while the login path starts another activity instead.
 */
package com.zalvavia.mm.wxapi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.activity.BingPnoneNumberActivity;
import com.zalvavia.mm.activity.ShowActivity;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SetChangeBindBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.bean.UserInfoMessageBean;
import com.zalvavia.mm.bean.WxLoginBean;
import com.zalvavia.mm.bean.WxLoginSuccessBean;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.tool.ParameterTool;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    /**
     * Created once in onCreate and reused by onNewIntent, so onNewIntent depends on onCreate
     * having already run on this instance.
     */
    private IWXAPI iwxapi;
    /**
     * Only written from getAccessToken's OkHttp callback on a background thread, so it stays null
     * until that request returns a parsable openid.
     */
    private String openId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 创建微信API实例
        iwxapi = WXAPIFactory.createWXAPI(this, ParameterTool.APP_ID, true);
        // The API has to exist before the handleIntent call below, which reads the SDK's data from
        // the launch intent and calls back onReq or onResp on this handler.
        Log.e(TAG, "onCreate: " + iwxapi);
        // 从启动该Activity的Intent中获取Intent，并传递给微信API处理
        iwxapi.handleIntent(getIntent(), this);
    }

    /**
     * Runs when an existing instance receives another SDK intent; setIntent makes later getIntent
     * calls see the new one, and the same iwxapi dispatches it, so a second response still reaches
     * onResp.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        iwxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // 处理微信请求不需要回调
    }


    @Override
    public void onResp(BaseResp baseResp) {
        Log.e(TAG, "onResp1: " + baseResp.errCode + "baseResp.getType()" + baseResp.getType());
        // Dispatch is by getType(); any type not matched here falls through with no action, which
        // leaves the activity open.
        switch (baseResp.getType()) {
            // Type 26 is sent to the same payment handler as COMMAND_PAY_BY_WX.
            case 26:
                handlePaymentResponse(baseResp);
                break;
            case ConstantsAPI.COMMAND_SENDAUTH:
                handleLoginResponse(baseResp);
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                handlePaymentResponse(baseResp);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                handleShareResponse(baseResp);
                break;
        }
    }

    /**
     * 处理分享响应
     */
    private void handleShareResponse(BaseResp resp) {
        // Each result code maps to exactly one toast message, and the finish() after the switch
        // runs for every outcome, so the activity always closes after a share result.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                runOnUiThread(() -> Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show());
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                runOnUiThread(() -> Toast.makeText(this, "分享已取消", Toast.LENGTH_SHORT).show());
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                runOnUiThread(() -> Toast.makeText(this, "分享被拒绝", Toast.LENGTH_SHORT).show());
                break;
            default:
                runOnUiThread(() -> Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show());
                break;
        }
        finish();
    }


    private void handlePaymentResponse(BaseResp resp) {
        Log.e(TAG, "handlePaymentResponse: " + resp.errCode);
        // Only ERR_OK stores anything, writing pay=1 to userInfo inside the posted runnable;
        // cancel, deny and other codes only log and toast, and finish() runs for every branch.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.e(TAG, "微信收款成功");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WXEntryActivity.this, "收款成功", Toast.LENGTH_SHORT).show();
                        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("pay", 1);
                        editor.commit();
                    }
                });
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.e(TAG, "用户取消收款");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WXEntryActivity.this, "收款已取消", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.e(TAG, "收款被拒绝");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WXEntryActivity.this, "收款被拒绝", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            default:
                Log.e(TAG, "收款失败，错误码: " + resp.errCode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WXEntryActivity.this, "收款失败", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
        finish(); // 结束当前Activity
    }


    private void handleLoginResponse(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.e(TAG, "onResp1: " + baseResp.errCode);
                // The cast is valid because onResp only routes COMMAND_SENDAUTH responses here,
                // and those arrive as SendAuth.Resp.
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                Log.e(TAG, "onResp2: " + resp);
                Log.e(TAG, "onResp3: " + resp.code);
                SharedPreferences bojiangCancellation = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                // When isChage is true the code below still stores wxCode but makes no network
                // call and just finishes; the default false means a missing key leads to the login
                // requests.
                boolean isBojiangCancellation = bojiangCancellation.getBoolean("isChage", false);
                Log.e(TAG, "onResp: " + isBojiangCancellation);
                if (resp != null) {
                    String wxCode = resp.code;
                    Log.e(TAG, "onResp4: " + isBojiangCancellation + "wxCode" + wxCode);
                    SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The code is committed before branching, so it stays in userInfo even on the
                    // isChage path that finishes without using it.
                    editor.putString("wxCode", wxCode);
                    editor.commit();
                    // A stored non-empty phone means the profile was already saved by
                    // updateUserInfoUI, so only the profile is refreshed with the stored ID (0 if
                    // absent); an empty phone goes through wxLogin first. Example: phone "" leads
                    // to wxLogin, then updateLoginUI, then getUserInfo with the id from the
                    // server.
                    String phone = sharedPreferences.getString("phone", "");
                    int id = sharedPreferences.getInt("ID", 0);
                    // mId and wxAppid are read here only for the log line below.
                    int mId = sharedPreferences.getInt("mId", 0);
                    String wxAppid = sharedPreferences.getString("wxAppid", "");
                    Log.e(TAG, "onResp: " + id + mId + "wxAppid" + wxAppid + "wxCode" + wxCode);
                    if (isBojiangCancellation) {
                        finish();
                    } else {
                        if (phone != null && !phone.isEmpty()) {
                            getUserInfo(id);
                        } else {
                            wxLogin(wxCode);
                        }
                    }
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 用户取消，跳转到展示页面
                Log.e(TAG, "onResp5: ");
                // Unlike the deny and default branches, the cancel branch opens ShowActivity and
                // does not call finish().
                Intent intent = new Intent(this, ShowActivity.class);
                startActivity(intent);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 用户拒绝授权
                Log.e(TAG, "onResp6: ");
                finish();
                break;
            default:
                Log.e(TAG, "onResp7: ");
                finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        // Called before super.onPause so that leaving this activity runs with no transition
        // animation.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    private void wxLogin(String code) {
        // The deviceId defaults to an empty string when the key is missing.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString("deviceId", "");
        Log.e(TAG, "wxLogin: " + deviceId);
        // The user id is null here because the server assigns it only in the login response.
        PublicBean publicBean = new PublicBean(deviceId, null);
        WxLoginBean wxLoginBean = new WxLoginBean();
        WxLoginBean.Data wxData = new WxLoginBean.Data(code, publicBean);
        wxLoginBean.setData(wxData);
        // Only the Data part of the bean is sent, and the response is parsed into
        // WxLoginSuccessBean; failure and error are only logged, so the user gets no feedback on
        // this path and the activity stays open.
        sendEncryptedPostRequest(Apitool.getWxLoginUrl(), wxLoginBean.getData(), WxLoginSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                //成功
                Log.d(TAG, "onResponse微信授权登录: " + data);
                if (data instanceof WxLoginSuccessBean) {
                    WxLoginSuccessBean wxLoginSuccessBean = (WxLoginSuccessBean) data;
                    updateLoginUI(wxLoginSuccessBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                //失败
                Log.d(TAG, "onFailure微信授权登录: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                //错误
                Log.d(TAG, "onError微信授权登录: " + errorMessage);
            }
        });
    }

    private void updateLoginUI(WxLoginSuccessBean wxLoginSuccessBean) {
        if (wxLoginSuccessBean != null) {
            // Only code 200 with non-empty data stores tokens; any other code shows the server's
            // message and stores nothing.
            if (wxLoginSuccessBean.getCode() == 200) {
                if (wxLoginSuccessBean.getData() != null && !wxLoginSuccessBean.getData().toString().equals("")) {
                    int id = wxLoginSuccessBean.getData().getId();
                    // 获取当前时间戳（秒级）
                    long currentTime = System.currentTimeMillis() / 1000;
                    SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("access_token", wxLoginSuccessBean.getData().getToken().getAccess_token());
                    editor.putString("refresh_token", wxLoginSuccessBean.getData().getToken().getRefresh_token());
                    editor.putInt("expires_in", wxLoginSuccessBean.getData().getToken().getExpires_in());
                    editor.putLong("last_token_refresh_time", currentTime); // 记录Token刷新时间
                    // commit writes synchronously, so the tokens are stored before getUserInfo
                    // starts the follow-up request.
                    editor.commit();
                    getUserInfo(id);
                } else {
                    Toast.makeText(WXEntryActivity.this, "你需要重新登录", Toast.LENGTH_LONG).show();
                }
            } else {
                // The server's message is posted to the UI thread because this method may be
                // reached from the network callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WXEntryActivity.this, wxLoginSuccessBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    //获取用户信息
    private void getUserInfo(int id) {
        // Unlike wxLogin, PublicBean here carries the user id, since the profile request is made
        // for a known account.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString("deviceId", "");
        Log.e(TAG, "wxLogin: " + deviceId);
        PublicBean publicBean = new PublicBean(deviceId, id);
        UserInfoBean userInfoBean = new UserInfoBean();
        UserInfoBean.Data data = new UserInfoBean.Data(id, publicBean);
        userInfoBean.setData(data);
        sendEncryptedPostRequest(Apitool.getUserInfoUrl(), userInfoBean.getData(), UserInfoMessageBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "onResponse获取个人信息: " + data);
                // Only a response parsed as UserInfoMessageBean is used; anything else, and every
                // failure or error, is only logged.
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
            public void onError(String errorMessage) {
                Log.d(TAG, "onError获取个人信息: " + errorMessage);
            }
        });
    }

    private void updateUserInfoUI(UserInfoMessageBean userInfoMessageBean) {
        if (userInfoMessageBean != null) {
            // Only code 200 stores the profile and navigates; any other code shows the server
            // message, and in both cases this activity is not finished here.
            if (userInfoMessageBean.getCode() == 200) {
                String name = userInfoMessageBean.getData().getName();
                String headimgurl = userInfoMessageBean.getData().getHeadimgurl();
                String phone = userInfoMessageBean.getData().getPhone();
                String openid = userInfoMessageBean.getData().getOpenid();
                int id = userInfoMessageBean.getData().getId();

                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // These keys feed back into handleLoginResponse: once a non-empty phone is saved,
                // a later login takes the getUserInfo path and skips wxLogin.
                editor.putString("name", name);
                editor.putString("headimgurl", headimgurl);
                editor.putInt("ID", id);
                editor.putInt("identification", userInfoMessageBean.getData().getIdentification());
                editor.putString("phone", phone);
                editor.putString("openId", openid);
                editor.putString("nickname", userInfoMessageBean.getData().getNickname());
                editor.putString("password", userInfoMessageBean.getData().getPassword());
                editor.putString("unionid", userInfoMessageBean.getData().getUnionid());
                editor.putInt("is_department", userInfoMessageBean.getData().getIs_department());
                editor.putInt("identity_service", userInfoMessageBean.getData().getIdentity_service());
                editor.putString("mobile", userInfoMessageBean.getData().getMobile());
                // Both flags are reset on every successful profile fetch, so each login counts as
                // a fresh one whether or not the user had logged in before.
                editor.putBoolean("fresh_login", true); // 标记全新登录
                editor.putBoolean("has_shown_pwd_dialog", false); // 重置弹窗状态
                editor.commit();

                // A saved phone sends the user to ShowActivity; without one the user is sent to
                // the phone binding screen first.
                if (phone != null && !phone.isEmpty()) {
                    Intent it = new Intent(this, ShowActivity.class);
                    startActivity(it);
                } else {
                    bangPhoneNUmber();
                }

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WXEntryActivity.this, userInfoMessageBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    //跳转到绑定手机页面
    private void bangPhoneNUmber() {
        Intent it = new Intent(this, BingPnoneNumberActivity.class);
        // The isBind extra with value 1 is the only data handed to the binding screen.
        it.putExtra("isBind", 1);
        startActivity(it);
    }

    //同步商户的微信绑定信息
    private void getSetWxChangeBinding(int mId, int id, String wxAppid, String openId) {
        // deviceId is not a local here; since this class declares no such field, it comes from a
        // member inherited from BaseActivity, not from SharedPreferences as in the other request
        // builders.
        PublicBean publicBean = new PublicBean(deviceId, id);
        SetChangeBindBean setChangeBindBean = new SetChangeBindBean();
        SetChangeBindBean.Data data = new SetChangeBindBean.Data(mId, id, wxAppid, openId, publicBean);
        setChangeBindBean.setData(data);
        // The response is parsed into CommentSuccessBean, and only its message is shown; nothing
        // is stored.
        sendEncryptedPostRequest(Apitool.getSetWxChangeBindingUrl(), setChangeBindBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                //成功
                Log.d(TAG, "onResponse同步相应商户的微信绑定信息: " + data);
                if (data instanceof CommentSuccessBean) {
                    CommentSuccessBean commentSuccessBean = (CommentSuccessBean) data;
                    Toast.makeText(WXEntryActivity.this, commentSuccessBean.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Exception e) {
                //失败
                Log.d(TAG, "onFailure同步相应商户的微信绑定信息: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                //错误
                Log.d(TAG, "onError同步相应商户的微信绑定信息: " + errorMessage);
            }
        });
    }

    //获取openId
    private void getAccessToken(String code) {
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The app id comes from userInfo and defaults to an empty string when the key is missing.
        String wxAppid = sharedPreferences.getString("wxAppid", "");

        String accessTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" +
                wxAppid + "&secret=YOUR_APP_SECRET&code=" +
                code + "&grant_type=authorization_code";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(accessTokenUrl)
                .build();

        // enqueue runs the request asynchronously, so this method returns before openId is set; a
        // transport failure is silently ignored.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx responses are dropped without reading the body or setting openId.
                if (response.isSuccessful()) {
                    String responseData = response.body().string();
                    // 解析JSON响应，提取openid
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        // getString throws JSONException when the body has no openid field, which
                        // the catch turns into an unchecked exception on the OkHttp callback
                        // thread.
                        String openId = jsonObject.getString("openid");
                        // 将openid保存起来
                        WXEntryActivity.this.openId = openId;
                        Log.e(TAG, "onResponseopenId: " + WXEntryActivity.this.openId);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * 跳转到微信（本地处理）
     */
    protected void launchUrlInWechat(final String url) {
        // isActivityValid is checked before any UI work, so nothing is posted once the activity is
        // no longer valid.
        if (!isActivityValid()) {
            Log.w(TAG, "Activity无效，取消跳转");
            return;
        }

        runOnUiThread(() -> {
            try {
                // Null or empty strings and any URL not beginning with "http" are rejected; the
                // prefix test also accepts https.
                if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                    showToast("链接地址不合法");
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Restricting the intent to the WeChat package makes resolveActivity return null
                // when that app is missing, which triggers the dialog fallback below.
                intent.setPackage("com.tencent.mm");

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    showWechatNotInstalledDialog(url);
                }
            } catch (Exception e) {
                Log.e(TAG, "launchUrlInWechat error: ", e);
                showToast("打开失败");
            }
        });
    }

    /**
     * 显示未安装微信提示
     */
    private void showWechatNotInstalledDialog(final String url) {
        // Validity is checked again because showing a dialog on a finishing or destroyed activity
        // throws a window token error.
        if (!isActivityValid()) return;

        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("您尚未安装微信，是否使用浏览器打开？")
                .setPositiveButton("浏览器打开", (dialog, which) -> {
                    // The fallback intent has no package set, so Android chooses any app that can
                    // view the URL; no resolveActivity check is made here.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
