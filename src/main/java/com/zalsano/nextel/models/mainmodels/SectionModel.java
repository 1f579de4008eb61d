/*
 * ORMLite table of FAQ entries: each row points at its category by id and holds a sort order and
 * fold state, while the question text comes from the SectionLocalization chosen by
 * checkCurrentLocalization. isVisible hides an entry whose question is empty in the current
 * language.
 */
package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.SectionLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An FAQ entry: question (title) and answer (description) in the localization rows, grouped by
 * category. is_open tells whether the answer is unfolded in the list.
 */
@DatabaseTable(tableName = SectionModel.TABLE_NAME)
public class SectionModel extends BaseLocalizableModel<SectionLocalization> {

    public static final String TABLE_NAME = "sections";
    public static final String CATEGORY_COLUMN = "category";
    public static final String ORDER_COLUMN = "sequence";
    public static final String IS_OPEN_COLUMN = "is_open";

    @DatabaseField(columnName = CATEGORY_COLUMN, foreign = true, foreignColumnName = "_id")
    private CategoryModel category;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    /**
     * A database column, so a changed fold state persists only if the row is updated after
     * setOpen.
     */
    @DatabaseField(columnName = IS_OPEN_COLUMN)
    private boolean open;

    @ForeignCollectionField
    private ForeignCollection<SectionLocalization> localizationFields;

    /**
     * Sets only the id on a reused or new CategoryModel, which is all ORMLite writes to the
     * category column; the other fields of that object stay empty.
     */
    public void setCategory(int categoryId) {
        if (category == null) {
            category = new CategoryModel();
        }
        category.setId(categoryId);
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public ForeignCollection<SectionLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        // A missing localization gives "" rather than null, so isVisible can test it without a
        // null check.
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }
}
