package com.zalvavia.mm.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.bean.CourseMessageInfoBean;
import com.zalvavia.mm.websocket.CourseWebSocketDelegate;
import com.zalvavia.mm.websocket.SocketClientService;

//课程详情
public class CourseMessageInfoActivity extends BaseActivity {
    //课程播放状态0：未开始   1：回放     2：等待观看  3：直播

    private int columnCoursePlanId, userId, courseId, playStatus, playType,  identification;
    private TextView tvToastId, tvTitle, tvInvalidTitle, tvRating, tvRatingMessage, tvEvaluatePerson, tvToast;

    private VideoView vvVideo;
    private RelativeLayout rlAnswer, rlAnswerFinish, rlAnswerNoRed, rlAnswerFinishError, rlAnswerFinishRed;

    private int playTime;
    private RatingBar rbEvaluate;
    private MediaController mediaController;
    private int timeDifference;
    private LinearLayout llTimePlay;
    private LinearLayout llInvalidVideo, llNoInvalidVideo;
    private Intent intent, bindIntent;
    private CourseWebSocketDelegate courseWebSocket;
    private boolean isActivityPaused = false;
    private boolean isAgainTime = false;

    // 标记是否需要恢复倒计时
    private boolean wasCountDownRunning = false;

    // ===== 用于保存/恢复播放状态的变量 =====
    boolean shouldPlayVideo = true;//是否真正播放（时间到）
    /**
     * Kept in ms, the same unit as playTime.
     */
    private int maxPlayedPosition = 0;//最大播放进度（防止拖动）
    private boolean isCountdownFinished = false;//倒计时是否已完成
    private boolean isCountDownRestored = false;//防止重复调用 resumeCountDownForAnswerTab


    // 一次性强制清零进度标志
    private boolean mForceClearProgressThisSession = false;

    /**
     * Status from the previous response, used to spot a switch from waiting or live into replay.
     */
    private int previousPlayStatus = 0;

    /**
     * True when the server reports a completed playback, which opens the full seek range.
     */
    private boolean isPlaybackCompleted = false;

