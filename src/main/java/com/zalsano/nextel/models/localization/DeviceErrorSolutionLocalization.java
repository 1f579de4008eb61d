package com.zalsano.nextel.models.localization;

import com.zalsano.nextel.models.BaseLocalization;
import com.zalsano.nextel.models.relations.DeviceErrorSolution;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Texts of a device error solution in one language.
 * The owner column holds the generatedId of the owning DeviceErrorSolution.
 */
@DatabaseTable(tableName = DeviceErrorSolutionLocalization.TABLE_NAME)
public class DeviceErrorSolutionLocalization extends BaseLocalization {

    public static final String TABLE_NAME = "DeviceErrorSolutionLocalization";
    public static final String DESCRIPTION_COLUMN = "solution_description";

    @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = "generatedId")
    private DeviceErrorSolution ownerId;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    /**
     * Reuses an existing owner object and overwrites its id; otherwise creates an id-only
     * placeholder.
     */
    @Override
    public void setOwnerId(int ownerId) {
        if (this.ownerId == null) {
            this.ownerId = new DeviceErrorSolution();
        }
        this.ownerId.setGeneratedId(ownerId);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
