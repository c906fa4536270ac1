/*
 * Binds a list of forum comments to an ExpandableListView, with each comment as a group row and
 * its replies as child rows. getChildrenCount reads each comment's expanded flag: it shows every
 * reply when the flag is set and at most one reply otherwise. The more-replies bar in getChildView
 * sets that flag and calls notifyDataSetChanged so the list recounts children. Both row builders
 * read the signed-in user ID from the "userInfo" preferences to decide whether to show delete
 * controls. Taps on likes, deletes and group rows are passed on by position to optional listeners
 * set by the host, which does the actual work.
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
import com.zalvavia.mm.bean.ForumListBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ForumExpandAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "ForumExpandAdapter";
    private Context context;
    /**
     * Never null after construction, because a null argument is replaced by an empty list. The
     * caller's list is kept by reference rather than copied, so later changes to it appear once
     * notifyDataSetChanged runs.
     */
    private List<ForumListBean.Data.List> forumListBeanList;
    private OnGroupClickListener onGroupClickListener;
    private OnChildClickListener onChildClickListener;
    //删除评论列表监听器
    private OnDelClickListener delListener;
    /**
     * Receives the group and child positions when the delete control on a reply row is tapped.
     */
    private OnItemDelClickListener itemDelListener;

    /**
     * Receives the tapped view and group position when a comment's like icon is tapped;
     * childListener does the same for a reply's like icon, passing both positions.
     */
    private OnItemClickListener listener;
    private OnItemChildClickListener childListener;
    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.onGroupClickListener = listener;
    }
    public void setOnChildClickListener(OnChildClickListener listener) {
        this.onChildClickListener = listener;
    }
    public void setDelListener(OnDelClickListener delListener) {
        this.delListener = delListener;
    }
    public void setItemDelListener(OnItemDelClickListener listener) {
        itemDelListener = listener;
    }
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    public void setChildListener(OnItemChildClickListener listener) {
        this.childListener = listener;
    }
    public ForumExpandAdapter(Context context, List<ForumListBean.Data.List> forumListBeanList) {
        this.context = context;
        // Substituting an empty list lets every count and lookup below skip a null check on the
        // list itself.
        this.forumListBeanList = forumListBeanList != null ? forumListBeanList : new ArrayList<>();
        // 打印初始数据状态
        Log.d(TAG, "Adapter created with " + this.forumListBeanList.size() + " comments");
        // 打印每个评论的回复数量
        for (int i = 0; i < this.forumListBeanList.size(); i++) {
            List<ForumListBean.Data.List.ReplyList> replyList = this.forumListBeanList.get(i).getReply_list();
            Log.d(TAG, "Comment " + i + " has " + (replyList != null ? replyList.size() : 0) + " replies");
        }
    }

    /**
     * 获取父布局的数量
     * @return
     */
    @Override
    public int getGroupCount() {
        Log.e(TAG, "ForumExpandAdapter:父布局数量 " + forumListBeanList.size());
        // One group per comment, in list order.
        return forumListBeanList.size();
    }

    /**
     * 获取子布局的数量
     * @param groupPosition
     * @return
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // An out-of-range position or a null entry reports no children instead of throwing.
        if (groupPosition < 0 || groupPosition >= forumListBeanList.size()) {
            return 0;
        }

        ForumListBean.Data.List forumListBeanList = this.forumListBeanList.get(groupPosition);
        if (forumListBeanList == null) return 0;

        List<ForumListBean.Data.List.ReplyList> replyList = forumListBeanList.getReply_list();
        if (replyList == null) return 0;
        Log.e(TAG, "ForumExpandAdapter:子布局数量 " + replyList.size());
        // Example: a comment with 3 replies reports 3 when expanded and Math.min(3, 1) = 1 when
        // collapsed. With 0 replies, both branches give 0.
        if (forumListBeanList.isExpanded()) {
            return (replyList != null && !replyList.isEmpty()) ? replyList.size() : 0;
        }else {
            // 收起时最多显示一条回复
            return Math.min(replyList.size(), 1);
        }
    }

    /**
     * 获取父布局的对象
     * @param groupPosition
     * @return
     */
    @Override
    public Object getGroup(int groupPosition) {
        // Returns null rather than throwing for a position outside the list.
        if (groupPosition >= 0 && groupPosition < forumListBeanList.size()) {
            return forumListBeanList.get(groupPosition);
        }
        return null;
    }

    /**
     * 获取子布局的对象
     * @param groupPosition
     * @param childPosition
     * @return
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // 边界检查
        if (groupPosition < 0 || groupPosition >= forumListBeanList.size()) {
            return null;
        }

        ForumListBean.Data.List forumListBeanList = this.forumListBeanList.get(groupPosition);
        List<ForumListBean.Data.List.ReplyList> replyList = forumListBeanList.getReply_list();

        // childPosition indexes the full reply list, not only the visible part. While the comment
        // is collapsed only index 0 is requested, because getChildrenCount reports at most 1.
        if (replyList == null || childPosition < 0 || childPosition >= replyList.size()) {
            return null;
        }

        return replyList.get(childPosition);
    }

    /**
     * 获取父布局的id
     * @param groupPosition
     * @return
     */
    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are simply the group positions.
        return groupPosition;
    }

    /**
     * 获取子布局的id
     * @param groupPosition
     * @param childPosition
     * @return
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their own group, so different groups produce the same
        // child ids.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reads the signed-in user's ID on every bind, using 0 when the key is absent. It is later
        // compared with the comment author's ID to decide whether the delete control shows.
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        int userId = sharedPreferences.getInt("ID", 0);
        GroupHolder groupHolder;
        // A recycled row reuses the GroupHolder stored in its tag, so every widget below must be
        // set on every bind. Otherwise it would show the previous comment's state, which is why
        // each icon and visibility check sets both outcomes.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.comment_item_layout, parent, false);
            groupHolder = new GroupHolder(convertView);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder)convertView.getTag();
        }
        // Listeners are replaced on each bind so that the captured groupPosition matches the data
        // now shown in this recycled row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onGroupClickListener != null) {
                    onGroupClickListener.onGroupClick(groupPosition);
                }
            }
        });
        /**
         * 获取数据并且对象控件进行绑定
         */
        ForumListBean.Data.List forumListBean = forumListBeanList.get(groupPosition);
        if (forumListBean != null) {
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.ic_launcher_background);
            RequestOptions transform = RequestOptions.circleCropTransform();
            // The avatar is loaded through Glide with a circle crop applied.
            Glide.with(context).load(forumListBean.getHeadimgurl()).apply(transform).into(groupHolder.logo);

            float star = forumListBean.getRating();
            Log.e(TAG, "星级: " + star);
            groupHolder.tv_name.setText(forumListBean.getUser_name());
            //时间戳转时间
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // getCreated_at is treated as seconds. It is turned into a string, parsed to a Long
            // and multiplied by 1000 for Date, so 60 becomes 60000 ms. SimpleDateFormat then
            // prints it in the device's default time zone.
            Long createdAtTimestamp = new Long(String.valueOf(forumListBean.getCreated_at())) * 1000; // 将秒转换为毫秒
            String createdAt = simpleDateFormat.format(new Date(createdAtTimestamp));
            groupHolder.tv_time.setText(createdAt);
            groupHolder.tv_content.setText(forumListBean.getContent());
            groupHolder.tvGroupLikeNumber.setText(forumListBean.getLikes() + "");
            groupHolder.tvClassTitle.setText(forumListBean.getCourse_detail().getTitle());
            // The rating sets the bar's filled amount.
            groupHolder.rbEvaluate.setRating(forumListBean.getRating());
            Log.e(TAG, "星级: " + forumListBean.getRating());
            // 根据分数范围设置评价文本
            if (star >= 4.5f) {
                groupHolder.tvStar.setText("无可挑剔");
            } else if (star >= 3.5f) {
                groupHolder.tvStar.setText("值得推荐");
            } else if (star >= 2.5f) {
                groupHolder.tvStar.setText("平平无奇");
            } else if (star >= 1.5f) {
                groupHolder.tvStar.setText("有待改进");
            } else {
                groupHolder.tvStar.setText("乏善可陈");
            }
            // A like status of 1 means the current user has liked this comment, which selects the
            // liked icon and highlight colour. Any other value restores the default icon and
            // colour, so a recycled row never keeps the wrong state.
            if (forumListBean.getUser_like_status() == 1) {
                groupHolder.iv_like.setImageResource(R.mipmap.comment_like_yes);
                groupHolder.tvGroupLikeNumber.setTextColor(Color.parseColor("#FB553C"));
            } else {
                groupHolder.iv_like.setImageResource(R.drawable.icon_comment_like);
                groupHolder.tvGroupLikeNumber.setTextColor(Color.parseColor("#555555"));
            }
            Log.e(TAG, "点赞状态: " + forumListBean.getUser_like_status());
            Log.e(TAG, "点赞: " + forumListBean.getLikes());
            // Only the author of the comment sees its delete control.
            if (userId == forumListBean.getUser_id()){
                groupHolder.tvClassDel.setVisibility(View.VISIBLE);
            }else {
                groupHolder.tvClassDel.setVisibility(View.GONE);
            }
        }
        // Only passes the tap on with the group position; changing the like state and count is
        // left to the listener.
        groupHolder.iv_like.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(v, groupPosition);
            }
        });
        // Passes the comment's group position to delListener; removing the comment and refreshing
        // the list are left to the host.
        groupHolder.tvClassDel.setOnClickListener(v -> {
            if (delListener != null) {
                delListener.onDelClick(groupPosition);
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The same per-bind lookup of the signed-in user ID as in getGroupView, used for the reply
        // delete control.
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        int userId = sharedPreferences.getInt("ID", 0);

        ChildHolder childHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.comment_reply_item_layout, parent, false);
            childHolder = new ChildHolder(convertView);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }

        // 获取当前评论组数据
        ForumListBean.Data.List forumListBean = forumListBeanList.get(groupPosition);
        // Binding runs only when the child index falls inside this comment's reply list.
        if (forumListBean != null && forumListBean.getReply_list() != null &&
                childPosition < forumListBean.getReply_list().size()) {

            Log.e(TAG, "CommentExpandAdapter: " + forumListBean.isExpanded());

            // 处理查看更多评论按钮
            if (!forumListBean.isExpanded()) {
                // While collapsed only child 0 is displayed, so the more-replies bar sits on that
                // row when hidden replies exist. For example, 4 replies give a count of 4 - 1 = 3
                // in the bar's text.
                if (forumListBean.getReply_list().size() > 1) {
                    childHolder.llMoreComment.setVisibility(View.VISIBLE);
                    int remainingCount = forumListBean.getReply_list().size() - 1;
                    childHolder.tvRemainingReplay.setText(remainingCount + "条回复");
                } else {
                    childHolder.llMoreComment.setVisibility(View.GONE);
                }
            } else {
                // Once the comment is expanded, the bar is hidden on every reply row.
                childHolder.llMoreComment.setVisibility(View.GONE);
            }
            childHolder.llAllComment.setVisibility(View.VISIBLE); // 显示评论相关UI

            // Every reply widget is made visible explicitly, so a recycled row never carries over
            // a hidden state.
            childHolder.tv_name.setVisibility(View.VISIBLE);
            childHolder.tv_content.setVisibility(View.VISIBLE);
            childHolder.replyItemUserTime.setVisibility(View.VISIBLE);
            childHolder.ivHead.setVisibility(View.VISIBLE);
            childHolder.iv_like.setVisibility(View.VISIBLE);
            childHolder.tvChildLikeNumber.setVisibility(View.VISIBLE);


            // 获取评论数据
            ForumListBean.Data.List.ReplyList comment = forumListBean.getReply_list().get(childPosition);

            // 名字处理 默认无名
            String commentUserName = TextUtils.isEmpty(comment.getUser_name()) ? "无名" : comment.getUser_name();
            Log.e(TAG, "getChildView: 论坛内容列表名字" + commentUserName);
            // 设置文本内容
            String nameWithIcon = commentUserName + ":";
            childHolder.tv_name.setText(nameWithIcon);
            childHolder.tv_content.setText(comment.getContent());

            //时间格式
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Uses the same seconds-to-milliseconds conversion and format as the group row's time.
            Long time = new Long(String.valueOf(comment.getCreated_at())) * 1000;
            String format = simpleDateFormat.format(new Date(time));
            childHolder.replyItemUserTime.setText(format);

            childHolder.tvChildLikeNumber.setText(comment.getLikes() + "");
            // 设置头像
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.ic_launcher_background);
            RequestOptions transform = RequestOptions.circleCropTransform();
            Glide.with(context)
                    .load(comment.getHeadimgurl())
                    .apply(transform)
                    .into(childHolder.ivHead);
            // 根据点赞状态设置不同的图标
            if (comment.getUser_like_status() == 1) {
                childHolder.iv_like.setImageResource(R.mipmap.comment_like_yes);
                childHolder.tvChildLikeNumber.setTextColor(Color.parseColor("#FB553C"));
            } else {
                childHolder.iv_like.setImageResource(R.drawable.icon_comment_like);
                childHolder.tvChildLikeNumber.setTextColor(Color.parseColor("#555555"));
            }
            // Only the author of the reply sees its delete control.
            if (userId == comment.getUser_id()){
                childHolder.tvItemDel.setVisibility(View.VISIBLE);
            }else {
                childHolder.tvItemDel.setVisibility(View.GONE);
            }
        }
            // Tapping the bar sets the comment's expanded flag and hides the bar at once.
            // notifyDataSetChanged then makes getChildrenCount return the full reply count, so the
            // remaining replies appear below. The listener is set on every reply row, but only a
            // visible bar can receive the tap.
            childHolder.llMoreComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forumListBean.setExpanded(true);
                    //隐藏更多评论
                    childHolder.llMoreComment.setVisibility(View.GONE);
                    // 通知数据变化
                    notifyDataSetChanged();
                }
            });
            // 点赞点击事件
            childHolder.iv_like.setOnClickListener(v -> {
                if (childListener != null) {
                    // Passes both positions so the host can find the reply inside its comment.
                    childListener.OnItemChildClick(v, groupPosition, childPosition);
                }
            });
            childHolder.tvItemDel.setOnClickListener(v -> {
                if (itemDelListener != null) {
                    // Passes the group and child positions; the host removes the reply and
                    // refreshes the list.
                    itemDelListener.onItemDelClick(groupPosition, childPosition);
                }
            });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        //        判断子布局是否能被点击  true允许被点击
        return true;
    }

    /**
     * Caches a comment row's views, found once when the row is inflated and then stored in the
     * row's tag.
     */
    private static class GroupHolder {
        private ImageView logo;
        private TextView tv_content;
        private TextView tv_name;
        private TextView tv_time;
        private ImageView iv_like; // 点赞图标
        private TextView tvGroupLikeNumber;//点赞数量
        private TextView tvClassTitle;//课程名称
        private RatingBar rbEvaluate;//评分的展示
        private TextView tvStar;//评分
        private TextView tvClassDel;//评论删除

        public GroupHolder(View view) {
            logo = view.findViewById(R.id.comment_item_logo);
            tv_content = view.findViewById(R.id.comment_item_content);
            tv_name = view.findViewById(R.id.comment_item_userName);
            tv_time = view.findViewById(R.id.comment_item_time);
            iv_like = view.findViewById(R.id.comment_item_like); // 初始化点赞图标
            tvGroupLikeNumber = view.findViewById(R.id.tv_group_like_number);
            tvClassTitle = view.findViewById(R.id.tv_class_title);
            rbEvaluate = view.findViewById(R.id.rb_evaluate);
            tvStar = view.findViewById(R.id.tv_star);
            tvClassDel = view.findViewById(R.id.tv_class_del);

        }
    }

    /**
     * The same caching for a reply row, whose views are looked up inside the reply layout.
     */
    private static class ChildHolder {
        private TextView tv_name;
        private TextView tv_content;
        private TextView replyItemUserTime;
        private ImageView iv_like; //点赞图标
        private ImageView ivHead;//头像
        private TextView tvChildLikeNumber;//点赞数量
        private LinearLayout llMoreComment;//查看更多
        private TextView tvRemainingReplay;//剩余回复条数
        private LinearLayout llAllComment;
        private TextView tvItemDel;//评论回复删除

        public ChildHolder(View view) {
            tv_name = view.findViewById(R.id.reply_item_user);
            tv_content = view.findViewById(R.id.reply_item_content);
            replyItemUserTime = view.findViewById(R.id.reply_item_user_time);
            iv_like = view.findViewById(R.id.comment_item_like); // 初始化点赞图标
            ivHead = view.findViewById(R.id.comment_item_head);
            tvChildLikeNumber = view.findViewById(R.id.tv_child_like_number);
            llMoreComment = view.findViewById(R.id.ll_more_comment);
            tvRemainingReplay = view.findViewById(R.id.tv_remaining_replay);
            llAllComment = view.findViewById(R.id.ll_all_comment);
            tvItemDel = view.findViewById(R.id.tv_item_del);
        }
    }
    /**
     * Invoked with the group position when a whole comment row is tapped.
     */
    public interface OnGroupClickListener {
        void onGroupClick(int position);
    }
    public interface OnChildClickListener {
        void onChildClick(int position);
    }

    /**
     * Invoked with the comment's group position when its delete control is tapped.
     */
    public interface OnDelClickListener {
        void onDelClick(int groupPosition);
    }

    public interface OnItemDelClickListener {
        void onItemDelClick(int position, int childPosition);
    }

    // 定义点击回调接口
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    public interface OnItemChildClickListener {
        void OnItemChildClick(View view, int groupPosition, int childPosition);
    }

}
