package com.zalsano.nextel.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zalsano.nextel.adapters.cyclicadapter.CyclicViewPagerAdapter;
import com.zalsano.nextel.fragments.MainButtonsFragment;

import java.util.Arrays;

/**
 * Main buttons adapter
 */
public class MainButtonsAdapter extends CyclicViewPagerAdapter {

    /** IDs of all buttons */ private int[] mPagesModelIds;
    /** Type of buttons (0 for main buttons, otherwise sliding buttons) */ private int buttonType;
    /** Number of buttons on single page */ private int buttonsCount;

    /**
     * Constructor
     * @param fm              fragment manager
     * @param pagesModelIds   list of buttons IDs
     * @param buttonType      type of the buttons: 0 for main buttons, otherwise sliding buttons
     * @param buttonsCount    number of buttons to fit on one page
     */
    public MainButtonsAdapter(FragmentManager fm, int[] pagesModelIds, int buttonType, int buttonsCount) {
        // The page count rounds the quotient up. Seven buttons at 3 per page give 2.33,
        // so 3 pages. Six at 3 per page give 2, so 2 pages.
        super(fm, (int) Math.ceil((double) pagesModelIds.length / buttonsCount)); // ceil rounds any remainder up to a page
        mPagesModelIds = pagesModelIds;
        this.buttonType = buttonType;
        this.buttonsCount = buttonsCount;
    }

    @Override
    protected Fragment getFragmentForItem(int position) {
        MainButtonsFragment fragment = new MainButtonsFragment(); // create new fragment
        Bundle b = new Bundle();
        // Arguments for first and last position in mPagesModelIds list, catch sub-array
        int beginIndex = (position - 1) * buttonsCount;
        // The last page is cut at the array end. With 7 ids, 3 per page and position 3, the range
        // is 6 to 7, so the page holds one button.
        int endIndex = mPagesModelIds.length - beginIndex < buttonsCount ? beginIndex + mPagesModelIds.length - beginIndex : beginIndex + buttonsCount;
        b.putIntArray("model_ids", Arrays.copyOfRange(mPagesModelIds, beginIndex, endIndex));
        // A button type of 0 becomes TYPE_ONE for the fragment. Any other value becomes TYPE_TWO.
        b.putInt("type", buttonType == 0 ? MainButtonsFragment.TYPE_ONE : MainButtonsFragment.TYPE_TWO);
        fragment.setArguments(b);
        return fragment;
    }
}
