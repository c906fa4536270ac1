/*
 * Shows a bottom-anchored search dialog whose history, loaded as JSON from SharedPreferences, is
 * laid out as wrapping chips by a Flexbox RecyclerView. onCreate sizes the window, then initViews
 * wires the views and adapter and calls loadSearchHistory, which fills searchHistoryList, hands it
 * to the adapter and posts calculateFlexboxLayout. That calculation measures each keyword to
 * decide how many items fit in two rows, keeping room on the second row for the expand button, and
 * passes the count and the second row's last position to the adapter. Layout passes and collapse
 * clicks rerun it, with isCalculating and a 500 ms throttle keeping runs from overlapping.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvavia.mm.R;
import com.zalvavia.mm.activity.SearchResultActivity;
import com.zalvavia.mm.adapter.SearchHistoryAdapter;
import com.zalvavia.mm.bean.SearchHistoryBean;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LiveBroadcastSearchDialog extends Dialog {

    private Context context;
    //窗口对象
    private Window window;
    //布局参数
    private WindowManager.LayoutParams params;

    private EditText etHomeSearch;
    private ImageView ivDel;
    private ImageView ivBack;
    private TextView tvSearchButton;

    private RecyclerView rvSearchHistory;
    private LinearLayout llNoLiveBroadcast;
    private RelativeLayout rlHistory;
    /**
     * 搜索历史记录相关
     */
    private SearchHistoryAdapter searchHistoryAdapter;
    /**
     * The single list instance shared by loading, the layout calculation and the adapter;
     * loadSearchHistory clears and refills it rather than replacing it.
     */
    private List<SearchHistoryBean> searchHistoryList = new ArrayList<>();
    /**
     * Preferences file and key under which the whole history is stored as one JSON array string;
     * loading and saving must use the same pair.
     */
    private static final String SP_SEARCH_HISTORY = "search_history";
    private static final String KEY_HISTORY_LIST = "history_list";
    private Gson gson = new Gson();

    private static final String TAG = "LiveBroadcastSearchDialog";

    //布局计算防抖标志
    private boolean isCalculating = false;

    public LiveBroadcastSearchDialog(@NonNull Context context) {
        super(context, R.style.TellWeBottomDialogStyle);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_broadcast_search);

        window = getWindow();
        // The window is null-checked before sizing, and onWindowFocusChanged checks the same field
        // before touching it.
        if (window != null) {
            //设置弹窗在底部
            window.setGravity(Gravity.BOTTOM);
            //获取布局参数
            params = window.getAttributes();
            //设置宽度和高度
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            //设置位置
            params.gravity = Gravity.BOTTOM;
            //设置y偏移量，正值向上移动，负值向下移动
            params.y = 0;
        }
        initViews();
    }

    private void initViews() {
        //初始化弹窗
        ivDel = (ImageView) findViewById(R.id.iv_del);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvSearchButton = (TextView) findViewById(R.id.tv_search_button);
        etHomeSearch = (EditText) findViewById(R.id.et_home_search);
        etHomeSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        rvSearchHistory = (RecyclerView) findViewById(R.id.rv_search_history);
        llNoLiveBroadcast = (LinearLayout) findViewById(R.id.ll_no_live_broadcast);
        rlHistory = (RelativeLayout) findViewById(R.id.rl_history);

        tvSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button only closes the dialog; the typed text is not read here.
                dismiss();
            }
        });

        /**
         * 搜索历史相关代码
         */
        //布局变化时重新计算搜索历史的显示数量
        rvSearchHistory.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Global layout fires on every layout pass of the view tree, so calls within 500 ms of
            // the last accepted one are dropped; lastCallTime starting at 0 lets the first pass
            // through.
            private static final long MIN_INTERVAL_MS = 500; // 最小调用间隔，500ms
            private long lastCallTime = 0;
            @Override
            public void onGlobalLayout() {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastCallTime > MIN_INTERVAL_MS) {
                    lastCallTime = currentTime;
                    calculateFlexboxLayout();
                }
            }
        });
        // Rows fill left to right and wrap, which is the model calculateFlexboxLayout reproduces
        // when it predicts where each keyword lands.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getContext());
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        rvSearchHistory.setLayoutManager(flexboxLayoutManager);
        //设置搜索历史适配器
        searchHistoryAdapter = new SearchHistoryAdapter(getContext(), new SearchHistoryAdapter.OnHistoryItemClickListener() {
            @Override
            public void onHistoryClick(String keyword) {
                // Opens the results screen with the keyword under the "search" extra; the dialog
                // itself stays open.
                Log.d("SearchActivity", "历史记录点击: " + keyword);
                Intent intent = new Intent(getContext(), SearchResultActivity.class);
                intent.putExtra("search",keyword);
                getContext().startActivity(intent);
            }
        });
        //设置展开/收起按钮点击事件
        searchHistoryAdapter.setOnExpandButtonClickListener(new SearchHistoryAdapter.OnExpandButtonClickListener() {
            @Override
            public void onExpandClick() {
                Log.d("SearchActivity", "展开按钮被点击 - 开始处理");
                // Expanding only flips the adapter flag, while collapsing also posts a
                // recalculation so the two-row count is worked out again.
                searchHistoryAdapter.setExpanded(true);
                Log.d("SearchActivity", "展开按钮被点击 - 处理完成");
            }
            @Override
            public void onCollapseClick() {
                Log.d("SearchActivity", "收起按钮被点击 - 开始处理");
                searchHistoryAdapter.setExpanded(false);
                // 收起时重新计算布局，确保布局正确更新
                rvSearchHistory.post(() -> {
                    Log.d("SearchActivity", "收起后重新计算布局");
                    calculateFlexboxLayout();
                });
            }
        });
        rvSearchHistory.setAdapter(searchHistoryAdapter);
        Log.d("SearchActivity", "适配器初始化完成，已设置到RecyclerView");
        // 加载搜索历史
        loadSearchHistory();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window gains focus: the keyboard is asked to stay visible and
        // the window pans instead of resizing when it opens.
        if (hasFocus && window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            //设置软键盘弹出时窗口移动到合适位置，以避免被遮挡
            lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            window.setAttributes(lp);
        }
    }

    private void loadSearchHistory() {
        // 从 SharedPreferences 获取历史记录
        String searchHistoryJson = getContext().getSharedPreferences(SP_SEARCH_HISTORY, Context.MODE_PRIVATE).getString(KEY_HISTORY_LIST, "");
        Log.d(TAG, "从SharedPreferences加载历史记录，json: " + (searchHistoryJson.isEmpty() ? "空" : "有数据"));
        // 清空当前列表
        searchHistoryList.clear();
        if (!searchHistoryJson.isEmpty()) {
            try {
                Type type = new TypeToken<List<SearchHistoryBean>>() {}.getType();
                // The TypeToken keeps the element type for Gson; fromJson can return null for a
                // JSON null, which the next check covers.
                List<SearchHistoryBean> historyList = gson.fromJson(searchHistoryJson, type);
                if (historyList != null && !historyList.isEmpty()) {
                    Log.d(TAG, "解析到历史记录数量: " + historyList.size());
                    for (int i = 0; i < historyList.size(); i++) {
                        Log.d(TAG, "历史记录[" + i + "]: " + historyList.get(i).getKeyword());
                    }
                    searchHistoryList.addAll(historyList);
                } else {
                    Log.d(TAG, "解析到的历史记录为空");
                }
            } catch (Exception e) {
                Log.e(TAG, "加载搜索历史失败: " + e.getMessage());
            }
        } else {
            Log.d(TAG, "SharedPreferences中没有历史记录数据");
        }
        // 设置适配器数据
        Log.d(TAG, "更新适配器数据，数量: " + searchHistoryList.size());
        searchHistoryAdapter.setData(searchHistoryList);
        // 更新UI显示状态
        updateHistoryUI();
        // 延迟计算Flexbox布局，确保view已经测量完成
        rvSearchHistory.post(() -> {
            Log.d(TAG, "开始计算Flexbox布局");
            calculateFlexboxLayout();
        });
    }

    /**
     * 保存历史记录到本地
     */
    private void saveHistoryToLocal() {
        try {
            String json = gson.toJson(searchHistoryList);
            getContext().getSharedPreferences(SP_SEARCH_HISTORY, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_HISTORY_LIST, json)
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "保存搜索历史失败: " + e.getMessage());
        }
    }

    /**
     * Counts how many history items fit in two wrapped rows. Example at density 2 with a 1000 px
     * list: each item carries 80 px of padding, and the button reserve is 120 px plus the measured
     * label, say 184 px, leaving 816 px on row two. With item widths 380, 380, 280, 480, 380, the
     * first two fill row one (760), the third overflows it and opens row two (280), the fourth
     * fits (760), and the fifth passes 816, so the count is 4 and the second row ends at position
     * 3.
     */
    private void calculateFlexboxLayout() {
        // 防抖：如果正在计算中，直接返回
        if (isCalculating) {
            Log.d("SearchActivity", "calculateFlexboxLayout: 正在计算中，跳过重复调用");
            return;
        }

        // Set before posting and cleared inside the posted block on every exit path, so any call
        // arriving while a run is queued or retrying returns at once.
        isCalculating = true;

        rvSearchHistory.post(() -> {
            // With no history the adapter is told to show nothing and the empty view replaces the
            // history block.
            if (searchHistoryList.isEmpty()) {
                Log.w("SearchActivity", "calculateFlexboxLayout: searchHistoryList为空");
                // 清空显示
                searchHistoryAdapter.setShowItemCount(0);
                searchHistoryAdapter.setSecondLineLastPosition(-1);
                isCalculating = false;
                llNoLiveBroadcast.setVisibility(View.VISIBLE);
                rlHistory.setVisibility(View.GONE);
                return;
            }

            // 显示历史记录区域
            rlHistory.setVisibility(View.VISIBLE);
            llNoLiveBroadcast.setVisibility(View.GONE);

            Log.d("SearchActivity", "calculateFlexboxLayout: 开始计算，列表大小=" + searchHistoryList.size());

            int maxWidth = rvSearchHistory.getWidth();
            // Width is 0 before the first layout; the flag is released only inside the delayed
            // retry, so other calls stay blocked during the 100 ms wait.
            if (maxWidth <= 0) {
                Log.w("SearchActivity", "RecyclerView宽度为0，延迟重试");
                // 延迟重试
                rvSearchHistory.postDelayed(() -> {
                    isCalculating = false;
                    calculateFlexboxLayout();
                }, 100);
                return;
            }

            Log.d("SearchActivity", "RecyclerView宽度: " + maxWidth);

            // A throwaway TextView supplies a paint at 16 sp; the widths assume item text of that
            // size plus 40 dp of padding and margin per item.
            TextView textView = new TextView(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); // 实际字体大小
            TextPaint paint = textView.getPaint();
            int totalHorizontalPadding = dpToPx(16) + dpToPx(24); // item的内边距与外边距
            int expandButtonWidth = dpToPx(60) + (int) paint.measureText("展开"); // padding + "展开"文本宽度
            Log.d("SearchActivity", "按钮宽度: " + expandButtonWidth);

            int currentLineWidth = 0;
            int lineCount = 0;
            int expectedShowCount = 0;
            int secondLineLastPosition = -1;
            int maxWidthForSecondLine = maxWidth - expandButtonWidth;

            // 遍历列表项，计算两行内能显示的数量
            for (int i = 0; i < searchHistoryList.size(); i++) {
                String keyword = searchHistoryList.get(i).getKeyword();
                float textWidth = paint.measureText(keyword);
                int itemTotalWidth = (int) textWidth + totalHorizontalPadding;

                Log.d("SearchActivity", "item " + i + " [" + keyword + "]: 文本宽度=" + textWidth + ", 总宽度=" + itemTotalWidth + ", 当前行宽=" + currentLineWidth);

                // 确定当前行的最大宽度（lineCount为2时预留展开按钮空间）
                int currentMaxWidth = (lineCount == 2) ? maxWidthForSecondLine : maxWidth;

                if (currentLineWidth == 0) {
                    // 新行的第一个item
                    if (lineCount == 0) {
                        currentLineWidth = itemTotalWidth;
                    } else if (lineCount == 1) {
                        // 需要检查是否能放得下（考虑展开按钮）
                        if (itemTotalWidth > maxWidthForSecondLine) {
                            Log.d("SearchActivity", "  第2行无法放下这个item，停止计算");
                            break;
                        }
                        currentLineWidth = itemTotalWidth;
                    }
                    lineCount++;
                    Log.d("SearchActivity", "  第" + lineCount + "行开始");
                } else {
                    currentLineWidth += itemTotalWidth;
                    // On overflow in row one, the item moves to row two only if it fits beside the
                    // button, otherwise counting stops with one row; overflow in row two ends the
                    // scan with the previous item as that row's last.
                    if (currentLineWidth > currentMaxWidth) {
                        if (lineCount == 2) {
                            secondLineLastPosition = i - 1;
                        }
                        if (lineCount >= 2) {
                            // 超过2行，停止计算
                            Log.d("SearchActivity", "  超过2行，停止计算");
                            break;
                        }
                        if (lineCount != 1 || itemTotalWidth > maxWidthForSecondLine) {
                            Log.d("SearchActivity", "  第二行也放不下，停止计算");
                            break;
                        }
                        // 换行
                        lineCount++;
                        Log.d("SearchActivity", "  换到第" + lineCount + "行");
                        currentLineWidth = itemTotalWidth;
                    }
                }

                // Only a break stops counting, so the shown items are always a prefix of the list.
                expectedShowCount = i + 1;
                if (lineCount == 2) {
                    // Stays -1 when everything fits on one row, so the adapter sees there is no
                    // second row.
                    secondLineLastPosition = i; // 更新第2行最后一个元素位置
                }
            }

            Log.d("SearchActivity", "计算结果: 显示数量=" + expectedShowCount + ", 第二行最后位置=" + secondLineLastPosition + ", 行数=" + lineCount);
            searchHistoryAdapter.setShowItemCount(expectedShowCount);
            searchHistoryAdapter.setSecondLineLastPosition(secondLineLastPosition);
            isCalculating = false;
        });
    }

    /**
     * Only toggles the list itself; the history block and the empty view are switched in
     * calculateFlexboxLayout.
     */
    private void updateHistoryUI() {
        boolean hasHistory = !searchHistoryList.isEmpty();
        Log.d("SearchActivity", "updateHistoryUI: 是否有历史记录=" + hasHistory + ", 列表大小=" + searchHistoryList.size());
        // 有历史记录时显示列表
        rvSearchHistory.setVisibility(hasHistory ? View.VISIBLE : View.GONE);
    }

    /**
     * Rounds to the nearest pixel, so 16 dp at density 2.75 gives 44 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
    }
}
