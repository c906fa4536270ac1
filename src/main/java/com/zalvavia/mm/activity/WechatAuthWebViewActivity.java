/*
 * Shows the page whose address arrives in the "url" intent extra inside a WebView with JavaScript,
 * zoom, wide-viewport and font settings. A plain WebViewClient keeps link navigation inside the
 * view. A WebChromeClient moves a page's fullscreen view onto the window's decor view, hiding the
 * WebView and the back icon, and restores both when fullscreen ends. Back first walks the WebView
 * history and closes the screen only when no history is left.
 */
package com.zalvavia.mm.activity;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WechatAuthWebViewActivity extends BaseActivity {
    private WebView myWebView;
    private ImageView ivMyClassBack;
    private ProgressDialog mProgressDialog;
    private IWXAPI mWxApi;
    private String mAuthUrl;
    private static final String TAG = "WechatAuthWebViewActivity";
    private static final String SCOPE = "snsapi_userinfo"; // 获取用户信息
    private long exitTime = 0;
    private static final String MP_APPID = "YOUR_WECHAT_MP_APP_ID";
    private static final String REDIRECT_URI = "https://auth.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_auth_web_view);
        // getData finds the views and must run first, since linish sets a listener on the back
        // icon that getData looks up.
        getData();
        linish();
    }

    private void linish() {
        ivMyClassBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getData() {
        Intent extra = getIntent();
        String url = extra.getStringExtra("url");
        Log.e(TAG, "getData: " + url);
        myWebView = findViewById(R.id.web_view);
        ivMyClassBack = findViewById(R.id.iv_my_class_back);

        WebSettings settings = myWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        myWebView.loadUrl(url);
// 7. 设置 WebViewClient 确保网页在当前 WebView 中加载
        myWebView.setWebViewClient(new WebViewClient());

        // 8. 设置 WebChromeClient 以支持全屏功能
        myWebView.setWebChromeClient(new WebChromeClient() {
            // Non-null only while a page's fullscreen view is shown; both callbacks use it as the
            // shown/hidden flag.
            private View mCustomView;
            private CustomViewCallback mCustomViewCallback;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view is allowed at a time: a second request is refused at
                // once by telling its callback the view is hidden.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                mCustomViewCallback = callback;

                // 隐藏状态栏和 ActionBar
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }

                // 隐藏 WebView 和返回按钮
                myWebView.setVisibility(View.GONE);
                ivMyClassBack.setVisibility(View.GONE);

                // 将全屏视图添加到根布局
                ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
                rootView.addView(mCustomView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                // 保持屏幕亮起
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onHideCustomView() {
                Log.d("VideoFullScreen", "退出全屏");
                // A hide call with nothing shown is ignored, so the restore steps run once per
                // shown view.
                if (mCustomView == null) return;

                // 退出全屏逻辑
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }

                // 恢复 WebView 和返回按钮
                myWebView.setVisibility(View.VISIBLE);
                ivMyClassBack.setVisibility(View.VISIBLE);

                // 从根布局移除全屏视图
                ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
                rootView.removeView(mCustomView);

                // 恢复屏幕常亮行为
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // Tells the page that fullscreen has ended, then clears both fields so the next
                // onShowCustomView is accepted.
                if (mCustomViewCallback != null) {
                    mCustomViewCallback.onCustomViewHidden();
                }
                mCustomView = null;
                mCustomViewCallback = null;
            }
        });

        // This is the same settings object fetched above, so JavaScript is enabled on it a second
        // time.
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 启用 JavaScript（必要）
        webSettings.setUseWideViewPort(true); // 启用 wide viewport
        webSettings.setLoadWithOverviewMode(true); // 加载时缩小内容适配屏幕

        // 启用文本大小调整
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true); // 启用内置缩放
        webSettings.setDisplayZoomControls(false); // 隐藏默认缩放按钮，使用手势缩放

        // Fixes text zoom at 100%, so the system font-size preference does not scale the pages.
        webSettings.setTextZoom(100); // 文本缩放比例为 100%
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH); // 提高渲染优先级

        // 优化字体显示
        webSettings.setStandardFontFamily(""); // 使用系统默认字体
        webSettings.setDefaultFontSize(20); // 增大默认字体大小
        webSettings.setMinimumFontSize(12); // 设置最小字体大小，防止过小
    }

    @Override
    public void onBackPressed() {
        // 网页可后退时先在 WebView 内后退，否则关闭页面
        if (myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
