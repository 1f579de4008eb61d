/*
 * Sends the old and new password as JSON in a PUT to the given URL, with the {id} placeholder
 * replaced by the user id. It returns a RequestResult that is OK for any 2xx response. A non-2xx
 * code or any exception gives ERROR with error_code "0" and a generic message.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;

import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangePasswordTask extends BaseAsyncTask<RequestResult>{

    private String oldPassword;
    private String newPassword;
    private String userID;
    private String url;

	/**
	 * Static, so every instance sends the same headers, including the fixed event code.
	 */
	private final static HashMap<String, String> httpHeaders = new HashMap<String, String>();
	static {
		httpHeaders.put("Accept", "json");
		httpHeaders.put("Content-Type", "application/json");
		httpHeaders.put("EO-Event-Code", "860");
	}

	public ChangePasswordTask(Context context, String url, String oldPassword, String newPassword, String
			userID) {
		super(context);
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
        this.userID = userID;
        this.url = url;
	}

	@Override
	protected RequestResult doInBackground(Void... params) {
		RequestResult requestResult = new RequestResult();
		requestResult.setStatus(RequestResult.Status.OK);
		int responseCode = 0;
		
		try {
			JSONObject data = new JSONObject();
			data.put("oldPassword", oldPassword);
			data.put("newPassword", newPassword);

			// Every {id} in the URL becomes userID; for example, users/{id}/password with id 42
			// becomes users/42/password.
			NetworkRequest request = new NetworkRequest(url.replace(BaseAsyncTask.KEY_ID, userID), null,
					NetworkRequest.Method.PUT, httpHeaders);
			request.setData(data.toString());
			NetworkResponse response = Network.doRequest(request);
	        responseCode = response.getResponseCode();

			// Only 200–299 counts as success; for example, 204 is OK and 401 is an ERROR.
			if(responseCode < 200 || responseCode >= 300) {
				requestResult.setStatus(RequestResult.Status.ERROR);
				requestResult.setResponse("error_code", "0");
				requestResult.setResponse("error_string", "Something went wrong");
			} else {
				requestResult.setStatus(RequestResult.Status.OK);
			}
		} catch (Exception e) {
			// JSON, network and parsing failures all produce the same error fields as a bad status
			// code.
			e.printStackTrace();
			requestResult.setStatus(RequestResult.Status.ERROR);
			requestResult.setResponse("error_code", "0");
			requestResult.setResponse("error_string", "Something went wrong");
		}

		return requestResult;
	}
}
