/*
 * Holds one language's title and description of a poll answer as an ORMLite row. The owning answer
 * is a foreign PollAnswerModel written as its _id, and setOwnerId builds or updates that reference
 * from an int id.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.PollAnswerModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a poll answer in one language.
 */
@DatabaseTable(tableName = PollAnswerLocalization.TABLE_NAME)
public class PollAnswerLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "PollAnswerLocalization";
    public static final String TITLE_COLUMN = "localizedPollAnswerTitle";
    public static final String DESCRIPTION_COLUMN = "localizedPollAnswerDescription";

    /**
     * ORMLite stores just the owner's _id here. On read it returns a PollAnswerModel with only
     * that id set.
     */
    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private PollAnswerModel ownerId;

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
        // Keeping an existing owner object and changing only its id avoids a second instance, so
        // only the first call allocates.
        if (this.ownerId == null) {
            this.ownerId = new PollAnswerModel();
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
