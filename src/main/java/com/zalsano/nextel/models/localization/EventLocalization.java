/*
 * Maps a row of the EventLocalization table: the title and description of a public event in one
 * language, linked to the EventModel whose _id sits in the owner column.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.EventModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a public event in one language.
 */
@DatabaseTable(tableName = EventLocalization.TABLE_NAME)
public class EventLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "EventLocalization";
    public static final String TITLE_COLUMN = "localizedPublicEventTitle";
    public static final String DESCRIPTION_COLUMN = "localizedPublicEventDescription";

    /**
     * Loaded as an EventModel holding only its id; saving writes only that id.
     */
    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private EventModel ownerId;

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
        // A reused EventModel keeps its other fields, so after a call only its id is sure to match
        // this row's owner.
        if (this.ownerId == null) {
            this.ownerId = new EventModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
