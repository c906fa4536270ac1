/*
 * Shows a bottom sheet that splits one page of goods into an on-shelf list (status 1) and an
 * off-shelf list, each with its own RecyclerView and GoodsAdapter, plus two tabs that switch
 * between them. The active list is held in currentAdapter and isShowingOnShelf, and only
 * setCurrentAdapter changes them. Selection callbacks, the select-all box, the price total and the
 * batch button all act on that active adapter. Searching, paging and batch changes are reported
 * through the three listener interfaces, and the host sends fresh results back with updateData. A
 * listener left null turns its event into a no-op.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.GoodsAdapter;
import com.zalvavia.mm.bean.GoodsListResultBean;

import java.util.ArrayList;
import java.util.List;

public class ShopListDialog extends Dialog {

    private Context context;
    /**
     * Raw first page from the constructor; only filterGoods reads it, and later pages arrive
     * through updateData.
     */
    private GoodsListResultBean.Data mData;
    /**
     * Empty-state layout, shown in place of the active list when that list has no items, and also
     * when both lists start empty.
     */
    private LinearLayout llNoLiveBroadcast;

    // 当前显示的列表
    private boolean isShowingOnShelf = true; // true: 显示已上架, false: 显示未上架

    // 复选框相关
    private CheckBox checkBoxall;
    /**
     * These three bottom views are refreshed together by updateBottomInfo on every selection
     * change and tab switch; setCurrentAdapter switches the tvDelAll label.
     */
    private TextView textView; // 已选数量
    private TextView priceall;  // 总价
    private TextView tvDelAll;  // 批量上下架按钮

    // 顶部切换标签
    private TextView tvShowOnShelfShop;
    private TextView tvShowUpShelfShop;
    private View viewOnShelfShop;
    private View viewUpShelfShop;
    private RecyclerView rvOnShelfShop;  // 已上架商品列表
    private RecyclerView rvUpShelfShop;  // 未上架商品列表

    // 数据列表
    private List<GoodsListResultBean.Data.List> onShelfList = new ArrayList<>();
    /**
     * Both lists are changed only by adding to or clearing these same objects, which are the ones
     * passed to the two GoodsAdapter constructors; each change is followed by
     * notifyDataSetChanged.
     */
    private List<GoodsListResultBean.Data.List> offShelfList = new ArrayList<>();

    // 适配器
    private GoodsAdapter onShelfAdapter;
    private GoodsAdapter offShelfAdapter;
    /**
     * Null until setCurrentAdapter first runs, and it stays null when both lists start empty;
     * every handler that uses it returns early in that case.
     */
    private GoodsAdapter currentAdapter; // 当前显示的适配器

    private Window window;
    /**
     * Kept from onCreate so that onWindowFocusChanged can reapply soft-input flags on the same
     * window.
     */
    private WindowManager.LayoutParams params;

    /**
     * data may be null or hold a null list; filterGoods then leaves both lists empty and the
     * dialog opens on the empty state.
     */
    public ShopListDialog(Context context, GoodsListResultBean.Data data) {
        super(context, R.style.LiveShopDialogStyle);
        this.context = context;
        this.mData = data;
    }

    public interface OnSearchListener {
        /**
         * status is 1 while the on-shelf tab is active and 0 for the off-shelf tab; searchText is
         * the trimmed content of the search box and may be empty.
         */
        void onSearch(int status, String searchText);
    }

    public interface OnBatchActionListener {
        /**
         * ids are the relation ids of the selected items in the active list; type is 0 while the
         * on-shelf list is active and 1 for the off-shelf list. The dialog dismisses itself right
         * after this call.
         */
        void onBatchAction(List<Integer> ids, int type);
    }

    private OnBatchActionListener mBatchActionListener;

    private OnSearchListener mSearchListener;

    public void setOnSearchListener(OnSearchListener listener) {
        this.mSearchListener = listener;
    }

    public void setOnBatchActionListener(OnBatchActionListener listener) {
        this.mBatchActionListener = listener;
    }

    public interface OnLoadMoreListener {
        /**
         * Uses the same status convention as OnSearchListener and is called when a list is
         * scrolled down to within three items of its end.
         */
        void onLoadMore(int status, String searchText);
    }

    private OnLoadMoreListener mLoadMoreListener;

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.mLoadMoreListener = listener;
    }

    /**
     * The content view must be set before initViews, which finds every view by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_shop_list);

        // 设置Dialog位置为底部，高度为屏幕3/4
        window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);

            // 获取屏幕高度
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // The height comes from the default display's metrics, so the sheet is sized against
            // the full display height.
            int screenHeight = displayMetrics.heightPixels;

            // 设置Dialog高度为屏幕3/4
            params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Divides before multiplying, so the remainder is dropped first: a 2400 px screen
            // gives 600 * 3 = 1800 px, and 2401 px also gives 1800.
            params.height = (screenHeight / 4) * 3;
            params.gravity = Gravity.BOTTOM;
            params.y = 0;
            window.setAttributes(params);
        }

        initViews();
    }

    /**
     * Setup order matters. filterGoods runs first so both lists hold data before the adapters are
     * built and before showDefaultList picks a tab. Then come view lookup, both adapters, the
     * default tab, and finally the listeners that read currentAdapter.
     */
    private void initViews() {
        filterGoods();

        llNoLiveBroadcast = findViewById(R.id.ll_no_live_broadcast);
        checkBoxall = findViewById(R.id.checkBoxall);
        textView = findViewById(R.id.textView);
        priceall = findViewById(R.id.priceall);
        tvDelAll = findViewById(R.id.tv_del_all);
        ImageView ivCannel = findViewById(R.id.iv_cannel);
        ivCannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        EditText etSearch = findViewById(R.id.et_home_search);
        // Text changes are only logged; a search starts only from the search button or a tab
        // click.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("TAG", "数据: " + s.toString());
            }
        });
        TextView tvSearchButton = findViewById(R.id.tv_search_button);
        tvSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchListener != null) {
                    String searchText = etSearch.getText().toString().trim();
                    // The active tab is read at click time, so a search made after a tab switch
                    // targets the newly shown list.
                    int status = isShowingOnShelf ? 1 : 0;
                    mSearchListener.onSearch(status, searchText);
                }
            }
        });

        // 顶部切换标签
        LinearLayout llShowOnShelfShop = findViewById(R.id.ll_show_on_shelf_shop);
        LinearLayout llShowUpShelfShop = findViewById(R.id.ll_show_up_shelf_shop);
        tvShowOnShelfShop = findViewById(R.id.tv_show_on_shelf_shop);
        tvShowUpShelfShop = findViewById(R.id.tv_show_up_shelf_shop);
        viewOnShelfShop = findViewById(R.id.view_on_shelf_shop);
        viewUpShelfShop = findViewById(R.id.view_show_up_shelf_shop);
        // The off-shelf underline starts hidden; showDefaultList then sets both underlines and
        // both tab colours to match the chosen list.
        viewUpShelfShop.setVisibility(View.GONE);
        // 获取两个RecyclerView
        rvOnShelfShop = findViewById(R.id.rv_on_shelf_shop);
        rvOnShelfShop.setLayoutManager(new LinearLayoutManager(context));
        onShelfAdapter = new GoodsAdapter(context, onShelfList);
        // Both adapters report selection changes, but only the adapter whose list is on screen may
        // update the shared bottom bar; otherwise a change in the hidden list would overwrite the
        // visible counts.
        onShelfAdapter.setOnSelectionChangedListener((selectedCount, isAllSelected) -> {
            if (isShowingOnShelf) {
                updateBottomInfo(selectedCount, isAllSelected);
            }
        });
        // An item click does not act on the clicked item alone. It runs the same batch action as
        // tvDelAll on every selected item of currentAdapter, shows a toast when nothing is
        // selected, and otherwise closes the dialog.
        onShelfAdapter.setOnListener(new GoodsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, GoodsListResultBean.Data.List item) {
                if (currentAdapter != null) {
                    List<GoodsListResultBean.Data.List> selectedItems = currentAdapter.getSelectedItems();
                    if (selectedItems.isEmpty()) {
                        Toast.makeText(context, "请先选择商品", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List<Integer> selectedIds = new ArrayList<>();
                    for (GoodsListResultBean.Data.List selectedItem : selectedItems) {
                        selectedIds.add(selectedItem.getRelation_id());
                    }
                    if (mBatchActionListener != null) {
                        mBatchActionListener.onBatchAction(selectedIds, isShowingOnShelf ? 0 : 1);
                    }
                    dismiss();
                }
            }
        });
        rvOnShelfShop.setAdapter(onShelfAdapter);
        rvUpShelfShop = findViewById(R.id.rv_up_shelf_shop);
        rvUpShelfShop.setLayoutManager(new LinearLayoutManager(context));
        // Mirrors the on-shelf setup, except that its click hook is registered through
        // setOffListener instead of setOnListener.
        offShelfAdapter = new GoodsAdapter(context, offShelfList);
        offShelfAdapter.setOnSelectionChangedListener((selectedCount, isAllSelected) -> {
            if (!isShowingOnShelf) {
                updateBottomInfo(selectedCount, isAllSelected);
            }
        });
        offShelfAdapter.setOffListener(new GoodsAdapter.OffItemClickListener() {
            @Override
            public void onItemClick(View view, int position, GoodsListResultBean.Data.List item) {
                if (currentAdapter != null) {
                    List<GoodsListResultBean.Data.List> selectedItems = currentAdapter.getSelectedItems();
                    if (selectedItems.isEmpty()) {
                        Toast.makeText(context, "请先选择商品", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List<Integer> selectedIds = new ArrayList<>();
                    for (GoodsListResultBean.Data.List selectedItem : selectedItems) {
                        selectedIds.add(selectedItem.getRelation_id());
                    }
                    if (mBatchActionListener != null) {
                        mBatchActionListener.onBatchAction(selectedIds, isShowingOnShelf ? 0 : 1);
                    }
                    dismiss();
                }
            }
        });
        rvUpShelfShop.setAdapter(offShelfAdapter);
        // Starts hidden so that only one list can be visible before showDefaultList decides which
        // one to show.
        rvUpShelfShop.setVisibility(View.GONE);
        // Must come after both adapters are created, because it passes one of them to
        // setCurrentAdapter.
        showDefaultList();

        // 设置切换标签点击事件
        llShowOnShelfShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches select the on-shelf tab and make its adapter current; they differ
                // only in showing the list or the empty-state layout. Each click also starts a
                // search with status 1 and the current text, even when the tab was already active.
                if (onShelfList.isEmpty()) {
                    tvShowOnShelfShop.setTextColor(Color.parseColor("#ffdc2626"));
                    viewOnShelfShop.setVisibility(View.VISIBLE);
                    rvOnShelfShop.setVisibility(View.GONE);
                    tvShowUpShelfShop.setTextColor(Color.parseColor("#ff101828"));
                    viewUpShelfShop.setVisibility(View.GONE);
                    rvUpShelfShop.setVisibility(View.GONE);
                    llNoLiveBroadcast.setVisibility(View.VISIBLE);
                    setCurrentAdapter(onShelfAdapter, true);
                }else {
                    tvShowOnShelfShop.setTextColor(Color.parseColor("#ffdc2626"));
                    viewOnShelfShop.setVisibility(View.VISIBLE);
                    rvOnShelfShop.setVisibility(View.VISIBLE);
                    tvShowUpShelfShop.setTextColor(Color.parseColor("#ff101828"));
                    viewUpShelfShop.setVisibility(View.GONE);
                    rvUpShelfShop.setVisibility(View.GONE);
                    llNoLiveBroadcast.setVisibility(View.GONE);
                    setCurrentAdapter(onShelfAdapter, true);
                }
                if (mSearchListener != null) {
                    String searchText = etSearch.getText().toString().trim();
                    mSearchListener.onSearch(1, searchText);
                }
            }
        });

        llShowUpShelfShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the on-shelf tab with the roles swapped; the search that follows uses
                // status 0.
                if (offShelfList.isEmpty()) {
                    tvShowOnShelfShop.setTextColor(Color.parseColor("#ff101828"));
                    viewOnShelfShop.setVisibility(View.GONE);
                    rvOnShelfShop.setVisibility(View.GONE);
                    tvShowUpShelfShop.setTextColor(Color.parseColor("#ffdc2626"));
                    viewUpShelfShop.setVisibility(View.VISIBLE);
                    rvUpShelfShop.setVisibility(View.GONE);
                    llNoLiveBroadcast.setVisibility(View.VISIBLE);
                    setCurrentAdapter(offShelfAdapter, false);
                }else {
                    tvShowOnShelfShop.setTextColor(Color.parseColor("#ff101828"));
                    viewOnShelfShop.setVisibility(View.GONE);
                    rvOnShelfShop.setVisibility(View.GONE);
                    tvShowUpShelfShop.setTextColor(Color.parseColor("#ffdc2626"));
                    viewUpShelfShop.setVisibility(View.VISIBLE);
                    rvUpShelfShop.setVisibility(View.VISIBLE);
                    llNoLiveBroadcast.setVisibility(View.GONE);
                    setCurrentAdapter(offShelfAdapter, false);
                }
                if (mSearchListener != null) {
                    String searchText = etSearch.getText().toString().trim();
                    mSearchListener.onSearch(0, searchText);
                }
            }
        });

        // 全选框监听
        checkBoxall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // currentAdapter is null when both lists started empty and no tab has been clicked
                // yet.
                if (currentAdapter == null) return;

                if (isChecked) {
                    selectAll(currentAdapter);
                } else {
                    clearAll(currentAdapter);
                }
            }
        });

        // 批量上下架按钮
        tvDelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentAdapter == null) return;

                // The host receives relation ids rather than list positions.
                List<GoodsListResultBean.Data.List> selectedItems = currentAdapter.getSelectedItems();
                if (selectedItems.isEmpty()) {
                    Toast.makeText(context, "请先选择商品", Toast.LENGTH_SHORT).show();
                    return;
                }
                List<Integer> selectedIds = new ArrayList<>();
                for (GoodsListResultBean.Data.List item : selectedItems) {
                    selectedIds.add(item.getRelation_id());
                }
                if (mBatchActionListener != null) {
                    // type 0 goes with the "批量下架" label and 1 with "批量上架", the same split
                    // setCurrentAdapter uses for the button text.
                    mBatchActionListener.onBatchAction(selectedIds, isShowingOnShelf ? 0 : 1);
                }
                dismiss();
            }
        });
        rvOnShelfShop.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward scrolls (dy < 0) and callbacks with dy == 0 are ignored.
                if (dy <= 0) return;

                // The cast holds because initViews gave each list a LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();

                // Triggers when the last visible position is within the final three: with 20
                // items, position 17 or later triggers it. The check runs on every downward scroll
                // callback, so the listener can be called several times while the end stays in
                // range.
                if (lastVisibleItem >= totalItemCount - 3) {
                    if (mLoadMoreListener != null) {
                        String searchText = etSearch.getText().toString().trim();
                        mLoadMoreListener.onLoadMore(1, searchText);
                    }
                }
            }
        });

        rvUpShelfShop.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy <= 0) return;

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();

                if (lastVisibleItem >= totalItemCount - 3) {
                    if (mLoadMoreListener != null) {
                        String searchText = etSearch.getText().toString().trim();
                        // Uses status 0 and is otherwise identical to the on-shelf scroll
                        // listener.
                        mLoadMoreListener.onLoadMore(0, searchText);
                    }
                }
            }
        });
    }

    /**
     * Picks the starting tab by content: on-shelf if it has items, else off-shelf if that has
     * items, else neither. In the last case no adapter becomes current, so the bottom bar and tab
     * colours keep their layout values, apart from the underline hidden in initViews.
     */
    private void showDefaultList() {
        // 默认显示已上架列表
        if (!onShelfList.isEmpty()) {
            rvOnShelfShop.setVisibility(View.VISIBLE);
            rvUpShelfShop.setVisibility(View.GONE);
            tvShowOnShelfShop.setTextColor(Color.parseColor("#ffdc2626"));
            viewOnShelfShop.setVisibility(View.VISIBLE);
            tvShowUpShelfShop.setTextColor(Color.parseColor("#ff101828"));
            viewUpShelfShop.setVisibility(View.GONE);
            llNoLiveBroadcast.setVisibility(View.GONE);
            setCurrentAdapter(onShelfAdapter, true);
        } else if (!offShelfList.isEmpty()) {
            // 如果已上架为空，显示未上架
            rvOnShelfShop.setVisibility(View.GONE);
            rvUpShelfShop.setVisibility(View.VISIBLE);
            tvShowOnShelfShop.setTextColor(Color.parseColor("#ff101828"));
            viewOnShelfShop.setVisibility(View.GONE);
            tvShowUpShelfShop.setTextColor(Color.parseColor("#ffdc2626"));
            viewUpShelfShop.setVisibility(View.VISIBLE);
            llNoLiveBroadcast.setVisibility(View.GONE);
            setCurrentAdapter(offShelfAdapter, false);
        } else {
            // 两个都为空
            rvOnShelfShop.setVisibility(View.GONE);
            rvUpShelfShop.setVisibility(View.GONE);
            llNoLiveBroadcast.setVisibility(View.VISIBLE);
            // Returns at once inside updateBottomInfo, because currentAdapter is still null on
            // this path.
            updateBottomInfo(0, false);
        }
    }

    /**
     * 处理窗口焦点变化，确保键盘不会遮挡输入框
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, so the soft-input flags are reapplied each time the dialog
        // regains focus.
        if (hasFocus) {
            // 设置窗口的软键盘模式
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // 设置窗口在键盘弹出时仍然可见
                params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                window.setAttributes(params);
            }
        }
    }

    /**
     * Splits the constructor data by status: exactly 1 goes to the on-shelf list, and every other
     * value, not only 0, goes to the off-shelf list. Items are appended, so a second call would
     * duplicate them; initViews calls it once.
     */
    private void filterGoods() {
        if (mData != null && mData.getList() != null) {
            List<GoodsListResultBean.Data.List> allList = mData.getList();
            for (GoodsListResultBean.Data.List item : allList) {
                if (item.getStatus() == 1) {
                    onShelfList.add(item);
                } else {
                    offShelfList.add(item);
                }
            }
        }
    }

    /**
     * The count and the all-selected state come from the caller, while the total is summed from
     * currentAdapter's selected items. For example, two selected items priced 12 and 30 show "已选:
     * 2件" and "总价: ¥42".
     */
    private void updateBottomInfo(int selectedCount, boolean isAllSelected) {
        if (currentAdapter == null) return;

        // 更新已选数量
        textView.setText("已选: " + selectedCount + "件");

        // 获取选中商品列表并计算总价（按整数累加）
        int totalPrice = 0;
        List<GoodsListResultBean.Data.List> selectedItems = currentAdapter.getSelectedItems();
        for (GoodsListResultBean.Data.List item : selectedItems) {
            totalPrice += item.getPrice();
        }
        // 更新总价显示
        priceall.setText("总价: ¥" + totalPrice);

        // 更新复选框状态（避免触发监听）
        checkBoxall.setOnCheckedChangeListener(null);
        // The listener is removed first so that setting the box here does not call selectAll or
        // clearAll; the same listener logic is then installed again.
        checkBoxall.setChecked(isAllSelected);
        checkBoxall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (currentAdapter == null) return;

                if (isChecked) {
                    selectAll(currentAdapter);
                } else {
                    clearAll(currentAdapter);
                }
            }
        });
    }

    private void selectAll(GoodsAdapter adapter) {
        if (adapter == null) return;
        adapter.selectAll();
    }

    private void clearAll(GoodsAdapter adapter) {
        if (adapter == null) return;
        adapter.clearAll();
    }

    /**
     * The only place that changes currentAdapter and isShowingOnShelf, which keeps the tab flag,
     * the button label and the bottom bar in step. All-selected also requires a non-empty list: 0
     * of 0 selected gives false, and 5 of 5 gives true.
     */
    private void setCurrentAdapter(GoodsAdapter adapter, boolean isOnShelf) {
        this.currentAdapter = adapter;
        this.isShowingOnShelf = isOnShelf;

        // 更新按钮文本
        tvDelAll.setText(isOnShelf ? "批量下架" : "批量上架");

        // 更新底部信息
        if (adapter != null) {
            int selectedCount = adapter.getSelectedPositions().size();
            boolean isAllSelected = selectedCount == adapter.getItemCount() && adapter.getItemCount() > 0;
            updateBottomInfo(selectedCount, isAllSelected);
        } else {
            updateBottomInfo(0, false);
        }
    }

    /**
     * Merges a fetched page into the list chosen by status (1 for on-shelf, any other value for
     * off-shelf); isLoadMore false replaces that list and true appends to it. Items are filtered
     * again: the on-shelf branch keeps only status 1 and the off-shelf branch only status 0. A
     * null page or null list changes nothing.
     */
    public void updateData(GoodsListResultBean.Data newData, int status, boolean isLoadMore) {
        if (newData == null || newData.getList() == null) return;

        if (status == 1) {
            if (!isLoadMore) {
                onShelfList.clear();
            }
            for (GoodsListResultBean.Data.List item : newData.getList()) {
                if (item.getStatus() == 1) {
                    onShelfList.add(item);
                }
            }
            onShelfAdapter.notifyDataSetChanged();
            // The empty-state layout and the list visibility follow the list just updated,
            // whichever tab is on screen.
            llNoLiveBroadcast.setVisibility(onShelfList.isEmpty() ? View.VISIBLE : View.GONE);
            rvOnShelfShop.setVisibility(onShelfList.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            if (!isLoadMore) {
                offShelfList.clear();
            }
            for (GoodsListResultBean.Data.List item : newData.getList()) {
                if (item.getStatus() == 0) {
                    offShelfList.add(item);
                }
            }
            offShelfAdapter.notifyDataSetChanged();
            llNoLiveBroadcast.setVisibility(offShelfList.isEmpty() ? View.VISIBLE : View.GONE);
            rvUpShelfShop.setVisibility(offShelfList.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // 两个列表初始都为空时尚未设置当前适配器
        int selectedCount = currentAdapter != null ? currentAdapter.getSelectedPositions().size() : 0;
        // isAllSelected is passed as false whatever the current selection is, so the select-all
        // box ends up unchecked after every update.
        updateBottomInfo(selectedCount, false);
    }
}
