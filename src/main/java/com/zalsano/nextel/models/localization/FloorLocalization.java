/*
 * Stores one language's title of a floor as an ORMLite row, keyed to its owning FloorModel by that
 * model's _id. setOwnerId sets the link from an int id and creates an id-only FloorModel on first
 * use.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.FloorModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a floor in one language.
 */
@DatabaseTable(tableName = FloorLocalization.TABLE_NAME)
public class FloorLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "FloorLocalization";
    public static final String TITLE_COLUMN = "localizedFloorTitle";

    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private FloorModel ownerId;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        // Reusing the existing object means two calls, say with ids 3 then 9, leave a single owner
        // with id 9 rather than two objects.
        if (this.ownerId == null) {
            this.ownerId = new FloorModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
