/*
 * Lists the courses the user has bought, one page of ten at a time. Each resume and each
 * pull-to-refresh reloads page one, and scrolling down to the last row requests the next page.
 * getPurchaseCourseList allows one request at a time through isStudyLoading and sends a
 * CourseListRequest. handlePurchaseCourseResponse then replaces or extends the shared list, and
 * updateStudyUI shows it through one reused adapter or shows the empty view. When a page load
 * fails or returns a non-200 code, studyPage is moved back so that the same page is asked for
 * again.
 */
package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.PurchaseCourseListAdapter;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.PurchaseCourseListBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.ArrayList;
import java.util.List;

public class MyClassActivity extends BaseActivity {
    private ImageView ivBack;
    private TextView tvH5Show;
    private RecyclerView rvStudyHistory;
    /**
     * This is the last reply received. handlePurchaseCourseResponse and updateStudyUI both read
     * this field instead of taking a parameter, so it must be set before either is called.
     */
    private PurchaseCourseListBean purchaseCourseListBean;
    private PurchaseCourseListAdapter purchaseCourseListAdapter;
    /**
     * This is the merged list that the adapter displays. The first reply's list becomes this
     * instance, and later refreshes clear and refill it in place, so the adapter keeps seeing
     * current data.
     */
    private List<PurchaseCourseListBean.Data.List>  newPurchaseCourseListBean;

    private static final String TAG = "MyClassActivity";
    private  String classUrl;
    /**
     * It is true from sending a request until one of its callbacks runs. While it is set, new
     * requests, including refreshes, are dropped.
     */
    private boolean isStudyLoading = false; // 学习记录加载状态
    /**
     * It is cleared when a page comes back with fewer than PAGE_SIZE items, and reset to true on
     * every refresh.
     */
    private boolean isStudyHasMore = true;  // 学习记录是否有更多数据

    private SwipeRefreshLayout swipeRefreshLayout;

    private boolean isClassDataLoaded = false; // 标记列表数据是否请求完成
    private LinearLayout llNoLiveBroadcast;


