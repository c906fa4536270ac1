/*
 * Shows a paged two-column grid of lesson series fetched by encrypted POST, with debounced keyword
 * search, pull-to-refresh and loading of further pages on scroll. Every load goes through
 * getColumnList, which sends the current page, a page size of 10 and the current keyword, then
 * passes the parsed reply to handleSeriesColumnResponse. That method appends to or replaces the
 * shared sericesColumnList that the adapter renders. seriesColumnPage, isSeriesColumnLoading and
 * isSeriesColumnMore are the paging state: reset to page 1 before a fresh load, advanced by
 * loadMoreData, and read by the scroll listener to decide whether another page may be requested.
 */
package com.zalvavia.mm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.InternalLessonsAdapter;
import com.zalvavia.mm.bean.InternalLessonsBean;
import com.zalvavia.mm.bean.InternalLessonsListBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.ArrayList;
import java.util.List;

public class InternalLessonsActivity extends BaseActivity {
    private static final String TAG = "InternalLessonsActivity";
    private ImageView ivBack;
    private RecyclerView rvList;
    private EditText etHomeSearch;
    private ImageView ivSearchCannel;
    private LinearLayout llNoLiveBroadcast;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Last parsed reply; getColumnList stores it on success and handleSeriesColumnResponse reads
     * it from here rather than taking it as a parameter.
     */
    private InternalLessonsListBean internalLessonsListBean;

