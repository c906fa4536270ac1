package com.zalvavia.mm.activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.SeriesCourseListResultBean;
import com.zalvavia.mm.bean.SeriesLessonsMessageBean;
import com.zalvavia.mm.dialog.EvaluatePersonDialog;
import com.zalvavia.mm.websocket.CourseWebSocketDelegate;
import java.util.Arrays;
import java.util.List;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * 系列课详情页面
 */
public class SeriesLessonsMessageInfoActivity extends BaseActivity {
    private LinearLayout llAllClass;
    private LinearLayout llComment;
    private LinearLayout llGetComment;
    private LinearLayout llClassIntroduction;
    private TextView tvClassIntroduction;

    private TextView tvComment;
    private TextView tvGetComment;
    private HtmlTextView tvIntroduction;
    private ImageView ivClassIntroduction;
    private ImageView ivComment;
    private ImageView ivGetComment;
    private VideoView vvVideo;
    private LinearLayout llPersonFoum;
    private LinearLayout llMyFoum;
    private EditText etMyFoum;
    private String myFoumText;

    private LinearLayout llLove;
    private LinearLayout llCollect;
    private LinearLayout llAnswer;
    private ImageView ivBack;
    private ImageView ivBackNoPlay; // 关闭ImageView
    private TextView tvMyFoumSend;
    private RatingBar rbMyEvaluate;
    // 变量给1
    private int isLike = 1;
    private int isCollect = 1;
    // 是否全屏
    private boolean isFullscreen = false;
    private float ratingNumber;
    private SeriesLessonsMessageBean seriesLessonsMessageBean; // 保存课程详情数据

    // 倍速弹框相关控件和数据
    private TextView tvSpeed0_5, tvSpeed1_0, tvSpeed1_5, tvSpeed1_7_5, tvSpeed2_0;
    /**
     * Fixed order. Each speed label picks its value by index from this list.
     */
    private List<Float> speedOptions = Arrays.asList(0.5f, 1.0f, 1.5f, 1.75f, 2.0f); // 倍速选项数据

    // 课程列表缓存
    private List<SeriesCourseListResultBean.Data.List> allCoursesList;
    private View vSpeedMenuOverlay; // 透明遮罩
    // 课程观看进度上报
    private CourseWebSocketDelegate courseWebSocket;
    /**
     * Set together with allCoursesList. While false, tapping "all courses" reloads instead of
     * showing the dialog.
     */
    private boolean isAllCoursesLoaded = false; // 标记列表是否已加载
    /**
     * True while a course-list request is in flight. Further taps only show a toast.
     */
    private boolean isLoadingAllCourses = false; // 防止重复请求
    // 标记是否已播放结束（避免结束后重复上报pause）
    private boolean isPlaybackCompleted = false;
    // getSeriesCourseInfo 成功后才允许上报
    private boolean watchInitSucceeded = false;
    // pause是否已上报（防止重复上报）
    private boolean pauseAlreadyReported = false;

