/*
 * Shows the anchor push screen, which only runs the push SDK's licence check. onCreate binds the
 * close button and a result text, sets a static licence listener and then registers the SDK. A
 * licence error is written into the text on the UI thread, and onDestroy clears the listener. The
 * static launcher opens the page with an empty intent.
 */
package com.zalvavia.mm.live.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alivc.live.pusher.AlivcLiveBase;
import com.alivc.live.pusher.AlivcLiveBaseListener;
import com.alivc.live.pusher.AlivcLivePushConfig;
import com.alivc.live.pusher.AlivcLivePushConstants;
import com.alivc.live.pusher.AlivcPreviewOrientationEnum;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;

import java.util.ArrayList;

/**
 * 主播推流页，由 HostLiveActivity 打开。
 * 推流前先做推流 SDK 的授权校验；校验不通过时只显示原因，不开始推流。
 */
public class PushConfigActivity extends BaseActivity {
    private static final String TAG = "PushConfigActivity";
    private ImageView ivCloseLive;
    private TextView textMsg;

    /**
     * The parameter list is the one HostLiveActivity calls with. None of the settings is passed on,
     * since pushing never gets past the licence check.
     */
    public static void startActivity(Activity activity, AlivcLivePushConfig alivcLivePushConfig, String url,
                                     boolean async, boolean audioOnly, boolean videoOnly,
                                     AlivcPreviewOrientationEnum orientation, int cameraId, boolean isFlash,
                                     String authTime, String privacyKey, boolean mixStream, boolean externMainStream,
                                     boolean beautyOn, int fps, ArrayList waterMarkInfos) {
        // The intent carries no extras, so onCreate reads nothing from it.
        Intent intent = new Intent(activity, PushConfigActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_config);
        ivCloseLive = findViewById(R.id.iv_close_live);
        textMsg = findViewById(R.id.text_msg);

        // Closing only finishes the page; this class starts no push state that would need
        // stopping.
        ivCloseLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 授权校验，结果可能在任意线程回调
        AlivcLiveBase.setListener(new AlivcLiveBaseListener() {
            @Override
            public void onLicenceCheck(AlivcLivePushConstants.AlivcLiveLicenseCheckResultCode result, String reason) {
                Log.e(TAG, "onLicenceCheck: " + result + ", " + reason);
                // Only the licence-error code changes the screen; every other result, success
                // included, is only logged, so the text keeps its layout value.
                if (result == AlivcLivePushConstants.AlivcLiveLicenseCheckResultCode.AlivcLiveLicenseCheckResultCodeLicenseError) {
                    runOnUiThread(() -> textMsg.setText("推流授权校验未通过，无法开始直播：" + reason));
                }
            }
        });
        // Runs after setListener, so the listener is already in place when the SDK is registered;
        // the check result comes back through onLicenceCheck.
        AlivcLiveBase.registerSDK();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 监听器是静态持有的，页面销毁后不再持有本页面
        AlivcLiveBase.setListener(null);
    }
}
