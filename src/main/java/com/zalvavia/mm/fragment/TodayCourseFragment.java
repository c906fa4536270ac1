/*
 * Drives a home screen that shows a list of today's courses with a position indicator, an image
 * banner, and tabs that swap between rvBroadcast, rvClass and a study centre holding
 * rvStudyHistory and rvMyClass. Each list comes through the host BaseActivity's
 * sendEncryptedPostRequest. The callback stores the parsed bean in a field, a handle method merges
 * pages into the backing list, and an update method rebuilds the adapter and picks which list is
 * visible. The fields choose, classChoose and isShowLive together select the current tab, so most
 * methods branch on all three. Scrolling moves llXifuContent out of the content into
 * root_container, pinning it under llHomeSearch, and later moves it back.
 */
package com.zalvavia.mm.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alivc.live.commonutils.FastClickUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.activity.BannerWebActivity;
import com.zalvavia.mm.activity.CourseMessageInfoActivity;
import com.zalvavia.mm.activity.LiveBroadcastInfoActivity;
import com.zalvavia.mm.activity.SearchActivity;
import com.zalvavia.mm.activity.SearchMoreActivity;
import com.zalvavia.mm.activity.SeriesLessonsMessageInfoActivity;
import com.zalvavia.mm.adapter.HistoryCourseAdapter;
import com.zalvavia.mm.adapter.IndexSeriesColumnAdapter;
import com.zalvavia.mm.adapter.InvitationStudyListAdapter;
import com.zalvavia.mm.adapter.LiveBroadcastAdapter;
import com.zalvavia.mm.adapter.StudyCourseAdapter;
import com.zalvavia.mm.adapter.TodayCourseAdapter;
import com.zalvavia.mm.bean.BannerBean;
import com.zalvavia.mm.bean.CourseListBean;
import com.zalvavia.mm.bean.HistoryListBean;
import com.zalvavia.mm.bean.IndexSeriesColumnBean;
import com.zalvavia.mm.bean.InvitationStudyListBean;
import com.zalvavia.mm.bean.LiveListBean;
import com.zalvavia.mm.bean.LiveListSuccessBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.StudyListBean;
import com.zalvavia.mm.bean.UserAgreementBean;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.view.ProgressIndicatorView;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.util.BannerUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/**
 * One instance keeps its fields while its view is destroyed and rebuilt, so onDestroyView resets
 * the view-related flags and every list, page and tab field here carries over into the next view.
 */
public class TodayCourseFragment extends Fragment {

    private static final String TAG = "TodayCourseFragment";
    private ImageView ivLoading;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NestedScrollView nestedScrollView;
    private View contentView;
    private PopupWindow popupWindow;
    /**
     * User ID read from the userInfo preferences under "ID" (default 0) by loadData and
     * loadCurrentTabData, and sent as both user_id and the PublicBean id in every list request.
     */
    private int id;
    private RecyclerView rvTodayCourse, rvBroadcast, rvClass, rvStudyHistory, rvMyClass;
    private RelativeLayout rlNoTodayCourse;
    // 这里数据的定义
    private CourseListBean courseListBean;
    /**
     * Backing list for the today-course adapter. A refresh replaces it rather than refilling it,
     * updateCourseUI reassigns it from the response, and the guide uses its size to decide whether
     * there is anything to highlight.
     */
    private List<CourseListBean.Data.List> listOne;
    private InvitationStudyListBean invitationStudyListBean;
    private List<InvitationStudyListBean.Data.List> listTwo;
    private HistoryListBean historyListBean;
    private List<HistoryListBean.Data.List> listThree;
    private TodayCourseAdapter todayCourseAdapter;
    private InvitationStudyListAdapter invitationStudyListAdapter;
    private HistoryCourseAdapter historyCourseAdapter;
    private StudyListBean studyListBean;
    private LinearLayout llBroadcast, llClass, llStudyCenter, llTodayCourse, llMoreType, llShowClass, llNoLiveBroadcast, llHomeSearch, llXifu, llXifuContent;
    private TextView tvSelectBroadcast, tvSelectClass, tvSelectStudyCenter, tvStudyHistory, tvMyClass;
    private FloatingActionButton fabBackToTop;
    private ImageView ivSelectBroadcast, ivSelectClass, ivSelectStudyCenter;
    private RelativeLayout rlNoTodayCourseBing;
    private ViewGroup.LayoutParams xifuOriginalParams, xifuContentOriginalParams;
    /**
     * Page numbers sent with each paged request. resetPageNumbers puts the first three back to 1,
     * loadMoreData raises studyPage, and loadMoreSeriesColumn raises seriesColumnPage before it
     * asks for an appended page.
     */
    private int todayPage = 1;
    private int studyPage = 1;
    private int historyPage = 1;
    private int seriesColumnPage = 1;
    /**
     * Rows requested per page. A response with fewer rows than this marks its list as having no
     * further pages.
     */
    private final int PAGE_SIZE = 10;
    /**
     * In-flight guards. Each get method returns at once while its flag is true, sets the flag
     * before sending, and clears it in every callback, so only one request per list is pending.
     */
    private boolean isTodayLoading = false;
    private boolean isStudyLoading = false;
    private boolean isHistoryLoading = false;
    /**
     * Cleared once a page comes back shorter than PAGE_SIZE. The load-more paths check these
     * before they ask for the next page, and resetPageNumbers sets them back to true.
     */
    private boolean isTodayHasMore = true;
    private boolean isStudyHasMore = true;
    private boolean isHistoryHasMore = true;
    private List<IndexSeriesColumnBean.Data> indexSeriesColumnList;
    private IndexSeriesColumnAdapter indexSeriesColumnAdapter;
    private IndexSeriesColumnBean indexSeriesColumnBean;
    /**
     * Guard and has-more pair for the series-column list, used the same way as the today and study
     * pairs above.
     */
    private boolean isSeriesColumnLoading = false;
    private boolean isSeriesColumnMore = true;
    private boolean isFragmentVisible = false;
    // 定义当前选择的状态，默认是【直播回看】选项
    private int choose = 0; // 0-表示【直播回看】，1-表示【听课】，2-表示【学习中心】
    /**
     * Sub-tab inside the study centre. 0 loads the record list into rvStudyHistory through
     * getStudyList, and 1 loads the history list into rvMyClass through getHistoryList.
     */
    private int classChoose = 0; // 0-表示【学习历史】，1-表示【我的课程】
    /**
     * 1-based card index and card count fed to progressIndicator.setProgress(currentPosition,
     * totalItems). While totalItems is 0, scroll-driven progress updates return without doing
     * anything.
     */
    private int currentPosition = 0;
    private int totalItems = 0;
    private boolean isViewCreated = false;
    private boolean isDataLoaded = false;
    /**
     * Main-thread handler that runs the second stage of the delayed gate reset in
     * restoreToOriginal. onDestroyView clears everything pending on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Per-tab loaded flags. When a flag is true, loadData, onResume and loadCurrentTabData
     * (without isRefresh) skip that tab's request. isStudyCenterDataLoaded also serves as
     * getHistoryList's in-flight guard.
     */
    private boolean isbroadcastDataLoaded = false;
    private boolean isClassDataLoaded = false;
    private boolean isStudyCenterDataLoaded = false;
    /**
     * Read from the is_show_live preference, default true. When false, llBroadcast is hidden and
     * the choose indices shift down by one.
     */
    private boolean isShowLive;
    /**
     * Rows from the last successful banner response. setupBanner reads image URLs from it, and the
     * click handler looks up the H5 URL in the row at the same position.
     */
    private List<BannerBean.Data> bannerData = new ArrayList<>();
    private Banner banner;
    private ProgressIndicatorView progressIndicator;
    private String unionid;
    private LinearLayout stickyXifu;
    private int stickyXifuHeight = 0;
    private int originalXifuTop = 0;

    private boolean isSticky = false;
    private int lastScrollY = 0;
    private boolean isRecyclerViewAtTop = true;
    /**
     * The single progress listener on rvTodayCourse. It is kept so that updateCourseUI can remove
     * the previous listener before adding a new one each time it rebuilds the adapter.
     */
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * True while llXifuContent sits in root_container pinned under llHomeSearch. Threshold
     * recomputation is skipped in this state because the block's screen position no longer
     * reflects its place in the scrolling content.
     */
    private boolean isStickyActive = false;
    /**
     * Scroll offset of nestedScrollView at which llXifuContent pins. Once measured it is clamped
     * to at least 1, so a page resting at scroll 0 never pins.
     */
    private int stickyThreshold = 0;
    private int originalRvTopPadding = 0;
    /**
     * Blank view with the block's height, inserted in the block's old slot while it is pinned so
     * that content below keeps its position. restoreToOriginal removes it.
     */
    private View stickyPlaceholder;
    /**
     * Stays false until the first post-layout measurement. The scroll listener will not pin before
     * then, because stickyThreshold is still 0.
     */
    private boolean isThresholdCalculated = false;
    /**
     * Gates for the scroll listener. While any of these five is true, scroll events neither pin
     * nor restore the block.
     */
    private boolean isSmoothScrolling = false;
    private boolean isRestoringAndScrolling = false;
    private boolean isStickyOperationInProgress = false;
    /**
     * Raised together at the end of restoreToOriginal and cleared about one second later (400 ms,
     * then 600 ms), so the layout shift from reinserting the block cannot pin it again at once.
     */
    private boolean justRestored = false;
    private boolean preventReStick = false;


    /**
     * Full-screen overlay built in init and added to root_container. It dims everything except a
     * transparent hole over llTodayCourse.
     */
    private View guideMask;
    private TextView guideHintText;
    private TextView guidebtnText;
    private LinearLayout guideHintLayout;
    /**
     * Prevents a second showing of the guide, and makes dismissGuide do nothing when no guide is
     * up.
     */
    private boolean isGuideShowing = false;
    private Handler guideHandler = new Handler(Looper.getMainLooper());
    /**
     * Reused rectangle of llTodayCourse in screen coordinates. Each ACTION_UP on the mask
     * refreshes it and tests whether the touch fell inside the hole.
     */
    private Rect guideHighlightRect = new Rect();


    private Handler autoScrollHandler = new Handler(Looper.getMainLooper());
    private Runnable autoScrollRunnable;
    private int currentScrollIndex = 0;
    private boolean isAutoScrolling = false;

    /**
     * Inflates the layout, lets init bind views and build the banner, sticky listener and guide,
     * and only then wires clicks in listener, which dereferences views that init found.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_today_course, container, false);
        init(view);
        listener();
        return view;
    }

    /**
     * Runs after onCreateView, so every view field is bound before loadData reads preferences and
     * starts requests. The indicator stays hidden until today's courses arrive.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isViewCreated = true;
        if (progressIndicator != null) {
            progressIndicator.setVisibility(View.GONE);
        }
        loadData();

    }

    /**
     * Visibility callback used by pagers. Each time the page becomes visible it reloads through
     * loadData. If the hint arrives before attachment, a retry is posted for 100 ms later.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isFragmentVisible = isVisibleToUser;
        if (isVisibleToUser && isAdded() && getActivity() != null) {
            loadData();
        } else if (isVisibleToUser) {
            // 如果此时还没 attach，延迟一下再试
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry checks attachment and getUserVisibleHint again, because the
                    // fragment may have been paged away or still be detached when the delay ends.
                    if (isAdded() && getActivity() != null && getUserVisibleHint()) {
                        loadData();
                    }
                }
            }, 100);
        }
    }

    /**
     * Each resume refetches today's courses, then reapplies the study-centre sub-tab (index 2 with
     * the live tab, 1 without) or runs refreshData for any other tab, and finally posts a
     * threshold recomputation.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume: 当前选择 - choose=" + choose + ", classChoose=" + classChoose + "isShowLive" + isShowLive);

        // 无论显示什么内容，都刷新今日课程
        isTodayLoading = false;
        // Both flags are forced false so that one left true by an unanswered request cannot make
        // getCourseList or getSeriesColumnList return early.
        isSeriesColumnLoading = false;
        getCourseList(id, true);

        // 根据当前选择刷新对应内容
        if (isShowLive){
            // 如果是【直播回看】页面
            if (choose == 2) {
                // 确保tab状态正确
                restoreTabStudyCenter();

                // restoreTabStudyCenter has already cleared isStudyCenterDataLoaded and sent the
                // sub-list request. A second getStudyList here returns at once on isStudyLoading,
                // and a second getHistoryList is skipped because getHistoryList set the flag.
                if (classChoose == 0) {
                    if (!isStudyCenterDataLoaded) {
                        getStudyList(id, true);
                    }
                } else {
                    if (!isStudyCenterDataLoaded) {
                        getHistoryList(id, true);
                    }
                }
            }else {
                // 刷新数据
                refreshData();
            }
        }else {
            // 如果是【听课】页面
            if (choose == 1) {
                // 确保tab状态正确
                restoreTabStudyCenter();

                if (classChoose == 0) {
                    if (!isStudyCenterDataLoaded) {
                        getStudyList(id, true);
                    }
                } else {
                    if (!isStudyCenterDataLoaded) {
                        getHistoryList(id, true);
                    }
                }
            } else {
                // 刷新数据
                refreshData();
            }
        }

        // 补丁状态检查
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).checkPatchStatus();
        }

        // Posted so the threshold is measured after the resumed layout pass.
        // calculateStickyThreshold leaves it unchanged while the block is pinned.
        if (getView() != null) {
            getView().post(() -> {
                calculateStickyThreshold();
            });
        }
    }

    /**
     * Reloads the ID, unionid and is_show_live from userInfo, shows or hides llBroadcast, repaints
     * the tab headers, and always refetches today's courses before the current tab's list if that
     * list is not yet loaded. It reads preferences through getActivity(), so the fragment must be
     * attached.
     */
    private void loadData() {

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        id = sharedPreferences.getInt("ID", 0);
        unionid = sharedPreferences.getString("unionid", "");
        // Must be read before restoreTabSelection below, which picks its index mapping from
        // isShowLive.
        isShowLive = sharedPreferences.getBoolean("is_show_live", true);
        Log.e("TodayCourseFragment", "loadData: " + unionid);
        if (isShowLive) {
            llBroadcast.setVisibility(View.VISIBLE);
        } else {
            llBroadcast.setVisibility(View.GONE);
        }
        // 确保tab状态与当前选择一致
        restoreTabSelection();
        Log.e("TAG", "TodayCourseFragment: " + id);
        // 无论显示什么内容，都刷新今日课程
        getCourseList(id, true);
        // 根据当前选择刷新对应内容
        if (choose == 0) {
            if (!isbroadcastDataLoaded) {
                getCourseList(id, true);
            }
        } else if (choose == 1) {
            if (!isClassDataLoaded) {
                getSeriesColumnList(id, true);
            }
        } else if (choose == 2) {
            // 如果是【学习中心】页面
            if (!isStudyCenterDataLoaded) {
                getHistoryList(id, true);
            }
        }
    }

