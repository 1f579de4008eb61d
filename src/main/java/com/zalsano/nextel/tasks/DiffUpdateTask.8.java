package com.zalsano.nextel.tasks;

import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.localization.LabelsModelLocalization;
import com.zalsano.nextel.models.localization.MMUserLocalization;
import com.zalsano.nextel.models.localization.PollAnswerLocalization;
import com.zalsano.nextel.models.localization.PollLocalization;
import com.zalsano.nextel.models.localization.SectionLocalization;
import com.zalsano.nextel.models.mainmodels.BeaconRelatedActionModel;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.models.mainmodels.LabelsModel;
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.zalsano.nextel.models.mainmodels.PollAnswerModel;
import com.zalsano.nextel.models.mainmodels.PollModel;
import com.zalsano.nextel.models.mainmodels.SectionModel;
import com.zalsano.nextel.models.relations.BeaconFloorReference;
import com.zalsano.nextel.models.relations.BeaconsExhibitors;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.utils.DateUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies server diff payloads to the local SQLite store. Each payload must carry both an
 * "updated" and a "deleted" array, because getJSONArray throws JSONException if either key is
 * missing. Each updated entry keeps its data under "fields".
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
    private SQLiteDataHelper sqLiteHelper;
    private boolean hasBeaconsToTrack = false;

    private void fetchSections(final JSONObject jObj) throws JSONException {
        final JSONArray updated = jObj.getJSONArray("updated");
        final JSONArray deleted = jObj.getJSONArray("deleted");
        final RuntimeExceptionDao<SectionModel, Integer> sectionsDAO = sqLiteHelper.getSectionsDAO();

        // Deletions run before updates, so an id listed in both arrays ends up present, rebuilt
        // from its updated entry.
        for (int i = 0; i < deleted.length(); i++) {
            int secId = deleted.getInt(i);
            sectionsDAO.deleteById(secId);
            removeLocalization(SectionLocalization.class, secId);
        }
        for (int i = 0; i < updated.length(); i++) {
            final JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            final SectionModel section = new SectionModel();
            // optInt yields 0 when "id" is absent, so a malformed entry writes a row with id 0 and
            // not an error.
            section.setId(object.optInt("id"));
            section.setCategory(object.optInt("category"));
            // A missing order becomes Integer.MAX_VALUE rather than optInt's default of 0.
            section.setOrder(object.optInt("order", Integer.MAX_VALUE));
            // Existing localizations are always dropped first. An entry without a "localization"
            // key therefore leaves the section with no localized text at all.
            removeLocalization(SectionLocalization.class, section.getId());
            if (object.has("localization")) {
                HashMap<String, SectionLocalization> localizations = new HashMap<String, SectionLocalization>();
                JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    // Entries in locales outside Global.availableLanguages are dropped without
                    // notice.
                    if (Global.availableLanguages.contains(locale)) {
                        // Several entries may share a locale; they merge into one localization
                        // object, and a repeated field keeps its last value.
                        SectionLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new SectionLocalization();
                            localization.setOwnerId(section.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("title".equals(field)) {
                            localization.setTitle(value);
                        } else if ("description".equals(field)) {
                            localization.setDescription(value);
                        }
                    }
                }
                // saveLocaLization deletes by owner again before inserting, so the removal above
                // is repeated here.
                saveLocaLization(SectionLocalization.class, localizations.values(), section.getId());
            }
            // The model row is written after its localizations, so a JSONException thrown while
            // reading localizations leaves the old row without its localization rows.
            sectionsDAO.createOrUpdate(section);
        }
    }

    private void fetchPolls(final JSONObject jObj) throws JSONException, ParseException {
        final JSONArray updated = jObj.getJSONArray("updated");
        final JSONArray deleted = jObj.getJSONArray("deleted");
        final RuntimeExceptionDao<PollModel, Integer> pollsDAO = sqLiteHelper.getPollDao();

        for (int i = 0; i < deleted.length(); i++) {
            int secId = deleted.getInt(i);
            pollsDAO.deleteById(secId);
            removeLocalization(PollLocalization.class, secId);
        }
        for (int i = 0; i < updated.length(); i++) {
            final JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            final PollModel model = new PollModel();
            model.setId(object.optInt("id"));
            // optString gives "" for a missing date. A parse failure throws ParseException out of
            // fetchPolls, and rows already written earlier in this batch stay written.
            model.setStartDate(DateUtils.JSON.parse(object.optString("startUtc")).getTime());
            model.setEndDate(DateUtils.JSON.parse(object.optString("endUtc")).getTime());
            removeLocalization(PollLocalization.class, model.getId());
            if (object.has("localization")) {
                HashMap<String, PollLocalization> localizations = new HashMap<String, PollLocalization>();
                JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        PollLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new PollLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("title".equals(field)) {
                            localization.setTitle(value);
                        } else if ("description".equals(field)) {
                            localization.setDescription(value);
                        } else if ("thankYouTitle".equals(field)) {
                            localization.setThanksTitle(value);
                        } else if ("thankYouDescription".equals(field)) {
                            localization.setThanksDescription(value);
                        }
                    }
                }
                this.saveLocaLization(PollLocalization.class, localizations.values(), model.getId());
            }
            pollsDAO.createOrUpdate(model);
        }
    }

    private void fetchPollAnswers(final JSONObject jObj) throws JSONException {
        final JSONArray updated = jObj.getJSONArray("updated");
        final JSONArray deleted = jObj.getJSONArray("deleted");
        final RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswersDAO = sqLiteHelper.getPollAnswerDao();

        for (int i = 0; i < deleted.length(); i++) {
            int secId = deleted.getInt(i);
            pollAnswersDAO.deleteById(secId);
            this.removeLocalization(PollAnswerLocalization.class, secId);
        }
        for (int i = 0; i < updated.length(); i++) {
            final JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            final PollAnswerModel model = new PollAnswerModel();
            model.setId(object.optInt("id"));
            // An absent logo-id is stored as -1, not 0.
            model.setImage(object.optInt("logo-id", -1));
            model.setPoll(object.optInt("pollId"));
            model.setOrder(object.optInt("order"));
            removeLocalization(PollAnswerLocalization.class, model.getId());
            if (object.has("localization")) {
                final HashMap<String, PollAnswerLocalization> localizations = new HashMap<String, PollAnswerLocalization>();
                final JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    final JSONObject fieldData = locArray.getJSONObject(j);
                    final String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        PollAnswerLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new PollAnswerLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("answer".equals(field)) {
                            localization.setTitle(value);
                        } else if ("detailedAnswer".equals(field)) {
                            localization.setDescription(value);
                        }
                    }
                }
                this.saveLocaLization(PollAnswerLocalization.class, localizations.values(), model.getId());
            }
            pollAnswersDAO.createOrUpdate(model);
        }
    }
    
    /**
     * Deletions remove the user's MMUserLocalization rows, but updates never touch them.
     */
    private void fetchNetworkingUsers(final JSONObject jObj) throws JSONException {
        final JSONArray updated = jObj.getJSONArray("updated");
        final JSONArray deleted = jObj.getJSONArray("deleted");
        final RuntimeExceptionDao<MMUserModel, Integer> dao = sqLiteHelper.getMMUserDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int secId = deleted.getInt(i);
            dao.deleteById(secId);
            this.removeLocalization(MMUserLocalization.class, secId);
        }
        for (int i = 0; i < updated.length(); i++) {
            final JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            final MMUserModel model = new MMUserModel();
            model.setId(object.optInt("id"));
            model.setFullName(object.optString("name"));
            model.setFirstName(object.optString("first-name"));
            model.setLastName(object.optString("last-name"));
            model.setInsertion(object.optString("insertion"));
            model.setTitle(object.optString("title"));
            model.setAddress(object.optString("address"));
            model.setSector(object.optString("sector"));
            model.setExpertise(object.optString("expertise"));
            model.setExpertiseShort(object.optString("expertiseShort"));
            
            model.setPhone(object.optString("phone"));
            model.setWebSite(object.optString("web-site"));
            model.setPosition(object.optString("position"));
            
            model.setCompany(object.optString("company"));
            // An absent logo-id is stored as 0 here, the optInt default.
            model.setImage(object.optInt("logo-id"));
            model.setLocationId(object.optInt("location-id"));
            model.setIndustry(object.optString("industry"));
            
            model.setEmail(object.optString("email"));
            model.setLinkedInUrl(object.optString("linkedin-url"));
            model.setLinkedInFullName(object.optString("linkedinFullname"));
            model.setLinkedInId(object.optString("linkedinId"));
            model.setLocation(object.optString("location"));
            model.setTwitterUrl(object.optString("twitter-url"));
            model.setFacebookUrl(object.optString("facebook-url"));
            model.setGooglePlusUrl(object.optString("googleplusUrl"));
            
            model.setDescription(object.optString("description"));
            model.setTwitterScreenName(object.optString("twitter-screen-name"));
            
            dao.createOrUpdate(model);
        }
    }

    private void fetchLabels(final JSONObject jObj) throws JSONException, SQLException {
        final JSONArray updated = jObj.getJSONArray("updated");
        final JSONArray deleted = jObj.getJSONArray("deleted");
        final RuntimeExceptionDao<LabelsModel, Integer> labelsDAO = sqLiteHelper.getLabelsDao();
        final RuntimeExceptionDao<LabelsModelLocalization, Integer> localizationDao = sqLiteHelper.getRuntimeExceptionDao(LabelsModelLocalization.class);
        // Labels are deleted in one batch with IN clauses. The guard skips building them when the
        // array is empty.
        if (deleted.length() > 0) {
            Integer[] toDel = new Integer[deleted.length()];
            for (int i = 0; i < toDel.length; i++) {
                toDel[i] = deleted.getInt(i);
            }
            DeleteBuilder<LabelsModel, Integer> delModel = labelsDAO.deleteBuilder();
            // The model table is matched on "_id", while localization rows are matched on their
            // "owner" column.
            delModel.where().in("_id", toDel);
            delModel.delete();
            DeleteBuilder<LabelsModelLocalization, Integer> delLocalizations = localizationDao.deleteBuilder();
            delLocalizations.where().in("owner", toDel);
            delLocalizations.delete();
        }
        for (int i = 0; i < updated.length(); i++) {
            final JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            final LabelsModel model = new LabelsModel();
            model.setId(object.optInt("id"));
            model.setImage(object.optInt("logo-id", -1));
            model.setKey(object.optString("key", ""));
            
            // The label's existing localizations are cleared inline, so a label with no
            // "localization" key ends with none.
            DeleteBuilder<LabelsModelLocalization, Integer> delLocalizations = localizationDao.deleteBuilder();
            delLocalizations.where().eq("owner", model.getId());
            delLocalizations.delete();
            
            if (object.has("localization")) {
                final HashMap<String, LabelsModelLocalization> localizations = new HashMap<String, LabelsModelLocalization>();
                final JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    final JSONObject fieldData = locArray.getJSONObject(j);
                    final String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        LabelsModelLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new LabelsModelLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("text".equals(field)) {
                            localization.setText(value);
                        }
                    }
                }
                // Rows are written directly. The owner's old rows were already removed above.
                for (LabelsModelLocalization loc : localizations.values()) {
                    localizationDao.createOrUpdate(loc);
                }
            }
            labelsDAO.createOrUpdate(model);
        }
    }

    /**
     * Each remove helper loads the matching rows by column value, then deletes them. It returns
     * the number of rows deleted, 0 when nothing matched.
     */
    private int removeBeaconFloorReferenceByBeacon(int beaconId) {
        RuntimeExceptionDao<BeaconFloorReference, Integer> dao = sqLiteHelper.getBeaconFloorReferenceDAO();
        return dao.delete(dao.queryForEq("beacon_id", beaconId));
    }

    private int removeBeaconFloorReferenceByFloor(int floorId) {
        RuntimeExceptionDao<BeaconFloorReference, Integer> dao = sqLiteHelper.getBeaconFloorReferenceDAO();
        return dao.delete(dao.queryForEq("floor_id", floorId));
    }

    private int removeBeaconActions(int beaconId) {
        RuntimeExceptionDao<BeaconRelatedActionModel, Integer> dao = sqLiteHelper.getBeaconActionDAO();
        return dao.delete(dao.queryForEq("owner", beaconId));
    }
    
    private int removeBeaconExhibitorRelationsForBeacon(int beaconId) {
        RuntimeExceptionDao<BeaconsExhibitors, Integer> dao = sqLiteHelper.getBeaconsExhibitorsRelationDao();
        return dao.delete(dao.queryForEq("beacon_id", beaconId));
    }

    private int removeBeaconExhibitorRelationsForExhibitor(int exhibitorId) {
        RuntimeExceptionDao<BeaconsExhibitors, Integer> dao = sqLiteHelper.getBeaconsExhibitorsRelationDao();
        return dao.delete(dao.queryForEq("exhibitor_id", exhibitorId));
    }

    /**
     * Replaces all localization rows for owner_id with the given collection. An empty collection
     * acts like removeLocalization.
     */
    private <T extends BaseLocalization> void saveLocaLization(Class<T> cls, Collection<T> localizations, int owner_id) {
        RuntimeExceptionDao<T, Integer> dao = this.sqLiteHelper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", owner_id));
        for (T bl : localizations) {
            dao.createOrUpdate(bl);
        }
    }

    /**
     * Deletes every localization row of type cls whose "owner" equals ownerId.
     */
    private <T extends BaseLocalization> void removeLocalization(Class<T> cls, int ownerId) {
        RuntimeExceptionDao<T, Integer> dao = this.sqLiteHelper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", ownerId));
    }

    /**
     * Static form of saveLocaLization for callers that hold a helper but no task instance. The
     * delete-then-insert behaviour is the same.
     */
    public static <T extends BaseLocalization> void staticSaveLocaLization(SQLiteDataHelper helper, Class<T> cls, Collection<T> localizations, int owner_id) {
        RuntimeExceptionDao<T, Integer> dao = helper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", owner_id));
        for (T bl : localizations) {
            dao.createOrUpdate(bl);
        }
    }

    /**
     * Static form of removeLocalization taking an explicit helper.
     */
    public static <T extends BaseLocalization> void staticRemoveLocalization(SQLiteDataHelper helper, Class<T> cls, int ownerId) {
        RuntimeExceptionDao<T, Integer> dao = helper.getRuntimeExceptionDao(cls);
        dao.delete(dao.queryForEq("owner", ownerId));
    }
    
    /**
     * Asks the server for its data version relative to the stored one. With a current version of
     * 12 the request goes to "<lastVerUrl>/12". The result is true only if the reply reports 13 or
     * higher; an equal or lower version gives false. Network failure throws IOException, and a
     * reply without "server-data-version" throws JSONException.
     */
    public static boolean isUpdateAvailable(ConfigModel config) throws IOException, JSONException {
        HashMap<String, String> headers = new HashMap<String, String>();
        // The event code goes in a header, not in the URL.
        headers.put("EO-Event-Code", String.valueOf(config.getEventCode()));
        headers.put("Accept", "json");
        String categoryUrl = String.format("%s/%d", config.getLastVerUrl(), config.getCurVersion());
        NetworkRequest request = new NetworkRequest(categoryUrl, null, NetworkRequest.Method.GET, headers);
        String resp = Network.doRequest(request).readResponse();
        final JSONObject jObj = new JSONObject(resp);
        int newVersion = jObj.getInt("server-data-version");
        if (newVersion > config.getCurVersion()) {
            return true;
        }
        return false;
    }

    /**
     * Result handed back by the task. hasBeacons is fixed at construction, while isSuccess can
     * still be changed through setSuccess.
     */
    public static class UpdateResult {
        private boolean isSuccess = false;
        private boolean hasBeacons;
        
        public UpdateResult(boolean isSuccess, boolean hasBeaconsToTrack) {
            this.isSuccess = isSuccess;
            this.hasBeacons = hasBeaconsToTrack;
        }
        
        public boolean isSuccess() {
            return isSuccess;
        }
        
        public void setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }
        
        public boolean hasBeaconsToTrack(){
            return this.hasBeacons;
        }
    }
    
    public static enum Mode {
        DIFF_UPDATE, PRIVATE_EVENT, PUBLIC_EVENT
    }
}
