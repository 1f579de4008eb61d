/*
 * Fetches a user's meetings feed and hands its sections to DiffUpdateTask for storage. The URL
 * comes from config row 0 with "{userId}" replaced. The response is a JSON array whose entries are
 * chosen by their "title": "privateMeetings" goes to fetchPrograms with a true flag, and "logos"
 * goes to fetchLogos. Both handlers share this task's helper. The task returns true on success and
 * false if any step throws.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMeetingsTask extends BaseAsyncTask<Boolean> {

	private String userId;

	private static final HashMap<String, String> httpHeaders = new HashMap<String, String>();
	static {
		httpHeaders.put("Accept", "json");
		httpHeaders.put("Content-Type", "application/json");
		httpHeaders.put("EO-Event-Code", "860");

	}

	public GetMeetingsTask(Context context, String userId) {
		super(context, false);
		this.userId = userId;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			ConfigModel configModel = dbHelper.getConfigDAO().queryForId(0);

			try {

				String meetingsUrl = configModel.getNetworkingMeetingsUrl();
				String url = meetingsUrl.replace("{userId}", userId);

				NetworkResponse response = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET,
						httpHeaders));

				String respond = response.readResponse();

				JSONArray json = new JSONArray(respond);

				for (int i = 0; i < json.length(); i++) {
					JSONObject object = json.getJSONObject(i);

					// Entries without a title default to "" and match neither branch, so they are
					// ignored.
					String type = object.optString("title", "");
					if ("privateMeetings".equals(type)) {
						DiffUpdateTask.fetchPrograms(object, getContext(), dbHelper, true);
					}
					
					if ("logos".equals(type)) {
						DiffUpdateTask.fetchLogos(object, dbHelper);
					}

				}

			} catch (Exception e) {
				// Any failure, including one inside DiffUpdateTask, returns false; the finally
				// block still releases the helper.
				e.printStackTrace();
				return false;
			}

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return true;

	}
}