    // 重置数据加载状态
    public void resetDataLoadStatus() {
        // Clearing all three flags makes the next loadData, onResume or loadCurrentTabData pass
        // request the current tab again. Pull-to-refresh calls this before reloading.
        isbroadcastDataLoaded = false;
        isClassDataLoaded = false;
        isStudyCenterDataLoaded = false;
    }

    /**
     * Full reload of the current tab. Paging goes back to page 1, the three backing lists are
     * emptied, and the loaded flags are cleared. The study centre then requests its selected
     * sub-list directly, and any other tab goes through loadCurrentTabData with isRefresh true.
     */
    public void refreshData() {
        // 重置分页状态
        resetPageNumbers();

        // 清空现有数据
        if (listOne != null) listOne.clear();
        if (listTwo != null) listTwo.clear();
        if (listThree != null) listThree.clear();

        // 重置数据加载状态
        isbroadcastDataLoaded = false;
        isClassDataLoaded = false;
        isStudyCenterDataLoaded = false;

        // The study centre is index 2 with the live tab and 1 without it. That tab bypasses
        // loadCurrentTabData so the choice between its two sub-lists follows classChoose.
        if (isShowLive) {
            // 如果是【直播回看】页面
            if (choose == 2) {
                // 根据classChoose刷新对应数据
                if (classChoose == 0) {
                    isStudyCenterDataLoaded = false;
                    getStudyList(id, true);
                } else {
                    isStudyCenterDataLoaded = false;
                    getHistoryList(id, true);
                }
            } else {
                // 重新加载当前选项卡数据
                loadCurrentTabData(true);
            }
        }else {
            // 如果是【听课】页面
            if (choose == 1) {
                // 根据classChoose刷新对应数据
                if (classChoose == 0) {
                    isStudyCenterDataLoaded = false;
                    getStudyList(id, true);
                } else {
                    isStudyCenterDataLoaded = false;
                    getHistoryList(id, true);
                }
            } else {
                // 重新加载当前选项卡数据
                loadCurrentTabData(true);
            }
        }
    }

    /**
     * Repaints the three tab headers from choose. The selected header gets the first colour
     * string, size 18 text and a visible indicator image, and the others get the second colour
     * string, size 16 and no indicator. The study-centre case also shows the sub-tab row. Any
     * other index leaves the headers unchanged.
     */
    private void restoreTabSelection() {
        if (isShowLive) {
            // 根据当前choose状态恢复对应的tab
            switch (choose) {
                case 0: // 【直播回看】
                    tvSelectBroadcast.setTextColor(Color.parseColor("#ffdc2626"));
                    tvSelectBroadcast.setTextSize(18);
                    ivSelectBroadcast.setVisibility(View.VISIBLE);
                    tvSelectClass.setTextColor(Color.parseColor("#ff6c737f"));
                    ivSelectClass.setVisibility(View.GONE);
                    tvSelectClass.setTextSize(16);
                    tvSelectStudyCenter.setTextColor(Color.parseColor("#ff6c737f"));
                    ivSelectStudyCenter.setVisibility(View.GONE);
                    tvSelectStudyCenter.setTextSize(16);
                    break;
                case 1: // 【听课】
                    tvSelectClass.setTextColor(Color.parseColor("#ffdc2626"));
                    ivSelectClass.setVisibility(View.VISIBLE);
                    tvSelectClass.setTextSize(18);
                    tvSelectBroadcast.setTextColor(Color.parseColor("#ff6c737f"));
                    ivSelectBroadcast.setVisibility(View.GONE);
                    tvSelectBroadcast.setTextSize(16);
                    tvSelectStudyCenter.setTextColor(Color.parseColor("#ff6c737f"));
                    ivSelectStudyCenter.setVisibility(View.GONE);
                    tvSelectStudyCenter.setTextSize(16);
                    break;
                case 2: // 【学习中心】
                    // 学习中心的tab显示
                    tvSelectStudyCenter.setTextColor(Color.parseColor("#ffdc2626"));
                    ivSelectStudyCenter.setVisibility(View.VISIBLE);
                    tvSelectStudyCenter.setTextSize(18);
                    tvSelectClass.setTextColor(Color.parseColor("#ff6c737f"));
                    ivSelectClass.setVisibility(View.GONE);
                    tvSelectClass.setTextSize(16);
                    tvSelectBroadcast.setTextColor(Color.parseColor("#ff6c737f"));
                    ivSelectBroadcast.setVisibility(View.GONE);
                    tvSelectBroadcast.setTextSize(16);
                    // 显示学习/历史tab
                    tvStudyHistory.setVisibility(View.VISIBLE);
                    tvMyClass.setVisibility(View.VISIBLE);
                    llShowClass.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            // 根据当前choose状态恢复对应的tab
            switch (choose) {
                // Without the live tab, index 0 highlights the class header. The broadcast header
                // is still repainted, although loadData has already hidden llBroadcast.
                case 0: // 【听课】
                    tvSelectClass.setTextColor(Color.parseColor("#ffdc2626"));
                    ivSelectClass.setVisibility(View.VISIBLE);
                    tvSelectClass.setTextSize(18);
                    tvSelectBroadcast.setTextColor(Color.parseColor("#ff6c737f"));
                    ivSelectBroadcast.setVisibility(View.GONE);
                    tvSelectBroadcast.setTextSize(16);
                    tvSelectStudyCenter.setTextColor(Color.parseColor("#ff6c737f"));
                    ivSelectStudyCenter.setVisibility(View.GONE);
                    tvSelectStudyCenter.setTextSize(16);
                    break;
                case 1: // 【学习中心】
                    // 学习中心的tab显示
                    tvSelectStudyCenter.setTextColor(Color.parseColor("#ffdc2626"));
                    ivSelectStudyCenter.setVisibility(View.VISIBLE);
                    tvSelectStudyCenter.setTextSize(18);
                    tvSelectClass.setTextColor(Color.parseColor("#ff6c737f"));
                    ivSelectClass.setVisibility(View.GONE);
                    tvSelectClass.setTextSize(16);
                    tvSelectBroadcast.setTextColor(Color.parseColor("#ff6c737f"));
                    ivSelectBroadcast.setVisibility(View.GONE);
                    tvSelectBroadcast.setTextSize(16);
                    // 显示学习/历史tab
                    tvStudyHistory.setVisibility(View.VISIBLE);
                    tvMyClass.setVisibility(View.VISIBLE);
                    llShowClass.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Styles the two sub-tabs from classChoose and immediately requests the first page of that
     * sub-list. isStudyCenterDataLoaded is cleared first because getHistoryList treats a true flag
     * as a request in flight and would return without sending.
     */
    private void restoreTabStudyCenter() {
        // 根据当前classChoose状态恢复对应的tab
        switch (classChoose) {
            // The selected sub-tab gets the first colour and background_class_bg, the other one
            // the second colour and background_study_bg.
            case 0: // 【学习历史】
                isStudyCenterDataLoaded = false;
                tvStudyHistory.setTextColor(Color.parseColor("#ffdc2626"));
                tvStudyHistory.setBackgroundResource(R.drawable.background_class_bg);
                tvMyClass.setTextColor(Color.parseColor("#ff6c737f"));
                tvMyClass.setBackgroundResource(R.drawable.background_study_bg);
                // 加载对应数据
                getStudyList(id, true);
                break;
            case 1: // 【我的课程】
                isStudyCenterDataLoaded = false;
                tvMyClass.setTextColor(Color.parseColor("#ffdc2626"));
                tvMyClass.setBackgroundResource(R.drawable.background_class_bg);
                tvStudyHistory.setTextColor(Color.parseColor("#ff6c737f"));
                tvStudyHistory.setBackgroundResource(R.drawable.background_study_bg);
                // 加载对应数据
                getHistoryList(id, true);
                break;
        }
    }


    /**
     * Binds views, wires pull-to-refresh, starts the banner request, installs the sticky scroll
     * listener and builds the guide overlay in code. Banner data is requested here, before
     * loadData has filled id, so prepareBannerData reads the ID from preferences itself.
     */
    private void init(View view) {
        ivLoading = view.findViewById(R.id.iv_loading);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        nestedScrollView = view.findViewById(R.id.nsv_view);
        // 设置刷新监听器
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Pull-to-refresh resets paging and every loaded flag, then reloads only the current
            // tab. Today's courses are not refetched here; onResume and loadData do that.
            @Override
            public void onRefresh() {
                // 重置所有数据状态
                resetPageNumbers();
                resetDataLoadStatus();

                // 根据当前选择重新加载数据
                loadCurrentTabData(true);
            }
        });

        // rvTodayCourse, llTodayCourse and the two empty-state layouts are switched by
        // getCourseList and handleCourseListResponse: the list block is shown when rows exist,
        // otherwise one of the empty views chosen by unionid.
        rvTodayCourse = view.findViewById(R.id.rv_today_course);
        llTodayCourse = view.findViewById(R.id.ll_today_course);
        rlNoTodayCourse = view.findViewById(R.id.rl_no_today_course);
        rlNoTodayCourseBing = view.findViewById(R.id.rl_no_today_course_bing);

        progressIndicator = view.findViewById(R.id.progress_indicator);
        xifuOriginalParams = null;

        // 各个选择栏目的控件绑定
        llBroadcast = view.findViewById(R.id.ll_broadcast);
        tvSelectBroadcast = view.findViewById(R.id.tv_select_broadcast);
        ivSelectBroadcast = view.findViewById(R.id.iv_select_broadcast);
        llClass = view.findViewById(R.id.ll_class);
        tvSelectClass = view.findViewById(R.id.tv_select_class);
        ivSelectClass = view.findViewById(R.id.iv_select_class);
        llStudyCenter = view.findViewById(R.id.ll_study_center);
        tvSelectStudyCenter = view.findViewById(R.id.tv_select_study_center);
        ivSelectStudyCenter = view.findViewById(R.id.iv_select_study_center);

        rvBroadcast = view.findViewById(R.id.rv_broadcast);
        llNoLiveBroadcast = view.findViewById(R.id.ll_no_live_broadcast);
        rvClass = view.findViewById(R.id.rv_class);
        rvStudyHistory = view.findViewById(R.id.rv_study_history);
        rvMyClass = view.findViewById(R.id.rv_my_class);
        llMoreType = view.findViewById(R.id.ll_more_type);
        llShowClass = view.findViewById(R.id.ll_show_class);
        tvStudyHistory = view.findViewById(R.id.tv_study_history);
        tvMyClass = view.findViewById(R.id.tv_my_class);
        banner = view.findViewById(R.id.banner);
        // bannerData is cleared synchronously and the response arrives later, so the setupBanner
        // call right after this finds no rows and hides the banner until updatebannerUI rebuilds
        // it.
        prepareBannerData();
        setupBanner();
        fabBackToTop = view.findViewById(R.id.fab_back_to_top);
        llHomeSearch = view.findViewById(R.id.ll_home_search);
        llXifu = view.findViewById(R.id.ll_xifu);
        llXifuContent = view.findViewById(R.id.ll_xifu_content);
        xifuOriginalParams = llXifu.getLayoutParams();   // 保存原始参数

        stickyPlaceholder = null;
        isStickyActive = false;
        stickyThreshold = 0; // 初始设为0

        // The listener uses nestedScrollView, llHomeSearch, llXifu and fabBackToTop, all bound
        // above. If any of the first three is null, nothing is installed.
        setupStickyScrollListener();

        // Saved before any pinning, so that restoreToOriginal can give llXifuContent its
        // LinearLayout params back after it carried FrameLayout params in root_container.
        xifuContentOriginalParams = llXifuContent.getLayoutParams();
        // Posted so the first measurement happens after layout. Only then does the scroll listener
        // allow pinning.
        llXifuContent.post(() -> {
            calculateStickyThreshold();
            isThresholdCalculated = true;
        });

        // 引导控件
        guideMask = new View(getContext()) {
            // Paints the dim colour over the whole overlay, then clears a rectangle at
            // llTodayCourse's screen position. The screen coordinates are used directly as canvas
            // coordinates for the hole.
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // 绘制半透明遮罩
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#99000000")); // 60%透明度黑色
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

                // 在 llTodayCourse 位置挖空
                if (llTodayCourse != null && llTodayCourse.getVisibility() == View.VISIBLE) {
                    // The hole is drawn only while llTodayCourse is visible. If it is gone, the
                    // whole overlay stays dimmed.
                    int[] location = new int[2];
                    llTodayCourse.getLocationOnScreen(location);
                    int left = location[0];
                    int top = location[1];
                    int right = left + llTodayCourse.getWidth();
                    int bottom = top + llTodayCourse.getHeight();

                    // 挖空区域
                    Paint clearPaint = new Paint();
                    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(left, top, right, bottom, clearPaint);
                }
            }
        };
        // A software layer gives the mask its own offscreen buffer, so the CLEAR rectangle erases
        // the dim paint to transparent instead of leaving a dark patch.
        guideMask.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        guideMask.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        guideMask.setBackgroundColor(Color.TRANSPARENT);
        guideMask.setVisibility(View.GONE);
        // Clickable and focusable so the mask, not the content beneath it, receives touches while
        // the guide is up.
        guideMask.setClickable(true);
        guideMask.setFocusable(true);

        guideHintLayout = new LinearLayout(getContext());
        guideHintLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        ((FrameLayout.LayoutParams) guideHintLayout.getLayoutParams()).gravity = Gravity.CENTER;
        // The centred gravity set above is only a default. showGuideIfNeeded replaces it with TOP
        // | CENTER_HORIZONTAL and a computed top margin.
        guideHintLayout.setOrientation(LinearLayout.VERTICAL);
        guideHintLayout.setBackgroundColor(Color.TRANSPARENT); // 完全透明
        guideHintLayout.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        guideHintLayout.setVisibility(View.GONE);

        ImageView ivHand = new ImageView(getContext());
        ivHand.setImageResource(R.mipmap.boot_today_class);
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        ivParams.gravity = Gravity.CENTER;
        ivHand.setLayoutParams(ivParams);
        // The margin is set after setLayoutParams on the same params object, so it still takes
        // effect when the image is laid out. The same holds for the text margin below.
        ivParams.bottomMargin = dpToPx(8);
        guideHintLayout.addView(ivHand);

        guideHintText = new TextView(getContext());
        guideHintText.setText("左右滑动查看更多课程");
        guideHintText.setTextColor(Color.WHITE);
        guideHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        guideHintText.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        guideHintText.setLayoutParams(textParams);
        textParams.bottomMargin = dpToPx(12);
        guideHintLayout.addView(guideHintText);

        guidebtnText = new TextView(getContext());
        guidebtnText.setText("我知道了");
        guidebtnText.setTextColor(Color.WHITE);

        guidebtnText.setBackgroundResource(R.drawable.bg_progress_red);

        // These paddings are raw pixels, unlike the dp-converted padding of guideHintLayout, so
        // the button's padding varies with screen density.
        guidebtnText.setPadding(24, 16, 24, 16);
        guidebtnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        guidebtnText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        btnParams.gravity = Gravity.CENTER_HORIZONTAL;

        guidebtnText.setLayoutParams(btnParams);
        guideHintLayout.addView(guidebtnText);
        guidebtnText.setOnClickListener(v -> dismissGuide());

        // The overlay is added only if the layout has a root_container FrameLayout. stickToTop
        // pins the block into the same container.
        FrameLayout rootContainer = view.findViewById(R.id.root_container);
        if (rootContainer != null) {
            rootContainer.addView(guideMask);
            rootContainer.addView(guideHintLayout);
        }

        // 设置遮罩点击事件
        guideMask.setOnTouchListener((v, event) -> {
            // On ACTION_UP outside the llTodayCourse rectangle the guide closes. An ACTION_UP
            // inside returns false so it is not consumed. Every other action is consumed, so DOWN
            // and MOVE never reach the content behind the mask.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float x = event.getRawX();
                float y = event.getRawY();

                // 计算 llTodayCourse 的位置
                int[] location = new int[2];
                llTodayCourse.getLocationOnScreen(location);
                // Example: llTodayCourse at screen (0, 300) with size 1080 x 400 gives the rect
                // (0, 300, 1080, 700). A release at y 750 closes the guide; one at y 500 does not.
                guideHighlightRect.set(location[0], location[1],
                        location[0] + llTodayCourse.getWidth(),
                        location[1] + llTodayCourse.getHeight());

                if (!guideHighlightRect.contains((int) x, (int) y)) {
                    dismissGuide();
                    return true;
                }
                return false; // 挖空区域内的抬起事件不拦截
            }
            return true;
        });
    }

