/*
 * Shows a paged list of series-course purchase records, fetched from an encrypted POST endpoint in
 * pages of 10. onCreate binds the views and requests page 1. Pulling to refresh clears the list
 * and requests page 1 again, while scrolling to the last item calls loadMoreData, which advances
 * todayPage. getPayOrderList stamps each request with a sequence number so only the newest
 * response updates state. handlePayOrderListResponse merges each page into payList, the list
 * shared with the adapter, and decides whether more pages exist; tapping a row opens the detail
 * screen with that record's order ID.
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
import com.zalvavia.mm.adapter.PayRecordAdapter;
import com.zalvavia.mm.bean.PayOrderListBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.ArrayList;
import java.util.List;

/**
 * 购买记录页面Activity
 * 功能包括：
 * - 显示系列课购买记录列表
 * - 支持下拉刷新和上拉加载更多
 * - 点击跳转对应系列课购买记录详情页面
 * - 处理空数据显示
 */
public class PayRecordActivity extends BaseActivity {
    private static final String TAG = "PayRecordActivity";
    
    // UI组件
    private ImageView ivBack;                    // 返回按钮
    private SwipeRefreshLayout swipeRefreshLayout; // 下拉刷新布局
    private RecyclerView rvPayRecord;            // 购买记录列表
    private LinearLayout llNoLiveBroadcast;     // 空数据布局
    
    // 数据相关
    private PayRecordAdapter payRecordAdapter;   // 购买记录适配器
    private PayOrderListBean payOrderListBean;   // 购买记录数据
    
    // 分页相关
    private int todayPage = 1;                  // 当前页码
    private final int PAGE_SIZE = 10;          // 每页大小
    /**
     * True while a request is in flight; it blocks scroll-triggered loads but not a refresh.
     */
    private boolean isTodayLoading = false;     // 是否正在加载
    /**
     * Incremented for each request; callbacks whose captured number no longer matches are stale
     * and are dropped.
     */
    private int todayRequestSeq = 0;            // 当前请求序号
    /**
     * Set false once a page returns fewer than PAGE_SIZE items, which stops further scroll loads
     * until a refresh.
     */
    private boolean isTodayHasMore = true;      // 是否有更多数据
    
