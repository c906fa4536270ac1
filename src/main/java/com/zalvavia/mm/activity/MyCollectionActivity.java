/*
 * Shows the user's collected courses as a list and lets them select items and remove them in bulk.
 * Each onResume requests the first page of collections, and a successful response builds a new
 * CollectionAdapter. That adapter sends item clicks to the course detail screen and reports
 * selection changes back to the bottom bar. The management toggle shows or hides the bottom bar
 * and switches the adapter's manage mode, while the select-all box and the delete button act on
 * the adapter's current selection. A successful delete request reloads the list through the same
 * request path, so the adapter, counter and select-all box are all rebuilt from fresh server data.
 */
package com.zalvavia.mm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.CollectionAdapter;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.MyCollectBean;
import com.zalvavia.mm.bean.MyCollectResultBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SeriesCourseLikesBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.ArrayList;
import java.util.List;

/**
 * @Name：MyCollectionActivity
 * @Description：我的收藏界面
 */
public class MyCollectionActivity extends BaseActivity {

    private static final String TAG ="MyCollectionActivity";

    private RelativeLayout rlBack;
    private TextView tvManagement;
    private RecyclerView rvCollection;
    /**
     * Holds 1 for normal browsing and 2 for management mode; the toggle only ever swaps between
     * these two values, and handleSeriesColumnResponse reads it to restore the mode on a rebuilt
     * adapter.
     */
    private int checkManagement=1;
    private ConstraintLayout clCheckManagement;//全选管理选择的布局

    //全选和批量删除
    private CheckBox checkBoxall;//右下角全选按钮
    private TextView priceall;//右下角已选总数
    private TextView tvDelAll;//右下角删除
    private CollectionAdapter collectionAdapter;
    /**
     * While true, changes made to checkBoxall by code (syncing it with the adapter's selection) do
     * not reach selectAll or clearSelection, which would otherwise overwrite the user's per-item
     * choices.
     */
    private boolean isUpdatingCheckBox = false; // 标记是否正在更新CheckBox状态

    private MyCollectResultBean myCollectResultBean;

