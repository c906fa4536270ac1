// Stand-in for the Aliyun player SDK (com.aliyun.sdk.android:AliyunPlayer), which no registry
// serves: the player types the app uses.
package com.aliyun.player;

public interface IPlayer {

    enum ScaleMode {
        SCALE_ASPECT_FILL
    }

    interface OnPreparedListener {
        void onPrepared();
    }
}
