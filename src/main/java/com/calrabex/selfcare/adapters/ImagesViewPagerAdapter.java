/*
 * Feeds a ViewPager from a caller-supplied fragment list that is stored by reference, so positions
 * index straight into it and numbered tabs are titled from the position.
 */
package com.calrabex.selfcare.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages through the given fragments; the tab of page i is titled i + 1.
 */
public class ImagesViewPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Fragment> fragments;

    public ImagesViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        // Only the visible page reaches RESUMED; the others stay STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position is 0-based, so page 0 is titled "1".
        return String.valueOf(position + 1);
    }
}
