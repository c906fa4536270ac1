/*
 * Binds series-column course cards, each showing a top-rounded thumbnail, name, merchant name,
 * visit text, a lesson-count line and one of three payment icons chosen by payment_type. Taps on
 * the whole card go to the listener with the bound position. The list is kept by reference from
 * the constructor, and onBindViewHolder returns early for a null list or a position past its end.
 */
package com.zalvavia.mm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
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
import com.zalvavia.mm.bean.IndexSeriesColumnBean;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class IndexSeriesColumnAdapter extends RecyclerView.Adapter<IndexSeriesColumnAdapter.ViewHolder> {

    private static final String TAG = "IndexSeriesColumnAdapter";
    private Context context;
    private OnItemClickListener listener;
    /**
     * The caller's list, kept by reference without copying.
     */
    private List<IndexSeriesColumnBean.Data> mData;


    /**
     * The logged count treats a null list as 0 items.
     */
    public IndexSeriesColumnAdapter(Context context, List<IndexSeriesColumnBean.Data> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
        Log.d(TAG, "Adapter构造函数调用，数据条数: " + (mData != null ? mData.size() : 0));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder 调用，创建ViewHolder");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_serices_column, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // A null list or out-of-range position returns after logging, leaving the holder showing
        // whatever it last displayed.
        if (mData == null || position >= mData.size()) {
            Log.e(TAG, "onBindViewHolder: 数据为空或位置越界");
            return;
        }
        
        // 获取当前数据项
        IndexSeriesColumnBean.Data item = mData.get(position);
        
        // 记录日志，便于调试
        Log.d(TAG, "绑定数据，位置: " + position + ", 课程名称: " + item.getName() + 
                ", 付费类型: " + item.getPayment_type());
        
        // 定义8dp的圆角，在布局中设置8dp， 在代码中设置，需要乘以系数
        float radiusInPixels = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8, // 8dp
                context.getResources().getDisplayMetrics()
        );
        
        // applyDimension multiplies the 8dp by screen density, for example 8 × 2.75 = 22px, and
        // the int cast truncates. Only the top two corners are rounded.
        Glide.with(holder.ivClass.getContext())
                .load(mData.get(position).getThumbnail())
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation((int) radiusInPixels, 0, RoundedCornersTransformation.CornerType.TOP))) // 设置上方圆角
                .into(holder.ivClass);
                
        holder.tvClassTitle.setText(item.getName());
        // A null merchant name shows 未知.
        holder.tvClassTeacher.setText(item.getMerchant_name() != null ? item.getMerchant_name() : "未知");
        // The lesson line below repeats series_column_count on both sides; for example, 12 gives
        // "12节   || 共12节".
        holder.tvClassStudyCount.setText(item.getVisit());
        
        // 显示课时数
        holder.tvUpdata.setText(item.getSeries_column_count() + "节   || 共" + item.getSeries_column_count()+ "节");

        // 处理付费标签
        if (mData.get(position).getPayment_type() == 0) {
            // payment_type 0 shows only the money icon, 1 only the free icon, 2 only the play
            // icon. Any other value leaves the three icons as this holder last had them.
            holder.ivClassFree.setVisibility(View.GONE);
            holder.ivClassMoney.setVisibility(View.VISIBLE);
            holder.ivClassPlay.setVisibility(View.GONE);
        } else if (mData.get(position).getPayment_type() == 1) {
            holder.ivClassFree.setVisibility(View.VISIBLE);
            holder.ivClassMoney.setVisibility(View.GONE);
            holder.ivClassPlay.setVisibility(View.GONE);
        } else if (mData.get(position).getPayment_type() == 2) {
            holder.ivClassPlay.setVisibility(View.VISIBLE);
            holder.ivClassMoney.setVisibility(View.GONE);
            holder.ivClassFree.setVisibility(View.GONE);
        }
        
        // 设置点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler is reset on each bind so its captured position matches this row; a
                // null listener makes taps do nothing.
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
     * Caches the card's views, looked up once per inflated item_serices_column layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvClassTitle;
        TextView tvClassTeacher;
        TextView tvClassStudyCount;
        TextView tvUpdata;
        ImageView ivClass;
        ImageView ivClassFree;
        ImageView ivClassMoney;
        ImageView ivClassPlay;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvClassTitle = itemView.findViewById(R.id.tv_class_title);
            tvClassTeacher = itemView.findViewById(R.id.tv_class_teacher);
            tvClassStudyCount = itemView.findViewById(R.id.tv_class_study_count);
            tvUpdata = itemView.findViewById(R.id.tv_updata);
            ivClass = itemView.findViewById(R.id.iv_class);
            ivClassFree = itemView.findViewById(R.id.iv_class_free);
            ivClassMoney = itemView.findViewById(R.id.iv_class_money);
            ivClassPlay = itemView.findViewById(R.id.iv_class_play);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
