/*
 * Full-screen preview built in code: the constructor stores the context and path, then onCreate
 * makes an ImageView the whole content, loads the path into it with Glide and closes on tap.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalvavia.mm.R;

/**
 * Full-screen preview of one image path or URL. Tapping the image closes it.
 */
public class ImagePreviewDialog extends Dialog {

    /**
     * Glide uses this context, which ties the load to that context's lifecycle.
     */
    private Context context;
    private String path;

    public ImagePreviewDialog(Context context, String path) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.context = context;
        this.path = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 图片视图直接铺满整个窗口
        ImageView ivPreview = new ImageView(context);
        // FIT_CENTER keeps the aspect ratio and shows the whole image inside the screen.
        ivPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(ivPreview);

        // A failed load or a null path shows the launcher foreground drawable instead.
        Glide.with(context)
                .load(path)
                .error(R.drawable.ic_launcher_foreground) //报错显示的图
                .into(ivPreview);

        // 点击图片关闭预览
        ivPreview.setOnClickListener(v -> dismiss());
    }
}
