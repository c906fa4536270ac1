/*
 * Shows an orders screen with four tabs (all, awaiting payment, awaiting shipment, finished), each
 * a tappable row with its own marker image, and marks one tab by making its marker visible and
 * hiding the other three. onCreate looks up the views in init and then attaches the click handlers
 * in linish. onResume can preselect a tab from the "wait_pay" extra, and a tap on a row moves the
 * marker after that. The back button opens ShopActivity with a "page" extra that asks for its user
 * page.
 */
package com.zalvavia.mm.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;

public class AllOrdersActivity extends BaseActivity {

    private ImageView ivBack;

    /**
     * Each ll row is the tap target for one tab, and the iv field after it is that tab's marker.
     */
    private LinearLayout llAllOrders;
    private ImageView ivAllOrders;
    private LinearLayout llWaitPay;
    private ImageView ivWaitPay;
    private LinearLayout llWaitShop;
    private ImageView ivWaitShop;
    private LinearLayout llFinishShop;
    private ImageView ivFinishShop;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_orders);
        // init must run before linish, because the listeners are attached to the views that init
        // looks up.
        init();

        linish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The values 1, 2 and 3 select awaiting payment, awaiting shipment and finished. A missing
        // extra gives 0, and 0 or any other value changes nothing, so the markers stay as the
        // layout or the last tap left them. This runs on every resume, so while the intent stays
        // the same, its tab is marked again each time the screen comes back.
        int isOrders = getIntent().getIntExtra("wait_pay", 0);

        if (isOrders == 1){
            ivAllOrders.setVisibility(View.GONE);
            ivWaitPay.setVisibility(View.VISIBLE);
            ivWaitShop.setVisibility(View.GONE);
            ivFinishShop.setVisibility(View.GONE);
        }else if (isOrders == 2){
            ivAllOrders.setVisibility(View.GONE);
            ivWaitPay.setVisibility(View.GONE);
            ivWaitShop.setVisibility(View.VISIBLE);
            ivFinishShop.setVisibility(View.GONE);
        } else if (isOrders == 3){
            ivAllOrders.setVisibility(View.GONE);
            ivWaitPay.setVisibility(View.GONE);
            ivWaitShop.setVisibility(View.GONE);
            ivFinishShop.setVisibility(View.VISIBLE);
        }


    }

    private void init() {
        ivBack = findViewById(R.id.iv_back);
        llAllOrders = findViewById(R.id.ll_all_orders);
        ivAllOrders = findViewById(R.id.iv_all_orders);
        llWaitPay = findViewById(R.id.ll_wait_pay);
        ivWaitPay = findViewById(R.id.iv_wait_pay);
        llWaitShop = findViewById(R.id.ll_wait_shop);
        ivWaitShop = findViewById(R.id.iv_wait_shop);
        llFinishShop = findViewById(R.id.ll_finish_shop);
        ivFinishShop = findViewById(R.id.iv_finish_shop);
    }

    private void linish() {
        ivBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // 返回商店的用户页面
                Intent intent = new Intent(AllOrdersActivity.this,ShopActivity.class);
                // ShopActivity.onResume checks for a "page" of 3 and then switches to its third
                // page (index 2). This activity is not finished here.
                intent.putExtra("page",  3);
                startActivity(intent);
            }
        });

        llAllOrders.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Each tab handler shows its own marker and hides the other three, the same
                // pattern onResume uses.
                ivAllOrders.setVisibility(View.VISIBLE);
                ivWaitPay.setVisibility(View.GONE);
                ivWaitShop.setVisibility(View.GONE);
                ivFinishShop.setVisibility(View.GONE);
            }
        });
        llWaitPay.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ivAllOrders.setVisibility(View.GONE);
                ivWaitPay.setVisibility(View.VISIBLE);
                ivWaitShop.setVisibility(View.GONE);
                ivFinishShop.setVisibility(View.GONE);
            }
        });
        llWaitShop.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ivAllOrders.setVisibility(View.GONE);
                ivWaitPay.setVisibility(View.GONE);
                ivWaitShop.setVisibility(View.VISIBLE);
                ivFinishShop.setVisibility(View.GONE);
            }
        });
        llFinishShop.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ivAllOrders.setVisibility(View.GONE);
                ivWaitPay.setVisibility(View.GONE);
                ivWaitShop.setVisibility(View.GONE);
                ivFinishShop.setVisibility(View.VISIBLE);
            }
        });
    }

}