    // 搜索相关
    private String keyword;
    /**
     * Used only to debounce searches; each text change removes the pending searchRunnable before
     * posting a new one, so at most one search is queued.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchRunnable;
    private static final int SEARCH_DELAY_MS = 1000; // 延迟1秒执行搜索

    // 适配器
    private InternalLessonsAdapter internalLessonsAdapter;

    // 数据列表
    private List<InternalLessonsListBean.Data.List> sericesColumnList = new ArrayList<>();

    // 分页状态
    private int seriesColumnPage = 1;
    /**
     * Also the threshold for isSeriesColumnMore: a page returning fewer than 10 items is treated
     * as the last one.
     */
    private final int PAGE_SIZE = 10; // 每页10条数据
    /**
     * True while a request is in flight; getColumnList skips non-refresh requests while it is set,
     * and neither the scroll listener nor loadMoreData starts another page.
     */
    private boolean isSeriesColumnLoading = false;
    /**
     * Cleared when a page comes back empty or short; once false, scrolling requests no more pages
     * until a reset sets it back to true.
     */
    private boolean isSeriesColumnMore = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_lessons);

        // Views must be bound in init before setupListeners attaches handlers to them; the first
        // data load happens in onResume, which runs after onCreate.
        init();
        setupListeners();
        getPhoneOnlyTag();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 重置分页状态
        resetPageNumbers();

        // 清空现有数据并刷新适配器
        if (sericesColumnList != null) {
            sericesColumnList.clear();
        }
        if (internalLessonsAdapter != null) {
            internalLessonsAdapter.notifyDataSetChanged();
        }
        // Loading was reset just above, so this request is never skipped; its response is appended
        // to the emptied list, which gives a fresh first page.
        getColumnList(false);
    }


    private void setupListeners() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 搜索框监听器
        etHomeSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stored before the blank check, so the next request of any kind, including
                // refresh and load-more, sends whatever text is in the box, even blank text.
                keyword = s.toString();

                // 显示或隐藏清除按钮
                ivSearchCannel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);

                // 如果搜索关键词为空，不处理
                if (keyword.trim().isEmpty()) {
                    // 取消之前的搜索任务
                    if (searchRunnable != null) {
                        searchHandler.removeCallbacks(searchRunnable);
                    }
                    return;
                }

                // 取消之前的搜索任务
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }

                // 创建延迟搜索任务
                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // 执行搜索，重置页码为1
                        resetPageNumbers();
                        getColumnList(true);
                    }
                };

                // 延迟1秒执行搜索
                searchHandler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
            }
        });

        // 清除搜索框按钮
        ivSearchCannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 清空搜索框
                etHomeSearch.setText("");
                ivSearchCannel.setVisibility(View.GONE);

                // 清空搜索并从第一页重新加载数据
                resetPageNumbers();
                // Reloads page 1 with the empty keyword, replacing the current results.
                getColumnList(true);
            }
        });
    }

    private void init() {

        // 初始化SwipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // 设置下拉刷新颜色
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "下拉刷新触发");
                // 重置页码，重新加载数据
                resetPageAndLoad(true);
            }
        });

        ivBack = findViewById(R.id.iv_back);

        rvList = findViewById(R.id.rv_list);
        etHomeSearch = findViewById(R.id.et_home_search);
        ivSearchCannel = findViewById(R.id.iv_search_cannel);

        llNoLiveBroadcast = findViewById(R.id.ll_no_live_broadcast);

        // 初始化 RecyclerView
        initRecyclerView();
    }


    private void resetPageAndLoad(boolean isRefresh) {
        // 重置页码和状态
        seriesColumnPage = 1;
        isSeriesColumnMore = true;
        isSeriesColumnLoading = false;

        // 清空数据（如果需要刷新）
        if (isRefresh) {
            sericesColumnList.clear();
            if (internalLessonsAdapter != null) {
                internalLessonsAdapter.notifyDataSetChanged();
            }
        }
        // 重新加载数据
        getColumnList(true);
    }


    private void initRecyclerView() {
        // 创建适配器（传入空列表）
        internalLessonsAdapter = new InternalLessonsAdapter(InternalLessonsActivity.this, sericesColumnList, new InternalLessonsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // 处理点击事件
                if (position >= 0 && position < sericesColumnList.size()) {
                    Intent intent = new Intent(InternalLessonsActivity.this, InternalLessonsInfoActivity.class);
                    intent.putExtra("seriesId", sericesColumnList.get(position).getId());
                    startActivity(intent);
                }
            }
        });

        // 设置布局管理器
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        rvList.setLayoutManager(layoutManager);
        rvList.setAdapter(internalLessonsAdapter);

        // 添加滚动监听器，实现上拉加载更多
        setupRecyclerViewScrollListener();
    }

    // 添加滚动监听器的方法
    private void setupRecyclerViewScrollListener() {
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // 只处理向下滚动（dy > 0）的情况
                if (dy <= 0) return;

                // 获取 GridLayoutManager 实例（因为 RecyclerView 设置的是 GridLayoutManager）
                GridLayoutManager layoutManager = (GridLayoutManager) rvList.getLayoutManager();
                if (layoutManager == null) return;

                // 获取以下关键参数：
                int visibleItemCount = layoutManager.getChildCount();       // 当前可见的 item 数量
                int totalItemCount = layoutManager.getItemCount();          // 总的 item 数量
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition(); // 第一个可见的 item 位置

                // 判断是否滚动到底部、加载和更多数据的条件：
                // 1. 当前不是正在加载中 (!isSeriesColumnLoading)
                // 2. 还有更多数据可加载 (isSeriesColumnMore)
                // 3. 总 item 数量大于0
                // 4. 可见的 item 位置 + 可见的 item 数量 >= 总的 item 数量 (已经滚动到底部)
                if (!isSeriesColumnLoading && isSeriesColumnMore &&
                    totalItemCount > 0 && visibleItemCount + firstVisibleItemPosition >= totalItemCount &&
                    firstVisibleItemPosition >= 0) {

                    Log.d(TAG, "滚动到底部，触发上拉加载更多");

                    // 延迟加载，避免频繁触发
                    new Handler().postDelayed(() -> {
                        loadMoreData();
                    }, 500);
                }
            }
        });
    }


    // 重置分页参数
    private void resetPageNumbers() {
        seriesColumnPage = 1;
        isSeriesColumnMore = true;
        isSeriesColumnLoading = false;
    }

    private void getColumnList(boolean isRefresh) {
        // 如果正在加载中，不执行新的请求
        if (isSeriesColumnLoading && !isRefresh) {
            return;
        }

        // Set before sending; every callback path clears it again.
        isSeriesColumnLoading = true;

        // 创建公共参数
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));

        // 创建请求数据对象
        InternalLessonsBean.Data mData = new InternalLessonsBean.Data();
        mData.setUser_id(getPhoneUserId());
        mData.setCommon(publicBean);
        mData.setPage(seriesColumnPage);
        mData.setLimit(PAGE_SIZE);
        // Null until the user has typed, and an empty string after the box is cleared.
        mData.setKeyword(keyword); // 设置搜索关键词

        String url = Apitool.getColumnListUrl();

        // 使用 BaseActivity 提供的通用请求方法
        sendEncryptedPostRequest(url, mData, InternalLessonsListBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                isSeriesColumnLoading = false;

                // 停止刷新动画
                swipeRefreshLayout.setRefreshing(false);

                Log.d(TAG, "onResponse获取公开课栏目列表: " + data);
                if (data instanceof InternalLessonsListBean) {
                    internalLessonsListBean = (InternalLessonsListBean) data;
                    handleSeriesColumnResponse(isRefresh);
                }
            }

            @Override
            public void onFailure(Exception e) {
                isSeriesColumnLoading = false;
                // Undoes loadMoreData's increment so the next scroll retries the same page; a
                // failed page 3 request leaves the page at 2. Page 1 and refresh requests are not
                // rolled back.
                if (!isRefresh && seriesColumnPage > 1) {
                    seriesColumnPage--;
                }
                // 停止刷新动画
                swipeRefreshLayout.setRefreshing(false);

                Log.e(TAG, "获取公开课栏目列表失败: " + e.getMessage());
                // 显示错误提示
                runOnUiThread(() -> Toast.makeText(InternalLessonsActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onError(String error) {
                isSeriesColumnLoading = false;
                // Same page rollback as in onFailure, for errors reported by the request helper.
                if (!isRefresh && seriesColumnPage > 1) {
                    seriesColumnPage--;
                }
                // 停止刷新动画
                swipeRefreshLayout.setRefreshing(false);
                Log.e(TAG, "获取公开课栏目列表错误: " + error);
                runOnUiThread(() -> Toast.makeText(InternalLessonsActivity.this, error, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void handleSeriesColumnResponse(boolean isRefresh) {
        // Only code 200 changes the list; any other code shows the server message and leaves the
        // list, page and more-flag as they were.
        if (internalLessonsListBean != null && internalLessonsListBean.getCode() == 200) {
            List<InternalLessonsListBean.Data.List> newServicesList = internalLessonsListBean.getData().getList();

            // 如果是搜索或刷新，清空现有数据
            if (isRefresh) {
                // Cleared even when the new page is empty, so a search with no hits ends with an
                // empty list and the empty view below.
                sericesColumnList.clear();
            }

            if (newServicesList != null && !newServicesList.isEmpty()) {
                // 添加新数据到列表
                sericesColumnList.addAll(newServicesList);

                Log.d(TAG, "加载了 " + newServicesList.size() + " 条数据，总数据: " + sericesColumnList.size());

                // 检查是否还有更多数据
                isSeriesColumnMore = newServicesList.size() >= PAGE_SIZE;

                // 更新UI
                updateUI();
            } else {
                // 没有更多数据
                isSeriesColumnMore = false;

                // Page 1 here also covers a refresh or a search with no results; on later pages
                // the items already loaded stay visible and only a toast is shown.
                if (seriesColumnPage == 1) {
                    // 第一页就没有数据，显示空视图
                    showEmptyView();
                } else {
                    // 不是第一页，没有更多数据
                    runOnUiThread(() -> {
                        Toast.makeText(this, "已加载全部数据", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        } else if (internalLessonsListBean != null) {
            // API返回错误
            runOnUiThread(() ->
                    Toast.makeText(this, internalLessonsListBean.getMessage(), Toast.LENGTH_SHORT).show()
            );
        }

        // Leaves the flag clear on every path through this method, including a null reply.
        isSeriesColumnLoading = false;
    }


    private void loadMoreData() {
        if (!isSeriesColumnLoading && isSeriesColumnMore) {
            // Incremented before the request so that getColumnList sends the next page number; the
            // failure callbacks roll it back.
            seriesColumnPage++;
            getColumnList(false);

            // Logged after the call, so it reports the page just requested.
            Log.d(TAG, "开始加载第 " + seriesColumnPage + " 页数据");
        }
    }


    // 更新UI
    private void updateUI() {
        runOnUiThread(() -> {
            // 无数据时显示空视图，否则显示列表
            if (sericesColumnList.isEmpty()) {
                showEmptyView();
            } else {
                rvList.setVisibility(View.VISIBLE);
                // Hides the empty view that an earlier empty result may have shown.
                llNoLiveBroadcast.setVisibility(View.GONE);

                // 通知适配器数据更新
                if (internalLessonsAdapter != null) {
                    internalLessonsAdapter.notifyDataSetChanged();
                }

                Log.d(TAG, "数据更新完成，共 " + sericesColumnList.size() + " 条数据");
            }
        });
    }

    // 显示空视图
    private void showEmptyView() {
        runOnUiThread(() -> {
            rvList.setVisibility(View.GONE);
            llNoLiveBroadcast.setVisibility(View.VISIBLE);
        });
    }
}
