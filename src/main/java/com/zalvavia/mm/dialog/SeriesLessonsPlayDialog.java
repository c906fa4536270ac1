/*
 * Shows a bottom sheet with a series column's price, its guide price struck through, a buy button
 * and a back button. The buy button calls the optional listener and then dismisses, while the back
 * button only dismisses. The views are bound in onCreate from seriesColumnInfoBean, which only the
 * (context, bean) constructor assigns; the other two constructors leave it null.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.SeriesColumnInfoBean;

public class SeriesLessonsPlayDialog extends Dialog {
    private WindowManager.LayoutParams params;
    private Window window;
    private Context context;
    /**
     * Read by initViews when the dialog is created; assigned only by the first constructor.
     */
    SeriesColumnInfoBean seriesColumnInfoBean;

    public interface OnBuyClickListener {
        void onBuyClick();
    }
    private OnBuyClickListener onBuyClickListener;
    public void setOnBuyClickListener(OnBuyClickListener onBuyClickListener) {
        this.onBuyClickListener = onBuyClickListener;
    }

    /**
     * Applies the bottom-dialog style and keeps the bean for onCreate.
     */
    public SeriesLessonsPlayDialog(@NonNull Context context, SeriesColumnInfoBean seriesColumnInfoBean) {
        super(context, R.style.TellWeBottomDialogStyle);
        this.context = context;
        this.seriesColumnInfoBean = seriesColumnInfoBean;
    }

    public SeriesLessonsPlayDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected SeriesLessonsPlayDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_play_series_lessons);
        window = this.getWindow();
        // Sizes the window to full width and content height, pinned to the bottom edge with no
        // vertical offset.
        if(window != null) {
            window.setGravity(Gravity.BOTTOM);
            params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.y = 0;
        }
        initViews();
    }

    private void initViews() {
        TextView guide_price_view = findViewById(R.id.tv_guide_price);
        TextView price_view = findViewById(R.id.tv_price);
        TextView buy_now_view = findViewById(R.id.tv_buy_now);
        ImageView back_view = findViewById(R.id.iv_back);
        // The view with id tv_guide_price receives getPrice(); appending "" turns the number into
        // text.
        guide_price_view.setText(seriesColumnInfoBean.getData().getPrice() + "");
        String originalPrice = seriesColumnInfoBean.getData().getGuide_price() + "";
        SpannableString spannableString = new SpannableString(originalPrice);
        // The span runs from 0 to the string length, so every character of the guide price is
        // struck through.
        spannableString.setSpan(new StrikethroughSpan(), 0, originalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        price_view.setText(spannableString);
        buy_now_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onBuyClickListener != null) {
                    onBuyClickListener.onBuyClick();
                }
                // Dismisses after the callback, whether or not a listener was set.
                dismiss();
            }
        });
        back_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
