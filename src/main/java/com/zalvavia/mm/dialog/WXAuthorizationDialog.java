/*
 * Shows a full-width dialog anchored to the bottom of the screen, whose layout holds a WebView
 * that loads the URL passed to the constructor with JavaScript turned on. onCreate sets the
 * content view and window gravity, then calls initViews to load the page; each time the window
 * gains focus, the soft-input mode is set so the keyboard stays visible and the layout pans.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zalvavia.mm.R;

public class WXAuthorizationDialog extends Dialog {

  private Context context;
  private String url;
  /**
   * Set in onCreate and read again in onWindowFocusChanged; stays null until onCreate has run.
   */
  private android.view.Window window;
  private WindowManager.LayoutParams params;

  public WXAuthorizationDialog(Context context, String url) {
    super(context, R.style.TellWeBottomDialogStyle);
    this.context = context;
    this.url = url;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.dialog_qrcode);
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
    Log.e("WXDialog", "url = " + url);
    WebView webView = findViewById(R.id.wv_qr);
    // If the layout has no wv_qr view, the error is logged and nothing is loaded.
    if (webView == null) {
      Log.e("WXDialog", "WebView not found in layout!");
      return;
    }
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl(url);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus){
      if (window != null){
        WindowManager.LayoutParams attributes = window.getAttributes();
        // 设置软键盘模式：始终显示软键盘 + 平移布局使输入框可见
        attributes.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN ;

        // Writing the attributes back is what applies the new soft-input mode to the window.
        window.setAttributes(attributes);
      }
    }
  }
}
