/*
 * Shows the about-us text read from the userInfo preferences, with a back button that only
 * finishes the activity. The text view is bound in onCreate and filled in onResume, so that order
 * must be kept.
 */
package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;

/**
 * 关于我们，内容是 getConfig 存下的 about_us（userInfo 的 aboutUs）
 */
public class AboutUsActivity extends BaseActivity {
    private ImageView ivBack;
    private TextView tvAboutUs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        tvAboutUs = findViewById(R.id.tv_about_us);
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Read on every resume, like the agreement texts, so a config fetched meanwhile shows up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // A missing aboutUs key gives an empty string, so the page shows blank instead of failing
        // when no config has been stored yet.
        tvAboutUs.setText(sharedPreferences.getString("aboutUs", ""));
    }
}
