/*
 * Computes per-cell offsets from the item's adapter position: the column is the position modulo
 * spanCount, and the left and right shares are split so that every gap between neighbouring cells
 * equals spacing.
 */
package com.zalvavia.mm.shop.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the cells of a grid with spanCount columns. With includeEdge the outer edges
 * get the same gap; without it only the space between cells is set.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // item column

        if (includeEdge) {
            // Example with spanCount 3 and spacing 30: columns 0, 1, 2 get left 30, 20, 10 and
            // right 10, 20, 30, so each inner gap is 10+20 or 20+10, that is 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount) { // 第一行顶部留间距
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // Same example without edges: left 0, 10, 20 and right 20, 10, 0, so the outer edges
            // get 0 and the inner gaps still 30.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) { // 非第一行顶部留间距
                outRect.top = spacing;
            }
        }
    }
}
