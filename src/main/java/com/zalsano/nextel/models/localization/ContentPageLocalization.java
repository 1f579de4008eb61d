/*
 * Maps a row of the ContentPageLocalization table: one language's title and content of the
 * ContentPageModel whose _id is in the owner column.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.ContentPageModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a content page in one language.
 */
@DatabaseTable(tableName = ContentPageLocalization.TABLE_NAME)
public class ContentPageLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "ContentPageLocalization";
    public static final String TITLE_COLUMN = "localizedContentPageTitle";
    public static final String CONTENT_COLUMN = "localizedContentPageContent";

    /**
     * Loaded as a ContentPageModel that carries only its id; saving writes only that id to the
     * owner column.
     */
    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private ContentPageModel ownerId;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = CONTENT_COLUMN)
    private String content;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        // With an owner already set, for example id 3, a call with 8 changes that same object to 8
        // rather than creating a new one.
        if (this.ownerId == null) {
            this.ownerId = new ContentPageModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Null until set, or when the content column of the loaded row is null.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
