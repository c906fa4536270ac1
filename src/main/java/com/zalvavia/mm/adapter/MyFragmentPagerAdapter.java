/*
 * Supplies a ViewPager with four fixed pages through FragmentPagerAdapter: course, forum, message
 * and user, at positions 0 to 3. getItem builds a new fragment on each call. The base class only
 * calls it when the FragmentManager holds no fragment for that position yet. instantiateItem and
 * destroyItem pass straight through to the base class, which detaches pages rather than removing
 * them, so their state survives leaving the screen.
 */
package com.zalvavia.mm.adapter;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalvavia.mm.fragment.ForumFragment;
import com.zalvavia.mm.fragment.MessageFragment;
import com.zalvavia.mm.fragment.TodayCourseFragment;
import com.zalvavia.mm.fragment.UserFragment;

@SuppressLint("LongLogTag")
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "MyFragmentPagerAdapter";
    /**
     * Must equal the number of cases in getItem. A larger value would make positions past 3 return
     * null.
     */
    private final int PAGE_COUNT = 4;
    private TodayCourseFragment todayCourseFragment = null;
    private ForumFragment forumFragment = null;
    private UserFragment userFragment = null;
    private MessageFragment messageFragment = null;

    @SuppressLint("LongLogTag")
    public MyFragmentPagerAdapter(@NonNull FragmentManager fm, int behavior) {
        // behavior is passed to the base class. For example, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        // lets only the visible page reach the resumed state.
        super(fm, behavior);

        // 创建四个Fragment实例
        todayCourseFragment = new TodayCourseFragment();
        forumFragment = new ForumFragment();
        userFragment = new UserFragment();
        messageFragment = new MessageFragment();

    }

    public MyFragmentPagerAdapter(@NonNull FragmentManager fm) {
        // Uses the base class's default behavior mode.
        super(fm);

        // 创建四个Fragment实例
        todayCourseFragment = new TodayCourseFragment();
        forumFragment = new ForumFragment();
        userFragment = new UserFragment();
        messageFragment = new MessageFragment();

    }

    @SuppressLint("LongLogTag")
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The base class first looks up an existing fragment by a tag built from the container id
        // and item id. It calls getItem only if none is found.
        return super.instantiateItem(container, position);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The base class detaches the fragment but keeps it in the FragmentManager, so revisiting
        // the page reattaches the same instance.
        super.destroyItem(container, position, object);
    }

    @SuppressLint("LongLogTag")
    @NonNull
    @Override
    public Fragment getItem(int position) {
        // 根据position返回不同的Fragment
        switch (position) {
            // Order here is course, forum, message, user. NewMyFragmentPagerAdapter drops the
            // forum page and shifts message and user down by one.
            case 0:
                return new TodayCourseFragment();
            case 1:
                return new ForumFragment();
            case 2:
                return new MessageFragment();
            case 3:
                return new UserFragment();
            default:
                // Reached only for positions at or past PAGE_COUNT, which ViewPager does not
                // request while getCount returns 4.
                return null;
        }
    }


    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
