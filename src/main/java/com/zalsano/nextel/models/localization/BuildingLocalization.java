package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.BuildingModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a building in one language.
 */
@DatabaseTable(tableName = BuildingLocalization.TABLE_NAME)
public class BuildingLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "BuildingLocalization";
    public static final String TITLE_COLUMN = "localizedBuildingTitle";

    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private BuildingModel ownerId;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) {
            this.ownerId = new BuildingModel();
        }
        this.ownerId.setId(ownerId);
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
