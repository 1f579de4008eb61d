/*
 * Shows sponsors in a ViewPager with a full-list page and, only when the tag query for the screen
 * returns true, a second filter page with its own tab. The title comes from the "title" intent
 * extra or, when that is empty, from the database. The search action in the menu sends query text
 * to the page that was showing when the search field opened. A global layout listener on the
 * search edit frame keeps currentSearchVisibility and currentFragmentForSearch up to date, and the
 * query and page listeners read those fields to decide whether to forward text or collapse the
 * search.
 */
package com.zalsano.nextel.activities;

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
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.BaseFragment;
import com.zalsano.nextel.fragments.SponsorsListFragment;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.SearchViewStyle;

import java.util.ArrayList;
import java.util.List;

public class SponsorsListActivity extends BaseActivity {

    private String title;
    private PagerSlidingTabStrip titles;
    private ViewPager viewPager;

    /**
     * Set once in onCreate; it decides whether the filter fragment, its tab title and a visible
     * tab strip exist, so the pages are either [FULL] or [FULL, FILTERS].
     */
    private boolean isTagsAvailable;
    private SponsorsListFragment filterFragment;

    /**
     * Page positions, matching the order in which onCreate fills fragments and pageTitles.
     */
    private final int FULL=0;
    private final int FILTERS=1;

    private List<String> pageTitles = new ArrayList<>();
    private ArrayList<BaseFragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String titleFromIntent = getIntent().getStringExtra("title");
        // The helper is released in the finally block, so it is held only for the title lookup and
        // the tag query.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(titleFromIntent)) {
                titleFromIntent = LFUtils.getTitle(6, dbHelper);
            }
            title = titleFromIntent;
            setTitle(title);

            isTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(6, -1, false, Global.currentLanguage, false);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // Fragments and titles are added in the same order so adapter index i pairs fragment i
        // with title i; filterFragment is also kept in a field so onPageSelected can read its
        // subtitle.
        fragments = new ArrayList<>();
        if (isTagsAvailable) {
            filterFragment = new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FILTERS);
        }
        fragments.add(new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FULL));
        if (isTagsAvailable)
            fragments.add(filterFragment);


        pageTitles.add(getString(R.string.tab_all));
        if (isTagsAvailable)
            pageTitles.add(getString(R.string.tab_filter));
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(),fragments, pageTitles));
        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        titles.setBackgroundColor(getResources().getColor(R.color.tab_background));
        titles.setDividerColor(getResources().getColor(R.color.tab_divider));
        titles.setTextColor(getResources().getColor(R.color.tab_text));
        titles.setIndicatorColor(getResources().getColor(R.color.tab_indicator));
        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);
        // With only the full list there is nothing to switch to, so the tab strip is hidden.
        if (!isTagsAvailable)
            titles.setVisibility(View.GONE);
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            // Page 0 shows the activity title and other pages show their tab title.
            setTitle(position == FULL ? title:pageTitles.get(position));
            // The subtitle is set only when the filter page exists, so filterFragment is non-null
            // whenever it is read here.
            if (isTagsAvailable)
                setSubTitle(position == FILTERS?filterFragment.getSubTitle():null);
            // Switching pages with the search field open collapses it, and the collapse listener
            // then clears the query on the page where the search was opened.
            if (currentSearchVisibility == View.VISIBLE)
                MenuItemCompat.collapseActionView(searchItem);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sponsors_activity, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(searchView)
                .setCursorColor(Color.WHITE)
                .setTextColor(Color.WHITE)
                .setHintTextColor(Color.WHITE)
                .setCloseBtnImageResource(R.drawable.ic_cancel_white)
                .setSearchHintDrawable(R.drawable.ic_search_white);
        searchView.setOnQueryTextListener(onQueryTextListener);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Sends a null query to the page recorded when the search opened, so that fragment
                // drops its search; updateSearch ignores it unless currentSearchVisibility is
                // still VISIBLE.
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Starts at -1, which equals no View visibility constant, so the first layout
                    // pass always counts as a change.
                    int oldVisibility = -1;
                    @Override
                    public void onGlobalLayout() {
                        currentSearchVisibility = searchEditFrame.getVisibility();
                        if (currentSearchVisibility != oldVisibility) {
                            oldVisibility = currentSearchVisibility;
                            if (currentSearchVisibility == View.VISIBLE) {
                                // Records the page shown when the field opens; later queries reach
                                // only this page.
                                currentFragmentForSearch = viewPager.getCurrentItem();
                            } else {
                                updateProgressBarVisibility(false);
                            }
                        }
                    }
                }
        );

        return super.onCreateOptionsMenu(menu);
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Text is forwarded while the field is visible or when it is non-empty. updateSearch
            // then checks both visibility and page, so a change typed on page 1 after opening on
            // page 0 is dropped.
            if (currentSearchVisibility == View.VISIBLE
                    || !TextUtils.isEmpty(query))
                updateSearch(query, viewPager.getCurrentItem());
            return true;
        }
    };

    private void updateSearch(String query, int position) {
        if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch)
            ((SponsorsListFragment)((FragmentPageAdapter)viewPager.getAdapter()).getItem(position))
                    .updateSearch(query);
    }

    /**
     * Stays -1 until the search frame's first layout pass, so no query is forwarded before then.
     */
    private int currentSearchVisibility = -1;
    private int currentFragmentForSearch = 0;
    private View searchEditFrame;
    private MenuItem searchItem;


    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