    // 分页参数
    private int studyPage = 1;
    /**
     * This is the requested page size and also the end-of-list test: a page shorter than 10 items
     * stops further paging.
     */
    private final int PAGE_SIZE = 10;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_class);
        init();
        linish();
        getPhoneOnlyTag();

    }


    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
        boolean isCourseBack = sharedPreferences.getBoolean("is_course_back",false);

        // The URL comes from the launching intent on every resume and is forwarded to
        // WechatAuthWebViewActivity when tvH5Show is tapped.
        classUrl = getIntent().getStringExtra("url");
        Log.e(TAG, "onResume: "+classUrl);

        // The "is_course_back" flag in the "userInfo" preferences, false when absent, decides
        // whether the H5 entry is shown.
        if (isCourseBack==true){
            tvH5Show.setVisibility(View.VISIBLE);
        }else {
            tvH5Show.setVisibility(View.GONE);
        }
        // Every resume reloads from page one, so pages loaded beyond the first are replaced by
        // page one's items.
        getPurchaseCourseList(true);
    }

    private void init() {
        ivBack = findViewById(R.id.iv_my_class_back);
        tvH5Show = findViewById(R.id.tv_H5_show);
        rvStudyHistory = findViewById(R.id.rv_study_history);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout); // 初始化下拉刷新
        llNoLiveBroadcast = findViewById(R.id.ll_no_live_broadcast);

        // Nested scrolling starts off; updateStudyUI switches it on once list data is shown.
        rvStudyHistory.setNestedScrollingEnabled(false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetDataLoadStatus(); // 重置数据加载状态
                loadCurrentTabData(true);

            }
        });
        rvStudyHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward scrolls and layout passes with dy == 0 never trigger paging.
                if (dy <= 0) return; // 只在向下滚动时加载

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) return;

                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();

                // For example, with 20 rows loaded and position 19 visible, 19 >= 19 holds, so
                // page 3 is requested, unless a load is running or the last page was short.
                if (!isStudyLoading && isStudyHasMore && totalItemCount > 0 && lastVisibleItem >= totalItemCount - 1) {
                    loadMoreData();

                }
            }
        });
    }

    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvH5Show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyClassActivity.this,WechatAuthWebViewActivity.class);
                intent.putExtra("url",classUrl);
                startActivity(intent);
            }
        });
    }
    /**
     * 重置页码
     */
    private void resetPageNumbers() {
        studyPage = 1;
        isStudyHasMore = true;

    }

    public void resetDataLoadStatus() {
        this.isClassDataLoaded = false;
    }

    /**
     * 加载课程列表数据
     */
    private void loadCurrentTabData(boolean isRefresh) {
            getPurchaseCourseList(isRefresh);

    }

    /**
     * 加载下一页数据
     */
    private void loadMoreData() {
        if (!isStudyLoading && isStudyHasMore ) {
            // The page number is raised before the request; the failure, error and non-200 paths
            // lower it again.
            studyPage++;
            getPurchaseCourseList(false);

        }
    }

    private void getPurchaseCourseList(boolean isRefresh) {
        // A refresh that arrives during a load is dropped; the running request's callback then
        // stops the refresh spinner.
        if (isStudyLoading) return;

        // A refresh always starts again at page one with paging re-enabled.
        if (isRefresh) {
            studyPage = 1;
            isStudyHasMore = true;
        }

        isStudyLoading = true;
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());

        CourseListRequest request = new CourseListRequest();
        request.setKeyword("");
        request.setCommon(publicBean);
        request.setPage(studyPage);
        request.setSize(PAGE_SIZE);

        sendEncryptedPostRequest(
            Apitool.getPurchaseCourseListUrl(),
            request,
            PurchaseCourseListBean.class,
            new NetworkCallback() {
                @Override
                public void onSuccess(Object result) {
                    isStudyLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    Log.d(TAG, "onResponse我的系列课已购买课程: " + result);
                    if (result instanceof PurchaseCourseListBean) {
                        purchaseCourseListBean = (PurchaseCourseListBean) result;
                        handlePurchaseCourseResponse(isRefresh);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    isStudyLoading = false;
                    // Only page loads roll back. For example, if page 3 fails, studyPage returns
                    // to 2, and the next scroll to the bottom asks for page 3 again. A refresh
                    // stays at page one.
                    if (!isRefresh && studyPage > 1) {
                        studyPage--;
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    Log.d(TAG, "onFailure我的系列课已购买课程: " + e.getMessage());
                    runOnUiThread(() -> Toast.makeText(MyClassActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show());
                }

                @Override
                public void onError(String errorMessage) {
                    isStudyLoading = false;
                    if (!isRefresh && studyPage > 1) {
                        studyPage--;
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    Log.d(TAG, "onError我的系列课已购买课程: " + errorMessage);
                    runOnUiThread(() -> Toast.makeText(MyClassActivity.this, errorMessage, Toast.LENGTH_SHORT).show());
                }
            }
        );
    }

    private void handlePurchaseCourseResponse(boolean isRefresh) {
        if (purchaseCourseListBean != null) {
            if (purchaseCourseListBean.getCode() == 200) {
                List<PurchaseCourseListBean.Data.List> newData = purchaseCourseListBean.getData().getList();


                // 处理空列表情况
                if (newData == null) {
                    // A null list is treated as empty, so a refresh with no data clears the shown
                    // rows.
                    newData = new ArrayList<>();
                }

                if (isRefresh) {
                    // 刷新时替换数据
                    if (newPurchaseCourseListBean == null) {
                        // The first reply's list object is adopted directly, and later replies are
                        // copied into it.
                        newPurchaseCourseListBean = newData;
                    } else {
                        newPurchaseCourseListBean.clear();
                        newPurchaseCourseListBean.addAll(newData);
                    }
                } else {
                    // 加载更多，添加数据
                    if (newPurchaseCourseListBean == null) {
                        newPurchaseCourseListBean = newData;
                    } else {
                        newPurchaseCourseListBean.addAll(newData);
                    }
                }

                // 判断是否还有更多数据
                if (newData == null || newData.size() < PAGE_SIZE) {
                    isStudyHasMore = false;
                }

                updateStudyUI();
            } else {
                // A non-200 code on a page load rolls the page back just as a network failure
                // does.
                if (!isRefresh && studyPage > 1) {
                    studyPage--;
                }
                runOnUiThread(() -> Toast.makeText(this, purchaseCourseListBean.getMessage(), Toast.LENGTH_LONG).show());
            }
        }
    }
    private void updateStudyUI() {
        if (purchaseCourseListBean != null) {
            if (purchaseCourseListBean.getCode() == 200) {
                if (newPurchaseCourseListBean!= null) {
                    // 创建适配器并设置给 RecyclerView
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rows are shown only when the merged list is non-empty and the
                            // reply's count is non-zero; otherwise the list is hidden and the
                            // empty view is shown.
                            if (!newPurchaseCourseListBean.isEmpty() && purchaseCourseListBean.getData().getCount() != 0 && purchaseCourseListBean.getData() != null) {
                                // One adapter is built over the full merged list and kept for
                                // later pages. The click handler indexes that same list by
                                // adapter position.
                                if (purchaseCourseListAdapter == null) {
                                purchaseCourseListAdapter = new PurchaseCourseListAdapter(MyClassActivity.this, newPurchaseCourseListBean, new PurchaseCourseListAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        Intent intent = new Intent(MyClassActivity.this, SeriesLessonsMessageInfoActivity.class);
                                        intent.putExtra("seriesId", newPurchaseCourseListBean.get(position).getSeries_column_id());
                                        startActivity(intent);
                                    }
                                });
                                }
                                // 关键：检查并设置 LayoutManager
                                if (rvStudyHistory.getLayoutManager() == null) {
                                    Log.d(TAG, "updateStudyUI - 设置LayoutManager");
                                    rvStudyHistory.setLayoutManager(new LinearLayoutManager(MyClassActivity.this));
                                }

                                // The adapter is attached only once, and later pages just call
                                // notifyDataSetChanged on it.
                                if (rvStudyHistory.getAdapter() != purchaseCourseListAdapter) {
                                    rvStudyHistory.setAdapter(purchaseCourseListAdapter);
                                }
                                purchaseCourseListAdapter.notifyDataSetChanged();
                                rvStudyHistory.setNestedScrollingEnabled(true);
                                rvStudyHistory.setVisibility(View.VISIBLE);
                                llNoLiveBroadcast.setVisibility(View.GONE);
                            }else {
                                rvStudyHistory.setVisibility(View.GONE);
                                llNoLiveBroadcast.setVisibility(View.VISIBLE);
                            }

                        }
                    });

                    // This flag is set only on the path where the merged list exists, and
                    // pull-to-refresh clears it again.
                    isClassDataLoaded = true; // 标记已加载数据

                } else {
                    rvStudyHistory.setVisibility(View.GONE);
                    llNoLiveBroadcast.setVisibility(View.VISIBLE);
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyClassActivity.this, purchaseCourseListBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }




    /**
     * Request object passed to sendEncryptedPostRequest. getPurchaseCourseList sets all four
     * fields, sending an empty keyword, the current page and PAGE_SIZE.
     */
    class CourseListRequest {
        private PublicBean common;
        private int page;
        private int size;
        private String keyword;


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

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }
    }
}
