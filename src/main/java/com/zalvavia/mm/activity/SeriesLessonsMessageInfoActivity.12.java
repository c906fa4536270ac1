package com.zalvavia.mm.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.adapter.SeriesCourseListAdapter;
import com.zalvavia.mm.bean.CreatePayOrderBean;
import com.zalvavia.mm.bean.CreatePayOrderSuccessBean;
import com.zalvavia.mm.bean.EventBusMessageEvent;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SeriesColumnInfoBean;
import com.zalvavia.mm.bean.SeriesCourseListBean;
import com.zalvavia.mm.bean.SeriesCourseListResultBean;
import com.zalvavia.mm.bean.SeriesLessonsMessageBean;
import com.zalvavia.mm.dialog.AllClassDialog;
import com.zalvavia.mm.dialog.SeriesLessonsPlayDialog;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.websocket.SocketClientService;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class SeriesLessonsMessageInfoActivity extends BaseActivity {

    private Intent intent;
    private Timer videoTimer;
    private TimerTask videoTimerTask;
    private boolean isActivityPaused = false;
    private SeriesLessonsMessageBean seriesLessonsMessageBean;
    private int seriesId; // 合集ID
    private int courseId; // 当前课程ID
    private ProgressDialog loadingDialog;
    private boolean isLoadingAllCourses = false;

    private boolean isAllCoursesLoaded = false;
    private List<SeriesCourseListResultBean.Data.List> allCoursesList;
    private boolean isPaymentBlocked = false;

    private int currentPosition;
    private List<SeriesCourseListResultBean.Data.List> list;
    private IWXAPI mWxApi;
    private int playTime;
    private SeriesCourseListAdapter seriesCourseListAdapter;
    private VideoView vvVideo;

    /**
     * 隐藏加载状态对话框
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    private void getPlayClassDialog(SeriesColumnInfoBean seriesColumnInfoBean) {
        SeriesLessonsPlayDialog seriesLessonsPlayDialog = new SeriesLessonsPlayDialog(this, seriesColumnInfoBean);
        seriesLessonsPlayDialog.setOnBuyClickListener(new SeriesLessonsPlayDialog.OnBuyClickListener() {
            @Override
            public void onBuyClick() {
                // 跳转支付
                getCreatePayOrder(seriesId);
            }
        });
        seriesLessonsPlayDialog.show();
    }

    private void getCreatePayOrder(Integer seriesId) {
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        CreatePayOrderBean createPayOrderBean = new CreatePayOrderBean();
        createPayOrderBean.setData(new CreatePayOrderBean.Data(getPhoneUserId(), seriesId, publicBean));
        sendEncryptedPostRequest(Apitool.getCreatePayOrderUrl(), createPayOrderBean.getData(), CreatePayOrderSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d("SeriesLessonsMessageInfoActivity", "onResponse收费系列课创建支付订单: " + result);
                if (result instanceof CreatePayOrderSuccessBean) {
                    CreatePayOrderSuccessBean createPayOrderSuccessBean = (CreatePayOrderSuccessBean) result;
                    // Only code 200 opens WeChat Pay. Any other code shows the server message.
                    // Network failures and errors below are only logged, with no message to the
                    // user.
                    if (createPayOrderSuccessBean.getCode() == 200) {
                        getWXPay(createPayOrderSuccessBean);
                    } else {
                        showErrorToast(createPayOrderSuccessBean.getMessage());
                    }
                }
            }


            @Override
            public void onFailure(Exception e) {
                Log.d("SeriesLessonsMessageInfoActivity", "onFailure收费系列课创建支付订单: " + e.getMessage());
            }


            @Override
            public void onError(String error) {
                Log.d("SeriesLessonsMessageInfoActivity", "onError收费系列课创建支付订单: " + error);
            }
        });
    }

    private void getWXPay(CreatePayOrderSuccessBean createPayOrderSuccessBean) {
        PayReq request = new PayReq();
        request.appId = createPayOrderSuccessBean.getData().getPay_params().getAppid();
        request.partnerId = createPayOrderSuccessBean.getData().getPay_params().getPartnerid();
        request.prepayId = createPayOrderSuccessBean.getData().getPay_params().getPrepayid();
        request.packageValue = createPayOrderSuccessBean.getData().getPay_params().getPackageX();
        request.nonceStr = createPayOrderSuccessBean.getData().getPay_params().getNoncestr();
        request.timeStamp = createPayOrderSuccessBean.getData().getPay_params().getTimestamp();
        request.sign = createPayOrderSuccessBean.getData().getPay_params().getSign();
        Log.d("SeriesLessonsMessageInfoActivity", "appId=" + request.appId +
                ", partnerId=" + request.partnerId +
                ",prepayId=" + request.prepayId +
                ", packageValue=" +
                request.packageValue +
                "nonceStr=" + request.nonceStr +
                ", timeStamp=" + request.timeStamp +
                ",sign=" + request.sign);
        boolean result = mWxApi.sendReq(request);
        Log.e("SeriesLessonsMessageInfoActivity", "getWXPay: " + result);
        // sendReq returns false when the request could not be handed to WeChat, so the user is
        // told to retry.
        if(!result){
            Toast.makeText(this, "调起微信支付失败，请重试", Toast.LENGTH_LONG).show();
        }
    }

    private void cleanupTimer() {
        try {
            if (videoTimer != null) {
                // Cancelling and then nulling the fields lets later code test for null to know
                // whether a timer is running. A new Timer is needed after cancel() anyway.
                videoTimer.cancel();
                videoTimer.purge();
                videoTimer = null;
            }
            if (videoTimerTask != null) {
                videoTimerTask.cancel();
                videoTimerTask = null;
            }
            Log.d("SeriesLessonsMessageInfoActivity", "视频进度定时器已清理");
        } catch (Exception e) {
            Log.w("SeriesLessonsMessageInfoActivity", "清理定时器时发生异常（可能已清理）: " + e.getMessage());
        }
    }

    private Intent bindIntent;

    private void startSClientService() {
        intent = new Intent(this, SocketClientService.class);
        // A started service keeps running independently of any binding. bindService below then
        // attaches to it.
        startService(intent);
        Log.d("SeriesLessonsMessageInfoActivity", "WebSocket 服务已启动");
    }

    private void bindService() {
        // 绑定服务
        bindIntent = new Intent(this, SocketClientService.class);
        try {
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);// 绑定服务
            Log.d("SeriesLessonsMessageInfoActivity", "WebSocket 服务绑定请求已发送");
        } catch (Exception e) {
            // 捕获绑定失败时的异常，避免应用崩溃
            Log.e("SeriesLessonsMessageInfoActivity", "绑定WebSocket服务失败", e);
        }
    }

    // 视频播放恢复相关方法
    private void restoreVideoProgress() {
        if (vvVideo == null) return;

        // 优先使用内存中的播放时间，如果没有则使用本地保存的时间
        int savedPosition = playTime > 0 ? playTime : getSharedPreferences("video_progress_" + courseId, MODE_PRIVATE).getInt("last_position", 0);

        if (savedPosition > 0) {
            int duration = vvVideo.getDuration();
            // 目标位置限制在 0 与 (时长 - 1 秒) 之间
            int targetPosition = Math.max(0, Math.min(savedPosition, duration - 1000));
            vvVideo.seekTo(targetPosition);
            Log.d("SeriesLessonsMessageInfoActivity", "restoreVideoProgress: 恢复到位置 " + targetPosition + "ms (原始=" + savedPosition + "ms)");
        } else {
            Log.d("SeriesLessonsMessageInfoActivity", "restoreVideoProgress: 从头开始播放");
        }
    }

    /**
     * 重置播放状态以便重新开始播放
     */
    private void resetPlaybackForNewStart() {
        Log.d("SeriesLessonsMessageInfoActivity", "=== 重置播放状态以便重新开始 ===");

        // 重置所有播放相关参数
        playTime = 0;  // 重置播放时间
        currentPosition = 0;  // 重置当前位置记录

        // 清除播放完成状态
        clearPlaybackCompletionStatus();

        // 强制seekTo(0)从头开始
        if (vvVideo != null) {
            vvVideo.seekTo(0);  // 强制从头开始
        }

        // 通知其他组件播放已重置
        EventBus.getDefault().post(new EventBusMessageEvent(0, 1));

        Log.d("SeriesLessonsMessageInfoActivity", "播放状态已重置为从头开始");
    }

    /**
     * 安全跳转到指定位置
     */
    private void safeSeekTo(int targetPosition) {
        if (vvVideo == null) return;

        try {
            // 获取视频总时长进行边界检查
            int duration = vvVideo.getDuration();
            // An unknown duration would make the clamp meaningless, so no seek is done and
            // playback is not restarted here.
            if (duration <= 0) {
                Log.w("SeriesLessonsMessageInfoActivity", "视频时长未知，无法安全跳转");
                return;
            }

            // 确保目标位置在合理范围内
            int safePosition = Math.max(0, Math.min(targetPosition, duration - 2000)); // 留2秒缓冲

            Log.d("SeriesLessonsMessageInfoActivity", "安全跳转: " + safePosition + "ms (原位置: " + targetPosition + "ms)");

            // 执行跳转
            vvVideo.seekTo(safePosition);

            // 延迟恢复播放
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (vvVideo != null && !vvVideo.isPlaying() && !isFinishing()) {
                        vvVideo.start();
                        Log.d("SeriesLessonsMessageInfoActivity", "恢复播放完成");
                    }
                }
            }, 300);

        } catch (Exception e) {
            Log.e("SeriesLessonsMessageInfoActivity", "跳转失败", e);
            // 出错时至少保证播放状态
            if (vvVideo != null && !vvVideo.isPlaying()) {
                vvVideo.start();
            }
        }
    }

    private void delayedRestoreVideoProgress() {
        Log.d("SeriesLessonsMessageInfoActivity", "=== 延迟恢复视频进度 ===");

        // 如果当前课程未付费，跳过播放恢复
        if (isPaymentBlocked) {
            Log.d("SeriesLessonsMessageInfoActivity", "当前课程未付费，跳过视频恢复");
            // 阻止视频继续播放
            if (vvVideo != null) {
                vvVideo.stopPlayback();
                vvVideo.setVideoURI(null);
            }
            return;
        }


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 检查播放是否已完成
                boolean isCompleted = checkIfPlaybackCompleted();
                Log.d("SeriesLessonsMessageInfoActivity", "延迟检查播放完成状态: " + isCompleted);

                // The delayed restore only acts when returning from a pause. The flag is reset
                // afterwards so a second call does nothing.
                if (isActivityPaused) {
                    if (isCompleted) {
                        // 播放完成后重新进入，从头开始播放
                        Log.d("SeriesLessonsMessageInfoActivity", "播放完成后重新进入，从头开始播放");
                        resetPlaybackForNewStart();
                    } else {
                        // 正常恢复，从上次位置继续播放
                        Log.d("SeriesLessonsMessageInfoActivity", "正常暂停恢复，从上次位置继续播放");
                        restoreVideoProgress();
                    }
                    isActivityPaused = false;
                }
            }
        }, 1000);
    }

    /**
     * 获取视频总时长，带重试机制和有效性验证
     * @return 视频总时长（秒），失败时为0
     */
    private int getVideoDurationWithRetry() {
        final int MAX_RETRY_COUNT = 5;
        final int RETRY_DELAY_MS = 200;

        int retryCount = 0;
        // There are at most 5 attempts with a 200 ms sleep after each zero duration, so the
        // calling thread can block for about one second. An exception skips the sleep but still
        // uses up an attempt.
        while (retryCount < MAX_RETRY_COUNT) {
            try {
                int duration = vvVideo.getDuration();
                if (duration > 0) {
                    // Integer division truncates, so 125400 ms becomes 125 s, and a duration under
                    // 1000 ms becomes 0. The return value is therefore in seconds, not
                    // milliseconds.
                    int durationInSeconds = duration / 1000;
                    Log.d("SeriesLessonsMessageInfoActivity", "成功获取视频时长: " + duration + "ms (尝试 " + (retryCount + 1) + " 次)");

                    // 缓存时长
                    SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("videoAllTime", durationInSeconds);
                    // commit() writes synchronously, so the cached "videoAllTime" is on disk
                    // before the method returns.
                    editor.commit();

                    return durationInSeconds;
                }
                // 时长无效，等待后重试
                Thread.sleep(RETRY_DELAY_MS);
                retryCount++;
            } catch (Exception e) {
                retryCount++;
                Log.e("SeriesLessonsMessageInfoActivity", "获取视频时长失败，重试 " + retryCount, e);
                // 继续重试
            }
        }

        // 所有重试都失败，返回0（未知时长）
        Log.w("SeriesLessonsMessageInfoActivity", "经过 " + MAX_RETRY_COUNT + " 次重试后仍无法获取视频时长");
        return 0;
    }

    /**
     * 加载所有课程数据
     */
    private void loadAllCourses() {
        // This guard lets only one paged load run at a time. Every exit path below must reset the
        // flag, or "all courses" can never be loaded again.
        if (isLoadingAllCourses) {
            return;
        }
        isLoadingAllCourses = true;
        showLoadingDialog("正在加载所有课程...");
        // The list is cleared before page 1 so a repeated load does not append duplicates.
        // allCoursesList must already be non-null here.
        allCoursesList.clear();
        // 递归加载所有页数据
        loadCoursesRecursively(1, true);
    }

    /**
     * 递归加载所有页数据
     */

    private void loadCoursesRecursively(int page, boolean hasMore) {
        if (!hasMore) {
            // 没有更多数据了
            isLoadingAllCourses = false;
            isAllCoursesLoaded = true;
            dismissLoadingDialog();
            // 显示所有课程对话框
            showAllClassDialog(allCoursesList);
            return;
        }
        Integer columnId = null;
        if (seriesLessonsMessageBean != null && seriesLessonsMessageBean.getData() != null) {
            columnId = seriesLessonsMessageBean.getData().getSeries_column_id();
        }
        // series_column_id is read on every page, so the course details must have loaded before
        // the list can be fetched. A missing or zero id aborts without setting isAllCoursesLoaded.
        if (columnId == null || columnId == 0) {
            Log.e("SeriesLessonsMessageInfoActivity", "loadCoursesRecursively: series_column_id 无效（" + columnId + "），seriesLessonsMessageBean=" + (seriesLessonsMessageBean == null ? "null" : "notNull") + "，无法加载全部课程");
            isLoadingAllCourses = false;
            dismissLoadingDialog();
            Toast.makeText(this, "课程信息未加载完成，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        SeriesCourseListBean seriesCourseListBean = new SeriesCourseListBean();
        // The page size of 10 here must match the hasNextPage check in the callback, or pagination
        // stops early or requests one extra page.
        seriesCourseListBean.setData(new SeriesCourseListBean.Data(seriesLessonsMessageBean != null ? seriesLessonsMessageBean.getData().getSeries_column_id() : 0, page, 10, publicBean, getPhoneUserId(), "android"));
        sendEncryptedPostRequest(Apitool.getSeriesCourseListUrl(), seriesCourseListBean.getData(), SeriesCourseListResultBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof SeriesCourseListResultBean) {
                    SeriesCourseListResultBean seriesCourseListResultBean = (SeriesCourseListResultBean) result;
                    List<SeriesCourseListResultBean.Data.List> currentPageList = seriesCourseListResultBean.getData().getList();

                    if (currentPageList != null && !currentPageList.isEmpty()) {
                        allCoursesList.addAll(currentPageList);
                        // 检查是否还有下一页（根据返回的数据量判断）
                        boolean hasNextPage = currentPageList.size() >= 10; // 每页10条
                        if (hasNextPage) {
                            // 继续加载下一页
                            loadCoursesRecursively(page + 1, true);
                        } else {
                            // 这是最后一页，数据加载完成
                            isLoadingAllCourses = false;
                            isAllCoursesLoaded = true; // 标记数据已加载完成
                            dismissLoadingDialog();

                            // 显示所有课程对话框
                            showAllClassDialog(allCoursesList);
                        }
                    } else {
                        // 没有数据了，加载完成
                        isLoadingAllCourses = false;
                        isAllCoursesLoaded = true; // 标记数据已加载完成
                        dismissLoadingDialog();

                        // 显示所有课程对话框
                        showAllClassDialog(allCoursesList);
                    }
                } else {
                    isLoadingAllCourses = false;
                    dismissLoadingDialog();
                    Toast.makeText(SeriesLessonsMessageInfoActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // On failure, isAllCoursesLoaded stays false and allCoursesList keeps any pages
                // already added. The next loadAllCourses clears them.
                isLoadingAllCourses = false;
                dismissLoadingDialog();
                Toast.makeText(SeriesLessonsMessageInfoActivity.this, "加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String errorMessage) {
                isLoadingAllCourses = false;
                dismissLoadingDialog();
                Toast.makeText(SeriesLessonsMessageInfoActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 显示所有课程对话框
     */

    private void showAllClassDialog(List<SeriesCourseListResultBean.Data.List> courseList) {
        // An empty result shows a message instead of an empty dialog. This is also where a load
        // with zero courses ends.
        if (courseList == null || courseList.isEmpty()) {
            Toast.makeText(this, "暂无课程列表", Toast.LENGTH_SHORT).show();
            return;
        }

        // courseId is passed so the dialog can mark the course currently playing.
        AllClassDialog dialog = new AllClassDialog(this, courseList, courseId);
        dialog.setOnConfirmListener(new AllClassDialog.OnConfirmListener() {
            @Override
            public void onConfirm(View view, SeriesCourseListResultBean.Data.List selectedCourse) {
                Log.d("SeriesLessonsMessageInfoActivity", "选中的课程: " + selectedCourse.getTitle());
                Log.d("SeriesLessonsMessageInfoActivity", "课程ID: " + selectedCourse.getId());

                // 加载选中的课程
                getSeriesCourseInfo(selectedCourse.getId());

                // 更新当前播放课程ID
                if (seriesCourseListAdapter != null) {
                    seriesCourseListAdapter.setCurrentPlayingId(selectedCourse.getId());
                }

                // 滚动到当前播放课程
                scrollToCurrentPlayingCourse();

                // 关闭对话框
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 显示加载状态对话框
     */
    private void showLoadingDialog(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            // The dialog cannot be cancelled by the user, so only dismissLoadingDialog closes it.
            // The same instance is reused for later loads.
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }
}
