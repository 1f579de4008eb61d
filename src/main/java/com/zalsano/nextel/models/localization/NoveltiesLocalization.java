/*
 * Stores one language's title, brief description and full description of a novelty through
 * ORMLite, linked to a NoveltiesModel owner. The link is kept as an object but persisted as the
 * owner's _id, and setOwnerId converts a plain int id into it.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.NoveltiesModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a novelty in one language.
 */
@DatabaseTable(tableName = NoveltiesLocalization.TABLE_NAME)
public class NoveltiesLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "NoveltiesLocalization";
    /**
     * Unprefixed names such as title belong to this table only, so they do not clash with
     * same-named columns in other localization tables.
     */
    public static final String TITLE_COLUMN = "title";
    public static final String BRIEF_DESCR_COLUMN = "briefDescription";
    public static final String FULL_DESCR_COLUMN = "fullDescription";

    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private NoveltiesModel ownerId;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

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
        // The null check keeps any owner object that ORMLite or a previous call already set, and
        // only its id is changed.
        if (this.ownerId == null) {
            this.ownerId = new NoveltiesModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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
