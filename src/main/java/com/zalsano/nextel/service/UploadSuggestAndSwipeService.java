package com.zalsano.nextel.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.MMUserRatingsModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.utils.ActivityUnits;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service for polling DB and uploading suggestion/swipes last results to server if required or any
 * other reason (i.e. recharge alarm etc.)
 */
public class UploadSuggestAndSwipeService extends IntentService {
    public static final String TAG = "UploadSuggest";

    /**
     * Start source sent as a string extra under this key. A missing or unknown value is handled
     * like START_SOURCE_MANUAL.
     */
    public static final String ARG_START_SOURCE = "start_source";
    public static final String START_SOURCE_ALARM = "alarm";
    public static final String START_SOURCE_INET_CHANGE = "inet_change";
    public static final String START_SOURCE_MANUAL = "manual";
    public static final String START_SOURCE_STARTAPP = "application_start";


	/***************************************************************************************
     * 		INSTANCE PART 
     ***************************************************************************************
	*/
    public UploadSuggestAndSwipeService() {
        super("UploadSuggestAndSwipeResultsService");
    }
    
	/***************************************************************************************
     * 		SERVICE PART 
     ***************************************************************************************
	*/

    @Override
    protected void onHandleIntent(Intent intent) {
        // calculate arguments
        boolean doWork = false;
        // Every branch below overwrites this placeholder, so -1 never reaches rechargeAlarm().
        long rechargeAlarm = -1;
        String startSource = null;
        if (intent.getExtras() != null) {
            startSource = intent.getExtras().getString(ARG_START_SOURCE);
        }

        // ensure that start source is not null
        if (startSource == null) {
            startSource = "";
        }

        // Only the alarm and manual sources upload right away. inet_change and application_start
        // only schedule the alarm, and the alarm then does the upload.
        if (startSource.equals(START_SOURCE_ALARM)) {
            Log.i(TAG, "Starting service - alarm");
            doWork = true;
            // 2 * 60 * 1000 = 120000 ms, which the recharge log shows as 120 seconds.
            rechargeAlarm = 2 * 60 * 1000; // 2 minutes
        } else if (startSource.equals(START_SOURCE_INET_CHANGE)) {
            Log.i(TAG, "Starting service - inet_change");
            rechargeAlarm = 12 * 1000;      // just let it wait for planned alarm
        } else if (startSource.equals(START_SOURCE_STARTAPP)) {
            Log.i(TAG, "Starting service - application_start");
            rechargeAlarm = 30 * 1000;      // just let it wait for planned alarm
        } else if (startSource.equals(START_SOURCE_MANUAL)) {
            Log.i(TAG, "Starting service - manual");
            doWork = true;
            rechargeAlarm = 20 * 1000;
        } else {
            Log.i(TAG, "Starting service from undefined source. Treating as MANUAL");
            doWork = true;
            rechargeAlarm = 20 * 1000;
        }

        // now do work
        if (doWork) {
            Log.e(TAG, "Need to check and upload - do work");
            // When nothing is left, the method returns without recharging, so polling stops until
            // the next start of the service.
            int notProcessed = doWork();
            if (notProcessed == 0) {
                // nothing left - no need to recharge alarm
                Log.i(TAG, "Nothing was left after work been done");
                return;
            } else {
                Log.e(TAG, "Something was left after finishing work");
            }
        }

        // recharge alarm
        rechargeAlarm(rechargeAlarm);
    }

    /**
     * timeToWait is in milliseconds and is added to the wall clock (RTC_WAKEUP), so the device is
     * woken if it is asleep.
     */
    private void rechargeAlarm(long timeToWait) {
        // calculate and log
        Log.w(TAG, String.format("Recharge alarm for %d seconds", timeToWait / 1000));

        // create intent
        String actionName = ActivityUnits.buildCustomIntentAction(getApplicationContext(), "ACTION_UPLOAD_SUGGEST_AND_SWIPE_ALARM");
        // The action and request code 0 are the same on every call, so the same PendingIntent is
        // matched each time.
        Intent intentToFire = new Intent(actionName);

        // create pending intent
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, PendingIntent
                .FLAG_UPDATE_CURRENT);

        // obtain alarm manager and cancel previous alarm intent
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means at most one upload alarm is pending; a new recharge replaces the
        // old one.
        alarmManager.cancel(alarmIntent);

