/*
 * Shows a bottom dialog whose image view loads the image reference stored under "qwCustomer" in
 * the "userInfo" preferences, drawn with rounded corners through Glide. The window found in
 * onCreate is kept so that onWindowFocusChanged can set the soft-input mode each time focus
 * returns.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.R;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class TellWeDialog extends Dialog {

    private Window window;
    private WindowManager.LayoutParams params;
    /**
     * Used for the preferences lookup and as the Glide context.
     */
    private Context context;

    public TellWeDialog(Context context) {
        super(context, R.style.TellWeBottomDialogStyle);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tell_we);

        // 设置Dialog位置为底部，高度自适应内容
        window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);

            // 宽度铺满，高度自适应
            params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.y = 0;
        }

        initViews();
    }

    private void initViews(){
        SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The empty string is the default when the key has never been stored.
        String qwCustomer = sp.getString("qwCustomer", "");

        ImageView ivCustomerService = findViewById(R.id.iv_customer_service);

        // Skips loading if the layout has no view with this id.
        if (ivCustomerService != null) {
            // Radius 30 with margin 0 on all corners, applied as a bitmap transformation before
            // the image is shown.
            Glide.with(context)
                    .load(qwCustomer)
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(30,  0, RoundedCornersTransformation.CornerType.ALL)))
                    .into(ivCustomerService);
        }
    }

    /**
     * 处理窗口焦点变化，确保键盘不会遮挡输入框
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the soft-input flags on every focus gain, not only the first.
        if (hasFocus) {
            // 设置窗口的软键盘模式
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // 设置窗口在键盘弹出时仍然可见
                params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                window.setAttributes(params);
            }
        }
    }
}
