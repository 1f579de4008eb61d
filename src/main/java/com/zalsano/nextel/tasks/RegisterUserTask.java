/*
 * Registers a new user, edits the current one, or looks up an existing user by code, then stores
 * the server-issued id and code on the local user row. doInBackground reads config row 0, calls
 * registerNewUser or returnExistingUser according to the registration flag, and checks the
 * returned JSONObject for error_id. The update flag, set through setUpdate before the task runs,
 * turns registerNewUser's POST to the register URL into a PUT to the edit URL. It also makes
 * doInBackground skip saving the id and code. The database helper is held for the whole run and
 * released in finally.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.RegistrationData;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.UserModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterUserTask extends BaseAsyncTask<RequestResult> {

    /**
     * These keys are used both to read the server JSON and to publish values in the RequestResult
     * handed to the caller.
     */
    public static final String RESPONSE_ID_KEY = "id";
    public static final String RESPONSE_CODE_KEY = "code";

    private final static HashMap<String, String> httpHeaders;

    private RegistrationData data;
    private boolean registration;
    /**
     * Must be set before execution, since doInBackground and registerNewUser read it on the
     * background thread.
     */
    private boolean update = false;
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
    public RegisterUserTask(Context context, RegistrationData data, boolean registration) {
        super(context, true);
        this.data = data;
        this.registration = registration;
        this.deviceId = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("GCM regId2", "");
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        SQLiteDataHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            ConfigModel config = helper.getConfigDAO().queryForId(0);

            RequestResult result = new RequestResult();
            JSONObject response;
            try {
                // The user id from ensureSelfUserExist is computed only for registration, and only
                // the update URL uses it.
                if (registration)
                    response = registerNewUser(data, deviceId, config,
                            NetworkingUtils.ensureSelfUserExist(helper.getUsersDAO()));
                else
                    response = returnExistingUser(data, deviceId, config);

                // An absent or JSON-null error_id counts as success; only a real value produces
                // ERROR, with the server's text as the message.
                if (!response.isNull("error_id")) {
                    result.setStatus(RequestResult.Status.ERROR);
                    result.setResponse("error_string", response.optString("text"));
                    return result;
                }

                // On update nothing is copied. Otherwise optString gives an empty string for a
                // missing key, and those empty strings are saved as they are.
                if (!update) {
                    String id = response.optString(RESPONSE_ID_KEY);
                    String code = response.optString(RESPONSE_CODE_KEY);

                    result.setResponse(RESPONSE_ID_KEY, id);
                    result.setResponse(RESPONSE_CODE_KEY, String.valueOf(code));

                    // The local user row with id 0 must exist, because its setters are called
                    // without a null check. A missing row throws, and the catch below turns that
                    // into the generic error even though the server call has already completed.
                    UserModel userModel = helper.getUsersDAO().queryForId(0);
                    userModel.setUserID(id);
                    userModel.setUserCode(code);
                    helper.getUsersDAO().createOrUpdate(userModel);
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
     * Sends POST request for new user registration by {@code data},
     * or PUT request editing the user when updating.
     *
     * @param data     user information
     * @param deviceID push registration id of the device
     * @param config   application config
     * @param userId   id of the user to edit
     */
    private JSONObject registerNewUser(RegistrationData data, String deviceID, ConfigModel config, String userId) throws Exception {
        JSONObject json = new JSONObject();
        json.put("name", data.getName());
        // Optional fields are added only when they are non-empty, while name and deviceId are put
        // unconditionally.
        if (!TextUtils.isEmpty(data.getEmail()))
            json.put("email", data.getEmail());
        if (!TextUtils.isEmpty(data.getCompany()))
            json.put("company", data.getCompany());
        if (!TextUtils.isEmpty(data.getPosition()))
            json.put("position", data.getPosition());
        json.put("deviceId", deviceID);

        File file;
        // If scaling or encoding fails, the image-data key is left out and the request goes ahead
        // without a picture.
        if (data.getLogoUri() != null) {
            file = new File(data.getLogoUri().getPath());

            try {
                ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(
                        file, 400, 400);

                Log.w("RegisterUserTask", "Image scaled: " + scaledImage.getScaledOptions() + " times");

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                scaledImage.getScaledBitmap().compress(Bitmap.CompressFormat.JPEG, 75, stream);
                byte[] buffer = stream.toByteArray();
                Log.w("RegisterUserTask", "Size of byte array: " + String.valueOf(buffer.length));
                // The JPEG bytes are sent as a JSON array of numbers from 0 to 255 rather than as
                // Base64. Java bytes are signed, so each is masked first; for example, 0xD8 is
                // held as -40 and sent as 216.
                JSONArray bytes = new JSONArray();
                for (byte b : buffer) {
                    bytes.put(unsignedToBytes(b));
                }
                json.put("image-data", bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(data.getFirstName()))
            json.put("first-name", data.getFirstName());
        if (!TextUtils.isEmpty(data.getLastName()))
            json.put("last-name", data.getLastName());
        if (!TextUtils.isEmpty(data.getNameInsertion()))
            json.put("insertion", data.getNameInsertion());
        if (!TextUtils.isEmpty(data.getTitle()))
            json.put("title", data.getTitle());
        if (!TextUtils.isEmpty(data.getAddress()))
            json.put("address", data.getAddress());
        if (!TextUtils.isEmpty(data.getPhone()))
            json.put("phone", data.getPhone());
        if (!TextUtils.isEmpty(data.getWebSite()))
            json.put("web-site", data.getWebSite());
        if (!TextUtils.isEmpty(data.getSector()))
            json.put("sector", data.getSector());
        if (!TextUtils.isEmpty(data.getExpertise()))
            json.put("expertise", data.getExpertise());

        String url;
        NetworkRequest.Method method;
        // When update is set, the edit template is used with {id} replaced by the local user id,
        // and the method is PUT. Otherwise the fixed register URL is used with POST.
        if (update) {
            url = config.getMbUserEditUrl().replace("{id}", userId);
            method = NetworkRequest.Method.PUT;
        } else {
            url = config.getMbUserRegisterUrl();
            method = NetworkRequest.Method.POST;
        }

        NetworkRequest request = new NetworkRequest(url, null, method, httpHeaders);
        request.setData(json.toString());
        NetworkResponse response = Network.doRequest(request);

        JSONObject jsonResult;
        // Only an update answered with 204 skips reading the body. Every other reply, including a
        // 200 on update, is parsed as JSON, and a non-JSON body throws.
        if (update && response.getResponseCode() == 204) {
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

        // Posts only the code and deviceId, to the same register URL used for new users. The reply
        // is parsed whatever its status, and its id and code are then saved just as for a
        // registration unless update is set.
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
        // The 0xFF mask removes sign extension: -1 becomes 255 and -128 becomes 128.
        return b & 0xFF;
    }
}
