/*
 * Builds the detail screen for one content page row. setData supplies the row id, a title and
 * whether the title is shown. onActivityCreated loads the row and the config row, copies their
 * fields into strings and then fills the layout in a fixed order: title, image, an HTML
 * description web view, location, website, phone and address rows, social icons, a
 * more-information button and a YouTube block. Each piece appears only when its field is
 * non-empty, with dividers between groups. A share button always goes into stickyContainer, and
 * one shared click listener maps each view id to its action.
 */
package com.zalsano.nextel.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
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
import com.zalsano.nextel.activities.DetailsYouTubeActivity;
import com.zalsano.nextel.activities.ShareActivity;
import com.zalsano.nextel.activities.WebViewActivity;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.ContentPageModel;
import com.zalsano.nextel.sharing.ObjectToShare;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;
import com.zalsano.nextel.widgets.DetailsWebView;
import com.zalsano.nextel.widgets.DrawableAllignedButton;

public class ContentPageFragment extends BaseFragment {

    /**
     * Bundle key for the row id, the only value this fragment saves and restores.
     */
    private final String ID = "id";

    private View view;

    private ContentPageModel model;

    /**
     * True when the page's image id equals the config's default content-page image id; the image
     * view is then hidden.
     */
    private boolean isDefaultImage;

    private LayoutInflater inflater;

    /**
     * Pixel padding used around the social icons and their container.
     */
    private int baseMarginHalf;

    private int interactiveTextColor;

    private TextView titleView;

    private ImageView image;

    private ViewGroup itemsContainer;

    private ViewGroup stickyContainer;

    /**
     * Value of the _id column of the ContentPageModel row to show.
     */
    private int id;

    /**
     * Trimmed and passed through ViewUtils.clearNumber before it is shown, dialled or shared.
     */
    private String phone;

    /**
     * Holds the site with its scheme removed, and this stripped form is the one opened and shared.
     */
    private String webSite;

    private String address;

    private DetailsWebView fullDescriptionWebView;

    private String title;

    /**
     * Location title from getFloor, or null when the locations row must be hidden.
     */
    private String locations;

    private String fullInfo;

    private String email;

    private String linkedIn;

    private String twitter;

    private String facebook;

    private String moreInfoUrl;

    /**
     * When false, the title view is hidden even if a title exists.
     */
    private boolean defaultContentPage;

    private String youtube;

    public ContentPageFragment() {
        super();
    }

    public ContentPageFragment setData(int id, String title, boolean defaultContentPage) {
        this.id = id;
        this.title = title;
        this.defaultContentPage = defaultContentPage;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Kept in a field because onActivityCreated and initWebView look up child views in it.
        view = inflater.inflate(R.layout.tourist_details, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the saved id so the same row is loaded again.
            id = savedInstanceState.getInt(ID);
        }

        itemsContainer = (ViewGroup) view.findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) view.findViewById(R.id.sticky_container);
        titleView = (TextView) view.findViewById(R.id.title);
        image = (ImageView) view.findViewById(R.id.image);

        inflater = LayoutInflater.from(getActivity());

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // queryForEq returns a list, and get(0) throws IndexOutOfBoundsException if no row has
            // this _id.
            model = (ContentPageModel) dbHelper.getContentPagesDAO().queryForEq("_id", id).get(0);

            // getDimension returns a float in pixels, and the cast truncates it.
            baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
            interactiveTextColor = LFUtils.getInteractiveTextColor(dbHelper);

            phone = ViewUtils.clearNumber(model.getPhone().trim());
            webSite = model.getWebSite().replaceAll("https?://", "");
            address = model.getAddress();
            email = model.getEmail();
            twitter = model.getTwitter();
            linkedIn = model.getLinkedIn();
            facebook = model.getFacebook();
            fullInfo = model.getContent();
            // Replaces the title passed to setData with the model's own title.
            title = model.getTitle();
            locations = getFloor();
            youtube = model.getYoutube();
            moreInfoUrl = model.getPdfUrl();

            // Reads the config row with id 0, used only to compare image ids.
            ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
            isDefaultImage = config.getImagesDefaultContentPageId() == model.getImageId();

        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        if (isVisible(title) && defaultContentPage) {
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

        if (isVisible(fullInfo)) {
            initWebView();
        }

        // The full divider before the contact rows is added only if at least one of those rows
        // will be shown.
        if (isVisible(locations) || isVisible(webSite) || isVisible(phone) || isVisible(address)) {
            addDivider(true);
        }

        // Each row's last argument is true when a later row in the group is visible, so short
        // dividers go only between rows. For example, with only a website and an address, the
        // website row gets a divider and the address row does not.
        initDetailsButton(locations, R.id.locations, true, R.drawable.ic_map, onClickListener,
                isVisible(webSite) || isVisible(phone) || isVisible(address));

        initDetailsButton(webSite, R.id.website, true, R.drawable.ic_web, onClickListener,
                isVisible(phone) || isVisible(address));

        initDetailsButton(phone, R.id.telephone, true, R.drawable.ic_phone, onClickListener, isVisible(address));

        // The address row uses black text rather than the interactive colour.
        initDetailsButton(address, R.id.address, false, R.drawable.ic_address,
                onClickListener, false);

        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }

        if (isVisible(moreInfoUrl)) {
            addDivider(true);
            createMoreInfo();
        }

        // The cast throws ClassCastException unless the host activity is a DetailsYouTubeActivity.
        if (isVisible(youtube)) {
            addDivider(true);
            itemsContainer.addView(inflater.inflate(R.layout.youtube, itemsContainer, false));
            ((DetailsYouTubeActivity) getActivity()).instantiateYoutube(youtube);
        }

