package com.zalsano.nextel.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Calendar;
import java.util.Locale;

/**
 * Result pair: [0] and [1] are both cleared by invalid config or a time outside the event. Only
 * [0] is also cleared by enabled providers, preferences and the 45 s throttle.
 */
public class AskLocationProvidersTask extends AsyncTaskCompat<Void, Void, boolean[]> {

	private Context context;

	public AskLocationProvidersTask(Context context) {
		this.context = context;
	}

    protected Context getContext() {
        return context;
    }

    @Override
	protected boolean[] doInBackground(Void... params) {
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			boolean[] askUser = new boolean[]{true, true};
			ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
			// Latitude must be strictly within ±89, longitude within ±180, and the radius
			// positive.
			if (!(config.getEventLocationLatitude() < 89.0f && config.getEventLocationLatitude() > -89.0f &&
					config.getEventLocationLongitude() < 180.0f && config.getEventLocationLongitude() > -180.0f &&
					config.getEventAreaRadius() > 0)) {
				//We should not ask user anything and do not try turn on location provider if config has invalid values
				askUser[0] = false;
				askUser[1] = false;
			}
			
			//Check location providers, if they are enabled, we should not ask user
			LocationManager locationManager = (LocationManager) getContext().getSystemService(Activity.LOCATION_SERVICE);
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				askUser[0] = false;
			}

			//Check date and time, if we not in event time, we should not ask user and turn on location providers
			Calendar dateNowStart = Calendar.getInstance(Locale.US);
			Calendar dateNowEnd = Calendar.getInstance(Locale.US);
			try {
				dateNowStart.setTime(config.getEventDateStart());
				dateNowEnd.setTime(config.getEventDateEnd());
				// One day is added to the end so the whole last event day counts as inside the
				// event.
				dateNowEnd.add(Calendar.DAY_OF_YEAR, 1);
				Calendar gc = Calendar.getInstance(Locale.US);
				if (gc.after(dateNowEnd) || gc.before(dateNowStart)) {
					askUser[0] = false;
					askUser[1] = false;
				}
			} catch (Exception e) {
				askUser[0] = false;
				askUser[1] = false;
			}
			
			//Now do check user preferences and time we asked about it last time
			SharedPreferences sPref = ((Activity) getContext()).getPreferences(Context.MODE_PRIVATE);
			if (sPref.getBoolean("user_turned_location_on2", false)) {
				askUser[0] = false;
			}
            long timeNow = System.currentTimeMillis();
			// The prompt is shown at most once per 45,000 ms (45 s).
			if (timeNow < sPref.getLong("time_user_asked_turn_on_location2", 0L) + 45000L) {
				askUser[0] = false;
			}
            if (askUser[0]) {
                // The time is stored only when the user will actually be asked, so a suppressed
                // prompt does not restart the throttle.
                sPref.edit().putLong("time_user_asked_turn_on_location2", timeNow).commit();
            }
			
			return askUser;
		} finally {
			if (dbHelper != null) {
				// Balances getHelper above, even when a check throws.
				OpenHelperManager.releaseHelper();
			}
		}
	}

}
