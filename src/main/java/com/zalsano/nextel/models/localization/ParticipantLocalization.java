/*
 * Maps one language's first name, last name, brief description and full description of a
 * participant to an ORMLite row. The owner is a foreign ParticipantModel persisted as its _id in
 * the inherited OWNER_COLUMN, and setOwnerId sets that link from a bare int id.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.ParticipantModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a participant in one language.
 */
@DatabaseTable(tableName = ParticipantLocalization.TABLE_NAME)
public class ParticipantLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "ParticipantLocalization";
    public static final String FIRST_NAME_COLUMN = "localizedParticipantFirstName";
    public static final String LAST_NAME_COLUMN = "localizedParticipantFullName";
    public static final String BRIEF_DESCR_COLUMN = "localizedParticipantBriefDescription";
    public static final String FULL_DESCR_COLUMN = "localizedParticipantFullDescription";

    /**
     * The mapping asks for no auto-refresh, so reading a row leaves this ParticipantModel with
     * only its id filled.
     */
    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private ParticipantModel ownerId;

    /**
     * The four text fields are plain nullable strings, and ORMLite stores NULL for any that were
     * never set.
     */
    @DatabaseField(columnName = FIRST_NAME_COLUMN)
    private String firstName;

    @DatabaseField(columnName = LAST_NAME_COLUMN)
    private String lastName;

    @DatabaseField(columnName = BRIEF_DESCR_COLUMN)
    private String briefDescr;

    @DatabaseField(columnName = FULL_DESCR_COLUMN)
    private String fullDescr;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        // The placeholder is created once. Repeated calls, for example with ids 2 then 8, rewrite
        // the same object, so code sharing it sees 8.
        if (this.ownerId == null) {
            this.ownerId = new ParticipantModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getBriefDescr() {
        return briefDescr;
    }

    public void setBriefDescr(String briefDescr) {
        this.briefDescr = briefDescr;
    }

    public String getFullDescr() {
        return fullDescr;
    }

    public void setFullDescr(String fullDescr) {
        this.fullDescr = fullDescr;
    }
}
