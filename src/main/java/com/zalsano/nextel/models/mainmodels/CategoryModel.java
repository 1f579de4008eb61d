/*
 * Maps a row of the categories table. The display sequence is stored in the row, while the title
 * comes from per-language CategoryLocalization rows through checkCurrentLocalization. compareTo
 * sorts by sequence and then by title. isVisible counts a category whose current title is empty as
 * not visible.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.CategoryLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CategoryModel.TABLE_NAME)
public class CategoryModel
        extends BaseLocalizableModel<CategoryLocalization>
        implements Comparable<CategoryModel> {

    public static final String TABLE_NAME = "categories";
    public static final String ORDER_COLUMN = "sequence";

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @ForeignCollectionField
    private ForeignCollection<CategoryLocalization> localizationFields;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public ForeignCollection<CategoryLocalization> getLocalizationFields() {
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

    @Override
    public int compareTo(CategoryModel another) {
        int lOrder = getOrder();
        int rOrder = another.getOrder();
        // Example: orders 2 and 5 give -1. Orders 4 and 4 move on to the titles, where "apple"
        // against "Banana" gives a negative result.
        int result = (lOrder < rOrder ? -1 : (lOrder == rOrder ? 0 : 1));
        // equal order falls back to case-insensitive title comparison
        if (result == 0) {
            // Unlike AlbumModel, an empty title on either side leaves the result at 0, so such a
            // category stays tied with any title at the same order.
            if (!TextUtils.isEmpty(getTitle()) && !TextUtils.isEmpty(another.getTitle())) {
                result = getTitle().compareToIgnoreCase(another.getTitle());
            }
        }
        return result;
    }
}
