package com.zalsano.nextel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.TouristListFragment;
import com.zalsano.nextel.fragments.TouristMapFragment;
import com.zalsano.nextel.utils.LFUtils;

/**
 * Tourist info module (action type 15): tabs All, Favorites and Map. The details screen, opened
 * from the lists or from a map marker, answers request 102; a changed favorite reloads both lists,
 * and a tap on the address there opens the Map tab focused on that item.
 */
public class TouristInfoActivity extends TabActivity {

	private static final int REQUEST_DETAILS = 102;

	private TouristListFragment fullFragment;
	private TouristListFragment favoriteFragment;
	private TouristMapFragment mapFragment;
	private FragmentTab mapTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			// A missing or empty "title" extra falls back to the title stored under key 15.
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(15, helper);
			}
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		fullFragment = new TouristListFragment().setMode(TouristListFragment.Mode.FULL);
		FragmentTab fullTab = new FragmentTab();
		fullTab.setTabTitle(title);
		fullTab.setFragment(fullFragment);
		fullTab.setTabIndicator(createTabIndicator(R.drawable.tab_byname_selector, R.string.tab_all));
		addTab(fullTab);

		favoriteFragment = new TouristListFragment().setMode(TouristListFragment.Mode.FAVORITE);
		FragmentTab favoriteTab = new FragmentTab();
		favoriteTab.setTabTitle(title);
		favoriteTab.setFragment(favoriteFragment);
		favoriteTab.setTabIndicator(createTabIndicator(R.drawable.tab_favorites_selector, R.string.tab_favorites));
		addTab(favoriteTab);

		mapFragment = new TouristMapFragment();
		mapTab = new FragmentTab();
		mapTab.setTabTitle(title);
		mapTab.setFragment(mapFragment);
		mapTab.setTabIndicator(createTabIndicator(R.drawable.ic_map, R.string.tab_map));
		addTab(mapTab);

		// Kept by the fragment until its map has loaded, i.e. until the Map tab is first shown.
		mapFragment.focusToDefault();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_DETAILS:
				switch (resultCode) {
					case REQUEST_DETAILS:
						if (data.getBooleanExtra("favorite_is_changed", false)) {
							fullFragment.update();
							favoriteFragment.update();
						}
						// Set when the address was tapped on the details screen.
						if (data.getBooleanExtra("show_map", false)) {
							mapTab.getIndicator().performClick();
							mapFragment.focusOnTourist(data.getIntExtra("id", -1));
						}
						break;
				}
				break;
		}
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
}
