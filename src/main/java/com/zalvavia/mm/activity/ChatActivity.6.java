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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.gson.Gson;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.UpLoadFileBean;
import com.zalvavia.mm.bean.UpLoadFileResultBean;
import com.zalvavia.mm.tool.AES128ECB;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.websocket.ChatAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ChatActivity extends BaseActivity implements ChatAdapter.OnImageClickListener {
    private AlertDialog alertDialog;
    private Intent intent;
    private UpLoadFileResultBean upLoadFileResultBean;
    private int userId;
    private int isUpdata = 0;


    public void requestAllPower() {
        // 先检查权限状态
        Log.d("ChatActivity", "开始权限请求流程");
        try {
            boolean cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            boolean storageGranted = true;

            // 检查存储权限（根据Android版本不同）
            if (Build.VERSION.SDK_INT < 29) {
                storageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }

            Log.d("ChatActivity", "权限状态 - 相机: " + cameraGranted + ", 存储: " + storageGranted );

            // 如果所有权限都已授予，直接显示选择对话框
            if (cameraGranted && storageGranted) {
                Log.d("ChatActivity", "所有权限已授予，显示选择对话框");
                showChoosePicDialog();
            } else {showPermissionExplanationDialog();
            }
        } catch (Exception e) {
            Log.e("ChatActivity", "权限请求异常", e);
            requestBasicPermissionsFallback();
        }
    }
    protected void showChoosePicDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
        builder.setTitle("添加照片");
        String[] items = { "选择本地照片", "拍照" };
        builder.setNegativeButton("取消", null);
        builder.setItems(items, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int item)
            {

                switch (item)
                {
                    case 0:
                        Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
                        intentFromGallery.setType("image/*"); // 设置文件类型
                        startActivityForResult(intentFromGallery, 0);
                        break;
                    case 1:
                        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intentFromCapture, 1);
                        break;
                }
            }
        });

        alertDialog=builder.create();
        alertDialog.show();

        // 调整对话框大小
        Window window = alertDialog.getWindow();
        if (window != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = (int) (dm.widthPixels * 0.9);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /*
    处理系统相册或相机返回的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        Log.e("ChatActivity", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // 检查操作是否成功
        if (resultCode != RESULT_OK) {
            if (resultCode == RESULT_CANCELED) {
                Log.d("ChatActivity", "用户取消了操作");
            }
            return;
        }

        // 使用switch处理不同的请求码
        switch (requestCode) {
            case 0: // 本地相册选择
                if (resultIntent == null || resultIntent.getData() == null) {
                    return;
                }

                Uri uri = resultIntent.getData();
                Uri finalUri = uri;

                // 异步处理图片
                new Thread(() -> {
                    try {
                        Bitmap bitmap = null;
                        try {
                            // 方式1：使用ContentResolver（推荐）
                            ContentResolver resolver = getContentResolver();
                            bitmap = MediaStore.Images.Media.getBitmap(resolver, finalUri);

                        } catch (IOException e) {
                            Log.e("ChatActivity", "获取图片失败: " + e.getMessage());

                            // 方式2：尝试使用输入流（更安全）
                            try (InputStream inputStream = getContentResolver().openInputStream(finalUri)) {
                                if (inputStream != null) {
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                }
                            } catch (Exception ex) {
                                Log.e("ChatActivity", "备用方式获取图片也失败: " + ex.getMessage());
                            }
                        }

                        // 处理Bitmap
                        if (bitmap != null) {
                            File file = bitmapToExternalFile(this, bitmap,
                                    "gallery_" + System.currentTimeMillis() + ".jpg");
                            runOnUiThread(() -> {
                                if (file != null && file.exists()) {
                                    upLoadFile(file);
                                    Log.e("ChatActivity", "选择图片文件已保存: " + file.getAbsolutePath());
                                } else {
                                    Toast.makeText(this, "保存图片失败，请重试", Toast.LENGTH_SHORT).show();
                                }
                            });

                            // 释放Bitmap内存
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        } else {
                            runOnUiThread(() -> {
                                Toast.makeText(this, "获取图片失败，请重试", Toast.LENGTH_SHORT).show();
                            });
                        }
                    } catch (Exception e) {
                        Log.e("ChatActivity", "处理图片失败: " + e.getMessage());
                        runOnUiThread(() -> {
                            Toast.makeText(this, "处理图片失败，请重试", Toast.LENGTH_SHORT).show();
                        });
                    }
                }).start();
                break;

            case 1: // 相机拍照
                Bundle extras = resultIntent.getExtras();
                if (extras != null) {
                    Bitmap bitmap = (Bitmap) extras.get("data");
                    if (bitmap != null) {

                        File file = bitmapToExternalFile(this, bitmap,
                                "feedback_" + System.currentTimeMillis() + ".jpg");

                        if (file != null && file.exists()) {
                            upLoadFile(file);
                            Log.e("ChatActivity", "拍照文件已保存: " + file.getAbsolutePath());
                        } else {
                            Log.e("ChatActivity", "保存拍照文件失败");
                            Toast.makeText(this, "保存图片失败，请重试", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
    /**
     * 显示权限使用说明对话框
     */
    private void showPermissionExplanationDialog() {
        AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this)
                .setTitle("权限使用说明")
                .setMessage("为了提供头像修改功能，我们需要申请以下权限：\n\n" +
                        "• 相机权限 - 用于拍摄新的头像照片\n" +
                        "• 存储权限 - 用于选择相册中的照片作为头像\n\n" +
                        "我们承诺仅在此功能中使用这些权限，不会用于其他目的。")
                .setPositiveButton("同意并继续",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 立即请求权限
                                boolean cameraGranted = ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                                boolean storageGranted = true;

                                // 检查存储权限（根据Android版本不同）
                                if (Build.VERSION.SDK_INT >= 29) {
                                    // Android 10及以上版本，使用分区存储，不需要WRITE_EXTERNAL_STORAGE权限
                                    storageGranted = true;
                                } else {
                                    // Android 9及以下版本，需要存储权限
                                    storageGranted = ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                }
                                requestPermissionsDirectly(cameraGranted,storageGranted);
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(ChatActivity.this,
                                        "需要权限才能修改头像",
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                .setCancelable(false)
                .show();

        adjustDialogSize(dialog);
    }

    /**
     * 直接请求权限
     */
    private void requestPermissionsDirectly(boolean cameraGranted,boolean storageGranted) {
        try {
            List<String> permissionsToRequest = new ArrayList<>();

            if (!cameraGranted) {
                permissionsToRequest.add(Manifest.permission.CAMERA);
                Log.d("ChatActivity", "需要请求相机权限");
            }

            if (!storageGranted && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.d("ChatActivity", "需要请求存储权限");
            }

            if (permissionsToRequest.isEmpty()) {
                Log.d("ChatActivity", "无需请求权限，直接显示选择对话框");
                showChoosePicDialog();
            } else {
                Log.d("ChatActivity", "开始请求权限: " + permissionsToRequest);
                ActivityCompat.requestPermissions(ChatActivity.this,
                        permissionsToRequest.toArray(new String[0]), 1);
            }
        } catch (Exception e) {
            Log.e("ChatActivity", "权限请求异常", e);
            Toast.makeText(this, "权限请求失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 调整对话框大小
     */
    private void adjustDialogSize(AlertDialog dialog) {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }

        try {
            Window window = dialog.getWindow();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = (int) (dm.widthPixels * 0.9);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            Log.w("ChatActivity", "调整对话框大小失败", e);
        }
    }

    /**
     * 权限请求降级方案
     */
    private void requestBasicPermissionsFallback() {
        Log.w("ChatActivity", "使用降级方案请求权限");
        try {
            String[] permissions;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10及以上，只申请相机权限
                permissions = new String[]{Manifest.permission.CAMERA};
            } else {
                // Android 9及以下，申请相机和存储权限
                permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }
            ActivityCompat.requestPermissions(ChatActivity.this, permissions, 1);
            Log.d("ChatActivity", "降级权限请求完成");
        } catch (Exception e) {
            Log.e("ChatActivity", "降级权限请求也失败", e);
            Toast.makeText(this, "权限功能暂时不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 将 Bitmap 保存到应用可正常读取的目录
     *
     * @param context  上下文
     * @param bitmap  要保存的 Bitmap 对象
     * @param fileName    文件名
     * @return 保存后的文件对象，保存失败返回 null
     */
    public File bitmapToExternalFile(Context context, Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            Log.e("ChatActivity", "Bitmap为空，无法保存");
            return null;
        }

        FileOutputStream outputStream = null;
        File file = null;

        try {
            // 2. 使用应用专属目录（更安全，不需要额外权限）
            // 路径示例: /sdcard/Android/data/com.example.app/files/Pictures
            File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (directory == null) {
                // 如果无法获取，使用内部存储
                directory = context.getFilesDir();
            }

            // 3. 确保目录存在
            if (!directory.exists()) {
                boolean created = directory.mkdirs();
                if (!created) {
                    Log.e("ChatActivity", "创建目录失败: " + directory.getAbsolutePath());
                    return null;
                }
            }

            // 4. 生成唯一文件名
            String uniqueFileName = generateUniqueFileName(fileName);
            file = new File(directory, uniqueFileName);

            // 5. 如果文件已存在，先删除
            if (file.exists()) {
                boolean deleted = file.delete();
                Log.d("ChatActivity", "删除已存在的文件: " + deleted);
            }

            // 6. 创建文件输出流并写入数据
            outputStream = new FileOutputStream(file);

            // 固定使用 JPEG 压缩格式
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

            // 7. 压缩并写入文件
            bitmap.compress(format, 90, outputStream);
            outputStream.flush(); // 确保数据写入文件

            Log.d("ChatActivity", "✅ Bitmap 已保存到应用私有目录: " + file.getAbsolutePath());
            Log.d("ChatActivity", "文件大小: " + file.length() + " bytes");
            return file;

        } catch (Exception e) {
            Log.e("ChatActivity", "保存文件失败: " + e.getMessage(), e);
            Toast.makeText(context, "保存文件失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return null;
        } finally {
            // 8. 关闭资源
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e("ChatActivity", "关闭文件流失败", e);
                }
            }
        }
    }

    /**
     * 生成唯一的文件名
     */
    private String generateUniqueFileName(String baseName) {
        if (baseName == null) {
            baseName = "image";
        }

        // 生成时间戳
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timeStamp = dateFormat.format(new Date());

        // 添加随机数防止文件名冲突
        Random random = new Random();
        String randomSuffix = String.valueOf(random.nextInt(1000));

        // 提取文件名和扩展名
        String name;
        String extension;
        int dotIndex = baseName.lastIndexOf('.');

        if (dotIndex > 0) {
            name = baseName.substring(0, dotIndex);
            extension = baseName.substring(dotIndex);
        } else {
            name = baseName;
            extension = ".jpg"; // 默认扩展名
        }

        return name + "_" + timeStamp + "_" + randomSuffix + extension;
    }

    /**
     * 替代方案：使用 MediaStore 保存到公共图片目录
     */
    private Uri saveToMediaStore(Context context, Bitmap bitmap, String displayName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/qihuangxueshe");

        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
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
            Log.e("ChatActivity", "保存到MediaStore失败: " + e.getMessage());
        }
        return uri;
    }


    /**
     * 上传图片文件
     */
    private void upLoadFile(File file) {
        OkHttpClient client = new OkHttpClient();
        // 根据实际文件类型设置 MIME（此处为图片 JPEG）
        RequestBody fileRequestBody =
                RequestBody.create(MediaType.parse("image/jpeg"), file);
        Gson gson = new Gson();
        PublicBean publicBean=new PublicBean(deviceId,userId);
        UpLoadFileBean upLoadFileBean=new UpLoadFileBean();
        upLoadFileBean.setFile(file);
        upLoadFileBean.setData(new UpLoadFileBean.Data("image",publicBean));
        String json=gson.toJson(upLoadFileBean.getData());
        Log.e("ChatActivity", "上传文件加密json: "+ json);
        String data= AES128ECB.encrypt(json);
        Log.e("ChatActivity", "上传文件加密: "+ data);
        RequestBody body=new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileRequestBody)
                .addFormDataPart("data", data)
                .build();
        Request request=new Request.Builder()
                .url(Apitool.getUploadUrl())
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChatActivity", "onFailure上传文件: "+e );
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                Log.d("ChatActivity", "onResponse上传文件: "+ responseData );
                String dataR=AES128ECB.decrypt(responseData);
                Log.d("ChatActivity", "onResponse上传文件解密: "+ dataR );
                Gson gson1 = new Gson();
                upLoadFileResultBean =gson1.fromJson(dataR, UpLoadFileResultBean.class);
                if (upLoadFileResultBean!=null){
                    if (upLoadFileResultBean.getCode()==200){
                        String headimg=upLoadFileResultBean.getData().getUrl();
                        sendImageMessage(headimg);
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChatActivity.this, upLoadFileResultBean.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
    }
    /**
     * 发送图片消息
     */
    private void sendImageMessage(String imageUrl) {
        isUpdata = 2; // 设置标记为图片消息
        SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
        int userId = userInfo.getInt("ID", 0);
        String name = userInfo.getString("name", "");
        sendImageMessageInternal(userId, name, imageUrl);
    }

}
