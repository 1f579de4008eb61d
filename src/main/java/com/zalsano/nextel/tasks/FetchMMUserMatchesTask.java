/*
 * Refreshes the stored matches for the current user and returns the matched user ids. The user id
 * comes from the first execute argument, or from NetworkingUtils.ensureSelfUserExist when that
 * argument is absent or not positive. When the network is available, the matched-users endpoint is
 * queried: each returned id is upserted as a match row, and rows for ids no longer returned are
 * deleted. The ids are then always read back from the local table through selectMatchedUsers, so
 * an offline run or a non-2xx response still returns the stored list. Any exception yields an
 * empty list.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.MMUserMatchesModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class FetchMMUserMatchesTask extends AsyncTaskCompat<Integer, Void, List<Integer>> {
    public static final String TAG = "FetchMMUserMatches";
    private Context mContext;
    /**
     * Only held so that getObjectToPass can return it; this class does not read it.
     */
    private Object objToPass;

    public FetchMMUserMatchesTask(Context context, Object objToPass) {
        mContext = context;
        this.objToPass = objToPass;
    }

    public Object getObjectToPass() {
        return objToPass;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "FetchMMUserMatchesTask#onPreExecute()");
    }

    @Override
    protected final List<Integer> doInBackground(Integer... params) {
        int thisUserId;
        if (params.length > 0 ){
            thisUserId = params[0];
        } else {
            // -1 marks a missing argument and sends control to the lookup below.
            thisUserId = -1;
        }

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
        try {
            if (thisUserId <= 0) {
                thisUserId = Integer.parseInt(NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO()));
            }
            // If the lookup also gives no positive id, the exception is caught by the outer catch,
            // and the caller receives an empty list.
            if (thisUserId <= 0) {
                Log.e(TAG, "No ID for current logged in user");
                throw new IllegalStateException();
            }
            if (Network.isNetworkAvailable(mContext)) {
                ConfigModel mConfig = dbHelper.getConfigDAO().queryForId(0);

                String requestUrl = mConfig.getApiSwipeMatchedUsers();
                requestUrl = requestUrl.replace("{userId}", Integer.toString(thisUserId));
                Log.d(TAG, String.format("Getting list of matches for the user %d. URL=%s", thisUserId, requestUrl));

                HashMap<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Accept", "json");
                httpHeaders.put("EO-Event-Code", "860");

                NetworkResponse nResp = Network.doRequest(new NetworkRequest(requestUrl, null, NetworkRequest.Method.GET, httpHeaders));
                int respCode = nResp.getResponseCode();
                // Only a 2xx response is parsed. Any other status leaves the local rows untouched.
                if (respCode >= 200 && respCode < 300) {
                    String response = nResp.readResponse();
                    Log.i(TAG, String.format("Matches for user %d: %s", thisUserId, response));

                    JSONArray respObj = new JSONArray(response);
                    Integer[] mmIds = new Integer[respObj.length()];
                    for (int i = 0; i < mmIds.length; i++) {
                        mmIds[i] = respObj.getInt(i);
                    }

                    MMUserMatchesModel model;
                    // For each returned id, a row counts as new when none exists yet or the
                    // existing one is still new. For example, a match already stored with isNew
                    // false stays not new after the upsert.
                    for (int i : mmIds) {
                        List<MMUserMatchesModel> matchesModels = dbHelper.getMMUserMatchesDAO()
                                .queryBuilder().where()
                                    .eq("this_user", thisUserId)
                                    .and()
                                    .eq("other_user", i)
                                .query();

                        dbHelper.getMMUserMatchesDAO().createOrUpdate(
                                model = new MMUserMatchesModel(thisUserId, i, (matchesModels.isEmpty() || matchesModels.get(0).isNew()))
                        );
                    }

                    // An empty array deletes nothing, so an empty response keeps every stored
                    // match. Otherwise, rows for this user whose other_user is not among the
                    // returned ids are removed.
                    if (mmIds.length != 0) {
                        DeleteBuilder<MMUserMatchesModel, String> delBuilder = dbHelper.getMMUserMatchesDAO().deleteBuilder();
                        delBuilder.where().eq("this_user", thisUserId).and().notIn("other_user", mmIds);
                        delBuilder.delete();
                    }
                }
            }

            // 3 is only the initial capacity; the list grows with the cursor.
            List<Integer> userIds = new ArrayList<>(3);
            Cursor c = dbHelper.getPreparedQueries().selectMatchedUsers(thisUserId, "M.other_user");
            try {
                if (c.moveToFirst()) {
                    do {
                        // Column 0 is the single selected column, M.other_user.
                        userIds.add(c.getInt(0));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }

            return userIds;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
