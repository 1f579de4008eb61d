package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.MMUserModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Localization rows of a networking user. The row carries only its owner and language.
 */
@DatabaseTable(tableName = MMUserLocalization.TABLE_NAME)
public class MMUserLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "MMUserLocalization";

    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private MMUserModel ownerId;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) {
            this.ownerId = new MMUserModel();
        }
        this.ownerId.setId(ownerId);
    }
}
