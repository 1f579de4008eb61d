/*
 * Sends a contact message as a JSON POST to the send-email URL held in the stored config (row 0).
 * The body carries the name, email, message text and recipient. The result is a RequestResult
 * whose status is OK only for a 2xx response. The database helper is acquired at the start and
 * released in finally on every path.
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

public class SendEmailTask extends BaseAsyncTask<RequestResult> {
    private String name;
    private String email;
    private String message;
    private String recipient;

    /**
     * The map is static and filled once when the class is initialised. Every instance sends the
     * same map.
     */
    private static final HashMap<String, String> httpHeaders = new HashMap<>();
    static {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", "860");
    }

    public SendEmailTask(Context context, String name, String email, String message, String recipient){
        super(context, true);
        this.name = name;
        this.email = email;
        this.message = message;
        this.recipient = recipient;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this.getContext(), SQLiteDataHelper.class);
        ConfigModel config;
        try {
            // This read sits outside the inner catch. If it fails, the exception leaves the method
            // once the finally block has released the helper.
            config =dbHelper.getConfigDAO().queryForId(0);
            RequestResult requestResult = new RequestResult();
            // The status starts as ERROR. Only a 2xx answer below makes it OK.
            requestResult.setStatus(RequestResult.Status.ERROR);
            try {
                JSONObject jsonData = new JSONObject();

                jsonData.put("name", this.name);
                jsonData.put("email", this.email);
                jsonData.put("message", this.message);
                jsonData.put("recipient", this.recipient);

                // If the config row is null, this line throws. The inner catch then returns ERROR
                // with error code "0".
                NetworkRequest request = new NetworkRequest(config.getSendEmail(), null, NetworkRequest.Method.POST, httpHeaders);
                request.setData(jsonData.toString());

                NetworkResponse response = Network.doRequest(request);
                int responseCode = response.getResponseCode();

                // For example, 200 or 204 gives OK. A 301 or 500 stays ERROR, with no error fields
                // set.
                if (responseCode >= 200 && responseCode < 300) {
                    requestResult.setStatus(RequestResult.Status.OK);
                }

            } catch(Exception e){
                e.printStackTrace();
                requestResult.setStatus(RequestResult.Status.ERROR);
                // Only the exception path adds error_code and error_string. A plain non-2xx answer
                // carries the status alone.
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
