/*
 * Shows a list of content for the action type given in the intent, inside the
 * top_content_container of a plain frame layout. The title comes from the title extra, or from the
 * action type when that extra is empty.
 */
package com.zalsano.nextel.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.ContentListFragment;
import com.zalsano.nextel.utils.LFUtils;

public class ContentListActivity extends BaseActivity {

	public static final String ACTION_TYPE = "action_type";
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title = getIntent().getStringExtra(ARG_TITLE);
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			// Only an empty or missing title extra triggers the lookup; a missing action type is
			// passed on as -1.
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(getIntent().getIntExtra(ACTION_TYPE, -1), dbHelper);
			}
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
		setTitle(title);

		// Replace keeps a single list fragment in the container, given the same action type as the
		// title lookup.
		getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, new ContentListFragment().setData(getIntent().getIntExtra(ACTION_TYPE, -1))).commit();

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
	public int getContentViewId() {
		return R.layout.frame_container_layout;
	}
}
