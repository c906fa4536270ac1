/*
 * Shows a searchable list of service contacts fetched from the server, and opens a chat with the
 * one that is tapped. The list is requested on each resume and again after every edit of the
 * search box. Each request is an encrypted POST that carries the current search text, the phone's
 * user id and the device id. The response callback passes the parsed bean to
 * updaUserServerContactstUI. That method posts the view work to the main thread, where it either
 * hides the list, fills it with a fresh adapter, or shows the server's message.
 */
package com.zalvavia.mm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.PersonContactsAdapter;
import com.zalvavia.mm.bean.PersonContactsBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SearchBean;
import com.zalvavia.mm.tool.Apitool;

import java.util.List;

public class PersonContactsActivity extends BaseActivity {
    private static final String TAG = "PersonContactsActivity";
    private ImageView ivBack;
    private EditText etHomeSearch;
    private PersonContactsAdapter personContactsAdapter;
    private RecyclerView rvPersonContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_contacts);
        init();
        // Listeners are attached here, after init has looked up the views they use; swapping the
        // two calls would call methods on null fields.
        linish();
        getPhoneOnlyTag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume keeps the list current when the user returns from a chat; the
        // first fetch also happens here, right after onCreate.
        getUserServerContacts();
    }

    private void init() {
        rvPersonContacts = findViewById(R.id.rv_person_contacts);
        ivBack = findViewById(R.id.iv_back);
        etHomeSearch = findViewById(R.id.et_home_search);
    }

    private void linish() {
        ivBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        etHomeSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change fires its own request, so typing two characters sends two searches,
                // and an emptied box sends an empty search string.
                getUserServerContacts();
            }
        });
    }

    private void getUserServerContacts() {
        // 构建请求URL和请求体
        PublicBean publicBean = new PublicBean(deviceId, Integer.valueOf(getPhoneUserId()));
        SearchBean searchBean = new SearchBean();
        searchBean.setData(new SearchBean.Data(etHomeSearch.getText().toString(), getPhoneUserId(), publicBean));
        // 使用基类提供的方法发送请求
        sendEncryptedPostRequest(Apitool.getUserServerContactsUrl(), searchBean.getData(), PersonContactsBean.class, new BaseActivity.NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onResponse客服通讯录: " + response);
                // A response of any other type is logged above and otherwise ignored.
                if (response instanceof PersonContactsBean) {
                    PersonContactsBean personContactsBean = (PersonContactsBean) response;
                    // 在UI线程中更新UI
                    updaUserServerContactstUI(personContactsBean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure客服通讯录: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "onError客服通讯录: " + errorMessage);
            }
        });

    }


    private void updaUserServerContactstUI(PersonContactsBean personContactsBean) {
        if (personContactsBean != null) {
            // Only code 200 counts as success; a 200 with null data changes nothing on screen,
            // while any other code shows the server's message as a long toast.
            if (personContactsBean.getCode() == 200) {
                List<PersonContactsBean.Data> data = personContactsBean.getData();
                if (data != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (data.isEmpty() || data.size() == 0) {
                                // An empty result hides the list rather than clearing it, so an
                                // earlier adapter stays attached but out of view until a non-empty
                                // result comes back.
                                rvPersonContacts.setVisibility(View.GONE);
                            } else {
                                // A new adapter and layout manager are built for each non-empty
                                // result instead of the old adapter being updated.
                                personContactsAdapter = new PersonContactsAdapter(PersonContactsActivity.this, data, new PersonContactsAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        Intent intent = new Intent(PersonContactsActivity.this, ChatActivity.class);
                                        // position indexes into the same data list the adapter was
                                        // built from, so the extras sent to ChatActivity belong to
                                        // the tapped row.
                                        intent.putExtra("serviceId", data.get(position).getService_id());
                                        intent.putExtra("serviceName", data.get(position).getNickname());
                                        intent.putExtra("serviceHead", data.get(position).getHead_img());
                                        startActivity(intent);
                                    }
                                });
                                LinearLayoutManager layoutManager = new LinearLayoutManager(PersonContactsActivity.this);
                                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                rvPersonContacts.setLayoutManager(layoutManager);
                                rvPersonContacts.setAdapter(personContactsAdapter);
                                personContactsAdapter.notifyDataSetChanged();
                                rvPersonContacts.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PersonContactsActivity.this, personContactsBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
