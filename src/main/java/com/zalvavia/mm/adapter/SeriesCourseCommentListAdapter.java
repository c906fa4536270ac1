/*
 * Shows course comments as rows of item_series_course_comment_list. Each row has a circular avatar
 * loaded by Glide, the user name, and the creation time formatted in the Asia/Shanghai zone. The
 * comment text, the course title and a star rating complete the row. The list is kept by
 * reference, so changes made by the caller need matching notify calls.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.SeriesCourseCommentListResultBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SeriesCourseCommentListAdapter extends RecyclerView.Adapter<SeriesCourseCommentListAdapter.ViewHolder> {

    private static final String TAG = "SeriesCourseCommentListAdapter";

    private Context context;
    private List<SeriesCourseCommentListResultBean.Data.List> mData;

    public SeriesCourseCommentListAdapter(Context context, List<SeriesCourseCommentListResultBean.Data.List> mData) {
        this.context = context;
        this.mData = mData;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_series_course_comment_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // 确保控件已初始化
         if(holder.ivCommentHead == null) {
            Log.e(TAG, "ivCommentHead is null at position: " + position);
            return;
        }

        RequestOptions placeholderOptions = new RequestOptions()
                .placeholder(R.drawable.ic_launcher_background);

        // circleCropTransform crops the loaded image to a circle before it is set on the avatar
        // view.
        RequestOptions circleCropOptions = RequestOptions.circleCropTransform();
        Glide.with(holder.ivCommentHead.getContext())
                .load(mData.get(position).getHeadimgurl())
                .apply(circleCropOptions)
                .into(holder.ivCommentHead);

        holder.tvCommentName.setText(mData.get(position).getUser_name() != null ? mData.get(position).getUser_name():"");
        //时间戳转为字符串格式
        String timeStamp = "" + mData.get(position).getCreated_at();

        // 将时间戳转换为 Long 类型并乘以 1000 转换为毫秒
        long timestampInMillis = Long.parseLong(timeStamp) * 1000;

        // 创建 SimpleDateFormat 并设置为北京时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));  // 设置时区为北京时间

        // 转换时间戳为格式化的日期字符串
        Date date = new Date(timestampInMillis);
        String formattedDate = sdf.format(date);

        // 显示转换后的日期字符串
        holder.tvCommentTime.setText(formattedDate);

        // A null content is shown as an empty string.
        holder.tvCommentMessage.setText(mData.get(position).getContent() != null ? mData.get(position).getContent():"");
        holder.tvCommentClasstitle.setText(mData.get(position).getCourse_detail().getTitle());
        holder.rbEvaluate.setRating(mData.get(position).getRating());

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Looks up all six views once per holder so binding only sets values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivCommentHead;
        private TextView tvCommentName;
        private RatingBar rbEvaluate;
        private TextView tvCommentTime;
        private TextView tvCommentMessage;
        private TextView tvCommentClasstitle;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            ivCommentHead = itemView.findViewById(R.id.iv_comment_head);
            tvCommentName = itemView.findViewById(R.id.tv_comment_name);
            rbEvaluate = itemView.findViewById(R.id.rb_evaluate);
            tvCommentTime = itemView.findViewById(R.id.tv_comment_time);
            tvCommentMessage = itemView.findViewById(R.id.tv_comment_message);
            tvCommentClasstitle = itemView.findViewById(R.id.tv_comment_class_title);
        }
    }
}
