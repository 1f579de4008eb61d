/*
 * Maps one language's title, brief description and full description of a sponsor to an ORMLite
 * row. Its owner is a SponsorModel object persisted as the owner's _id in the inherited
 * OWNER_COLUMN, and setOwnerId builds or updates that object from a plain int id.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a sponsor in one language.
 */
@DatabaseTable(tableName = SponsorLocalization.TABLE_NAME)
public class SponsorLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "SponsorLocalization";
    public static final String TITLE_COLUMN = "localizedSponsorTitle";
    public static final String BRIEF_DESCRIPTION_COLUMN = "localizedSponsorBriefDescription";
    /**
     * These constants double as column names in the annotations, so altering a value makes ORMLite
     * read and write a different column.
     */
    public static final String FULL_DESCRIPTION_COLUMN = "localizedSponsorFullDescription";

    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private SponsorModel ownerId;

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
        // A new SponsorModel is created only when no owner is set. Otherwise the existing one
        // takes the new id, so other holders of that object see the change too.
        if (this.ownerId == null) {
            this.ownerId = new SponsorModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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
