/*
 * Maps one row of the Albums table: a title, a sequence number and a cover image stored as a
 * foreign key to an ImageModel row. compareTo orders albums by sequence and, on a tie, by title
 * ignoring case. The int image setter stores only an id, which is enough for the foreign column.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AlbumModel.TABLE_NAME)
public class AlbumModel extends BaseDBModel implements Comparable<AlbumModel> {

    public static final String TABLE_NAME = "Albums";
    public static final String IMAGE_COLUMN = "image";
    public static final String TITLE_COLUMN = "title";
    public static final String ORDER_COLUMN = "sequence";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    /**
     * With foreignAutoCreate, ORMLite inserts the referenced ImageModel when this album is created
     * and the image's id is still unset. The column default is -1 when no value is given.
     */
    @DatabaseField(columnName = IMAGE_COLUMN,
            defaultValue = "-1",
            foreignColumnName = "_id",
            foreign = true,
            foreignAutoCreate = true
    )
    public ImageModel image;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ImageModel getImage() {
        return image;
    }

    /**
     * If an ImageModel is already referenced, this mutates it instead of replacing it. A fresh
     * placeholder holds only the id.
     */
    public void setImage(int imageId) {
        if (image == null)
            image = new ImageModel();
        image.setId(imageId);
    }

    @Override
    public int compareTo(AlbumModel another) {
        int lOrder = getOrder();
        int rOrder = another.getOrder();
        // Example: orders 3 and 3 give 0 here, so the titles decide, and "beta" against "Alpha"
        // gives a positive result.
        int result = lOrder < rOrder ? -1 : (lOrder == rOrder ? 0 : 1);
        // equal order falls back to case-insensitive title comparison
        if (result == 0) {
            // A null or empty title sorts before any non-empty title; two such titles count as
            // equal in sorting.
            if (!TextUtils.isEmpty(getTitle()) && !TextUtils.isEmpty(another.getTitle())) {
                result = getTitle().compareToIgnoreCase(another.getTitle());
            } else if (!TextUtils.isEmpty(getTitle()) || !TextUtils.isEmpty(another.getTitle())) {
                result = TextUtils.isEmpty(getTitle()) ? -1 : 1;
            }
        }
        return result;
    }
}
