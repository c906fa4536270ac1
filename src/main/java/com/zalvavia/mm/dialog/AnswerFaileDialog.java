/*
 * Shows a dialog with a number and one action row whose click is passed to OnClickBottomListener;
 * touching outside does not close it. The number is fixed at construction. initView binds the
 * views, fills in the number and wires the click during onCreate, and show fills the number in
 * again.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavia.mm.R;

public class AnswerFaileDialog extends Dialog {

    private Dialog dialog;

    private RelativeLayout rlNextAnswer;
    public OnClickBottomListener onClickBottomListener;


    private int count = 0;
    private TextView tvAnswerNumber;

    public AnswerFaileDialog(Context context, int count) {
        super(context, R.style.CustomDialog);
        this.count = count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout_answer_fail);
        //点击外部不可dismiss
        setCanceledOnTouchOutside(false);
        initView();

    }


    /**
     * The dialog never dismisses itself on this click; the listener has to close it if that is
     * wanted.
     */
    private void initEvent() {
        rlNextAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener!= null){
                    onClickBottomListener.onPositiveClick();
                }
            }
        });
    }

    private void refreshView() {
        // Appending an empty string passes a String; TextView.setText with a bare int would treat
        // the number as a string resource id.
        tvAnswerNumber.setText(count +"");
    }

    /**
     * On the first call, super.show runs onCreate, so tvAnswerNumber is bound before refreshView
     * uses it.
     */
    @Override
    public void show() {
        super.show();
        refreshView();
    }

    private void initView() {
        tvAnswerNumber = findViewById(R.id.tv_answer_number);
        rlNextAnswer = findViewById(R.id.rl_next_answer);
        refreshView();
        initEvent();

    }



    public AnswerFaileDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface OnClickBottomListener {
        void onPositiveClick();
    }

}