    /**
     * Shows the one-time guide only if no guide is up, at least one today course exists, and
     * has_guided_today_course is false in userInfo. The hint goes below llTodayCourse and the
     * outer scroll view is disabled. It is called from the post after the today adapter is set, so
     * the block has already been laid out.
     */
    private void showGuideIfNeeded() {
        if (isGuideShowing) {
            return;
        }

        // 检查是否有今日课程数据
        if (listOne == null || listOne.size() < 1) {
            return;
        }

        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        boolean hasGuided = sharedPreferences.getBoolean("has_guided_today_course", false);
        if (hasGuided) {
            return;
        }

        // 计算今日课程在屏幕上的位置
        int[] location = new int[2];
        llTodayCourse.getLocationOnScreen(location);
        // Bottom edge of the block in screen pixels. Example: top at y 400 and height 500 give
        // 900, and at density 3 the hint's topMargin is 900 + 48 = 948.
        int rvTop = location[1] + llTodayCourse.getHeight();

        // 设置提示文字位置在 llTodayCourse 下方
        FrameLayout.LayoutParams hintParams = (FrameLayout.LayoutParams) guideHintLayout.getLayoutParams();
        hintParams.topMargin = rvTop + dpToPx(16);
        hintParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        guideHintLayout.setLayoutParams(hintParams);
        guideHintLayout.requestLayout();

        isGuideShowing = true;
        guideMask.setVisibility(View.VISIBLE);
        guideMask.invalidate();
        guideHintLayout.setVisibility(View.VISIBLE);

        // 确保 NestedScrollView 禁止滚动，保持挖空状态
        nestedScrollView.setEnabled(false);
    }

    private void startAutoScroll() {
        if (listOne == null || listOne.size() < 2) {
            return;
        }

        if (isAutoScrolling) {
            return;
        }

        isAutoScrolling = true;
        currentScrollIndex = 0;
    }

    /**
     * Clears the auto-scroll flag and removes autoScrollRunnable from its handler. Called when the
     * guide closes and when the view is destroyed.
     */
    private void stopAutoScroll() {
        isAutoScrolling = false;
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
    }

    /**
     * 显示引导遮罩
     */
    private void showGuide() {
        if (isGuideShowing) {
            return;
        }

        isGuideShowing = true;

        // 计算 llTodayCourse 在屏幕上的位置
        int[] location = new int[2];
        llTodayCourse.getLocationOnScreen(location);
        int rvTop = location[1] + llTodayCourse.getHeight();

        // 设置提示文字位置在 llTodayCourse 下方
        FrameLayout.LayoutParams hintParams = (FrameLayout.LayoutParams) guideHintLayout.getLayoutParams();
        hintParams.topMargin = rvTop + dpToPx(16);
        hintParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        guideHintLayout.setLayoutParams(hintParams);
        guideHintLayout.requestLayout();

        guideMask.setVisibility(View.VISIBLE);
        guideMask.invalidate();
        guideHintLayout.setVisibility(View.VISIBLE);

        // 确保 NestedScrollView 禁止滚动，保持挖空状态
        nestedScrollView.setEnabled(false);
    }

    /**
     * 隐藏引导遮罩
     */
    private void dismissGuide() {
        if (!isGuideShowing) {
            return;
        }

        // Both ways of closing (the button, or a tap outside the hole) end here, so either one
        // stores has_guided_today_course and stops the guide from coming back.
        isGuideShowing = false;
        guideMask.setVisibility(View.GONE);
        guideHintLayout.setVisibility(View.GONE);
        nestedScrollView.setEnabled(true); // 重新启用滚动
        // Drops any pending guide callbacks, so nothing posted for the guide runs after it has
        // closed.
        guideHandler.removeCallbacksAndMessages(null);

        // 停止自动滑动
        stopAutoScroll();

        // 保存已引导标记
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("has_guided_today_course", true).apply();
    }

