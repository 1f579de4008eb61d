package com.zalsano.nextel.models;

import com.zalsano.nextel.core.Global;
import com.zalsano.nextel.models.mainmodels.ImageModel;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.Comparator;

/**
 * Model whose texts live in localization rows, one per language, plus an optional image. The
 * localization of Global.currentLanguage is picked on demand by checkCurrentLocalization.
 */
public abstract class BaseLocalizableModel<T extends BaseLocalization> extends BaseDBModel {

    public static final String IMAGE_COLUMN = "image";

    /**
     * Case-insensitive ascending order of getTitle.
     */
    public static final Comparator<BaseLocalizableModel> BY_TITLE_COMPARATOR = new Comparator<BaseLocalizableModel>() {
        @Override
        public int compare(BaseLocalizableModel lhs, BaseLocalizableModel rhs) {
            String lTitle = lhs.getTitle() == null ? "" : lhs.getTitle();
            String rTitle = rhs.getTitle() == null ? "" : rhs.getTitle();
            return lTitle.compareToIgnoreCase(rTitle);
        }
    };

    @DatabaseField(columnName = IMAGE_COLUMN, foreign = true, foreignColumnName = "_id")
    protected ImageModel image;

    /**
     * Kept in memory only; subclasses that need a stored title keep it in their own column.
     */
    protected String title;

    protected T currentLocalization;

    private transient boolean shellRefreshed;

    /**
     * An object that ORMLite built for a foreign field holds only its id, and its localization
     * collection is null. Such an object loads its whole row once, through the DAO ORMLite
     * attached to it. Objects made with new have no DAO until a DAO saves them, and stay as they
     * are.
     */
    protected void refreshIfShell() {
        if (getLocalizationFields() == null && !shellRefreshed && dao != null) {
            shellRefreshed = true;
            try {
                refresh();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-selects the localization when none is cached or its language differs from
     * Global.currentLanguage. If nothing matches, the previously cached localization stays.
     */
    protected void checkCurrentLocalization() {
        refreshIfShell();
        if (currentLocalization == null || !Global.currentLanguage.equals(currentLocalization.getLanguage())) {
            if (getLocalizationFields() == null) {
                return;
            }

            for (T local : getLocalizationFields()) {
                if (Global.currentLanguage.equals(local.getLanguage())) {
                    currentLocalization = local;
                    break;
                }
            }
        }
    }

    public abstract ForeignCollection<T> getLocalizationFields();

    public abstract String getTitle();

    public abstract boolean isVisible();

    public ImageModel getImage() {
        return image;
    }

    /**
     * The image id, or -1 when no image is set.
     */
    public int getImageId() {
        return image == null ? -1 : image.getId();
    }

    /**
     * Keeps an ImageModel holding only the id, which is enough to write the image column. An
     * existing image object has its id changed in place.
     */
    public void setImage(int imageId) {
        if (image == null) {
            image = new ImageModel();
        }
        image.setId(imageId);
    }
}
