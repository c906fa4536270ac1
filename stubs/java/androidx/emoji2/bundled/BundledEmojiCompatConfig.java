// Stand-in for androidx.emoji2:emoji2-bundled, which no registry serves: the real config loads the
// emoji font bundled in that library; no such font can be had here, so the loader reports that it
// failed and EmojiCompat stays without emoji metadata.
package androidx.emoji2.bundled;

import android.content.Context;

import androidx.emoji2.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {

    public BundledEmojiCompatConfig(Context context) {
        super(new EmojiCompat.MetadataRepoLoader() {
            @Override
            public void load(EmojiCompat.MetadataRepoLoaderCallback loaderCallback) {
                // EmojiCompat ends in its failed load state, whereas the library's own loader
                // calls onLoaded with metadata read from its bundled font.
                loaderCallback.onFailed(new IllegalStateException("No bundled emoji font"));
            }
        });
    }
}
