package com.zalsano.nextel.tasks;

import android.text.TextUtils;

import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.localization.ContentListLocalization;
import com.zalsano.nextel.models.localization.ContentPageLocalization;
import com.zalsano.nextel.models.localization.FloorLocalization;
import com.zalsano.nextel.models.localization.TouristicInfoLocalization;
import com.zalsano.nextel.models.localization.VideoAlbumLocalization;
import com.zalsano.nextel.models.localization.VideoItemLocalization;
import com.zalsano.nextel.models.mainmodels.ContentListModel;
import com.zalsano.nextel.models.mainmodels.ContentPageModel;
import com.zalsano.nextel.models.mainmodels.FloorModel;
import com.zalsano.nextel.models.mainmodels.ImageModel;
import com.zalsano.nextel.models.mainmodels.LocationMapShape;
import com.zalsano.nextel.models.mainmodels.ProgramTheme;
import com.zalsano.nextel.models.mainmodels.PushNotificationModel;
import com.zalsano.nextel.models.mainmodels.SubmoduleModel;
import com.zalsano.nextel.models.mainmodels.VideoAlbumModel;
import com.zalsano.nextel.models.mainmodels.VideoItemModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.utils.FloorMapParser;
import com.zalsano.nextel.utils.ImageUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies one server diff to the local database, one section per fetch method. Each section
 * carries "updated" objects wrapped in "fields" and "deleted" ids.
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {

	private SQLiteDataHelper sqLiteHelper;

	private int eventId;
	private boolean hasContentPageForEvent;

	/**
	 * Outcome of the task; success is false unless set, and hasBeaconsToTrack reports whether
	 * beacons were found.
	 */
	public static class UpdateResult {
		private boolean isSuccess = false;
		private boolean hasBeacons;

		public UpdateResult(boolean isSuccess, boolean hasBeacons) {
			this.isSuccess = isSuccess;
			this.hasBeacons = hasBeacons;
		}

		public boolean isSuccess() {
			return isSuccess;
		}

		public void setSuccess(boolean isSuccess) {
			this.isSuccess = isSuccess;
		}

		public boolean hasBeaconsToTrack() {
			return hasBeacons;
		}
	}

	private void fetchVideoAlbums(final JSONObject jsonObject) throws JSONException {
		// Both "updated" and "deleted" must be present; getJSONArray throws otherwise. Every fetch
		// method has this contract.
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<VideoAlbumModel, Integer> albumsDAO = sqLiteHelper.getVideoAlbumDAO();

		// Deletions run before updates, so an id listed in both ends up stored with the new data.
		for(int i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			albumsDAO.deleteById(id);
			removeLocalization(VideoAlbumLocalization.class, id);
		}

		for(int i = 0; i < updated.length(); i++) {
			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");

			VideoAlbumModel model = new VideoAlbumModel();

			// optInt yields 0 for a missing id, so such items are all stored under id 0.
			model.setId(fields.optInt("id"));
			model.setOrder(fields.optInt("order"));
			model.setImage(fields.optInt("logo-id"));

			// Existing localization rows are removed before rebuilding, even when the item has no
			// "localization" array, so a locale dropped from the payload does not linger. The same
			// order holds in every fetch method.
			removeLocalization(VideoAlbumLocalization.class, model.getId());
			if(fields.has("localization")) {
				// One localization object per locale; several entries for the same locale (one per
				// field) merge into it. Locales outside Global.availableLanguages are skipped
				// entirely.
				HashMap<String, VideoAlbumLocalization> localizations = new HashMap<String, VideoAlbumLocalization>();
				JSONArray jsonLoc = fields.getJSONArray("localization");
				for(int j = 0; j < jsonLoc.length(); j++) {
					JSONObject item = jsonLoc.getJSONObject(j);
					String locale = item.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						VideoAlbumLocalization current = localizations.get(locale);
						if(current == null) {
							current = new VideoAlbumLocalization();
							current.setOwnerId(model.getId());
							current.setLanguage(locale);
							localizations.put(locale, current);
						}
						String value = item.optString("value");
						String field = item.optString("field");
						if(field.equals("title")) {
							current.setTitle(value);
						}

					}
				}

				saveLocaLization(VideoAlbumLocalization.class, localizations.values(), model.getId());
			}
			albumsDAO.createOrUpdate(model);
		}
	}

	private void fetchVideoItems(final JSONObject jsonObject) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<VideoItemModel, Integer> videoItemsDAO = sqLiteHelper.getVideoItemDAO();

		for(int i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			videoItemsDAO.deleteById(id);
			removeLocalization(VideoItemLocalization.class, id);
		}

		for(int i = 0; i < updated.length(); i++) {
			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");

			VideoItemModel model = new VideoItemModel();

			model.setId(fields.optInt("id"));
			model.setLink(fields.optString("youtubeUrlLink"));
			model.setIdentifier(fields.optString("youtubeId"));
			model.setOrder(fields.optInt("order"));
			// Links the item to its album by id; the album is not required to exist in this diff.
			model.setAlbum(fields.optInt("videoAlbumId"));
			model.setImage(fields.optInt("logo-id"));

			removeLocalization(VideoItemLocalization.class, model.getId());
			if(fields.has("localization")) {
				HashMap<String, VideoItemLocalization> localizations = new HashMap<String, VideoItemLocalization>();
				JSONArray jsonLoc = fields.getJSONArray("localization");
				for(int j = 0; j < jsonLoc.length(); j++) {
					JSONObject item = jsonLoc.getJSONObject(j);
					String locale = item.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						VideoItemLocalization current = localizations.get(locale);
						if(current == null) {
							current = new VideoItemLocalization();
							current.setOwnerId(model.getId());
							current.setLanguage(locale);
							localizations.put(locale, current);
						}
						String value = item.optString("value");
						String field = item.optString("field");
						if(field.equals("title")) {
							current.setTitle(value);
						}

					}
				}

				saveLocaLization(VideoItemLocalization.class, localizations.values(), model.getId());
			}
			videoItemsDAO.createOrUpdate(model);
		}
	}

	@SuppressWarnings("deprecation")
	private void fetchContentList(final JSONObject jSection) throws JSONException, ParseException {

		JSONArray jUpdated = jSection.getJSONArray("updated");
		JSONArray jDeleted = jSection.getJSONArray("deleted");
		RuntimeExceptionDao<ContentListModel,Integer> contListDAO  = sqLiteHelper.getContentListDao();
		RuntimeExceptionDao<SubmoduleModel, Integer> subModuleDAO = sqLiteHelper.getSubmoduleDAO();

		JSONObject jContListItem, jSubmod;

		for (int i = 0; i < jDeleted.length(); i++) {
			int deletedId = jDeleted.getInt(i);
			contListDAO.deleteById(deletedId);
			removeLocalization(ContentListLocalization.class, deletedId);
		}
		for (int i = 0; i < jUpdated.length(); i++) {
			jContListItem = jUpdated.getJSONObject(i).getJSONObject("fields");
			ContentListModel model = new ContentListModel();
			model.setId(jContListItem.optInt("id"));
			model.setImage(jContListItem.optInt("logo-id"));
			model.setOrder(jContListItem.optInt("order"));
			model.setContent(jContListItem.optString("content"));
			int typeCode = jContListItem.optInt("type", 0);
			if(jContListItem.has("submodule")) {
				jSubmod = jContListItem.getJSONObject("submodule");
				SubmoduleModel subModule = new SubmoduleModel();
				// getInt makes the submodule id mandatory; a missing id throws and stops the
				// content list section.
				subModule.setId(jSubmod.getInt("id"));
				subModule.setActionType(jSubmod.optInt("actionType", 0));
				model.setSubmodule(subModule.getId());
				// createIfNotExists leaves an already stored submodule unchanged, so a new
				// actionType for a known id is not written.
				subModuleDAO.createIfNotExists(subModule);

			}
			// Codes 2 and 4 both map to CONTENT_PAGE. Any other code, including the default 0,
			// leaves the content type unset.
			switch (typeCode) {
			case 1:
				model.setContentType(ContentListModel.ContentType.WEB_CONTAINER);
				break;
			case 2:
				model.setContentType(ContentListModel.ContentType.CONTENT_PAGE);
				break;
			case 3:
				model.setContentType(ContentListModel.ContentType.MODULE);
				break;
			case 4:
				model.setContentType(ContentListModel.ContentType.CONTENT_PAGE);
			}
			removeLocalization(ContentListLocalization.class, model.getId());
			if(jContListItem.has("localization")) {
				HashMap<String, ContentListLocalization> localizations = new HashMap<String, ContentListLocalization>();
				JSONArray jLoc = jContListItem.getJSONArray("localization");
				for (int j = 0; j < jLoc.length(); j++) {
					JSONObject item = jLoc.getJSONObject(j);
					String locale = item.optString("locale");
					if (Global.availableLanguages.contains(locale)) {
						ContentListLocalization current = localizations.get(locale);
						if (current == null) {
							current = new ContentListLocalization();
							current.setOwnerId(model.getId());
							current.setLanguage(locale);
							localizations.put(locale, current);
						}
						String value = item.optString("value"), field = item.optString("field");
						if ("title".equals(field)) {
							current.setTitle(value);
						} else if ("brief-description".equals(field)) {

						} else if ("full-description".equals(field)) {
						}
					}
				}
				saveLocaLization(ContentListLocalization.class, localizations.values(),
						model.getId());
			}
			contListDAO.createOrUpdate(model);
		}
	}

	@SuppressWarnings("deprecation")
	private void fetchNotifications(JSONObject jsonObject) throws JSONException, ParseException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<PushNotificationModel, Integer> notificationsDAO = sqLiteHelper.getPushNotificationDao();

		for(int i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			notificationsDAO.deleteById(id);
		}

		for(int i = 0; i < updated.length(); i++) {
			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");
			int id = fields.optInt("id");
			PushNotificationModel model = new PushNotificationModel();

			model.setId(id);
			model.setTitle(fields.optString("title"));
			model.setMessage(fields.optString("message"));
			// Throws ParseException when "sentAtUtc" is missing or malformed, which ends the whole
			// section, including the items after this one.
			model.setTimeStamp(DateUtils.JSON.parse(fields.optString("sentAtUtc")).getTime());

			try {
				// Looks up the stored row before createOrUpdate overwrites it.
				List<PushNotificationModel> models = notificationsDAO.queryBuilder().where().eq("_id", id).query();
				if(models.isEmpty()) {
					model.setIsNew(true);
				} else {
					// The new-flag is carried over from the stored row so an update never marks an
					// already-seen notification as new again. Only an id not yet stored gets true.
					// If the query throws, the flag stays at the model's default.
					model.setIsNew(models.get(0).isNew());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			notificationsDAO.createOrUpdate(model);
		}

	}

	private void fetchProgramThemes(JSONObject jsonObject) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<ProgramTheme, Integer> programThemeDAO = sqLiteHelper.getProgramThemeDAO();

		for(int i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			programThemeDAO.deleteById(id);
		}

		for(int i = 0; i < updated.length(); i++) {
			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");

			ProgramTheme model = new ProgramTheme();
			model.setColor(fields.optString("color-hex"));
			model.setId(fields.optInt("id"));

			programThemeDAO.createOrUpdate(model);
		}
	}

	/**
	 * Static and given its own helper, so it can run without a task instance. Deleted ids only
	 * remove the image file here.
	 */
	public static void fetchLogos(JSONObject jsonObject, SQLiteDataHelper sqLiteHelper) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<ImageModel, Integer> imageDAO = sqLiteHelper.getImageDAO();

		for(int i = 0; i < deleted.length(); i++) {
			int deletedId = deleted.getInt(i);
			ImageUtils.deleteImage(deletedId);
		}

		for(int i = 0; i < updated.length(); i++) {
			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");

			String imageUrl = fields.optString("link");
			int imageId = fields.getInt("id");


			ImageModel model = new ImageModel();
			model.setId(imageId);
			model.setUrl(imageUrl);

			try {
				NetworkRequest request = new NetworkRequest(imageUrl);
				Network.downloadImage(ImageUtils.getImageFile(imageId), request);
				// The image row is written only after the download succeeds. A failed image is
				// logged and skipped, and the loop goes on with the next one.
				imageDAO.createOrUpdate(model);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void fetchContentPages(JSONObject jsonObject) throws JSONException, ParseException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<ContentPageModel, Integer> articlesDAO = sqLiteHelper
				.getContentPagesDAO();

		// True as soon as any page is updated in this diff; a diff with only deletions leaves it
		// false.
		hasContentPageForEvent = updated.length() != 0;

		for (int i = 0; i < deleted.length(); i++) {
			int deletedId = deleted.getInt(i);
			articlesDAO.deleteById(deletedId);
			removeLocalization(TouristicInfoLocalization.class, deletedId);
		}

		for (int i = 0; i < updated.length(); i++) {

			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");
			int eventId = fields.optInt("accountId", 0);
			ContentPageModel model = new ContentPageModel();
			// getInt makes the page id mandatory, unlike the other sections, which fall back to 0.
			int id = fields.getInt("id");

			model.setId(id);
			model.setCode(fields.optString("code"));
			model.setLinkedIn(fields.optString("linkedinUrl"));
			model.setTwitter(fields.optString("twitterUrl"));
			model.setFacebook(fields.optString("facebookUrl"));
			model.setPhone(fields.optString("phone"));
			model.setEmail(fields.optString("email"));
			model.setWebSite(fields.optString("websiteUrl"));
			model.setPdfUrl(fields.optString("pdfUrl"));
			model.setYoutube(fields.optString("youtube"));
			// -1 marks "no logo" here, unlike the other sections, where a missing logo-id becomes
			// 0.
			model.setImage(fields.optInt("logo-id", -1));
			model.setLocation(fields.optInt("locationId"));

			// "address" is required: getJSONObject throws when it is absent and aborts the
			// section. Missing coordinates become 0.
			JSONObject addressData = fields.getJSONObject("address");
			model.setLongitude((float)addressData.optDouble("longitude", 0));
			model.setLatitude((float) addressData.optDouble("latitude", 0));

			// A missing order becomes Integer.MAX_VALUE, so unordered entries sort after ordered
			// ones.
			model.setOrder(fields.optInt("order", Integer.MAX_VALUE));
			model.setActionType(fields.optInt("actionType", 0));
			model.setEventId(eventId);

			model.setPrice(fields.optString("price"));
			model.setContactPerson(fields.optString("contactPerson"));
			// An empty or absent time leaves the field unset. A non-empty value in the wrong
			// format throws ParseException.
			if (!fields.optString("startTimeUtc").isEmpty()) {
				model.setStartTime(DateUtils.getContentPagesUTC().parse(
						fields.optString("startTimeUtc")));
			}
			if (!fields.optString("endTimeUtc").isEmpty()) {
				model.setEndTime(DateUtils.getContentPagesUTC().parse(
						fields.optString("endTimeUtc")));
			}
			// The field ends up holding the accountId of the last updated page; it stays at its
			// previous value when the list is empty.
			this.eventId = eventId;


			//parsing address fields
			String addressStreet = addressData.optString("street"),
					addressPostalCode = addressData.optString("postalCode"),
					addressCity = addressData.optString("city"),
					addressCountry = addressData.optString("country"),
					address = "";
			if(!addressStreet.isEmpty())
				address += addressStreet;
			if(!addressPostalCode.isEmpty()) {
				address += String.format(addressStreet.isEmpty() ? "%s " : " - %s ", addressPostalCode);
			}
			if(!addressCity.isEmpty())
				address += String.format(addressStreet.isEmpty() && addressPostalCode.isEmpty() ? "%s" : "- %s", addressCity);
			if(!addressCountry.isEmpty())
				address += String.format(addressStreet.isEmpty() && addressPostalCode.isEmpty() && addressCity.isEmpty() ? "%s" : ", %s", addressCountry);
			// Postal code is written with a trailing space, so a following country gives "1000 ,
			// D"; this collapses it to "1000, D". Example: street A, postal 1000, city C, country
			// D gives "A - 1000 - C, D"; postal 1000 and country D alone give "1000, D".
			address = address.replaceAll(" ,", ",");
			model.setAddress(address);

			removeLocalization(ContentPageLocalization.class, model.getId());
			if (fields.has("localization")) {
				HashMap<String, ContentPageLocalization> localizations = new HashMap<String, ContentPageLocalization>();
				JSONArray jsonLoc = fields.getJSONArray("localization");
				for (int j = 0; j < jsonLoc.length(); j++) {
					JSONObject item = jsonLoc.getJSONObject(j);
					String locale = item.optString("locale");
					if (Global.availableLanguages.contains(locale)) {
						ContentPageLocalization current = localizations.get(locale);
						if (current == null) {
							current = new ContentPageLocalization();
							current.setOwnerId(model.getId());
							current.setLanguage(locale);
							localizations.put(locale, current);
						}
						String value = item.optString("value");
						String field = item.optString("field");
						if (field.equals("title")) {
							current.setTitle(value);
						} else if (field.equals("description")) {
							current.setContent(value);
						}
					}
				}
				saveLocaLization(ContentPageLocalization.class, localizations.values(),
						model.getId());
			}
			articlesDAO.createOrUpdate(model);
		}
	}

	private void fetchFloors(JSONObject jsonObject) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<FloorModel, Integer> floorsDAO = sqLiteHelper.getFloorsDAO();
		RuntimeExceptionDao<LocationMapShape, Integer> locationsMapShapesDAO = sqLiteHelper.getLocationMapShapeDAO();

		for(int i = 0; i < deleted.length(); i++) {
			int deletedId = deleted.getInt(i);
			floorsDAO.deleteById(deletedId);
			removeLocalization(FloorLocalization.class, deletedId);
			// Removing a floor also removes its shapes and beacon references, so none point at a
			// missing floor.
			List<LocationMapShape> deletedShapes = locationsMapShapesDAO.queryForEq("floor", deletedId);
			locationsMapShapesDAO.delete(deletedShapes);

			removeBeaconFloorReferenceByFloor(deletedId);
		}

		for(int i = 0; i < updated.length(); i++) {
			FloorModel model = new FloorModel();

			JSONObject jsonData = updated.getJSONObject(i);
			JSONObject fields = jsonData.getJSONObject("fields");

			model.setId(fields.optInt("id"));
			model.setBuilding(fields.optInt("building"));
			model.setOrder(fields.optInt("order", Integer.MAX_VALUE));
			model.setCode(fields.optString("code"));
			model.setMap(fields.optString("map"));
			model.setOverview(fields.optBoolean("isOverview", false));
			model.setMapScale((float) fields.optDouble("mapScale", 1.0));
			// Integer.MIN_VALUE stands for "no level given"; a missing scale defaults to 1.0,
			// leaving sizes unscaled.
			model.setIndoorsFloorLevel(fields.optInt("indoorsFloorLevel", Integer.MIN_VALUE));

			// Shapes and beacon references for this floor are cleared before the map is re-parsed.
			// If the map request or parsing fails below, the floor is saved with no shapes rather
			// than stale ones.
			List<LocationMapShape> similarMapShapes = locationsMapShapesDAO.queryForEq("floor", model.getId());
			locationsMapShapesDAO.delete(similarMapShapes);

			removeLocalization(FloorLocalization.class, model.getId());

			removeBeaconFloorReferenceByFloor(model.getId());

			// "map" is a URL to HTML. The parser yields both the floor image link and the location
			// shapes. Network or parse errors are only logged, and the floor row is still written.
			if(!TextUtils.isEmpty(model.getMap())) {
				try {
					String mapHtml = Network.doRequest(new NetworkRequest(model.getMap())).readResponse();
					FloorMapParser parser = new FloorMapParser(mapHtml);

					String imageUrl = parser.getImageLink();

					if (!TextUtils.isEmpty(imageUrl)) {
						File imageFile = ImageUtils.getImageFileForFloor(model.getId());
						Network.downloadImage(imageFile, new NetworkRequest(imageUrl));
					}

					for(LocationMapShape s : parser.getShapes(model.getId())) {
						locationsMapShapesDAO.createOrUpdate(s);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if(fields.has("localization")) {
				HashMap<String, FloorLocalization> localizations = new HashMap<String, FloorLocalization>();
				JSONArray jLoc = fields.getJSONArray("localization");
				for(int j = 0; j < jLoc.length(); j++) {
					JSONObject item = jLoc.getJSONObject(j);
					String locale = item.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						FloorLocalization current = localizations.get(locale);
						if(current == null) {
							current = new FloorLocalization();
							current.setOwnerId(model.getId());
							current.setLanguage(locale);
							localizations.put(locale, current);
						}
						String value = item.optString("value");
						String field = item.optString("field");
						if(field.equals("title")) {
							current.setTitle(value);
						}

					}
				}
				saveLocaLization(FloorLocalization.class, localizations.values(), model.getId());
			}
			floorsDAO.createOrUpdate(model);
		}
	}

}
