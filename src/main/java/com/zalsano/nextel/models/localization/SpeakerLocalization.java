/*
 * Holds one language's first name, last name, brief description and full description of a speaker
 * as an ORMLite row. The owning speaker is a foreign SpeakerModel persisted by its _id. setOwnerId
 * creates or updates that reference from an int id, so the row can be saved linked to the right
 * speaker.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.SpeakerModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a speaker in one language.
 */
@DatabaseTable(tableName = SpeakerLocalization.TABLE_NAME)
public class SpeakerLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "SpeakerLocalization";
    public static final String FIRST_NAME_COLUMN = "localizedSpeakerFirstName";
    public static final String LAST_NAME_COLUMN = "localizedSpeakerFullName";
    public static final String BRIEF_DESCR_COLUMN = "localizedSpeakerBriefDescription";
    public static final String FULL_DESCR_COLUMN = "localizedSpeakerFullDescription";

    /**
     * ORMLite writes the owner's _id into OWNER_COLUMN. With no auto-refresh set, it reads back a
     * SpeakerModel holding just that id.
     */
    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private SpeakerModel ownerId;

    /**
     * ORMLite writes any text field left unset as NULL.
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
        // The null check keeps one owner object for the row's lifetime, so setOwnerId(3) then
        // setOwnerId(4) changes that object's id to 4.
        if (this.ownerId == null) {
            this.ownerId = new SpeakerModel();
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
