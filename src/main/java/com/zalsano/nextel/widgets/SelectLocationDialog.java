/*
 * Reads the floors that have meeting locations and the locations of one floor synchronously from
 * the database, then builds two wheels and shows itself, all inside the constructor. The four
 * arrays are shared state: mFloorIds and mFloorTitles are filled once by loadFloors, while
 * mLocationIds and mLocationTitles are replaced by loadLocations each time the floor wheel
 * changes, and the OK handler reads the chosen location id from them. On OK, reportLocation
 * queries the chosen location again to build its title and floor id before passing them to the
 * listener. The constructor's order matters: data, then width, then view, then show(), since
 * show() runs onCreate, which uses vContent and mDialogWidth.
 */
package com.zalsano.nextel.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.indoors.view.SpinnerWheelAdapter;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.widgets.spinnerwheel.AbstractWheel;
import com.zalsano.nextel.widgets.spinnerwheel.OnWheelChangedListener;
import com.zalsano.nextel.widgets.spinnerwheel.WheelVerticalView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Meeting location picker shown at the bottom of the screen: one wheel with the floors that have
 * meeting locations, one with the meeting locations of the chosen floor. It shows itself when
 * created. OK reports the chosen location to the activity, which must implement
 * SelectLocationListener. A locationId or floorId of 0 means nothing chosen yet.
 */
public class SelectLocationDialog extends AlertDialog {

    public interface SelectLocationListener {
        void setSelectedLocationData(String title, int locationId, int floorId);
    }

    private SelectLocationListener mListener;
    private int mDialogWidth;
    private View vContent;
    private WheelVerticalView vFloorsSpinner;
    private WheelVerticalView vLocationsSpinner;

    private int[] mFloorIds;
    private String[] mFloorTitles;
    private int[] mLocationIds;
    private String[] mLocationTitles;

    public SelectLocationDialog(Activity activity, int themeResId, int locationId, int floorId) {
        super(activity, themeResId);
        // Checked up front, so mListener is never null when reportLocation uses it.
        if (!(activity instanceof SelectLocationListener)) {
            throw new IllegalArgumentException("Activity must implement interface");
        }
        mListener = (SelectLocationListener) activity;

        loadFloors(activity);
        // A floorId of 0, or one not in the list, starts on the first floor.
        int floorPosition = indexOf(mFloorIds, floorId);
        // With no floors, -1 is passed, so the locations wheel lists the locations of every floor.
        loadLocations(activity, mFloorIds.length > 0 ? mFloorIds[floorPosition] : -1);
        // Looked up only after loadLocations has filled mLocationIds for the starting floor.
        int locationPosition = indexOf(mLocationIds, locationId);

        // Example: if getXWindowSize returns 1080 and base_margin is 32 px, the dialog is 1048 px
        // wide.
        mDialogWidth = (int) ImageUtils.getXWindowSize(activity) - activity.getResources().getDimensionPixelSize(R.dimen.base_margin);
        vContent = createView(activity, floorPosition, locationPosition);

        // show() runs onCreate, so vContent and mDialogWidth must already be set by this point.
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(vContent);

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Anchors the dialog to the bottom edge, centred, with the width computed in the
        // constructor and a height that wraps the wheels.
        wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        wlp.width = mDialogWidth;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
    }

