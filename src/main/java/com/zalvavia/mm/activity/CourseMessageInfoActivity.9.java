package com.zalvavia.mm.activity;

import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.CommentAdapter;
import com.zalvavia.mm.bean.AddCommentBean;
import com.zalvavia.mm.bean.AnswerResultBean;
import com.zalvavia.mm.bean.CommentBean;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.CourseDetailBean;
import com.zalvavia.mm.bean.CourseLikeBean;
import com.zalvavia.mm.bean.CourseMessageInfoBean;
import com.zalvavia.mm.bean.EventBusMessageEvent;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.tool.Apitool;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class CourseMessageInfoActivity extends BaseActivity {
    private FrameLayout videoContainer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView tvAnswer,tvTime,tvPlayBackTime,tvAnswerNoRed;
    private RecyclerView rvComment;
    private CourseMessageInfoBean courseMessageInfoBean;
    private int userId, courseId, currentPosition;
    private int playTime;
    private VideoView vvVideo;
    private List<CommentBean.Data.List> commentList;
    private CommentBean commentBean;
    private CommentAdapter commentAdapter;
    private LinearLayout llPlayBack, llTimePlay;
    private CountDownTimer countDownTimer, countDownTimerTask;
    private int timeDifference; // 时间差（以毫秒为单位）
    private boolean isAgainTime = false;
    private boolean isVideoCompleted = false;
    private volatile boolean isRefreshingAfterCountdown = false;
    
    // 添加控制属性
    private int playStatus; // 2:等待播放状态，3:倒计时结束
    private boolean isCountdownFinished = false; // 添加字段标记倒计时是否结束
    private boolean isCountDownRestored = false; // 标记是否已恢复倒计时
    private boolean isPlaybackCompleted = false;

    /**
     * course_id is not part of the request. It is only passed on so the UI update has it. Comments
     * are fetched by user and column course plan.
     */
    private void getCourseList(Integer user_id, Integer course_id,Integer columnCoursePlanId) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        CourseDetailBean courseDetailBean = new CourseDetailBean();
        CourseDetailBean.Data data = new CourseDetailBean.Data(user_id, columnCoursePlanId, publicBean);
        courseDetailBean.setData(data);
        String url = Apitool.getCommentListUrl(); // 获取评论列表的URL

        // 发送加密的POST请求，直接使用Data对象
        sendEncryptedPostRequest(url, courseDetailBean.getData(), CommentBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object responseData) {
                Log.d("CourseMessageInfoActivity", "onResponse获取课程评论列表: " + responseData);
                if (responseData instanceof CommentBean) {
                    commentBean = (CommentBean) responseData;
                    updateCourseListUI(user_id, course_id, commentBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("CourseMessageInfoActivity", "onFailure获取课程评论列表: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("CourseMessageInfoActivity", "onError获取课程评论列表: " + error);
            }
        });
    }


    /**
     * Network callbacks may arrive off the main thread, so every view change here is posted with
     * runOnUiThread. A null bean is ignored with no message.
     */
    private void updateCourseListUI(Integer user_id, Integer course_id, CommentBean commentBean) {
        if (commentBean != null) {
            if (commentBean.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 解析评论数据
                        if (commentBean != null && commentBean.getData() != null) {
                            commentList = commentBean.getData().getList();
                            Log.d("CourseMessageInfoActivity", "解析后的评论数量: " + (commentList != null ? commentList.size() : 0));

                            // 初始化RecyclerView
                            rvComment.setLayoutManager(new LinearLayoutManager(CourseMessageInfoActivity.this));
                            commentAdapter = new CommentAdapter(CourseMessageInfoActivity.this, commentList);
                            rvComment.setAdapter(commentAdapter);
                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any code other than 200 shows the server's own message.
                        Toast.makeText(CourseMessageInfoActivity.this, commentBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private void getAddComment(Integer user_id, Integer course_id, String message, Integer parent_id, Integer column_course_plan_id, Float rating) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        AddCommentBean addCommentBean = new AddCommentBean();
        AddCommentBean.Data data = new AddCommentBean.Data(user_id, course_id, message, parent_id, rating, 0, column_course_plan_id, publicBean);
        addCommentBean.setData(data);
        String url = Apitool.getAddCommentUrl(); // 获取添加课程评论的URL

        // 发送加密的POST请求，直接使用Data对象
        sendEncryptedPostRequest(url, addCommentBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object responseData) {
                Log.d("CourseMessageInfoActivity", "onResponse添加课程评论: " + responseData);
                if (responseData instanceof CommentSuccessBean) {
                    CommentSuccessBean commentSuccessBean = (CommentSuccessBean) responseData;
                    updateAddCommentUI(user_id, course_id, commentSuccessBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("CourseMessageInfoActivity", "onFailure添加课程评论: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("CourseMessageInfoActivity", "onError添加课程评论: " + error);
            }
        });
    }


    private void updateAddCommentUI(Integer user_id, Integer course_id, CommentSuccessBean commentSuccessBean) {
        if (commentSuccessBean != null) {
            if (commentSuccessBean.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CourseMessageInfoActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                        // The refresh takes its ids from courseMessageInfoBean and not from the
                        // course_id argument, so the course detail must already be loaded here.
                        getCourseList(user_id, courseMessageInfoBean.getData().getId(),courseMessageInfoBean.getData().getColumn_course_plan_id());
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CourseMessageInfoActivity.this, commentSuccessBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }


    private void getCourseLike(Integer user_id,Integer course_id, int type, int comment_id) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        CourseLikeBean courseLikeBean = new CourseLikeBean();
        CourseLikeBean.Data data = new CourseLikeBean.Data(user_id,course_id, type, comment_id, publicBean);
        courseLikeBean.setData(data);
        String url = Apitool.getCourseLikeUrl(); // 获取课程点赞的URL

        // 发送加密的POST请求，直接使用Data对象
        sendEncryptedPostRequest(url, courseLikeBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object responseData) {
                Log.d("CourseMessageInfoActivity", "onResponse课程评论点赞: " + responseData);
                if (responseData instanceof CommentSuccessBean) {
                    CommentSuccessBean commentSuccessBean = (CommentSuccessBean) responseData;
                    updateCourseLikeUI(commentSuccessBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("CourseMessageInfoActivity", "onFailure课程评论点赞: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("CourseMessageInfoActivity", "onError课程评论点赞: " + error);
            }
        });
    }

    private void updateCourseLikeUI(CommentSuccessBean commentSuccessBean) {
        if (commentSuccessBean != null) {
            if (commentSuccessBean.getCode() == 200) {
                // 点赞成功后刷新评论列表
                getCourseList(userId, courseMessageInfoBean.getData().getId(),courseMessageInfoBean.getData().getColumn_course_plan_id());
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CourseMessageInfoActivity.this,commentSuccessBean.getMessage(),Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private void getStopTime() {
        // Any earlier countdown is cancelled first, so only one timer ever writes to tvTime or
        // fires onFinish.
        if (countDownTimerTask != null) {
            countDownTimerTask.cancel();
            countDownTimerTask = null;
        }
        // If the course detail has not loaded yet, no timer starts. The detail is requested and
        // the visit is recorded instead.
        if (courseMessageInfoBean == null || courseMessageInfoBean.getData() == null) {
            getCourseDetail(userId, courseId);
            getRecordList(userId, courseId);
        } else {
            // Counts down timeDifference milliseconds and ticks once a second. A duration of zero
            // or less makes CountDownTimer call onFinish at once from start(), before the
            // timeDifference check below runs.
            countDownTimerTask = new CountDownTimer(timeDifference, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // For example, 3725000 ms left gives 1 h, 2 min and 5 s, shown as "01:02:05".
                    // Hours do not wrap at 24.
                    long hours = millisUntilFinished / (1000 * 60 * 60);
                    long minutes = (millisUntilFinished % (1000 * 60 * 60)) / (1000 * 60);
                    long seconds = (millisUntilFinished % (1000 * 60)) / 1000;

                    tvTime.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                }

                @Override
                public void onFinish() {

                    // 避免重复触发
                    if (isRefreshingAfterCountdown) {
                        return;
                    }
                    isRefreshingAfterCountdown = true;
                    
                    // Only the waiting state moves to state 3. After this, the answer buttons stay
                    // disabled until enableAnswerButton() runs again.
                    if (playStatus == 2) {
                        // 如果当前是等待播放状态，切换到倒计时结束状态
                        playStatus = 3;
                        llTimePlay.setVisibility(View.GONE);
                        // 作答按钮置为不可用
                        if (tvAnswer != null) {
                            tvAnswer.setEnabled(false);
                            tvAnswer.setClickable(false);
                            tvAnswer.setBackgroundResource(R.drawable.rounded_shape_background);
                            tvAnswer.setTextColor(Color.parseColor("#5c000000"));
                        }
                        if (tvAnswerNoRed != null) {
                            tvAnswerNoRed.setEnabled(false);
                            tvAnswerNoRed.setClickable(false);
                            tvAnswerNoRed.setBackgroundResource(R.drawable.rounded_shape_background);
                            tvAnswerNoRed.setTextColor(Color.parseColor("#5c000000"));
                        }
                    }
                    
                    // 在主线程中执行所有UI操作
                    mainHandler.postDelayed(() -> {
                        // 检查课程信息，直接播放课程链接
                        if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
                            String videoUrl = courseMessageInfoBean.getData().getLink_url();
                            if (!TextUtils.isEmpty(videoUrl)) {
                                videoplayer(videoUrl);
                            } else {
                                Log.e("CourseMessageInfoActivity", "倒计时结束但视频链接为空");
                                // 即使没有视频链接，也要更新UI
                                isCountdownFinished = true;
                                llTimePlay.setVisibility(View.GONE);
                                getCourseDetail(userId, courseId);
                            }
                        }
                        
                        // 重置flag，允许后续的重新获取
                        isRefreshingAfterCountdown = false;
                    }, 500); // 延迟500ms
                }
            }.start();
        }
        if(timeDifference<=0){
            Log.e("CourseMessageInfoActivity", "答题getTimeCompare: true");
            isAgainTime = true;

            // 时间已到时隐藏倒计时布局
            llTimePlay.setVisibility(View.GONE);

            // When the timer finished inside start(), a status of 2 has already become 3 here, so
            // playback is started from this branch too.
            if (playStatus != 2) {
                videoplayer(courseMessageInfoBean.getData().getLink_url());
            } else {
                Log.d("CourseMessageInfoActivity", "getStopTime: 当前为等待播放状态，不播放视频");
            }


        }else {
            Log.e("CourseMessageInfoActivity", "答题getTimeCompare: false");

            isAgainTime = false;
            // 即使isCountDownRestored为true，也需要根据playStatus设置UI
            runOnUiThread(() -> {
                if (llTimePlay != null) {
                    if (playStatus == 2) {
                        // 在等待播放状态下，只有当倒计时结束时才隐藏倒计时UI
                        // 其他时候保持显示状态
                        if (isCountdownFinished) {
                            llTimePlay.setVisibility(View.GONE);
                        } else {
                            llTimePlay.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            
            // A countdown that was already restored does not ask for the remaining time again.
            if (!isCountDownRestored) {
                getRemainingTime();
            }
        }
    }
    private  void showRandomTextView()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 检查容器尺寸是否有效
                if (videoContainer.getWidth() <= 0 || videoContainer.getHeight() <= 0) {
                    Log.d("TextViewDebug", "Container dimensions invalid: " +
                            videoContainer.getWidth() + "x" + videoContainer.getHeight());
                    return;
                }

                TextView textView = new TextView(CourseMessageInfoActivity.this);

                // 以用户ID作为水印文字
                textView.setText(""+userId);

                // 设置样式
                textView.setTextColor(Color.parseColor("#50ffffff")); // 半透明白色
                textView.setTextSize(6); // 更小的字体尺寸
                textView.setPadding(16, 8, 16, 8);
                textView.setGravity(Gravity.CENTER);

                // 设置布局参数
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );

                // 随机位置
                Random random = new Random();
                // The 200 and 100 px kept in reserve stop the label from running past the right
                // and bottom edges. For example, a 1080x608 container gives a left margin in [0,
                // 880) and a top margin in [0, 508).
                int maxX = videoContainer.getWidth() - 200; // 预留空间避免超出边界
                int maxY = videoContainer.getHeight() - 100;

                // 确保有足够的空间放置TextView
                if (maxX <= 0 || maxY <= 0) {
                    // 如果容器太小，使用固定位置
                    params.leftMargin = 100;
                    params.topMargin = 100;
                } else {
                    params.leftMargin = random.nextInt(maxX);
                    params.topMargin = random.nextInt(maxY);
                }

                textView.setLayoutParams(params);

                // 添加到视频容器中显示在视频上方
                videoContainer.addView(textView);

                // 3秒后自动消失
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoContainer.removeView(textView);
                    }
                }, 3000);
            }
        });
    }

    /**
     * This two-argument form records a visit. The three-argument form below submits an answer to a
     * different URL and expects AnswerResultBean back.
     */
    private void getRecordList(int userId, int courseId) {
        PublicBean publicBean = new PublicBean(deviceId, userId);
        UserInfoBean userInfoBean = new UserInfoBean();
        UserInfoBean.Data data = new UserInfoBean.Data(userId, courseId, publicBean);
        userInfoBean.setData(data);
        String url = Apitool.getRecordPlanVisitsUrl(); // 获取记录课程访问次数的URL

        // 发送加密的POST请求，直接使用Data对象
        sendEncryptedPostRequest(url, userInfoBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object responseData) {
                if (responseData instanceof CommentSuccessBean) {
                    Log.d("CourseMessageInfoActivity", "onResponse课程访问次数记录: " + responseData);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("CourseMessageInfoActivity", "onFailure获取访问次数: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("CourseMessageInfoActivity", "onError获取访问次数: " + error);
            }
        });
    }

    private void getPlayBackTime() {
        Log.d("CourseMessageInfoActivity", "=== 进入回放界面 ===");
        
        // 在进入回放界面前，上报视频总时长作为最终进度
        if (vvVideo != null) {
            // This local shadows the field. It holds the total duration, not the playback
            // position, so the last report marks the video as fully watched.
            int currentPosition = vvVideo.getDuration(); // 使用视频总时长作为最终进度
            // VideoView reports a non-positive duration when it does not know the length. In that
            // case nothing is reported.
            if (currentPosition > 0) {
                // For example, a duration of 185400 ms is reported as 185 s, for both the position
                // and the total.
                int finalProgress = currentPosition / 1000; // 转换为秒
                Log.d("CourseMessageInfoActivity", "回放界面 - 上报最终进度: " + finalProgress + "秒");
                sendFinalProgressReport(finalProgress, finalProgress);
            }
        }
        
        llPlayBack.setVisibility(View.VISIBLE);

        // 停止现有计时器
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // 设置10秒倒计时（10秒=10000毫秒）
        countDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (tvPlayBackTime != null) {
                    long seconds = millisUntilFinished / 1000;
                    tvPlayBackTime.setText(seconds + "s后自动重新播放");
                }
            }

            @Override
            public void onFinish() {
                // 重置播放状态，准备重新开始
                resetPlaybackForRestart();
                
                // 重新播放视频
                if (vvVideo != null) {
                    vvVideo.seekTo(0);
                    vvVideo.start();
                    llPlayBack.setVisibility(View.GONE);
                    Log.d("CourseMessageInfoActivity", "回放结束，从头开始播放");
                }
                
                // 重新启用答题按钮
                enableAnswerButton();
            }
        };

        countDownTimer.start();
    }
    
    /**
     * 重置播放状态，准备重新开始播放
     */
    private void resetPlaybackForRestart() {
        Log.d("CourseMessageInfoActivity", "=== 重置播放状态以便重新开始 ===");
        
        // 重置播放相关数据（进度由服务器管理）
        playTime = 0;
        currentPosition = 0;
        isPlaybackCompleted = false;
        isVideoCompleted = false;
        
        // 重新启动进度监控
        startProgressMonitoring();
        
        // 通过EventBus发送播放状态重置事件
        EventBus.getDefault().post(new EventBusMessageEvent(0, 0));
        
        Log.d("CourseMessageInfoActivity", "播放状态已重置，准备从头开始（进度由服务器管理）");
    }
    
    /**
     * 重置内存中的播放完成状态（本地不存储进度）
     */
    private void resetPlaybackProgressInSharedPreferences() {
        // Only the in-memory flag changes. Nothing is written to SharedPreferences.
        isPlaybackCompleted = false;
        Log.d("CourseMessageInfoActivity", "播放进度已重置（仅内存，本地不存储）");
    }

    /**
     * Returns the duration in milliseconds, or 0 if the source cannot be read or reports no
     * duration. A missing duration makes parseLong throw, and that is caught too.
     */
    private long getVideoAllTime(String videoPath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        long videoDuration=0;
        try {
            // 传入URL
            mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());

            // 获取视频的总时长(毫秒为单位)
            String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            videoDuration = Long.parseLong(time);
        } catch (Exception ex) {
            // 获取失败时返回0
            videoDuration = 0;
        } finally {
            // release() declares IOException, so it must be caught here. It is rethrown unchecked,
            // so a failed release still throws even after a duration was read.
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return  videoDuration;
    }

    /**
     * Sends the answer for this course. The result goes to updateRecordListUI, and failures are
     * only logged.
     */
    private void getRecordList(int userId, int courseId,String answer) {
        PublicBean publicBean = new PublicBean(deviceId, userId);
        UserInfoBean userInfoBean = new UserInfoBean();
        UserInfoBean.Data data = new UserInfoBean.Data(userId, courseId,answer, publicBean);
        userInfoBean.setData(data);
        String url = Apitool.getRecordPlanAnswerUrl(); // 获取记录课程答题提交的URL
        // 发送加密的POST请求，直接使用Data对象
        sendEncryptedPostRequest(url, userInfoBean.getData(), AnswerResultBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object responseData) {
                Log.d("CourseMessageInfoActivity", "onResponse获取课程答题提交: " + responseData);
                if (responseData instanceof AnswerResultBean) {
                    AnswerResultBean answerResultBean = (AnswerResultBean) responseData;
                    updateRecordListUI(answerResultBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("CourseMessageInfoActivity", "onFailure获取课程答题提交: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("CourseMessageInfoActivity", "onError获取课程答题提交: " + error);
            }
        });

    }
}
