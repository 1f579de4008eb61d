/*
 * Keeps one language's text of a label as an ORMLite row, linked to its LabelsModel owner by that
 * model's _id in OWNER_COLUMN. setOwnerId turns an int id into that link and creates an id-only
 * LabelsModel on first use.
 */
package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.mainmodels.LabelsModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a label in one language.
 */
@DatabaseTable(tableName = LabelsModelLocalization.TABLE_NAME)
public class LabelsModelLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "LabelsModelLocalization";
    public static final String TEXT_COLUMN = "localizedLabelText";

    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "_id")
    private LabelsModel ownerId;

    @DatabaseField(columnName = TEXT_COLUMN)
    private String text;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        // Later calls reuse the same owner object and only change its id, so any code holding that
        // object sees the new id.
        if (this.ownerId == null) {
            this.ownerId = new LabelsModel();
        }
        this.ownerId.setId(ownerId);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
