package com.zalsano.nextel.models.mainmodels;

import com.zalsano.nextel.utils.LFUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One decor image in up to four screen densities: owner is the LooknFeel row id, type tells the
 * images of one owner apart (21 background, 22 icon, ...). Each density column holds an image id.
 */
@DatabaseTable(tableName = LooknFeelImage.TABLE_NAME)
public class LooknFeelImage {

    public static final String TABLE_NAME = "LooknFeelImage";
    public static final String OWNER_COLUMN = "owner";
    public static final String TYPE_COLUMN = "type";
    public static final String IMAGE_MDPI_COLUMN = "imageMdpi";
    public static final String IMAGE_HDPI_COLUMN = "imageHdpi";
    public static final String IMAGE_XHDPI_COLUMN = "imageXHdpi";
    public static final String IMAGE_XXHDPI_COLUMN = "imageXXHdpi";

    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = OWNER_COLUMN)
    private int owner;

    @DatabaseField(columnName = TYPE_COLUMN)
    private int type;

    @DatabaseField(columnName = IMAGE_MDPI_COLUMN, foreign = true, foreignColumnName = "_id")
    private ImageModel imageMdpi;

    @DatabaseField(columnName = IMAGE_HDPI_COLUMN, foreign = true, foreignColumnName = "_id")
    private ImageModel imageHdpi;

    @DatabaseField(columnName = IMAGE_XHDPI_COLUMN, foreign = true, foreignColumnName = "_id")
    private ImageModel imageXHdpi;

    @DatabaseField(columnName = IMAGE_XXHDPI_COLUMN, foreign = true, foreignColumnName = "_id")
    private ImageModel imageXXHdpi;

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The image of that density, an id-only object, or null when none is set.
     */
    public ImageModel getImage(LFUtils.Dpi dpi) {
        switch (dpi) {
            case MDPI:
                return imageMdpi;
            case HDPI:
                return imageHdpi;
            case XHDPI:
                return imageXHdpi;
            case XXHDPI:
                return imageXXHdpi;
            default:
                return null;
        }
    }

    /**
     * Stores an id-only ImageModel for that density.
     */
    public void setImage(int imageId, LFUtils.Dpi dpi) {
        ImageModel image = new ImageModel();
        image.setId(imageId);
        switch (dpi) {
            case MDPI:
                imageMdpi = image;
                break;
            case HDPI:
                imageHdpi = image;
                break;
            case XHDPI:
                imageXHdpi = image;
                break;
            case XXHDPI:
                imageXXHdpi = image;
                break;
        }
    }
}
