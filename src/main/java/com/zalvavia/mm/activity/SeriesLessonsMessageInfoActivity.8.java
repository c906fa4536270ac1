package com.zalvavia.mm.activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.SeriesCourseCommentListAdapter;
import com.zalvavia.mm.adapter.SeriesCourseListAdapter;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SeriesColumnInfoBean;
import com.zalvavia.mm.bean.SeriesCourseCommentBean;
import com.zalvavia.mm.bean.SeriesCourseCommentListBean;
import com.zalvavia.mm.bean.SeriesCourseCommentListResultBean;
import com.zalvavia.mm.bean.SeriesCourseListResultBean;
import com.zalvavia.mm.bean.SeriesLessonsMessageBean;
import com.zalvavia.mm.tool.Apitool;
import java.util.List;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Series lesson screen: a video player, a horizontal lesson list that pages in from the server,
 * comments, and a fullscreen landscape mode.
 */
public class SeriesLessonsMessageInfoActivity extends BaseActivity {

    private List<SeriesCourseCommentListResultBean.Data.List> seriesCourseCommentList;
    private SeriesCourseCommentListAdapter seriesCourseCommentListAdapter;
    private SeriesCourseCommentListResultBean seriesCourseCommentListResultBean;
    private RecyclerView rvClassChapter;
    private List<SeriesCourseListResultBean.Data.List> list;
    private SeriesCourseListAdapter seriesCourseListAdapter;
    private SeriesColumnInfoBean seriesColumnInfoBean;
    private SeriesLessonsMessageBean seriesLessonsMessageBean;

    private TextView tvCommentNumber;
    private RecyclerView rvPersonComment;
    private HtmlTextView tvIntroduction;
    private LinearLayout llPersonFoum;
    private TextView tvClassTitle;
    private RelativeLayout rlPlayShow;
    private RelativeLayout rlNoPlayShow;
    private RelativeLayout rlVideoControls;
    private VideoView vvVideo;

    /**
     * Set when the activity is destroyed; enterFullscreen checks it together with isFinishing and
     * isDestroyed.
     */
    private boolean isActivityDestroyed = false;

    //当前课程list列表
    private List<SeriesCourseListResultBean.Data.List> courseList;
    private boolean isLoading;
    /**
     * Set from the server total after each page; gates loadMoreCourses.
     */
    private boolean hasMoreData;
    private int currentPage = 1;
    /**
     * True after the user taps a paid lesson; cleared when a playable lesson is tapped or found on
     * refresh.
     */
    private boolean isPaymentBlocked; // 付费拦截标志

    // 全屏相关变量
    private boolean isFullscreen = false;
    private boolean isLandscape = false; // 横屏标志