    /**
     * Applies one course-detail response. A null bean changes nothing. Code 200 connects the
     * course socket and then updates the screen on the UI thread. Any other code shows the
     * invalid-course panel with the server message.
     */
    private void updateCourseDetailUI(final CourseMessageInfoBean courseMessageInfoBean) {
        Log.d("CourseMessageInfoActivity", "当前 courseId = " + courseId + ", 来源: " + (getIntent().getData() != null ? "H5" : "APP"));

        if (courseMessageInfoBean != null) {
            int code = courseMessageInfoBean.getCode();
            Log.e("CourseMessageInfoActivity", "updateCourseDetailUI: " + code);

            if (code == 200) {
                //连接deviceId 推送
                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                int savedUserId = sharedPreferences.getInt("ID", 0);
                String deviceId = sharedPreferences.getString("deviceId", "");
                // Runs on the calling thread before the UI work. It uses the user ID saved in
                // preferences, not the userId field, and an empty deviceId when none is saved.
                courseWebSocket.connect(savedUserId, deviceId, courseId, columnCoursePlanId);

                // Views may be touched only on the UI thread, and this response can arrive on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 强制：把服务器返回的 progress_times 改成 0（在任何使用之前执行）
                        if (mForceClearProgressThisSession) {
                            // The clearing runs before anything below reads progress_times. The
                            // flag is set further down, after this step, so a live-to-replay
                            // switch clears progress only on the next response, not the one that
                            // detected it.
                            if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                                Log.d("CourseMessageInfoActivity", "首次进入，强制把服务器 progress_times 改成 0");
                                courseMessageInfoBean.getData().setProgress_times(0);
                            }
                        }

                        SharedPreferences userSP = getSharedPreferences("userInfo", MODE_PRIVATE);

                        // The cached total is used only when it is positive; otherwise the
                        // non-positive server value stays.
                        if (courseMessageInfoBean.getData().getResource_total_times() <= 0) {
                            // 如果接口返回的值无效，尝试从缓存读取
                            int cachedTotalTimes = userSP.getInt("resource_total_times", 0);
                            if (cachedTotalTimes > 0) {
                                courseMessageInfoBean.getData().setResource_total_times(cachedTotalTimes);
                            }
                        }
                        // 1:回放、2:等待观看、3:直播
                        if (playStatus == 0) {
                            long startTime = courseMessageInfoBean.getData().getStart_datetime() * 1000L;
                            long serverTime = Long.parseLong(courseMessageInfoBean.getTime());
                            int totalDuration = courseMessageInfoBean.getData().getResource_total_times();
                            int times = courseMessageInfoBean.getData().getTimes();

                            // Start time is in seconds and scaled to ms, and the server time is
                            // read as a decimal ms string; Long.parseLong throws on anything else.
                            // Multiplying by 1000L keeps the sum in long. Example: start 1,000,000
                            // ms, 3600 s long, so the live part is over once server time passes
                            // 4,600,000 ms.
                            if (startTime > 0 && totalDuration > 0 && serverTime > startTime + totalDuration * 1000L) {
                                // 直播已结束 → 切换到回放
                                playStatus = 1;
                                playTime = 0;
                                Log.d("CourseMessageInfoActivity", "直播已结束，强制设置为回放状态，进度重置为0（以服务器为准）");
                            } else {
                                if (startTime > serverTime) {
                                    playStatus = 2; // 等待观看（开课时间未到）
                                } else {
                                    // 课程可以观看，根据 times 判断
                                    if (times > totalDuration) {
                                        playStatus = 1;  // 观看时长完成 → 回放
                                    } else {
                                        playStatus = 3;  // 直播中
                                    }
                                }
                            }
                            Log.e("CourseMessageInfoActivity", "playStatusrun1111111111111: "+playStatus );



                            // 检测从非回放状态切换到回放，强制清零进度
                            if (previousPlayStatus != 0 && previousPlayStatus != 1 && playStatus == 1) {
                                Log.d("CourseMessageInfoActivity", "🎉 检测到直播→回放转换 (previousPlayStatus=" + previousPlayStatus + " -> playStatus=1)，强制清零");
                                mForceClearProgressThisSession = true;
                            }
                            previousPlayStatus = playStatus;
                        }
                        
                        // The activity may have closed while the request was in flight; stop
                        // before touching any view.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // Runs whatever playStatus arrived with, so a future start time always
                        // forces waiting, even for a status taken from the intent.
                        if (courseMessageInfoBean.getData().getStart_datetime() * 1000L > Long.parseLong(courseMessageInfoBean.getTime())) {
                            playStatus = 2;
                        }
                        getIsChangeBinding();
                        getCourseList(userId, courseMessageInfoBean.getData().getId(), courseMessageInfoBean.getData().getColumn_course_plan_id());
                        Log.e("CourseMessageInfoActivity", "run: userId:" + userId + "getId" + courseMessageInfoBean.getData().getId() + "getColumn_course_plan_id" + courseMessageInfoBean.getData().getColumn_course_plan_id());
                        if (courseMessageInfoBean.getData() != null) {
                            Log.e("CourseMessageInfoActivity", "当前播放状态: " + playStatus);
                            // These visibilities can be overwritten by the red-envelope block
                            // below, which runs later.
                            if (courseMessageInfoBean.getData().getIs_continue_answer()) {
                                rlAnswerFinishError.setVisibility(View.VISIBLE);
                                rlAnswer.setVisibility(View.GONE);
                                rlAnswerFinish.setVisibility(View.GONE);
                                rlAnswerNoRed.setVisibility(View.GONE);
                                rlAnswerFinishRed.setVisibility(View.GONE);
                            }

                            if (playStatus == 2) {     // 等待观看（待开课）
                                // 倒计时已完成时不再显示倒计时
                                if (isCountdownFinished) {
                                    llTimePlay.setVisibility(View.GONE);
                                } else {
                                    llTimePlay.setVisibility(View.VISIBLE);
                                }
                                shouldPlayVideo = false;
                                Log.d("CourseMessageInfoActivity", "等待播放状态，显示倒计时，设置不播放视频标志");
                            } else {
                                llTimePlay.setVisibility(View.GONE);
                            }
                            // 使用接口返回的数据判断播放类型
                            int complete_playback_at = courseMessageInfoBean.getData().getComplete_playback_at();
                            Log.e("CourseMessageInfoActivity", "completePlaybackAtrun1111111: "+complete_playback_at );
                            // Any completed playback, or replay status, gives playType 2;
                            // otherwise the controls are hidden and playType is 1.
                            if (complete_playback_at > 0) {
                                playType = 2;
                            } else {
                                Log.e("CourseMessageInfoActivity", "completePlaybackAtrun44444444: "+complete_playback_at );
                                if (playStatus == 1) {
                                    Log.e("CourseMessageInfoActivity", "completePlaybackAtrun222222222: "+complete_playback_at );
                                    vvVideo.setMediaController(new MediaController(CourseMessageInfoActivity.this));
                                    playType = 2;
                                } else {
                                    playType = 1;
                                    Log.e("CourseMessageInfoActivity", "completePlaybackAtrun33333333333: "+complete_playback_at );
                                    if (mediaController != null && mediaController.isShowing()) {
                                        mediaController.hide();
                                    }
                                }
                            }

                            // 更新播放时间参数
                            int total_times = courseMessageInfoBean.getData().getResource_total_times();
                            int progress_times = courseMessageInfoBean.getData().getProgress_times();
                            int times = courseMessageInfoBean.getData().getTimes();
                            
                            // 判断是否已完成回放（保存到成员变量）
                            isPlaybackCompleted = (courseMessageInfoBean.getData().getComplete_playback_at() > 0);
                            
                            if (playStatus == 1) {
                                // playTime is in ms, and so is maxPlayedPosition, the furthest
                                // point allowed. A finished replay opens the whole length, e.g.
                                // 1800 s gives 1,800,000 ms; otherwise the limit is the resume
                                // point.
                                int targetSeconds = calculatePlaybackStartPositionFromServer(courseMessageInfoBean);

                                playTime = targetSeconds * 1000;  // 转换为毫秒

                                if (isPlaybackCompleted) {
                                    // 完成回放 → 可自由拖动
                                    maxPlayedPosition = total_times * 1000;
                                } else {
                                    // 未完成回放 → 从当前播放位置开始
                                    maxPlayedPosition = playTime;
                                }
                                Log.d("CourseMessageInfoActivity", "录播进度确定: playTime=" + playTime + "ms, maxPlayedPosition=" + maxPlayedPosition + "ms");
                            }
                            else if (playStatus == 3) {
                                // Uses the device clock, not the server time. Example: a start
                                // 90,000 ms earlier gives 90 s, so playTime is 90,000 ms. Values
                                // of 0 or less, or at or past total_times, restart from 0.
                                long currentServerTime = System.currentTimeMillis();
                                long startTime = getLiveStartTime();

                                if (startTime > 0) {
                                    int liveElapsedSeconds = (int)((currentServerTime - startTime) / 1000);

                                    if (liveElapsedSeconds > 0 && liveElapsedSeconds < total_times) {
                                        playTime = liveElapsedSeconds * 1000;
                                        Log.d("CourseMessageInfoActivity", "直播回放：从" + liveElapsedSeconds + "s处开始");
                                    } else {
                                        playTime = 0;
                                    }
                                } else {
                                    playTime = 0;
                                }

                                maxPlayedPosition = playTime;
                            }

                            if (courseMessageInfoBean != null) {
                                Log.e("CourseMessageInfoActivity", "从H5获取到的: " + courseMessageInfoBean.getData().getId() + "columnCoursePlanId" + columnCoursePlanId);
                            }

                            Log.e("CourseMessageInfoActivity", "run: " + isActivityPaused);
                            // 非暂停状态时恢复进度
                            if (!isActivityPaused ) {
                                restoreVideoProgress();
                            }
                        }
                        Log.e("CourseMessageInfoActivity", "isAgainTime: " + isAgainTime);

                        // 设置红包领取状态显示逻辑
                        // 1 表示红包开启，其他状态都是未开启
                        if (courseMessageInfoBean.getData().getRed_envelope_state() == 1) {
                            //红包开启，再判断用户领取状态，不同的领取状态展示不同的界面
                            if (courseMessageInfoBean.getData().getUser_claim_red_envelope_state() == 0) {
                                if (courseMessageInfoBean.getData().getStem() != null) {
                                    if (courseMessageInfoBean.getData().getStem().getIs_right() != 0) {
                                        // 答对，显示领取红包窗口
                                        rlAnswerFinishRed.setVisibility(View.VISIBLE);
                                        rlAnswer.setVisibility(View.GONE);
                                        rlAnswerFinishError.setVisibility(View.GONE);
                                    } else {
                                        // Fewer than 3 wrong attempts keeps the answer card open;
                                        // from 3 on only the wrong-answer card shows.
                                        if (courseMessageInfoBean.getData().getStem().getAnswer_count() < 3) { // 小于3次，没答对，显示答题卡片
                                            rlAnswerFinishRed.setVisibility(View.GONE);
                                            rlAnswer.setVisibility(View.VISIBLE);
                                            rlAnswerFinishError.setVisibility(View.GONE);
                                        } else { // 3次及以上，直接显示答错卡片
                                            rlAnswerFinishRed.setVisibility(View.GONE);
                                            rlAnswer.setVisibility(View.GONE);
                                            rlAnswerFinishError.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    rlAnswerNoRed.setVisibility(View.GONE);
                                    rlAnswerFinish.setVisibility(View.GONE);
                                } else {//user_claim_red_envelope_state :0      stem: null
                                    rlAnswerFinishRed.setVisibility(View.GONE);
                                    rlAnswer.setVisibility(View.GONE);
                                    rlAnswerNoRed.setVisibility(View.GONE);
                                    rlAnswerFinish.setVisibility(View.GONE);
                                    rlAnswerFinishError.setVisibility(View.GONE);
                                }
                            } else if (courseMessageInfoBean.getData().getUser_claim_red_envelope_state() == 3) {
                                // 检查 SharedPreferences 中的支付状态
                                boolean isPaid = sharedPreferences.getInt("pay", 0) == 1;

                                if (isPaid) {
                                    // 已支付：显示 rlAnswerFinish
                                    rlAnswerFinishRed.setVisibility(View.GONE);
                                    rlAnswerFinish.setVisibility(View.VISIBLE);
                                    rlAnswerFinishError.setVisibility(View.GONE);
                                    rlAnswer.setVisibility(View.GONE);
                                } else {
                                    // 未支付：显示 rlAnswerFinishRed
                                    rlAnswerFinishRed.setVisibility(View.VISIBLE);
                                    rlAnswerFinish.setVisibility(View.GONE);
                                    rlAnswerFinishError.setVisibility(View.GONE);
                                    rlAnswer.setVisibility(View.GONE);
                                }

                                // 清除支付标记
                                SharedPreferences.Editor userEditor1 = userSP.edit();
                                userEditor1.remove("pay");
                                // commit writes synchronously, so the flag is gone before this
                                // runnable returns.
                                userEditor1.commit();
                            } else if (courseMessageInfoBean.getData().getUser_claim_red_envelope_state() == 5) {
                                rlAnswerFinishRed.setVisibility(View.GONE);
                                rlAnswerFinish.setVisibility(View.VISIBLE);
                                rlAnswerFinishError.setVisibility(View.GONE);
                            }
                        } else {//courseMessageInfoBean.getData().getRed_envelope_state() 非1    默认界面显示
                            rlAnswerFinishRed.setVisibility(View.GONE);
                            rlAnswer.setVisibility(View.GONE);
                            rlAnswerNoRed.setVisibility(View.GONE);
                            rlAnswerFinish.setVisibility(View.GONE);
                            rlAnswerFinishError.setVisibility(View.GONE);
                        }
                        if (courseMessageInfoBean.getData().getIs_rating() == 0) {
                            //显示评价
                            tvEvaluatePerson.setVisibility(View.VISIBLE);
                        } else {
                            tvEvaluatePerson.setVisibility(View.GONE);
                        }
                        // service_rating is in tenths, e.g. 45 gives 4.5 and "无可挑剔", 34 gives 3.4
                        // and "平平无奇".
                        float ratingValue = (float) (courseMessageInfoBean.getData().getService_rating() / 10.0f);//服务评分
                        Log.e("CourseMessageInfoActivity", "星级run: " + ratingValue);
                        tvRating.setText("" + ratingValue);
                        if (ratingValue >= 4.5) {
                            tvRatingMessage.setText("无可挑剔");
                        } else if (ratingValue >= 3.5) {
                            tvRatingMessage.setText("值得推荐");
                        } else if (ratingValue >= 2.5) {
                            tvRatingMessage.setText("平平无奇");
                        } else if (ratingValue >= 1.5) {
                            tvRatingMessage.setText("有待改进");
                        } else {
                            tvRatingMessage.setText("乏善可陈");
                        }

                        rbEvaluate.setRating(Float.parseFloat(String.valueOf(ratingValue)));

                        // 控制视频：回放时显示播放控制条
                        if (playStatus == 1) {

                            setupMediaController();
                        } else {
                            if (vvVideo != null) {
                                vvVideo.setMediaController(null);
                            }
                            if (mediaController != null) {
                                mediaController.hide();
                                mediaController = null;
                            }
                        }
                        Log.e("CourseMessageInfoActivity", "playStatusrun: " +playStatus );
                        // 计算开课时间差
                        long finalCourseTime = courseMessageInfoBean.getData().getStart_datetime() * 1000L;
                        long timeDiff = finalCourseTime - Long.parseLong(courseMessageInfoBean.getTime());
                        // Holds the gap in ms. Gaps above Integer.MAX_VALUE ms, about 24.8 days,
                        // do not fit this cast.
                        timeDifference = (int) timeDiff;

                        // This last check overrides the countdown visibility and shouldPlayVideo
                        // set earlier, including the isCountdownFinished branch: a future start
                        // always shows the countdown.
                        if (timeDiff > 0) {
                            // 课程未开始，显示倒计时，不播放视频
                            playStatus = 2;
                            llTimePlay.setVisibility(View.VISIBLE);
                            shouldPlayVideo = false;
                        } else {
                            // 课程已开始，隐藏倒计时，可以播放视频
                            llTimePlay.setVisibility(View.GONE);
                            shouldPlayVideo = true;
                        }
                        getStopTime();
                        int id = courseMessageInfoBean.getData().getId();
                        SharedPreferences.Editor editor = userSP.edit();
                        // Stored under lowercase "id", separate from the "ID" key that holds the
                        // user ID.
                        editor.putInt("id", id);
                        editor.commit();
                        if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                            getTimeCompare();
                        }
                        tvTitle.setText(courseMessageInfoBean.getData().getTitle());
                        tvInvalidTitle.setText(courseMessageInfoBean.getData().getTitle());

                        // 在参数设置完成后恢复倒计时（防止重复调用）
                        if (!isCountDownRestored && wasCountDownRunning) {
                            resumeCountDownForAnswerTab();
                        }
                    }
                });
            } else {
                // Shows the server message and the identification value on the invalid-course
                // panel.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CourseMessageInfoActivity.this, courseMessageInfoBean.getMessage(), Toast.LENGTH_LONG).show();
                        tvToast.setText(courseMessageInfoBean.getMessage());
                        tvToastId.setText("ID:" + identification); // 将ID转换为字符串
                        llInvalidVideo.setVisibility(View.VISIBLE);
                        llNoInvalidVideo.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the socket service if it is not already running.
     */
    private void bindService() {
        bindIntent = new Intent(this, SocketClientService.class);
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * A started service keeps running after every binding is released.
     */
    private void startSClientService() {
        intent = new Intent(this, SocketClientService.class);
        startService(intent);
    }
}
