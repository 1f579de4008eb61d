/*
 * Shows every album from the database as a list, and tapping a row opens that album's gallery
 * screen. onCreate runs the query once, hands the resulting cursor to GalleryListAdapter and
 * releases the database helper right away. The cursor stays open for the whole life of the list
 * and is closed in onDestroy.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.GalleryListAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.LFUtils;

public class GalleryListActivity extends BaseActivity {
	/**
	 * The adapter reads rows from this cursor for as long as the list is shown, so it is closed in
	 * onDestroy and not in the finally block of onCreate.
	 */
	private Cursor cursor;
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row id that the adapter gives for the tapped row is cast to int and sent as the
			// "albumId" extra.
			startActivityForResult(new Intent(GalleryListActivity.this, GalleryActivity.class).putExtra("albumId", (int) id), 0);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		SQLiteDataHelper helper = getHelperInternal(this);

		try {
			if (TextUtils.isEmpty(title)) {
				// A missing or empty "title" extra falls back to a title that LFUtils looks up
				// with a fixed key.
				title = LFUtils.getTitle(18, helper);
			}
			setTitle(title);
			cursor = helper.getPreparedQueries().getAlbums("_id", "title", "image");
			ListView listView = (ListView) findViewById(R.id.list_view);
			listView.setAdapter(new GalleryListAdapter(this, cursor));
			listView.setOnItemClickListener(onItemClickListener);
			// The ListView shows this empty view in place of the list when the cursor has no rows.
			listView.setEmptyView(findViewById(R.id.empty_view));
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

	}

	@Override
	protected void onDestroy() {
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}

	@Override
	public int getContentViewId() {
		return R.layout.list_activity;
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