    private View createView(final Context context, int floorPosition, int locationPosition) {
        // Reuses the floor dialog's layout for its spinners_container and ok button.
        View view = LayoutInflater.from(context).inflate(R.layout.select_floor_dialog, null, false);
        ViewGroup spinnersContainer = (ViewGroup) view.findViewById(R.id.spinners_container);

        vFloorsSpinner = (WheelVerticalView) LayoutInflater.from(context).inflate(R.layout.spinner_wheel, spinnersContainer, false);
        // Weight 1 on both wheels splits the width equally between floors and locations.
        vFloorsSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        vFloorsSpinner.setViewAdapter(new SpinnerWheelAdapter(context, mFloorTitles));
        vFloorsSpinner.setCurrentItem(floorPosition);
        spinnersContainer.addView(vFloorsSpinner);

        vLocationsSpinner = (WheelVerticalView) LayoutInflater.from(context).inflate(R.layout.spinner_wheel, spinnersContainer, false);
        vLocationsSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        vLocationsSpinner.setViewAdapter(new SpinnerWheelAdapter(context, mLocationTitles));
        // locationPosition is 0 when the passed location is not on the starting floor.
        vLocationsSpinner.setCurrentItem(locationPosition);
        spinnersContainer.addView(vLocationsSpinner);

        // Another floor refills the locations wheel with that floor's locations.
        vFloorsSpinner.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // Runs the database query inside the change callback; the arrays it replaces are
                // the ones the OK handler reads.
                loadLocations(context, mFloorIds[newValue]);
                vLocationsSpinner.setViewAdapter(new SpinnerWheelAdapter(context, mLocationTitles));
                // Reset to the top because the previous position may be past the end of the new
                // list.
                vLocationsSpinner.setCurrentItem(0);
            }
        });

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is reported while the floor has no meeting location.
                if (mLocationIds.length > 0) {
                    // The wheel position indexes mLocationIds, which is parallel to the
                    // mLocationTitles shown in the wheel.
                    reportLocation(context, mLocationIds[vLocationsSpinner.getCurrentItem()]);
                }
                dismiss();
            }
        });
        return view;
    }

    /**
     * The title is "location, floor", read together with the location's floor.
     */
    private void reportLocation(Context context, int locationId) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Cursor cursor = null;
        try {
            cursor = dbHelper.getPreparedQueries().getOneFloorWithLocationForMeetings(Global.currentLanguage, locationId,
                    "F._id AS floor_id", "localizedLocationTitle", "localizedFloorTitle");
            // With no row the listener is not called, but the OK handler still dismisses the
            // dialog.
            if (cursor.moveToFirst()) {
                String location = cursor.getString(cursor.getColumnIndex("localizedLocationTitle"));
                String floor = cursor.getString(cursor.getColumnIndex("localizedFloorTitle"));
                // Example: location Room A and floor Level 2 give "Room A, Level 2"; an empty
                // floor title gives just "Room A".
                String title = TextUtils.isEmpty(floor) ? location : String.format("%s, %s", location, floor);
                // The floor id comes from this query, not from the floor wheel.
                mListener.setSelectedLocationData(title, locationId, cursor.getInt(cursor.getColumnIndex("floor_id")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private void loadFloors(Context context) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Cursor cursor = null;
        try {
            cursor = dbHelper.getPreparedQueries().getFloorsForMeetings(Global.currentLanguage,
                    "F._id AS floor_id", "localizedFloorTitle");
            // Both arrays are sized by the row count, so ids and titles stay parallel and index
            // the floors wheel directly.
            mFloorIds = new int[cursor.getCount()];
            mFloorTitles = new String[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                // Columns are found by name, using the aliases given in the projection above.
                mFloorIds[i] = cursor.getInt(cursor.getColumnIndex("floor_id"));
                mFloorTitles[i] = cursor.getString(cursor.getColumnIndex("localizedFloorTitle"));
                i++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Released in finally so each getHelper is paired with one release even when the query
            // throws.
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * A floorId of -1 (no floor) lists meeting locations on every floor.
     */
    private void loadLocations(Context context, int floorId) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Cursor cursor = null;
        try {
            cursor = dbHelper.getPreparedQueries().getLocationsForMeetings(Global.currentLanguage, floorId,
                    "L._id AS location_id", "localizedLocationTitle");
            // New arrays, sized by this query's row count, replace the previous floor's instead of
            // being refilled.
            mLocationIds = new int[cursor.getCount()];
            mLocationTitles = new String[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                mLocationIds[i] = cursor.getInt(cursor.getColumnIndex("location_id"));
                mLocationTitles[i] = cursor.getString(cursor.getColumnIndex("localizedLocationTitle"));
                i++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Position of id in ids, or 0 when it is not there (including the "nothing chosen" 0).
     */
    private static int indexOf(int[] ids, int id) {
        // Returns the first match. Example: ids {5, 7} with id 7 give 1; id 9 gives 0.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return 0;
    }
}
