/*
 * Shows a paged list of forum comments, each with its replies, in an expandable list, and lets the
 * user reply, like and delete. The first load starts once the view exists and the fragment is
 * visible. refreshData reads the user and plan ids from the userInfo preferences and fetches page
 * 1, while scrolling to the bottom fetches currentPage + 1. Every page response goes through
 * updateCourseUI on the UI thread, which replaces or merges the held rows, rebuilds the adapter
 * with updateListView, then calls handleLoadComplete to clear isLoading and set the page counter.
 * Reply, like and delete actions post through the host BaseActivity, and each successful reply or
 * delete, and every like, refetches page 1 as a refresh.
 */
package com.zalvavia.mm.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.ForumExpandAdapter;
import com.zalvavia.mm.bean.AddCommentBean;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.CourseLikeBean;
import com.zalvavia.mm.bean.DelBean;
import com.zalvavia.mm.bean.ForumBean;
import com.zalvavia.mm.bean.ForumListBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.ArrayList;
import java.util.List;

/**
 * The host Activity must extend BaseActivity. It supplies deviceId and sendEncryptedPostRequest,
 * and every network method here returns early with an error log when the host is anything else.
 */
public class ForumFragment extends Fragment{
    private static final String TAG = "ForumFragment";
    /**
     * userId, columnId and columnCoursePlanId stay zero until refreshData reads them from the
     * userInfo preferences, and 0 is also the default for a missing key. Later requests reuse
     * these cached values.
     */
    private int userId;
    private int columnId;
    private int columnCoursePlanId;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ExpandableListView expandableListView;
    /**
     * forumListBean keeps the last refresh response, and the reply and delete dialogs index its
     * getData().getList(). The like handlers and the adapter use forumListListBean instead. After
     * a refresh both hold the same items in separate lists; after a load more that adds items,
     * forumListBean's list is set to forumListListBean itself.
     */
    private ForumListBean forumListBean;
    private List<ForumListBean.Data.List> forumListListBean;
    /**
     * Only the most recent reply sheet is kept. Its send button dismisses it through this field.
     */
    private BottomSheetDialog dialog;
    private ForumExpandAdapter forumExpandAdapter;

    // 分页和加载相关
    private int currentPage = 1;
    /**
     * currentPage holds the last page merged into the list, so load more asks for currentPage + 1.
     * A page shorter than pageSize marks the end: with 5, a response of 3 comments sets hasMore to
     * false.
     */
    private int pageSize = 5;
    /**
     * Set before a refresh or load-more request and cleared in handleLoadComplete, or when the
     * activity is gone. onScroll checks it so that repeated scroll events don't send parallel page
     * requests.
     */
    private boolean isLoading = false;
    /**
     * Reset to true on every page-1 fetch and set to false by a short, empty or data-less page.
     */
    private boolean hasMore = true;
    /**
     * These views sit in the fragment layout and are not list rows. loadMoreData and
     * handleLoadComplete show or hide them.
     */
    private LinearLayout loadMoreLayout;
    private ProgressBar loadMoreProgress;
    private TextView loadMoreText;
    private AlertDialog delDialog;

