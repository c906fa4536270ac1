/*
 * Shows course search results for the text passed in the "search" extra and lets the user refine
 * that text in place. Typing restarts a one-second debounce through searchHandler and
 * searchRunnable. The keyboard search action runs getSearch at once. Clearing the field or tapping
 * ivCannel closes the screen. Each getSearch call first records the trimmed keyword in a JSON list
 * kept in SharedPreferences, then posts an encrypted request; its SearchResultBean response drives
 * updaSearchResultUI, which fills a two-column grid or shows the empty-state layout. Any pending
 * search is cancelled in onDestroy, so a delayed callback can't run after the activity is gone.
 */
package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.SearchClassAdapter;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.SearchBean;
import com.zalvavia.mm.bean.SearchHistoryBean;
import com.zalvavia.mm.bean.SearchResultBean;
import com.zalvavia.mm.tool.Apitool;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * deviceId, getPhoneUserId, getPhoneOnlyTag, sendEncryptedPostRequest, SafeClickListener and
 * NetworkCallback all come from BaseActivity, and the network callbacks feed the result methods
 * below.
 */
public class SearchResultActivity extends BaseActivity {
    private static final String TAG = "SearchResultActivity";
    private ImageView ivCannel;
    private EditText etHomeSearch;
    private RecyclerView rvClass;
    private SearchClassAdapter searchClassAdapter;
    private ImageView ivBack;
    private String keyword;
    private LinearLayout llNoLiveBroadcast;

    // 搜索历史相关字段
    private List<SearchHistoryBean> searchHistoryList = new ArrayList<>();
    /**
     * SharedPreferences file and key under which saveSearchHistory keeps the history as a
     * Gson-serialized list, newest first.
     */
    private static final String SP_SEARCH_HISTORY = "search_history";
    private static final String KEY_HISTORY_LIST = "history_list";
    /**
     * Upper bound on stored entries: once 10 are kept, saving an 11th distinct keyword drops the
     * oldest one.
     */
    private static final int MAX_HISTORY_SIZE = 10;
    private Gson gson = new Gson();
    /**
     * Holds the most recently scheduled delayed search, so the next keystroke, an emptied field or
     * onDestroy can cancel it.
     */
    private Runnable searchRunnable;
    /**
     * Created during field initialisation on the main thread, so its no-argument constructor binds
     * it to the main looper and posted searches run on the UI thread.
     */
    private Handler searchHandler = new Handler();
    /**
     * Debounce window. If "ab" and then "abc" are typed within 1000 ms, the first scheduled search
     * is removed, and only "abc" is searched one second after the last keystroke.
     */
    private static final int SEARCH_DELAY_MS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        // init must run before linish, because the listeners attach to the views that init looks
        // up.
        init();
        linish();
        getPhoneOnlyTag();

        String search = getIntent().getStringExtra("search");
        // setText runs the watcher added in linish, which schedules a further delayed search for
        // non-blank text or closes the screen for blank text; the direct getSearch call then
        // searches immediately.
        etHomeSearch.setText(search);
        getSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void init() {
        ivBack = findViewById(R.id.iv_back);
        etHomeSearch = findViewById(R.id.et_home_search);
        rvClass = findViewById(R.id.rv_class);
        ivCannel = findViewById(R.id.iv_cannel);
        llNoLiveBroadcast = findViewById(R.id.ll_no_live_broadcast);
    }

