/*
 * Handles the tracking alarm broadcast by starting the tracking service each time, ignoring the
 * intent's action and extras.
 */
package com.zalsano.nextel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of the LOCATION_TRACKING_ALARM
 *
 * Starts {@link LocationTrackingService} service.
 *
 */
public class LocationTrackingAlarmReceiver extends BroadcastReceiver {
	public static final String ACTION_NAME_FOR_INTENT = "ACTION_LOCATION_TRACKING_ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
		LocationTrackingService.startIt(context, 2);
	}

}
