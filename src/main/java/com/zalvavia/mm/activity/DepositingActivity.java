/*
 * Lets the user type an amount to move out of a red-envelope balance, and switches the screen
 * between an allowed state and an over-limit state while they type. onCreate binds the views and
 * attaches the listeners. onResume then reads the balance from the launching intent into redMoney
 * and shows it. Each text change that leaves the field non-empty calls getDepositing, which
 * compares the typed amount with redMoney as BigDecimals and changes which views are visible. The
 * confirm view only shows a toast.
 */
package com.zalvavia.mm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;

import java.math.BigDecimal;

/**
 * 余额转出界面
 */
public class DepositingActivity extends BaseActivity {

    private static final String TAG = "DepositingActivity";
    private EditText etMoneyDepositing;
    private ImageView ivDepositingCannel;
    private TextView tvDepositingBalance;
    private TextView tvDepositingToast;
    private TextView tvDepositingYes;
    private TextView tvDepositingNo;
    /**
     * Balance text cut from the intent extra in onResume; getDepositing reads it on every
     * comparison.
     */
    private String redMoney;
    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depositing);
        //初始化控件
        init();
        //点击监听事件
        linish();

    }

    /**
     * 初始化控件
     */
    private void init() {
        etMoneyDepositing = findViewById(R.id.et_money_depositing);
        ivDepositingCannel = findViewById(R.id.iv_depositing_cannel);
        tvDepositingBalance = findViewById(R.id.tv_depositing_balance);
        tvDepositingToast = findViewById(R.id.tv_depositing_toast);
        tvDepositingYes = findViewById(R.id.tv_depositing_yes);
        tvDepositingNo = findViewById(R.id.tv_depositing_no);
        ivBack = findViewById(R.id.iv_back);
    }

    /**
     * 点击监听事件
     */
    private void linish() {
        //返回上页面
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //输入内容的时候
        etMoneyDepositing.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //清除图标是否显示
                ivDepositingCannel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // Empty text, such as after the clear button, skips the comparison, so the views
                // keep the visibility set by the last non-empty value.
                if(!s.toString().equals("")){
                    getDepositing(s.toString(), redMoney);
                }

            }
        });
        //清除输入内容
        ivDepositingCannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清空输入框
                etMoneyDepositing.setText("");
                //隐藏清除图标
                ivDepositingCannel.setVisibility(View.GONE);
            }
        });
        //转出按钮
        tvDepositingYes.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The confirm action goes no further than this toast.
                Toast.makeText(DepositingActivity.this,"你可以体现了",Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //获取传递过来的红包金额
        Intent intent = getIntent();
        String recordString = intent.getStringExtra("RedEnvelopeRecord");
        // Keeps the text before the first 元, so an extra of "12.5元" gives a redMoney of "12.5".
        // Because this runs in onResume, it is read again each time the screen resumes.
        redMoney = recordString.substring(0, recordString.indexOf("元"));
        tvDepositingBalance.setText("可转出"+redMoney+"元");
    }

    /**
     * 判断输入的金额是否大于红包余额
     * @param content 输入的金额
     * @param string 红包余额
     */
    private void getDepositing(String content, String string) {
        // Text that does not parse as a decimal leaves the current state as it is. BigDecimal
        // avoids the rounding a float would add to amounts like 0.1.
        BigDecimal number1;
        BigDecimal number2;
        try {
            number1 = new BigDecimal(content);
            number2 = new BigDecimal(string);
        } catch (NumberFormatException e) {
            return;
        }
        // compareTo ignores scale, so "10.5" against "10.50" gives 0 and counts as within the
        // balance, while "12" against "10.50" gives 1.
        int result = number1.compareTo(number2);
        Log.e(TAG, "getDepositing: "+result );
        // Over the balance: the warning replaces the balance line, and the No view replaces the
        // Yes view, so the confirm listener cannot be reached.
        if(result > 0){
            //数字大于红包余额
            tvDepositingToast.setVisibility(View.VISIBLE);
            tvDepositingBalance.setVisibility(View.GONE);
            tvDepositingYes.setVisibility(View.GONE);
            tvDepositingNo.setVisibility(View.VISIBLE);
        }else{
            //数字不大于红包余额
            tvDepositingToast.setVisibility(View.GONE);
            tvDepositingBalance.setVisibility(View.VISIBLE);
            tvDepositingYes.setVisibility(View.VISIBLE);
            tvDepositingNo.setVisibility(View.GONE);
        }

    }

}
