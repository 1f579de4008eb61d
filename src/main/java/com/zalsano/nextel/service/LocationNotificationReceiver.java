/*
 * Posts, delays or cancels one location-based notification from in-area transitions reported by
 * location update broadcasts. Private preferences named after the class hold three values: whether
 * the device is inside the area, whether the app was started inside it, and when the last
 * notification was posted. Entering the area posts the notification, delayed to the end of the
 * repeat interval if the last post was more recent. Staying inside reposts only when the interval
 * is positive and the app was not started inside, leaving cancels the notification, and an
 * app-start broadcast inside the area sets the started flag and cancels it too. A scheduled post
 * is a runnable on a main-looper handler, tracked in one field that postNotification,
 * removeNotification and the runnable itself all update.
 */
package com.zalsano.nextel.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.MainActivity;

public class LocationNotificationReceiver extends BroadcastReceiver {
    /**
     * Actions are matched with endsWith, so any action string ending in one of these names is
     * accepted.
     */
    public static final String ACTION_APPLICATION_WAS_STARTED = "ACTION_APPLICATION_WAS_STARTED";
    public static final String ACTION_LOCATION_UPDATE = "ACTION_LOCATION_UPDATE";

    public static final String ARG_CURRENT_IN_RANGE_STATE = "curr_in_range";
    public static final String ARG_PREVIOUS_IN_RANGE_STATE = "prev_in_range";
    public static final String ARG_NOTIFICATION_TITLE = "notification_title";
    public static final String ARG_NOTIFICATION_TEXT = "notification_text";
    /**
     * Milliseconds, compared against differences of System.currentTimeMillis; a missing extra
     * reads as -1 and drops the update.
     */
    public static final String ARG_REPEATED_NOTIFICATION_INTERVAL = "repeated_notification_interval";

    private static final String SKEY_LAST_TIME_NOTIFICATION_POSTED = "last_time_notif_posted";
    private static final String SKEY_IS_IN_AREA = "is_in_area";
    private static final String SKEY_APP_STARTED_IN_AREA = "app_started_in_area";

    /**
     * One fixed id, so each post replaces the previous notification and a single cancel removes
     * it.
     */
    private static final int NOTIFICATION_ID = 501;

    /**
     * Bound to the main looper, so scheduled posts run on the UI thread whatever thread delivers
     * the broadcast.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending post, or null when none is scheduled; it is cleared on cancel and after the post
     * runs.
     */
    private Runnable mPostingRunnable;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        SharedPreferences sPref =
                context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        // Both flags default to false when nothing has been stored yet.
        boolean prevInRange = sPref.getBoolean(SKEY_IS_IN_AREA, false);
        boolean appStartedInArea = sPref.getBoolean(SKEY_APP_STARTED_IN_AREA, false);