        // start a new alarm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, set() may be deferred and batched by the system, so setExact() is
            // needed to keep the requested delay.
            alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + timeToWait, alarmIntent);
        } else {
            alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + timeToWait, alarmIntent);
        }
    }

    /**
     * Do planned work - obtain committed but not yet uploaded objects from DB and send them to server
     * @return - number of not processed objects
     */
    private int doWork() {
        // preserve variable
        int result = 0;

        // get db helper
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getApplicationContext(), SQLiteDataHelper.class);
        // The return value drives the caller. 0 stops the alarm; any non-zero value recharges it.
        try {
            // process only objects that are committed state and was not yet uploaded
            List<MMUserRatingsModel> toUpload = dbHelper.getMMUserRatingsDAO().queryBuilder().where()
                    .eq("committed", true).and()
                    .eq("status_uploaded", false).query();

            Log.d(TAG, "doWork() - Num of suggestions to upload - " + toUpload.size());

            // get out of here if nothing to do
            if (toUpload.size() == 0) {
                // An empty queue returns 0, so the caller will not recharge the alarm.
                return 0;
            }

            // do not attempt to call server if network is not available
            if (!Network.isNetworkAvailable(getApplicationContext())) {
                Log.e(TAG, "doWork() - Network is unavailable - abort the work");
                // The full count is returned so the alarm is recharged and the upload is retried
                // later.
                return toUpload.size();
            }

            // prepare array with objects for sending
            JSONArray jData = new JSONArray();
            JSONObject jItem;
            for (MMUserRatingsModel m : toUpload) {
                jItem = new JSONObject();
                // One entry per row, e.g. [{"id":42,"state":<like status value>}].
                jItem.put("id", m.getOtherUserId().getId());
                jItem.put("state", m.getLikeStatus().getApiJsonValue());
                jData.put(jItem);
            }

            // get config
            ConfigModel config = dbHelper.getConfigDAO().queryForId(0);

            // create URL that target our API to send data
            int currentUserId;
            try {
                // If the parse fails or a NullPointerException occurs, 0 is returned, which stops
                // the alarm. The rows stay not uploaded until a later start picks them up.
                currentUserId = Integer.parseInt(NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO()));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Oooops!");
                e.printStackTrace();
                return 0;
            } catch (NullPointerException e) {
                Log.e(TAG, "Looks lik there is no logged in user");
                e.printStackTrace();
                return 0;
            }

            // if there is no logged in user defined treat all as uploaded
            if (currentUserId == -1) {
                Log.e(TAG, "There is definitely no logged in user");
                return 0;
            }
            // The "{userId}" placeholder in the configured URL is replaced, e.g.
            // ".../users/{userId}/rate" becomes ".../users/17/rate".
            String apiUrl = config.getApiSwipeUserRate().replace("{userId}", Integer.toString(currentUserId));

            // prepare headers
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "json");
            headers.put("EO-Event-Code", "860");

            // prepare request
            Log.d(TAG, "doWork() - Data for uploading: " + jData.toString());
            Log.d(TAG, "doWork() - URL for API: " + apiUrl);
            NetworkRequest req = new NetworkRequest(apiUrl, null, NetworkRequest.Method.POST, headers);
            req.setData(jData.toString());

            // run the request
            NetworkResponse nResp = Network.doRequest(req);
            int respCode = nResp.getResponseCode();
            // Any 2xx code counts as success.
            if (respCode >= 200 && respCode < 300) {
                Log.d(TAG, "Request OK. Response code - " + respCode);

                // create a list of ID for update
                int[] idsForUpdate = new int[toUpload.size()];
                for (int i = 0; i < idsForUpdate.length; i++) {
                    // Rows are keyed by the other user's id. The update pairs these ids with
                    // currentUserId.
                    idsForUpdate[i] = toUpload.get(i).getOtherUserId().getId();
                }

                // set all selected items as uploaded
                int numUpdated = dbHelper.getPreparedQueries().setUploadedForSuggestions(currentUserId, idsForUpdate);
                // Rows the update did not mark stay pending. For example, 5 sent and 3 updated
                // gives 2, and the alarm is recharged.
                Log.d(TAG, "doWork() - Number actually updated items in the DB = " + numUpdated);

                // return the number of items that were not updated in the DB
                result = idsForUpdate.length - numUpdated;
            } else {
                // read server response
                Log.e(TAG, "Request error. Response code - " + nResp.getResponseCode());
                String sResp = nResp.readResponse();
                Log.d(TAG, "doWork() - Server response: " + sResp);

                // process error
                JSONObject jResp = new JSONObject(sResp);
                // The error body is parsed as JSON. A non-JSON body throws and ends in the catch
                // below with result 1.
                if (!jResp.isNull("error_id")) {
                    int erroId = jResp.getInt("error_id");
                    String reqId = jResp.optString("request_id");
                    String message = jResp.optString("text");
                    Log.e(TAG, String.format("Server returned error! errorID=%d;  request ID: %s;  message: %s", erroId, reqId, message));
                }

                // indicate that all items was not processed
                result = toUpload.size();
            }
        } catch (Exception e) {
            Log.e(TAG, "OOOps! Something goes wrong!");
            e.printStackTrace();
            // Any non-zero value is enough to recharge the alarm; it is not the real count.
            result = 1;
        } finally {
            if (dbHelper != null) {
                // Pairs with getHelper() above and runs on every return path.
                OpenHelperManager.releaseHelper();
            }
        }

        // return result
        return result;
    }	// end of doWork
}