    // 数据加载状态标记
    private boolean isDataLoaded = false;
    /**
     * Together with isDataLoaded these flags gate the first load. Data is fetched once the view
     * exists and the fragment is visible, and isDataLoaded stops that from repeating.
     */
    private boolean isFragmentVisible = false;
    private boolean isViewCreated = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum,container,false);
        // Marked here so the later onResume or setUserVisibleHint call can start the first load;
        // nothing is fetched from onCreateView itself.
        isViewCreated = true;

        initView(view);
        // The listeners use the views initView looked up, so this order must stay.
        setListeners();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can arrive before onCreateView. In that case isViewCreated is still
        // false and the load waits until onResume checks again.
        isFragmentVisible = isVisibleToUser;

        // 当Fragment可见且视图已创建时加载数据
        checkAndLoadData();
    }

    private void checkAndLoadData() {
        if (isViewCreated && isFragmentVisible && !isDataLoaded) {
            loadData();
        }
    }

    private void loadData() {
        if (isDataLoaded) {
            return; // 避免重复加载
        }

        // 更新数据状态
        refreshData();
        // The flag is set as soon as the request is sent, not when it succeeds, so later
        // visibility changes don't resend a failed first load. Pull to refresh still sends a new
        // request.
        isDataLoaded = true;
    }

    /**
     * Each resume re-checks the first-load condition and also calls the host's checkPatchStatus,
     * so that call runs on every resume, not only the first.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 首次可见时加载数据
        checkAndLoadData();
        // 检查补丁更新状态
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).checkPatchStatus();
        }
    }

    /**
     * 初始化View
     */
    private void initView(View view) {
        // 初始化ListView
        expandableListView = view.findViewById(R.id.detail_page_lv_comment);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        // 初始化加载更多View
        loadMoreLayout = view.findViewById(R.id.load_more_layout);
        loadMoreProgress = view.findViewById(R.id.load_more_progress);
        loadMoreText = view.findViewById(R.id.load_more_text);

        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void setListeners() {
        // Tapping a reply row opens the sheet that answers that reply. Top-level comments are
        // handled by the adapter's own listeners set in updateListView.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning false leaves the click unconsumed by this listener.
                showItemReplyDialog(groupPosition,childPosition);
                return false;
            }
        });
        /**
         * 下拉刷新监听
         */
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Pull to refresh drops every loaded page and starts again from page 1.
            refreshData();
        });

        expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For an ExpandableListView these counts are flattened rows, groups and expanded
                // replies alike. Example: first visible 10 with 6 visible and 16 in total gives 16
                // >= 16, so the bottom is reached.
                boolean isReachBottom = (firstVisibleItem + visibleItemCount) >= totalItemCount;
                // An empty list also looks like the bottom (0 + 0 >= 0), so this check keeps an
                // empty forum from asking for page 2.
                boolean isListLoaded = totalItemCount > 0;

                // 添加调试日志
                if (!isLoading && hasMore && isListLoaded && isReachBottom) {
                    // onScroll fires many times during one fling. isLoading, set inside
                    // loadMoreData, turns the following calls into no-ops until the page arrives.
                    Log.d("TAG", "滚动到底部，触发加载更多");
                    loadMoreData();
                }
            }
        });
    }

    /**
     * 下拉刷新，重新加载第一页
     */
    private void refreshData() {
        // Resetting hasMore and raising isLoading blocks load more while page 1 is in flight.
        // handleLoadComplete later clears the flag and stops the spinner.
        currentPage = 1;
        hasMore = true;
        isLoading = true;
        swipeRefreshLayout.setRefreshing(true);

        // 获取页面的相关信息
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The ids are read again on every refresh, so a changed user or plan takes effect on the
        // next pull. getActivity must be non-null at this point.
        userId = sharedPreferences.getInt("ID",0);
        columnId = sharedPreferences.getInt("column_id",0);
        columnCoursePlanId = sharedPreferences.getInt("column_course_plan_id", 0);
        // 调用执行网络请求
        getCourseList(userId,currentPage,true);
    }

    /**
     * 滑动到底部自动加载
     */
    private void loadMoreData() {
        // 首先检查逻辑条件
        Log.d("TAG", "loadMoreData called - isLoading: " + isLoading + ", hasMore: " + hasMore);

        if (isLoading) {
            Log.d("TAG", "正在加载中，跳过");
            return;
        }
        if (!hasMore) {
            Log.d("TAG", "没有更多数据了");
            // 显示没有更多数据的提示
            loadMoreLayout.setVisibility(View.VISIBLE);
            loadMoreProgress.setVisibility(View.GONE);
            loadMoreText.setText("没有更多数据了");
            return;
        }

        // Raised before the request so that scroll events arriving while it runs return early.
        isLoading = true;

        // 确保加载更多UI显示
        loadMoreLayout.setVisibility(View.VISIBLE);
        loadMoreProgress.setVisibility(View.VISIBLE);
        loadMoreText.setText("正在加载更多...");

        // currentPage itself is left alone here. handleLoadComplete increments it only on success,
        // so a failed page is requested again on the next scroll to the bottom.
        getCourseList(userId, currentPage + 1, false);
    }

    /**
     * 二级评论回复提示框
     * */
    private void showReplyDialog(final int position){
        dialog = new BottomSheetDialog(getActivity());
        // Inflated with no parent, so the sheet sizes the layout's root itself.
        View commentView = LayoutInflater.from(getActivity()).inflate(R.layout.comment_dialog_layout, null);

        final EditText commentText = commentView.findViewById(R.id.dialog_comment_et);
        final Button bt_comment = commentView.findViewById(R.id.dialog_comment_bt);

        // position is a group index into forumListBean's list, and the hint names that comment's
        // author.
        commentText.setHint("回复 " + forumListBean.getData().getList().get(position).getUser_name() + " 的评论:");
        dialog.setContentView(commentView);

        bt_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment_text = commentText.getText().toString().trim();
                // Sending needs only non-blank text after trim; the button colour below is just a
                // hint. Example: "ab" keeps the grey colour yet is still sent.
                if (!TextUtils.isEmpty(comment_text)){
                    dialog.dismiss();
                    // A reply to a top-level comment sends that comment's id as parent_id, with
                    // the course id taken from its course_detail.
                    getAddComment(userId, forumListBean.getData().getList().get(position).getCourse_detail().getId(), comment_text, forumListBean.getData().getList().get(position).getId());
                }
                else {
                    // The click already runs on the UI thread, so runOnUiThread shows the toast at
                    // once.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "回复内容不能为空", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button turns orange only for more than two characters: "abc" gives #FFB568,
                // while "ab" stays #D8D8D8. s is the raw text, so spaces count here even though
                // the click trims them.
                if (!TextUtils.isEmpty(s) && s.length() > 2) {
                    bt_comment.setBackgroundColor(Color.parseColor("#FFB568"));
                } else {
                    bt_comment.setBackgroundColor(Color.parseColor("#D8D8D8"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // A new sheet and view are built on every call, replacing whatever the dialog field held.
        dialog.show();

    }

    /**
     * 回复评论下某条回复的提示框
     */
    private void showItemReplyDialog(final int position,int childPosition){
        dialog = new BottomSheetDialog(getActivity());
        View commentView = LayoutInflater.from(getActivity()).inflate(R.layout.comment_dialog_layout, null);

        final EditText commentText = commentView.findViewById(R.id.dialog_comment_et);
        final Button bt_comment = commentView.findViewById(R.id.dialog_comment_bt);

        // childPosition indexes the reply_list of the group at position, so the hint names the
        // reply's author.
        commentText.setHint("回复 " + forumListBean.getData().getList().get(position).getReply_list().get(childPosition).getUser_name() + " 的评论:");
        dialog.setContentView(commentView);

        bt_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment_text = commentText.getText().toString().trim();
                if (!TextUtils.isEmpty(comment_text)){
                    dialog.dismiss();
                    // Here parent_id is the reply's own id, so the new text answers that reply.
                    // The course id still comes from the enclosing comment.
                    getAddComment(userId, forumListBean.getData().getList().get(position).getCourse_detail().getId(), comment_text,
                            forumListBean.getData().getList().get(position).getReply_list().get(childPosition).getId());
                }
                else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "回复内容不能为空", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s) && s.length() > 2) {
                    bt_comment.setBackgroundColor(Color.parseColor("#FFB568"));
                } else {
                    bt_comment.setBackgroundColor(Color.parseColor("#D8D8D8"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        dialog.show();

    }

    /**
     * 添加论坛评论
     */
    private void getAddComment(Integer user_id, Integer course_id, String params, Integer parent_id) {
        if (!(getActivity() instanceof BaseActivity)) {
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        // PublicBean bundles the host's deviceId with the user id, and every request in this class
        // builds one.
        PublicBean publicBean = new PublicBean(baseActivity.deviceId, user_id);
        AddCommentBean addCommentBean = new AddCommentBean();
        // The body carries the text, the parent id and the columnCoursePlanId read by the last
        // refreshData. The literal 0.0f and 0 are passed as they stand.
        addCommentBean.setData(
                new AddCommentBean.Data(
                        user_id,
                        course_id,
                        params,
                        parent_id,
                        0.0f,
                        0,
                        columnCoursePlanId,
                        publicBean
                )
        );

        // Only a success response touches the list: onFailure shows a toast and onError only logs.
        baseActivity.sendEncryptedPostRequest(Apitool.getAddCommentUrl(), addCommentBean.getData(), CommentSuccessBean.class,
                new BaseActivity.NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d(TAG, "onResponse添加课程评论: " + response);
                        // A response of any other type is dropped without a message.
                        if (response instanceof CommentSuccessBean) {
                            CommentSuccessBean responseBean = (CommentSuccessBean) response;
                            updateAddCommentUI(user_id, responseBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure添加课程评论: " + e.getMessage());
                        // The fragment may be detached by the time the request fails, so the toast
                        // needs a live activity.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "评论失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.d(TAG, "onError添加课程评论: " + error);
                    }
                });
    }

    /**
     * 处理论坛评论
     */
    private void updateAddCommentUI(Integer user_id, CommentSuccessBean commentSuccessBean) {
        // A result that arrives after the fragment has left its activity is ignored.
        if (getActivity() == null) {
            return;
        }
        if (commentSuccessBean != null) {
            if (commentSuccessBean.getCode() == 200) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "评论成功", Toast.LENGTH_SHORT).show();
                        // Reloads page 1 and replaces the list, so the new reply shows under its
                        // comment.
                        currentPage = 1;
                        hasMore = true;
                        // This fetch doesn't set isLoading or start the swipe spinner.
                        // handleLoadComplete still runs afterwards and resets currentPage to 1 on
                        // success.
                        getCourseList(user_id, currentPage, true);
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any code other than 200 shows the server's message as given.
                        Toast.makeText(getActivity(), commentSuccessBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * 获取论坛内容详情
     */
    private void getCourseList(Integer user_id, int page, boolean isRefresh) {
        if (!(getActivity() instanceof BaseActivity)) {
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        PublicBean publicBean = new PublicBean(baseActivity.deviceId, user_id);
        ForumBean forumBean = new ForumBean();
        // The request carries only the user id, page and pageSize next to the PublicBean.
        forumBean.setData(new ForumBean.Data(user_id, page, pageSize, publicBean));

        baseActivity.sendEncryptedPostRequest(Apitool.getForumCommentListUrl(), forumBean.getData(), ForumListBean.class,
                new BaseActivity.NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d(TAG, "onResponse获取论坛内容列表: " + response);
                        if (response instanceof ForumListBean) {
                            ForumListBean responseBean = (ForumListBean) response;
                            // page and isRefresh are captured from this call, so the response is
                            // merged as the request intended even if the fields changed in the
                            // meantime.
                            updateCourseUI(page, isRefresh, responseBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure获取论坛内容列表: " + e.getMessage());
                        // A failure finishes the load as unsuccessful. The spinner stops, and for
                        // load more currentPage stays where it was so the same page can be asked
                        // for again.
                        handleLoadComplete(isRefresh, false);
                    }

                    @Override
                    public void onError(String error) {
                        Log.d(TAG, "onError获取论坛内容列表: " + error);
                    }
                });
    }

    /**
     * 更新UI
     */
    private void updateCourseUI(int page, boolean isRefresh, ForumListBean newCommentBean) {
        if (getActivity() == null) {
            // Clearing isLoading here keeps later scroll events able to request pages.
            isLoading = false;
            return;
        }
        if (newCommentBean != null) {
            if (newCommentBean.getCode() == 200) {
                // All list state changes inside runOnUiThread, so the fields and the adapter are
                // touched only on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (newCommentBean != null && newCommentBean.getData() != null) {
                            List<ForumListBean.Data.List> newLists = newCommentBean.getData().getList();

                            Log.d(TAG, "第" + page + "页，解析后的评论数量: " +
                                    (newLists != null ? newLists.size() : 0));

                            // 判断是否还有更多数据
                            if (newLists == null || newLists.isEmpty() || newLists.size() < pageSize) {
                                // Example with pageSize 5: a page of 5 keeps hasMore true, while a
                                // page of 4, an empty page or a null list ends paging. A full last
                                // page therefore costs one more request, which comes back short or
                                // empty.
                                hasMore = false;
                                Log.d(TAG, "没有更多数据了");
                            }

                            if (isRefresh) {
                                // 刷新操作：完全替换数据
                                forumListBean = newCommentBean;
                                // 安全地清空和添加新数据
                                if (forumListListBean != null) {
                                    // On a refresh the old rows are cleared first, so a null list
                                    // leaves the held list empty rather than keeping stale rows.
                                    forumListListBean.clear();
                                }
                                if (newLists != null) {
                                    if (forumListListBean == null) {
                                        forumListListBean = new ArrayList<>();
                                    }
                                    // The items are copied in, so after a refresh this is a
                                    // different list object from forumListBean's own list.
                                    forumListListBean.addAll(newLists);
                                }
                            } else {
                                // 加载更多操作：基于ID去重
                                if (forumListListBean == null) {
                                    // A refresh that got a null list leaves this field null, so
                                    // load more creates it here.
                                    forumListListBean = new ArrayList<>();
                                }

                                // 只有当newLists不为空时才进行去重操作
                                if (newLists != null && !newLists.isEmpty()) {
                                    // 基于ID去重：只添加ID不重复的项
                                    List<ForumListBean.Data.List> uniqueItems = new ArrayList<>();

                                    // Each new item is compared by id with every row already held.
                                    // Example: held ids 1 to 5 and a page of 5, 6 and 7 adds only
                                    // 6 and 7. An item with a null id is never treated as a
                                    // duplicate.
                                    for (ForumListBean.Data.List newItem : newLists) {
                                        boolean isDuplicate = false;
                                        for (ForumListBean.Data.List existingItem : forumListListBean) {
                                            if (newItem.getId() != null && newItem.getId().equals(existingItem.getId())) {
                                                isDuplicate = true;
                                                break;
                                            }
                                        }

                                        if (!isDuplicate) {
                                            uniqueItems.add(newItem);
                                        }
                                    }

                                    if (!uniqueItems.isEmpty()) {
                                        // Pointing forumListBean's data at this same list keeps
                                        // the dialogs, which index forumListBean, in step with the
                                        // rows the adapter shows.
                                        forumListListBean.addAll(uniqueItems);
                                        // 同时更新数据源
                                        forumListBean.getData().setList(forumListListBean);
                                    }
                                }
                            }

                            // The adapter is rebuilt before handleLoadComplete, so currentPage
                            // changes only after the rows are in place.
                            updateListView();
                            handleLoadComplete(isRefresh, true);

                        } else {
                            if (isRefresh) {
                                forumListListBean = new ArrayList<>();
                            }
                            // A response with code 200 but no data ends paging and still counts as
                            // a successful load.
                            hasMore = false;
                            handleLoadComplete(isRefresh, true);
                        }
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-200 code shows the server message and counts as a failure, so load
                        // more doesn't advance currentPage.
                        Toast.makeText(getActivity(), newCommentBean.getMessage(), Toast.LENGTH_LONG).show();
                        handleLoadComplete(isRefresh, false);
                    }
                });
            }
        }
    }

    /**
     * 加载完成统一处理
     */
    private void handleLoadComplete(boolean isRefresh, boolean success) {
        // Every finished page request that reaches this method clears isLoading here, on the UI
        // thread.
        isLoading = false;

        // 停止刷新状态
        if (isRefresh) {
            swipeRefreshLayout.setRefreshing(false);
            // 刷新成功则重置页码
            if (success) {
                // Example: after pages 1 to 3 are loaded, a successful refresh sets currentPage
                // back to 1, so the next load more asks for page 2.
                currentPage = 1;
            }
        } else {
            // 加载更多：只有成功时才更新页码
            if (success) {
                // Example: currentPage 2 and a successful load more give 3, and the next request
                // asks for page 4.
                currentPage++;
            } else {
                Log.d(TAG, "加载第" + (currentPage + 1) + "页失败");
            }

            // 无论成功失败，都要根据hasMore状态更新加载更多布局
            if (!hasMore) {
                // With no more pages the footer stays visible without its spinner and shows the
                // end message. Otherwise it is hidden until the next load more.
                loadMoreLayout.setVisibility(View.VISIBLE);
                loadMoreProgress.setVisibility(View.GONE);
                loadMoreText.setText("没有更多数据了");
            } else {
                loadMoreLayout.setVisibility(View.GONE);
            }
        }

        Log.d(TAG, "加载完成 - 当前页码: " + currentPage + ", 是否有更多: " + hasMore);
    }

    /**
     * 更新评论列表
     */
    private void updateListView() {
        if (forumListListBean == null) {
            return;
        }
        // Null hides the group expand arrow, since every group is expanded below.
        expandableListView.setGroupIndicator(null);
        // A new adapter is built over forumListListBean on every update, so all the listeners
        // below are attached again each time.
        forumExpandAdapter = new ForumExpandAdapter(getActivity(), forumListListBean);
        expandableListView.setAdapter(forumExpandAdapter);
        forumExpandAdapter.setListener(new ForumExpandAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A like status of 1 means already liked, so the request sends 2 and the local
                // count drops by one. Any other status sends 1 and adds one. getCourseLike takes
                // that status third and the comment id fourth.
                if (forumListListBean.get(position).getUser_like_status() == 1) {
                    getCourseLike(userId, forumListListBean.get(position).getCourse_detail().getId(), 2, forumListListBean.get(position).getId());
                    forumListListBean.get(position).setLikes(forumListListBean.get(position).getLikes() - 1);
                } else {
                    getCourseLike(userId, forumListListBean.get(position).getCourse_detail().getId(), 1, forumListListBean.get(position).getId());
                    forumListListBean.get(position).setLikes(forumListListBean.get(position).getLikes() + 1);
                }
                // The reload starts right after the like request, without waiting for its answer.
                // It replaces the list with page 1 only, so rows from later pages drop away until
                // they are scrolled to again.
                currentPage = 1;
                hasMore = true;
                getCourseList(userId, currentPage, true);
            }
        });
        forumExpandAdapter.setChildListener(new ForumExpandAdapter.OnItemChildClickListener() {
            @Override
            public void OnItemChildClick(View view, int position, int position_) {
                // Same toggle as for a comment, applied to the reply at position_ in that
                // comment's reply_list. The course id comes from the parent comment.
                if (forumListListBean.get(position).getReply_list().get(position_).getUser_like_status() == 1) {
                    getCourseLike(userId, forumListListBean.get(position).getCourse_detail().getId(), 2, forumListListBean.get(position).getReply_list().get(position_).getId());
                    forumListListBean.get(position).getReply_list().get(position_).setLikes(forumListListBean.get(position).getReply_list().get(position_).getLikes() - 1);
                } else {
                    getCourseLike(userId, forumListListBean.get(position).getCourse_detail().getId(), 1, forumListListBean.get(position).getReply_list().get(position_).getId());
                    forumListListBean.get(position).getReply_list().get(position_).setLikes(forumListListBean.get(position).getReply_list().get(position_).getLikes() + 1);
                }
                currentPage = 1;
                hasMore = true;
                getCourseList(userId, currentPage, true);
            }
        });
        // Both this callback and the group callback open the top-level reply sheet for the comment
        // at position.
        forumExpandAdapter.setOnChildClickListener(new ForumExpandAdapter.OnChildClickListener() {
            @Override
            public void onChildClick(int position) {
                showReplyDialog(position);
            }
        });
        forumExpandAdapter.setOnGroupClickListener(new ForumExpandAdapter.OnGroupClickListener() {
            @Override
            public void onGroupClick(int position) {
                showReplyDialog(position);
            }
        });

        // The delete callbacks only open a confirmation dialog; the request is sent from its
        // positive button.
        forumExpandAdapter.setDelListener(new ForumExpandAdapter.OnDelClickListener() {
            @Override
            public void onDelClick(int position) {
                getDelDialog(position);
            }
        });

        forumExpandAdapter.setItemDelListener(new ForumExpandAdapter.OnItemDelClickListener() {
            @Override
            public void onItemDelClick(int position, int itemPosition) {
                getItemDelDialog(position, itemPosition);
            }
        });


        // 遍历所有组，展开每个组，为了显示
        for (int i = 0; i < forumExpandAdapter.getGroupCount(); i++) {
            // Every group is expanded so all replies show without a tap.
            expandableListView.expandGroup(i);
        }
        //适配器刷新
        forumExpandAdapter.notifyDataSetChanged();

    }

    /**
     * 论坛内容点赞
     */
    private void getCourseLike(Integer user_id, Integer course_id, int like_status, int reply_to_id) {
        if (!(getActivity() instanceof BaseActivity)) {
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        PublicBean publicBean = new PublicBean(baseActivity.deviceId, user_id);
        CourseLikeBean courseLikeBean = new CourseLikeBean();
        // like_status is 1 to like and 2 to unlike, as chosen by the adapter callbacks.
        // reply_to_id is the id of the comment or reply being liked.
        courseLikeBean.setData(new CourseLikeBean.Data(user_id, course_id, like_status, reply_to_id, publicBean));

        baseActivity.sendEncryptedPostRequest(Apitool.getCourseLikeUrl(), courseLikeBean.getData(), CommentSuccessBean.class,
                new BaseActivity.NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d(TAG, "onResponse课程评论点赞: " + response);
                        if (response instanceof CommentSuccessBean) {
                            CommentSuccessBean responseBean = (CommentSuccessBean) response;
                            // Only a non-200 code gives feedback. A successful like shows nothing,
                            // because the list is already being reloaded.
                            updateCourseLikeUI(responseBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Network failures are only logged, with no toast.
                        Log.d(TAG, "onFailure课程评论点赞: " + e.getMessage());
                    }

                    @Override
                    public void onError(String error) {
                        Log.d(TAG, "onError课程评论点赞: " + error);
                    }
                });
    }

    /**
     * 处理论坛内容点赞
     */
    private void updateCourseLikeUI(CommentSuccessBean commentSuccessBean) {
        if (getActivity() == null) {
            return;
        }
        if (commentSuccessBean != null) {
            if (commentSuccessBean.getCode() != 200) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), commentSuccessBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * 获取删除评论提示框
     */
    private void getDelDialog(int position) {
        // The width is set after show(), once the dialog's window exists and has its default
        // layout.
        delDialog = new AlertDialog.Builder(getActivity())
                .setTitle("删除评论")
                .setMessage("是否删除评论？")
                .setPositiveButton("删除", (dialog, which) -> delForum(position))
                .setNegativeButton("取消", null)
                .show();

        // 设置窗口宽度
        Window dialogWindow = delDialog.getWindow();
        if (dialogWindow != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Example: a screen 1080 pixels wide gives a dialog 972 pixels wide.
            int width = (int) (displayMetrics.widthPixels * 0.9); // 设置为屏幕宽度的90%
            dialogWindow.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT); // 固定宽度，高度自适应
        }
    }

    /**
     * 论坛评论按钮删除评论
     */
    private void delForum(int position) {
        if (!(getActivity() instanceof BaseActivity)) {
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        PublicBean publicBean = new PublicBean(baseActivity.deviceId, userId);
        DelBean delBean = new DelBean();
        // The id is read from forumListBean when the user confirms, at the position the adapter
        // reported.
        delBean.setData(new DelBean.Data(forumListBean.getData().getList().get(position).getId(), publicBean));

        // Comment and reply deletion share this URL; only the id sent differs.
        baseActivity.sendEncryptedPostRequest(Apitool.getDelCommentUrl(), delBean.getData(), CommentSuccessBean.class,
                new BaseActivity.NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d(TAG, "onResponse删除评论: " + response);
                        if (response instanceof CommentSuccessBean) {
                            CommentSuccessBean responseBean = (CommentSuccessBean) response;
                            updateDelUI(responseBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Failures are only logged, and the list stays as it was.
                        Log.d(TAG, "onFailure删除评论: " + e.getMessage());
                    }

                    @Override
                    public void onError(String error) {
                        Log.d(TAG, "onError删除评论: " + error);
                    }
                });
    }

    /**
     * 获取删除评论回复提示框
     */
    private void getItemDelDialog(int position, int position_) {
        // Same dialog as getDelDialog, but confirming deletes the reply at position_ inside the
        // comment at position.
        delDialog = new AlertDialog.Builder(getActivity())
                .setTitle("删除评论")
                .setMessage("是否删除评论？")
                .setPositiveButton("删除", (dialog, which) -> delItemForum(position, position_))
                .setNegativeButton("取消", null)
                .show();

        // 设置窗口宽度
        Window dialogWindow = delDialog.getWindow();
        if (dialogWindow != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = (int) (displayMetrics.widthPixels * 0.9); // 设置为屏幕宽度的90%
            dialogWindow.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT); // 固定宽度，高度自适应
        }
    }

    /**
     * 删除评论回复
     */
    private void delItemForum(int groupPosition, int childPosition) {
        if (!(getActivity() instanceof BaseActivity)) {
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        PublicBean publicBean = new PublicBean(baseActivity.deviceId, userId);
        DelBean delBean = new DelBean();
        // The reply's own id is sent, found through the group at groupPosition and then its
        // reply_list.
        delBean.setData(new DelBean.Data(forumListBean.getData().getList().get(groupPosition).getReply_list().get(childPosition).getId(), publicBean));

        baseActivity.sendEncryptedPostRequest(Apitool.getDelCommentUrl(), delBean.getData(), CommentSuccessBean.class,
                new BaseActivity.NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d(TAG, "onResponse删除评论: " + response);
                        if (response instanceof CommentSuccessBean) {
                            CommentSuccessBean responseBean = (CommentSuccessBean) response;
                            updateDelUI(responseBean);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "onFailure删除评论: " + e.getMessage());
                    }

                    @Override
                    public void onError(String error) {
                        Log.d(TAG, "onError删除评论: " + error);
                    }
                });
    }

    /**
     * 处理删除结果
     */
    private void updateDelUI(CommentSuccessBean commentSuccessBean) {
        if (getActivity() == null) {
            return;
        }
        if (commentSuccessBean != null) {
            // One handler serves both comment and reply deletion. A code other than 200 leaves the
            // list untouched and shows the server message.
            if (commentSuccessBean.getCode() == 200) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_LONG).show();
                        // After a delete, page 1 is reloaded as a refresh.
                        currentPage = 1;
                        hasMore = true;
                        getCourseList(userId, currentPage, true);
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), commentSuccessBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }
}
