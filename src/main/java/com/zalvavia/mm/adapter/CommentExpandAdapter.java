/*
 * Adapts a list of course comments, each with its own reply list, to an ExpandableListView: every
 * comment is a group row and its replies are child rows. Each comment carries an expanded flag
 * that getChildrenCount and getChildView both read. While the flag is false at most one child row
 * exists, and with more than one reply that row becomes a "N条回复" button. Tapping that button sets
 * the flag and calls notifyDataSetChanged, so the full reply list is laid out. Likes, deletes and
 * row clicks are not handled here; they go with their positions to listeners the host sets.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.CommentBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentExpandAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "CommentExpandAdapter";
    
    private Context context;
    /**
     * Backing groups, never null after construction because a null argument is replaced by an
     * empty list. Only the reference is stored, so the caller's later changes to this list show up
     * after notifyDataSetChanged.
     */
    private List<CommentBean.Data.List> commentBeanList;
    
    // 单条评论的点赞监听器（点赞图标）
    private OnItemClickListener listener;
    /**
     * Receives (groupPosition, childPosition) from a reply's delete control; childPosition is the
     * index into that comment's reply list.
     */
    private OnItemDelClickListener itemDelListener;
    
    public interface OnItemDelClickListener {
        void onItemDelClick(int groupPosition,int childPosition);
    }
    public void setItemDelListener(OnItemDelClickListener itemDelListener) {
        this.itemDelListener = itemDelListener;
    }
    
    /**
     * The position passed is the comment's group position, sent from the like icon in
     * getGroupView.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    
    // 回复的点赞监听器（点赞图标）
    private OnItemChildClickListener childListener;
    
    /**
     * Fired from a reply's like icon with both the comment's group position and the reply's index.
     */
    public interface OnItemChildClickListener {
        void OnItemChildClick(View view, int groupPosition, int childPosition);
    }
    
    // 整条评论的点击监听器（拓展条目布局）
    private OnChildClickListener onChildClickListener;
    
    public interface OnChildClickListener {
        void onChildClick(int groupPosition);
    }
    
    // 整条评论的点击监听器（父布局）
    private OnGroupClickListener onGroupClickListener;
    
    /**
     * Fired when the whole comment row, the group view itself, is tapped.
     */
    public interface OnGroupClickListener {
        void onGroupClick(int groupPosition);
    }
    // 删除监听器
    private OnDelClickListener delListener;
    
    /**
     * Fired from a comment's delete control, which is only visible to the comment's author.
     */
    public interface OnDelClickListener {
        void onDelClick(int groupPosition);
    }
    
    public void setOnGroupClickListener(OnGroupClickListener onGroupClickListener) {
        this.onGroupClickListener = onGroupClickListener;
    }
    
    public void setOnChildClickListener(OnChildClickListener onChildClickListener) {
        this.onChildClickListener = onChildClickListener;
    }
    
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    
    public void setChildListener(OnItemChildClickListener childListener) {
        this.childListener = childListener;
    }
    
    public void setDelListener(OnDelClickListener delListener) {
        this.delListener = delListener;
    }
    public CommentExpandAdapter(Context context, List<CommentBean.Data.List> commentBeanList) {
        this.context = context;
        // The null fallback lets every other method call size() and get() without its own null
        // check on the list.
        this.commentBeanList = commentBeanList != null ? commentBeanList : new ArrayList<>();
        Log.d(TAG, "Adapter created with " + this.commentBeanList.size() + " comments");
        
        // 打印每个评论的回复数量
        for (int i = 0; i < this.commentBeanList.size(); i++) {
            List<CommentBean.Data.List.ReplyList> replyList = this.commentBeanList.get(i).getReplyList();
            Log.d(TAG, "Comment " + i + " has " + (replyList != null ? replyList.size() : 0) + " replies");
        }
    }
    @Override
    public int getGroupCount() {
        return commentBeanList.size();
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
        // 添加边界检查
        if (groupPosition < 0 || groupPosition >= commentBeanList.size()) {
            return 0;
        }
        
        CommentBean.Data.List comment = commentBeanList.get(groupPosition);
        if (comment == null) {
            return 0;
        }
        
        List<CommentBean.Data.List.ReplyList> replyList = comment.getReplyList();
        // Expanded comments show every reply. Collapsed ones show at most one row, which
        // getChildView turns into the reply itself or a "more" button.
        if (comment.isExpanded()) {
            if (replyList != null && !replyList.isEmpty()) {
                return replyList.size();
            }
            return 0;
        } else {
            // Example: 4 replies collapsed gives min(4,1) = 1 row; 0 replies or a null list gives
            // 0 rows.
            return replyList == null ? 0 : Math.min(replyList.size(), 1);
        }
    } 
    @Override
    public Object getGroup(int groupPosition) {
        if (groupPosition >= 0 && groupPosition < commentBeanList.size()) {
            return commentBeanList.get(groupPosition);
        }
        return null;
    }
    
    /**
     * Indexes the raw reply list without looking at the expanded flag, so in the collapsed state
     * child 0 is the first reply. Invalid positions return null.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition >= 0 && groupPosition < commentBeanList.size()) {
            List<CommentBean.Data.List.ReplyList> replyList =
                commentBeanList.get(groupPosition).getReplyList();
            if (replyList != null && childPosition >= 0 && childPosition < replyList.size()) {
                return replyList.get(childPosition);
            }
        }
        return null;
    }
    
    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions: the third comment has id 2, and a reply's id is its index
        // within its own comment.
        return groupPosition;
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    
    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The logged-in user's ID is read on every bind and defaults to 0 when the "userInfo"
        // preferences hold none. It is compared with the comment's author below.
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        int id = sharedPreferences.getInt("ID", 0);
        GroupHolder holder;
        // Rows are inflated once and later recycled; the holder stored in the tag saves repeated
        // findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.comment_item_layout, parent, false);
            holder = new GroupHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        // Listeners are set again on each bind so the captured groupPosition matches the comment
        // the recycled row now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onGroupClickListener != null) {
                    onGroupClickListener.onGroupClick(groupPosition);
                }
            }
        });
        
        // 获取当前评论数据
        CommentBean.Data.List comment = commentBeanList.get(groupPosition);
        if (comment != null) {
            // 设置评论数据
            RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ic_launcher_background);
            RequestOptions requestOptions = RequestOptions.circleCropTransform();
            Glide.with(context)
                .load(comment.getHeadimgurl())
                .apply(requestOptions)
                .into(holder.logo);
            // Status 1 shows the filled icon and paints the count #FB553C. Any other value shows
            // the plain icon with a black count, and both branches are needed so a recycled row
            // does not keep the old state.
            if (comment.getUser_like_status() == 1) {
                holder.iv_like.setImageResource(R.mipmap.comment_like_yes);
                holder.tvGroupLikeNumber.setTextColor(Color.parseColor("#FB553C"));
            } else {
                holder.iv_like.setImageResource(R.drawable.icon_comment_like);
                holder.tvGroupLikeNumber.setTextColor(Color.parseColor("#000000"));
            }
            
            Log.e(TAG, "点赞状态: " + comment.getUser_like_status());
            Log.e(TAG, "点赞: " + comment.getLikes());
            // The like icon only forwards the tap with the group position; changing the like state
            // and count is left to the listener.
            holder.iv_like.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(v, groupPosition);
                }
                v.setClickable(true);
            });
            holder.tv_name.setText(comment.getUser_name());
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // created_at is taken as seconds and multiplied to milliseconds, so 60 becomes 60000.
            // It is parsed through its string form, so text that is not a whole number throws
            // NumberFormatException. SimpleDateFormat formats it in the device's default time
            // zone.
            Long lt = new Long(String.valueOf(comment.getCreated_at())) * 1000;
            String timeData = sdf.format(new Date(lt));
            holder.tv_time.setText(timeData);
            
            holder.tv_content.setText(comment.getContent());
            
            holder.tvGroupLikeNumber.setText(comment.getLikes() + "");
            
            // getCourse_detail() must be non-null here or binding throws.
            holder.tvClassTitle.setText(comment.getCourse_detail().getTitle());
            float rating = comment.getRating();
            Log.e(TAG, "星级: " + rating);
            // The delete control is shown only when the stored user ID equals the comment's author
            // ID. With no stored ID (0), it shows only for an author ID of 0.
            if (id == comment.getUser_id()) {
                holder.tvClassDel.setVisibility(View.VISIBLE);
            }else {
                holder.tvClassDel.setVisibility(View.GONE);
            }
            // A rating of exactly 0 hides both the stars and the label. Otherwise the label comes
            // from bands: at least 4.5 gives "无可挑剔", 3.5 gives "值得推荐", 2.5 "平平无奇", 1.5 "有待改进", and
            // anything lower "乏善可陈"; for example 3.7 falls in the second band.
            if (rating == 0) {
                holder.tvStar.setVisibility(View.GONE);
                holder.rbEvaluate.setVisibility(View.GONE);
            } else {
                holder.tvStar.setVisibility(View.VISIBLE);
                holder.rbEvaluate.setVisibility(View.VISIBLE);
                holder.rbEvaluate.setRating(rating);
                if (rating >= 4.5f) {
                    holder.tvStar.setText("无可挑剔");
                } else if (rating >= 3.5) {
                    holder.tvStar.setText("值得推荐");
                } else if (rating >= 2.5) {
                    holder.tvStar.setText("平平无奇");
                } else if (rating >= 1.5) {
                    holder.tvStar.setText("有待改进");
                } else {
                    holder.tvStar.setText("乏善可陈");
                }
            }
        }
        
        // Set outside the null check so a recycled row never keeps a listener bound to an earlier
        // position.
        holder.tvClassDel.setOnClickListener(v -> {
            if (delListener != null) {
                delListener.onDelClick(groupPosition);
            }
        });
        return convertView;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Same stored user ID lookup as in getGroupView, used below to decide whether the reply's
        // delete control shows.
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        int id = sharedPreferences.getInt("ID", 0);
        
        ChildHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.comment_reply_item_layout, parent, false);
            holder = new ChildHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        
        // 获取当前评论数据
        CommentBean.Data.List comment = commentBeanList.get(groupPosition);
        // Binding is skipped when the comment, its replies or the index is missing, yet the click
        // listeners below are still attached.
        if (comment != null
            && comment.getReplyList() != null
            && childPosition < comment.getReplyList().size()) {
            
            Log.e(TAG, "CommentExpandAdapter: " + comment.isExpanded());
            // 当评论未展开时，只显示第一条回复
            if (!comment.isExpanded()) {
                // 如果回复数量大于1且是第一条回复，显示"更多评论"按钮
                if (comment.getReplyList().size() > 1 && childPosition == 0) {
                    // 显示"更多评论"区域
                    holder.llMoreComment.setVisibility(View.VISIBLE);
                    
                    // 设置剩余回复数量
                    int remainingCount = comment.getReplyList().size() - 1;
                    holder.tvRemainingReplay.setText(remainingCount + "条回复");
                    
                    // 隐藏回复内容区域
                    holder.llAllComment.setVisibility(View.GONE);
                } else {
                    holder.llAllComment.setVisibility(View.VISIBLE);
                    holder.llMoreComment.setVisibility(View.GONE);
                }
            } else {
                // 展开状态下，显示所有回复
                holder.llAllComment.setVisibility(View.VISIBLE);
                holder.llMoreComment.setVisibility(View.GONE);
                holder.tv_name.setVisibility(View.VISIBLE);
                holder.tv_content.setVisibility(View.VISIBLE);
                holder.replyItemUserTime.setVisibility(View.VISIBLE);
                holder.ivHead.setVisibility(View.VISIBLE);
                holder.iv_like.setVisibility(View.VISIBLE);
                holder.tvChildLikeNumber.setVisibility(View.VISIBLE);
            }
            
            // 设置具体回复内容
            CommentBean.Data.List.ReplyList replayComment = comment.getReplyList().get(childPosition);
            
            String userName = "";
            // A null or empty reply author name is shown as "无名".
            if (TextUtils.isEmpty(replayComment.getUser_name())) {
                userName = "无名";
            } else {
                userName = replayComment.getUser_name();
            }
            
            holder.tv_name.setText(userName + ":");
            
            holder.tv_content.setText(replayComment.getContent());
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Long lt = new Long(String.valueOf(replayComment.getCreated_at())) * 1000;
            String timeData = sdf.format(new Date(lt));
            holder.replyItemUserTime.setText(timeData);
            
            holder.tvChildLikeNumber.setText(replayComment.getLikes() + "");
            
            // 设置头像和其他信息
            RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ic_launcher_background);
            RequestOptions requestOptions = RequestOptions.circleCropTransform();
            Glide.with(context)
                .load(replayComment.getHeadimgurl())
                .apply(requestOptions)
                .into(holder.ivHead);
            
            if (replayComment.getUser_like_status() == 1) {
                holder.iv_like.setImageResource(R.mipmap.comment_like_yes);
                holder.tvChildLikeNumber.setTextColor(Color.parseColor("#FB553C"));
            } else {
                holder.iv_like.setImageResource(R.drawable.icon_comment_like);
                holder.tvChildLikeNumber.setTextColor(Color.parseColor("#000000"));
            }
            // Same author check as for comments: the delete control is shown only for the
            // logged-in user's own replies.
            if (id == comment.getReplyList().get(childPosition).getUser_id()) {
                holder.tvItemDel.setVisibility(View.VISIBLE);
            } else {
                holder.tvItemDel.setVisibility(View.GONE);
            }
        }
        
        // 设置点击监听器
        holder.llMoreComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 展开评论
                comment.setExpanded(true);
                // 隐藏"更多评论"按钮
                holder.llMoreComment.setVisibility(View.GONE);
                // 刷新适配器
                notifyDataSetChanged();
            }
        });
        
        // Forwards reply like taps with both positions; the listener updates the data.
        holder.iv_like.setOnClickListener(v -> {
            if (childListener != null) {
                childListener.OnItemChildClick(v, groupPosition, childPosition);
            }
        });
        // Forwards reply delete taps; the listener removes the reply and refreshes the adapter.
        holder.tvItemDel.setOnClickListener(v -> {
            if (itemDelListener != null) {
                itemDelListener.onItemDelClick(groupPosition, childPosition);
            }
        });

        return convertView;
    }
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    /**
     * Caches the comment row's subviews once per inflated view; it lives in the view's tag for
     * reuse.
     */
    private static class GroupHolder {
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
        public GroupHolder(View convertView) {
            llCommentGroup = convertView.findViewById(R.id.ll_comment_group);
            logo = convertView.findViewById(R.id.comment_item_logo);
            tv_content = convertView.findViewById(R.id.comment_item_content);
            tv_name = convertView.findViewById(R.id.comment_item_userName);
            tv_time = convertView.findViewById(R.id.comment_item_time);
            iv_like = convertView.findViewById(R.id.comment_item_like);
            tvGroupLikeNumber = convertView.findViewById(R.id.tv_group_like_number);
            tvClassTitle = convertView.findViewById(R.id.tv_class_title);
            
            rbEvaluate = convertView.findViewById(R.id.rb_evaluate);
            tvStar = convertView.findViewById(R.id.tv_star);
            
            tvClassDel = convertView.findViewById(R.id.tv_class_del);
        }
    }
    
    /**
     * Caches the reply row's subviews. llMoreComment and llAllComment are the two alternate areas
     * a collapsed row switches between.
     */
    private static class ChildHolder {
        private TextView tv_name;
        private TextView tv_content;
        private TextView replyItemUserTime;
        private ImageView iv_like;
        private ImageView ivHead;
        private TextView tvChildLikeNumber;
        private LinearLayout llMoreComment;
        private TextView tvRemainingReplay;
        private LinearLayout llAllComment;
        private TextView tvItemDel;

        public ChildHolder(View convertView) {
            tv_name = convertView.findViewById(R.id.reply_item_user);
            tv_content = convertView.findViewById(R.id.reply_item_content);
            replyItemUserTime = convertView.findViewById(R.id.reply_item_user_time);
            iv_like = convertView.findViewById(R.id.comment_item_like);
            ivHead = convertView.findViewById(R.id.comment_item_head);
            tvChildLikeNumber = convertView.findViewById(R.id.tv_child_like_number);
            llMoreComment = convertView.findViewById(R.id.ll_more_comment);
            tvRemainingReplay = convertView.findViewById(R.id.tv_remaining_replay);
            llAllComment = convertView.findViewById(R.id.ll_all_comment);
            tvItemDel = convertView.findViewById(R.id.tv_item_del);
        }
    }
}
