/*
 * Shows speakers in a tabbed pager: all speakers, favorites and, when the database reports tags as
 * visible, a filter page. onCreate reads the title and event id from the intent and queries the
 * database once. It then builds the fragment list and matching titles and hands both to the pager
 * adapter and tab strip. A per-page stale-flag array lets a data change refresh the visible page
 * at once and the other pages only when they are next selected. Search text goes only to the page
 * that was current when the search field became visible, and collapsing the search clears that
 * page's query.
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
import com.zalsano.nextel.adapters.SpeakersCursorAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.BaseFragment;
import com.zalsano.nextel.fragments.SpeakersListFragment;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.SearchViewStyle;

import java.util.ArrayList;
import java.util.List;

public class SpeakersActivity extends BaseActivity implements SpeakersCursorAdapter.UpdateFragmentListener {

    /**
     * -1 when the intent has no event_id; every "eventId != -1" check tells the fragments and
     * queries whether the list is scoped to one event.
     */
    private int eventId;
    private ViewPager viewPager;

    private String title;

    private boolean isTagsAvailable;
    /**
     * Held apart from the list so onPageSelected can read its subtitle; null when tags are
     * unavailable, and every use is guarded by isTagsAvailable.
     */
    private SpeakersListFragment filterFragment;

    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int FILTERS = 2;

    private ArrayList<BaseFragment> fragments;
    private List<String> pageTitles = new ArrayList<>();

    private PagerSlidingTabStrip titles;
    private MenuItem searchItem;
    private View searchEditFrame;

    /**
     * Last seen visibility of the search edit frame; -1 until the first layout pass after the menu
     * is built, so search routing and page-change collapsing stay off until then.
     */
    private int currentSearchVisibility = -1;

    /**
     * Page index captured when the search field turns visible; updateSearch ignores every other
     * page.
     */
    private int currentFragmentForSearch = 0;

    private int countOfFragments = 3;
    /**
     * Sized for three pages even when only two exist; onPageSelected only reads indexes of pages
     * the pager actually has.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fetch title and eventId
        final String title = getIntent().getStringExtra("title");
        eventId = getIntent().getIntExtra("event_id", -1);

        //check for tags' availability
        SQLiteDataHelper helper = getHelperInternal(this);
        // The helper comes from the base class and is released in finally, so a failing query
        // still frees it.
        try {
            // set title
            this.title = TextUtils.isEmpty(title) ?
                    LFUtils.getTitle(4, helper) : title;
            setTitle(this.title);

            // get tags availability
            isTagsAvailable = helper.getPreparedQueries().tagsIsVisible(
                    4, eventId, eventId != -1,
                    Global.currentLanguage, false);
        } finally {
            if (helper != null) releaseHelperInternal();
        }

        // No page is marked stale at start.
        setIsNeedUpdateFragments(false);

        // define fragment list
        fragments = new ArrayList<>();
        // Created before the list so the same instance is both the third page and the source of
        // the subtitle in onPageSelected.
        if (isTagsAvailable) filterFragment = new SpeakersListFragment().setData(SpeakersListFragment.Mode.FILTERS, eventId, eventId != -1);
        fragments.add(new SpeakersListFragment().setData(SpeakersListFragment.Mode.FULL, eventId, eventId != -1));
        fragments.add(new SpeakersListFragment().setData(SpeakersListFragment.Mode.FAVORITES, eventId, eventId != -1));
        if (isTagsAvailable) fragments.add(filterFragment);

        // define fragment titles
        pageTitles.add(getString(R.string.tab_all));
        pageTitles.add(getString(R.string.tab_favorites));
        if (isTagsAvailable) pageTitles.add(getString(R.string.tab_filter));

        // send fragments and their titles to the adapter
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));

        // set tabs color
        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        titles.setBackgroundColor(getResources().getColor(R.color.tab_background));
        titles.setDividerColor(getResources().getColor(R.color.tab_divider));
        titles.setTextColor(getResources().getColor(R.color.tab_text));
        titles.setIndicatorColor(getResources().getColor(R.color.tab_indicator));
        titles.setViewPager(viewPager);

        // Registered on the strip rather than the pager, because the strip takes the pager's
        // listener in setViewPager and forwards page events to this one.
        titles.setOnPageChangeListener(pagerListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.speakers_activity, menu);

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
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // A null query clears the search on the page that owned it, not on the page now
                // shown.
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });

        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                //view visibility toggles during expanding and collapsing. So make some checks here
                currentSearchVisibility = searchEditFrame.getVisibility();
                // Acts only on a change. Turning visible makes the current page the search target;
                // turning hidden turns the progress bar off.
                if(currentSearchVisibility != oldVisibility){
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        currentFragmentForSearch = viewPager.getCurrentItem();
                    } else updateProgressBarVisibility(false);
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handled only when both codes are 10002 and the result says a favorite changed; then the
        // visible page is refreshed and the other pages are marked stale.
        switch (requestCode) {
            case 10002:
                switch (resultCode) {
                    case 10002:
                        if (data.getBooleanExtra("favorite_is_changed", false)) {
                            updateFragment(viewPager.getCurrentItem());
                            updateFragments();
                        }
                        break;
                }
                break;
        }
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageSelected(int i) {
            // Page 0 shows the activity title; other pages show their tab title.
            setTitle(i == 0 ? title : pageTitles.get(i));

            // The subtitle is set on page 2 and cleared on others; without tags this is skipped,
            // so the null filterFragment is never read.
            if (isTagsAvailable) setSubTitle(i == 2 ? filterFragment.getSubTitle() : null);

            // Lazy refresh: a page marked stale by updateFragments reloads only now, and only
            // once.
            if (isNeedUpdateFragments[i]) {
                isNeedUpdateFragments[i] = false;
                updateFragment(i);
            }

            // Leaving a page closes an open search. The collapse listener then passes the old
            // target index to updateSearch, so the old page's query is cleared.
            if (currentSearchVisibility == View.VISIBLE)
                MenuItemCompat.collapseActionView(searchItem);
        }
    };

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // filter only when search view is expanded
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(s))
                updateSearch(s, viewPager.getCurrentItem());

            return true;
        }
    };

    private void updateFragment(int currentFragment) {
        ((SpeakersListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(currentFragment)).update();
    }

    @Override
    public void updateFragments() {
        // Marks every page stale, then clears and refreshes the current one. On page 1 the flags
        // become [true, false, true], and pages 0 and 2 reload when selected.
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    private void updateSearch(String s, int currentFragment) {
        if(currentSearchVisibility == View.VISIBLE && currentFragment == currentFragmentForSearch)
            ((SpeakersListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(currentFragment)).updateSearch(s);
    }

    private void setIsNeedUpdateFragments(boolean value){
        for (int i = 0; i < countOfFragments; i++) isNeedUpdateFragments[i] = value;
    }

}
