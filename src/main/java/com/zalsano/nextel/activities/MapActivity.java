/*
 * Hosts MapFragment in a frame container under the title passed in the intent. It also sets up
 * keyboard hiding on the root content view.
 */
package com.zalsano.nextel.activities;

import android.os.Bundle;

import com.zalsano.nextel.R;
import com.zalsano.nextel.fragments.MapFragment;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.ViewUtils;

public class MapActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getIntent().getStringExtra(ActivityUnits.TITLE));

		ViewUtils.setUpKeyBoardHider(findViewById(android.R.id.content), this);
		// replace clears any fragment already present in the container before adding the map.
		getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, new MapFragment()).commit();
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public int getContentViewId() {
		return R.layout.frame_container_layout;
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
