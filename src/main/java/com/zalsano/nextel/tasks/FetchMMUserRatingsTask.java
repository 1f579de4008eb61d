/*
 * Loads rating suggestions for the current user, optionally behind a progress dialog, and returns
 * them in a map keyed by the RESULT_ constants. First it stores the number of ratings ready for
 * commit. When online, it GETs the swipe user list, appending the last saved server timestamp as
 * the t parameter. It then upserts the returned id/mark pairs and asks the prepared queries to
 * remove ratings not in that list. Suggestions are then read from the local table: this user's
 * uncommitted ratings, highest first, capped at maxItemsToShow.
 */
package com.zalsano.nextel.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.MMUserRatingsModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchMMUserRatingsTask extends AsyncTaskCompat<Void, Void, Map<String, Object>> {
    /**
     * Stored in a SharedPreferences file named after this class; resetUpdateRatingsTimestamp opens
     * the same file to clear it.
     */
    private static final String PREF_LAST_TIME_RATINGS_LOADED = "load_ratings_timestamp";
    /**
     * Key for number of ratings ready for commit.
     */
    public static final String RESULT_N_COMMIT_READY = "n_commit_ready";
    /**
     * Key for suggestions to rate list.
     */
    public static final String RESULT_SUGGESTIONS = "suggestions";
    /**
     * Server call was successful.
     */
    public static final String RESULT_SUCCESS = "success";

    private Context mContext;
    private ProgressDialog mProgress;
    private SharedPreferences sPrefs;
    private boolean showProgress;
    /**
     * Passed directly to the query builder's limit() for the suggestions list.
     */
    private long maxItemsToShow;

    /**
     * AsyncTask to fetch user ratings from server.
     *
     * @param context Context.
     * @param maxItemsToShow Limit number of ratings to show.
     * @param showProgress True: show progress dialog.
     */
    public FetchMMUserRatingsTask(Context context, int maxItemsToShow, boolean showProgress) {
        mContext = context;
        // Mode 0 is Context.MODE_PRIVATE.
        sPrefs = mContext.getSharedPreferences(FetchMMUserRatingsTask.class.getName(), 0);
        this.showProgress = showProgress;
        this.maxItemsToShow = maxItemsToShow;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            showProgress();
        }
    }

    @Override
    protected final Map<String, Object> doInBackground(Void... params) {
        // On success the map holds all three RESULT_ keys; the catch below writes all three with
        // default values.
        Map<String, Object> ret = new HashMap<>(2);

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
        try {
            int thisUserId = Integer.parseInt(NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO()));
            // Computed before any network work; if a later step throws, the catch replaces it with
            // 0.
            ret.put(RESULT_N_COMMIT_READY, dbHelper.getPreparedQueries().getNReadyForCommitSuggestions(thisUserId));

            if (Network.isNetworkAvailable(mContext)) {
                String requestUrl;
                ConfigModel mConfig = dbHelper.getConfigDAO().queryForId(0);
                requestUrl = mConfig.getApiSwipeUserList();
                requestUrl = requestUrl.replace("{userId}", Integer.toString(thisUserId));

                HashMap<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Accept", "json");
                httpHeaders.put("EO-Event-Code", "860");

                // For example, a saved value "12345" turns the URL into url?t=12345. An empty
                // saved value adds no parameter.
                if (sPrefs.contains(PREF_LAST_TIME_RATINGS_LOADED)) {
                    String lastTime = sPrefs.getString(PREF_LAST_TIME_RATINGS_LOADED, "");
                    if (!TextUtils.isEmpty(lastTime)) {
                        requestUrl = String.format("%s?t=%s", requestUrl, lastTime);
                    }
                }

                NetworkResponse nResp = Network.doRequest(new NetworkRequest(requestUrl, null, NetworkRequest.Method.GET, httpHeaders));
                int respCode = nResp.getResponseCode();
                if (respCode >= 200 && respCode < 300) {
                    // The header is cut at its first '.', so "12345.678" becomes "12345".
                    String timeStamp = nResp.connection.getHeaderField("EO-Timestamp");
                    if (!TextUtils.isEmpty(timeStamp)) {
                        int spaceIndex = timeStamp.indexOf(".");
                        if (spaceIndex != -1) {
                            timeStamp = timeStamp.substring(0, spaceIndex);
                        }
                    }

                    // Saved with a synchronous commit before the body is read. An empty value is
                    // stored as is, and the check above then sends no t on the next run.
                    sPrefs.edit().putString(PREF_LAST_TIME_RATINGS_LOADED, timeStamp).commit();

                    String response = nResp.readResponse();

                    JSONArray respObj = new JSONArray(response);

                    List<MMUserRatingsModel> updRatings = new ArrayList<>(respObj.length());
                    for (int i = 0; i < respObj.length(); i++) {
                        JSONObject jRating = respObj.getJSONObject(i);

                        // An entry that lacks an int id or mark is skipped on its own instead of
                        // failing the whole response.
                        try {
                            MMUserRatingsModel rating = new MMUserRatingsModel(
                                    thisUserId,
                                    jRating.getInt("id"),
                                    jRating.getInt("mark"));
                            updRatings.add(rating);
                        } catch (JSONException ignored) { }
                    }

                    dbHelper.getPreparedQueries().createOrUpdateRatingInstances(updRatings);

                    // Receives the same parsed list that was just upserted, so skipped entries are
                    // not part of it.
                    dbHelper.getPreparedQueries().removeNotNeededUserRatings(thisUserId, updRatings);
                }
            }

            // Fetch suggestions list from DB.
            List<MMUserRatingsModel> suggestions = dbHelper.getMMUserRatingsDAO().queryBuilder().orderBy("rating", false).limit(maxItemsToShow).where()
                    .eq("this_user", thisUserId).and().eq("committed", false)
                    .query();

            ret.put(RESULT_SUGGESTIONS, suggestions);
            ret.put(RESULT_SUCCESS, true);
        } catch (Exception e) {
            // Callers can read all three keys without null checks, because failure fills them with
            // an empty list, 0 and false.
            ret.put(RESULT_SUGGESTIONS, new ArrayList<>());
            ret.put(RESULT_N_COMMIT_READY, 0);
            ret.put(RESULT_SUCCESS, false);
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return ret;
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        dismissProgress();
    }

    @Override
    protected void onCancelled(Map<String, Object> result) {
        // The dialog is dismissed both on normal completion and on cancellation.
        dismissProgress();
    }

    private void showProgress() {
        // Any dialog already held by this task is dismissed first, so the task never leaves an
        // earlier one showing.
        dismissProgress();
        mProgress = new ProgressDialog(mContext, R.style.ProgressDialog);
        mProgress.show();
        mProgress.setContentView(R.layout.load_dialog);
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog cancels the task with interruption. mProgress is cleared
                // here, so the later dismissProgress from onCancelled does nothing.
                FetchMMUserRatingsTask.this.cancel(true);
                mProgress = null;
            }
        });
    }

    private void dismissProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Static, so the timestamp can be cleared without a task instance. The next run then requests
     * the full list without t.
     */
    public static void resetUpdateRatingsTimestamp(Context context) {
        context.getSharedPreferences(FetchMMUserRatingsTask.class.getName(), 0)
                .edit().remove(PREF_LAST_TIME_RATINGS_LOADED).commit();
    }
}
