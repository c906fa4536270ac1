package com.zalvavia.mm.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.recyclerview.widget.RecyclerView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.SeriesCourseListAdapter;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SeriesColumnBean;
import com.zalvavia.mm.bean.SeriesColumnInfoBean;
import com.zalvavia.mm.bean.SeriesLessonsMessageBean;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.websocket.CourseWebSocketDelegate;
import com.zalvavia.mm.websocket.SocketClientService;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Lesson screen for a public course inside a series: plays the lesson video, shows ratings, intro
 * and chapter list, and reports watch progress over a WebSocket.
 */
public class SeriesLessonsMessageInfoActivity extends BaseActivity {

    // 服务相关
    private Intent bindIntent;
    private SocketClientService.SocketClientBinder binder;
    private SocketClientService sClientService;
    private EventBus eventBus;
    // 控制 WebSocket 上报状态
    private boolean wasPlaying = false;

    private View stickyContainer;
    private View stickyPlaceholder;

    // UI 组件
    private ImageView ivLove, ivCollect;

    private VideoView vvVideo;
    private HtmlTextView tvIntroduction;

    private TextView tvTitle;
    private TextView tvTeacherName;
    private TextView tvAverageRating;
    private TextView tvRatingConnect;
    private TextView tvPlayCount;
    private TextView tvLastClass;
    private RatingBar rbEvaluate;

    private RelativeLayout rlPlayShow;
    private RelativeLayout rlNoPlayShow;
    private RecyclerView rvClassChapter;
    private SeriesCourseListAdapter seriesCourseListAdapter;


    private MediaController mediaController;
    /**
     * Start position in milliseconds, picked from local progress first and server progress second.
     */
    private int playTime;
    private int seriesId;
    private int courseId;
    private int columnCoursePlanId;
    /**
     * Last known playback position in milliseconds; it is refreshed only while the video is
     * playing.
     */
    private int currentPosition;


    // 数据相关
    private SeriesColumnInfoBean seriesColumnInfoBean;
    private SeriesLessonsMessageBean seriesLessonsMessageBean;
    private int currentPage = 1;

    private boolean isLoading;
    private boolean hasMoreData;

    /**
     * Set when the course is unpaid (is_payment == 0). While it is set, getSeriesCourseInfo
     * returns before any request.
     */
    private boolean isPaymentBlocked = false;

    private Timer videoTimer;
    private Handler stateMonitorHandler;


    private CourseWebSocketDelegate courseWebSocket;

    private boolean watchInitSucceeded = false;  // 首次进入并成功上报 init
    private boolean isWatchInitRequesting = false;  // 是否正在请求中
    private boolean pendingFirstReportAfterConnect = false;  // 连接成功后需补发首报
    private boolean pauseAlreadyReported = false;  // 标记当前暂停状态是否已上报

    // 标记是否已播放完成（不再需要 WebSocket）
    private boolean isPlaybackCompleted = false;
    private boolean isActivityDestroyed = false; // 销毁标志位
    private boolean isSticky = false;
    private boolean isActivityPaused = false; // 记录Activity是否处于暂停状态

    private boolean wasPlayingBeforePause = false; // 应用切后台前是否在播放

