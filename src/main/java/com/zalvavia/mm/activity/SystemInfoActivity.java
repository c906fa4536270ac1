/*
 * Displays the intent's url extra in a WebView. An http or https address is loaded as a page; any
 * other string is treated as HTML or plain text, wrapped in a fixed page template with body
 * styling and loaded directly. onCreate pads the root view by the system bar insets. getData then
 * looks up the views, loads the content and configures the WebView, and linish makes the back
 * button finish the activity. linish relies on getData having found ivSystemBack first.
 */
package com.zalvavia.mm.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalvavia.mm.R;

public class SystemInfoActivity extends AppCompatActivity {

    private static final String TAG = "SystemInfoActivity";

    private ImageView ivSystemBack;
    private WebView webViewSystemInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_info);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Padding by the system bar insets keeps the content clear of the status and
            // navigation bars.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        getData();
        linish();
    }

    private void getData() {
        // A null extra loads nothing, leaving the WebView blank while the rest of the setup still
        // runs.
        String content = getIntent().getStringExtra("url");
        Log.e(TAG, "getData: "+content );
        webViewSystemInfo = findViewById(R.id.webView_system_info);
        ivSystemBack = findViewById(R.id.iv_system_back);

        // 设置WebView基本属性
        webViewSystemInfo.getSettings().setJavaScriptEnabled(true);
        if (content != null) { // 检查url是否为null
            // Only these two prefixes count as addresses; anything else, including a relative
            // path, is placed into the HTML template.
            if (content.startsWith("http://") || content.startsWith("https://")) {
                // 如果是URL，直接加载
                webViewSystemInfo.loadUrl(content);
            } else {
                // 如果是HTML内容或纯文本，包上样式后加载
                String htmlContent =
                        "<!DOCTYPE html>\n" +
                                "<html>\n" +
                                "<head>\n" +
                                "<meta charset=\"UTF-8\">\n" +
                                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">\n" +
                                "<style>\n" +
                                "body {\n" +
                                "    font-family: 'Microsoft YaHei', sans-serif;\n" +
                                "    font-size: 18px;\n" +
                                "    line-height: 1.6;\n" +
                                "    color: #333;\n" +
                                "    padding: 20px;\n" +
                                "    margin: 0;\n" +
                                "}\n" +
                                "p {\n" +
                                "    margin: 10px 0;\n" +
                                "    text-align: justify;\n" +
                                "}\n" +
                                "</style>\n" +
                                "</head>\n" +
                                "<body>\n" +
                                content +
                                "\n</body>\n" +
                                "</html>";

                // The string is used as the page body as it is, with text/html and UTF-8 matching
                // the charset meta tag.
                webViewSystemInfo.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
            }
        }
        // 设置WebViewClient和进度监听
        webViewSystemInfo.setWebViewClient(new WebViewClient());
        // With a plain WebViewClient set, link navigation stays inside this WebView; the chrome
        // client only logs progress and page titles.
        webViewSystemInfo.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d(TAG, "WebView加载进度: " + newProgress + "%");
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.d(TAG, "页面标题: " + title);
            }
        });

        // WebView设置
        WebSettings webSettings = webViewSystemInfo.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A wide viewport together with overview mode lets wide pages scale down to the screen
        // width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setSupportZoom(true);
        // Pinch zoom is enabled, but no on-screen zoom buttons are shown.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Text zoom is fixed at 100 percent.
        webSettings.setTextZoom(100);

        webViewSystemInfo.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    private void linish(){
        ivSystemBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemInfoActivity.this.finish();
            }
        });
    }
}
