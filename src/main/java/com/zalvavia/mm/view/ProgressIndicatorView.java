/*
 * Draws a row of dots, one per class, where the current class uses the checked drawable and the
 * rest use the unchecked one. init inflates the layout into this view and starts it hidden.
 * setProgress with a positive total rebuilds the dots and shows the view, while show and hide only
 * toggle visibility.
 */
package com.zalvavia.mm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvavia.mm.R;

/**
 * 进度指示器视图组件
 * 用于显示进度点
 */
public class ProgressIndicatorView extends LinearLayout {

    /**
     * Holds the dot views and is cleared and refilled on each setProgress call with a positive
     * total.
     */
    private LinearLayout progressContainer;

    public ProgressIndicatorView(Context context) {
        super(context);
        init(context);
    }

    public ProgressIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_progress_indicator, this, true);
        progressContainer = findViewById(R.id.progress_indicator_container);
        // The view stays GONE until setProgress gets a positive total or show is called.
        setVisibility(GONE);
    }

    /**
     * 设置进度
     * @param currentClass 当前课程
     * @param totalClass 总课程数
     */
    public void setProgress(int currentClass, int totalClass) {
        // A zero or negative total hides the view and leaves any earlier dots in place.
        if (totalClass <= 0) {
            setVisibility(GONE);
            return;
        }

        // 确保currentClass在有效范围内
        int validCurrentClass = Math.max(1, Math.min(currentClass, totalClass));

        // 清空之前的进度点
        progressContainer.removeAllViews();

        // 创建进度点
        for (int i = 0; i < totalClass; i++) {
            // The index is zero-based while the clamped current class runs from 1 to totalClass.
            // So currentClass 0 marks the first dot, and 7 with a total of 5 marks the last.
            View dot = new View(getContext());
            
            // 设置点的大小
            int dotSize = (int) (3 * getResources().getDisplayMetrics().density + 0.5f);
            // This is 3 dp rounded to whole pixels, which is 6 px at density 2.0, and the 4 dp
            // margin below gives 8 px on each side.
            LayoutParams params = new LayoutParams(dotSize, dotSize);
            
            // 设置点的间距
            int margin = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
            params.setMargins(margin, 0, margin, 0);
            dot.setLayoutParams(params);

            // 设置背景
            if (i == validCurrentClass - 1) {
                // 当前课程的点为选中状态
                dot.setBackgroundResource(R.drawable.bg_progress_course_class_check);
            } else {
                // 其他点为未选中状态
                dot.setBackgroundResource(R.drawable.bg_progress_course_class_no_check);
            }

            progressContainer.addView(dot);
        }

        // 显示进度指示器
        setVisibility(VISIBLE);
    }

    /**
     * 设置进度（空实现）
     * @param currentClass 当前课程
     */
    public void setProgress(int currentClass) {
    }

    /**
     * 显示进度指示器
     */
    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * 隐藏进度指示器
     */
    public void hide() {
        setVisibility(GONE);
    }

    /**
     * 设置颜色（不支持自定义颜色，使用drawable背景）
     */
    public void setColors(int checkedColor, int unCheckedColor) {
    }
}
