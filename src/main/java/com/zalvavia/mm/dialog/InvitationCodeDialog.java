/*
 * Invitation-code prompt. setHint and setOnConfirmListener are chained before show(), and onCreate
 * gives the window a transparent background, 85% of the screen width and centre gravity. initView
 * then fills the hint and wires the two buttons. Confirm reads the field once and closes, and
 * neither button checks the input.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavia.mm.R;

/**
 * Centered dialog to type an invitation code. Confirm hands the text, as typed, to the listener
 * and closes the dialog; cancel only closes it.
 */
public class InvitationCodeDialog extends Dialog {

    /**
     * While this is null, confirm acts as a plain close.
     */
    private OnConfirmListener confirmListener;
    /**
     * Applied once, during onCreate, so setHint goes before show().
     */
    private String hint;

    public InvitationCodeDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    public InvitationCodeDialog setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public InvitationCodeDialog setOnConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
        return this;
    }

    public interface OnConfirmListener {
        void onConfirm(String input); // 传回输入的邀请码
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_invitation_code);

        // Skipped when there is no window, leaving size and position to the style.
        if (getWindow() != null) {
            // 透明背景，宽度为屏幕宽度的 85%，居中显示
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // A 720 px wide display gives (int)(720 × 0.85) = 612 px; the cast drops any fraction.
            params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.85);
            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);
        }

        initView();
    }

    private void initView() {
        EditText etInput = findViewById(R.id.et_input);
        TextView tvCannel = findViewById(R.id.tv_cannel);
        TextView tvSure = findViewById(R.id.tv_sure);

        // A null hint leaves the field without hint text.
        etInput.setHint(hint);

        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    // The code is passed exactly as typed, including empty text or surrounding
                    // spaces; trimming and validation are up to the listener.
                    confirmListener.onConfirm(etInput.getText().toString());
                }
                // Closes after the callback returns, with or without a listener.
                dismiss();
            }
        });

        tvCannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel never reaches the listener.
                dismiss();
            }
        });
    }
}
