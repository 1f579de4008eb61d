/*
 * Shows a read-only preview of one event, chosen by the "event_id" intent extra, and offers to
 * download it. onCreate starts InitDataTask. Its background step, initData, reads the event row
 * and config values into fields, and its onPostExecute calls setData on the UI thread to fill the
 * title, image, HTML description, date and price rows and add a download button. The button runs a
 * DiffUpdateTask in PUBLIC_EVENT mode with the event's code. On success the preview closes and
 * EventDetailsActivity opens for the same id. setData and the click handler read fields that only
 * initData writes, so they rely on the task having finished.
 */
package com.zalsano.nextel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.EventModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.tasks.DiffUpdateTask;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.DetailsWebView;
import com.zalsano.nextel.widgets.DrawableAllignedButton;

public class EventPreviewActivity extends BaseActivity {

    /**
     * Color from LFUtils, used for link-styled detail rows and passed to the description web view.
     */
    private int interactiveTextColor;
    private String price;
    private String title;
    private String date;
    private String fullInfo;
    /**
     * True when the event has no image of its own, in which case setData hides the image view
     * instead of loading one.
     */
    private boolean isDefaultImage;
    private LayoutInflater inflater;
    private ViewGroup itemsContainer;
    private TextView titleView;
    private ImageView image;
    private DetailsWebView fullDescriptionWebView;

    /**
     * Loaded in initData. setData reads it again for the image, and the download click reads it
     * for the event code.
     */
    private EventModel model;

    /**
     * Set to true when the load task is started and cleared by onBackPressed. onPostExecute binds
     * the views only while it is still true, so leaving the screen skips setData.
     */
    private boolean initDataRun = false;
    private InitDataTask initDataTask = null;
    /**
     * Id taken from the intent, or -1 when the extra is absent. After a successful download it is
     * passed on to EventDetailsActivity.
     */
    private int eventId;

