/*
 * Renders sort or category options as tab-like rows from item_search_type. The entry whose bean
 * reports isSelected shows an indicator view and red text, and the others show dark text.
 * Selection lives in the beans themselves and the adapter only reads it. Whoever handles
 * OnItemClickListener must therefore update the flags and notify the adapter.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.SeriesColumnSortBean;

import java.util.List;

public class SeriesColumnSortAdapter extends RecyclerView.Adapter<SeriesColumnSortAdapter.ViewHolder>{

    private static final String TAG = "SeriesColumnSortAdapter";

    private Context context;
    private List<SeriesColumnSortBean.Data> mData;
    private OnItemClickListener listener;

    public interface OnItemClickListener{
        void onItemClick(View view,int position);
    }

    public SeriesColumnSortAdapter(Context context, List<SeriesColumnSortBean.Data> mData,OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
    }

    @NonNull
    @Override
    public SeriesColumnSortAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_type, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SeriesColumnSortAdapter.ViewHolder holder, int position) {

        // A null name is shown as an empty string so no stale text from a recycled holder remains.
        holder.tvSearchTypeName.setText(mData.get(position).getName() != null ? mData.get(position).getName():"");

        // INVISIBLE rather than GONE keeps the indicator's space, so rows do not shift in size
        // when the selection moves.
        if(mData.get(position).isSelected()){
            holder.viewSearchTypeSelect.setVisibility(View.VISIBLE);
            holder.tvSearchTypeName.setTextColor(Color.parseColor("#ffdc2626"));
        }else {
            holder.viewSearchTypeSelect.setVisibility(View.INVISIBLE);
            holder.tvSearchTypeName.setTextColor(Color.parseColor("#ff101828"));
        }

        // Taps are registered on llSearchSelect, not on itemView, and report the position from
        // bind time.
        holder.llSearchSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onItemClick(v,position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        private TextView tvSearchTypeName;
        private View viewSearchTypeSelect;
        private LinearLayout llSearchSelect;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            llSearchSelect = itemView.findViewById(R.id.ll_search_select);
            tvSearchTypeName = itemView.findViewById(R.id.tv_search_type_name);
            viewSearchTypeSelect = itemView.findViewById(R.id.view_search_type_select);
        }
    }
}
