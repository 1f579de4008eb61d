/*
 * Persists one language's alias of a range as an ORMLite row, linked to a RangeModel owner by that
 * owner's _id. setOwnerId fills the link from an int and creates an id-only RangeModel when none
 * is held.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.RangeModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a range in one language.
 */
@DatabaseTable(tableName = RangeLocalization.TABLE_NAME)
public class RangeLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "RangeLocalization";
    public static final String ALIAS_COLUMN = "localizedRangeAlias";

    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private RangeModel ownerId;

    @DatabaseField(columnName = ALIAS_COLUMN)
    private String alias;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        // An owner already present, whether read by ORMLite or set earlier, is kept and only given
        // the new id.
        if (this.ownerId == null) {
            this.ownerId = new RangeModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
