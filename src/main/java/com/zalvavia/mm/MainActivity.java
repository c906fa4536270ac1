/*
 * Decides at launch whether to show the welcome pages. A nonzero stored user id skips straight to
 * the home screen. Otherwise a three-page image pager is shown, and tapping the title opens the
 * login screen. Both exits call finish(), so pressing back from the next screen leaves the app
 * instead of returning here.
 */
package com.zalvavia.mm;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalvavia.mm.activity.NewLoginActivity;
import com.zalvavia.mm.activity.ShowActivity;

/**
 * 启动页。已登录（userInfo 的 ID 不为 0）直接进入首页 ShowActivity；未登录先看欢迎页，
 * 点 welcome_title 进入登录页 NewLoginActivity。
 */
public class MainActivity extends BaseActivity {

    // 欢迎页图片
    private final int[] welcomeImages = {R.drawable.welcome_one, R.drawable.welcome_two, R.drawable.welcome_three};
    private ViewPager vpWelcome;
    private TextView welcomeTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 已登录直接进入首页
        if (getPhoneUserId() != 0) {
            // finish() followed by return ends onCreate before setContentView. Without the return,
            // the welcome pager would still be built for an activity that is already finishing.
            startActivity(new Intent(MainActivity.this, ShowActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        vpWelcome = findViewById(R.id.vp_welcome);
        welcomeTitle = findViewById(R.id.welcome_title);

        // The page count is the image array length, which is 3. Each page is a freshly inflated
        // item_welcome view that is also returned as its own key object, which is why
        // isViewFromObject compares by identity.
        vpWelcome.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return welcomeImages.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // The view is inflated detached and added by hand, so the object returned is the
                // page view itself and not the container.
                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_welcome, container, false);
                ImageView ivImage = view.findViewById(R.id.iv_image);
                ivImage.setImageResource(welcomeImages[position]);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Removes exactly the view that instantiateItem returned for this page, so pages
                // the pager drops do not pile up in the container.
                container.removeView((View) object);
            }
        });

        welcomeTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, NewLoginActivity.class));
                // Finishing here means the welcome pages appear again only on a later launch while
                // the user is still logged out.
                finish();
            }
        });
    }
}
