/*
 * Shows a user's course history as a paged two-column grid. The data comes from an encrypted POST,
 * and it reloads on resume, on pull-to-refresh and when the grid is scrolled to its end.
 * getHistoryList uses isStudyCenterDataLoaded as an in-flight guard and sends a CourseListRequest
 * for the current page. On success it passes the parsed bean to handleHistoryListResponse, which
 * merges the page into listThree and decides whether more pages exist. updateHistoryUI then builds
 * or reuses the adapter. The failure paths clear the guard, undo a page step made by loadMoreData,
 * stop the spinner and show a toast.
 */
package com.zalvavia.mm.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.HistoryCourseAdapter;
import com.zalvavia.mm.bean.HistoryListBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.List;

public class ColumnClassActivity extends BaseActivity {
    private static final String TAG = "StudyHistoryActivity";

    private ImageView ivBack;
    private RecyclerView rvMyClass;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout llNoLiveBroadcast;

    // 数据加载标志
    private boolean isStudyCenterDataLoaded = false;
    /**
     * Set to false once a page comes back short or null, which stops scroll loading;
     * resetPageNumbers sets it back to true on refresh.
     */
    private boolean isHistoryHasMore = true;
    private boolean isHistoryLoading = false;

    // 分页参数
    private int historyPage = 1;
    /**
     * Sent as the request size and also compared with the returned row count: a page of 7 rows is
     * below 10, so no further page is requested.
     */
    private final int PAGE_SIZE = 10;

