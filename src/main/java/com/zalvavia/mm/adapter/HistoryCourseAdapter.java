/*
 * Binds course history entries into cards, each with a title, lecturer, top-rounded thumbnail and
 * one of four status panels. The panel is chosen by comparing the entry's start, end and last-play
 * timestamps against a reference time. That reference is the "finalTime" string stored in the
 * "userInfo" preferences, or the current Shanghai time when that string is empty. onBindViewHolder
 * writes the chosen status code back into the list item, and for upcoming entries also the
 * milliseconds until start, then starts a per-row CountDownTimer whose text comes from
 * formatCountdown. onBindViewHolder and onViewRecycled both cancel the holder's timer, so a
 * countdown from an earlier binding stops before the row is shown again.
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
import com.zalvavia.mm.bean.HistoryListBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class HistoryCourseAdapter extends RecyclerView.Adapter<HistoryCourseAdapter.ViewHolder> {
    private static final String TAG="HistoryCourseAdapter";
    /**
     * Used for display metrics, the "userInfo" preferences and the toast shown on click.
     */
    private Context context;
    /**
     * May be null, in which case row clicks do nothing.
     */
    private OnItemClickListener listener;
    /**
     * The caller's list, kept by reference. Binding writes playStatus back into its items: 1 with
     * the finish panel, 2 with the announcement panel, 3 with the playing panel, 4 with
     * llPlayDown. It also writes time_difference, so other code reading the items sees the state
     * of the last bind.
     */
    private List<HistoryListBean.Data.List> mData;
    private int playStatus;
    /**
     * Each scheduled row keeps its own countdown in its holder. Rebinding or recycling the row
     * cancels it.
     */
    private static final long INTERVAL = 1000; // 定时器回调间隔，1秒

    public HistoryCourseAdapter(Context context,List<HistoryListBean.Data.List> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_course, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") int position) {

        // A holder rebound to another position still owns the timer from its previous binding.
        // Stopping it first keeps that timer from overwriting this row's countdown text or panels.
        if (holder.countDownTimer != null) {
            holder.countDownTimer.cancel();
            holder.countDownTimer = null;
        }
        holder.tvHistoryTitle.setText(mData.get(position).getCourse_info().getTitle());
        holder.tvHistoryTeacher.setText(mData.get(position).getLecturer_name());

        // 定义8dp的圆角，在布局中设置8dp， 在代码中设置，需要乘以系数
        float radiusInPixels = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8, // 8dp
                context.getResources().getDisplayMetrics()
        );
        // The 8dp radius is scaled by screen density, for example 8 × 3.0 = 24px, truncated to
        // int, and applied to the top corners only.
        Glide.with(holder.ivHistory.getContext())
                .load(mData.get(position).getCourse_info().getThumbnail())
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation((int) radiusInPixels, 0, RoundedCornersTransformation.CornerType.TOP))) // 设置上方圆角
                .into(holder.ivHistory);

        //当前时间
        SharedPreferences sharedPreferencesFinalTime = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // A non-empty stored value replaces the clock, so every row is compared against the same
        // fixed time. It must use the yyyy-MM-dd HH:mm:ss pattern, or the parse below throws.
        String getFinalTime = sharedPreferencesFinalTime.getString("finalTime", "");//String类型
        String currentTime=getFinalTime;
        // With no stored value, the current instant is formatted in Asia/Shanghai. Milliseconds
        // are dropped, so it compares at whole-second resolution like the entry times.
        if(TextUtils.isEmpty(getFinalTime)) {
            //取当前时间
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf1.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));;
            currentTime = sdf1.format(new Date());
        }
        //结束时间戳
        long endTime = Long.parseLong(mData.get(position).getEnd_datetime() + "") * 1000L;
        // Entry times arrive as epoch seconds, multiplied by 1000 above, and are formatted to
        // Shanghai wall-clock strings, then parsed back below with the same pattern. A non-numeric
        // timestamp throws NumberFormatException, which the ParseException handler does not catch.
        SimpleDateFormat simD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simD.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String getdates1 = simD.format(new Date(endTime));

        // 设置时区为北京时间（UTC+8）
        //开始时间戳
        long beginTime = Long.parseLong(mData.get(position).getStart_datetime() + "") * 1000L;
        SimpleDateFormat simD1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simD1.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String getBeginTime = simD.format(new Date(beginTime));

        //验证最后一次播放
        long lasterPlayTime = Long.parseLong(mData.get(position).getLave_lang_at() + "") * 1000L;
        // getLave_lang_at is converted the same way; its value alone decides whether the status 4
        // branch is taken.
        SimpleDateFormat simD2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simD2.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String getLasterPlayTime = simD2.format(new Date(lasterPlayTime));