    private void linish() {
        ivBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
            }
        });
        ivCannel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                finish();
                // Passing 0 for both animations closes the screen without a transition, as the
                // emptied-field path below also does.
                overridePendingTransition(0, 0);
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
                // 控制清空按钮显示
                ivCannel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);

                // 输入为空时直接关闭页面
                if (s.toString().trim().isEmpty()) {
                    // 清除未执行的搜索任务
                    if (searchRunnable != null) {
                        searchHandler.removeCallbacks(searchRunnable);
                    }
                    // An emptied field, whether from deleting characters or from setText with
                    // blank text, closes the screen. The pending search is cancelled first so it
                    // can't fire for a finishing activity.
                    finish();
                    overridePendingTransition(0, 0);
                    return;
                }

                // 只有输入非空时才更新搜索和历史记录
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }
                // A fresh runnable is created for each edit; only the latest one stays scheduled,
                // because the previous one was removed just above.
                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        getSearch();
                    }
                };
                searchHandler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
            }
        });

        // 回车键触发搜索时保存历史
        etHomeSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed. Returning false for any other action
                // leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = etHomeSearch.getText().toString().trim();
                    getSearch();
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchHandler != null && searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        }
    }

    //首页直播搜索接口
    private void getSearch() {
        // The keyword is trimmed, so input made only of spaces gets the toast and sends no request
        // and saves no history.
        keyword = etHomeSearch.getText().toString().trim();
        if (keyword.isEmpty()) {
            Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // 保存最新的搜索历史
        saveSearchHistory(keyword); // 无论是否新内容都保存（保持最新性）

        // History is saved before the request is sent, so a keyword is recorded even when the
        // request fails. The Data object carries the field text as typed, the user id, the public
        // device parameters and the platform tag "android".
        PublicBean publicBean = new PublicBean(deviceId, getPhoneUserId());
        SearchBean searchBean = new SearchBean();
        searchBean.setData(new SearchBean.Data(etHomeSearch.getText().toString(), getPhoneUserId(), publicBean, "android"));
        // The response is parsed into SearchResultBean, and only that type reaches
        // updaSearchResultUI. Failures and errors are only logged, leaving the previous results on
        // screen.
        sendEncryptedPostRequest(Apitool.getSearchUrl(), searchBean.getData(), SearchResultBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse首页搜索: " + result);
                if (result instanceof SearchResultBean) {
                    SearchResultBean bean = (SearchResultBean) result;
                    updaSearchResultUI(bean);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure首页搜索: " + e.getMessage());
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "onError首页搜索: " + errorMessage);
            }
        });

    }

    /**
     * A null bean or a missing series list shows the empty state. A 200 code with a non-empty list
     * builds a fresh adapter and grid. Any other code only toasts the server message and leaves
     * the current views unchanged.
     */
    private void updaSearchResultUI(SearchResultBean searchResultBean) {
        if (searchResultBean != null) {
            if (searchResultBean.getCode() == 200) {

                List<SearchResultBean.Data.SeriesCourse> data = searchResultBean.getData().getSeries_course();
                if (data != null) {
                    // The view changes go through runOnUiThread so they run on the main thread,
                    // whichever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (data.isEmpty() || data.size() == 0) {
                                llNoLiveBroadcast.setVisibility(View.VISIBLE);
                                if (rvClass != null)
                                    rvClass.setVisibility(View.GONE);
                            } else {

                                // A new adapter is built for every result set. Its click listener
                                // reads from the same data list, so the clicked position maps
                                // directly to the series shown there.
                                searchClassAdapter = new SearchClassAdapter(SearchResultActivity.this, data, new SearchClassAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        Intent intent = new Intent(SearchResultActivity.this, SeriesLessonsMessageInfoActivity.class);
                                        // Hands the tapped item's series column id to the detail
                                        // screen under the "seriesId" extra.
                                        intent.putExtra("seriesId", data.get(position).getSeries_column_id());
                                        startActivity(intent);
                                    }
                                });

                                // Two columns in a vertically scrolling grid: with 5 results, the
                                // grid shows three rows, and the last row has one item.
                                GridLayoutManager gridLayoutManager = new GridLayoutManager(SearchResultActivity.this, 2);
                                gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
                                rvClass.setLayoutManager(gridLayoutManager);
                                rvClass.setAdapter(searchClassAdapter);
                                searchClassAdapter.notifyDataSetChanged();
                                rvClass.setVisibility(View.VISIBLE);
                                llNoLiveBroadcast.setVisibility(View.GONE);
                            }

                        }
                    });

                } else {
                    llNoLiveBroadcast.setVisibility(View.VISIBLE);
                    if (rvClass != null)
                        rvClass.setVisibility(View.GONE);
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SearchResultActivity.this, searchResultBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }
        } else {
            llNoLiveBroadcast.setVisibility(View.VISIBLE);
            if (rvClass != null)
                rvClass.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the soft keyboard through the focused view's window token. With no focused view there
     * is no token, so the method does nothing.
     */
    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();

        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reads the stored list, moves a matching keyword to the front or inserts a new entry there,
     * trims the list to MAX_HISTORY_SIZE and writes it back. For example, with stored [b, a],
     * saving "a" gives [a, b] with a's timestamp refreshed.
     */
    private void saveSearchHistory(String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) return;
        Log.d(TAG, "保存搜索历史: " + keyword);

        SharedPreferences sp = getSharedPreferences(SP_SEARCH_HISTORY, Context.MODE_PRIVATE);
        // The empty-string default means nothing has been stored yet, so parsing is skipped and
        // the list starts empty.
        String historyJson = sp.getString(KEY_HISTORY_LIST, "");
        List<SearchHistoryBean> historyList = new ArrayList<>();
        if (!historyJson.isEmpty()) {
            try {
                Type type = new TypeToken<List<SearchHistoryBean>>() {
                }.getType();
                List<SearchHistoryBean> savedList = gson.fromJson(historyJson, type);
                if (savedList != null) historyList.addAll(savedList);
            } catch (Exception e) {
                // If the stored JSON can't be parsed, the list stays empty, so the write below
                // replaces the old history with just this keyword.
                Log.e(TAG, "加载历史记录失败: " + e.getMessage());
            }
        }

        // 检查是否已存在，存在则移到首位
        boolean isExist = false;
        for (int i = 0; i < historyList.size(); i++) {
            // The match uses equals, so it is exact and case-sensitive: "Java" and "java" are kept
            // as separate entries.
            if (historyList.get(i).getKeyword().equals(keyword)) {
                SearchHistoryBean existingBean = historyList.remove(i);
                existingBean.setTimestamp(System.currentTimeMillis());
                historyList.add(0, existingBean);
                isExist = true;
                break;
            }
        }

        // 不存在则新增
        if (!isExist) {
            SearchHistoryBean newBean = new SearchHistoryBean(keyword);
            newBean.setTimestamp(System.currentTimeMillis());
            historyList.add(0, newBean);
        }

        // 限制历史记录数量
        if (historyList.size() > MAX_HISTORY_SIZE) {
            // subList returns a view over the first ten entries. With 11 entries, the eleventh and
            // oldest is dropped, and the view is serialized right away.
            historyList = historyList.subList(0, MAX_HISTORY_SIZE);
        }

        // 保存到本地
        try {
            String newHistoryJson = gson.toJson(historyList);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_HISTORY_LIST, newHistoryJson);
            // apply writes in the background and reports no result, so the success log only means
            // the write was queued.
            editor.apply();
            Log.d(TAG, "保存历史记录成功，数量: " + historyList.size());
        } catch (Exception e) {
            Log.e(TAG, "保存历史记录失败: " + e.getMessage());
        }
    }

    /**
     * Serializes the in-memory searchHistoryList under the same file and key, replacing the list
     * that saveSearchHistory keeps there.
     */
    private void saveHistoryToLocal() {
        try {
            String json = gson.toJson(searchHistoryList);
            SharedPreferences sp = getSharedPreferences(SP_SEARCH_HISTORY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_HISTORY_LIST, json);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "保存搜索历史失败: " + e.getMessage());
        }
    }

}
