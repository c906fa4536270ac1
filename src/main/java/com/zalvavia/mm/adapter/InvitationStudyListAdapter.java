/*
 * Shows a list of watched courses, one row per item. Each row has a title, a lesson number, a
 * last-watched time, a teacher, a rounded thumbnail, a watched/total time label and a two-part
 * progress bar. onBindViewHolder fills the text and image, then hands the row to
 * setWatchProgressIndicator. That method works out the watched fraction and posts a runnable to
 * the image view, which sizes the two bar segments against the image's width. A click on the row's
 * container goes to the listener given to the constructor, along with the position captured at
 * bind time.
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
import com.zalvavia.mm.bean.InvitationStudyListBean;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class InvitationStudyListAdapter extends RecyclerView.Adapter<InvitationStudyListAdapter.ViewHolder> {
    private static final String TAG = "StudyCourseAdapter";
    private Context context;
    /**
     * The caller's list, held by reference; bind and getItemCount use it without a null check, so
     * it must be non-null.
     */
    private List<InvitationStudyListBean.Data.List> mData;
    private StudyCourseAdapter.OnItemClickListener listener;
    private int playStatus;

    public InvitationStudyListAdapter(Context context, List<InvitationStudyListBean.Data.List> mData, StudyCourseAdapter.OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_study_course, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        InvitationStudyListBean.Data.List list = mData.get(position);
        int times = mData.get(position).getResource_total_times();
        // Splits a count of seconds into h:m:s without zero padding, so 3725 becomes 1:2:5.
        String s1 = ((times / 3600) + ":" +((times % 3600) / 60) + ":" + times % 60);

        int viewTimes = mData.get(position).getTimes();
        String s2 = ((viewTimes / 3600) + ":" +((viewTimes % 3600) / 60) + ":" + viewTimes % 60);
        Log.e( TAG, "onBindViewHolder: 观看时长"+ s2 +"总时长"+s1);
        // Once the watched seconds reach the total, the label reads 已看完 instead of the
        // watched/total pair; this branch also catches a zero total whenever the watched time is
        // non-negative.
        if (mData.get(position).getTimes() >= mData.get(position).getResource_total_times()){
            holder.tvStudyCourseTime.setText("已看完");
        }else {
            holder.tvStudyCourseTime.setText(s2+"/"+s1);
        }

        holder.tvStudyCourseTitle.setText(mData.get(position).getCourse().getTitle());
        // The lesson number is wrapped as 第N节, so 3 gives 第3节.
        holder.tvStudyCourseClass.setText("第"+mData.get(position).getCourse().getCourse_number()+"节");
        holder.tvStudyCourseLastTime.setText(mData.get(position).getUpdated_at());
        holder.tvStudyCourseTeacher.setText(mData.get(position).getMerchant_name());
        // Glide加载图片
        int radiusPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, context.getResources().getDisplayMetrics());

        // All four corners are rounded by 8 dp, converted to pixels for the current screen
        // density.
        Glide.with(holder.ivStudyCourse.getContext())
                .load(mData.get(position).getCourse().getThumbnail())
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(radiusPixels, 0,
                        RoundedCornersTransformation.CornerType.ALL)))
                .into(holder.ivStudyCourse);

        // 设置观看进度指示器
        setWatchProgressIndicator(holder, list);

        // The listener receives the position captured when this row was bound.
        holder.llRecordedStudy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    /**
     * 设置观看进度指示器
     */
    private void setWatchProgressIndicator(ViewHolder holder, InvitationStudyListBean.Data.List item) {
        try {
            // 计算观看进度比例（时长换算为毫秒）
            long totalDurationMillis = Long.parseLong(item.getResource_total_times()+"") * 1000L;
            long watchedDurationMillis = Long.parseLong(item.getTimes()+"") * 1000L;

            Log.d(TAG, "视频进度 - 总时长: " + totalDurationMillis + "秒, 已观看: " + watchedDurationMillis + "秒");

            float progressRatio = 0.0f;
            // A zero or negative total leaves the ratio at 0 and skips the division; otherwise the
            // ratio is capped at 1, so 90 watched of 60 total gives 1.0.
            if (totalDurationMillis > 0) {
                progressRatio = (float) watchedDurationMillis / totalDurationMillis;
                // 确保比例不超过1.0
                progressRatio = Math.min(progressRatio, 1.0f);
            }

            Log.d(TAG, "观看进度比例: " + progressRatio);

            // 保存变量用于内部类
            final float finalProgressRatio = progressRatio;

            // 在ImageView布局完成后设置进度条宽度
            holder.ivStudyCourse.post(new Runnable() {
                // Posting defers the sizing to the view's message queue, normally after the
                // pending layout pass, so getWidth can return the measured width of a freshly
                // bound row.
                @Override
                public void run() {
                    try {
                        // 获取ImageView的实际宽度
                        int imageViewWidth = holder.ivStudyCourse.getWidth();
                        // If the image still has no width, both bar segments are computed against
                        // 300 pixels instead.
                        if (imageViewWidth <= 0) {
                            // 如果ImageView尚未布局完成，使用默认值
                            Log.w(TAG, "ImageView宽度为0，使用默认值");
                            imageViewWidth = 300; // 默认值
                        }

                        // 计算已观看部分的宽度（像素）
                        int watchedWidth = (int) (imageViewWidth * finalProgressRatio);

                        Log.d(TAG, "ImageView宽度: " + imageViewWidth + "px, 已观看宽度: " + watchedWidth + "px");

                        // 动态设置已观看部分和未观看部分的宽度
                        if (holder.llWatchProgressContainer != null) {
                            // Only the container is null-checked; the two segment views must exist
                            // and sit directly in a LinearLayout for these casts to succeed.
                            LinearLayout.LayoutParams watchedParams = (LinearLayout.LayoutParams) holder.vWatchedProgress.getLayoutParams();
                            LinearLayout.LayoutParams unwatchedParams = (LinearLayout.LayoutParams) holder.vUnwatchedProgress.getLayoutParams();

                            // In every branch the two widths add up to the image width: width 400
                            // with ratio 0.25 gives 100 px watched and 300 px unwatched. The full
                            // and empty cases set 0 and the full width directly, without the
                            // truncated product.
                            if (finalProgressRatio >= 1.0f) {
                                // 全部已观看
                                watchedParams.width = imageViewWidth;
                                unwatchedParams.width = 0;
                            } else if (finalProgressRatio <= 0.0f) {
                                // 全部未观看
                                watchedParams.width = 0;
                                unwatchedParams.width = imageViewWidth;
                            } else {
                                // 部分已观看
                                watchedParams.width = watchedWidth;
                                unwatchedParams.width = imageViewWidth - watchedWidth;
                            }

                            // Assigning the modified params back is what makes the new widths take
                            // effect on the next layout.
                            holder.vWatchedProgress.setLayoutParams(watchedParams);
                            holder.vUnwatchedProgress.setLayoutParams(unwatchedParams);

                            // 请求重新布局
                            holder.llWatchProgressContainer.requestLayout();

                            Log.d(TAG, "进度指示器已更新 - 已观看: " + watchedParams.width + "px, 未观看: " + unwatchedParams.width + "px");
                        }
                    } catch (Exception e) {
                        // A failure inside the posted runnable is only logged, and the segments
                        // keep their earlier widths.
                        Log.e(TAG, "设置进度指示器异常: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // A failure while computing the ratio is logged, and no runnable is posted for this
            // bind.
            Log.e(TAG, "计算观看进度异常: " + e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Caches the row's views once per inflated layout, including the container and the two views
     * that make up the progress bar.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvStudyCourseTime;
        TextView tvStudyCourseTitle;
        ImageView ivStudyCourse;
        TextView tvStudyCourseTeacher;
        TextView tvStudyCourseLastTime;
        TextView tvStudyCourseClass;
        LinearLayout llRecordedStudy;

        // 进度指示器相关视图
        LinearLayout llWatchProgressContainer;
        View vWatchedProgress;
        View vUnwatchedProgress;

        public ViewHolder(View itemView) {
            super(itemView);
            tvStudyCourseTime = itemView.findViewById(R.id.tv_study_course_time);
            tvStudyCourseTitle = itemView.findViewById(R.id.tv_study_course_title);
            ivStudyCourse = itemView.findViewById(R.id.iv_study_course);
            tvStudyCourseTeacher = itemView.findViewById(R.id.tv_study_course_teacher);
            tvStudyCourseLastTime = itemView.findViewById(R.id.tv_study_course_last_time);
            tvStudyCourseClass = itemView.findViewById(R.id.tv_study_course_class);
            llRecordedStudy = itemView.findViewById(R.id.ll_recorded_study);

            // 初始化进度指示器视图
            llWatchProgressContainer = itemView.findViewById(R.id.ll_watch_progress_container);
            vWatchedProgress = itemView.findViewById(R.id.v_watched_progress);
            vUnwatchedProgress = itemView.findViewById(R.id.v_unwatched_progress);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
