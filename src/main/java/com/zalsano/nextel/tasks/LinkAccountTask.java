/*
 * Links or unlinks a social account for the local user, or sends a reset request, through the
 * server API. doInBackground gets the user's id from NetworkingUtils.ensureSelfUserExist. It picks
 * the URL template for the configured TaskType from config row 0, replaces "{id}" and builds a
 * RESET, POST or DELETE request. POST bodies come from getObjectToSend. Only a 204 reply counts as
 * success. Callers set up the task through the setters before executing it, since doInBackground
 * reads type, linkTo, rewrite and accessString.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.RequestResult;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkAccountTask extends BaseAsyncTask<RequestResult> {

	private static final HashMap<String, String> httpHeaders = new HashMap<String, String>();
	static {
		httpHeaders.put("Accept", "json");
		httpHeaders.put("EO-Event-Code", "860");
	}

	private String accessString;
	/**
	 * Defaults: a RESET request, linking rather than unlinking, and rewrite false.
	 */
	private TaskType type = TaskType.RESET;
	private boolean linkTo = true;
	private boolean rewrite = false;

	public enum TaskType {
		RESET, LINKEDIN, TWITTER, FACEBOOK, GOOGLE
	};

	public LinkAccountTask(Context context) {
		super(context, true);
	}

	public void setTaskType(TaskType type) {
		this.type = type;
	}

	public void setLinkTo(boolean linkTo) {
		this.linkTo = linkTo;
	}

	public void setRewrite(boolean rewrite) {
		this.rewrite = rewrite;
	}

	public void setAccessString(String accessString) {
		this.accessString = accessString;
	}

	@Override
	protected RequestResult doInBackground(Void... params) {

		final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

		try {
			final ConfigModel configModel = dbHelper.getConfigDAO().queryForId(0);

			final RequestResult result = new RequestResult();
			// This runs outside the inner try, so a failure here is not turned into an ERROR
			// result; it propagates after finally releases the helper.
			final String id = NetworkingUtils.ensureSelfUserExist(dbHelper.getUsersDAO());

			try {

				NetworkRequest request = null;

				String url;

				// RESET ignores linkTo and accessString; the other four types POST the credential
				// when linkTo is true and send DELETE to the same URL when it is false.
				switch (type) {
				case RESET:
					url = configModel.getMbUserEditUrl();
					url = url.replace("{id}", id);

					request = new NetworkRequest(url, null, NetworkRequest.Method.RESET, httpHeaders);
					break;
				case LINKEDIN:
					url = configModel.getMbUserLinkedinUrl();
					url = url.replace("{id}", id);

					if (linkTo) {
						// LinkedIn, Facebook and Google send the credential under "token", while
						// Twitter sends it under "screenName".
						JSONObject jsonObject = getObjectToSend("token");

						request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
						request.setData(jsonObject.toString());

					} else {
						request = new NetworkRequest(url, null, NetworkRequest.Method.DELETE, httpHeaders);
					}

					break;
				case TWITTER:
					url = configModel.getMbUserTwitterUrl();
					url = url.replace("{id}", id);

					if (linkTo) {
						JSONObject jsonObject = getObjectToSend("screenName");

						request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
						request.setData(jsonObject.toString());
					} else {
						request = new NetworkRequest(url, null, NetworkRequest.Method.DELETE, httpHeaders);
					}

					break;
				case FACEBOOK:
					url = configModel.getMbUserFacebookUrl();
					url = url.replace("{id}", id);

					if (linkTo) {
						JSONObject jsonObject = getObjectToSend("token");

						request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
						request.setData(jsonObject.toString());

					} else {
						request = new NetworkRequest(url, null, NetworkRequest.Method.DELETE, httpHeaders);
					}

					break;
				case GOOGLE:
					url = configModel.getMbUserGoogleUrl();
					url = url.replace("{id}", id);

					if (linkTo) {
						JSONObject jsonObject = getObjectToSend("token");

						request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
						request.setData(jsonObject.toString());

					} else {
						request = new NetworkRequest(url, null, NetworkRequest.Method.DELETE, httpHeaders);
					}

					break;
				}

				NetworkResponse response = Network.doRequest(request);
				// The result keeps its default status only on 204; any other code sets ERROR
				// without error details, whereas an exception also fills error_code "0" and a
				// message.
				if (response.getResponseCode() != 204) {
					result.setStatus(RequestResult.Status.ERROR);
				}

			} catch (Exception e) {
				e.printStackTrace();
				result.setStatus(RequestResult.Status.ERROR);
				result.setResponse("error_code", "0");
				result.setResponse("error_string", "Something went wrong");
			}

			return result;

		} finally {
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}

	}

	/**
	 * For key "token", an accessString of "abc" and rewrite left false, this builds
	 * {"token":"abc","rewrite":false}.
	 */
	private JSONObject getObjectToSend(String key) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(key, accessString);
		jsonObject.put("rewrite", rewrite);
		return jsonObject;
	}
}
