/*
 * Shows the user's favourite manuals under a title taken from the "title" extra, or from
 * LFUtils.getTitle when that extra is empty. The add-devices button opens
 * SelectDevicePreviewActivity with the same value 47 and title. The list is refreshed on every
 * resume, so devices chosen there appear when the user returns.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.ManualsListFragment;
import com.zalsano.nextel.utils.LFUtils;

public class ManualsActivity extends BaseActivity {
	private ManualsListFragment fragment;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");

		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(47, dbHelper);
			}
			this.title = title;
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}

		setTitle(this.title);

		// The list fragment runs in FAVORITES mode and replaces whatever is in the list container.
		fragment = new ManualsListFragment().setMode(ManualsListFragment.Mode.FAVORITES, -1, false);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.list_container, fragment)
				.commit();

		findViewById(R.id.add_devices).setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.add_devices:
					// Passes the resolved title, so the device picker is shown under the same
					// heading.
					startActivity(new Intent(ManualsActivity.this, SelectDevicePreviewActivity.class)
							.putExtra("targetActionType", 47)
							.putExtra("title", title));
					break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// Null only before onCreate has built the fragment.
		if (fragment != null) {
			fragment.update();
		}
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public int getContentViewId() {
		return R.layout.manual_activity;
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}
}
