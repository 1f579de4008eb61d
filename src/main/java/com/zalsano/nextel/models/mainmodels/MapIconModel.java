/*
 * Maps one map icon row in "MapIcons" to a single foreign ImageModel, set by id through setImage.
 */
package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MapIconModel.TABLE_NAME)
public class MapIconModel extends BaseDBModel {

    public static final String TABLE_NAME = "MapIcons";

    public static final String IMAGE_COLUMN = "image";

    /**
     * A row without an image stores -1 in the image column. foreignAutoCreate lets ORMLite insert
     * the referenced ImageModel when it has not yet been saved.
     */
    @DatabaseField(columnName = IMAGE_COLUMN, foreign = true, foreignColumnName = "_id", defaultValue = "-1", foreignAutoCreate = true)
    public ImageModel image;

    public ImageModel getImage() {
        return image;
    }

    /**
     * Builds an id-only placeholder when there is no image; otherwise it changes the id of the
     * existing ImageModel in place.
     */
    public void setImage(int id) {
        if (image == null) {
            image = new ImageModel();
        }
        image.setId(id);
    }
}
