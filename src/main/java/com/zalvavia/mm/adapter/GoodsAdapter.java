/*
 * Shows goods in a RecyclerView, where each row has a cover, title, price, spec, a checkbox and
 * one of two status controls chosen by the item's status. Multi-selection is held as a set of row
 * positions. toggleSelection, selectAll and clearAll change that set, redraw the affected rows and
 * report the selected count and an all-selected flag to an optional listener. getSelectedItems
 * maps the positions back to data. Taps on the two status controls go to two separate listeners
 * along with the row's position and item.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.GoodsListResultBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.ViewHolder> {
    private Context context;
    /**
     * Kept by reference, not copied. getItemCount treats null as empty, but the selection methods
     * read its size directly, so it must be non-null before they run.
     */
    private List<GoodsListResultBean.Data.List> mData;
    private OnItemClickListener onListener;
    private OffItemClickListener offListener;
    /**
     * The last position whose status control was tapped; it is separate from the multi-select set.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    // 多选相关变量
    private Set<Integer> selectedPositions = new HashSet<>(); // 存储选中的位置
    private OnSelectionChangedListener selectionChangedListener;

    public OnSelectionChangedListener getSelectionChangedListener() {
        return selectionChangedListener;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }

    // 定义点击回调接口
    public interface OnItemClickListener {
        void onItemClick(View view, int position, GoodsListResultBean.Data.List goodsItem);
    }

    public void setOnListener(OnItemClickListener listener) {
        this.onListener = listener;
    }

    // 点击事件回调接口 - 下架商品
    public interface OffItemClickListener {
        void onItemClick(View view, int position, GoodsListResultBean.Data.List goodsItem);
    }

    public void setOffListener(OffItemClickListener listener) {
        this.offListener = listener;
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCover;//商品封面
        TextView tvTitle;//商品名字
        TextView tvPrice;//商品价格
        TextView tvStatusOff;//商品下架（在架中）
        TextView tvStatusOn;//商品上架（已下架）
        TextView tvGoodsSpecifications;//商品规格
        LinearLayout llCheck;//多选框
        CheckBox cbCheck;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_goods_cover);
            tvTitle = itemView.findViewById(R.id.tv_goods_title);
            tvPrice = itemView.findViewById(R.id.tv_goods_price);
            tvStatusOff = itemView.findViewById(R.id.tv_goods_status_off);
            tvStatusOn = itemView.findViewById(R.id.tv_goods_status_on);
            tvGoodsSpecifications = itemView.findViewById(R.id.tv_goods_specifications);
            llCheck = itemView.findViewById(R.id.ll_check);
            cbCheck = itemView.findViewById(R.id.cb_check);
        }
    }

    public GoodsAdapter(Context context, List<GoodsListResultBean.Data.List> mData) {
        this.context = context;
        this.mData = mData;
    }

    // 获取选中的商品位置
    public Set<Integer> getSelectedPositions() {
        // Returns a copy, so callers cannot change the selection without going through
        // toggleSelection, selectAll or clearAll.
        return new HashSet<>(selectedPositions);
    }

    public List<Integer> getSortedSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selectedPositions);
        // Example: a selection of {5, 1, 3} is returned as [1, 3, 5].
        Collections.sort(positions); // 按升序排序
        return positions;
    }


    // 获取选中的商品数据
    public List<GoodsListResultBean.Data.List> getSelectedItems() {
        List<GoodsListResultBean.Data.List> selectedItems = new ArrayList<>();
        // HashSet iteration order is not guaranteed, so the items may not come out in row order;
        // getSortedSelectedPositions gives the order.
        for (int position : selectedPositions) {
            if (position >= 0 && position < mData.size()) { // 检查位置有效性
                selectedItems.add(mData.get(position));
            } else {
                // 记录无效位置的日志
                Log.e("GoodsAdapter", "getSelectedItems: invalid position=" + position + ", mData.size=" + mData.size());

            }
        }
        Log.d("GoodsAdapter", "getSelectedItems: selectedCount=" + selectedItems.size());
        return selectedItems;
    }

    @NonNull
    @Override
    public GoodsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_goods, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GoodsAdapter.ViewHolder holder, int position) {
        GoodsListResultBean.Data.List item = mData.get(position);
        holder.tvTitle.setText(item.getTitle());
        holder.tvPrice.setText(item.getPrice_text());
        // A status of 0 shows tvStatusOn and hides tvStatusOff, and any other value does the
        // reverse, so exactly one status control is visible.
        if (item.getStatus() == 0) {
            holder.tvStatusOff.setVisibility(View.GONE);
            holder.tvStatusOn.setVisibility(View.VISIBLE);
        } else {
            holder.tvStatusOff.setVisibility(View.VISIBLE);
            holder.tvStatusOn.setVisibility(View.GONE);
        }
        Glide.with(context)
                .load(item.getCover())
                .into(holder.ivCover);
        holder.tvGoodsSpecifications.setText(item.getSpec());
        // 处理选中状态
        holder.cbCheck.setChecked(selectedPositions.contains(position));
        // 多选框点击事件
        holder.cbCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens rather than captured at bind time,
                // because rows can move afterwards. NO_POSITION means the row is no longer tied to
                // an adapter position.
                int pos = holder.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    toggleSelection(pos);
                }
            }
        });
        holder.tvStatusOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onListener != null) {
                    // Uses the same click-time position lookup, and stores the result in
                    // selectedPosition before handing the item to onListener.
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    selectedPosition = pos;
                    GoodsListResultBean.Data.List selectedItem = mData.get(selectedPosition); // 获取当前点击项数据
                    onListener.onItemClick(v, selectedPosition, selectedItem);
                }
            }
        });
        holder.tvStatusOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (offListener != null) {
                    // Mirrors the other status control but reports to offListener.
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    selectedPosition = pos;
                    GoodsListResultBean.Data.List selectedItem = mData.get(selectedPosition); // 获取当前点击项数据
                    offListener.onItemClick(v, selectedPosition, selectedItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Null data counts as an empty list.
        return mData == null ? 0 : mData.size(); // 空指针检查
    }

    // 切换选择状态
    public void toggleSelection(int position) {

        // Rejects positions outside the current data, so the set only receives indices that are
        // valid at the time they are added.
        if (position < 0 || position >= mData.size()) {
            Log.e("GoodsAdapter", "toggleSelection: invalid position=" + position);
            return;
        }

        // Flips membership, so calling this twice with the same position restores the original
        // state.
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);

        // 通知选择状态变化
        if (selectionChangedListener != null) {
            // All-selected compares counts only. With 3 items and a selection of {0, 1, 2} it
            // reports (3, true); with {0, 1} it reports (2, false).
            boolean isAllSelected = selectedPositions.size() == mData.size();
            selectionChangedListener.onSelectionChanged(selectedPositions.size(), isAllSelected);
        }
    }

    // 全选
    public void selectAll() {
        // Rebuilds the set as 0 through size - 1 and redraws every row. It reports true even when
        // mData is empty and the count is 0.
        selectedPositions.clear();
        for (int i = 0; i < mData.size(); i++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();

        if (selectionChangedListener != null) {
            selectionChangedListener.onSelectionChanged(selectedPositions.size(), true);
        }
    }

    // 取消全选
    public void clearAll() {
        // Empties the set, redraws every row so all checkboxes clear, and reports a count of 0.
        selectedPositions.clear();
        notifyDataSetChanged();

        if (selectionChangedListener != null) {
            selectionChangedListener.onSelectionChanged(0, false);
        }
    }

    // 选择状态变化监听接口
    public interface OnSelectionChangedListener {
        /**
         * Receives the number of selected rows and whether that number equals the item count.
         */
        void onSelectionChanged(int selectedCount, boolean isAllSelected);
    }


}
