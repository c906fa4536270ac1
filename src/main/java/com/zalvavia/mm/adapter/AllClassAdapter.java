/*
 * Lists course titles in a RecyclerView and colours a title red when its row is the selected one
 * or its course id matches the id being played. Selection is kept as a row index and playback as a
 * course id. Both are set from outside through the setters, and a row tap also moves the selection
 * before calling the listener. Each setter and the tap handler redraw the whole list with
 * notifyDataSetChanged, since one change can un-highlight one row and highlight another.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.SeriesCourseListResultBean;

import java.util.List;

public class AllClassAdapter extends RecyclerView.Adapter<AllClassAdapter.ViewHolder> {
    private Context context;
    private AllClassAdapter.OnItemClickListener listener;
    private static final String TAG="AllClassAdapter";
    private List<SeriesCourseListResultBean.Data.List> mData;
    private int selectedPosition = -1; // 当前选中的位置，-1表示没有选中
    private int currentPlayingId = -1; // 当前播放的课程ID，-1表示没有播放

    public AllClassAdapter(Context context, List<SeriesCourseListResultBean.Data.List> mData, AllClassAdapter.OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData=mData;
    }

    /**
     * 设置当前播放的课程ID
     * @param courseId 课程ID
     */
    public void setCurrentPlayingId(int courseId) {
        // Compared with each row's getId in onBindViewHolder, so it can highlight a row other than
        // the selected one.
        this.currentPlayingId = courseId;
        notifyDataSetChanged(); // 刷新UI以更新颜色
    }

    /**
     * 设置当前选中的位置
     * @param position 位置
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged(); // 刷新UI以更新颜色
    }

    /**
     * 根据课程ID设置当前选中的位置
     * @param courseId 课程ID
     */
    public void setSelectedCourseId(int courseId) {
        // Selects the first row whose id equals courseId; if no row matches, or the list is null,
        // the previous selection and the UI stay as they are.
        if (mData != null) {
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).getId() == courseId) {
                    this.selectedPosition = i;
                    notifyDataSetChanged();
                    Log.d(TAG, "设置选中课程位置: " + i + ", 课程ID: " + courseId);
                    break;
                }
            }
        }
    }
    @Override
    public AllClassAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_all_class, parent, false);
        AllClassAdapter.ViewHolder viewHolder = new AllClassAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final AllClassAdapter.ViewHolder holder, final int position) {
        holder.tvMessage.setText(mData.get(position).getTitle());

        // 设置文字颜色：选中时或播放时为红色，否则为默认黑色
        boolean isSelected = position == selectedPosition;
        boolean isPlaying = mData.get(position).getId() == currentPlayingId;

        // Two rows can be red at once, e.g. the selection at row 2 while the course playing sits
        // at row 5.
        if (isSelected || isPlaying) {
            holder.tvMessage.setTextColor(Color.parseColor("#DC2626")); // 红色
        } else {
            holder.tvMessage.setTextColor(Color.parseColor("#111927")); // 默认黑色
        }

        holder.llAllClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // 更新选中位置并刷新所有item
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Selection moves only when a listener is set, because this whole block sits
                    // inside the null check.
                    selectedPosition = adapterPosition;
                    notifyDataSetChanged();

                    // The item is looked up with the fresh position, so the listener gets the data
                    // shown in the tapped row.
                    listener.onItemClick(v, selectedPosition, mData.get(selectedPosition));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvMessage;
        private LinearLayout llAllClass;

        public ViewHolder(View itemView) {
            super(itemView);
            tvMessage = itemView.findViewById(R.id.tv_message);
            llAllClass=itemView.findViewById(R.id.ll_all_class);

        }
    }

    /**
     * 设置item的监听事件的接口
     */
    public interface OnItemClickListener {
        /**
         * 接口中的点击每一项的实现方法
         *
         * @param view     点击的item的视图
         * @param position 点击的位置
         * @param result   点击的数据
         */
        void onItemClick(View view, int position, SeriesCourseListResultBean.Data.List result);
    }
}
