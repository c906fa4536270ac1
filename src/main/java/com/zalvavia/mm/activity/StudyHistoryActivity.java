/*
 * Shows the user's study records as a paged list with pull-to-refresh and load-on-scroll. Every
 * load goes through getStudyList. It skips the request while isStudyLoading is set, posts a
 * CourseListRequest for studyPage through sendEncryptedPostRequest, and hands a successful
 * response to handleStudyListResponse. That method merges the page into listTwo and calls
 * updateStudyUI to bind the list or show the empty view. studyPage, isStudyHasMore and
 * isStudyLoading are shared by the refresh listener, the scroll listener and the callbacks:
 * loadMoreData advances the page before the request, and each failure path steps it back.
 */
package com.zalvavia.mm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.InvitationStudyListAdapter;
import com.zalvavia.mm.adapter.StudyCourseAdapter;
import com.zalvavia.mm.bean.InvitationStudyListBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.ArrayList;
import java.util.List;

public class StudyHistoryActivity extends BaseActivity {

    private static final String TAG = "StudyHistoryActivity";

    private ImageView ivBack;
    private RecyclerView rvStudyHistory;
    private LinearLayout  llNoLiveBroadcast ;
    private InvitationStudyListAdapter invitationStudyListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private InvitationStudyListBean invitationStudyListBean;
    /**
     * Rows shown by the adapter. The adapter keeps this same list object, so later pages and
     * refreshes change it in place rather than replacing it.
     */
    private List<InvitationStudyListBean.Data.List> listTwo;

