/*
 * Lists purchased courses in a RecyclerView, each row inflated from item_purchase_course_list. A
 * row shows the title, lecture count, purchase time, lecturer and a rounded thumbnail. The
 * constructor stores the caller's list and click listener. onBindViewHolder reads the entry for a
 * position, fills the texts, loads the thumbnail through Glide with all four corners rounded by
 * 8dp, and sends clicks on the row layout to the listener with that position.
 */
package com.zalvavia.mm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.zalvavia.mm.bean.PurchaseCourseListBean;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class PurchaseCourseListAdapter extends RecyclerView.Adapter<PurchaseCourseListAdapter.ViewHolder> {
    private static final String TAG = "StudyCourseAdapter";
    private Context context;
    /**
     * The caller's list, kept without copying.
     */
    private List<PurchaseCourseListBean.Data.List> mData;
    private OnItemClickListener listener;
    private int playStatus;
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Finds the six row views once per inflation so each bind can reuse them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llRecordedStudy;
        TextView tvStudyCourseTitle;
        ImageView ivStudyCourse;
        TextView tvStudyCourseTeacher;
        TextView tvStudyCourseLastTime;
        TextView tvStudyCourseClass;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvStudyCourseTitle = itemView.findViewById(R.id.tv_study_course_title);
            ivStudyCourse = itemView.findViewById(R.id.iv_study_course);
            tvStudyCourseTeacher = itemView.findViewById(R.id.tv_study_course_teacher);
            tvStudyCourseLastTime = itemView.findViewById(R.id.tv_study_course_last_time);
            tvStudyCourseClass = itemView.findViewById(R.id.tv_study_course_class);
            llRecordedStudy = itemView.findViewById(R.id.ll_recorded_study);
        }
    }

    public PurchaseCourseListAdapter(Context context, List<PurchaseCourseListBean.Data.List> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_purchase_course_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") int position) {

        PurchaseCourseListBean.Data.List data = mData.get(position);
        holder.tvStudyCourseTitle.setText(mData.get(position).getCourse_title());
        // The count inside 共…节 is the updated-course count, so a value of 5 shows as 共5节.
        holder.tvStudyCourseClass.setText("共" + mData.get(position).getUpdated_course_count() + "节");
        holder.tvStudyCourseLastTime.setText(mData.get(position).getPurchase_time());
        holder.tvStudyCourseTeacher.setText(mData.get(position).getLecturer_name());
        // 获取px值
        int radiusInPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8, // 8dp
                context.getResources().getDisplayMetrics()
        );
        // The radius is 8dp converted with the adapter's context, so density 3.0 gives 24px and
        // the cast drops any fraction. The Glide request itself is tied to the image view's
        // context.
        Glide.with(holder.ivStudyCourse.getContext())
                .load(mData.get(position).getThumbnail())
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(radiusInPx, 0, RoundedCornersTransformation.CornerType.ALL)))
                .into(holder.ivStudyCourse);


        // 点击事件处理
        holder.llRecordedStudy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing when no listener was passed.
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
