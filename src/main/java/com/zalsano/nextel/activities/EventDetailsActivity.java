/*
 * Shows the details screen for one event and lets the user open its related modules, contact
 * links, share it or remove it. onCreate reads the event id from the intent and loads the matching
 * content page into model. If none is found it leaves the screen; otherwise it starts InitDataTask
 * and listens for the notifications broadcast. The task's background step (initData) copies model
 * and event values into fields. Its completion step (setData) builds the rows into itemsContainer
 * and the share strip into stickyContainer. Every built view that reacts to taps carries an id
 * that the shared onClickListener switches on, and most database access borrows a helper and
 * releases it in a finally block.
 */
package com.zalsano.nextel.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.ContentPageModel;
import com.zalsano.nextel.models.mainmodels.EventModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.sharing.ObjectToShare;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.tasks.DeleteEventTask;
import com.zalsano.nextel.tasks.RegisterEventNotifications;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.BadgeView;
import com.zalsano.nextel.widgets.DetailsWebView;
import com.zalsano.nextel.widgets.DrawableAllignedButton;

import java.util.List;

/**
 * Most view-building methods append to itemsContainer, so the order of calls in setData is the
 * on-screen order.
 */
public class EventDetailsActivity extends BaseActivity {

    /**
     * Half of the base margin in pixels, set in initData; used as padding for social icons and
     * doubled for module button side padding.
     */
    private int baseMarginHalf;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private TextView titleView;
    /**
     * Stays null until createMessagesButton builds it, so updateNotificationBadge does nothing
     * before the views exist.
     */
    private BadgeView notificationsBadge;

    /**
     * Text fields below are filled by initData from model; an empty or null value hides the
     * matching row, since isVisible treats both as absent.
     */
    private String fullInfo;
    private String price;
    private String date;
    /**
     * Title of the event location, or null when getFloor finds no visible location with a floor.
     */
    private String locations;

    private String email;
    private String phone;
    private String moreInfoUrl;
    private String webSite;
    private String contactPerson;
    private String title;
    private String twitter;
    private String facebook;
    private String linkedIn;
    /**
     * True when the content page uses the configured default image, in which case the image view
     * is hidden instead of loaded.
     */
    private boolean isDefaultImage;
    private int eventId;
    private String eventCode;
    /**
     * Decided once in onCreate; after a delete it tells the completion step whether to clear the
     * stored private event id.
     */
    private boolean isPrivateEvent;
    private EventModel eventModel;

    private LayoutInflater inflater;
    private ImageView image;
    private DetailsWebView fullDescriptionWebView;
    private int interactiveTextColor;
    private InitDataTask initDataTask = null;
    /**
     * Set in onPreExecute and cleared by onBackPressed; onPostExecute builds views only while it
     * is still true.
     */
    private boolean initDataRun = false;

    /**
     * Content page for this event, loaded by getModel; everything shown except the event code
     * comes from it.
     */
    private ContentPageModel model;

    /**
     * Created only when a model was found, which is why onDestroy checks it for null before
     * unregistering.
     */
    private BroadcastReceiver notificationsBroadcast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run first so the views looked up below already exist.
        super.onCreate(savedInstanceState);

        // The helper is released in the finally block even if a query throws, and the same
        // borrow/release pattern is repeated wherever the database is used.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            String moduleLabelDetails = getIntent().getStringExtra("title");
            // fall back to the configured title of module 27
            if (TextUtils.isEmpty(moduleLabelDetails))  moduleLabelDetails = LFUtils.getTitle(27, helper);
            // An explicit title from the caller wins; an empty extra falls back to the module
            // title looked up on the line above.
            setTitle(moduleLabelDetails);

            itemsContainer = (ViewGroup) findViewById(R.id.items_container);
            stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
            titleView = (TextView) findViewById(R.id.title);
            image = (ImageView) findViewById(R.id.image);
            inflater = LayoutInflater.from(this);

            // A missing extra gives 1, so getModel's check against -1 only fails when a caller
            // passes -1 itself.
            eventId = getIntent().getIntExtra("event_id", 1);

