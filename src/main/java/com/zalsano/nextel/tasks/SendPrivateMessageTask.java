/*
 * Sends a private message as a JSON POST to the private-messages URL held in the stored config.
 * The body holds the local user's id as sender, the text and the recipient id. A 201 response
 * gives OK, a 401 gives NEED_AUTH and any other code gives ERROR. An "error_id" in the error body
 * forces ERROR and copies the server's "text" into error_string. Exceptions give ERROR with error
 * code "0". The helper is released in finally.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;

import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SendPrivateMessageTask extends BaseAsyncTask<RequestResult> {
    private String text;
    private int recipientId;

    /**
     * These headers are filled once, when the class is initialised. Accept-Language is set
     * again to the current language on each request.
     */
    private static final HashMap<String, String> httpHeaders = new HashMap<>();

    static {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", "860");
        httpHeaders.put("Accept-Language", Global.currentLanguage);
    }

    public SendPrivateMessageTask(Context context, String text, int recipientId){
        super(context, true);
        this.text = text;
        this.recipientId = recipientId;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this.getContext(), SQLiteDataHelper.class);
        ConfigModel config;
        RequestResult requestResult;
        try {
            config =dbHelper.getConfigDAO().queryForId(0);
            requestResult = new RequestResult();
            // OK is the starting status and is returned unchanged on 201.
            requestResult.setStatus(RequestResult.Status.OK);

            try {
                JSONObject jsonData = new JSONObject();

                // The id returned by ensureSelfUserExist becomes the sender id in the body.
                String userID = NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO());
                jsonData.put("senderId", userID);
                jsonData.put("text", this.text);
                jsonData.put("recipientId", recipientId);

                // The request uses a per-request copy of the headers, so updating the language
                // does not touch the static map.
                HashMap<String, String> headers = new HashMap<>(httpHeaders);
                headers.put("Accept-Language", Global.currentLanguage);
                NetworkRequest request = new NetworkRequest(config.getMbPrivateMessagesListUrl(), null, NetworkRequest.Method.POST, headers);
                request.setData(jsonData.toString());

                NetworkResponse response = Network.doRequest(request);
                // Success means exactly 201. Other 2xx codes take the error branch.
                if (response.getResponseCode() == 201) {
                    return requestResult;
                } else {
                    if(response.getResponseCode() == 401){
                        requestResult.setStatus(RequestResult.Status.NEED_AUTH);
                    } else {
                        requestResult.setStatus(RequestResult.Status.ERROR);
                    }

                    // A body that is not JSON makes this throw, and the catch below then sets
                    // ERROR with error code "0". This overrides a NEED_AUTH that was set just
                    // above.
                    JSONObject respObject = new JSONObject(response.readResponse());
                    if(!respObject.isNull("error_id")){
                        requestResult.setStatus(RequestResult.Status.ERROR);
                        requestResult.setResponse("error_string", respObject.optString("text"));
                    }

                    return requestResult;
                }
            } catch(Exception e){
                e.printStackTrace();
                requestResult.setStatus(RequestResult.Status.ERROR);
                requestResult.setResponse("error_code", "0");
                requestResult.setResponse("error_string", "Something went wrong");
            }
            // Only an exception leads here, because both response branches have already returned.
            return requestResult;

        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
