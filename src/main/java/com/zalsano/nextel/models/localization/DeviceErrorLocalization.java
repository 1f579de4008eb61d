/*
 * Maps a row of the DeviceErrorLocalization table: the title and description of one
 * DeviceErrorModel in one language, tied to it through the owner column holding the model's _id.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.DeviceErrorModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a device error in one language.
 */
@DatabaseTable(tableName = DeviceErrorLocalization.TABLE_NAME)
public class DeviceErrorLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "DeviceErrorLocalization";
    public static final String TITLE_COLUMN = "title";
    public static final String DESCRIPTION_COLUMN = "description";

    /**
     * Loaded as a DeviceErrorModel with only its id set; saving writes only that id.
     */
    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private DeviceErrorModel ownerId;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        // The id goes through BaseDBModel.setId, so the placeholder is a complete key for the
        // owner column but has no DAO to load the rest of the error.
        if (this.ownerId == null) {
            this.ownerId = new DeviceErrorModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