    @Override
    protected void onPause() {
        super.onPause();
        isActivityPaused = true; // 标记Activity已暂停
        // 1. 隐藏进度条（优先处理UI，避免界面残留）
        if (mediaController != null && mediaController.isShowing()) {
            mediaController.hide();
        }

        // 2. 仅上报 pause（确保服务器知道暂停，避免状态不一致）
        if (!pauseAlreadyReported && !isPlaybackCompleted
                && this.watchInitSucceeded && courseWebSocket != null) {
            if (vvVideo != null) {
                // Milliseconds to whole seconds, truncated: 65400 ms reports 65.
                int progressSeconds = vvVideo.getCurrentPosition() / 1000;
                courseWebSocket.reportProgress("pause", progressSeconds);
                pauseAlreadyReported = true;
                Log.d("SeriesLessonsMessageInfoActivity", "onPause: pause 上报，进度=" + progressSeconds + "s");
            }
        }

        // 3. 重置状态标志（确保后续播放能正常触发 play 上报）
        wasPlaying = false;

        // While paused, the earlier position is kept, so a stopped player does not overwrite it.
        if (vvVideo != null && vvVideo.isPlaying()) {
            currentPosition = vvVideo.getCurrentPosition();
        }
        saveVideoProgress();

        // This must be read before pause() below, because isPlaying() is false afterwards.
        if (vvVideo != null && vvVideo.isPlaying()) {
            wasPlayingBeforePause = true; // 记录：暂停前正在播放
        } else {
            wasPlayingBeforePause = false;
        }
        // 先暂停视频播放，避免音频继续播放
        if (vvVideo != null && vvVideo.isPlaying()) {
            vvVideo.pause();
            updatePlayState(false);
        }
        // The report above must go out before this unbind.
        unbindWebSocketService();

        // 注销 EventBus
        if (eventBus != null && eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        // 取消定时器
        cleanupTimer();

        // 停止播放监控
        stopPlaybackStateMonitoring();

        if (!isPlaybackCompleted && watchInitSucceeded && courseWebSocket != null) {
            // 保持现状
        } else {
            Log.d("SeriesLessonsMessageInfoActivity", "onPause: 跳过 WebSocket 操作（已完成/未初始化）");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pendingFirstReportAfterConnect = false;

        // 先标记Activity已销毁
        isActivityDestroyed = true;

        // 释放网络连接资源
        if (courseWebSocket != null) {
            // Nulling the field makes every later courseWebSocket != null check skip, including
            // the connect in updateSeriesCourseInfoUI.
            courseWebSocket.disconnect();
            courseWebSocket = null;
        }

        // 停止并取消定时器
        if (videoTimer != null) {
            videoTimer.cancel();
            videoTimer = null;
        }

        // 隐藏并释放媒体控制器
        if (mediaController != null) {
            mediaController.hide();
            mediaController = null;
        }

        // 释放视频资源
        if (vvVideo != null) {
            vvVideo.stopPlayback();
            vvVideo = null;
        }

        // 解绑 WebSocket 服务
        unbindWebSocketService();

        // 注销EventBus
        if (eventBus != null && eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        // 清理其他资源
        cleanupTimer();
        stopPlaybackStateMonitoring();
        // A null token removes every pending callback and message on this handler.
        stateMonitorHandler.removeCallbacksAndMessages(null);

        Log.d("SeriesLessonsMessageInfoActivity", "Activity销毁，WebSocket服务已解绑（保持后台运行）");
    }

    /**
     * 解绑WebSocket服务
     */
    private void unbindWebSocketService() {
        Log.d("SeriesLessonsMessageInfoActivity", "开始解绑WebSocket服务");

        try {
            // unbindService throws IllegalArgumentException if the connection is not bound, which
            // is handled below.
            if (serviceConnection != null && bindIntent != null) {
                unbindService(serviceConnection);
                Log.d("SeriesLessonsMessageInfoActivity", "WebSocket服务已解绑");
            }
        } catch (IllegalArgumentException e) {
            // 服务可能已经解绑
            Log.w("SeriesLessonsMessageInfoActivity", "解绑服务时发生异常（可能已解绑）: " + e.getMessage());
        } catch (Exception e) {
            Log.e("SeriesLessonsMessageInfoActivity", "解绑服务异常: " + e.getMessage());
        } finally {
            // 清理引用但不主动维护服务生命周期
            binder = null;
            sClientService = null;
            bindIntent = null;
        }
    }

    private void getSeriesColumnInfo(Integer seriesId) {
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));

        SeriesColumnBean seriesColumnBean = new SeriesColumnBean();

        seriesColumnBean.setData(new SeriesColumnBean.Data(getPhoneUserId(), seriesId, publicBean));
        String url = Apitool.getSeriesColumnInfoUrl();

        sendEncryptedPostRequest(url, seriesColumnBean.getData(), SeriesColumnInfoBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d("SeriesLessonsMessageInfoActivity", "onResponse公开课栏目详情: " + response);
                if (response instanceof SeriesColumnInfoBean) {
                    seriesColumnInfoBean = (SeriesColumnInfoBean) response;
                    updateSeriesColumnInfoUI(seriesColumnInfoBean);
                    // Parameters are written to SharedPreferences before the service is notified
                    // or bound.
                    saveCourseParamsToSP();

                    if (sClientService != null) {
                        sClientService.notifyParamsReady();
                    } else {
                        // If no service instance is held yet, bind instead of notifying.
                        bindService();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("SeriesLessonsMessageInfoActivity", "onFailure公开课栏目详情: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {

                Log.d("SeriesLessonsMessageInfoActivity", "onError公开课栏目详情: " + errorMessage);
            }
        });
    }

    /**
     * 保存课程参数到 SharedPreferences
     */
    private void saveCourseParamsToSP() {
        if (seriesColumnInfoBean == null || seriesColumnInfoBean.getData() == null) {
            return;
        }

        SharedPreferences sharedPreferences = this.getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // 保存到 SP
        editor.putInt("id", seriesColumnInfoBean.getData().getId());
        // Column and plan ids are always stored as 0 for this screen. column_course_plan_id is
        // whatever was set by the last successful course info.
        editor.putInt("column_id", 0);  // 栏目的id
        editor.putInt("column_plan_id", 0);
        editor.putInt("column_course_plan_id", columnCoursePlanId);   // 课程的id
        editor.putInt("column_type", 2);   // 公开课的类型2
        // Stored in milliseconds, not seconds.
        editor.putInt("videoAllTime",currentPosition); // 当前播放位置
        // commit() writes synchronously, so the values are on disk when the service is notified
        // right after.
        editor.commit();
    }

    // 更新公开课栏目详情界面
    private void updateSeriesColumnInfoUI(SeriesColumnInfoBean seriesColumnInfoBean) {
        tvTeacherName.setText(seriesColumnInfoBean.getData().getLecturer_name());// 讲师名称

        if (seriesColumnInfoBean.getData().getUser_series_arr() != null) {
            // Course info is loaded only when the user has a series record. Without one, no course
            // is opened.
            getSeriesCourseInfo(seriesColumnInfoBean.getData().getUser_series_arr().getCourse_id());
        }


    }

    private void getSeriesCourseInfo(Integer courseId) {
        if (isPaymentBlocked) {
            Log.d("SeriesLessonsMessageInfoActivity", "当前处于付费拦截状态，跳过自动播放，courseId=" + courseId);
            return;
        }
        // 在使用 courseId 之前先保证 WebSocket 服务已连接
        ensureWebSocketServiceConnected();

        // 记录当前课程id并重置页码
        this.courseId = courseId;
        this.currentPage = 1;
        this.hasMoreData = true;
        this.isLoading = false;

        // 切换课程：重置上报状态标志
        resetReportStateForSwitchCourse();



        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));

        SeriesColumnBean seriesColumnBean = new SeriesColumnBean();

        seriesColumnBean.setData(new SeriesColumnBean.Data(getPhoneUserId(), courseId, publicBean));

        String url = Apitool.getSeriesCourseInfoUrl();

        sendEncryptedPostRequest(url, seriesColumnBean.getData(), SeriesLessonsMessageBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d("SeriesLessonsMessageInfoActivity", "onResponse公开课课程详情: " + response);

                if (response instanceof SeriesLessonsMessageBean) {
                    seriesLessonsMessageBean = (SeriesLessonsMessageBean) response;
                    updateSeriesCourseInfoUI(seriesLessonsMessageBean);
                    // courseId here is the method parameter captured by the callback, not the
                    // field. The field may already hold a different id from
                    // updateSeriesCourseInfoUI.
                    int targetCourseId = courseId;
                    int indexInList = findCourseIndexInList(targetCourseId);
                    if (indexInList >= 0) {
                        // Ten items per page: index 23 lands on page 3, index 9 on page 1.
                        int targetPage = (indexInList / 10) + 1;
                        // Only a course beyond the current page needs earlier pages loaded before
                        // highlighting and scrolling.
                        if (targetPage > currentPage) {
                            // 加载到指定页后再设置 adapter 并滚动
                            loadPagesUntil(targetPage, () -> {
                                if (seriesCourseListAdapter != null) {
                                    seriesCourseListAdapter.setCurrentPlayingId(targetCourseId);
                                }
                                scrollToCurrentPlayingCourse();
                            });
                            getSeriesCourseList(false);
                            return; // 已处理滚动
                        }
                    }
                    // 正常流程：加载第一页并设置 adapter，然后滚动
                    getSeriesCourseList(false);
                    // Posted so the highlight and scroll run after the list request is queued and
                    // the view has a pass to lay out.
                    rvClassChapter.post(() -> {
                        if (seriesCourseListAdapter != null) {
                            seriesCourseListAdapter.setCurrentPlayingId(courseId);
                        }
                        scrollToCurrentPlayingCourse();
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("SeriesLessonsMessageInfoActivity", "onFailure公开课课程详情: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d("SeriesLessonsMessageInfoActivity", "onError公开课课程详情: " + errorMessage);
                Toast.makeText(SeriesLessonsMessageInfoActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void updateSeriesCourseInfoUI(SeriesLessonsMessageBean seriesLessonsMessageBean) {

        if (seriesLessonsMessageBean == null) return;
        if (seriesLessonsMessageBean.getCode() == 200) {
            columnCoursePlanId = seriesLessonsMessageBean.getData().getId();
            // An id of 0 means the course object carries no id, and the current one is kept.
            if (seriesLessonsMessageBean.getData().getCourse().getId() != 0) {
                // 更新 courseId 为真实的课程id
                this.courseId = seriesLessonsMessageBean.getData().getCourse().getId();
            }

            // 判断课程是否已经播放完成
            if (seriesLessonsMessageBean.getData().getComplete_playback_at() > 0) {//判断课程是否完成
                isPlaybackCompleted = true;
                if (courseWebSocket != null) {
                    courseWebSocket.disconnect();
                    courseWebSocket = null;
                }
            } else {
                Log.d("SeriesLessonsMessageInfoActivity", "课程已播放完成，不建立 WebSocket 连接");
            }
            // Unpaid courses return here. Rating, progress, video, saved ids and the WebSocket
            // connect are all skipped.
            if (seriesLessonsMessageBean.getData().getIs_payment() == 0) { // 付费未购买，立即拦截并停止播放
                isPaymentBlocked = true;
                // 停止并清理系统播放器
                if (vvVideo != null) {
                    vvVideo.stopPlayback();
                    // Clearing the URI keeps the player from resuming the old source.
                    vvVideo.setVideoURI(null);
                }
                // 显示付费提示页，避免任何自动播放
                rlPlayShow.setVisibility(View.GONE);
                rlNoPlayShow.setVisibility(View.VISIBLE);
                // 付费未购买时不连接 WebSocket
                return; // 付费拦截，直接返回
            }

            Log.e("SeriesLessonsMessageInfoActivity", "updateSeriesCourseInfoUI: " + seriesLessonsMessageBean.getData().getService_rating());
            // The rating comes from seriesColumnInfoBean, which must already be set. The stored
            // value is ten times the score: 45 gives 4.5, "无可挑剔"; 34 gives 3.4, "平平无奇".
            float score = (float) seriesColumnInfoBean.getData().getService_rating() / 10;// 评分除以10
            tvAverageRating.setText("" + score);
            rbEvaluate.setRating((float) seriesColumnInfoBean.getData().getService_rating() / 10);

            if (score >= 4.5f) {
                tvRatingConnect.setText("无可挑剔");
            } else if (score >= 3.5f) {
                tvRatingConnect.setText("值得推荐");
            } else if (score >= 2.5f) {
                tvRatingConnect.setText("平平无奇");
            } else if (score >= 1.5f) {
                tvRatingConnect.setText("有待改进");
            } else {
                tvRatingConnect.setText("乏善可陈");
            }
            tvPlayCount.setText(seriesLessonsMessageBean.getData().getVisit() + "次播放");

            // From here courseId is the plan record id, and local progress is keyed by it
            // ("video_progress_" + id).
            this.courseId = seriesLessonsMessageBean.getData().getId();

            // 获取服务器返回的进度时间（秒转毫秒）
            int serverProgressMs = seriesLessonsMessageBean.getData().getProgress_times() * 1000;

            // 从本地SharedPreferences读取该课程的上次播放进度
            android.content.SharedPreferences videoSp = getSharedPreferences("video_progress_" + this.courseId, MODE_PRIVATE);
            int localProgressMs = videoSp.getInt("last_position", 0);

            // 使用本地保存的进度（如果存在），否则使用服务器返回的进度
            if (localProgressMs > 0) {
                this.playTime = localProgressMs;
                Log.d("SeriesLessonsMessageInfoActivity", "使用本地保存的进度: " + this.playTime + "ms");
            } else if (serverProgressMs > 0) {
                this.playTime = serverProgressMs;
                Log.d("SeriesLessonsMessageInfoActivity", "使用服务器进度: " + this.playTime + "ms");
            } else {
                this.playTime = 0;
                Log.d("SeriesLessonsMessageInfoActivity", "无进度，从头开始");
            }

            Log.e("SeriesLessonsMessageInfoActivity", "updateSeriesCourseInfoUI播放进度: " + playTime);
            videoplayer(seriesLessonsMessageBean.getData().getLink_url());
            tvTitle.setText(seriesLessonsMessageBean.getData().getTitle());

            if (seriesLessonsMessageBean != null && seriesLessonsMessageBean.getData() != null) {
                String desc = seriesLessonsMessageBean.getData().getDesc();

                // 隐藏 HtmlTextView，避免重复渲染
                tvIntroduction.setVisibility(View.GONE);

                // 使用原生 Android 渲染
                LinearLayout contentContainer = findViewById(R.id.ll_intro_content);
                if (contentContainer != null) {
                    contentContainer.setVisibility(View.VISIBLE);
                    renderIntroNative(contentContainer, desc);
                }
            }


            if (seriesLessonsMessageBean.getData().getIs_like() == 1) {
                ivLove.setImageResource(R.mipmap.series_lessons_love_red);
            } else {
                ivLove.setImageResource(R.mipmap.series_lessons_love);
            }

            if (seriesLessonsMessageBean.getData().getIs_collect() == 1) {
                ivCollect.setImageResource(R.mipmap.series_lessons_collection_red);
            } else {
                ivCollect.setImageResource(R.mipmap.series_lessons_collection);
            }

            tvLastClass.setText("更新至第" + seriesColumnInfoBean.getData().getSeries_column_count() + "节");

            // While the activity is paused, the saved position is not applied here.
            if (!isActivityPaused) {
                restoreVideoProgress();
            }

            SharedPreferences sharedPreferences = this.getSharedPreferences("userInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // 获取参数值
            int column_course_plan_id = seriesLessonsMessageBean.getData().getId();

            // 保存到 SP
            editor.putInt("column_course_plan_id", column_course_plan_id);   // 课程的id
            editor.putInt("column_type", 2);   // 公开课的类型2
            editor.commit();

            // 在布局变化后更新原始位置数据
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateStickyOriginalTop();
                    // 重新初始化悬浮状态
                    if (isSticky) {
                        isSticky = false;
                        stickyPlaceholder.setVisibility(View.GONE);
                        stickyContainer.setTranslationY(0);
                    }
                }
            }, 200);


            // 初始化WebSocket连接
            SharedPreferences prefs = getSharedPreferences("userInfo", MODE_PRIVATE);
            // The key is "ID" in uppercase. It defaults to 0, and deviceId defaults to an empty
            // string.
            int studentId = prefs.getInt("ID", 0);
            String userDeviceId = prefs.getString("deviceId", "");

            // 已播放完成时连接已被释放
            if (courseWebSocket != null) {
                // seriesId here is the field, not the argument passed to getSeriesColumnInfo.
                courseWebSocket.connect(studentId, userDeviceId, seriesId, this.columnCoursePlanId);
            }
        } else {
            // On a non-200 code only the server message is shown, and no fields are updated.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SeriesLessonsMessageInfoActivity.this, seriesLessonsMessageBean.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void resetReportStateForSwitchCourse() {
        // Clearing these flags makes the next course send its own first report, and its first
        // pause can be reported again.
        watchInitSucceeded = false;
        isWatchInitRequesting = false;
        pendingFirstReportAfterConnect = false;
        pauseAlreadyReported = false;
        Log.d("SeriesLessonsMessageInfoActivity", "切换课程，已重置上报状态，下一集将重新进行首次上报");
    }

    /**
     * 预处理HTML中的图片标签，确保图片能够正确显示
     *
     * @param htmlString 原始HTML字符串
     * @return 处理后的HTML字符串
     */
    private String processHtmlImages(String htmlString) {
        // Null or empty input returns an empty string.
        if (TextUtils.isEmpty(htmlString)) {
            return "";
        }

        // 处理转义的斜杠，确保URL正确
        String processedHtml = htmlString.replace("\\/", "/");

        // 获取屏幕宽度，用于设置图片最大宽度
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        // 设置图片最大宽度为屏幕宽度减去padding
        int maxImageWidth = screenWidth - 100;


        // 为所有图片添加样式属性
        processedHtml = processedHtml.replaceAll(
                "<img\\s+src=\"([^\"]+)\"\\s*/?>",
                "<img src=\"$1\" style=\"max-width:" + maxImageWidth + "px;height:auto;display:block;margin:10px auto;\" />"
        );

        Log.d("SeriesLessonsMessageInfoActivity", "处理后的HTML图片标签: " + processedHtml);

        return processedHtml;
    }

}
