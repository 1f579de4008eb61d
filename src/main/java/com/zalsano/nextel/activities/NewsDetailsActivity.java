/*
 * Shows one news item picked by the int extra "id". A background task reads the model and prepares
 * the title, description, source link and formatted date into fields. Its onPostExecute then fills
 * the views on the UI thread: title, image, date, web-view description, an optional source row and
 * a sticky share bar. Every database access opens the helper and releases it in finally. Back
 * press cancels the pending view fill by clearing initDataRun and returns the favorite-changed
 * flag through setResult.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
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
import com.zalsano.nextel.models.mainmodels.NewsModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.zalsano.nextel.models.relations.NewsTags;
import com.zalsano.nextel.sharing.ObjectToShare;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.DetailsWebView;
import com.zalsano.nextel.widgets.DrawableAllignedButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsDetailsActivity extends BaseActivity {

    public static final int REQUEST_DETAILS = 103;
    /**
     * Intent extra key, read with getInt in initData, so a missing extra yields id 0.
     */
    public static final String ID = "id";
    /**
     * Result extra key that carries isFavoriteChanged back to the caller on back press.
     */
    public static final String FAVORITE_IS_CHANGED = "favorite_is_changed";
    private String title;
    private NewsModel model;
    private DetailsWebView fullDescriptionWebView;

    private ImageView image;
    private TextView titleView;
    private View dateView;
    private int interactiveTextColor;
    private ViewGroup itemsContainer;
    private LayoutInflater inflater;
    private ViewGroup stickyContainer;
    private boolean isFavoriteChanged = false;
    /**
     * Set true in onPreExecute; onPostExecute fills the views only while it is still true.
     */
    private boolean initDataRun = false;
    private InitDataTask initDataTask = null;
    private String date;

    // Values data
    private String fullInfo;
    /**
     * Source link from the model's getTwitterLink. When it is non-empty, it adds the source row
     * and is opened on click.
     */
    private String moreInfo;
    private String tags;
    private boolean isDefaultImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This local shadows the field title: it only sets the activity title, while the field is
        // later filled from the model for the title view and sharing.
        String title = getIntent().getStringExtra("title");

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(5, helper);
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
        dateView = findViewById(R.id.date);

        inflater = LayoutInflater.from(this);

        initDataTask = new InitDataTask();
        initDataTask.safeExecute(new Void[0]);
    }

    @Override
    public void onBackPressed() {
        // keeps the running task from filling the views after leaving
        if (initDataTask != null) {
            // onPostExecute then skips filling the views.
            initDataRun = false;
        }
        // REQUEST_DETAILS is passed as the result code, so the caller receives 103 in resultCode
        // rather than RESULT_OK.
        setResult(REQUEST_DETAILS, new Intent().putExtra(FAVORITE_IS_CHANGED, isFavoriteChanged));
        super.onBackPressed();
    }

    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and only fills fields; all view work waits for onPostExecute.
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            model = helper.getNewsDAO().queryForId(getIntent().getExtras().getInt(ID));
            interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
            tags = findTags();
            fullInfo = model.getFullDescr();
            moreInfo = model.getTwitterLink();
            title = model.getTitle();
            // Lowercases the formatted date and strips every dot, so a month written as "Mar."
            // becomes "mar".
            date = DateUtils.NEWS_TO_DATE.format(new Date(model.getDate())).toLowerCase().replaceAll("\\.", "");
            // When the model uses the configured default news image, setData hides the image view
            // instead of loading it.
            isDefaultImage = getConfig().getImagesDefaultNewsId() == model.getImageId();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Runs on the UI thread and uses the fields prepared by initData. Rows are appended to
     * itemsContainer in display order, and the share bar goes into stickyContainer.
     */
    private void setData() {
        // Title
        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // Image
        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            // Loads the image asynchronously into the view; the view keeps its layout visibility.
            AsyncImageLoader.displayImage(image, model.getImage());
        }

        // Date
        dateView.setVisibility(View.VISIBLE);
        ((TextView)dateView.findViewById(R.id.text)).setText(date);
        ((ImageView) dateView.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_date));

        // Description
        if (isVisible(fullInfo)) {
            initWebView();
        }

        // More info
        if (isVisible(moreInfo)) {
            addDivider(true);
            // The row gets the R.id.source id, which is how onClickListener routes its click to
            // the website.
            initDetailsButton(getString(R.string.button_source), R.id.source, true, R.drawable.ic_web, onClickListener, false);
        }

        addDivider(true);
        createMoreInfoAndShare();
    }

    private void createMoreInfoAndShare() {
        // The share button is added with MATCH_PARENT width (-1), WRAP_CONTENT height (-2) and
        // weight 1, so it fills the bar.
        LinearLayout container = new LinearLayout(this);
        container.addView(
                createShare(),
                new LinearLayout.LayoutParams(-1, -2, 1f));
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The bar's background uses the same look-and-feel color query as the share button's
            // selector.
            container.setBackgroundColor(helper.getPreparedQueries()
                    .getLooknFeelColor(String.valueOf(106), 1));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        stickyContainer.addView(container);
    }


    private Button createShare() {
        String menuId = String.valueOf(106);
        Button share = new DrawableAllignedButton(this);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // Looks up the look-and-feel image for the current screen dpi and places it on the
            // left of the text, with 8dp of padding converted to pixels.
            Drawable drawable = LFUtils.getDrawableForImage(this,
                    helper.getPreparedQueries()
                            .getLooknFeelImage(menuId, 22, LFUtils.getScreenDpi(this)));
            share.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            share.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
            share.setText(getString(R.string.button_share));
            share.setTextColor(getResources().getColor(R.color.share_text));
            share.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
            LFUtils.setBgDrawable(share,
                    LFUtils.getMaskedSelector(helper.getPreparedQueries()
                            .getLooknFeelColor(menuId, 1)));
            // This id is what onClickListener switches on to start sharing.
            share.setId(R.id.share);
            share.setOnClickListener(onClickListener);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        return share;
    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are told apart only by id, so any other id falls through with no action.
            switch (v.getId()) {
                case R.id.source:
                    ActivityUnits.goToWebSite(NewsDetailsActivity.this, moreInfo);
                    break;
                case R.id.share:
                    // The share payload bundles title, description, source link and image, plus
                    // the formatted date, and is passed to ShareActivity as a "message_object"
                    // extra.
                    ObjectToShare objectToShare = new ObjectToShare(title, fullInfo, moreInfo, null, model.getImage());
                    objectToShare.setDate(date);
                    objectToShare.setEntity(ObjectToShare.Entity.NEWS);
                    startActivity(new Intent(NewsDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", objectToShare)
                            .putExtra("twitter_mode", 1001));
                    break;
            }
        }
    };

    /**
     * Keeps only non-null, visible tags and joins them with ", " using each TagModel's toString.
     * No tags gives an empty string.
     */
    private String findTags() {
        List<TagModel> localizedTags = new ArrayList<>();
        for (NewsTags ct : model.getForeignTags()) {
            TagModel tag = ct.getTag();
            if (tag != null && tag.isVisible()) {
                localizedTags.add(tag);
            }
        }
        return TextUtils.join(", ", localizedTags);
    }

    /**
     * Empty text adds nothing. An id of -1 keeps the inflated id, and a null listener leaves the
     * row unclickable. When applyInteractiveTextColor is true, the text and link colors come from
     * the database color; otherwise the text is black.
     */
    private void initDetailsButton(String text, int id, boolean applyInteractiveTextColor, int iconResID,
                                   View.OnClickListener listener, boolean addDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) item.findViewById(R.id.icon)).setImageResource(iconResID);
            TextView txt = (TextView) item.findViewById(R.id.text);
            txt.setText(text);
            if (id != -1) {
                txt.setId(id);
            }
            if (listener != null) {
                txt.setOnClickListener(listener);
            }
            if (applyInteractiveTextColor) {
                txt.setTextColor(interactiveTextColor);
                txt.setLinkTextColor(interactiveTextColor);
            } else {
                txt.setTextColor(getResources().getColor(R.color.black));
            }
            itemsContainer.addView(item);
            if (addDivider) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean addSpace) {
        // true selects the full-width divider layout; false selects the plain one.
        itemsContainer.addView(inflater.inflate(addSpace ? R.layout.details_divider_full :
                R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Reveals the web view's parent and loads fullInfo as HTML, with the external storage root as
     * the base URL for relative paths. "\r\n" is replaced first so a Windows line break becomes
     * one <br/>, not a stray carriage return. Plain newlines are replaced next, then the literal
     * two-character sequence backslash-n. For example, "a\r\nb" becomes "a<br/>b".
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);
        ((View)fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory() + "/",
                fullInfo.replaceAll("\r\n", "<br/>")
                .replaceAll("\n", "<br/>")
                .replaceAll("\\\\n", "<br/>"), "text/html", "utf-8", null);
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        // Returns true, unlike NewsActivity, marking this screen as a details activity for
        // BaseActivity.
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.news_details;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

}
