/*
 * Presents a bottom-sheet question with four options, A to D, and returns the chosen letters
 * through OnConfirmListener. The caller chains the setters for title, description, option texts
 * and answer type, then shows the dialog. initViews copies those values into the views once,
 * during onCreate, so setters called after the dialog is first created do not change what is
 * shown. Type 2 runs multi-select, toggling letters in selectedAnswers; any other type runs
 * single-select through selectedAnswer. The confirm button turns the selection into a string and
 * refuses an empty one.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavia.mm.R;

import java.util.ArrayList;
import java.util.List;


public class AnswerDialog extends Dialog {
    private Context context;
    private WindowManager.LayoutParams params;
    private  Window window;

    /**
     * Each option has three views, a letter label, the option text and a check icon; the click
     * handlers recolor all three and also swap the option row's background.
     */
    private TextView tvA;
    private TextView tvOptionA;
    private ImageView ivOptionA;

    private TextView tvB;
    private TextView tvOptionB;
    private ImageView ivOptionB;

    private TextView tvC;
    private TextView tvOptionC;
    private ImageView ivOptionC;

    private TextView tvD;
    private TextView tvOptionD;
    private ImageView ivOptionD;

    /**
     * Option texts, copied into their TextViews once in initViews; empty unless the matching
     * SetCheck method is called.
     */
    private String cheskA = ""; // 选项A的内容
    private String cheskB = ""; // 选项B的内容
    private String cheskC = ""; // 选项C的内容
    private String cheskD = ""; // 选项D的内容

    /**
     * Single-select result, one of A to D. It stays empty until a row is tapped, and confirming
     * while it is empty shows a toast.
     */
    private String selectedAnswer="";  // 当前选中的答案

    /**
     * 2 switches every option handler and the confirm button to multi-select; any other value,
     * including the default 0, gives single-select.
     */
    private int type;
    /**
     * Multi-select result in tap order. A letter is added on select and removed on deselect, so it
     * never holds duplicates.
     */
    private List<String> selectedAnswers = new ArrayList<>();

    /**
     * Title and description shown when setTitle or setDes is never called.
     */
    private String title = "姓名"; // 默认标题
    private String des = "1"; // 默认描述

    private OnConfirmListener confirmListener;

    /**
     * Uses the bottom-sheet style; no view is looked up until onCreate.
     */
    public AnswerDialog(Context context) {
        super(context, R.style.FixedBottomDialogStyle);
        this.context = context;
    }

    /**
     * Overloads Dialog.setTitle(CharSequence): a String argument selects this method, which only
     * stores the text for tv_title and does not set the window title.
     */
    public AnswerDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Stores the text shown in tv_option_title.
     */
    public AnswerDialog setDes(String des) {
        this.des = des;
        return this;

    }



    /**
     * Each option setter only stores the text and returns this for chaining; initViews reads the
     * value when the dialog is created.
     */
    public AnswerDialog SetCheckA(String cheskA) {
        this.cheskA = cheskA;
        return this;
    }

    public AnswerDialog SetCheckB(String cheskB) {
        this.cheskB = cheskB;
        return this;
    }

    public AnswerDialog SetCheckC(String cheskC) {
        this.cheskC = cheskC;
        return this;
    }

    public AnswerDialog SetCheckD(String cheskD) {
        this.cheskD = cheskD;
        return this;
    }

    /**
     * Must be set before the dialog is created, because initViews reads it to show or hide
     * tv_type; the click handlers and the confirm button then read it again on every tap.
     */
    public AnswerDialog SetAnswerType(int type) {
        this.type = type;
        return this;
    }

    public AnswerDialog setOnConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
        return this;
    }

    /**
     * tvAnswer is a single letter in single-select mode, or letters joined by commas in tap order
     * in multi-select mode.
     */
    public interface OnConfirmListener {
        void onConfirm(View view, String tvAnswer);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_answer);

        // Stretches the window across the screen and anchors it to the bottom edge with no
        // vertical offset.
        window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.y = 0;
        }

        initViews();
    }

    private void initViews() {

        // The title and description lookups are null-checked, so the dialog still opens if the
        // layout lacks either view.
        TextView tvTitle = findViewById(R.id.tv_title); // 确保布局中存在此ID
        if (tvTitle != null) {
            tvTitle.setText(title);
        }

        TextView tvOptionTitle = findViewById(R.id.tv_option_title); // 确保布局中存在此ID
        if (tvOptionTitle != null) {
            tvOptionTitle.setText(des);
        }

        // The type hint is shown only in multi-select mode.
        TextView tvType = findViewById(R.id.tv_type);
        if (type == 2){
            tvType.setVisibility(View.VISIBLE);
        }else{
            tvType.setVisibility(View.GONE);
        }

        // These views are kept in fields, not locals, because each option's click handler restyles
        // all four options.
        tvOptionA = findViewById(R.id.tv_option_a); // 获取TextView控件
        tvA = findViewById(R.id.tv_a); // 获取TextView控件
        LinearLayout llOptionA = findViewById(R.id.ll_option_a); // 获取LinearLayout控件
         ivOptionA = findViewById(R.id.iv_option_a);
        if (tvOptionA != null){
            tvOptionA.setText(cheskA);
        }

        tvOptionB = findViewById(R.id.tv_option_b); // 获取TextView控件
        tvB = findViewById(R.id.tv_b); // 获取TextView控件
        LinearLayout llOptionB = findViewById(R.id.ll_option_b); // 获取LinearLayout控件
         ivOptionB = findViewById(R.id.iv_option_b);
        if (tvOptionB != null){
            tvOptionB.setText(cheskB);
        }

        tvOptionC = findViewById(R.id.tv_option_c); // 获取TextView控件
        tvC = findViewById(R.id.tv_c); // 获取TextView控件
        LinearLayout llOptionC = findViewById(R.id.ll_option_c); // 获取LinearLayout控件
         ivOptionC = findViewById(R.id.iv_option_c);
        if (tvOptionC != null){
            tvOptionC.setText(cheskC);

        }

        tvOptionD = findViewById(R.id.tv_option_d); // 获取TextView控件
        tvD = findViewById(R.id.tv_d); // 获取TextView控件
        LinearLayout llOptionD = findViewById(R.id.ll_option_d); // 获取LinearLayout控件
         ivOptionD = findViewById(R.id.iv_option_d);
        if (tvOptionD != null){
            tvOptionD.setText(cheskD);
        }


        // Option A handler; the B, C and D handlers repeat the same pattern, each with its own
        // letter and views.
        llOptionA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In multi-select mode only A is toggled, and the other options keep their state.
                if (type == 2){
                    if (selectedAnswers.contains("A")) {
                        // 取消选择
                        selectedAnswers.remove("A");
                        tvA.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                        tvOptionA.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                        ivOptionA.setVisibility(View.GONE);  // 隐藏选中的√
                        llOptionA.setBackgroundResource(R.drawable.series_course_check_bg);  // 恢复默认背景
                    } else {
                        // 选择
                        selectedAnswers.add("A");
                        tvA.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                        tvOptionA.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                        ivOptionA.setVisibility(View.VISIBLE);  // 显示选中的√
                        llOptionA.setBackgroundResource(R.drawable.background_search_bg);  // 设置选中背景
                    }

                }else {
                    // 更新选中的答案
                    selectedAnswer = "A";

                    // 设置样式
                    tvA.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                    // selectedAnswer has just been overwritten, so any earlier choice is dropped.
                    // The rest of this branch highlights A in red with its check shown, then
                    // resets B, C and D to grey text, a hidden check and the other background, so
                    // only one row looks chosen.
                    tvOptionA.setTextColor(Color.parseColor("#ffdc2626"));  // 红色

                    llOptionA.setBackgroundResource(R.drawable.series_course_check_bg);  // 设置背景
                    ivOptionA.setVisibility(View.VISIBLE);  // 显示选中的√

                    // 取消其他选项的选中状态
                    tvB.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    tvOptionB.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    ivOptionB.setVisibility(View.GONE);  // 隐藏选中的√
                    llOptionB.setBackgroundResource(R.drawable.background_search_bg);  // 恢复默认背景


                    tvC.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    tvOptionC.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    ivOptionC.setVisibility(View.GONE);  // 隐藏选中的√
                    llOptionC.setBackgroundResource(R.drawable.background_search_bg);  // 恢复默认背景

                    tvD.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    tvOptionD.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    ivOptionD.setVisibility(View.GONE);  // 隐藏选中的√
                    llOptionD.setBackgroundResource(R.drawable.background_search_bg);  // 恢复默认背景

                }

            }
        });

        // Works like the A handler, with B as the toggled or chosen option.
        llOptionB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: tapping B, then D, then B again leaves selectedAnswers as [D], and
                // confirm would send "D".
                if (type == 2){
                    if (selectedAnswers.contains("B")) {
                        // 取消选择
                        selectedAnswers.remove("B");
                        tvB.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                        tvOptionB.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                        ivOptionB.setVisibility(View.GONE);  // 隐藏选中的√
                        llOptionB.setBackgroundResource(R.drawable.series_course_check_bg);  // 恢复默认背景
                    } else {
                        // 选择
                        selectedAnswers.add("B");
                        tvB.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                        tvOptionB.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                        ivOptionB.setVisibility(View.VISIBLE);  // 显示选中的√
                        llOptionB.setBackgroundResource(R.drawable.background_search_bg);  // 设置选中背景
                    }
                }else {
                    // 更新选中的答案
                    // 设置样式
                    selectedAnswer = "B";


                    tvB.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                    tvOptionB.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                    ivOptionB.setVisibility(View.VISIBLE);  // 显示选中的√
                    llOptionB.setBackgroundResource(R.drawable.series_course_check_bg);  // 设置选中背景

                    tvA.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    tvOptionA.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    ivOptionA.setVisibility(View.GONE);  // 隐藏选中的√
                    llOptionA.setBackgroundResource(R.drawable.background_search_bg);  // 恢复默认背景


                    tvC.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    tvOptionC.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    ivOptionC.setVisibility(View.GONE);  // 隐藏选中的√
                    llOptionC.setBackgroundResource(R.drawable.background_search_bg);  // 恢复默认背景

                    tvD.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    tvOptionD.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    ivOptionD.setVisibility(View.GONE);  // 隐藏选中的√
                    llOptionD.setBackgroundResource(R.drawable.background_search_bg);  // 恢复默认背景

                }
            }
        });

        // Works like the A handler, with C as the toggled or chosen option.
        llOptionC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // C is added or removed on its own here; the other letters in selectedAnswers are
                // kept.
                if (type == 2){
                    if (selectedAnswers.contains("C")) {
                        // 取消选择
                        selectedAnswers.remove("C");
                        tvC.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                        tvOptionC.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                        ivOptionC.setVisibility(View.GONE);  // 隐藏选中的√
                        llOptionC.setBackgroundResource(R.drawable.series_course_check_bg);  // 恢复默认背景
                    } else {
                        // 选择
                        selectedAnswers.add("C");
                        tvC.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                        tvOptionC.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                        ivOptionC.setVisibility(View.VISIBLE);  // 显示选中的√
                        llOptionC.setBackgroundResource(R.drawable.background_search_bg);  // 设置选中背景
                    }
                }else {
                    // 更新选中的答案
                    selectedAnswer = "C";

                    tvC.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                    tvOptionC.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                    ivOptionC.setVisibility(View.VISIBLE);  // 显示选中的√
                    llOptionC.setBackgroundResource(R.drawable.series_course_check_bg);  // 设置选中背景

                    tvB.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    tvOptionB.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    ivOptionB.setVisibility(View.GONE);  // 隐藏选中的√
                    llOptionB.setBackgroundResource(R.drawable.background_search_bg);  // 恢复默认背景

                    tvA.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    tvOptionA.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    ivOptionA.setVisibility(View.GONE);  // 隐藏选中的√
                    llOptionA.setBackgroundResource(R.drawable.background_search_bg);  // 恢复默认背景


                    tvD.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    tvOptionD.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    ivOptionD.setVisibility(View.GONE);  // 隐藏选中的√
                    llOptionD.setBackgroundResource(R.drawable.background_search_bg);  // 恢复默认背景

                }

            }
        });

        // Works like the A handler, with D as the toggled or chosen option.
        llOptionD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // D is added or removed on its own here; the other letters in selectedAnswers are
                // kept.
                if (type == 2){
                    if (selectedAnswers.contains("D")) {
                        // 取消选择
                        selectedAnswers.remove("D");
                        tvD.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                        tvOptionD.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                        ivOptionD.setVisibility(View.GONE);  // 隐藏选中的√
                        llOptionD.setBackgroundResource(R.drawable.series_course_check_bg);  // 恢复默认背景
                    } else {
                        // 选择
                        selectedAnswers.add("D");
                        tvD.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                        tvOptionD.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                        ivOptionD.setVisibility(View.VISIBLE);  // 显示选中的√
                        llOptionD.setBackgroundResource(R.drawable.background_search_bg);  // 设置选中背景
                    }
                }else {
                    // 更新选中的答案
                    selectedAnswer = "D";

                    tvD.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                    tvOptionD.setTextColor(Color.parseColor("#ffdc2626"));  // 红色
                    ivOptionD.setVisibility(View.VISIBLE);  // 显示选中的√
                    llOptionD.setBackgroundResource(R.drawable.series_course_check_bg);  // 设置选中背景

                    tvB.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    tvOptionB.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    ivOptionB.setVisibility(View.GONE);  // 隐藏选中的√
                    llOptionB.setBackgroundResource(R.drawable.background_search_bg);  // 恢复默认背景


                    tvC.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    tvOptionC.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    ivOptionC.setVisibility(View.GONE);  // 隐藏选中的√
                    llOptionC.setBackgroundResource(R.drawable.background_search_bg);  // 恢复默认背景

                    tvA.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    tvOptionA.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
                    ivOptionA.setVisibility(View.GONE);  // 隐藏选中的√
                    llOptionA.setBackgroundResource(R.drawable.background_search_bg);  // 恢复默认背景

                }

            }
        });



        // The back icon closes the dialog without calling the listener.
        ImageView ivChangeNameBack = findViewById(R.id.iv_change_name_back);
        if (ivChangeNameBack != null) {
            ivChangeNameBack.setOnClickListener(v -> dismiss());
        }

        TextView tvConfirm = findViewById(R.id.tv_confirm);
        if (tvConfirm != null) {
            // Confirm builds the answer for the current mode, stops on an empty one, then notifies
            // the listener and closes.
            tvConfirm.setOnClickListener(v -> {
                if (confirmListener != null) {
                    String answer;
                    if (type == 2) {
                        // Letters are joined in tap order, so tapping C then A gives "C,A"; with
                        // nothing selected the result is an empty string.
                        answer = TextUtils.join(",", selectedAnswers);
                    } else {
                        answer = selectedAnswer;
                    }
                    // On an empty answer the toast shows, and the early return keeps the dialog
                    // open for another try.
                    if (TextUtils.isEmpty(answer)){
                        Toast.makeText(context,"请选择答案",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    confirmListener.onConfirm(v, answer);
                }
                // Reached after the listener has been notified, or straight away when no listener
                // is set, in which case no answer check runs.
                dismiss();
            });
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Reapplied each time the window regains focus: the window pans instead of
                // resizing when the soft keyboard shows, and the keyboard is asked to stay
                // visible.
                lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
                window.setAttributes(lp);
            }
        }
    }

    /**
     * Resets the label color, option text color and check icon of every option except the given
     * letter, leaving row backgrounds as they are. selectedOption must not be null, because equals
     * is called on it.
     */
    private void clearOtherOptions(String selectedOption) {
        if (!selectedOption.equals("A")) {
            tvA.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
            tvOptionA.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
            ivOptionA.setVisibility(View.GONE);  // 隐藏选中的√
        }
        if (!selectedOption.equals("B")) {
            tvB.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
            tvOptionB.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
            ivOptionB.setVisibility(View.GONE);  // 隐藏选中的√
        }
        if (!selectedOption.equals("C")) {
            tvC.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
            tvOptionC.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
            ivOptionC.setVisibility(View.GONE);  // 隐藏选中的√
        }
        if (!selectedOption.equals("D")) {
            tvD.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
            tvOptionD.setTextColor(Color.parseColor("#ff111927"));  // 深灰色
            ivOptionD.setVisibility(View.GONE);  // 隐藏选中的√
        }
    }
}