    /**
     * 统一处理课程列表响应
     */
    private void handleCourseListResponse(SeriesCourseListResultBean courseListResultBean, boolean isLoadMore) {
        // A null or non-200 response changes no list state; a toast is shown only when a response
        // object exists to take the message from.
        if (courseListResultBean == null || courseListResultBean.getCode() != 200) {
            if (courseListResultBean != null) {
                runOnUiThread(() ->
                        Toast.makeText(SeriesLessonsMessageInfoActivity.this,
                                courseListResultBean.getMessage(), Toast.LENGTH_SHORT).show());
            }
            return;
        }

        // With code 200, data is taken to be present; count is the server's total across all
        // pages, not the size of this page.
        List<SeriesCourseListResultBean.Data.List> newList = courseListResultBean.getData().getList();
        int totalCount = courseListResultBean.getData().getCount();

        if (newList != null && !newList.isEmpty()) {
            if (isLoadMore) {
                // 加载更多：追加到现有列表
                int previousSize = courseList.size();
                courseList.addAll(newList);
                Log.d("SeriesLessonsMessageInfoActivity", "加载更多: 原有" + previousSize + "条，新增" + newList.size() + "条，共" + courseList.size() + "/" + totalCount);
                if (seriesCourseListAdapter != null) {
                    // 只刷新新增的数据范围
                    seriesCourseListAdapter.notifyItemRangeInserted(previousSize, newList.size());
                }
            } else {
                // 刷新列表：替换现有数据
                courseList.clear();
                courseList.addAll(newList);
                Log.d("SeriesLessonsMessageInfoActivity", "刷新列表: 共" + courseList.size() + "条数据");

                    // On a refresh while payment-blocked, the first course with is_payment 1 is
                    // played and the method returns, so the list UI, hasMoreData and the pending
                    // scroll are not updated for this response.
                    if (this.isPaymentBlocked) {
                        // 仍然处于付费拦截状态，检查新数据中是否有可播放的视频
                        for (SeriesCourseListResultBean.Data.List course : newList) {
                            // Auto-play picks only is_payment == 1, while a tap blocks only
                            // is_payment == 0, so any other value plays on tap but is never
                            // auto-picked.
                            if (course.getIs_payment() == 1) {
                                // 找到可播放的视频，解除拦截
                                Log.d("SeriesLessonsMessageInfoActivity",
                                        "付费拦截中，自动播放第一个可播放视频: " + course.getTitle());
                                this.isPaymentBlocked = false;
                                // 播放可播放的视频
                                getSeriesCourseInfo(course.getId());
                                return;
                            }
                        }
                        // 所有视频都需要付费，保持拦截状态
                        Log.d("SeriesLessonsMessageInfoActivity", "所有视频都需要付费，保持拦截状态");
                        // 确保无播放界面显示
                        rlPlayShow.setVisibility(View.GONE);
                        rlNoPlayShow.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        // 不是付费拦截状态，直接显示所有视频（包括不可播放的）
                        updateCourseListUI();
                    }


            }

            // 更新hasMoreData标志
            hasMoreData = courseList.size() < totalCount;
            Log.d("SeriesLessonsMessageInfoActivity", "数据总量: " + totalCount + ", 当前已加载: " + courseList.size() + ", 还有更多: " + hasMoreData);
            checkPendingScroll();
        } else {
            // 服务器返回了空列表
            hasMoreData = false;
            if (!isLoadMore) {
                // 首次加载无数据，清空现有列表
                courseList.clear();
                updateCourseListUI();
                Log.d("SeriesLessonsMessageInfoActivity", "第一页没有数据");
            } else {
                Log.d("SeriesLessonsMessageInfoActivity", "加载更多时没有数据");
            }
        }
    }

