/*
 * Shows a shopping cart: a fixed list of ShopBean items displayed through ShopListAdapter, with
 * per-row selection kept in the adapter's flag array, a select-all checkbox, batch delete, clear
 * and a total price label. onCreateView wires everything in order: the go-to-choose link, the
 * data, the RecyclerView and adapter, the select-all, delete, clear and total controls, and
 * finally the adapter callbacks, which need both shopListAdapter and priceAll to exist. The same
 * list object is given to the adapter, and every change to it here is followed by a notify call.
 * Each action that changes selection or quantity rewrites priceAll from getSum1().
 * isInternalChange stops the select-all listener from reacting when code sets that checkbox
 * itself.
 */
package com.zalvavia.mm.shop.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.shop.activity.ShopActivity;
import com.zalvavia.mm.shop.adapter.ShopListAdapter;
import com.zalvavia.mm.shop.bean.ShopBean;

import java.util.ArrayList;
import java.util.List;

public class ShopCarFragment extends Fragment {

    /**
     * Cart items in display order. Index i here is used to read and write shopListAdapter.flag[i],
     * so the two must stay aligned.
     */
    private List<ShopBean> list = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView clr;
    private TextView del;
    private Button buttonAll;
    private TextView priceAll;
    private CheckBox selectAll;
    private ShopListAdapter shopListAdapter;

