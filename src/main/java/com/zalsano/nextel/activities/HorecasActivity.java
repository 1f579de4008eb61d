/*
 * Hosts one tab that lists horeca entries in FULL mode. The tab's title and indicator both come
 * from the intent's "title" extra or from a stored fallback, so the title is worked out through
 * the database helper before the tab is built.
 */
package com.zalsano.nextel.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.HorecasListFragment;
import com.zalsano.nextel.utils.LFUtils;

public class HorecasActivity extends TabActivity{

	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			if (TextUtils.isEmpty(title)) {
				// This uses the same key as HorecasDetailsActivity, so both screens fall back to
				// the same title.
				title = LFUtils.getTitle(30, helper);
			}
			// The resolved local value is copied into the field, and the tab below reads the
			// local.
			this.title = title;
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		FragmentTab byNameTab = new FragmentTab();
		byNameTab.setTabTitle(title);
		byNameTab.setFragment(new HorecasListFragment().setMode(HorecasListFragment.Mode.FULL));
		byNameTab.setTabIndicator(createTabIndicator(R.drawable.tab_byname_selector, title));
		addTab(byNameTab);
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
