/*
 * Shows one horeca record, chosen by the "id" extra, with a title, an image, an HTML description
 * that can collapse, an optional map link and a share bar. onCreate binds the views and starts
 * InitDataTask. Its background step loads the model and derived values into fields, and then
 * setData builds the views from them on the UI thread. The initDataRun flag lets onBackPressed
 * stop that binding step. Each database access takes the helper and releases it in a finally
 * block.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.HorecasModel;
import com.zalsano.nextel.sharing.ObjectToShare;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.DetailsWebView;
import com.zalsano.nextel.widgets.DrawableAllignedButton;

public class HorecasDetailsActivity extends BaseActivity {
	/**
	 * Intent extra key for the horeca's database id, which initData reads with getInt.
	 */
	public static final String ID = "id";

	public static final String FAVORITE_IS_CHANGED = "favorite_is_changed";
	/**
	 * Set to true when the load task is started and cleared on back press, so onPostExecute
	 * skips binding views after the user has left.
	 */
	private boolean initDataRun = false;

	/**
	 * Kept so that onBackPressed can tell whether a load was started.
	 */
	private InitDataTask initDataTask = null;

	private int interactiveTextColor;
	private String title;
	private String fullInfo;
	private String location;
	private HorecasModel model;
	/**
	 * True when the model's image id equals the configured default horeca image id; the image view
	 * is then hidden and nothing is loaded.
	 */
	private boolean isDefaultImage;

	private ViewGroup itemsContainer;
	private ViewGroup stickyContainer;
	private TextView titleView;
	private ImageView image;
	private ImageView fullDescriptionArrow;
	private DetailsWebView fullDescriptionWebView;
	/**
	 * Collapsed height of the description in pixels, worth 6.9 lines of default text. For example,
	 * a 16px text size gives (int) 110.4 = 110.
	 */
	private int maxFullInfoHeight;
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(30, helper);
			}
			setTitle(title);
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		itemsContainer = (ViewGroup) findViewById(R.id.items_container);
		stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
		titleView = (TextView) findViewById(R.id.title);
		image = (ImageView) findViewById(R.id.image);
		fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
		fullDescriptionArrow.setOnClickListener(onClickListener);

		inflater = LayoutInflater.from(this);

		// The views must be found before the task starts, because onPostExecute writes into them.
		initDataTask = new InitDataTask();
		initDataTask.safeExecute();
	}

	private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			initDataRun = true;
			updateProgressBarVisibility(true);
		};

		@Override
		protected Void doInBackground(Void... params) {
			// Fills every field that setData reads, off the UI thread, so the database query does
			// not block it.
			initData();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// When this check fails, the progress bar is left as it is.
			if (initDataRun) {
				setData();
				updateProgressBarVisibility(false);
			}
		};

	}

	@Override
	public void onBackPressed() {
		if (initDataTask != null) {
			initDataRun = false;
		}
		super.onBackPressed();
	}

	private void initData() {
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			// Bundle.getInt returns 0 when the ID key is absent.
			model = helper.getHorecasDao().queryForId(getIntent().getExtras().getInt(ID));

			maxFullInfoHeight = (int) (6.9 * getResources().getDimension(R.dimen.default_text_size));

			interactiveTextColor = LFUtils.getInteractiveTextColor(helper);

			title = model.getTitle();
			fullInfo = model.getFullInfo();

			// location is non-null only when getFloor's checks pass, and setData adds the map row
			// only in that case.
			location = getFloor();

			isDefaultImage = (getConfig().getImagesDefaultHorecaId() == model.getImageId());
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

	}

	private void setData() {
		// An empty title hides the title view completely.
		if (isVisible(title)) {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}

		if (isDefaultImage) {
			image.setVisibility(View.GONE);
		} else {
			AsyncImageLoader.displayImage(image, model.getImage());
		}

		// The description web view and its parent are set up only when there is description text.
		if (isVisible(fullInfo)) {
			initWebView();
		}

		// The map row, preceded by a full-width divider, appears only when getFloor returned a
		// non-empty title.
		if (isVisible(location)) {
			addDivider(true);
			initDetailsButton(getString(R.string.view_on_map), R.id.locations, true, R.drawable.ic_map, onClickListener, false);
		}
		// The trailing divider and the share bar are added on every run.
		addDivider(true);
		createShareView();
	}
	
	private String getFloor() {
		// Needs a location that is present, visible and has a floor. The value returned is the
		// location's title, not the floor.
		return (model.getLocation() != null && model.getLocation().getFloor() != null && model.getLocation().isVisible()) ? model.getLocation().getTitle() : null;
	}

	private void createShareView() {
		LinearLayout parent = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		// With weight 1 and MATCH_PARENT, the share button fills the row.
		parent.addView((View) createShare(), params);
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			// The row background uses the same look-and-feel colour from which the button's
			// selector is built.
			parent.setBackgroundColor(helper.getPreparedQueries().getLooknFeelColor(String.valueOf(106), 1));
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		stickyContainer.addView(parent);
	}

	private Button createShare() {
		String pageId = String.valueOf(106);
		Button button = new DrawableAllignedButton(this);
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			Drawable drawable = LFUtils.getDrawableForImage(this,
					helper.getPreparedQueries().getLooknFeelImage(pageId, 22, LFUtils.getScreenDpi(this)));
			button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
			button.setText(getString(R.string.button_share));
			button.setTextColor(getResources().getColor(R.color.share_text));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
			LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(pageId, 1)));
			// This id lets the shared onClickListener send the click to its share case.
			button.setId(R.id.share);
			button.setOnClickListener(onClickListener);
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}
		return button;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.locations:
				// Only reachable through the map row, which exists only when getFloor found a
				// location.
				ActivityUnits.openFloorMapActivity(HorecasDetailsActivity.this, model.getLocation().getId());
				break;
			case R.id.share:
				ObjectToShare message = new ObjectToShare(model.getTitle(), model.getFullInfo(), null, model.getTitle(), "");
				startActivity(new Intent(HorecasDetailsActivity.this, ShareActivity.class).putExtra("quickshare", true).putExtra("message_object", message));
				break;

			case R.id.full_description_arrow:
				// Toggles the description. A view taller than maxFullInfoHeight collapses to it;
				// otherwise it wraps its content. Both checks read the height from before the new
				// params are laid out. For example, with a max of 110: an expanded height of 300
				// collapses to 110 with a down arrow, and the next tap (height 110) wraps with an
				// up arrow.
				fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fullDescriptionWebView.getHeight() > maxFullInfoHeight ? maxFullInfoHeight
						: LinearLayout.LayoutParams.WRAP_CONTENT));
				fullDescriptionArrow.setImageDrawable(getResources().getDrawable(
						fullDescriptionWebView.getHeight() > maxFullInfoHeight ? R.drawable.ic_arrow_down_black : R.drawable.ic_arrow_up_black));
				break;
			default:
				break;
			}
		}
	};

	private void initDetailsButton(String title, int id, boolean enabled, int imageResId, View.OnClickListener listener, boolean largeDivider) {
		// An empty title adds nothing, including no trailing divider.
		if (TextUtils.isEmpty(title)) {
			return;
		}

		ViewGroup group = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
		((ImageView) group.findViewById(R.id.icon)).setImageResource(imageResId);
		TextView text = ((TextView) group.findViewById(R.id.text));
		text.setText(title);
		// An id of -1 keeps the id from the inflated layout.
		if (id != -1) {
			text.setId(id);
		}

		if (listener != null) {
			text.setOnClickListener(listener);
		}
		// Enabled rows use the interactive colour for both text and links; other rows are black.
		if (enabled) {
			text.setTextColor(interactiveTextColor);
			text.setLinkTextColor(interactiveTextColor);
		} else {
			text.setTextColor(getResources().getColor(R.color.black));
		}
		itemsContainer.addView(group);

		// When the flag is set, a divider with the smaller layout, addDivider(false), follows the
		// row.
		if (largeDivider) {
			addDivider(false);
		}
	}

	private void addDivider(boolean large) {
		itemsContainer.addView(inflater.inflate(large ? R.layout.details_divider_full : R.layout.details_divider, itemsContainer, false));
	}

	private boolean isVisible(String valueToCheck) {
		return !TextUtils.isEmpty(valueToCheck);
	}

	private void initWebView() {
		fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
		fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);
		((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);

		// The height is known only after layout. This listener waits for the first pass with a
		// non-zero height, collapses the view if it is too tall and shows the expand arrow, then
		// removes itself so that later toggles are not undone.
		fullDescriptionWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (fullDescriptionWebView.getHeight() > 0) {
					if (fullDescriptionWebView.getHeight() > maxFullInfoHeight) {
						fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxFullInfoHeight));
						fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
						fullDescriptionArrow.setVisibility(View.VISIBLE);
					}
					// removeOnGlobalLayoutListener exists from API 16; older versions only offer
					// removeGlobalOnLayoutListener.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						fullDescriptionWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						fullDescriptionWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			}
		});
		// With the external storage root as base URL, relative paths in the HTML resolve against
		// that directory.
		fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory() + "/", fullInfo, "text/html", "utf-8", null);
	}

	@Override
	public boolean isSomeDetailsActivity() {
		// Returns true here, while the list activities in this package return false.
		return true;
	}

	@Override
	public int getContentViewId() {
		return R.layout.tourist_details;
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
