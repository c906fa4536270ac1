// Stand-in for the Aliyun player SDK (com.aliyun.sdk.android:AliyunPlayer), which no registry
// serves: a plain player that keeps its data source, display, scale mode and state. It decodes
// nothing; prepare() with a data source reports prepared through the listener on the main looper.
package com.aliyun.player;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.aliyun.player.source.UrlSource;

public class AliPlayer implements IPlayer {

    private enum State { IDLE, PREPARING, PREPARED, STARTED, PAUSED }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SurfaceHolder display;
    private ScaleMode scaleMode;
    private OnPreparedListener onPreparedListener;
    private UrlSource dataSource;
    private State state = State.IDLE;
    // 自动播放开关，默认关闭（应用没有打开它）
    private boolean autoPlay;

    AliPlayer() {
    }

    public void setDisplay(SurfaceHolder holder) {
        this.display = holder;
    }

    public void setScaleMode(ScaleMode mode) {
        this.scaleMode = mode;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setDataSource(UrlSource source) {
        this.dataSource = source;
        this.state = State.IDLE;
    }

    public void prepare() {
        if (dataSource == null) {
            return;
        }
        state = State.PREPARING;
        // The listener fires on the next main-looper turn with nothing loaded or decoded, and
        // start() only changes state, so no frame ever reaches the display.
        mainHandler.post(() -> {
            if (state != State.PREPARING) {
                return;
            }
            state = State.PREPARED;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared();
            }
        });
    }

    public void start() {
        if (state == State.PREPARED || state == State.PAUSED) {
            state = State.STARTED;
        }
    }

    public void pause() {
        if (state == State.STARTED) {
            state = State.PAUSED;
        }
    }

    public void stop() {
        state = State.IDLE;
    }

    public void release() {
        stop();
        dataSource = null;
        display = null;
        onPreparedListener = null;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }
}
