/*
 * Shows one device error as HTML in a web view. onCreate sets a default title and starts
 * InitDataTask; its background step, initData, queries the error by device id, error id, language
 * and user group and builds the HTML and title. onPostExecute then applies them on the main
 * thread, unless back was pressed in the meantime.
 */
package com.zalsano.nextel.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.core.SettingsController;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.LFUtils;
import com.zalsano.nextel.widgets.DetailsWebView;

public class DeviceErrorActivity extends BaseActivity {

    private InitDataTask initDataTask = null;
    /**
     * True from onPreExecute until back is pressed; onPostExecute checks it to skip updating the
     * screen after the user has left.
     */
    private boolean initDataRun = false;

    /**
     * The HTML and title are written on the background thread and read only in onPostExecute,
     * after the task finishes.
     */
    private StringBuilder data;
    private String title;
    private DetailsWebView webView;
    private int interactiveTextColor;

    public static final String ARG_ERROR_ID = "error_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // Default title shown until the query supplies a row title.
            setTitle(LFUtils.getTitle(48, dbHelper));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        if (initDataTask != null) {
            initDataRun = false;
        }
        super.onBackPressed();
    }

    private void initData() {
        data = new StringBuilder();

        Cursor c = null;
        final SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            interactiveTextColor = LFUtils.getInteractiveTextColor(dbHelper);
            // Both intent ids default to -1 when the extra is missing.
            c = dbHelper.getPreparedQueries().getDeviceErrorInfo(Global.currentLanguage,
                    getIntent().getIntExtra("device_id", -1),
                    getIntent().getIntExtra(ARG_ERROR_ID, -1),
                    SettingsController.getInstance().getUserGroup());
            // When no row matches, data stays empty and the web view loads a blank page.
            if (c.moveToFirst()) {
                title = c.getString(c.getColumnIndex("title"));
                final String description = c.getString(c
                        .getColumnIndex("DEL.description"));
                final String solution = c.getString(c
                        .getColumnIndex("DESL.solution_description"));
                // Masking with 0xFFFFFF drops the alpha byte; for example 0xFF3366CC becomes
                // "#3366CC".
                final String headerBgColor = String.format("#%06X", (0xFFFFFF & getResources()
                        .getColor(R.color.background)));
                final String headerFontColor = String.format("#%06X", (0xFFFFFF & getResources()
                        .getColor(R.color.details_header_color)));
                data.append("<body style=\"margin: 0px; padding: 0px;\">");
                // Each section, with its header bar, is added only when its text is non-empty.
                if (!TextUtils.isEmpty(description)) {
                    data.append("<div width=\"100%\" style=\"padding: .5em .5em; background-color: ").append(headerBgColor).append(";\">")
                            .append("<font size=\"+1\" color=\"").append(headerFontColor).append("\">")
                            .append(getString(R.string.key_error_code_description)).append("</font></div>");
                    data.append("<div style=\"padding: 0px .5em;\">").append(description).append("</div>");
                }
                data.append("</body>");
                if (!TextUtils.isEmpty(solution)) {
                    data.append("<div width=\"100%\" style=\"padding: .5em .5em; background-color: ").append(headerBgColor).append(";\">")
                            .append("<font size=\"+1\" color=\"").append(headerFontColor).append("\">")
                            .append(getString(R.string.key_solution)).append("</font></div>");
                    data.append("<div style=\"padding: 0px .5em;\">").append(solution).append("</div>");
                }
            }
        } finally {
            // Cursor and helper are released even if the query or a column lookup throws.
            if (c != null && !c.isClosed()) {
                c.close();
            }
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void setData() {
        // Keeps the title from onCreate when the row has no title.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        initWebView();
    }

    private void initWebView() {
        webView = (DetailsWebView)findViewById(R.id.web_view);
        webView.setInteractiveTextColor(interactiveTextColor);
        // Base address is the external storage root, so relative paths in the HTML resolve there.
        webView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory() + "/",
                data.toString(), "text/html", "utf-8", null);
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
        return R.layout.device_error_activity;
    }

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
        protected void onPostExecute(Void aVoid) {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }
}