        if (intent.getAction().endsWith(ACTION_LOCATION_UPDATE)) {
            Log.i(getClass().getSimpleName(), ACTION_LOCATION_UPDATE);
            if (intent.hasExtra(ARG_CURRENT_IN_RANGE_STATE) && intent.hasExtra(ARG_PREVIOUS_IN_RANGE_STATE)) {
                // The extra overrides the stored in-area value; the stored value is used only by
                // the app-start branch.
                prevInRange = intent.getBooleanExtra(ARG_PREVIOUS_IN_RANGE_STATE, false);
                boolean currInRange = intent.getBooleanExtra(ARG_CURRENT_IN_RANGE_STATE, false);

                long repeatedNotificationInterval =
                        intent.getLongExtra(ARG_REPEATED_NOTIFICATION_INTERVAL, -1);
                String title = intent.getStringExtra(ARG_NOTIFICATION_TITLE);
                String text = intent.getStringExtra(ARG_NOTIFICATION_TEXT);

                // A negative interval or an empty title or text ends handling with no state saved.
                if (repeatedNotificationInterval < 0 || TextUtils.isEmpty(title) || TextUtils.isEmpty(text)) {
                    return;
                }

                Log.d(getClass().getSimpleName(), "currInArea=" + currInRange + ", " +
                        " prevInArea=" + prevInRange + ", " +
                        " appStartedInArea=" + appStartedInArea);
                // Check if transition happened (e.g. from "inside" to "outside")
                if (!prevInRange && currInRange) {
                    // Outside to inside: the notification is posted at once, or delayed if the
                    // last post is more recent than the interval.
                    postNotification(context, sPref, repeatedNotificationInterval, title, text);
                } else if (prevInRange && currInRange) {
                    // Inside to inside: with an interval of 0 nothing is reposted; with 60000 and
                    // the app not started here, reposts happen at most once a minute.
                    if (repeatedNotificationInterval > 0 && !appStartedInArea) {
                        // Repeated (or basic) notification was set
                        postNotification(context, sPref, repeatedNotificationInterval, title, text);
                    }
                } else if (prevInRange && !currInRange) {
                    // By leaving the area we reset the state of this flag
                    appStartedInArea = false;
                    // Inside to outside: both the pending post and the shown notification are
                    // removed.
                    removeNotification(context);
                }

                // Update state if changed
                if (prevInRange != currInRange) {
                    // Written only when the in-area state changes, which always covers leaving, so
                    // the cleared started flag is saved then; commit writes synchronously.
                    sPref.edit().putBoolean(SKEY_IS_IN_AREA, currInRange)
                            .putBoolean(SKEY_APP_STARTED_IN_AREA, appStartedInArea)
                            .commit();
                }
            }
        } else if (intent.getAction().endsWith(ACTION_APPLICATION_WAS_STARTED)) {
            // Check if notification was posted before, than we should remove it
            if (prevInRange) {
                Log.i(getClass().getSimpleName(), ACTION_APPLICATION_WAS_STARTED + " in the area - remove notification");
                // The flag stays true until the area is left and blocks repeated posts while
                // inside.
                sPref.edit().putBoolean(SKEY_APP_STARTED_IN_AREA, true).commit();
                removeNotification(context);
            } else {
                Log.i(getClass().getSimpleName(), ACTION_APPLICATION_WAS_STARTED + " outside the area - do nothing");
            }
        }
    }

    /**
     * Any pending post is cancelled first, so at most one is scheduled at a time.
     */
    private void postNotification(Context ctx, SharedPreferences prefs, long protectionInterval, String title, String text) {
        if (mPostingRunnable != null) {
            Log.w(getClass().getSimpleName(), "Remove previously scheduled notification");
            mUiHandler.removeCallbacks(mPostingRunnable);
            mPostingRunnable = null;
        }

        // With no stored time the default is 0, so the first post is effectively immediate.
        long lastTimePosted = prefs.getLong(SKEY_LAST_TIME_NOTIFICATION_POSTED, 0);
        long currTime = System.currentTimeMillis();

        mPostingRunnable = new PostNotificationRunnable(ctx, prefs, title, text);

        if (currTime - lastTimePosted >= protectionInterval) {
            Log.d(getClass().getSimpleName(), "Post notification immediately");
            mUiHandler.post(mPostingRunnable);
        } else {
            Log.d(getClass().getSimpleName(), String.format("Schedule notification with the delay of %1$.2f seconds",
                    (protectionInterval - (currTime - lastTimePosted)) / 1000f));
            // Example: with an interval of 60000 and the last post 20000 ms ago, the delay is
            // 60000 - 20000 = 40000 ms.
            mUiHandler.postDelayed(mPostingRunnable, protectionInterval - (currTime - lastTimePosted));
        }
    }

    /**
     * Cancels both a scheduled post and the notification already shown.
     */
    private void removeNotification(Context context) {
        if (mPostingRunnable != null) {
            Log.w(getClass().getSimpleName(), "Remove previously scheduled notification");
            mUiHandler.removeCallbacks(mPostingRunnable);
            mPostingRunnable = null;
        }

        NotificationManager notificationMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(NOTIFICATION_ID);
    }

    /**
     * An inner class because it clears the outer pending-post field once it has run.
     */
    private final class PostNotificationRunnable implements Runnable {
        private Context context;
        private SharedPreferences prefs;
        private String title;
        private String text;

        public PostNotificationRunnable(Context context, SharedPreferences prefs, String title, String text) {
            this.context = context;
            this.prefs = prefs;
            this.title = title;
            this.text = text;
        }

        @Override
        public void run() {
            // Build the notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle(title);
            builder.setContentText(text);
            // Vibrate for 200 ms, pause for 300 ms, vibrate for 200 ms
            builder.setVibrate(new long[]{200, 300, 200});
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // The notification stays after a tap and goes only when removeNotification cancels it.
            builder.setAutoCancel(false);

            // Set the intent that will fire when the user taps the notification
            Intent intent = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts
            // and updates its intent.
            PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pIntent);

            // Issue notification
            NotificationManager notificationMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationMgr.notify(NOTIFICATION_ID, builder.build());

            // Save the time it was posted
            prefs.edit().putLong(SKEY_LAST_TIME_NOTIFICATION_POSTED, System.currentTimeMillis()).commit();
            // The stored time is when the post actually appeared, so a delayed post starts the
            // next interval from its own display time.
            mPostingRunnable = null;
        }
    }
}
