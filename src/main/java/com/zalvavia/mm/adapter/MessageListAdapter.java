/*
 * Renders a conversation list from one of two sources: MessageFragment.MessageItem entries from
 * the constructor or updateMessageItems, or UserChatListBean.Data entries in dataList.
 * getItemCount and onBindViewHolder use the same priority: a non-empty messageItems wins,
 * otherwise a non-empty dataList. This keeps positions pointing at the list whose size was
 * reported. The MessageItem path builds a preview of the last message, handling image
 * placeholders, JSON quoted replies and truncation. It shows the time only when a message exists
 * and an unread badge when the count is positive. The dataList path sets only the name and the
 * badge.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.UserChatListBean;
import com.zalvavia.mm.fragment.MessageFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ViewHolder> {

    private static final String TAG = "MessageListAdapter";
    private Context context;
    /**
     * Primary source. When it is null or empty, dataList is used instead.
     */
    private List<MessageFragment.MessageItem> messageItems;
    /**
     * Secondary source, read only when messageItems is null or empty.
     */
    private List<UserChatListBean.Data> dataList;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Sets only messageItems, so dataList stays null here.
     */
    public MessageListAdapter(Context context, List<MessageFragment.MessageItem> messageItems, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.messageItems = messageItems;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the adapter's stored context rather than the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.item_message_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // 检查数据源，优先使用messageItems，其次dataList
        if (messageItems != null && !messageItems.isEmpty()) {
            // Uses the same test as getItemCount, so position always indexes the list whose size
            // was reported.
            bindWithMessageItem(holder, position);
        } else if (dataList != null && !dataList.isEmpty()) {
            bindWithData(holder, position);
        }
    }

    // 使用MessageItem数据绑定
    private void bindWithMessageItem(@NonNull ViewHolder holder, int position) {
        // Guards against a list shrinking without a notify. The holder keeps its previous content.
        if (messageItems == null || position >= messageItems.size()) {
            return;
        }

        MessageFragment.MessageItem item = messageItems.get(position);

        // 加载头像
        RequestOptions options = new RequestOptions().transform(new RoundedCorners(80));
        // RoundedCorners(80) on the line above applies an 80-pixel corner radius to the avatar.
        Log.e(TAG, "bindWithMessageItem: " + item.getHead());
        Glide.with(holder.ivServiceAvatar.getContext())
                .load(item.getHead())
                .apply(options)
                .into(holder.ivServiceAvatar);

        // 设置客服名称
        holder.tvServiceName.setText(item.getServiceName());
        Log.e(TAG, "bindWithMessageItem: " + item.getServiceName());

        // 处理不同类型的最后消息
        String lastMessage = item.getLastMessage();
        // Two type values are recognised below: "image" and "5". Any other type shows the raw
        // text.
        String lastMessageType = item.getLastMessageType();
        Log.e(TAG, "lastMessage: " + lastMessage + "lastMessageType" + lastMessageType);

        // 根据消息类型格式化显示文本
        if (!TextUtils.isEmpty(lastMessage)) {
            // Only non-empty text is reformatted. Type "image" replaces the body with a fixed
            // placeholder whatever it held. Type "5" is read as a JSON quoted reply.
            if ("image".equals(lastMessageType)) {
                // 图片消息
                lastMessage = "[图片]";
            } else if ("5".equals(lastMessageType)) {
                // 引用消息，解析JSON格式
                try {
                    // 修复JSON字符串中的转义字符
                    String fixedJson = lastMessage.replace("\\/", "/").replace("\\\\", "\\");
                    JSONObject jsonObject = new JSONObject(fixedJson);
                    // Without a reply_content key, the preview falls back to the whole repaired
                    // JSON text.
                    if (jsonObject.has("reply_content")) {
                        lastMessage = jsonObject.getString("reply_content");
                    } else {
                        lastMessage = fixedJson;
                    }
                } catch (JSONException e) {
                    // The manual scan below works on the original, unrepaired text, not on
                    // fixedJson.
                    Log.e(TAG, "解析引用消息JSON失败: " + e.getMessage());
                    // 尝试手动解析JSON字符串
                    if (lastMessage.contains("\"reply_content\":")) {
                        // The contains check allows any value after the colon, but this search
                        // needs an opening quote right after it. With a space or a non-string
                        // value, startIndex is -1 and the raw text stays.
                        int startIndex = lastMessage.indexOf("\"reply_content\":\"");
                        if (startIndex != -1) {
                            startIndex += 17; // 跳过"reply_content":"
                            // The value ends at the next double quote, escaped or not. If none is
                            // found, the raw text stays.
                            int endIndex = lastMessage.indexOf("\"", startIndex);
                            if (endIndex != -1) {
                                lastMessage = lastMessage.substring(startIndex, endIndex);
                            }
                        }
                    }
                }
            }
        }

        // 设置最后消息文本，限制显示长度
        if (!TextUtils.isEmpty(lastMessage)) {
            // Counts UTF-16 units. A 25-character preview becomes its first 20 characters plus
            // "...", giving 23 in total. Exactly 20 characters show whole.
            String displayText = lastMessage.length() > 20 ? lastMessage.substring(0, 20) + "..." : lastMessage;
            holder.tvLastMessage.setText(displayText);
        } else {
            holder.tvLastMessage.setText("暂无消息");
        }

        Log.e("TAG", "bindWithMessageItem: " + item.getLastMessageType() + item.getLastMessage());

        // 只有当有实际消息内容时，才显示消息时间
        if (!TextUtils.isEmpty(item.getLastMessage())) {
            // Tests the raw message, not the formatted preview. If reply_content is an empty
            // string, the placeholder text shows but the time still appears.
            holder.tvLastMessageTime.setText(item.getLastMessageTime());
        } else {
            holder.tvLastMessageTime.setText("");
        }

        Log.e("TAG", "bindWithMessageItem: " + item.getLastMessageTime());
        // 设置未读消息数
        if (item.getUnreadCount() > 0) {
            // A count of zero or below hides the badge with GONE, so it takes no space in the row.
            holder.tvUnreadCount.setVisibility(View.VISIBLE);
            holder.tvUnreadCount.setText(String.valueOf(item.getUnreadCount()));
        } else {
            holder.tvUnreadCount.setVisibility(View.GONE);
        }

        Log.e("TAG", "bindWithMessageItem: " + item.getUnreadCount());
        // 设置点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    // 使用UserChatListBean.Data数据绑定
    private void bindWithData(@NonNull ViewHolder holder, int position) {
        // Only the name and the unread badge are set on this path. The avatar, preview and time
        // views are left untouched.
        if (dataList == null || position >= dataList.size()) {
            return;
        }

        UserChatListBean.Data data = dataList.get(position);

        // 设置客服名称
        holder.tvServiceName.setText(data.getName());

        // 设置未读消息数
        if (data.getUnread() > 0) {
            holder.tvUnreadCount.setVisibility(View.VISIBLE);
            holder.tvUnreadCount.setText(String.valueOf(data.getUnread()));
        } else {
            holder.tvUnreadCount.setVisibility(View.GONE);
        }

        // 设置点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // 优先返回messageItems的数量，其次dataList
        if (messageItems != null && !messageItems.isEmpty()) {
            // Uses the same priority as onBindViewHolder, so the reported size matches the list
            // that binding reads.
            return messageItems.size();
        } else if (dataList != null && !dataList.isEmpty()) {
            return dataList.size();
        } else {
            return 0;
        }
    }

    // 更新MessageItem数据
    public void updateMessageItems(List<MessageFragment.MessageItem> newItems) {
        // Replaces the reference and redraws every row without item animations. An empty or null
        // list here makes the adapter fall back to dataList.
        this.messageItems = newItems;
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views, including the avatar, so binding skips the lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvServiceName;
        TextView tvLastMessage;
        TextView tvLastMessageTime;
        TextView tvUnreadCount;
        private ImageView ivServiceAvatar;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvServiceName = itemView.findViewById(R.id.tv_service_name);
            tvLastMessage = itemView.findViewById(R.id.tv_last_message);
            tvLastMessageTime = itemView.findViewById(R.id.tv_last_message_time);
            tvUnreadCount = itemView.findViewById(R.id.tv_unread_count);
            ivServiceAvatar = itemView.findViewById(R.id.iv_service_avatar);
        }
    }
}
