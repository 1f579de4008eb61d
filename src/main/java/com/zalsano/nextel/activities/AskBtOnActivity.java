/*
 * Shows a translucent screen and asks the user to turn Bluetooth on. It asks only while today
 * falls within the configured event dates, and at most once until clearAlreadyAskedForBt resets
 * the flag. askingForBt tells other code the prompt is in progress; alreadyAskedForBt tells it the
 * prompt was already tried. onCreate reads the config row in a background task, and onPostExecute
 * then either finishes or launches the system enable request. That request's result finishes the
 * activity.
 */
package com.zalsano.nextel.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AskBtOnActivity extends Activity {
	
	public static final String ARGUMENT_SERVICE_NAME_TO_LAUNCH = "service_class_name";
	private static final int REQUEST_ENABLE_BT = 101;
	
	private boolean resultIsOk = false;
	
	private String serviceClassName;
	
	private static boolean alreadyAskedForBt = false;
	
	private static boolean askingForBt = false;
	
	private AsyncTaskCompat<Void, Void, Boolean> mInitTask;
	
	public static boolean isAskingForBt() {
		return askingForBt;
	}
	
	public static boolean wasAlreadyAskedForBt() {
		return alreadyAskedForBt;
	}
	
	public static void clearAlreadyAskedForBt() {
		alreadyAskedForBt = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A repeat launch finishes at once and leaves askingForBt unchanged.
		if(alreadyAskedForBt) {
			finish();
		}
		else {
			// The flag is set before the date check, so a launch outside the event window also
			// counts as asked.
			alreadyAskedForBt = true;
			askingForBt = true;
			
			try {
				// getExtras() is null when the intent has no extras. The resulting
				// NullPointerException falls back to an empty name.
				serviceClassName = getIntent().getExtras().getString(ARGUMENT_SERVICE_NAME_TO_LAUNCH);
			} catch(NullPointerException e) {
				serviceClassName = "";
			}
			
			mInitTask = new AsyncTaskCompat<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {	
					SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(AskBtOnActivity.this, SQLiteDataHelper.class);
					try {
						ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
						// A missing start or end date places no date limit, so the prompt is
						// shown.
						if(config.getEventDateStart() == null || config.getEventDateEnd() == null) {
							return true;
						}
						
						Calendar c = new GregorianCalendar();
						c.setTime(config.getEventDateStart());
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						c.set(Calendar.MILLISECOND, 0);
						// This recomputes the instant from the fields just set; the returned value
						// is unused.
						c.getTimeInMillis();
						Calendar start = c;
						
						c = new GregorianCalendar();
						c.setTime(config.getEventDateEnd());
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						c.set(Calendar.MILLISECOND, 0);
						// Moves end to the midnight after the end date, so the whole last day is
						// inside the window. An end on day D gives an end at 00:00 of day D+1.
						c.setTimeInMillis(c.getTimeInMillis() + 24 * 60 * 60 * 1000);
						Calendar end = c;
						
						c = new GregorianCalendar();
						
						// Both comparisons are strict, so exactly midnight of the start day is
						// outside the window.
						if(c.after(start) && c.before(end)) {
							return true;
						}
						
						return false;
					} finally {
						// Released even when the query throws.
						OpenHelperManager.releaseHelper();
					}
				}
				
				@Override
				protected void onPostExecute(Boolean debug) {
					if(!debug) {
						finish();
					}
					else {
						View view = new View(AskBtOnActivity.this);
						// An alpha of 0x45 over black gives a light dim behind the system dialog.
						view.setBackgroundColor(0x45000000);
						
						setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
					}
				}
			};
			mInitTask.safeExecute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				// The outcome is stored for onDestroy, and the activity closes whether or not
				// Bluetooth was enabled.
				resultIsOk = resultCode == RESULT_OK;
				finish();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Reset on every destroy, including the early-finish path in onCreate.
		askingForBt = false;
		
		if(mInitTask != null) mInitTask.cancel(true);
		
		if(resultIsOk) {
		}
	}
}
