/*
 * Binds chat messages to rows that show a round-cropped avatar, a nickname and the text, and
 * reports row taps to a listener. The message list is shared with the caller by reference, so the
 * rows reflect its current contents once the caller notifies.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.GroupChatMessageBean;

import java.util.List;

/**
 * 直播间群聊消息列表：头像、昵称和内容。点击一条消息把该行 View 和位置交给监听器（弹出复制/投诉菜单）。
 * 列表按引用保存，调用方增删数据后自行 notify。
 */
public class GroupChatmessageAdapter extends RecyclerView.Adapter<GroupChatmessageAdapter.ViewHolder> {
    private Context context;
    private List<GroupChatMessageBean.Data> mData;
    private OnItemClickListener listener;

    public GroupChatmessageAdapter(Context context, List<GroupChatMessageBean.Data> mData, OnItemClickListener listener) {
        this.context = context;
        this.mData = mData;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_chat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GroupChatMessageBean.Data data = mData.get(position);
        holder.tvNickName.setText(data.getNickname());
        holder.tvContent.setText(data.getContent());
        // circleCrop makes the avatar round. Loading into the holder's ImageView replaces any
        // earlier load still targeting that recycled view.
        Glide.with(context)
                .load(data.getAvatar())
                .circleCrop()
                .into(holder.ivAvatar);
        // A new click listener is set on every bind, so it always belongs to the row's current
        // binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at tap time, not captured at bind, because inserts or
                    // removals since binding shift it. NO_POSITION means the row is being removed
                    // or is not laid out yet, so the tap is dropped.
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    listener.onItemClick(v, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Receives the tapped row view, for anchoring a popup, and its current adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvNickName;
        TextView tvContent;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvNickName = itemView.findViewById(R.id.tv_nick_name);
            tvContent = itemView.findViewById(R.id.tv_content);
        }
    }
}
