package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.ContentListModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a content list item in one language.
 */
@DatabaseTable(tableName = ContentListLocalization.TABLE_NAME)
public class ContentListLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "ContentListLocalization";
    public static final String TITLE_COLUMN = "localized_title";

    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private ContentListModel ownerId;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) {
            this.ownerId = new ContentListModel();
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
