/*
 * Either uploads the local user's profile image or looks up an existing user by code, on a
 * background thread, and turns the server reply into a RequestResult. doInBackground opens the
 * database helper, reads the config row with id 0, and passes it to one of two request builders
 * chosen by the registration flag. Both builders return a JSONObject, and its error_id field
 * decides the outcome. The static header map is shared by every instance and by both requests, and
 * the helper is released in a finally block on every path out of doInBackground.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.RegistrationData;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class RegisterUserPrivateTask extends BaseAsyncTask<RequestResult> {

    /**
     * Built once in the static block below and passed unchanged to both kinds of request.
     */
    private final static HashMap<String, String> httpHeaders;

    private RegistrationData data;
    private boolean registration;
    private String deviceId;

    static {
        httpHeaders = new HashMap<>();
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", "860");
    }

    /**
     * Initialize registering user task.
     *
     * @param context      application context
     * @param data         user data
     * @param registration {@code true} to register new user, {@code false} to return existing
     */
    public RegisterUserPrivateTask(Context context, RegistrationData data, boolean registration) {
        super(context, true);
        this.data = data;
        this.registration = registration;
        // The device id is read once, at construction, so a value stored later is not seen by this
        // task; it is an empty string when nothing is stored.
        this.deviceId = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("GCM regId2", "");
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        SQLiteDataHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            // Only the request phase below has a catch. A failure while getting the helper or
            // querying config leaves the method as an exception, and the finally still releases
            // the helper.
            ConfigModel config = helper.getConfigDAO().queryForId(0);

            RequestResult result = new RequestResult();
            JSONObject response;
            try {
                // ensureSelfUserExist is called only on the registration path and inside the
                // catch, so its failures also become the generic error result.
                if (registration)
                    response = registerNewUser(data, config,
                            NetworkingUtils.ensureSelfUserExist(helper.getUsersDAO()));
                else
                    response = returnExistingUser(data, deviceId, config);

                // isNull is true both when error_id is absent and when it is JSON null, so only a
                // real value marks ERROR. For example, the empty object built for a 2xx reply
                // passes through with no fields set on result.
                if (!response.isNull("error_id")) {
                    result.setStatus(RequestResult.Status.ERROR);
                    result.setResponse("error_string", response.optString("text"));
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();

                result.setStatus(RequestResult.Status.ERROR);
                result.setResponse("error_code", "0");
                result.setResponse("error_string", "Something went wrong");

                return result;
            }

            return result;
        } finally {
            if (helper != null) OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Sends PUT request updating the user image from {@code data}.
     *
     * @param data   user information
     * @param config application config
     * @param userId id of the user to update
     */
    private JSONObject registerNewUser(RegistrationData data, ConfigModel config, String userId) throws Exception {
        JSONObject json = new JSONObject();

        File file;
        // Without a logo URI an empty imageBase64 is sent. With one, a failure while scaling or
        // encoding leaves the key out entirely, and the request is still sent.
        if (data.getLogoUri() != null) {
            file = new File(data.getLogoUri().getPath());

            try {
                ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(
                        file, 400, 400);

                Log.w("RegisterUserTask", "Image scaled: " + scaledImage.getScaledOptions() + " times");

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The scaled bitmap is re-encoded as JPEG at quality 75 whatever the source
                // format, and these bytes are then Base64-encoded.
                scaledImage.getScaledBitmap().compress(Bitmap.CompressFormat.JPEG, 75, stream);
                byte[] buffer = stream.toByteArray();
                Log.w("RegisterUserTask", "Size of byte array: " + String.valueOf(buffer.length));


                json.put("imageBase64", Base64.encodeToString(buffer, Base64.DEFAULT));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            json.put("imageBase64", "");
        }

        String url;
        NetworkRequest.Method method;
        // The {id} placeholder in the configured URL template is replaced with the user id, so for
        // user 42 the text {id} becomes 42.
        url = config.getMbUserUpdateImage().replace("{id}", userId);
        method = NetworkRequest.Method.PUT;

        NetworkRequest request = new NetworkRequest(url, null, method, httpHeaders);
        request.setData(json.toString());
        NetworkResponse response = Network.doRequest(request);

        JSONObject jsonResult;
        // Any 2xx reply yields an empty object, so the body is not read. Any other code must carry
        // a JSON body, or the JSONException is caught in doInBackground.
        if (response.getResponseCode() / 100 == 2) {
            jsonResult = new JSONObject();
        } else {
            String resultString = response.readResponse();

            jsonResult = new JSONObject(resultString);
        }
        return jsonResult;
    }


    /**
     * Sends POST request for existing user returning by {@code data}.
     *
     * @param data     user information
     * @param deviceId push registration id of the device
     * @param config   application config
     */
    private JSONObject returnExistingUser(RegistrationData data, String deviceId, ConfigModel config) throws Exception {
        JSONObject json = new JSONObject();
        json.put("code", data.getCode());
        json.put("deviceId", deviceId);

        // The body is parsed whatever the status code, and the error_id check in doInBackground is
        // what separates success from failure.
        NetworkRequest request = new NetworkRequest(config.getMbUserRegisterUrl(), null, NetworkRequest.Method.POST, httpHeaders);
        request.setData(json.toString());
        NetworkResponse response = Network.doRequest(request);

        String resultString = response.readResponse();

        return new JSONObject(resultString);
    }

    /**
     * Converts unsigned byte to int.
     *
     * @param b byte to convert
     * @return value in range 0..255
     */
    private int unsignedToBytes(byte b) {
        // Masking with 0xFF removes sign extension: byte -1 becomes 255, while byte 127 stays 127.
        return b & 0xFF;
    }
}
