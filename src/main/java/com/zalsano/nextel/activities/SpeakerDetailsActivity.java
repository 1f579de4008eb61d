/*
 * Loads one speaker from the database on a background task and builds a scrollable details screen,
 * with a favorite toggle that writes straight back to the speakers table. onCreate sets the title,
 * binds the fixed views and starts InitDataTask. In the background, initData copies the speaker's
 * fields into plain strings. onPostExecute then calls setData on the UI thread, which appends rows
 * to itemsContainer in order and puts the favorite bar in stickyContainer. onResume re-reads the
 * speaker, and onBackPressed returns whether the favorite flag differs from its value at load
 * time.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.models.mainmodels.SpeakerModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.zalsano.nextel.models.relations.SpeakersTags;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.CircularImageView;
import com.zalsano.nextel.widgets.DrawableAllignedButton;

import java.util.ArrayList;
import java.util.List;

public class SpeakerDetailsActivity extends BaseActivity {

	/**
	 * Extra key the caller must supply with the speaker's database id; initData reads it with
	 * getInt.
	 */
	public final static String ID = "id";
	/**
	 * Result extra key; its value is true when the favorite flag at exit differs from
	 * isFavoriteFromStart.
	 */
	public final static String FAVORITE_IS_CHANGED = "favorite_is_changed";
	/**
	 * Used as the result code passed to setResult in onBackPressed.
	 */
	public final static int REQUEST_DETAILS = 10002;

	private int interactiveTextColor;
	private int id;
	private int baseMarginHalf;
	private String title;
	private String company;
	private String phone;
	private String webSite;
	private String address;
	private String tags;
	private String position;
	private String email;
	private String twitter;
	private String linkedIn;
	private String fullInfo;
	/**
	 * True while the description is expanded to unlimited lines; flipped on each tap of the arrow.
	 */
	private boolean fullInfoOpen = false;
	private boolean isFavoriteFromStart;
	private LayoutInflater inflater;
	private SpeakerModel model;
	private LinearLayout companyView;
	private LinearLayout positionView;
	private ViewGroup stickyContainer;
	private ViewGroup itemsContainer;
	private TextView titleView;
	private TextView fullInfoView;
	private CircularImageView image;
	private ImageView fullDescriptionArrow;
	private Button favoriteAdd;
	private Button favoriteRemove;
	private LinearLayout header;

	/**
	 * Set true in onPreExecute and cleared by onBackPressed. onPostExecute touches views only
	 * while it is still true, so leaving early skips setData.
	 */
	private volatile boolean initDataRun = false;
	private InitDataTask initDataTask = null;

	/**
	 * One listener is shared by every clickable view built here; it dispatches on the view id
	 * given in createSocial, createFavorite, initDetailsButton and createProgramRow.
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.favorite_add:
				// The database update runs synchronously on the UI thread; the button stays
				// disabled until it returns.
				v.setEnabled(false);
				model.setFavorite(true);
				SQLiteDataHelper helper = getHelperInternal(SpeakerDetailsActivity.this);
				try {
					helper.getSpeakersDAO().update(model);
					// After the update the clicked button is hidden and the other one shown, since
					// both read model.isFavorite().
					updateFavoritesButtons();
				} finally {
					if (helper != null)
						releaseHelperInternal();
				}
				v.setEnabled(true);
				break;

			case R.id.favorite_remove:
				v.setEnabled(false);
				model.setFavorite(false);
				helper = getHelperInternal(SpeakerDetailsActivity.this);
				try {
					helper.getSpeakersDAO().update(model);
					updateFavoritesButtons();
				} finally {
					if (helper != null)
						releaseHelperInternal();
				}
				v.setEnabled(true);
				break;

			case R.id.website:
				ActivityUnits.goToWebSite(SpeakerDetailsActivity.this, webSite);
				break;

			case R.id.telephone:
				ActivityUnits.makeCall(SpeakerDetailsActivity.this, phone);
				break;

			case R.id.email:
				ActivityUnits.writeEmail(SpeakerDetailsActivity.this, email);
				break;

			case R.id.twitter:
				ActivityUnits.goToWebSite(SpeakerDetailsActivity.this, twitter);
				break;

			case R.id.linkedin:
				ActivityUnits.goToWebSite(SpeakerDetailsActivity.this, linkedIn);
				break;

			case R.id.full_description_arrow:
				// The 5-line limit matches the threshold setData uses when it first collapses the
				// description.
				if (fullInfoOpen) {
					fullInfoView.setMaxLines(5);
					fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
				} else {
					fullInfoView.setMaxLines(Integer.MAX_VALUE);
					fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_black));
				}
				fullInfoOpen = !fullInfoOpen;
				break;

			case R.id.program:
				// The tag holds the program id stored by createProgramRow; the cast needs it to be
				// an Integer.
				startActivity(new Intent(SpeakerDetailsActivity.this, ProgramDetailsActivity.class).putExtra("id", (Integer) v.getTag()));
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A title passed by the caller wins; an empty or missing one falls back to the configured
		// title with index 4.
		String title = getIntent().getStringExtra("title");

		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(4, helper);
			}

			setTitle(title);
		} finally {
			if (helper != null)
				releaseHelperInternal();
		}

		ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header));

		itemsContainer = (ViewGroup) findViewById(R.id.items_container);
		stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
		titleView = (TextView) findViewById(R.id.title);
		image = (CircularImageView) findViewById(R.id.image);
		companyView = (LinearLayout) findViewById(R.id.company);
		positionView = (LinearLayout) findViewById(R.id.position);
		// The title's parent is kept so getTopImageHeightForAbAnimation can report its height.
		header = (LinearLayout) titleView.getParent();

		fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
		fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
		fullDescriptionArrow.setOnClickListener(this.onClickListener);

		inflater = LayoutInflater.from(this);

		// Views are bound before the task starts, because setData, run from onPostExecute, writes
		// into them.
		initDataTask = new InitDataTask();
		initDataTask.safeExecute();
	}

	@Override
	public void onBackPressed() {
		// initDataTask is assigned in onCreate, so this normally clears the flag and a late
		// onPostExecute then does nothing.
		if (initDataTask != null)
			initDataRun = false;

		// No result is set when loading failed or has not finished, because model is still null
		// then.
		if (model != null)
			setResult(REQUEST_DETAILS, new Intent().putExtra(FAVORITE_IS_CHANGED, isFavoriteFromStart != model.isFavorite()));

		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// We have to re-select favorite, because user can change it

		if (favoriteAdd != null && favoriteRemove != null) {
			// The favorite buttons exist only after setData has run createFavorites, so a resume
			// before loading completes skips the re-query.
			SQLiteDataHelper helper = getHelperInternal(this);
			try {
				model = helper.getSpeakersDAO().queryForId(id);
				updateFavoritesButtons();
			} finally {
				if (helper != null)
					releaseHelperInternal();
			}
		}
	}

	/**
	 * Runs on the background thread and sets fields only, no views. Any exception, including
	 * missing extras, is printed and leaves model null, so onPostExecute skips setData. Title
	 * example: nameTitle "Dr", first "Ann", empty insertion, last "Smith" gives "Dr " + "Ann" + "
	 * " + "" + "Smith" = "Dr Ann Smith".
	 */
	private void initData() {
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			id = getIntent().getExtras().getInt(ID);
			model = helper.getSpeakersDAO().queryForId(id);
			// On a missing speaker every string field stays null, and onPostExecute checks model
			// before building views.
			if (model == null)
				return;
			isFavoriteFromStart = model.isFavorite();

			baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
			interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
			phone = model.getPhoneNumber();
			webSite = model.getWebsite() == null ? null : model.getWebsite().replaceAll("https?://", "");
			address = model.getAddress();
			tags = findTags();
			email = model.getEmail();
			twitter = model.getTwitterUrl();
			linkedIn = model.getLinkedinUrl();
			fullInfo = model.getFullInfo();
			position = model.getPosition();
			company = model.getCompanyName();
			title = String.format("%s%s %s%s", (TextUtils.isEmpty(model.getNameTitle()) ? "" : String.format("%s ", model.getNameTitle())),
					model.getFirstName(), (TextUtils.isEmpty(model.getInsertion())) ? "" : String.format("%s ", model.getInsertion()),
					model.getLastName());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null)
				releaseHelperInternal();
		}

	}

	/**
	 * Called on the UI thread only when model is non-null. Views are appended in display order:
	 * programs, detail rows, socials, then the favorite bar in the sticky area.
	 */
	private void setData() {
		if (isVisible(title)) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}

		image.setBorderColor(Color.WHITE);
		image.setBorderWidth(LFUtils.getPixelsFromDp(this, 2));
		AsyncImageLoader.displayImage(image, model.getImage());

		if (isVisible(company)) {
			((TextView) companyView.findViewById(R.id.text)).setText(company);
			((ImageView) companyView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_company_white));
			companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
			companyView.setVisibility(View.VISIBLE);
		} else {
			companyView.setVisibility(View.GONE);
		}

		if (isVisible(position)) {
			((TextView) positionView.findViewById(R.id.text)).setText(position);
			((ImageView) positionView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_position_white));
			positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
			positionView.setVisibility(View.VISIBLE);
		} else {
			positionView.setVisibility(View.GONE);
		}

		if (isVisible(fullInfo)) {
			// The posted block runs after layout, when getLineCount is meaningful. The view is
			// made INVISIBLE rather than GONE first so it is still laid out and the long text does
			// not flash before being clamped to 5 lines.
			fullInfoView.post( new Runnable() {

				@Override
				public void run() {
					if (fullInfoView.getLineCount() > 5) {
						fullInfoView.setMaxLines(5);
						fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
						fullDescriptionArrow.setVisibility(View.VISIBLE);
					}
					
					((View)fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
					fullInfoView.setVisibility(View.VISIBLE);
				}
			});
			
			fullInfoView.setVisibility(View.INVISIBLE);
			
			fullInfoView.setText(fullInfo);
			ViewUtils.setWebUrlPattern(fullInfoView);
			fullInfoView.setLinkTextColor(interactiveTextColor);
			
		}

		createPrograms();
		// Details buttons
		if (isVisible(webSite) || isVisible(phone) || isVisible(address) || isVisible(tags)) {
			addDivider(true);
		}

		// The last argument is true only if a later row will appear, so dividers fall between rows
		// and never after the last. Example: only phone and tags set gives a phone row, a divider
		// (tags visible), then a tags row with none.
		initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, (isVisible(phone) || isVisible(address) || isVisible(tags)));
		initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, (isVisible(address) || isVisible(tags)));
		initDetailsButton(address, -1, false, R.drawable.ic_address, null, (isVisible(tags)));
		initDetailsButton(tags, -1, false, R.drawable.ic_tags, null, false);

		// Socials
		if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter)) {
			addDivider(true);
			createSocials();
		}

		// The favorite bar is added on every load, whatever other details exist.
		addDivider(true);
		createFavorites();
	}

	/**
	 * Exactly one of the two buttons is visible, chosen by the model's current flag; both must
	 * have been created first.
	 */
	private void updateFavoritesButtons() {
		favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
		favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return true;
	}

	/**
	 * Skips null and invisible tags and joins the rest with ", " using each tag's toString. With
	 * no tags the result is empty, so no tags row is shown.
	 */
	private String findTags() {
		List<TagModel> localizedTags = new ArrayList<TagModel>();
		TagModel tag;
		for (SpeakersTags ct : model.getForeignTags()) {
			tag = ct.getTag();
			if (tag != null && tag.isVisible())
				localizedTags.add(tag);
		}

		return TextUtils.join(", ", localizedTags);
	}

	/**
	 * Lists the speaker's programs in the current language under a header titled by index 1. Rows
	 * are separated by thin dividers, and each row re-queries its program by id.
	 */
	private void createPrograms() {
		final String[] PROGRAM_COLUMNS = new String[] { "_id", "localizedProgramsTitle", "startTime", "endTime" };

		SQLiteDataHelper helper = getHelperInternal(this);
		Cursor cursor = null;
		try {
			cursor = helper.getPreparedQueries().programsInSpeakerById(Global.currentLanguage, id, PROGRAM_COLUMNS);
			// An empty cursor adds nothing, not even the section divider or header.
			if (cursor.moveToFirst()) {
				int size = cursor.getCount();
				addDivider(true);

				TextView header = (TextView) inflater.inflate(R.layout.details_header, itemsContainer, false);
				header.setText(LFUtils.getTitle(1, helper));
				itemsContainer.addView(header);

				addDivider(false);

				for (int i = 0; i < size; i++) {
					itemsContainer.addView(createProgramRow(cursor.getInt(cursor.getColumnIndex("_id"))));
					// Skipping the divider after the last row keeps the list from ending in a
					// line.
					if (i != size - 1)
						addDivider(false);
					cursor.moveToNext();
				}
			}
		} finally {
			// The cursor is closed even if building a row throws, and then the helper is released.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			if (helper != null)
				releaseHelperInternal();
		}
	}

	/**
	 * The id parameter and the local model shadow the fields of the same names. If the query or
	 * formatting throws, the row is still returned with whatever was set before the failure. The
	 * subtitle reads "date | start - end", with the date lowercased.
	 */
	private View createProgramRow(int id) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_program_list_row, itemsContainer, false);
		view.setId(R.id.program);
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			ProgramModel model = helper.getProgramsDAO().queryForId(id);
			view.setTag(model.getId());
			view.setOnClickListener(onClickListener);
			((TextView) view.findViewById(R.id.title)).setText(model.getTitle());
			((TextView) view.findViewById(R.id.sub_title)).setText(String.format("%s | %s - %s", DateUtils.PROGRAMS_TO_DATE_FULL_MONTH.format(model.getStartTime())
					.toLowerCase(), DateUtils.PROGRAMS_TO_TIME.format(model.getStartTime()), DateUtils.PROGRAMS_TO_TIME.format(model.getEndTime())));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null)
				releaseHelperInternal();
		}
		return view;
	}

	/**
	 * A default LinearLayout is horizontal, so the icons appear side by side in the order email,
	 * LinkedIn, Twitter, and only those with a value.
	 */
	private void createSocials() {
		LinearLayout container = new LinearLayout(this);
		container.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
		container.setBackgroundColor(getResources().getColor(R.color.white));

		if (isVisible(email)) {
			container.addView(createSocial(R.id.email, R.drawable.ic_details_email));
		}
		if (isVisible(linkedIn)) {
			container.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));
		}
		if (isVisible(twitter)) {
			container.addView(createSocial(R.id.twitter, R.drawable.ic_details_twitter));
		}

		itemsContainer.addView(container);
	}

	/**
	 * The id set here is what onClickListener switches on to choose the action.
	 */
	private ImageView createSocial(int id, int imageResource) {
		ImageView image = new ImageView(this);
		image.setId(id);
		image.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
		image.setImageResource(imageResource);
		image.setOnClickListener(onClickListener);
		return image;
	}

	/**
	 * Both buttons share weight 1 in one row; because only one is visible at a time, it takes the
	 * full width. The bar's background comes from the look-and-feel color for form 105, index 1.
	 */
	private void createFavorites() {
		// Favorites
		LinearLayout container = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1F);

		favoriteAdd = createFavorite(true);
		favoriteRemove = createFavorite(false);

		container.addView(favoriteAdd, params);
		container.addView(favoriteRemove, params);

		ImageView divider = new ImageView(this);
		divider.setBackgroundColor(getResources().getColor(R.color.background));

		// Check if there is l&f color for this form
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			container.setBackgroundColor(helper.getPreparedQueries().getLooknFeelColor(String.valueOf(105), 1));
		} finally {
			if (helper != null)
				releaseHelperInternal();
		}

		// createFavorite shows the add button by default, so visibility must be synced with the
		// loaded flag.
		updateFavoritesButtons();
		stickyContainer.addView(container);
	}

	/**
	 * haveToAdd selects the look-and-feel image (22 or 23), text, text color, background and view
	 * id. The add button gets a masked selector from the form color, while the remove button gets
	 * a flat color.
	 */
	private Button createFavorite(boolean haveToAdd) {
		String formId = String.valueOf(105);
		Button button = new DrawableAllignedButton(this);
		// Get l&f image and color
		SQLiteDataHelper helper = getHelperInternal(this);
		try {

			Drawable image = LFUtils
					.getDrawableForImage(this,
							helper.getPreparedQueries().getLooknFeelImage(formId, haveToAdd ? 22 : 23,
									LFUtils.getScreenDpi(this)));
			button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
			button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));

			button.setText(getString(haveToAdd ? R.string.button_favorite_add : R.string.button_favorite));
			button.setTextColor(getResources().getColor(haveToAdd ? R.color.favorite_add_text : R.color.favorite_delete_text));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

			if (haveToAdd) {
				LFUtils.setBgDrawable(
						button,
						LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(formId, 1)));
			} else {
				button.setBackgroundColor(getResources().getColor(R.color.favorite_delete));
			}

			button.setId(haveToAdd ? R.id.favorite_add : R.id.favorite_remove);
			button.setOnClickListener(onClickListener);
			button.setVisibility(haveToAdd ? View.VISIBLE : View.GONE);
		} finally {
			if (helper != null)
				releaseHelperInternal();
		}

		return button;
	}

	/**
	 * A null or empty string adds nothing. An id of -1 leaves the view id unset, and a null
	 * listener leaves the row not clickable, as for address and tags.
	 */
	private void initDetailsButton(String string, int id, boolean isInteractiveTextColor, int imageResource, OnClickListener onClickListener, boolean haveDivider) {
		if (!TextUtils.isEmpty(string)) {
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
			((ImageView) view.findViewById(R.id.icon)).setImageResource(imageResource);
			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(string);

			if (id != -1)
				textView.setId(id);

			if (onClickListener != null)
				textView.setOnClickListener(onClickListener);

			if (isInteractiveTextColor) {
				textView.setTextColor(interactiveTextColor);
				textView.setLinkTextColor(interactiveTextColor);
			} else {
				textView.setTextColor(getResources().getColor(R.color.black));
			}

			itemsContainer.addView(view);

			if (haveDivider)
				addDivider(false);
		}
	}

	/**
	 * Full-width dividers separate sections, and the short layout separates rows within a section.
	 */
	private void addDivider(boolean full) {
		itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full : R.layout.details_divider, itemsContainer, false));
	}

	private boolean isVisible(String value) {
		return !TextUtils.isEmpty(value);
	}

	@Override
	public boolean isHidingActionBar() {
		return true;
	}

	@Override
	public int getContentViewId() {
		return R.layout.speaker_details;
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		// Returns the header's laid-out height, which is 0 before the first layout pass.
		return header.getHeight();
	}

	/**
	 * Runs initData off the UI thread between showing and hiding the progress indicator.
	 */
	private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			initDataRun = true;
			updateProgressBarVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			initData();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// After a back press the flag is false, so views are not built and the progress
			// indicator is left alone.
			if (initDataRun) {
				if (model != null)
					setData();
				updateProgressBarVisibility(false);
			}
		}

	}
}
