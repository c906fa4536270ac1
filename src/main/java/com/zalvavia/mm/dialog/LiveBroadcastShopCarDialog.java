/*
 * Shows a bottom-anchored list of goods in a RecyclerView, using the list the caller passes in as
 * the adapter's backing data. The caller reacts through two callbacks: one receives the search box
 * text after every edit, the other receives pay clicks from list items, while updateData refills
 * the same list and refreshes the adapter and the empty view.
 */
package com.zalvavia.mm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.LiveUserGoodsAdapter;
import com.zalvavia.mm.bean.LiveUserGoodsResultBean;
import com.zalvavia.mm.shop.activity.ShopInfoActivity;

import java.util.List;

public class LiveBroadcastShopCarDialog extends Dialog {
    private LiveUserGoodsAdapter liveUserGoodsAdapter;
    /**
     * Shared with the adapter and with whoever passed it in; updateData changes it in place so the
     * adapter sees the new rows without being rebuilt.
     */
    private List<LiveUserGoodsResultBean.Data.List> listOne;
    private Context context;
    //窗口对象
    private Window window;
    //布局参数
    private WindowManager.LayoutParams params;

    private RecyclerView rvShopList;
    private LinearLayout llNoLiveBroadcast;

    private static final String TAG = "LiveBroadcastShopCarDialog";

    private OnSearchItemClickListener listener;
    /**
     * Registers the receiver of search text; both setters return the dialog so calls can be
     * chained after construction.
     */
    public LiveBroadcastShopCarDialog setOnConfirmListener(OnSearchItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public LiveBroadcastShopCarDialog setOnPayListener(OnPayClickListener listener) {
        this.payListener = listener;
        return this;
    }

    private OnPayClickListener payListener;

    public LiveBroadcastShopCarDialog(@NonNull Context context, List<LiveUserGoodsResultBean.Data.List> listOne) {
        super(context, R.style.TellWeBottomDialogStyle);
        this.context = context;
        this.listOne = listOne;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_shop_car_live_broadcast);
        window = getWindow();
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

    /**
     * 更新对话框中的数据
     */
    public void updateData(List<LiveUserGoodsResultBean.Data.List> newList) {
        // Clear then addAll work on the held instance, so passing that same instance as newList
        // leaves it empty. The views read by updateUI are found in onCreate, so this needs the
        // dialog to have been created.
        this.listOne.clear();
        this.listOne.addAll(newList);
        if (liveUserGoodsAdapter != null) {
            liveUserGoodsAdapter.notifyDataSetChanged();
        }
        // 根据数据更新UI显示
        updateUI();
    }

    /**
     * 更新UI显示状态
     */
    private void updateUI() {
        // Null or empty data shows the empty view instead of the list.
        if (listOne == null || listOne.isEmpty()) {
            // 无数据，显示空视图
            llNoLiveBroadcast.setVisibility(View.VISIBLE);
            rvShopList.setVisibility(View.GONE);
            Log.d("ShopCarDialog", "列表为空，显示空视图");
        } else {
            // 有数据，显示列表
            llNoLiveBroadcast.setVisibility(View.GONE);
            rvShopList.setVisibility(View.VISIBLE);
            Log.d("ShopCarDialog", "列表有 " + listOne.size() + " 条数据");
        }
    }

    private void initViews() {
        LinearLayout llOrdering = (LinearLayout) findViewById(R.id.ll_ordering);
        LinearLayout llCar = (LinearLayout) findViewById(R.id.ll_car);
        LinearLayout llChat = (LinearLayout) findViewById(R.id.ll_chat);
        rvShopList = (RecyclerView) findViewById(R.id.rv_shop_list);
        ImageView ivClear = (ImageView) findViewById(R.id.iv_clear);
        RelativeLayout rlSearch = (RelativeLayout) findViewById(R.id.rl_search);
        EditText etSearchShop = (EditText) findViewById(R.id.et_search_shop);

        llNoLiveBroadcast = (LinearLayout) findViewById(R.id.ll_no_live_broadcast);

        // The adapter is built once and bound to listOne itself, which is why updateData only has
        // to notify it.
        if (liveUserGoodsAdapter == null) {
            liveUserGoodsAdapter = new LiveUserGoodsAdapter(getContext(), listOne, new LiveUserGoodsAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Opens the shop screen without passing the clicked position or item.
                    Intent intent = new Intent(getContext(), ShopInfoActivity.class);
                    getContext().startActivity(intent);
                }

                @Override
                public void onItemPayClick(View view, int position) {
                    // Pay clicks are forwarded with the adapter position only when a pay listener
                    // was set; otherwise they are ignored.
                    if (payListener != null) {
                        payListener.onPayClick(view, position);
                    }
                }
            });
            rvShopList.setLayoutManager(new LinearLayoutManager(getContext()));
            rvShopList.setAdapter(liveUserGoodsAdapter);
        }

        // 初始化显示状态
        updateUI();

        etSearchShop.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change, deletions included, so the listener gets each
                // intermediate string and an empty string once the box is cleared.
                String name = s.toString();
                if (listener != null){
                    listener.onSearchClick(name);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each focus gain reapplies the keyboard mode: kept visible, with the window panned above
        // it.
        if (hasFocus && window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            //设置软键盘弹出时窗口移动到合适位置，以避免被遮挡
            lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            window.setAttributes(lp);
        }
    }

    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results: 3 dp at density 1.5 is 4.5 and
        // becomes 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Receives the current search box text after each edit.
     */
    public interface OnSearchItemClickListener {
        void onSearchClick(String name);
    }

    /**
     * Receives the clicked view and its adapter position from a pay click.
     */
    public interface OnPayClickListener {
        void onPayClick(View view, int position);
    }

}
