/*
 * Centered dialog with a transparent background, showing a title, a message and two buttons whose
 * texts come from chainable setters. The stored texts are copied into the views once in onCreate,
 * so the setters must be called before the dialog is first shown. Neither button dismisses the
 * dialog; each only calls the OnClickBottomListener, which has to close the dialog itself.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalvavia.mm.R;

public class NoRegistrationPasswordDialog extends Dialog {
    /**
     * Public and optional; a null listener makes both buttons do nothing.
     */
    public OnClickBottomListener onClickBottomListener;
    private TextView tvCancel;
    private TextView tvSure;
    /**
     * These defaults are shown when the matching setter is not called before show.
     */
    private String title = "姓名";
    private String message = "请输入搜索内容";
    private String btnText = "按钮";

    public NoRegistrationPasswordDialog(Context context) {
        super(context);
    }

    public NoRegistrationPasswordDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected NoRegistrationPasswordDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Returns this so it can be chained with the text setters.
     */
    public NoRegistrationPasswordDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_password_login);
        
        // 设置 Window 属性：透明背景
        if (getWindow() != null) {
            // Replaces the default window background so only what the layout draws itself is
            // visible.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Width is 85% of the display width, truncated to an int: a 1080-pixel screen gives
            // 918 pixels.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // 设置宽度为屏幕宽度的 85%，居中显示
            params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);
        }
        
        initView();
        // Must come after initView, which assigns the two button fields these listeners are
        // attached to.
        linish();
    }
    
    /**
     * Takes a String, so it overloads Dialog.setTitle(CharSequence); a String argument picks this
     * version, which only stores the text for the tv_title view.
     */
    public NoRegistrationPasswordDialog setTitle(String title) {
        this.title = title;
        return this;
    }
    
    public NoRegistrationPasswordDialog setMessage(String message) {
        this.message = message;
        return this;
    }
    
    public NoRegistrationPasswordDialog setBtnText(String btnText) {
        this.btnText = btnText;
        return this;
    }
    
    private void initView(){
        // tvCancel is the view with id tv_back.
        tvCancel = (TextView) findViewById(R.id.tv_back);
        tvSure = (TextView) findViewById(R.id.tv_sure);
        
        // 设置标题和内容
        TextView tvTitle = findViewById(R.id.tv_title);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
        
        TextView tvMessage = findViewById(R.id.tv_message);
        if (tvMessage != null) {
            tvMessage.setText(message);
        }
        
        // This is the same view as tvSure, so the confirm button shows btnText as its label.
        TextView tvBtnText = findViewById(R.id.tv_sure);
        if (tvBtnText != null) {
            tvBtnText.setText(btnText);
        }
    }
    
    private void linish() {
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onPositiveClick();
                }
            }
        });
        
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onCancelClick();
                }
            }
        });
    }
    
    public interface OnClickBottomListener {
        void onPositiveClick();
        void onCancelClick();
    }
}
