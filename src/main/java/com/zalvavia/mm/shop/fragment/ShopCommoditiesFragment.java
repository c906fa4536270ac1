/*
 * Shows a carousel of fixed banner images above three tabs, each with a two-column grid of course
 * items that the user can tap to open a detail screen. The choose field holds the current tab;
 * loadData, the click listeners and updateUIByCurrentTab all branch on it to decide which list is
 * fetched and which views are shown. Each tab sends its own request through the host BaseActivity,
 * but every response is written into the same courseListBean and listOne fields, so the last
 * response to arrive decides the data that all the empty-list checks read. Three loaded flags stop
 * repeat requests; refreshData clears them and reloads the current tab when the fragment is
 * visible.
 */
package com.zalvavia.mm.shop.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.CourseListBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.shop.activity.ShopInfoActivity;
import com.zalvavia.mm.shop.adapter.ShopCommoditiesAdapter;
import com.zalvavia.mm.shop.view.GridSpacingItemDecoration;
import com.zalvavia.mm.tool.Apitool;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.config.IndicatorConfig;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab has no data source of its own beyond its request URL and RecyclerView; flags, response and
 * list are shared fields.
 */
public class ShopCommoditiesFragment extends Fragment {

    private static final String TAG = "ShopCommoditiesFragment";
    /**
     * Selected tab index: 0 is the course list in rvAll, 1 the study list in rvHotBooks, 2 the
     * history list in rvHotCommodities; init treats any other value like 2.
     */
    private int choose = 0;

    private Banner bannerShop;

    private RecyclerView rvAll,rvHotBooks,rvHotCommodities;

    private LinearLayout llAll,llHotBooks,llHotCommodities;

    private LinearLayout llNoDataAll;
    private LinearLayout llNoHotBooks;
    private LinearLayout llNoHotCommodities;
    private TextView tvAll,tvHotBooks,tvHotCommodities;
    private ImageView ivAll,ivHotCommodities,ivHotBooks;

    private ShopCommoditiesAdapter shopCommoditiesAdapter;

    /**
     * Banner image URLs; init must fill this before it calls getBanner, which returns early on an
     * empty list.
     */
    List<String>imgList=new ArrayList<>();
    /**
     * Latest response from whichever of the three requests finished last; the update methods and
     * updateUIByCurrentTab read its code.
     */
    private CourseListBean courseListBean;
    /**
     * List taken from courseListBean on a code-200 response; every tab's empty check reads this
     * one list, whichever request filled it.
     */
    private List<CourseListBean.Data.List> listOne;

    /**
     * User ID from the "userInfo" preferences, key "ID", default 0; it stays 0 until loadData
     * first runs, so a tab click before that sends 0.
     */
    private int id;

    /**
     * Set true once a code-200 response with a non-null list is handled; refreshData clears all
     * three, and each tab click clears the other two.
     */
    private boolean isAllDataLoaded = false;
    private boolean isBooksDataLoaded = false;
    private boolean isCommoditiesDataLoaded = false;
    /**
     * Mirrors the last setUserVisibleHint value; refreshData only loads when this is true.
     */
    private boolean isFragmentVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init must run before listener, because listener attaches click handlers to the tab
        // layouts that init looks up.
        View view = inflater.inflate(R.layout.fragment_shop_commodities, container, false);

