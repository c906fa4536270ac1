/*
 * Detail screen for one purchase record. onCreate binds the views and the back button. onResume
 * reads order_id from the launching intent and posts an encrypted request for that order, so the
 * details are fetched again each time the screen comes back to the foreground. A response with
 * code 200 fills the course cover, title, lecturer, lesson counts, prices and order fields. Any
 * other code shows the server message as a toast, while network failures and errors are only
 * logged.
 */
package com.zalvavia.mm.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.PayRecordInfoBean;
import com.zalvavia.mm.bean.PayRecordInfoSuccessBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.tool.Apitool;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/**
 * 购买记录详情页面Activity
 * 功能包括：
 * - 显示系列课程基本信息
 * - 显示讲师和课时信息
 * - 显示购买金额和价格信息
 * - 显示订单详细信息
 * - 使用加密请求获取订单详情
 */
public class PayRecordInfoActivity extends BaseActivity {
    private static final String TAG = "PayRecordInfoActivity";
    
    // UI组件
    private ImageView ivBack;
    
    // 系列课基本信息
    private ImageView ivPayCover;
    private TextView tvPayTitle;
    private TextView tvPayTeacher;
    private TextView tvPayClass;
    private TextView tvUpdatePayClass;
    private TextView tvPayMoney;
    private TextView tvPayAuthenticityMoney;
    
    // 订单信息
    private TextView tvPayNumber;
    private TextView tvPayTime;
    private TextView tvPayPracticalMoney;
    private TextView tvPayType;
    
    /**
     * Set in onResume from the "order_id" extra; 0 when the extra is missing.
     */
    private int orderId;    // 订单ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_record_info);

        getPhoneOnlyTag();
        
        // 初始化UI组件
        init();
        
        // 设置监听器
        linish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 页面恢复时重新获取订单详情
        orderId = getIntent().getIntExtra("order_id",0);
        // Fetching here means each return from another screen issues a fresh request.
        getPayOrderDetail();
    }

    /**
     * 初始化UI组件
     * 绑定布局文件中的各个视图组件
     */
    private void init() {
        // 系列课基本信息组件
        ivPayCover = findViewById(R.id.iv_pay_cover);
        tvPayTitle = findViewById(R.id.tv_pay_title);
        tvPayTeacher = findViewById(R.id.tv_pay_teacher);
        tvPayClass = findViewById(R.id.tv_pay_class);
        tvUpdatePayClass = findViewById(R.id.tv_update_pay_class);
        tvPayMoney = findViewById(R.id.tv_pay_money);
        tvPayAuthenticityMoney = findViewById(R.id.tv_pay_authenticity_money);

        // 订单信息组件
        tvPayNumber = findViewById(R.id.tv_pay_number);
        tvPayTime = findViewById(R.id.tv_pay_time);
        tvPayPracticalMoney = findViewById(R.id.tv_pay_practical_money);
        tvPayType = findViewById(R.id.tv_pay_type);

        // 返回按钮
        ivBack = findViewById(R.id.iv_back);
    }

    /**
     * 设置各个组件的点击事件监听器
     * 主要处理返回按钮的点击事件
     */
    private void linish() {
        // 返回按钮点击事件
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 获取订单详情
     */
    private void getPayOrderDetail() {

        // 创建请求参数
        PublicBean commonBean = new PublicBean(deviceId, getPhoneUserId());
        PayRecordInfoBean payRecordInfoBean = new PayRecordInfoBean();
        // The order ID and the common device and user parameters are wrapped in Data, and only
        // that inner object is sent as the body.
        payRecordInfoBean.setData(new PayRecordInfoBean.Data(orderId,commonBean));

        // 使用加密的sendEncryptedPostRequest方法
        sendEncryptedPostRequest(Apitool.getPayOrderDetailUrl(), payRecordInfoBean.getData(), PayRecordInfoSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onResponse支付订单详情: " + response);

                // 解析响应数据
                if (response instanceof PayRecordInfoSuccessBean) {
                    PayRecordInfoSuccessBean payRecordInfoSuccessBean = (PayRecordInfoSuccessBean) response;
                    updatePayOrderDetailUI(payRecordInfoSuccessBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Failures only go to the log; the views keep whatever they showed before.
                Log.d(TAG, "onFailure支付订单详情: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError支付订单详情: " + error);
            }
        });
    }

    private void updatePayOrderDetailUI(PayRecordInfoSuccessBean payRecordInfoSuccessBean) {
        if (payRecordInfoSuccessBean !=null){
            // Any non-200 code goes to the toast branch; a null bean shows nothing at all.
            if (payRecordInfoSuccessBean.getCode() == 200){
                    // 设置封面图片
                    int radiusDp = 8; // 圆角半径，可根据需要调整
                    // Converts 8 dp for the screen density, e.g. 24 px at density 3.0.
                    int radiusInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDp, getResources().getDisplayMetrics());
                    
                    Glide.with(PayRecordInfoActivity.this)
                            .load(payRecordInfoSuccessBean.getData().getThumbnail())
                            .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(radiusInPixels, 0, RoundedCornersTransformation.CornerType.LEFT)))
                            .into(ivPayCover);
                    
                    // 系列课基本信息
                    tvPayTitle.setText(payRecordInfoSuccessBean.getData().getCourse_name());
                    tvPayTeacher.setText(payRecordInfoSuccessBean.getData().getLecturer_name());
                    // Counts are concatenated into Chinese labels; e.g. a total of 12 reads as
                    // 共12节.
                    tvPayClass.setText("共"+payRecordInfoSuccessBean.getData().getTotal_course_count()+"节");
                    tvUpdatePayClass.setText("更新至"+ payRecordInfoSuccessBean.getData().getUpdated_course_count()+"节");
                    tvPayTime.setText(payRecordInfoSuccessBean.getData().getPurchase_time());
                    
                    // 支付信息
                tvPayMoney.setText("￥"+payRecordInfoSuccessBean.getData().getPay_money());

                // The guide price gets the currency sign and is struck through across its full
                // length, so it shows crossed out beside the paid amount.
                String guidePrice ="￥"+ payRecordInfoSuccessBean.getData().getGuide_price();
                SpannableString spannableString = new SpannableString(guidePrice);
                StrikethroughSpan span = new StrikethroughSpan();
                // EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is later inserted at
                // either end.
                spannableString.setSpan(span, 0, guidePrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tvPayAuthenticityMoney.setText(spannableString);

                    // 订单信息
                tvPayNumber.setText(payRecordInfoSuccessBean.getData().getOrder_no());
                tvPayTime.setText(payRecordInfoSuccessBean.getData().getPurchase_time());
                // current_price is shown in the order section, while pay_money fills the price
                // line above.
                tvPayPracticalMoney.setText("￥"+ payRecordInfoSuccessBean.getData().getCurrent_price());
                tvPayType.setText(payRecordInfoSuccessBean.getData().getPay_channel_text());
            } else {
                // Shows the server's own message for a response whose code is not 200.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(PayRecordInfoActivity.this, payRecordInfoSuccessBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
