/*
 * Posts a rating for a schedule item as JSON {"id", "rate"} to the rating URL from the stored
 * config. The result is OK only for a 2xx response. Exceptions add error code "0" and a generic
 * error string. The database helper is released in finally.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SendScheduleRatingTask extends BaseAsyncTask<RequestResult> {

    private int rating;
    private int id;
    /**
     * This is an instance map, not a static one. It is filled inside doInBackground on every run,
     * and because the same three keys are overwritten, repeated runs do not grow it.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    public SendScheduleRatingTask(Context context, int rating, int id) {
        super(context, true);
        this.rating = rating;
        this.id = id;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this.getContext(), SQLiteDataHelper.class);
        ConfigModel config;
        try {
            config = dbHelper.getConfigDAO().queryForId(0);
            RequestResult requestResult = new RequestResult();
            // The status starts as ERROR. Only a 2xx answer turns it into OK.
            requestResult.setStatus(RequestResult.Status.ERROR);

            try {
                JSONObject jsonData = new JSONObject();

                jsonData.put("id", this.id);
                jsonData.put("rate", this.rating);

                // The headers are set just before the request is built, so they are in place on
                // every run of this task.
                httpHeaders.put("Accept", "json");
                httpHeaders.put("Content-Type", "application/json");
                httpHeaders.put("EO-Event-Code", "860");

                NetworkRequest request = new NetworkRequest(config.getSendScheduleRatingUrl(), null, NetworkRequest.Method.POST, httpHeaders);
                request.setData(jsonData.toString());

                NetworkResponse response = Network.doRequest(request);
                int responseCode = response.getResponseCode();
                // For example, 201 turns the result OK. A 404 leaves it ERROR without error
                // fields.
                if (responseCode >= 200 && responseCode < 300) {
                    requestResult.setStatus(RequestResult.Status.OK);
                }

            } catch (Exception e) {
                // A null config or a network failure lands here.
                e.printStackTrace();
                requestResult.setStatus(RequestResult.Status.ERROR);
                requestResult.setResponse("error_code", "0");
                requestResult.setResponse("error_string", "Something went wrong");
            }

            return requestResult;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
