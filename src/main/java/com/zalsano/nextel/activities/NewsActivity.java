/*
 * Shows a news list inside a ViewPager, with the title taken from the "title" extra or, if that is
 * empty, read from the database. The tab strip and filter page appear only when isTagsAvailable is
 * true, and onCreate sets it to false before building the pages, so only the full list is built. A
 * search action view forwards query text to the list fragment that was on screen when the search
 * field opened. A layout listener keeps currentSearchVisibility and currentFragmentForSearch in
 * step with the search field. The page-change listener reads those fields and collapses the search
 * whenever the page changes.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.FragmentPageAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.BaseFragment;
import com.zalsano.nextel.fragments.NewsListFragment;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.SearchViewStyle;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends BaseActivity {

    /**
     * onActivityResult matches this request code but takes no action on it.
     */
    public static final int REQUEST_DETAILS = 102;
    private ViewPager viewPager;
    private PagerSlidingTabStrip titles;
    private String title;
    private ArrayList<BaseFragment> fragments;
    private NewsListFragment filterFragment;
    private boolean isTagsAvailable;
    private final int FULL = 0;
    /**
     * Page index of the filter fragment, checked in onPageSelected to decide whether to show the
     * filter subtitle.
     */
    private final int FILTERS = 1;
    private List<String> pageTitles = new ArrayList<>();
    private MenuItem searchItem;
    private View searchEditFrame;
    /**
     * Stays -1 until the layout listener first reads the search edit frame, so search input is
     * ignored until then.
     */
    private int currentSearchVisibility = -1;
    /**
     * Page index captured when the search field becomes visible; updateSearch delivers queries
     * only to this page.
     */
    private int currentFragmentForSearch = 0;
    private int countOfFragments = 2;
    /**
     * Sized from countOfFragments when the field is initialised, so every page index passed to
     * onPageSelected must be below 2.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getIntent().getStringExtra("title");

        // The helper is needed only for the fallback title and is released in finally even if
        // getTitle throws.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(5, helper);
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);
        isTagsAvailable = false;
        // Clears every flag so that no page reloads the first time it is selected.
        setIsNeedUpdateFragments(false);
        fragments = new ArrayList<>();
        pageTitles.add(getString(R.string.tab_all));
        fragments.add(new NewsListFragment().setMode(NewsListFragment.Mode.FULL));
        if (isTagsAvailable) {
            filterFragment = new NewsListFragment().setMode(NewsListFragment.Mode.FILTERS);
            fragments.add(filterFragment);
            pageTitles.add(getString(R.string.tab_filter));
        }
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter receives both lists, so fragments and pageTitles must be appended in the
        // same order to keep each page paired with its label.
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));

        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        titles.setBackgroundColor(getResources().getColor(R.color.tab_background));
        titles.setDividerColor(getResources().getColor(R.color.tab_divider));
        titles.setTextColor(getResources().getColor(R.color.tab_text));
        titles.setIndicatorColor(getResources().getColor(R.color.tab_indicator));
        titles.setViewPager(viewPager);
        // The listener is set on the tab strip rather than the pager because PagerSlidingTabStrip
        // installs its own pager listener and forwards the events to this one.
        titles.setOnPageChangeListener(pagerListener);
        if (!isTagsAvailable) {
            titles.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news_activity, menu);

        searchItem = menu.findItem(R.id.action_search);
        // The search item starts hidden even though its action view is fully wired below.
        searchItem.setVisible(false);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(searchView)
                .setCursorColor(Color.WHITE)
                .setTextColor(Color.WHITE)
                .setHintTextColor(Color.WHITE)
                .setCloseBtnImageResource(R.drawable.ic_cancel_white)
                .setSearchHintDrawable(R.drawable.ic_search_white);
        searchView.setOnQueryTextListener(onQueryTextListener);

        // Both callbacks return true so expanding and collapsing go ahead. On collapse, a null
        // query is sent to the page that opened the search, to clear it.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });

        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // oldVisibility is kept per listener so that work happens only on a change of visibility,
        // not on every layout pass. When the field appears, the current page is recorded. When it
        // hides, the progress bar is turned off.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        currentFragmentForSearch = viewPager.getCurrentItem();
                    } else {
                        updateProgressBarVisibility(false);
                    }
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_DETAILS:
                break;
        }
    }

    /**
     * Submit returns false, leaving SearchView's default handling in place. On change, text that
     * arrives while the field is hidden still passes this check when it is non-empty, but
     * updateSearch then drops it because it requires the field to be visible.
     */
    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(query)) {
                updateSearch(query, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // do nothing
        }

        @Override
        public void onPageSelected(int position) {
            // Page 0 shows the activity title; every other page shows its tab label.
            setTitle(position == 0 ? title : pageTitles.get(position));
            if (isTagsAvailable) {
                // The guard matters because filterFragment is assigned only when tags are
                // available; otherwise it stays null.
                setSubTitle(position == FILTERS ? filterFragment.getSubTitle() : null);
            }

            // The flag is cleared before updating, so each pending refresh runs once, on the first
            // selection after it was set.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
            if (currentSearchVisibility == View.VISIBLE) {
                // Collapsing runs the collapse listener while currentSearchVisibility is still
                // VISIBLE, so the page that opened the search receives the null query.
                MenuItemCompat.collapseActionView(searchItem);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // do nothing
        }
    };

    /**
     * Casts the adapter's item at this index to NewsListFragment, so every page must be a
     * NewsListFragment.
     */
    private void updateFragment(int fragment) {
        ((NewsListFragment)((FragmentPageAdapter)viewPager.getAdapter()).getItem(fragment)).update();
    }

    /**
     * For example, if the search opened on page 0 and the user is now on page 1, position 1 does
     * not match currentFragmentForSearch 0 and nothing is sent.
     */
    private void updateSearch(String query, int position) {
        if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch) {
            ((NewsListFragment)((FragmentPageAdapter)viewPager.getAdapter()).getItem(position)).updateSearch(query);
        }
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getContentViewId() {
        // This layout must contain the pager and titles views that onCreate looks up.
        return R.layout.view_pager_activity;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    private void setIsNeedUpdateFragments(boolean b) {
        // Loops to countOfFragments, which matches the array length only because both are fixed at
        // construction.
        for (int i = 0; i < countOfFragments; i++) {
            isNeedUpdateFragments[i] = b;
        }
    }
}
