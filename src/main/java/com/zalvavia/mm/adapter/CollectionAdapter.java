/*
 * Shows collected courses in a RecyclerView with title, lecturer, lesson number, a circular
 * thumbnail, watch time text and a bar under the thumbnail split into watched and unwatched
 * widths. A manage mode shows a checkbox per row. Ticked rows are kept as a set of row positions
 * that toggleSelection, selectAll and clearSelection change, and each of these reports the count
 * and whether every row is ticked to the OnSelectionChangedListener. Callers read the selection
 * through copies (getSelectedPositions, getSortedSelectedPositions) or as the items at those
 * positions. Because the set holds positions rather than item ids, it refers to whatever rows sit
 * at those indexes in the current list.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.MyCollectResultBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.ViewHolder> {
    private Context context;
    private CollectionAdapter.OnItemClickListener listener;
    private static final String TAG="CollectionAdapter";
    private List<MyCollectResultBean.Data.List> mData;
    /**
     * When true, rows show their checkbox and onBindViewHolder stops forwarding row taps to the
     * item listener.
     */
    private boolean isManageMode = false;
    /**
     * Row indexes of ticked items; as a set, it collapses duplicates and keeps no order.
     */
    private Set<Integer> selectedPositions = new HashSet<>();
    /**
     * Written by every bind from isManageMode and read by the row tap handlers, so it holds the
     * value set by the most recent bind.
     */
    private boolean isCheck= false;

    // 全选监听器接口
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount, boolean isAllSelected);
    }

    private OnSelectionChangedListener selectionChangedListener;

    public CollectionAdapter(Context context, List<MyCollectResultBean.Data.List> mData, CollectionAdapter.OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData=mData;
        Log.d(TAG, "Adapter构造函数调用，数据条数: " + (mData != null ? mData.size() : 0));
    }

    // 设置全选监听器
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }

    // 切换管理模式
    public void setManageMode(boolean manageMode) {
        this.isManageMode = manageMode;
        notifyDataSetChanged();
    }

    public Set<Integer> getSelectedPositions() {
        // Returns a copy, so the caller can iterate or change it without touching the adapter's
        // selection.
        return new HashSet<>(selectedPositions);
    }

    // 获取已排序的选中位置列表
    public List<Integer> getSortedSelectedPositions() {
        // Ascending order, e.g. a set holding 5, 0 and 3 gives [0, 3, 5].
        List<Integer> sortedPositions = new ArrayList<>(selectedPositions);
        Collections.sort(sortedPositions);
        return sortedPositions;
    }

    // 获取选中的数据项
    public List<MyCollectResultBean.Data.List> getSelectedItems() {
        List<MyCollectResultBean.Data.List> selectedItems = new ArrayList<>();
        // Positions outside 0..size-1 are skipped; items come out in the set's iteration order,
        // which this method does not sort.
        for (int position : selectedPositions) {
            if (position >= 0 && position < mData.size()) {
                selectedItems.add(mData.get(position));
            }
        }
        return selectedItems;
    }

    @Override
    public CollectionAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder 调用，创建ViewHolder");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection, parent, false);
        CollectionAdapter.ViewHolder viewHolder = new CollectionAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CollectionAdapter.ViewHolder holder, final int position) {
        // Guards against a null list or a position past the end; the row then keeps whatever it
        // showed before.
        if (mData == null || position >= mData.size()) {
            Log.e(TAG, "onBindViewHolder: 数据为空或位置越界");
            return;
        }

        MyCollectResultBean.Data.List item = mData.get(position);
        Log.d(TAG, "绑定数据，位置: " + position + ", 课程名称: " + item.getCourse_title() +
                ", 免费期: " + item.getId() + ", 付费类型: " + item.getId());

        holder.tvClassTitle.setText(item.getCourse_title());
        holder.tvClassTeacher.setText(item.getLecturer_name());
        holder.tvUpdata.setText("第"+item.getCourse_number()+"节");
        // Times are in seconds and formatted without zero padding, e.g. 3725 s gives 3725/3600 =
        // 1, (3725 % 3600)/60 = 2, 3725 % 60 = 5, so 1:2:5.
        int lengthSec = item.getUswr().getResource_total_times();
        String lengthFormatStr = lengthSec/3600+":"+(lengthSec%3600)/60+":"+lengthSec%60;

        //播放进度
        int nowSec = item.getUswr().getProgress_times();
        String nowFormatStr = nowSec/3600+":"+(nowSec%3600)/60+":"+nowSec%60;

        //学习播放时间
        if (item.getUswr().getProgress_times() >= item.getUswr().getResource_total_times()){
            holder.tvStudyCourseTime.setText("已看完");
        }else {
            holder.tvStudyCourseTime.setText(nowFormatStr+"/"+lengthFormatStr);
        }

        RequestOptions rOptions = new RequestOptions().placeholder(R.drawable.ic_launcher_background);
        // The thumbnail is loaded with a circle crop transform.
        RequestOptions options = RequestOptions.circleCropTransform();
        Glide.with(context).load(item.getThumbnail()).apply(options).into(holder.ivClass);

        // 设置观看进度指示器
        setWatchProgressIndicator(holder, item);

        // 监听是否为管理模式，显示checkbox
        if (isManageMode){
            holder.cbCheck.setVisibility(View.VISIBLE);
            isCheck=true;
        } else {
            holder.cbCheck.setVisibility(View.GONE);
            isCheck=false;
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps reach the listener only when the last bind was outside manage mode and
                // a listener is set; the position is the one captured at bind time.
                if (listener != null && !isCheck) {
                    listener.onItemClick(v, position);
                }
            }
        });

        // Check state is restored from the set on every bind, because a recycled row would
        // otherwise keep another row's tick.
        holder.cbCheck.setChecked(selectedPositions.contains(position));
        // A checkbox tap flips this position in the set through toggleSelection.
        holder.cbCheck.setOnClickListener(v -> toggleSelection(position));
    }

    // 单个选择/取消选择
    public void toggleSelection(int position) {
        // selectedPositions is a Set, so remove takes an Object: the int is boxed and that value
        // is removed, not an index.
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
        // Only this row is rebound to refresh its checkbox.
        notifyItemChanged(position);

        // 通知选择状态变化
        if (selectionChangedListener != null) {
            // All selected means the count equals the list size, e.g. 3 of 3 gives true and 2 of 3
            // gives false.
            boolean isAllSelected = selectedPositions.size() == mData.size();
            selectionChangedListener.onSelectionChanged(selectedPositions.size(), isAllSelected);
        }
    }

    // 全选
    public void selectAll() {
        // Clears first, then adds every index 0..size-1, so the set ends with exactly size
        // entries.
        selectedPositions.clear();
        for (int i = 0; i < mData.size(); i++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
        // 通知外部全选状态
        if (selectionChangedListener != null) {
            // Always reports all selected, even for an empty list.
            selectionChangedListener.onSelectionChanged(selectedPositions.size(), true);
        }
    }

    // 取消全选
    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
        // 通知外部非全选状态
        if (selectionChangedListener != null) {
            selectionChangedListener.onSelectionChanged(0, false);
        }
    }

    // 获取选中数量
    public int getSelectedCount() {
        return selectedPositions.size();
    }

    // 是否全选（外部通过此方法获取全选状态）
    public boolean isAllSelected() {
        // With an empty list and nothing ticked, 0 == 0 makes this true.
        return selectedPositions.size() == mData.size();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvClassTitle;
        ImageView ivClassFree;
        TextView tvClassTeacher;
        TextView tvUpdata;
        ImageView ivClassMoney;
        TextView tvStudyCourseTime;
        ImageView ivClass;
        CheckBox cbCheck;

        //观看进度指示器用的
        LinearLayout llWatchProgressContainer;
        View vWatchedProgress;
        View vUnwatchedProgress;

        public ViewHolder(View itemView) {
            super(itemView);
            tvClassTitle = itemView.findViewById(R.id.tv_class_title);
            tvClassTeacher = itemView.findViewById(R.id.tv_class_teacher);
            tvUpdata = itemView.findViewById(R.id.tv_updata);
            ivClass = itemView.findViewById(R.id.iv_class);
            ivClassFree = itemView.findViewById(R.id.iv_class_free);
            ivClassMoney = itemView.findViewById(R.id.iv_class_money);
            cbCheck = itemView.findViewById(R.id.cb_check);
            tvStudyCourseTime = (TextView) itemView.findViewById(R.id.tv_study_course_time);

            //进度指示器id
            llWatchProgressContainer = (LinearLayout) itemView.findViewById(R.id.ll_watch_progress_container);
            vWatchedProgress=(View) itemView.findViewById(R.id.v_watched_progress);
            vUnwatchedProgress=(View) itemView.findViewById(R.id.v_unwatched_progress);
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
         */
        void onItemClick(View view, int position);
    }

    /**
     * 设置观看进度指示器
     * @param holder ViewHolder
     * @param item 课程数据项
     */
    private void setWatchProgressIndicator(ViewHolder holder, MyCollectResultBean.Data.List item) {
        // An exception while reading or computing the progress values is caught and logged, and
        // the bar keeps its previous widths.
        try {
            // 计算视频总时长和已观看时长
            long totalDuration = Long.parseLong(""+item.getUswr().getResource_total_times()) * 1000; // 转换为毫秒
            long watchedDuration = Long.parseLong(""+item.getUswr().getProgress_times()) * 1000; // 转换为毫秒

            Log.d(TAG, "视频进度 - 总时长: " + totalDuration + "秒, 已观看: " + watchedDuration + "秒");

            // 计算观看进度比例
            float progressRatio = 0f;
            // A total of 0 keeps the ratio at 0 and avoids division by zero; the ratio is capped
            // at 1, e.g. 150000/600000 gives 0.25 and 700000/600000 gives 1.
            if (totalDuration > 0) {
                progressRatio = Math.min((float) watchedDuration / totalDuration, 1.0f);
            }

            Log.d(TAG, "观看进度比例: " + progressRatio);

            // 在主线程中设置进度指示器
            final float finalProgressRatio = progressRatio;
            // Posted to the thumbnail's message queue so the width is read after a layout pass
            // where possible.
            holder.ivClass.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 获取图片的实际宽度
                        int imageWidth = holder.ivClass.getWidth();
                        // Before layout the width is 0, so a fallback width of 300 pixels is used.
                        if (imageWidth <= 0) {
                            // 如果还没有布局完成，使用默认宽度
                            imageWidth = 300;
                            Log.w(TAG, "ImageView宽度为0，使用默认值");
                        }

                        // 计算已观看部分的宽度
                        final int watchedWidth = (int) (imageWidth * finalProgressRatio);

                        Log.d(TAG, "ImageView宽度: " + imageWidth + "px, 已观看宽度: " + watchedWidth + "px");

                        // 确保进度指示器容器已初始化
                        if (holder.llWatchProgressContainer != null) {
                            // 设置已观看部分和未观看部分的宽度
                            LinearLayout.LayoutParams watchedParams = (LinearLayout.LayoutParams)
                                    holder.vWatchedProgress.getLayoutParams();
                            LinearLayout.LayoutParams unwatchedParams = (LinearLayout.LayoutParams)
                                    holder.vUnwatchedProgress.getLayoutParams();

                            // In each branch the two widths add up to the image width, e.g. 400
                            // and 0.25 give 100 watched and 300 unwatched.
                            if (finalProgressRatio >= 1.0f) {
                                // 如果已看完，整个都是已观看部分
                                watchedParams.width = imageWidth;
                                unwatchedParams.width = 0;
                            } else if (finalProgressRatio <= 0f) {
                                // 如果未开始观看，整个都是未观看部分
                                watchedParams.width = 0;
                                unwatchedParams.width = imageWidth;
                            } else {
                                // 部分观看，显示相应比例
                                watchedParams.width = watchedWidth;
                                unwatchedParams.width = imageWidth - watchedWidth;
                            }

                            // The params are set back on the views so the new widths take effect.
                            holder.vWatchedProgress.setLayoutParams(watchedParams);
                            holder.vUnwatchedProgress.setLayoutParams(unwatchedParams);

                            // 刷新布局
                            holder.llWatchProgressContainer.requestLayout();

                            Log.d(TAG, "进度指示器已更新 - 已观看: " + watchedParams.width +
                                    "px, 未观看: " + unwatchedParams.width + "px");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "设置进度指示器异常: " + e.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "计算观看进度异常: " + e.getMessage());
        }
    }
}
