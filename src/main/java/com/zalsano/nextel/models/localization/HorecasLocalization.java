/*
 * Persists one language's title, brief description and full description of a horeca through
 * ORMLite. Each row points at its HorecasModel owner through the inherited OWNER_COLUMN, which
 * holds the owner's _id. setOwnerId builds or updates that reference from a plain int.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.HorecasModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a horeca in one language.
 */
@DatabaseTable(tableName = HorecasLocalization.TABLE_NAME)
public class HorecasLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "HorecasLocalization";
    /**
     * The annotations read these names, so editing a value renames the column that ORMLite queries
     * in this table.
     */
    public static final String TITLE_COLUMN = "localizedHorecasTitle";
    public static final String BRIEF_DESCRIPTION_COLUMN = "localizedHorecasBriefDescr";
    public static final String FULL_DESCRIPTION_COLUMN = "localizedHorecasFullDescr";

    /**
     * Only the owner's _id is written here. Because no auto-refresh is requested, reading a row
     * gives a HorecasModel with just its id set.
     */
    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private HorecasModel ownerId;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
    private String briefDescription;

    @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
    private String fullDescription;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        // A fresh placeholder is made only when no owner object exists yet. An existing one keeps
        // its identity and only takes the new id.
        if (this.ownerId == null) {
            this.ownerId = new HorecasModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBriefDescription() {
        return briefDescription;
    }

    public void setBriefDescription(String briefDescription) {
        this.briefDescription = briefDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }
}
