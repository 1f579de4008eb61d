/*
 * Shows one tourist-info record, loaded by the id passed in the intent, as a details screen. The
 * screen has a title, an image, an HTML description, contact rows, optional more-info and YouTube
 * blocks, and a sticky bar of favorite and share buttons. onCreate resolves the action-bar title
 * and starts InitDataTask: its background step, initData, copies the record into fields, and its
 * UI step, setData, builds the views from those fields. One shared click listener handles every
 * interactive view by view id and writes favorite changes back through the tourist DAO.
 * onBackPressed returns result code 102 carrying whether the favorite flag changed, whether the
 * map should open, and the record id.
 */
package com.zalsano.nextel.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.TouristInfoModel;
import com.zalsano.nextel.sharing.ObjectToShare;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.DetailsWebView;
import com.zalsano.nextel.widgets.DrawableAllignedButton;

public class TouristInfoDetailsActivity extends DetailsYouTubeActivity {

    /**
     * Result extra key: true when the record's favorite flag now differs from the value captured
     * when it was loaded.
     */
    public static final String       FAVORITE_IS_CHANGED = "favorite_is_changed";
    /**
     * Key used both for the incoming extra that selects the record and for the result extra that
     * echoes it back.
     */
    public static final String       ID                  = "id";

    private String                   actionBarTitle;
    private String                   title;
    private String                   fullInfo;
    private String                   webSite;
    private String                   phone;
    private String                   address;
    private String                   email;
    private String                   moreInfoUrl;
    private String                   youtube;
    private int                      interactiveTextColor;
    /**
     * Height cap in pixels for the collapsed description, set in initData to 6.9 times the default
     * text size; for example 16px text gives (int) 110.4 = 110.
     */
    private int                      maxFullInfoHeight;
    private ImageView                image;
    private DetailsWebView           fullDescriptionWebView;
    private ImageView                fullDescriptionArrow;
    private Button                   favoriteAdd, favoriteRemove;
    private LayoutInflater           inflater;
    private ViewGroup                itemsContainer;
    private ViewGroup                stickyContainer;
    /**
     * isFavoriteFromStart is the favorite flag as first loaded, compared in onBackPressed;
     * isDefaultImage is true when the record uses the configured default image, which setData then
     * hides.
     */
    private boolean                  isFavoriteFromStart, isDefaultImage;
    private TouristInfoModel         model;
    private TextView                 titleView;
    /**
     * Set only by a click on the address row, so that the result asks the caller to show the map.
     */
    private boolean                  goToMap       = false;
    /**
     * Raised when loading starts and cleared in onBackPressed, so a load that finishes after back
     * is pressed does not build any views.
     */
    private boolean                  initDataRun   = false;
    private InitDataTask             initDataTask  = null;
    private int                      id;
    /**
     * Shared by the arrow, the contact rows, the more-info, share and favorite buttons; each case
     * is chosen by the clicked view's id.
     */
    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            SQLiteDataHelper databaseHelper;
            switch (v.getId()) {
                case R.id.telephone:
                    ActivityUnits.makeCall(TouristInfoDetailsActivity.this, phone);
                    break;
                case R.id.address:
                    // Only valid coordinates lead anywhere; leaving through onBackPressed puts the
                    // show_map flag into the activity result.
                    if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                        goToMap = true;
                        onBackPressed();
                    }
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(TouristInfoDetailsActivity.this, email);
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(TouristInfoDetailsActivity.this, webSite);
                    break;
                case R.id.favorite_add:
                    // The button is disabled while the changed model is written;
                    // updateFavoritesButtons then hides this button and shows the remove button.
                    v.setEnabled(false);
                    model.setFavorite(true);
                    databaseHelper = getHelperInternal(TouristInfoDetailsActivity.this);
                    try {
                        databaseHelper.getTouristDAO().update(model);
                        updateFavoritesButtons();
                    } finally {
                        if (databaseHelper != null) {
                          releaseHelperInternal();
                        }
                    }
                    v.setEnabled(true);
                    break;
                // Same steps as favorite_add, with the flag cleared instead of set.
                case R.id.favorite_remove:
                    v.setEnabled(false);
                    model.setFavorite(false);
                    databaseHelper = getHelperInternal(TouristInfoDetailsActivity.this);
                    try {
                        databaseHelper.getTouristDAO().update(model);
                        updateFavoritesButtons();
                    } finally {
                        if (databaseHelper != null) {
                           releaseHelperInternal();
                        }
                    }
                    v.setEnabled(true);
                    break;
                case R.id.full_description_arrow:
                    // Toggles using the height before the change: a view taller than the cap is
                    // collapsed to maxFullInfoHeight, otherwise it is set to WRAP_CONTENT. With a
                    // cap of 110 and a height of 400, the first tap collapses it to 110 with a
                    // down arrow; on the next tap 110 is not above 110, so it expands with an up
                    // arrow.
                    fullDescriptionWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, fullDescriptionWebView.getHeight() > maxFullInfoHeight
                            ? maxFullInfoHeight
                            : LayoutParams.WRAP_CONTENT));
                    fullDescriptionArrow.setImageDrawable(getResources().getDrawable(
                            fullDescriptionWebView.getHeight() > maxFullInfoHeight
                                    ? R.drawable.ic_arrow_down_black
                                    : R.drawable.ic_arrow_up_black));
                    break;
                case R.id.share:
                    // Built from the fields loaded in initData, so the web site here has its
                    // scheme already stripped; ShareActivity receives it under message_object with
                    // quickshare set.
                    ObjectToShare objectToShare = new ObjectToShare(title, fullInfo, webSite, title,
                                model.getImage());
                    objectToShare.setBriefInfo(model.getBriefDescr());
                    objectToShare.setEmail(email);
                    objectToShare.setPhone(phone);
                    objectToShare.setPdfUrl(moreInfoUrl);
                    objectToShare.setAddress(address);
                        startActivity(
                                new Intent(TouristInfoDetailsActivity.this, ShareActivity.class)
                                        .putExtra("message_object", objectToShare)
                                        .putExtra("quickshare", true)
                        );

                    break;
                case R.id.more_info:
                    // moreInfoUrl holds the model's pdf url; it opens in WebViewActivity under the
                    // same action-bar title.
                    startActivity(new Intent(TouristInfoDetailsActivity.this, WebViewActivity.class).putExtra("url", moreInfoUrl).putExtra("title", actionBarTitle));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty title extra wins; otherwise LFUtils.getTitle(15, helper) supplies it from
        // the database.
        String tTitle = getIntent().getStringExtra("title");

        // Every helper use in this class pairs getHelperInternal with releaseHelperInternal in a
        // finally block, so the helper is released even when a query throws.
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            actionBarTitle = TextUtils.isEmpty(tTitle) ? LFUtils.getTitle(15, databaseHelper) : tTitle;
        } finally {
            if (databaseHelper != null) {
                releaseHelperInternal();
            }
        }

        setTitle(actionBarTitle);
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView)findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        // Only the arrow gets the listener here; the other clickable views get it when setData
        // builds them.
        fullDescriptionArrow.setOnClickListener(onClickListener);
        inflater = LayoutInflater.from(this);
        // The reference is kept so onBackPressed can stop the task's UI step.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    /**
     * Runs initData off the UI thread, then setData on it, with the progress bar shown in between.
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
            // Skipped when back was pressed during loading, because onBackPressed clears
            // initDataRun.
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Clearing the flag here makes a pending onPostExecute skip setData.
        if (initDataTask != null) {
            initDataRun = false;
        }
        // model stays null until initData has assigned it, and then no result is set; otherwise
        // the result code is 102.
        if (model != null) {
            setResult(102, new Intent()
                    .putExtra(FAVORITE_IS_CHANGED, isFavoriteFromStart != model.isFavorite())
                    .putExtra("show_map", goToMap)
                    .putExtra(ID, id));
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The favorite buttons exist only after setData has built the sticky bar, so earlier
        // resumes skip this. Later resumes re-read the record so that the buttons follow its
        // stored favorite flag.
        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper databaseHelper = getHelperInternal(this);
            try {
                model = databaseHelper.getTouristDAO().queryForId(id);
                updateFavoritesButtons();
            } finally {
                if (databaseHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    private void initData() {
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            // Read on the background thread; a missing extras bundle would throw here.
            id = getIntent().getExtras().getInt(ID);

            model = databaseHelper.getTouristDAO().queryForId(id);
            // Snapshot taken before any click, so that onBackPressed can tell whether the flag
            // changed on this screen.
            isFavoriteFromStart = model.isFavorite();
            maxFullInfoHeight = (int) (6.9 * getResources().getDimension(R.dimen.default_text_size));

            interactiveTextColor = LFUtils.getInteractiveTextColor(databaseHelper);
            phone = model.getPhone();
            webSite = model.getWebSite().replaceAll("https?://", "");
            address = model.getAddress();
            email = model.getEMail();
            fullInfo = model.getFullDescr();
            title = model.getTitle();
            youtube = model.getYoutube();
            moreInfoUrl = model.getPdfUrl();
            // Compares the record's image id with the configured default tourist-info image id.
            isDefaultImage = getConfig().getImagesDefaultTouristicInfoId() == model.getImageId();
        } finally {
            if (databaseHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    private void setData() {
        // The title view is hidden rather than left empty when there is no title.
        if (isVisible(title)){
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // The default image is hidden instead of being loaded.
        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImage());
        }

        // The description block is made visible and filled only when there is HTML to show.
        if (isVisible(fullInfo)) {
            initWebView();
        }

        // One full-width divider separates the contact rows from the content above, added only
        // when at least one row will appear.
        if (isVisible(email) || isVisible(phone) || isVisible(webSite) || isVisible(address)) {
            addDivider(true);
        }

        // Rows are listed in the order email, phone, website, address, and each row's needDivider
        // is true only if a later row is shown, so thin dividers fall only between rows. With just
        // email and address, the email row gets a divider and the address row never does.
        initDetailsButton(email, R.id.email, true, R.drawable.ic_email, onClickListener, isVisible(phone) || isVisible(webSite) || isVisible(address));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(webSite) || isVisible(address));
        initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, isVisible(address));
        initDetailsButton(address, R.id.address, true, R.drawable.ic_address, onClickListener, false);

        // Each optional block below is preceded by its own full-width divider.
        if (isVisible(moreInfoUrl)) {
            addDivider(true);
            createMoreInfo();
        }

        if (isVisible(youtube)) {
            addDivider(true);
            // The YouTube layout is added to the container before instantiateYoutube is called
            // with the model's value.
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            instantiateYoutube(youtube);
        }
        addDivider(true);
        // The share and favorite bar goes into the sticky container, not into the scrolling item
        // list.
        createShareAndFavorites();
    }

    /**
     * Exactly one of the two favorite buttons is visible, chosen by the model's current flag.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a default horizontal LinearLayout holding add, remove, a 2dp divider with weight 0,
     * and share; the buttons have weight 1. Since one favorite button is always GONE, the visible
     * row is favorite, divider, share.
     */
    private void createShareAndFavorites() {
        LinearLayout container = new LinearLayout(this);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);

        favoriteAdd = createFavorite(true);
        favoriteRemove = createFavorite(false);
        container.addView(favoriteAdd, params);
        container.addView(favoriteRemove, params);
        ImageView divider = new ImageView(this);
        divider.setBackgroundColor(getResources().getColor(R.color.background));
        container.addView(divider, new LayoutParams(LFUtils.getPixelsFromDp(this, 2), LayoutParams.MATCH_PARENT, 0));
        container.addView(createShare(), params);
        // Overrides the visibility defaults set in createFavorite with the model's actual flag.
        updateFavoritesButtons();
        stickyContainer.addView(container);
    }

    private Button createShare() {
        // The icon and background colour come from look-and-feel records queried under menu id
        // 106.
        String mainMenuId = String.valueOf(106);
        Button shareButton = new DrawableAllignedButton(this);
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            Drawable icon = LFUtils.getDrawableForImage(this, databaseHelper.getPreparedQueries().getLooknFeelImage(mainMenuId, 22, LFUtils.getScreenDpi(this)));
            shareButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            shareButton.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            shareButton.setText(getString(R.string.button_share));
            shareButton.setTextColor(getResources().getColor(R.color.share_text));
            shareButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(shareButton, LFUtils.getMaskedSelector(databaseHelper.getPreparedQueries().getLooknFeelColor(mainMenuId, 1)));
            shareButton.setId(R.id.share);
            shareButton.setOnClickListener(onClickListener);
        } finally {
            if (databaseHelper != null) {
               releaseHelperInternal();
            }
        }
        return shareButton;
    }

    /**
     * forAdd selects the image variant (22 or 23), the text, the colours and the id. The add
     * button takes a masked selector built from the database colour, the remove button a fixed
     * colour, and the remove button starts out GONE.
     */
    private Button createFavorite(boolean forAdd) {
        String mainMenuId = String.valueOf(105);
        Button favoriteButton = new DrawableAllignedButton(this);
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            Drawable icon = LFUtils.getDrawableForImage(
                    this,
                    databaseHelper.getPreparedQueries().getLooknFeelImage(mainMenuId, forAdd ? 22 : 23, LFUtils.getScreenDpi(this))
            );
            favoriteButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            favoriteButton.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            favoriteButton.setText(getString(forAdd ? R.string.button_favorite_add : R.string.button_favorite));
            favoriteButton.setTextColor(getResources().getColor(forAdd ? R.color.favorite_add_text : R.color.favorite_delete_text));
            if (forAdd) {
                LFUtils.setBgDrawable(
                        favoriteButton,
                        LFUtils.getMaskedSelector(databaseHelper.getPreparedQueries().getLooknFeelColor(mainMenuId, 1))
                );
            } else {
                favoriteButton.setBackgroundColor(getResources().getColor(R.color.favorite_delete));
            }
            favoriteButton.setId(forAdd ? R.id.favorite_add : R.id.favorite_remove);
            favoriteButton.setOnClickListener(onClickListener);
            favoriteButton.setVisibility(forAdd ? View.VISIBLE : View.GONE);
        } finally {
            if (databaseHelper != null) {
                releaseHelperInternal();
            }
        }
        return favoriteButton;
    }

    /**
     * Builds the more-info button with its icon, text colour and background from look-and-feel
     * data for menu id 110, then appends it directly to itemsContainer.
     */
    private void createMoreInfo() {
        String mainMenuId = String.valueOf(110);
        Button moreInfo = new DrawableAllignedButton(this);
        SQLiteDataHelper databaseHelper = getHelperInternal(this);
        try {
            Drawable icon = LFUtils.getDrawableForImage(this, databaseHelper.getPreparedQueries().getLooknFeelImage(mainMenuId, 22, LFUtils.getScreenDpi(this)));
            moreInfo.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            moreInfo.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            moreInfo.setText(getString(R.string.more_information));
            moreInfo.setTextColor(LFUtils.getFontColor(databaseHelper, mainMenuId));
            moreInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(moreInfo, LFUtils.getMaskedSelector(databaseHelper.getPreparedQueries().getLooknFeelColor(mainMenuId, 1)));
            moreInfo.setId(R.id.more_info);
            moreInfo.setOnClickListener(onClickListener);
        } finally {
            if (databaseHelper != null) {
                releaseHelperInternal();
            }
        }
        itemsContainer.addView(moreInfo);
    }

    /**
     * Adds nothing for an empty field. The id parameter hides the record-id field inside this
     * method; -1 keeps the layout's own id, and a null listener leaves the row unclickable.
     */
    private void initDetailsButton(String field, int id, boolean interactive, int drawableId, OnClickListener onClickListener, boolean needDivider) {
        if (!TextUtils.isEmpty(field)) {
            ViewGroup container = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ImageView icon = (ImageView) container.findViewById(R.id.icon);
            icon.setImageResource(drawableId);
            TextView text = (TextView) container.findViewById(R.id.text);
            text.setText(field);
            if (id != -1) {
                text.setId(id);
            }
            if (onClickListener != null) {
                text.setOnClickListener(onClickListener);
            }
            // Interactive rows use the database-provided colour for both text and links; the rest
            // use black.
            if (interactive) {
                text.setTextColor(interactiveTextColor);
                text.setLinkTextColor(interactiveTextColor);
            } else {
                text.setTextColor(getResources().getColor(R.color.black));
            }

            itemsContainer.addView(container);
            if (needDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * borders selects the full-width divider layout; false gives the plain one used between
     * contact rows.
     */
    private void addDivider(boolean borders) {
        itemsContainer.addView(inflater.inflate(borders ? R.layout.details_divider_full : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String field) {
        return !TextUtils.isEmpty(field);
    }

    /**
     * Shows the description's parent block, caps the rendered height once, and loads the HTML.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);

        // The listener waits for the first layout with a real height, collapses the view if it
        // exceeds the cap and shows the down arrow, then removes itself so later arrow toggles are
        // not undone.
        fullDescriptionWebView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @TargetApi(16)
            @Override
            public void onGlobalLayout() {
                // Layout passes that happen before the content has any height are ignored, leaving
                // the listener attached.
                if (fullDescriptionWebView.getHeight() > 0) {
                    if (fullDescriptionWebView.getHeight() > maxFullInfoHeight) {
                        fullDescriptionWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, maxFullInfoHeight));
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                    }
                    // The removal method was renamed in API 16, hence the version check and the
                    // deprecated fallback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fullDescriptionWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        fullDescriptionWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }

        });
        // The base URL points at the external storage root, so relative references in the HTML
        // resolve against it.
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory() + "/", fullInfo, "text/html", "utf-8", null);
    }

    /**
     * Resource ids handed to the YouTube base class for its start button, preview image, frame
     * container and scroll view.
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

    /**
     * No top image drives the action-bar animation on this screen.
     */
    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.tourist_details;
    }

}
