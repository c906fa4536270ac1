package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.QrCodeBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.dialog.QRDialog;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.websocket.CourseWebSocketDelegate;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * Course video page whose remaining-time countdown follows video playback. Manual video controls
 * are allowed only while the course WebSocket reports connected.
 */
public class CourseMessageInfoActivity extends BaseActivity {

    private CourseWebSocketDelegate courseWebSocket;

    private boolean isActivityPaused = false;

    private int playStatus;

    private VideoView vvVideo;
    private MediaController mediaController;
    private CountDownTimer playCountDownTimer;
    private CountDownTimer RemainingTimeDownTimer;
    private TextView tvRemainingTime;
    private TextView tvRemainingTimeNoRed;
    private Intent intent;
    private CountDownTimer countDownTimer;
    private boolean isDownTimer = false;

    // 标志位：是否正在恢复倒计时
    private volatile boolean isResumingCountDown = false;
    // 标志位：倒计时是否正在运行（原子性标志）
    private volatile boolean isCountDownTimerRunning = false;
    // 锁对象：用于同步CountDownTimer的创建和取消
    private final Object countDownLock = new Object();
    // 暂停时的状态保存
    private long remainingCountDownMillis = 0;
    private long countDownPauseTime = 0;
    private boolean wasCountDownRunning = false;

    // 标志位：Activity是否已销毁
    private boolean isActivityDestroyed = false;

    /**
     * 倒计时暂停标志（独立于CountDownTimer引用判断）
     */
    private boolean isCountdownPaused = false;

    /**
     * 课程 WebSocket 是否可用（用于控制视频手动控制权限）
     */
    private volatile boolean isCourseSocketAvailable = false;
    /** 断网前视频是否在播放（供 WebSocket 重连时自动继续用） */
    private boolean wasVideoPlayingBeforeDrop = false;
    /** 是否因 WebSocket 断链而暂停视频 */
    private boolean isVideoPausedBySocketDrop = false;
    /** 当前是否已禁用视频手动控制（用于状态同步），避免重复 setMediaController 等重复操作 */
    private boolean isVideoControlDisabled = false;

