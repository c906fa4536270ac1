/*
 * Shows series-course search results in rows inflated from item_serices_column. Each row has a
 * rounded thumbnail, title, lecturer, study count, lecture count and a badge for the payment type.
 * onBindViewHolder returns early for a null list or an out-of-range position. Otherwise it fills
 * the row, turns on one of three badge icons according to payment_type, and forwards row clicks
 * with the bound position. formatCountdown turns a millisecond duration into a countdown label,
 * and INTERVAL holds a one-second tick length.
 */
package com.zalvavia.mm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;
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
import com.zalvavia.mm.bean.SearchResultBean;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class SearchClassAdapter extends RecyclerView.Adapter<SearchClassAdapter.ViewHolder> {
    private static final String TAG = "SearchClassAdapter";
    private Context context;
    private List<SearchResultBean.Data.SeriesCourse> mData;
    private OnItemClickListener listener;
    private CountDownTimer countDownTimerTask;
    private static final long INTERVAL = 1 * 1000; // 间隔1秒

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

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

    public SearchClassAdapter(Context context, List<SearchResultBean.Data.SeriesCourse> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_serices_column, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // 先检查数据是否已加载
        if (mData == null || position >= mData.size()) {
            Log.e(TAG, "onBindViewHolder: 数据为空或位置越界");
            return;
        }

        // Reached only for a non-null list and an in-range position.
        SearchResultBean.Data.SeriesCourse searchResultBean = mData.get(position);
        // The corner radius is a fixed 30 pixels with no density conversion, applied to all four
        // corners.
        Glide.with(holder.ivClass.getContext())
                .load(mData.get(position).getThumbnail())
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(30,0, RoundedCornersTransformation.CornerType.ALL)))
                .into(holder.ivClass);
        holder.tvClassTitle.setText(searchResultBean.getTitle());
        // Falls back to 未知讲师 when the lecturer name is null.
        holder.tvClassTeacher.setText(searchResultBean.getLecturer_name() != null ? searchResultBean.getLecturer_name() : "未知讲师");
        holder.tvClassStudyCount.setText(searchResultBean.getVisit() + "次学习");
        holder.tvUpdata.setText(searchResultBean.getCourse_number() + "节  || 共"  + searchResultBean.getCourse_number() +"节" );

        // A payment_type of 0 shows the money badge, 1 the free badge and 2 the play badge. For
        // null or any other value, the three icons keep whatever visibility the recycled row had.
        if (mData.get(position).getPayment_type() != null) {
            if (mData.get(position).getPayment_type() == 0) {
                holder.ivClassFree.setVisibility(View.GONE);
                holder.ivClassMoney.setVisibility(View.VISIBLE);
                holder.ivClassPlay.setVisibility(View.GONE);
            } else if (mData.get(position).getPayment_type() == 1) {
                holder.ivClassFree.setVisibility(View.VISIBLE);
                holder.ivClassMoney.setVisibility(View.GONE);
                holder.ivClassPlay.setVisibility(View.GONE);
            } else if (mData.get(position).getPayment_type() == 2){
                holder.ivClassPlay.setVisibility(View.VISIBLE);
                holder.ivClassMoney.setVisibility(View.GONE);
                holder.ivClassFree.setVisibility(View.GONE);
            }
        }

        // 点击事件处理
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole row view is the click target, and clicks do nothing without a
                // listener.
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });


    }



    /**
     * 将毫秒数格式化为倒计时文本（适配不同场景）
     */
    private String formatCountdown(long millis) {
        // Integer division drops the sub-second part, so 999 ms becomes 0 seconds and returns
        // 即将开始.
        long seconds = millis / 1000;
        if (seconds <= 0) {
            return "即将开始";
        } else if (seconds >= 3600) { // 超过1小时：显示"X小时"
            // Shows whole hours only, so 5400 s becomes 距开始1小时.
            return "距开始" + (seconds / 3600) + "小时";
        } else if (seconds >= 60) {   // 超过1分钟：显示"MM:SS"
            // For 60 to 3599 s, shows minutes and zero-padded seconds, so 125 s becomes 距开始2:05.
            long minutes = seconds / 60;
            long remainingSeconds = seconds % 60;
            return "距开始" + minutes + ":" + String.format("%02d", remainingSeconds);
        } else {                      // 1分钟内：显示"X秒"
            // Under a minute, shows plain seconds, so 45 s becomes 距开始45秒.
            return "距开始" + seconds + "秒";
        }
    }



    @Override
    public int getItemCount() {
        return mData.size();
    }
}
