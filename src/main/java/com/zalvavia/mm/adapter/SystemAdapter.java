/*
 * Shows system notifications as rows with a title, summary, publish time and, except for notice
 * type 4, a thumbnail. Type 4 hides the image card; any other type shows it and loads the
 * thumbnail with Glide using center crop, a placeholder and an error image. Tapping a row's
 * details area calls the listener with the position the row was bound at. The list given to the
 * constructor is kept by reference, so getItemCount reads its current size.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.card.MaterialCardView;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.SystemNotificationBean;

import java.util.List;

public class SystemAdapter extends RecyclerView.Adapter<SystemAdapter.ViewHolder> {
    private static final String TAG = "SystemAdapter";
    private Context context;
    private OnItemClickListener listener;
    private List<SystemNotificationBean.Data> mData;


    public SystemAdapter(Context context, List<SystemNotificationBean.Data> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 解析item_system布局文件
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_system, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Both branches set the image card's visibility explicitly because holders are recycled
     * between notices of different types. An empty thumbnail string is passed to Glide as null, so
     * it is treated as no image, and the error drawable set in the options is shown instead of a
     * request for an empty address.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // 绑定item_system控件初值

        // 公告类型
        int notice_type = mData.get(position).getNotice_type();

        // 当公告类型为4时，隐藏图片布局
        if (notice_type == 4) {

            // 使MaterialCardView图片布局隐藏
            holder.mcvImage.setVisibility(View.GONE);

        } else {

            // 复用的item可能已隐藏图片布局，需重新显示
            holder.mcvImage.setVisibility(View.VISIBLE);

            // 解析图片链接
            String thumbnailUrl = mData.get(position).getThumbnail();

            // 创建RequestOptions并配置
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.ic_launcher_foreground) // 占位图
                    .error(R.drawable.ic_launcher_foreground)       // 加载失败图
                    .dontAnimate();
            // 显示图片
            Glide.with(holder.ivSystem.getContext())
                    .load(TextUtils.isEmpty(thumbnailUrl) ? null : thumbnailUrl)
                    .apply(options)
                    .into(holder.ivSystem);
            // 确保设置完成后显示ImageView
            holder.ivSystem.setVisibility(View.VISIBLE);
        }

        // 系统通知标题
        holder.tvSystemTitle.setText(mData.get(position).getTitle());
        // 系统通知内容
        holder.tvSystemMessage.setText(mData.get(position).getSummary());
        // 通知时间
        holder.tvTime.setText(mData.get(position).getPublish_at());


        // 给查看详情LinearLayout设置点击事件
        holder.llSeeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Uses the bind-time position, and the listener receives the LinearLayout that
                    // was tapped.
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    /**
     * The size is read from the shared list on each call, so changes the caller makes to that list
     * show up once the adapter is notified.
     */
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Caches the six views of one item_system row, including the MaterialCardView whose visibility
     * onBindViewHolder toggles by notice type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        // 定义一系列控件
        private LinearLayout llSeeInfo;
        private TextView tvSystemTitle;
        private TextView tvSystemMessage;
        private ImageView ivSystem;
        private MaterialCardView mcvImage;
        private TextView tvTime;

        public ViewHolder(View itemView) {
            super(itemView);

            // 控件初始化
            tvSystemTitle = itemView.findViewById(R.id.tv_system_title);
            tvSystemMessage = itemView.findViewById(R.id.tv_system_message);
            ivSystem = itemView.findViewById(R.id.iv_system);
            llSeeInfo = itemView.findViewById(R.id.ll_see_info);
            tvTime = itemView.findViewById(R.id.tv_time);
            mcvImage = itemView.findViewById(R.id.mcv_image);
        }
    }

    // 定义接口，将item中点击事件暴露给外界
    public interface OnItemClickListener {

        // 定义抽象方法
        void onItemClick(View v, int position);
    }
}
