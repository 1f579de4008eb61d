/*
 * Lists the auctions for the current language from a cursor and opens AuctionDetails for the
 * tapped row. The row id is passed as the auction id, and the incoming "title" extra is forwarded.
 * The cursor lives as long as the activity and is closed in onDestroy.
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
import com.zalsano.nextel.adapters.AuctionsAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.utils.LFUtils;

public class AuctionsListActivity extends BaseActivity {

	private Cursor cursor;
	/**
	 * Column expressions handed to getAuctions along with the language.
	 */
	private final String[] COLUMNS = new String[] {"A._id", "localizedAuctionTitle", "localizedAuctionDescription", "E.image"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			// Uses the same fallback title, 9, as AuctionDetails.
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(9, dbHelper);
			}

			setTitle(title);
		} finally {
			if(dbHelper != null) {
				releaseHelperInternal();
			}
		}

		ListView listView = (ListView) findViewById(R.id.list_view);
		View emptyView = findViewById(R.id.empty_view);
		// The list shows emptyView whenever the adapter has no rows.
		listView.setEmptyView(emptyView);
		
		cursor = getCursor();
		listView.setAdapter(new AuctionsAdapter(this, cursor));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The long row id is narrowed to int because AuctionDetails reads KEY with getInt.
				// The raw title extra is forwarded, possibly null, so AuctionDetails works out its
				// own fallback.
				startActivity(new Intent(AuctionsListActivity.this, AuctionDetails.class)
						.putExtra(AuctionDetails.KEY, (int) id)
						.putExtra("title", getIntent().getStringExtra("title")));
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// The cursor is null only if onCreate failed before getCursor returned.
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}

	/**
	 * The helper is released as soon as the query returns. The cursor it returns is kept until
	 * onDestroy closes it.
	 */
	private Cursor getCursor() {
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			return dbHelper.getPreparedQueries().getAuctions(Global.currentLanguage, COLUMNS);
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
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

	@Override
	public int getContentViewId() {
		return R.layout.list_activity;
	}
}
