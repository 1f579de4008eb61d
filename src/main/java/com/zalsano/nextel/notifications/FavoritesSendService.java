/*
 * Uploads the user's favorite message ids and registers the push registration id with the server,
 * once per install, in the background. Each start command launches a FavoritesSendTask unless no
 * registration id is stored, the "favoritesSent2" flag is already set, or an earlier task is still
 * running. The command then reschedules or cancels the repeating alarm that restarts this service
 * through FavoritesAlarmReceiver. The task posts favorites first and registration second, and
 * stops at the first failed post. On success it sets the flag so later starts skip the work, and
 * on failure it calls launchAlarm again.
 */
package com.zalsano.nextel.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.MMBasemodel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesSendService extends Service {

    /**
     * Last started send task. performSend checks it, so a start that arrives while one is still
     * running does not launch a second task.
     */
    private FavoritesSendTask mSendTask = null;

    /**
     * Alarm interval in minutes. Nothing here assigns it, so it stays 0 and every launchAlarm call
     * cancels the alarm.
     */
    private int mRate = 0;
    private AlarmManager mAlarmManager;

    @Override
    public void onCreate() {
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        performSend();
        launchAlarm(mRate);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until the next explicit start.
        return Service.START_NOT_STICKY;
    }

    private void launchAlarm(int rate) {
        Intent intentToFire = new Intent(FavoritesAlarmReceiver.ACTION_SEND_FAVORITES_ALARM);
        // Request code 0 and the same action make this match the PendingIntent of an earlier
        // alarm, so cancel reaches that alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);
        if (rate > 0) {
            int alarmType = AlarmManager.ELAPSED_REALTIME;
            // Converts minutes to milliseconds. A rate of 5 gives 5 * 60 * 1000 = 300000 ms, used
            // for both the first delay and the interval. ELAPSED_REALTIME does not wake a sleeping
            // device.
            long timeToRefresh = SystemClock.elapsedRealtime() +
                    rate * 60 * 1000;
            mAlarmManager.setRepeating(alarmType, timeToRefresh,
                    rate * 60 * 1000, alarmIntent);
        } else {
            mAlarmManager.cancel(alarmIntent);
            alarmIntent.cancel();
        }
    }

    private void performSend() {
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String regId = preferences.getString("GCM regId2", "");
        boolean favoritesSent = preferences.getBoolean("favoritesSent2", false);

        // Sends only when a registration id is stored, the success flag is unset, and no earlier
        // task is still running.
        if (!TextUtils.isEmpty(regId) &&
                !favoritesSent &&
                (mSendTask == null ||
                        mSendTask.getStatus().equals(AsyncTask.Status.FINISHED))) {

            mSendTask = new FavoritesSendTask(this);
            // From Honeycomb on, execute() runs tasks one at a time on a shared queue, so the
            // thread pool keeps this send from waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, regId);
            } else {
                mSendTask.execute(regId);
            }
        }
    }

    private class FavoritesSendTask extends AsyncTask<String, Void, Boolean> {

        private Context context;

        private FavoritesSendTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The helper is reference counted, and the finally block releases it on every path,
            // including early returns and exceptions.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
                    SQLiteDataHelper.class);
            try {
                HashMap<String, String> headers = new HashMap<>(1);
                headers.put("Accept", "json");
                headers.put("Content-Type", "application/json");

                // Save favorites messages
                String eventCode = "860";
                headers.put("EO-Event-Code", eventCode);

                // A "-1" result means no own user id is known. The favorites upload is then
                // skipped, but registration still runs without a user-id.
                String userID = NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO());
                if (!"-1".equals(userID)) {
                    ConfigModel configModel = dbHelper.getConfigDAO().queryForAll().get(0);
                    String url = configModel.getMbUserFavoritesUrl();
                    // Fills the {id} placeholder of the configured URL template with the user's
                    // id.
                    url = url.replace("{id}", userID);

                    NetworkRequest request = new NetworkRequest(url,
                            null,
                            NetworkRequest.Method.POST, headers);

                    JSONObject dataJSON = new JSONObject();

                    JSONArray messages = new JSONArray();
                    // Collects the ids of favorite top-level messages (parent_msg_id -1) from both
                    // message tables into one array.
                    List<? extends MMBasemodel> favMsgs = dbHelper.getMessageMbDAO().queryBuilder().where().eq("favorite", true)
                            .and().eq("parent_msg_id", -1).query();
                    for (MMBasemodel msg : favMsgs) {
                        messages.put(msg.getId());
                    }

                    favMsgs = dbHelper.getMessageOtherDAO().queryBuilder().where().eq("favorite", true)
                            .and().eq("parent_msg_id", -1).query();
                    for (MMBasemodel msg : favMsgs) {
                        messages.put(msg.getId());
                    }
                    dataJSON.put("favoriteMessages", messages);

                    request.setData(dataJSON.toString());

                    NetworkResponse networkResponse = Network.doRequest(request);
                    // Integer division keeps only the status class: 201 / 100 = 2 passes, while
                    // 404 / 100 = 4 returns false before registration is attempted.
                    if (networkResponse.getResponseCode() / 100 != 2) {
                        return false;
                    }
                }

                // Update push regId

                String url = dbHelper.getConfigDAO().queryForId(0).getNotificationsRegisterLink();
                String userId = NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO());

                NetworkRequest request = new NetworkRequest(url,
                        null,
                        NetworkRequest.Method.POST, headers);

                JSONObject dataJSON = new JSONObject();
                // params[0] is the stored registration id that performSend passes as the only
                // argument.
                dataJSON.put("registration-id", params[0]);
                dataJSON.put("platform-id", 1);
                dataJSON.put("device-os", Build.VERSION.RELEASE);
                if (!"-1".equals(userId)) {
                    dataJSON.put("user-id", userId);
                }
                request.setData(dataJSON.toString());

                NetworkResponse networkResponse = Network.doRequest(request);
                return networkResponse.getResponseCode() / 100 == 2;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            // Reached only after an exception, so any thrown error counts as an unsent result.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the flag makes every later performSend skip the work. On failure,
            // launchAlarm is called with mRate.
            if (result) {
                getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
                        .putBoolean("favoritesSent2", true)
                        .commit();
            } else {
                launchAlarm(mRate);
            }
        }
    }
}