//            简单的时间比较
        try {
            // The three entry strings were just formatted with this pattern and zone, so a parse
            // failure here comes from a malformed stored finalTime.
            Date dateEndTime = simD.parse(getdates1);
            Date currentTimed = simD.parse(currentTime);
            Date dateBeginTime = simD.parse(getBeginTime);
            Date datelasterPlayTime = simD.parse(getLasterPlayTime);
            Log.e(TAG, "onBindViewHolder当前时间: " +currentTimed.getTime());
            Log.e(TAG, "onBindViewHolder开始i时间: " +dateBeginTime.getTime());
            Log.e(TAG, "onBindViewHolder结束时间: " +dateEndTime.getTime());
            //有播放记录
            if (datelasterPlayTime.getTime()>currentTimed.getTime()){
                //结束时间小于当前时间，播放结束
                if(dateEndTime.getTime()<currentTimed.getTime()){
                    // The last-play time is after the reference time and the end time is before
                    // it. Only the finish panel shows, visits are shown as a study count, and
                    // time_difference is cleared to 0.
                    holder.llPlayFinishTodayCourse.setVisibility(View.VISIBLE);
                    holder.llPlayingTodayCourse.setVisibility(View.GONE);
                    holder.llAnnouncementsTodayCourse.setVisibility(View.GONE);
                    holder.llPlayDown.setVisibility(View.GONE);
                    mData.get(position).setPlayStatus(1);
                    holder.tvHistoryPerson.setText(mData.get(position).getVisits()+"次学习");
                    //播放结束
                    mData.get(position).setTime_difference(0);
                }else {
//                        当前时间小于开始时间，预约
                    if (currentTimed.getTime()<dateBeginTime.getTime()){
                        // The reference time is at or before the end and before the start, so the
                        // announcement panel shows and visits are shown as a reservation count.
                        holder.llPlayingTodayCourse.setVisibility(View.GONE);
                        holder.llAnnouncementsTodayCourse.setVisibility(View.VISIBLE);
                        holder.llPlayFinishTodayCourse.setVisibility(View.GONE);
                        holder.llPlayDown.setVisibility(View.GONE);
                        //预约
                        mData.get(position).setPlayStatus(2);
                        holder.tvHistoryPerson.setText(mData.get(position).getVisits()+"人预约");
                    // Example: begin 10:00:00 and reference 09:58:30 give 90000 ms, so the row
                    // first shows 距开始1:30 and the timer runs for those 90000 ms.
                    long timeDifference = dateBeginTime.getTime()- currentTimed.getTime();
                        //计算时间差
                        mData.get(position).setTime_difference((int) timeDifference);
                    // 如果时间差大于0，设置倒计时
                        if (timeDifference > 0) {
                            // 首先设置初始时间，避免闪烁
                            holder.tvCountdownTime.setText(formatCountdown(timeDifference));
                            
                            // 创建并启动新的倒计时
                            holder.countDownTimer = new CountDownTimer(timeDifference, INTERVAL) {
                                // The initial text is set before start so the row is not blank
                                // until the first tick. Each tick reformats the remaining
                                // milliseconds, so the text switches format as it crosses the hour
                                // and minute thresholds.
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // 每次倒计时更新时调用
                                    holder.tvCountdownTime.setText(formatCountdown(millisUntilFinished));
                                }

                                // At zero the row switches to the playing panel and status 3
                                // without a rebind. The lottie animation is not started here,
                                // unlike the bound playing branch. The position is the one
                                // captured at bind time.
                                @Override
                                public void onFinish() {
                                    // 倒计时结束时调用
                                    holder.tvCountdownTime.setText("已开始");
                                    
                                    // 显示直播或播放状态
                                    holder.llAnnouncementsTodayCourse.setVisibility(View.GONE);
                                    holder.llPlayingTodayCourse.setVisibility(View.VISIBLE);
                                    holder.llPlayFinishTodayCourse.setVisibility(View.GONE);
                                    
                                    // 这里更新数据模型
                                    mData.get(position).setPlayStatus(3);
                                }
                            }.start();
                        } else {
                            // 时间已到，隐藏倒计时
                            holder.tvCountdownTime.setVisibility(View.GONE);
                        }
                        // Logs the milliseconds until start that the countdown was built from.
                        Log.e(TAG, "onBindViewHolder: "+timeDifference );

                    }else {
                        //结束时间大于当前时间，大于开始时间，播放点播
                        holder.llPlayingTodayCourse.setVisibility(View.VISIBLE);
                        holder.llAnnouncementsTodayCourse.setVisibility(View.GONE);
                        holder.llPlayFinishTodayCourse.setVisibility(View.GONE);
                        holder.llPlayDown.setVisibility(View.GONE);
                        holder.animationView.setAnimation("playing.json");
                        holder.animationView.playAnimation();
                        holder.animationView.setSpeed(1f);
                        holder.tvHistoryPerson.setText(mData.get(position).getVisits()+"次学习");
                        //正在直播
                        mData.get(position).setPlayStatus(3);
                    }
                }
            } else {
//                    结束
                mData.get(position).setPlayStatus(4);
                // Reached whenever the last-play time is not after the reference time, whatever
                // the start and end times; only llPlayDown shows.
                holder.llPlayDown.setVisibility(View.VISIBLE);
                holder.llPlayingTodayCourse.setVisibility(View.GONE);
                holder.llAnnouncementsTodayCourse.setVisibility(View.GONE);
                holder.llPlayFinishTodayCourse.setVisibility(View.GONE);
            }
            // The handler goes on llRecordedHistory, not the whole item, and is reset on every
            // bind so it carries the current position. Entries of type 1 get a toast instead of a
            // callback.
            holder.llRecordedHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        if (mData.get(position).getType() != 1){
                            listener.onItemClick(v, position);
                        }else {
                            Toast.makeText(context, "直播开发中...", Toast.LENGTH_LONG).show();
                        }

                    }
                }
            });
        }catch (ParseException e){
            // A parse failure is rethrown unchecked, so it propagates out of the bind.
            throw new RuntimeException(e);
        }
        Log.e(TAG, "onBindViewHolder: " + playStatus );

    }

    /**
     * 格式化倒计时显示
     * @param millis 毫秒
     * @return 格式化后的时间字符串
     */
    private String formatCountdown(long millis) {
        // Integer division drops the sub-second remainder, so 59999 ms shows as 59 seconds.
        long seconds = millis / 1000;
        
        // 如果时间已经到0或负数，显示"即将开始"
        if (seconds <= 0) {
            return "即将开始";
        }
        
        // 根据时间长短选择不同的格式
        if (seconds < 60) {
            // 小于1分钟，显示秒
            return "距开始" + seconds + "秒";
        } else if (seconds < 3600) {
            // 小于1小时，显示分钟和秒
            long minutes = seconds / 60;
            // Example: 125000 ms is 125 s, that is 2 minutes 5 seconds, shown as 距开始2:05 with the
            // seconds zero-padded to two digits.
            seconds = seconds % 60;
            return "距开始" + minutes + ":" + String.format("%02d", seconds);
        } else {
            // 大于1小时，显示小时数
            long hours = seconds / 3600;
            // Hours are truncated, not rounded. 7199999 ms is 7199 s and shows 距开始1小时 until it
            // falls below 3600 s, after which the minute format takes over.
            return "距开始" + hours + "小时";
        }
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // 行被回收（列表被移除时也会回收全部行）时停止它的倒计时
        if (holder.countDownTimer != null) {
            holder.countDownTimer.cancel();
            holder.countDownTimer = null;
        }
    }

    @Override
    public int getItemCount() {
        // Reads the caller's list directly, so changes to it appear only after the adapter is
        // notified.
        return mData.size();
    }

    /**
     * Holds the card's views plus the CountDownTimer of its current binding, which the adapter
     * creates, cancels and clears.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvHistoryTitle;
        TextView tvHistoryTeacher;
        LinearLayout llRecordedHistory;
        ImageView ivHistory;
        TextView tvHistoryPerson;
        private LinearLayout llPlayingTodayCourse;
        private LinearLayout llAnnouncementsTodayCourse;
        private LottieAnimationView animationView;
        private LinearLayout llPlayFinishTodayCourse;
        private LinearLayout llPlayDown;
        TextView tvCountdownTime;
        /**
         * Set only for upcoming rows. It stays set after finishing until the next bind or recycle
         * clears it.
         */
        CountDownTimer countDownTimer;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvHistoryTitle = itemView.findViewById(R.id.tv_history_title);
            tvHistoryTeacher = itemView.findViewById(R.id.tv_history_teacher);
            llRecordedHistory = itemView.findViewById(R.id.ll_recorded_history);
            ivHistory =itemView.findViewById(R.id.iv_history);
            tvHistoryPerson = itemView.findViewById(R.id.tv_history_person);
            animationView = itemView.findViewById(R.id.lottieAnimationView);
            llPlayingTodayCourse = itemView.findViewById(R.id.ll_playing_today_course);
            llAnnouncementsTodayCourse = itemView.findViewById(R.id.ll_announcements_today_course);
            tvCountdownTime = itemView.findViewById(R.id.tv_countdown_time);
            llPlayFinishTodayCourse = itemView.findViewById(R.id.ll_play_finish_today_course);
            llPlayDown = itemView.findViewById(R.id.ll_play_down);
        }
    }

    /**
     * Called with the bound position, only for rows whose type is not 1.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
