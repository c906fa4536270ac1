/*
 * Supplies the three shop pages to a ViewPager: getCount fixes the number at three and getItem
 * creates a new fragment for a position.
 */
package com.zalvavia.mm.shop.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalvavia.mm.shop.fragment.ShopCarFragment;
import com.zalvavia.mm.shop.fragment.ShopCommoditiesFragment;
import com.zalvavia.mm.shop.fragment.ShopUserFragment;

/**
 * Three fixed pages in this order, matching ShopActivity's PAGE_ONE to PAGE_THREE:
 * 0 commodities, 1 cart, 2 user.
 */
public class ShopAdapter extends FragmentPagerAdapter {

    private final int PAGE_COUNT = 3;

    public ShopAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // 根据position返回不同的Fragment
        switch (position) {
            case 0:
                return new ShopCommoditiesFragment();
            case 1:
                return new ShopCarFragment();
            default:
                return new ShopUserFragment();
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
