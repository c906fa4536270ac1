/*
 * Shows the user's study records, one row per course with its thumbnail, title, visit count, last
 * record time and a time text. The time text is two second counts formatted as HH:mm:ss in UTC, or
 * 已看完 once the start value reaches the end value. Row taps go to the listener's onItemClick with
 * the bound position; the three other callbacks the interface declares are not called here.
 * formatSecondsToChinese is a separate static helper that spells a second count in Chinese hour,
 * minute and second units.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.StudyListBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class StudyCourseAdapter extends RecyclerView.Adapter<StudyCourseAdapter.ViewHolder> {

    private static final String TAG = "StudyCourseAdapter";
    private Context context;
    private OnItemClickListener listener;
    private List<StudyListBean.Data.List> mData;
    private int playStatus;


    public StudyCourseAdapter(Context context, List<StudyListBean.Data.List> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 解析item_study_course布局文件
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_study_course, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // 绑定item_study_course文件中控件初值
        // 处理录播结束时间戳
        long endTimeMillis = Long.parseLong("" + mData.get(position).getEnd_datetime()) * 1000L;
        // The stored values are seconds, multiplied by 1000 above because Date takes milliseconds.
        // For example, 3661 becomes 3661000. The fixed UTC zone makes the text the same
        // on every device, whatever the device's own zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String endTime = sdf.format(new Date(endTimeMillis));


        // 处理录播开始时间戳转换，与上面录播结束时间戳逻辑一致
        long startTimeMillis = Long.parseLong("" + mData.get(position).getStart_datetime()) * 1000L;
        // The start value is converted the same way, e.g. 90 gives 00:01:30. Only the time of day
        // is printed, so counts of a day or more wrap around: 90000 prints as 01:00:00.
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
        sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
        String startTime = sdf1.format(new Date(startTimeMillis));


        // 当开始时间大于等于结束时间时，显示已看完
        if (mData.get(position).getStart_datetime() >= mData.get(position).getEnd_datetime()) {
            // The raw second counts are compared, so equal values such as 600 and 600 also count
            // as finished. Otherwise, start 90 and end 3661 show 00:01:30/01:01:01.
            holder.tvStudyCourseTime.setText("已看完");
        } else {
            holder.tvStudyCourseTime.setText(startTime + "/" + endTime);
        }
        holder.tvStudyCourseTitle.setText(mData.get(position).getCourse_info().getTitle());
        // The visit count is turned into text by concatenation because passing an int to setText
        // would treat it as a string resource id.
        holder.tvStudyCourseClass.setText(mData.get(position).getVisits() + "");
        holder.tvStudyCourseLastTime.setText(mData.get(position).getLast_record_at());

        // 加載圖片
        // 设置图片圆角
        int cor = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());

        // cor is 8 dp converted to pixels for this screen's density, e.g. 16 px at density 2. It
        // rounds all four corners with no margin.
        Glide.with(holder.ivStudyCourse.getContext())
                .load(mData.get(position).getCourse_info().getThumbnail())
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(cor, 0,
                        RoundedCornersTransformation.CornerType.ALL)))
                .into(holder.ivStudyCourse);

        // 给小标题item_study_course设置点击事件
        holder.llRecordedStudy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position captured at bind time is passed, not one read from the holder
                    // at click time.
                    listener.onItemClick(v, position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * 将秒数转换为时分秒格式的中文字符串
     * @param totalSeconds 要转换的总秒数，为负数时返回"零秒"
     * @return 格式化后的中文时分秒字符串
     */
    public static String formatSecondsToChinese(long totalSeconds) {
        if (totalSeconds < 0) {
            return "零秒";
        }

        // 计算小时、分钟和秒
        long hours = totalSeconds / 3600;
        // Example: 3661 gives hours 1, minutes (3661 % 3600) / 60 = 1 and seconds 1, so 1小时1分1秒.
        // 3600 gives 1小时 with the zero parts left out, and 0 gives 0秒 through the empty-builder
        // check.
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        // 构建格式化字符串
        StringBuilder sb = new StringBuilder();

        if (hours > 0) {
            sb.append(hours).append("小时");
        }
        if (minutes > 0) {
            sb.append(minutes).append("分");
        }
        // 当秒数大于0，或者小时和分钟都为0时，显示秒
        if (seconds > 0 || sb.length() == 0) {
            sb.append(seconds).append("秒");
        }

        return sb.toString();
    }

    /**
     * Caches the views of one item_study_course row so onBindViewHolder can set them without
     * further lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        // 定义一系列控件
        TextView tvStudyCourseTime;
        TextView tvStudyCourseTeacher;
        TextView tvStudyCourseTitle;
        TextView tvStudyCourseLastTime;
        TextView tvStudyCourseClass;
        ImageView ivStudyCourse;
        LinearLayout llRecordedStudy;

        public ViewHolder(View itemView) {
            super(itemView);

            // 初始化控件
            tvStudyCourseTime = itemView.findViewById(R.id.tv_study_course_time);
            tvStudyCourseTitle = itemView.findViewById(R.id.tv_study_course_title);
            ivStudyCourse = itemView.findViewById(R.id.iv_study_course);
            tvStudyCourseTeacher = itemView.findViewById(R.id.tv_study_course_teacher);
            tvStudyCourseLastTime = itemView.findViewById(R.id.tv_study_course_last_time);
            tvStudyCourseClass = itemView.findViewById(R.id.tv_study_course_class);
            llRecordedStudy = itemView.findViewById(R.id.ll_recorded_study);
        }
    }

    // 定义接口，将item中点击事件暴露给外界
    public interface OnItemClickListener {

        // 定义抽象方法
        void onItemClick(View v, int position);

        // 评论
        void onItemComment(View v, int position);

        /**
         * Unlike the other callbacks, this one also receives a header view alongside the clicked
         * view and position.
         */
        void onItemNoAnswer(View v, int position, View headerView);

        void onItemAnswer(View v, int position);
    }
}