        init(view);
        listener();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isFragmentVisible = isVisibleToUser;
        if (isVisibleToUser) {
            // Becoming visible only fetches the current tab if its flag is still false.
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 在Fragment可见时强制刷新
        refreshData();
        // Restarts the autoplay that onPause stops.
        if (bannerShop != null) {
            bannerShop.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerShop != null) {
            bannerShop.stop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The banner is released here because onCreateView builds and starts a new one each time
        // the view is recreated.
        if (bannerShop != null) {
            // 释放轮播图资源
            bannerShop.destroy();
        }
    }

    /**
     * Needs the tab views before it can style them; without them it retries after a delay instead
     * of fetching.
     */
    private void loadData() {
        if (!isViewInitialized()) {
            // Posts a retry every 100 ms until init has found the views; the new Handler uses the
            // calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            }, 100);
            return;
        }
        // Restyles the tabs and panes from choose before any request, so the screen matches the
        // tab even while the fetch is pending.
        restoreTabSelection();
        // The ID is reread on every load, so a changed stored value is used by the next request
        // and by later tab clicks.
        id = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("ID", 0);
        Log.e("TAG", "TodayCourseFragment: " + id);
        // Only the current tab is fetched, and only while its flag is false; with choose 1 and
        // isBooksDataLoaded true nothing is sent.
        switch (choose) {
            case 0:
                if (!isAllDataLoaded) {
                    getCourseList(id);   //首页课程列表
                }
                break;
            case 1:
                if (!isBooksDataLoaded) {
                    getStudyList(id);   //学习列表
                }
                break;
            case 2:
                if (!isCommoditiesDataLoaded) {
                    getHistoryList(id);   //历史列表
                }
                break;
        }
    }

    /**
     * Clears all three flags so the next loadData for any tab sends its request again.
     */
    public void resetDataLoadStatus() {
        isAllDataLoaded = false;
        isBooksDataLoaded = false;
        isCommoditiesDataLoaded = false;
    }

    // 刷新数据
    public void refreshData() {
        // onResume calls this, so every resume while visible refetches the current tab; while
        // hidden it only clears the flags and setUserVisibleHint loads later.
        resetDataLoadStatus();
        if (isFragmentVisible) {
            loadData();
        }
    }

    // 视图初始化检查
    private boolean isViewInitialized() {
        // Checks only the six tab labels and indicators; init assigns them in the same call as the
        // lists and panes, so their presence stands in for the whole view.
        return tvAll != null && tvHotBooks != null && tvHotCommodities != null
                && ivAll != null && ivHotCommodities != null && ivHotBooks != null;
    }

    // 恢复Tab选择状态
    private void restoreTabSelection() {
        // Applies the same label colours and indicator visibility as the matching click listener,
        // without sending a request.
        switch (choose) {
            case 0:
                tvAll.setTextColor(Color.parseColor("#333333"));
                ivAll.setVisibility(View.VISIBLE);
                tvHotBooks.setTextColor(Color.parseColor("#999999"));
                ivHotBooks.setVisibility(View.GONE);
                tvHotCommodities.setTextColor(Color.parseColor("#999999"));
                ivHotCommodities.setVisibility(View.GONE);
                break;
            case 1:
                tvAll.setTextColor(Color.parseColor("#999999"));
                ivAll.setVisibility(View.GONE);
                tvHotCommodities.setTextColor(Color.parseColor("#999999"));
                ivHotCommodities.setVisibility(View.GONE);
                tvHotBooks.setTextColor(Color.parseColor("#333333"));
                ivHotBooks.setVisibility(View.VISIBLE);
                break;
            case 2:
                tvAll.setTextColor(Color.parseColor("#999999"));
                ivAll.setVisibility(View.GONE);
                tvHotCommodities.setTextColor(Color.parseColor("#333333"));
                ivHotCommodities.setVisibility(View.VISIBLE);
                tvHotBooks.setTextColor(Color.parseColor("#999999"));
                ivHotBooks.setVisibility(View.GONE);
                break;
        }

        // 更新RecyclerView和数据显示状态
        updateUIByCurrentTab();
    }

    /**
     * Finds every view and sets the starting visibility of the three lists from choose; panes are
     * left to updateUIByCurrentTab.
     */
    private void init(View view) {
        bannerShop = view.findViewById(R.id.banner_shop);
        //模拟数据源
        imgList.add("https://img95.699pic.com/photo/50158/6682.jpg_wh300.jpg");
        imgList.add("https://img95.699pic.com/photo/50582/3297.jpg_wh860.jpg");
        // Called after bannerShop is found and the URLs are added, since getBanner returns early
        // if either is missing.
        getBanner();

        rvAll = view.findViewById(R.id.rv_all);
        rvHotBooks = view.findViewById(R.id.rv_hot_books);
        rvHotCommodities = view.findViewById(R.id.rv_hot_commodities);

        llAll = view.findViewById(R.id.ll_all);
        llHotBooks = view.findViewById(R.id.ll_hot_books);
        llHotCommodities = view.findViewById(R.id.ll_hot_commodities);

        tvAll = view.findViewById(R.id.tv_all);
        tvHotBooks = view.findViewById(R.id.tv_hot_books);
        tvHotCommodities = view.findViewById(R.id.tv_hot_commodities);
        ivAll = view.findViewById(R.id.iv_all);
        ivHotBooks = view.findViewById(R.id.iv_hot_books);
        ivHotCommodities = view.findViewById(R.id.iv_hot_commodities);

        llNoDataAll = view.findViewById(R.id.ll_no_data_all);
        llNoHotBooks = view.findViewById(R.id.ll_no_hot_books);
        llNoHotCommodities = view.findViewById(R.id.ll_no_hot_commodities);

        // 根据choose值只显示对应的RecyclerView
        if (choose == 0) {
            // Starting state only; updateUIByCurrentTab later hides a list again if its tab has no
            // data.
            rvAll.setVisibility(View.VISIBLE);
            rvHotBooks.setVisibility(View.GONE);
            rvHotCommodities.setVisibility(View.GONE);
        } else if (choose == 1) {
            rvAll.setVisibility(View.GONE);
            rvHotBooks.setVisibility(View.VISIBLE);
            rvHotCommodities.setVisibility(View.GONE);
        } else {
            rvAll.setVisibility(View.GONE);
            rvHotBooks.setVisibility(View.GONE);
            rvHotCommodities.setVisibility(View.VISIBLE);
        }
    }

    private void listener() {
        // Each tab click sets choose, restyles the labels, clears the other two flags, always
        // refetches its own list regardless of its flag, and then updates the panes.
        llAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose=0;
                tvAll.setTextColor(Color.parseColor("#333333"));
                ivAll.setVisibility(View.VISIBLE);
                tvHotBooks.setTextColor(Color.parseColor("#999999"));
                ivHotBooks.setVisibility(View.GONE);
                tvHotCommodities.setTextColor(Color.parseColor("#999999"));
                ivHotCommodities.setVisibility(View.GONE);
                // 重置其他tab的加载状态，但不清空显示
                isBooksDataLoaded = false;
                // Clearing the other flags makes switching back to those tabs send a fresh request
                // from loadData.
                isCommoditiesDataLoaded = false;
                // This list is fetched even when isAllDataLoaded is already true, so every click
                // on this tab sends a request.
                getCourseList(id); //首页课程列表
                // Uses the flags and listOne as they stand at click time; when the response
                // arrives, updateCourseUI calls updateUIByCurrentTab again with the new data.
                updateUIByCurrentTab();
            }
        });

        llHotBooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose=1;
                tvAll.setTextColor(Color.parseColor("#999999"));
                ivAll.setVisibility(View.GONE);
                tvHotCommodities.setTextColor(Color.parseColor("#999999"));
                ivHotCommodities.setVisibility(View.GONE);
                tvHotBooks.setTextColor(Color.parseColor("#333333"));
                ivHotBooks.setVisibility(View.VISIBLE);
                // 重置其他tab的加载状态，但不清空显示
                isAllDataLoaded = false;
                isCommoditiesDataLoaded = false;
                // Fills rvHotBooks through getStudyList and updateStudyUI.
                getStudyList(id); //热门购书列表
                updateUIByCurrentTab();
            }
        });

        llHotCommodities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose=2;
                tvAll.setTextColor(Color.parseColor("#999999"));
                ivAll.setVisibility(View.GONE);
                tvHotCommodities.setTextColor(Color.parseColor("#333333"));
                ivHotCommodities.setVisibility(View.VISIBLE);
                tvHotBooks.setTextColor(Color.parseColor("#999999"));
                ivHotBooks.setVisibility(View.GONE);
                // 重置其他tab的加载状态，但不清空显示
                isAllDataLoaded = false;
                isBooksDataLoaded = false;
                // Fills rvHotCommodities through getHistoryList and updateHistoryUI.
                getHistoryList(id); //热门商品列表
                updateUIByCurrentTab();
            }
        });
    }

    // 根据当前选中的Tab更新UI
    private void updateUIByCurrentTab() {
        // 根据当前choose值显示对应的RecyclerView，并隐藏其他列表和无数据提示
        switch (choose) {
            case 0:
                // The current tab's list is shown only when its flag is true, the response code is
                // 200 and listOne is not empty; every other combination shows its no-data pane
                // instead.
                if (isAllDataLoaded) {
                    // 检查是否有数据
                    if (courseListBean != null && courseListBean.getCode() == 200) {
                        if (!listOne.isEmpty()) {
                            llNoDataAll.setVisibility(View.GONE);
                            rvAll.setVisibility(View.VISIBLE);
                        } else {
                            llNoDataAll.setVisibility(View.VISIBLE);
                            rvAll.setVisibility(View.GONE);
                        }
                    } else {
                        llNoDataAll.setVisibility(View.VISIBLE);
                        rvAll.setVisibility(View.GONE);
                    }
                } else {
                    llNoDataAll.setVisibility(View.VISIBLE);
                    rvAll.setVisibility(View.GONE);
                }
                // Hides the other tabs' lists and panes so only the selected tab's views can be
                // visible.
                rvHotBooks.setVisibility(View.GONE);
                rvHotCommodities.setVisibility(View.GONE);
                llNoHotBooks.setVisibility(View.GONE);
                llNoHotCommodities.setVisibility(View.GONE);
                break;
            case 1:
                // Same rule as case 0, applied to rvHotBooks and llNoHotBooks.
                if (isBooksDataLoaded) {
                    // 检查是否有数据
                    if (courseListBean != null && courseListBean.getCode() == 200) {
                        if (!listOne.isEmpty()) {
                            llNoHotBooks.setVisibility(View.GONE);
                            rvHotBooks.setVisibility(View.VISIBLE);
                        } else {
                            llNoHotBooks.setVisibility(View.VISIBLE);
                            rvHotBooks.setVisibility(View.GONE);
                        }
                    } else {
                        llNoHotBooks.setVisibility(View.VISIBLE);
                        rvHotBooks.setVisibility(View.GONE);
                    }
                } else {
                    llNoHotBooks.setVisibility(View.VISIBLE);
                    rvHotBooks.setVisibility(View.GONE);
                }
                rvAll.setVisibility(View.GONE);
                rvHotCommodities.setVisibility(View.GONE);
                llNoDataAll.setVisibility(View.GONE);
                llNoHotCommodities.setVisibility(View.GONE);
                break;
            case 2:
                // Same rule as case 0, applied to rvHotCommodities and llNoHotCommodities.
                if (isCommoditiesDataLoaded) {
                    // 检查是否有数据
                    if (courseListBean != null && courseListBean.getCode() == 200) {
                        if (!listOne.isEmpty()) {
                            llNoHotCommodities.setVisibility(View.GONE);
                            rvHotCommodities.setVisibility(View.VISIBLE);
                        } else {
                            llNoHotCommodities.setVisibility(View.VISIBLE);
                            rvHotCommodities.setVisibility(View.GONE);
                        }
                    } else {
                        llNoHotCommodities.setVisibility(View.VISIBLE);
                        rvHotCommodities.setVisibility(View.GONE);
                    }
                } else {
                    llNoHotCommodities.setVisibility(View.VISIBLE);
                    rvHotCommodities.setVisibility(View.GONE);
                }
                rvAll.setVisibility(View.GONE);
                rvHotBooks.setVisibility(View.GONE);
                llNoDataAll.setVisibility(View.GONE);
                llNoHotBooks.setVisibility(View.GONE);
                break;
        }

        // 再次确保无数据提示的显示状态正确
        updateNoDataVisibility();
    }

    /**
     * Recomputes the three no-data panes from listOne alone and overrides what
     * updateUIByCurrentTab just set. Example: choose 1, isBooksDataLoaded false, listOne non-empty
     * from an earlier course response; the switch shows llNoHotBooks, then this hides it while
     * rvHotBooks stays gone.
     */
    private void updateNoDataVisibility() {
        // 检查各个列表是否有数据（避免空指针和无效值）
        boolean hasAllData = listOne != null && !listOne.isEmpty();
        // All three checks use the same expression because all tabs share one list, so they are
        // always equal.
        boolean hasBooksData = listOne != null && !listOne.isEmpty();
        boolean hasCommoditiesData = listOne != null && !listOne.isEmpty();

        // 直接根据choose值和数据状态设置可见性
        llNoDataAll.setVisibility(choose == 0 && !hasAllData ? View.VISIBLE : View.GONE);
        // A pane is visible only for the selected tab and only when listOne is null or empty; all
        // others are hidden.
        llNoHotBooks.setVisibility(choose == 1 && !hasBooksData ? View.VISIBLE : View.GONE);
        llNoHotCommodities.setVisibility(choose == 2 && !hasCommoditiesData ? View.VISIBLE : View.GONE);

        // 调试日志
        Log.d(TAG, String.format("无数据提示 - 今日:%s 学习:%s 历史:%s",
                llNoDataAll.getVisibility() == View.VISIBLE ? "显示" : "隐藏",
                llNoHotBooks.getVisibility() == View.VISIBLE ? "显示" : "隐藏",
                llNoHotCommodities.getVisibility() == View.VISIBLE ? "显示" : "隐藏"));
    }

    /**
     * Requests the course list; it returns without sending anything when the host is not a
     * BaseActivity, which includes a detached fragment where getActivity() is null.
     */
    private void getCourseList(int id) {
        if (!(getActivity() instanceof BaseActivity)) {
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();

        // The payload carries the user ID and the host's deviceId, wrapped in UserInfoBean.Data.
        PublicBean publicBean = new PublicBean(baseActivity.deviceId, id);
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setData(new UserInfoBean.Data(id, publicBean));

        // Posts to the course list URL and asks for the reply as CourseListBean; onFailure and
        // onError only log, so the flag stays false and the no-data pane remains.
        baseActivity.sendEncryptedPostRequest(
                Apitool.getCourseListUrl(),
                userInfoBean.getData(),
                CourseListBean.class,
                new BaseActivity.NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d(TAG, "onResponse首页课程列表: " + response);

                        // Any other response type is ignored and leaves the earlier data in place.
                        if (response instanceof CourseListBean) {
                            courseListBean = (CourseListBean) response;
                            updateCourseUI();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure首页课程列表: " + e.getMessage());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError首页课程列表: " + errorMessage);
                    }
                }
        );
    }

    /**
     * On code 200 it takes the list, builds a new adapter for rvAll on the UI thread, sets the
     * loaded flag and refreshes the panes; any other code shows the server message as a toast and
     * leaves the flag unchanged.
     */
    private void updateCourseUI() {
        if (courseListBean != null) {
            if (courseListBean.getCode() == 200) {
                listOne = courseListBean.getData().getList();
                if (listOne != null) {
                    // The click listener captures this reference, so taps open items from this
                    // response even after another tab's response replaces listOne.
                    final List<CourseListBean.Data.List> courseItems = listOne;
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // runOnUiThread runs the block at once on the main thread and posts it
                    // otherwise, so the flag and pane update below may run before the adapter is
                    // set.
                    activity.runOnUiThread(() -> {
                        // The adapter is replaced only when the list is non-empty and the response
                        // count is not 0; if either fails, rvAll keeps its previous adapter and
                        // only the panes change.
                        if (!courseItems.isEmpty() && !(courseListBean.getData().getCount() == 0)) {
                            Log.e(TAG, "onResponse首页课程列表: ");
                            // A new adapter is built for each response rather than updating the
                            // old one.
                            shopCommoditiesAdapter = new ShopCommoditiesAdapter(getActivity(), courseItems, new ShopCommoditiesAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // The detail screen receives the user ID plus the course,
                                    // column, column plan and course plan IDs of the tapped item,
                                    // and its play status.
                                    Intent intent = new Intent(getActivity(),ShopInfoActivity.class);
                                    intent.putExtra("userId",id);
                                    intent.putExtra("courseId",courseItems.get(position).getCourse_id());
                                    intent.putExtra("columnId",courseItems.get(position).getColumn_id());
                                    intent.putExtra("columnPlaId",courseItems.get(position).getColumn_plan_id());
                                    intent.putExtra("column_course_plan_id",courseItems.get(position).getId());
                                    intent.putExtra("playStatus",courseItems.get(position).getPlayStatus());
                                    // time_difference is added only when playStatus is not 4.
                                    if (!(courseItems.get(position).getPlayStatus() == 4)){
                                        intent.putExtra("time_difference",courseItems.get(position).getTime_difference());
                                    }
                                    startActivity(intent);
                                }
                            });
                            // 只在首次加载时设置LayoutManager和间距，避免重复叠加
                            if (rvAll.getLayoutManager() == null) {
                                rvAll.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                                // Converts a 10 dp gap to pixels for the grid spacing through
                                // dp2px.
                                int middleSpacing = dp2px(getActivity(), 10);
                                rvAll.addItemDecoration(new GridSpacingItemDecoration(2, middleSpacing, false));
                            }
                            rvAll.setAdapter(shopCommoditiesAdapter);
                            shopCommoditiesAdapter.notifyDataSetChanged();
                        }
                    });
                    // Set whenever the list is non-null, even when it is empty, so an empty reply
                    // counts as loaded and shows the no-data pane.
                    isAllDataLoaded = true;
                    updateUIByCurrentTab();
                }
            } else {
                // A non-200 reply leaves listOne and the adapter from the previous response
                // unchanged.
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), courseListBean.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }
    }
    /**
     * Same request flow as getCourseList but posts to the study record URL and hands the reply to
     * updateStudyUI.
     */
    private void getStudyList(int id) {
        if (!(getActivity() instanceof BaseActivity)) {
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();

        PublicBean publicBean = new PublicBean(baseActivity.deviceId, id);
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setData(new UserInfoBean.Data(id, publicBean));

        baseActivity.sendEncryptedPostRequest(
                Apitool.getRecordStudyListUrl(),
                userInfoBean.getData(),
                CourseListBean.class,
                new BaseActivity.NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d(TAG, "onResponse学习记录列表: " + response);

                        if (response instanceof CourseListBean) {
                            courseListBean = (CourseListBean) response;
                            updateStudyUI();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure学习记录列表: " + e.getMessage());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError学习记录列表: " + errorMessage);
                    }
                }
        );
    }

    /**
     * Same steps as updateCourseUI, but it fills rvHotBooks, sets isBooksDataLoaded and adds a
     * type extra on tap.
     */
    private void updateStudyUI() {
        if (courseListBean != null) {
            if (courseListBean.getCode() == 200) {
                listOne = courseListBean.getData().getList();
                if (listOne != null) {
                    final List<CourseListBean.Data.List> courseItems = listOne;
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        if (!courseItems.isEmpty() && !(courseListBean.getData().getCount() == 0)) {
                            shopCommoditiesAdapter = new ShopCommoditiesAdapter(getActivity(), courseItems, new ShopCommoditiesAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    Intent intent = new Intent(getActivity(),ShopInfoActivity.class);
                                    intent.putExtra("userId",id);
                                    intent.putExtra("courseId",courseItems.get(position).getCourse_id());
                                    intent.putExtra("columnId",courseItems.get(position).getColumn_id());
                                    intent.putExtra("columnPlaId",courseItems.get(position).getColumn_plan_id());
                                    intent.putExtra("column_course_plan_id",courseItems.get(position).getId());
                                    // type 1 is sent from the study and history lists but not from
                                    // the course list.
                                    intent.putExtra("type",1);
                                    intent.putExtra("playStatus",courseItems.get(position).getPlayStatus());
                                    if (!(courseItems.get(position).getPlayStatus() == 4)){
                                        intent.putExtra("time_difference",courseItems.get(position).getTime_difference());
                                    }
                                    startActivity(intent);
                                }
                            });

                            // 确保RecyclerView设置了LayoutManager
                            if (rvHotBooks.getLayoutManager() == null) {
                                // Logs only the first setup, since later responses find the layout
                                // manager already set.
                                Log.d(TAG, "updateStudyUI - 设置LayoutManager");
                                rvHotBooks.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                                int middleSpacing = dp2px(getActivity(), 10);
                                rvHotBooks.addItemDecoration(new GridSpacingItemDecoration(2, middleSpacing, false));
                            }

                            rvHotBooks.setAdapter(shopCommoditiesAdapter);
                            shopCommoditiesAdapter.notifyDataSetChanged();
                        }
                    });
                    // Set for a non-null list even when it is empty, like the course flag.
                    isBooksDataLoaded = true;
                    updateUIByCurrentTab();
                }
            } else {
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), courseListBean.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }
    }


    /**
     * Same request flow as getCourseList but posts to the history URL and hands the reply to
     * updateHistoryUI.
     */
    private void getHistoryList(int id) {
        if (!(getActivity() instanceof BaseActivity)) {
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();

        PublicBean publicBean = new PublicBean(baseActivity.deviceId, id);
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setData(new UserInfoBean.Data(id, publicBean));

        baseActivity.sendEncryptedPostRequest(
                Apitool.getHistoryListUrl(),
                userInfoBean.getData(),
                CourseListBean.class,
                new BaseActivity.NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d(TAG, "onResponse历史记录列表: " + response);

                        if (response instanceof CourseListBean) {
                            courseListBean = (CourseListBean) response;
                            updateHistoryUI();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure历史记录列表: " + e.getMessage());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "onError历史记录列表: " + errorMessage);
                    }
                }
        );
    }


    /**
     * Same steps as updateCourseUI, but it fills rvHotCommodities, sets isCommoditiesDataLoaded
     * and adds type 1 on tap.
     */
    private void updateHistoryUI() {
        if (courseListBean != null) {
            if (courseListBean.getCode() == 200) {
                listOne = courseListBean.getData().getList();
                if (listOne != null) {
                    final List<CourseListBean.Data.List> courseItems = listOne;
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        if (!courseItems.isEmpty() && !(courseListBean.getData().getCount() == 0)) {
                            shopCommoditiesAdapter = new ShopCommoditiesAdapter(getActivity(), courseItems, new ShopCommoditiesAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    Intent intent = new Intent(getActivity(),ShopInfoActivity.class);
                                    intent.putExtra("userId",id);
                                    intent.putExtra("courseId",courseItems.get(position).getCourse_id());
                                    intent.putExtra("columnId",courseItems.get(position).getColumn_id());
                                    intent.putExtra("columnPlaId",courseItems.get(position).getColumn_plan_id());
                                    intent.putExtra("column_course_plan_id",courseItems.get(position).getId());
                                    intent.putExtra("playStatus",courseItems.get(position).getPlayStatus());
                                    if (!(courseItems.get(position).getPlayStatus() == 4)){
                                        intent.putExtra("time_difference",courseItems.get(position).getTime_difference());
                                    }
                                    // Added after the optional time_difference; the order of
                                    // extras does not affect the intent.
                                    intent.putExtra("type",1);
                                    startActivity(intent);
                                }
                            });
                            // 只在首次加载时设置LayoutManager和间距，避免重复叠加
                            if (rvHotCommodities.getLayoutManager() == null) {
                                rvHotCommodities.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                                int middleSpacing = dp2px(getActivity(), 10);
                                rvHotCommodities.addItemDecoration(new GridSpacingItemDecoration(2, middleSpacing, false));
                            }
                            rvHotCommodities.setAdapter(shopCommoditiesAdapter);
                            shopCommoditiesAdapter.notifyDataSetChanged();
                        }
                    });
                    // Set for a non-null list even when it is empty, like the other two flags.
                    isCommoditiesDataLoaded = true;
                    updateUIByCurrentTab();
                }
            } else {
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), courseListBean.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    //使用第三方轮播图获取banner
    private void getBanner() {
        // Returns before any setup if the view was not found or no URLs were added, leaving the
        // banner without an adapter.
        if (bannerShop == null) {
            Log.e("Banner", "bannerShop is null");
            return;
        }

        if (imgList == null || imgList.isEmpty()) {
            Log.e("Banner", "imgList is empty");
            return;
        }

        // Binds each URL string with Glide into the holder's image view, cropped with
        // RoundedCorners, whose radius is in pixels.
        bannerShop.setAdapter(new BannerImageAdapter<String>(imgList) {
            @Override
            public void onBindView(BannerImageHolder holder, String data, int position, int size) {
                // 设置圆角
                int radius = 30; // 圆角半径
                Glide.with(holder.itemView)
                        .load(data)
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(radius))) // 圆角转换
                        .into(holder.imageView);
            }
        });

        // 设置生命周期管理（防止内存泄漏）
        bannerShop.addBannerLifecycleObserver(this);
        // 设置指示器
        bannerShop.setIndicator(new CircleIndicator(getActivity()));
        // The selected dot is red and the others gray; indicator spacing is 20 and the dots are
        // centred.
        bannerShop.setIndicatorSelectedColor(Color.RED);  // 选中时红色
        bannerShop.setIndicatorNormalColor(Color.GRAY);     // 未选中时灰色
        bannerShop.setIndicatorSpace(20);
        bannerShop.setIndicatorGravity(IndicatorConfig.Direction.CENTER);  // 设置指示器居中
        // Each slide stays for 3000 ms and the slide change animates over 800 ms.
        bannerShop.setLoopTime(3000);
        bannerShop.setScrollTime(800);
        // 启动轮播
        bannerShop.start();
    }

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest integer by adding
     * 0.5 before truncating. Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px; at
     * density 3.0 it gives 30.5, truncated to 30 px.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
