/*
 * ORMLite table of novelty rating ranges with an integer value; the shown text comes from the
 * RangeLocalization rows, where getTitle reads the alias of the localization that
 * checkCurrentLocalization selects, and isVisible hides a range whose alias is empty.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.RangeLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A rating range of the novelties: a value with a localized alias and an image.
 */
@DatabaseTable(tableName = RangeModel.TABLE_NAME)
public class RangeModel extends BaseLocalizableModel<RangeLocalization> {

    public static final String TABLE_NAME = "Ranges";
    public static final String VALUE_COLUMN = "value";

    @DatabaseField(columnName = VALUE_COLUMN)
    private int value;

    /**
     * ORMLite fills this with the RangeLocalization rows whose foreign column points at this
     * range; getLocalizationFields hands it to the base class.
     */
    @ForeignCollectionField
    private ForeignCollection<RangeLocalization> localizationFields;

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public ForeignCollection<RangeLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    /**
     * The alias in Global.currentLanguage; "" when there is none.
     */
    @Override
    public String getTitle() {
        checkCurrentLocalization();
        // The alias, not a title field, serves as the title; a null alias also makes isVisible
        // false, since TextUtils.isEmpty treats null as empty.
        return currentLocalization == null ? "" : currentLocalization.getAlias();
    }
}