    // 购买记录列表数据
    private List<PayOrderListBean.Data.List> payList = new ArrayList<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_record);

        getPhoneOnlyTag();
        
        // 初始化UI组件
        init();
        
        // 设置监听器
        linish();
        
        // 初始加载购买记录数据
        getPayOrderList(true);
    }

    /**
     * 初始化UI组件
     */
    private void init() {
        ivBack = findViewById(R.id.iv_back);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        rvPayRecord = findViewById(R.id.rv_pay_record);
        llNoLiveBroadcast=findViewById(R.id.ll_no_live_broadcast);

        // 设置下拉刷新
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 重置页码并刷新数据
                todayPage = 1;
                isTodayHasMore = true;
                // Emptying the list and notifying right away keeps the adapter from drawing rows
                // from the old data while the new page loads.
                payList.clear(); // 清空旧数据
                if (payRecordAdapter != null) {
                    payRecordAdapter.notifyDataSetChanged(); // 立即刷新UI
                }

                // 重新加载数据
                getPayOrderList(true);
            }
        });
        payRecordAdapter=new PayRecordAdapter(this, payList, new PayRecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent=new Intent(PayRecordActivity.this, PayRecordInfoActivity.class);
                // position indexes payList directly because the adapter is built over that same
                // list.
                intent.putExtra("order_id",payList.get(position).getOrder_id());
                startActivity(intent);

            }
        });
        rvPayRecord.setLayoutManager(new LinearLayoutManager(this));
        rvPayRecord.setAdapter(payRecordAdapter);
        rvPayRecord.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (layoutManager == null) return;

                int lastVisible = layoutManager.findLastVisibleItemPosition();
                int total = layoutManager.getItemCount();

                // 当滚动到全部数据最后一条时自动加载更多
                if (!isTodayLoading && isTodayHasMore && total > 0 && lastVisible >= total - 1) {
                    loadMoreData();
                }
            }
        });

    }

    /**
     * 设置监听器
     */
    private void linish() {
        // 返回按钮点击事件
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 加载更多数据
     * 用于处理RecyclerView的上拉加载更多功能
     */
    private void loadMoreData() {
        // 防止重复加载和超出边界
        if (isTodayLoading || !isTodayHasMore) {
            // Repeats the scroll listener's guard so that no caller can advance the page twice.
            return;
        }
        
        // 加载下一页数据
        todayPage++;
        getPayOrderList(false);
    }

    /**
     * 获取购买记录列表数据
     * @param isRefresh 是否为刷新操作
     */
    private void getPayOrderList(boolean isRefresh) {
        // A refresh may start while a load-more is pending; it takes a new sequence number, so the
        // older callback is then ignored.
        if (isTodayLoading && !isRefresh) return;
        // Captured in the callbacks; e.g. a load-more gets 3, a refresh then gets 4, and the
        // load-more's reply carrying 3 is discarded.
        final int requestSeq = ++todayRequestSeq;

        isTodayLoading = true;
        if (isRefresh) {
            // Resetting here as well covers the initial load, which does not come through the
            // swipe listener.
            todayPage = 1;
            isTodayHasMore = true;
        }

        // 创建公共参数
        PublicBean commonBean = new PublicBean(deviceId, getPhoneUserId());

        // 创建系列课列表请求数据
        CourseListRequest courseListRequest = new CourseListRequest();
        courseListRequest.setCommon(commonBean);
        courseListRequest.setPage(todayPage);
        courseListRequest.setSize(PAGE_SIZE);
        courseListRequest.setUser_id(getPhoneUserId());

        // 使用加密的sendEncryptedPostRequest方法
        sendEncryptedPostRequest(Apitool.getPayOrderListUrl(), courseListRequest, PayOrderListBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                // Stale replies return before touching the loading flag, so the newer request
                // still owns it.
                if (requestSeq != todayRequestSeq) return;
                isTodayLoading = false;
                swipeRefreshLayout.setRefreshing(false);

                Log.d(TAG, "onResponse系列课购买记录: " + response);

                // 解析响应数据
                if (response instanceof PayOrderListBean) {
                    payOrderListBean = (PayOrderListBean) response;
                    if (payOrderListBean != null) {
                        handlePayOrderListResponse(isRefresh);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (requestSeq != todayRequestSeq) return;
                isTodayLoading = false;
                // Undoes the increment from loadMoreData so the same page is retried on the next
                // scroll.
                if (!isRefresh) todayPage--;
                swipeRefreshLayout.setRefreshing(false);
                Log.d(TAG, "onFailure获取购买记录: " + e.getMessage());

                runOnUiThread(() -> {
                    Toast.makeText(PayRecordActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String error) {
                if (requestSeq != todayRequestSeq) return;
                isTodayLoading = false;
                if (!isRefresh) todayPage--;
                swipeRefreshLayout.setRefreshing(false);
                Log.d(TAG, "onError获取购买记录: " + error);

                runOnUiThread(() -> {
                    Toast.makeText(PayRecordActivity.this, error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * 处理购买记录列表响应数据
     */
    private void handlePayOrderListResponse(boolean isRefresh) {
        if (payOrderListBean != null && payOrderListBean.getCode() == 200) {
            // Assumes getData() is non-null on code 200; only a null inner list is replaced with
            // an empty one.
            List<PayOrderListBean.Data.List> newPayOrderList = payOrderListBean.getData().getList();
            if (newPayOrderList == null) {
                newPayOrderList = new ArrayList<>();
            }

            if (isRefresh) {
                // 刷新数据
                payList.clear();
                payList.addAll(newPayOrderList);
            } else {
                // 加载更多数据，使用增量更新
                int previousSize = payList.size();
                payList.addAll(newPayOrderList);
                if (payRecordAdapter != null) {
                    // Announces only the appended range; with 10 existing rows and 10 new ones,
                    // that is positions 10 to 19.
                    payRecordAdapter.notifyItemRangeInserted(previousSize, newPayOrderList.size());
                }
            }

            // 更新分页状态
            isTodayHasMore = newPayOrderList.size() >= PAGE_SIZE;
            // 更新UI
            updatePayOrderUI();

        } else {
            // 处理错误响应
            if (!isRefresh) todayPage--;
            if (payOrderListBean != null) {
                runOnUiThread(() -> {
                    Toast.makeText(PayRecordActivity.this, payOrderListBean.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    /**
     * 更新购买记录列表UI显示
     */
    private void updatePayOrderUI() {
        runOnUiThread(() -> {
            // 显示正常布局
            if (payList !=null && !payList.isEmpty()){
                rvPayRecord.setVisibility(View.VISIBLE);
                llNoLiveBroadcast.setVisibility(View.GONE);

                // 更新适配器
                if (payRecordAdapter != null){
                    payRecordAdapter.notifyDataSetChanged();
                }

            }else {
                // 显示空布局
                rvPayRecord.setVisibility(View.GONE);
                llNoLiveBroadcast.setVisibility(View.VISIBLE);
            }
        });
    }

    // 系列课列表请求类
    class CourseListRequest {
        private PublicBean common;
        private int page;
        private int size;
        private int user_id;

        public PublicBean getCommon() { return common; }
        public void setCommon(PublicBean common) { this.common = common; }
        public int getPage() { return page; }
        public void setPage(int page) { this.page = page; }
        public int getSize() { return size; }
        public void setSize(int size) { this.size = size; }
        public int getUser_id() { return user_id; }
        public void setUser_id(int user_id) { this.user_id = user_id; }
    }
}
