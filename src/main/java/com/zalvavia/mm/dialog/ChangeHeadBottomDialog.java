/*
 * Photo-source bottom sheet built on a plain Dialog. The constructor picks the fixed-bottom style,
 * and onCreate inflates the layout, pins the window to the bottom at full width and wires the
 * three buttons. Choices go out through the one OnItemClickListener set by setOnPhotoListener;
 * with no listener set, the two photo buttons do nothing.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalvavia.mm.R;

/**
 * Bottom sheet offering camera or gallery. The two choices only notify the listener; the caller
 * dismisses the sheet when it is done. Cancel just closes it.
 */
public class ChangeHeadBottomDialog extends Dialog {

    /**
     * Assigned and used only in onCreate; null until the dialog is first shown.
     */
    private Window window;
    private OnItemClickListener onPhotoListener;

    public ChangeHeadBottomDialog(Context context) {
        super(context, R.style.FixedBottomDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bottom_change_head);

        // getWindow() can be null, and then the layout changes are skipped, leaving the style's
        // defaults.
        window = getWindow();
        if (window != null) {
            //设置dialog在底部，宽度充满屏幕
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Height follows the content, so the sheet is only as tall as its layout needs.
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        initViews();
    }

    private void initViews() {
        TextView tvTakePhoto = findViewById(R.id.tv_take_photo);
        TextView tvChoosePhoto = findViewById(R.id.tv_choose_photo);
        TextView tvCannel = findViewById(R.id.tv_cannel);

        // 拍照
        tvTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it may be set or replaced after show().
                if (onPhotoListener != null) {
                    onPhotoListener.onTakePhotoClick(v);
                }
            }
        });

        // 从相册选择
        tvChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPhotoListener != null) {
                    onPhotoListener.onChoosePhoto(v);
                }
            }
        });

        // 取消
        tvCannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel never reaches the listener.
                dismiss();
            }
        });
    }

    /**
     * Passing null switches the two photo buttons off.
     */
    public void setOnPhotoListener(OnItemClickListener onPhotoListener) {
        this.onPhotoListener = onPhotoListener;
    }

    /**
     * Both callbacks receive the tapped view, and neither one closes the sheet, so the listener
     * has to call dismiss() itself.
     */
    public interface OnItemClickListener {
        void onTakePhotoClick(View view);

        void onChoosePhoto(View view);
    }
}
