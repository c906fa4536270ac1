/*
 * Collects a feedback submission: the user picks one of four categories, types up to 200
 * characters and can attach one image from the camera or the gallery. Attaching runs a permission
 * chain (check, explanation dialog, system request, result handler) before a bottom dialog
 * launches the camera or picker. The returned bitmap is written to a JPEG file and uploaded as
 * multipart form data with an AES-encrypted JSON part, and the decrypted reply is kept in
 * upLoadFileResultBean. Submitting reads that field together with type, userId and
 * feedBackMessage, so the uploaded URL travels with the feedback. On a code-200 reply the activity
 * shows a toast and finishes.
 */
package com.zalvavia.mm.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.FeedBackBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.UpLoadFileBean;
import com.zalvavia.mm.bean.UpLoadFileResultBean;
import com.zalvavia.mm.dialog.ChangeHeadBottomDialog;
import com.zalvavia.mm.tool.AES128ECB;
import com.zalvavia.mm.tool.Apitool;

import java.io.ByteArrayOutputStream;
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

public class FeedBackActivity extends BaseActivity {

    // 使用方置标签来辩识请求
    protected static final int CHOOSE_PICTURE = 0;
    /**
     * These request codes go to startActivityForResult and are matched again in onActivityResult;
     * CROP_SMALL_PICTURE is only used by startPhotoZoom.
     */
    protected static final int TAKE_PICTURE = 1;
    private static final int CROP_SMALL_PICTURE = 2;
    private ImageView ivBack, ivAdd;
    //    类型1功能问题2操作问题3Bug反馈4建议
    private int type = 1;
    /**
     * The four category tabs act as a single-choice group: exactly one is painted with the check
     * background, and it always matches the value in type.
     */
    private TextView tvFunction, tvAction, tvBug, tvMessage, tvSendNo, tvFeedInputText, tvFeedAllText;
    private EditText etFeedBack;
    /**
     * Updated only by the text watcher, so it stays null until the first edit; getFeedBack sends
     * it as it stands.
     */
    private String feedBackMessage;
    private int userId;
    private static final String TAG = "FeedBackActivity";
    /**
     * Holds only the server-error toast from updateFeedBackUI, so onPause and onDestroy can cancel
     * it; the other toasts in this class are not tracked.
     */
    private Toast mCurrentToast;
    /**
     * Written from the OkHttp callback thread after each upload and read by getFeedBack on submit;
     * null or a non-200 code means no image URL is attached.
     */
    private UpLoadFileResultBean upLoadFileResultBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        // init must run before linish, because linish attaches listeners to the views that init
        // looks up.
        init();
        linish();
        getPhoneOnlyTag();
        //获取本地用户信息
        SharedPreferences userInfo = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Falls back to 0 when no user has been saved, and that 0 is then sent as the user id in
        // both the upload and the feedback payloads.
        userId = userInfo.getInt("ID", 0);
    }

    /**
     * Binds every view field; until this runs they are all null.
     */
    private void init() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvFunction = (TextView) findViewById(R.id.tv_function);
        tvAction = (TextView) findViewById(R.id.tv_action);
        tvBug = (TextView) findViewById(R.id.tv_bug);
        tvMessage = (TextView) findViewById(R.id.tv_message);
        ivAdd = (ImageView) findViewById(R.id.iv_add);
        tvSendNo = (TextView) findViewById(R.id.tv_send_no);
        tvFeedInputText = (TextView) findViewById(R.id.tv_feed_input_text);
        tvFeedAllText = (TextView) findViewById(R.id.tv_feed_all_text);
        etFeedBack = (EditText) findViewById(R.id.et_feed_back);
    }

    /**
     * Wires every interaction on the screen: back, category selection, text counting, image attach
     * and submit.
     */
    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Each category handler sets type to its code (1 to 4, as in the field comment) and
        // repaints the chosen tab in the highlight style and the other three in the plain style.
        tvFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //功能问题
                type = 1;
                // Adding a fifth category means editing all four handlers, because each one
                // explicitly resets the other tabs.
                tvFunction.setTextColor(Color.parseColor("#ffdc2626"));
                tvFunction.setBackgroundResource(R.drawable.background_feed_back_check_bg);
                tvAction.setTextColor(Color.parseColor("#ff101828"));
                tvAction.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvBug.setTextColor(Color.parseColor("#ff101828"));
                tvBug.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvMessage.setTextColor(Color.parseColor("#ff101828"));
                tvMessage.setBackgroundResource(R.drawable.background_feed_back_bg);
            }
        });
        tvAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //操作问题
                type = 2;
                tvAction.setTextColor(Color.parseColor("#ffdc2626"));
                tvAction.setBackgroundResource(R.drawable.background_feed_back_check_bg);
                tvFunction.setTextColor(Color.parseColor("#ff101828"));
                tvFunction.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvBug.setTextColor(Color.parseColor("#ff101828"));
                tvBug.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvMessage.setTextColor(Color.parseColor("#ff101828"));
                tvMessage.setBackgroundResource(R.drawable.background_feed_back_bg);
            }
        });
        tvBug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //bug反馈
                type = 3;
                tvBug.setTextColor(Color.parseColor("#ffdc2626"));
                tvBug.setBackgroundResource(R.drawable.background_feed_back_check_bg);
                tvFunction.setTextColor(Color.parseColor("#ff101828"));
                tvFunction.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvAction.setTextColor(Color.parseColor("#ff101828"));
                tvAction.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvMessage.setTextColor(Color.parseColor("#ff101828"));
                tvMessage.setBackgroundResource(R.drawable.background_feed_back_bg);
            }
        });
        tvMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //留言建议
                type = 4;
                tvMessage.setTextColor(Color.parseColor("#ffdc2626"));
                tvMessage.setBackgroundResource(R.drawable.background_feed_back_check_bg);
                tvFunction.setTextColor(Color.parseColor("#ff101828"));
                tvFunction.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvAction.setTextColor(Color.parseColor("#ff101828"));
                tvAction.setBackgroundResource(R.drawable.background_feed_back_bg);
                tvBug.setTextColor(Color.parseColor("#ff101828"));
                tvBug.setBackgroundResource(R.drawable.background_feed_back_bg);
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
                // Every edit copies the full text into feedBackMessage, which is the value the
                // submit button later sends.
                feedBackMessage = s.toString();
                Log.e(TAG, "afterTextChanged用户反馈建议: " + feedBackMessage);
                // Example: pasting 250 characters cuts the text to its first 200. setText fires
                // afterTextChanged again with 200 characters, which passes this check unchanged,
                // so the recursion stops after one extra pass.
                if (feedBackMessage != null && feedBackMessage.length() > 200) {
                    String truncatedText = feedBackMessage.substring(0, 200);
                    etFeedBack.setText(truncatedText);
                    // setText moves the cursor, so it is placed at the end of the shortened text.
                    etFeedBack.setSelection(truncatedText.length()); // 保持光标位置
                    // 更新 feedBackMessage
                    feedBackMessage = truncatedText;
                }
                // The counter shows the current length; for example, 57 typed characters display
                // "57".
                if (feedBackMessage != null) {
                    if (feedBackMessage.length() > 200) {
                        tvFeedInputText.setText("200");
                        tvFeedInputText.setTextColor(Color.parseColor("#DC2626"));
                    } else {
                        tvFeedInputText.setText(feedBackMessage.length() + "");
                    }
                } else {
                    tvFeedInputText.setText("0");
                }

                // Submit is enabled only while the box has text, and it is repainted to match so
                // the look and the clickable state stay in step.
                if (!TextUtils.isEmpty(s)) {
                    tvSendNo.setClickable(true);
                    tvSendNo.setTextColor(Color.parseColor("#ffffffff"));
                    tvSendNo.setBackgroundResource(R.drawable.bg_progress_red);
                } else {
                    tvSendNo.setClickable(false);
                    tvSendNo.setTextColor(Color.parseColor("#5c000000"));
                    tvSendNo.setBackgroundResource(R.drawable.rounded_shape_background);
                }
            }
        });
        //上传
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 防止快速点击导致的问题
                if (isViewFastClick(view)) {
                    return;
                }
                requestAllPower();

            }
        });
        tvSendNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 提交反馈
                getFeedBack(userId, feedBackMessage);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a pending error toast from outliving the activity.
        if (mCurrentToast != null) {
            // 立即取消并清理当前 Toast
            mCurrentToast.cancel();
            mCurrentToast = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 当 Activity 不可见时也取消 Toast
        if (mCurrentToast != null) {
            mCurrentToast.cancel();
            mCurrentToast = null;
        }
    }

    /**
     * Builds the feedback payload from the current type, message and last upload result, then
     * posts it through BaseActivity's encrypted request helper.
     */
    private void getFeedBack(int userId, String feedBackMessage) {
        PublicBean publicBean = new PublicBean(deviceId, userId);
        FeedBackBean feedBackBean = new FeedBackBean();
        FeedBackBean.Data data;
        // The URL is attached only when the last upload parsed and returned code 200. Otherwise an
        // empty string is sent, so the feedback still goes out as text only; for example, a failed
        // upload with code 500 yields "".
        if (upLoadFileResultBean != null && upLoadFileResultBean.getCode() == 200) {
            data = new FeedBackBean.Data(userId, feedBackMessage, type, upLoadFileResultBean.getData().getUrl(), publicBean);
        } else {
            data = new FeedBackBean.Data(userId, feedBackMessage, type, "", publicBean);
        }
        feedBackBean.setData(data);
        // The reply is parsed as CommentSuccessBean. updateFeedBackUI switches to the main thread
        // itself, so this callback may arrive on any thread.
        sendEncryptedPostRequest(Apitool.getFeedBackUrl(), feedBackBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "onResponse用户反馈建议: " + data);
                // The instanceof check also rejects null, so a missing or differently typed result
                // is silently ignored.
                if (data instanceof CommentSuccessBean) {  // 用这个来判断是不是这一个bean；，这样就避免会返回报错
                    CommentSuccessBean commentSuccessBean = (CommentSuccessBean) data;
                    updateFeedBackUI(commentSuccessBean);
                }
            }

            // Failures are only logged; the user sees no message and the screen stays open for
            // another try.
            @Override
            public void onFailure(Exception e) {
                // 错误处理
                Log.d(TAG, "onFailure用户反馈建议: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "onError用户反馈建议: " + errorMessage);
            }
        });
    }

    //显示评论成功失败以及渲染界面
    private void updateFeedBackUI(CommentSuccessBean commentSuccessBean) {
        // A null bean does nothing at all.
        if (commentSuccessBean != null) {
            if (commentSuccessBean.getCode() == 200) {
                // 所有UI操作必须通过runOnUiThread切回主线程
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The success toast is not kept in mCurrentToast, because finish() follows
                        // immediately and the toast has to stay visible after the screen closes.
                        Toast.makeText(FeedBackActivity.this, "反馈意见已提交", Toast.LENGTH_LONG).show();
                        //返回上一层
                        finish();
                    }
                });
            } else {
                // 同样用runOnUiThread包装错误提示
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The server's own message is shown and kept so that onPause or onDestroy
                        // can cancel it.
                        mCurrentToast = Toast.makeText(FeedBackActivity.this, commentSuccessBean.getMessage(), Toast.LENGTH_LONG);
                        mCurrentToast.show();
                    }
                });
            }
        }
    }

    /**
     * 按需请求权限 - 按顺序弹一条弹窗
     */
    public void requestAllPower() {
        // Entry point of the attach flow. When everything is already granted it goes straight to
        // the picker; otherwise it first explains why the permissions are needed.
        Log.d(TAG, "开始权限请求流程");
        try {
            boolean hasCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            // On Android 10 and above storage counts as granted and only the camera is checked,
            // because files go to app-specific storage or through MediaStore.
            boolean hasStorage = true;
            // 在Android 10及以上版本，如果使用MediaStore，可能不需要WRITE_EXTERNAL_STORAGE
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                hasStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
            Log.d(TAG, "权限状态 - 相机: " + hasCamera + ", 存储: " + hasStorage);

            // Example: on API 28 with the camera granted but storage not, this is false and the
            // explanation dialog is shown.
            if (hasCamera && hasStorage) {
                Log.d(TAG, "所有权限已授予，显示选择对话框");
                showChoosePicDialog();
            } else {
                // 先显示权限说明，再请求权限
                showPermissionExplanationDialog();
            }
        } catch (Exception e) {
            Log.e(TAG, "权限请求异常", e);
            // 发生异常时，尝试使用备用方案
            requestBasicPermissionsFallback();
        }
    }

    /**
     * Requests only the permissions still missing, as reported by the caller, and uses the same
     * request code 1 that onRequestPermissionsResult handles.
     */
    private void requestPermissionsDirectly(boolean hasCamera, boolean hasStorage) {
        try {
            List<String> permissionsToRequest = new ArrayList<>();

            if (!hasCamera) {
                permissionsToRequest.add(Manifest.permission.CAMERA);
                Log.d(TAG, "需要请求相机权限");
            }

            if (!hasStorage && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.d(TAG, "需要请求存储权限");
            }

            // The list can be empty when the permissions were granted while the explanation was
            // open; the picker then opens without a system prompt.
            if (permissionsToRequest.isEmpty()) {
                Log.d(TAG, "无需请求权限，直接显示选择对话框");
                showChoosePicDialog();
                return;
            }

            Log.d(TAG, "开始请求权限: " + permissionsToRequest);
            // 兼容所有Android版本的权限请求
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[0]),
                    1  // 权限请求码
            );

        } catch (Exception e) {
            Log.e(TAG, "权限请求异常", e);
            Toast.makeText(this, "权限请求失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 备用方案 - 当高级权限请求失败时使用
     */
    private void requestBasicPermissionsFallback() {
        // Asks for the whole set regardless of current state: the camera always, and storage too
        // below Android 10.
        Log.w(TAG, "使用降级方案请求权限");
        try {
            // Android 10及以上版本只请求相机权限
            String[] permArray;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permArray = new String[]{Manifest.permission.CAMERA};
            } else {
                permArray = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
            ActivityCompat.requestPermissions(this, permArray, 1);
            Log.d(TAG, "降级权限请求完成");
        } catch (Exception e) {
            Log.e(TAG, "降级权限请求也失败", e);
            // 最终降级：提示用户
            Toast.makeText(this, "权限功能暂时不可用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode);

        // 检查Activity状态，确保安全
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Only code 1 is handled, which both the direct request and the fallback use.
        if (requestCode == 1) {
            boolean allGranted = true;
            boolean anyPermanentlyDenied = false;

            for (int i = 0; i < permissions.length; i++) {
                Log.d(TAG, "权限: " + permissions[i] + ", 结果: " + grantResults[i]);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    try {
                        // A denial for which the system no longer offers a rationale is treated as
                        // "don't ask again", so the user must go to settings. A SecurityException
                        // during this check is counted the same way.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            anyPermanentlyDenied = true;
                        }
                    } catch (SecurityException e) {
                        Log.w(TAG, "检查权限永久拒绝状态时发生安全异常", e);
                        anyPermanentlyDenied = true;
                    }
                }
            }

            if (allGranted) {
                Log.d(TAG, "所有权限已授予，显示选择对话框");
                // 使用Handler延迟执行，避免在权限回调中直接操作UI
                new Handler().postDelayed(() -> {
                    if (!isFinishing()) {
                        showChoosePicDialog();
                    }
                }, 300);
            } else {
                Log.d(TAG, "权限被拒绝 - 永久拒绝: " + anyPermanentlyDenied);
                if (anyPermanentlyDenied) {
                    showGoToSettingsDialog();
                } else {
                    // A plain denial only shows a toast, so the next tap on the add button runs
                    // the whole flow again.
                    Toast.makeText(this, "需要权限才能修改头像", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shown only after a permanent denial. It cannot be dismissed by tapping outside, so the user
     * has to choose between opening settings and cancelling.
     */
    private void showGoToSettingsDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("需要权限")
                .setMessage("您已永久拒绝了一些必要权限。\n\n请到应用设置中手动开启以下权限：\n• 相机权限\n• 存储权限\n\n然后返回应用继续使用头像修改功能。")
                .setPositiveButton("去设置", (dialogInterface, i) -> {
                    openAppSettings();
                })
                .setNegativeButton("取消", (dialogInterface, i) -> {
                    Toast.makeText(this, "需要权限才能修改头像", Toast.LENGTH_LONG).show();
                })
                .setCancelable(false)
                .show();

        // Resized after show(), when the dialog window exists, so the 90% width replaces the
        // default dialog width.
        adjustDialogSize(dialog);

    }

    /**
     * 打开应用设置页面
     */
    private void openAppSettings() {
        // Opens this app's details page in system settings; if that fails it tries the general
        // settings screen, and if that fails too it shows a toast.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            // 如果上面的方法失败，尝试打开通用设置
            try {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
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
        // Returns quietly when the dialog or its window is missing, so callers can pass any
        // dialog.
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }

        try {
            Window window = dialog.getWindow();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Example: on a 1080-pixel-wide screen the dialog becomes 972 pixels wide, while its
            // height still follows its content.
            int width = (int) (metrics.widthPixels * 0.90); // 宽度为屏幕90%
            int height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度自适应

            window.setLayout(width, height);
        } catch (Exception e) {
            Log.w(TAG, "调整对话框大小失败", e);
        }
    }

    // 转换为Uri
    public Uri bitmapToYri(Context context, Bitmap bitmap) {
        // 将 Bitmap 压缩到输出流
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        // 保存 Bitmap 到外部存储
        String savedImageURL = MediaStore.Images.Media.insertImage(
                context.getContentResolver(),
                bitmap,
                "Title",
                null
        );

        // 获取保存的图像的 URI
        Uri savedImageUri = Uri.parse(savedImageURL);
        // The URI points to the new entry in the shared image collection created by insertImage,
        // not to a file owned by the app.
        return savedImageUri;
    }

    /**
     * 上传文件
     *
     * @param file 要上传的图片文件
     */
    private void upLoadFile(File file) {
        // bitmapToExternalFile returns null on every failure, so a failed save ends the attach
        // flow here with only a log line.
        if (file == null) {
            Log.e(TAG, "上传文件为空");
            return;
        }

        // A new client is built for each upload; uploads share no connection pool or settings with
        // the rest of the app.
        OkHttpClient client = new OkHttpClient();

//        提交一个名为 "file" 的文件部分。通过 addFormDataPart 方法，该部分包含文件名和文件的请求体。
        MediaType mediaType = MediaType.parse("image/jpeg");
        // The saved file is sent as the body of the "file" part with type image/jpeg.
        RequestBody fileBody = RequestBody.create(mediaType, file);

        Gson gson = new Gson();


        PublicBean publicBean = new PublicBean(deviceId, userId);
        UpLoadFileBean upLoadFileBean = new UpLoadFileBean();
        upLoadFileBean.setFile(file);
        // The metadata part carries the kind "image" plus the device and user ids; it is sent as
        // JSON encrypted with AES128ECB in the "data" form field next to the file.
        UpLoadFileBean.Data data = new UpLoadFileBean.Data("image", publicBean);
        upLoadFileBean.setData(data);
        String dataJson = gson.toJson(upLoadFileBean.getData());
        Log.e(TAG, "上传文件加密json: " + dataJson);

        String encrypt = AES128ECB.encrypt(dataJson);
        Log.e(TAG, "上传文件加密: " + encrypt);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody)
                .addFormDataPart("data", encrypt)
                .build();

        Request request = new Request.Builder()
                .url(Apitool.getUploadUrl())
                .post(requestBody)
                .build();

        // enqueue runs the request in the background and calls back on an OkHttp worker thread,
        // which is why every UI change below goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 处理网络请求失败的情况
                Log.e(TAG, "onFailure上传文件: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Log.d(TAG, "onResponse上传文件: " + responseData);
                //对上传文件返回的数据进行解密
                String decryptData = AES128ECB.decrypt(responseData);
                Log.d(TAG, "onResponse上传文件解密: " + decryptData);
                Gson gsonSucResult = new Gson();
                // Overwritten on every reply, including non-200 ones, and getFeedBack checks the
                // code, so a later failed upload stops the earlier URL from being sent.
                upLoadFileResultBean = gsonSucResult.fromJson(decryptData, UpLoadFileResultBean.class);
                if (upLoadFileResultBean != null) {
                    if (upLoadFileResultBean.getCode() == 200) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //加载图片
                                Glide.with(FeedBackActivity.this)
                                        .load(upLoadFileResultBean.getData().getUrl())
                                        .apply(RequestOptions.placeholderOf(R.drawable.ic_launcher_foreground).error(R.drawable.ic_launcher_background))
                                        .into(ivAdd);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A non-200 upload shows the server's message in a toast that is
                                // not tracked in mCurrentToast.
                                Toast.makeText(FeedBackActivity.this,
                                        upLoadFileResultBean.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
    }

    // 保存图片到文件 - 根据不同Android版本自动选择存储位置
    public File bitmapToExternalFile(Context context, Bitmap bitmap, String fileName) {
        // Returns null for a null bitmap and on every failure path below; upLoadFile treats null
        // as "nothing to upload".
        if (bitmap == null) {
            return null;
        }

        FileOutputStream fos = null;
        try {
            File outputFile;

            // 根据Android版本选择存储位置
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用应用外部私有目录，不可用时使用内部存储
                File outputDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (outputDir == null) {
                    outputDir = context.getFilesDir();
                }
                if (!outputDir.exists() && !outputDir.mkdirs()) {
                    Log.e(TAG, "创建目录失败");
                    return null;
                }
                // The file name is fixed by the caller, so each new attachment overwrites the
                // previous file.
                outputFile = new File(outputDir, fileName);
            } else {
                // Android 9及以下使用外部存储
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "没有写入外部存储的权限");
                    return null;
                }

                File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File outputDir = new File(externalDir, "qihuangxueshe");
                if (!outputDir.exists() && !outputDir.mkdirs()) {
                    Log.e(TAG, "创建目录失败");
                    return null;
                }
                outputFile = new File(outputDir, fileName);
            }

            // 保存文件
            fos = new FileOutputStream(outputFile);
            // JPEG at quality 90, so the uploaded file is a re-encoded copy, not the original
            // bytes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();

            // 通知媒体库新文件
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // 对于Android 9及以下，扫描文件
                MediaScannerConnection.scanFile(context,
                        new String[]{outputFile.getAbsolutePath()},
                        new String[]{"image/jpeg"},
                        null);
            } else {
                // 对于Android 10+，可以通过ContentValues添加到媒体库
                saveToMediaStore(context, bitmap, fileName);
            }

            Log.d(TAG, "Bitmap 保存到: " + outputFile.getAbsolutePath());
            return outputFile;

        } catch (Exception e) {
            Log.e(TAG, "保存文件失败: " + e.getMessage());
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Android 10+ 保存到媒体库
     */
    private Uri saveToMediaStore(Context context, Bitmap bitmap, String fileName) {
        // Adds a row to the shared image collection under a subfolder of Pictures, then writes the
        // JPEG data into it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/qihuangxueshe");

        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // insert can return null, in which case nothing is written and null is returned.
            if (uri != null) {
                // 写入图片数据
                try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
                    if (os != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                    }
                }
            }
        } catch (IOException e) {
            // If writing fails, the half-created row is deleted so no empty image entry is left
            // behind.
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
            }
            Log.e(TAG, "保存到MediaStore失败: " + e.getMessage());
        }

        return uri;
    }

    // 选择图片与拍照
    protected void showChoosePicDialog() {
        //使用底部对话框
        ChangeHeadBottomDialog changeHeadBottomDialog = new ChangeHeadBottomDialog(FeedBackActivity.this);
        // 设置回调监听器
        changeHeadBottomDialog.setOnPhotoListener(new ChangeHeadBottomDialog.OnItemClickListener() {

            @Override
            public void onTakePhotoClick(View v) {
                // No EXTRA_OUTPUT is given, so the camera returns only a small bitmap in the
                // "data" extra, which onActivityResult reads.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, TAKE_PICTURE);
                changeHeadBottomDialog.dismiss();
            }

            // 选择照片
            @Override
            public void onChoosePhoto(View v) {
                // The picker returns a content URI in data.getData(), which is handled by the
                // CHOOSE_PICTURE case.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, CHOOSE_PICTURE);
                changeHeadBottomDialog.dismiss();
            }
        });
        changeHeadBottomDialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResultintent: " + data);
        // Cancelled or failed results are ignored, so backing out of the camera or gallery leaves
        // the current attachment unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_PICTURE:
                    // 从相册选择
                    if (data != null && data.getData() != null) {
                        Uri fileUri = data.getData();
                        try {
                            ContentResolver resolver = getContentResolver();
                            // Decodes the full selected image. Unreadable storage, a bad URI and
                            // missing access each get their own toast, and the upload is skipped.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, fileUri);
                            if (bitmap != null) {
                                //直接上传到服务器
                                File file = bitmapToExternalFile(FeedBackActivity.this, bitmap, "feedback.jpg");
                                upLoadFile(file);
                                Log.e(TAG, "选择图片直接上传: " + file);
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "获取图片失败: " + e.getMessage());
                            Toast.makeText(this, "获取图片失败，请重试", Toast.LENGTH_SHORT).show();
                        } catch (IllegalArgumentException ie) {
                            Log.e(TAG, "无法访问图片，可能存储位置不可用: " + ie.getMessage());
                            Toast.makeText(this, "无法读取所选图片，请尝试选择其他图片或检查存储设备", Toast.LENGTH_LONG).show();
                        } catch (SecurityException se) {
                            Log.e(TAG, "无权限读取图片: " + se.getMessage());
                            Toast.makeText(this, "没有权限读取此图片", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case TAKE_PICTURE:
                    // 拍照
                    Bundle extras = data != null ? data.getExtras() : null;
                    if (extras != null) {
                        Bitmap bitmap = (Bitmap) extras.get("data");
                        if (bitmap != null) {
                            //直接上传到服务器
                            File file = bitmapToExternalFile(FeedBackActivity.this, bitmap, "feedback.jpg");
                            upLoadFile(file);
                            Log.e(TAG, "拍照直接上传: " + file);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }


    /*
     * 剪切图片
     * @uri 拍照获取的uri
     *
     */

    protected void startPhotoZoom(Uri uri) {
        Log.e(TAG, "startPhotoZoom: " + uri);
        if (uri == null) {
            Log.i(TAG, "The uri is not exist.");
        }
        // Launches a crop activity on the given image with scaling enabled.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");
        if (Build.MANUFACTURER.contains("HUAWEI")) {
            intent.putExtra("aspectX", 9999);
            intent.putExtra("aspectY", 9998);
        } else {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }
        intent.putExtra("scale", true);


        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CROP_SMALL_PICTURE);
    }

    /*
     * 保存裁剪之后的图片数据
     */
    protected void setImageToView(Intent data) {
        Log.e(TAG, "setImageToView上传文件: " + data);
        // Expects a non-null intent from the crop result; the "data" bitmap is saved as
        // "avatar.jpg" and uploaded through the same path as the other images.
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap avatar = extras.getParcelable("data");
            //直接上传到服务器
            File file = bitmapToExternalFile(FeedBackActivity.this, avatar, "avatar.jpg");
            upLoadFile(file);
            Log.e(TAG, "setImageToView上传文件: " + file);

        }
    }

    /**
     * 显示权限说明对话框
     */
    private void showPermissionExplanationDialog() {
        // Explains the camera and storage permissions before the system prompt; it cannot be
        // dismissed by tapping outside.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("权限使用说明")
                .setMessage("为了提供头像修改功能，我们需要申请以下权限：\n\n" +
                        "• 相机权限 - 用于拍摄新的照片\n" +
                        "• 存储权限 - 用于选择相册中的照片作为照片\n\n" +
                        "我们承诺仅在此功能中使用这些权限，不会用于其他目的。")
                .setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Permission state is checked again at click time rather than reused from
                        // requestAllPower, and storage counts as granted on Android 10 and above,
                        // matching the earlier check.
                        requestPermissionsDirectly(
                                ContextCompat.checkSelfPermission(FeedBackActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                                        ContextCompat.checkSelfPermission(FeedBackActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        );
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only shows a toast; no permission is requested and the picker
                        // stays closed.
                        Toast.makeText(FeedBackActivity.this, "需要权限才能添加照片", Toast.LENGTH_SHORT).show();
                    }
                })
                .setCancelable(false)
                .show();

        // Same 90%-width sizing as the settings dialog, applied after show().
        adjustDialogSize(dialog);
    }

}
