package com.zalsano.nextel.tasks;

import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.localization.BuildingLocalization;
import com.zalsano.nextel.models.localization.ExhibitorLocalization;
import com.zalsano.nextel.models.localization.LocationLocalization;
import com.zalsano.nextel.models.localization.SponsorLocalization;
import com.zalsano.nextel.models.localization.TagsLocalization;
import com.zalsano.nextel.models.mainmodels.BuildingModel;
import com.zalsano.nextel.models.mainmodels.ExhibitorModel;
import com.zalsano.nextel.models.mainmodels.LocationModel;
import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.zalsano.nextel.models.mainmodels.TagModel;
import com.zalsano.nextel.models.relations.ExhibitorLocations;
import com.zalsano.nextel.models.relations.ExhibitorTags;
import com.zalsano.nextel.models.relations.SponsorLocations;
import com.zalsano.nextel.models.relations.SponsorTags;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {

    private SQLiteDataHelper sqLiteHelper;

    /**
     * Result of a diff update. isSuccess starts false and is set by the caller through setSuccess.
     * hasBeaconsToTrack reports the value given at construction.
     */
    public static class UpdateResult{
        private boolean hasBeacons;
        private boolean isSuccess = false;

        public UpdateResult(boolean isSuccess, boolean hasBeacons) {
            this.isSuccess=isSuccess;
            this.hasBeacons=hasBeacons;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public boolean hasBeaconsToTrack(){
            return hasBeacons;
        }
    }


    /**
     * Applies one section of a server diff. All "deleted" ids are processed before "updated"
     * records, so an id listed in both ends up present with the new data. Both arrays are read
     * before any write, so a missing key throws without touching the database.
     */
    private void fetchSponsors(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<SponsorTags, Integer> sponsorTagsDAO = sqLiteHelper.getSponsorTagsDAO();
        RuntimeExceptionDao<SponsorModel, Integer> sponsorsDAO = sqLiteHelper.getSponsorsDAO();
        RuntimeExceptionDao<SponsorLocations, Integer> sponsorLocationsDAO = sqLiteHelper.getSponsorLocationsDAO();

        // getInt throws on a non-numeric entry. Deletions already applied in this loop are not
        // rolled back.
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            sponsorsDAO.deleteById(id);
            removeLocalization(SponsorLocalization.class, id);

            // Relation rows are keyed by sponsor id, not cascaded from the sponsor row, so they
            // are removed explicitly to avoid leaving rows that point at a deleted sponsor.
            sponsorTagsDAO.delete(sponsorTagsDAO.queryForEq("sponsor", id));
            sponsorLocationsDAO.delete(sponsorLocationsDAO.queryForEq("sponsor", id));
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i);
            JSONObject sponsorData = object.getJSONObject("fields");
            SponsorModel model = new SponsorModel();
            // optInt yields 0 when "id" is absent, so such a record is written under id 0. The
            // relations and localizations below use that same id.
            model.setId(sponsorData.optInt("id"));
            model.setPostAddress(sponsorData.optString("post-address"));
            model.setShowOnHome(sponsorData.optBoolean("is-on-homescreen"));
            model.setPhone(sponsorData.optString("phone"));
            model.setEmail(sponsorData.optString("email"));
            model.setSqNumber(sponsorData.optInt("homescreen-order"));
            model.setWebsite(sponsorData.optString("web-site"));
            model.setWebsite2(sponsorData.optString("web-site2"));
            model.setWebsite3(sponsorData.optString("web-site3"));
            model.setBillingAddress(sponsorData.optString("billing-address"));
            model.setImage(sponsorData.optInt("logo-id"));
            model.setIsOnList(sponsorData.optBoolean("is-on-list"));
            model.setLinkedToDetails(sponsorData.optBoolean("isLinkToDetails"));
            model.setCellPhone(sponsorData.optString("cellPhone"));
            model.setFacebook(sponsorData.optString("facebookUrl"));
            model.setTwitter(sponsorData.optString("twitterUrl"));
            model.setLinkedInUrl(sponsorData.optString("linkedinUrl"));
            model.setYoutube(sponsorData.optString("youtubeUrlLink"));
            model.setBrochureLink(sponsorData.optString("broshureUrl"));
            model.setContactPerson(sponsorData.optString("contactPerson"));

            // Updates use replace semantics. Tags, localizations and locations for this sponsor
            // are wiped first and rebuilt only from what the payload carries. If a record omits
            // "tags" or "locations", its existing relations are cleared and not restored.
            sponsorTagsDAO.delete(sponsorTagsDAO.queryForEq("sponsor", model.getId()));
            removeLocalization(SponsorLocalization.class, model.getId());
            sponsorLocationsDAO.delete(sponsorLocationsDAO.queryForEq("sponsor", model.getId()));

            if (sponsorData.has("localization")) {
                SponsorLocalization localization;
                // Entries arrive as one item per locale and field, and are folded into one
                // localization row per locale. For example, title/en, brief-description/en and
                // title/de give two rows: en with two fields set and de with one. Locales outside
                // Global.availableLanguages are dropped, and unrecognised fields are ignored. A
                // repeated field for the same locale keeps the last value.
                HashMap<String, SponsorLocalization> localizations = new HashMap<>();
                JSONArray locArray = sponsorData.getJSONArray("localization");

                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    // Entries for languages the app does not offer are skipped entirely, so they
                    // never create a row.
                    if (Global.availableLanguages.contains(locale)) {
                        localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new SponsorLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String localizationValue = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title")) {
                            localization.setTitle(localizationValue);
                        } else if (field.equals("brief-description")) {
                            localization.setBriefDescription(localizationValue);
                        } else if (field.equals("full-description")) {
                            localization.setFullDescription(localizationValue);
                        }
                    }
                }
                // This is called even when every entry was filtered out. In that case the map is
                // empty, and the removal above still leaves the sponsor with no localization rows.
                saveLocaLization(SponsorLocalization.class, localizations.values(), model.getId());
            }

            if (sponsorData.has("tags")) {
                JSONArray tags = sponsorData.getJSONArray("tags");
                for (int j = 0; j < tags.length(); j++) {
                    JSONObject tagData = tags.getJSONObject(j);
                    SponsorTags st = new SponsorTags();
                    // A tag without "order" gets Integer.MAX_VALUE, so it sorts after every tag
                    // that has an explicit order.
                    st.setSN(tagData.optInt("order", Integer.MAX_VALUE));
                    st.setSponsor(model.getId());
                    st.setTagId(tagData.optInt("id"));
                    // INSERT THE NEW RELATION.
                    sponsorTagsDAO.createOrUpdate(st);
                }
            }
            //updating locations
            if (sponsorData.has("locations")) {
                JSONArray locData = sponsorData.getJSONArray("locations");
                for (int j = 0; j < locData.length(); j++) {
                    // Each array item is a bare location id, not an object. A non-integer item
                    // makes getInt throw.
                    SponsorLocations el = new SponsorLocations();
                    el.setSponsor(model.getId());
                    el.setLocation(locData.getInt(j));

                    sponsorLocationsDAO.createOrUpdate(el);
                }

            }
            // The model row is written last, after its relations and localizations. If a
            // JSONException is thrown mid-record, this record's previous relations are already
            // gone while the old model row remains.
            sponsorsDAO.createOrUpdate(model);
        }
    }

    private void fetchBuildings(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<BuildingModel, Integer> buildingsDAO = sqLiteHelper.getBuildingsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            buildingsDAO.deleteById(id);
            removeLocalization(BuildingLocalization.class, id);
        }

        for (int i = 0; i < updated.length(); i++) {
            BuildingModel model = new BuildingModel();
            JSONObject object = updated.getJSONObject(i);
            JSONObject buildingData = object.getJSONObject("fields");
            model.setId(buildingData.optInt("id"));
            model.setLongitude(buildingData.optInt("longitude"));
            model.setLatitude(buildingData.optInt("latitude"));
            model.setOrder(buildingData.optInt("order"));
            // The indoors building id defaults to -1 and the map link to an empty string when the
            // server sends neither.
            model.setIndoorsBuildingId(buildingData.optInt("indoorsBuildingId", -1));
            model.setIndoorsBuildingMapLink(buildingData.optString("indoorsMapUrl", ""));

            // Building localizations are replaced wholesale. A building sent without
            // "localization" ends up with no title rows.
            removeLocalization(BuildingLocalization.class, model.getId());

            if (buildingData.has("floors")) {}

            if (buildingData.has("localization")) {
                BuildingLocalization localization;
                HashMap<String, BuildingLocalization> localizations = new HashMap<>();
                JSONArray locArray = buildingData.getJSONArray("localization");

                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new BuildingLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String localizationValue = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        // Only "title" is kept for buildings. Any other field in the payload is
                        // ignored.
                        if (field.equals("title")) {
                            localization.setTitle(localizationValue);
                        }
                    }
                }
                saveLocaLization(BuildingLocalization.class, localizations.values(), model.getId());
            }
            buildingsDAO.createOrUpdate(model);
        }

    }

    private void fetchLocations(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<LocationModel, Integer> locationsDAO = sqLiteHelper.getLocationModelDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            locationsDAO.deleteById(id);
            removeLocalization(LocationLocalization.class, id);

        }

        for (int i = 0; i < updated.length(); i++) {
            LocationModel model = new LocationModel();
            JSONObject object = updated.getJSONObject(i);
            JSONObject locationData = object.getJSONObject("fields");

            model.setFloor(locationData.optInt("floor"));
            model.setId(locationData.optInt("id"));
            model.setCode(locationData.optString("code"));
            // A location without "order" gets Integer.MAX_VALUE, which places it after ordered
            // ones.
            model.setOrder(locationData.optInt("order", Integer.MAX_VALUE));
            model.setFictive(locationData.optBoolean("fictive", false));
            model.setUsedForMeetings(locationData.optBoolean("usedForMeetings", false));
            // Indoor coordinates default to -1 on both axes when absent.
            model.setIndoorsX(locationData.optInt("indoorsX", -1));
            model.setIndoorsY(locationData.optInt("indoorsY", -1));

            removeLocalization(LocationLocalization.class, model.getId());

            if (locationData.has("localization")) {
                LocationLocalization localization;
                HashMap<String, LocationLocalization> localizations = new HashMap<>();
                JSONArray locArray = locationData.getJSONArray("localization");

                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new LocationLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String localizationValue = fieldData.optString("value");
                        // Unlike the sponsor and exhibitor parsers, this uses getString. A
                        // localization entry without "field" throws JSONException and aborts the
                        // method, and locations written earlier in this call stay written.
                        String field = fieldData.getString("field");
                        if (field.equals("title")) {
                            localization.setTitle(localizationValue);
                        }
                    }
                }
                saveLocaLization(LocationLocalization.class, localizations.values(), model.getId());
            }
            locationsDAO.createOrUpdate(model);
        }

    }

    private void fetchTags(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<TagModel, Integer> tagsDAO = sqLiteHelper.getTagsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            tagsDAO.deleteById(id);
            removeLocalization(TagsLocalization.class, id);
        }

        for (int i = 0; i < updated.length(); i++) {
            TagModel model = new TagModel();
            JSONObject object = updated.getJSONObject(i);
            JSONObject tagData = object.getJSONObject("fields");

            model.setId(tagData.optInt("id"));
            // A tag without "order" gets Integer.MAX_VALUE, so it sorts last.
            model.setSequenceNumber(tagData.optInt("order", Integer.MAX_VALUE));

            removeLocalization(TagsLocalization.class, model.getId());
            if (tagData.has("localization")) {
                TagsLocalization localization;
                HashMap<String, TagsLocalization> localizations = new HashMap<>();
                JSONArray locArray = tagData.getJSONArray("localization");

                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);

                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new TagsLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String localizationValue = fieldData.optString("value");
                        // getString throws when "field" is absent. That stops the rest of the tag
                        // diff, and tags already saved in this call are kept.
                        String field = fieldData.getString("field");
                        if (field.equals("title")) {
                            localization.setTitle(localizationValue);
                        }
                    }
                }
                saveLocaLization(TagsLocalization.class, localizations.values(), model.getId());
            }
            tagsDAO.createOrUpdate(model);
        }

    }

    private void fetchExhibitors(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<ExhibitorModel, Integer> exhibitorsDAO = sqLiteHelper.getExhibitorsDAO();
        RuntimeExceptionDao<ExhibitorTags, Integer> exhibitorTagsDAO = sqLiteHelper.getCompaniesTagsDAO();
        RuntimeExceptionDao<ExhibitorLocations, Integer> exhibitorLocationsDAO = sqLiteHelper.getCompanyLocationsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int deletedId = deleted.getInt(i);
            exhibitorsDAO.deleteById(deletedId);
            removeLocalization(ExhibitorLocalization.class, deletedId);
            exhibitorTagsDAO.delete(exhibitorTagsDAO.queryForEq("exhibitor", deletedId));
            exhibitorLocationsDAO.delete(exhibitorLocationsDAO.queryForEq("exhibitor", deletedId));
            // Exhibitors are the only entity here whose deletion also clears beacon relations.
            // Sponsors, buildings, locations and tags do not.
            removeBeaconExhibitorRelationsForExhibitor(deletedId);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i);
            JSONObject exhibitrData = object.getJSONObject("fields");
            ExhibitorModel model = new ExhibitorModel();

            model.setId(exhibitrData.optInt("id"));
            model.setAddress(exhibitrData.optString("post-address"));
            model.setPhone(exhibitrData.optString("phone"));
            // Exhibitor keys use snake_case for phone, social links and contact person, whereas
            // sponsors use camelCase for the same data. Each parser must match its own payload
            // exactly.
            model.setCellPhone(exhibitrData.optString("cell_phone"));
            model.setEmail(exhibitrData.optString("email"));
            model.setWebsite(exhibitrData.optString("web-site"));
            model.setWebsite2(exhibitrData.optString("web-site2"));
            model.setWebsite3(exhibitrData.optString("web-site3"));
            // The logo falls back to -1 here, while the sponsor parser falls back to 0 for
            // "logo-id". Code that reads either image must handle its own default.
            model.setImage(exhibitrData.optInt("logo-id", -1));
            model.setFacebook(exhibitrData.optString("facebook_url"));
            model.setTwitter(exhibitrData.optString("twitter_url"));
            model.setLinkedInUrl(exhibitrData.optString("linkedinUrl"));
            model.setYoutube(exhibitrData.optString("youtubeUrlLink"));
            model.setBrochureLink(exhibitrData.optString("broshureUrl"));
            model.setFaxNumber(exhibitrData.optString("fax"));
            model.setContactPerson(exhibitrData.optString("contact_person"));

            removeLocalization(ExhibitorLocalization.class, model.getId());
            // As with sponsors, the tag and location links are fully replaced. A payload without
            // "tags" or "locations" leaves this exhibitor with none.
            exhibitorTagsDAO.delete(exhibitorTagsDAO.queryForEq("exhibitor", model.getId()));
            exhibitorLocationsDAO.delete(exhibitorLocationsDAO.queryForEq("exhibitor", model.getId()));

            if (exhibitrData.has("tags")) {
                JSONArray tags = exhibitrData.getJSONArray("tags");

                for (int j = 0; j < tags.length(); j++) {
                    JSONObject object1 = tags.getJSONObject(j);
                    ExhibitorTags et = new ExhibitorTags();
                    et.setTagId(object1.optInt("id"));
                    et.setCompany(model.getId());
                    et.setSN(object1.optInt("order", Integer.MAX_VALUE));
                    exhibitorTagsDAO.createOrUpdate(et);
                }
            }
            if (exhibitrData.has("locations")) {
                JSONArray locData = exhibitrData.getJSONArray("locations");
                for (int j = 0; j < locData.length(); j++) {
                    ExhibitorLocations el = new ExhibitorLocations();
                    el.setCompany(model.getId());
                    el.setLocation(locData.getInt(j));
                    exhibitorLocationsDAO.createOrUpdate(el);
                }

            }
            if (exhibitrData.has("localization")) {
                ExhibitorLocalization localization;
                HashMap<String, ExhibitorLocalization> localizations = new HashMap<>();
                JSONArray locArray = exhibitrData.getJSONArray("localization");

                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new ExhibitorLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String localizationValue = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title")) {
                            localization.setTitle(localizationValue);
                        } else if (field.equals("brief-description")) {
                            localization.setBriefDescr(localizationValue);
                        } else if (field.equals("full-description")) {
                            localization.setFullDescr(localizationValue);
                        }
                    }
                }
                saveLocaLization(ExhibitorLocalization.class, localizations.values(), model.getId());
            }
            // The favorite flag exists only on the device and is not in the server payload, so it
            // is read from the stored row before the new model overwrites it. This read must stay
            // ahead of createOrUpdate, or every updated exhibitor loses its favorite mark. A new
            // exhibitor has no row, so it starts as not favorite.
            ExhibitorModel favoriteModel = exhibitorsDAO.queryForId(model.getId());
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());
            exhibitorsDAO.createOrUpdate(model);
        }
    }


}
