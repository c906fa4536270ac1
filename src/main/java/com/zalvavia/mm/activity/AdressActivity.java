/*
 * Shows the user's delivery addresses in a list and lets them add, edit or delete one. The list is
 * fetched in onResume through the base-class request helper, so it loads on first show and again
 * whenever the user returns from NewAddressActivity. Each successful load builds a fresh
 * AddressAdapter whose edit and delete callbacks read from that same response. Deleting posts the
 * address id and, on code 200, reloads the list. Add and edit both open NewAddressActivity, told
 * apart by the "type" extra: 2 for a new address, 1 for editing one.
 */
package com.zalvavia.mm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.AddressAdapter;
import com.zalvavia.mm.bean.AddressDeletBean;
import com.zalvavia.mm.bean.AddressListResultBean;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.UserInfoBean;
import com.zalvavia.mm.tool.Apitool;

public class AdressActivity extends BaseActivity {
    private ImageView ivBack;
    private RecyclerView rvAddress;
    private AddressAdapter addressAdapter;
    private LinearLayout llAddAddress;
    private static final String TAG = "AdressActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adress);
        // Runs before the views are bound and before onResume sends the first address request.
        getPhoneOnlyTag();
        init();
        // Listeners are attached after init() because they need the views it looks up.
        linish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list after the add or edit screen
        // closes, so a saved address appears without any result passing back.
        getAddressList();
    }

    private void init() {
        ivBack = findViewById(R.id.iv_back);
        rvAddress = findViewById(R.id.rv_address);
        llAddAddress = findViewById(R.id.ll_add_address);
    }

    private void linish() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        llAddAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new address opens the form with only the type extra and no address fields.
                Intent intent = new Intent(AdressActivity.this, NewAddressActivity.class);
                // 使用一个固定值2来设置Intent，并通过这个Intent传递的数据来区分不同的操作
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });

    }

    /**
     * Fetches the address list and rebinds the RecyclerView; getPhoneUserId() is parsed with
     * Integer.valueOf, so a non-numeric id throws NumberFormatException before any request is
     * sent.
     */
    private void getAddressList() {
        // 1. 构建请求参数
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));
        // The user id is sent twice, inside PublicBean and as the Data's own id.
        UserInfoBean.Data data = new UserInfoBean.Data(Integer.valueOf(getPhoneUserId()), publicBean);

        // 2. 使用基类方法发送请求
        sendEncryptedPostRequest(
                Apitool.getAddressListUrl(),
                data,
                AddressListResultBean.class,
                new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "用户收货地址: " + data.toString());
                        // A result of any other type is dropped with no message.
                        if (data instanceof AddressListResultBean) {
                            AddressListResultBean addressListResultBean = (AddressListResultBean) data;
                            // Only code 200 counts as success; any other code shows the server's
                            // message and leaves the previously bound list on screen.
                            if (addressListResultBean.getCode() == 200) {

                                // A new adapter is made on every load; its callbacks index into
                                // this response's list, so a position always refers to the list
                                // the adapter was given.
                                addressAdapter = new AddressAdapter(AdressActivity.this, addressListResultBean.getData(), new AddressAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemEditClick(View view, int position) {
                                        Intent intent = new Intent(AdressActivity.this, NewAddressActivity.class);
                                        // Every field of the tapped address goes into extras so
                                        // the edit form can be prefilled, and the district code
                                        // travels with the names.
                                        intent.putExtra("address_name", addressListResultBean.getData().get(position).getReceiver_name());
                                        intent.putExtra("address_phone", addressListResultBean.getData().get(position).getReceiver_phone());
                                        intent.putExtra("address_province_name", addressListResultBean.getData().get(position).getProvince_name());
                                        intent.putExtra("address_city_name", addressListResultBean.getData().get(position).getCity_name());
                                        intent.putExtra("address_district_name", addressListResultBean.getData().get(position).getDistrict_name());
                                        intent.putExtra("address_detail_name", addressListResultBean.getData().get(position).getDetail_address());
                                        intent.putExtra("address_is_default", addressListResultBean.getData().get(position).getIs_default());
                                                                                                intent.putExtra("address_district_code",addressListResultBean.getData().get(position).getDistrict_code());
                                        // The id is sent as a String by appending empty text,
                                        // while the delete path passes it as an int.
                                        intent.putExtra("address_id", addressListResultBean.getData().get(position).getId() + "");
                                        // 使用一个固定值1来设置Intent，并通过这个Intent传递的数据来区分不同的操作
                                        intent.putExtra("type", 1);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onItemDelClick(View view, int position) {
                                        // Deletes by server id, not by list position; the rows
                                        // change only after the server confirms.
                                        getAddressDelet(addressListResultBean.getData().get(position).getId());
                                    }

                                });
                                rvAddress.setLayoutManager(new LinearLayoutManager(AdressActivity.this));
                                rvAddress.setAdapter(addressAdapter);


                            } else {
                                Toast.makeText(AdressActivity.this, addressListResultBean.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Both failure paths log and show a long toast: onFailure gets an
                        // exception, onError a message string.
                        Log.d(TAG, "用户收货地址: " + e.getMessage());
                        Toast.makeText(AdressActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(String message) {
                        Log.d(TAG, "用户收货地址: " + message);
                        Toast.makeText(AdressActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * Sends a delete request for one address id, built with the same PublicBean as the list
     * request.
     */
    private void getAddressDelet(int id) {
        // 1. 构建请求参数
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));
        AddressDeletBean addressDeletBean = new AddressDeletBean(publicBean, id);
        // 2. 使用基类方法发送请求
        sendEncryptedPostRequest(
                Apitool.getAddressDeletUrl(),
                addressDeletBean,
                CommentSuccessBean.class,
                new NetworkCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "删除用户收货地址: " + data.toString());
                        if (data instanceof CommentSuccessBean) {
                            CommentSuccessBean commentSuccessBean = (CommentSuccessBean) data;
                            if (commentSuccessBean.getCode() == 200) {
                                Toast.makeText(AdressActivity.this, "删除成功", Toast.LENGTH_LONG).show();
                                // Reloading rebuilds the adapter from fresh server data, so the
                                // removed row disappears.
                                getAddressList();
                            } else {
                                Toast.makeText(AdressActivity.this, commentSuccessBean.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "删除用户收货地址: " + e.getMessage());
                        Toast.makeText(AdressActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(String message) {
                        Log.d(TAG, "删除用户收货地址: " + message);
                        Toast.makeText(AdressActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }
        );
    }
}
