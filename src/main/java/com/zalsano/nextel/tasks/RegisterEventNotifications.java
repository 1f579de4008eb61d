/*
 * Registers or removes this device for push notifications of one account code, on a background
 * thread. The config row with id 0 supplies the base link, the device id comes from app-private
 * shared preferences, and the mode picks either a POST with a JSON body or a DELETE with a query
 * parameter. The task's Boolean result is true only when the server answers with a 2xx code.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.util.Log;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterEventNotifications extends BaseAsyncTask<Boolean> {

    public enum Mode {
        SET, DELETE
    }

    private Mode mode;
    private String eventCode;

    public RegisterEventNotifications(Context context, Mode mode, String eventCode) {
        super(context);
        this.mode = mode;
        this.eventCode = eventCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper helper;
        try {
            // The helper is released as soon as the config row is read, because nothing after that
            // needs the database.
            helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            ConfigModel configModel;
            try {
                configModel = helper.getConfigDAO().queryForId(0);
            } finally {
                if (helper != null) OpenHelperManager.releaseHelper();
            }

            HashMap<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("EO-Event-Code", "860");
            httpHeaders.put("Deny-Cache", "true");
            httpHeaders.put("Account-Code", eventCode);
            httpHeaders.put("Accept", "json");
            httpHeaders.put("Content-Type", "application/json");


            // A missing config row leaves configModel null, and the resulting NullPointerException
            // lands in the catch below, which gives false.
            String url = String.format("%s/account", configModel.getNotificationsRegisterLink());

            NetworkRequest request;
            // An empty string is used when no device id has been stored under this key.
            String regId = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE).getString("GCM regId2", "");

            // Any mode other than SET, including null, falls to the DELETE branch.
            if (mode == Mode.SET) {
                request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                JSONObject data = new JSONObject();
                data.put("deviceId", regId);
                request.setData(data.toString());
            } else {
                request = new NetworkRequest(String.format("%s?deviceId=%s", url, regId), null, NetworkRequest.Method.DELETE, httpHeaders);
            }

            NetworkResponse response = Network.doRequest(request);

            Log.i("PUSH", String.format("responseCode: %d, deviceId: %s, eventCode: %s", response.getResponseCode(), regId, eventCode));

            // Integer division keeps only the hundreds digit, so 204 / 100 = 2 gives true and 301
            // / 100 = 3 gives false.
            return response.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
