/*
 * Shows the current user's feedback entries in a vertical list. onCreate binds the views and calls
 * getPhoneOnlyTag. Each onResume reads the user id saved under "ID" in the userInfo preferences
 * and, when that id is not 0, requests the list. getFeedBackList sends a FeedBackBean built from
 * the id and deviceId through sendEncryptedPostRequest. updateFeedBackUI then either fills the
 * RecyclerView or shows the server message.
 */
package com.zalvavia.mm.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.FeedBackListAdapter;
import com.zalvavia.mm.bean.FeedBackBean;
import com.zalvavia.mm.bean.FeedBackListBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.List;

/**
 * 我的反馈列表
 */
public class FeedBackInfoActivity extends BaseActivity {
    private static final String TAG = "FeedBackInfoActivity";

    private RecyclerView rvFeedBack;
    private int userId;
    private LinearLayout llBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: 开始执行");
        setContentView(R.layout.activity_feed_back_info);
        Log.d(TAG, "onCreate: 视图设置完成");
        initView();
        //获取设备唯一标识
        getPhoneOnlyTag();

    }

    @Override
    public void onResume() {
        // Requesting here rather than in onCreate reloads the list every time the screen comes
        // back to the front.
        super.onResume();

        // 从SharedPreferences获取用户ID
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        // 0 is both the default when nothing is saved and the value that blocks the request, so a
        // user with no saved id gets no request and an empty list.
        int userId = sharedPreferences.getInt("ID", 0);

        if (userId != 0) {
            getFeedBackList(userId);
        }
    }

    private void initView() {
        Log.d(TAG, "initView: 开始初始化视图");
        rvFeedBack = findViewById(R.id.rv_feed_back);
        llBack = findViewById(R.id.ll_back);

        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Log.d(TAG, "initView: 准备调用网络请求");

    }

    /**
     * 获取反馈列表
     */
    private void getFeedBackList(Integer userId) {
        // 创建PublicBean对象
        PublicBean publicBean = new PublicBean(deviceId, userId);
        //创建请求对象
        FeedBackBean feedBackRequest = new FeedBackBean();
        // 设置数据
        FeedBackBean.Data data = new FeedBackBean.Data(userId, publicBean);
        feedBackRequest.setData(data);

        //API网址
        String url = Apitool.getFeedBackListUrl();
        //传递参数并且开始请求
        sendEncryptedPostRequest(url, feedBackRequest.getData(), FeedBackListBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse获取用户反馈列表: "+result);
                if (result instanceof FeedBackListBean) {
                    FeedBackListBean feedBackListBean = (FeedBackListBean) result;
                    updateFeedBackUI(feedBackListBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure获取用户反馈列表: "+e.getMessage());

            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError获取用户反馈列表: "+error);

            }
        });

    }

    /**
     * A null bean does nothing. Code 200 shows the data, and any other code shows the server
     * message as a long toast; both run on the main thread through runOnUiThread.
     */
    private void updateFeedBackUI(FeedBackListBean feedBackListBean) {
        if (feedBackListBean != null) {
            if (feedBackListBean.getCode() == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<FeedBackListBean.Data> data = feedBackListBean.getData();
                        // Each successful load builds a new adapter and layout manager, which
                        // replaces what the list showed before, so repeated resumes do not add the
                        // entries again.
                        FeedBackListAdapter adapter = new FeedBackListAdapter(FeedBackInfoActivity.this, data);
                        rvFeedBack.setLayoutManager(new LinearLayoutManager(FeedBackInfoActivity.this));
                        rvFeedBack.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FeedBackInfoActivity.this, feedBackListBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

}
