/*
 * Feeds a RecyclerView with cards built from a list of LiveMoreListBean.Data.List entries. Each
 * card shows a title, a teacher name, a study count and a cover image with rounded corners, and
 * reports taps to a listener the caller supplies. The list is stored by reference, so the caller
 * owns it and must notify the adapter after changing it. getItemCount and onBindViewHolder both
 * accept a null list, which shows as zero rows.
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
import com.zalvavia.mm.bean.LiveMoreListBean;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

@SuppressLint("LongLogTag")
public class LiveMoreListAdapter extends RecyclerView.Adapter<LiveMoreListAdapter.ViewHolder> {
    private static final String TAG = "SericesColumnAdapter";
    private Context context;
    /**
     * May be null. Every read in this class checks for that and treats null as an empty list.
     */
    private List<LiveMoreListBean.Data.List> mData;
    /**
     * May be null. The click handler checks it before calling.
     */
    private OnItemClickListener listener;

    /**
     * Callback for a tap on a whole row. The position is the one the row was bound with.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public LiveMoreListAdapter(Context context, List<LiveMoreListBean.Data.List> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
        Log.d(TAG, "Adapter构造函数调用，数据条数: " + (mData != null ? mData.size() : 0));
    }

    @NonNull
    @Override
    public LiveMoreListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder 调用，创建ViewHolder");
        // attachToRoot is false, so RecyclerView attaches the view itself while the parent's
        // layout params still apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_serices_column, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LiveMoreListAdapter.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // 空数据安全校验
        if (mData == null || position >= mData.size()) {
            // Reached when the list is null or the position is past its end, for example position
            // 5 with 5 items. The holder keeps whatever it showed before.
            Log.e(TAG, "onBindViewHolder: 数据为空或位置越界");
            return;
        }

        LiveMoreListBean.Data.List currentItem = mData.get(position);
        holder.tvClassTitle.setText(currentItem.getTitle());
        // The teacher name falls back to a fixed placeholder when null. The title on the line
        // above is set as is.
        holder.tvClassTeacher.setText(currentItem.getTeacher_name() != null ? currentItem.getTeacher_name() : "未知");
        // The count is concatenated with a fixed suffix, so a display count of 12 shows as "12"
        // followed by that suffix.
        holder.tvClassStudyCount.setText(currentItem.getDisplay_count() + "次学习");

        // The cover gets all four corners rounded with radius 30 and margin 0. This radius is a
        // raw pixel value, not converted from dp as in LiveUserGoodsAdapter. Loading through the
        // image view's context ties the request to that context's lifecycle.
        Glide.with(holder.ivClass.getContext())
                .load(mData.get(position).getCover())
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(30, 0, RoundedCornersTransformation.CornerType.ALL)))
                .into(holder.ivClass);

        // 设置点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the position captured when this row was bound.
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so RecyclerView never calls onBindViewHolder.
        return mData != null ? mData.size() : 0;
    }

    /**
     * Caches the view lookups for one row, so binding does not search the view tree on each reuse.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvClassTitle;
        TextView tvClassTeacher;
        TextView tvClassStudyCount;
        TextView tvUpdata;
        ImageView ivClass;
        ImageView ivClassFree;
        ImageView ivClassMoney;

        public ViewHolder(View itemView) {
            super(itemView);
            // 确保布局文件中存在这些ID
            tvClassTitle = itemView.findViewById(R.id.tv_class_title);
            tvClassTeacher = itemView.findViewById(R.id.tv_class_teacher);
            tvClassStudyCount = itemView.findViewById(R.id.tv_class_study_count);
            tvUpdata = itemView.findViewById(R.id.tv_updata);
            ivClass = itemView.findViewById(R.id.iv_class);
            ivClassFree = itemView.findViewById(R.id.iv_class_free);
            ivClassMoney = itemView.findViewById(R.id.iv_class_money);
        }
    }
}
