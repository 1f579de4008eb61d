package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A downloaded image. The id is the server's logo id and also names the image file on disk; url is
 * where it was downloaded from.
 */
@DatabaseTable(tableName = ImageModel.TABLE_NAME)
public class ImageModel extends BaseDBModel {

    public static final String TABLE_NAME = "Images";
    public static final String URL_COLUMN = "url";

    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
