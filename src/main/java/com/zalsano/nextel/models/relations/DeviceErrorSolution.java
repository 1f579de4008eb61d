/*
 * Join row between a user group and a device error. It also has per-language localizations that
 * hold the solution description. getDescription looks up the localization for
 * Global.currentLanguage and caches it. getTitle always returns "" and isVisible always returns
 * true.
 */
package com.zalsano.nextel.models.relations;

import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.models.ManyToManyRelation;
import com.zalsano.nextel.models.localization.DeviceErrorSolutionLocalization;
import com.zalsano.nextel.models.mainmodels.DeviceErrorModel;
import com.zalsano.nextel.models.mainmodels.UserGroupModel;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = DeviceErrorSolution.TABLE_NAME)
public class DeviceErrorSolution extends ManyToManyRelation {

    public static final String TABLE_NAME = "DeviceErrorSolution";
    public static final String USER_GROUP_COLUMN = "userGroup";
    public static final String DEVICE_ERROR_COLUMN = "deviceError";

    /**
     * Persisted as the group's _id in "userGroup".
     */
    @DatabaseField(columnName = USER_GROUP_COLUMN, foreign = true, foreignColumnName = "_id")
    private UserGroupModel userGroup;

    /**
     * Persisted as the error's _id in "deviceError".
     */
    @DatabaseField(columnName = DEVICE_ERROR_COLUMN, foreign = true, foreignColumnName = "_id")
    private DeviceErrorModel deviceError;

    @ForeignCollectionField
    private ForeignCollection<DeviceErrorSolutionLocalization> localizationsFields;

    /**
     * The localization last chosen for a language. It is reused until Global.currentLanguage
     * changes.
     */
    protected DeviceErrorSolutionLocalization currentLocalization;

    protected void checkCurrentLcoalization() {
        // A scan is needed only when nothing is cached or the cached entry is for another
        // language.
        if (currentLocalization == null || !currentLocalization.getLanguage().equals(Global.currentLanguage)) {
            if (getLocalizationFields() == null) {
                return;
            }

            // The first entry whose language matches wins. If none matches, currentLocalization
            // keeps its previous value.
            for (DeviceErrorSolutionLocalization local : getLocalizationFields()) {
                if (local.getLanguage().equals(Global.currentLanguage)) {
                    currentLocalization = local;
                    break;
                }
            }
        }
    }

    public DeviceErrorModel getDeviceError() {
        return deviceError;
    }

    public void setDeviceError(DeviceErrorModel deviceError) {
        this.deviceError = deviceError;
    }

    public UserGroupModel getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroupModel userGroup) {
        this.userGroup = userGroup;
    }

    /**
     * Creates an id-only error object when none is set. Otherwise it overwrites the id of the
     * existing one.
     */
    public void setDeviceError(int deviceError) {
        if (this.deviceError == null) {
            this.deviceError = new DeviceErrorModel();
        }
        this.deviceError.setId(deviceError);
    }

    /**
     * Creates an id-only group object when none is set. Otherwise it overwrites the id of the
     * existing one.
     */
    public void setUserGroup(int userGroup) {
        if (this.userGroup == null) {
            this.userGroup = new UserGroupModel();
        }
        this.userGroup.setId(userGroup);
    }

    public ForeignCollection<DeviceErrorSolutionLocalization> getLocalizationFields() {
        return localizationsFields;
    }

    public String getTitle() {
        return "";
    }

    public String getDescription() {
        checkCurrentLcoalization();
        // Returns "" when no localization for the current language has been found.
        return currentLocalization == null ? "" : currentLocalization.getDescription();
    }

    public boolean isVisible() {
        return true;
    }

}
