/*
 * Shows the details screen for one schedule program, selected by the integer id extra. onCreate
 * sets the title and starts InitDataTask, whose background step loads the program, its tags,
 * location text, times and indoor-navigation data into fields. Its main-thread step then calls
 * setData, which builds the rows of the scrolling container in a fixed order and the sticky
 * share/favorite bar. The click listener, onResume and onBackPressed read and update that shared
 * state. PDF download progress arrives through the FilesLoadController delegate, which is
 * registered in onCreate, unregistered in onDestroy, and ignored until mDataSet is set.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.FilesLoadController;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.core.UpdateNetworkingController;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.fragments.ExternalLoginDialogFragment;
import com.zalsano.nextel.fragments.ScheduleRatingDialogFragment;
import com.zalsano.nextel.indoors.model.IndoorsLocationData;
import com.zalsano.nextel.indoors.view.TakeMeThereButton;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.LocationModel;
import com.zalsano.nextel.models.mainmodels.PdfModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.zalsano.nextel.models.relations.ProgramSession;
import com.zalsano.nextel.models.relations.ProgramsTags;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.sharing.ObjectToShare;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.tasks.CheckExtLoginForModulesTask;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.FilesUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.DrawableAllignedButton;
import com.zalsano.nextel.widgets.StarView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements FilesLoadController.Delegate so PDF download events can switch the matching PDF row
 * between its loading spinner and its fixed indicator without rebuilding the screen.
 */
public class ProgramDetailsActivity extends BaseActivity implements FilesLoadController.Delegate {

	/**
	 * Sent as the result code, not a request code, by onBackPressed together with the
	 * FAVORITE_IS_CHANGED extra.
	 */
	public static final int REQUEST_DETAILS = 1852;
	/**
	 * Request code for the location selector opened by the locations row; onActivityResult then
	 * opens the floor map for the chosen id.
	 */
	private static final int REQUEST_SELECT_LOCATION_FOR_FLOORMAP = 1854;
	/**
	 * Request code for the location selector opened by TakeMeThereButton; onActivityResult passes
	 * the chosen id back to that button.
	 */
	private static final int REQUEST_SELECT_LOCATION_FOR_INDOORS = 1855;
	/**
	 * Request code for the networking login started by tryOpenChat; RESULT_OK leads straight to
	 * openChat.
	 */
	public static final int REQUEST_NETWORKING_LOGIN = 1853;

	/**
	 * Intent extra key for the program id; initData reads it and session rows use it to open a
	 * nested details screen.
	 */
	public static final String ID = "id";
	public static final String FAVORITE_IS_CHANGED = "favorite_is_changed";
	
	/**
	 * Log tag used only by the PDF download callbacks.
	 */
	private static final String TAG = "LoadPDF";
	
	private ProgramModel model;
	/**
	 * Written by initData on the background thread and read by setData on the main thread; a null
	 * or empty value makes setData leave out the matching row.
	 */
	private String title, tags, organization, locations, time, fullInfo, dateAndTime;
	/**
	 * True when the program's image id equals the configured default schedule image id; the header
	 * image is then hidden rather than loaded.
	 */
	private boolean isDefaultImage;
	private TextView fullInfoView;
	/**
	 * Tracks whether the long description is expanded; toggled by the arrow click.
	 */
	private boolean fullInfoOpen = false;
	/**
	 * Set in initData and reused by onResume to reload the model from the database.
	 */
	private int id;
	private int interactiveTextColor;

	private LayoutInflater inflater;
	private ViewGroup vItemsContainer, stickyContainer;
	private ImageView image;
	private Button favoriteAdd;
	private Button favoriteRemove;
	private Button vBtnChat;

	private TextView titleView;
	private ImageView fullDescriptionArrow;
	private LinearLayout locationsView, timeView;
	private LinearLayout header;
	private LinearLayout ratingContainer;

	private View ratingDivider;

	/**
	 * Gates tryOpenChat so a login check that finishes after onStop does not open the chat.
	 */
	private boolean started;//is activity started
	
	private List<PdfModel> pdfs;
	
	/**
	 * One shared animation instance that every PDF loading indicator runs, repeating until
	 * cleared.
	 */
	private Animation mLoadingViewAnimation;
	
	/**
	 * Set only at the end of setData; the download callbacks do nothing before that, because no
	 * PDF rows exist yet.
	 */
	private boolean mDataSet;
	
	/**
	 * Set by onPreExecute and cleared on back press, so a load that finishes after the user has
	 * left does not build the views.
	 */
	private boolean initDataRun = false;
	/**
	 * A fictive location still gets its text row, but that row is not highlighted and the top
	 * locations chip and floor map click are disabled.
	 */
	private boolean isLocationFictive = false;

	private InitDataTask initDataTask = null;
	
	/**
	 * Filled only by generateLocations, with the program's own location when it is shown; used for
	 * the indoor query and the floor map click.
	 */
	private HashSet<Integer> locationIDs = new HashSet<Integer>();

    /**
     * Favorite flag as first loaded; onBackPressed compares it with the current flag to report a
     * change.
     */
    private boolean isFavoriteFromStart;
	
	/**
	 * Runs initData off the main thread and hands the indoor data, keyed by location id, to
	 * setData on the main thread.
	 */
	private class InitDataTask extends AsyncTaskCompat<Void, Void, Map<Integer, IndoorsLocationData>> {
		
		@Override
		protected void onPreExecute() {
			initDataRun = true;
			updateProgressBarVisibility(true);
		}

		@Override
		protected Map<Integer, IndoorsLocationData> doInBackground(Void ... params) {
			return initData();
		}

		@Override
		protected void onPostExecute(Map<Integer, IndoorsLocationData> result) {
			// Skips building the views when back was pressed while the load was running.
			if (initDataRun) {
				setData(result);
				updateProgressBarVisibility(false);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Repeats without end so the spinner keeps turning until the completion callback clears
		// it.
		mLoadingViewAnimation = AnimationUtils.loadAnimation(this, R.anim.rotatable_indicator_animation);
		mLoadingViewAnimation.setRepeatCount(Animation.INFINITE);
		// Registered before the rows exist; events that arrive before mDataSet is set are dropped,
		// and createPdfButton reads the controller's state directly instead.
		FilesLoadController.getInstance().registerDelegate(this);
		
		// Uses the caller's title when given, otherwise a title looked up from the database.
		String title = getIntent().getStringExtra("title");
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			if (TextUtils.isEmpty(title)) {
				title = LFUtils.getTitle(1, helper);
			}
			setTitle(title);
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header));
		
