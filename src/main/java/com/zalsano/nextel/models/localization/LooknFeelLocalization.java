package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.LooknFeelModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a look-and-feel row (the module button caption) in one language.
 */
@DatabaseTable(tableName = LooknFeelLocalization.TABLE_NAME)
public class LooknFeelLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "LooknFeelLocalization";
    public static final String TITLE_COLUMN = "localizedLFTitle";

    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private LooknFeelModel ownerId;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) {
            this.ownerId = new LooknFeelModel();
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
