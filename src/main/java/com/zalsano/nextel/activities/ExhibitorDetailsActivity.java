/*
 * Shows one exhibitor's details screen. The exhibitor id arrives as the "id" intent extra, and
 * InitDataTask calls initData, which reads the exhibitor row, its tags, its locations and its
 * indoor navigation data into fields, then hands a map of indoor data keyed by location id to
 * setData. setData builds the scrolling rows, dividers, social icons and buttons into
 * itemsContainer, and puts the favorite and share bar into stickyContainer. One shared click
 * listener dispatches on the view id to calls, web pages, email, the floor map, sharing and
 * favorite toggling. onActivityResult finishes the floor-map flows that first need a location
 * picked, and a back press reports to the caller whether the favorite flag changed.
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
import com.zalsano.nextel.indoors.IndoorsController;
import com.zalsano.nextel.indoors.model.IndoorsLocationData;
import com.zalsano.nextel.indoors.view.TakeMeThereButton;
import com.zalsano.nextel.models.mainmodels.AuctionModel;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.zalsano.nextel.models.relations.ExhibitorTags;
import com.zalsano.nextel.sharing.ObjectToShare;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.DrawableAllignedButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Needs an int "id" extra in the starting intent. An optional "title" extra overrides the screen
 * title and is forwarded to the auction screen.
 */
public class ExhibitorDetailsActivity extends DetailsYouTubeActivity {
    /**
     * Used as the result code, not a request code, in onBackPressed. The result intent carries
     * FAVORITE_IS_CHANGED.
     */
    public static final int REQUEST_DETAILS = 10001;
    public static final String ID = "id";
    /**
     * Boolean result extra. It is true when the favorite flag at back press differs from the value
     * read in initData.
     */
    public static final String FAVORITE_IS_CHANGED = "favorite_is_changed";

    /**
     * Request codes for SelectLocationActivity. onActivityResult uses them to decide whether the
     * picked location opens the plain floor map or goes to the take-me-there button.
     */
    private static final int REQUEST_SELECT_LOCATION_FOR_FLOORMAP = 1854;
    private static final int REQUEST_SELECT_LOCATION_FOR_INDOORS = 1855;

    /**
     * Loaded in initData and loaded again in each onResume once the favorite bar exists, so a
     * favorite change made on another screen is picked up.
     */
    private ExhibitorModel model;
    private ImageView image;
    private TextView titleView;
    private LinearLayout locationsView;
    private LinearLayout header;
    private LayoutInflater inflater;
    private Button favoriteAdd;
    private Button favoriteRemove;

    /**
     * itemsContainer receives the scrolling detail rows in the order setData adds them.
     * stickyContainer receives only the favorite and share bar.
     */
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;

