package com.zalsano.nextel.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.nextel.models.BaseLocalizableModel;
import com.zalsano.nextel.models.localization.LabelsModelLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A text label sent by the server under a fixed key, such as the networking welcome message. Its
 * text comes from the localization rows.
 */
@DatabaseTable(tableName = LabelsModel.TABLE_NAME)
public class LabelsModel extends BaseLocalizableModel<LabelsModelLocalization> {

    public static final String TABLE_NAME = "labels";
    public static final String KEY_COLUMN = "key";

    @DatabaseField(columnName = KEY_COLUMN)
    private String key;

    @ForeignCollectionField
    private ForeignCollection<LabelsModelLocalization> localizationFields;

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public ForeignCollection<LabelsModelLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    /**
     * The label text in Global.currentLanguage; "" when there is none.
     */
    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getText();
    }
}
