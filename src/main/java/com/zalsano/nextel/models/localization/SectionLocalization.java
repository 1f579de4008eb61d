/*
 * Maps one language's title and description of a section to an ORMLite row owned by a
 * SectionModel, which is stored through its _id. setOwnerId sets that owner from a plain int and
 * allocates an id-only SectionModel on first use.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.SectionModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of an FAQ section in one language.
 */
@DatabaseTable(tableName = SectionLocalization.TABLE_NAME)
public class SectionLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "SectionLocalization";
    public static final String TITLE_COLUMN = "localizedSectionTitle";
    public static final String DESCRIPTION_COLUMN = "localizedSectionDescription";

    /**
     * Only the owner's _id is persisted, so a row read back gives a SectionModel with just that
     * id.
     */
    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private SectionModel ownerId;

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
        // Later calls keep the same object, so ids 10 then 11 leave one owner with id 11.
        if (this.ownerId == null) {
            this.ownerId = new SectionModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
