/*
 * Frees image memory on demand through one eagerly created shared instance: clearCache looks up
 * the application and, once it exists, asks Glide to drop its in-memory cache, then logs.
 */
package com.zalvavia.mm.leak;

import android.util.Log;

import com.bumptech.glide.Glide;
import com.zalvavia.mm.app.MyApplication;

/**
 * 图片内存缓存管理
 * The app's images are loaded with Glide, so clearing means clearing Glide's memory cache. Must
 * be called on the main thread, as BaseActivity does from its memory checks and onTrimMemory.
 */
public class ImageCacheManager {
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final ImageCacheManager instance = new ImageCacheManager();

    private ImageCacheManager() {
    }

    public static ImageCacheManager getInstance() {
        return instance;
    }

    /**
     * 清除图片内存缓存
     */
    public void clearCache() {
        MyApplication application = MyApplication.getInstance();
        // MyApplication.getInstance() is null until its onCreate has started.
        if (application == null) {
            return;
        }
        // Glide.get builds Glide's shared instance on first use, so this works even if no image
        // has been loaded yet.
        Glide.get(application).clearMemory();
        Log.d("ImageCacheManager", "图片内存缓存已清理");
    }
}
