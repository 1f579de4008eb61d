package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A PDF attached to a program item: its title and download link. The file is stored under the
 * PDF id.
 */
@DatabaseTable(tableName = PdfModel.TABLE_NAME)
public class PdfModel extends BaseDBModel {

    public static final String TABLE_NAME = "Pdfs";
    public static final String TITLE_COLUMN = "title";
    public static final String LINK_COLUMN = "link";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = LINK_COLUMN)
    private String link;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
