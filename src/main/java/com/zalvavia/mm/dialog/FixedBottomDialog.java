/*
 * Single-field input sheet. Chained setters store title, hint and listener, and onCreate uses the
 * dialog_bottom_change_name layout and pins the window to the bottom at full width with the
 * keyboard up. initViews then fills the texts and wires both buttons. Confirm passes the field's
 * text at that moment, and both the back arrow and confirm end in dismiss().
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavia.mm.R;

/**
 * Bottom sheet with one text field (the nickname). Confirm hands the typed text to the listener
 * and closes the sheet; the back arrow only closes it.
 */
public class FixedBottomDialog extends Dialog {

    /**
     * Assigned and used only in onCreate; null before the dialog is first shown.
     */
    private Window window;
    private OnConfirmListener confirmListener;
    /**
     * Title and hint are applied once, during onCreate, so the setters go before show().
     */
    private String title;
    private String hint;

    public FixedBottomDialog(Context context) {
        super(context, R.style.FixedBottomDialogStyle);
    }

    /**
     * A String argument lands in this overload rather than in Dialog.setTitle(CharSequence), so it
     * only stores the text shown in tv_title.
     */
    public FixedBottomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public FixedBottomDialog setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public FixedBottomDialog setOnConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
        return this;
    }

    public interface OnConfirmListener {
        void onConfirm(String input); // 传回输入的内容
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bottom_change_name);

        window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // 软键盘弹出时上推窗口，避免遮挡输入框
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
            // STATE_ALWAYS_VISIBLE raises the keyboard as soon as the sheet has focus, so typing
            // can start without tapping the field.
            window.setAttributes(params);
        }

        initViews();
    }

    private void initViews() {
        ImageView ivChangeNameBack = findViewById(R.id.iv_change_name_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        EditText etChangeName = findViewById(R.id.et_change_name);
        TextView tvSure = findViewById(R.id.tv_sure);

        tvTitle.setText(title);
        // A null hint leaves the field without hint text.
        etChangeName.setHint(hint);

        // The back arrow never reaches the listener.
        ivChangeNameBack.setOnClickListener(v -> dismiss());

        // 确认修改
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    // The text goes out untrimmed, so an empty field gives "" and surrounding
                    // spaces are kept; the listener decides what is valid.
                    confirmListener.onConfirm(etChangeName.getText().toString());
                }
                // Dismisses even with no listener, so confirm always closes the sheet.
                dismiss();
            }
        });
    }
}