    // 数据相关
    private HistoryListBean historyListBean;
    private HistoryCourseAdapter historyCourseAdapter;
    /**
     * Rows shown in the grid. A refresh replaces this reference with the new page's list, while
     * later pages are appended to it with addAll.
     */
    private List<HistoryListBean.Data.List> listThree;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_column_class);

        init();
        linish();
        getPhoneOnlyTag();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads page 1 every time the screen comes back to the front, for example after
        // returning from the course detail screen; the guard in getHistoryList drops the call if a
        // request is still running.
        getHistoryList(getPhoneUserId(),true);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 移除列表的适配器会回收各行，停止它们的倒计时
        rvMyClass.setAdapter(null);
    }
    private void  init() {
        ivBack = findViewById(R.id.iv_back);
        rvMyClass = findViewById(R.id.rv_my_class);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        llNoLiveBroadcast = findViewById(R.id.ll_no_live_broadcast);

        // Nested scrolling stays off until data has been shown; updateHistoryUI turns it back on.
        rvMyClass.setNestedScrollingEnabled(false);

        // 设置下拉刷新
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh first clears the in-flight guard, so it is not dropped by a load that
                // is still pending, then requests page 1 again.
                resetPageNumbers();
                resetDataLoadStatus();
                loadCurrentTabData(true);
            }
        });

        // 设置滚动监听，实现上拉加载
        rvMyClass.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls (positive dy) can trigger loading the next page.
                if (dy <= 0) return;

                // The grid set in updateHistoryUI is a GridLayoutManager, a subclass of
                // LinearLayoutManager, so this cast holds; before the first load there is no
                // manager and the null check returns.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) return;

                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();

                // Fires when the last item is visible: with 10 items, a last visible position of 9
                // is at least 10 - 1, so the next page is requested.
                if (!isHistoryLoading && isHistoryHasMore &&
                        totalItemCount > 0 &&
                        lastVisibleItem >= totalItemCount - 1) {
                    loadMoreData();
                }
            }
        });
    }
    private void loadMoreData() {
        // 加载更多历史记录数据
        if (!isHistoryLoading && isHistoryHasMore && !isStudyCenterDataLoaded) {
            historyPage++;
            getHistoryList(getPhoneUserId(), false);
        }
    }
    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * 重置分页参数
     */
    private void resetPageNumbers() {
        historyPage = 1; // 历史记录Tab页码重置
        isHistoryHasMore = true;
    }
    /**
     * 重置数据加载状态
     */
    public void resetDataLoadStatus() {

        isStudyCenterDataLoaded = false; // 历史记录
    }
    /**
     * 加载当前Tab的数据
     */
    private void loadCurrentTabData(boolean isRefresh) {
        // 历史记录数据
        getHistoryList(getPhoneUserId(), isRefresh);
    }
    private void getHistoryList(int user_id, boolean isRefresh) {
        // Acts as a lock. It is set before the request and cleared in each callback, so
        // overlapping calls from onResume, refresh and scrolling are dropped rather than queued.
        if (isStudyCenterDataLoaded) return;

        isStudyCenterDataLoaded = true;
        // On refresh, the page returns to 1 and isHistoryHasMore to true before the page number is
        // copied into the request.
        if (isRefresh) {
            resetPageNumbers();
        }

        // 使用基类提供的设备ID
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));

        // 构造完整的请求参数
        CourseListRequest requestData = new CourseListRequest();
        // user_id is the caller's argument; every call site shown passes getPhoneUserId().
        requestData.setUser_id(user_id);
        requestData.setCommon(publicBean);
        requestData.setPage(historyPage);
        requestData.setSize(PAGE_SIZE);

        // The response is parsed into HistoryListBean. Toasts in the callbacks are posted through
        // runOnUiThread.
        sendEncryptedPostRequest(Apitool.getHistoryListUrl(),
                requestData,
                HistoryListBean.class,
                new NetworkCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The guard is cleared before the result is inspected, so a later load can
                        // start whatever the response holds.
                        isStudyCenterDataLoaded = false;
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onResponse获取历史记录列表: " + result);
                        // A result of any other type is ignored apart from stopping the spinner.
                        if (result instanceof HistoryListBean) {
                            historyListBean = (HistoryListBean) result;
                            handleHistoryListResponse(isRefresh);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        isStudyCenterDataLoaded = false;
                        // Undoes the step from loadMoreData: if scrolling moved from page 2 to 3
                        // and the call fails, the page returns to 2, so the next scroll asks for
                        // page 3 again. On refresh the page is already 1.
                        if (!isRefresh && historyPage > 1) {
                            historyPage--;
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onFailure获取历史记录列表: " + e.getMessage());
                        runOnUiThread(() ->
                                Toast.makeText(ColumnClassActivity.this,
                                        "网络请求失败", Toast.LENGTH_SHORT).show()
                        );
                    }

                    @Override
                    public void onError(String errorMsg) {
                        isStudyCenterDataLoaded = false;
                        if (!isRefresh && historyPage > 1) {
                            historyPage--;
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "onError获取历史记录列表: " + errorMsg);
                        runOnUiThread(() ->
                                Toast.makeText(ColumnClassActivity.this,
                                        errorMsg, Toast.LENGTH_SHORT).show()
                        );
                    }
                });
    }
    /**
     * Merges a received page into listThree and works out isHistoryHasMore. A response code other
     * than 200 is handled like a failure.
     */
    private void handleHistoryListResponse(boolean isRefresh) {
        if (historyListBean != null) {
            if (historyListBean.getCode() == 200) {
                List<HistoryListBean.Data.List> newData = historyListBean.getData().getList();

                if (isRefresh) {
                    // A refresh discards earlier rows, so the grid holds only page 1.
                    listThree = newData;
                } else {
                    // If nothing is loaded yet, the first page received becomes the list even when
                    // it is not a refresh.
                    if (listThree == null) {
                        listThree = newData;
                    } else if (newData != null) {
                        listThree.addAll(newData);
                    }
                }

                // 判断是否还有更多数据
                if (newData == null || newData.size() < PAGE_SIZE) {
                    // For example, a page returning 4 rows is below PAGE_SIZE, which ends paging
                    // until the next refresh resets the flag.
                    isHistoryHasMore = false;
                }

                // 更新UI
                updateHistoryUI(isRefresh);
            } else {
                // A non-200 answer for a later page steps the page number back, in the same way as
                // a network failure.
                if (!isRefresh && historyPage > 1) {
                    historyPage--;
                }
                runOnUiThread(() ->
                        Toast.makeText(ColumnClassActivity.this,
                                historyListBean.getMessage(), Toast.LENGTH_LONG).show()
                );
            }
        }
    }
    /**
     * Shows either the grid or the empty-state layout. On success it creates the adapter on
     * refresh or on first use, and otherwise reuses it.
     */
    private void updateHistoryUI(boolean isRefresh) {
        if (historyListBean != null) {
            if (historyListBean.getCode() == 200) {
                // A null list shows the empty state directly on the calling thread, without
                // runOnUiThread.
                if (listThree != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty list, or a server count of 0, shows the empty-state layout
                            // instead of the grid.
                            if (!listThree.isEmpty() && historyListBean.getData().getCount() != 0 && historyListBean.getData()!= null ) {
                                // A later page keeps the existing adapter, so the rows appended to
                                // listThree appear after notifyDataSetChanged.
                                if (isRefresh || historyCourseAdapter == null) {
                                historyCourseAdapter = new HistoryCourseAdapter(ColumnClassActivity.this, listThree, new HistoryCourseAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        Intent intent = new Intent(ColumnClassActivity.this, CourseMessageInfoActivity.class);
                                        intent.putExtra("userId", getPhoneUserId());
                                        // position indexes listThree, the list the click listener
                                        // reads each row's ids from.
                                        intent.putExtra("courseId", listThree.get(position).getCourse_id());
                                        intent.putExtra("columnId", listThree.get(position).getColumn_id());
                                        intent.putExtra("columnPlaId", listThree.get(position).getColumn_plan_id());
                                        intent.putExtra("column_course_plan_id", listThree.get(position).getId());
                                        intent.putExtra("playStatus", listThree.get(position).getPlayStatus());
                                        // time_difference is only passed when playStatus is not 4;
                                        // in that case the receiver gets no such extra.
                                        if (listThree.get(position).getPlayStatus() != 4) {
                                            intent.putExtra("time_difference", listThree.get(position).getTime_difference());
                                        }
                                        // type 1 is sent with every item opened from this screen.
                                        intent.putExtra("type", 1);
                                        startActivity(intent);
                                        Log.e(TAG, "onResponse2onItemClick: " + getPhoneUserId());

                                        // 使用 SharedPreferences 写入轻量数据
                                        SharedPreferences prefs = getSharedPreferences("userInfo", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        // Stores the tapped item's column ids under the "userInfo"
                                        // preferences, so other screens can read the last opened
                                        // column.
                                        editor.putInt("column_id", listThree.get(position).getColumn_id());
                                        editor.putInt("column_plan_id", listThree.get(position).getColumn_plan_id());
                                        editor.putInt("column_course_plan_id", listThree.get(position).getId());
                                        // commit writes synchronously on this thread and returns
                                        // only once the write is done.
                                        editor.commit();  // 同步写入

                                    }
                                });
                                }

                                // 初始化RecyclerView
                                if (rvMyClass.getLayoutManager() == null) {
                                    Log.d(TAG, "updateStudyUI - 设置LayoutManager");
                                    // The two-column grid manager is set only once; later updates
                                    // keep it and its scroll state.
                                    rvMyClass.setLayoutManager(new GridLayoutManager(ColumnClassActivity.this, 2));
                                }

                                // A refresh builds a new adapter; a later page reuses it, so the
                                // grid keeps its scroll position.
                                if (rvMyClass.getAdapter() != historyCourseAdapter) {
                                    rvMyClass.setAdapter(historyCourseAdapter);
                                }
                                // Needed after addAll, because the list is changed in place
                                // without item-range notifications.
                                historyCourseAdapter.notifyDataSetChanged();
                                // Re-enables the nested scrolling that init turned off.
                                rvMyClass.setNestedScrollingEnabled(true);

                                // 确保RecyclerView可见，隐藏空状态布局
                                rvMyClass.setVisibility(View.VISIBLE);
                                llNoLiveBroadcast.setVisibility(View.GONE);
                            } else {
                                llNoLiveBroadcast.setVisibility(View.VISIBLE);
                                rvMyClass.setVisibility(View.GONE);
                            }
                        }
                    });
                    // Clears the guard again on this path; the success callback has already
                    // cleared it once.
                    isStudyCenterDataLoaded = false;
                } else {
                    llNoLiveBroadcast.setVisibility(View.VISIBLE);
                    rvMyClass.setVisibility(View.GONE);
                }
            } else {
                // A non-200 response shows the server's message as a long toast.
                runOnUiThread(
                        new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ColumnClassActivity.this, historyListBean.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            }
        }
    }
    /**
     * Request body passed to sendEncryptedPostRequest, holding the common device/user block,
     * paging values and user_id. getHistoryList never sets type.
     */
    class CourseListRequest {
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
}