    /**
     * Set from the moment a request is sent until one of its callbacks runs. Both the scroll
     * listener and getStudyList skip new requests while it is true.
     */
    private boolean isStudyLoading = false;
    /**
     * Cleared once a page comes back shorter than PAGE_SIZE, and set back to true only by a
     * refresh.
     */
    private boolean isStudyHasMore = true;
    private boolean isClassDataLoaded = false;
    /**
     * Page number sent in the next request, starting at 1.
     */
    private int studyPage = 1;
    private final int PAGE_SIZE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_history);
        // init must run before linish, because linish sets the click handler on the ivBack view
        // that init looks up.
        init();
        linish();
        getPhoneOnlyTag();
    }
    /**
     * Runs on first display and on every return to this screen, so the list is always refetched
     * from page 1 with isRefresh true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 获取课程历史记录
        getStudyList(getPhoneUserId(), true);
    }
    private void init(){
        ivBack = findViewById(R.id.iv_back);
        rvStudyHistory = findViewById(R.id.rv_study_history);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        llNoLiveBroadcast = findViewById(R.id.ll_no_live_broadcast);

        // Stays off until updateStudyUI binds a non-empty list, which turns it back on.
        rvStudyHistory.setNestedScrollingEnabled(false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads the same way onResume does: page 1 with isRefresh true.
                resetDataLoadStatus();
                loadCurrentTabData(true);
            }
        });

        // 设置RecyclerView滚动监听
        rvStudyHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only a downward scroll can reach the end, so upward scrolls and a zero delta are
                // ignored.
                if (dy <= 0) return; // 向上滚动不触发加载

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The layout manager is only set in updateStudyUI, so scrolling before the first
                // data arrives stops here.
                if (layoutManager == null) return;

                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();

                // Loads the next page once the last row is visible. For example, with 10 rows the
                // load starts when position 9 shows; totalItemCount > 0 keeps an empty list from
                // triggering it.
                if (!isStudyLoading && isStudyHasMore && totalItemCount > 0
                        && lastVisibleItemPosition >= totalItemCount - 1) {
                    loadMoreData();
                }
            }
        });
    }
    private void linish(){
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StudyHistoryActivity.this.finish();
            }
        });
    }
    private void resetPageNumbers() {
        studyPage = 1;
        isStudyHasMore = true;
    }
    /**
     * Clears the flag that updateStudyUI sets after binding data; the swipe listener calls this
     * before reloading.
     */
    public void resetDataLoadStatus() {
        isClassDataLoaded = false;
    }
    private void loadCurrentTabData(boolean isRefresh) {
            getStudyList(getPhoneUserId(), isRefresh);
    }
    /**
     * The page number is advanced before the request so getStudyList sends the next page, for
     * example 1 becomes 2. The failure and error callbacks and a non-200 response undo the step.
     */
    private void loadMoreData() {
        if ( !isStudyLoading && isStudyHasMore) {
                studyPage++;
                getStudyList(getPhoneUserId(), false);
        }
    }
    //学习记录
    private void getStudyList(int userId, boolean isRefresh) {
        // 防止重复加载
        if (isStudyLoading) return;

        // 如果是刷新操作，重置分页状态
        if (isRefresh) {
            // A refresh starts over at page 1 and allows loading more again.
            studyPage = 1;
            isStudyHasMore = true;
        }

        isStudyLoading = true;
        // The common block takes getPhoneUserId directly, while user_id below uses the userId
        // argument.
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());

        CourseListRequest request = new CourseListRequest();
        request.setUser_id(userId);
        request.setCommon(publicBean);
        request.setPage(studyPage);
        request.setSize(PAGE_SIZE);

        sendEncryptedPostRequest(Apitool.getRecordListUrl(), request, InvitationStudyListBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                // The flag is cleared before the response is handled, so a later scroll can
                // request the following page.
                isStudyLoading = false;
                swipeRefreshLayout.setRefreshing(false);

                Log.d(TAG, "onResponse首页课程列表: " + result);

                // A result of any other type is dropped, leaving listTwo as it was.
                if (result instanceof InvitationStudyListBean) {
                    invitationStudyListBean = (InvitationStudyListBean) result;
                    handleStudyListResponse(isRefresh);
                }
            }

            @Override
            public void onFailure(Exception e) {
                isStudyLoading = false;
                // Undoes the increment from loadMoreData. For example, a failed page 3 request
                // sets studyPage back to 2, so the next scroll asks for page 3 again; refreshes
                // and page 1 are left alone.
                if (!isRefresh && studyPage > 1) {
                    studyPage--;
                }
                swipeRefreshLayout.setRefreshing(false);
                Log.d(TAG, "onFailure首页课程列表: " + e.getMessage());
                runOnUiThread(() -> {
                    Toast.makeText(StudyHistoryActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String errorMessage) {
                isStudyLoading = false;
                // Same page rollback as in onFailure, followed by a toast with the error text.
                if (!isRefresh && studyPage > 1) {
                    studyPage--;
                }
                swipeRefreshLayout.setRefreshing(false);
                Log.d(TAG, "onError首页课程列表: " + errorMessage);
                runOnUiThread(() -> {
                    Toast.makeText(StudyHistoryActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Merges the page held in invitationStudyListBean into listTwo. The first response's list
     * becomes listTwo itself, and later pages are copied into it.
     */
    private void handleStudyListResponse(boolean isRefresh) {
        if (invitationStudyListBean != null) {
            if (invitationStudyListBean.getCode() == 200) {
                List<InvitationStudyListBean.Data.List> newList = invitationStudyListBean.getData().getList();
                // A null page is treated as empty, so a refresh that returns nothing clears the
                // list.
                if (newList == null) {
                    newList = new ArrayList<>();
                }

                if (isRefresh) {
                    // 刷新操作：替换数据
                    if (listTwo == null) {
                        listTwo = newList;
                    }else{
                        // Clearing and refilling keeps listTwo the same object the adapter was
                        // built with, so notifyDataSetChanged shows the new rows.
                        listTwo.clear();
                        listTwo.addAll(newList);
                    }
                } else {
                    // 加载更多：追加数据
                    if (listTwo == null) {
                        listTwo = newList;
                    } else {
                        listTwo.addAll(newList);
                    }
                }

                // 更新分页状态
                if (newList == null || newList.size() < PAGE_SIZE) {
                    isStudyHasMore = false;
                }

                // 更新UI
                updateStudyUI();
            } else {
                // A non-200 code rolls the page back like a network failure and shows the server's
                // message; listTwo is not touched.
                if (!isRefresh && studyPage > 1) {
                    studyPage--;
                }
                runOnUiThread(() -> {
                    Toast.makeText(StudyHistoryActivity.this, invitationStudyListBean.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    /**
     * Chooses between the list and the empty-state view, building the adapter once and reusing it
     * for later pages and refreshes.
     */
    private void updateStudyUI() {
        if (invitationStudyListBean != null) {
            if (invitationStudyListBean.getCode() == 200) {
                if (listTwo != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The empty view shows when no rows have been collected or the server
                            // reports a count of 0.
                            if (listTwo.isEmpty() || invitationStudyListBean.getData().getCount() == 0 || invitationStudyListBean.getData() == null) {
                                rvStudyHistory.setVisibility(View.GONE);
                                llNoLiveBroadcast.setVisibility(View.VISIBLE);
                            } else {
                                // Created only on the first non-empty bind, holding a reference to
                                // listTwo.
                                if (invitationStudyListAdapter == null) {
                                invitationStudyListAdapter = new InvitationStudyListAdapter(StudyHistoryActivity.this, listTwo, new StudyCourseAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        Intent intent = new Intent(StudyHistoryActivity.this, SeriesLessonsMessageInfoActivity.class);
                                        // Row data is read from listTwo at click time, so the
                                        // position indexes the merged list across all loaded
                                        // pages.
                                        intent.putExtra("seriesId", listTwo.get(position).getSeries_column_id());
                                        intent.putExtra("courseId", listTwo.get(position).getCourse_id());
                                        // column_course_plan_id is taken from the nested course
                                        // object's id.
                                        intent.putExtra("column_course_plan_id", listTwo.get(position).getCourse().getId());
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onItemComment(View view, int position) {

                                    }

                                    @Override
                                    public void onItemNoAnswer(View view, int position, View viewtiem) {

                                    }

                                    @Override
                                    public void onItemAnswer(View view, int position) {

                                    }
                                });
                                }
                                if (rvStudyHistory.getLayoutManager() == null) {
                                    Log.d(TAG, "updateStudyUI - 设置LayoutManager");
                                    rvStudyHistory.setLayoutManager(new LinearLayoutManager(StudyHistoryActivity.this));
                                }

                                // The adapter is attached only when it is not already attached.
                                if (rvStudyHistory.getAdapter() != invitationStudyListAdapter) {
                                    rvStudyHistory.setAdapter(invitationStudyListAdapter);
                                }
                                // Needed on every call, because rows were changed in place in
                                // listTwo.
                                invitationStudyListAdapter.notifyDataSetChanged();

                                rvStudyHistory.setNestedScrollingEnabled(true);
                                rvStudyHistory.setVisibility(View.VISIBLE);
                                llNoLiveBroadcast.setVisibility(View.GONE);
                            }
                        }
                    });
                    isClassDataLoaded = true;

                } else {
                    rvStudyHistory.setVisibility(View.GONE);
                    llNoLiveBroadcast.setVisibility(View.VISIBLE);
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(StudyHistoryActivity.this, invitationStudyListBean.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Request body for the record list: user id, common block, page number and page size. type is
     * never set in this file, so it stays null.
     */
    class CourseListRequest {
        private int user_id;
        private PublicBean common;
        private int page;
        private int size;
        private String type;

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
