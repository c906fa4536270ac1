/*
 * Displays regions in one flat RecyclerView list, grouped under first-letter headers. setData
 * rebuilds mItems from the input by inserting a String header before each letter's run of
 * RegionBean entries, and it records each header's index so findPositionByLetter can jump to it.
 * getItemViewType tells a header from a region by the element's class. That type decides which
 * layout and holder onCreateViewHolder creates and how onBindViewHolder casts the element.
 * setSelectedName marks the matching region with a dot the next time that row binds.
 */
package com.zalvavia.mm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.RegionBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM   = 1;

    /**
     * A mixed list in which a String is a header and a RegionBean is a region. The view type and
     * the casts in onBindViewHolder depend on this split.
     */
    private final List<Object> mItems = new ArrayList<>();
    /**
     * Maps each header letter to its index in mItems, in order of first appearance.
     */
    private final Map<String, Integer> mLetterPos = new LinkedHashMap<>();
    private OnItemClickListener mListener;
    /**
     * Compared by equals against region names during binding. Setting it does not refresh rows
     * already on screen.
     */
    private String mSelectedName;


    public interface OnItemClickListener { void onItemClick(RegionBean bean, int position); }


    //  设置选中数据
    public void setSelectedName(String name) {
        this.mSelectedName = name;
    }



    // ---------- 更新数据 ----------
    public void setData(List<RegionBean> list) {
        mItems.clear();
        mLetterPos.clear();

        // 按首字母收集
        Map<String, List<RegionBean>> group = new LinkedHashMap<>();
        // Letters keep their order of first appearance, and regions keep input order within each
        // letter, so sections are alphabetical only if the input is. A null first letter is
        // grouped under #.
        for (RegionBean b : list) {
            String l = b.getFirstLetter() == null ? "#" : b.getFirstLetter();
            group.computeIfAbsent(l, k -> new ArrayList<>()).add(b);
        }

        // 填充 mItems
        for (Map.Entry<String, List<RegionBean>> e : group.entrySet()) {
            // Stores the header's index before the header is added. For example, if A has 2
            // regions and B comes next, A maps to 0 and B maps to 3.
            mLetterPos.put(e.getKey(), mItems.size());
            mItems.add(e.getKey());           // Header 用 String 表示
            mItems.addAll(e.getValue());      // 后面跟 RegionBean
        }
        // Triggers a full refresh, because any row's position may have changed.
        notifyDataSetChanged();
    }

    /** 根据字母找到第一次出现的位置；没找到返回 -1 */
    public int findPositionByLetter(String letter) {
        Integer pos = mLetterPos.get(letter);
        return pos == null ? -1 : pos;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position) instanceof String ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            View v = inflater.inflate(R.layout.item_region_header, parent, false);
            return new HeaderVH(v);
        } else {
            View v = inflater.inflate(R.layout.item_region, parent, false);
            return new ItemVH(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        if (h instanceof HeaderVH) {
            ((HeaderVH) h).tvLetter.setText((String) mItems.get(position));
        } else {
            RegionBean bean = (RegionBean) mItems.get(position);
            ItemVH vh = (ItemVH) h;
            vh.tvName.setText(bean.getName());
            // A null mSelectedName makes equals return false. The dot is set on every bind, so a
            // recycled row never keeps an old mark.
            boolean isSelected = bean.getName().equals(mSelectedName);
            vh.dot.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            vh.itemView.setOnClickListener(v -> {
                if (mListener != null) mListener.onItemClick(bean, position);
            });
        }
    }

    @Override
    public int getItemCount() { return mItems.size(); }

    public void setOnItemClickListener(OnItemClickListener l) { mListener = l; }

    // ---------- ViewHolder ----------
    static class HeaderVH extends RecyclerView.ViewHolder {
        TextView tvLetter;
        HeaderVH(@NonNull View v) {
            super(v);
            tvLetter = v.findViewById(R.id.tv_letter);
        }
    }
    static class ItemVH extends RecyclerView.ViewHolder {
        TextView tvName;
        View dot;
        ItemVH(@NonNull View v) {
            super(v);
            tvName = v.findViewById(R.id.tv_name);
            dot = v.findViewById(R.id.dot);
        }
    }
}
