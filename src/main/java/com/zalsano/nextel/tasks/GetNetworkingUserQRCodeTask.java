/*
 * Refreshes a user's QR code data. It fills the user-edit URL from config row 0 with the user's
 * id, fetches the user JSON and reads qrCodeUrl and qrCodeId from it. The image is downloaded to
 * the file ImageUtils gives for that id unless that file already exists. The user row is saved
 * only when either QR field changed, and a successful pass is padded to last at least 600 ms. The
 * passed-in model is returned in every case, updated or not, even after an error.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.UserModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.utils.ImageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class GetNetworkingUserQRCodeTask extends AsyncTaskCompat<UserModel, Void, UserModel> {

	private Context context;

	public GetNetworkingUserQRCodeTask(Context context) {
		this.context = context;
	}

	@Override
	protected UserModel doInBackground(UserModel... params) {
		long tStamp = System.currentTimeMillis();
		// Only the first argument is read, so execute must be given at least one user.
		UserModel um = params[0];
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			ConfigModel configModel = dbHelper.getConfigDAO().queryForId(0);

			String url = configModel.getMbUserEditUrl();
			url = url.replace("{id}", um.getUserID());

			HashMap<String,String> headers = new HashMap<String,String>();
			headers.put("Accept", "json");
			headers.put("EO-Event-Code", "860");
			
			NetworkResponse response = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET, headers));
			String responceData = response.readResponse();
			JSONObject json = new JSONObject(responceData);
			
			String qrUrl = json.optString("qrCodeUrl", "");
			int qrId = json.optInt("qrCodeId", 0);

			// Both a non-empty URL and a positive id are required; a file already on disk for that
			// id is never downloaded again.
			if (!TextUtils.isEmpty(qrUrl) && qrId > 0) {
				if (!ImageUtils.getImageFile(qrId).exists()) {
					NetworkRequest request = new NetworkRequest(qrUrl);
					Network.downloadImage(ImageUtils.getImageFile(qrId), request);
				}
			}

			boolean updated = false;
			if(um.getQrCodeId() != qrId) {
				um.setQrCodeId(qrId);
				updated = true;
			}
			
			if(!qrUrl.equals(um.getQrCodeUrl())) {
				um.setQrCodeUrl(qrUrl);
				updated = true;
			}
			
			if(updated) {
				dbHelper.getUsersDAO().createOrUpdate(um);
			}
			
			long tDelta = System.currentTimeMillis() - tStamp;
			// Sleeps for the rest of 600 ms, for example 350 ms after a 250 ms request; passes
			// longer than 600 ms, and passes that threw, do not sleep.
			long delay = 600 - tDelta;
			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return um;
	}

}
