/*
 * Serves a fixed list of fragments to a ViewPager, with optional page titles. When titles are
 * given, the page count is the shorter of the two lists, so getPageTitle never reads past the
 * titles. Without titles, every fragment counts and each title is empty.
 */
package com.zalsano.nextel.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalsano.nextel.fragments.BaseFragment;

import java.util.List;

public class NetworkingMessagesPagesAdapter extends FragmentStatePagerAdapter {

    private List<BaseFragment> mFragments;
    private List<String> mTitles;

    public NetworkingMessagesPagesAdapter(FragmentManager fm, List<BaseFragment> fragment, List<String> titles) {
        super(fm);
        mFragments = fragment;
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
        return mTitles == null ? mFragments.size() : Math.min(mFragments.size(), mTitles.size());
    }
}
