package com.zalsano.nextel.tasks;

import android.util.Log;
import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.localization.AuctionLocalization;
import com.zalsano.nextel.models.localization.CategoryLocalization;
import com.zalsano.nextel.models.localization.NoveltiesLocalization;
import com.zalsano.nextel.models.localization.RangeLocalization;
import com.zalsano.nextel.models.localization.TouristicInfoLocalization;
import com.zalsano.nextel.models.mainmodels.AuctionModel;
import com.zalsano.nextel.models.mainmodels.BeaconModel;
import com.zalsano.nextel.models.mainmodels.BeaconRelatedActionModel;
import com.zalsano.nextel.models.mainmodels.CategoryModel;
import com.zalsano.nextel.models.mainmodels.MapIconModel;
import com.zalsano.nextel.models.mainmodels.NoveltiesModel;
import com.zalsano.nextel.models.mainmodels.RangeModel;
import com.zalsano.nextel.models.mainmodels.TouristInfoModel;
import com.zalsano.nextel.models.relations.BeaconFloorReference;
import com.zalsano.nextel.models.relations.BeaconsExhibitors;
import com.zalsano.nextel.models.relations.NoveltiesLocations;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.callavio.ibeacon.monitor.models.ProximityArea;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Applies server-sent differences (deleted and updated records) to the local database.
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
	/**
	 * Outcome of a diff run: whether it succeeded and whether any beacons are present to monitor.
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

	private SQLiteDataHelper sqLiteHelper;
	/**
	 * Applies the auction section. "deleted" holds bare ids; each "updated" entry wraps its data
	 * in "fields".
	 */
	public void fetchAuctions(JSONObject jsonObject) throws Exception {
		// getJSONArray throws JSONException when either key is absent, so both arrays must be
		// present even when empty. The exception aborts the whole section before any row is
		// touched.
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<AuctionModel, Integer> auctionsDAO = sqLiteHelper.getAuctionDAO();

		int i;
		// Deletions run before updates. An id listed in both arrays is therefore recreated from
		// "updated" and ends up present.
		for(i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			auctionsDAO.deleteById(id);
			removeLocalization(AuctionLocalization.class, id);
		}

		for(i = 0; i < updated.length(); i++) {
			AuctionModel model = new AuctionModel();
			JSONObject auctionData = updated.getJSONObject(i).getJSONObject("fields");
			model.setId(auctionData.getInt("id"));
			model.setImage(auctionData.optInt("logo-id"));
			model.setExhibitor(auctionData.optInt("exhibitorId"));

			// Localizations are cleared for every updated record, not only when "localization" is
			// present. A record sent without that key ends up with no translations.
			removeLocalization(AuctionLocalization.class, model.getId());
			if(auctionData.has("localization")) {
				// Keyed by locale so that several field entries for one language merge into one
				// row. Example: a "title" entry and a "description" entry for the same locale give
				// a single AuctionLocalization. Locales outside Global.availableLanguages and
				// unknown field names are ignored.
				HashMap<String, AuctionLocalization> localizations = new HashMap<>();
				JSONArray locArray = auctionData.getJSONArray("localization");
				for(int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						AuctionLocalization localization = localizations.get(locale);
						if(localization == null) {
							localization = new AuctionLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if(field.equals("title")) {
							localization.setTitle(value);
						} else if(field.equals("description")) {
							localization.setDescription(value);
						}
					}
				}
				saveLocaLization(AuctionLocalization.class, localizations.values(), model.getId());
			}

			// The DAO is a RuntimeExceptionDao, so a database failure surfaces as an unchecked
			// exception. It stops the remaining records of this section; rows already written
			// stay.
			auctionsDAO.createOrUpdate(model);
		}
	}

	/**
	 * Applies the novelty section, including each novelty's location links and localizations.
	 */
	public void fetchNovelties(JSONObject jsonObject) throws Exception {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDAO = sqLiteHelper.getNoveltiesDAO();
		RuntimeExceptionDao<NoveltiesLocations, Integer> noveltiesLocationsDAO = sqLiteHelper.getNoveltiesLocationsDAO();

		int i;
		for(i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			noveltiesDAO.deleteById(id);
			removeLocalization(NoveltiesLocalization.class, id);
			// Location links of a deleted novelty are removed together with the novelty.
			noveltiesLocationsDAO.delete(noveltiesLocationsDAO.queryForEq("novelty", id));
		}

		for(i = 0; i < updated.length(); i++) {
			JSONObject noveltiesData = updated.getJSONObject(i).getJSONObject("fields");
			NoveltiesModel model = new NoveltiesModel();
			model.setId(noveltiesData.getInt("id"));
			model.setImage(noveltiesData.optInt("logo-id"));
			model.setLink(noveltiesData.optString("linkToJuryReport"));
			// A missing rating is stored as -1.
			model.setRange(noveltiesData.optInt("ratingId", -1));

			removeLocalization(NoveltiesLocalization.class, model.getId());
			// Locations are replaced as a whole. An update without "locations" leaves the novelty
			// with none.
			noveltiesLocationsDAO.delete(noveltiesLocationsDAO.queryForEq("novelty", model.getId()));

			if(noveltiesData.has("locations")) {
				NoveltiesLocations nl;
				JSONArray locData = noveltiesData.getJSONArray("locations");
				for(int j = 0; j < locData.length(); j++) {
					nl = new NoveltiesLocations();
					nl.setNovelty(model.getId());
					nl.setLocation(locData.getInt(j));
					noveltiesLocationsDAO.createOrUpdate(nl);
				}
			}

			if(noveltiesData.has("localization")) {
				HashMap<String, NoveltiesLocalization> localizations = new HashMap<>();
				JSONArray locArray = noveltiesData.getJSONArray("localization");
				for(int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						NoveltiesLocalization nol = localizations.get(locale);
						if(nol == null) {
							nol = new NoveltiesLocalization();
							nol.setOwnerId(model.getId());
							nol.setLanguage(locale);
							localizations.put(locale, nol);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if(field.equals("title")) {
							nol.setTitle(value);
						} else if(field.equals("briefDescription")) {
							nol.setBriefDescr(value);
						} else if(field.equals("fullDescription")) {
							nol.setFullDescr(value);
						}
					}
				}
				saveLocaLization(NoveltiesLocalization.class, localizations.values(), model.getId());
			}

			noveltiesDAO.createOrUpdate(model);
		}
	}

	/**
	 * Applies the rating range section; only the "alias" field is localised.
	 */
	public void fetchRanges(JSONObject jsonObject) throws Exception {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<RangeModel, Integer> rangesDAO = sqLiteHelper.getRangesDAO();

		for(int i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			rangesDAO.deleteById(id);
			removeLocalization(RangeLocalization.class, id);
		}

		for(int i = 0; i < updated.length(); i++) {
			JSONObject rangesData = updated.getJSONObject(i).getJSONObject("fields");
			RangeModel model = new RangeModel();
			model.setId(rangesData.getInt("id"));
			model.setImage(rangesData.optInt("logo-id"));
			model.setValue(rangesData.optInt("value"));

			removeLocalization(RangeLocalization.class, model.getId());
			if(rangesData.has("localization")) {
				HashMap<String, RangeLocalization> localizations = new HashMap<>();
				JSONArray locArray = rangesData.getJSONArray("localization");
				for(int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						RangeLocalization localization = localizations.get(locale);
						if(localization == null) {
							localization = new RangeLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if(field.equals("alias")) {
							localization.setAlias(value);
						}
					}
				}
				saveLocaLization(RangeLocalization.class, localizations.values(), model.getId());
			}

			rangesDAO.createOrUpdate(model);
		}
	}

	/**
	 * Applies tourist info records. The stored favorite flag is kept across updates.
	 */
	private void fetchTouristInfo(JSONObject jsonObject) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<TouristInfoModel, Integer> touristInfoDAO = sqLiteHelper.getTouristDAO();

		int i;
		for(i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			touristInfoDAO.deleteById(id);
			removeLocalization(TouristicInfoLocalization.class, id);
		}

		for(i = 0; i < updated.length(); i++) {
			JSONObject tourInfoData = updated.getJSONObject(i).getJSONObject("fields");
			TouristInfoModel model = new TouristInfoModel();
			// A missing id is not an error here and becomes 0, unlike the getInt used for
			// auctions, novelties and ranges.
			model.setId(tourInfoData.optInt("id"));
			model.setOrder(tourInfoData.optInt("order"));
			// A missing logo is stored as -1 rather than 0.
			model.setImage(tourInfoData.optInt("logo-id", -1));
			model.setMapIcon(tourInfoData.optInt("mapIconId"));
			model.setWebSite(tourInfoData.optString("website"));
			model.setEMail(tourInfoData.optString("email"));
			model.setPhone(tourInfoData.optString("phone"));
			model.setAddress(tourInfoData.optString("address"));
			// Missing coordinates become 0.0.
			model.setLatitude((float) tourInfoData.optDouble("latitude", 0));
			model.setLongitude((float) tourInfoData.optDouble("longitude", 0));
			model.setYoutube(tourInfoData.optString("youtubeUrlLink"));
			model.setPdfUrl(tourInfoData.optString("pdfUrl"));
			model.setCategory(tourInfoData.optInt("categoryId"));
			model.setAltitude(tourInfoData.optInt("altitude", 0));
			// When the flags are absent, the record is listed in the info list and not in the POI
			// list.
			model.setDisplayInInfoList(tourInfoData.optBoolean("displayInInfoList", true));
			model.setDisplayInPoiList(tourInfoData.optBoolean("displayInPoiList", false));

			removeLocalization(TouristicInfoLocalization.class, model.getId());
			if(tourInfoData.has("localization")) {
				HashMap<String, TouristicInfoLocalization> localizations = new HashMap<>();
				JSONArray locArray = tourInfoData.getJSONArray("localization");
				for(int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						TouristicInfoLocalization localization = localizations.get(locale);
						if(localization == null) {
							localization = new TouristicInfoLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if(field.equals("title")) {
							localization.setTitle(value);
						} else if(field.equals("briefDescription")) {
							localization.setBriefDescr(value);
						} else if(field.equals("fullDescription")) {
							localization.setFullDescr(value);
						}
					}
				}
				saveLocaLization(TouristicInfoLocalization.class, localizations.values(), model.getId());
			}

			// The server never sends the favorite flag, so it is copied from the stored row before
			// overwriting. A record not yet stored has no row (null) and starts as not favorite.
			TouristInfoModel favoriteModel = touristInfoDAO.queryForId(model.getId());
			model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());
			touristInfoDAO.createOrUpdate(model);
		}
	}

	/**
	 * Applies categories; only "title" is localised.
	 */
	private void fetchCategories(JSONObject jsonObject) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<CategoryModel, Integer> categoriesDAO = sqLiteHelper.getCategoriesDAO();

		int i;
		for(i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			categoriesDAO.deleteById(id);
			removeLocalization(CategoryLocalization.class, id);
		}

		for(i = 0; i < updated.length(); i++) {
			JSONObject categoryData = updated.getJSONObject(i).getJSONObject("fields");
			CategoryModel model = new CategoryModel();
			// A missing id becomes 0 here.
			model.setId(categoryData.optInt("id"));
			model.setOrder(categoryData.optInt("order"));
			model.setImage(categoryData.optInt("logo-id", -1));

			removeLocalization(CategoryLocalization.class, model.getId());
			if(categoryData.has("localization")) {
				HashMap<String, CategoryLocalization> localizations = new HashMap<>();
				JSONArray locArray = categoryData.getJSONArray("localization");
				for(int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);
					String locale = fieldData.optString("locale");
					if(Global.availableLanguages.contains(locale)) {
						CategoryLocalization localization = localizations.get(locale);
						if(localization == null) {
							localization = new CategoryLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}
						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if(field.equals("title")) {
							localization.setTitle(value);
						}
					}
				}
				saveLocaLization(CategoryLocalization.class, localizations.values(), model.getId());
			}

			categoriesDAO.createOrUpdate(model);
		}
	}

	private void fetchMapIcons(JSONObject jsonObject) throws JSONException {
		JSONArray updated = jsonObject.getJSONArray("updated");
		JSONArray deleted = jsonObject.getJSONArray("deleted");

		RuntimeExceptionDao<MapIconModel, Integer> mapIconsDAO = sqLiteHelper.getMapIconsDAO();

		int i;
		for(i = 0; i < deleted.length(); i++) {
			mapIconsDAO.deleteById(deleted.getInt(i));
		}

		for(i = 0; i < updated.length(); i++) {
			JSONObject mapIconData = updated.getJSONObject(i).getJSONObject("fields");
			MapIconModel model = new MapIconModel();
			// A missing id becomes 0. Map icons carry no localizations, so deletions touch only
			// this table.
			model.setId(mapIconData.optInt("id"));
			model.setImage(mapIconData.optInt("logo-id"));
			mapIconsDAO.createOrUpdate(model);
		}
	}

	/**
	 * Applies beacons with their floor placement, exhibitor links and triggered actions. Failures
	 * are contained per beacon and never propagate.
	 */
	private void fetchBeacons(JSONObject jObject) throws JSONException {
		JSONArray updated = jObject.getJSONArray("updated");
		JSONArray deleted = jObject.getJSONArray("deleted");

		RuntimeExceptionDao<BeaconModel, Integer> beaconDAO = sqLiteHelper.getBeaconDAO();

		int i;
		// Deleting a beacon also clears its floor reference, actions and exhibitor relations, so
		// none of them outlive it.
		for(i = 0; i < deleted.length(); i++) {
			int deletedBeaconId = deleted.getInt(i);
			beaconDAO.deleteById(deletedBeaconId);
			removeBeaconFloorReferenceByBeacon(deletedBeaconId);
			removeBeaconActions(deletedBeaconId);
			removeBeaconExhibitorRelationsForBeacon(deletedBeaconId);
		}

		for(i = 0; i < updated.length(); i++) {
			// Each beacon is parsed inside its own try, so a malformed entry is logged and skipped
			// while the remaining beacons still apply. A skipped beacon keeps its previous rows,
			// because nothing for it has been removed yet.
			try {
				JSONObject jBeacon = updated.getJSONObject(i).getJSONObject("fields");
				BeaconModel model = new BeaconModel();
				model.setId(jBeacon.getInt("serverId"));
				model.setMacAddress(jBeacon.getString("mac"));
				model.setUuid(jBeacon.getString("UUID"));
				// Major and minor arrive as decimal strings. A non-numeric value throws
				// NumberFormatException, which the surrounding catch turns into skipping this
				// beacon.
				model.setMajor(Integer.parseInt(jBeacon.getString("majorDecimal")));
				model.setMajorHex(jBeacon.optString("majorHex"));
				model.setMinor(Integer.parseInt(jBeacon.getString("minorDecimal")));
				model.setMinorHex(jBeacon.optString("minorHex"));

				// ensure that floor and coordinates were assigned
				BeaconFloorReference floorRef = null;
				int floorId = jBeacon.optInt("floorId", -1);
				int x = jBeacon.optInt("x", -1);
				int y = jBeacon.optInt("y", -1);
				int z = jBeacon.optInt("z", -1);

				// Floor and location data exist?
				if(floorId > 0 && x >= 0 && y >= 0 && z >= 0) {
					floorRef = new BeaconFloorReference();
					floorRef.setBeacon(model.getId());
					floorRef.setOwnerFloor(floorId);
					floorRef.setRelativeX(x);
					floorRef.setRelativeY(y);
					floorRef.setRelativeZ(z);
				}

				// look for associated exhibitors (list of exhibitor ids)
				List<BeaconsExhibitors> relatedExhibitors = null;
				JSONArray jExhibitors = jBeacon.optJSONArray("exhibitors");
				// An empty or absent exhibitors array leaves the list null, so no relations are
				// created. The existing ones are still removed.
				if(jExhibitors != null && jExhibitors.length() > 0) {
					relatedExhibitors = new ArrayList<>(jExhibitors.length());
					for(int j = 0; j < jExhibitors.length(); j++) {
						BeaconsExhibitors relation = new BeaconsExhibitors();
						relation.setBeacon(model.getId());
						relation.setExhibitor(jExhibitors.getInt(j));
						relatedExhibitors.add(relation);
					}
				}

				List<BeaconRelatedActionModel> beaconActions = null;
				JSONArray jActions = jBeacon.optJSONArray("actions");
				if(jActions != null && jActions.length() > 0) {
					beaconActions = new ArrayList<>(jActions.length());
					for(int j = 0; j < jActions.length(); j++) {
						JSONObject jAction = jActions.getJSONObject(j);
						// Per-action try: an action with a missing or non-numeric "conditionType"
						// or "actionType" is dropped alone. Its siblings and the beacon itself are
						// still saved.
						try {
							BeaconRelatedActionModel action = new BeaconRelatedActionModel();
							action.setOwnerId(model.getId());
							action.setActionMessage(jAction.optString("actionMessage", ""));
							action.setActionTitle(jAction.optString("actionTitle", ""));
							// null rather than "" marks an action that has no URL.
							action.setLink(jAction.optString("actionUrl", null));
							action.setRepeatable(jAction.optBoolean("isRepeatable"));
							action.setRepeatInterval(jAction.optInt("repeatInterval"));
							action.setNeedSaveNotificationToDb(jAction.optBoolean("displayInList"));
							// Unrecognised condition codes fall back to ENTERING_AREA.
							switch(jAction.getInt("conditionType")) {
								case 2:
									action.setActionCondition(BeaconRelatedActionModel.BeaconActionCondition.LEAVING_AREA);
									break;
								case 3:
									action.setActionCondition(BeaconRelatedActionModel.BeaconActionCondition.STAYING_IN_AREA);
									break;
								default:
									action.setActionCondition(BeaconRelatedActionModel.BeaconActionCondition.ENTERING_AREA);
							}

							// Unrecognised action type codes fall back to ACTION_NOTIFICATION.
							switch(jAction.getInt("actionType")) {
								case 2:
									action.setActionType(BeaconRelatedActionModel.BeaconActionType.ACTION_LOAD_URL);
									break;
								case 3:
									action.setActionType(BeaconRelatedActionModel.BeaconActionType.ACTION_PLAY_AUDIO);
									break;
								case 4:
									action.setActionType(BeaconRelatedActionModel.BeaconActionType.ACTION_PLAY_VIDEO);
									break;
								default:
									action.setActionType(BeaconRelatedActionModel.BeaconActionType.ACTION_NOTIFICATION);
							}

							// Proximity is read from the beacon object, so every action of one
							// beacon gets the same proximity. Unknown or absent values give
							// NOT_IN_RANGE.
							switch(jBeacon.optInt("proximity")) {
								case 1:
									action.setProximityDefinition(ProximityArea.AREA_IMMEDIATE);
									break;
								case 2:
									action.setProximityDefinition(ProximityArea.AREA_NEAR);
									break;
								case 3:
									action.setProximityDefinition(ProximityArea.AREA_FAR);
									break;
								default:
									action.setProximityDefinition(ProximityArea.NOT_IN_RANGE);
							}

							beaconActions.add(action);
						} catch(Exception e) {
							Log.w(DiffUpdateTask.class.getSimpleName(), "Parse beacon exception: " + e.getMessage());
							e.printStackTrace();
						}
					}
				}

				// remove all beacon-related data after successful parsing
				removeBeaconActions(model.getId());
				removeBeaconFloorReferenceByBeacon(model.getId());
				removeBeaconExhibitorRelationsForBeacon(model.getId());

				// create associated objects
				if(floorRef != null) {
					sqLiteHelper.getBeaconFloorReferenceDAO().createOrUpdate(floorRef);
				}
				if(beaconActions != null) {
					for(BeaconRelatedActionModel action : beaconActions) {
						sqLiteHelper.getBeaconActionDAO().createOrUpdate(action);
					}
				}
				if(relatedExhibitors != null) {
					for(BeaconsExhibitors relation : relatedExhibitors) {
						sqLiteHelper.getBeaconsExhibitorsRelationDao().createOrUpdate(relation);
					}
				}

				// The beacon row is written last, after its related rows.
				sqLiteHelper.getBeaconDAO().createOrUpdate(model);
			} catch(Exception e) {
				Log.w(DiffUpdateTask.class.getSimpleName(), "Parse beacon exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
