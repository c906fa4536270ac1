/*
 * Lists the SKU options of a cart item as name and price rows and tracks one selected option.
 * Tapping a row moves selectedPosition, refreshes only the old and new rows, and passes the new
 * index to the listener; getSelectedItem turns that index back into the option. A null list from
 * the constructor or setData is replaced by an empty one, and setData also clears the selection.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.CartSettleMentResultBean;

import java.util.ArrayList;
import java.util.List;

public class ShopTypeAdapter extends RecyclerView.Adapter<ShopTypeAdapter.ViewHolder> {
    private int selectedPosition = -1;
    private List<CartSettleMentResultBean.Data.GoodsList.SkuOptions> mData;
    private Context context;
    private OnItemClickListener listener;

    public ShopTypeAdapter(Context context, List<CartSettleMentResultBean.Data.GoodsList.SkuOptions> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData != null ? mData : new ArrayList<>();
    }

    public void setData(List<CartSettleMentResultBean.Data.GoodsList.SkuOptions> newData) {
        this.mData = newData != null ? newData : new ArrayList<>();
        // Cleared because the old index would point at an unrelated option, or past the end, of
        // the new list.
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    public CartSettleMentResultBean.Data.GoodsList.SkuOptions getSelectedItem() {
        // Returns null while nothing is selected (-1) or when the stored index lies outside the
        // current list.
        if (mData != null && selectedPosition >= 0 && selectedPosition < mData.size()) {
            return mData.get(selectedPosition);
        }
        return null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_type, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CartSettleMentResultBean.Data.GoodsList.SkuOptions item = mData.get(position);
        holder.tvName.setText(item.getSpec_name());
        holder.tvPrice.setText(item.getPrice());

        // Only the selected row gets the red text and check background; every other row is reset
        // to the plain colors because holders are reused.
        if (selectedPosition == position) {
            holder.llShopType.setBackgroundResource(R.drawable.series_course_check_bg);
            holder.tvName.setTextColor(Color.parseColor("#ffdc2626"));
            holder.tvPrice.setTextColor(Color.parseColor("#ffdc2626"));
        } else {
            holder.llShopType.setBackgroundResource(R.drawable.background_search_bg);
            holder.tvName.setTextColor(Color.parseColor("#ff111927"));
            holder.tvPrice.setTextColor(Color.parseColor("#ff6c737f"));
        }

        holder.llShopType.setOnClickListener(v -> {
            // The previous index is kept so both it and the new row can be refreshed with
            // notifyItemChanged instead of redrawing the whole list.
            int oldPos = selectedPosition;
            selectedPosition = holder.getAdapterPosition();
            notifyItemChanged(oldPos);
            notifyItemChanged(selectedPosition);
            if (listener != null) {
                listener.onItemClick(v, selectedPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvPrice;
        private LinearLayout llShopType;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvPrice = itemView.findViewById(R.id.tv_price);
            llShopType = itemView.findViewById(R.id.ll_shop_type);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
