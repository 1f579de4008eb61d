/*
 * Shows one auction's image, found by the int in the "auction_id" extra. The title comes from the
 * "title" extra or, if that is empty, from LFUtils.getTitle(9, ...). Tapping the image opens the
 * auction's exhibitor details with request code 10001. When the auction uses the config's default
 * auction image, the activity taps the image itself and goes back, so the exhibitor screen opens
 * in its place.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.AuctionModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;

public class AuctionDetails extends BaseActivity {

	public static final String KEY = "auction_id";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			// The intent must carry extras with KEY, and the id must match a row. queryForId
			// returns null when no row matches, and model is used without a check.
			final AuctionModel model = dbHelper.getAuctionDAO().queryForId(getIntent().getExtras().getInt(KEY));
			
			String title = getIntent().getStringExtra("title");
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(9, dbHelper);
			}

			setTitle(title);
			
			ImageView image = (ImageView) findViewById(R.id.image);
			
			AsyncImageLoader.displayImage(image, model.getImage());
			
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivityForResult(new Intent(AuctionDetails.this, ExhibitorDetailsActivity.class)
							.putExtra("id", model.getExhibitor().getId())
							.putExtra("title", getIntent().getStringExtra("title")),
							10001);
				}
			});

			// The automatic click and back press are skipped whenever the image ids differ.
			if (getConfig().getImagesDefaultAuctionsId() == model.getImageId()) {
				image.performClick();
				onBackPressed();
			}

			
		} finally {
			// Released before onCreate returns, even on an exception. The listener only uses the
			// model already loaded.
			if(dbHelper != null) releaseHelperInternal();
		}
	}
	
	@Override
	public boolean isSomeDetailsActivity() {
		return true;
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
		return R.layout.auction_details;
	}
	
}
