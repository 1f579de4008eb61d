/*
 * Maps a row of the DeviceLocalization table: a device's description and extra info in one
 * language, tied to the DeviceModel whose _id is in the owner column. It stores no title.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.DeviceModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a device in one language.
 */
@DatabaseTable(tableName = DeviceLocalization.TABLE_NAME)
public class DeviceLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "DeviceLocalization";
    public static final String DESCRIPTION_COLUMN = "localizedDeviceDescription";
    public static final String EXTRA_INFO_COLUMN = "localizedDeviceExtraInfo";

    /**
     * Loaded as a DeviceModel with only its id set; only that id is written back.
     */
    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private DeviceModel ownerId;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = EXTRA_INFO_COLUMN)
    private String extraInfo;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        // A second call reuses the same DeviceModel, so calling with 4 and then 9 stores owner 9.
        if (this.ownerId == null) {
            this.ownerId = new DeviceModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
