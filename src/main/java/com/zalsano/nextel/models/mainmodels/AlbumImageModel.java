/*
 * Maps one row of the AlbumsImages table. Each row links an album to an image and carries a
 * sequence number, and compareTo uses that number to sort the images. The album and the image are
 * ORMLite foreign fields, so only their ids are stored in this row. The int setters build
 * placeholder objects that carry just an id.
 */
package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = AlbumImageModel.TABLE_NAME)
public class AlbumImageModel extends BaseDBModel implements Comparable<AlbumImageModel> {

    public static final String TABLE_NAME = "AlbumsImages";
    public static final String IMAGE_COLUMN = "image";
    public static final String ALBUM_COLUMN = "album";
    public static final String ORDER_COLUMN = "sequence";

    @DatabaseField(columnName = ALBUM_COLUMN,
            foreign = true,
            foreignColumnName = "_id")
    private AlbumModel album;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = IMAGE_COLUMN,
            defaultValue = "-1",
            foreignColumnName = "_id",
            foreign = true,
            foreignAutoCreate = true
    )
    public ImageModel image;

    /**
     * This is not a database field, so the flag is never saved and starts false on every object
     * ORMLite loads.
     */
    private boolean isSelected;

    public AlbumModel getAlbum() {
        return album;
    }

    /**
     * If an AlbumModel is already referenced, this changes that object's id instead of replacing
     * it, so any other holder of the same object sees the new id too.
     */
    public void setAlbum(int id) {
        if (album == null)
            album = new AlbumModel();
        album.setId(id);
    }

    public void setAlbum(AlbumModel album) {
        this.album = album;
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

    public void setImage(int imageId) {
        if (image == null)
            image = new ImageModel();
        image.setId(imageId);
    }

    public void setImage(ImageModel image) {
        this.image = image;
    }

    @Override
    public int compareTo(AlbumImageModel another) {
        // The values are compared explicitly rather than subtracted, so orders such as
        // Integer.MIN_VALUE against 1 cannot overflow into the wrong sign.
        int lOrder = getOrder();
        int rOrder = another.getOrder();
        return (lOrder < rOrder ? -1 : (lOrder == rOrder ? 0 : 1));
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