    private TextView tvGoToChoose;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shop_car, container, false);
        // 初始化视图
        init(v);
        // 设置点击事件监听器
        listener();
        // 初始化商品列表
        initShop();
        // 初始化2RecyclerView并设置适配器
        initRecyclerView2(v);
        //全选,只是一个中间标志,外部复选框的选、不选与这个内部复选框是否都选中了有关
        selectAll(v);
        //删除
        delete(v);
        //清空
        clear(v);
        //总计（未写）
        allPrice(v);
        // Puts the host activity's window into fullscreen every time this view is created. Nothing
        // in this class clears the flag.
        getActivity().
                getWindow().
                setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 设置事件监听器
        setEventListener();
        return v;
    }

    /**
     * Set to true around programmatic setChecked calls so that onCheckedChanged returns early.
     * Without it, unchecking a single row would also clear every other row's flag through the
     * select-all handler.
     */
    private boolean isInternalChange = false;

    private void init(View v) {
        tvGoToChoose = v.findViewById(R.id.tv_go_to_choose);
    }

    private void listener() {
        tvGoToChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The instanceof test also fails when getActivity() is null, so the tap then does
                // nothing.
                if (getActivity() instanceof ShopActivity) {
                    ((ShopActivity) getActivity()).switchToCommoditiesFragment();
                }
            }
        });
    }

    //数据
    public void initShop() {
        // Appends fourteen fixed items. Because the method only appends, each call adds another
        // copy of all fourteen.
        ShopBean shop = new ShopBean("5G手机 小米 红米", "Redmi K50 电竞版 全新",
                R.drawable.ic_launcher_foreground,1, 3849);
        list.add(shop);
        ShopBean shop1 = new ShopBean("全友家居餐桌椅", "家用小户型吃饭桌子",
                R.drawable.ic_launcher_foreground,1, 4071);
        list.add(shop1);
        ShopBean shop2 = new ShopBean("15.6英寸轻薄游戏本", "华硕天选air 2022 12代",
                R.drawable.ic_launcher_foreground,1, 9999);
        list.add(shop2);
        ShopBean shop3 = new ShopBean("圣闲女童爱莎公主裙", "春夏款可拆披纱棉质舒适",
                R.drawable.ic_launcher_foreground,1, 108);
        list.add(shop3);
        ShopBean shop4 = new ShopBean("高钙儿童纯牛奶", "伊利 QQ星儿童纯牛奶", R.drawable.ic_launcher_foreground,1,
                56);
        list.add(shop4);
        ShopBean shop5 = new ShopBean("男女同款厚底熊猫鞋", "老爹鞋休闲运动鞋情侣鞋",
                R.drawable.ic_launcher_foreground,1, 359);
        list.add(shop5);
        ShopBean shop6 = new ShopBean("一次性医用外科口罩", "无菌三层外科灭菌口罩",
                R.drawable.ic_launcher_foreground,1, 39);
        list.add(shop6);
        ShopBean shop7 = new ShopBean("苹果13promax手机壳", "iphone13保护套透明超薄",
                R.drawable.ic_launcher_foreground,1, 34);
        list.add(shop7);
        ShopBean shop8 = new ShopBean("佳洁士3D炫白牙膏", "美白牙膏去黄去牙渍",
                R.drawable.ic_launcher_foreground,1, 27);
        list.add(shop8);
        ShopBean shop9 = new ShopBean("大连美早樱桃", "车厘子巨无霸JJJ级",
                R.drawable.ic_launcher_foreground,1, 160);
        list.add(shop9);
        ShopBean shop10 = new ShopBean("华为nova9", "9号色 8+128G全网通",
                R.drawable.ic_launcher_foreground,1, 2519);
        list.add(shop10);
        ShopBean shop11 = new ShopBean("蓝牙耳机", "oppo 白色尊享升级版",
                R.drawable.ic_launcher_foreground,1, 89);
        list.add(shop11);
        ShopBean shop12 = new ShopBean(" T9民谣吉他", "新手入门练习琴guitar",
                R.drawable.ic_launcher_foreground,1, 175);
        list.add(shop12);
        ShopBean shop13 = new ShopBean("卡西欧（CASIO）手表", "商务休闲男表石英表",
                R.drawable.ic_launcher_foreground,1, 505);
        list.add(shop13);
    }

    //初始化2RecyclerView
    public void initRecyclerView2(View v) {
        recyclerView = v.findViewById(R.id.recyclerView);
        //设置布局管理器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Must run before selectAll's handler and setEventListener, since both use
        // shopListAdapter.
        shopListAdapter = new ShopListAdapter(list);
        recyclerView.setAdapter(shopListAdapter);

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL));
    }

    public void selectAll(View sel) {
        selectAll = (CheckBox) sel.findViewById(R.id.checkBoxall);
        // Looks up the same view already stored by initRecyclerView2.
        recyclerView = (RecyclerView) sel.findViewById(R.id.recyclerView);
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //外部复选框,也是一个数据标记项
                if (isInternalChange) return;
                // Only indices below list.size() are changed, so after deletes, any flags past the
                // current cart length keep their old values.
                if (isChecked) {
                    for (int i = 0; i < list.size(); i++) {
                        shopListAdapter.flag[i] = true;
                        shopListAdapter.notifyDataSetChanged();
                    }
                } else {
                    for (int i = 0; i < list.size(); i++) {
                        shopListAdapter.flag[i] = false;
                        shopListAdapter.notifyDataSetChanged();
                    }
                }
                // The label is getSum1()'s value followed by the literal suffix, joined by string
                // concatenation.
                priceAll.setText(shopListAdapter.getSum1()+".0元");
            }
        });
    }

    //删除项
    public void removeItem(int i) {
        list.remove(i);
        // The count passed to the range change is the whole new size, not just the rows after i.
        // For example, removing index 2 of 5 rebinds starting at 2 with a count of 4, so later
        // rows pick up their shifted positions.
        shopListAdapter.notifyItemRemoved(i);
        //刷新数据
        shopListAdapter.notifyItemRangeChanged(i, list.size());
    }

    //批量删除
    public void delete(View daitile) {
        del = (TextView) daitile.findViewById(R.id.delect);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trace with flags [F,T,T,F]: at i=1 the item is removed, the flags shift left to
                // [F,T,F,...], and i-- makes the loop test index 1 again, which now holds the old
                // item 2, so it is removed as well.
                for (int i = 0; i < list.size(); i++) {
                    if (shopListAdapter.flag[i] == true) {
                        removeItem(i);
                        //然后可以把后面的数据往前挪一个
                        for (int j = i; j < list.size(); j++) {
                            // Shifts flags left from the removed index so that flag[j] describes
                            // list item j again.
                            shopListAdapter.flag[j] = shopListAdapter.flag[j+1];
                        }
                        i--;
                    }
                }
                priceAll.setText(shopListAdapter.getSum1()+".0元");
            }
        });
    }

    //清空
    public void clear(View clear) {
        clr = (TextView) clear.findViewById(R.id.clear);
        clr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                list.clear();
                // Clears the whole flag array rather than just list.size() entries, since the list
                // is already empty at this point.
                for (int i = 0; i < shopListAdapter.flag.length; i++) {
                    shopListAdapter.flag[i] = false;
                }
                shopListAdapter.notifyDataSetChanged();
                // The guard keeps setChecked(false) from re-running the select-all loop over the
                // now-empty list.
                isInternalChange = true;
                selectAll.setChecked(false);
                isInternalChange = false;
                priceAll.setText(shopListAdapter.getSum1()+".0元");
            }
        });
    }

    //结算
    public void allPrice(View allPrice) {
        buttonAll = (Button) allPrice.findViewById(R.id.buttonall);
        // priceAll is bound here and only written by click handlers, which run after onCreateView
        // has finished.
        priceAll = (TextView) allPrice.findViewById(R.id.priceall);

        buttonAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    private void setEventListener() {
        shopListAdapter.setOnItemClickListener(new ShopListAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(int position) {
                // Rewrites the total, then checks select-all only if every flag in [0,
                // list.size()) is set. With an empty list the loop never runs, so flagAll stays
                // true.
                priceAll.setText(shopListAdapter.getSum1()+".0元");

                boolean flagAll = true;  //设置一个标记
                for (int i=0; i<list.size(); i++) {
                    if (shopListAdapter.flag[i] == false) {
                        flagAll = false;//有一个不选，就是非全选中状态
                        break;
                    }
                }
                isInternalChange = true;
                selectAll.setChecked(flagAll);
                isInternalChange = false;
            }

            //由shopListAdapter的加号点击事件回调
            @Override
            public void photo_addClick(ShopListAdapter.ViewHolder holder, View v, int position) {
                ShopBean shopBean = list.get(position);
                // Updates the bean and the row's text directly instead of notifying the adapter.
                // The total is rewritten only when this row is selected.
                int shopNum = shopBean.getNum()+1;
                shopBean.setNum(shopNum);
                holder.num.setText(""+shopNum);
                if (shopListAdapter.flag[position]) {
                    priceAll.setText(shopListAdapter.getSum1()+".0元");
                }
            }

            @Override
            public void photo_downClick(ShopListAdapter.ViewHolder holder, View v, int position) {
                ShopBean shopBean = list.get(position);
                int shopNum = shopBean.getNum()-1;
                // Floors the quantity at zero, so a row at 0 goes to -1 and is then held at 0.
                if (shopNum < 0) {
                    shopNum = 0;
                }
                shopBean.setNum(shopNum);
                holder.num.setText(""+shopNum);
                if (shopListAdapter.flag[position]) {
                    priceAll.setText(shopListAdapter.getSum1()+".0元");
                }
            }
        });
    }

    public void refreshData() {
    }
}
