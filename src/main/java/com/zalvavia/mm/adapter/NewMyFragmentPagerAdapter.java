/*
 * Supplies a ViewPager with three fixed pages through FragmentPagerAdapter: course at 0, message
 * at 1 and user at 2. Unlike MyFragmentPagerAdapter, it has no forum page. getItem creates a fresh
 * fragment each time the base class calls it. The base class calls it only when no fragment for
 * that position exists yet in the FragmentManager. Pages that scroll away are detached rather than
 * removed.
 */
package com.zalvavia.mm.adapter;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalvavia.mm.fragment.MessageFragment;
import com.zalvavia.mm.fragment.TodayCourseFragment;
import com.zalvavia.mm.fragment.UserFragment;

public class NewMyFragmentPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "NewMyFragmentPagerAdapter";
    /**
     * Must equal the number of cases in getItem.
     */
    private final int PAGE_COUNT = 3;
    private TodayCourseFragment todayCourseFragment = null;
    private UserFragment userFragment = null;
    private MessageFragment messageFragment = null;

    @SuppressLint("LongLogTag")
    public NewMyFragmentPagerAdapter(@NonNull FragmentManager fm, int behavior) {
        // behavior is forwarded to the base class and controls which page lifecycle states are
        // allowed.
        super(fm, behavior);

        // 创建fragment实例
        todayCourseFragment = new TodayCourseFragment();
        userFragment = new UserFragment();
        messageFragment = new MessageFragment();

    }

    public NewMyFragmentPagerAdapter(@NonNull FragmentManager fm) {
        // Uses the base class's default behavior mode.
        super(fm);

        // 创建三个Fragment实例
        todayCourseFragment = new TodayCourseFragment();
        userFragment = new UserFragment();
        messageFragment = new MessageFragment();

    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Delegates lookup by tag and reuse of an existing fragment to the base class.
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The base class detaches the fragment and keeps its state for later reattachment.
        super.destroyItem(container, position, object);
    }

    @SuppressLint("LongLogTag")
    @NonNull
    @Override
    public Fragment getItem(int position) {
        // 根据position返回不同的Fragment
        switch (position) {
            // Message sits at position 1 here but at 2 in MyFragmentPagerAdapter, so tab indexes
            // differ between the two adapters.
            case 0:
                return new TodayCourseFragment();
            case 1:
                return new MessageFragment();
            case 2:
                return new UserFragment();
            default:
                // Reached only for positions of 3 or more, which ViewPager does not request while
                // getCount returns 3.
                return null;
        }
    }


    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
