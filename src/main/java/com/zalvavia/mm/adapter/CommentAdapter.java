/*
 * Shows comment records in a RecyclerView: user avatar, name, post time, content, like count with
 * a liked or not-liked icon and colour, the title of the commented course, and a star rating with
 * a text label. All work happens in onBindViewHolder, which reads one record per row and sets each
 * view. A null record leaves the row's views untouched. Post time and rating are optional, and a
 * zero value hides the matching views.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.CommentBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private Context context;
    /**
     * Held by reference; getItemCount reads its size, so the caller must notify the adapter after
     * changing the list.
     */
    private List<CommentBean.Data.List> mData;
    private static final String TAG = "CommentAdapter";

    public CommentAdapter(Context context,   List<CommentBean.Data.List> mData) {
        this.context = context;
        this.mData = mData;
    }

    @Override
    public CommentAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item_layout, parent, false);
        CommentAdapter.ViewHolder viewHolder = new CommentAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CommentAdapter.ViewHolder holder, final int position) {
        CommentBean.Data.List record = mData.get(position);
        if (null != record) {
            RequestOptions rOptions = new RequestOptions().placeholder(R.drawable.ic_launcher_background);
            RequestOptions options = RequestOptions.circleCropTransform();
            // The avatar is loaded into the logo view with a circle crop transform.
            Glide.with(context).load(record.getHeadimgurl()).apply(options).into(holder.logo);
            //点赞状态 1：点赞
            if (record.getUser_like_status() == 1){
                holder.iv_like.setImageResource(R.mipmap.comment_like_yes);
                holder.tvGroupLikeNumber.setTextColor(Color.parseColor("#FB553C"));
            }else {
                holder.iv_like.setImageResource(R.drawable.icon_comment_like);
                holder.tvGroupLikeNumber.setTextColor(Color.parseColor("#000000"));
            }
            Log.e(TAG,"点赞状态: "  + record.getUser_like_status());
            Log.e(TAG,"点赞: "  + record.getLikes());
            holder.tv_name.setText(record.getUser_name());
            // A new formatter is built for each bind and uses the device's default time zone and
            // locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // created_at is in seconds; 0 hides the time view, and any other value is shown.
            if (record.getCreated_at() == 0){
                holder.tv_time.setVisibility(View.GONE);
            }else {
                holder.tv_time.setVisibility(View.VISIBLE);
                // Seconds are multiplied by 1000 because Date takes milliseconds since the epoch.
                long date_time = new Long(String.valueOf(record.getCreated_at())) * 1000;
                String wt = sdf.format(new Date(date_time));
                holder.tv_time.setText(wt);
            }

            holder.tv_content.setText(record.getContent());
            holder.tvGroupLikeNumber.setText(""+record.getLikes());

            // The nested course detail must be present, since its title is read without a null
            // check.
            holder.tvClassTitle.setText(record.getCourse_detail().getTitle());

            float value = record.getRating();
            Log.e(TAG,"星级: " + value);
            // A rating of 0 hides both the label and the bar; any other value shows both.
            if (value==0){
                holder.tvStar.setVisibility(View.GONE);
                holder.rbEvaluate.setVisibility(View.GONE);
            }else {
                holder.tvStar.setVisibility(View.VISIBLE);
                holder.rbEvaluate.setVisibility(View.VISIBLE);
                holder.rbEvaluate.setRating(value);
                //根据星级显示评价
                if (value>=4.5){
                    holder.tvStar.setText("无可挑剔");
                }else if (value>=3.5){
                    holder.tvStar.setText("值得推荐");
                }else if (value>=2.5) {
                    holder.tvStar.setText("平平无奇");
                }else if (value>=1.5) {
                    holder.tvStar.setText("有待改进");
                }else {
                    holder.tvStar.setText("乏善可陈");
                }
            }


        }

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Caches the row views so each bind skips findViewById lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout llCommentGroup;
        private ImageView logo;
        private TextView tv_content;
        private TextView tv_name;
        private TextView tv_time;
        private ImageView iv_like;
        private TextView tvGroupLikeNumber;

        private TextView tvClassTitle;
        private RatingBar rbEvaluate;
        private TextView tvStar;
        private TextView tvClassDel;

        public ViewHolder(View itemView){
            super(itemView);
            llCommentGroup = (LinearLayout) itemView.findViewById(R.id.ll_comment_group);
            logo = (ImageView) itemView.findViewById(R.id.comment_item_logo);
            tv_content = (TextView) itemView.findViewById(R.id.comment_item_content);
            tv_name = (TextView) itemView.findViewById(R.id.comment_item_userName);
            tv_time = (TextView) itemView.findViewById(R.id.comment_item_time);
            iv_like = (ImageView) itemView.findViewById(R.id.comment_item_like);
            tvGroupLikeNumber = (TextView) itemView.findViewById(R.id.tv_group_like_number);

            tvClassTitle = (TextView) itemView.findViewById(R.id.tv_class_title);
            rbEvaluate = (RatingBar) itemView.findViewById(R.id.rb_evaluate);
            tvStar = (TextView) itemView.findViewById(R.id.tv_star);
            tvClassDel = (TextView) itemView.findViewById(R.id.tv_class_del);
        }

    }
}
