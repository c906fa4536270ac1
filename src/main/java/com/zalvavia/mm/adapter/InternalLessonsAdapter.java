/*
 * Binds internal lesson rows, each a name over a thumbnail rounded on all four corners, and
 * forwards taps on the whole row to the listener with the bound position. The list is kept by
 * reference, and binding returns early for a null list or a position past its end.
 */
package com.zalvavia.mm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.InternalLessonsListBean;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class InternalLessonsAdapter extends RecyclerView.Adapter<InternalLessonsAdapter.ViewHolder> {

    private static final String TAG = "InternalLessonsAdapter";
    private Context context;
    private OnItemClickListener listener;
    private List<InternalLessonsListBean.Data.List> mData;

    public InternalLessonsAdapter(Context context, List<InternalLessonsListBean.Data.List> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
        // The logged count treats a null list as 0 items.
        Log.d(TAG, "Adapter构造函数调用，数据条数: " + (mData != null ? mData.size() : 0));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder 调用，创建ViewHolder");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_internal_lessons, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // A null list or out-of-range position is logged, and the row is left showing what it last
        // displayed.
        if (mData == null || position >= mData.size()) {
            Log.e(TAG, "onBindViewHolder: 数据为空或位置越界");
            return;
        }
        
        // 获取当前数据项
        InternalLessonsListBean.Data.List item = mData.get(position);

        holder.tvClassTitle.setText(item.getName());


        // The radius is a fixed 30 pixels, not converted from dp, so on a density 3.0 screen the
        // corners measure 10dp.
        Glide.with(holder.ivClass.getContext())
                .load(mData.get(position).getThumbnail())
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(30, 0, RoundedCornersTransformation.CornerType.ALL))) // 设置四角圆角
                .into(holder.ivClass);
        
        // Set on every bind so the captured position is this row's; nothing happens when the
        // listener is null.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list directly, so changes to it appear only after the adapter is
        // notified.
        return mData.size();
    }

    /**
     * Holds the title and thumbnail views, looked up once per inflated item_internal_lessons
     * layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvClassTitle;
        ImageView ivClass;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvClassTitle = itemView.findViewById(R.id.tv_class_title);
            ivClass = itemView.findViewById(R.id.iv_class);

        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