    private IWXAPI mWxApi;
    /**
     * 倒计时页面暂停时更新显示
     */
    private void updatePausedCountDownDisplay() {
        if (tvRemainingTime == null) return;
        if (tvRemainingTimeNoRed == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Integer division drops the fraction, so 59,999 ms shows as 59 seconds.
                    int totalSeconds = (int) (remainingCountDownMillis / 1000);
                    String timeText = formatTime(totalSeconds);
                    tvRemainingTime.setText(timeText);
                    // 使用灰色显示暂停状态
                    tvRemainingTime.setTextColor(Color.parseColor("#FF999999"));
                    tvRemainingTimeNoRed.setText(timeText);
                    tvRemainingTimeNoRed.setTextColor(Color.parseColor("#FF999999"));
                } catch (Exception e) {
                    Log.e("CourseMessageInfoActivity", "更新暂停显示失败", e);
                }
            }
        });
    }
    /**
     * 恢复倒计时（视频继续播放时调用）
     */
    private void resumeCountDownTimerWithVideo() {
        // 1. 前置校验：视频未播放则不恢复
        if (vvVideo == null || !vvVideo.isPlaying()) {
            Log.d("CourseMessageInfoActivity", "视频未播放，不恢复倒计时");
            return;
        }

        // A resume already in progress wins and this call is dropped. The flag is cleared in the
        // finally block, so an exception cannot leave later resumes blocked.
        if (isResumingCountDown) {

            return;
        }
        isResumingCountDown = true;

        try {
            Log.d("CourseMessageInfoActivity", "=== 恢复倒计时 ===");

            // 核心：解除暂停状态
            isCountdownPaused = false;

            // 2. 校验剩余时间：剩余≤0则触发结束逻辑
            if (remainingCountDownMillis > 0) {
                // 3. 创建并启动倒计时（复用线程安全方法）
                safelyCancelAllCountDownTimers(); // 先清理旧定时器（防重复）
                // The countdown restarts from whatever remainingCountDownMillis holds, not from
                // the full duration.
                safelyCreateAndStartCountDownTimer(remainingCountDownMillis);

                // 4. 更新UI显示（统一颜色/文本）
                updateResumedCountDownDisplay();
            } else {
                // 剩余时间耗尽：触发结束逻辑
                onCountDownFinished();
            }
        } finally {
            // 标记为非恢复中状态
            isResumingCountDown = false;
        }
    }

    /**
     * 更新倒计时恢复后的显示（统一颜色/文本）
     * 恢复成正常播放状态：黑色显示
     */
    private void updateResumedCountDownDisplay() {
        if (tvRemainingTime == null) return;
        if (tvRemainingTimeNoRed == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int totalSeconds = (int) (remainingCountDownMillis / 1000);
                    String timeText = formatTime(totalSeconds);
                    tvRemainingTime.setText(timeText);
                    tvRemainingTime.setTextColor(Color.parseColor("#000000"));
                    tvRemainingTimeNoRed.setText(timeText);
                    tvRemainingTimeNoRed.setTextColor(Color.parseColor("#000000"));
                    Log.d("CourseMessageInfoActivity", "✅ 倒计时显示已恢复为正常播放状态");
                } catch (Exception e) {
                    Log.e("CourseMessageInfoActivity", "更新恢复显示失败", e);
                }
            }
        });
    }
    /**
     * 暂停倒计时并保存状态
     */
    private void pauseCountDownTimer() {
        // This only acts while a timer exists and isDownTimer is set. Because the timer is nulled
        // below, a second call does nothing.
        if (RemainingTimeDownTimer != null && isDownTimer) {
            try {
                // 核心：设置暂停标志
                isCountdownPaused = true;

                // 保存状态
                saveCountDownState();

                // 取消定时器
                RemainingTimeDownTimer.cancel();
                RemainingTimeDownTimer = null;

                // 更新标志
                isCountDownTimerRunning = false;
                isDownTimer = false;
                // Wall-clock time of the pause, kept alongside the saved remaining time.
                countDownPauseTime = System.currentTimeMillis();

                Log.d("CourseMessageInfoActivity", "倒计时已暂停，状态已保存"+countDownPauseTime);
            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "暂停倒计时失败", e);
            }
        }
    }
    /**
     * 恢复答题标签页的倒计时显示
     */
    private void resumeCountDownForAnswerTab() {
        // wasCountDownRunning is cleared after use, so the answer tab restores the display only
        // once per pause.
        if (wasCountDownRunning && remainingCountDownMillis > 0) {

            Log.d("CourseMessageInfoActivity", "恢复答题页倒计时，剩余: " + remainingCountDownMillis + "ms");
            updateRemainingTimeDisplay(remainingCountDownMillis);
            wasCountDownRunning = false;
        }
    }


    /**
     * 安全地创建和启动倒计时器（线程安全）
     */
    private void safelyCreateAndStartCountDownTimer(long remainingTime) {
        // A CountDownTimer delivers its callbacks on the looper of the thread that created it.
        // Re-posting here keeps creation, ticks and the lock on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> safelyCreateAndStartCountDownTimer(remainingTime));
            return;
        }

        // Java monitors are reentrant, so the nested safelyCancelAllCountDownTimers calls can take
        // countDownLock again while it is already held here.
        synchronized (countDownLock) {
            isCountdownPaused = false;
            safelyCancelAllCountDownTimers();

            // 检查当前是否已有运行中的定时器
            if (isCountDownTimerRunning) {
                Log.w("CourseMessageInfoActivity", "倒计时器已在运行，忽略重复创建");
                // 强制取消之前的定时器
                safelyCancelAllCountDownTimers();
                return;
            }

            // 先取消所有可能存在的旧倒计时器
            safelyCancelAllCountDownTimers();

            try {
                Log.d("CourseMessageInfoActivity", "安全创建倒计时器，剩余时间: " + remainingTime + "ms");

                // 确保标志位为false
                isCountDownTimerRunning = false;

                // Ticks arrive about once per 1000 ms. The first tick comes right after start,
                // with the full remaining time.
                RemainingTimeDownTimer = new CountDownTimer(remainingTime, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // 关键检查：如果倒计时器已经被取消，立即停止
                        if (!isCountDownTimerRunning) {
                            // A timer whose running flag was cleared elsewhere cancels itself on
                            // its next tick. Without this, an orphaned instance could keep
                            // updating the display.
                            cancel();
                            return;
                        }
                        Log.d("CourseMessageInfoActivity", "倒计时进行中，剩余: " + millisUntilFinished / 1000 + "秒");
                        updateRemainingTimeDisplay(millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        // 标记定时器已结束
                        synchronized (countDownLock) {
                            isCountDownTimerRunning = false;
                        }
                        Log.d("CourseMessageInfoActivity", "倒计时正常结束");
                        // onFinish already runs on the main thread. runOnUiThread then runs the
                        // callback immediately rather than queuing it.
                        runOnUiThread(() -> onCountDownFinished());
                    }
                };

                RemainingTimeDownTimer.start();
                // start() only posts a message. The first onTick therefore runs after this method
                // returns and sees the flag as true.
                isCountDownTimerRunning = true;
                isDownTimer = true;
                Log.d("CourseMessageInfoActivity", "倒计时器启动成功");

            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "创建倒计时器失败", e);
                // After a failed creation the running flag stays false, so a later resume can try
                // again.
                isCountDownTimerRunning = false;
            }
        }
    }

    /**
     * 安全地取消所有倒计时器（线程安全）
     */
    private void safelyCancelAllCountDownTimers() {
        Log.d("CourseMessageInfoActivity", "开始安全取消所有倒计时器");

        // The flag is cleared under the lock before the cancels, so any tick still queued stops
        // itself.
        synchronized (countDownLock) {
            // 重置状态标志
            isCountDownTimerRunning = false;
        }

        // 取消并置空每个定时器
        if (RemainingTimeDownTimer != null) {
            try {
                RemainingTimeDownTimer.cancel();
                RemainingTimeDownTimer = null;
                isDownTimer = false;
                Log.d("CourseMessageInfoActivity", "RemainingTimeDownTimer已取消");
            } catch (Exception e) {
                Log.e("CourseMessageInfoActivity", "取消RemainingTimeDownTimer异常", e);
            }
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            Log.d("CourseMessageInfoActivity", "countDownTimer已取消");
        }

        if (playCountDownTimer != null) {
            playCountDownTimer.cancel();
            playCountDownTimer = null;
            Log.d("CourseMessageInfoActivity", "playCountDownTimer已取消");
        }

        Log.d("CourseMessageInfoActivity", "所有倒计时器已安全取消");
    }
    /**
     * 设置 MediaController 控制按钮
     */
    private void setupMediaController() {
        // The activity may be closing when this is called after a socket state change. Attaching a
        // controller then is skipped.
        if (vvVideo == null || isFinishing() || isDestroyed()) return;

        try {
            // One controller instance is kept and re-anchored instead of creating a new one each
            // time controls are enabled.
            if (mediaController == null) {
                mediaController = new MediaController(this);
            }

            mediaController.setAnchorView(vvVideo);

            // WebSocket 不可用时去掉【上一个】和【下一个】按钮
            if (!isCourseSocketAvailable) {
                mediaController.setPrevNextListeners(null, null);
            }

            // 设置 MediaPlayerControl
            mediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {
                @Override
                public void start() {
                    // Play is refused while the socket is down, but pause below is always allowed.
                    if (!isCourseSocketAvailable) {
                        Log.w("CourseMessageInfoActivity", "WebSocket 未连接，禁止手动播放");
                        return;
                    }
                    if (vvVideo != null) {
                        vvVideo.start();
                        resumeCountDownTimerWithVideo();
                    }
                }

                @Override
                public void pause() {
                    if (vvVideo != null) {
                        if (!isCourseSocketAvailable) {
                            Log.w("CourseMessageInfoActivity", "WebSocket 未连接，仍处于禁用状态，暂停仅为视觉反馈");
                        }
                        // 立即暂停视频和倒计时
                        pauseCountDownTimerWithVideo();
                        vvVideo.pause();
                    }
                }

                @Override
                public int getDuration() {
                    return vvVideo != null ? vvVideo.getDuration() : 0;
                }

                @Override
                public int getCurrentPosition() {
                    return vvVideo != null ? vvVideo.getCurrentPosition() : 0;
                }

                @Override
                public void seekTo(int pos) {
                    if (vvVideo != null) vvVideo.seekTo(pos);
                }

                @Override
                public boolean isPlaying() {
                    return vvVideo != null && vvVideo.isPlaying();
                }

                @Override
                public boolean canPause() {
                    // WebSocket 断链时禁用控制
                    if (!isCourseSocketAvailable) {
                        // MediaController disables its pause button when canPause returns false.
                        // The seek checks below disable seeking the same way.
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean canSeekBackward() {
                    if (!isCourseSocketAvailable) {
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean canSeekForward() {
                    if (!isCourseSocketAvailable) {
                        return false;
                    }
                    return true;
                }

                @Override
                public int getAudioSessionId() {
                    return vvVideo != null ? vvVideo.getAudioSessionId() : 0;
                }

                @Override
                public int getBufferPercentage() {
                    // Always 0, so the controller's progress bar shows no buffered portion.
                    return 0;
                }
            });

            vvVideo.setMediaController(mediaController);
            Log.d("CourseMessageInfoActivity", "MediaController设置成功");

        } catch (Exception e) {
            Log.e("CourseMessageInfoActivity", "设置MediaController失败", e);
        }
    }

    /**
     * 课程 WebSocket 状态变化时调用，根据 connected 禁用/启用视频手动控制
     * 若视频正在播放且 socket 掉线，强制暂停视频；重连后若断线前在播放且页面在前台，则自动继续播放。
     */
    private void handleCourseSocketStateChange(boolean connected) {
        // Late socket callbacks after the page is closing or destroyed are ignored.
        if (isFinishing() || isDestroyed() || isActivityDestroyed) return;

        Log.d("CourseMessageInfoActivity", "课程 WebSocket 状态变化: connected=" + connected + "，此前 isCourseSocketAvailable=" + isCourseSocketAvailable);

        // When the state has not changed, nothing else runs. The one exception is a connected
        // report while controls are still disabled, which re-enables them.
        if (connected == isCourseSocketAvailable) {
            if (connected && isVideoControlDisabled) {
                enableVideoControlLocked();
            }
            return;
        }

        // The flag is updated before the branches, so controller and touch callbacks see the new
        // state at once.
        isCourseSocketAvailable = connected;

        if (!connected) {
            // 课程完成主动关闭时，此处不暂停、不禁用
            if (courseWebSocket != null && courseWebSocket.isCompletedAndDisconnected) {
                Log.i("CourseMessageInfoActivity", "WebSocket 因课程完成关闭，视频保持原状，不暂停、不禁用控制");
                return;
            }
            // 仅当视频当前正在播放时才强制暂停
            wasVideoPlayingBeforeDrop = (vvVideo != null && vvVideo.isPlaying());
            isVideoPausedBySocketDrop = wasVideoPlayingBeforeDrop;
            if (wasVideoPlayingBeforeDrop && vvVideo != null) {
                // The video and the countdown are paused together, so the remaining time stops
                // where playback stopped.
                vvVideo.pause();
                pauseCountDownTimer();
                Log.d("CourseMessageInfoActivity", "WebSocket 断开，视频已强制暂停（wasPlaying=" + wasVideoPlayingBeforeDrop + "）");
            } else {
                Log.d("CourseMessageInfoActivity", "WebSocket 断开，视频未处于播放中，无需强制暂停");
            }
            disableVideoControlLocked();
        } else {
            enableVideoControlLocked();
            // Playback resumes automatically only if it was playing before the drop and the page
            // is in the foreground.
            if (wasVideoPlayingBeforeDrop && vvVideo != null && !isActivityPaused && !isFinishing()) {
                trySendPendingFirstReport();
                vvVideo.start();
                resumeCountDownTimerWithVideo();
                startProgressMonitoring();
                Log.d("CourseMessageInfoActivity", "WebSocket 重连成功，视频已恢复播放");
            } else {
                Log.d("CourseMessageInfoActivity", "WebSocket 重连成功，断线前未播放或处于后台，不自动续播");
            }
            // Both drop flags are reset on every reconnect, whether or not playback resumed.
            isVideoPausedBySocketDrop = false;
            wasVideoPlayingBeforeDrop = false;
        }
    }

    /**
     * 禁用视频手动控制，防止用户操作
     * 该方法有防重入：仅当当前为启用状态时才执行 setMediaController + setOnTouchListener
     */
    private void disableVideoControlLocked() {
        // The flag is set even when vvVideo is null, so a later enable still passes its guard.
        if (isVideoControlDisabled) return;
        isVideoControlDisabled = true;

        if (vvVideo == null) return;

        // 禁用进度条拖动
        vvVideo.setMediaController(null);
        if (mediaController != null) {
            mediaController.hide();
        }

        // 设置触摸监听器，阻止所有触摸事件
        vvVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 阻止所有触摸事件，防止手动控制
                if (!isCourseSocketAvailable) {
                    Log.w("CourseMessageInfoActivity", "WebSocket 未连接，点击视频被拦截");
                }
                // Every touch is consumed, so a tap cannot bring up or drive the detached
                // controller.
                return true; // 返回 true 表示事件已被消费
            }
        });

        Log.d("CourseMessageInfoActivity", "视频手动控制已禁用");
    }

    /**
     * 启用视频手动控制，恢复用户操作
     * 该方法有防重入：仅当当前为禁用状态时才执行恢复逻辑
     */
    private void enableVideoControlLocked() {
        if (!isVideoControlDisabled) return;
        isVideoControlDisabled = false;

        if (vvVideo == null) return;

        // 移除触摸监听器
        vvVideo.setOnTouchListener(null);

        // 根据 playStatus 决定是否恢复 MediaController 和进度条。
        if (playStatus == 1) {
            setupMediaController();
        } else {
            vvVideo.setMediaController(null);
            if (mediaController != null) {
                mediaController.hide();
            }
        }

        Log.d("CourseMessageInfoActivity", "视频手动控制已恢复（playStatus=" + playStatus + "）");
    }

    private void requestWechatLogin() {
        if (isWeChatInstalled()) {
            // 请求授权 ,仅请求用户信息的 scope
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            mWxApi.sendReq(req);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("未安装微信")
                    .setMessage("是否前往下载？")
                    .setPositiveButton("下载", (dialogInterface, i1) -> downloadWeChat(this))
                    .setNegativeButton("取消", null)
                    .show();
        }
    }
    /**
     * Tries the app store first. If no app handles the market URI, the exception path opens the
     * web store page instead.
     */
    public static void downloadWeChat(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.tencent.mm"));
            context.startActivity(intent);
        } catch (Exception e) {
            // 备用：打开浏览器
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tencent.mm"));
            context.startActivity(intent);
        }
    }
    // 清除其他视频的进度（进度已改为服务器保存，此处不再处理）
    private void clearOtherVideoProgress(int currentCourseId) {
        Log.d("CourseMessageInfoActivity", "clearOtherVideoProgress 跳过：进度由服务器统一管理");
    }
    private void getCreatQrCode(int user_id, int column_course_plan_id) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setData(new UserInfoBean.Data(user_id, column_course_plan_id, publicBean));
        sendEncryptedPostRequest(Apitool.getCreatQrCodeUrl(), userInfoBean.getData(), QrCodeBean.class,
                new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d("CourseMessageInfoActivity", "onResponse获取临时二维码: " + data);
                        // 处理成功，data已经是QrCodeBean类型
                        if (data instanceof QrCodeBean) {
                            QrCodeBean bean = (QrCodeBean) data;

                                if (bean != null && bean.getCode() == 200) {
                                    String qrCode = bean.getData();
                                    showImageDialog(qrCode);
                                }

                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d("CourseMessageInfoActivity", "onFailure获取临时二维码: " + e.getMessage());
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("CourseMessageInfoActivity", "onError获取临时二维码: " + error);
                    }
                });
    }

    public void showImageDialog(String qrCode) {
        Log.e("CourseMessageInfoActivity", "showImageDialog: " + qrCode);
        QRDialog dialog = new QRDialog(CourseMessageInfoActivity.this, qrCode);
        dialog.show();
    }
}
