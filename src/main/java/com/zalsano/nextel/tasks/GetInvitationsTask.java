/*
 * Downloads the user's invitation list from a URL template stored in config row 0 and mirrors it
 * into the local invitations and meetings tables. doInBackground puts the user id into the
 * template, issues a GET and passes the parsed JSON array to fetchInvitations. fetchInvitations
 * upserts each invitation, and its embedded meeting when one is present, and keeps the locally
 * stored "new" flag. It then deletes local invitations whose ids were absent from the response.
 * Each method takes and releases its own helper reference from OpenHelperManager.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.InvitationModel;
import com.zalsano.nextel.models.relations.MeetingModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInvitationsTask extends BaseAsyncTask<Void> {

	private String userId;

	/**
	 * Headers shared by every instance; filled once in the static block and passed unchanged to
	 * each GET.
	 */
	private static final HashMap<String, String> httpHeaders = new HashMap<String, String>();
	static {
		httpHeaders.put("Accept", "json");
		httpHeaders.put("Content-Type", "application/json");
		httpHeaders.put("EO-Event-Code", "860");

	}

	public GetInvitationsTask(Context context, String userId) {
		super(context, false);
		this.userId = userId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// This reference is paired with releaseHelper in the finally block; fetchInvitations
		// acquires and releases a second reference of its own.
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			ConfigModel configModel = dbHelper.getConfigDAO().queryForId(0);

			// Config, network, JSON and database failures in this block are printed and swallowed,
			// so the task returns null whether or not the sync succeeded.
			try {

				String invitationUrl = configModel.getNetworkingInvitationsUrl();
				// Replaces each literal "{userId}" in the configured template, so a template
				// ending in "/users/{userId}" with user "42" ends in "/users/42".
				String url = invitationUrl.replace("{userId}", userId);

				NetworkResponse response = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET,
						httpHeaders));

				String respond = response.readResponse();

				fetchInvitations(new JSONArray(respond));
			} catch (Exception e) {
				e.printStackTrace();
			}

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return null;
	}

	private void fetchInvitations(JSONArray invitations) throws JSONException, ParseException, SQLException {
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			RuntimeExceptionDao<InvitationModel, Integer> invitationsDAO = dbHelper.getInvitationsDao();
			RuntimeExceptionDao<MeetingModel, Integer> meetingsDAO = dbHelper.getMeetingsDao();

			// Ids seen in the response, used after the loop to delete invitations the server no
			// longer returns.
			Set<Integer> ids = new HashSet<Integer>();
			for (int i = 0; i < invitations.length(); i++) {
				JSONObject invitationObject = invitations.getJSONObject(i);

				
				InvitationModel im = new InvitationModel();
				// optInt gives 0 when "id" is missing or not numeric, so such entries are stored
				// under id 0.
				int id = invitationObject.optInt("id");
				im.setId(id);
				ids.add(id);
				im.setAuthorId(invitationObject.optInt("authorId"));
				im.setMeetingId(invitationObject.optInt("meetingId"));
				int state = invitationObject.optInt("state");
				// Server states 0, 1 and 2 map to UNKNOWN, ACCEPTED and DECLINED; for any other
				// value no state is set on the new model.
				switch (state) {
				case 0:
					im.setState(InvitationModel.State.UNKNOWN);
					break;
				case 1:
					im.setState(InvitationModel.State.ACCEPTED);
					break;
				case 2:
					im.setState(InvitationModel.State.DECLINED);
					break;
				}
				
				
				// Invitations already in the table keep their stored isNew flag, and only unseen
				// ids are marked new; a query failure leaves the flag at the model's default.
				try {
					List<InvitationModel> list = invitationsDAO.queryBuilder().where().eq("_id", id).query();
					if(list.isEmpty())
						im.setIsNew(true);
					else
						im.setIsNew(list.get(0).isNew());
				} catch(Exception ex) {
					ex.printStackTrace();
				}

				if (invitationObject.has("meeting")) {
					JSONObject meetingObject = invitationObject.optJSONObject("meeting");
					MeetingModel mm = new MeetingModel();
					// The meeting id is read from "meetingId" inside the nested object, separately
					// from the invitation's own meetingId field.
					mm.setId(meetingObject.optInt("meetingId"));
					mm.setLocationID(meetingObject.optInt("location-id"));

					mm.setTitle(meetingObject.optString("title"));

					// Empty or missing times are skipped; a malformed string throws
					// ParseException, which ends the loop before the delete step runs.
					String from = meetingObject.optString("from");
					if(!TextUtils.isEmpty(from)) {
						mm.setStartTime(DateUtils.PROGRAMS.parse(from));
					}
					String till = meetingObject.optString("till");
					if(!TextUtils.isEmpty(till)) {
						mm.setEndTime(DateUtils.PROGRAMS.parse(till));
					}

					meetingsDAO.createOrUpdate(mm);
				}

				invitationsDAO.createOrUpdate(im);
			}
			
			
			// An empty response skips the delete, so an empty array never clears the table;
			// otherwise every row whose _id is outside the received set is removed.
			if(!ids.isEmpty()) {
				DeleteBuilder<InvitationModel, Integer> deleteBuilder = invitationsDAO.deleteBuilder();
				deleteBuilder.where().notIn("_id", ids);
				deleteBuilder.delete();
			}
			
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
}
