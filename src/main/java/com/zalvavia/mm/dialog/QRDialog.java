/*
 * Bottom, full-width sheet that uses Glide to load one image from the URL given to the constructor
 * into iv_customer_service. The URL is fixed at construction and loaded once in onCreate, and the
 * window's keyboard mode is applied again on each focus gain.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalvavia.mm.R;

public class QRDialog extends Dialog {
    
    private WindowManager.LayoutParams params;
    private Window window;
    private Context context;
    /**
     * May be null, in which case nothing is loaded and the image view keeps whatever the layout
     * gives it.
     */
    private String url;

    public QRDialog(Context context, String url) {
        super(context, R.style.TellWeBottomDialogStyle);
        this.context = context;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qr);
        
        window = getWindow();
        if (window != null) {
            //设置dialog在底部
            window.setGravity(Gravity.BOTTOM);
            params = window.getAttributes();
            //设置宽度充满屏幕
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Height wraps the image; bottom gravity and a y offset of 0 pin the sheet to the
            // screen's bottom edge.
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.y = 0;
        }
        
        initViews();
    }

    private void initViews() {
        //初始化各个控件
        Log.e("TAG", "initViews: "+url
        );
        ImageView ivCustomerService = findViewById(R.id.iv_customer_service);
        if (url!=null) {
            // The load is tied to the constructor's context, so with an Activity context Glide
            // follows that Activity's lifecycle rather than the dialog's.
            Glide.with(context).load(url).into(ivCustomerService);
        }
    }

/**
 * Forces the keyboard visible and makes the window pan each time it gains focus, the same as the
 * other bottom sheets in this package.
 */
@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {

            if (window != null){
                WindowManager.LayoutParams attributes = window.getAttributes();
                // 设置键盘和 Dialog 融为一体
                attributes.softInputMode =
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                window.setAttributes(attributes);
            }
        }
    }
    
}
