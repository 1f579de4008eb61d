/*
 * Shows the details screen for one novelty, chosen by the integer id extra. onCreate sets the
 * title, binds the views and starts InitDataTask. The task reads the model, colours and location
 * text into fields on a background thread. Its onPostExecute then calls setData, which fills the
 * views, adds the location and link rows, and builds a sticky bar with favourite and share
 * buttons. One click listener handles every tap. onBackPressed returns result code 102 with a flag
 * telling whether the favourite state changed since loading.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.NoveltiesModel;
import com.zalsano.nextel.sharing.ObjectToShare;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.DrawableAllignedButton;

import java.util.ArrayList;
import java.util.HashSet;

public class NoveltyDetailsActivity extends BaseActivity {

	/**
	 * Intent extra key for the novelty's integer id; initData and onResume both read it through
	 * getExtras().getInt.
	 */
	public static final String ID = "id";
	/**
	 * Result extra key; its boolean is true when the favourite flag differs from its value at load
	 * time.
	 */
	public static final String FAVORITE_IS_CHANGED = "favorite_is_changed";
	
	private NoveltiesModel model;
	/**
	 * Whether the full text is expanded past five lines; the arrow click flips it.
	 */
	private boolean fullInfoOpen = false;
	/**
	 * Cleared in onBackPressed so that a pending onPostExecute skips building views after the user
	 * leaves.
	 */
	private boolean initDataRun = false;
	/**
	 * Favourite flag captured in initData and compared on back.
	 */
	private boolean isFavoriteFromStart;
	/**
	 * True when the model's image id equals the configured default novelty image id; the image
	 * view is then hidden.
	 */
	private boolean isDefaultImage;
	
	private InitDataTask initDataTask = null;
	private int interactiveTextColor;
	private LayoutInflater inflater;
	/**
	 * Counts location rows flagged fictive; compared with locationIDs size to decide whether the
	 * locations row is interactive.
	 */
	private int fictiveLocations = 0;
	/**
	 * Id of the last non-fictive row seen in generateLocations.
	 */
	private int notFictiveLocation = 0;
	
	private String title;
	private String locations;
	private String fullInfo;
	private String moreInfo;
	
	/**
	 * Request code for SelectLocationActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_SELECT_LOCATION_FOR_FLOORMAP = 0x73E;

	/**
	 * Location ids gathered by generateLocations; as a set it holds each id once, even if rows
	 * repeat.
	 */
	private HashSet<Integer> locationIDs = new HashSet<Integer>();
	
	private TextView titleView;
	private ImageView image;
	private Button favoriteAdd;
	private Button favoriteRemove;
	private TextView fullInfoView;
	private ImageView fullDescriptionArrow;
	private ViewGroup stickyContainer;
	private ViewGroup itemsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// A non-empty title extra wins; otherwise LFUtils.getTitle(13, helper) supplies it.
		String title = getIntent().getStringExtra("title");
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			if(TextUtils.isEmpty(title)) title = LFUtils.getTitle(13, helper);
			setTitle(title);
		} finally {
			if(helper != null) releaseHelperInternal();
		}
		
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        
		stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
		titleView = (TextView) findViewById(R.id.title);
		image = (ImageView) findViewById(R.id.image);
		
		
		fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
		fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
		fullDescriptionArrow.setOnClickListener(onClickListener);
		inflater = LayoutInflater.from(this);
		
		// Views are bound before the task starts because setData uses them in onPostExecute.
		initDataTask = new InitDataTask();
		initDataTask.safeExecute();
    }
    
    @Override
    public boolean isSomeDetailsActivity() { return true; };
    @Override
    public boolean isHidingActionBar() { return false; }
    @Override
    public int getTopImageHeightForAbAnimation() { return 0; }

    @Override
    public int getContentViewId() { return R.layout.novelty_details; }    
		    
	@Override
	public void onBackPressed() {
		
		if(initDataTask != null) initDataRun = false;
		
		// The model is null if back is pressed before initData assigns it; no result is set then.
		if(model != null) {
			// Example: loaded as favourite, then removed, so the extra is true.
			setResult(102, 
					new Intent().putExtra(FAVORITE_IS_CHANGED, (isFavoriteFromStart != model.isFavorite())));
		}
		
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The buttons exist only after setData has run, so a resume before loading finishes skips
		// this. Later resumes re-read the row so the buttons match the stored flag.
		if(favoriteAdd != null && favoriteRemove != null) {
			SQLiteDataHelper helper = getHelperInternal(this);
			try {
				model = helper.getNoveltiesDAO().queryForId(getIntent().getExtras().getInt(ID));
				updateFavoritesButtons();
			} finally {
				if(helper != null) {
					releaseHelperInternal();
				}
			}
		}

	}
    
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() { initDataRun = true; updateProgressBarVisibility(true); }

        @Override
        protected Void doInBackground(final Void... params) {
            // Only database reads happen here, off the UI thread; no views are touched.
            initData();
        	
            return null;
        }
        
        @Override
        protected void onPostExecute(Void voids) {
            // False when the user pressed back during loading; the screen is then left unbuilt.
            if(initDataRun) {
            	setData();
            	updateProgressBarVisibility(false);
            }
        }

    }

    /**
     * Fills the fields that setData reads. Through generateLocations it also fills locationIDs,
     * fictiveLocations and notFictiveLocation.
     */
    private void initData() {
    	
    	SQLiteDataHelper helper = getHelperInternal(this);
    	try {
    		model = helper.getNoveltiesDAO().queryForId(getIntent().getExtras().getInt(ID));
    		// The id extra must match a stored novelty, since the model is dereferenced without a
    		// check.
    		isFavoriteFromStart = model.isFavorite();
    		interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
    		
    		fullInfo = model.getFullInfo();
    		moreInfo = model.getLink();
    		title = model.getTitle();
    		// Must follow the model query, because generateLocations uses model.getId().
    		locations = generateLocations();
    		
    		isDefaultImage = getConfig().getImagesDefaultNoveltiesId() == model.getImageId();
    		
    	} finally {
			if(helper != null) releaseHelperInternal();
		}
    }
    
    /**
     * Runs on the UI thread after initData. It appends to itemsContainer in order: an optional
     * divider, the locations row, the link row, a full divider, then the sticky share and
     * favourites bar.
     */
    private void setData() {
    	if(isVisible(title)) {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		} else titleView.setVisibility(View.GONE);
    	
    	if(isDefaultImage) image.setVisibility(View.GONE);
    	else AsyncImageLoader.displayImage(image, model.getImage());

    	// The whole parent of the range text is shown or hidden, so icon and text go together.
    	if(model.getRange() != null) {
    		((TextView) findViewById(R.id.range_text)).setText(model.getRange().getTitle());
    		AsyncImageLoader.displayImage((ImageView) findViewById(R.id.range_icon), model.getRange().getImage());
    		((View) findViewById(R.id.range_text).getParent()).setVisibility(View.VISIBLE);
    	} else ((View) findViewById(R.id.range_text).getParent()).setVisibility(View.GONE);
    	
		
		if(isVisible(fullInfo)) {
			// Posted so getLineCount reflects the laid-out text. Example: 8 lines are clamped to 5
			// and the down arrow is shown; 3 lines leave the arrow untouched.
			fullInfoView.post(new Runnable() {
				@Override
				public void run() {
					if(fullInfoView.getLineCount() > 5) {
						fullInfoView.setMaxLines(5);
						fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
						fullDescriptionArrow.setVisibility(View.VISIBLE);
					}
					((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
					fullInfoView.setVisibility(View.VISIBLE);
				}
			});
			// INVISIBLE rather than GONE, so the text still lays out and yields a line count
			// before it is shown.
			fullInfoView.setVisibility(View.INVISIBLE);
			fullInfoView.setText(fullInfo);
			ViewUtils.setWebUrlPattern(fullInfoView);
			fullInfoView.setLinkTextColor(interactiveTextColor);
		}
		
		// The leading full divider is added only when at least one row will follow.
		if(isVisible(locations) || isVisible(moreInfo)) addDivider(true);
		
		// Nothing is added for empty locations. The row is interactive unless every id is fictive;
		// for example, 3 ids with 3 fictive gives black text. A short divider follows only when
		// the link row comes next.
		initDetailsButton(locations, R.id.locations, locationIDs.size() != fictiveLocations, R.drawable.ic_map, onClickListener, isVisible(moreInfo));
		
		if(isVisible(moreInfo)) 
			initDetailsButton(getString(R.string.button_rapport), R.id.more_info, true, R.drawable.ic_rapport, onClickListener, false);
		
		addDivider(true);
		
		createShareAndFavorites();
    }
    
	/**
	 * Shared by the arrow, the link and locations rows, share and both favourite buttons; it
	 * dispatches on view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		@SuppressWarnings("deprecation")
		public void onClick(View v) {
			SQLiteDataHelper helper;
			switch (v.getId()) {
			case R.id.more_info:
				ActivityUnits.goToWebSite(NoveltyDetailsActivity.this, moreInfo);
				break;
			case R.id.full_description_arrow:
				// Toggles between the five-line clamp and unlimited lines, swapping the arrow icon
				// to match.
				if(fullInfoOpen) {
					fullInfoView.setMaxLines(5);
					fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
				} else {
					fullInfoView.setMaxLines(Integer.MAX_VALUE);
					fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_black));
				}
				fullInfoOpen = !fullInfoOpen;
				break;
			case R.id.share:
				ObjectToShare messageObject = new ObjectToShare(title, fullInfo, null, null, model.getImage());
				startActivity(new Intent(NoveltyDetailsActivity.this, ShareActivity.class)
						.putExtra("message_object", messageObject));
				break;
			case R.id.favorite_add:
				// The button stays disabled during the synchronous database write and is
				// re-enabled afterwards.
				v.setEnabled(false);
				// The flag is set on the model before the update, so the stored row and the button
				// visibility agree.
				model.setFavorite(true);
				helper = getHelperInternal(NoveltyDetailsActivity.this);
		    	try {
		    		helper.getNoveltiesDAO().update(model);
		    	} finally {
					if(helper != null) releaseHelperInternal();
				}
				updateFavoritesButtons();
				v.setEnabled(true);
				break;
			case R.id.favorite_remove:
				v.setEnabled(false);
				model.setFavorite(false);
				helper = getHelperInternal(NoveltyDetailsActivity.this);
		    	try {
		    		helper.getNoveltiesDAO().update(model);
		    	} finally {
					if(helper != null) releaseHelperInternal();
				}
				updateFavoritesButtons();
				v.setEnabled(true);
				break;
			case R.id.locations:
				// Tapping does nothing when all ids are fictive.
				if(locationIDs.size() != fictiveLocations) {
					ArrayList<Integer> ids = new ArrayList<Integer>(locationIDs.size());
					ids.addAll(locationIDs);
					// Example: ids {4, 7} with 7 fictive gives 2 - 1 = 1, so the floor map opens
					// for 4, the stored non-fictive id.
					if(locationIDs.size() - fictiveLocations == 1) {
						ActivityUnits.openFloorMapActivity(NoveltyDetailsActivity.this, notFictiveLocation);
					} else if(ids.size() == 1) {
						ActivityUnits.openFloorMapActivity(NoveltyDetailsActivity.this, ids.get(0));
					} else if(ids.size() > 1) {
						// Several candidates open a chooser with every gathered id;
						// onActivityResult opens the chosen one.
						startActivityForResult(new Intent(NoveltyDetailsActivity.this, SelectLocationActivity.class)
							.putIntegerArrayListExtra("location_ids", ids), 
							REQUEST_SELECT_LOCATION_FOR_FLOORMAP);
					}
				}
			// The locations case has no break and falls through here, which only breaks.
			default:
				break;
			}
		}
	};
    
	/**
	 * Needs both buttons created; exactly one of them is visible.
	 */
	private void updateFavoritesButtons() {
		favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
		favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Builds a row of add and remove buttons, each with weight 1, then a 2dp divider with weight
	 * 0, then share with weight 1. As add and remove are exclusive, the visible row splits evenly
	 * between a favourite button and share.
	 */
	private void createShareAndFavorites() {
		LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1F);

		 // Kept in fields so onResume and updateFavoritesButtons can reach them.
		 favoriteAdd = createFavorite(true);
		 favoriteRemove = createFavorite(false);
		linearLayout.addView(favoriteAdd, params);
		linearLayout.addView(favoriteRemove, params);

		ImageView divider = new ImageView(this);
		divider.setBackgroundColor(getResources().getColor(R.color.background));
		linearLayout.addView(divider, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2), LinearLayout.LayoutParams.MATCH_PARENT, 0F));

		linearLayout.addView(createShare(), params);
		
		// Replaces the default visibility from createFavorite with the model's real flag.
		updateFavoritesButtons();
		stickyContainer.addView(linearLayout);
	}
    
	/**
	 * Uses look-and-feel group "105", with image key 22 for add and 23 for remove at the screen
	 * dpi. Add gets a masked selector from the group's colour 1; remove gets a flat colour.
	 */
	private Button createFavorite(boolean isAdd) {
		
		String groupId = String.valueOf(105);
		Button favorite = new DrawableAllignedButton(this);
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			
			Drawable imageDrawable = LFUtils.getDrawableForImage(this, helper.getPreparedQueries()
						.getLooknFeelImage(groupId, isAdd ? 22 : 23,
						LFUtils.getScreenDpi(this)));
			favorite.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
			favorite.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
			favorite.setText(getString(isAdd ? R.string.button_favorite_add : R.string.button_favorite));
			favorite.setTextColor(getResources().getColor(isAdd ? R.color.favorite_add_text : R.color.favorite_delete_text));
			favorite.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
			
			if(isAdd) {
				Drawable selector = LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(groupId, 1));
				LFUtils.setBgDrawable(favorite, selector);
			} else {
				favorite.setBackgroundColor(getResources().getColor(R.color.favorite_delete));
			}
			
			favorite.setId(isAdd ? R.id.favorite_add : R.id.favorite_remove);
			
			favorite.setOnClickListener(onClickListener);
			
			// Default only; updateFavoritesButtons overrides it.
			favorite.setVisibility(isAdd ? View.VISIBLE : View.GONE);
			
		} finally {
			if(helper != null) releaseHelperInternal();
		}

		return favorite;
	}
	
	/**
	 * Built like the add button, from look-and-feel group "106" with image key 22 and a selector
	 * from colour 1.
	 */
	private Button createShare() {
		
		String groupId = String.valueOf(106);
		
		Button share = new DrawableAllignedButton(this);
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			Drawable imageDrawable = LFUtils.getDrawableForImage(this, helper.getPreparedQueries()
						.getLooknFeelImage(groupId, 22, 
						LFUtils.getScreenDpi(this)));
			share.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
			share.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
			share.setText(getString(R.string.button_share));
			share.setTextColor(getResources().getColor(R.color.share_text));
			share.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
			
			Drawable selector = LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(groupId, 1));
			LFUtils.setBgDrawable(share, selector);
			
			share.setId(R.id.share);
			
			share.setOnClickListener(onClickListener);
			
		} finally {
			if(helper != null) releaseHelperInternal();
		}

		return share;
	}
	
	/**
	 * One line per location row, joined by "\n" with no trailing newline, prefixed by "floor, "
	 * when more than one floor exists. Example: rows (F1, Hall) and (F2, Shop) give "F1, Hall\nF2,
	 * Shop".
	 */
	private String generateLocations() {
		StringBuilder result = new StringBuilder();
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		Cursor cursor = null;
		try {
			// The floor prefix is used only when more than one floor row exists.
			boolean moreWhenOneFloor = dbHelper.getFloorsDAO().countOf() > 1;

			// Columns carry table aliases, but the cursor is read by the bare column names below.
			String[] COLUMNS = { String.format("NLOC.%s", "title"),
					String.format("L.%s", "_id"),
					String.format("L.%s", "fictive"),
					String.format("LLOC.%s", "localizedLocationTitle"),
					String.format("FLOC.%s", "localizedFloorTitle") };
			cursor = dbHelper.getPreparedQueries().getLocationsForNovelty(Global.currentLanguage, model.getId(), -1, true, COLUMNS);

			if(cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					locationIDs.add(id);
					if(cursor.getInt(cursor.getColumnIndex("fictive")) == 1) fictiveLocations++;
					else notFictiveLocation = id;
					if(moreWhenOneFloor) {
						result.append(cursor.getString(cursor.getColumnIndex("localizedFloorTitle")));
						result.append(", ");
					}
					result.append(cursor.getString(cursor.getColumnIndex("localizedLocationTitle")));
					// isLast prevents a newline after the final entry.
					if(!cursor.isLast()) result.append("\n");
				} while (cursor.moveToNext());
			}
		} finally {
			// The cursor is closed before the helper is released.
			if(cursor != null && !cursor.isClosed()) cursor.close();
			if(dbHelper != null) releaseHelperInternal();
		}
		
		return result.toString();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SELECT_LOCATION_FOR_FLOORMAP:
			// The chooser returns its pick under "selected_location_id", defaulting to -1 if
			// absent.
			if(resultCode == RESULT_OK) 
				ActivityUnits.openFloorMapActivity(this, data.getIntExtra("selected_location_id", -1));
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Inflates a details_item row with an icon and text; an empty title adds nothing, not even the
	 * divider. An id of -1 keeps the layout's id. The id and listener go on the text view, so taps
	 * are caught there and dispatched by that id.
	 */
	private void initDetailsButton(String title, int id, boolean isIntractive, int drawableId, View.OnClickListener listener, boolean needDivider) {

		if(!TextUtils.isEmpty(title)) {
			
			ViewGroup button = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
			((ImageView) button.findViewById(R.id.icon)).setImageResource(drawableId);
			
			TextView text = (TextView) button.findViewById(R.id.text);
			text.setText(title);
			
			if(id != -1) text.setId(id);
			if(listener != null) text.setOnClickListener(listener);
			
			if(isIntractive) {
				text.setTextColor(interactiveTextColor);
				text.setLinkTextColor(interactiveTextColor);
			} else text.setTextColor(getResources().getColor(R.color.black));

			
			itemsContainer.addView(button);
			
			if(needDivider) addDivider(false);
		}
	}
	
	/**
	 * A full-width or short divider, chosen by the flag.
	 */
	private void addDivider(boolean full) {itemsContainer.addView(inflater.inflate(full ? 
			R.layout.details_divider_full : R.layout.details_divider, itemsContainer, false));}
	private boolean isVisible(String str) { return !TextUtils.isEmpty(str); }

}
