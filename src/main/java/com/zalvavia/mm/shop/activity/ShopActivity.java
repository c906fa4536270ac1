/*
 * Hosts the shop's three pages (commodities, cart, user) in a ViewPager and keeps a RadioGroup of
 * tab buttons in step with it both ways. Checking a button moves the pager in onCheckedChanged,
 * and a settling scroll updates the buttons through updateRadioButtonStates. onCreate sets up an
 * edge-to-edge window, inflates the layout and binds the views in getData. onResume then attaches
 * a fresh ShopAdapter and reads the "id" and "page" extras that other shop screens send, to jump
 * to the cart or the user page. The switchTo methods move the pager and ask a page fragment that
 * already exists to refresh its data.
 */
package com.zalvavia.mm.shop.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.shop.adapter.ShopAdapter;
import com.zalvavia.mm.shop.fragment.ShopCarFragment;
import com.zalvavia.mm.shop.fragment.ShopCommoditiesFragment;
import com.zalvavia.mm.shop.fragment.ShopUserFragment;
import com.zalvavia.mm.tool.DensityUtil;
import com.zalvavia.mm.tool.ImmersiveStatusBarUtil;

public class ShopActivity extends BaseActivity implements
        RadioGroup.OnCheckedChangeListener,
        ViewPager.OnPageChangeListener {

    private static final String TAG = "ShopActivity";

    private ViewPager viewPager;

    private RelativeLayout rlBack;
    private RadioGroup rgAll;
    private RadioButton rbShopCommodities, rbShopCar, rbShopUser;
    private ShopAdapter shopAdapter;

    // 当前页面模式
    private ImmersiveStatusBarUtil.Mode currentMode = ImmersiveStatusBarUtil.Mode.NORMAL;

    // 页面常量定义
    public static final int PAGE_ONE = 0;
    /**
     * Page indices: 0 is commodities, 1 is cart and 2 is user. This matches the fragment classes
     * the switchTo methods expect at each position, the button ids in onCheckedChanged and the
     * cases in updateRadioButtonStates.
     */
    public static final int PAGE_TWO = 1;
    public static final int PAGE_THREE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. The window and density setup runs before setContentView, so it is in
        // effect when the layout is inflated, and getData's findViewById calls come after it,
        // because they need the inflated layout.
        super.onCreate(savedInstanceState);

        getPhoneOnlyTag();

        // 1. 设置窗口沉浸式
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // With setDecorFitsSystemWindows(false), the content is laid out behind the system bars,
        // and the transparent status bar lets that content show through.
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // 2. 设置状态栏文字颜色
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

        // getInsetsController may return null, so the appearance is only set when a controller was
        // returned.
        if (insetsController != null) {
            // 使用深色文字
            insetsController.setAppearanceLightStatusBars(true);
        }

        // 3. 设置当前页面的沉浸式模式
        setupImmersiveMode();

        // 4. 应用密度调整
        DensityUtil.setDensity(getApplication(), this);

        // 5. 设置布局
        setContentView(R.layout.activity_shop);

        // 6. 初始化数据
        getData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        int isLogin = sharedPreferences.getInt("ID", 0);
        // A fresh adapter is attached on every resume. The previous page is kept unless the extras
        // below choose another.
        int previousItem = viewPager.getCurrentItem();
        shopAdapter = new ShopAdapter(getSupportFragmentManager());
        viewPager.setAdapter(shopAdapter);
        // smoothScroll is false, so this jumps without animating. On the first resume the pager
        // had no adapter yet, so previousItem is 0 and the shop opens on the commodities page.
        viewPager.setCurrentItem(previousItem, false);

        // 传递数据
        int shopCartMessages = getIntent().getIntExtra("id", 0);
        // An "id" of 1, sent by ShopInfoActivity's go-to-cart row, opens the cart page. The
        // default of 0 keeps the current page.
        if (shopCartMessages == 1) {
            switchToCarFragment();
        }

        int page = getIntent().getIntExtra("page", 0);
        // A "page" of 3, sent by AllOrdersActivity's back button, opens the user page. It is
        // checked after "id", so if both extras are present the user page wins.
        if (page == 3){
            switchToUserFragment();
        }
        // The buttons are synced here directly, because the jumps above need not pass through the
        // settling state that onPageScrollStateChanged watches.
        updateRadioButtonStates(viewPager.getCurrentItem());
    }

    // RadioGroup 选中状态改变监听
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Each button id maps to its page index. Any other id, such as -1 when the group is
        // cleared, leaves the pager where it is.
        if (checkedId == R.id.rb_shop_commodities) {
            viewPager.setCurrentItem(PAGE_ONE);
        } else if (checkedId == R.id.rb_shop_car) {
            viewPager.setCurrentItem(PAGE_TWO);
        } else if (checkedId == R.id.rb_shop_user) {
            viewPager.setCurrentItem(PAGE_THREE);
        }
    }

    // /////////////////////////////////////ViewPager中Fragment的滑动监听//////////////////////////////////////////

    /**
     * 当页面发生滑动的时候
     * 页面的滚动会自动触发此方法，此方法需要的三个参数的含义：
     *
     * @param position             当前左侧页面的索引
     * @param positionOffset       另一个侧页面偏移量
     * @param positionOffsetPixels 屏幕页面偏移量的像素值
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * 页面滚动状态变化
     *
     * @param state 页面滚动时的变化状态
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        // SETTLING is reported once the pager starts animating to its final page, and
        // getCurrentItem already returns that target by then. So the buttons update as soon as a
        // fling or a smooth setCurrentItem commits, not when the animation ends.
        if (state == ViewPager.SCROLL_STATE_SETTLING) {
            int currentItem = viewPager.getCurrentItem();
            updateRadioButtonStates(currentItem);
        }
    }

    /**
     * 更新RadioButton的状态
     */
    private void updateRadioButtonStates(int currentItem) {

        // 清除所有状态
        rbShopCommodities.setSelected(false);
        rbShopCar.setSelected(false);
        rbShopUser.setSelected(false);
        rbShopCommodities.setChecked(false);
        rbShopCar.setChecked(false);
        rbShopUser.setChecked(false);
        rbShopCommodities.clearFocus();
        rbShopCar.clearFocus();
        rbShopUser.clearFocus();

        // 设置当前页面状态
        switch (currentItem) {
            // Cases 0 to 2 are PAGE_ONE to PAGE_THREE. Both the selected and the checked state are
            // set, so a drawable that depends on either one follows the page. Any other index
            // leaves all three buttons cleared by the steps above.
            case 0:
                rbShopCommodities.setSelected(true);
                rbShopCommodities.setChecked(true);
                break;
            case 1:
                rbShopCar.setSelected(true);
                rbShopCar.setChecked(true);
                break;
            case 2:
                rbShopUser.setSelected(true);
                rbShopUser.setChecked(true);
                break;
        }

        // 强制重绘以确保颜色更新
        rbShopCommodities.invalidate();
        rbShopCar.invalidate();
        rbShopUser.invalidate();
    }

    /**
     * 初始化控件和监听
     */
    private void getData() {

        // Must run after setContentView and before onResume, which uses viewPager and the three
        // buttons found here.
        viewPager = findViewById(R.id.view_pager);

        rlBack = findViewById(R.id.rl_back);
        rbShopCommodities = findViewById(R.id.rb_shop_commodities);
        rbShopCar = findViewById(R.id.rb_shop_car);
        rbShopUser = findViewById(R.id.rb_shop_user);
        rgAll = findViewById(R.id.rg_all);

        rgAll.setOnCheckedChangeListener(this);

        // 设置滑页监听事件
        viewPager.addOnPageChangeListener(this);

        // Only the selected state is preset here. The checked state and the page actually shown
        // are settled in onResume.
        rbShopCommodities.setSelected(true);
        // 设置第一个Fragment为默认图标的状态
        rbShopCar.setSelected(false);
        rbShopUser.setSelected(false);

        // 简化预加载策略
        viewPager.setOffscreenPageLimit(0); // 只预加载相邻页面

        rlBack.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
    }

    // ==================== 沉浸式模式重写方法 ====================

    @Override
    protected void setupImmersiveMode() {
        // 默认使用NORMAL模式
        setImmersiveMode(ImmersiveStatusBarUtil.Mode.NORMAL, true);
    }

    /**
     * Stores the mode in currentMode and applies it through ImmersiveStatusBarUtil.
     * setupImmersiveMode, called from onCreate, arrives here with NORMAL and a light status bar.
     */
    @Override
    protected void setImmersiveMode(ImmersiveStatusBarUtil.Mode defaultMode, boolean defaultLightStatusBar) {

        // 保存当前模式
        currentMode = defaultMode;

        // 应用沉浸式模式
        ImmersiveStatusBarUtil.setImmersiveStatusBar(this, defaultMode, defaultLightStatusBar);
    }

    // ==================== 便捷方法 ====================

    /**
     * 切换到商品页面并刷新数据
     */
    public void switchToCommoditiesFragment() {
        viewPager.setCurrentItem(PAGE_ONE);
        // 刷新商品Fragment数据
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        // The tag follows the format FragmentPagerAdapter gives its page fragments:
        // "android:switcher:", then the pager id, then ":" and the position. If no fragment is
        // registered under that tag yet, or it is of another class, only the page changes and
        // nothing is refreshed.
        if (fragment instanceof ShopCommoditiesFragment) {
            ((ShopCommoditiesFragment) fragment).refreshData();
        }
    }

    /**
     * 切换到购物车页面并刷新数据
     */
    public void switchToCarFragment() {
        viewPager.setCurrentItem(PAGE_TWO);
        // 刷新购物车Fragment数据
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1");
        // Same lookup as above, for position 1 and the cart fragment.
        if (fragment instanceof ShopCarFragment) {
            ((ShopCarFragment) fragment).refreshData();
        }
    }

    /**
     * 切换到用户页面并刷新数据
     */
    public void switchToUserFragment() {
        viewPager.setCurrentItem(PAGE_THREE);
        // Same lookup as above, for position 2 and the user fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
        if (fragment instanceof ShopUserFragment){
            ((ShopUserFragment) fragment).refreshData();
        }
    }
}
