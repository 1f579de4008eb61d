package com.zalsano.nextel.adapters.cyclicadapter;

import android.support.v4.view.ViewPager;

/**
 * Page listener for a pager with a CyclicViewPagerAdapter. When a swipe comes to rest on one of
 * the two wrap copies, the pager jumps without animation to the real page the copy shows: position
 * 0 (copy of the last page) to count-2, position count-1 (copy of the first page) to 1. The pager
 * is put on the first real page (position 1) when the handler is created.
 */
public class CyclicViewPagerHandler implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;

    public CyclicViewPagerHandler(ViewPager pager) {
        mPager = pager;
        // The wrap copies exist only with more than one page (count > 1 here means count >= 4).
        if (pager.getAdapter() != null && pager.getAdapter().getCount() > 1) {
            pager.setCurrentItem(1, false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && mPager.getAdapter() != null) {
            int count = mPager.getAdapter().getCount();
            if (count > 1) {
                int current = mPager.getCurrentItem();
                if (current == 0) {
                    mPager.setCurrentItem(count - 2, false);
                } else if (current == count - 1) {
                    mPager.setCurrentItem(1, false);
                }
            }
        }
    }
}
