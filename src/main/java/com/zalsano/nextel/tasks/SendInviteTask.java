/*
 * Posts a meeting invitation as JSON to the invitations URL from the stored config, with the
 * author's id put into the URL. It returns true only when the server answers with a 2xx code. Any
 * exception in building or sending the request is logged and yields false. The database helper is
 * released in finally.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendInviteTask extends BaseAsyncTask<Boolean> {
    private String title;
    private String from;
    private String till;
    private int[] invitedIds;
    private int locationId;
    private String authorId;

    private static final HashMap<String, String> httpHeaders = new HashMap<>();
    static {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "860");
    }

    public SendInviteTask(Context context, String title, String from, String till, int[] invitedIds, int locationId, String authorId) {
        super(context, true);
        this.title = title;
        this.from = from;
        this.till = till;
        this.invitedIds = invitedIds;
        this.locationId = locationId;
        this.authorId = authorId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this.getContext(), SQLiteDataHelper.class);
        ConfigModel config;
        try {
            config =dbHelper.getConfigDAO().queryForId(0);
            // Stays false unless a 2xx response is received. Every caught exception keeps it
            // false.
            boolean result = false;
            try {
                JSONObject jsonData = new JSONObject();

                // A null or empty title leaves the "title" key out of the body.
                if (!TextUtils.isEmpty(title)) {
                    jsonData.put("title", title);
                }

                jsonData.put("from", from);
                jsonData.put("till", till);
                JSONArray jsonArray = new JSONArray();
                // An empty array sends "invitedIds": []. A null array throws here, and the catch
                // below turns that into a false result.
                for (int id : invitedIds) {
                    jsonArray.put(id);
                }
                jsonData.put("invitedIds", jsonArray);

                // -1 marks "no location", and the "location-id" key is then left out. Any other
                // value, including 0, is sent.
                if (locationId != -1) {
                    jsonData.put("location-id", locationId);
                }

                // Replaces every literal "{userId}" in the configured URL with authorId. A null
                // authorId or a null URL throws, which ends with false.
                String url = config.getNetworkingInvitationsUrl().replace("{userId}", authorId);
                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                request.setData(jsonData.toString());

                NetworkResponse response = Network.doRequest(request);
                int responseCode = response.getResponseCode();

                // For example, 201 returns true. A 400 returns false without the response body
                // being read.
                if (responseCode >= 200 && responseCode < 300) {
                    result = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
