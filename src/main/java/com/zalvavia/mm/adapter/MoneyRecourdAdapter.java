/*
 * Shows a list of RedMoneyListBean.Data.List records as rows with a content line and an update
 * time. Unlike the other adapters in this package, it requires a non-null list, because
 * getItemCount and onBindViewHolder read it without a check. The caller owns the list and must
 * notify the adapter after changing it.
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
import com.zalvavia.mm.bean.RedMoneyListBean;

import java.util.List;

@SuppressLint("LongLogTag")
public class MoneyRecourdAdapter extends RecyclerView.Adapter<MoneyRecourdAdapter.ViewHolder> {
    private static final String TAG = "MoneyRecourdAdapter";
    private Context context;
    private List<RedMoneyListBean.Data.List> mData;
    private MoneyRecourdAdapter.OnItemClickListener listener;

    // 定义点击事件接口
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The list is kept by reference and must not be null. getItemCount calls size() on it
     * directly.
     */
    public MoneyRecourdAdapter(Context context, List<RedMoneyListBean.Data.List> mData) {
        this.context = context;
        this.mData = mData;
    }

    @NonNull
    @Override
    public MoneyRecourdAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 为每个item加载布局
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_money_recourd, parent, false);
        return new MoneyRecourdAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MoneyRecourdAdapter.ViewHolder holder, int position) {
        // Content goes into tvAddPoint and updated_at into tvPointsTime. Both are read from the
        // list on each bind.
        holder.tvAddPoint.setText(mData.get(position).getContent());
        holder.tvPointsTime.setText(mData.get(position).getUpdated_at());
    }

    @Override
    public int getItemCount() {
        // A null list here throws NullPointerException as soon as RecyclerView asks for the size.
        return mData.size();
    }

    /**
     * Looks up the three text views once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPointsTitle;
        TextView tvPointsTime;
        TextView tvAddPoint;


        public ViewHolder(View itemView) {
            super(itemView);
            tvPointsTitle = itemView.findViewById(R.id.tv_points_title);
            tvPointsTime = itemView.findViewById(R.id.tv_points_time);
            tvAddPoint = itemView.findViewById(R.id.tv_add_point);
        }

    }

}
