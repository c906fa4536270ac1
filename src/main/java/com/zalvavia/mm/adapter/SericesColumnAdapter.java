/*
 * Binds a list of series-column course entries into item_serices_column rows. Each row shows the
 * title, the merchant name, the visit count and the column count, and a rounded thumbnail is
 * loaded through Glide. payment_type chooses which of three badge icons is visible. The list is
 * kept by reference rather than copied, so the caller must issue notify calls after changing it. A
 * row tap passes the clicked view and the position from bind time to OnItemClickListener.
 */
package com.zalvavia.mm.adapter;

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
import com.zalvavia.mm.bean.SericesColumnListBean;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class SericesColumnAdapter extends RecyclerView.Adapter<SericesColumnAdapter.ViewHolder> {

    private static final String TAG = "SericesColumnAdapter";

    private Context context;
    private List<SericesColumnListBean.Data.List> mData;
    private OnItemClickListener listener;

    public interface OnItemClickListener{
        void onItemClick(View view,int position);
    }

    public SericesColumnAdapter(Context context, List<SericesColumnListBean.Data.List> mData,OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
        Log.d(TAG, "Adapter构造函数调用，数据条数: " + (mData != null ? mData.size() : 0));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder 调用，创建ViewHolder");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_serices_column, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // An out-of-range position or a null list only logs an error, and the holder keeps
        // whatever it showed before.
        if(mData != null && position < mData.size()){
            SericesColumnListBean.Data.List currentItem = mData.get(position);
            Log.d(TAG, "绑定数据，位置: " + position + ", 课程名称: " + currentItem.getName() + 
                  ", 免费期: " + currentItem.getFree_period() + ", 付费类型: " + currentItem.getPayment_type());
            
            holder.tvClassTitle.setText(currentItem.getName());
            // A null merchant name is shown as "未知".
            holder.tvClassTeacher.setText(currentItem.getMerchant_name()!=null?currentItem.getMerchant_name():"未知");
            holder.tvClassStudyCount.setText(currentItem.getVisit()+"次学习");
            // Both numbers in this text come from the same series_column_count value.
            holder.tvUpdata.setText(currentItem.getSeries_column_count()+"节  || "+"共"+currentItem.getSeries_column_count()+"节");

            // 加载圆角图片
            Glide.with(holder.ivClass.getContext())
                .load(mData.get(position).getThumbnail())
                .apply(RequestOptions.bitmapTransform(
                        new RoundedCornersTransformation(30, 0, RoundedCornersTransformation.CornerType.ALL)))
                .into(holder.ivClass);

            // Type 0 shows the money badge, 1 the free badge and 2 the play badge. A null or other
            // value changes no visibility, so the badges keep the state from this holder's
            // previous binding.
            if(mData.get(position).getPayment_type()!=null){
                if(mData.get(position).getPayment_type() == 0){
                    holder.ivClassFree.setVisibility(View.GONE);
                    holder.ivClassMoney.setVisibility(View.VISIBLE);
                    holder.ivClassPlay.setVisibility(View.GONE);
                }else if(mData.get(position).getPayment_type() == 1){
                    holder.ivClassFree.setVisibility(View.VISIBLE);
                    holder.ivClassMoney.setVisibility(View.GONE);
                    holder.ivClassPlay.setVisibility(View.GONE);
                }else if(mData.get(position).getPayment_type() == 2){
                    holder.ivClassPlay.setVisibility(View.VISIBLE);
                    holder.ivClassMoney.setVisibility(View.GONE);
                    holder.ivClassFree.setVisibility(View.GONE);
                }
            }

            // The position is captured at bind time and is not re-read when the tap happens.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onItemClick(v,position);
                    }
                }
            });
        }else {
            Log.e(TAG, "onBindViewHolder: 数据为空或位置越界");
        }

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvClassTitle;
        TextView tvClassTeacher;
        TextView tvClassStudyCount;
        TextView tvUpdata;
        ImageView ivClass,ivClassMoney,ivClassFree,ivClassPlay;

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
}
