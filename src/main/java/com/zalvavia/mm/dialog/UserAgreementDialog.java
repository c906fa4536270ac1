/*
 * Shows a centred dialog that cannot be cancelled, displays privacy-policy text and reports the
 * user's choice to an OnAgreementListener. Everything is built in the constructor, so the content
 * and button handlers exist as soon as the object is created. Each button notifies the listener
 * first and then dismisses.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvavia.mm.R;

public class UserAgreementDialog extends Dialog {

    private Context mContext;
    private String mUserPrivacy;
    private OnAgreementListener mListener;

    /**
     * onAgree comes from the agree view and onRefuse from the refuse button; each is followed by
     * dismiss.
     */
    public interface OnAgreementListener {
        void onAgree();
        void onRefuse();
    }

    /**
     * 构造方法
     * @param context 上下文
     * @param userPrivacy 隐私协议内容
     * @param listener 协议监听器
     */
    public UserAgreementDialog(Context context, String userPrivacy, OnAgreementListener listener) {
        super(context);
        this.mContext = context;
        this.mUserPrivacy = userPrivacy;
        this.mListener = listener;
        initDialog();
    }

    private void initDialog() {
        // 设置对话框布局
        setContentView(R.layout.dialog_user_agreement);

        // 设置对话框不可取消
        setCancelable(false);
        // With both settings off, back presses and outside taps are ignored, so the two buttons
        // are the user's only way to close the dialog.
        setCanceledOnTouchOutside(false);

        // 设置对话框位置居中
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;

            // 设置对话框大小
            DisplayMetrics displayMetrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Both sizes are truncated fractions of the display: a 1080 x 2400 px display gives
            // 864 x 1200 px.
            params.width = (int) (displayMetrics.widthPixels * 0.8); // 宽度占屏幕80%
            params.height = (int) (displayMetrics.heightPixels * 0.5); // 高度占屏幕50%

            window.setAttributes(params);
            // Replaces the default window background with a transparent one.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        initViews();
    }

    private void initViews() {
        TextView tvContent = findViewById(R.id.tv_content);
        TextView tvAgree = findViewById(R.id.tv_agree);
        Button btnRefuse = findViewById(R.id.btn_refuse);
        ScrollView scrollView = findViewById(R.id.scroll_view);

        // 设置协议内容
        if (!TextUtils.isEmpty(mUserPrivacy)) {
            // Null and empty text both fall back to the placeholder message.
            tvContent.setText(mUserPrivacy);
        } else {
            tvContent.setText("暂无隐私协议内容");
        }

        // 同意按钮点击事件
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAgree();
                }
                dismiss();
            }
        });

        // 拒绝按钮点击事件
        btnRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRefuse();
                }
                dismiss();
            }
        });

        // 设置滚动文本的样式
        tvContent.setTextSize(14);
        // The text size of 14 is in sp; the padding is 16 dp on each side, converted to pixels.
        tvContent.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
    }

    /**
     * dp转px
     */
    private int dpToPx(int dp) {
        float density = mContext.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 16 dp at density 2.75 is 44 px, and at density 1.5 it is 24
        // px.
        return Math.round(dp * density);
    }
}
