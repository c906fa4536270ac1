/*
 * Binds each course item to a card row in a RecyclerView: the thumbnail, lecturer, title and visit
 * count, plus one of three status panels. The panel is chosen by comparing the course's start, end
 * and lave_lang_at times with a reference time. That reference is the "finalTime" string in the
 * "userInfo" preferences, or the current Shanghai time when that string is empty. Binding writes a
 * play status and a time difference back into the items of the list passed in, so its owner sees
 * them. Rows whose course has not started get a CountDownTimer owned by the holder; binding and
 * recycling both cancel it. Clicks go to the OnItemClickListener except for items of type 1.
 */
package com.zalvavia.mm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.CourseListBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class TodayCourseAdapter extends RecyclerView.Adapter<TodayCourseAdapter.ViewHolder> {

    private Context context;
    /**
     * Kept by reference, not copied: binding writes playStatus and time_difference into these
     * items, and getItemCount reads the size on every call.
     */
    private List<CourseListBean.Data.List> mData;
    private OnItemClickListener listener;
    private int playStatus;
    /**
     * Tick period of the countdown in milliseconds, so the text refreshes once a second.
     */
    private static final long INTERVAL = 1000;
    private static final String TAG = "TodayCourseAdapter";

    public TodayCourseAdapter(Context context, List<CourseListBean.Data.List> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_today_course, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A reused holder may still be running the timer from its previous row; cancelling first
        // stops old ticks from overwriting this row's countdown text.
        if (holder.countDownTimer != null) {
            holder.countDownTimer.cancel();
            holder.countDownTimer = null;
        }
        try {
            // 8 dp converted to pixels for the screen density, e.g. 16 px at density 2.0.
            int cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());

            // Turns JSON-escaped slashes back into plain ones before Glide loads the URL.
            String img = mData.get(position).getCourse_info().getThumbnail().replace("\\/", "/");
            Glide.with(holder.ivLastTime.getContext())
                    .load(img)
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(cornerRadius, 0, RoundedCornersTransformation.CornerType.ALL)))
                    .into(holder.ivLastTime);
            holder.tvPlayInvalidation.setText(mData.get(position).getLecturer_name());
            holder.tvRecordedBroacastTitle.setText(mData.get(position).getCourse_info().getTitle());
            Log.e(TAG, "onBindViewHolder: " + mData.get(position).getCourse_info().getTitle());
            holder.tvRecordedBroadcastNumber.setText(mData.get(position).getVisits());
            Log.e(TAG, "onBindViewHolder: " + mData.get(position).getVisits());

            // ==================== 播放时间判断 ====================
            // 获取 SharedPreferences
            SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            // The reference time for every comparison below; it must match the yyyy-MM-dd HH:mm:ss
            // pattern or parsing fails and the outer catch shows the fallback text.
            String finalTime = sharedPreferences.getString("finalTime", "");
            if (TextUtils.isEmpty(finalTime)) {
                // 如果为空，则使用默认的当前时间
                SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                defaultFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                finalTime = defaultFormat.format(new Date());
            }
            Log.e(TAG, "onBindViewHolder: " + finalTime);
            // Server times are in seconds, hence the multiplication by 1000; a value that is not a
            // whole number throws NumberFormatException, which the outer catch handles.
            long endLong = Long.parseLong("" + mData.get(position).getEnd_datetime()) * 1000L;
            SimpleDateFormat end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            end.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            String endTime = end.format(new Date(endLong));
            long startLong = Long.parseLong("" + mData.get(position).getStart_datetime()) * 1000L;
            SimpleDateFormat start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            start.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            String startTime = end.format(new Date(startLong));
            long laveLong = Long.parseLong("" + mData.get(position).getLave_lang_at()) * 1000L;
            SimpleDateFormat plan = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            plan.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            String lave_lang_at = plan.format(new Date(laveLong));
            try {
                // Formatting and then re-parsing in the same Shanghai pattern cuts every value to
                // whole seconds, so all four dates compare at the same precision.
                Date e = end.parse(endTime);  // 课程结束时间
                Date finalDate = end.parse(finalTime);  // 当前时间
                Date s = end.parse(startTime);  // 课程开始时间
                Date l = end.parse(lave_lang_at);
                // The lave_lang_at check comes first. Status 4 hides all three panels.
                if (l.getTime() > finalDate.getTime()) {
                    // The end must be strictly before the reference; an end equal to the reference
                    // still counts as not finished.
                    if (e.getTime() < finalDate.getTime()) {
                        // 当前时间在结束时间之后，说明课程已经结束了，显示回放
                        holder.llPlayFinishTodayCourse.setVisibility(View.VISIBLE);
                        holder.llPlayingTodayCourse.setVisibility(View.GONE);
                        holder.llAnnouncementsTodayCourse.setVisibility(View.GONE);
                        mData.get(position).setPlayStatus(1);
                        mData.get(position).setTime_difference(0);
                    } else {
                        // A start equal to the reference goes to the playing branch, not to the
                        // countdown.
                        if (finalDate.getTime() < s.getTime()) {
                            // 当前时间在开始时间之前，说明还没到上课时间，显示倒计时
                            holder.llPlayingTodayCourse.setVisibility(View.GONE);
                            holder.llAnnouncementsTodayCourse.setVisibility(View.VISIBLE);
                            holder.llPlayFinishTodayCourse.setVisibility(View.GONE);
                            mData.get(position).setPlayStatus(2);
                            // 计算倒计时时间
                            long timeDiff = s.getTime() - finalDate.getTime();
                            // Stored as an int of milliseconds, so it holds differences up to
                            // Integer.MAX_VALUE ms, about 24.8 days.
                            mData.get(position).setTime_difference((int) timeDiff);

                            // 如果还有倒计时时间，启动倒计时
                            if (timeDiff > 0) {
                                // 先设置初始显示时间
                                holder.tvCountdownTime.setText(formatCountdown(timeDiff));

                                // 创建并启动倒计时
                                holder.countDownTimer = new CountDownTimer(timeDiff, INTERVAL) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        // 更新 UI
                                        holder.tvCountdownTime.setText(formatCountdown(millisUntilFinished));
                                    }

                                    @Override
                                    public void onFinish() {
                                        // 倒计时结束，确保在有效范围内
                                        if (position >= 0 && position < mData.size()) {
                                            // 更新 UI
                                            holder.tvCountdownTime.setText("已开始");
                                            holder.llAnnouncementsTodayCourse.setVisibility(View.GONE);
                                            holder.llPlayingTodayCourse.setVisibility(View.VISIBLE);
                                            holder.llPlayFinishTodayCourse.setVisibility(View.GONE);
                                            mData.get(position).setPlayStatus(3);  // 更新为上课中状态
                                        }
                                    }
                                }.start();
                            } else {
                                // 倒计时已结束，隐藏倒计时文本
                                holder.tvCountdownTime.setVisibility(View.GONE);
                            }
                            Log.e(TAG, "onBindViewHolder: " + timeDiff);
                        } else {
                            // 当前时间在结束时间之前，说明课程已经开始了，显示播放
                            holder.llPlayingTodayCourse.setVisibility(View.VISIBLE);
                            holder.llAnnouncementsTodayCourse.setVisibility(View.GONE);
                            holder.llPlayFinishTodayCourse.setVisibility(View.GONE);
                            // 播放动画
                            holder.animationView.setAnimation("playing.json");
                            holder.animationView.playAnimation();
                            holder.animationView.setSpeed(1f);
                            mData.get(position).setPlayStatus(3);
                        }
                    }
                } else {
                    holder.llPlayingTodayCourse.setVisibility(View.GONE);
                    holder.llAnnouncementsTodayCourse.setVisibility(View.GONE);
                    holder.llPlayFinishTodayCourse.setVisibility(View.GONE);
                    mData.get(position).setPlayStatus(4);
                }
                Log.e(TAG, "onBindViewHolder: " + playStatus);
            } catch (ParseException e) {
                // The unchecked rethrow is caught by the outer catch, so a bad date string ends in
                // the fallback title and count rather than a crash.
                throw new RuntimeException(e);
            }

            holder.llRecordedBroacast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's position at click time instead of the bound position,
                    // which can be stale after items are inserted or removed.
                    int clickPosition = holder.getAdapterPosition();
                    // 如果 position 无效，直接返回
                    if (clickPosition == RecyclerView.NO_POSITION) return;

                    // 安全检查
                    if (listener != null && mData != null
                            && clickPosition < mData.size()
                            && mData.get(clickPosition) != null) {
                        // Items of type 1 never reach the listener; they get a long toast instead.
                        if (mData.get(clickPosition).getType() != 1) {
                            listener.onItemClick(v, clickPosition);
                        } else {
                            Toast.makeText(context, "直播开发中...", Toast.LENGTH_LONG).show();
                        }
                        Log.e(TAG, "onClick播放状态: " + playStatus);
                    }
                }
            });
        } catch (Exception e) {
            // Every failure while binding ends here, including the rethrown parse error and
            // number-format errors, so only the title and count fall back.
            Log.e(TAG, "数据绑定异常: " + e.getMessage());
            // 设置默认显示，避免崩溃
            holder.tvRecordedBroacastTitle.setText("课程信息加载中...");
            holder.tvRecordedBroadcastNumber.setText("0");
        }
    }

    /**
     * 格式化倒计时显示
     * 参考示例：距开始6小时 / 距开始56:50 / 距开始11秒
     */
    private String formatCountdown(long millis) {
        // Integer division truncates, so anything below 1000 ms becomes 0 seconds and returns the
        // "about to start" text.
        long seconds = millis / 1000;

        if (seconds <= 0) {
            return "即将开始";
        }

        // Example: 7,300,000 ms is 7300 s, shown as 2 hours because the hours are floored; 3410 s
        // shows as 56:50, and 11 s shows as 11 seconds.
        if (seconds >= 3600) {
            // 大于等于1小时：显示小时数
            long hours = seconds / 3600;
            return "距开始" + hours + "小时";
        } else {
            // 小于1小时：显示分:秒 或 仅秒数
            long minutes = seconds / 60;
            long remainingSeconds = seconds % 60;

            if (minutes > 0) {
                // 大于等于1分钟：显示分:秒
                return "距开始" + minutes + ":" + String.format("%02d", remainingSeconds);
            } else {
                // 小于1分钟：仅显示秒
                return "距开始" + remainingSeconds + "秒";
            }
        }
    }


    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // 行被回收（列表被移除时也会回收全部行）时停止它的倒计时
        if (holder.countDownTimer != null) {
            // Without this, a timer could keep ticking after its row leaves the screen and write
            // into a holder rebound to another item.
            holder.countDownTimer.cancel();
            holder.countDownTimer = null;
        }
    }

    @Override
    public int getItemCount() {
        // Size of the list at call time; whoever changes the list must notify the adapter
        // afterwards.
        return mData.size();
    }


    /**
     * Looks up the row's views once per inflated layout; countDownTimer belongs to the holder and
     * is cleared on every bind and on recycling.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvRecordedBroacastTitle;
        LinearLayout llRecordedBroacast;
        ImageView ivLastTime;
        TextView tvRecordedBroadcastNumber;
        TextView tvPlayInvalidation;
        private LottieAnimationView animationView;
        private LinearLayout llPlayingTodayCourse;
        private LinearLayout llAnnouncementsTodayCourse;
        TextView tvCountdownTime;
        private LinearLayout llPlayFinishTodayCourse;
        CountDownTimer countDownTimer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvRecordedBroacastTitle = itemView.findViewById(R.id.tv_recorded_title);
            llRecordedBroacast = itemView.findViewById(R.id.ll_recorded_broadcast);
            ivLastTime = itemView.findViewById(R.id.iv_last_time);
            tvRecordedBroadcastNumber = itemView.findViewById(R.id.tv_recorded_broadcast_number);
            tvPlayInvalidation = itemView.findViewById(R.id.tv_play_invalidation);
            animationView = itemView.findViewById(R.id.lottieAnimationView);
            llPlayingTodayCourse = itemView.findViewById(R.id.ll_playing_today_course);
            llAnnouncementsTodayCourse = itemView.findViewById(R.id.ll_announcements_today_course);
            tvCountdownTime = itemView.findViewById(R.id.tv_countdown_time);
            llPlayFinishTodayCourse = itemView.findViewById(R.id.ll_play_finish_today_course);
        }
    }


    // 点击事件接口
    public interface OnItemClickListener {
        /**
         * Receives the clicked row view and the holder's adapter position at click time.
         */
        void onItemClick(View view, int position);
    }
}
