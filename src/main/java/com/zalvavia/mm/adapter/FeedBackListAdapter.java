/*
 * Binds a list of feedback entries to a RecyclerView, each row showing the message and, once
 * answered, the reply beneath it. The poster's name and avatar are read from the "userInfo"
 * preferences rather than from the entry, so every row shows the current user as the author, while
 * the reply author comes from the entry itself.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.FeedBackListBean;

import java.util.List;

public class FeedBackListAdapter extends RecyclerView.Adapter<FeedBackListAdapter.ViewHolder> {

    private static final String TAG = "FeedBackListAdapter";
    /**
     * Must be non-null, since getItemCount calls size() on it directly. Only the reference is
     * stored, so the caller's later changes appear after a notify call.
     */
    private List<FeedBackListBean.Data> mData;
    private Context context;

    public FeedBackListAdapter(Context context, List<FeedBackListBean.Data> mData) {
        this.context = context;
        this.mData = mData;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_feed_back_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvFeedBackMessage.setText(mData.get(position).getContent());
        // The author's name and avatar URL are read on each bind and default to empty strings when
        // they are not stored.
        SharedPreferences sharedPref = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String userName = sharedPref.getString("name", "");
        String userHead = sharedPref.getString("headimgurl", "");
        // Only status 2 reveals the reply block. Both branches set visibility so a recycled row
        // does not keep the previous entry's state.
        if (mData.get(position).getStatus() == 2) {
            holder.tvFeedBackReplyMessage.setText(mData.get(position).getReply_content());
            holder.llReplayFeedBack.setVisibility(View.VISIBLE);
        } else {
            holder.llReplayFeedBack.setVisibility(View.GONE);
        }
        holder.tvFeedBackName.setText(userName);
        holder.tvfeedBackTime.setText(mData.get(position).getCreated_at());
        // A placeholder plus a RoundedCorners transform with a 30-pixel radius; the same options
        // are reused for the reply avatar below.
        RequestOptions requestOptions = new RequestOptions()
            .placeholder(R.drawable.ic_launcher_background);
        requestOptions = requestOptions.transform(new RoundedCorners(30));
        Glide.with(holder.ivFeedBackHead.getContext())
            .load(userHead)
            .apply(requestOptions)
            .into(holder.ivFeedBackHead);
        // Reply fields are bound whatever the status; they simply stay unseen while the reply
        // block is gone.
        holder.tvFeedBackReplyName.setText(mData.get(position).getReply_name());
        holder.tvFeedBackReplyTime.setText(mData.get(position).getReply_at());
        Glide.with(holder.ivFeedBackHead.getContext())
            .load(mData.get(position).getReply_headimgurl())
            .apply(requestOptions)
            .into(holder.ivFeedBackReplyHead);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFeedBackHead;
        TextView tvFeedBackName;
        TextView tvfeedBackTime;
        TextView tvFeedBackMessage;
        ImageView ivFeedBackReplyHead;
        TextView tvFeedBackReplyName;
        TextView tvFeedBackReplyTime;
        TextView tvFeedBackReplyMessage;
        /**
         * Container for every reply view, toggled as one unit in onBindViewHolder.
         */
        private LinearLayout llReplayFeedBack;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivFeedBackHead = itemView.findViewById(R.id.iv_feed_back_head);
            tvFeedBackName = itemView.findViewById(R.id.tv_feed_back_name);
            tvfeedBackTime = itemView.findViewById(R.id.tv_feed_back_time);
            tvFeedBackMessage = itemView.findViewById(R.id.tv_feed_back_message);
            ivFeedBackReplyHead = itemView.findViewById(R.id.iv_feed_back_reply_head);
            tvFeedBackReplyName = itemView.findViewById(R.id.tv_feed_back_reply_name);
            tvFeedBackReplyTime = itemView.findViewById(R.id.tv_feed_back_reply_time);
            tvFeedBackReplyMessage = itemView.findViewById(R.id.tv_feed_back_reply_message);
            llReplayFeedBack = itemView.findViewById(R.id.ll_replay_feed_back);
        }
    }
}
