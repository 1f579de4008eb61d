/*
 * Lists public events from a database cursor and handles one private event that is unlocked by a
 * code. onCreate reads the title and color, wires the login button and the private event panel,
 * and fills the list from getPublicEventsCursor. onResume swaps in a fresh cursor and refreshes
 * the panel, and onDestroy detaches the cursor. The private event id stored in the config row
 * decides whether the login form or the private event panel is visible. After a successful
 * PRIVATE_EVENT DiffUpdateTask, that id is read again and the panel is rebuilt. Tapping a public
 * event opens EventDetailsActivity when the event is downloaded, and EventPreviewActivity
 * otherwise.
 */
package com.zalsano.nextel.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.PublicEventsCursorAdapter;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.ContentPageModel;
import com.zalsano.nextel.models.mainmodels.EventModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.tasks.DiffUpdateTask;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.utils.ViewUtils;

import java.util.List;

public class EventsActivity extends BaseActivity {

    /**
     * A single non-cancellable dialog. privateLogin shows it, and its task's onPostExecute
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    private ListView publicEventsList;
    private LinearLayout privateEventDetails;
    private Button logIn;
    private EditText editText;
    private TextView eventsTitle;
    /**
     * Holds the current cursor. onResume replaces it, and onDestroy clears it with
     * changeCursor(null).
     */
    private PublicEventsCursorAdapter publicEventsAdapter;
    private int interactiveTextColor;
    private ScrollView scroll;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The intent's title, when present, is also reused by goToEventDetails as the title for
        // the private event details.
        String title = getIntent().getStringExtra("title");

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // An empty or missing title falls back to LFUtils.getTitle(27, dbHelper).
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(27, dbHelper);
            }
            setTitle(title);
            interactiveTextColor = LFUtils.getInteractiveTextColor(dbHelper);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        scroll = (ScrollView) findViewById(R.id.scroll);
        // The listener removes itself, so only the first layout pass scrolls to the top.
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout(){
                scroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                scroll.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        logIn = (Button) findViewById(R.id.log_in);
        logIn.setOnClickListener(onClickListener);
        editText = (EditText) findViewById(R.id.code);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.splash_text));

        privateEventDetails = (LinearLayout) findViewById(R.id.more_info);
        privateEventDetails.setOnClickListener(onClickListener);

        // First cursor for the list. onResume, which runs right after onCreate, replaces it
        // immediately.
        Cursor cursor = getPublicEventsCursor();

        publicEventsList = (ListView) findViewById(R.id.list_view);
        publicEventsAdapter = new PublicEventsCursorAdapter(this, cursor, onEventClickListener, getConfig().getEventsTimeZone());
        publicEventsList.setAdapter(publicEventsAdapter);
        ViewUtils.setListViewHeightBasedOnChildren(publicEventsList);

        eventsTitle = (TextView) findViewById(R.id.title_events);
        // moveToFirst returns false on an empty result, so the public events header is hidden when
        // there are no events.
        eventsTitle.setVisibility(cursor.moveToFirst() ? View.VISIBLE : View.GONE);
        eventsTitle.setBackgroundColor(interactiveTextColor);
        findViewById(R.id.login_title).setBackgroundColor(interactiveTextColor);

        updatePrivateEventInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new query on each resume picks up rows changed while the screen was away. changeCursor
        // closes the cursor it replaces.
        Cursor cursor = getPublicEventsCursor();
        publicEventsAdapter.changeCursor(cursor);
        eventsTitle.setVisibility(cursor.moveToFirst() ? View.VISIBLE : View.GONE);
        updatePrivateEventInfo();
        // Clears any code left in the login field.
        editText.setText(null);
    }

    @Override
    protected void onDestroy() {
        // Detaching the cursor here lets the adapter close it before the activity goes away.
        publicEventsAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * A private event id of 0 means none is set, and the login form is shown. For a non-zero id,
     * exactly one matching row that is not downloaded also shows the login form. A null result,
     * zero or several rows, or a downloaded row goes to setPrivateEventInfo. Example: id 12 with
     * one row where isDownload is false shows login, and with isDownload true shows the panel.
     */
    private void updatePrivateEventInfo() {
        int eventId = getPrivateEventId();
        if (eventId != 0) {
            SQLiteDataHelper dbHelper = getHelperInternal(this);

            try {
                List<EventModel> eventModel = dbHelper.getEventsDAO().queryForEq("_id", eventId);
                if (eventModel == null || eventModel.size() != 1 || eventModel.get(0).isDownload()) {
                    setPrivateEventInfo(eventId);
                } else {
                    ((View) logIn.getParent()).setVisibility(View.VISIBLE);
                    ((View) privateEventDetails.getParent()).setVisibility(View.GONE);
                }
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
        } else {
            ((View) logIn.getParent()).setVisibility(View.VISIBLE);
            ((View) privateEventDetails.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the private event id from the config row with id 0, releasing the helper in finally.
     */
    private int getPrivateEventId() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            ConfigModel configModel = dbHelper.getConfigDAO().queryForId(0);
            return configModel.getPrivateEventId();
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Only the first content page is used. Its title fills both the panel title and the separate
     * event_title header. Its date, in the configured events time zone, fills the subtitle. The
     * login form is then hidden and the panel shown.
     */
    private void setPrivateEventInfo(int eventId) {
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            // Only the first content page is used. Without one, the login form is shown.
            List<ContentPageModel> contentPages = dbHelper.getContentPagesDAO().queryForEq("eventId", eventId);
            if (contentPages == null || contentPages.isEmpty()) {
                ((View) logIn.getParent()).setVisibility(View.VISIBLE);
                ((View) privateEventDetails.getParent()).setVisibility(View.GONE);
                return;
            }
            ContentPageModel contentPageModel = contentPages.get(0);

            ((TextView) privateEventDetails.findViewById(R.id.title)).setText(contentPageModel.getTitle());
            TextView eventTitle = (TextView) findViewById(R.id.event_title);
            eventTitle.setText(contentPageModel.getTitle());
            eventTitle.setBackgroundColor(interactiveTextColor);
            ((TextView) privateEventDetails.findViewById(R.id.sub_title)).setText(contentPageModel.getDate(getConfig().getEventsTimeZone()));

            ((View) logIn.getParent()).setVisibility(View.GONE);
            ((View) privateEventDetails.getParent()).setVisibility(View.VISIBLE);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * For a private event the title is this screen's own "title" extra, which may be null. For a
     * public event it is the fixed events title.
     */
    private void goToEventDetails(int id, boolean isPrivate) {
        startActivity(new Intent(EventsActivity.this, EventDetailsActivity.class)
                .putExtra("title", isPrivate ? getIntent().getStringExtra("title") : getString(R.string.title_events))
                .putExtra("event_id", id));
    }

    /**
     * The dialog is shown before the task starts, and onPostExecute dismisses it only while the
     * activity is neither destroyed nor finishing.
     */
    private void privateLogin(String code) {
        progressDialog.show();
        new DiffUpdateTask(this, DiffUpdateTask.Mode.PRIVATE_EVENT, code, null) {
            @Override
            protected void onPostExecute(final UpdateResult result) {
                super.onPostExecute(result);
                // isDestroyed exists only from API 17, so on 16 and below the short-circuit skips
                // the call.
                if (Build.VERSION.SDK_INT <= 16 || !EventsActivity.this.isDestroyed()) {
                    if (!EventsActivity.this.isFinishing()) {
                        if (result.isSuccess()) {
                            // The id is read from the config again because the update is expected
                            // to have stored the new private event.
                            setPrivateEventInfo(getPrivateEventId());
                        } else {
                            Toast.makeText(EventsActivity.this, R.string.key_fail, Toast.LENGTH_SHORT).show();
                        }
                        EventsActivity.this.progressDialog.dismiss();
                    }
                }
            }
        }.execute();
    }

    /**
     * The query uses the current language and the adapter's COLUMNS, so the cursor carries the
     * columns the adapter reads.
     */
    private Cursor getPublicEventsCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            return dbHelper.getPreparedQueries().getPublicEvents(Global.currentLanguage, PublicEventsCursorAdapter.COLUMNS);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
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
        return R.layout.events_activity;
    }

    private PublicEventsCursorAdapter.OnEventClickListener onEventClickListener = new PublicEventsCursorAdapter.OnEventClickListener() {
        @Override
        public void onClick(String code, boolean isDownload, int eventId) {
            // Downloaded events open straight into details. Others open the preview, which offers
            // the download.
            if (isDownload) {
                goToEventDetails(eventId, false);
            } else {
                startActivity(new Intent(EventsActivity.this, EventPreviewActivity.class)
                        .putExtra("event_id",eventId));
            }

        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.more_info:
                    // Opens details for the private event id stored in the config, using this
                    // screen's title.
                    goToEventDetails(getPrivateEventId(), true);
                    break;
                case R.id.log_in:
                    if (Network.isNetworkAvailable(EventsActivity.this)) {
                        String code = editText.getText().toString();
                        // Codes shorter than three characters are rejected before any network
                        // call: "ab" shows a toast, while "abc" hides the keyboard and starts the
                        // login.
                        if (code.length() >= 3) {
                            ViewUtils.hideSoftKeyboard(EventsActivity.this);
                            privateLogin(code);
                        } else {
                            Toast.makeText(EventsActivity.this, R.string.more_symbols, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(EventsActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
