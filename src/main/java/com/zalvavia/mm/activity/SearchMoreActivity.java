/*
 * Shows one of two catalogues in a two-column grid: courses when the intent's "type" extra is "1"
 * (also the default when it is missing or empty), and live sessions when it is "2". Each resume
 * clears the lists and requests the category strip for that type. When the categories arrive, the
 * strip is built with an extra "全部" entry of id 0 and the first page is loaded. Typing in the
 * search box, pull-to-refresh or tapping a category resets paging and reloads page 1, while
 * scrolling near the bottom fetches the next page. Both types share one page counter, the loading
 * and has-more flags, the keyword and the selected category id. All requests go through
 * sendEncryptedPostRequest, and their callbacks post view changes with runOnUiThread.
 */
package com.zalvavia.mm.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.LiveMoreListAdapter;
import com.zalvavia.mm.adapter.SericesColumnAdapter;
import com.zalvavia.mm.adapter.SeriesColumnSortAdapter;
import com.zalvavia.mm.bean.LiveMoreListBean;
import com.zalvavia.mm.bean.LiveSeriesColumnListBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SearchTypeListBean;
import com.zalvavia.mm.bean.SericesColumnListBean;
import com.zalvavia.mm.bean.SeriesColumnListBean;
import com.zalvavia.mm.bean.SeriesColumnSortBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps all paging state in fields, so the course path and the live path must not run at the same
 * time; the current type decides which list, adapter and endpoint each step uses.
 */
public class SearchMoreActivity extends BaseActivity {
    private static final String TAG = "SearchMoreActivity";
    private ImageView ivBack, ivSearchCannel;
    private LinearLayout llNoLiveBroadcast;
    private TextView tvSearchName;
    private RecyclerView rvType, rvList;
    private EditText etHomeSearch;

    /**
     * Backing list for the course adapter, which receives this same list, so the code mutates it
     * in place and then calls notifyDataSetChanged. It is emptied on resume, on reset and on a
     * category tap.
     */
    private List<SericesColumnListBean.Data.List> sericesColumnList = new ArrayList<>();
    private LiveMoreListAdapter liveMoreListAdapter;
    /**
     * Latest course list or course search response, kept in a field so the handler methods read it
     * after the callback stores it.
     */
    private SericesColumnListBean sericesColumnListBean;
    /**
     * Latest live list response, read by handleTypeLiveListResponse and by the live branch of
     * handleSearchResponse.
     */
    private LiveMoreListBean liveMoreListBean;
    private SericesColumnAdapter sericesColumnAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One page counter shared by the course list, course search and live list loaders.
     * loadMoreData increments it before a request, and every failure callback decrements it again
     * as long as it is above 1.
     */
    private int seriesColumnPage = 1;
    /**
     * A page with fewer than this many items marks the end of the data. The scroll trigger margin
     * is PAGE_SIZE / 5, which is 2 with integer division.
     */
    private final int PAGE_SIZE = 10;
    /**
     * Set while a list request is in flight so that scroll events do not start a second request
     * for the next page.
     */
    private boolean isSeriesColumnLoading = false;
    /**
     * Cleared once a page comes back with fewer than PAGE_SIZE items or with none, which stops
     * further load-more triggers until the next reset.
     */
    private boolean isSeriesColumnMore = true;
    /**
     * Mirrors the search box text on every edit. An empty value selects the plain list endpoints
     * instead of search.
     */
    private String keyword = "";
    /**
     * Set by a category tap and reset to 0 each time a strip is built; refresh and load-more send
     * this id.
     */
    private int sourId = 0; // 当前选中的分类ID，0表示全部

