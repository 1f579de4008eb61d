/*
 * Brings the local favorite flag on programs into line with the favorite schedule ids the server
 * holds for the current user. The config and user rows with id 0 supply the URL template and user
 * id. A GET returns JSON whose "schedules" array is collected into a set of ids. A program is
 * rewritten only where its flag disagrees with that set, and the task returns true if anything
 * changed. Any exception, such as a missing row or malformed JSON, is printed and yields false.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.ProgramModel;
import com.zalsano.nextel.models.mainmodels.UserModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchFavoriteSchedulesTask extends BaseAsyncTask<Boolean> {
    /**
     * Shared by all instances and filled once by the static block below.
     */
    private static final HashMap<String, String> httpHeaders = new HashMap<>();

    public FetchFavoriteSchedulesTask(Context context, boolean showDialog) {
        super(context, showDialog);
    }

    static {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", "860");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(
                getContext(), SQLiteDataHelper.class);

        boolean changesMade = false;
        try {
            ConfigModel conf = databaseHelper.getConfigDAO().queryForId(0);
            if (conf == null) {
                conf = databaseHelper.getConfigDAO().queryForId(0);
            }
            UserModel user = databaseHelper.getUsersDAO().queryForId(0);
            // A null conf or user throws NullPointerException here, which the catch below turns
            // into false.
            String url = conf.getUserFavoriteSchedulesUrl().replace("{Id}", user.getUserID());
            NetworkRequest networkRequest = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            String response = Network.doRequest(networkRequest).readResponse();
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("schedules");

            RuntimeExceptionDao<ProgramModel, Integer> programsDAO = databaseHelper.getProgramsDAO();

            // A set gives constant-time contains checks and collapses repeated ids.
            Set<Integer> ids = new HashSet<>();
            for (int j = 0; j < jsonArray.length(); j++) {
                ids.add(jsonArray.getInt(j));
            }

            // For example, with server ids {3, 5}: program 3, not flagged, becomes a favorite;
            // program 8, flagged, is cleared; program 5, already flagged, is neither changed nor
            // written.
            for (ProgramModel program : programsDAO.queryForAll()) {
                if (!program.isFavorite() && ids.contains(program.getId())) {
                    changesMade = true;
                    program.setFavorite(true);
                    programsDAO.createOrUpdate(program);
                } else if (program.isFavorite() && !ids.contains(program.getId())) {
                    changesMade = true;
                    program.setFavorite(false);
                    programsDAO.createOrUpdate(program);
                }
            }
            return changesMade;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
