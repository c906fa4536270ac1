/*
 * Checks CacheUtils against real files in the app's cache directory: one file in a subdirectory
 * and one at the top. Together they show that nested files count. Worked: 1536 + 512 = 2048 bytes,
 * which reads as "2.00KB". After clearing, the size reads "0.0B".
 */
package com.zalvavia.mm.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Only a context and its cache directory are needed, so the plain Robolectric runner is enough.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheUtilsTest {

    @Test
    public void cacheSizeCountsNestedFilesAndClearingEmptiesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File nested = new File(context.getCacheDir(), "img");
        // The file must sit in this subdirectory to show that the size walks into directories.
        nested.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(nested, "a.jpg"))) {
            out.write(new byte[1536]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "b.json"))) {
            out.write(new byte[512]);
        }
        assertEquals("2.00KB", CacheUtils.getCacheSize(context));

        // clearCache must report success, and the size then reads zero.
        assertTrue(CacheUtils.clearCache(context));
        assertEquals("0.0B", CacheUtils.getCacheSize(context));
    }
}
