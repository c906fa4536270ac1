/*
 * Opens the URL passed in the "url" extra in a WebView with JavaScript on, and lets embedded video
 * switch to full screen. When the page asks to show a custom view, the WebChromeClient hides the
 * WebView and back button, lays that view over the whole decor view, hides the status and action
 * bars and keeps the screen on; onHideCustomView undoes each step and clears its saved state. The
 * views are looked up only when a URL is present, and linish() runs after getData().
 */
package com.zalvavia.mm.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;

public class BannerWebActivity extends BaseActivity {

    private static final String TAG = "WechatAuthWebViewActivity";
    private WebView bannnerWebView;
    private ImageView ivBannerBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_web);
        getData();
        linish();
    }

    private void getData() {
        String url = getIntent().getStringExtra("url");
        // Without a url extra nothing is loaded and no view is looked up.
        if (url != null) {
            Log.e(TAG, "getData: " + url);
            bannnerWebView = findViewById(R.id.web_view);
            ivBannerBack = findViewById(R.id.iv_banner_back);
            // 启用JavaScript
            WebSettings webSettings = bannnerWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // 加载网页
            bannnerWebView.loadUrl(url);
            // 设置WebViewClient，使链接在当前WebView内打开
            bannnerWebView.setWebViewClient(new WebViewClient());
            bannnerWebView.setWebChromeClient(new WebChromeClient() {
                // These two fields hold the full-screen view and its callback while it is shown;
                // both null means the page is in normal mode.
                private View mCustomView;
                private CustomViewCallback mCustomViewCallback;

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // A second request while one view is showing is refused by telling its
                    // callback it was hidden at once, so only one overlay exists.
                    if (mCustomView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }

                    mCustomView = view;
                    mCustomViewCallback = callback;

                    // 隐藏状态栏和 ActionBar
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                    );

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }

                    // 隐藏 WebView 和返回按钮
                    bannnerWebView.setVisibility(View.GONE);
                    ivBannerBack.setVisibility(View.GONE);

                    // 将自定义视图添加到 Activity 的根视图中
                    ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
                    // Adding to the decor view rather than the content layout lets the video cover
                    // the whole window.
                    decorView.addView(mCustomView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));

                    // 保持屏幕常亮
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                @Override
                public void onHideCustomView() {
                    Log.d("VideoFullScreen", "退出全屏");
                    // Returns early when nothing is shown, so a stray hide call changes no window
                    // state.
                    if (mCustomView == null) return;

                    // 恢复状态栏和 ActionBar
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }

                    // 恢复 WebView 和返回按钮
                    bannnerWebView.setVisibility(View.VISIBLE);
                    ivBannerBack.setVisibility(View.VISIBLE);

                    // 移除自定义视图
                    ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
                    decorView.removeView(mCustomView);

                    // 取消屏幕常亮
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    if (mCustomViewCallback != null) {
                        // Telling the WebView the view is gone lets the page leave its own
                        // full-screen state.
                        mCustomViewCallback.onCustomViewHidden();
                    }

                    // Clearing both fields lets the next onShowCustomView be accepted.
                    mCustomView = null;
                    mCustomViewCallback = null;
                }
            });
            WebSettings settings = bannnerWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            // Wide viewport with overview mode lays the page out at its own declared width and
            // zooms out to fit the screen.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);//自适应屏幕
            settings.setSupportZoom(true);
            // Pinch zoom stays on even though the on-screen buttons are hidden below.
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);//隐藏缩放控件
            settings.setTextZoom(100);//页面字体大小缩放
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setStandardFontFamily("");

            // 20 applies where the page sets no size; 12 is the floor for any text.
            settings.setDefaultFontSize(20);
            settings.setMinimumFontSize(12);

        }
    }

    private void linish() {
        // The back button only finishes the activity; it does not step back through WebView
        // history.
        ivBannerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
