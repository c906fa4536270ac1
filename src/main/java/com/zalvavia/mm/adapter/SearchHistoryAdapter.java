/*
 * Shows search-history keywords in a RecyclerView, with an optional button row after them that
 * expands or collapses the list. The visible rows depend on isExpanded, showItemCount and
 * totalItems. When collapsed, with showItemCount above zero and below the entry count, only the
 * first showItemCount entries show, followed by an expand button. When expanded, every entry
 * shows, followed by a collapse button. Button taps only notify OnExpandButtonClickListener, so
 * the owner must call setExpanded to switch states. addItem moves a repeated keyword to the front
 * instead of adding a second copy.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.SearchHistoryBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Description 搜索历史记录适配器，支持展开/收起功能
 */
public class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SearchHistoryAdapter";

    private Context context;
    private List<SearchHistoryBean> historyList = new ArrayList<>();
    private OnHistoryItemClickListener listener;
    private OnExpandButtonClickListener expandButtonClickListener;

    private boolean isExpanded = false;  // 是否展开
    private int showItemCount = 0;  // 收起状态下显示的item数量
    private int secondLineLastPosition = -1;  // 第二行最后一个item的位置

    /**
     * Mirrors historyList.size() and is refreshed after each mutation; getItemCount and
     * getItemViewType read this field rather than the list, so it must be kept in step.
     */
    private int totalItems = 0;

    /**
     * The expand and collapse types share one layout and one holder class and differ only in icon
     * and callback.
     */
    private static final int TYPE_HISTORY_ITEM = 1;
    private static final int TYPE_EXPAND_BUTTON = 2;
    private static final int TYPE_COLLAPSE_BUTTON = 3;

    public interface OnHistoryItemClickListener {
        void onHistoryClick(String keyword);
    }

    public interface OnExpandButtonClickListener {
        void onExpandClick();
        void onCollapseClick();
    }

    public void setOnExpandButtonClickListener(OnExpandButtonClickListener listener) {
        this.expandButtonClickListener = listener;
    }

    public SearchHistoryAdapter(Context context, OnHistoryItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Copies the entries into the adapter's own list; a null argument leaves the list empty.
     */
    public void setData(List<SearchHistoryBean> data) {
        historyList.clear();
        if (data != null) {
            historyList.addAll(data);
        }
        totalItems = historyList.size();  // 更新总数据量
        Log.d(TAG, "setData调用，数据大小: " + totalItems);
        notifyDataSetChanged();
    }

    /**
     * Refreshes only when the state actually changes, since the row count and the last row's type
     * both depend on it.
     */
    public void setExpanded(boolean expanded) {
        Log.d(TAG, "setExpanded: " + expanded + " (之前是: " + isExpanded + ")");
        if (this.isExpanded != expanded) {
            this.isExpanded = expanded;
            notifyDataSetChanged();  // 通知数据集改变以刷新展开/收起按钮
            Log.d(TAG, "setExpanded: 通知数据集改变");
        } else {
            Log.d(TAG, "setExpanded: 状态未改变，跳过刷新");
        }
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * True exactly when getItemCount adds an expand button; e.g. collapsed with showItemCount 5
     * and totalItems 8 gives true, while showItemCount 0 or 8 gives false.
     */
    private boolean isCollapsedWithButton() {
        return !isExpanded && showItemCount > 0 && showItemCount < totalItems;
    }

    public void setSecondLineLastPosition(int position) {
        this.secondLineLastPosition = position;
        notifyDataSetChanged();
    }

    /**
     * 设置收起状态下显示的 item 数量
     */
    public void setShowItemCount(int count) {
        this.showItemCount = count;
        notifyDataSetChanged();
    }

    /**
     * Null beans and empty keywords are ignored. A matching keyword has its count incremented, its
     * timestamp refreshed and is moved to index 0.
     */
    public void addItem(SearchHistoryBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.getKeyword())) {
            return;
        }
        boolean found = false;
        for (int i = 0; i < historyList.size(); i++) {
            SearchHistoryBean item = historyList.get(i);
            if (item.getKeyword().equals(bean.getKeyword())) {
                item.incrementSearchCount();
                item.setTimestamp(System.currentTimeMillis());
                historyList.remove(i);
                historyList.add(0, item);
                // The moved entry was hidden behind the expand button, so bringing it in pushes
                // the last visible row out. With showItemCount 5 and i = 7, row 4 is removed and
                // row 0 inserted, and the count stays at 6.
                if (isCollapsedWithButton() && i >= showItemCount) {
                    notifyItemRemoved(showItemCount - 1);
                    notifyItemInserted(0);
                } else {
                    notifyItemMoved(i, 0);
                    notifyItemChanged(0);
                }
                found = true;
                break;
            }
        }
        // isCollapsedWithButton still sees the old totalItems here. If the button was showing, the
        // last visible row is dropped before the insert so the collapsed window keeps
        // showItemCount entries.
        if (!found) {
            historyList.add(0, bean);
            if (isCollapsedWithButton()) {
                notifyItemRemoved(showItemCount - 1);
            }
            notifyItemInserted(0);
        }
        // 更新总数据量
        totalItems = historyList.size();
    }

    /**
     * Out-of-range positions are ignored. If the button shows and more than one entry was hidden
     * (e.g. showItemCount 5, totalItems 7), a hidden entry slides into view, so the whole list is
     * refreshed. Otherwise a single removal is reported.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < historyList.size()) {
            historyList.remove(position);
            if (isCollapsedWithButton() && totalItems > showItemCount + 1) {
                notifyDataSetChanged();
            } else {
                notifyItemRemoved(position);
            }

            totalItems = historyList.size();
        }
    }

    public void clearAll() {
        int size = historyList.size();
        historyList.clear();
        notifyItemRangeRemoved(0, size);
        totalItems = 0;
    }

    /**
     * Returns a new list, so changes by the caller do not reach the adapter.
     */
    public List<SearchHistoryBean> getData() {
        return new ArrayList<>(historyList);
    }

    /**
     * Expanded: position totalItems is the collapse button and every other position is history.
     * Collapsed: position showItemCount is the expand button only while entries are hidden, and
     * everything else is history.
     */
    @Override
    public int getItemViewType(int position) {
        Log.d(TAG, "getItemViewType: position=" + position + ", isExpanded=" + isExpanded + ", showItemCount=" + showItemCount + ", totalItems=" + totalItems);
        
        // 展开状态下，最后一个item是收起按钮
        if (isExpanded) {
            if (position == totalItems) {
                Log.d(TAG, "getItemViewType: TYPE_COLLAPSE_BUTTON (展开状态，最后一个是收起按钮)");
                return TYPE_COLLAPSE_BUTTON;
            }
            // 其他都是历史记录
            Log.d(TAG, "getItemViewType: TYPE_HISTORY_ITEM (展开状态历史记录)");
            return TYPE_HISTORY_ITEM;
        }
        
        // 收起状态下的逻辑
        // 只有当数据量超过显示数量时，才显示展开按钮
        if (position < showItemCount && position < totalItems) {
            Log.d(TAG, "getItemViewType: TYPE_HISTORY_ITEM (收起状态前" + showItemCount + "个)");
            return TYPE_HISTORY_ITEM;
        }
        
        if (showItemCount > 0 && position == showItemCount && showItemCount < totalItems) {
            Log.d(TAG, "getItemViewType: TYPE_EXPAND_BUTTON (收起状态第" + showItemCount + "个位置)");
            return TYPE_EXPAND_BUTTON;
        }
        
        // 如果数据量小于等于showItemCount，直接显示所有数据
        Log.d(TAG, "getItemViewType: TYPE_HISTORY_ITEM (默认)");
        return TYPE_HISTORY_ITEM;
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount: isExpanded=" + isExpanded + ", showItemCount=" + showItemCount + ", totalItems=" + totalItems);
        
        // Examples: collapsed with 8 entries and showItemCount 5 gives 6 rows; showItemCount 0
        // gives all 8 with no button; expanded gives 9.
        if (isExpanded) {
            // 展开状态下：全部历史记录 + 1个收起按钮
            return totalItems+1;
        } else {
            // 如果总数据量小于等于showItemCount，不显示展开按钮
            if (showItemCount < totalItems && showItemCount > 0) {
                // 收起状态下：显示前showItemCount个历史记录 + 1个展开按钮
                return showItemCount + 1;
            } else {
                // 数据量小于等于showItemCount，直接显示所有数据
                return totalItems;
            }
        }
    }

    /**
     * Both button types are inflated from the same layout into ExpandButtonViewHolder, with the
     * root background cleared.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_EXPAND_BUTTON) {
            View view = inflater.inflate(R.layout.item_search_expand_button, parent, false);
            // 清除根布局background
            view.setBackground(null);
            return new ExpandButtonViewHolder(view);
        } else if (viewType == TYPE_COLLAPSE_BUTTON) {
            View view = inflater.inflate(R.layout.item_search_expand_button, parent, false);
            // 清除根布局background
            view.setBackground(null);
            return new ExpandButtonViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_search_history, parent, false);
            if (viewType != TYPE_HISTORY_ITEM) {
                // 清除根布局background
                view.setBackground(null);
            }
            return new HistoryViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // History rows always come before the button row, so the adapter position is used directly
        // as the historyList index.
        if (holder instanceof HistoryViewHolder) {
            HistoryViewHolder historyHolder = (HistoryViewHolder) holder;
            SearchHistoryBean bean = historyList.get(position);
            historyHolder.tvKeyword.setText(bean.getKeyword());
            historyHolder.itemView.setOnClickListener(v -> {
                if (listener != null && position < historyList.size()) {
                    listener.onHistoryClick(bean.getKeyword());
                }
            });
        } else if (holder instanceof ExpandButtonViewHolder) {
            ExpandButtonViewHolder expandHolder = (ExpandButtonViewHolder) holder;
            // The view type is derived again from the position because one holder class serves
            // both buttons.
            int viewType = getItemViewType(position);
            
            Log.d(TAG, "绑定按钮: position=" + position + ", viewType=" + viewType + ", isExpanded=" + isExpanded + ", expandButtonClickListener=" + (expandButtonClickListener != null));
            
            // 先清除之前的点击事件，避免重复绑定
            expandHolder.itemView.setOnClickListener(null);
            
            if (viewType == TYPE_EXPAND_BUTTON) {
                // 展开按钮
                expandHolder.ivExpandCollapse.setImageResource(R.mipmap.search_down);
                // 确保点击区域可用
                expandHolder.itemView.setClickable(true);
                expandHolder.itemView.setFocusable(true);
                expandHolder.llExpandButton.setClickable(true);
                expandHolder.llExpandButton.setFocusable(true);
                
                // Only forwards the tap; isExpanded is unchanged until the listener calls
                // setExpanded.
                expandHolder.itemView.setOnClickListener(v -> {
                    Log.d(TAG, "展开按钮被点击, position=" + position);
                    if (expandButtonClickListener != null) {
                        expandButtonClickListener.onExpandClick();
                    } else {
                        Log.e(TAG, "expandButtonClickListener 为 null!");
                    }
                });
            } else if (viewType == TYPE_COLLAPSE_BUTTON) {
                // 收起按钮
                expandHolder.ivExpandCollapse.setImageResource(R.mipmap.search_up);
                // 确保点击区域可用
                expandHolder.itemView.setClickable(true);
                expandHolder.itemView.setFocusable(true);
                expandHolder.llExpandButton.setClickable(true);
                expandHolder.llExpandButton.setFocusable(true);
                
                expandHolder.itemView.setOnClickListener(v -> {
                    Log.d(TAG, "收起按钮被点击, position=" + position);
                    if (expandButtonClickListener != null) {
                        expandButtonClickListener.onCollapseClick();
                    } else {
                        Log.e(TAG, "expandButtonClickListener 为 null!");
                    }
                });
            }
        }
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView tvKeyword;
        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            tvKeyword = itemView.findViewById(R.id.tv_keyword);
        }
    }

    static class ExpandButtonViewHolder extends RecyclerView.ViewHolder {
        ImageView ivExpandCollapse;
        LinearLayout llExpandButton;
        public ExpandButtonViewHolder(@NonNull View itemView) {
            super(itemView);
            ivExpandCollapse = itemView.findViewById(R.id.iv_expand_collapse);
            llExpandButton = itemView.findViewById(R.id.ll_expand_button);
        }
    }
}
