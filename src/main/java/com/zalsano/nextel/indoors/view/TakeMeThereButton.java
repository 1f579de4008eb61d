/*
 * Button view that finds which indoor locations belong to an exhibitor or program and starts
 * indoor navigation to one of them. Location data arrives either directly through setIndoorsData
 * or from a background database query started by initLocationsAsync. That query fills mLocations
 * and hides the button when nothing was found. A click with one location calls
 * IndoorsController.goToLocation for it, while several locations go as ids to the selector
 * listener, which can later call openFloorMapActivity. The controller's onStart and onComplete
 * callbacks show a progress bar and disable the button while it works.
 */
package com.zalsano.nextel.indoors.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.provider.BaseColumns;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.indoors.IndoorsController;
import com.zalsano.nextel.indoors.model.IndoorsLocationData;
import com.zalsano.nextel.indoors.task.AsyncTaskCompat;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TakeMeThereButton extends LinearLayout implements IndoorsController.OnIndoorsControllerListener {

    private static final String TAG = "TakeMeThereButton";

    public interface OnStartLocationSelectorListener {

	/**
	 * Receives all location ids currently held, in the map's key order, only when more than one is
	 * available.
	 */
	public void onStartSelectorActivity(ArrayList<Integer> locationIds);

    }

    private ImageView vIcon;
    private TextView vText;
    private ProgressBar vProgress;
    private OnStartLocationSelectorListener mOpenLocationSelectorListener;

    /**
     * Location id to indoor data; null until set or loaded, and null again after a cancelled load.
     */
    private Map<Integer, IndoorsLocationData> mLocations;
    /**
     * Prevents a second query while one runs; cleared when the query finishes or is cancelled, or
     * when data is set directly.
     */
    private boolean locationsIsBeingInitialized;

    private String parentInstanceName;
    /**
     * Handed to the indoors controller through getActionBarColor.
     */
    public int actionBarColor;

    public void setOnStartLocationSelectorListener(OnStartLocationSelectorListener listener) {
	mOpenLocationSelectorListener = listener;
    }

    public void setActionBarColor(int actionBarColor) {
	this.actionBarColor = actionBarColor;
    }

    public TakeMeThereButton(Context context) {
	super(context);
	init();
    }

    public TakeMeThereButton(Context context, AttributeSet attrs) {
	super(context, attrs);
	init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TakeMeThereButton(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init();
    }

    private void init() {
	setOrientation(HORIZONTAL);
	setBackgroundColor(Color.WHITE);
	LayoutInflater.from(getContext()).inflate(R.layout.btn_take_me_there, this, true);
	setGravity(Gravity.CENTER_VERTICAL);

	vIcon = (ImageView) findViewById(R.id.icon);
	vText = (TextView) findViewById(R.id.text);
	vProgress = (ProgressBar) findViewById(R.id.progress);
	vProgress.setVisibility(View.GONE);

	setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Clicks do nothing unless the context is an Activity and at least one location is known;
		// with several locations and no selector listener nothing happens either.
		if (getContext() instanceof Activity && mLocations != null && mLocations.size() > 0) {
		    ArrayList<Integer> ids = new ArrayList<Integer>(mLocations.keySet());
		    if (mLocations.size() == 1) {
			openFloorMapActivity(ids.get(0));
		    } else if (mOpenLocationSelectorListener != null) {
			mOpenLocationSelectorListener.onStartSelectorActivity(ids);
		    }
		}
	    }
	});
    }

    public void openFloorMapActivity(int locationId) {
	// Reads mLocations, so data must be set or loaded first; an id without indoor data only shows
	// a toast.
	IndoorsLocationData indoorsData = mLocations.get(locationId);
	if (indoorsData != null) {
	    IndoorsController.getInstance().goToLocation(getContext(), indoorsData, this);
	} else {
	    Toast.makeText(getContext(), R.string.indoors_not_available_for_location, Toast.LENGTH_SHORT).show();
	}
    }

    public void setTextColor(int color) {
	vText.setTextColor(color);
    }

    public void setIconDrawableWithIntrinsicBoundsAndMargin(Drawable dr, int toTextMargin) {
	if (dr != null) {
	    vIcon.setImageDrawable(dr);
	    // The cast assumes the icon's parent is this LinearLayout; the right margin sets the gap
	    // between icon and text.
	    final LinearLayout.LayoutParams layoutParams = (LayoutParams) vIcon.getLayoutParams();
	    layoutParams.rightMargin = toTextMargin;
	    invalidate();
	}
    }

    public void setParentInstanceLocalizedName(String name) {
	// Copied onto each loaded IndoorsLocationData as its exhibitor name, so it must be set before
	// initLocationsAsync to take effect.
	parentInstanceName = name;
    }

    /**
     * Should be used to initialize and maintain data for many buttons used
     * together. If instance is responsible for a single instance, consider
     * using {@link #initLocationsAsync(Class, int)}
     * 
     * @param data
     */
    public void setIndoorsData(Map<Integer, IndoorsLocationData> data) {
	locationsIsBeingInitialized = false;
	mLocations = data;
	// Visibility follows the entry count; for example, an empty map hides the button.
	setVisibility(data.size() > 0 ? VISIBLE : GONE);
    }

    public void initLocationsAsync(Class instanceClass, int instanceId) {
	// The flag and the view updates in the task callbacks are only touched on the UI thread, which
	// this check enforces.
	if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
	    // Calls made while a query runs are dropped, including their instance arguments.
	    if (!locationsIsBeingInitialized) {
		locationsIsBeingInitialized = true;
		new SelectIndoorsLocationTask(getContext(), instanceClass, instanceId) {
		    protected void onPostExecute(java.util.Map<Integer, IndoorsLocationData> result) {
			locationsIsBeingInitialized = false;
			mLocations = result;
			setVisibility(result != null && result.size() > 0 ? VISIBLE : GONE);
		    };

		    protected void onCancelled(java.util.Map<Integer, IndoorsLocationData> result) {
			locationsIsBeingInitialized = false;
			mLocations = null;
			setVisibility(GONE);
		    };
		}.safeExecute();
	    }
	} else {
	    throw new IllegalStateException("This can be called only from the UI thread");
	}
    }

    /**
     * Inner class so it can read parentInstanceName; the constructor maps the instance class to a
     * type code, or -1 for anything other than exhibitors and programs.
     */
    private class SelectIndoorsLocationTask extends AsyncTaskCompat<Void, Void, Map<Integer, IndoorsLocationData>> {

	private static final int INSTANCE_TYPE_PROGRAMM = 2;
	private static final int INSTANCE_TYPE_EXHIBITOR = 1;
	private int instanceType;
	private Context mContext;
	private int instanceId;

	@SuppressWarnings("rawtypes")
	public SelectIndoorsLocationTask(Context context, Class instanceClass, int instanceId) {
	    if (ExhibitorModel.class.equals(instanceClass)) {
		instanceType = INSTANCE_TYPE_EXHIBITOR;
	    } else if (ProgramModel.class.equals(instanceClass)) {
		instanceType = INSTANCE_TYPE_PROGRAMM;
	    } else {
		instanceType = -1;
	    }
	    mContext = context;
	    this.instanceId = instanceId;
	}

	@Override
	protected Map<Integer, IndoorsLocationData> doInBackground(Void... params) {
	    Map<Integer, IndoorsLocationData> result;
	    // Unsupported classes give null, which onPostExecute turns into a hidden button.
	    if (instanceType < 0) {
		result = null;
	    } else {
		// The helper obtained here is released in the outer finally, after the cursors are closed.
		SQLiteDataHelper helper = (SQLiteDataHelper) OpenHelperManager.getHelper(mContext);
		try {
		    Set<Integer> locationIDs = null;
		    switch (instanceType) {
		    case INSTANCE_TYPE_EXHIBITOR:
			locationIDs = getLocationIdsForExhibitor(helper, instanceId);
			break;
		    case INSTANCE_TYPE_PROGRAMM:
			ProgramModel prog = helper.getProgramsDAO().queryForId(instanceId);
			// A program contributes at most one location id, and an empty set when the program or
			// its location is missing.
			locationIDs = new HashSet<Integer>(1);
			if (prog != null && prog.getLocation() != null) {
			    locationIDs.add(prog.getLocation().getId());
			}
		    }
		    List<IndoorsLocationData> indoors = helper.getPreparedQueries().getIndoorDataForLocations(locationIDs);
		    Log.d(TAG, "Number of locations with valid Indoo.rs references - " + indoors.size());
		    result = new HashMap<Integer, IndoorsLocationData>();
		    // Keyed by location id, so a later entry with the same id replaces an earlier one.
		    for (IndoorsLocationData idr : indoors) {
			idr.setExhibitorName(parentInstanceName);
			result.put(idr.getLocationId(), idr);
		    }
		    // A second query fetches localized titles only for ids that had indoor data and writes
		    // each title into the matching entry.
		    Cursor c = helper.getPreparedQueries().locationsByIds(Global.currentLanguage, result.keySet(), BaseColumns._ID, "localizedLocationTitle");
		    try {
			if (c.moveToFirst()) {
			    do {
				int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
				result.get(id).setLocationName(c.getString(c.getColumnIndex("localizedLocationTitle")));
			    } while (c.moveToNext());
			}
		    } finally {
			c.close();
		    }
		} finally {
		    OpenHelperManager.releaseHelper();
		}
	    }
	    return result;
	}

	@SuppressLint("UseSparseArrays")
	private Set<Integer> getLocationIdsForExhibitor(SQLiteDataHelper helper, int exhibitorId) {
	    Set<Integer> locationIDs = new HashSet<Integer>();
	    // The id column is qualified with the L alias in the query but read back by its plain
	    // name.
	    Cursor cursor = helper.getPreparedQueries().getLocationsForExhibitor(Global.currentLanguage, exhibitorId, -1, false, String.format("L.%s", BaseColumns._ID));
	    try {
		// Builds a bracketed, comma-separated id list only for the debug log, such as [4, 7].
		StringBuilder sb = new StringBuilder("[");
		if (cursor.moveToFirst()) {
		    do {
			int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			locationIDs.add(id);
			if (sb.length() > 1) {
			    sb.append(", ");
			}
			sb.append(id);
		    } while (cursor.moveToNext());
		}
		sb.append(']');
		Log.d(TAG, "Exhibitor - " + exhibitorId + "; locations=" + sb.toString());
	    } finally {
		cursor.close();
	    }
	    return locationIDs;
	}

    };

    // ======================================
    // ======== WORKFLOW LISTENER ===========
    // ======================================

    @Override
    public void onStart() {
	// The button stays disabled while the controller runs, so repeated clicks cannot start another
	// goToLocation.
	vProgress.setVisibility(View.VISIBLE);
	setEnabled(false);
    }

    @Override
    public void onComplete(boolean success) {
	vProgress.setVisibility(View.GONE);
	setEnabled(true);
	// A service that refused to connect (a refused licence) or a building that did not load.
	if (!success) {
	    Toast.makeText(getContext(), R.string.indoors_error_bounding_service, Toast.LENGTH_SHORT).show();
	}

    }

    @Override
    public int getActionBarColor() {
	return actionBarColor;
    }

}