    /**
     * 更新课程列表UI
     */
    private void updateCourseListUI() {
        // All view work is posted to the UI thread because this is also called from network
        // callbacks.
        runOnUiThread(() -> {
            if (courseList != null && !courseList.isEmpty()) {
                if (seriesCourseListAdapter == null) {
                    // 第一次初始化适配器
                    seriesCourseListAdapter = new SeriesCourseListAdapter(this, courseList, new SeriesCourseListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // A payment flag of 0 blocks the lesson: playback stops, the no-play
                            // panel shows and the payment dialog opens.
                            if(courseList.get(position).getIs_payment()==0){
                                //不成功 付费拦截
                                isPaymentBlocked = true;
                                rlPlayShow.setVisibility(View.GONE);
                                rlNoPlayShow.setVisibility(View.VISIBLE);
                                vvVideo.stopPlayback();

                                // 弹出付费提示对话框
                                getPlayClassDialog(seriesColumnInfoBean);
                            } else {
                                //成功
                                isPaymentBlocked = false;
                                // Any other flag clears the block and requests this lesson's
                                // details before the player panel is shown.
                                getSeriesCourseInfo(courseList.get(position).getId());
                                rlPlayShow.setVisibility(View.VISIBLE);
                                rlNoPlayShow.setVisibility(View.GONE);
                                vvVideo.start();
                            }
                        }
                    });
                    LinearLayoutManager layoutManager = new LinearLayoutManager(SeriesLessonsMessageInfoActivity.this, LinearLayoutManager.HORIZONTAL, false);
                    rvClassChapter.setLayoutManager(layoutManager);
                    rvClassChapter.setAdapter(seriesCourseListAdapter);
                } else {
                    // 适配器已存在，刷新数据
                    seriesCourseListAdapter.notifyDataSetChanged();
                }

                // 设置当前播放ID
                if (seriesLessonsMessageBean != null && seriesLessonsMessageBean.getData() != null) {
                    // The playing highlight and title are refreshed on every list update, but only
                    // once lesson details have loaded.
                    seriesCourseListAdapter.setCurrentPlayingId(seriesLessonsMessageBean.getData().getId());
                    tvClassTitle.setText(seriesLessonsMessageBean.getData().getTitle());
                }

                //卡片完成渲染后再校准吸顶原位
                new Handler().postDelayed(() -> {
                            updateStickyOriginalTop();
                        },
                        100);
            } else {
                Toast.makeText(SeriesLessonsMessageInfoActivity.this, "暂无课程", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadMoreCourses() {
        // Prevents overlapping requests and requests past the last page.
        if (!hasMoreData || isLoading) {
            Log.d("SeriesLessonsMessageInfoActivity", "loadMoreCourses: 无更多数据或正在加载");
            return;
        }

        Log.d("SeriesLessonsMessageInfoActivity", "loadMoreCourses: 请求下一页，currentPage=" + (currentPage + 1));
        // True means the next page is appended instead of replacing the list.
        getSeriesCourseList(true);
    }


    private void getSeriesColumnCommentList() {
        // 添加公共参数
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));

        // 创建请求数据包装对象
        SeriesCourseCommentListBean dataWrapper = new SeriesCourseCommentListBean();
        // Requires seriesColumnInfoBean with data to be loaded before this is called.
        SeriesCourseCommentListBean.Data data = new SeriesCourseCommentListBean.Data(getPhoneUserId(), seriesColumnInfoBean.getData().getId(), publicBean);
        dataWrapper.setData(data);

        // 使用BaseActivity的加密POST请求方法
        sendEncryptedPostRequest(Apitool.getSeriesColumnCommentListUrl(), dataWrapper.getData(), SeriesCourseCommentListResultBean.class, new BaseActivity.NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d("SeriesLessonsMessageInfoActivity", "onResponse系列课课程评论列表: " + result);
                if (result instanceof SeriesCourseCommentListResultBean) {
                    seriesCourseCommentListResultBean = (SeriesCourseCommentListResultBean) result;
                    updateSeriesCourseCommentListUI(seriesCourseCommentListResultBean);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                Log.d("SeriesLessonsMessageInfoActivity", "onFailure系列课课程评论列表: " + exception.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("SeriesLessonsMessageInfoActivity", "onError系列课课程评论列表: " + error);
            }
        });
    }

    private void updateSeriesCourseCommentListUI(SeriesCourseCommentListResultBean seriesCourseCommentListResultBean) {
        if (seriesCourseCommentListResultBean != null) {
            if (seriesCourseCommentListResultBean.getCode() == 200) {
                if (seriesCourseCommentListResultBean != null)
                    tvCommentNumber.setText("" + seriesCourseCommentListResultBean.getData().getCount());

                seriesCourseCommentList = seriesCourseCommentListResultBean.getData().getList();
                if (seriesCourseCommentList != null) {
                    // A new adapter is built on every load, so the shown comments are replaced,
                    // not appended.
                    seriesCourseCommentListAdapter = new SeriesCourseCommentListAdapter(this, seriesCourseCommentList);
                    LinearLayoutManager linearlayoutmanager = new LinearLayoutManager(this);
                    linearlayoutmanager.setOrientation(RecyclerView.VERTICAL);
                    rvPersonComment.setLayoutManager(linearlayoutmanager);
                    rvPersonComment.setAdapter(seriesCourseCommentListAdapter);
                    seriesCourseCommentListAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(SeriesLessonsMessageInfoActivity.this, seriesCourseCommentListResultBean.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void getSeriesCourseComment(String showCommentContent, float headImageRating) {
        // 使用BaseActivity的公共参数
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));

        // 创建请求数据包装对象
        SeriesCourseCommentBean dataWrapper = new SeriesCourseCommentBean();
        // The comment is posted against the current lesson id, so lesson details must already be
        // loaded.
        SeriesCourseCommentBean.Data data = new SeriesCourseCommentBean.Data(getPhoneUserId(), seriesLessonsMessageBean.getData().getId(), showCommentContent, headImageRating, publicBean);
        dataWrapper.setData(data);

        // 使用BaseActivity的加密POST请求方法
        sendEncryptedPostRequest(Apitool.getSeriesCourseCommentUrl(), dataWrapper.getData(), CommentSuccessBean.class, new BaseActivity.NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d("SeriesLessonsMessageInfoActivity", "onResponse添加系列课课程评论: " + result);
                if (result instanceof CommentSuccessBean) {
                    CommentSuccessBean bean = (CommentSuccessBean) result;
                    Toast.makeText(SeriesLessonsMessageInfoActivity.this, bean.getMessage(), Toast.LENGTH_LONG).show();
                    // 评论成功后，显示评论列表，隐藏介绍内容
                    tvIntroduction.setVisibility(View.GONE);
                    llPersonFoum.setVisibility(View.VISIBLE);
                    getSeriesColumnCommentList();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                Log.d("SeriesLessonsMessageInfoActivity", "onFailure添加系列课课程评论: " + exception.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d("SeriesLessonsMessageInfoActivity", "onError添加系列课课程评论: " + error);
            }
        });
    }

    // 切换全屏状态
    private void toggleFullscreen() {
        if (isFullscreen) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }
    }

    // 进入全屏的核心方法
    private void enterFullscreen() {
        // 防止重复进入和已销毁的Activity
        if (isFinishing() || isDestroyed() || isActivityDestroyed) {
            return;
        }

        if (isFullscreen) {
            return;
        }

        Log.d("SeriesLessonsMessageInfoActivity", "=== 进入全屏模式 ===");

        // Flags are set before the delayed layout work, so a second call within the 300 ms delay
        // returns at the isFullscreen check.
        isFullscreen = true;
        isLandscape = true;

        // 保存当前视频进度
        saveVideoProgress();

        //隐藏系统UI
        hideSystemUI();

        // 设置横屏方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // 延迟调整布局
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // 再次检查Activity状态
            if (isFinishing() || isDestroyed()) {
                return;
            }

            // 调整视频布局为全屏
            adjustVideoLayoutForFullscreen();

            //隐藏非全屏元素
            hideNonVideoElements();

            // 调整速度菜单为横屏模式
            adjustSpeedMenuForLandscape();

            // 更新倍速按钮显示
            updateSpeedButtonVisibility();

            //设置视频缩放模式（反射）
            setVideoScalingModeReflection();

            Log.d("SeriesLessonsMessageInfoActivity", "全屏模式设置完成");
        }, 300);
    }

    // 确保横屏时控制条正确显示
    private void ensureVideoControlsInFullscreen() {
        // Without the controls bar there is nothing to show, so this only logs.
        if(rlVideoControls == null) {
            Log.e("SeriesLessonsMessageInfoActivity", "ensureVideoControlsInFullscreen: rlVideoControls 为 null");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("SeriesLessonsMessageInfoActivity", "=== 确保控制条在横屏时正确显示 ===");

                    // 确保控制条总是可见
                    rlVideoControls.setVisibility(View.VISIBLE);
                    rlVideoControls.setBackgroundResource(R.drawable.bg_video_controls);

                    // 强制提升控制条层级
                    rlVideoControls.bringToFront();

                    // 获取屏幕尺寸
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int screenWidth = displayMetrics.widthPixels;
                    int screenHeight = displayMetrics.heightPixels;

                    Log.d("SeriesLessonsMessageInfoActivity", "屏幕尺寸: " + screenWidth + "x" + screenHeight);

                    // 确保控制条布局参数正确
                    ViewGroup.LayoutParams layoutParams = rlVideoControls.getLayoutParams();
                    // A view with no layout params gets full-width, 80 dp params here before the
                    // parent-type check.
                    if (layoutParams == null) {
                        // 如果没有布局参数，创建新的参数
                        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(80));
                    }

                    // Params are replaced only for FrameLayout parents: full width, 80 dp high,
                    // pinned to the bottom. The new params carry no margins, so the logged bottom
                    // margin is 0.
                    if (layoutParams instanceof FrameLayout.LayoutParams) {
                        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(80));
                        frameParams.gravity = Gravity.BOTTOM;
                        rlVideoControls.setLayoutParams(frameParams);

                        Log.d("SeriesLessonsMessageInfoActivity", "控制条布局参数: 宽度=" + frameParams.width +
                                ", 高度=" + frameParams.height + ", 边距=" + frameParams.bottomMargin);
                    }

                    // 强制重新测量和布局
                    rlVideoControls.invalidate();
                    // Both calls are needed so the new params take effect and the bar is redrawn.
                    rlVideoControls.requestLayout();

                    // 重置控制条超时
                    resetControlsTimeout();

                    Log.d("SeriesLessonsMessageInfoActivity", "=== 控制条在横屏时显示完成 ===");

                } catch (Exception e) {
                    // Any failure here is only logged, and fullscreen continues without these
                    // adjustments.
                    Log.e("SeriesLessonsMessageInfoActivity", "确保控制条在横屏时显示失败", e);
                }
            }
        });
    }
}
