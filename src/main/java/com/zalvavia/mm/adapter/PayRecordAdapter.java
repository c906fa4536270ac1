/*
 * Binds a list of purchase-order records into a RecyclerView, one row per record inflated from
 * item_pay_record. The constructor keeps the caller's list and click listener. onCreateViewHolder
 * inflates a row and caches its child views in ViewHolder. onBindViewHolder fills the text fields,
 * loads the cover image through Glide with the left corners rounded, and sends clicks on the row
 * layout to the listener. getItemCount gives RecyclerView the list size, which sets the range of
 * positions it binds.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.PayOrderListBean;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class PayRecordAdapter extends RecyclerView.Adapter<PayRecordAdapter.ViewHolder> {
    private static final String TAG = "PersonContactsAdapter";
    private Context context;
    /**
     * Holds the same list object that was passed to the constructor, not a copy, so changes made
     * by the owner appear only after it notifies the adapter.
     */
    private List<PayOrderListBean.Data.List> mData;
    /**
     * May be null, in which case row clicks do nothing.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Looks up each child view once per inflated row so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llPay;
        TextView tvPayTitle;
        TextView tvpayTeacher;
        TextView tvUpdatePayClass;
        TextView tvPayClass;
        TextView tvPayTime;
        TextView tvPayMoney;

        ImageView ivpayCover;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            llPay = itemView.findViewById(R.id.ll_pay);
            ivpayCover = itemView.findViewById(R.id.iv_pay_cover);
            tvPayTitle = itemView.findViewById(R.id.tv_pay_title);
            tvpayTeacher = itemView.findViewById(R.id.tv_pay_teacher);
            tvPayClass = itemView.findViewById(R.id.tv_pay_class);
            tvPayTime = itemView.findViewById(R.id.tv_pay_time);
            tvPayMoney = itemView.findViewById(R.id.tv_pay_money);
            tvUpdatePayClass = itemView.findViewById(R.id.tv_update_pay_class);

        }
    }

    public PayRecordAdapter(Context context, List<PayOrderListBean.Data.List> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
        // A null list is logged as zero entries.
        Log.d(TAG, "Adapter构造函数调用，数据条数: " + (mData != null ? mData.size() : 0));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder 调用，创建ViewHolder");

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pay_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // 先检查数据是否已加载
        if (mData == null || position >= mData.size()) {
            Log.e(TAG, "onBindViewHolder: 数据为空或位置越界");
            return;
        }

        // Reached only for a non-null list and an in-range position. The early return above leaves
        // a recycled row showing whatever it last displayed.
        PayOrderListBean.Data.List dataItem = mData.get(position);

        holder.tvPayTitle.setText(dataItem.getCourse_name());
        holder.tvpayTeacher.setText(dataItem.getLecturer_name());
        // Counts are wrapped in Chinese labels: a total of 12 shows as 共12节 and 12 updated
        // lectures as 更新至12节. The price gets a ￥ prefix.
        holder.tvPayClass.setText("共" + dataItem.getTotal_course_count() + "节");
        holder.tvUpdatePayClass.setText("更新至" + dataItem.getUpdated_course_count() + "节");
        holder.tvPayTime.setText(dataItem.getPurchase_time());
        holder.tvPayMoney.setText("￥" + dataItem.getPay_money());
        // 获取px值
        int radiusInPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8, // 8dp
                context.getResources().getDisplayMetrics()
        );
        // The radius is 8dp converted to pixels for the screen density, so density 2.0 gives 16px,
        // and the int cast truncates any fraction. Only the left corners are rounded, with zero
        // margin.
        Glide.with(context)
                .load(dataItem.getThumbnail())
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(radiusInPx,0, RoundedCornersTransformation.CornerType.LEFT)))
                .into(holder.ivpayCover);
        // The listener receives the clicked row layout and the position captured when this row was
        // bound.
        holder.llPay.setOnClickListener(new View.OnClickListener() {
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
        return mData.size();
    }
}
