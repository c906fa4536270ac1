/*
 * A custom view that draws 27 index labels and maps touches to them. onDraw splits the height into
 * equal rows and highlights selectedIndex. onTouchEvent turns the touch y into a row index,
 * updates selectedIndex, calls the listener and redraws. selectedIndex is -1 while nothing is
 * pressed, so no row is highlighted.
 */
package com.zalvavia.mm.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 侧边字母索引栏
 * Draws A to Z and "#" from top to bottom in equal rows. Touching or dragging over a row reports
 * its letter and index once per change; lifting the finger reports the release.
 */
public class SideIndexBar extends View {

    private static final String[] LETTERS = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedIndex = -1;
    private OnLetterChangeListener onLetterChangeListener;

    public interface OnLetterChangeListener {
        void onLetterSelected(String letter, int position);

        void onLetterReleased();
    }

    public SideIndexBar(Context context) {
        super(context);
        init();
    }

    public SideIndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SideIndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setTextAlign(Paint.Align.CENTER);
        // The size is given in sp, so it follows the user's font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));
    }

    public void setOnLetterChangeListener(OnLetterChangeListener listener) {
        this.onLetterChangeListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = (float) getHeight() / LETTERS.length;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centres each label in its row: fm.top is negative and fm.bottom positive, so for
        // itemHeight 40, top -30 and bottom 8 the baseline sits (40 - 8 + 30) / 2 = 31 below the
        // row top.
        float baselineOffset = (itemHeight - fm.bottom - fm.top) / 2;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == selectedIndex ? Color.parseColor("#FF6B35") : Color.parseColor("#666666"));
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * i + baselineOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: height 540 and y 100 give 100 / 540 * 27 = 5, the row "F"; the clamp keeps
        // drags above or below the view on "A" or "#".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        index = Math.max(0, Math.min(index, LETTERS.length - 1));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Further moves inside the same row neither call the listener nor redraw.
                if (index != selectedIndex) {
                    selectedIndex = index;
                    if (onLetterChangeListener != null) {
                        onLetterChangeListener.onLetterSelected(LETTERS[index], index);
                    }
                    invalidate();
                }
                // Returning true on the down event keeps the move and up events coming to this
                // view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selectedIndex = -1;
                if (onLetterChangeListener != null) {
                    onLetterChangeListener.onLetterReleased();
                }
                invalidate();
                return true;
        }
        // Other actions, such as extra pointers, get the default handling.
        return super.onTouchEvent(event);
    }
}
