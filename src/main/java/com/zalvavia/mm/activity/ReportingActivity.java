/*
 * Lets the user file a report against another user: choose one of six categories, write up to 200
 * characters, attach one to nine images, then submit. Images come from the camera or the gallery
 * after a permission check, are saved as JPEG files, and each one starts uploading as soon as it
 * is added; the URL the server returns is stored on its list item. The selectedImages list is
 * shared by the adapter, the upload callbacks and the submit step. Submitting is refused until
 * every item holds an uploaded URL, and a report the server accepts closes the screen.
 */
package com.zalvavia.mm.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.SelectedImageAdapter;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.ReportingBean;
import com.zalvavia.mm.bean.UpLoadFileBean;
import com.zalvavia.mm.bean.UpLoadFileResultBean;
import com.zalvavia.mm.dialog.ChangeHeadBottomDialog;
import com.zalvavia.mm.tool.AES128ECB;
import com.zalvavia.mm.tool.Apitool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Setup happens once in onCreate: views are bound first, then listeners are attached, then the
 * inherited getPhoneOnlyTag runs. The reported user id is read later, in onResume, so it is known
 * before the user can press send.
 */
public class ReportingActivity extends BaseActivity {
    private static final String TAG="ReportingActivity";
    private ImageView ivBack;
    private TextView tvViolationShop;
    private TextView tvInformationLeaks;
    private TextView tvMessageMore;
    private TextView tvFraud;
    private TextView tvInappropriateRemarks;
    private TextView tvObscenePornography;
    private String feedBackMessage;
    private EditText etFeedBack;
    private TextView tvFeedInputText;
    private TextView tvFeedAllText;
    private ImageView ivAdd;
    private RelativeLayout rlAddImage;
    private TextView tvSendNo;

    /**
     * Horizontal strip of the chosen images; its adapter also raises the add-image and
     * remove-image callbacks handled in init.
     */
    private RecyclerView rvSelectedImages;
    private SelectedImageAdapter selectedImageAdapter;
    /**
     * Ordered list of the chosen images. The index of an item here is the position the adapter
     * reports, and the order here is also the order of the comma-joined URLs sent with the report.
     */
    private List<SelectedImageAdapter.SelectedImageItem> selectedImages = new ArrayList<>();
    /**
     * Report category sent with the report, from 1 to 6; each category TextView in linish sets its
     * own value. It starts at 1 if no category is tapped.
     */
    private int type=1;
    private UpLoadFileResultBean upLoadFileResultBean;

    /**
     * Holds only the server-rejection toast from updateReportingUI, so onPause and onDestroy can
     * cancel it; the other toasts are not tracked here.
     */
    private Toast mCurrentToast;

