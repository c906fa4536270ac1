/*
 * Generic confirm dialog: the caller sets title, message and listener, then shows it. onCreate
 * gives the window a transparent background, sizes it to 85% of the screen width, centres it and
 * copies the texts into the views. The positive button only calls the listener; the negative one
 * closes the dialog without telling anyone.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalvavia.mm.R;

/**
 * Centered confirm dialog with a title and a message. Confirm only notifies the listener, which
 * closes the dialog; cancel closes it directly.
 */
public class DelDialog extends Dialog {

    /**
     * Public as well as settable; while it is null, tapping confirm does nothing and the dialog
     * stays open.
     */
    public OnClickBottomListener onClickBottomListener;
    /**
     * The texts are copied into the views once, during onCreate, so the setters go before show().
     */
    private String title;
    private String message;

    public DelDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_history_del);

        // Skipped when there is no window, in which case the style decides size and position.
        if (getWindow() != null) {
            // 透明背景，宽度为屏幕宽度的 85%，居中显示
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Width comes from the current display: 1080 px gives (int)(1080 × 0.85) = 918 px, and
            // the cast drops any fraction.
            params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);
        }

        initView();
    }

    /**
     * Overloads Dialog.setTitle(CharSequence): a String argument lands here and only stores the
     * text for tv_title, without setting any window title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvMessage = findViewById(R.id.tv_message);
        TextView tvCannel = findViewById(R.id.tv_cannel);
        TextView tvSure = findViewById(R.id.tv_sure);

        // A null title or message leaves its view empty.
        tvTitle.setText(title);
        tvMessage.setText(message);

        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    // The dialog stays up after this call.
                    onClickBottomListener.onPositiveClick();
                }
            }
        });

        tvCannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface OnClickBottomListener {
        void onPositiveClick();
    }
}
