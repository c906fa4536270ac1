package com.zalvavia.mm.activity;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class SeriesLessonsMessageInfoActivity extends BaseActivity {

    private TextView tvTitle;
    private TextView tvTeacherName;
    private TextView tvPlayCount;
    private TextView tvTotalTime;
    private ImageView ivBack;
    private TextView tvCurrentTime;
    private RecyclerView rvClassChapter;
    private TextView tvLastClass;
    private HtmlTextView tvIntroduction;
    private ImageView ivLove;
    private ImageView ivCollect;
    private LinearLayout llLove;
    private LinearLayout llCollect;
    private LinearLayout llAnswer;
    private VideoView vvVideo;
    private FrameLayout videoContainer;
    private LinearLayout llAllClass;

    private ProgressBar pbLoading;
    private boolean isLoading;
    /**
     * Starts false, so scroll-triggered paging stays off until this is set true.
     */
    private boolean hasMoreData;
    private int currentPage = 1;

    private View stickyContainer;
    private View stickyPlaceholder;
    private LinearLayout llInfoType;

    /**
     * Threshold in pixels, measured relative to the scroll view; 0 until the first layout.
     */
    private int stickyOriginalTop;
    private int stickyHeight = 0;
    /**
     * Tracks the current mode so that elevation and logging change only on entering or leaving it.
     */
    private boolean isSticky = false;

    private RelativeLayout rlPlayShow;
    private RelativeLayout rlNoPlayShow;
    private ImageView ivBackNoPlay;

    private boolean isShowComment;

    private LinearLayout llComment;
    private LinearLayout llPersonFoum;
    private RecyclerView rvPersonComment;
    private LinearLayout llGetComment;
    private LinearLayout llClassIntroduction;
    private TextView tvCommentNumber;
    private ImageView ivClassIntroduction;
    private ImageView ivComment;
    private ImageView ivGetComment;
    private TextView tvClassIntroduction;
    private TextView tvComment;
    private TextView tvGetComment;
    private LinearLayout llAllShow;
    private LinearLayout llMyFoum;
    private EditText etMyFoum;
    private TextView tvMyFoumSend;
    private RatingBar rbMyEvaluate;
    private TextView tvClassTitle;
    private TextView tvAverageRating;
    private TextView tvRatingConnect;
    private RatingBar rbEvaluate;

    private RelativeLayout rlSpeedMenuContainer;
    private LinearLayout llSpeedMenu;
    private View vSpeedMenuOverlay;
    private TextView tvSpeed0_5;
    private TextView tvSpeed1_0;
    private TextView tvSpeed2_0;
    private TextView tvSpeed1_5;
    private TextView tvSpeed1_7_5;

    private RelativeLayout rlVideoControls;
    private ImageButton ibPlayPause;
    private SeekBar sbProgress;
    private TextView tvSpeed;
    private ImageView ivFullscreenCustom;

    private boolean isFullscreen = false;
    private boolean isLandscape = false;
    private boolean isSpeedButtonVisible = false;

    private void init() {
        stickyContainer = findViewById(R.id.sticky_container);

        // Read once during init. It decides whether the sticky container and the introduction are
        // shown at all.
        isShowComment = getSharedPreferences("userInfo",MODE_PRIVATE).getBoolean("is_show_comment",false);

        stickyPlaceholder = findViewById(R.id.sticky_placeholder);
        llInfoType = findViewById(R.id.ll_info_type);
        tvTeacherName = findViewById(R.id.tv_teacher_name);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvPlayCount = findViewById(R.id.tv_play_count);
        llLove = findViewById(R.id.ll_love);
        llCollect = findViewById(R.id.ll_collect);
        llAnswer = findViewById(R.id.ll_answer);
        vvVideo = findViewById(R.id.vv_video);
        videoContainer = findViewById(R.id.videoContainer);
        ivLove = findViewById(R.id.iv_love);
        ivCollect = findViewById(R.id.iv_collect);
        tvLastClass = findViewById(R.id.tv_last_class);

        rlPlayShow = findViewById(R.id.rl_play_show);
        rlNoPlayShow = findViewById(R.id.rl_no_play_show);
        ivBackNoPlay = findViewById(R.id.iv_back_no_play);

        //课程目录
        rvClassChapter = findViewById(R.id.rv_class_chapter);
        rvClassChapter.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only rightward horizontal scrolling can trigger paging; leftward or vertical
                // movement never does.
                if (dx > 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                        // Triggers once the last visible index reaches the second-to-last item,
                        // e.g. 10 items with first visible 6 and 3 visible gives 9 >= 9. The
                        // isLoading check keeps repeated scroll events from starting overlapping
                        // loads.
                        if (!isLoading && hasMoreData && (visibleItemCount + firstVisibleItem) >= totalItemCount - 1) {
                            Log.d("SeriesLessonsMessageInfoActivity", "触发加载更多，当前页数: " + currentPage);
                            loadMoreCourses();
                        }
                    }
                }
            }
        });

        llAllClass = findViewById(R.id.ll_all_class);

        tvIntroduction = findViewById(R.id.tv_introduction);

        if (isShowComment) {
            stickyContainer.setVisibility(View.VISIBLE);
            tvIntroduction.setVisibility(View.VISIBLE);
        } else {
            stickyContainer.setVisibility(View.GONE);
            tvIntroduction.setVisibility(View.GONE);
        }

        llComment = findViewById(R.id.ll_comment);

        llPersonFoum = findViewById(R.id.ll_person_foum);
        rvPersonComment = findViewById(R.id.rv_person_comment);

        llGetComment = findViewById(R.id.ll_get_comment);
        llClassIntroduction = findViewById(R.id.ll_class_introduction);
        tvCommentNumber = findViewById(R.id.tv_comment_number);

        llInfoType = findViewById(R.id.ll_info_type);
        ivClassIntroduction = findViewById(R.id.iv_class_introduction);
        ivComment = findViewById(R.id.iv_comment);
        ivGetComment = findViewById(R.id.iv_get_comment);
        tvClassIntroduction = findViewById(R.id.tv_class_introduction);
        tvComment = findViewById(R.id.tv_comment);
        tvGetComment = findViewById(R.id.tv_get_comment);

        llAllShow = findViewById(R.id.ll_all_show);
        pbLoading = findViewById(R.id.pb_loading);
        llMyFoum = findViewById(R.id.ll_my_foum);
        etMyFoum = findViewById(R.id.et_my_foum);
        tvMyFoumSend = findViewById(R.id.tv_my_foum_send);
        rbMyEvaluate = findViewById(R.id.rb_my_evaluate);
        tvClassTitle = findViewById(R.id.tv_class_title);
        tvAverageRating = findViewById(R.id.tv_average_rating);
        tvRatingConnect = findViewById(R.id.tv_rating_connect);
        rbEvaluate = findViewById(R.id.rb_evaluate);

        // 初始化倍速选择菜单
        rlSpeedMenuContainer = findViewById(R.id.rl_speed_menu_container);
        llSpeedMenu = findViewById(R.id.ll_speed_menu);
        vSpeedMenuOverlay = findViewById(R.id.v_speed_menu_overlay);
        tvSpeed0_5 = findViewById(R.id.tv_speed_0_5);
        tvSpeed1_0 = findViewById(R.id.tv_speed_1_0);
        tvSpeed2_0 = findViewById(R.id.tv_speed_2_0);
        tvSpeed1_5 = findViewById(R.id.tv_speed_1_5);
        tvSpeed1_7_5 = findViewById(R.id.tv_speed_1_7_5);
        
        // 初始化视频控制栏
        rlVideoControls = findViewById(R.id.rl_video_controls);
        ibPlayPause = findViewById(R.id.ib_play_pause);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        sbProgress = findViewById(R.id.sb_progress);
        tvSpeed = findViewById(R.id.tv_speed);
        ivFullscreenCustom = findViewById(R.id.iv_fullscreen);

        llInfoType.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The placeholder height comes from llInfoType, not from stickyContainer.
                stickyHeight = llInfoType.getHeight();
                if (stickyPlaceholder != null) {
                    ViewGroup.LayoutParams params = stickyPlaceholder.getLayoutParams();
                    params.height = stickyHeight;
                    stickyPlaceholder.requestLayout();
                }

                updateStickyOriginalTop();

                // Runs only once. Later height or position changes do not update the placeholder
                // height or the threshold.
                llInfoType.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The scroll listener is attached before the first layout pass, so early scroll events use
        // a threshold of 0.
        setupScrollListener();
        
        // 初始化倍速按钮的可见性
        updateSpeedButtonVisibility();
    }
    
    /**
     * 更新倍速按钮的可见性
     * 只有在横屏或全屏时显示，非横屏非全屏时隐藏
     */
    private void updateSpeedButtonVisibility() {
        // Returns early if init has not found the speed button.
        if (tvSpeed == null) {
            return;
        }
        
        // 在主线程中更新UI（确保线程安全）
        runOnUiThread(() -> {
            // 只有横屏（isLandscape）或全屏（isFullscreen）时显示倍速按钮
            if (isLandscape || isFullscreen) {
                tvSpeed.setVisibility(View.VISIBLE);
                isSpeedButtonVisible = true;
            } else {
                tvSpeed.setVisibility(View.GONE);
                isSpeedButtonVisible = false;
            }
            Log.d("SeriesLessonsMessageInfoActivity", "更新倍速按钮可见性: 横屏=" + isLandscape + ", 全屏=" + isFullscreen + ", 可见=" + tvSpeed.getVisibility());
        });
    }

    private void setupScrollListener() {
        View rootView = findViewById(android.R.id.content);
        if (rootView instanceof ViewGroup) {
            findAndSetupScrollView((ViewGroup) rootView);
        }
    }

    /**
     * The return ends only this level of recursion. Outer levels keep scanning their remaining
     * children, so scroll views in separate branches can each get a listener, while views nested
     * inside a found scroll view are never searched.
     */
    private void findAndSetupScrollView(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ScrollView || child instanceof NestedScrollView) {
                setupScrollViewListener(child);
                return;
            } else if (child instanceof ViewGroup) {
                findAndSetupScrollView((ViewGroup) child);
            }
        }
    }

    private void setupScrollViewListener(View scrollView) {
        if (scrollView instanceof ScrollView) {
            ScrollView sv = (ScrollView) scrollView;
            // This observer fires for scroll changes anywhere in the view tree, so the offset is
            // always read from sv itself.
            sv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int scrollY = sv.getScrollY();
                    checkStickyPosition(scrollY);
                }
            });
        } else if (scrollView instanceof NestedScrollView) {
            NestedScrollView nsv = (NestedScrollView) scrollView;
            nsv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    checkStickyPosition(scrollY);
                }
            });
        }
    }

    private void checkStickyPosition(int scrollY) {
        if (stickyContainer == null || stickyPlaceholder == null) {
            return;
        }
        
        // 添加调试日志（接近阈值或每200px打印一次，避免日志过多）
        if (Math.abs(scrollY - stickyOriginalTop) < 50 || scrollY % 200 == 0) {
            Log.d("SeriesLessonsMessageInfoActivity", "滚动检测: scrollY=" + scrollY + ", stickyOriginalTop=" + stickyOriginalTop);
        }
        
        // stickyOriginalTop is 0 until the first layout pass sets it, so before then any scroll
        // position counts as sticky.
        if (scrollY >= stickyOriginalTop) {
            // 原生吸顶：通过translationY将视图固定在顶部
            if (!isSticky) {
                isSticky = true;
                // 添加阴影
                stickyContainer.setElevation(dpToPx(4)); // 4dp高度
                Log.d("SeriesLessonsMessageInfoActivity", "进入吸顶模式，scrollY=" + scrollY);
            }
            // 设置translationY，将视图从原位置移动到顶部
            float translationY = -(stickyContainer.getTop() - scrollY);
            stickyContainer.setTranslationY(translationY);
            
        } else {
            // 回到原位置
            if (isSticky) {
                isSticky = false;
                stickyContainer.setTranslationY(0);
                stickyContainer.setElevation(0); // 移除阴影
                Log.d("SeriesLessonsMessageInfoActivity", "退出吸顶模式，scrollY=" + scrollY);
            }
        }
    }

    private void updateStickyOriginalTop() {
        if (stickyContainer == null) {
            return;
        }
        int[] location = new int[2];
        stickyContainer.getLocationOnScreen(location);
        View scrollView = findScrollViewRoot();
        if (scrollView != null) {
            int[] scrollLoc = new int[2];
            scrollView.getLocationOnScreen(scrollLoc);
            // Screen positions include scrolling, so this difference is the container's offset
            // inside the scroll content only while the scroll position is 0, as it is at first
            // layout.
            stickyOriginalTop = location[1] - scrollLoc[1];
        } else {
            // Fallback when no scroll view is found. It sums layout tops up the parent chain.
            stickyOriginalTop = computeRealTop(stickyContainer);
        }
        
        // 确保占位符高度正确（用于在绝对定位时保持布局空间）
        if (stickyPlaceholder != null) {
            ViewGroup.LayoutParams params = stickyPlaceholder.getLayoutParams();
            // 使用之前测量的stickyHeight，如果未测量则使用stickyContainer的实际高度
            params.height = stickyHeight > 0 ? stickyHeight : stickyContainer.getHeight();
            stickyPlaceholder.requestLayout();
        }
        
        Log.d("SeriesLessonsMessageInfoActivity", "吸顶真实触发阈值修正为: " + stickyOriginalTop + "px");
    }

    private int computeRealTop(View view) {
        int top = view.getTop();
        ViewParent parent = view.getParent();
        while (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            top += vg.getTop();
            // The scroll view's own top is added before stopping, so this path also counts the
            // scroll view's position in its parent.
            if (vg instanceof ScrollView || vg instanceof NestedScrollView) {
                break;
            }
            parent = vg.getParent();
        }
        return top;
    }

    private View findScrollViewRoot() {
        View rootView = findViewById(android.R.id.content);
        if (rootView instanceof ViewGroup) {
            return scanScroll((ViewGroup) rootView);
        }
        return null;
    }

    /**
     * Depth-first search that stops at the first ScrollView or NestedScrollView found, in child
     * order.
     */
    private View scanScroll(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ScrollView || child instanceof NestedScrollView) {
                return child;
            } else if (child instanceof ViewGroup) {
                View result = scanScroll((ViewGroup) child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

}