    /**
     * Sent as the page number with each list request; together with COLLECT_PAGE_SIZE it asks for
     * up to 10 items starting at page 1.
     */
    private int collectPage = 1;
    private final int COLLECT_PAGE_SIZE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);
        // init must run before linish, because linish attaches listeners to the views that init
        // looks up; in the reverse order those fields would still be null.
        init();
        linish();
        getPhoneOnlyTag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the list every time the user comes back, for example after
        // opening a course from it or after returning from the background.
        getSeriesColumnList();
    }

    private void init() {
        rlBack = findViewById(R.id.rl_back);
        tvManagement = findViewById(R.id.tv_management);
        rvCollection = findViewById(R.id.rv_collection);
        clCheckManagement = findViewById(R.id.cl_check_management);
        checkBoxall = findViewById(R.id.checkBoxall);
        priceall = findViewById(R.id.priceall);
        tvDelAll = findViewById(R.id.tv_del_all);

    }
    private void linish() {
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvManagement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button both enters and leaves management; the adapter may still be null
                // before the first successful load, in which case only the bar and label change.
                if (checkManagement == 1) {
                    clCheckManagement.setVisibility(View.VISIBLE);
                    tvManagement.setText("取消管理");
                    //设置为2，下次点击会取消管理
                    checkManagement = 2;
                    if (collectionAdapter != null) {
                        collectionAdapter.setManageMode(true);
                    }
                } else {
                    clCheckManagement.setVisibility(View.GONE);
                    tvManagement.setText("管理");
                    //设置为1，下次点击会进入管理
                    checkManagement = 1;
                    if (collectionAdapter != null) {
                        collectionAdapter.setManageMode(false);
                    }
                }

            }
        });

        // 设置全选按钮的点击事件
        checkBoxall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isUpdatingCheckBox) {
                    return; // 跳过由代码触发的状态更新
                }
                // The adapter is created only by a successful list response, so the box does
                // nothing until data has arrived.
                if (collectionAdapter == null) {
                    return;
                }
                if (isChecked) {
                    collectionAdapter.selectAll();
                } else {
                    collectionAdapter.clearSelection();
                }

                // 更新已选数量显示
                priceall.setText(collectionAdapter.getSelectedCount() + "");
            }
        });

        // 设置删除按钮的点击事件
        tvDelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查适配器是否为null
                if (collectionAdapter == null) {
                    Toast.makeText(MyCollectionActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 获取所有选中的位置
                List<Integer> selectedPositions = new ArrayList<>(collectionAdapter.getSelectedPositions());
                if (selectedPositions.isEmpty()) {
                    Toast.makeText(MyCollectionActivity.this, "请先选择要删除的项", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 获取选中项
                List <MyCollectResultBean.Data.List> selectedItems = collectionAdapter.getSelectedItems();
                // 获取课程ID列表
                List<Integer> courseIds = new ArrayList<>();
                for (MyCollectResultBean.Data.List item : selectedItems) {
                    // Only items with a non-null id and a nonzero series course id are sent;
                    // selected items with course ids 12, 0 and 34 yield the string "12,34".
                    if (item.getId() != null && item.getSeries_course_id() != 0) {
                        courseIds.add(item.getSeries_course_id());
                    }
                }
                if (courseIds.isEmpty()) {
                    Toast.makeText(MyCollectionActivity.this, "没有有效的课程ID", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 转换为逗号分隔的字符串
                String courseIdsString = TextUtils.join(",", courseIds);
                Log.d("MyCollectionActivity", "批量删除的课程ID: " + courseIdsString);
                // Uses flag value 2 on this delete path; on success the list is reloaded, which
                // also clears the selection.
                getSeriesCourseCollect(courseIdsString, 2);
            }
        });
    }

    private void getSeriesColumnList() {
        // Integer.valueOf throws NumberFormatException if the stored user id is not numeric, so
        // this request needs a valid logged-in id.
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));
        MyCollectBean myCollectBean=new MyCollectBean();
        myCollectBean.setData(new MyCollectBean.Data(getPhoneUserId(),collectPage,COLLECT_PAGE_SIZE,1,publicBean));
        sendEncryptedPostRequest(Apitool.getSeriesCourseCollectListUrl(), myCollectBean.getData(), MyCollectResultBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                // Results of any other type are ignored, and failures and errors below are only
                // logged, so the list already on screen stays unchanged.
                if(result instanceof MyCollectResultBean){
                    Log.d(TAG,"onResponse公开课收藏列表: "+result);
                    myCollectResultBean= (MyCollectResultBean) result;
                    handleSeriesColumnResponse(myCollectResultBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG,"onFailure公开课收藏列表: "+e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG,"onError公开课收藏列表: "+errorMessage);
            }
        });
    }


    private void handleSeriesColumnResponse(MyCollectResultBean myCollectResultBean) {
        if (myCollectResultBean!=null){
            if (myCollectResultBean.getCode() == 200) {
                List<MyCollectResultBean.Data.List> list = myCollectResultBean.getData().getList();
                // 打印第一条数据用于调试
                if (!list.isEmpty()) {
                    MyCollectResultBean.Data.List firstItem = list.get(0);
                    Log.d(TAG, "第一条数据: ID=" + firstItem.getId() + ", 课程标题=" + firstItem.getCourse_title());
                }
                // A fresh adapter replaces the old one on each load, dropping any previous
                // selection; that is why the counter and select-all box are reset further down.
                collectionAdapter = new CollectionAdapter(this, list, new CollectionAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        // 跳转到课程详细界面
                        Intent intent =new Intent(MyCollectionActivity.this,SeriesLessonsMessageInfoActivity.class);
                        // Reads from the list captured for this load, so position indexes the same
                        // data the adapter displays.
                        intent.putExtra("seriesId",list.get(position).getSeries_column_id());
                        intent.putExtra("courseId",list.get(position).getSeries_course_id());
                        intent.putExtra("collectionType",2);
                        startActivity(intent);
                    }
                });

                // 设置选择状态变化监听器
                collectionAdapter.setOnSelectionChangedListener(new CollectionAdapter.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(int selectedCount, boolean allSelected) {
                        priceall.setText(selectedCount + "");

                        // 设置标志，避免触发监听器
                        isUpdatingCheckBox = true;
                        checkBoxall.setChecked(allSelected);
                        isUpdatingCheckBox = false;
                    }
                });

                rvCollection.setLayoutManager(new LinearLayoutManager(this));
                rvCollection.setAdapter(collectionAdapter);
                // Restores management mode so a reload while managing (e.g. after a delete) keeps
                // the selection controls visible.
                collectionAdapter.setManageMode(checkManagement == 2);
                priceall.setText("0");
                isUpdatingCheckBox = true;
                checkBoxall.setChecked(false);
                isUpdatingCheckBox = false;
                collectionAdapter.notifyDataSetChanged();
            } else {
                // Any code other than 200 shows the server's message and leaves the current
                // adapter in place.
                runOnUiThread(() -> {
                    Toast.makeText(this, myCollectResultBean.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }

    }
    /**
     * Posts the comma-separated course ids with the given flag to the collect endpoint; a
     * CommentSuccessBean result shows its data as a toast and triggers a list reload, without
     * checking its code first.
     */
    private void  getSeriesCourseCollect(String courseIdsString,int isCollect){
        Log.d("MyCollectionActivity", "调用getSeriesCourseCollect, ids=" + courseIdsString + ", isCollect=" + isCollect);
        PublicBean publicBean=new PublicBean(deviceId,Integer.valueOf(getPhoneUserId()));
        SeriesCourseLikesBean seriesCourseLikesBean=new SeriesCourseLikesBean();
        seriesCourseLikesBean.setData(new SeriesCourseLikesBean.Data(getPhoneUserId(),courseIdsString,1,isCollect,publicBean));
        sendEncryptedPostRequest(Apitool.getSeriesCourseCollectUrl(), seriesCourseLikesBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG,"onResponse课程收藏: "+result);
                if (result instanceof CommentSuccessBean){
                    CommentSuccessBean commentSuccessBean= (CommentSuccessBean) result;
                    Toast.makeText(MyCollectionActivity.this,commentSuccessBean.getData(),Toast.LENGTH_LONG).show();
                    getSeriesColumnList();
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG,"onFailure课程收藏: "+e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG,"onError课程收藏: "+errorMessage);
            }
        });
    }
}
