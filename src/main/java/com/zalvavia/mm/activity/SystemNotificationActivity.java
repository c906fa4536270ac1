/*
 * Lists system notification messages and opens a detail screen for the one tapped. onResume
 * requests the messages through sendEncryptedPostRequest and resets the stored numberSysMessage
 * count to 0. A successful response goes to updateUserSmsUI, which on the UI thread either hides
 * the list when it is empty or builds a new SystemAdapter. That adapter's click handler picks the
 * target screen from the item's notice_type. Network failures and errors are only logged, while a
 * non-200 response shows the server's message.
 */
package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.SystemAdapter;
import com.zalvavia.mm.bean.CourseDetailBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SystemNotificationBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.ArrayList;
import java.util.List;

public class SystemNotificationActivity extends BaseActivity {

    private static final String TAG = "SystemNotificationActivity";

    private ImageView ivBack;
    private RecyclerView rvSystem;
    private SystemAdapter systemAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_notification);
        // init must come before linish, which sets the click handler on the ivBack view that init
        // looks up.
        getPhoneOnlyTag();
        init();
        linish();
    }

    private void init() {
        ivBack = findViewById(R.id.iv_back);
        rvSystem = findViewById(R.id.rv_system);
    }

    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemNotificationActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //系统通知消息
        getUserSms(getPhoneUserId());
        // The unread system message counter in the userInfo preferences is reset on every visit,
        // whether or not the fetch succeeds; commit writes it synchronously.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("numberSysMessage", 0);
        edit.commit();

    }

    private void getUserSms(int userId) {
        // Only the Data object built from userId and this common block is passed to
        // sendEncryptedPostRequest as the request body.
        PublicBean publicBean = new PublicBean(deviceId, userId);

        CourseDetailBean courseDetailBean = new CourseDetailBean();
        CourseDetailBean.Data data = new CourseDetailBean.Data(userId, publicBean);
        courseDetailBean.setData(data);

        // 使用统一的加密请求方法
        sendEncryptedPostRequest(Apitool.getUserSmsUrl(), data, SystemNotificationBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {

                Log.d(TAG, "onResponse用户获取消息: " + result);

                if (result instanceof SystemNotificationBean) {
                    SystemNotificationBean systemNotificationBean = (SystemNotificationBean) result;
                    updateUserSmsUI(systemNotificationBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Failures leave the list as it was and show nothing to the user.
                Log.d(TAG, "onFailure用户获取消息: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "onError用户获取消息: " + errorMessage);

            }
        });
    }

    private void updateUserSmsUI(SystemNotificationBean systemNotificationBean) {
        if (systemNotificationBean != null) {
            if (systemNotificationBean.getCode() == 200) {
                List<SystemNotificationBean.Data> data = systemNotificationBean.getData();
                // A null list leaves the screen unchanged.
                if (data != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty list hides the RecyclerView, and nothing is shown in its
                            // place.
                            if (data.isEmpty() || data.size() == 0) {
                                rvSystem.setVisibility(View.GONE);
                                return;
                            }
                            // A new adapter and layout manager are created on every successful
                            // response, so each onResume rebuilds the list from the fresh data.
                            systemAdapter = new SystemAdapter(SystemNotificationActivity.this, data, new SystemAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // notice_type 1 opens SystemInfoActivity with the item's
                                    // content as the url extra when detail_view_mode is 1 or 2;
                                    // other modes do nothing.
                                    if (data.get(position).getNotice_type() == 1) {
                                        if (data.get(position).getDetail_view_mode() == 1) {
                                            Intent intent = new Intent(SystemNotificationActivity.this, SystemInfoActivity.class);
                                            intent.putExtra("url", data.get(position).getContent());
                                            startActivity(intent);
                                        } else if (data.get(position).getDetail_view_mode() == 2) {
                                            Intent intent = new Intent(SystemNotificationActivity.this, SystemInfoActivity.class);
                                            intent.putExtra("url", data.get(position).getContent());
                                            startActivity(intent);
                                        }
                                    } else if (data.get(position).getNotice_type() == 3) {
                                        // notice_type 3 opens CourseMessageInfoActivity with the
                                        // current user id, the course, column and plan ids, and
                                        // the play status.
                                        Intent intent = new Intent(SystemNotificationActivity.this, CourseMessageInfoActivity.class);
                                        intent.putExtra("userId",getPhoneUserId());
                                        intent.putExtra("courseId", data.get(position).getCourse_id());
                                        intent.putExtra("columnId", data.get(position).getColumn_id());
                                        intent.putExtra("columnPlaId", data.get(position).getColumn_plan_id());
                                        intent.putExtra("column_course_plan_id", data.get(position).getColumn_course_plan_id());
                                        intent.putExtra("playStatus", data.get(position).getPlayStatus());
                                        startActivity(intent);
                                    }else if (data.get(position).getNotice_type() == 4){
                                        // notice_type 4 opens RespondingToFeedbackActivity with
                                        // the feedback details; any other type is ignored.
                                        Intent intent = new Intent(SystemNotificationActivity.this, RespondingToFeedbackActivity.class);
                                        intent.putExtra("title",data.get(position).getTitle());
                                        // The images are copied into an ArrayList so the extra can
                                        // be put as a Serializable.
                                        intent.putExtra("img",new ArrayList<>(data.get(position).getImg()));
                                        intent.putExtra("time",data.get(position).getTime());
                                        intent.putExtra("feedback",data.get(position).getFeedback());
                                        startActivity(intent);
                                    }
                                }
                            });
                            LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(SystemNotificationActivity.this);
                            linearLayoutManager1.setOrientation(RecyclerView.VERTICAL);
                            rvSystem.setLayoutManager(linearLayoutManager1);
                            rvSystem.setAdapter(systemAdapter);
                            systemAdapter.notifyDataSetChanged();
                            rvSystem.setVisibility(View.VISIBLE);

                        }
                    });

                }
            } else {
                // A non-200 code shows the server's message and leaves the current list in place.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SystemNotificationActivity.this, systemNotificationBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