    /**
     * Upper limit checked by the add-image callback before any permission flow starts; it counts
     * every item in the list, uploaded or not.
     */
    private static final int MAX_IMAGE_COUNT = 9;
    /**
     * Id of the user being reported, taken from the launching Intent; it stays 0 when the extra is
     * missing.
     */
    private int beReportUserId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporting);
        init();
        linish();
        // Runs after init and linish have finished, so every view and listener already exists by
        // the time this inherited call is made.
        getPhoneOnlyTag();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume rather than once in onCreate. A missing "be_report_user_id" extra
        // gives 0, and that 0 is sent unchanged in the report.
        beReportUserId = getIntent().getIntExtra("be_report_user_id",0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the tracked toast so a server message does not stay on screen after the activity
        // is gone; the field is cleared so a later cancel does not act on a stale toast.
        if (mCurrentToast != null) {
            mCurrentToast.cancel();
            mCurrentToast = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also cancels on pause, so the message disappears as soon as the screen leaves the
        // foreground, not only when it is destroyed.
        if (mCurrentToast != null) {
            mCurrentToast.cancel();
            mCurrentToast = null;
        }
    }

    /**
     * Binds every view and wires the image adapter to selectedImages. It must run before linish,
     * which attaches listeners to the fields bound here.
     */
    private void init(){
        ivBack=findViewById(R.id.iv_back);
        tvViolationShop=findViewById(R.id.tv_violation_shop);
        tvInformationLeaks=findViewById(R.id.tv_information_leaks);
        tvMessageMore=findViewById(R.id.tv_message_more);
        tvFraud=findViewById(R.id.tv_fraud);
        tvInappropriateRemarks=findViewById(R.id.tv_inappropriate_remarks);
        tvObscenePornography=findViewById(R.id.tv_obscene_pornography);
        ivAdd=findViewById(R.id.iv_add);
        tvSendNo=findViewById(R.id.tv_send_no);
        tvFeedInputText =findViewById(R.id.tv_feed_input_text);
        tvFeedAllText=findViewById(R.id.tv_feed_all_text);
        etFeedBack=findViewById(R.id.et_feed_back);
        rlAddImage=findViewById(R.id.rl_add_image);

        // 初始化 RecyclerView
        rvSelectedImages = findViewById(R.id.rv_selected_images);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvSelectedImages.setLayoutManager(layoutManager);

        // The adapter is built with the same list object this activity later changes, which is why
        // every change to selectedImages is followed by a notify call on the adapter.
        selectedImageAdapter = new SelectedImageAdapter(this, selectedImages);
        rvSelectedImages.setAdapter(selectedImageAdapter);

        selectedImageAdapter.setOnImageRemoveListener(new SelectedImageAdapter.OnImageRemoveListener() {
            @Override
            public void onRemoveImage(int position) {
                removeSelectedImage(position);
            }
        });

        // 设置添加按钮点击事件
        selectedImageAdapter.setOnAddImageListener(new SelectedImageAdapter.OnAddImageListener() {
            @Override
            public void onAddImage(View view) {
                // Inherited guard against repeated taps, so a double tap cannot open two
                // permission flows or two choosers.
                if (isViewFastClick(view)){
                    return;
                }
                // With 9 items present a tenth tap stops here with a toast; with 8 items the flow
                // continues to requestAllPower.
                if (selectedImages.size() >= MAX_IMAGE_COUNT) {
                    showToast("最多只能选择9张图片");
                    return;
                }
                requestAllPower();
            }
        });
    }
    // 删除选中的图片
    private void removeSelectedImage(int position) {
        if (position >= 0 && position < selectedImages.size()) {
            selectedImages.remove(position);
            // A full refresh is used because every item after the removed one shifts down by one
            // position.
            selectedImageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Attaches every click and text listener. Each category button writes its own type value and
     * applies the selected style to itself, while resetting the other five to the default style,
     * so exactly one category looks selected.
     */
    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvViolationShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Category 1. The same block repeats below for categories 2 to 6, each changing
                // only which view gets the selected drawable and text color.
                type = 1;
                tvViolationShop.setTextColor(Color.parseColor("#ffdc2626"));
                tvViolationShop.setBackgroundResource(R.drawable.background_feed_back_check_bg);
                tvInformationLeaks.setTextColor(Color.parseColor("#ff101828"));
                tvInformationLeaks.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvMessageMore.setTextColor(Color.parseColor("#ff101828"));
                tvMessageMore.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvFraud.setTextColor(Color.parseColor("#ff101828"));
                tvFraud.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvInappropriateRemarks.setTextColor(Color.parseColor("#ff101828"));
                tvInappropriateRemarks.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvObscenePornography.setTextColor(Color.parseColor("#ff101828"));
                tvObscenePornography.setBackgroundResource(R.drawable.background_feed_back_bg);
            }
        });

        tvInformationLeaks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 2;
                tvInformationLeaks.setTextColor(Color.parseColor("#ffdc2626"));
                tvInformationLeaks.setBackgroundResource(R.drawable.background_feed_back_check_bg);
                tvViolationShop.setTextColor(Color.parseColor("#ff101828"));
                tvViolationShop.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvMessageMore.setTextColor(Color.parseColor("#ff101828"));
                tvMessageMore.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvFraud.setTextColor(Color.parseColor("#ff101828"));
                tvFraud.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvInappropriateRemarks.setTextColor(Color.parseColor("#ff101828"));
                tvInappropriateRemarks.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvObscenePornography.setTextColor(Color.parseColor("#ff101828"));
                tvObscenePornography.setBackgroundResource(R.drawable.background_feed_back_bg);
            }
        });

        tvMessageMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 3;
                tvMessageMore.setTextColor(Color.parseColor("#ffdc2626"));
                tvMessageMore.setBackgroundResource(R.drawable.background_feed_back_check_bg);
                tvViolationShop.setTextColor(Color.parseColor("#ff101828"));
                tvViolationShop.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvInformationLeaks.setTextColor(Color.parseColor("#ff101828"));
                tvInformationLeaks.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvFraud.setTextColor(Color.parseColor("#ff101828"));
                tvFraud.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvInappropriateRemarks.setTextColor(Color.parseColor("#ff101828"));
                tvInappropriateRemarks.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvObscenePornography.setTextColor(Color.parseColor("#ff101828"));
                tvObscenePornography.setBackgroundResource(R.drawable.background_feed_back_bg);
            }
        });

        tvFraud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 4;
                tvFraud.setTextColor(Color.parseColor("#ffdc2626"));
                tvFraud.setBackgroundResource(R.drawable.background_feed_back_check_bg);
                tvViolationShop.setTextColor(Color.parseColor("#ff101828"));
                tvViolationShop.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvInformationLeaks.setTextColor(Color.parseColor("#ff101828"));
                tvInformationLeaks.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvMessageMore.setTextColor(Color.parseColor("#ff101828"));
                tvMessageMore.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvInappropriateRemarks.setTextColor(Color.parseColor("#ff101828"));
                tvInappropriateRemarks.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvObscenePornography.setTextColor(Color.parseColor("#ff101828"));
                tvObscenePornography.setBackgroundResource(R.drawable.background_feed_back_bg);
            }
        });

        tvInappropriateRemarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 5;
                tvInappropriateRemarks.setTextColor(Color.parseColor("#ffdc2626"));
                tvInappropriateRemarks.setBackgroundResource(R.drawable.background_feed_back_check_bg);
                tvViolationShop.setTextColor(Color.parseColor("#ff101828"));
                tvViolationShop.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvInformationLeaks.setTextColor(Color.parseColor("#ff101828"));
                tvInformationLeaks.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvMessageMore.setTextColor(Color.parseColor("#ff101828"));
                tvMessageMore.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvFraud.setTextColor(Color.parseColor("#ff101828"));
                tvFraud.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvObscenePornography.setTextColor(Color.parseColor("#ff101828"));
                tvObscenePornography.setBackgroundResource(R.drawable.background_feed_back_bg);
            }
        });

        tvObscenePornography.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 6;
                tvObscenePornography.setTextColor(Color.parseColor("#ffdc2626"));
                tvObscenePornography.setBackgroundResource(R.drawable.background_feed_back_check_bg);
                tvViolationShop.setTextColor(Color.parseColor("#ff101828"));
                tvViolationShop.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvInformationLeaks.setTextColor(Color.parseColor("#ff101828"));
                tvInformationLeaks.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvMessageMore.setTextColor(Color.parseColor("#ff101828"));
                tvMessageMore.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvFraud.setTextColor(Color.parseColor("#ff101828"));
                tvFraud.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvInappropriateRemarks.setTextColor(Color.parseColor("#ff101828"));
                tvInappropriateRemarks.setBackgroundResource(R.drawable.background_feed_back_bg);
            }
        });

        etFeedBack.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Kept in a field so getReporting can send the latest text without reading the
                // EditText again; it stays null until the user types for the first time.
                feedBackMessage = s.toString();
                Log.e(TAG, "afterTextChanged用户反馈建议: " + feedBackMessage);

                // Caps input at 200 characters. Pasting 250 characters keeps the first 200 and
                // calls setText, which runs this watcher again with 200 characters. That nested
                // pass does not enter this branch, so it cannot loop. The cursor is then moved to
                // the end of the shortened text.
                if (feedBackMessage!=null&&feedBackMessage.length()>200){
                    String subFeedBackMessage = feedBackMessage.substring(0,200);
                    etFeedBack.setText(subFeedBackMessage);
                    etFeedBack.setSelection(subFeedBackMessage.length());
                    feedBackMessage = subFeedBackMessage;
                }
                // Updates the character counter from the possibly shortened text, so after the
                // 250-character paste above it shows 200.
                if (feedBackMessage!=null){
                    if (feedBackMessage.length()>200){
                        tvFeedInputText.setText("200");
                        tvFeedInputText.setTextColor(Color.parseColor("#DC2626"));
                    }else {
                        tvFeedInputText.setText(feedBackMessage.length()+"");
                    }
                }else {
                    tvFeedInputText.setText("0");
                }

                // The send button's look follows whether the field holds any text: red with white
                // text when it does, and the muted style when it is empty.
                if (!TextUtils.isEmpty(s)){
                    tvSendNo.setClickable(true);
                    tvSendNo.setTextColor(Color.parseColor("#ffffffff"));
                    tvSendNo.setBackgroundResource(R.drawable.bg_progress_red);
                }else {
                    tvSendNo.setClickable(false);
                    tvSendNo.setTextColor(Color.parseColor("#5c000000"));
                    tvSendNo.setBackgroundResource(R.drawable.rounded_shape_background);
                }
            }
        });

        // 发送按钮点击事件，检查是否有图片
        tvSendNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image check runs first; getReporting then also requires every image to have
                // finished uploading.
                if (selectedImages.isEmpty()) {
                    showToast("请至少选择一张图片作为证据");
                    return;
                }
                getReporting();
            }
        });
    }


    /**
     * Entry point of the add-image flow. Camera permission is always required. Storage write
     * permission is checked only below Android 10 and is treated as granted on 10 and above. If
     * both are held, the chooser opens at once; otherwise an explanation dialog appears first. Any
     * exception here skips straight to requestBasicPermissionsFallback.
     */
    public void requestAllPower(){
        Log.d(TAG,"开始权限请求流程");

        try {
            int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            boolean hasCameraPermission = (cameraPermission == PackageManager.PERMISSION_GRANTED);

            boolean hasStoragePermission = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                hasStoragePermission = (storagePermission == PackageManager.PERMISSION_GRANTED);
            }

            Log.d(TAG, "权限状态 - 相机: " + hasCameraPermission + ", 存储: " + hasStoragePermission);

            if (hasCameraPermission && hasStoragePermission) {
                Log.d(TAG, "所有权限已授予，显示选择对话框");
                showChoosePicDialog();
            } else {
                showPermissionExplanationDialog();
            }

        } catch (Exception e) {
            Log.e(TAG, "权限请求异常", e);
            requestBasicPermissionsFallback();
        }
    }

    /**
     * Requests only the permissions the caller reported as missing, using request code 1, which
     * onRequestPermissionsResult matches. If nothing is missing, for example because access was
     * granted while the explanation dialog was open, the chooser opens directly.
     */
    private void requestPermissionsDirectly(boolean hasCameraPermission, boolean hasStoragePermission) {
        try {
            List<String> permissionsToRequest = new ArrayList<>();

            if (!hasCameraPermission) {
                permissionsToRequest.add(Manifest.permission.CAMERA);
                Log.d(TAG, "需要请求相机权限");
            }

            // The version check is repeated here, so even a false storage flag never adds the
            // storage permission on Android 10 and above.
            if (!hasStoragePermission && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.d(TAG, "需要请求存储权限");
            }

            if (!permissionsToRequest.isEmpty()) {
                Log.d(TAG, "开始请求权限: " + permissionsToRequest);
                ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), 1);
            } else {
                Log.d(TAG, "无需请求权限，直接显示选择对话框");
                showChoosePicDialog();
            }

        } catch (Exception e) {
            Log.e(TAG, "权限请求异常", e);
            Toast.makeText(this, "权限请求失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used only when the normal check throws. It requests the full set for the running version
     * without first checking what is already granted, and it reuses request code 1, so the result
     * goes through the same handler.
     */
    private void requestBasicPermissionsFallback() {
        Log.w(TAG, "使用降级方案请求权限");
        try {
            String[] permissions;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissions = new String[]{Manifest.permission.CAMERA};
            } else {
                permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }

            ActivityCompat.requestPermissions(this, permissions, 1);
            Log.d(TAG, "降级权限请求完成");

        } catch (Exception fallbackException) {
            Log.e(TAG, "降级权限请求也失败", fallbackException);
            Toast.makeText(this, "权限功能暂时不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the answer to request code 1 from either request path. Other request codes fall
     * through and only the base class sees them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode);

        // The answer can arrive after the user has left the screen; showing a dialog on a
        // finishing or destroyed activity is avoided here.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (requestCode == 1) {
            boolean allGranted = true;
            boolean permanentlyDenied = false;

            // If any permission was denied, allGranted becomes false. permanentlyDenied becomes
            // true when the system would no longer show a rationale for a denied permission, which
            // is how a "don't ask again" choice shows up. An empty result array leaves allGranted
            // true.
            for (int i = 0; i < permissions.length; i++) {
                Log.d(TAG, "权限: " + permissions[i] + ", 结果: " + grantResults[i]);

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    try {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            permanentlyDenied = true;
                        }
                    } catch (SecurityException e) {
                        Log.w(TAG, "检查权限永久拒绝状态时发生安全异常", e);
                        // If the rationale check itself throws, the denial is treated as
                        // permanent, so the user is sent toward Settings instead of being asked
                        // again.
                        permanentlyDenied = true;
                    }
                }
            }

            if (allGranted) {
                Log.d(TAG, "所有权限已授予，显示选择对话框");
                // Opens the chooser 300 ms later on the thread that received this callback, and
                // checks again that the activity is not finishing by the time it runs.
                new Handler().postDelayed(() -> {
                    if (!isFinishing()) {
                        showChoosePicDialog();
                    }
                }, 300);
            } else {
                Log.d(TAG, "权限被拒绝 - 永久拒绝: " + permanentlyDenied);
                // A permanent denial can no longer be answered by a system prompt, so the user is
                // pointed to Settings; a plain denial only shows a toast and can be retried with
                // the add button.
                if (permanentlyDenied) {
                    showGoToSettingsDialog();
                } else {
                    Toast.makeText(this, "需要权限才能修改头像", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back, so the user must pick
     * either the Settings button or the cancel button.
     */
    private void showGoToSettingsDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("需要权限")
                .setMessage("您已永久拒绝了一些必要权限。\n\n" +
                        "请到应用设置中手动开启以下权限：\n" +
                        "• 相机权限\n" +
                        "• 存储权限\n\n" +
                        "然后返回应用继续使用头像修改功能。")
                .setPositiveButton("去设置", (dialog1, which) -> openAppSettings())
                .setNegativeButton("取消", (dialog1, which) -> {
                    Toast.makeText(this, "需要权限才能修改头像", Toast.LENGTH_LONG).show();
                })
                .setCancelable(false)
                .show();

        // Runs after show(), when the dialog's window exists, so the width set here takes effect.
        adjustDialogSize(dialog);
    }

    /**
     * Tries this app's own details page in Settings first, then the main Settings screen, and
     * shows a toast only when both cannot be started.
     */
    private void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(android.net.Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            } catch (Exception e2) {
                Toast.makeText(this, "无法打开设置页面", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sets the dialog width to 90% of the screen width with the height wrapping its content; on a
     * 1080-pixel-wide screen, 1080 × 0.9 gives 972 pixels. A failure only logs, so the dialog
     * keeps its default size.
     */
    private void adjustDialogSize(AlertDialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            try {
                Window window = dialog.getWindow();
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int dialogWidth = (int) (metrics.widthPixels * 0.9);
                window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            } catch (Exception e) {
                Log.w(TAG, "调整对话框大小失败", e);
            }
        }
    }
    /**
     * Sends one saved image together with a form field built from UpLoadFileBean.Data and passed
     * through AES128ECB.encrypt. The callers add the item first, mark it uploading, then pass the
     * index it was added at. The result marks that item uploaded with its URL, or clears both
     * flags on any failure.
     */
    private void upLoadFile(File file, int position) {
        if (position < 0 || position >= selectedImages.size()) {
            Log.e(TAG, "上传位置无效: " + position);
            return;
        }
        // The item object is captured now, before the asynchronous call. The callbacks look it up
        // again with indexOf, so removals made while the request runs cannot make them update a
        // different image.
        final SelectedImageAdapter.SelectedImageItem uploadItem = selectedImages.get(position);

        OkHttpClient client = new OkHttpClient();

        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file);

        Gson gson = new Gson();
        PublicBean publicBean = new PublicBean(deviceId,getPhoneUserId());

        UpLoadFileBean upLoadFileBean = new UpLoadFileBean();
        upLoadFileBean.setFile(file);

        UpLoadFileBean.Data data = new UpLoadFileBean.Data("image",publicBean);
        upLoadFileBean.setData(data);


        // Only the Data part is serialized. The File set on the bean above travels as the separate
        // "file" multipart part, not inside the JSON.
        String json = gson.toJson(upLoadFileBean.getData());

        Log.e(TAG,"上传文件加密json: " + json);
        String encrypt = AES128ECB.encrypt(json);
        Log.e(TAG,"上传文件加密: "+encrypt);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),requestFile)
                .addFormDataPart("data",encrypt)
                .build();

        Request request = new Request.Builder()
                .url(Apitool.getUploadUrl())
                .post(requestBody)
                .build();

        // OkHttp runs these callbacks off the main thread, so every change to the list, the
        // adapter or a toast is wrapped in runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "onFailure上传文件: " + e);
                runOnUiThread(() -> {
                    // 检查位置是否仍然有效
                    int index = selectedImages.indexOf(uploadItem);
                    if (index >= 0) {
                        selectedImages.get(index).setUploading(false);
                        selectedImages.get(index).setUploaded(false);
                        selectedImageAdapter.notifyItemChanged(index);
                    }
                    showToast("图片上传失败: " + e.getMessage());
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseBody = response.body().string();
                Log.d(TAG, "onResponse上传文件: " + responseBody);

                // The response body is passed through AES128ECB.decrypt before it is parsed as
                // JSON.
                String decrypt = AES128ECB.decrypt(responseBody);
                Log.d(TAG,"onResponse上传文件解密: "+ decrypt);

                Gson gson = new Gson();
                UpLoadFileResultBean publicResultBeanData = gson.fromJson(decrypt, UpLoadFileResultBean.class);

                runOnUiThread(() -> {
                    int index = selectedImages.indexOf(uploadItem);
                    if (publicResultBeanData != null) {
                        // Success needs both code 200 and a non-null data object; a 200 without
                        // data takes the failure branch and leaves the item marked not uploaded.
                        if (publicResultBeanData.getCode() == 200 && publicResultBeanData.getData() != null) {
                            // 验证位置并更新特定图片
                            if (index >= 0) {
                                // 更新特定位置的图片状态
                                SelectedImageAdapter.SelectedImageItem imageItem = selectedImages.get(index);
                                imageItem.setUploading(false);
                                imageItem.setUploaded(true);
                                // getReporting collects this URL; until it is set, the item counts
                                // as not uploaded and sending is refused.
                                imageItem.setUploadedUrl(publicResultBeanData.getData().getUrl());

                                // 通知适配器更新
                                selectedImageAdapter.notifyItemChanged(index);
                            }

                            Log.d(TAG, "图片上传成功: " + publicResultBeanData.getData().getUrl());
                        } else {
                            if (index >= 0) {
                                selectedImages.get(index).setUploading(false);
                                selectedImages.get(index).setUploaded(false);
                                selectedImageAdapter.notifyItemChanged(index);
                            }
                            showToast("图片上传失败: " + publicResultBeanData.getMessage());
                        }
                    } else {
                        if (index >= 0) {
                            selectedImages.get(index).setUploading(false);
                            selectedImages.get(index).setUploaded(false);
                            selectedImageAdapter.notifyItemChanged(index);
                        }
                        showToast("图片上传失败");
                    }
                });
            }
        });
    }
    /**
     * Writes the bitmap as a JPEG at quality 90 and returns the file, or null when the bitmap is
     * null, the folder cannot be created, permission is missing, or writing fails. On Android 10
     * and above it uses the app's own pictures folder, falling back to internal files when that is
     * unavailable. Below 10 it uses the public Pictures folder's qihuangxueshe subfolder, which
     * needs storage write permission.
     */
    public File bitmapToExternalFile(Context context, Bitmap bitmap, String filename) {
        if (bitmap == null) {
            return null;
        }

        File file = null;
        FileOutputStream fos = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用应用专属目录
                File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                // 如果上面的方法返回null（罕见情况），回退到内部存储
                if (directory == null) {
                    directory = context.getFilesDir();
                }

                // 确保目录存在
                if (!directory.exists()) {
                    if (!directory.mkdirs()) {
                        Log.e(TAG, "创建目录失败");
                        return null;
                    }
                }

                file = new File(directory, filename);

            } else {
                // Android 9及以下使用传统方式
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "没有写入外部存储的权限");
                    return null;
                }

                File externalStorage = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                File directory = new File(externalStorage, "qihuangxueshe");

                if (!directory.exists()) {
                    if (!directory.mkdirs()) {
                        Log.e(TAG, "创建目录失败");
                        return null;
                    }
                }
                file = new File(directory, filename);
            }

            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();

            // 通知媒体库更新
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Below Android 10 the media scanner is asked to index the new file so it shows up
                // in gallery apps.
                MediaScannerConnection.scanFile(context,
                        new String[]{file.getAbsolutePath()},
                        new String[]{"image/jpeg"},
                        null);
            } else {
                // Android 10+ 使用MediaStore
                saveToMediaStore(context, bitmap, filename);
            }

            Log.d(TAG, "Bitmap 保存到: " + file.getAbsolutePath());
            return file;

        } catch (Exception e) {
            Log.e(TAG, "保存文件失败: " + e.getMessage());
            return null;
        } finally {
            // Closed in finally so the stream is released on the success path and on every failure
            // path after it was opened.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 保存到MediaStore (Android 10+)
    private Uri saveToMediaStore(Context context, Bitmap bitmap, String filename) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/qihuangxueshe");

        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.close();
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
    /**
     * Offers camera or gallery. Each choice starts an activity for a result with its own request
     * code and closes the bottom sheet; the answer comes back in onActivityResult.
     */
    protected void showChoosePicDialog() {
        final ChangeHeadBottomDialog changeHeadBottomDialog = new ChangeHeadBottomDialog(this);
        changeHeadBottomDialog.setOnPhotoListener(new ChangeHeadBottomDialog.OnItemClickListener() {

            @Override
            public void onTakePhotoClick(View view) {  // 拍照
                // No output Uri is supplied, so the camera app returns only a small bitmap in the
                // "data" extra, which handleCameraResult reads.
                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, TAKE_PICTURE);
                changeHeadBottomDialog.dismiss();
            }

            @Override
            public void onChoosePhoto(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, CHOOSE_PICTURE);
                changeHeadBottomDialog.dismiss();
            }

        });
        changeHeadBottomDialog.show();
    }
    /**
     * Request codes used to route onActivityResult; they are separate from the permission request
     * code 1 used above.
     */
    protected static final int CHOOSE_PICTURE = 0;
    protected static final int TAKE_PICTURE = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG,"onActivityResultintent: "+data);
        // A cancelled or failed pick does nothing; only RESULT_OK reaches the handlers.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_PICTURE:
                    handleGalleryResult(data);
                    break;
                case TAKE_PICTURE:
                    handleCameraResult(data);
                    break;
            }
        }
    }

    /**
     * Saves the returned camera bitmap, appends it already marked as uploading, refreshes the list
     * and starts its upload. A null Intent, missing extras or a null bitmap add nothing.
     */
    private void handleCameraResult(Intent data){
        if (data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap bitmap = (Bitmap) extras.get("data");
            if (bitmap != null) {
                // The millisecond timestamp gives each saved image its own file name, such as
                // feedback_<millis>.jpg.
                File file = bitmapToExternalFile(this, bitmap, "feedback_" + System.currentTimeMillis() + ".jpg");
                if (file != null && file.exists()) {
                    SelectedImageAdapter.SelectedImageItem newItem = new SelectedImageAdapter.SelectedImageItem(file);
                    newItem.setUploading(true);
                    selectedImages.add(newItem);
                    selectedImageAdapter.notifyDataSetChanged();
                    // The new item was just appended, so its index is size - 1; with two earlier
                    // images, the third is uploaded from index 2.
                    upLoadFile(file, selectedImages.size() - 1);
                    Log.e(TAG, "拍照图片已添加: " + file);
                }
            }
        }
    }
    /**
     * Decodes the picked image at full size through the content resolver, then follows the same
     * save, append and upload steps as the camera path. Read failures become a toast instead of a
     * crash.
     */
    private void handleGalleryResult(Intent data) {
        if (data != null && data.getData() != null) {
            Uri imageUri = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                if (bitmap != null) {
                    File file = bitmapToExternalFile(this, bitmap, "feedback_" + System.currentTimeMillis() + ".jpg");
                    if (file != null && file.exists()) {
                        SelectedImageAdapter.SelectedImageItem newItem = new SelectedImageAdapter.SelectedImageItem(file);
                        newItem.setUploading(true);
                        selectedImages.add(newItem);
                        selectedImageAdapter.notifyDataSetChanged();
                        upLoadFile(file, selectedImages.size() - 1);

                        Log.e(TAG, "相册图片已添加: " + file);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "获取图片失败: " + e.getMessage());
                showToast("获取图片失败，请重试");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "无法访问图片: " + e.getMessage());
                showToast("无法读取所选图片，请尝试选择其他图片");
            } catch (SecurityException e) {
                Log.e(TAG, "无权限读取图片: " + e.getMessage());
                showToast("没有权限读取此图片");
            }
        }
    }

    /**
     * The positive button re-reads both permissions at the moment it is tapped, because they may
     * have changed while the dialog was open, and then requests only the missing ones.
     */
    private void showPermissionExplanationDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("权限使用说明")
                .setMessage("为了提供头像修改功能，我们需要申请以下权限：\n\n" +
                        "• 相机权限 - 用于拍摄新的照片\n" +
                        "• 存储权限 - 用于选择相册中的照片作为照片\n\n" +
                        "我们承诺仅在此功能中使用这些权限，不会用于其他目的。")
                .setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean hasCameraPermission = ContextCompat.checkSelfPermission(
                                ReportingActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                        boolean hasStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                                ContextCompat.checkSelfPermission(
                                        ReportingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                        requestPermissionsDirectly(hasCameraPermission, hasStoragePermission);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(ReportingActivity.this, "需要权限才能添加照片", Toast.LENGTH_SHORT).show();
                    }
                })
                .setCancelable(false)
                .show();
        adjustDialogSize(dialog);
    }

    /**
     * Refuses to send while any image lacks an upload flag or URL. Otherwise it joins the URLs in
     * list order with commas; two images give "url1,url2". It then sends the report built from the
     * user ids, the chosen type, the typed text and those URLs.
     */
    private void getReporting(){
        boolean allUploaded=true;
        for (SelectedImageAdapter.SelectedImageItem imageItem : selectedImages) {
            if (!imageItem.isUploaded() || imageItem.getUploadedUrl() == null) {
                allUploaded = false;
                break;
            }
        }

        if (!allUploaded) {
            showToast("请等待所有图片上传完成");
            return;
        }
        // 收集所有图片URL
        StringBuilder imgUrlsBuilder = new StringBuilder();
        for (int i = 0; i < selectedImages.size(); i++) {
            SelectedImageAdapter.SelectedImageItem imageItem = selectedImages.get(i);
            if (imageItem.getUploadedUrl() != null) {
                if (imgUrlsBuilder.length() > 0) {
                    imgUrlsBuilder.append(",");
                }
                imgUrlsBuilder.append(imageItem.getUploadedUrl());
            }
        }
        String imgUrls = imgUrlsBuilder.toString();
        PublicBean publicBean = new PublicBean(deviceId,getPhoneUserId());

        ReportingBean reportingBean = new ReportingBean();

        ReportingBean.Data data = new ReportingBean.Data(getPhoneUserId(),beReportUserId,1,type,feedBackMessage,1,imgUrls,publicBean);

        reportingBean.setData(data);



        // The reply is handled by updateReportingUI only when it parses as CommentSuccessBean; a
        // failure or error is only logged, and the screen stays open for another try.
        sendEncryptedPostRequest(Apitool.getReportUrl(),reportingBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "onResponse用户举报: " + data);
                if (data instanceof CommentSuccessBean){
                    CommentSuccessBean commentSuccessBean = (CommentSuccessBean) data;
                    updateReportingUI(commentSuccessBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG,"onFailure用户举报: "+e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG,"onError用户举报: "+ errorMessage);
            }
        });
    }

    /**
     * Code 200 shows a confirmation and closes the screen; any other code shows the server's
     * message in the tracked toast. A null reply changes nothing. Both branches post to the UI
     * thread because the network callback's thread is not known here.
     */
    private void updateReportingUI(CommentSuccessBean commentSuccessBean) {
        if (commentSuccessBean!=null){
            if (commentSuccessBean.getCode() == 200){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ReportingActivity.this, "反馈意见已提交", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentToast = Toast.makeText(ReportingActivity.this, commentSuccessBean.getMessage(), Toast.LENGTH_LONG);
                        mCurrentToast.show();
                    }
                });
            }
        }
    }
}
