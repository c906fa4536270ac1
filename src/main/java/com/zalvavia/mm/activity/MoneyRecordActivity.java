/*
 * Shows the user's red-envelope record. On every resume it reads the stored user ID, posts a
 * request for the record and, on a code-200 reply, shows the returned transfer amount sum and
 * lists the returned entries. View updates from the network callback go through runOnUiThread. The
 * sum is kept in userPoints so the depositing button can pass it on to DepositingActivity.
 */
package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.MoneyRecourdAdapter;
import com.zalvavia.mm.bean.CourseDetailBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.RedMoneyListBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.List;

public class MoneyRecordActivity extends BaseActivity {
    private static final String TAG = "MoneyRecordActivity";
    private RelativeLayout rlBack;
    private TextView tvDepositing,tvPointsNumber;
    private RecyclerView rvShowPointsRecord;
    /**
     * Holds the transfer amount sum from the last successful reply. It stays null until one
     * arrives, and a click before then passes that null to DepositingActivity.
     */
    private String userPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_record);
        // This runs in onCreate, so it comes before the first request, which onResume sends.
        getPhoneOnlyTag();
        rlBack = findViewById(R.id.rl_back);
        tvPointsNumber = findViewById(R.id.tv_points_number);
        rvShowPointsRecord = findViewById(R.id.rv_show_points_record);
        tvDepositing = findViewById(R.id.tv_depositing);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvDepositing.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(MoneyRecordActivity.this, DepositingActivity.class);
                // Sends the latest sum under the "RedEnvelopeRecord" key. The value is read at
                // click time, so it reflects whatever reply has arrived by then.
                intent.putExtra("RedEnvelopeRecord", userPoints);
                startActivity(intent);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The ID is read again on every resume, so the record reloads when the user returns from
        // DepositingActivity. A missing ID reads as 0, and then no request is sent and the views
        // keep their layout defaults.
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        int userId = sharedPreferences.getInt("ID", 0);
        if (userId != 0) {
            getPoints(userId);
        }
    }

    private void getPoints(int userId) {
        // The request body is the Data object built from the user ID and a PublicBean of deviceId
        // and user ID; the CourseDetailBean wrapper only holds it until getData() hands it over.
        PublicBean publicBean = new PublicBean(deviceId, userId);
        CourseDetailBean courseDetailBean = new CourseDetailBean();
        courseDetailBean.setData(new CourseDetailBean.Data(userId,publicBean));
        
        sendEncryptedPostRequest(
            Apitool.getRedEnvelopeRecordUrl(),
            courseDetailBean.getData(),
            RedMoneyListBean.class,
            new NetworkCallback() {
                @Override
                public void onSuccess(Object result) {
                    Log.d(TAG, "onResponse用户领取红包记录: " + result);
                    // A result of any other type is ignored, leaving the screen unchanged.
                    if (result instanceof RedMoneyListBean) {
                        RedMoneyListBean moneyListBean = (RedMoneyListBean) result;
                        updatePointsUI(moneyListBean);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // Failures and errors are only logged; the amount and list keep whatever they
                    // showed before.
                    Log.d(TAG, "onFailure用户领取红包记录: " + e.getMessage());
                }

                @Override
                public void onError(String errorMessage) {
                    Log.d(TAG, "onError用户领取红包记录: " + errorMessage);
                }
            }
        );
    }

    private void updatePointsUI(RedMoneyListBean redMoneyListBean) {
        if (redMoneyListBean != null) {
            // Only code 200 fills the views; any other code shows the server's message as a long
            // toast.
            if (redMoneyListBean.getCode() == 200) {
                // The sum is stored in the field before the UI post so that the click handler sees
                // it.
                userPoints = redMoneyListBean.getData().getTransfer_amount_sum();
                List list = redMoneyListBean.getData().getList();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tvPointsNumber != null) {
                            tvPointsNumber.setText(userPoints);
                        }
                        if (rvShowPointsRecord != null) {
                            // Each successful reply builds a new adapter and layout manager,
                            // replacing the previous list instead of appending to it.
                            MoneyRecourdAdapter adapter = new MoneyRecourdAdapter(MoneyRecordActivity.this, list);
                            rvShowPointsRecord.setLayoutManager(new LinearLayoutManager(MoneyRecordActivity.this));
                            rvShowPointsRecord.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MoneyRecordActivity.this, redMoneyListBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
