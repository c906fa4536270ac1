/*
 * A vertical message list that moves toward its newest entry whenever a message is appended; each
 * constructor chains into initData, which attaches a linear layout manager and the adapter.
 */
package com.zalvavia.mm.live.messageview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 自动滚动评论列表
 */
public class AutoScrollMessagesView extends RecyclerView {
    /**
     * Field initializers run after super returns but before initData, so the adapter already
     * exists when it is attached.
     */
    private final AutoScrollMessagesAdapter mAdapter = new AutoScrollMessagesAdapter();

    public AutoScrollMessagesView(Context context) {
        this(context, null);
    }

    public AutoScrollMessagesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScrollMessagesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData();
    }

    private void initData() {
        setLayoutManager(new LinearLayoutManager(getContext()));
        setAdapter(mAdapter);
        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
    }



    public void appendMessage(String msg) {
        mAdapter.applyDataMessage(msg);
        // Targets the adapter's item count read after msg is handed over, so the scroll aims at
        // the end of the list.
        smoothScrollToPosition(mAdapter.getItemCount());
    }
}
