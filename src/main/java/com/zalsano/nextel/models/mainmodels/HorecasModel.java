/*
 * Maps a horeca to a row of the facilities table with ORMLite. Category and location are foreign
 * keys without auto-refresh, so rows read from the database carry only their ids, and the setters
 * build id-only placeholders. The title and full description are read from the current
 * HorecasLocalization. BY_ORDER_COMPARATOR sorts by the sequence value and breaks ties by title.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.HorecasLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

/**
 * A horeca (bar, restaurant) row. The horeca queries of SQLiteDataHelper read the facilities
 * table, so horecas are stored there, with the same columns as FacilityModel; their texts are in
 * the horeca localization rows. Each horeca can point to a category and a location,
 * and its display position is stored in the sequence column.
 */
@DatabaseTable(tableName = HorecasModel.TABLE_NAME)
public class HorecasModel extends BaseLocalizableModel<HorecasLocalization> {

    public static final String TABLE_NAME = "facilities";
    public static final String CATEGORY_COLUMN = "category";
    public static final String URL_COLUMN = "url";
    public static final String LOCATION_COLUMN = "location";
    public static final String ORDER_COLUMN = "sequence";

    /**
     * Ascending by order, then by title ignoring case.
     */
    public static final Comparator<HorecasModel> BY_ORDER_COMPARATOR = new Comparator<HorecasModel>() {
        @Override
        public int compare(HorecasModel lhs, HorecasModel rhs) {
            int leftOrder = lhs.getOrder();
            int rightOrder = rhs.getOrder();
            // Integers are compared, not subtracted, so nothing can overflow, and only equal
            // orders reach the title. Example: orders 1 and 3 give -1. Orders 4 and 4 with titles
            // "Cafe" and "bar" give a positive value, so "bar" comes first.
            return leftOrder > rightOrder ? 1 : leftOrder < rightOrder ? -1 : lhs.getTitle()
                    .compareToIgnoreCase(rhs.getTitle());
        }
    };

    /**
     * Only the category's id is filled when a horeca is read.
     */
    @DatabaseField(foreign = true, columnName = CATEGORY_COLUMN, foreignColumnName = "_id")
    private CategoryModel category;

    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    @DatabaseField(foreign = true, columnName = LOCATION_COLUMN, foreignColumnName = "_id")
    private LocationModel location;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    /**
     * ORMLite fills this with the HorecasLocalization rows that point to this horeca when it is
     * read through a DAO.
     */
    @ForeignCollectionField
    private ForeignCollection<HorecasLocalization> localizationFields;

    public CategoryModel getCategory() {
        return category;
    }

    /**
     * Reuses the existing category object with the new id, or creates an id-only CategoryModel;
     * setLocation does the same for the location.
     */
    public void setCategory(int categoryId) {
        if (category == null) {
            category = new CategoryModel();
        }
        category.setId(categoryId);
    }

    public LocationModel getLocation() {
        return location;
    }

    public void setLocation(int locationId) {
        if (location == null) {
            location = new LocationModel();
        }
        location.setId(locationId);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public ForeignCollection<HorecasLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getFullInfo() {
        checkCurrentLocalization();
        // The full description in the current language, or "" when no localization is selected.
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }
}