		vItemsContainer = (ViewGroup) findViewById(R.id.items_container);
		stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);

		titleView = (TextView) findViewById(R.id.title);
		image = (ImageView) findViewById(R.id.image);
        locationsView = (LinearLayout) findViewById(R.id.locations);
        timeView = (LinearLayout) findViewById(R.id.time);
		// The title's parent is the header whose height getTopImageHeightForAbAnimation reports.
		header = (LinearLayout) titleView.getParent();
		fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
		fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
		fullDescriptionArrow.setOnClickListener(onClickListener);
		
		inflater = LayoutInflater.from(this);

		// Started last because setData writes into every view looked up above.
		initDataTask = new InitDataTask();
		initDataTask.safeExecute();
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The buttons exist only after setData has run and only when external favorites are off,
		// because createFavorite returns null otherwise.
		if (favoriteAdd != null && favoriteRemove != null) {
			SQLiteDataHelper helper = getHelperInternal(this);
			try {
                ConfigModel config = helper.getConfigDAO().queryForId(0);
                if (!config.isExternalFavoritesEnabled()) {
                    // Re-reads the program so a favorite flag written while this screen was
                    // paused, for example from a nested session screen, shows on the buttons.
                    model = helper.getProgramsDAO().queryForId(id);
                    updateFavoritesButtons();
                }
			} finally {
				if (helper != null) {
					releaseHelperInternal();
				}
			}
		}
		// The rating window depends on the current time, so it is checked again on each resume.
		updateRatingVisibility();
	}

	@Override
	protected void onStop() {
		super.onStop();
		started = false;
	}

	@Override
	public void onBackPressed() {
		// While a networking update runs, back only cancels it and the screen stays open.
		if (UpdateNetworkingController.getInstance().isInProgress()) {
			UpdateNetworkingController.getInstance().cancel();
		} else {
			if (initDataTask != null) {
				initDataRun = false;
			}
			if (model != null) {
				// The extra is true when the flag differs from its loaded value; for example,
				// loaded as false and then added gives true, and added then removed gives false.
				setResult(REQUEST_DETAILS, new Intent().putExtra(FAVORITE_IS_CHANGED, isFavoriteFromStart != model.isFavorite()));
			}
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FilesLoadController.getInstance().unregisterDelegate(this);
	}

	private void updateRatingVisibility() {
		// ratingContainer stays null unless createRating has run, which happens only when schedule
		// rating is enabled.
		if (model == null || ratingContainer == null) {
			return;
		}
		Date now = new Date();
		// Shows the rating only when rating is enabled globally and for this program, the hour
		// limit is not -1, and now lies strictly between the start and start plus the limit; for
		// example, a start at 10:00 with a limit of 2 gives a window from 10:00 to 12:00. The
		// trailing 1000L makes the final multiplication long, so 1 hour gives 3,600,000 ms.
		if (getConfig().isScheduleRatingEnabled() && model.isRatingEnabled() && getConfig().getRateScheduleHoursLimit() != -1
				&& now.after(model.getStartTime()) && now.before(new Date(model.getStartTime().getTime() + getConfig().getRateScheduleHoursLimit() * 60 * 60 * 1000L))) {
			ratingContainer.setVisibility(View.VISIBLE);
			ratingDivider.setVisibility(View.VISIBLE);
		} else {
			ratingContainer.setVisibility(View.GONE);
			ratingDivider.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the background thread. It fills the text fields, pdfs, the favorite snapshot and,
	 * through generateLocations, locationIDs, then returns indoor data keyed by location id.
	 */
	private Map<Integer, IndoorsLocationData> initData() {
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			id = getIntent().getExtras().getInt(ID);
			model = helper.getProgramsDAO().queryForId(id);
            isFavoriteFromStart = model.isFavorite();
			interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
			tags = findTags();
			organization = model.getOrganization();
			fullInfo = model.getFullInfo();
			title = model.getTitle();
			locations = generateLocations(helper);
			pdfs = model.getPdfs();

			isDefaultImage = getConfig().getImagesDefaultSchedulesId() == model.getImageId();

			// Produces "start - end" in PROGRAMS_TO_TIME format; dateAndTime below reuses it after
			// the lowercased full date.
			time = String.format("%s - %s", DateUtils.PROGRAMS_TO_TIME.format(model.getStartTime()),
										         DateUtils.PROGRAMS_TO_TIME.format(model.getEndTime()));

			dateAndTime = String.format("%s, %s", DateUtils.PROGRAMS_TO_DATE_FULL_MONTH.format(model.getStartTime()).toLowerCase(), time);
			
			List<IndoorsLocationData> indoors = helper.getPreparedQueries().getIndoorDataForLocations(locationIDs);
			Map<Integer, IndoorsLocationData> result = new HashMap<Integer, IndoorsLocationData>();
			for(IndoorsLocationData idr: indoors) {
				// Each indoor entry takes the program title as its exhibitor name.
				idr.setExhibitorName(model.getTitle());
				result.put(idr.getLocationId(), idr);
			}
			// Fetches localized titles for the indoor entries' location ids and attaches each one
			// to the entry with the same _id.
			Cursor c = helper.getPreparedQueries().locationsByIds(Global.currentLanguage, result.keySet(), "_id",
																  "localizedLocationTitle");
			try {
				if (c.moveToFirst()) {
					do {
						int id = c.getInt(c.getColumnIndex("_id"));
						result.get(id).setLocationName(c.getString(c.getColumnIndex("localizedLocationTitle")));
					} while(c.moveToNext());
				}
			} finally {
				// Closed in finally so the cursor is released even if a row lookup throws.
				c.close();
			}
			
			return result;
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}
	}
	
	/**
	 * Keeps visible, non-null tags and joins them with ", ". TextUtils.join uses each TagModel's
	 * toString, and an empty list gives "", which hides the tags row.
	 */
	private String findTags() {
		List<TagModel> localizedTags = new ArrayList<TagModel>();
		for (ProgramsTags ct : model.getForeignTags()) {
			TagModel tag = ct.getTag();
			if (tag != null && tag.isVisible()) {
				localizedTags.add(tag);
			}
		}
		return TextUtils.join(", ", localizedTags);
	}
	
	/**
	 * Returns "" when the location or its floor is missing, the floor is an overview, or either is
	 * hidden. Otherwise it records the fictive flag and the id, and builds "floor title, location
	 * title" when more than one floor exists, or just the location title when there is one floor.
	 */
	private String generateLocations(SQLiteDataHelper helper) {
		String result = "";

		LocationModel location = model.getLocation();
		if (location == null || location.getFloor() == null || location.getFloor().isOverview() || !location.isVisible() || !location.getFloor().isVisible()) {
			return result;
		}
		
		isLocationFictive = location.isFictive();
		locationIDs.add(location.getId());
		if (helper.getFloorsDAO().countOf() > 1) {
			result += String.format("%s, ", location.getFloor().getTitle());
		}
		result += location.getTitle();

		return result;
	}
	
	/**
	 * Runs on the main thread. The order of the addView calls below is the order of the rows on
	 * screen.
	 */
	private void setData(Map<Integer, IndoorsLocationData> indoorsData) {
		if (isVisible(title)) {
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}
		
		if (isDefaultImage) {
			image.setVisibility(View.GONE);
		} else {
			AsyncImageLoader.displayImage(image, model.getImage());
		}
		
		// The top chip appears only for a real, shown location and opens the floor map through the
		// shared listener.
		if (isVisible(locations) && !isLocationFictive) {
			((TextView) locationsView.findViewById(R.id.text)).setText(getResources().getString(R.string.button_locations));
			((ImageView) locationsView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_locations_left));
			locationsView.setOnClickListener(onClickListener);
			
			locationsView.setVisibility(View.VISIBLE);
		} else {
			locationsView.setVisibility(View.GONE);
		}

		((TextView) timeView.findViewById(R.id.text)).setText(time);
		((ImageView) timeView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_calendar_white));
		// The time chip is not clickable, so its arrow is hidden.
		timeView.findViewById(R.id.arrow).setVisibility(View.GONE);
        timeView.setVisibility(View.VISIBLE);

		if (isVisible(fullInfo)) {
			// The line count is known only after layout, so the check is posted. Until then the
			// view is INVISIBLE rather than GONE, so it still takes part in layout and can be
			// measured without being shown.
			fullInfoView.post(new Runnable() {
				
				@Override
				public void run() {
					// Text longer than 5 lines is collapsed to 5 and gets the down arrow that
					// expands it.
					if (fullInfoView.getLineCount() > 5) {
						fullInfoView.setMaxLines(5);
				        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
				        fullDescriptionArrow.setVisibility(View.VISIBLE);
					}
			        ((View) fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
					fullInfoView.setVisibility(View.VISIBLE);
				}
			});
			fullInfoView.setVisibility(View.INVISIBLE);
			
			fullInfoView.setText(fullInfo);
			ViewUtils.setWebUrlPattern(fullInfoView);
			fullInfoView.setLinkTextColor(interactiveTextColor);
		}

		// When rating is disabled, createRating is skipped, so ratingContainer stays null and
		// updateRatingVisibility returns early.
		if (getConfig().isScheduleRatingEnabled()) {
			createRating();
			updateRatingVisibility();
		}

		// The chat button appears only with a virtual user (id 0 is stored for none) and while the
		// program runs: start inclusive, end exclusive. Checked once, when the views are built.
		if (model.getVirtualUser() != null && model.getVirtualUser().getId() != 0) {
			long now = System.currentTimeMillis();
			if (now >= model.getStartTime().getTime() && now < model.getEndTime().getTime()) {
				addDivider(true);
				createChatButton();
			}
		}

		createSpeakers();

		createUsers();

		// The full divider before the detail rows is added only when at least one of them will
		// follow.
		if (isVisible(locations) || isVisible(dateAndTime) || isVisible(organization) || isVisible(tags) || indoorsData.size() > 0) {
			addDivider(true);
		}
		
		// Each detail row's last argument says whether any later detail row will appear, so no
		// thin divider follows the last one; for example, with only the date and tags present, the
		// date row gets a divider and the tags row does not.
		initDetailsButton(locations, R.id.locations, !isLocationFictive, R.drawable.ic_map, onClickListener,
				indoorsData.size() > 0 || isVisible(dateAndTime) || isVisible(organization) || isVisible(tags));

		// Adds the indoor navigation button between the locations row and the date row, but only
		// when indoor data was found.
		initTakeMeThereButton(indoorsData, isVisible(dateAndTime) || isVisible(organization) || isVisible(tags));

		initDetailsButton(dateAndTime, -1, false, R.drawable.ic_date, null, isVisible(organization) || isVisible(tags));
		
		initDetailsButton(organization, -1, false, R.drawable.ic_company, null, isVisible(tags));

		initDetailsButton(tags, -1, false, R.drawable.ic_tags, null, false);

		createSessions();

		addDivider(true);

		// Each PDF button is followed by a full divider.
		if (pdfs.size() > 0) {
			createPdfs();
		}

		// The sticky bar is built last; it creates the favorite buttons that onResume and
		// updateFavoritesButtons check for.
		createShareAndFavorites();
		
		// From here on, the download callbacks may search vItemsContainer for PDF rows.
		mDataSet = true;
	}

	/**
	 * A general program shows neither button; otherwise exactly one shows: add when the program is
	 * not a favorite, remove when it is.
	 */
	private void updateFavoritesButtons() {
		if (favoriteAdd != null) {
			favoriteAdd.setVisibility(model.isGeneral() || model.isFavorite() ? View.GONE : View.VISIBLE);
		}
		if (favoriteRemove != null) {
			favoriteRemove.setVisibility(model.isGeneral() || !model.isFavorite() ? View.GONE : View.VISIBLE);
		}
	}

    /**
     * Builds the chat button with look-and-feel icon, colors and background. Its tag holds the
     * virtual user id that openChat sends to the chat screen.
     */
    private void createChatButton() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            String entityName = String.valueOf(110);
            vBtnChat = new DrawableAllignedButton(this);
            Drawable icon = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLooknFeelImage(
                    String.valueOf(106), 22, LFUtils.getScreenDpi(this)));
            vBtnChat.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

            vBtnChat.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            vBtnChat.setText(getString(R.string.key_program_btn_chat));
            vBtnChat.setTextColor(LFUtils.getFontColor(helper, entityName));
            vBtnChat.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(vBtnChat, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(entityName, 1)));
            vBtnChat.setId(R.id.btn_program_chat);
            vBtnChat.setOnClickListener(onClickListener);
            vBtnChat.setTag(model.getVirtualUser().getId());
            vItemsContainer.addView(vBtnChat);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Queries this program's speakers. The section is added only when the cursor has rows: a full
     * divider, a header, a thin divider, then rows separated by thin dividers, with none after the
     * last row.
     */
    private void createSpeakers() {
		SQLiteDataHelper helper = getHelperInternal(this);
		
		final String idColumn = "_id";

		final String[] columns = { 	"localizedSpeakerFirstName",
				  					"localizedSpeakerFullName",
				  					"insertion",
				  					idColumn,
				  					"image",
									"company",
									"position"};
		
		Set<Integer> id = new HashSet<Integer>();
		// The query takes a set of program ids, so this program's id is wrapped in a one-element
		// set.
		id.add(model.getId());

		Cursor c = null;
		
		try {
			c = helper.getPreparedQueries().speakersInProgramByIds(Global.currentLanguage, id, columns);
			if (c.moveToFirst()) {
				int size = c.getCount();
				addDivider(true);

				TextView header = (TextView) inflater.inflate(R.layout.details_header, vItemsContainer, false);
				header.setText(LFUtils.getTitle(4, helper));
				vItemsContainer.addView(header);
				addDivider(false);
				
				// moveToFirst has already placed the cursor on row 0, so each pass reads the
				// current row and moves to the next at the end.
				for (int i = 0; i < size; i++) {
					vItemsContainer.addView(createSpeakerRow(c.getInt(c.getColumnIndex(idColumn)),
															 c.getString(c.getColumnIndex("localizedSpeakerFirstName")),
															 c.getString(c.getColumnIndex("localizedSpeakerFullName")),
															 c.getString(c.getColumnIndex("insertion")),
															 c.getString(c.getColumnIndex("position")),
															 c.getString(c.getColumnIndex("company")),
															 c.getInt(c.getColumnIndex("image"))));
					if (i != size-1) {
						addDivider(false);
					}
					c.moveToNext();
				}
			}
		} finally {
			// Closes the cursor and releases the helper even if a row lookup throws.
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (helper != null) {
				releaseHelperInternal();
			}
		}
	}

	/**
	 * Builds the title as lastName, a comma, the optional insertion, then firstName; for example,
	 * "Berg", "van" and "Anna" give "Berg, van Anna". The tag holds the speaker id that the click
	 * opens.
	 */
	private View createSpeakerRow(final int id, final String firstName, final String lastName, final String insertion,
								  final String position, final String company, final int imageId) {
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_speaker_list_row, vItemsContainer, false);
		view.setId(R.id.speaker);
		view.setTag(id);
		view.setOnClickListener(onClickListener);
		
		StringBuilder title = new StringBuilder();
		title.append(lastName).append(", ");
		if (!TextUtils.isEmpty(insertion)) {
			title.append(insertion).append(' ');
		}
		title.append(firstName);

		((TextView) view.findViewById(R.id.title)).setText(title.toString());
		
		// Joins position and company with ", " only when both are present; the subtitle stays
		// hidden when both are empty.
		StringBuilder subTitle = new StringBuilder();
		if (isVisible(position)) {
			subTitle.append(position);
		}
		if (isVisible(company)) {
			subTitle.append(subTitle.length() != 0 ? ", " : "").append(company);
		}
		
		if (isVisible(subTitle.toString())) {
			TextView subTitleView = (TextView) view.findViewById(R.id.sub_title);
			subTitleView.setText(subTitle.toString());
			subTitleView.setVisibility(View.VISIBLE);
		}

		AsyncImageLoader.displayImage((ImageView) view.findViewById(R.id.image), imageId);
		
		return view;
	}

	/**
	 * Same section layout as createSpeakers, under the networking users header; its rows carry
	 * R.id.user, so clicks go through the external login check.
	 */
	private void createUsers() {
		final SQLiteDataHelper helper = getHelperInternal(this);
		
		final String idColumn = "_id";

		final String[] columns = { 	"full_name",
				  					"first_name",
				  					"last_name",
				  					"name_insertion",
				  					idColumn,
				  					"image",
									"company",
									"position"};

		Set<Integer> id = new HashSet<Integer>();
		id.add(model.getId());

		Cursor c = null;

		try {
			c = helper.getPreparedQueries().usersInProgramByIds(id, columns);
			if (c.moveToFirst()) {
				int size = c.getCount();
				addDivider(true);

				TextView header = (TextView) inflater.inflate(R.layout.details_header, vItemsContainer, false);
				header.setText(getString(R.string.networking_users_title));
				vItemsContainer.addView(header);
				addDivider(false);

				for (int i = 0; i < size; i++) {
					vItemsContainer.addView(createUserRow(c.getInt(c.getColumnIndex(idColumn)),
															 c.getString(c.getColumnIndex("full_name")),
															 c.getString(c.getColumnIndex("first_name")),
															 c.getString(c.getColumnIndex("last_name")),
															 c.getString(c.getColumnIndex("name_insertion")),
															 c.getString(c.getColumnIndex("position")),
															 c.getString(c.getColumnIndex("company")),
															 c.getInt(c.getColumnIndex("image"))));
					if (i != size-1) {
						addDivider(false);
					}
					c.moveToNext();
				}
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (helper != null) {
				releaseHelperInternal();
			}
		}
	}

	/**
	 * fullName is shown only when lastName is empty; otherwise the title is built from the name
	 * parts, with the comma added only when an insertion or first name follows, so "Berg" alone
	 * stays "Berg".
	 */
	private View createUserRow(final int id, final String fullName, final String firstName, final String lastName, final String insertion,
                               final String position, final String company, final int imageId) {
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_speaker_list_row, vItemsContainer, false);
		view.setId(R.id.user);
		view.setTag(id);
		view.setOnClickListener(onClickListener);

		if (TextUtils.isEmpty(lastName)) {
			((TextView) view.findViewById(R.id.title)).setText(fullName);
		} else {
			StringBuilder title = new StringBuilder();
			title.append(lastName);

			if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(firstName)) {
				title.append(", ");
			}

			if (!TextUtils.isEmpty(insertion)) {
				title.append(insertion).append(' ');
			}
			if (!TextUtils.isEmpty(firstName)) {
				title.append(firstName);
			}

			((TextView) view.findViewById(R.id.title)).setText(title.toString());
		}

		StringBuilder subTitle = new StringBuilder();
		if (isVisible(position)) {
			subTitle.append(position);
		}
		if (isVisible(company)) {
			subTitle.append(subTitle.length() != 0 ? ", " : "").append(company);
		}

		if (isVisible(subTitle.toString())) {
			TextView subTitleView = (TextView) view.findViewById(R.id.sub_title);
			subTitleView.setText(subTitle.toString());
			subTitleView.setVisibility(View.VISIBLE);
		}

		AsyncImageLoader.displayImage((ImageView) view.findViewById(R.id.image), imageId);

		return view;
	}
	
	/**
	 * Reads the session links for this program. An SQL error is printed and the method returns
	 * without adding any rows.
	 */
	private void createSessions() {
		SQLiteDataHelper helper = getHelperInternal(this);
		List<ProgramSession> sessionIds;
		try {
			sessionIds = helper.getProgramSessionsDAO().queryBuilder().where().eq("program", model.getId()).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		List<ProgramModel> sessions = new ArrayList<ProgramModel>();
		// Keeps visible sessions; a private session is kept only when it is marked as a favorite.
		for(ProgramSession s: sessionIds) {
			ProgramModel program = s.getSession();
			if (program.isVisible()) {
                if (program.isPrivate()) {
                    if (program.isFavorite()) {
                        sessions.add(program);
                    }
                } else {
                    sessions.add(program);
                }
            }
		}
		// Sorts by ProgramModel's own natural ordering, which Collections.sort requires it to
		// define.
		Collections.sort(sessions);
		
		if (!sessions.isEmpty()) {
			int size = sessions.size();
			addDivider(true);
			
			vItemsContainer.addView(inflater.inflate(R.layout.details_header_sessions, vItemsContainer, false));
			addDivider(false);
			
			for (int i = 0; i < size; i++) {
				vItemsContainer.addView(createSessionRow(sessions.get(i)));
				if (i != size-1) {
					addDivider(false);
				}
			}
		}
	}

	/**
	 * The row is tagged with the session id, and clicking it opens another instance of this
	 * screen. The date line reads "date | start - end".
	 */
	private View createSessionRow(final ProgramModel model) {
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_sessions_row, vItemsContainer, false);
		view.setId(R.id.program);
		view.setTag(model.getId());
		view.setOnClickListener(onClickListener);
		
		((TextView) view.findViewById(R.id.title)).setText(model.getTitle());
		((TextView) view.findViewById(R.id.date)).setText(String.format("%s | %s - %s", 
																	    DateUtils.PROGRAMS_TO_DATE_FULL_MONTH.format(model.getStartTime()).toLowerCase(),
																	    DateUtils.PROGRAMS_TO_TIME.format(model.getStartTime()),
																	    DateUtils.PROGRAMS_TO_TIME.format(model.getEndTime())));
		// Lists speakers as "first [insertion] full", separated by ", ". Any exception is printed
		// and the row keeps whatever names were collected before it.
		StringBuilder speakersList = new StringBuilder();
		
		SQLiteDataHelper helper = getHelperInternal(this);
		
		final String[] columns = { 	"localizedSpeakerFirstName",
				  					"localizedSpeakerFullName",
				  					"insertion"};
		
		Set<Integer> id = new HashSet<Integer>();
		id.add(model.getId());

		Cursor c = null;
		
		try {
			c = helper.getPreparedQueries().speakersInProgramByIds(Global.currentLanguage, id, columns);
			if (c.moveToFirst()) {
				do {
					if (speakersList.length() > 0) {
						speakersList.append(", ");
					}
					speakersList.append(c.getString(c.getColumnIndex("localizedSpeakerFirstName"))).append(' ');
					
					String insertion = c.getString(c.getColumnIndex("insertion"));
					if (isVisible(insertion)) {
						speakersList.append(insertion).append(' ');
					}
					
					speakersList.append(c.getString(c.getColumnIndex("localizedSpeakerFullName")));
				} while(c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (helper != null) {
				releaseHelperInternal();
			}
		}
		
		// The speakers line stays hidden when no names were collected.
		if (isVisible(speakersList.toString())) {
			TextView speakers = (TextView) view.findViewById(R.id.speakers);
			speakers.setText(speakersList);
			speakers.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

	private void createPdfs() {
		for (PdfModel pdf : pdfs) {
			createPdfButton(pdf);
			addDivider(true);
		}		
	}
	
	/**
	 * Styles the row from look-and-feel data and tags it with its PdfModel, which the click
	 * handler and the download callbacks read.
	 */
	private void createPdfButton(final PdfModel model) {
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_pdf_button, vItemsContainer, false);

		Drawable icon;

		String entityName = String.valueOf(110);
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			icon = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLooknFeelImage(
				entityName, 22, LFUtils.getScreenDpi(this)));
            LFUtils.setBgDrawable(view.findViewById(R.id.icon), icon);
			TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(model.getTitle());
            text.setTextColor(LFUtils.getFontColor(helper, entityName));

			LFUtils.setBgDrawable(view, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(entityName, 1)));
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}
		
		view.setId(R.id.pdf);
		view.setTag(model);
		
		View vFixedState = view.findViewById(R.id.fixed_state_indic);
		
		View vLoading = view.findViewById(R.id.loading_state_indic);
		
		// Starts in the spinner state when the download is already running, so reopening the
		// screen mid-download still shows progress.
		if (FilesLoadController.getInstance().isTaskInProgress(model.getId())) {
			vFixedState.setVisibility(View.GONE);
			vLoading.setVisibility(View.VISIBLE);
			
			vLoading.startAnimation(mLoadingViewAnimation);
		} else {
			vLoading.clearAnimation();
			vLoading.setVisibility(View.GONE);
			vFixedState.setVisibility(View.VISIBLE);
			
			// Background level 1 marks a file already on disk and level 0 one that still has to be
			// downloaded; onTaskCompleted sets the same levels.
			vFixedState.getBackground().setLevel(FilesUtils.isPdfFileExists(this, model.getId()) ? 1 : 0);
		}
		
		view.setOnClickListener(onClickListener);

		vItemsContainer.addView(view);
	}
	
	/**
	 * Share and each favorite button take equal weight. The favorite pair and a 2 dp divider are
	 * added only when both buttons exist and the program is not general; share is always added,
	 * and always last.
	 */
	private void createShareAndFavorites() {
		LinearLayout container = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		favoriteAdd = createFavorite(true);
		favoriteRemove = createFavorite(false);
		if (favoriteAdd != null && favoriteRemove != null && !model.isGeneral()) {
			container.addView(favoriteAdd, params);
			container.addView(favoriteRemove, params);
			ImageView divider = new ImageView(this);
			divider.setBackgroundColor(getResources().getColor(R.color.background));
			container.addView(divider, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2), ViewGroup.LayoutParams.MATCH_PARENT, 0));
		}
		container.addView(createShare(), params);
		// Replaces createFavorite's default state, in which add is visible, with the state that
		// matches the model's favorite flag.
		updateFavoritesButtons();
		stickyContainer.addView(container);
	}

	private Button createShare() {
		String entityName = String.valueOf(106);
		Button button = new DrawableAllignedButton(this);
		
		Drawable icon;
		
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			icon = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLooknFeelImage(
					entityName, 22, LFUtils.getScreenDpi(this)));
			button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			
			button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
			button.setText(getString(R.string.button_share));

			button.setTextColor(getResources().getColor(R.color.share_text));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

			LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(entityName, 1)));
			
			button.setId(R.id.share);
			button.setOnClickListener(onClickListener);
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		return button;
	}
	
	/**
	 * Returns null when external favorites are enabled, which removes local favorites from the bar
	 * and from onResume. The add button uses a look-and-feel selector; the remove button uses a
	 * fixed color.
	 */
	private Button createFavorite(boolean add) {
		String entityName = String.valueOf(105);
		Button button = new DrawableAllignedButton(this);
		
		Drawable icon;
		
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			ConfigModel config = helper.getConfigDAO().queryForId(0);
			if (config.isExternalFavoritesEnabled()) {
				return null;
			}

			icon = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLooknFeelImage(
				entityName, add ? 22 : 23, LFUtils.getScreenDpi(this)));
			button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			
			button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
			button.setText(getString(add ? R.string.button_favorite_add : R.string.button_favorite));

			button.setTextColor(getResources().getColor(add ? R.color.favorite_add_text : R.color.favorite_delete_text));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

			if (add) {
				LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(entityName, 1)));
			} else {
				button.setBackgroundColor(getResources().getColor(R.color.favorite_delete));
			}
			
			button.setId(add ? R.id.favorite_add : R.id.favorite_remove);
			button.setOnClickListener(onClickListener);
			button.setVisibility(add ? View.VISIBLE : View.GONE);
		} finally {
			if (helper != null) {
				releaseHelperInternal();
			}
		}

		return button;
	}

	/**
	 * Dispatches by view id. Rows carry their target in the tag: an Integer id for speakers,
	 * users, sessions and chat, or a PdfModel for PDFs.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			
			switch (view.getId()) {
			
			case R.id.share:
				ObjectToShare message = new ObjectToShare(model.getTitle(), model.getFullInfo(), "", "", model.getImage());
				message.setTime(dateAndTime);
				startActivity(new Intent(ProgramDetailsActivity.this, ShareActivity.class)
							.putExtra("message_object", message));
				break;

			case R.id.favorite_add:
				// The button is disabled during the database write and re-enabled afterwards; the
				// update stores the model's changed favorite flag.
				view.setEnabled(false);
				model.setFavorite(true);
				
				SQLiteDataHelper helper = getHelperInternal(ProgramDetailsActivity.this);
				try {
					helper.getProgramsDAO().update(model);
				} finally {
					if (helper != null) {
						releaseHelperInternal();
					}
				}
				
				updateFavoritesButtons();
				view.setEnabled(true);
				break;
				
			case R.id.favorite_remove:
				view.setEnabled(false);
				model.setFavorite(false);
				
				helper = getHelperInternal(ProgramDetailsActivity.this);
				try {
					helper.getProgramsDAO().update(model);
				} finally {
					if (helper != null) {
						releaseHelperInternal();
					}
				}

				updateFavoritesButtons();
				view.setEnabled(true);
				break;
				
			case R.id.full_description_arrow:
				// Switches between the 5-line collapsed view and unlimited lines, flipping the
				// arrow icon to match.
				if (fullInfoOpen) {
				    fullInfoView.setMaxLines(5);
				    fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
				} else {
				    fullInfoView.setMaxLines(Integer.MAX_VALUE);
				    fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_black));
				}
				fullInfoOpen = !fullInfoOpen;
				break;
				
			case R.id.locations:
                    helper = getHelperInternal(ProgramDetailsActivity.this);
                    try {
                        // Opens the floor map only when the floor is localized for the current
                        // language and the location is not fictive: one id opens it directly, more
                        // than one opens the selector, and an empty set does nothing.
                        if (helper.getPreparedQueries().isFloorLocalizedByLocationId(model.getLocation().getId(), Global.currentLanguage) && !isLocationFictive) {
                            ArrayList<Integer> ids = new ArrayList<Integer>(locationIDs.size());
                            ids.addAll(locationIDs);
                            if (ids.size() == 1) {
                                ActivityUnits.openFloorMapActivity(ProgramDetailsActivity.this, ids.get(0));
                            } else if (ids.size() > 1) {
                                startActivityForResult(new Intent(ProgramDetailsActivity.this, SelectLocationActivity.class)
                                                       .putIntegerArrayListExtra("location_ids", ids),
                                                       REQUEST_SELECT_LOCATION_FOR_FLOORMAP);
                            }
                        }
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
				break;
			
			case R.id.speaker:
				startActivity(new Intent(ProgramDetailsActivity.this, SpeakerDetailsActivity.class).putExtra("id", (Integer) view.getTag()));
				break;

			case R.id.user:
				helper = getHelperInternal(ProgramDetailsActivity.this);
				try {
					ConfigModel config = helper.getConfigDAO().queryForId(0);
					// A login dialog is needed only when an external login URL is configured and
					// the stored flag is absent.
					boolean needCheckExternalLogin = !TextUtils.isEmpty(config.getExternalLoginUrl()) && !getSharedPreferences(getPackageName(), 0).contains("externallyLoggedIn2");
						if (needCheckExternalLogin) {
							ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance(true);
							fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
								@Override
								public void onSuccess(int loggedInUserId) {
									// Stores the flag after a successful login, so later taps open
									// the profile without the dialog.
									getSharedPreferences(getPackageName(), 0).edit().putBoolean("externallyLoggedIn2", true).commit();
									startActivity(new Intent(ProgramDetailsActivity.this, NetworkingProfileActivity.class).putExtra("user_id", (Integer) view.getTag()));
								}

								@Override
								public void onCancel() {
								}
							});
							fragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
						} else {
							startActivity(new Intent(ProgramDetailsActivity.this, NetworkingProfileActivity.class).putExtra("user_id", (Integer) view.getTag()));
						}
				} finally {
					if (helper != null) {
						releaseHelperInternal();
					}
				}
                break;

            case R.id.btn_program_chat:
                checkExtLoginForNetworkingAsync();
                break;

			case R.id.pdf:
				// tryToShowPdf decides whether to open, download or refuse.
				tryToShowPdf((PdfModel) view.getTag());
				break;
			case R.id.program:
				// Opens another instance of this screen for the tapped session.
				startActivity(new Intent(ProgramDetailsActivity.this, ProgramDetailsActivity.class).putExtra(ID, (Integer) view.getTag()));
				break;
			default:
				break;
			}
		}
	};

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SELECT_LOCATION_FOR_FLOORMAP:
			if (resultCode == RESULT_OK) {
				// Falls back to -1 when the selector returns no location id.
				ActivityUnits.openFloorMapActivity(ProgramDetailsActivity.this, data.getIntExtra("selected_location_id", -1));
			}
			break;

		case REQUEST_SELECT_LOCATION_FOR_INDOORS:
			if (resultCode == RESULT_OK) {
                // Finds the button by the id set in initTakeMeThereButton and lets it open the map
                // for the chosen location.
                TakeMeThereButton btn = (TakeMeThereButton)findViewById(R.id.take_me_there);
                btn.openFloorMapActivity(data.getIntExtra("selected_location_id", -1));
			}
			break;

        case REQUEST_NETWORKING_LOGIN:
            if (resultCode == RESULT_OK) {
                openChat();
            }
            break;

		default:
			break;
		}

		// Called after the switch, so the base class also sees every result.
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public boolean isSomeDetailsActivity() {
		return true;
	}

	@Override
	public boolean isHidingActionBar() {
		return true;
	}
	
	@Override
	public int getTopImageHeightForAbAnimation() {
		return header.getHeight();
	}

	@Override
	public int getContentViewId() {
		return R.layout.program_details;
	}

	/**
	 * Adds nothing, not even a divider, when the text is empty. The id is set on the TextView, so
	 * a click listener sees R.id.locations; -1 keeps the id from the layout.
	 */
	private void initDetailsButton(String text, int id, boolean addHighlighting, int icon, View.OnClickListener listener, boolean addDivider) {
		if (!TextUtils.isEmpty(text)) {
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, vItemsContainer, false);
			
			((ImageView) view.findViewById(R.id.icon)).setImageResource(icon);
			
			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(text);

			if (id != -1) {
				textView.setId(id);
			}
			if (listener != null) {
				textView.setOnClickListener(listener);
			}

			// Highlighted rows use the interactive color, also for links; other rows use black
			// text.
			if (addHighlighting) {
				textView.setTextColor(interactiveTextColor);
				textView.setLinkTextColor(interactiveTextColor);				
			} else {
				textView.setTextColor(getResources().getColor(R.color.black));
			}

			vItemsContainer.addView(view);

			if (addDivider) {
				addDivider(false);
			}

		}
	}
	
	/**
	 * Added only when indoor data exists. The button asks this activity to start the selector, and
	 * the result comes back through onActivityResult with REQUEST_SELECT_LOCATION_FOR_INDOORS.
	 */
	private void initTakeMeThereButton(Map<Integer, IndoorsLocationData> indoorsData, boolean addDivider) {
		if (indoorsData.size() > 0) {
			TakeMeThereButton btn = new TakeMeThereButton(this);
			btn.setParentInstanceLocalizedName(model.getTitle());
			btn.setTextColor(interactiveTextColor);
			btn.setIndoorsData(indoorsData);
			btn.setOnStartLocationSelectorListener(new TakeMeThereButton.OnStartLocationSelectorListener() {
				
				@Override
				public void onStartSelectorActivity(ArrayList<Integer> locationIds) {
					startActivityForResult(new Intent(ProgramDetailsActivity.this, SelectLocationActivity.class)
						   .putIntegerArrayListExtra("location_ids", locationIds),
														 REQUEST_SELECT_LOCATION_FOR_INDOORS);
				}
			});
			btn.setId(R.id.take_me_there);
			int pad = getResources().getDimensionPixelOffset(R.dimen.base_margin);
			btn.setPadding(pad, 0, pad, 0);
			vItemsContainer.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
																	   getResources().getDimensionPixelOffset(R.dimen.details_button_height)));
			if (addDivider) {
				addDivider(false);
			}
		}
	}

	/**
	 * A full divider separates sections; the shorter layout separates rows within a section.
	 */
	private void addDivider(boolean full) {
		vItemsContainer.addView(inflater.inflate(full ? 	R.layout.details_divider_full :
														R.layout.details_divider, vItemsContainer, false));
	}

	/**
	 * Treats null and "" as hidden; whitespace-only text still counts as visible.
	 */
	private boolean isVisible(String text) {
		return !TextUtils.isEmpty(text);
	}
	
	/**
	 * Scheduled and started events both switch the row to its spinner.
	 */
	@Override
	public void onTaskScheduled(int fileEntityId, String fileName) {
		Log.i(TAG, "onTaskScheduled(). ID=" + fileEntityId);
		setPdfButtonStateDownloading(fileEntityId);
	}
	
	@Override
	public void onTaskStarted(int fileEntityId, String fileName) {
		Log.i(TAG, "onTaskStarted(). ID=" + fileEntityId);
		setPdfButtonStateDownloading(fileEntityId);
	}
	
	/**
	 * Updates only the first PDF row whose tag matches the file id.
	 */
	private void setPdfButtonStateDownloading(int fileId) {
		if (mDataSet) {
			for (int i = 0; i < vItemsContainer.getChildCount(); i++) {
				View child = vItemsContainer.getChildAt(i);
				if (child.getId() == R.id.pdf) {
					PdfModel pdf = (PdfModel) child.getTag();
					if (pdf.getId() == fileId) {
						child.findViewById(R.id.fixed_state_indic).setVisibility(View.GONE);
						View vLoading = child.findViewById(R.id.loading_state_indic);
						vLoading.setVisibility(View.VISIBLE);
						vLoading.startAnimation(mLoadingViewAnimation);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Ends the spinner on the matching row. Success sets level 1; failure sets level 0 and shows a
	 * toast.
	 */
	@Override
	public void onTaskCompleted(int fileEntityId, boolean successfully, String link) {
		Log.i(TAG, "onTaskCompleted(). ID=" + fileEntityId + ", result - " + (successfully ? "OK" : "FAILED"));
		if (mDataSet) {
			for (int i = 0; i < vItemsContainer.getChildCount(); i++) {
				View child = vItemsContainer.getChildAt(i);
				if (child.getId() == R.id.pdf) {
					PdfModel pdf = (PdfModel) child.getTag();
					if (pdf.getId() == fileEntityId) {
						View vLoading = child.findViewById(R.id.loading_state_indic);
						View vFixedState = child.findViewById(R.id.fixed_state_indic);
						vLoading.clearAnimation();
						vLoading.setVisibility(View.GONE);
						vFixedState.setVisibility(View.VISIBLE);
						if (successfully) {
							vFixedState.getBackground().setLevel(1);
						} else {
							vFixedState.getBackground().setLevel(0);
							Toast.makeText(ProgramDetailsActivity.this, R.string.could_not_load_file, Toast.LENGTH_SHORT).show();
						}
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Ignores taps while a download runs. An existing file is opened; otherwise a download is
	 * scheduled if the network is up, and the delegate callbacks then update the row. With no
	 * network, a toast explains it.
	 */
	private void tryToShowPdf(PdfModel pdf) {
		if (pdf == null) {
			return;
		}
		
		if (FilesLoadController.getInstance().isTaskInProgress(pdf.getId())) {
			return;
		}
		
		File pdfFile = FilesUtils.getPdfFile(this, pdf.getId());
		if (FilesUtils.isPdfFileExists(this, pdf.getId())) {
			ActivityUnits.openPdfFile(this, pdfFile, pdf.getTitle());
		} else if (Network.isNetworkAvailable(this)) {
			FilesLoadController.getInstance().scheduleFileLoadTask(new FilesLoadController.FileLoadTask(pdf.getId(), pdf.getLink(), pdfFile));
		} else {
			Toast.makeText(this, R.string.pdf_network_unavailable, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Adds 10 equally weighted stars and squares them after each layout. Rating is allowed only
	 * through the dialog, and only while the program has no rating above 0.
	 */
	private void createRating() {
		ratingDivider = findViewById(R.id.program_rating_divider);

		ratingContainer = (LinearLayout) findViewById(R.id.program_rating_container);
		ratingContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (model.getRating() <= 0) {
					ScheduleRatingDialogFragment.newInstance(model.getId()).setListener(new ScheduleRatingDialogFragment.OnRatingSentListener() {
						@Override
						public void onSuccess(int rating) {
							// Stores the new rating on the model and repaints the stars.
							model.setRating(rating);
							setRating(rating);
						}
					}).show(getSupportFragmentManager(), "RATE_DIALOG");
				}
			}
		});
		ratingContainer.setVisibility(View.VISIBLE);
		ratingContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int count = ratingContainer.getChildCount();
				if (count > 0) {
					// Each star's side is the inner width divided by the number of stars; for
					// example, a width of 500 with 10 px padding on each side and 10 stars gives
					// 48.
					int size = (ratingContainer.getWidth() - ratingContainer.getPaddingLeft() - ratingContainer.getPaddingRight()) / count;
					// Laid out again only when a size changes; another pass would come back here.
					boolean changed = false;
					for (int i = 0; i < count; i++) {
						ViewGroup.LayoutParams params = ratingContainer.getChildAt(i).getLayoutParams();
						changed |= params.width != size || params.height != size;
						params.width = size;
						params.height = size;
					}
					if (changed) ratingContainer.requestLayout();
				}
			}
		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

		for (int i = 0; i < 10; i++) {
			StarView ratingView = new StarView(this);
			ratingContainer.addView(ratingView, params);
		}
		setRating(model.getRating());
	}

	/**
	 * Colors the first rating stars active and the rest inactive; for example, a rating of 3
	 * lights stars 0 to 2, and a rating of 0 lights none.
	 */
	private void setRating(int rating) {
		int ratingActiveColor = getResources().getColor(R.color.rating_active);
		int ratingInActiveColor = getResources().getColor(R.color.rating_inactive);
		int count = ratingContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			((StarView) ratingContainer.getChildAt(i)).setColor( rating > i ? ratingActiveColor : ratingInActiveColor);
		}
		ratingContainer.requestLayout();
	}

	private void checkExtLoginForNetworkingAsync() {
		// The chat button stays disabled until the task reaches any of its outcomes; each callback
		// re-enables it.
		vBtnChat.setEnabled(false);
		new CheckExtLoginForModulesTask(this, getConfig()) {
			@Override
			protected void onGoToModule(int loggedInUserId, int actionId, String finalTitle) {
				vBtnChat.setEnabled(true);
				// Skips opening the chat if the screen was stopped while the check ran.
				if (started) {
					tryOpenChat();
				}
			}

			@Override
			protected void onLoginDialogShown() {
				vBtnChat.setEnabled(true);
			}

			@Override
			protected void onUserCancelLogin() {
				vBtnChat.setEnabled(true);
			}

			@Override
			protected void onCheckError() {
				vBtnChat.setEnabled(true);
			}
		}.safeExecute(12);
	}

	/**
	 * A "-1" user id starts the networking login, and its RESULT_OK calls openChat; any other id
	 * opens the chat directly.
	 */
	private void tryOpenChat() {
		SQLiteDataHelper helper = getHelperInternal(this);

		try {
			final String userID = NetworkingUtils.ensureSelfUserExist(helper.getUsersDAO());
			if ("-1".equals(userID)) {
				startActivityForResult(new Intent(this, NetworkingLoginActivity.class)
										.putExtra("just_report_login", true)
										.putExtra("title", getIntent().getStringExtra("title")),
										REQUEST_NETWORKING_LOGIN);
			} else {
				openChat();
			}
		} finally {
			releaseHelperInternal();
		}
	}

	/**
	 * Does nothing while a networking update runs. Otherwise it passes an intent for the chat
	 * screen, carrying the virtual user id from the button tag, to the networking controller's
	 * startProcess.
	 */
	private void openChat() {
		if (!UpdateNetworkingController.getInstance().isInProgress()) {

			String analyticsScreenName;

			SQLiteDataHelper dbHelper = getHelperInternal(this);
			try {
				 analyticsScreenName = LFUtils.getTitle(12, dbHelper);
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }

			Intent intent = new Intent(this, NetworkingChatActivity.class)
					.putExtra("user_id", (Integer)vBtnChat.getTag())
					.putExtra("title", getIntent().getStringExtra("title"))
					.putExtra("analytics_title", analyticsScreenName);

			UpdateNetworkingController.getInstance().startProcess(this, false, false, intent, true);
		}
	}

}
