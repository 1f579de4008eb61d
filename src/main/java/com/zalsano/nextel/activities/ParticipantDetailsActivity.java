/*
 * Shows one participant's details screen, loading the record by the integer extra ID. onCreate
 * sets the screen title, looks up the views and starts InitDataTask. That task's background step
 * (initData) reads the participant and copies its fields into this activity. Its post-execute step
 * (setData) then builds the contact rows, social icons and favorite buttons from those fields. The
 * favorite buttons write the flag straight to the database, and onBackPressed reports through the
 * activity result whether the flag now differs from its value at load time.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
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
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ParticipantModel;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.CircularImageView;
import com.zalsano.nextel.widgets.DrawableAllignedButton;

public class ParticipantDetailsActivity extends BaseActivity {
    /**
     * Intent extra key holding the participant's integer database id; both initData and onResume
     * read it.
     */
    public static final String ID = "id";
    /**
     * Result extra key set by onBackPressed: true when the favorite flag differs from
     * isFavoriteFromStart.
     */
    public static final String FAVORITE_IS_CHANGED = "favorite_is_changed";

    private LayoutInflater inflater;

    private ViewGroup itemsContainer;
    private TextView titleView;
    private CircularImageView image;
    private LinearLayout companyView;
    private LinearLayout positionView;
    private TextView fullInfoView;
    private ImageView fullDescriptionArrow;
    /**
     * Whether the description is expanded past its five-line limit; only the arrow click flips it.
     */
    private boolean fullInfoOpen = false;
    private LinearLayout header;
    private ViewGroup stickyContainer;
    /**
     * Stays null until createFavorites runs inside setData, which is how onResume tells whether
     * the screen has been built.
     */
    private Button favoriteAdd;
    private Button favoriteRemove;

    /**
     * Favorite flag as first loaded by initData; onResume reloads the model but leaves this value
     * alone, so the back result compares against the state at load time.
     */
    private boolean isFavoriteFromStart;

    private int interactiveTextColor;
    private int baseMarginHalf;

    private ParticipantModel model;
    /**
     * Display strings copied from the model by initData so that setData and the click listener can
     * use them without going back to the model.
     */
    private String title;
    private String company;
    private String position;
    private String phone;
    private String address;
    private String email;
    private String twitter;
    private String linkedIn;
    private String facebook;
    private String webSite;
    private String fullInfo;

    /**
     * Cleared on back press so a load that finishes after the user leaves does not build views. It
     * is set again when the load task is started.
     */
    private boolean initDataRun = false;
    private InitDataTask initDataTask = null;

    /**
     * Each database use in this class follows the same pattern: get the helper, use it, and
     * release it in a finally block so a failed query does not leave it held.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A caller-supplied title wins; only a missing or empty extra falls back to
        // LFUtils.getTitle.
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(14, dbHelper);
            }
            setTitle(title);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header));

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (CircularImageView) findViewById(R.id.image);
        companyView = (LinearLayout) findViewById(R.id.company);
        positionView = (LinearLayout) findViewById(R.id.position);
        // The header is the title's parent layout, and its height feeds
        // getTopImageHeightForAbAnimation.
        header = (LinearLayout) titleView.getParent();
        fullInfoView = (TextView) findViewById(R.id.full_description_text_view);
        fullDescriptionArrow = (ImageView) findViewById(R.id.full_description_arrow);
        // The same shared listener serves every clickable view and dispatches on view id.
        fullDescriptionArrow.setOnClickListener(onClickListener);

        inflater = LayoutInflater.from(this);
        // Views are bound before the task starts because onPostExecute writes into them.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        // initDataTask is assigned in onCreate, so this check passes once onCreate has run, and a
        // pending onPostExecute will then skip setData.
        if (initDataTask != null) {
            initDataRun = false;
        }

        // model is null until initData has assigned it, and in that case no result is set.
        // Example: loaded as favorite, then removed, gives true != false, so FAVORITE_IS_CHANGED
        // is true.
        if (model != null) {
            setResult(102, new Intent().putExtra(FAVORITE_IS_CHANGED, isFavoriteFromStart != model.isFavorite()));
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume the buttons do not exist yet and this is skipped. Later resumes
        // re-read the participant so a favorite change made on another screen shows up in the
        // buttons.
        if (favoriteAdd != null && favoriteRemove != null) {
            SQLiteDataHelper dbHelper = getHelperInternal(this);
            try {
                model = dbHelper.getParticipantsDAO().queryForId(getIntent().getExtras().getInt(ID));
                updateFavoritesButtons();
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Runs from the task's doInBackground and only fills fields; all view work is left to setData.
     */
    private void initData() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            model = dbHelper.getParticipantsDAO().queryForId(getIntent().getExtras().getInt(ID));
            // Recorded once here; later toggles and reloads do not change it.
            isFavoriteFromStart = model.isFavorite();

            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);

            interactiveTextColor = LFUtils.getInteractiveTextColor(dbHelper);

            phone = model.getPhoneNumber();
            webSite = model.getWebsite().replaceAll("https?://", "");
            address = model.getAddress();
            email = model.getEmail();
            twitter = model.getTwitterUrl();
            linkedIn = model.getLinkedinUrl();
            facebook = model.getFacebook();
            fullInfo = model.getFullInfo();
            position = model.getPosition();
            company = model.getCompanyName();
            // Optional parts carry their own trailing space. Name title "Dr", first "Anna",
            // insertion "van", last "Berg" gives "Dr Anna van Berg"; with both optional parts
            // empty the result is "Anna Berg".
            title = String.format("%s%s %s%s",
                    TextUtils.isEmpty(model.getNameTitle()) ? "" : String.format("%s ", model.getNameTitle()),
                    model.getFirstName(),
                    TextUtils.isEmpty(model.getInsertion()) ? "" : String.format("%s ", model.getInsertion()),
                    model.getLastName());
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void setData() {
        if (isVisible(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // Opaque white border, 2dp wide, around the round photo.
        image.setBorderColor(0xFFFFFFFF);
        image.setBorderWidth(LFUtils.getPixelsFromDp(this, 2));
        AsyncImageLoader.displayImage(image, model.getImage());

        if (isVisible(company)) {
            ((TextView) companyView.findViewById(R.id.text)).setText(company);
            ((ImageView) companyView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_company_white));
            // These header rows reuse the details row layout but are not clickable, so their arrow
            // is hidden.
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

        // With no description the view is left as the layout defines it, and the arrow keeps no
        // click effect because it is never shown.
        if (isVisible(fullInfo)) {
            // Line count is only known after layout, so the five-line check runs in a posted
            // runnable. The text stays INVISIBLE until then, so long text never flashes at full
            // length before it is clamped.
            fullInfoView.post(new Runnable() {
                @Override
                public void run() {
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

        // A full divider opens the contact group only when at least one of its three rows will
        // appear.
        if (isVisible(webSite)
                || isVisible(phone)
                || isVisible(address)) {
            addDivider(true);
        }
        // The last flag asks for a short divider only when another contact row follows. Website is
        // followed by phone or address, phone by address, and address by nothing.
        initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, isVisible(phone) || isVisible(address));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(address));
        // Address is plain text: -1 leaves its view id unchanged, it gets no listener and it is
        // drawn in black.
        initDetailsButton(address, -1, false, R.drawable.ic_address, null, false);

        if (isVisible(email)
                || isVisible(linkedIn)
                || isVisible(twitter)
                || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }

        // The favorite section always gets a divider, even when every other section is hidden.
        addDivider(true);
        createFavorites();
    }

    /**
     * The add and remove buttons are mutually exclusive, and the current model flag alone decides
     * which one shows.
     */
    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    /**
     * Icons are added in a fixed order: email, LinkedIn, Twitter, Facebook. The row is only built
     * when setData has found at least one of them non-empty.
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
        // The id gives the icon its action in onClickListener; the URL or address comes from the
        // matching field, not from the view.
        image.setId(id);
        image.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        image.setImageResource(imageResource);
        image.setOnClickListener(onClickListener);

        return image;
    }

    /**
     * Both buttons take equal weight in one row, but only one is visible at a time. The row goes
     * into stickyContainer, not the scrolling items list.
     */
    private void createFavorites() {
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        favoriteAdd = createFavorite(true);
        favoriteRemove = createFavorite(false);
        container.addView(favoriteAdd, params);
        container.addView(favoriteRemove, params);

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            container.setBackgroundColor(dbHelper.getPreparedQueries().getLooknFeelColor(String.valueOf(105), 1));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // Replaces the default visibility set in createFavorite with the state of the loaded
        // model.
        updateFavoritesButtons();

        stickyContainer.addView(container);
    }

    /**
     * The add and remove buttons differ in their image index, text, text color, background and id.
     */
    private Button createFavorite(boolean add) {
        String owner = String.valueOf(105);
        Button button = new DrawableAllignedButton(this);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            Drawable image = LFUtils.getDrawableForImage(this,
                    dbHelper.getPreparedQueries().getLooknFeelImage(owner,
                            add ? 22 : 23,
                            LFUtils.getScreenDpi(this)));
            button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            button.setText(getString(add ? R.string.button_favorite_add : R.string.button_favorite));
            button.setTextColor(getResources().getColor(add ? R.color.favorite_add_text : R.color.favorite_delete_text));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            if (add) {
                // Only the add button uses the look-and-feel color as a masked selector; the
                // remove button has a fixed color from resources.
                LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor(owner, 1)));
            } else {
                button.setBackgroundColor(getResources().getColor(R.color.favorite_delete));
            }
            button.setId(add ? R.id.favorite_add : R.id.favorite_remove);
            button.setOnClickListener(onClickListener);

            // Start value only; createFavorites calls updateFavoritesButtons right after both
            // buttons exist.
            button.setVisibility(add ? View.VISIBLE : View.GONE);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        return button;
    }

    /**
     * Inflates one contact row into itemsContainer unless info is empty. The id given must match a
     * case in onClickListener for a tap to do anything.
     */
    private void initDetailsButton(String info,
                                   int id, boolean isInteractive, int imageResource,
                                   View.OnClickListener onClickListener,
                                   boolean hasDividerAfter) {
        if (!TextUtils.isEmpty(info)) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(imageResource);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(info);
            // -1 marks a row that keeps the layout's own id.
            if (id != -1) {
                textView.setId(id);
            }
            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }
            if (isInteractive) {
                textView.setTextColor(interactiveTextColor);
                textView.setLinkTextColor(interactiveTextColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.black));
            }

            itemsContainer.addView(view);

            if (hasDividerAfter) {
                addDivider(false);
            }
        }
    }

    /**
     * Full-width dividers separate sections; the plain divider separates rows inside the contact
     * section.
     */
    private void addDivider(boolean isFull) {
        itemsContainer.addView(inflater.inflate(isFull ? R.layout.details_divider_full : R.layout.details_divider, itemsContainer, false));
    }

    /**
     * Treats both null and "" as absent, because TextUtils.isEmpty returns true for either.
     */
    private boolean isVisible(String value) {
        return !TextUtils.isEmpty(value);
    }

    @Override
    public int getContentViewId() {
        return R.layout.speaker_details;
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
        // Gives the header's current height, which is 0 before it has been laid out.
        return header.getHeight();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.twitter:
                    ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, twitter);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, facebook);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, linkedIn);
                    break;
                case R.id.email:
                    // A config value of 1 opens the in-app SendEmailActivity addressed to the
                    // model's email; any other value uses ActivityUnits.writeEmail with the cached
                    // address.
                    if (getConfig().getParticipantsContact() == 1) {
                        startActivity(new Intent(ParticipantDetailsActivity.this, SendEmailActivity.class)
                                .putExtra("recipient", model.getEmail()));
                    } else {
                        ActivityUnits.writeEmail(ParticipantDetailsActivity.this, email);
                    }
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(ParticipantDetailsActivity.this, webSite);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(ParticipantDetailsActivity.this, phone);
                    break;
                // Toggles between the five-line limit and unlimited lines, swapping the arrow
                // direction to match.
                case R.id.full_description_arrow:
                    if (fullInfoOpen) {
                        fullInfoView.setMaxLines(5);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                    } else {
                        fullInfoView.setMaxLines(Integer.MAX_VALUE);
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_black));
                    }
                    fullInfoOpen = !fullInfoOpen;
                    break;
                case R.id.favorite_add: {
                    // The button is disabled while the database update runs, so a second tap
                    // cannot start a second update. It is enabled again once the visible button
                    // has been swapped.
                    v.setEnabled(false);
                    model.setFavorite(true);
                    SQLiteDataHelper dbHelper = getHelperInternal(ParticipantDetailsActivity.this);
                    try {
                        dbHelper.getParticipantsDAO().update(model);
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                    break;
                }
                case R.id.favorite_remove: {
                    v.setEnabled(false);
                    model.setFavorite(false);
                    // Same update path as the add case, with the flag cleared.
                    SQLiteDataHelper dbHelper = getHelperInternal(ParticipantDetailsActivity.this);
                    try {
                        dbHelper.getParticipantsDAO().update(model);
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    updateFavoritesButtons();
                    v.setEnabled(true);
                }
                break;
            }
        }
    };

    /**
     * onPreExecute arms initDataRun and shows progress. doInBackground calls initData, and
     * onPostExecute builds the views only if no back press has cleared the flag in the meantime.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // When the flag has been cleared, the progress bar is also left untouched, because the
            // activity is being left.
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }
}