    /**
     * Padding in pixels, applied around each social icon and around their row.
     */
    private int baseMarginHalf;
    /**
     * Color for tappable text, read from the look-and-feel data in initData.
     */
    private int interactiveTextColor;
    /**
     * Display strings cached by initData. setData hides the row of any empty or null value, and
     * the click handlers act on these same values.
     */
    private String webSite;
    private String phone;
    private String callPhone;
    private String address;
    private String contactPerson;
    private String tags;
    private String email;
    private String twitter;
    private String linkedIn;
    private String facebook;
    private String fullInfo;
    private String youtube;
    private String title;
    private String locations;
    /**
     * Favorite flag at load time, compared with the model's flag at back press.
     */
    private boolean isFavoriteFromStart;
    private AuctionModel auction;
    private String brochureLink;
    private TextView fullInfoView;
    private ImageView fullDescriptionArrow;
    /**
     * Whether the description is expanded past its five-line clamp. The arrow click flips it.
     */
    private boolean fullInfoOpen = false;
    private boolean isDefaultImage;
    /**
     * Cleared by onBackPressed, so a load that finishes after the user has left skips setData.
     */
    private boolean initDataRun = false;
    /**
     * Distinct ids of every exhibitor location, fictive ones included. generateLocations fills it,
     * and initData uses it to fetch indoor data.
     */
    private HashSet<Integer> locationIDs = new HashSet<>();
    private InitDataTask initDataTask = null;
    /**
     * Number of location rows flagged fictive. When it equals locationIDs.size() there is nothing
     * to show on the map, and the location buttons are hidden.
     */
    private int fictiveLocations = 0;
    /**
     * Id of the last non-fictive location seen. It is used directly when exactly one non-fictive
     * location exists.
     */
    private int notFictiveLocation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty or missing "title" extra falls back to a look-and-feel title read from the
        // database. The helper is released in finally even if that lookup throws.
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if(TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(2, dbHelper);
            }
            setTitle(title);
        } finally {
            if(dbHelper != null) {
                releaseHelperInternal();
            }
        }
        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header));

        // These views are assigned before the task starts because setData relies on them.
        itemsContainer = (ViewGroup)findViewById(R.id.items_container);
        stickyContainer = (ViewGroup)findViewById(R.id.sticky_container);
        titleView = (TextView)findViewById(R.id.title);
        image = (ImageView)findViewById(R.id.image);
        locationsView = (LinearLayout)findViewById(R.id.locations);
        // header is the title's parent layout. Its height is reported to the base class for the
        // action bar animation.
        header = (LinearLayout)titleView.getParent();
        fullInfoView = (TextView)findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView)findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);
        inflater = LayoutInflater.from(this);
        // Kept in a field so onBackPressed can tell that a load was started.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();

    }

    @Override
    public void onBackPressed() {
        // Clearing initDataRun while no indoor move is running makes onPostExecute skip setData if
        // the load is still pending when the user leaves.
        if(initDataTask != null && !IndoorsController.getInstance().isMovingToLocation()) {
            initDataRun = false;
        }
        // While indoor navigation is moving to a location, back only aborts that move and the
        // screen stays open.
        if(IndoorsController.getInstance().isMovingToLocation()){
            IndoorsController.getInstance().abortMovingToLocation();
        } else {
            // model is null until initData has loaded it, so a back press before then sets no
            // result.
            if(model != null) {
                setResult(REQUEST_DETAILS, new Intent().putExtra(FAVORITE_IS_CHANGED, isFavoriteFromStart != model.isFavorite()));
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The favorite buttons exist only after setData has run createShareAndFavorites. Until
        // then onResume does nothing and leaves the load to the task.
        if(favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper dbHelper = getHelperInternal(this);
            try {
                // Re-querying makes the right favorite button show after a change made on another
                // screen.
                model = dbHelper.getExhibitorsDAO().queryForId(getIntent().getExtras().getInt(ID));
                updateFavoritesButtons();
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Reads all exhibitor data into fields and returns indoor navigation data keyed by location
     * id. Each entry is tagged with the exhibitor title and its localized location title, and the
     * map is empty when no location has indoor data. generateLocations must run before the indoor
     * query because it fills locationIDs.
     */
    private Map<Integer, IndoorsLocationData> initData() {
        Map<Integer, IndoorsLocationData> map = null;
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            model = helper.getExhibitorsDAO().queryForId(getIntent().getExtras().getInt(ID));
            isFavoriteFromStart = model.isFavorite();
            baseMarginHalf = (int)getResources().getDimension(R.dimen.base_margin_half);
            interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
            // The trimmed phone goes through ViewUtils.clearNumber and is then used both for
            // display and for dialing. callPhone is used exactly as stored.
            phone = ViewUtils.clearNumber(model.getPhone().trim());
            callPhone = model.getCellPhone();
            webSite = model.getWebSite().replaceAll("https?://", "");
            address = model.getAddress();
            contactPerson = model.getContactPerson();
            tags = findTags();
            email = model.getEmail();
            twitter = model.getTwitter();
            facebook = model.getFacebook();
            linkedIn = model.getLinkedInUrl();
            fullInfo = model.getFullInfo();
            title = model.getTitle();
            // Also fills locationIDs, fictiveLocations and notFictiveLocation as a side effect.
            locations = generateLocations();
            youtube = model.getYoutube();
            auction = model.getAuction();
            brochureLink = model.getBrochureLink();
            // True when the exhibitor still uses the configured default image, which setData then
            // hides.
            isDefaultImage = getConfig().getImagesDefaultExhibitorsId() == model.getImageId();

            List<IndoorsLocationData> indoors = helper.getPreparedQueries().getIndoorDataForLocations(locationIDs);
            map = new HashMap<>();
            // Keyed by location id so the cursor below can attach names. A repeated id keeps the
            // last entry.
            for(IndoorsLocationData indoorsLocation: indoors) {
                indoorsLocation.setExhibitorName(model.getTitle());
                map.put(indoorsLocation.getLocationId(), indoorsLocation);
            }
            // Queries only the ids that have indoor data, for the _id and localized title columns
            // in the current language.
            Cursor locationCursor = helper.getPreparedQueries().locationsByIds(Global.currentLanguage, map.keySet(), "_id", "localizedLocationTitle");
            try {
                if(locationCursor.moveToFirst()) {
                    do {
                        int id = locationCursor.getInt(locationCursor.getColumnIndex("_id"));
                        map.get(id).setLocationName(locationCursor.getString(locationCursor.getColumnIndex("localizedLocationTitle")));
                    } while (locationCursor.moveToNext());
                }
            } finally {
                // The cursor is closed even if reading a row throws.
                locationCursor.close();
            }
        } finally {
            if(helper != null) {
                releaseHelperInternal();
            }
        }
        return map;
    }

    /**
     * Joins the visible, non-null tags with ", " using each TagModel's string form. With no
     * visible tags the result is an empty string, and the tags row stays hidden.
     */
    private String findTags() {
        List<TagModel> localizedTags = new ArrayList<>();
        for(ExhibitorTags exhibitorTag:model.getForeignTags()) {
            TagModel tag = exhibitorTag.getTag();
            if (tag != null && tag.isVisible()) {
                localizedTags.add(tag);
            }
        }
        return TextUtils.join(", ", localizedTags);
    }

    /**
     * Builds one line per location row and puts the floor title in front only when more than one
     * floor exists. For example, with two floors and rows (Floor 1, Booth 12) and (Floor 2, Booth
     * 7) it returns "Floor 1, Booth 12\nFloor 2, Booth 7"; with one floor it returns "Booth
     * 12\nBooth 7". No rows give an empty string.
     */
    private String generateLocations() {
        StringBuilder result = new StringBuilder(25);
        boolean moreWhenOneFloor = false;
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            // Floor names are shown only when the floors table has more than one row.
            moreWhenOneFloor = dbHelper.getFloorsDAO().countOf() > 1;

            // Table-qualified columns for the query. Below, the cursor reads them back by their
            // bare names.
            String[] EXHIBITORS_COLUMNS = {
                    String.format("ELOC.%s", "title"),
                    String.format("L.%s", "_id"),
                    String.format("L.%s", "fictive"),
                    String.format("LLOC.%s", "localizedLocationTitle"),
                    String.format("FLOC.%s", "localizedFloorTitle")
            };

            cursor = dbHelper.getPreparedQueries().getLocationsForExhibitor(Global.currentLanguage, model.getId(), -1, true, EXHIBITORS_COLUMNS);

            if (cursor.moveToFirst()) {
                do {
                    int locationId = cursor.getInt(cursor.getColumnIndex("_id"));
                    locationIDs.add(locationId);
                    // A fictive flag of 1 counts the row as fictive. Any other value records the
                    // row as the latest real location.
                    if(cursor.getInt(cursor.getColumnIndex("fictive")) == 1) {
                        fictiveLocations++;
                    } else {
                        notFictiveLocation = locationId;
                    }
                    if(moreWhenOneFloor) {
                        result.append(cursor.getString(cursor.getColumnIndex("localizedFloorTitle")));
                        result.append(", ");
                    }
                    result.append(cursor.getString(cursor.getColumnIndex("localizedLocationTitle")));
                    // Newlines go only between rows, so the text never ends with a line break.
                    if (!cursor.isLast()) {
                        result.append("\n");
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if(dbHelper != null) {
                releaseHelperInternal();
            }
        }
        return result.toString();
    }

    /**
     * Builds the visible layout from the cached fields and must run after initData. Rows are added
     * in a fixed order, with a full-width divider before each group, so the order of these calls
     * is the order on screen.
     */
    private void setData(Map<Integer, IndoorsLocationData> indoorsData) {
        if(isVisible(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if(isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImage());
        }

        // The top locations button appears only when there is location text and at least one
        // non-fictive location.
        if(isVisible(locations) && locationIDs.size() != fictiveLocations) {
            ((TextView)locationsView.findViewById(R.id.text)).setText(getResources().getString(R.string.button_locations));
            ((ImageView)locationsView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_locations_left));
            locationsView.setOnClickListener(onClickListener);
            locationsView.setVisibility(View.VISIBLE);
        } else {
            locationsView.setVisibility(View.GONE);
        }

        if(isVisible(fullInfo)) {
            // The posted runnable runs after the text is laid out, when getLineCount is valid.
            // Text longer than five lines is clamped and the expand arrow is shown, and the white
            // background and visibility are applied either way.
            fullInfoView.post(new Runnable() {
                @Override
                public void run() {
                    if(fullInfoView.getLineCount() > 5) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                    }
                    ((View)fullInfoView.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
                    fullInfoView.setVisibility(View.VISIBLE);
                }
            });
            // INVISIBLE, unlike GONE, keeps the view in layout, so its line count can be measured
            // before the runnable reveals it.
            fullInfoView.setVisibility(View.INVISIBLE);
            fullInfoView.setText(fullInfo);
            ViewUtils.setWebUrlPattern(fullInfoView);
            fullInfoView.setLinkTextColor(interactiveTextColor);
        }

        // The contact group gets a leading full divider only if at least one of its rows will
        // appear.
        if(isVisible(locations) || indoorsData.size() > 0 || isVisible(webSite) || isVisible(phone) || isVisible(address) || isVisible(contactPerson) || isVisible(callPhone)) {
            addDivider(true);
        }
        // Each row's last argument is true when any later row of the group will be shown, so thin
        // dividers sit between rows and never after the last one. For example, with only website
        // and phone set, the website row gets a divider and the phone row does not.
        initDetailsButton(locations, R.id.locations, locationIDs.size() != fictiveLocations, R.drawable.ic_map, onClickListener, indoorsData.size() > 0 || isVisible(webSite) || isVisible(phone) || isVisible(address) || isVisible(contactPerson) || isVisible(callPhone));
        initTakeMeThereButton(indoorsData, isVisible(webSite) || isVisible(phone) || isVisible(address) || isVisible(contactPerson) || isVisible(callPhone));
        initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, isVisible(phone) || isVisible(address) || isVisible(contactPerson) || isVisible(callPhone));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(address) || isVisible(contactPerson) || isVisible(callPhone));
        // Address and contact person are plain rows. The id -1 keeps their inflated id, and the
        // null listener leaves them untappable.
        initDetailsButton(address, -1, false, R.drawable.ic_address, null, isVisible(contactPerson) || isVisible(callPhone) || isVisible(contactPerson) || isVisible(callPhone));
        initDetailsButton(contactPerson, -1, false, R.drawable.ic_person, null, isVisible(callPhone) || isVisible(callPhone));
        // The mobile row is last in its group, so it never gets a trailing divider.
        initDetailsButton(callPhone, R.id.mobile, true, R.drawable.ic_mobile, onClickListener, false);
        if(isVisible(tags)) {
            addDivider(true);
            initDetailsButton(tags, -1, false, R.drawable.ic_tags, null, false);
        }
        if(isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }
        if(auction != null && auction.isVisible()) {
            addDivider(true);
            createAction();
        }
        if(isVisible(brochureLink)) {
            addDivider(true);
            createMoreInfo();
        }
        if(isVisible(youtube)) {
            addDivider(true);
            // The video layout is inflated before instantiateYoutube so that the ids returned by
            // the getYoutube overrides exist in the tree.
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }
        // The share and favorite bar is always built, and built last. favoriteAdd and
        // favoriteRemove are therefore set only once setData completes.
        addDivider(true);
        createShareAndFavorites();
    }

    /**
     * Exactly one of the two favorite buttons is visible, following the model's flag. Both buttons
     * must already exist.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    /**
     * Icons are added in the fixed order email, LinkedIn, Twitter, Facebook, each only when its
     * value is non-empty. Each icon's id routes its tap in onClickListener.
     */
    private void createSocials() {
        LinearLayout container = new LinearLayout(this);
        container.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        container.setBackgroundColor(getResources().getColor(R.color.white));

        if(isVisible(email)) {
            container.addView(createSocial(R.id.email, R.drawable.ic_details_email));
        }
        if(isVisible(linkedIn)) {
            container.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));
        }
        if(isVisible(twitter)) {
            container.addView(createSocial(R.id.twitter, R.drawable.ic_details_twitter));
        }
        if(isVisible(facebook)) {
            container.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));
        }

        itemsContainer.addView(container);
    }

    /**
     * Builds one padded icon. The id passed in is what onClickListener switches on.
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
     * Builds the auction button from the look-and-feel image, title, font color and background
     * stored under a fixed owner key. Its id R.id.action makes a tap open the auction screen.
     */
    private void createAction() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            String owner = String.valueOf(111);
            Button button = new DrawableAllignedButton(this);
            Drawable image = LFUtils.getDrawableForImage(this, dbHelper.getPreparedQueries().getLooknFeelImage(owner, 22, LFUtils.getScreenDpi(this)));
            button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            button.setText(LFUtils.getTitle(9, dbHelper));
            button.setTextColor(LFUtils.getFontColor(dbHelper, owner));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor(owner, 1)));
            button.setId(R.id.action);
            button.setOnClickListener(onClickListener);
            itemsContainer.addView(button);
        } finally {
            if(dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Built the same way as createAction but under a different owner key and with a
     * string-resource label. Its id routes taps to brochureLink.
     */
    private void createMoreInfo() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            String owner = String.valueOf(110);
            Button button = new DrawableAllignedButton(this);
            Drawable image = LFUtils.getDrawableForImage(this, dbHelper.getPreparedQueries().getLooknFeelImage(owner, 22, LFUtils.getScreenDpi(this)));
            button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            button.setText(getString(R.string.more_information));
            button.setTextColor(LFUtils.getFontColor(dbHelper, owner));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor(owner, 1)));
            button.setId(R.id.more_info);
            button.setOnClickListener(onClickListener);
            itemsContainer.addView(button);
        } finally {
            if(dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Both favorite buttons sit in the bar with weight 1, beside a 2dp divider with weight 0 and
     * the share button. Only one favorite button is visible at a time and GONE children take no
     * space, so the bar shows two equal halves around the divider.
     */
    private void createShareAndFavorites() {
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        favoriteAdd = createFavorite(true);
        favoriteRemove = createFavorite(false);
        container.addView(favoriteAdd, params);
        container.addView(favoriteRemove, params);
        ImageView divider = new ImageView(this); 
        divider.setBackgroundColor(getResources().getColor(R.color.background));
        container.addView(divider, new LinearLayout.LayoutParams(LFUtils.getPixelsFromDp(this, 2), ViewGroup.LayoutParams.MATCH_PARENT, 0));
        container.addView(createShare(), params);
        // Sets the initial visibility from the loaded model before the bar is attached.
        updateFavoritesButtons();
        stickyContainer.addView(container);
    }

    /**
     * Builds the share button. Its background color comes from the look-and-feel data, and its
     * text color from resources.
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
            if(dbHelper != null) {
                releaseHelperInternal();
            }
        }
        return button;
    }

    /**
     * Builds either the add button, visible by default with a look-and-feel background, or the
     * remove button, gone by default with a plain color background. The two also differ in image
     * index, label, text color and id.
     */
    private Button createFavorite(boolean addToFavorite) {
        String owner = String.valueOf(105);
        Button button = new DrawableAllignedButton(this);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            Drawable image = LFUtils.getDrawableForImage(this, dbHelper.getPreparedQueries().getLooknFeelImage(owner, addToFavorite ? 22 : 23, LFUtils.getScreenDpi(this)));
            button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            button.setText(getString(addToFavorite ? R.string.button_favorite_add : R.string.button_favorite));
            button.setTextColor(getResources().getColor(addToFavorite ? R.color.favorite_add_text : R.color.favorite_delete_text));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            if(addToFavorite) {
                LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor(owner, 1)));
            } else {
                button.setBackgroundColor(getResources().getColor(R.color.favorite_delete));
            }
            button.setId(addToFavorite ? R.id.favorite_add : R.id.favorite_remove);
            button.setOnClickListener(onClickListener);
            button.setVisibility(addToFavorite ? View.VISIBLE : View.GONE);
        } finally {
            if(dbHelper != null) {
                releaseHelperInternal();
            }
        }
        return button;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both cases act only on RESULT_OK. A missing "selected_location_id" extra passes -1 on.
        switch (requestCode) {
            case REQUEST_SELECT_LOCATION_FOR_FLOORMAP:
                if(resultCode == Activity.RESULT_OK) {
                    ActivityUnits.openFloorMapActivity(this, data.getIntExtra("selected_location_id", -1));
                }
                break;
            // Indoor picks go back to the take-me-there button, which is added only when indoor
            // data was found.
            case REQUEST_SELECT_LOCATION_FOR_INDOORS:
                if(resultCode == Activity.RESULT_OK) {
                    ((TakeMeThereButton) findViewById(R.id.take_me_there)).openFloorMapActivity(data.getIntExtra("selected_location_id", -1));
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves every clickable view created here and dispatches on the view id, so the
     * ids set in the create methods must match these cases.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dbHelper;
            switch (v.getId()) {
                case R.id.more_info:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, brochureLink);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(ExhibitorDetailsActivity.this, phone);
                    break;
                case R.id.mobile:
                    ActivityUnits.makeCall(ExhibitorDetailsActivity.this, callPhone);
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, webSite);
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(ExhibitorDetailsActivity.this, email);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, twitter);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, facebook);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(ExhibitorDetailsActivity.this, linkedIn);
                    break;
                case R.id.favorite_add:
                    // The button is disabled during the database write so repeated taps are
                    // ignored. Afterwards the visible favorite button swaps.
                    v.setEnabled(false);
                    model.setFavorite(true);
                    dbHelper = getHelperInternal(ExhibitorDetailsActivity.this);
                    try {
                        dbHelper.getExhibitorsDAO().update(model);
                    } finally {
                        if(dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.favorite_remove:
                    v.setEnabled(false);
                    model.setFavorite(false);
                    dbHelper = getHelperInternal(ExhibitorDetailsActivity.this);
                    try {
                        dbHelper.getExhibitorsDAO().update(model);
                    } finally {
                        if(dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                case R.id.locations:
                    // only fictive locations: nothing to show on the floor map
                    if(locationIDs.size() == fictiveLocations) {
                        return;
                    }
                    ArrayList<Integer> ids = new ArrayList<>(locationIDs.size());
                    ids.addAll(locationIDs);
                    // Example: locationIDs {3, 5, 8} with two fictive gives 3 - 2 = 1, so the map
                    // opens on notFictiveLocation. With none fictive, the picker opens with all
                    // three ids, and fictive ones are included whenever the picker is used.
                    if(locationIDs.size()-fictiveLocations==1) {
                        ActivityUnits.openFloorMapActivity(ExhibitorDetailsActivity.this, notFictiveLocation);
                    } else if(ids.size() == 1) {
                        ActivityUnits.openFloorMapActivity(ExhibitorDetailsActivity.this, ids.get(0));
                    } else if(ids.size() > 1) {
                        startActivityForResult(new Intent(ExhibitorDetailsActivity.this, SelectLocationActivity.class)
                                .putIntegerArrayListExtra("location_ids", ids), REQUEST_SELECT_LOCATION_FOR_FLOORMAP);
                    }
                    break;
                case R.id.share:
                    // The share payload uses the cached display values, so the website is sent
                    // without its scheme and the phone in its cleared form.
                    ObjectToShare message = new ObjectToShare(title, fullInfo, webSite, title, model.getImage());
                    message.setBriefInfo(model.getBriefInfo());
                    message.setEmail(email);
                    message.setPhone(phone);
                    message.setAddress(address);
                    startActivity(new Intent(ExhibitorDetailsActivity.this, ShareActivity.class).putExtra("message_object", message));
                    break;
                // auction is set here, since this button is built only when auction is visible.
                case R.id.action:
                    startActivity(new Intent(ExhibitorDetailsActivity.this, AuctionDetails.class).putExtra("auction_id", auction.getId())
                            .putExtra("title", getIntent().getStringExtra("title")));
                    break;
                case R.id.full_description_arrow:
                    // Toggles between the five-line clamp and unlimited lines, and swaps the arrow
                    // direction to match.
                    if(fullInfoOpen) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                    } else {
                        fullInfoView.setMaxLines(Integer.MAX_VALUE);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_black));
                    }
                    fullInfoOpen = !fullInfoOpen;
                    break;
            }
        }
    };

    /**
     * Adds one inflated icon-and-text row when the text is non-empty, and does nothing otherwise,
     * divider included. An id of -1 keeps the layout's id, a null listener leaves the row
     * untappable, and useInteractiveTextColor picks the interactive color over black.
     */
    private void initDetailsButton(String text, int id, boolean useInteractiveTextColor, int imageResource, View.OnClickListener onClickListener, boolean addDivider) {
        if(!TextUtils.isEmpty(text)) {
            ViewGroup view = (ViewGroup)inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView)view.findViewById(R.id.icon)).setImageResource(imageResource);
            TextView textView = (TextView)view.findViewById(R.id.text);
            textView.setText(text);
            if(id != -1) {
                textView.setId(id);
            }
            if(onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }
            if(useInteractiveTextColor) {
                textView.setTextColor(interactiveTextColor);
                textView.setLinkTextColor(interactiveTextColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.black));
            }
            itemsContainer.addView(view);
            if(addDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * Adds the indoor navigation button only when indoor data exists. Its selector listener starts
     * SelectLocationActivity with the ids the button supplies, and the pick returns through
     * REQUEST_SELECT_LOCATION_FOR_INDOORS.
     */
    private void initTakeMeThereButton(Map<Integer, IndoorsLocationData> indoorsData, boolean addDivider) {
        if(indoorsData.size() > 0) {
            TakeMeThereButton btn = new TakeMeThereButton(this);
            btn.setParentInstanceLocalizedName(model.getTitle());
            btn.setTextColor(interactiveTextColor);
            btn.setIndoorsData(indoorsData);
            btn.setOnStartLocationSelectorListener(new TakeMeThereButton.OnStartLocationSelectorListener() {
                @Override
                public void onStartSelectorActivity(ArrayList<Integer> locationIds) {
                    ExhibitorDetailsActivity.this.startActivityForResult
                            (
                                    new Intent(ExhibitorDetailsActivity.this, SelectLocationActivity.class).
                                            putIntegerArrayListExtra("location_ids", locationIds),
                                    REQUEST_SELECT_LOCATION_FOR_INDOORS
                            );
                }
            });
            // onActivityResult finds the button again by this id.
            btn.setId(R.id.take_me_there);
            int pad = getResources().getDimensionPixelOffset(R.dimen.base_margin);
            btn.setPadding(pad, 0, pad, 0);
            btn.setActionBarColor(getActionBarBgColor());
            itemsContainer.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.details_button_height)));
            if(addDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * full picks the full-width divider used between groups. Otherwise the thin divider used
     * between rows is added.
     */
    private void addDivider(boolean full) {
        itemsContainer.addView(inflater.inflate(full ? R.layout.details_divider_full : R.layout.details_divider, itemsContainer, false));
    }

    /**
     * null and "" count as hidden. A string of only spaces counts as visible.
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
    public int getTopImageHeightForAbAnimation() {
        // Uses header, which onCreate assigns.
        return header.getHeight();
    }

    @Override
    public int getContentViewId() {
        return R.layout.exhibitor_details;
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
     * Loads the data with initData in doInBackground and builds the views in onPostExecute.
     * initDataRun, set in onPreExecute and cleared by onBackPressed, decides whether the result is
     * used.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Map<Integer, IndoorsLocationData>> {
        @Override
        protected void onPreExecute() {
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Map<Integer, IndoorsLocationData> doInBackground(Void... params) {
            return initData();
        }

        @Override
        protected void onPostExecute(Map<Integer, IndoorsLocationData> result) {
            // The progress indicator is hidden only when setData actually ran.
            if(initDataRun) {
                setData(result);
                updateProgressBarVisibility(false);
            }
        }
    }
}
