/*
 * Lists live sessions. Each row shows a rounded cover, a title, an anchor name, a viewer count and
 * one of three status panels: scheduled, with a ticking countdown; playing, with a Lottie
 * animation; or finished. The countdown measures the scheduled start against a reference time
 * stored under finalTime in the userInfo preferences. When that value is empty, the current
 * Shanghai time is used instead. onBindViewHolder and onViewRecycled both cancel the holder's
 * timer, so an old countdown stops before its holder shows another row.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.LiveListSuccessBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class LiveBroadcastAdapter extends RecyclerView.Adapter<LiveBroadcastAdapter.ViewHolder>{
    private static final String TAG = "LiveBroadcastAdapter";
    private Context context;
    /**
     * The caller's list, held by reference; it may be null, and bind and getItemCount treat null
     * as empty.
     */
    private List<LiveListSuccessBean.Data.LiveList> mData;

    private static final long INTERVAL = 1000; // 1秒更新一次

    private OnItemClickListener listener;
    /**
     * Each scheduled row keeps its own countdown in its holder. Rebinding or recycling the row
     * cancels it.
     */

    public LiveBroadcastAdapter(Context context, List<LiveListSuccessBean.Data.LiveList> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
        Log.d(TAG, "Adapter构造函数调用，数据条数: " + (mData != null ? mData.size() : 0));
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder 调用，创建ViewHolder");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A reused holder may still run a timer from its previous row, and cancelling it first
        // stops that timer from overwriting this row's label. This runs before the bounds check,
        // so even an early return leaves no timer behind.
        if (holder.countDownTimer != null) {
            holder.countDownTimer.cancel();
            holder.countDownTimer = null;
        }
        // 边界检查
        if (mData == null || position >= mData.size()) {
            Log.e(TAG, "onBindViewHolder: 数据为空或位置越界");
            return;
        }

        LiveListSuccessBean.Data.LiveList liveList = mData.get(position);

        // Glide加载图片
        int radiusPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, context.getResources().getDisplayMetrics());

        // Only the top corners are rounded, by 8 dp converted to pixels.
        Glide.with(holder.ivClass.getContext())
                .load(mData.get(position).getCover())
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(radiusPixels, 0,
                        RoundedCornersTransformation.CornerType.TOP)))
                .into(holder.ivClass);

        // 基础数据绑定
        holder.tvClassTitle.setText(liveList.getTitle());
        holder.tvClassTeacher.setText(liveList.getAnchor_name() != null ?
                liveList.getAnchor_name() : "未知");
        // The count is appended to an empty string to make text; passing a bare int to setText
        // would be read as a string resource id.
        holder.tvClassStudyCount.setText(liveList.getViewer_count()+"");

        SharedPreferences timePrefs = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // This stored string is the reference "now" for the countdown, and it must match
        // yyyy-MM-dd HH:mm:ss because it is parsed with that pattern below.
        String finalTimeStr = timePrefs.getString("finalTime", "");
        // 如果 finalTime 为空，使用当前时间（北京时间）
        if (TextUtils.isEmpty(finalTimeStr)) {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat fallbackFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            fallbackFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            finalTimeStr = fallbackFormat.format(new Date());
        }

        // The start time is in Unix seconds. It is formatted in Shanghai time and parsed back with
        // the same formatter as the reference, so both Date values go through one pattern and one
        // zone before they are subtracted.
        long timestampInSeconds = Long.parseLong(mData.get(position).getScheduled_start_at()+"");

        // 将秒级时间戳转换为毫秒
        long timestampInMilliseconds = timestampInSeconds * 1000;

        // 定义日期格式和目标时区（北京时间）
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        // 格式化时间戳为北京时间字符串
        String dateStr = sdf.format(new Date(timestampInMilliseconds));
        try {
            // 将字符串转换为 Date 对象
            Date date = sdf.parse(finalTimeStr);
            Date date1 = sdf.parse(dateStr);

            //1-预约中 2-正在播放 其他-已结束
            if (mData.get(position).getStatus() == 1){
                holder.llPlayingTodayCourse.setVisibility(View.GONE);
                holder.llAnnouncementsTodayCourse.setVisibility(View.VISIBLE);
                holder.llPlayFinishTodayCourse.setVisibility(View.GONE);
                // A positive difference means the start is still ahead: a start 90 seconds after
                // the reference gives 90000 ms and the label 距开始1:30.
                long time = date1.getTime() - date.getTime();
                if (time > 0) {
                    // 格式化倒计时显示
                    String displayTime = formatCountdown(time);
                    holder.tvCountdownTime.setText(displayTime);
                    holder.tvCountdownTime.setVisibility(View.VISIBLE);

                    // From here on the timer counts down the computed difference on device time,
                    // firing once per INTERVAL and reformatting the remaining milliseconds on each
                    // tick.
                    holder.countDownTimer = new CountDownTimer(time, INTERVAL) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            String tickTime = formatCountdown(millisUntilFinished);
                            holder.tvCountdownTime.setText(tickTime);
                        }

                        @Override
                        public void onFinish() {
                            // 确保位置有效
                            if (position >= 0 && position < mData.size()) {
                                // When the countdown finishes, only its label is hidden; the
                                // scheduled panel stays visible until the row is bound again.
                                holder.tvCountdownTime.setVisibility(View.GONE);
                            }
                        }
                    }.start();
                } else {
                    // The countdown is hidden here and made visible again when a later bind of
                    // this holder has a future start.
                    holder.tvCountdownTime.setVisibility(View.GONE);
                }
            } else if (mData.get(position).getStatus() == 2) {
                holder.llPlayingTodayCourse.setVisibility(View.VISIBLE);
                holder.llAnnouncementsTodayCourse.setVisibility(View.GONE);
                holder.llPlayFinishTodayCourse.setVisibility(View.GONE);
                // The playing state loads playing.json from the app's assets through Lottie and
                // plays it at normal speed.
                holder.animationView.setAnimation("playing.json");
                holder.animationView.playAnimation();
                holder.animationView.setSpeed(1.0f);
            }
            else{
                // Any status other than 1 or 2 shows the finished panel.
                holder.llPlayingTodayCourse.setVisibility(View.GONE);
                holder.llAnnouncementsTodayCourse.setVisibility(View.GONE);
                holder.llPlayFinishTodayCourse.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
            // If either string does not match the pattern, the whole bind fails with an unchecked
            // exception wrapping the ParseException.
            throw new RuntimeException(e);
        }

        // 点击监听
        holder.itemView.setOnClickListener(v -> {
            // The listener receives the position captured when this row was bound.
            if (listener != null) {
                listener.onItemClick(v, position);
            }
        });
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
        // A null list yields zero rows.
        return mData != null ? mData.size() : 0;
    }

    // 格式化倒计时显示
    private String formatCountdown(long millisUntilFinished) {
        // Truncates to whole seconds, then picks a format by size. For example, 7200000 ms gives
        // 距开始2小时 (hours only, leftover minutes dropped), 125000 gives 距开始2:05, 45000 gives 距开始45秒,
        // and anything under 1000 gives 即将开始.
        long totalSeconds = millisUntilFinished / 1000;

        if (totalSeconds <= 0) {
            return "即将开始";
        }

        if (totalSeconds >= 3600) {
            // 如果超过1小时，显示小时数
            long hours = totalSeconds / 3600;
            return "距开始" + hours + "小时";
        } else {
            // 如果小于1小时
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds % 60;

            if (minutes > 0) {
                // 显示分钟和秒
                return "距开始" + minutes + ":" + String.format("%02d", seconds);
            } else {
                // 只显示秒
                return "距开始" + seconds + "秒";
            }
        }
    }

    /**
     * Holds the row's views and the countdown timer currently running for it, if any; the
     * adapter's bind and recycle methods set and clear that timer.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvClassTitle;
        TextView tvClassTeacher;
        TextView tvClassStudyCount;
        TextView tvCountdownTime;
        CountDownTimer countDownTimer;
        TextView tvUpdata;
        ImageView ivClass;
        ImageView ivClassFree;
        ImageView ivClassMoney;
        private LinearLayout llPlayingTodayCourse;
        private LinearLayout llAnnouncementsTodayCourse;
        private LinearLayout llPlayFinishTodayCourse;
        private LottieAnimationView animationView;

        public ViewHolder(View itemView) {
            super(itemView);
            tvClassTitle = itemView.findViewById(R.id.tv_class_title);
            tvClassTeacher = itemView.findViewById(R.id.tv_class_teacher);
            tvClassStudyCount = itemView.findViewById(R.id.tv_class_study_count);
            tvUpdata = itemView.findViewById(R.id.tv_updata);
            ivClass = itemView.findViewById(R.id.iv_class);
            ivClassFree = itemView.findViewById(R.id.iv_class_free);
            ivClassMoney = itemView.findViewById(R.id.iv_class_money);
            animationView = itemView.findViewById(R.id.lottieAnimationView);
            llPlayingTodayCourse = itemView.findViewById(R.id.ll_playing_today_course);
            llAnnouncementsTodayCourse = itemView.findViewById(R.id.ll_announcements_today_course);
            tvCountdownTime = itemView.findViewById(R.id.tv_countdown_time);
            llPlayFinishTodayCourse = itemView.findViewById(R.id.ll_play_finish_today_course);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
