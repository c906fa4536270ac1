/*
 * Shows either the user agreement or the privacy policy, with the text read from the "userInfo"
 * preferences. The "agreement" int extra picks which one. onCreate binds the views. onResume then
 * picks the content and fills it in each time the screen comes to the front.
 */
package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;

/**
 * 用户协议和隐私协议
 */
public class UserAgreementActivity extends BaseActivity {
    private static final String TAG = "FeedBackInfoActivity";
    private ImageView ivBack;

    /**
     * tvuseragreement and tvPrivateAgreement receive the stored text, while tvUser and tvPrivate
     * are only shown or hidden together with them.
     */
    private TextView tvuseragreement, tvUser, tvPrivateAgreement, tvPrivate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);

        tvuseragreement = findViewById(R.id.tv_user_agreement);
        tvPrivateAgreement = findViewById(R.id.tv_private_agreement);
        tvUser = findViewById(R.id.tv_user);
        tvPrivate = findViewById(R.id.tv_private);

        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading here rather than in onCreate means text saved while the screen was in the
        // background is shown on return.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // A missing key yields an empty string, so the screen shows a blank body rather than
        // failing.
        String deal = sharedPreferences.getString("deal", "");
        String userPrivacy = sharedPreferences.getString("userPrivacy", "");
        Log.e(TAG, "onResume: " + deal);
        // Only the value 1 selects the user agreement. A missing extra defaults to 0, so any other
        // value shows the privacy policy.
        int agreement = getIntent().getIntExtra("agreement", 0);
        if (agreement == 1) {
            tvuseragreement.setVisibility(View.VISIBLE);
            tvUser.setVisibility(View.VISIBLE);
            tvPrivateAgreement.setVisibility(View.GONE);
            tvPrivate.setVisibility(View.GONE);
            tvuseragreement.setText(deal);
        } else {
            tvuseragreement.setVisibility(View.GONE);
            tvUser.setVisibility(View.GONE);
            tvPrivateAgreement.setVisibility(View.VISIBLE);
            tvPrivate.setVisibility(View.VISIBLE);
            tvPrivateAgreement.setText(userPrivacy);
        }

    }
}