    private SeriesColumnSortAdapter seriesColumnSortAdapter;
    /**
     * Derived from keyword in afterTextChanged and read only by loadMoreData to pick the search
     * request.
     */
    private boolean isSearchMode = false;
    private String lastKeyword = "";
    private Handler searchHandler = new Handler();
    private Runnable searchRunnable;
    private String currentType = ""; // 当前类型："1"-课程，"2"-直播

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be bound in init before setupListeners attaches handlers to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_more);

        init();
        setupListeners();
        getPhoneOnlyTag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so the list follows whatever type the current intent carries. A
        // non-empty value other than "1" or "2" sets no title and loads no categories, and it gets
        // the live adapter.
        currentType = this.getIntent().getStringExtra("type");
        if (TextUtils.isEmpty(currentType)) {
            currentType = "1"; // 默认显示课程
        }

        // 重置页面状态
        resetPageNumbers();
        // The course and live lists are emptied on resume, so reopening the screen starts again from page 1.
        if (sericesColumnList != null) {
            sericesColumnList.clear();
            if (sericesColumnAdapter != null) {
                sericesColumnAdapter.notifyDataSetChanged();
            }
        }
        // This list is created where it is declared, so it is non-null here even before any
        // request has run.
        liveMoreList.clear();
        if (liveMoreListAdapter != null) {
            liveMoreListAdapter.notifyDataSetChanged();
        }

        // 更新标题
        if ("1".equals(currentType)) {
            tvSearchName.setText("课程");
            getSeriesColumnSort(currentType);

        } else if ("2".equals(currentType)) {
            tvSearchName.setText("直播");

            getLiveCategory(currentType);

        }
        // Builds a new adapter over the lists that were just cleared, choosing its item layout and
        // click target by currentType.
        initRecyclerView();

    }

    private void init() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Pull-to-refresh reloads page 1 for the current type, keyword and category; the success
        // and failure callbacks stop the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "下拉刷新触发");
                resetPageAndLoad(true);
            }
        });

        tvSearchName = findViewById(R.id.tv_search_name);
        rvType = findViewById(R.id.rv_type);
        ivBack = findViewById(R.id.iv_back);
        rvList = findViewById(R.id.rv_list);
        etHomeSearch = findViewById(R.id.et_home_search);
        ivSearchCannel = findViewById(R.id.iv_search_cannel);
        llNoLiveBroadcast = findViewById(R.id.ll_no_live_broadcast); // 空状态视图
    }

    // ================== RecyclerView设置 ==================
    private void initRecyclerView() {

        // Any type other than "1" falls through to the live adapter. Both branches use a
        // two-column grid.
        if ("1".equals(currentType)) {
            sericesColumnAdapter = new SericesColumnAdapter(this, sericesColumnList, new SericesColumnAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The bounds check keeps a click from reading the list after a reset has
                    // cleared it.
                    if (position >= 0 && position < sericesColumnList.size()) {
                        Intent intent = new Intent(SearchMoreActivity.this, SeriesLessonsMessageInfoActivity.class);
                        // The course id is passed under "seriesId" to the detail screen.
                        intent.putExtra("seriesId", sericesColumnList.get(position).getId());
                        startActivity(intent);
                    }
                }
            });
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
            rvList.setLayoutManager(gridLayoutManager);
            rvList.setAdapter(sericesColumnAdapter);

        } else {
            liveMoreListAdapter = new LiveMoreListAdapter(this, liveMoreList, new LiveMoreListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (position >= 0 && position < liveMoreList.size()) {
                        Intent intent = new Intent(SearchMoreActivity.this, LiveBroadcastInfoActivity.class);
                        // A live entry opens with both its room id and its session id.
                        intent.putExtra("live_room_id", liveMoreList.get(position).getLive_room_id());
                        intent.putExtra("live_session_id", liveMoreList.get(position).getLive_session_id());
                        startActivity(intent);
                    }
                }
            });
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
            rvList.setLayoutManager(gridLayoutManager);
            rvList.setAdapter(liveMoreListAdapter);
        }

        // Attaches the load-more listener to the grid.
        setupRecyclerViewScrollListener();
    }

    // 滑动监听
    private void setupRecyclerViewScrollListener() {
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls are considered; upward scrolls and layout passes with dy
                // of 0 return early.
                if (dy <= 0) return;
                GridLayoutManager layoutManager = (GridLayoutManager) rvList.getLayoutManager();
                if (layoutManager == null) return;
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();

                if (!isSeriesColumnLoading && isSeriesColumnMore && totalItemCount > 0) {
                    // With 10 items loaded (positions 0 to 9) and a margin of 10 / 5 = 2, the next
                    // page is requested once position 8 or later becomes visible.
                    if (lastVisibleItem >= totalItemCount - (PAGE_SIZE / 5)) {
                        Log.d(TAG, "触发上拉加载更多");
                        loadMoreData();
                    }
                }
            }
        });
    }

    private void loadMoreData() {
        // Checks the same guards again, then advances the page before the request. On failure the
        // callbacks move it back, so the next scroll retries that page.
        if (isSeriesColumnLoading || !isSeriesColumnMore) return;

        seriesColumnPage++;

        if ("1".equals(currentType)) {
            // isSearchMode is set from the same keyword field, so in practice both conditions
            // agree. Courses use the separate search endpoint when there is a keyword.
            if (isSearchMode && !TextUtils.isEmpty(keyword)) {
                getSeriesColumnSearch(sourId);
            } else {
                getSeriesColumnList(false, sourId);
            }
        } else if ("2".equals(currentType)) {
            if (isSearchMode && !TextUtils.isEmpty(keyword)) {
                // Live results use one endpoint; only the keyword argument distinguishes search
                // from browsing.
                getTypeLiveList(false, sourId, keyword);
            } else {
                getTypeLiveList(false, sourId, null);
            }
        }
    }

    private void setupListeners() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        etHomeSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, including the one made by the clear button. Each change
                // resets paging and reloads page 1 straight away, without any delay.
                keyword = editable.toString();
                isSearchMode = !TextUtils.isEmpty(keyword);
                // The clear icon is shown only while the box has text.
                ivSearchCannel.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);


                resetPageAndLoad(true);
            }
        });

        ivSearchCannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires afterTextChanged, which resets and reloads page 1.
                etHomeSearch.setText("");
                ivSearchCannel.setVisibility(View.GONE);
            }
        });
    }

    // ================== 工具方法 ==================
    private void resetPageNumbers() {
        // Resets the counters only, leaving the lists and the adapters as they are.
        seriesColumnPage = 1;
        isSeriesColumnMore = true;
        isSeriesColumnLoading = false;
    }

    /**
     * Forces the loading flag off so that a page-1 reload is not blocked by a request that is
     * still in flight. It then empties only the list of the current type before loading.
     */
    private void resetPageAndLoad(boolean isFirstPage) {
        seriesColumnPage = 1;
        isSeriesColumnMore = true;
        isSeriesColumnLoading = false;
        if ("1".equals(currentType)) {
            sericesColumnList.clear();
            if (sericesColumnAdapter != null) {
                sericesColumnAdapter.notifyDataSetChanged();
            }
        } else if ("2".equals(currentType)) {
            liveMoreList.clear();
            if (liveMoreListAdapter != null) {
                liveMoreListAdapter.notifyDataSetChanged();
            }
        }
        loadData(isFirstPage);
    }

    private void loadData(boolean isFirstPage) {
        // Only load-more requests are skipped while loading; resetPageAndLoad has already cleared
        // the flag before it calls this.
        if (isSeriesColumnLoading && !isFirstPage) return;
        boolean hasKeyword = !TextUtils.isEmpty(keyword);
        if ("1".equals(currentType)) {
            // Course search goes through getSeriesColumnSearch, which has its own guard: it
            // returns whenever a request is in flight, regardless of isFirstPage.
            if (hasKeyword) {
                getSeriesColumnSearch(sourId);
            } else {
                getSeriesColumnList(isFirstPage, sourId);
            }
        } else if ("2".equals(currentType)) {
            if (hasKeyword) {
                getTypeLiveList(isFirstPage, sourId, keyword);
            } else {
                getTypeLiveList(isFirstPage, sourId, null);
            }
        }
    }

    // ============== 公开课分类相关 ======================
    // 分类
    private void getSeriesColumnSort(String type) {

        // Sends the type with the device and user ids. onFailure and onError only log, so no strip
        // is built and no list is loaded in those cases.
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        SearchTypeListBean realSeriesColumnSortBean = new SearchTypeListBean();
        realSeriesColumnSortBean.setData(new SearchTypeListBean.Data(type, publicBean));

        sendEncryptedPostRequest(Apitool.getSeriesColumnSortUrl(), realSeriesColumnSortBean.getData(), SeriesColumnSortBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "获取公开课栏目分类列表成功");
                if (response instanceof SeriesColumnSortBean) {
                    // 刷新UI
                    SeriesColumnSortBean sortBean = (SeriesColumnSortBean) response;
                    updaSeriesColumnSortUI(sortBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "获取公开课栏目分类列表失败: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "获取公开课栏目分类列表错误: " + errorMessage);
            }
        });

    }


    /**
     * Only a code of 200 with non-null data builds the strip. Any other code shows the server
     * message in a toast, and a null response does nothing.
     */
    private void updaSeriesColumnSortUI(SeriesColumnSortBean response) {

        if (response != null) {
            if (response.getCode() == 200) {

                List<SeriesColumnSortBean.Data> sortInfo = response.getData();
                if (sortInfo != null) {
                    // The strip is built in a Runnable passed to runOnUiThread because it creates
                    // an adapter and changes views.
                    runOnUiThread(new Runnable() {
                        @SuppressLint("NotifyDataSetChanged")
                        @Override
                        public void run() {
                            SeriesColumnSortBean.Data allItem = new SeriesColumnSortBean.Data();
                            allItem.setId(0);
                            allItem.setName("全部");
                            allItem.setSelected(true);
                            // Adds the "全部" entry with id 0 at the front of the response's own
                            // list. That list then becomes the adapter's data, so the taps below
                            // edit the same objects.
                            sortInfo.add(0, allItem);

                            if (sortInfo.isEmpty() || sortInfo.size() == 0) {
                                return;
                            }
                            Log.e(TAG, "onResponse获取公开课栏目分类列表: ");
                            // Selects index 0 only, overriding any selected flags that came from
                            // the server.
                            for (int i = 0; i < sortInfo.size(); i++) {
                                sortInfo.get(i).setSelected(i == 0);
                            }


                            seriesColumnSortAdapter = new SeriesColumnSortAdapter(SearchMoreActivity.this, sortInfo, new SeriesColumnSortAdapter.OnItemClickListener() {

                                @Override
                                public void onItemClick(View view, int position) {
                                    // A tap selects only the tapped entry and redraws the strip.
                                    for (int i = 0; i < sortInfo.size(); i++) {
                                        sortInfo.get(i).setSelected(i == position);
                                    }

                                    seriesColumnSortAdapter.notifyDataSetChanged();

                                    // 获取选中的分类ID作为 sourId
                                    sourId = sortInfo.get(position).getId();
                                    Log.d(TAG, "选中了第 " + position + " 个分类: " + sortInfo.get(position).getId());

                                    // 重置并清空数据
                                    resetPageNumbers();
                                    if (sericesColumnList != null) {
                                        sericesColumnList.clear();
                                        if (sericesColumnAdapter != null) {
                                            sericesColumnAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    // 重置分页并加载数据
                                    resetPageNumbers();
                                    sericesColumnList.clear();
                                    if (sericesColumnAdapter != null) {
                                        sericesColumnAdapter.notifyDataSetChanged();
                                    }

                                    // 调用方法加载数据
                                    getSeriesColumnList(true, sortInfo.get(position).getId());
                                }
                            });

                            // 设置布局管理器
                            GridLayoutManager gridLayoutManager = new GridLayoutManager(SearchMoreActivity.this, sortInfo.size());
                            // The span count equals the number of entries, so all of them share
                            // one row: four server categories plus "全部" give five columns.
                            gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
                            rvType.setLayoutManager(gridLayoutManager);
                            rvType.setAdapter(seriesColumnSortAdapter);
                            seriesColumnSortAdapter.notifyDataSetChanged();


                            // The first load passes isFirstPage as false, so the result is
                            // appended rather than replacing the list. The list was emptied on
                            // resume, and the page is 1 at this point.
                            sourId = 0;
                            getSeriesColumnList(false, 0);// 加载第一次列表显示

                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SearchMoreActivity.this, response.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }
        }

    }


    // ============== 公开课相关 ======================
    private void getSeriesColumnList(boolean isFirstPage, int sort_id) {
        // A first-page call clears the in-flight flag and proceeds; a load-more call returns while
        // another request is running.
        if (isSeriesColumnLoading && !isFirstPage) return;

        if (isFirstPage) {
            isSeriesColumnLoading = false;
        }
        isSeriesColumnLoading = true;

        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());

        // The request carries the category id, page, PAGE_SIZE, the current keyword, the user id,
        // the common device/user bean and the platform string "android".
        SeriesColumnListBean.Data data = new SeriesColumnListBean.Data();
        data.setSort_id(sort_id);
        data.setCommon(publicBean);
        data.setType("android");
        data.setPage(seriesColumnPage);
        data.setLimit(PAGE_SIZE);
        data.setKeyword(keyword);
        data.setUser_id(getPhoneUserId());
        sendEncryptedPostRequest(Apitool.getSeriesColumnListUrl(), data, SericesColumnListBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                // The flag is cleared and the refresh spinner stopped before the response is
                // handled, whether or not it turns out to be a course list bean.
                isSeriesColumnLoading = false;
                swipeRefreshLayout.setRefreshing(false);

                if (response instanceof SericesColumnListBean) {
                    sericesColumnListBean = (SericesColumnListBean) response;
                    handleSeriesColumnResponse(isFirstPage);
                }
            }

            @Override
            public void onFailure(Exception e) {
                isSeriesColumnLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                // Rolls back the increment made by loadMoreData so that the failed page is
                // requested again. Page 1 is never lowered.
                if (seriesColumnPage > 1) {
                    seriesColumnPage--;
                }
                Log.e(TAG, "获取公开课栏目列表失败: " + e.getMessage());
                runOnUiThread(() ->
                        Toast.makeText(SearchMoreActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show()
                );
            }

            @Override
            public void onError(String errorMessage) {
                isSeriesColumnLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                if (seriesColumnPage > 1) {
                    seriesColumnPage--;
                }
                Log.e(TAG, "获取公开课栏目列表错误: " + errorMessage);
                runOnUiThread(() ->
                        Toast.makeText(SearchMoreActivity.this, errorMessage, Toast.LENGTH_SHORT).show()
                );
            }
        });
    }

    // 处理公开课列表响应
    private void handleSeriesColumnResponse(boolean isFirstPage) {
        // Only code 200 adds items. This path expects getData() to be non-null whenever the code
        // is 200.
        if (sericesColumnListBean != null && sericesColumnListBean.getCode() == 200) {
            List<SericesColumnListBean.Data.List> newList = sericesColumnListBean.getData().getList();

            // A first-page response replaces the list; a later page is appended to it.
            if (isFirstPage) {
                sericesColumnList.clear();
            }

            if (newList != null && !newList.isEmpty()) {
                sericesColumnList.addAll(newList);
                Log.d(TAG, "加载了 " + newList.size() + " 条数据，总数据: " + sericesColumnList.size());
                // A page of 10 leaves more set to true. A page of 7 sets it to false, and the
                // scroll listener stops requesting pages.
                isSeriesColumnMore = newList.size() >= PAGE_SIZE;
                updateUI();
            } else {
                isSeriesColumnMore = false;
                // An empty page 1 switches to the empty-state view, while an empty later page only
                // shows a toast.
                if (seriesColumnPage == 1) {
                    showEmptyView();
                } else {
                    runOnUiThread(() ->
                            Toast.makeText(SearchMoreActivity.this, "已加载全部数据", Toast.LENGTH_SHORT).show()
                    );
                }
            }
        } else if (sericesColumnListBean != null) {
            runOnUiThread(() ->
                    Toast.makeText(SearchMoreActivity.this, sericesColumnListBean.getMessage(), Toast.LENGTH_SHORT).show()
            );
        }

        isSeriesColumnLoading = false;
    }

    private void getSeriesColumnSearch(int tab) {
        // Unlike the list loaders, this has no first-page override; it simply returns while any
        // request is in flight.
        if (isSeriesColumnLoading) return;

        isSeriesColumnLoading = true;
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        SeriesColumnListBean realSeriesColumnSearchBean = new SeriesColumnListBean();
        // The constructor takes page, limit, category id (tab), keyword, the common bean, the
        // platform string and the user id, in that order.
        realSeriesColumnSearchBean.setData(new SeriesColumnListBean.Data(seriesColumnPage, PAGE_SIZE, tab, keyword, publicBean, "android", getPhoneUserId()));
        sendEncryptedPostRequest(Apitool.getSeriesColumnSearchUrl(), realSeriesColumnSearchBean.getData(), SericesColumnListBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                isSeriesColumnLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                if (response instanceof SericesColumnListBean) {
                    sericesColumnListBean = (SericesColumnListBean) response;
                    // The search handler works out whether this is the first page from
                    // seriesColumnPage rather than from a flag.
                    handleSearchResponse();
                }
            }

            @Override
            public void onFailure(Exception e) {
                isSeriesColumnLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                if (seriesColumnPage > 1) {
                    seriesColumnPage--;
                }
                Log.e(TAG, "公开课栏目搜索失败: " + e.getMessage());
                runOnUiThread(() ->
                        Toast.makeText(SearchMoreActivity.this, "搜索失败", Toast.LENGTH_SHORT).show()
                );
            }

            @Override
            public void onError(String errorMessage) {
                isSeriesColumnLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                if (seriesColumnPage > 1) {
                    seriesColumnPage--;
                }
                Log.e(TAG, "公开课栏目搜索错误: " + errorMessage);
                runOnUiThread(() ->
                        Toast.makeText(SearchMoreActivity.this, errorMessage, Toast.LENGTH_SHORT).show()
                );
            }
        });
    }

    // 处理搜索结果
    private void handleSearchResponse() {
        // Picks the bean by currentType. The live branch reads liveMoreListBean, which only
        // getTypeLiveList assigns.
        if (currentType.equals("1")) {
            if (sericesColumnListBean != null && sericesColumnListBean.getCode() == 200) {

                List<SericesColumnListBean.Data.List> newList = sericesColumnListBean.getData().getList();

                // When the page is 1 the list is replaced; otherwise the results are appended.
                if (seriesColumnPage == 1) {
                    sericesColumnList.clear();
                }

                if (newList != null && !newList.isEmpty()) {
                    sericesColumnList.addAll(newList);
                    // The same end-of-data rule as the list handler: a short or empty page stops
                    // load-more.
                    isSeriesColumnMore = newList.size() >= PAGE_SIZE;
                    updateUI();
                } else {
                    isSeriesColumnMore = false;
                    if (seriesColumnPage == 1) {
                        showEmptyView();
                    } else {
                        runOnUiThread(() ->
                                Toast.makeText(SearchMoreActivity.this, "已加载全部数据", Toast.LENGTH_SHORT).show()
                        );
                    }
                }
            } else if (sericesColumnListBean != null) {
                runOnUiThread(() ->
                        Toast.makeText(SearchMoreActivity.this, sericesColumnListBean.getMessage(), Toast.LENGTH_SHORT).show()
                );
            }
        } else {
            // Mirrors the course branch against the live list and updates through updateLiveUI.
            if (liveMoreListBean != null && liveMoreListBean.getCode() == 200) {

                List<LiveMoreListBean.Data.List> newList = liveMoreListBean.getData().getList();

                if (seriesColumnPage == 1) {
                    liveMoreList.clear();
                }

                if (newList != null && !newList.isEmpty()) {
                    liveMoreList.addAll(newList);
                    isSeriesColumnMore = newList.size() >= PAGE_SIZE;
                    updateLiveUI();
                } else {
                    isSeriesColumnMore = false;
                    if (seriesColumnPage == 1) {
                        showEmptyView();
                    } else {
                        runOnUiThread(() ->
                                Toast.makeText(SearchMoreActivity.this, "已加载全部数据", Toast.LENGTH_SHORT).show()
                        );
                    }
                }
            } else if (liveMoreListBean != null) {
                runOnUiThread(() ->
                        Toast.makeText(SearchMoreActivity.this, liveMoreListBean.getMessage(), Toast.LENGTH_SHORT).show()
                );
            }
        }
    }

    /**
     * Hides the grid and shows the empty layout. This is posted to the UI thread because the
     * network handlers call it.
     */
    private void showEmptyView() {
        runOnUiThread(() -> {
            rvList.setVisibility(View.GONE);
            llNoLiveBroadcast.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Checks again whether the list is empty on the UI thread, then shows either the empty view or
     * the grid.
     */
    private void updateUI() {
        runOnUiThread(() -> {
            if (sericesColumnList.isEmpty()) {
                showEmptyView();
            } else {
                rvList.setVisibility(View.VISIBLE);
                llNoLiveBroadcast.setVisibility(View.GONE);
                if (sericesColumnAdapter != null) {
                    sericesColumnAdapter.notifyDataSetChanged();
                }
                Log.d(TAG, "数据更新完成，共 " + sericesColumnList.size() + " 条数据");
            }
        });
    }

    private void showLoadingMore() {
    }


    // ============== 直播相关 ======================
    // 分类
    private void getLiveCategory(String type) {

        // Builds the same kind of request as the course category call: the type plus the common
        // device/user bean.
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        SearchTypeListBean realSeriesColumnSortBean = new SearchTypeListBean();
        realSeriesColumnSortBean.setData(new SearchTypeListBean.Data(type, publicBean));

        sendEncryptedPostRequest(Apitool.getLiveCategoryUrl(), realSeriesColumnSortBean, SeriesColumnSortBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "直播分类成功");
                if (response instanceof SeriesColumnSortBean) {
                    // 刷新UI
                    SeriesColumnSortBean sortBean = (SeriesColumnSortBean) response;
                    updaLiveCategoryUI(sortBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Failures are only logged, so no live strip is built and no live list is loaded.
                Log.e(TAG, "直播分类失败: " + e.getMessage());
            }


            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "直播分类错误: " + errorMessage);
            }
        });

    }


    /**
     * Builds the live category strip the same way as the course version. The differences are what
     * a tap loads and what the first load sends.
     */
    private void updaLiveCategoryUI(SeriesColumnSortBean response) {

        if (response != null) {
            if (response.getCode() == 200) {

                List<SeriesColumnSortBean.Data> sortInfo = response.getData();
                if (sortInfo != null) {
                    runOnUiThread(new Runnable() {
                        @SuppressLint("NotifyDataSetChanged")
                        @Override
                        public void run() {
                            SeriesColumnSortBean.Data allItem = new SeriesColumnSortBean.Data();
                            allItem.setId(0);
                            allItem.setName("全部");
                            allItem.setSelected(true);
                            // Adds the "全部" entry with id 0 at the front of the response list,
                            // which becomes the adapter's data.
                            sortInfo.add(0, allItem);

                            if (sortInfo.isEmpty() || sortInfo.size() == 0) {
                                return;
                            }
                            Log.e(TAG, "onResponse获取公开课栏目分类列表: ");
                            for (int i = 0; i < sortInfo.size(); i++) {
                                sortInfo.get(i).setSelected(i == 0);
                            }


                            seriesColumnSortAdapter = new SeriesColumnSortAdapter(SearchMoreActivity.this, sortInfo, new SeriesColumnSortAdapter.OnItemClickListener() {

                                @Override
                                public void onItemClick(View view, int position) {
                                    // A tap selects only the tapped entry, stores its id in sourId
                                    // and resets paging.
                                    for (int i = 0; i < sortInfo.size(); i++) {
                                        sortInfo.get(i).setSelected(i == position);
                                    }

                                    seriesColumnSortAdapter.notifyDataSetChanged();

                                    // 获取选中的分类ID作为 sourId
                                    sourId = sortInfo.get(position).getId();
                                    Log.d(TAG, "选中了第 " + position + " 个分类: " + sortInfo.get(position).getId());

                                    // 重置并清空数据
                                    resetPageNumbers();
                                    if (sericesColumnList != null) {
                                        sericesColumnList.clear();
                                        if (sericesColumnAdapter != null) {
                                            sericesColumnAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    // 重置分页并加载数据
                                    resetPageNumbers();
                                    liveMoreList.clear();
                                    if (liveMoreListAdapter != null) {
                                        liveMoreListAdapter.notifyDataSetChanged();
                                    }

                                    // 调用方法加载数据
                                    getTypeLiveList(true, sortInfo.get(position).getId(), null);
                                }

                            });
                            // 设置布局管理器
                            GridLayoutManager gridLayoutManager = new GridLayoutManager(SearchMoreActivity.this, sortInfo.size());
                            // The span count equals the number of entries, which puts every
                            // category on one row.
                            gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
                            rvType.setLayoutManager(gridLayoutManager);
                            rvType.setAdapter(seriesColumnSortAdapter);
                            seriesColumnSortAdapter.notifyDataSetChanged();


                            sourId = 0;
                            // Unlike a tap, the first load sends the current keyword field. It
                            // passes isFirstPage as false, so results are appended to the list
                            // that was emptied on resume.
                            getTypeLiveList(false, 0, keyword);// 加载第一次列表显示

                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SearchMoreActivity.this, response.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }
        }

    }


    // 直播数据
    private List<LiveMoreListBean.Data.List> liveMoreList = new ArrayList<>();

    private void getTypeLiveList(boolean isFirstPage, int sort_id, String keyword) {
        // The keyword parameter shadows the field of the same name; only the value passed in
        // reaches the request.
        if (isSeriesColumnLoading && !isFirstPage) return;

        if (isFirstPage) {
            isSeriesColumnLoading = false;
        }

        isSeriesColumnLoading = true;


        // The live request carries only the category id, page, PAGE_SIZE and keyword, with no
        // common bean or user id, unlike the course requests.
        LiveSeriesColumnListBean.Data data = new LiveSeriesColumnListBean.Data();
        data.setCategory_id(sort_id);
        data.setPage(seriesColumnPage);
        data.setLimit(PAGE_SIZE);
        data.setKeyword(keyword != null ? keyword : ""); // 使用传入的keyword参数

        sendEncryptedPostRequest(Apitool.getTypeLiveListUrl(), data, LiveMoreListBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                isSeriesColumnLoading = false;
                swipeRefreshLayout.setRefreshing(false);

                if (response instanceof LiveMoreListBean) {
                    liveMoreListBean = (LiveMoreListBean) response;
                    handleTypeLiveListResponse(isFirstPage);
                }
            }

            @Override
            public void onFailure(Exception e) {
                isSeriesColumnLoading = false;
                // Rolls back the page increment on failure so that the next scroll requests the
                // same page again.
                if (seriesColumnPage > 1) {
                    seriesColumnPage--;
                }
                swipeRefreshLayout.setRefreshing(false);
                runOnUiThread(() ->
                        Toast.makeText(SearchMoreActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show()
                );
            }

            @Override
            public void onError(String errorMessage) {
                isSeriesColumnLoading = false;
                if (seriesColumnPage > 1) {
                    seriesColumnPage--;
                }
                swipeRefreshLayout.setRefreshing(false);
                runOnUiThread(() ->
                        Toast.makeText(SearchMoreActivity.this, errorMessage, Toast.LENGTH_SHORT).show()
                );
            }
        });
    }

    private void handleTypeLiveListResponse(boolean isFirstPage) {
        if (liveMoreListBean != null && liveMoreListBean.getCode() == 200) {
            List<LiveMoreListBean.Data.List> newList = liveMoreListBean.getData().getList();

            // A first-page response replaces the live list; any other response appends to it.
            if (isFirstPage) {
                liveMoreList.clear();
            }

            if (newList != null && !newList.isEmpty()) {
                liveMoreList.addAll(newList);
                // Fewer than PAGE_SIZE items, for example 4, ends paging for this category and
                // keyword.
                isSeriesColumnMore = newList.size() >= PAGE_SIZE;
                updateLiveUI();
            } else {
                isSeriesColumnMore = false;
                // Page 1 with no items shows the empty view; later pages only toast that
                // everything has been loaded.
                if (seriesColumnPage == 1) {
                    showEmptyView();
                } else {
                    runOnUiThread(() ->
                            Toast.makeText(SearchMoreActivity.this, "已加载全部数据", Toast.LENGTH_SHORT).show()
                    );
                }
            }

        } else if (liveMoreListBean != null) {
            runOnUiThread(() ->
                    Toast.makeText(SearchMoreActivity.this, liveMoreListBean.getMessage(), Toast.LENGTH_SHORT).show()
            );

        }
        isSeriesColumnLoading = false;
    }

    /**
     * Shows either the empty view or the grid on the UI thread, then redraws the live adapter if
     * one exists.
     */
    private void updateLiveUI() {
        runOnUiThread(() -> {
            if (liveMoreList.isEmpty()) {
                showEmptyView();
            } else {
                rvList.setVisibility(View.VISIBLE);
                llNoLiveBroadcast.setVisibility(View.GONE);
                if (liveMoreListAdapter != null) {
                    liveMoreListAdapter.notifyDataSetChanged();
                }
            }
        });
    }


}
