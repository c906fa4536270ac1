/*
 * Shows a series' lessons as RecyclerView rows, each with its title and an icon chosen by the
 * item's payment flag. A row is highlighted when it is the row last tapped (selectedPosition) or
 * the lesson whose id equals currentPlayingId, so two rows can be highlighted at once. Both
 * markers are adapter state. They change through setSelectedPosition, setCurrentPlayingId or a
 * tap, and each change redraws the whole list. getCurrentPlayingPosition maps the playing id back
 * to a row index.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.activity.SeriesLessonsMessageInfoActivity;
import com.zalvavia.mm.bean.SeriesCourseListResultBean;

import java.util.List;

public class SeriesCourseListAdapter extends RecyclerView.Adapter<SeriesCourseListAdapter.ViewHolder> {
    private static final String TAG = "SeriesCourseListAdapter";
    private Context context;
    private OnItemClickListener listener;
    private List<SeriesCourseListResultBean.Data.List> mData;
    private int selectedPosition = -1; // 选中位置，初始化为-1表示无选中
    private int currentPlayingId = -1; // 当前正在播放的课程ID




    public SeriesCourseListAdapter(Context context, List<SeriesCourseListResultBean.Data.List> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
    }

    /**
     * The id is stored before the refresh so the redraw already highlights the new lesson. The
     * scroll request goes out only when the adapter was built with a
     * SeriesLessonsMessageInfoActivity as its context; for any other context only the highlight
     * changes.
     */
    public void setCurrentPlayingId(int currentPlayingId) {
        this.currentPlayingId = currentPlayingId;
        notifyDataSetChanged();
        Log.d(TAG, "SCROLL context类型=" + context.getClass().getSimpleName() + " isActivity=" + (context instanceof SeriesLessonsMessageInfoActivity));
        if (context instanceof SeriesLessonsMessageInfoActivity) {
            ((SeriesLessonsMessageInfoActivity) context).scrollToCurrentPlayingCourse();
        }
    }

    // 设置选中位置的方法
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged(); // 通知数据变化以刷新UI
    }

    /**
     * Returns the index of the first non-null item whose id equals currentPlayingId, or -1 for a
     * null or empty list or when nothing matches. The Integer id is unboxed and compared by value.
     * Example: ids 5, 9, 12 with currentPlayingId 9 give 1, while the initial -1 matches no item
     * unless one has id -1.
     */
    public int getCurrentPlayingPosition() {

        // 检查数据列表是否有效
        if (mData == null) {
            return -1;
        }
        if (mData.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < mData.size(); i++) {
            // 检查当前项数据是否有效
            SeriesCourseListResultBean.Data.List currentItem = mData.get(i);
            if (currentItem == null) {
                continue;
            }

            // 判断Id是否与currentPlayingId匹配
            Integer id = currentItem.getId();
            if (id == currentPlayingId) {
                return i;
            }
        }
        return -1; // 未找到匹配项
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 解析item_series_course_list布局文件
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_series_course_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // 设置item_series_course_list内视图数据
        holder.tvCourseMessage.setText(mData.get(position).getTitle());


        // 设置item选中状态
        // 判断当前item是否被选中或是当前正在播放的课程
        boolean isSelected = position == selectedPosition;
        boolean isCurrentPlaying = mData.get(position).getId() == currentPlayingId; // 判断当前课程ID是否与正在播放的课程ID相同
        // Either condition alone highlights a row, so after tapping row 0 while row 3 plays, rows
        // 0 and 3 both show the red text and check background.
        if (isSelected || isCurrentPlaying) {
            // 若选中或正在播放
            // 设置小标题item选中背景图
            holder.rlClass.setBackgroundResource(R.drawable.series_course_check_bg);
            // 设置标题选中字体颜色
            holder.tvCourseMessage.setTextColor(Color.parseColor("#DC2626"));
        } else {
            // 若未选中
            // 设置小标题item背景图
            holder.rlClass.setBackgroundResource(R.drawable.background_series_course_bg);
            // 设置标题字体颜色
            holder.tvCourseMessage.setTextColor(Color.parseColor("#000000"));
        }

        // 课程小标题前的图标
        if (mData.get(position).getIs_payment() == 0) {
            // Flag 0 shows ivPlay, 1 shows ivFree and 2 shows ivClassPlay, and each branch hides
            // the other two because holders are reused. Any other value leaves the icons as the
            // holder's previous row set them.
            holder.ivFree.setVisibility(View.GONE);
            holder.ivPlay.setVisibility(View.VISIBLE);
            holder.ivClassPlay.setVisibility(View.GONE);
        } else if (mData.get(position).getIs_payment() == 1) {
            holder.ivFree.setVisibility(View.VISIBLE);
            holder.ivPlay.setVisibility(View.GONE);
            holder.ivClassPlay.setVisibility(View.GONE);
        } else if (mData.get(position).getIs_payment() == 2) {
            holder.ivClassPlay.setVisibility(View.VISIBLE);
            holder.ivPlay.setVisibility(View.GONE);
            holder.ivFree.setVisibility(View.GONE);
        }

        // 给rlClass设置点击事件
        holder.rlClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 获取当前点击项的位置
                int adapterPosition = holder.getAdapterPosition();
                // The position is read from the holder at click time rather than taken from the
                // bind-time parameter, and NO_POSITION is ignored. The whole list is then redrawn
                // so the previously selected row loses its highlight before the listener receives
                // the new index.
                if (adapterPosition != RecyclerView.NO_POSITION) {

                    // 更新选中位置
                    selectedPosition = adapterPosition;

                    // 通知数据集变化，刷新UI
                    notifyDataSetChanged();

                    // 触发点击回调
                    if (listener != null) {
                        listener.onItemClick(v, adapterPosition);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Holds the views of one item_series_course_list row, looked up once so binding does not
     * search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivFree, ivPlay, ivClassPlay;
        private TextView tvCourseMessage;
        private RelativeLayout rlClass;

        public ViewHolder(View itemView) {
            super(itemView);
            //  初始化控件
            rlClass = itemView.findViewById(R.id.rl_class);
            tvCourseMessage = itemView.findViewById(R.id.tv_course_message);
            ivFree = itemView.findViewById(R.id.iv_free);
            ivPlay = itemView.findViewById(R.id.iv_play);
            ivClassPlay = itemView.findViewById(R.id.iv_class_play);
        }
    }

    // 定义接口，将item中点击事件暴露给外界
    public interface OnItemClickListener {

        // 定义抽象方法
        void onItemClick(View v, int position);
    }
}
