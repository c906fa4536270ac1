/*
 * Binds a list of goods entries to cards that show a cover rounded on its top edge, a title and a
 * price. There are two separate click paths: one for the whole card and one for its pay view. The
 * caller owns the list and must notify the adapter after changing it. A null list gives zero rows,
 * and onBindViewHolder ignores positions past the end.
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
import com.zalvavia.mm.bean.LiveUserGoodsResultBean;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

@SuppressLint("LongLogTag")
public class LiveUserGoodsAdapter extends RecyclerView.Adapter<LiveUserGoodsAdapter.ViewHolder> {
    private static final String TAG = "IndexSeriesColumnAdapter";
    private Context context;
    private List<LiveUserGoodsResultBean.Data.List> mData;
    /**
     * May be null. Both click handlers check it before calling.
     */
    private OnItemClickListener listener;

    // 定义点击事件接口
    public interface OnItemClickListener {
        /**
         * Fires when the card itself is tapped, with the position bound to that row.
         */
        void onItemClick(View view, int position);

        /**
         * Fires only when the tvPay view is tapped, with the same bound position.
         */
        void onItemPayClick(View view, int position);
    }

    public LiveUserGoodsAdapter(Context context, List<LiveUserGoodsResultBean.Data.List> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
        Log.d(TAG, "Adapter构造函数调用，数据条数: " + (mData != null ? mData.size() : 0));
    }

    @NonNull
    @Override
    public LiveUserGoodsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder 调用，创建ViewHolder");
        // Inflates item_live_user_goods with attachToRoot false, so RecyclerView attaches the row
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_user_goods, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LiveUserGoodsAdapter.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // 空数据安全校验
        if (mData == null || position >= mData.size()) {
            // The list is null or the position is out of range. The row keeps the content of its
            // previous binding.
            Log.e(TAG, "onBindViewHolder: 数据为空或位置越界");
            return;
        }

        // The corner radius below is recomputed on every bind from 8dp. The int cast truncates, so
        // density 2.0 gives 16px and density 2.625 gives 21px.
        LiveUserGoodsResultBean.Data.List currentItem = mData.get(position);
        // 将dp值转换为实际像素值
        int pixelRadius = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8,
                context.getResources().getDisplayMetrics()
        );

        // 加载第一个ImageView的图片
        Glide.with(holder.ivShopHead.getContext())
                .load(mData.get(position).getCover())
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(
                        pixelRadius,
                        0,
                        RoundedCornersTransformation.CornerType.TOP)))
                .into(holder.ivShopHead);

        // CornerType.TOP above rounds only the two upper corners and leaves the lower edge square.
        holder.tvTitle.setText(currentItem.getTitle());
        // The price is concatenated as is after a currency symbol, so a price of 9.9 shows the
        // symbol followed by 9.9.
        holder.tvPrice.setText("￥" + currentItem.getPrice());
        // 设置点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
        // Setting a click listener makes tvPay clickable, so it consumes its own taps. A tap there
        // fires onItemPayClick and not onItemClick.
        holder.tvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemPayClick(view, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mData != null ? mData.size() : 0;
    }

    /**
     * Holds the four views bound per row, looked up once when the row is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivShopHead;
        TextView tvTitle;
        TextView tvPrice;
        TextView tvPay;

        public ViewHolder(View itemView) {
            super(itemView);
            // 确保布局文件中存在这些ID
            ivShopHead = itemView.findViewById(R.id.iv_shop_head);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvPrice = itemView.findViewById(R.id.tv_price);
            tvPay = itemView.findViewById(R.id.tv_pay);
        }
    }
}
