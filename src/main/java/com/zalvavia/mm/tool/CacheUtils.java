/*
 * Measures and clears the app's internal and external cache directories. getCacheSize sums file
 * lengths recursively through getFolderSize and turns the total into a short unit string with
 * formatSize. clearCache and clearWebViewCache delete recursively through deleteFolderFile. Errors
 * are printed and become "0B", false, or no effect.
 */
package com.zalvavia.mm.tool;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

public class CacheUtils {

    /**
     * 获取应用缓存大小
     */
    public static String getCacheSize(Context context) {
        try {
            // The internal cache is always counted; the external one only when the platform
            // returns a directory for it.
            long cacheSize = getFolderSize(context.getCacheDir());
            // 外部存储缓存
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null) {
                cacheSize += getFolderSize(externalCacheDir);
            }
            return formatSize(cacheSize);
        } catch (Exception e) {
            e.printStackTrace();
            return "0B";
        }
    }

    /**
     * 获取文件夹大小
     */
    private static long getFolderSize(File dir) throws Exception {
        long size = 0;
        // listFiles returns null for a non-directory or on an I/O error, and that case counts as
        // zero bytes.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    size += getFolderSize(file);
                } else {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * 格式化大小
     */
    private static String formatSize(double size) {
        // Each step divides by 1024 and stops at the first unit below 1024. Because size is a
        // double, 512 bytes prints "512.0B". 1536 bytes gives kb = 1.5, printed as "1.50KB" after
        // rounding half up to two places.
        double kb = size / 1024;
        if (kb < 1) {
            return size + "B";
        }

        double mb = kb / 1024;
        if (mb < 1) {
            BigDecimal bd = new BigDecimal(Double.toString(kb));
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            return bd.toPlainString() + "KB";
        }

        double gb = mb / 1024;
        if (gb < 1) {
            BigDecimal bd = new BigDecimal(Double.toString(mb));
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            return bd.toPlainString() + "MB";
        }

        double tb = gb / 1024;
        if (tb < 1) {
            BigDecimal bd = new BigDecimal(Double.toString(gb));
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            return bd.toPlainString() + "GB";
        }

        BigDecimal bd = new BigDecimal(tb);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.toPlainString() + "TB";
    }

    /**
     * 清除应用缓存
     */
    public static boolean clearCache(Context context) {
        // Returns true whenever no exception escapes. The results of File.delete are ignored, so
        // files that remain are not reported.
        try {
            // 清除内部缓存
            deleteFolderFile(context.getCacheDir());
            // 清除外部缓存
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null) {
                deleteFolderFile(externalCacheDir);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除文件夹和文件
     */
    private static void deleteFolderFile(File filePath) {
        if (filePath == null || !filePath.exists()) {
            return;
        }
        if (filePath.isDirectory()) {
            File[] files = filePath.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteFolderFile(file);
                }
            }
        }
        // Runs after the children are removed, because a directory must be empty before it can be
        // deleted. It also deletes the starting directory itself, so clearCache removes the cache
        // directories, not just their contents.
        filePath.delete();
    }

    /**
     * 清除WebView缓存
     */
    public static void clearWebViewCache(Context context) {
        try {
            // Deleting a database that does not exist simply returns false, so these calls do
            // nothing on devices without these files.
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");
            File file = new File(context.getCacheDir().getAbsolutePath() + "/webviewCache");
            if (file.exists()) {
                deleteFolderFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
