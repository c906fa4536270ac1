/*
 * Rating sheet. Chained setters store title, hint and listener, and onCreate pins the window to
 * the bottom at full width with the keyboard shown and the window panned. initViews then copies
 * the texts in and wires Send, which reads the comment text and the star value at that moment and
 * closes afterwards even without a listener.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalvavia.mm.R;

/**
 * Bottom sheet to rate a course and write a comment. Send hands the text and the stars to the
 * listener and closes the sheet.
 */
public class EvaluatePersonDialog extends Dialog {

    /**
     * Assigned and used only in onCreate; null before the first show().
     */
    private Window window;
    private OnConfirmListener confirmListener;
    /**
     * Title and hint are applied once, during onCreate, so the setters go before show().
     */
    private String title;
    private String hint;

    public EvaluatePersonDialog(Context context) {
        super(context, R.style.FixedBottomDialogStyle);
    }

    /**
     * Returns this so title, hint and listener can be chained; a String argument goes to this
     * overload rather than to Dialog.setTitle(CharSequence) and only stores the text.
     */
    public EvaluatePersonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public EvaluatePersonDialog setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public EvaluatePersonDialog setOnConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
        return this;
    }

    /**
     * rating is the RatingBar's float boxed into a Float, so it is never null when it comes from
     * this dialog.
     */
    public interface OnConfirmListener {
        void onConfirm(String content, Float rating); // 评论内容和评分
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_evaluate_person);

        window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // 软键盘弹出时上推窗口，避免遮挡输入框
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
            // STATE_ALWAYS_VISIBLE also opens the keyboard as soon as the sheet takes focus, not
            // only when the field is tapped.
            window.setAttributes(params);
        }

        initViews();
    }

    private void initViews() {
        TextView tvTitle = findViewById(R.id.tv_title);
        RatingBar rbEvaluate = findViewById(R.id.rb_evaluate);
        EditText etComment = findViewById(R.id.et_comment);
        TextView tvSubmit = findViewById(R.id.tv_submit);

        tvTitle.setText(title);
        // A null hint leaves the field without hint text.
        etComment.setHint(hint);

        // 发送评价
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    // Empty text is passed as "", and zero stars as 0.0; nothing is checked here,
                    // so the listener must decide what is valid.
                    confirmListener.onConfirm(etComment.getText().toString(), rbEvaluate.getRating());
                }
                // Closes whether or not a listener is set.
                dismiss();
            }
        });
    }
}