    /**
     * 监听各种按钮
     */
    private void linish() {

        // 返回按钮
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In fullscreen the back button only leaves fullscreen; nothing is reported and
                // the page stays open.
                if (isFullscreen) {
                    // 全屏时返回非全屏，不退出 Activity
                    exitFullscreen();
                } else {
                    // 先判断是否该上报 pause（播放器存活 + 未播完 + 未上报过 + 初始化成功）
                    int progressSec = (vvVideo != null) ? (vvVideo.getCurrentPosition() / 1000) : 0;
                    // Pause is sent at most once per page, never after playback completed, and
                    // only after watch init succeeded. A pause sent elsewhere must also set
                    // pauseAlreadyReported, or this would report a second one.
                    if (!pauseAlreadyReported && !isPlaybackCompleted && watchInitSucceeded
                            && courseWebSocket != null && vvVideo != null) {
                        courseWebSocket.reportProgress("pause", progressSec);
                        pauseAlreadyReported = true;
                        Log.d("SeriesLessonsMessageInfoActivity", "ivBack: pause 上报，进度=" + progressSec + "s");
                    }
                    // close 始终上报（用户主动关闭页面）
                    if (courseWebSocket != null) {
                        courseWebSocket.reportProgress("close", progressSec);
                        Log.d("SeriesLessonsMessageInfoActivity", "ivBack: close 上报，进度=" + progressSec + "s");
                    }
                    finish();
                }
            }
        });

        // 关闭按钮
        ivBackNoPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This path closes the page without sending any pause or close progress.
                finish();
            }
        });
        // 点赞
        llLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value sent comes from the server state in the bean, not from isLike. is_like
                // 1 sends 2 (unlike), and any other value sends 1 (like). isLike only keeps the
                // last value sent.
                if (seriesLessonsMessageBean.getData().getIs_like() == 1) {
                    isLike = 2;
                    getSeriesCourseLike(isLike); // 已点赞时传2（取消点赞）
                } else {
                    isLike = 1;
                    getSeriesCourseLike(isLike); // 未点赞时传1（点赞）
                }

            }
        });

        // 收藏
        llCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as likes: is_collect 1 sends 2 (uncollect), and any other value sends
                // 1 (collect).
                if (seriesLessonsMessageBean.getData().getIs_collect() == 1) {
                    isCollect = 2;
                    getSeriesCourseCollect(isCollect); // 已收藏时传2（取消收藏）
                } else {
                    isCollect = 1;
                    getSeriesCourseCollect(isCollect); // 未收藏时传1（收藏）
                }

            }
        });

        // 答题
        llAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the course detail is loaded.
                if (null != seriesLessonsMessageBean) {
                    // With no attempts left, the view is made unclickable, so this toast shows
                    // only on the first tap.
                    if (seriesLessonsMessageBean.getData().getIs_answe() == 0) {
                        llAnswer.setFocusable(false);
                        llAnswer.setClickable(false);
                        Toast.makeText(SeriesLessonsMessageInfoActivity.this, "答题机会已用完", Toast.LENGTH_LONG).show();
                    } else {
                        getAnswerDialog();
                    }
                }


            }
        });

        // 全部课程
        llAllClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果正在加载，提示用户
                if (isLoadingAllCourses) {
                    Toast.makeText(SeriesLessonsMessageInfoActivity.this, "正在加载课程列表...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A list that is missing, empty or not marked loaded is fetched again instead of
                // shown. The dialog only ever opens from the cached list.
                if (!isAllCoursesLoaded || allCoursesList == null || allCoursesList.isEmpty()) {
                    // 如果未加载或加载为空，重新请求
                    loadAllCourses();
                    return;
                }

                // 如果已加载，直接展示弹框
                showAllClassDialog(allCoursesList);
            }
        });


        // 获取评论
        llComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivClassIntroduction.setVisibility(View.GONE);
                ivComment.setVisibility(View.VISIBLE);
                ivGetComment.setVisibility(View.GONE);
                // Tab styling: the active tab text is red (#ffdc2626) and the others are dark. The
                // three tab handlers each set all three colours and indicators.
                tvClassIntroduction.setTextColor(Color.parseColor("#ff101828"));
                tvComment.setTextColor(Color.parseColor("#ffdc2626"));
                tvGetComment.setTextColor(Color.parseColor("#ff101828"));
                tvIntroduction.setVisibility(View.GONE);
                llPersonFoum.setVisibility(View.VISIBLE);
                llMyFoum.setVisibility(View.GONE);
                // 请求列表评论
                getSeriesColumnCommentList();
            }
        });

        // 我要评论
        llGetComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivClassIntroduction.setVisibility(View.GONE);
                ivComment.setVisibility(View.GONE);
                ivGetComment.setVisibility(View.VISIBLE);
                tvClassIntroduction.setTextColor(Color.parseColor("#ff101828"));
                tvComment.setTextColor(Color.parseColor("#ff101828"));
                tvGetComment.setTextColor(Color.parseColor("#ffdc2626"));
                llPersonFoum.setVisibility(View.GONE);
                // The title is read from the bean without a null check here, so this tab expects
                // the course detail to be loaded.
                new EvaluatePersonDialog(SeriesLessonsMessageInfoActivity.this)
                        .setTitle(seriesLessonsMessageBean.getData().getTitle())
                        .setHint("说说你对课程的看法吧")
                        .setOnConfirmListener(new EvaluatePersonDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm(String content, Float rating) {
                                // A null rating from the dialog is sent as 0.
                                float rate = rating == null ? 0.0f : rating;
                                getSeriesCourseComment(content,rate);
                                // After submitting, the indicator moves to the comment-list tab.
                                ivComment.setVisibility(View.VISIBLE);
                                ivClassIntroduction.setVisibility(View.GONE);
                                ivGetComment.setVisibility(View.GONE);

                            }
                        }).show();


            }
        });
        // 课程简介
        llClassIntroduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivClassIntroduction.setVisibility(View.VISIBLE);
                ivComment.setVisibility(View.GONE);
                ivGetComment.setVisibility(View.GONE);
                // 设置文字颜色
                tvClassIntroduction.setTextColor(Color.parseColor("#ffdc2626"));
                tvComment.setTextColor(Color.parseColor("#ff101828"));
                tvGetComment.setTextColor(Color.parseColor("#ff101828"));
                tvIntroduction.setVisibility(View.VISIBLE);
                llPersonFoum.setVisibility(View.GONE);
                llMyFoum.setVisibility(View.GONE);
            }
        });

        // 我要评论
        etMyFoum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 先清除其他区域焦点
                clearOtherFocus();
                // 让 etMyFoum 获取焦点
                etMyFoum.requestFocus();
                // 强制弹出键盘
                showSoftKeyboard(etMyFoum);
            }
        });

        // Keeps myFoumText in step with the field. myFoumText is null until the first edit.
        etMyFoum.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                myFoumText = s.toString();
                // The send button looks active only while the text is non-empty.
                if (myFoumText != null && !myFoumText.isEmpty()) {
                    tvMyFoumSend.setTextColor(Color.parseColor("#FFFFFF"));
                    tvMyFoumSend.setBackgroundResource(R.drawable.bg_progress_red);
                } else {
                    tvMyFoumSend.setTextColor(Color.parseColor("#5c000000"));
                    tvMyFoumSend.setBackgroundResource(R.drawable.background_foum_bg);
                }

            }
        });

        // 发送评论
        tvMyFoumSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                // Sends the current text and the last rating-bar value. ratingNumber stays 0 until
                // the bar is changed.
                getSeriesCourseComment(myFoumText,ratingNumber);
            }
        });

        rbMyEvaluate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.e("TAG", "onRatingChanged: ratingBar" + ratingBar + "rating" + rating + fromUser);
                // Only stores the value. Nothing is sent until the send button is tapped.
                ratingNumber = rating;
            }
        });

        // 给透明遮罩加点击监听（点击外部收起）
        vSpeedMenuOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the overlay closes the speed menu without changing the speed.
                hideSpeedMenu(); // 收起倍速菜单
            }
        });

        // 单个选项的点击事件绑定
        tvSpeed0_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 调用倍速设置方法，传入0.5倍
                setPlaybackSpeed(speedOptions.get(0).floatValue());
                // 选中项标红
                tvSpeed0_5.setTextColor(Color.parseColor("#ff0000"));
                // 重置其他选项的选中状态
                tvSpeed1_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed2_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_7_5.setTextColor(Color.parseColor("#ffffff"));
                // 点击后收起菜单
                hideSpeedMenu();
            }
        });

        tvSpeed1_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 传入1.0倍
                setPlaybackSpeed(speedOptions.get(1).floatValue());
                // 选中项标红
                tvSpeed1_0.setTextColor(Color.parseColor("#ff0000"));
                // 重置其他选项的选中状态
                tvSpeed0_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed2_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_7_5.setTextColor(Color.parseColor("#ffffff"));
                hideSpeedMenu();
            }
        });

        tvSpeed2_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 传入2.0倍
                setPlaybackSpeed(speedOptions.get(4).floatValue());
                // 选中项标红，重置其他选项的选中状态
                tvSpeed2_0.setTextColor(Color.parseColor("#ff0000"));
                tvSpeed1_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed0_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_7_5.setTextColor(Color.parseColor("#ffffff"));

                hideSpeedMenu();
            }
        });

        tvSpeed1_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 传入1.5倍
                setPlaybackSpeed(speedOptions.get(2).floatValue());
                // 选中项标红，重置其他选项的选中状态
                tvSpeed1_5.setTextColor(Color.parseColor("#ff0000"));
                tvSpeed1_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed2_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed0_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_7_5.setTextColor(Color.parseColor("#ffffff"));
                hideSpeedMenu();
            }
        });

        tvSpeed1_7_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 传入1.75倍
                setPlaybackSpeed(speedOptions.get(3).floatValue());
                // 选中项标红，重置其他选项的选中状态
                tvSpeed1_7_5.setTextColor(Color.parseColor("#ff0000"));
                tvSpeed1_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed2_0.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed0_5.setTextColor(Color.parseColor("#ffffff"));
                tvSpeed1_5.setTextColor(Color.parseColor("#ffffff"));
                hideSpeedMenu();

            }
        });


        // Bound last, after every other listener on the page has been set.
        setupVideoControls();
    }

}
