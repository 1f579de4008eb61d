/*
 * Synchronises the public events list from the server into the local events, images and
 * event-localization tables. doInBackground reads the events URL and the private event id from
 * config row 0 and sends a GET. It then hands the array to fetchPublicEvents. For each event that
 * method stores times, code, price and image, rebuilds its localizations, keeps the download flags
 * from the stored row and upserts it. Afterwards it deletes events missing from the response
 * unless they are marked downloaded. The task returns false on any exception and true otherwise.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.localization.EventLocalization;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.EventModel;
import com.zalsano.nextel.models.mainmodels.ImageModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.ImageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPublicEventsTask extends BaseAsyncTask<Boolean> {

	/**
	 * Set from config at the start of doInBackground, before fetchPublicEvents reads it.
	 */
	private int privateEventId;

	public GetPublicEventsTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {

		HashMap<String, String> httpHeaders = new HashMap<String, String>();
		httpHeaders.put("EO-Event-Code", "860");
		httpHeaders.put("Accept", "json");
		httpHeaders.put("Deny-Cache", "true");
		httpHeaders.put("Content-Type", "application/json");

		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

		try {
			ConfigModel configModel = dbHelper.getConfigDAO().queryForId(0);
			privateEventId = configModel.getPrivateEventId();
			String eventUrl = configModel.getPublicEventsUrl();
			eventUrl = String.format("%s", eventUrl);

			NetworkResponse response = Network.doRequest(new NetworkRequest(eventUrl, null, NetworkRequest.Method.GET, httpHeaders));
			String respond = response.readResponse();
			JSONArray events = new JSONArray(respond);

			fetchPublicEvents(events);

		} catch (Exception e) {
			e.printStackTrace();
			e.printStackTrace();
			return false;
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return true;
	}

	private void fetchPublicEvents(JSONArray events) throws JSONException, ParseException, SQLException {
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			RuntimeExceptionDao<EventModel, Integer> publicEventsDAO = dbHelper.getEventsDAO();
			RuntimeExceptionDao<ImageModel,Integer> imagesDAO = dbHelper.getImageDAO();

			Set<Integer> ids = new HashSet<Integer>();
			for (int i = 0; i < events.length(); i++) {
				JSONObject eventObject = events.getJSONObject(i);

				EventModel em = new EventModel();
				int id = eventObject.optInt("id");
				em.setId(id);
				// The configured private event is still upserted, but it is left out of the id
				// set, so the final delete treats it like an event missing from the response.
				if (id != privateEventId) {
					ids.add(id);
				}

				// Times are parsed with the UTC formatter; empty strings leave the field unset,
				// and a malformed one throws ParseException, so the task returns false.
				String startTime = eventObject.optString("startTimeUtc");
				if(!TextUtils.isEmpty(startTime)) {
					em.setStartTime(DateUtils.getContentPagesUTC().parse(startTime));
				}
				
				String endTime = eventObject.optString("endTimeUtc");
				if(!TextUtils.isEmpty(endTime)) {
					em.setEndTime(DateUtils.getContentPagesUTC().parse(endTime));
				}
				em.setCode(eventObject.optString("code"));
				em.setPrice(eventObject.optString("price"));

				// Every event stored from this feed is flagged public.
				em.setIsPublic(true);
				
				if(eventObject.has("image")) {
					JSONObject imageObject = eventObject.getJSONObject("image");
					int imageId = imageObject.optInt("id");
					em.setImage(imageId);
					// The image is downloaded on every sync; saveImage catches download and save
					// failures and only prints them.
					saveImage(imageObject.optString("url"), imageId, imagesDAO);
				}
				
				// Existing localizations are cleared first, so an event whose entry lacks
				// "localization" ends up with none.
				removeLocalization(EventLocalization.class, em.getId());
				
				if(eventObject.has("localization")) {
					// Groups the flat locale/field/value entries into one object per locale: (en,
					// title, "A"), (en, description, "B") and (de, title, "C") give an en entry
					// with both texts and a de entry with only a title.
					HashMap<String,EventLocalization> synchroLocalizationHashMap = new HashMap<String, EventLocalization>();
					JSONArray localizationArray = eventObject.getJSONArray("localization");
					for(int j = 0 ; j < localizationArray.length() ; j++) {
						JSONObject jsonObject = localizationArray.getJSONObject(j);

						String languageCode = jsonObject.optString("locale");
						
						/** skip locales that are not in availableLanguages */
						if(!Global.availableLanguages.contains(languageCode)) {
							continue;
						}
						
						EventLocalization localization = synchroLocalizationHashMap.get(languageCode);
						if(localization == null) {
							localization = new EventLocalization();
							localization.setOwnerId(em.getId());
							localization.setLanguage(languageCode);
							synchroLocalizationHashMap.put(languageCode, localization);
						}
						
						String value = jsonObject.optString("value");
						// Fields other than title and description are ignored, though their locale
						// still creates an entry.
						String field = jsonObject.optString("field");
						if("title".equals(field)) {
							localization.setTitle(value);
						} else if("description".equals(field)) {
							localization.setDescription(value);
						}
					}
					saveLocalization(EventLocalization.class, synchroLocalizationHashMap.values(), em.getId());
				}
				
				// isDownload and the push-connection flag are local state the feed does not carry,
				// so they are copied from the stored row; a new event starts with both false.
				EventModel old = publicEventsDAO.queryForId(em.getId());
				em.setIsDownload(old != null && old.isDownload());
				em.setIsConnectionBetweenEventAndPushNotDeleted(old != null && old.isConnectionBetweenEventAndPushNotDeleted());
				
				publicEventsDAO.createOrUpdate(em);
			}
			
			// An empty id set skips the delete, so an empty response, or one holding only the
			// private event, leaves the table intact; downloaded events survive even when the
			// server drops them.
			if(!ids.isEmpty()) {
				DeleteBuilder<EventModel, Integer> deleteBuilder = dbHelper.getEventsDAO().deleteBuilder();
				deleteBuilder.where().notIn("_id", ids).and().eq("isDownload", false);
				deleteBuilder.delete();
			}

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
	
	/**
	 * Builds the image row and downloads the file to ImageUtils' path for the id; the row is
	 * recorded only if the download call did not throw.
	 */
	private void saveImage(String url, int imageId, RuntimeExceptionDao<ImageModel, Integer> imagesDAO) {
		ImageModel imageModel = new ImageModel();
		imageModel.setId(imageId);
		imageModel.setUrl(url);
		
		try {
			NetworkRequest request = new NetworkRequest(url);
			Network.downloadImage(ImageUtils.getImageFile(imageId), request);
			imagesDAO.createOrUpdate(imageModel);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Replaces every row of the given localization table owned by id with the supplied collection,
	 * using its own helper reference.
	 */
	private <T extends BaseLocalization> void saveLocalization(Class<T> classType, Collection<T> synchroLocalizationList, int id) {
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			RuntimeExceptionDao<T,Integer> dao = dbHelper.getRuntimeExceptionDao(classType);
			
			dao.delete(dao.queryForEq("owner", id));
			for(T localization : synchroLocalizationList) {
				dao.createOrUpdate(localization);
			}
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
	
	/**
	 * Deletes every localization row whose owner column equals id.
	 */
	private <T extends BaseLocalization> void removeLocalization(Class<T> classType, int id) {
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			RuntimeExceptionDao<T,Integer> dao = dbHelper.getRuntimeExceptionDao(classType);
			dao.delete(dao.queryForEq("owner", id));
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
}
