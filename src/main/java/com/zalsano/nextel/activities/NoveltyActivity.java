/*
 * Shows novelty items in a two-page tabbed pager, all items and favorites, with a search action in
 * the toolbar. The title comes from the launching intent or, failing that, from a database lookup.
 * A layout listener records whether the search field is shown and which page it was opened on, and
 * search text is sent only to that page. When a details result reports a favorite change, the
 * current page refreshes at once and the other page is flagged, then refreshed the next time it is
 * selected.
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
import com.zalsano.nextel.adapters.NoveltyCursorAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.BaseFragment;
import com.zalsano.nextel.fragments.NoveltyListFragment;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.SearchViewStyle;

import java.util.ArrayList;
import java.util.List;

public class NoveltyActivity extends BaseActivity implements NoveltyCursorAdapter.UpdateFragmentListener {

	/**
	 * onActivityResult acts only when both the request code and the result code equal this value.
	 */
	public static final int REQUEST_DETAILS = 102;

	private NoveltyListFragment filterFragment;
	
	private ArrayList<BaseFragment> fragments;
	private ViewPager viewPager;
	private PagerSlidingTabStrip titles;
	private String title;

	private final int FULL = 0, FAVORITES = 1;
	private List<String> pageTitles = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An empty or missing extra falls back to LFUtils.getTitle; the helper is released in
		// finally, and only if it was obtained.
		String localTitle = getIntent().getStringExtra("title");
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			if (TextUtils.isEmpty(localTitle)) {
				localTitle = LFUtils.getTitle(13, helper);
			}
		} finally {
			if(helper != null)
				releaseHelperInternal();
		}
		title = localTitle;
        setTitle(title);

        // Clears every stale flag so selecting a page at first doesn't trigger a refresh.
        setIsNeedUpdateFragments(false);

		fragments = new ArrayList<BaseFragment>();

		// List order fixes page indexes: 0 is the full list, 1 is favorites, matching pageTitles
		// and the title logic in onPageSelected.
		fragments.add(new NoveltyListFragment().setMode(NoveltyListFragment.Mode.FULL));
		fragments.add(new NoveltyListFragment().setMode(NoveltyListFragment.Mode.FAVORITES));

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
		titles.setOnPageChangeListener(pagerListener);

		// With the two titles added above, the tab strip stays visible.
		if (pageTitles.size() == 1) {
			titles.setVisibility(View.GONE);
		}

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
    public boolean isSomeDetailsActivity() {
        return false;
    }

	private MenuItem searchItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.speakers_activity, menu);

		searchItem = menu.findItem(R.id.action_search);
		searchItem.setVisible(false);

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		SearchViewStyle.on(searchView).setCursorColor(Color.WHITE).setTextColor(Color.WHITE).setHintTextColor(Color.WHITE)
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
				// A null query resets the filter on the page where search began; updateSearch
				// ignores it unless the field is still visible.
				updateSearch(null, currentFragmentForSearch);
				return true;
			}
		});

		searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
		// oldVisibility starts at -1, so the first layout always counts as a change; later layouts
		// act only when visibility flips.
		searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			private int oldVisibility = -1;

			@Override
			public void onGlobalLayout() {
				currentSearchVisibility = searchEditFrame.getVisibility();
				if (currentSearchVisibility != oldVisibility) {

					oldVisibility = currentSearchVisibility;
					if (currentSearchVisibility == View.VISIBLE) {
						currentFragmentForSearch = viewPager.getCurrentItem();
					} else  {
						updateProgressBarVisibility(false);
					}
				}
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	private View searchEditFrame;
	/**
	 * -1 matches no View visibility, so search updates are ignored until the first layout pass.
	 */
	private int currentSearchVisibility = -1;
	private int currentFragmentForSearch = 0;
	private int countOfFragments = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_DETAILS:
				switch (resultCode) {
					case REQUEST_DETAILS:
						// Refreshes the current page and marks the other page stale.
						if (data.getBooleanExtra("favorite_is_changed", false)) {
							updateFragment(viewPager.getCurrentItem());
							updateFragments();
						}
						break;
				}
				break;
			default:
				break;
		}
	}

	private void updateFragment(int currentItem) {
		FragmentPageAdapter pagerAdapter = (FragmentPageAdapter) viewPager.getAdapter();
		// The cast holds because every page built in onCreate is a NoveltyListFragment.
		NoveltyListFragment fragment = (NoveltyListFragment) pagerAdapter.getItem(currentItem);
		fragment.update();
	}

	private void updateSearch(String query, int position) {
		// Updates only the page search was opened on: with search opened on page 1 and page 1
		// current, the query reaches it; otherwise it is dropped.
		if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch) {
			FragmentPageAdapter pagerAdapter = (FragmentPageAdapter) viewPager.getAdapter();
			NoveltyListFragment fragment = (NoveltyListFragment) pagerAdapter.getItem(position);
			fragment.updateSearch(query);
		}
	}

	private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Text changes pass through when the field is visible or the text is non-empty.
			if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText))
				updateSearch(newText, viewPager.getCurrentItem());
			return true;
		}
	};

	/**
	 * Sized 2, because countOfFragments is declared above and is initialized before this array.
	 */
	private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

	private void setIsNeedUpdateFragments(boolean val) {
		for (int i = 0; i < countOfFragments;i ++) {
			isNeedUpdateFragments[i] = val;
		}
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
			// Page 0 shows the activity title, other pages their tab title, so position 1 shows
			// the tab_favorites string.
			setTitle(position == 0 ? title : pageTitles.get(position));

			// The flag is cleared before refreshing, so a stale page refreshes once per
			// updateFragments call.
			if(isNeedUpdateFragments[position]) {
				isNeedUpdateFragments[position] = false;
				updateFragment(position);
			}

			// Leaving the page collapses search, which fires the collapse listener and clears that
			// page's filter.
			if (currentSearchVisibility == View.VISIBLE)
				MenuItemCompat.collapseActionView(searchItem);
		}
	};

	@Override
	public void updateFragments() {
		// On page 0 the flags become [false, true]: page 0 refreshes now and page 1 on its next
		// selection.
		setIsNeedUpdateFragments(true);
		isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
		updateFragment(viewPager.getCurrentItem());
	}
}
