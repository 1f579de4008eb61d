/*
 * Shows participants in two swipeable pages, a full list and a favorites list, optionally scoped
 * to an event id taken from the launching intent. onCreate builds both list fragments and binds
 * them to the pager and tab strip; the options menu wires a search field whose queries reach only
 * the page that was current when the field opened. After a details screen reports a favorite
 * change, or the adapter callback fires, the current page refreshes at once and the other page is
 * flagged. A flagged page refreshes when it is next selected.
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
import com.zalsano.nextel.adapters.ParticipantsCursorAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.BaseFragment;
import com.zalsano.nextel.fragments.ParticipantsListFragment;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.SearchViewStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter's listener so that updateFragments can be called back when list data
 * changes.
 */
public class ParticipantsActivity extends BaseActivity implements ParticipantsCursorAdapter.UpdateFragmentListener {
    /**
     * Used both as the request code when starting details and as the result code expected back in
     * onActivityResult.
     */
    public static final int REQUEST_DETAILS = 102;
    private final int FULL = 0;
    private final int FAVORITES = 1;

    private ViewPager viewPager;
    private PagerSlidingTabStrip titles;
    private List<String> pageTitles = new ArrayList();
    private String title;
    private View searchEditFrame;
    /**
     * Starts at -1 until the search frame's layout listener first runs; search counts as active
     * only while this equals View.VISIBLE.
     */
    private int currentSearchVisibility = -1;
    private MenuItem searchItem;
    /**
     * Page index captured when the search field became visible; updateSearch drops queries for any
     * other position.
     */
    private int currentFragmentForSearch = 0;
    private int eventId;
    /**
     * Must be declared before isNeedUpdateFragments, because field initializers run in order;
     * otherwise the array would be sized 0. Must also match the two fragments added in onCreate.
     */
    private int countOfFragments = 2;
    /**
     * One stale flag per page, indexed like the pager: 0 is the full list, 1 is favorites.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];
    private ArrayList<BaseFragment> fragments;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent title wins; the stored title is looked up only when the extra is missing or
        // empty, and the helper is released in finally even if the lookup throws.
        title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(14, helper);
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);
        setIsNeedUpdateFragments(false);

        // -1 means no event was passed, so the third setData argument is true only when an event
        // id is present.
        eventId = getIntent().getIntExtra("event_id", -1);
        fragments = new ArrayList();
        // Adding order fixes page indexes: the full list is 0 and favorites is 1. pageTitles below
        // must be added in the same order.
        fragments.add(new ParticipantsListFragment()
                .setData(ParticipantsListFragment.Mode.FULL, eventId, eventId != -1));
        fragments.add(new ParticipantsListFragment()
                .setData(ParticipantsListFragment.Mode.FAVORITES, eventId, eventId != -1));

        pageTitles.add(getString(R.string.tab_all));
        pageTitles.add(getString(R.string.tab_favorites));

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));

        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        titles.setBackgroundColor(getResources().getColor(R.color.tab_background));
        titles.setDividerColor(getResources().getColor(R.color.tab_divider));
        titles.setTextColor(getResources().getColor(R.color.tab_text));
        titles.setIndicatorColor(getResources().getColor(R.color.tab_indicator));
        titles.setViewPager(viewPager);
        // The listener is set on the tab strip, which is bound to the pager on the line above.
        titles.setOnPageChangeListener(pagerListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.participants_activity, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);

        // Styles the action view's search field white on the toolbar before any listeners are
        // attached.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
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
                // Collapsing the search sends a null query to the page where the search started,
                // clearing its filter.
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Tracks the search frame's visibility through layout passes, since the frame shows and
        // hides without a direct callback here. oldVisibility starts at -1, so the first pass
        // always counts as a change.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;

                    if (currentSearchVisibility == View.VISIBLE) {
                        // Remembers which page the search belongs to at the moment the field
                        // opens.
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
        // Reacts only when both the request and result codes are REQUEST_DETAILS and the favorite
        // flag came back true. Example on page 0: page 0 refreshes, then updateFragments flags
        // page 1 and refreshes page 0 again.
        switch (requestCode) {
            case REQUEST_DETAILS:
                switch (resultCode) {
                    case REQUEST_DETAILS:
                        if (data.getBooleanExtra("favorite_is_changed", false)) {
                            updateFragment(viewPager.getCurrentItem());
                            updateFragments();
                        }
                        break;
                }
                break;
        }
    }


    /**
     * Looks the fragment up through the pager's adapter by index; each page is a
     * ParticipantsListFragment, so the cast holds for 0 and 1.
     */
    private void updateFragment(int fragment) {
        ((ParticipantsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(fragment)).update();
    }

    /**
     * Both checks must pass: the search field is visible and the position is the page captured
     * when it opened.
     */
    private void updateSearch(final String query, final int position) {
        if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch)
            ((ParticipantsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).updateSearch(query);

    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to SearchView; filtering happens on each text
            // change instead.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Text changes while the field is hidden are forwarded only if non-empty, and
            // updateSearch still requires visibility.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }
    };
    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // The first page keeps the activity title; other pages use their tab title, so
            // position 1 shows the favorites tab string.
            setTitle(position == 0 ? title : pageTitles.get(position));
            // Lazy refresh: the flag is cleared first, so a stale page refreshes once per
            // updateFragments call.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
            // Switching pages while searching collapses the field, which through the collapse
            // listener clears the query on the page where it started.
            if (currentSearchVisibility == View.VISIBLE) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }
    };

    private void setIsNeedUpdateFragments(final boolean isNeedUpdate) {
        for (int i = 0; i < countOfFragments; i++) {
            isNeedUpdateFragments[i] = isNeedUpdate;
        }
    }

    @Override
    public void updateFragments() {
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }
}
