package com.zalsano.nextel.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalsano.nextel.fragments.BaseFragment;

import java.util.List;

/**
 * Pages over a fixed list of fragments. getItem returns the list's own instances, so callers can
 * cast them and call into them. Titles may be null.
 */
public class FragmentPageAdapter extends FragmentPagerAdapter {

    private List<BaseFragment> mFragments;
    private List<String> mTitles;

    public FragmentPageAdapter(FragmentManager fm, List<BaseFragment> fragments, List<String> titles) {
        super(fm);
        mFragments = fragments;
        mTitles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles == null ? "" : mTitles.get(position);
    }

    @Override
    public int getCount() {
        // With titles, the shorter list decides, so getPageTitle stays inside mTitles.
        return mTitles == null ? mFragments.size() : Math.min(mFragments.size(), mTitles.size());
    }
}
