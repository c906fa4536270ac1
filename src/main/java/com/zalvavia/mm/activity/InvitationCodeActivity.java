/*
 * Lists the user's binding history and lets the user bind a new activation code. Each onResume
 * posts the user id to the history endpoint. A code 200 reply with data gets a new adapter over
 * that data; any other reply shows the empty view. The write-code button opens
 * InvitationCodeDialog, and the confirmed input goes to BindActivationCode. That method shows the
 * outcome as a toast and then reloads the history, so a newly bound code appears.
 */
package com.zalvavia.mm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.InvitationCodeHistoryAdapter;
import com.zalvavia.mm.bean.ChangeWxBean;
import com.zalvavia.mm.bean.InvitationCodeBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.UseInviteCodeBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.dialog.InvitationCodeDialog;
import com.zalvavia.mm.tool.Apitool;

public class InvitationCodeActivity extends BaseActivity {
    private static final String TAG = "InvitationCodeActivity";
    private ImageView ivBack;
    private TextView tvWriteCode;
    private RecyclerView rvInvitationHistory;
    private LinearLayout llNoLiveBroadcast;

    private InvitationCodeHistoryAdapter invitationCodeHistoryAdapter;

    private  AlertDialog  activationCodeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_code);

        // init binds the views that linish then attaches click handlers to, so this order is
        // required.
        init();
        linish();
        getPhoneOnlyTag();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume, so returning from another screen refreshes the history list.
        getUserServiceShere();
    }

    private void init() {
        ivBack = findViewById(R.id.iv_back);

        tvWriteCode = findViewById(R.id.tv_write_code);
        rvInvitationHistory = findViewById(R.id.rv_invitation_history);
        llNoLiveBroadcast = findViewById(R.id.ll_no_live_broadcast);
    }

    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvWriteCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivationCode();
            }
        });


    }

    private void getUserServiceShere() {
        // 构建请求对象
        PublicBean common = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));
        UserInfoBean userInfoBean = new UserInfoBean();
        UserInfoBean.Data mData = new UserInfoBean.Data(Integer.valueOf(getPhoneUserId()), common);
        userInfoBean.setData(mData);

        String url = Apitool.getUserServiceShereUrl();

        // Only the inner Data object is posted; the UserInfoBean wrapper is used just to assemble
        // it.
        sendEncryptedPostRequest(url, userInfoBean.getData(), InvitationCodeBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "onResponse用户申请绑定期记录: " + data);
                if (data instanceof InvitationCodeBean) {
                    InvitationCodeBean invitationCodeBean = (InvitationCodeBean) data;
                    updatetUserServiceShereUI(invitationCodeBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Failures are only logged; the list keeps whatever it showed before.
                Log.d(TAG, "onFailure用户申请绑定期记录: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError用户申请绑定期记录: " + error);
            }
        });


    }

    private void updatetUserServiceShereUI(InvitationCodeBean invitationCodeBean) {

        // A null reply changes nothing on screen.
        if (invitationCodeBean != null) {
            if (invitationCodeBean.getCode() == 200 && invitationCodeBean.getData() != null) {
                // 成功获取数据，设置到Adapter
                invitationCodeHistoryAdapter = new InvitationCodeHistoryAdapter(this, invitationCodeBean.getData());

                // 设置RecyclerView
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                rvInvitationHistory.setLayoutManager(layoutManager);
                rvInvitationHistory.setAdapter(invitationCodeHistoryAdapter);

                // 通知适配器数据变化
                invitationCodeHistoryAdapter.notifyDataSetChanged();
                llNoLiveBroadcast.setVisibility(View.GONE);
                rvInvitationHistory.setVisibility(View.VISIBLE);
            } else {
                // 没有数据显示空视图
                llNoLiveBroadcast.setVisibility(View.VISIBLE);
                rvInvitationHistory.setVisibility(View.GONE);

            }
        }
    }

    private void getActivationCode() {
         new  InvitationCodeDialog (this)
                .setHint("请输入")
                .setOnConfirmListener(new InvitationCodeDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(String input) {
                        // 绑定输入的激活码
                        BindActivationCode(getPhoneUserId(), input);
                    }
                })
                .show();
    }

    private void BindActivationCode(int userId, String  inviteCode) {

        // 构建请求对象
        PublicBean common = new PublicBean(deviceId, Integer.valueOf(userId));
        UseInviteCodeBean useInviteCodeBean = new UseInviteCodeBean();
        UseInviteCodeBean.Data mData = new UseInviteCodeBean.Data(userId, inviteCode, common);
        useInviteCodeBean.setData(mData);

        String url = Apitool.getUseInviteCodeUrl();

        sendEncryptedPostRequest(url, useInviteCodeBean.getData(), ChangeWxBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "onResponse激活码绑定: " + data);
                if (data instanceof ChangeWxBean) {
                    ChangeWxBean changeWxBean =  (ChangeWxBean)data;
                    if ( changeWxBean != null){
                        // Three outcomes: 200 confirms the binding, 20053 shows the server message
                        // and moves to ColumnClassActivity, and any other code shows the server
                        // message.
                        Integer code = changeWxBean.getCode();
                        if (code  ==  200){
                            showLongToast("你的激活码已成功绑定");
                        }else if (code ==  20053){
                            Toast.makeText( InvitationCodeActivity.this, changeWxBean.getMessage(), Toast.LENGTH_LONG).show();
                            startActivity(new Intent(InvitationCodeActivity.this, ColumnClassActivity.class));
                            finish();
                        }else {
                            showLongToast(changeWxBean.getMessage());
                        }
                        // Runs after every reply of the expected type, even after finish() in the
                        // 20053 branch, so the history request is still sent.
                        getUserServiceShere();
                    }

                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure激活码绑定: " + e.getMessage());
                // The user sees no message for a failure or an error, only a log line, but the
                // history is still reloaded.
                getUserServiceShere();
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError激活码绑定: " + error);
                getUserServiceShere();
            }
        });


    }

}
