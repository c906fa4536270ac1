package com.zalvavia.mm.live.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alivc.live.commonutils.FastClickUtil;
import com.alivc.live.pusher.AlivcLivePushConfig;
import com.alivc.live.pusher.AlivcPreviewOrientationEnum;
import com.alivc.live.pusher.AlivcResolutionEnum;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;

import java.io.File;
import java.util.ArrayList;

public class HostLiveActivity extends BaseActivity {

  private static final String TAG = "HostLiveActivity";
  private static final int REQ_CODE_PERMISSION = 0x1111;
  private android.widget.ImageView ivBack;
  private android.widget.ImageView ivQrCode;
  private android.widget.EditText etLiveUrl;
  private android.widget.TextView tvStartLive;
  private com.alivc.live.pusher.AlivcLivePushConfig mAlivcLivePushConfig;
  private com.alivc.live.pusher.AlivcPreviewOrientationEnum mOrientationEnum;
  /**
   * The camera index handed to the push screen. It is separate from the scanner, which always uses
   * camera 0.
   */
  private int mCameraId;
  private boolean isFlash;
  private java.lang.String mAuthTimeStr;
  private java.lang.String mPrivacyKeyStr;
  private boolean mMixStream;
  private int mFpsConfig;
  private com.alivc.live.pusher.AlivcResolutionEnum mDefinition;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_host_live);
    mOrientationEnum = AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT;
    mCameraId = 1;
    isFlash = false;
    mAuthTimeStr = "";
    mPrivacyKeyStr = "";
    mMixStream = false;
    mFpsConfig = 25;
    mDefinition = AlivcResolutionEnum.RESOLUTION_540P;
    mAlivcLivePushConfig = new AlivcLivePushConfig();
    // The config was just created, so this tests its default preview orientation, not
    // mOrientationEnum. Either landscape value picks the images with the _land suffix.
    if (mAlivcLivePushConfig.getPreviewOrientation()
        == AlivcPreviewOrientationEnum.ORIENTATION_LANDSCAPE_HOME_RIGHT.getOrientation()
        || mAlivcLivePushConfig.getPreviewOrientation()
        == AlivcPreviewOrientationEnum.ORIENTATION_LANDSCAPE_HOME_LEFT.getOrientation()){
      // Both paths sit under the app's internal files directory, for example
      // <filesDir>/alivc_resource/poor_network_land.png.
      mAlivcLivePushConfig.setNetworkPoorPushImage(getFilesDir().getPath() + File.separator + "alivc_resource/poor_network_land.png");
      mAlivcLivePushConfig.setPausePushImage(getFilesDir().getPath() + File.separator + "alivc_resource/background_push_land.png");
    }else {
      mAlivcLivePushConfig.setNetworkPoorPushImage(getFilesDir().getPath() + File.separator + "alivc_resource/poor_network.png");
      mAlivcLivePushConfig.setPausePushImage(getFilesDir().getPath() + File.separator + "alivc_resource/background_push.png");
    }
    mAlivcLivePushConfig.setMediaProjectionPermissionResultData(null);
    init();
    // This must run after init, because the listeners are attached to the views that init looks
    // up.
    linish();
  }

  private void init() {

    ivBack = (ImageView) findViewById(R.id.iv_back);
    ivQrCode = findViewById(R.id.iv_qr_code);
    etLiveUrl = findViewById(R.id.et_live_url);
    tvStartLive = findViewById(R.id.tv_start_live);
  }

  private void linish() {

    ivBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    ivQrCode.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without camera permission this tap only requests it and does not start a scan.
        if (ContextCompat.checkSelfPermission(HostLiveActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
          // 若未授权，请求权限
          ActivityCompat.requestPermissions(HostLiveActivity.this,
                  new String[]{Manifest.permission.CAMERA},
                  REQ_CODE_PERMISSION);
        } else {
          // 已有权限，直接启动
          IntentIntegrator integrator = new IntentIntegrator(HostLiveActivity.this);
          integrator.setDesiredBarcodeFormats("QR_CODE"); // 指定二维码类型（也可不用）
          integrator.setPrompt("请将二维码对准，保持清晰"); // 提示文字
          integrator.setCameraId(0); // 0 是后置摄像头
          integrator.setBeepEnabled(true); // 扫描成功后发出声音
          integrator.setBarcodeImageEnabled(true);
          integrator.initiateScan(); // 启动扫描
        }
      }
    });
    etLiveUrl.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s.toString() != null) {
          // #5c000000 is black with alpha 0x5c (92 of 255), so the text becomes translucent after
          // any edit, including setText from a scan.
          etLiveUrl.setTextColor(Color.parseColor("#5c000000"));
        }
      }
    });


    tvStartLive.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The tap is ignored while FastClickUtil.isProcessing() returns true.
        if (FastClickUtil.isProcessing()) {
          return;
        }
        // getPushConfig returns null for an empty URL. When the URL is present it also applies
        // mDefinition as the resolution before the launch below.
        if (getPushConfig() == null) {
          return;
        }

        // This is a raw, empty list, so no watermark entries are passed on.
        ArrayList waterMarkInfos = new ArrayList<>();

        // The check uses contains, not startsWith, so the scheme may appear anywhere in the text.
        // Any other URL makes the tap do nothing.
        if (etLiveUrl.getText().toString().contains("rtmp://")
                || etLiveUrl.getText().toString().contains("artc://")) {
          checkModelAndRun(new Runnable() {
            @Override
            public void run() {
              Log.e("TAG", "mAlivcLivePushConfig: " + mAlivcLivePushConfig + "url" + etLiveUrl.getText().toString() + "mOrientationEnum" + mOrientationEnum + "mCameraId" + mCameraId + "isFlash" + isFlash + "mAuthTimeStr" + mAuthTimeStr + "mPrivacyKeyStr" + mPrivacyKeyStr + "mMixStream" + mMixStream + "mAlivcLivePushConfig.isExternMainStream()" + mAlivcLivePushConfig.isExternMainStream() + "mLivePushSettingView.enableBeauty()" + true + "mFpsConfig" + mFpsConfig + "waterMarkInfos" + waterMarkInfos);
              // The arguments are positional; the literal flags and values must keep the order
              // that PushConfigActivity.startActivity declares.
              PushConfigActivity.startActivity(
                      HostLiveActivity.this,
                      mAlivcLivePushConfig,
                      etLiveUrl.getText().toString(),
                      true,
                      false,
                      true,
                      mOrientationEnum,
                      mCameraId,
                      isFlash,
                      mAuthTimeStr,
                      mPrivacyKeyStr,
                      mMixStream,
                      mAlivcLivePushConfig.isExternMainStream(),
                      true,
                      mFpsConfig,
                      waterMarkInfos);
            }
          });
        }
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A null result means this activity result did not come from the ZXing scan, so it is handed
    // to super.
    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    if (result != null) {
      Log.d(TAG, "扫描结果内容: " + result.getContents());
      Log.d(TAG, "格式: " + result.getFormatName());

      // The result has null contents when the scan ends without a code being read, for example
      // when the user backs out.
      if (result.getContents() == null) {
        Toast.makeText(this, "扫描已取消", Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, "扫描结果: " + result.getContents(), Toast.LENGTH_LONG).show();
        // Setting the text fires the TextWatcher above, which recolors the field.
        etLiveUrl.setText(result.getContents());
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private AlivcLivePushConfig getPushConfig() {

    // Only the empty string is rejected here; the scheme check happens in the click handler.
    if (etLiveUrl.getText().toString().isEmpty()) {
      return null;
    }
    mAlivcLivePushConfig.setResolution(mDefinition);
    return mAlivcLivePushConfig;
  }

  private void checkModelAndRun(final Runnable runnable){
      // The runnable runs at once on the calling thread, which is the UI thread for the click
      // handler.
      runnable.run();
  }
}
