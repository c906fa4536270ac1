/*
 * Displays the signed-in user's point balance and the list of point records returned by the
 * server. On each resume it reads the user id stored under "ID" in the "userInfo" preferences, and
 * if one is present it sends an encrypted POST. The success callback hands the parsed bean to
 * updatePointsUI. That method posts the list and balance to the views on the main thread, or shows
 * the server's message as a toast.
 */
package com.zalvavia.mm.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.PointsRecourdAdapter;
import com.zalvavia.mm.bean.CourseDetailBean;
import com.zalvavia.mm.bean.PointsListBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.List;

public class PointsRecordActivity extends BaseActivity {
    private static final String TAG = "PointsRecordActivity";
    private LinearLayout llBack;
    private TextView tvPointsNumber;
    private RecyclerView rvShowPointsRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points_record);
        getPhoneOnlyTag();
        // 设置按钮点击事件
        llBack = findViewById(R.id.ll_back);
        tvPointsNumber = findViewById(R.id.tv_points_number);
        rvShowPointsRecord = findViewById(R.id.rv_show_points_record);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
        int userId = sharedPreferences.getInt("ID", 0);
        // 0 is the getInt default, so it means no id has been saved; in that case no request is
        // made and the views keep whatever they last showed.
        if (userId != 0) {
            getPoints(userId);
        }
    }

    private void getPoints(int userId) {
        // 构建请求URL和请求体
        PublicBean publicBean = new PublicBean(deviceId, userId);
        CourseDetailBean courseDetailBean = new CourseDetailBean();
        // The course-detail bean serves here as the request body, carrying the user id twice: once
        // directly and once inside the PublicBean.
        courseDetailBean.setData(new CourseDetailBean.Data(userId, publicBean));
        sendEncryptedPostRequest(Apitool.getPointsRecordUrl(), courseDetailBean.getData(), PointsListBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onResponse获取用户积分记录: " + response);
                if (response instanceof PointsListBean) {
                    PointsListBean pointsListBean = (PointsListBean) response;
                    // 在UI线程中更新UI
                    updatePointsUI(pointsListBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure获取用户积分记录: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "onError获取用户积分记录: " + errorMessage);
            }
        });
    }


    private void updatePointsUI(PointsListBean pointsListBean) {
        if (pointsListBean != null) {
            // Only code 200 updates the screen; any other code shows the server's message as a
            // long toast and leaves the balance and list untouched.
            if (pointsListBean.getCode() == 200) {
                // Both values are read before posting, so the Runnable captures them as
                // effectively final locals.
                int userPoints = pointsListBean.getData().getUser_points();
                List<PointsListBean.Data.List> list = pointsListBean.getData().getList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each successful reply builds a new adapter and layout manager, replacing
                        // whatever the list showed before.
                        PointsRecourdAdapter pointsRecourdAdapter = new PointsRecourdAdapter(PointsRecordActivity.this, list);
                        rvShowPointsRecord.setLayoutManager(new LinearLayoutManager(PointsRecordActivity.this));
                        rvShowPointsRecord.setAdapter(pointsRecourdAdapter);
                        pointsRecourdAdapter.notifyDataSetChanged();

                        // The balance is shown with the 分 suffix, so 120 points displays as 120分.
                        tvPointsNumber.setText(userPoints + "分");
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PointsRecordActivity.this, pointsListBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

        }
    }
}