    @SuppressWarnings("unused")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.title_events));

        // The views are looked up before the task starts because onPostExecute, through setData,
        // writes to them.
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        inflater = LayoutInflater.from(this);

        // Kept in a field so onBackPressed can tell that a load was started.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag makes a still-running task's onPostExecute skip setData and the
        // progress bar update, so no rows are built for a screen that is closing.
        if (initDataTask != null) {
            initDataRun = false;
        }

        super.onBackPressed();
    }

    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the flag is set before any result
            // can arrive.
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread, so initData only fills fields and never touches views.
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

    /**
     * Queries the event by id and derives every display value from it. The helper is released in
     * finally, so it is handed back even when a query or getter throws.
     */
    private void initData() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            eventId = getIntent().getIntExtra("event_id", -1);
            model = dbHelper.getEventsDAO().queryForId(eventId);

            interactiveTextColor = LFUtils.getInteractiveTextColor(dbHelper);
            price = model.getPrice();
            title = model.getTitle();
            // Null when the event lacks a start or end time. initDetailsButton then adds no date
            // row.
            date = getDate(getConfig().getEventsTimeZone());
            fullInfo = model.getDescription();

            // Example: if the configured default page id is 5 and the event's imageId is 5, or the
            // imageId is -1, the flag is true. An imageId of 7 gives false, and the image is
            // loaded.
            isDefaultImage = getConfig().getImagesDefaultContentPageId() == model.getImageId()
                    || model.getImageId() == -1;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * The order of the addView calls fixes the row order: divider, date, price, full divider,
     * download button. The description goes into its own web view from the layout.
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

        if (isVisible(fullInfo))
            initWebView();

        // The leading full divider is added only when at least one of the two rows below it will
        // appear.
        if (isVisible(date) || isVisible(price)) {
            addDivider(true);
        }

        // The date row draws a short divider after itself only when a price row follows. With both
        // set the result is date, divider, price. With an empty price only the date row appears.
        initDetailsButton(date, -1, false, R.drawable.ic_date, null, isVisible(price));
        initDetailsButton(price, -1, false, R.drawable.ic_price, null, false);

        // Added unconditionally, so the download button is always preceded by a full divider, even
        // when no date or price row exists.
        addDivider(true);
        createDownloadEvent();
    }

    /**
     * Builds "<day part>, <start time> - <end time>" in the given time zone. The day part is
     * lowercased and every literal "." is stripped; the dot is escaped because a bare "." in the
     * regex matches any character.
     */
    private String getDate(String timeZoneID) {
		if (model.getStartTime() != null && model.getEndTime() != null) {
			return String.format("%s, %s - %s",
					DateUtils.getEventsWithTimeZone(timeZoneID).format(model.getStartTime()).toLowerCase().replaceAll("\\.", ""),
					DateUtils.getContentPagesToTimeWithTimeZone(timeZoneID).format(model.getStartTime()),
					DateUtils.getContentPagesToTimeWithTimeZone(timeZoneID).format(model.getEndTime()));
		} else {
			return null;
		}
    }
    
    /**
     * Null or empty text adds nothing, not even the divider. Otherwise a details_item row is
     * inflated with attachToRoot false and added explicitly. An id of -1 keeps the layout's own
     * id. textIsLink chooses the interactive color for both the text and its links; otherwise the
     * text is black.
     */
    private void initDetailsButton(String text, int id, boolean textIsLink, int icon, View.OnClickListener listener, boolean drawDivider) {
        if (!TextUtils.isEmpty(text)) {

            ViewGroup view = (ViewGroup)inflater.inflate(R.layout.details_item, itemsContainer, false);

            ImageView icon_ = (ImageView) view.findViewById(R.id.icon);
            icon_.setImageResource(icon);

            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(text);

            if (id != -1)
                textView.setId(id);

            if (listener != null)
                textView.setOnClickListener(listener);

            if (textIsLink) {
                textView.setTextColor(interactiveTextColor);
                textView.setLinkTextColor(interactiveTextColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.black));
            }

            itemsContainer.addView(view);

            if (drawDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * isFull picks the details_divider_full layout, otherwise details_divider.
     */
    private void addDivider(boolean isFull) {
        itemsContainer.addView(inflater.inflate(isFull ? R.layout.details_divider_full : R.layout.details_divider, itemsContainer, false));
    }

    /**
     * True only for non-null, non-empty strings. It decides which rows and dividers setData adds.
     */
    private boolean isVisible(String info) {
        return !TextUtils.isEmpty(info);
    }

    /**
     * Makes the web view's parent visible and loads the description HTML. The base URL is the
     * external storage root, so relative references in the HTML resolve against that directory.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);

        String baseURL = "file://" + Environment.getExternalStorageDirectory() + "/";
        String html = fullInfo;
        String encoding = "utf-8";

        fullDescriptionWebView.loadDataWithBaseURL(baseURL, html, "text/html", encoding, null);
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public int getContentViewId() {
        return R.layout.tourist_details;
    }

    /**
     * Only the download button's id is handled; clicks from any other view fall through to default
     * and do nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.download_event:
                    downloadEvent(model.getCode());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The button is built in code. setTextSize uses unit 0, which is pixels, matching
     * getDimension's pixel result. The id is set so onClickListener can recognise the click.
     */
    private void createDownloadEvent(){
        DrawableAllignedButton button = new DrawableAllignedButton(this);
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download_event, 0, 0, 0);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setText(getString(R.string.event_download));
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(0, getResources().getDimension(R.dimen.default_text_size));
        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.networking_button));
        button.setId(R.id.download_event);
        button.setOnClickListener(onClickListener);

        itemsContainer.addView(button);
    }


    /**
     * Without a network only a toast is shown. Otherwise a non-cancellable dialog stays up until
     * the update task reports back.
     */
    private void downloadEvent(String code){
        if (Network.isNetworkAvailable(this)) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.splash_text));
            progressDialog.show();

            new DiffUpdateTask(this, DiffUpdateTask.Mode.PUBLIC_EVENT, code, null){
                @Override
                protected void onPostExecute(final UpdateResult result) {
                    super.onPostExecute(result);
                    // isDestroyed exists only from API 17, so on 16 and below the short-circuit
                    // skips it. The dialog is dismissed only when both checks pass.
                    if (Build.VERSION.SDK_INT <= 16 || !EventPreviewActivity.this.isDestroyed()) {
                        if (!EventPreviewActivity.this.isFinishing()) {
                            if (result.isSuccess()) {
                                // The preview is closed through onBackPressed, which also clears
                                // initDataRun, before EventDetailsActivity is started with the
                                // same eventId.
                                EventPreviewActivity.this.onBackPressed();
                                EventPreviewActivity.this.startActivity(new Intent(EventPreviewActivity.this, EventDetailsActivity.class)
                                        .putExtra("title", EventPreviewActivity.this.getString(R.string.title_events))
                                        .putExtra("event_id", eventId));
                            } else {
                                Toast.makeText(EventPreviewActivity.this, R.string.event_public_fail, Toast.LENGTH_SHORT).show();
                            }
                            progressDialog.dismiss();
                        }
                    }
                }
            }.execute();
        }  else {
            Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
        }
    }
}