    /**
     * Installs the one NestedScrollView listener. It shows fabBackToTop beyond 500 px and pins or
     * restores llXifuContent. Pinning starts when scrollY reaches stickyThreshold, and restoring
     * only once scrollY falls 20 dp below it, which gives a band that keeps the block from
     * toggling at the boundary.
     */
    private void setupStickyScrollListener() {
        // 如果重要 view 还没准备好，直接返回
        if (nestedScrollView == null || llHomeSearch == null || llXifu == null) {
            return;
        }
        // Posted so the first measurement happens after llXifu is laid out. init posts the same
        // measurement again on llXifuContent.
        llXifu.post(() -> {
            calculateStickyThreshold();
        });

        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Updated before the gate check below, so the button follows the scroll even while
                // a pin or restore is in progress.
                fabBackToTop.setVisibility(scrollY > 500 ? View.VISIBLE : View.GONE);

                // While any gate is set the event is ignored completely, so an animated scroll or
                // a view move does not trigger another move.
                if (isSmoothScrolling || isRestoringAndScrolling || isStickyOperationInProgress || justRestored || preventReStick) {
                    return;
                }

                if (!isStickyActive) {
                    if (!isThresholdCalculated) return;  // 没算好阈值就别粘
                    if (scrollY >= stickyThreshold) {
                        stickToTop();
                    }
                } else {
                    // Example: a threshold of 650 at density 3 pins at scrollY 650 and restores
                    // only below 650 - 60 = 590.
                    if (scrollY < stickyThreshold - dpToPx(20)) {
                        restoreToOriginal();
                    }
                }
            }
        });
    }

    /**
     * Measures how far nestedScrollView must scroll for llXifuContent's top to reach
     * llHomeSearch's bottom. It is skipped while the block is pinned, and also when either view is
     * unattached, because screen locations are then meaningless. Callers post it so that it runs
     * after layout.
     */
    private void calculateStickyThreshold() {

        if (isStickyActive) {
            return;
        } // 防重复

        if (llHomeSearch == null || llXifuContent == null) return;
        // Until both views are attached, stickyThreshold keeps its previous value, which is 0 at
        // start.
        if (!llXifuContent.isAttachedToWindow() || !llHomeSearch.isAttachedToWindow()) {
            return;
        }


        // Any exception during measurement is only logged, and stickyThreshold keeps its last
        // value.
        try {
            int[] searchLocation = new int[2];
            llHomeSearch.getLocationOnScreen(searchLocation);
            int searchBottom = searchLocation[1] + llHomeSearch.getHeight();

            int[] contentLocation = new int[2];
            llXifuContent.getLocationOnScreen(contentLocation);
            int contentTop = contentLocation[1];

            // This is the distance on screen from the bottom of the search bar to the top of the
            // bar, plus the current scroll offset. Example: a search bottom at 200px and a bar top
            // at 850px with no scroll give 650.
            stickyThreshold = contentTop - searchBottom + nestedScrollView.getScrollY();
            // A negative result means the block is already at or above the search bar. It becomes
            // 0 and then 1, so scrollY 0 still does not pin.
            if (stickyThreshold < 0) stickyThreshold = 0;
            if (stickyThreshold == 0) stickyThreshold = 1;

            Log.d(TAG, "阈值计算 = " + stickyThreshold);
        } catch (Exception e) {
            Log.e(TAG, "计算阈值异常", e);
        }
    }

    /**
     * Resets the two scroll-tracking fields. Called from onDestroyView.
     */
    private void resetScrollState() {
        isRecyclerViewAtTop = true;
        lastScrollY = 0;
    }

    /**
     * Moves llXifuContent from its scrolling parent into root_container, using a top margin equal
     * to llHomeSearch's screen bottom, and leaves a placeholder of the same height in its old
     * slot. isStickyOperationInProgress is held for the whole move, and the finally block releases
     * it on every return path.
     */
    private void stickToTop() {
        if (isStickyActive || isStickyOperationInProgress || getView() == null) {
            return;
        }

        // While this is true, the scroll listener, a re-entrant stickToTop and restoreToOriginal
        // all return without acting.
        isStickyOperationInProgress = true;

        try {
            if (llHomeSearch == null) return;

            LinearLayout target = llXifuContent;
            if (target == null || llXifu == null) return;

            int targetHeight = target.getHeight();
            // A zero height means the block has not been laid out yet. The move is retried on a
            // later post instead of pinning with a zero-height placeholder.
            if (targetHeight <= 0) {
                target.post(this::stickToTop);
                return;
            }

            int[] searchLoc = new int[2];
            llHomeSearch.getLocationOnScreen(searchLoc);
            int searchBottom = searchLoc[1] + llHomeSearch.getHeight();

            ViewGroup oldParent = (ViewGroup) target.getParent();
            if (oldParent == null) return;

            // The index is taken before the placeholder is inserted there. The placeholder takes
            // the block's exact slot, and the block moves to index + 1 until it is removed.
            int index = oldParent.indexOfChild(target);

            stickyPlaceholder = new View(getContext());
            stickyPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, targetHeight));
            oldParent.addView(stickyPlaceholder, index);

            // The block must leave its old parent before it is added to root_container, because a
            // view can have only one parent.
            oldParent.removeView(target);

            FrameLayout root = getView().findViewById(R.id.root_container);
            if (root == null) return;

            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Example: a search bar at screen y 100 with height 120 places the pinned block with
            // topMargin 220 inside root_container.
            fp.topMargin = searchBottom;
            fp.gravity = Gravity.TOP;

            root.addView(target, fp);
            // Moves the block to the end of root_container's children, so it draws above earlier
            // children, including the guide views added in init.
            target.bringToFront();

            // The current top padding is saved, so restoreToOriginal can put back exactly this
            // value. The placeholder alone keeps the bar's height in the content.
            originalRvTopPadding = llXifu.getPaddingTop();
            llXifu.setPadding(
                    llXifu.getPaddingLeft(),
                    originalRvTopPadding,
                    llXifu.getPaddingRight(),
                    llXifu.getPaddingBottom());
            llXifu.requestLayout();

            target.setBackgroundResource(R.drawable.background_hone_suction_top_bg);
            // Elevation gives the pinned block a shadow. Being clickable and focusable makes it
            // take touches that would otherwise reach the content beneath it.
            target.setElevation(8f);
            target.setClickable(true);
            target.setFocusable(true);
            target.requestDisallowInterceptTouchEvent(true);

            // Set only after the move completes, so an early return above leaves the block
            // unpinned as far as the flags are concerned.
            isStickyActive = true;

            Log.d(TAG, "吸顶完成，阈值 = " + stickyThreshold);

            // While pinned, the outer view is disabled and nested scrolling is turned on for the
            // list from getCurrentRecyclerView. restoreToOriginal reverses both.
            nestedScrollView.setEnabled(false);
            enableCurrentRecyclerViewNestedScroll(true);

            // Posted so the fragment view redraws after the block has changed parent.
            target.post(() -> {
                if (getView() != null) getView().invalidate();
            });

        } finally {
            // Released in finally so that an early return or a retry post cannot leave pinning
            // blocked for good.
            isStickyOperationInProgress = false;
        }
    }

    // 恢复原位
    private void restoreToOriginal() {
        // Reverses stickToTop. It drops the placeholder, takes llXifuContent out of
        // root_container, and inserts it into llXifu after the banner with its saved params, then
        // re-enables the outer view and turns off the current list's nested scrolling.
        if (!isStickyActive || isStickyOperationInProgress || getView() == null) {
            return;
        }

        // Held across the whole restore so that the scroll listener cannot pin halfway through.
        isStickyOperationInProgress = true;

        try {
            // 1. 先把占位符移除
            if (stickyPlaceholder != null && stickyPlaceholder.getParent() != null) {
                ((ViewGroup) stickyPlaceholder.getParent()).removeView(stickyPlaceholder);
            }
            // Cleared even if the placeholder had no parent, so the next stickToTop starts with a
            // fresh one.
            stickyPlaceholder = null;

            // 2. 从 root_container 移除 llXifuContent
            if (llXifuContent.getParent() != null) {
                ((ViewGroup) llXifuContent.getParent()).removeView(llXifuContent);
            }

            // 3. 加回 llXifu，但利用 banner 作为参考点来决定位置
            ViewGroup parent = llXifu;
            if (parent == null) return;

            // The banner is the anchor for reinsertion. If it is not a direct child of llXifu, the
            // block goes to index 0.
            View refView = getView().findViewById(R.id.banner);
            int insertIndex = 0;
            // Example: with the banner as child 0 of llXifu, the block is inserted at index 1,
            // directly beneath it.
            if (refView != null && refView.getParent() == parent) {
                int bannerIndex = parent.indexOfChild(refView);
                insertIndex = bannerIndex + 1; // 插到 banner 下面
            } else {
                insertIndex = 0; // fallback
            }

            // 设置原始 LayoutParams
            if (xifuContentOriginalParams != null) {
                // These are the params captured in init. The fallback below is MATCH_PARENT by
                // WRAP_CONTENT with a 12 dp top margin.
                llXifuContent.setLayoutParams(xifuContentOriginalParams);
            } else {
                LinearLayout.LayoutParams defaultLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                defaultLp.topMargin = dpToPx(12);
                llXifuContent.setLayoutParams(defaultLp);
            }

            // add 到正确位置
            if (llXifuContent.getParent() == null) {
                // The parent check avoids adding a view that still has a parent, which addView
                // would reject.
                parent.addView(llXifuContent, insertIndex);
            }

            // 4. 恢复 padding
            llXifu.setPadding(
                    llXifu.getPaddingLeft(),
                    originalRvTopPadding,
                    llXifu.getPaddingRight(),
                    llXifu.getPaddingBottom()
            );
            llXifu.requestLayout();

            // 5. 恢复背景和状态
            llXifuContent.setBackgroundResource(R.drawable.background_hone_suction_top_bg);
            // The background drawable is the same one set while pinned, so only the elevation
            // visibly changes on restore.
            llXifuContent.setElevation(0f);
            llXifuContent.requestLayout();

            // Cleared before the delayed gates below are armed, so the threshold logic sees the
            // block as unpinned.
            isStickyActive = false;

            Log.d(TAG, "恢复原位完成");

            // Hands vertical scrolling back to the outer view and turns off nested scrolling on
            // the current list.
            nestedScrollView.setEnabled(true);
            enableCurrentRecyclerViewNestedScroll(false);

            getView().post(() -> {
                if (getView() != null) {
                    getView().invalidate();
                }
            });

            Log.d(TAG, "恢复后父容器: " + llXifuContent.getParent());
            Log.d(TAG, "恢复后 top: " + llXifuContent.getTop());
        } finally {
            isStickyOperationInProgress = false;
        }

        // 恢复后短时间内禁止再次吸顶
        preventReStick = true;
        // Blocks re-pinning for about one second. After 400 ms the threshold is marked valid again
        // if the block is still unpinned, and 600 ms later both gates drop.
        justRestored = true;
        getView().postDelayed(() -> {
            if (!isStickyActive) {
                isThresholdCalculated = true;
            }

            // 再延迟一段时间，允许正常触发
            handler.postDelayed(() -> {
                preventReStick = false;
                justRestored = false;
            }, 600);
        }, 400);
    }

    /**
     * Turns nested scrolling on or off for the list that getCurrentRecyclerView returns. Nothing
     * happens when that list is hidden or the index has no list.
     */
    private void enableCurrentRecyclerViewNestedScroll(boolean enable) {
        RecyclerView currentRecyclerView = getCurrentRecyclerView();
        if (currentRecyclerView != null) {
            // Any previous scroll-change listener is removed first. When enabling, a new one is
            // attached that queries canScrollVertically(-1).
            currentRecyclerView.setNestedScrollingEnabled(enable);

            // 重置滚动监听
            currentRecyclerView.setOnScrollChangeListener(null);
            if (enable) {
                currentRecyclerView.setOnScrollChangeListener(
                        (v, scrollX, scrollY, oldScrollX, oldScrollY) -> currentRecyclerView.canScrollVertically(-1));
            } else {
                currentRecyclerView.setOnScrollChangeListener(null);
            }
        }
    }

    /**
     * Maps choose, classChoose and isShowLive to the list that belongs on screen, and returns it
     * only while it is VISIBLE. With the live tab, 0, 1 and 2 give rvBroadcast, rvClass and the
     * study list chosen by classChoose. Without it the indices shift down by one.
     */
    private RecyclerView getCurrentRecyclerView() {
        if (isShowLive) {
            // 如果是【直播回看】页面
            switch (choose) {
                case 0:
                    return rvBroadcast.getVisibility() == View.VISIBLE ? rvBroadcast : null;
                case 1:
                    return rvClass.getVisibility() == View.VISIBLE ? rvClass : null;
                case 2:
                    if (classChoose == 0) {
                        return rvStudyHistory.getVisibility() == View.VISIBLE ? rvStudyHistory : null;
                    } else {
                        return rvMyClass.getVisibility() == View.VISIBLE ? rvMyClass : null;
                    }
                default:
                    return null;
            }
        } else {
            // 如果是【听课】页面
            switch (choose) {
                case 0:
                    return rvClass.getVisibility() == View.VISIBLE ? rvClass : null;
                case 1:
                    if (classChoose == 0) {
                        return rvStudyHistory.getVisibility() == View.VISIBLE ? rvStudyHistory : null;
                    } else {
                        return rvMyClass.getVisibility() == View.VISIBLE ? rvMyClass : null;
                    }
                default:
                    return null;
            }
        }
    }


    /// /////////////////////////////////////////////////////////////////////////////////////////////
    /// banner的事件监听//////////////////////////////////////////////
    /// /////////////////////////////////////////////////////////////////////////////////////////////
    private void prepareBannerData() {
        // Requests banner rows for a user ID and passes a BannerBean to updatebannerUI. With no
        // positive ID from preferences or the id field, it posts a retry for 500 ms later and
        // sends nothing. Retries continue until an ID appears or the fragment detaches.
        bannerData.clear();
        SharedPreferences preferences = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        int userId = preferences.getInt("ID", 0);

        Log.d(TAG, "prepareBannerData: 获取的用户ID = " + userId);

        // Falls back to the id field, which loadData fills from the same preference. During init
        // that field is still 0.
        if (userId <= 0) {
            Log.e(TAG, "prepareBannerData: 用户ID无效，尝试重新获取");

            // 尝试使用Fragment的成员变量id作为备选
            userId = id;
            if (userId <= 0) {
                Log.e(TAG, "prepareBannerData: 用户ID为0，延迟重试");
                // 延迟重试
                if (getActivity() != null) {
                    // The inner Handler is created on the UI thread, so the retry runs on the main
                    // looper.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new android.os.Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded() && getActivity() != null) {
                                        prepareBannerData();
                                    }
                                }
                            }, 500); // 延迟500ms重试
                        }
                    });
                }
                return;
            } else {
                Log.d(TAG, "prepareBannerData: 使用Fragment成员变量id = " + userId);
            }
        }

        // The request sender and deviceId both come from BaseActivity, so the host activity must
        // be one.
        BaseActivity activity = (BaseActivity) getActivity();
        PublicBean publicBean = new PublicBean(activity.deviceId, userId);
        UserAgreementBean userAgreementBean = new UserAgreementBean();
        userAgreementBean.setData(new UserAgreementBean.Data(publicBean));
        activity.sendEncryptedPostRequest(Apitool.getBannerUrl(), userAgreementBean.getData(), BannerBean.class, new BaseActivity.NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse首页轮播banner: " + result);

                // Only a BannerBean reaches the UI. Failures and errors are only logged, and the
                // banner stays hidden.
                if (result instanceof BannerBean) {
                    BannerBean bannerBean = (BannerBean) result;
                    updatebannerUI(bannerBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure首页轮播banner: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "onError首页轮播banner: " + errorMessage);
            }
        });

        Log.d(TAG, "成功加载了 " + bannerData.size() + " 张Banner图片");
    }

    /**
     * Applies a banner response. Code 200 with rows replaces bannerData, rebuilds the banner on
     * the UI thread and rechecks the threshold. Code 200 without rows hides the banner. Any other
     * code shows the server message in a toast, and a null bean is only logged.
     */
    private void updatebannerUI(BannerBean bannerBean) {
        if (bannerBean != null) {
            if (bannerBean.getCode() == 200) {
                // Cleared before the row check, so an empty successful response also wipes the
                // previous rows.
                bannerData.clear(); // 清空旧数据

                // 从接口获取数据
                if (bannerBean.getData() != null && !bannerBean.getData().isEmpty()) {
                    bannerData.addAll(bannerBean.getData());
                    Log.d(TAG, "成功加载Banner数据: " + bannerData.size() + " 条");

                    // 在UI线程中更新Banner
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The banner's height affects where llXifuContent sits, so the
                                // threshold is measured again after the rebuild.
                                setupBanner();
                                // Banner数据更新后重新计算阈值
                                refreshStickyThreshold();
                            }
                        });
                    }
                } else {
                    Log.d(TAG, "Banner数据为空");
                    // 隐藏Banner
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                banner.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            } else {
                // For a non-200 code bannerData keeps its old rows and the current banner stays as
                // it is.
                Log.e(TAG, "Banner接口返回错误: " + bannerBean.getMessage());

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "加载Banner失败: " + bannerBean.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } else {
            Log.e(TAG, "Banner返回数据为null");
        }
    }

    /**
     * Posts a threshold measurement after the next layout and marks it valid. Skipped while
     * pinned, when the measurement would read the pinned position.
     */
    private void refreshStickyThreshold() {
        if (isStickyActive) {return;} // 如果正在吸顶状态，不重新计算
        // 延迟重新计算，确保UI已更新
        if (llXifuContent != null) {
            llXifuContent.post(() -> {
                calculateStickyThreshold();
                isThresholdCalculated = true;
            });
        }
    }

    /**
     * Rebuilds the banner from bannerData. It is hidden when there are no rows or no non-empty
     * image URL. Each image loads through Glide with rounded corners and a centre crop, and a tap
     * opens BannerWebActivity with the H5 URL of the bannerData row at the same position, if that
     * URL is non-empty.
     */
    private void setupBanner() {
        if (banner == null) {
            Log.w(TAG, "Banner控件为null");
            return;
        }

        // Returning here still leaves the four lists' nested scrolling as it was, because the
        // switch-off at the end is skipped.
        if (bannerData == null || bannerData.isEmpty()) {
            Log.w(TAG, "Banner没有数据，隐藏Banner");
            banner.setVisibility(View.GONE);
            return;
        }

        banner.setVisibility(View.VISIBLE);

        // 提取图片URL列表
        List<String> imageUrls = new ArrayList<>();
        // Rows without an image URL are left out of imageUrls.
        for (BannerBean.Data data : bannerData) {
            if (data.getImg_url() != null && !data.getImg_url().isEmpty()) {
                imageUrls.add(data.getImg_url());
                Log.d(TAG, "添加Banner图片URL: " + data.getImg_url());
            }
        }

        // If every row lacks an image URL, the banner is hidden just as for an empty list.
        if (imageUrls.isEmpty()) {
            Log.w(TAG, "Banner图片URL列表为空");
            banner.setVisibility(View.GONE);
            return;
        }

        Log.d(TAG, "设置Banner，共 " + imageUrls.size() + " 张图片");

        // 设置圆角半径
        int radius = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8,
                getResources().getDisplayMetrics()
        );

        // 创建Adapter
        BannerImageAdapter<String> adapter = new BannerImageAdapter<String>(imageUrls) {
            @Override
            public void onBindView(BannerImageHolder holder, String data, int position, int size) {
                // The radius is 8 dp in pixels. Example: at density 3 that is 24 px, applied to
                // all four corners before the centre crop.
                RequestOptions options = new RequestOptions()
                        .transform(new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.ALL))
                        .centerCrop();

                Glide.with(getActivity())
                        .load(data)
                        .apply(options)
                        .into(holder.imageView);

                // 点击事件
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The bounds check keeps a position from an earlier adapter from indexing
                        // past bannerData after it has been refilled with fewer rows.
                        if (bannerData != null && position < bannerData.size()) {
                            String url = bannerData.get(position).getH5_url();
                            if (!TextUtils.isEmpty(url)) {
                                // 打开H5链接
                                Intent intent = new Intent(getActivity(), BannerWebActivity.class);
                                intent.putExtra("url", url);
                                startActivity(intent);
                            }
                        }
                    }
                });
            }
        };

        banner.setAdapter(adapter)
                .setBannerRound2(BannerUtils.dp2px(radius)) // 设置圆角
                .start();

        // 关闭列表的嵌套滚动
        if (rvBroadcast != null) {
            // Turned off so these lists move with the outer NestedScrollView. stickToTop and the
            // study, history and column update methods turn it back on for their list.
            rvBroadcast.setNestedScrollingEnabled(false);
        }
        if (rvClass != null) {
            rvClass.setNestedScrollingEnabled(false);
        }
        if (rvStudyHistory != null) {
            rvStudyHistory.setNestedScrollingEnabled(false);
        }
        if (rvMyClass != null) {
            rvMyClass.setNestedScrollingEnabled(false);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The gates are cleared before the restore so that restoreToOriginal is not blocked by a
        // scroll that was still in progress when the view was torn down.
        isSmoothScrolling = false;
        isRestoringAndScrolling = false;
        isStickyOperationInProgress = false;
        justRestored = false;
        preventReStick = false;
        // A pinned block lives in root_container, so it is put back into llXifu before the view
        // goes away.
        if (isStickyActive) {
            restoreToOriginal();
        }
        isViewCreated = false;
        isDataLoaded = false;
        // Cancels anything pending on the main handler, including the second stage of an earlier
        // delayed gate reset.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // 移除列表的适配器会回收各行，停止它们的倒计时
        rvTodayCourse.setAdapter(null);
        rvMyClass.setAdapter(null);
        rvBroadcast.setAdapter(null);

        // Resets the scroll-tracking fields so the next view starts from the top state.
        resetScrollState();

        // The auto-scroll state and the guide are both cleared, so a recreated view can show the
        // guide again if the preference allows.
        stopAutoScroll();
        autoScrollHandler.removeCallbacksAndMessages(null);

        if (guideMask != null && guideMask.getParent() != null) {
            ((ViewGroup) guideMask.getParent()).removeView(guideMask);
        }
        guideHandler.removeCallbacksAndMessages(null);
        isGuideShowing = false;
    }

    /**
     * Public entry for the 1-based card index. A repeat of the current value is ignored. Otherwise
     * the indicator is updated on the UI thread with currentPosition and totalItems and shown.
     * Example: reaching the third of five cards shows 3 of 5.
     */
    public void setCurrentPosition(int position) {
        if (position == currentPosition) {
            return;
        }

        currentPosition = position;

        if (progressIndicator != null) {

            // Skipped entirely while the activity is finishing. The field is still updated, so a
            // later call with the same index does nothing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads currentPosition at run time, so if several updates queue up, each
                        // shows the newest value.
                        if (progressIndicator != null && totalItems > 0) {
                            progressIndicator.setProgress(currentPosition, totalItems);
                            progressIndicator.setVisibility(View.VISIBLE);
                            Log.d(TAG, "✅ 成功设置进度: " + currentPosition + "/" + totalItems);
                        }
                    }
                });
            }
        } else {
            Log.e(TAG, "❌ 进度指示器为空，无法设置进度");
        }
    }

    /**
     * Wires the tab, sub-tab, back-to-top, more and search clicks. Each tab click sets choose to
     * its index for the current isShowLive layout, repaints the headers and requests that tab's
     * list. The class and study-centre clicks also give nested scrolling to the new list while the
     * block is pinned.
     */
    private void listener() {
        /// 直播回看的点击事件
        llBroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // llBroadcast is shown only when isShowLive is true, so 0 here is always the
                // live-list index.
                choose = 0;
                restoreTabSelection();
                // The live list is fetched on every click. Clearing the other flags makes those
                // tabs refetch when selected again.
                getLiveList(id);
                llMoreType.setVisibility(View.VISIBLE);
                // 重置其他选项卡的数据加载状态，以便重新加载
                isClassDataLoaded = false;
                isStudyCenterDataLoaded = false;

            }
        });
        // 听课的点击事件
        llClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The class tab is index 1 next to the live tab and 0 without it, matching
                // getCurrentRecyclerView and loadCurrentTabData.
                if (isShowLive) {
                    ///选项0-直播回看。1-听课，2-学习中心
                    choose = 1;
                }else {
                    choose = 0;
                }

                restoreTabSelection();
                isbroadcastDataLoaded = false;
                isStudyCenterDataLoaded = false;
                // With isRefresh true the column paging restarts at page 1 and the response
                // replaces indexSeriesColumnList.
                getSeriesColumnList(id, true);

                llMoreType.setVisibility(View.VISIBLE);

                // The current list has changed, so while the block is pinned the new list needs
                // nested scrolling enabled to keep scrolling.
                if (isStickyActive) {
                    enableCurrentRecyclerViewNestedScroll(true);
                }
            }
        });
        // 学习中心的点击事件
        llStudyCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sub-tab row appears and rvClass is hidden at once, before the sub-list
                // response arrives.
                llShowClass.setVisibility(View.VISIBLE);
                rvClass.setVisibility(View.GONE);
                llMoreType.setVisibility(View.GONE);

                if (isShowLive) {
                    ///选项0-直播回看。1-听课，2-学习中心
                    choose = 2;
                }else {
                    choose = 1;
                }

                restoreTabSelection();
                // Every entry into the study centre starts on sub-tab 0, and restoreTabStudyCenter
                // sends that sub-list's request.
                classChoose = 0;
                restoreTabStudyCenter();
                isbroadcastDataLoaded = false;
                isClassDataLoaded = false;

                if (isStickyActive) {
                    enableCurrentRecyclerViewNestedScroll(true);
                }
            }
        });
        // 学习历史的点击事件
        tvStudyHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each sub-tab click refetches its list from page 1 through restoreTabStudyCenter,
                // even when the same sub-tab is clicked again.
                classChoose = 0;
                restoreTabStudyCenter();
            }
        });
        // 我的课程的点击事件
        tvMyClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                classChoose = 1;
                restoreTabStudyCenter();
            }
        });
        // 返回顶部按钮的点击事件
        fabBackToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 正在滚动时忽略点击
                if (isSmoothScrolling) {
                    return;
                }

                // 立即隐藏按钮
                fabBackToTop.setVisibility(View.GONE);

                // 滚动到顶部
                scrollToTop();
            }
        });
        /// 更多按钮跳转到搜索更多页面
        llMoreType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens SearchMoreActivity with type "2" from the live tab and "1" from the class
                // tab. On the study-centre index nothing opens, and that tab hides llMoreType
                // anyway.
                if (isShowLive) {
                    // 如果是【直播回看】页面
                    if (choose == 0) {
                        // 直播回看
                        Intent intent = new Intent(getActivity(), SearchMoreActivity.class);
                        intent.putExtra("type", "2");
                        startActivity(intent);
                    }else if (choose == 1) {
                        // 听课
                        Intent intent = new Intent(getActivity(), SearchMoreActivity.class);
                        intent.putExtra("type", "1");
                        startActivity(intent);
                    }
                }else {
                    // 如果是【听课】页面
                    Intent intent = new Intent(getActivity(), SearchMoreActivity.class);
                    intent.putExtra("type", "1");
                    startActivity(intent);
                }
            }
        });
        /// 搜索栏的跳转点击事件
        llHomeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search bar only opens SearchActivity. No state here is passed along.
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });
    }

    /**
     * Smooth-scrolls nestedScrollView to the top, ignoring the request while another scroll or pin
     * operation is running. A pinned block is restored first, and the scroll is posted so it
     * starts after the reinsertion layout.
     */
    private void scrollToTop() {
        if (nestedScrollView == null) return;

        if (isSmoothScrolling || isRestoringAndScrolling || isStickyOperationInProgress) {
            return;
        }

        // 情况A：当前是吸顶状态
        if (isStickyActive) {
            // Keeps the scroll listener from pinning again during the trip up. It is cleared 500
            // ms after the scroll starts.
            isRestoringAndScrolling = true;

            // 先恢复原位（这会触发 UI 变化）
            restoreToOriginal();

            // 等 UI 更新完成后再滚动
            nestedScrollView.post(() -> {
                // Runs after restoreToOriginal's layout changes have been queued, so the scroll
                // targets the restored content.
                nestedScrollView.smoothScrollTo(0, 0);

                // 滚动完成后重置状态
                nestedScrollView.postDelayed(() -> {
                    isRestoringAndScrolling = false;
                    isSmoothScrolling = false;
                }, 500);
            });

        } else {
            // Cleared by a one-shot tree observer once scrollY reaches 0, or by the 500 ms timer
            // below, whichever comes first.
            isSmoothScrolling = true;
            nestedScrollView.smoothScrollTo(0, 0);

            // The observer removes itself once it sees scrollY 0, so it does not stay registered
            // on later scrolls.
            nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (nestedScrollView.getScrollY() == 0) {
                        isSmoothScrolling = false;
                        nestedScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
                    }
                }
            });

            // 保险：防止监听器没生效，手动重置
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                isSmoothScrolling = false;
            }, 500);
        }
    }

    //////////////////////////////////////////////////////////////////////
    /// 接口请求传参简单数据准备
    //////////////////////////////////////////////////////////////////////
    class CourseListRequest {
        /**
         * Request body shared by the today, record, history and column calls. type is set only by
         * getSeriesColumnList, and the other calls leave it null.
         */
        private PublicBean common;
        private int page;
        private int size;
        private String type;
        private int user_id;

        public int getUser_id() {
            return user_id;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 今日课程的接口请求
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void getCourseList(int id, boolean isRefresh) {

        // Requests today's courses at todayPage, guarded by isTodayLoading. On success the
        // response goes through handleCourseListResponse. This callback then picks the empty view
        // or the list block and sets the indicator to 1 of the row count. Every callback clears
        // the guard and stops the refresh spinner.
        if (isTodayLoading) {
            return;
        }

        isTodayLoading = true;

        // Without a BaseActivity host there is no sender. The guard is cleared so later calls are
        // not blocked.
        if (!(getActivity() instanceof BaseActivity)) {
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            isTodayLoading = false;
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        PublicBean publicBean = new PublicBean(baseActivity.deviceId, id);
        CourseListRequest courseListRequest = new CourseListRequest();
        courseListRequest.setUser_id(id);
        courseListRequest.setCommon(publicBean);
        // todayPage is only ever reset to 1, so this request always asks for the first page.
        courseListRequest.setPage(todayPage);
        courseListRequest.setSize(PAGE_SIZE);

        // 使用 BaseActivity 中的 sendEncryptedPostRequest 方法
        baseActivity.sendEncryptedPostRequest(
                Apitool.getCourseListUrl(),
                courseListRequest,
                CourseListBean.class,
                new BaseActivity.NetworkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        isTodayLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onResponse首页课程列表: " + result);

                        // courseListBean is shared with handleCourseListResponse and
                        // updateCourseUI, which read it instead of taking a parameter.
                        if (result instanceof CourseListBean) {
                            courseListBean = (CourseListBean) result;
                            if (courseListBean != null) {
                                handleCourseListResponse(isRefresh);
                            }
                        }

                        // Runs after handleCourseListResponse, so its visibility choices override
                        // the ones made there for the same response.
                        if (courseListBean != null && courseListBean.getCode() == 200) {
                            CourseListBean.Data data = courseListBean.getData();
                            if (data != null && data.getList() != null) {

                                totalItems = data.getList().size();

                                // Empty list: a non-empty unionid selects rlNoTodayCourse and an
                                // empty one rlNoTodayCourseBing, and the today block is hidden.
                                // The sub-tab row is shown only on the study-centre index.
                                if (totalItems==0){
                                    Log.e(TAG, "onSuccess: " + unionid);
                                    if (!TextUtils.isEmpty(unionid)) {
                                        Log.e(TAG, "onSuccess: 111111111111");
                                        rlNoTodayCourse.setVisibility(View.VISIBLE);
                                        rlNoTodayCourseBing.setVisibility(View.GONE);
                                    } else {
                                        Log.e(TAG, "onSuccess: 22222222222");
                                        rlNoTodayCourse.setVisibility(View.GONE);
                                        rlNoTodayCourseBing.setVisibility(View.VISIBLE);
                                    }
                                    llTodayCourse.setVisibility(View.GONE);
                                    if (isShowLive){
                                        if(choose==2){
                                            llShowClass.setVisibility(View.VISIBLE);
                                        }else {
                                            // 其他页面隐藏学习中心的切换栏
                                            llShowClass.setVisibility(View.GONE);
                                        }
                                    }else{
                                        if (choose==1) {
                                            llShowClass.setVisibility(View.VISIBLE);
                                        } else {
                                            // 其他页面隐藏学习中心的切换栏
                                            llShowClass.setVisibility(View.GONE);
                                        }
                                    }
                                }else {
                                    // Any rows: both empty views are hidden and the today block is
                                    // shown.
                                    rlNoTodayCourseBing.setVisibility(View.GONE);
                                    rlNoTodayCourse.setVisibility(View.GONE);
                                    llTodayCourse.setVisibility(View.VISIBLE);
                                }

                                Log.d(TAG, "课程总数: " + totalItems);

                                // Example: 7 courses set the indicator to 1 of 7 and
                                // currentPosition to 1 before any swipe.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressIndicator != null && totalItems > 0) {
                                            progressIndicator.setVisibility(View.VISIBLE);
                                            progressIndicator.setProgress(1, totalItems);
                                            currentPosition = 1;
                                        }
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // On failure the current list and views stay as they are. Only a toast is
                        // shown.
                        isTodayLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onFailure首页课程列表: " + e.getMessage());
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() ->
                                    Toast.makeText(getActivity(), "网络请求失败", Toast.LENGTH_SHORT).show()
                            );
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        isTodayLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onError首页课程列表: " + errorMessage);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() ->
                                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show()
                            );
                        }
                    }
                });
    }

    /**
     * Merges a code-200 today response into listOne, replacing it on refresh and appending
     * otherwise, clears isTodayHasMore for a short page, and calls updateCourseUI. A null list
     * shows the empty view chosen by unionid and stops. Any other code toasts the server message.
     */
    private void handleCourseListResponse(boolean isRefresh) {
        if (courseListBean != null) {
            if (courseListBean.getCode() == 200) {
                List<CourseListBean.Data.List> courselist = courseListBean.getData().getList();

                // Only a null list takes this path. An empty list still shows the block and
                // reaches updateCourseUI, which then hides the indicator.
                if (courselist == null) { // 检查数据是否为空
                    // 显示"暂无数据"的UI
                    if (!TextUtils.isEmpty(unionid)) {
                        rlNoTodayCourse.setVisibility(View.VISIBLE);
                        rlNoTodayCourseBing.setVisibility(View.GONE);
                    } else {
                        rlNoTodayCourse.setVisibility(View.GONE);
                        rlNoTodayCourseBing.setVisibility(View.VISIBLE);
                    }
                    llTodayCourse.setVisibility(View.GONE);
                    return; // 直接返回，不执行后续的UpdateUI方法
                }
                // 有数据时显示正常UI
                rlNoTodayCourse.setVisibility(View.GONE);
                llTodayCourse.setVisibility(View.VISIBLE);
                rlNoTodayCourseBing.setVisibility(View.GONE);

                // With isRefresh true, the response's own list object becomes listOne.
                if (isRefresh) {
                    listOne = courselist;
                } else {
                    if (listOne == null) {
                        listOne = courselist;
                    } else {
                        listOne.addAll(courselist);
                    }
                }

                // Example: a page of 6 rows is below PAGE_SIZE 10, so isTodayHasMore becomes
                // false.
                if (courselist == null || courselist.size() < PAGE_SIZE) {
                    isTodayHasMore = false;
                }

                // 更新UI
                updateCourseUI();
            } else {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getActivity(), courseListBean.getMessage(), Toast.LENGTH_LONG).show();
                    });
                }
            }
        }
    }

    /**
     * Rebuilds the today list from courseListBean. It stores the server time as finalTime, then on
     * the UI thread resets the indicator to 1 of N, creates a new adapter and layout manager,
     * swaps the progress listener, and after layout decides whether the indicator stays and offers
     * the guide. It returns early once the fragment is detached.
     */
    private void updateCourseUI() {
        if (!isAdded() || getActivity() == null) {
            Log.w(TAG, "Fragment not attached to Activity, skip UI update");
            return;
        }

        if (courseListBean != null) {
            if (courseListBean.getCode() == 200) {
                // listOne is taken from the response here, so the adapter below is built over the
                // list from this response.
                listOne = courseListBean.getData().getList();

                // getTime() must be a decimal string of epoch milliseconds. Any other text makes
                // parseLong throw.
                long times = Long.parseLong(courseListBean.getTime());

                // The format is fixed to the Asia/Shanghai zone, so finalTime does not depend on
                // the device's time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                String format = sdf.format(new Date(times));

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("finalTime", format);
                // commit() writes synchronously before the list is rebuilt.
                editor.commit();

                // 确保UI更新在主线程执行
                if (listOne != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is built only when there are rows and the count is
                            // non-zero. Otherwise only the indicator is hidden.
                            if (!listOne.isEmpty() && courseListBean.getData().getCount() != 0 && courseListBean.getData() != null) {
                                Log.e(TAG, "onResponse首页课程列表: ");
                                totalItems = listOne.size();
                                Log.e(TAG, "设置今日课程总数: " + totalItems);

                                // 重新获取进度指示器
                                if (progressIndicator == null) {
                                    // Looked up through getView(), so this fallback needs the
                                    // fragment view to exist.
                                    progressIndicator = getView().findViewById(R.id.progress_indicator);
                                    Log.e(TAG, "重新获取进度指示器: " + (progressIndicator != null));
                                }

                                if (progressIndicator != null) {
                                    progressIndicator.setVisibility(View.VISIBLE);
                                    progressIndicator.setProgress(1, totalItems);
                                    currentPosition = 1;
                                    Log.d(TAG, "✅ 初始化进度指示器: 1/" + totalItems);
                                    // Drawable resource IDs for the indicator's two colours. Set
                                    // after setProgress on each rebuild.
                                    progressIndicator.setColors(R.drawable.bg_progress_red, R.drawable.bg_progress_green);

                                } else {
                                    Log.e(TAG, "❌ 进度指示器为空，无法初始化");
                                }

                                // A new adapter is created for every response, with a click
                                // listener that reads listOne by position.
                                todayCourseAdapter = new TodayCourseAdapter(getActivity(), listOne, new TodayCourseAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        // A tap is dropped while FastClickUtil.isProcessing()
                                        // returns true.
                                        if (FastClickUtil.isProcessing()) {
                                            return;
                                        }
                                        Intent intent = new Intent(getActivity(), CourseMessageInfoActivity.class);
                                        intent.putExtra("userId", id);
                                        if (listOne != null) {
                                            Log.e(TAG, "onItemClick: " + listOne.get(position).getCourse_id());
                                            intent.putExtra("courseId", listOne.get(position).getCourse_id());
                                            intent.putExtra("columnId", listOne.get(position).getColumn_id());
                                            intent.putExtra("columnPlaId", listOne.get(position).getColumn_plan_id());
                                            intent.putExtra("column_course_plan_id", listOne.get(position).getId());
                                            intent.putExtra("playStatus", listOne.get(position).getPlayStatus());
                                            // time_difference is passed only when playStatus is
                                            // not 4.
                                            if (listOne.get(position).getPlayStatus() != 4) {
                                                intent.putExtra("time_difference", listOne.get(position).getTime_difference());
                                            }
                                            startActivity(intent);
                                            Log.e(TAG, "onResponse2onItemClick: " + id);
                                            // 将播放数据缓存到本地
                                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            // The tapped row's column_id, column_plan_id and id
                                            // are also stored in userInfo, written with commit()
                                            // just after the activity start.
                                            editor.putInt("column_id", listOne.get(position).getColumn_id());
                                            editor.putInt("column_plan_id", listOne.get(position).getColumn_plan_id());
                                            editor.putInt("column_course_plan_id", listOne.get(position).getId());
                                            editor.commit();
                                        }
                                    }
                                });
                                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                rvTodayCourse.setLayoutManager(layoutManager);
                                rvTodayCourse.setAdapter(todayCourseAdapter);

                                // remove the old scrollListener if exist
                                if (scrollListener != null) {
                                    // Removing the previous listener first keeps a single progress
                                    // listener, even though this method runs on every today
                                    // response.
                                    rvTodayCourse.removeOnScrollListener(scrollListener);
                                }

                                scrollListener = new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                                        super.onScrolled(recyclerView, dx, dy);
                                        updateProgressBasedOnScrollExact();
                                    }
                                };
                                rvTodayCourse.addOnScrollListener(scrollListener);

                                // Posted so the list has laid out its children before
                                // canScrollHorizontally is asked. The guide is offered afterwards
                                // whether or not the indicator stays.
                                rvTodayCourse.post(() -> {
                                    if (listOne == null || listOne.isEmpty()) {
                                        progressIndicator.setVisibility(View.GONE);
                                        return;
                                    }

                                    // 用 canScrollHorizontally 判断是否可滚动：如果往右或往左能滚，就算“有内容可滑”
                                    boolean canScrollRight = rvTodayCourse.canScrollHorizontally(1);
                                    boolean canScrollLeft = rvTodayCourse.canScrollHorizontally(-1);
                                    boolean hasScrollableContent = canScrollRight || canScrollLeft;

                                    // The indicator stays only if the list can scroll either way.
                                    // Otherwise all cards fit and it is hidden.
                                    if (hasScrollableContent) {
                                        progressIndicator.setVisibility(View.VISIBLE);
                                        setCurrentPosition(1);
                                    } else {
                                        progressIndicator.setVisibility(View.GONE);

                                    }
                                    // Called after the list is laid out, so showGuideIfNeeded
                                    // reads llTodayCourse's final screen position.
                                    showGuideIfNeeded();
                                });

                                // The sub-tab row is shown only on the study-centre index, which
                                // is 2 with the live tab and 1 without it.
                                if (isShowLive){
                                    // 如果是【直播回看】页面
                                    if(choose==2){
                                        llShowClass.setVisibility(View.VISIBLE);
                                    }else {
                                        // 其他页面隐藏学习中心的切换栏
                                        llShowClass.setVisibility(View.GONE);
                                    }
                                }else{
                                    if (choose==1) {
                                        llShowClass.setVisibility(View.VISIBLE);
                                    } else {
                                        // 其他页面隐藏学习中心的切换栏
                                        llShowClass.setVisibility(View.GONE);
                                    }
                                }

                            } else {
                                if (progressIndicator != null) {
                                    progressIndicator.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                    // Set as soon as the UI update is queued, before the runnable has run.
                    isbroadcastDataLoaded = true;
                } else {
                    // A code-200 response with a null list hides the tab lists, except that
                    // rvClass stays if column data has already loaded, and shows
                    // llNoLiveBroadcast.
                    rvBroadcast.setVisibility(View.GONE);
                    rvMyClass.setVisibility(View.GONE);
                    rvStudyHistory.setVisibility(View.GONE);
                    if (indexSeriesColumnList != null) {
                        rvClass.setVisibility(View.VISIBLE);
                    } else {
                        rvClass.setVisibility(View.GONE);
                    }
                    llNoLiveBroadcast.setVisibility(View.VISIBLE);


                    if (isShowLive){
                        // 如果是【直播回看】页面
                        if(choose==2){
                            llShowClass.setVisibility(View.VISIBLE);
                        }else {
                            // 其他页面隐藏学习中心的切换栏
                            llShowClass.setVisibility(View.GONE);
                        }
                    }else{
                        if (choose==1) {
                            llShowClass.setVisibility(View.VISIBLE);
                        } else {
                            // 其他页面隐藏学习中心的切换栏
                            llShowClass.setVisibility(View.GONE);
                        }
                    }

                }
            } else {
                // 确保UI更新在主线程执行
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), courseListBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        // 在所有情况下都重新计算阈值
        if (getView() != null) {
            // Posted so the measurement sees the block after the today list has changed height. It
            // runs on every path through this method.
            getView().post(() -> {
                calculateStickyThreshold(); // 重新计算
            });
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 学习中心的接口请求
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void getStudyList(int id, boolean isRefresh) {

        // Requests a page of the record list for rvStudyHistory, guarded by isStudyLoading. A
        // refresh resets studyPage to 1 and isStudyHasMore first, while loadMoreData raises
        // studyPage and calls with isRefresh false so the page is appended.
        if (isStudyLoading) {
            return;
        } // 防止重复

        // Reset before the guard flag is set, so a refresh request always asks for page 1.
        if (isRefresh) {
            studyPage = 1;
            isStudyHasMore = true;
        }

        isStudyLoading = true;

        if (!(getActivity() instanceof BaseActivity)) {
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            isStudyLoading = false;
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        PublicBean publicBean = new PublicBean(baseActivity.deviceId, id);
        CourseListRequest courseListRequest = new CourseListRequest();
        courseListRequest.setUser_id(id);
        courseListRequest.setCommon(publicBean);
        courseListRequest.setPage(studyPage);
        courseListRequest.setSize(PAGE_SIZE);
        baseActivity.sendEncryptedPostRequest(
                Apitool.getRecordListUrl(),
                courseListRequest,
                InvitationStudyListBean.class,
                new BaseActivity.NetworkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // Clearing the guard before handling lets the load-more checks that follow
                        // in the UI update send the next page.
                        isStudyLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onResponse首页课程列表: " + result);
                        if (result instanceof InvitationStudyListBean) {
                            invitationStudyListBean = (InvitationStudyListBean) result;
                            handleStudyListResponse(isRefresh);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        isStudyLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onFailure首页课程列表: " + e.getMessage());

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() ->
                                    Toast.makeText(getActivity(), "网络请求失败", Toast.LENGTH_SHORT).show()
                            );
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        isStudyLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onError首页课程列表: " + errorMessage);

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() ->
                                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show()
                            );
                        }
                    }
                });
    }

    private void handleStudyListResponse(boolean isRefresh) {
        // 统一处理响应
        if (invitationStudyListBean != null) {
            // On code 200 the page replaces listTwo on refresh or is appended otherwise (it
            // becomes listTwo when none exists yet), a short page clears isStudyHasMore, and the
            // UI is rebuilt. Example: pages of 10 and then 4 rows leave 14 rows and stop further
            // loads.
            if (invitationStudyListBean.getCode() == 200) {
                List<InvitationStudyListBean.Data.List> studyList = invitationStudyListBean.getData().getList();

                // On refresh the response's list object itself becomes listTwo.
                if (isRefresh) {
                    listTwo = studyList;
                } else {
                    if (listTwo == null) {
                        listTwo = studyList;
                    } else {
                        listTwo.addAll(studyList);
                    }
                }

                // 更新加载状态
                if (studyList == null || studyList.size() < PAGE_SIZE) {
                    // A page shorter than PAGE_SIZE ends paging until the next refresh resets the
                    // flag.
                    isStudyHasMore = false;
                }

                // 更新UI
                updateStudyUI();

            } else {
                getActivity().runOnUiThread(() ->
                        Toast.makeText(getActivity(), invitationStudyListBean.getMessage(), Toast.LENGTH_LONG).show()
                );
            }
        }
    }

    /**
     * On the UI thread it builds an InvitationStudyListAdapter over listTwo, makes rvStudyHistory
     * the only visible list and attaches a load-more listener. An empty result shows
     * llNoLiveBroadcast. Either way, checkAndLoadMoreIfNeeded is posted afterwards.
     */
    private void updateStudyUI() {
        if (invitationStudyListBean != null) {
            if (invitationStudyListBean.getCode() == 200) {
                if (listTwo != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both emptiness and a zero count lead to llNoLiveBroadcast instead of
                            // the list.
                            if (!listTwo.isEmpty() && invitationStudyListBean.getData().getCount() != 0 && invitationStudyListBean.getData() != null) {
                                invitationStudyListAdapter = new InvitationStudyListAdapter(getActivity(), listTwo, new StudyCourseAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        Intent intent = new Intent(getActivity(), SeriesLessonsMessageInfoActivity.class);
                                        intent.putExtra("seriesId", listTwo.get(position).getSeries_column_id());
                                        intent.putExtra("courseId", listTwo.get(position).getCourse_id());
                                        intent.putExtra("column_course_plan_id", listTwo.get(position).getCourse().getId());
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onItemAnswer(View view, int position) {
                                    }

                                    @Override
                                    public void onItemNoAnswer(View view, int position, View clickedView) {
                                        // The no-answer tap opens the answer popup anchored on the
                                        // child view that was tapped.
                                        showPopupWindowForAdapter(clickedView);
                                    }

                                    @Override
                                    public void onItemComment(View view, int position) {
                                    }
                                });
                                // 确保 RecyclerView 有 LayoutManager
                                if (rvStudyHistory.getLayoutManager() == null) {
                                    // The layout manager is set only once, so its scroll position
                                    // survives adapter rebuilds.
                                    Log.d(TAG, "updateStudyUI - 设置LayoutManager");
                                    rvStudyHistory.setLayoutManager(new LinearLayoutManager(getContext()));
                                }

                                rvStudyHistory.setAdapter(invitationStudyListAdapter);
                                invitationStudyListAdapter.notifyDataSetChanged();
                                // Unlike setupBanner, which turns it off, this enables nested
                                // scrolling so rvStudyHistory can scroll itself.
                                rvStudyHistory.setNestedScrollingEnabled(true);

                                rvBroadcast.setVisibility(View.GONE);
                                rvStudyHistory.setVisibility(View.VISIBLE);
                                rvClass.setVisibility(View.GONE);
                                rvMyClass.setVisibility(View.GONE);
                                llNoLiveBroadcast.setVisibility(View.GONE);

                                // 添加滚动监听
                                rvStudyHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                                        super.onScrolled(recyclerView, dx, dy);
                                        // Only downward scrolls are considered.
                                        if (dy <= 0) return; // 只在向下滚动时触发

                                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                        if (layoutManager == null) return;

                                        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                                        int totalItemCount = layoutManager.getItemCount();

                                        // The guard and has-more checks keep repeated scroll
                                        // events from requesting the same page twice.
                                        if (!isStudyLoading && isStudyHasMore && totalItemCount > 0) {
                                            // Example: 10 items with position 9 last visible means
                                            // 9 >= 10 - 1, so loadMoreData asks for page 2.
                                            if (lastVisiblePosition >= totalItemCount - 1) {
                                                loadMoreData();
                                            }
                                        }
                                    }
                                });
                            } else {
                                rvBroadcast.setVisibility(View.GONE);
                                rvMyClass.setVisibility(View.GONE);
                                rvStudyHistory.setVisibility(View.GONE);
                                rvClass.setVisibility(View.GONE);
                                llNoLiveBroadcast.setVisibility(View.VISIBLE);
                            }

                            // Posted so the check runs after rvStudyHistory has laid out the new
                            // rows.
                            rvStudyHistory.post(() -> {
                                checkAndLoadMoreIfNeeded();
                            });
                        }
                    });
                    isClassDataLoaded = true;
                } else {
                    rvBroadcast.setVisibility(View.GONE);
                    rvMyClass.setVisibility(View.GONE);
                    rvStudyHistory.setVisibility(View.GONE);
                    rvClass.setVisibility(View.GONE);
                    llNoLiveBroadcast.setVisibility(View.VISIBLE);
                }
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), studyListBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        if (getView() != null) {
            getView().post(() -> {
                calculateStickyThreshold();
            });
        }
    }

    /**
     * Advances studyPage and requests that page as an append. It does nothing while a request is
     * in flight or once paging has ended.
     */
    private void loadMoreData() {
        if (isStudyLoading || !isStudyHasMore) return;

        studyPage++; // 增加页码
        getStudyList(id, false); // false表示追加数据
    }

    /**
     * Requests a page of the history list for rvMyClass. isStudyCenterDataLoaded is its guard: set
     * before sending, cleared by every callback, then set again by updateHistoryUI when a non-null
     * list arrives. Later calls return early until restoreTabStudyCenter, refreshData or
     * resetDataLoadStatus clears it.
     */
    private void getHistoryList(int id, boolean isRefresh) {

        if (isStudyCenterDataLoaded) {
            return;
        } // 防止重复

        // historyPage is only ever reset to 1, so this call always asks for the first page.
        if (isRefresh) {
            historyPage = 1;
            isHistoryHasMore = true;
        }

        isStudyCenterDataLoaded = true;

        if (!(getActivity() instanceof BaseActivity)) {
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            isStudyCenterDataLoaded = false;
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        PublicBean publicBean = new PublicBean(baseActivity.deviceId, id);
        CourseListRequest courseListRequest = new CourseListRequest();
        courseListRequest.setUser_id(id);
        courseListRequest.setCommon(publicBean);
        courseListRequest.setPage(historyPage);
        courseListRequest.setSize(PAGE_SIZE);
        baseActivity.sendEncryptedPostRequest(
                Apitool.getHistoryListUrl(),
                courseListRequest,
                HistoryListBean.class,
                new BaseActivity.NetworkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // Cleared before handling. updateHistoryUI sets it again on success.
                        isStudyCenterDataLoaded = false;
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onResponse获取历史记录列表: " + result);
                        if (result instanceof HistoryListBean) {
                            historyListBean = (HistoryListBean) result;
                            handleHistoryListResponse(isRefresh);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        isStudyCenterDataLoaded = false;
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onFailure获取历史记录列表: " + e.getMessage());

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() ->
                                    Toast.makeText(getActivity(), "网络请求失败", Toast.LENGTH_SHORT).show()
                            );
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        isStudyCenterDataLoaded = false;
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onError获取历史记录列表: " + errorMessage);

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() ->
                                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show()
                            );
                        }
                    }
                });
    }

    /**
     * Same merge as the study list: on code 200 the page replaces listThree on refresh and is
     * appended otherwise, a short page clears isHistoryHasMore, and the UI is rebuilt. Any other
     * code toasts the server message.
     */
    private void handleHistoryListResponse(boolean isRefresh) {
        if (historyListBean != null) {
            if (historyListBean.getCode() == 200) {
                List<HistoryListBean.Data.List> historyList = historyListBean.getData().getList();

                // On refresh the response's list object becomes listThree.
                if (isRefresh) {
                    listThree = historyList;
                } else {
                    if (listThree == null) {
                        listThree = historyList;
                    } else {
                        listThree.addAll(historyList);
                    }
                }

                // 更新加载状态
                if (historyList == null || historyList.size() < PAGE_SIZE) {
                    // Set false for a page shorter than PAGE_SIZE. resetPageNumbers and the
                    // refresh branch above set it back to true.
                    isHistoryHasMore = false;
                }

                // 更新UI
                updateHistoryUI();

            } else {
                getActivity().runOnUiThread(() ->
                        Toast.makeText(getActivity(), historyListBean.getMessage(), Toast.LENGTH_LONG).show()
                );
            }
        }
    }

    /**
     * On the UI thread it builds a HistoryCourseAdapter over listThree in a two-column grid and
     * shows rvMyClass alone. A tap opens CourseMessageInfoActivity with the same extras as today's
     * courses plus type 1, and stores the row's IDs in userInfo. An empty result shows
     * llNoLiveBroadcast.
     */
    private void updateHistoryUI() {

        if (historyListBean != null) {
            if (historyListBean.getCode() == 200) {
                // listThree is taken from this response, so the adapter holds only the rows just
                // received.
                listThree = historyListBean.getData().getList();
                if (listThree != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!listThree.isEmpty() && historyListBean.getData().getCount() != 0 && historyListBean.getData() != null) {
                                historyCourseAdapter = new HistoryCourseAdapter(getActivity(), listThree, new HistoryCourseAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        Intent intent = new Intent(getActivity(), CourseMessageInfoActivity.class);
                                        intent.putExtra("userId", id);
                                        intent.putExtra("courseId", listThree.get(position).getCourse_id());
                                        intent.putExtra("columnId", listThree.get(position).getColumn_id());
                                        intent.putExtra("columnPlaId", listThree.get(position).getColumn_plan_id());
                                        intent.putExtra("column_course_plan_id", listThree.get(position).getId());
                                        intent.putExtra("playStatus", listThree.get(position).getPlayStatus());
                                        if (listThree.get(position).getPlayStatus() != 4) {
                                            intent.putExtra("time_difference", listThree.get(position).getTime_difference());
                                        }
                                        // The extra type 1 marks the history path. A tap on
                                        // today's courses sends the same extras without it.
                                        intent.putExtra("type", 1);
                                        startActivity(intent);
                                        Log.e(TAG, "onResponse2onItemClick: " + id);
                                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putInt("column_id", listThree.get(position).getColumn_id());
                                        editor.putInt("column_plan_id", listThree.get(position).getColumn_plan_id());
                                        editor.putInt("column_course_plan_id", listThree.get(position).getId());
                                        editor.commit();
                                    }
                                });
                                // 确保 RecyclerView 有 LayoutManager
                                if (rvMyClass.getLayoutManager() == null) {
                                    Log.d(TAG, "updateStudyUI - 设置LayoutManager");
                                    // The grid is set only when no layout manager exists yet, so
                                    // later rebuilds keep the two-column layout and its position.
                                    rvMyClass.setLayoutManager(new GridLayoutManager(getContext(), 2));
                                }
                                rvMyClass.setAdapter(historyCourseAdapter);
                                historyCourseAdapter.notifyDataSetChanged();
                                rvMyClass.setNestedScrollingEnabled(true);

                                rvStudyHistory.setVisibility(View.GONE);
                                rvClass.setVisibility(View.GONE);
                                rvMyClass.setVisibility(View.VISIBLE);
                                llNoLiveBroadcast.setVisibility(View.GONE);
                            } else {
                                llNoLiveBroadcast.setVisibility(View.VISIBLE);
                                rvStudyHistory.setVisibility(View.GONE);
                                rvMyClass.setVisibility(View.GONE);
                                rvClass.setVisibility(View.GONE);
                            }
                        }
                    });
                    // Setting the flag here makes later getHistoryList calls return early until a
                    // tab click or refresh clears it.
                    isStudyCenterDataLoaded = true;
                } else {
                    llNoLiveBroadcast.setVisibility(View.VISIBLE);
                    rvStudyHistory.setVisibility(View.GONE);
                    rvMyClass.setVisibility(View.GONE);
                    rvClass.setVisibility(View.GONE);
                }
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), historyListBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        if (getView() != null) {
            getView().post(() -> {
                calculateStickyThreshold();
            });
        }
    }


    //////////////////////////////////////////////////////////////////////
    /// popWindow 的 点击事件
    //////////////////////////////////////////////////////////////////////
    private void getPopupWindow(View anchorView) {
        // An open popup is dismissed before a new one is built, so at most one is showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // A fresh content view is inflated each time, so no state from the previous popup carries
        // over.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_popwindow_answer, null);
        // measure(0, 0) passes UNSPECIFIED specs, which gives the content's natural size. That
        // size is needed to place the popup before it is shown.
        contentView.measure(0, 0); // 让布局自适应大小
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();

        // 创建PopupWindow
        popupWindow = new PopupWindow(
                contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        // 设置背景（圆角容器必须有透明背景）
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true); // 点击外部关闭
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);

        // The measured size is passed on because the popup is created with WRAP_CONTENT and has no
        // size of its own before it is shown.
        showAbove(anchorView, popupWidth, popupHeight);
    }

    // 设置弹窗显示在锚点上方
    public void showAbove(View anchorView, int popupWidth, int popupHeight) {
        // Shows the popup 5 dp above the anchor in screen coordinates. Example: anchor top 400,
        // popup height 200 and density 3 give y = 400 - 200 - 15 = 185. It does nothing if there
        // is no popup, it is already showing, or the anchor is null.
        if (popupWindow != null && !popupWindow.isShowing() && anchorView != null) {
            // 1. 获取锚点在屏幕上的位置
            int[] location = new int[2];
            // Screen coordinates match showAtLocation with NO_GRAVITY, which positions the popup
            // relative to the window.
            anchorView.getLocationOnScreen(location); // 获取锚点的绝对坐标[x, y]

            // 2. 计算弹窗的水平位置
            int xOffset = (anchorView.getWidth() - popupWidth) / 1;
            int x = location[0] + xOffset;

            // 3. 计算弹窗的垂直位置（在锚点上方5dp）
            int y = location[1] - popupHeight - dipToPx(5);

            // 4. 检查弹窗是否超出屏幕边界，若超出则调整
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);
            int screenHeight = metrics.heightPixels;

            // 若上方空间不足，改为显示在下方
            if (y < 0) {
                // Example: an anchor at y 100 with a popup 200 tall gives -115, so the popup moves
                // below the anchor to 100 + anchor height + 15.
                y = location[1] + anchorView.getHeight() + dipToPx(5);
            }

            // 5. 显示弹窗
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
        }
    }

    // 给适配器用的方法，提供 PopupWindow 的显示功能
    public void showPopupWindowForAdapter(View anchorView) {
        // Entry point for adapters. It rebuilds the popup and anchors it on the view they pass.
        getPopupWindow(anchorView);
    }

    // dp转px
    private int dipToPx(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel. Example: 5 dp at density 2.75
        // gives 13.75 + 0.5 = 14.25, so 14 px.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Resets the today, study and history pages to 1 and their has-more flags to true. The column
     * page and isSeriesColumnMore are reset by getSeriesColumnList's own refresh branch.
     */
    private void resetPageNumbers() {
        todayPage = 1;
        studyPage = 1;
        historyPage = 1;
        isTodayHasMore = true;
        isStudyHasMore = true;
        isHistoryHasMore = true;
    }

    /**
     * Re-reads the user ID, then requests the current tab's list when it is not yet loaded or
     * isRefresh is true. The index mapping follows isShowLive as in getCurrentRecyclerView, and
     * the study centre chooses getStudyList or getHistoryList by classChoose.
     */
    private void loadCurrentTabData(boolean isRefresh) {

        // 先获取当前用户ID，确保id是最新的
        SharedPreferences preferences = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Refreshed here so a request after a change in the stored user uses the new ID.
        id = preferences.getInt("ID", 0);

        if (isShowLive) {
            // 如果是 直播回看 页面
            switch (choose) {
                case 0: // 直播回看
                    // getLiveList has no paging, so isRefresh only decides whether it is called at
                    // all.
                    if (!isbroadcastDataLoaded || isRefresh) {
                        getLiveList(id); // 刷新直播数据
                    }
                    break;
                case 1: // 课程归类
                    if (!isClassDataLoaded || isRefresh) {
                        getSeriesColumnList(id, isRefresh); // 刷新课程数据
                    }
                    break;
                case 2: // 学习中心
                    // getHistoryList still returns early while its guard flag is set, whatever
                    // isRefresh says.
                    if (!isStudyCenterDataLoaded || isRefresh) {
                        if (classChoose == 0) {
                            getStudyList(id, isRefresh); // 刷新学习缓存
                        } else {
                            getHistoryList(id, isRefresh); // 刷新历史记录
                        }
                    }
                    break;
            }
        } else {
            // 如果是 听课 页面
            switch (choose) {
                case 0: // 课程归类
                    if (!isClassDataLoaded || isRefresh) {
                        getSeriesColumnList(id, isRefresh); // 刷新课程数据
                    }
                    break;
                case 1: // 学习中心
                    if (!isStudyCenterDataLoaded || isRefresh) {
                        if (classChoose == 0) {
                            getStudyList(id, isRefresh); // 刷新学习缓存
                        } else {
                            getHistoryList(id, isRefresh); // 刷新历史记录
                        }
                    }
                    break;
            }
        }
    }

    // 精确版本：基于真实可见的Item位置
    private void updateProgressBasedOnScrollExact() {
        // Finds the visible today card whose horizontal span covers the list's centre and reports
        // its 1-based index. It returns early when the activity is gone, no items are counted, the
        // indicator is hidden, or there is no layout manager.
        if (getActivity() == null || getActivity().isFinishing() || totalItems <= 0) {
            return;
        }

        if (progressIndicator == null || progressIndicator.getVisibility() != View.VISIBLE) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) rvTodayCourse.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // Negative positions mean nothing is laid out yet, so there is no card to report.
        if (firstVisibleItemPosition < 0 || lastVisibleItemPosition < 0) {
            return;
        }

        // 检查每个可见Item，找到在屏幕中心附近的那个
        int recyclerCenterX = rvTodayCourse.getWidth() / 2;

        // Example: width 1080 gives centre 540. A card at position 2 spanning 400 to 900 covers
        // it, so setCurrentPosition(3) is called.
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            View child = layoutManager.findViewByPosition(i);
            if (child != null) {
                int childLeft = child.getLeft();
                int childRight = child.getRight();

                // 如果Item覆盖了屏幕中心
                if (recyclerCenterX >= childLeft && recyclerCenterX <= childRight) {
                    // The index is 1-based to match setProgress. If no card covers the centre, for
                    // example in a gap, the first visible card is reported instead.
                    setCurrentPosition(i + 1); // 位置从1开始计数
                    return;
                }
            }
        }

        // 如果没找到覆盖中心的Item，取第一个可见Item
        setCurrentPosition(firstVisibleItemPosition + 1);
    }

    //////////////////////////////////////////////////////////////////////
    /// 点击切换给 专栏课程 切换的接口请求
    //////////////////////////////////////////////////////////////////////
    private void getSeriesColumnList(Integer id, boolean isRefresh) {

        // Requests a page of series columns for rvClass with type android and size 10, guarded by
        // isSeriesColumnLoading. A refresh restarts at page 1. A load-more that fails steps the
        // page back, so the same page is asked for next time. Example: raised to 3, fails, back to
        // 2.
        if (isSeriesColumnLoading) {
            return;
        } // 防止重复

        // Reset before the guard is set, so a refresh never continues from a page reached by
        // earlier load-mores.
        if (isRefresh) {
            seriesColumnPage = 1;
            isSeriesColumnMore = true;
        }

        isSeriesColumnLoading = true;

        if (!(getActivity() instanceof BaseActivity)) {
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            isSeriesColumnLoading = false;
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        PublicBean publicBean = new PublicBean(baseActivity.deviceId, id);
        CourseListRequest courseListRequest = new CourseListRequest();
        courseListRequest.setUser_id(id);
        // This request is the only one that sets type, and the only one sending the literal 10
        // rather than PAGE_SIZE.
        courseListRequest.setType("android");
        courseListRequest.setCommon(publicBean);
        courseListRequest.setPage(seriesColumnPage);
        courseListRequest.setSize(10);
        baseActivity.sendEncryptedPostRequest(
                Apitool.getIndexSeriesColumnUrl(),
                courseListRequest,
                IndexSeriesColumnBean.class,
                new BaseActivity.NetworkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The guard is cleared before handling, so the UI update that follows can
                        // trigger the next load-more.
                        isSeriesColumnLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onResponse获取首页公开课: " + result);

                        if (result instanceof IndexSeriesColumnBean) {
                            indexSeriesColumnBean = (IndexSeriesColumnBean) result;
                            handleSeriesColumnResponse(isRefresh);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        isSeriesColumnLoading = false;
                        // Only load-more pages are stepped back. A failed refresh stays at page 1.
                        if (!isRefresh && seriesColumnPage > 1) {
                            seriesColumnPage--;
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onFailure获取首页公开课: " + e.getMessage());

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() ->
                                    Toast.makeText(getActivity(), "网络请求失败", Toast.LENGTH_SHORT).show()
                            );
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        isSeriesColumnLoading = false;
                        if (!isRefresh && seriesColumnPage > 1) {
                            seriesColumnPage--;
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onError获取首页公开课: " + errorMessage);

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() ->
                                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show()
                            );
                        }
                    }
                });
    }

    /**
     * On code 200 a null data list ends paging without touching the UI. Otherwise a refresh
     * replaces indexSeriesColumnList and a load-more appends to it, a page shorter than PAGE_SIZE
     * ends paging, and the UI is rebuilt. Any other code toasts the server message.
     */
    private void handleSeriesColumnResponse(boolean isRefresh) {
        if (indexSeriesColumnBean != null) {
            if (indexSeriesColumnBean.getCode() == 200) {
                List<IndexSeriesColumnBean.Data> seriesColumnList = indexSeriesColumnBean.getData();
                Log.e(TAG, "handleSeriesColumnResponse11111111111: " + (seriesColumnList == null ? 0 : seriesColumnList.size()));
                // Leaving early here also leaves isClassDataLoaded unchanged, so the next visit to
                // the tab requests again.
                if (seriesColumnList == null) {
                    isSeriesColumnMore = false;
                    return;
                }

                // On refresh the response's list object becomes indexSeriesColumnList.
                if (isRefresh) {
                    indexSeriesColumnList = seriesColumnList;
                } else {
                    if (indexSeriesColumnList == null) {
                        indexSeriesColumnList = seriesColumnList;
                    } else {
                        indexSeriesColumnList.addAll(seriesColumnList);
                    }
                }

                Log.e(TAG, "handleSeriesColumnResponse22222222222222: " + indexSeriesColumnList.size());

                // Example: a page of 10 keeps paging open, and a later page of 3 ends it.
                if (seriesColumnList == null || seriesColumnList.size() < PAGE_SIZE) {
                    isSeriesColumnMore = false;
                }

                updateSeriesColumnUI();

            } else {
                getActivity().runOnUiThread(() ->
                        Toast.makeText(getActivity(), indexSeriesColumnBean.getMessage(), Toast.LENGTH_LONG).show()
                );
            }
        }
    }

    /**
     * On the UI thread, when there are rows, it gives rvClass a fixed height so it scrolls
     * internally, moves nested scrolling from the outer view to rvClass, builds a new adapter on a
     * two-column grid with a load-more listener, and shows rvClass alone. With no rows it hides
     * the lists. Both paths mark the class tab as loaded.
     */
    private void updateSeriesColumnUI() {
        getActivity().runOnUiThread(() -> {
            if (indexSeriesColumnList != null && !indexSeriesColumnList.isEmpty()) {


                // 强制设置高度为1800px
                if (rvClass.getLayoutParams().height != 1800) {
                    // The height is only changed when it differs, which avoids a layout request on
                    // every update.
                    ViewGroup.LayoutParams params = rvClass.getLayoutParams();
                    params.height = 1800;
                    rvClass.setLayoutParams(params);
                    rvClass.requestLayout();
                }

                Log.e(TAG, "updateSeriesColumnUI: indexSeriesColumnAdapter" + indexSeriesColumnAdapter);
                // Both branches build a fresh adapter and grid. The second one also calls
                // notifyDataSetChanged after setting the adapter.
                if (indexSeriesColumnAdapter == null) {
                    // 禁用外层滚动视图的嵌套滚动
                    nestedScrollView.setNestedScrollingEnabled(false);

                    // 启用 RecyclerView 自身的滑动
                    rvClass.setNestedScrollingEnabled(true);
                    // Overscroll, focus and click settings let rvClass handle its own drags once
                    // the outer view's nested scrolling is off.
                    rvClass.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                    rvClass.setFocusable(true);
                    rvClass.setClickable(true);

                    // 创建适配器
                    indexSeriesColumnAdapter = new IndexSeriesColumnAdapter(
                            getActivity(),
                            indexSeriesColumnList,
                            new IndexSeriesColumnAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    Intent intent = new Intent(getActivity(), SeriesLessonsMessageInfoActivity.class);
                                    intent.putExtra("seriesId", indexSeriesColumnList.get(position).getId());
                                    startActivity(intent);
                                }
                            }
                    );

                    // 设置网格布局，每行2个Item
                    rvClass.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                    rvClass.setAdapter(indexSeriesColumnAdapter);

                    // 添加滚动监听
                    rvClass.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                            if (layoutManager != null) {
                                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                                int totalItemCount = layoutManager.getItemCount();
                                // Load-more fires only when the last visible position is exactly
                                // the final index. Example: 20 items with position 19 visible
                                // calls loadMoreSeriesColumn.
                                if (!isSeriesColumnLoading && isSeriesColumnMore && lastVisibleItemPosition == totalItemCount - 1) {
                                    loadMoreSeriesColumn();
                                }
                            }
                        }
                    });
                } else {
                    // 禁用外层滚动视图的嵌套滚动
                    nestedScrollView.setNestedScrollingEnabled(false);

                    // 启用 RecyclerView 自身的滑动
                    rvClass.setNestedScrollingEnabled(true);
                    rvClass.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                    rvClass.setFocusable(true);
                    rvClass.setClickable(true);

                    // 更新适配器
                    indexSeriesColumnAdapter = new IndexSeriesColumnAdapter(
                            getActivity(),
                            indexSeriesColumnList,
                            new IndexSeriesColumnAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    Intent intent = new Intent(getActivity(), SeriesLessonsMessageInfoActivity.class);
                                    intent.putExtra("seriesId", indexSeriesColumnList.get(position).getId());
                                    startActivity(intent);
                                }
                            }
                    );

                    // 设置网格布局，每行2个Item
                    rvClass.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                    rvClass.setAdapter(indexSeriesColumnAdapter);
                    indexSeriesColumnAdapter.notifyDataSetChanged();

                    // 添加滚动监听
                    rvClass.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                            if (layoutManager != null) {
                                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                                int totalItemCount = layoutManager.getItemCount();
                                if (!isSeriesColumnLoading && isSeriesColumnMore && lastVisibleItemPosition == totalItemCount - 1) {
                                    loadMoreSeriesColumn();
                                }
                            }
                        }
                    });
                }

                // 显示 rvClass，隐藏其他
                rvBroadcast.setVisibility(View.GONE);
                // rvClass becomes the only visible tab list, and the empty view is hidden.
                rvStudyHistory.setVisibility(View.GONE);
                rvMyClass.setVisibility(View.GONE);
                rvClass.setVisibility(View.VISIBLE);
                llNoLiveBroadcast.setVisibility(View.GONE);

                if (isShowLive){
                    // 如果是【直播回看】页面
                    if(choose==2){
                        llShowClass.setVisibility(View.VISIBLE);
                    }else {
                        // 其他页面隐藏学习中心的切换栏
                        llShowClass.setVisibility(View.GONE);
                    }
                }else{
                    if (choose==1) {
                        llShowClass.setVisibility(View.VISIBLE);
                    } else {
                        // 其他页面隐藏学习中心的切换栏
                        llShowClass.setVisibility(View.GONE);
                    }
                }

                // Set inside the UI runnable, so loadCurrentTabData sees the tab as loaded only
                // after the update has run.
                isClassDataLoaded = true;
            } else {
                // With no rows rvClass is hidden but llNoLiveBroadcast is not shown, and the flag
                // is still set.
                rvClass.setVisibility(View.GONE);
                rvBroadcast.setVisibility(View.GONE);
                rvStudyHistory.setVisibility(View.GONE);
                if (isShowLive){
                    // 如果是【直播回看】页面
                    if(choose==2){
                        llShowClass.setVisibility(View.VISIBLE);
                    }else {
                        // 其他页面隐藏学习中心的切换栏
                        llShowClass.setVisibility(View.GONE);
                    }
                }else{
                    if (choose==1) {
                        llShowClass.setVisibility(View.VISIBLE);
                    } else {
                        // 其他页面隐藏学习中心的切换栏
                        llShowClass.setVisibility(View.GONE);
                    }
                }

                isClassDataLoaded = true;
            }
        });
    }

    /**
     * Raises seriesColumnPage and requests that page as an append. The failure callbacks lower it
     * again.
     */
    private void loadMoreSeriesColumn() {
        if (isSeriesColumnLoading || !isSeriesColumnMore) return;

        seriesColumnPage++;
        getSeriesColumnList(id, false);
    }

    /**
     * Same rounding as dipToPx, for whole dp. Example: 16 dp at density 3 gives 48.5, which
     * truncates to 48.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Requests the live list through LiveListBean built from the user ID and passes a
     * LiveListSuccessBean to updateCourseListUI. There is no in-flight guard or paging, and every
     * callback returns early once the fragment is detached.
     */
    private void getLiveList(int id) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity == null) {
            return;
        }

        // The host is cast before the null check, so a non-BaseActivity host fails on the cast,
        // while a detached fragment returns at the check.
        LiveListBean liveListBean = new LiveListBean(id, "", 10);
        baseActivity.sendEncryptedPostRequest(
                Apitool.getLiveListUrl(),
                liveListBean,
                LiveListSuccessBean.class,
                new BaseActivity.NetworkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The response may arrive after the fragment has detached. The attachment
                        // check stops it from touching views that belong to a dead view tree.
                        if (!isAdded() || getActivity() == null) {
                            Log.w(TAG, "Fragment not attached, skip UI update");
                            return;
                        }

                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onResponse获取直播列表数据: " + result);

                        if (result instanceof LiveListSuccessBean) {
                            LiveListSuccessBean liveListSuccessBean = (LiveListSuccessBean) result;
                            updateCourseListUI(liveListSuccessBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onFailure获取直播列表数据: " + e.getMessage());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onError获取直播列表数据: " + errorMessage);
                    }
                });
    }

    /**
     * Shows the live rows in a two-column grid with rvBroadcast as the only visible list, or
     * llNoLiveBroadcast when the list is empty. A tap opens LiveBroadcastInfoActivity with the
     * session ID, the room ID and a play URL chosen by status. Non-200 codes change nothing.
     */
    private void updateCourseListUI(LiveListSuccessBean liveListSuccessBean) {
        if (liveListSuccessBean != null) {
            if (liveListSuccessBean.getCode() == 200) {
                // getData() is called without a check, so a code-200 response must carry a data
                // object.
                List<LiveListSuccessBean.Data.LiveList> liveList = liveListSuccessBean.getData().getLive_list();
                if (liveList != null) {
                    // 确保UI更新在主线程执行
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is shown only when it has at least one entry.
                            if (!liveList.isEmpty() && liveListSuccessBean.getData().getLive_list().size() != 0 && liveListSuccessBean.getData() != null) {
                                LiveBroadcastAdapter liveBroadcastAdapter = new LiveBroadcastAdapter(getContext(), liveList, new LiveBroadcastAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        // A tap is dropped while FastClickUtil.isProcessing()
                                        // returns true.
                                        if (FastClickUtil.isProcessing()) {
                                            return;
                                        }
                                        Intent intent = new Intent(getActivity(), LiveBroadcastInfoActivity.class);
                                        intent.putExtra("live_session_id", liveList.get(position).getLive_session_id());
                                        intent.putExtra("live_room_id", liveList.get(position).getLive_room_id());
                                        // Status 3 sends the playback URL, status 2 the play URL,
                                        // and any other status an empty string.
                                        intent.putExtra("play_url", liveList.get(position).getStatus() == 3 ? liveList.get(position).getPlayback_url() :
                                                liveList.get(position).getStatus() == 2 ? liveList.get(position).getPlay_url() : "");
                                        startActivity(intent);
                                    }
                                });
                                // A new grid manager and adapter are set on every response, so the
                                // list returns to its first row.
                                rvBroadcast.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                                rvBroadcast.setAdapter(liveBroadcastAdapter);
                                liveBroadcastAdapter.notifyDataSetChanged();
                                llMoreType.setVisibility(View.VISIBLE);
                                llShowClass.setVisibility(View.GONE);
                                rvBroadcast.setVisibility(View.VISIBLE);
                                llNoLiveBroadcast.setVisibility(View.GONE);
                                rvClass.setVisibility(View.GONE);
                                rvMyClass.setVisibility(View.GONE);
                                rvStudyHistory.setVisibility(View.GONE);

                                // llShowClass was hidden just above. This block shows it again
                                // only on the study-centre index.
                                if (isShowLive) {
                                    // 如果是【直播回看】页面
                                    if (choose == 2) {
                                        llShowClass.setVisibility(View.VISIBLE);
                                    } else {
                                        // 其他页面隐藏学习中心的切换栏
                                        llShowClass.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (choose == 1) {
                                        llShowClass.setVisibility(View.VISIBLE);
                                    } else {
                                        // 其他页面隐藏学习中心的切换栏
                                        llShowClass.setVisibility(View.GONE);
                                    }
                                }

                            } else {
                                // An empty list shows llNoLiveBroadcast and hides every tab list
                                // and the sub-tab row.
                                llNoLiveBroadcast.setVisibility(View.VISIBLE);
                                rvBroadcast.setVisibility(View.GONE);
                                rvStudyHistory.setVisibility(View.GONE);
                                rvMyClass.setVisibility(View.GONE);
                                rvClass.setVisibility(View.GONE);
                                llShowClass.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    // A null list takes the same empty state, applied without runOnUiThread.
                    llNoLiveBroadcast.setVisibility(View.VISIBLE);
                    rvBroadcast.setVisibility(View.GONE);
                    rvStudyHistory.setVisibility(View.GONE);
                    rvMyClass.setVisibility(View.GONE);
                    rvClass.setVisibility(View.GONE);
                    llShowClass.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 检查并加载更多数据（防止首屏填不满屏幕的情况）
     */
    private void checkAndLoadMoreIfNeeded() {
        // Requires rvStudyHistory to have a layout manager, which updateStudyUI sets on its first
        // successful update.
        if (rvStudyHistory == null || rvStudyHistory.getLayoutManager() == null) {
            return;
        }

        // Uses the same trigger as the scroll listener in updateStudyUI, but without waiting for a
        // scroll.
        LinearLayoutManager layoutManager = (LinearLayoutManager) rvStudyHistory.getLayoutManager();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        // 如果最后一项已可见，尝试加载更多
        if (!isStudyLoading && isStudyHasMore && totalItemCount > 0) {
            // Example: 10 rows that all fit on screen leave position 9 visible out of 10, so page
            // 2 is requested at once.
            if (lastVisiblePosition >= totalItemCount - 1) {
                loadMoreData();
            }
        }
    }

}
