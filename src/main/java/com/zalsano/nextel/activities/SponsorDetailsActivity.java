/*
 * Shows one sponsor's details. onCreate finds the views and starts InitDataTask, whose background
 * step initData reads the sponsor and every derived string (tags through findTags, locations
 * through generateLocations) into fields; onPostExecute then runs setData on the main thread to
 * build rows, socials, a video block and a sticky bar of more-info and share buttons from those
 * fields. A single onClickListener dispatches on view id and reads the same fields, so views only
 * act once initData has filled them. Tapping locations opens a floor map directly or goes through
 * SelectLocationActivity, whose result comes back in onActivityResult. Each database access takes
 * the helper and releases it in a finally block.
 */
package com.zalsano.nextel.activities;

import android.app.Activity;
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
import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.zalsano.nextel.models.relations.SponsorTags;
import com.zalsano.nextel.sharing.ObjectToShare;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.DrawableAllignedButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SponsorDetailsActivity extends DetailsYouTubeActivity {

    /** extras constants */
    public static final String ID = "id";
    public static final String FAVORITE_IS_CHANGED = "favorite_is_changed";

    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private TextView titleView;
    private ImageView image;
    private LinearLayout header;
    private ImageView fullDescriptionArrow;
    private TextView fullInfoView;

    private SponsorModel model;
    private LayoutInflater inflater;
    /**
     * Read from the look-and-feel data in initData; used for clickable row text and for link
     * colours in the description.
     */
    private int interactiveTextColor;
    /**
     * Trimmed and passed through ViewUtils.clearNumber; this cleaned value is both shown and
     * dialled.
     */
    private String phone;
    private String callPhone;
    private String webSite;
    private String address;
    private String contactPerson;
    private String tags;
    private String email;
    private String twitter;
    private String facebook;
    private String linkedIn;
    private String fullInfo;
    private String title;
    /**
     * One location per line, built by generateLocations.
     */
    private String locations;
    private String youtube;
    private String brochureLink;
    /**
     * True when the sponsor's image id equals the configured default sponsor image id; setData
     * then hides the image view instead of loading it.
     */
    private boolean isDefaultImage;
    /**
     * False means the description is clamped to 5 lines; the arrow click flips it.
     */
    private boolean fullInfoOpen = false;
    /**
     * Set in onPreExecute and cleared by onBackPressed; onPostExecute binds views only while it is
     * still true.
     */
    private boolean initDataRun = false;
    private int baseMarginHalf;

    private InitDataTask initDataTask = null;

    /**
     * Request code matched in onActivityResult for the location picker.
     */
    private static final int REQUEST_SELECT_LOCATION_FOR_FLOORMAP = 1854;

    /**
     * A set, so a location id returned more than once by the cursor is stored once.
     */
    private HashSet<Integer> locationIDs = new HashSet<>();
    /**
     * Count of cursor rows flagged fictive; when it equals the number of ids, the locations row is
     * drawn non-interactive and clicks on it do nothing.
     */
    private int fictiveLocations = 0;
    /**
     * Id of the last non-fictive row seen, opened directly when exactly one non-fictive location
     * exists.
     */
    private int notFictiveLocation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-empty title extra wins; otherwise the title comes from LFUtils.getTitle with the
        // helper.
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(6, dbHelper);
            }

            setTitle(title);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // Applies the details header image to the header view.
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header));

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        // The title's parent is kept so getTopImageHeightForAbAnimation can report its height.
        header = (LinearLayout) titleView.getParent();
        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);
        inflater = LayoutInflater.from(this);

        // Started last, because setData, run from onPostExecute, uses every view found above.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        if (initDataTask != null) {
            // Clearing the flag makes onPostExecute skip setData and leave the progress bar shown,
            // so no views are bound while the activity is closing.
            initDataRun = false;
        }

        super.onBackPressed();
    }

    /**
     * Runs on the background thread and only fills fields, leaving view work to setData. The model
     * must be loaded first, because findTags and generateLocations both read it.
     */
    private void initData() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            model = dbHelper.getSponsorsDAO().queryForId(getIntent().getExtras().getInt(ID));
            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveTextColor = LFUtils.getInteractiveTextColor(dbHelper);
            phone = ViewUtils.clearNumber(model.getPhone().trim());
            callPhone = model.getCellPhone();
            webSite = model.getWebsite().replaceAll("https?://", "");
            address = model.getPostAddress();
            contactPerson = model.getContactPerson();
            tags = findTags();
            email = model.getEmail();
            twitter = model.getTwitter();
            facebook = model.getFacebook();
            linkedIn = model.getLinkedInUrl();
            fullInfo = model.getFullDescr();
            title = model.getTitle();
            // Also fills locationIDs, fictiveLocations and notFictiveLocation as a side effect.
            locations = generateLocations();
            youtube = model.getYoutube();
            brochureLink = model.getBrochureLink();
            isDefaultImage = getConfig().getImagesDefaultSponsorsId() == model.getImageId();
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Rows are appended to itemsContainer in a fixed order. Before each group with at least one
     * non-empty value comes a full divider. After a row comes a short divider only when a later
     * row in the same group is visible, so no group ends in a short divider.
     */
    private void setData() {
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

        if (isVisible(fullInfo)) {
            // Posted so the line count is read after layout has wrapped the text; until then the
            // view stays INVISIBLE, so the unclamped text never flashes on screen.
            fullInfoView.post(new Runnable() {

                @Override
                public void run() {
                    // Longer text is clamped to 5 lines and gets the down arrow; shorter text
                    // leaves the arrow as the layout set it.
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

        if (isVisible(locations) || isVisible(webSite) || isVisible(phone) || isVisible(address)) {
            addDivider(true);
        }
        // Styled as interactive only when some location is non-fictive; the listener is attached
        // anyway, and onClick repeats the same check.
        initDetailsButton(locations, R.id.locations, locationIDs.size() != fictiveLocations, R.drawable.ic_map, onClickListener, isVisible(webSite) || isVisible(phone) || isVisible(address));
        initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, isVisible(phone) || isVisible(address));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(address));
        // Passing -1 and no listener makes the address a plain black, non-clickable row.
        initDetailsButton(address, -1, false, R.drawable.ic_address, null, false);
        if (isVisible(contactPerson) || isVisible(callPhone)) {
            addDivider(true);
        }
        initDetailsButton(contactPerson, -1, false, R.drawable.ic_person, null, isVisible(callPhone));
        initDetailsButton(callPhone, R.id.mobile, true, R.drawable.ic_mobile, onClickListener, false);

        if (isVisible(tags)) {
            addDivider(true);
            initDetailsButton(tags, -1, false, R.drawable.ic_tags, null, false);
        }

        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }

        if (isVisible(youtube)) {
            addDivider(true);
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }

        // The last divider and the sticky bar are added even when every other section is empty.
        addDivider(true);
        createMoreInfoAndShare();
    }
    
	/**
	 * Builds one line per cursor row, prefixed with the floor title only when more than one floor
	 * exists. For example, with two floors and rows (Floor A, Hall 1) and (Floor B, Hall 2) the
	 * result is "Floor A, Hall 1\nFloor B, Hall 2"; with a single floor it is "Hall 1\nHall 2".
	 */
	private String generateLocations() {
		boolean moreWhenOneFloor = false;
		StringBuilder result = new StringBuilder();
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		Cursor cursor = null;

		try {
			moreWhenOneFloor = (dbHelper.getFloorsDAO().countOf() > 1);
			String[] SPONSOR_COLUMNS = {
					String.format("SLOC.%s", "localizedSponsorTitle"),
					String.format("L.%s", "_id"),
					String.format("L.%s", "fictive"),
					String.format("LLOC.%s", "localizedLocationTitle"),
					String.format("FLOC.%s", "localizedFloorTitle") };
			
			// Columns are read below by the bare names of their aliases, such as "_id" and
			// "fictive".
			cursor = dbHelper.getPreparedQueries().getLocationsForSponsor(Global.currentLanguage, model.getId(), -1, true, SPONSOR_COLUMNS);
			
			if (cursor.moveToFirst()) {
	            do {
	                int ID = cursor.getInt(cursor.getColumnIndex("_id"));
	                locationIDs.add(ID);

	                if (cursor.getInt(cursor.getColumnIndex("fictive")) == 1) {
	                    fictiveLocations ++;
	                } else {
	                    notFictiveLocation = ID;
	                }

	                if (moreWhenOneFloor) {
	                    result.append(cursor.getString(cursor.getColumnIndex("localizedFloorTitle"))).append(", ");
	                }
	                result.append(cursor.getString(cursor.getColumnIndex("localizedLocationTitle")));

	                // A newline goes only between entries, so the text has no trailing blank line.
	                if (!cursor.isLast()) {
	                    result.append("\n");
	                }
	            } while (cursor.moveToNext());
	        }
		} catch (Exception e) {
			// On any failure the stack trace is printed and whatever was appended so far is
			// returned; the finally block still closes the cursor and releases the helper.
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}

		return result.toString();
	}

    /**
     * Keeps tags that are non-null and visible, then joins them with ", " using each TagModel's
     * string form; no tags yields an empty string, which hides the tags section.
     */
    private String findTags() {
        List<TagModel> localizedTags = new ArrayList<TagModel>();

        for (SponsorTags ct : model.getForeignTags()) {
            TagModel tag = ct.getTag();

            if (tag != null && tag.isVisible()) {
                localizedTags.add(tag);
            }
        }

        return TextUtils.join(", ", localizedTags);
    }

    /**
     * A horizontal LinearLayout (the default orientation) of icons, in the order email, LinkedIn,
     * Twitter, Facebook, each added only when its value is non-empty.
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
        if (isVisible(facebook)) {
            container.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));
        }

        itemsContainer.addView(container);
    }

    private ImageView createSocial(int id, int imageResource) {
        ImageView image = new ImageView(this);
        // The id is what onClickListener switches on to pick the action.
        image.setId(id);
        image.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        image.setImageResource(imageResource);
        image.setOnClickListener(onClickListener);

        return image;
    }

    /**
     * Icon, font colour and background selector come from look-and-feel data for its owner key;
     * clicks open brochureLink.
     */
    private Button createMoreInfo() {
        String owner = String.valueOf(110);
        Button button = new DrawableAllignedButton(this);
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            Drawable image = LFUtils.getDrawableForImage(this, dbHelper.getPreparedQueries().getLooknFeelImage(owner, 22, LFUtils.getScreenDpi(this)));
            button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            button.setText(getString(R.string.more_information));
            button.setTextColor(LFUtils.getFontColor(dbHelper, owner));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor(owner, 1)));
            button.setId(R.id.more_info);
            button.setOnClickListener(onClickListener);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        return button;
    }

    private void createMoreInfoAndShare() {
        LinearLayout container = new LinearLayout(this);
        // The same weight-1 params are given to both buttons so they split the width equally,
        // while the 2dp divider between them has weight 0.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        // The more-info button and its divider exist only when there is a brochure link; share is
        // always added.
        if (isVisible(brochureLink)) {
            container.addView(createMoreInfo(), params);
            ImageView divider = new ImageView(this);
            divider.setBackgroundColor(getResources().getColor(R.color.background));
            container.addView(divider, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2), LinearLayout.LayoutParams.MATCH_PARENT, 0));
        }

        container.addView(createShare(), params);

        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            container.setBackgroundColor(dbHelper.getPreparedQueries().getLooknFeelColor(String.valueOf(106), 1));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        stickyContainer.addView(container);
    }

    /**
     * Built like createMoreInfo, but its text colour comes from the share_text resource instead of
     * look-and-feel data.
     */
    private Button createShare() {
        String owner = String.valueOf(106);
        Button button = new DrawableAllignedButton(this);
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            Drawable image = LFUtils.getDrawableForImage(this, dbHelper.getPreparedQueries().getLooknFeelImage(owner, 22, LFUtils.getScreenDpi(this)));
            button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            button.setText(getString(R.string.button_share));
            button.setTextColor(getResources().getColor(R.color.share_text));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor(owner, 1)));
            button.setId(R.id.share);
            button.setOnClickListener(onClickListener);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        return button;
    }

    /**
     * Reads fields filled by initData, so it relies on the task having finished before any of
     * these views exist.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.twitter:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, twitter);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, facebook);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, linkedIn);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(SponsorDetailsActivity.this, phone);
                    break;
                case R.id.mobile:
                    ActivityUnits.makeCall(SponsorDetailsActivity.this, callPhone);
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(SponsorDetailsActivity.this, email);
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, webSite);
                    break;
                case R.id.locations:
                    // When more than one id exists but only one is non-fictive, that one opens
                    // directly. For example, ids {3, 7, 9} with two fictive gives 3 - 2 = 1, so
                    // notFictiveLocation opens. Otherwise several ids go to the picker, fictive
                    // ones included.
                    if (locationIDs.size() != fictiveLocations) {
                        ArrayList<Integer> ids = new ArrayList<Integer>(locationIDs.size());
                        ids.addAll(locationIDs);

                        if ((locationIDs.size() - fictiveLocations) == 1) {
                            ActivityUnits.openFloorMapActivity(SponsorDetailsActivity.this, notFictiveLocation);
                        } else if (ids.size() == 1) {
                            ActivityUnits.openFloorMapActivity(SponsorDetailsActivity.this, ids.get(0));
                        } else if (ids.size() > 1) {
                            startActivityForResult(
                                    new Intent(SponsorDetailsActivity.this, SelectLocationActivity.class)
                                        .putIntegerArrayListExtra("location_ids", ids),
                                    REQUEST_SELECT_LOCATION_FOR_FLOORMAP
                            );
                        }
                    }
                    break;
                case R.id.more_info:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, brochureLink);
                    break;
                case R.id.full_description_arrow:
                    if (fullInfoOpen) {
                        // Collapsing goes back to 5 lines, the same limit setData applied.
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                    } else {
                        // Integer.MAX_VALUE lifts the line limit so the whole description shows.
                        fullInfoView.setMaxLines(Integer.MAX_VALUE);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_black));
                    }

                    fullInfoOpen = !fullInfoOpen;
                    break;
                case R.id.share:
                    // The share message gets the scheme-stripped webSite but the raw phone, email
                    // and address straight from the model.
                    ObjectToShare message = new ObjectToShare(title, fullInfo, webSite, title, model.getImage());
                    message.setEmail(model.getEmail());
                    message.setPhone(model.getPhone());
                    message.setAddress(model.getPostAddress());
                    message.setWebSite2(model.getWebsite2());
                    message.setWebSite3(model.getWebsite3());
                    startActivity(new Intent(SponsorDetailsActivity.this, ShareActivity.class).putExtra("message_object", message));
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_LOCATION_FOR_FLOORMAP:
                // A cancelled picker does nothing; a missing extra passes -1 to
                // openFloorMapActivity.
                if (resultCode == Activity.RESULT_OK) {
                    ActivityUnits.openFloorMapActivity(this, data.getIntExtra("selected_location_id", -1));
                }
                break;
        }

        // Called for every request code, after this activity has handled its own.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty or null text adds nothing, not even the trailing divider. An id of -1 keeps the
     * layout's own id on the text view; any other id is what onClickListener matches.
     */
    private void initDetailsButton(String text, int id, boolean useInteractiveTextColor, int imageResource, View.OnClickListener onClickListener, boolean addDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(imageResource);

            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(text);

            if (id != -1) {
                textView.setId(id);
            }

            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }

            if (useInteractiveTextColor) {
                textView.setTextColor(interactiveTextColor);
                textView.setLinkTextColor(interactiveTextColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.black));
            }
            itemsContainer.addView(view);

            if (addDivider) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean full) {
        // A full divider separates sections; the other layout separates rows within a section.
        itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full : R.layout.details_divider, itemsContainer, false));
    }

    /**
     * Any non-empty string counts as visible; whitespace alone still counts.
     */
    private boolean isVisible(String s) {
        return !TextUtils.isEmpty(s);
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
    public int getContentViewId() {
        return R.layout.sponsor_details;
    }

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

    /**
     * Reads the live header height, which is 0 until layout has run.
     */
    @Override
    public int getTopImageHeightForAbAnimation() {
        return header.getHeight();
    }

    /**
     * Loads data off the main thread and binds it afterwards; onPreExecute and onPostExecute run
     * on the main thread around doInBackground.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Set before the background work so a back press during loading can clear it.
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
            // Skipped after a back press, which leaves the progress bar showing while the activity
            // closes.
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }
}
