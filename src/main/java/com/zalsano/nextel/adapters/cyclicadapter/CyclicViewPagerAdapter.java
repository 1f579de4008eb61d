/*
 * Fragment pager adapter that, when there is more than one real page, adds one extra page at each
 * end so the pager can wrap around: position 0 shows the last real page and the final position
 * shows the first. Subclasses supply pages through getFragmentForItem using 1-based page numbers.
 */
package com.zalsano.nextel.adapters.cyclicadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class CyclicViewPagerAdapter extends FragmentPagerAdapter {

    private int mActualPagesCount;

    public CyclicViewPagerAdapter(FragmentManager fm, int pagesCount) {
        super(fm);
        mActualPagesCount = pagesCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frg = null;
        // With 3 real pages, positions 0 to 4 map to pages 3, 1, 2, 3, 1. With a single page, no
        // padding is added and position 0 maps to page 1.
        if (mActualPagesCount > 1) {
            if (position == 0) {
                frg = getFragmentForItem(mActualPagesCount);
            } else if (position == mActualPagesCount + 1) {
                frg = getFragmentForItem(1);
            } else {
                frg = getFragmentForItem(position);
            }
        } else {
            frg = getFragmentForItem(position+1);
        }

        return frg;
    }

    @Override
    public int getCount() {
        return mActualPagesCount > 1 ? mActualPagesCount + 2 : mActualPagesCount;
    }

    protected abstract Fragment getFragmentForItem(int pos);
}