            // Config row 0 holds the id of the private event; this screen is for it when the ids
            // match.
            isPrivateEvent = eventId == helper.getConfigDAO().queryForId(0).getPrivateEventId();
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }

        // With no content page there is nothing to lay out, so a toast is shown and the screen is
        // closed at once without starting the task or registering the receiver.
        if (!getModel()) {
            Toast.makeText(this, R.string.nothing_to_show, Toast.LENGTH_LONG).show();
            onBackPressed();
        } else {
            initDataTask = new InitDataTask();
            // Loading runs through the task so initData runs in its background step and setData
            // runs in its completion step.
            initDataTask.safeExecute();

            notificationsBroadcast = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast on the action below re-reads the unread count and refreshes
                    // the badge.
                    updateNotificationBadge();
                }
            };
            registerReceiver(notificationsBroadcast, new IntentFilter("com.zalsano.nextel.notifications_broadcast"));
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag makes a task that is still running skip setData when it completes.
        if (initDataTask != null) {
            initDataRun = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, which only happens when a model was
        // found.
        if (notificationsBroadcast != null)
            unregisterReceiver(notificationsBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the count after returning from other screens; does nothing on the first resume
        // because the badge is built later by the task.
        updateNotificationBadge();
    }

    /**
     * Runs from InitDataTask.doInBackground and only fills fields; all view work waits for
     * setData.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // Takes the first event row whose _id equals eventId; its code is kept for the
            // notification unregister step after a delete.
            eventModel = helper.getEventsDAO().queryForEq("_id", eventId).get(0);
            eventCode = eventModel.getCode();
            interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }

        baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
        // The phone is trimmed and passed through clearNumber before being shown and dialled.
        phone = ViewUtils.clearNumber(model.getPhone().trim());
        webSite = model.getWebSite().replaceAll("https?://", "");

        contactPerson = model.getContactPerson();
        email = model.getEmail();
        twitter = model.getTwitter();
        facebook = model.getFacebook();
        linkedIn = model.getLinkedIn();
        fullInfo = model.getContent();
        price = model.getPrice();
        // The date text is rendered in the events time zone from config rather than the device
        // zone.
        date = model.getDate(getConfig().getEventsTimeZone());
        title = model.getTitle();
        locations = getFloor();
        moreInfoUrl = model.getPdfUrl();
        // Compares the configured default content page image id with this page's image id.
        isDefaultImage = getConfig().getImagesDefaultContentPageId() == model.getImageId();
    }

    /**
     * Builds every view in a fixed order: title, image, description, module buttons, detail rows,
     * socials, delete button, then the share strip.
     */
    private void setData() {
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

        // The web view stays hidden unless there is description HTML.
        if (isVisible(fullInfo)) {
            initWebView();
        }

        createModuleButtons();

        // A full-width divider opens the detail group only when at least one of the six rows below
        // will appear; email is not part of this group.
        if (isVisible(contactPerson) || isVisible(date) || isVisible(price) || isVisible(locations) || isVisible(webSite) || isVisible(phone)) { addDivider(true); }

        // The last argument of each row is true only when some later row is visible, so thin
        // dividers fall between rows and never after the last. Example: with only date and phone
        // set, the date row gets a divider because phone is visible, and the phone row gets none.
        initDetailsButton(contactPerson, -1, false, R.drawable.ic_person, null, isVisible(date) || isVisible(price) || isVisible(locations) || isVisible(webSite) || isVisible(phone));
        initDetailsButton(date, -1, false, R.drawable.ic_date, null, isVisible(price) || isVisible(locations) || isVisible(webSite) || isVisible(phone));
        initDetailsButton(price, -1, false, R.drawable.ic_price, null, isVisible(locations) || isVisible(webSite) || isVisible(phone));
        // Only locations, website and phone rows get ids and the click listener, so only those
        // three are tappable and coloured as interactive.
        initDetailsButton(locations, R.id.locations, true, R.drawable.ic_map, onClickListener, isVisible(webSite) || isVisible(phone));
        initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener, isVisible(phone));
        initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, false);

        // The social strip and its leading divider are added only when at least one link exists.
        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }

        // The delete button and the divider after it are added for every event, even when no other
        // rows are shown.
        addDivider(true);
        createDeleteEvent();
        addDivider(true);
        // The share button goes into stickyContainer rather than itemsContainer, so it is held
        // apart from the list of rows.
        createShareView();
    }

    /**
     * Builds one row of tappable icons, one per non-empty email or social link, in the order
     * email, LinkedIn, Twitter, Facebook.
     */
    private void createSocials() {
        LinearLayout socials = new LinearLayout(this);
        socials.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        socials.setBackgroundColor(getResources().getColor(R.color.white));

        if (isVisible(email)) socials.addView(createSocial(R.id.email, R.drawable.ic_details_email));

        if (isVisible(linkedIn))  socials.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));

        if (isVisible(twitter)) socials.addView(createSocial(R.id.twitter, R.drawable.ic_details_twitter));

        if (isVisible(facebook)) socials.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));

        itemsContainer.addView(socials);
    }

    /**
     * Each icon gets the given id so onClickListener can route the tap to the matching link.
     */
    private ImageView createSocial(int id, int icon) {
        ImageView social = new ImageView(this);
        social.setId(id);
        social.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        social.setImageResource(icon);
        social.setOnClickListener(onClickListener);
        return social;
    }

    /**
     * Returns the location's title, not its floor; the floor only has to be non-null, and the
     * location must also be visible, otherwise null hides the row.
     */
    private String getFloor(){
        return model.getLocation() != null && model.getLocation().getFloor() != null && model.getLocation().isVisible() ? model.getLocation().getTitle() : null;
    }

    private void createShareView() {
        LinearLayout shareContainer = new LinearLayout(this);
        // Width match_parent with weight 1 lets the share button fill the strip.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        shareContainer.addView(createShare(), layoutParams);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The strip's background uses colour 1 of look-and-feel owner 106, the same colour the
            // share button's selector is built from.
            shareContainer.setBackgroundColor(helper.getPreparedQueries().getLooknFeelColor(String.valueOf(106), 1));
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }

        stickyContainer.addView(shareContainer);
    }

    private Button createShare() {
        // look and feel owner 106 supplies the share button's image and colour
        String ownerId = String.valueOf(106);
        Button shareButton = new DrawableAllignedButton(this);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The icon is image 22 of that owner, picked for the current screen density.
            Drawable drawable = LFUtils.getDrawableForImage(this, helper.getPreparedQueries().getLooknFeelImage(ownerId, 22, LFUtils.getScreenDpi(this)));
            shareButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            shareButton.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            shareButton.setText(getString(R.string.button_share));
            shareButton.setTextColor(getResources().getColor(R.color.share_text));
            shareButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            // The pressed and normal backgrounds come from a selector masked from the owner's
            // colour.
            LFUtils.setBgDrawable(shareButton, LFUtils.getMaskedSelector(helper.getPreparedQueries().getLooknFeelColor(ownerId, 1)));
            shareButton.setId(R.id.share);
            shareButton.setOnClickListener(onClickListener);
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }

        return shareButton;
    }

    /**
     * Builds the remove button with fixed resources rather than look-and-feel values; the local is
     * named shareButton but its id routes taps to deleteEvent.
     */
    private void createDeleteEvent() {
        Button shareButton = new DrawableAllignedButton(this);
        shareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_event, 0, 0, 0);
        shareButton.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        shareButton.setText(getString(R.string.event_remove));
        shareButton.setTextColor(getResources().getColor(R.color.black));
        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        LFUtils.setBgDrawable(shareButton, getResources().getDrawable(R.drawable.networking_button));
        shareButton.setId(R.id.delete_event);
        shareButton.setOnClickListener(onClickListener);
        itemsContainer.addView(shareButton);
    }

    /**
     * Adds a full divider and then a one-line button with the given icon, text and id, showing an
     * arrow on the right.
     */
    private void createModuleButton(int id, int icon, String title) {
        addDivider(true);
        Button button = new Button(this);
        button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, R.drawable.ic_arrow_right, 0);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        // Clearing the transformation method shows the module title with its own casing instead of
        // any transformed form.
        button.setTransformationMethod(null);
        button.setText(title);

        button.setTextColor(getResources().getColor(R.color.button_white_with_arrow_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.white_selector));
        button.setId(id);
        button.setOnClickListener(onClickListener);
        // One line with an end ellipsis keeps long module titles from growing the button.
        button.setLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(baseMarginHalf*2, 0, baseMarginHalf*2,0);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        itemsContainer.addView(button);
    }

    /**
     * Like createModuleButton, but the button sits inside a FrameLayout so the badge can be
     * attached over it.
     */
    private void createMessagesButton() {
        addDivider(true);

        FrameLayout internalContainer = new FrameLayout(this);
        Button button = new Button(this);
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_event_messages, 0, R.drawable.ic_arrow_right, 0);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setTransformationMethod(null);
        button.setTypeface(Typeface.DEFAULT);
        button.setText(getString(R.string.notifications));

        button.setTextColor(getResources().getColor(R.color.button_white_with_arrow_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.white_selector));
        button.setId(R.id.messages_button);
        button.setOnClickListener(onClickListener);
        button.setLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(baseMarginHalf*2, 0, baseMarginHalf*2,0);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        internalContainer.addView(button);

        itemsContainer.addView(internalContainer);

        // Keeps the badge in a field so updateNotificationBadge and the broadcast receiver can
        // update it later.
        notificationsBadge = new BadgeView(this, internalContainer);
        notificationsBadge.setTextAppearance(this, android.R.style.TextAppearance_Small);
        notificationsBadge.setTextColor(getResources().getColor(R.color.badge_text_tab));
        notificationsBadge.setBackgroundResource(R.drawable.badge);
        notificationsBadge.setBadgePosition(2);

        // place the badge left of the arrow once the button has been measured
        button.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after layout so the arrow drawable's width is known when the margin is
                // computed.
                int halfHeight = (int) getResources().getDimension(R.dimen.badge_event);
                // Right margin = badge_event dimension + arrow width + base margin, so the badge
                // sits left of the arrow; the same dimension is used as the vertical margin.
                int marginRight = halfHeight + button.getCompoundDrawables()[2].getIntrinsicWidth() + (int) getResources().getDimension(R.dimen.base_margin);
                notificationsBadge.setBadgeMargin(marginRight, halfHeight);
                // The first count is shown here, after the badge is placed.
                updateNotificationBadge();

                // The listener removes itself after the first layout pass;
                // removeOnGlobalLayoutListener exists from API 16, so older versions use the older
                // method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    button.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    button.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Adds nothing when the text is empty or null. An itemId of -1 means the text view keeps its
     * layout id, and a null listener leaves it untappable.
     */
    private void initDetailsButton(String text, int itemId, boolean isInteractive, int iconId, View.OnClickListener listener, boolean isAddDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) item.findViewById(R.id.icon)).setImageResource(iconId);
            TextView result = (TextView) item.findViewById(R.id.text);
            result.setText(text);

            if (itemId != -1)  result.setId(itemId);
            if (listener != null)  result.setOnClickListener(listener);
            // Interactive rows, and any links inside their text, use the look-and-feel interactive
            // colour; others are black.
            if (isInteractive) {
                result.setTextColor(interactiveTextColor);
                result.setLinkTextColor(interactiveTextColor);
            } else {
                result.setTextColor(getResources().getColor(R.color.black));
            }

            itemsContainer.addView(item);
            // The thin divider is the inset variant, used only between detail rows.
            if (isAddDivider) addDivider(false);
        }
    }

    /**
     * Chooses the full-width or the inset divider layout; both are inflated into itemsContainer
     * without attaching and then added.
     */
    private void addDivider(boolean isFull) {
        itemsContainer.addView(inflater.inflate(isFull ? R.layout.details_divider_full : R.layout.details_divider, itemsContainer, false));
    }

    /**
     * Treats null and "" alike as absent; a string of spaces still counts as visible.
     */
    private boolean isVisible(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Makes the web view's parent visible and loads the description HTML as UTF-8.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        // The base URL points at the external storage root, so relative references in the HTML
        // resolve against files there.
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory() + "/", fullInfo, "text/html", "utf-8" , null);
    }

    /**
     * Shows program, speakers and participants buttons only when their queries return rows for
     * this event; the notifications and floor plan buttons are always added.
     */
    private void createModuleButtons() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The program check first runs with this flag false and, if that finds nothing,
            // repeats with it true; either hit shows the button.
            Cursor cursor = helper.getPreparedQueries().programDays(Global.currentLanguage, eventId, true, false, null, null, false, "_id");
            boolean isProgramVisible = cursor.moveToFirst();
            // Each cursor is closed as soon as its first row or count is read.
            cursor.close();
            if (!isProgramVisible) {
                cursor = helper.getPreparedQueries().programDays(Global.currentLanguage, eventId, true, false, null, null, true, "_id");
                isProgramVisible = cursor.moveToFirst();
                cursor.close();
            }
            cursor = helper.getPreparedQueries().getSpeakers(Global.currentLanguage, eventId, true, false, null, null, "_id");
            boolean isSpeakersVisible = cursor.getCount() != 0;
            cursor.close();
            cursor = helper.getPreparedQueries().getParticipants(Global.currentLanguage, eventId, true, false, null, null, "_id");
            boolean isParticipantsVisible = cursor.getCount() != 0;
            cursor.close();

            // Button labels are the configured titles of modules 1, 4, 14 and 3.
            String moduleLabelProgram = LFUtils.getTitle(1, helper);
            String moduleLabelSpeakers = LFUtils.getTitle(4, helper);
            String moduleLabelParticipants = LFUtils.getTitle(14, helper);
            String moduleLabelFloorPlan = LFUtils.getTitle(3, helper);

            if (isProgramVisible) {
                createModuleButton(R.id.program_button, R.drawable.ic_event_program, moduleLabelProgram);
            }

            if (isSpeakersVisible) {
                createModuleButton(R.id.speakers_button, R.drawable.ic_event_speakers, moduleLabelSpeakers);
            }

            if (isParticipantsVisible) {
                createModuleButton(R.id.participants_button, R.drawable.ic_event_participants, moduleLabelParticipants);
            }

            // Notifications sits between the data-driven buttons and the floor plan.
            createMessagesButton();

            createModuleButton(R.id.floor_plan_button, R.drawable.ic_map, moduleLabelFloorPlan);
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed by back or outside taps; Cancel
     * does nothing.
     */
    private void deleteEvent() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.event_remove_dialog_title)
                .setMessage(R.string.event_remove_dialog_text)
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .setPositiveButton(R.string.event_remove_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog progressDialog = new ProgressDialog(EventDetailsActivity.this);
                        // The progress dialog cannot be cancelled, so the user waits until the
                        // delete task finishes.
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.splash_text));
                        progressDialog.show();

                        new DeleteEventTask(EventDetailsActivity.this, eventId) {
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                progressDialog.dismiss();
                                // Starts a notification registration in DELETE mode with the event
                                // code read in initData.
                                new RegisterEventNotifications(EventDetailsActivity.this, RegisterEventNotifications.Mode.DELETE, eventCode).execute();

                                // The event row is kept but marked not downloaded.
                                eventModel.setIsDownload(false);
                                // When offline, a flag is stored on the event row.
                                if (!Network.isNetworkAvailable(EventDetailsActivity.this))
                                    eventModel.setIsConnectionBetweenEventAndPushNotDeleted(true);

                                SQLiteDataHelper helper = getHelperInternal(EventDetailsActivity.this);
                                try {
                                    helper.getEventsDAO().createOrUpdate(eventModel);

                                    // When the removed event was the private one, config row 0 has
                                    // its private event id reset to 0, so it no longer matches any
                                    // event here.
                                    if (isPrivateEvent) {
                                        ConfigModel configModel = helper.getConfigDAO().queryForId(0);
                                        configModel.setPrivateEventId(0);
                                        helper.getConfigDAO().createOrUpdate(configModel);
                                    }
                                } finally {
                                    if (helper != null)
                                        releaseHelperInternal();
                                }

                                // Leaves the screen once the local updates are saved.
                                onBackPressed();
                            }
                        }.execute();
                    }
                }).show();
    }

    /**
     * Reads the module 7 badge count and shows it when above zero, otherwise hides the badge; does
     * nothing while the badge has not been built.
     */
    public void updateNotificationBadge() {
        if (notificationsBadge != null) {
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                int count = LFUtils.getModuleBadgeCount(7, helper);
                if (count > 0) {
                    notificationsBadge.setText(String.valueOf(count));
                    notificationsBadge.show();
                } else {
                    notificationsBadge.hide();
                }
            } finally {
                if (helper != null)
                    releaseHelperInternal();
            }
        }
    }

    /**
     * Shared by every tappable view on the screen and dispatched on the view id set when each view
     * was built.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.locations:
                    // This row is only built when getFloor found a location, so getLocation is
                    // non-null here.
                    ActivityUnits.openFloorMapActivity(EventDetailsActivity.this, model.getLocation().getId());
                    break;
                case R.id.website:
                    // Opens the website with the scheme already stripped in initData.
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, webSite);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(EventDetailsActivity.this, phone);
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(EventDetailsActivity.this, email);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, linkedIn);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, twitter);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, facebook);
                    break;
                case R.id.share:
                    // Packs all shown event values into the share object; the title is passed
                    // twice to its constructor.
                    ObjectToShare objectToShare = new ObjectToShare(title, fullInfo, webSite, title, model.getImage());
                    objectToShare.setEmail(email);
                    objectToShare.setPhone(phone);
                    objectToShare.setPdfUrl(moreInfoUrl);
                    objectToShare.setContactPerson(contactPerson);
                    objectToShare.setLinkedId(linkedIn);
                    objectToShare.setTwitter(twitter);
                    objectToShare.setFacebook(facebook);
                    objectToShare.setPrice(price);
                    objectToShare.setDate(date);

                    // Opens the share screen with the object and the quickshare flag.
                    startActivity(new Intent(EventDetailsActivity.this, ShareActivity.class).putExtra("message_object", objectToShare).putExtra("quickshare", true));
                    break;
                case R.id.program_button:
                    startActivity(new Intent(EventDetailsActivity.this, ProgramActivity.class).putExtra("event_id", eventId));
                    break;
                case R.id.speakers_button:
                    startActivity(new Intent(EventDetailsActivity.this, SpeakersActivity.class).putExtra("event_id", eventId));
                    break;
                case R.id.participants_button:
                    startActivity(new Intent(EventDetailsActivity.this, ParticipantsActivity.class).putExtra("event_id", eventId));
                    break;
                case R.id.messages_button:
                    // Opens InfoActivity straight on its notifications list instead of passing the
                    // event id.
                    startActivity(new Intent(EventDetailsActivity.this, InfoActivity.class).putExtra("open_notifications", true));
                    break;
                case R.id.floor_plan_button:
                    SQLiteDataHelper helper = getHelperInternal(EventDetailsActivity.this);
                    try {
                        // Opens module 3 by action type with its configured title; the helper is
                        // borrowed just to read that title.
                        ActivityUnits.goToModuleByActionType(3, EventDetailsActivity.this, getConfig(), LFUtils.getTitle(3, helper));
                    } finally {
                        if (helper != null)
                            releaseHelperInternal();
                    }
                    break;
                case R.id.delete_event:
                    deleteEvent();
                    break;
            }
        }
    };

    /**
     * Loads the first content page whose eventId matches into model and returns true; returns
     * false when there is none or the query throws.
     */
    private boolean getModel() {
        boolean result = false;

        if (eventId != -1) {
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                List<ContentPageModel> myEventList = helper.getContentPagesDAO().queryForEq("eventId", eventId);

                if (myEventList.size() == 0) {
                    // Returning inside try still runs the finally block, so the helper is released
                    // on every path.
                    return false;
                } else {
                    model = myEventList.get(0);
                }
                return true;
            } catch (Exception e) {
                // The error is only logged; the caller then shows the nothing-to-show toast.
                e.printStackTrace();
            } finally {
                if (helper != null)
                    releaseHelperInternal();
            }

            // a failed query counts as not found
            result = false;
        }

        return result;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // Returns 0 for the base class's top image height.
        return 0;
    }

    @Override
    public boolean isHidingActionBar() {
        // Returns false for the base class's action bar hiding check.
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        // Returns true for the base class's details screen check.
        return true;
    }

    @Override
    public int getContentViewId() {
        // Supplies the layout that holds the containers, title, image and web view looked up in
        // onCreate.
        return R.layout.tourist_details;
    }

    /**
     * Loads fields in its background step and builds views in its completion step, showing the
     * progress bar in between.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Set here, before the background work starts, so that onBackPressed clearing it later
            // tells onPostExecute to skip building views for a screen already left.
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Only initData runs here, so no views are touched in this step.
            initData();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skips building when the user left the screen during loading; in that case the
            // progress bar is not hidden by this task.
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }
}
