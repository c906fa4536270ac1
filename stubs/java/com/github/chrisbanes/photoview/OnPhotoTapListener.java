// Stand-in for PhotoView (com.github.chrisbanes:PhotoView), which no registry serves: the
// photo-tap callback.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /**
     * @param x 点击位置占视图宽度的比例
     * @param y 点击位置占视图高度的比例
     */
    void onPhotoTap(ImageView view, float x, float y);
}
