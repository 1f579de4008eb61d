/*
 * Shows one content page, identified by the id and title extras, in a ContentPageFragment. The
 * YouTube superclass is given the view ids it needs to find the video start button, preview image,
 * player frame and scroll view.
 */
package com.zalsano.nextel.activities;

import android.os.Bundle;

import com.zalsano.nextel.R;
import com.zalsano.nextel.fragments.ContentPageFragment;

public class ContentPageActivity extends DetailsYouTubeActivity {

	public static final String ID = "id";
	public static final String TITLE = "title";

	private ContentPageFragment fragment;
	private int id;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes the launching intent carries extras; a missing id becomes -1.
		Bundle extras = getIntent().getExtras();
		title = extras.getString(TITLE);
		id = getIntent().getIntExtra(ID, -1);

		// Set before the fragment is added; it goes through the base setTitle lookup.
		setTitle(title);

		fragment = new ContentPageFragment().setData(id, title, true);
		getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();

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

	/**
	 * These ids must exist in the page fragment's layout, because the YouTube superclass looks up
	 * the video views by them.
	 */
	@Override
	protected int getYoutubeStartButtonId() {
		return R.id.youtube_start;
	}

	@Override
	protected int getYoutubePreviewImageId() {
		return R.id.youtube_preview;
	}

	@Override
	protected int getYoutubeFrameContainerId() {
		return R.id.youtube_frame_container;
	}

	@Override
	protected int getMainScrollId() {
		return R.id.scroll;
	}
}
