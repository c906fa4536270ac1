/*
 * Bottom-anchored, full-width panel with three actions: share, shop management and flip. Each
 * action row passes its click to the one OnMoreActionListener set through setOnMoreActionListener
 * and then dismisses the panel, so callers react in the listener and never need to close the panel
 * themselves. The window is laid out in onCreate, and its keyboard mode is set again each time it
 * gains focus.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.aliyunsdk.queen.menu.utils.ResoureUtils;
import com.zalvavia.mm.R;
import com.zalvavia.mm.tool.WeChatShareHelper;

public class LiveMoreDialog extends Dialog {
    
    /**
     * Both are cached in onCreate and stay null if the dialog has no window; the focus handler
     * checks window for that case.
     */
    private WindowManager.LayoutParams params;
    private Window window;
    /**
     * Optional; every click handler null-checks it, so a click with no listener only dismisses the
     * dialog.
     */
    private OnMoreActionListener mListener;
    private Context context;
    
    /**
     * Callbacks for the three rows, each called once per click and before the dialog closes.
     */
    public interface OnMoreActionListener {
        void onShareClick();
        void onShopManagementClick();
        void onFlipClick();
    }
    
    /**
     * Can be set before or after show, because the handlers read the field when clicked rather
     * than capturing it at setup.
     */
    public void setOnMoreActionListener(OnMoreActionListener listener) {
        mListener = listener;
    }

    public LiveMoreDialog(Context context) {
        // Uses the same bottom-sheet style as the other bottom dialogs in this package.
        super(context, R.style.TellWeBottomDialogStyle);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_more_live);
        
        window = getWindow();
        if (window != null) {
            //设置dialog在底部
            window.setGravity(Gravity.BOTTOM);
            params = window.getAttributes();
            //设置宽度充满屏幕
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Height follows the layout's content; bottom gravity with a y offset of 0 keeps the
            // panel flush with the screen's bottom edge.
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.y = 0;
        }
        
        // The views exist only after setContentView, so listeners are wired here and not in the
        // constructor.
        initViews();
    }
    
    private void initViews() {
        //初始化各个控件和设置点击监听器
        LinearLayout llShopManagement = findViewById(R.id.ll_shop_management);
        LinearLayout llShare = findViewById(R.id.ll_share);
        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeChatShareHelper wxShareHelper = new WeChatShareHelper(context);
                String webPageUrl = "https://yourdomain.com/live/room_66?"
                    + "auth_key=xxx"; // 直播页面地址
                String title = "示例直播间 - 精彩内容等你来看";
                String description = "主播正在直播，快来看看吧～";
                Bitmap thumbBitmap = BitmapFactory.decodeResource(
                    ResoureUtils.getResources(), com.alivc.live.commonui.R.drawable.ic_live_scan);
                wxShareHelper.shareWebPage(webPageUrl, title, description, thumbBitmap, 0);
            }
        });
        LinearLayout llFlip = findViewById(R.id.ll_flip);
        
        // 分享按钮点击事件
        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onShareClick();
                }
                // Dismiss runs whether or not a listener is set, and it runs after the callback
                // has returned.
                dismiss();
            }
        });
        
        // 商品管理按钮点击事件
        llShopManagement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onShopManagementClick();
                }
                dismiss();
            }
        });
        
        // 翻转按钮点击事件
        llFlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFlipClick();
                }
                dismiss();
            }
        });
    }

    /**
     * Each time the window gains focus, this forces the soft keyboard visible and pans the window
     * instead of resizing it; the mode is applied again on every focus gain, not once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {

            if (window != null){
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.softInputMode =
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                window.setAttributes(attributes);
            }
        }
    }
    
}
