package com.zalsano.nextel.tasks;

import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.localization.DeviceErrorLocalization;
import com.zalsano.nextel.models.localization.DeviceErrorSolutionLocalization;
import com.zalsano.nextel.models.localization.DeviceLocalization;
import com.zalsano.nextel.models.localization.FacilityLocalization;
import com.zalsano.nextel.models.localization.FileEntityLocalization;
import com.zalsano.nextel.models.localization.HorecasLocalization;
import com.zalsano.nextel.models.localization.UserGroupLocalization;
import com.zalsano.nextel.models.mainmodels.DeviceErrorModel;
import com.zalsano.nextel.models.mainmodels.DeviceModel;
import com.zalsano.nextel.models.mainmodels.FacilityModel;
import com.zalsano.nextel.models.mainmodels.FileEntityModel;
import com.zalsano.nextel.models.mainmodels.HorecasModel;
import com.zalsano.nextel.models.mainmodels.UserGroupModel;
import com.zalsano.nextel.models.relations.DeviceErrorSolution;
import com.zalsano.nextel.models.relations.FileEntityDevice;
import com.zalsano.nextel.models.relations.FileEntityTags;
import com.zalsano.nextel.models.relations.FileEntityUserGroup;
import com.zalsano.nextel.utils.FilesUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies server-side diffs to the local SQLite store through ORMLite DAOs. Each entity section is
 * a JSON object with "updated" and "deleted" arrays. Deletions run before updates, so an id listed
 * in both ends up present with its new data.
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {

    private SQLiteDataHelper sqLiteHelper;

    /**
     * Result handed back by the task. Only the success flag can change after construction; the
     * beacon flag is fixed by the constructor.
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

    /**
     * Both "updated" and "deleted" must be present. getJSONArray throws JSONException if either is
     * missing, which aborts the whole section.
     */
    private void fetchFacility(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<FacilityModel, Integer> facilitiesDAO = sqLiteHelper.getFacilitiesDao();
        int i;
        for (i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            facilitiesDAO.deleteById(id);
            removeLocalization(FacilityLocalization.class, id);
        }
        for (i = 0; i < updated.length(); i++) {
            // Each updated item wraps its data in "fields"; an item without it throws.
            JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            FacilityModel model = new FacilityModel();
            // optInt returns 0 when "id" is absent, so such an item is stored under id 0.
            model.setId(object.optInt("id"));
            // -1 marks "no logo"; the other optInt fields default to 0 and url to an empty string.
            model.setImage(object.optInt("logo-id", -1));
            model.setCategory(object.optInt("categoryId"));
            model.setLocation(object.optInt("locationId"));
            model.setOrder(object.optInt("order"));
            model.setUrl(object.optString("url"));
            // Old translations are removed unconditionally. An update without "localization"
            // leaves the record with none rather than keeping the previous ones.
            removeLocalization(FacilityLocalization.class, model.getId());
            if (object.has("localization")) {
                HashMap<String, FacilityLocalization> localizations = new HashMap<>();
                JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    // Locales outside Global.availableLanguages are skipped entirely.
                    if (Global.availableLanguages.contains(locale)) {
                        // The array holds one entry per (locale, field) pair. Entries for the same
                        // locale merge into a single localization object. A repeated field
                        // overwrites the earlier value.
                        FacilityLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new FacilityLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        // Field names other than the three handled here are ignored.
                        if ("title".equals(field)) {
                            localization.setTitle(value);
                        } else if ("briefDescription".equals(field)) {
                            localization.setBriefDescription(value);
                        } else if ("fullDescription".equals(field)) {
                            localization.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(FacilityLocalization.class, localizations.values(), model.getId());
            }
            // createOrUpdate inserts or replaces by id, so the model must carry every column.
            // Unset columns take the model's defaults.
            facilitiesDAO.createOrUpdate(model);
        }
    }

    /**
     * Same diff handling as fetchFacility, applied to horecas.
     */
    private void fetchHorecas(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<HorecasModel, Integer> horecasDAO = sqLiteHelper.getHorecasDao();
        int i;
        for (i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            horecasDAO.deleteById(id);
            removeLocalization(HorecasLocalization.class, id);
        }
        for (i = 0; i < updated.length(); i++) {
            JSONObject object = updated.getJSONObject(i).getJSONObject("fields");
            HorecasModel model = new HorecasModel();
            model.setId(object.optInt("id"));
            model.setImage(object.optInt("logo-id", -1));
            model.setCategory(object.optInt("categoryId"));
            model.setLocation(object.optInt("locationId"));
            model.setOrder(object.optInt("order"));
            model.setUrl(object.optString("url"));
            removeLocalization(HorecasLocalization.class, model.getId());
            if (object.has("localization")) {
                HashMap<String, HorecasLocalization> localizations = new HashMap<>();
                JSONArray locArray = object.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        HorecasLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new HorecasLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if ("title".equals(field)) {
                            localization.setTitle(value);
                        } else if ("briefDescription".equals(field)) {
                            localization.setBriefDescription(value);
                        } else if ("fullDescription".equals(field)) {
                            localization.setFullDescription(value);
                        }
                    }
                }
                saveLocaLization(HorecasLocalization.class, localizations.values(), model.getId());
            }
            horecasDAO.createOrUpdate(model);
        }
    }

    /**
     * Same diff handling as the other sections. Deletions and updates also rewrite the
     * device-to-file link rows.
     */
    private void fetchDevices(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<DeviceModel, Integer> deviceDAO = sqLiteHelper.getDeviceDao();
        RuntimeExceptionDao<FileEntityDevice, Integer> fileEntityDevicesDAO = sqLiteHelper.getFileEntityDeviceDao();
        int i;
        for (i = 0; i < deleted.length(); i++) {
            int deletedId = deleted.getInt(i);
            deviceDAO.deleteById(deletedId);
            removeLocalization(DeviceLocalization.class, deletedId);
            // Link rows are matched on the "device" column, removing every file link for the
            // deleted device.
            fileEntityDevicesDAO.delete(fileEntityDevicesDAO.queryForEq("device", deletedId));
        }
        for (i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");

            DeviceModel model = new DeviceModel();
            model.setId(data.optInt("id"));
            model.setName(data.optString("name"));
            model.setSerialNumber(data.optString("serialNumber"));
            model.setImage(data.optInt("logo-id", -1));
            removeLocalization(DeviceLocalization.class, model.getId());
            // PDF links for this device are rebuilt from scratch. Every element of "pdfs" must be
            // an integer file-entity id, or getInt throws.
            fileEntityDevicesDAO.delete(fileEntityDevicesDAO.queryForEq("device", model.getId()));
            if (data.has("pdfs")) {
                JSONArray tempArray = data.optJSONArray("pdfs");
                for (int j = 0; j < tempArray.length(); j++) {
                    FileEntityDevice fed = new FileEntityDevice();
                    fed.setFileEntity(tempArray.getInt(j));
                    fed.setDevice(model.getId());
                    fileEntityDevicesDAO.createOrUpdate(fed);
                }
            }
            if (data.has("localization")) {
                HashMap<String, DeviceLocalization> localizations = new HashMap<>();
                JSONArray locArray = data.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        DeviceLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new DeviceLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        // optString never returns null (missing gives ""), so calling equals on
                        // field is safe from a null receiver.
                        if (field.equals("description"))
                            localization.setDescription(value);
                        else if (field.equals("extraInfo"))
                            localization.setExtraInfo(value);
                    }
                }
                saveLocaLization(DeviceLocalization.class, localizations.values(), model.getId());
            }
            // Favorite is local state that the server never sends. It must be read from the stored
            // row before createOrUpdate overwrites it with the fresh model. A device that is new
            // locally starts as not favorite.
            DeviceModel favoriteModel = deviceDAO.queryForId(model.getId());
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());
            deviceDAO.createOrUpdate(model);
        }
    }

    /**
     * Also declares SQLException because the query builder used for solutions throws the checked
     * form, unlike the RuntimeExceptionDao calls.
     */
    private void fetchDeviceErrors(JSONObject jsonObject) throws JSONException, SQLException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<DeviceErrorModel, Integer> deviceErrorsDAO = sqLiteHelper.getDeviceErrorDao();
        RuntimeExceptionDao<DeviceErrorSolution, Integer> deviceErrorsSolutionsDAO = sqLiteHelper.getDeviceErrorSolutionDao();
        int i;
        for (i = 0; i < deleted.length(); i++) {
            int deletedId = deleted.getInt(i);
            deviceErrorsDAO.deleteById(deletedId);
            removeLocalization(DeviceErrorLocalization.class, deletedId);
            deviceErrorsSolutionsDAO.delete(deviceErrorsSolutionsDAO.queryForEq("deviceError", deletedId));
        }
        for (i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");

            DeviceErrorModel model = new DeviceErrorModel();
            model.setId(data.optInt("id"));
            model.setDevice(data.optInt("deviceId"));
            removeLocalization(DeviceErrorLocalization.class, model.getId());
            // All solution rows for this error are cleared first. The lookup below can therefore
            // only match a solution written earlier in this same loop, when the payload repeats a
            // userGroupId.
            deviceErrorsSolutionsDAO.delete(deviceErrorsSolutionsDAO.queryForEq("deviceError", model.getId()));
            if (data.has("localization")) {
                HashMap<String, DeviceErrorLocalization> localizations = new HashMap<>();
                JSONArray locArray = data.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        DeviceErrorLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new DeviceErrorLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");

                        // Only title and description are kept; other field names fall through
                        // without effect.
                        switch (field) {
                            case "title":
                                localization.setTitle(value);
                                break;
                            case "description":
                                localization.setDescription(value);
                                break;
                        }
                    }
                }
                saveLocaLization(DeviceErrorLocalization.class, localizations.values(), model.getId());
            }
            if (data.has("solutions")) {
                JSONArray tempArray = data.optJSONArray("solutions");
                for (int j = 0; j < tempArray.length(); j++) {
                    JSONObject solutionData = tempArray.getJSONObject(j);
                    DeviceErrorSolution des = new DeviceErrorSolution();
                    des.setUserGroup(solutionData.optInt("userGroupId"));
                    des.setDeviceError(model.getId());
                    // Solutions are unique per (deviceError, userGroup). If the array holds two
                    // entries for the same group, the earlier row and its localizations are
                    // dropped, so the last entry wins.
                    DeviceErrorSolution test = deviceErrorsSolutionsDAO.queryBuilder().where()
                            .eq("deviceError", des.getDeviceError()).and().eq("userGroup", des.getUserGroup())
                            .queryForFirst();
                    if (test != null) {
                        deviceErrorsSolutionsDAO.deleteById(test.getGeneratedId());
                        removeLocalization(DeviceErrorSolutionLocalization.class, test.getGeneratedId());
                    }
                    // Solution localizations are owned by the locally generated id, not a server
                    // id. That id is only known once the row has been stored.
                    DeviceErrorSolution savedSolution = deviceErrorsSolutionsDAO.createIfNotExists(des);
                    // Clears any localization rows already stored under this generated id, so only
                    // the entries parsed below remain.
                    removeLocalization(DeviceErrorSolutionLocalization.class, savedSolution.getGeneratedId());
                    if (solutionData.has("localization")) {
                        HashMap<String, DeviceErrorSolutionLocalization> localizations = new HashMap<>();
                        JSONArray locArray = solutionData.getJSONArray("localization");
                        for (int z = 0; z < locArray.length(); z++) {
                            JSONObject fieldData = locArray.getJSONObject(z);
                            String locale = fieldData.optString("locale");
                            if (Global.availableLanguages.contains(locale)) {
                                DeviceErrorSolutionLocalization localization = localizations.get(locale);
                                if (localization == null) {
                                    localization = new DeviceErrorSolutionLocalization();
                                    localization.setOwnerId(savedSolution.getGeneratedId());
                                    localization.setLanguage(locale);
                                    localizations.put(locale, localization);
                                }
                                String value = fieldData.optString("value");
                                String field = fieldData.optString("field");

                                // Solutions carry only a description translation.
                                switch (field) {
                                    case "description":
                                        localization.setDescription(value);
                                        break;
                                }
                            }
                        }
                        saveLocaLization(DeviceErrorSolutionLocalization.class, localizations.values(), savedSolution.getGeneratedId());
                    }
                }
            }

            // The error row is written after its localizations and solutions. A failure part way
            // through leaves the previous row untouched.
            deviceErrorsDAO.createOrUpdate(model);
        }
    }

    /**
     * User groups carry order, logo and a title translation only.
     */
    private void fetchUserGroups(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<UserGroupModel, Integer> userGroupsDao = sqLiteHelper.getUserGroupDao();
        int i;
        for (i = 0; i < deleted.length(); i++) {
            int deletedId = deleted.getInt(i);
            userGroupsDao.deleteById(deletedId);
            removeLocalization(UserGroupLocalization.class, deletedId);
        }
        for (i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");

            UserGroupModel model = new UserGroupModel();
            model.setId(data.optInt("id"));
            model.setOrder(data.optInt("order"));
            model.setImage(data.optInt("logo-id", -1));
            removeLocalization(UserGroupLocalization.class, model.getId());

            if (data.has("localization")) {
                HashMap<String, UserGroupLocalization> localizations = new HashMap<>();
                JSONArray locArray = data.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        UserGroupLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new UserGroupLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        // Any field other than title is ignored.
                        if (field.equals("title"))
                            localization.setTitle(value);
                    }
                }
                saveLocaLization(UserGroupLocalization.class, localizations.values(), model.getId());
            }

            userGroupsDao.createOrUpdate(model);
        }
    }

    /**
     * File entities own three link tables and a local PDF file. All of them are cleaned on delete
     * and rebuilt on update.
     */
    private void fetchFileEntities(JSONObject jsonObject) throws JSONException {
        JSONArray updated = jsonObject.getJSONArray("updated");
        JSONArray deleted = jsonObject.getJSONArray("deleted");
        RuntimeExceptionDao<FileEntityModel, Integer> fileEntityDao = sqLiteHelper.getFileEntityDao();
        RuntimeExceptionDao<FileEntityTags, Integer> fileEntityTagsDao = sqLiteHelper.getFileEntityTagsDao();
        RuntimeExceptionDao<FileEntityUserGroup, Integer> fileEntityUserGroupsDao = sqLiteHelper.getFileEntityUserGroupDao();
        RuntimeExceptionDao<FileEntityDevice, Integer> fileEntityDevicesDao = sqLiteHelper.getFileEntityDeviceDao();
        int i;
        for (i = 0; i < deleted.length(); i++) {
            int deletedId = deleted.getInt(i);
            fileEntityDao.deleteById(deletedId);
            removeLocalization(FileEntityLocalization.class, deletedId);
            fileEntityTagsDao.delete(fileEntityTagsDao.queryForEq("fileEntity", deletedId));
            fileEntityUserGroupsDao.delete(fileEntityUserGroupsDao.queryForEq("fileEntity", deletedId));
            fileEntityDevicesDao.delete(fileEntityDevicesDao.queryForEq("fileEntity", deletedId));
            // Deleting a file entity also removes its downloaded PDF from local storage.
            FilesUtils.deletePdfFile(getContext(), deletedId);
        }
        for (i = 0; i < updated.length(); i++) {
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");

            FileEntityModel model = new FileEntityModel();
            model.setId(data.optInt("id"));
            model.setLink(data.optString("link"));
            model.setCategory(data.optInt("categoryId"));
            removeLocalization(FileEntityLocalization.class, model.getId());
            // Tag, user-group and device links are rebuilt from scratch. An update that omits one
            // of these arrays leaves that entity with no links of that kind.
            fileEntityTagsDao.delete(fileEntityTagsDao.queryForEq("fileEntity", model.getId()));
            fileEntityUserGroupsDao.delete(fileEntityUserGroupsDao.queryForEq("fileEntity", model.getId()));
            fileEntityDevicesDao.delete(fileEntityDevicesDao.queryForEq("fileEntity", model.getId()));
            if (data.has("tags")) {
                JSONArray tempArray = data.optJSONArray("tags");
                for (int j = 0; j < tempArray.length(); j++) {
                    JSONObject tagData = tempArray.getJSONObject(j);
                    FileEntityTags fet = new FileEntityTags();
                    fet.setTag(tagData.optInt("id"));
                    // A tag without "order" gets Integer.MAX_VALUE, so it sorts after every tag
                    // that has an explicit order in an ascending sort.
                    fet.setOrder(tagData.optInt("order", Integer.MAX_VALUE));
                    fet.setFileEntity(model.getId());
                    fileEntityTagsDao.createOrUpdate(fet);
                }
            }
            if (data.has("userGroups")) {
                JSONArray tempArray = data.optJSONArray("userGroups");
                for (int j = 0; j < tempArray.length(); j++) {
                    FileEntityUserGroup feug = new FileEntityUserGroup();
                    // Each element of "userGroups" must be an integer id; getInt throws otherwise.
                    feug.setUserGroup(tempArray.getInt(j));
                    feug.setFileEntity(model.getId());
                    fileEntityUserGroupsDao.createOrUpdate(feug);
                }
            }
            // These rows share the FileEntityDevice table with the device "pdfs" links. Whichever
            // section is applied later decides the final links for a pair.
            if (data.has("devices")) {
                JSONArray tempArray = data.optJSONArray("devices");
                for (int j = 0; j < tempArray.length(); j++) {
                    FileEntityDevice fed = new FileEntityDevice();
                    // Each element of "devices" must be an integer id; getInt throws otherwise.
                    fed.setDevice(tempArray.getInt(j));
                    fed.setFileEntity(model.getId());
                    fileEntityDevicesDao.createOrUpdate(fed);
                }
            }
            if (data.has("localization")) {
                HashMap<String, FileEntityLocalization> localizations = new HashMap<>();
                JSONArray locArray = data.getJSONArray("localization");
                for (int j = 0; j < locArray.length(); j++) {
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if (Global.availableLanguages.contains(locale)) {
                        FileEntityLocalization localization = localizations.get(locale);
                        if (localization == null) {
                            localization = new FileEntityLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }
                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if (field.equals("title"))
                            localization.setTitle(value);
                    }
                }
                saveLocaLization(FileEntityLocalization.class, localizations.values(), model.getId());
            }

            // Must be read before createOrUpdate replaces the row.
            FileEntityModel oldModel = fileEntityDao.queryForId(model.getId());
            // The re-download flag is only derived when a previous row exists and its PDF is
            // already on disk. It stays set once raised, and is also raised by a link change.
            // Example: old "doc.pdf" and new "DOC.PDF" do not raise it, because the comparison
            // ignores case.
            if (oldModel != null && FilesUtils.isPdfFileExists(getContext(), model.getId()))
                model.setIsNeedUpdate(oldModel.isNeedUpdate() || !oldModel.getLink().equalsIgnoreCase(model.getLink()));

            fileEntityDao.createOrUpdate(model);
        }
    }
}
