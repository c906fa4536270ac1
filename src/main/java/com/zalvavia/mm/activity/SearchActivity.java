/*
 * Runs the search screen. The user's query goes from the text box to SearchResultActivity under
 * the "search" extra, sent by the keyboard search action or the search button. Past keywords are
 * kept as Gson JSON in SharedPreferences and shown as wrapping chips. loadSearchHistory refills
 * the shared searchHistoryList, hands it to the adapter and schedules calculateFlexboxLayout. That
 * method measures keyword widths to find how many chips fit in two rows, keeping room on row two
 * for the expand button. The collapse callback, a throttled global layout listener and onResume
 * rerun that measurement, and the isCalculating flag lets only one run be pending at a time.
 */
package com.zalvavia.mm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.SearchClassAdapter;
import com.zalvavia.mm.adapter.SearchHistoryAdapter;
import com.zalvavia.mm.bean.SearchHistoryBean;
import com.zalvavia.mm.dialog.DelDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {
    private static final String TAG = "SearchActivity";
    private ImageView ivDel;
    private ImageView ivBack;
    private TextView tvSearchButton;
    private EditText etHomeSearch;
    private RecyclerView rvClass;
    private RecyclerView rvSearchHistory;
    private SearchClassAdapter searchClassAdapter;
    private SearchHistoryAdapter searchHistoryAdapter;
    private String searchMessage;
    /**
     * The same list instance is passed to the adapter's setData and read by
     * calculateFlexboxLayout; it is cleared and refilled in place rather than replaced.
     */
    private List<SearchHistoryBean> searchHistoryList = new ArrayList<>();
    private RelativeLayout rlHistory;
    private LinearLayout llNoLiveBroadcast;

    // 最大缓存条数10条
    private static final int MAX_HISTORY_SIZE = 10;
    private static final String SP_SEARCH_HISTORY = "search_history";
    private static final String KEY_HISTORY_LIST = "history_list";
    private Gson gson = new Gson();
    /**
     * True from the moment calculateFlexboxLayout posts its work until that posted block finishes,
     * or until its delayed retry starts when the view has no width yet. Calls arriving in between
     * are dropped instead of queued.
     */
    private boolean isCalculating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // init must run before linish, since linish attaches listeners to the views init looks up.
        init();
        linish();
        getPhoneOnlyTag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "SearchActivity onResume");

        // 清空搜索输入框
        if (etHomeSearch != null) {
            // Clearing the box on every return means a query never survives a trip to the result
            // screen and back; afterTextChanged then resets searchMessage to "" as well.
            etHomeSearch.setText("");
        }

        // 每次返回页面时重新加载历史记录
        loadSearchHistory();

        // 在页面恢复时也尝试计算一次布局
        if (rvSearchHistory != null) {
            // The 100 ms delay gives the reloaded list a chance to be laid out. loadSearchHistory
            // also posts a calculation, and the isCalculating flag drops whichever one arrives
            // while another is pending.
            rvSearchHistory.postDelayed(() -> {
                Log.d(TAG, "延迟计算初始布局");
                calculateFlexboxLayout();
            }, 100);
        }
    }

    private void init() {
        ivDel = findViewById(R.id.iv_del);
        ivBack = findViewById(R.id.iv_back);
        tvSearchButton = findViewById(R.id.tv_search_button);
        etHomeSearch = findViewById(R.id.et_home_search);
        rvClass = findViewById(R.id.rv_class);
        rvSearchHistory = findViewById(R.id.rv_search_history);
        llNoLiveBroadcast = findViewById(R.id.ll_no_live_broadcast);
        rlHistory = findViewById(R.id.rl_history);

        // Runs on every layout pass of the history list. lastCallTime allows at most one
        // calculation per 500 ms: passes at 0, 200 and 600 ms after a call trigger calculations
        // only at 0 and 600.
        rvSearchHistory.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private long lastCallTime = 0;
            private static final long MIN_INTERVAL_MS = 500;

            @Override
            public void onGlobalLayout() {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastCallTime > MIN_INTERVAL_MS) {
                    lastCallTime = currentTime;
                    calculateFlexboxLayout();
                }
            }
        });

        // Row direction with wrapping makes keywords flow left to right as chips and break onto
        // new rows, which is the model the width sums in calculateFlexboxLayout imitate.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        rvSearchHistory.setLayoutManager(layoutManager);

        // Tapping a past keyword opens the result screen with it directly, without putting it into
        // the text box; passing 0, 0 to overridePendingTransition turns off the switch animation.
        searchHistoryAdapter = new SearchHistoryAdapter(this, new SearchHistoryAdapter.OnHistoryItemClickListener() {
            @Override
            public void onHistoryClick(String keyword) {
                Log.d(TAG, "历史记录点击: " + keyword);
                Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
                intent.putExtra("search", keyword);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }

        });

        searchHistoryAdapter.setOnExpandButtonClickListener(new SearchHistoryAdapter.OnExpandButtonClickListener() {
            @Override
            public void onExpandClick() {
                Log.d(TAG, "展开按钮被点击 - 开始处理");
                searchHistoryAdapter.setExpanded(true);
                Log.d(TAG, "展开按钮被点击 - 处理完成");
            }

            @Override
            public void onCollapseClick() {
                Log.d(TAG, "收起按钮被点击 - 开始处理");
                searchHistoryAdapter.setExpanded(false);

                // 延迟重新计算，确保UI已更新
                rvSearchHistory.post(() -> {
                    Log.d(TAG, "收起后重新计算布局");
                    calculateFlexboxLayout();
                });
            }

        });

        rvSearchHistory.setAdapter(searchHistoryAdapter);
        Log.d(TAG, "适配器初始化完成，已设置到RecyclerView");

        // History is loaded here and again in onResume, so at first launch it is read twice.
        loadSearchHistory();
    }

    // 计算前两行可显示的条目数，第二行需为展开按钮预留空间
    private void calculateFlexboxLayout() {
        if (isCalculating) {
            Log.d(TAG, "calculateFlexboxLayout: 正在计算中，跳过重复调用");
            return;
        }
        isCalculating = true;

        // The measuring runs in a posted block so it sees the view after the pending layout. On an
        // empty list it sets count 0 and position -1 and swaps the history block for the
        // empty-state view.
        rvSearchHistory.post(() -> {
            if (searchHistoryList.isEmpty()) {
                Log.w(TAG, "calculateFlexboxLayout: searchHistoryList为空");
                searchHistoryAdapter.setShowItemCount(0);
                searchHistoryAdapter.setSecondLineLastPosition(-1);
                isCalculating = false;

                llNoLiveBroadcast.setVisibility(View.VISIBLE);
                rlHistory.setVisibility(View.GONE);
                return;
            } else {
                rlHistory.setVisibility(View.VISIBLE);
                llNoLiveBroadcast.setVisibility(View.GONE);
            }

            Log.d(TAG, "calculateFlexboxLayout: 开始计算，列表大小=" + searchHistoryList.size());

            int recyclerViewWidth = rvSearchHistory.getWidth();
            // Width is 0 before the first layout. The retry clears the flag first, because the
            // call it makes would otherwise return at the guard.
            if (recyclerViewWidth <= 0) {
                Log.w(TAG, "RecyclerView宽度为0，延迟重试");
                rvSearchHistory.postDelayed(() -> {
                    isCalculating = false;
                    calculateFlexboxLayout();
                }, 100);
                return;
            }

            Log.d(TAG, "RecyclerView宽度: " + recyclerViewWidth);

            // An unattached 16sp TextView supplies a paint for measuring; the fit is only as close
            // as this size is to the size the chips really use.
            TextView tempTextView = new TextView(this);
            tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            TextPaint textPaint = tempTextView.getPaint();

            // Each chip's width is its text width plus 24 dp of padding and 16 dp of margin; at
            // density 2 that adds 48 + 32 = 80 px.
            int itemPadding = dpToPx(8 + 8 + 8);
            int itemMarginHorizontal = dpToPx(16);
            int baseTotalPadding = itemMarginHorizontal + itemPadding;

            String buttonText = "展开";
            int buttonTextWidth = (int) textPaint.measureText(buttonText);
            // Space reserved on row two for the expand button is 60 dp plus the measured label; at
            // density 2 with an 80 px label this is 120 + 80 = 200 px.
            int totalButtonSpace = dpToPx(60) + buttonTextWidth;

            Log.d(TAG, "按钮宽度: " + totalButtonSpace);

            int totalWidth = 0;
            int lastItemToFit = -1;
            int lineCount = 0;
            int maxLines = 2;
            int maxShowCount = 0;

            int secondLineAvailableWidth = recyclerViewWidth - totalButtonSpace;

            // Trace with width 1000, reserved 200 (so row two holds 800) and chip widths 400, 500,
            // 300, 450, 200. Items 0 and 1 fill row one at 900. Item 2 pushes it to 1200, so row
            // two starts at 300, and item 3 brings it to 750. Item 4 would reach 950 > 800, so the
            // loop stops with maxShowCount 4 and lastItemToFit 3.
            for (int i = 0; i < searchHistoryList.size(); i++) {
                String item = searchHistoryList.get(i).getKeyword();
                float textWidth = textPaint.measureText(item);
                int itemWidth = (int) textWidth + baseTotalPadding;

                Log.d(TAG, "item " + i + " [" + item + "]: 文本宽度=" + textWidth +
                        ", 总宽度=" + itemWidth + ", 当前行宽=" + totalWidth);

                int currentLineMaxWidth = (lineCount == 2) ? secondLineAvailableWidth : recyclerViewWidth;

                // Reached with totalWidth 0 for the first item, which starts row one and is
                // counted even if it alone is wider than the view.
                if (totalWidth == 0) {
                    if (lineCount == 0) {
                        totalWidth = itemWidth;
                    } else if (lineCount == 1) {
                        if (itemWidth > secondLineAvailableWidth) {
                            Log.d(TAG, "  第2行无法放下这个item，停止计算");
                            break;
                        }
                        totalWidth = itemWidth;
                    }
                    lineCount++;
                    Log.d(TAG, "  第" + lineCount + "行开始");
                } else {
                    totalWidth += itemWidth;
                    // Overflow on row one wraps to row two only if the chip also fits the narrowed
                    // row two by itself. Overflow on row two ends the loop with lastItemToFit at
                    // the previous index.
                    if (totalWidth > currentLineMaxWidth) {
                        if (lineCount == 2) {
                            lastItemToFit = i - 1;
                        }

                        if (lineCount >= maxLines) {
                            Log.d(TAG, "  超过2行，停止计算");
                            break;
                        }

                        if (lineCount != 1 || itemWidth > secondLineAvailableWidth) {
                            Log.d(TAG, "  第二行也放不下，停止计算");
                            break;
                        }

                        lineCount++;
                        Log.d(TAG, "  换到第" + lineCount + "行");
                        totalWidth = itemWidth;
                    }
                }

                // maxShowCount is a count, one past the last index kept. lastItemToFit tracks only
                // indexes placed on row two and stays -1 if everything fits on row one.
                maxShowCount = i + 1;
                if (lineCount == 2) {
                    lastItemToFit = i;
                }
            }

            Log.d(TAG, "计算结果: 显示数量=" + maxShowCount + ", 第二行最后位置=" + lastItemToFit + ", 行数=" + lineCount);

            // Both results go to the adapter before the flag is released, so a new run cannot
            // start in between.
            searchHistoryAdapter.setShowItemCount(maxShowCount);
            searchHistoryAdapter.setSecondLineLastPosition(lastItemToFit);

            isCalculating = false;
        });
    }

    private void linish() {
        ivBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        ivDel.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                delDialog();
            }
        });

        // Unlike the keyboard action, the button sends the raw text, untrimmed and possibly empty,
        // and does not hide the keyboard.
        tvSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
                intent.putExtra("search", etHomeSearch.getText().toString());
                startActivity(intent);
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
                // searchMessage mirrors the box after each edit; both search paths read the
                // EditText directly instead.
                searchMessage = s.toString();
            }
        });

        etHomeSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true for the search action whether or not a search started, so an empty
                // query just hides the keyboard; other actions return false and get default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = etHomeSearch.getText().toString().trim();
                    if (!keyword.isEmpty()) {
                        Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
                        intent.putExtra("search", keyword);
                        startActivity(intent);
                    }
                    android.view.inputmethod.InputMethodManager imm =
                            (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etHomeSearch.getWindowToken(), 0);
                    overridePendingTransition(0, 0);
                    return true;
                }
                return false;
            }
        });
    }

    private void delDialog() {
        final DelDialog delDialog = new DelDialog(this);
        delDialog.setTitle("确认清空历史记录吗？");
        delDialog.setMessage("清空后数据无法恢复。");
        // On confirm the empty-state view is shown directly, because clearAllHistory toggles only
        // the list itself, not the surrounding history block.
        delDialog.setOnClickBottomListener(new DelDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                clearAllHistory();
                delDialog.dismiss();
                llNoLiveBroadcast.setVisibility(View.VISIBLE);
                rlHistory.setVisibility(View.GONE);

            }
        });
        delDialog.show();
    }

    private void loadSearchHistory() {
        SharedPreferences sp = getSharedPreferences(SP_SEARCH_HISTORY, Context.MODE_PRIVATE);
        // A missing key yields "", which skips parsing. Since the list was cleared first,
        // malformed JSON ends in an empty history with only a log line.
        String json = sp.getString(KEY_HISTORY_LIST, "");

        Log.d(TAG, "从SharedPreferences加载历史记录，json: " + (json.isEmpty() ? "空" : "有数据"));

        searchHistoryList.clear();

        if (!json.isEmpty()) {
            try {
                Type type = new TypeToken<List<SearchHistoryBean>>(){}.getType();
                List<SearchHistoryBean> list = gson.fromJson(json, type);
                if (list != null && !list.isEmpty()) {
                    Log.d(TAG, "解析到历史记录数量: " + list.size());
                    for (int i = 0; i < list.size(); i++) {
                        Log.d(TAG, "历史记录[" + i + "]: " + list.get(i).getKeyword());
                    }
                    searchHistoryList.addAll(list);
                } else {
                    Log.d(TAG, "解析到的历史记录为空");
                }
            } catch (Exception e) {
                Log.e(TAG, "加载搜索历史失败: " + e.getMessage());
            }
        } else {
            Log.d(TAG, "SharedPreferences中没有历史记录数据");
        }

        // The adapter update and view toggles go through runOnUiThread, and the measurement is
        // posted to the list view so it runs after the new data is laid out.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "更新适配器数据，数量: " + searchHistoryList.size());
                searchHistoryAdapter.setData(searchHistoryList);
                updateHistoryUI();

                rvSearchHistory.post(() -> {
                    Log.d(TAG, "开始计算Flexbox布局");
                    calculateFlexboxLayout();
                });
            }
        });
    }

    private void saveHistoryToLocal() {
        try {
            String json = gson.toJson(searchHistoryList);
            SharedPreferences sp = getSharedPreferences(SP_SEARCH_HISTORY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_HISTORY_LIST, json);
            // apply writes to disk in the background; reads from the same preferences see the new
            // value at once.
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "保存搜索历史失败: " + e.getMessage());
        }
    }

    private void deleteHistoryItem(SearchHistoryBean item, int position) {
        // Out-of-range positions are ignored; otherwise the list and the adapter are both updated
        // at the same index before saving.
        if (position >= 0 && position < searchHistoryList.size()) {
            searchHistoryList.remove(position);
            searchHistoryAdapter.removeItem(position);
            saveHistoryToLocal();
            updateHistoryUI();
        }
    }

    private void clearAllHistory() {
        // Returns early on an empty list, so no write happens; the dialog still switches to the
        // empty-state view.
        if (searchHistoryList.isEmpty()) return;
        searchHistoryList.clear();
        searchHistoryAdapter.clearAll();
        saveHistoryToLocal();
        updateHistoryUI();
    }

    private void updateHistoryUI() {
        // Toggles only the list; the empty-state view and history block are switched by
        // calculateFlexboxLayout and the clear dialog.
        boolean hasHistory = !searchHistoryList.isEmpty();
        Log.d(TAG, "updateHistoryUI: 是否有历史记录=" + hasHistory + ", 列表大小=" + searchHistoryList.size());

        if (hasHistory) {
            rvSearchHistory.setVisibility(View.VISIBLE);
        } else {
            rvSearchHistory.setVisibility(View.GONE);
        }
    }

    private void showHistoryList() {
        // Also hides the class list, which hideHistoryList leaves untouched.
        rvClass.setVisibility(View.GONE);
        if (!searchHistoryList.isEmpty()) {
            rvSearchHistory.setVisibility(View.VISIBLE);
        } else {
            rvSearchHistory.setVisibility(View.GONE);
        }
    }

    private void hideHistoryList() {
        rvSearchHistory.setVisibility(View.GONE);
    }

    private void hideKeyboard() {
        // Hides the keyboard only when some view has focus, since the window token comes from that
        // view.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 is 44 px, 8 dp at 1.5 is 12 px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
