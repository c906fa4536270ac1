/*
 * Renders points-history entries as rows showing a description, a points value and a creation
 * time, each inflated from item_points_recourd. The constructor takes only a context and the list,
 * and binding sets no click handling.
 */
package com.zalvavia.mm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.PointsListBean;

import java.util.List;

public class PointsRecourdAdapter extends RecyclerView.Adapter<PointsRecourdAdapter.ViewHolder> {
    private static final String TAG = "PointsRecourdAdapter";
    private Context context;
    private List<PointsListBean.Data.List> mData;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPointsTitle;
        TextView tvPointsTime;
        TextView tvAddPoint;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPointsTitle = itemView.findViewById(R.id.tv_points_title);
            tvPointsTime = itemView.findViewById(R.id.tv_points_time);
            tvAddPoint = itemView.findViewById(R.id.tv_add_point);

        }
    }

    /**
     * Keeps the caller's list by reference. The list must be non-null before RecyclerView asks for
     * the item count.
     */
    public PointsRecourdAdapter(Context context, List<PointsListBean.Data.List> mData) {
        this.context = context;
        this.mData = mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_points_recourd, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") int position) {

        // Indexes mData directly with no null or range check. Each bound position must therefore
        // exist in the list, and the list must not shrink without the adapter being notified.
        holder.tvPointsTitle.setText(mData.get(position).getDesc());
        holder.tvAddPoint.setText(mData.get(position).getPoints());
        holder.tvPointsTime.setText(mData.get(position).getCreated_at());


    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