        // This full divider is added every time, even when no detail rows were created.
        addDivider(true);
        createShareView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ID, id);
        super.onSaveInstanceState(outState);
    }

    /**
     * Puts one icon for each non-empty social field into a LinearLayout, which is horizontal by
     * default, and adds it to itemsContainer as one group.
     */
    private void createSocials() {
        LinearLayout container = new LinearLayout(getActivity());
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

    /**
     * The id set here is the value onClickListener switches on.
     */
    private ImageView createSocial(int id, int imageResource) {
        ImageView image = new ImageView(getActivity());

        image.setId(id);
        image.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        image.setImageResource(imageResource);
        image.setOnClickListener(onClickListener);

        return image;
    }

    /**
     * Styles the button from the look-and-feel entries of owner 110: image 22 at the screen's dpi,
     * that owner's font colour, and a masked selector built from its colour 1.
     */
    private void createMoreInfo() {
        String owner = String.valueOf(110);

        Button button = new DrawableAllignedButton(getActivity());
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Drawable image = LFUtils.getDrawableForImage(getActivity(), dbHelper.getPreparedQueries().getLooknFeelImage
                    (owner, 22, LFUtils.getScreenDpi(getActivity())));
            button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            // Converts 8 dp to pixels for the gap between icon and text.
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(getActivity(), 8));
            button.setText(getString(R.string.more_information));
            button.setTextColor(LFUtils.getFontColor(dbHelper, owner));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor
                    (owner, 1)));
            button.setId(R.id.more_info);
            button.setOnClickListener(onClickListener);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        itemsContainer.addView(button);
    }

    /**
     * Shared by the detail rows, social icons and the share and more-info buttons. It switches on
     * the view id, so the ids set by initDetailsButton, createSocial, createMoreInfo and
     * createShare must stay distinct.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.locations:
                    // getLocation is non-null here, because the locations row is built only when
                    // getFloor returned a title.
                    ActivityUnits.openFloorMapActivity(getActivity(), model.getLocation().getId());
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(getActivity(), webSite);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(getActivity(), phone);
                    break;
                case R.id.address:
                    // The map opens only when ViewUtils.isCoordinatesValid accepts the model's
                    // coordinates; otherwise the tap does nothing.
                    if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                        ActivityUnits.goToMap(getActivity(), model.getLatitude(), model.getLongitude(), title);
                    }
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(getActivity(), email);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(getActivity(), twitter);
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(getActivity(), linkedIn);
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(getActivity(), facebook);
                    break;
                case R.id.share:
                    // Bundles the page's fields into one object sent as an intent extra, so
                    // ObjectToShare must be Serializable or Parcelable for putExtra to accept it.
                    ObjectToShare message = new ObjectToShare(title, fullInfo, webSite, title, model.getImage());
                    message.setEmail(email);
                    message.setPhone(phone);
                    message.setAddress(address);
                    message.setPdfUrl(moreInfoUrl);
                    startActivity(new Intent(getActivity(), ShareActivity.class)
                            .putExtra("message_object", message)
                            .putExtra("quickshare", true));
                    break;
                case R.id.more_info:
                    startActivity(new Intent(getActivity(), WebViewActivity.class)
                            .putExtra("url", moreInfoUrl)
                            .putExtra("title", title));
                    break;
            }

        }
    };

    /**
     * Returns the location title only when a location exists, has a floor and is visible;
     * otherwise it returns null and the locations row is skipped. The floor is only checked for
     * null and is not returned.
     */
    private String getFloor() {
        return model.getLocation() != null
                && model.getLocation().getFloor() != null
                && model.getLocation().isVisible() ? model.getLocation().getTitle() : null;
    }

    /**
     * Wraps the share button at full width with weight 1. The background is colour 1 of
     * look-and-feel owner 106, the same owner createShare uses for its own styling.
     */
    private void createShareView() {
        LinearLayout container = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        container.addView(createShare(), params);
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            container.setBackgroundColor(dbHelper.getPreparedQueries().getLooknFeelColor(
                    String.valueOf(106), 1));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        stickyContainer.addView(container);
    }

    /**
     * Builds the share button from owner 106's image 22 and its masked colour 1 selector. Unlike
     * the more-info button, its text colour comes from resources.
     */
    private Button createShare() {
        String owner = String.valueOf(106);

        Button button = new DrawableAllignedButton(getActivity());
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Drawable image = LFUtils.getDrawableForImage(getActivity(), dbHelper.getPreparedQueries().getLooknFeelImage
                    (owner, 22, LFUtils.getScreenDpi(getActivity())));
            button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(getActivity(), 8));
            button.setText(getString(R.string.button_share));
            button.setTextColor(getResources().getColor(R.color.share_text));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor
                    (owner, 1)));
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
     * Does nothing for null or empty text, so callers can pass every field unchecked.
     */
    private void initDetailsButton(String text, int id, boolean useInteractiveTextColor, int imageResource,
                                   View.OnClickListener onClickListener, boolean addDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(imageResource);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(text);

            // Passing -1 keeps the layout's own id, which matches no case in onClickListener.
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
            // The short divider follows the row only when the caller says another row comes after
            // it.
            if (addDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * When full is true the divider layout used between groups is inflated; otherwise the one used
     * between rows of a group.
     */
    private void addDivider(boolean full) {
        itemsContainer.addView(
                inflater.inflate(full ? R.layout.details_divider_full : R.layout.details_divider,
                        itemsContainer, false));
    }

    /**
     * True for any non-null, non-empty string, so a whitespace-only value still counts as visible.
     */
    private boolean isVisible(String s) {
        return !TextUtils.isEmpty(s);
    }

    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) view.findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory() + "/",
                fullInfo, "text/html", "utf-8", null);
    }
}
