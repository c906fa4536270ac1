package com.zalvavia.mm.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.bean.CourseMessageInfoBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.websocket.SocketClientService;

public class CourseMessageInfoActivity extends BaseActivity {
    private int columnId;
    private int columnPlaId;
    private int identification;

    private LinearLayout llNoInvalidVideo, llInvalidVideo;
    private TextView tvToast, tvToastId;

    private CourseMessageInfoBean courseMessageInfoBean;
    private SocketClientService sClientService;

    /**
     * 获取课程详情
     *
     * @param user_id          用户ID
     * @param id 课程ID
     */
    private void getCourseDetail(Integer user_id, Integer id) {
        PublicBean publicBean = new PublicBean(deviceId, user_id);
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setData(new UserInfoBean.Data(user_id, id, publicBean));

        sendEncryptedPostRequest(
                Apitool.getCourseMessageInfoUrl(),
                userInfoBean.getData(),
                CourseMessageInfoBean.class,
                new NetworkCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.d("CourseMessageInfoActivity", "onResponse获取课程详情: " + response);
                        // Any other response type is ignored, so nothing is shown, saved or sent
                        // to the service.
                        if (response instanceof CourseMessageInfoBean) {
                            courseMessageInfoBean = (CourseMessageInfoBean) response;
                            updateCourseDetailUI(courseMessageInfoBean);

                            // 保存参数到SharedPreferences
                            saveCourseParamsToSP();

                            // 通知已连接的WebSocket服务，未连接时绑定服务
                            if (sClientService != null) {
                                sClientService.notifyParamsReady();
                            } else {
                                bindService();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d("CourseMessageInfoActivity", "onFailure获取课程详情: " + e.getMessage());
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d("CourseMessageInfoActivity", "onError获取课程详情: " + errorMessage);
                        // Views may only be touched on the main thread, so every UI change here is
                        // posted through runOnUiThread.
                        runOnUiThread(() -> {
                            Toast.makeText(CourseMessageInfoActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                            tvToast.setText(errorMessage);
                            tvToastId.setText("ID:" + identification);
                            llInvalidVideo.setVisibility(View.VISIBLE);
                            llNoInvalidVideo.setVisibility(View.GONE);
                            llInvalidVideo.setBackgroundColor(Color.RED);
                            // Raises the error layout above its siblings and relayouts so the red
                            // notice is not hidden.
                            llInvalidVideo.bringToFront();
                            llInvalidVideo.requestLayout();
                        });
                    }
                });
    }

    /**
     * Nothing is written when the bean or its data is null, so keys from an earlier course stay in
     * place.
     */
    private void saveCourseParamsToSP() {
        if (courseMessageInfoBean != null && courseMessageInfoBean.getData() != null) {
            SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // 存储必要参数（使用单独的key存储每个参数）
            editor.putInt("id", courseMessageInfoBean.getData().getId());
            // Column ids come from this activity's fields, while the other ids come from the
            // response.
            editor.putInt("column_id", columnId);
            editor.putInt("column_plan_id", columnPlaId);
            editor.putInt("column_course_plan_id", courseMessageInfoBean.getData().getColumn_course_plan_id());
            // This screen always stores column type 1.
            editor.putInt("column_type", 1);

            Log.e("CourseMessageInfoActivity", "总时长5saveCourseParamsToSP: " + courseMessageInfoBean.getData().getResource_total_times());
            //如果大于6000的话需要转换/1000
            if (courseMessageInfoBean.getData().getResource_total_times() > 6000) {
                editor.putInt("videoAllTime", courseMessageInfoBean.getData().getResource_total_times() / 1000);
            } else {
                editor.putInt("videoAllTime", courseMessageInfoBean.getData().getResource_total_times());
            }

            // commit() writes synchronously, so the keys are already stored when the callback goes
            // on to notify or bind the WebSocket service.
            editor.commit();
        }
    }

}
