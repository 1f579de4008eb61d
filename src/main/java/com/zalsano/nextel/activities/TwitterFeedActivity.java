/*
 * Shows one or two Twitter feed pages in a tabbed ViewPager. The title comes from the intent
 * extra, or otherwise from LFUtils.getTitle(8, ...). The first page always uses the configured
 * Twitter URL; a second, official page is added only when that URL is non-empty, and otherwise the
 * tab strip is hidden. The fragments and pageTitles lists are filled in matching order, so
 * FragmentPageAdapter pairs each fragment with its tab title by position.
 */
package com.zalsano.nextel.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.FragmentPageAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.BaseFragment;
import com.zalsano.nextel.fragments.TwitterFeedFragment;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TwitterFeedActivity extends BaseActivity {

    private ArrayList<BaseFragment>              fragments;
    private ViewPager                            viewPager;
    private PagerSlidingTabStrip                 titles;
    private List<String>                         pageTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");

        // The helper is only needed for the fallback title and is released in finally even if the
        // lookup throws.
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            if(TextUtils.isEmpty(title)){
                title = LFUtils.getTitle(8, databaseHelper);
            }
            setTitle(title);
        } finally {
            if (databaseHelper != null) {
               releaseHelperInternal();
            }
        }

        ViewUtils.setUpKeyBoardHider(findViewById(android.R.id.content), this);
        fragments = new ArrayList<>();
        fragments.add(TwitterFeedFragment.newInstance(getConfig().getTwitterUrl()));
        pageTitles.add(getString(R.string.header_twitter_all));
        if (!TextUtils.isEmpty(getConfig().getTwitterOfficialUrl())) {
            fragments.add(TwitterFeedFragment.newInstance(getConfig().getTwitterOfficialUrl()));
            pageTitles.add(getString(R.string.header_twitter_official));
        } else {
            // With a single page the tab strip is hidden, though it is still coloured and bound to
            // the pager below.
            findViewById(R.id.titles).setVisibility(View.GONE);
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));
        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        titles.setBackgroundColor(getResources().getColor(R.color.tab_background));
        titles.setDividerColor(getResources().getColor(R.color.tab_divider));
        titles.setTextColor(getResources().getColor(R.color.tab_text));
        titles.setIndicatorColor(getResources().getColor(R.color.tab_indicator));
        // Binding the strip after the adapter is set lets it read the page titles from that
        // adapter.
        titles.setViewPager(viewPager);
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

}
