/*
 * Binds a list of course records into shop-style cards in a RecyclerView. onCreateViewHolder
 * inflates each card, and the ViewHolder looks up its child views once. onBindViewHolder then
 * fills the title, buyer count and thumbnail from the record at the given position, while both
 * price texts are fixed strings. A tap on the card's container is forwarded with that position to
 * the listener given to the constructor. Any exception while binding is caught and logged, and
 * placeholder title and count texts are shown instead.
 */
package com.zalvavia.mm.shop.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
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
import com.zalvavia.mm.bean.CourseListBean;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class ShopCommoditiesAdapter extends RecyclerView.Adapter<ShopCommoditiesAdapter.ViewHolder> {
    private static final String TAG = "TodayCourseAdapter";
    private Context context;
    private OnItemClickListener listener;
    /**
     * Held by reference as passed to the constructor; getItemCount reads its size on every call,
     * so it must not be null.
     */
    private List<CourseListBean.Data.List> mData;
    private int playStatus;

    public ShopCommoditiesAdapter(Context context, List<CourseListBean.Data.List> data, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_shop_commodities, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        try {
            // 安全访问数据，避免空指针异常
            holder.tvShopTitle.setText(mData.get(position).getCourse_info().getTitle());
            // The visit count is shown with a fixed suffix appended, so a count of 12 shows as 12
            // followed by that suffix.
            holder.tvShopPerson.setText(mData.get(position).getVisits() + "人买过");
            holder.tvShopPrice.setText("666.00");

            SpannableString spannableString = new SpannableString("￥336.00");
            // The strikethrough runs from index 0 to 7 exclusive, which covers all seven
            // characters: the currency sign followed by 336.00.
            spannableString.setSpan(new StrikethroughSpan(), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tvShopOriginalPrice.setText(spannableString);

            // The corner radius is 30 with margin 0, applied only to the top-left corner; Glide
            // loads using the image view's own context.
            Glide.with(holder.ivShop.getContext())
                    .load(mData.get(position).getCourse_info().getThumbnail())
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(30, 0, RoundedCornersTransformation.CornerType.TOP_LEFT)))
                    .into(holder.ivShop);

            // 设置点击事件
            holder.llShop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position here is the value captured when this row was bound, not re-read
                    // at tap time.
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        } catch (Exception e) {
            // Reached when a record or its course info is null or the position is out of range;
            // only the title and count get fallbacks, so the other views keep whatever the
            // recycled holder last showed.
            Log.e(TAG, "数据绑定异常: " + e.getMessage());
            // 设置默认值避免显示异常
            holder.tvShopTitle.setText("课程信息加载中...");
            holder.tvShopPerson.setText("0");
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Caches each card's child views once per inflated layout so that binding does not repeat the
     * lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivShop;
        TextView tvShopTitle;
        TextView tvShopPerson;
        TextView tvShopPrice;
        TextView tvShopOriginalPrice;
        ImageView ivShopCar;
        LinearLayout llShop;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivShop = itemView.findViewById(R.id.iv_shop);
            tvShopTitle = itemView.findViewById(R.id.tv_shop_title);
            tvShopPerson = itemView.findViewById(R.id.tv_shop_person);
            tvShopPrice = itemView.findViewById(R.id.tv_shop_price);
            tvShopOriginalPrice = itemView.findViewById(R.id.tv_shop_original_price);
            ivShopCar = itemView.findViewById(R.id.iv_shop_car);
            llShop = itemView.findViewById(R.id.ll_shop);
        }
    }

    /**
     * Receives the tapped view and the adapter position captured when the row was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
