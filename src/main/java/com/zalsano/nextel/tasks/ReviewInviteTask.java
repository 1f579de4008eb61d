/*
 * Accepts or declines a networking invitation on the server and, on a 2xx reply, copies the change
 * into the local database. The returned JSON is wrapped in an updated/deleted structure and passed
 * to DiffUpdateTask.fetchPrograms, and then the stored invitation row gets its new state. The
 * task's Boolean result is true only when the request succeeded and every local update finished
 * without an exception.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.InvitationModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class ReviewInviteTask extends BaseAsyncTask<Boolean> {

    private final static HashMap<String, String> httpHeaders;

    static {
        httpHeaders = new HashMap<>();
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "860");
    }

    private int invitationId;
    private int invitedId;
    private boolean isAccepted;

    public ReviewInviteTask(Context context, int invitationId, int invitedId, boolean isAccepted) {
        super(context, true);
        this.invitationId = invitationId;
        this.invitedId = invitedId;
        this.isAccepted = isAccepted;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            ConfigModel config = helper.getConfigDAO().queryForId(0);

            try {
                JSONObject data = new JSONObject();
                data.put("invitedId", invitedId);
                // 1 = accepted, 2 = declined
                data.put("state", isAccepted ? 1 : 2);

                // The {invitationId} placeholder in the configured URL is replaced with the id, so
                // for invitation 15 the text {invitationId} becomes 15.
                String url = config.getNetworkingInvitationsReview().replace("{invitationId}", String.valueOf(invitationId));
                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                request.setData(data.toString());

                NetworkResponse response = Network.doRequest(request);
                // Any status from 200 to 299 counts as success. Other codes return false without
                // touching the database.
                boolean success = response.getResponseCode() >= 200 && response.getResponseCode() < 300;

                if (success) {
                    // Direct update to SQLite
                    JSONObject json = new JSONObject(String.format("{\"updated\": [{\"fields\": %s}], " +
                            "\"deleted\": []}", response.readResponse()));
                    DiffUpdateTask.fetchPrograms(json, getContext(), helper, true);

                    // If no invitation row has this id, queryForId returns null and the setter
                    // throws. That exception, like any other after a 2xx reply, still makes the
                    // task return false.
                    InvitationModel invitationModel = helper.getInvitationsDao().queryForId(invitationId);
                    invitationModel.setState(isAccepted ? InvitationModel.State.ACCEPTED :
                            InvitationModel.State.DECLINED);
                    helper.getInvitationsDao().createOrUpdate(invitationModel);
                }

                return success;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        } finally {
            if (helper != null) OpenHelperManager.releaseHelper();
        }
    }
}
