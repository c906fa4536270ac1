/*
 * Shows a list of strings as bottom-sheet rows and reports taps: the constructor takes the list
 * and a click listener, each bound row shows its string, and a tap passes the row's current
 * position and text to the listener, which may be null.
 */
package com.zalvavia.mm.shop.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;

import java.util.List;

/**
 * One text row per entry of the bottom sheet; a tap reports the row's position and text.
 */
public class BottomSheetAdapter extends RecyclerView.Adapter<BottomSheetAdapter.ViewHolder> {

    private List<String> mData;
    private OnItemClickListener listener;

    public BottomSheetAdapter(List<String> data, OnItemClickListener listener) {
        // The list is held as given, not copied, so the caller's later changes show only after the
        // caller notifies the adapter.
        this.mData = data;
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, String item);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bottom_sheet, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String item = mData.get(position);
        holder.tvItem.setText(item);

        // A new click listener is set on every bind, replacing the one left from the row's
        // previous item, so a recycled view never reports old text; the position is read at tap
        // time, not at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.getAdapterPosition(), item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvItem;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvItem = itemView.findViewById(R.id.tv_item);
        }
    }
}
