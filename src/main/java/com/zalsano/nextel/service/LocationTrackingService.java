/*
 * Periodically checks whether the device is inside a configured event area and broadcasts the
 * result. Starts arrive through startIt with a start type. onStartCommand uses that type and the
 * time since the last run to decide whether to check now, and it re-arms a single exact wake-up
 * alarm. A check runs on a private worker thread: it waits for fixes that the network and GPS
 * listeners add to lock-guarded lists on the main thread, picks one fix and compares it with the
 * event area. Results go back to a main-thread handler, which broadcasts the area state, stops the
 * service for that start id and, once the event has ended, cancels the alarm.
 */
package com.zalsano.nextel.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.utils.ActivityUnits;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class LocationTrackingService extends Service {

    /**
     * Accepted values of the start type extra; startIt rejects any other value, and onStartCommand
     * treats a missing extra as START_TYPE_MANUAL.
     */
    public static final int START_TYPE_MANUAL = 1;
    public static final int START_TYPE_ALARM = 2;
    public static final int START_TYPE_SCREEN_ON = 3;
    public static final int START_TYPE_SCREEN_OFF = 4;

    private static final String ARG_START_TYPE = "start_type";

    /**
     * Minimum spacing between checks: 90 s while the screen is off, 30 s while it is on or after a
     * manual start. Each value serves both as the alarm delay and as the threshold compared with
     * the time since the last run.
     */
    private static final long LOCATION_TRACKING_INTERVAL_LONG = 1000 * 90;
    private static final long LOCATION_TRACKING_INTERVAL_SHORT = 1000 * 30;
    private static final long mLocationTrackingIntervalLong = LOCATION_TRACKING_INTERVAL_LONG;
    private static final long mLocationTrackingIntervalShort = LOCATION_TRACKING_INTERVAL_SHORT;

    /**
     * Minimum time between two GPS sessions, measured from the stored last GPS start. When GPS is
     * the only provider, it is 20 min by night and 7 min by day; when the network provider is also
     * enabled, it is always 20 min.
     */
    private static final long GPS_PROTECTION_INTERVAL_NIGHT = 1000 * 60 * 20;
    private static final long GPS_PROTECTION_INTERVAL_DAY = 1000 * 60 * 7;
    private static final long mGpsProtectionIntervalHight = GPS_PROTECTION_INTERVAL_NIGHT;
    private static final long mGpsProtectionIntervalDay = GPS_PROTECTION_INTERVAL_DAY;

    /**
     * Codes for the main-thread result handler: stop and keep the alarm, stop and cancel the
     * alarm, or broadcast an area result.
     */
    private static final int MSG_RESULT_COMPLETE_RELAUNCH = 1;
    private static final int MSG_RESULT_COMPLETE_NORELAUNCH = 2;
    private static final int MSG_RESULT_LOCATION_UPDATE = 3;

    /**
     * Keys in the service's private preferences; these values outlive the process, unlike the
     * static fields below.
     */
    private static final String SKEY_EVER_STARTED_MANUALLY = "ever_started_manually";
    private static final String SKEY_LAST_TIME_GPS_USED = "last_time_gps_used";
    private static final String SKEY_PREVIOUSLY_IN_AREA = "was_previously_in_area";

    private static final String TAG = "LocationTrackingService";

    /**
     * Static, so these keep their values across service instances in one process but reset in a
     * new process. A reset value of 0 makes timeElapsed huge, so the next screen event runs a
     * check at once; mLastDelay keeps the repeat interval that alarm starts reuse.
     */
    private static long mLastTimeServiceWasExecuted = 0;
    private static long mLastDelay = LOCATION_TRACKING_INTERVAL_SHORT;

    /**
     * Set in onCreate on the main thread and read from code posted to or running on the worker
     * thread.
     */
    private volatile ServiceWorkerHandler mWorkerHandler;
    private volatile ServiceResultHandler mResultHandler;
    private volatile Looper mWorkerLooper;

    private SharedPreferences mPrefs;
    /**
     * Guards both sample lists, because the listeners add to them on the main thread while the
     * worker thread clears and reads them.
     */
    private final Object lockerLocationData = new Object();
    private final List<Location> mNetLocations = new ArrayList<>(20);
    private final List<Location> mGpsLocations = new ArrayList<>(20);

    /**
     * Only onLocationChanged acts: each network fix is appended so the worker's polling loop can
     * see it.
     */
    private LocationListener mNetworkListener = new LocationListener() {

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG,  "-------> Location sample: " + printLocation(location));
            synchronized (lockerLocationData) {
                mNetLocations.add(location);
            }
        }

    };

    /**
     * Same as the network listener, but fills the GPS list.
     */
    private LocationListener mGpsListener = new LocationListener() {

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG,  "-------> Location sample: " + printLocation(location));
            synchronized (lockerLocationData) {
                mGpsLocations.add(location);
            }
        }

    };

    // ----==== <Logic> ====----

    public static void startIt(Context ctx, int startType) {
        // Validation runs in the caller, so a bad start type throws there instead of reaching the
        // service.
        if (startType != START_TYPE_ALARM && startType != START_TYPE_MANUAL &&
                startType != START_TYPE_SCREEN_ON && startType != START_TYPE_SCREEN_OFF)
            throw new IllegalArgumentException("Bad start type argument for service");
        ctx.startService(new Intent(ctx, LocationTrackingService.class).putExtra(ARG_START_TYPE, startType));
    }

    // ----==== </Logic> ====----

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(TAG, "onCreate()");
        // Results are handled on the main looper, so stopSelf and broadcasts run there, while the
        // blocking check runs only on the worker thread created next.
        mResultHandler = new ServiceResultHandler(this, Looper.getMainLooper());
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        mWorkerLooper = thread.getLooper();
        mWorkerHandler = new ServiceWorkerHandler(mWorkerLooper);
        mPrefs = getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean needExecute = false;
        // A null intent skips every branch and leaves needExecute false, so the service only
        // stops.
        if (intent != null) {
            boolean everStartedManually = mPrefs.getBoolean(SKEY_EVER_STARTED_MANUALLY, false);
            long timeElapsed = System.currentTimeMillis() - mLastTimeServiceWasExecuted;
            int startType = intent.getIntExtra(ARG_START_TYPE, START_TYPE_MANUAL);
            switch (startType) {
                case START_TYPE_ALARM: {
                    Log.e(TAG, "---> Start from ALARM. timeElapsed=" + timeElapsed);
                    needExecute = true;
                    // Each alarm is one-shot, so an alarm start always runs a check and re-arms
                    // with mLastDelay, the repeat interval chosen by the last manual or screen
                    // start.
                    rechargeAlarmWithTheLastDelay();
                    break;
                }
                case START_TYPE_MANUAL: {
                    Log.e(TAG, "---> Start MANUALLY. timeElapsed=" + timeElapsed);
                    needExecute = true;
                    // Until this flag is set, screen events neither run checks nor arm alarms.
                    mPrefs.edit().putBoolean(SKEY_EVER_STARTED_MANUALLY, true).commit();
                    rechargeAlarmManager(mLocationTrackingIntervalShort, mLocationTrackingIntervalShort);
                    break;
                }
                case START_TYPE_SCREEN_ON: {
                    Log.e(TAG, "---> Start from SCREEN ON. timeElapsed=" + timeElapsed);
                    if (everStartedManually) {
                        // Example: the screen turns on 10000 ms after the last run, so no check
                        // runs and the alarm is set 20000 ms ahead, keeping the 30 s spacing. At
                        // 30000 ms or later, the check runs now and the alarm is set a full 30 s
                        // ahead.
                        if (timeElapsed >= mLocationTrackingIntervalShort) {
                            needExecute = true;
                            rechargeAlarmManager(mLocationTrackingIntervalShort, mLocationTrackingIntervalShort);
                        } else rechargeAlarmManager(mLocationTrackingIntervalShort - timeElapsed, mLocationTrackingIntervalShort);
                    }
                    break;
                }
                case START_TYPE_SCREEN_OFF: {
                    Log.e(TAG, "---> Start from SCREEN OFF. timeElapsed=" + timeElapsed);
                    if (everStartedManually) {
                        // Same rule with the 90 s interval: a screen-off event 60000 ms after the
                        // last run sets the alarm 30000 ms ahead without a check.
                        if (timeElapsed >= mLocationTrackingIntervalLong) {
                            needExecute = true;
                            rechargeAlarmManager(mLocationTrackingIntervalLong, mLocationTrackingIntervalLong);
                        } else rechargeAlarmManager(mLocationTrackingIntervalLong - timeElapsed, mLocationTrackingIntervalLong);
                    }
                    break;
                }
            }
        }
        if (needExecute) {
            // Stamped when the run is queued, not when it finishes, so the spacing is measured
            // between queued runs.
            mLastTimeServiceWasExecuted = System.currentTimeMillis();
            Message msg = mWorkerHandler.obtainMessage();
            // The start id travels with the message so the completion can call stopSelf for
            // exactly this start.
            msg.arg1 = startId;
            msg.obj = intent;
            mWorkerHandler.sendMessage(msg);
        } else {
            // Stops through the worker queue, so a check that is still running ends first.
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mResultHandler.sendMessage(mResultHandler.obtainMessage(MSG_RESULT_COMPLETE_RELAUNCH, startId, 0, null));
                }
            });
        }
        // The system does not recreate the service after killing it; only a later startIt call
        // starts it again.
        return START_NOT_STICKY;
    }

    private void rechargeAlarmWithTheLastDelay() {
        rechargeAlarmManager(mLastDelay, mLastDelay);
    }

    /**
     * Every call builds the same PendingIntent (request code 0, same action), so cancel removes
     * the previous alarm and at most one stays pending. mLastDelay takes repeatInterval, not
     * delay, so the next alarm start re-arms with the full interval.
     */
    private void rechargeAlarmManager(long delay, long repeatInterval) {
        mLastDelay = repeatInterval;
        Log.d(TAG, "---> Recharge alarm. Initial del = " + delay + "  |  Repeat interval" + repeatInterval);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(
            ActivityUnits.buildCustomIntentAction(getApplicationContext(), "ACTION_LOCATION_TRACKING_ALARM")),
            PendingIntent.FLAG_UPDATE_CURRENT
        );
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent);
        // From API 19, plain set may be deferred and batched, so setExact is used there; both
        // variants wake the device because of RTC_WAKEUP.
        if(Build.VERSION.SDK_INT >= 19) am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmIntent);
        else am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmIntent);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy()");
        // Quitting the looper ends the worker thread, and messages still queued on it are dropped.
        mWorkerLooper.quit();
    }

    // ----========---- Internal logic ----========----

    private boolean onHandleServiceIteration() {
        boolean result = false;
        Log.i(TAG, "---=== Start handling ===---");
        try {
            // The config row with id 0 holds the event dates, area and notification texts; the
            // helper is released in the finally block on every path, including the early returns.
            ConfigModel config = OpenHelperManager.getHelper(this, SQLiteDataHelper.class).getConfigDAO().queryForId(0);
            result = true;
            if (config.getEventDateStart() != null && config.getEventDateEnd() != null) {

                // The start date is truncated to local midnight, so the event counts from the
                // start of its first day.
                Calendar startPoint = new GregorianCalendar();
                startPoint.setTime(config.getEventDateStart());
                startPoint.set(Calendar.HOUR_OF_DAY, 0);
                startPoint.set(Calendar.MINUTE, 0);
                startPoint.set(Calendar.SECOND, 0);
                startPoint.set(Calendar.MILLISECOND, 0);
                startPoint.getTimeInMillis();

                // Example: an end time of 15:00 is truncated to 00:00 of that day, and the added
                // day moves it to 00:00 of the next day.
                Calendar endPoint = new GregorianCalendar();
                endPoint.setTime(config.getEventDateEnd());
                endPoint.set(Calendar.HOUR_OF_DAY, 0);
                endPoint.set(Calendar.MINUTE, 0);
                endPoint.set(Calendar.SECOND, 0);
                endPoint.set(Calendar.MILLISECOND, 0);
                // the event lasts until the end of its last day
                endPoint.setTimeInMillis(endPoint.getTimeInMillis() + 1000 * 60 * 60 * 24);

                Calendar nowPoint = new GregorianCalendar();

                // Before the start, no fix is taken and the result stays true, so alarms keep
                // coming until the event begins.
                if (nowPoint.before(startPoint)) {
                    Log.d(TAG, "Event not yet started");
                } else if (nowPoint.after(endPoint)) {
                    result = false;
                    Log.e(TAG, "Event has been finished");
                } else {
                    LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
                    boolean hasNet = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    boolean hasGps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean isNetOn = false;
                    boolean isGpsOn = false;
                    long minAcuringTime = 0;
                    long timeoutValue;
                    // 0 when GPS was never used, so the first GPS check is never held back by the
                    // protection interval.
                    long timeLastGpsOn = mPrefs.getLong(SKEY_LAST_TIME_GPS_USED, 0);
                    // Each check starts from fresh samples, not the fixes of an earlier check.
                    synchronized (lockerLocationData) {
                        mNetLocations.clear();
                        mGpsLocations.clear();
                    }

                    if (!hasNet && !hasGps) {
                        Log.e(TAG, "No location providers available");
                        return true;
                    } else if (hasNet && !hasGps) {
                        Log.d(TAG, "Only network provider");
                        // Updates every 500 ms with no distance filter, delivered on the main
                        // looper so the listener runs there while this thread polls.
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, mNetworkListener, Looper.getMainLooper());
                        isNetOn = true;
                        timeoutValue = 90000; //90 sec
                    } else if (hasGps && !hasNet) {
                        Log.d(TAG, "Only GPS provider");

                        // Example: at 14:00 with GPS last started 5 min ago, the 7 min day
                        // interval applies and the check is skipped with 120000 ms left; at 23:00,
                        // the 20 min interval applies instead.
                        long gpsProtectionInterval = mGpsProtectionIntervalHight;
                        //daytime hours from 9:00 to 19:59
                        if (nowPoint.get(Calendar.HOUR_OF_DAY) > 8 && nowPoint.get(Calendar.HOUR_OF_DAY) < 20)
                            gpsProtectionInterval = mGpsProtectionIntervalDay;
                        if (nowPoint.getTimeInMillis() - timeLastGpsOn < gpsProtectionInterval) {
                            Log.e(TAG, "GPS protection interval must be honored. Time left - " + (gpsProtectionInterval - (nowPoint.getTimeInMillis() - timeLastGpsOn)));
                            return true;
                        }
                        isGpsOn = true;
                        timeoutValue = 45000; //45 sec
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, mGpsListener, Looper.getMainLooper());
                        // Stamped when GPS is switched on, so the protection interval counts from
                        // the start of the session.
                        mPrefs.edit().putLong(SKEY_LAST_TIME_GPS_USED, nowPoint.getTimeInMillis()).commit();
                    } else {
                        Log.d(TAG, "Both GPS and NETWORK providers");
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, mNetworkListener, Looper.getMainLooper());
                        isNetOn = true;
                        // With the network provider present, GPS joins only if more than 20 min
                        // have passed since its last use, at any hour; otherwise the network alone
                        // gets 90 s.
                        if (nowPoint.getTimeInMillis() - timeLastGpsOn > mGpsProtectionIntervalHight) {
                            isGpsOn = true;
                            timeoutValue = 60000; //60 sec
                            // Keeps the loop running for at least 25 s, so a GPS fix can still
                            // replace an early network fix.
                            minAcuringTime = 25000;
                            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, mGpsListener, Looper.getMainLooper());
                            Log.d(TAG, "GPS is on");
                            mPrefs.edit().putLong(SKEY_LAST_TIME_GPS_USED, nowPoint.getTimeInMillis()).commit();
                        } else {
                            timeoutValue = 90000;
                            Log.e(TAG, "GPS protection interval must be honored. Time left - " + (mGpsProtectionIntervalHight - (nowPoint.getTimeInMillis() - timeLastGpsOn)));
                        }
                    }
                    Location finalLocation = null;
                    long timeSpent;
                    // Polls every 50 ms; timeSpent counts from nowPoint, which was taken before
                    // the providers were requested.
                    do {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        synchronized (lockerLocationData) {
                            if (mGpsLocations.size() > 0 || mNetLocations.size() > 0) {
                                if (hasNet && !hasGps) {
                                    // With the network provider only, the first fix ends the wait
                                    // at once.
                                    finalLocation = mNetLocations.get(0);
                                    break;
                                } else if (!hasNet && hasGps) {
                                    // With GPS only, the best of at least 4 samples is chosen; if
                                    // fewer than 4 arrive within 45 s, the result is null.
                                    if (mGpsLocations.size() >= 4)
                                        finalLocation = getBestLocation(mGpsLocations);
                                } else if (mNetLocations.size() > 0) {
                                    if (mGpsLocations.size() > 0) {
                                        List<Location> options = new ArrayList<>(mNetLocations.size() + mGpsLocations.size());
                                        options.addAll(mNetLocations);
                                        options.addAll(mGpsLocations);
                                        finalLocation = getBestLocation(options);
                                    } else finalLocation = mNetLocations.get(0);
                                }
                            }
                        }
                        timeSpent = System.currentTimeMillis() - nowPoint.getTimeInMillis();
                    } while ((finalLocation == null || (finalLocation != null && timeSpent < minAcuringTime)) && timeSpent < timeoutValue);

                    // Only listeners that were actually registered are removed, as tracked by the
                    // two flags.
                    if (isGpsOn) lm.removeUpdates(mGpsListener);
                    if (isNetOn) lm.removeUpdates(mNetworkListener);

                    if (finalLocation != null) {
                        Log.i(TAG, "Finish positioning. Location by provider - " + finalLocation.getProvider() +
                                ",  accuracy - " + Math.round(finalLocation.getAccuracy()));
                        // The event centre is wrapped in a Location whose accuracy holds the area
                        // radius, so checkLocation can add the radius to the fix's accuracy.
                        Location targLocation = new Location(LocationManager.NETWORK_PROVIDER);
                        targLocation.setLatitude(config.getEventLocationLatitude());
                        targLocation.setLongitude(config.getEventLocationLongitude());
                        targLocation.setAltitude(0);
                        targLocation.setAccuracy(config.getEventAreaRadius());

                        finalLocation.setAltitude(0);

                        // The previous state is read before it is overwritten, so the broadcast
                        // carries both sides of the transition.
                        boolean prevInArea = mPrefs.getBoolean(SKEY_PREVIOUSLY_IN_AREA, false);
                        boolean currInArea = checkLocation(finalLocation, targLocation);
                        mPrefs.edit().putBoolean(SKEY_PREVIOUSLY_IN_AREA, currInArea).commit();
                        // info notify
                        mResultHandler.sendMessage(mResultHandler.obtainMessage(
                            MSG_RESULT_LOCATION_UPDATE, currInArea ? 0xFF : 0, prevInArea ? 0xFF : 0, config));
                    } else Log.e(TAG, "No location! End by timeout.");
                }
            }
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return result;
    }

    /**
     * Network accuracy is raised by 25% before comparison, so a network fix of 40 m scores 50 and
     * loses to a GPS fix of 48 m. On a tie, the earlier entry is kept, and an empty list returns
     * null.
     */
    private Location getBestLocation(List<Location> options) {
        float bestAccuracy = Float.MAX_VALUE;
        Location optLocation = null;
        for (Location location: options) {
            float score;
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
                score = location.getAccuracy() * 1.25F;
            else score = location.getAccuracy();
            if (score < bestAccuracy) {
                bestAccuracy = score;
                optLocation = location;
            }
        }
        return optLocation;
    }

    /**
     * The fix counts as inside when its distance is below 85% of the two accuracies added
     * together; with a 30 m fix and a 200 m radius, the limit is 195.5 m.
     */
    private boolean checkLocation(Location location1, Location location2) {
        float distance = location1.distanceTo(location2);
        return distance < 0.85F * (location1.getAccuracy() + location2.getAccuracy());
    }

    private String printLocation(Location loc) {
        return String.format("[provider - %1$s,  lat=%2$.6f;  lon=%3$.6f]",
                loc.getProvider(), loc.getLatitude(), loc.getLongitude());
    }

    // ----==== <Handlers> ====----

    private final class ServiceWorkerHandler extends Handler {

        public ServiceWorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            long tStart = System.currentTimeMillis();
            boolean result = onHandleServiceIteration();
            long tEnd = System.currentTimeMillis();
            // make each iteration last at least 35 ms
            if (tEnd - tStart < 35) {
                try {
                    Thread.sleep(35 - (tEnd - tStart));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mResultHandler.sendMessage(mResultHandler.obtainMessage(
                    result ? MSG_RESULT_COMPLETE_RELAUNCH : MSG_RESULT_COMPLETE_NORELAUNCH, msg.arg1, 0, null));
        }
    }

    private final class ServiceResultHandler extends Handler {

        private Service mServ;

        public ServiceResultHandler(Service ctx, Looper looper) {
            super(looper);
            mServ = ctx;
        }

        @Override
        public void handleMessage(Message msg) {
            //msg.arg1 is a result startId that is passed to stopSelf()
            switch (msg.what) {
                // stopSelf(startId) stops the service only if no later start has arrived, so a
                // queued run keeps it alive.
                case MSG_RESULT_COMPLETE_RELAUNCH: stopSelf(msg.arg1); break;
                case MSG_RESULT_COMPLETE_NORELAUNCH: {
                    Log.e(TAG, "Stop relaunching because end of event!");
                    //stop alarm
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(mServ, 0, new Intent(
                            ActivityUnits.buildCustomIntentAction(mServ.getApplicationContext(), "ACTION_LOCATION_TRACKING_ALARM")),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    AlarmManager am = (AlarmManager)mServ.getSystemService(Context.ALARM_SERVICE);
                    am.cancel(alarmIntent);
                    mServ.stopSelf(msg.arg1);
                    break;
                }
                case MSG_RESULT_LOCATION_UPDATE: {
                    boolean currInArea = msg.arg1 > 0;
                    boolean prevInArea = msg.arg2 > 0;
                    ConfigModel config = (ConfigModel)msg.obj;
                    Log.d(TAG, "Result handler. currInArea=" + currInArea + ",  prevInArea=" + prevInArea);
                    // The broadcast carries both area flags plus the notification title, text and
                    // repeat interval from the config passed in msg.obj.
                    sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(mServ.getApplicationContext(), "ACTION_LOCATION_UPDATE"))
                        .putExtra("curr_in_range", currInArea)
                        .putExtra("prev_in_range", prevInArea)
                        .putExtra("repeated_notification_interval", config.getEventLocationNotificationRepeatInterval())
                        .putExtra("notification_text", config.getEventLocationNotificationText())
                        .putExtra("notification_title", config.getEventLocationNotificationTitle())
                    );
                    break;
                }
            }
        }
    }

    // ----==== </Handlers> ====----

}
